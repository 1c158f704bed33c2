package app.fennotro.com.loopsbyxme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentOpensLoopsTab() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Tabs: " + bar.getTabAt(0).getText() + " | " + bar.getTabAt(1).getText()
                + ", selected: " + bar.getSelectedTab().getText());
        ListView list = activity.loopFragment.getView().findViewById(R.id.list_view);
        list.layout(0, 0, 480, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.text)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.textViewBPM)).getText() + "  ["
                    + ((Button) row.findViewById(R.id.btnplay)).getText() + "] ["
                    + ((Button) row.findViewById(R.id.btnpreview)).getText() + "]");
        }
        assertTrue(activity.loopFragment.isVisible());
        assertEquals("Christian Loops", Global.getInstance().selectedStrLoops);
        assertEquals(12, list.getChildCount());
        assertEquals("*#911 Praise Break 7 - B (Guitar)", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText());
    }
}
