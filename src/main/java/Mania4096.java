/*
 * Entry point: on the first startApp only, it builds the game canvas, shows it and starts a thread
 * running the canvas repaint loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Mania4096 extends MIDlet {
	private GameCanvas2 game;
	private boolean started;

	public final void startApp() {
		try {
			// The started flag keeps a resumed startApp from building a second canvas and thread.
			if (!started) {
				game = new GameCanvas2(this);
				Display.getDisplay(this).setCurrent(game);
				Thread thread = new Thread(game);
				thread.start();
				started = true;
			}
		} catch (Exception exception) {
		}
	}

	protected final void pauseApp() {
		try {
			// Sounds are stopped on pause only during play, state 3.
			if (GameConfig.gameState == 3) {
				game.stopSounds();
			}
		} catch (Exception exception) {
		}
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
