/*
 * Shows one surf-contest stage as a tab screen with info, live, results and gallery buttons, a
 * description, a stage image, a scoreboard web view and an inline live-stream player. onCreateView
 * reads the Stage from the arguments, builds the views in initUI and then runs updateUI, which
 * works out whether the stage is live and which buttons to enable. When the device is online,
 * GalleryAsyncTask downloads gallery and video data in the background and calls updateUI again, so
 * the results and gallery buttons reflect the new database rows. The fields isLive, hasRanking and
 * hasGallery are written by updateUI and read by initUI and onClick.
 */
package pt.tmn.android.mprosurf.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import pt.sapo.android.sapokit.mediaplayer.ui.legacy.MediaPlayerFragmentActivity;
import pt.ss.android.analytics.GAUtils;
import pt.ss.android.connectivity.ConnectionUtils;
import pt.ss.android.datatypes.DateUtils;
import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.application.MocheApplication;
import pt.tmn.android.mprosurf.config.constants.ServerConstants;
import pt.tmn.android.mprosurf.database.data_manager.GalleryController;
import pt.tmn.android.mprosurf.database.data_manager.VideosController;
import pt.tmn.android.mprosurf.database.model.Stage;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;
import pt.tmn.android.mprosurf.ui.generics.GenericGAFragment;
import pt.tmn.android.mprosurf.ui.interfaces.OnFullScreenListener;
import pt.tmn.android.mprosurf.ui.views.FullscreenVideoLayout;

/**
 * Results and gallery taps push RankingGalleryFragment rather than switching a tab here. The play
 * button builds the inline player, and that player's full-screen request opens the external media
 * player.
 */
public class StageFragment extends GenericGAFragment implements View.OnClickListener, OnFullScreenListener {

    /**
     * Prefixed to the stage name to form the analytics event category in didTapOnLive.
     */
    public static final String GA_CATEGORY = "Etapa";

    // arg
    public static final String PLACE_ARG = "place_arg";
    public static final String IS_LIVE_ARG = "is_live_arg";

    // view
    private Button currentButton;
    /**
     * Stays null until a play tap builds the inline player, and goes back to null if opening the
     * stream throws.
     */
    private FullscreenVideoLayout videoLayout;

    /**
     * Read from PLACE_ARG in onCreateView and used by nearly every method after that.
     */
    private Stage stage;

    /**
     * True only while the current time is strictly after the start date and strictly before the
     * end date.
     */
    private boolean isLive;

    /**
     * Set on the UI thread from a count of ranking rows with a non-zero position for this stage.
     */
    private boolean hasRanking;
    /**
     * True when the photo rows plus the video rows for this stage add up to more than zero.
     */
    private boolean hasGallery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // layout
        layout = inflater.inflate(R.layout.fragment_contest, container, false);

        // args
        stage = (Stage) getArguments().getSerializable(PLACE_ARG);

        // init
        initSettings();
        // layout must be inflated before this, and initUI must run before updateUI. updateUI may
        // call onClick, which clears the highlight on currentButton, and currentButton is only set
        // in initUI.
        initUI();

        updateUI();

