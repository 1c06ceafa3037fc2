/*
 * Runs a brick-breaking game on the MIDP canvas: level grids, the paddle, up to 2n+1 balls,
 * bonuses dropped by bricks and shots fired from the wide paddle all live in parallel arrays on
 * this object. The canvas drives it by calling stepGame once per frame with a key bitmask and draw
 * to paint, while confirmAction launches or releases balls and fires shots. The constructor must
 * run first to lay out the screen and read the levels, then newGame or resumeGame loads the sprite
 * sheets before any frame is stepped. Ball positions and velocities are fixed point (pixels <<
 * 10), everything else is whole pixels. leaveGame saves the state as six typed records in the
 * record store, and loadRecords restores them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BouncerGame {

	/**
	 * One shared generator. Every draw is written as nextInt() << 1 >>> 1, which clears the sign
	 * bit so the following % n always yields 0..n-1.
	 */
	private static Random random = new Random();


	/**
	 * The row and column counts are taken from level 0 in the constructor and then used for every
	 * level, every save record and every loop over the grid.
	 */
	private byte rowCount;
	private byte colCount;
	/**
	 * The x of the play area's left border. The grid is centred at 12 px per column, so a 176 px
	 * screen with 12 columns gives (176 - 144) / 2 = 16 and a rightEdge of 160.
	 */
	private byte leftMargin;
	private int rightEdge;
	/**
	 * The lowest y of the brick area, at 5 px per row. Balls and shots look up grid cells only
	 * while at or above it.
	 */
	private int bottomLimit;
	/**
	 * Derived from playAreaHeight: the floor sits 8 px above the bar and the paddle top 14 px
	 * above it. For example, 180 gives a floorY of 172 and a lowerLimitY of 166.
	 */
	private int floorY;
	private int lowerLimitY;
	// ball info ********************
	// ball velocities, fixed point (value << 10)
	private int[] ballDx;
	/**
	 * updateBallSpeed and jitterBallSpeed keep |dx| + |dy| at 6144, which is 6 px per frame once
	 * shifted down by 10.
	 */
	private int[] ballDy;
	private byte levelSpeed = 2;
	private byte[] levelSpeeds;
	private byte[] levelBrickCounts;
	/**
	 * One count per level, used three ways: the number of bonuses placed on bricks, the number of
	 * bonusItems slots, and, doubled plus one, the length of each ball array.
	 */
	private byte[] ballsPerLevel;
	/**
	 * While true, any ball whose ballActive flag is false rides the paddle and is skipped by the
	 * movement loop in stepGame.
	 */
	private boolean sticky = false;
	private boolean[] ballActive;
	private boolean paddleWide = false;
	// bonus & powerup info **********
	private int[][] fallingItems;
	private int bricksLeft;
	/**
	 * One row per slot: [type, x, y, frames left]. Type 0 marks a free slot. A y of -1 means the
	 * bonus was caught and its timed effect is running.
	 */
	private int[][] bonusItems;
	/**
	 * Set only around a moveBonuses call. It ends every bonus, timed or falling, and empties the
	 * shots.
	 */
	private boolean dropAll = false;
	/**
	 * The bonus type released when the brick in the same cell breaks; 0 means none.
	 */
	private byte[][] brickBonus;
	// level info *******************
	private byte[][][] levels;
	/**
	 * Cell values: -1 is empty; any multiple of 4, and also 17, is solid; 16 and 17 are never
	 * damaged. Other positive values are break-animation frames, and a negative value is a damaged
	 * tough brick. A value doubles as an index into brickFrames.
	 */
	private byte[][] brickGrid;
	/**
	 * Four rows (x, y, width, height) locating each frame in the brick sheet, indexed by grid
	 * value.
	 */
	public byte[][] brickFrames = {{0, 11, 22, 37, 0, 11, 22, 36, 0, 11, 22, 37, 0, 11, 22, 37, 0, 0}/*x*/, {12, 12, 21, 21, 0, 0, 0, 0, 4, 4, 6, 7, 8, 8, 13, 14, 16, 20}/*y*/, {11, 11, 14, 16, 11, 11, 14, 17, 11, 11, 14, 16, 11, 11, 14, 16, 11, 11}/*width*/, {4, 4, 7, 8, 4, 4, 6, 7, 4, 4, 7, 7, 4, 4, 8, 7, 5, 5}/*height*/};
	// ball positions, fixed point (value << 10)
	private int[] ballX;
	/**
	 * A ballX of 0 ends the list of live balls, so the ball arrays are kept packed from index 0.
	 */
	private int[] ballY;
	// paddle info ********************
	// paddleWidth is half of the paddle's width
	private int paddleLeft;
	/**
	 * Pixel edges of the paddle, with paddleRight - paddleLeft == 2 * paddleWidth. When paddleWide
	 * is set, the span includes the side pieces.
	 */
	private int paddleRight;
	private byte paddleWidth;
	/**
	 * The paddleFrames index for the paddle body: setPaddleWidth is passed 1 for normal, 2 for
	 * shrink and 3 for widen.
	 */
	private byte paddleStyle;
	/**
	 * paddleAccel keeps the last direction (±3) and decays after release, producing a glide.
	 * paddleVel adds 3 per held frame so the paddle speeds up.
	 */
	private byte paddleAccel = 0;
	private byte paddleVel = 0;
	/**
	 * Fifteen steps rising from 0 to 889. updateBallSpeed and jitterBallSpeed multiply an entry to
	 * get a horizontal speed, and the vertical speed takes the rest of 6144.
	 */
	private static int[] sineTable = {0, 77, 153, 229, 303, 375, 446, 514, 579, 640, 698, 753, 803, 848, 889};
	private int screenHeight;
	private int screenWidth;
	private int playAreaHeight;
	private int centerX;
	/**
	 * While false, the paddle does not move. stepGame also reads false, combined with a ball at
	 * the floor, as a lost ball waiting to cost a life.
	 */
	public boolean playing = false;
	// drawing positions


	private int clipX;
	/**
	 * The clip fields hold the bar region drawHud repaints next. The dirty fields cover the play
	 * area, and a full-width dirty region makes drawPlayfield also repaint the margins and border
	 * lines.
	 */
	private int clipY;
	private int clipW;
	private int clipH;
	private int dirtyX;
	private int dirtyY;
	private int dirtyW;
	private int dirtyH;
	/**
	 * Stays false until confirmAction fires the first ball. Until then stepGame only moves the
	 * paddle.
	 */
	private boolean launched = false;
	public boolean inMenu = true;
	/**
	 * Counts frames only while paddleWide is set. confirmAction fires shots when it reaches 10 and
	 * resets it.
	 */
	public int frameCounter = 0;
	/**
	 * Index sequences handed to the screen's drawScroll to build the game-over text, with the
	 * score digits placed between them.
	 */
	private byte[] gameOverText = {8, 3, 28, 0, 47, 7, 0, 10, 26, 25, 35, 5, 25, 0, 45};
	private byte[] scoreTextStart = {10, 26, 11, 8, 35, 5, 29, 30, 2, 26};
	private byte[] scoreTextEnd = {25, 0, 1, 28, 0, 25, 25, 38, 46, 33, 47, 26, 35, 10, 26, 2, 47};
	// **************
	// images
	// **************
	// background for play area
	private Image backgroundImage;
	// top bar (under play area)
	private Image barImage;
	/**
	 * Height of the bar image. The play area is the screen height minus this.
	 */
	private int barHeight;
	private Image paddleImage;
	/**
	 * Frame 0 is the 5x5 ball, also drawn as the lives icon. Frames 1 to 3 are the paddle bodies
	 * and frame 4 is the floor strip.
	 */
	public byte[][] paddleFrames = {{0, 12, 16, 5, 0}/*x*/, {6, 6, 6, 6, 0}/*y*/, {5, 30, 22, 45, 60}/*width*/, {5, 14, 14, 14, 6}/*height*/};
	private Image powerupImage;
	/**
	 * Five rows (x, y, width, height, score) indexed by bonus type. Index 8 is the side piece,
	 * which is 6 px wide, and index 9 is a shot. Catching type 3 adds -4 to the score.
	 */
	public byte[][] bonusFrames = {{0, 0, 17, 30, 0, 20, 40, 49, 56, 62}/*x*/, {0, 0, 0, 0, 17, 17, 17, 0, 17, 17}/*y*/, {0, 17, 13, 19, 20, 20, 15, 16, 6, 2}/*width*/, {0, 17, 14, 16, 11, 11, 12, 16, 10, 2}/*height*/, {0, 5, 5, -4, 0, 5, 5, 5, 0, 0}/*score*/};
	private int catchY;
	private Image digitImage;
	private byte digitHeight;
	private byte digitWidth;
	/**
	 * Horizontal span of the score in the bar. drawHud compares it with the clip to decide whether
	 * to redraw the score.
	 */
	private int digitLeft;
	private int digitRight;
	private Image levelImage;
	private byte levelHeight;
	private byte levelWidth;
	/**
	 * Span of the level number in the bar, used the same way for the overlap test.
	 */
	private int levelLeft;
	private int levelRight;
	private Image brickImage;
	/**
	 * Zero-based; it is shown as levelIndex + 1 and saved with the score at game over.
	 */
	private byte levelIndex;
	private byte[][] levelText = {{47, 31, 28, 26, 2, 5, 25, 38}};
	/**
	 * Indexed by levelIndex + 1 in drawPlayfield, so the 15 levels use entries 1 to 15.
	 */
	private byte[][] levelNameGlyphs = {{23}, {17}, {18}, {19}, {20}, {21}, {22}, {42}, {43}, {44}, {17, 23}, {17, 17}, {17, 18}, {17, 19}, {17, 20}, {17, 21}};
	// player info ******************
	private byte lives;
	private int score;
	private boolean introShowing = false;
	public boolean gameOver = false;
	public boolean levelComplete = false;
	public RecordStore recordStore;
	/**
	 * A single store name. saveRecords deletes and rewrites the whole store, so only one saved
	 * game exists.
	 */
	public String recordStoreName = "BouncerObjectRecordStore";

	/**
	 * Drops the sprite sheets. loadImages has to run again before draw, which newGame and
	 * resumeGame do.
	 */
	private void clearImages() {
		digitImage = null;
		levelImage = null;
		paddleImage = null;
		brickImage = null;
		powerupImage = null;
	}

	/**
	 * Only initLayout, called from the constructor, creates these two images, so after this call
	 * the constructor must run again before drawing the play area.
	 */
	private void clearBarImages() {
		backgroundImage = null;
		barImage = null;
	}

	/**
	 * Writes six records, each starting with an int code from 6 down to 1 that loadRecords
	 * switches on. Deleting the store first stops stale records from piling up across saves. The
	 * ball record, for example, holds 4 + 41 * (1 + 4 * 4) = 701 bytes.
	 */
	private void saveRecords() {
		try                                           // delete old record store first
		{
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Exception e) {
		}

		// The store is already deleted at this point, so after a game over, resuming finds nothing
		// and starts at level 0.
		if (gameOver)                                 // not to save game over records
		{
			return;
		}

		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore != null) {
				// **********
				// BRICK GRID
				ByteArrayOutputStream brickBytes = new ByteArrayOutputStream();
				DataOutputStream brickOut = new DataOutputStream(brickBytes);
				brickOut.writeInt(6);                                   // code for recordstore: brick grid
				for (byte row = 0; row < rowCount; row++) {
					for (byte col = 0; col < colCount; col++) {
						brickOut.writeByte(brickGrid[row][col]);
					}
				}

				// Each toByteArray call returns a copy of the same bytes, so both arguments
				// describe one buffer.
				recordStore.addRecord(brickBytes.toByteArray(), 0, brickBytes.toByteArray().length);
				// **********
				// BONUSES on bricks
				ByteArrayOutputStream bonusBytes = new ByteArrayOutputStream();
				DataOutputStream bonusOut = new DataOutputStream(bonusBytes);
				bonusOut.writeInt(5);                                   // code for recordstore: bonuses on bricks
				for (byte row = 0; row < rowCount; row++) {
					for (byte col = 0; col < colCount; col++) {
						bonusOut.writeByte(brickBonus[row][col]);
					}
				}

				recordStore.addRecord(bonusBytes.toByteArray(), 0, bonusBytes.toByteArray().length);
				// **********
				// BONUSES falling
				ByteArrayOutputStream fallingBonusBytes = new ByteArrayOutputStream();
				DataOutputStream fallingBonusOut = new DataOutputStream(fallingBonusBytes);
				fallingBonusOut.writeInt(4);                                   // code for recordstore: bonuses falling
				// Writes four ints for each bonus slot. Case 4 of loadRecords reads the same count
				// back.
				for (byte i = 0; i < ballsPerLevel[levelIndex]; i++) {
					for (byte j = 0; j < 4; j++) {
						fallingBonusOut.writeInt(bonusItems[i][j]);
					}
				}

				recordStore.addRecord(fallingBonusBytes.toByteArray(), 0, fallingBonusBytes.toByteArray().length);
				// **********
				// BALL INFO
				int numBalls = ballsPerLevel[levelIndex] * 2 + 1;
				ByteArrayOutputStream ballBytes = new ByteArrayOutputStream();
				DataOutputStream ballOut = new DataOutputStream(ballBytes);
				ballOut.writeInt(3);                                   // code for recordstore: ball info
				for (byte ball = 0; ball < numBalls; ball++) {
					ballOut.writeBoolean(ballActive[ball]);
					ballOut.writeInt(ballX[ball]);
					ballOut.writeInt(ballY[ball]);
					ballOut.writeInt(ballDx[ball]);
					ballOut.writeInt(ballDy[ball]);
				}

				recordStore.addRecord(ballBytes.toByteArray(), 0, ballBytes.toByteArray().length);
				// **********
				// POWERUPS falling
				ByteArrayOutputStream shotBytes = new ByteArrayOutputStream();
				DataOutputStream shotOut = new DataOutputStream(shotBytes);
				shotOut.writeInt(2);                                   // code for recordstore: powerups falling
				// The 4x20 shape matches the allocation in setupLevel and in case 2 of
				// loadRecords.
				for (byte i = 0; i < 4; i++)
				{
					for (byte j = 0; j < 20; j++)
					{
						shotOut.writeInt(fallingItems[i][j]);
					}
				}

				recordStore.addRecord(shotBytes.toByteArray(), 0, shotBytes.toByteArray().length);
				// **********
				// PLAYER records and a few others
				ByteArrayOutputStream playerBytes = new ByteArrayOutputStream();
				DataOutputStream playerOut = new DataOutputStream(playerBytes);
				// Field order and widths here must match case 1 of loadRecords exactly, since the
				// reader has no other markers.
				playerOut.writeInt(1);                                   // code for recordstore: player records
				playerOut.writeInt(bricksLeft);
				playerOut.writeByte(levelIndex);
				playerOut.writeInt(score);
				playerOut.writeByte(lives);
				playerOut.writeByte(paddleWidth);
				playerOut.writeByte(paddleStyle);
				playerOut.writeInt(paddleRight);
				playerOut.writeInt(paddleLeft);
				playerOut.writeBoolean(sticky);
				playerOut.writeBoolean(paddleWide);
				recordStore.addRecord(playerBytes.toByteArray(), 0, playerBytes.toByteArray().length);
				recordStore.closeRecordStore();
			}
		}

		catch (Exception e) {
			// A failed add must not leave the store open, or the next save cannot delete it.
			try {
				recordStore.closeRecordStore();
			} catch (Exception closeException) {
			}
		}
	}

	/**
	 * Opening with createIfNecessary false throws when no store exists; the catch below then
	 * starts level 0. Each record is dispatched on its leading code, and each case reads exactly
	 * the layout saveRecords wrote for it.
	 */
	private void loadRecords() {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			if (recordStore != null) {
				// A restored game is frozen and unlaunched until stepGame runs with playing true,
				// and confirmAction then fires the ball.
				launched = false;
				playing = false;
				RecordEnumeration listRecords;
				byte[] byteData = null;
				ByteArrayInputStream bais = null;
				DataInputStream din = null;

				for (listRecords = recordStore.enumerateRecords(null, null, false); listRecords.hasNextElement();) {
					byteData = listRecords.nextRecord();
					bais = new ByteArrayInputStream(byteData);
					din = new DataInputStream(bais);
					// *********
					// PLAYER record and others
					switch (din.readInt()) {
						case 1:                                           // subtype of player
						{
							bricksLeft = din.readInt();
							levelIndex = din.readByte();
							score = din.readInt();
							lives = din.readByte();
							paddleWidth = din.readByte();
							paddleStyle = din.readByte();
							paddleRight = din.readInt();
							paddleLeft = din.readInt();
							sticky = din.readBoolean();
							paddleWide = din.readBoolean();
							break;
						}
						// *********
						// POWERUPS falling
						case 2:                                           // subtype of powerup
						{
							fallingItems = new int[4][20];
							for (byte i = 0; i < 4; i++)
							{
								for (byte j = 0; j < 20; j++) {
									fallingItems[i][j] = din.readInt();
								}
							}

							break;
						}
						// *********
						// BALL info
						case 3:                                           // subtype of a ball
						{
							int c = ballsPerLevel[levelIndex] * 2 + 1;
							ballActive = new boolean[c];
							ballX = new int[c];
							ballY = new int[c];
							ballDx = new int[c];
							ballDy = new int[c];
							for (byte ball = 0; ball < c; ball++)                          // refers to number of balls
							{
								ballActive[ball] = din.readBoolean();
								ballX[ball] = din.readInt();
								ballY[ball] = din.readInt();
								ballDx[ball] = din.readInt();
								ballDy[ball] = din.readInt();
							}

							break;
						}
						// *********
						// BONUS falling
						case 4:                                       // subtype of falling bonuses
						{
							bonusItems = new int[ballsPerLevel[levelIndex]][4];
							for (byte i = 0; i < ballsPerLevel[levelIndex]; i++)
							{
								for (byte j = 0; j < 4; j++) {
									bonusItems[i][j] = din.readInt();
								}
							}

							break;
						}
						// *********
						// Bonuses on bricks && brick grid
						case 5:                                           // subtype of bonuses on bricks
						{
							brickBonus = new byte[rowCount][colCount];
							for (byte row = 0; row < rowCount; row++) {
								for (byte col = 0; col < colCount; col++) {
									brickBonus[row][col] = din.readByte();
								}
							}

							break;
						}
						// *********
						case 6:                                           // subtype of brick grid
						{
							brickGrid = new byte[rowCount][colCount];
							for (byte row = 0; row < rowCount; row++) {
								for (byte col = 0; col < colCount; col++) {
									brickGrid[row][col] = din.readByte();
								}
							}

							break;
						}
						// *********
					}
				}
				recordStore.closeRecordStore();
				// levelSpeed is not saved, so it is taken from the restored level.
				levelSpeed = levelSpeeds[levelIndex];
				// Clears keys still held from the menu so they do not move the paddle on the first
				// frame.
				GameMIDlet.currentScreen.clearKeys();
				playing = true;
				refreshScreen();
			}
			// start from the first level if there is no saved game
			else {
				levelIndex = 0;
				loadLevel(levelIndex);
			}
		} catch (Exception e) {
			levelIndex = 0;
			loadLevel(levelIndex);
		}
	}

	/**
	 * Marks the whole bar and the whole play area for repaint, saves the final score through the
	 * screen, and sets levelComplete so the next confirmAction leaves the game.
	 */
	private void onGameOver() {
		clipX = 0;
		clipY = playAreaHeight;
		clipW = screenWidth;
		clipH = barHeight;
		dirtyX = 0;
		dirtyY = 0;
		dirtyW = screenWidth;
		dirtyH = playAreaHeight;
		launched = false;
		gameOver = true;
		GameMIDlet.currentScreen.saveScore(2, levelIndex + 1, score, 0);
		GameMIDlet.currentScreen.loadBackgroundImages();
		clearImages();
		GameMIDlet.currentScreen.slideIn();
		levelComplete = true;
	}

	/**
	 * Frees all images and saves the state. The background load is skipped after a game over
	 * because onGameOver has already done it.
	 */
	public final void leaveGame(boolean toMenu) {
		launched = false;
		inMenu = true;
		playing = false;
		if (!gameOver) {
			GameMIDlet.currentScreen.loadBackgroundImages();
		}

		GameMIDlet.currentScreen.loadFont();
		clearImages();
		clearBarImages();
		saveRecords();
		GameMIDlet.currentScreen.returnToMenu(toMenu);
	}

	/**
	 * initLayout must run before the layout math because it sets playAreaHeight, and loadLevels
	 * must run before rowCount and colCount are read from levels[0].
	 */
	public BouncerGame() {
		screenHeight = GameMIDlet.currentScreen.getHeight();
		screenWidth = GameMIDlet.currentScreen.getWidth();
		centerX = screenWidth / 2;
		initLayout();
		loadLevels();
		rowCount = (byte) levels[0].length;
		colCount = (byte) levels[0][0].length;
		// Integer division: with 176 px and 12 columns the margin is 16, which also makes
		// rightEdge 160.
		leftMargin = (byte) ((screenWidth - colCount * 12) / 2);
		rightEdge = screenWidth - leftMargin;
		bottomLimit = 5 * rowCount;
		floorY = playAreaHeight - 8;
		lowerLimitY = playAreaHeight - 14;
		catchY = lowerLimitY - 4;
		inMenu = false;
	}

	/**
	 * The "/BFI.s" pack holds two images, the play background and the bar. The bar's height fixes
	 * the play area, and the first draw repaints both areas in full.
	 */
	private void initLayout() {
		// setup background
		byte[][] imageData = new byte[2][];
		MainCanvas.loadImageData("/BFI.s", imageData);
		this.backgroundImage = Image.createImage(imageData[0], 0, imageData[0].length);
		this.barImage = Image.createImage(imageData[1], 0, imageData[1].length);
		this.barHeight = this.barImage.getHeight();
		this.playAreaHeight = screenHeight - this.barHeight;
		clipX = 0;
		clipY = playAreaHeight;
		clipW = screenWidth;
		clipH = barHeight;
		dirtyX = 0;
		dirtyY = 0;
		dirtyW = screenWidth;
		dirtyH = playAreaHeight;
	}

	/**
	 * The digit sheet has 11 equal cells and the level sheet 10. The score is drawn at centerX -
	 * 24, and its redraw span runs two cells left of that point and one cell right. The "/B.s"
	 * pack holds four images in a fixed order.
	 */
	private void loadImages() {
		byte[][] arrays = new byte[1][];
		MainCanvas.loadImageData("/FN.s", arrays);
		digitImage = Image.createImage(arrays[0], 0, arrays[0].length);
		digitHeight = (byte) digitImage.getHeight();
		digitWidth = (byte) (digitImage.getWidth() / 11);
		digitLeft = -24 + centerX - 2 * digitWidth;
		digitRight = -24 + centerX + digitWidth;
		byte[][] spriteData = new byte[4][];
		MainCanvas.loadImageData("/B.s", spriteData);
		levelImage = Image.createImage(spriteData[0], 0, spriteData[0].length);
		levelHeight = (byte) levelImage.getHeight();
		levelWidth = (byte) (levelImage.getWidth() / 10);
		levelLeft = 35 + centerX - levelWidth;
		levelRight = 35 + centerX + levelWidth;
		paddleImage = Image.createImage(spriteData[1], 0, spriteData[1].length);
		brickImage = Image.createImage(spriteData[2], 0, spriteData[2].length);
		powerupImage = Image.createImage(spriteData[3], 0, spriteData[3].length);

	}

	/**
	 * Ball 0 is left inactive with sticky on, so it rides the paddle until confirmAction launches
	 * it.
	 */
	public final void newGame() {
		loadImages();
		levelIndex = 0;
		loadLevel(levelIndex);
		sticky = true;
		ballActive[0] = false;
		inMenu = false;
	}

	public final void resumeGame() {
		loadImages();
		loadRecords();
		inMenu = false;
	}

	/**
	 * Does nothing in the menu. After a game over it leaves the game. During play it releases held
	 * balls and fires shots; before launch it sends ball 0 off at the angle given by its spot on
	 * the paddle.
	 */
	public final void confirmAction() {
		if (inMenu) {
			return;
		}
		if (levelComplete) {
			// Set by onGameOver, this leaves the game on the next confirm.
			inMenu = true;
			leaveGame(false);
		}
		// Runs only with the ball launched and the paddle free to move.
		if (launched && playing) {
			// while sticky, mark every ball as active
			if (sticky) {
				// Releases every ball held by the magnet. The loop stops at the first empty slot.
				for (byte ball = 0; ball < ballX.length; ball++) {
					if (ballX[ball] == 0) {
						break;
					}
					ballActive[ball] = true;
				}
			}
			// fire a pair of shots from the paddle edges every 10 frames
			if (paddleWide && frameCounter >= 10) {
				frameCounter = 0;
				byte slot;
				// Finds the first empty shot slot. The loop ends at 20 if every slot is in use.
				for (slot = 0; slot < fallingItems[0].length; slot++) {
					if (fallingItems[0][slot] == 0) {
						break;
					}
				}
				// if there is room for two more
				if (slot + 1 < fallingItems[0].length) {
					// Shots leave from 2 px inside the left piece and 4 px inside the right piece,
					// 5 px above the side-piece line. dx is 0, and dy is -(n % 2) - 4, so each
					// shot rises 4 or 5 px per frame.
					fallingItems[0][slot] = paddleLeft + 2;
					fallingItems[1][slot] = catchY - 1 - 4;
					fallingItems[2][slot] = 0;
					fallingItems[3][slot] = -(random.nextInt() << 1 >>> 1) % 2 - 4;
					slot++;
					fallingItems[0][slot] = paddleRight - 4;
					fallingItems[1][slot] = catchY - 1 - 4;
					fallingItems[2][slot] = 0;
					fallingItems[3][slot] = -(random.nextInt() << 1 >>> 1) % 2 - 4;
				}
				// Writes a 0 after the new pair so the packed list ends right behind it.
				if (slot + 1 < fallingItems[0].length) {
					fallingItems[0][slot + 1] = 0;
				}
			}
		}
		// The first confirm after a level start or a lost life launches ball 0 and turns off the
		// magnet hold.
		if (!launched) {
			updateBallSpeed(0);
			launched = !launched;
			sticky = false;
			ballActive[0] = true;
		}
	}

	// the bounce angle depends on where the ball sits on the paddle
	private void updateBallSpeed(int ball) {
		// The offset is the ball's distance from the paddle centre, scaled to a table index. With
		// paddleLeft 100 and half width 15, a ball at x 120 gives offset 7, so index 7, dx 514 * 6
		// = 3084 and dy -3060. A ball at x 113 gives index 0 and goes straight up.
		int offset = (ballX[ball] >> 10) + 2 - paddleLeft - paddleWidth;
		int step = offset * sineTable.length / paddleWidth;
		int sign = step > 0 ? 1 : -1;
		int index = Math.abs(step);
		if (index > sineTable.length - 1) {
			index = sineTable.length - 1;
		}
		ballDx[ball] = sineTable[index] * 6;
		// Always negative, so the ball leaves the paddle upward, and |dx| + |dy| is 6144.
		ballDy[ball] = -(6144 - ballDx[ball]);
		ballDx[ball] *= sign;
	}

	private void resetBall(int ball) {
		// + binds tighter than <<, so the whole sum is shifted. For a paddle from 100 to 130, the
		// modulus is 23 and x lands in 101..123.
		ballX[ball] = (random.nextInt() << 1 >>> 1) % (paddleRight - paddleLeft - 2 - 5) + paddleLeft + 1 << 10;
		// Places the ball's top 6 px above the paddle line, so it starts just clear of the paddle.
		ballY[ball] = lowerLimitY - 1 - 5 << 10;
	}

	private void jitterBallSpeed(int ball) {
		// The modulus is 8, so the index is 0..7; a 0 leaves the velocity as it was.
		int index = (random.nextInt() << 1 >>> 1) % (sineTable.length - 7);
		if (index == 0) {
			return;
		}
		// A path flatter than 1.5 px per frame vertically always gets the largest nudge, index 7,
		// to steepen it.
		if (Math.abs(ballDy[ball]) < 1536) {
			index = sineTable.length - 8;
		}
		int direction = (random.nextInt() << 1 >>> 1) % 2 == 0 ? -1 : 1;
		int change = sineTable[index] * 2;
		// Flips the nudge when it would push |dx| past the total speed. For example, dx 3084 with
		// index 2 and direction +1 gives 3390, and dy becomes ±2754.
		if (Math.abs(ballDx[ball] + change * direction) > 6144) {
			direction = direction > 0 ? -1 : 1;
		}
		ballDx[ball] += change * direction;
		int speedY = 6144 - Math.abs(ballDx[ball]);
		ballDy[ball] = ballDy[ball] > 0 ? speedY : -speedY;
	}

	/**
	 * Returns false when the frame was cut short: in the menu, at game over, or when hitBrick
	 * loaded a new level and the arrays being looped over were replaced. The order is lives, lost
	 * ball, paddle, bonuses, shots, then balls.
	 */
	public final boolean stepGame(int keys) {
		if (inMenu || gameOver) {
			return false;
		}
		if (paddleWide) {
			frameCounter++;
		}
		// if lost all balls, game over
		if (lives <= 0) {
			// Lives icons are 7 px apart, measured leftward from rightEdge, so the clip covers one
			// icon more than lives to erase the last one.
			clipX = rightEdge - (lives + 1) * 7;
			clipY = playAreaHeight;
			clipW = (lives + 1) * 7;
			clipH = barHeight;
			ballX[0] = 0;
			refreshScreen();
			onGameOver();
			return false;
		}
		// a lost ball has reached the floor
		if ((ballY[0] >> 10) + 5 == floorY && !playing) {
			playing = true;
			MainCanvas.vibrate();
			// Puts the ball back on the paddle and takes a life. The ball is centred with x = left
			// + half width - 2, since the ball is 5 px wide.
			ballY[0] = lowerLimitY - 5 - 1 << 10;
			ballX[0] = paddleLeft + paddleWidth - 2 << 10;
			lives--;
			clipX = rightEdge - (lives + 1) * 7;
			clipY = playAreaHeight;
			clipW = (lives + 1) * 7;
			clipH = barHeight;
			if (lives <= 0) {
				ballX[0] = 0;
				refreshScreen();
				onGameOver();
				return true;
			}
			updateBallSpeed(0);
			if (sticky) {
				ballActive[0] = false;
			}
			launched = false;
			refreshScreen();
			return true;
		}
		//if no arrow keys pressed, slow down
		if ((keys & 1) == 0 && (keys & 2) == 0) {
			paddleVel = 0;
		}
		////////////////////
		// CHECK PADDLE MOVES
		if (playing) {
			// The left move is also taken while paddleAccel is negative, so the paddle keeps
			// gliding left after the key is released.
			if ((keys & 1) != 0 || paddleAccel < 0) {
				if (paddleVel > 0) {
					paddleVel = 0;
				}
				if (paddleAccel > 0) {
					paddleAccel = 0;
				}                                        // paddle stops, reverses
				// Holding the key gives steps of 4, 7, 10 and so on, because paddleVel drops by 3
				// each frame.
				int step = 4 - paddleVel;
				if ((keys & 1) != 0) {
					// move left
					paddleAccel = -3;
					paddleVel -= 3;
				} else {
					step = -step * paddleAccel / 3;               // dampen from last direction
					paddleAccel++;
				}
				// The move is allowed only if the paddle stays right of the margin. Otherwise it
				// is snapped to leftMargin + 1 below.
				if (paddleLeft - step > leftMargin) {
					paddleLeft -= step;
					paddleRight -= step;
					// updates sticky ball
					if (sticky) {
						for (byte ball = 0; ball < ballX.length; ball++) {
							if (ballX[ball] == 0) {
								break;
							}
							if (!ballActive[ball]) {
								ballX[ball] -= step << 10;
							}
						}
					}
				} else {
					paddleVel = 0;
					// if stopping by touching edge, move sticky balls
					if (sticky) {
						for (byte ball = 0; ball < ballX.length; ball++) {
							if (ballX[ball] == 0) {
								break;
							}
							if (!ballActive[ball]) {
								// Moves each held ball by the same distance the paddle travels to
								// reach the margin, so it keeps its place on the paddle.
								ballX[ball] -= paddleLeft - leftMargin - 1 << 10;
								if (ballX[ball] >> 10 <= leftMargin) {
									ballX[ball] = leftMargin + 1 << 10;
								}
							}
						}
					}
					paddleLeft = leftMargin + 1;
					paddleRight = paddleLeft + paddleWidth * 2;
				}
			}
			// The mirror of the left case, using rightEdge, with paddleVel and paddleAccel
			// positive.
			if ((keys & 2) != 0 || paddleAccel > 0) {
				if (paddleVel < 0) {
					paddleVel = 0;
				}
				if (paddleAccel < 0) {
					paddleAccel = 0;
				}                                        // paddle stops, reverses
				int step = 4 + paddleVel;
				if ((keys & 2) != 0) {
					// move right
					paddleAccel = 3;
					paddleVel += 3;
				} else {
					step = step * paddleAccel / 3;                // dampen from last direction
					paddleAccel--;
				}
				if (paddleRight + step < rightEdge) {
					paddleLeft += step;
					paddleRight += step;
					// updates sticky ball
					if (sticky) {
						for (byte ball = 0; ball < ballX.length; ball++) {
							if (ballX[ball] == 0) {
								break;
							}
							if (!ballActive[ball]) {
								ballX[ball] += step << 10;
							}
						}
					}
				} else {
					paddleVel = 0;
					// if stopping by touching edge, move sticky balls
					if (sticky) {
						for (byte ball = 0; ball < ballX.length; ball++) {
							if (ballX[ball] == 0) {
								break;
							}
							if (!ballActive[ball]) {
								ballX[ball] += rightEdge - paddleRight << 10;
								if ((ballX[ball] >> 10) + 5 > rightEdge) {
									ballX[ball] = rightEdge - 5 - 1 << 10;
								}
							}
						}
					}
					paddleRight = rightEdge;
					paddleLeft = paddleRight - paddleWidth * 2;
				}
			}
		}
		// new setup
		if (!launched) {
			refreshScreen();
			return true;
		}
		moveBonuses();
		// PROGRESS ALL FALLING BONUS ITEMS **********************************
		if (!moveFallingItems()) {
			return false;
		}
		// PROGRESS ALL BALLS ************************************************
		for (byte ball = 0; ball < ballX.length; ball++) {
			if (ballX[ball] == 0) {
				break;
			}
			// this ball is free to move?
			if (!sticky || ballActive[ball]) {
				ballX[ball] += ballDx[ball];
				ballY[ball] += ballDy[ball];
				///////////////////
				// CHECK FOR COLLISIONS
				///////////////////
				int x = ballX[ball] >> 10;
				int y = ballY[ball] >> 10;
				// 0 if not hit border, 1 if bordered
				int hitWall = 0;
				// *****************************
				// left bounds collision
				if (x <= leftMargin) {
					x = leftMargin + 1;
					ballDx[ball] = -ballDx[ball];
					hitWall = 1;
					// Every wall bounce also nudges the angle so the ball cannot keep tracing the
					// same path.
					jitterBallSpeed(ball);
				} else {
					// *****************************
					// right bounds collision
					if (x + 5 >= rightEdge) {
						x = rightEdge - 5 - 1;
						ballDx[ball] = -ballDx[ball];
						hitWall = 1;
						jitterBallSpeed(ball);
					}
				}
				int hitPaddle = 0;
				int hitSide = 0;
				// *****************************
				// collision with the side pieces of a wide paddle
				if (paddleWide && y + 5 >= catchY && (x + 5 > paddleLeft && x < paddleLeft + bonusFrames[2][8] || x + 5 > paddleRight - bonusFrames[2][8] && x < paddleRight)) {
					// A ball whose previous bottom was above catchY came down onto a side piece
					// and counts as a paddle hit. Otherwise it came in from the side and is pushed
					// out horizontally.
					if (y + 5 >= catchY && y + 5 - (ballDy[ball] >> 10) < catchY
							&& (x + 5 > paddleLeft && x < paddleLeft + bonusFrames[2][8] || x + 5 > paddleRight - bonusFrames[2][8] && x < paddleRight)) {
						hitPaddle = 1;
					} else {
						if (x - (ballDx[ball] >> 10) > paddleLeft + bonusFrames[2][8] && x < paddleLeft + bonusFrames[2][8]) {
							x = paddleLeft + bonusFrames[2][8] + 1;
							if (x < leftMargin + 1) {
								x = leftMargin + 1;
							}
						} else if (x - (ballDx[ball] >> 10) + 5 <= paddleRight - bonusFrames[2][8] && x + 5 > paddleRight - bonusFrames[2][8]) {
							x = paddleRight - bonusFrames[2][8] - 5 - 1;
							if (x + 5 > rightEdge) {
								x = rightEdge - 5 - 1;
							}
						}
						ballDx[ball] = -ballDx[ball];
						hitSide = 1;
					}
				}
				// *****************************
				// paddle collision
				if (y + 5 >= lowerLimitY && x + 5 > paddleLeft && x < paddleRight) {
					// If the previous top was above the paddle line the ball came from above. If
					// it is already level with the paddle, the branch below pushes it out sideways
					// instead.
					if (y - (ballDy[ball] >> 10) < lowerLimitY) {
						hitPaddle = 1;
						if (hitSide != 0) {
							ballDx[ball] = -ballDx[ball];
						}
					} else if (hitSide == 0 && hitPaddle == 0) {
						// came in from the side: push the ball out
						x = ballDx[ball] > 0 ? paddleLeft - 5 - 1 : paddleRight + 1;
						if (x < leftMargin + 1) {
							x = leftMargin + 1;
						} else if (x + 5 > rightEdge) {
							x = rightEdge - 5 - 1;
						}
						ballDx[ball] = -ballDx[ball];
					}
				}
				// Handles a paddle bounce. It decides between the side pieces and the body, pushes
				// out a ball that entered sideways, sets the rebound height, and under the magnet
				// holds the ball.
				if (hitPaddle != 0) {
					int pushedOut = 0;
					int onSidePiece = 0;
					if (paddleWide) {
						if (y + 5 >= catchY && y + 5 - (ballDy[ball] >> 10) < catchY
								&& (x + 5 > paddleLeft && x < paddleLeft + bonusFrames[2][8] || x + 5 > paddleRight - bonusFrames[2][8] && x < paddleRight)) {
							onSidePiece = 1;
						}
						if (x - (ballDx[ball] >> 10) > paddleLeft + bonusFrames[2][8] && x < paddleLeft + bonusFrames[2][8]) {
							x = paddleLeft + bonusFrames[2][8] + 1;
							pushedOut = 1;
							if (x < leftMargin + 1) {
								x = leftMargin + 1;
							}
						} else if (x - (ballDx[ball] >> 10) + 5 <= paddleRight - bonusFrames[2][8] && x + 5 > paddleRight - bonusFrames[2][8]) {
							x = paddleRight - bonusFrames[2][8] - 5 - 1;
							pushedOut = 1;
							if (x + 5 > rightEdge) {
								x = rightEdge - 5 - 1;
							}
						}
					}
					// The ball's previous horizontal position was fully clear of the paddle, so it
					// entered from the side. It is placed just outside the paddle on the side it
					// came from, and later bounced back horizontally.
					if (x + 5 - (ballDx[ball] >> 10) < paddleLeft || x - (ballDx[ball] >> 10) > paddleRight) {
						x = ballDx[ball] > 0 ? paddleLeft - 5 - 1 : paddleRight + 1;
						pushedOut = 1;
						if (x < leftMargin + 1) {
							x = leftMargin + 1;
						} else if (x + 5 > rightEdge) {
							x = rightEdge - 5 - 1;
						}
					}
					// The rebound height is 6 px above the side-piece line or the paddle line, so
					// the next frame does not detect the same hit again.
					ballDy[ball] = -ballDy[ball];
					int newY;
					if (onSidePiece != 0) {
						newY = catchY - 5 - 1;
					} else {
						newY = lowerLimitY - 5 - 1;
					}
					if (sticky) {
						ballActive[ball] = false;
					}
					if (pushedOut != 0) {
						ballDx[ball] = -ballDx[ball];
					}
					// The fractional part is dropped.
					ballX[ball] = x << 10;
					ballY[ball] = newY << 10;
					// blend the old direction with the one given by the paddle position
					int oldDx = ballDx[ball];
					updateBallSpeed(ball);
					// Averages the incoming dx with the paddle-position dx. For example, 2000 and
					// 3084 give 2542, so dy becomes -3602.
					ballDx[ball] = (ballDx[ball] + oldDx) / 2;
					ballDy[ball] = -(6144 - Math.abs(ballDx[ball]));
				} else {
					// *****************************
					// top bound collision
					if (y <= 0) {
						y = 1;
						ballDy[ball] = -ballDy[ball];
						jitterBallSpeed(ball);
					} else if (y + 5 >= floorY - 5) {
						// if there aren't any more balls
						if (ballX[1] == 0) {
							// lost the only ball
							y = floorY - 5;
							// y is set to exactly floorY - 5 and playing to false. The next
							// frame's lost-ball check at the top of stepGame then matches and
							// takes the life, while sticky keeps the ball still until then.
							ballX[ball] = x << 10;
							ballY[ball] = y << 10;
							clipX = digitLeft;
							clipY = playAreaHeight;
							clipW = digitRight - digitLeft;
							clipH = barHeight;
							// Losing the ball costs 5 points, and dropAll ends every bonus and
							// clears the shots.
							score -= 5;
							dropAll = true;
							moveBonuses();
							dropAll = false;
							sticky = true;
							ballActive[0] = false;
							playing = false;
							// Skips the position write-back below, which would otherwise overwrite
							// the floor position just stored.
							continue;
						}
						// not last ball
						int last;
						// Searches for the last live ball. If no 0 is found, last ends at the
						// array length.
						for (last = ball + 1; last < ballX.length; last++) {
							if (ballX[last] == 0) {
								last--;
								break;
							}
						}
						// move the last ball into this slot
						if (last > ball) {
							ballX[ball] = ballX[last];
							ballY[ball] = ballY[last];
							x = ballX[ball] >> 10;
							y = ballY[ball] >> 10;
							ballDx[ball] = ballDx[last];
							ballDy[ball] = ballDy[last];
							ballActive[ball] = ballActive[last];
							ballX[last] = 0;
						} else {
							// Writing x = 0 back below makes ballX 0 for this slot, which ends the
							// list here.
							x = 0;
						}
						// Moves the copied ball off the exact height that the lost-ball check at
						// the top of stepGame looks for.
						if (y + 5 == floorY) {
							y--;
						}
					} else if (y <= bottomLimit) {
						// the ball is inside the area that holds bricks
						boolean movingRight = ballDx[ball] > 0;
						boolean movingDown = ballDy[ball] > 0;
						boolean hit = false;
						// grid cells covered by the ball
						byte dstX = (byte) ((x - leftMargin - 1) / 12);
						byte dstY = (byte) ((y - 1) / 5);
						byte dstX2 = (byte) ((x + 5 - leftMargin - 1) / 12);
						byte dstY2 = (byte) ((y + 5 - 1) / 5);
						// a cell holds a brick when its value is a multiple of 4 or 17
						byte colSide = movingRight ? dstX : dstX2;
						// Checks the column on the side opposite the ball's travel. If the top
						// cell there is open, it tests the cell below for a hit from above;
						// otherwise the top cell itself is hit from below.
						if (brickGrid[dstY][colSide] % 4 != 0 && brickGrid[dstY][colSide] != 17) {
							if (dstY2 < rowCount && (brickGrid[dstY2][colSide] % 4 == 0 || brickGrid[dstY2][colSide] == 17)) {
								hit = true;
								// Places the ball's bottom one pixel above the brick row dstY2.
								y = dstY2 * 5 - 1 - 5;
								ballDy[ball] = -ballDy[ball];
								// Bricks 16 and 17 bounce the ball without damage. A false result
								// from hitBrick means the level was replaced, so the frame stops
								// at once.
								if (brickGrid[dstY2][colSide] != 17 && brickGrid[dstY2][colSide] != 16 && !hitBrick(dstY2, colSide)) {
									return false;
								}
								jitterBallSpeed(ball);
							}
						} else {
							hit = true;
							// Places the ball's top one pixel below the brick row dstY.
							y = (dstY + 1) * 5 + 1;
							ballDy[ball] = -ballDy[ball];
							if (brickGrid[dstY][colSide] != 17 && brickGrid[dstY][colSide] != 16 && !hitBrick(dstY, colSide)) {
								return false;
							}
							jitterBallSpeed(ball);
						}
						// Repeats the test horizontally on the row opposite the vertical travel.
						// It is skipped when a wall already reversed dx this frame, so the ball is
						// not reversed twice.
						byte rowSide = movingDown ? dstY : dstY2;
						if ((movingDown || dstY2 < rowCount) && hitWall == 0) {
							if (brickGrid[rowSide][dstX] % 4 != 0 && brickGrid[rowSide][dstX] != 17) {
								// brick on the right side
								if (brickGrid[rowSide][dstX2] % 4 == 0 || brickGrid[rowSide][dstX2] == 17) {
									hit = true;
									x = dstX2 * 12 - 1 - 5 + leftMargin;
									ballDx[ball] = -ballDx[ball];
									if (brickGrid[rowSide][dstX2] != 17 && brickGrid[rowSide][dstX2] != 16 && !hitBrick(rowSide, dstX2)) {
										return false;
									}
									jitterBallSpeed(ball);
								}
							} else {
								// brick on the left side
								hit = true;
								x = (dstX + 1) * 12 + 1 + leftMargin;
								ballDx[ball] = -ballDx[ball];
								if (brickGrid[rowSide][dstX] != 17 && brickGrid[rowSide][dstX] != 16 && !hitBrick(rowSide, dstX)) {
									return false;
								}
								jitterBallSpeed(ball);
							}
						}
						// no side was hit, then check the corner ahead
						if (!hit) {
							byte cornerX = movingRight ? dstX2 : dstX;
							byte cornerY = movingDown ? dstY2 : dstY;
							// Only when no side matched is the corner cell in the direction of
							// travel tested. Hitting it reverses both axes.
							if (cornerY < rowCount && (brickGrid[cornerY][cornerX] % 4 == 0 || brickGrid[cornerY][cornerX] == 17)) {
								ballDx[ball] = -ballDx[ball];
								ballDy[ball] = -ballDy[ball];
								x = movingRight ? cornerX * 12 - 1 - 5 + leftMargin : (cornerX + 1) * 12 + 1 + leftMargin;
								y = movingDown ? cornerY * 5 - 1 - 5 : (cornerY + 1) * 5 + 1;
								if (brickGrid[cornerY][cornerX] != 17 && brickGrid[cornerY][cornerX] != 16 && !hitBrick(cornerY, cornerX)) {
									return false;
								}
								jitterBallSpeed(ball);
							}
						}
					}
					// move ball to its corrected position
					ballX[ball] = x << 10;
					ballY[ball] = y << 10;
				}
			}
		}
		refreshScreen();
		return true;
	}

	/**
	 * Moves each shot by its velocity and removes it at a border or when it hits a solid cell. It
	 * returns false if a hit cleared the level.
	 */
	private boolean moveFallingItems() {
		for (byte item = 0; item < fallingItems[0].length; item++) {
			if (fallingItems[0][item] == 0) {
				return true;
			}
			fallingItems[0][item] += fallingItems[2][item];
			fallingItems[1][item] += fallingItems[3][item];
			// A shot at or left of the margin, or at or above the top, is removed as out of
			// bounds.
			if (fallingItems[0][item] > leftMargin && fallingItems[1][item] > 0) {
				if (fallingItems[0][item] + 2 >= rightEdge) {
					// out of bounds
					removeFallingItem(item);
				} else if (fallingItems[1][item] <= bottomLimit) {
					///////////////////
					// CHECK FOR COLLISIONS WITH BRICKS
					///////////////////
					boolean movingRight = fallingItems[2][item] > 0;
					boolean hit = false;
					// Shots are treated as 2x2 px for the cell lookups.
					byte dstX = (byte) ((fallingItems[0][item] - leftMargin - 1) / 12);
					byte dstY = (byte) ((fallingItems[1][item] - 1) / 5);
					byte dstX2 = (byte) ((fallingItems[0][item] + 2 - leftMargin - 1) / 12);
					byte dstY2 = (byte) ((fallingItems[1][item] + 2 - 1) / 5);
					byte colSide = movingRight ? dstX : dstX2;
					if (brickGrid[dstY][colSide] % 4 != 0 && brickGrid[dstY][colSide] != 17) {
						if (dstY2 < rowCount) {
							if (brickGrid[dstY2][dstX] % 4 != 0 && brickGrid[dstY2][dstX] != 17) {
								if (brickGrid[dstY2][dstX2] % 4 == 0 || brickGrid[dstY2][dstX2] == 17) {
									hit = true;
									removeFallingItem(item);
									if (brickGrid[dstY2][dstX2] != 17 && brickGrid[dstY2][dstX2] != 16 && !hitBrick(dstY2, dstX2)) {
										return false;
									}
								}
							} else {
								hit = true;
								removeFallingItem(item);
								if (brickGrid[dstY2][dstX] != 17 && brickGrid[dstY2][dstX] != 16 && !hitBrick(dstY2, dstX)) {
									return false;
								}
							}
						}
					} else {
						removeFallingItem(item);
						hit = true;
						if (brickGrid[dstY][colSide] != 17 && brickGrid[dstY][colSide] != 16 && !hitBrick(dstY, colSide)) {
							return false;
						}
					}
					if (!hit) {
						byte cornerX = movingRight ? dstX2 : dstX;
						if (brickGrid[dstY][cornerX] % 4 == 0 || brickGrid[dstY][cornerX] == 17) {
							removeFallingItem(item);
							if (brickGrid[dstY][cornerX] != 17 && brickGrid[dstY][cornerX] != 16 && !hitBrick(dstY, cornerX)) {
								return false;
							}
						}
					}
				}
			} else {
				// out of bounds
				removeFallingItem(item);
			}
		}
		return true;
	}

	/**
	 * Fills the gap by moving the last live item into this slot, keeping the list packed. With
	 * slots 0 to 4 live, removing 1 copies slot 4 into 1 and zeroes x in slot 4.
	 */
	private void removeFallingItem(int item) {
		int last;
		// find the last falling item
		for (last = item + 1; last < fallingItems[0].length; last++) {
			if (fallingItems[0][last] == 0) {
				last--;
				break;
			}
		}
		// When no empty slot is found, last equals the length. The bound keeps that value from
		// being used as an index.
		if (last > item && last < fallingItems[0].length) {
			fallingItems[0][item] = fallingItems[0][last];
			fallingItems[1][item] = fallingItems[1][last];
			fallingItems[2][item] = fallingItems[2][last];
			fallingItems[3][item] = fallingItems[3][last];
			fallingItems[0][last] = 0;
		} else {
			fallingItems[0][item] = 0;
		}
	}

	/**
	 * Keeps the centre fixed while the half width changes. Going from 15 to 22 with edges at 100
	 * and 130 gives 93 and 137. Only a growing paddle needs to be clamped to the play area.
	 */
	private void setPaddleWidth(int width, byte style) {
		boolean growing = paddleWidth < width;
		paddleRight -= paddleWidth - width;
		paddleLeft += paddleWidth - width;
		// if enlarging width, check out of bounds
		if (growing) {
			if (paddleRight > rightEdge) {
				paddleRight = rightEdge;
				paddleLeft = paddleRight - width * 2;
			} else if (paddleLeft < leftMargin + 1) {
				paddleLeft = leftMargin + 1;
				paddleRight = paddleLeft + width * 2;
			}
		}
		paddleWidth = (byte) width;
		paddleStyle = style;
	}

	/**
	 * Moves each falling bonus down, applies it when caught, counts down caught timed effects, and
	 * undoes each effect when its time runs out or dropAll is set.
	 */
	private void moveBonuses() {
		for (int item = 0; item < bonusItems.length; item++) {
			// if bonus is active
			if (bonusItems[item][0] != 0) {
				// falling
				if (bonusItems[item][2] != -1) {
					// Falls 6 px per frame. bottom is its lower edge, based on that type's frame
					// height.
					bonusItems[item][2] += 6;
					int bottom = bonusItems[item][2] + bonusFrames[3][bonusItems[item][0]];
					// caught by the paddle
					if (bottom >= lowerLimitY &&
											bonusItems[item][1] + bonusFrames[2][bonusItems[item][0]] - 2 > paddleLeft &&
											bonusItems[item][1] + 2 < paddleRight) {
						bonusItems[item][2] = -1;
						score += bonusFrames[4][bonusItems[item][0]];
						clipX = digitLeft;
						clipY = playAreaHeight;
						clipW = digitRight - digitLeft;
						clipH = barHeight;
						switch (bonusItems[item][0]) {
							// extra life
							case 1:
								{
									// Lives are capped at 5. The clip is stretched to the right
									// edge so the new icon is drawn.
									if (lives < 5) {
										lives++;
										clipW = screenWidth - clipX;
									}
									bonusItems[item][0] = 0;
									break;
								}
							case 2:                         // MAGNET (sticky balls)
								{
									sticky = true;
									// set duration, in frames
									bonusItems[item][3] = 80;
									// only one magnet may be active
									for (int other = 0; other < bonusItems.length; other++) {
										if (bonusItems[other][0] == 2 && item != other) {
											bonusItems[other][0] = 0;
										}
									}
									break;
								}
							case 3:                                       // lose a life
								{
									lives--;
									clipW = screenWidth - clipX;
									bonusItems[item][0] = 0;
									break;
								}
							case 4:                          // Shrink
								{
									// set duration, in frames
									bonusItems[item][3] = 80;
									// Half width 11 is a 22 px body, and the side pieces are added
									// back when they are present.
									setPaddleWidth(paddleWide ? 11 + bonusFrames[2][8] : 11, (byte) 2);
									for (int other = 0; other < bonusItems.length; other++) {
										if ((bonusItems[other][0] == 4 || bonusItems[other][0] == 5) && item != other) {
											bonusItems[other][0] = 0;
										}
									}
									break;
								}
							case 5:                                           // WIDEN
								{
									// set duration, in frames
									bonusItems[item][3] = 80;
									setPaddleWidth(paddleWide ? 22 + bonusFrames[2][8] : 22, (byte) 3);
									for (int other = 0; other < bonusItems.length; other++) {
										if ((bonusItems[other][0] == 4 || bonusItems[other][0] == 5) && item != other) {
											bonusItems[other][0] = 0;
										}
									}
									break;
								}
							case 6:                                           // MULTI BALL
								{
									byte ball = 0;
									// find the first free ball slot
									for (; ball < ballX.length; ball++) {
										if (ballX[ball] == 0) {
											break;
										}
									}
									// two additional balls
									for (int count = 2; count > 0; count--) {
										// New balls go into the first two empty slots. They are
										// added only if at least one ball is live and the array
										// has room.
										if (ball > 0 && ball < ballX.length) {
											resetBall(ball);
											updateBallSpeed(ball);
											ballActive[ball] = true;
										}
										ball++;
									}
									bonusItems[item][0] = 0;
									break;
								}
							case 7:                               // side pieces that shoot
								{
									if (!paddleWide) {
										// Adding 6 to the half width makes room for a 6 px side
										// piece at each end.
										setPaddleWidth(paddleWidth + bonusFrames[2][8], paddleStyle);
									}
									paddleWide = true;
									bonusItems[item][3] = 80;
									for (byte other = 0; other < bonusItems.length; other++) {
										if (bonusItems[other][0] == 7 && item != other) {
											bonusItems[other][0] = 0;
										}
									}
									break;
								}
						}
					} // fell past the paddle
					else if (bottom >= floorY || dropAll) {
						bonusItems[item][0] = 0;
					}
				} else {
					// reduce bonus duration
					bonusItems[item][3]--;
					if (bonusItems[item][3] <= 0 || dropAll) {
						switch (bonusItems[item][0]) {
							case 2:                         // end of magnet
								{
									for (byte ball = 0; ball < ballX.length; ball++) {
										if (ballX[ball] == 0) {
											break;
										}
										// When the magnet ends, every held ball is released.
										ballActive[ball] = true;
									}
									sticky = false;
									break;
								}
							case 4:                                       // end of shrink
								{
									// Both shrink and widen return to the normal half width of 15
									// and style 1.
									setPaddleWidth(paddleWide ? 15 + bonusFrames[2][8] : 15, (byte) 1);
									break;
								}
							case 5:                                       // end of widen
								{
									setPaddleWidth(paddleWide ? 15 + bonusFrames[2][8] : 15, (byte) 1);
									break;
								}
							case 7:                                       // end of side pieces
								{
									setPaddleWidth(paddleWidth - bonusFrames[2][8], paddleStyle);
									paddleWide = false;
									break;
								}
						}
						bonusItems[item][0] = 0;
					}
				}
			}
		}
		// clear all falling items
		if (dropAll) {
			for (int item = 0; item < fallingItems[0].length; item++) {
				if (fallingItems[0][item] == 0) {
					return;
				}
				fallingItems[0][item] = 0;
			}
		}
	}

	/**
	 * Damages or starts breaking a brick, updates the score, and releases its bonus. It returns
	 * false only when the last breakable brick goes and the next level has been loaded.
	 */
	private boolean hitBrick(int row, int col) {
		// a tough brick only gets damaged by the first hit
		if (brickGrid[row][col] == 12) {
			// A tough brick with value 12 becomes -12 on its first hit and stays solid, since -12
			// % 4 is 0, and scores nothing.
			brickGrid[row][col] = (byte) -brickGrid[row][col];
		} else {
			int scoreAdd = 1;
			// damaged tough brick
			if (brickGrid[row][col] < 0) {
				// The second hit turns -12 into 13, and the increment below makes it 14. It scores
				// 2.
				brickGrid[row][col] = (byte) (-brickGrid[row][col] + 1);
				scoreAdd = 2;
			}
			///////////////////
			// start the breaking animation
			///////////////////
			brickGrid[row][col]++;
			bricksLeft--;
			clipX = digitLeft;
			clipY = playAreaHeight;
			clipW = digitRight - digitLeft;
			clipH = barHeight;
			score += scoreAdd;
			// level cleared
			if (bricksLeft <= 0) {
				levelIndex++;
				loadLevel(levelIndex);
				return false;
			}
			if (brickBonus[row][col] != 0) {
				// look for an inactive slot to drop the bonus from
				int slot = -1;
				for (int i = 0; i < bonusItems.length; i++) {
					if (bonusItems[i][0] == 0) {
						slot = i;
						break;
					}
				}
				if (slot != -1) {
					bonusItems[slot][0] = brickBonus[row][col];
					// The bonus drops from the brick's left edge and row top, shifted left if its
					// frame would cross rightEdge.
					bonusItems[slot][1] = col * 12 + leftMargin;
					// keep the bonus inside the right edge
					if (bonusItems[slot][1] + bonusFrames[2][brickBonus[row][col]] > rightEdge) {
						bonusItems[slot][1] = rightEdge - bonusFrames[2][brickBonus[row][col]];
					}
					bonusItems[slot][2] = row * 5;
					bonusItems[slot][3] = 0;
				}
				return true;
			}
		}
		return true;
	}

	public final void draw(Graphics g) {
		try
		{
			if (gameOver) {
				int negative = 0;
				int value = score;
				if (value < 0) {
					value = -value;
					negative = 1;
				}
				// Counts decimal digits plus one place, then drops that place unless there is a
				// minus sign. Score 45 gives 2, and -7 gives 2, one digit and the sign.
				int digits = 1;
				// count the digits, plus one place for a minus sign
				do {
					value /= 10;
					digits++;
				}
				while (value > 0);
				if (negative == 0) {
					digits--;
				}
				int remaining = Math.abs(score);
				// * * * create text set * * *
				byte[][] lines = new byte[3][];
				lines[0] = gameOverText;
				lines[1] = scoreTextStart;
				lines[2] = new byte[digits + scoreTextEnd.length];
				for (int i = 0; i < scoreTextEnd.length; i++) {
					lines[2][i] = scoreTextEnd[i];
				}

				// append the score digits from the end
				int pos = lines[2].length - 1;
				do {
					lines[2][pos] = GameMIDlet.currentScreen.digitIndices[remaining % 10];
					remaining /= 10;
					pos--;
				}
				while (remaining > 0);
				// plus the minus
				if (negative != 0) {
					lines[2][pos] = GameMIDlet.currentScreen.digitIndices[10];
				}
				GameMIDlet.currentScreen.drawScroll(g, false, 0, 0, lines);
			} else {
				drawPlayfield(g);
				drawHud(g);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * serviceRepaints blocks until the pending paint finishes, so callers see the new frame drawn
	 * before they continue.
	 */
	private static void refreshScreen() {
		GameMIDlet.currentScreen.repaint();
		GameMIDlet.currentScreen.serviceRepaints();
	}

	/**
	 * Repaints only the part of the bar covered by the clip fields.
	 */
	private void drawHud(Graphics g) {
		// HUD/PLAYINFO
		if (clipW == 0 || inMenu) {
			return;
		}
		// Widens the clip one pixel leftward before clipping.
		clipX--;
		clipW++;
		g.setClip(clipX, clipY, clipW + 4, clipH);
		g.clipRect(clipX, clipY, clipW + 4, clipH);
		// Anchor 17 is HCENTER | TOP, so the bar is centred on centerX.
		g.drawImage(barImage, centerX, playAreaHeight, 17);
		if (GameMIDlet.currentScreen.loadState == 2 && !introShowing && !gameOver) {
			// SCORE
			if (clipX < digitRight && clipX + clipW > digitLeft) {
				g.setClip(clipX, clipY, clipW, clipH);
				g.clipRect(clipX, clipY, clipW, clipH);
				MainCanvas.drawNumber(g, score, digitImage, 3 + playAreaHeight, centerX - 24, digitWidth, digitHeight);
			}
			////////
			// LEVEL
			if (clipX < levelRight && clipX + clipW > levelLeft) {
				MainCanvas.drawNumber(g, levelIndex + 1, levelImage, 12 + playAreaHeight, centerX + 35, levelWidth, levelHeight);
			}
			///////////////////
			// LIVES
			if (clipX + clipW >= screenWidth - (lives + 1) * 7) {
				for (int life = 1; life <= lives; life++) {
					g.setClip(clipX, clipY, clipW + 4, clipH);
					g.clipRect(clipX, clipY, clipW + 4, clipH);
					drawSprite(g, paddleImage, rightEdge - 7 * life + 2, playAreaHeight + 1, (byte) 0, paddleFrames);
				}
				g.setClip(clipX, clipY, clipW, clipH);
			}
			// Clearing the dirty region makes later drawPlayfield calls repaint only the inside of
			// the play area.
			dirtyX = 0;
			dirtyY = 0;
			dirtyW = 0;
			dirtyH = 0;
		}
	}

	/**
	 * Draws the background, then the level intro panel or the bricks, bonuses, floor, paddle,
	 * balls and shots, each clipped to the play area. It also advances brick break animations.
	 */
	private void drawPlayfield(Graphics g) {
		if (inMenu) {
			return;
		}
		///////////////////
		// BACKGROUND
		///////////////////
		int areaLeft = leftMargin + 1;
		int areaWidth = rightEdge - leftMargin - 1;
		// A full-width dirty region means the margins and the two border lines on each side need
		// repainting too.
		if (dirtyW == screenWidth) {
			g.setClip(dirtyX, dirtyY, dirtyW, dirtyH);
			g.drawImage(backgroundImage, centerX, 0, 17);
			// fill the margins
			int oldColor = g.getColor();
			g.setColor(10924235);
			g.fillRect(0, 0, leftMargin - 1, playAreaHeight);
			g.fillRect(rightEdge + 1, 0, leftMargin, playAreaHeight);
			// dividing lines
			g.setColor(6715040);
			g.drawLine(leftMargin, 0, leftMargin, playAreaHeight);
			g.drawLine(leftMargin - 1, 0, leftMargin - 1, playAreaHeight);
			g.drawLine(rightEdge + 1, 0, rightEdge + 1, playAreaHeight);
			g.drawLine(rightEdge, 0, rightEdge, playAreaHeight);
			g.setColor(oldColor);
		} else
		{
			g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
			g.drawImage(backgroundImage, centerX, 0, 17);
		}
		///////////////////
		// PANEL
		///////////////////
		if (introShowing) {
			// The panel text is the level's name glyphs followed by levelText.
			int len = levelNameGlyphs[levelIndex + 1].length;
			byte[][] arrays = new byte[1][levelText[0].length + len];
			int i = 0;
			while (i < arrays[0].length) {
				arrays[0][i] = i < len ? levelNameGlyphs[levelIndex + 1][i] : levelText[0][i - len];
				i++;
			}
			GameMIDlet.currentScreen.drawPanel(g, arrays, true);
		}
		if (GameMIDlet.currentScreen.loadState == 2 && !introShowing && !gameOver) {
			///////////////////
			// BRICK GRID
			///////////////////
			for (byte row = 0; row < rowCount; row++) {
				for (byte col = 0; col < colCount; col++) {
					// skip cleared bricks
					if (brickGrid[row][col] == -1) {
						continue;
					}
					g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
					// breaking animation
					if (brickGrid[row][col] % 4 != 0 && brickGrid[row][col] != 17) {
						drawSprite(g, brickImage,
												brickFrameX(col, brickGrid[row][col], areaLeft), row *
												5 - (brickFrames[3][brickGrid[row][col]] - 5 - 1) / 2, brickGrid[row][col],
								brickFrames);
						brickGrid[row][col]++;
						if (brickGrid[row][col] % 4 == 0) {
							brickGrid[row][col] = -1;
						}
					} else {
						// Brick 17 is drawn one pixel higher than the others.
						if (brickGrid[row][col] == 17) {
							drawSprite(g, brickImage, col * 12 + areaLeft, row * 5 - 1, brickGrid[row][col], brickFrames);
						} else {
							// A damaged -12 is drawn with frame 13.
							if (brickGrid[row][col] < 0) {
								// damaged brick
								drawSprite(g, brickImage, col * 12 + areaLeft, row * 5, (byte) (-brickGrid[row][col] + 1),
										brickFrames);
							} else {
								drawSprite(g, brickImage, col * 12 + areaLeft, row * 5, brickGrid[row][col],
										brickFrames);
							}
						}
					}
				}
			}
			/////////////////
			// POWERUPS
			/////////////////
			for (int item = 0; item < bonusItems.length; item++) {
				// for all falling bonuses
				if (bonusItems[item][0] != 0) {
					// Caught bonuses have y -1 and are not drawn.
					if (bonusItems[item][2] != -1) {
						g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
						drawSprite(g, powerupImage, bonusItems[item][1], bonusItems[item][2], (byte) bonusItems[item][0],
								bonusFrames);
					}
				}
			}
			///////////////////
			// FLOOR
			///////////////////
			g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
			// The floor strip is drawn at three thirds of the screen width to cover the whole
			// floor.
			drawSprite(g, paddleImage, 0, floorY, (byte) 4, paddleFrames);
			g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
			drawSprite(g, paddleImage, screenWidth / 3, floorY, (byte) 4, paddleFrames);
			g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
			drawSprite(g, paddleImage, 2 * screenWidth / 3, floorY, (byte) 4, paddleFrames);
			g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
			///////////////////
			// PADDLE
			///////////////////
			g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
			// When wide, the body starts after the left side piece, and the pieces go at each end
			// on the catchY line.
			drawSprite(g, paddleImage, paddleWide ? paddleLeft + bonusFrames[2][8] : paddleLeft,
					lowerLimitY, paddleStyle, paddleFrames);
			// side pieces of the wide paddle
			if (paddleWide) {
				g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
				drawSprite(g, powerupImage, paddleLeft, catchY, (byte) 8, bonusFrames);
				g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
				drawSprite(g, powerupImage, paddleRight - bonusFrames[2][8], catchY, (byte) 8, bonusFrames);
			}
			///////////////////
			// BALLS
			///////////////////
			for (byte ball = 0; ball < ballX.length; ball++) {
				if (ballX[ball] == 0) {
					break;
				}
				g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
				drawSprite(g, paddleImage, ballX[ball] >> 10, ballY[ball] >> 10, (byte) 0, paddleFrames);
			}
			///////////////////
			// FALLING ITEMS
			///////////////////
			for (byte item = 0; item < fallingItems[0].length; item++) {
				if (fallingItems[0][item] == 0) {
					return;
				}
				g.setClip(areaLeft, 0, areaWidth, playAreaHeight);
				drawSprite(g, powerupImage, fallingItems[0][item], fallingItems[1][item], (byte) 9, bonusFrames);
			}
		}
	}

	// x position of a brick frame, centered on its grid cell
	private int brickFrameX(int col, byte frame, int areaLeft) {
		// Centres frames of other widths on the 12 px cell. A 17 px frame shifts left by (17 - 13)
		// / 2 = 2, and an 11 px frame shifts right by 1 because -2 / 2 = -1.
		return col * 12 - (brickFrames[2][frame] - 12 - 1) / 2 + areaLeft;
	}

	/**
	 * clipRect intersects with the current clip, so each caller resets it with setClip first.
	 * Anchor 20 is TOP | LEFT, and shifting the sheet by the frame's origin puts that frame at x,
	 * y.
	 */
	private static void drawSprite(Graphics g, Image image, int x, int y, byte frameIndex, byte[][] spriteDef) {
		// clip to the frame, then offset the sheet so the frame lands at x, y
		g.clipRect(x, y, spriteDef[2][frameIndex], spriteDef[3][frameIndex]);
		g.drawImage(image, -spriteDef[0][frameIndex] + x, -spriteDef[1][frameIndex] + y, 20);
	}

	/**
	 * Resets the paddle and ball for the level, shows its intro for 533 ms, then ends all bonuses
	 * and holds the ball on the paddle until confirmAction.
	 */
	private void loadLevel(byte index) {
		launched = false;
		playing = false;
		sticky = false;
		paddleWide = false;
		levelIndex = index;
		// Going past the last level ends the game, with the last level recorded.
		if (levelIndex >= levels.length) {
			levelIndex = (byte) (levels.length - 1);
			onGameOver();
			return;
		}
		paddleWidth = 15;
		paddleStyle = 1;
		// Centres the paddle: on a 176 px screen it spans 73 to 103.
		paddleLeft = screenWidth / 2 - paddleWidth;
		paddleRight = paddleLeft + paddleWidth * 2;
		setupLevel(index);
		// Centres the 5 px ball on the paddle, with its top 6 px above the paddle line.
		ballX[0] = paddleLeft + paddleWidth - 2 << 10;
		ballY[0] = lowerLimitY - 5 - 1 << 10;
		ballActive[0] = true;
		clipX = 0;
		clipY = playAreaHeight;
		clipW = screenWidth;
		clipH = barHeight;
		introShowing = true;
		GameMIDlet.currentScreen.fadeLevel = 15;
		refreshScreen();
		GameMIDlet.currentScreen.sleep(533);
		introShowing = false;
		// Ends every bonus and shot left over from the previous level.
		dropAll = true;
		// dont let any falling items hang around
		moveBonuses();
		dropAll = false;
		sticky = true;
		ballActive[0] = false;
		GameMIDlet.currentScreen.clearKeys();
		refreshScreen();
		playing = true;
	}

	/**
	 * Points brickGrid at the level's grid, scatters bonuses on breakable bricks, and reallocates
	 * the bonus, ball and shot arrays at their per-level sizes.
	 */
	private void setupLevel(byte index) {
		brickGrid = null;
		brickGrid = levels[index];
		levelSpeed = levelSpeeds[index];
		bricksLeft = levelBrickCounts[index];
		// ***** bonuses on bricks
		brickBonus = null;
		brickBonus = new byte[rowCount][colCount];
		for (byte row = 0; row < rowCount; row++) {
			for (byte col = 0; col < colCount; col++) {
				brickBonus[row][col] = 0;
			}
		}
		// *** create this many bonuses
		byte bonusesLeft = ballsPerLevel[index];
		// Keeps choosing random cells until enough bonuses are placed, skipping empty cells,
		// unbreakable bricks and cells that already have a bonus.
		while (bonusesLeft > 0) {
			byte col = (byte) ((random.nextInt() << 1 >>> 1) % colCount);
			byte row = (byte) ((random.nextInt() << 1 >>> 1) % rowCount);
			if (brickBonus[row][col] == 0 && brickGrid[row][col] != -1 && brickGrid[row][col] != 16 && brickGrid[row][
									col] != 17) {
				// The type is drawn from 0..7, and a 0 places nothing even though it uses up a
				// count.
				brickBonus[row][col] = (byte) ((random.nextInt() << 1 >>> 1) % 8);
				bonusesLeft--;
			}
		}
		bonusItems = null;
		bonusItems = new int[ballsPerLevel[index]][4];
		// With 20 per level this gives 41 ball slots.
		int n = ballsPerLevel[index] * 2 + 1;
		ballActive = null;
		ballActive = new boolean[n];
		ballX = null;
		ballX = new int[n];
		ballY = null;
		ballY = new int[n];
		ballDx = null;
		ballDx = new int[n];
		ballDy = null;
		ballDy = new int[n];
		// *** create falling item arrays
		fallingItems = null;
		fallingItems = new int[4][20];
	}

	/**
	 * Sets the starting lives and score, reads 15 level grids, and counts each level's breakable
	 * bricks, which are all cells except -1, 16 and 17.
	 */
	private void loadLevels() {
		lives = 5;
		score = 0;
		levels = new byte[15][][];
		// readResource fills the 15-entry array from the level resource.
		MainCanvas.readResource("/level.s", 0, 0, levels, 0);
		// load levels speed
		levelSpeeds = new byte[]{levelSpeed, levelSpeed, levelSpeed, levelSpeed, levelSpeed, levelSpeed, levelSpeed,
			levelSpeed, levelSpeed, levelSpeed, levelSpeed, levelSpeed, levelSpeed, levelSpeed, levelSpeed};
		levelBrickCounts = new byte[levels.length];
		// count the breakable bricks of each level
		for (int level = 0; level < levelBrickCounts.length; level++) {
			byte count = 0;
			for (int row = 0; row < levels[level].length; row++) {
				for (int col = 0; col < levels[level][row].length; col++) {
					if (levels[level][row][col] != -1 && levels[level][row][col] != 16 && levels[level][row][col] != 17) {
						count++;
					}
				}
			}
			levelBrickCounts[level] = count;
		}
		ballsPerLevel = new byte[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
	}

}
