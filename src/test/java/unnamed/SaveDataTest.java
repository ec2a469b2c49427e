package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class SaveDataTest {
	@Test
	public void settingsComeBackAtTheNextStart() throws Exception {
		ChessCanvas canvas = startToMenu();
		press(DOWN, 4);
		press(FIRE);
		assertEquals(8, canvas.screenState);
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(RIGHT_SOFT);
		assertEquals(3, canvas.screenState);
		ChessCanvas next = restart();
		assertTrue(next != canvas);
		assertTrue("computer first", next.playerFirst);
		assertFalse("music off", next.music.enabled);
		next.running = false;
	}
}
