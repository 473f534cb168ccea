/*
 * An IntentService, so each request runs on a worker thread, one after another. The path is: read
 * the extras, open the source stream, pick the folder for the sound type, insert a media store
 * row, and copy the bytes into it. Then the system default of that type is pointed at the new row.
 * result stays ERROR unless every step finishes, and a broadcast is sent whether the request
 * succeeded or not.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio into
 * the shared Ringtones, Notifications or Alarms folder through the media store, and points the
 * system default of that type at the copy. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the sound becomes the ringtone.
        int type = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Overwritten only after the copy and the default change both succeed, so any throw leaves
        // ERROR.
        String result = "com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.ERROR";
        try {
            // The item's audio: an asset of the playlist's folder, or a file at its URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            // in is closed by the outer finally, whatever happens below. Assets are looked up
            // under the folder when it is non-empty: folder "tones" and uri "a.mp3" open
            // "tones/a.mp3", while a null or empty folder opens "a.mp3".
            try {
                // Any type other than alarm or notification lands in the Ringtones folder.
                String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES;
                // The copy keeps the source's file name: a uri ending in "/tones/a.mp3" gives
                // "a.mp3".
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Exactly one of these three flags is true for each of the three sound types,
                // which puts the file in that type's sound list.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                Uri uri;
                OutputStream out;
                // From Android Q, the folder is given as RELATIVE_PATH and the bytes go through
                // the content resolver. Earlier levels write the file directly and record its path
                // in DATA.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store places the file in the shared folder and takes its bytes.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    // The returned value is ignored; if the folder still does not exist,
                    // FileOutputStream throws FileNotFoundException, an IOException, and the
                    // result stays ERROR.
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = new FileOutputStream(file);
                }
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Closed before the default is changed, so the whole file is written when the
                    // system first plays it.
                    out.close();
                }
                // Writes a system setting; if this throws a RuntimeException, the catch below
                // leaves the result as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.RINGTONE_SET";
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // An intent filter matches only when it lists every category of the intent, so receivers
        // must add CATEGORY_DEFAULT to their filters.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
