/*
 * Binds a list of User objects into rows showing avatar, name and total distance. Each row keeps a
 * view holder in its tag, so recycled rows skip the findViewById lookups. getView, getCount and
 * getItem read the list passed in directly, so changes to it show on the next refresh. Avatars
 * load through the shared ImageLoader, and users without one get a placeholder drawable.
 */
package com.ixvorix.pacer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.utils.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

public class FriendsAdapter extends ArrayAdapter<User> {
	private int resourceId;
	private Context context;
	/**
	 * The same list is handed to the superclass, and getCount and getItem read this reference.
	 */
	private List<User> items;

	public FriendsAdapter(Context context, int resource, List<User> objects) {
		super(context, resource, objects);
		items = objects;
		resourceId = resource;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout is inflated with a null parent, and it must contain the three menu_ ids
			// looked up below.
			convertView = LayoutInflater.from(context).inflate(resourceId, null);

			Holder holder = new Holder();
			holder.image = (ImageView) convertView.findViewById(R.id.menu_iv_profile);
			holder.tvName = (TextView) convertView.findViewById(R.id.menu_tv_user_name);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.menu_tv_total_distance);
			convertView.setTag(holder);
		}

		User item = items.get(position);
		Holder holder = (Holder) convertView.getTag();
		
		// Shows two decimals with at least one integer digit: 3.456 becomes "3.46" and 0.5 becomes
		// "0.50".
		holder.tvDistance.setText(new DecimalFormat("#0.00").format(item.getTotalDistance()));
		holder.tvName.setText(item.getName());
		
		// Null and empty avatar paths both fall back to the placeholder. Any other path is
		// appended to a fixed base address.
		if (item.getAvatar() != null && !item.getAvatar().equalsIgnoreCase("")) {
			ImageLoader.getInstance().displayImage("http://avatars.example" + item.getAvatar(), holder.image, Utilities.getImageLoaderOptions(context));
		} else {
			// Setting the placeholder explicitly also clears an avatar left over in a recycled
			// row.
			holder.image.setImageResource(R.drawable.no_profile);
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		return items.size();
	}


	@Override
	public User getItem(int position) {
		return items.get(position);
	}

	class Holder {
		public ImageView image;
		public TextView tvName;
		public TextView tvDistance;
	}
}
