/*
 * Base for a game mode that is driven as a Runnable. Each run call performs one tick, and any
 * exception is printed instead of escaping to the caller. Subclasses supply the tick, drawing, key
 * handling and completion checks. The base also draws the shared score bar from the PlayerProgress
 * given at construction, and keeps a blink counter across draw calls.
 */
package unnamed;

public abstract class GameLoop implements Runnable {

	private PlayerProgress progress;
	private boolean running;
	private int frameCounter;
	
	public GameLoop(PlayerProgress progress){
		this.progress = progress;
		this.frameCounter = 0;
		this.running = false;
	}

	public final void run() {
		try {
			tick();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void drawBars(GraphicsContext painter) {
		int x = progress.barX;
		int y = progress.barY;
		int width = progress.barFillWidth;
		int height = progress.barHeight;
		// Scores are kept scaled by 256, so bits 8 to 15 give 0..100 for the clamped range
		// 0..25600 (25600 >> 8 = 100); the lengths below use this value as a percent.
		int points = (progress.getPoints() >> 8) & 0xFF;
		int maxPoints = (progress.getMaxPoints() >> 8) & 0xFF;
		
		painter.setColor(0x000000);
		painter.fillRectangle(x+1,y,width,height-2);
		
		// The best mark is shown in green only while the current score is below it; for example,
		// width 101 and best 50 give (100*50)/100 = 50 pixels.
		if(points < maxPoints){
			int len = (width-1)*maxPoints/100;
			painter.setColor(0x008000);
			painter.fillRectangle(x+1,y+1,len,height-2);
			painter.setColor(0x00ff00);
			painter.fillRectangle(x+1,y+1,len,3);
		}
		int tack = points;	
		int outline = 0xFCF100;
		int color = 0xF7CB00;
		if(tack < 20){
			outline = 0xFF0000;
			color = 0x800000;
		} else if(tack < 50){
			outline = 0xFFCC00;
			color = 0x806600;
		}
		tack = width*tack/100;
		frameCounter++;
		// The counter cycles 0..16, so a bar under 20 is drawn on only 8 of every 17 calls.
		if(frameCounter > 16)frameCounter = 0;
		// a low bar blinks
		if(points >= 20 || (points < 20 && frameCounter > 8)){
			painter.setColor(color);
			painter.fillRectangle(x+1, y+1, tack, height-2);
			painter.setColor(outline);
			painter.fillRectangle(x+1, y+1, tack, 3);
		}
		painter.drawImage2(progress.getCurrentImage(), x, y);
	}
	
	public abstract void tick() throws Exception;
	
	public abstract void stop();
	
	public abstract boolean isDone();
	
	public abstract void draw(GraphicsContext painter);

	public abstract void onKeyPress(int key);
	
	public abstract void onKeyRelease(int key);

	public final PlayerProgress getProgress() {
		return progress;
	}


}
