/*
 * Fills the main menu list with rows, each an icon and a title taken from a SimpleMenuItem. A
 * Holder stored in each new row's tag caches both views, so recycled rows are only rebound.
 * getView, getCount and getItem all read the list passed to the constructor.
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
import com.ixvorix.pacer.view.SimpleMenuItem;

import java.util.List;

public class MainMenuItemsAdapter extends ArrayAdapter<SimpleMenuItem> {
	private int resourceId;
	private Context context;
	private List<SimpleMenuItem> items;

	public MainMenuItemsAdapter(Context context, int resource, List<SimpleMenuItem> objects) {
		super(context, resource, objects);
		items = objects;
		resourceId = resource;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflated layout must contain menu_item_icon and menu_item_title. The holder is
			// built only here, so every row that reaches the rebind below carries one.
			convertView = LayoutInflater.from(context).inflate(resourceId, null);

			Holder holder = new Holder();
			holder.image = (ImageView) convertView.findViewById(R.id.menu_item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.menu_item_title);
			convertView.setTag(holder);
		}

		SimpleMenuItem item = items.get(position);
		Holder holder = (Holder) convertView.getTag();
		// Both values are reset on each bind, so a recycled row never keeps an earlier item's icon
		// or title.
		holder.image.setImageResource(item.getDrawableResource());
		holder.text.setText(item.getText());
		return convertView;
	}

	@Override
	public int getCount() {
		return items.size();
	}


	@Override
	public SimpleMenuItem getItem(int position) {
		return items.get(position);
	}

	class Holder {
		public ImageView image;
		public TextView text;
	}
}
