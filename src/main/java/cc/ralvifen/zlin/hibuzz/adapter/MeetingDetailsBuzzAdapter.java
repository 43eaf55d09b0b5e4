/*
 * Shows a meeting's posts, each with its author's name, job and avatar, a relative time and an
 * optional picture. initData splits the inherited jObject into a post array and a user lookup
 * table, and both must be set before getCount or getView reads them. getView makes or reuses a
 * row, and flushViewByPostion fills it from the post at that position and the user found by its
 * uid.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingDetailsBuzzAdapter extends RootAdapter {

    JSONObject jsonUsers;
    JSONArray jsonBlogs;

    public MeetingDetailsBuzzAdapter(RootActivity context) {
        super(context);
    }

    @Override
    public void initData() {
        // "user" is an object keyed by uid strings, so authors are looked up by key rather than by
        // index; "weibo" holds the posts in display order.
        jsonUsers = jObject.optJSONObject("user");
        jsonBlogs = jObject.optJSONArray("weibo");
    }

    @Override
    public int getCount() {
        // Reporting zero rows until isInit() holds keeps the list from reading jsonBlogs before
        // initData has filled it.
        if(isInit()){
            return jsonBlogs.length();
        }else{
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // The Holder is stored in the row's tag, so a reused row skips the findViewById lookups.
        if(convertView == null){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.item_meeting_buzz,null);
            holder.altum = (ImageView)convertView.findViewById(R.id.item_meeting_buzz_altum);
            holder.name = (TextView)convertView.findViewById(R.id.item_meeting_buzz_name);
            holder.job = (TextView)convertView.findViewById(R.id.item_meeting_buzz_job);
            holder.content = (TextView)convertView.findViewById(R.id.item_meeting_buzz_content);
            holder.time = (TextView)convertView.findViewById(R.id.item_meeting_buzz_time);
            holder.image = (ImageView)convertView.findViewById(R.id.item_meeting_buzz_image);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
        flushViewByPostion(holder,position);
        return convertView;
    }

    private class Holder {
        ImageView altum;
        ImageView image;
        TextView name,job,content,time;
    }

    public void flushViewByPostion(Holder holder,int position){
        // ctime is in seconds and is scaled to milliseconds, so 1700 becomes 1700000, to match the
        // server clock.
        long time = jsonBlogs.optJSONObject(position).optLong("ctime") * 1000;
        String content = jsonBlogs.optJSONObject(position).optString("content");
        String uid = jsonBlogs.optJSONObject(position).optString("uid");
        int type = jsonBlogs.optJSONObject(position).optInt("type");

        // The post's uid selects its author from the user table.
        JSONObject jsonUser = jsonUsers.optJSONObject(uid);
        String face = jsonUser.optString("face");
        String uname = jsonUser.optString("uname");
        String uposition = jsonUser.optString("position");
        String company = jsonUser.optString("company");

        // Type 1 shows the picture from "type_data" and type 0 hides it. Any other type leaves the
        // picture as the reused row last had it.
        if(type == 1){
            holder.image.setVisibility(View.VISIBLE);
            handlerIconList(holder.image,jsonBlogs.optJSONObject(position).optString("type_data"));
        }else if(type == 0){
            holder.image.setVisibility(View.GONE);
        }

        holder.name.setText(uname);
        holder.job.setText(uposition + " - " + company);
        holder.content.setText(content);
        // The elapsed time since the post (server time minus post time) and the post time are both
        // passed to build the shown time text.
        String ctime = context.caculateTimeInstance(UserInfo.getServerTime() - time, time);
        holder.time.setText(ctime);

        handlerIconList(holder.altum,face);
    }
}
