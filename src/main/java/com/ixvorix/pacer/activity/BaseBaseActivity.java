/*
 * Supplies shared activity behaviour: analytics tracking tied to onStart and onStop, and saving
 * and restoring PacerAPI cookies with the instance state. It also offers helpers for progress
 * dialogs, toasts and alert messages. hideDialog, toast and showAlertMessage post their work with
 * runOnUiThread, so they can be called from network callbacks. Every helper catches exceptions
 * raised while building or showing its dialog or toast.
 */
package com.ixvorix.pacer.activity;

import android.support.v7.app.AppCompatActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.networking.PacerAPI;
import com.google.analytics.tracking.android.EasyTracker;

public class BaseBaseActivity extends AppCompatActivity {
    private AlertDialog progressDialog;

    @Override
    protected void onStart() {
        // Tracking starts before super.onStart and stops after super.onStop, bracketing the time
        // the activity is visible.
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cookies travel in the same bundle as the view state; onRestoreInstanceState runs only
        // when a saved bundle exists, so restoreCookies gets it back here.
        PacerAPI.saveCookies(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PacerAPI.restoreCookies(this, savedInstanceState);
    }

    /**
     * Builds and shows the dialog on the calling thread and returns it, or returns null if
     * building fails; the user can cancel the dialog.
     */
    protected AlertDialog showProgressDialog() {
        AlertDialog dialog = null;
        try {
            dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light)).setMessage("Please wait").setTitle("Loading").setCancelable(true).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    protected AlertDialog showProgressDialog(String title, String message) {
        AlertDialog dialog = null;
        try {
            // A null title or message falls back to the defaults used by the no-argument version.
            dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light)).setMessage(message == null ? "Please wait" : message).setTitle(title == null ? "Loading" : title).setCancelable(true).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    protected void hideDialog(final AlertDialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or already dismissed dialog is skipped, so calling this twice, or
                    // with the null returned by a failed showProgressDialog, has no effect.
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    protected void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception while showing the toast is swallowed, and the message is
                    // dropped.
                    Toast.makeText(BaseBaseActivity.this, message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }
        });

    }

    protected void showAlertMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(BaseBaseActivity.this, R.style.Theme_AppCompat_Light)).create();
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    // A null click listener means the OK button only closes the dialog.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", (DialogInterface.OnClickListener) null);
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void showAlertMessage(final String title, final String message, final String buttonCaption, final DialogInterface.OnCancelListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(BaseBaseActivity.this, R.style.Theme_AppCompat_Light)).create();
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonCaption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    // The button cancels the dialog, so the listener fires from it as from back press.
                    alertDialog.setOnCancelListener(listener);
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
