/*
 * Drives the game from outside, as a player would. It starts MicroEmulator headless on the game's
 * MIDlet, sends key presses to the current display and polls until the game loop has taken each
 * one. The other helpers chain presses into menu routes, cursor moves and whole moves. They read
 * the game's private fields by reflection, so tests can check state the screen only draws. waitFor
 * and until end in an assertion, so a stuck screen fails the test instead of hanging it.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.zciti.www.chess.Tmpmidlet;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and presses its keys, as a player would.
 */
final class Phone {
	/**
	 * These codes go to keyPressed, and ImageCache.mapKey turns each into the bit the game loop
	 * tracks.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	/**
	 * A boolean check that may throw, so lambdas can read fields by reflection.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet on an empty record store. */
	static ChessCanvas start() throws Exception {
		// Deleting MicroEmulator's folder in the home directory removes the file record store,
		// clearing saved settings, games and progress from earlier tests.
		wipe(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** Ends the running MIDlet and starts it again; the record store is kept in files. */
	static ChessCanvas restart() throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		// If a game is running, clearing running ends its loop, and the wait makes sure the old
		// MIDlet is gone before another starts.
		if (before instanceof Tmpmidlet) {
			((ChessCanvas) display().getCurrent()).running = false;
			waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Tmpmidlet));
		}

