package unnamed;

/**
 * One quest offered by an NPC (CardData.getQuest). rewards and choiceRewards always hold 5 items;
 * unused entries have id 0.
 */
public final class QuestInfo {
	public String description;
	public Item2[] rewards;
	public Item2[] choiceRewards;
	public int money;
	public int experience;

	public int getRewardCount() {
		return countItems(this.rewards);
	}

	public int getChoiceRewardCount() {
		return countItems(this.choiceRewards);
	}

	private static int countItems(Item2[] items) {
		int n = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].id > 0) {
				n++;
			}
		}
		return n;
	}
}
