/*
 * Holds one row of the loop list: its file-style name, a BPM label, and an optional numeric BPM,
 * modification date, author and drawable resource id, with the row height and holder used by
 * ListAdapter inherited from AelvListItem.
 */
package app.fennotro.com.loopsbyxme;

import com.leocardz.aelv.library.AelvListItem;

import java.util.Date;

public class ListItem extends AelvListItem {
    private String text;
    private String textBPM;
    private float bpm;
    private Date modifiedDate;
    private String author;
    private int drawable;

    public ListItem(String text, String textBPM) {
        // The "[music]" and "[Music]" tags are stripped only here; "120 BPM [Music]" becomes "120
        // BPM ", while setTextBPM stores its value as given.
        textBPM = textBPM.replace("[music]", "").replace("[Music]", "");
        this.text = text;
        this.textBPM = textBPM;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTextBPM() {
        return textBPM;
    }
    public void setTextBPM(String textBPM) {
        this.textBPM = textBPM;
    }

    public float getBPM() {
        return bpm;
    }
    public void setBPM(float bpm) {
        this.bpm = bpm;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }
}
