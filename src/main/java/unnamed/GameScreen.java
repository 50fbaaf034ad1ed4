/*
 * Hosts the cycle between a menu and a game. initScene reads layout numbers from a config text
 * inside a resource pack, builds a PlayerProgress and restores save record 0. nextScene then moves
 * between a GameScene menu, TextPanel pages and this screen itself. While this screen is the
 * current scene it runs a GameLoop that the subclass makes through createLoop: setSize starts that
 * loop on its own thread, and keys, painting and update are handed straight to it. The static
 * accessors let other classes read and change the screen's fields, so initScene must run before
 * they are used.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class GameScreen extends GameMidlet implements Scene {

	private int menubarY;
	private int menubarHeight;
	private int gameCount;
	private int tokenX;
	private int tokenY;
	private int arrowWidth;
	/**
	 * Holds a pair of slots per menu item, filled by initScene: the even slot is the item's x
	 * start and the odd slot its width.
	 */
	private int[] itemWidths;
	private boolean soundOn;
	private boolean finished;
	private int selection;
	private boolean quitting;
	
	private Bitmap[] images;
	private PlayerProgress progress;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Holds the current scene of the nextScene cycle; it is null before the first call and after
	 * any failure.
	 */
	private Scene scene;
	
	private GameLoop loop;
	private Thread thread;
	private static final String[] imageFiles = new String[]{"00.png", "01.png", "08.png", "t0.png"};
	private static final String[] configFiles = new String[] {"0m0.png", "0m1.png", "config.txt"};

	public GameScreen(int interval) {
		super(interval);
	}

	public final void initScene() {
		Object[] data;
		try {
			this.images = new Bitmap[2];
			data = GameMidlet.loadResources("/0.bin", configFiles);
			this.images[0] = ((Bitmap)data[0]);
			this.images[1] = ((Bitmap)data[1]);
			String config = (String)data[2];
			data = null;
			this.menubarY = GameMidlet.getIntValue(config, "MENUBAR_Y");
			this.menubarHeight = GameMidlet.getIntValue(config, "MENUBAR_HEIGHT");
			this.gameCount = GameMidlet.getIntValue(config, "GAMES");
			// Holds two slots for each of gameCount+5 items, so 3 games give 16 slots.
			this.itemWidths = new int[(this.gameCount+5)<<1];
			this.arrowWidth = (GameMidlet.getIntValue(config, "ARROW_WIDTH"));
			// Items start after two arrow widths, and each next item starts where the previous one
			// ends; with ARROW_WIDTH 10 and item widths 30 and 40 the array begins 20, 30, 50, 40.
			int current = this.arrowWidth<<1;
			for(int i=0;i<this.gameCount+5;i++){
				itemWidths[(i<<1)] = current;
				itemWidths[(i<<1)+1] = GameMidlet.getIntValue(config, ("ITEM_"+(i+1)+"_WIDTH"));
				current += itemWidths[(i<<1)+1];
			}
			this.tokenX = GameMidlet.getIntValue(config, "TOKEN_X");
			this.tokenY = GameMidlet.getIntValue(config, "TOKEN_Y");
			this.progress = new PlayerProgress(this);
			this.progress.barX = GameMidlet.getIntValue(config, "MANABAR_X");
			this.progress.barY = GameMidlet.getIntValue(config, "MANABAR_Y");
			this.progress.barHeight = GameMidlet.getIntValue(config, "MANABAR_HEIGHT");
			this.progress.barFillWidth = GameMidlet.getIntValue(config, "MANABAR_FILL_WIDTH");
			// A missing or unreadable save record is ignored, so a first run still starts with
			// fresh progress.
			try {
				this.loadRecord(0);
			} catch (Exception e) {}
			// Applies whatever soundOn holds after the load attempt, which is false if nothing set
			// it.
			GameMidlet.setSoundEnabled(this.soundOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets quitting before saving so the flag holds even if saving fails; a failed save is printed
	 * and the app quits all the same.
	 */
	private final void endGame() {
		this.quitting = true;
		try {
			saveRecord(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameMidlet.quit();
	}
	
	/**
	 * The first call, and any return from a game or a text page, opens the menu with its cursor on
	 * the selected index stored in progress.
	 */
	public final Scene nextScene() {
		if(this.scene == null){
			this.scene = new GameScene(this);
			GameScene.setCursor((GameScene)scene, PlayerProgress.getSelectedIndex(progress));
			return this.scene;
		} else if(this.scene instanceof GameScene) {
			int cursor = GameScene.getCursor((GameScene)scene);
			// A menu cursor equal to gameCount opens the token page, which shows the four unlock
			// counts from progress.
			if(cursor == gameCount+1-1){
				try{
					TextPanel panel = new TextPanel();
					panel.loadText("\r\n{fc:ffcc00}{sc:996600}MY TOKENS\r\n{fc:ffffff}{sc:808080}\r\n<t0.png>\r\nX"+PlayerProgress.getUnlockCounts(progress)[0]+"\r\n<t1.png>\r\nX"+PlayerProgress.getUnlockCounts(progress)[1]+"\r\n<t2.png>\r\nX"+PlayerProgress.getUnlockCounts(progress)[2]+"\r\n<t3.png>\r\nX"+PlayerProgress.getUnlockCounts(progress)[3]+"\r\n", "/0.bin");
					scene = panel;
					return scene;
				} catch(Exception e) {
					e.printStackTrace();
					// Clearing scene makes the next call start over with a fresh menu, as on the
					// first call.
					scene = null;
					return null;
				}
			} else if(cursor == gameCount+4-1){
				try {
					TextPanel panel = new TextPanel();
					panel.loadText(new String(GameMidlet.readResource("/tutorial.txt")), "/0.bin");
					scene = panel;
					return scene;
				} catch (Exception e) {
					e.printStackTrace();
					scene = null;
					return null;
				} 
			}
			// The choice is stored before createLoop, so both the new loop and the next menu see
			// it.
			PlayerProgress.setSelectedIndex(progress, cursor);
			loop = createLoop(progress);
			// A subclass can turn the choice down by returning null, which ends the cycle here.
			if(loop == null){
				scene = null;
				return null;
			}
			// Returning this makes this screen the active scene; its loop only starts once setSize
			// is called.
			scene = this;
			return this;
		} else if(scene instanceof GameScreen || scene instanceof TextPanel) {
			scene = new GameScene(this);
			GameScene.setCursor((GameScene)scene, PlayerProgress.getSelectedIndex(progress));
			return scene;
		} else {
			scene = null;
			return null;
		}
	}
	
	/**
	 * Stores the screen size, then starts the loop created in nextScene on a low priority thread.
	 */
	public final void setSize(int width, int height){
		PlayerProgress.setWidth(this.progress, width);
		PlayerProgress.setHeight(this.progress, height);
		thread = new Thread(loop);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Stops the loop but does not wait for its thread; the reference is simply dropped.
	 */
	public final void release() {
		loop.stop();
		this.thread = null;
	}

	public final void keyPressed(int arg0) {
		loop.onKeyPress(arg0);
	}

	public final void keyReleased(int arg0) {
		loop.onKeyRelease(arg0);
	}

	public final void paint(GraphicsContext painter) {
		loop.draw(painter);
	}

	/**
	 * Passes on the loop's own result; the paddle loop keeps returning true until its match is
	 * finished.
	 */
	public final boolean update() {
		return loop.isDone();
	}
	
	public abstract GameLoop createLoop(PlayerProgress progress);
	
	public abstract String[] getCodes();

	public final void setPaused(boolean arg0) {
		if(progress != null)progress.setRunning(true);
	}

	public final void readState(DataInputStream input) {
		PlayerProgress.readStateOf(progress, input);
	}

	public final void writeState(DataOutputStream output) {
		PlayerProgress.writeStateOf(progress, output);
	}

	/* static accessors */
	public static int getGameCount(GameScreen screen) {
		return screen.gameCount;
	}

	public static void setSoundOn(GameScreen screen, boolean given) {
		screen.soundOn = given;
	}

	public static boolean isFinished(GameScreen screen) {
		return screen.finished;
	}

	public static void setFinished(GameScreen screen, boolean finished) {
		screen.finished = finished;
	}

	public static Bitmap[] getImages(GameScreen screen) {
		return screen.images;
	}

	public static boolean isSoundOn(GameScreen screen) {
		return screen.soundOn;
	}

	public static void setScreenWidth(GameScreen screen, int screenWidth) {
		screen.screenWidth = screenWidth;
	}

	public static void setScreenHeight(GameScreen screen, int screenHeight) {
		screen.screenHeight = screenHeight;
	}

	public static String[] getImageFiles() {
		return imageFiles;
	}

	public static int getScreenWidth(GameScreen screen) {
		return screen.screenWidth;
	}

	public static int getScreenHeight(GameScreen screen) {
		return screen.screenHeight;
	}

	public static PlayerProgress getProgress(GameScreen screen) {
		return screen.progress;
	}

	/**
	 * Returns the array itself, so writes by a caller change this screen's layout.
	 */
	public static int[] getItemWidths(GameScreen screen) {
		return screen.itemWidths;
	}

	public static int getSelection(GameScreen screen) {
		return screen.selection;
	}

	public static void setSelection(GameScreen screen, int selection) {
		screen.selection = selection;
	}

	public static int getMenubarY(GameScreen screen) {
		return screen.menubarY;
	}

	public static int getMenubarHeight(GameScreen screen) {
		return screen.menubarHeight;
	}

	public static int getArrowWidth(GameScreen screen) {
		return screen.arrowWidth;
	}

	public static int getTokenX(GameScreen screen) {
		return screen.tokenX;
	}

	public static int getTokenY(GameScreen screen) {
		return screen.tokenY;
	}

	public static void endGameOf(GameScreen screen) {
		screen.endGame();
	}
}
