package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Notice about the player's pet (GameState state 10). GameState opens it over the current screen
 * as soon as the reply handler has set a prompt; closing it returns to the previous state.
 */
public final class PetMenu {
    private static String prompt;

    public GameState game;

    public static boolean isAvailable() {
        return prompt != null;
    }

    public static void setPrompt(String text) {
        prompt = text;
    }

    public final void open() {
        WindowUi.setupTextList(prompt);
    }

    public final void enter() {
        GameLoop.needsRepaint = true;
    }

    public final void handleKey(int key) {
        if (WindowUi.handleKey(key)) {
            prompt = null;
            GameState.changeState(GameState.previousState);
        }
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        WindowUi.drawTextList(g);
    }

    /**
     * The pet's sprites draw nothing until loaded; they are loaded once a pet is out.
     */
    public final void tick() {
        if (Bag.hasPet()) {
            PetSprites.loadPet();
            PetSprites.loadEgg();
        }
    }
}
