/*
 * Holds a title and a drawable resource id for one menu entry. It also builds the main menu's ten
 * entries once and caches them in a static list that every caller shares.
 */
package com.ixvorix.pacer.view;

import android.content.Context;

import com.ixvorix.pacer.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleMenuItem {
	String title;
	int drawableResource;

	/**
	 * Filled on the first call only. Later calls return the same list and ignore their context, so
	 * the titles keep the strings resolved at that first call.
	 */
	private static List<SimpleMenuItem> mainMenuItems;
	public static List<SimpleMenuItem> getMainMenuItems(Context context){
		if(mainMenuItems==null){
			mainMenuItems = new ArrayList<SimpleMenuItem>();
			// The order of these adds fixes each entry's index in the returned list, from run
			// first to log out last.
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_run), R.drawable.menu_ic_run));
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_activity), R.drawable.menu_ic_activity));
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_notifications), R.drawable.menu_ic_notifications));
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_badges), R.drawable.menu_ic_badges));
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_run_history), R.drawable.menu_ic_run_history));
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_challenges), R.drawable.menu_ic_challenges));
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_friends), R.drawable.menu_ic_friends));
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_settings), R.drawable.menu_ic_settings));
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_tour), R.drawable.menu_ic_tour));
			mainMenuItems.add(new SimpleMenuItem(context.getString(R.string.title_logout), R.drawable.menu_ic_log_out));
		}
		return mainMenuItems;
	}
	
	public SimpleMenuItem(String title, int drawableResource) {
		super();
		this.title = title;
		this.drawableResource = drawableResource;
	}

	public String getText() {
		return title;
	}

	public void setText(String text) {
		this.title = text;
	}

	/**
	 * Leaves title null and drawableResource 0 until the setters are called.
	 */
	public SimpleMenuItem() {
		super();
	}

	public int getDrawableResource() {
		return drawableResource;
	}

	public void setDrawableResource(int drawableResource) {
		this.drawableResource = drawableResource;
	}
}
