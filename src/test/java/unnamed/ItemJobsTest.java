/*
 * Drives the game with key presses (press, type) and checks the outcome by reading PlayerData,
 * ShopData, WindowUi's text boxes and private screen fields through reflection. Each test starts
 * from enterGame in onTheMap and is returned to the map by backOnTheMap, even when it fails. Menu
 * and grid helpers press keys until a cursor or selection field reaches a target index, and
 * waitFor or waitText poll until the game loop has handled the reply, so each assertion comes
 * after its wait. Counts and money are mostly read before an action and compared after it as
 * differences, since one character is reused by every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Items and shops (I1-I7, S1-S4), driven by keys through the program's own loop against the stand-in. */
public class ItemJobsTest {
	@Before
	public void onTheMap() throws Exception {
		// The same phone and nick each time, so bag contents and money carry over from earlier
		// tests in this class.
		enterGame("89990000130", "Вещь");
	}

	@After
	public void backOnTheMap() {
		// Runs after every test, also after a failed one, so the next enterGame starts from the
		// map.
		backToMap();
	}

	// ---- I1 ----

	@Test
	public void usesAPotionAndDropsPartOfAStackButNotMoreThanItHolds() {
		PlayerData pd = PlayerData.getInstance();
		openBag();
		int before = pd.countItem((short) 1101);
		pickBagItem(1101);
		// '1' uses the item; exactly one leaves the stack.
		press('1');
		waitText("Успех");
		assertEquals(before - 1, pd.countItem((short) 1101));
		press(FIRE);
		pickBagItem(1101);
		press('3');
		press(FIRE);
		// A drop of 9 is refused and the count stays the same; with a stack of 5 it is 4 after the
		// use, 4 after the refusal and 2 after dropping 2, that is before - 3.
		type("9");
		press(FIRE);
		waitText("Кол-во сфер");
		assertEquals(before - 1, pd.countItem((short) 1101));
		press(FIRE);
		press('3');
		press(FIRE);
		type("2");
		press(FIRE);
		waitText("Выброшено");
		assertEquals(before - 3, pd.countItem((short) 1101));
		backToMap();
	}

	// ---- I2 ----

	@Test
	public void enhancesTheSwordOpensAChestAndRefusesTheWrongKey() {
		PlayerData pd = PlayerData.getInstance();
		openBag();
		int stones = pd.countItem((short) 4612);
		// findSlot gives the first bag slot holding the item; the level is read there before and
		// after.
		int plus = pd.items[pd.findSlot((short) 1001)].plusLevel;
		pickBagItem(1001);
		press('1');
		press(FIRE);
		waitText("Хар-ки увеличены");
		assertEquals(plus + 1, pd.items[pd.findSlot((short) 1001)].plusLevel);
		assertEquals(stones - 1, pd.countItem((short) 4612));
		press(FIRE);
		int potions = pd.countItem((short) 1103);
		pickBagItem(4681);
		press('1');
		waitText("Вы открыли сундук, получите Боевое зелье*2");
		assertEquals(potions + 2, pd.countItem((short) 1103));
		// Neither 4681 nor 4617 may remain after the chest is opened.
		assertEquals(0, pd.countItem((short) 4681) + pd.countItem((short) 4617));
		press(FIRE);
		pickBagItem(4682);
		press('1');
		waitText("Неподходящий ключ");
		// The refused key stays in the bag, one of it.
		assertEquals(1, pd.countItem((short) 4682));
		backToMap();
	}

	// ---- I3 ----

