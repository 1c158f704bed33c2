/*
 * Shows the user's playlists in a list and stores them as one JSON array in a file in the app's
 * private files directory. The stored array is a list of objects, each with a single key: the key
 * is the playlist name and its value is an array of track entries. When the view is created,
 * onCreateView first seeds the file with two demo playlists if that has not been done yet. It then
 * rewrites the demo playlists once under the resetplaylist3 flag, loads the file into
 * jsonMasterArr and binds that same array to JSONAdapter. Adding, deleting and opening a playlist
 * all act on that one shared array, and adding and deleting write the whole array back through
 * saveData.
 */
package app.fennotro.com.loopsbyxme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the playlist list screen: a list view backed by the file contents, an add button, and the
 * dialogs that go with them.
 */
public class PlaylistFragment extends Fragment {

    private ArrayList<ListItem> listItems;

    /**
     * Bound to the list view in onCreateView; addPlayListWithString uses it to refresh the list
     * after appending.
     */
    public JSONAdapter adapter;
    /**
     * The in-memory copy of the playlist file. It stays null if the file cannot be read or parsed,
     * and the adapter then shows an empty list.
     */
    public JSONArray jsonMasterArr = null;
    /**
     * Name of the playlist file, resolved under the context's files directory by each method that
     * reads or writes it.
     */
    static String fileName = "playlistdata.json";

