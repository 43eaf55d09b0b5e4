/*
 * Shows a paged list of meetings that the user narrows by one filter at a time (style, day window
 * or city) or by a search keyword, and opens a detail screen for a tapped row. Filter taps close
 * their panel, rebuild the conditions array with only the new filter, and 800 ms later send a
 * message to responseHandler, whose handler calls reDoFilterConditions; handleLastActivity sends
 * the first request. Replies arrive as numbered messages: 1 for the first page, 2 for a refetch, 3
 * for the city list and 4 for search suggestions. The array sent last is kept in conditions_paged,
 * and toNextPage raises its page number when the list footer asks for more rows.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import books.activity.animation.ViewAnimationListener;

import cc.ralvifen.zlin.hibuzz.adapter.MeetingListAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingListAllAreaAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.RootAdapter;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.custom.MineArrayAdapter;
import cc.ralvifen.zlin.hibuzz.u.e._HttpException;
import cc.ralvifen.zlin.hibuzz.u.functions.Animation3;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.ListFooterCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingListActivity extends SectActivity{

	ViewFlipper fliper;
	/**
	 * The left style column and the list area, which slide together when the left-menu checkbox
	 * changes.
	 */
	LinearLayout layout_style, layout_list;
	Button btn_header2_search, btn_header2_back, btn_whole_all, btn_current_all;
	ProgressBar probar_all, probar_header2;
	LinearLayout layout_weekhot, layout_allArea, layout_listFooter;
	LinearLayout layout_listFooter_container;
	/**
	 * Pixel sizes read from dimension resources in initialBtns, used as slide distances for the
	 * style column, the day-window panel and the city panel.
	 */
	int style_width, weekhot_height, allArea_height;
	GridView grid_allarea;
	/**
	 * Backs the suggestion dropdown; message 4 clears and refills it and wraps it in a new adapter
	 * each time.
	 */
	List<String> search_content;
	MineArrayAdapter<String> adapter_search;
	
	/**
	 * Message code that responseHandler treats as "refetch with conditions"; it must differ from
	 * 1, 2, 3 and 4, the codes of the other messages handled there.
	 */
	public int reDoFilterConditions = 20120730;
	/**
	 * First 16 characters of the last suggestion picked; the suggestion lookup thread compares the
	 * typed text against it.
	 */
	public String chosenSuggestion = "";
	/**
	 * Rows per page: sent as index 5 of the condition arrays, used by toNextPage to derive the
	 * page number, and the footer shows only when the total count exceeds it.
	 */
	int listCount = 10;
	MeetingListAdapter adapter_main;
	MeetingListAllAreaAdapter adapter_all;
	RelativeLayout layout_content;
	CheckBox cbox_header2_left, cbox_header2_all, cbox_header2_weekhot;
	AutoCompleteTextView etauto_searchbody;
	ListView list_main;
	
	/**
	 * Request conditions by index: 0 style id, 1 day window, 2 city name, 3 search keyword, 4 page
	 * number starting at "1", 5 page size; a null entry leaves that filter unset. conditions holds
	 * the list filters and conditions_search the keyword search, so the two never mix.
	 */
	String[] conditions, conditions_search;
	// The conditions of the rows shown, which the next page goes on with.
	String[] conditions_paged;
	
	/**
	 * Both arrays start on page 1 with listCount rows and no filter, so the first request in
	 * handleLastActivity asks for the unfiltered first page.
	 */
	public MeetingListActivity()
	{
		search_content = new ArrayList<String>();
		
		conditions = new String[9];
		conditions[4] = "1";
		conditions[5] = String.valueOf(listCount);
		
		conditions_search = new String[9];
		conditions_search[4] = "1";
		conditions_search[5] = String.valueOf(listCount);
	}

	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_list, -123456780);

		// grid_allarea and the other view fields are assigned only in initialBtns, so that method
		// must already have run before the adapters are attached here.
		adapter_main = new MeetingListAdapter(This);
		adapter_all = new MeetingListAllAreaAdapter(this);
		grid_allarea.setAdapter(adapter_all);
		
		fliper.setInAnimation(AnimationUtils
				.loadAnimation(this, R.anim.push_up_in));
		fliper.setOutAnimation(AnimationUtils
				.loadAnimation(this, R.anim.push_up_out));

		// With auto start off the flipper changes view only on the showNext calls from the search
		// and back buttons; the interval matters only if flipping is started.
		fliper.setAutoStart(false);
		fliper.setFlipInterval(3000);
		
		etauto_searchbody.setVerticalFadingEdgeEnabled(false);

		paginationHandler(0, null);
		
		// An empty city name means no location is known: the button shows a failure note, and its
		// click listener then does nothing.
		if (UserInfo.getCity().length() == 0) {
			btn_current_all.setText("定位失败 !");
		}else{
			RelativeSizeSpan rls = new RelativeSizeSpan(0.8f);
			SpannableStringBuilder stylet = new SpannableStringBuilder(
					"当前所在城市: " + UserInfo.getCity());
			// Span 0 to 7 covers the seven characters of the label and its colon, drawn at 0.8 of
			// the text size while the city name keeps full size.
			stylet.setSpan(rls, 0, 7, (Spannable.SPAN_EXCLUSIVE_EXCLUSIVE));
			btn_current_all.setText(stylet);
		}
		
		ButtonFocusChangeListener.setViewFocusChanged(cbox_header2_left, cbox_header2_left.getCompoundDrawables()[0]);
	}

	/**
	 * Dispatches clicks by view id: the five day-window buttons pass 7, 2, 15, 30 days or null for
	 * no limit to switchWeekHot, and the header file button opens MeetingListMineActivity.
	 */
	public void myClickHandler(View target) {

		switch (target.getId()) {
		case R.id.meeting_list_btn_searchdel:
			etauto_searchbody.setText("");
			break;
		case R.id.meeting_list_layout_btn_0:
			// 7天之内
			switchWeekHot("7");
			break;
		case R.id.meeting_list_layout_btn_1:
			// 2天之内
			switchWeekHot("2");
			break;
		case R.id.meeting_list_layout_btn_2:
			// 15天之内
			switchWeekHot("15");
			break;
		case R.id.meeting_list_layout_btn_3:
			// 30天之内
			switchWeekHot("30");
			break;
		case R.id.meeting_list_layout_btn_4:
			// 不限
			switchWeekHot(null);
			break;
		case R.id.header2_left_file:
			MActivity.startActivity(This, MeetingListMineActivity.class);
			break;
		default:
			break;
		}
	}
    
	/**
	 * 切换最热
	 */
	public void switchWeekHot(String date)
	{
		// performClick toggles the day-window checkbox, whose listener hides the panel when this
		// unchecks it.
		cbox_header2_weekhot.performClick();
		
		// With null a refetch happens only if some filter is set; otherwise only if the day window
		// changes. Example: window 7 active and 7 tapped again gives no request; 15 tapped gives a
		// new one.
		if ((date == null) ? ((conditions[0] != null) || (conditions[1] != null) || (conditions[2] != null)) : (!date.equals(conditions[1]))) {
			// A new array replaces the old one, so style and city filters are dropped and only one
			// filter is active; conditions_paged keeps pointing at the array of the rows still
			// shown until the refetch runs.
			conditions = new String[9];
			conditions[4] = "1";
			conditions[5] = String.valueOf(listCount);
			conditions[4] = "1";
			conditions[1] = date;

			// The request is not sent here: after 800 ms the thread sends reDoFilterConditions to
			// responseHandler, which runs the request on the UI thread with whatever conditions
			// holds then.
			final Thread thread = new Thread() {
				public void run() {
					try {
						sleep(800);
						responseHandler.sendEmptyMessage(reDoFilterConditions);
					} catch (InterruptedException e) {
						showError(e);
					}
				}
			};
			thread.start();
		}
	}
    
	@Override
	public void initialBtns() {

		// Binds every view field used by onCreate and the listeners; they stay null until this
		// runs.
		fliper = (ViewFlipper) findViewById(R.id.meeting_list_flipper);

		layout_style = (LinearLayout) findViewById(R.id.meeting_list_layout_style);
		layout_list = (LinearLayout) findViewById(R.id.meeting_list_layout_list);
		list_main = (ListView) findViewById(R.id.list);

		btn_header2_back = (Button) findViewById(R.id.meeting_list_header2_back);
		
		cbox_header2_left = (CheckBox) findViewById(R.id.header2_left);
		etauto_searchbody = (AutoCompleteTextView) findViewById(R.id.meeting_list_etauto_searchbody);
		layout_content = (RelativeLayout) findViewById(R.id.meeting_list_layout_content);
		
		// The city panel is inflated separately and added hidden to the content area; lookups
		// after this addView can find views inside it through the activity's findViewById.
		layout_allArea = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.meeting_list_allarea, null);
		layout_allArea.setVisibility(View.GONE);
		layout_content.addView(layout_allArea);

		cbox_header2_all = (CheckBox) findViewById(R.id.header2_left_all);
		grid_allarea = (GridView) findViewById(R.id.meeting_list_all_grid_citys);
		probar_all = (ProgressBar) findViewById(R.id.meeting_list_all_probar);

		btn_whole_all = (Button) findViewById(R.id.meeting_list_all_btn_whole);
		btn_current_all = (Button) findViewById(R.id.meeting_list_all_btn_current);

		cbox_header2_weekhot = (CheckBox) findViewById(R.id.header2_left_hot);
		layout_weekhot = (LinearLayout) findViewById(R.id.meeting_list_layout_weekhot);

		btn_header2_search = (Button) findViewById(R.id.header2_left_search);

		probar_header2 = (ProgressBar) findViewById(R.id.meeting_list_header2_probar);

		style_width = getResources().getDimensionPixelSize(
				R.dimen.app_meeting_list_style_width);
		weekhot_height = getResources().getDimensionPixelSize(
				R.dimen.app_meeting_list_weekhot_height);
		allArea_height = getResources().getDimensionPixelSize(
				R.dimen.app_meeting_list_allarea_height);
		
		// generateListFooter returns a container whose first child is the part that is shown or
		// hidden; the container is added to the list, the child is what handleResponse and
		// paginationHandler work on.
		layout_listFooter_container = generateListFooter();
		layout_listFooter = (LinearLayout) layout_listFooter_container.getChildAt(0);
	}

	/**
	 * Slide animations for the style column and the list, created on first use and reused
	 * afterwards.
	 */
	Animation anim_layout_style = null;
	Animation anim_layout_list = null;
	Animation anim_layout_style_end = null;
	Animation anim_layout_list_end = null;

	@Override
	public void initialListener() {

		// 左边会议风格列表单击事件监听
		for (int i = 0; i < 7; i++) {
			final View indexStyleView = layout_style.getChildAt(i);
			indexStyleView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Toggles the left-menu checkbox, whose listener closes the style column.
					cbox_header2_left.performClick();
					
					final String style = (String) indexStyleView.getTag();
					// Choosing all styles while no filter is set changes nothing, so no request is
					// sent.
					if ((conditions[0] == null) && (conditions[1] == null)
							&& (conditions[2] == null) && style.equals("0")) {
						return;
					}

					// Any other tap refetches unless it repeats the current style. Example: day
					// window 7 set and "0" tapped; "0" differs from the null conditions[0], so a
					// fresh array with no filter is requested.
					if (!style.equals(conditions[0])) {
						conditions = new String[9];
						conditions[4] = "1";
						conditions[5] = String.valueOf(listCount);
						if ("0".equals(style)) {
							conditions[0] = null;
							conditions[4] = "1";
						} else {
							conditions[0] = style;
							conditions[4] = "1";
						}

						final Thread thread = new Thread() {
							public void run() {
								try {
									sleep(800);
									responseHandler
											.sendEmptyMessage(reDoFilterConditions);
								} catch (InterruptedException e) {
									showError(e);
								}
							}
						};
						thread.start();
					}
				}
			});
		}

		// 全国范围城市列表单击事件监听
		grid_allarea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				cbox_header2_all.performClick();

				// The city name is read from the first TextView of the tapped grid cell and sent
				// as conditions[2].
				LinearLayout layout_one = (LinearLayout) view;
				TextView tv = (TextView) layout_one.getChildAt(0);
				String thisCondition = tv.getText().toString();
				

				if (!thisCondition.equals(conditions[2])) {
					conditions = new String[9];
					conditions[4] = "1";
					conditions[5] = String.valueOf(listCount);
					conditions[2] = thisCondition;
					conditions[4] = "1";

					final Thread thread = new Thread() {

						public void run() {
							try {
								sleep(800);
								responseHandler
										.sendEmptyMessage(reDoFilterConditions);
							} catch (InterruptedException e) {
								showError(e);
							}
						}
					};
					thread.start();
				}
			}

		});

		// 全国
		btn_whole_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				cbox_header2_all.performClick();

				// The whole-country choice clears every filter, not only the city, and does
				// nothing when none is set.
				if ((conditions[0] == null) && (conditions[1] == null)
						&& (conditions[2] == null)) {
					return;
				}
				conditions = new String[9];
				conditions[4] = "1";
				conditions[5] = String.valueOf(listCount);
				conditions[2] = null;
				conditions[4] = "1";

				final Thread thread = new Thread() {
					public void run() {
						try {
							sleep(800);
							responseHandler
									.sendEmptyMessage(reDoFilterConditions);
						} catch (InterruptedException e) {
							showError(e);
						}
					}
				};
				thread.start();
			}
		});

		// 当前所在城市
		btn_current_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cbox_header2_all.performClick();

				// Nothing happens without a known city or when that city is already the filter.
				if ((UserInfo.getCity().length() == 0)
						|| (UserInfo.getCity().equals(conditions[2]))) {
					return;
				}

				conditions = new String[9];
				conditions[4] = "1";
				conditions[5] = String.valueOf(listCount);
				conditions[2] = UserInfo.getCity();
				conditions[4] = "1";

				final Thread thread = new Thread() {
					public void run() {
						try {
							sleep(800);
							responseHandler
									.sendEmptyMessage(reDoFilterConditions);
						} catch (InterruptedException e) {
							showError(e);
						}
					}
				};
				thread.start();
			}
		});

		cbox_header2_left.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// On the first check the two slide animations are built by Animation3 and kept;
				// later checks restart the kept ones on both views.
				if (isChecked) {
					if (anim_layout_style == null) {
						anim_layout_style = Animation3.doAnimation(This,
								-style_width, 0, 0, 0, layout_style, 1);
						anim_layout_style
								.setAnimationListener(new ViewAnimationListener(
										layout_style));
						anim_layout_list = Animation3.doAnimation(This,
								-style_width, 0, 0, 0, layout_list, 1);
						anim_layout_list
								.setAnimationListener(new ViewAnimationListener(
										layout_list));
					} else {
						layout_style.startAnimation(anim_layout_style);
						layout_list.startAnimation(anim_layout_list);
					}
					layout_style.setVisibility(View.VISIBLE);
				} else {
					collectLeftNavgation();
				}
			}
		});

		cbox_header2_weekhot
		.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					// The day-window and city panels exclude each other: opening one unchecks the
					// other, whose own listener then hides it.
					if(cbox_header2_all.isChecked()){
						cbox_header2_all.setChecked(false);
					}
					
					Animation3.doAnimation(This, 0, 0, -weekhot_height, 0,
							layout_weekhot, 1);
					layout_weekhot.setVisibility(View.VISIBLE);
				} else {
					layout_weekhot.setVisibility(View.GONE);
					Animation3.doAnimation(This, 0, 0, 0, -weekhot_height,
							layout_weekhot, 1).setAnimationListener(
									new ViewAnimationListener(layout_weekhot));
				}
			}
		});

		cbox_header2_all
		.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					if(cbox_header2_weekhot.isChecked()){
						cbox_header2_weekhot.setChecked(false);
					}
					Animation3.doAnimation(This, 0, 0, -allArea_height, 0,
							layout_allArea, 1);
					layout_allArea.setVisibility(View.VISIBLE);
					// The progress bar stays visible until message 3 fills the grid, so the city
					// list is requested on each opening until one load succeeds, and never after.
					if (probar_all.getVisibility() == View.VISIBLE) {
						params = PingRequests.pingMeetingListCity(null);
						runHttpPure(params, new HttpCallBack() {
							public void callBack(String response) {
								responseHandler
								.sendMessage(responseHandler
										.obtainMessage(3,response));
							}
						});
					}
				} else {
					layout_allArea.setVisibility(View.GONE);
					Animation3.doAnimation(This, 0, 0, 0, -allArea_height,
							layout_allArea, 1).setAnimationListener(
									new ViewAnimationListener(layout_allArea));
				}
			}
		});

		// 搜索
		btn_header2_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both panels are closed before the flipper moves to the search view.
				if(cbox_header2_weekhot.isChecked()){
					cbox_header2_weekhot.setChecked(false);
				}
				if(cbox_header2_all.isChecked()){
					cbox_header2_all.setChecked(false);
				}
				
				fliper.showNext();
			}
		});
		
		//搜索回退
		btn_header2_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back also calls showNext; ViewFlipper wraps to its first child after the last,
				// so this returns to the list when the flipper has two children.
				fliper.showNext();
			}
		});

		//主列表单击项事件处理
		list_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				showLog(position);
				showLog("list_main.getCount()",list_main.getCount());
				// The last position is the footer added in handleResponse, so it opens nothing;
				// other positions index jarray directly.
				if(position != list_main.getCount() - 1){
					Intent intent = new Intent(This, MeetingDetailsActivity.class);
					JSONObject thisJson = jarray.optJSONObject(position);
					// The detail screen gets the meeting's id and type as a two-element string
					// array under "ARGS".
					String[] args = {thisJson.optString("id"),thisJson.optString("type")};
					intent.putExtra("ARGS", args);
					startActivity(intent);
				}
			}
		});

		// 数据自动提示功能
		etauto_searchbody
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						TextView tv = (TextView) view;

						// Only 16 characters are kept, matching the comparison in the lookup
						// thread.
						chosenSuggestion = tv.getText().toString();
						if (chosenSuggestion.length() > 16) {
							chosenSuggestion = chosenSuggestion.substring(0, 16);
						}

						// The full text goes into the search array, and the page resets to 1
						// because toNextPage may have raised it while earlier search results were
						// paged.
						conditions_search[3] = tv.getText().toString();
						conditions_search[4] = "1";

						// Runs directly on the UI thread without the 800 ms delay; this makes
						// conditions_search the paged array, so later pages continue the search.
						reDoFilterConditions(conditions_search);
					}
				});

		
		//根据关键词获取搜索提示
		etauto_searchbody.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				//只搜索前面的字符
				if ((start < 2) && (s.length() >= 2)) {

					// params and fillblank are captured now, so the thread works with the text as
					// it was at this change.
					final Map<String, String> params = PingRequests.pingMeetingListSearchKey(s
							.toString());

					final String fillblank = s.toString();

					Thread thread = new Thread() {
						public void run() {

							// Choosing a suggestion stores its first 16 characters in chosenSuggestion.
							// When the text's first 16 characters equal that value the lookup is
							// skipped, so filling in a suggestion does not ask for suggestions again.
							if (chosenSuggestion.equals(fillblank.length() > 16 ? fillblank.substring(0, 16) : fillblank)) {
								return;
							}

							String response = null;
							// The progress bar is shown through httpHandler from the worker
							// thread; message 4 hides it again.
							httpHandler.post(new Runnable() {

								@Override
								public void run() {
									probar_header2.setVisibility(View.VISIBLE);
								}
							});
							try {
								// An empty reply counts as none; on an exception response stays
								// null, and message 4 is still sent so the bar is hidden and the
								// dropdown cleared.
								response = HttpTool.sendRequest(params, 2);
								if (response.length() == 0) {
									response = null;
								}
							} catch (Exception e) {
								showError(e);
							}

							responseHandler.sendMessage(responseHandler
									.obtainMessage(4, response));
						}
					};
					thread.start();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
	
	/**
	 * Builds the two closing animations once and reuses them; both views are animated by
	 * style_width and layout_style is set GONE right after they start.
	 */
	public void collectLeftNavgation() {
		if (anim_layout_style_end == null) {
			anim_layout_style_end = Animation3.doAnimation(This, 0,
					-style_width, 0, 0, 1);
			anim_layout_style_end
					.setAnimationListener(new ViewAnimationListener(
							layout_style));
			anim_layout_list_end = Animation3.doAnimation(This, style_width, 0,
					0, 0, 1);
			anim_layout_list_end
					.setAnimationListener(new ViewAnimationListener(layout_list));
		}
		layout_style.startAnimation(anim_layout_style_end);
		layout_list.startAnimation(anim_layout_list_end);
		layout_style.setVisibility(View.GONE);
	}
	
	@Override
	protected void handleLastActivity() {

		// conditions_paged is the same array object as conditions, so the page number toNextPage
		// writes also lands in conditions; filter changes replace that array, which puts them back
		// on page 1.
		conditions_paged = conditions;
		params = PingRequests.pingMeetingList(conditions);
		// The first page comes back as message 1, which also attaches the footer and the scroll
		// listener.
		runHttpProgress(params, new HttpCallBack() {
			public void callBack(String response) {
				responseHandler.sendMessage(responseHandler.obtainMessage(1,
						MjsonFormat.formatSimpleObject(response)));
			}
		});

		// Style names come from UserInfo, falling back to the "responseStyle" string saved in the
		// "setting" preferences, which is parsed and stored back into UserInfo.
		JSONArray array_style = UserInfo.getArray_style();
		if (array_style == null || array_style.length() == 0) {
			SharedPreferences pref = getSharedPreferences("setting",
					Context.MODE_PRIVATE);
			String responseStyle = pref.getString("responseStyle", "");
			array_style = MjsonFormat.formatSimpleArray(responseStyle);
			UserInfo.setArray_style(array_style);
		}

		// Child 0 stands for all styles, and child i+1 takes the id of array entry i, so six style
		// entries are expected.
		layout_style.getChildAt(0).setTag("0");
		for (int i = 0; i < 6; i++) {
			layout_style.getChildAt(i + 1).setTag(
					array_style.optJSONObject(i).optString("id"));
		}

		((TextView)findViewById(R.id.meeting_list_btn_style_1_tv)).setText(array_style.optJSONObject(0).optString("name"));
		((TextView)findViewById(R.id.meeting_list_btn_style_2_tv)).setText(array_style.optJSONObject(1).optString("name"));
		((TextView)findViewById(R.id.meeting_list_btn_style_3_tv)).setText(array_style.optJSONObject(2).optString("name"));
		((TextView)findViewById(R.id.meeting_list_btn_style_4_tv)).setText(array_style.optJSONObject(3).optString("name"));
		((TextView)findViewById(R.id.meeting_list_btn_style_5_tv)).setText(array_style.optJSONObject(4).optString("name"));
		((TextView)findViewById(R.id.meeting_list_btn_style_6_tv)).setText(array_style.optJSONObject(5).optString("name"));
	}
	
	@Override
	protected void handleResponse() {
		responseHandler = new Handler() {
			public void handleMessage(Message msg) {

				if (msg.what == 1) {

					JSONObject jsonObject = (JSONObject) msg.obj;

					// A null object means the first reply could not be parsed; the progress dialog
					// shows the error instead of being dismissed.
					if (jsonObject == null) {
						getDialogShowProgress("解析数据失败!");
						return;
					}

					discardProgress();
					jarray = jsonObject.optJSONArray("data");
					totalCount = jsonObject.optInt("count");

					adapter_main.setData(jarray);
					adapter_main.notifyDataSetChanged();
					
					// More rows than one page, e.g. count 25 with listCount 10, makes the footer
					// visible and lets toNextPage load.
					if(totalCount > listCount){
						hasFooter = true;
						//show listFooter view
						layout_listFooter.setVisibility(View.VISIBLE);
					}
					
					// The scroll listener calls back when the footer is reached; the callback
					// checks hasFooter so it does nothing after the last page.
					RootAdapter.OSListener listener = adapter_main.new OSListener(new ListFooterCallBack() {
						
						@Override
						public void callBack() {
							if(hasFooter){
								showLog("ListFooterCallBack.callback");
								toNextPage();
							}
						}
					});
					list_main.setOnScrollListener(listener);
					// The footer is added before setAdapter, as older Android versions require for
					// footer views.
					list_main.addFooterView(layout_listFooter_container);
					list_main.setAdapter(adapter_main);
				}

				if (msg.what == 2) {

					JSONObject jsonObject = (JSONObject) msg.obj;

					if (jsonObject == null) {
						postString("解析数据失败!");
						return;
					}
					
					// A list that already had rows is scrolled to the top after the new rows are
					// in; totalCount here is still the old count.
					if(totalCount > 0){
						list_main.post(new Runnable() {
							
							@Override
							public void run() {
								list_main.setSelection(0);
							}
						});
					}
					
					jarray = jsonObject.optJSONArray("data");
					totalCount = jsonObject.optInt("count");
					
					adapter_main.setData(jarray);
					
					// Footer state follows the new count: shown when it exceeds one page, hidden
					// otherwise, e.g. 8 rows hides it and clears hasFooter.
					if(totalCount > listCount){
						if(!hasFooter){
							hasFooter = true;
							showLog("msg.what == 2","hasFooter = true;");
							//show listFooter view
							layout_listFooter.setVisibility(View.VISIBLE);
						}
					}else{
						if(hasFooter){
							//hide listFooter view
							hasFooter = false;
							layout_listFooter.setVisibility(View.GONE);
							showLog("msg.what == 2","hasFooter = false;");
						}
					}
					
					adapter_main.notifyDataSetChanged();
					
				}

				// 全部城市
				if (msg.what == 3) {
					// A null string means the city request failed; the progress bar stays visible,
					// so the next opening of the panel asks again.
					String s = (String) msg.obj;
					if(s == null){
						showTextShort("获取城市失败,请重试。");
						return;
					}
					JSONArray jarray_citys = MjsonFormat.formatSimpleArray(s);
					if (jarray_citys == null) {
						showTextShort("解析数据失败。");
						return;
					}
					adapter_all.setData(jarray_citys);
					adapter_all.notifyDataSetChanged();
					
					probar_all.setVisibility(View.GONE);
					grid_allarea.setVisibility(View.VISIBLE);
					
				}

				// 自动提示
				if (msg.what == 4) {

					// Each lookup ends here: the bar is hidden, and an empty, failed or unparsable
					// result leaves an empty dropdown.
					probar_header2.setVisibility(View.INVISIBLE);

					String s = (String) msg.obj;
					if (s == null) {

					} else {

						JSONArray jarray_search = null;
						jarray_search = MjsonFormat.formatSimpleArray(s);
						if (jarray_search == null || jarray_search.length() <= 0) {

						} else {
							search_content.clear();
							for (int i = 0; i < jarray_search.length(); i++) {
								search_content.add(jarray_search.optString(i));
							}

							// A new adapter over the refilled list is set each time before the
							// dropdown is shown.
							adapter_search = new MineArrayAdapter<String>(
									This, R.layout.sect_list_1, search_content);

							etauto_searchbody.setAdapter(adapter_search);
							etauto_searchbody.showDropDown();

							return;
						}
					}

					search_content.clear();
					adapter_search = new MineArrayAdapter<String>(This,
							R.layout.sect_list_1, search_content);

					etauto_searchbody.setAdapter(adapter_search);
					etauto_searchbody.showDropDown();
				}

				// Runs the delayed refetch with the current filter array; the search array never
				// goes through this message.
				if (msg.what == reDoFilterConditions) {
					reDoFilterConditions(conditions);
				}

			}
		};
	}

	/**
	 * The parameter shadows the field, so callers choose between conditions and conditions_search;
	 * either becomes conditions_paged, and the reply arrives as message 2 with the parsed object,
	 * or null when parsing fails.
	 */
	public void reDoFilterConditions(String[] conditions) {

		conditions_paged = conditions;
		params = PingRequests.pingMeetingList(conditions);
		runHttpDefault(params, new HttpCallBack() {
			public void callBack(String response) {
				// add handler to make ui changes
				responseHandler.sendMessage(responseHandler.obtainMessage(2,
						MjsonFormat.formatSimpleObject(response)));
			}
		});
	}
	
	/**
	 * Fetches the next page for the filters or search last sent and appends its rows to jarray
	 * instead of replacing them.
	 */
	public void toNextPage(){
		
		showLog("toNextPage() !!!!");

		// Rows shown are list_main.getCount() - 1 because the footer counts as an item.
		if(hasFooter){
			if(list_main.getCount()-1 < totalCount){
				// paginationHandler gets one code before the request, one when there is no reply
				// or it does not parse, one after a parsed page, and one when every row is shown.
				paginationHandler(201200003, layout_listFooter);
				// Next page is the pages already shown, rounded up, plus one: 10 rows gives (10 +
				// 9) / 10 + 1 = 2, 20 rows gives 3.
				int page = (((list_main.getCount()-1)+(listCount-1))/listCount)+1;
				// Writes into the array shared with conditions or conditions_search, as set in
				// handleLastActivity and reDoFilterConditions.
				conditions_paged[4] = String.valueOf(page);
				params = PingRequests.pingMeetingList(conditions_paged);
				
				String response = null;
				try {
					// The request runs on the calling thread and every exception is ignored,
					// leaving response null; only the appending goes through runOnUiThread.
					response = HttpTool.sendRequest(params, 2);
					if (response.length() == 0) {
						response = null;
					}
				} catch (_HttpException e) {
				} catch (Exception e) {
				}

				if(response == null){
					paginationHandler(201200004, layout_listFooter);
				}else{
					JSONObject jsonObject = MjsonFormat.formatSimpleObject(response);
					if(jsonObject != null){
						JSONArray nextArray = jsonObject.optJSONArray("data");
						if(nextArray != null && nextArray.length() > 0){
							// Appending to jarray and notifying the adapter both happen on the UI
							// thread.
							runOnUiThread(new Runnable() {
								public void run() {
									for (int i = 0; i < nextArray.length(); i++) {
										jarray.put(nextArray.opt(i));
									}
									adapter_main.notifyDataSetChanged();
								}
							});
						}
						paginationHandler(201200002, layout_listFooter);
					}else{
						paginationHandler(201200004, layout_listFooter);
					}
				}
			}else if(list_main.getCount()-1 == totalCount){
				paginationHandler(201200005, layout_listFooter);
				hasFooter = false;
			}
		}
	}
}
