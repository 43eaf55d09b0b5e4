/*
 * Declares a no-argument callback; implementers supply the action run when invoked.
 */
package cc.ralvifen.zlin.hibuzz.util.callback;

public interface ListFooterCallBack {
    public abstract void callBack();
}
