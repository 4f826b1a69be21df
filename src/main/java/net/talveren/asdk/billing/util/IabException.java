package net.talveren.asdk.billing.util;

/**
 * Thrown by IabHelper's synchronous calls when the store's billing service cannot answer.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.toString());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
