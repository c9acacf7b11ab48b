package com.apptimize;

/** How the image loader downloads. */
final class LoaderOptions {
    /** the connect and the read timeout of a download */
    int timeoutMillis = 15000;
}
