/*
 * Receives each finished request's outcome.
 */
package com.ralnodor.tools.nettools;

/**
 * Result of a request, called on the main thread.
 */
public interface NetCallBack {

    /**
     * @param result the response body, or for a download the saved file's path
     */
    void onSuccess(String result);

    /**
     * Gets the last attempt's exception text.
     */
    void onFailure(String message);
}
