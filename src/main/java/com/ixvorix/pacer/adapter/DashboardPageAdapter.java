/*
 * Supplies the dashboard's ViewPager with nine pages. Each page is an icon plus two lines of text,
 * taken by page position from parallel arrays. Every page is tagged with its position as an
 * Integer, and isViewFromObject and destroyItem find pages by that tag rather than by identity.
 * Clicks on a page are forwarded to the pager, so a listener on the pager handles them.
 */
package com.ixvorix.pacer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorix.pacer.R;

public class DashboardPageAdapter extends PagerAdapter {
	Context context;
	/**
	 * The page count comes from this array, so the two string arrays loaded in the constructor
	 * need at least nine entries each.
	 */
	static final int[] images = new int[] {
			R.drawable.dashboard_ic_run,
			R.drawable.dashboard_ic_activity,
			R.drawable.dashboard_ic_notifications,
			R.drawable.dashboard_ic_badges,
			R.drawable.dashboard_ic_run_history,
			R.drawable.dashboard_ic_challenges,
			R.drawable.dashboard_ic_friends,
			R.drawable.dashboard_ic_settings,
			R.drawable.dashboard_ic_tour, 
	};
	/**
	 * These arrays are static, so each new adapter overwrites the arrays that all instances share.
	 */
	static String line1Array[];
	static String line2Array[];

	public DashboardPageAdapter(Context context) {
		this.context = context;
		line1Array = context.getResources().getStringArray(R.array.dashboard_line1);
		line2Array = context.getResources().getStringArray(R.array.dashboard_line2);
	}
	
	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matching is by equal tags, so two page views count as the same page when they hold the
		// same position.
		return (object instanceof View) && (view.getTag().equals(((View)object).getTag()));
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final View pager = container;
		View layout = LayoutInflater.from(context).inflate(R.layout.item_dashboard, null, false);
		ImageView image = (ImageView) layout.findViewById(R.id.item_dashboard_image);
		TextView line1 = (TextView) layout.findViewById(R.id.item_dashboard_tv_line1);
		TextView line2 = (TextView) layout.findViewById(R.id.item_dashboard_tv_line2);
		
		line1.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bol.ttf"));
		line2.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Reg.ttf"));
		
		image.setImageResource(images[position]);
		line1.setText(line1Array[position]);
		line2.setText(line2Array[position]);
		
		// The tag is the page's identity for isViewFromObject and destroyItem, and Integer.equals
		// compares values.
		layout.setTag(new Integer(position));
		// forward page clicks to the pager itself
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.performClick();
			}
		});
				
		container.addView(layout, 0);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the child whose tag equals that of the destroyed page object, which is the view
		// returned by instantiateItem.
		container.removeView(container.findViewWithTag(((View)object).getTag()));
	}
	
}
