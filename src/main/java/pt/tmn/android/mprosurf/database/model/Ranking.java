/*
 * Groups a ranking's type fields and id with two lists of RankingItem and a HeaderInfo. Column
 * constants cover only the id and the two type fields; the lists and the header have no column
 * here.
 */
package pt.tmn.android.mprosurf.database.model;

import java.util.ArrayList;

public class Ranking {

    public static final String TABLE_NAME = "ranking";
    public static final String KEY_ID = "_id";
    public static final String TYPE_TABLE = "typeTable";
    public static final String TYPE_RANK_MOCHE = "typeRankMoche";

    public String typeTable;
    public String typeRankMoche;
    public String _id;
    public ArrayList<RankingItem> ligaMocheListRanking;
    public ArrayList<RankingItem> wildCardListRanking;
    public HeaderInfo headerInfo;
}
