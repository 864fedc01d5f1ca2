/*
 * Shows a ranking list for one of three categories, chosen with toggle buttons, and loads the rows
 * from the ranking content provider through a CursorLoader. onCreateView wires the buttons and
 * selects the male one in updateUI, then getRanking starts the loader that matches the selected
 * button. onLoadFinished copies the cursor rows into the shared rankings list, and initListView
 * hands that list to the adapter the first time and only notifies it afterwards. A button with no
 * matching rows is disabled, and when all three categories are empty the list is hidden behind a
 * no-results text.
 */
package pt.tmn.android.mprosurf.ui.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.database.model.RankingInfo;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;
import pt.tmn.android.mprosurf.ui.adapters.RankingAdapter;
import pt.tmn.android.mprosurf.ui.generics.GenericGAFragment;

public class RankingFragment extends GenericGAFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String RANKING_TASK = "ranking_task";

	/**
	 * Loader ids: onCreateLoader uses each one to pick its query, and getRanking uses it to
	 * destroy or restart that loader.
	 */
	private static final int GET_MALE_MESSAGE = 1;
	private static final int GET_FEMALE_MESSAGE = 2;
	private static final int GET_WILDCARD_MESSAGE = 3;

	public static final String RANKING_TITLE = "RANKING";

	/**
	 * Must always point at the one button whose isSelected is true, because getRanking chooses the
	 * query from the selection state, not from this field.
	 */
	private Button currentButton;

	/**
	 * Created on the first load and then cleared and refilled in place, so the adapter built over
	 * it in initListView keeps seeing the same list object.
	 */
	private List<RankingInfo> rankings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		layout = inflater.inflate(R.layout.fragment_ranking, container, false);

		// updateUI has to run first: it selects the male button, and without a selected button
		// getRanking starts no loader.
		updateUI();
		getRanking();

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MProSurfActivity) mainActivity).changeTitle(getArguments().getString("title"), false);
	}

	@Override
	public void onClick(View view) {

		// Tapping the button that is already selected triggers no reload.
		if (currentButton != view) {
			// The selection moves before getRanking runs, because getRanking reads it; for
			// example, tapping female while male is selected starts loader 2.
			view.setSelected(true);
			currentButton.setSelected(false);

			currentButton = (Button) view;

			switch (view.getId()) {
				case R.id.maleButton:
					getRanking();
					break;
				case R.id.femaleButton:
					getRanking();
					break;
				case R.id.wildcardButton:
					getRanking();
					break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Logger.i(this, "[LoaderManager.LoaderCallbacks] onCreateLoader '%d'", id);

        CursorLoader cursorLoader = null;
		// Each id filters on ranking_id (plus type_table_id for the two league lists), leaves out
		// rows whose ranking is 0 and sorts by ranking ascending; an unknown id returns null.
		switch (id) {
			case GET_MALE_MESSAGE:
				cursorLoader = new CursorLoader(mainActivity,
						DBProvider.RANKING_ITEM_URI,
						null,
						"ranking_id LIKE 'Liga Moche' AND type_table_id LIKE 'Masculino' AND ranking != 0",
						null,
						"ranking ASC");
				break;
			case GET_FEMALE_MESSAGE:
				cursorLoader = new CursorLoader(mainActivity,
						DBProvider.RANKING_ITEM_URI,
						null,
						"ranking_id LIKE 'Liga Moche' AND type_table_id LIKE 'Feminino' AND ranking != 0",
						null,
						"ranking ASC");
				break;
			case GET_WILDCARD_MESSAGE:
				cursorLoader = new CursorLoader(mainActivity,
						DBProvider.RANKING_ITEM_URI,
						null,
						"ranking_id LIKE 'Moche Wild Cards' AND ranking != 0",
						null,
						"ranking ASC");
				break;
		}
        return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Logger.d(this, this.getClass().getSimpleName(), "[LoaderManager.LoaderCallbacks] onLoadFinished");

		// Clearing rather than replacing keeps the list object the adapter already holds.
		if (rankings == null) {
			rankings = new ArrayList<RankingInfo>();
		} else {
			rankings.clear();
		}

		Logger.i(this, "There are " + cursor.getCount() + " rankings.");

		// All three categories share the same columns, so one read loop serves each id.
		switch (loader.getId()) {
			case GET_MALE_MESSAGE:
			case GET_FEMALE_MESSAGE:
			case GET_WILDCARD_MESSAGE:

				// The cursor starts before the first row, so each row is read exactly once; with
				// rankings 1, 2 and 3 the list gets them in that order because of the ASC sort.
				while (cursor.moveToNext()) {
					int pos = cursor.getInt(cursor.getColumnIndex("ranking"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					int points = cursor.getInt(cursor.getColumnIndex("totalPoints"));

					rankings.add(new RankingInfo(pos, name, points));
				}
				break;
		}

		initListView();
		// The cursor is left open: the loader owns it, closes it, and reloads when the rankings change.
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.d(this,"[LoaderManager.LoaderCallbacks][onLoaderReset]");
	}

	private void updateUI() {
		Typeface boldTypeface = Typeface.createFromAsset(mainActivity.getAssets(), "Fonts/GothamCond-Bold.otf");

		Button maleButton = (Button) layout.findViewById(R.id.maleButton);
		maleButton.setOnClickListener(this);
		maleButton.setTypeface(boldTypeface);
		currentButton = maleButton;
		currentButton.setSelected(true);

		Button femaleButton = (Button) layout.findViewById(R.id.femaleButton);
		femaleButton.setOnClickListener(this);
		femaleButton.setTypeface(boldTypeface);

		Button wildcardButton = (Button) layout.findViewById(R.id.wildcardButton);
		wildcardButton.setOnClickListener(this);
		wildcardButton.setTypeface(boldTypeface);

		updateRankingButtons();
	}

	/**
	 * These selections repeat the ones in onCreateLoader; if the two drift apart, a button can be
	 * enabled even though its list loads empty.
	 */
	private void updateRankingButtons() {
		int maleRows = DBProvider.getNRows(mainActivity, DBProvider.RANKING_ITEM_URI,
				"ranking_id LIKE 'Liga Moche' AND type_table_id LIKE 'Masculino' AND ranking != 0");
		layout.findViewById(R.id.maleButton).setEnabled(maleRows > 0);

		int femaleRows = DBProvider.getNRows(mainActivity, DBProvider.RANKING_ITEM_URI,
				"ranking_id LIKE 'Liga Moche' AND type_table_id LIKE 'Feminino' AND ranking != 0");
		layout.findViewById(R.id.femaleButton).setEnabled(femaleRows > 0);

		int wildRows = DBProvider.getNRows(mainActivity, DBProvider.RANKING_ITEM_URI,
				"ranking_id LIKE 'Moche Wild Cards' AND ranking != 0");
		layout.findViewById(R.id.wildcardButton).setEnabled(wildRows > 0);

		// The no-results view appears only when all three counts are zero; INVISIBLE keeps the
		// list's layout space.
		if((maleRows == 0) && (femaleRows == 0) && (wildRows == 0)) {
			layout.findViewById(R.id.rankingListView).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.noResultsTextView).setVisibility(View.VISIBLE);
		}
	}

	private void getRanking() {
		try {
			// Only the selected category keeps a loader, or another one would reload into the list
			// when the rankings change.
			getLoaderManager().destroyLoader(GET_MALE_MESSAGE);
			getLoaderManager().destroyLoader(GET_FEMALE_MESSAGE);
			getLoaderManager().destroyLoader(GET_WILDCARD_MESSAGE);
			// Only the first selected button, checked in the order male, female, wildcard, gets a
			// loader.
			if (layout.findViewById(R.id.maleButton).isSelected()) {
				getLoaderManager().restartLoader(GET_MALE_MESSAGE,null, this);
			} else if(layout.findViewById(R.id.femaleButton).isSelected()) {
				getLoaderManager().restartLoader(GET_FEMALE_MESSAGE,null, this);
			} else if(layout.findViewById(R.id.wildcardButton).isSelected()) {
				getLoaderManager().restartLoader(GET_WILDCARD_MESSAGE,null, this);
			}
		} catch(Exception e) {
			Logger.e(this,"Error no Log");
		}
	}

	private void initListView() {
		ListView listView = (ListView) layout.findViewById(R.id.rankingListView);
		// The adapter is created only once; later loads rely on notifyDataSetChanged because
		// rankings was changed in place.
		RankingAdapter adapter = (RankingAdapter) listView.getAdapter();
		if (adapter == null) {
			adapter = new RankingAdapter(mainActivity, rankings);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected String getScreenName() {
		return "Ranking Moche";
	}
}
