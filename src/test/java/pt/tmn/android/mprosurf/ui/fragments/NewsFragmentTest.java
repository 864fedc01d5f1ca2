/*
 * Checks the news list built from stored rows. Offline, the app shows the Wi-Fi warning dialog,
 * lists the newest 21 of 25 stored items newest first and picks up an item inserted while the list
 * shows. Sharing an item that has no image sends only its title and link.
 */
package pt.tmn.android.mprosurf.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static pt.tmn.android.mprosurf.ui.Screens.insert;
import static pt.tmn.android.mprosurf.ui.Screens.shown;
import static pt.tmn.android.mprosurf.ui.Screens.waitFor;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.tmn.android.mprosurf.R;
import pt.tmn.android.mprosurf.database.model.news.News;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.ui.Screens;
import pt.tmn.android.mprosurf.ui.activities.MProSurfActivity;
import pt.tmn.android.mprosurf.ui.activities.NewsDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Test
    public void offlineWarnsAndListsAtMostTwentyOneStoredNewsNewestFirst() {
        // Stores 25 items dated 1 to 25 March; the zero-padded day keeps the date strings in date
        // order.
        for (int day = 1; day <= 25; day++) {
            insert(DBProvider.NEWS_URI, "title", "Notícia " + day,
                    "pub_date", String.format("2024-03-%02d 10:00:00", day));
        }
        MProSurfActivity activity = Screens.start(false);
        // The warning must be the latest alert dialog, titled with wifi_title.
        assertEquals(activity.getString(R.string.wifi_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ListView list = (ListView) shown(activity).getView().findViewById(R.id.newsListView);
        waitFor("the stored news", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Only 21 of the 25 show: items 25 down to 5, so the four oldest, items 1 to 4, are left
        // out.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("Notícia 25", ((News) list.getAdapter().getItem(0)).title);
        assertEquals("Notícia 5", ((News) list.getAdapter().getItem(20)).title);

        // News stored while the list shows come in.
        insert(DBProvider.NEWS_URI, "title", "Notícia 26", "pub_date", "2024-03-26 10:00:00");
        // The wait passes only once the newer row reaches the top, so the list must follow the
        // news table after it first loads.
        waitFor("the new news", () -> "Notícia 26".equals(((News) list.getAdapter().getItem(0)).title));
    }

    @Test
    public void sharingANewsItemWithoutImageSendsItsText() {
        // This item has a link but no image column set.
        insert(DBProvider.NEWS_URI, "title", "Sem imagem", "link", "http://surf.example/n", "pub_date", "2024-03-01 10:00:00");
        MProSurfActivity activity = Screens.start(false);
        ListView list = (ListView) shown(activity).getView().findViewById(R.id.newsListView);
        waitFor("the stored news", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();

        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, opened).setup().get();
        detail.findViewById(R.id.shareButton).performClick();
        // The share intent sits inside the chooser's EXTRA_INTENT, as in MProSurfActivityTest.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sem imagem http://surf.example/n", share.getStringExtra(Intent.EXTRA_TEXT));
        // Without an image, the share carries no EXTRA_STREAM.
        assertFalse(share.hasExtra(Intent.EXTRA_STREAM));
    }
}
