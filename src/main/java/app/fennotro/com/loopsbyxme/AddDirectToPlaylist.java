/*
 * Shows every saved playlist with a checkmark when the song in strSong is already in it, and a tap
 * adds or removes that song. getDataFromFile loads playlistdata.json into jsonMasterArr, an array
 * of one-key objects that map a playlist name to its song array. The adapter is then built over
 * that same array. Row taps and the new-playlist dialog edit jsonMasterArr in place, then saveData
 * rewrites the whole file and the list refreshes. jsonArr is shared scratch state: the adapter
 * points it at each row it draws, and the tap handler points it at the tapped row before toggling.
 */
package app.fennotro.com.loopsbyxme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDirectToPlaylist extends AppCompatActivity {
    private ArrayList<ListItem> listItems;
    /**
     * Replaced wholesale by getDataFromFile, so the adapter must be built after loading to hold
     * the loaded array.
     */
    JSONArray jsonMasterArr = new JSONArray();
    /**
     * Song array of one playlist; reassigned by both getView and the tap handler.
     */
    JSONArray jsonArr = null;
    JSONAdapter adapter;
    static String fileName="playlistdata.json";
    /**
     * Title being added; it must be set before the screen is shown, because every row's checkmark
     * compares against it.
     */
    static   String strSong;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtodirectplaylist);

        ListView listview = findViewById(R.id.list_view);

        // jsonMasterArr stays empty if the file is missing or unparsable. The adapter then reports
        // zero rows, and a new playlist starts the file.
        getDataFromFile();

        // Both adapter arguments are the master array; each row is one of its playlist objects.
        adapter = new JSONAdapter( this,jsonMasterArr,jsonMasterArr
        );
        // set the adapter to the list view
        listview.setAdapter(adapter);

        Button button = findViewById(R.id.button2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPreferences("purchase",0);

                AlertDialog.Builder alert = new AlertDialog.Builder(AddDirectToPlaylist.this);

                alert.setTitle("PlayList Name");

                final EditText input = new EditText(AddDirectToPlaylist.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                alert.setView(input);

                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Names equal to either demo playlist are not created; empty names are
                        // rejected inside addPlayListWithString.
                        if(input.getText().toString().equals("Praise & Worship Demo") || input.getText().toString().equals("Gig Demo Set List")){
                        }else{
                            addPlayListWithString( input.getText().toString() );
                        }

                    }
                });
                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();

                            }
                        });
                alert.show();
            }
        });
        // React to user clicks on item
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                JSONObject jsonObj=jsonMasterArr.optJSONObject( position );
                // The first key whose value is an array is taken as the playlist; tapping a demo
                // playlist returns before anything changes.
                Iterator<String> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Demo playlists cannot be edited
                    if(key.equals("Praise & Worship Demo") || key.equals("Gig Demo Set List")){
                        return;
                    }
                    try {
                        jsonArr =  jsonObj.getJSONArray(key);
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // An exact title match toggles. A present title is removed, on API 19+ only, where
                // JSONArray.remove exists. An absent one is appended with its position set to the
                // old length and its loop taken from the app-wide selection.
                if(checkStringExist( strSong)){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        int index= findIndexOfSong(strSong);
                        jsonArr.remove(index);
                    }
                }else{
                    JSONObject jsonObj1 = new JSONObject();
                    try {
                        jsonObj1.put("position",jsonArr.length());
                        jsonObj1.put("title", strSong);
                        jsonObj1.put("tempo", "1");
                        jsonObj1.put("loop",Global.getInstance().selectedStrLoops);
                        jsonArr.put(jsonObj1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The edit is made inside jsonMasterArr's own objects, so saving the master array
                // persists it.
                saveData(jsonMasterArr);
                adapter.notifyDataSetChanged();

            }

        });


    }
    /**
     * Index of the first exact title match in jsonArr, or 0 when none matches, so callers check
     * existence first.
     */
    public  int findIndexOfSong(String strTitle){
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObj = null;
            try {
                jsonObj = jsonArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if(strTitle.equals(jsonObj.getString("title") )){
                    return i;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    /**
     * Exact, case-sensitive comparison with the stored title including its extension; an empty
     * playlist returns false.
     */
    public  boolean checkStringExist(String strTitle){
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObj = null;
            try {
                jsonObj = jsonArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if(strTitle.equals(jsonObj.getString("title") )){
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Appends {name: []} and saves. Duplicate names are not checked, so two playlists can share a
     * name.
     */
    public void addPlayListWithString(String str){
        if(str.length()==0)
            return;

        JSONArray jsonArrNew=new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put(str, jsonArrNew);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonMasterArr.put(obj);
        saveData( jsonMasterArr );
        adapter.notifyDataSetChanged();
    }
    /**
     * Reads the whole file in one read sized by available(), decodes it with the platform default
     * charset and parses it. A missing file is logged and a parse error printed; both leave
     * jsonMasterArr unchanged.
     */
    public void getDataFromFile(){

        try {
            File filet =new File( getFilesDir()
                    .getPath() + "/"+fileName );

            FileInputStream stream = new FileInputStream(filet);
            String json = null;

            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            json = new String(buffer);
            try {
                jsonMasterArr = new JSONArray( json );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
        }
    }
    /**
     * Overwrites playlistdata.json with the array's JSON text; write errors are only logged.
     */
    public void saveData(JSONArray array){
        String str= array.toString ();
        FileWriter file = null;

        try {
            file = new FileWriter( getFilesDir()
                    .getPath() + "/"+fileName );
            file.write(str);
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }
    /**
     * Adapter over the master array, one row per playlist object.
     */
    public class JSONAdapter extends BaseAdapter {
        private final Activity activity;
        private final JSONArray jsonArray;
        private final JSONArray masterjsonArray;
        private JSONAdapter( Activity context, JSONArray jsonArray,JSONArray masterJsonArray) {
            super();
            this.jsonArray = jsonArray;
            masterjsonArray = masterJsonArray;
            activity = context;
        }
        // BaseAdapter
        @Override
        public int getCount() {
            if (jsonArray == null) {
                return 0;
            } else {
                return jsonArray.length();
            }
        }

        @Override
        public JSONObject getItem(int position) {
            if (jsonArray == null) {
                return null;
            } else {

                return jsonArray.optJSONObject(position);
            }
        }
        @Override
        public long getItemId(int position) {
            JSONObject item = getItem(position);
            // Playlist objects created here carry only their name key, so optLong yields 0 for
            // them.
            return item.optLong("id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.list_item_adddirectplaylist,null);
            }

            final CheckedTextView textView = convertView.findViewById(R.id.text);
            JSONObject jsonObject = getItem(position);
            // The row text is the first key whose value is an array. That array also becomes the
            // outer jsonArr, which is why the tap handler resets jsonArr from the tapped row.
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                textView.setText(key);
                try {
                    jsonArr =  jsonObject.getJSONArray(key);
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(checkStringExist(strSong, jsonArr)){
                textView.setChecked(true);
            }else{
                textView.setChecked(false);
            }

            return convertView;
        }

        /**
         * Same exact title match as the outer method, but over the array passed in.
         */
        public  boolean checkStringExist(String strTitle,JSONArray jsonArr1){
            for (int i = 0; i < jsonArr1.length(); i++) {
                JSONObject jsonObj = null;
                try {
                    jsonObj = jsonArr1.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if(strTitle.equals(jsonObj.getString("title") )){
                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }
}
