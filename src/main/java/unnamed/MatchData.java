/*
 * A plain data holder for one match with no behaviour. matchKey starts at "-1", isLive starts
 * false, and scores is a new six-element array per instance.
 */
package unnamed;

public final class MatchData
{
	
	public int     id;
	public String  title;
	public String  teamA;
	public String  teamB;
	public String  venue;
	public String  date;
	public int     status;
	public String  result;
	public String  toss;
	public String  matchKey    = "-1";
	public String  series;
	public String  format;
	public boolean isLive      = false;
	
	public int[]  scores      = new int[6];
	
	public long   updatedAt   = 0;
	public String commentary  = null;
	public String playerOfMatch = null;
	public String umpires 	  = null;
	public String referee 	  = null;
	public String weather 	  = null;
	public String pitch		  = null;
	public String toss2       = null;
	public int    overs       = 0;
	public int    wickets     = 0;
	public String note        = null;
	
}
