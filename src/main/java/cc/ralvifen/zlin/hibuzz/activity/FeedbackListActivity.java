/*
 * Lists the feedback forms for one activity and opens the questionnaire for those not yet
 * answered. handleLastActivity requests the list for the id in args[0], and handleResponse's
 * handler parses the reply into jarray and hands it to the adapter. The same jarray backs the
 * click listener and onActivityResult. A successful questionnaire marks its entry finished in
 * place so it cannot be opened again.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cc.ralvifen.zlin.hibuzz.adapter.FeedbackAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.RootAdapter;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackListActivity extends SectActivity {
    ListView listView_feedback;
    /**
     * Position of the entry last opened, so onActivityResult knows which jarray entry to mark.
     */
    int mainposition;
    String[] args;
    RootAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.feedback_list, -123456781);
	args = this.getIntent().getStringArrayExtra("ARGS");
	adapter = new FeedbackAdapter(this);
	// listView_feedback must already be assigned by initialBtns when this line runs.
	listView_feedback.setAdapter(adapter);
    }

    @Override
    public void initialBtns() {
	listView_feedback = (ListView) findViewById(R.id.feedback_list_list);
    }

    @Override
    public void initialListener() {
	listView_feedback.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view,
		    int position, long id) {
		// An entry with "finish" of 1 has already been submitted; a missing key reads as 0, so it
		// can be opened.
		int finish = jarray.optJSONObject(position).optInt("finish");
		if (finish == 1) {
		    getDialogShow("您已经提交过这个活动反馈 !", "确定", null);
		} else {
		    mainposition = position;
		    Intent intent = new Intent(FeedbackListActivity.this.This,
			    FeedbackActionActivity.class);
		    // Passes the whole entry as JSON, which FeedbackActionActivity parses for its id and
		    // content.
		    intent.putExtra("ARGS", new String[] { jarray
			    .optJSONObject(position).toString() });
		    startActivityForResult(intent, R.id.feedback_list_list);
		}
	    }
	});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Matches the result FeedbackActionActivity sets on success; requestCode is not checked.
	if (resultCode == 19980701) {
	    JSONObject object = jarray.optJSONObject(mainposition);
	    try {
		// Edits the shared jarray entry itself, so the adapter's next draw and later clicks both
		// see it as finished.
		object.put("finish", 1);
		adapter.notifyDataSetChanged();
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
    }

    @Override
    protected void handleLastActivity() {
	params = PingRequests.pingFeedbackActionList(UserInfo.getUid(This),
		args[0]);
	runHttpProgress(params, new HttpCallBack() {
	    @Override
	    public void callBack(String response) {
		responseHandler.sendMessage(responseHandler.obtainMessage(1,
			response));
	    }
	});
    }

    @Override
    protected void handleResponse() {
	responseHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		if (msg.what == 1) {
		    // The server signals an empty list with the text null, bare or in quotes, either in
		    // any case.
		    if ("null"
			    .equalsIgnoreCase((String) msg.obj)
			    || "\"null\"".equalsIgnoreCase((String) msg.obj)) {
			getDialogShowProgress("本活动没有任何反馈 !");
		    } else {
			jarray = MjsonFormat.formatSimpleArray((String) msg.obj);
			// formatSimpleArray yields null when the reply cannot be read as an array, reported as
			// a parse failure.
			if (jarray == null) {
			    getDialogShowProgress("解析数据失败!");
			} else {
			    discardProgress();
			    adapter.setData(jarray);
			    adapter.notifyDataSetChanged();
			}
		    }
		}
	    }
	};
    }

    @Override
    protected void initHeader(View header1, View header2,
	    View headerCustomer, LinearLayout sect_header) {
	super.initHeader(header1, header2, headerCustomer, sect_header);
	((Button) findViewById(R.id.header2_title)).setText("活动反馈列表");
    }
}
