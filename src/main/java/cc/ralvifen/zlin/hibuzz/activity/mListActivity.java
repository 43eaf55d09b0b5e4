/*
 * Lists the app's screens on a test page and opens the one tapped. The list view is created in
 * code and filled from the args labels through an ArrayAdapter. The click handler maps each row
 * position to an activity with a switch, so label order and case numbers must match.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.main.MainActivity;
import cc.ralvifen.zlin.hibuzz.util.MActivity;

/**
 * 测试界面列表
 */
public class mListActivity extends SectActivity{

	/**
	 * There are 21 labels, positions 0 to 20; each index must equal the switch case that opens the
	 * matching screen.
	 */
	String[] args = new String[]{
			"导航页面",	 //0
			"app entry",	//1
			"主页面",		//2
			"会议详情",		//3
			"会议列表",  	//4
			"个人信息", 	//5
			"登陆", 		//6
			"注册", 		//7
			"直播",		 	//8
			"我的私信",		//9
			"聊天", 		//10
			"晃一晃",		//11
			"好友信息", 	//12
			"反馈", 		//13
			"设置", 		//14
			"密码维护",	 	//15
			"反馈活动",		//16
			"我的活动列表",  	//17
			"第三方登陆", 	//18
			"反馈列表",		//19
			"地图测试"
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in code instead of loaded from a layout, so initialBtns has no views to look up.
		ListView list = new ListView(This);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, args);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is the label's index in args; for example, tapping "晃一晃" at
				// position 11 opens ShakeActivity.
				switch (position) {
				case 0:
					MActivity.startActivity(This, MainActivity.class);
					break;
				case 1:
					MActivity.startActivity(This, AppEntryActivity.class); 
					break;
				case 2:
					MActivity.startActivity(This, PrimaryActivity.class); 
					break;
				case 3:
					MActivity.startActivity(This, MeetingDetailsActivity.class); //会议详情
					break;
				case 4:
					MActivity.startActivity(This, MeetingListActivity.class); //会议列表
					break;
				case 5:
					MActivity.startActivity(This, PersonalInfoActivity.class); //个人信息
					break;
				case 6:
					MActivity.startActivity(This, LoginActivity.class); 
					break;
				case 7:
					MActivity.startActivity(This, Register1Activity.class); 
					break;
				case 8:
					MActivity.startActivity(This, LiveBroadCastActivity.class); 
					break;
				case 9:
					MActivity.startActivity(This, MinesMainActivity.class); 
					break;
				case 10:
					MActivity.startActivity(This, ChatActivity.class); 
					break;
				case 11:
					MActivity.startActivity(This, ShakeActivity.class); 
					break;
				case 12:
					MActivity.startActivity(This, FriendActivity.class); 
					break;
				case 13:
					MActivity.startActivity(This, FeedbackActivity.class); 
					break;
				case 14:
					MActivity.startActivity(This, SettingActivity.class); 
					break;
				case 15:
					MActivity.startActivity(This, PasswordMaintainActivity.class); 
					break;
				case 16:
					MActivity.startActivity(This, FeedbackActionActivity.class); 
					break;
				case 17: //我的活动列表
					MActivity.startActivity(This, MeetingListMineActivity.class);
					break;
				case 18: //第三方登陆
					MActivity.startActivity(This, LoginThirdActivity.class);
					break;
				case 19: //我的反馈列表
					MActivity.startActivity(This, FeedbackListActivity.class);
					break;
				case 20: //map
					MActivity.startActivity(This, MeetingMapActivity.class);
					break;
				// Any position without a case does nothing.
				default:
					break;
				}
			}
			
			
		});
		// The list fills the whole page and is set as the content only after its adapter and click
		// listener are attached.
		setContentView(list);
	}

	public void myClickHandler(View target){}

	@Override
	public void initialBtns() {}
	
}
