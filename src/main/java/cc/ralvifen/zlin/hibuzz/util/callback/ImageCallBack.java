package cc.ralvifen.zlin.hibuzz.util.callback;

import android.graphics.drawable.Drawable;

/**
 * 图片加载的回调函数
 */

public interface ImageCallBack {
//    用callBack命名
    public abstract void callBack(Drawable drawable);
}
