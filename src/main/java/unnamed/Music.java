package unnamed;

// Звук и музыка: включатель и текущая мелодия.
public final class Music {
    public static boolean soundEnabled = true;  // звук включён
    public static boolean active;               // мелодия должна играть
    public static int currentTune;              // номер этой мелодии
    private static MidiPlayer player;

    // Переключает звук; при включении снова играет текущая мелодия.
    public static void toggleSound() {
        soundEnabled = !soundEnabled;
        if (soundEnabled) {
            resume(currentTune);
        } else {
            pause();
        }
    }

    // Выбирает мелодию и играет её, если звук включён.
    public static void play(int tune) {
        pause();
        currentTune = tune;
        active = true;
        resume(tune);
    }

    public static void pause() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    public static void resume(int tune) {
        currentTune = tune;
        if (soundEnabled && active && player == null) {
            player = new MidiPlayer("m" + tune + ".mid");
        }
    }
}