		// --rms file keeps record stores as files, which restart reads again. --appclassloader
		// system loads the game with the test's class loader, so the static fields tests set, such
		// as ResultCalculator's status or BoardScreen.visited, are the ones the game reads.
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", Tmpmidlet.class.getName()});
		// Returns only once the new MIDlet has put its canvas on the display.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Tmpmidlet && display().getCurrent() instanceof ChessCanvas);
		return (ChessCanvas) display().getCurrent();
	}

	/**
	 * Deletes depth first, since a folder must be empty to be deleted; listFiles gives null for a
	 * plain file or a missing path, which ends the recursion.
	 */
	private static void wipe(File file) {
		File[] children = file.listFiles();
		for (int index = 0; children != null && index < children.length; ++index) {
			wipe(children[index]);
		}

		file.delete();
	}

	static ChessCanvas startToMenu() throws Exception {
		return toMenu(start());
	}

	/** Goes from the sound screen through the intro and splash to the main menu. */
	static ChessCanvas toMenu(ChessCanvas canvas) throws Exception {
		press(LEFT_SOFT);
		until(canvas, 1, FIRE);
		until(canvas, 3, FIRE);
		return canvas;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases the key, then waits until the game loop has handled it. */
	static void press(int keyCode) throws Exception {
		ChessCanvas canvas = (ChessCanvas) display().getCurrent();
		// The game loop marks a press in pendingDown or keysDown with this bit.
		int bit = ImageCache.mapKey(keyCode);
		// Both events are sent at once. The first loop waits until the press shows in either
		// field, and the second waits until both have cleared, which means the loop has acted on
		// it.
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		// One ten-second budget covers both loops; running out returns without failing, and a
		// later check notices.
		long end = System.currentTimeMillis() + 10000;
		while ((number(canvas, "pendingDown") & bit) == 0 && (canvas.keysDown & bit) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}

		while (((number(canvas, "pendingDown") | canvas.keysDown) & bit) != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	static void press(int keyCode, int times) throws Exception {
		for (int count = 0; count < times; ++count) {
			press(keyCode);
		}
	}

	/** Presses the key until the canvas shows the screen. */
	static void until(ChessCanvas canvas, int screen, int keyCode) throws Exception {
		// At most 100 presses, then the assertion names the screen actually reached.
		for (int count = 0; count < 100 && canvas.screenState != screen; ++count) {
			press(keyCode);
		}

		assertTrue("screen " + screen + ", not " + canvas.screenState, canvas.screenState == screen);
	}

	static void waitFor(Condition condition) throws Exception {
		// Polls up to 200 times, 50 ms apart (about ten seconds), then checks once more so a late
		// success still passes.
		for (int count = 0; count < 200 && !condition.holds(); ++count) {
			Thread.sleep(50);
		}

		assertTrue(condition.holds());
	}

	/** Moves the board cursor to visible column and row (0..8, 0..9) with the arrow keys. */
	static void moveCursor(BoardScreen game, int column, int row) throws Exception {
		// Moves horizontally first, counting from the cursor's current position, one press per
		// cell.
		press(column > number(game, "cursorX") ? RIGHT : LEFT, Math.abs(column - number(game, "cursorX")));
		press(row > number(game, "cursorY") ? DOWN : UP, Math.abs(row - number(game, "cursorY")));
	}

	/** Plays the move as a player: the piece, fire, its target, fire. The board is not flipped. */
	static void playMove(BoardScreen game, int move) throws Exception {
		// columnOf and rowOf include the 3-cell border, so subtracting 3 gives the visible column
		// 0..8 and row 0..9.
		moveCursor(game, Board.columnOf(Board.fromSquare(move)) - 3, Board.rowOf(Board.fromSquare(move)) - 3);
		press(FIRE);
		moveCursor(game, Board.columnOf(Board.toSquare(move)) - 3, Board.rowOf(Board.toSquare(move)) - 3);
		press(FIRE);
	}

	/** Plays red's moves, each found by a second engine, until the game is over or five are played. */
	static void playToMate(BoardScreen game) throws Exception {
		// A separate engine on its own board, so its search never touches the game's board.
		GameEngine helper = new GameEngine();
		helper.board = new Board();
		helper.level = 2;
		for (int turn = 0; turn < 5 && game.result == 0; ++turn) {
			// Only the squares are copied each turn, after the game's engine has replied; the
			// helper board's other state stays its own.
			helper.board.squares = game.engine.board.squares.clone();
			helper.computeMove();
			// The move goes through the cursor, so the game makes its own checks and plays the
			// engine's reply.
			playMove(game, helper.lastMove);
		}
	}

	/** Goes from the main menu through the story's intro to the second hero's battle setup at point 2. */
	static void toBattleSetup(ChessCanvas canvas) throws Exception {
		press(DOWN);
		press(FIRE);
		// FIRE skips the intro until screen 15, where RIGHT and LEFT_SOFT pick the hero and start
		// the walk on the map.
		until(canvas, 15, FIRE);
		press(RIGHT);
		press(LEFT_SOFT);
		// The next LEFT_SOFT is only pressed once the walk has ended in both directions.
		waitFor(() -> canvas.moveFinished && canvas.arrivedX && canvas.arrivedY);
		press(LEFT_SOFT);
	}

	/** Saves the running game from the in-game menu's item 1 into slot 1..3; the list stays open. */
	static void saveToSlot(int slot) throws Exception {
		press(LEFT_SOFT);
		press(DOWN);
		press(FIRE);
		// Slot n is n-1 steps below the list's first entry.
		press(DOWN, slot - 1);
		press(FIRE);
	}

	/** Opens a game from the main menu's entry (0 practice, 2 hero duel) with its options unchanged. */
	static BoardScreen newGame(ChessCanvas canvas, int entry) throws Exception {
		press(DOWN, entry);
		press(FIRE);
		// LEFT_SOFT accepts the options screen.
		press(LEFT_SOFT);
		return waitForBoard(canvas);
	}

	/** The game on screen, once its opening countdown is over. */
	static BoardScreen waitForBoard(ChessCanvas canvas) throws Exception {
		waitFor(() -> canvas.screenState == 99);
		// gameSession is read only after the screen switch, when it holds the new game.
		BoardScreen game = (BoardScreen) field(canvas, "gameSession");
		waitFor(() -> game.introTicks == 0);
		return game;
	}

	static int number(Object owner, String name) throws Exception {
		return ((Number) field(owner, name)).intValue();
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass is not found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
