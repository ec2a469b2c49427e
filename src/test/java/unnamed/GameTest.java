/*
 * Drives whole games through the running MIDlet with Phone's key presses and checks the board
 * state the screens leave behind. The tests cover the practice game's move marks, refusals and
 * computer reply, and the practice options. They also cover the two-player hero duel with undo and
 * resignation, the paid in-game buttons and the pause menu. Each test starts from a wiped record
 * store and stops the game loop at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
	@Before
	public void unlock() {
		// Status 103 unlocks the full game, so the menu entries open games instead of the SMS
		// prompt; this runs before every test.
		ResultCalculator.setStatus(103);
	}

	/**
	 * Counts cells holding exactly this code, colour bit included, so 20 counts black knights and
	 * 22 counts black cannons.
	 */
	private static int count(Board board, int piece) {
		int count = 0;
		for (int square = 0; square < 256; ++square) {
			count += board.squares[square] == piece ? 1 : 0;
		}

		return count;
	}

	@Test
	public void practiceGameMarksTargetsRefusesIllegalMovesAndTheComputerReplies() throws Exception {
		ChessCanvas canvas = startToMenu();
		// Main menu entry 0 opens the options screen (8); the arrow presses change options before
		// LEFT_SOFT starts the game.
		press(FIRE);
		assertEquals(8, canvas.screenState);
		press(DOWN, 3);
		press(RIGHT, 2);
		press(LEFT_SOFT);
		BoardScreen game = waitForBoard(canvas);
		Board board = game.engine.board;
		// The cursor starts on visible column 7, row 7, which is h2, the red cannon.
		assertEquals(7, number(game, "cursorX"));
		assertEquals(7, number(game, "cursorY"));
		press(FIRE);
		// hintGrid is indexed by visible column, then row: h9 holds the black knight behind the
		// cannon screen on h7.
		assertEquals("the cannon can take the knight", 1, game.hintGrid[7][0]);
		assertEquals("but not the cannon it would jump", 0, game.hintGrid[7][2]);
		// g1 is one step down and to the left of h2, a diagonal no cannon can make.
		moveCursor(game, 6, 8);
		press(FIRE);
		assertEquals("a diagonal cannon move is refused", 0, board.moveNumber);
		moveCursor(game, 7, 0);
		press(FIRE);
		// The count includes the cannon's capture and the engine's answer, so red is to move with
		// one black knight left.
		assertEquals("the capture and the reply", 2, board.moveNumber);
		assertEquals(0, board.turn);
		assertEquals(1, count(board, 20));
		assertEquals("the options' level reaches the search", 2, game.engine.level);
		canvas.running = false;
	}

	@Test
	public void computerFirstAndHandicapsSetTheBoard() throws Exception {
		ChessCanvas canvas = startToMenu();
		press(FIRE);
		press(RIGHT);
		press(DOWN, 4);
		press(RIGHT, 2);
		press(RIGHT);
		press(LEFT_SOFT);
		BoardScreen game = waitForBoard(canvas);
		// The computer moves first, so its opening move is the first ply.
		waitFor(() -> game.engine.board.moveNumber == 1);
		assertTrue(BoardScreen.flipped);
		assertEquals("the player is black", 1, game.engine.board.turn);
		// Red's rook code 13 appears once instead of twice.
		assertEquals("red gives a rook", 1, count(game.engine.board, 13));
		canvas.running = false;
	}

	@Test
	public void heroDuelLetsTwoPlayersMoveAndResign() throws Exception {
		ChessCanvas canvas = startToMenu();
		BoardScreen game = newGame(canvas, 2);
		Board board = game.engine.board;
		// Moves are built from board columns and rows, not visible ones: h2e2 for red, then h7e7
		// for black, then b0c2.
		playMove(game, Board.moveCode(Board.squareAt(10, 10), Board.squareAt(7, 10)));
		assertEquals("the computer does not reply", 1, board.moveNumber);
		playMove(game, Board.moveCode(Board.squareAt(10, 5), Board.squareAt(7, 5)));
		assertEquals(2, board.moveNumber);
		assertEquals(22, board.squares[Board.squareAt(7, 5)]);
		playMove(game, Board.moveCode(Board.squareAt(4, 12), Board.squareAt(5, 10)));
		// The undo button needs the first card bought.
		ChessCanvas.cardOneBought = 1;
		press(RIGHT_SOFT);
		press(DOWN, 2);
		press(FIRE);
		assertTrue("undo asks the other player", (Boolean) field(game, "confirmUndo"));
		press(LEFT_SOFT);
		// Of the three plies, red's knight move and black's cannon move are undone, so e7 is empty
		// again.
		assertEquals("two moves taken back", 1, board.moveNumber);
		assertEquals(0, board.squares[Board.squareAt(7, 5)]);
		press(RIGHT_SOFT);
		press(UP);
		press(FIRE);
		// After the undo black is to move, so the resignation is black's.
		assertEquals("black resigns: red wins", 1, game.result);
		canvas.running = false;
	}

	@Test
	public void inGameButtonsAskToBuyThenHintRemoveAndUndo() throws Exception {
		ChessCanvas.cardOneBought = ChessCanvas.cardTwoBought = ChessCanvas.cardThreeBought = 0;
		ChessCanvas canvas = startToMenu();
		BoardScreen game = newGame(canvas, 0);
		Board board = game.engine.board;
		// With no cards bought, the first button leads to the SMS purchase screen (7) at step 2,
		// and RIGHT_SOFT returns to the game (99).
		press(RIGHT_SOFT);
		press(FIRE);
		assertEquals(7, canvas.screenState);
		assertEquals(2, canvas.smsStep);
		press(RIGHT_SOFT);
		assertEquals(99, canvas.screenState);
		// Buying all three cards while the buttons stay open lets the next FIRE use the hint.
		ChessCanvas.cardOneBought = ChessCanvas.cardTwoBought = ChessCanvas.cardThreeBought = 1;
		// The buttons are still open.
		press(FIRE);
		assertTrue("the hint shows a move", board.isLegal(number(game, "markedMove")));
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		// Visible column 7, row 2 is h7, black's cannon.
		moveCursor(game, 7, 2);
		press(FIRE);
		// The removal uses up red's turn, so the engine replies and red is to move again.
		assertEquals("a black cannon removed, then the reply", 1, count(board, 22));
		assertEquals(0, board.turn);
		press(RIGHT_SOFT);
		// The cursor stays on the last button used.
		press(DOWN);
		press(FIRE);
		// Undo takes back the reply and the removal, restoring the cannon with red to move.
		assertEquals("undo puts it back", 2, count(board, 22));
		assertEquals(0, board.turn);
		canvas.running = false;
	}

	@Test
	public void inGameMenuResumesTogglesRestartsAndExits() throws Exception {
		ChessCanvas canvas = startToMenu();
		BoardScreen game = newGame(canvas, 0);
		// One move is played first so the restart has something to reset.
		playMove(game, Board.moveCode(Board.squareAt(10, 10), Board.squareAt(7, 10)));
		press(LEFT_SOFT);
		assertTrue(game.menuOpen);
		press(FIRE);
		assertTrue("resume", !game.menuOpen);
		press(LEFT_SOFT);
		// Item 2 toggles music, and the change is written to the stored settings at once: index 3
		// reads 1 with music off.
		press(DOWN, 2);
		press(FIRE);
		assertTrue("music off", !canvas.music.enabled);
		assertEquals("and saved", 1, SaveData.readSettings()[3]);
		// The menu stays open after a toggle, so DOWN goes on to item 3 and then to item 4,
		// restart.
		press(DOWN);
		press(FIRE);
		assertTrue("animation off", !canvas.animationsOn);
		press(DOWN);
		press(FIRE);
		assertEquals("restarted", 0, game.engine.board.moveNumber);
		// The restarted game runs its opening countdown again before keys reach the board.
		waitFor(() -> game.introTicks == 0);
		// Reopening the menu and going up one item exits the MIDlet.
		press(LEFT_SOFT);
		press(UP);
		press(FIRE);
		waitFor(() -> !canvas.running);
	}
}
