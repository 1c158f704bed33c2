/*
 * Shows one playlist from static JSON that the opener fills before this screen starts, and passes
 * that data on to the picker and player screens through their own statics. The adapter reads
 * jsonArr live, so each refresh shows whatever jsonArr holds at that moment. removeEntry swaps in
 * a shorter array, writes it back into jsonMasterArr under playlistName, and saves the whole
 * master through MainActivity's playlist fragment. onCreate reads playlistName through isDemo
 * right away, so the statics must be set before launch.
 */
package app.fennotro.com.loopsbyxme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the loops of one playlist. A tap plays that entry, the add button opens the loop picker
 * and a row's button removes the entry. PlaylistFragment sets the statics before this screen
 * opens: jsonArr is the playlist's own array, nested inside jsonMasterArr under playlistName.
 */
public class DetailPlaylistActivity extends AppCompatActivity {
    /**
     * removeEntry reassigns this to the array the removal returns, then stores that same array
     * into jsonMasterArr.
     */
    public static JSONArray jsonArr;
    public static String playlistName;
    /**
     * Objects keyed by playlist name, in the form [{"Sunday":[...]}]; removeEntry saves all of
     * them together.
     */
    public static JSONArray jsonMasterArr;
    /**
     * Used only by removeEntry, to save through its playlistFragment.
     */
    public static MainActivity cntx;
    JSONAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailplaylist);

        ((TextView) findViewById(R.id.textView4)).setText(playlistName);
        ListView listview = findViewById(R.id.list_view);
        adapter = new JSONAdapter();
        listview.setAdapter(adapter);

        Button button = findViewById(R.id.button2);
        // Demo playlists cannot be edited
        if (isDemo()) {
            button.setVisibility(View.GONE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reads these statics rather than intent extras, so they must be set
                // before startActivity; onResume then redraws whatever it added to jsonArr.
                AddAudioPlaylistActivity.jsonArr = jsonArr;
                AddAudioPlaylistActivity.jsonMasterArr = jsonMasterArr;
                startActivity(new Intent(DetailPlaylistActivity.this, AddAudioPlaylistActivity.class));
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The player reads these statics and the Global index when it starts, so all four
                // must be set before startActivity.
                PlayerPlaylistActivityExo.jsonArr = jsonArr;
                PlayerPlaylistActivityExo.jsonMasterArr = jsonMasterArr;
                PlayerPlaylistActivityExo.json = jsonArr.optJSONObject(position);
                Global.getInstance().selectedSongIndexPlayList = position;
                startActivity(new Intent(DetailPlaylistActivity.this, PlayerPlaylistActivityExo.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AddAudioPlaylistActivity edits jsonArr in place.
        adapter.notifyDataSetChanged();
    }

    /**
     * An exact, case-sensitive match on the two demo names; playlistName must not be null here,
     * since onCreate calls this.
     */
    boolean isDemo() {
        return playlistName.equals("Praise & Worship Demo") || playlistName.equals("Gig Demo Set List");
    }

    /**
     * Takes the entry out, puts the new array in place of the old one under playlistName and saves
     * every playlist through the Playlists tab.
     */
    public void removeEntry(int index) {
        try {
            // index is the position captured when the row was bound; the refresh at the end
            // rebinds rows, so later rows get their shifted positions.
            jsonArr = PlaylistFragment.removeJsonObjectAtJsonArrayIndex(jsonArr, index);
            // Every object that holds this name gets the new array; objects without it are left as
            // they are.
            for (int i = 0; i < jsonMasterArr.length(); i++) {
                JSONObject obj = jsonMasterArr.getJSONObject(i);
                if (obj.has(playlistName)) {
                    obj.put(playlistName, jsonArr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, saving jsonMasterArr with whatever changes were already
        // made.
        cntx.playlistFragment.saveData(jsonMasterArr);
        adapter.notifyDataSetChanged();
    }

    /**
     * One row per entry, labelled as the loop lists label loops.
     */
    class JSONAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Read on each call, so a replaced or edited jsonArr appears after
            // notifyDataSetChanged.
            return jsonArr.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return jsonArr.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_playlist, null);
            }
            // The extension is dropped and the text is cut at the first ')' and then closed again:
            // "Groove (Sam) 96 6:8.m4a" becomes "*Groove (Sam)". A title with no ')' keeps its
            // whole text and gains a ')'.
            String title = getItem(position).optString("title");
            ((TextView) convertView.findViewById(R.id.text))
                    .setText("*" + title.replace(".mp3", "").replace(".m4a", "").split("\\)")[0] + ")");

            Button remove = convertView.findViewById(R.id.button6);
            remove.setVisibility(isDemo() ? View.GONE : View.VISIBLE);
            // A new listener is set on every bind, so a recycled row removes its current position,
            // not the one it was first built for.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeEntry(position);
                }
            });
            return convertView;
        }
    }
}
