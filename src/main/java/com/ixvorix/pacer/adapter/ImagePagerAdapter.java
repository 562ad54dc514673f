/*
 * Feeds a ViewPager from drawable resource ids: one page per array entry, each a new ImageView
 * that is added when the pager asks for it and removed when the pager drops it.
 */
package com.ixvorix.pacer.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One full-page image per drawable resource.
 */
public class ImagePagerAdapter extends PagerAdapter {
	Context context;
	int[] images;

	public ImagePagerAdapter(Context context, int[] images) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(context);
		image.setImageResource(images[position]);
		container.addView(image);
		// The ImageView doubles as the page key, so isViewFromObject can compare by identity and
		// destroyItem can remove it directly.
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
