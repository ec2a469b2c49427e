/*
 * Checks Board's Xiangqi rules one piece kind at a time, then refused moves, mate and stalemate,
 * take-back, repetition, handicaps and the stored endgames. Most tests build a position with read,
 * whose text lists the ranks starting from black's side. The helpers turn ICCS names into Board's
 * square and move codes. isLegal only checks how a piece moves, while tryMove and play make the
 * full check, so a test can show that a well-shaped move is still refused.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules, with moves in ICCS: files a to i from red's left, ranks 0 to 9 from red's side.
 */
public class BoardTest {
	private static Board board(String position) {
		Board board = new Board();
		board.read(position);
		return board;
	}

	/**
	 * Board uses a 16 by 16 grid with a border: file a is column 3 and rank 0 is row 12, so e0
	 * becomes squareAt(7, 12) and a9 becomes squareAt(3, 3).
	 */
	private static int square(String name) {
		return Board.squareAt(name.charAt(0) - 'a' + 3, 12 - (name.charAt(1) - '0'));
	}

	private static int move(String name) {
		return Board.moveCode(square(name.substring(0, 2)), square(name.substring(2)));
	}

	/**
	 * isLegal accepts a move that would expose the king, as the refusal test below shows, so these
	 * lists test piece movement only.
	 */
	private static void assertMoves(Board board, String legal, String illegal) {
		for (String name : legal.split(" ")) {
			assertTrue(name, board.isLegal(move(name)));
		}

		for (String name : illegal.split(" ")) {
			assertFalse(name, board.isLegal(move(name)));
		}
	}

	/** Plays the moves, each of which must be accepted. */
	private static void play(Board board, String moves) {
		for (String name : moves.split(" ")) {
			assertTrue(name, board.tryMove(move(name)));
		}
	}

	@Test
	public void kingsAndAdvisorsStayInThePalace() {
		// Advisor on e1 and king on e0: the king steps along the palace edge but not diagonally or
		// onto its own advisor, and the advisor moves diagonally only. d9c9 starts from the black
		// king and a1a2 from an empty square.
		assertMoves(board("3k5/9/9/9/9/9/9/9/4A4/4K4"), "e0d0 e0f0 e1d2 e1f2 e1d0", "e0e1 e0d1 e1e2 e1d1 d9c9 a1a2");
		// With the pieces on the palace's left and right edges, every step out of the palace is
		// refused.
		assertMoves(board("3k5/9/9/9/9/9/9/3A1K3/9/9"), "f2e2 d2e1", "f2f3 f2g2 d2c3");
	}

	@Test
	public void bishopsStopAtABlockedEyeAndTheRiver() {
		// The bishop on c4 reaches a2 and e2 but not a6 or e6 across the river, and c4d5 is not a
		// two-point diagonal.
		assertMoves(board("4k4/9/9/9/9/2B6/9/9/9/4K4"), "c4a2 c4e2", "c4a6 c4e6 c4d5");
		// The knight on d1 stands on the eye of c0e2, so only the other diagonal is open.
		assertMoves(board("4k4/9/9/9/9/9/9/9/3N5/2B1K4"), "c0a2", "c0e2");
	}

	@Test
	public void knightsAreBlockedAtTheLeg() {
		assertMoves(board("4k4/9/9/9/9/9/9/9/9/1N2K4"), "b0a2 b0c2 b0d1", "b0b2 b0d2");
		// The pawn on b1 blocks the leg toward rank 2, leaving only the sideways jump b0d1, whose
		// leg c0 is empty.
		assertMoves(board("4k4/9/9/9/9/9/9/9/1P7/1N2K4"), "b0d1", "b0a2 b0c2");
	}

	@Test
	public void rooksSlideAndCannonsCaptureOverExactlyOnePiece() {
		// A black pawn on c3, rook on c5 and knight on c7 stand on the cannon's file. The cannon
		// slides to c1 and c2 but cannot land on or pass the pawn without capturing. It takes the
		// rook over the lone pawn, and may not take the knight over two pieces.
		Board board = board("3k5/9/2n6/9/2r6/9/2p6/9/9/R1C1K4");
		assertMoves(board, "a0a9 a0b0 c0c1 c0c2 c0c5", "a0c0 a0b1 c0c3 c0c4 c0c7 c0b1");
		assertTrue(board.tryMove(move("c0c5")));
		// Bit 8 marks red and 6 the cannon, so the red cannon now stands where the black rook was.
		assertEquals(8 + 6, board.squares[square("c5")]);
	}

	@Test
	public void pawnsGoSidewaysOnlyPastTheRiverAndNeverBack() {
		// Red pawns on e3, before the river, and on e5, past it; neither may step back.
		assertMoves(board("4k4/9/9/9/4P4/9/4P4/9/9/3K5"), "e3e4 e5e6 e5d5 e5f5", "e3d3 e3f3 e3e2 e5e4");
		Board board = board("4k4/9/9/4p4/9/9/9/4p4/9/3K5");
		// Black's pawn on e6 has not crossed the river and the one on e2 has, so only e2 may go
		// sideways.
		board.turn = 1;
		assertMoves(board, "e6e5 e2e1 e2d2 e2f2", "e6d6 e6e7 e2e3");
	}

