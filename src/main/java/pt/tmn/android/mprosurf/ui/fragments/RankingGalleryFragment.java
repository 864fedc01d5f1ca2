/*
 * Shows one stage's results and media: a live scoreboard in a web view or male, female and
 * wildcard ranking lists on one tab, and a grid of gallery images on the other. onCreateView reads
 * the stage and title arguments, then updateUI wires the buttons, configures the web view and
 * picks the starting tab from the other arguments. On each resume a loader reads the stage's
 * gallery rows and then chains a second loader for its videos, and the grid is built after the
 * video load. At the same time three AsyncQueryHandler queries fill the ranking lists, keyed by
 * the title, and enable their buttons.
 */
package pt.tmn.android.mprosurf.ui.fragments;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pt.ss.android.datatypes.StringUtils;
import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.config.constants.ServerConstants;
import pt.tmn.android.mprosurf.database.model.RankingInfo;
import pt.tmn.android.mprosurf.database.model.Stage;
import pt.tmn.android.mprosurf.database.model.gallery.Gallery;
import pt.tmn.android.mprosurf.database.model.videos.Video;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.activities.ImageListActivity;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;
import pt.tmn.android.mprosurf.ui.adapters.GalleryAdapter;
import pt.tmn.android.mprosurf.ui.adapters.RankingAdapter;
import pt.tmn.android.mprosurf.ui.generics.GenericGAFragment;
import pt.tmn.android.mprosurf.utils.AppUtils;

/**
 * Fragment that shows the ranking list or the gallery of images.
 */
public class RankingGalleryFragment extends GenericGAFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, View.OnTouchListener
{
	private final static String GALLERY_TASK = "gallery_task";
	/**
	 * Loader id for the gallery query; onCreateLoader and onLoadFinished both switch on it, so it
	 * must differ from GET_VIDEOS_MESSAGE.
	 */
	private final static int GET_GALLERY_MESSAGE = 1;
	private final static int GET_VIDEOS_MESSAGE = 2;
	
	/**
	 * Argument keys read through getArguments(); the bundle must also hold a Stage under STAGE_ARG
	 * and a "title" string, because both are used without null checks.
	 */
	public static final String STAGE_ARG = "stage_arg";
	public static final String SELECTED_RESULTS_ARG = "selected_results_arg";
	public static final String IS_LIVE_ARG = "is_live_arg";
	public static final String HAS_RANKING_ARG = "has_ranking_arg";
	public static final String HAS_GALLERY_ARG = "has_gallery_arg";

	/**
	 * Ranking lists filled by the checkRanking callbacks; each stays null until its query returns
	 * at least one row, and is cleared and refilled on later queries.
	 */
	private List<RankingInfo> maleRankings;
	private List<RankingInfo> femaleRankings;
	private List<RankingInfo> wildCardsRankings;
	/**
	 * Rows copied out of the gallery and video cursors; the same list objects are cleared and
	 * refilled on each load instead of being replaced.
	 */
	private ArrayList<Gallery> gallery;
	private ArrayList<Video> videos;
	
	/**
	 * Top tab (results or gallery) that is selected now; updateUI always sets it, and onClick
	 * swaps it so the previous tab can be deselected.
	 */
	private Button currentButton;
	private String sortColumn;
	private Stage stage;
	
	/**
	 * Title argument, used as the screen title and also as the stage_id value matched in the
	 * ranking queries.
	 */
	private String place;
	
	/**
	 * Becomes true once updateGalleryList has run, so later video loads, such as the one after a
	 * second resume, leave the grid adapter as it is.
	 */
	private boolean didLoadGallery;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		layout = inflater.inflate(R.layout.fragment_ranking_gallery, container, false);

		// Both values must be read before updateUI, which uses the stage links to choose the
		// selected category and uses the title.
		place = getArguments().getString("title");
		stage = (Stage) getArguments().getSerializable(RankingGalleryFragment.STAGE_ARG);
		updateUI();

