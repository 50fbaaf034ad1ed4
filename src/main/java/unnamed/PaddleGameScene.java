/*
 * Runs one paddle-and-ball match as a GameLoop. tick loads images, sounds and a tile map, paints
 * the fixed field once into an offscreen bitmap and sets the starting points in PlayerProgress;
 * isDone then moves the state machine one step per call, and draw paints whatever the current
 * state shows. Ball position and speed are kept in 1/256 pixel inside a 128-pixel field centred on
 * the screen, while paddle positions are whole pixels. Paddles 0 and 1 follow the keys, paddles 2
 * and 3 move by themselves, and each goal adds to or takes from the progress points until they run
 * out.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Play-state codes held in state: 7 loading, 1 get ready, 5 serve countdown, 2 in play, 3 after a
 * goal, 4 game over, 6 paused.
 */
public final class PaddleGameScene extends GameLoop
{
	private FontRenderer font;
	private GraphicsContext offscreen;
	private Object hitSound;
	private Object goalSound;
	private Object startSound;
	private Bitmap canvasImage;
	private Bitmap ballImage;
	private Bitmap paddleImage;
	private int[] levelData;
	private int[] sinTable;
	/**
	 * Holds each paddle's top y in pixels within the field; lanes 0 and 1 follow the keys and
	 * lanes 2 and 3 move through moveUp and moveDown.
	 */
	private int[] laneY;
	/**
	 * Holds each paddle's fixed x in pixels from the field's left edge.
	 */
	private int[] laneX;
	/**
	 * Holds a frame index per paddle into the 14-pixel-wide frames of paddleImage; play resets it
	 * to 0, 0, 2, 2 each step, and a hit adds one for that step.
	 */
	private int[] hits;
	/**
	 * Ball position and speed are in 1/256 pixel, so a velocity of 768 moves the ball 3 pixels per
	 * step.
	 */
	private int ballX;
	private int ballY;
	private int velX;
	private int velY;
	/**
	 * Holds the direction of travel in degrees, 0 to the right and 90 upward on screen; isDone
	 * wraps it back into 0..359 after each step of play.
	 */
	private int angle;
	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	/**
	 * Goes from 1 to 2 once, when points pass 19200, which changes how paddles 2 and 3 move.
	 */
	private int stage;
	private int playerScore;
	private int enemyScore;
	private int state;
	/**
	 * Holds the state to return to when the pause ends.
	 */
	private int prevState;
	/**
	 * Holds the step countdown shared by the timed states 1, 3, 4 and 5.
	 */
	private int timer;
	private boolean finished;
	private boolean movingUp;
	private boolean movingDown;
	/**
	 * Counts draw calls in state 7 so the loading text can blink.
	 */
	private int blinkCounter;

	public PaddleGameScene(PlayerProgress progress) throws Exception
	{
		super(progress);
		// sine per degree, scaled by 256
		this.sinTable = new int[]
			{ 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256, 256, 256, 256, 255, 255, 255, 254, 254, 253, 252, 251, 250, 249, 248, 247, 246, 245, 243, 242, 241, 239, 237, 236, 234, 232, 230, 228, 226, 224, 222, 219, 217, 215, 212, 210, 207, 204, 202, 199, 196, 193, 190, 187, 184, 181, 178, 175, 171, 168, 165, 161, 158, 154, 150, 147, 143, 139, 136, 132, 128, 124, 120, 116, 112, 108, 104, 100, 96, 92, 88, 83, 79, 75, 71, 66, 62, 58, 53, 49, 44, 40, 36, 31, 27, 22, 18, 13, 9, 4, 0, -4, -9, -13, -18, -22, -27, -31, -36, -40, -44, -49, -53, -58, -62, -66, -71, -75, -79, -83, -88, -92, -96, -100, -104, -108, -112, -116, -120, -124, -128, -132, -136, -139, -143, -147, -150, -154, -158, -161, -165, -168, -171, -175, -178, -181, -184, -187, -190, -193, -196, -199, -202, -204, -207, -210, -212, -215, -217, -219, -222, -224, -226, -228, -230, -232, -234, -236, -237, -239, -241, -242, -243, -245, -246, -247, -248, -249, -250, -251, -252, -253, -254, -254, -255, -255, -255, -256, -256, -256, -256, -256, -256, -256, -255, -255, -255, -254, -254, -253, -252, -251, -250, -249, -248, -247, -246, -245, -243, -242, -241, -239, -237, -236, -234, -232, -230, -228, -226, -224, -222, -219, -217, -215, -212, -210, -207, -204, -202, -199, -196, -193, -190, -187, -184, -181, -178, -175, -171, -168, -165, -161, -158, -154, -151, -147, -143, -139, -136, -132, -128, -124, -120, -116, -112, -108, -104, -100, -96, -92, -88, -83, -79, -75, -71, -66, -62, -58, -53, -49, -44, -40, -36, -31, -27, -22, -18, -13, -9, -5
			};
		this.laneX = new int[]
			{ 0, 74, 40, 114 };
		// Starting in the loading state makes draw show the blinking text until tick finishes and
		// sets state 1.
		this.state = 7;
		this.laneY = new int[4];
		this.hits = new int[4];
		this.font = new FontRenderer();
	}

