/*
 * Shows the user's notifications in a list and reloads them from the server each time the screen
 * resumes. onCreate binds the list and its click listener, and onResume calls refreshViews.
 * refreshViews checks connectivity, shows a progress dialog only on the first load, and asks
 * PacerAPI for notifications. On success the JSON is parsed with unknown fields ignored, and the
 * list is bound or refilled on the UI thread. A parse error or a null result goes to the same
 * failure path as a network failure, which logs, shows a toast and shows the empty view.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.adapter.NotificationsItemsAdapter;
import com.ixvorix.pacer.model.Notification;
import com.ixvorix.pacer.networking.NotificationsResponse;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;

import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class NotificationsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	ListView list;
	List<Notification> notifications;
	NotificationsItemsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshViews();
	}

	@Override
	protected void initViews() {
		super.initViews();
		list = (ListView) findViewById(R.id.log_list);
		list.setOnItemClickListener(this);
	}

	private void refreshViews() {
		if (!Utilities.isNetworkConnected(this)) {
			toast("You are not connected to the internet");
			return;
		}
		final AlertDialog dialog = getProgressDialog();
		// The blocking dialog appears only while no adapter exists, so refreshes on later resumes
		// update the list without covering the screen.
		if (adapter == null)
			dialog.show();
		PacerAPI.getNotifications(this, new OnWebApiListener() {
			@Override
			public void onSuccess(Object object, String result) {
				hideAlertDialog(dialog);
				final ObjectMapper objectMapper = new ObjectMapper();
				objectMapper.configure(
						DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
						false);
				try {
					// The parsed list replaces the field; an existing adapter takes its items.
					if (object != null && (notifications = objectMapper
							.readValue(result, NotificationsResponse.class).response_data) != null) {
						// Views may only be changed on the UI thread, so binding and the
						// empty-view toggle are posted through runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A response that parses to an empty list, such as response_data
								// of [], still reaches this point and shows the empty view.
								if (notifications == null
										|| notifications.size() < 1) {
									findViewById(R.id.noActivity)
											.setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.noActivity)
											.setVisibility(View.GONE);
								}
								if (adapter == null)
									adapter = new NotificationsItemsAdapter(
											NotificationsActivity.this,
											R.layout.item_notification,
											notifications);
								else {
									adapter.clear();
									adapter.addAll(notifications);
									adapter.notifyDataSetChanged();
								}
								list.setAdapter(adapter);

							}
						});
					} else
						throw new Exception("Unknown Exception");
				} catch (Exception e) {
					// Parse errors and null responses are handled as a failed load.
					MyLog.e(NotificationsActivity.class.getSimpleName(),
							e.getMessage());
					// Routing exceptions into onFailed gives parse errors and null objects the
					// same toast and empty view as a network failure.
					onFailed(e.getMessage());
				}
			}

			@Override
			public void onFailed(String errorMsg) {
				MyLog.e(NotificationsActivity.class.getSimpleName(), errorMsg);
				toast("Data Loading failed");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.noActivity).setVisibility(
								View.VISIBLE);
					}
				});
				hideAlertDialog(dialog);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long l) {
		// Forwards a tap anywhere on the row to the row's expand/collapse view, so the whole row
		// toggles the way that control does.
		view.findViewById(R.id.item_notification_expand_collapse).performClick();
	}
}
