/*
 * Shows a list of the user's server-side activities and opens the matching screen when one is
 * tapped. Each resume calls refreshViews. It requests the list through PacerAPI, parses the raw
 * JSON with Jackson, and fills run entries with text from the local run database. It then settles
 * each entry's numeric type and binds a LogItemsAdapter to the list on the UI thread. onItemClick
 * reads that numeric type to choose between the run summary, badge and challenge screens, so the
 * type normalization in refreshViews decides where a tap leads.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.adapter.LogItemsAdapter;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.model.ServerActivity;
import com.ixvorix.pacer.networking.GetRunResponse;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.networking.ServerActivityResponseResponse;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class ActivityLogActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds the last parsed server list; it is replaced on every successful refresh and read by
     * the UI runnable that builds the adapter.
     */
    List<ServerActivity> activities;
    ListView list;
    LogItemsAdapter adapter;
    private TextView tvNoActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_activity);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshViews();
    }

    private void refreshViews() {
        // Without a connection the screen closes at once instead of showing an empty log.
        if (!Utilities.isNetworkConnected(this)) {
            toast("You are not connected to the internet");
            finish();
            return;
        }

        final AlertDialog dialog = getProgressDialog();
        // The progress dialog shows only on the first load; later resumes refresh quietly over the
        // existing list.
        if (adapter == null) {
            dialog.show();
        }
        //Make api call to get activities
        PacerAPI.getActivities(this, new OnWebApiListener() {

            @Override
            public void onSuccess(Object response, final String rawResponseStr) {
                // UI work in this callback is posted with runOnUiThread, while the parsing below
                // runs on whatever thread delivers the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideAlertDialog(dialog);
                    }
                });

                ObjectMapper mapper = new ObjectMapper();
                // Unknown JSON fields are ignored, so extra server properties don't abort the
                // parse.
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                    false);
                try {
                    // The response object only gates the parse; the data itself comes from
                    // rawResponseStr.
                    if (response != null) {
                        ServerActivityResponseResponse serverResponse = mapper
                            .readValue(rawResponseStr, ServerActivityResponseResponse.class);
                        activities = serverResponse.response_data;

                        if (activities != null) {
                            DatabaseHelper db = DatabaseHelper.getInstance(ActivityLogActivity.this);

                            // Types: 0 = run, 1 = badge, 2 = challenge
                            for (ServerActivity serverActivity : activities) {
                                // A run is recognized by either type code 0 or the activityType
                                // text. A null activityType throws here or at the badge check,
                                // which ends in the catch and the failure toast.
                                if (serverActivity.getType() == 0 || serverActivity.activityType.equalsIgnoreCase("run")) {
                                    // Title and description are rewritten only when the run exists
                                    // locally; otherwise the server text stays, but the type is
                                    // still forced to 0.
                                    Run run = db.getRunById(serverActivity.getTargetId());
                                    if (run != null) {
                                        serverActivity.setDescription(String.format("%s km in %s",
                                            run.getFormattedDistance(),
                                            run.getFormattedDuration()));
                                        // The stored time is scaled by 1000 in long arithmetic
                                        // before formatting, so 1500 becomes 1,500,000. The date
                                        // part and the clock part are upper-cased separately.
                                        serverActivity.setTitle(String.format("Running on %s at %s", Utilities
                                            .getTime(run.getTimeAdded() * 1000L,
                                                "MMMM d, yyyy").toUpperCase(), Utilities.getTime(
                                            run.getTimeAdded() * 1000L, "hh:mma").toUpperCase()));
                                    }
                                    serverActivity.setType(0);
                                }
                                // These checks run after the run branch and override it: an entry
                                // with type 0 and activityType "badge" ends with type 1.
                                if (serverActivity.activityType.equalsIgnoreCase("badge")) {
                                    serverActivity.setType(1);
                                }
                                if (serverActivity.activityType.equalsIgnoreCase("challenge")) {
                                    serverActivity.setType(2);
                                }
                            }
                        }

                        // A null list falls through to the throw below; an empty list is still
                        // shown, with the no-activity label visible.
                        if (activities != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activities != null
                                        && activities.size() >= 1) findViewById(R.id.noActivity)
                                        .setVisibility(View.GONE);
                                    else {
                                        findViewById(R.id.noActivity).setVisibility(View.VISIBLE);
                                    }

                                    // A new adapter is created on each refresh instead of updating
                                    // the old one.
                                    adapter = new LogItemsAdapter(
                                        ActivityLogActivity.this, R.layout.item_server_activity,
                                        activities);
                                    list.setAdapter(adapter);
                                }
                            });

                            // Returning here skips the failure toast below.
                            return;
                        }
                    }
                    // A null response or null data is routed into the same catch as parse errors,
                    // so all three end with the toast and the visible no-activity label.
                    throw new Exception("Unknown Exception");
                } catch (Exception e) {
                    MyLog.e("ActivityLogActivity", e.getMessage());
                }
                toast("Unable to load data from server.");
                findViewById(R.id.noActivity).setVisibility(View.VISIBLE);
            }

            // Transport failures only hide the dialog and log the message; the list keeps whatever
            // it showed before.
            @Override
            public void onFailed(String errorMsg) {
                hideAlertDialog(dialog);
                MyLog.e("ActivityLogActivity", errorMsg);
            }
        });

    }

    @Override
    protected void initViews() {
        super.initViews();

        list = (ListView) findViewById(R.id.log_list);
        list.setOnItemClickListener(this);

        tvNoActivity = (TextView) findViewById(R.id.noActivity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's adapter is built over ServerActivity objects, so the cast holds for items
        // from this list.
        ServerActivity activity = (ServerActivity) parent.getItemAtPosition(position);
        switch (activity.getType()) {
            case 0:

                // Runs are looked up locally first; the network is used only when the local copy
                // is missing and targetId is non-empty.
                Run runModel = DatabaseHelper.getInstance(this).getRunById(activity.getTargetId());
                if (runModel != null) {
                    //Show run details
                    Intent intent = new Intent(this, RunSummaryActivity.class);
                    intent.putExtra("Run", runModel);
                    startActivity(intent);
                } else if (activity.getTargetId() != null && !activity.getTargetId().equalsIgnoreCase("")) {
                    final AlertDialog dialog = getProgressDialog();
                    dialog.show();
                    PacerAPI.getRunById(this, activity.getTargetId(), new OnWebApiListener() {

                        @Override
                        public void onSuccess(Object response, final String rawResponseStr) {
                            // Parse errors are handled as a failed fetch.
                            hideAlertDialog(dialog);
                            // This mapper keeps Jackson's default of failing on unknown
                            // properties, unlike the one in refreshViews, so an extra field ends
                            // in onFailed.
                            ObjectMapper mapper = new ObjectMapper();
                            try {
                                final GetRunResponse resp = mapper.readValue(rawResponseStr, GetRunResponse.class);
                                // When response_data is null, the dialog is hidden and nothing
                                // else happens: no screen opens and onFailed is not called.
                                if (resp.response_data != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(ActivityLogActivity.this, RunSummaryActivity.class);
                                            intent.putExtra("Run", resp.response_data);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Reusing onFailed sends a parse failure to the run history
                                // screen, the same as a network failure.
                                onFailed(e.getMessage());
                            }
                        }

                        @Override
                        public void onFailed(String errorMsg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideAlertDialog(dialog);
                                    // When the run can't be fetched, the user lands on the full
                                    // run history instead.
                                    Intent intent = new Intent(ActivityLogActivity.this, RunHistoryActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                    });
                }

                break;
            // Types 1 and 2 open their list screens without using targetId; any other type value
            // ignores the tap.
            case 1:
                startActivity(new Intent(this, BadgeActivity.class));
                break;
            case 2:
                startActivity(new Intent(this, ChallengesActivity.class));
                break;
            default:
                break;
        }
    }

}
