/*
 * One slot reel of a FoxGameScene, run as a state machine that advance steps once per frame. It
 * picks a random outcome, slides a symbol up into view, holds it, then slides it away, scoring
 * through the scene. checkStop reacts to the player's stop press according to the current state.
 * draw renders the symbol, highlight and frame, clipped to the part that has slid out. start
 * resets the reel for a round and sets the first wait from the difficulty.
 */
package unnamed;

public class Reel {

	private int startY;
	private int startX;
	private boolean holding;
	private Bitmap symbolImage;
	private Bitmap winImage;
	private Bitmap frameImage;
	private Bitmap highlightImage;
	
	private int timer;
	private int state;
	private int slideOffset;
	
	private FoxGameScene scorer;
	
	private int frame;
	/**
	 * Highlight cells alternate 0,1 for six frames while holding or after a stop.
	 */
	private int[] frameOrder = new int[] {0,1,0,1,0,1};
	private int outcome;
	private int lastOutcome;
	
	private int baseX;
	private int baseY;
	/**
	 * Hold time in frames for the WAIT state, indexed by difficulty minus 1, so difficulty must be
	 * 1 to 4 there.
	 */
	private int[] timings = new int[] {45,30,20,10};

	private static final int SYMBOL_WIDTH = 32;
	private static final int SYMBOL_HEIGHT = 20;
	private static final int BORDER_HEIGHT = 27;
	private static final int INIT_WAIT = 1;
	private static final int FADE_IN = 2;
	private static final int FADE_OUT = 3;
	private static final int WAIT = 4;
	private static final int FADEING_OUT = 5;
	private static final int WIN_PAUSE = 6;
	/* outcome of a symbol that is left to slide away without being stopped */
	private static final int WIN = 0;
	private static final int LOSS = 1;
	private static final int JACKPOT = 2;
	/* set after stopping a WIN symbol */
	private static final int PENALTY = 3;
	
	public Reel(FoxGameScene view, Bitmap frameImage, Bitmap symbolImage, Bitmap winImage, Bitmap highlightImage, int x, int y){
		this.outcome = WIN;
		this.scorer = view;
		this.holding = false;
		this.startX = x;
		this.startY = y;
		this.frameImage = frameImage;
		this.symbolImage = symbolImage;
		this.winImage = winImage;
		this.highlightImage = highlightImage;
		this.state = INIT_WAIT;
	}
	
	public void start(int x, int y, int difficulty){
		this.outcome = WIN;
		this.holding = false;
		this.state = INIT_WAIT;
		this.baseX = x;
		this.baseY = y;
		setSpinTime(difficulty);
	}
	
	public boolean isReady(){
		return state == INIT_WAIT;
	}
	
	public void clearTimer(){
		timer = 0;
	}
	
