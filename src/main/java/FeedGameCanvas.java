/*
 * A timed catching minigame: a bucket bounces along the top of a full-screen canvas dropping
 * grain, and the player steers a duck left or right, eating grain only while the duck stands still
 * beneath it. startGame resets state and starts a worker thread that repaints about every 50 ms
 * and then advances the duck, bucket and food, while key handlers change moveDirection and dismiss
 * the intro. The update methods and paint are synchronized on the canvas and share the food Vector
 * and positions. loadResources must run before play, since paint and updateBucket dereference the
 * images. Pressing the left soft key after the 30-second round feeds the eaten percentage to the
 * profile and adds half of it as money.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FeedGameCanvas extends Canvas implements Runnable {

	private MobilePet midlet = null;
	private PlayerProfile profile = null;
	private GameContext engine = null;

	private String introText = "It's feeding time, use the left/right keys to move your duck to catch the food falling from the bucket.\n\nPress Any Key To Start";
	private boolean showingIntro = true;

	private Thread gameThread = null;

	// Game resources
	private Image walkLeftImage, walkRightImage, turnImage;
	private Image panelImage, happinessIcon, hungerIcon;

	// Duck (player)
	private int duckX, duckY;
	private int moveDirection; // -1 = left, 0 = none, 1 = right
	/**
	 * Column of the current frame in the sprite strip; walking cycles it from 0 to frameCount - 1,
	 * and standing uses turnImage frames.
	 */
	private int animFrame;

	private int tickCount = 0;

	// Food
	private Image bucketImage, grainImage, yumImage, moneyImage;

	private int bucketX, bucketY;
	private int bucketDirection;
	private int bucketSpeed;
	/**
	 * Value of tickCount at which the bucket releases its next grain.
	 */
	private int nextDropTick;

	/**
	 * The walk strips hold this many frames, each duckWidth wide; paint clips to one frame and
	 * shifts the strip left to select it.
	 */
	private int frameCount = 8;
	private int duckWidth = 35;
	private int duckHeight = 50;
	private int turnWidth = 34;
	private int turnHeight = 50;

	private Vector fallingFood;
	/**
	 * The run loop ends the round once startTime plus this many seconds has passed, and startTime
	 * is set again when the intro is dismissed.
	 */
	private long gameDurationSeconds = 30;
	private long startTime = 0;
	private int foodEaten = 0;
	private int foodMissed = 0;
	private boolean gameOver = false;
	/**
	 * Frames left to show the yum image; a catch sets it to 10, and it rises 2 px per tick, so it
	 * climbs 20 px before vanishing.
	 */
	private int gulpTimer = 0;
	private int gulpX = 0;
	private int gulpY = 0;

	// player owns trainers?
	private boolean hasTrainers = false;

	public FeedGameCanvas(MobilePet midlet, PlayerProfile profile, GameContext engine) {
		setFullScreenMode(true);
		this.midlet = midlet;
		this.engine = engine;
		this.profile = profile;
		resetGame();
	}

	/**
	 * Must be called before the first frame: updateBucket and paint read bucketImage and the duck
	 * strips without checking for null.
	 */
	public final void loadResources() {
		if (engine.debugLogging)
			engine.log("FeedGameCanvas.loadResources()", true);

		walkLeftImage = engine.loadImage("/games/feed/walk_left.png");
		walkRightImage = engine.loadImage("/games/feed/walk_right.png");
		turnImage = engine.loadImage("/games/feed/turn.png");
		bucketImage = engine.loadImage("/games/feed/bucket.png");
		grainImage = engine.loadImage("/games/feed/grain.png");

		yumImage = engine.loadImage("/games/feed/yum.png");

		happinessIcon = engine.loadImage("/games/green_up.png");
		hungerIcon = engine.loadImage("/games/green_down.png");
		engine.loadImage("/games/red_up.png");
		engine.loadImage("/games/red_down.png");

		panelImage = engine.loadImage("/game_panel.png");
		moneyImage = engine.loadImage("/money.png");

		if (engine.debugLogging)
			engine.log("FeedGameCanvas.loadResources(): Resources loaded.", true);
	}

	/**
	 * Clearing gameThread first makes a running loop exit at its next check, so it no longer
	 * paints images that are being dropped; isResourcesPurged tests only walkLeftImage as the
	 * marker.
	 */
	public final void purgeResources() {
		if (engine.debugLogging)
			engine.log("FeedGameCanvas.purgeResources()", true);

		gameThread = null;
		walkLeftImage = walkRightImage = turnImage = null;
		bucketImage = grainImage = yumImage = panelImage = null;

		happinessIcon = hungerIcon = moneyImage = null;

		if (engine.forceGc) {
			System.gc();
		}

		if (engine.debugLogging)
			engine.log("FeedGameCanvas.purgeResources(): Resources purged.", true);
	}

	public final boolean isResourcesPurged() {
		return walkLeftImage == null;
	}

	public final void run() {
		Thread thisThread;
		long frameTime;
		try {
			thisThread = Thread.currentThread();
			// The loop runs only while this thread is still the current gameThread; stopGame,
			// resetGame and purgeResources clear it so an old thread exits on its next pass.
			while (gameThread == thisThread) {
				try {
					// On expiry the pass still completes, so the repaint below draws the results
					// screen once before the loop exits.
					if (!showingIntro && System.currentTimeMillis() >= startTime + (gameDurationSeconds * 1000)) {
						// time is done
						gameThread = null;
						gameOver = true;
						engine.playSound("fanfare");
					}

					frameTime = System.currentTimeMillis();

					repaint();
					serviceRepaints();

					// Pads each frame to 50 ms: a paint taking 12 ms is followed by a 38 ms sleep,
					// giving about 20 frames a second; slower paints get no sleep.
					if ((frameTime = System.currentTimeMillis() - frameTime) < 50) {
						Thread.sleep(50 - frameTime);
					}

					// Updates run after painting, so each frame shows the state left by the
					// previous tick.
					if (!showingIntro) {
						updateDuck();
						updateBucket();
						updateFood();
						tickCount++;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * resetGame always nulls gameThread, so a fresh thread is started every time and any earlier
	 * thread stops on its next check.
	 */
	public final void startGame() {
		resetGame();
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	private void stopGame() {
		gameThread = null;
	}

	/**
	 * Positions come from the canvas size at call time. This is called both by the constructor and
	 * by startGame, and it rereads the trainers count so the speed bonus follows the current
	 * profile.
	 */
	public final void resetGame() {
		tickCount = 0;
		foodEaten = 0;
		foodMissed = 0;

		gameOver = false;
		showingIntro = true;
		startTime = System.currentTimeMillis();

		gameThread = null;

		duckX = getWidth() / 2;
		// Puts the duck's bottom 15 px above the bottom edge.
		duckY = getHeight() - duckHeight - 15;
		moveDirection = 0;

		bucketX = getWidth() / 2 ;
		bucketY = 30;
		bucketSpeed = 5;
		bucketDirection = 1;
		// The first grain falls after 20 ticks, about one second.
		nextDropTick = 20;

		gulpTimer = 0;

		// check if user has trainers
		if (profile.getItemCount("trainers") > 0) {
			hasTrainers = true;
			System.out.println("Nice pumps!");
		} else {
			hasTrainers = false;
		}

		fallingFood = new Vector();
	}

	/**
	 * While walking, the frame advances and wraps at 8 and the duck moves 4 px a tick, or 6 px
	 * with trainers. While standing, frame 0 shows for only one painted frame before it is bumped
	 * to 1.
	 */
	private synchronized void updateDuck() {
		// just moving?
		if (moveDirection != 0) {
			animFrame++;
			if (animFrame == frameCount)
				animFrame = 0;
			duckX += 4 * moveDirection;
			if (hasTrainers)
				duckX += 2 * moveDirection;
		} else {
			// turning
			if (animFrame == 0) {
				animFrame = 1;
			}
		}

		// boundaries checking
		if (duckX <= 5) {
			duckX = 6;
			moveDirection = 0;
			animFrame = 0;
			return;
		}

		// On a 176 px wide canvas the limit is 176 - 35 - 5 = 136, and the duck is clamped to 135.
		if (duckX >= getWidth() - duckWidth - 5) {
			duckX = getWidth() - duckWidth - 6;
			moveDirection = 0;
			animFrame = 0;
			return;
		}
	}

	/**
	 * After a wall bounce, speed is set to 7 and the method returns; the next tick moves 7 px and
	 * drops to 6, then moves 6 px and drops to 5, where it stays.
	 */
	private synchronized void updateBucket() {
		bucketX += bucketDirection * bucketSpeed;
		if (bucketSpeed > 5)
			bucketSpeed--;

		if (bucketX <= 5) {
			bucketX = 6;
			bucketDirection *= -1;
			bucketSpeed = 7;
			return;
		}

		if (bucketX >= getWidth() - bucketImage.getWidth() - 5) {
			bucketX = getWidth() - bucketImage.getWidth() - 6;
			bucketDirection *= -1;
			bucketSpeed = 7;
			return;
		}
	}

	private synchronized void updateFood() {
		FallingFood f;

		// drop new food
		if (tickCount >= nextDropTick) {
			// The grain appears 3 px left of the bucket's centre and 26 px below its top.
			fallingFood.addElement(new FallingFood(this, bucketX + bucketImage.getWidth() / 2 - 3, bucketY + 26, 5));
			// The next drop is at least 8 ticks later, plus a random extra from engine.random(12).
			nextDropTick = tickCount + (8 + engine.random(12));
		} // if time to drop food

		// update the 'yum' image
		if (gulpTimer > 0) {
			gulpTimer--;
			gulpY -= 2;
		}

		// update the food locations

		for (int i = 0; i < fallingFood.size(); i++) {
			f = (FallingFood) fallingFood.elementAt(i);

			// move
			f.y += f.speed;

			// off-screen?
			if (f.y > getHeight() - 10) {
				fallingFood.removeElementAt(i);
				i--;
				foodMissed++;
				// A missed grain is gone: the duck below cannot eat it too.
				continue;
			} else {
				fallingFood.setElementAt(f, i);
			}

			// duck interaction (only when standing still)
			if (moveDirection == 0 && f.x >= duckX && f.x <= duckX + turnWidth - 3
					&& f.y > getHeight() - turnHeight - 10) {
				// A catch needs the duck standing still, the grain's x between duckX and duckX +
				// 31, and the grain lower than height - 60. On a 208 px tall canvas, that is y
				// above 148, just below duckY of 143.
				animFrame = 0;
				fallingFood.removeElementAt(i);
				i--;
				foodEaten++;
				gulpTimer = 10;
				gulpX = duckX;
				gulpY = duckY;
				engine.playSound("gulp");
			}
		} // for i
	}

	/**
	 * Each duck branch narrows the clip, so the clip is restored to the full canvas before the yum
	 * image and the header text are drawn.
	 */
	public final synchronized void paint(Graphics g) {
		// clear entire canvas
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		// draw the food
		g.drawImage(bucketImage, bucketX, bucketY, g.TOP | g.LEFT);
		for (int i = 0; i < fallingFood.size(); i++) {
			FallingFood f = (FallingFood) fallingFood.elementAt(i);
			if (grainImage != null) {
				g.drawImage(grainImage, f.x, f.y, g.TOP | g.LEFT);
			}
		}

		// draw the duck

		if (moveDirection == -1) {
			g.setClip(duckX, duckY, duckWidth, duckHeight);
			// For frame 3 the strip is drawn at duckX - 105, so its pixels 105 to 139 fall inside
			// the 35 px clip.
			g.drawImage(walkLeftImage, duckX - (duckWidth * animFrame), duckY, g.TOP | g.LEFT);
		}

		else if (moveDirection == 1) {
			g.setClip(duckX, duckY, duckWidth, duckHeight);
			g.drawImage(walkRightImage, duckX - (duckWidth * animFrame), duckY, g.TOP | g.LEFT);
		}

		else if (moveDirection == 0) {
			g.setClip(duckX, duckY - 4, turnWidth, turnHeight);
			// The standing sprite is 34 px wide and drawn 4 px higher than the walking one.
			g.drawImage(turnImage, duckX - (turnWidth * animFrame), duckY - 4, g.TOP | g.LEFT);
		}

		// draw the gulp 'yum' img if player has just caught a food
		g.setClip(0, 0, getWidth(), getHeight());
		if (gulpTimer > 0) {
			g.drawImage(yumImage, gulpX + 4, gulpY + 5, g.TOP | g.LEFT);
		}

		int screenWidth, xPos, yPos;

		// gameplay images
		screenWidth = getWidth();
		// Centres the header; xPos then serves as the left edge for the panel and the score text.
		xPos = (screenWidth - engine.headerImage.getWidth()) / 2;
		yPos = 0;

		g.drawImage(engine.headerImage, xPos, yPos += 2, g.TOP | g.LEFT);

		if (showingIntro) {

			yPos += engine.headerImage.getHeight() + 3;

			g.drawImage(panelImage, xPos, yPos, g.TOP | g.LEFT);
			yPos += 15;

			// show tutorial text
			String[] sText = StringUtils.split("\n", engine.font.wrapText(introText, 130));
			for (int i = 0; i < sText.length; i++) {
				engine.font.drawString(g, sText[i], (screenWidth - engine.font.stringWidth(sText[i])) / 2, yPos);
				yPos += engine.font.lineHeight + 2;
			}

			// Subtraction binds tighter than the shift, so this is (screenWidth - textWidth) / 2.
			engine.font.drawString(g, "Feeding Time", screenWidth - engine.font.stringWidth("Feeding Time") >> 1, 13);

			engine.drawSoftKey(g, this, "Menu");

		} else {
			// still playing

			if (!gameOver) {
				// time remaining
				long secondsPlayed = System.currentTimeMillis() - startTime;
				// Whole seconds elapsed: after 12.7 s this is 12, shown as "Time: 18".
				secondsPlayed /= 1000;
				engine.font.drawString(g, "Time: " + (gameDurationSeconds - secondsPlayed), xPos + 100, 13);

				// amount eaten
				engine.font.drawString(g, "Food: " + foodEaten, xPos + 30, 13);

				engine.drawSoftKey(g, this, "Menu");

			} else {
				// game over!

				yPos += engine.headerImage.getHeight() + 3;

				g.drawImage(panelImage, xPos, yPos, g.TOP | g.LEFT);

				engine.font.drawString(g, "Feeding Over!", screenWidth - engine.font.stringWidth("Feeding Over!") >> 1, 13);

				engine.drawSoftKey(g, this, "Continue");

				yPos += 15;

				xPos += 15;

				// eaten and coins
				engine.font.drawString(g, "RESULTS", (screenWidth - engine.font.stringWidth("RESULTS")) / 2, yPos);
				yPos += engine.font.lineHeight + 10;

				// measure percentage of food eaten
				int percent = (foodEaten * 100) / (foodEaten + foodMissed);

				// Integer percentage: 7 eaten and 3 missed gives 70%, and the money line shows 70
				// / 2 = 35.
				engine.font.drawString(g, "Feed Eaten", xPos, yPos);
				engine.font.drawString(g, Integer.toString(percent) + "%", xPos + 60, yPos);
				yPos += engine.font.lineHeight + 5;

				// coins
				engine.font.drawString(g, "Money", xPos, yPos);
				g.drawImage(moneyImage, xPos + 60, yPos, g.TOP | g.LEFT);
				engine.font.drawString(g, Integer.toString(percent / 2), xPos + 60 + moneyImage.getWidth() + 3, yPos);
				yPos += engine.font.lineHeight + 5;

				// hunger
				engine.font.drawString(g, "Hunger", xPos, yPos);
				g.drawImage(hungerIcon, xPos + 60, yPos, g.TOP | g.LEFT);
				yPos += engine.font.lineHeight + 5;

				// happy
				engine.font.drawString(g, "Happiness", xPos, yPos);
				g.drawImage(happinessIcon, xPos + 60, yPos, g.TOP | g.LEFT);
			} // if gameover
		}
	}

	/**
	 * The left soft key is -6, or -21/21 with altSoftKeys. Leaving after game over records the
	 * same percentage and money shown on screen, while leaving earlier records nothing.
	 */
	public final void keyPressed(int k) {
		if ((!engine.altSoftKeys && k == -6) || (engine.altSoftKeys && (k == -21 || k == 21))) {
			// left soft button

			if (gameOver) {
				// record score
				int percent = (foodEaten * 100) / (foodEaten + foodMissed);
				profile.feed(percent);
				profile.addMoney(percent / 2);
			}

			stopGame();
			midlet.showMenu();
			return;
		} // if left soft key

		if ((!engine.altSoftKeys && k == -7) || (engine.altSoftKeys && (k == -22 || k == 22))) {
			// right soft button
			return;
		}

		// The key that dismisses the intro does not move the duck, and restarting the clock here
		// keeps intro time out of the 30 seconds.
		if (showingIntro) {
			showingIntro = false;
			startTime = System.currentTimeMillis();
			return;
		}

		// Each press steps direction by one, so pressing right while walking left stops the duck
		// rather than reversing it, and reaching 0 resets the frame.
		switch (getGameAction(k)) {
			case LEFT:
				if (moveDirection > -1)
					moveDirection--;
				if (moveDirection != 0)
					break;
				animFrame = 0;
				break;

			case RIGHT:
				if (moveDirection < 1)
					moveDirection++;
				if (moveDirection != 0)
					break;
				animFrame = 0;
				break;
		} // switch
	}

	/**
	 * Releasing a key when the direction is already 0 leaves it at 0 and only resets the frame to
	 * 0.
	 */
	public final void keyReleased(int k) {
		switch (getGameAction(k)) {
			case LEFT:
				// Reverses the step made by the matching key press, unless a wall has undone it.
				if (moveDirection < 0)
					moveDirection++;
				if (moveDirection != 0)
					break;
				animFrame = 0;
				break;

			case RIGHT:
				if (moveDirection > 0)
					moveDirection--;
				if (moveDirection != 0)
					break;
				animFrame = 0;
				break;
		} // switch
	}

}
