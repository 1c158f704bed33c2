/*
 * Robolectric tests of the playlists tab, the playlist detail screen, the loop picker and
 * add-to-playlist. All of them check the JSON array in playlistdata.json under the files
 * directory, where each element is an object with a playlist's name as its one key. The helpers
 * saved(), playlist(), playlistsTab(), open() and writePlaylists() are shared with PlayersTest. A
 * test that writes its own file does so before App.start and also sets the defaultplaylistinfo
 * prefs, so that start-up keeps the file as written.
 */
package app.fennotro.com.loopsbyxme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private static final String PRAISE = "Praise & Worship Demo";
    private static final String GIG = "Gig Demo Set List";
    private static final String STAY = "Stay Real (Brandon Joiner) 94BPM.m4a";

    /**
     * Reads the whole file each call, so it sees every write the app has made so far. It throws if
     * the file is missing.
     */
    static JSONArray saved() throws Exception {
        File file = new File(App.context().getFilesDir(), "playlistdata.json");
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Returns the entries of the first element keyed by name, or null when no element has that
     * key. The null is what the deletion tests assert.
     */
    static JSONArray playlist(JSONArray master, String name) {
        for (int i = 0; i < master.length(); i++) {
            if (master.optJSONObject(i).has(name)) {
                return master.optJSONObject(i).optJSONArray(name);
            }
        }
        return null;
    }

    static ListView playlistsTab(MainActivity activity) {
        // Tab 1 holds the playlists. Idling lets the fragment build its view, and layout gives the
        // list children for getChildAt.
        activity.getSupportActionBar().getTabAt(1).select();
        App.idle(0);
        ListView list = activity.playlistFragment.getView().findViewById(R.id.list_view);
        App.layout(list);
        return list;
    }

    /** Types name into the "PlayList Name" dialog and presses OK. */
    static void nameNewPlaylist(View newButton, String name) {
        newButton.performClick();
        App.idle(0);
        // Relies on the name dialog being the latest android.app.AlertDialog, with an EditText as
        // its view.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
    }

    static void open(MainActivity activity, ListView playlists, int position) {
        // Passes the row's view to the click, and idles so that any posted start or dialog has run
        // before the caller checks it.
        playlists.performItemClick(playlists.getChildAt(position), position, 0);
        App.idle(0);
    }

    static void writePlaylists(String json) throws Exception {
        // Overwrites any existing file.
        try (FileWriter writer = new FileWriter(new File(App.context().getFilesDir(), "playlistdata.json"))) {
            writer.write(json);
        }
    }

    @Test
    public void playlistsTabSeedsDemosCreatesDeletesAndOpens() throws Exception {
        MainActivity activity = App.start();
        JSONArray master = saved();
        // A fresh start seeds the two demo playlists, with 9 and 5 entries.
        assertEquals(2, master.length());
        assertEquals(9, playlist(master, PRAISE).length());
        assertEquals(5, playlist(master, GIG).length());

        ListView playlists = playlistsTab(activity);
        View newButton = activity.playlistFragment.getView().findViewById(R.id.button2);
        // While unpaid, New shows an androidx AlertDialog rather than the name prompt.
        newButton.performClick();
        App.idle(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        App.setPaid();
        nameNewPlaylist(newButton, "Sunday");
        // Once paid, the new playlist appears as row 2 and is saved with an empty entry array.
        assertEquals(3, playlists.getAdapter().getCount());
        assertEquals(0, playlist(saved(), "Sunday").length());

        App.layout(playlists);
        // The delete button on the row asks for confirmation. Only after OK are both the row and
        // the key gone.
        playlists.getChildAt(2).findViewById(R.id.button6).performClick();
        App.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertEquals(2, playlists.getAdapter().getCount());
        assertNull(playlist(saved(), "Sunday"));

        open(activity, playlists, 1);
        App.next(activity, DetailPlaylistActivity.class);
        // Opening row 1 stores the chosen name in the detail screen's static playlistName.
        assertEquals(GIG, DetailPlaylistActivity.playlistName);
    }

    @Test
    public void newPlaylistNamesThatAreEmptyReservedOrTakenAreIgnored() throws Exception {
        App.setPaid();
        MainActivity activity = App.start();
        playlistsTab(activity);
        View newButton = activity.playlistFragment.getView().findViewById(R.id.button2);
        nameNewPlaylist(newButton, "Sunday");
        // An empty name, a demo name and a repeat of Sunday are dropped. "sunday" is kept, so the
        // check is case-sensitive, which gives two demos plus two playlists.
        nameNewPlaylist(newButton, "");
        nameNewPlaylist(newButton, GIG);
        nameNewPlaylist(newButton, "Sunday");
        nameNewPlaylist(newButton, "sunday");

        JSONArray master = saved();
        assertEquals(4, master.length());
        assertEquals("sunday", master.getJSONObject(3).keys().next());
    }

    @Test
    public void onlyDemoPlaylistsOpenForUnpaidUsers() throws Exception {
        // Row 0 is a demo and row 1 is a user playlist.
        writePlaylists("[{\"" + GIG + "\":[]},{\"Sunday\":[]}]");
        App.context().getSharedPreferences("defaultplaylistinfo", 0).edit()
                .putString("defaultplaylist", "yes").putString("resetplaylist3", "yes").commit();
        MainActivity activity = App.start();
        ListView playlists = playlistsTab(activity);

        open(activity, playlists, 1);
        // While unpaid, opening the user playlist starts nothing and shows a dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        open(activity, playlists, 0);
        App.next(activity, DetailPlaylistActivity.class);
    }

    @Test
    public void demoResetKeepsUserPlaylistsAndRunsOnce() throws Exception {
        writePlaylists("[{\"Sunday\":[]},{\"" + PRAISE + "\":[]}]");
        // Only defaultplaylist is set, so the demo reset runs: Sunday keeps its first place and
        // the demo is refilled to 9 entries.
        App.context().getSharedPreferences("defaultplaylistinfo", 0).edit().putString("defaultplaylist", "yes").commit();
        App.start();
        JSONArray master = saved();
        assertEquals("Sunday", master.getJSONObject(0).keys().next());
        assertEquals(9, playlist(master, PRAISE).length());

        // The reset has now been recorded, so a second start leaves the emptied demo as it is.
        writePlaylists("[{\"" + PRAISE + "\":[]}]");
        App.start();
        assertEquals(0, playlist(saved(), PRAISE).length());
    }

    @Test
    public void addToPlaylistFromThePlayerTogglesTheLoopInUserPlaylistsOnly() throws Exception {
        App.setPaid();
        MainActivity activity = App.start();
        // Row 8 of the Loops tab is STAY.
        App.loopList(activity).getChildAt(8).findViewById(R.id.btnplay).performClick();
        PlayerActivityExo player = App.next(activity, PlayerActivityExo.class);
        player.findViewById(R.id.buttonaddtoplaylist).performClick();
        AddDirectToPlaylist add = App.next(player, AddDirectToPlaylist.class);
        assertEquals(STAY, AddDirectToPlaylist.strSong);

        View newButton = add.findViewById(R.id.button2);
        // The empty and demo names are dropped, leaving the rows Praise, Gig and Sunday. Only
        // Praise shows checked, since it already holds STAY.
        nameNewPlaylist(newButton, "");
        nameNewPlaylist(newButton, PRAISE);
        nameNewPlaylist(newButton, "Sunday");
        ListView rows = add.findViewById(R.id.list_view);
        App.layout(rows);
        assertEquals(3, rows.getChildCount());
        assertTrue(((CheckedTextView) rows.getChildAt(0)).isChecked());
        assertFalse(((CheckedTextView) rows.getChildAt(1)).isChecked());
        assertFalse(((CheckedTextView) rows.getChildAt(2)).isChecked());

        // Clicking a demo row changes nothing in the file.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(9, playlist(saved(), PRAISE).length());

        // Clicking a user playlist adds the loop at speed "1" with its category and the next
        // position, and the row then shows checked.
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        JSONObject entry = playlist(saved(), "Sunday").getJSONObject(0);
        assertEquals(STAY, entry.getString("title"));
        assertEquals("1", entry.getString("tempo"));
        assertEquals("Christian Loops", entry.getString("loop"));
        assertEquals(0, entry.getInt("position"));
        App.layout(rows);
        assertTrue(((CheckedTextView) rows.getChildAt(2)).isChecked());

        // A second click on a checked row removes the entry.
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        assertEquals(0, playlist(saved(), "Sunday").length());

        // The main tab's list picks up the playlist made from the player.
        assertEquals(3, playlistsTab(activity).getAdapter().getCount());

        // Without a playlist file the first new playlist starts one.
        assertTrue(new File(App.context().getFilesDir(), "playlistdata.json").delete());
        player.findViewById(R.id.buttonaddtoplaylist).performClick();
        AddDirectToPlaylist fresh = App.next(player, AddDirectToPlaylist.class);
        nameNewPlaylist(fresh.findViewById(R.id.button2), "Sunday");
        assertEquals(1, saved().length());
        assertEquals(0, playlist(saved(), "Sunday").length());
    }

    @Test
    public void playlistScreenPlaysAnEntryAndEditsOnlyUserPlaylists() throws Exception {
        MainActivity activity = App.start();
        ListView playlists = playlistsTab(activity);
        open(activity, playlists, 0);
        DetailPlaylistActivity demo = App.next(activity, DetailPlaylistActivity.class);
        ListView rows = demo.findViewById(R.id.list_view);
        App.layout(rows);
        // Row text is shown with a leading * and without the BPM and extension. The demo hides
        // both the add button and each row's delete button.
        assertEquals(9, rows.getChildCount());
        assertEquals("*We Win - The Kingdom Declaration (Vincent Bohanan)",
                ((TextView) rows.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, demo.findViewById(R.id.button2).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.button6).getVisibility());

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        PlayerPlaylistActivityExo player = App.next(demo, PlayerPlaylistActivityExo.class);
        // The player title is the file name without its extension. Next and Prev move the shared
        // playlist index, and a "[music]" tag is removed, leaving a trailing space.
        assertEquals("We Win - The Kingdom Declaration (Vincent Bohanan) 84BPM",
                ((TextView) player.findViewById(R.id.textView4)).getText().toString());
        player.findViewById(R.id.imageButtonNext).performClick();
        assertEquals(2, Global.getInstance().selectedSongIndexPlayList);
        assertEquals("We Surrender It All (Todd Dulaney) 83BPM",
                ((TextView) player.findViewById(R.id.textView4)).getText().toString());
        player.findViewById(R.id.imageButtonPrev).performClick();
        player.findViewById(R.id.imageButtonPrev).performClick();
        assertEquals(0, Global.getInstance().selectedSongIndexPlayList);
        assertEquals("Fun String Intro (XME) 87BPM ",
                ((TextView) player.findViewById(R.id.textView4)).getText().toString());

        App.setPaid();
        nameNewPlaylist(activity.playlistFragment.getView().findViewById(R.id.button2), "Sunday");
        // Sunday is row 2, after the two demos.
        open(activity, playlists, 2);
        ActivityController<DetailPlaylistActivity> ownScreen = App.nextScreen(activity, DetailPlaylistActivity.class);
        DetailPlaylistActivity own = ownScreen.get();
        own.findViewById(R.id.button2).performClick();
        // The detail screen is paused while the picker runs and resumed after it, so the row added
        // in the picker shows once the screen comes back.
        ownScreen.pause();
        AddAudioPlaylistActivity picker = App.next(own, AddAudioPlaylistActivity.class);
        ListView loops = picker.findViewById(R.id.list_view);
        loops.performItemClick(null, 6, 6);
        picker.finish();
        ownScreen.resume();

        ListView ownRows = own.findViewById(R.id.list_view);
        App.layout(ownRows);
        assertEquals(1, ownRows.getChildCount());
        assertEquals("*Forever (Jason Nelson)", ((TextView) ownRows.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // Deleting the row updates both the saved file and the fragment's in-memory jsonMasterArr.
        ownRows.getChildAt(0).findViewById(R.id.button6).performClick();
        App.layout(ownRows);
        assertEquals(0, ownRows.getChildCount());
        assertEquals(0, playlist(saved(), "Sunday").length());
        assertEquals(0, playlist(activity.playlistFragment.jsonMasterArr, "Sunday").length());
    }

    @Test
    public void loopPickerTogglesLoopsOfTheShownCategoryAndMatchesEitherExtension() throws Exception {
        // The playlist stores Forever as .m4a while the picker lists it by its own name. The row
        // still shows checked, so the match ignores the extension.
        App.download("Christian Loops", "Forever (Jason Nelson) 127BPM.m4a");
        writePlaylists("[{\"Sunday\":[{\"position\":0,\"title\":\"Stay Real (Brandon Joiner) 94BPM.m4a\",\"tempo\":\"1\",\"loop\":\"Christian Loops\"},"
                + "{\"position\":1,\"title\":\"Forever (Jason Nelson) 127BPM.m4a\",\"tempo\":\"1\",\"loop\":\"Christian Loops\"}]}]");
        App.context().getSharedPreferences("defaultplaylistinfo", 0).edit()
                .putString("defaultplaylist", "yes").putString("resetplaylist3", "yes").commit();
        App.setPaid();
        MainActivity activity = App.start();
        ListView playlists = playlistsTab(activity);
        open(activity, playlists, 0);
        DetailPlaylistActivity detail = App.next(activity, DetailPlaylistActivity.class);
        detail.findViewById(R.id.button2).performClick();
        AddAudioPlaylistActivity picker = App.next(detail, AddAudioPlaylistActivity.class);
        ListView loops = picker.findViewById(R.id.list_view);
        App.layout(loops);
        assertEquals(12, loops.getChildCount());
        CheckedTextView forever = (CheckedTextView) loops.getChildAt(6);
        assertEquals("*Forever (Jason Nelson)", forever.getText().toString());
        assertTrue(forever.isChecked());

        // Clicking the checked row removes that entry, leaving only Stay Real.
        loops.performItemClick(forever, 6, 6);
        JSONArray sunday = playlist(saved(), "Sunday");
        assertEquals(1, sunday.length());
        assertEquals("Stay Real (Brandon Joiner) 94BPM.m4a", sunday.getJSONObject(0).getString("title"));

        picker.findViewById(R.id.imageButton6).performClick();
        App.idle(0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        App.idle(0);
        EditText search = picker.findViewById(R.id.editText4);
        // "riff" finds "Riff", so the search ignores case. Clearing it restores both rows.
        search.setText("riff");
        assertEquals(1, loops.getAdapter().getCount());
        search.setText("");
        assertEquals(2, loops.getAdapter().getCount());
        loops.performItemClick(null, 0, 0);
        JSONObject added = playlist(saved(), "Sunday").getJSONObject(1);
        assertEquals("Electric Guitar Riff Eminor (XME) 83BPM [music].mp3", added.getString("title"));
        assertEquals("XME Loops", added.getString("loop"));
    }
}
