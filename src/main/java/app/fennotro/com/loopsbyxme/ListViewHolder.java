/*
 * Caches the child views of one inflated row so ListAdapter can rebind a recycled row without
 * repeating findViewById; the wrap view whose height ListAdapter sets is stored through the
 * inherited setViewWrap, not through this constructor.
 */
package app.fennotro.com.loopsbyxme;

import android.widget.Button;
import android.widget.TextView;

import com.leocardz.aelv.library.AelvListViewHolder;

public class ListViewHolder extends AelvListViewHolder {
    private TextView textView;
    private TextView textViewName;
    private TextView textViewBPM;
    private Button btnSub;
    private Button btnPrev;

    /**
     * All five views are given together when the row is inflated; the setters only swap one stored
     * reference and change nothing in the layout.
     */
    public ListViewHolder(TextView textView, TextView textViewName, TextView textViewBPM, Button btnSub, Button btnPrev) {
        this.textView = textView;
        this.textViewName = textViewName;
        this.textViewBPM = textViewBPM;
        this.btnSub = btnSub;
        this.btnPrev = btnPrev;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public TextView getTextViewName() {
        return textViewName;
    }

    public void setTextViewName(TextView textViewName) {
        this.textViewName = textViewName;
    }

    public TextView getTextViewBPM() {
        return textViewBPM;
    }

    public void setTextViewBPM(TextView textViewBPM) {
        this.textViewBPM = textViewBPM;
    }

    /**
     * ListAdapter labels btnSub Play or subscribe, and btnPrev Preview loop or OPEN.
     */
    public void setBtnSub(Button btnSub) {
        this.btnSub = btnSub;
    }

    public Button getBtnSub() {
        return btnSub;
    }

    public void setBtnPrev(Button bp) {
        this.btnPrev = bp;
    }

    public Button getBtnPrev() {
        return btnPrev;
    }
}
