package jp.gr.java_conf.chronogabor;

/**
 * Carries an IabResult; the exception message is taken from that result's getMessage().
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * 約束されたIabResultのExceptionを構築します。
     *
     * @param r 想定されたIabResult。
     */
    public IabException(IabResult r) {
        this(r,null);
    }

    /**
     * 不測の事態により、インジェクトすることのできない中で、Exceptionが発生しています。
     *
     * @param response レスポンスコードです。
     * @param message メッセージです。
     */
    public IabException(int response, String message) {
        // Wraps the response code and message in a new IabResult.
        this(new IabResult(response, message));
    }

    /**
     * 約束されたIabResultのExceptionを構築します。
     *
     * @param r 想定されたIabResult。
     * @param cause 原因は、例外です。
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(),cause);
        mResult = r;
    }

    /**
     * 不測の事態により、インジェクトすることのできない中で、Exceptionが発生しています。
     *
     * @param response レスポンスコードです。
     * @param message メッセージです。
     * @param cause 原因は、例外です。
     */
    public IabException(int response, String message, Exception cause) {
        // Same as the IabResult form, with a cause chained on.
        this(new IabResult(response, message), cause);
    }

    /** IabResultを返します。 */
    public IabResult getResult() { return mResult; }
}
