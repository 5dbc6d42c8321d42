package unnamed;

import com.morefuntek.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Map loading (GameState state 6): after entering the game, a battle, a portal or a transport
 * item. update does one job per frame and advances step; at step 9 the map state begins.
 */
public final class GameFlow {
    public static int step;

    private GameState game;

    public GameFlow(GameState game) {
        this.game = game;
    }

    public final void onEnter() {
        step = 0;
    }

    public final void update() {
        GameScene scene = game.scene;
        switch (step) {
            case 0:
                if (Tumo2MIDlet.display.getCurrent() != GameLoop.display) {
                    Tumo2MIDlet.display.setCurrent(GameLoop.display);
                }
                break;
            case 1:
                scene.reset();
                scene.drawer.start();
                System.gc();
                break;
            case 2:
                scene.loadMap();
                PlayerData.getInstance().reloadRequested = false;
                break;
            case 9:
                GameState.setEnabled(true);
                GameState.changeState(1);
                return;
        }
        step++;
        GameLoop.needsRepaint = true;
    }

    /**
     * A progress bar over the loading frame, filled by step / 9.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        int x = ScreenSize.width - UiImageCache.getLoadFrame().getWidth() >> 1;
        g.drawImage(UiImageCache.getLoadFrame(), x, ScreenSize.height - 50, 20);
        x = ScreenSize.width - UiImageCache.getLoadIcon().getWidth() >> 1;
        g.setClip(x, ScreenSize.height - 45, step * UiImageCache.getLoadIcon().getWidth() / 9, 4);
        g.drawImage(UiImageCache.getLoadIcon(), x, ScreenSize.height - 45, 20);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
    }
}
