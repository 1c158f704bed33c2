package app.fennotro.com.loopsbyxme;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import billing.PlayBilling;

/**
 * The start screen: a Loops tab and a Playlists tab. Both fragments are added at launch, so the
 * playlist file is seeded then, and the tabs only show and hide them. The Playlists tab's view is
 * made again each time it is shown, which reloads the file other screens may have changed.
 */
public class MainActivity extends AppCompatActivity implements ActionBar.TabListener {
    LoopFragment loopFragment;
    PlaylistFragment playlistFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loopFragment = LoopFragment.newInstance();
        loopFragment.cntx = this;
        playlistFragment = PlaylistFragment.newInstance();
        playlistFragment.cntx = this;
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, playlistFragment)
                .hide(playlistFragment)
                .add(android.R.id.content, loopFragment)
                .commit();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText("Loops").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Playlists").setTabListener(this));
    }

    private Fragment fragmentOf(ActionBar.Tab tab) {
        return tab.getPosition() == 0 ? loopFragment : playlistFragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (tab.getPosition() == 1) {
            ft.detach(playlistFragment).attach(playlistFragment);
        }
        ft.show(fragmentOf(tab));
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.hide(fragmentOf(tab));
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onBackPressed() {
        if (loopFragment.isVisible() && loopFragment.listSort.getVisibility() == View.VISIBLE) {
            loopFragment.backpressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Offers the monthly subscription. Only a paid answer from the billing service unlocks the app.
     */
    public void purchaseAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Subscribe")
                .setMessage("Every loop and your own playlists for $9.99 / month.")
                .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (PlayBilling.subscribe(MainActivity.this, "monthly")) {
                            getSharedPreferences("purchase", 0).edit().putString("ispurchased", "yes").commit();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
