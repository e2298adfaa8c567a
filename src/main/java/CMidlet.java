import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
	public static CMidlet instance;
	public static GameCanvas game;
	public static int startCount = 0;

	public CMidlet() {
	}
	public void startApp() {
		// First start shows the splash screen, later starts resume the game
		if (startCount == 0) {
			SplashCanvas splash = new SplashCanvas(this);
			splash.startThread();
			startCount++;
		} else if (instance != null) {
			// The splash binds the instance as it ends; a resume before that leaves the game to it.
			initGame();
			game.paused = false;
		}
	}
	public void pauseApp() {
		// The host may pause while the splash shows, before the game exists.
		if (game != null) {
			game.paused = true;
		}
		notifyPaused();
	}
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void setInstance() {
		instance = this;
	}
	public void initGame() {
		if (game == null) {
			game = new GameCanvas();
			game.startGame();
		}
	}

}
