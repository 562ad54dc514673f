/*
 * Binds Run objects to rows showing start time, distance and duration, and reuses each row's views
 * through a Holder stored as the view's tag. getCount and getItem read the runs field rather than
 * ArrayAdapter's own list, so the rows follow whatever list that field holds.
 */
package com.ixvorix.pacer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.utils.Utilities;

import java.util.List;

/**
 * Runs of one day: start time, distance and duration.
 */
public class RunHistoryItemsAdapter extends ArrayAdapter<Run> {
	private int resourceId;
	private Context context;
	/**
	 * Callers may swap the list and then call notifyDataSetChanged.
	 */
	public List<Run> runs;

	public RunHistoryItemsAdapter(Context context, int resource, List<Run> objects) {
		super(context, resource, objects);
		runs = objects;
		resourceId = resource;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resourceId, null);

			Holder holder = new Holder();
			holder.tvTime = (TextView) convertView.findViewById(R.id.item_run_history_tv_time);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.item_run_history_tv_distance);
			holder.tvDuration = (TextView) convertView.findViewById(R.id.item_run_history_tv_duration);
			convertView.setTag(holder);
		}

		// This is the overridden getItem, so the run comes from the runs field.
		Run run = getItem(position);
		Holder holder = (Holder) convertView.getTag();
		// startTime is in seconds.
		holder.tvTime.setText(Utilities.getTime(run.getStartTime() * 1000L, "hh:mma").toUpperCase());
		holder.tvDistance.setText(run.getFormattedDistance() + " km");
		holder.tvDuration.setText(run.getFormattedDuration());
		return convertView;
	}

	@Override
	public int getCount() {
		return runs.size();
	}


	@Override
	public Run getItem(int position) {
		return runs.get(position);
	}

	class Holder {
		public TextView tvTime;
		public TextView tvDistance;
		public TextView tvDuration;
	}
}
