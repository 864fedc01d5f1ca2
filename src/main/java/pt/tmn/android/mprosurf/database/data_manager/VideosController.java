/*
 * Fetches an RSS video feed from a URL, reads it with Simple XML's Persister into RSSVideos and
 * upserts each video into the video table. Rows are keyed by the feed guid, stored in the uid
 * column. Every video from one feed is tagged with the stage name passed in. Any exception during
 * download, parsing or saving makes update return false.
 */
package pt.tmn.android.mprosurf.database.data_manager;

import android.content.ContentValues;
import android.content.Context;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import pt.ss.android.logger.Logger;
import pt.tmn.android.mprosurf.database.model.news.RSSUrl;
import pt.tmn.android.mprosurf.database.model.videos.RSSVideos;
import pt.tmn.android.mprosurf.database.model.videos.Video;
import pt.tmn.android.mprosurf.providers.DBProvider;
import pt.tmn.android.mprosurf.utils.MocheDateUtils;

public class VideosController {

    private final Context context;

    public VideosController(Context context){
        this.context = context;
    }

    /**
     * The stream is closed in the finally block even when parsing throws. A feed with no channel
     * or no video list throws a NullPointerException, which is caught and gives false. A failure
     * partway through saving leaves the videos already written in place.
     */
    public boolean update(String url, String stageName) {
        boolean result = true;

        Serializer serializer = new Persister();

        try {
            Logger.i(this, "[VIDEOS]Loading videos '%s'...", url);
            URL website = new URL(url);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(website.openStream());

            Logger.i(this, "Parsing videos feed...");
            RSSVideos videos;
            try {
                videos = serializer.read(RSSVideos.class, bufferedInputStream);
            } finally {
                bufferedInputStream.close();
            }

            Logger.i(this, "Saving videos feed...");
            saveVideos(videos.channel.videosList, stageName);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Inserts the video when no row's uid matches its guid and otherwise updates the matching
     * rows. It always returns true. Quotes are doubled as in StagesController, and LIKE brings the
     * same case and wildcard behavior.
     */
    private boolean insertVideo(Video video) {
        // Quotes in the id are doubled so they stay inside the SQL literal
        String escapedGuid = video.guid == null ? null : video.guid.replace("'", "''");
        int rows = DBProvider.getNRows(context, DBProvider.VIDEO_URI, "uid like '" + escapedGuid + "'");
        ContentValues cv = new ContentValues();
        cv.put("title", video.title);
        cv.put("uid", video.guid);
        cv.put("synopse", video.synopse);
        cv.put("video_url", video.videoURL);
        cv.put("stage_name", video.stageName);
        // The feed's date is converted to the SQLite format by a helper that is separate from the
        // one used for stage dates.
        cv.put("pub_date", MocheDateUtils.getSQLiteFormattedDateFromFeed(video.pubDate));
        // There is a single image_url column, so each URL overwrites the previous one and the last
        // URL is stored. An empty or missing list leaves the column unset.
        for(RSSUrl url : video.imageUrls != null ? video.imageUrls : Collections.<RSSUrl>emptyList()){
            cv.put("image_url", url.url);
        }

        Logger.i(this, "The database has %d rows equal to '%s'.", rows, video.guid);

        if (rows == 0) {
            context.getContentResolver().insert(DBProvider.VIDEO_URI, cv);
            Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "Video inserted successfully.");
        } else {
            context.getContentResolver().update(DBProvider.VIDEO_URI, cv, "uid like '" + escapedGuid + "'", null);
            Logger.printMessage(Logger.INFO, getClass().getSimpleName(), "Video updated successfully.");
        }
        return true;
    }

    /**
     * The stage name is set on each video before insertVideo runs, because insertVideo reads it
     * from the object. The boolean results of insertVideo are not used.
     */
    private void saveVideos(List<Video> videos, String stageName) {
        for (Video video : videos) {
            video.stageName = stageName;
            insertVideo(video);
        }
    }
}
