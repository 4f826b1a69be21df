package net.talveren.asdk.core.request;

import java.util.List;
import java.util.Map;

/**
 * What a request answers: onSuccess for a 2xx status, onFailure for any other status or, with
 * status 0, when the request could not be made.
 */
public interface OnResponseCallback<T> {

    void onSuccess(int statusCode, Map<String, List<String>> headers, T response);

    void onFailure(int statusCode, Map<String, List<String>> headers, T response);
}
