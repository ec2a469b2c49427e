/*
 * Chooses a move for the side to move on board, changing the board only during the search and
 * leaving it as found. computeMove runs search at depths 1 to level + 3, stopping early once the
 * time limit passes. search ends in quiesce, which scores positions with score. sort orders each
 * ply's moves using the history table and, at the root, the previous depth's best move. Every ply
 * has its own list in lists, so deeper calls never overwrite the moves of the plies above.
 */
package unnamed;

/**
 * The computer player: an alpha-beta search, deepened one ply at a time, that leaves the best move
 * it found for the side to move in lastMove without playing it.
 */
public final class GameEngine {
	/**
	 * A mate scores -MATE + ply, so a quicker mate weighs more. Lists and scores stay within
	 * MAX_PLY plies.
	 */
	private static final int MATE = 10000;
	private static final int MAX_PLY = 48;
	/** Search time in ms after which a deeper search is given up. */
	private static final long TIME_LIMIT = 1000L;
	/** Piece values by kind: none, king, advisor, bishop, knight, rook, cannon, pawn. */
	private static final int[] VALUES = {0, 1000, 20, 20, 40, 90, 45, 10};
	public Board board;
	public int lastMove;
	/** The options' AI level 0..2: the search goes level + 3 plies deep, plus captures. */
	public int level;
	private int[][] lists = new int[MAX_PLY][160];
	/**
	 * Indexed by the full move code. A move that causes a cutoff gains depth * depth.
	 */
	private int[] history = new int[65536];
	private long deadline;
	private int nodes;
	private boolean stopped;

	public void computeMove() {
		this.lastMove = 0;
		this.stopped = false;
		this.deadline = System.currentTimeMillis() + TIME_LIMIT;
		for (int index = 0; index < this.history.length; ++index) {
			this.history[index] = 0;
		}

		// Each depth's root search tries the previous depth's best move first. A search cut short
		// by time keeps the previous depth's lastMove.
		for (int depth = 1; depth <= this.level + 3 && !this.stopped; ++depth) {
			this.search(depth, -MATE, MATE, 0);
		}
	}

	/**
	 * Negamax with alpha-beta. A side with no move is mated; a side in check searches a ply more.
	 * At the root each completed search leaves its best move in lastMove.
	 */
	private int search(int depth, int alpha, int beta, int ply) {
		boolean inCheck = this.board.inCheck(this.board.turn);
		// Check extensions are allowed only in the first half of MAX_PLY, so a run of checks
		// cannot use up the list depth.
		if (inCheck && ply < MAX_PLY / 2) {
			++depth;
		}

		if (depth <= 0 || ply >= MAX_PLY - 1) {
			return this.quiesce(alpha, beta, ply);
		}

		int[] list = this.lists[ply];
		int count = this.sort(list, this.board.generate(list, 0, false), ply == 0 ? this.lastMove : 0);
		// Stays at this value when every move leaves the mover in check: mate, scored worse the
		// sooner it comes.
		int best = -MATE + ply;
		int bestMove = 0;
		for (int index = 0; index < count && !this.stopped; ++index) {
			int move = list[index];
			this.board.makeMove(move);
			// Moves that leave the mover attacked are dropped here, after generation.
			if (this.board.inCheck(1 - this.board.turn)) {
				this.board.undoMove();
				continue;
			}

			int score = -this.search(depth - 1, -beta, -alpha, ply + 1);
			this.board.undoMove();
			if (score > best) {
				best = score;
				bestMove = move;
				if (score > alpha) {
					alpha = score;
				}

				if (alpha >= beta) {
					this.history[move & 65535] += depth * depth;
					break;
				}
			}
		}

		// A search that was stopped leaves lastMove alone, because its result is incomplete.
		if (ply == 0 && !this.stopped && bestMove != 0) {
			this.lastMove = bestMove;
		}

		return best;
	}

	/**
	 * Plays out captures only, with the side to move free to stop at the static score.
	 */
	private int quiesce(int alpha, int beta, int ply) {
		// Only quiesce counts nodes. The clock is read once every 1024 nodes, and the stopped flag
		// then ends every loop above.
		if ((++this.nodes & 1023) == 0 && System.currentTimeMillis() > this.deadline) {
			this.stopped = true;
		}

		// The static score is a floor: the side to move need not capture.
		int best = this.score();
		if (best >= beta || ply >= MAX_PLY - 1 || this.stopped) {
			return best;
		}

		if (best > alpha) {
			alpha = best;
		}

		int[] list = this.lists[ply];
		int count = this.sort(list, this.board.generate(list, 0, true), 0);
		for (int index = 0; index < count; ++index) {
			this.board.makeMove(list[index]);
			if (this.board.inCheck(1 - this.board.turn)) {
				this.board.undoMove();
				continue;
			}

			int score = -this.quiesce(-beta, -alpha, ply + 1);
			this.board.undoMove();
			if (score > best) {
				best = score;
				if (score > alpha) {
					alpha = score;
				}

				if (alpha >= beta) {
					break;
				}
			}
		}

		return best;
	}

	/**
	 * Material and advanced pawns, for the side to move.
	 */
	private int score() {
		int score = 0;
		for (int square = 0; square < 256; ++square) {
			int piece = this.board.squares[square];
			if (piece != 0) {
				int value = VALUES[piece & 7];
				boolean red = (piece & 8) != 0;
				// A pawn across the river is worth double, and more near the enemy palace.
				if ((piece & 7) == 7 && ((square & 0x80) == 0) == red) {
					// A red pawn on row 5 is worth 10 + 10 + 10 = 30. A black pawn on row 11 is
					// worth the same.
					value += red ? 10 + (Board.rowOf(square) < 6 ? 10 : 0) : 10 + (Board.rowOf(square) > 9 ? 10 : 0);
				}

				// Pieces of the side to move count plus, the other side's minus.
				score += red == (this.board.turn == 0) ? value : -value;
			}
		}

		return score;
	}

	/**
	 * Orders the moves: first, then captures of the most valuable piece by the least valuable,
	 * then by history. Returns count.
	 */
	private int sort(int[] list, int count, int first) {
		int[] keys = new int[count];
		for (int index = 0; index < count; ++index) {
			int move = list[index];
			int victim = this.board.squares[Board.toSquare(move)] & 7;
			// A pawn taking a rook gets 1000000 + 9000 - 10 = 1008990. A rook taking a pawn gets
			// 1000000 + 1000 - 90 = 1000910, so the pawn's capture comes first.
			keys[index] = move == first ? Integer.MAX_VALUE
					: victim != 0 ? 1000000 + VALUES[victim] * 100 - VALUES[this.board.squares[Board.fromSquare(move)] & 7] : this.history[move & 65535];
		}

		// An insertion sort on descending keys. Equal keys keep their generation order.
		for (int index = 1; index < count; ++index) {
			int move = list[index];
			int key = keys[index];
			int slot = index;
			while (slot > 0 && keys[slot - 1] < key) {
				list[slot] = list[slot - 1];
				keys[slot] = keys[slot - 1];
				--slot;
			}

			list[slot] = move;
			keys[slot] = key;
		}

		return count;
	}
}
