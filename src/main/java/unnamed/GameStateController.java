/*
 * Drives the front-end screens through one integer state shared as a static field. changeState
 * saves the old state as previousState, stores the new one, and sets GameLoop flags for setup and,
 * for most states, a repaint. updateState runs per-state setup: it loads images and picks the
 * RegistrationForm scene's subState. onTick advances logic, paintState draws and handleKeyPress
 * routes keys, and most states hand these to the shared scene. The flow starts at splash state 1,
 * goes to the low-memory notice 99 or straight to title state 14, and from there reaches the menu
 * and login states.
 */
package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameStateController {
	private Image splashImage;
	private Image optionsImage;
	private Image pressImage;
	private String helpText;
	/**
	 * Copied from menuCursor when a menu entry is confirmed; set to -1 each time state 2 is set
	 * up.
	 */
	public static byte selectedOption;
	/**
	 * Wraps between menuMinIndex and menuMaxIndex, so the menu has six entries, 0 to 5, each
	 * mapped to an action in handleKeyPress.
	 */
	private byte menuCursor;
	private byte menuMinIndex = 0;
	private byte menuMaxIndex = 5;
	public static int state;
	public static int previousState;
	private boolean popupShown = false;
	public static boolean resetRequested = false;
	/**
	 * Shared by most states for logic, drawing and key handling; fields set on it here (subState,
	 * phone, password, login flags) steer what it shows.
	 */
	private RegistrationForm scene = RegistrationForm.getInstance();
	public static boolean wapPromptShown = false;
	public static boolean downloadPromptShown = false;
	public static boolean infoPopupShown = false;

	/**
	 * Starts on splash state 1; when fonts are already loaded, the scene's phone and password are
	 * prefilled from stored values.
	 */
	public GameStateController() {
		state = 1;
		GameState.state = 0;
		if(Fonts.isLoaded()) {
			this.scene.phone = RegistrationForm.contactPhone;
			this.scene.password = this.scene.savedPassword;
		}
	}

	public final void updateState() {
		// Splash, state 3 and the memory notice keep the scene as it is; every other state
		// re-prepares it and restarts its animation at frame 0.
		if(state != 1 && state != 3 && state != 99) {
			this.scene.prepareScreen();
			this.scene.animFrame = 0;
			this.scene.animating = true;
		}

		switch(state) {
			case 1:
				this.splashImage = Fonts.loadImage(0);
				break;
			case 2:
				RequestStatus.pending = false;
				this.optionsImage = null;
				this.scene.subState = 0;
				selectedOption = -1;
				this.menuCursor = 0;
				break;
			case 4:
				this.scene.subState = 3;
				break;
			case 5:
				this.scene.subState = 2;
				break;
			case 6:
				this.scene.subState = 12;
				if(this.helpText == null) {
					this.helpText = DataFiles.getInstance().readText("txt/help.txt");
				}

				WindowUi.showDialog("", this.helpText);
				break;
			case 7:
				// The sound and proxy flags give four subStates, e.g. sound on with no proxy
				// selects 9 and sound off with a proxy selects 11.
				if(Music.soundEnabled && ConfigStore.useProxy) {
					this.scene.subState = 8;
				} else if(Music.soundEnabled && !ConfigStore.useProxy) {
					this.scene.subState = 9;
				} else if(!Music.soundEnabled && ConfigStore.useProxy) {
					this.scene.subState = 11;
				} else if(!Music.soundEnabled && !ConfigStore.useProxy) {
					this.scene.subState = 10;
				}

				// Set by the key combination on the title screen, so the cursor starts at the
				// first entry.
				if(resetRequested) {
					this.menuCursor = 0;
				}
			case 3:
			default:
				break;
			case 8:
				this.scene.subState = 1;
				break;
			case 9:
				this.scene.subState = 5;
				break;
			case 10:
				this.scene.subState = 4;
				break;
			// Title screen setup: sets the server URL, starts track 0, restarts the frame counter,
			// drops the splash image and loads the two title images, which onTick and paintState
			// wait for.
			case 14:
				NetSender.setUrl("http://game-server.example:11110");
				RequestStatus.pending = false;
				Music.play(0);
				Fonts.frameCount = 0;
				this.splashImage = null;
				this.optionsImage = Fonts.loadImage(1);
				this.pressImage = Fonts.loadImage("press");
		}

		GameLoop.needsRepaint = true;
	}

	public final void onTick() {
		// Two or more failed requests show an alert, return to the title, disable the sender and
		// reset the count, so the next tick does not repeat this.
		if(RequestStatus.getFailCount() >= 2) {
			Tumo2MIDlet.display.setCurrent(this.scene.showAlert("Информация", "Плохая связь, попробуйте ещё раз", AlertType.INFO, 2000), GameLoop.display);
			changeState(14);
			NetSender.setEnabled(false, PlayerData.getInstance().playerId);
			RequestStatus.setFailCount((byte)0);
		}

		switch(state) {
			case 1:
				// frameCount is reset by changeState, so the splash lasts just over 40 ticks; the
				// title needs both at least 300000 free and 700000 total bytes, so for example
				// 250000 free leads to state 99.
				if(Fonts.frameCount > 40) {
					if(Runtime.getRuntime().freeMemory() >= 300000L && Runtime.getRuntime().totalMemory() >= 700000L) {
						changeState(14);
					} else {
						changeState(99);
					}
					return;
				}
				break;
			case 2:
				this.scene.updateLogic();
				return;
			case 3:
				this.scene.updateLogic();
				return;
			case 4:
				this.scene.updateLogic();
				return;
			case 5:
				this.scene.updateLogic();
				return;
			case 6:
				this.scene.updateLogic();
				return;
			case 7:
				this.scene.updateLogic();
				return;
			case 8:
				this.scene.updateLogic();
				return;
			case 9:
				this.scene.updateLogic();
				return;
			case 10:
				this.scene.updateLogic();
				return;
			case 11:
				this.scene.updateLogic();
				return;
			case 12:
				this.scene.updateLogic();
				return;
			case 14:
				if(this.optionsImage != null && this.pressImage != null) {
					this.scene.updateLogic();
					return;
				}

				return;
			case 17:
				this.scene.updateLogic();
				return;
			case 99:
				// The low-memory notice stays for just over 20 ticks, then the title screen opens
				// anyway.
				if(Fonts.frameCount > 20) {
					changeState(14);
					return;
				}
				break;
			default:
				break;
		}

	}

	public final void paintState(Graphics g) {
	 if(GameLoop.running) {
	  switch(state) {
	   case 1:
	    if(this.splashImage == null) {
	     return;
	    }
	    g.setColor(0);
	    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
	    Fonts.drawImage(g, this.splashImage);
	    return;
	   case 2:
	    this.scene.drawScreen(g);
	    if(this.scene.pointerImage != null) {
	     g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	     // Rows are 31 pixels apart from y 60 and use cursor modulo 4, so cursor 5 draws at 60 +
	     // 31 * 1 = 91, the same row as entry 1.
	     g.drawImage(this.scene.pointerImage, 40, 60 + 31 * (this.menuCursor % 4), 20);
	    }
	    if(this.popupShown) {
	     WindowUi.drawTextList(g);
	    }
	    break;
	   case 3:
	    this.scene.drawScreen(g);
	    break;
	   case 4:
	    this.scene.drawScreen(g);
	    return;
	   case 5:
	    this.scene.drawScreen(g);
	    return;
	   case 6:
	    this.scene.drawScreen(g);
	    g.setColor(16777215);
	    Fonts.fillRect(g, 0, 0, ScreenSize.width, ScreenSize.height, 0, 150);
	    if(this.helpText != null) {
	     WindowUi.drawDialog(g, false);
	    }
	    break;
	   case 7:
	    this.scene.drawScreen(g);
	    return;
	   case 8:
	   case 17:
	    this.scene.drawScreen(g);
	    return;
	   case 9:
	    this.scene.drawScreen(g);
	    return;
	   case 10:
	    this.scene.drawScreen(g);
	    return;
	   case 11:
	    WindowUi.drawWaitScreen(g);
	    return;
	   case 14:
	    if(this.optionsImage == null || this.pressImage == null) {
	     return;
	    }
	    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
	    g.drawImage(this.optionsImage, 0, 0, 20);
	    g.setColor(0xFF0000);
	    // Anchor 33 is HCENTER plus BOTTOM, so the line is centred 25 pixels above the bottom
	    // edge.
	    g.drawString("1 войти 2 опции 3 выход", ScreenSize.width / 2, ScreenSize.height - 25, 33);
	    if(wapPromptShown || downloadPromptShown) {
	     WindowUi.drawConfirm(g);
	    }
	    if(infoPopupShown) {
	     WindowUi.drawTextList(g);
	    }
	    break;
	   case 15:
	    this.scene.drawScreen(g);
	    return;
	   case 99:
	    g.setColor(0);
	    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
	    g.setColor(0xFFFFFF);
	    // Subtraction binds tighter than the shift, so x is (width minus text width) / 2, which
	    // centres the heading.
	    g.drawString("Внимание", ScreenSize.width - Fonts.font.stringWidth("Внимание") >> 1, 20, 20);
	    g.drawString("Недостаток памяти", 32, 60, 20);
	    g.drawString("Нет гарантий, что вы сможете стабильно играть", 2, 80, 20);
	    g.drawString("Закройте лишние приложения", 2, 100, 20);
	    g.drawString("Недостаток памяти", 2, 120, 20);
	  }
	 }
	}

	public final void handleKeyPress(int keyCode) {
	 switch(state) {
	  case 2:
	   if(this.popupShown) {
	    if(WindowUi.handleKey(keyCode)) {
	     this.popupShown = false;
	    }
	    return;
	   }
	   // Keys 5 and 21 confirm the entry; 22 opens state 17; 3 moves up and 1 moves down, both
	   // wrapping at the ends.
	   if(keyCode != 5 && keyCode != 21) {
	    if(keyCode == 22) {
	     changeState(17);
	    } else if(keyCode == 3) {
	     --this.menuCursor;
	     if(this.menuCursor < this.menuMinIndex) {
	      this.menuCursor = this.menuMaxIndex;
	     }
	    } else if(keyCode == 1) {
	     ++this.menuCursor;
	     if(this.menuCursor > this.menuMaxIndex) {
	      this.menuCursor = this.menuMinIndex;
	     }
	    }
	   } else {
	    selectedOption = this.menuCursor;
	    switch(selectedOption) {
	     case 0:
	      changeState(3);
	      this.scene.loginSent = false;
	      this.scene.connectStage = 0;
	      break;
	     case 1:
	      changeState(4);
	      break;
	     case 2:
	      changeState(5);
	      break;
	     case 3:
	      changeState(6);
	      break;
	     case 4:
	      changeState(7);
	      break;
	     case 5:
	      // Stops the game loop and returns at once, skipping the subState update and repaint
	      // below.
	      GameLoop.running = false;
	      return;
	    }
	   }
	   // Runs after every key that reaches it, including a confirm: entries 4 and 5 use subState
	   // 6, entries 0 to 3 use 0.
	   if(this.menuCursor > 3) {
	    this.scene.subState = 6;
	    break;
	   }

	   this.scene.subState = 0;
	   break;
	  case 3:
	   this.scene.handleKey(keyCode);
	   break;
	  case 4:
	   this.scene.handleKey(keyCode);
	   break;
	  case 5:
	   this.scene.handleKey(keyCode);
	   break;
	  case 6:
	   this.scene.handleKey(keyCode);
	   break;
	  case 7:
	   this.scene.handleKey(keyCode);
	   break;
	  case 8:
	  case 17:
	   this.scene.handleKey(keyCode);
	   break;
	  case 9:
	   this.scene.handleKey(keyCode);
	   break;
	  case 10:
	   this.scene.handleKey(keyCode);
	   break;
	  case 14:
	   // Overlays are checked in order: link prompt, download prompt, info popup, then plain keys,
	   // so only the topmost one gets the key.
	   if(wapPromptShown) {
	    if(keyCode == 5 || keyCode == 21) {
	     wapPromptShown = false;

	     try {
	      // platformRequest returning true means the platform needs the MIDlet to exit before it
	      // can handle the request, so the loop is stopped.
	      if(GameLoop.midlet.platformRequest("http://wap.portal.example")) {
	       GameLoop.running = false;
	      }
	     } catch (ConnectionNotFoundException e) {
	      e.printStackTrace();
	     }
	     break;
	    }

	    if(keyCode == 22) {
	     wapPromptShown = false;
	    }
	    break;
	   }

	   if(downloadPromptShown) {
	    if(keyCode == 5 || keyCode == 21) {
	     downloadPromptShown = false;

	     try {
	      if(GameLoop.midlet.platformRequest("http://down2.ucweb.com/download.asp?f=sample@partner&url=&title=")) {
	       GameLoop.running = false;
	      }
	     } catch (ConnectionNotFoundException e) {
	      e.printStackTrace();
	     }
	     break;
	    }

	    if(keyCode == 22) {
	     downloadPromptShown = false;
	    }
	    break;
	   }

	   if(infoPopupShown) {
	    if(WindowUi.handleKey(keyCode)) {
	     infoPopupShown = false;
	    }
	    break;
	   } else if(keyCode == 6) {
	    RegistrationForm.loginPhase = 0;
	    if(this.optionsImage != null && this.pressImage != null) {
	     NetSender.setUrl("http://game-server.example:11110");
	     NetSender.checkVersion();
	     changeState(11);
	     this.optionsImage = null;
	     this.splashImage = null;
	     this.pressImage = null;
	    }
	    break;
	   } else {
	    if(keyCode == 8) {
	     GameLoop.running = false;
	     return;
	    }

	    // The single & checks both sides; the reset path needs key 3 together with
	    // GameCanvas.pressedKey 50, then frees the images and opens state 7 with resetRequested
	    // set.
	    if(keyCode == 3 & GameCanvas.pressedKey == 50) {
	     this.optionsImage = null;
	     this.splashImage = null;
	     this.pressImage = null;
	     resetRequested = true;
	     changeState(7);
	    }
	    break;
	   }
	  case 15:
	   this.scene.handleKey(keyCode);
	 }

	 GameLoop.needsRepaint = true;
	}

	/**
	 * Resetting frameCount restarts the tick timers that splash and memory notice count against;
	 * states 12, 13 and 16 clear needsRepaint instead of setting it.
	 */
	public static void changeState(int newState) {
		Fonts.frameCount = 0;
		previousState = state;
		state = newState;
		GameLoop.needsSetup = true;
		if(newState != 12 && newState != 13 && newState != 16) {
			GameLoop.needsRepaint = true;
		} else {
			GameLoop.needsRepaint = false;
		}

	}
}
