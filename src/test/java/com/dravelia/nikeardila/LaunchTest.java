/*
 * Checks the first screen after launch: the action bar title, the idle player views, the four
 * playlist rows, and the entries of the options menu and of a row's context menu. contextMenu
 * builds a row's menu by hand and, as a side effect, stores its header in lastHeader for the
 * caller to read afterwards.
 */
package com.dravelia.nikeardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The launcher opens the screen with its title, idle controls and one row per track.
     */
    @Test
    public void launcherOpensTheAudioScreen() {
        AppStart app = AppStart.start();
        assertEquals("Audio", app.activity.getSupportActionBar().getTitle().toString());
        assertEquals("no track", app.text(R.id.track_title));
        assertEquals("0:00", app.text(R.id.time_total));
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.pause).getVisibility());
        // Rows appear in playlist order; index 2 is the podcast whose context menu is checked
        // below.
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Podcast Episode 1", "Live Radio"),
                app.rows());
    }

    /**
     * The options menu and a row's context menu open with their entries; "go to current
     * track" says so by toast.
     */
    @Test
    public void menusOfferTheirEntries() {
        AppStart app = AppStart.start();
        Menu options = shadowOf(app.activity).getOptionsMenu();
        for (int id : new int[] {R.id.refresh, R.id.share, R.id.goto_current_track, R.id.shuffle_mode,
                R.id.repeat_mode, R.id.stop}) {
            assertNotNull(options.findItem(id));
        }
        app.activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With nothing playing, this menu item only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Download & play", "Download", "Play", "Reset progress"),
                contextMenu(app, 2));
        assertEquals("Podcast Episode 1", lastHeader);
    }

    /**
     * Set by contextMenu, so it holds a value only after a call to it.
     */
    private CharSequence lastHeader;

    private List<String> contextMenu(AppStart app, int row) {
        RecyclerView recycler = app.activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(app.activity);
        // getChildAt counts laid-out children, so row is an on-screen position; it matches the
        // list index only while the list is scrolled to its top.
        recycler.getChildAt(row).createContextMenu(menu);
        lastHeader = menu.getHeaderTitle();
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < menu.size(); n++) {
            MenuItem item = menu.getItem(n);
            // Every entry carries the row index as its id, as the picks in DownloadCacheTest also
            // assume, with group ids telling the entries apart.
            assertEquals(row, item.getItemId());
            titles.add(item.getTitle().toString());
        }
        return titles;
    }
}
