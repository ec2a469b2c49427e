/*
 * Checks that what the game stores survives a restart of the MIDlet: the settings, a hero duel
 * saved in a slot, and a story endgame that is saved, loaded and saved again. Each test saves
 * through the menus and restarts with the record store kept. It then reads the slot tables by
 * reflection or checks the restored game's board.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveDataTest {
	@Test
	public void settingsComeBackAtTheNextStart() throws Exception {
		ChessCanvas canvas = startToMenu();
		press(DOWN, 4);
		press(FIRE);
		assertEquals(8, canvas.screenState);
		// These presses change who moves first and the music; RIGHT_SOFT returns to the main menu
		// (3).
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(RIGHT_SOFT);
		assertEquals(3, canvas.screenState);
		// restart keeps the record-store files, so the new canvas reads the changed settings.
		ChessCanvas next = restart();
		assertTrue(next != canvas);
		assertTrue("computer first", next.playerFirst);
		assertFalse("music off", next.music.enabled);
		next.running = false;
	}

	@Test
	public void aGameSavedInSlotTwoLoadsAfterARestart() throws Exception {
		ResultCalculator.setStatus(103);
		ChessCanvas canvas = startToMenu();
		BoardScreen game = newGame(canvas, 2);
		playMove(game, Board.moveCode(Board.squareAt(10, 10), Board.squareAt(7, 10)));
		byte[] squares = game.engine.board.squares.clone();
		saveToSlot(2);
		SaveData records = (SaveData) field(game, "records");
		// Slot numbers start at 1 and the arrays at 0.
		assertTrue(records.slotUsed[1]);
		assertFalse(records.slotUsed[0]);
		press(RIGHT_SOFT);
		press(DOWN, 4);
		press(FIRE);
		assertEquals(3, canvas.screenState);

		// Cleared so that loading has to bring hard mode back from the slot.
		ChessCanvas.hardMode = false;
		canvas = toMenu(restart());
		// Main menu entry 3 opens the list of saved games (19).
		press(DOWN, 3);
		press(FIRE);
		assertEquals(19, canvas.screenState);
		SaveData saveData = (SaveData) field(canvas, "saveData");
		assertTrue("the hero duel is listed", saveData.slotUsed[1] && saveData.slotHardMode[1]);
		assertTrue(saveData.slotTimes[1][0] >= 2026);
		// One step down is slot 2.
		press(DOWN);
		press(FIRE);
		game = waitForBoard(canvas);
		assertArrayEquals(squares, game.engine.board.squares);
		assertEquals("black to move", 1, game.engine.board.turn);
		assertEquals(1, game.engine.board.moveNumber);
		assertTrue(ChessCanvas.hardMode);
		canvas.running = false;
	}

	@Test
	public void aStoryEndgameLoadedAndSavedAgainKeepsItsKind() throws Exception {
		ResultCalculator.setStatus(103);
		ChessCanvas canvas = startToMenu();
		// Cleared so that only the win at the end can set it.
		BoardScreen.visited[0][11] = false;
		toBattleSetup(canvas);
		press(Canvas.KEY_NUM3);
		BoardScreen game = waitForBoard(canvas);
		saveToSlot(1);

		ChessCanvas next = toMenu(restart());
		// A practice game's options, then back: the menu values a new run has.
		press(FIRE);
		press(RIGHT_SOFT);
		press(DOWN, 3);
		press(FIRE);
		press(FIRE);
		game = waitForBoard(next);
		// Slot 1 still holds the story endgame picked with key 3.
		assertEquals(11, game.endgameIndex);
		saveToSlot(2);
		SaveData records = (SaveData) field(game, "records");
		// Saving the loaded game sets the same static flags as a story game, and its endgame index
		// goes to slot 2.
		assertTrue("a story endgame, like slot 1", BoardScreen.dominated[1] && !BoardScreen.newRound[1]);
		assertEquals(11, records.slotEndgame[1]);

		ChessCanvas last = toMenu(restart());
		press(DOWN, 3);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		game = waitForBoard(last);
		assertEquals(11, game.endgameIndex);
		// Winning the game loaded from slot 2 still counts toward the story.
		playToMate(game);
		assertEquals(1, game.result);
		assertTrue(BoardScreen.visited[0][11]);
		last.running = false;
	}
}
