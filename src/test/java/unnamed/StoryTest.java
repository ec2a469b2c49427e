/*
 * Plays a story endgame through the map and battle setup and checks what a win changes: the hero's
 * visited points, the win record and the map position, and that they survive a restart. The second
 * test turns sound off on the first screen and checks that no track starts when the canvas is
 * hidden and shown again. It then checks that restarting a won game from the pause menu records
 * one win and no loss. Both tests set and clear by hand the static fields the game shares with
 * them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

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
		// The record for point 2 holds no win yet.
		assertEquals(0, SaveData.getRecord(2)[0]);
		// Key 3 picks endgame 11.
		press(Canvas.KEY_NUM3);
		BoardScreen game = waitForBoard(canvas);
		assertEquals(11, game.endgameIndex);
		playToMate(game);
		assertEquals("red wins", 1, game.result);
		assertTrue("the check banner ran", number(game, "blackCheckCount") > 0);
		assertTrue(BoardScreen.visited[0][11]);
		// With visited[0][11] now true and visited[1][11] set earlier, mapIndex steps from 2 to 3.
		assertEquals("both won: the map moves on", 3, canvas.mapIndex);
		// Two FIREs leave the result and return to the map (13), where the record shows one win.
		press(FIRE);
		press(FIRE);
		assertEquals(13, canvas.screenState);
		assertEquals(1, SaveData.getRecord(2)[0]);

		// Clearing the in-memory values shows that the restart reads them back from the record
		// store.
		BoardScreen.visited[0][11] = false;
		SaveData.getRecord(2)[0] = 0;
		restart();
		assertTrue("progress is kept", BoardScreen.visited[0][11]);
		assertEquals("and the record", 1, SaveData.getRecord(2)[0]);
		((ChessCanvas) display().getCurrent()).running = false;
	}

	@Test
	public void withSoundOffTheStoryStaysSilentAndARestartAfterAWinRecordsTheWin() throws Exception {
		ResultCalculator.setStatus(103);
		ChessCanvas canvas = start();
		// RIGHT on the first screen turns sound off.
		press(RIGHT);
		toMenu(canvas);
		assertFalse("sound turned off", canvas.music.enabled);
		toBattleSetup(canvas);
		assertEquals(12, canvas.screenState);
		// Checked on the battle setup screen and again with the pause menu open.
		assertSilentWhenShownAgain(canvas);
		press(Canvas.KEY_NUM3);
		BoardScreen game = waitForBoard(canvas);
		press(LEFT_SOFT);
		assertTrue(game.menuOpen);
		assertSilentWhenShownAgain(canvas);
		press(FIRE);
		playToMate(game);
		assertEquals("red wins", 1, game.result);
		// Cloned so the later checks compare against these values, not the array getRecord returns
		// now.
		int[] record = SaveData.getRecord(2).clone();
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals("the pause menu's second item restarts", 0, game.result);
		assertEquals("the won game counts as a win", record[0] + 1, SaveData.getRecord(2)[0]);
		assertEquals("and not as a loss", record[1], SaveData.getRecord(2)[1]);
		canvas.running = false;
		// The other test starts with no record and no progress.
		SaveData.getRecord(2)[0] = 0;
		BoardScreen.visited[0][11] = false;
	}

	/** Hides and shows the canvas, as a call does, with a stand-in track in the player that any play closes first. */
	private static void assertSilentWhenShownAgain(ChessCanvas canvas) throws Exception {
		boolean[] closed = new boolean[1];
		// The private player field is replaced by reflection; every call on the proxy returns null
		// and only notes whether close was called.
		Field player = MusicPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		player.set(canvas.music, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, arguments) -> {
			closed[0] |= method.getName().equals("close");
			return null;
		}));
		// hideNotify and showNotify are called directly, as the system would call them when the
		// canvas is covered and shown again.
		canvas.hideNotify();
		canvas.showNotify();
		assertFalse("no track starts on screen " + canvas.screenState, closed[0]);
	}
}
