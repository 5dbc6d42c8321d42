/*
 * Runs the per-frame logic and the drawing of the actors held in the static SlotTable for one
 * GameScene: AI, combat, state changes, movement, frame stepping, sprite choice, then body,
 * overlay, aura, name-tag and damage-popup drawing. updateActors sends each active actor of the
 * listed kinds through updateActor, which works in a fixed order. Outside GameState 5 it first
 * ticks statuses, then resolves the hit box built on the previous frame, then lets the AI pick a
 * state. After that come updateState, moveActor, advanceFrame and updateAnimation, which builds
 * the next hit box. State is shared through Actor fields, the PlayerData singleton, the scene's
 * map and the sheets and images stored here. attackFrame is one field reused by every actor as it
 * is updated.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the sprite sheets and images that other code assigns for the current map; reset() drops
 * most of them and start() reallocates the six-entry sheets and typeImages arrays.
 */
public final class EntityController {
	/**
	 * Supplies the map (scroll, view size, passability, triggers, slot counts), the play-mode
	 * flags and the role-bar selection, which the methods here read and write.
	 */
	public GameScene scene;

	/**
	 * Slot indexes that sortByDepth reorders so the entry with the smallest centerY comes first;
	 * it must hold at least as many entries as the count passed to sortByDepth.
	 */
	public byte[] drawOrder;

	/**
	 * Body animations indexed by an actor's spriteIndex; each entry pairs with typeImages at the
	 * same index in selectSprite, advanceFrame and drawSprite.
	 */
	public SpriteAnimation[] sheets;

	/**
	 * Body animation used in place of sheets while an actor is in skill states 6 to 9; when it is
	 * null, selectEffectFrame leaves sheetIndex alone and drawActorBody falls back to drawSprite.
	 */
	public SpriteAnimation effectSheet;

	/**
	 * Skill overlay sheets indexed by PlayerData.activeIndex; they are shown from unitData's
	 * offset frame onward and cut their parts from effectImage.
	 */
	public SpriteAnimation[] overlaySheets;

	/**
	 * Aura sheets indexed by activeIndex, with entry 0 used while GameState is 5; advanceAura sets
	 * the whole array to null when an aura ends in that state.
	 */
	public SpriteAnimation[] auraSheets;

	/**
	 * Source images for sheets, and also for effectSheet parts, both picked by the actor's
	 * spriteIndex.
	 */
	public Image[] typeImages;

	/**
	 * Source image for the parts of overlaySheets and auraSheets.
	 */
	public Image effectImage;

	/**
	 * Icons drawn over popup rows 0 to 2 that carry no digit icon; there must be at least three.
	 */
	public Image[] iconsNormal;

	/**
	 * Used instead of iconsNormal for actors that applyHit marks with usesAltIcon after a 999
	 * strike.
	 */
	public Image[] iconsAlt;

	/**
	 * Indexed by popup elements [0] and [1]; index 0 means no icon and is never drawn.
	 */
	public Image[] digitImages;

	/**
	 * Two digit fonts, chosen by the popup mode modulo 2.
	 */
	public Image[] fontImages;

	/**
	 * Drawn 20 px above the box of each frozen actor.
	 */
	public Image ghostImage;

	/**
	 * Last frame index of the animation in progress. advanceFrame recomputes it only for animating
	 * actors, and updateAnimation then compares the same actor's frame with it; for an actor that
	 * is not animating it keeps the value from the last actor that was. A six-frame row gives 5.
	 */
	public byte attackFrame;

	/**
	 * Skill records by skill slot: entry 0 serves normal attacks (state 5), while activeIndex or
	 * state - 6 selects the others.
	 */
	public SkillInfo[] unitData;

	// 英雄刷新的冷却计数（帧）
	private int cooldown;

	// 当前英雄的随机 ID，为 -1 时可刷新新的英雄
	public short pendingId = -1;

	/**
	 * Sets up the six-entry sheet and image arrays and starts the hero cooldown at 1800 updates,
	 * the same values start() restores.
	 */
	public EntityController() {
		this.sheets = new SpriteAnimation[6];
		this.typeImages = new Image[6];
		this.cooldown = 1800;
	}

	/**
	 * Counts the hero cooldown down once per call and stops at 0, then updates slots 0 to n-1 that
	 * are active and whose kind is one of those listed; kinds 2 and 3 get no update here. n is
	 * narrowed to a byte, so counts of 128 or more wrap.
	 */
	public final void updateActors(final short n) {
		if (this.cooldown > 0) {
			this.cooldown--;
		}
		for (byte b2 = (byte) n, i = 0; i < b2; ++i) {
			if (SlotTable.isActive(i)) {
				final Actor slot = SlotTable.getSlot(i);
				if (slot.kind == 0 || slot.kind == 1 || slot.kind == 4
						|| slot.kind == 5 || slot.kind == 6) {
					this.updateActor(i);
				}
			}
		}
	}

	/**
	 * With b set, first rebuilds each slot's bottom-centre anchor from its screen box (centerX is
	 * left plus half the width, centerY is the bottom); every slot below n must then be non-null.
	 * Then bubble-sorts drawOrder by centerY: each pass carries the smallest remaining value to
	 * position n3 and the sort stops after a pass with no swap. Example: centerY 50, 30, 40
	 * becomes 30, 50, 40, then 30, 40, 50, and the third pass stops it.
	 */
	public final void sortByDepth(final short n, final boolean b) {
		if (b) {
			for (short n2 = n, i = 0; i < n2; ++i) {
				final Actor slot = SlotTable.getSlot(i);
				slot.centerX = slot.screenX + (slot.width >> 1);
				slot.centerY = slot.screenY + slot.height;
			}
		}
		for (byte b2 = (byte) n, n3 = 0; n3 < b2; ++n3) {
			final Actor slot2 = SlotTable.getSlot(n3);
			// A null slot skips its pass without ending the sort.
			if (slot2 != null) {
				boolean b3 = false;
				// Starting at n - 2 lets b4 + 1 reach the last entry; every slot that drawOrder
				// names must be non-null.
				for (byte b4 = (byte) (n - 2); b4 >= n3; --b4) {
					if (SlotTable.getSlot(this.drawOrder[b4 + 1]).centerY < SlotTable
							.getSlot(this.drawOrder[b4]).centerY) {
						final byte b5 = this.drawOrder[b4 + 1];
						this.drawOrder[b4 + 1] = this.drawOrder[b4];
						this.drawOrder[b4] = b5;
						b3 = true;
					}
				}
				if (!b3) {
					break;
				}
			}
		}
	}

	/**
	 * Decides for each active slot whether it is inside the map view, and refreshes the screen
	 * position of those that are. Kind 5 slots get the new position but their active flag is never
	 * changed here. Other slots outside the view are hidden and lose inCollision.
	 */
	public final void checkCollisions(final short n) {
		final int viewX = this.scene.map.scrollX;
		final int viewY = this.scene.map.scrollY;
		final int viewW = this.scene.map.viewWidth;
		final int viewH = this.scene.map.viewHeight;
		// The view rectangle is the visible area, and each actor's box is rebuilt from its
		// bottom-centre anchor. Inside the area, screen coordinates become relative to it.
		for (byte b = 0; b < n; ++b) {
			if (SlotTable.isActive(b)) {
				final Actor slot = SlotTable.getSlot(b);
				// 角色是否在可视区域内
				if (Fonts.overlaps(
						viewX,
						viewY,
						viewW,
						viewH,
						slot.centerX - (slot.width >> 1),
						slot.centerY - slot.height,
						slot.width, slot.height)) {
					// 在可视区域内，计算屏幕坐标
					slot.screenX = (short) (slot.centerX - viewX - (slot.width >> 1));
					slot.screenY = (short) (slot.centerY - viewY - slot.height);
					if (slot.kind != 5) {
						slot.active = true;
					}
				} else if (slot.kind != 5) {
					// 不在可视区域内
					slot.active = false;
					slot.inCollision = false;
				}
			}
		}
	}

	/**
	 * Status ticks, hit resolution and AI run first so that updateState sees a newly chosen state
	 * in the same frame. Then walking states move, the frame steps and the sprite and next hit box
	 * are chosen. Last, the popup history shifts. GameState 5 skips the first three steps.
	 */
	private void updateActor(final byte b) {
		if (GameState.state != 5) {
			updateRegenOf(b);
			this.updateCombat(b);
			this.updateBehavior(b);
		}
		Actor slot = SlotTable.getSlot(b);
		// prevState is written at the end of updateState, so it reruns only when the state
		// changed, except that idle (-1) reapplies its settings on every call.
		if (slot.state != slot.prevState || slot.state == -1) {
			this.updateState(b);
		}
		// State 4 also moves, along the current facing; states 0 to 3 are the four directions.
		if (slot.state >= 0 && slot.state < 5) {
			this.moveActor(b);
		}
		// Both operands of & are evaluated; kind 6 never steps frames here because drawSpecial
		// animates it.
		if (slot.kind > -1 & slot.kind != 6) {
			this.advanceFrame(b);
			this.updateAnimation(b);
		}
		// Popups age only while the actor is visible.
		if (slot.active
				&& (slot.kind == 0 || slot.kind == 1 || slot.kind == 4)) {
			shiftHistory(slot);
		}
	}

