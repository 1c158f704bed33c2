/*
 * Lets the user tick loop files from a chosen category into the open playlist, then saves the
 * result. listAssetFiles builds the rows from the category's asset folder plus a folder of the
 * same name, with spaces removed, under app storage. The adapter marks a row checked when its
 * title is already in jsonArr. A row tap adds or removes that title in jsonArr, then saveData
 * writes the whole jsonMasterArr to playlistdata.json. The search box and the category dialog both
 * rebuild the rows and swap the list the adapter reads, and isSearched records which list a tap
 * position refers to.
 */
package app.fennotro.com.loopsbyxme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAudioPlaylistActivity extends AppCompatActivity {
    /**
     * Every row for the current category, rebuilt from scratch by each listAssetFiles call.
     */
    private ArrayList<ListItem> listItems;
    static String fileName="playlistdata.json";
    /**
     * The whole saved data; saveData serialises it, so edits to jsonArr reach the file only when
     * jsonArr is one of its elements.
     */
    public static JSONArray jsonMasterArr;
    /**
     * Songs of the playlist being edited. It is read but never assigned in this activity, so it
     * must already hold a playlist before onCreate runs.
     */
    public static JSONArray jsonArr;
    ListAdapterPlaylist adapter;
    /**
     * Current category; it names the asset folder to list and is stored as the "loop" of each
     * added song.
     */
    String strName;
    /**
     * True while the search box is non-empty, meaning the adapter shows filteredListItems; the tap
     * handler uses it to index the same list the adapter shows.
     */
    public boolean isSearched;
    private ArrayList<ListItem> filteredListItems= new ArrayList<>();
    /**
     * File names already added during one listAssetFiles call, used to skip duplicates from the
     * storage folder.
     */
    ArrayList<String> stringArray= new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addplaylist);
        ListView listview = findViewById(R.id.list_view);
        listItems = new ArrayList<>();
        strName=  "Christian Loops";
        // The list must be filled before the adapter is made, since the adapter keeps this same
        // ArrayList reference.
        listAssetFiles( strName );

        // The adapter keeps the jsonArr reference it is given here, and its checkmarks are tested
        // against that array.
        adapter = new ListAdapterPlaylist(this,R.layout.list_itemaddplaylist, listItems,jsonArr);
        listview.setAdapter(adapter);

        ImageButton imb= findViewById(R.id.imageButton6);
        imb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ListItem item;
                if(isSearched)
                item=filteredListItems.get(position);
                else
                item=listItems.get(position);

                // Tapping toggles: a title already in the playlist, compared without extension, is
                // removed; otherwise it is appended.
                if(checkStringExist(item.getText())){
                    // JSONArray.remove exists only from API 19, so on older devices an existing
                    // title stays in the playlist, though the data is still saved.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        int index= findIndexOfSong(item.getText());
                        jsonArr.remove(index);
                    }
                }else{
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // The new entry's position is the array length before the append, e.g. 3
                        // for a playlist holding 3 songs, so positions count up from 0 in append
                        // order.
                        jsonObj.put("position",jsonArr.length());
                        jsonObj.put("title", item.getText());
                        jsonObj.put("tempo", "1");
                        jsonObj.put("loop",strName);
                        jsonArr.put(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The file is rewritten on every tap, before the refresh redraws the checkmarks.
                saveData(jsonMasterArr);
                adapter.notifyDataSetChanged();

            }
        });

        EditText eText= findViewById(R.id.editText4);
        eText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(s.toString().length()==0){
                    isSearched=false;
                    // Clearing the search reloads the category the screen shows.
                    listAssetFiles( strName );
                    // The adapter reads this public field directly, so reassigning it switches the
                    // rows shown without touching ArrayAdapter's own list.
                    adapter.listItems= listItems;
                    adapter.notifyDataSetChanged();
                }else{
                    isSearched=true;
                  // Filtering reads listItems as it stands; the reload below then rebuilds
                  // listItems for the next change.
                  filterArrayWithString(s.toString());
                    adapter.listItems= filteredListItems;
                    adapter.notifyDataSetChanged();
                    listAssetFiles( strName );
                }

            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }
    /**
     * Titles are compared without their file extension, as checkStringExist compares them. Returns
     * 0 when nothing matches, so callers check existence first.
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
                // Each side is cut at its last dot, so "Hymn (G).mp3" matches a stored "Hymn
                // (G).m4a". A title with no dot makes substring(0, -1) throw
                // StringIndexOutOfBoundsException, which this catch does not handle.
                if(strTitle.substring(0, strTitle.lastIndexOf(".")).equals(jsonObj.getString("title").substring(0, jsonObj.getString("title").lastIndexOf(".")))){
                    return i;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    /**
     * Keeps, in listItems order, the items whose file name contains str ignoring case; e.g.
     * "grace" keeps "Amazing Grace (G) 90.mp3". The caller only filters with non-empty text.
     */
    public  void filterArrayWithString(String str){
        filteredListItems.clear();

        for(ListItem item : listItems){

            if(item.getText().toLowerCase().contains(str.toLowerCase())){
                filteredListItems.add(item);
            }
        }
    }
    /**
     * Overwrites playlistdata.json in app storage with the array's JSON text; a write failure is
     * ignored.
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
        }
    }
    // Titles are compared without their file extension
    public  boolean checkStringExist(String strTitle){
        // The first match ends the scan; an empty playlist returns false.
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObj = null;
            try {
                jsonObj = jsonArr.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                String str=jsonObj.getString("title").substring(0, jsonObj.getString("title").lastIndexOf("."));
                String str2 = strTitle.substring(0, strTitle.lastIndexOf("."));
                if(str2.equals(str)){
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return  false;
    }
    /**
     * Row adapter whose rows come from its public listItems field rather than ArrayAdapter's
     * stored list, so the activity can swap that field between the full and filtered lists.
     */
    public class ListAdapterPlaylist extends ArrayAdapter<ListItem> {
        public ArrayList<ListItem> listItems ;
        private Context context;
        private JSONArray jsonArr;

        public ListAdapterPlaylist(Context context, int resource,
                                   ArrayList<ListItem> objects, JSONArray jsonArray) {
            super(context, resource, objects);
            this.listItems = objects;
            this.context = context;
            this.jsonArr=jsonArray;

        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public ListItem getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view=null;
            final ListItem item = listItems.get(position);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                   // A fresh row is inflated on every call; convertView is not reused.
                   view = inflater.inflate(R.layout.list_itemaddplaylist, null);

            final CheckedTextView tv = view.findViewById(R.id.text);
            if(checkStringExist(item.getText())){
                tv.setChecked(true);
            }else{
                tv.setChecked(false);
            }
            // Shows "*", then the name without .mp3/.m4a up to the first ")", then ")"; e.g.
            // "Grace (D) 120 6:8.mp3" becomes "*Grace (D)".
            tv.setText("*"+item.getText().replace(".mp3","").replace(".m4a","").split("\\)")[0]+")");
            return view;
        }
        /**
         * Same extension-less title match as the activity's method, but against the playlist
         * captured at construction.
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
                    String str=jsonObj.getString("title").substring(0, jsonObj.getString("title").lastIndexOf("."));
                    String str2 = strTitle.substring(0, strTitle.lastIndexOf("."));
                    if(str2.equals(str)){
                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

         return  false;
        }
    }
    public void showDialog(){
        final AlertDialog.Builder builder
                = new AlertDialog.Builder(AddAudioPlaylistActivity.this);
        builder.setTitle("Select Loops");
        final ArrayAdapter<String> arrayAdapter
                = new ArrayAdapter<String>(AddAudioPlaylistActivity.this, android.R.layout.select_dialog_item);

        // Each label becomes strName, so each must name an asset folder; the storage folder is the
        // label with spaces removed, e.g. "XMELoops".
        arrayAdapter.add("Christian Loops");
        arrayAdapter.add("Secular Loops");
        arrayAdapter.add("XME Loops");

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                    }
                });

        builder.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,int which) {
                        // Only listItems is rebuilt; while a search is active the adapter keeps
                        // showing filteredListItems.
                        strName = arrayAdapter.getItem(which);
                        listAssetFiles( strName );
                        adapter.notifyDataSetChanged();
                    }
                });

        builder.show();
    }
    /**
     * Rebuilds listItems for one category and returns whether it finished. Asset files are added
     * first. Storage files follow unless already listed or the .mp3/.m4a twin of a listed name.
     * The result is then sorted.
     */
    private boolean listAssetFiles(String path) {
        listItems.clear();
        stringArray.clear();

        Resources r = getResources();
        // 50dp and 160dp are converted to pixels for the current screen density and passed to each
        // item's setUp.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                160, r.getDisplayMetrics());
        String [] list;
        try {
            list = getAssets().list(path);

            ListItem item=null;
            if (list.length > 0) {
                // This is a folder
                for (String file : list) {
                    // Names containing {2}, {3} or {4} are left out of the list.
                    if(file.length()>0 &&!file.contains("{2}") &&!file.contains("{3}") &&!file.contains("{4}")){
                        String str=file.replace(".mp3", "");
                        str=str.replace(".m4a", "");
                        // The subtitle comes from the name without extension. For "Grace (D) 120
                        // 6:8", splitting at ")" gives the tempo part " 120 6:8", and splitting at
                        // ":" gives c1 '6' and c2 '8'. The subtitle is then "Tempo :  120    Time
                        // Signature : 6/8".
                        String[] stringSplit = str.split("\\)");
                        String[]  timeSpit    = str.split(":");
                        // Exactly one colon marks a time signature; only the single characters
                        // beside it are used, so "12:8" reads as 2/8.
                        if(timeSpit.length==2){
                            char c1= timeSpit[0].charAt(timeSpit[0].length() - 1);
                            char c2= timeSpit[1].charAt(0);
                            if(stringSplit.length==2)
                                item =new ListItem(file, "Tempo : "+stringSplit[1].replace(c1+":"+c2, "")+"   Time Signature : "+c1+"/"+c2);
                            else
                                item = new ListItem(file, "Tempo :    Time Signature : "+c1+"/"+c2);}
                        else{
                            // Without a time signature, the text after ")" is the tempo only when
                            // there is exactly one ")"; otherwise the tempo is blank.
                            if(stringSplit!=null)
                                if(stringSplit.length==2){
                                    item = new ListItem(file, "Tempo : "+stringSplit[1]);}else
                                    item = new ListItem(file, "Tempo : ");
                        }

                        item.setUp((int)px,height, false);
                        listItems.add(item);
                        stringArray.add(file);
                    }
                }
            }

            String[] dirFiles;
            try {
                // The storage folder name is the category without spaces, e.g. "Christian Loops"
                // becomes "ChristianLoops".
                File direct = new File( getFilesDir(), path.replace(" ", ""));
                // list() returns null when the folder does not exist. The loop then throws
                // NullPointerException, caught below, so the method returns false before sorting.
                dirFiles =  direct.getAbsoluteFile().list();

                for (String file : dirFiles) {
                    // ".DS_Store" entries are skipped here, as well as the {n} names.
                    if(!file.equals(".DS_Store") && file.length()>0&&!file.contains("{2}") &&!file.contains("{3}") &&!file.contains("{4}")){
                        String str=file.replace(".mp3", "");
                        str=str.replace(".m4a", "");
                        String[] stringSplit = str.split("\\)");
                        String[]  timeSpit    = str.split(":");

                        if(timeSpit.length==2){
                            char c1= timeSpit[0].charAt(timeSpit[0].length() - 1);
                            char c2= timeSpit[1].charAt(0);
                            if(stringSplit.length==2)
                                item =new ListItem(file, "Tempo : "+stringSplit[1].replace(c1+":"+c2, "")+"   Time Signature : "+c1+"/"+c2);
                            else
                                item = new ListItem(file, "Tempo :    Time Signature : "+c1+"/"+c2);}
                        else{
                            if(stringSplit!=null)
                                if(stringSplit.length==2){
                                    item = new ListItem(file, "Tempo : "+stringSplit[1]);}else
                                    item = new ListItem(file, "Tempo : ");
                        }
                        item.setUp((int)px, height, false);
                        // A storage file is skipped if the same name or its other-extension twin
                        // is already listed; e.g. "Grace.mp3" is dropped when "Grace.m4a" came
                        // from assets.
                        if(!stringArray.contains(file)){
                            if(file.contains(".mp3") ){
                                String stringToFind= file.replace(".mp3", ".m4a");
                                if(!stringArray.contains(stringToFind)){//NOT FOUND IN ARRAY
                                    listItems.add(item);
                                    stringArray.add(file);
                                }
                            }else if(file.contains(".m4a")){
                                String stringToFind= file.replace(".m4a", ".mp3");
                                if(!stringArray.contains(stringToFind)){//NOT FOUND IN ARRAY

                                    listItems.add(item);
                                    stringArray.add(file);
                                }
                            }else{
                                listItems.add(item);
                                stringArray.add(file);

                            }
                        }
                    }


                }
            } catch (NullPointerException e) {
                return false;
            }



            // Sorted by file name ignoring case, so asset and storage files interleave.
            Collections.sort(listItems, new Comparator<ListItem>() {
                @Override
                public int compare(ListItem lhs, ListItem rhs) {
                    return  lhs.getText().compareToIgnoreCase(rhs.getText());
                }
            });



            return true;
        } catch (IOException e1) {
            // listItems stays empty from the clear above when the asset folder cannot be listed.
            return false;
        }
    }


}
