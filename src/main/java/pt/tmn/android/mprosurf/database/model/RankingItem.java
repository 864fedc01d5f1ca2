/*
 * Defines the column names of the ranking_item table together with the public fields of one
 * ranking entry. Scores and positions for six numbered competitions are held as strings.
 */
package pt.tmn.android.mprosurf.database.model;

public class RankingItem {

	public static final String TABLE_NAME = "ranking_item";
	public static final String KEY_ID = "_id";
	public static final String NAME = "name";
	public static final String BIRTHDATE = "birthDate";
	public static final String TOP = "top";
	public static final String TOP5 = "top5";
	public static final String CLUB = "club";
	public static final String RANKING = "ranking";
	public static final String TOTAL_POINTS = "totalPoints";
	/**
	 * The type-table and ranking link columns have no matching field in this class.
	 */
	public static final String TYPE_TABLE_ID = "type_table_id";
    public static final String RANKING_ID = "ranking_id";

	/**
	 * This field and the twelve competition fields have no column constant.
	 */
	public String description;
	public String name;
	public String birthDate;
	public String top;
	public String top5;
	public String club;
	public String ranking;
	public String totalPoints;
	public String competition1Score;
	public String competition2Score;
	public String competition3Score;
	public String competition4Score;
	public String competition5Score;
	public String competition6Score;
	public String competition1Position;
	public String competition2Position;
	public String competition3Position;
	public String competition4Position;
	public String competition5Position;
	public String competition6Position;

}