		return layout;
	}
	
	@Override
	public void onResume()
	{
		// Each resume sets the title, restarts the gallery and video loader chain and starts the
		// three ranking queries again.
		super.onResume();
		(( MProSurfActivity ) mainActivity).changeTitle(place, false);
		
		getGallery();
		
		checkRanking();
	}

	@Override
	public void onClick(View view)
	{
		// The results and gallery tabs switch only when the tapped tab differs from currentButton.
		// The setSelected after the switch marks the tapped view in every case, including the
		// default branch.
		switch(view.getId())
		{
			case R.id.liveButton:
			{
				(( MProSurfActivity )  mainActivity).goBack();
				break;
			} case R.id.infoButton:
			{
				(( MProSurfActivity ) mainActivity).goBack();
				break;
			} case R.id.resultsButton:
			{
				// currentButton is assigned in updateUI before any click can arrive, so it is not
				// null here.
				if(currentButton != view )
				{
					didTapOnResults();
					currentButton.setSelected(false);
					currentButton = (Button)view;
				}
				break;
			} case R.id.galleryButton:
			{
				if(currentButton != view )
				{
					didTapOnGallery();
					currentButton.setSelected(false);
					currentButton = (Button)view;
				}
				break;
			} case R.id.maleButton:
			{
				// The three category buttons behave as a radio group: the tapped one is selected
				// and the other two are cleared.
				layout.findViewById(R.id.maleButton).setSelected(true);
				layout.findViewById(R.id.femaleButton).setSelected(false);
				layout.findViewById(R.id.wildcardButton).setSelected(false);
				
				// In live mode the web view reloads with this category's scoreboard link formatted
				// into the LIVE_IFRAME template; otherwise the list view is given this category's
				// ranking list.
				if(getArguments().getBoolean(RankingGalleryFragment.IS_LIVE_ARG))
				{
					WebView webView = (WebView) layout.findViewById(R.id.webView);
					webView.loadData(String.format( ServerConstants.LIVE_IFRAME, stage.scoreboardMaleLink), null, null);
				} else
				{
					layout.findViewById(R.id.rankingListView).setVisibility(View.VISIBLE);
					updateListView( maleRankings );
				}
				
				break;
			} case R.id.femaleButton:
			{
				layout.findViewById(R.id.maleButton).setSelected(false);
				layout.findViewById(R.id.femaleButton).setSelected(true);
				layout.findViewById(R.id.wildcardButton).setSelected(false);
				
				if(getArguments().getBoolean(RankingGalleryFragment.IS_LIVE_ARG))
				{
					WebView webView = (WebView) layout.findViewById(R.id.webView);
					webView.loadData(String.format(ServerConstants.LIVE_IFRAME , stage.scoreboardFemaleLink), null, null);
				}else
					updateListView( femaleRankings );

				break;
			} case R.id.wildcardButton:
			{
				layout.findViewById(R.id.maleButton).setSelected(false);
				layout.findViewById(R.id.femaleButton).setSelected(false);
				layout.findViewById(R.id.wildcardButton).setSelected(true);
				
				if(getArguments().getBoolean(RankingGalleryFragment.IS_LIVE_ARG))
				{
					WebView webView = (WebView) layout.findViewById(R.id.webView);
					webView.loadData(String.format(ServerConstants.LIVE_IFRAME , stage.wildCardslLink), null, null);
				}else
					updateListView( wildCardsRankings );
				break;
			} default: { break; }
		}
		
		view.setSelected(true);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	/**
	 * Returns a loader for the id passed to restartLoader, or null for any other id. Both queries
	 * match stage_name against the stage name and sort by pub_date, newest first.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int queryType, Bundle args)
	{
		Loader<Cursor> loader = null;
		
		Logger.i(this, "[LoaderManager.LoaderCallbacks] onCreateLoader '%d'" , queryType);
		
		switch(queryType)
		{
			case GET_GALLERY_MESSAGE:
			{
				// The stage name has its quotes doubled before it goes into the selection, e.g.
				// Rock's Cup becomes 'Rock''s Cup'.
				loader = new CursorLoader(mainActivity, DBProvider.GALLERY_URI, null, "stage_name LIKE '" + escapeSqlLiteral(stage.stageName) + "'", null, "pub_date DESC");
				break;
			} case GET_VIDEOS_MESSAGE:
			{
				loader = new CursorLoader(mainActivity, DBProvider.VIDEO_URI, null, "stage_name LIKE '"+escapeSqlLiteral(stage.stageName)+"'" , null, "pub_date DESC");
				break;
			}
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		Logger.i(this, "[LoaderManager.LoaderCallbacks] onLoadFinished");
		
		// The two loads run in sequence. The gallery branch rebuilds gallery and then restarts the
		// video loader, and the video branch rebuilds videos and builds the grid the first time
		// only, so the grid appears only after both loads have finished.
		switch(loader.getId())
		{
			case GET_GALLERY_MESSAGE:
			{
				if(gallery == null)
					gallery = new ArrayList<Gallery>();
				else
					gallery.clear();
				
				Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "There are "+cursor.getCount()+" gallery.");
				// moveToNext from the starting position walks every row. The cursor belongs to the
				// loader and is not closed here.
				while (cursor.moveToNext())
				{
					Gallery gall = new Gallery();
					gall.tableId = cursor.getInt(cursor.getColumnIndex("_id"));
					gall.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
					gall.thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
					
					gallery.add(gall);
				}
				
				// Restarting instead of initialising the loader makes every gallery load trigger a
				// fresh video query.
				getLoaderManager().restartLoader(GET_VIDEOS_MESSAGE, null, this);
				break;
			} case GET_VIDEOS_MESSAGE:
			{
				if(videos == null)
					videos = new ArrayList<Video>();
				else
					videos.clear();
				
				Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "There are "+cursor.getCount()+" videos.");
				while (cursor.moveToNext())
				{
					Video video = new Video();
					video.guid = cursor.getString(cursor.getColumnIndex("uid"));
					video.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
					video.videoURL = cursor.getString(cursor.getColumnIndex("video_url"));
					
					videos.add(video);
				}
				
				if(!didLoadGallery)
					updateGalleryList();
				
				break;
			} default: { break; }
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Only logs: the lists hold values copied out of the rows, not the cursor, so nothing has
		// to be released.
		Logger.d(this ,  "[LoaderManager.LoaderCallbacks][onLoaderReset]" );
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void updateUI()
	{
		// Wires every button to onClick and enables the buttons from the arguments, picks the
		// selected category from which stage links are blank, configures the web view and shows
		// the starting tab.
		layout.findViewById(R.id.bodyRelativeLayout).setOnTouchListener(this);
		
		Typeface boldTypeface = Typeface.createFromAsset(mainActivity.getAssets(), "Fonts/GothamCond-Bold.otf");
		
		/***** INFO BUTTON *****/
		Button infoButton = (Button)layout.findViewById(R.id.infoButton);
		infoButton.setOnClickListener(this);
		infoButton.setTypeface(boldTypeface);
		
		/***** LIVE BUTTON *****/
		Button liveButton = (Button)layout.findViewById(R.id.liveButton);
		liveButton.setOnClickListener(this);
		liveButton.setTypeface(boldTypeface);
		liveButton.setEnabled( getArguments().getBoolean(RankingGalleryFragment.IS_LIVE_ARG) );
		
		/***** RESULT BUTTON *****/
		Button resultsButton = (Button)layout.findViewById(R.id.resultsButton);
		resultsButton.setOnClickListener(this);
		resultsButton.setTypeface(boldTypeface);
		resultsButton.setEnabled( getArguments().getBoolean(RankingGalleryFragment.HAS_RANKING_ARG) );
		
		/***** GALLERY BUTTON *****/
		Button galleryButton = (Button)layout.findViewById(R.id.galleryButton);
		galleryButton.setOnClickListener(this);
		galleryButton.setTypeface(boldTypeface);
		galleryButton.setEnabled( getArguments().getBoolean(RankingGalleryFragment.HAS_GALLERY_ARG) );
		
		/***** FEMALE WEB BUTTON *****/
		Button femaleButton = (Button)layout.findViewById(R.id.femaleButton);
		femaleButton.setOnClickListener(this);
		femaleButton.setTypeface(boldTypeface);
		// Female starts selected only when the male link is blank and the female link is not. With
		// male "a" and female "b", only male is selected; with male blank and female "b", only
		// female is.
		femaleButton.setSelected( StringUtils.isBlank(stage.scoreboardMaleLink) && !StringUtils.isBlank(stage.scoreboardFemaleLink) );
		femaleButton.setEnabled( getArguments().getBoolean(RankingGalleryFragment.IS_LIVE_ARG) );
		
		/***** MALE WEB BUTTON *****/
		Button maleButton = (Button)layout.findViewById(R.id.maleButton);
		maleButton.setOnClickListener(this);
		maleButton.setTypeface(boldTypeface);
		maleButton.setSelected( !StringUtils.isBlank(stage.scoreboardMaleLink) );
		maleButton.setEnabled( getArguments().getBoolean(RankingGalleryFragment.IS_LIVE_ARG) );
		
		/***** WILDCARD WEB BUTTON *****/
		Button wildcardButton = (Button)layout.findViewById(R.id.wildcardButton);
		wildcardButton.setOnClickListener(this);
		wildcardButton.setTypeface(boldTypeface);
		// Wildcard starts selected only when both the male and female links are blank and the
		// wildcard link is not.
		wildcardButton.setSelected( StringUtils.isBlank(stage.scoreboardMaleLink) && StringUtils.isBlank(stage.scoreboardFemaleLink) && !StringUtils.isBlank(stage.wildCardslLink) );
		
		final WebView webView = (WebView) layout.findViewById(R.id.webView);
		// The scoreboard page loads with JavaScript, plugins, DOM storage and app cache enabled.
		// Setting a plain WebViewClient makes followed links load inside this web view.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDefaultTextEncodingName("iso-8859-1");
		webView.setWebChromeClient(new WebChromeClient() {});
		webView.setWebViewClient(new WebViewClient());

		// When SELECTED_RESULTS_ARG is true the results tab starts selected. In live mode the web
		// view then loads the male link if male is selected and the female link otherwise, and
		// each category button is hidden when its link is blank. Otherwise the gallery tab starts
		// shown.
		if(getArguments().getBoolean(RankingGalleryFragment.SELECTED_RESULTS_ARG))
		{
			resultsButton.setSelected(true);
			currentButton = resultsButton;
			
			if(getArguments().getBoolean(RankingGalleryFragment.IS_LIVE_ARG))
			{
				(( WebView ) layout.findViewById(R.id.webView)).setVisibility(View.VISIBLE);
				(( WebView ) layout.findViewById(R.id.webView)).loadData(String.format(ServerConstants.LIVE_IFRAME, maleButton.isSelected() ? stage.scoreboardMaleLink:stage.scoreboardFemaleLink), null, null);
				maleButton.setVisibility(StringUtils.isBlank(stage.scoreboardMaleLink) ? View.INVISIBLE:View.VISIBLE);
				femaleButton.setVisibility(StringUtils.isBlank(stage.scoreboardFemaleLink) ? View.INVISIBLE:View.VISIBLE);
				wildcardButton.setVisibility(StringUtils.isBlank(stage.wildCardslLink) ? View.INVISIBLE:View.VISIBLE);
			} else
			{
				(( ListView ) layout.findViewById(R.id.rankingListView)).setVisibility(View.VISIBLE);
				checkRanking();
			}
		} else
		{
			galleryButton.setSelected( true  );
			currentButton = galleryButton;
			
			didTapOnGallery();
		}
	}

	/**
	 * Update the the male/female/wildcard buttons, based in the existance of ranking in the database.
	 */
	private void updateRankingButtons()
	{
		// Counts rows per category in the ranking table and enables a button only when its count
		// is above zero; the male and female counts also require sortColumn to be non-zero.
		int nRows = DBProvider.getNRows(mainActivity , DBProvider.RANKING_ITEM_URI, "type_table_id LIKE 'Masculino' AND "+sortColumn+" != 0");
		(( Button )layout.findViewById(R.id.maleButton)).setEnabled(nRows > 0 );
		
		nRows = DBProvider.getNRows(mainActivity , DBProvider.RANKING_ITEM_URI, "type_table_id LIKE 'Feminino' AND "+sortColumn+" != 0");
		(( Button )layout.findViewById(R.id.femaleButton)).setEnabled(nRows > 0 );
		
		nRows = DBProvider.getNRows(mainActivity , DBProvider.RANKING_ITEM_URI, "ranking_id LIKE 'Moche Wild Cards' AND ranking != 0");
		(( Button )layout.findViewById(R.id.wildcardButton)).setEnabled(nRows > 0 );
	}
	
	/**
	 * Fills the gallery grid with the loaded images and opens the selected one on tap.
	 */
	private void updateGalleryList()
	{
		final GridView gridview = (GridView) layout.findViewById(R.id.quiltView);
		// The click handler looks items up in gallery by position, so the adapter must show items
		// in the same order as that list.
		gridview.setAdapter( new GalleryAdapter(getContext(), gallery) );

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		    {
		    	Gallery image = RankingGalleryFragment.this.gallery.get(position);
		    	// Items whose URL has this fixed prefix are handed to ACTION_VIEW. Any other item
		    	// opens ImageListActivity with every gallery URL, the title and the tapped index;
		    	// tapping the third tile passes position 2.
		    	if(image.imageUrl.startsWith("http://videos.sapo.pt/"))
		    	{
		    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(image.imageUrl)));
		    	} else
		    	{
			    	ArrayList<String> images = new ArrayList<String>();
			    	for(Gallery tempImage:RankingGalleryFragment.this.gallery)
			    		images.add(tempImage.imageUrl);
			    	
			    	Intent intent = new Intent(getContext(), ImageListActivity.class);
					intent.putStringArrayListExtra("imageUrl", images);
					intent.putExtra("title", place);
					intent.putExtra("position", position);
					startActivity(intent);
		    	}
		    }
		});
		
		didLoadGallery = true;
	}
	
	/**
	 * Builds image views for all the loaded videos and gallery images.
	 */
	public void addImagesToQuiltView()
	{
		// Inflates a view_video tile for each video that has an image URL and creates an ImageView
		// for each gallery item that has one. Each tile is tagged with its media URL and sends
		// clicks to onClick, and gallery images are requested at 160 by 160 through AppUtils.
		// Items with a null imageUrl are skipped.
		ArrayList<View> views = new ArrayList<View>();
		for(Video video:videos)
		{
			if(video.imageUrl != null)
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
				View view = inflater.inflate(R.layout.view_video, null, false);
				
				ImageView videoImageView = (ImageView)view.findViewById(R.id.galleryImageView);
				videoImageView.setTag(video.videoURL);
				videoImageView.setOnClickListener(this);
				
				ImageLoader.getInstance().displayImage(video.imageUrl, videoImageView);
				views.add(view);

				Logger.i(this, "Loading '%s'" , video.imageUrl);
			}
		}
		
		ArrayList<ImageView> images = new ArrayList<ImageView>();
		for(Gallery gallery:this.gallery)
		{
			if(gallery.imageUrl != null)
			{
				ImageView galleryImageView = new ImageView(getContext());
				galleryImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				galleryImageView.setTag(gallery.imageUrl);
				galleryImageView.setId(R.id.galleryImageView);
				galleryImageView.setOnClickListener(this);
				
				ImageLoader.getInstance().displayImage( AppUtils.getImageGenUrlForDimensions( gallery.imageUrl , 160 , 160), galleryImageView);

				images.add( galleryImageView);
	
				Logger.i(this, "Loading '%s'" , "http://surf.example/" + gallery.thumbUrl);
			}
		}
		
		// The logged count is the number of gallery images only; video tiles are not included.
		Logger.i(this, "There are %d images and videos", images.size());
	}

	/**
	 * Starts loading the gallery images of the stage from the database.
	 */
	private void getGallery()
	{
		// Any exception thrown by the loader manager is logged and swallowed, which leaves the
		// previous gallery and video lists in place.
		try
		{
			getLoaderManager().restartLoader(GET_GALLERY_MESSAGE, null, this);
		} catch(Exception e)
		{
			Logger.e(this, "Error no Log");
		}
	}

	/**
	 * Shows the results, either the live web view or the ranking list.
	 */
	private void didTapOnResults()
	{
		// Showing results makes bodyRelativeLayout visible and hides quiltView, and
		// didTapOnGallery does the opposite. Inside the body, live mode shows the web view and
		// hides the list, and the non-live case does the reverse.
		if(getArguments().getBoolean(RankingGalleryFragment.IS_LIVE_ARG))
		{
			layout.findViewById(R.id.rankingListView).setVisibility(View.GONE);
			layout.findViewById(R.id.webView).setVisibility(View.VISIBLE);
		} else
		{
			layout.findViewById(R.id.rankingListView).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.webView).setVisibility(View.GONE);
		}
		layout.findViewById(R.id.bodyRelativeLayout).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.quiltView).setVisibility(View.GONE);
	}
	
	/**
	 * Shows the gallery grid.
	 */
	private void didTapOnGallery()
	{
		layout.findViewById(R.id.bodyRelativeLayout).setVisibility(View.GONE);
		layout.findViewById(R.id.quiltView).setVisibility(View.VISIBLE);
	}

	/**
	 * Updates the list view with the given ranking.
	 * @param rankings the rankings to show
	 */
	private void updateListView( List<RankingInfo> rankings )
	{
		// The adapter is created on first use and afterwards only has its data swapped, so one
		// adapter serves every category change.
		ListView rankingListView = (ListView) layout.findViewById(R.id.rankingListView);
		RankingAdapter adapter = (RankingAdapter) rankingListView.getAdapter();
		if( adapter == null )
		{
			adapter = new RankingAdapter(mainActivity, rankings);
			rankingListView.setAdapter(adapter);
		} else
		{
			adapter.setAllObjects(rankings);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Doubles single quotes so the value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSqlLiteral(String value)
	{
		// e.g. a'b becomes a''b, so the quote no longer ends the literal. Null is returned as
		// null, and string concatenation turns it into the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Loads the male, female and wildcard rankings of the stage from the database.
	 */
	private void checkRanking()
	{
		// Starts three separate async queries on the raw URI, one per category. Each joins
		// stage_ranking_item to ranking_item on the item id, matches stage_id against the title
		// and skips position 0. The callbacks run on the thread that created the handler, so they
		// can touch views, and they can complete in any order.
		AsyncQueryHandler maleHandler = new AsyncQueryHandler(getContext().getContentResolver()) {
		    @Override
		    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		    {
		      	super.onQueryComplete(token, cookie, cursor);
		      	// A null or empty result leaves the previous list and the button state unchanged.
		      	// The cursor is still closed below whenever it is not null.
		      	if( cursor != null && cursor.getCount()>0 )
		      	{
		      		Logger.i(this, "[MALE]There are "+cursor.getCount()+" rankings.");
		      		
		      		if(maleRankings == null)
						maleRankings = new ArrayList<RankingInfo>();
					else
						maleRankings.clear();
					
					while(cursor.moveToNext())
					{
						int pos = cursor.getInt(cursor.getColumnIndex("position"));
						int points = cursor.getInt(cursor.getColumnIndex("score"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						
						maleRankings.add( new RankingInfo(pos, name, points ) );
					}
					
					// Only the male callback refreshes the list view, so after loading the list
					// shows male rankings until another category is tapped.
					updateListView(maleRankings);
		      		(( Button )layout.findViewById(R.id.maleButton)).setEnabled(true);
		      	}
		      	if( cursor != null )
		      		cursor.close();
		    }
		};

		// The callbacks never read the token or the cookie, so -1 and null are passed.
		maleHandler.startQuery(-1, null, DBProvider.RAW_URI, null,
			"SELECT stage_ranking_item.position, stage_ranking_item.score, ranking_item.name FROM stage_ranking_item , ranking_item WHERE stage_ranking_item.ranking_item_id=ranking_item._id AND stage_ranking_item.stage_id LIKE '"
			+ escapeSqlLiteral(place)
			+ "' AND ranking_item.type_table_id LIKE 'Masculino' AND stage_ranking_item.position != 0 ORDER BY stage_ranking_item.position ASC", null, null);
		
		
		AsyncQueryHandler femaleHandler = new AsyncQueryHandler(getContext().getContentResolver()) {
		    @Override
		    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		    {
		      	super.onQueryComplete(token, cookie, cursor);
		      	if( cursor != null && cursor.getCount()>0 )
		      	{
		      		Logger.i(this, "[FEMALE]There are "+cursor.getCount()+" rankings.");
		      		
		      		if(femaleRankings == null)
						femaleRankings = new ArrayList<RankingInfo>();
					else
						femaleRankings.clear();
					
					while(cursor.moveToNext())
					{
						int pos = cursor.getInt(cursor.getColumnIndex("position"));
						int points = cursor.getInt(cursor.getColumnIndex("score"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						
						femaleRankings.add( new RankingInfo(pos, name, points ) );
					}
					
					(( Button )layout.findViewById(R.id.femaleButton)).setEnabled(true);
		      	}
		      	if( cursor != null )
		      		cursor.close();
		    }
		};

		// Same query as the male one except for the category value; this callback fills the list
		// and enables the button but does not refresh the list view.
		femaleHandler.startQuery(-1, null, DBProvider.RAW_URI, null,
			"SELECT stage_ranking_item.position, stage_ranking_item.score, ranking_item.name FROM stage_ranking_item , ranking_item WHERE stage_ranking_item.ranking_item_id=ranking_item._id AND stage_ranking_item.stage_id LIKE '"
			+ escapeSqlLiteral(place)
			+ "' AND ranking_item.type_table_id LIKE 'Feminino' AND stage_ranking_item.position != 0 ORDER BY stage_ranking_item.position ASC", null, null);
		
		
		AsyncQueryHandler wildCardsHandler = new AsyncQueryHandler(getContext().getContentResolver()) {
		    @Override
		    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		    {
		      	super.onQueryComplete(token, cookie, cursor);
		      	if( cursor != null && cursor.getCount()>0 )
		      	{
		      		Logger.i(this, "[WILDCARD]There are "+cursor.getCount()+" rankings.");
		      		
		      		if(wildCardsRankings == null)
		      			wildCardsRankings = new ArrayList<RankingInfo>();
					else
						wildCardsRankings.clear();
					
					while(cursor.moveToNext())
					{
						int pos = cursor.getInt(cursor.getColumnIndex("position"));
						int points = cursor.getInt(cursor.getColumnIndex("score"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						
						wildCardsRankings.add( new RankingInfo(pos, name, points ) );
					}
					
					(( Button )layout.findViewById(R.id.wildcardButton)).setEnabled(true);
		      	}
		      	if( cursor != null )
		      		cursor.close();
		    }
		};

		// Unlike the other two, wildcard rows are ordered by ranking_item.ranking instead of the
		// stage position.
		wildCardsHandler.startQuery(-1, null, DBProvider.RAW_URI, null,
			"SELECT stage_ranking_item.position, stage_ranking_item.score, ranking_item.name FROM stage_ranking_item , ranking_item WHERE stage_ranking_item.ranking_item_id=ranking_item._id AND stage_ranking_item.stage_id LIKE '"
			+ escapeSqlLiteral(place)
			+ "' AND ranking_item.type_table_id LIKE 'Moche Wild Cards' AND stage_ranking_item.position != 0 ORDER BY ranking_item.ranking ASC", null, null);
	}

	@Override
	protected String getScreenName()
	{
		// Name returned to GenericGAFragment, built from the same title argument as place.
		return "Galeria de "+getArguments().getString("title");
	}
}