	public final void tick() throws Exception
	{
		final PlayerProgress progress = getProgress();
		this.stage = 1;
		this.playerScore = 0;
		this.enemyScore = 0;
		this.movingUp = false;
		this.movingDown = false;
		this.timer = 30;
		this.width = progress.getWidth();
		this.height = progress.getHeight();
		// Centres the 128-pixel field; on a 176-pixel-wide screen offsetX is 24.
		this.offsetX = this.width - 128 >> 1;
		this.offsetY = this.height - 128 >> 1;
		Object[] resources = GameMidlet.loadResources("/0.bin",
			new String[]
				{ "10.png",
					"13.png",
					"14.png",
					"15.map",
					"15.png",
					"02.ott",
					"04.ott",
					"05.ott" });

		// The background and tile map are painted once into this bitmap, eight pixels shorter than
		// the screen, and draw copies it every frame.
		this.canvasImage = Bitmap.createBlank(this.width, this.height - 8);
		this.offscreen = this.canvasImage.getPainter();
		this.hitSound = resources[5];
		this.startSound = resources[6];
		this.goalSound = resources[7];
		// Each slot is cleared as soon as its item is kept, so the array no longer holds it.
		resources[7] = null;
		resources[6] = null;
		resources[5] = null;
		this.offscreen.drawImage2((Bitmap) resources[4], 0, 0);
		resources[4] = null;
		byte[] mapData = (byte[]) resources[3];
		// The map bytes hold the width at index 1, the height at index 2 and width*height tile
		// indices from index 3; byte 0 is not read.
		byte mapWidth = mapData[1];
		byte mapHeight = mapData[2];
		int area = mapWidth * mapHeight;
		byte[] tiles = new byte[area];
		for (int idx = 0; idx < area; idx++)
		{
			tiles[idx] = mapData[idx + 3];
		}

		// Draws the map in 8x8 tiles into a 128x96 area 24 pixels from the top, the same origin
		// draw uses for the paddles and ball.
		TileMap.drawTileMap(this.offscreen, this.offsetX, 24, 128, 96, 0, 0, tiles, mapWidth, mapHeight, (Bitmap) resources[2], 8, 8);
		this.ballImage = (Bitmap) resources[0];
		this.paddleImage = (Bitmap) resources[1];
		this.resetBall();
		for (int idx = 0; idx < resources.length; idx++)
		{
			resources[idx] = null;
		}

		// Points default to 2560, and each unlocked entry overwrites them, so the highest unlocked
		// index wins: with entries 1 and 3 unlocked the start is (3+1)*25<<8 = 25600.
		progress.setPoints(2560);
		boolean[] unlocked = progress.getUnlocked();
		for (int idx = 0; idx < 4; idx++)
		{
			if (unlocked[idx])
			{
				progress.setPoints((idx + 1) * 25 << 8);
			}
		}

		// Only now does draw leave the loading screen.
		this.state = 1;
	}

