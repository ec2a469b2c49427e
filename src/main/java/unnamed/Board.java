/*
 * Holds the position and a stack of the moves played on it. read, setup, load and restore set up a
 * position and empty the stack. makeMove and undoMove push and pop moves strictly last in, first
 * out, and GameEngine uses them directly while it searches. tryMove, isLegal and hasNoLegalMove
 * are built on generate and inCheck. Only tryMove records the hash keys and check flags that
 * repetition walks back through, so a repetition can only be seen across moves played through
 * tryMove.
 */
package unnamed;

/**
 * A xiangqi position on a 16x16 board of byte squares, square = column + 16 * row. The visible
 * board is columns 3..11 and rows 3..12: black stands on rows 3..7 at the top, red on rows 8..12
 * at the bottom, with the river between rows 7 and 8. A piece is 8 (red) or 16 (black) plus its
 * kind 1..7: king, advisor, bishop, knight, rook, cannon, pawn. Red (turn 0) moves first. A move
 * is its from square plus 256 times its to square.
 */
public final class Board {
	private static final int KING = 1;
	private static final int ADVISOR = 2;
	private static final int BISHOP = 3;
	private static final int KNIGHT = 4;
	private static final int ROOK = 5;
	private static final int CANNON = 6;
	private static final int PAWN = 7;
	/**
	 * Up, left, right, down. KNIGHT_STEPS row d holds the two jumps over leg LINES[d]: for example
	 * -33 and -31 are two rows up and one column left or right. Pieces stand only on visible
	 * squares, and the three-square margin keeps every offset used from them within 0..255: from
	 * 51 a knight step of -33 gives 18.
	 */
	private static final int[] LINES = {-16, -1, 1, 16};
	private static final int[] DIAGONALS = {-17, -15, 15, 17};
	/** The two knight steps over each leg of LINES. */
	private static final int[][] KNIGHT_STEPS = {{-33, -31}, {-18, 14}, {-14, 18}, {31, 33}};
	/** The two squares a knight gives check from, whose leg is the king's neighbour in DIAGONALS. */
	private static final int[][] KNIGHT_CHECKS = {{-33, -18}, {-31, -14}, {14, 31}, {18, 33}};
	private static final String OPENING = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
	/**
	 * The 27 endgames, index = map point + 9 x hero, named by ChessCanvas.endgameNames. Red, the
	 * player, moves first and can force mate.
	 */
	private static final String[] ENDGAMES = {
		"9/3k5/9/9/9/9/1R7/9/9/4K4", "2b6/1P7/3a1k3/9/9/9/3R5/9/4K4/9", "5a3/4a4/b4k3/9/9/9/9/2N6/3R5/4K4",
		"3a5/4a4/3k5/9/9/R8/9/9/4K4/8C", "3a5/5k3/2N6/C5P2/9/9/9/4K4/1p7/9", "9/9/4k3b/9/2R6/6R2/9/3K5/9/9",
		"6N2/P2k5/9/6N2/9/9/9/4K4/p8/9", "4P4/4ak3/4P4/9/9/9/3R5/3K5/9/9", "5k3/9/8b/R8/6bN1/9/9/3K5/1C7/9",
		"3a5/3k5/9/9/9/4R4/9/9/4K4/9", "4k1b2/9/4P4/9/6b2/9/9/4R4/9/4K4", "9/4k4/3R1N3/9/9/9/9/3K5/9/9",
		"4k4/4a4/b7C/9/1R7/9/9/9/4K4/9", "4ka3/5P3/3ab4/N8/7C1/9/9/9/9/5K3", "9/3k5/3a1a3/6R2/R8/9/9/4K4/9/9",
		"5a3/9/2N2k3/4P4/3N5/9/3p5/4K4/9/9", "6b2/4k1P2/5PR2/9/9/9/9/9/9/3K5", "9/5kN2/9/9/9/5p3/9/2RK5/9/8C",
		"5k3/9/8b/9/4R4/9/9/9/4K4/9", "9/9/1P1k5/9/9/9/2p1R4/9/9/4K4", "1R1a5/9/5k3/9/9/7N1/9/9/9/4K4",
		"5k3/9/4b1R1b/9/9/9/9/9/9/C3K4", "5k3/9/5P3/9/4N4/2C6/9/9/5K3/9", "5k3/9/4ba3/7R1/9/9/9/9/8R/5K3",
		"2ba3N1/1N2k4/3a5/4P4/9/9/9/9/9/4K4", "3a1k3/4a2PR/9/1P7/9/9/9/9/3K5/9", "5k3/2C6/3a5/5N3/9/9/9/4K4/1R7/1p7"
	};
	/**
	 * Capacity of the move stack. Played moves and the engine's search moves share it.
	 */
	private static final int STACK = 1024;
	/**
	 * 0 is an empty square. Off-board squares are never written and stay 0, so scans may read past
	 * the visible board.
	 */
	public byte[] squares = new byte[256];
	public int turn;
	public int moveNumber;
	/**
	 * What a saved game keeps besides its squares: turn + 2 x moveNumber. restore applies it.
	 */
	public int restoredState;
	/**
	 * Number of stack entries. Entry i holds a move and what it captured, plus the keys and check
	 * flag when tryMove played it.
	 */
	private int size;
	private int[] moves = new int[STACK];
	private byte[] captured = new byte[STACK];
	private long[] keysBefore = new long[STACK];
	private long[] keysAfter = new long[STACK];
	private boolean[] checks = new boolean[STACK];

