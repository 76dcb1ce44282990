/*
 * Shows an options panel whose controls load their starting state from the private "switch"
 * preferences file and write each change back to it. A button opens the system ringtone picker,
 * and onActivityResult stores the picked URI plus a file-name title built by getRealPathFromURI
 * and cut. Seek bars for notification volume and a 0 to 5 "seconds" value always save, then flip
 * FirstFragment.switch1 off and on when it is on; the vibrate and notification toggles do so only
 * when turned on. onCreateView must run before onActivityResult, since it assigns the preferences
 * and the static button.
 */
package vellelix.optimumbatteryalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

public class SecondFragment extends Fragment {
    /**
     * Assigned in onCreateView, so it is null until the view has been created.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Static, so it is shared by all instances; onActivityResult updates whichever button the
     * latest onCreateView found.
     */
    private static Button button;
    /**
     * Set only after a non-null pick with request code 1; until then it is null, so the picker
     * opens with nothing preselected.
     */
    private static Uri uriRingtone;

    /**
     * Builds the fragment with an argument bundle holding an int and a title string.
     */
    public static SecondFragment newInstance() {
        SecondFragment secondFragment = new SecondFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", 1);
        args.putString("someTitle", "Options Panel");
        secondFragment.setArguments(args);
        return secondFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and any other result code fall through with no change.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // The picker returns a null URI when the silent option is chosen, and then
                    // nothing is stored.
                    if (pickedUri == null) {
                        break;
                    }
                    uriRingtone = pickedUri;
                    //SharedPreferences store URI
                    sharedPreferences.edit().putString("song", uriRingtone.toString()).apply();
                    System.out.println(cut(getRealPathFromURI(uriRingtone)));
                    // The title is the last path segment, e.g. /sdcard/Music/song.mp3 gives
                    // "song.mp3"; if the path lookup yields null, the stored title is "".
                    sharedPreferences.edit().putString("alarm1_music_title", cut(getRealPathFromURI(uriRingtone))).apply();
                    button.setText(sharedPreferences.getString("alarm1_music_title", ""));
                    //reboot FirstFragment
                    if (FirstFragment.switch1.isChecked()) {
                        // setChecked only notifies listeners when the state actually changes, so
                        // off-then-on gives two callbacks; a switch that is off is left alone.
                        FirstFragment.switch1.setChecked(false);
                        FirstFragment.switch1.setChecked(true);
                    }
                    break;
                case 2:
                    Uri pickedUri2 = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (pickedUri2 == null) {
                        break;
                    }
                    //SharedPreferences store URI
                    sharedPreferences.edit().putString("song", pickedUri2.toString()).apply();
                    System.out.println(cut(getRealPathFromURI(pickedUri2)));
                    sharedPreferences.edit().putString("alarm2_music_title", cut(getRealPathFromURI(pickedUri2))).apply();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.options_panel, container, false);
        sharedPreferences = getActivity().getSharedPreferences("switch", Context.MODE_PRIVATE);
        button = (Button) view.findViewById(R.id.button2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Both the existing and default selections use the current uriRingtone, which is
                // null before the first pick.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uriRingtone);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uriRingtone);
                startActivityForResult(intent, 1);
                // The check runs after the picker has already been launched; without read access
                // getRealPathFromURI can return null and the stored title becomes "".
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.READ_EXTERNAL_STORAGE);
                // Runtime permission requests exist only from API 23; below that the manifest
                // grant applies. Request code 0 is not handled in this class.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                0);
                    }
                }
            }
        });

        button.setText("Alarm Sound: " + sharedPreferences.getString("alarm1_music_title", ""));

        ToggleButton toggleButton2 = (ToggleButton) view.findViewById(R.id.toggleButton2);
        // The saved state is restored before the listener is attached, so restoring neither writes
        // back nor restarts switch1.
        toggleButton2.setChecked(sharedPreferences.getBoolean("vibrate1", false));
        toggleButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on saves true and restarts switch1; turning off only saves false.
                if (buttonView.isChecked()) {
                    sharedPreferences.edit().putBoolean("vibrate1", true).apply();
                    if (FirstFragment.switch1.isChecked()) {
                        FirstFragment.switch1.setChecked(false);
                        FirstFragment.switch1.setChecked(true);
                    }
                } else {
                    sharedPreferences.edit().putBoolean("vibrate1", false).apply();
                }
            }
        });

        ToggleButton toggleButton0 = (ToggleButton) view.findViewById(R.id.toggleButton);
        toggleButton0.setChecked(sharedPreferences.getBoolean("notification", false));
        toggleButton0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    sharedPreferences.edit().putBoolean("notification", true).apply();
                    if (FirstFragment.switch1.isChecked()) {
                        FirstFragment.switch1.setChecked(false);
                        FirstFragment.switch1.setChecked(true);
                    }
                } else {
                    sharedPreferences.edit().putBoolean("notification", false).apply();
                }
            }
        });

        final SeekBar seekBar3 = (SeekBar) view.findViewById(R.id.seekBar3);
        final SeekBar seekBar4 = (SeekBar) view.findViewById(R.id.seekBar4);

        AudioManager manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The range follows the device, e.g. a stream maximum of 7 gives positions 0 to 7, so
        // "vol1" holds a notification-stream volume index.
        seekBar3.setMax(manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));

        // As with the toggles, progress is set before the listener exists, so loading "vol1" does
        // not trigger a save.
        seekBar3.setProgress(sharedPreferences.getInt("vol1", 0));
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sharedPreferences.edit().putInt("vol1", progress).apply();
                // apply() updates the in-memory preferences at once, so this reads back progress.
                // Setting the same progress again does not fire this listener a second time.
                seekBar.setProgress(sharedPreferences.getInt("vol1", progress));
                // fromUser is ignored and this runs on every step while dragging, so switch1 is
                // restarted once per step.
                if (FirstFragment.switch1.isChecked()) {
                    FirstFragment.switch1.setChecked(false);
                    FirstFragment.switch1.setChecked(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Limits the stored "seconds" value to 0 through 5.
        seekBar4.setMax(5);
        seekBar4.setProgress(sharedPreferences.getInt("seconds", 0));
        seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same pattern as seekBar3: every step is saved and, while switch1 is on, restarts
                // it.
                sharedPreferences.edit().putInt("seconds", progress).apply();
                if (FirstFragment.switch1.isChecked()) {
                    FirstFragment.switch1.setChecked(false);
                    FirstFragment.switch1.setChecked(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return view;

    }

    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Audio.Media.DATA};
        // Calling loadInBackground directly runs the query synchronously on the calling thread,
        // here the UI thread.
        CursorLoader loader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);
        Cursor cursor;
        try {
            cursor = loader.loadInBackground();
        } catch (SecurityException e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        String result = null;
        // The index is -1 when the provider has no DATA column, and moveToFirst fails on an empty
        // cursor; both leave result null.
        if (columnIndex >= 0 && cursor.moveToFirst()) {
            result = cursor.getString(columnIndex);
        }
        // The cursor is closed before returning, whether or not a path was found.
        cursor.close();
        return result;
    }

    private String cut(String path) {
        // Null input becomes "", which is why a failed lookup stores an empty title.
        if (path == null) {
            return "";
        }
        // With no slash, lastIndexOf gives -1, so substring(0) returns the whole string;
        // "/a/b.mp3" gives "b.mp3".
        int lastForwardSlashIndex = path.lastIndexOf("/");
        return path.substring(lastForwardSlashIndex + 1);
    }
}
