import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ReversiBoard {

	private int revealWidth = 0, revealHeight = 0;
	public static byte EMPTY = 0, BLACK = 1, WHITE = 2, STAT_MOVES = 3, STAT_FLIPS = 4;
	private int[] counts = { 0, 0, 0, 0, 0 };
	private byte[][] board = new byte[8][8]; // board state
	private byte[][] legalMoves = new byte[8][8];
	private byte[] dirRowStep = new byte[8], dirColStep = new byte[8]; // row and column steps of the scan directions
	private byte currentPlayer; // 1=black, 2=white
	public byte level; // AI search depth
	/**
	 * Text lines shown over the board (pass messages, game result).
	 */
	private byte[][] overlay;
	public static byte[][] ringDistance = {
			{ 0, 1, 3, 6, 6, 3, 1, 0 },
			{ 1, 2, 4, 7, 7, 4, 2, 1 },
			{ 3, 4, 5, 8, 8, 5, 4, 3 },
			{ 6, 7, 8, 9, 9, 8, 7, 6 },
			{ 6, 7, 8, 9, 9, 8, 7, 6 },
			{ 3, 4, 5, 8, 8, 5, 4, 3 },
			{ 1, 2, 4, 7, 7, 4, 2, 1 },
			{ 0, 1, 3, 6, 6, 3, 1, 0 } };
	private int[] weights = { 8,0,-7,2,-8,2,0,-2,  1,-6,2,3,1,-2,1,1,-2,0,-1,0, 1,-2,-1,4,3,5,  53 }; // AI evaluation weights
	private byte weightOffset; // offset for weight table selection
	private byte[][] flipRows, flipCols; // stored flip paths for AI undo (one per search depth)
	private byte[] flipCount; // number of entries in flipRows/flipCols per depth
	private boolean thinking = false; // true while AI is computing best move
	// text shown while the AI is thinking
	private byte[][] thinkingText = { { 28, 0, 7, 12, 38, 46, 36, 11, 5, 25, 8, 5, 45, 45, 45 } };
	private byte cursorX, cursorY; // cursor position
	public boolean inputReady = false; // true when user can input
	/**
	 * Controls UI panel rendering:
	 * 0=static, 1=scores updated, 2=full repaint
	 */
	private byte paintMode = 2;
	private byte scrollX, scrollY; // scroll position
	private byte maxScrollX = 0, maxScrollY = 0;
	private Image boardTile;
	private Image cursorImage, panelImage;
	private int panelHeight;
	private Image discImage; // piece sprite sheet
	/**
	 * Sprite rectangles by sprite index: [0]=srcX, [1]=srcY, [2]=width, [3]=height
	 */
	public byte[][] spriteRects = { { 0, 0, 0, 13, 13, 15, 13 }, { 0, 13, 0, 7, 0, 14, 14 }, { 0, 13, 13, 7, 7, 2, 2 },
			{ 0, 13, 13, 7, 7, 2, 2 } };
	private Image digitFont;
	private byte digitHeight, digitWidth;
	private byte scoreInset = 4; // score text vertical offset
	public boolean gameOver;
	public boolean titleShowing = false;
	public RecordStore recordStore;
	public String recordStoreName = "ReversiObjectRecordStore";
	private byte[][] blackWinsText = {
			{ 2, 38, 46, 8, 3, 28, 0, 11 },
			{ 10, 26, 12, 27, 38, 40, 30, 5, 28 } };
	private byte[][] whiteWinsText = {
			{ 27, 26, 1, 5, 4, 0, 15 },
			{ 2, 38, 46, 47, 2, 38, 46, 8, 3, 28, 0, 11, 8, 15 } };
	private byte[][] drawText = {
			{ 8, 3, 28, 0 },
			{ 7, 0, 10, 26, 25, 35, 8, 11, 0, 29, 38 },
			{ 2, 25, 8, 35, 38, 40 } };
	private byte[][] scoreTemplate = { { 29, 35, 5, 30, 47, 23, 23, 47, 13, 47, 23, 23 } };
	// title screen text
	private byte[][] titleArt = {
			{ 29, 11, 26, 6, 25, 26, 29, 30, 38, 13 },
			{ 11, 5, 3, 10, 26, 47, 14, 47, 17 },
			{ 25, 26, 28, 12, 0, 11, 38, 25, 26, 47, 14, 47, 18 },
			{ 29, 11, 26, 6, 25, 26, 47, 14, 47, 19 } };
	private byte[][] noMoveText = {
			{ 10, 26, 12, 27, 38, 40, 30, 5, 28 },
			{ 27, 28, 26, 27, 31, 29, 10, 0, 5, 30, 47, 33, 26, 4 } };
	private byte[][] passText = {
			{ 2, 38, 46, 47, 27, 28, 26, 27, 31, 29, 10, 0, 5, 30, 5 },
			{ 33, 26, 4 } };
	private int panelY, centerX, boardLeft, boardTop, boardRight;
	private byte visibleRows, visibleCols;

	private void releaseDiscImages() {
		cursorImage = null;
		discImage = null;
	}

	private void releaseTileImages() {
		boardTile = null;
		panelImage = null;
	}

	/**
	 * Saves the current game state to a RecordStore for later resumption.
	 */
	private void saveGame() {
		try {
			// Deleting the store first leaves at most the one record added below, which loadGame
			// reads as the first record. A missing store throws here and is only logged.
			RecordStore.deleteRecordStore( recordStoreName);
		} catch (Exception saveException) {
			System.out.println( saveException.getMessage());
			saveException.printStackTrace();
		}
		// Finished games are not saved, so the store stays deleted.
		if (!gameOver) {
			try {
				this.recordStore = RecordStore.openRecordStore( this.recordStoreName, true);
				if (this.recordStore != null) {
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					DataOutputStream dataStream = new DataOutputStream( byteStream);
					// Record layout: scrollX, scrollY, cursorX, cursorY, level, then 64 board
					// bytes row by row, 69 bytes in all. loadGame reads them in the same order.
					dataStream.writeByte( this.scrollX);
					dataStream.writeByte( this.scrollY);
					dataStream.writeByte( this.cursorX);
					dataStream.writeByte( this.cursorY);
					dataStream.writeByte( this.level);
					for (byte row = 0; row < 8; row++) {
						for (byte col = 0; col < 8; col++) {
							dataStream.writeByte( this.board[row][col]);
						}
					}
					this.recordStore.addRecord( byteStream.toByteArray(), 0, byteStream.toByteArray().length);
					this.recordStore.closeRecordStore();
				}
			} catch (Exception saveException) {
				System.out.println( saveException.getMessage());
				saveException.printStackTrace();
				// A failed add must not leave the store open, or the next save cannot delete it.
				try {
					this.recordStore.closeRecordStore();
				} catch (Exception closeException) {
				}
			}
		}
	}

	/**
	 * Saves the game state, releases the images and leaves the board.
	 */
	public final void leaveGame(boolean showMenu) {
		saveGame();
		if (!gameOver) GameMIDlet.currentScreen.loadBackgroundImages();
		GameMIDlet.currentScreen.loadFont();
		releaseDiscImages();
		releaseTileImages();
		GameMIDlet.currentScreen.returnToMenu(showMenu);
	}

	/**
	 * Initializes the row steps (dirRowStep) and column steps (dirColStep) of the eight scan directions.
	 */
	private void initDirections() {
		dirRowStep[0] = -1;
		dirRowStep[1] = -1;
		dirRowStep[2] = 0;
		dirRowStep[3] = 1;
		dirRowStep[4] = 1;
		dirRowStep[5] = 1;
		dirRowStep[6] = 0;
		dirRowStep[7] = -1;
		dirColStep[0] = 0;
		dirColStep[1] = 1;
		dirColStep[2] = 1;
		dirColStep[3] = 1;
		dirColStep[4] = 0;
		dirColStep[5] = -1;
		dirColStep[6] = -1;
		dirColStep[7] = -1;
	}

	/**
	 * Sets up the starting board position with four center pieces and computes legal moves.
	 */
	private void initBoard() {
		board[3][3] = BLACK;
		board[3][4] = WHITE;
		board[4][3] = WHITE;
		board[4][4] = BLACK;
		// White moves first, so its legal moves and the piece counts are prepared here.
		computeLegalMoves(WHITE);
	}

	/**
	 * Scans the entire board to find legal moves for the given player.
	 * Returns a 8x8 byte array where legal move cells are marked as (player + 4).
	 *
	 * counts[EMPTY], counts[BLACK] and counts[WHITE] receive the numbers of empty, black and white cells,
	 * counts[STAT_MOVES] the number of legal moves and counts[STAT_FLIPS] the number of flippable pieces.
	 */
	private byte[][] computeLegalMoves(byte player) {
		// reset legal moves board
		this.legalMoves = null;
		this.legalMoves = new byte[8][8];
		// reset statistics
		counts[EMPTY] = 0;
		counts[BLACK] = 0;
		counts[WHITE] = 0;
		counts[STAT_MOVES] = 0;
		counts[STAT_FLIPS] = 0;

		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				if (this.board[row][col] != EMPTY) {
					// cell already occupied
					if (this.board[row][col] == WHITE) counts[WHITE]++;
					else counts[BLACK]++;
				} else {
					// check all 8 directions for potential flips
					boolean hasLegalMove = false;
					for (int dir = 0; dir <= 7; dir++) {
						int flipCount = countFlips( player, col, row, dirColStep[dir], dirRowStep[dir], (byte) 0, -1);
						if (flipCount > 0) {
							hasLegalMove = true;
							// STAT_FLIPS sums the flips over every legal move and direction.
							counts[STAT_FLIPS] += flipCount;
						}
					}
					if (hasLegalMove) {
						// player + 4 gives 5 for black and 6 for white. This is the sprite index
						// paintBoard draws and the value tryCursorMove tests.
						this.legalMoves[row][col] = (byte) (player + 4);
						counts[STAT_MOVES]++;
					}
					counts[EMPTY]++;
				}
			}
		}
		return this.legalMoves;
	}

	/**
	 * Scans a line in one direction from a starting cell to find pieces to flip.
	 *
	 * A non-zero mark stores the flipped cells in legalMoves and clears them from the board.
	 * A flipIndex other than -1 records the flipped cells for undo and gives them to the current player.
	 *
	 * Returns the number of flippable pieces found, or 0 if no flip possible.
	 */
	private int countFlips(byte player, int col, int row, int colStep, int rowStep, byte mark, int flipIndex) {
		int y = row + rowStep;
		int flipped = 0;
		// The scan stops at the board edge. A run that leaves the board or reaches an empty cell
		// gives 0, so only runs closed by the player's own disc count. Example: two opponent discs
		// and then an own disc give 2.
		for (int x = col + colStep; x >= 0 && x < 8 && y >= 0 && y < 8; x += colStep, y += rowStep) {
			if (this.board[y][x] == EMPTY) return 0;
			if (this.board[y][x] == player) return flipped;
			flipped++;
			// Clearing the board cell lets paintBoard draw the legalMoves mark in its place during
			// the flip animation.
			if (mark != 0) {
				this.legalMoves[y][x] = mark;
				this.board[y][x] = EMPTY;
			}
			// This branch flips and records cells as it walks, before it knows whether the run is
			// closed. Callers must first probe the same direction with flipIndex -1 and call this
			// only when the probe returned more than 0.
			if (flipIndex != -1) {
				flipRows[flipIndex][this.flipCount[flipIndex]] = (byte) y;
				flipCols[flipIndex][this.flipCount[flipIndex]++] = (byte) x;
				this.board[y][x] = currentPlayer;
			}
		}
		return 0;
	}

	/**
	 * Plays a move on the board with animated flip visualization.
	 * First marks the pieces to flip, then animates them and the placed piece.
	 */
	private void playMove(byte player, int col, int row) {
		// reset legal moves board
		this.legalMoves = null;
		this.legalMoves = new byte[8][8];

		byte opponent = player == WHITE ? BLACK : WHITE;
		for (int dir = 0; dir <= 7; dir++) {
			// Probe first, because the marking scan clears cells as it walks and must only run on
			// directions that flip.
			if (countFlips( player, col, row, dirColStep[dir], dirRowStep[dir], (byte) 0, -1) > 0) {
				// The mark is opponent + 2 (3 or 4). The phases below turn it into opponent + 4,
				// then player + 4, then player + 2, and finally write player into board. Example
				// for white: 3, 5, 6, 4, then board value 2.
				countFlips( player, col, row, dirColStep[dir], dirRowStep[dir], (byte) (opponent + 2), -1);
			}
		}
		refresh();
		GameMIDlet.currentScreen.sleep( 200);
		// animate the move: convert flipped pieces with visual feedback
		for (int phase = 0; phase < 4; phase++) {
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					// The placed cell has no mark until phase 1 gives it player + 4. Phases 2 and
					// 3 then treat it like a flipped cell.
					if (phase == 1 && x == col && y == row) this.legalMoves[y][x] = (byte) (player + 4);
					else if (this.legalMoves[y][x] != 0) {
						if (phase == 0) this.legalMoves[y][x] = (byte) (this.legalMoves[y][x] + 2);
						else if (phase == 1) this.legalMoves[y][x] = (byte) (player + 4);
						else if (phase == 2) this.legalMoves[y][x] = (byte) (this.legalMoves[y][x] - 2);
						else if (phase == 3) this.board[y][x] = (byte) (this.legalMoves[y][x] - 2);
					}
				}
			}
			refresh();
			GameMIDlet.currentScreen.sleep( 200);
		}
	}

	/**
	 * Checks if the player placed a piece at the cursor position and plays it.
	 * Returns 1 if a move was made, else 0.
	 */
	private int tryCursorMove() {
		int moved = 0;
		if (this.legalMoves[this.cursorY][this.cursorX] == 6) { // 6 = WHITE + 4
			moved = 1;
			playMove( WHITE, this.cursorX, this.cursorY);
			refresh();
		}
		return moved;
	}

	/**
	 * Executes a full game turn: AI (black) move followed by player (white) move check.
	 * Handles game-over detection, pass turns, and score calculation.
	 */
	private void playTurn() {
		// === AI turn (black) ===
		this.currentPlayer = BLACK;
		// thinking makes paint draw thinkingText over the board while the search runs.
		// paintMode 1 redraws the scores.
		this.thinking = true;
		computeLegalMoves( BLACK);
		this.paintMode = 1;
		refresh();
		int bestMove = findBestMove();
		this.thinking = false;
		if (bestMove != -1) {
			playMove( BLACK, bestMove % 8, bestMove / 8);
		}
		// === Switch to player (white) ===
		this.currentPlayer = WHITE;
		computeLegalMoves( WHITE);
		// === Check for game over ===
		if (counts[STAT_MOVES] == 0 && bestMove == -1 || counts[BLACK] + counts[WHITE] == 64) {
			this.gameOver = true;
			this.overlay = counts[BLACK] > counts[WHITE] ? this.blackWinsText : this.whiteWinsText;
			if (counts[BLACK] == counts[WHITE]) {
				this.overlay = null;
				this.overlay = this.drawText;
			}
			// The result text gets one extra row for the score line.
			byte[][] newOverlay = new byte[this.overlay.length + 1][];
			int idx;
			for (idx = 0; idx < this.overlay.length; idx++) {
				newOverlay[idx] = this.overlay[idx];
			}
			// This row is scoreTemplate[0] itself, not a copy, so the digit writes below change
			// the template in place. Black's units and tens go in the last two slots, and white's
			// five slots earlier. Example: black 34 in the 12-entry row puts digit 4 at index 11
			// and 3 at index 10.
			newOverlay[idx] = this.scoreTemplate[0];
			newOverlay[idx][this.scoreTemplate[0].length - 1] = GameMIDlet.currentScreen.digitIndices[counts[BLACK] % 10];
			newOverlay[idx][this.scoreTemplate[0].length - 6] = GameMIDlet.currentScreen.digitIndices[counts[WHITE] % 10];
			if (counts[BLACK] > 0) newOverlay[idx][this.scoreTemplate[0].length - 2] = GameMIDlet.currentScreen.digitIndices[counts[BLACK] / 10];
			if (counts[WHITE] > 0) newOverlay[idx][this.scoreTemplate[0].length - 7] = GameMIDlet.currentScreen.digitIndices[counts[WHITE] / 10];
			this.overlay = null;
			this.overlay = newOverlay;
			// won is 2 for a black win, 1 for a white win and 3 for a draw. The winner's and
			// loser's piece counts follow it.
			int won = 0;
			int winnerPieces = 0;
			int loserPieces = 0;
			if (counts[BLACK] > counts[WHITE]) {
				won = 2;
				winnerPieces = counts[BLACK];
				loserPieces = counts[WHITE];
			} else if (counts[BLACK] < counts[WHITE]) {
				won = 1;
				winnerPieces = counts[WHITE];
				loserPieces = counts[BLACK];
			} else won = 3;
			GameMIDlet.currentScreen.saveScore( 1, won, winnerPieces, loserPieces);
			GameMIDlet.currentScreen.loadBackgroundImages();
			GameMIDlet.currentScreen.slideIn();
			return;
		} else if (bestMove == -1) {
			this.overlay = this.noMoveText;
			this.paintMode = 1;
			refresh();
			GameMIDlet.currentScreen.sleep( 1600);
			this.overlay = null;
		} else if (counts[STAT_MOVES] == 0) {
			this.overlay = this.passText;
			this.paintMode = 1;
			refresh();
			GameMIDlet.currentScreen.sleep( 1600);
			this.overlay = null;
			// White has no move but black has, so black plays again through recursion, and white
			// gets no input in between.
			playTurn();
			return;
		}
		this.paintMode = 1;
		refresh();
	}

	/**
	 * Searches all legal moves to find the best move for the current player.
	 * Returns the move as an encoded integer (row * 8 + col), or -1 if no legal moves.
	 */
	private int findBestMove() {
		// legal moves of the side to move
		byte[][] moves = computeLegalMoves( this.currentPlayer);
		byte originalPlayer = this.currentPlayer;
		// counts holds the side to move's statistics from the call above. updatePhase reads the
		// piece totals from it too.
		if (counts[STAT_MOVES] == 0) return -1;
		updatePhase();
		int bestEncoded = -1;
		int bestScore = -100000;
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				this.legalMoves = null;
				this.legalMoves = moves;
				if (this.legalMoves[y][x] != 0) {
					applyMove( x, y, 0);
					// Root window: alpha is fixed at -100000 and beta is the negated best score so
					// far, so later moves only need to beat bestScore. Because of the strict >, an
					// equal score keeps the first move found in row-major order.
					int score = -search( -100000, -bestScore, 1);
					this.currentPlayer = originalPlayer;
					undoMove( 0);
					if (score > bestScore) {
						bestScore = score;
						// The move is encoded as x + y * 8, and playTurn decodes col = bestMove %
						// 8, row = bestMove / 8. Example: 19 is column 3, row 2.
						bestEncoded = x + y * 8;
					}
				}
			}
		}
		return bestEncoded;
	}

	/**
	 * Recursive alpha-beta pruning search to evaluate a game tree position.
	 * Returns the evaluation score from the current player's perspective.
	 */
	private int search(int alpha, int beta, int depth) {
		// Negamax: currentPlayer enters as the side that just moved and is switched to the side to
		// move. The returns at the depth limit or with no moves leave it switched, so callers
		// reassign currentPlayer after every call.
		this.currentPlayer = this.currentPlayer == WHITE ? BLACK : WHITE;
		// legal moves of the side to move
		byte[][] moves = computeLegalMoves( this.currentPlayer);
		byte savedPlayer = this.currentPlayer;
		// applyMove is reached only with depth < level. This keeps every depth index inside
		// flipRows, flipCols and flipCount, which are sized by level.
		if (depth >= this.level) {
			return evaluate();
		}
		// if no legal moves for current player in this position, return evaluation
		if (counts[STAT_MOVES] == 0) {
			return evaluate();
		}
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// restore this position's legal moves for each move
				this.legalMoves = null;
				// Deeper calls replace this.legalMoves, so it is pointed back at this position's
				// moves before each test.
				this.legalMoves = moves;
				if (this.legalMoves[y][x] != 0) {
					applyMove( x, y, depth);
					int score = -search( -beta, -alpha, depth + 1);
					this.currentPlayer = savedPlayer;
					undoMove( depth);
					if (score > beta) {
						// beta cutoff - restore player and return
						this.currentPlayer = this.currentPlayer == WHITE ? BLACK : WHITE;
						return score;
					}
					if (score > alpha) {
						alpha = score;
					}
				}
			}
		}
		// restore player before returning
		this.currentPlayer = this.currentPlayer == WHITE ? BLACK : WHITE;
		return alpha;
	}

	/**
	 * Evaluates the current board position using a weighted linear combination of features.
	 */
	private int evaluate() {
		// Recomputes counts for the position being scored, so the mobility, flip and piece-count
		// features match this board.
		computeLegalMoves( this.currentPlayer);
		int score = 0;
		int[] features = extractFeatures();
		for (int i = 0; i < features.length; i++) {
			// weights holds two 13-entry sets, at offsets 0 and 13, followed by the phase
			// threshold. features.length must stay 13 and the table 27 entries long.
			score += weights[this.weightOffset + i] * features[i];
		}
		return score;
	}

	/**
	 * Extracts feature values from the current board for the evaluation.
	 * Returns an array of 13 feature values:
	 *   [0-9] = piece balance per square class (positional features)
	 *   [10]  = piece difference (current piece count - opponent piece count)
	 *   [11]  = legal move count
	 *   [12]  = flip count
	 */
	private int[] extractFeatures() {
		byte opponent = this.currentPlayer == WHITE ? BLACK : WHITE;
		int[] features = new int[13];

		// positional features: own pieces add, opponent pieces subtract per square class
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				if (this.board[y][x] == this.currentPlayer) {
					// ringDistance values run 0..9, one feature slot per square class.
					features[ringDistance[y][x]]++;
				} else if (this.board[y][x] != 0) {
					features[ringDistance[y][x]]--;
				}
			}
		}
		features[10] = counts[this.currentPlayer] - counts[opponent];
		features[11] = counts[STAT_MOVES];
		features[12] = counts[STAT_FLIPS];
		return features;
	}

	/**
	 * Applies a move during search, recording all flipped positions for fast undo.
	 * The last stored flip entry is the actual move position (not a flipped piece).
	 */
	private void applyMove(int col, int row, int depth) {
		this.flipCount[depth] = 0;
		for (int dir = 0; dir <= 7; dir++) {
			// The probe with -1 keeps runs that are not closed from being flipped or recorded.
			if (countFlips( this.currentPlayer, col, row, this.dirColStep[dir], this.dirRowStep[dir], (byte) 0, -1) > 0) {
				countFlips( this.currentPlayer, col, row, this.dirColStep[dir], this.dirRowStep[dir], (byte) 0, depth);
			}
		}
		// last entry is the move position itself
		this.flipRows[depth][this.flipCount[depth]] = (byte) row;
		this.flipCols[depth][this.flipCount[depth]] = (byte) col;
		this.board[row][col] = this.currentPlayer;
	}

	/**
	 * Undoes a move during search by reversing all recorded flips.
	 * Restores the board state for the previous search depth.
	 */
	private void undoMove(int depth) {
		// restore all flipped pieces to the opponent's color
		for (int i = 0; i < this.flipCount[depth]; i++) {
			// currentPlayer must be the player who made the move. Callers reassign it before
			// calling, because search can return with it still switched.
			this.board[this.flipRows[depth][i]][this.flipCols[depth][i]] = this.currentPlayer == WHITE ? BLACK : WHITE;
		}
		// the last entry is the move position - remove the piece
		this.board[this.flipRows[depth][this.flipCount[depth]]][this.flipCols[depth][this.flipCount[depth]]] = EMPTY;
	}

	/**
	 * Selects the weight set by game phase.
	 * The late phase starts when the total pieces reach the last entry of the weight table.
	 */
	private void updatePhase() {
		// Example: with the threshold 53, 52 pieces on the board use weights 0..12, and 53 or more
		// use weights 13..25.
		if (counts[WHITE] + counts[BLACK] < this.weights[this.weights.length - 1]) {
			this.weightOffset = 0;
		} else {
			this.weightOffset = 13;
		}
	}

	/**
	 * Constructs the board, loading resources, computing the screen layout and the scan directions.
	 */
	public ReversiBoard() {
		// This must run first, because it sets panelY, which sizes the view below.
		this.loadBoardImages();
		// calculate how many rows/columns fit on screen
		this.visibleRows = (byte) (this.panelY / 13);
		this.visibleCols = (byte) (GameMIDlet.currentScreen.screenWidth / 13);
		if (this.visibleRows < 8) {
			this.maxScrollY = (byte) (8 - this.visibleRows);
		} else this.visibleRows = 8;
		if (this.visibleCols < 8) {
			this.maxScrollX = (byte) (8 - this.visibleCols);
		} else this.visibleCols = 8;
		// calculate board display position
		this.boardLeft = (GameMIDlet.currentScreen.screenWidth - this.visibleCols * 13) / 2;
		this.boardTop = this.panelY - this.visibleRows * 13;
		this.boardRight = this.boardLeft + this.visibleCols * 13;
		// Half of the vertical slack stays above the board, and panelY and scoreInset move by that
		// amount. Example: panelY 100 with 7 rows gives boardTop (100 - 91) / 2 = 4 and panelY 96.
		this.boardTop /= 2;
		this.panelY -= this.boardTop;
		this.scoreInset += this.boardTop;
		this.boardLeft++;
		this.boardTop++;
		this.centerX = GameMIDlet.currentScreen.screenWidth / 2;

		initDirections();
	}

	/**
	 * Starts a new game with the starting position and shows the title text.
	 */
	public final void startNewGame() {
		this.loadCursorImages();
		this.paintMode = 1;
		this.scrollX = 0;
		this.scrollY = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.currentPlayer = WHITE;
		initBoard();
		this.gameOver = false;
		GameMIDlet.currentScreen.clearKeys();
		// title screen reveal animation
		this.titleShowing = true;
		animateIntro();
		refresh();
	}

	/**
	 * Shows a reveal animation for the title text from the top-left corner.
	 */
	private void animateIntro() {
		GameMIDlet.currentScreen.fadeLevel = 0;
		this.revealHeight = 0;
		// horizontal reveal first: grow width within first line
		this.revealWidth = 5;
		// The width grows 5 pixels every 40 ms and is then clamped to panelWidth.
		while (this.revealWidth < GameMIDlet.currentScreen.panelWidth) {
			this.revealWidth += 5;
			refresh();
			GameMIDlet.currentScreen.sleep( 40);
		}
		this.revealWidth = GameMIDlet.currentScreen.panelWidth;
		// vertical reveal: grow height to show all lines
		while (this.revealHeight < GameMIDlet.currentScreen.panelHeight) {
			this.revealHeight += 5;
			refresh();
			GameMIDlet.currentScreen.sleep( 40);
		}
		this.revealHeight = GameMIDlet.currentScreen.panelHeight;
		refresh();
		// fadeLevel 15 makes paint draw the title with useColor true.
		GameMIDlet.currentScreen.fadeLevel = 15;
		refresh();
	}

	/**
	 * Sets the winnerPieces level and starts the game.
	 * Allocates the search arrays for the chosen depth.
	 */
	public final void setDifficulty(byte keyCode) {
		this.titleShowing = false;
		if (keyCode == '2') {
			level = 2;
		} else if (keyCode == '3') {
			level = 4;
		} else {
			level = 1;
		}
		// Depth indices run 0..level-1, so these hold one flip list per search depth.
		flipRows = new byte[level][64];
		flipCols = new byte[level][64];
		flipCount = new byte[level];
		this.inputReady = true;
		this.paintMode = 2;
		refresh();
		this.paintMode = 1;
		refresh();
	}

	/**
	 * Resumes a previously saved game from the RecordStore.
	 * Restores board state, cursor position, and winnerPieces level.
	 */
	public final void resumeGame() {
		try {
			this.loadCursorImages();
			this.paintMode = 1;
			loadGame();
			// With no saved game loadGame has started a new one, which waits on its title.
			if (this.titleShowing) return;
			// The search arrays are sized by the loaded level, as in setDifficulty.
			this.flipRows = new byte[this.level][64];
			this.flipCols = new byte[this.level][64];
			this.flipCount = new byte[this.level];
			this.currentPlayer = WHITE;
			// legalMoves and counts are not saved, so they are rebuilt from the loaded board.
			computeLegalMoves( WHITE);
			this.inputReady = true;
			this.gameOver = false;
			refresh();
		} catch (Exception loadException) {
			System.out.println( loadException.getMessage());
			loadException.printStackTrace();
			startNewGame();
		}
	}

	/**
	 * Loads saved game data from RecordStore and applies it to the running game.
	 */
	private void loadGame() {
		try {
			this.recordStore = RecordStore.openRecordStore( this.recordStoreName, false);
			if (this.recordStore != null) {
				RecordEnumeration recordEnum = this.recordStore.enumerateRecords( null, null, false);
				if (recordEnum.hasNextElement()) {
					byte[] data = recordEnum.nextRecord();
					ByteArrayInputStream byteStream = new ByteArrayInputStream( data);
					DataInputStream dataStream = new DataInputStream( byteStream);
					this.scrollX = dataStream.readByte();
					this.scrollY = dataStream.readByte();
					this.cursorX = dataStream.readByte();
					this.cursorY = dataStream.readByte();
					this.level = dataStream.readByte();
					for (byte row = 0; row < 8; row++) {
						for (byte col = 0; col < 8; col++) {
							this.board[row][col] = dataStream.readByte();
						}
					}
				}
				this.recordStore.closeRecordStore();
			}
		} catch (Exception loadException) {
			System.out.println( loadException.getMessage());
			loadException.printStackTrace();
			startNewGame();
		}
	}

	/**
	 * Loads the board background tile and UI panel tile.
	 */
	private void loadBoardImages() {
		byte[][] imageData = new byte[2][];
		MainCanvas.loadImageData( "/RFI.s", imageData);
		this.boardTile = Image.createImage( imageData[0], 0, imageData[0].length);
		this.panelImage = Image.createImage( imageData[1], 0, imageData[1].length);
		this.panelHeight = this.panelImage.getHeight();
		this.panelY = GameMIDlet.currentScreen.screenHeight - this.panelHeight;
	}

	/**
	 * Loads cursor, disc sprites, and digit font from resources.
	 */
	private void loadCursorImages() {
		byte[][] imageData = new byte[2][];
		MainCanvas.loadImageData( "/RP.s", imageData);
		this.cursorImage = Image.createImage( imageData[0], 0, imageData[0].length);
		this.discImage = Image.createImage( imageData[1], 0, imageData[1].length);
		byte[][] fontData = new byte[1][];
		MainCanvas.loadImageData( "/FN.s", fontData);
		this.digitFont = Image.createImage( fontData[0], 0, fontData[0].length);
		this.digitHeight = (byte) this.digitFont.getHeight();
		// The font strip holds 11 glyphs of equal width.
		this.digitWidth = (byte) (this.digitFont.getWidth() / 11);
	}

	/**
	 * Called when the user presses fire. Attempts to place a piece at the cursor position.
	 * On success, triggers the AI turn. On failure, gives feedback.
	 */
	public final void confirmAction() {
		if (!this.inputReady) return;

		if (this.gameOver) {
			leaveGame( false);
			return;
		}

		// Cleared during the turn, so handleKeys and confirmAction ignore input while playTurn runs
		// its animations and search.
		this.inputReady = false;
		if (tryCursorMove() != 0) {
			playTurn();
		} else {
			MainCanvas.vibrate();
		}
		this.inputReady = true;
	}

	/**
	 * Handles directional key input for cursor navigation.
	 * Updates scroll position near screen edges.
	 */
	public final boolean handleKeys(int keyState) {
		if (!this.inputReady) return false;
		if (this.gameOver) return false;

		boolean redraw = false;
		// Key bits: 1 moves left, 2 right, 4 down and 8 up. Scrolling keeps the cursor out of the
		// outer quarters of the view. Example: with 6 visible columns, 6 / 4 = 1, so moving left
		// scrolls once the cursor is on the view's first column.
		if ((keyState & 1) != 0 && this.cursorX > 0) {
			this.cursorX--;
			if (this.maxScrollX != 0 && this.scrollX > 0 && this.cursorX - this.scrollX < this.visibleCols / 4) {
				this.scrollX--;
			}
			redraw = true;
		}
		if ((keyState & 2) != 0 && this.cursorX < 7) {
			this.cursorX++;
			if (this.maxScrollX != 0) {
				// Example: with 6 visible columns, 3 * 6 / 4 = 4, so moving right scrolls once the
				// cursor is 4 or more columns past scrollX.
				if (this.scrollX < this.maxScrollX && this.scrollX <= this.cursorX - 3 * this.visibleCols / 4) {
					this.scrollX++;
				}
			}
			redraw = true;
		}
		if ((keyState & 4) != 0 && this.cursorY < 7) {
			this.cursorY++;
			if (this.maxScrollY != 0) {
				if (this.scrollY < this.maxScrollY && this.scrollY <= this.cursorY - 3 * this.visibleRows / 4) {
					this.scrollY++;
				}
			}
			redraw = true;
		}
		if ((keyState & 8) != 0 && this.cursorY > 0) {
			this.cursorY--;
			if (maxScrollY != 0) {
				if (scrollY > 0 && cursorY - scrollY < visibleRows / 4) scrollY--;
			}
			redraw = true;
		}
		if (redraw) {
			refresh();
			return true;
		}
		return false;
	}

	/**
	 * Renders the current frame.
	 */
	public final void paint(Graphics graphics) {
		if (this.gameOver) {
			GameMIDlet.currentScreen.drawScroll( graphics, false, 0, 0, this.overlay);
			return;
		}
		if (this.titleShowing) {
			graphics.setClip( GameMIDlet.currentScreen.panelX, GameMIDlet.currentScreen.panelY, this.revealWidth, this.revealHeight + 1);
			boolean useColor = GameMIDlet.currentScreen.fadeLevel == 15;
			GameMIDlet.currentScreen.drawPanel( graphics, this.titleArt, useColor);
			return;
		}
		paintPanel( graphics);
		if (this.thinking) {
			graphics.setClip( this.boardLeft, this.boardTop, this.boardRight - this.boardLeft, this.panelY - this.boardTop);
			GameMIDlet.currentScreen.drawPanel( graphics, this.thinkingText, true);
			return;
		}
		if (this.overlay != null) {
			graphics.setClip( this.boardLeft, this.boardTop, this.boardRight - this.boardLeft, this.panelY - this.boardTop);
			GameMIDlet.currentScreen.drawPanel( graphics, this.overlay, true);
			return;
		}
		paintBoard( graphics);
	}

	/**
	 * Renders the game board tiles, cursor, and all pieces.
	 */
	private void paintBoard(Graphics graphics) {
		graphics.setClip( this.boardLeft, this.boardTop, this.boardRight - this.boardLeft, this.panelY - this.boardTop);
		// Tiles are uniform, so only the visible area is tiled, without the scroll offset. Pieces
		// below use the offset and rely on the clip to hide cells outside the view.
		for (int y = 0; y < this.visibleRows; y++) {
			for (int x = 0; x < this.visibleCols; x++) {
				// Anchor 20 is TOP | LEFT.
				graphics.drawImage( this.boardTile, x * 13 + this.boardLeft, y * 13 + this.boardTop, 20);
			}
		}
		if (GameMIDlet.currentScreen.loadState != 2) return;
		if (this.cursorX != -1) {
			graphics.drawImage( this.cursorImage, (this.cursorX - this.scrollX) * 13 + this.boardLeft, (this.cursorY - this.scrollY) * 13 + this.boardTop, 20);
		}
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				if (this.board[y][x] != EMPTY) {
					graphics.setClip( this.boardLeft, this.boardTop, this.boardRight - this.boardLeft, this.panelY - this.boardTop);
					drawCell( graphics, this.discImage, (x - this.scrollX) * 13 + this.boardLeft, (y - this.scrollY) * 13 + this.boardTop, this.board[y][x], this.spriteRects);
				} else if (this.legalMoves[y][x] != EMPTY) {
					graphics.setClip( this.boardLeft, this.boardTop, this.boardRight - this.boardLeft, this.panelY - this.boardTop);
					drawCell( graphics, this.discImage, (x - this.scrollX) * 13 + this.boardLeft, (y - this.scrollY) * 13 + this.boardTop, this.legalMoves[y][x], this.spriteRects);
				}
			}
		}
	}

	/**
	 * Draws a cell sprite at the given screen position using the specified sprite rectangle.
	 */
	private static void drawCell(Graphics graphics, Image image, int destX, int destY, byte spriteIndex, byte[][] spriteRects) {
		// Centers the sprite in the 13-pixel cell. Example: a sprite 7 pixels wide is shifted
		// right by 3. spriteRects is indexed [field][spriteIndex].
		destX += (13 - spriteRects[2][spriteIndex]) / 2;
		destY += (13 - spriteRects[3][spriteIndex]) / 2;
		// clipRect intersects with the current clip, so paintBoard resets the clip before every
		// cell.
		graphics.clipRect( destX, destY, spriteRects[2][spriteIndex], spriteRects[3][spriteIndex]);
		graphics.drawImage( image, -spriteRects[0][spriteIndex] + destX, -spriteRects[1][spriteIndex] + destY, 20);
	}

	/**
	 * Renders the UI panel including score display and background fills.
	 */
	private void paintPanel(Graphics graphics) {
		if (this.paintMode == 0) return;
		if (this.paintMode == 2) {
			graphics.setClip( 0, this.panelY, GameMIDlet.currentScreen.screenWidth, 2);
			// 0x11 is HCENTER | TOP, so the panel image is centered on centerX. With paintMode 2
			// the clip shows only its top two pixel rows at panelY.
			graphics.drawImage( this.panelImage, this.centerX, this.panelY, 0x11);
		}
		graphics.setClip( 0, this.panelY + 2 + this.boardTop, GameMIDlet.currentScreen.screenWidth, this.panelHeight);
		graphics.drawImage( this.panelImage, this.centerX, this.panelY + this.boardTop, 0x11);
		if (this.paintMode == 2) {
			int savedColor = graphics.getColor();
			graphics.setClip( 0, 0, GameMIDlet.currentScreen.screenWidth, this.panelY + 2);
			graphics.setColor( 0xA6B0CB);
			graphics.fillRect( 0, 0, GameMIDlet.currentScreen.screenWidth, this.panelY);
			graphics.fillRect( 0, this.panelY, this.boardLeft - 2, 3);
			graphics.fillRect( this.boardRight + 2, this.panelY, this.boardLeft - 2, 3);
			graphics.setColor( 0x6676A0);
			graphics.drawLine( this.boardLeft - 1, this.boardTop, this.boardLeft - 1, this.panelY);
			graphics.drawLine( this.boardLeft - 2, this.boardTop, this.boardLeft - 2, this.panelY + 1);
			graphics.drawLine( this.boardRight, this.boardTop, this.boardRight, this.panelY);
			graphics.drawLine( this.boardRight + 1, this.boardTop, this.boardRight + 1, this.panelY + 1);
			graphics.drawLine( this.boardLeft - 2, this.boardTop - 1, this.boardRight + 1, this.boardTop - 1);
			graphics.drawLine( this.boardLeft - 2, this.boardTop - 2, this.boardRight + 1, this.boardTop - 2);
			graphics.setColor( savedColor);
		}
		if (this.paintMode == 1) {
			MainCanvas.drawNumber( graphics, counts[BLACK], this.digitFont, this.scoreInset + this.panelY, this.centerX + 25, this.digitWidth, this.digitHeight);
			MainCanvas.drawNumber( graphics, counts[WHITE], this.digitFont, this.scoreInset + this.panelY, this.centerX - 32, this.digitWidth, this.digitHeight);
			// Scores are drawn once per paintMode 1, so callers set paintMode to 1 again before
			// each refresh that should update them.
			this.paintMode = 0;
		}
	}

	/**
	 * Triggers a full screen repaint and flushes the display.
	 */
	private static void refresh() {
		GameMIDlet.currentScreen.repaint();
		GameMIDlet.currentScreen.serviceRepaints();
	}
}
