/*
 * Adapts WebApi callbacks for the server. Each reply is checked for a server error, then either
 * forwarded as its response_data payload or turned into a failure, and both outcomes reach the
 * optional listener.
 */
package com.ixvorix.pacer.networking;

import android.content.Context;

import com.ixvorix.pacer.utils.MyLog;

public class BaseWebApi extends WebApi {
    private static final String TAG = "BaseWebApi";
    private OnWebApiListener listener;

    public BaseWebApi(Context context, String requestUrl, OnWebApiListener listener) {
        super(context, requestUrl, 30L);
        this.listener = listener;
    }

    /**
     * Without a listener, results are only logged.
     */
    public BaseWebApi(Context context) {
        super(context, null, 30L);

    }

    @Override
    public void onSuccess(Object response, String rawResponse) {
        MyLog.i(TAG, "!!!!!!onSuccess=[" + response + "]");
        JsonResponseFactory responseFactory = new JsonResponseFactory(response.toString());
        // A non-null message means the server reported an error, which then takes the failure
        // path.
        String sError = PacerApiResponseFactory.checkError(responseFactory);
        if (sError != null)
            onFailed(sError);
        else if (listener != null) {
            listener.onSuccess(responseFactory.map.get("response_data"), response.toString());
        }
    }

    @Override
    public void onFailed(String error) {
        MyLog.e(TAG, "!!!!!!onFailed=[" + error + "]");
        if(listener != null)
            listener.onFailed(error);
    }

}
