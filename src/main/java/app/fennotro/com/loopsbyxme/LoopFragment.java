/*
 * Shows the loop files of one category in an expandable list and lets the user search, re-sort and
 * switch category. The rows come from bundled assets, from files in the app's files directory, or
 * from a JSON list of new loops. Each of the three row loaders clears and refills the shared
 * listItems and the global name list, parsing tempo and time signature out of each file name and
 * letting an .m4a replace an .mp3 of the same loop. Callers then point the adapter and aelv at
 * listItems and call notifyDataSetChanged. Sorting is offered from a pull-to-refresh dialog and
 * from a menu shown while the search box has focus, and both include a "New Loops" choice only
 * when the category's JSON file holds entries. While the global name list is empty, the sort
 * dialog and menu do nothing, and onCreateView must create listItems before the first load because
 * the loaders start by clearing it.
 */
package app.fennotro.com.loopsbyxme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.leocardz.aelv.library.Aelv;
import com.leocardz.aelv.library.AelvCustomAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from newInstance with no arguments and all view state is built in onCreateView,
 * so the view fields, listItems, adapter and aelv are null until the view exists.
 */
public class LoopFragment extends Fragment {

    /**
     * Menu of sort choices shown under the search box; its adapter and click handler are replaced
     * each time the box gains focus.
     */
    ListView listSort;
    EditText etSearch;
    public ProgressBar progressDownload;
    /**
     * Activity used for assets, resources and the category dialog; every loader reads through it.
     */
    MainActivity cntx;
    Aelv aelv;
    boolean isFiltered;
    /**
     * Its listItems field is switched between listItems and filteredListItems rather than either
     * list being copied, and aelv must be switched in step with it.
     */
    public ListAdapter adapter;
    /**
     * Rows for the chosen category in the current sort order. The loaders clear and refill this
     * same instance, so the adapter and aelv see the new rows after notifyDataSetChanged without
     * being handed a new list.
     */
    private ArrayList<ListItem> listItems;
    /**
     * Search results, rebuilt by filterArrayWithString on each non-empty query; it holds the same
     * ListItem objects as listItems, not copies made here.
     */
    private ArrayList<ListItem> filteredListItems = new ArrayList<>();

    public static LoopFragment newInstance() {
        return new LoopFragment();

    }

