/*
 * Runs the game's pre-game flow on an LCDUI Form, switching on GameStateController.state: login
 * and registration entry, a settings page, server and character lists, class choice, nickname
 * entry, SMS activation and a server-list dialog. handleKey turns key codes into cursor moves,
 * text edits and network requests, and usually moves to state 11 to wait. updateLogic is polled
 * repeatedly: it reads the shared RequestStatus.responseReady and resultCode flags, dispatches on
 * GameStateController.previousState and then clears both flags. drawScreen paints the animated
 * background and an overlay for the current state, loading images when needed. During nickname
 * entry this Form becomes the display, and its commandAction only records the chosen command for
 * updateLogic to act on.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * There is one shared instance, reached through getInstance because the constructor is private.
 * Several public arrays it reads, such as the server and character lists, are never assigned in
 * this class, so they must be filled before the states that draw them.
 */
public final class RegistrationForm extends Form implements CommandListener {
    
    /**
     * Created on the first getInstance call, and the synchronized getter keeps two threads from
     * building two instances.
     */
    private static RegistrationForm instance;
    
    /**
     * Non-null only while the nickname Form is built. showNameForm returns early when it is set,
     * updateLogic in states 12 and 13 reads input only when it is set, and clearForm nulls it
     * again.
     */
    private Command okCommand;
    
    private Command backCommand;
    
    /**
     * Phone number typed on the login and registration screens. handleKey feeds it through
     * Fonts.inputNumeric, capped at 11 characters, and validateInput requires exactly 11.
     */
    public String phone;
    
    /**
     * Password typed on login and registration. handleKey caps it at 10 characters, validateInput
     * requires at least 6, and drawLogin and drawRegister draw it as plain text.
     */
    public String password;
    
    /**
     * Second password entry, used only on the registration screen, where validateInput requires it
     * to equal password.
     */
    public String passwordRepeat;
    
    /**
     * Built by showNameForm with room for 8 characters, while updateLogic accepts at most 4. The
     * error paths delete its content so the next attempt starts empty.
     */
    public TextField nameField;
    
    /**
     * Command picked on the nickname Form: -1 for none, 0 for OK, 1 for Back. commandAction sets
     * it, and updateLogic consumes it and puts it back to -1, so each press is acted on once.
     */
    public int pendingCommand;
    
    /**
     * Activation messages still to send. It is set to a login result code minus 15 and lowered by
     * one for each message sent in handleActivationKey.
     */
    public byte smsCount;
    
    /**
     * Activation step: 0 shows the send-or-not confirmation, and 1 shows the text list after a
     * message has gone out.
     */
    private int smsStep;
    
    /**
     * Per-entry data for the state-17 list, indexed by cursor. drawNicknameList counts rows by
     * this array but draws accountNames, so the two must be the same length.
     */
    public static short[] accountLevels;
    
    public static short[] loginPorts;
    
    /**
     * Labels drawn for each entry of the state-17 list; while it is null, drawNicknameList draws
     * nothing.
     */
    public static String[] accountNames;
    
    /**
     * Hosts of the state-17 list. Its length sets maxCursor there on every key.
     */
    public static String[] loginHosts;
    
    /**
     * Per-entry flag of the state-17 list; a value of 1 opens the service-pause dialog instead of
     * selecting the entry.
     */
    public static byte[] statusFlags;
    
    /**
     * Holds 1 while the service-pause dialog opened from the state-17 list is up, and 0 otherwise.
     * It tells handleKey what closing the dialog means.
     */
    public static byte loginPhase = 0;
    
    /**
     * Text shown in the dialog when the check read under previous state 14 returns result 0.
     */
    public static String promptText;
    
    /**
     * True while a dialog is drawn over state 17. drawScreen and handleKey then serve the dialog
     * instead of the list, and prepareScreen picks background row 12 instead of 1.
     */
    private boolean showingUpdate;
    
    /**
     * Server list for state 8, parallel by index. drawServerList counts rows by serverIds and
     * prints serverNames, and a selection reads serverHosts and serverPortNums.
     */
    public int[] serverIds;
    
    public int[] serverPortNums;
    
    public String[] serverNames;
    
    public String[] serverHosts;
    
    /**
     * Text of the alert shown for login result code 1.
     */
    public String infoMessage;
    
    /**
     * Set false before a character-list request. The waiting branch for previous state 8 acts only
     * once it is true, then reads charListResult, where 0 means success.
     */
    public static boolean charListReady;
    
    public static byte charListResult;
    
    /**
     * Characters of the account, parallel by index. The length of charIds is the number of
     * existing characters, and state-9 slots past it open character creation.
     */
    public static int[] charIds;
    
    public static short[] classGroups;
    
    public static short[] classSubtypes;
    
    public static short[] charLevels;
    
    public static String[] characterNicks;
    
    /**
     * Four class descriptions in class order 0 to 3. This is the same order as characterSprites
     * and as the class index derived from classGroups and classSubtypes.
     */
    public String[] classDescriptions;
    
    /**
     * Account server URL, copied from ConfigStore.serverUrl when a state-17 entry is chosen.
     * handleLogin sends the stored login there.
     */
    public static String accountUrl;
    
    /**
     * Phone number of the current account. It is sent with character-list, create and select
     * requests, and overwritten on each login or registration submit.
     */
    public static String contactPhone = "13000000000";
    
    /**
     * Password kept from the last login or registration submit. handleLogin uses it, and it is
     * saved with the login info.
     */
    public String savedPassword = "000000";
    
    public String serverUrl;
    
    /**
     * Character id picked in state 9, or the stored one when handleLogin replays a saved login.
     */
    public int charId;
    
    public Image mainBackground;
    
    public Image noHeroImage;
    
    public Image pointerImage;
    
    /**
     * Background sprite. frames lists each frame's parts as module, x offset and y offset; modules
     * gives each module's source x, y, width and height in mainBackground; animations holds frame
     * ids per row, indexed by subState.
     */
    public SpriteAnimation mainSprite;
    
    /**
     * One sprite per class in class order, each paired with the image at the same index in
     * characterImages.
     */
    public SpriteAnimation[] characterSprites;
    
    /**
     * Row of the current class sprite's animations being played; advanceAnimation picks a new one
     * at random after each pass.
     */
    public byte animIndex;
    
    public byte frameIndex;
    
    /**
     * Frame id drawn by drawCharacter, derived from animIndex and frameIndex of the class being
     * shown.
     */
    public short currentFrame;
    
    /**
     * Tick counter that lets both the background and the character animation advance only every
     * second tick.
     */
    public byte frameTimer;
    
    public Image[] characterImages;
    
    /**
     * When true, updateLogic plays the subState row of mainSprite once and then clears this flag.
     */
    public boolean animating;
    
    public short animFrame;
    
    public short frameId;
    
    /**
     * Selects the mainSprite animation row for the background. The settings screen uses 8 to 11
     * for its four sound and proxy combinations, and state 17 uses 1 for the list and 12 under a
     * dialog.
     */
    public short subState;
    
    /**
     * Index last confirmed in a list; prepareScreen sets it to -1.
     */
    public byte selectedIndex;
    
    /**
     * Highlighted row. handleKey wraps it between 0 and maxCursor in both directions.
     */
    public byte cursor;
    
    /**
     * Character-select slot saved when creation starts, so that prepareScreen for state 9 puts the
     * cursor back on it.
     */
    public byte pendingCursor;
    
    /**
     * First description line shown in state 10, kept between 0 and maxScroll.
     */
    public byte scrollOffset;
    
    /**
     * Set by drawClassInfo to the wrapped line count minus two, since the description box shows
     * two lines.
     */
    public byte maxScroll;
    
    public byte maxCursor;
    
    /**
     * Toggled by key 11. When true, password keys go through Fonts.inputAlpha; otherwise they go
     * through Fonts.inputNumeric.
     */
    public boolean maskedInput;
    
    public String nickname;
    
    /**
     * Sent with character creation: 1 for classes 0 and 1, 2 for classes 2 and 3.
     */
    public byte raceType;
    
    /**
     * Sent with character creation: 1 for even class indexes, 2 for odd ones.
     */
    public byte genderCode;
    
    /**
     * Step of the saved-login sequence in handleLogin: 0 is the account login, 1 the character
     * list and 2 the character select. State 3 also prints a message for each step.
     */
    public int connectStage;
    
