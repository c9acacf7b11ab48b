package com.apptimize;

import java.security.cert.X509Certificate;

/** A signing certificate seen on a debug build, by its subject. */
class CertificateEvent {
    final String subject;

    CertificateEvent(X509Certificate certificate) {
        this.subject = certificate.getSubjectX500Principal().getName();
    }

    @Override
    public String toString() {
        return subject;
    }
}
