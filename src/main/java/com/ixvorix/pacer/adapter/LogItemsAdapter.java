/*
 * Binds activity-log entries into rows that show the date, time, a type prefix and a description,
 * with an icon chosen by entry type. A row is built once, with its fonts set and a Holder stored
 * in its tag. Each call then refills the text and image from the item at that position. Challenge,
 * badge and run types each set their own icon and prefix, and badges load their image from an
 * asset named after the item id.
 */
package com.ixvorix.pacer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.LogActivityItem;
import com.ixvorix.pacer.model.ServerActivity;
import com.ixvorix.pacer.utils.Utilities;

import java.util.List;

public class LogItemsAdapter extends ArrayAdapter<LogActivityItem> {
	private int resourceId;
	private Context context;
	/**
	 * Accepts a list of any LogActivityItem subtype; the adapter only reads from it.
	 */
	private List<? extends LogActivityItem> items;

	public LogItemsAdapter(Context context, int resource, List<? extends LogActivityItem> objects) {
		// The cast lets a list of a subtype reach ArrayAdapter<LogActivityItem>.
		super(context, resource, (List<LogActivityItem>) objects);
		items = objects;
		resourceId = resource;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}


	@Override
	public LogActivityItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resourceId, null);

			Holder holder = new Holder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_log_image);
			holder.tvDate = (TextView) convertView.findViewById(R.id.item_log_tv_date);
			holder.tvTime = (TextView) convertView.findViewById(R.id.item_log_tv_time);
			holder.tvPrefix = (TextView) convertView.findViewById(R.id.item_log_tv_prefix);
			holder.tvDescription = (TextView) convertView.findViewById(R.id.item_log_tv_description);

			// Typefaces are created only when a row is first inflated, not on each bind, and
			// recycled rows keep them.
			holder.tvDate.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bol.ttf"));
			holder.tvTime.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bol.ttf"));
			holder.tvDescription.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bol.ttf"));
			holder.tvPrefix.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Reg.ttf"));
			((TextView)convertView.findViewById(R.id.sep1)).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Reg.ttf"));
			
			convertView.setTag(holder);
		}

		Holder holder = (Holder) convertView.getTag();

		LogActivityItem item = getItem(position);

		holder.tvDate.setText(Utilities.getTime(item.getTimeStamp(), "MMM dd, yyyy"));
		// The pattern produces text like 07:05PM. toUpperCase keeps the marker in capitals
		// whatever case the formatter returns.
		holder.tvTime.setText(Utilities.getTime(item.getTimeStamp(), "hh:mma").toUpperCase());
		holder.tvDescription.setText(item.getText());
		
		// An entry whose type matches none of the cases gets an empty prefix.
		String prefix = "";
		switch (item.getType()) {
			case ServerActivity.TYPE_CHALLENGE: {
				holder.image.setImageResource(R.drawable.menu_ic_challenges);
				prefix = "Completed Challenge on ";
				break;
			}
			
			case ServerActivity.TYPE_BADGE: {
				// Example: an item with id 12 loads badges/12.png from the assets.
				holder.image.setImageBitmap(Utilities.getBitmapFromAsset(context, String.format("badges/%s.png", item.getId())));
				prefix = "Earned Badge on ";
				break;
			}
			
			case ServerActivity.TYPE_RUN: {
				holder.image.setImageResource(R.drawable.log_item_id_run);
				prefix = "Running on ";
				break;
			}
		}
		holder.tvPrefix.setText(prefix);	
		
		return convertView;
	}

	class Holder {
		public ImageView image;
		public TextView tvDate;
		public TextView tvTime;
		public TextView tvPrefix;
		public TextView tvDescription;
	}
}
