/*
 * Drives a freshly started program by key presses. With no saved login data, confirming the login
 * menu raises an alert and the program stays on that menu, while the title's '3' key stops the
 * game loop and marks the midlet destroyed. Each test waits on GameStateController.state before
 * pressing keys.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A fresh program (nothing saved yet): quick login refuses, then the title's '3' ends the program. Runs alone, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountQuitTest {
	@Test
	public void a_quickLoginWithNothingSavedIsRefused() throws Exception {
		start();
		waitFor("the title", () -> GameStateController.state == 14);
		press('1');
		waitFor("the area list", () -> GameStateController.state == 17);
		press(FIRE);
		press(FIRE);
		waitFor("the login menu", () -> GameStateController.state == 2);
		press(FIRE);
		assertEquals("Информация логина не доступна, введите точные данные", dismissAlert());
		waitFor("the login menu", () -> GameStateController.state == 2);
		// Two right soft keys back out to the title, which the next wait checks.
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitFor("the title", () -> GameStateController.state == 14);
	}

	@Test
	public void b_titleThreeQuits() throws Exception {
		start();
		waitFor("the title", () -> GameStateController.state == 14);
		press('3');
		waitFor("the loop to stop", () -> !GameLoop.running);
		// The pause gives the shutdown time to reach the midlet's destroyed field after the loop
		// flag drops.
		sleep(500);
		assertTrue((Boolean) field(GameLoop.midlet, "destroyed"));
	}

}
