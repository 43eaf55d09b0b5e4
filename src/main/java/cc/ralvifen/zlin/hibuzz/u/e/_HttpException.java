package cc.ralvifen.zlin.hibuzz.u.e;

/**
 * Checked exception for a failed HTTP request. Callers catch it apart from other exceptions to
 * report a network failure instead of a parse failure.
 */
public class _HttpException extends Exception {

    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -8678972947053522037L;

    public _HttpException() {
        super();
    }

    /**
     * Create a new <code>_HttpException</code> with the detailed message given.
     *
     * @param detailMessage the detailed message;
     */
    public _HttpException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Construct an <code>_HttpException</code> with the detailed message and
     * the cause given.
     *
     * @param detailMessage the detailed message
     * @param throwable     the cause
     */
    public _HttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Construct an <code>_HttpException</code> with the cause given.
     *
     * @param throwable the cause
     */
    public _HttpException(Throwable throwable) {
        super(throwable);
    }

}
