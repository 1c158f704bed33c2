/*
 * Binds ListItem entries to list rows, each showing a trimmed name, a BPM label and two buttons
 * whose labels and actions depend on the "ispurchased" value in the "purchase" preferences.
 * getView keeps a ListViewHolder in each row's tag so recycled rows skip the view lookups, and
 * hands the holder to the item through setHolder. A button click matches the item's text against
 * Global's stringArrayList with findIndexOfSong and puts the matched path in a static field of the
 * target player activity before starting it. The context must be a MainActivity, because the
 * unpurchased Play click casts it to show the purchase prompt.
 */
package app.fennotro.com.loopsbyxme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapter extends ArrayAdapter<ListItem> {
    /**
     * Same list object given to the superclass constructor; getCount and getItem read it directly.
     */
    public ArrayList<ListItem> listItems;
    /**
     * Used to inflate rows, read preferences and start activities, so it must be an Activity
     * context.
     */
    private Context context;

    public ListAdapter(Context context, int resource, ArrayList<ListItem> objects) {
        super(context, resource, objects);
        listItems = objects;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public ListItem getItem(int position) {
        return listItems.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ListItem listItem;

        try {
            listItem = listItems.get(position);
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            listItem = null;
        }

        ListViewHolder holder;

        // A new row is inflated and its child views looked up once into a holder; a recycled row
        // reuses the holder saved in its tag at the end of the previous bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item, null);

            LinearLayout textWrap = view.findViewById(R.id.text_wrap);
            TextView text = view.findViewById(R.id.text);
            TextView textName = view.findViewById(R.id.textViewName);
            TextView textBPM = view.findViewById(R.id.textViewBPM);
            Button btnSub = view.findViewById(R.id.btnplay);
            Button btnPrev = view.findViewById(R.id.btnpreview);

            holder = new ListViewHolder(text, textName, textBPM, btnSub, btnPrev);
            holder.setViewWrap(textWrap);
        } else {
            holder = (ListViewHolder) view.getTag();
        }

        // Each row's height comes from its item's current height, so rows in one list can differ
        // in height.
        holder.getViewWrap().setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, listItem.getCurrentHeight()));

        // Only the part before the first ")" is kept and the ")" added back: "Deep Loop (120)
        // v2.mp3" becomes "Deep Loop (120) v2", then texts[0] "Deep Loop (120", then "*Deep Loop
        // (120)".
        String text = listItem.getText().replace(".mp3", "").replace(".m4a", "");
        String[] texts = text.split("\\)");
        holder.getTextView().setText("*" + texts[0] + ")");
        holder.getTextViewName().setText("*" + texts[0] + ")");
        holder.getTextViewBPM().setText(listItem.getTextBPM());

        final ListItem listItem1 = listItem;
        Button btnSub = holder.getBtnSub();
        // The tag is reset on every bind, so a recycled button carries the position of the row it
        // now shows.
        btnSub.setTag(position);
        // Only the exact string "yes" counts as purchased; a missing key reads as "" and gives the
        // subscribe labels.
        final SharedPreferences setting = context.getSharedPreferences("purchase", 0);
        String IsPurchased = setting.getString("ispurchased", "");
        if (!IsPurchased.toString().equals("yes")) {
            btnSub.setText("$9.99 / month subscribe");
        } else {
            btnSub.setText("Play");
        }
        btnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read again at click time, so a purchase made after the row was bound takes
                // effect without rebinding.
                final SharedPreferences setting = context.getSharedPreferences("purchase", 0);
                String IsPurchased = setting.getString("ispurchased", "");
                if (!IsPurchased.toString().equals("yes")) {
                    ((MainActivity)context).purchaseAlert();
                } else {
                    int position = (Integer) view.getTag();
                    String fullPathName = listItem1.getText();
                    // Falls back to index 0 when no entry matches, so the first path in the list
                    // is opened.
                    int index = findIndexOfSong(fullPathName);
                    String strPath = Global.getInstance().stringArrayList.get(index);
                    Global.getInstance().selectedSongIndex = index;
                    // The player activity gets its path from this static field, not from the
                    // intent, so it must be set before startActivity.
                    PlayerActivityExo.strAudio = strPath;
                    Intent i = new Intent(context, PlayerActivityExo.class);
                    // Play opens the player with isOpen false; the purchased OPEN button does the
                    // same with isOpen true.
                    PlayerActivityExo.isOpen = false;
                    context.startActivity(i);
                }
            }
        });

        btnSub = holder.getBtnPrev();
        btnSub.setTag(position);
        if (!IsPurchased.toString().equals("yes")) {
            btnSub.setText("Preview loop");
        } else {
            btnSub.setText("OPEN");
        }
        btnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unpurchased, this button opens PreviewPlayerActivityNew with the matched path;
                // purchased, it opens the full player like Play.
                if (!setting.getString("ispurchased", "").toString().equals("yes")) {
                    int position = (Integer) view.getTag();
                    String fullPathName = listItem1.getText();
                    int index = findIndexOfSong(fullPathName);
                    String strPath = Global.getInstance().stringArrayList.get(index);
                    PreviewPlayerActivityNew.strAudio = strPath;
                    Intent i = new Intent(context, PreviewPlayerActivityNew.class);
                    context.startActivity(i);
                } else {
                    int position = (Integer) view.getTag();
                    String fullPathName = listItem1.getText();
                    int index = findIndexOfSong(fullPathName);
                    String strPath = Global.getInstance().stringArrayList.get(index);
                    Global.getInstance().selectedSongIndex = index;
                    PlayerActivityExo.strAudio = strPath;
                    Intent i = new Intent(context, PlayerActivityExo.class);
                    PlayerActivityExo.isOpen = true;
                    context.startActivity(i);
                }
            }
        });

        // A drawable id of 0 leaves the left side without an image.
        holder.getTextView().setCompoundDrawablesWithIntrinsicBounds(listItem.getDrawable(), 0, 0, 0);

        // Saved so the next bind of this recycled view finds the holder through getTag.
        view.setTag(holder);
        listItem.setHolder(holder);

        return view;
    }

    /**
     * Strips every "*" and returns the index of the first path that contains the rest as a
     * substring, e.g. "*Loop A" matches "/x/Loop A.mp3", and would also match "/x/Loop AB.mp3" if
     * that came first; no match returns 0, the same as a match on the first path.
     */
    public int findIndexOfSong(String strOriginSong) {
        String strSongName = strOriginSong.replace("*", "");
        int index = 0;
        for (String item : Global.getInstance().stringArrayList) {
            if (item.contains(strSongName)) {
                return index;
            }
            index++;
        }
        return 0;
    }
}
