/*
 * Names the columns of the stage_ranking_item table, which hold a ranking item id, a stage id, a
 * position and a score. Only position and score have fields here.
 */
package pt.tmn.android.mprosurf.database.model;

public class StageRankingItem {

	public static final String TABLE_NAME = "stage_ranking_item";
	public static final String RANKING_ITEM = "ranking_item_id";
	public static final String STAGE_POS = "position";
	public static final String STAGE_SCORE = "score";
	public static final String STAGE_ID = "stage_id";
	
	public String position;
	public String score;
	
}
