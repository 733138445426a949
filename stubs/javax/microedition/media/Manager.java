// Stand-in for the handset's AMR playback, which MicroEmulator lacks: the players it hands out
// go through realize, prefetch, start and stop but play nothing. Test classpath only, not in the MIDlet jar.
package javax.microedition.media;

import java.io.InputStream;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {
	/**
	 * The stream is ignored here, unlike MMAPI, which reads it.
	 */
	public static Player createPlayer(InputStream stream, final String type) {
		return new BasicPlayer() {
			public void close() {
				setState(CLOSED);
			}

			public String getContentType() {
				return type;
			}

			public Control[] getControls() {
				return new Control[0];
			}

			public Control getControl(String controlType) {
				return null;
			}
		};
	}
}
