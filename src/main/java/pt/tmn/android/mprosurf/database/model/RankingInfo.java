package pt.tmn.android.mprosurf.database.model;

/**
 * One row of a ranking list: position, name and points.
 */
public class RankingInfo {

	public int position;
	public String name;
	public int points;

	public RankingInfo(int position, String name, int points) {
		this.position = position;
		this.name = name;
		this.points = points;
	}
}
