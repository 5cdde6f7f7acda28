/*
 * Drives the Audio502423 screen under Robolectric together with a Host that supplies the
 * application and its services. Each test starts from launch, which opens the screen from the
 * package's launcher intent, runs the host and keeps the AudioService the host returns, so a test
 * can act on the screen and check the service, or the reverse. Helpers reach the toolbar menu, the
 * row context menu by group id, the private playlist field by reflection and the
 * SetRingtoneService request among started services. The tests cover the list and toolbar,
 * playback controls, shuffle and repeat across a restart, sharing, the ringtone permission path,
 * playlist broadcasts and the track info dialog.
 */
package com.almedor.mer_owolk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio502423Test {
    private Host host;
    private ActivityController<Audio502423> controller;
    private Audio502423 activity;
    private AudioService service;

    /**
     * Runs before every test, giving each a new Host, screen and service rather than state left by
     * another test.
     */
    @Before
    public void launch() throws Exception {
        host = new Host();
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        controller = Robolectric.buildActivity(Audio502423.class, launch).setup();
        activity = controller.get();
        host.run();
        service = host.service(AudioService.class);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * The playlist is a private field, read by reflection so tests can check cursor, order and
     * repeat on the screen's own copy rather than the service's.
     */
    private Playlist playlist() {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /**
     * Every control tap in these tests goes through here, so host.run() follows each click before
     * anything is checked.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Looks in the toolbar's menu; findItem gives null for an id the menu lacks.
     */
    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void opensFromTheLauncherWithItsRowsAndNoUpArrow() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Morning", ((AudioListAdapter) list().getAdapter()).getItem(0).title);
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Masking with DISPLAY_HOME_AS_UP leaves 0 only when the up arrow is off; the second
        // launcher name below expects it on.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNotNull(menuItem(R.id.refresh));
    }

    @Test
    public void theSecondNameGoesUpToTheHomeScreen() {
        final Audio502424 second = Robolectric.buildActivity(Audio502424.class).setup().get();
        assertTrue((second.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting android.R.id.home is the up arrow's item; the next screen it starts must be
        // Audio502423.
        second.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(Audio502423.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnARowPlaysThatTrack() {
        // Row 1 is Evening; its 0:30 total length shows once the service plays it, with pause
        // shown in place of play.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void controlsActOnTheServiceWhileItPlaysOurPlaylist() {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        // Started on row 0, next and prev move the service to Evening and back to Morning because
        // it plays this screen's playlist.
        click(R.id.next);
        assertEquals("Evening", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning", service.getCurrentItem().title);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void controlsMoveOnlyTheLocalCursorWhileAnotherPlaylistPlays() {
        // A one-row playlist with id other is put on the service without playing it, so the
        // screen's playlist is not the one the service holds.
        final Playlist other = new Playlist.PlaylistExpander(activity)
                .expand(new String[]{"morning.wav"}, new String[]{"x"}, new String[]{""}, new String[]{""})
                .build();
        other.id = "other";
        service.setPlaylist(other);
        playlist().setCurrentIndex(0);
        click(R.id.next);
        assertEquals(1, playlist().currentIndex());
        click(R.id.prev);
        assertEquals(0, playlist().currentIndex());
        // Next and prev moved only the local index from 0 to 1 and back to 0; the service still
        // has no current item and the play button stays.
        assertNull(service.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuLastAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Order.SHUFFLE, playlist().order);
        // The repeat indicator steps one mode per tap: ONE_TRACK after the first, ALL_TRACKS after
        // the second, seen on the service.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.Repeat.ONE_TRACK, playlist().repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.Repeat.ALL_TRACKS, service.getRepeat());
        activity.onOptionsItemSelected(menuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.Repeat.OFF, playlist().repeat);

        // A full teardown and a fresh screen without the launch intent; shuffle on and repeat off
        // must come back in the new screen.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio502423.class).setup();
        activity = controller.get();
        host.run();
        // Called by hand since no menu is opened here, so the menu's checked states get set before
        // they are read.
        activity.onPrepareOptionsMenu(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.Order.SHUFFLE, playlist().order);
        activity.onOptionsItemSelected(menuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.Order.SEQUENTIAL, playlist().order);
    }

    @Test
    public void shareSendsTheCurrentTrack() {
        // With index 0 the share text names Morning as the current track.
        playlist().setCurrentIndex(0);
        activity.onOptionsItemSelected(menuItem(R.id.share));
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Fills a menu for a row position straight through onItemContextMenu, without a long press on
     * the row.
     */
    private ContextMenu contextMenu(int position) {
        final ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onItemContextMenu(menu, position);
        return menu;
    }

    /**
     * Entries are told apart by group id: in these tests 1, 2 and 3 give ringtone, notification
     * and alarm types and 6 opens track info.
     */
    private List<Integer> groups(Menu menu) {
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); ++i) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Returns the first entry of that group; throwing AssertionError makes a missing entry fail
     * the test at once.
     */
    private MenuItem entry(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry " + group);
    }

    /**
     * Idles the main looper, then drains started services and returns the first SetRingtoneService
     * intent; others are dropped on the way, and null means none was started.
     */
    private Intent ringtoneRequest() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageBeforeItStarts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Group 3 on row 0 sets Morning as alarm. With the write-settings op errored, the positive
        // button of the dialog shown leads to the system's write-settings screen for a result, and
        // nothing is sent yet.
        activity.onContextItemSelected(entry(contextMenu(0), 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertNull(ringtoneRequest());

        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and the result comes back, storage permission is asked next,
        // still with no request sent.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        assertNull(ringtoneRequest());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only after storage is granted does the request go out, carrying TYPE_ALARM and the
        // Morning item.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        final Intent request = ringtoneRequest();
        assertEquals(RingtoneManager.TYPE_ALARM,
                request.getIntExtra("com.almedor.mer_owolk.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Morning", ((AudioItem) request.getParcelableExtra(
                "com.almedor.mer_owolk.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void eachSoundEntrySetsItsOwnType() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int[][] types = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}};
        for (int[] t : types) {
            activity.onContextItemSelected(entry(contextMenu(1), t[0]));
            assertEquals(t[1], ringtoneRequest()
                    .getIntExtra("com.almedor.mer_owolk.SetRingtoneService.RINGTONE_TYPE", -1));
        }
        // With no phone radio, the ringtone entry (group 1) is left out of the menu.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(groups(contextMenu(1)).contains(1));
    }

    @Test
    public void theManagersBroadcastsHandOverThePlaylist() {
        // A two-row playlist of an mpeg file and a live item on the loopback, with id set to the
        // screen's class name, handed over through the manager and its PLAYLIST_LOADED broadcast.
        final Playlist remote = new Playlist.PlaylistExpander(activity).expand(
                new String[]{"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/live"},
                new String[]{"A", "Live"}, new String[]{"", ""}, new String[]{"audio/mpeg", "live"}).build();
        remote.id = Audio502423.class.getName();
        Audio502423_PlaylistManager.setLoadedPlaylist(remote);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                Audio502423_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list().getAdapter().getItemCount());
        // The handover also starts a service whose action ends in action.SAVE.
        assertTrue(shadowOf(host.app).getNextStartedService().getAction().endsWith("action.SAVE"));
        // Row 0, the file, gets groups 11, 12, 13 and 19; row 1, the live item, gets no 11.
        assertTrue(groups(contextMenu(0)).containsAll(java.util.Arrays.asList(11, 12, 13, 19)));
        assertFalse(groups(contextMenu(1)).contains(11));
        // Identity, not equality: the service must hold the very playlist the manager gave.
        assertTrue(service.getPlaylist() == remote);

        // Refresh puts a spinner in as the action view; after the looper idles it is shown, and
        // after the host runs the list is back to the four default rows and the action view is
        // gone.
        activity.onOptionsItemSelected(menuItem(R.id.refresh));
        final View spinner = menuItem(R.id.refresh).getActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinner.isShown());
        host.run();
        assertEquals(4, list().getAdapter().getItemCount());
        assertNull(menuItem(R.id.refresh).getActionView());
        assertFalse(spinner.isShown());
    }

    @Test
    public void theTrackInfoDialogLastsAcrossARecreation() {
        // Group 6 on row 1 opens track info for Evening; the flag must survive saving state,
        // destroying and rebuilding with setup(state).
        activity.onContextItemSelected(entry(contextMenu(1), 6));
        host.run();
        assertTrue(activity.showingTrackInfo);
        final Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        activity = Robolectric.buildActivity(Audio502423.class).setup(state).get();
        host.run();
        assertTrue(activity.showingTrackInfo);
        // Robolectric keeps shown dialogs out of the saved state; Android shows dialog 2 again.
        activity.showDialog(2);
        // The title in the rebuilt dialog's view must still read Evening.
        assertEquals("Evening", ((TextView) ReflectionHelpers.<View>getField(activity, "trackInfoView")
                .findViewById(R.id.title_text)).getText().toString());
    }
}
