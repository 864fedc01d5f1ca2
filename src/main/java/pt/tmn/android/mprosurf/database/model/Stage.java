/*
 * Models one stage row: column-name constants, public fields and a factory that reads a Cursor
 * row. StagesController fills these fields from JSON through Gson, which matches JSON keys to
 * field names by default, not to the column constants. Several fields differ from their columns:
 * shareImageUrl is stored as share_image, scoreboardGeralLink as generic_scoreboard,
 * wildCardslLink as wildCards_scoreboard and galleryNodeId as gallery_id. Renaming a field
 * therefore changes which JSON key it reads.
 */
package pt.tmn.android.mprosurf.database.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

public class Stage implements Serializable {

	public final static String TABLE_NAME = "stage";
	public static final String STAGE_NAME = "stage_name";
	public static final String STAGE_IMAGE = "stage_image";
	public static final String STAGE_INFO = "stage_info";
	public static final String LIVE_LINK = "live_link";
	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";
	public static final String IMAGE_GALLERY_LINK = "image_gallery_link";
	public static final String VIDEO_GALLERY_LINK = "video_gallery_link";
	public static final String LEAGUE = "league";
	public static final String SHARE_TEXT = "share_text";
	public static final String SHARE_LINK = "share_link";
	public static final String SHARE_IMAGE = "share_image";

	/**
	 * getObject reads this column, but saveStage in StagesController puts no value for it.
	 */
	public static final String EVENT_URI = "event_uri";
	public static final String GENERIC_SCOREBOARD = "generic_scoreboard";
	public static final String FEMALE_SCOREBOARD = "female_scoreboard";
	public static final String MALE_SCOREBOARD = "male_scoreboard";
	public static final String WILDCARDS_SCOREBOARD = "wildCards_scoreboard";
	public static final String GALLERY_ID = "gallery_id";

	/**
	 * A fixed serialVersionUID keeps serialized stages readable after compatible class changes.
	 */
	private static final long serialVersionUID = -169553570610469641L;

	public String stageName;
    public String stageImage;
    public String stageInfo;
    /**
     * There is no column for this list, so it exists only on objects parsed from JSON; getObject
     * always leaves it null.
     */
    public List<String> days;
    public String liveLink;
    public String startDate;
    public String endDate;
    public String imageGalleryLink;
    public String videoGalleryLink;
    public String league;
    public String shareText;
    public String shareLink;
    public String shareImageUrl;
    public String eventUri;
    public String scoreboardGeralLink;
    public String scoreboardFemaleLink;
    public String scoreboardMaleLink;
    public String wildCardslLink;
    public String galleryNodeId;

	/**
	 * Reads the cursor's current row, and all eighteen columns named here, event_uri included,
	 * must be in the projection. The dates come back in the SQLite format that saveStage wrote,
	 * not in the server's format.
	 */
	public static Stage getObject(Cursor c) {
		Stage item = new Stage();
		item.stageName = c.getString(c.getColumnIndex(Stage.STAGE_NAME));
		item.stageImage = c.getString(c.getColumnIndex(Stage.STAGE_IMAGE));
		item.stageInfo = c.getString(c.getColumnIndex(Stage.STAGE_INFO));
		item.liveLink = c.getString(c.getColumnIndex(Stage.LIVE_LINK));
		item.startDate = c.getString(c.getColumnIndex(Stage.START_DATE));
		item.endDate = c.getString(c.getColumnIndex(Stage.END_DATE));
		item.imageGalleryLink = c.getString(c.getColumnIndex(Stage.IMAGE_GALLERY_LINK));
		item.videoGalleryLink = c.getString(c.getColumnIndex(Stage.VIDEO_GALLERY_LINK));
		item.league = c.getString(c.getColumnIndex(Stage.LEAGUE));
		item.shareText = c.getString(c.getColumnIndex(Stage.SHARE_TEXT));
		item.shareLink = c.getString(c.getColumnIndex(Stage.SHARE_LINK));
		item.shareImageUrl = c.getString(c.getColumnIndex(Stage.SHARE_IMAGE));
		item.eventUri = c.getString(c.getColumnIndex(EVENT_URI));
		item.scoreboardGeralLink = c.getString(c.getColumnIndex(Stage.GENERIC_SCOREBOARD));
		item.scoreboardFemaleLink = c.getString(c.getColumnIndex(Stage.FEMALE_SCOREBOARD));
		item.scoreboardMaleLink = c.getString(c.getColumnIndex(Stage.MALE_SCOREBOARD));
		item.wildCardslLink = c.getString(c.getColumnIndex(Stage.WILDCARDS_SCOREBOARD));
		item.galleryNodeId = c.getString(c.getColumnIndex(Stage.GALLERY_ID));
		return item;
	}

}