	/**
	 * Sets the wait before the next symbol, with the bound given to GameMidlet.nextRandom
	 * shrinking from 1000 to 400 as difficulty rises; any other difficulty leaves the timer
	 * unchanged.
	 */
	public void setSpinTime(int difficulty){
		switch(difficulty){
		case 1:
			timer = GameMidlet.nextRandom(1000);
			break;
		case 2:
			timer = GameMidlet.nextRandom(800);
			break;
		case 3:
			timer = GameMidlet.nextRandom(600);
			break;
		case 4:
			timer = GameMidlet.nextRandom(400);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns 1 only when a WIN symbol is stopped in WAIT, which costs 256 and records PENALTY;
	 * stopping a LOSS symbol earns 64. Both cases go to FADEING_OUT, which later turns the outcome
	 * into JACKPOT.
	 */
	public int checkStop(PlayerProgress progress){
		/* the player tried to stop the reel */
		switch(state){
		case FADE_OUT:
			// A JACKPOT sliding away can be stopped once more for a bonus, unless the last stop was
			// a penalty.
			if(outcome == JACKPOT && lastOutcome != PENALTY && !holding){
				scorer.addScore(progress, 64);
				frame = 0;
				holding = true;
			}
			break;
		case WAIT:
			frame = 0;
			state = FADEING_OUT;
			if(outcome == WIN){
				scorer.playMissSound();
				scorer.addScore(progress, -256);
				lastOutcome = PENALTY;
				return 1;
			} else if(outcome == LOSS){
				scorer.playHitSound();
				scorer.addScore(progress, 64);
			}	
			break;
		default:
			break;
		}
		return 0;
	}
	
	public int advance(PlayerProgress progress, int difficulty){
		int ti = 0;
		switch(state){
		case INIT_WAIT:
			/* wait before fade */
			timer--;
			if(timer <= 0){
				// Values 0 and 1 give WIN; all others give LOSS.
				switch(GameMidlet.nextRandom(10)){
				case 0:
				case 1:
					outcome = WIN;
					break;
				default:
					outcome = LOSS;
					break;
				}
				slideOffset = 0;
				holding = false;
				state = FADE_IN;
			}
			break;
		case FADE_IN:
			/* slide one symbol in */
			slideOffset += 2;
			// The threshold is 20+27-20+2 = 29, so stepping by 2 from 0 stops at 30 after 15
			// frames.
			if(slideOffset >= SYMBOL_HEIGHT + BORDER_HEIGHT - SYMBOL_HEIGHT + 2){
				timer = timings[difficulty - 1];
				state = WAIT;
			}
			break;
		case WAIT:
			/* wait time before fade */
			timer--;
			if(timer <= 0){
				state = FADE_OUT;
			}
			break;
		case FADE_OUT:
			/* slide the symbol away */
			if(holding){
				frame++;
				if(frame == frameOrder.length){
					frame = 0;
				}
			}
			slideOffset -= 2;
			if(slideOffset <= 0){
				setSpinTime(difficulty);
				holding = false;
				// An unstopped WIN earns 64 and returns -1, and an unstopped LOSS costs 256 and
				// returns 1. A JACKPOT, which only arises after a stop, scores nothing here and
				// pauses only if that stop was a penalty.
				switch(outcome){
				case WIN:
					scorer.addScore(progress, 64);
					lastOutcome = WIN;
					state = WIN_PAUSE;
					ti = -1;
					break;
				case LOSS:
					scorer.addScore(progress, -256);
					state = INIT_WAIT;
					ti = 1;
					break;
				case JACKPOT:
					if(lastOutcome == PENALTY){
						state = WIN_PAUSE;
					} else {
						state = INIT_WAIT;
					}
					break;
				}
			}
			break;
		case FADEING_OUT:
			// Plays the six highlight frames once, then slides the stopped symbol away as a
			// JACKPOT.
			frame++;
			if(frame == frameOrder.length){
				state = FADE_OUT;
				outcome = JACKPOT;
			}
			break;
		case WIN_PAUSE:
			/* pause before next result */
			slideOffset += 2;
			// Starting from 0, the threshold 26 is reached after 13 frames.
			if(slideOffset >= SYMBOL_HEIGHT + BORDER_HEIGHT - SYMBOL_HEIGHT - 1){
				lastOutcome = WIN;
				state = INIT_WAIT;
			}
			break;
		}
		
		return ti;
	}
	
	public void draw(GraphicsContext painter){
		int x = startX + baseX;
		int y = startY + baseY;
		if(state == WIN_PAUSE){
			painter.setClip(x+9, y+3-slideOffset, 13, slideOffset);
			// Win cells are 13 pixels wide, and lastOutcome selects the cell by shifting the image
			// left.
			painter.drawImage2(winImage, x+9 - (lastOutcome)*13, y+3-slideOffset);
		} else if(state != INIT_WAIT){
			/* the symbol rises from behind the 7 pixel frame top,
			 * clipped to the part that has slid out so far
			 */
			painter.setClip(x, y+7-slideOffset, SYMBOL_WIDTH, slideOffset);
			// The symbol strip holds one 32-pixel cell per outcome, so shifting left by outcome*32
			// shows that cell through the clip.
			painter.drawImage2(symbolImage, x - outcome*SYMBOL_WIDTH, y+7-slideOffset);
			if(holding){
				painter.setClip(x, y+7-slideOffset, SYMBOL_WIDTH, slideOffset);
				painter.drawImage2(highlightImage, x - frameOrder[frame]*SYMBOL_WIDTH, y+7-slideOffset);
			}
			painter.setClip(x, y, 32, 7);
			painter.drawImage2(frameImage, x, y);
		}
		if(state == FADEING_OUT){
			painter.setClip(x, y+7-slideOffset, SYMBOL_WIDTH, SYMBOL_HEIGHT);
			painter.drawImage2(highlightImage, x - frameOrder[frame]*SYMBOL_WIDTH, y+7-slideOffset);
		}
	}
}
