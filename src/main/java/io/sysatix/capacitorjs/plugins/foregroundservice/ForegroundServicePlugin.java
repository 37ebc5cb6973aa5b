package io.sysatix.capacitorjs.plugins.foregroundservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs {@link ForegroundService} with a notification that the web app describes, and hands the
 * clicks on that notification's buttons back to the web app as "buttonClicked" events.
 */
@CapacitorPlugin(name = "ForegroundService")
public class ForegroundServicePlugin extends Plugin {
    private static final String CHANNEL_ID = "foreground_service";
    private static ForegroundServicePlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @PluginMethod
    public void startForegroundService(PluginCall call) {
        Context context = getContext();
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName("Foreground Service")
                        .build());
        int smallIcon = context.getResources().getIdentifier(call.getString("smallIcon"), "drawable", context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(call.getString("title"))
                .setContentText(call.getString("body"))
                .setSmallIcon(smallIcon)
                .setSilent(call.getBoolean("silent", false))
                .setOngoing(true);
        JSArray buttons = call.getArray("buttons", new JSArray());
        try {
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.getJSONObject(i);
                int buttonId = button.getInt("id");
                Intent click = new Intent(context, NotificationActionBroadcastReceiver.class).putExtra("buttonId", buttonId);
                PendingIntent pending = PendingIntent.getBroadcast(context, buttonId, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(smallIcon, button.getString("title"), pending);
            }
        } catch (JSONException e) {
            call.reject("Each button needs an id and a title", e);
            return;
        }
        Notification notification = builder.build();
        Intent intent = new Intent(context, ForegroundService.class)
                .putExtra(ForegroundService.EXTRA_ID, call.getInt("id", 1))
                .putExtra(ForegroundService.EXTRA_NOTIFICATION, notification);
        ContextCompat.startForegroundService(context, intent);
        call.resolve();
    }

    @PluginMethod
    public void stopForegroundService(PluginCall call) {
        getContext().stopService(new Intent(getContext(), ForegroundService.class));
        call.resolve();
    }

    public static void onButtonClicked(int buttonId) {
        JSObject data = new JSObject();
        data.put("buttonId", buttonId);
        instance.notifyListeners("buttonClicked", data);
    }
}