	public static int squareAt(int column, int row) {
		// Column 3, row 3 gives 3 + 48 = 51.
		return column + (row << 4);
	}

	public static int columnOf(int square) {
		return square & 15;
	}

	public static int rowOf(int square) {
		return square >> 4;
	}

	public static boolean isPlayable(int square) {
		return columnOf(square) >= 3 && columnOf(square) <= 11 && rowOf(square) >= 3 && rowOf(square) <= 12;
	}

	/**
	 * Turns the board half round: visible column c, row r becomes 8 - c, 9 - r.
	 */
	public static int mirror(int square) {
		// 254 = squareAt(14, 15), and 3 + 11 = 14 and 3 + 12 = 15, so square 51 (column 3, row 3)
		// maps to 203 (column 11, row 12).
		return 254 - square;
	}

	public static int moveCode(int from, int to) {
		// Both squares are below 256, so a move fits in 16 bits. From 51 to 67 gives 51 + 67 * 256
		// = 17203.
		return from + (to << 8);
	}

	public static int fromSquare(int move) {
		return move & 255;
	}

	public static int toSquare(int move) {
		return move >> 8;
	}

	public static int sideMask(int side) {
		// Side 0 gives 8 (red), side 1 gives 16 (black).
		return 8 << side;
	}

	private static boolean inPalace(int square) {
		// Either palace is accepted: rows 3..5 are black's and rows 10..12 red's. Kings and
		// advisors move one step, so neither ever reaches the other palace.
		return columnOf(square) >= 6 && columnOf(square) <= 8 && (rowOf(square) >= 3 && rowOf(square) <= 5 || rowOf(square) >= 10 && rowOf(square) <= 12);
	}

	/**
	 * True on red's half (rows 8..12) for side 0 and on black's half (rows 3..7) for side 1.
	 */
	private static boolean onOwnHalf(int square, int side) {
		// Bit 0x80 is set for rows 8 and up. Square 136 (column 8, row 8) is red's half.
		return ((square & 0x80) != 0) == (side == 0);
	}

	/**
	 * The opening position, less the red handicap pieces of the options: that many rooks, knights
	 * and cannons, taken from red's left first, or nine pieces (both rooks, knights and cannons,
	 * and three pawns) when nine is set.
	 */
	public void setup(int rooks, int knights, int cannons, boolean nine) {
		this.read(OPENING);
		if (nine) {
			rooks = knights = cannons = 2;
			// remove scans upward from square 0 and each red kind sits on one row, so this takes
			// the pawns of columns 3, 5 and 7.
			this.remove(8 + PAWN, 3);
		}

		this.remove(8 + ROOK, rooks);
		this.remove(8 + KNIGHT, knights);
		this.remove(8 + CANNON, cannons);
	}

	private void remove(int piece, int count) {
		// The loop stops once count pieces are gone. Asking for more than are present just removes
		// them all.
		for (int square = 0; square < 256 && count > 0; ++square) {
			if (this.squares[square] == piece) {
				this.squares[square] = 0;
				--count;
			}
		}
	}

