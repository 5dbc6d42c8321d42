/*
 * Runs a skill screen in a state machine held in one byte: update steps through loading and polls
 * for server replies, handleKey sends each key press to the handler for the current state, and
 * paint draws the matching view. On first load it builds a list of up to 22 skills that fit the
 * player, then sorts each into learned, equipped, available or locked by comparing it with
 * PlayerData. The list is shown as a grid five cells wide, in pages of 25. From there the player
 * can open a skill's details, raise or lower its level through NetSender, or equip a learned skill
 * into a slot. restart must be called before update so that the staged loading runs again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SkillScreen {

    /**
     * Used to leave the screen, to paint the character menu behind the grid, and to place an
     * equipped SkillInfo into the scene drawer.
     */
    private ScreenController owner;

    /**
     * Built once by buildSkillList and kept afterwards; entries 0 to skillCount-1 are valid, and
     * skillStates and skillLevels use the same indices.
     */
    private SkillInfo[] skills;
    // 0 learned, 1 equipped, 2 requirements met, 3 requirements not met
    private byte[] skillStates;
    /**
     * Copied from PlayerData by refreshSkillStates, with 1 when the skill is not learned; raised
     * or lowered by one here when the server confirms a change.
     */
    private byte[] skillLevels;
    /**
     * At most 22, the length of the three parallel arrays.
     */
    private byte skillCount;

    // 1 loading, 2 browsing, 3 details, 4/5 waiting for a reply,
    // 6 redistribute bar, 7 redistribute prompt, 8 replace grid, 9 replace prompt, 10 slot choice
    private byte state;
    /**
     * Counts update calls while loading; steps 2 to 5 each do one part of the setup, so the work
     * is spread over frames.
     */
    private byte stepCounter;
    /**
     * Index of the first visible skill; it changes only in steps of 25, one full page of five rows
     * by five columns.
     */
    private byte scrollOffset;
    /**
     * Index into skills; -1 means the focus is on the bar above the grid (state 6), and no name
     * label is drawn.
     */
    private byte selectedIndex;
    /**
     * Equip slot picked in state 10; it starts at 1 and never drops below 1, and it indexes
     * equippedIds, levels, slotTimers and slotValues.
     */
    private byte slotIndex;

    private int originX;
    private int originY;
    /**
     * Set by buildDetailText; it allows key 6 in the details view and picks the hint text.
     */
    private boolean canImprove;
    /**
     * Set by buildDetailText; it allows key 8 in the details view and picks the hint text.
     */
    private boolean canReduce;

    /**
     * Indexed by the result code of a raise reply; code 0 is the success entry, and codes outside
     * the array get a fixed fallback text.
     */
    private static final String[] resultMessages = new String[]{
            "\u0423\u0441\u043f\u0435\u0445",
            "\u042d\u0442\u043e\u0442 \u043d\u0430\u0432\u044b\u043a \u0432\u0430\u043c \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
            "\u041d\u0430\u0432\u044b\u043a \u043d\u0435\u043b\u044c\u0437\u044f \u0431\u043e\u043b\u044c\u0448\u0435 \u043f\u0440\u043e\u043a\u0430\u0447\u0438\u0432\u0430\u0442\u044c",
            "\u0423 \u0432\u0430\u0441 \u044d\u0442\u043e\u0442 \u043d\u0430\u0432\u044b\u043a, \u043d\u0435 \u0438\u0437\u0443\u0447\u0435\u043d.",
            "\u041d\u0430\u0432\u044b\u043a \u043d\u0435\u043b\u044c\u0437\u044f \u0443\u043b\u0443\u0447\u0448\u0438\u0442\u044c!"
    };

    /**
     * Indexed by the result code of a lower reply, with the same range check and fallback as
     * resultMessages.
     */
    private static final String[] errorMessages = new String[]{
            "\u0423\u0441\u043f\u0435\u0445",
            "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0441\u043c\u044b\u0442\u044c",
            "\u0423 \u043d\u0430\u0432\u044b\u043a\u0430 \u0441\u0430\u043c\u044b\u0439 \u043d\u0438\u0437\u043a\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c",
            "\u0423 \u0432\u0430\u0441 \u044d\u0442\u043e\u0442 \u043d\u0430\u0432\u044b\u043a, \u043d\u0435 \u0438\u0437\u0443\u0447\u0435\u043d."
    };

    /**
     * Text rows kept free under the details for the hint line: (actions + 1) >> 1, so 0 with no
     * action and 1 with one or two.
     */
    private byte hintLines;

    public SkillScreen(ScreenController owner) {
        this.owner = owner;
        // Stays -1 until loading step 3 selects the first skill.
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.originX = 23;
        // Centres the grid block (106 px: a 21 px bar plus 85 px of grid) in the space left under
        // a text row. With a font height of 13: (123 - 13 - 106) / 2 = 2, so originY = 17.
        this.originY = 15 + ((123 - WindowUi.getFontHeight()) - (21 + 85)) / 2;
    }

    public final void restart() {
        this.state = 1;
        // Fonts.frameCount is shared with other code; zeroing it restarts whatever animation the
        // wait screen draws.
        Fonts.frameCount = 0;
        this.stepCounter = 0;
    }

    /**
     * Releases the select, shortcut and point-counter images; update loads them again in loading
     * steps 4 and 5.
     */
    private static void loadAssets() {
        UiImageCache.releaseSkillSelect();
        UiImageCache.releaseSkillShortcut();
        UiImageCache.releaseDianShu();
    }

    /**
     * Two passes. The first copies each skill's level from PlayerData. The second picks a state.
     * Equipped comes first, then learned with a level above zero. Otherwise the state is 2 or 3,
     * based on the player's level and rank. Must run after buildSkillList, since it reads only the
     * first skillCount entries.
     */
    private void refreshSkillStates() {
        PlayerData data = PlayerData.getInstance();
        short[] learnedIds = data.skillIds;
        short[] equippedIds = data.equippedIds;
        byte[] levels = data.skillLevels;

        int index;
        for (index = 0; index < this.skillCount; ++index) {
            this.skillLevels[index] = 1;
            // Loops over levels.length while reading learnedIds[v], so PlayerData.skillIds must be
            // at least as long as skillLevels.
            for (int v = 0; v < levels.length; ++v) {
                if (learnedIds[v] == this.skills[index].id) {
                    this.skillLevels[index] = levels[v];
                    break;
                }
            }
        }

        for (index = 0; index < this.skillCount; ++index) {
            short skillId = this.skills[index].id;

            boolean equipped = false;
            for (int i = 0; i < equippedIds.length; ++i) {
                if (equippedIds[i] == skillId) {
                    equipped = true;
                    this.skillStates[index] = 1;
                    break;
                }
            }

            // An equipped skill is always state 1, even if it is also in the learned list.
            if (!equipped) {
                boolean learned = false;
                for (int i = 0; i < learnedIds.length; ++i) {
                    // A learned id whose stored level is 0 does not count as learned and falls
                    // through to the requirement check.
                    if (learnedIds[i] == skillId && this.skillLevels[index] > 0) {
                        learned = true;
                        this.skillStates[index] = 0;
                        break;
                    }
                }

                // A skill that is not learned still has the default level 1 from the first pass,
                // so for it only the level and rank tests decide between 2 and 3.
                if (!learned) {
                    // All three conditions must hold for state 2: a positive level, the skill
                    // level within stats.level, and classId within the rank.
                    boolean levelMet = this.skillLevels[index] >
                            0 & (this.skills[index].level <= data.stats.level & this.skills[index].classId <= data.stats.getRank());
                    if (levelMet) {
                        this.skillStates[index] = 2;
                    } else {
                        this.skillStates[index] = 3;
                    }
                }
            }
        }
    }

    /**
     * Returns at once once the list exists, so restart reuses the same list and only the states
     * are refreshed. Three passes use the same fit test: same side, a matching sideGroup or 3, and
     * level at most 70. Ids 1 to 4 are taken whatever their classId. Then come ids from 5 with
     * classId 0, until 18 entries in total. Last come ids with classId above 0, until 22.
     */
    private void buildSkillList() {
        if (this.skills != null) {
            return;
        }

        this.skillCount = 0;
        this.skills = new SkillInfo[22];
        this.skillStates = new byte[22];
        this.skillLevels = new byte[22];

        PlayerStats stats = PlayerData.getInstance().stats;
        byte side = stats.sideId;
        byte sideGroup = stats.sideGroup;

        int i;
        for (i = 0; i < 4; ++i) {
            // Loop index i loads skill id i + 1, so ids 1 to 4 here.
            SkillInfo skill = GameScene.loadSkill((short) (i + 1));
            if (skill != null) {
                // Uses non-short-circuit & and |; every operand is a plain field compare, so the
                // result matches && and ||.
                boolean compatible = skill.side == side & (skill.sideGroup == sideGroup | skill.sideGroup == 3) & skill.level <= 70;
                if (compatible) {
                    this.skills[this.skillCount] = skill;
                    ++this.skillCount;
                }
            }
        }

        for (i = 4; i < ScreenSize.maxSkills; ++i) {
            SkillInfo skill = GameScene.loadSkill((short) (i + 1));
            if (skill != null && skill.classId == 0) {
                boolean compatible = skill.side == side & (skill.sideGroup == sideGroup | skill.sideGroup == 3) & skill.level <= 70;
                if (compatible) {
                    this.skills[this.skillCount] = skill;
                    ++this.skillCount;
                    // The cap counts the entries from the first pass too. With four early skills,
                    // at most 14 more are taken here.
                    if (this.skillCount >= 18) {
                        break;
                    }
                }
            }
        }

        // Rescans the same id range and keeps only classId above 0, so no skill from the second
        // pass is added twice.
        for (i = 4; i < ScreenSize.maxSkills; ++i) {
            SkillInfo skill = GameScene.loadSkill((short) (i + 1));
            if (skill != null && skill.classId > 0) {
                boolean compatible = skill.side == side & (skill.sideGroup == sideGroup | skill.sideGroup == 3) & skill.level <= 70;
                if (compatible) {
                    this.skills[this.skillCount] = skill;
                    ++this.skillCount;
                    if (this.skillCount >= 22) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only calls loadAssets, which releases the images.
     */
    private void reloadAssets() {
        loadAssets();
    }

    public final void update() {
        // Loading state: call 1 only counts. Call 2 closes any dialog and builds the list. Call 3
        // sets states and selects index 0. Calls 4 and 5 load the images, and call 5 then moves to
        // browsing.
        if (this.state == 1) {
            ++this.stepCounter;
            if (this.stepCounter == 2) {
                WindowUi.setDialogOpen(false);
                WindowUi.setConfirmed(false);
                this.buildSkillList();
            } else if (this.stepCounter == 3) {
                this.refreshSkillStates();
                this.scrollOffset = 0;
                this.selectedIndex = 0;
            } else if (this.stepCounter == 4) {
                UiImageCache.loadSkillSelect();
                UiImageCache.loadSkillShortcut();
            } else if (this.stepCounter == 5) {
                UiImageCache.loadDianShu();
                this.state = 2;
            }
        } else if (this.state == 4) {
            if (ChoiceInput.isPending()) {
                // Clearing the flag first means the same reply is handled only once.
                ChoiceInput.setPending(false);
                byte result;
                if ((result = ChoiceInput.getSkillResult()) == 0) {
                    // The level goes into the local array and into PlayerData through
                    // setSkillLevel before the text is rebuilt, so the details show the new level.
                    // buildDetailText also sets state 3.
                    this.skillLevels[this.selectedIndex] = (byte) (this.skillLevels[this.selectedIndex] + 1);
                    this.setSkillLevel(this.skillLevels[this.selectedIndex]);
                    this.buildDetailText();
                }

                StringBuffer text = new StringBuffer();
                // Codes outside 0 to length-1 show the fixed fallback text, not an array entry.
                if (result < SkillScreen.resultMessages.length && result >= 0) {
                    text.append(SkillScreen.resultMessages[ChoiceInput.getSkillResult()]);
                } else {
                    text.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
                }

                WindowUi.setupTextList(text.toString());
                WindowUi.setDialogOpen(true);
                this.state = 3;
            }
        } else if (this.state == 5) {
            if (ChoiceInput.isPending()) {
                ChoiceInput.setPending(false);
                byte result;
                if ((result = ChoiceInput.getSkillResult()) == 0) {
                    // On success, one item 4609 is used up through useItem and the level drops by
                    // one, for example from 3 to 2.
                    PlayerData.getInstance().useItem((short) 4609);
                    this.skillLevels[this.selectedIndex] = (byte) (this.skillLevels[this.selectedIndex] - 1);
                    this.setSkillLevel(this.skillLevels[this.selectedIndex]);
                    this.buildDetailText();
                }

                StringBuffer text = new StringBuffer();
                if (result < SkillScreen.errorMessages.length && result >= 0) {
                    text.append(SkillScreen.errorMessages[result]);
                } else {
                    text.append("\u041d\u0435\u043e\u0436\u0438\u0434\u0430\u043d\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430");
                }

                WindowUi.setupTextList(text.toString());
                WindowUi.setDialogOpen(true);
                this.state = 3;
            }
        }
    }

    /**
     * applyPending on PlayerData runs before the images are released and the owner is told to
     * leave(12) and back(1).
     */
    private void leaveScreen() {
        PlayerData.getInstance().applyPending();
        this.reloadAssets();
        this.owner.leave(12);
        this.owner.back(1);
    }

    /**
     * Writes level into PlayerData.skillLevels where skillIds matches the selected skill. If the
     * skill is not in that list, nothing is written and only the local array changes.
     */
    private void setSkillLevel(byte level) {
        short skillId = this.skills[this.selectedIndex].id;
        byte[] levels = PlayerData.getInstance().skillLevels;
        short[] learnedIds = PlayerData.getInstance().skillIds;

        for (int i = 0; i < levels.length; ++i) {
            if (skillId == learnedIds[i]) {
                levels[i] = level;
                return;
            }
        }
    }

    public final void handleKey(int key) {
        // An open message box takes every key first, so no state handler sees keys while a message
        // is shown. States 1, 4 and 5 have no handler and ignore keys.
        if (WindowUi.isDialogOpen()) {
            handleMenuKey(key);
        } else if (this.state == 2) {
            this.handleBrowse(key);
        } else if (this.state == 3) {
            this.handleDetailKey(key);
        } else if (this.state == 6) {
            this.handleRedistribute(key);
        } else if (this.state == 7) {
            this.handleRedistributePrompt(key);
        } else if (this.state == 8) {
            this.handleSkillGrid(key);
        } else if (this.state == 9) {
            this.handleEquipPrompt(key);
        } else if (this.state == 10) {
            this.equipSkill(key);
        }
    }

    /**
     * Keys 5 and 21 confirm and 22 goes back to the grid. Keys 0 and 2 move the slot down or up,
     * between 1 and 3.
     */
    private void equipSkill(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.state = 8;
            } else if (key == 0) {
                if (this.slotIndex > 1) {
                    --this.slotIndex;
                }
            } else if (key == 2) {
                // Allows going one slot past the unlocked count. With unlockedSlots 1, slot 1 can
                // move to 2, but slot 2 cannot move to 3, because 2 <= 1 is false.
                boolean canShift = this.slotIndex < 3 & this.slotIndex <= PlayerData.getInstance().unlockedSlots;
                if (canShift) {
                    ++this.slotIndex;
                }
            }
        } else {
            short skillId = this.skills[this.selectedIndex].id;
            // The old occupant is read before equippedIds is overwritten, so its grid entry can go
            // back to state 0. indexOfSkill gives -1 when that id is not in the list.
            short previous = PlayerData.getInstance().equippedIds[this.slotIndex];
            byte selected = this.selectedIndex;
            byte previousIndex = this.indexOfSkill(previous);
            // Local state changes right after the send; no reply is polled for the equip.
            NetSender.sendEquip(PlayerData.getInstance().playerId, this.slotIndex, skillId);

            this.skillStates[selected] = 1;
            if (previousIndex != -1) {
                this.skillStates[previousIndex] = 0;
            }

            PlayerData.getInstance().equippedIds[this.slotIndex] = skillId;

            byte level = this.skillLevels[selected];
            SkillInfo skill = this.skills[selected];
            // The rank index is min(level, ranks.length - 1). With 4 ranks, level 5 reads ranks[3]
            // and level 2 reads ranks[2]. That entry times 16 goes into slotValues.
            int maxLevel = skill.ranks.length - 1;
            if (level < maxLevel) {
                maxLevel = level;
            }

            int cooldown = skill.ranks[maxLevel] * 16;
            PlayerData.getInstance().levels[this.slotIndex] = level;
            PlayerData.getInstance().slotTimers[this.slotIndex] = 0;
            PlayerData.getInstance().slotValues[this.slotIndex] = cooldown;

            this.owner.game.scene.drawer.unitData[this.slotIndex] = this.skills[this.selectedIndex];

            WindowUi.setupTextList("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d!");
            WindowUi.setDialogOpen(true);
            PlayerData.getInstance().dirty = true;

            // Equipping into the first slot past the unlocked ones unlocks that slot.
            if (this.slotIndex == PlayerData.getInstance().unlockedSlots + 1) {
                PlayerData.getInstance().unlockedSlots = (byte)(PlayerData.getInstance().unlockedSlots + 1);
            }

            // Goes back to browsing with the first skill selected and the view at the top.
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.state = 2;
        }

    }

    /**
     * Yes/no prompt in state 9: confirm goes to slot picking, starting at slot 1, and back returns
     * to the grid in state 8.
     */
    private void handleEquipPrompt(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.state = 8;
            }
        } else {
            this.slotIndex = 1;
            this.state = 10;
        }

    }

    /**
     * Grid in state 8, reached from the bar's prompt. It moves like handleBrowse, except that
     * going up from the top row stays in place. Back returns focus to the bar, leaving
     * selectedIndex at -1.
     */
    private void handleSkillGrid(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.state = 6;
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                this.selectedIndex = -1;
                return;
            }

            if (key == 0) {
                // Moves left only when the cell is not in the first column (index % 5 > 0).
                if (this.selectedIndex % 5 > 0) {
                    --this.selectedIndex;
                }
            } else if (key == 2) {
                // Moves right only when the cell is not in the last column and a skill exists to
                // its right.
                boolean canMove = this.selectedIndex % 5 < 4 & this.selectedIndex < this.skillCount - 1;
                if (canMove) {
                    ++this.selectedIndex;
                }
            } else if (key == 3) {
                if (this.selectedIndex - 5 >= 0) {
                    this.selectedIndex = (byte)(this.selectedIndex - 5);
                    // Goes back one page of 25 once the selection is above the first visible cell.
                    if (this.scrollOffset > this.selectedIndex) {
                        this.scrollOffset = (byte)(this.scrollOffset - 25);
                    }
                }
            } else if (key == 1) {
                // Moves down only if a next row exists. With 22 skills, rows run 0 to 4, so from
                // index 18 (row 3) it goes to 23, then is clamped to 21.
                if (this.selectedIndex / 5 < (this.skillCount - 1) / 5) {
                    this.selectedIndex = (byte)(this.selectedIndex + 5);
                    if (this.selectedIndex > this.skillCount - 1) {
                        this.selectedIndex = (byte)(this.skillCount - 1);
                    }

                    // Goes forward one page once the selection passes the 25 visible cells.
                    if (this.scrollOffset + 25 <= this.selectedIndex) {
                        this.scrollOffset = (byte)(this.scrollOffset + 25);
                    }
                }
            }
        } else {
            byte state;
            // Only a learned skill (state 0) can go on to equip. Available or locked skills, and
            // skills already equipped, each show a message instead.
            if ((state = this.skillStates[this.selectedIndex]) == 2 || state == 3) {
                WindowUi.setupTextList("\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0438\u0437\u0443\u0447\u0438\u0442\u044c \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0438 \u043d\u0430\u0432\u044b\u043a\u0438.");
                WindowUi.setDialogOpen(true);
                return;
            }

            if (state == 1) {
                WindowUi.setupTextList("\u041d\u0430\u0432\u044b\u043a \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d!");
                WindowUi.setDialogOpen(true);
                return;
            }

            if (state == 0) {
                SkillInfo skill = this.skills[this.selectedIndex];
                // Learned skills with a prerequisite above 0 or a classId above 0 are refused,
                // each with its own message.
                if (skill.prerequisite > 0) {
                    WindowUi.setupTextList("\u041d\u0435\u0442 \u043d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0445 \u043d\u0430\u0432\u044b\u043a\u043e\u0432, \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u0437\u0443\u0447\u0438\u0442\u044c!");
                    WindowUi.setDialogOpen(true);
                    return;
                }

                if (skill.classId > 0) {
                    WindowUi.setupTextList(" \u041d\u0430\u0432\u044b\u043a \u043d\u0435\u043b\u044c\u0437\u044f \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c! ");
                    WindowUi.setDialogOpen(true);
                    return;
                }

                WindowUi.showConfirm("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043d\u0430\u0432\u044b\u043a \u043a\u043e\u0442\u043e\u0440\u044b\u0439 \u0445\u043e\u0442\u0438\u0442\u0435 \u0437\u0430\u043c\u0435\u043d\u0438\u0442\u044c.", "\u0414\u0430", "\u041d\u0435\u0442", (byte) 1);
                this.state = 9;
            }
        }

    }

    /**
     * Prompt in state 7: confirm enters the grid at the first skill, and back returns to the bar.
     */
    private void handleRedistributePrompt(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.state = 6;
            }
        } else {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.state = 8;
        }

    }

    /**
     * Focus on the bar above the grid (state 6). Back leaves the screen, key 1 drops into browsing
     * at the first skill, and confirm opens the prompt.
     */
    private void handleRedistribute(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.leaveScreen();
            } else if (key == 1) {
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                this.state = 2;
            }
        } else {
            WindowUi.showConfirm("\u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u043f\u0435\u0440\u0435\u0440\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a\u0438?", "\u0414\u0430", "\u041d\u0435\u0442", (byte) 1);
            this.state = 7;
        }

    }

    /**
     * Handles keys while a message box is open: confirm or back closes it, and keys 3 and 1 scroll
     * its lines.
     */
    private static void handleMenuKey(int key) {
        if (key != 5 && key != 21 && key != 22) {
            if (key == 3) {
                WindowUi.scrollListUp();
            } else if (key == 1) {
                WindowUi.scrollListDown();
            }
        } else {
            WindowUi.setDialogOpen(false);
        }

    }

    /**
     * Browsing in state 2: back leaves through leaveScreen, and confirm opens the details.
     * Movement matches handleSkillGrid, except that going up from the top row moves focus to the
     * bar.
     */
    private void handleBrowse(int key) {
        if (key != 5 && key != 21) {
            if (key == 22) {
                this.leaveScreen();
                return;
            }

            // Key 10 releases the images, leaves(12) and switches GameState to 1. It calls neither
            // applyPending nor back(1), unlike leaveScreen.
            if (key == 10) {
                this.reloadAssets();
                this.owner.leave(12);
                GameState.changeState(1);
                return;
            }

            if (key == 0) {
                if (this.selectedIndex % 5 > 0) {
                    --this.selectedIndex;
                }
            } else if (key == 2) {
                boolean canMove = this.selectedIndex % 5 < 4 & this.selectedIndex < this.skillCount - 1;
                if (canMove) {
                    ++this.selectedIndex;
                }
            } else if (key == 3) {
                if (this.selectedIndex - 5 < 0) {
                    this.selectedIndex = -1;
                    this.state = 6;
                    return;
                }

                this.selectedIndex = (byte)(this.selectedIndex - 5);
                if (this.scrollOffset > this.selectedIndex) {
                    this.scrollOffset = (byte)(this.scrollOffset - 25);
                }
            } else if (key == 1) {
                if (this.selectedIndex / 5 < (this.skillCount - 1) / 5) {
                    this.selectedIndex = (byte)(this.selectedIndex + 5);
                    if (this.selectedIndex >= this.skillCount) {
                        this.selectedIndex = (byte)(this.skillCount - 1);
                    }

                    if (this.scrollOffset + 25 <= this.selectedIndex) {
                        this.scrollOffset = (byte)(this.scrollOffset + 25);
                    }
                }
            }

            // Only confirm keys get past the checks above and reach buildDetailText.
            return;
        }

        this.buildDetailText();
    }

    /**
     * Details view in state 3. If a yes/no question is open, WindowUi's selected index tells which
     * one: 1 is raise and 2 is lower, as set below. Confirm sends the request and waits in state 4
     * or 5. Back closes the question. Other keys do nothing while the question is open.
     */
    private void handleDetailKey(int key) {
        if (WindowUi.isConfirmed()) {
            if (WindowUi.getSelectedIndex() == 1) {
                if (key == 5 || key == 21) {
                    WindowUi.setConfirmed(false);
                    int playerId = PlayerData.getInstance().playerId;
                    short skillId = this.skills[this.selectedIndex].id;
                    // The pending flag is cleared before sending, so only the reply to this
                    // request ends the wait in update.
                    ChoiceInput.setPending(false);
                    NetSender.sendSkillLevel(playerId, skillId, (byte) 1);
                    this.state = 4;
                    Fonts.frameCount = 0;
                    // Only the raise path marks PlayerData dirty here; the lower path does not.
                    PlayerData.getInstance().dirty = true;
                    return;
                }

                if (key == 22) {
                    WindowUi.setConfirmed(false);
                    return;
                }
            } else if (WindowUi.getSelectedIndex() == 2) {
                if (key == 5 || key == 21) {
                    WindowUi.setConfirmed(false);
                    int playerId = PlayerData.getInstance().playerId;
                    short skillId = this.skills[this.selectedIndex].id;
                    ChoiceInput.setPending(false);
                    NetSender.sendSkillLevel(playerId, skillId, (byte) 0);
                    this.state = 5;
                    Fonts.frameCount = 0;
                    return;
                }

                if (key == 22) {
                    WindowUi.setConfirmed(false);
                    return;
                }
            }

            return;
        }

        if (key != 5 && key != 21 && key != 22) {
            if (key == 3) {
                WindowUi.scrollWrappedUp();
            } else if (key == 1) {
                WindowUi.scrollWrappedDown();
            } else if (key == 6) {
                // Raising needs canImprove and at least requiredPoints skill points. Otherwise a
                // message is shown and no question is opened.
                if (this.canImprove) {
                    SkillInfo skill = this.skills[this.selectedIndex];
                    if (skill.requiredPoints > PlayerData.getInstance().stats.skillPoints) {
                        WindowUi.setupTextList("\u0418\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0435\u043b\u044c\u0437\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u043a \u043d\u0430\u0432\u044b\u043a\u043e\u0432.");
                        WindowUi.setDialogOpen(true);
                        return;
                    }

                    StringBuffer text = new StringBuffer(" \u041d\u0443\u0436\u043d\u043e ");
                    text.append(skill.requiredPoints).append("\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a?");
                    WindowUi.showYesNo(text.toString(), (byte) 1);
                    WindowUi.setConfirmed(true);
                    WindowUi.setSelectedIndex(1);
                }
            } else if (key == 8) {
                // Lowering needs canReduce and at least one item 4609 in stock.
                if (this.canReduce) {
                    if (getCoinCount() == 0) {
                        WindowUi.setupTextList("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0443\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a!");
                        WindowUi.setDialogOpen(true);
                        return;
                    }

                    SkillInfo skill = this.skills[this.selectedIndex];
                    WindowUi.showYesNo((new StringBuffer("\u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0441\u043c\u044b\u0442\u044c \u043d\u0430\u0432\u044b\u043a?")).append(skill.requiredPoints).append("\u041d\u0430\u0432\u044b\u043a\u0438.").toString(),
                            (byte) 1);
                    WindowUi.setConfirmed(true);
                    WindowUi.setSelectedIndex(2);
                }
            }

            return;
        }

        // Confirm or back with no question open returns to browsing.
        this.state = 2;
    }

    /**
     * Builds the details text and sets state 3, with parts split by the "/m" marker. First come
     * the name and description, then the level limit for a skill with classId 0, or the class name
     * otherwise. Next come the current level's effect through describeLevel. Then, by state,
     * either the next level's effect (learned or equipped) or a note on whether it can be learned
     * (states 2 and 3), plus the cost when it is above 0. Last it sets the action flags and sizes
     * the text area.
     */
    private void buildDetailText() {
        this.state = 3;
        SkillInfo skill = this.skills[this.selectedIndex];
        byte state = this.skillStates[this.selectedIndex];
        // Despite the name, this holds the skill point count; only its sign is used, in canLearn.
        short gold = PlayerData.getInstance().stats.skillPoints;
        StringBuffer text = new StringBuffer(skill.name);
        boolean classed = skill.classId > 0;

        text.append((new StringBuffer("/m")).append(skill.description).toString());
        if (!classed) {
            text.append("/m");
            text.append("\u0423\u0440\u043e\u0432\u0435\u043d\u044c:");
            text.append(skill.level);
        }

        if (classed) {
            text.append("/m");
            text.append("\u041a\u043b\u0430\u0441\u0441:");
            text.append(WindowUi.getTypeName(skill.side, skill.classId));
        }

        int currentLevel;
        int displayLevel;
        int displayNext;

        // The displayed level is clamped to the column count of effectValues[0]. With 3 columns and
        // level 5, both the level and the next level show as 3, so the next-level part is skipped.
        if (skill.effectValues.length > 0) {
            currentLevel = this.skillLevels[this.selectedIndex];
            displayLevel = currentLevel;
            if (currentLevel > skill.effectValues[0].length) {
                displayLevel = skill.effectValues[0].length;
            }

            displayNext = currentLevel + 1;
            if (displayNext > skill.effectValues[0].length) {
                displayNext = skill.effectValues[0].length;
            }

            // A skill at level 0 takes the else branch. There, for a learned or equipped skill
            // without a class, the next level's effect is shown with the clamped displayNext.
            if (currentLevel > 0) {
                if (!classed) {
                    text.append("/m");
                    text.append("\u0423\u0440\u043e\u0432\u0435\u043d\u044c:");
                    text.append(currentLevel);
                }

                // describeLevel takes a zero-based level, so level 1 reads entry 0.
                text.append(skill.describeLevel(displayLevel - 1));
                // Next-level text is shown only below the last effect column. At the cap, only the
                // cost follows.
                if (displayNext > displayLevel) {
                    if (state != 1 && state != 0) {
                        if (state == 2) {
                            if (skill.cost > 0) {
                                text.append("/m");
                                text.append("\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
                                text.append(skill.cost);
                            }

                            text.append("/m");
                            text.append("\u0418\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a \u043c\u043e\u0436\u043d\u043e.");
                        } else if (state == 3) {
                            if (skill.cost > 0) {
                                text.append("/m");
                                text.append("\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
                                text.append(skill.cost);
                            }

                            text.append("/m");
                            text.append("\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a");
                        }
                    } else {
                        if (!classed) {
                            text.append("/m");
                            text.append("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c:");
                            text.append(displayNext);
                            text.append(skill.describeLevel(displayNext - 1));
                        }

                        if (skill.cost > 0) {
                            text.append("/m");
                            text.append("\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
                            text.append(skill.cost);
                        }
                    }
                } else if (skill.cost > 0) {
                    text.append("/m");
                    text.append("\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
                    text.append(skill.cost);
                }
            } else {
                if (!classed) {
                    text.append("/m");
                    text.append("\u0423\u0440\u043e\u0432\u0435\u043d\u044c:");
                    text.append(currentLevel);
                }

                if (state != 1 && state != 0) {
                    if (state == 2) {
                        if (skill.cost > 0) {
                            text.append("/m");
                            text.append("\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
                            text.append(skill.cost);
                        }

                        text.append("/m");
                        text.append("\u0418\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a \u043c\u043e\u0436\u043d\u043e.");
                    } else if (state == 3) {
                        if (skill.cost > 0) {
                            text.append("/m");
                            text.append("\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
                            text.append(skill.cost);
                        }

                        text.append("/m");
                        text.append("\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a");
                    }
                } else {
                    if (!classed) {
                        text.append("/m");
                        text.append("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c:");
                        text.append(displayNext);
                        text.append("/m");
                        text.append(skill.describeLevel(displayNext - 1));
                    }

                    if (skill.cost > 0) {
                        text.append("/m");
                        text.append("\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
                        text.append(skill.cost);
                    }
                }
            }
        } else if (skill.cost > 0) {
            text.append("/m");
            text.append("\u0422\u0440\u0430\u0442\u0430 \u043c\u0430\u043d\u044b:");
            text.append(skill.cost);
        }

        // counts the available actions shown in the hint line
        currentLevel = 0;
        // Actions are offered only for learned or equipped skills; states 2 and 3 clear both
        // flags. currentLevel is reused here as the action counter.
        if (state != 2 & state != 3) {
            // Raising also needs a positive point count, classId 0, and a skill other than the
            // first in the list.
            boolean canLearn = gold > 0 & skill.classId == 0 & this.selectedIndex != 0;
            if (canLearn) {
                this.canImprove = true;
                ++currentLevel;
            } else {
                this.canImprove = false;
            }

            if (skill.classId == 0) {
                this.canReduce = true;
                ++currentLevel;
            } else {
                this.canReduce = false;
            }
        } else {
            this.canImprove = false;
            this.canReduce = false;
        }

        // (count + 1) >> 1 gives 0 for 0 actions and 1 for 1 or 2 actions. The wrapped text area
        // gets 153 px minus that many font rows.
        this.hintLines = (byte) (currentLevel + 1 >> 1);
        WindowUi.showWrappedText(text.toString(), 132, 153 - this.hintLines * WindowUi.getFontHeight());
    }

    /**
     * How many of item 4609 the player holds, through PlayerData.countItem; 0 blocks lowering.
     */
    private static int getCoinCount() {
        return PlayerData.getInstance().countItem((short) 4609);
    }

    public final void paint(Graphics g) {
        // Loading and the two reply-waiting states show only the wait screen.
        if (this.state == 1) {
            WindowUi.drawWaitScreen(g);
        } else if (this.state != 4 && this.state != 5) {
            if (this.state == 2) {
                this.paintGridWithFooter(g);
            } else if (this.state == 3) {
                this.paintHints(g);
            } else if (this.state == 6) {
                this.paintGridWithFooter(g);
            } else if (this.state == 7) {
                this.paintGridWithFooter(g);
                WindowUi.drawConfirm(g);
            } else if (this.state == 8) {
                this.paintGrid(g);
            } else if (this.state == 9) {
                this.paintGrid(g);
                WindowUi.drawConfirm(g);
            } else if (this.state == 10) {
                this.paintSlotSelect(g);
            }

            // The message box and yes/no question are drawn last, so they sit over whichever view
            // was drawn.
            if (WindowUi.isDialogOpen()) {
                WindowUi.drawTextList(g);
            }

            if (WindowUi.isConfirmed()) {
                WindowUi.drawConfirm(g);
            }

        } else {
            WindowUi.drawWaitScreen(g);
        }
    }

    private void paintSlotSelect(Graphics g) {
        this.paintGrid(g);
        // Centres a 176 px wide area, then steps 22 px per slot. On a 176 px wide screen, slot 1
        // gives x = 0 + 55 + 22 - 2 = 75. The cursor sits 22 px above the bottom edge.
        int x = (ScreenSize.width - 176 >> 1) + 55 + 22 * this.slotIndex - 2;
        int y = ScreenSize.height - 20 - 2;
        // The clip shows only the top-left 19x19 part of the select image, the same frame used on
        // the selected grid cell.
        g.setClip(x, y, 19, 19);
        g.drawImage(UiImageCache.getSkillSelect(), x, y, 20);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
    }

    private void paintGrid(Graphics g) {
        WindowUi.drawFooterButtons(g);
        this.owner.characterMenu.paint(g, true);
        // Rounds up to whole rows: 22 skills give (22 + 4) / 5 = 5 rows.
        int rows = (this.skillCount + 5 - 1) / 5;
        WindowUi.drawScrollableFrame(g, 33, WindowUi.panelTop, this.originY, rows, this.scrollOffset, 5, 17);
        this.paintSkills(g, this.skillCount);
    }

    private void paintGridWithFooter(Graphics g) {
        WindowUi.drawFooterButtons(g);
        this.owner.characterMenu.paint(g, true);
        int rows = (this.skillCount + 5 - 1) / 5;
        // Same as paintGrid, but the frame is moved down by the 21 px bar plus 1, and the bar and
        // point counter are drawn too.
        WindowUi.drawScrollableFrame(g, 33, WindowUi.panelTop, this.originY + 1 + 21, rows, this.scrollOffset, 5, 17);
        this.paintSkills(g, this.skillCount);
        this.paintFooter(g);
    }

    /**
     * Linear search over the first skillCount entries, returning the first match, or -1 when the
     * id is absent.
     */
    private byte indexOfSkill(short skillId) {
        byte result = -1;

        for (byte i = 0; i < this.skillCount; ++i) {
            if (this.skills[i].id == skillId) {
                result = i;
                return result;
            }
        }

        return result;
    }

    private void paintSkills(Graphics g, int visible) {
        // Draws at most 25 cells from scrollOffset and stops at the list end. Each cell is 17 px,
        // in five columns.
        for (int i = 0; i + this.scrollOffset < visible & i < 25; ++i) {
            int xx = i % 5 * 17 + 1 + this.originX + 33;
            int yy = i / 5 * 17 + 1 + this.originY + WindowUi.panelTop + 21;
            UiImageCache.drawSkillIcon(g, this.skills[this.scrollOffset + i].icon, xx, yy, true);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            // Available (2) and locked (3) skills get a 15x15 overlay cut from the select image at
            // offsets 19 and 34; learned and equipped ones get none.
            if (this.skillStates[this.scrollOffset + i] == 2) {
                g.setClip(xx, yy, 15, 15);
                g.drawImage(UiImageCache.getSkillSelect(), xx - 19, yy - 4, 20);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            } else if (this.skillStates[this.scrollOffset + i] == 3) {
                g.setClip(xx, yy, 15, 15);
                g.drawImage(UiImageCache.getSkillSelect(), xx - 34, yy - 4, 20);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            }

            // The selection frame is hidden while a slot is being picked in state 10.
            boolean selectedCell = this.scrollOffset + i == this.selectedIndex & this.state != 10;
            if (selectedCell) {
                g.setClip(xx - 2, yy - 2, 19, 19);
                g.drawImage(UiImageCache.getSkillSelect(), xx - 2, yy - 2, 20);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            }
        }

        // Draws the selected skill's name on a black box. It goes one row below the cell, or one
        // row above when the cell is in the fifth visible row. It is moved left so its right edge
        // stays at or before maxRight.
        if (this.selectedIndex >= 0) {
            String name = this.skills[this.selectedIndex].name;
            int scrolledIndex = this.selectedIndex - this.scrollOffset;
            int xx = scrolledIndex % 5 * 17 + 1 + this.originX + 33;
            int yy = scrolledIndex / 5 * 17 + 1 + this.originY + WindowUi.panelTop + 21;
            if (scrolledIndex / 5 == 4) {
                yy -= 17;
            } else {
                yy += 17;
            }

            int textWidth = Fonts.textWidth(name, g.getFont());
            int maxRight = 86 + this.originX + 33;
            if (xx + textWidth >= maxRight) {
                xx = maxRight - textWidth;
            }

            g.setColor(0);
            g.fillRect(xx - 1, yy - 1, textWidth + 2, g.getFont().getHeight() + 2);
            g.setColor(9304319);
            g.drawString(name, xx, yy, 20);
        }

    }

    /**
     * Draws the 89x19 bar above the grid, plus the skill point count. In states 6 and 7 the clip
     * shows the image's right 89 px instead of its left.
     */
    private void paintFooter(Graphics g) {
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        int x = 33 + this.originX;
        int y = WindowUi.panelTop + this.originY + 1;
        if (this.state != 6 && this.state != 7) {
            g.setClip(x, y, 89, 19);
            g.drawImage(UiImageCache.getSkillShortcut(), x, y, 20);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        } else {
            g.setClip(x, y, 89, 19);
            g.drawImage(UiImageCache.getSkillShortcut(), x - 89, y, 20);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        }

        int panelY = WindowUi.panelTop + 153 - 13 - WindowUi.getFontHeight();
        // Anchor 24 is Graphics.RIGHT | Graphics.TOP, so the image ends at x 130, and the digits
        // are drawn to its left at x 111.
        g.drawImage(UiImageCache.getDianShu(), 130, panelY, 24);
        UiImageCache.drawDigits(g, PlayerData.getInstance().stats.skillPoints, 111, panelY + 2);
    }

    /**
     * Details view: draws the frame, and when hintLines is above 0, the hint that matches
     * canImprove and canReduce, placed just above the bottom edge.
     */
    private void paintHints(Graphics g) {
        WindowUi.drawFooterButtons(g);
        this.owner.characterMenu.paint(g, true);
        WindowUi.drawFrame(g, 33, WindowUi.panelTop, 132, 153);
        if (this.hintLines > 0) {
            int rightX = 99;
            int bottomY = WindowUi.panelTop + 153 - 15 - this.hintLines * WindowUi.getFontHeight();
            if (this.canImprove & this.canReduce) {
                WindowUi.drawText(g, "1 \u0443\u043b\u0443\u0447\u0448\u0438\u0442\u044c 3 \u043e\u0442\u043c\u0435\u043d\u0430", rightX, bottomY);
            } else if (this.canImprove) {
                WindowUi.drawText(g, "1 \u0443\u043b\u0443\u0447\u0448\u0438\u0442\u044c", rightX, bottomY);
            } else if (this.canReduce) {
                WindowUi.drawText(g, "3 \u043e\u0442\u043c\u0435\u043d\u0430", rightX, bottomY);
            }
        }

    }

    /**
     * False only while a raise or lower request waits for its reply (states 4 and 5).
     */
    public final boolean isNotBusy() {
        return this.state != 4 && this.state != 5;
    }
}