	public final void stop()
	{
		this.font = null;
		this.levelData = null;
		this.ballImage = null;
		this.paddleImage = null;
		this.canvasImage = null;
		this.offscreen = null;
		this.hitSound = null;
		this.goalSound = null;
	}

	public final boolean isDone()
	{
		final PlayerProgress progress = getProgress();
		// A running flag in progress, seen while not paused, is taken as a pause request; the
		// current state is saved so that a key press can restore it.
		if (this.state != 6 && progress.isRunning())
		{
			this.prevState = this.state;
			this.state = 6;
		}

		switch (this.state)
		{
			case 0:
			default:
				break;
			case 1:
				// State 1 waits 30 steps, then the serve countdown starts with another 30 steps
				// and the start sound.
				if (--this.timer <= 0)
				{
					this.timer = 30;
					this.state = 5;
					this.hits[0] = 0;
					this.hits[1] = 0;
					this.hits[2] = 2;
					this.hits[3] = 2;
					GameMidlet.playSound(this.startSound, 1);
				}
				break;
			case 2:
				// Frames are reset every step, so a hit frame lasts only the step it happened in.
				this.hits[0] = 0;
				this.hits[1] = 0;
				this.hits[2] = 2;
				this.hits[3] = 2;
				final int playerScore = progress.getPoints();
				if (this.stage < 2 && playerScore > 19200)
				{
					++this.stage;
				}
				// The angle from before the move is kept so velocity is recomputed only when a
				// bounce changed it.
				final int angle = this.angle;
				this.ballX += this.velX;
				this.ballY += this.velY;
				for (int lane = 0; lane < 4; ++lane)
				{
					if (this.checkHit(this.laneX[lane], this.laneY[lane]))
					{
						++this.hits[lane];
						GameMidlet.playSound(this.hitSound, 1);
					}
				}
				// The left line is x 2048 (8 pixels). The ball scores there only when its whole
				// 7-pixel height (1792) lies between y 6656 and 17152; otherwise it bounces.
				if (this.ballX <= 2048)
				{
					if (this.ballY > 6656 && this.ballY + 1792 < 17152)
					{
						++this.enemyScore;
						// A goal against costs 1024 points and waits 30 steps; a goal for adds
						// 2560 and waits 40.
						progress.addPoints(-1024);
						this.timer = 30;
						this.state = 3;
						GameMidlet.playSound(this.goalSound, 1);
						break;
					}
					this.ballX = 2048;
					// Mirrors left-right while staying in 0..359: 200 becomes 340 and 150 becomes
					// 30.
					if (this.angle > 180)
					{
						this.angle = 540 - this.angle;
					}
					else
					{
						this.angle = 180 - this.angle;
					}
				}
				else if (this.ballX + 1792 >= 30720)
				{
					if (this.ballY > 6656 && this.ballY + 1792 < 17152)
					{
						++this.playerScore;
						progress.addPoints(2560);
						this.state = 3;
						GameMidlet.playSound(this.goalSound, 1);
						this.timer = 40;
						break;
					}
					// 28928 is 30720 minus the ball's 1792, so the ball sits flush against the
					// right line.
					this.ballX = 28928;
					if (this.angle > 90)
					{
						this.angle = 540 - this.angle;
					}
					else
					{
						this.angle = 180 - this.angle;
					}
				}
				// Top and bottom mirror up-down; 360-angle can give 360, which the wrap below
				// brings back to 0.
				if (this.ballY <= 2048)
				{
					this.ballY = 2048;
					this.angle = 360 - this.angle;
				}
				if (this.ballY + 1792 >= 22528)
				{
					this.ballY = 20736;
					this.angle = 360 - this.angle;
				}
				// Angles within 10 degrees of straight up or down are pushed 10 degrees further
				// off: 85 becomes 75 and 95 becomes 105.
				if ((this.angle > 80 && this.angle <= 90) || (this.angle > 260 && this.angle <= 270))
				{
					this.angle -= 10;
				}
				if ((this.angle > 90 && this.angle < 100) || (this.angle > 270 && this.angle < 280))
				{
					this.angle += 10;
				}
				if (this.angle >= 360)
				{
					this.angle -= 360;
				}
				if (this.angle < 0)
				{
					this.angle += 360;
				}
				// In stage 1, paddles 2 and 3 head up while the ball's pixel y is under 44 and
				// down otherwise. In stage 2 they head toward the ball by comparing its y with
				// paddle 3's top.
				switch (this.stage)
				{
					case 0:
					default:
						break;
					case 1:
						if (this.ballY >> 8 < 44)
						{
							this.moveUp();
							break;
						}
						this.moveDown();
						break;
					case 2:
						if (this.ballY >> 8 < this.laneY[3])
						{
							this.moveUp();
							break;
						}
						if (this.ballY >> 8 > this.laneY[3])
						{
							this.moveDown();
							break;
						}
						break;
				}
				// Key paddles move 2 pixels a step and the others 1; lanes 0 and 3 stay within
				// 26..51, and lanes 1 and 2 within 8..71.
				if (this.movingUp)
				{
					this.laneY[0] -= 2;
					if (this.laneY[0] < 26)
					{
						this.laneY[0] = 26;
					}
					this.laneY[1] -= 2;
					if (this.laneY[1] < 8)
					{
						this.laneY[1] = 8;
					}
				}
				if (this.movingDown)
				{
					this.laneY[0] += 2;
					if (this.laneY[0] > 51)
					{
						this.laneY[0] = 51;
					}
					this.laneY[1] += 2;
					if (this.laneY[1] > 71)
					{
						this.laneY[1] = 71;
					}
				}
				if (angle != this.angle)
				{
					// Adding 90 to the sine index gives the cosine, so angle 0 gives velX 768 and
					// velY 0.
					this.velX = this.sinTable[(this.angle + 90) % 360] * 3;
					this.velY = -this.sinTable[this.angle] * 3;
					break;
				}
				break;
			case 3:
				// With 15 steps left the ball is served again, or the game ends if the goal left
				// no points.
				if (--this.timer == 15)
				{
					if (progress.getPoints() <= 0)
					{
						this.timer = 30;
						this.state = 4;
						break;
					}
					this.resetBall();
				}
				// Until then, a ball that has just crossed a goal line within the goal's height
				// keeps moving until it is half its width (896, 3.5 pixels) past the line.
				if ((this.ballX <= 2048 && this.ballX + 896 > 2048 && this.ballY > 6656 && this.ballY + 1792 < 17152) || (this.ballX + 1792 >= 30720 && this.ballX + 896 < 30720
						&& this.ballY > 6656 && this.ballY + 1792 < 17152))
				{
					this.ballX += this.velX;
					this.ballY += this.velY;
				}
				if (this.timer == 0)
				{
					this.state = 2;
					break;
				}
				break;
			case 4:
				// Game over waits 30 steps, then sets finished so every later call returns false.
				if (--this.timer <= 0)
				{
					this.finished = true;
				}
				break;
			case 5:
				if (--this.timer <= 0)
				{
					this.state = 2;
				}
				break;
		}
		if (this.finished)
		{
			return false;
		}
		return true;
	}

