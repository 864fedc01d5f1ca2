/*
 * Holds plain label strings for a ranking's header, including six numbered competition labels;
 * Ranking holds one instance.
 */
package pt.tmn.android.mprosurf.database.model;

public class HeaderInfo {
    //Just to get the copies
    public String copyName;
    public String copyTotal;
    public String copyBrithDate;
    public String copyClub;
    public String copyTop;
    public String copyClassification;
    public String copyCompetition1;
    public String copyCompetition2;
    public String copyCompetition3;
    public String copyCompetition4;
    public String copyCompetition5;
    public String copyCompetition6;
}
