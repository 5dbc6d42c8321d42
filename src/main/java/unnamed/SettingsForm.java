/*
 * An LCDUI form that shows game options as exclusive choice groups and keeps each choice as a
 * selected index in public static fields. buildForm creates the groups preselected from those
 * fields, with sound taken from Music.soundEnabled, and records the players setting. Any command,
 * OK or back, saves the choices, empties the form and returns the display to the game canvas with
 * parent.state set to 0. buildForm therefore has to run before a command arrives, since
 * saveSettings reads the groups it creates.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class SettingsForm extends Form implements CommandListener {

    private MainMenu2 parent;
    private Command okCommand;
    private Command backCommand;
    private ChoiceGroup chatWindowGroup;
    private ChoiceGroup shortcutGroup;
    private ChoiceGroup friendNoticeGroup;
    private ChoiceGroup infoGroup;
    private ChoiceGroup soundGroup;
    private ChoiceGroup playersGroup;
    private ChoiceGroup effectsGroup;

    /**
     * Each mode is the index of the chosen option in its group; for example, shortcutMode 2 is the
     * third entry of the shortcut group.
     */
    public static byte chatWindowMode = 0;
    public static byte shortcutMode = 2;
    public static byte friendNoticeMode = 0;
    public static byte infoMode = 0;
    public static byte playersMode = 0;
    /**
     * Snapshot of playersMode taken in buildForm, so saveSettings can tell whether it changed.
     */
    private static byte lastPlayersMode = 0;
    public static byte effectsMode = 0;

    public SettingsForm(MainMenu2 parent) {
        super("");
        this.parent = parent;
        if (okCommand == null) {
            okCommand = new Command("ОК", Command.OK, 1);
            backCommand = new Command("Назад ", Command.BACK, 1);
        }
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public final void buildForm() {
        chatWindowGroup = new ChoiceGroup("Окно-чат", Choice.EXCLUSIVE);
        chatWindowGroup.append("Прозрачное", null);
        chatWindowGroup.append("Непрозрачное", null);
        chatWindowGroup.setSelectedIndex(chatWindowMode, true);

        shortcutGroup = new ChoiceGroup("0 - функция", Choice.EXCLUSIVE);
        shortcutGroup.append("Свойство ", null);
        shortcutGroup.append("Навыки", null);
        shortcutGroup.append("Рюкзак", null);
        shortcutGroup.append("Чат ", null);
        shortcutGroup.setSelectedIndex(shortcutMode, true);

        friendNoticeGroup = new ChoiceGroup("Показ прихода и ухода друзей в игру", Choice.EXCLUSIVE);
        friendNoticeGroup.append("Показ", null);
        friendNoticeGroup.append("Нет", null);
        friendNoticeGroup.setSelectedIndex(friendNoticeMode, true);

        infoGroup = new ChoiceGroup("Инфо система ", Choice.EXCLUSIVE);
        infoGroup.append("Показ", null);
        infoGroup.append("Нет", null);
        infoGroup.setSelectedIndex(infoMode, true);

        soundGroup = new ChoiceGroup("Звук", Choice.EXCLUSIVE);
        soundGroup.append("Включить", null);
        soundGroup.append("Выключить", null);
        int sel = Music.soundEnabled ? 0 : 1;
        soundGroup.setSelectedIndex(sel, true);

        playersGroup = new ChoiceGroup("Показ игроков ", Choice.EXCLUSIVE);
        playersGroup.append("Показ", null);
        playersGroup.append("Нет", null);
        playersGroup.setSelectedIndex(playersMode, true);

        effectsGroup = new ChoiceGroup("Показ эффектов", Choice.EXCLUSIVE);
        effectsGroup.append("Показ", null);
        effectsGroup.append("Нет", null);
        effectsGroup.setSelectedIndex(effectsMode, true);

        // Items appear in append order rather than creation order: chat, shortcut, players,
        // effects, a label, friend notices, info, sound.
        this.append(chatWindowGroup);
        this.append(shortcutGroup);
        this.append(playersGroup);
        this.append(effectsGroup);
        this.append(new StringItem("", "Информационные подсказки"));
        this.append(friendNoticeGroup);
        this.append(infoGroup);
        this.append(soundGroup);

        lastPlayersMode = playersMode;
    }

    /**
     * cmd is not examined, so both commands save. deleteAll keeps the next buildForm from
     * appending a second set of groups.
     */
    public final void commandAction(Command cmd, Displayable display) {
        saveSettings();
        this.deleteAll();
        this.parent.state = 0;
        Tumo2MIDlet.display.setCurrent(GameLoop.display);
        GameLoop.needsRepaint = true;
    }

    private void saveSettings() {
        chatWindowMode = (byte) chatWindowGroup.getSelectedIndex();
        shortcutMode = (byte) shortcutGroup.getSelectedIndex();
        friendNoticeMode = (byte) friendNoticeGroup.getSelectedIndex();
        infoMode = (byte) infoGroup.getSelectedIndex();
        playersMode = (byte) playersGroup.getSelectedIndex();
        effectsMode = (byte) effectsGroup.getSelectedIndex();

        // toggle sound only when the chosen option differs from the current state
        int soundSel = soundGroup.getSelectedIndex();
        // Sound is toggled only when the choice differs from the current state. For example,
        // choosing 0 while sound is off toggles it on and saves the settings.
        if ((soundSel == 0) & !Music.soundEnabled) {
            Music.toggleSound();
            Fonts.saveSettings();
        } else if (soundSel == 1 & Music.soundEnabled) {
            Music.toggleSound();
            Fonts.saveSettings();
        }

        Fonts.loadFonts();

        // A change to 0 calls GameScene.setRefreshSlots and a change to 1 calls setClearSlots; no
        // change does neither.
        if (playersMode != lastPlayersMode) {
            if (playersMode == 0) {
                GameScene.setRefreshSlots(true);
            } else if (playersMode == 1) {
                GameScene.setClearSlots(true);
            }
        }
    }
}
