package net.talveren.android.tracker.ad;

import net.talveren.android.tracker.device.AdErrorCode;

/**
 * A failed ad request and the error code reported for it.
 */
public final class AdException extends Exception {
    final AdErrorCode code;

    public AdException(String message, AdErrorCode code) {
        super(message);
        this.code = code;
    }

    public AdException(Throwable cause, AdErrorCode code) {
        super(cause);
        this.code = code;
    }

    public final AdErrorCode getErrorCode() {
        return code;
    }
}
