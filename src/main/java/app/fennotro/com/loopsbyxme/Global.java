package app.fennotro.com.loopsbyxme;

import java.util.ArrayList;

/**
 * State shared by the screens. stringArrayList holds the loop names the Loops tab lists,
 * stringArrayListAllPlaylist the base names of every loop in all categories and
 * stringArrayListAsset the bundled asset names with their extension.
 */
public class Global {
    private static final Global instance = new Global();

    public ArrayList<String> stringArrayList = new ArrayList<>();
    public ArrayList<String> stringArrayListAllPlaylist = new ArrayList<>();
    public ArrayList<String> stringArrayListAsset = new ArrayList<>();
    public int selectedSongIndex;
    public int selectedSongIndexPlayList;
    /**
     * Names an asset folder and one of the category dialog's choices.
     */
    public String selectedStrLoops = "Christian Loops";

    public static Global getInstance() {
        return instance;
    }
}
