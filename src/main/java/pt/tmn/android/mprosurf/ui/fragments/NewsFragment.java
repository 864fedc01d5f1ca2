/*
 * Shows a list of news read through a cursor loader and refreshes the stored news in the
 * background on each resume. onCreateView starts the loader; onLoadFinished copies up to 21 rows
 * into newsList and binds or refreshes the list adapter, and a tap opens NewsDetailActivity with
 * the tapped News. onResume runs NewsAsyncTask, or shows a connection dialog when offline with
 * nothing loaded; a successful update restarts the loader, so the list reloads from the new rows.
 * newsList is shared by the loader callback, the adapter and the click handler.
 */
package pt.tmn.android.mprosurf.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pt.ss.android.connectivity.ConnectionUtils;
import pt.ss.android.logger.Logger;
import pt.ss.android.managers.SharedPreferencesManager;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.config.constants.AppConstants;
import pt.tmn.android.mprosurf.database.data_manager.NewsController;
import pt.tmn.android.mprosurf.database.model.news.News;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;
import pt.tmn.android.mprosurf.ui.activities.NewsDetailActivity;
import pt.tmn.android.mprosurf.ui.adapters.NewsAdapter;
import pt.tmn.android.mprosurf.ui.generics.GenericFragment;
import pt.tmn.android.mprosurf.ui.generics.GenericGAFragment;

/**
 *	News Fragment.
 *	This fragment shows the news fragment.
 *
 */
