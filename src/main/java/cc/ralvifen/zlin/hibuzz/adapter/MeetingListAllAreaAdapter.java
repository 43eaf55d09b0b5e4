/*
 * Lists area names, one text row per element of the inherited array, showing each element's "zh"
 * string. getCount reports zero until the adapter is initialised, and it logs the length on every
 * call.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;

public class MeetingListAllAreaAdapter extends RootAdapter {

    public MeetingListAllAreaAdapter(RootActivity context) {
        super(context);
    }

    @Override
    public int getCount() {
        if(isInit()){
            // The log call runs each time the list asks for its count.
            context.showLog("array.length()",array.length());
            return array.length();
        }else{
            context.showLog("array.length() 0");
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        // No holder is kept, so the TextView is found by id on every bind, whether the row is new
        // or reused.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_meeting_list_all,null);
            tv = (TextView)convertView.findViewById(R.id.item_meeting_list_all_tv);
        }else{
            tv = (TextView)convertView.findViewById(R.id.item_meeting_list_all_tv);
        }
        tv.setText(array.optJSONObject(position).optString("zh"));
        return convertView;
    }
}
