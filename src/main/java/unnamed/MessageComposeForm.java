/*
 * Builds and runs the chat composition screen as an LCDUI form. buildForm must run before commands
 * or item events arrive, because commandAction and itemStateChanged read the items it creates.
 * Chat type, emote and recipient are static, so the last choices come back the next time buildForm
 * runs, and setChatType and setRecipientName let other code preset them. The settings list works
 * as a menu that swaps the form content for a picker or leaves for the chat room screen. Send
 * checks the message against the chosen channel and passes it to NetSender, and Send and Back both
 * close the form and return to the game display.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class MessageComposeForm extends Form implements CommandListener, ItemStateListener {
    
    private ScreenController parentScreen;
    private Command sendCommand;
    private Command backCommand;
    private TextField recipientField;
    public TextField messageField;
    private ChoiceGroup emoteGroup;
    public ChoiceGroup chatGroup;
    public ChoiceGroup settingsGroup;
    /**
     * Caps the message field length in characters; it is read when buildForm creates the field, so
     * a change affects only later builds.
     */
    private static int maxMessageLength = 40;
    /**
     * Holds a chat type code from 0 to 5, not a list position; toChatType and toSelectedIndex
     * convert between the two. Type 5 is the channel that needs a recipient name.
     */
    private static int chatType = 1;
    private static String recipientName = "";
    private static byte emoteIndex = 0;
    private String[] emoteNames = {"Невыразительный ", "Счастливый ", "Лукавый ", "Плач", "Любовь ", "Опущенный", "Сердитый", "Сомнения ", "Застенчивый ", "Трагичный", "Тошнит "};
    /**
     * Item whose count gates type 0 chat; one is consumed for each message sent on that type.
     */
    private static short hornItemId = 4611;

    public MessageComposeForm(ScreenController parentScreen) {
        super("");
        this.parentScreen = parentScreen;
        if (this.sendCommand == null) {
            this.sendCommand = new Command("Отправить", 4, 1);
            this.backCommand = new Command("Назад", 2, 1);
        }
        this.addCommand(this.sendCommand);
        this.addCommand(this.backCommand);
        this.setItemStateListener(this);
        this.setCommandListener(this);

    }

    public final void buildForm() {
        this.deleteAll();
        // The recipient field is created on every build but only added to the form for type 5.
        this.recipientField = new TextField("Получатель", recipientName, 20, 0);
        this.messageField = new TextField("Введите сообщение", "", maxMessageLength, 0);
        this.append(this.messageField);
        this.emoteGroup = new ChoiceGroup("Выберите смайл: ", 1);
        this.chatGroup = new ChoiceGroup("Выбор чата:", 1);
        this.settingsGroup = new ChoiceGroup("Назначения чата ", 1);
        this.settingsGroup.append("Смайл: ", null);
        this.settingsGroup.append(new StringBuffer("Выражение лица: ").append(this.emoteNames[emoteIndex]).toString(), null);
        // The chat list shows tabNames from index 1 on, so a list position maps to
        // tabNames[position + 1]; e.g. type 3 gives position 1 and so tabNames[2].
        this.settingsGroup.append(new StringBuffer("Выбор чата:").append(ChatChannelScreen.tabNames[toSelectedIndex(chatType) + 1]).toString(), null);
        this.settingsGroup.append("Чат-комната", null);
        // Keeping entry 0 selected means picking any other entry is a change and reaches
        // itemStateChanged.
        this.settingsGroup.setSelectedIndex(0, true);

        for(byte i = 1; i < ChatChannelScreen.tabNames.length; i++) {
            this.chatGroup.append(ChatChannelScreen.tabNames[i], null);
        }

        this.chatGroup.setSelectedIndex(toSelectedIndex(chatType), true);

        for(byte i = 0; i < this.emoteNames.length; i++) {
            this.emoteGroup.append(this.emoteNames[i], null);
        }

        this.emoteGroup.setSelectedIndex(emoteIndex, true);
        if(chatType == 5) {
            this.append(this.recipientField);
        }

        this.append(this.settingsGroup);
    }

    // Maps a chat list position to its chat type.
    private static byte toChatType(int position) {
        byte type = -1;
        if(position == 0) {
            type = 5;
        } else {
            if(position == 1) {
                type = 3;
            } else {
                if(position == 2) {
                    type = 2;
                } else {
                    if(position == 3) {
                        type = 4;
                    } else {
                        if(position == 4) {
                            type = 1;
                        } else if(position == 5) {
                            type = 0;
                        }
                    }
                }
            }
        }

        return type;
    }

    // Maps a chat type to its chat list position.
    private static int toSelectedIndex(int type) {
        // Inverse of toChatType. An unknown type falls back to position 0, the same position as
        // type 5.
        byte position = 0;
        if(type == 5) {
            position = 0;
        } else {
            if(type == 3) {
                position = 1;
            } else {
                if(type == 2) {
                    position = 2;
                } else {
                    if(type == 4) {
                        position = 3;
                    } else {
                        if(type == 1) {
                            position = 4;
                        } else if(type == 0) {
                            position = 5;
                        }
                    }
                }
            }
        }

        return position;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The three choices are saved to the static fields before the command is checked, so they
        // persist even when the user backs out.
        chatType = toChatType(this.chatGroup.getSelectedIndex());
        emoteIndex = (byte)this.emoteGroup.getSelectedIndex();
        recipientName = this.recipientField.getString();
        if(command == this.sendCommand) {
            int roleId = PlayerData.getInstance().playerId;
            String message;
            // Checks run in this order and stop at the first failure, which shows an alert and
            // keeps the form open: empty message, no recipient for type 5, no team for type 3, no
            // clan for type 4, no horn for type 0. The & operator evaluates both sides, so
            // countItem runs even when the type is not 0.
            if((message = this.messageField.getString()).length() == 0) {
                Alert alert = new Alert("Подсказки", "Собщение не может быть пустым", null, AlertType.ALARM);
                Tumo2MIDlet.display.setCurrent(alert, this);
                return;
            }
            if((recipientName.length() == 0) & (chatType == 5)) {
                Alert alert = new Alert("Подсказки", "Войти в приват", null, AlertType.ALARM);
                Tumo2MIDlet.display.setCurrent(alert, this);
                return;
            }
            if(!TeamRoster.isActive() & (chatType == 3)) {
                Alert alert = new Alert("Подсказки", "Вы не находитесь в команде.", null, AlertType.ALARM);
                Tumo2MIDlet.display.setCurrent(alert, this);
                return;
            }
            if((ClanData.getClanId() <= 0) & (chatType == 4)) {
                Alert alert = new Alert("Подсказки", "Вы не находитесь в клане.", null, AlertType.ALARM);
                Tumo2MIDlet.display.setCurrent(alert, this);
                return;
            }
            if((PlayerData.getInstance().countItem(hornItemId) == 0) & (chatType == 0)) {
                Alert alert = new Alert("Подсказки", "У вас нет горна, вы неможете сказать в чат Мира.", null, AlertType.ALARM);
                Tumo2MIDlet.display.setCurrent(alert, this);
                return;
            }
            if(chatType != 5) {
                if(chatType == 0) {
                    // The horn is consumed only after every check has passed, right before the
                    // message goes out.
                    PlayerData.getInstance().useItem(hornItemId);
                }
                // Messages on other types carry -1 and an empty name; type 5 passes 1 and the
                // recipient instead.
                NetSender.sendChat(roleId, emoteIndex, message, (byte) chatType, (byte) -1, -1, "");
            } else {
                NetSender.sendChat(roleId, emoteIndex, message, (byte) chatType, (byte) 1, -1, recipientName);
            }
        }

        // Both commands tear down the form and return to game state 1 on the main display. A
        // failed send has already returned and skips this.
        if(command == this.backCommand || command == this.sendCommand) {
            this.deleteAll();
            this.parentScreen.leave(6);
            GameState.changeState(1);
            Tumo2MIDlet.display.setCurrent(GameLoop.display);
            GameLoop.needsRepaint = true;
        }

    }

    public final void itemStateChanged(Item item) {
        if(item == this.chatGroup) {
            chatType = toChatType(this.chatGroup.getSelectedIndex());
            // Each selection rebuilds the form: the recipient field for type 5, then the message
            // field, then the settings list with its label updated.
            this.deleteAll();
            if(chatType == 5) {
                this.append(this.recipientField);
            }

            this.append(this.messageField);
            // Entry 2's label is rebuilt from the new type through the same position + 1 lookup
            // used in buildForm.
            this.settingsGroup.set(2, new StringBuffer("Чаты: ").append(ChatChannelScreen.tabNames[toSelectedIndex(chatType) + 1]).toString(), null);
            this.settingsGroup.setSelectedIndex(0, true);
            this.append(this.settingsGroup);
        }

        if(item == this.emoteGroup) {
            emoteIndex = (byte)this.emoteGroup.getSelectedIndex();
            this.deleteAll();
            if(chatType == 5) {
                this.append(this.recipientField);
            }

            this.append(this.messageField);
            this.settingsGroup.set(1, new StringBuffer("Лицо: ").append(this.emoteNames[emoteIndex]).toString(), null);
            this.settingsGroup.setSelectedIndex(0, true);
            this.append(this.settingsGroup);
        } else if(item == this.settingsGroup) {
            // Entries 1 and 2 replace the whole form with a single picker. The picker's own change
            // event then rebuilds the normal layout.
            if(this.settingsGroup.getSelectedIndex() == 1) {
                this.deleteAll();
                this.append(this.emoteGroup);
            } else if(this.settingsGroup.getSelectedIndex() == 2) {
                this.deleteAll();
                this.append(this.chatGroup);
            } else if(this.settingsGroup.getSelectedIndex() == 3) {
                this.deleteAll();
                this.parentScreen.leave(6);
                this.parentScreen.open(7);
                Tumo2MIDlet.display.setCurrent(GameLoop.display);
                GameLoop.needsRepaint = true;
                ScreenController.setReturnScreen(6);
            }
        }
    }

    public static void setChatType(int chatType) {
        MessageComposeForm.chatType = chatType;
    }

    public static void setRecipientName(String recipientName) {
        MessageComposeForm.recipientName = recipientName;
    }
}
