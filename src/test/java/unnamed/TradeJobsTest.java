/*
 * Drives the trade, market and pet screens with key presses, then checks the results in the
 * player's data. Private screen fields are read by reflection through get and sget. Before each
 * test, onTheMap enters the game as one character; after each test, backOnTheMap presses back and
 * confirm keys until GameState returns to the map. Helpers such as moveTo, pressUntil, menu and
 * pickPet move a cursor until an index matches a target and fail the test when it is not reached;
 * waitText polls the joined message lines. All tests share one character, so each reads counts and
 * money just before acting rather than assuming totals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.morefuntek.tumo2.Tumo2MIDlet;

/**
 * Trade and pets (T1-T3, P1-P4), driven by keys through the program's own loop against the stand-in, with what
 * every new character starts with: eggs "Яйцо", "Семя" (unidentified), "Жар" (identified), hatched "Гром" and
 * "Буря", an identifying scroll, syrups, gold stones, pet materials and money. Run in name order (one character).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeJobsTest {
	/**
	 * The single PlayerData read by every test for item counts, bag slots, money and the player
	 * id.
	 */
	static final PlayerData PD = PlayerData.getInstance();

	@Before
	public void onTheMap() throws Exception {
		// Read before enterGame can change it: the pause below is taken only when GameLoop.state
		// was not 2 on entry.
		boolean fresh = GameLoop.state != 2;
		enterGame("89990000140", "Торг");
		if (fresh) {
			sleep(1500); // the first keys on a new map are not taken yet
		}
	}

	@After
	public void backOnTheMap() {
		// At most 12 presses. Every third one (k = 2, 5, 8, 11) is FIRE, so a dialog left open by
		// a failed test is confirmed between SOFT_RIGHT backs. The loop stops once GameState.state
		// is 1.
		for (int k = 0; k < 12 && GameState.state != 1; k++) {
			press(k % 3 == 2 ? FIRE : SOFT_RIGHT);
		}
	}

	// ---- T1 ----

	@Test
	public void tradesPotionsForAPlayersGoldButNotMoreThanTheStack() throws Exception {
		Peer peer = tradeWith("89990000141", "Купц");
		// Both counts are taken before trading; the offer below gives 2 of item 1102 and receives
		// 700 money.
		int potions = PD.countItem((short) 1102), money = PD.activeStats.money;
		// listSlots maps each trade-list entry to an index into PD.items; the loop stops at the
		// first entry holding id 1102.
		int[] slots = (int[]) get(ScreenController.getInstance().trade, "listSlots");
		int at = 0;
		while (PD.items[slots[at]].id != 1102) {
			at++;
		}
		// An amount of 19 must draw the refusal; FIRE closes it before the accepted offer of 2 is
		// made.
		offerFromList(at, "19");
		waitText("Недостаточно!!!");
		press(FIRE);
		offerFromList(at, "2");
		press('*');
		waitFor("our offer at the peer", () -> polled(peer, NetSender.TRADE_OFFER));
		// The peer's offer: an int of 700 followed by four bytes; the assert on money relies on
		// the 700.
		peer.send(NetSender.TRADE_OFFER, w -> { w.writeInt(700); w.writeByte(0); w.writeByte(0); w.writeByte(-1);
			w.writeByte(-1); });
		// Waits until the trade screen's private hasPartner flag reports the peer's offer.
		waitFor("the peer's offer", () -> ((Boolean) get(ScreenController.getInstance().trade, "hasPartner")));
		// Reply byte 0 leads to the completed trade here, while byte 1 in the next test ends in
		// the cancellation message.
		peer.send(NetSender.TRADE_REPLY, w -> w.writeByte(0));
		press('0');
		waitFor("the trade result", () -> ScreenController.getInstance().state == 16);
		waitText("Сделка прошла");
		// For example, with 10 of the item and 5000 money before the trade, 8 and 5700 are
		// expected after it.
		assertEquals(potions - 2, PD.countItem((short) 1102));
		assertEquals(money + 700, PD.activeStats.money);
		press(FIRE);
		toMap();
	}

	@Test
	public void showsThePartnerCancellingTheTrade() throws Exception {
		Peer peer = tradeWith("89990000142", "Мена");
		peer.send(NetSender.TRADE_REPLY, w -> w.writeByte(1));
		waitFor("the end of the trade", () -> ScreenController.getInstance().state == 16);
		waitText("Сделка отменена.");
		press(FIRE);
		toMap();
	}

	/** A new Peer in the location; the personal menu's people list → the Peer → "Сделка"; the Peer agrees. */
	static Peer tradeWith(String phone, String nick) throws Exception {
		Peer peer = new Peer(phone, nick);
		// Waits until the new Peer's nick appears among the location's member names; indexOf
		// returns -1 while that array is null.
		waitFor("the peer in the location", () -> indexOf(GroupData.getInstance().memberNames, nick) >= 0);
		openPersonal(6);
		PlayerListScreen people = ScreenController.getInstance().people;
		// Selected name and index are read from private fields on every step; pressUntil gives up
		// after 16 presses.
		pressUntil(DOWN, () -> nick.equals(((String[]) get(people, "playerNames"))[(Integer) get(people, "selectedIndex")]));
		press(FIRE);
		pressUntil(RIGHT, () -> (Integer) get(people, "actionIndex") == 3);
		press(FIRE); // Сделка
		waitFor("the invitation", () -> polled(peer, NetSender.INVITE));
		// The Peer accepts with byte 1, this player's id and a 0 byte; the screen's state then
		// reaches 15.
		peer.send(NetSender.INVITE_ANSWER, w -> { w.writeByte(1); w.writeInt(PD.playerId); w.writeByte(0); });
		waitFor("the trade screen", () -> ScreenController.getInstance().state == 15);
		return peer;
	}

	static boolean polled(Peer peer, int command) {
		try {
			// Each polled packet holds its command as a Short in its first element; any match
			// counts, and an IOException fails the test.
			return peer.poll().stream().anyMatch(p -> (Short) p[0] == command);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** In the trade screen's own bottom row: opens the list, picks entry at, and enters the amount. */
	static void offerFromList(int at, String amount) {
		press(FIRE);
		moveTo(at, WindowUi::getSelectedSlot);
		// The first FIRE takes the chosen entry and the second reaches the amount field.
		press(FIRE);
		press(FIRE);
		press(SOFT_RIGHT); // clears the proposed 1
		type(amount);
		// Submits the typed amount.
		press(FIRE);
	}

	// ---- T2 ----

	@Test
	public void buysAListedHelmet() throws Exception {
		// openMarket returns the system menu's private TradeScreen; money and the helmet count are
		// read only after it opens.
		TradeScreen market = openMarket();
		int money = PD.activeStats.money, helmets = PD.countItem((short) 1003);
		press(FIRE); // tab 1: buy
		press(DOWN); // category 1: armour
		press(FIRE);
		waitFor("the armour page", () -> state(market) == 11);
		// pickListing fails the test if id 1003 is not in ShopData; the purchase below is expected
		// to cost 900.
		pickListing(1003);
		press('1');
		waitText("Покупка успешна");
		// For example, 5000 money becomes 4100, and the helmet count rises by one.
		assertEquals(money - 900, PD.activeStats.money);
		assertEquals(helmets + 1, PD.countItem((short) 1003));
		press(FIRE);
		toMap();
	}

	// ---- T3, and T2's taking an unsold item back ----

	@Test
	public void sellsArmourAndPotionsForTheFeeButNotTheQuestLetterAndTakesTheArmourBack() throws Exception {
		TradeScreen market = openMarket();
		press(DOWN);
		press(FIRE); // tab 2: sell
		press(FIRE); // the note on returns
		waitFor("the own items", () -> state(market) == 11);
		// The first attempt offers item 1201, which must be refused; findSlot's bag slot doubles
		// as the grid index.
		moveTo(PD.findSlot((short) 1201), WindowUi::getSelectedSlot);
		press(FIRE);
		press('1');
		waitText("Нельзя передать эту вещь");
		press(FIRE);
		// Counts are read after the refusal, so only the two accepted listings change them.
		int money = PD.activeStats.money, armour = PD.countItem((short) 1002), potions = PD.countItem((short) 1101);
		moveTo(PD.findSlot((short) 1002), WindowUi::getSelectedSlot);
		press(FIRE);
		press('1'); // a single item goes straight to the price
		type("2000");
		press(FIRE); // fee dialog
		press(FIRE);
		waitText("Вещь выставлена на продажу");
		assertEquals(money - 500, PD.activeStats.money); // 5% would be 100: the fee is at least 500
		assertEquals(armour - 1, PD.countItem((short) 1002));
		press(FIRE);
		moveTo(PD.findSlot((short) 1101), WindowUi::getSelectedSlot);
		press(FIRE);
		press('1');
		type("2");
		press(FIRE);
		press(LEFT); // the high (gold) part of the price, after the 2000 still standing
		type("3");
		press(FIRE);
		press(FIRE);
		// State 7 is awaited before reading the second confirmation, so the first listing's
		// identical message is not taken for it.
		waitFor("the second sale", () -> state(market) == 7);
		waitText("Вещь выставлена на продажу");
		// For example, 10000 money before these two listings leaves 10000 - 500 - 1600 = 7900.
		assertEquals(money - 500 - 1600, PD.activeStats.money); // 5% of 32000
		assertEquals(potions - 2, PD.countItem((short) 1101));
		press(FIRE);
		// SOFT_RIGHT leaves the item list, and DOWN from the sell tab moves to the third tab.
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE); // tab 3: own unsold listings
		waitFor("the own listings", () -> state(market) == 11);
		pickListing(1002);
		press('1');
		waitText("Вещи теперь на складе");
		press(FIRE);
		// Two FIREs close the message and return to the own listings; listing(1002) must then be
		// -1, because the entry has left ShopData.
		press(FIRE);
		waitFor("the own listings again", () -> state(market) == 11);
		assertEquals(-1, listing(1002));
		toMap();
	}

	// ---- P1 ----

	@Test
	public void identifiesLevelsFeedsAndReleasesPetsButNeedsTheScroll() throws Exception {
		openPersonal(8);
		PetController pets = ScreenController.getInstance().pets;
		waitFor("the pet grid", () -> state(pets) == 1);
		// Identifying Яйцо sets its kind to 1 and uses the only 4627 item, leaving a count of 0.
		// The later identification of Семя is refused, and its kind stays 0.
		pickPet("Яйцо");
		press(FIRE);
		press('1');
		waitText("Питомец идентифицирован!");
		assertEquals(1, Bag.getKinds()[pet("Яйцо")]);
		assertEquals(0, PD.countItem((short) 4627));
		press(FIRE);
		press(SOFT_RIGHT);
		pickPet("Семя");
		press(FIRE);
		press('1');
		waitText("Рецепт не идентифицирован!");
		assertEquals(0, Bag.getKinds()[pet("Семя")]);
		press(FIRE);
		press(SOFT_RIGHT);
		pickPet("Яйцо");
		press(FIRE);
		press('1');
		// Read once the pet's menu is open. One syrup raises hunger by 30, so 40 becomes 70, and
		// the syrup count falls by one.
		int hunger = Bag.getEggs()[pet("Яйцо")].hunger, syrups = PD.countItem((short) 1301);
		menu(pets, 2);
		press(FIRE); // feed
		press(FIRE);
		press(FIRE); // the first syrup
		press(SOFT_RIGHT); // syrup only, no food
		waitText("Питомец накормлен!");
		assertEquals(hunger + 30, Bag.getEggs()[pet("Яйцо")].hunger);
		assertEquals(syrups - 1, PD.countItem((short) 1301));
		press(FIRE);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		pickPet("Гром");
		press(FIRE);
		press('1');
		menu(pets, 1);
		press(FIRE); // level up
		press(FIRE);
		waitText("Питомец улучшился!");
		// Level 6 is an absolute value, so it holds only for the character's starting Гром after
		// one level-up.
		assertEquals(6, Bag.getHatchedPets()[pet("Гром")].level);
		press(FIRE);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		// Releasing Семя with key '3' must shrink the bag by one and remove the name, so pet
		// returns -1.
		int count = Bag.getCount();
		pickPet("Семя");
		press(FIRE);
		press('3');
		press(FIRE);
		waitText("Питомец оставел успех");
		assertEquals(count - 1, Bag.getCount());
		assertEquals(-1, pet("Семя"));
		press(FIRE);
		toMap();
	}

	// ---- P1: a name the client's 4-character field can hold, sent back as a new name ----

	@Test
	public void namesAPetInTheClientsNameField() throws Exception {
		openPersonal(8);
		PetController pets = ScreenController.getInstance().pets;
		waitFor("the pet grid", () -> state(pets) == 1);
		pickPet("Жар");
		press(FIRE);
		press('1');
		menu(pets, 0);
		press(FIRE); // rename
		waitFor("the name form", () -> Tumo2MIDlet.display.getCurrent() instanceof Form);
		// The form's first item is the name field, prefilled with the current name; setString and
		// the ОК command submit the new one.
		TextField name = (TextField) ((Form) Tumo2MIDlet.display.getCurrent()).get(0);
		assertEquals("Жар", name.getString());
		name.setString("Луна");
		command("ОК");
		waitText("Имя питомца");
		// Checked right after the message appears, while the pet screen is still shown.
		assertTrue("the pet screen still redraws", GameLoop.needsRepaint);
		assertTrue(pet("Луна") >= 0);
		press(FIRE);
		toMap();
	}

	// ---- P2 ----

	@Test
	public void buysAPetForGoldStonesButNotOneCostingMore() throws Exception {
		talkToNpc();
		npcAction(25);
		PetPurchaseScreen shop = NpcScreenHost.getInstance().petShop;
		waitFor("the pet offers", () -> state(shop) == 1);
		// Stones are counted once. The affordable purchase must remove 4, and the refused one must
		// leave the count at stones - 4.
		int stones = PD.countItem((short) 4633);
		moveTo(1, ItemGrid::getSelected); // Волк, 4 stones
		press(FIRE);
		press(FIRE);
		waitText("Питомец куплен успешно!");
		assertEquals(stones - 4, PD.countItem((short) 4633));
		press(FIRE);
		moveTo(2, ItemGrid::getSelected); // Змей, 9 stones
		press(FIRE);
		waitText("недостаточно золотых камней");
		assertEquals(stones - 4, PD.countItem((short) 4633));
		press(FIRE);
		backToMap();
	}

	// ---- P3 ----

	@Test
	public void evolvesTheIdentifiedEggButNotAHatchedPet() throws Exception {
		talkToNpc();
		npcAction(23);
		EvolutionMenu evo = NpcScreenHost.getInstance().evolution;
		int money = PD.activeStats.money;
		// Each fillSlot opens the highlighted slot; RIGHT, DOWN and LEFT move between slots before
		// and after it.
		fillSlot(4630); // emerald, top left
		press(RIGHT);
		fillSlot(4631); // crystal, top right
		press(DOWN);
		press(FIRE); // the pet slot
		waitFor("the pet grid", () -> state(evo) == 3);
		pickPet("Гром");
		press(FIRE);
		// The hatched Гром is refused for the pet slot; FIRE closes the message so Жар can be
		// chosen instead.
		waitText("Неправильная форма");
		press(FIRE);
		pickPet("Жар");
		press(FIRE);
		press(FIRE); // the grid again: its cursor moved to another pet and left without a choice
		pickPet("Гром");
		press(SOFT_RIGHT);
		press(LEFT);
		fillSlot(4640); // amulet, bottom left
		press(DOWN);
		press(FIRE);
		waitText("Питомец эволюционировал!");
		// A successful evolution sets Жар's kind to 2, costs 1000 money and uses up every 4630
		// item.
		assertEquals(2, Bag.getKinds()[pet("Жар")]);
		assertEquals(money - 1000, PD.activeStats.money);
		assertEquals(0, PD.countItem((short) 4630));
		press(FIRE);
		backToMap();
	}

	/** In a slot screen (evolution, breeding): opens the slot's item list and picks this item. */
	static void fillSlot(int id) {
		press(FIRE);
		// Mode 42 means the evolution screen, whose slot list is the private candidates; in any
		// other mode, breeding's eligiblePets is searched. A missing id runs the loop past the
		// array's end.
		Item2[] shown = (Item2[]) get(NpcScreenHost.getInstance().mode == 42 ? NpcScreenHost.getInstance().evolution
				: NpcScreenHost.getInstance().petMatch, NpcScreenHost.getInstance().mode == 42 ? "candidates" : "eligiblePets");
		int at = 0;
		while (shown[at].id != id) {
			at++;
		}
		moveTo(at, WindowUi::getSelectedSlot);
		press(FIRE);
	}

	// ---- P4 ----

	@Test
	public void breedsTwoHatchedPetsButNotAPetWithItself() throws Exception {
		talkToNpc();
		npcAction(24);
		PetMatchScreen match = NpcScreenHost.getInstance().petMatch;
		int money = PD.activeStats.money;
		press(FIRE);
		waitFor("the pet grid", () -> state(match) == 3);
		pickPet("Гром");
		press(FIRE);
		// Read once Гром fills the first slot; breeding must add one to it, remove Буря and cost
		// 2000 money.
		int evolutions = Bag.getHatchedPets()[pet("Гром")].evolutions;
		press(RIGHT);
		press(FIRE);
		pickPet("Гром");
		press(FIRE);
		// Choosing Гром for the second slot too must be refused.
		waitText("Не повторять питомца");
		press(FIRE);
		pickPet("Буря");
		press(FIRE);
		press(DOWN);
		fillSlot(4640);
		press(LEFT);
		fillSlot(4631);
		press(DOWN);
		press(FIRE);
		press(SOFT_RIGHT); // without the bonus product
		waitText("Успех!");
		assertEquals(-1, pet("Буря"));
		assertEquals(evolutions + 1, Bag.getHatchedPets()[pet("Гром")].evolutions);
		assertEquals(money - 2000, PD.activeStats.money);
		press(FIRE);
		backToMap();
	}

	// ---- helpers ----

	/** PetController's pet menu: 0 rename, 1 level up, 2 feed. */
	static void menu(PetController pets, int entry) {
		// The direction is chosen once from the current menuIndex; presses continue until it
		// equals entry, with at most 16 presses.
		pressUntil((Integer) get(pets, "menuIndex") > entry ? UP : DOWN, () -> (Integer) get(pets, "menuIndex") == entry);
	}

	static TradeScreen openMarket() throws Exception {
		press(SOFT_RIGHT);
		waitFor("the system menu", () -> GameState.state == 9);
		MainMenu2 menu = ((GameState) sget(GameState.class, "instance")).mainMenu;
		// Same pattern as menu: move toward cursor 1 of MainMenu2, then FIRE opens it.
		pressUntil((Integer) get(menu, "cursor") > 1 ? UP : DOWN, () -> (Integer) get(menu, "cursor") == 1);
		press(FIRE);
		waitFor("the market", () -> menu.state == 1);
		return (TradeScreen) get(menu, "tradeScreen");
	}

	/** Personal menu, the entry with this item code (6 people in the location, 8 pets). */
	static void openPersonal(int code) {
		press(SOFT_LEFT);
		waitFor("the personal menu", () -> GameState.state == 2);
		// items holds each entry's code; the loop finds the first entry with this code, and the
		// cursor is moved to that index.
		byte[] items = (byte[]) sget(MainMenu.class, "items");
		int entry = 0;
		while (items[entry] != code) {
			entry++;
		}
		// A final copy of entry for the lambda.
		int at = entry;
		pressUntil(MainMenu.cursor > entry ? UP : DOWN, () -> MainMenu.cursor == at);
		press(FIRE);
	}

	static void pressUntil(int key, java.util.function.BooleanSupplier done) {
		// At most 16 presses; the assert names the key when the condition is still false.
		for (int k = 0; k < 16 && !done.getAsBoolean(); k++) {
			press(key);
		}
		assertTrue("not reached by key " + key, done.getAsBoolean());
	}

	static int listing(int id) {
		// First ShopData index holding this id, or -1; pickListing uses the index as the grid
		// position.
		for (int k = 0; k < ShopData.getItemCount(); k++) {
			if (ShopData.getItems()[k].id == id) {
				return k;
			}
		}
		return -1;
	}

	static void pickListing(int id) {
		int at = listing(id);
		assertTrue("no listing of " + id, at >= 0);
		moveTo(at, WindowUi::getSelectedSlot);
		press(FIRE);
	}

	static int pet(String name) {
		// Bag index of the first pet with this name, or -1; pickPet uses the same index as the
		// grid position.
		for (int k = 0; k < Bag.getCount(); k++) {
			if (Bag.getPetName((byte) k).equals(name)) {
				return k;
			}
		}
		return -1;
	}

	static void pickPet(String name) {
		int at = pet(name);
		assertTrue("no pet " + name, at >= 0);
		moveTo(at, ItemGrid::getSelected);
	}

	static int indexOf(String[] names, String name) {
		for (int k = 0; names != null && k < names.length; k++) {
			if (name.equals(names[k])) {
				return k;
			}
		}
		return -1;
	}

	static int state(Object screen) {
		// Reading through Number accepts a byte, short or int state field alike.
		return ((Number) get(screen, "state")).intValue();
	}

	static String text() {
		String[] lines = (String[]) sget(WindowUi.class, "listLines");
		// An empty string while no lines are set keeps waitText polling rather than failing.
		return lines == null ? "" : String.join(" ", lines);
	}

	static void waitText(String part) {
		// Spaces are dropped on both sides, so a message split across lines still matches: lines
		// "Сделка" and "прошла" match "Сделка прошла".
		waitFor("the message " + part, () -> text().replace(" ", "").contains(part.replace(" ", "")));
	}

	static void toMap() {
		// At most 8 backs, then a wait for the map in case the last one is still being handled.
		for (int k = 0; k < 8 && GameState.state != 1; k++) {
			press(SOFT_RIGHT);
		}
		waitFor("the map", () -> GameState.state == 1);
	}

	/** Moves a grid selection (4 columns, as WindowUi and ItemGrid move it) onto the target index. */
	static void moveTo(int target, IntSupplier selected) {
		// Row first, then column, at most 40 presses. From 1 to 6: row 0 < 1 gives DOWN, landing
		// on 5 if DOWN moves by 4, then 5 < 6 gives RIGHT.
		for (int k = 0; k < 40 && selected.getAsInt() != target; k++) {
			int s = selected.getAsInt();
			press(s / 4 < target / 4 ? DOWN : s / 4 > target / 4 ? UP : s < target ? RIGHT : LEFT);
		}
		assertEquals(target, selected.getAsInt());
	}

	static Object get(Object o, String name) {
		try {
			// getDeclaredField searches only the object's own class, not its superclasses; a
			// missing field fails the test.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object sget(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// A static field, so it is read with a null receiver.
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
