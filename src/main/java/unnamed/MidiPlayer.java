/*
 * Plays a MIDI resource on a loop through the MIDP media API from construction until stop releases
 * the player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
	public Player player;

	public MidiPlayer(String fileName) {
		player = null;
		InputStream inputStream = null;

		try {
			// The path is absolute from the jar root. Any failure closes the stream and is
			// swallowed, which leaves the instance silent.
			inputStream = new ScreenSize().getClass().getResourceAsStream("/" + fileName);
			player = Manager.createPlayer(inputStream, "audio/midi");
			player.prefetch();
			player.setLoopCount(9999);
			player.start();
			inputStream.close();
		} catch (Exception e) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ee) {
			}
		}
	}

	public final void stop() {
		try {
			// The null check makes repeated calls to stop do nothing.
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}

		} catch (MediaException e) {
		}
	}
}