	public void load(int index) {
		this.read(ENDGAMES[index]);
	}

	/**
	 * Sets up a position written as rows of letters from black's side down, '/' between rows, a
	 * digit for that many empty squares, upper case for red (KABNRCP) and lower case for black.
	 * Red is to move.
	 */
	void read(String position) {
		for (int square = 0; square < 256; ++square) {
			this.squares[square] = 0;
		}

		int square = squareAt(3, 3);
		for (int index = 0; index < position.length(); ++index) {
			char letter = position.charAt(index);
			if (letter == '/') {
				// A '/' moves to column 3 of the next row, however far the current row got.
				square = squareAt(3, rowOf(square) + 1);
			} else if (letter >= '1' && letter <= '9') {
				// The squares were zeroed above, so a digit only has to skip ahead.
				square += letter - '0';
			} else {
				// 'R' gives 8 + 4 + 1 = 13, a red rook. 'k' gives 16 + 0 + 1 = 17, the black king.
				this.squares[square++] = (byte) ((Character.isUpperCase(letter) ? 8 : 16) + "kabnrcp".indexOf(Character.toLowerCase(letter)) + 1);
			}
		}

		this.turn = 0;
		this.moveNumber = 0;
		// The stack is emptied, so takeBack and repetition never look back past a freshly read
		// position.
		this.size = 0;
	}

	/**
	 * Applies restoredState to a board whose squares were loaded from a save.
	 */
	public void restore() {
		// restoredState 11 gives turn 1 (black) and moveNumber 5. The saved game has no move
		// history, so the stack starts empty.
		this.turn = this.restoredState & 1;
		this.moveNumber = this.restoredState >> 1;
		this.size = 0;
	}

