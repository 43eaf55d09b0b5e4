/*
 * Lists meetings, each row showing its cover, title, time span, address, attention and join
 * counts, and a colour marking its type. getView makes or reuses a row and flushViewByPostion
 * fills it from the inherited array. getTimeString turns a start and end in milliseconds into a
 * label relative to the server clock, and uses isSameDay to compare calendar days.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MeetingListAdapter extends RootAdapter {

    public MeetingListAdapter(RootActivity context) {
        super(context);
    }

    @Override
    public int getCount() {
        // Zero rows are reported until the adapter is initialised and the array exists, so
        // flushViewByPostion never reads a missing array.
        if(isInit() && array != null){
            return array.length();
        }else{
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView == null){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.item_metting_list,null);
            holder.image = (ImageView)convertView.findViewById(R.id.item_meeting_list_image);
            holder.icon = (ImageView)convertView.findViewById(R.id.item_meeting_list_icon);
            holder.name = (TextView)convertView.findViewById(R.id.item_meeting_list_tv_name);
            holder.time = (TextView)convertView.findViewById(R.id.item_meeting_list_tv_time);
            holder.address = (TextView)convertView.findViewById(R.id.item_meeting_list_tv_address);
            holder.heart = (TextView)convertView.findViewById(R.id.item_meeting_list_tv_heart);
            holder.portrait = (TextView)convertView.findViewById(R.id.item_meeting_list_tv_portrait);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
        flushViewByPostion(holder,position);
        return convertView;
    }

    private class Holder{
        ImageView image,icon;
        TextView name,time,address,heart,portrait;
    }

    public void flushViewByPostion(Holder holder,int position){
        String cover = array.optJSONObject(position).optString("cover");
        int type = array.optJSONObject(position).optInt("type");
        String title = array.optJSONObject(position).optString("title");
        // sTime and eTime arrive in seconds and are scaled to milliseconds just below.
        Long sTime = array.optJSONObject(position).optLong("sTime");
        Long eTime = array.optJSONObject(position).optLong("eTime");
        sTime *= 1000;
        eTime *= 1000;
        String address = array.optJSONObject(position).optString("address");
        String attentionCount = array.optJSONObject(position).optString("attentionCount");
        String joinCount = array.optJSONObject(position).optString("joinCount");

        // This handlerIconList overload is also given app_entry_logo along with the cover.
        handlerIconList(holder.image, cover,R.drawable.app_entry_logo);
        holder.name.setText(title);
        holder.time.setText(getTimeString(sTime,eTime));
        holder.address.setText(address);
        holder.heart.setText(attentionCount);
        holder.portrait.setText(joinCount);

        // Types 1 to 6 select colours app_list_style_1 to app_list_style_6. Any other type leaves
        // the colour the reused row last had.
        switch(type){
            case 1:holder.icon.setBackgroundColor(context.getResources().getColor(R.color.app_list_style_1));break;
            case 2:holder.icon.setBackgroundColor(context.getResources().getColor(R.color.app_list_style_2));break;
            case 3:holder.icon.setBackgroundColor(context.getResources().getColor(R.color.app_list_style_3));break;
            case 4:holder.icon.setBackgroundColor(context.getResources().getColor(R.color.app_list_style_4));break;
            case 5:holder.icon.setBackgroundColor(context.getResources().getColor(R.color.app_list_style_5));break;
            case 6:holder.icon.setBackgroundColor(context.getResources().getColor(R.color.app_list_style_6));break;
        }
    }

    /**
     * Builds a label such as "今天 09:00 - 11:30 (共2小时30分钟)". The start date reads 今天 or 明天 next to
     * server time, otherwise month/day. The end date is printed only when it falls on another day.
     * The total span comes last.
     */
    public static String getTimeString(Long sTime,Long eTime){
        Calendar serverCal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        serverCal.setTimeInMillis(UserInfo.getServerTime());
        // Adding one day to a copy lets Calendar roll over month and year ends, so 31 December
        // correctly leads to 1 January.
        Calendar tomorrowCal = (Calendar) serverCal.clone();
        tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);
        StringBuffer timeSB;
        // The formatter and the calendars both use the device's default time zone, so the printed
        // hours match the day comparisons.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        startCal.setTimeInMillis(sTime);
        endCal.setTimeInMillis(eTime);
        timeSB = new StringBuffer();
        int month;

        if(isSameDay(startCal, serverCal)){
            timeSB.append("今天");
        }else if(isSameDay(startCal, tomorrowCal)){
            timeSB.append("明天");
        }else{
            // Calendar.MONTH counts from 0, hence the +1. The month is zero-padded but the day is
            // not, so 5 March prints as "03/5".
            month = startCal.get(Calendar.MONTH) + 1;
            if (month<10) timeSB.append("0").append(month);
            else timeSB.append(month);
            timeSB.append("/").append(startCal.get(Calendar.DAY_OF_MONTH));

        }
        timeSB.append(" ");
        timeSB.append(sdf.format(new Date(sTime))).append(" - ");
        // An end on another day, in any month or year, prints its date.
        if(!isSameDay(startCal, endCal)){
            month = endCal.get(Calendar.MONTH) + 1;
            if (month<10) timeSB.append("0").append(month);
            else timeSB.append(month);
            timeSB.append("/").append(endCal.get(Calendar.DAY_OF_MONTH));
            timeSB.append(" ");
        }
        timeSB.append(sdf.format(new Date(eTime)));
        timeSB.append(" ");

        /** 相差的分钟数  */
        long ins_minute = (eTime/60000) - (sTime/60000);
        /** 一天的时间为1440分钟 即24*60  */
        // Both times are floored to whole minutes before subtracting. For example, 150 minutes
        // gives 0 days, 2 hours and 30 minutes, shown as "(共2小时30分钟)". 3000 minutes gives "(共2天)",
        // with the leftover 120 minutes dropped.
        long ins_day = ins_minute / 1440;
        long ins_hour = (ins_minute % 1440)/60;
        long ins_minu = (ins_minute % 1440) % 60;
        // Whole days take precedence over hours. A span under one hour prints minutes only, so
        // equal start and end give "(共0分钟)".
        if(ins_day > 0){
            timeSB.append("(共").append(ins_day).append("天)");
        }else if(ins_hour > 0){
            timeSB.append("(共").append(ins_hour).append("小时");
            if(ins_minu > 0){
                timeSB.append(ins_minu).append("分钟");
            }
            timeSB.append(")");
        }else{
            timeSB.append("(共").append(ins_minu).append("分钟)");
        }
        return timeSB.toString();
    }

    /**
     * Year and day-of-year must both match, so the same date in different years counts as
     * different days.
     */
    static boolean isSameDay(Calendar first, Calendar second){
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
