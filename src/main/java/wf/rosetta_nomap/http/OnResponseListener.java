package wf.rosetta_nomap.http;

import android.net.Uri;

/**
 * Callback for the outcome of a request.
 */
public interface OnResponseListener {
    /**
     * If request has been successfully executed, this method will be called.
     *
     * @param uri          Request Uri
     * @param result       Returned object
     * @param uniqueId     Unique identifier for request
     */
    void onRequestSuccess(Uri uri, Object result, Object uniqueId);

    /**
     * If request has failed to executed, this method will be called.
     *
     * @param uri        Request Uri
     * @param msg        Failed message
     * @param uniqueId   Unique identifier for request
     */
    void onRequestFailed(Uri uri, String msg, Object uniqueId);
}
