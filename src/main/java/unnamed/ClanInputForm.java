/*
 * Reusable form that collects one line of text for one of five inputs, chosen by the static mode:
 * 0 clan name, 1 clan notice, 2 invitation, 3 pet name, 4 import code. Callers set the mode
 * through the static setters, plus the default text for mode 3 and the saved index for modes 0 to
 * 2, and then call open. open appends the matching TextField and shows the form. commandAction
 * checks the text, passes it to the handler for that mode, and on OK or Back clears the form and
 * returns the display to the game canvas. All of this state is static, so only one input can be in
 * progress at a time.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ClanInputForm extends Form implements CommandListener {
	private Command okCommand;
	private Command backCommand;
	/**
	 * Written back into NpcScreenHost.mode when a mode 0–2 input is dismissed; it stays -1 until
	 * setSavedIndex is called.
	 */
	private static int savedIndex = -1;
	/**
	 * Chooses the field buildFields adds and the branch commandAction takes; a value outside 0–4
	 * adds no field and makes OK do nothing, while Back still closes the form.
	 */
	private static int mode = -1;
	private TextField clanNameField;
	private TextField noticeField;
	private TextField inviteField;
	private TextField petNameField;
	private TextField importField;
	/**
	 * Starting text for the pet-name field only; every other field starts empty.
	 */
	private static String defaultText = "";
	private static ClanInputForm instance;

	private ClanInputForm() {
		super("");
		if (okCommand == null) {
			okCommand = new Command("ОК", 4, 1);
			backCommand = new Command("Назад", 2, 1);
		}
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public static ClanInputForm getInstance() {
		if (instance == null) {
			instance = new ClanInputForm();
		}

		return instance;
	}

	/**
	 * Adds a field on every call and removes none; the deleteAll in commandAction on dismiss is
	 * what empties the form between uses, and the field references stay set afterwards.
	 */
	public final void buildFields() {
		if (mode == 0) {
			clanNameField = new TextField("Название клана", "", 20, 0);
			append(clanNameField);
		} else if (mode == 1) {
			noticeField = new TextField("Исправить уведомление клана", "", 20, 0);
			append(noticeField);
		} else if (mode == 2) {
			inviteField = new TextField("Написать приглашение, для вступления в клан", "", 20, 0);
			append(inviteField);
		} else if (mode == 3) {
			petNameField = new TextField("Напишите имя Питомца", defaultText, 4, 0);
			append(petNameField);
		} else if (mode == 4) {
			importField = new TextField(CardData.importLabel, "", 12, 0);
			append(importField);
		}

	}

	public static void setSavedIndex(int index) {
		savedIndex = index;
	}

	public final void commandAction(Command command, Displayable screen) {
		boolean dismiss = false;
		String name;
		if (command == okCommand) {
			if (mode == 0) {
				// The alert is shown with this form as the next screen, so once it closes the user
				// is back on the form with the typed text kept, and the early return skips the
				// dismiss step.
				if ((name = clanNameField.getString()).length() == 0) {
					Alert alert = new Alert("Напоминание", "Название клана не должно быть пустым", null, AlertType.ALARM);
					Tumo2MIDlet.display.setCurrent(alert, this);
					return;
				}

				NpcScreenHost.getInstance().clanCreator.promptClanName(name);
				dismiss = true;
			} else if (mode == 1) {
				if ((name = noticeField.getString()).length() == 0) {
					Alert alert = new Alert("Напоминание", "Напишите имя", null, AlertType.ALARM);
					Tumo2MIDlet.display.setCurrent(alert, this);
					return;
				}

				NpcScreenHost.getInstance().clanManager.sendNotice(name);
				dismiss = true;
			} else if (mode == 2) {
				if ((name = inviteField.getString()).length() == 0) {
					Alert alert = new Alert("Напоминание", "Напишите название", null, AlertType.ALARM);
					Tumo2MIDlet.display.setCurrent(alert, this);
					return;
				}

				NpcScreenHost.getInstance().clanManager.invitePlayer(name);
				dismiss = true;
			} else if (mode == 3) {
				if ((name = petNameField.getString()).length() == 0) {
					Alert alert = new Alert("Напоминание", "Напишите название", null, AlertType.ALARM);
					Tumo2MIDlet.display.setCurrent(alert, this);
					return;
				}

				PetController.getInstance().onNameEntered(name, true);
				dismiss = true;
			} else if (mode == 4) {
				// The field allows 12 characters, so this check rejects both empty and
				// 12-character entries; after that, only ASCII letters and digits pass.
				if ((name = importField.getString()).length() > 11 || name.length() == 0) {
					Alert alert = new Alert("Напоминание", "Нужно импортировать 1 11", null, AlertType.ALARM);
					Tumo2MIDlet.display.setCurrent(alert, this);
					return;
				}

				if (!isAlphanumeric(name)) {
					Alert alert = new Alert("Напоминание", "Скрывать слова", null, AlertType.ALARM);
					Tumo2MIDlet.display.setCurrent(alert, this);
					return;
				}

				ImportScreen.getInstance().finishImport(name);
				dismiss = true;
			}
		} else if (command == backCommand) {
			// Modes 3 and 4 report the cancel to their owners; modes 0–2 only return to the NPC
			// screen below.
			if (mode == 3) {
				PetController.getInstance().onNameEntered("", false);
			} else if (mode == 4) {
				ImportScreen.getInstance().returnToMenu();
			}

			dismiss = true;
		}

		if (dismiss) {
			deleteAll();
			// The pet and import flows manage their own screens, so only clan inputs leave NPC
			// screen 18 and restore the saved index.
			if (mode != 3 && mode != 4) {
				NpcScreenHost.getInstance().leave(18);
				NpcScreenHost.getInstance().mode = savedIndex;
			}

			Tumo2MIDlet.display.setCurrent(GameLoop.display);
			GameLoop.needsRepaint = true;
		}

	}

	public static void setMode(int value) {
		mode = value;
	}

	public static void setDefaultText(String text) {
		defaultText = text;
	}

	/**
	 * The mode must be set before this call, because the field is chosen here; clearing
	 * GameCanvas.pressedAction drops any pending canvas action before the form takes the display.
	 */
	public final void open() {
		buildFields();
		GameCanvas.pressedAction = -1;
		Tumo2MIDlet.display.setCurrent(this);
	}

	/**
	 * Checks ASCII ranges only, so accented or Cyrillic letters fail; an empty string returns
	 * true, but commandAction rejects it before calling this.
	 */
	private static boolean isAlphanumeric(String text) {
		for (int i = 0; i < text.length(); ++i) {
			char c;
			if (!((c = text.charAt(i)) >= '0' & c <= '9') && !(c >= 'a' & c <= 'z') && !(c >= 'A' & c <= 'Z')) {
				return false;
			}
		}

		return true;
	}
}
