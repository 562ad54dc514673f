/*
 * Receives a request's decoded data with its raw text, or an error.
 */
package com.ixvorix.pacer.networking;

public interface OnWebApiListener {
    void onSuccess(Object data, String rawData);

    void onFailed(String error);
}
