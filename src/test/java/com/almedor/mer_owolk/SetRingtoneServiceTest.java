/*
 * Tests that choosing a track as a system sound, either from a list row's context menu or by
 * starting SetRingtoneService directly with an intent, copies the audio into a media store row and
 * makes that row the default for the chosen sound type. setUp builds a fresh Host, marks external
 * storage as mounted and registers a local receiver that records, in arrival order, the action of
 * each RINGTONE_SET or ERROR broadcast, so each test can assert the exact sequence. Each step that
 * hands work off is followed by host.run(), and assertions come only after it. The stored helper
 * reads back the row a default points to and checks its flags, folder and bytes.
 */
package com.almedor.mer_owolk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as alarm, notification sound or ringtone, from the screen's context menu and
 * from the service's own intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra key used with the service is this prefix plus a suffix; the receiver
     * filter and the intent extras must use the same strings, or broadcasts go unrecorded and
     * extras unread.
     */
    private static final String PREFIX = "com.almedor.mer_owolk.SetRingtoneService.";
    private Host host;
    /**
     * Filled by the receiver in arrival order; JUnit makes a new instance per test, so each test
     * sees only its own broadcasts.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Storage is reported as mounted, so code that checks the external storage state sees it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter f = new IntentFilter(PREFIX + "RINGTONE_SET");
        f.addAction(PREFIX + "ERROR");
        // Only the two actions in the filter reach this list; any other broadcast is not recorded,
        // so the equality checks below mean no ERROR and no extra success.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, f);
    }

    @Test
    public void contextMenuMakesBundledTrackTheAlarm() throws Exception {
        // Write permission is granted before the screen starts; the service-intent test grants
        // none.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Launching with the manifest's launch intent gives the screen the same intent a real
        // start would.
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        final Audio502423 activity = Robolectric.buildActivity(Audio502423.class, launch).setup().get();
        // Run before reading the list, whose first child must exist for createContextMenu to be
        // called on it.
        host.run();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(0).createContextMenu(menu);
        MenuItem item = null;
        // Every item is scanned and the last one in group 3 is kept as the alarm entry; if none
        // matches, item stays null and null is passed to onContextItemSelected.
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == 3) {
                item = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(item);
        // Selection hands the copy to the service; this run lets it finish and broadcast before
        // the checks.
        host.run();

        // Exactly one success broadcast and no ERROR.
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        final Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = host.app.getAssets().open("audio/morning.wav")) {
            // The stored alarm file must match the bundled asset byte for byte.
            assertArrayEquals(in.readAllBytes(), stored(alarm, Environment.DIRECTORY_ALARMS, "is_alarm"));
        }
        // Only the alarm default is set; the notification default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void fileTrackIsCopiedOrEndsInError() throws Exception {
        final File file = new File(host.app.getCacheDir(), "chime.wav");
        // A seven-byte file in the app cache gives the service a file: URI instead of an asset
        // path.
        Files.write(file.toPath(), new byte[]{'R', 'I', 'F', 'F', 1, 2, 3});
        setFromFile(Uri.fromFile(file).toString());
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored(sound, Environment.DIRECTORY_NOTIFICATIONS, "is_notification"));

        // The second call names a file that was never written in the same folder: the service must
        // broadcast ERROR after the first call's RINGTONE_SET and leave the notification default
        // as it was.
        setFromFile(Uri.fromFile(new File(file.getParentFile(), "missing.wav")).toString());
        assertEquals(List.of(PREFIX + "RINGTONE_SET", PREFIX + "ERROR"), broadcasts);
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Builds the intent the service reads, an item with the given uri and title "Chime", folder
     * "audio" and the notification type, starts it and runs until it is done.
     */
    private void setFromFile(String uri) {
        final Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Chime", "", ""));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        host.app.startService(intent);
        host.run();
    }

    /**
     * The bytes of the media store row, which must be released, lie in the folder and carry
     * only the given kind of sound.
     */
    private byte[] stored(Uri uri, String folder, String kind) throws Exception {
        // An empty result fails on moveToFirst; is_pending must be 0, so the row has been
        // released.
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("is_pending")));
            // For kind "is_alarm" this expects is_ringtone 0, is_notification 0 and is_alarm 1;
            // the column name is the failure message.
            for (String k : new String[]{"is_ringtone", "is_notification", "is_alarm"}) {
                assertEquals(k, k.equals(kind) ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(k)));
            }
            final File file = new File(c.getString(c.getColumnIndexOrThrow("_data")));
            // The file behind _data must sit directly in the named folder, e.g. the alarms
            // directory for an alarm.
            assertEquals(folder, file.getParentFile().getName());
            return Files.readAllBytes(file.toPath());
        }
    }
}
