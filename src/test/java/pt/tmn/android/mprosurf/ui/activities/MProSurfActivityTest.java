/*
 * Drives the main screen end to end against the league server rule's data. Each test starts the
 * app, waits until the live stage shows and its gallery rows and buttons are ready, then taps
 * drawer entries, lists and buttons. It checks the fragment shown, the title, the tracked screen
 * names and the intents started. Loading and counting post back from other threads, so the tests
 * wait through Screens.waitFor with a condition rather than asserting at once. stageSettled is
 * called after each switch to a stage, before that stage's results or gallery buttons are used.
 */
package pt.tmn.android.mprosurf.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.tmn.android.mprosurf.ui.Screens.logoShown;
import static pt.tmn.android.mprosurf.ui.Screens.shown;
import static pt.tmn.android.mprosurf.ui.Screens.tapMenu;
import static pt.tmn.android.mprosurf.ui.Screens.title;
import static pt.tmn.android.mprosurf.ui.Screens.tracked;
import static pt.tmn.android.mprosurf.ui.Screens.waitFor;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import leagueserver.LeagueServerRule;
import pt.sapo.android.sapokit.mediaplayer.ui.legacy.MediaPlayerFragmentActivity;
import pt.sapo.mobile.android.sapokit.about.AboutFragment;
import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.config.constants.AppConstants;
import pt.tmn.android.mprosurf.config.constants.ServerConstants;
import pt.tmn.android.mprosurf.database.model.RankingInfo;
import pt.tmn.android.mprosurf.database.model.Stage;
import pt.tmn.android.mprosurf.database.model.news.News;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.Screens;
import pt.tmn.android.mprosurf.ui.fragments.AlertsFragment;
import pt.tmn.android.mprosurf.ui.fragments.ImageFragment;
import pt.tmn.android.mprosurf.ui.fragments.NewsFragment;
import pt.tmn.android.mprosurf.ui.fragments.RankingFragment;
import pt.tmn.android.mprosurf.ui.fragments.RankingGalleryFragment;
import pt.tmn.android.mprosurf.ui.fragments.StageFragment;

