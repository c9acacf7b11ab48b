package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Passes the object of each message it is sent to its registrar's method, on the main thread. */
final class NetworkHandler extends Handler {
    private final PushRegistrar registrar;

    NetworkHandler(PushRegistrar registrar) {
        super(Looper.getMainLooper());
        this.registrar = registrar;
    }

    @Override
    public void handleMessage(Message message) {
        try {
            registrar.method.setAccessible(true);
            registrar.method.invoke(registrar.owner, message.obj);
        } catch (ReflectiveOperationException e) {
            Logger.error(ImageLoader.logTag, "Handler method failed", e);
        }
    }
}
