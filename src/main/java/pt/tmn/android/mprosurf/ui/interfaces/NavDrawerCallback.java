package pt.tmn.android.mprosurf.ui.interfaces;

import android.content.Context;

import java.util.List;

import pt.tmn.android.mprosurf.database.model.Stage;

/**
 * Callback so activities can get feedback from the drawer
 * 
 */
public interface NavDrawerCallback {

	/**
	 * Gets the context
	 * 
	 * @return context
	 */
	Context getContext();

	/**
	 * Gets the list of stages.
	 * 
	 * @return the stages
	 */
	List<Stage> getStages();

	/**
	 * Menu item selected
	 * 
	 * @param groupPosition
	 *            The selected group
	 * @param childPosition
	 *            The selected child
	 */
	void onNavDrawerMenuSelected(int groupPosition, int childPosition);

}
