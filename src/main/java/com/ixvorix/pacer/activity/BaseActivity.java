package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.ixvorix.pacer.R;

/**
 * Base for the screens with an action bar: the up button goes back, and progress dialogs are
 * built for the caller to show.
 */
public class BaseActivity extends BaseBaseActivity {

    /**
     * Subclasses call it after setContentView and look up their views after super.initViews().
     */
    protected void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reached only when neither the screen nor a fragment handled the up button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    protected AlertDialog getProgressDialog() {
        return getProgressDialog("Loading", "Please wait");
    }

    /**
     * The dialog is built but not shown; callers decide whether to show it.
     */
    protected AlertDialog getProgressDialog(String title, String message) {
        return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light)).setMessage(message).setTitle(title).setCancelable(true).create();
    }

    protected void hideAlertDialog(AlertDialog dialog) {
        hideDialog(dialog);
    }
}
