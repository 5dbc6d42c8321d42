package unnamed;

/**
 * One choice of a BuildingDef bet: its type byte (sent with the bet), title and body text.
 */
public final class BetChoice {
    public byte type;
    public String title;
    public String body;
}
