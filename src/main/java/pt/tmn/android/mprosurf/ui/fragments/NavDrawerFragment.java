package pt.tmn.android.mprosurf.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.ui.adapters.MenuAdapter;
import pt.tmn.android.mprosurf.ui.generics.GenericFragment;
import pt.tmn.android.mprosurf.ui.interfaces.NavDrawerCallback;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavDrawerFragment extends GenericFragment implements 
ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener{

	//////////////////////
	///////	STATIC///////
	//////////////////////

	/**
	 * Per the design guidelines, you should show the drawer on launch until the user manually
	 * expands it. This shared preference tracks this.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * Saved-state keys for the selection, restored in onCreate.
	 */
	private static final String SELECTED_MENU = "selected_menu";
	private static final String SELECTED_SUBMENU = "selected_submenu";
	
	// Menus
	public static final int NEWS_IDX = 0;
	/**
	 * The contests group never navigates on click. onGroupClick returns false for it, so the list
	 * only expands or collapses it.
	 */
	public static final int CONTESTS_IDX = 1;
	public static final int ALERTS_IDX = 2;
	public static final int ABOUT_IDX = 3;

	///////////////////////////
	//////// Callbacks ////////
	///////////////////////////
	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavDrawerCallback mCallbacks;

	/////////////////////////
	/////	UI
	/////////////////////////
	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * H/w component that holds the navigation drawer.
	 */
	private DrawerLayout mDrawerLayout;

	//////////////////////
	/////	VARIABLES
	//////////////////////

	/**
	 * A view that contains the current menu selection. Used for displaying the action bar.
	 */
	private View mFragmentContainerView;

	/**
	 * Current menu and submenu selection.
	 */
	private int selectedMenu = CONTESTS_IDX;
	/**
	 * -1 means a group itself is selected rather than one of its children.
	 */
	private int selectedSubMenu = -1;

	/**
	 * Keep track if it is the first time the user is seeing this. If yes, we want to display the drawer by default.
	 */
	private boolean mFromSavedInstanceState;

	/**
	 * True if the user has manually expanded the navigation drawer (which will prevent to display it on first launch).
	 */
	private boolean mUserLearnedDrawer;

	/////////////////////////////
	/////	LIFECYCLE CALLBACKS
	/////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before setUp, which decides whether to auto-open the drawer.
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

		
		if (savedInstanceState != null) {
			selectedMenu = savedInstanceState.getInt(SELECTED_MENU);
			selectedSubMenu = savedInstanceState.getInt(SELECTED_SUBMENU);
			// Marks a recreation so setUp does not auto-open the drawer again.
			mFromSavedInstanceState = true;
		}

		// Needed for the home button to reach onOptionsItemSelected and toggle the drawer.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate and resolve UI components
		layout = (RelativeLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);	
		initListView();
		return layout;
	}

	
	@Override
	public void onGroupCollapse(int groupPosition) {
		// Select the menu to keep highlighting it	
		if (groupPosition == selectedMenu){
			// Collapsing the selected group would drop the checked child row, so the group row is
			// checked instead to keep the highlight.
			ExpandableListView menuListView = (ExpandableListView) layout.findViewById(R.id.menuListView);
			// getFlatListPosition accounts for the header row, so positions stay aligned with
			// setItemChecked.
			int position = menuListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
			
			// select the position to highlight
			menuListView.setItemChecked(position, true);
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		
		// Collapse other menu expanded
		if (groupPosition != selectedMenu)
			// close the other menu expanded
			((ExpandableListView) layout.findViewById(R.id.menuListView)).collapseGroup(selectedMenu);

		// if it's the menu already selected and is a submenu selected
		if (groupPosition == selectedMenu && selectedSubMenu != -1){
			// Reopening the selected group restores the checked state on its selected child.
			ExpandableListView menuListView = (ExpandableListView) layout.findViewById(R.id.menuListView);
			int position = menuListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(selectedMenu, selectedSubMenu));
			
			// select the position to highlight
			menuListView.setItemChecked(position, true);
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

		// For non-contest groups the return value is selectItem's result. Re-clicking the current
		// group returns false and lets the list toggle expansion.
		if (groupPosition != CONTESTS_IDX){

			// update menu highlight
			int position = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
			parent.setItemChecked(position, true);
			
			return selectItem(groupPosition, -1);

		} else {
			return false;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		// update selection mark on the list
		int position = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
		parent.setItemChecked(position, true);
		parent.smoothScrollToPosition(groupPosition);
		// True consumes the click only when the selection actually changed.
		return selectItem(groupPosition, childPosition);
	}

	/**
	 * Sets up the menu list with its listeners, header and adapter.
	 */
	private void initListView() {
		
		// Set Adapter
		ExpandableListView menuListView = (ExpandableListView) layout.findViewById(R.id.menuListView);
		menuListView.setDividerHeight(0);
		menuListView.setGroupIndicator(null);
		menuListView.setOnChildClickListener(this);
		menuListView.setOnGroupClickListener(this);		
		menuListView.setOnGroupExpandListener(this);
		menuListView.setOnGroupCollapseListener(this);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View header = inflater.inflate(R.layout.header_menu, null, false);
		// The header is not selectable and shifts every flat position by one.
		menuListView.addHeaderView(header, null, false);
		// The hosting activity must implement NavDrawerCallback or this cast throws.
		MenuAdapter adapter = new MenuAdapter((NavDrawerCallback) getActivity());
		menuListView.setAdapter(adapter);
		menuListView.setItemChecked(CONTESTS_IDX, true);
	}

	/**
	 * Whether the navigation drawer is currently open.
	 */
	private boolean isDrawerOpen() {
		// False until setUp has supplied the drawer layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast on attach if the activity cannot receive menu selections.
			mCallbacks = (NavDrawerCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so selectItem stops notifying an activity it no longer belongs to.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_MENU, selectedMenu);
		outState.putInt(SELECTED_SUBMENU, selectedSubMenu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// mDrawerToggle exists only after setUp, which must run before any configuration change or
		// options item reaches this fragment.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Always closes the drawer. It notifies the activity and stores the new selection only while
	 * attached and when the (menu, submenu) pair differs. It returns whether that happened.
	 */
	private boolean selectItem(int position, int submenu) {
		boolean changed = false;
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			// Call Activity listener in order to change the Fragment being displayed
			if (!(position == selectedMenu && submenu == selectedSubMenu)){
				mCallbacks.onNavDrawerMenuSelected(position, submenu);			
				
				selectedMenu = position;
				selectedSubMenu = submenu;
				changed = true;
			}
		}
		
		return changed;
	}
	
	/**
	 * Highlights the given menu and selects the menu and submenu.
	 * 
	 * @param position
	 * @param submenu
	 */
	public void selectLiveStage(int position, int submenu){
		// Checks the group row even when a submenu is given, then applies the selection.
		ExpandableListView menuListView = (ExpandableListView) layout.findViewById(R.id.menuListView);
		int menuPosition = menuListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(position));
		
		// select the position to highlight
		menuListView.setItemChecked(menuPosition, true);

		// mark the selected item
		selectItem(position, submenu);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Needs the activity's layout to be inflated already; this view is what opens and closes.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// ActionBarDrawerToggle ties together the the proper interactions between the navigation drawer and the action bar app icon.
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		// The activity must be an ActionBarActivity with a support action bar.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer events can arrive after the fragment is removed, when getActivity() is
				// null.
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to prevent auto-showing
					// the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// Persisted so later launches skip auto-opening the drawer.
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
		// per the navigation drawer design guidelines.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			// Auto-opens only on a fresh start for a user who has never opened the drawer.
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				// Posted so the toggle indicator syncs after the drawer has restored its open or
				// closed state.
				mDrawerToggle.syncState();
			}
		});
		// Replaces any drawer listener set earlier.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	public void updateListView(){
		ExpandableListView menuListView = (ExpandableListView) layout.findViewById(R.id.menuListView);
		MenuAdapter adapter = (MenuAdapter) menuListView.getExpandableListAdapter();
		// Assumes the adapter set in initListView is still installed.
		adapter.notifyDataSetChanged();
	}
}
