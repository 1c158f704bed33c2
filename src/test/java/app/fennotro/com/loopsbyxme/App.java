/*
 * Static helpers shared by the Robolectric tests. start resets the Global singleton, launches
 * MainActivity from the launcher intent and drains the main looper, so tests must write files and
 * preferences before calling it. The other helpers lay out and read the Loops list, send taps,
 * follow the activity a screen started, copy a bundled asset to where downloaded loops are kept,
 * and read private fields by reflection.
 */
package app.fennotro.com.loopsbyxme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app the way a person does: started from the launcher intent, then taps and text.
 */
final class App {
    private App() {
    }

    static Context context() {
        // The application for the current test; it is new for each test, while Global is not.
        return RuntimeEnvironment.getApplication();
    }

    /** Global outlives each test's application, so every test starts it afresh. */
    static MainActivity start() {
        // Resets each Global field to its declared start value, so one test's lists, indexes or
        // category cannot carry into the next.
        Global global = Global.getInstance();
        global.stringArrayList.clear();
        global.stringArrayListAllPlaylist.clear();
        global.stringArrayListAsset.clear();
        global.selectedSongIndex = 0;
        global.selectedSongIndexPlayList = 0;
        global.selectedStrLoops = "Christian Loops";
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup takes the activity through creation to resumed and visible; idle(0) then runs
        // whatever it posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle(0);
        return activity;
    }

    /** Only tests buy the subscription. */
    static void setPaid() {
        // commit writes at once, so a start that follows sees the flag when it builds the rows.
        context().getSharedPreferences("purchase", 0).edit().putString("ispurchased", "yes").commit();
    }

    static void idle(long millis) {
        // Advances the paused main looper by millis and runs every task due by then; 0 runs only
        // the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ListView loopList(MainActivity activity) {
        ListView list = activity.loopFragment.getView().findViewById(R.id.list_view);
        layout(list);
        return list;
    }

    static void layout(View view) {
        // 8000 px of height leaves room for all the rows, so getChildAt(i) is the row at position
        // i.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 8000);
    }

    /** The names the Loops tab shows, in order. */
    static List<String> loopNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's current items, so search and sort results appear here without a
        // layout pass.
        for (ListItem item : activity.loopFragment.adapter.listItems) {
            names.add(item.getText());
        }
        return names;
    }

    static void touch(View view, int action) {
        // Both times and the position are 0, so the view gets a press at its top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static void tap(View view) {
        // Down then up makes a click; idle(0) runs the click the view posts on release.
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        idle(0);
    }

    /** The screen the activity asked for, started as Android would start it. */
    static <A extends Activity> A next(Activity from, Class<A> type) {
        return nextScreen(from, type).get();
    }

    static <A extends Activity> ActivityController<A> nextScreen(Activity from, Class<A> type) {
        // Takes the oldest started intent off the queue, so two screens are followed in the order
        // they were started; the test fails if no activity was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        return screen;
    }

    /** A downloaded loop: a copy of a bundled one under files/<category without spaces>/. */
    static File download(String category, String name) throws IOException {
        // "Christian Loops" maps to files/ChristianLoops/.
        File dir = new File(context().getFilesDir(), category.replace(" ", ""));
        dir.mkdirs();
        File file = new File(dir, name);
        // The bytes always come from this one bundled loop; only the file name changes.
        try (InputStream in = context().getAssets().open("XME Loops/Fun String Intro (XME) 87BPM [music].mp3");
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at owner's own class, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A lookup failure becomes a test failure, so callers need no checked exceptions.
            throw new AssertionError(e);
        }
    }
}
