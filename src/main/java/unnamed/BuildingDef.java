package unnamed;

/**
 * One bet event of WorldState.getBuildingList(); filled by the reply parser. price is the minimum
 * bet; choices are the options one can bet on (type is sent, title and body are shown).
 */
public final class BuildingDef {
	public byte id;
	public String name;
	public int price;
	public String label;
	public String note;
	public BetChoice[] choices;
}
