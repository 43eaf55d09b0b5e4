/*
 * An autocomplete text field that logs each filtering request, with the typed text and the key
 * code that triggered it, under the tag "mylog", and then filters exactly as the platform widget
 * does.
 */
package cc.ralvifen.zlin.hibuzz.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AutoCompleteTextView;

public class MineAutoCompleteTextView extends AutoCompleteTextView {

    public MineAutoCompleteTextView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public MineAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MineAutoCompleteTextView(Context context) {
        super(context);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The log call comes before the super call, so an entry is written even when the filter
        // finds no matches.
        Log.i("mylog", text + " " + keyCode);
        super.performFiltering(text, keyCode);
    }

}