	/**
	 * Moves paddles 2 and 3 one pixel up, stopping at 8 for paddle 2 and at 26 for paddle 3.
	 */
	public void moveUp()
	{
		--this.laneY[2];
		if (this.laneY[2] < 8)
		{
			this.laneY[2] = 8;
		}
		--this.laneY[3];
		if (this.laneY[3] < 26)
		{
			this.laneY[3] = 26;
		}
	}

	/**
	 * Moves paddles 2 and 3 one pixel down, stopping at 71 for paddle 2 and at 51 for paddle 3.
	 */
	public void moveDown()
	{
		++this.laneY[2];
		if (this.laneY[2] > 71)
		{
			this.laneY[2] = 71;
		}
		++this.laneY[3];
		if (this.laneY[3] > 51)
		{
			this.laneY[3] = 51;
		}
	}

	public void resetBall()
	{
		// Puts the ball at pixel 60.5, 44.5 of the field with angle 90 plus nextRandom(180), and
		// sets all paddles back to y 40.
		this.ballY = 11392;
		this.ballX = 15488;
		this.angle = GameMidlet.nextRandom(180) + 90;
		this.velX = this.sinTable[(this.angle + 90) % 360] * 3;
		this.velY = -this.sinTable[this.angle] * 3;
		this.laneY[0] = 40;
		this.laneY[1] = 40;
		this.laneY[2] = 40;
		this.laneY[3] = 40;
	}

