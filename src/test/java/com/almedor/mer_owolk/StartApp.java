/*
 * Starts the app's launcher activity as the system would and prints a text summary of its screen.
 * start resolves the activity class from the launch intent's component, builds it through setup,
 * runs the host and prints what describe returns. describe reads the toolbar title, each adapter
 * row's title and description, the playback controls' texts and visibility, and the toolbar menu
 * titles.
 */
package com.almedor.mer_owolk;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: resolves the launcher activity from the manifest, starts it as Android does
 * and prints what the screen shows. Run by the README's start command, left out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // asSubclass throws a ClassCastException here if the launch component is not an Activity,
        // before any build is attempted.
        final Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        host.run();
        System.out.println(describe(activity));
    }

    static String describe(Activity activity) {
        final StringBuilder s = new StringBuilder();
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        s.append("Screen ").append(activity.getClass().getSimpleName())
                .append(": ").append(toolbar.getTitle()).append('\n');
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        // The null check in the loop condition prints no rows for a list without an adapter
        // instead of failing; an adapter of another type still fails the cast.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); ++i) {
            final AudioItem item = adapter.getItem(i);
            s.append("  row ").append(i).append(": ").append(item.title)
                    .append(" - ").append(item.description).append('\n');
        }
        // Prints the track title in quotes, the current and total time texts separated by " / ",
        // then whether the seek bar is enabled.
        s.append("Controls: track \"").append(text(activity, R.id.track_title)).append("\" ")
                .append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total))
                .append(", seek bar ").append(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled()
                        ? "enabled" : "disabled");
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause,
                R.id.next, R.id.indicator_repeat}) {
            final View v = activity.findViewById(id);
            // Each control is named by its resource entry name, e.g. R.id.play prints as "play
            // shown" or "play hidden"; INVISIBLE and GONE both count as hidden.
            s.append(", ").append(activity.getResources().getResourceEntryName(id))
                    .append(v.getVisibility() == View.VISIBLE ? " shown" : " hidden");
        }
        s.append("\nMenu:");
        final Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); ++i) {
            // Menu titles are printed in menu order, each in brackets.
            s.append(' ').append('[').append(menu.getItem(i).getTitle()).append(']');
        }
        return s.toString();
    }

    /**
     * Assumes the view is a TextView; the cast fails for any other view.
     */
    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
