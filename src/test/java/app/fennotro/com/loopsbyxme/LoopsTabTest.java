/*
 * Drives the Loops tab from launch: how bundled assets and downloads merge into one list, how row
 * labels come from file names, and how search, the category picker, pull-to-refresh sorting, the
 * search-focus sort list and the row buttons behave. Files are written before App.start or before
 * the action that reads them. The tests check the list through App.loopNames, and check rows
 * through App.loopList, whose layout makes child i the row at position i.
 */
package app.fennotro.com.loopsbyxme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoopsTabTest {

    /**
     * Tempo and time signature are given without a BPM suffix; the row shows them as "96" and
     * "6/8".
     */
    private static final String GROOVE = "Groove (Sam) 96 6:8";

    private static void pullToRefresh(MainActivity activity, int choice) {
        SwipeRefreshLayout pull = activity.loopFragment.pullToRefresh;
        // The listener is private, so it is read by reflection and called directly instead of
        // through a swipe.
        SwipeRefreshLayout.OnRefreshListener listener = App.field(pull, "mListener");
        listener.onRefresh();
        // choice indexes the sort dialog's items; which sort each index picks moves when new loops
        // records exist.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        App.idle(0);
    }

    private static List<String> firstThree(MainActivity activity) {
        return App.loopNames(activity).subList(0, 3);
    }

    private static void writeNewLoops(String json) throws Exception {
        // The new loops records for the Christian Loops category.
        try (FileWriter writer = new FileWriter(new File(App.context().getFilesDir(), "ChristianLoopsData.json"))) {
            writer.write(json);
        }
    }

    @Test
    public void listsAssetsAndDownloadsOnceEachByName() throws Exception {
        // Written before App.start, since the test expects them in the first list shown.
        App.download("Christian Loops", GROOVE + ".mp3");
        App.download("Christian Loops", GROOVE + ".m4a");
        App.download("Christian Loops", GROOVE + " {2}.m4a");
        App.download("Christian Loops", "Forever (Jason Nelson) 127BPM.m4a");
        MainActivity activity = App.start();

        List<String> names = App.loopNames(activity);
        // The 12 bundled loops plus one: the three Groove files merge into one name shown as .m4a,
        // and the Forever .m4a download takes the place of the bundled .mp3 with the same base
        // name.
        assertEquals(13, names.size());
        assertTrue(names.contains(GROOVE + ".m4a"));
        assertTrue(names.contains("Forever (Jason Nelson) 127BPM.m4a"));
        assertFalse(names.contains("Forever (Jason Nelson) 127BPM.mp3"));
        // The merged Groove entry lands right after Good Good Father rather than at the end.
        assertEquals(names.indexOf("Good Good Father (Chris Tomlin) 144BPM 3:4.m4a") + 1, names.indexOf(GROOVE + ".m4a"));
        assertEquals(names, Global.getInstance().stringArrayList);

        View row = App.loopList(activity).getChildAt(names.indexOf(GROOVE + ".m4a"));
        assertEquals("*Groove (Sam)", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // "96 6:8" gives tempo 96 and signature 6/8; row 0, whose name has no signature, shows
        // only "160BPM".
        assertEquals("Tempo :  96    Time Signature : 6/8", ((TextView) row.findViewById(R.id.textViewBPM)).getText().toString());
        row = App.loopList(activity).getChildAt(0);
        assertEquals("Tempo :  160BPM ", ((TextView) row.findViewById(R.id.textViewBPM)).getText().toString());
    }

    @Test
    public void tappingARowExpandsItAndTappingAgainCollapsesIt() {
        MainActivity activity = App.start();
        ListView list = App.loopList(activity);
        float density = activity.getResources().getDisplayMetrics().density;

        // Row 1 is clicked twice; 300 ms lets each height change finish.
        list.performItemClick(list.getChildAt(1), 1, 1);
        App.idle(300);
        // The expanded height is 160 dp in pixels, truncated to an int; the collapsed height is 50
        // dp.
        assertEquals((int) (160 * density), list.getChildAt(1).getLayoutParams().height);

        list.performItemClick(list.getChildAt(1), 1, 1);
        App.idle(300);
        assertEquals((int) (50 * density), list.getChildAt(1).getLayoutParams().height);
    }

    @Test
    public void categoryPickerListsTheChosenCategoryEvenWhileSearching() {
        MainActivity activity = App.start();
        ((EditText) activity.loopFragment.getView().findViewById(R.id.editText4)).setText("PRAISE");
        activity.loopFragment.getView().findViewById(R.id.imageButton6).performClick();
        App.idle(0);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the category dialog is Secular Loops.
        dialog.getListView().performItemClick(null, 1, 1);
        App.idle(0);

        assertEquals("Secular Loops", Global.getInstance().selectedStrLoops);
        assertEquals(Arrays.asList("Black Or White (Michael Jackson) 114BPM.mp3",
                "Green Light (John Legend ft. Andre 3000) 152BPM.mp3",
                "Knucklehead (Grover Washington, Jr.) 91BPM.mp3",
                "Mister Magic (Grover Washington, Jr. 1974) 105BPM.mp3"), App.loopNames(activity));
    }

    @Test
    public void searchFiltersIgnoringCaseAndEmptyTextRestoresTheList() {
        MainActivity activity = App.start();
        EditText search = activity.loopFragment.getView().findViewById(R.id.editText4);

        search.setText("PRAISE");
        // Matches the names that contain "Praise" in any case.
        assertEquals(Arrays.asList("#911 Praise Break 7 - B (Guitar) 160BPM [Music].m4a",
                "#911 Shout 3 (Praise Break) 155BPM.m4a"), App.loopNames(activity));

        search.setText("");
        // Empty text gives back all 12 bundled Christian loops.
        assertEquals(12, App.loopNames(activity).size());
    }

    @Test
    public void pullToRefreshSortsByTempoAndArtist() {
        MainActivity activity = App.start();

        // With no new loops records: 1 sorts by tempo ascending (65, 83, 84), 2 by tempo
        // descending (160, 155, 144), 3 by the name in parentheses (Brandon, Chris, Guitar), and 0
        // returns the default order.
        pullToRefresh(activity, 1);
        assertEquals(Arrays.asList("Closer - Wrap Me In Your Arms (William McDowell) 65BPM.mp3",
                "We Surrender It All (Todd Dulaney) 83BPM.m4a",
                "We Win - The Kingdom Declaration (Vincent Bohanan) 84BPM.m4a"), firstThree(activity));

        pullToRefresh(activity, 2);
        assertEquals(Arrays.asList("#911 Praise Break 7 - B (Guitar) 160BPM [Music].m4a",
                "#911 Shout 3 (Praise Break) 155BPM.m4a",
                "Good Good Father (Chris Tomlin) 144BPM 3:4.m4a"), firstThree(activity));

        pullToRefresh(activity, 3);
        assertEquals(Arrays.asList("Stay Real (Brandon Joiner) 94BPM.m4a",
                "Good Good Father (Chris Tomlin) 144BPM 3:4.m4a",
                "#911 Praise Break 7 - B (Guitar) 160BPM [Music].m4a"), firstThree(activity));

        pullToRefresh(activity, 0);
        assertEquals("#911 Praise Break 7 - B (Guitar) 160BPM [Music].m4a", App.loopNames(activity).get(0));
    }

    @Test
    public void newLoopsRecordsAddTheNewLoopsChoiceNewestFirst() throws Exception {
        App.download("Christian Loops", GROOVE + ".m4a");
        // Times order the records newest first: the record with no time comes first, then 3000,
        // then 1000.
        writeNewLoops("[{\"name\":\"Stay Real (Brandon Joiner) 94BPM.m4a\",\"time\":1000},"
                + "{\"name\":\"" + GROOVE + ".m4a\",\"time\":3000},{\"name\":\"Brand New (Ann) 90BPM.mp3\"}]");
        MainActivity activity = App.start();

        // With records present, choice 1 becomes the new loops list and tempo ascending moves to
        // choice 2.
        pullToRefresh(activity, 1);
        assertEquals(Arrays.asList("Brand New (Ann) 90BPM.mp3", GROOVE + ".m4a",
                "Stay Real (Brandon Joiner) 94BPM.m4a"), App.loopNames(activity));

        pullToRefresh(activity, 2);
        assertEquals("Closer - Wrap Me In Your Arms (William McDowell) 65BPM.mp3", App.loopNames(activity).get(0));
    }

    @Test
    public void searchFocusShowsTheSortListWhoseChoicesFollowTheNewLoopsRecords() throws Exception {
        MainActivity activity = App.start();
        EditText search = activity.loopFragment.getView().findViewById(R.id.editText4);
        ListView sortList = activity.loopFragment.getView().findViewById(R.id.list_view_search);

        search.requestFocus();
        assertEquals(View.VISIBLE, sortList.getVisibility());
        // Four choices without records; a record written later raises this to five on the next
        // focus, so the choices are rebuilt each time.
        assertEquals(4, sortList.getAdapter().getCount());
        // Picking a choice closes the list and drops focus.
        sortList.performItemClick(null, 1, 1);
        assertEquals(View.GONE, sortList.getVisibility());
        assertFalse(search.hasFocus());
        assertEquals("Closer - Wrap Me In Your Arms (William McDowell) 65BPM.mp3", App.loopNames(activity).get(0));

        writeNewLoops("[{\"name\":\"Stay Real (Brandon Joiner) 94BPM.m4a\",\"time\":1000}]");
        search.requestFocus();
        assertEquals(5, sortList.getAdapter().getCount());
        sortList.performItemClick(null, 1, 1);
        // Choice 1 is now new loops, listing only the recorded Stay Real.
        assertEquals(Arrays.asList("Stay Real (Brandon Joiner) 94BPM.m4a"), App.loopNames(activity));
    }

    @Test
    public void unpaidRowButtonsPreviewTheLoopOrAskToSubscribe() {
        MainActivity activity = App.start();
        // Row 6 is "Forever (Jason Nelson) 127BPM.mp3" in the default order.
        View row = App.loopList(activity).getChildAt(6);
        Button subscribe = row.findViewById(R.id.btnplay);
        Button preview = row.findViewById(R.id.btnpreview);
        assertEquals("$9.99 / month subscribe", subscribe.getText().toString());
        assertEquals("Preview loop", preview.getText().toString());

        preview.performClick();
        // The preview screen gets the name through its static strAudio and shows the tempo taken
        // from that name.
        PreviewPlayerActivityNew player = App.next(activity, PreviewPlayerActivityNew.class);
        assertEquals("Forever (Jason Nelson) 127BPM.mp3", PreviewPlayerActivityNew.strAudio);
        assertEquals("127", ((TextView) player.findViewById(R.id.textViewtempo)).getText().toString());

        subscribe.performClick();
        App.idle(0);
        // Unpaid, the left button opens a subscription dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paidRowButtonsOpenThePlayerPlayingOrStopped() {
        // Set before start, so the rows read the paid flag when they are built.
        App.setPaid();
        MainActivity activity = App.start();
        View row = App.loopList(activity).getChildAt(6);
        Button play = row.findViewById(R.id.btnplay);
        Button open = row.findViewById(R.id.btnpreview);
        assertEquals("Play", play.getText().toString());
        assertEquals("OPEN", open.getText().toString());

        play.performClick();
        PlayerActivityExo playing = App.next(activity, PlayerActivityExo.class);
        assertEquals("Forever (Jason Nelson) 127BPM.mp3", PlayerActivityExo.strAudio);
        // The tapped row's position is stored in Global for the player.
        assertEquals(6, Global.getInstance().selectedSongIndex);
        assertTrue(playing.isPlaying);

        open.performClick();
        PlayerActivityExo opened = App.next(activity, PlayerActivityExo.class);
        // OPEN starts the same player screen without starting playback.
        assertFalse(opened.isPlaying);
    }
}
