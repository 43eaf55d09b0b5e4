/*
 * Finds people who shake the phone at the same time and lists them. A shake shows the spinner,
 * hides the result list and posts a request built from the user's uid; the reply is passed as
 * message 1 to responseHandler, which parses it into jarray. A non-empty array is given to
 * FoundAdapter and the list container slides in with an animation. Tapping a row opens
 * FriendActivity for that row's uid. The sensor listens only between onResume and onPause.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.adapter.RootAdapter;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.SensorExample;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

/**
 * 查找朋友
 * 摇一摇，晃一下(shake)
 */
public class ShakeActivity extends SectActivity{

	/**
	 * 适配器
	 */
	FoundAdapter adapter;
	/**
	 * 摇一摇
	 */
	SensorExample sensor;
	/**
	 * 查找结果列表
	 */
	ListView list;
	/**
	 * 查找结果列表布局容器
	 */
	LinearLayout layout_container;
	/**
	 * 动画
	 */
	Animation anim_thanslate;
	/**
	 * 摇一摇提示
	 */
	TextView tv_title;
	/**
	 * 进度条
	 */
	ProgressBar  probar_circle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake ,-123456781);
		
		// The adapter must exist before any reply arrives, since the handler calls setData on it;
		// list was assigned in initialBtns.
		adapter = new FoundAdapter(this);
		list.setAdapter(adapter);
		
	
	}

	public void myClickHandler(View target){}

	@Override
	public void initialBtns() {
		tv_title = (TextView) findViewById(R.id.shake_tv_title);
		tv_title.setText("查找您的朋友跟人脉?\n一起晃一晃 !");
		
		// The sensor is created here and listens only while the page is in front, from onResume to
		// onPause.
		sensor = new SensorExample(this);
		list = (ListView) findViewById(R.id.shake_list);
		layout_container = (LinearLayout) findViewById(R.id.shake_layout_container);
		anim_thanslate = AnimationUtils.loadAnimation(this, R.anim.translate_alpha);
		probar_circle = (ProgressBar) findViewById(R.id.shake_probar_circle);
	}

	@Override
	public void initialListener() {
		sensor.setOnShakeListener(new SensorExample.OnShakeListener() {
			
			public void onShake() {
				probar_circle.setVisibility(View.VISIBLE);
				layout_container.setVisibility(View.GONE);
				tv_title.setText("正在搜索同时晃一晃的人");
				
				// The uid comes from UserInfo and the value 5 is passed unchanged; the result goes
				// into the inherited params field.
				params = PingRequests.pingShake(UserInfo.getUid(This), 5);
				runHttpPure(params, new HttpCallBack() {
					
					public void callBack(String result) {
						// The raw reply is wrapped as message 1, the only code the handler checks,
						// so parsing and view updates happen in dispatchMessage rather than inside
						// the HTTP callback.
						responseHandler.sendMessage(responseHandler.obtainMessage(1, result));
					}
				});
			}
		});
		
		anim_thanslate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Clears the finished translate_alpha animation from the container so it stays in
				// its ending visible state.
				layout_container.clearAnimation(); 
				showLog("clearAnimation");
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent();
				intent.setClass(This, FriendActivity.class);
				
				// The row position indexes jarray directly because the adapter's rows are built
				// from the same array; the uid is sent as a one-element String array under "ARGS".
				String ohter_uid = jarray.optJSONObject(position).optString("uid");
				intent.putExtra("ARGS", new String[]{
						ohter_uid});
				
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void handleLastActivity() {
		discardProgress();
	}
	
	/**
	 * 响应队列
	 */
	@Override
	protected void handleResponse() {
		// A Handler built without a Looper is bound to the looper of the thread running this
		// method, so dispatchMessage runs there.
		responseHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				if(msg.what==1){
					probar_circle.setVisibility(View.INVISIBLE);
					
					String  response = (String) msg.obj;
					// The reply "0" counts as failure just like null; anything else is parsed into
					// a JSON array.
					if(response!=null&&!response.equals("0")){ // 查询成功
						//转成数组
						jarray = MjsonFormat.formatSimpleArray(response); 
						// A parse that yields null or an empty array shows the same no-result
						// text, and the container stays hidden.
						if(jarray==null||jarray.length()==0){
							tv_title.setText("没有找到任何结果");
						}else{
							tv_title.setText("找到如下人员:"); 
							adapter.setData(jarray);
							adapter.notifyDataSetChanged();
							// The list height is recomputed from its rows before the container is
							// shown, so all found people appear without the list scrolling.
							MActivity.setListViewHeightBasedOnChildren(list);
							layout_container.startAnimation(anim_thanslate);
							layout_container.setVisibility(View.VISIBLE);
						}
					}else{
						tv_title.setText("没有找到任何结果");
					}
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sensor.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensor.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sensor.stop();
	}
	
	/**
	 * 设置标题
	 */
	@Override
	protected void initHeader(View header1, View header2,View headerCustomer,LinearLayout sect_header) {
		super.initHeader(header1, header2, headerCustomer , sect_header );
		
		header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow);
		Button btn_title = (Button) findViewById(R.id.header2_title);
		btn_title.setText("晃一晃"); 
	}
	
	/**
	 * 适配器
	 *
	 */
	class FoundAdapter
	extends RootAdapter
	{
		
		public FoundAdapter(RootActivity context) {
			super(context);
		}
		
		@Override
		public void initData() {
			super.initData();
		}
		
		public int getCount() {
			// Reports zero rows until isInit is true, so getView is never asked for rows before
			// data is set.
			return isInit()? jarray.length() : 0; 
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A new row is inflated only when none is recycled; its three views are cached in a
			// Holder tag so reused rows skip findViewById.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.item_shake, null);
				holder.portrait = (ImageView) convertView.findViewById(R.id.item_shake_portrait);
				holder.name = (TextView) convertView.findViewById(R.id.item_shake_name);
				holder.position = (TextView) convertView.findViewById(R.id.item_shake_position);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			// Each row reads its fields by position; optString gives an empty string for a missing
			// key.
			handlerIconList(holder.portrait,jarray.optJSONObject(position).optString("face"));
			holder.name.setText(jarray.optJSONObject(position).optString("uname"));
			// For position "Engineer" and no company, the line reads "Engineer - ".
			String postion = jarray.optJSONObject(position).optString("position")
					+ " - " + jarray.optJSONObject(position).optString("company");
			holder.position.setText(postion);
			return convertView;
		}

		
		class Holder {
			ImageView portrait;
			TextView name;
			TextView position;
		}
	}

}
