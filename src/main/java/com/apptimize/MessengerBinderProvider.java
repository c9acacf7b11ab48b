/*
 * The binder is read through service.messenger on each get call, so it follows whatever messenger
 * the service holds at that moment.
 */
package com.apptimize;

import android.os.IBinder;

/**
 * Supplies the binder of the service's messenger.
 */
class MessengerBinderProvider implements ServiceProvider<IBinder> {
    final ApptimizeService service;

    MessengerBinderProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }
}
