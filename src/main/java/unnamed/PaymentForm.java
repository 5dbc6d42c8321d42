/*
 * A multi-step form for buying game gold: step 0 picks a payment method, step 1 takes an amount,
 * card number and password and sends an encoded recharge request, step 2 saves a phone number, and
 * step 3 opens a platform request. commandAction moves between steps by setting step, clearing the
 * form and calling showStep to rebuild it. The static flags requestSent and resultReady, and the
 * static message, are shared with other code. While either flag is set, OK and Back are ignored,
 * and showResult displays message once. reset clears both flags and starts again, and goBack
 * leaves to whichever screen setMode selected.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PaymentForm extends Form implements CommandListener {

    /**
     * Lazily created by getInstance, so the form and the items it builds are reused between
     * visits.
     */
    private static PaymentForm instance;
    private Command okCommand;
    private Command backCommand;
    private ChoiceGroup payMethodGroup;
    private ChoiceGroup amountGroup;
    private TextField cardNumberField;
    private TextField passwordField;
    private StringItem infoItem;
    private TextField phoneField;
    private StringItem amountItem;
    private StringItem warningItem;

    /**
     * Chooses where goBack returns: 0 goes to game state 2, 1 resets the second main menu's state;
     * any other value makes goBack do nothing.
     */
    private  static byte returnMode;
    /**
     * Current page, 0 to 3; showStep builds the matching items.
     */
    private byte step;

    /**
     * Result of encodeRequest, filled only when sendRecharge succeeds in encoding.
     */
    public byte[] encodedRequest;
    /**
     * Set once a request is encoded; together with resultReady it blocks OK and Back until reset
     * clears it.
     */
    public static boolean requestSent = false;
    public static boolean resultReady = false;
    public static String message;

    public PaymentForm() {
        super("");

        if (this.okCommand == null) {
            this.okCommand = new Command("ОК", Command.OK, 1);
            this.backCommand = new Command("Назад", Command.BACK, 1);
        }

        // The form is still empty here, so showStep can append without deleteAll.
        step = 0;
        showStep();
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public static PaymentForm getInstance() {
        // Creates the form on first call and returns that same instance afterwards.
        return instance = (instance == null) ? new PaymentForm() : instance;

    }

    /**
     * Clears the form before showStep because an LCDUI item can belong to only one form, and
     * appending one still attached would throw IllegalStateException.
     */
    public final void reset() {
        this.step = 0;
        requestSent = false;
        resultReady = false;
        this.deleteAll();
        showStep();
        Tumo2MIDlet.display.setCurrent(this);
    }

    /**
     * Consumes resultReady so each result alert appears only once, then returns to this form after
     * the alert.
     */
    public final void showResult() {
        if (resultReady) {
            resultReady = false;

            Alert alert = new Alert("Внимание", message, null, AlertType.CONFIRMATION);
            Tumo2MIDlet.display.setCurrent(alert, this);
        }
    }

    /**
     * Callers must empty the form first; items are created once on first use, so text typed into
     * fields survives going back and returning.
     */
    private void showStep() {
        switch (this.step) {
            case 0:
                if (this.payMethodGroup == null) {
                    // Mode 1 is Choice.EXCLUSIVE, a radio-button list.
                    this.payMethodGroup = new ChoiceGroup(
                            "Выберите способ оплаты", 1);
                    this.payMethodGroup.append(
                            "Онлайн - Shenzhou Вешают карту Чонгжи ", (Image) null);
                    this.payMethodGroup.append("Пункты", (Image) null);
                    this.payMethodGroup.setSelectedIndex(0, true);
                }

                this.append(this.payMethodGroup);
                break;
            case 1:
                if (this.amountGroup == null) {
                    this.amountGroup = new ChoiceGroup(
                            "Выберите количество золота", Choice.POPUP);
                    this.amountGroup.append("50 юаней - 25000 [Q-Deyz]",
                            (Image) null);
                    this.amountGroup.append("100 юаней - 50 000 [Q-Deyz]",
                            (Image) null);
                    this.amountGroup.append("300 юаней - 15 000 [Q-Deyz]",
                            (Image) null);
                    this.amountGroup.setSelectedIndex(0, true);
                    // Field capacity is 18, while isValidCardNumber accepts exactly 17 characters.
                    this.cardNumberField = new TextField(
                            "Введите число денег:", "", 18, TextField.ANY);
                    // Capacity 19 numeric digits, while commandAction requires exactly 18.
                    this.passwordField = new TextField(
                            "Введите пароль карты Чонгжи", "", 19,
                            TextField.NUMERIC);
                    this.infoItem = new StringItem("Конец ваучера",
                            "И Вы хотите использовать ту же самую сумму денег, которую даёт Shenzhou , перезагружает карты или потери, являющиеся результатом невозмещаемого. Shenzhou Висят, карты не могут быть меньше, чем количество монет дней открытых дверей выборов, Shenzhou Вешает карты больший чем количество выбора, доступ, чтобы выбрать количество монет дней открытых дверей. ");
                }

                this.append(this.amountGroup);
                this.append(this.cardNumberField);
                this.append(this.passwordField);
                this.append(this.infoItem);
                break;
            case 2:
                if (this.phoneField == null) {
                    // Prefilled with the stored phone number, so the user edits the current value.
                    this.phoneField = new TextField("Нужно перезагрузить счёт",
                            Fonts.phoneNumber, 11,
                            TextField.PHONENUMBER);
                    this.amountItem = new StringItem("Конец ваучера", "500");
                }

                this.append(this.phoneField);
                this.append(this.amountItem);
                break;
            case 3:
                if (this.warningItem == null) {
                    this.warningItem = new StringItem("Внимание",
                            "Карта нагрузки работала в течение долгого времени, нужно разъединить связь с сервером.");
                }

                this.append(this.warningItem);
        }

    }

    public final void commandAction(Command c, Displayable d) {
        // Ignore OK/Back while a request is pending or its result is waiting to be shown
        if ((c == this.okCommand || c == this.backCommand) && (requestSent || resultReady)) {
            return;
        }

        if (c == this.okCommand) {
            switch (this.step) {
                case 0:
                    int selectedIndex;
                    // Index 0 leads to the card page and index 1 to the phone page; each branch
                    // clears the form before rebuilding it.
                    if ((selectedIndex = this.payMethodGroup.getSelectedIndex()) == 0) {
                        this.step = 1;
                        this.deleteAll();
                        this.showStep();
                    } else if (selectedIndex == 1) {
                        this.step = 2;
                        this.deleteAll();
                        this.showStep();
                    } else if (selectedIndex == 2) {
                        this.step = 3;
                        this.deleteAll();
                        this.showStep();
                    }
                    return;
                case 1:
                    int selectedIndex2 = this.amountGroup.getSelectedIndex();
                    // Maps popup index to amount: 0 gives 50, 1 gives 100, 2 gives 300; if nothing
                    // were selected the amount would stay 0.
                    int amount = 0;
                    if (selectedIndex2 == 0) {
                        amount = 50;
                    } else if (selectedIndex2 == 1) {
                        amount = 100;
                    } else if (selectedIndex2 == 2) {
                        amount = 300;
                    }

                    String cardNumber;
                    // The card number is checked before the password, so a bad card shows only the
                    // card alert.
                    if (!isValidCardNumber(cardNumber = this.cardNumberField.getString())) {
                        Alert alert = new Alert("Внимание", "Введён неправельный номер карты, введите правельный.", (Image) null, AlertType.ALARM);
                        Tumo2MIDlet.display.setCurrent(alert, this);
                        return;
                    }

                    String password;
                    if ((password = this.passwordField.getString()).length() != 18) {
                        Alert alert = new Alert("Внимание", "Ошибка, Введите правильный пароль!", (Image) null, AlertType.ALARM);
                        Tumo2MIDlet.display.setCurrent(alert, this);
                        return;
                    }

                    // On success sendRecharge shows a "request sent" alert and sets requestSent;
                    // the form stays on step 1.
                    this.sendRecharge(amount, cardNumber, password);
                    break;
                case 2:
                    String phone;
                    // Only the length is checked here, for example "12345" is rejected but any 11
                    // characters pass.
                    if ((phone = this.phoneField.getString()).length() != 11) {
                        Alert alert = new Alert("Внимание", "Введите правельный номер", (Image) null, AlertType.ALARM);
                        Tumo2MIDlet.display.setCurrent(alert, this);
                        return;
                    }

                    // Saves the phone and leaves right away; step is left at 2.
                    Fonts.savePhone(phone);
                    goBack();
                    return;
                case 3:
                    // Resets to the method page before the platform request, so the form is ready
                    // if the user comes back.
                    this.step = 0;
                    this.deleteAll();
                    this.showStep();

                    try {
                        if (!GameLoop.midlet.platformRequest("http://fee.payment.example")) {
                            GameLoop.running = false;
                        }
                    } catch (ConnectionNotFoundException e) {
                        // A failed platform request is only printed, and the form remains on step
                        // 0.
                        e.printStackTrace();
                    }
            }
        } else if (c == this.backCommand) {
            // Back leaves the form only from the first page; from any later page it returns to
            // step 0.
            if (this.step == 0) {
                goBack();
                return;
            }

            this.step = 0;
            this.deleteAll();
            this.showStep();
        }

    }

    private static void goBack() {
        if (returnMode == 0) {
            Tumo2MIDlet.display.setCurrent(GameLoop.display);
            GameLoop.needsRepaint = true;
            GameStateController.changeState(2);
        } else if (returnMode == 1) {
            MainMenu2.getInstance().state = 0;
            Tumo2MIDlet.display.setCurrent(GameLoop.display);
            GameLoop.needsRepaint = true;
        }
    }

    public static void setMode(byte i) {
        PaymentForm.returnMode = i;
    }

    private void sendRecharge(int amount, String cardNumber, String password) {
        StringBuffer request;
        (request = new StringBuffer()).append("mobile=").append(Fonts.phoneNumber);
        request.append("&amount=").append(amount);
        request.append("&serverip=").append(Fonts.serverIp);
        request.append("&cardSN=").append(cardNumber);
        request.append("&cardPW=").append(password);
        request.append("&key=YOUR_API_KEY");
        // Flags are set only when encoding succeeds; on failure nothing is shown and no flags
        // change.
        if (this.encodeRequest(request.toString())) {
            Alert alert = new Alert("Внимание", "Запрос послан ", (Image) null, AlertType.ALARM);
            Tumo2MIDlet.display.setCurrent(alert, this);
            requestSent = true;
            resultReady = false;
        }

    }

    // Stores the bytes in reverse order, each mapped to 127 minus its value
    private boolean encodeRequest(String string) {
        // Null or empty input returns false and leaves encodedRequest as it was.
        if (string != null && !string.equals("")) {
            byte[] bytes = string.getBytes();
            this.encodedRequest = new byte[bytes.length];

            int i = 0;
            for (int j = bytes.length - 1; j >= 0; j--) {
                // Example: "ab" has bytes 97 and 98; reversed they become 98, 97, then 127 minus
                // each gives 29, 30.
                this.encodedRequest[i] = (byte) (127 - bytes[j]);
                i++;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts exactly 17 ASCII letters or digits; for example "ABC123" fails on length, and 17
     * characters containing '-' fail in the loop.
     */
    private static boolean isValidCardNumber(String str) {

        if (str.length() != 17) {
            return false;
        } else {
            for (int i = 0; i < str.length(); ++i) {
                char chr;
                if (!((chr = str.charAt(i)) >= 'a' && chr <= 'z' || chr >= '0' && chr <= '9' || chr >= 'A' && chr <= 'Z')) {
                    return false;
                }
            }

            return true;
        }
    }
}
