package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {
	@Test
	public void aWonEndgameMarksTheHerosPointRaisesItsRecordAndMovesTheMapOn() throws Exception {
		ResultCalculator.setStatus(103);
		ChessCanvas canvas = startToMenu();
		press(DOWN);
		press(FIRE);
		until(canvas, 15, FIRE);
		press(RIGHT);
		press(LEFT_SOFT);
		assertEquals(13, canvas.screenState);
		assertEquals("hero 1 starts at point 2", 2, canvas.mapIndex);
		// The new game at this point is already won.
		BoardScreen.visited[1][11] = true;
		waitFor(() -> canvas.moveFinished && canvas.arrivedX && canvas.arrivedY);
		press(LEFT_SOFT);
		assertEquals(12, canvas.screenState);
		assertEquals(0, SaveData.getRecord(2)[0]);
		press(Canvas.KEY_NUM3);
		BoardScreen game = waitForBoard(canvas);
		assertEquals(11, game.playerSide);
		playToMate(game);
		assertEquals("red wins", 1, game.result);
		assertTrue("the check banner ran", number(game, "blackCheckCount") > 0);
		assertTrue(BoardScreen.visited[0][11]);
		assertEquals("both won: the map moves on", 3, canvas.mapIndex);
		press(FIRE);
		press(FIRE);
		assertEquals(13, canvas.screenState);
		assertEquals(1, SaveData.getRecord(2)[0]);

		BoardScreen.visited[0][11] = false;
		SaveData.getRecord(2)[0] = 0;
		restart();
		assertTrue("progress is kept", BoardScreen.visited[0][11]);
		assertEquals("and the record", 1, SaveData.getRecord(2)[0]);
		((ChessCanvas) display().getCurrent()).running = false;
	}
}
