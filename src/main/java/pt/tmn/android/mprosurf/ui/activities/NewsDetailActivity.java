/*
 * Shows one news item taken from the intent extra "news_arg": its title and description in bundled
 * fonts, an image sized to the screen width, and a play button when the item has a video. Clicks
 * open the calendar, hand the video URL to any app that can view it, or share text and image; both
 * play and share fire an analytics event. For sharing, the displayed bitmap is written as a PNG to
 * the external cache and passed to other apps as a FileProvider content uri.
 */
package pt.tmn.android.mprosurf.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pt.ss.android.analytics.GAUtils;
import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.application.MocheApplication;
import pt.tmn.android.mprosurf.config.constants.AppConstants;
import pt.tmn.android.mprosurf.config.constants.UIConstants;
import pt.tmn.android.mprosurf.database.model.news.News;
import pt.tmn.android.mprosurf.ui.generics.GenericGAActivity;

public class NewsDetailActivity extends GenericGAActivity implements View.OnClickListener {
	
	/**
	 * Analytics category used for both the play event and the share event.
	 */
	public static final String GA_CATEGORY = "Not\u00edcias";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_news_detail);
		initSettings();
		initUI();
		updateUI();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
	
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		// The news item is read from the intent again on each click rather than kept in a field.
		News news = (News)getIntent().getSerializableExtra("news_arg");
		switch (view.getId()) {
		case R.id.calendarButton:
			Intent calendarIntent = new Intent(this, CalendarActivity.class);
			startActivity(calendarIntent);
			break;
		case R.id.playButton:
			Logger.i(this, "Going to play video '%s'", news.videoUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news.videoUrl)));
			GAUtils.fireGAEvent(((MocheApplication)getApplication()).getTracker(), GA_CATEGORY, "Tocar Video", news.title, 1l);
			break;
			
		case R.id.shareButton:
			// Titles longer than 89 characters are cut to 89 and followed by "...". For example, a
			// 120-character title becomes 92 characters. The full title is still used as the
			// subject.
			String title = news.title.length() > 89 ? news.title.substring(0, 89) + "..." : news.title; 
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, title + " " + news.link);
	    	sharingIntent.putExtra(Intent.EXTRA_SUBJECT, news.title);
	    	Uri uri = getImageURI();
	    	if (uri != null){
		    	Logger.i(this, "Loading image from %s", uri.getPath());
		    	sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);    	
		    	sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	}
	    	startActivity(Intent.createChooser(sharingIntent, news.title));
	    	GAUtils.fireGAEvent(((MocheApplication)getApplication()).getTracker(), GA_CATEGORY, "Partilha", news.title, 1l);
			break;
		}
	}
	
	@Override
	protected String getScreenName(){
		return "Detalhe Not\u00edcia";
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void initSettings(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private void initUI(){
		setupActionBar();
		
		View customActionBar = getSupportActionBar().getCustomView();
		((TextView)customActionBar.findViewById(R.id.titleTextView)).setText(AppConstants.TITLES[0]);
		View calendarButton = customActionBar.findViewById(R.id.calendarButton); 
		calendarButton.setOnClickListener(this);		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void updateUI(){
		News news = (News)getIntent().getSerializableExtra("news_arg");

		Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "Fonts/GothamCond-Bold.otf");
		Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), "Fonts/GothamCond-Medium.otf");
		View shareButton = findViewById(R.id.shareButton);
		shareButton.setOnClickListener(this);
		
		TextView titleTextView = (TextView)findViewById(R.id.newsTitleTextView);
		titleTextView.setText(news.title);		
		titleTextView.setTypeface(boldTypeface);
		
		TextView descrTextView = (TextView)findViewById(R.id.descriptionTextView);
		descrTextView.setText(news.description);
		descrTextView.setTypeface(mediumTypeface);
		
		if (news.imageUrl != null){
			// A width or height of 0 falls back to the default constants, which also avoids
			// dividing by zero below.
			int width = (news.width == 0 ? UIConstants.NEWS_WIDTH : news.width);
			int height = (news.height == 0 ? UIConstants.NEWS_HEIGHT : news.height);			

			ImageView imageView = (ImageView) findViewById(R.id.newsImageView);
			imageView.getLayoutParams().width = MProSurfActivity.screenWidth;
			// Keeps the image's aspect ratio at full screen width. For example, a 1080 px screen
			// and a 600x400 image give 1080*400/600 = 720. Multiplying before dividing keeps
			// integer precision.
			imageView.getLayoutParams().height = (MProSurfActivity.screenWidth * height / width);
			ImageLoader.getInstance().displayImage(news.imageUrl, imageView);
		}
		
		String videoUrl = news.videoUrl;
        Logger.d(this, "Loading video '%s'...", videoUrl);
        // With no video URL the play button keeps the visibility set in the layout and gets no
        // click listener.
        if (videoUrl != null){
			findViewById(R.id.playButton).setVisibility(View.VISIBLE);
			findViewById(R.id.playButton).setOnClickListener(this);
        }
	}
	
	private Uri getImageURI(){
		// Without a loaded bitmap (no image, or not loaded yet) the share goes ahead with text only.
		Drawable drawable = ((ImageView) findViewById(R.id.newsImageView)).getDrawable();
		if (!(drawable instanceof BitmapDrawable)){
			return null;
		}
		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
		if (bmp != null){
			Uri result = null;
			File file = getExternalCacheDir();
			// The same file name is used for every share, so each share overwrites the previous
			// image.
			File mediaFile = new File(file, "surfmoche.png");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(mediaFile);
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);        
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				// On a write failure the stream is closed and the share goes ahead with text only.
				try { if (out != null) out.close(); } catch (IOException ignored) {}
				return null;
			}
			// Handed to other apps as a content uri, which the read grant on the intent opens to them.
			result = FileProvider.getUriForFile(this, "pt.tmn.android.mprosurf.fileprovider", mediaFile);
			return result;
		} else {
			return null;
		}
	}
}