public class NewsFragment extends GenericGAFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	public static final String NEWS_ARG = "news_arg";

	private static final String NEWS_TASK = "news_task";
	/**
	 * Cut-off for the row loop in onLoadFinished. The check runs after each add, so at 19 the loop
	 * stops after the 21st row.
	 */
	private static int NEWS_LIMIT = 19;

	/**
	 * Loader id used both to create the loader and to recognise it when its cursor arrives.
	 */
	private static final int GET_NEWS_MESSAGE = 1;

	/**
	 * Filled in onLoadFinished and handed to NewsAdapter, so click positions index it directly; it
	 * stays null until the first load finishes.
	 */
	private List<News> newsList;

	/////////////////////////////
	/////	LIFECYCLE CALLBACKS
	/////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// inflate layout
		layout = inflater.inflate(R.layout.fragment_news, container, false);
		getNews();

		return layout;
	}

	/**
	 * Every resume starts a refresh, so returning to the screen fetches news again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// update latest news
		updateNews();
		
		//  set title
		((MProSurfActivity) mainActivity).changeTitle(AppConstants.TITLES[0], true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	//////////////////////////////
	//////	onItemClick Listener
	//////////////////////////////

	/**
	 *	 Launch News Details Activity when a news selected.
	 *	
	 * @param parent The AdapterView where the click happened.
	 * @param view The clicked view.
	 * @param position	The position of the clicked view.
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.d(this, "Item clicked at ", position);

		News news = newsList.get(position);

		//  Launch News Activity with a news
		Intent newsIntent = new Intent(getActivity(), NewsDetailActivity.class);
		// The whole News object travels as an extra, so the detail screen needs no query of its
		// own.
		newsIntent.putExtra(NEWS_ARG, news);
		startActivity(newsIntent);
	}

	//////////////////////////////
	//////	LoaderManager.LoaderCallbacks
	//////////////////////////////

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "[LoaderManager.LoaderCallbacks] onCreateLoader");

		CursorLoader cursorLoader = null;

		switch(id){
		case GET_NEWS_MESSAGE:
			// A null projection returns every column; newest first by pub_date, so the row cap
			// keeps the most recent news.
			cursorLoader = new CursorLoader(mainActivity, DBProvider.NEWS_URI, null, null, null, "pub_date DESC");
			break;
		}

		// Any id other than GET_NEWS_MESSAGE yields null.
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "[LoaderManager.LoaderCallbacks] onLoadFinished");

		switch(loader.getId()){
		case GET_NEWS_MESSAGE:
			
			// The existing instance is cleared and refilled rather than replaced, so the list
			// given to the adapter is the one that changes before notifyDataSetChanged.
			if (newsList == null)
				newsList = new ArrayList<News>();
			else
				newsList.clear();

			Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "There are "+cursor.getCount()+" news.");

			int i = 0;
			while (cursor.moveToNext()) {
				News news = new News();
				news.title = cursor.getString(cursor.getColumnIndex("title"));
				news.description = cursor.getString(cursor.getColumnIndex("description"));
				news.comments = cursor.getString(cursor.getColumnIndex("comments"));
				news.link = cursor.getString(cursor.getColumnIndex("link"));
				news.pubDate = cursor.getString(cursor.getColumnIndex("pub_date"));
				news.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
				news.videoUrl = cursor.getString(cursor.getColumnIndex("video_url"));
				news.width = cursor.getInt(cursor.getColumnIndex("width"));
				news.height = cursor.getInt(cursor.getColumnIndex("height"));
				newsList.add(news);
				
				// Example: with 30 rows, rows are added for i = 0 to 20; when i is 20 the check is
				// true and the loop ends with 21 news.
				if (i > NEWS_LIMIT)
					break;
				i++;
			}

			// load data into UI
			updateNewsList();

			break;
		}
		// The cursor is left open: the loader owns it, closes it, and reloads when the news change.
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.d(this, "[LoaderManager.LoaderCallbacks][onLoaderReset]");
	}

	
	////////////////////
	/////	PRIVATE METHODS
	////////////////////

	private void updateNewsList() {
		initListView();
	}

	private void getNews() {
		try {
			// restartLoader drops any loader with this id and runs a fresh query; initLoader would
			// hand back the old cursor and miss rows written after an update. Any exception is
			// logged and the list keeps its current contents.
			getLoaderManager().restartLoader(GET_NEWS_MESSAGE, null, this);
		} catch (Exception e) {
			Logger.e(this , "Error no Log");
		}
	}

	private void initListView() {

		ListView newsListView = (ListView) layout.findViewById(R.id.newsListView);
		NewsAdapter adapter = (NewsAdapter) newsListView.getAdapter();

		// Only the first load creates the adapter and attaches the click listener; later loads
		// only signal that newsList changed.
		if (adapter == null) {
			adapter = new NewsAdapter(mainActivity, newsList);
			newsListView.setAdapter(adapter);
			newsListView.setOnItemClickListener(this);
		} else
			adapter.notifyDataSetChanged();
	}

	/**
	 * Update News on background.
	 */
	private void updateNews() {
		
		// check if the device is online, before doing anything
		if (!ConnectionUtils.isOnline(mainActivity) && (newsList == null || newsList.size() == 0)) {
			
			// The dialog appears only when offline and nothing is loaded yet; offline with news
			// already shown still runs the task.
			Logger.printMessage(Logger.ERROR, getClass().getSimpleName(), "The connection is down at the moment.");

			// show alert dialog to enable wifi connection
			GenericFragment.showGenericDialog(getActivity(), R.string.wifi_title, R.string.wifi_warning);

		} else {
			new NewsAsyncTask().execute(NEWS_TASK);
		}
	}

	/**
	 * Update News.
	 */
	private class NewsAsyncTask extends AsyncTask<String , Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Logger.d(NewsFragment.this, "[onPreExecute]"+this);
		}

		@Override
		protected Boolean doInBackground(String ... args) {
			Logger.d(NewsFragment.this, "[doInBackground]"+args[0]+" "+this);

			boolean success = false;

			// Only the NEWS_TASK argument triggers an update; any other argument returns false and
			// nothing reloads.
			if (args[0].equals(NEWS_TASK)){
				// Update News and push it to Database
				NewsController dbController = new NewsController(getContext());
				success = dbController.update();
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			Logger.d(NewsFragment.this,"[onPostExecute]Data downloaded "+(result? "successfully.":"with error.")+" ");

			// The task can outlive the fragment; isAdded keeps getNews and the preference write
			// from running after it is detached.
			if (result && isAdded()){
				// store the first launch flag and reload the news
				SharedPreferencesManager.saveBool(mainActivity, 
						"first_launch_preference", true);

				getNews();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			Logger.d(NewsFragment.this, "[onCancelled]");
		}	
	}

	@Override
	protected String getScreenName() {
		// Screen name reported through GenericGAFragment.
		return "Notícias";
	}
}
