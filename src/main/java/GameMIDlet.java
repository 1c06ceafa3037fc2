/*
 * MIDlet lifecycle entry point: the first startApp builds one MainCanvas, shows it and starts the
 * game, while shutdown stops it and clears both screen references before telling the platform it
 * is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
   	public static GameMIDlet instance;
    public static MainCanvas currentScreen;

	private MainCanvas screen;

	public GameMIDlet() {
		instance = this;
        currentScreen = this.screen;
	}

	public final void startApp() {

		// Later startApp calls reuse the existing canvas instead of building a new one.
		if (screen == null) {
			screen = new MainCanvas();
            currentScreen = screen;
			Display.getDisplay(this).setCurrent(screen);
			screen.startGame();
		}
	}

   	public final void pauseApp() {
	}
    
	public final void destroyApp(boolean unconditional) {
		shutdown();
	}

	public final void shutdown() {

		if (screen != null) screen.stopGame();
		// Clears the static alias so other code sees no current screen.
		currentScreen = null;
		screen = null;
		System.gc();
		notifyDestroyed();
	}

	public static GameMIDlet getInstance() {
		return instance;
	}
}
