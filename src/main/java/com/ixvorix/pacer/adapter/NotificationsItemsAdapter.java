/*
 * Binds Notification objects to list rows and caches each row's views in a Holder stored as the
 * view's tag. Expanded state lives in a map keyed by list position, so the state follows the
 * position, not the notification, if the list changes. Clicking the arrow flips that position's
 * entry and redraws only the clicked row.
 */
package com.ixvorix.pacer.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.Notification;

import java.util.List;

/**
 * Notification rows; the expand/collapse image shows or hides the details, and each position keeps
 * its state when rows are recycled.
 */
public class NotificationsItemsAdapter extends ArrayAdapter<Notification> {
	private int resourceId;
	private Context context;
	private List<Notification> items;
	/**
	 * Positions that were never toggled read as false, so every row starts collapsed.
	 */
	private SparseBooleanArray expanded = new SparseBooleanArray();

	public NotificationsItemsAdapter(Context context, int resource, List<Notification> objects) {
		super(context, resource, objects);
		items = objects;
		resourceId = resource;
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a new row needs its views looked up; a recycled row already carries its Holder as
		// its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resourceId, null);

			Holder holder = new Holder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.item_notification_tv_title);
			holder.tvBody = (TextView) convertView.findViewById(R.id.item_notification_tv_body);
			holder.tvDetails = (TextView) convertView.findViewById(R.id.item_notification_tv_details);
			holder.ivExpandCollapse = (ImageView) convertView.findViewById(R.id.item_notification_expand_collapse);
			convertView.setTag(holder);
		}

		Notification item = items.get(position);
		final Holder holder = (Holder) convertView.getTag();
		holder.tvTitle.setText(item.title);
		holder.tvBody.setText(item.body);
		holder.tvDetails.setText(item.details);
		// The expanded state must be applied again on every bind, since a recycled row may still
		// show the details of the position it showed before.
		showExpanded(holder, expanded.get(position));

		// Set on every call, so a recycled row toggles the position it now shows.
		holder.ivExpandCollapse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: the first click on position 4 stores true, shows the details and turns
				// the arrow to 180 degrees; a second click stores false and hides them again.
				expanded.put(position, !expanded.get(position));
				showExpanded(holder, expanded.get(position));
			}
		});
		return convertView;
	}

	/**
	 * The image is turned upside down while the details are shown.
	 */
	private void showExpanded(Holder holder, boolean isExpanded) {
		holder.tvDetails.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		holder.ivExpandCollapse.setRotation(isExpanded ? 180 : 0);
	}

	@Override
	public int getCount() {
		// Counts the list passed to the constructor, the same list ArrayAdapter was given, so
		// changes to it appear after notifyDataSetChanged.
		return items.size();
	}


	@Override
	public Notification getItem(int position) {
		return items.get(position);
	}

	class Holder {
		public TextView tvTitle;
		public TextView tvBody;
		public TextView tvDetails;
		public ImageView ivExpandCollapse;
	}
}