    /**
     * Keeps handleLogin, which is polled repeatedly, from sending the login request more than
     * once.
     */
    public boolean loginSent;
    
    /**
     * Game server URL chosen in the state-17 list; prepareScreen reapplies it when entering the
     * login screen.
     */
    private String pendingUrl;
    
    /**
     * When set, the next updateLogic call clears it and shows the update prompt before anything
     * else.
     */
    public static boolean versionOutdated = false;
    
    /**
     * Starts with an empty title; showNameForm sets a title and clearForm empties it again.
     */
    private RegistrationForm() {
        super("");
        this.loginSent = false;
        this.phone = new String();
        this.password = new String();
        this.passwordRepeat = new String();
        // Indexed by the class cursor in drawClassInfo. Each text starts with the class's base
        // strength, agility and intellect.
        this.classDescriptions = new String[] {
                "Начальные Хар-ки: Сила: 15/ Ловкость: 25/ Интеллект: 10              Самураи - Это сильные, а главное быстрые воины. Они дерутся метко и ловко, и их главный конёк - скорость.",
                "Начальные Хар-ки: Сила: 10 / Ловкость: 15 / Интеллект: 25        Волшебница очень сильный враг. Всегда магия превосходило остальные виды оружия.",
                "Начальные Хар-ки: Сила: 25 / Ловкость: 15 / Интеллект: 10              Дьвол наисильнейший класс в игре, единственный недостаток - медлительность.",
                "Начальные Хар-ки: Сила: 15 / Ловкость: 10 / Интеллект: 25              Ведьма очень сильна в плане черной магии, пару разрядов или фаерболов быстро умертвляют противника, а также она может вызывать духов себе в помощь." };
    }
    
    /**
     * Resets the cursor to the top and clears selectedIndex, then sets the row count and any
     * extras for the current GameStateController.state, and loads whichever screen images and
     * sprites are null. Only the states listed in the switch get a maxCursor here.
     */
    public final void prepareScreen() {
        this.cursor = 0;
        this.selectedIndex = -1;
        switch (GameStateController.state) {
            case 4:
                // Reapplies the URL chosen in the state-17 list before a login can be sent from
                // this screen.
                NetSender.setUrl(this.pendingUrl);
                this.maxCursor = 1;
                break;
            case 5:
                // Registration has three rows, 0 to 2, and starts with all three fields empty,
                // whereas the login screen keeps what was typed.
                this.maxCursor = 2;
                this.phone = "";
                this.password = "";
                this.passwordRepeat = "";
                break;
            case 7:
                this.maxCursor = 1;
                break;
            case 8:
                // This is only the initial value; handleKey for state 8 resets maxCursor from the
                // length of serverHosts on every key.
                this.maxCursor = 3;
                break;
            case 9:
                // Four slots, 0 to 3: the existing characters come first, followed by create-new
                // slots.
                this.maxCursor = 3;
                // Restores the slot saved when leaving for class choice, so Back from state 10
                // lands on the same slot.
                this.cursor = this.pendingCursor;
                break;
            case 10:
                this.maxCursor = 3;
                break;
            case 11:
                Fonts.frameCount = 0;
                break;
            case 17:
                // Under a dialog the background shows row 12; over the list it shows row 1.
                if (this.showingUpdate) {
                    this.subState = 12;
                    break;
                }
                this.subState = 1;
                break;
            default:
                break;
        }
        // In state 12 the display is this Form rather than the canvas, so nothing is loaded for
        // it. Every other state loads each missing set once, and releaseResources sets them back
        // to null so they reload later.
        if (GameStateController.state != 12) {
            if (this.mainBackground == null) {
                this.mainBackground = Fonts.loadImage("main/main");
                this.noHeroImage = Fonts.loadImage("main/nohero");
                this.pointerImage = Fonts.loadImage("main/point");
            }
            if (this.mainSprite == null) {
                this.mainSprite = new SpriteAnimation("main");
            }
            if (this.characterSprites == null) {
                // A sprite and an image with the same index belong to one class, in the order
                // drawCharacterSelect names them: samurai, sorceress, devil, witch.
                this.characterSprites = new SpriteAnimation[4];
                this.characterSprites[0] = new SpriteAnimation("a1", "1");
                this.characterSprites[1] = new SpriteAnimation("a15", "3");
                this.characterSprites[2] = new SpriteAnimation("a27", "5");
                this.characterSprites[3] = new SpriteAnimation("a40", "7");
            }
            if (this.characterImages == null) {
                this.characterImages = new Image[4];
                this.characterImages[0] = Fonts.loadSpriteImage("1");
                this.characterImages[1] = Fonts.loadSpriteImage("3");
                this.characterImages[2] = Fonts.loadSpriteImage("5");
                this.characterImages[3] = Fonts.loadSpriteImage("7");
            }
            // Asks for a redraw now that the screen and its resources may have changed.
            GameLoop.needsRepaint = true;
        }
    }
    
    public static synchronized RegistrationForm getInstance() {
        if (instance == null) {
            instance = new RegistrationForm();
        }
        return instance;
    }
    
