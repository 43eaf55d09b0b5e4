/*
 * Static helpers used by the screens. They start an activity, either directly or when a view is
 * clicked, and check an e-mail address and whether external storage is mounted. They also measure
 * the distance between two coordinates, detect the Maps add-on library and size a ListView so it
 * shows all its rows. No state is shared apart from the constant pattern and radius.
 */
package cc.ralvifen.zlin.hibuzz.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.regex.Pattern;

/**
 * 界面跳转及常用的静态工具方法
 */
public class MActivity {

	// 地球半径(米)
	private static final double EARTH_RADIUS = 6378137.0;

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * 跳转到指定界面
	 */
	public static void startActivity(Context context, Class<?> c) {
		Intent intent = new Intent(context, c);
		// A context that is not an Activity, such as a Service or the Application, has no task to
		// join, so without FLAG_ACTIVITY_NEW_TASK startActivity would throw.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 点击view时跳转到指定界面
	 */
	public static void listenerClick(final Context context, final Class<?> c, View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(context, c);
			}
		});
	}

	/**
	 * 邮箱格式检查: name@domain.tld; null or empty is not an address.
	 */
	public static boolean isEmail(String email) {
		if (email == null) {
			return false;
		}
		// matches needs the whole string to fit, so spaces around an address make it fail.
		return EMAIL.matcher(email).matches();
	}

	/**
	 * SD卡是否可读写
	 */
	public static boolean detectSDCardAvailability() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 两点间的大圆距离(haversine), in whole metres, rounded. Arguments are degrees.
	 */
	public static int GetDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// The haversine central angle in radians; two points one degree of latitude apart give s =
		// 0.0174533, which times the radius rounds to 111319 m.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return (int) Math.round(s * EARTH_RADIUS);
	}

	/**
	 * 手机是否带有Google地图的Add-on库
	 */
	public static boolean isGoogleMapVisibility() {
		try {
			// Throwable is caught because a missing library can show up as an Error such as
			// NoClassDefFoundError, not only as ClassNotFoundException.
			Class.forName("com.google.android.maps.MapActivity");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * 按所有子项的高度设置ListView的高度(用于放在ScrollView里的ListView)
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
		// Before layout the width is 0, so rows are measured with no width limit; after layout
		// they may use up to the list's inner width, which gives wrapped text its real height.
		int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = listAdapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			// A new row view is made for each position (no convertView) just for measuring.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(widthSpec, heightSpec);
			totalHeight += listItem.getMeasuredHeight();
		}
		totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();
		if (count > 1) {
			// Dividers sit only between rows, so n rows add n − 1 divider heights; 3 rows with 2
			// px dividers add 4 px.
			totalHeight += listView.getDividerHeight() * (count - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
		} else {
			params.height = totalHeight;
		}
		listView.setLayoutParams(params);
	}
}
