/*
 * Keeps at most one MMAPI Player open. play closes the previous one before creating the next, and
 * stop closes and forgets it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI or WAV resource at a time through MMAPI. Callers check enabled before play.
 */
public final class MusicPlayer {
	public boolean enabled = true;
	private Player player;

	/**
	 * Stops the current sound and starts resource, loopCount times (-1 loops for ever). A player
	 * that fails to start is skipped.
	 */
	public void play(String resource, int loopCount) {
		// Closing the old player first keeps only one open.
		this.stop();
		try {
			this.player = Manager.createPlayer(this.getClass().getResourceAsStream(resource),
					resource.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
			this.player.realize();
			this.player.setLoopCount(loopCount);
			this.player.start();
		} catch (Exception error) {
			ImageCache.logError(error);
			// A player that failed part way is closed and cleared, so the next play starts fresh.
			this.stop();
		}
	}

	public void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}
}