    /**
     * One tick of screen logic. An outdated-version flag takes priority; otherwise states 12 and
     * 13 read the nickname Form, states 11 and 3 dispatch on the previous state to read the
     * pending server answer, and the others advance the background and character animations.
     */
    public final void updateLogic() {
        StringBuffer buffer;
        // One-shot: the flag is cleared here, so the prompt shows once and state 14 takes over.
        if (RegistrationForm.versionOutdated) {
            RegistrationForm.versionOutdated = false;
            (buffer = new StringBuffer()).append("Устаревшая версия, перейдите на официальный сайт, чтобы скачать новую версию!");
            // Confirmation with buttons for the official site and Back; wapPromptShown marks the
            // prompt as shown for GameStateController.
            WindowUi.showConfirm(buffer.toString(), "Перейти на официальный вебсайт", "Назад", (byte) 2);
            GameStateController.wapPromptShown = true;
            GameStateController.changeState(14);
        } else {
            if ((GameStateController.state != 11) && (GameStateController.state != 3)) {
                if (GameStateController.state == 12) {
                    if (this.okCommand != null) {
                        // OK on the nickname Form: the name is checked for spaces and for a length
                        // of 1 to 4, then sent.
                        if (this.pendingCommand == 0) {
                            this.nickname = this.nameField.getString();
                            // Any space rejects the name, sends the player back to class choice
                            // and empties the field.
                            for (int i = 0; i < this.nickname.length(); i++) {
                                if (this.nickname.charAt(i) == ' ') {
                                    Tumo2MIDlet.display.setCurrent(showAlert("Ошибка", "Ник слишком длинный.", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(10);
                                    this.nameField.delete(0, this.nickname.length());
                                    return;
                                }
                            }
                            // Names over 4 characters are rejected even though the field accepts
                            // 8. For a 7-character name the field is emptied and state 10 returns.
                            if (this.nickname.length() > 4) {
                                Tumo2MIDlet.display.setCurrent(showAlert("Ошибка", "Ник слишком длинный", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(10);
                                this.nameField.delete(0, this.nickname.length());
                            } else if (this.nickname.length() < 1) {
                                Tumo2MIDlet.display.setCurrent(showAlert("Ошибка", "Ник неможет быть пустым!", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(10);
                            } else {
                                StringBuffer blanks = new StringBuffer("");
                                byte length = (byte) this.nickname.length();
                                for (byte k = 0; k < length; k++) {
                                    blanks.append(" ");
                                }
                                if (this.nickname == blanks.toString()) {
                                    Tumo2MIDlet.display.setCurrent(showAlert("Ошибка", "Ник неможет быть пустым!", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(10);
                                    this.nameField.delete(0, this.nickname.length());
                                } else {
                                    // Valid name: the code switches to waiting state 11 and the
                                    // canvas before sending, and the waiting code's case 12
                                    // handles creation answers. clearForm then tears the Form down
                                    // so showNameForm can rebuild it later.
                                    GameStateController.changeState(11);
                                    Tumo2MIDlet.display.setCurrent(GameLoop.display);
                                    NetSender.createCharacter(RegistrationForm.contactPhone, this.nickname, this.raceType, this.genderCode);
                                    clearForm();
                                }
                            }
                        } else if (this.pendingCommand == 1) {
                            // Back leaves name entry for class choice and drops the Form contents.
                            GameStateController.changeState(10);
                            Tumo2MIDlet.display.setCurrent(GameLoop.display);
                            clearForm();
                        }
                        // Clears the command so a single press is not handled again on the next
                        // tick.
                        this.pendingCommand = -1;
                    }
                } else if (GameStateController.state == 13) {
                    // Same as state 12 but without the space check, and on success the display is
                    // not switched back here.
                    if (this.okCommand != null) {
                        if (this.pendingCommand == 0) {
                            this.nickname = this.nameField.getString();
                            if (this.nickname.length() > 4) {
                                Tumo2MIDlet.display.setCurrent(showAlert("Ошибка", "Ник слишком длинный", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(10);
                                this.nameField.delete(0, this.nickname.length());
                            } else if (this.nickname.length() < 1) {
                                Tumo2MIDlet.display.setCurrent(showAlert("Ошибка", "Ник неможет быть пустым!", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(10);
                                this.nameField.delete(0, this.nickname.length());
                            } else {
                                GameStateController.changeState(11);
                                NetSender.createCharacter(RegistrationForm.contactPhone, this.nickname, this.raceType, this.genderCode);
                                clearForm();
                            }
                        } else if (this.pendingCommand == 1) {
                            GameStateController.changeState(10);
                            Tumo2MIDlet.display.setCurrent(GameLoop.display);
                            clearForm();
                        }
                        this.pendingCommand = -1;
                    }
                } else if (GameStateController.state == 3) {
                    handleLogin();
                } else {
                    // Plays the current background row once. frameTimer alternates 0 and 1, so
                    // animFrame moves every second tick; a 5-frame row (lastFrame 4) reaches its
                    // last frame after 8 ticks, and on the 9th it resets to frame 0 and animating
                    // is cleared.
                    if (this.animating) {
                        byte lastFrame = (byte) (this.mainSprite.animations[this.subState].length - 1);
                        if (this.animFrame < lastFrame) {
                            if (this.frameTimer % 2 >= 1) {
                                this.animFrame++;
                                this.frameTimer = 0;
                            } else {
                                ++this.frameTimer;
                            }
                        } else {
                            this.animFrame = 0;
                            this.animating = false;
                        }
                    }
                    // Read even when not animating, so the background shows the current frame of
                    // the subState row. subState must index a row of mainSprite.animations.
                    this.frameId = this.mainSprite.animations[this.subState][this.animFrame];
                    if (GameStateController.state == 9) {
                        // Only existing characters are animated, because create-new slots have no
                        // class codes.
                        if (this.cursor < classGroups.length) {
                            int classIndex;
                            // Class index from the character's codes: group 1 with subtype 1 gives
                            // 0, group 1 otherwise gives 1, other groups with subtype 1 give 2,
                            // and the rest give 3.
                            if (classGroups[this.cursor] == 1) {
                                if (classSubtypes[this.cursor] == 1) {
                                    classIndex = 0;
                                } else {
                                    classIndex = 1;
                                }
                            } else if (classSubtypes[this.cursor] == 1) {
                                classIndex = 2;
                            } else {
                                classIndex = 3;
                            }
                            advanceAnimation((byte) classIndex);
                        }
                    } else if (GameStateController.state == 10) {
                        // In class choice the cursor itself is the class index.
                        advanceAnimation(this.cursor);
                    }
                }
            } else {
                // Handles the server answer for the screen that started the request
                switch (GameStateController.previousState) {
                    // Saved-login path: handleLogin runs again on each tick while option 0 is
                    // picked, sending once and then reading each answer.
                    case 2:
                        if (GameStateController.selectedOption == 0) {
                            handleLogin();
                        }
                        break;
                    case 3:
                        // Restarts the saved-login sequence at the account step.
                        this.connectStage = 0;
                        break;
                    case 4:
                        // Answer to the login sent from state 4.
                        if (RequestStatus.responseReady) {
                            switch (RequestStatus.resultCode) {
                                case 0:
                                    // Login accepted, so the server list is shown.
                                    GameStateController.changeState(8);
                                    break;
                                case 1:
                                    // Code 1 shows the server's own text, for 4 seconds instead of
                                    // 2; each listed failure code returns to state 2.
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", this.infoMessage, AlertType.INFO, 4000), GameLoop.display);
                                    GameStateController.changeState(2);
                                    break;
                                case 2:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Ошибка клиента, устаревшая версия.", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(2);
                                    break;
                                case 3:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Ошибка при входе", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(2);
                                    break;
                                case 4:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Неверный пароль", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(2);
                                    break;
                                case 5:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Аккаунт заморожен", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(2);
                                    break;
                                case 7:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Неправельный сервер", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(2);
                                    break;
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                    // Codes above 15 give the number of activation messages still needed
                                    this.smsCount = (byte) (RequestStatus.resultCode - 15);
                                    // Code 18 gives 3 messages; sendActivationSms asks for the
                                    // first one and switches to state 15.
                                    sendActivationSms();
                                    break;
                                default:
                                    break;
                            }
                            // Clears the answer so it is not handled twice; the end of updateLogic
                            // clears it again.
                            RequestStatus.resultCode = -1;
                            RequestStatus.responseReady = false;
                        }
                        break;
                    case 5:
                        // Registration answer: every code, known or not, shows an alert and
                        // returns to state 2.
                        if (RequestStatus.responseReady) {
                            switch (RequestStatus.resultCode) {
                                case 0:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Зарегистрировался", AlertType.INFO, 2000), GameLoop.display);
                                    break;
                                case 1:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Не зарегистрирован.", AlertType.INFO, 2000), GameLoop.display);
                                    break;
                                case 3:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Регистрация неудалась", AlertType.INFO, 2000), GameLoop.display);
                                    break;
                                case 5:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Телефонный номер уже зарегестрирован на сервере", AlertType.INFO, 2000), GameLoop.display);
                                    break;
                                default:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Предупреждение", "Неизвестная ошибка", AlertType.INFO, 2000), GameLoop.display);
                                    break;
                            }
                            GameStateController.changeState(2);
                            RequestStatus.resultCode = -1;
                            RequestStatus.responseReady = false;
                        }
                        break;
                    case 8:
                        // Waits on the character-list flag rather than responseReady. Result 0
                        // opens character select, and anything else returns to state 2.
                        if (charListReady) {
                            switch (charListResult) {
                                case 0:
                                    GameStateController.changeState(9);
                                    break;
                                default:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(2);
                                    break;
                            }
                            RequestStatus.resultCode = -1;
                            RequestStatus.responseReady = false;
                        }
                        break;
                    case 9:
                        // Answer to the character select sent from state 9.
                        if (RequestStatus.responseReady) {
                            switch (RequestStatus.resultCode) {
                                case 0:
                                    // Stores what the saved-login sequence needs: account URL,
                                    // phone, password, game server URL and character id.
                                    Fonts.saveLoginInfo(accountUrl, RegistrationForm.contactPhone, this.savedPassword, this.serverUrl, this.charId);
                                    // Enters the game as the saved-login path does; the server's
                                    // character data then switches to the game state.
                                    NetSender.setEnabled(true, this.charId);
                                    // Frees the menu images and sprites once entering the game.
                                    releaseResources();
                                    break;
                                case 5:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Персонаж находится в игре", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(9);
                                    break;
                                case 6:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Номер полного сервера", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(9);
                                    break;
                                case 7:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.changeState(9);
                                    break;
                                // Unknown codes only show an alert; the state is left as it is.
                                default:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Предупреждение", "Неизвестная ошибка", AlertType.INFO, 2000), GameLoop.display);
                                    break;
                            }
                            RequestStatus.resultCode = -1;
                            RequestStatus.responseReady = false;
                        }
                        break;
                    case 12:
                        if (RequestStatus.responseReady) {
                            switch (RequestStatus.resultCode) {
                                // Creation accepted: previousState is set to 8 while the state
                                // stays waiting, so the list request sent next is read by the
                                // case-8 branch, which then opens character select.
                                case 0:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Перс создан", AlertType.INFO, 2000), GameLoop.display);
                                    GameStateController.previousState = 8;
                                    NetSender.requestCharacterList(RegistrationForm.contactPhone);
                                    break;
                                case 1:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Такой ник уже существует на этом сервере, или содержит недопустимые символы", AlertType.INFO, 2000), GameLoop.display);
                                    // Blocks for 2 seconds so the alert is seen before class
                                    // choice returns.
                                    GameLoop.sleep((short) 2000);
                                    GameStateController.changeState(10);
                                    break;
                                case 5:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Такой ник уже существует на этом сервере", AlertType.INFO, 2000), GameLoop.display);
                                    GameLoop.sleep((short) 2000);
                                    GameStateController.changeState(10);
                                    break;
                                case 7:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                    GameLoop.sleep((short) 2000);
                                    GameStateController.changeState(10);
                                    break;
                                default:
                                    Tumo2MIDlet.display.setCurrent(showAlert("Предупреждение", "Неизвестная ошибка", AlertType.INFO, 2000), GameLoop.display);
                                    break;
                            }
                            // Puts the canvas back after the alert, for every creation answer.
                            Tumo2MIDlet.display.setCurrent(GameLoop.display);
                            RequestStatus.resultCode = -1;
                            RequestStatus.responseReady = false;
                        }
                        break;
                    case 14:
                        // When NetworkSender.getMode() is 2, a message asks the player to run the
                        // game on a phone, and the state stays at 14.
                        if (NetworkSender.getMode() == 2) {
                            Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Пожалуйста, используйте телефон, для запуска игры.", AlertType.INFO, 2000), GameLoop.display);
                            GameStateController.changeState(14);
                            return;
                        }
                        if (RequestStatus.responseReady) {
                            // A nonzero check result shows the same update prompt as
                            // versionOutdated.
                            if (RequestStatus.resultCode != 0) {
                                (buffer = new StringBuffer()).append("Устаревшая версия, перейдите на официальный сайт, чтобы скачать новую версию!");
                                WindowUi.showConfirm(buffer.toString(), "Перейти на официальный вебсайт", "Назад", (byte) 2);
                                GameStateController.wapPromptShown = true;
                                GameStateController.changeState(14);
                                break;
                            }
                            // Result 0 shows promptText in a dialog over the state-17 list.
                            this.showingUpdate = true;
                            WindowUi.showDialog("", RegistrationForm.promptText);
                            GameStateController.changeState(17);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Runs on every tick that passes the version prompt, so an answer that arrives while
            // no case reads it is dropped rather than left for a later screen.
            RequestStatus.resultCode = -1;
            RequestStatus.responseReady = false;
        }
    }
    
    /**
     * Shows the activation prompt with the remaining count in its text, switches to state 15, and
     * starts at step 0, where handleActivationKey waits for confirm or Back.
     */
    private void sendActivationSms() {
        // The count is appended between the two sentences, so three messages left shows the digit
        // 3 there.
        String message = new StringBuffer("Пошлите сообщение, чтобы активировать счёт").append(this.smsCount).append("Новости могли посадить игру").toString();
        WindowUi.showConfirm(message, "Отправить", "Нет", (byte) 2);
        GameStateController.changeState(15);
        this.smsStep = 0;
    }
    
    /**
     * Paints the animated background for every state but 3, then the overlay for the current
     * state. If mainBackground is null, the missing resources are loaded and the call returns
     * without painting, so the next call draws the screen.
     */
    public final void drawScreen(Graphics g) {
        if (GameStateController.state != 3) {
            if (this.mainBackground == null) {
                if (this.mainBackground == null) {
                    this.mainBackground = Fonts.loadImage("main/main");
                }
                if (this.noHeroImage == null) {
                    this.noHeroImage = Fonts.loadImage("main/nohero");
                }
                if (this.pointerImage == null) {
                    this.pointerImage = Fonts.loadImage("main/point");
                }
                if (this.mainSprite == null) {
                    this.mainSprite = new SpriteAnimation("main");
                }
                if (this.characterSprites == null) {
                    this.characterSprites = new SpriteAnimation[4];
                    this.characterSprites[0] = new SpriteAnimation("a1", "1");
                    this.characterSprites[1] = new SpriteAnimation("a15", "3");
                    this.characterSprites[2] = new SpriteAnimation("a27", "5");
                    this.characterSprites[3] = new SpriteAnimation("a40", "7");
                }
                if (this.characterImages == null) {
                    this.characterImages = new Image[4];
                    this.characterImages[0] = Fonts.loadSpriteImage("1");
                    this.characterImages[1] = Fonts.loadSpriteImage("3");
                    this.characterImages[2] = Fonts.loadSpriteImage("5");
                    this.characterImages[3] = Fonts.loadSpriteImage("7");
                }
                return;
            }
            // Each part of the frame is one module of the sheet, placed relative to a centre point
            // at 128,128.
            byte partCount = (byte) this.mainSprite.frames[this.frameId].length;
            for (int i = 0; i < partCount; i++) {
                short module = this.mainSprite.frames[this.frameId][i][0];
                short left = (short) (128 + this.mainSprite.frames[this.frameId][i][1]);
                short top = (short) (128 + this.mainSprite.frames[this.frameId][i][2]);
                // Clips to the module's size at its place and draws the whole sheet shifted by the
                // module's source corner, so only that module shows. For example, a module at
                // source 30,40 sized 10 by 12 with part offset -20,5 clips to 108,133,10,12 and
                // draws the sheet at 78,93; anchor 20 is TOP|LEFT.
                g.setClip(left, top, this.mainSprite.modules[module][2], this.mainSprite.modules[module][3]);
                g.drawImage(this.mainBackground, left - this.mainSprite.modules[module][0], top - this.mainSprite.modules[module][1], 20);
            }
        }
        switch (GameStateController.state) {
            // Saved-login screen: a cleared background with white text for the current
            // connectStage.
            case 3:
                Fonts.clearScreen(g, 0);
                g.setColor(16777215);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                switch (this.connectStage) {
                    case 0:
                        g.drawString("Соединение с аккаунтом...", 50, 50, 20);
                        break;
                    case 1:
                        g.drawString("Соединение с сервером...", 50, 50, 20);
                        break;
                    case 2:
                        g.drawString("Обработка данных... ", 50, 50, 20);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                drawLogin(g);
                break;
            case 5:
                drawRegister(g);
                break;
            case 7:
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                // Pointer next to the settings row: y is 56 plus 31 per row, so row 1 is at 87.
                g.drawImage(this.pointerImage, 50, 56 + 31 * this.cursor, 20);
                break;
            case 8:
                drawServerList(g);
                break;
            case 9:
                drawCharacterSelect(g);
                break;
            case 10:
                drawClassInfo(g);
                break;
            case 15:
                drawActivation(g);
                break;
            case 17:
                // Under a dialog, a full-screen Fonts.fillRect goes beneath the dialog; otherwise
                // the list is drawn.
                if (this.showingUpdate) {
                    g.setColor(16777215);
                    Fonts.fillRect(g, 0, 0, ScreenSize.width, ScreenSize.height, 0, 150);
                    WindowUi.drawDialog(g, false);
                } else {
                    drawNicknameList(g);
                }
                break;
            default:
                break;
        }
    }
    
    private void drawActivation(Graphics g) {
        // Step 0 draws the confirmation set up by sendActivationSms, and step 1 draws the text
        // list set up after sending.
        if (this.smsStep == 0) {
            WindowUi.drawConfirm(g);
        } else if (this.smsStep == 1) {
            WindowUi.drawTextList(g);
        }
    }
    
    /**
     * Builds the nickname Form: a text field of up to 8 characters of any kind, OK and Back
     * commands, and this object as the command listener.
     */
    private void showNameForm() {
        // Returning when the Form is already built keeps a second field and a second command pair
        // from being added.
        if (this.okCommand != null) {
            return;
        }
        setTitle("Введите ник: ");
        this.pendingCommand = -1;
        this.okCommand = new Command("ОК", Command.OK, 1);
        this.backCommand = new Command("Назад", Command.BACK, 1);
        this.nameField = new TextField("Имя ", "", 8, TextField.ANY);
        append(this.nameField);
        addCommand(this.okCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
    }
    
    /**
     * Creates an alert with the given timeout in milliseconds and makes it current with this Form
     * to follow. Callers pass the returned alert to setCurrent again with GameLoop.display, which
     * replaces the follower so the canvas returns when the alert ends.
     */
    public final Alert showAlert(String title, String text, AlertType type, int timeout) {
        Alert alert;
        (alert = new Alert(title, text, null, type)).setTimeout(timeout);
        Tumo2MIDlet.display.setCurrent(alert, this);
        return alert;
    }
    
    /**
     * Called by LCDUI for the Form's commands. It only records which one was chosen and leaves the
     * work to updateLogic.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            this.pendingCommand = 0;
        } else if (command == this.backCommand) {
            this.pendingCommand = 1;
        }
    }
    
    /**
     * Checks the login or registration fields in order and alerts on the first failure, then
     * returns to the canvas. The order is: phone empty, phone not 11 characters, password empty,
     * password under 6, and, on registration only, repeat not equal. A 10-digit phone fails the
     * second check.
     */
    private boolean validateInput() {
        if (this.phone.equals("")) {
            Tumo2MIDlet.display.setCurrent(showAlert("Неправильное сообщение", "Телефонный номер не может быть пуст, введи телефонный номер!", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        } else if (this.phone.length() != 11) {
            Tumo2MIDlet.display.setCurrent(showAlert("Неправильное сообщение", "В телефонном номере недостаточно цифр, пожалуйста вернитесь, и напишите верный телефон!", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        } else if (this.password.equals("")) {
            Tumo2MIDlet.display.setCurrent(showAlert("Неправильное сообщение", "Пароль не может быть пуст, введи в пароль от 6 - до 10!", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        } else if (this.password.length() < 6) {
            Tumo2MIDlet.display.setCurrent(showAlert("Неправильное сообщение", "Введи в пароль от 6 - до 10!", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        } else if ((GameStateController.state == 5) && (!this.password.equals(this.passwordRepeat))) {
            Tumo2MIDlet.display.setCurrent(showAlert("Неправильное сообщение", "Введите пароль дважды", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Handles one key for the current state. Besides the key codes passed in, the entry screens
     * compare GameCanvas.pressedGameAction with 1, 6 and 8, the values of the Canvas UP, DOWN and
     * FIRE game actions.
     */
    public final void handleKey(int key) {
        switch (GameStateController.state) {
            case 4:
                // The key first edits the field under the cursor and may then also move the cursor
                // or submit.
                if (this.cursor == 0) {
                    this.phone = Fonts.inputNumeric(this.phone, (byte) 11);
                } else if (this.cursor == 1) {
                    if (this.maskedInput) {
                        this.password = Fonts.inputAlpha(this.password, (byte) 10);
                    } else {
                        this.password = Fonts.inputNumeric(this.password, (byte) 10);
                    }
                }
                if (GameCanvas.pressedGameAction == 1) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.maxCursor;
                    }
                } else if (GameCanvas.pressedGameAction == 6) {
                    ++this.cursor;
                    if (this.cursor > this.maxCursor) {
                        this.cursor = 0;
                    }
                } else if (key == 11) {
                    this.maskedInput = !this.maskedInput;
                } else if ((key == 21) || (GameCanvas.pressedGameAction == 8)) {
                    if (validateInput()) {
                        Fonts.accountHost = ConfigStore.serverUrl.substring(7);
                        RegistrationForm.contactPhone = this.phone;
                        this.savedPassword = this.password;
                        NetSender.login(this.phone, this.password);
                        // The login answer is read by the waiting code's case 4.
                        GameStateController.changeState(11);
                    }
                } else if (key == 22) {
                    GameStateController.changeState(2);
                }
                break;
            case 5:
                if (this.cursor == 0) {
                    this.phone = Fonts.inputNumeric(this.phone, (byte) 11);
                } else if (this.cursor == 1) {
                    if (this.maskedInput) {
                        this.password = Fonts.inputAlpha(this.password, (byte) 10);
                    } else {
                        this.password = Fonts.inputNumeric(this.password, (byte) 10);
                    }
                } else if (this.cursor == 2) {
                    if (this.maskedInput) {
                        this.passwordRepeat = Fonts.inputAlpha(this.passwordRepeat, (byte) 10);
                    } else {
                        this.passwordRepeat = Fonts.inputNumeric(this.passwordRepeat, (byte) 10);
                    }
                }
                if (GameCanvas.pressedGameAction == 1) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.maxCursor;
                    }
                } else if (GameCanvas.pressedGameAction == 6) {
                    ++this.cursor;
                    if (this.cursor > this.maxCursor) {
                        this.cursor = 0;
                    }
                } else if (key == 11) {
                    this.maskedInput = !this.maskedInput;
                } else if ((key == 21) || (GameCanvas.pressedGameAction == 8)) {
                    if (validateInput()) {
                        // When paidRegistration is set, an SMS is sent before the registration
                        // request.
                        if (ScreenSize.paidRegistration) {
                            Fonts.sendRegistrationSms();
                        }
                        RegistrationForm.contactPhone = this.phone;
                        this.savedPassword = this.password;
                        NetSender.register(this.phone, this.password, 2, ScreenSize.channel);
                        // The registration answer is read by the waiting code's case 5.
                        GameStateController.changeState(11);
                    }
                } else if (key == 22) {
                    // Back also restores the canvas as the current display.
                    GameStateController.changeState(2);
                    Tumo2MIDlet.display.setCurrent(GameLoop.display);
                }
                break;
            case 6:
                // Scrollable dialog screen: 21 or 22 close it back to state 2, and 3 and 1 scroll
                // it.
                if ((key == 21) || (key == 22)) {
                    GameStateController.changeState(2);
                } else if (key == 3) {
                    WindowUi.scrollDialogUp();
                } else if (key == 1) {
                    WindowUi.scrollDialogDown();
                }
                break;
            case 7:
                if (key == 5) {
                    // Row 0 toggles sound, and row 1 toggles the proxy setting.
                    if (this.cursor == 0) {
                        Music.toggleSound();
                    } else {
                        ConfigStore.useProxy = !ConfigStore.useProxy;
                    }
                    // Shows the background row for the new combination: sound and proxy 8, sound
                    // only 9, neither 10, proxy only 11.
                    if ((Music.soundEnabled) && (ConfigStore.useProxy)) {
                        this.subState = 8;
                    } else if ((Music.soundEnabled) && (!ConfigStore.useProxy)) {
                        this.subState = 9;
                    } else if ((!Music.soundEnabled) && (ConfigStore.useProxy)) {
                        this.subState = 11;
                    } else if ((!Music.soundEnabled) && (!ConfigStore.useProxy)) {
                        this.subState = 10;
                    }
                } else if ((key == 21) || (key == 22)) {
                    // Settings are saved when leaving; the next state is 14 when a reset was
                    // requested, and 2 otherwise.
                    Fonts.saveSettings();
                    GameStateController.changeState(GameStateController.resetRequested ? 14 : 2);
                } else if (key == 3) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.maxCursor;
                    }
                } else if (key == 1) {
                    ++this.cursor;
                    if (this.cursor > this.maxCursor) {
                        this.cursor = 0;
                    }
                }
                break;
            case 8:
                // The row count follows the list, so 3 hosts give maxCursor 2.
                if (this.serverHosts != null) {
                    this.maxCursor = (byte) (this.serverHosts.length - 1);
                } else {
                    this.maxCursor = 0;
                }
                if ((key == 21) || (key == 5)) {
                    // False only for an empty host array, whose length of 0 gives -1.
                    if (this.maxCursor >= 0) {
                        // Cleared before the request so an earlier list answer cannot satisfy the
                        // wait in updateLogic's case 8.
                        RegistrationForm.charListReady = false;
                        this.selectedIndex = this.cursor;
                        Fonts.serverIp = this.serverHosts[this.selectedIndex];
                        // Kept in serverUrl for handleLogin and the saved login, and also set as
                        // the request URL before the list request.
                        this.serverUrl = new StringBuffer("http://").append(this.serverHosts[this.selectedIndex]).append(":").append(this.serverPortNums[this.selectedIndex]).toString();
                        GameStateController.changeState(11);
                        NetSender.setUrl(new StringBuffer("http://").append(this.serverHosts[this.selectedIndex]).append(":").append(this.serverPortNums[this.selectedIndex]).toString());
                        NetSender.requestCharacterList(RegistrationForm.contactPhone);
                    }
                } else if (key == 22) {
                    GameStateController.changeState(4);
                } else if (key == 3) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.maxCursor;
                    }
                } else if (key == 1) {
                    ++this.cursor;
                    if (this.cursor > this.maxCursor) {
                        this.cursor = 0;
                    }
                }
                break;
            case 9: {
                // With 2 characters, lastCharacter is 1, so cursor slots 2 and 3 open creation.
                byte lastCharacter = (byte) (charIds.length - 1);
                if ((key == 21) || (key == 5)) {
                    this.selectedIndex = this.cursor;
                    // Selecting past the existing characters opens character creation
                    if (this.selectedIndex > lastCharacter) {
                        GameStateController.changeState(10);
                        // Saved so prepareScreen for state 9 returns to this slot after class
                        // choice.
                        this.pendingCursor = this.cursor;
                        this.frameIndex = 0;
                        this.animIndex = 0;
                    } else {
                        this.charId = charIds[this.selectedIndex];
                        Fonts.frameCount = 0;
                        // The character id goes to NetworkSender, PlayerData and the select
                        // request; the waiting code's case 9 reads the answer.
                        NetworkSender.startRequest(this.charId);
                        PlayerData.getInstance().playerId = this.charId;
                        NetSender.selectCharacter(this.charId, RegistrationForm.contactPhone);
                        GameStateController.changeState(11);
                    }
                } else if (key == 22) {
                    GameStateController.changeState(8);
                } else if (key == 0) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.maxCursor;
                    }
                    // Only existing characters have class codes. The animation restarts at frame 0
                    // of row 0 for the new class, and currentFrame is set at once so the next draw
                    // already shows it.
                    if (this.cursor <= lastCharacter) {
                        this.frameIndex = 0;
                        this.animIndex = 0;
                        int classIndex;
                        if (classGroups[this.cursor] == 1) {
                            if (classSubtypes[this.cursor] == 1) {
                                classIndex = 0;
                            } else {
                                classIndex = 1;
                            }
                        } else if (classSubtypes[this.cursor] == 1) {
                            classIndex = 2;
                        } else {
                            classIndex = 3;
                        }
                        this.currentFrame = this.characterSprites[classIndex].animations[this.animIndex][this.frameIndex];
                    }
                } else if (key == 2) {
                    ++this.cursor;
                    if (this.cursor > this.maxCursor) {
                        this.cursor = 0;
                    }
                    // Same restart as for key 0, after moving the cursor the other way.
                    if (this.cursor <= lastCharacter) {
                        this.frameIndex = 0;
                        this.animIndex = 0;
                        int classIndex;
                        if (classGroups[this.cursor] == 1) {
                            if (classSubtypes[this.cursor] == 1) {
                                classIndex = 0;
                            } else {
                                classIndex = 1;
                            }
                        } else if (classSubtypes[this.cursor] == 1) {
                            classIndex = 2;
                        } else {
                            classIndex = 3;
                        }
                        this.currentFrame = this.characterSprites[classIndex].animations[this.animIndex][this.frameIndex];
                    }
                }
                break;
            }
            case 10:
                if ((key == 21) || (key == 5)) {
                    GameStateController.changeState(12);
                    this.selectedIndex = this.cursor;
                    // Class cursors 0 and 1 give race 1, and 2 and 3 give race 2; even cursors
                    // give gender 1 and odd ones 2. Cursor 2 thus sends race 2 and gender 1, the
                    // same pairing drawCharacterSelect uses to turn group and subtype codes into
                    // class 2.
                    if (this.selectedIndex > 1) {
                        this.raceType = 2;
                    } else {
                        this.raceType = 1;
                    }
                    if (this.selectedIndex % 2 == 0) {
                        this.genderCode = 1;
                    } else {
                        this.genderCode = 2;
                    }
                    // Hands the display to this Form; showNameForm fills it when openNameForm is
                    // called in state 12.
                    Tumo2MIDlet.display.setCurrent(this);
                } else if (key == 22) {
                    GameStateController.changeState(9);
                } else if (key == 0) {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.maxCursor;
                    }
                    // Changing class restarts its animation and scrolls the description back to
                    // the top.
                    this.frameIndex = 0;
                    this.animIndex = 0;
                    this.currentFrame = this.characterSprites[this.cursor].animations[this.animIndex][this.frameIndex];
                    this.scrollOffset = 0;
                } else if (key == 2) {
                    ++this.cursor;
                    if (this.cursor > this.maxCursor) {
                        this.cursor = 0;
                    }
                    this.frameIndex = 0;
                    this.animIndex = 0;
                    this.currentFrame = this.characterSprites[this.cursor].animations[this.animIndex][this.frameIndex];
                    this.scrollOffset = 0;
                } else if (key == 3) {
                    // Scrolling stays between 0 and maxScroll, which drawClassInfo sets.
                    --this.scrollOffset;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                } else if (key == 1) {
                    ++this.scrollOffset;
                    if (this.scrollOffset > this.maxScroll) {
                        this.scrollOffset = this.maxScroll;
                    }
                }
                break;
            case 15:
                handleActivationKey(key);
                break;
            case 17:
                if (this.showingUpdate) {
                    // Any confirm or Back key closes the dialog.
                    if ((key == 21) || (key == 5) || (key == 22)) {
                        this.showingUpdate = false;
                        if (RegistrationForm.loginPhase == 1) {
                            // For the service-pause dialog, Back cancels. Confirm still continues:
                            // it points requests at that entry's host and port, sends a select
                            // with id 0 and no phone, and waits in state 11.
                            if (key == 22) {
                                RegistrationForm.loginPhase = 0;
                            } else {
                                Fonts.frameCount = 0;
                                RegistrationForm.charListReady = false;
                                this.selectedIndex = this.cursor;
                                GameStateController.changeState(11);
                                NetSender.setUrl(new StringBuffer("http://").append(RegistrationForm.loginHosts[this.cursor]).append(":").append(RegistrationForm.loginPorts[this.cursor]).toString());
                                NetSender.selectCharacter(0, null);
                            }
                        } else {
                            // Closing the update prompt returns to the list's background row.
                            this.subState = 1;
                            RegistrationForm.loginPhase = 0;
                        }
                    } else if (key == 3) {
                        WindowUi.scrollDialogUp();
                    } else if (key == 1) {
                        WindowUi.scrollDialogDown();
                    }
                } else {
                    this.maxCursor = (byte) (RegistrationForm.loginHosts.length - 1);
                    if ((key == 21) || (key == 5)) {
                        // Flag 1 marks an entry under service pause; instead of choosing the
                        // entry, a notice is shown and loginPhase is set.
                        if (RegistrationForm.statusFlags[this.cursor] == 1) {
                            RegistrationForm.loginPhase = 1;
                            WindowUi.showDialog("Обсуживание сервера временно приостановлено.", "Регистрация районах, не надо пытаться играть в игры, лучшие районы всем пунктам, денег не может быть передана другим серверам. Добро пожаловать в округе счета 10, причем многие реквизит, покинул игру, роль пустых ");
                            this.showingUpdate = true;
                        } else {
                            RegistrationForm.loginPhase = 0;
                            this.selectedIndex = this.cursor;
                            this.pendingUrl = new StringBuffer("http://").append(RegistrationForm.loginHosts[this.selectedIndex]).append(":").append(RegistrationForm.loginPorts[this.selectedIndex]).toString();
                            NetSender.setUrl(this.pendingUrl);
                            RegistrationForm.accountUrl = ConfigStore.serverUrl;
                            GameStateController.changeState(2);
                        }
                    } else if (key == 22) {
                        // Back returns to state 14.
                        GameStateController.changeState(14);
                    } else if (key == 3) {
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = this.maxCursor;
                        }
                    } else if (key == 1) {
                        ++this.cursor;
                        if (this.cursor > this.maxCursor) {
                            this.cursor = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * At step 0, confirm sends one SMS, lowers the count and shows a text list, while Back goes to
     * the login screen. At step 1, any of the three keys either prompts for the next message or,
     * when none remain, returns to login. With smsCount 3 the loop runs three times.
     */
    private void handleActivationKey(int key) {
        if (this.smsStep == 0) {
            if ((key == 21) || (key == 5)) {
                // Each confirm sends one message through Fonts.sendSms and counts it off before
                // the text list shows.
                Fonts.sendSms();
                --this.smsCount;
                WindowUi.setupTextList("Пошлите короткое сообщение!");
                this.smsStep = 1;
            } else if (key == 22) {
                GameStateController.changeState(4);
            }
        } else if (this.smsStep == 1) {
            if (((key == 21) || (key == 5)) || (key == 22)) {
                if (this.smsCount > 0) {
                    sendActivationSms();
                } else {
                    // No messages left, so the player goes back to the login screen to log in
                    // again.
                    GameStateController.changeState(4);
                }
            }
        }
    }
    
    /**
     * Removes the field, title, commands and listeners and nulls the command fields. updateLogic
     * then stops reading the Form, and showNameForm can build it again.
     */
    private void clearForm() {
        deleteAll();
        setTitle("");
        this.nameField = null;
        removeCommand(this.okCommand);
        removeCommand(this.backCommand);
        setCommandListener(null);
        setItemStateListener(null);
        this.okCommand = null;
        this.backCommand = null;
    }
    
    /**
     * Replays a stored login in three steps driven by connectStage, one answer per step: account
     * login at accountUrl, character list at serverUrl, then a select of charId, after which
     * NetSender enters the game and resources are freed. It is polled repeatedly; loginSent limits
     * the first request to one send, and each later request is sent when the previous answer
     * arrives.
     */
    private void handleLogin() {
        // When Fonts.isLoaded() is false, the player is sent back to state 2 with an alert asking
        // for login data.
        if (Fonts.isLoaded()) {
            if (!this.loginSent) {
                NetSender.setUrl(RegistrationForm.accountUrl);
                NetSender.login(RegistrationForm.contactPhone, this.savedPassword);
                this.loginSent = true;
            }
            if (RequestStatus.responseReady) {
                switch (this.connectStage) {
                    case 0:
                        switch (RequestStatus.resultCode) {
                            case 0:
                                // Account accepted: requests move to the game server, which is
                                // asked for its character list.
                                NetSender.setUrl(this.serverUrl);
                                NetSender.requestCharacterList(RegistrationForm.contactPhone);
                                this.connectStage = 1;
                                break;
                            case 1:
                                // Same codes and alerts as the manual login handled in
                                // updateLogic's case 4.
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", this.infoMessage, AlertType.INFO, 4000), GameLoop.display);
                                GameStateController.changeState(2);
                                break;
                            case 2:
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Ошибка клиента, устаревшая версия.", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(2);
                                break;
                            case 3:
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Ошибка при входе", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(2);
                                break;
                            case 4:
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Неверный пароль", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(2);
                                break;
                            case 5:
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Аккаунт заморожен", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(2);
                                break;
                            case 7:
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Неправельный сервер", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(2);
                                break;
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                                this.smsCount = (byte) (RequestStatus.resultCode - 15);
                                sendActivationSms();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (RequestStatus.resultCode) {
                            // List answered, so the stored character is selected.
                            case 0:
                                PlayerData.getInstance().playerId = this.charId;
                                NetSender.selectCharacter(this.charId, RegistrationForm.contactPhone);
                                this.connectStage = 2;
                                break;
                            default:
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(2);
                                break;
                        }
                        break;
                    case 2:
                        switch (RequestStatus.resultCode) {
                            case 0:
                                // Selected: the game is entered and the menu resources are freed.
                                NetSender.setEnabled(true, this.charId);
                                releaseResources();
                                break;
                            case 5:
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Персонаж находится в игре", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(9);
                                break;
                            case 6:
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Сервер переполнен", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(9);
                                break;
                            case 7:
                                Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                GameStateController.changeState(9);
                                break;
                            default:
                                Tumo2MIDlet.display.setCurrent(showAlert("Предупреждение", "Неизвестная ошибка", AlertType.INFO, 2000), GameLoop.display);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Clears the answer so the next poll waits for the next step's response.
                RequestStatus.resultCode = -1;
                RequestStatus.responseReady = false;
            }
        } else {
            Tumo2MIDlet.display.setCurrent(showAlert("Инфо", "Информация логина не доступна, введите точные данные", AlertType.INFO, 2000), GameLoop.display);
            GameStateController.changeState(2);
        }
    }
    
    /**
     * Builds the nickname Form only while state 12 is current.
     */
    public final void openNameForm() {
        if (GameStateController.state == 12) {
            showNameForm();
        }
    }
    
    /**
     * Draws the typed phone and password over the login background, a blinking cursor in the
     * active row, and three marquee lines in a 116 by 16 clip.
     */
    private void drawLogin(Graphics g) {
        if (this.phone.length() > 0) {
            // The phone is drawn by Fonts.drawText from mainBackground; the password is drawn as
            // plain text in a fixed colour.
            Fonts.drawText(g, this.phone, 50, 81, this.phone.length(), this.mainBackground, 177, 249, 7, 9, true);
        }
        if (this.password.length() > 0) {
            g.setColor(15727687);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.drawString(this.password, 50, 138, 20);
        }
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        // The cursor shows only on even values of Fonts.frameCount, which makes it blink.
        if (Fonts.frameCount % 2 == 0) {
            if (this.cursor == 0) {
                Fonts.drawCursor(g, this.phone, 50, 81, 2293538);
            } else {
                Fonts.drawCursor(g, this.password, 50, 142, 2293538);
            }
        }
        g.setClip(30, 32, 116, 16);
        Fonts.drawMarquee(g, "Введите номер телефона", 176, 32, 0, 140, 0, 4, 6160538);
        Fonts.drawMarquee(g, "Подтвердите импорт писем.", 176, 32, 0, 140, 35, 4, 6160538);
        Fonts.drawMarquee(g, "Возврат", 176, 32, 0, 140, 70, 4, 6160538);
    }
    
    /**
     * Registration layout: phone at y 67, password at 110 and repeat at 158, then the marquee
     * lines and, when paidRegistration is set, a paid-registration notice near the top.
     */
    private void drawRegister(Graphics g) {
        if (this.phone.length() > 0) {
            Fonts.drawText(g, this.phone, 50, 67, this.phone.length(), this.mainBackground, 177, 249, 7, 9, true);
        }
        if (this.password.length() > 0) {
            g.setColor(15727687);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.drawString(this.password, 50, 110, 20);
        }
        if (this.passwordRepeat.length() > 0) {
            g.setColor(15727687);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.drawString(this.passwordRepeat, 50, 158, 20);
        }
        g.setColor(16711680);
        g.setClip(30, 172, 116, 16);
        Fonts.drawMarquee(g, "Введите номер телефона", 176, 172, 0, 140, 0, 4, 6160538);
        Fonts.drawMarquee(g, "Подтвердите импорт писем.", 176, 172, 0, 140, 35, 4, 6160538);
        Fonts.drawMarquee(g, "Возврат", 176, 172, 0, 140, 70, 4, 6160538);
        if (ScreenSize.paidRegistration) {
            g.setClip(30, 10, 116, 16);
            Fonts.drawMarquee(g, "Свободная постоянная регистрация, у вас зоберут 6 юаней, и вам будут давать в день больше 2 000 монет в день", 176, 10, 0, 160, 30, 4, 6160538);
        }
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        // Blinking cursor for the active row, where row 2 is the repeat field.
        if (Fonts.frameCount % 2 == 0) {
            if (this.cursor == 0) {
                Fonts.drawCursor(g, this.phone, 50, 67, 2293538);
            } else {
                if (this.cursor == 1) {
                    Fonts.drawCursor(g, this.password, 50, 115, 2293538);
                    return;
                }
                Fonts.drawCursor(g, this.passwordRepeat, 54, 159, 2293538);
            }
        }
    }
    
    /**
     * Lists up to four servers from the page holding the cursor. Each name is centred and outlined
     * by eight copies offset by one pixel, and the pointer marks the cursor's row.
     */
    private void drawServerList(Graphics g) {
        if (this.serverNames == null) {
            return;
        }
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        int length = this.serverIds.length;
        // Rows run to four or to the list length, whichever is smaller.
        for (int i = 0; i < (length > 4 ? 4 : length); ++i) {
            // First entry of the page holding the cursor, four entries per page
            byte first;
            // Rounds the cursor down to a multiple of 4: cursor 6 gives 4, so entries 4 to 7 are
            // shown when they exist.
            if ((first = (byte) (this.cursor >> 2 << 2)) + i < length) {
                g.setColor(16720418);
                // Centre x is the width minus the text width, shifted right by 1, since
                // subtraction binds tighter than >>. A 60-pixel name on a 176-pixel screen starts
                // at 58, and this copy at 57.
                g.drawString(this.serverNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(this.serverNames[first + i]) >> 1) - 1, 64 + i * 30, 20);
                g.drawString(this.serverNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(this.serverNames[first + i]) >> 1) - 1, 64 + i * 30 + 1, 20);
                g.drawString(this.serverNames[first + i], ScreenSize.width - Fonts.font.stringWidth(this.serverNames[first + i]) >> 1, 64 + i * 30 + 1, 20);
                g.drawString(this.serverNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(this.serverNames[first + i]) >> 1) + 1, 64 + i * 30 + 1, 20);
                g.drawString(this.serverNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(this.serverNames[first + i]) >> 1) + 1, 64 + i * 30, 20);
                g.drawString(this.serverNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(this.serverNames[first + i]) >> 1) - 1, 64 + i * 30 - 1, 20);
                g.drawString(this.serverNames[first + i], ScreenSize.width - Fonts.font.stringWidth(this.serverNames[first + i]) >> 1, 64 + i * 30 - 1, 20);
                g.drawString(this.serverNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(this.serverNames[first + i]) >> 1) + 1, 64 + i * 30 - 1, 20);
                g.setColor(65280);
                g.drawString(this.serverNames[first + i], ScreenSize.width - Fonts.font.stringWidth(this.serverNames[first + i]) >> 1, 64 + i * 30, 20);
            }
        }
        // The pointer row is the cursor's place within its page, 31 pixels per row from y 70.
        g.drawImage(this.pointerImage, 43, 70 + 31 * (this.cursor % 4), 20);
    }
    
    /**
     * Same page layout as drawServerList, applied to the state-17 list.
     */
    private void drawNicknameList(Graphics g) {
        if (RegistrationForm.accountNames == null) {
            return;
        }
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        int length = RegistrationForm.accountLevels.length;
        for (int i = 0; i < (length > 4 ? 4 : length); ++i) {
            byte first;
            if ((first = (byte) (this.cursor >> 2 << 2)) + i < length) {
                g.setColor(16720418);
                g.drawString(RegistrationForm.accountNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(RegistrationForm.accountNames[first + i]) >> 1) - 1, 64 + i * 30, 20);
                g.drawString(RegistrationForm.accountNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(RegistrationForm.accountNames[first + i]) >> 1) - 1, 64 + i * 30 + 1, 20);
                g.drawString(RegistrationForm.accountNames[first + i], ScreenSize.width - Fonts.font.stringWidth(RegistrationForm.accountNames[first + i]) >> 1, 64 + i * 30 + 1, 20);
                g.drawString(RegistrationForm.accountNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(RegistrationForm.accountNames[first + i]) >> 1) + 1, 64 + i * 30 + 1, 20);
                g.drawString(RegistrationForm.accountNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(RegistrationForm.accountNames[first + i]) >> 1) + 1, 64 + i * 30, 20);
                g.drawString(RegistrationForm.accountNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(RegistrationForm.accountNames[first + i]) >> 1) - 1, 64 + i * 30 - 1, 20);
                g.drawString(RegistrationForm.accountNames[first + i], ScreenSize.width - Fonts.font.stringWidth(RegistrationForm.accountNames[first + i]) >> 1, 64 + i * 30 - 1, 20);
                g.drawString(RegistrationForm.accountNames[first + i], (ScreenSize.width - Fonts.font.stringWidth(RegistrationForm.accountNames[first + i]) >> 1) + 1, 64 + i * 30 - 1, 20);
                g.setColor(65280);
                g.drawString(RegistrationForm.accountNames[first + i], ScreenSize.width - Fonts.font.stringWidth(RegistrationForm.accountNames[first + i]) >> 1, 64 + i * 30, 20);
            }
        }
        g.drawImage(this.pointerImage, 43, 70 + 31 * (this.cursor % 4), 20);
    }
    
    /**
     * An existing character shows its animated sprite, level, class name and nickname; a
     * create-new slot shows noHeroImage and a create label.
     */
    private void drawCharacterSelect(Graphics g) {
        if (classGroups.length > this.cursor) {
            int classIndex;
            if (classGroups[this.cursor] == 1) {
                if (classSubtypes[this.cursor] == 1) {
                    classIndex = 0;
                } else {
                    classIndex = 1;
                }
            } else if (classSubtypes[this.cursor] == 1) {
                classIndex = 2;
            } else {
                classIndex = 3;
            }
            // Same class mapping that updateLogic uses to keep this frame animating.
            drawCharacter(g, (byte) classIndex);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.setColor(11206434);
            g.drawString("Уровень:" + charLevels[this.cursor], 24, 118, 20);
            String className;
            if (classGroups[this.cursor] == 1) {
                if (classSubtypes[this.cursor] == 1) {
                    className = "Самурай";
                } else {
                    className = "Волшебница";
                }
            } else if (classSubtypes[this.cursor] == 1) {
                className = "Дьявол";
            } else {
                className = "Ведьма";
            }
            g.drawString("Класс:" + className, 24, 133, 20);
            g.drawString("Ник: " + characterNicks[this.cursor], 24, 160, 20);
        } else {
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            g.drawImage(this.noHeroImage, 77, 70, 20);
            g.drawString("Создать перс-а", 28, 160, 20);
        }
    }
    
    private void drawClassInfo(Graphics g) {
        drawCharacter(g, this.cursor);
        // Wraps the class text to 108 pixels. With 17-pixel lines only two fit the 36-pixel clip,
        // so five lines give maxScroll 3.
        String[] lines = Fonts.wrapText(this.classDescriptions[this.cursor], Fonts.font, 108);
        this.maxScroll = (byte) (lines.length - 2);
        g.setClip(23, 118, 108, 36);
        g.setColor(11206434);
        for (byte line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], 24, 118 + (line - this.scrollOffset) * 17, 20);
        }
    }
    
    /**
     * Draws currentFrame of one class sprite, part by part, from its class image. Nothing is drawn
     * when the index, sprite, image or frame id is out of range, which covers a currentFrame left
     * over from another class.
     */
    private void drawCharacter(Graphics g, byte index) {
        if ((this.characterSprites != null) && (this.characterImages != null)) {
            SpriteAnimation sprite;
            // Within each group the tests use non-short-circuit &, but the groups are joined by
            // &&, so sprite is read only after the index is known to be in range.
            if ((((index >= 0 ? 1 : 0) & (index < this.characterSprites.length ? 1 : 0) & (index < this.characterImages.length ? 1 : 0)) != 0)
                    && ((((sprite = this.characterSprites[index]) != null ? 1 : 0) & (this.characterImages[index] != null ? 1 : 0)) != 0)
                    && (((this.currentFrame >= 0 ? 1 : 0) & (this.currentFrame < sprite.frames.length ? 1 : 0)) != 0)) {
                int partCount = sprite.frames[this.currentFrame].length;
                for (int i = 0; i < partCount; ++i) {
                    // A negative module index marks a mirrored part
                    boolean flipped = sprite.frames[this.currentFrame][i][0] < 0;
                    short module = (short) Math.abs(sprite.frames[this.currentFrame][i][0]);
                    // Parts are placed around 88,95: 74 plus 14 across and 70 plus 25 down.
                    short left = (short) (74 + sprite.frames[this.currentFrame][i][1] + 14);
                    short top = (short) (70 + sprite.frames[this.currentFrame][i][2] + 25);
                    // Module size and source corner come from the sprite's module table, and
                    // flipped tells Fonts.drawFrame to mirror the part.
                    Fonts.drawFrame(g, this.characterImages[index], sprite.modules[module][0], sprite.modules[module][1], left, top, sprite.modules[module][2], sprite.modules[module][3], flipped);
                }
            }
        }
    }
    
    /**
     * Advances one class's character animation, a frame every second tick like the background. At
     * the end of a row it restarts at frame 0 of a row picked by Fonts.randomInt(8), then
     * refreshes currentFrame for drawCharacter.
     */
    private void advanceAnimation(byte index) {
        byte lastFrame = (byte) (this.characterSprites[index].animations[this.animIndex].length - 1);
        if (this.frameIndex < lastFrame) {
            if (this.frameTimer % 2 >= 1) {
                this.frameIndex++;
                this.frameTimer = 0;
            } else {
                ++this.frameTimer;
            }
        } else {
            this.frameIndex = 0;
            this.animIndex = (byte) Fonts.randomInt(8);
        }
        this.currentFrame = this.characterSprites[index].animations[this.animIndex][this.frameIndex];
    }
    
    /**
     * Drops the menu images and sprites; prepareScreen and drawScreen reload them if a menu state
     * is shown again.
     */
    private void releaseResources() {
        if (this.okCommand != null) clearForm(); // the name form was already cleared: removeCommand(null) throws in MicroEmulator
        this.characterSprites = null;
        this.characterImages = null;
        this.mainBackground = null;
        this.mainSprite = null;
        // Asks the VM to collect the released objects now.
        System.gc();
    }
    
}
