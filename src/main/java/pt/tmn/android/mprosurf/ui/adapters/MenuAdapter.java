/*
 * Builds the drawer's two-level menu from AppConstants: the group titles come from TITLES, and
 * each group's fixed children come from the MENU map, keyed by that title. Only the group at
 * NavDrawerFragment.CONTESTS_IDX puts the callback's stages ahead of its subtitles, and
 * getChildrenCount and getChild both rely on that split.
 */
package pt.tmn.android.mprosurf.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.config.constants.AppConstants;
import pt.tmn.android.mprosurf.database.model.Stage;
import pt.tmn.android.mprosurf.ui.fragments.NavDrawerFragment;
import pt.tmn.android.mprosurf.ui.interfaces.NavDrawerCallback;

/**
 * The drawer's menu: one group per entry of AppConstants.TITLES. The league group lists the
 * callback's stages followed by its AppConstants.MENU subtitles, so with n stages child n is the
 * first subtitle (RANKING). The stages are read from the callback on every call, so
 * notifyDataSetChanged shows the current list.
 */
public class MenuAdapter extends BaseExpandableListAdapter {

	private final NavDrawerCallback callback;
	private final LayoutInflater inflater;

	public MenuAdapter(NavDrawerCallback callback) {
		this.callback = callback;
		// The inflater is taken once from the callback's context, so the callback must already
		// have a context when the adapter is built.
		this.inflater = LayoutInflater.from(callback.getContext());
	}

	private List<Stage> getStages(int groupPosition) {
		// Every other group gets null, which the count and the lookup treat as zero stages.
		return groupPosition == NavDrawerFragment.CONTESTS_IDX ? callback.getStages() : null;
	}

	private String[] getSubtitles(int groupPosition) {
		return AppConstants.MENU.get(AppConstants.TITLES[groupPosition]);
	}

	@Override
	public int getGroupCount() {
		return AppConstants.TITLES.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Stage> stages = getStages(groupPosition);
		return (stages == null ? 0 : stages.size()) + getSubtitles(groupPosition).length;
	}

	@Override
	public String getGroup(int groupPosition) {
		return AppConstants.TITLES[groupPosition];
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		List<Stage> stages = getStages(groupPosition);
		int nStages = stages == null ? 0 : stages.size();
		// With 3 stages, children 0 to 2 are stage names, and child 4 maps to subtitles[4 - 3],
		// the second subtitle.
		if (childPosition < nStages) {
			return stages.get(childPosition).stageName;
		}
		return getSubtitles(groupPosition)[childPosition - nStages];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups and shift whenever the stage list changes, which is why
		// hasStableIds returns false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Groups and children use separate layouts; a recycled view only has its text replaced for
		// the current position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_menu_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.menuTextView)).setText(getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_menu_child, parent, false);
		}
		((TextView) convertView.findViewById(R.id.menuTextView)).setText(getChild(groupPosition, childPosition));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child, whether stage or subtitle, is selectable, so the list passes its clicks to
		// the child click listener.
		return true;
	}
}
