/*
 * Forwards the numeric id of a tapped notification action button to the foreground service plugin.
 */
package io.capawesome.capacitorjs.plugins.foregroundservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Logger;

public class NotificationActionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // getInt returns 0 when the extra is absent. A null extras bundle throws, and the
            // catch logs it, so the receiver does not crash.
            int buttonId = intent.getExtras().getInt("buttonId");
            ForegroundServicePlugin.onButtonClicked(buttonId);
        } catch (Exception ex) {
            Logger.error("ForegroundService", ex.getMessage(), ex);
        }
    }
}
