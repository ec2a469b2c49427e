/*
 * Reads and writes byte records through DataInput and DataOutput streams. The static methods carry
 * state shared with ChessCanvas and BoardScreen, and the instance methods carry the save slots.
 * Each record is written and read back field by field in one fixed order, so save and loadSlots,
 * and saveAll and init, must change together. read and write open and close the store on each call
 * and create it when absent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * What the game keeps between runs, in the record store "chess": record 1 holds the four
 * settings, 2 the purchase flags, 3 the story progress and the map points' records, and 4 to 6
 * the three save slots.
 */
public final class SaveData {
	private static final String STORE = "chess";
	private static final int SETTINGS = 1;
	private static final int PURCHASES = 2;
	private static final int PROGRESS = 3;
	private static final int FIRST_SLOT = 4;
	/** Games won and lost at each of the nine map points. */
	private static int[][] records = new int[9][2];
	private GameEngine engine;
	public boolean[] slotUsed = new boolean[3];
	/** Year, month, day, hour and minute of each save. */
	public int[][] slotTimes = new int[3][5];
	public int[] slotEndgame = new int[3];
	public boolean[] slotHardMode = new boolean[3];
	public int[] slotRole = new int[3];
	public byte[][] slotBoard = new byte[3][];
	public byte[] slotHero = new byte[3];
	public int[] slotAvatar = new int[3];
	public byte[] slotRemovals = new byte[3];
	public boolean[] slotFlipped = new boolean[3];
	public int[] slotEngineState = new int[3];

	public SaveData() {
	}

	/**
	 * A store that can also save the game on engine's board.
	 */
	public SaveData(GameEngine engine) {
		this.engine = engine;
	}

	/**
	 * Loads the purchase flags, the story progress and the records.
	 */
	public static void init() {
		try {
			DataInputStream in = read(PURCHASES);
			if (in != null) {
				// One byte per flag, in the order savePurchases writes them.
				ChessCanvas.cardOneBought = in.readByte();
				ChessCanvas.cardTwoBought = in.readByte();
				ChessCanvas.cardThreeBought = in.readByte();
			}

			in = read(PROGRESS);
			if (in != null) {
				// Two flags per endgame, interleaved, then two ints per map point, as saveAll
				// writes them.
				for (int index = 0; index < 27; ++index) {
					BoardScreen.visited[0][index] = in.readBoolean();
					BoardScreen.visited[1][index] = in.readBoolean();
				}

				for (int point = 0; point < 9; ++point) {
					records[point][0] = in.readInt();
					records[point][1] = in.readInt();
				}
			}
		} catch (IOException error) {
			ImageCache.logError(error);
		}
	}

	/**
	 * The four settings of ChessCanvas.saveSettings, all 0 until some are written.
	 */
	public static int[] readSettings() {
		int[] settings = new int[4];
		try {
			DataInputStream in = read(SETTINGS);
			// A missing record leaves all four at 0. A short record stops at the EOFException,
			// keeping what was read so far.
			for (int index = 0; in != null && index < 4; ++index) {
				settings[index] = in.readInt();
			}
		} catch (IOException error) {
			ImageCache.logError(error);
		}

		return settings;
	}