    SwipeRefreshLayout pullToRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_loops, container, false);

        pullToRefresh = rootView.findViewById(R.id.pullToRefresh);
        // The refresh listener uses pullToRefresh, so this call has to come after the lookup
        // above.
        addPullToRequestOption();


        final ListView listView = rootView.findViewById(R.id.list_view);


        progressDownload = rootView.findViewById(R.id.progressBarDownload);

        // Created before the first load because listAssetFiles begins by clearing it.
        listItems = new ArrayList<>();
        // Fills listItems alphabetically for the stored category; createAllFileList then fills the
        // global name lists of all three categories and does not touch listItems.
        listAssetFiles(Global.getInstance().selectedStrLoops);
        createAllFileList();

        // Passing listItems itself means later in-place changes by the loaders reach the adapter.
        adapter = new ListAdapter(cntx, R.layout.list_item, listItems);
        listView.setAdapter(adapter);

        // aelv receives the same list, view and adapter; whenever adapter.listItems is switched,
        // every handler here also calls aelv.setListItems with the same list so both stay aligned.
        aelv = new Aelv(true, 200, listItems, listView, adapter, new AelvCustomAction() {
            @Override
            public void onEndAnimation(int position) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps go to aelv with the tapped view and position; the position indexes
                // whichever list aelv currently holds, filtered or full.
                aelv.toggle(view, position);
            }
        });

        ImageButton btn = rootView.findViewById(R.id.imageButton6);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        etSearch = rootView.findViewById(R.id.editText4);
        listSort = rootView.findViewById(R.id.list_view_search);


        // Runs on each edit of the search box; only afterTextChanged does any work.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box reloads the full alphabetical list, which drops any sort
                // applied before the search, and shows the sort menu again.
                if (editable.toString().length() == 0) {
                    listAssetFiles(Global.getInstance().selectedStrLoops);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                    if (listSort.getVisibility() == View.GONE) {
                        listSort.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Filtering reads listItems before it is reloaded below, so the results keep
                    // the order listItems had. The reload then resets listItems alphabetically out
                    // of sight, since the adapter now shows filteredListItems. Example: after a
                    // tempo sort, typing "a" filters tempo-ordered rows, but the next letter
                    // filters alphabetical rows.
                    filterArrayWithString(editable.toString());
                    adapter.listItems = filteredListItems;
                    aelv.setListItems(filteredListItems);
                    adapter.notifyDataSetChanged();
                    listAssetFiles(Global.getInstance().selectedStrLoops);
                    // The sort menu stays hidden while the query is non-empty.
                    if (listSort.getVisibility() == View.VISIBLE) {
                        listSort.setVisibility(View.GONE);
                    }

                }
            }
        });


        // Gaining focus shows the sort menu and losing it hides it; nothing happens while no file
        // names are listed.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (Global.getInstance().stringArrayList.size() == 0) {
                    return;
                }
                if (hasFocus) {
                    // The menu is rebuilt on each focus because whether the JSON holds new-loop
                    // entries decides if "New Loops" is offered, which shifts the positions of the
                    // later choices.
                    JSONArray jsonArr = getNewLoopsDataFromFile(Global.getInstance().selectedStrLoops);
                    if (jsonArr.length() > 0) {
                        showSortWithNewLoops();
                    } else {
                        showSortWithoutNewLoops();
                    }
                    if (listSort.getVisibility() == View.GONE) {
                        listSort.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (listSort.getVisibility() == View.VISIBLE) {
                        listSort.setVisibility(View.GONE);
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Maps the three known category strings to their JSON file names by exact, case-sensitive
     * match. Any other string leaves the name empty, so the read targets the files directory
     * itself and the caller gets an empty array, which every caller treats as no new loops.
     */
    public JSONArray getNewLoopsDataFromFile(String str) {
        String jsonFileName = "";
        if (str.equals("Christian Loops")) {
            jsonFileName = "ChristianLoopsData.json";
        } else if (str.equals("Secular Loops")) {
            jsonFileName = "SecularLoopsData.json";
        } else if (str.equals("XME Loops")) {
            jsonFileName = "XMELoopsData.json";
        }
        return getDataFromFile(jsonFileName);
    }

    /**
     * Reads the file from the app's files directory into one buffer sized by available() and
     * parses it as a JSON array. A read error is logged and a parse error printed; both give an
     * empty array, and no path returns null, so callers can test length() directly.
     */
    public JSONArray getDataFromFile(String fileName) {
        try {
            File f = new File(getActivity().getFilesDir().getPath() + "/" + fileName);
            FileInputStream is = new FileInputStream(f);
            int size = is .available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer);
            try {
                return new JSONArray(json);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            Log.e("TAG", "Error in Reading: " + ex.getLocalizedMessage());
            return new JSONArray();
        }
        return new JSONArray();
    }

    /**
     * Pulling down opens a sort dialog rather than reloading files; the spinner is stopped right
     * after the dialog opens, before any choice is made.
     */
    public void addPullToRequestOption(){
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no names listed there is nothing to sort, so the spinner is stopped at
                // once.
                if (Global.getInstance().stringArrayList.size() == 0) {
                    pullToRefresh.setRefreshing(false);
                    return;
                }
                JSONArray jsonArr = getNewLoopsDataFromFile(Global.getInstance().selectedStrLoops);
                if (jsonArr.length() > 0) {
                    // Five choices when new-loop entries exist: index 1 is the date order from the
                    // JSON list and the tempo and artist orders move to indices 2 to 4.
                    String[] sortNames = {"Alphabetic", "New Loops", "Tempo(Low To High)", "Tempo(High to Low)", "Artist"};
                    AlertDialog.Builder builder = new     AlertDialog.Builder(getActivity());
                    builder.setTitle("Select One");
                    // Each choice rebuilds listItems in place and points the adapter and aelv back
                    // at it, which replaces any filtered rows on screen even if the search box
                    // still holds text.
                    builder.setItems(sortNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                listAssetFiles(Global.getInstance().selectedStrLoops);
                                adapter.listItems = listItems;
                                aelv.setListItems(listItems);
                                adapter.notifyDataSetChanged();
                            } else if (which == 1) {
                                listAssetFilesWithModifiedDate(Global.getInstance().selectedStrLoops);
                                adapter.listItems = listItems;
                                aelv.setListItems(listItems);
                                adapter.notifyDataSetChanged();
                            } else if (which == 2) {
                                // Flags (true, false, false) give tempo low to high, (false,
                                // false, false) high to low, and (false, false, true) artist
                                // order, where ascending is ignored because the author test comes
                                // first.
                                listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, true, false, false);
                                adapter.listItems = listItems;
                                aelv.setListItems(listItems);
                                adapter.notifyDataSetChanged();
                            } else if (which == 3) {
                                listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, false, false, false);
                                adapter.listItems = listItems;
                                aelv.setListItems(listItems);
                                adapter.notifyDataSetChanged();
                            } else if (which == 4) {
                                listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, false, false, true);
                                adapter.listItems = listItems;
                                aelv.setListItems(listItems);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    builder.show();
                    pullToRefresh.setRefreshing(false);
                } else {
                    // Without new loops the "New Loops" entry is left out and the later indices
                    // shift down by one: index 1 is tempo low to high and index 3 is artist.
                    String[] sortNames = {"Alphabetic", "Tempo(Low To High)", "Tempo(High to Low)", "Artist"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Select One");
                    builder.setItems(sortNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                listAssetFiles(Global.getInstance().selectedStrLoops);
                                adapter.listItems = listItems;
                                aelv.setListItems(listItems);
                                adapter.notifyDataSetChanged();
                            } else if (which == 1) {
                                listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, true, false, false);
                                adapter.listItems = listItems;
                                aelv.setListItems(listItems);
                                adapter.notifyDataSetChanged();
                            } else if (which == 2) {
                                listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, false, false, false);
                                adapter.listItems = listItems;
                                aelv.setListItems(listItems);
                                adapter.notifyDataSetChanged();
                            }else if (which == 3) {
                                listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, false, false, true);
                                adapter.listItems = listItems;
                                aelv.setListItems(listItems);
                                adapter.notifyDataSetChanged();
                            }

                        }
                    });
                    builder.show();
                    pullToRefresh.setRefreshing(false);
                }
            }
        });
    }



    /**
     * Fills the search box's menu with the five choices and binds each position to the same loader
     * as the five-choice refresh dialog.
     */
    public void showSortWithNewLoops() {
        String sortNames[] = {"Alphabetic", "New Loops", "Tempo(Low To High)", "Tempo(High to Low)", "Artist"};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_blue_text, sortNames);
        listSort.setAdapter(arrayAdapter);
        listSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click first closes the menu, the keyboard and the search focus; clearFocus
                // then fires the focus listener, which finds the menu already gone.
                if (listSort.getVisibility() == View.VISIBLE) {
                    listSort.setVisibility(View.GONE);
                    hideSoftKeyboard(getActivity());
                    etSearch.clearFocus();
                }
                // The closing step above runs even when no names are listed; only the reload is
                // skipped.
                if(Global.getInstance().stringArrayList.size()==0)
                    return;
                if (position == 0) {
                    listAssetFiles(Global.getInstance().selectedStrLoops);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                } else if (position == 1) {
                    listAssetFilesWithModifiedDate(Global.getInstance().selectedStrLoops);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                } else if (position == 2) {
                    listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, true, false, false);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                } else if (position == 3) {
                    listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, false, false, false);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                } else if (position == 4) {
                    listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, false, false, true);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Four-choice menu for categories without new-loop entries; its positions match the refresh
     * dialog's four-choice list.
     */
    public void showSortWithoutNewLoops() {
        String sortNames[] = {"Alphabetic", "Tempo(Low To High)", "Tempo(High to Low)", "Artist"};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_blue_text, sortNames);
        listSort.setAdapter(arrayAdapter);
        listSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listSort.getVisibility() == View.VISIBLE) {
                    listSort.setVisibility(View.GONE);
                    hideSoftKeyboard(getActivity());
                    etSearch.clearFocus();
                }
                if(Global.getInstance().stringArrayList.size()==0)
                    return;
                if (position == 0) {
                    listAssetFiles(Global.getInstance().selectedStrLoops);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                } else if (position == 1) {
                    listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, true, false, false);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                } else if (position == 2) {
                    listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, false, false, false);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                } else if (position == 3) {
                    listAssetFilesWithTempoAndDatesortAndAuthor(Global.getInstance().selectedStrLoops, false, false, true);
                    adapter.listItems = listItems;
                    aelv.setListItems(listItems);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Hides the keyboard only while the input method is accepting text, using the window token of
     * the activity's focused view.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    0
            );
        }
    }



    /**
     * Rebuilds listItems with BPM and artist filled in and sorts it: by date when isDateSort is
     * true, else by artist when isAuthorSort is true, else by BPM in the direction of ascending.
     * When isDateSort is true the asset scan is skipped, so only files from the downloads folder
     * are listed. Returns false only if listing the assets throws IOException.
     */
    public boolean listAssetFilesWithTempoAndDatesortAndAuthor(String path, final boolean ascending, final boolean isDateSort, final boolean isAuthorSort) {

        // Both lists are cleared first, because the global names serve as the set used to spot
        // duplicates further down.
        Global.getInstance().stringArrayList.clear();
        listItems.clear();

        String[] list;

        Resources r = cntx.getResources();
        // Row sizes of 50 dp and 160 dp converted to pixels; on a screen with density 2.0 they
        // become 100 and 320, truncated to int where they are passed to setUp.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
        float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
        try {

            ListItem i;
            if (!isDateSort) {
                list = cntx.getAssets().list(path);
                if (list.length > 0) {
                    for (String file : list) {
                        try {
                            // Names containing {2}, {3} or {4} are never listed.
                            if (file.length() > 0 && !file.contains("{2}") && !file.contains("{3}") && !file.contains("{4}")) {
                                // Worked example: "Groove(Artist)120 4:4.m4a" gives act
                                // "Groove(Artist)120 4:4"; splitting on ")" yields "Groove(Artist"
                                // and "120 4:4", so the name is accepted. Names that do not split
                                // into exactly two parts are skipped.
                                String act = file.replace(".mp3", "").replace(".m4a", "");
                                String t[] = act.split("\\)");
                                if (t.length == 2) {
                                    // Splitting on ":" gives "Groove(Artist)120 4" and "4". The
                                    // numerator is the last char before the colon and the
                                    // denominator the first after it, both '4', so only single
                                    // characters are read. Removing "4:4" leaves temp "120 " and
                                    // the row text "Tempo : 120    Time Signature : 4/4".
                                    String td[] = act.split(":");
                                    if (td.length == 2) {
                                        char timeSignatureNumerator =  td[0].charAt(td[0].length() - 1);
                                        char timeSignatureDenominator = td[1].charAt(0);
                                        String temp = t[1].replace(timeSignatureNumerator + ":" + timeSignatureDenominator , "");
                                        i = new ListItem(file, "Tempo : " + temp + "   Time Signature : " + timeSignatureNumerator + "/"+timeSignatureDenominator );
                                        // Keeping only digits and dots turns "120 " into "120",
                                        // parsed as 120.0.
                                        String str = temp.replaceAll("[^0-9.]", "");
                                        i.setBPM(Float.parseFloat(str));

                                    } else {
                                        // Without exactly one colon the whole text after ")" is
                                        // the tempo, e.g. "90bpm" gives BPM 90.
                                        i = new ListItem(file, "Tempo : " + t[1]);
                                        String str = t[1].replaceAll("[^0-9.]", "");
                                        i.setBPM(Float.parseFloat(str));
                                    }

                                    // The artist is everything after "(" in the part before the
                                    // colon: "Artist)120 4" in the example, or "Artist)90bpm" when
                                    // there is no colon, since td[0] is then the whole name. A
                                    // name that does not split into two parts here gets no author
                                    // set.
                                    String s[] = td[0].split("\\(");

                                    if (s.length == 2) {
                                        i.setAuthor(s[1]);
                                    }
                                    i.setUp((int) px, (int) px2, false);
                                    listItems.add(i);
                                    Global.getInstance().stringArrayList.add(file);

                                }
                            }
                        } catch (NullPointerException ie) {
                            // A NullPointerException while parsing one asset is shown as a toast,
                            // and the loop moves on to the next name.
                            Toast.makeText(getActivity().getApplicationContext(), "e " + ie.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            // Downloaded files live in a folder under the files directory named after the category
            // with its spaces removed, e.g. "Secular Loops" becomes "SecularLoops". If that folder
            // does not exist, File.list returns null and the resulting NullPointerException is
            // caught, so only assets are listed.
            try {
                File file = cntx.getFilesDir();
                file = new File(file, path.replace(" ", ""));
                file = file.getAbsoluteFile();
                String[] dirFiles = file.list();
                for (String str : dirFiles) {
                    try {
                        if (!str.equals(".DS_Store") && str.length() > 0 && !str.contains("{2}") && !str.contains("{3}") && !str.contains("{4}")) {

                            String act = str.replace(".mp3", "").replace(".m4a", "");
                            String t[] = act.split("\\)");
                            if (t.length == 2) {
                                File fileAction = new File(file + "/" + str);
                                // The file's last-modified time becomes the row's date for the
                                // date sort.
                                long millisRet = fileAction.lastModified();
                                Date lastModDate = new Date(millisRet);

                                String tds[] = act.split(":");
                                if (tds.length == 2) {
                                    char timeSignatureNumerator =  tds[0].charAt(tds[0].length() - 1);
                                    char timeSignatureDenominator = tds[1].charAt(0);
                                    String temp = t[1].replace(timeSignatureNumerator + ":" + timeSignatureDenominator , "");
                                    i = new ListItem(str, "Tempo : " + temp + "   Time Signature : " + timeSignatureNumerator + "/"+timeSignatureDenominator );
                                    String strBpmMode = temp.replaceAll("[^0-9.]", "");
                                    i.setBPM(Float.parseFloat(strBpmMode));
                                } else {
                                    i = new ListItem(str, "Tempo : " + t[1]);
                                    String st = t[1].replaceAll("[^0-9.]", "");
                                    i.setBPM(Float.parseFloat(st));

                                }

                                i.setModifiedDate(lastModDate);


                                String ts[] = tds[0].split("\\(");
                                if (ts.length == 2) {
                                    i.setAuthor(ts[1]);
                                }

                                i.setUp((int) px, (int) px2, false);
                                // when both formats exist, the .m4a file replaces the .mp3 one
                                if (!Global.getInstance().stringArrayList.contains(str)) {

                                    // An .mp3 seen after its .m4a is skipped, and an .m4a seen
                                    // after its .mp3 evicts it from both lists via removeListItem,
                                    // so the result does not depend on listing order. Names with
                                    // neither extension are added as they are.
                                    if (str.contains(".mp3")) {
                                        if (Global.getInstance().stringArrayList.contains(str.replace(".mp3", ".m4a"))) {
                                            continue;
                                        } else {
                                            listItems.add(i);
                                            Global.getInstance().stringArrayList.add(str);
                                        }
                                    } else {
                                        if (str.contains(".m4a")) {

                                            if (Global.getInstance().stringArrayList.contains(str.replace(".m4a", ".mp3"))) {
                                                Global.getInstance().stringArrayList.remove(str.replace(".m4a", ".mp3"));
                                                removeListItem(str.replace(".m4a", ".mp3"));
                                                listItems.add(i);
                                                Global.getInstance().stringArrayList.add(str);
                                            } else {
                                                listItems.add(i);
                                                Global.getInstance().stringArrayList.add(str);
                                            }
                                        } else {
                                            listItems.add(i);
                                            Global.getInstance().stringArrayList.add(str);
                                        }
                                    }
                                }

                            }
                        }

                    } catch (NullPointerException ie) {

                    }

                }
            } catch (NullPointerException ie) {

            }
            // Newest first, since o2's date is compared with o1's.
            if (isDateSort) {
                Collections.sort(listItems, new Comparator<ListItem>() {
                    @Override
                    public int compare(ListItem o1, ListItem o2) {
                        Date date = o1.getModifiedDate();
                        return o2.getModifiedDate().compareTo(date);
                    }
                });
            } else {
                Collections.sort(listItems, new Comparator<ListItem>() {
                    @Override
                    public int compare(ListItem o1, ListItem o2) {
                        // Artist order uses String.compareTo, so it is case-sensitive: an artist
                        // starting with "Z" sorts before one starting with "a".
                        if (isAuthorSort) {
                            return o1.getAuthor().compareTo(o2.getAuthor());
                        } else {
                            // BPM values compare as Float objects; when ascending is false the
                            // operands are swapped, so 140 comes before 90.
                            Float f1 = o1.getBPM();
                            Float f2 = o2.getBPM();
                            if (ascending) {
                                return f1.compareTo(f2);
                            } else {
                                return f2.compareTo(f1);
                            }
                        }
                    }
                });
            }


            // The name list is sorted alphabetically whatever row order was chosen above, so its
            // order matches listItems only for an alphabetical load.
            Collections.sort(Global.getInstance().stringArrayList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
            return true;
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Builds the "New Loops" order from the category's JSON list. Each entry's "name" is parsed
     * like a file name, and its "time", read as milliseconds, becomes the row date; rows end up
     * newest first. Neither the assets nor the downloads folder are read here. Unlike the other
     * loaders it leaves the name list in JSON order, and it always returns true.
     */
    public boolean listAssetFilesWithModifiedDate(String path) {

        Global.getInstance().stringArrayList.clear();
        listItems.clear();

        Resources r = cntx.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
        float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
        JSONArray jsonArr;
        ListItem i;
        try {
            File file = cntx.getFilesDir();
            file = new File(file, path.replace(" ", ""));
            file = file.getAbsoluteFile();


            JSONObject jsonObj;
            Date lastModDate;
            jsonArr = getNewLoopsDataFromFile(Global.getInstance().selectedStrLoops);
            for (int index = 0; index < jsonArr.length(); index++) {
                try {
                    String fileName = null;
                    // Defaults to the current time, so an entry whose "name" reads but whose
                    // "time" does not sorts ahead of entries dated earlier.
                    lastModDate = new Date();

                    try {
                        jsonObj = jsonArr.getJSONObject(index);
                        fileName = jsonObj.getString("name");
                        long time=jsonObj.getLong("time");
                        lastModDate = new Date(time);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An entry whose name could not be read leaves fileName null; the
                    // NullPointerException that follows is caught below and that entry is skipped.
                    if (!fileName.contains(".DS_Store") && fileName.length() > 0 && !fileName.contains("{2}") && !fileName.contains("{3}") && !fileName.contains("{4}")) {
                        String act = fileName.replace(".mp3", "").replace(".m4a", "");
                        String t[] = act.split("\\)");
                        if (t.length == 2) {
                            String td[] = act.split(":");
                            if (td.length == 2) {
                                char timeSignatureNumerator =  td[0].charAt(td[0].length() - 1);
                                char timeSignatureDenominator = td[1].charAt(0);
                                String temp = t[1].replace(timeSignatureNumerator + ":" + timeSignatureDenominator , "");
                                i = new ListItem(fileName, "Tempo : " + temp + "   Time Signature : " + timeSignatureNumerator + "/"+timeSignatureDenominator );
                                String str = temp.replaceAll("[^0-9.]", "");
                                i.setBPM(Float.parseFloat(str));
                            } else {
                                i = new ListItem(fileName, "Tempo : " + t[1]);
                                String str = t[1].replaceAll("[^0-9.]", "");
                                i.setBPM(Float.parseFloat(str));
                            }
                            // The date comes from the JSON entry, not from any file on disk.
                            i.setModifiedDate(lastModDate);
                            String s[] = td[0].split("\\(");
                            if (s.length == 2) {
                                i.setAuthor(s[1]);
                            }
                            i.setUp((int) px, (int) px2, false);
                            // Same de-duplication as the other loaders, applied in JSON order.
                            if (!Global.getInstance().stringArrayList.contains(fileName)) {

                                if (fileName.contains(".mp3")) {
                                    if (Global.getInstance().stringArrayList.contains(fileName.replace(".mp3", ".m4a"))) {
                                        continue;
                                    } else {

                                        listItems.add(i);
                                        Global.getInstance().stringArrayList.add(fileName);
                                    }
                                } else {
                                    if (fileName.contains(".m4a")) {

                                        if (Global.getInstance().stringArrayList.contains(fileName.replace(".m4a", ".mp3"))) {
                                            Global.getInstance().stringArrayList.remove(fileName.replace(".m4a", ".mp3"));
                                            removeListItem(fileName.replace(".m4a", ".mp3"));
                                            listItems.add(i);
                                            Global.getInstance().stringArrayList.add(fileName);
                                        } else {
                                            listItems.add(i);
                                            Global.getInstance().stringArrayList.add(fileName);
                                        }
                                    } else {
                                        listItems.add(i);
                                        Global.getInstance().stringArrayList.add(fileName);
                                    }
                                }
                            }
                        }
                    }
                } catch (NullPointerException ie) {

                }
            }
        } catch (NullPointerException ie) {

        }
        // Rows are ordered by the date set from each entry, newest first.
        Collections.sort(listItems, new Comparator<ListItem>() {
            @Override
            public int compare(ListItem o1, ListItem o2) {
                Date date = o1.getModifiedDate();
                return o2.getModifiedDate().compareTo(date);
            }
        });
        return true;
    }


    /**
     * Drops the row listed under fileName, when an .m4a of the same loop takes its place.
     */
    private void removeListItem(String fileName) {
        // Stops at the first row whose text equals fileName; with no match the list is left
        // unchanged.
        for (int index = 0; index < listItems.size(); index++) {
            if (listItems.get(index).getText().equals(fileName)) {
                listItems.remove(index);
                return;
            }
        }
    }


    /**
     * Closes the sort menu and drops search focus when the menu is open; does nothing when it is
     * already hidden.
     */
    public void backpressed() {
        EditText etSearch = getView().findViewById(R.id.editText4);
        ListView listSort = getView().findViewById(R.id.list_view_search);
        if (listSort.getVisibility() == View.VISIBLE) {
            listSort.setVisibility(View.GONE);
            etSearch.clearFocus();
        }
    }


    /**
     * Rebuilds the global all-names lists for the three categories in a fixed order; both lists
     * are cleared first so repeated calls start from empty.
     */
    public void createAllFileList() {
        Global.getInstance().stringArrayListAllPlaylist.clear();
        Global.getInstance().stringArrayListAsset.clear();
        listAssetFilesPlaylist("Christian Loops");
        listAssetFilesPlaylist("Secular Loops");
        listAssetFilesPlaylist("XME Loops");
    }




    /**
     * Case-insensitive substring match on each row's text, which is the value removeListItem
     * compares file names against. For example, "gro" matches "Groove(Artist)120 4:4.m4a", and the
     * results keep listItems' order.
     */
    public void filterArrayWithString(String str) {
        filteredListItems.clear();
        for (ListItem listItem : listItems) {
            if (listItem.getText().toLowerCase().contains(str.toLowerCase())) {
                filteredListItems.add(listItem);
            }
        }
    }


    public void showDialog() {
        androidx.appcompat.app.AlertDialog.Builder builderSingle = new androidx.appcompat.app.AlertDialog.Builder(cntx);
        builderSingle.setTitle("Select Loops");

        // Each entry's text is used as it stands: as the asset folder name, as the key in
        // getNewLoopsDataFromFile, and, with spaces removed, as the downloads folder name, so it
        // must match those names exactly.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(cntx, android.R.layout.select_dialog_item);
        arrayAdapter.add("Christian Loops");
        arrayAdapter.add("Secular Loops");
        arrayAdapter.add("XME Loops");

        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing a category clears the names and stores the choice globally for later
                // reloads. It then rebuilds the list alphabetically and shows it, even while a
                // search had the filtered list on screen.
                Global.getInstance().stringArrayList.clear();
                String strName = arrayAdapter.getItem(which);
                Global.getInstance().selectedStrLoops = strName;
                listAssetFiles(strName);
                adapter.listItems = listItems;
                aelv.setListItems(listItems);
                adapter.notifyDataSetChanged();
            }
        });
        builderSingle.show();

    }


    /**
     * Alphabetical load used for the default order throughout this class. Rows get display text
     * only, with no BPM, artist or date set, since this order compares only the text. Returns
     * false only if listing the assets throws IOException, which leaves both lists empty.
     */
    public boolean listAssetFiles(String path) {
        Global.getInstance().stringArrayList.clear();

        String[] list;
        listItems.clear();

        Resources r = cntx.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
        float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
        try {
            list = cntx.getAssets().list(path);
            ListItem i;
            if (list.length > 0) {
                for (String file : list) {
                    if (file.length() > 0 && !file.contains("{2}") && !file.contains("{3}") && !file.contains("{4}")) {
                        String act = file.replace(".mp3", "").replace(".m4a", "");
                        String t[] = act.split("\\)");
                        if (t.length == 2) {
                            String td[] = act.split(":");
                            if (td.length == 2) {
                                char timeSignatureNumerator =  td[0].charAt(td[0].length() - 1);
                                char timeSignatureDenominator = td[1].charAt(0);
                                // Same parsing as the sorting loader: the "n:d" text is cut from
                                // the tempo part and shown separately as n/d.
                                i = new ListItem(file, "Tempo : " + t[1].replace(timeSignatureNumerator + ":" + timeSignatureDenominator , "") + "   Time Signature : "
                                        + timeSignatureNumerator + "/"+timeSignatureDenominator );
                                i.setUp((int) px, (int) px2, false);
                                listItems.add(i);
                            } else {
                                i = new ListItem(file, "Tempo : " + t[1]);
                                i.setUp((int) px, (int) px2, false);
                                listItems.add(i);
                            }
                            Global.getInstance().stringArrayList.add(file);
                        }
                    }

                }
            }

            try {
                // A missing downloads folder is caught below, and the assets alone are sorted and
                // returned with true.
                File file = cntx.getFilesDir();
                file = new File(file, path.replace(" ", ""));
                file = file.getAbsoluteFile();
                String[] dirFiles = file.list();
                for (String str : dirFiles) {
                    if (!str.equals(".DS_Store") && str.length() > 0 && !str.contains("{2}") && !str.contains("{3}") && !str.contains("{4}")) {
                        String act = str.replace(".mp3", "").replace(".m4a", "");
                        String t[] = act.split("\\)");
                        if (t.length == 2) {

                            String td[] = act.split(":");
                            if (td.length == 2) {
                                char timeSignatureNumerator =  td[0].charAt(td[0].length() - 1);
                                char timeSignatureDenominator = td[1].charAt(0);
                                i = new ListItem(str, "Tempo : " + t[1].replace(timeSignatureNumerator + ":" + timeSignatureDenominator , "") + "   Time Signature : "
                                        + timeSignatureNumerator + "/"+timeSignatureDenominator );
                                i.setUp((int) px, (int) px2, false);
                            } else {
                                i = new ListItem(str, "Tempo : " + t[1]);
                                i.setUp((int) px, (int) px2, false);
                            }

                            // Names already taken from the assets are skipped; the .mp3 and .m4a
                            // rules match the other loaders.
                            if (!Global.getInstance().stringArrayList.contains(str)) {

                                if (str.contains(".mp3")) {
                                    if (Global.getInstance().stringArrayList.contains(str.replace(".mp3", ".m4a"))) {
                                        continue;
                                    } else {
                                        listItems.add(i);
                                        Global.getInstance().stringArrayList.add(str);
                                    }
                                } else {
                                    if (str.contains(".m4a")) {
                                        if (Global.getInstance().stringArrayList.contains(str.replace(".m4a", ".mp3"))) {
                                            Global.getInstance().stringArrayList.remove(str.replace(".m4a", ".mp3"));
                                            removeListItem(str.replace(".m4a", ".mp3"));
                                            listItems.add(i);
                                            Global.getInstance().stringArrayList.add(str);
                                        } else {
                                            listItems.add(i);
                                            Global.getInstance().stringArrayList.add(str);
                                        }

                                    } else {
                                        listItems.add(i);
                                        Global.getInstance().stringArrayList.add(str);
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (NullPointerException ie) {

            }

            // Rows are ordered by their text ignoring case, the same order the name list gets
            // below.
            Collections.sort(listItems, new Comparator<ListItem>() {
                @Override
                public int compare(ListItem o1, ListItem o2) {
                    return o1.getText().compareToIgnoreCase(o2.getText());
                }
            });

            Collections.sort(Global.getInstance().stringArrayList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Adds every asset of one category to both global lists, its full name to the asset list and
     * its name without extension to the all-names list. It then adds downloaded names without
     * extension only to the all-names list, skipping any already there. Returns true only when the
     * downloads folder was listed; if the folder is missing, the caught NullPointerException makes
     * it return false after the asset names were already added.
     */
    public boolean listAssetFilesPlaylist(String path) {

        String filename;
        String[] list;

        try {
            list = cntx.getAssets().list(path);

            if (list.length > 0) {
                for (String file : list) {
                    if (file.length() > 0) {
                        // Keeps everything before the last dot: "Groove.m4a" gives "Groove".
                        filename = file.substring(0, file.lastIndexOf("."));
                        Global.getInstance().stringArrayListAllPlaylist.add(filename);
                        Global.getInstance().stringArrayListAsset.add(file);
                    }
                }
            }

            try {
                File file = cntx.getFilesDir();
                file = new File(file, path.replace(" ", ""));
                file = file.getAbsoluteFile();
                String[] dirFiles = file.list();
                for (String str : dirFiles) {
                    if (!str.equals(".DS_Store") && str.length() > 0) {
                        filename = str.substring(0, str.lastIndexOf("."));

                        // Comparing base names means a download "Groove.mp3" is skipped when
                        // "Groove" is already present, e.g. from an asset "Groove.m4a". The list
                        // spans all three categories, so a name added by an earlier category is
                        // skipped too.
                        if (Global.getInstance().stringArrayListAllPlaylist.contains(filename))
                            continue;
                        else {
                            Global.getInstance().stringArrayListAllPlaylist.add(filename);
                        }
                    }
                }
                return true;
            } catch (NullPointerException ie) {

            }
            return false;

        } catch (IOException e) {

            return false;
        }
    }

}
