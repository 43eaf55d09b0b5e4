/*
 * Base for the list adapters: it keeps the activity, an inflater and the data passed to setData,
 * either a JSONArray or a JSONObject. Row images load on ThreadExecutorHelper workers through
 * HttpImageHelper and are cached as weak references keyed by position or URL. With SD support on,
 * they are also kept as JPEG files under MainActivity.imgRoot. Results are posted back through
 * adapterHandler only if the view's tag still names the same request. OSListener runs a footer
 * callback when scrolling stops on the last item, then ignores further stops until one second
 * after that callback returns.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.main.MainActivity;
import cc.ralvifen.zlin.hibuzz.u.tool.HttpImageHelper;
import cc.ralvifen.zlin.hibuzz.u.tool.ThreadExecutorHelper;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.callback.ListFooterCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RootAdapter extends BaseAdapter {
	
	public static final Object deamon = new Object();
	public static long deamonFlag = 0l;
	
	/**
	 * Read once in the constructor; it decides whether images are looked up in and written to
	 * files.
	 */
	boolean sdSupport = false;
	
	/**
	 * With weak references, drawables can be collected once no view uses them, so a cache hit
	 * needs both a map entry and a live referent.
	 */
	protected HashMap<Integer,WeakReference<Drawable>> imageRefs = new HashMap<Integer, WeakReference<Drawable>>();
	/**
	 * Synchronized because worker threads put entries while the UI thread reads them.
	 */
	protected Map<String,WeakReference<Drawable>> imageUrlRefs = Collections.synchronizedMap(new HashMap<String, WeakReference<Drawable>>());
	
	private boolean isInit = false;
	/**
	 * Created on the constructing thread; worker threads post image results back to that thread
	 * through it.
	 */
	protected Handler adapterHandler = new Handler();
	
	public boolean isInit() {
		return isInit;
	}

	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}
	
	/**
	 * initData runs before isInit turns true, so data preparation sees the adapter as not yet
	 * initialised.
	 */
	public void setData(JSONObject jObject) {
		this.jObject = jObject;
		initData();
		setInit(true);
	}
	
	public void setData(JSONArray array) {
		this.array = array;
		initData();
		setInit(true);
	}
	
	protected RootActivity context;
	
	protected LayoutInflater inflater;
	
	protected JSONArray array;
	
	protected JSONObject jObject;
	
	public RootAdapter(RootActivity context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		sdSupport = MActivity.detectSDCardAvailability();
	}
	
	@Override
	public Object getItem(int index) {
		// Returns the index itself, not the JSON item; subclasses read array directly.
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	/**
	 * Hook for subclasses, called by both setData overloads; empty here.
	 */
	public void initData() {
		
	}
	
	/**
	 * <p>处理列表图片(内存缓存, 以位置为键)</p>
	 * @param position
	 * @param image
	 * @param url
	 */
	
	public void handlerIconList(final int position,final View image,final String url) {
		// The tag records which position the view now shows, so that a late result for another
		// position is not drawn on a recycled view.
		image.setTag(position);
		final WeakReference<Drawable> thisRef = imageRefs.get(position);
		if(thisRef != null && thisRef.get() != null) {
			image.setBackgroundDrawable(thisRef.get());
		} else {
			ThreadExecutorHelper.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					Bitmap headBitmap = HttpImageHelper.getBitmap(url);
					if(headBitmap!=null) {
						final BitmapDrawable bitDrawable = new BitmapDrawable(context.getResources(), headBitmap);
						imageRefs.put(position,new WeakReference<Drawable>(bitDrawable));
						// The drawable is cached even when the view has moved on, so a later bind
						// of this position hits the cache.
						if(position == (Integer)image.getTag())
							adapterHandler.post(new Runnable() {
								@Override
								public void run() {
									image.setBackgroundDrawable(bitDrawable);
								}
							});
					}
				}
			});
		}
	}
	
	/**
	 * <p>处理列表图片(带有缓存机制[受SD开关控制])</p>
	 * @param image
	 * @param url
	 * 
	 * @param defaultIcon 预加载图片
	 */
	
	public void handlerIconList(final View image,final String url,final int defaultIcon) {
		// The URL tag plays the same role as the position tag in the overload above.
		image.setTag(url);
		final WeakReference<Drawable> thisRef = imageUrlRefs.get(url);
		if(thisRef != null && thisRef.get() != null) {
			image.setBackgroundDrawable(thisRef.get());
		} else {
			// 搜索SD路径 .jpg 文件 找到则直接使用 (开关控制) 
			if(sdSupport) {
				// The file name is imgRoot plus the URL's hashCode plus ".jpg", the same name the
				// worker writes below.
				final int hash = url.hashCode();
				File file = new File(MainActivity.imgRoot + hash + ".jpg");
				// A file hit sets the background and returns without filling the memory cache or
				// starting a download.
				if(file.exists()) {
					image.setBackgroundDrawable(Drawable.createFromPath(file.getPath()));
					return;
				}
			}
			// A defaultIcon of 0 means no placeholder is set.
			if(defaultIcon != 0) {
				image.setBackgroundResource(defaultIcon);
			}
			ThreadExecutorHelper.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					Bitmap headBitmap = HttpImageHelper.getBitmap(url);
					if(headBitmap!=null) {
						if(sdSupport) {
							/* 先将缓存写入本地 */
							final int hash = url.hashCode();
							File file = new File(MainActivity.imgRoot + hash + ".jpg");
							// An existing file is not overwritten. A failed write deletes the file
							// so the existence check never finds a partial image.
							if(!file.exists()) {
								try (FileOutputStream fOut = new FileOutputStream(file)) {
									headBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
									fOut.flush();  
								} catch (Exception e) {
									context.showError(e);
									file.delete();
								}
							}
						}
						final BitmapDrawable bitDrawable = new BitmapDrawable(context.getResources(), headBitmap);
						imageUrlRefs.put(url,new WeakReference<Drawable>(bitDrawable));
						// The tag is compared on the worker thread; only the view update is posted
						// to adapterHandler.
						if(url.equals((String)image.getTag()))
							adapterHandler.post(new Runnable() {
								@Override
								public void run() {
									image.setBackgroundDrawable(bitDrawable);
								}
							});
					}
				}
			});
		}
	}
	
	/**
	 * <p>处理列表图片(带有缓存机制[受SD开关控制])</p>
	 * @param image
	 * @param url
	 */
	
	public void handlerIconList(final View image,final String url) {
		// Same as the overload above, with no placeholder.
		handlerIconList(image,url,0);
	}
	
	/**
	 * Scroll listener for paging. Its gate flag canInto belongs to the adapter, so all OSListeners
	 * of one adapter share it.
	 */
	public class OSListener implements AbsListView.OnScrollListener {
		ListFooterCallBack listFooterCallBack;
		public OSListener(ListFooterCallBack listFooterCallBack) {
			this.listFooterCallBack = listFooterCallBack;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// The last visible position equalling count - 1 means the list is at the
					// bottom. canInto is cleared before the thread starts, so idle events before
					// the timer fires do nothing.
					if(canInto && view.getLastVisiblePosition() == view.getCount()-1) {
						canInto = false;
						new Thread() {
							public void run() {
								// The callback runs on this new thread, not on the UI thread.
								listFooterCallBack.callBack();
								new Timer().schedule(new TimerTask() {
									@Override
									public void run() {
										canInto = true;
									}
								}, 1000);
							}
						}.start();
					}
					break;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}
	/**
	 * Gate for OSListener: false from the moment a footer load starts until one second after its
	 * callback returns.
	 */
	boolean canInto = true;
	@Override
	public abstract int getCount();
	@Override
	public abstract View getView(int position, View view, ViewGroup viewgroup);
	
}
