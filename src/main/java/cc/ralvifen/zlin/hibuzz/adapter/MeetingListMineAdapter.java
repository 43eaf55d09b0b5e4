/*
 * Turns a JSON array of meetings into list rows showing the cover, title, time span, address,
 * attention count and join count. When built as the attention list, each row also gets a join
 * check box. Ticking the box sends a request through the activity's runHttpPureDialog. The
 * callback stores the raw reply on the row's Holder and posts message 2000 to responseHandler,
 * which parses the reply, shows a dialog and, on success, rewrites the row's JSON item and
 * counters. flushViewByPostion refills recycled rows from array, and getTimeString formats the
 * span relative to UserInfo's server time.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.MeetingListMineActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingListMineAdapter extends RootAdapter {
	
	/**
	 * Narrowed copy of the activity that hides RootAdapter's context field. Only the two-argument
	 * constructor sets it, so it stays null after the one-argument constructor.
	 */
	MeetingListMineActivity context;
	Handler responseHandler;
	/**
	 * When true, rows show the join check box and read each item's "action"; when false, the box
	 * is hidden.
	 */
	boolean isEnjoyList = false;
	
	public MeetingListMineAdapter(RootActivity context) {
		super(context);
	}
	
	public MeetingListMineAdapter(final RootActivity context, boolean isEnjoyList) {
		this(context);
		this.context = (MeetingListMineActivity) context;
		this.isEnjoyList = isEnjoyList;
		// A Handler made with no Looper argument binds to the constructing thread, so the dialog
		// and view updates below run on that thread whatever thread the HTTP callback uses.
		responseHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what == 2000) {
					final Holder holder = (Holder)msg.obj;
					// 连接失败
					if(msg.arg2 == Integer.MIN_VALUE) {
						MeetingListMineAdapter.this.context.getDialogShow("连接失败 !","确定",null);
						holder.joined.setChecked(false);
					} else {
						int response = -2;
						try{
							// A non-numeric reply unticks the box and returns through the catch,
							// with only the error dialog and no result dialog.
							response = Integer.parseInt(holder.response);
						}catch (Exception e) {
							MeetingListMineAdapter.this.context.getDialogShow("服务器返回数据有误 !","确定",null);
							holder.joined.setChecked(false);
							return;
						}
						
						String display = "";
						// Reply codes: 0 unticks the box, 1 updates the counters, -2 and -1 only
						// show text. Any other number leaves display empty and still opens the
						// dialog.
						switch (response) {
						case 0:
							display = "报名失败 !";
							holder.joined.setChecked(false);
							break;
						case 1:
							MeetingListMineAdapter.this.context.accessJoined = false;
							display = "报名成功 !";
							int int_join = 0;
							int int_enjoy = 0;
							int _position = msg.arg1;
							/* 同步客户端与界面 [报名成功的时候调用] */
							JSONObject item = array.optJSONObject(_position);
							item.remove("action");
							try {
								item.put("action", "joinIn");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								// 报名人数
								int_join = Integer.parseInt(holder.portrait.getText().toString());
								// 关注热度
								int_enjoy = Integer.parseInt(holder.heart.getText().toString());
							}catch (Exception e) {
								MeetingListMineAdapter.this.context.showError(e);
							}
							// Joining moves one unit from attention to join, e.g. join 5 and heart
							// 3 become 6 and 2. The heart count never drops below 0.
							int_join++;
							if(int_enjoy>0)
								int_enjoy--;
							try {
								item.put("attentionCount", int_enjoy);
								item.put("joinCount", int_join);
							}catch (Exception e) {
								MeetingListMineAdapter.this.context.showError(e);
							}
							// 完成 item 的更新
							holder.portrait.setText(int_join+"");
							holder.heart.setText(int_enjoy+"");
							break;
						case -2:
							display = "不能参与自己的活动 !";
							break;
						case -1:
							display = "已经报名, 请不要重复 !";
							break;
						}
						
						MeetingListMineAdapter.this.context.getDialogShow(display,"确定",null);
					}
				}
			}
		};
	}

	@Override
	public int getCount() {
		// There are no rows until setData has marked the adapter initialised and array is
		// non-null.
		return isInit() && array != null ? array.length() : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		// Listeners are attached once per inflated row. Because rows are recycled, they read the
		// row's current position from the check box tag that flushViewByPostion sets, never from
		// the captured position.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_meeting_list_mine, null);
			holder.image = (ImageView) convertView.findViewById(R.id.item_meeting_list_image);
			holder.name = (TextView) convertView.findViewById(R.id.item_meeting_list_tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.item_meeting_list_tv_time);
			holder.address = (TextView) convertView.findViewById(R.id.item_meeting_list_tv_address);
			holder.heart = (TextView) convertView.findViewById(R.id.item_meeting_list_tv_heart);
			holder.portrait = (TextView) convertView.findViewById(R.id.item_meeting_list_tv_portrait);
			// 关注列表还是我的活动取消显示
			holder.joined = (CheckBox) convertView.findViewById(R.id.item_meeting_list_cbox_joined);
			convertView.setTag(holder);
			final Holder itemHolder = holder;
			if(isEnjoyList) {
				// 处理报名
				holder.joined.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int _position = (Integer)itemHolder.joined.getTag();
						final String id = array.optJSONObject(_position).optString("id");
						// Only a tick starts a request. Once ticked, the change listener below
						// makes the box unclickable, so it cannot be unticked by a click.
						if(itemHolder.joined.isChecked()) {
							context.runHttpPureDialog
								(PingRequests.pingMeetingListActionEvent
									(
											UserInfo.getUid(context), 
											id, 
											null, 
											null
									)
								,new HttpCallBack() {
								@Override
								public void callBack(String response) {
									Message msg = responseHandler.obtainMessage(2000);
									// A null reply is marked as a connection failure through arg2,
									// and response becomes "" so the holder never carries null.
									if(response == null) {
										response = "";
										msg.arg2 = Integer.MIN_VALUE;
									} 
									// The reply travels on the holder, not in the message; the
									// handler reads it from msg.obj.
									itemHolder.response = response;
									msg.arg1 = _position;
									msg.obj = itemHolder;
									responseHandler.sendMessage(msg);
								}
								}
							);
						}
					}
				});
				// The checked state drives the label and clickability: checked shows 已报名 and locks
				// the box, unchecked shows 报名 and unlocks it.
				holder.joined.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							buttonView.setText("已报名");
							itemHolder.joined.setClickable(false);
						} else {
							buttonView.setText("报名");
							itemHolder.joined.setClickable(true);
						}
					}
				});
			} else {
				holder.joined.setVisibility(View.GONE);
			}
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Every field is rebound from array for both new and recycled rows.
		flushViewByPostion(holder, position);
		return convertView;
	}
	
	// 重构列表 (局部)
	public void flushViewByPostion(final Holder holder,final int position) {
		String cover = array.optJSONObject(position).optString("cover");
		String title = array.optJSONObject(position).optString("title");
		Long sTime = array.optJSONObject(position).optLong("sTime");
		Long eTime = array.optJSONObject(position).optLong("eTime");
		// The JSON times are in seconds and become milliseconds here; a missing key gives 0 from
		// optLong.
		sTime = sTime*1000;
		eTime = eTime*1000;
		String address = array.optJSONObject(position).optString("address");
		String attentionCount = array.optJSONObject(position).optString("attentionCount");
		String joinCount = array.optJSONObject(position).optString("joinCount");
		
		// "joinIn" ticks the box and "attention" unticks it. "admin" or any other action ticks it
		// and then blanks the label the change listener just wrote.
		if(isEnjoyList) {
			String role = array.optJSONObject(position).optString("action");
			if("joinIn".equalsIgnoreCase(role)) {
				holder.joined.setChecked(true);
			} else if ("attention".equalsIgnoreCase(role)) {
				holder.joined.setChecked(false);
			} else if ("admin".equalsIgnoreCase(role)) {
				holder.joined.setChecked(true);
				holder.joined.setText("");
			} else {
				holder.joined.setChecked(true);
				holder.joined.setText("");
			}
			// The position tag lets the shared click listener find this row's JSON item.
			holder.joined.setTag(position);
		}
		
		// The cover goes through the URL-keyed cache, with app_entry_logo shown until the image
		// arrives.
		handlerIconList(holder.image,cover,R.drawable.app_entry_logo);
		holder.name.setText(title);
		holder.time.setText(getTimeString(sTime,eTime));
		holder.address.setText(address);
		holder.heart.setText(attentionCount);
		holder.portrait.setText(joinCount);
	}
	
	/**
	 * 返回时间字符串
	 * @param sTime
	 * @param eTime
	 * @return
	 */
	public static String getTimeString(Long sTime,Long eTime) {
		// Example: server day D, start D 09:00, end D 10:30 gives "今天 09:00 - 10:30 (共1小时30分钟)". A
		// start on 5 March instead begins "03/5", because the month is zero-padded and the day is
		// not.
		Calendar serverCal = Calendar.getInstance();
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		// "Today" and "tomorrow" are judged against UserInfo.getServerTime, not the device clock.
		serverCal.setTimeInMillis(UserInfo.getServerTime());
		Calendar tomorrowCal = (Calendar) serverCal.clone();
		// Calendar.add rolls over the month and the year, so tomorrow is right on the last day of
		// a month.
		tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		startCal.setTimeInMillis(sTime);
		endCal.setTimeInMillis(eTime);
		StringBuffer timeSB = new StringBuffer();
		if(MeetingListAdapter.isSameDay(startCal, serverCal)) {
			timeSB.append("今天");
		} else if (MeetingListAdapter.isSameDay(startCal, tomorrowCal)) {
			timeSB.append("明天");
		} else {
			int month = startCal.get(Calendar.MONTH) + 1;
			if(month < 10) {
				timeSB.append("0").append(month);
			} else {
				timeSB.append(month);
			}
			timeSB.append("/").append(startCal.get(Calendar.DAY_OF_MONTH));
		}
		timeSB.append(" ");
		timeSB.append(sdf.format(new Date(sTime))).append(" - ");
		// The end date is printed only when it is another day than the start's.
		if(!MeetingListAdapter.isSameDay(startCal, endCal)) {
			int month = endCal.get(Calendar.MONTH) + 1;
			if(month < 10) {
				timeSB.append("0").append(month);
			} else {
				timeSB.append(month);
			}
			timeSB.append("/").append(endCal.get(Calendar.DAY_OF_MONTH));
			timeSB.append(" ");
		}
		timeSB.append(sdf.format(new Date(eTime))).append(" ");
		// Both times are cut to whole minutes before subtracting. E.g. 3060 minutes gives ins_day
		// 2 and "(共2天)", dropping the 3 leftover hours.
		long ins_minute = (eTime/(1000*60)) - (sTime/(1000*60));
		long ins_day = ins_minute/1440;
		long ins_hour = (ins_minute%1440)/60;
		long ins_minu = (ins_minute%1440)%60;
		// Any span of a day or more shows only the day count; shorter spans show hours and
		// minutes, or minutes alone when under an hour.
		if (ins_day > 0) {
			timeSB.append("(共").append(ins_day).append("天)");
			return timeSB.toString();
		} else {
			if(ins_hour > 0) {
				timeSB.append("(共").append(ins_hour).append("小时");
				if(ins_minu > 0) {
					timeSB.append(ins_minu).append("分钟");
				}
				timeSB.append(")");
				return timeSB.toString();
			} 
			timeSB.append("(共").append(ins_minu).append("分钟)");
			return timeSB.toString();
		}
	}
	
	/**
	 * Per-row view cache kept in the row's tag. response carries the join reply from the HTTP
	 * callback to responseHandler.
	 */
	private class Holder {
		ImageView image;
		TextView name;
		TextView time;
		TextView address;
		TextView heart;
		TextView portrait;
		String response;
		CheckBox joined;
	}
}
