/*
 * Covers MainActivity's tab switching, its launch state, the subscribe dialog and back handling,
 * all started through App.start. One test overwrites the playlist file after launch to show that
 * the Playlists tab reads the file again each time it is selected. Another shows that back first
 * closes the Loops tab's sort list before it leaves the activity.
 */
package app.fennotro.com.loopsbyxme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Also the README's start command: prints what the Loops tab shows. */
    @Test
    public void launcherIntentOpensLoopsTab() {
        MainActivity activity = App.start();

        ActionBar bar = activity.getSupportActionBar();
        // Printed to standard output, so a run shows the tab labels and each row's texts and
        // button labels.
        System.out.println("Tabs: " + bar.getTabAt(0).getText() + " | " + bar.getTabAt(1).getText()
                + ", selected: " + bar.getSelectedTab().getText());
        ListView list = App.loopList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.text)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.textViewBPM)).getText() + "  ["
                    + ((Button) row.findViewById(R.id.btnplay)).getText() + "] ["
                    + ((Button) row.findViewById(R.id.btnpreview)).getText() + "]");
        }
        assertTrue(activity.loopFragment.isVisible());
        assertFalse(activity.playlistFragment.isVisible());
        assertEquals("Christian Loops", Global.getInstance().selectedStrLoops);
        assertEquals(12, list.getChildCount());
        assertEquals("*#911 Praise Break 7 - B (Guitar)", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText());
        // The playlist file exists right after launch, because the hidden Playlists fragment is
        // created then.
        assertTrue(new File(activity.getFilesDir(), "playlistdata.json").exists());
    }

    @Test
    public void playlistsTabShowsThePlaylistsReadAgainFromTheFile() throws Exception {
        MainActivity activity = App.start();
        ActionBar bar = activity.getSupportActionBar();
        // Written after launch, so the tab can show these two playlists only by reading the file
        // again when it is selected.
        try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), "playlistdata.json"))) {
            writer.write("[{\"Gig Demo Set List\":[]},{\"Sunday\":[]}]");
        }

        // Selecting the tab detaches and reattaches the fragment, which rebuilds its view and
        // rereads the file.
        bar.getTabAt(1).select();
        App.idle(0);
        assertTrue(activity.playlistFragment.isVisible());
        assertFalse(activity.loopFragment.isVisible());
        ListView playlists = activity.playlistFragment.getView().findViewById(R.id.list_view);
        assertEquals(2, playlists.getAdapter().getCount());
        // Both sides are compared through toString of parsed JSON, so formatting in the file does
        // not matter.
        assertEquals(new JSONArray("[{\"Gig Demo Set List\":[]},{\"Sunday\":[]}]").toString(),
                activity.playlistFragment.jsonMasterArr.toString());

        bar.getTabAt(0).select();
        App.idle(0);
        assertTrue(activity.loopFragment.isVisible());
    }

    @Test
    public void subscribeAsksTheBillingServiceAndStaysUnpaid() {
        MainActivity activity = App.start();
        activity.purchaseAlert();
        App.idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Subscribe", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The test expects the billing call not to report a purchase: the dialog closes, the flag
        // keeps its "" default, and row 0 still offers the subscription.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertFalse(dialog.isShowing());
        assertEquals("", activity.getSharedPreferences("purchase", 0).getString("ispurchased", ""));
        assertEquals("$9.99 / month subscribe",
                ((Button) App.loopList(activity).getChildAt(0).findViewById(R.id.btnplay)).getText().toString());
    }

    @Test
    public void backClosesTheSortListFirstThenLeaves() {
        MainActivity activity = App.start();
        EditText search = activity.loopFragment.getView().findViewById(R.id.editText4);
        View sortList = activity.loopFragment.getView().findViewById(R.id.list_view_search);
        search.requestFocus();
        assertEquals(View.VISIBLE, sortList.getVisibility());

        // The sort list is visible, so back goes to the fragment, which hides the list and clears
        // focus without finishing.
        activity.onBackPressed();
        assertEquals(View.GONE, sortList.getVisibility());
        assertFalse(search.hasFocus());
        assertFalse(activity.isFinishing());

        // Nothing is left open to close, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
