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
			SplashCanvas cs = new SplashCanvas(this);
			cs.startThread();
			startCount++;
		} else {
			initGame();
		}
	}
	public void pauseApp() {
		game.paused = false;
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

	public void bindInstance() {
		setInstance();
	}

	public void ensureGame() {
		initGame();
	}

}