        // Offline, the screen keeps whatever ranking and gallery rows the database already holds.
        if (ConnectionUtils.isOnline(mainActivity)) {
            new GalleryAsyncTask().execute();
        }
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MProSurfActivity) mainActivity).changeTitle(stage.stageName, false);

        ((ScrollView) layout.findViewById(R.id.contestScrollView)).smoothScrollTo(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ui
    @Override
    public void onClick(View v) {

        // A tap on the tab that is already selected does nothing.
        if (currentButton != v) {
            switch (v.getId()) {
                case R.id.infoButton:
                    didTapOnInfo();
                    break;
                case R.id.liveButton:
                    didTapOnLive();
                    break;
                case R.id.resultsButton:
                    // The results and gallery bundles differ only in selected_results_arg. Both
                    // branches return, so the highlighted tab here does not change.
                    Bundle resultsParams = new Bundle();
                    resultsParams.putBoolean("selected_results_arg", true);
                    resultsParams.putBoolean("is_live_arg", isLive);
                    resultsParams.putBoolean("has_ranking_arg", hasRanking);
                    resultsParams.putBoolean("has_gallery_arg", hasGallery);
                    resultsParams.putString("title", stage.stageName);
                    resultsParams.putSerializable("stage_arg", stage);
                    ((MProSurfActivity) mainActivity).addFragmentToStack(RankingGalleryFragment.class, resultsParams, false);
                    return;
                case R.id.galleryButton:
                    Bundle galleryParams = new Bundle();
                    galleryParams.putBoolean("selected_results_arg", false);
                    galleryParams.putBoolean("is_live_arg", isLive);
                    galleryParams.putBoolean("has_ranking_arg", hasRanking);
                    galleryParams.putBoolean("has_gallery_arg", hasGallery);
                    galleryParams.putString("title", stage.stageName);
                    galleryParams.putSerializable("stage_arg", stage);
                    ((MProSurfActivity) mainActivity).addFragmentToStack(RankingGalleryFragment.class, galleryParams, false);
                    return;

                // The play button is not a tab, so this branch returns before the selection code
                // below.
                case R.id.playButton:
                    if (stage.liveLink != null) {

                        // The player is built only on the first tap that opens the stream. The play
                        // button is hidden right after, and a non-null videoLayout blocks any rebuild.
                        if (videoLayout == null) {
                            v.setVisibility(View.GONE);
                            videoLayout = layout.findViewById(R.id.videoview);
                            videoLayout.setVisibility(View.VISIBLE);
                            videoLayout.setActivity(getActivity());
                            videoLayout.setFullscreenListener(this);

                            Uri videoUri = Uri.parse(stage.liveLink);
                            try {
                                videoLayout.setVideoURI(videoUri);
                                videoLayout.setShouldAutoplay(true);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // the stream failed to open: warn, and let the next tap try again
                                videoLayout.setVisibility(View.GONE);
                                videoLayout = null;
                                v.setVisibility(View.VISIBLE);
                                Toast.makeText(mainActivity, R.string.generic_warning, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(mainActivity, R.string.generic_warning, Toast.LENGTH_LONG).show();
                    }
                    return;
                default:
                    break;
            }
            // Only info, live and unmatched ids reach this point, and the highlight moves from the
            // old tab to the tapped one.
            v.setSelected(true);
            currentButton.setSelected(false);
            currentButton = (Button) v;
        }
    }

    // opens the live stream in the full-screen media player
    @Override
    public void onFullscreen() {

        // Called by FullscreenVideoLayout through the listener registered on the play tap. It
        // hands the same liveLink to the external player as a stream with pre-rolls turned off.
        Intent video_stream_intent = new Intent(mainActivity, MediaPlayerFragmentActivity.class);
        video_stream_intent.putExtra("MediaPlayerVideoUrl", stage.liveLink);
        video_stream_intent.putExtra("EnablePreRolls", false);
        video_stream_intent.putExtra("IsStreaming", true);
        startActivity(video_stream_intent);

    }


    // private methods
    @SuppressLint("SetJavaScriptEnabled")
    private void initUI() {

        // The fonts are loaded from assets again each time the view is created.
        Typeface boldFont = Typeface.createFromAsset(mainActivity.getAssets(), "Fonts/GothamCond-Bold.otf");
        Typeface blackFont = Typeface.createFromAsset(mainActivity.getAssets(), "Fonts/GothamCond-Black.otf");
        Typeface mediumFont = Typeface.createFromAsset(mainActivity.getAssets(), "Fonts/GothamCond-Medium.otf");

        Button button;

        button = layout.findViewById(R.id.infoButton);
        button.setOnClickListener(this);
        button.setTypeface(boldFont);
        button.setSelected(true);
        currentButton = button;

        button = layout.findViewById(R.id.liveButton);
        button.setOnClickListener(this);
        button.setTypeface(boldFont);
        // On a new instance isLive, hasRanking and hasGallery are still false at this point, so
        // these enable states are provisional until updateUI and its database callback correct
        // them.
        button.setEnabled(isLive);

        button = layout.findViewById(R.id.resultsButton);
        button.setOnClickListener(this);
        button.setTypeface(boldFont);
        button.setEnabled(isLive || hasRanking);

        button = layout.findViewById(R.id.galleryButton);
        button.setOnClickListener(this);
        button.setTypeface(boldFont);
        button.setEnabled(hasGallery);

        TextView textView;

        textView = layout.findViewById(R.id.descriptionTextView);
        textView.setTypeface(mediumFont);

        textView = layout.findViewById(R.id.titleTextView);
        textView.setTypeface(blackFont);

        // Prepares the web view that didTapOnLive fills with the scoreboard iframe, which needs
        // JavaScript and DOM storage turned on.
        WebView webView = layout.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient() {
        });
    }

    private void initSettings() {

    }

    /**
     * Called from onCreateView and again after a successful download. It recomputes isLive, starts
     * the database lookup for stages that have begun, and fills in the description and image. A
     * live stage is switched to its live tab.
     */
    private void updateUI() {

        if (stage != null) {
            try {
                if (stage.startDate != null && stage.endDate != null) {
                    Date now = new Date();

                    // Example: with a start of 10:00 and an end of 18:00, a time of 12:00 gives
                    // true, while exactly 18:00 fails before() and gives false.
                    isLive = now.after(DateUtils.formaterSQLLITE.parse(stage.startDate)) && now.before(DateUtils.formaterSQLLITE.parse(stage.endDate));

                    // Stages that have finished also pass this check, so their rankings and
                    // galleries are still looked up. The new thread only posts a Runnable, so the
                    // database counts run on the main thread.
                    if (now.after(DateUtils.formaterSQLLITE.parse(stage.startDate))) {
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded()) return; // left the stage screen meanwhile
                                        // quote-escaped stage name for the SQL selections
                                        String stageName = stage.stageName != null ? stage.stageName.replace("'", "''") : null;

                                        // Prints the same count that the next line uses, to
                                        // standard output.
                                        System.out.println(DBProvider.getNRows(getContext(), DBProvider.STAGE_RANKING_ITEM_URI, "stage_id LIKE '" + stageName + "' AND position != 0"));

                                        // The quote-doubled name goes inside a LIKE pattern, so a
                                        // name such as Surf's Up becomes Surf''s Up. Any % or _ in
                                        // the name acts as a LIKE wildcard.
                                        hasRanking = DBProvider.getNRows(getContext(), DBProvider.STAGE_RANKING_ITEM_URI, "stage_id LIKE '" + stageName + "' AND position != 0") > 0;
                                        // Example: 0 photo rows plus 3 video rows gives 3, so
                                        // hasGallery becomes true.
                                        hasGallery = DBProvider.getNRows(getContext(), DBProvider.GALLERY_URI, "stage_name LIKE '" + stageName + "'") + DBProvider.getNRows(getContext(), DBProvider.VIDEO_URI, "stage_name LIKE '" + stageName + "'") > 0;
                                        // Results stay reachable during a live stage even when no
                                        // ranking rows exist yet.
                                        layout.findViewById(R.id.resultsButton).setEnabled(isLive || hasRanking);
                                        layout.findViewById(R.id.galleryButton).setEnabled(hasGallery);
                                    }

                                });
                            }
                        })).start();
                    }
                }
            } catch (ParseException e) {
                // If a date fails to parse, isLive keeps its earlier value and the rest of the
                // screen still updates.
                e.printStackTrace();
            }

            layout.findViewById(R.id.liveButton).setEnabled(isLive);

            TextView desc = layout.findViewById(R.id.descriptionTextView);
            desc.setText(stage.stageInfo);

            // An image is requested only when the stage has a non-empty image URL.
            if (stage.stageImage != null && stage.stageImage.length() > 0) {
                ImageLoader.getInstance().displayImage(stage.stageImage, (ImageView) layout.findViewById(R.id.contestImageView));
            }

            // Going through onClick also moves the highlight. On the second updateUI call the live
            // tab is already current, so this tap is ignored.
            if (isLive) {
                onClick(layout.findViewById(R.id.liveButton));
            }
        }
    }

    private void showPlayer(boolean show) {

        // The click listener is attached here rather than in initUI, so the play button responds
        // only after the live tab has been shown once.
        ImageButton playButton = layout.findViewById(R.id.playButton);
        playButton.setOnClickListener(this);
        playButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void didTapOnInfo() {

        // The info tab shows only the description and hides the scoreboard, the title and the play
        // button.
        layout.findViewById(R.id.webView).setVisibility(View.GONE);
        layout.findViewById(R.id.titleTextView).setVisibility(View.GONE);
        layout.findViewById(R.id.descriptionTextView).setVisibility(View.VISIBLE);

        showPlayer(false);
    }

    private void didTapOnLive() {

        TextView title = layout.findViewById(R.id.titleTextView);
        title.setText(R.string.scoreboard_title);

        layout.findViewById(R.id.webView).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.titleTextView).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.descriptionTextView).setVisibility(View.GONE);

        ((WebView) (layout.findViewById(R.id.webView))).loadData(String.format(ServerConstants.LIVE_IFRAME, stage.scoreboardGeralLink), null, null);

        ((ScrollView) layout.findViewById(R.id.contestScrollView)).smoothScrollTo(0, 0);

        // The play button appears only on the live tab. onClick still keeps a player that was
        // already built from being rebuilt.
        showPlayer(true);

        // Sends category "Etapa <stage name>", action "Tocar LiveStream", label stage name and
        // value 1.
        GAUtils.fireGAEvent(
                ((MocheApplication) getContext().getApplicationContext()).getTracker(),
                GA_CATEGORY + " " + stage.stageName,
                "Tocar LiveStream",
                stage.stageName,
                1L
        );
    }

    @Override
    protected String getScreenName() {
        // The analytics screen name is "Prova " followed by the stage name, for example "Prova
        // Final".
        return "Prova " + stage.stageName;
    }


    /**
     * The execute call passes no URLs, and doInBackground reads its inputs from stage instead.
     */
    private class GalleryAsyncTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.d(StageFragment.this, "[onPreExecute]" + this);
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            Logger.d(StageFragment.this, "[doInBackground]" + this);
            // status stays true when there is no gallery node id, and the result of the video
            // update is not checked.
            boolean status = true;
            if (!TextUtils.isEmpty(stage.galleryNodeId)) {
                GalleryController controller = new GalleryController(mainActivity);
                // Passes the stage name along with the node id. updateUI later counts gallery and
                // video rows by stage_name.
                status = controller.update("http://surf.league.example//api/LigaMocheGallery/GetDays/" + stage.galleryNodeId, stage.stageName);
            }
            if (!TextUtils.isEmpty(stage.videoGalleryLink)) {
                new VideosController(mainActivity).update(stage.videoGalleryLink, stage.stageName);
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            Logger.d(StageFragment.this, "[onPostExecute]"
                    + "Data downloaded " + (status ? "successfully." : "with error.") + " ");
            // The screen refreshes only if the fragment is still attached and the photo update
            // succeeded. Otherwise the buttons keep their earlier state.
            if (isAdded() && status) {
                updateUI();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only a log line is written, so a cancelled task leaves the screen as it was.
            Logger.d(StageFragment.this, "[onCancelled]");
        }
    }
}
