import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameBoard {
		/**
		 * In the intro and banner box this is the width of the growing line in pixels; during a
		 * shot it counts from 4 down to 0 and is added to the first frame of the miss or hit
		 * sequence.
		 */
		private int animProgressX = 0;
		/**
		 * Height in pixels of the box drawn by paintProgressBar: 0 draws only the line, and
		 * animHeight means the box is full and its label appears.
		 */
		private int animProgressY = 0;

		private int extraHeight = 0;

		/**
		 * Turn about to start while a banner shows in state 3: 3 shows stageLayoutA before the
		 * player's turn, 4 shows stageLayoutB and the footer before the opponent's.
		 */
		private byte pendingState = 0;
		/**
		 * 1 when the latest shot hit, so paint uses frames 6 to 10 of spriteTable instead of 1 to
		 * 5.
		 */
		private byte lastHit = 0;
		/**
		 * Frame of the flashing hit marker, cycling 11, 12, 13.
		 */
		private byte flashFrame = 11;

		/**
		 * Cells of the ship just sunk, one per slot: row 0 holds the grid row, row 1 the column,
		 * row 2 the stored hit value, and -1 marks a free slot. Four slots fit the longest ship.
		 */
		private byte[][] pendingHits = { {
				-1, -1, -1, -1} , {
						-1, -1, -1, -1} , {
								-1, -1, -1, -1} };

		/**
		 * Callers write nextInt() << 1 >>> 1 to clear the sign bit before %, so the result runs
		 * from 0 to n - 1 instead of possibly being negative.
		 */
		public static Random random = new Random();

		private byte rowCount;
		private byte colCount;

		private int boardPixelHeight;
		private int boardPixelWidth;

		private Image topImage;
		/**
		 * Both grids are indexed [row][col]. playerGrid holds the player's fleet and takes the
		 * opponent's shots; enemyGrid holds the opponent's fleet and takes the player's.
		 */
		private byte[][] playerGrid;
		private byte[][] enemyGrid;

		/**
		 * Opponent's search axis: 1 scans along rows and steps left and right first, 2 scans down
		 * columns and steps up and down first.
		 */
		private byte direction = 1;

		/**
		 * One entry per shipLengths entry, set to 1 once the opponent sinks a player ship of that
		 * length.
		 */
		private byte[] shipSunkFlags;

		/**
		 * True while the opponent searches blindly; markHit clears it on a hit and sets it again
		 * when that ship sinks.
		 */
		private boolean hunting = true;

		/**
		 * Which of four outward steps from targetCol and targetRow the opponent tries next while
		 * closing in; fireAt advances it after each miss.
		 */
		private byte searchStep;

		private byte targetCol = 0;
		private byte targetRow = 0;

		public Image spriteImage;
		private int spriteWidth;
		private byte spriteCols;

		private Image footerImage;
		private int footerY;

		private int delayMs;

		private int animHeight;
		private int animWidth;
		private int indicatorX;
		private int indicatorY;

		/**
		 * In placement this is the top-left cell of the ship being placed; in battle it is the
		 * player's aim.
		 */
		private byte cursorCol;
		private byte cursorRow;

		/**
		 * Bottom-right cell of the ship being placed: equal to cursorCol for a vertical ship and
		 * to cursorRow for a horizontal one.
		 */
		private byte shipEndCol;
		private byte shipEndRow;

		/**
		 * Top-left board cell of the visible window. On the results screen viewRow is reused as
		 * the scroll position of the text.
		 */
		private byte viewCol;
		private byte viewRow;

		/**
		 * 10 minus the number of visible cells, or 0 when the board fits. prepareStage overwrites
		 * maxScrollRow with the results text limit.
		 */
		private byte maxScrollCol = 0;
		private byte maxScrollRow = 0;

		/**
		 * Index of the next ship in shipLengths. pieceOffset is the sum of lengths already
		 * committed, which is where that ship's frames begin in the two sprite tables.
		 */
		private byte shipIndex;
		private byte pieceOffset;

		/**
		 * Counts handleInput calls with select held during placement; above 4 the press is a hold
		 * that commits, otherwise a tap that rotates.
		 */
		private byte holdTicks;

		private boolean horizontal = false;
		private boolean placementValid;

		/**
		 * False from the moment a hold commits a ship until the key is released, which stops
		 * repeated commits and hides the preview.
		 */
		private boolean canPlace = true;
		/**
		 * Set by resetShipPlacement so the release of the key that started placement does not also
		 * rotate the first ship.
		 */
		private boolean skipNextTap;

		public byte[][] leftLayouts;
		public byte[][] centerLayouts;
		public byte[][] rightLayouts;

		/**
		 * Set around scroll repaints of the results screen so paint skips its full-screen fill and
		 * drawScroll is told the same.
		 */
		private boolean suppressBackground = false;

		public byte state;

		public byte phase = 1;

		/**
		 * playerSunk counts opponent ships the player has sunk; enemySunk counts player ships the
		 * opponent has sunk. Either reaching 10 ends the battle.
		 */
		private byte playerSunk;
		private byte enemySunk;

		/**
		 * Hit cells on each grid not yet turned into wrecks; clearPendingHits subtracts the cells
		 * it wrecks, and a non-zero count makes paintGrid advance flashFrame.
		 */
		private byte hitsLanded;
		private byte hitsTaken;

		private boolean hideShips = false;

		/**
		 * True while pendingHits holds a just-sunk ship; after 40 input ticks, the next sinking or
		 * a turn change, its cells become wrecks.
		 */
		private boolean hitPending = false;
		private int pendingTicks = 0;

		public Image hitImage;
		/**
		 * Columns are frames in hitImage; the rows give source x, source y, width and height.
		 * Frame 0 is the aim cursor, 1 to 5 the miss animation, 6 to 10 the hit animation, 11 to
		 * 13 the flashing marker.
		 */
		public byte[][] spriteTable = {
				{
						19, 1, 48, 33, 22, 15, 0, 18, 33, 47, 58, 35, 45, 57} , {
								30, 29, 12, 15, 19, 20, 0, 0, 0, 0, 0, 30, 30, 30} , {
										15, 18, 14, 13, 10, 6, 17, 14, 13, 10, 6, 10, 10, 10} , {
												15, 22, 18, 14, 10, 7, 19, 18, 14, 10, 7, 10, 10, 10
				}
		};

		public RecordStore recordStore;
		public String recordStoreName = "NavalBattleObjectRecordStore";

		/**
		 * Rows of glyph indices for the host screen's text drawing: introLayout fills the
		 * placement intro box, stageLayoutA and stageLayoutB the turn banners.
		 */
		public byte[][] introLayout;
		private Image digitImage;
		private byte digitHeight;
		private byte digitWidth;

		public byte[][] stageLayoutA;
		public byte[][] stageLayoutB;

		private int boardOffsetX;
		private int boardOffsetY;
		private int screenHeight;
		private int screenWidth;
		private Image bottomImage;
		private int headerHeight;
		/**
		 * Each row holds clip x, y, width and height, then draw x and y; the last row draws
		 * bottomImage centred, any earlier row would draw topImage.
		 */
		private int[][] viewports;

		/**
		 * Ordered by decreasing length, 20 cells in all, matching the length of both sprite
		 * tables.
		 */
		private static final byte[] shipLengths = {
				4, 3, 3, 2, 2, 2, 1, 1, 1, 1
		};

		/**
		 * Sprite frame for each segment of each ship in fleet order for ships lying down a column;
		 * horizontalSprites below does the same for ships along a row.
		 */
		private byte[] verticalSprites = {
				0, 4, 8, 12,
				1, 5, 9,
				1, 5, 9,
				2, 6,
				2, 6,
				2, 6,
				3,
				3,
				3,
				3
		};

		private byte[] horizontalSprites = {
				16, 17, 18, 19,
				13, 14, 15,
				13, 14, 15,
				10, 11,
				10, 11,
				10, 11,
				7,
				7,
				7,
				7
		};

		/**
		 * Sizes the visible board from the screen in 10-pixel cells, leaving headerHeight for the
		 * bottom band, so loadTopImages must run first. Example: a 96-pixel-wide screen gives
		 * colCount 9, maxScrollCol 1, animWidth 7 cells and boardOffsetX (96 - 90) / 2 = 3.
		 */
		public GameBoard() {
				delayMs = 1600;
				loadTopImages();
				screenHeight = GameMIDlet.currentScreen.getHeight();
				screenWidth = GameMIDlet.currentScreen.getWidth();
				rowCount = (byte)((screenHeight - headerHeight) / 10);
				colCount = (byte)(screenWidth / 10);
				// The intro box is two cells smaller than the view but at least three cells; a
				// full board of ten never scrolls.
				if (rowCount < 10) {
						maxScrollRow = (byte)(10 - rowCount);
						animHeight = rowCount - 2;
						if (animHeight < 3) {
								animHeight = 3;
						}
				} else {
						rowCount = 10;
						animHeight = rowCount - 2;
				}
				if (colCount < 10) {
						maxScrollCol = (byte)(10 - colCount);
						animWidth = colCount - 2;
						if (animWidth < 3) {
								animWidth = 3;
						}
				} else {
						colCount = 10;
						animWidth = colCount - 2;
				}
				boardOffsetX = (screenWidth - colCount * 10) / 2;
				boardOffsetY = (screenHeight - headerHeight - rowCount * 10) / 2;
				// Centres the intro box in whole cells: with colCount 9 and animWidth 7, (9 - 7) /
				// 2 * 10 adds 10 pixels.
				indicatorX = boardOffsetX + (colCount - animWidth) / 2 * 10;
				indicatorY = boardOffsetY + (rowCount - animHeight) / 2 * 10;
				// From here animHeight and animWidth are pixels, the unit paintProgressBar and
				// prepareStage compare against.
				animHeight *= 10;
				animWidth *= 10;
				boardPixelHeight = rowCount * 10;
				boardPixelWidth = colCount * 10;
				// The footer sits below the board, which has boardOffsetY of space above and below
				// it.
				footerY = 5 + boardOffsetY * 2 + 1 + boardPixelHeight;
				final int viewY = screenHeight - headerHeight - 1;
				viewports = new int[][] { {
						0, viewY, screenWidth, headerHeight, screenWidth / 2, viewY
				}
				};
				initLayouts();
		}

		private void initLayouts() {
				introLayout = new byte[][] {
						{
								27, 26, 6, 0, 11, 31, 9, 29, 30, 0, 15, 15, 15
						} , {
								28, 0, 29, 29, 30, 0, 2, 38, 30, 5
						} , {
								17, 23, 47, 10, 26, 28, 0, 1, 11, 5, 9, 45
						} , {
								4, 11, 41, 47, 27, 26, 2, 26, 28, 26, 30, 0
						} , {
								25, 0, 6, 12, 8, 30, 5, 47, 21, 45
						} , {
								4, 11, 41, 47, 31, 29, 30, 0, 25, 26, 2, 10, 8
						} , {
								31, 4, 5, 28, 6, 8, 2, 0, 9, 30, 5, 47, 21
				}
				};
				stageLayoutB = new byte[][] {
						{
								33, 26, 4
						} , {
								10, 26, 12, 27, 38, 40, 30, 5, 28, 0
				}
				};
				stageLayoutA = new byte[][] { {
						2, 0, 36, 47, 33, 26, 4
				}
				};
				rightLayouts = new byte[][] {
						{
								2, 38, 46, 8, 3, 28, 0, 11, 47, 10, 26, 12, 27, 38, 40, 30, 5, 28, 15
						} , {
								31, 47, 2, 0, 29, 47, 25, 5, 47, 26, 29, 30, 0, 11, 26, 29, 38
						} , {
								10, 26, 28, 0, 1, 11, 5, 9, 15
				}
				};
				leftLayouts = new byte[][] { {
						27, 26, 1, 5, 4, 0, 15
				} , {
						2, 38, 46, 47, 2, 38, 46, 8, 3, 28, 0, 11, 8, 15
				} , {
						31, 47, 2, 0, 29, 47, 26, 29, 30, 0, 11, 26, 29, 38
				}
				};
				centerLayouts = new byte[][] { {
						31, 47, 2, 0, 29, 47, 26, 29, 30, 0, 11, 29, 41
				} , {
						17, 47, 10, 26, 28, 0, 1, 11, 38
				} , {
						18, 47, 10, 26, 28, 0, 1, 11, 41
				} , {
						19, 47, 10, 26, 28, 0, 1, 11, 41
				} , {
						20, 47, 10, 26, 28, 0, 1, 11, 41
				} , {
						21, 47, 10, 26, 28, 0, 1, 11, 5, 9
				} , {
						22, 47, 10, 26, 28, 0, 1, 11, 5, 9
				} , {
						42, 47, 10, 26, 28, 0, 1, 11, 5, 9
				} , {
						43, 47, 10, 26, 28, 0, 1, 11, 5, 9
				} , {
						44, 47, 10, 26, 28, 0, 1, 11, 5, 9
				} , {
						17, 23, 47, 10, 26, 28, 0, 1, 11, 5, 9
				}
				};
		}

		private void loadTopImages() {
				final byte[][] parts = new byte[2][];
				MainCanvas.loadImageData("/NFI.s", parts);
				topImage = Image.createImage(parts[0], 0, parts[0].length);
				bottomImage = Image.createImage(parts[1], 0, parts[1].length);
				headerHeight = bottomImage.getHeight();
		}

		/**
		 * Loads the board sprites, the shot and marker frames, the footer and the digit strip; the
		 * results screen drops them again through releaseSprites.
		 */
		private void loadSprites() {
				final byte[][] parts = new byte[3][];
				MainCanvas.loadImageData("/N.s", parts);
				spriteImage = Image.createImage(parts[0], 0, parts[0].length);
				spriteWidth = spriteImage.getWidth();
				// spriteImage is a grid of 10-pixel cells, and spriteCols per row lets
				// drawCellImage turn a frame number into a position.
				spriteCols = (byte)(spriteWidth / 10);
				hitImage = Image.createImage(parts[1], 0, parts[1].length);
				footerImage = Image.createImage(parts[2], 0, parts[2].length);
				final byte[][] digitParts = new byte[1][];
				MainCanvas.loadImageData("/FN.s", digitParts);
				digitImage = Image.createImage(digitParts[0], 0, digitParts[0].length);
				digitHeight = (byte)digitImage.getHeight();
				digitWidth = (byte)(digitImage.getWidth() / 11);
		}

		/**
		 * Starts a fresh match with new grids and the view at the top-left; setState(1) then runs
		 * the intro and places the first ship at random.
		 */
		public final void startGame() {
				loadSprites();
				viewCol = 0;
				viewRow = 0;
				playerGrid = new byte[10][10];
				enemyGrid = new byte[10][10];
				setState((byte) 1);
		}

		private void releaseSprites() {
				digitImage = null;
				hitImage = null;
				footerImage = null;
				spriteImage = null;
		}

		private void releaseTopImages() {
				topImage = null;
				bottomImage = null;
		}

		/**
		 * Deleting the store first keeps at most one record. The layout is 100 pairs of enemyGrid
		 * and playerGrid bytes in row-major order, then six common bytes, then a tail that depends
		 * on state. loadGame must read it back in the same order.
		 */
		private void saveGame() {
				try {
						RecordStore.deleteRecordStore(recordStoreName);
				} catch (Exception ex) {
				}
				// Results screens and waiting intros or banners at phase 2 are not saved, and
				// since the store was deleted above they leave no save at all.
				if (state <= 3 && phase != 2) {
						if (state == 3) {
								// pendingHits is not written, so a sunk ship waiting there is
								// turned into wrecks first, on the grid clearPendingHits picks
								// from the current phase.
								clearPendingHits(false);
						}
						try {
								recordStore = RecordStore.openRecordStore(recordStoreName, true);
								if (recordStore != null) {
										final ByteArrayOutputStream baos = new ByteArrayOutputStream();
										final DataOutputStream dos = new DataOutputStream(baos);
										for (byte row = 0; row < 10; row++) {
												for (byte col = 0; col < 10; col++) {
														dos.writeByte(enemyGrid[row][col]);
														dos.writeByte(playerGrid[row][col]);
												}
										}
										dos.writeByte(state);
										dos.writeByte(phase);
										dos.writeByte(cursorCol);
										dos.writeByte(cursorRow);
										dos.writeByte(viewCol);
										dos.writeByte(viewRow);
										if (state == 1) {
												dos.writeByte(shipIndex);
												dos.writeByte(pieceOffset);
												dos.writeBoolean(horizontal);
												dos.writeByte(shipEndCol);
												dos.writeByte(shipEndRow);
										} else if (state == 3) {
												dos.writeByte(hitsLanded);
												dos.writeByte(hitsTaken);
												dos.writeByte(playerSunk);
												dos.writeByte(enemySunk);
												dos.writeBoolean(hunting);
												dos.writeByte(searchStep);
												dos.writeByte(direction);
												dos.writeByte(targetCol);
												dos.writeByte(targetRow);
												for (byte idx = 0; idx < shipSunkFlags.length; idx++) {
														dos.writeByte(shipSunkFlags[idx]);
												}
										}
										// Record size is 200 grid bytes plus 6, plus 5 more in
										// placement or 19 more in battle (nine fields and ten sunk
										// flags).
										recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
										recordStore.closeRecordStore();
								}
						} catch (Exception ex) {
								// A failed add must not leave the store open, or the next save cannot delete it.
								try {
										recordStore.closeRecordStore();
								} catch (Exception closeEx) {
								}
						}
				}
		}

		/**
		 * Restores the record written by saveGame; any failure to open or read starts a new game
		 * instead.
		 */
		public final void loadGame() {
				try {
						// With createIfNecessary false this throws when no save exists, which
						// lands in the catch and starts a new game.
						recordStore = RecordStore.openRecordStore(recordStoreName, false);
						if (recordStore != null) {
								loadSprites();
								playerGrid = new byte[10][10];
								enemyGrid = new byte[10][10];
								final RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
								if (enumeration.numRecords() > 0) {
										byte[] bs = enumeration.nextRecord();
										final ByteArrayInputStream bais = new ByteArrayInputStream(bs);
										final DataInputStream dis = new DataInputStream(bais);
										for (byte row = 0; row < 10; row++) {
												for (byte col = 0; col < 10; col++) {
														enemyGrid[row][col] = dis.readByte();
														playerGrid[row][col] = dis.readByte();
												}
										}
										state = dis.readByte();
										phase = dis.readByte();
										cursorCol = dis.readByte();
										cursorRow = dis.readByte();
										viewCol = dis.readByte();
										viewRow = dis.readByte();
										if (state == 1) {
												shipIndex = dis.readByte();
												pieceOffset = dis.readByte();
												horizontal = dis.readBoolean();
												shipEndCol = dis.readByte();
												shipEndRow = dis.readByte();
												// A restored placement is already past its first
												// release, so no tap is skipped.
												skipNextTap = false;
										} else if (state == 3) {
												// The flags array is rebuilt here because
												// beginPlacement, which normally creates it, does
												// not run on load.
												shipSunkFlags = new byte[shipLengths.length];
												hitsLanded = dis.readByte();
												hitsTaken = dis.readByte();
												playerSunk = dis.readByte();
												enemySunk = dis.readByte();
												hunting = dis.readBoolean();
												searchStep = dis.readByte();
												direction = dis.readByte();
												targetCol = dis.readByte();
												targetRow = dis.readByte();
												for (byte idx = 0; idx < shipSunkFlags.length; idx++) {
														shipSunkFlags[idx] = dis.readByte();
												}
										}
								}
								recordStore.closeRecordStore();
								GameMIDlet.currentScreen.clearKeys();
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
						} else {
								startGame();
						}
				} catch (Exception ex) {
						startGame();
				}
		}

		/**
		 * Saves, then parks the board in state 6 so input and paint stop, and hands the screen
		 * back to the menu while keeping this class's images loaded.
		 */
		private void exitToMenu(boolean enter) {
				saveGame();
				state = 6;
				GameMIDlet.currentScreen.loadBackgroundImages();
				GameMIDlet.currentScreen.loadFont();
				GameMIDlet.currentScreen.returnToMenu(enter);
		}

		/**
		 * Same hand-off as exitToMenu but also drops this class's images; exceptions are swallowed
		 * so the caller sees none.
		 */
		public final void quitGame() {
				try {
						saveGame();
						state = 6;
						releaseTopImages();
						releaseSprites();
						GameMIDlet.currentScreen.loadBackgroundImages();
						GameMIDlet.currentScreen.loadFont();
						GameMIDlet.currentScreen.returnToMenu(true);
				} catch (Exception ex) {
				}
		}

		/**
		 * Handles one tick of held keys as a bitmask: 1 left, 2 right, 4 down, 8 up, 16 select.
		 * Returns true when it used the keys and redrew; each branch returns, so one move is
		 * applied per call.
		 */
		public final boolean handleInput(int keys) {
				if (state == 6) {
						return false;
				}
				// A scrolling results screen takes only up and down, one text row per call.
				if (phase == 2 && state == 4 && maxScrollRow > 0) {
						if ((keys & 4) != 0) {
								if (viewRow < maxScrollRow) {
										suppressBackground = true;
										viewRow++;
										GameMIDlet.currentScreen.repaint();
										GameMIDlet.currentScreen.serviceRepaints();
										suppressBackground = false;
								}
								return true;
						}
						if ((keys & 8) != 0) {
								if (viewRow > 0) {
										suppressBackground = true;
										viewRow--;
										GameMIDlet.currentScreen.repaint();
										GameMIDlet.currentScreen.serviceRepaints();
										suppressBackground = false;
								}
								return true;
						}
						return false;
				}
				// Intros, banners and shot animations ignore keys.
				if (phase <= 2) {
						return false;
				}
				// Holding select in placement: the fifth call in a row commits the ship once, and
				// onKeyReleased then draws the next one.
				if (state == 1 && (keys & 16) != 0) {
						holdTicks++;
						if (holdTicks > 4 && canPlace && placementValid) {
								canPlace = false;
								commitShip((byte) 1);
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
						}
						return true;
				}
				// Every input tick while a sunk ship is pending counts toward wrecking it after 40
				// ticks.
				if (hitPending) {
						if (pendingTicks < 40) {
								pendingTicks++;
						} else {
								clearPendingHits(true);
						}
				}
				boolean placing = false;
				if (state == 1) {
						placing = true;
				}
				// Movement works in placement and on the player's turn, not while the opponent
				// plays.
				if (state != 3 || phase != 4 && phase != -2) {
						if ((keys & 1) != 0 && cursorCol > 0) {
								cursorCol--;
								if (placing) {
										shipEndCol--;
								}
								// Scrolls left when the cursor comes within a quarter of the view
								// of its left edge; with colCount 9 that is 2 cells.
								if (maxScrollCol != 0 && viewCol > 0 && cursorCol - viewCol < colCount / 4) {
										viewCol--;
								}
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
								return true;
						}
						// While placing, right and down are bounded by the ship's far end so the
						// ship stays on the board; left and up are bounded by the cursor.
						if ((keys & 2) != 0 && (placing ? shipEndCol : cursorCol) < 9) {
								if (placing) {
										shipEndCol++;
								}
								cursorCol++;
								// Scrolls right once the far end passes three quarters of the
								// view: with colCount 9, 3 * 9 / 4 is 6, so shipEndCol 6 moves
								// viewCol from 0 to 1.
								if (maxScrollCol != 0 && viewCol < maxScrollCol && viewCol <= (placing ? shipEndCol : cursorCol) - 3 * colCount / 4) {
										viewCol++;
								}
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
								return true;
						}
						if ((keys & 4) != 0 && (placing ? shipEndRow : cursorRow) < 9) {
								if (placing) {
										shipEndRow++;
								}
								cursorRow++;
								if (maxScrollRow != 0 && viewRow < maxScrollRow && viewRow <= (placing ? shipEndRow : cursorRow) - 3 * rowCount / 4) {
										viewRow++;
								}
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
								return true;
						}
						if ((keys & 8) != 0 && cursorRow > 0) {
								cursorRow--;
								if (placing) {
										shipEndRow--;
								}
								if (maxScrollRow != 0 && viewRow > 0 && cursorRow - viewRow < rowCount / 4) {
										viewRow--;
								}
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
								return true;
						}
				}
				// With no move, both turns still repaint each tick so the hit markers keep
				// flashing.
				if (state == 3 && (phase == 3 || phase == 4)) {
						GameMIDlet.currentScreen.repaint();
						GameMIDlet.currentScreen.serviceRepaints();
						return true;
				}
				return false;
		}

		/**
		 * Select pressed without a hold: moves an intro on from phase 2, leaves the results
		 * screen, or fires at the cursor on the player's turn.
		 */
		public final void confirmAction() {
				if (state == 6) {
						return;
				}
				if (phase == 1) {
						return;
				}
				if (phase == 2) {
						switch (state) {
						case 3: {
								return;
						}
						case 4: {
								exitToMenu(false);
								return;
						}
						default: {
								phase++;
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
								return;
						}
						}
				} else {
						switch (state) {
						case 1: {
								return;
						}
						case 2: {
								setState((byte) 3);
								return;
						}
						case 3: {
								// Firing is accepted only on the player's own turn, not during a
								// banner or animation.
								if (phase == 3) {
										processTurn();
								}
								break;
						}
						}
						return;
				}
		}

		/**
		 * Ends a select press in placement: a short tap rotates the ship, while a hold that
		 * committed a ship draws the next one at a random spot.
		 */
		public final void onKeyReleased() {
				if (state == 6) {
						return;
				}
				switch (state) {
				case 1: {
						if (phase > 2) {
								// Swallows the release that belongs to the press that started or
								// restarted placement.
								if (skipNextTap) {
										skipNextTap = false;
										holdTicks = 0;
										return;
								}
								// placementValid still holds the value from the last preview
								// before the commit hid it.
								if (holdTicks > 4) {
										if (placementValid) {
												placeRandomShip((byte) 1);
										}
								} else {
										flipShipOrientation();
								}
						}
						holdTicks = 0;
						canPlace = true;
						if (phase > 2) {
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
						}
						break;
				}
				}
		}

		/**
		 * Restarts placement from empty grids with a new random first ship, and undoes the tap
		 * skip that resetShipPlacement sets.
		 */
		public final void onClearKey() {
				if (state == 6) {
						return;
				}
				if (state == 1 && phase > 2) {
						resetShipPlacement();
						GameMIDlet.currentScreen.repaint();
						skipNextTap = false;
						holdTicks = 0;
				}
		}

		/**
		 * Puts the cell in the middle of the window on each axis that scrolls, clamped to the
		 * range: colCount 9 and col 7 give 7 - 4 = 3, clamped to maxScrollCol 1.
		 */
		private void centerView(byte col, byte row) {
				if (maxScrollCol != 0) {
						viewCol = (byte)((-colCount / 2) + col);
						if (viewCol < 0) {
								viewCol = 0;
						}
						if (viewCol > maxScrollCol) {
								viewCol = maxScrollCol;
						}
				}
				if (maxScrollRow != 0) {
						viewRow = (byte)((-rowCount / 2) + row);
						if (viewRow < 0) {
								viewRow = 0;
						}
						if (viewRow > maxScrollRow) {
								viewRow = maxScrollRow;
						}
				}
		}

		/**
		 * Clears both grids to water and places the first ship at random; enemyGrid needs water
		 * too, since autoPlaceAllShips tests for 50 and does not clear it.
		 */
		private void resetShipPlacement() {
				shipIndex = 0;
				pieceOffset = 0;
				for (byte row = 0; row < 10; row++) {
						for (byte col = 0; col < 10; col++) {
								playerGrid[row][col] = 50;
								enemyGrid[row][col] = 50;
						}
				}
				placementValid = true;
				skipNextTap = true;
				placeRandomShip((byte) 1);
		}

		/**
		 * When horizontal is false, the ship runs down rows in cursorCol from cursorRow to
		 * shipEndRow; otherwise it runs along columns. Each ship's segment sprites are consecutive
		 * in the arrays, so after ten ships pieceOffset reaches 20, the array length.
		 */
		private void commitShip(byte side) {
				// Stops a commit after the tenth ship, which would index past both sprite tables.
				if (shipIndex >= shipLengths.length) {
						return;
				}
				if (!horizontal) {
						// Writes shipEndRow - cursorRow + 1 cells; ship 1, length 3, with
						// pieceOffset 4 takes verticalSprites 4 to 6.
						for (int index = 0; index <= shipEndRow - cursorRow; index++) {
								if (side == 1) {
										playerGrid[cursorRow + index][cursorCol] = verticalSprites[pieceOffset + index];
								} else {
										enemyGrid[cursorRow + index][cursorCol] = verticalSprites[pieceOffset + index];
								}
						}
				} else {
						for (int index = 0; index <= shipEndCol - cursorCol; index++) {
								if (side == 1) {
										playerGrid[cursorRow][cursorCol + index] = horizontalSprites[pieceOffset + index];
								} else {
										enemyGrid[cursorRow][cursorCol + index] = horizontalSprites[pieceOffset + index];
								}
						}
				}
				pieceOffset += shipLengths[shipIndex];
				shipIndex++;
		}

		/**
		 * Once all ships are committed, side 1 moves to state 2 (enemy fleet, then battle).
		 * Otherwise positions are drawn until one fits. canPlaceAt reads the shipIndex and
		 * horizontal fields, so they are set first.
		 */
		private void placeRandomShip(byte side) {
				if (shipIndex == shipLengths.length) {
						if (side == 1) {
								setState((byte) 2);
						}
				} else {
						boolean found = false;
						do {
								// Each draw picks orientation and a start from 0 to 9; the far end
								// follows from the ship's length.
								horizontal = ((random.nextInt() << 1 >>> 1) % 2 != 0);
								cursorCol = (byte)((random.nextInt() << 1 >>> 1) % 10);
								cursorRow = (byte)((random.nextInt() << 1 >>> 1) % 10);
								if (!horizontal) {
										shipEndCol = cursorCol;
										shipEndRow = (byte)(cursorRow + shipLengths[shipIndex] - 1);
								} else {
										shipEndRow = cursorRow;
										shipEndCol = (byte)(cursorCol + shipLengths[shipIndex] - 1);
								}
								// Starts whose far end leaves the board are rejected before the
								// overlap test.
								if (shipEndCol < 10 && shipEndRow < 10) {
										found = canPlaceAt(cursorCol, cursorRow, side == 1 ? playerGrid : enemyGrid);
								}
						} while (!found);
						if (side == 1) {
								if (!horizontal) {
										// Centres on the ship's middle: a length-3 vertical ship
										// at row 4 centres on row 5.
										centerView(cursorCol, (byte)(cursorRow + shipLengths[shipIndex] / 2));
								} else {
										centerView((byte)(cursorCol + shipLengths[shipIndex] / 2), cursorRow);
								}
						}
				}
		}

		// The ship and the ring of cells around it must all be empty water (50).
		private boolean canPlaceAt(int col, int row, byte[][] grid) {
				// Checks a box one cell wider on every side than the ship, skipping off-board
				// cells; a length-2 vertical ship at column 0, row 0 tests six cells.
				if (!horizontal) {
						for (int across = -1; across < 2; across++) {
								for (int along = -1; along < shipLengths[shipIndex] + 1; along++) {
										if (row + along >= 0 && row + along < 10 && col + across >= 0 && col + across < 10 && grid[row + along][col + across] != 50) {
												return false;
										}
								}
						}
				} else {
						for (int across = -1; across < 2; across++) {
								for (int along = -1; along < shipLengths[shipIndex] + 1; along++) {
										if (col + along >= 0 && col + along < 10 && row + across >= 0 && row + across < 10 && grid[row + across][col + along] != 50) {
												return false;
										}
								}
						}
				}
				return true;
		}

		/**
		 * Rotates about one end cell only when the rotated ship fits on the board; overlap is left
		 * to the next preview, which recomputes placementValid.
		 */
		private void flipShipOrientation() {
				if (!horizontal) {
						if (cursorCol + shipLengths[shipIndex] - 1 < 10) {
								horizontal = !horizontal;
								// Vertical to horizontal pivots on the bottom cell, which becomes
								// the left end.
								cursorRow = shipEndRow;
								shipEndCol = (byte)(cursorCol + shipLengths[shipIndex] - 1);
						}
				} else if (cursorRow - shipLengths[shipIndex] + 1 >= 0) {
						horizontal = !horizontal;
						shipEndCol = cursorCol;
						shipEndRow = cursorRow;
						// Horizontal to vertical pivots on the left cell, which becomes the
						// bottom: length 3 at column 2, row 5 becomes rows 3 to 5.
						cursorRow = (byte)(cursorRow - shipLengths[shipIndex] + 1);
				}
		}

		private void autoPlaceAllShips() {
				shipIndex = 0;
				pieceOffset = 0;
				// The eleventh pass does nothing, since placeRandomShip acts only for side 1 once
				// the fleet is done and commitShip returns at that index.
				for (int index = 0; index <= shipLengths.length; index++) {
						placeRandomShip((byte) 2);
						commitShip((byte) 2);
				}
		}

		/**
		 * Draws the current state; an exception ends the frame quietly, leaving it partly drawn.
		 */
		public final void paint(Graphics graphics) {
				try {
						if (state == 6) {
								return;
						}
						if (!suppressBackground) {
								GameMIDlet.currentScreen.fillScreen(graphics, 10924235);
						}
						switch (state) {
						case 1: {
								paintFrame(graphics);
								paintGridBorder(graphics);
								if (phase <= 2) {
										paintProgressBar(graphics, introLayout);
								} else {
										paintGrid(graphics, playerGrid);
								}
								paintPlacementPreview(graphics);
								break;
						}
						case 3: {
								paintFrame(graphics);
								paintGridBorder(graphics);
								if (phase == 3) {
										paintGrid(graphics, enemyGrid);
										paintPlacementPreview(graphics);
								} else if (phase == 4) {
										paintGrid(graphics, playerGrid);
								} else if (phase <= 2) {
										// Phases 1 and 2 show the banner chosen by pendingState;
										// -1 and -2 show the shot on the grid being fired at.
										if (pendingState == 3 && phase > 0) {
												paintProgressBar(graphics, stageLayoutA);
										} else if (pendingState == 4 && phase > 0) {
												paintProgressBar(graphics, stageLayoutB);
										} else if (phase == -1) {
												paintGrid(graphics, enemyGrid);
												// animProgressX falls from 4 to 0 in fireAt, so a
												// miss plays frames 5 to 1 and a hit frames 10 to 6.
												drawShipMarker(graphics, cursorCol, cursorRow, (byte)((lastHit == 0 ? 1 : 6) + animProgressX));
										} else if (phase == -2) {
												paintGrid(graphics, playerGrid);
												drawShipMarker(graphics, targetCol, targetRow, (byte)((lastHit == 0 ? 1 : 6) + animProgressX));
										}
								}
								break;
						}
						case 4: {
								// Results rows: leftLayouts plus one when the player sank more,
								// otherwise rightLayouts, less the rows hidden by scrolling and
								// windowed from viewRow.
								int count = (playerSunk > enemySunk) ? (leftLayouts.length + 1) : rightLayouts.length;
								if (maxScrollRow > 0) {
										count -= maxScrollRow;
								}
								final byte[][] rows = new byte[count][];
								for (int idx = 0; idx < count; idx++) {
										if (playerSunk > enemySunk) {
												// The row after the fixed ones is centerLayouts at
												// the player's ships afloat, 10 - enemySunk, so
												// enemySunk 7 gives centerLayouts[3]; with one ship
												// left, the last fixed row takes centerLayouts[0].
												if (idx + viewRow == leftLayouts.length - 1 && shipLengths.length - enemySunk == 1) {
														rows[idx] = centerLayouts[0];
												} else if (idx + viewRow < leftLayouts.length) {
														rows[idx] = leftLayouts[idx + viewRow];
												} else {
														rows[idx] = centerLayouts[shipLengths.length - enemySunk];
												}
										} else {
												rows[idx] = rightLayouts[idx + viewRow];
										}
								}
								GameMIDlet.currentScreen.drawScroll(graphics, suppressBackground, maxScrollRow, viewRow, rows);
								break;
						}
						}
						return;
				} catch (Exception ex) {
						return;
				}
		}

		private void paintGrid(Graphics graphics, byte[][] grid) {
				if ((grid == playerGrid && hitsTaken > 0) || (grid == enemyGrid && hitsLanded > 0)) {
						// Advances one frame per paint while this grid has unwrecked hits.
						flashFrame = (byte)((flashFrame + 1 < 14) ? (flashFrame + 1) : 11);
				}
				// The stored hit value of each slot is turned back into its sprite by
				// drawCellImage.
				if (grid == enemyGrid && hitPending) {
						for (int slot = 0; slot < 4; slot++) {
								if (pendingHits[0][slot] != -1) {
										drawCellImage(graphics, pendingHits[1][slot], pendingHits[0][slot], pendingHits[2][slot]);
								}
						}
				}
				for (int row = viewRow; row < viewRow + rowCount; row++) {
						for (int col = viewCol; col < viewCol + colCount; col++) {
								if (grid[row][col] < 50) {
										// Segments on enemyGrid are never drawn here. Hit ones get
										// only the flashing marker, and segments of a just-sunk
										// ship show through the pending slots drawn above.
										if ((!hideShips || state != 3 || grid[row][col] < 0) && grid != enemyGrid) {
												drawCellImage(graphics, col, row, grid[row][col]);
										}
										if (grid[row][col] < 0) {
												drawShipMarker(graphics, col, row, flashFrame);
										}
								} else if (grid[row][col] >= 52) {
										// Wrecks shake: nextInt() % 2 may be -1, 0 or 1, so each
										// paint shifts the cell by up to a pixel.
										final int px = ((col - viewCol) * 10) + boardOffsetX + random.nextInt() % 2;
										final int py = ((row - viewRow) * 10) + boardOffsetY + random.nextInt() % 2;
										graphics.setClip(boardOffsetX, boardOffsetY, boardPixelWidth, boardPixelHeight);
										graphics.clipRect(px, py, 10, 10);
										// Wreck codes pick a column in the sprite row at y 50;
										// clearPendingHits writes only 52 to 55.
										graphics.drawImage(spriteImage, -(grid[row][col] - 52) * 10 + px, -50 + py, 20);
								} else if (grid[row][col] == 51) {
										final int px = (col - viewCol) * 10 + boardOffsetX;
										final int py = (row - viewRow) * 10 + boardOffsetY;
										final int color = graphics.getColor();
										graphics.setColor(1188994);
										graphics.setClip(boardOffsetX, boardOffsetY, boardPixelWidth, boardPixelHeight);
										graphics.clipRect(px, py, 10, 10);
										graphics.fillRect(px, py, 9, 9);
										graphics.setColor(color);
								}
						}
				}
		}

		private void paintPlacementPreview(Graphics graphics) {
				switch (state) {
				case 1: {
						if (phase != 1 && phase != 2 && canPlace) {
								int vOff = 0;
								int hOff = 0;
								if (!horizontal) {
										while (vOff <= shipEndRow - cursorRow) {
												drawCellImage(graphics, cursorCol, cursorRow + vOff, verticalSprites[pieceOffset + vOff]);
												vOff++;
										}
										// Undoes the final increment so the offset is the length
										// minus one; a length-3 vertical ship gets a 10-by-30
										// outline.
										vOff--;
								} else {
										while (hOff <= shipEndCol - cursorCol) {
												drawCellImage(graphics, hOff + cursorCol, cursorRow, horizontalSprites[pieceOffset + hOff]);
												hOff++;
										}
										hOff--;
								}
								// Apart from resetShipPlacement, placementValid changes only here,
								// so commits and releases act on the latest preview.
								placementValid = canPlaceAt(cursorCol, cursorRow, playerGrid);
								graphics.setClip(boardOffsetX, boardOffsetY, boardPixelWidth - 1, boardPixelHeight - 1);
								final int color = graphics.getColor();
								graphics.setColor(placementValid ? 65280 : 16711680);
								graphics.drawRect((cursorCol - viewCol) * 10 + boardOffsetX - 1, (cursorRow - viewRow) * 10 + boardOffsetY - 1, (hOff + 1) * 10, (vOff + 1) * 10);
								graphics.setColor(color);
								return;
						}
						break;
				}
				case 3: {
						drawShipMarker(graphics, cursorCol, cursorRow, (byte) 0);
						break;
				}
				}
		}

		/**
		 * Draws a hitImage frame centred on a cell, shifted by half its excess over 10 pixels plus
		 * one: frame 0, 15 pixels square, lands 2 pixels up and left after the extra step, frame
		 * 11 lands 1.
		 */
		private void drawShipMarker(Graphics graphics, int col, int row, byte frame) {
				int x = (col - viewCol) * 10 + boardOffsetX - (spriteTable[2][frame] - 10) / 2 - 1;
				int y = (row - viewRow) * 10 + boardOffsetY - (spriteTable[3][frame] - 10) / 2 - 1;
				if (frame == 0) {
						x++;
						y++;
				}
				graphics.setClip(boardOffsetX, boardOffsetY, boardPixelWidth - 1, boardPixelHeight - 1);
				graphics.clipRect(x, y, spriteTable[2][frame], spriteTable[3][frame]);
				graphics.drawImage(hitImage, -spriteTable[0][frame] + x, -spriteTable[1][frame] + y, 20);
		}

		/**
		 * A negative frame is a hit segment decoded by -frame - 1, so -5 draws frame 4. With
		 * spriteCols 4, frame 9 sits at grid row 2, column 1, so the image is drawn 10 pixels left
		 * and 20 up.
		 */
		private void drawCellImage(Graphics graphics, int col, int row, byte frame) {
				if (frame < 0) {
						frame = (byte)(-frame - 1);
				}
				graphics.setClip(boardOffsetX, boardOffsetY, boardPixelWidth - 1, boardPixelHeight - 1);
				final int x = (col - viewCol) * 10 + boardOffsetX;
				final int y = (row - viewRow) * 10 + boardOffsetY;
				graphics.clipRect(x, y, 10, 10);
				final int cellRow = frame / spriteCols;
				graphics.drawImage(spriteImage, (-(frame - spriteCols * cellRow) * 10) + x, (-cellRow * 10) + y, 20);
		}

		/**
		 * Draws the bottom band and the counter below the board: ships placed in placement,
		 * opponent ships afloat on the player's turn, the player's ships afloat plus the footer on
		 * the opponent's.
		 */
		public final void paintFrame(Graphics graphics) {
				for (int index = 0; index < viewports.length; index++) {
						if (state == 4) {
								graphics.setClip(0, 34 - animProgressY, screenWidth, 72 + animProgressY + extraHeight);
								graphics.clipRect(viewports[index][0], viewports[index][1], viewports[index][2], viewports[index][3]);
						} else {
								graphics.setClip(viewports[index][0], viewports[index][1], viewports[index][2], viewports[index][3]);
						}
						if (index < viewports.length - 1) {
								graphics.drawImage(topImage, viewports[index][4], viewports[index][5], 20);
						} else {
								graphics.drawImage(bottomImage, viewports[index][4], viewports[index][5], 17);
						}
				}
				switch (state) {
				case 1: {
						paintCounter(graphics, shipIndex);
						return;
				}
				case 3: {
						if (phase != 3 && phase != -1) {
								if (phase == 4 || phase == -2) {
										paintCounter(graphics, (byte)(shipLengths.length - enemySunk));
										graphics.setClip(1, footerY, footerImage.getWidth(), footerImage.getHeight());
										graphics.drawImage(footerImage, 1, footerY, 20);
										return;
								}
								// During a banner the footer appears only before the opponent's
								// turn.
								if (pendingState == 4) {
										graphics.setClip(1, footerY, footerImage.getWidth(), footerImage.getHeight());
										graphics.drawImage(footerImage, 1, footerY, 20);
								}
								return;
						} else {
								paintCounter(graphics, (byte)(shipLengths.length - playerSunk));
								return;
						}
				}
				}
		}

		public final void paintGridBorder(Graphics graphics) {
				if (state == 4) {
						graphics.clipRect(boardOffsetX - 1, boardOffsetY - 1, boardPixelWidth + 2, boardPixelHeight + 2);
				} else if (GameMIDlet.currentScreen.loadState != 1) {
						graphics.setClip(boardOffsetX - 1, boardOffsetY - 1, boardPixelWidth + 2, boardPixelHeight + 2);
				}
				// topImage is the board backdrop, shifted by the scroll so it moves with the
				// cells.
				graphics.drawImage(topImage, boardOffsetX - viewCol * 10 - 1, boardOffsetY - viewRow * 10 - 1, 20);
		}

		/**
		 * Draws the intro or banner box: a line growing right, then a box growing down, and the
		 * label only once the box is full.
		 */
		private void paintProgressBar(Graphics graphics, byte[][] label) {
				graphics.setClip(boardOffsetX, boardOffsetY, boardPixelWidth, boardPixelHeight);
				final int color = graphics.getColor();
				graphics.setColor(16383956);
				if (animProgressY == 0) {
						graphics.drawLine(indicatorX, indicatorY, indicatorX + animProgressX, indicatorY);
				} else {
						graphics.fillRect(indicatorX, indicatorY, animWidth, animProgressY);
						if (animProgressY == animHeight) {
								// Centres rows of 2 * halfLineHeight pixels: animHeight 80, seven
								// rows and halfLineHeight 5 give (80 - 70 + 5) / 2 = 7 pixels
								// below indicatorY.
								GameMIDlet.currentScreen.drawGlyphRows(graphics, label, (animHeight - label.length * GameMIDlet.currentScreen.halfLineHeight * 2 + GameMIDlet.currentScreen.halfLineHeight) / 2 + indicatorY);
						}
				}
				graphics.setColor(color);
		}

		/**
		 * Clips to one glyph and slides the digit strip left by digit times digitWidth; a count of
		 * 0 draws nothing.
		 */
		private void paintCounter(Graphics graphics, byte count) {
				if (count == 0) {
						return;
				}
				final int y = boardOffsetY * 2 + boardPixelHeight + 2 + 1;
				if (count < 10) {
						graphics.setClip(87 + digitWidth - 2, y, digitWidth, digitHeight);
						graphics.drawImage(digitImage, 87 + digitWidth - digitWidth * count - 2, y, 20);
				} else {
						// Two digits put the tens at x 84 and the units where a single digit goes,
						// so 10 draws glyph 1 then glyph 0.
						graphics.setClip(84, y, digitWidth, digitHeight);
						graphics.drawImage(digitImage, 84 - digitWidth * (count / 10), y, 20);
						graphics.setClip(87 + digitWidth - 2, y, digitWidth, digitHeight);
						graphics.drawImage(digitImage, 87 + digitWidth - digitWidth * (count % 10) - 2, y, 20);
				}
		}

		/**
		 * Enters a state at phase 1 and runs its setup; state 2 places the opponent's fleet and
		 * falls through into state 3's setup.
		 */
		private void setState(byte state) {
				this.state = state;
				phase = 1;
				switch (this.state) {
				case 1: {
						prepareStage();
						resetShipPlacement();
						break;
				}
				case 2: {
						// After the enemy fleet is placed, battle starts right away.
						autoPlaceAllShips();
						this.state++;
				}
				case 3: {
						beginPlacement();
						break;
				}
				case 4: {
						prepareStage();
						break;
				}
				}
				// Keys pressed during the blocking setup are discarded.
				GameMIDlet.currentScreen.clearKeys();
		}

		/**
		 * Runs the blocking intro animation for placement, or builds the results screen; either
		 * way phase ends at 2, waiting for confirmAction.
		 */
		private void prepareStage() {
				switch (state) {
				case 1: {
						animProgressY = 0;
						animProgressX = 5;
						// Each step adds 5 pixels and waits 40 ms; animWidth 80 takes 16 steps.
						while (animProgressX <= animWidth) {
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
								GameMIDlet.currentScreen.sleep(40);
								animProgressX += 5;
						}
						animProgressY = 5;
						while (animProgressY < animHeight) {
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
								GameMIDlet.currentScreen.sleep(40);
								animProgressY += 5;
						}
						animProgressY = animHeight;
						GameMIDlet.currentScreen.repaint();
						GameMIDlet.currentScreen.serviceRepaints();
						break;
				}
				case 4: {
						releaseSprites();
						// Text scrolls when its rows, each 2 * halfLineHeight less half a line,
						// exceed the space: halfLineHeight 6 and horizonHeight 30 leave 36 pixels,
						// three rows need 30, no scroll.
						final int available = 72 - GameMIDlet.currentScreen.horizonHeight - 6;
						final int rowsNeeded = (playerSunk > enemySunk) ? leftLayouts.length : rightLayouts.length;
						if (rowsNeeded * GameMIDlet.currentScreen.halfLineHeight * 2 - GameMIDlet.currentScreen.halfLineHeight > available) {
								maxScrollRow = (byte)(rowsNeeded - available / (GameMIDlet.currentScreen.halfLineHeight * 2));
						} else {
								maxScrollRow = 0;
						}
						viewRow = 0;
						int winnerShipsLeft = 0;
						int loserShipsLeft = 0;
						int result = 0;
						// result 1 when the player sank more, 2 when the opponent did, 3 on a tie;
						// the counts are the winner's and loser's ships afloat, both 0 on a tie.
						if (playerSunk < enemySunk) {
								result = 2;
								winnerShipsLeft = 10 - playerSunk;
								loserShipsLeft = 10 - enemySunk;
						} else if (playerSunk > enemySunk) {
								result = 1;
								loserShipsLeft = 10 - playerSunk;
								winnerShipsLeft = 10 - enemySunk;
						} else {
								result = 3;
						}
						GameMIDlet.currentScreen.saveScore(0, result, winnerShipsLeft, loserShipsLeft);
						GameMIDlet.currentScreen.slideIn();
						releaseTopImages();
						phase = 2;
						return;
				}
				}
				GameMIDlet.currentScreen.fadeLevel = 15;
				GameMIDlet.currentScreen.repaint();
				GameMIDlet.currentScreen.serviceRepaints();
				phase = 2;
		}

		/**
		 * If neither fleet is gone it shows the next turn's banner, blocking delayMs and half
		 * again, then starts that turn; the opponent's turn runs at once through processTurn,
		 * which comes back here for the player's. Otherwise results follow.
		 */
		private void transitionTo(byte pendingState) {
				if (playerSunk != shipLengths.length && enemySunk != shipLengths.length) {
						if (hitPending) {
								// Runs while phase still names the turn just played, as
								// clearPendingHits picks its grid from phase, and keeps one side's
								// sunk ship off the other grid.
								clearPendingHits(false);
						}
						phase = 1;
						this.pendingState = pendingState;
						animProgressX = animWidth;
						animProgressY = animHeight;
						GameMIDlet.currentScreen.fadeLevel = 15;
						GameMIDlet.currentScreen.sleep(delayMs);
						GameMIDlet.currentScreen.repaint();
						GameMIDlet.currentScreen.serviceRepaints();
						GameMIDlet.currentScreen.clearKeys();
						GameMIDlet.currentScreen.sleep(delayMs / 2);
						phase = pendingState;
						GameMIDlet.currentScreen.clearKeys();
						if (phase == 3) {
								GameMIDlet.currentScreen.repaint();
								GameMIDlet.currentScreen.serviceRepaints();
						} else {
								processTurn();
						}
				} else {
						setState((byte) 4);
				}
		}

		/**
		 * Resets the battle counters, aims the player at a random cell with the view centred on
		 * it, and opens with the player's turn banner.
		 */
		private void beginPlacement() {
				searchStep = 1;
				playerSunk = 0;
				enemySunk = 0;
				hitsLanded = 0;
				hitsTaken = 0;
				cursorCol = (byte)((random.nextInt() << 1 >>> 1) % 10);
				cursorRow = (byte)((random.nextInt() << 1 >>> 1) % 10);
				centerView(cursorCol, cursorRow);
				shipSunkFlags = new byte[shipLengths.length];
				transitionTo((byte) 3);
		}

		/**
		 * A player hit keeps the turn and a miss on fresh water passes it; fireAt returns true for
		 * already tried cells, so those keep it too.
		 */
		private void processTurn() {
				switch (phase) {
				case 3: {
						if (!fireAt(cursorCol, cursorRow, (byte) 1)) {
								transitionTo((byte) 4);
								return;
						}
						break;
				}
				case 4: {
						searchNextTarget();
						break;
				}
				}
		}

		/**
		 * The opponent fires until it misses, centring the view on each target so the shot shows,
		 * then restores the player's view.
		 */
		private void searchNextTarget() {
				final byte savedCol = viewCol;
				final byte savedRow = viewRow;
				do {
						chooseTarget();
						centerView(targetCol, targetRow);
				} while (fireAt(targetCol, targetRow, (byte) 2));
				viewCol = savedCol;
				viewRow = savedRow;
				if (state != 6) {
						transitionTo((byte) 3);
				}
		}

		/**
		 * Sets targetCol and targetRow for the opponent's next shot; the cell it returns on is
		 * water (50) or an intact segment.
		 */
		private void chooseTarget() {
				byte runLength = 0;
				// shipLengths falls in length, so the first unflagged entry is the longest ship
				// still afloat.
				for (int idx = 0; idx < shipSunkFlags.length; idx++) {
						if (shipSunkFlags[idx] == 0) {
								runLength = shipLengths[idx];
								break;
						}
				}
				if (hunting) {
						// Look for a run of untried cells long enough for the largest remaining ship.
						targetCol = 0;
						targetRow = 0;
						// The scan starts at a random cell, runs to the board's end, then flips
						// direction and rescans from the corner.
						byte startCol = (byte)((random.nextInt() << 1 >>> 1) % 10);
						byte startRow = (byte)((random.nextInt() << 1 >>> 1) % 10);
						while (true) {
								for (byte row = startRow; row < 10; row++) {
										int run = 0;
										for (byte col = startCol; col < 10; col++) {
												// direction 2 swaps the indices to walk down a
												// column; a tried or hit cell resets the run, as
												// does each new line.
												if ((direction == 1) ? (playerGrid[row][col] == 50 || playerGrid[row][col] >= 0 && playerGrid[row][col] < 50) : (playerGrid[col][row] == 50 || (playerGrid[col][row] >= 0 && playerGrid[col][row] < 50))) {
														run++;
												} else {
														run = 0;
												}
												if (run >= runLength) {
														// The target is the run's last cell: runLength 4 and
														// untried columns 5 to 8 in row 3 give column 8, row
														// 3.
														targetCol = ((direction == 1) ? col : row);
														targetRow = ((direction == 1) ? row : col);
														return;
												}
										}
										startCol = 0;
								}
								direction = ((direction == 1) ? (byte) 2 : (byte) 1);
								startCol = 0;
								startRow = 0;
						}
				} else {
						// A ship has been hit: step outward from the last hit in the current search direction.
						int dCol = 0;
						int dRow = 0;
						while (true) {
								boolean advance = true;
								// Steps 1 and 2 go back and forth along direction's axis, steps 3
								// and 4 across it.
								switch (searchStep) {
								case 1: {
										if (direction == 1) {
												dCol--;
										} else {
												dRow--;
										}
										break;
								}
								case 2: {
										if (direction == 1) {
												dCol++;
										} else {
												dRow++;
										}
										break;
								}
								case 3: {
										if (direction == 2) {
												dCol--;
										} else {
												dRow--;
										}
										break;
								}
								case 4: {
										if (direction == 2) {
												dCol++;
										} else {
												dRow++;
										}
										break;
								}
								}
								// An untried cell is taken; a hit cell keeps the step and walks
								// further; off-board or tried cells move to the next step from the
								// origin.
								if (targetRow + dRow >= 0 && targetRow + dRow < 10 && targetCol + dCol >= 0 && targetCol + dCol < 10) {
										if (playerGrid[targetRow + dRow][targetCol + dCol] == 50 || (playerGrid[targetRow + dRow][targetCol + dCol] >= 0 && playerGrid[targetRow + dRow][targetCol + dCol] < 50)) {
												targetRow += dRow;
												targetCol += dCol;
												return;
										}
										if (playerGrid[targetRow + dRow][targetCol + dCol] < 0) {
												advance = false;
										}
								}
								if (advance) {
										dCol = 0;
										dRow = 0;
										searchStep++;
								}
						}
				}
		}

		/**
		 * Side 1 fires at enemyGrid, side 2 at playerGrid, with a one-second animation at phase -1
		 * or -2; misses on water become 51. Returns true for a hit while the battle goes on, and
		 * for a player shot at anything but fresh water or an intact segment, which skips the
		 * animation.
		 */
		private boolean fireAt(int col, int row, byte side) {
				phase = ((side == 1) ? (byte) -1 : -2);
				boolean hit = false;
				final byte cell = (side == 1) ? enemyGrid[row][col] : playerGrid[row][col];
				// Hit (negative) and wreck (52 and up) cells fall outside this range and never
				// score.
				if (cell >= 0 && cell < 52) {
						switch (cell) {
						case 50:
						case 51: {
								break;
						}
						default: {
								if (side == 1) {
										markHit(col, row, side, enemyGrid);
								} else {
										markHit(col, row, side, playerGrid);
								}
								hit = true;
								break;
						}
						}
				}
				if (side == 1 && !hit && cell != 50) {
						phase = ((side == 1) ? (byte) 3 : 4);
						return true;
				}
				lastHit = (byte)(hit ? 1 : 0);
				animProgressX = 4;
				// Five frames of 200 ms each.
				while (animProgressX >= 0) {
						GameMIDlet.currentScreen.repaint();
						GameMIDlet.currentScreen.serviceRepaints();
						GameMIDlet.currentScreen.sleep(200);
						animProgressX--;
				}
				if (cell >= 0 && cell < 52) {
						switch (cell) {
						case 50: {
								if (side == 1) {
										enemyGrid[row][col] = 51;
										break;
								}
								playerGrid[row][col] = 51;
								break;
						}
						}
				}
				if (playerSunk != shipLengths.length && enemySunk != shipLengths.length) {
						// After an opponent miss while closing in, target steps back one cell and
						// searchStep moves on: step 1 on direction 1 went left, so targetCol++
						// undoes it and step 2 tries right.
						if (side == 2 && !hunting && !hit) {
								switch (searchStep) {
								case 1: {
										if (direction == 1) {
												targetCol++;
										} else {
												targetRow++;
										}
										break;
								}
								case 2: {
										if (direction == 1) {
												targetCol--;
										} else {
												targetRow--;
										}
										break;
								}
								case 3: {
										if (direction == 2) {
												targetCol++;
										} else {
												targetRow++;
										}
										break;
								}
								case 4: {
										if (direction == 2) {
												targetCol--;
										} else {
												targetRow--;
										}
										break;
								}
								}
								searchStep++;
						}
						phase = ((side == 1) ? (byte) 3 : 4);
						GameMIDlet.currentScreen.repaint();
						GameMIDlet.currentScreen.serviceRepaints();
						return hit;
				}
				// Battle over: false leads the caller to transitionTo, which opens the results.
				return false;
		}

		// Hit cells are stored as negative values; when no intact part remains the ship is sunk
		// and the water around it is marked as tried (51).
		private void markHit(int col, int row, byte side, byte[][] grid) {
				// The opponent closes in from its first hit.
				if (side == 2) {
						hunting = false;
				}
				MainCanvas.vibrate();
				if (side == 1) {
						hitsLanded++;
				} else {
						hitsTaken++;
				}
				// Any intact cell in the same contiguous run along the row or column means the
				// ship survives, and this cell becomes -value - 1, so frame 0 becomes -1.
				for (int dir = -1; dir < 2; dir += 2) {
						for (int step = dir; col + step >= 0 && col + step < 10 && (grid[row][col + step] >= 0 && grid[row][col + step] < 50 || grid[row][col + step] < 0); step += dir) {
								if (grid[row][col + step] >= 0 && grid[row][col + step] < 50) {
										grid[row][col] = (byte)(-grid[row][col] - 1);
										return;
								}
						}
				}
				for (int dir = -1; dir < 2; dir += 2) {
						for (int step = dir; row + step >= 0 && row + step < 10 && (grid[row + step][col] >= 0 && grid[row + step][col] < 50 || grid[row + step][col] < 0); step += dir) {
								if (grid[row + step][col] >= 0 && grid[row + step][col] < 50) {
										grid[row][col] = (byte)(-grid[row][col] - 1);
										return;
								}
						}
				}
				// No intact neighbour, so the ship sinks. The hit code waits in original while the
				// cell holds 52, letting the scans below start at step 0 and cover it.
				final byte original = (byte)(-grid[row][col] - 1);
				grid[row][col] = 52;
				// pendingHits holds one ship, so an older pending one is wrecked first.
				if (hitPending) {
						clearPendingHits(true);
				}
				byte hintCount = 0;
				byte rightCol = 0;
				byte bottomRow = 0;
				byte leftCol = 0;
				byte topRow = 0;
				// Collects the other hit segments into slots and leaves leftCol, rightCol, topRow
				// and bottomRow one past the ship's ends, possibly -1 or 10.
				for (int dir = -1; dir < 2; dir += 2) {
						int step;
						for (step = 0; col + step >= 0 && col + step < 10 && (grid[row][col + step] == 52 || grid[row][col + step] < 0); step += dir) {
								if (grid[row][col + step] < 0) {
										pendingHits[0][hintCount] = (byte) row;
										pendingHits[1][hintCount] = (byte)(col + step);
										pendingHits[2][hintCount] = grid[row][col + step];
										hintCount++;
								}
						}
						if (dir == -1) {
								leftCol = (byte)(col + step);
						} else if (dir == 1) {
								rightCol = (byte)(col + step);
						}
				}
				for (int dir = -1; dir < 2; dir += 2) {
						int step;
						for (step = 0; row + step >= 0 && row + step < 10 && (grid[row + step][col] == 52 || grid[row + step][col] < 0); step += dir) {
								if (grid[row + step][col] < 0) {
										pendingHits[0][hintCount] = (byte)(row + step);
										pendingHits[1][hintCount] = (byte) col;
										pendingHits[2][hintCount] = grid[row + step][col];
										hintCount++;
								}
						}
						if (dir == -1) {
								topRow = (byte)(row + step);
						} else if (dir == 1) {
								bottomRow = (byte)(row + step);
						}
				}
				// This cell gets its hit code back and takes the next slot; the ship stays drawn
				// until clearPendingHits wrecks it.
				grid[row][col] = original;
				pendingHits[0][hintCount] = (byte) row;
				pendingHits[1][hintCount] = (byte) col;
				pendingHits[2][hintCount] = original;
				pendingTicks = 0;
				hitPending = true;
				// Marks the ring as tried water: the border rows, then the border columns between
				// them. A ship in row 4, columns 3 and 4, fills columns 2 to 5 of rows 3 and 5,
				// then columns 2 and 5 of row 4.
				byte fillRow = topRow;
				while (true) {
						if (fillRow < 10 && fillRow >= 0) {
								for (int k = leftCol; k <= rightCol; k++) {
										if (k >= 0 && k < 10 && grid[fillRow][k] == 50) {
												grid[fillRow][k] = 51;
										}
								}
						}
						if (fillRow == bottomRow) {
								byte fillCol = leftCol;
								while (true) {
										if (fillCol < 10 && fillCol >= 0) {
												for (int k = topRow + 1; k < bottomRow; k++) {
														grid[k][fillCol] = 51;
												}
										}
										if (fillCol == rightCol) {
												break;
										}
										fillCol = rightCol;
								}
								// The longer side of the box minus one: here 5 - 2 - 1 = 2, and a
								// single cell gives 2 - 1 = 1.
								final int sunkLength = (rightCol - leftCol > bottomRow - topRow) ? (rightCol - leftCol - 1) : (bottomRow - topRow - 1);
								if (side == 1) {
										playerSunk++;
										return;
								}
								enemySunk++;
								hunting = true;
								// The first unflagged ship of that length is flagged, so the three
								// 2-cell ships are flagged in turn.
								for (int idx = 0; idx < shipSunkFlags.length; idx++) {
										if (shipLengths[idx] == sunkLength && shipSunkFlags[idx] != 1) {
												shipSunkFlags[idx] = 1;
												break;
										}
								}
								direction = (byte)((random.nextInt() << 1 >>> 1) % 2 + 1);
								searchStep = 1;
								return;
						}
						fillRow = bottomRow;
				}
		}

		/**
		 * Wrecks the pending ship with random codes 52 to 55, frees its slots and lowers the hit
		 * count so flashing stops once no hits remain. With redraw false the caller repaints.
		 */
		private void clearPendingHits(boolean redraw) {
				int cleared = 0;
				for (int slot = 0; slot < 4; slot++) {
						if (pendingHits[0][slot] != -1) {
								// Phase 3 or -1 means the ship is the opponent's, 4 or -2 the
								// player's; other phases change no cell but still lower hitsTaken.
								if (phase == 3 || phase == -1) {
										enemyGrid[pendingHits[0][slot]][pendingHits[1][slot]] = (byte)((random.nextInt() << 1 >>> 1) % 4 + 52);
								} else if (phase == 4 || phase == -2) {
										playerGrid[pendingHits[0][slot]][pendingHits[1][slot]] = (byte)((random.nextInt() << 1 >>> 1) % 4 + 52);
								}
								pendingHits[0][slot] = -1;
								pendingHits[1][slot] = -1;
								pendingHits[2][slot] = -1;
								cleared++;
						}
				}
				hitPending = false;
				pendingTicks = 0;
				if (phase == 3 || phase == -1) {
						hitsLanded -= cleared;
				} else {
						hitsTaken -= cleared;
				}
				if (redraw) {
						GameMIDlet.currentScreen.repaint();
						GameMIDlet.currentScreen.serviceRepaints();
				}
		}
}
