package unnamed;

/**
 * Plain holder for one batter (or squad player) row as read from a reply.
 */
public final class BatterRow
{
    public String id;
    public String name;
    public String runs;
    public String balls;
    public String fours;
    public String sixes;
    public String status;
    public String dismissal;
    public String strikeRate;
}
