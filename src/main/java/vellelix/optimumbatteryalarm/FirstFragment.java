/*
 * Rings an alarm when the battery reports full while a switch is on. Checking the switch registers
 * a battery-change receiver on the application context, and unchecking it unregisters that
 * receiver. Each broadcast with full status calls ring, which reads its volume, sound, vibration
 * and notification options from the shared preferences file "switch". The switch is held in a
 * static field so other code can reach it.
 */
package vellelix.optimumbatteryalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.io.IOException;

public class FirstFragment extends Fragment {
    /**
     * Static, so it refers to the switch of the most recently created view; it is null until
     * onCreateView runs.
     */
    public static Switch switch1;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Battery-change broadcasts are sticky, so registering also delivers the current
            // status at once, and an already full battery rings as soon as the switch is turned
            // on; any other status, or a missing extra read as -1, is ignored.
            if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL) {
                ring(context);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.first_fragment, container, false);
        switch1 = (Switch) view.findViewById(R.id.switch1);
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Context context = getActivity().getApplicationContext();
                if (isChecked) {
                    context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                } else {
                    context.unregisterReceiver(batteryReceiver);
                }
            }
        });
        return view;
    }

    private void ring(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("switch", Context.MODE_PRIVATE);
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 means no volume UI is shown; when "vol1" was never stored, the volume is set to
        // 0.
        manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, sharedPreferences.getInt("vol1", 0), 0);
        // Falls back to the system default notification sound when no "song" is stored.
        Uri uri = Uri.parse(sharedPreferences.getString("song", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            // A sound that can't be loaded is only logged, and the vibration and notification
            // steps still run.
            e.printStackTrace();
        }

        if (sharedPreferences.getBoolean("vibrate1", false)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Seconds become milliseconds, so a stored 3 vibrates for 3000 ms.
            vibrator.vibrate(sharedPreferences.getInt("seconds", 0) * 1000L);
        }

        if (sharedPreferences.getBoolean("notification", false)) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes a repeated full-battery ring replace the earlier notification
            // instead of adding another.
            notificationManager.notify(1, new Notification.Builder(context)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_charging)
                    .setContentTitle(context.getString(R.string.battery_full))
                    .build());
        }
    }
}