	// 选择当前精灵帧，并在攻击帧计算攻击判定区域
	private void updateAnimation(final byte b) {
		Actor slot = SlotTable.getSlot(b);
		// A negative spriteIndex means no body sheet, so no frame or hit box is chosen.
		if (slot.active && slot.spriteIndex >= 0
				&& (slot.kind == 0 || slot.kind == 1 || slot.kind == 4)) {
			// Skill states take their frame from effectSheet and the overlay; other states use the
			// body sheet.
			if (slot.state >= 6 && slot.state <= 9) {
				this.selectEffectFrame(b);
			} else {
				this.selectSprite(b);
			}
			// The screen box is rebuilt after the frame pick because width and height change from
			// frame to frame, and the hit boxes below are placed relative to it.
			slot.screenX = slot.centerX - this.scene.map.scrollX
					- (slot.width >> 1);
			slot.screenY = slot.centerY - this.scene.map.scrollY - slot.height;
			// Only attack and skill states build a hit box. A box built here is tested on the next
			// update by updateCombat.
			if (slot.state >= 5 && slot.dir <= 9) {
				// noCost 模式下玩家每 2 帧判定一次，否则只在攻击帧判定
				byte b2 = (byte) (this.scene.noCost && b == 0 ? 2
						: this.attackFrame);
				// For a noCost player b2 is 2, so frames 0, 2, 4 and so on each produce a box.
				// Others get a box only on the last frame: with attackFrame 5 only frame 5
				// qualifies.
				if ((this.scene.noCost && b == 0) ? (slot.frame % b2 == 0)
						: (slot.frame == b2)) {
					if (slot.kind == 0) {
						short s = 0;
						short s2 = 0;
						int n = 0;
						final byte b3 = PlayerData.getInstance().activeIndex;
						// 普通攻击使用 0 号技能数据
						byte b4 = (byte) (slot.state == 5 ? 0 : b3);
						// Sizes are in 16 px tiles: sizes {2, 1} give a 32 by 16 box placed by
						// facing.
						if (this.unitData[b4].sizes[0] > 0) {
							n = 1; // 按朝向放置攻击框
							s = (short) (this.unitData[b4].sizes[0] * 16);
							s2 = (short) (this.unitData[b4].sizes[1] * 16);
						} else if (this.unitData[b4].size > 0) {
							n = 0; // 攻击框居中
							s = (short) (this.unitData[b4].size * 16);
							s2 = (short) (this.unitData[b4].size * 16);
						}
						// When both sizes are zero, s and s2 stay 0, so hitW is 0 and tryAttack
						// treats the swing as having no box.
						if (n == 0) {
							slot.hitX = slot.screenX + (slot.width - s >> 1);
							slot.hitY = slot.screenY + (slot.height - s2 >> 1);
							slot.hitW = s;
							slot.hitH = s2;
						} else {
							// Facing 0 is left, 1 down, 2 right and 3 up. Each box is 16 px longer
							// along the facing axis. Example, facing 0 with s 32, s2 16 and width
							// 32: hitW 48, hitX = screenX + 32 - 48 - 24 = screenX - 40, so the
							// box spans 40 px left of the sprite to 8 px inside it. Facings
							// outside 0 to 3 leave the previous box.
							switch (slot.facing) {
							case 0:
								slot.hitW = s + 16;
								slot.hitH = s2 + 16;
								slot.hitX = slot.screenX + slot.width
										- slot.hitW - 24;
								slot.hitY = slot.screenY + (slot.height - slot.hitH >> 1);
								break;
							case 1:
								slot.hitW = s2;
								slot.hitH = s + 16;
								slot.hitX = slot.screenX + (slot.width - slot.hitW >> 1);
								slot.hitY = slot.screenY + 24;
								break;
							case 2:
								slot.hitW = s + 16;
								slot.hitH = s2 + 16;
								slot.hitX = slot.screenX + 24;
								slot.hitY = slot.screenY + (slot.height - slot.hitH >> 1);
								break;
							case 3:
								slot.hitW = s2;
								slot.hitH = s + 16;
								slot.hitX = slot.screenX + (slot.width - slot.hitW >> 1);
								slot.hitY = slot.screenY + slot.height
										- slot.hitH - 16;
								break;
							}
						}
					} else {
						// 非玩家角色攻击框：40px 宽的一侧区域
						switch (slot.facing) {
						// The box is the actor's width, shifted half a width outward: width 32
						// gives x from screenX - 16 to screenX + 16, 40 px tall and centred
						// vertically.
						case 0:
							slot.hitW = slot.width;
							slot.hitH = 40;
							slot.hitX = slot.screenX
									+ (slot.width >> 1) - slot.hitW;
							slot.hitY = slot.screenY + (slot.height - slot.hitH >> 1);
							break;
						// Facing down: a 40 px wide strip from the actor's vertical middle, one
						// body height long.
						case 1:
							slot.hitW = 40;
							slot.hitH = slot.height;
							slot.hitX = slot.screenX + (slot.width - slot.hitW >> 1);
							slot.hitY = slot.screenY + (slot.height >> 1);
							break;
						case 2:
							slot.hitW = slot.width;
							slot.hitH = 40;
							slot.hitX = slot.screenX + (slot.hitW >> 1);
							slot.hitY = slot.screenY + (slot.height - slot.hitH >> 1);
							break;
						case 3:
							// Facing up: the strip starts 20 px above the box and reaches the same
							// distance into it.
							slot.hitW = 40;
							slot.hitH = slot.height;
							slot.hitX = slot.screenX + (slot.width - slot.hitW >> 1);
							slot.hitY = slot.screenY - (slot.hitH >> 1);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Maps (dir, frame) through the sheet's animation table to a frame index and takes that
	 * frame's width and height as the actor's size. Then it picks the aura frame. Outside
	 * GameState 5 the aura loops over activeIndex's row, with auraFrame going back to 0 past the
	 * end. Without that sheet it uses fallbackIndex's row without that check, and with neither
	 * sheet it switches the aura off. In GameState 5, sheet 0 is used and auraFrame is held at the
	 * last frame instead of looping.
	 */
	private void selectSprite(final byte b) {
		final Actor slot = SlotTable.getSlot(b);
		slot.sheetIndex = this.sheets[slot.spriteIndex].animations[slot.dir][slot.frame];
		slot.width = this.sheets[slot.spriteIndex].frameSizes[slot.sheetIndex][0];
		slot.height = this.sheets[slot.spriteIndex].frameSizes[slot.sheetIndex][1];
		if (slot.auraOn && this.auraSheets != null) {
			final PlayerData current = PlayerData.getInstance();
			if (GameState.state != 5) {
				if (this.auraSheets[current.activeIndex] != null) {
					if (slot.auraFrame > this.auraSheets[current.activeIndex].animations[0].length - 1) {
						slot.auraFrame = 0;
					}
					slot.auraIndex = this.auraSheets[current.activeIndex].animations[0][slot.auraFrame];
				} else if (this.auraSheets[current.fallbackIndex] != null) {
					// Unlike the branch above, auraFrame is not checked here, so it must already
					// be within the fallback row.
					slot.auraIndex = this.auraSheets[current.fallbackIndex].animations[0][slot.auraFrame];
				} else {
					slot.auraOn = false;
				}
			} else if (this.auraSheets[0] != null) {
				int auraIndex = slot.auraFrame;
				if (auraIndex >= this.auraSheets[0].animations[0].length) {
					auraIndex = this.auraSheets[0].animations[0].length - 1;
				}
				slot.auraIndex = this.auraSheets[0].animations[0][auraIndex];
			} else {
				slot.auraOn = false;
			}
		}
	}

	/**
	 * Picks the body frame and the overlay frame for skill states. The body bound is row 0's
	 * length; past it sheetIndex keeps its last value, but the size is still read again. The
	 * overlay frame (equipIndex) is picked only from unitData's offset onward, using frame -
	 * offset as the position in the row: offset 3 and frame 5 give position 2. Past the end of the
	 * row, equipIndex keeps its last value.
	 */
	private void selectEffectFrame(final byte b) {
		final Actor slot = SlotTable.getSlot(b);
		if (this.effectSheet != null) {
			if (slot.frame < this.effectSheet.animations[0].length) {
				if (this.effectSheet.animations.length > 1) {
					slot.sheetIndex = this.effectSheet.animations[slot.dir][slot.frame];
				} else {
					slot.sheetIndex = this.effectSheet.animations[0][slot.frame];
				}
			}
			slot.width = this.effectSheet.frameSizes[slot.sheetIndex][0];
			slot.height = this.effectSheet.frameSizes[slot.sheetIndex][1];
		}
		final PlayerData current = PlayerData.getInstance();
		if (this.overlaySheets[current.activeIndex] != null
				&& slot.frame >= this.unitData[current.activeIndex].offset) {
			if (this.overlaySheets[current.activeIndex].animations.length > 1) {
				if (this.overlaySheets[current.activeIndex].animations[slot.dir].length > slot.frame
						- this.unitData[current.activeIndex].offset) {
					// In GameState 5 an actor with spriteIndex 4 always uses overlay row 2,
					// whatever its dir.
					if (GameState.state == 5 && slot.spriteIndex == 4) {
						slot.equipIndex = this.overlaySheets[current.activeIndex].animations[2][slot.frame
								- this.unitData[current.activeIndex].offset];
					} else {
						slot.equipIndex = this.overlaySheets[current.activeIndex].animations[slot.dir][slot.frame
								- this.unitData[current.activeIndex].offset];
					}
				}
			} else if (this.overlaySheets[current.activeIndex].animations[0].length > slot.frame
					- this.unitData[current.activeIndex].offset) {
				slot.equipIndex = this.overlaySheets[current.activeIndex].animations[0][slot.frame
						- this.unitData[current.activeIndex].offset];
			}
		}
	}

	/**
	 * A frozen actor is forced idle on every call. Otherwise a positive waitTimer is counted down
	 * and delays the mode handler. Modes 1, 3, 4 and 5 roam, chase, return home and attack; 0 and
	 * 2 do nothing here. Mode -1, which applyHit sets on death, starts a new delay and resets
	 * movement.
	 */
	private void updateBehavior(final byte b) {
		final Actor slot = SlotTable.getSlot(b);
		if (slot.frozen) {
			slot.state = -1;
		} else if (slot.waitTimer > 0) {
			--slot.waitTimer;
		} else {
			switch (slot.mode) {
			case 1:
				this.updateTarget(slot);
				break;
			case 3:
				updateChase(slot);
				break;
			case 4:
				updateWander(slot);
				break;
			case 5:
				updateAttack(slot);
				break;
			case 0:
			case 2:
				return;
			case -1:
				if (slot.waitTimer > 0) {
					--slot.waitTimer;
				} else {
					// Larger map grids shorten the delay: a grid length of 10 gives 300 - 2 * 20 =
					// 260 calls.
					slot.waitTimer = (short) (300 - this.scene.map.map.grid.length / 5 * 20);
					// 等待结束后重置移动
					slot.resetMovement(false);
				}
				break;
			default:
				return;
			}
		}
	}

	/**
	 * Walks one axis at a time toward (targetX, targetY), x before y. When both match, the actor
	 * returns to mode 1 with fresh status arrays and empty popups. From idle, which moveActor sets
	 * when blocked, the axis depends on facing: a vertical facing steps sideways and a horizontal
	 * one steps vertically, so a blocked walk turns into a sidestep. Decisions repeat every 5
	 * calls. Each call restores 2 hp up to maxHp, except while stunned (status 1), when the method
	 * does nothing.
	 */
	private static void updateWander(final Actor actor) {
		if (actor.statusActive[1] == 1) {
			return;
		}
		if (actor.waitTimer > 0) {
			--actor.waitTimer;
		} else {
			if (actor.state != -1) {
				if (actor.centerX > actor.targetX) {
					actor.state = 0;
				} else if (actor.centerX < actor.targetX) {
					actor.state = 2;
				} else if (actor.centerY > actor.targetY) {
					actor.state = 3;
				} else if (actor.centerY < actor.targetY) {
					actor.state = 1;
				} else {
					actor.mode = 1;
					// Two status slots and five popup rows match the sizes the shift loops and
					// updateRegenOf use.
					actor.statusActive = new byte[2];
					actor.statusLeft = new byte[2];
					actor.popups = new short[5][];
				}
			} else {
				switch (actor.facing) {
				case 1:
				case 3:
					if (actor.centerX > actor.targetX) {
						actor.state = 0;
						break;
					}
					actor.state = 2;
					break;
				case 0:
				case 2:
					if (actor.centerY > actor.targetY) {
						actor.state = 3;
						break;
					}
					actor.state = 1;
					break;
				}
			}
			actor.waitTimer = 5;
		}
		actor.hp += 2;
		if (actor.hp >= actor.maxHp) {
			actor.hp = actor.maxHp;
		}
	}

	// 追击目标：选择朝向，进入目标范围后转为攻击
	private static void updateChase(final Actor actor) {
		// Kinds 0 and 4 never chase slot 0; they go back to roaming for 50 calls instead.
		if (actor.targetIndex == 0 && (actor.kind == 4 || actor.kind == 0)) {
			actor.mode = 1;
			actor.waitTimer = 50;
			return;
		}
		if (actor.statusActive[1] == 1) {
			return;
		}
		// Only kinds 0 and 4 check that the target still exists; other kinds read their target's
		// slot unchecked.
		if (actor.kind == 4 || actor.kind == 0) {
			// 检查目标是否存在
			boolean b = SlotTable.isActive(actor.targetIndex)
					&& SlotTable.getSlot(actor.targetIndex).kind != -1;
			if (!b) {
				// 目标已不存在，回到巡逻
				actor.targetIndex = 0;
				actor.mode = 1;
				actor.waitTimer = 50;
				return;
			}
		}
		// 攻击动作中时转向目标
		if (actor.dir >= 4 && actor.dir <= 7) {
			// The larger axis distance decides the attack facing, ties go vertical, and dir is
			// always 4 + facing.
			if (Math.abs(actor.centerX
					- SlotTable.getSlot(actor.targetIndex).centerX) > Math
					.abs(actor.centerY
							- SlotTable.getSlot(actor.targetIndex).centerY)) {
				if (actor.centerX > SlotTable
						.getSlot(actor.targetIndex).centerX) {
					actor.dir = 4;
					actor.facing = 0;
				} else {
					actor.dir = 6;
					actor.facing = 2;
				}
			} else if (actor.centerY > SlotTable
					.getSlot(actor.targetIndex).centerY) {
				actor.dir = 7;
				actor.facing = 3;
			} else {
				actor.dir = 5;
				actor.facing = 1;
			}
		}
		// 目标的攻击范围（比实际尺寸略小）
		short s = (short) (SlotTable.getSlot(actor.targetIndex).width - 18);
		// Example, a 32 by 48 target centred at (100, 200): s 14, s2 16, s3 93, s4 174, so the
		// zone covers x 93 to 107 and y 174 to 190.
		short s2 = (short) ((SlotTable.getSlot(actor.targetIndex).height >> 1) - 8);
		short s3 = (short) (SlotTable.getSlot(actor.targetIndex).centerX - (s >> 1));
		short s4 = (short) (SlotTable.getSlot(actor.targetIndex).centerY
				- s2 - 10);
		if (Fonts.overlaps(
				s3,
				s4,
				s,
				s2,
				actor.centerX - (actor.width >> 1),
				actor.centerY - actor.height, actor.width,
				actor.height)) {
			// In range, stayTimer delays the swing; advanceFrame sets it to 10 after a non-player
			// attack, which spaces the attacks out.
			actor.waitTimer = 0;
			if (actor.stayTimer > 0) {
				--actor.stayTimer;
				return;
			}
			actor.state = 5;
			return;
		}
		// Leaving the zone cancels any pending delay before the next swing.
		actor.stayTimer = 0;
		if (actor.waitTimer > 0) {
			--actor.waitTimer;
			return;
		}
		// From idle, which means the last step was blocked, the actor sidesteps as in
		// updateWander.
		if (actor.state == -1) {
			switch (actor.facing) {
			case 1:
			case 3:
				if (actor.centerX > SlotTable
						.getSlot(actor.targetIndex).centerX) {
					actor.state = 0;
					break;
				}
				actor.state = 2;
				break;
			case 0:
			case 2:
				if (actor.centerY > SlotTable
						.getSlot(actor.targetIndex).centerY) {
					actor.state = 3;
					break;
				}
				actor.state = 1;
				break;
			}
		} else if (Math.abs(actor.centerX
				- SlotTable.getSlot(actor.targetIndex).centerX) < Math
				.abs(actor.centerY
						- SlotTable.getSlot(actor.targetIndex).centerY)) {
			if (actor.centerY - (actor.height >> 1) > SlotTable
					.getSlot(actor.targetIndex).centerY) {
				actor.state = 3;
			} else if (actor.centerY < s4) {
				actor.state = 1;
			}
		} else if (actor.centerX - (actor.width >> 1) > s3 + s) {
			actor.state = 0;
		} else if (actor.centerX + (actor.width >> 1) < s3) {
			actor.state = 2;
		}
		actor.waitTimer = 10;
	}

	/**
	 * For kind 6, while PetSprites' counter is at least -20, each call lowers it by 1. At 3 and 2
	 * the pet moves 5 px along its facing and at 1 and 0 it moves back 5 px, so it returns to
	 * where it started; values from 4 up only return. At -1, a flag left by a tryHealing strike
	 * restarts the count at 21. Other values, and every other kind, fall through to the attack
	 * step. That step re-decides every 4 calls.
	 */
	private static void updateAttack(final Actor actor) {
		if (actor.kind == 6 && PetSprites.getCounter() >= -20) {
			PetSprites.addCounter(-1);
			final int counter = PetSprites.getCounter();
			if (counter == -1) {
				if (PetSprites.getFlag()) {
					PetSprites.setFlag(false);
					PetSprites.setCounter(21);
					return;
				}
			} else if (counter >= 0) {
				int n = 0;
				if (counter == 3) {
					n = 5;
				} else if (counter == 2) {
					n = 5;
				} else if (counter == 1) {
					n = -5;
				} else if (counter == 0) {
					n = -5;
				}
				if (actor.facing == 3) {
					// up
					actor.centerY -= n;
					return;
				}
				if (actor.facing == 1) {
					// down
					actor.centerY += n;
					return;
				}
				if (actor.facing == 0) {
					// left
					actor.centerX -= n;
					return;
				}
				if (actor.facing == 2) {
					// right
					actor.centerX += n;
				}
				return;
			}
		}
		if (actor.waitTimer > 0) {
			--actor.waitTimer;
			return;
		}
		final int abs = Math.abs(actor.centerX
				- SlotTable.getSlot(actor.targetIndex).centerX);
		final int abs2 = Math.abs(actor.centerY
				- SlotTable.getSlot(actor.targetIndex).centerY);
		// This zone is tighter than updateChase's: a 32 by 48 target gives n2 6 and n3 6.
		final short n2 = (short) (SlotTable.getSlot(actor.targetIndex).width - 26);
		final short n3 = (short) ((SlotTable.getSlot(actor.targetIndex).height >> 1) - 18);
		final short n4 = (short) (SlotTable.getSlot(actor.targetIndex).centerX - (n2 >> 1));
		final short n5 = (short) (SlotTable.getSlot(actor.targetIndex).centerY
				- n3 - 10);
		if (abs < abs2) {
			if (actor.centerY - actor.height > SlotTable
					.getSlot(actor.targetIndex).centerY) {
				actor.state = 3;
			} else if (actor.centerY < n5) {
				actor.state = 1;
			} else {
				final byte randomInt;
				// Inside the zone the actor jitters: rolls below 4 become that direction and the
				// rest become idle.
				if ((randomInt = (byte) Fonts.randomInt(10)) < 4) {
					actor.state = randomInt;
				} else {
					actor.state = -1;
				}
			}
		} else if (actor.centerX - (actor.width >> 1) > n4 + n2) {
			actor.state = 0;
		} else if ((actor.centerX + (actor.width >> 1)) < n4) {
			actor.state = 2;
		} else {
			final byte randomInt2;
			if ((randomInt2 = (byte) Fonts.randomInt(10)) < 4) {
				actor.state = randomInt2;
			} else {
				actor.state = -1;
			}
		}
		actor.waitTimer = 4;
	}

	// 随机游走并寻找目标
	private void updateTarget(final Actor actor) {
		if (actor.statusActive[1] == 1) {
			return;
		}
		final short randomInt;
		// Each call picks a random direction or idle. Kind 4 walks for 20 calls and idles for 3,
		// other kinds 5 and 10.
		if ((randomInt = (short) Fonts.randomInt(10)) < 4) {
			actor.state = randomInt;
			if (actor.kind != 4) {
				actor.waitTimer = 5;
			} else {
				actor.waitTimer = 20;
			}
		} else {
			actor.state = -1;
			if (actor.kind != 4) {
				actor.waitTimer = 10;
			} else {
				actor.waitTimer = 3;
			}
		}
		// 野怪：玩家进入范围时开始追击玩家
		if (actor.kind == 1) {
			// radius is in 16 px tiles and is checked on each axis separately: radius 3 means
			// within 48 px on both axes. canCapture must also be set.
			final MonsterInfo info = MonsterTable.getSlotByKey(actor.spriteIndex);
			if (Math
					.abs(SlotTable.getSlot(0).centerX - actor.centerX) <= info.radius * 16
					&& Math.abs(SlotTable.getSlot(0).centerY - actor.centerY) <= info.radius * 16
					&& info.canCapture) {
				actor.mode = 3;
				actor.targetIndex = 0;
			}
		} else if (actor.kind == 4) {
			// 寻找最近的野怪，按概率开始追击
			final short n = (short) Fonts.randomInt(1000);
			// A chase starts only when the roll n exceeds 800 + 4 * grid length, so larger grids
			// make it rarer: grid length 25 needs a roll above 900.
			short n2 = (short) (800 + (this.scene.map.map.grid.length << 2));
			// n3 + n4 holds the Manhattan distance of the best monster found so far, starting at
			// 100. Only monsters in slots 1 to phase that are closer than both 100 px and the
			// previous pick replace it.
			short n3 = 50;
			short n4 = 50;
			final byte playerSlots = this.scene.map.map.phase;
			for (byte b = 0; b < playerSlots; ++b) {
				final Actor slot = SlotTable.getSlot(b + 1);
				if (slot.kind == 1
						&& Math.abs(slot.centerX - actor.centerX)
								+ Math.abs(slot.centerY - actor.centerY) < n3
								+ n4) {
					n3 = (short) Math.abs(slot.centerX - actor.centerX);
					n4 = (short) Math.abs(slot.centerY - actor.centerY);
					actor.targetIndex = (short) (b + 1);
				}
			}
			// targetIndex is not cleared when no monster is found, so an earlier target still
			// allows the chase; & evaluates both sides.
			if (!(n > n2 & actor.targetIndex > 0)) {
				actor.waitTimer = 10;
				return;
			}
			actor.mode = 3;
		}
	}

	// 玩家攻击检测：对野怪结算命中，对可交互角色响应确认键
	private boolean tryAttack(final byte b) {
		// Returns true once any monster was struck, which makes updateCombat clear the box. It
		// scans slots 1 to typeId - 1.
		boolean b2 = false;
		final Actor slot = SlotTable.getSlot(b);
		final byte n = this.scene.map.map.typeId;
		for (byte i = 1; i < n; ++i) {
			if (SlotTable.isActive(i)) {
				final Actor slot2 = SlotTable.getSlot(i);
				if (slot2.active) {
					// 受击框：下半身
					short n2 = (short) slot2.screenX;
					short n3 = (short) (slot2.screenY + (slot2.height >> 1));
					short n4 = (short) slot2.width;
					short n5 = (short) (slot2.height >> 1);

					// Dead monsters (state 44) are skipped, and hitW of 0 means no swing box this
					// frame.
					if (slot2.kind == 1) {
						if (slot.hitW > 0 && slot2.active && slot2.state != 44
								&& Fonts.overlaps(
										slot.hitX, slot.hitY, slot.hitW, slot.hitH,
										n2, n3, n4, n5)) {
							this.applyHit(slot, slot2, b, i);
							b2 = true;
						}
					} else if (slot2.kind == 2) {
						// Interaction needs the role bar hidden, GameScene.isPaused() true, battle
						// mode off and GameState 1, plus the player's lower body within about 5 px
						// of the other actor's and action 12 pressed.
						Actor slot3 = SlotTable.getSlot(0);
						if (!this.scene.showRoleBar && GameScene.isPaused()
								&& !this.scene.battleMode
								&& GameState.state == 1) {
							if (Fonts.overlaps(
									slot3.screenX - 2,
									slot3.screenY + (slot3.height >> 1) - 2,
									slot3.width + 5,
									(slot3.height >> 1) + 5,
									slot2.screenX - 2,
									slot2.screenY
											+ (slot2.height >> 1) - 2,
									slot2.width + 5,
									(slot2.height >> 1) + 5)
									&& GameCanvas.pressedAction == 12) {
								// 靠近并按下确认键
								if (GameState.isEnabled()) {
									// The NPC id comes from the slot position: with phase 5, slot
									// 8 gives (8 - 5 - 2) * 256 + 4 = 260, the same formula
									// drawActor uses for the badge.
									final short n6 = (short) ((i
											- this.scene.map.map.phase - 2)
											* 256 + 4);
									NpcScreenHost.setNpcId(n6);
									// Returning here stops the scan and leaves the player idle.
									GameState.changeStateWith(4, 0);
									slot3.state = -1;
									return b2;
								}
								// When GameState.isEnabled() is false, a popup is shown instead
								// and the key is consumed so it does not fire again next frame.
								GameScene.showPopup("\u0412\u0430\u043c \u0435\u0449\u0451 \u043d\u0435\u043f\u0440\u0438\u0441\u043b\u0430\u043b\u0438 \u043e\u0442\u0432\u0435\u0442, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...");
								GameCanvas.pressedAction = -1;
							}
						}
					}
				}
			}
		}
		return b2;
	}

	// 命中结算：计算伤害与命中率，附加异常状态，处理击败
	private void applyHit(final Actor actor,
			final Actor actor2, final byte b,
			final byte b2) {
		// Skill 0 serves normal attacks; otherwise the active skill's data drives the damage,
		// status and bonus below.
		final PlayerData current = PlayerData.getInstance();

		// 普通攻击使用 0 号技能数据
		byte b5 = current.activeIndex;
		if (actor.state == 5) {
			b5 = 0;
		}

		// With hitW 0, later slots in the same tryAttack scan fail the hitW > 0 test, so such a
		// swing strikes only one monster.
		if (this.unitData[b5].resetsPosition == 1) {
			actor.hitW = 0;
			actor.hitH = 0;
		}

		// 按属性换算的附加值
		short n4 = 0;
		// Kinds 25, 26 and 27 turn luck, strength or endurance into a percent bonus, positive in
		// mode 2 and negative otherwise: value 20 with strength 50 gives 10. A later matching kind
		// overwrites an earlier one. Per-level values use level - 1, so level 1 reads element 0.
		for (byte b7 = 0; b7 < this.unitData[b5].effectKinds.length; ++b7) {
			if (this.unitData[b5].effectKinds[b7] > 0) {
				short n7;
				if (this.unitData[b5].effectValues[b7].length > 1) {
					n7 = this.unitData[b5].effectValues[b7][current.levels[current.activeIndex] - 1];
				} else {
					n7 = this.unitData[b5].effectValues[b7][0];
				}
				if (this.unitData[b5].effectKinds[b7] == 25) {
					if (this.unitData[b5].effectModes[b7] == 2) {
						n4 = (short) (n7 * current.stats.luck / 100);
					} else {
						n4 = (short) (0 - n7 * current.stats.luck / 100);
					}
				} else if (this.unitData[b5].effectKinds[b7] == 26) {
					if (this.unitData[b5].effectModes[b7] == 2) {
						n4 = (short) (n7 * current.stats.strength / 100);
					} else {
						n4 = (short) (0 - n7 * current.stats.strength / 100);
					}
				} else if (this.unitData[b5].effectKinds[b7] == 27) {
					if (this.unitData[b5].effectModes[b7] == 2) {
						n4 = (short) (n7 * current.stats.endurance / 100);
					} else {
						n4 = (short) (0 - n7 * current.stats.endurance / 100);
					}
				}
			}
		}

		short n5; // 伤害
		short n6; // 命中率
		short n11; // 命中随机值
		// grade 0 is physical. updateState sets it from sideGroup - 1 for the player and 0 for
		// kind 4, and applyUnitEffects sets it from waitSteps - 1.
		if (actor.grade == 0) {
			// 物理攻击：基础伤害在最小与最大攻击力之间
			final short n2 = (short) (current.stats.intellect
					+ Fonts.randomInt(current.stats.charisma
							- current.stats.intellect + 1));
			// Skills add their kind-1 effect values plus the bonus. Monster targets then lose
			// discount per mille: a total of 50 with discount 200 becomes 50 - 50 * 200 / 1000 =
			// 40. Negative results become 0.
			if (b5 > 0) {
				short n8 = 0;
				final byte length = (byte) this.unitData[b5].effectKinds.length;
				for (byte b8 = 0; b8 < length; ++b8) {
					if (this.unitData[b5].effectKinds[b8] == 1) {
						if (this.unitData[b5].effectValues[b8].length > 1) {
							n8 += this.unitData[b5].effectValues[b8][current.levels[b5] - 1];
						} else {
							n8 += this.unitData[b5].effectValues[b8][0];
						}
					}
				}
				final short n9 = (short) (n8 + n4);
				if (actor2.kind == 4) {
					n5 = (short) (n2 + n9);
				} else {
					n5 = (short) (n2 + n9 - (n2 + n9) * MonsterTable.getSlotByKey(actor2.spriteIndex).discount / 1000);
				}
			} else if (actor2.kind == 4) {
				n5 = n2;
			} else {
				n5 = (short) (n2 - n2 * MonsterTable.getSlotByKey(actor2.spriteIndex).discount / 1000);
			}
			if (n5 < 0) {
				n5 = 0;
			}
			if (actor2.kind == 4) {
				// Kind 4 targets are hit at a fixed 70. For monsters the integer formula runs left
				// to right: accuracy 50 against physicalDefense 50 gives 50, times 2 is 100, and
				// magicDefense 30 against 30 gives 100 * 30 / 60 = 50. The result is then kept
				// within 5 to 95.
				n6 = 70;
			} else {
				n6 = (short) (100 * current.stats.accuracy / (current.stats.accuracy + MonsterTable.getSlotByKey(actor2.spriteIndex).physicalDefense) * 2 * current.stats.magicDefense / (current.stats.magicDefense + MonsterTable.getSlotByKey(actor2.spriteIndex).magicDefense));
			}
			if (n6 < 5) {
				n6 = 5;
			}
			if (n6 > 95) {
				n6 = 95;
			}
			n11 = (short) Fonts.randomInt(100);
			// A kind 4 attacker ignores the result above: chance 50, and damage 10, 13 or 15
			// percent of the target's maxHp, shifted by a roll around maxHp / 50. maxHp 500 with
			// spriteIndex 0 gives 50 - 10 + randomInt(11). Other spriteIndex values keep the
			// physical damage.
			if (actor.kind == 4) {
				// 按目标最大血量比例计算伤害
				n6 = 50;
				final short maxHp = MonsterTable.getSlotByKey(actor2.spriteIndex).maxHp;
				final short n10 = (short) Fonts.randomInt(maxHp / 50 + 1);
				switch (actor.spriteIndex) {
				case 0:
					n5 = (short) (maxHp * 10 / 100 - maxHp / 50 + n10);
					break;
				case 1:
				case 3:
					n5 = (short) (maxHp * 13 / 100 - maxHp / 50 + n10);
					break;
				case 2:
					n5 = (short) (maxHp * 15 / 100 - maxHp / 50 + n10);
					break;
				}
			}
		} else {
			// 法术攻击
			final short n2 = (short) (current.stats.wisdom + Fonts.randomInt(current.stats.maxHealth - current.stats.wisdom + 1));
			if (b5 > 0) {
				short n12 = 0;
				final byte length2 = (byte) this.unitData[b5].effectKinds.length;
				for (byte b9 = 0; b9 < length2; ++b9) {
					if (this.unitData[b5].effectKinds[b9] == 1) {
						if (this.unitData[b5].effectValues[b9].length > 1) {
							n12 += this.unitData[b5].effectValues[b9][current.levels[b5] - 1];
						} else {
							n12 += this.unitData[b5].effectValues[b9][0];
						}
					}
				}
				final short n13 = (short) (n12 + n4);
				if (actor2.kind == 4) {
					n5 = (short) (n2 + n13);
				} else {
					// Only the skill part is cut by critResist percent, and the cut is skipped
					// when effectKinds[2] is 22: base 40 with a skill part of 20 and resist 25
					// gives 40 + 15 = 55.
					n5 = (short) (n2 + n13 * (100 - (this.unitData[b5].effectKinds[2] == 22 ? (short) 0 : MonsterTable.getSlotByKey(actor2.spriteIndex).critResist)) / 100);
				}
			} else if (actor2.kind == 4) {
				n5 = n2;
			} else {
				n5 = (short) (n2 * (100 - MonsterTable.getSlotByKey(actor2.spriteIndex).critResist) / 100);
			}
			if (n5 < 0) {
				n5 = 0;
			}
			// Magic hit chance is accuracy per mille against a randomInt(1000) roll: accuracy 800
			// hits on rolls below 800.
			n6 = current.stats.accuracy;
			n11 = (short) Fonts.randomInt(1000);
		}

		short n14;
		// A roll at or above the chance misses, unless effectKinds[2] is 23, which always hits;
		// effectKinds must therefore hold at least three entries.
		if (n11 >= n6 && this.unitData[b5].effectKinds[2] != 23) {
			// 未命中
			n14 = 0;
		} else {
			// guard raises damage by guard / 300 of it: guard 60 turns 100 into 120.
			n14 = (short) (n5 + current.stats.guard * n5 / 300);
			// 连续击败足够次数后下一击必杀
			if (this.scene.mode >= 6 && actor.kind == 0) {
				// scene.mode counts kills that met the half-maxHp report rule (see below); from 6
				// on, the player's next landed hit deals 999, resets the count and marks the
				// target for the alt icons.
				n14 = 999;
				this.scene.mode = 0;
				actor2.usesAltIcon = true;
			}
			// Only monsters lose hp; kind 4 targets receive popups and statuses only. totalDamage
			// counts the player's hits (b 0) alone.
			if (actor2.kind == 1) {
				actor2.hp -= n14;
			}
			if (b == 0) {
				actor2.totalDamage += n14;
			}
			// The attacker's hp and mp gains per hit are not capped here; updateState caps them
			// only when a skill state is entered.
			actor.hp += current.stats.hpPerHit;
			actor.mp += current.stats.mpPerHit;
			// 技能附带的持续状态
			if (b5 > 0 && (this.unitData[b5].statusSlot > 0 || this.unitData[b5].inflictsStatus == 1)) {
				byte b10;
				// statusSlot counts from 1, so 1 is status 0 (the one updateRegenOf drains hp
				// with); inflictsStatus alone also uses status 0. The duration comes from texts by
				// level.
				if (this.unitData[b5].statusSlot > 0) {
					b10 = (byte) (this.unitData[b5].statusSlot - 1);
				} else {
					b10 = 0;
				}
				actor2.statusActive[b10] = 1;
				if (this.unitData[b5].texts.length > 1) {
					actor2.statusLeft[b10] = this.unitData[b5].texts[current.levels[b5] - 1];
				} else {
					actor2.statusLeft[b10] = this.unitData[b5].texts[0];
				}
				// Poison uses the last kind-1 effect value at the current level plus the bonus,
				// and only ever raises poisonDamage. That value array must have an entry per
				// level.
				if (this.unitData[b5].statusSlot == 1 || this.unitData[b5].inflictsStatus == 1) {
					byte b11 = 0;
					for (byte b12 = 0; b12 < this.unitData[b5].effectKinds.length; ++b12) {
						if (this.unitData[b5].effectKinds[b12] == 1) {
							b11 = b12;
						}
					}
					final short n15 = this.unitData[b5].effectValues[b11][current.levels[b5] - 1];
					final short n16 = (short) (n15 + n4);
					if (actor2.poisonDamage < n16) {
						actor2.poisonDamage = n16;
					}
				}
			}
		}

		// 伤害数字入队
		if (actor2.popups[0] != null) {
			// Rows 0 to 3 move to 1 to 4 and row 4 is dropped, but only when row 0 is taken;
			// popups needs at least five rows.
			for (byte b13 = 3; b13 >= 0; --b13) {
				actor2.popups[b13 + 1] = actor2.popups[b13];
			}
		}
		// A miss still queues a popup, showing 0.
		actor2.popups[0] = Fonts.loadEffect((byte) 1, n14, (byte) 1, true);
		// Targets in modes 1 to 3 switch to chasing the attacker; other modes keep their
		// behaviour.
		if (actor2.mode != 1 && actor2.mode != 2 && actor2.mode != 3) {
			if (actor2.mode == 3 && actor2.totalDamage >= actor2.maxHp >> 2) {
				actor2.targetIndex = 0;
			}
		} else {
			// 被攻击后追击攻击者
			actor2.mode = 3;
			actor2.targetIndex = b;
		}
		// A player hit selects the struck slot in the role bar and shows it, unless that slot is
		// already showing.
		if (!(this.scene.showRoleBar
				&& this.scene.selectedRole == b2)
				&& b == 0) {
			this.scene.selectedRole = b2;
			this.scene.showRoleBar = true;
		}
		// A skill hit starts the target's aura once, and only when the active skill has an aura
		// sheet; & evaluates both sides.
		if (actor.state >= 6 && actor.state <= 9
				&& (this.auraSheets[current.activeIndex] != null) & !actor2.auraOn) {
			actor2.auraOn = true;
			actor2.auraFrame = 0;
		}
		// State 44 freezes the frame while drawSprite hides parts as waitTimer runs down from 10,
		// and mode -1 hands the slot to the respawn delay. Setting the attacker's prevState to its
		// facing makes the next updateState reject a continuing state 5, so the attacker drops to
		// idle after a kill.
		if (actor2.hp <= 0) {
			actor2.hp = 0;
			actor2.state = 44; // 死亡
			actor2.waitTimer = 10;
			actor2.frame = 0;
			actor2.auraFrame = 0;
			actor2.mode = -1;
			actor.prevState = actor.facing;
			// 造成的伤害达到最大血量一半时发送击败通知
			if (actor2.totalDamage >= actor2.maxHp >> 1) {
				this.scene.mode++;
				if (actor2.isHero) {
					NetSender.sendRecruit(PlayerData.getInstance().playerId, HeroTable.getSlot(actor2.spriteIndex).id, GameState.zoneId, this.pendingId);
					this.pendingId = -1;
				} else {
					NetSender.sendDefeat(current.playerId, MonsterTable.getSlotByKey(actor2.spriteIndex).id);
				}
			}
			// Cleared so that the next life starts its tally at 0.
			actor2.totalDamage = 0;
		}
	}

	// 宠物对野怪的攻击判定
	private boolean tryHealing(final byte b) {
		// Works only when the counter is below -2 (at rest) or exactly 2 (mid-lunge in
		// updateAttack, which runs after this in the same update). At rest, contact sets the
		// counter to 4. Two updateAttack calls later it reads 2 and the strike lands here, setting
		// the flag; at -1 the flag restarts the count at 21, which brings it back to 2 for another
		// strike while contact lasts. Returns false on every path, so updateCombat never clears
		// this actor's box.
		final int counter = PetSprites.getCounter();
		final Actor slot = SlotTable.getSlot(b);
		if (counter < -2 || counter == 2) {
			final byte actorCount = this.scene.map.map.typeId;
			for (byte i = 1; i < actorCount; ++i) {
				final Actor slot2 = SlotTable.getSlot(i);
				if (slot2 != null && slot2.kind != -1) {
					// 受击框：下半身
					final short n = (short) slot2.screenX;
					final short n2 = (short) (slot2.screenY + (slot2.height >> 1));
					final short n3 = (short) slot2.width;
					final short n4 = (short) (slot2.height >> 1);
					if (slot2.active & slot2.kind == 1) {
						// Monsters already at 0 hp are not struck again.
						if (slot2.hp > 0) {
							// 攻击点沿朝向前移 6px
							byte b2 = slot.facing;
							int n5 = slot.screenX;
							int n6 = slot.screenY;
							if (b2 == 3) {
								// up
								n6 -= 6;
							} else if (b2 == 1) {
								// down
								n6 += 6;
							} else if (b2 == 0) {
								// left
								n5 -= 6;
							} else if (b2 == 2) {
								// right
								n5 += 6;
							}
							// The pet's strike area is a fixed 25 by 25 px square at its screen
							// corner, moved 6 px toward its facing, tested against the monster's
							// lower half.
							if (Fonts.overlaps(n5, n6, 25, 25, n, n2, n3,
									n4)) {
								if (counter == 2) {
									PetSprites.setFlag(true);
									final short n7 = PetSprites.calcPower();
									// 伤害数字入队
									if (slot2.popups[0] != null) {
										for (byte b3 = 3; b3 >= 0; --b3) {
											slot2.popups[b3 + 1] = slot2.popups[b3];
										}
									}
									slot2.popups[0] = Fonts.loadEffect((byte) 1,
											n7, (byte) 1, true);
									slot2.hp -= n7;
									slot2.totalDamage += n7;
									if (slot2.hp <= 0) {
										slot2.hp = 0;
										slot2.state = 44; // 死亡
										slot2.waitTimer = 10;
										slot2.frame = 0;
										slot2.auraFrame = 0;
										slot2.mode = -1;
										slot.prevState = slot.facing;
										// 造成的伤害达到最大血量一半时发送击败通知
										if (slot2.totalDamage >= slot2.maxHp >> 1)
										{
											this.scene.mode++;
											if (slot2.isHero) {
												NetSender.sendRecruit(PlayerData.getInstance().playerId, HeroTable.getSlot(slot2.spriteIndex).id, GameState.zoneId, this.pendingId);
												this.pendingId = -1;
											} else {
												NetSender.sendDefeat(PlayerData.getInstance().playerId, MonsterTable.getSlotByKey(slot2.spriteIndex).id);
											}
										}
										slot2.totalDamage = 0;
									}
								} else {
									PetSprites.setCounter(4);
								}
							} else {
								// A lunge that finds nothing clears the flag, so the count at -1
								// does not restart and the pet comes to rest.
								if (counter == 2) {
									PetSprites.setFlag(false);
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	// 野怪对目标的攻击判定
	private static boolean tryAttackTarget(final byte b) {
		boolean b2 = false;
		Actor slot;
		Actor slot2;
		// The attacker must be alive, visible and holding a box, and the target alive and not the
		// pet; & evaluates both target tests.
		if ((slot = SlotTable.getSlot(b)).state != 44
				&& slot.active
				&& slot.hitW > 0
				&& ((slot2 = SlotTable.getSlot(slot.targetIndex)).state != 44)
						& (slot2.kind != 6)) {
			// 受击框：下半身
			final short n = (short) slot2.screenX;
			short n2 = (short) (slot2.screenY + (slot2.height >> 1));
			short n3 = (short) slot2.width;
			short n4 = (short) (slot2.height >> 1);
			if (Fonts.overlaps(slot.hitX, slot.hitY, slot.hitW, slot.hitH, n, n2,
					n3, n4)) {
				final PlayerData current = PlayerData.getInstance();
				// Heroes read their stats from HeroTable and other monsters from MonsterTable,
				// both as MonsterInfo.
				MonsterInfo monsterInfo;
				if (slot.isHero) {
					monsterInfo = HeroTable.getSlot(slot.spriteIndex);
				} else {
					monsterInfo = MonsterTable.getSlotByKey(slot.spriteIndex);
				}

				short n6;
				// Physical damage loses physicalResist per mille (baseAttack 100 with 250 gives
				// 75); magic damage keeps (100 - magicResist) percent.
				if (slot.grade == 0) {
					// 物理攻击
					n6 = (short) (monsterInfo.baseAttack - monsterInfo.baseAttack
							* current.stats.physicalResist / 1000);
					if (n6 < 0) {
						n6 = 0;
					}
				} else {
					// 法术攻击
					n6 = (short) (monsterInfo.magicPower
							* (100 - current.stats.magicResist) / 100);
					if (n6 < 0) {
						n6 = 0;
					}
				}
				// The chance formula mirrors applyHit's with the roles swapped and the same 5 to
				// 95 limits.
				short n7 = (short) (100 * monsterInfo.accuracy
						/ (monsterInfo.accuracy + current.stats.dodge)
						* 2
						* monsterInfo.magicDefense
						/ (monsterInfo.magicDefense + current.stats.magicDefense));
				if (n7 < 5) {
					n7 = 5;
				}
				if (n7 > 95) {
					n7 = 95;
				}
				// The popup shows the damage before the guard reduction applied below.
				if ((short) Fonts.randomInt(100) < n7) {
					// 命中
					if (slot2.popups[0] != null) {
						for (byte b3 = 3; b3 >= 0; --b3) {
							slot2.popups[b3 + 1] = slot2.popups[b3];
						}
					}
					slot2.popups[0] = Fonts.loadEffect((byte) 1,
							n6, (byte) 1, true);
				} else {
					if (slot2.popups[0] != null) {
						for (byte b3 = 3; b3 >= 0; --b3) {
							slot2.popups[b3 + 1] = slot2.popups[b3];
						}
					}
					slot2.popups[0] = Fonts.loadEffect((byte) 1,
							(short) 0, (byte) 1, true);
					n6 = 0;
				}
				// Any overlap returns true, hit or miss, so updateCombat clears the box: each
				// swing is tested once.
				b2 = true;
				// Only slot 0 loses hp; a monster targeting another slot only shows popups there.
				if (slot.targetIndex == 0) {
					if (slot2.hp > 0) {
						// guard cuts damage by guard / 300 of it: guard 60 turns 100 into 80.
						short n8 = (short) (n6 - current.stats.guard * n6 / 300);
						slot2.hp -= n8;
						// An idle player is turned along the larger axis toward the attacker and
						// set to state 5 to strike back.
						if (slot2.state == -1) {
							// 被攻击时转身反击
							slot2.state = 5;
							if (Math
									.abs(slot2.centerX
											- slot.centerX) > Math
									.abs(slot2.centerY
											- slot.centerY)) {
								if (slot2.centerX > slot.centerX) {
									slot2.dir = 4;
									slot2.facing = 0;
								} else {
									slot2.dir = 6;
									slot2.facing = 2;
								}
							} else if (slot2.centerY > slot.centerY) {
								slot2.dir = 7;
								slot2.facing = 3;
							} else {
								slot2.dir = 5;
								slot2.facing = 1;
							}
						}
					}
					// At 0 hp the player is stopped and set to condition -1, and Fonts.frameCount
					// restarts from 0.
					if (slot2.hp <= 0) {
						slot2.hp = 0;
						slot2.waitTimer = 0;
						slot2.resetMovement(false);
						slot2.setCondition(-1);
						Fonts.frameCount = 0;
					}
				}
			}
		}
		return b2;
	}

	/**
	 * Chooses the hit test by kind: 0 and 4 use tryAttack, 6 with a pet uses tryHealing, 1 uses
	 * tryAttackTarget, and other kinds do none. It runs before the AI, so the box updateAnimation
	 * built last update is used up before a new one is built.
	 */
	private void updateCombat(final byte n) {
		final Actor slot = SlotTable.getSlot(n);
		boolean b = false;
		if (!(slot.kind == 0 || slot.kind == 4)) {
			if (slot.kind == 6 & Bag.hasPet()) {
				b = this.tryHealing(n);
			} else if (slot.kind == 1) {
				b = tryAttackTarget(n);
			}
		} else {
			b = this.tryAttack(n);
		}
		if (b) {
			// 命中后清除攻击框
			slot.hitW = 0;
			slot.hitH = 0;
			slot.hitX = 0;
			slot.hitY = 0;
		}
	}

	// 状态切换时设置朝向和动画，技能状态下结算技能效果
	private void updateState(final byte b) {
		final Actor slot = SlotTable.getSlot(b);
		// Any state change clears the box so a leftover box from the old action cannot land.
		slot.hitW = 0;
		slot.hitH = 0;
		final byte state = (byte) slot.state;
		if (state >= 0 && state <= 3) {
			// 移动状态
			slot.facing = state;
			slot.frame = 0;
			slot.animating = true;
			slot.dir = state;
		} else if (state == 5) {
			// 普通攻击只能从待机或技能状态进入
			if (slot.prevState != -1 && (slot.prevState < 6 || slot.prevState > 9)) {
				this.scene.actionQueued = false;
				slot.state = -1;
			} else {
				slot.frame = 0;
				slot.animating = true;
				if (GameState.state != 5) {
					// The attack row is 4 + facing, so facing 2 uses row 6; sideGroup 1 gives
					// grade 0, a physical attack.
					slot.dir = (byte) (4 + slot.facing);
					if (slot.kind == 0) {
						slot.grade = (byte) (PlayerData.getInstance().stats.sideGroup - 1);
					} else if (slot.kind == 4) {
						slot.grade = 0;
					}
				}
			}
		} else if (state >= 6 && state <= 9) {
			// 技能只能从待机或普通攻击状态进入
			if (slot.prevState != -1 && slot.prevState != 5) {
				this.scene.actionQueued = false;
				slot.state = -1;
			} else {
				this.applyUnitEffects(b);
				// The key is consumed so the skill is not requested again next frame.
				GameCanvas.pressedAction = -1;
			}
			// 血量和 MP 限幅
			if (slot.hp >= slot.maxHp) {
				slot.hp = slot.maxHp;
			}
			if (slot.mp >= slot.maxMp) {
				slot.mp = slot.maxMp;
			}
			if (slot.mp <= 0) {
				slot.mp = 0;
			}
			// A skill that costs the last of an actor's hp stops it, and outside GameState 5 slots
			// other than the player are hidden as well.
			if (slot.hp <= 0) {
				slot.hp = 0;
				slot.resetMovement(false);
				if (b != 0 && GameState.state != 5) {
					slot.active = false;
				}
			}
		} else if (state == -1 && slot.mode != 3) {
			// Actors in mode 3 keep dir and frame when they go idle, so updateChase still sees an
			// attack row in dir and keeps turning toward the target.
			slot.dir = slot.facing;
			slot.animating = false;
			slot.frame = 0;
		}
		// Recorded so that updateActor calls this again only on a change.
		slot.prevState = (byte) slot.state;
	}

	// 释放技能：设置动画，并把技能效果作用到角色身上
	private void applyUnitEffects(final byte b) {
		final Actor slot = SlotTable.getSlot(b);
		final PlayerData current = PlayerData.getInstance();
		// States 6 to 9 map to skill slots 0 to 3. Unless noCost is set, that slot's timer
		// restarts, and the re-cast test in advanceFrame compares that timer with slotValues.
		// grade comes from waitSteps - 1.
		final byte n = (byte) slot.state;
		if (!this.scene.noCost) {
			current.slotTimers[n - 6] = 0;
		}
		slot.dir = slot.facing;
		slot.frame = 0;
		slot.animating = true;
		slot.grade = (byte) (this.unitData[n - 6].waitSteps - 1);

		// Effects apply only outside GameState 5, and only when the active skill's kind is 2.
		if (GameState.state != 5 && this.unitData[current.activeIndex].kind == 2) {
			SkillInfo skillInfo = this.unitData[current.activeIndex];
			// A single-level skill, with no per-level ranks or durations, records no buff: among
			// kinds 1 to 24 only kind 1 changes hp, upward in mode 2 and downward otherwise.
			if (skillInfo.ranks.length <= 1 && skillInfo.texts.length <= 1) {
				// 单级技能：直接增减血量
				if (skillInfo.kind == 2) {
					for (byte b4 = 0; b4 < skillInfo.effectKinds.length; ++b4) {
						if (skillInfo.effectKinds[b4] > 0 & skillInfo.effectKinds[b4] < 25) {
							short n3;
							if (skillInfo.effectValues[b4].length > 1) {
								n3 = skillInfo.effectValues[b4][current.levels[current.activeIndex] - 1];
							} else {
								n3 = skillInfo.effectValues[b4][0];
							}
							if (skillInfo.effectKinds[b4] == 1) {
								if (skillInfo.effectModes[b4] == 2) {
									slot.hp += n3;
								} else {
									slot.hp -= n3;
								}
							}
						}
					}
					return;
				}
			} else if (current.skillBuffCount < 8) {
				// 同一技能效果不能叠加
				for (byte b3 = 0; b3 < current.skillBuffIds.length; ++b3) {
					if (skillInfo.id == current.skillBuffIds[b3]) {
						slot.prevState = (byte) slot.state;
						return;
					}
				}
				current.skillBuffIds[current.skillBuffCount] = skillInfo.id;

				if (skillInfo.ranks.length > 1) {
					// Power is rank times 16 (rank 3 gives 48), or 64 when the skill has a single
					// rank.
					final short n4 = skillInfo.ranks[current.levels[current.activeIndex] - 1];
					current.skillPowers[current.skillBuffCount] = n4 * 16;
				} else {
					current.skillPowers[current.skillBuffCount] = 64;
				}
				// 按属性换算的附加值
				short n5 = 0;
				// The first pass only works out the attribute bonus n5 from kinds 25 to 27, with
				// the last match winning; the second pass adds it to every effect value before
				// applying it.
				for (byte b2 = 0; b2 < skillInfo.effectKinds.length; b2++) {
					if (skillInfo.effectKinds[b2] > 0) {
						if (skillInfo.effectValues[b2].length > 1) {
							current.skillValues[current.skillBuffCount][b2] = skillInfo.effectValues[b2][current.levels[current.activeIndex] - 1];
						} else {
							current.skillValues[current.skillBuffCount][b2] = skillInfo.effectValues[b2][0];
						}
						if (skillInfo.effectKinds[b2] == 25) {
							if (skillInfo.effectModes[b2] == 2) {
								n5 = (short) (current.skillValues[current.skillBuffCount][b2] * current.stats.luck / 100);
							} else {
								n5 = (short) (0 - current.skillValues[current.skillBuffCount][b2] * current.stats.luck / 100);
							}
						} else if (skillInfo.effectKinds[b2] == 26) {
							if (skillInfo.effectModes[b2] == 2) {
								n5 = (short) (current.skillValues[current.skillBuffCount][b2] * current.stats.strength / 100);
							} else {
								n5 = (short) (0 - current.skillValues[current.skillBuffCount][b2] * current.stats.strength / 100);
							}
						} else if (skillInfo.effectKinds[b2] == 27) {
							if (skillInfo.effectModes[b2] == 2) {
								n5 = (short) (current.skillValues[current.skillBuffCount][b2] * current.stats.endurance / 100);
							} else {
								n5 = (short) (0 - current.skillValues[current.skillBuffCount][b2] * current.stats.endurance / 100);
							}
						}
					}
				}

				// 把效果值加上附加值后作用到角色
				for (byte b2 = 0; b2 < skillInfo.effectKinds.length; b2++) {
					if (skillInfo.effectKinds[b2] > 0) {
						if (skillInfo.effectValues[b2].length > 1) {
							current.skillValues[current.skillBuffCount][b2] = skillInfo.effectValues[b2][current.levels[current.activeIndex] - 1];
						} else {
							current.skillValues[current.skillBuffCount][b2] = skillInfo.effectValues[b2][0];
						}
						current.skillValues[current.skillBuffCount][b2] += n5;

						// Kind 1 changes hp, 3 mp, 20 and 21 a percent of maxHp or maxMp, 22 both,
						// and 15 the move step; mode 2 adds and other modes subtract. Example:
						// kind 20 with value 10 and maxHp 300 adds 30 hp.
						if (skillInfo.effectKinds[b2] == 1) {
							// 血量
							if (skillInfo.effectModes[b2] == 2) {
								slot.hp += current.skillValues[current.skillBuffCount][b2];
								// A healing hp effect also schedules the scene's pending display:
								// its value, a 10-frame delay and the amount from texts at the
								// current level.
								this.scene.pendingStat = 1;
								this.scene.pendingValue = current.skillValues[current.skillBuffCount][b2];
								this.scene.pendingDelay = 10;
								this.scene.pendingAmount = skillInfo.texts[current.levels[current.activeIndex] - 1];
							} else {
								slot.hp -= current.skillValues[current.skillBuffCount][b2];
							}
						} else if (skillInfo.effectKinds[b2] == 3) {
							// MP
							if (skillInfo.effectModes[b2] == 2) {
								slot.mp += current.skillValues[current.skillBuffCount][b2];
							} else {
								slot.mp -= current.skillValues[current.skillBuffCount][b2];
							}
						} else if (skillInfo.effectKinds[b2] == 20) {
							// 最大血量百分比
							if (skillInfo.effectModes[b2] == 2) {
								slot.hp += current.skillValues[current.skillBuffCount][b2] * slot.maxHp / 100;
							} else {
								slot.hp -= current.skillValues[current.skillBuffCount][b2] * slot.maxHp / 100;
							}
						} else if (skillInfo.effectKinds[b2] == 21) {
							// 最大 MP 百分比
							if (skillInfo.effectModes[b2] == 2) {
								slot.mp += current.skillValues[current.skillBuffCount][b2] * slot.maxMp / 100;
							} else {
								slot.mp -= current.skillValues[current.skillBuffCount][b2] * slot.maxMp / 100;
							}
						} else if (skillInfo.effectKinds[b2] == 22) {
							// 血量和 MP 百分比
							if (skillInfo.effectModes[b2] == 2) {
								slot.hp += current.skillValues[current.skillBuffCount][b2] * slot.maxHp / 100;
								slot.mp += current.skillValues[current.skillBuffCount][b2] * slot.maxMp / 100;
							} else {
								slot.hp -= current.skillValues[current.skillBuffCount][b2] * slot.maxHp / 100;
								slot.mp -= current.skillValues[current.skillBuffCount][b2] * slot.maxMp / 100;
							}
						} else if (skillInfo.effectKinds[b2] == 15) {
							// 移动步长
							if (skillInfo.effectModes[b2] == 2) {
								slot.moveStep += current.skillValues[current.skillBuffCount][b2];
							} else {
								slot.moveStep -= current.skillValues[current.skillBuffCount][b2];
							}
						}
						// Each applied effect queues its own popup, moving older rows down as
						// applyHit does.
						if (slot.popups[0] != null) {
							for (byte b5 = 3; b5 >= 0; --b5) {
								slot.popups[b5 + 1] = slot.popups[b5];
							}
						}
						slot.popups[0] = Fonts.loadEffect(skillInfo.effectKinds[b2],
								current.skillValues[current.skillBuffCount][b2],
								skillInfo.effectModes[b2], false);
					}
				}
				// The id, power and values written above all sit at skillBuffCount, so the count
				// may only advance after them.
				GameScene.applySkillEffect(skillInfo,
						current.skillBuffCount);
				++current.skillBuffCount;
			}
		}
	}

	// 按朝向移动一步，检查地形与其他角色的阻挡；玩家踏入传送区域时发送请求
	private void moveActor(final byte n) {
		final Actor slot = SlotTable.getSlot(n);
		// Stunned actors (status 1) do not move.
		if (slot.statusActive[1] == 1) {
			return;
		}
		// During the lunge countdown updateAttack moves the pet itself, so normal movement is
		// skipped.
		if (slot.kind == 6 && PetSprites.getCounter() >= 0) {
			return;
		}
		// canMove is worked out again on every call; kinds 5 and 6 ignore terrain and other
		// actors.
		slot.canMove = false;
		final byte b2 = slot.moveStep;
		// 移动前的位置
		final int n2 = slot.centerX;
		final int n3 = slot.centerY;

		switch (slot.facing) {
		case 0: {
			// left
			if (slot.kind != 5 && slot.kind != 6) {
				// The probes sit on the leading edge at x = centerX - 7 - step (step 3 at x 100
				// probes x 90), first 5 px above the foot. When that is clear but the foot row is
				// blocked, a clear row 1 px up nudges the actor 2 px up. When the upper probe is
				// blocked, clear rows 3 px up and at the foot nudge it 2 px down. This lets actors
				// slide round corners.
				if (this.scene.map.getPassability(slot.centerX - 8 + 1 - b2, slot.centerY - 5) >= 0
						&& this.canStandAt(slot.centerX - 8 + 1 - b2, slot.centerY - 5, n)) {
					if (this.scene.map.getPassability(slot.centerX - 8 + 1 - b2, slot.centerY) >= 0
							&& this.canStandAt(slot.centerX - 8 + 1 - b2, slot.centerY, n)) {
						slot.canMove = true;
					} else if (this.scene.map.getPassability(slot.centerX - 8 + 1 - b2, slot.centerY - 1) >= 0
							&& this.canStandAt(slot.centerX - 8 + 1 - b2, slot.centerY - 1, n)) {
						slot.canMove = true;
						slot.centerY -= 2;
					}
				} else if (this.scene.map.getPassability(slot.centerX - 8 + 1 - b2, slot.centerY - 3) >= 0
						&& this.canStandAt(slot.centerX - 8 + 1 - b2, slot.centerY - 3, n)
						&& this.scene.map.getPassability(slot.centerX - 8 + 1 - b2, slot.centerY) >= 0
						&& this.canStandAt(slot.centerX - 8 + 1 - b2, slot.centerY, n)) {
					slot.canMove = true;
					slot.centerY += 2;
				}
			} else {
				slot.canMove = true;
			}
			if (slot.canMove) {
				slot.centerX -= b2;
			} else {
				// A blocked step ends in idle, which the AI routines turn into a sidestep.
				slot.state = -1;
			}
			break;
		}
		case 1: {
			// down
			if (slot.kind != 5 && slot.kind != 6) {
				// Moving down probes the row centerY + step at x, x - 8 and x + 8. When only the
				// right side is blocked, the actor shifts left by the step; when the left is
				// blocked, it shifts right, provided the other probes are clear.
				if (this.scene.map.getPassability(slot.centerX, slot.centerY + b2) >= 0
						&& this.canStandAt(slot.centerX, slot.centerY + b2, n)) {
					if (this.scene.map.getPassability(slot.centerX - 8, slot.centerY + b2) >= 0
							&& this.canStandAt(slot.centerX - 8, slot.centerY + b2, n)) {
						if (this.scene.map.getPassability(slot.centerX + 8, slot.centerY + b2) >= 0
								&& this.canStandAt(slot.centerX + 8, slot.centerY + b2, n)) {
							slot.canMove = true;
						} else if (this.scene.map.getPassability(slot.centerX + 4 - 3, slot.centerY + b2) >= 0
								&& this.canStandAt(slot.centerX + 4 - 3, slot.centerY + b2, n)) {
							slot.canMove = true;
							slot.centerX -= b2;
						}
					} else if (this.scene.map.getPassability(slot.centerX - 4 + 3, slot.centerY + b2) >= 0
							&& this.canStandAt(slot.centerX - 4 + 3, slot.centerY + b2, n)
							&& this.scene.map.getPassability(slot.centerX + 8, slot.centerY + b2) >= 0
							&& this.canStandAt(slot.centerX + 8, slot.centerY + b2, n)) {
						slot.canMove = true;
						slot.centerX += b2;
					}
				}
			} else {
				slot.canMove = true;
			}
			if (slot.canMove) {
				slot.centerY += b2;
			} else {
				slot.state = -1;
			}
			break;
		}
		case 2: {
			// right
			if (slot.kind != 5 && slot.kind != 6) {
				// Mirror of the left case, with the leading edge at x = centerX + 7 + step.
				if (this.scene.map.getPassability(slot.centerX + 8 - 1 + b2, slot.centerY - 5) >= 0
						&& this.canStandAt(slot.centerX + 8 - 1 + b2, slot.centerY - 5, n)) {
					if (this.scene.map.getPassability(slot.centerX + 8 - 1 + b2, slot.centerY) >= 0
							&& this.canStandAt(slot.centerX + 8 - 1 + b2, slot.centerY, n)) {
						slot.canMove = true;
					} else if (this.scene.map.getPassability(slot.centerX + 8 - 1 + b2, slot.centerY - 1) >= 0
							&& this.canStandAt(slot.centerX + 8 - 1 + b2, slot.centerY - 1, n)) {
						slot.canMove = true;
						slot.centerY -= 2;
					}
				} else if (this.scene.map.getPassability(slot.centerX + 8 - 1 + b2, slot.centerY - 3) >= 0
						&& this.canStandAt(slot.centerX + 8 - 1 + b2, slot.centerY - 3, n)
						&& this.scene.map.getPassability(slot.centerX + 8 - 1 + b2, slot.centerY) >= 0
						&& this.canStandAt(slot.centerX + 8 - 1 + b2, slot.centerY, n)) {
					slot.canMove = true;
					slot.centerY += 2;
				}
			} else {
				slot.canMove = true;
			}
			if (slot.canMove) {
				slot.centerX += b2;
			} else {
				slot.state = -1;
			}
			break;
		}
		case 3: {
			// up
			if (slot.kind != 5 && slot.kind != 6) {
				// Like moving down, but the probed row is centerY - 10 - step, the head edge 10 px
				// above the foot.
				if (this.scene.map.getPassability(slot.centerX, slot.centerY - 10 - b2) >= 0
						&& this.canStandAt(slot.centerX, slot.centerY - 10 - b2, n)) {
					if (this.scene.map.getPassability(slot.centerX - 8, slot.centerY - 10 - b2) >= 0
							&& this.canStandAt(slot.centerX - 8, slot.centerY - 10 - b2, n)) {
						if (this.scene.map.getPassability(slot.centerX + 8, slot.centerY - 10 - b2) >= 0
								&& this.canStandAt(slot.centerX + 8, slot.centerY - 10 - b2, n)) {
							slot.canMove = true;
						} else if (this.scene.map.getPassability(slot.centerX + 4 - 3, slot.centerY - 10 - b2) >= 0
								&& this.canStandAt(slot.centerX + 4 - 3, slot.centerY - 10 - b2, n)) {
							slot.canMove = true;
							slot.centerX -= b2;
						}
					} else if (this.scene.map.getPassability(slot.centerX - 4 + 3, slot.centerY - 10 - b2) >= 0
							&& this.canStandAt(slot.centerX - 4 + 3, slot.centerY - 10 - b2, n)
							&& this.scene.map.getPassability(slot.centerX + 8, slot.centerY - 10 - b2) >= 0
							&& this.canStandAt(slot.centerX + 8, slot.centerY - 10 - b2, n)) {
						slot.canMove = true;
						slot.centerX += b2;
					}
				}
			} else {
				slot.canMove = true;
			}
			if (slot.canMove) {
				slot.centerY -= b2;
			} else {
				slot.state = -1;
			}
			break;
		}
		}

		// 玩家踏入传送区域
		if (n == 0) {
			// The trigger is probed just ahead of the player along the facing. Values of 100 or
			// more are portals whose destination sits in auxB and auxC at value - 100: trigger 102
			// uses entry 2. The old position must have had no trigger, so the portal fires only on
			// the step that enters it.
			byte b3 = 0;
			switch (slot.facing) {
			case 0:
				b3 = this.scene.map.getTriggerAt(
						slot.centerX - 5, slot.centerY - 7);
				break;
			case 1:
				b3 = this.scene.map.getTriggerAt(
						slot.centerX, slot.centerY - 2);
				break;
			case 2:
				b3 = this.scene.map.getTriggerAt(
						slot.centerX + 5, slot.centerY - 7);
				break;
			case 3:
				b3 = this.scene.map.getTriggerAt(
						slot.centerX, slot.centerY - 12);
				break;
			}
			if (b3 >= 100 && this.scene.map
					.getTriggerAt(n2, n3 - 7) == -1
					&& GameState.state == 1
					&& GameState.isEnabled()) {
				final PlayerData current = PlayerData.getInstance();
				// hp and mp are saved before leaving, and state 7 with canMove cleared holds the
				// player until the new map arrives.
				current.savedHp = slot.hp;
				current.savedMp = slot.mp;
				final short n17 = (short) (b3 - 100);
				NetSender.sendPortal(current.playerId,
						this.scene.map.map.auxB[n17],
						this.scene.map.map.auxC[n17]);
				GameState.changeState(7);
				slot.canMove = false;
			}
		}
	}

	/**
	 * Works out the last frame index of the current action, then steps the frame. On reaching the
	 * last frame it clears the box and chooses what follows. For skills the overlay length plus
	 * offset takes priority when effectSheet exists: a 5-frame overlay row with offset 3 gives 7.
	 * Failing that come effectSheet's row, then the overlay alone, then the body sheet.
	 */
	private void advanceFrame(final byte n) {
		final Actor slot = SlotTable.getSlot(n);
		if (slot.animating) {
			final PlayerData current = PlayerData.getInstance();
			// 当前动作的最后一帧
			this.attackFrame = 0;
			if (slot.state >= 6 && slot.state <= 9) {
				if (this.effectSheet != null) {
					if (this.overlaySheets[current.activeIndex] != null) {
						if (this.overlaySheets[current.activeIndex].animations.length > 1) {
							this.attackFrame = (byte) (this.overlaySheets[current.activeIndex].animations[slot.dir].length - 1 + this.unitData[current.activeIndex].offset);
						} else {
							this.attackFrame = (byte) (this.overlaySheets[current.activeIndex].animations[0].length - 1 + this.unitData[current.activeIndex].offset);
						}
					} else if (this.effectSheet.animations.length > 1) {
						this.attackFrame = (byte) (this.effectSheet.animations[slot.dir].length - 1);
					} else {
						this.attackFrame = (byte) (this.effectSheet.animations[0].length - 1);
					}
				} else if (this.overlaySheets[current.activeIndex] != null) {
					if (this.overlaySheets[current.activeIndex].animations.length > 1) {
						this.attackFrame = (byte) (this.overlaySheets[current.activeIndex].animations[slot.dir].length - 1);
					} else {
						this.attackFrame = (byte) (this.overlaySheets[current.activeIndex].animations[0].length - 1);
					}
				} else if (this.sheets[slot.spriteIndex].animations.length > 1) {
					this.attackFrame = (byte) (this.sheets[slot.spriteIndex].animations[slot.dir].length - 1);
				} else {
					this.attackFrame = (byte) (this.sheets[slot.spriteIndex].animations[0].length - 1);
				}
			} else if (slot.kind != 5) {
				if (this.sheets[slot.spriteIndex].animations.length > 1) {
					this.attackFrame = (byte) (this.sheets[slot.spriteIndex].animations[slot.dir].length - 1);
				} else {
					this.attackFrame = (byte) (this.sheets[slot.spriteIndex].animations[0].length - 1);
				}
			}
			// A dead actor (state 44) holds its frame. A noCost player steps by 2 and is held at
			// the end: with last frame 5 it shows 0, 2, 4, 5.
			if (slot.frame < this.attackFrame) {
				if (slot.state == 44) {
					return;
				} else if (this.scene.noCost && n == 0) {
					slot.frame += 2;
					if (slot.frame > this.attackFrame) {
						slot.frame = this.attackFrame;
						return;
					}
				} else {
					slot.frame++;
					return;
				}
			} else {
				// In GameState 5 every action ends in idle, and the map offset saved on frame 0 by
				// drawActorBody is restored to undo the shake.
				slot.frame = 0;
				slot.hitX = 0;
				slot.hitY = 0;
				slot.hitW = 0;
				slot.hitH = 0;
				if (GameState.state == 5) {
					slot.state = -1;
					slot.frame = 0;
					slot.animating = false;
					// 恢复地图位置
					this.scene.map.offsetX = this.scene.map.map.savedScrollX;
					this.scene.map.offsetY = this.scene.map.map.savedScrollY;
				}
				if (slot.state == -1) {
					slot.frame = 0;
					slot.animating = false;
					return;
				}
				// savedState remembers the finished skill so the re-cast test below can compare
				// with it.
				if (slot.state >= 6 && slot.state <= 9) {
					// 技能播放完毕：转为普通攻击或待机
					if (this.unitData[current.activeIndex].kind == 1) {
						slot.savedState = slot.state;
						slot.state = 5;
					} else {
						slot.savedState = slot.state;
						slot.state = -1;
					}
					// 恢复地图位置
					this.scene.map.offsetX = this.scene.map.map.savedScrollX;
					this.scene.map.offsetY = this.scene.map.map.savedScrollY;
					return;
				}
				if (slot.state == 5) {
					// 普通攻击结束后，条件满足时再次释放上一个技能
					if (current.slotTimers[current.activeIndex] >= current.slotValues[current.activeIndex]
							&& slot.mp >= this.unitData[current.activeIndex].cost
							&& slot.savedState == 6 + current.activeIndex) {
						slot.mp -= this.unitData[current.activeIndex].cost;
						slot.state = 6 + current.activeIndex;
						this.updateState(n);
					}
					// Non-player slots idle after each attack and wait 10 calls through stayTimer;
					// the player stays in state 5 and swings again.
					if (n > 0) {
						slot.state = -1;
						slot.animating = false;
						slot.stayTimer = 10;
					}
				}
			}
		}
	}

	/**
	 * Draws one active slot by kind, then resets the clip to the full screen so later drawing is
	 * not cut. The anchor 20 is TOP | LEFT in MIDP Graphics. Kind 3 draws a portrait clipped to
	 * its box, kind 2 a badge with the same id formula as tryAttack, and kind 5 cycles three tile
	 * images only while TeamRoster is active. Kind -1 shows the dead icon only for the player or
	 * in GameState 5.
	 */
	public final void drawActor(final byte b,
			final Graphics graphics) {
		if (!SlotTable.isActive(b)) {
			return;
		}
		final Actor slot = SlotTable.getSlot(b);
		if (slot.kind == 0 || slot.kind == 1 || slot.kind == 4) {
			drawActorBody(b, slot, graphics);
		} else if (slot.kind == 3) {
			graphics.setClip(slot.screenX, slot.screenY, slot.width,
					slot.height);
			graphics.drawImage(this.scene.map.map.portraits[slot.spriteIndex],
					slot.screenX - slot.drawOffsetX,
					slot.screenY - slot.drawOffsetY, 20);
		} else if (slot.kind == 2) {
			final short n2 = (short) ((b
					- this.scene.map.map.phase - 2)
					* 256 + 4);
			BadgePool.getBadge((byte) slot.spriteIndex)
					.drawAt(graphics, slot.screenX, slot.screenY, n2);
		} else if (slot.kind == 5 && TeamRoster.isActive()) {
			graphics.setClip(0, 0, ScreenSize.width,
					ScreenSize.height);
			graphics.drawImage(this.scene.tileImages[slot.spriteIndex][Fonts.frameCount % 3],
					slot.screenX, slot.screenY, 20);
		} else if (slot.kind == 6) {
			drawSpecial(graphics, slot);
		} else if (slot.kind == -1) {
			if (b == 0 || GameState.state == 5) {
				final short n3 = (short) (slot.screenX + ((slot.width
						- UiImageCache.getDead().getWidth()) >> 1));
				final short n4 = (short) (slot.screenY + slot.height
						- UiImageCache.getDead().getHeight());
				graphics.setClip(n3, n4, 16, 22);
				graphics.drawImage(UiImageCache.getDead(), n3, n4, 20);
			}
		}
		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}

	private void drawActorBody(final byte b,
			final Actor actor, final Graphics graphics) {
		// noCost 模式下玩家闪烁
		if (actor.kind == 0 && this.scene.noCost && Fonts.frameCount % 3 == 0) {
			return;
		}
		// In skill states the overlay is drawn before the body when facing up (3) and after it
		// otherwise, so it appears behind or in front.
		if (actor.state >= 6 && actor.state <= 9) {
			if (actor.facing == 3) {
				this.drawEquipment(graphics, actor);
			}
			if (this.effectSheet != null) {
				final int sheetIndex = actor.sheetIndex;
				final int length = this.effectSheet.frames[sheetIndex].length;
				final short spriteIndex = actor.spriteIndex;
				for (int i = 0; i < length; ++i) {
					// A negative part index asks drawFrame to flip the part, and its absolute
					// value selects the module; parts are placed relative to the bottom-centre
					// anchor.
					final boolean b3 = this.effectSheet.frames[sheetIndex][i][0] < 0;
					actor.partIndex = Math.abs(this.effectSheet.frames[sheetIndex][i][0]);
					actor.partX = actor.screenX + this.effectSheet.frames[sheetIndex][i][1] + (actor.width >> 1);
					actor.partY = actor.screenY + this.effectSheet.frames[sheetIndex][i][2] + actor.height;
					Fonts.drawFrame(graphics,
							this.typeImages[spriteIndex],
							this.effectSheet.modules[actor.partIndex][0],
							this.effectSheet.modules[actor.partIndex][1],
							actor.partX, actor.partY,
							this.effectSheet.modules[actor.partIndex][2],
							this.effectSheet.modules[actor.partIndex][3],
							b3);
				}
			} else {
				this.drawSprite(actor, graphics);
			}
			if (actor.facing != 3) {
				this.drawEquipment(graphics, actor);
			}
			// Frame 0 saves the map offset that advanceFrame restores at the end. In GameState 5
			// the offset then moves 2 px one way on odd frames and back on even ones, shaking the
			// view.
			if (actor.frame == 0) {
				// 记住地图位置
				this.scene.map.map.savedScrollX = (short) this.scene.map.offsetX;
				this.scene.map.map.savedScrollY = (short) this.scene.map.offsetY;
			}
			if (GameState.state == 5) {
				// 震屏
				if (actor.frame % 2 == 1) {
					this.scene.map.offsetX += 2;
					this.scene.map.offsetY += 2;
				} else {
					this.scene.map.offsetX -= 2;
					this.scene.map.offsetY -= 2;
				}
			}
		} else {
			this.drawSprite(actor, graphics);
		}
		// & binds tighter than ||: tags show for the player alone in screen mode 1, for every
		// actor in mode 2, and always in GameState 5.
		if (ScreenSize.mode == 1 & b == 0 || ScreenSize.mode == 2 || GameState.state == 5) {
			drawNameTag(graphics, b);
		}
		if (actor.frozen) {
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
			graphics.drawImage(
					this.ghostImage,
					actor.screenX + ((actor.width - this.ghostImage.getWidth()) >> 1),
					actor.screenY - 20, 20);
		}
		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		// Status 0 and status 1 icons sit side by side 15 px apart, 72 px above the foot; other
		// status slots draw nothing.
		for (byte b2 = 0; b2 < actor.statusActive.length; ++b2) {
			if (actor.statusActive[b2] > 0) {
				if (b2 == 0) {
					graphics.drawImage(
							UiImageCache.getPoison(),
							actor.screenX + b2 * 15,
							actor.screenY + actor.height - 72, 20);
				} else if (b2 == 1) {
					graphics.drawImage(
							UiImageCache.getStun(),
							actor.screenX + b2 * 15,
							actor.screenY + actor.height - 72, 20);
				}
			}
		}
	}

	// 按帧部件绘制精灵
	private void drawSprite(final Actor actor, final Graphics graphics) {
		final short spriteIndex = actor.spriteIndex;
		// A spriteIndex or sheetIndex out of range draws nothing instead of failing.
		if (spriteIndex >= 0 && spriteIndex < this.sheets.length) {
			final SpriteAnimation sheet = this.sheets[spriteIndex];
			if (actor.sheetIndex >= 0 && actor.sheetIndex < sheet.frames.length) {
				final int length = sheet.frames[actor.sheetIndex].length;
				for (int i = 0; i < length; ++i) {
					final boolean b = sheet.frames[actor.sheetIndex][i][0] < 0;
					actor.partIndex = Math
							.abs(sheet.frames[actor.sheetIndex][i][0]);
					actor.partX = actor.screenX
							+ sheet.frames[actor.sheetIndex][i][1]
							+ (actor.width >> 1);
					actor.partY = actor.screenY
							+ sheet.frames[actor.sheetIndex][i][2]
							+ actor.height;
					final short n = sheet.modules[actor.partIndex][0];
					final short n2 = sheet.modules[actor.partIndex][1];
					final short n3 = sheet.modules[actor.partIndex][2];
					final short n4 = sheet.modules[actor.partIndex][3];
					// 死亡时随计时逐步隐藏前面的部件
					if (actor.state != 44 || i >= 10 - actor.waitTimer) {
						Fonts.drawFrame(graphics, this.typeImages[spriteIndex], n,
								n2, actor.partX,
								actor.partY, n3, n4, b);
					}
				}
			}
		}
	}

	/**
	 * Pet kinds 0 and 1 draw as an egg; others draw by facing.
	 */
	private static void drawSpecial(final Graphics graphics, final Actor actor) {
		if (Bag.hasPet()) {
			final byte selection;
			if ((selection = Bag.getPetKind()) == 0 || selection == 1) {
				PetSprites.drawEgg(graphics, actor.screenX,
						actor.screenY);
			} else {
				PetSprites.drawPet(graphics, actor.facing, actor.screenX,
						actor.screenY);
			}
		}
	}

	/**
	 * Drops the slot table, drawOrder and the map-specific sheets and images, then hints a garbage
	 * collection. iconsAlt, digitImages, fontImages and ghostImage are kept. sheets stays
	 * allocated with null entries until start() replaces it.
	 */
	public final void reset() {
		this.drawOrder = null;
		SlotTable.clearAll();
		for (int i = 0; i < this.sheets.length; ++i) {
			if (this.sheets[i] != null) {
				this.sheets[i] = null;
				this.typeImages[i] = null;
			}
		}
		this.effectSheet = null;
		this.overlaySheets = null;
		this.auraSheets = null;
		this.effectImage = null;
		this.iconsNormal = null;
		System.gc();
	}

	// Number of slots drawn in drawOrder order (the scene and the battle set it).
	public short count;

	/**
	 * Narrowed to short, so values above 32767 wrap.
	 */
	public final void setCount(final int n) {
		this.count = (short) n;
	}

	// Back to the sheets the constructor made, ready for the next map.
	public final void start() {
		this.sheets = new SpriteAnimation[6];
		this.typeImages = new Image[6];
		this.cooldown = 1800;
	}

	public final void drawDamageNumbers(final Graphics graphics,
			final Actor actor) {
		// Popup layout: [0] and [1] are icon indexes, with 0 for none; [2] is the value and [3]
		// the mode. Mode 2 shows a percent of maxHp: 10 with maxHp 300 prints 30; mode 3 likewise
		// a percent of maxMp.
		for (byte b = 0; b < actor.popups.length; ++b) {
			// Each row is 4 px higher per index, capped at 5 rows. The text is centred by guessing
			// its width as (length + 2) * 8, two 8 px icon cells plus 8 px per digit: "30" gives
			// 32, so x starts at screenX + (width - 32) / 2. A first icon of 14 hides the number.
			if (actor.popups[b] != null) {
				final String s;
				if (actor.popups[b][3] == 2) {
					s = String.valueOf(actor.popups[b][2]
							* actor.maxHp / 100);
				} else if (actor.popups[b][3] == 3) {
					s = String.valueOf(actor.popups[b][2]
							* actor.maxMp / 100);
				} else {
					s = String.valueOf(actor.popups[b][2]);
				}
				graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
				if (actor.popups[b][0] != 0) {
					graphics.drawImage(
							this.digitImages[actor.popups[b][0]],
							actor.screenX
									+ ((actor.width - ((s.length() + 2) << 3)) >> 1),
							actor.screenY
									+ actor.height
									- 60
									- (b < 5 ? b : 5) * 4, 20);
				}
				if (actor.popups[b][1] != 0) {
					graphics.drawImage(
							this.digitImages[actor.popups[b][1]],
							actor.screenX
									+ ((actor.width - ((s.length() + 2) << 3)) >> 1)
									+ 8, actor.screenY + actor.height - 60
									- (b < 5 ? b : 5) * 4, 20);
				}
				if (actor.popups[b][0] != 14) {
					Fonts.drawText(
							graphics,
							s,
							actor.screenX
									+ ((actor.width - ((s.length() + 2) << 3)) >> 1)
									+ 16, actor.screenY + actor.height - 60
									- (b < 5 ? b : 5) * 4, s.length(),
							this.fontImages[actor.popups[b][3] % 2], 0, 0, 8,
							8, true);
				}
				// Rows 0 to 2 with no digit icon also show a 25 px icon centred on the actor,
				// except in GameState 5.
				if (b < 3 && actor.popups[b][0] == 0
						&& GameState.state != 5) {
					if (actor.usesAltIcon) {
						graphics.drawImage(
								this.iconsAlt[b],
								actor.screenX + ((actor.width - 25) >> 1),
								actor.screenY + ((actor.height - 25) >> 1), 20);
					} else {
						graphics.drawImage(
								this.iconsNormal[b],
								actor.screenX + ((actor.width - 25) >> 1),
								actor.screenY + ((actor.height - 25) >> 1), 20);
					}
				}
			}
		}
	}

	/**
	 * On odd frames every popup row moves one index higher and row 0 empties, so with five rows a
	 * popup is gone after five odd frames.
	 */
	private static void shiftHistory(final Actor actor) {
		if (Fonts.frameCount % 2 > 0) {
			for (byte b = (byte) (actor.popups.length - 2); b >= 0; --b) {
				actor.popups[b + 1] = actor.popups[b];
			}
			actor.popups[0] = null;
		}
	}

	/**
	 * Handles slots 1 to n that are not spawned: counts waitTimer down, then puts the slot back at
	 * its home target in mode 1 with full stats. A hero replaces the monster only when no hero id
	 * is pending, the cooldown has reached 0 and randomInt(4000) gives at least 3900; & evaluates
	 * all three, so the roll happens every time. Nothing happens while GameState3 is visible or
	 * paused.
	 */
	public final void respawnActors(final short n) {
		if (!GameState3.isVisibleFlag() && !GameState3.isPaused()) {
			for (short n2 = 1; n2 < n + 1; ++n2) {
				final Actor slot;
				if ((slot = SlotTable.getSlot(n2)) != null
						&& !slot.spawned) {
					if (slot.waitTimer > 0) {
						--slot.waitTimer;
					} else {
						slot.clearPath();
						slot.resetMovement(true);
						slot.setCondition(1);
						slot.centerX = slot.targetX;
						slot.centerY = slot.targetY;
						slot.mode = 1;
						// 冷却结束后按概率刷新为英雄
						if (pendingId == -1 & cooldown == 0 & Fonts.randomInt(4000) >= 3900) {
							// The new id and the restarted 1800-update cooldown stop another hero
							// until this one is reported by applyHit or tryHealing.
							this.pendingId = randomId();
							this.cooldown = 1800;
							slot.isHero = true;
							final MonsterInfo slot2 = HeroTable.getSlot(slot.spriteIndex);
							slot.hp = slot.maxHp = slot2.maxHp;
							slot.mp = slot.maxMp = slot2.maxMp;
							slot.name = slot2.name;
							slot.grade = (byte) (slot2.gradeCount - 1);
							NetSender.sendHeroSpawn(PlayerData.getInstance().playerId, GameState.zoneId, this.pendingId);
						} else {
							slot.isHero = false;
							final MonsterInfo slot3 = MonsterTable.getSlotByKey(slot.spriteIndex);
							slot.hp = slot.maxHp = slot3.maxHp;
							slot.mp = slot.maxMp = slot3.maxMp;
							slot.name = slot3.name;
							slot.grade = (byte) (slot3.gradeCount - 1);
						}
					}
				}
			}
		}
	}

	// 技能动画开始帧之后叠加技能特效
	private void drawEquipment(final Graphics graphics, final Actor actor) {
		final PlayerData current;
		// The same offset gate as selectEffectFrame, so equipIndex has been set by the time
		// drawing starts; a null frame draws nothing.
		if (this.overlaySheets[(current = PlayerData.getInstance()).activeIndex] != null && actor.frame >= this.unitData[current.activeIndex].offset) {
			if (this.overlaySheets[current.activeIndex].frames[actor.equipIndex] == null) {
				return;
			}
			final int length = this.overlaySheets[current.activeIndex].frames[actor.equipIndex].length;
			for (int i = 0; i < length; ++i) {
				final boolean b = this.overlaySheets[current.activeIndex].frames[actor.equipIndex][i][0] < 0;
				actor.partIndex = Math.abs(this.overlaySheets[current.activeIndex].frames[actor.equipIndex][i][0]);
				actor.partX = actor.screenX + this.overlaySheets[current.activeIndex].frames[actor.equipIndex][i][1] + (actor.width >> 1);
				actor.partY = actor.screenY + this.overlaySheets[current.activeIndex].frames[actor.equipIndex][i][2] + actor.height;
				Fonts.drawFrame(graphics, this.effectImage, this.overlaySheets[current.activeIndex].modules[actor.partIndex][0], this.overlaySheets[current.activeIndex].modules[actor.partIndex][1], actor.partX, actor.partY, this.overlaySheets[current.activeIndex].modules[actor.partIndex][2], this.overlaySheets[current.activeIndex].modules[actor.partIndex][3], b);
			}
		}
	}

	/**
	 * Holds auraIndex at the sheet's last frame, draws the parts from effectImage, then moves the
	 * aura on by one frame per call.
	 */
	public final void drawAura(final Graphics graphics, final Actor actor) {
		if (this.auraSheets[PlayerData.getInstance().activeIndex] != null) {
			final SpriteAnimation auraSheets = this.auraSheets[PlayerData.getInstance().activeIndex];
			int auraIndex = actor.auraIndex;
			if (auraIndex >= auraSheets.frames.length) {
				auraIndex = auraSheets.frames.length - 1;
			}
			final int length = auraSheets.frames[auraIndex].length;
			for (int i = 0; i < length; ++i) {
				final boolean b = auraSheets.frames[auraIndex][i][0] < 0;
				actor.partIndex = Math.abs(auraSheets.frames[auraIndex][i][0]);
				actor.partX = actor.screenX + auraSheets.frames[auraIndex][i][1] + (actor.width >> 1);
				actor.partY = actor.screenY + auraSheets.frames[auraIndex][i][2] + actor.height;
				Fonts.drawFrame(graphics, this.effectImage, auraSheets.modules[actor.partIndex][0], auraSheets.modules[actor.partIndex][1], actor.partX, actor.partY, auraSheets.modules[actor.partIndex][2], auraSheets.modules[actor.partIndex][3], b);
			}
			this.advanceAura(actor);
		}
	}

	/**
	 * Steps through row 0 and stops after its last frame: a four-frame row shows 0 to 3 and then
	 * switches the aura off. In GameState 5 the aura sheets are dropped as well.
	 */
	private void advanceAura(final Actor actor) {
		final byte n = (byte) (this.auraSheets[PlayerData.getInstance().activeIndex].animations[0].length - 1);
		if (actor.auraFrame < n) {
			++actor.auraFrame;
		} else {
			actor.auraOn = false;
			actor.auraFrame = 0;
			if (GameState.state == 5) {
				this.auraSheets = null;
			}
		}
	}

	/**
	 * The label, padded with spaces, goes one font line above the name, 60 px above the foot, and
	 * never in GameState 5. The name colour is fixed for kind 2 and in GameState 5. The player's
	 * colour depends on GameState3's mode, and other actors use slot.color. Kind 1 monsters show
	 * no name.
	 */
	private static void drawNameTag(final Graphics graphics, final short n) {
		if (!SlotTable.isActive(n)) {
			return;
		}
		final Actor slot = SlotTable.getSlot(n);
		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		if (GameState.state != 5 && slot.label != null && slot.label.length() > 0) {
			graphics.setColor(255, 0, 255);
			final String string = new StringBuffer(" ").append(slot.label).append(" ").toString();
			graphics.drawString(string, slot.screenX + ((slot.width - Fonts.font.stringWidth(string)) >> 1), slot.screenY + slot.height - 60 - Fonts.font.getHeight(), 20);
		}
		if (slot.kind == 2) {
			graphics.setColor(12779744);
		} else if (GameState.state != 5) {
			if (n == 0) {
				if (GameState3.isSecondMode()) {
					graphics.setColor(16711680);
				} else {
					graphics.setColor(2228283);
				}
			} else {
				graphics.setColor(slot.color);
			}
		} else {
			graphics.setColor(16230714);
		}
		if (slot.kind != 1 && slot.name != null) {
			graphics.drawString(slot.name, slot.screenX + ((slot.width - Fonts.font.stringWidth(slot.name)) >> 1), slot.screenY + slot.height - 60, 20);
		}
	}

	/**
	 * Only the player (kind 0) is blocked by other actors, and only by slots 0 to zone + phase.
	 * Kinds -1, 3 and 4 never block. The blocking area is the other actor's lower half, narrowed 5
	 * px on each side: width 32 at centerX 100 blocks x strictly between 89 and 111.
	 */
	private boolean canStandAt(final int n, final int n2, final short n3) {
		final Actor slot = SlotTable.getSlot(n3);
		final byte n4 = (byte) (this.scene.zone + 1 + this.scene.map.map.phase);
		for (short n5 = 0; n5 < n4; ++n5) {
			if (SlotTable.isActive(n5)) {
				final Actor slot2 = SlotTable.getSlot(n5);
				if (n3 != n5) {
					if (slot2.kind != -1 && slot2.kind != 3
							&& slot2.kind != 4 && slot.kind == 0 && n > slot2.centerX - (slot2.width >> 1) + 5 && n < slot2.centerX + (slot2.width >> 1) - 5 && n2 > slot2.centerY - (slot2.height >> 1) && n2 < slot2.centerY) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Ticks statuses when frameCount % 10 is 5. Status 0 deals poisonDamage on each tick and adds
	 * it to totalDamage. A status with 3 ticks left deals damage three times and is cleared on the
	 * fourth tick; hp below 0 is not handled here.
	 */
	private static void updateRegenOf(final byte n) {
		final Actor slot = SlotTable.getSlot(n);
		if (Fonts.frameCount % 10 == 5) {
			for (byte b = 0; b < slot.statusActive.length; ++b) {
				if (slot.statusLeft[b] <= 0) {
					slot.statusActive[b] = 0;
				} else {
					--slot.statusLeft[b];
					// 0 号状态持续扣血
					if (b == 0) {
						slot.hp -= slot.poisonDamage;
						slot.totalDamage += slot.poisonDamage;
						// 伤害数字入队
						if (slot.popups[0] != null) {
							for (byte b2 = 3; b2 >= 0; --b2) {
								slot.popups[b2 + 1] = slot.popups[b2];
							}
						}
						slot.popups[0] = Fonts.loadEffect((byte) 1, slot.poisonDamage, (byte) 1, false);
					}
				}
			}
		}
	}


	/**
	 * Sets the aura flag on every active slot.
	 */
	public static void setAllEnabled(final boolean b) {
		for (int i = 0; i < SlotTable.getCount(); ++i) {
			if (SlotTable.isActive(i)) {
				SlotTable.getSlot(i).auraOn = b;
			}
		}
	}

	public final byte getLastIndex() {
		// Matches the end of the tryAttack and tryHealing scans, which stop before typeId.
		return (byte) (this.scene.map.map.typeId - 1);
	}

	public static byte getFirstIndex() {
		return 1;
	}

	public final byte getBossIndex() {
		// Slot ranges follow the map's phase and mode counts: with phase 5 and mode 2 the start is
		// 6, this index 8 and the end 10.
		return (byte) (this.scene.map.map.phase + 2
				+ 1);
	}

	public final byte getEndIndex() {
		return (byte) (this.scene.map.map.phase
				+ this.scene.map.map.mode + 2 + 1);
	}

	public final byte getStartIndex() {
		return (byte) (this.scene.map.map.phase + 1);
	}

	private static short randomId() {
		// Adding 1 keeps a zero roll from giving 0 and keeps the id clear of the -1 no-hero value.
		int n2 = (1 + Fonts.randomInt(32764));
		return (short) n2;
	}
}
