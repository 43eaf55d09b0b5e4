/*
 * Declares a no-argument callback that implementers fill with code to run later.
 */
package cc.ralvifen.zlin.hibuzz.util.callback;

public interface AlertDialogCallBack {
    public abstract void callBack();
}
