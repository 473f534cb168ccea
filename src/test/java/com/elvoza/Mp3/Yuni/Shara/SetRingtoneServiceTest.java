/*
 * Tests SetRingtoneService through a ServiceHost. Each case starts the service with an audio item,
 * an empty folder and a ringtone type, then delivers the intent. A receiver registered before each
 * test turns the service's local broadcasts into short names. The tests check those names, the
 * default that RingtoneManager then reports, and the media row and bytes reached through the
 * content resolver.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Collects the outcomes in the order the service broadcasts them.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last part of the action, so "...SetRingtoneService.RINGTONE_SET"
                // becomes "RINGTONE_SET".
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void set(AudioItem item, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.RINGTONE_TYPE", type));
        // deliver waits for the service's work and the broadcasts it posts, so results are
        // complete when set returns.
        host.deliver();
    }

    @Test
    public void eachSoundTypePointsAtTheCopiedFile() throws Exception {
        // The asset's length inside the apk, which the copied file has to match byte for byte in
        // count.
        long size = app.getAssets().openFd("track1.ogg").getLength();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < types.length; i++) {
            set(new AudioItem("track1.ogg", "Track 1", "", AudioItem.TrackType.ASSET), types[i]);

            // For each type, the default URI is queried for its media row. For example,
            // TYPE_NOTIFICATION must give RELATIVE_PATH "Notifications" with IS_NOTIFICATION set
            // to 1.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
            assertTrue(cursor.moveToFirst());
            assertEquals(folders[i], cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, cursor.getInt(cursor.getColumnIndex(types[i] == RingtoneManager.TYPE_ALARM
                    ? MediaStore.Audio.Media.IS_ALARM : types[i] == RingtoneManager.TYPE_NOTIFICATION
                    ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_RINGTONE)));
            cursor.close();
            // Reads the copy through the content resolver one byte at a time to count its length.
            InputStream copy = app.getContentResolver().openInputStream(uri);
            long copied = 0;
            while (copy.read() != -1) {
                copied++;
            }
            copy.close();
            assertEquals(size, copied);
        }
        // One RINGTONE_SET for each of the three types, and no ERROR.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void audioThatCantBeReadGivesError() {
        set(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        // An asset that can't be opened gives exactly one ERROR broadcast, and no ringtone default
        // is set.
        assertEquals("[ERROR]", results.toString());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