	@Test
	public void aMoveThatLeavesTheKingAttackedOrFacingIsRefusedAndUndone() {
		// The knight on e1 shields the king from the rook on e5, and e0d0 would put the king on
		// the open d file, facing the black king on d9.
		Board board = board("3k5/9/9/9/4r4/9/9/9/4N4/4K4");
		byte[] before = board.squares.clone();
		// isLegal accepts the knight jump; only tryMove finds the exposed king.
		assertTrue(board.isLegal(move("e1d3")));
		assertFalse("pinned knight", board.tryMove(move("e1d3")));
		assertTrue(board.isLegal(move("e0d0")));
		assertFalse("kings face", board.tryMove(move("e0d0")));
		// A refused move leaves squares, turn and move count as they were.
		assertArrayEquals(before, board.squares);
		assertEquals(0, board.turn);
		assertEquals(0, board.moveNumber);
		assertTrue(board.tryMove(move("e0f0")));
		assertEquals(1, board.turn);
	}

	@Test
	public void checkMateAndStalemateEndTheGame() {
		// The rook on e0 checks down the open e file, but the black king can still step aside.
		Board checked = board("4k4/9/9/9/9/9/9/9/9/3KR4");
		checked.turn = 1;
		assertTrue(checked.isCheck());
		assertFalse(checked.hasNoLegalMove());
		// The rook on d8 checks and is guarded by the rook on d7, and e9 would face the red king
		// on e0, so black has no move.
		Board mated = board("3k5/3R5/3R5/9/9/9/9/9/9/4K4");
		mated.turn = 1;
		assertTrue(mated.isCheck());
		assertTrue(mated.hasNoLegalMove());
		// Black is not in check, yet the rook on a8 sweeps d8 and the rook on e7 sweeps e9.
		Board stalemated = board("3k5/R8/4R4/9/9/9/9/9/9/5K3");
		stalemated.turn = 1;
		assertFalse(stalemated.isCheck());
		assertTrue(stalemated.hasNoLegalMove());
	}

	@Test
	public void takeBackUndoesAMoveAndAdvanceTurnPasses() {
		Board board = new Board();
		board.setup(0, 0, 0, false);
		byte[] opening = board.squares.clone();
		// One cannon move and one knight reply; the third takeBack has nothing left to undo, as
		// the unchanged opening shows.
		play(board, "h2e2 h9g7");
		board.takeBack();
		board.takeBack();
		board.takeBack();
		assertArrayEquals(opening, board.squares);
		assertEquals(0, board.turn);
		assertEquals(0, board.moveNumber);
		// advanceTurn gives the move to black and counts as a ply.
		board.advanceTurn();
		assertEquals(1, board.turn);
		assertEquals(1, board.moveNumber);
	}

	@Test
	public void repetitionEndsTheGameAndPerpetualCheckLoses() {
		Board board = new Board();
		board.setup(0, 0, 0, false);
		// The knights shuttle between b0/c2 and b9/c7, so the opening position comes back after
		// plies 4, 8 and 12. Only after the twelfth ply does repetition(3) report anything.
		play(board, "b0c2 b9c7 c2b0 c7b9 b0c2 b9c7 c2b0 c7b9 b0c2 b9c7 c2b0");
		assertEquals(0, board.repetition(3));
		play(board, "c7b9");
		assertTrue(board.repetition(3) > 0);
		assertEquals("draw", 0, board.repetitionScore(board.repetition(3)));

		// Each red rook move checks the black king along its rank, so every red ply in the cycle
		// is a check and black only escapes.
		Board checking = board("5k3/9/9/9/9/9/9/9/9/R2K5");
		play(checking, "a0a9 f9f8 a9a8 f8f9 a8a9 f9f8 a9a8 f8f9 a8a9 f9f8 a9a8 f8f9");
		assertEquals(0, checking.repetition(3));
		play(checking, "a8a9");
		assertTrue("the checked side wins", checking.repetitionScore(checking.repetition(3)) > 900);
	}

	@Test
	public void handicapsTakeRedPiecesFromTheOpening() {
		Board board = new Board();
		// Arguments 1 and 2 leave a0 and both knight squares empty, while the i0 rook and the b2
		// cannon stay.
		board.setup(1, 2, 0, false);
		assertEquals(0, board.squares[square("a0")]);
		assertEquals(8 + 5, board.squares[square("i0")]);
		assertEquals(0, board.squares[square("b0")] + board.squares[square("h0")]);
		assertEquals(8 + 6, board.squares[square("b2")]);
		// Bit 8 marks a red piece and bit 16 a black one, so the loop counts both sides over all
		// 256 cells, border included.
		board.setup(0, 0, 0, true);
		int red = 0;
		int black = 0;
		for (int index = 0; index < 256; ++index) {
			red += (board.squares[index] & 8) != 0 ? 1 : 0;
			black += (board.squares[index] & 16) != 0 ? 1 : 0;
		}

		assertEquals(7, red);
		assertEquals(16, black);
	}

	@Test
	public void eachHerosFirstEndgameIsOneRedWinsAgainstTheEngine() {
		// Endgames 0, 9 and 18 are each hero's first. One level 2 engine plays both sides for at
		// most six plies.
		for (int hero = 0; hero < 3; ++hero) {
			Board board = new Board();
			board.load(9 * hero);
			assertEquals(0, board.turn);
			assertFalse(board.isCheck());
			assertFalse(board.inCheck(1));
			GameEngine engine = new GameEngine();
			engine.board = board;
			engine.level = 2;
			for (int ply = 0; ply < 6 && !board.hasNoLegalMove(); ++ply) {
				engine.computeMove();
				assertTrue(board.tryMove(engine.lastMove));
			}

			// Red must have mated: black is to move and has no legal move.
			assertTrue("black is mated in endgame " + 9 * hero, board.hasNoLegalMove() && board.turn == 1);
		}
	}
}
