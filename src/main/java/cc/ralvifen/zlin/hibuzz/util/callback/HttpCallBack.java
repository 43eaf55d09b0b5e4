/*
 * Declares a callback that receives one String result and returns nothing.
 */
package cc.ralvifen.zlin.hibuzz.util.callback;

public interface HttpCallBack {
    //定义回调方法，用callBack命名
    public abstract void callBack(String result);

}
