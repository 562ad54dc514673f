/*
 * Callback for a publish result, which receives an error string.
 */
package com.ixvorix.pacer.networking;

public interface FacebookHandler {
    void onPublish(String error);
}