	/**
	 * True when the move follows its piece's rules for the side to move; it may still leave the
	 * mover's king attacked, which tryMove refuses.
	 */
	public boolean isLegal(int move) {
		int from = fromSquare(move);
		// The from square must be visible and hold a piece of the side to move, because
		// generateFrom trusts what stands there.
		if (!isPlayable(from) || (this.squares[from] & sideMask(this.turn)) == 0) {
			return false;
		}

		// Room for one piece's moves. A rook or cannon has at most 17: 8 along its row and 9 along
		// its column.
		int[] list = new int[24];
		int count = this.generateFrom(from, list, 0, false);
		for (int index = 0; index < count; ++index) {
			if (list[index] == move) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Plays the move, and returns true, unless it leaves the mover's king attacked or facing the
	 * other king: then the board is left unchanged and false returned.
	 */
	public boolean tryMove(int move) {
		// Read before makeMove changes the squares. It becomes this move's keysBefore.
		long before = this.key();
		this.makeMove(move);
		// makeMove has flipped turn, so 1 - turn is the side that just moved.
		if (this.inCheck(1 - this.turn)) {
			this.undoMove();
			return false;
		}

		// size - 1 is the entry makeMove just pushed. These three arrays are written only here.
		this.keysBefore[this.size - 1] = before;
		this.keysAfter[this.size - 1] = this.key();
		// turn is now the opponent, so this records whether the move gave check.
		this.checks[this.size - 1] = this.inCheck(this.turn);
		return true;
	}

	public boolean isCheck() {
		return this.inCheck(this.turn);
	}

	/**
	 * True when the side to move has no move that tryMove accepts: the game is over.
	 */
	public boolean hasNoLegalMove() {
		int[] list = new int[160];
		// The moves come unfiltered. Each is played and taken back, and the first one that leaves
		// the mover unattacked proves the game goes on.
		int count = this.generate(list, 0, false);
		for (int index = 0; index < count; ++index) {
			this.makeMove(list[index]);
			boolean legal = !this.inCheck(1 - this.turn);
			this.undoMove();
			if (legal) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Takes back the last played move, if any.
	 */
	public void takeBack() {
		if (this.size > 0) {
			this.undoMove();
		}
	}

	/**
	 * Passes the turn without a move and counts it as one.
	 */
	public void advanceTurn() {
		// Nothing is pushed onto the move stack for the passed turn.
		this.turn = 1 - this.turn;
		++this.moveNumber;
	}

	/**
	 * 0 unless the position has stood count times before with the same side to move, reached by
	 * moves that captured nothing and changed nothing else. Then 1, plus 2 if every move of the
	 * side to move in that stretch gave check, plus 4 if every move of its opponent did.
	 */
	public int repetition(int count) {
		long position = this.key();
		long key = position;
		// The newest move was made by the side not to move, so the walk starts on an opponent's
		// move.
		boolean ownMove = false;
		boolean ownChecks = true;
		boolean otherChecks = true;
		// The walk stops at a capture or where a move's after-key does not match the key reached
		// so far. For example, with moves A, B, C, D leading from P0 to P4 and P4 equal to P0, the
		// walk runs D, C, B, A and finds the match after A.
		for (int index = this.size - 1; index >= 0 && this.captured[index] == 0 && this.keysAfter[index] == key; --index) {
			if (ownMove) {
				ownChecks &= this.checks[index];
			} else {
				otherChecks &= this.checks[index];
			}

			key = this.keysBefore[index];
			// The position is compared only after stepping back over a move of the side to move,
			// so both positions have the same side to move. count drops only on a match.
			if (ownMove && key == position && --count == 0) {
				return 1 + (ownChecks ? 2 : 0) + (otherChecks ? 4 : 0);
			}

			ownMove = !ownMove;
		}

		return 0;
	}

	/**
	 * The score of a repetition code for the side to move: 1000 when the opponent has
	 * checked all along, -1000 when the side to move has, else 0, a draw.
	 */
	public int repetitionScore(int repetition) {
		// Code 5 (1 + 4) scores 1000, code 3 scores -1000, and code 7 or 1 scores 0.
		return ((repetition & 4) != 0 ? 1000 : 0) - ((repetition & 2) != 0 ? 1000 : 0);
	}

	/**
	 * FNV-1a hash of the squares and the side to move.
	 */
	private long key() {
		// Adding turn to the offset basis makes the same squares with the other side to move hash
		// differently.
		long hash = 0xcbf29ce484222325L + this.turn;
		for (int square = 0; square < 256; ++square) {
			hash = (hash ^ this.squares[square]) * 0x100000001b3L;
		}

		return hash;
	}

	void makeMove(int move) {
		int from = fromSquare(move);
		int to = toSquare(move);
		// No rule is tested here. The captured piece, or 0, is kept so undoMove can put it back.
		// Keys and check flags are left for tryMove.
		this.moves[this.size] = move;
		this.captured[this.size] = this.squares[to];
		++this.size;
		this.squares[to] = this.squares[from];
		this.squares[from] = 0;
		this.turn = 1 - this.turn;
		++this.moveNumber;
	}

	void undoMove() {
		--this.size;
		// Must undo the latest makeMove. It reverses the squares, the turn and the count exactly.
		int move = this.moves[this.size];
		this.squares[fromSquare(move)] = this.squares[toSquare(move)];
		this.squares[toSquare(move)] = this.captured[this.size];
		this.turn = 1 - this.turn;
		--this.moveNumber;
	}

	/**
	 * Adds the moves of the side to move, only captures when capturesOnly, to list from count and
	 * returns the new count. Moves that leave the mover's king attacked are included.
	 */
	int generate(int[] list, int count, boolean capturesOnly) {
		for (int square = 0; square < 256; ++square) {
			// Only pieces of the side to move generate moves.
			if (isPlayable(square) && (this.squares[square] & sideMask(this.turn)) != 0) {
				count = this.generateFrom(square, list, count, capturesOnly);
			}
		}

		return count;
	}

	private int generateFrom(int from, int[] list, int count, boolean capturesOnly) {
		int kind = this.squares[from] & 7;
		int to;
		for (int direction = 0; direction < 4; ++direction) {
			switch (kind) {
			case KING:
				to = from + LINES[direction];
				// Facing kings are not tested here. inCheck catches them once the move is made.
				if (inPalace(to)) {
					count = this.add(list, count, from, to, capturesOnly);
				}
				break;
			case ADVISOR:
				to = from + DIAGONALS[direction];
				if (inPalace(to)) {
					count = this.add(list, count, from, to, capturesOnly);
				}
				break;
			case BISHOP:
				to = from + 2 * DIAGONALS[direction];
				// A bishop stays on its own side of the river and is blocked by any piece on the
				// diagonal square it jumps over. From 200 it reaches 166 only if 183 is empty.
				if (isPlayable(to) && onOwnHalf(to, this.turn) && this.squares[from + DIAGONALS[direction]] == 0) {
					count = this.add(list, count, from, to, capturesOnly);
				}
				break;
			case KNIGHT:
				// A knight is blocked by any piece on the orthogonal square next to it, its leg.
				if (this.squares[from + LINES[direction]] == 0) {
					for (int step = 0; step < 2; ++step) {
						to = from + KNIGHT_STEPS[direction][step];
						if (isPlayable(to)) {
							count = this.add(list, count, from, to, capturesOnly);
						}
					}
				}
				break;
			case ROOK:
			case CANNON:
				to = from + LINES[direction];
				while (isPlayable(to) && this.squares[to] == 0) {
					if (!capturesOnly) {
						// These squares are empty, so the quiet moves need no test against the
						// mover's own pieces.
						list[count++] = moveCode(from, to);
					}

					to += LINES[direction];
				}

				if (kind == CANNON && isPlayable(to)) {
					// A cannon captures only over exactly one piece, its screen.
					to += LINES[direction];
					while (isPlayable(to) && this.squares[to] == 0) {
						to += LINES[direction];
					}
				}

				// Here to is the first piece met by a rook, or the first piece past the screen for
				// a cannon. add drops it when it is the mover's own piece.
				if (isPlayable(to)) {
					count = this.add(list, count, from, to, capturesOnly);
				}
				break;
			case PAWN:
				to = from + LINES[direction];
				// Forward always; sideways once across the river; never back.
				boolean forward = LINES[direction] == (this.turn == 0 ? -16 : 16);
				boolean sideways = (LINES[direction] == 1 || LINES[direction] == -1) && !onOwnHalf(from, this.turn);
				if ((forward || sideways) && isPlayable(to)) {
					count = this.add(list, count, from, to, capturesOnly);
				}
			}
		}

		return count;
	}

	/**
	 * Adds the move unless its target holds a piece of the mover, or is empty when capturesOnly.
	 */
	private int add(int[] list, int count, int from, int to, boolean capturesOnly) {
		int target = this.squares[to];
		// A move is kept when the target is not the mover's own piece, and when capturesOnly it
		// must also be non-empty.
		if ((target & sideMask(this.turn)) == 0 && (target != 0 || !capturesOnly)) {
			list[count++] = moveCode(from, to);
		}

		return count;
	}

	/**
	 * True when side's king is attacked, faces the other king on an open file, or is missing.
	 */
	boolean inCheck(int side) {
		int king = 0;
		for (int square = 0; square < 256; ++square) {
			if (this.squares[square] == sideMask(side) + KING) {
				king = square;
			}
		}

		// A missing king counts as attacked, so tryMove refuses any move that leaves a side
		// without one.
		if (king == 0) {
			return true;
		}

		int enemy = sideMask(1 - side);
		// An enemy pawn attacks from one step ahead of the king or beside it. It is always across
		// the river there, since a king never leaves its palace.
		if (this.squares[king + (side == 0 ? -16 : 16)] == enemy + PAWN || this.squares[king - 1] == enemy + PAWN || this.squares[king + 1] == enemy + PAWN) {
			return true;
		}

		for (int direction = 0; direction < 4; ++direction) {
			// A knight's check is blocked by a piece on the king's diagonal neighbour, which is
			// that knight's leg.
			if (this.squares[king + DIAGONALS[direction]] == 0) {
				for (int step = 0; step < 2; ++step) {
					if (this.squares[king + KNIGHT_CHECKS[direction][step]] == enemy + KNIGHT) {
						return true;
					}
				}
			}

			int square = king + LINES[direction];
			while (isPlayable(square) && this.squares[square] == 0) {
				square += LINES[direction];
			}

			if (!isPlayable(square)) {
				continue;
			}

			// The first piece on a line checks if it is a rook, or if it is the other king, since
			// kings may not face each other across an open file.
			if (this.squares[square] == enemy + ROOK || this.squares[square] == enemy + KING) {
				return true;
			}

			square += LINES[direction];
			while (isPlayable(square) && this.squares[square] == 0) {
				square += LINES[direction];
			}

			// The first piece past the screen checks if it is a cannon.
			if (isPlayable(square) && this.squares[square] == enemy + CANNON) {
				return true;
			}
		}

		return false;
	}
}
