package unnamed;

/**
 * Plain holder for one bowler row as read from a reply.
 */
public final class BowlerRow
{
    public String name;
    public String overs;
    public String maidens;
    public String runs;
    public String wickets;
    public String economy;
    public String wides;
    public String noBalls;
}
