/*
 * Robolectric tests that drive the whole activity and check the alarm through the shared
 * preferences file "switch", shadow media players, the vibrator and the notification manager.
 * Helpers start the activity, insert a fake media row and build a picker result, send a sticky
 * battery broadcast, and read the vibration time and notification count. Each test seeds
 * preferences before calling start so the views load those values. The alarm is switched through
 * the static FirstFragment.switch1, which exists only after start has run.
 */
package vellelix.optimumbatteryalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URI that the first row inserted into the fake media provider is expected to get; the
     * tests compare stored "song" values against it.
     */
    private static final String SONG = "content://media/external/audio/media/1";
    private Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences sharedPreferences = context.getSharedPreferences("switch", Context.MODE_PRIVATE);
    private AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Filled in creation order by the listener set in setUp, so index 0 is the first MediaPlayer
     * any ring created.
     */
    private List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Giving every data source a default MediaInfo lets setDataSource and prepare in ring go
        // through for any URI the tests use.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    private MainActivity start() {
        // setup drives the activity through create, start and resume, so its fragments have built
        // their views and switch1 is set.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent picked() {
        // Registers a fresh fake media provider, so the insert below becomes its first row,
        // matching SONG.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "Beep.ogg");
        Uri song = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Mimics what the ringtone picker returns: the chosen URI under EXTRA_RINGTONE_PICKED_URI.
        return new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, song);
    }

    private void battery(int status) {
        // A sticky broadcast stays around, so a receiver registered later still gets this status;
        // idling the main looper delivers it to any receiver already registered.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        ShadowLooper.idleMainLooper();
    }

    private long vibrated() {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private int notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private void assertToggleStored(int id, String key) {
        // Stores true first so the test can see that the toggle starts from the saved value.
        sharedPreferences.edit().putBoolean(key, true).apply();
        ToggleButton toggleButton = (ToggleButton) start().findViewById(id);
        assertTrue(toggleButton.isChecked());
        toggleButton.performClick();
        assertFalse(sharedPreferences.getBoolean(key, true));
        toggleButton.performClick();
        assertTrue(sharedPreferences.getBoolean(key, false));
        // Flipping an option must never turn the alarm switch on.
        assertFalse(FirstFragment.switch1.isChecked());
    }

    @Test
    public void startShowsSwitchAndOptionsPanel() {
        Activity activity = start();
        // Checks that the static field points at the switch actually shown in this activity.
        assertTrue(activity.findViewById(R.id.switch1) == FirstFragment.switch1);
        assertEquals("Alarm Sound: ", ((TextView) activity.findViewById(R.id.button2)).getText().toString());
    }

    @Test
    public void pickedAlarmSoundIsStoredAndRestartsAlarmThatIsOn() {
        Activity activity = start();
        // Sent before the switch is checked, so checking it rings from the sticky broadcast and
        // creates the first player.
        battery(BatteryManager.BATTERY_STATUS_FULL);
        FirstFragment.switch1.setChecked(true);
        activity.findViewById(R.id.button2).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The first intent started for result is skipped; the ringtone picker is expected second.
        shadowOf(activity).getNextStartedActivityForResult();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked());
        assertEquals(SONG, sharedPreferences.getString("song", null));
        String title = sharedPreferences.getString("alarm1_music_title", "");
        assertTrue(title, title.matches("Beep.*\\.ogg"));
        assertEquals(title, ((TextView) activity.findViewById(R.id.button2)).getText().toString());
        ShadowLooper.idleMainLooper();
        // One player comes from checking the switch, the second from the ring expected after the
        // pick while the alarm is on.
        assertEquals(2, players.size());
    }

    @Test
    public void secondAlarmSoundIsStoredAndCancelledSilentOrUnreadablePicksDoNoHarm() {
        // With the permission already granted, clicking the sound button must not ask for it
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start();
        activity.findViewById(R.id.button2).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Request code 1 stands for the first alarm; a cancelled result and an OK result without a
        // URI must both leave preferences empty.
        fragment.onActivityResult(1, Activity.RESULT_CANCELED, null);
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertTrue(sharedPreferences.getAll().isEmpty());
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        String refused = "content://media/external/audio/media/2";
        shadowOf(context.getContentResolver()).setRegisterContentProviderException(Uri.parse(refused), new SecurityException());
        // A row that does not exist, a URI with no provider and a URI whose lookup throws
        // SecurityException each end with an empty stored title rather than a crash.
        for (String uri : new String[]{SONG, "content://none", refused}) {
            Intent result = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(uri));
            fragment.onActivityResult(1, Activity.RESULT_OK, result);
            assertEquals("", sharedPreferences.getString("alarm1_music_title", null));
        }
        assertFalse(FirstFragment.switch1.isChecked());
        // Request code 2 stores its title under "alarm2_music_title" but the URI under the same
        // "song" key.
        fragment.onActivityResult(2, Activity.RESULT_OK, picked());
        assertEquals(SONG, sharedPreferences.getString("song", null));
        assertTrue(sharedPreferences.getString("alarm2_music_title", "").matches("Beep.*\\.ogg"));
    }

    @Test
    public void vibrateIsStoredAndShownWithoutTurningAlarmOn() {
        assertToggleStored(R.id.toggleButton2, "vibrate1");
    }

    @Test
    public void notificationIsStoredAndShownWithoutTurningAlarmOn() {
        assertToggleStored(R.id.toggleButton, "notification");
    }

    @Test
    public void volumeRunsOnNotificationStreamAndIsStored() {
        sharedPreferences.edit().putInt("vol1", 2).apply();
        SeekBar seekBar = (SeekBar) start().findViewById(R.id.seekBar3);
        // The seek bar range follows the device's notification stream, and its position comes from
        // "vol1".
        assertEquals(manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), seekBar.getMax());
        assertEquals(2, seekBar.getProgress());
        seekBar.setProgress(5);
        assertEquals(5, sharedPreferences.getInt("vol1", 0));
    }

    @Test
    public void secondsAreStoredAndShownAndRestartTheAlarmThatIsOnWithDefaultSound() {
        sharedPreferences.edit().putBoolean("vibrate1", true).putInt("seconds", 3).apply();
        SeekBar seekBar = (SeekBar) start().findViewById(R.id.seekBar4);
        assertEquals(3, seekBar.getProgress());
        // Full battery is broadcast before the switch is checked, so checking it rings once,
        // creating the first player.
        battery(BatteryManager.BATTERY_STATUS_FULL);
        FirstFragment.switch1.setChecked(true);
        assertEquals(5, seekBar.getMax());
        seekBar.setProgress(4);
        ShadowLooper.idleMainLooper();
        assertEquals(4, sharedPreferences.getInt("seconds", 0));
        // The new value 4 seconds times 1000 gives 4000 ms, showing the seek bar change rang again
        // with the stored seconds.
        assertEquals(4000, vibrated());
        assertEquals(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                players.get(1).getDataSource());
        // "notification" was never stored, so the ring posts nothing.
        assertEquals(0, notifications());
    }

    @Test
    public void fullBatteryRingsWithStoredOptions() {
        sharedPreferences.edit().putString("song", SONG).putInt("vol1", 3)
                .putBoolean("vibrate1", true).putInt("seconds", 2).putBoolean("notification", true).apply();
        start();
        // The switch is checked before the broadcast, so the receiver is registered and gets it
        // directly.
        FirstFragment.switch1.setChecked(true);
        battery(BatteryManager.BATTERY_STATUS_FULL);
        assertEquals(DataSource.toDataSource(context, Uri.parse(SONG)), players.get(0).getDataSource());
        assertEquals(AudioManager.STREAM_NOTIFICATION, players.get(0).getTheAudioStreamType());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(3, manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // Stored seconds 2 times 1000 gives 2000 ms.
        assertEquals(2000, vibrated());
        assertEquals(1, notifications());
    }

    @Test
    public void batteryNotFullOrSwitchOffDoesNothing() {
        start();
        FirstFragment.switch1.setChecked(true);
        // A charging status is ignored by the receiver.
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        FirstFragment.switch1.setChecked(false);
        // After unchecking, the receiver is unregistered, so even a full battery creates no
        // player.
        battery(BatteryManager.BATTERY_STATUS_FULL);
        assertTrue(players.isEmpty());
    }
}
