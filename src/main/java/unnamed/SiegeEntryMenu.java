/*
 * Asks the server to enter the city and shows the outcome. The request is refused locally while
 * TeamRoster is active. The state is 0 while a text dialog is shown and 1 while waiting.
 * showEntryResult polls GameState2 for the reply: code 0 switches the game mode to 0, and any
 * other code shows a message and returns to state 0. In state 0, handleKey lets WindowUi consume
 * keys and leaves the screen once it returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SiegeEntryMenu {
	private NpcScreenHost screen;
	private byte state;
	private String message = "Команда не может в город войти под придлогом войны.";

	public SiegeEntryMenu(NpcScreenHost screen) {
		this.screen = screen;
	}

	public final void enterCity() {
		if (TeamRoster.isActive()) {
			WindowUi.setupTextList(this.message);
			this.state = 0;
		} else {
			Fonts.frameCount = 0;
			GameState2.setCityEntryReplied(false);
			NetSender.requestCityEntry(PlayerData.getInstance().playerId);
			this.state = 1;
		}

	}

	public final void showEntryResult() {
		if (this.state == 1) {
			if (GameState2.getCityEntryReplied()) {
				// The reply flag is cleared once read, so each reply is handled only once.
				GameState2.setCityEntryReplied(false);
				byte resultCode;
				if ((resultCode = GameState2.getCityEntryResult()) == 0) {
					GameState2.setGameMode((byte)0);
					Fonts.frameCount = 0;
					this.state = 1;
				} else {
					StringBuffer buffer = new StringBuffer();
					if (resultCode == 1) {
						buffer.append("Ещё не настало время,  входить в карту сражения.");
					} else if (resultCode == 2) {
						// Codes 2 and 6 reuse the same message that enterCity shows for an active
						// team.
						buffer.append(this.message);
					} else if (resultCode == 3) {
						buffer.append("Цель на локацие не существует.");
					} else if (resultCode == 4) {
						buffer.append("На локации идёт бой.");
					} else if (resultCode == 5) {
						buffer.append("Нельзя перейти на следущую локацию.");
					} else if (resultCode == 6) {
						buffer.append(this.message);
					} else {
						buffer.append("Неожиданная ошибка");
					}

					WindowUi.setupTextList(buffer.toString());
					this.state = 0;
				}
			}
		}
	}

	public final void handleKey(int key) {
		if (this.state == 0 && WindowUi.handleKey(key)) {
			this.screen.leave(35);
			this.screen.back(0);
		}

	}

	public final void paint(Graphics graphics) {
		this.screen.npcMenu.paint(graphics, true);
		if (this.state == 0) {
			WindowUi.drawTextList(graphics);
		} else if (this.state == 1 || this.state == 1) {
			WindowUi.drawWaitScreen(graphics);
		}

	}
}
