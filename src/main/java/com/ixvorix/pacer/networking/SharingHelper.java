/*
 * Shares a text in two ways. publishStoryOnFacebook posts a message, picture and link to the
 * active session's feed through the Graph API and reports the result asynchronously.
 * publishStoryOnTwitter picks an installed app whose package name contains "twitter" and starts it
 * for a result. Outcomes reach the listener given to the constructor.
 */
package com.ixvorix.pacer.networking;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Posts a story to the user's Facebook feed, or hands a text to an installed Twitter app; the
 * outcome goes to the OnSharingHelperResult.
 */
public class SharingHelper {

    public interface OnSharingHelperResult {
        void onFacebookShareSuccess(String postId);

        void onFacebookNullSession();

        void onFacebookError(String error);

        void onFacebookPermissionRequired();

        void onTwitterShareSuccess();

        void onTwitterShareFailed();
    }

    private Activity activity;
    private OnSharingHelperResult listener;

    public SharingHelper(Activity activity, OnSharingHelperResult listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void publishStoryOnFacebook(String message, String picture, String link) {
        Session session = Session.getActiveSession();
        // With no active session, nothing is sent and only onFacebookNullSession is called; the
        // session is not opened here.
        if (session == null) {
            listener.onFacebookNullSession();
            return;
        }
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("picture", picture);
        params.putString("link", link);
        new Request(session, "me/feed", params, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // Runs when the request completes: an error reports its message, otherwise the new
                // post's id is read from the id property of the returned graph object.
                if (response.getError() != null) {
                    listener.onFacebookError(response.getError().getErrorMessage());
                } else {
                    listener.onFacebookShareSuccess((String) response.getGraphObject().getProperty("id"));
                }
            }
        }).executeAsync();
    }

    /**
     * The result comes back to the activity's onActivityResult under requestCode.
     */
    public void publishStoryOnTwitter(String message, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Among the activities that accept plain text, the first whose package name contains
        // twitter in any letter case is targeted by explicit class name, so no chooser is shown.
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.toLowerCase().contains("twitter")) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                activity.startActivityForResult(intent, requestCode);
                return;
            }
        }
        // When no app matches, onTwitterShareFailed is called at once, on the caller's thread.
        listener.onTwitterShareFailed();
    }
}