	@Test
	public void givesAGiftToAPlayerNearbyButNotWhenNobodyIsThere() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		Peer peer = new Peer("89990000131", "Дар");
		GroupData g = GroupData.getInstance();
		// The peer has to be listed in GroupData before the gift's player list can offer it.
		waitFor("the peer in the location", () -> java.util.Arrays.asList(g.memberNames).contains("Дар"));
		int gifts = pd.countItem((short) 1501);
		openBag();
		pickBagItem(1501);
		press('1');
		// The item menu's cursor indexes GroupData.memberNames, so DOWN is pressed until the
		// cursor points at the peer's name.
		while (!g.memberNames[(Integer) field(ScreenController.getInstance().itemMenu, "cursor")].equals("Дар")) {
			press(DOWN);
		}
		peer.poll();
		press(FIRE);
		waitText("Успех");
		assertEquals(gifts - 1, pd.countItem((short) 1501));
		press(FIRE);
		peer.send(NetSender.LEAVE, w -> { });
		// After LEAVE the location has no members, so the same gift is refused and the count stays
		// at gifts - 1.
		waitFor("the location empty", () -> g.memberIds.length == 0);
		pickBagItem(1501);
		press('1');
		assertTrue(lines("pageLines").contains("Текущая Локация без игроков!"));
		press(FIRE);
		assertEquals(gifts - 1, pd.countItem((short) 1501));
		backToMap();
	}

	// ---- I4 ----

	@Test
	public void putsPotionsInTheWarehouseAndTakesOneBackButNotMoreThanTheStack() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		talkToNpc();
		npcAction(2);
		waitFor("the warehouse", () -> NpcScreenHost.getInstance().mode == 10);
		int potions = pd.countItem((short) 1102);
		// The warehouse grid uses WindowUi's gridColumns field, not getColumnCount, so moveTo is
		// given that width.
		moveTo(pd.findSlot((short) 1102), WindowUi::getSelectedCell, (Integer) field(null, "gridColumns"));
		storeOrTake("2");
		waitText("Успешно!!!");
		assertEquals(potions - 2, pd.countItem((short) 1102));
		// The stored stack is checked in the last storage slot, and that slot is then picked to
		// take from.
		int slot = pd.storageCount - 1;
		assertEquals(1102, pd.storage[slot].id);
		assertEquals(2, pd.storage[slot].count);
		press(FIRE);
		Fonts.frameCount = 601; // minutes at the NPC: the list's and the take's waits start their own count
		press('1');
		StorageMenu stored = NpcScreenHost.getInstance().itemMenu;
		waitFor("the stored items", () -> NpcScreenHost.getInstance().mode == 9 && (Integer) field(stored, "state") == 0);
		moveTo(slot, WindowUi::getSelectedCell, (Integer) field(null, "gridColumns"));
		Fonts.frameCount = 601;
		storeOrTake("1");
		// Two were stored and one taken back: potions - 2 + 1.
		waitFor("the potion back in the bag", () -> pd.countItem((short) 1102) == potions - 1);
		assertEquals(1, pd.storage[slot].count);
		backToMap();
	}

	/** On a warehouse grid: '3', first a count above the stack (refused), then this count. */
	private static void storeOrTake(String count) {
		// Typing 9 must exceed the stack in both uses, which holds only while the bag stack and
		// the stored stack are under 9.
		press('3');
		type("9");
		press(FIRE);
		waitText("Число из диапозона");
		press(FIRE);
		press(SOFT_RIGHT);
		type(count);
		press(FIRE);
	}

	// ---- I5 ----

	@Test
	public void repairsTheWornSwordButNotTheWholeArmor() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		talkToNpc();
		npcAction(4);
		press(DOWN);
		press(FIRE);
		waitFor("the repair choice", () -> NpcScreenHost.getInstance().mode == 12);
		press(FIRE);
		waitFor("the bag repair", () -> NpcScreenHost.getInstance().mode == 13);
		int money = pd.activeStats.money;
		int[] shown = (int[]) field(NpcScreenHost.getInstance().bagRepair, "indices");
		// binarySearch finds the sword's bag index among the indices shown by the repair grid,
		// which gives its position there; this needs the indices in ascending order.
		moveTo(java.util.Arrays.binarySearch(shown, pd.findSlot((short) 1001)), WindowUi::getSelectedSlot);
		press(FIRE);
		// The repair fee, 60, is shown before it is confirmed and is then taken from
		// activeStats.money.
		assertTrue(lines("dialogLines").contains("60Медь"));
		press(FIRE);
		waitText("Отремонтировано!!!");
		assertEquals(100, pd.items[pd.findSlot((short) 1001)].durability);
		assertEquals(money - 60, pd.activeStats.money);
		assertMoneyIsTheServers();
		press(FIRE);
		moveTo(java.util.Arrays.binarySearch(shown, pd.findSlot((short) 1002)), WindowUi::getSelectedSlot);
		press(FIRE);
		// Item 1002 needs no repair, so the repair is refused.
		waitText("Ремонт не нужен, вещь цела");
		backToMap();
	}

	// ---- I6 ----

	@Test
	public void synthesizesThreeGemsRefusesTooFewAndRefinesTheSword() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		talkToNpc();
		npcAction(8);
		waitFor("the synthesis panel", () -> NpcScreenHost.getInstance().mode == 24);
		int gems = pd.countItem((short) 4649), big = pd.countItem((short) 4650), money = pd.activeStats.money;
		putGems("3");
		press(DOWN);
		press(FIRE);
		// Three gems make one big gem and cost money.
		waitText("Успех!Большой самоцвет*1 Потрачено");
		assertEquals(gems - 3, pd.countItem((short) 4649));
		assertEquals(big + 1, pd.countItem((short) 4650));
		assertTrue(pd.activeStats.money < money);
		press(FIRE);
		press(UP);
		putGems("5");
		waitText("Недостаточное количество");
		// After the refusal of 5 the count is entered again as 1; one gem has no formula, so
		// synthesis is refused.
		press(FIRE);
		press(FIRE);
		type("1");
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitText("Нет формулы, синтез невозможен.");
		press(FIRE);
		press(UP);
		press(LEFT);
		press(FIRE);
		int sword = pd.findSlot((short) 1001);
		Item2[] offered = (Item2[]) field(NpcScreenHost.getInstance().synthesis, "eligibleItems");
		int at = 0;
		// Scans eligibleItems for item 1001; if it is absent, the index runs past the end and
		// throws.
		while (offered[at].id != 1001) {
			at++;
		}
		int level = pd.items[sword].level;
		moveTo(at, WindowUi::getSelectedSlot);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitText("Успех!");
		assertEquals(level + 1, pd.items[pd.findSlot((short) 1001)].level);
		// Three gems went into the big gem and one into refining: gems - 4.
		assertEquals(gems - 4, pd.countItem((short) 4649));
		backToMap();
	}

	/** In the synthesis grid: the gem slot (right), its picker, the gem stack, the count typed. */
	static void putGems(String count) {
		// RIGHT goes to the gem slot, FIRE opens its picker, and slot 0 is the gem stack.
		press(RIGHT);
		press(FIRE);
		moveTo(0, WindowUi::getSelectedSlot);
		press(FIRE);
		type(count);
		press(FIRE);
	}

	// ---- I7 ----

	@Test
	public void upgradesTheArmorForTheListedFee() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		talkToNpc();
		npcAction(22);
		waitText("1Оборудование класса нуждается в улучшении300Медь");
		press(FIRE);
		press(FIRE);
		int armor = pd.findSlot((short) 1002), level = pd.items[armor].level, money = pd.activeStats.money;
		byte[] slots = (byte[]) field(NpcScreenHost.getInstance().upgrade, "slots");
		int at = 0;
		// slots holds bag indices; its position that equals the armor's bag index is the cell to
		// pick.
		while (slots[at] != armor) {
			at++;
		}
		moveTo(at, WindowUi::getSelectedSlot);
		press(FIRE);
		waitText("Улучшение успешно!Кожаная броня");
		assertEquals(level + 1, pd.items[armor].level);
		// The minimum fee is picked by the level before the upgrade: level 0 needs at least 300, 1
		// needs 600, 2 needs 1200; a level of 3 or more would throw here.
		assertTrue(money - pd.activeStats.money >= new int[] {300, 600, 1200}[level]);
		// After the upgrade stats.money and activeStats.money must match.
		assertEquals(pd.stats.money, pd.activeStats.money);
		backToMap();
	}

	// ---- S1 ----

	@Test
	public void buysPotionsFromTheNpcButNotWhatCostsMoreThanTheMoney() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		talkToNpc();
		npcAction(1);
		press(FIRE);
		// The list must have its 4 entries and shopScreen state 0 before keys are sent.
		waitFor("the shop list", () -> ShopData.getItemCount() == 4 && (Integer) field(NpcScreenHost.getInstance().shopScreen, "state") == 0);
		int potions = pd.countItem((short) 1101), money = pd.activeStats.money;
		press(FIRE);
		press('1');
		type("3");
		press(FIRE);
		// 3 of the first entry for 60, 20 each.
		waitText("Покупка завершина60Медь");
		assertEquals(potions + 3, pd.countItem((short) 1101));
		assertEquals(money - 60, pd.activeStats.money);
		press(FIRE);
		moveTo(3, WindowUi::getSelectedSlot);
		press(FIRE);
		press('1');
		waitText("Недостаточно денег");
		assertEquals(money - 60, pd.activeStats.money);
		assertMoneyIsTheServers();
		// The unaffordable item is not in the bag.
		assertEquals(-1, pd.findSlot((short) 1003));
		backToMap();
	}

	/** A potion bought twice after selling out its stack: the second purchase keeps the first one's. */
	@Test
	public void buysTwiceAPotionItHadSoldOutAndGetsBoth() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		talkToNpc();
		npcAction(1);
		// A columns value of 1 makes each list row its own grid row, so moveTo presses only UP and
		// DOWN.
		moveTo(1, () -> (Integer) field(NpcScreenHost.getInstance().tradeMenu, "cursor"), 1);
		press(FIRE);
		waitFor("the sale grid", () -> NpcScreenHost.getInstance().mode == 7);
		moveTo(pd.findSlot((short) 1102), WindowUi::getSelectedSlot);
		press(FIRE);
		press('1');
		// Sells the whole stack so the bag has none of 1102 left.
		type(String.valueOf(pd.countItem((short) 1102)));
		press(FIRE);
		waitText("Продажа завершина");
		assertEquals(0, pd.countItem((short) 1102));
		backToMap();
		talkToNpc();
		npcAction(1);
		moveTo(0, () -> (Integer) field(NpcScreenHost.getInstance().tradeMenu, "cursor"), 1);
		press(FIRE);
		waitFor("the shop list", () -> ShopData.getItemCount() == 4 && (Integer) field(NpcScreenHost.getInstance().shopScreen, "state") == 0);
		moveTo(1, WindowUi::getSelectedSlot);
		// Buys 2 for 50, then 1 for 25; the second purchase must add to the first, giving 3.
		for (int n = 2; n > 0; n--) {
			press(FIRE);
			press('1');
			type(String.valueOf(n));
			press(FIRE);
			waitText("Покупка завершина" + 25 * n);
			press(FIRE);
		}
		assertEquals(3, pd.countItem((short) 1102));
		assertMoneyIsTheServers();
		backToMap();
	}

	// ---- S2 ----

	@Test
	public void sellsAPotionButNotTheQuestLetter() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		talkToNpc();
		npcAction(1);
		press(DOWN);
		press(FIRE);
		waitFor("the sale grid", () -> NpcScreenHost.getInstance().mode == 7);
		int potions = pd.countItem((short) 1101), money = pd.activeStats.money;
		moveTo(pd.findSlot((short) 1101), WindowUi::getSelectedSlot);
		press(FIRE);
		press('1');
		type("1");
		press(FIRE);
		// One sold brings 10.
		waitText("Продажа завершина. Доход 10Медь");
		assertEquals(potions - 1, pd.countItem((short) 1101));
		assertEquals(money + 10, pd.activeStats.money);
		assertMoneyIsTheServers();
		press(FIRE);
		moveTo(pd.findSlot((short) 1201), WindowUi::getSelectedSlot);
		press(FIRE);
		press('1');
		// Item 1201 cannot be sold and stays at one.
		waitText("Невозможно продать, Вещь нужна для выполнения квеста");
		assertEquals(1, pd.countItem((short) 1201));
		backToMap();
	}

	/** The money shown (the money bar's) is the stand-in's, after any mix of the money jobs before. */
	static void assertMoneyIsTheServers() throws Exception {
		// Compares the money field of the hero record that BattleJobsTest.hero returns with the
		// money bar; assertEquals(Object, Object) boxes the int, so they are equal only when that
		// field holds an equal Integer.
		assertEquals(field(BattleJobsTest.hero(PlayerData.getInstance().playerId), "money"), PlayerData.getInstance().activeStats.money);
	}

	// ---- S3 ----

	@Test
	public void buysFromThePremiumShopWithPremiumMoneyButNotAboveIt() throws Exception {
		PlayerData pd = PlayerData.getInstance();
		systemMenu(3);
		waitFor("the categories", () -> MainMenu2.getInstance().state == 5);
		press(FIRE);
		Object shop = field(MainMenu2.getInstance(), "shopScreen");
		waitFor("the premium list", () -> (Integer) field(shop, "state") == 0);
		assertEquals(4, ShopData.getItemCount());
		// ShopData.getMoney is the premium balance, checked apart from stats.money.
		int money = ShopData.getMoney(), potions = pd.countItem((short) 1103);
		moveTo(1, WindowUi::getSelectedSlot);
		press(FIRE);
		press('1');
		type("2");
		press(SOFT_LEFT);
		waitText("Успешная покупка *30");
		assertEquals(potions + 2, pd.countItem((short) 1103));
		assertEquals(money - 30, ShopData.getMoney());
		press(FIRE);
		int stones = pd.countItem((short) 4612);
		moveTo(3, WindowUi::getSelectedSlot);
		press(FIRE);
		press('1');
		// The refusal leaves both the premium money and the stones unchanged.
		waitText("Недостаточно денег [Qdayz]");
		assertEquals(money - 30, ShopData.getMoney());
		assertEquals(stones, pd.countItem((short) 4612));
	}

	// ---- S4 ----

	@Test
	public void experienceServiceRefusesWhileUnpaid() throws Exception {
		int money = PlayerData.getInstance().stats.money;
		systemMenu(4);
		waitFor("the experience service", () -> MainMenu2.getInstance().state == 13);
		press(FIRE);
		waitFor("the question", () -> lines("dialogLines").contains("Вы хотите получить опыт?"));
		press(FIRE);
		waitText("Недостаточно денег [Q-days] Необходимо 100");
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitText("Неразрешено получить опыт");
		// Neither refusal takes money.
		assertEquals(money, PlayerData.getInstance().stats.money);
	}

	// ---- issue 4: a list and a grid driven by keys ----

	@Test
	public void listAndGridFollowTheKeysAndConfirmOpensTheChosenEntry() {
		PlayerData pd = PlayerData.getInstance();
		for (int k = 0; k < 5 && GameState.state != 2; k++) {
			press(SOFT_LEFT);
		}
		// Starts from entry 0 so the key count below is exact.
		while (MainMenu.cursor > 0) {
			press(UP);
		}
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(UP);
		// Three DOWN and one UP from 0 give 2; one more DOWN reaches 3, the bag entry that openBag
		// also uses.
		assertEquals(2, MainMenu.cursor);
		press(DOWN);
		press(FIRE);
		waitFor("the bag", () -> ScreenController.getInstance().state == 2);
		int columns = WindowUi.getColumnCount();
		moveTo(0, WindowUi::getSelectedSlot);
		press(RIGHT);
		press(DOWN);
		press(LEFT);
		// From slot 0: RIGHT gives 1, DOWN gives 1 + columns, LEFT gives columns, the first cell
		// of the second row.
		assertEquals(columns, WindowUi.getSelectedSlot());
		press(FIRE);
		// The opened view must start with the name of the item in that cell.
		assertTrue(lines("wrappedLines").trim().startsWith(ItemNames.getName(pd.items[columns].id)));
	}

	// ---- issue 8: a shop page reply fills the holder the shop screen reads ----

	@Test
	public void aShopPageReplyFillsTheShopHolder() throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream w = new java.io.DataOutputStream(b);
		// Body as built here: a byte 0, an item count of 2, then for each item a short id, a byte
		// count, an int price and 26 zero bytes.
		w.writeByte(0);
		w.writeByte(2);
		for (int[] it : new int[][] {{1101, 3, 20}, {1004, 1, 350}}) {
			w.writeShort(it[0]);
			w.writeByte(it[1]);
			w.writeInt(it[2]);
			w.write(new byte[26]);
		}
		Task t = new Task();
		t.command = NetSender.SHOP_LIST;
		t.body = b.toByteArray();
		t.length = (short) t.body.length;
		// The flag is cleared first, so the wait sees this reply and not an earlier one.
		ShopData.setListReceived(false);
		// The task goes through the game loop's own queue, like a reply from the network.
		GameLoop.pushTask(t);
		waitFor("the shop page", ShopData::isListReceived);
		assertEquals(2, ShopData.getItemCount());
		assertEquals(3, ShopData.getItem(0).count);
		assertEquals(1004, ShopData.getItem(1).id);
		assertEquals(350, ShopData.getItem(1).price);
	}

	// ---- helpers ----

	/** The text of the message box on screen (WindowUi's text list). */
	static String text() {
		return lines("listLines");
	}

	/** The lines of one of WindowUi's text boxes, joined. */
	static String lines(String box) {
		String[] lines = (String[]) field(null, box);
		// A null box gives "", so a wait keeps polling until text appears; whitespace runs
		// collapse to one space.
		return lines == null ? "" : String.join(" ", lines).replaceAll("\\s+", " ");
	}

	/** A private field of a screen (or of WindowUi when the screen is null). */
	static Object field(Object screen, String name) {
		try {
			// A null screen reads a static field of WindowUi; reflection failures become
			// AssertionError.
			Field f = (screen == null ? WindowUi.class : screen.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void waitText(String part) {
		try {
			waitFor("the message " + part, () -> text().contains(part));
		} catch (AssertionError e) {
			// Adds the text actually shown to the failure message.
			throw new AssertionError(e.getMessage() + ", shown: " + text());
		}
	}

	/** System menu (MainMenu2) → the entry with this index. */
	static void systemMenu(int entry) {
		for (int k = 0; k < 5 && GameState.state != 9; k++) {
			press(SOFT_RIGHT);
		}
		waitFor("the system menu", () -> GameState.state == 9);
		MainMenu2 menu = MainMenu2.getInstance();
		// Moves the cursor up, then down, until it equals the entry.
		while ((Integer) field(menu, "cursor") > entry) {
			press(UP);
		}
		while ((Integer) field(menu, "cursor") < entry) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Personal menu → "Вещи" (ItemMenu, screen 2). */
	static void openBag() {
		for (int k = 0; k < 5 && GameState.state != 2; k++) {
			press(SOFT_LEFT);
		}
		waitFor("the personal menu", () -> GameState.state == 2);
		// Entry 3 of the personal menu is the bag.
		while (MainMenu.cursor > 3) {
			press(UP);
		}
		while (MainMenu.cursor < 3) {
			press(DOWN);
		}
		press(FIRE);
		waitFor("the bag", () -> ScreenController.getInstance().state == 2);
	}

	/** Moves the bag grid's selection onto the first slot holding this item and opens its action view. */
	static void pickBagItem(int id) {
		int slot = PlayerData.getInstance().findSlot((short) id);
		// Fails at once when the bag has none of the item.
		assertTrue("no item " + id, slot >= 0);
		moveTo(slot, WindowUi::getSelectedSlot);
		press(FIRE);
	}

	/** Moves a slot-grid selection (4 keys as WindowUi moves it) onto the target index. */
	static void moveTo(int target, IntSupplier selected) {
		moveTo(target, selected, WindowUi.getColumnCount());
	}

	/**
	 * Compares rows first by integer division, then columns; with 4 columns, going from 1 to 6 is
	 * DOWN to 5, then RIGHT to 6. After 40 keys the assertion reports a target that was not
	 * reached.
	 */
	static void moveTo(int target, IntSupplier selected, int columns) {
		for (int k = 0; k < 40 && selected.getAsInt() != target; k++) {
			int s = selected.getAsInt();
			press(s / columns < target / columns ? DOWN : s / columns > target / columns ? UP
					: s < target ? RIGHT : LEFT);
		}
		assertEquals(target, selected.getAsInt());
	}
}
