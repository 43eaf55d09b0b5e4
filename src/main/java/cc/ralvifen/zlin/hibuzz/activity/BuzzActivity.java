/*
 * Shows one user's entries from the server's weibo array in pages of listCount, loading more as
 * the list scrolls. handleLastActivity requests the first page, and the message-1 branch of
 * responseHandler renders it; a full page reveals the footer and sets hasFooter. The scroll
 * listener then calls toNextPage. It asks loadBlogNextPage for entries after the last weibo_id,
 * merges their user data into jObjectBuzz, and posts them under code 2012000012 for appending.
 * Paging stops once a page comes back short or empty.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cc.ralvifen.zlin.hibuzz.adapter.MeetingDetailsBuzzAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.RootAdapter;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.ListFooterCallBack;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuzzActivity extends SectActivity
{
	ListView list_buzz;
	MeetingDetailsBuzzAdapter adapter_buzz;
	String other_uid;
	JSONObject jObjectBuzz;
	String uname;
	/**
	 * listCount is both the page size sent to the server and the test for more pages: a page of
	 * exactly 8 means another may follow, while a page of 5 ends paging.
	 */
	int listCount = 8;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buzz, -123456781);

		list_buzz = (ListView) findViewById(R.id.buzz_list);
		adapter_buzz = new MeetingDetailsBuzzAdapter(this);

		uname = getIntent().getStringExtra("uname");
		other_uid = getIntent().getStringExtra("other_uid");

		// ListView needs the footer added before setAdapter. layout_listFooter_container comes
		// from initialBtns, so that method must have run by this point.
		list_buzz.addFooterView(layout_listFooter_container);
		list_buzz.setAdapter(adapter_buzz);

		RootAdapter.OSListener listener = adapter_buzz.new OSListener(
				new ListFooterCallBack()
				{
					@Override
					public void callBack()
					{
						// More pages load only while hasFooter is true; a full first page sets it,
						// and a short later page clears it.
						if (hasFooter)
						{
							toNextPage();
						}
					}
				});
		list_buzz.setOnScrollListener(listener);

		paginationHandler(0, null);

	}

	public void myClickHandler(View target)
	{
	}

	@Override
	public void initialBtns()
	{
		
		layout_listFooter_container = generateListFooter();
		layout_listFooter = (LinearLayout) layout_listFooter_container
				.getChildAt(0);
		
	}

	@Override
	public void initialListener()
	{

	}

	@Override
	protected void handleLastActivity()
	{

		// The first request passes no cursor, whereas loadBlogNextPage passes the last weibo_id. A
		// null or non-numeric other_uid makes parseInt throw.
		params = PingRequests.pingBlogGetList(Integer.parseInt(other_uid),
				String.valueOf(listCount), null,
				null, null);
		runHttpProgress(params, new HttpCallBack()
		{
			@Override
			public void callBack(String response)
			{
				responseHandler.sendMessage(responseHandler.obtainMessage(1,
						response));
			}
		});
	}

	@Override
	protected void handleResponse()
	{
		responseHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Message 1 carries the first page as a raw string, and message 2012000012 carries
				// a JSONArray of extra entries from loadBlogNextPage.
				if (msg.what == 1)
				{
					discardProgress();
					String response = (String) msg.obj;
					if (response != null)
					{
						jObjectBuzz = MjsonFormat.formatSimpleObject(response);
						if (jObjectBuzz != null)
						{
							adapter_buzz.setData(jObjectBuzz);
							adapter_buzz.notifyDataSetChanged();

							int weiboCount = jObjectBuzz.optJSONArray("weibo")
									.length();
							// Only a full first page shows the footer; a shorter one leaves
							// hasFooter untouched, so scrolling never asks for more.
							if (weiboCount == listCount)
							{
								showLog("list_buzz.getCount()", list_buzz.getCount());
								hasFooter = true;
								layout_listFooter.setVisibility(View.VISIBLE);
							}
						}
					}
				} else if (msg.what == 2012000012)
				{
					try
					{
						JSONArray json_arr_more = (JSONArray) msg.obj;
						for (int i = 0; i < json_arr_more.length(); i++)
						{
							jObjectBuzz.optJSONArray("weibo").put(json_arr_more.optJSONObject(i));
						}
						adapter_buzz.notifyDataSetChanged();
					} catch (Exception e)
					{
						showError(e);
					}
				}
			}
		};
	}

	LinearLayout layout_listFooter;
	LinearLayout layout_listFooter_container;

	public void toNextPage()
	{
		showLog("toNextPage() !!!!");
		if (hasFooter)
		{
			// The first paginationHandler call comes before loading. After loading, the status
			// picks one of three others: -1 for an unparsable response, 0 when no page follows,
			// and 1 for a full page.
			paginationHandler(201200003, layout_listFooter);
			JSONArray json_arr_weibo = jObjectBuzz.optJSONArray("weibo");
			int status = loadBlogNextPage(json_arr_weibo.optJSONObject(
					json_arr_weibo.length() - 1).optString("weibo_id"));
			if (status == -1)
			{
				showLog("status == -1");
				paginationHandler(201200004, layout_listFooter);
				showLog("end status == -1");
			} else if (status == 0)
			{
				showLog("status == 0");
				paginationHandler(201200005, layout_listFooter);
				showLog("end status == 0");
				hasFooter = false;
			} else if (status == 1)
			{
				showLog("status == 1");
				paginationHandler(201200002, layout_listFooter);
				showLog("end status == 1");
			}

		}

	}

	/**
	 * Fetches the page after old_id synchronously through HttpTool.sendRequest. For example, 8
	 * entries return 1 and 3 entries return 0; an empty or missing weibo array also gives 0, and
	 * an unparsable response gives -1.
	 */
	private int loadBlogNextPage(String old_id)
	{
		String responsePre = null;
		JSONObject json_o;
		int result = 0;
		try
		{
			params = PingRequests.pingBlogGetList(
					Integer.parseInt(other_uid),
					String.valueOf(listCount), old_id, null, null);
			responsePre = HttpTool.sendRequest(params, 2);
		} catch (Exception e)
		{
			showError(e);
		}

		// If the request threw, responsePre is still null here and is passed on; only a null parse
		// result gives -1.
		json_o = MjsonFormat.formatSimpleObject(responsePre);
		if (json_o != null)
		{
			JSONObject json_obj_user = json_o.optJSONObject("user");
			JSONArray json_arr_weibo = json_o.optJSONArray("weibo");
			if (json_arr_weibo != null && json_arr_weibo.length() > 0)
			{
				JSONObject json_obj_root_user = jObjectBuzz
						.optJSONObject("user");
				@SuppressWarnings("unchecked")
				Iterator<String> iter = json_obj_user.keys();
				// Each key of the new page's user object is copied into the user object already in
				// jObjectBuzz, and a repeated key overwrites the earlier value.
				while (iter.hasNext())
				{
					String key = iter.next();
					try
					{
						json_obj_root_user.put(key,
								json_obj_user.optJSONObject(key));
					} catch (JSONException e)
					{
						showError(e);
					}
				}

				// The UI thread appends them to jObjectBuzz's weibo array, so the next cursor comes
				// from the last entry appended.
				responseHandler.sendMessage(responseHandler.obtainMessage(2012000012,
						json_arr_weibo));

				showLog("json_arr_weibo.length()", json_arr_weibo.length());
				if (json_arr_weibo.length() == listCount)
				{
					result = 1;
				}
			}
		} else
		{
			result = -1;
		}

		return result;
	}
	
	@Override
	protected void initHeader(View header1, View header2, View headerCustomer,
			LinearLayout sect_header)
	{
		super.initHeader(header1, header2, headerCustomer, sect_header);
		header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow);
		((Button) findViewById(R.id.header2_title)).setText(uname
				+ " \u7684buzz");
	}
}
