/*
 * Keeps per-game progress for as many games as GameScreen reports: current and best score,
 * completion flags, unlock token counts, and bar geometry that GameLoop reads. Most calls act on
 * the game at the selected index. addPoints drives completion and unlocking, and writeState and
 * readState move the sound setting and best scores through data streams in matching order. The
 * running flag is read and written under a private lock so that it can be shared between threads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PlayerProgress {

	private int selected;
	private int[] unlockCounts;
	private int[] points;
	private int[] maxPoints;
	private boolean[] completed;
	private int width;
	private int height;
	private String[] codes;
	private boolean[] unlocked;
	private int[] codePositions;
	private boolean running;
	private Object lock;
	public int barX;
	public int barY;
	public int barHeight;
	public int barFillWidth;
	public final GameScreen owner;
	
	public PlayerProgress(GameScreen view){
		this.owner = view;
		this.lock = new Object();
		selected = 0;
		points = new int[GameScreen.getGameCount(view)];
		maxPoints = new int[GameScreen.getGameCount(view)];
		completed = new boolean[GameScreen.getGameCount(view)];
		// One extra slot: index 0 is a shared flag, and index i+1 holds the tokens of game i.
		unlockCounts = new int[GameScreen.getGameCount(view)+1];
		GameScreen.setSoundOn(view, true);
	}

	/**
	 * Clamps the score at 0 and raises the best score, capped at 25600; reaching 25600 marks the
	 * game complete. Unless every game's best is at 25600 it returns there. The first time all are
	 * complete, slot 0 becomes 1. On a later completion, if GameScreen is not finished, it adds a
	 * token (capped at 99) and marks GameScreen finished. Example: 25500 plus 200 gives 25700, so
	 * the best becomes 25600 and the current score is clamped to 25600.
	 */
	public final void addPoints(int points) {
		this.points[selected] += points;
		if(this.points[selected] < 0){
			this.points[selected] = 0;
		}
		if(this.points[selected] >= maxPoints[selected]){
			maxPoints[selected] = Math.min(this.points[selected], 25600);
		}
		if(this.points[selected] >= 25600){
			this.points[selected] = 25600;
			completed[selected] = true;
			for(int i=0;i<GameScreen.getGameCount(owner);i++){
				if(maxPoints[i] < 25600){
					return;
				}
			}
			if(unlockCounts[0] == 0){
				unlockCounts[0] = 1;
				return;
			}
			if(!GameScreen.isFinished(owner)){
				unlockCounts[selected+1]++;
				if(unlockCounts[selected+1] > 99){
					unlockCounts[selected+1] = 99;
				}
				GameScreen.setFinished(owner, true);
				return;
			}
		}
	}
	
	/* resets the points of the current selection, then adds the value */
	public final void setPoints(int value) {
		points[selected] = 0;
		addPoints(value);
	}

	public final int getPoints(){
		return points[selected];
	}
	
	public final int getMaxPoints(){
		return maxPoints[selected];
	}
	
	public final boolean isComplete() {
		// 25600 is a full bar, 100 after the shift by 8.
		return maxPoints[selected] >= 25600? true:false;
	}

	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}

	public final boolean[] getUnlocked() {
		return unlocked;
	}
	
	public final int getCurrentIndex(){
		return selected;
	}
	
	public final Bitmap getCurrentImage() {
		// Image 1 is shown once the selected game's best score is full, otherwise image 0.
		return GameScreen.getImages(owner)[isComplete() ? 1 : 0];
	}

	/**
	 * Format: sound setting, slot 0, then per game its token count and best score; readState must
	 * keep this order.
	 */
	private void writeState(DataOutputStream output) {
		try {
			output.writeBoolean(GameScreen.isSoundOn(owner));
			output.writeInt(unlockCounts[0]);
			for(int i=0;i<GameScreen.getGameCount(owner);i++){
				output.writeInt(unlockCounts[i+1]);
				output.writeInt(maxPoints[i]);
			}
		} catch (Throwable blast) {
			// Lets the stream's checked exception leave this method undeclared and unchanged.
			throw rethrow(blast);
		}
	}

	private void readState(DataInputStream input) {
		try {
			GameScreen.setSoundOn(owner, input.readBoolean());
			unlockCounts[0] = input.readInt();
			for(int i=0;i<GameScreen.getGameCount(owner);i++){
				unlockCounts[i+1] = input.readInt();
				maxPoints[i] = input.readInt();
			}
		} catch (Exception e) {
			// On any read failure, the sound setting, tokens and best scores are all zeroed before
			// rethrowing, so partly read data is not kept.
			GameScreen.setSoundOn(owner, false);
			unlockCounts[0] = 0;
			for(int i=0;i<GameScreen.getGameCount(owner);i++){
				unlockCounts[i+1] = 0;
				maxPoints[i] = 0;
			}
			throw rethrow(e);
		}
	}
	
	public final boolean isRunning() {
		synchronized (lock) {
			return running;			
		}
	}	
	
	public final void setRunning(boolean running) {
		synchronized (lock) {
			this.running = running;
		}
	}

	/* static accessors */
	public static void setCodes(PlayerProgress progress, String[] codes) {
		progress.codes = codes;
	}

	public static void setUnlocked(PlayerProgress progress, boolean[] unlocked) {
		progress.unlocked = unlocked;
	}

	public static void setCodePositions(PlayerProgress progress, int[] codePositions) {
		progress.codePositions = codePositions;
	}

	public static int[] getUnlockCounts(PlayerProgress progress) {
		return progress.unlockCounts;
	}

	public static String[] getCodes(PlayerProgress progress) {
		return progress.codes;
	}

	public static int[] getCodePositions(PlayerProgress progress) {
		return progress.codePositions;
	}

	public static boolean[] getUnlockedFlags(PlayerProgress progress) {
		return progress.unlocked;
	}

	public static int getSelectedIndex(PlayerProgress progress) {
		return progress.selected;
	}

	public static void setSelectedIndex(PlayerProgress progress, int selected) {
		progress.selected = selected;
	}

	public static void setWidth(PlayerProgress progress, int width) {
		progress.width = width;
	}

	public static void setHeight(PlayerProgress progress, int height) {
		progress.height = height;
	}

	public static void readStateOf(PlayerProgress progress, DataInputStream input) {
		progress.readState(input);
	}

	public static void writeStateOf(PlayerProgress progress, DataOutputStream output) {
		progress.writeState(output);
	}

	/* rethrows a checked exception without declaring it */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original object is thrown as it is; the
		// declared return type lets callers write "throw rethrow(e)" and end the branch.
		throw (T) thrown;
	}
	
}