    /**
     * Must be assigned before onCreateView runs, because it is dereferenced there for preferences
     * and file paths before any other work.
     */
    MainActivity cntx;

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_playlist, container, false);
        ListView listView = v.findViewById(R.id.list_view);

        // Both setup flags live in this preferences file. Each step below runs again on every view
        // creation until its flag has been written as "yes".
        SharedPreferences myPrefs = cntx.getSharedPreferences("defaultplaylistinfo", cntx.MODE_PRIVATE);

        String datastatus = myPrefs.getString("defaultplaylist","");

        // This must come before the reset step. The reset only rewrites a file that already
        // exists, so on a first launch this step creates the file and the reset then refreshes its
        // demo lists.
        if(!datastatus.equals("yes"))
        {
            setDefaultPlatListDataInFile();
        }

        // On a first launch both steps run in turn. The first writes two demo lists with five
        // tracks each, then the reset replaces the Praise & Worship Demo contents with nine
        // tracks.
        String resetdatastatus = myPrefs.getString("resetplaylist3","");

        if(!resetdatastatus.equals("yes"))
        {
            resetDefaultPlatListDataInFile();
        }
        // Loaded only after both setup steps, so the list shows what they wrote.
        getDataFromFile();


        // The fragment's array is passed as both the displayed array and the master array. The
        // adapter therefore works on the same object as jsonMasterArr, so a deletion in the
        // adapter also changes what item clicks read.
        adapter = new JSONAdapter(cntx, jsonMasterArr,this, jsonMasterArr);
        listView.setAdapter(adapter);

        Button btn = v.findViewById(R.id.button2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Creating a playlist requires the purchase flag to be "yes"; otherwise only
                // cntx.purchaseAlert() is called.
                SharedPreferences myPrefs2 = cntx.getSharedPreferences("purchase", cntx.MODE_PRIVATE);
                if(!myPrefs2.getString("ispurchased","").toString().equals("yes"))
                {
                    cntx.purchaseAlert();
                }else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(cntx);
                    builder.setTitle("PlayList Name");

// Set up the input
                    final EditText input = new EditText(cntx);
// Specify the type of input expected: plain text
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

// Set up the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // Leading and trailing spaces are not trimmed, so a name like "Gig
                            // Demo Set List " gets past this check and is stored as a separate
                            // playlist.
                            if (input.getText().toString().equals("Praise & Worship Demo") || input.getText().toString().equals("Gig Demo Set List")) {
                                // the demo playlist names are reserved
                            } else {
                                // addPlayListWithString also ignores empty names and names that
                                // already exist, so pressing OK can leave the list unchanged.
                                addPlayListWithString(input.getText().toString());
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            }
        });
        // respond to clicks in the listview
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position maps directly to an index in jsonMasterArr, because the adapter
                // displays that same array in order.
                JSONObject object = jsonMasterArr.optJSONObject(position);

                // prepare intent to call DetailPlaylistActivity
                Iterator<String> keys = object.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();

                    try {

                        // The two demo playlists open without the purchase check; any other
                        // playlist needs the purchase flag.
                        if (key.equals("Praise & Worship Demo") || key.equals("Gig Demo Set List")) {

                            // The detail screen gets its data through these static fields rather
                            // than intent extras, so they are all set before startActivity.
                            // Because jsonArr is the same array object held in the master array,
                            // edits to it change the list that saveData writes.
                            DetailPlaylistActivity.jsonArr = object.getJSONArray(key);
                            DetailPlaylistActivity.playlistName = key;
                            DetailPlaylistActivity.jsonMasterArr = jsonMasterArr;
                            DetailPlaylistActivity.cntx = cntx;

                            Intent detailIntent = new Intent(cntx, DetailPlaylistActivity.class);
                            startActivity(detailIntent);
                        } else {

                            // The same purchase check as the add button. It is run again here so
                            // user-made playlists stay locked without a purchase.
                            SharedPreferences myPrefs2 = cntx.getSharedPreferences("purchase", cntx.MODE_PRIVATE);
                            if(!myPrefs2.getString("ispurchased","").toString().equals("yes"))
                            {
                                cntx.purchaseAlert();
                            }else {

                                //create intent to launch DetailPlaylistActivity
                                DetailPlaylistActivity.jsonArr = object.getJSONArray(key);
                                DetailPlaylistActivity.playlistName = key;
                                DetailPlaylistActivity.jsonMasterArr = jsonMasterArr;
                                DetailPlaylistActivity.cntx = cntx;

                                Intent detailIntent = new Intent(cntx, DetailPlaylistActivity.class);
                                startActivity(detailIntent);
                            }

                        }
                    } catch (JSONException e){
                    // A failed lookup only prints the trace, and no screen is opened for that key.
                    e.printStackTrace();
                    }


                }


            }
        });

        return v;
    }

    /**
     * Appends a new empty playlist named listName, saves the whole array and refreshes the list.
     * For example, with the two demo lists stored, adding "Sunday" makes {"Sunday":[]} the third
     * element.
     */
    public void addPlayListWithString(String listName) {

        // An empty name is ignored without any message to the user.
        if(listName.length() == 0)
        {
            return ;
        }


        // The match is exact and case-sensitive, so "sunday" is accepted alongside "Sunday", while
        // a second "Sunday" is rejected.
        for (int i = 0; i < jsonMasterArr.length(); i++) {
            JSONObject obj = jsonMasterArr.optJSONObject(i);
            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {


                String key = keys.next();
                if(key.equals(listName)) {
                    return ;
                }
            }
        }

        // The new playlist starts with no tracks.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(listName, jsonArray);
        } catch ( JSONException ex )
        {
            ex.printStackTrace();
        }
        // Changes the shared array in place, so the fragment, the adapter and the file all see the
        // same contents.
        jsonMasterArr.put(jsonObject);

        saveData(jsonMasterArr);

        // This points at the same array the adapter already holds; notifyDataSetChanged then makes
        // the list view redraw with the new row.
        adapter.jsonArray = jsonMasterArr;

        adapter.notifyDataSetChanged();
    }


    /**
     * Replaces jsonMasterArr with the parsed file contents. A missing or unreadable file only logs
     * an error, and unparsable text only prints a trace; in both cases jsonMasterArr keeps its
     * previous value.
     */
    public void getDataFromFile() {

        try {
            File f = new File(cntx.getFilesDir().getPath() + "/" + fileName);
            FileInputStream is = new FileInputStream(f);
            // The buffer size comes from available(), which for a local file is the number of
            // bytes left to read. A single read call then fills the buffer.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The bytes are decoded with the platform default charset.
            String json = new String(buffer);
            JSONArray json1 = null;
            try {
                json1 = new JSONArray(json);
                if (json1 != null) {
                    jsonMasterArr = json1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
        }
    }
    /**
     * Builds the first two demo playlists, writes them as the entire file and then sets the
     * defaultplaylist flag. Because the file is overwritten, any existing playlists are lost, so
     * this runs only while that flag is unset.
     */
    public void setDefaultPlatListDataInFile(){

        //"Praise & Worship Demo"

        JSONObject object = new JSONObject();
        try {
            // Each track entry stores four string fields. Its position value matches its index in
            // the playlist array, here 0 to 4.
            object.put("position","0");
            object.put("title","Fun String Intro (XME) 87BPM [music].mp3");
            object.put("tempo","1");
            object.put("loop","XME Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object1 = new JSONObject();
        try {
            object1.put("position","1");
            object1.put("title","123 Victory (Kirk Franklin) 86BPM.m4a");
            object1.put("tempo","1");
            object1.put("loop","Christian Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object2 = new JSONObject();
        try {
            object2.put("position","2");
            object2.put("title","Forever (Jason Nelson) 127BPM.mp3");
            object2.put("tempo","1");
            object2.put("loop","Christian Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object3 = new JSONObject();
        try {
            object3.put("position","3");
            object3.put("title","Closer - Wrap Me In Your Arms (William McDowell) 65BPM.mp3");
            object3.put("tempo","1");
            object3.put("loop","Christian Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object4 = new JSONObject();
        try {
            object4.put("position","4");
            object4.put("title","#911 Shout 3 (Praise Break) 155BPM.m4a");
            object4.put("tempo","1");
            object4.put("loop","Christian Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tracks are added in position order, so array index and position field agree.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(object);
        jsonArray.put(object1);
        jsonArray.put(object2);
        jsonArray.put(object3);
        jsonArray.put(object4);

        // Each playlist is wrapped in an object whose single key is its name. That is the shape
        // the list row and item click read.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Praise & Worship Demo", jsonArray);
        } catch ( JSONException ex )
        {
            ex.printStackTrace();
        }


        //"Gig Demo Set List"
        JSONObject object10 = new JSONObject();
        try {
            object10.put("position","0");
            object10.put("title","Electric Guitar Riff Eminor (XME) 83BPM [music].mp3");
            object10.put("tempo","1");
            object10.put("loop","XME Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object11 = new JSONObject();
        try {
            object11.put("position","1");
            object11.put("title","Green Light (John Legend ft. Andre 3000) 152BPM.mp3");
            object11.put("tempo","1");
            object11.put("loop","Secular Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object12 = new JSONObject();
        try {
            object12.put("position","2");
            object12.put("title","Black Or White (Michael Jackson) 114BPM.mp3");
            object12.put("tempo","1");
            object12.put("loop","Secular Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object13 = new JSONObject();
        try {
            object13.put("position","3");
            object13.put("title","Knucklehead (Grover Washington, Jr.) 91BPM.mp3");
            object13.put("tempo","1");
            object13.put("loop","Secular Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object14 = new JSONObject();
        try {
            object14.put("position","4");
            object14.put("title","Mister Magic (Grover Washington, Jr. 1974) 105BPM.mp3");
            object14.put("tempo","1");
            object14.put("loop","Secular Loops");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray2 = new JSONArray();
        jsonArray2.put(object10);
        jsonArray2.put(object11);
        jsonArray2.put(object12);
        jsonArray2.put(object13);
        jsonArray2.put(object14);

        JSONObject jsonObject3 = new JSONObject();

        try {
            jsonObject3.put("Gig Demo Set List", jsonArray2);
        } catch ( JSONException ex )
        {
            ex.printStackTrace();
        }
        // The Praise & Worship Demo list goes first and Gig Demo Set List second, which fixes
        // their rows in the list.
        JSONArray jsonArrayMaster = new JSONArray();
        jsonArrayMaster.put(jsonObject);
        jsonArrayMaster.put(jsonObject3);

        saveData(jsonArrayMaster);

        // commit writes the flag synchronously, so the next onCreateView skips the seeding step.
        SharedPreferences myPrefs = cntx.getSharedPreferences("defaultplaylistinfo", cntx.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString("defaultplaylist", "yes");
        editor.commit();
    }

    /**
     * Rewrites the two demo playlists inside the existing file while keeping every other playlist
     * and the order of all rows. If the file cannot be read, the method returns before saving or
     * setting the flag, so it is tried again next time.
     */
    public void resetDefaultPlatListDataInFile(){

        JSONArray jsonArray1 = null;
        try {
            File f = new File(cntx.getFilesDir().getPath() + "/" + fileName);
            FileInputStream is = new FileInputStream(f);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer);

            try {
                jsonArray1 = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
            // Returning here leaves resetplaylist3 unset, which keeps the reset pending.
            return ;
        }

        // replace the stored demo playlists with their current contents
        for (int i = 0; i < jsonArray1.length(); i++) {

            // Each element is expected to be an object with playlist-name keys, as written by this
            // class.
            JSONObject obj = jsonArray1.optJSONObject(i);
            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {

                String key = keys.next();

                // A matching entry is rebuilt from scratch, so tracks the user added to the demo
                // list are replaced. This version has nine tracks at positions 0 to 8.
                if(key.equals("Praise & Worship Demo"))
                {

                    JSONObject object = new JSONObject();
                    try {
                        object.put("position","0");
                        object.put("title","Fun String Intro (XME) 87BPM [music].mp3");
                        object.put("tempo","1");
                        object.put("loop","XME Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object1 = new JSONObject();
                    try {
                        object1.put("position","1");
                        object1.put("title","We Win - The Kingdom Declaration (Vincent Bohanan) 84BPM.m4a");
                        object1.put("tempo","1");
                        object1.put("loop","Christian Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object2 = new JSONObject();
                    try {
                        object2.put("position","2");
                        object2.put("title","We Surrender It All (Todd Dulaney) 83BPM.m4a");
                        object2.put("tempo","1");
                        object2.put("loop","Christian Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object3 = new JSONObject();
                    try {
                        object3.put("position","3");
                        object3.put("title","Work It Out 2 (Tye Tribbett) 102BPM.mp3");
                        object3.put("tempo","1");
                        object3.put("loop","Christian Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object4 = new JSONObject();
                    try {
                        object4.put("position","4");
                        object4.put("title","Stay Real (Brandon Joiner) 94BPM.m4a");
                        object4.put("tempo","1");
                        object4.put("loop","Christian Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object5 = new JSONObject();
                    try {
                        object5.put("position","5");
                        object5.put("title","All Power (Nashville Life Music) 102BPM.m4a");
                        object5.put("tempo","1");
                        object5.put("loop","Christian Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object6 = new JSONObject();
                    try {
                        object6.put("position","6");
                        object6.put("title","Agnus Dei Upbeat (Loops by XME) 87BPM.m4a");
                        object6.put("tempo","1");
                        object6.put("loop","Christian Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object7 = new JSONObject();
                    try {
                        object7.put("position","7");
                        object7.put("title","Good Good Father (Chris Tomlin) 144BPM 3:4.m4a");
                        object7.put("tempo","1");
                        object7.put("loop","Christian Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object8 = new JSONObject();
                    try {
                        object8.put("position","8");
                        object8.put("title","#911 Praise Break 7 - B (Guitar) 160BPM [Music].m4a");
                        object8.put("tempo","1");
                        object8.put("loop","Christian Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(object);
                    jsonArray.put(object1);
                    jsonArray.put(object2);
                    jsonArray.put(object3);
                    jsonArray.put(object4);
                    jsonArray.put(object5);
                    jsonArray.put(object6);
                    jsonArray.put(object7);
                    jsonArray.put(object8);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Praise & Worship Demo", jsonArray);
                    } catch ( JSONException ex )
                    {
                        ex.printStackTrace();
                    }

                    try {
                        // put(i, ...) replaces the element at this index instead of appending. The
                        // demo list therefore keeps its row, and the array length does not change.
                        jsonArray1.put(i, jsonObject);
                    } catch ( JSONException ex )
                    {
                        ex.printStackTrace();
                    }

                }
                // This list is rebuilt with the same five tracks that the seeding step writes.
                if(key.equals("Gig Demo Set List"))
                {
                    JSONObject object10 = new JSONObject();
                    try {
                        object10.put("position","0");
                        object10.put("title","Electric Guitar Riff Eminor (XME) 83BPM [music].mp3");
                        object10.put("tempo","1");
                        object10.put("loop","XME Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object11 = new JSONObject();
                    try {
                        object11.put("position","1");
                        object11.put("title","Green Light (John Legend ft. Andre 3000) 152BPM.mp3");
                        object11.put("tempo","1");
                        object11.put("loop","Secular Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object12 = new JSONObject();
                    try {
                        object12.put("position","2");
                        object12.put("title","Black Or White (Michael Jackson) 114BPM.mp3");
                        object12.put("tempo","1");
                        object12.put("loop","Secular Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object13 = new JSONObject();
                    try {
                        object13.put("position","3");
                        object13.put("title","Knucklehead (Grover Washington, Jr.) 91BPM.mp3");
                        object13.put("tempo","1");
                        object13.put("loop","Secular Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object14 = new JSONObject();
                    try {
                        object14.put("position","4");
                        object14.put("title","Mister Magic (Grover Washington, Jr. 1974) 105BPM.mp3");
                        object14.put("tempo","1");
                        object14.put("loop","Secular Loops");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray jsonArray2 = new JSONArray();
                    jsonArray2.put(object10);
                    jsonArray2.put(object11);
                    jsonArray2.put(object12);
                    jsonArray2.put(object13);
                    jsonArray2.put(object14);

                    JSONObject jsonObject3 = new JSONObject();

                    try {
                        jsonObject3.put("Gig Demo Set List", jsonArray2);
                    } catch ( JSONException ex )
                    {
                        ex.printStackTrace();
                    }

                    try {
                        // Overwrites the element in place, just like the Praise & Worship Demo
                        // branch does.
                        jsonArray1.put(i, jsonObject3);
                    } catch ( JSONException ex )
                    {
                        ex.printStackTrace();
                    }

                }
            }
        }

        // Saves the whole array, including user playlists that were not touched.
        saveData(jsonArray1);

        SharedPreferences myPrefs = cntx.getSharedPreferences("defaultplaylistinfo", cntx.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        // The flag is written only after the save attempt, so this reset runs just once after it
        // succeeds in reading the file.
        editor.putString("resetplaylist3", "yes");
        editor.commit();
    }

    /**
     * Returns a new array that holds every element except the one at index, and leaves the input
     * unchanged. For example, [a,b,c] with index 1 gives [a,c].
     */
    public static JSONArray removeJsonObjectAtJsonArrayIndex(JSONArray jsonArray, int index) throws JSONException {
        // The valid range is 0 to length-1. For an empty array that upper bound is -1, so every
        // index throws.
        if (index < 0 || index > jsonArray.length() - 1) {
            throw new IndexOutOfBoundsException();
        }
        JSONArray modifiedArray = new JSONArray();
        for (int i = 0, size = jsonArray.length(); i < size; i++) {
            if (i != index) {
                modifiedArray.put(jsonArray.get(i));
            }
        }
        return modifiedArray;
    }

    /**
     * Serialises the array and overwrites the playlist file with it. A write error is only logged,
     * so the caller cannot tell whether the save succeeded.
     */
    public void saveData(JSONArray jsonArr)
    {
        String str = jsonArr.toString();
        try {

            // FileWriter opens without append, so the previous file contents are replaced
            // completely.
            FileWriter file = new FileWriter(cntx.getFilesDir().getPath() + "/" + fileName);
            file.write(str);
            file.flush();
            file.close();

        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }

    /**
     * Feeds the list view from a JSON array of single-key playlist objects. It shows the key as
     * the row text, and each row has a delete button that removes the entry and saves the array
     * through the owning fragment.
     */
    class JSONAdapter extends BaseAdapter {

        private final Activity activity;
        private final  PlaylistFragment fragment;
        private final JSONArray masterjsonArray;
        /**
         * Public so that the fragment can point it at its master array after adding a playlist.
         */
        public JSONArray jsonArray;

        private JSONAdapter(Activity activity, JSONArray jsonArray, PlaylistFragment fragment,JSONArray masterjsonArray) {
            this.jsonArray   = jsonArray;
            this.masterjsonArray = masterjsonArray;
            this.activity    = activity;
            this.fragment      = fragment;
        }

        @Override
        public int getCount() {
            // Returns zero when there is no array, which happens if the file could not be loaded.
            return null == jsonArray ? 0 : jsonArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return null == jsonArray ? null : jsonArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // optLong returns 0 when the key is missing. Playlist objects built by this class have
            // only a name key, so their ids come out as 0.
            return getItem(position).optLong("id");
        }

        @Override
        public View getView(final int pos, View convertView, final ViewGroup parent) {

            // Recycled rows are reused, and a new row is inflated only when none is offered.
            if (null == convertView) {
                convertView = activity.getLayoutInflater().inflate(R.layout.list_item_playlist, null);
            }

            // get TextView reference
            TextView textView = convertView.findViewById(R.id.text);
            JSONObject obj = getItem(pos);
            Iterator<String> keys = obj.keys();

            // the playlist name is the object's key
            while(keys.hasNext() ) {

                String key = keys.next();
                textView.setText(key);
            }

            // delete the playlist after confirmation
            final Button removePlaylist = convertView.findViewById(R.id.button6);
            // A new listener is set on each bind, so it uses the pos of the current binding rather
            // than the one from the row's first use.
            removePlaylist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete")
                            .setMessage("Do you want to Delete?")
                            .setIcon(android.R.drawable.ic_menu_delete)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // JSONArray.remove exists only from API 19 on. On older
                                    // devices the dialog closes and nothing is removed.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        // This removes from the shared master array, so the
                                        // fragment's item click indexes stay aligned with the
                                        // rows. The whole array is then written back to the file.
                                        jsonArray.remove(pos);
                                        notifyDataSetChanged();
                                        fragment.saveData(jsonArray);
                                    }
                                    dialog.dismiss();

                                }
                            })
                            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .create()
                            .show();
                }
            });

            // return the view
            return convertView;
        }
    }

}
