/*
 * Shows the current user's meetings in two lists, "enjoy" and "joined", stacked in one screen,
 * with two header buttons that switch lists and slide an indicator image between them. The enjoy
 * list is requested in handleLastActivity and the joined list only on the first switch to it; each
 * result is posted to responseHandler with what 1 or 2, which fills the adapter, the count header
 * and the footer. onCreate uses the list views right after setContentView, so initialBtns must
 * have bound them by then. Paging works the same way for both lists: the footer scroll callback
 * calls toNextPage, which derives the next page from the rows already loaded, and appends the new
 * page to the shared JSONArray behind the adapter. Both lists share the params field and keep
 * their request filters in the conditions arrays.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.R;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingListMineAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.RootAdapter;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.e._HttpException;
import cc.ralvifen.zlin.hibuzz.u.functions.Animation3;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.ListFooterCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingListMineActivity extends SectActivity {

	/**
	 * Set true only after a joined response parses, so later clicks on the joined button don't
	 * request the list again.
	 */
	public boolean accessJoined;
	JSONArray 	jarray_enjoy	= null;
	JSONArray 	jarray_joined	= null;
	ListView 	listView_enjoy;
	ListView 	listView_joined;
	ListView	listView_current;
	RelativeLayout	layout_listHeader_enjoy;
	RelativeLayout	layout_listHeader_joined;
	TextView 	tv_item_header_enjoy;
	TextView 	tv_item_header_joined;
	MeetingListMineAdapter adapter_enjoy;
	MeetingListMineAdapter adapter_joined;
	LinearLayout 	layout_listFooter_container_enjoy;
	LinearLayout 	layout_listFooter_container_joined;
	LinearLayout 	layout_listFooter_enjoy;
	LinearLayout 	layout_listFooter_joined;
	protected boolean	hasFooter_enjoy		= false;
	protected boolean	hasFooter_joined	= false;
	/**
	 * Index 4 is the page number, rewritten by paging and reset to 1 by accessJoinedList; index 5
	 * is the page size of 10 that the count checks and page arithmetic assume. The two arrays
	 * differ only in which of indexes 6 and 7 is set; the last entry is the user id.
	 */
	String[] 	conditions_enjoy	= {null,null,null,null,"1","10",null,"1",String.valueOf(UserInfo.getUid(This))};
    String[] 	conditions_joined	= {null,null,null,null,"1","10","1",null,String.valueOf(UserInfo.getUid(This))};
    int			totalCount_enjoy;
    int			totalCount_joined;
    
    Button		btn_enjoy;
    Button		btn_joined;
    ImageView	img_fliping;
	/**
	 * Indicator x positions relative to the enjoy button; location_x_btn_joined stays 0 until the
	 * first switch measures it.
	 */
	int location_x_btn_enjoy	= 0;
	int location_x_btn_joined	= 0;
	int location_current_x		= 0;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_list_mine,-123456780);
		// Headers are added before any setAdapter call. Each header takes list position 0, which
		// is why item clicks subtract 1.
		listView_enjoy.addHeaderView(layout_listHeader_enjoy);
		listView_joined.addHeaderView(layout_listHeader_joined);
		adapter_enjoy		= new MeetingListMineAdapter(this,true);
		adapter_joined		= new MeetingListMineAdapter(this,false);
		paginationHandler(0, null);
		
		// The joined footer and scroll listener are attached up front, but paging stays off until
		// a joined response sets hasFooter_joined.
		listView_joined.addFooterView(layout_listFooter_container_joined);
		listView_joined.setAdapter(adapter_joined);
        RootAdapter.OSListener	listener	= adapter_joined.new OSListener(new ListFooterCallBack() {
			@Override
			public void callBack() {
				if(hasFooter_joined)
					toNextPageJoined();
			}
		});
        listView_joined.setOnScrollListener(listener);
	}

	/**
	 * Does nothing when the target list is already shown. Button positions are measured on the
	 * first real switch rather than in onCreate, because the buttons are laid out by then.
	 */
	public void disPlayCurrentlistView(ListView listView_aim)
	{
		if( listView_current != listView_aim )
		{
			if( location_x_btn_joined == 0 )
			{	showLog("initLocationOfFliping",location_x_btn_joined);
				initLocationOfFliping();
			}
			listView_current.setVisibility(View.GONE);
			listView_current = listView_aim;
			listView_current.setVisibility(View.VISIBLE);
			doLocationFlipingAnimation(listView_aim);
		}
	}
	
	public void myClickHandler(View view) {
        switch (view.getId()) {
            case R.id.meeting_list_mine_header_enjoy:
            	disPlayCurrentlistView(listView_enjoy);
                break;
            case R.id.meeting_list_mine_header_joined:
            	disPlayCurrentlistView(listView_joined);
            	// The joined list is fetched after the switch, so the empty list is visible while
            	// the request runs.
            	if( !accessJoined )
            		accessJoinedList();
                break;
            default:
                break;
        }
    }

	@Override
	public void initialBtns() {
		listView_enjoy		= (ListView)findViewById(R.id.meeting_list_mine_listview_enjoy);
		listView_joined		= (ListView)findViewById(R.id.meeting_list_mine_listview_joined);
		layout_listHeader_enjoy		= (RelativeLayout) 
				LayoutInflater.from(this).inflate(R.layout.meeting_list_mine_listheader_enjoy, null);		//	listHeader_enjoy
		layout_listHeader_joined		= (RelativeLayout) 
				LayoutInflater.from(this).inflate(R.layout.meeting_list_mine_listheader_joined, null);		//	listHeader_joined
		tv_item_header_enjoy	= (TextView)layout_listHeader_enjoy.findViewById(R.id.item_meeting_list_mine_enjoy);		//	tv_item_header_enjoy
		tv_item_header_joined	= (TextView)layout_listHeader_joined.findViewById(R.id.item_meeting_list_mine_joined);		//	tv_item_header_joined
		btn_enjoy	= (Button)findViewById(R.id.meeting_list_mine_header_enjoy);		//	btn_enjoy
		btn_joined	= (Button)findViewById(R.id.meeting_list_mine_header_joined);		//	btn_joined
		img_fliping	= (ImageView)findViewById(R.id.meeting_list_mine_header_fliping);		//	img_fliping
		// The enjoy list is the one shown first.
		listView_current	= listView_enjoy;
		
		// Each footer is a container whose first child is the part shown or hidden, so the
		// container can stay attached to the list while its content toggles.
		layout_listFooter_container_enjoy		= generateListFooter();		//	layout_listFooter_container_enjoy
		layout_listFooter_enjoy		= (LinearLayout)layout_listFooter_container_enjoy.getChildAt(0);		//	layout_listFooter_enjoy
		layout_listFooter_container_joined		= generateListFooter();		//	layout_listFooter_container_joined
		layout_listFooter_joined		= (LinearLayout)layout_listFooter_container_joined.getChildAt(0);		//	layout_listFooter_joined
	}

	@Override
	public void initialListener() {
		listView_enjoy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showLog(position);
				showLog("listView_enjoy.getCount()",listView_enjoy.getCount());
				// Position 0 is the header and the last position is the footer. Example: 3
				// meetings give a count of 5, so positions 1 to 3 map to array indexes 0 to 2.
				if(position!=0 && position!=listView_enjoy.getCount()-1)
				{
					Intent i = new Intent(This,MeetingDetailsActivity.class);
					i.putExtra("fromMine", true);
					String[] info = {jarray_enjoy.optJSONObject(position-1).optString("id")
							,jarray_enjoy.optJSONObject(position-1).optString("type")};
					i.putExtra("ARGS",info);
					startActivity(i);
				}
			}
		});
		listView_joined.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showLog(position);
				showLog("listView_joined.getCount()",listView_joined.getCount());
				if(position!=0 && position!=listView_joined.getCount()-1)
				{
					Intent i = new Intent(This,MeetingDetailsActivity.class);
					String[] info = {jarray_joined.optJSONObject(position-1).optString("id")
							,jarray_joined.optJSONObject(position-1).optString("type")};
					i.putExtra("ARGS",info);
					i.putExtra("fromMine", true);
					startActivity(i);
					// Unlike the enjoy list, opening a joined meeting also finishes this activity.
					finish();
				}
			}
		});
	}

    private void accessJoinedList()
    {
    	// Resets to page 1, because paging may have advanced this index before.
    	conditions_joined[4] = "1";
    	params	= PingRequests.pingMeetingList(conditions_joined);
		runHttpPureDialog(params,new HttpCallBack() {
			@Override
			public void callBack(String result) {
				responseHandler.sendMessage(responseHandler.obtainMessage(2, 
						MjsonFormat.formatSimpleObject(result)));
			}
		});
    }
	/**
	 * Loads the first page of the enjoy list and hands the parsed result to responseHandler as
	 * message 1.
	 */
	@Override
	protected void handleLastActivity() {
		params	= PingRequests.pingMeetingList(conditions_enjoy);
		runHttpProgress(params, new HttpCallBack() {
			@Override
			public void callBack(String result) {
				responseHandler.sendMessage(responseHandler.obtainMessage(1, 
						MjsonFormat.formatSimpleObject(result)));
			}
		});
	}

	@Override
	protected void handleResponse() {
		responseHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					JSONObject jsonObject = (JSONObject) msg.obj;
					// A null object means the response could not be parsed.
					if (jsonObject == null) {
						getDialogShowProgress("解析数据失败!");
					} else {
						discardProgress();
						jarray_enjoy = jsonObject.optJSONArray("data");
						totalCount_enjoy = jsonObject.optInt("count");
						
						adapter_enjoy.setData(jarray_enjoy);
						adapter_enjoy.notifyDataSetChanged();
						// A count above 10 means more than one page, so the footer is shown and
						// paging is enabled.
						if(totalCount_enjoy > 10)
						{						
							hasFooter_enjoy = true;
							layout_listFooter_enjoy.setVisibility(View.VISIBLE);
						}
						// The enjoy scroll listener and footer are attached only here, so paging
						// can't start before the first page arrives. The footer is added before
						// setAdapter, like the header.
						RootAdapter.OSListener	listener	= adapter_enjoy.new OSListener(new ListFooterCallBack() {
							@Override
							public void callBack() {
								if(hasFooter_enjoy)
									toNextPageEnjoy();
							}
						});
						tv_item_header_enjoy.setText(String.valueOf(totalCount_enjoy));
						listView_enjoy.setOnScrollListener(listener);
						listView_enjoy.addFooterView(layout_listFooter_container_enjoy);
						listView_enjoy.setAdapter(adapter_enjoy);
						
					}
				}
				if (msg.what == 2) {
					JSONObject jsonObject = (JSONObject) msg.obj;
					if (jsonObject == null) {
						getDialogShow("解析数据失败!", "确定", null);
					} else {
						// Scrolls back to the top because the adapter data is about to be
						// replaced.
						listView_joined.setSelection(0);
						accessJoined = true;
						jarray_joined = jsonObject.optJSONArray("data");
						totalCount_joined = jsonObject.optInt("count");
						
						adapter_joined.setData(jarray_joined);
						adapter_joined.notifyDataSetChanged();
						// This branch also resets the flag and hides the footer when the count
						// fits in one page.
						if(totalCount_joined > 10)						// layout_listFooter_joined
						{						
							hasFooter_joined = true;
							layout_listFooter_joined.setVisibility(View.VISIBLE);
						}else{					
							hasFooter_joined = false;			
							layout_listFooter_joined.setVisibility(View.GONE);
						}
						
						tv_item_header_joined.setText(String.valueOf(totalCount_joined));
					}
				}
			}
		};

	}
    
	
	//	Hook Footer Event
    
	/**
	 * 获取下一页(Enjoy)
	 */
	public void toNextPageEnjoy()
	{
		showLog("toNextPage() !!!!");
		// getCount() minus 2 excludes the header and footer, leaving the number of loaded rows.
		// Requests go out only while that is below the server count.
		if(hasFooter_enjoy)
			if(listView_enjoy.getCount()-2 < totalCount_enjoy)
			{
				paginationHandler(201200003, layout_listFooter_enjoy);
				// Next page is the number of full or partial pages loaded plus one. Example: 10
				// rows give (10+9)/10+1 = 2; 15 rows give 24/10+1 = 3.
				int nextPage		= (listView_enjoy.getCount()-2+9)/10 + 1;
				conditions_enjoy[4] = String.valueOf(nextPage);
				params	= PingRequests.pingMeetingList(conditions_enjoy);
				String result = null;
				try {
					// The request is sent synchronously from here. Only the merge into
					// jarray_enjoy is posted with runOnUiThread, so the adapter's data changes
					// only on the UI thread.
					result = HttpTool.sendRequest(params, 2);
					// An empty body is treated like a failed request. An exception also leaves
					// result null, so both end in the failure footer state.
					if (result.length() == 0)
						result = null;
				} catch (_HttpException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(result == null)
					paginationHandler(201200004, layout_listFooter_enjoy);
				else
				{
					JSONObject	jsonObject 		= MjsonFormat.formatSimpleObject(result);
					if( jsonObject != null )
					{
						JSONArray jarray_next	= jsonObject.optJSONArray("data");
						if( jarray_next !=null && jarray_next.length()>0)
						{
							runOnUiThread(new Runnable() {
								public void run() {
									for(int i = 0;i < jarray_next.length(); i++)
										jarray_enjoy.put(jarray_next.opt(i));
									adapter_enjoy.notifyDataSetChanged();
								}
							});
						}
						// The success footer state is set even when the page comes back empty.
						paginationHandler(201200002, layout_listFooter_enjoy);
					}
					else
						paginationHandler(201200004, layout_listFooter_enjoy);	
				}
			}
			else if(listView_enjoy.getCount()-2 == totalCount_enjoy)
			{
				paginationHandler(201200005, layout_listFooter_enjoy);
				hasFooter_enjoy = false;
			}
	}
    
	/**
	 * 获取下一页(Joined)
	 */
    public void toNextPageJoined()
    {
    	showLog("toNextPage() !!!!");
		if(hasFooter_joined)
			if(listView_joined.getCount()-2 < totalCount_joined)
			{
				paginationHandler(201200003, layout_listFooter_joined);
				// Same page arithmetic as the enjoy list. Example: 20 rows loaded give (20+9)/10+1
				// = 3.
				int nextPage		= (listView_joined.getCount()-2+9)/10 + 1;
				conditions_joined[4] = String.valueOf(nextPage);
				params	= PingRequests.pingMeetingList(conditions_joined);
				String result = null;
				try {
					// Synchronous request; the append below is posted to the UI thread.
					result = HttpTool.sendRequest(params, 2);
					if (result.length() == 0)
						result = null;
				} catch (_HttpException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(result == null)
					paginationHandler(201200004, layout_listFooter_joined);
				else
				{
					JSONObject	jsonObject 		= MjsonFormat.formatSimpleObject(result);
					if( jsonObject != null )
					{
						JSONArray jarray_next	= jsonObject.optJSONArray("data");
						if( jarray_next !=null && jarray_next.length()>0)
						{
							runOnUiThread(new Runnable() {
								public void run() {
									for(int i = 0;i < jarray_next.length(); i++)
										jarray_joined.put(jarray_next.opt(i));
									adapter_joined.notifyDataSetChanged();
								}
							});
						}
						paginationHandler(201200002, layout_listFooter_joined);
					}
					else
						paginationHandler(201200004, layout_listFooter_joined);
				}
			}
			else if(listView_joined.getCount()-2 == totalCount_joined)
			{
				paginationHandler(201200005, layout_listFooter_joined);
				hasFooter_joined = false;
			}
    }
	
	
	/**
	 * Stores both positions relative to the enjoy button. Example: enjoy at x 40 and joined at x
	 * 400 give joined 360 and enjoy 0.
	 */
	private void initLocationOfFliping()
	{
		int location[] = new int[2];
		btn_enjoy.getLocationOnScreen(location);
		location_x_btn_enjoy = location[0];
		btn_joined.getLocationOnScreen(location);
		location_x_btn_joined = location[0] - location_x_btn_enjoy;
		location_x_btn_enjoy = 0;
		location_current_x	= location_x_btn_enjoy;
	}
	
	/**
	 * Animates from the indicator's last x to the x of the target's button. location_current_x is
	 * updated first, so the next switch starts from where this one ends.
	 */
	private void doLocationFlipingAnimation( ListView listView_aim )
	{
		int fromXDelta = location_current_x,toXDelta;
		if( listView_aim == listView_enjoy )
			location_current_x = location_x_btn_enjoy;
		else if( listView_aim == listView_joined )
			location_current_x = location_x_btn_joined;
		toXDelta	= location_current_x;
		Animation3.doAnimation(this, fromXDelta, toXDelta, 
				0.0F, 0.0F, img_fliping, 1, 500, 100);
		
	}
	
	@Override
	protected void initHeader(View headerView1, View headerView2, View headerView_Customer,
			LinearLayout layout_header) {
		super.initHeader(headerView1, headerView2, headerView_Customer, layout_header);
		// Passes the header's left view to the base class's finish(View).
		finish(findViewById(R.id.header2_left));
	}
	
}