/** The main screen with the sample data served by the league server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MProSurfActivityTest {

    /**
     * Closes the screens opened through Screens after each test, so the next test starts from its
     * own launch.
     */
    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    /**
     * The assertions below expect this rule's data: four stages with Peniche second, four news
     * items, four male and three female surfers in the league ranking, and two gallery images for
     * Ericeira.
     */
    @Rule
    public LeagueServerRule league = new LeagueServerRule();

    /**
     * Set by startApp before each test; every view and fragment lookup in the tests goes through
     * it.
     */
    private MProSurfActivity activity;

    /** Starts the app; the stage that is live today (Peniche) opens by itself once stages load. */
    @Before
    public void startApp() {
        activity = Screens.start(true);
        waitFor("the live stage", () -> shown(activity) instanceof StageFragment);
        // Because of this step, every test begins with Peniche's results and gallery buttons
        // already enabled.
        stageSettled();
    }

    /**
     * The stage screen downloads its gallery, then counts its results and gallery rows on a thread
     * that posts back: waits for the rows and the buttons, then lets the last count run.
     */
    private void stageSettled() {
        // The title is the stage name, and the one-element array fills the single ? of the
        // stage_name query below.
        String[] stage = {title(activity)};
        waitFor("the stage's gallery", () -> {
            // try-with-resources closes each cursor the poll opens, so repeated polling leaves no
            // cursor behind.
            try (Cursor rows = activity.getContentResolver().query(DBProvider.GALLERY_URI, null, "stage_name = ?", stage, null)) {
                return rows.getCount() > 0;
            }
        });
        // Both buttons being enabled is taken as the sign that the background counts have posted
        // back at least once.
        waitFor("results and gallery", () -> view(R.id.resultsButton).isEnabled() && view(R.id.galleryButton).isEnabled());
        Screens.settle(500);
    }

    /**
     * Resolves the id inside whichever fragment is shown at call time, so the same id finds a new
     * view after each screen change; it fails if that fragment has no view yet.
     */
    private View view(int id) {
        return shown(activity).getView().findViewById(id);
    }

    /**
     * Reads the surfer names in adapter order, so the list assertions check order as well as
     * membership; each item must be a RankingInfo or the cast fails.
     */
    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((RankingInfo) adapter.getItem(i)).name);
        }
        return names;
    }

    @Test
    public void drawerListsGroupsStagesAndRankingAndOpensEachEntry() {
        // The taps below show the group positions: 0 news, 1 league, 2 alerts, 3 about; the league
        // group holds the stages and then RANKING.
        ExpandableListAdapter menu = ((ExpandableListView) activity.findViewById(R.id.menuListView))
                .getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            groups.add((String) menu.getGroup(g));
        }
        // The group labels must equal AppConstants.TITLES exactly and in the same order.
        assertEquals(Arrays.asList(AppConstants.TITLES), groups);
        List<String> league = new ArrayList<>();
        for (int c = 0; c < menu.getChildrenCount(1); c++) {
            league.add((String) menu.getChild(1, c));
        }
        // Four stages, then RANKING as the last child, at index 4, which equals the stage count.
        assertEquals(Arrays.asList("Etapa 1 Ericeira", "Etapa 2 Peniche", "Etapa 3 Nazaré",
                "Etapa 4 Figueira da Foz", "RANKING"), league);

        // Child 0 of the league group is the first stage, Ericeira; the later taps pass -1 as the
        // child for groups that open a screen themselves.
        tapMenu(activity, 1, 0);
        assertTrue(shown(activity) instanceof StageFragment);
        stageSettled();
        assertEquals("Etapa 1 Ericeira", title(activity));
        // Stage screens hide the logo and use the stage name as the title, while the news screen
        // at the end shows the logo.
        assertFalse(logoShown(activity));
        assertTrue(tracked("Prova Etapa 1 Ericeira"));

        tapMenu(activity, 2, -1);
        assertTrue(shown(activity) instanceof AlertsFragment);
        assertEquals("ALERTAS MOCHE", title(activity));
        assertTrue(tracked("Alertas"));

        tapMenu(activity, 3, -1);
        assertTrue(shown(activity) instanceof AboutFragment);
        assertEquals("SOBRE", title(activity));
        // Collects the text of every TextView on the about screen, because the app name and the
        // version can sit in any nested view.
        String about = texts(shown(activity).getView());
        // The collected text is passed as the failure message, so a failing run shows what the
        // screen held.
        assertTrue(about, about.contains(activity.getString(R.string.app_name)) && about.contains("Versão 1.2.3"));

        tapMenu(activity, 0, -1);
        assertTrue(shown(activity) instanceof NewsFragment);
        assertEquals("NOTÍCIAS", title(activity));
        assertTrue(logoShown(activity));
        assertTrue(tracked("Notícias"));
    }

    /**
     * Depth-first walk: a TextView returns its text plus a newline, a ViewGroup joins its
     * children's results in order, and any other view gives an empty string. For a layout holding
     * TextViews "A" and "B", the result is "A\nB\n".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups, so they add nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void newsItemOpensItsDetailWithImageAndShare() {
        tapMenu(activity, 0, -1);
        ListView list = (ListView) view(R.id.newsListView);
        // Waiting for exactly four items, the number the feed holds, avoids reading a list that is
        // only partly filled.
        waitFor("the news", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        News first = (News) list.getAdapter().getItem(0);
        assertEquals("Peniche abre a segunda etapa da liga", first.title);

        // A null view with position 0 is enough to reach the list's item-click listener for the
        // first item.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());

        // The captured intent is fed to a new activity taken through its whole lifecycle, because
        // Robolectric only records started activities and does not launch them.
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, opened).setup().get();
        assertEquals(first.title, ((TextView) detail.findViewById(R.id.newsTitleTextView)).getText().toString());
        assertTrue(tracked("Detalhe Notícia"));
        ImageView image = (ImageView) detail.findViewById(R.id.newsImageView);
        // The image loads asynchronously. Waiting for it before sharing matters because sharing an
        // item without an image sends no stream, as NewsFragmentTest checks.
        waitFor("the news image", () -> image.getDrawable() != null);

        detail.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The share goes through a chooser, so the actual share intent is the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, one space, then the link.
        assertEquals(first.title + " " + first.link, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
        // A content uri that the receiving app is allowed to read.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the stream uri checks that the provider really serves the file: its first row
        // must report a SIZE above zero.
        Cursor file = detail.getContentResolver().query(stream, null, null, null, null);
        assertTrue(file.moveToFirst() && file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        file.close();
    }

    @Test
    public void rankingShowsMaleListAndFemaleButtonSwapsIt() {
        // Child 4 is RANKING, right after the four stages at children 0 to 3.
        tapMenu(activity, 1, 4);
        assertTrue(shown(activity) instanceof RankingFragment);
        assertEquals("RANKING", title(activity));
        assertFalse(logoShown(activity));
        ListView list = (ListView) view(R.id.rankingListView);
        // The male list is shown first; the four names below are in league ranking order.
        waitFor("the male ranking", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Tiago Marques", "Rui Fonseca", "Miguel Sardinha", "João Calado"),
                names(list.getAdapter()));
        assertTrue(tracked("Ranking Moche"));

        view(R.id.femaleButton).performClick();
        // The same list view's adapter changes after the click, so the test waits for the three
        // female rows before reading names.
        waitFor("the female ranking", () -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Carolina Mendes", "Inês Ribeiro", "Marta Guerreiro"), names(list.getAdapter()));
        // Selection moves with the category, so only the female button stays selected.
        assertTrue(view(R.id.femaleButton).isSelected());
        assertFalse(view(R.id.maleButton).isSelected());
    }

    @Test
    public void liveStageShowsScoreboardAndPlaysInlineThenFullscreen() {
        // The stage opened at start is the second one, so getStages().get(1) below is Peniche.
        assertEquals("Etapa 2 Peniche", title(activity));
        assertTrue(view(R.id.liveButton).isSelected());
        assertEquals(activity.getString(R.string.scoreboard_title), ((TextView) view(R.id.titleTextView)).getText());
        assertEquals(View.VISIBLE, view(R.id.webView).getVisibility());
        String liveLink = activity.getStages().get(1).liveLink;
        // Robolectric's media player only prepares data sources it has been given info for. The
        // live link is therefore registered with a 60000 ms duration and no preparation delay
        // before play is pressed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(liveLink)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Playing inline puts the video view in place of the play button, inside the stage screen.
        view(R.id.playButton).performClick();
        View player = view(R.id.videoview);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, view(R.id.playButton).getVisibility());

        // The fullscreen control belongs to the player's own layout, so it is looked up inside the
        // player view.
        player.findViewById(R.id.vcv_img_fullscreen).performClick();
        Intent fullscreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerFragmentActivity.class.getName(), fullscreen.getComponent().getClassName());
        // The fullscreen activity gets the same live link under the MediaPlayerVideoUrl extra.
        assertEquals(liveLink, fullscreen.getStringExtra("MediaPlayerVideoUrl"));
    }

    @Test
    public void liveResultsStartOnTheMaleScoreboardAndWildCardsLoadTheirs() {
        // The results button on the live stage opens the results screen for Peniche, index 1 in
        // getStages().
        view(R.id.resultsButton).performClick();
        waitFor("the results screen", () -> shown(activity) instanceof RankingGalleryFragment);
        Stage stage = activity.getStages().get(1);
        WebView web = (WebView) view(R.id.webView);
        // The web view gets the LIVE_IFRAME template filled with the stage's male scoreboard link;
        // getLastLoadData shows what loadData last received.
        assertEquals(String.format(ServerConstants.LIVE_IFRAME, stage.scoreboardMaleLink), shadowOf(web).getLastLoadData().data);
        assertTrue(view(R.id.maleButton).isSelected());
        assertFalse(view(R.id.femaleButton).isSelected() || view(R.id.wildcardButton).isSelected());

        view(R.id.wildcardButton).performClick();
        // Each category button reloads the same web view with its own link in the same template
        // and takes the selection from the male button.
        assertEquals(String.format(ServerConstants.LIVE_IFRAME, stage.wildCardslLink), shadowOf(web).getLastLoadData().data);
        assertTrue(view(R.id.wildcardButton).isSelected());
        assertFalse(view(R.id.maleButton).isSelected());
    }

    @Test
    public void resultsShowStageMaleRankingAndGalleryTapOpensPager() {
        tapMenu(activity, 1, 0);
        stageSettled();
        // The sample data holds one video row for Ericeira; the LIKE pattern has no wildcards, so
        // it selects rows by that stage name.
        assertEquals(1, DBProvider.getNRows(activity, DBProvider.VIDEO_URI, "stage_name LIKE 'Etapa 1 Ericeira'"));
        view(R.id.resultsButton).performClick();
        waitFor("the results screen", () -> shown(activity) instanceof RankingGalleryFragment);
        ListView list = (ListView) view(R.id.rankingListView);
        waitFor("the stage ranking", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Sardinha and Fonseca swap places compared with the league ranking, so this checks the
        // stage's own ranking and not the league's.
        assertEquals(Arrays.asList("Tiago Marques", "Miguel Sardinha", "Rui Fonseca", "João Calado"),
                names(list.getAdapter()));

        view(R.id.galleryButton).performClick();
        GridView grid = (GridView) view(R.id.quiltView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Ericeira's gallery holds two images, so the grid must reach exactly two items.
        waitFor("the gallery grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Tapping position 1 should open the pager on the second image.
        grid.performItemClick(null, 1, 1);
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageListActivity.class.getName(), pager.getComponent().getClassName());

        ImageListActivity images = Robolectric.buildActivity(ImageListActivity.class, pager).setup().get();
        assertEquals("Etapa 1 Ericeira", title(images));
        ViewPager viewPager = (ViewPager) images.findViewById(R.id.imagesViewPager);
        // The pager starts at the tapped position, 1, and pages through both images.
        assertEquals(1, viewPager.getCurrentItem());
        assertEquals(2, viewPager.getAdapter().getCount());
        // The intent's imageUrl list gives the url the tapped page must show; the wait passes once
        // a resumed ImageFragment carries that url in its arguments.
        String second = pager.getStringArrayListExtra("imageUrl").get(1);
        waitFor("the tapped image's page", () -> images.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ImageFragment && f.isResumed()
                        && second.equals(f.getArguments().getString("imageUrl"))));
        assertTrue(tracked("Gallery"));
    }

    @Test
    public void resultsCloseTheirRankingCursorsAndTheGalleryFollowsNewRows() {
        tapMenu(activity, 1, 0);
        stageSettled();
        view(R.id.galleryButton).performClick();
        waitFor("the results screen", () -> shown(activity) instanceof RankingGalleryFragment);
        GridView grid = (GridView) view(R.id.quiltView);
        waitFor("the gallery grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        Screens.settle(500);
        // After settling, no content observer may remain on RAW_URI; the test takes this as the
        // results screen having closed its ranking cursors.
        assertEquals(0, shadowOf(activity.getContentResolver()).getContentObservers(DBProvider.RAW_URI).size());

        // A third gallery row for the same stage must reach the open grid, so the grid has to keep
        // following the gallery table after it first loads.
        Screens.insert(DBProvider.GALLERY_URI, "stage_name", "Etapa 1 Ericeira", "uid", "new",
                "image_url", "http://surf.example/media/new.jpg", "pub_date", 1);
        waitFor("the new image in the grid", () -> grid.getAdapter().getCount() == 3);
    }
}
