/*
 * Walks the main menu from a fresh start, checks that each entry leads where expected, and checks
 * that locked entries open the SMS prompt, whose send fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.zciti.www.chess.Tmpmidlet;

public class StartTest {
	@Test
	public void startReachesMainMenuWhoseEntriesOpenAndExitEnds() throws Exception {
		ChessCanvas canvas = start();
		assertEquals(16, canvas.screenState);
		press(LEFT_SOFT);
		waitFor(() -> canvas.screenState == 17);
		until(canvas, 1, FIRE);
		until(canvas, 3, FIRE);
		// Eight presses land on entry 1, so the list wraps after seven entries.
		press(DOWN, 8);
		assertEquals(1, number(canvas, "mainMenuIndex"));
		press(UP);
		press(DOWN, 4);
		press(FIRE);
		assertEquals("settings", 8, canvas.screenState);
		press(RIGHT_SOFT);
		assertEquals(3, canvas.screenState);
		// Back from settings the cursor is on entry 0 again, so five presses reach help.
		press(DOWN, 5);
		press(FIRE);
		assertEquals("help", 5, canvas.screenState);
		press(RIGHT);
		assertEquals("about page", 1, number(canvas, "menuSel"));
		press(RIGHT_SOFT);
		assertEquals(3, canvas.screenState);
		// Entry 6, the last, exits the MIDlet.
		press(DOWN, 6);
		press(FIRE);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Tmpmidlet));
		assertFalse(canvas.running);
	}

	@Test
	public void lockedEntriesOpenTheSmsPromptWhoseSendFails() throws Exception {
		ChessCanvas canvas = startToMenu();
		for (int entry = 0; entry < 4; ++entry) {
			// The cursor stays on an entry that opened the prompt.
			press(DOWN, entry == 0 ? 0 : 1);
			press(FIRE);
			assertEquals(7, canvas.screenState);
			assertEquals(41, number(canvas, "screenSub"));
			press(LEFT_SOFT);
			// ResultCalculator's send answers failure, so screenSub 44 follows; two RIGHT_SOFT
			// presses go back to the prompt and then to the main menu.
			waitFor(() -> number(canvas, "screenSub") == 44);
			press(RIGHT_SOFT);
			assertEquals(41, number(canvas, "screenSub"));
			press(RIGHT_SOFT);
			assertEquals(3, canvas.screenState);
		}

		canvas.running = false;
	}
}
