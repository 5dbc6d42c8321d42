/*
 * Runs an NPC quiz dialog as a byte state machine. A three-entry icon menu leads to a confirm
 * prompt, a request through NetSender, a wait for CardData to flag the server's reply, a walk
 * through the questions, a second send with the chosen answers, and finally a scrollable result
 * text. The host calls update to poll CardData, handleKey for input and render for drawing, and
 * all three branch on the shared state field. loadImages must run before render, because the panel
 * draws the icons it fills. The menu index selected also serves as the quiz type sent to the
 * server and as the row used in messages.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcQuizMenu {
    private NpcScreenHost canvas;
    /**
     * Menu index, kept in 0..menuItems.length-1 by the wrapping arithmetic in handleMenuKey.
     */
    private int selected;

    private static final String[] menuItems = new String[] {"Потрачено денег ", "Вопрос", "Бесплатный" };
    /**
     * Filled by loadImages; it must exist before any render call, since every state draws the
     * panel.
     */
    private Image[] icons;

    // 0 = menu
    // 1 = confirm
    // 2 = checking (phase 1)
    // 3 = answering questions
    // 4 = checking (phase 2)
    // 5 = showing result
    // 6 = showing money message before the questions
    private byte state;
    private byte questionIndex;
    private byte optionIndex;
    /**
     * One byte per question holding the chosen option index; handleQuestionKey fills it and
     * NetSender.sendAnswers sends it.
     */
    private byte[] answers;

    /**
     * Looked up as messages[selected][ret] when starting a quiz fails; the rows differ in length,
     * so the lookup is bounds-checked.
     */
    private static final String[][] messages = new String[][] { 
        new String[] { "Успех ", "Недостаточно монет ", "Недостаточно правельных ответов", "Ошибка сервера, сервер неможет предоставить такую услугу." },
        new String[] { "Успех ", "У вас нет нужных вещей", "Ошибка"},
        new String[] {"Успех ", "Вопрос отвечен","Вы не можете выполнить квест"} 
    };

    public NpcQuizMenu(NpcScreenHost canvas) {
        this.canvas = canvas;
        selected = 0;
    }

    /**
     * Also resets the dialog to the menu. The array is created once and reused, but the three
     * images are loaded again on every call.
     */
    public final void loadImages() {
        selected = 0;
        state = 0;

        if (icons == null)
            icons = new Image[menuItems.length];
        icons[0] = Fonts.loadImage("npcmenu/0");
        icons[1] = Fonts.loadImage("npcmenu/1");
        icons[2] = Fonts.loadImage("npcmenu/2");
    }

    /**
     * Acts only in the two waiting states, 2 and 4, and moves on only once CardData reports a
     * reply.
     */
    public final void update() {
        StringBuffer sb2;

        if (state == 2) { // loading q1
            if (CardData.hasQuizStartResponse()) {
                // Clearing the flag makes each reply get processed once.
                CardData.setQuizStartResponse(false);

                byte ret;
                if ((ret = CardData.getQuizStartResult()) == 0) {
                    questionIndex=0;
                    optionIndex=0;
                    answers=new byte[CardData.getQuestionCount()];

                    // Loads the first question into the wrapped-text area so that state 3 can draw
                    // it.
                    WindowUi.showWrappedText(CardData.getQuestions()[questionIndex].text, 132, 153 - WindowUi.getFontHeight());
                    // Only quiz type 0 first shows a money summary in state 6; handleTipKey then
                    // moves on to the questions.
                    if (selected == 0) {
                    sb2 = new StringBuffer();
                    sb2.append("Получите деньги игры *"+"Деньги [Q-days]"+"*");
                    sb2.append(CardData.getMoneyGained());
                    sb2.append(", Теперь остаётся "+"Деньги [Q-days]"+"*");
                    sb2.append(CardData.getMoneyLeft());
                    WindowUi.setupTextList(sb2.toString());
                    state = 6;
                    } else {
                    state = 3;
                    }
                }
                 else {
                    final StringBuffer sb;
                    (sb = new StringBuffer()).append((ret < messages[selected].length && ret >= 0) ? messages[selected][ret] : "Неожиданная ошибка");
                    WindowUi.setupTextList(sb.toString());
                    state = 5;
                }
            }
        }
         else if (state == 4) { // q2
            if (CardData.hasAnswerResponse()) {
                CardData.setAnswerResponse(false);

                byte ret;
                if ((ret = CardData.getAnswerCheckResult()) == 0) {
                    final StringBuffer sb;
                    (sb = new StringBuffer()).append("Ответ таков: ");

                    int exp = 0, reputation = 0;

                    byte ans = CardData.getAnswerCount();
                    // Builds one entry per answer, separated by the "/m" marker that setupTextList
                    // receives.
                    for (int i=0; i<ans; ++i) {
                        if (i > 0) sb.append("/m");
                        if (CardData.getAnswerStatus(i) == 1) {
                            sb.append("Номер ");
                            sb.append(i + 1);
                            sb.append("Правельный ответ");
                            // Only answers with status 1 add to the experience and reputation
                            // shown.
                            exp += CardData.getAnswerExp(i);
                            reputation += CardData.getAnswerReputation(i);
                        }
                        else {
                            sb.append("Номер ");
                            sb.append(i + 1);
                            sb.append("Неправельный ответ");

                        }

                    }

                    sb.append("/m");
                    sb.append("Опыт ");
                    sb.append("/m");
                    sb.append(exp);
                    sb.append("/m");
                    sb.append("Репутация ");
                    sb.append("/m");
                    sb.append( reputation);

                    // set total properties
                    PlayerData.getInstance().stats.exp = CardData.getExperience();
                    reputation=reputation+PlayerData.getInstance().stats.reputation;
                    PlayerData.getInstance().stats.reputation = reputation;

                    WindowUi.setupTextList(sb.toString());
                    state = 5;
                } else if (ret == 1) {
                    WindowUi.setupTextList("Множество вопросов на различные темы");
                    state = 5;
                } else if (ret == 2) {
                    WindowUi.setupTextList("Нет вопросов");
                    state = 5;
                } else if (ret == 3) {
                    WindowUi.setupTextList("Ошибка сервера, сервер неможет предоставить такую услугу.");
                    state = 5;
                }
            }
        }
    }

    /**
     * States 2 and 4 ignore keys, because they wait for update to see the reply.
     */
    public final void handleKey(final int keyCode) {
        if (state == 0)
            handleMenuKey(keyCode);
        else if (state == 1)
            handleConfirmKey(keyCode);
        else if (state == 5)
            handleResultKey(keyCode);
        else if (state == 3)
            handleQuestionKey(keyCode);
        else if (state == 6)
            handleTipKey(keyCode);
    }

    private void handleTipKey(int kc) {
        if ((kc==5) || (kc==21) ||(kc==22)) { // that's just a message
            state = 3;
        }
    }

    /**
     * Key 5 or 21 records the current option and moves to the next question; after the last
     * question it sends all answers.
     */
    private void handleQuestionKey(int kc) {
        if ((kc==5) || (kc==21)) {
            answers[questionIndex]=optionIndex;

            if (questionIndex+1 < CardData.getQuestionCount()) {
                optionIndex=0;
                questionIndex++;

                WindowUi.showWrappedText(CardData.getQuestions()[questionIndex].text, 132, 153 - WindowUi.getFontHeight());
            }
             else {
                // The flag is cleared before sending, so the reply to this send is the one update
                // waits for.
                CardData.setAnswerResponse(false);

                NetSender.sendAnswers(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), (byte) selected, CardData.getQuestionCount(), answers);
                
                WindowUi.setupTextList("Проверка ответа...");

                state = 4; // check q2
            }
        } else if (kc==22) {
        } else if (kc==3) {
            WindowUi.scrollWrappedUp();
        } else if (kc==1) {
            WindowUi.scrollWrappedDown();
        } else if (kc==0) {
            // The option index is clamped to 0..optionCount-1 without wrapping, which matches the
            // arrows renderQuestion draws.
            if (optionIndex > 0) optionIndex--;
        } else if (kc==2) {
            if (optionIndex+1 < CardData.getQuestions()[questionIndex].optionCount) optionIndex++;
        }
    }

    /**
     * Keys 5, 21 and 22 all return to the menu; keys 3 and 1 scroll the result list.
     */
    private void handleResultKey(int kc) {
        if ((kc==5) || (kc==21) || (kc==22))
            state = 0;
        else if (kc==3)
            WindowUi.scrollListUp();
        else if (kc==1)
            WindowUi.scrollListDown();
    }

    /**
     * For quiz type 1, item 4615 is used up before the request is sent.
     */
    private void handleConfirmKey(int kc) {
        if ((kc == 5) || (kc==21)) {
            if (selected == 1) {
                PlayerData.getInstance().useItem((short)4615);
            }
            // The response flag is reset first so that state 2 waits for this request's reply.
            CardData.setQuizStartResponse(false);
            NetSender.requestQuiz(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId(), (byte) selected);
            state = 2; // check q1
            Fonts.frameCount = 0;
        } else if (kc == 22) {
            state = 0;
        }
    }

    /**
     * Key 22 leaves the screen, and keys 3 and 1 move the selection.
     */
    private void handleMenuKey(int kc) {
        if ((kc == 5) || (kc==21)) {
            if (selected == 0) {
            WindowUi.showConfirm("Большое вознаграждение за каждый пятый ответ! Тратьте 250 долларов в день ", "ОК", "Отмена ", (byte) 1);
            state = 1;
            } else if (selected == 1) {
            // Type 1 needs at least one item 4615. Without it, the result text is shown directly
            // and no request is made.
            if (PlayerData.getInstance().countItem((short) 4615)>0) {
                WindowUi.showConfirm("Используйте свиток для выполнения вопроса, Вы получите опыт и репутацию", "ОК", "Отмена ", (byte) 1);
                state = 1;
            } else {
                WindowUi.setupTextList("У Вас нет вопросов");
                state = 5;
            }
            } else if (selected == 2) {
            WindowUi.showConfirm("Ответьте на вопросы, у вас 4 шанса. ", "ОК", "Отмена ", (byte) 1);
            state = 1;
            }
        }
         else if (kc == 22) {
            canvas.leave(5);
            canvas.back(0);
         }
        else if (kc == 3)
            selected = (selected - 1 + menuItems.length) % menuItems.length;
        else if (kc == 1)
            selected = (selected + 1) % menuItems.length;
    }

    /**
     * Waiting state 2 shows only the wait screen; every other state draws the panel with any
     * overlay on top.
     */
    public final void render(final Graphics g) {
        if (state == 0) {
            renderPanel(g, false, false);
        } else if (state == 1) {
            renderPanel(g, true, false);
            WindowUi.drawConfirm(g);
        } else if (state == 5 || state == 6) {
            renderResult(g);
        } else if (state == 2) {
            WindowUi.drawWaitScreen(g);
        } else if (state == 3) {
            renderQuestion(g);
        } else if (state == 4) {
            renderChecking(g);
        }
    }

    private void renderChecking(final Graphics g) {
        renderPanel(g, true, false);
        WindowUi.drawTextList(g);
    }

    private void renderResult(final Graphics g) {
        renderPanel(g, true, false);
        WindowUi.drawTextList(g);
    }

    private void renderQuestion(final Graphics g) {
        WindowUi.drawLeftFrame(g);
        renderPanel(g, true, false);
        WindowUi.drawWrapped(g, 0x21, WindowUi.panelTop, 132, 153 - WindowUi.getFontHeight());

        String qt = CardData.getQuestions()[questionIndex].options[optionIndex];

        g.setColor(0xffffff);
        // The option line sits at the bottom of the question area, one font height plus 15 above
        // its lower edge.
        int yy = 153 + WindowUi.panelTop - 15 - WindowUi.getFontHeight();
        g.drawString(qt, 0x21 + 66, yy, 17);
        // The arrows go either side of the centre 0x21 + 66. A text width of 40 gives width 48, so
        // the left arrow sits at centre - 30 and the right at centre + 24.
        int width = Fonts.textWidth(qt, g.getFont()) + 8;
        if (optionIndex > 0) {
            UiImageCache.drawArrowLeft(g, 0x21 + 66 - width/2 - 6, yy + 2);
        }
        // Each arrow appears only where handleQuestionKey would allow a further move.
        if (optionIndex+1 < CardData.getQuestions()[questionIndex].optionCount) {
            UiImageCache.drawArrowRight(g, 0x21 + 66 + width/2, yy + 2);
        }
    }

    /**
     * hideCursor is false only in state 0, so the menu cursor is shown only while choosing.
     */
    private void renderPanel(final Graphics g, boolean hideCursor, boolean flag) {
        WindowUi.drawImageList(g, 0, selected, icons, hideCursor, flag);
    }
}