	public static void writeSettings(int[] settings) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int index = 0; index < 4; ++index) {
				out.writeInt(settings[index]);
			}
		} catch (IOException error) {
			ImageCache.logError(error);
		}

		write(SETTINGS, bytes);
	}

	public static void savePurchases() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write keeps only the low 8 bits of each int.
		bytes.write(ChessCanvas.cardOneBought);
		bytes.write(ChessCanvas.cardTwoBought);
		bytes.write(ChessCanvas.cardThreeBought);
		write(PURCHASES, bytes);
	}

	/**
	 * Stores the story progress and the records.
	 */
	public static void saveAll() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int index = 0; index < 27; ++index) {
				out.writeBoolean(BoardScreen.visited[0][index]);
				out.writeBoolean(BoardScreen.visited[1][index]);
			}

			for (int point = 0; point < 9; ++point) {
				out.writeInt(records[point][0]);
				out.writeInt(records[point][1]);
			}
		} catch (IOException error) {
			ImageCache.logError(error);
		}

		write(PROGRESS, bytes);
	}

	/**
	 * Wins and losses at map point 0..8.
	 */
	public static int[] getRecord(int point) {
		return records[point];
	}

	public static void recordResult(int point, boolean won) {
		// Index 0 counts wins and index 1 losses. The records are written out at once.
		++records[point][won ? 0 : 1];
		saveAll();
	}

	/**
	 * Forgets the slot labels that the last loadSlots read; the next one reads them again. Nothing
	 * stored is touched.
	 */
	public static void clearSlotLabels() {
		for (int slot = 0; slot < 3; ++slot) {
			BoardScreen.dominated[slot] = false;
			BoardScreen.newRound[slot] = false;
		}
	}

	/**
	 * Saves the running game in slot 1..3, with the time and what loading it needs.
	 */
	public void save(int slot, int hero, int avatar) {
		Calendar now = Calendar.getInstance();
		Board board = this.engine.board;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(now.get(Calendar.YEAR));
			// Calendar months start at 0.
			out.writeInt(now.get(Calendar.MONTH) + 1);
			out.writeInt(now.get(Calendar.DAY_OF_MONTH));
			out.writeInt(now.get(Calendar.HOUR_OF_DAY));
			out.writeInt(now.get(Calendar.MINUTE));
			// A story game, and in it a new game rather than an endgame.
			out.writeBoolean(ChessCanvas.storyMode);
			out.writeBoolean(ChessCanvas.newRound);
			out.writeInt(ChessCanvas.endgameIndex);
			out.writeBoolean(ChessCanvas.hardMode);
			out.writeInt(ChessCanvas.mapChoice);
			// All 256 squares are written, off-board ones too. loadSlots reads back exactly 256.
			out.write(board.squares);
			out.writeByte(hero);
			out.writeInt(avatar);
			out.writeByte(BoardScreen.removalsLeft);
			out.writeBoolean(BoardScreen.flipped);
			// Read back by Board.restore.
			out.writeInt(board.turn + 2 * board.moveNumber);
		} catch (IOException error) {
			ImageCache.logError(error);
		}

		// Slot 1 maps to record 4 and slot 3 to record 6.
		write(FIRST_SLOT + slot - 1, bytes);
	}

	/**
	 * Reads the three slots into the slot arrays and BoardScreen.dominated and newRound.
	 */
	public void loadSlots() {
		try {
			for (int slot = 0; slot < 3; ++slot) {
				DataInputStream in = read(FIRST_SLOT + slot);
				// A slot is unused when its record is missing or empty.
				this.slotUsed[slot] = in != null;
				if (in == null) {
					continue;
				}

				for (int index = 0; index < 5; ++index) {
					this.slotTimes[slot][index] = in.readInt();
				}

				// Fields are read in the order save writes them.
				BoardScreen.dominated[slot] = in.readBoolean();
				BoardScreen.newRound[slot] = in.readBoolean();
				this.slotEndgame[slot] = in.readInt();
				this.slotHardMode[slot] = in.readBoolean();
				this.slotRole[slot] = in.readInt();
				this.slotBoard[slot] = new byte[256];
				in.readFully(this.slotBoard[slot]);
				this.slotHero[slot] = in.readByte();
				this.slotAvatar[slot] = in.readInt();
				this.slotRemovals[slot] = in.readByte();
				this.slotFlipped[slot] = in.readBoolean();
				// This is the value that Board.restore expects in restoredState.
				this.slotEngineState[slot] = in.readInt();
			}
		} catch (IOException error) {
			ImageCache.logError(error);
		}
	}

	/**
	 * The record, or null when it is missing or empty.
	 */
	private static DataInputStream read(int id) {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// Ids at or past getNextRecordID were never added, so they read as missing.
			if (id < store.getNextRecordID()) {
				data = store.getRecord(id);
			}

			store.closeRecordStore();
		} catch (RecordStoreException error) {
			ImageCache.logError(error);
		}

		return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Replaces the record, adding empty records before it while the store is shorter.
	 */
	private static void write(int id, ByteArrayOutputStream bytes) {
		byte[] data = bytes.toByteArray();
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// Record ids are handed out in order. Writing record 5 to an empty store first adds
			// empty records 1..5, and setRecord then fills 5.
			while (store.getNextRecordID() <= id) {
				store.addRecord(new byte[0], 0, 0);
			}

			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException error) {
			ImageCache.logError(error);
		}
	}
}