	public final void draw(final GraphicsContext graphics)
	{
		// Every branch starts from the full-screen clip; the play branch narrows it for each
		// sprite and widens it again before drawBars.
		graphics.setClip(0, 0, this.width, this.height);
		switch (this.state)
		{
			case 0:
			case 1:
			{
				graphics.setColor(0);
				graphics.fillRectangle(0, 0, this.width, this.height);
				final String text = "get ready";
				// Centres text at 6 pixels per character: "get ready" on a 176-wide screen starts
				// at (176-54)>>1 = 61.
				this.font.drawText(graphics, this.width - text.length() * 6 >> 1, this.height - 6 >> 1, text);
				return;
			}
			case 2:
			case 3:
			case 5:
			{
				graphics.drawImage2(this.canvasImage, 0, 0);
				for (int i = 0; i < 4; ++i)
				{
					graphics.setClip(this.offsetX + this.laneX[i], 24 + this.laneY[i], 14, 16);
					// Clips to one 14x16 frame and shifts the sheet left by hits*14, so only that
					// frame shows.
					graphics.drawImage2(this.paddleImage, this.offsetX + this.laneX[i] - this.hits[i] * 14, 24 + this.laneY[i]);
				}
				graphics.setClip(this.offsetX + (this.ballX >> 8), 24 + (this.ballY >> 8), 7, 7);
				graphics.drawImage2(this.ballImage, this.offsetX + (this.ballX >> 8), 24 + (this.ballY >> 8));
				this.font.drawNumber(graphics, 6, 14, this.playerScore, 2);
				this.font.drawNumber(graphics, this.width - 18, 14, this.enemyScore, 2);
				graphics.setClip(0, 0, this.width, this.height);
				this.drawBars(graphics);
				break;
			}
			case 4:
			{
				graphics.setColor(0);
				graphics.fillRectangle(0, 0, this.width, this.height);
				final String manaText = "out of mana !";
				this.font.drawText(graphics, this.width - manaText.length() * 6 >> 1, this.offsetY + 55, manaText);
				final String overText = "game over";
				this.font.drawText(graphics, this.width - overText.length() * 6 >> 1, this.offsetY + 55 + 12, overText);
				return;
			}
			case 6:
			{
				graphics.setColor(0);
				graphics.fillRectangle(0, 0, this.width, this.height);
				final String text = "pause";
				this.font.drawText(graphics, this.width - text.length() * 6 >> 1, this.height - 6 >> 1, text);
				return;
			}
			case 7:
			{
				graphics.setColor(0);
				graphics.fillRectangle(0, 0, this.width, this.height);
				// Shows the loading text for 8 draw calls and hides it for the next 8.
				if ((++this.blinkCounter / 8 & 0x1) == 0x1)
				{
					final String text = "loading";
					this.font.drawText(graphics, this.width - text.length() * 6 >> 1, this.height - 6 >> 1, text);
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	public final void onKeyPress(final int keyCode)
	{
		final PlayerProgress progress = this.getProgress();
		// While paused, any key clears the running flag and restores the saved state.
		if (this.state == 6)
		{
			progress.setRunning(false);
			this.state = this.prevState;
			return;
		}
		// Other keys are read only during play, where -7 ends the match at once through finished.
		if (this.state == 2)
		{
			switch (keyCode)
			{
				case -7:
					this.finished = true;
					return;
				case -2:
				case Canvas.KEY_NUM8:
					this.movingDown = true;
					return;
				case -1:
				case Canvas.KEY_NUM2:
					this.movingUp = true;
					return;
				// Pound or star pauses through the same running flag that isDone watches.
				case Canvas.KEY_POUND:
				case Canvas.KEY_STAR:
					progress.setRunning(true);
					this.prevState = this.state;
					this.state = 6;
					return;
			}
		}
	}

	public final void onKeyRelease(final int keyCode)
	{
		// Releases are handled in every state, so letting go of a key during a pause still stops
		// the paddles.
		switch (keyCode)
		{
			case -2:
			case Canvas.KEY_NUM8:
				this.movingDown = false;
				return;
			case -1:
			case Canvas.KEY_NUM2:
				this.movingUp = false;
				return;
			default:
		}
	}

	/**
	 * Picks the paddle edges the ball can reach from its quadrant of travel. A side-edge hit
	 * mirrors the angle left-right and adds or subtracts ((paddleY - ballTop)*2 + 9)*2 degrees, so
	 * a ball level with the paddle top shifts by 18 and one 4 pixels lower by 2. A hit on the top
	 * or bottom edge mirrors the angle up-down. Returns true on the first hit found.
	 */
	public boolean checkHit(final int paddleX, final int paddleY)
	{
		final int angle = this.angle;
		final int ballLeft = this.ballX >> 8;
		final int ballTop = this.ballY >> 8;
		final int ballRight = ballLeft + 7;
		final int ballBottom = ballTop + 7;
		final int paddleRight = paddleX + 14;
		final int paddleBottom = paddleY + 16;
		final int jitter = GameMidlet.nextRandom(10) - 5;
		if (this.angle <= 90)
		{
			if (ballRight > paddleX && ballLeft < paddleX && ballBottom > paddleY && ballTop < paddleBottom)
			{
				this.angle = 180 - this.angle - ((paddleY - ballTop << 1) + 16 - 7 << 1);
				return true;
			}
			if (ballLeft > paddleX && ballLeft < paddleRight && ballTop < paddleBottom && ballTop > paddleY)
			{
				this.angle = 360 - this.angle;
				return true;
			}
		}
		else if (this.angle > 90 && this.angle <= 180)
		{
			if (ballRight > paddleRight && ballLeft < paddleRight && ballBottom > paddleY && ballTop < paddleBottom)
			{
				this.angle = 180 - this.angle + ((paddleY - ballTop << 1) + 16 - 7 << 1);
				return true;
			}
			if (ballRight > paddleX && ballRight < paddleRight && ballTop < paddleBottom && ballTop > paddleY)
			{
				this.angle = 360 - this.angle;
				return true;
			}
		}
		else if (this.angle > 180 && this.angle <= 270)
		{
			if (ballRight > paddleRight && ballLeft < paddleRight && ballBottom > paddleY && ballTop < paddleBottom)
			{
				this.angle = 540 - this.angle + ((paddleY - ballTop << 1) + 16 - 7 << 1);
				return true;
			}
			if (ballRight > paddleX && ballRight < paddleRight && ballTop < paddleY && ballBottom > paddleY)
			{
				this.angle = 360 - this.angle;
				return true;
			}
		}
		else if (this.angle > 270)
		{
			if (ballRight > paddleX && ballLeft < paddleX && ballBottom > paddleY && ballTop < paddleBottom)
			{
				this.angle = 540 - this.angle - ((paddleY - ballTop << 1) + 16 - 7 << 1);
				return true;
			}
			if (ballLeft > paddleX && ballLeft < paddleRight && ballTop < paddleY && ballBottom > paddleY)
			{
				this.angle = 360 - this.angle;
				return true;
			}
		}
		if (angle != this.angle)
		{
			this.angle += jitter;
		}
		return false;
	}
}
