/*
 * Walks the user through one activity's feedback questionnaire and submits the answers.
 * handleLastActivity parses the activity JSON passed in "ARGS" into id and contents, and
 * handleResponse shows question 1 from contents, so it needs handleLastActivity to have run first.
 * Each press of the submit button records the chosen radio option into theme[point] and loads the
 * next question. After the fifth, the radio group gives way to a free-text box whose text becomes
 * theme[5]. submitFeedback sends id and theme and, on success, returns result 19980701 to the
 * caller.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.AlertDialogCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActionActivity extends SectActivity {

    /**
     * Holds the extra "ARGS"; only args[0], the JSON of one activity, is read.
     */
    String[] args;
    String id;
    /**
     * Question number ("1".."5") mapped to that question's fields: "title" plus option texts under
     * "1".."4".
     */
    Map<String, Map<String, String>> contents;
    /**
     * 当前题目序号(从0开始)
     */
    int point = 0;
    /**
     * 1-5 表示题目 6为问答
     */
    String[] theme = new String[6];
    RadioGroup radioGroup;
    TextView tv_point;
    ProgressBar progressBar;
    Button btn_submit;
    RelativeLayout layout_info;
    TextView tv_title;
    EditText et_bz;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.feedback_action);
	args = this.getIntent().getStringArrayExtra("ARGS");
    }

    public void myClickHandler(View target) {
    }

    @Override
    public void initialBtns() {
	layout_info = (RelativeLayout) findViewById(R.id.feedback_action_layout_info);
	radioGroup = (RadioGroup) findViewById(R.id.feedback_action_radiogroup);
	tv_point = (TextView) findViewById(R.id.feedback_action_tv_point);
	progressBar = (ProgressBar) findViewById(R.id.feedback_action_progressbar);
	btn_submit = (Button) findViewById(R.id.feedback_action_btn_submit);
	tv_title = (TextView) findViewById(R.id.feedback_action_tv_title);
	et_bz = (EditText) findViewById(R.id.feedback_action_et_bz);
    }

    @Override
    public void initialListener() {
	radioGroup
		.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		    }
		});
	btn_submit.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// At point 5 the free-text sixth question is showing, so this press submits instead of
		// advancing.
		if (point == 5) {
		    {
			for (int j = 0; j < theme.length; j++) {
			    showLog("theme", theme[j]);
			}
		    }
		    // Blank or whitespace-only text is rejected, but the untrimmed text is what gets
		    // stored.
		    if (et_bz.getText().toString().trim().length() == 0) {
			et_bz.setError("反馈内容不能为空 !");
			return;
		    }
		    theme[5] = et_bz.getText().toString();
		    submitFeedback();
		} else {
		    if (View.NO_ID == radioGroup.getCheckedRadioButtonId()) {
			showTextShort("请选择其中一项");
		    } else {
			// Shows the 1-based number of the question about to be loaded, e.g. point 0 shows "2".
			tv_point.setText((point + 2) + "");
			// Progress grows by 17 per step, e.g. point 0 gives 32 and point 4 gives 100.
			progressBar.setProgress(((point + 2) * 17) - 2);
			// Maps the first to fourth radio buttons to the answer codes "1" to "4" for the
			// current question.
			switch (radioGroup.getCheckedRadioButtonId()) {
			case R.id.radio0:
			    theme[point] = "1";
			    break;
			case R.id.radio1:
			    theme[point] = "2";
			    break;
			case R.id.radio2:
			    theme[point] = "3";
			    break;
			case R.id.radio3:
			    theme[point] = "4";
			    break;

			default:
			    break;
			}
			// Clears the choice so the next question starts unanswered and the NO_ID check above
			// applies again.
			radioGroup.clearCheck();
			// Questions 2 to 5 come from contents; the sixth has a fixed title because it has no
			// options.
			if (point < 4) {
			    String thisTitle = valueOfRadioGroup(point + 2);
			    tv_title.setText(thisTitle);
			} else if (point == 4) {
			    tv_title.setText("6.您对本次活动还有什么意见或建议吗?");
			}
			if (point == 4) {
			    radioGroup.setVisibility(View.GONE);
			    layout_info.setVisibility(View.VISIBLE);
			    btn_submit.setText("提交反馈");
			}
			// Advances only after a valid answer, so point runs 0 to 5 and never past 5 through
			// this path.
			point++;
		    }

		}
	    }
	});
    }

    @Override
    protected void handleLastActivity() {
	discardProgress();
	jobject = MjsonFormat.formatSimpleObject(args[0]);
	id = jobject.optString("id");
	contents = formatQuestions(jobject.optJSONObject("content"));
    }

    @Override
    protected void handleResponse() {
	showLog(contents.toString());
	String thisTitle = valueOfRadioGroup(1);
	tv_title.setText(thisTitle);
    }

    /**
     * Fills the four radio buttons with options "1".."4" of question index and returns that
     * question's title; index must be a key of contents that has these entries.
     */
    private String valueOfRadioGroup(int index) {
	for (int i = 0; i < 4; i++) {
	    RadioButton radio = (RadioButton) radioGroup.getChildAt(i);
	    radio.setText(contents.get(String.valueOf(index)).get(String.valueOf(i + 1)));
	}
	return contents.get(String.valueOf(index))
		.get("title");
    }

    private Map<String, Map<String, String>> formatQuestions(JSONObject content) {
	// TreeMap keeps keys in string order, so "1".."5" are iterated in numeric order for single
	// digits.
	Map<String, Map<String, String>> map = new TreeMap<String, Map<String, String>>();
	// Copies each nested JSON object into a map of strings, taking every value through optString.
	JSONArray keys = content.names();
	for (int i = 0; i < keys.length(); i++) {
	    String key = keys.optString(i);
	    Map<String, String> mapInner = new TreeMap<String, String>();
	    map.put(key, mapInner);
	    JSONObject innerJson = content.optJSONObject(key);
	    JSONArray innerKeys = innerJson.names();
	    for (int j = 0; j < innerKeys.length(); j++) {
		mapInner.put(innerKeys.optString(j),
			innerJson.optString(innerKeys.optString(j)));
	    }
	}
	return map;
    }

    @Override
    protected void initHeader(View header1, View header2,
	    View headerCustomer, LinearLayout sect_header) {
	((Button) findViewById(R.id.header2_title)).setText("活动反馈");
	listenerMain(findViewById(R.id.header1_left), PrimaryActivity.class);
	finish(findViewById(R.id.header2_left));
    }

    private void submitFeedback() {
	// Sends all six theme entries together, answer codes first and the text last.
	params = PingRequests.pingFeedbackActionSubmit(
		UserInfo.getUid(This), id, theme);
	runHttpPureDialog(params, new HttpCallBack() {
	    @Override
	    public void callBack(String response) {
		// Only the exact response "1" counts as success; anything else, including null, offers a
		// retry.
		if (response != null && response.equals("1")) {
		    httpHandler.post(new Runnable() {
			@Override
			public void run() {
			    showTextShort("反馈成功 !");
			    // FeedbackListActivity checks for this result code to mark the activity as already
			    // answered.
			    setResult(19980701);
			    // 返回result 代表成功反馈
			    finish();
			}
		    });
		} else {
		    httpHandler.post(new Runnable() {
			@Override
			public void run() {
			    getDialogShow("反馈失败,是否重新反馈。", "重试", "取消",
				    new AlertDialogCallBack() {
					@Override
					public void callBack() {
					    // Retrying resends the same id and answers by calling this method again.
					    submitFeedback();
					}
				    });
			}
		    });
		}
	    }
	});
    }
}
