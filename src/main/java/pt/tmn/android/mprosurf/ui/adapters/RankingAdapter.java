package pt.tmn.android.mprosurf.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.database.model.RankingInfo;

/**
 * A ranking list: a row per entry with its position, name and points. The list is held by
 * reference (a category without results may be null and shows no rows).
 */
public class RankingAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private List<RankingInfo> rankings;

	public RankingAdapter(Context context, List<RankingInfo> rankings) {
		this.inflater = LayoutInflater.from(context);
		this.rankings = rankings;
	}

	/**
	 * Replaces the shown list; the caller then calls notifyDataSetChanged.
	 */
	public void setAllObjects(List<RankingInfo> rankings) {
		this.rankings = rankings;
	}

	@Override
	public int getCount() {
		return rankings == null ? 0 : rankings.size();
	}

	@Override
	public RankingInfo getItem(int position) {
		return rankings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_ranking, parent, false);
		}
		RankingInfo ranking = getItem(position);

		((TextView) convertView.findViewById(R.id.rowPositionTextView)).setText(String.valueOf(ranking.position));
		((TextView) convertView.findViewById(R.id.rowNameTextView)).setText(ranking.name);
		((TextView) convertView.findViewById(R.id.rowPointsTextView)).setText(String.valueOf(ranking.points));
		return convertView;
	}
}
