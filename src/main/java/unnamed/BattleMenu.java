/*
 * Runs an NPC menu with four entries: ranking, challenge, battle and reward. Picking an entry
 * sends a request through NetSender and moves to a waiting state. confirm() polls CardData until
 * the answer is ready, then either opens a paged ranking view or fills a WindowUi text list from
 * one of the message tables. handleKey() and paint() both switch on the same state byte. init()
 * must run before use, and clearData() drops the images and CardData lists when the menu is left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu {
    public NpcScreenHost owner;
    /**
     * Screen state: 0 is the entry list, 5 waits for the server, 3 shows the ranking pages and 6
     * shows a text result.
     */
    private byte state;
    /**
     * Which request is awaiting an answer: 3 ranking, 1 challenge, 2 battle, 4 reward. These
     * differ from the cursor positions that send them.
     */
    private byte menuChoice;
    /**
     * Ranking page index; each page covers two entries, rows scroll*2 and scroll*2+1.
     */
    private byte scroll;
    private byte cursor;
    /**
     * First visible row of the entry list; it follows the cursor so the cursor stays inside the
     * visible rows.
     */
    private byte topIndex;
    private Image[] images;
    /**
     * Indexed directly by CardData.getResultCode() when a challenge answer arrives, so the code
     * must fall within these eight entries.
     */
    private final String[] challengeMessages = {
        "Если вам не оветили на вызов в течение 5 минут вызов отменяется, и вы становитесь выше и побеждаете",
        "Другие игроки уже приняли вызов",
        "Результаты Войны будут объявлены позже ",
        "Ваши воины стали первыми",
        "Необходимо атаковать главу",
        "Награда доступна",
        "Вы приняли вызов на этой карте, пожалуйста возвратитесь в следующий раз ",
        "Вы несмогли одолеть главу, вы можете вернуться и попробывать ещё 300"
    };
    /**
     * Indexed by the result code of a battle request.
     */
    private final String[] battleMessages = {
        "Готовьтесь к бою",
        "Игрок очень сильный и вы избегаете боя",
        "Игрок бросил вам вызов, чтобы свести старые счёты. ",
        "Ошибка, Вы должны атаковать",
        "Захватите башню и отправляйтесь на другой край.",
        "Награда доступна"
    };
    /**
     * Indexed by the result code of a reward request; code 0 also adds the reward details below
     * the headline.
     */
    private final String[] resultMessages = {
        "Успешно награждены!",
        "Вы получите награду после окончания боя",
        "Атакуйте главу все вместе",
        "Модер Вас ненаградил",
        "Вы не получите награду",
        "Вы победили, получите награду"
    };

    public BattleMenu(NpcScreenHost owner) {
        this.owner = owner;
    }

    /**
     * Allocates the image array again only after clearData() has set it to null, then reloads the
     * four entry images. It also clears the ready flag so a leftover answer is not taken for a new
     * request.
     */
    public final void init() {
        if (this.images == null) {
            this.images = new Image[4];
        }

        this.images[0] = Fonts.loadImage("npcmenu/80");
        this.images[1] = Fonts.loadImage("npcmenu/81");
        this.images[2] = Fonts.loadImage("npcmenu/82");
        this.images[3] = Fonts.loadImage("npcmenu/83");
        this.state = 0;
        this.menuChoice = 0;
        this.cursor = 0;
        this.topIndex = 0;
        CardData.setResponseReady(false);
    }

    /**
     * Called repeatedly; it does nothing until state 5 is set and CardData reports the answer has
     * arrived.
     */
    public final void confirm() {
        // Waits for the server's answer to the request sent from the menu
        if (this.state == 5 && CardData.isResponseReady()) {
            switch (this.menuChoice) {
                case 1 -> {
                    this.state = 6;
                    WindowUi.setupTextList(this.challengeMessages[CardData.getResultCode()]);
                }
                case 2 -> {
                    this.state = 6;
                    WindowUi.setupTextList(this.battleMessages[CardData.getResultCode()]);
                }
                // A ranking answer has no message text; paint() reads the entries straight from
                // CardData.
                case 3 -> this.state = 3;
                case 4 -> {
                    this.state = 6;
                    StringBuffer details = new StringBuffer("");
                    // Reward details are built only for result code 0. Money is credited to the
                    // player's active stats here, while experience is only shown.
                    if (CardData.getResultCode() == 0) {
                        if (CardData.getRewardMoney() > 0) {
                            details.append("Деньги: ");
                            details.append(new StringBuffer().append(CardData.getRewardMoney()).toString());
                            details.append("/m");
                            PlayerData.getInstance().activeStats.addMoney(CardData.getRewardMoney());
                        }

                        if (CardData.getRewardExp() > 0) {
                            details.append("Опыт: ");
                            details.append(new StringBuffer().append(CardData.getRewardExp()).toString());
                            details.append("/m");
                        }

                        if (CardData.getRewardItems() != null) {
                            Item2[] rewards = CardData.getRewardItems();
                            // The item count is held in a byte, so the loop assumes the reward
                            // list is short.
                            byte count = (byte) CardData.getRewardItems().length;

                            for (byte index = 0; index < count; index++) {
                                details.append("Доступно: ");
                                details.append(ItemNames.getName(rewards[index].id));
                                details.append(new StringBuffer().append(rewards[index].count).toString());
                                details.append("/m");
                            }
                        }
                    }

                    // The headline and the details are joined with the same /m marker that ends
                    // each detail part.
                    WindowUi.setupTextList(new StringBuffer(this.resultMessages[CardData.getResultCode()])
                        .append("/m")
                        .append(details.toString())
                        .toString());
                }
            }

            // Clearing the flag ensures the same answer is handled only once.
            CardData.setResponseReady(false);
        }
    }

    /**
     * Action 1 moves the cursor down, 3 moves it up, 5 or 21 selects and 22 leaves. In the ranking
     * view, 0 and 2 turn the page; in the text view, 3 and 1 scroll and any other action returns
     * to the list.
     */
    public final void handleKey(int action) {
        if (this.state == 0) {
            switch (action) {
                case 1 -> {
                    if (this.cursor < 3) {
                        this.cursor++;
                    }

                    // Example: with three visible rows, moving from cursor 2 to 3 gives 0+3 <= 3,
                    // so topIndex becomes 1.
                    if (this.topIndex + WindowUi.imageRowsVisible <= this.cursor) {
                        this.topIndex++;
                    }

                    return;
                }
                case 3 -> {
                    if (this.cursor > 0) {
                        this.cursor--;
                    }

                    if (this.topIndex > this.cursor) {
                        this.topIndex--;
                    }

                    return;
                }
                case 5, 21 -> {
                    switch (this.cursor) {
                        case 0 -> {
                            NetSender.requestRanking(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
                            this.state = 5;
                            Fonts.frameCount = 0;
                            // The page is reset so a new ranking always opens at its first page.
                            this.menuChoice = 3;
                            this.scroll = 0;
                        }
                        case 1 -> {
                            NetSender.requestChallenge(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
                            this.state = 5;
                            Fonts.frameCount = 0;
                            this.menuChoice = 1;
                        }
                        case 2 -> {
                            NetSender.requestBattle(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
                            this.state = 5;
                            Fonts.frameCount = 0;
                            this.menuChoice = 2;
                        }
                        case 3 -> {
                            NetSender.requestReward(PlayerData.getInstance().playerId, NpcScreenHost.getNpcId());
                            this.state = 5;
                            Fonts.frameCount = 0;
                            this.menuChoice = 4;
                        }
                    }

                    return;
                }
                // Leaving releases the images and the CardData lists before the owner switches
                // screens.
                case 22 -> {
                    this.clearData();
                    this.owner.leave(29);
                    this.owner.back(0);
                }
            }
        } else if (this.state == 3) {
            if (action == 22) {
                this.state = 0;
                return;
            }

            // Two entries are shown per page
            if (action == 0) {
                if (this.scroll > 0) {
                    this.scroll--;
                }
            } else if (action == 2) {
                // The last page is (count+1)/2-1. For 4 entries scroll stops at 1; for 5 it stops
                // at 2, and that page shows only row 4.
                if (CardData.getEntryCount() % 2 == 0) {
                    if (this.scroll < CardData.getEntryCount() / 2 - 1) {
                        this.scroll++;
                    }
                } else if (this.scroll < CardData.getEntryCount() / 2) {
                    this.scroll++;
                }
            }
        } else if (this.state == 6) {
            if (action == 3) {
                WindowUi.scrollListUp();
            } else if (action == 1) {
                WindowUi.scrollListDown();
            } else {
                // Any action other than scrolling closes the text and returns to the entry list.
                this.state = 0;
            }
        }
    }

    private void clearData() {
        this.images = null;
        CardData.setRewardItems((Item2[])null);
        CardData.setEntryIds((byte[])null);
        CardData.setEntryNames((String[])null);
        CardData.setWinCounts((int[])null);
        CardData.setChallengeCounts((short[])null);
    }

    /**
     * Every state draws the entry list first, so the waiting, ranking and text views appear over
     * it.
     */
    public final void paint(Graphics g) {
        if (this.state == 0) {
            WindowUi.drawImageList(g, this.topIndex, this.cursor, this.images, false);
        } else if (this.state == 3) {
            WindowUi.drawImageList(g, this.topIndex, this.cursor, this.images, false);
            WindowUi.drawLeftFrame(g);
            // 16777215 is 0xFFFFFF, white.
            g.setColor(16777215);
            short y = (short)(WindowUi.panelTop + 15);
            // Example: scroll 1 draws rows 2 and 3.
            short row = (short)(this.scroll << 1);
            short rowEnd = (short)((this.scroll << 1) + 2);

            for (; row < rowEnd; row++) {
                // Skips the second slot of the last page when the entry count is odd, and skips
                // all rows until the names have been received.
                if (row < CardData.getEntryIds().length && CardData.getEntryNames() != null) {
                    // Row r is labelled with the range r*10+1 to r*10+10; row 2 gives 21--30.
                    // Anchor 20 is TOP|LEFT.
                    g  .drawString(new StringBuffer().append(row * 10 + 1).append("--").append(row * 10 + 10).append("Сорт: ").toString(), 55, y, 20);
                    // The name starts five pixels after the measured width of the label.
                    short x = (short)(55 + (Fonts.font.stringWidth(new StringBuffer().append(row * 10 + 1).append("--").append(row * 10 + 10).append("Сорт: ").toString()) + 5));
                    g  .drawString(CardData.getEntryNames()[row], x, y, 20);
                    y += Fonts.font.getHeight() + 2;
                    g  .drawString("Кол-во побед: ", 55, y, 20);
                    x = (short)(55 + (Fonts.font.stringWidth("Кол-во побед: ") + 5));
                    g  .drawString(new StringBuffer().append(CardData.getWinCounts()[row]).append("Люди").toString(), x, y, 20);
                    y += Fonts.font.getHeight() + 2;
                    g  .drawString("Вызовы: ", 55, y, 20);
                    x = (short)(55 + (Fonts.font.stringWidth("Вызовы: ") + 5));
                    g  .drawString(new StringBuffer().append(CardData.getChallengeCounts()[row]).append("Минуты ").toString(), x, y, 20);
                    y += Fonts.font.getHeight() + 2;
                }
            }

            if (this.scroll > 0) {
                UiImageCache.drawArrowLeft(g, 48, WindowUi.panelTop + 153 - 26);
            }

            // The arrows use the same page limits as handleKey, so an arrow shows only when that
            // page turn is possible.
            if (CardData.getEntryCount() % 2 == 0) {
                if (this.scroll < CardData.getEntryCount() / 2 - 1) {
                    UiImageCache.drawArrowRight(g, 143, WindowUi.panelTop + 153 - 26);
                }
            } else if (this.scroll < CardData.getEntryCount() / 2) {
                UiImageCache.drawArrowRight(g, 143, WindowUi.panelTop + 153 - 26);
            }
        } else if (this.state == 6) {
            WindowUi.drawImageList(g, this.topIndex, this.cursor, this.images, false);
            WindowUi.drawTextList(g);
        } else if (this.state == 5) {
            WindowUi.drawImageList(g, this.topIndex, this.cursor, this.images, false);
            WindowUi.drawWaitScreen(g);
        }
    }
}
