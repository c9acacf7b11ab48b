package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * The SDK's service in the app's main process: the SDK in the app's other processes sends it values under a name
 * (a message whose data holds "name" and "value"), which it hands to the receiver registered under that name.
 */
public class ApptimizeService extends Service {
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            ReceiverFactory.deliver(message.getData().getString("name"), message.getData().get("value"));
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return new MessengerBinderProvider(this).get();
    }
}
