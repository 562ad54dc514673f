package com.ixvorix.pacer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.adapter.MainMenuItemsAdapter;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.utils.Utilities;
import com.ixvorix.pacer.view.SimpleMenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;

/**
 * Drawer menu: the signed-in user's header at position 0, then the main menu items at positions
 * 1..10, reported to the activity by list position.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the activity that holds the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ActionBarDrawerToggle mDrawerToggle;

	private ImageView ivProfile;
	private TextView tvName;
	private TextView tvDistance;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the drawer toggle see the home button before the activity's up handling.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		View header = inflater.inflate(R.layout.navigation_drawer_header, list, false);
		ivProfile = (ImageView) header.findViewById(R.id.menu_iv_profile);
		tvName = (TextView) header.findViewById(R.id.menu_tv_user_name);
		tvDistance = (TextView) header.findViewById(R.id.menu_tv_total_distance);

		// The header goes in before the adapter, so it is position 0 and the menu items 1..10.
		list.addHeaderView(header);
		list.setAdapter(new MainMenuItemsAdapter(getActivity(), R.layout.item_main_menu,
				SimpleMenuItem.getMainMenuItems(getActivity())));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
				mCallbacks.onNavigationDrawerItemSelected(position);
			}
		});
		return list;
	}

	/**
	 * Called by the activity after setContentView; fragmentId is this fragment's view in the
	 * drawer layout.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// Turns the up arrow the screen shows into the drawer button.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Shows the signed-in user's name, total distance in km and avatar in the header.
	 */
	public void refreshUser() {
		User user = User.getAuthenticatedUser();
		tvName.setText(user.getName());
		tvDistance.setText(new DecimalFormat("#0.00").format(user.getTotalDistance() / 1000.0));
		if (user.getAvatar() != null) {
			ImageLoader.getInstance().displayImage("http://pacer-api.example" + user.getAvatar(),
					ivProfile, Utilities.getImageLoaderOptions(getActivity()));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
