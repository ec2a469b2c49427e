/*
 * Runs the screens of a 240x320 board-game shell on one background thread that repeats every 80
 * ms: it acts on the key presses latched in the previous pass, latches new ones, advances the
 * current screen, then repaints through an off-screen buffer. The byte screenState picks the
 * branch taken by handleInput, updateState, drawScreen and showNotify, and setScreen changes it,
 * clearing the image cache on each change. Start-up goes from the sound options and the intro
 * animation to the splash and main menu, which lead to settings, story pages, hero selection, a
 * scrolling map, an opponent panel, save slots and an SMS send screen built on ResultCalculator.
 * State 99 hands input and painting to a BoardScreen session. Settings, slots and records pass
 * through SaveData, and static fields carry the chosen mode, map entry and endgame to other
 * classes.
 */
package unnamed;

import com.zciti.www.chess.Tmpmidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also the Runnable for its own frame thread; the constructor starts that thread as
 * its last step, so run never sees a half-built canvas.
 */
public final class ChessCanvas extends Canvas implements Runnable {
	/**
	 * Guard for run's loop; state 100 or the last main menu entry clears it, after which run calls
	 * releaseResources and midlet.quit.
	 */
	public boolean running = true;
	/**
	 * Static, so other classes can read it without a canvas reference; set true by the second main
	 * menu entry, and from the slot's dominated flag when a save is loaded.
	 */
	public static boolean storyMode;
	/**
	 * Set true for a fresh round and false for an endgame on screen 12, and restored from the slot
	 * when a save is loaded.
	 */
	public static boolean newRound;
	/**
	 * Fixed 240x320 frame; every paint redraws it from scratch and then copies it to the display
	 * at the centring offset.
	 */
	private Image backBuffer;
	/**
	 * Centring offsets for displays larger than 240x320; they stay 0 on smaller or equal screens,
	 * so the frame is then drawn from the top-left corner.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Screen id that drawScreen, handleInput, updateState and showNotify switch on; change it
	 * through setScreen so the image cache is cleared and music stops on entering 99.
	 */
	public byte screenState = 0;
	/**
	 * Screen the SMS prompt returns to for smsStep 1 to 3; no method here assigns it.
	 */
	public byte returnScreen = 0;
	public Tmpmidlet midlet;
	/**
	 * Step counter for the slide-out in state 99; its first run starts at -5, which makes the
	 * first frame's screenShift -60 instead of -120 (see updateState).
	 */
	private int transitionStep = -5;
	public MusicPlayer music;
	private TextPanel helpPanel;
	/**
	 * Active session for state 99; drawScreen and handleInput use it there without a null check,
	 * so each handler that enters 99 builds it before that pass's paint.
	 */
	private BoardScreen gameSession;
	private SaveData saveData;
	public static boolean hardMode;
	/**
	 * Text box filled with opponentTexts[mapChoice] when the map hands over to screen 12, where
	 * two key masks scroll it.
	 */
	public TextPanel opponentPanel = new TextPanel();
	/**
	 * Snapshot taken when a new game opens the options: 0 playerFirst, 1 handicapMode, 2
	 * animations (0 is on), 3 aiLevel, 4 music (0 is on), 5 to 7 the three levels; loadSettings
	 * reads it back on cancel.
	 */
	public int[] savedValues = new int[8];
	public boolean animationsOn = true;
	/**
	 * SMS sub-state on screen 7, 40 to 45; it starts at 41, the offer page, and every back press
	 * on pages 42 to 45 returns it to 41.
	 */
	private byte screenSub = 41;
	/**
	 * Only the SMS drawing reads these; the other painters use literal 240 and 320.
	 */
	private short screenWidth = 240;
	private short screenHeight = 320;
	public ResultCalculator resultCalculator = new ResultCalculator();
	/**
	 * Loaded by drawSms on first use and held in fields, so ImageCache.clear in setScreen does not
	 * affect them.
	 */
	private Image smsImage = null;
	private Image failImage = null;
	/**
	 * Picks the offer text in drawSms and the call in prepareResult: 0 uses sendUnlock and goes
	 * back to the main menu, 1 to 3 use sendItem and set the matching card flag on success.
	 */
	public int smsStep = 0;
	/**
	 * Static purchase flags set to 1 on screen 7 after a successful send for steps 1, 2 and 3,
	 * then written out by SaveData.savePurchases.
	 */
	public static byte cardOneBought = 0;
	public static byte cardThreeBought = 0;
	public static byte cardTwoBought = 0;
	/**
	 * Twenty-seven names, nine map entries for each of three heroes; screen 12 forms the index as
	 * mapChoice + heroIndex * 9, and the save menu indexes it with slotEndgame.
	 */
	public String[] endgameNames = {
		"\u9a6c\u8e40\u960f\u6c0f", "\u6dee\u9634\u9047\u6c49", "\u795e\u9f9f\u51fa\u6d1b",
		"\u8747\u5782\u9aa5\u5c3e", "\u6625\u96f7\u60ca\u86f0", "\u5c3d\u5584\u514b\u7ec8",
		"\u5782\u7f30\u6551\u4e3b", "\u7ed3\u8349\u8854\u73af", "\u70e7\u725b\u51ff\u57ce",
		"\u7fa4\u9f20\u4e89\u7a74", "\u63a8\u5f3a\u6276\u5f31", "\u56db\u9762\u695a\u6b4c",
		"\u56fd\u5eb6\u5175\u5f3a", "\u5175\u8d35\u62d9\u901f", "\u58eb\u9a6c\u5982\u4e91",
		"\u8ba1\u5b9a\u5343\u91cc", "\u9f99\u7ffb\u6f6d\u5e95", "\u51b3\u7b56\u4e5d\u91cd",
		"\u9547\u538b\u8fdc\u5ead", "\u7cbe\u5fe0\u62a5\u56fd", "\u5367\u85aa\u5c1d\u80c6",
		"\u72ec\u6b65\u51fa\u8425", "\u80cc\u6c34\u6218\u80dc", "\u7fa4\u864e\u4e89\u9910",
		"\u5012\u8f6c\u5e72\u6208", "\u89c1\u5371\u81f3\u547d", "\u4e03\u96c4\u4e89\u9738"
	};
	/**
	 * Highlighted save slot on screen 19, kept in 0..2 by modular wrap in handleSaveMenu.
	 */
	private int saveSlot;
	public boolean gameLoaded;
	/**
	 * Intro counters: introFrame climbs to 33 through the drawn stills, introSlide then sweeps 0
	 * to 20 across the title, and introLoop counts finished sweeps.
	 */
	private int introFrame;
	private int introLoop;
	private int introSlide;
	/**
	 * Chosen hero, 0 to 2; it selects the role column, the ltz sheet, the starting map entry and
	 * the nine-entry block in visited and endgameNames.
	 */
	public byte heroIndex = 0;
	/**
	 * Portrait slide state for role selection; slideSpeed grows while the portrait slides in and
	 * is reset to 3 once it is fully out.
	 */
	private int slideOffset;
	private byte slideSpeed = 3;
	private boolean slidingIn;
	/**
	 * Hero whose portrait and text are drawn; it trails heroIndex and takes its value only when
	 * the old portrait has slid fully out.
	 */
	private byte selectedHero;
	/**
	 * Story page state: introPage 0 to 2, introOffset the slide distance, introTimer the ticks
	 * since the slide ended, introReady set once it ended.
	 */
	private byte introPage;
	private int introOffset;
	private byte introTimer;
	private boolean introReady;
	/**
	 * Current map point, 0 to 8, indexing mapCoords and the map-name strip; handleMapInput moves
	 * it in step with mapChoice.
	 */
	public int mapIndex;
	/**
	 * Nine points in map-image pixels; updateMapScroll aims to scroll each to the screen centre
	 * (120, 160).
	 */
	private int[][] mapCoords = {
		{
			108, 316
		}, {
			224, 257
		}, {
			344, 263
		}, {
			334, 196
		}, {
			355, 92
		}, {
			450, 157
		}, {
			528, 252
		}, {
			474, 404
		}, {
			175, 374
		}
	};
	/**
	 * Current draw position of the map image, zero or negative; it steps 10 px per frame toward
	 * cameraX and cameraY.
	 */
	private int mapX;
	private int mapY;
	/**
	 * Target map offset for the current point, after clamping to the map edges.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Offset of the flag marker from its base position (100, 120), eased per point so the marker
	 * sits on points the clamped camera cannot centre.
	 */
	private int cursorDX;
	private int cursorDY;
	/**
	 * Byte frame counter for the three-frame flag; updateMapScroll resets it past 120 so it never
	 * wraps negative, which would make the modulo give a negative source column.
	 */
	private byte animTick;
	/**
	 * Ticks since arrival, driving the two-stage ink effect on points that both visited flags
	 * mark.
	 */
	private byte inkTick;
	/**
	 * Widths of the two revealed bands of the point's name, grown 10 px per frame after arrival
	 * and cleared on every move.
	 */
	private int nameRevealW;
	private int nameRevealH;
	/**
	 * When set, updateMapScroll chooses the pan direction toward the new target once and clears
	 * it.
	 */
	public boolean recomputeCamera = true;
	private boolean panLeft;
	private boolean panUp;
	/**
	 * When set, the decelerate direction for the flag offset is chosen once in updateMapScroll,
	 * then cleared.
	 */
	public boolean recalcMove = true;
	/**
	 * drawMap shows the marker effect and the name only while all three are set, and
	 * handleMapInput reads keys only then.
	 */
	public boolean moveFinished;
	public boolean arrivedX;
	public boolean arrivedY;
	private boolean decelX;
	private boolean decelY;
	/**
	 * Horizontal shift of the battle setup panel: 0 in place, -240 fully off the left edge; state
	 * 99 slides it between those.
	 */
	public int screenShift = 0;
	/**
	 * Static map entry 0 to 8 shared with the setup panel and sessions; free games set it to -1.
	 */
	public static int mapChoice = 0;
	/**
	 * Mode menu selection, 0 or 1; 1 starts a game directly, 0 opens the story.
	 */
	private int menuToggle = 0;
	/**
	 * Cursor row on screens 8 and 16; screen 8 uses 0 to 4, or 0 to 7 when handicapMode is 2, and
	 * screen 16 uses 0 and 1.
	 */
	public int optionIndex = 0;
	/**
	 * Displayed choice per options row, parallel to optionLabels; rows 1 and 2 store 0 for on and
	 * 1 for off.
	 */
	public int[] optionValues = new int[8];
	/**
	 * Each row is a title followed by its choices; only length - 1, the choice count, is used
	 * here, as the modulus for cycling a value: 2 for rows 0 to 2 and 3 for rows 3 to 7.
	 */
	private static final String[][] optionLabels = {
		{
			"\u5148\u624b\u9009\u62e9", "\u6211\u5148\u6765", "\u7535\u8111\u5148\u4e0b"
		}, {
			"\u58f0 \u97f3", "\u5f00", "\u5173"
		}, {
			"\u52a8 \u753b", "\u5f00", "\u5173"
		}, {
			"\u624b\u673a\u6c34\u5e73", "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"
		}, {
			"\u5148\u624b\u8ba9\u5b50", "\u5426", "\u8ba9\u4e5d\u5b50", "\u662f"
		}, {
			"", "0", "1", "2"
		}, {
			"", "0", "1", "2"
		}, {
			"", "0", "1", "2"
		}
	};

	public boolean playerFirst = false;
	/**
	 * Handicap choice 0 to 2; 2 opens rows 5 to 7 on the options screen and 1 makes aiFirstMove
	 * true on confirm.
	 */
	public int handicapMode = 0;
	public int optionLevelA;
	public int optionLevelB;
	public int optionLevelC;
	public boolean aiFirstMove;
	public int aiLevel = 0;
	/**
	 * cursorBlink picks one of three highlight widths and is reset on every row move; cursorFrame
	 * cycles 0 to 7 to bob the arrows.
	 */
	private byte cursorBlink;
	private byte cursorFrame;
	/**
	 * Toggled by either side key on screen 5; 0 shows help and 1 shows about.
	 */
	private int menuSel;
	/**
	 * Main menu entry, 0 to 6, reset to 0 after any confirm.
	 */
	private int mainMenuIndex = 0;
	/**
	 * Cloud scroll counter advanced 8 per frame by the intro, splash and main menu painters alike,
	 * wrapping at 240.
	 */
	private int scrollX = 0;
	/**
	 * Animation phase of the selected main menu frame, reset to 0 on each move.
	 */
	private int blinkPhase = -1;
	public long lastFrameTime;
	/**
	 * Tick counter shared by the splash (1) and the two logo screens (2 and 11); each logo screen
	 * resets it when it moves on.
	 */
	private int logoTick;
	/**
	 * 1 when screen 8 was opened to start a game, 0 when opened as plain settings; it picks the
	 * title image and what confirm and back do.
	 */
	public byte newGameFlag;
	public byte resultCode;
	/**
	 * Static endgame index 0 to 26 set on screen 12 or from a save slot.
	 */
	public static int endgameIndex;
	/**
	 * heldKeys accumulates bits pressed and not yet released; keysDown holds only the presses
	 * latched in the latest updateKeys.
	 */
	private int heldKeys = 0;
	public int keysDown = 0;
	private int keysReleased = 0;
	/**
	 * Filled from the UI event thread by keyPressed and keyReleased, and drained once per frame by
	 * updateKeys under the same lock.
	 */
	private int pendingDown = 0;
	private int pendingUp = 0;
	/**
	 * Nine opponent descriptions indexed by mapChoice and shown in opponentPanel on screen 12.
	 */
	private static final String[] opponentTexts = {
		"   \u7531\u5176\u6bcd\u4eb2\u6276\u517b\u957f\u5927\uff0c\u72ec\u7acb\u81ea\u4e3b\u3002\u5bf9\u8c61\u68cb\u6709\u7740\u72ec\u7279\u7684\u89c1\u89e3\uff0c\u6c38\u8fdc\u4e0d\u670d\u8f93\u3002 \n\n\u64c2\u53f0\uff1a\u5f00\u6e20\u5f15\u6c34",
		"   \u535a\u5b66\u591a\u624d\uff0c\u4f46\u75db\u6068\u5f53\u4eca\u4e16\u4e8b\uff0c\u72ec\u81ea\u9690\u5c45\u4e8e\u5c71\u91ce\u3002\u68cb\u827a\u9ad8\u8d85\uff0c\u66fe\u4f20\u4e0e\u68cb\u4ed9\u5bf9\u5f08\u8fc7\u4e09\u5929\u4e09\u591c\uff0c\u4f46\u7ed3\u5c40\u5374\u4e0d\u4e3a\u4eba\u77e5\u3002\n\n\u64c2\u53f0\uff1a\u8fb9\u5352\u6210\u529f",
		"   \u5f90\u5929\u50b2\u624b\u4e0b\u4e00\u5927\u5c06\uff0c\u6b66\u529f\u9ad8\u8d85\uff0c\u6709\u4e07\u4eba\u4e0d\u6321\u4e4b\u52c7\uff0c\u5e38\u4e0e\u5f90\u5929\u50b2\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a\u8fd0\u7b79\u51b3\u80dc",
		"   \u5218\u738b\u5e9c\u7684\u738b\u7237\uff0c\u4e3a\u4eba\u548c\u7766\uff0c\u5bf9\u4eba\u53ef\u4eb2\uff0c\u5728\u8c61\u68cb\u754c\u6709\u7740\u4e00\u5b9a\u7684\u540d\u58f0\u3002 \n\n\u64c2\u53f0\uff1a\u58eb\u5352\u661f\u6563",
		"   \u7edd\u4e16\u7f8e\u5973\uff0c\u6e29\u67d4\u53ef\u7231\uff0c\u8d24\u6dd1\u5927\u65b9\u3002\u9999\u51cc\u4ece\u5c0f\u5c31\u68cb\u827a\u7cbe\u6e5b\uff0c\u79f0\u53ea\u8981\u6709\u4eba\u80fd\u591f\u6218\u80dc\u5979\uff0c\u76f8\u8c8c\u4e0d\u662f\u592a\u4e11\u4e4b\u4eba\uff0c\u5c31\u53ef\u4ee5\u767b\u95e8\u8fce\u5a36\u5979\u3002\u4e0d\u5c11\u7537\u5b50\u6155\u5176\u7f8e\u8272\u7eb7\u7eb7\u767b\u95e8\u5e94\u6218\uff0c\u4f46\u90fd\u88ab\u5979\u6253\u8d25\u3002 \n\n\u64c2\u53f0\uff1a\u56db\u4e03\u5e76\u5217",
		"   \u5f90\u5929\u50b2\u624b\u4e0b\u4e00\u5927\u5c06\uff0c\u6df1\u601d\u719f\u8651\uff0c\u9887\u5177\u8c0b\u7565\uff0c\u5e38\u4e8e\u5f90\u5929\u50b2\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a\u7ffb\u6c5f\u6405\u6d77",
		"   \u4efb\u804c\u9547\u8fdc\u5c06\u519b\uff0c\u4e3a\u4eba\u7c97\u4e2d\u6709\u7ec6\uff0c\u7a7a\u95f2\u65f6\u95f4\u5e38\u4e8e\u624b\u4e0b\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a \u53cc\u8776\u7ffb\u98ce",
		"   \u4e3a\u4eba\u7c97\u66b4\uff0c\u4f46\u6027\u683c\u5341\u5206\u8c6a\u723d\uff0c\u53ea\u8981\u670b\u53cb\u51fa\u4e8b\u4e00\u5b9a\u9f0e\u529b\u76f8\u52a9\u3002\u53f2\u4e0b\u7684\u4e00\u624b\u597d\u68cb\uff0c\u68cb\u8def\u6781\u5177\u529f\u51fb\u6027\u3002 \n\n\u64c2\u53f0\uff1a\u8c6a\u5e05\u5fc3\u670d",
		"   \u7ad9\u5728\u68cb\u754c\u9876\u5cf0\uff0c\u4f20\u8bf4\u4e2d\u8c1c\u4e00\u6837\u7684\u4eba\u7269\uff0c\u5f88\u5c11\u6709\u4eba\u80fd\u89c1\u5230\u4ed6\u4e00\u9762\u3002 \n\n\u64c2\u53f0\uff1a\u767b\u9ad8\u5c65\u9669"
	};

	/**
	 * setScreen(16) runs before music exists, which works only because 16 is not 99, the value for
	 * which setScreen touches music; settings are read before the thread starts, so the first
	 * frame already sees them.
	 */
	public ChessCanvas(Tmpmidlet midlet) {
		this.setFullScreenMode(true);
		this.saveData = new SaveData();
		SaveData.init();
		this.midlet = midlet;
		this.initScreenOffset();
		this.setScreen((byte) 16);
		this.backBuffer = Image.createImage(240, 320);
		this.music = new MusicPlayer();
		this.helpPanel = new TextPanel();
		Thread thread = new Thread(this);
		// Layout is [playerFirst, handicapMode, aiLevel, musicOff], the same order saveSettings
		// writes; music is on when the last entry is 0.
		int[] settings = SaveData.readSettings();
		this.playerFirst = settings[0] == 1;
		this.handicapMode = settings[1];
		this.aiLevel = settings[2];
		this.music.enabled = settings[3] == 0;
		this.optionValues[1] = this.music.enabled ? 0 : 1;
		thread.start();
	}

	/**
	 * Entering 99 stops music before the game; every other id only swaps the state.
	 */
	public final void setScreen(byte screen) {
		this.screenState = screen;
		if (this.screenState == 99) {
			this.music.stop();
		}

		// Calls ImageCache.clear on every change, including re-entering the same screen.
		releaseResources();
	}

	/**
	 * Runs in the constructor and again when the splash is skipped, since the canvas size may
	 * change after full-screen mode is set.
	 */
	private void initScreenOffset() {
		int width = this.getWidth();
		int height = this.getHeight();
		if (width > 240) {
			// Shift binds looser than minus, so this is (width - 240) / 2; a width of 360 gives an
			// offset of 60.
			this.offsetX = width - 240 >> 1;
		}

		if (height > 320) {
			this.offsetY = height - 320 >> 1;
		}

	}

	/**
	 * Composes the whole frame in backBuffer first, so the display never shows a half-drawn
	 * screen, then blits it at the centring offset.
	 */
	public final void paint(Graphics graphics) {
		this.drawScreen(this.backBuffer.getGraphics());
		ImageCache.drawRegion(graphics, this.backBuffer, 0, 0, 240, 320, 0, this.offsetX, this.offsetY);
	}

	/**
	 * Maps screenState to its painter: 1 splash, 2 and 11 logos, 3 main menu, 5 help or about, 6
	 * about, 7 SMS, 8 options, 10 mode menu, 12 battle setup, 13 map, 14 story, 15 role select, 16
	 * sound options, 17 intro, 19 save slots, 99 session; 18 and unknown ids draw nothing, so the
	 * last frame stays in the buffer.
	 */
	private void drawScreen(Graphics graphics) {
		switch (this.screenState) {
		case 1:
			this.drawSplash(graphics);
			return;
		case 2:
			drawCentered(graphics, loadImage("logo"));
			return;
		case 3:
			this.drawMainMenu(graphics);
			return;
		case 5:
			if (this.menuSel == 0) {
				this.drawHelp(graphics);
				return;
			}

			this.drawAbout(graphics);
			return;
		case 6:
			this.drawAbout(graphics);
			return;
		case 7:
			this.drawSms(graphics);
			return;
		case 8:
			this.drawOptions(graphics);
			return;
		case 10:
			this.drawModeMenu(graphics);
			return;
		case 11:
			drawCentered(graphics, loadImage("logo1"));
			return;
		case 12:
			this.drawBattleSetup(graphics);
			return;
		case 13:
			this.drawMap(graphics);
			return;
		case 14:
			this.drawIntroStory(graphics);
			return;
		case 15:
			this.drawRoleSelect(graphics);
			return;
		case 16:
			this.drawOptionsMenu(graphics);
			return;
		case 17:
			this.drawIntroAnim(graphics);
			return;
		case 18:
		default:
			break;
		case 19:
			this.drawSaveMenu(graphics, 1);
			return;
		case 99:
			// While the setup panel is still sliding off, it is drawn first and the session paints
			// over it, so both show during the transition.
			if (this.screenShift > -240) {
				this.drawBattleSetup(graphics);
			}

			this.gameSession.paint(graphics);
			return;
		case 100:
			// Reaching 100 while painting also ends the loop; updateState does the same.
			this.running = false;
		}

	}

	/**
	 * Both images are loaded once and kept for later visits. If loading fails, drawClipped
	 * swallows the draw error and nothing is drawn. 16777215 is white.
	 */
	private void drawSms(Graphics graphics) {
		try {
			if (this.smsImage == null) {
				this.smsImage = Image.createImage("/SmsSend.png");
			}

			if (this.failImage == null) {
				this.failImage = Image.createImage("/FailReason.png");
			}
		} catch (IOException error) {
			error.printStackTrace();
		}

		// Integer division gives 26, so the offer lines sit at y 52, 78, 104, 130, 156 and 182.
		int lineHeight = screenHeight / 12;
		// 40 shows the waiting text, 41 the offer for smsStep, 42 the failure page, 43 an image
		// panel, 44 and 45 result texts; 40, 43, 44 and 45 break out to the shared right label,
		// while 41 and 42 return after drawing their own labels.
		switch (this.screenSub) {
		case 40:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("\u4fe1\u606f\u53d1\u9001\u4e2d...", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
			break;
		case 41:
			switch (this.smsStep) {
			case 0:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(16777215);
				graphics.drawString("\u7ec8\u8eab\u6c38\u4e45\u4eab\u53d7\u6e38\u620f\u4e50", this.screenWidth / 2, lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u8da3\u9700\u5f00\u542f\u672c\u6e38\u620f\u6b63\u7248,", this.screenWidth / 2, lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u53ea\u9700\u53d1\u90013\u6761\u77ed\u4fe1\u79d8\u7c4d", this.screenWidth / 2, lineHeight * 4, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("(2\u5143/\u6761,\u5171\u8ba16\u5143,\u4e0d", this.screenWidth / 2, lineHeight * 5, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u542b\u901a\u4fe1\u8d39),\u5373\u53ef\u6c38\u4e45", this.screenWidth / 2, lineHeight * 6, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u5f00\u542f\u4f7f\u7528,\u662f\u5426\u53d1\u9001\uff1f", this.screenWidth / 2, lineHeight * 7, Graphics.TOP | Graphics.HCENTER);
				// Soft-key labels are 24x12 cuts from row 110 of smsImage, placed at x 2 on the
				// left and at width - 26 on the right.
				this.drawClipped(graphics, this.smsImage, 2, this.screenHeight - 15, 24, 12, 24, 110);
				this.drawClipped(graphics, this.smsImage, this.screenWidth - 26, this.screenHeight - 15, 24, 12, 48, 110);
				return;
			case 1:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(16777215);
				graphics.drawString("\u5f00\u901a\u9053\u5177\u6094\u68cb\u529f\u80fd", this.screenWidth / 2, lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u4eab\u53d7\u5a01\u529b\u65e0\u6bd4\u7684\u9053,", this.screenWidth / 2, lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u5177\u5f3a\u653b,\u53ea\u9700\u53d1\u90011", this.screenWidth / 2, lineHeight * 4, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u6761\u77ed\u4fe1\u79d8\u7c4d(2\u5143/\u6761,", this.screenWidth / 2, lineHeight * 5, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u4e0d\u542b\u901a\u4fe1\u8d39)", this.screenWidth / 2, lineHeight * 6, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u662f\u5426\u53d1\u9001\uff1f", this.screenWidth / 2, lineHeight * 7, Graphics.TOP | Graphics.HCENTER);
				this.drawClipped(graphics, this.smsImage, 2, this.screenHeight - 15, 24, 12, 24, 110);
				this.drawClipped(graphics, this.smsImage, this.screenWidth - 26, this.screenHeight - 15, 24, 12, 48, 110);
				return;
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(16777215);
				graphics.drawString("\u5f00\u901a\u9053\u5177\u8350\u5b50\u529f\u80fd", this.screenWidth / 2, lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u4eab\u53d7\u5a01\u529b\u65e0\u6bd4\u7684\u9053,", this.screenWidth / 2, lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u5177\u5f3a\u653b,\u53ea\u9700\u53d1\u90011", this.screenWidth / 2, lineHeight * 4, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u6761\u77ed\u4fe1\u79d8\u7c4d(2\u5143/\u6761,", this.screenWidth / 2, lineHeight * 5, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u4e0d\u542b\u901a\u4fe1\u8d39)", this.screenWidth / 2, lineHeight * 6, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u662f\u5426\u53d1\u9001\uff1f", this.screenWidth / 2, lineHeight * 7, Graphics.TOP | Graphics.HCENTER);
				this.drawClipped(graphics, this.smsImage, 2, this.screenHeight - 15, 24, 12, 24, 110);
				this.drawClipped(graphics, this.smsImage, this.screenWidth - 26, this.screenHeight - 15, 24, 12, 48, 110);
				return;
			case 3:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(16777215);
				graphics.drawString("\u5f00\u901a\u9053\u5177\u6e05\u5b50\u529f\u80fd", this.screenWidth / 2, lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u4eab\u53d7\u5a01\u529b\u65e0\u6bd4\u7684\u9053,", this.screenWidth / 2, lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u5177\u5f3a\u653b,\u53ea\u9700\u53d1\u90011", this.screenWidth / 2, lineHeight * 4, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u6761\u77ed\u4fe1\u79d8\u7c4d(2\u5143/\u6761,", this.screenWidth / 2, lineHeight * 5, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u4e0d\u542b\u901a\u4fe1\u8d39)", this.screenWidth / 2, lineHeight * 6, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u662f\u5426\u53d1\u9001\uff1f", this.screenWidth / 2, lineHeight * 7, Graphics.TOP | Graphics.HCENTER);
				this.drawClipped(graphics, this.smsImage, 2, this.screenHeight - 15, 24, 12, 24, 110);
				this.drawClipped(graphics, this.smsImage, this.screenWidth - 26, this.screenHeight - 15, 24, 12, 48, 110);
			}
			return;
		case 42:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			// Centres a 51x13 heading by (240 - 51) >> 1 = 94, then draws the failure image and
			// labels cut from columns 72 and 0.
			this.drawClipped(graphics, this.smsImage, this.screenWidth - 51 >> 1, 20, 51, 13, 0, 97);
			graphics.drawImage(this.failImage, 10, 60, 0);
			this.drawClipped(graphics, this.smsImage, this.screenWidth - 26, this.screenHeight - 15, 24, 12, 72, 110);
			this.drawClipped(graphics, this.smsImage, 2, this.screenHeight - 15, 24, 12, 0, 110);
			return;
		case 43:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			// A 174x160 panel centred by the same shift: x 33, y 80.
			this.drawClipped(graphics, this.smsImage, this.screenWidth - 174 >> 1, this.screenHeight - 160 >> 1, 174, 160, 0, 122);
			break;
		case 44:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("\u53d1\u9001\u5931\u8d25", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
			break;
		case 45:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("\u53d1\u9001\u6210\u529f", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
			break;
		default:
			return;
		}

		// Right label shared by the states that break out of the switch.
		this.drawClipped(graphics, this.smsImage, this.screenWidth - 26, this.screenHeight - 15, 24, 12, 72, 110);
	}

	/**
	 * Shows the clipW x clipH region that starts at (srcX, srcY) in image at (clipX, clipY), by
	 * offsetting the whole image under a clip. The clip is reset to the full screen after drawing,
	 * and any exception leaves the frame without this region.
	 */
	private void drawClipped(Graphics graphics, Image image, int clipX, int clipY, int clipW, int clipH, int srcX, int srcY) {
		try {
			graphics.setClip(clipX, clipY, clipW, clipH);
			// Drawing the whole image at (clipX - srcX, clipY - srcY) puts source pixel (srcX,
			// srcY) at (clipX, clipY); with srcX 72 and clipX 214 the image lands at x 142.
			graphics.drawImage(image, clipX - srcX, clipY - srcY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		} catch (Exception error) {
			// The region is left out of this frame.
		}
	}

	/**
	 * Centres on (120, 160), the middle of the 240x320 frame; odd sizes land one pixel up or left,
	 * since the halves are rounded down.
	 */
	private static void drawCentered(Graphics graphics, Image image) {
		graphics.drawImage(image, 120 - image.getWidth() / 2, 160 - image.getHeight() / 2, 0);
	}

	/**
	 * row picks which half of the two-row rms title strip is shown; drawScreen passes 1, the lower
	 * half.
	 */
	private void drawSaveMenu(Graphics graphics, int row) {
		ImageCache.drawRegion(graphics, ImageCache.get("qpbg"), 0, 0, 240, 320, 0, 0, 0);
		graphics.drawImage(ImageCache.get("rwkuang"), (240 - ImageCache.get("rwkuang").getWidth()) / 2, 30, 0);
		graphics.drawImage(ImageCache.get("kuang2"), (240 - ImageCache.get("kuang2").getWidth()) / 2, 33, 0);
		ImageCache.drawRegion(graphics, ImageCache.get("rms"), 0, row * ImageCache.get("rms").getHeight() / 2,
				ImageCache.get("rms").getWidth(), ImageCache.get("rms").getHeight() / 2, 0, 107, 38);
		// Highlight frame moves down one frame height per slot, starting at y 66.
		graphics.drawImage(ImageCache.get("rms_kuang"), 24, 66 + this.saveSlot * ImageCache.get("rms_kuang").getHeight(), 0);
		graphics.setColor(16777215);
		graphics.setFont(ImageCache.smallFont);

		// Each slot's block sits one rms_kuang height below the previous; a used slot prints its
		// five time fields as a/b/c/d:e on the first line and a mode label on the second, an empty
		// slot prints a placeholder on the first.
		for (int slotIndex = 0; slotIndex < 3; ++slotIndex) {
			String text;
			int textX;
			int textY;
			if (this.saveData.slotUsed[slotIndex]) {
				graphics.drawString(this.saveData.slotTimes[slotIndex][0] + "/" + this.saveData.slotTimes[slotIndex][1] + "/" + this.saveData.slotTimes[slotIndex][2]
						+ "/" + this.saveData.slotTimes[slotIndex][3] + ":" + this.saveData.slotTimes[slotIndex][4],
						28, 68 + slotIndex * ImageCache.get("rms_kuang").getHeight(), 0);
				// A dominated slot adds a second label to the right of the first, offset by its
				// width plus 4: the endgame name when the slot was in an endgame, otherwise the
				// new-round text.
				if (BoardScreen.dominated[slotIndex]) {
					graphics.drawString("\u72ec\u9738\u5929\u4e0b", 28, 68 + ImageCache.smallFont.getHeight() + slotIndex * ImageCache.get("rms_kuang").getHeight(), 0);
					if (!BoardScreen.newRound[slotIndex]) {
						// slotEndgame indexes endgameNames, so it must stay within 0..26.
						text = "\u6b8b\u5c40-" + this.endgameNames[this.saveData.slotEndgame[slotIndex]];
						textX = 28 + ImageCache.smallFont.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4;
						textY = 68 + ImageCache.smallFont.getHeight();
					} else {
						text = "\u65b0\u5c40";
						textX = 28 + ImageCache.smallFont.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4;
						textY = 68 + ImageCache.smallFont.getHeight();
					}
				} else if (this.saveData.slotHardMode[slotIndex]) {
					text = "\u82f1\u96c4\u5bf9\u51b3";
					textX = 28;
					textY = 68 + ImageCache.smallFont.getHeight();
				} else {
					text = "\u5207\u78cb\u7814\u4e60";
					textX = 28;
					textY = 68 + ImageCache.smallFont.getHeight();
				}
			} else {
				text = "<\u7a7a>";
				textX = 28;
				textY = 68;
			}

			// textY holds only the offset inside a block; the slot's block offset is added here.
			graphics.drawString(text, textX, textY + slotIndex * ImageCache.get("rms_kuang").getHeight(), 0);
		}

		// Bottom soft-key frames with the two halves of the pause strip: top half left, bottom
		// half right.
		graphics.drawImage(ImageCache.get("kuang"), 0, 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 0, 25, 13, 0, 12, 303);
		graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth(), 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 13, 25, 13, 0, 203, 303);
	}

	/**
	 * Keys are tested in order 65538 (next slot), 1025 (previous slot), 1056784 (load) and 2097152
	 * (back to menu), as one else-if chain, so one frame acts on at most one; loading an empty
	 * slot does nothing.
	 */
	private void handleSaveMenu() {
		if (this.isKeyDown(65538)) {
			this.saveSlot = ++this.saveSlot % 3;
		} else if (this.isKeyDown(1025)) {
			// Adding 3 before the modulo keeps the result non-negative: slot 0 moving back gives
			// (-1 + 3) % 3 = 2.
			this.saveSlot = (--this.saveSlot + 3) % 3;
		} else if (this.isKeyDown(1056784)) {
			if (this.saveData.slotUsed[this.saveSlot]) {
				System.out.println("\u8bfb\u53d6\u6e38\u620f");
				this.gameLoaded = true;
				// Entering 99 stops music; the session is built below in the same pass, before the
				// frame is painted.
				this.setScreen((byte) 99);
				mapChoice = -1;
				int savedIndex = -1;
				boolean fromSave = true;
				// Only a dominated slot that was in an endgame reopens that endgame by index with
				// fromSave false; every other slot passes -1 and fromSave true with its stored
				// board.
				if (BoardScreen.dominated[this.saveSlot] && !BoardScreen.newRound[this.saveSlot]) {
					savedIndex = this.saveData.slotEndgame[this.saveSlot];
					fromSave = false;
				}

				mapChoice = this.saveData.slotRole[this.saveSlot];
				this.gameSession = new BoardScreen(this, savedIndex, fromSave, this.saveData.slotBoard[this.saveSlot]);
				this.gameSession.targetIndex = mapChoice;
				this.heroIndex = this.saveData.slotHero[this.saveSlot];
				this.gameSession.rightAvatar = this.saveData.slotAvatar[this.saveSlot];
				BoardScreen.removalsLeft = this.saveData.slotRemovals[this.saveSlot];
				BoardScreen.flipped = this.saveData.slotFlipped[this.saveSlot];
				hardMode = this.saveData.slotHardMode[this.saveSlot];
				storyMode = BoardScreen.dominated[this.saveSlot];
				newRound = BoardScreen.newRound[this.saveSlot];
				endgameIndex = this.saveData.slotEndgame[this.saveSlot];
				// Applied after the session is constructed, so the slot's engine state is the last
				// thing written to the board.
				this.gameSession.engine.board.restoredState = this.saveData.slotEngineState[this.saveSlot];
				this.gameSession.engine.board.restore();
				// Same hero-to-start-point mapping as role selection: hero 0 to point 0, 1 to 2, 2
				// to 5.
				if (this.heroIndex == 0) {
					this.mapIndex = 0;
				} else if (this.heroIndex == 1) {
					this.mapIndex = 2;
				} else if (this.heroIndex == 2) {
					this.mapIndex = 5;
				}

				// -240 puts the setup panel fully off screen, so drawScreen skips it and
				// updateState plays no slide for a loaded game.
				this.screenShift = -240;
			}
		} else if (this.isKeyDown(2097152)) {
			this.setScreen((byte) 3);
		}

	}

	/**
	 * Each two-frame band of introFrame is one still: changmao01 moves in over frames 0 to 5,
	 * changmao02 drops in over 6 to 11, the huohua halves show on 10 to 13, changmao03 flashes on
	 * 16-17, 20-21 and 24-25, tiao rises from y 307 to 218 over 26 to 31, and 32-33 add the title;
	 * clouds and mapKK go on top every frame.
	 */
	private void drawIntroAnim(Graphics graphics) {
		graphics.drawImage(loadImage("ss"), 0, 0, 0);
		if (this.introFrame < 2) {
			graphics.drawImage(loadImage("changmao01"), -(loadImage("changmao01").getWidth() - 43),
					-(loadImage("changmao01").getHeight() - 54), 0);
		} else if (this.introFrame < 4) {
			graphics.drawImage(loadImage("changmao01"), -(loadImage("changmao01").getWidth() - 119),
					-(loadImage("changmao01").getHeight() - 168), 0);
		} else if (this.introFrame < 6) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
		} else if (this.introFrame < 8) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 194, -loadImage("changmao01").getHeight() + 39, 0);
		} else if (this.introFrame < 10) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 130, -loadImage("changmao01").getHeight() + 146, 0);
		} else if (this.introFrame < 12) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
			ImageCache.drawRegion(graphics, loadImage("huohua"), 0, 0, loadImage("huohua").getWidth(),
					loadImage("huohua").getHeight() / 2, 0, 59, 122);
		} else if (this.introFrame < 14) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
			ImageCache.drawRegion(graphics, loadImage("huohua"), 0, loadImage("huohua").getHeight() / 2,
					loadImage("huohua").getWidth(), loadImage("huohua").getHeight() / 2, 0, 59, 122);
		} else if (this.introFrame < 16) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
		} else if (this.introFrame < 18) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
			graphics.drawImage(loadImage("changmao03"), 0, 0, 0);
		} else if (this.introFrame < 20) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
		} else if (this.introFrame < 22) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
			graphics.drawImage(loadImage("changmao03"), 0, 0, 0);
		} else if (this.introFrame < 24) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
		} else if (this.introFrame < 26) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
			graphics.drawImage(loadImage("changmao03"), 0, 0, 0);
		} else if (this.introFrame < 28) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
			graphics.drawImage(loadImage("tiao"), 0, 307, 0);
		} else if (this.introFrame < 30) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
			graphics.drawImage(loadImage("tiao"), 0, 265, 0);
		} else if (this.introFrame < 32) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
			graphics.drawImage(loadImage("tiao"), 0, 218, 0);
		} else if (this.introFrame < 34) {
			graphics.drawImage(loadImage("changmao01"), 0, 0, 0);
			graphics.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
			graphics.drawImage(loadImage("tiao"), 0, 218, 0);
			ImageCache.drawRegion(graphics, loadImage("biaoti"), 0, 0, loadImage("biaoti").getWidth(),
					loadImage("biaoti").getHeight() / 2, 0, 120 - loadImage("biaoti").getWidth() / 2, 232);
			// A 20 px clip window stepping right by introSlide * 20 shows the lower half of biaoti
			// over the upper half, so a band sweeps across the title as updateIntro advances
			// introSlide.
			graphics.setClip(120 - loadImage("biaoti").getWidth() / 2 + this.introSlide * 20, 232, 20,
					loadImage("biaoti").getHeight() / 2);
			graphics.drawImage(loadImage("biaoti"), 120 - loadImage("biaoti").getWidth() / 2,
					232 - loadImage("biaoti").getHeight() / 2, 0);
			// Reset the clip, or the clouds and frame drawn next would be cut to the window.
			graphics.setClip(0, 0, 240, 320);
		}

		// Advances 8 per frame and wraps at 240, so each cloud layer repeats every 30 frames.
		this.scrollX += 8;
		if (this.scrollX >= 240) {
			this.scrollX = 0;
		}

		// Two copies 240 px apart tile each layer: yun0 moves left and yun1 right; at scrollX 64
		// yun0 is drawn at -64 and 176.
		graphics.drawImage(loadImage("yun0"), 0 - this.scrollX, 320 - loadImage("yun0").getHeight(), 0);
		graphics.drawImage(loadImage("yun1"), 0 + this.scrollX, 320 - loadImage("yun1").getHeight(), 0);
		graphics.drawImage(loadImage("yun0"), 240 - this.scrollX, 320 - loadImage("yun0").getHeight(), 0);
		graphics.drawImage(loadImage("yun1"), -240 + this.scrollX, 320 - loadImage("yun1").getHeight(), 0);
		graphics.drawImage(loadImage("mapKK"), 0, 0, 0);
	}

	/**
	 * After introFrame reaches 33 (33 ticks), each sweep takes 21 ticks, 20 steps plus the tick
	 * that counts it; the second finished sweep opens the splash, so the intro lasts 33 + 2 * 21 =
	 * 75 ticks, about 6 s at 80 ms a tick.
	 */
	private void updateIntro() {
		if (this.introFrame < 33) {
			++this.introFrame;
		} else if (this.introSlide < 20) {
			++this.introSlide;
		} else {
			++this.introLoop;
			this.introSlide = 0;
			if (this.introLoop > 1) {
				this.setScreen((byte) 1);
				this.introLoop = 0;
			}
		}

	}

	/**
	 * Draws the three-hero strip with the current column highlighted, arrow markers above and
	 * below it, and the selected portrait and its text sliding in from opposite sides.
	 */
	private void drawRoleSelect(Graphics graphics) {
		graphics.drawImage(loadImage("qpbg"), 0, 0, 0);
		graphics.drawImage(loadImage("optManTop"), 120, 34, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(loadImage("roles1"), 120, 77, Graphics.TOP | Graphics.HCENTER);
		// roles0 is three equal columns laid over roles1 at the same spot; only the heroIndex
		// column is copied, so if roles0 were 180 px wide, hero 2 would copy source x 120 to x 120
		// - 90 + 120 = 150.
		ImageCache.drawRegion(graphics, loadImage("roles0"), loadImage("roles0").getWidth() / 3 * this.heroIndex, 0,
				loadImage("roles0").getWidth() / 3, loadImage("roles0").getHeight(), 0, 120 - loadImage("roles0").getWidth() / 2
				+ loadImage("roles0").getWidth() / 3 * this.heroIndex, 77);
		// Upper and lower halves of optManIndex frame the highlighted column, 6 px to its left.
		ImageCache.drawRegion(graphics, loadImage("optManIndex"), 0, 0, loadImage("optManIndex").getWidth(),
				loadImage("optManIndex").getHeight() / 2, 0, 120 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3
				* this.heroIndex - 6, 77 - loadImage("optManIndex").getHeight() / 2);
		ImageCache.drawRegion(graphics, loadImage("optManIndex"), 0, loadImage("optManIndex").getHeight() / 2,
				loadImage("optManIndex").getWidth(), loadImage("optManIndex").getHeight() / 2, 0, 120 - loadImage("roles0").getWidth()
				/ 2 + loadImage("roles0").getWidth() / 3 * this.heroIndex - 6, 77 + loadImage("roles0").getHeight());
		// The portrait's right edge sits at slideOffset, while the text panel enters from the
		// right at 270 - slideOffset; at the resting offset of 126 the text starts at x 144.
		graphics.drawImage(loadImage("optMan" + this.selectedHero),
				-loadImage("optMan" + this.selectedHero).getWidth()
				+ this.slideOffset, 160, 0);
		// Each hero's text is a separate column of man_txt starting at x 0, 86 or 168.
		switch (this.selectedHero) {
		case 0:
			ImageCache.drawRegion(graphics, loadImage("man_txt"), 0, 0, 84, 99, 0, 270 - this.slideOffset, 160);
			break;
		case 1:
			ImageCache.drawRegion(graphics, loadImage("man_txt"), 86, 0, 81, 99, 0, 270 - this.slideOffset, 160);
			break;
		case 2:
			ImageCache.drawRegion(graphics, loadImage("man_txt"), 168, 0, 82, 99, 0, 270 - this.slideOffset, 160);
			break;
		}

		graphics.drawImage(ImageCache.get("kuang"), 0, 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 0, 25, 13, 0, 12, 303);
		graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth(), 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 13, 25, 13, 0, 203, 303);
	}

	/**
	 * Masks 4100 or 4096 step the hero back and 16392 or 16384 forward, wrapping within 0..2; each
	 * step starts the portrait sliding out so the new one can slide in.
	 */
	private void handleRoleSelect() {
		if (this.isKeyDown(4100) || this.isKeyDown(4096)) {
			this.slidingIn = true;
			if (this.heroIndex > 0) {
				--this.heroIndex;
			} else {
				this.heroIndex = 2;
			}
		} else if (this.isKeyDown(16392) || this.isKeyDown(16384)) {
			this.slidingIn = true;
			if (this.heroIndex < 2) {
				++this.heroIndex;
			} else {
				this.heroIndex = 0;
			}
		} else if (this.isKeyDown(8208) || this.isKeyDown(8192) || this.isKeyDown(1048576)) {
			// Starting point per hero, stored in both mapIndex and mapChoice so the map and setup
			// panel agree: 0, 2 or 5.
			if (this.heroIndex == 0) {
				this.mapIndex = 0;
				mapChoice = 0;
			} else if (this.heroIndex == 1) {
				this.mapIndex = 2;
				mapChoice = 2;
			} else if (this.heroIndex == 2) {
				this.mapIndex = 5;
				mapChoice = 5;
			}

			if (this.music.enabled) {
				this.music.play("/mapmove.mid", -1);
			}

			// Forces a new pan toward the start point, and screenShift 0 lets the setup panel
			// later show in place.
			this.recomputeCamera = true;
			this.screenShift = 0;
			this.setScreen((byte) 13);
		} else if (this.isKeyDown(2097152)) {
			// Back to the main menu clears the story and map state, so the next visit starts from
			// page 0 and map offset (0, 0).
			this.introPage = 0;
			this.introOffset = 0;
			this.introTimer = 0;
			this.introReady = false;
			this.mapX = 0;
			this.mapY = 0;
			this.cursorDX = 0;
			this.cursorDY = 0;
			this.nameRevealW = 0;
			this.nameRevealH = 0;
			this.mapIndex = 0;
			if (this.music.enabled) {
				this.music.play("/back.mid", -1);
			}

			this.setScreen((byte) 3);
		}

	}

	/**
	 * While slidingIn is set the offset shrinks by slideSpeed squared at a fixed speed; otherwise
	 * the speed grows by 1 each step until the offset reaches 120. From 0 at speed 3 the offset
	 * goes 16, 41, 77, 126; sliding out at speed 7 it goes 77, 28, -21, then selectedHero swaps
	 * and the speed resets.
	 */
	private void updateSlide() {
		if (this.slidingIn) {
			if (this.slideOffset <= 0) {
				this.selectedHero = this.heroIndex;
				this.slideSpeed = 3;
				this.slideOffset = 0;
				this.slidingIn = false;
				return;
			}

			this.slideOffset -= this.slideSpeed * this.slideSpeed;
		} else {
			if (this.slideOffset >= 120) {
				return;
			}

			++this.slideSpeed;
			this.slideOffset += this.slideSpeed * this.slideSpeed;
		}

	}

	/**
	 * Each page slides a portrait in, blinks a second image over it, then shows a text box until
	 * introTimer reaches 50; pages 0 and 2 enter from the right and page 1 from the left.
	 */
	private void drawIntroStory(Graphics graphics) {
		graphics.drawImage(loadImage("introduce_di"), 0, 0, 0);
		switch (this.introPage) {
		case 0:
			graphics.drawImage(loadImage("man01"), 240 - this.introOffset, 10, 0);
			if (this.introReady) {
				if (this.introTimer < 9) {
					++this.introTimer;
					// For introTimer 1 to 9 the overlay shows on ticks not divisible by 3 (1, 2,
					// 4, 5, 7, 8) and the early return keeps the text box hidden.
					if (this.introTimer % 3 != 0) {
						graphics.drawImage(loadImage("man02"), 240 - this.introOffset, 10, 0);
					}

					return;
				}

				graphics.drawImage(loadImage("man_kuang"), 117, 155, 0);
				ImageCache.drawRegion(graphics, loadImage("man_txt"), 0, 0, 84, 99, 0, 135, 175);
				++this.introTimer;
				// The timer advances in the painter, so page timing counts paints; the box shows
				// for timer values 9 to 49, 41 frames, then the next page starts.
				if (this.introTimer >= 50) {
					this.introPage = 1;
					this.introOffset = 0;
					this.introTimer = 0;
					this.introReady = false;
				}
			}
			break;
		case 1:
			graphics.drawImage(loadImage("man03"), -loadImage("man03").getWidth() + this.introOffset, 10, 0);
			if (this.introReady) {
				if (this.introTimer < 9) {
					++this.introTimer;
					if (this.introTimer % 3 != 0) {
						graphics.drawImage(loadImage("man04"), -loadImage("man03").getWidth() + this.introOffset, 10, 0);
					}

					return;
				}

				graphics.drawImage(loadImage("man_kuang"), 6, 155, 0);
				ImageCache.drawRegion(graphics, loadImage("man_txt"), 86, 0, 81, 99, 0, 23, 175);
				++this.introTimer;
				if (this.introTimer >= 50) {
					this.introPage = 2;
					this.introOffset = 0;
					this.introTimer = 0;
					this.introReady = false;
				}
			}
			break;
		case 2:
			graphics.drawImage(loadImage("man05"), 240 - this.introOffset, 10, 0);
			if (this.introReady) {
				if (this.introTimer < 9) {
					++this.introTimer;
					if (this.introTimer % 3 != 0) {
						graphics.drawImage(loadImage("man06"), 240 - this.introOffset, 10, 0);
					}

					return;
				}

				graphics.drawImage(loadImage("man_kuang"), 117, 155, 0);
				ImageCache.drawRegion(graphics, loadImage("man_txt"), 168, 0, 82, 99, 0, 135, 175);
				++this.introTimer;
				// The last page's timed end opens the map with its music and resets the story
				// state for a later visit.
				if (this.introTimer >= 50) {
					this.setScreen((byte) 13);
					if (this.music.enabled) {
						this.music.play("/mapmove.mid", -1);
					}

					this.introPage = 0;
					this.introOffset = 0;
					this.introTimer = 0;
					this.introReady = false;
				}
			}
		}

	}

	/**
	 * Mask 3407647 skips to the next page and restarts its slide; skipping past the last page
	 * opens role selection (15) with optmap music, while the timed end in drawIntroStory goes to
	 * the map.
	 */
	private void handleStoryInput() {
		if (this.isKeyDown(3407647)) {
			++this.introPage;
			this.introOffset = 0;
			this.introTimer = 0;
			this.introReady = false;
			if (this.introPage > 2) {
				this.introPage = 0;
				this.introOffset = 0;
				this.introTimer = 0;
				this.introReady = false;
				this.mapX = 0;
				this.mapY = 0;
				this.cursorDX = 0;
				this.cursorDY = 0;
				this.nameRevealW = 0;
				this.nameRevealH = 0;
				this.mapIndex = 0;
				this.heroIndex = 0;
				this.setScreen((byte) 15);
				if (this.music.enabled) {
					this.music.play("/optmap.mid", -1);
				}
			}
		}

	}

	/**
	 * Slides the portrait 50 px per tick until the page's limit is passed: page 0 stops at 300 (x
	 * -60), page 1 at 300, page 2 at 250 (x -10); only then is introReady set.
	 */
	private void updateStory() {
		switch (this.introPage) {
		case 0:
			if (this.introOffset < 280) {
				this.introOffset += 50;
				return;
			}

			this.introReady = true;
			break;
		case 1:
			if (this.introOffset < 260) {
				this.introOffset += 50;
				return;
			}

			this.introReady = true;
			break;
		case 2:
			if (this.introOffset < 250) {
				this.introOffset += 50;
				return;
			}

			this.introReady = true;
		}

	}

	/**
	 * Draws the map at its scroll position, the flag marker, an arrival effect chosen by the
	 * visited flags, the map frame, a two-band name reveal, and the soft-key frames.
	 */
	private void drawMap(Graphics graphics) {
		graphics.drawImage(loadImage("map"), this.mapX, this.mapY, 0);
		// Pre-increment advances animTick on every paint, cycling the three flag frames.
		ImageCache.drawRegion(graphics, loadImage("qi"), loadImage("qi").getWidth() / 3 * (++this.animTick % 3), 0,
				loadImage("qi").getWidth() / 3, loadImage("qi").getHeight(), 0, 100 + this.cursorDX, 120 + this.cursorDY);
		if (this.moveFinished && this.arrivedX && this.arrivedY) {
			// visited is indexed by mapIndex + 9 * heroIndex, the same 27-entry layout as
			// endgameNames: both flags set draws ink, neither draws the top half of blood, exactly
			// one draws blood from source row 7.
			if (BoardScreen.visited[0][this.mapIndex + 9 * this.heroIndex] && BoardScreen.visited[1][this.mapIndex + 9 * this.heroIndex]) {
				// The first four arrival frames show only the left half of ink; after that both
				// halves are drawn.
				if (this.inkTick < 4) {
					ImageCache.drawRegion(graphics, loadImage("ink"), 0, 0, loadImage("ink").getWidth() / 2,
							loadImage("ink").getHeight(), 0, 100 + this.cursorDX + 15, 120 + this.cursorDY + 90);
					++this.inkTick;
				} else {
					ImageCache.drawRegion(graphics, loadImage("ink"), 0, 0, loadImage("ink").getWidth() / 2,
							loadImage("ink").getHeight(), 0, 100 + this.cursorDX + 15, 120 + this.cursorDY + 90);
					ImageCache.drawRegion(graphics, loadImage("ink"), loadImage("ink").getWidth() / 2, 0,
							loadImage("ink").getWidth() / 2, loadImage("ink").getHeight(), 0, 100 + this.cursorDX + 15, 120 + this.cursorDY + 94);
					// The cap keeps the byte counter from overflowing; past 4 its value no longer
					// changes the drawing.
					if (this.inkTick < 80) {
						++this.inkTick;
					}
				}
			} else if (!BoardScreen.visited[0][this.mapIndex + 9 * this.heroIndex] && !BoardScreen.visited[1][this.mapIndex + 9 * this.heroIndex]) {
				ImageCache.drawRegion(graphics, loadImage("blood"), 0, 0, loadImage("blood").getWidth(), loadImage("blood").getHeight() / 2, 0, 100 + this.cursorDX, 120 + this.cursorDY + 50);
			} else {
				ImageCache.drawRegion(graphics, loadImage("blood"), 0, 7, loadImage("blood").getWidth(), loadImage("blood").getHeight() / 2, 0, 100 + this.cursorDX, 120 + this.cursorDY + 50);
			}
		}

		graphics.drawImage(loadImage("mapKK"), 0, 0, 0);
		// The draw y steps 34 px per mapIndex, and the two clips cover 19 + 15 = 34 rows below one
		// fixed top, so one 34 px entry of the nine-entry mapName strip shows in two bands
		// revealed by nameRevealW and nameRevealH.
		if (this.moveFinished && this.arrivedX && this.arrivedY) {
			graphics.setClip(120 - loadImage("mapName").getWidth() / 2,
					320 - loadImage("mapName").getHeight() / 9 - 22, this.nameRevealW, 19);
			graphics.drawImage(loadImage("mapName"), 120 - loadImage("mapName").getWidth() / 2,
					320 - 34 * (this.mapIndex + 1) - 22, 0);
			graphics.setClip(120 - loadImage("mapName").getWidth() / 2,
					320 - loadImage("mapName").getHeight() / 9 - 22 + 19, this.nameRevealH, 15);
			graphics.drawImage(loadImage("mapName"), 120 - loadImage("mapName").getWidth() / 2,
					320 - 34 * (this.mapIndex + 1) - 22, 0);
		}

		// Clip reset before the frames, or they would be cut to the name band.
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(ImageCache.get("kuang"), 0, 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 0, 25, 13, 0, 12, 303);
		graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth(), 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 13, 25, 13, 0, 203, 303);
	}

	/**
	 * Reads keys only while the view is at rest; back-step masks 4100, 4096, 1025, 1024 move to
	 * the previous point, forward masks 16392, 16384, 65538, 65536 to the next, 8208, 8192,
	 * 1048576 open screen 12, and 2097152 returns to role selection.
	 */
	private void handleMapInput() {
		// The flags are cleared every frame at rest, which is harmless because updateMapScroll
		// runs after handleInput in the same pass and sets them again while nothing moves.
		if (this.moveFinished && this.arrivedX && this.arrivedY) {
			this.arrivedY = false;
			this.arrivedX = false;
			this.moveFinished = false;
			this.recalcMove = true;
			if (this.isKeyDown(4100) || this.isKeyDown(4096) || this.isKeyDown(1025) || this.isKeyDown(1024)) {
				// mapChoice goes back with wrap: from 0, (-1 + 9) % 9 = 8.
				mapChoice = (--mapChoice + 9) % 9;
				this.nameRevealW = 0;
				this.nameRevealH = 0;
				// mapIndex wraps from 0 to 8 by first taking the array length, 9, then
				// decrementing.
				this.mapIndex = this.mapIndex > 0 ? this.mapIndex : this.mapCoords.length;
				--this.mapIndex;
				this.recomputeCamera = true;
				this.inkTick = 0;
			} else if (!this.isKeyDown(16392) && !this.isKeyDown(16384) && !this.isKeyDown(65538) && !this.isKeyDown(65536)) {
				if (!this.isKeyDown(8208) && !this.isKeyDown(8192) && !this.isKeyDown(1048576)) {
					if (this.isKeyDown(2097152)) {
						this.introPage = 0;
						this.introOffset = 0;
						this.introTimer = 0;
						this.introReady = false;
						this.mapX = 0;
						this.mapY = 0;
						this.cursorDX = 0;
						this.cursorDY = 0;
						this.nameRevealW = 0;
						this.nameRevealH = 0;
						this.mapIndex = 0;
						if (this.music.enabled) {
							this.music.play("/optman.mid", -1);
						}

						this.setScreen((byte) 15);
					}
				} else {
					// Opening the setup panel clears the name reveal and fills the opponent text
					// for the current mapChoice at (20, 130), 200 by 110.
					this.nameRevealW = 0;
					this.nameRevealH = 0;
					this.opponentPanel.reset();
					this.screenShift = 0;
					this.setScreen((byte) 12);
					// opponentTexts has nine entries, so mapChoice must be 0 to 8 here.
					this.opponentPanel.setText(opponentTexts[mapChoice], 20, 130, 200, 110, 0);
					this.opponentPanel.font = ImageCache.textFont;
					this.inkTick = 0;
				}
			} else {
				// Forward step: 8 wraps to 0 for both mapChoice and mapIndex.
				mapChoice = ++mapChoice % 9;
				this.nameRevealW = 0;
				this.nameRevealH = 0;
				this.mapIndex = this.mapIndex < this.mapCoords.length - 1 ? (this.mapIndex + 1) : 0;
				this.recomputeCamera = true;
				this.inkTick = 0;
			}
		}

	}

	/**
	 * Per frame: grows the name reveal, computes and clamps the camera target, pans the map 10 px
	 * toward it on each axis, and eases the flag offset to the value for the current point,
	 * setting the three arrival flags when done.
	 */
	private void updateMapScroll() {
		if (this.nameRevealW < loadImage("mapName").getWidth()) {
			this.nameRevealW += 10;
		} else if (this.nameRevealH < loadImage("mapName").getWidth()) {
			this.nameRevealH += 10;
		}

		if (this.animTick > 120) {
			this.animTick = 0;
		}

		// Target that would put the point at screen centre (120, 160): cameraX = 120 - x and
		// cameraY = 160 - y; point 0 at (108, 316) gives 12 and -156.
		this.cameraX = 240 - this.mapCoords[this.mapIndex][0] - 120;
		this.cameraY = 320 - this.mapCoords[this.mapIndex][1] - 160;
		// Clamped so the map never shows past its edges: never positive, and never beyond where
		// its right or bottom edge meets the screen; point 0's cameraX 12 becomes 0, leaving that
		// point 12 px left of centre.
		if (this.cameraX > 0) {
			this.cameraX = 0;
		}

		if (this.cameraY > 0) {
			this.cameraY = 0;
		}

		if (this.cameraX - 240 <= -loadImage("map").getWidth()) {
			this.cameraX = -loadImage("map").getWidth() + 240;
		}

		if (this.cameraY - 320 <= -loadImage("map").getHeight()) {
			this.cameraY = -loadImage("map").getHeight() + 320;
		}

		// Direction is fixed once per new target, so later steps keep going one way until they
		// reach or pass the target.
		if (this.recomputeCamera) {
			if (this.mapX > this.cameraX) {
				this.panLeft = true;
			} else if (this.mapX < this.cameraX) {
				this.panLeft = false;
			}

			if (this.mapY > this.cameraY) {
				this.panUp = true;
			} else if (this.mapY < this.cameraY) {
				this.panUp = false;
			}

			this.recomputeCamera = false;
		}

		// Moves 10 px per frame and stops at the first step at or past the target, so it may pass
		// it by up to 9 px: from 0 toward -156 the map stops at -160.
		if (this.panLeft) {
			if (this.mapX > this.cameraX) {
				this.mapX -= 10;
			} else {
				this.arrivedX = true;
			}
		} else if (this.mapX < this.cameraX) {
			this.mapX += 10;
		} else {
			this.arrivedX = true;
		}

		if (this.panUp) {
			if (this.mapY > this.cameraY) {
				this.mapY -= 10;
			} else {
				this.arrivedY = true;
			}
		} else if (this.mapY < this.cameraY) {
			this.mapY += 10;
		} else {
			this.arrivedY = true;
		}

		// The flag offset eases 10 px per frame to a fixed value per point: back to (0, 0) for
		// points 0, 1, 2, 3 and 5, while 4, 7 and 8 move only cursorDY, to -80, 80 and 50, and 6
		// goes to (20, -20); moveFinished is set once it is reached.
		switch (this.mapIndex) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
			// Chooses once per move which side each offset returns to 0 from; an offset already at
			// 0 keeps the old choice.
			if (this.recalcMove) {
				if (this.cursorDX < 0) {
					this.decelX = false;
				} else if (this.cursorDX > 0) {
					this.decelX = true;
				}

				if (this.cursorDY < 0) {
					this.decelY = false;
				} else if (this.cursorDY > 0) {
					this.decelY = true;
				}

				this.recalcMove = false;
			}

			// Steps toward 0 from the chosen side: 20 becomes 10, then 0.
			this.cursorDX = this.decelX ? (this.cursorDX > 0 ? this.cursorDX - 10 : 0) : (this.cursorDX < 0 ? this.cursorDX + 10 : 0);
			this.cursorDY = this.decelY ? (this.cursorDY > 0 ? this.cursorDY - 10 : 0) : (this.cursorDY < 0 ? this.cursorDY + 10 : 0);
			if (this.cursorDX == 0 && this.cursorDY == 0) {
				this.moveFinished = true;
			}
			break;
		case 4:
			if (this.cursorDY > -80) {
				this.cursorDY -= 10;
			} else if (this.cursorDY < -80) {
				this.cursorDY += 10;
			} else {
				this.moveFinished = true;
			}
			break;
		case 6:
			if (this.cursorDX < 20) {
				this.cursorDX += 10;
			} else if (this.cursorDX > 20) {
				this.cursorDX -= 10;
			}

			if (this.cursorDY > -20) {
				this.cursorDY -= 10;
			} else if (this.cursorDY < -20) {
				this.cursorDY += 10;
			}

			if (this.cursorDX == 20 && this.cursorDY == -20) {
				this.moveFinished = true;
			}
			break;
		case 7:
			if (this.cursorDY < 80) {
				this.cursorDY += 10;
			} else if (this.cursorDY > 80) {
				this.cursorDY -= 10;
			} else {
				this.moveFinished = true;
			}
			break;
		case 8:
			if (this.cursorDY < 50) {
				this.cursorDY += 10;
			} else if (this.cursorDY > 50) {
				this.cursorDY -= 10;
			} else {
				this.moveFinished = true;
			}
		}

	}

	/**
	 * Draws a non-negative value right-aligned, its last digit at x and each earlier digit 7 px
	 * further left, each cut from the 7x10 cells of the num strip; 205 draws 5 at x, 0 at x - 7
	 * and 2 at x - 14.
	 */
	private static void drawNumber(Graphics graphics, int value, int x, int y) {
		int remaining = value;
		int digits = 0;

		// do-while so that 0 still counts as one digit.
		do {
			++digits;
		} while ((remaining /= 10) != 0);

		int rest = value;

		for(int index = 0; index < digits; ++index) {
			ImageCache.drawRegion(graphics, ImageCache.get("num"), 7 * (rest % 10), 0, 7, 10, 0, x - 7 * index, y);
			rest /= 10;
		}

	}

	/**
	 * Every element is offset by screenShift so the whole panel slides as one piece.
	 */
	private void drawBattleSetup(Graphics graphics) {
		this.drawBackgroundShifted(graphics);
		// roles is a grid of 57x56 portraits, three per row: mapChoice 4 is column 1, row 1,
		// source (57, 56).
		ImageCache.drawRegion(graphics, ImageCache.get("roles"), mapChoice % 3 * 57, mapChoice / 3 * 56, 57, 56, 0, 28 + this.screenShift, 37);
		ImageCache.drawRegion(graphics, ImageCache.get("leitai"), 0, 0, ImageCache.get("leitai").getWidth(), 14, 0, 28 + this.screenShift, 95);
		// Opponent banners, six 48 px rows per bjz sheet: mapChoice 0 to 5 use bjz0 and 6 to 8 use
		// bjz1, row mapChoice % 6.
		ImageCache.drawRegion(graphics, ImageCache.get("bjz" + mapChoice / 6), 0, 48 * (mapChoice % 6),
				ImageCache.get("bjz" + mapChoice / 6).getWidth(), 48, 0,
				(240 - ImageCache.get("bjz" + mapChoice / 6).getWidth()) / 2 + this.screenShift, 111);
		ImageCache.drawRegion(graphics, ImageCache.get("leitai"), 0, 14, ImageCache.get("leitai").getWidth(), 13, 0, 28 + this.screenShift, 166);
		graphics.drawImage(ImageCache.get("tiaozl"), 83 + this.screenShift, 168, 0);
		ImageCache.drawRegion(graphics, ImageCache.get("leitai"), 0, 27, ImageCache.get("leitai").getWidth(), 14, 0, 28 + this.screenShift, 183);
		// Arena label for the hero's sheet, cut from a 53x14 grid laid out like roles.
		ImageCache.drawRegion(graphics, ImageCache.get("ltz" + this.heroIndex),
				mapChoice % 3 * 53, mapChoice / 3 * 14, 53, 14, 0, 61 + this.screenShift, 183);
		graphics.drawImage(ImageCache.get("xc"), (240 - ImageCache.get("xc").getWidth()) / 2 + this.screenShift, 199, 0);
		graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth() + this.screenShift, 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 13, 25, 13, 0, 203 + this.screenShift, 303);
		// Two record values for mapChoice, right-aligned at x 129 and 195 when screenShift is 0.
		drawNumber(graphics, SaveData.getRecord(mapChoice)[0], 83 + this.screenShift + 46, 169);
		drawNumber(graphics, SaveData.getRecord(mapChoice)[1], 83 + this.screenShift + 112, 169);
	}

	/**
	 * Mode menu with two options and a flag marker; menuToggle 0 puts it at y 143 and 1 at y 167.
	 */
	private void drawModeMenu(Graphics graphics) {
		graphics.setColor(7995394);
		graphics.fillRect(0, 0, 240, 320);
		ImageCache.drawRegion(graphics, ImageCache.get("qpbg"), 0, 0, 240, 320, 0, 0, 0);
		ImageCache.drawRegion(graphics, ImageCache.get("qihun"), 0, 0, 192, 59, 0, 24, 30);
		ImageCache.drawRegion(graphics, ImageCache.get("moshi"), 0, 0, 75, 12, 0, 80, 167);
		ImageCache.drawRegion(graphics, ImageCache.get("moshi"), 0, 12, 75, 12, 0, 80, 143);
		ImageCache.drawRegion(graphics, ImageCache.get("flag"), 0, 0, 14, 12, 0, 60, 143 + this.menuToggle * 24);
		ImageCache.drawRegion(graphics, ImageCache.get("qq"), 0, 0, 240, 26, 0, 0, 294);
	}

	/**
	 * Options screen for screen 8: rows are 30 px apart from y 65, the first row's label depends
	 * on hardMode, the level row is dropped in hard mode, and three numbered rows follow the
	 * handicap row.
	 */
	private void drawOptions(Graphics graphics) {
		ImageCache.drawRegion(graphics, loadImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
		graphics.drawImage(ImageCache.get("kuang2"), (240 - ImageCache.get("kuang2").getWidth()) / 2, 33, 0);
		// The new-game title uses the top half of new; plain settings draw new1 whole.
		if (this.newGameFlag == 1) {
			ImageCache.drawRegion(graphics, loadImage("new"), 0, 0, loadImage("new").getWidth(), loadImage("new").getHeight() / 2, 0,
					120 - loadImage("new").getWidth() / 2, 38);
		} else {
			ImageCache.drawRegion(graphics, loadImage("new1"), 0, 0, loadImage("new1").getWidth(), loadImage("new1").getHeight(), 0,
					120 - loadImage("new1").getWidth() / 2, 38);
		}

		graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth(), 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 13, 25, 13, 0, 203, 303);
		graphics.drawImage(ImageCache.get("kuang"), 0, 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 0, 25, 13, 0, 12, 303);
		// The arrows bob outward by cursorFrame / 2, 0 to 3 px; cursorBlink climbs to 10 and is
		// reset on each row move, so the highlight widens through three cuts after each move and
		// then holds the widest.
		++this.cursorFrame;
		if (this.cursorFrame >= 8) {
			this.cursorFrame = 0;
		}

		if (this.cursorBlink < 10) {
			++this.cursorBlink;
		}

		// the level row is hidden in hard mode, so later rows move up by one
		int row = this.optionIndex;
		if (hardMode && this.optionIndex > 3) {
			--row;
		}

		// cursorBlink 0-1 uses the 52 px cut, 2-3 the 101 px cut, 4 and up the 173 px cut.
		if (this.cursorBlink / 2 < 1) {
			ImageCache.drawRegion(graphics, ImageCache.get("option2"), 0, 0, 52, 30, 0, 34, 60 + 30 * row);
		} else if (this.cursorBlink / 2 < 2) {
			ImageCache.drawRegion(graphics, ImageCache.get("option2"), 52, 0, 101, 30, 0, 34, 60 + 30 * row);
		} else {
			ImageCache.drawRegion(graphics, ImageCache.get("option2"), 153, 0, 173, 30, 0, 34, 60 + 30 * row);
		}

		graphics.drawImage(loadImage("option1"), 137 - this.cursorFrame / 2, 65 + 30 * row, 0);
		graphics.drawImage(loadImage("option"), 197 + this.cursorFrame / 2, 65 + 30 * row, 0);
		// Hard mode uses its own label and 14 px value rows starting at y 246.
		if (hardMode) {
			ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 231, 57, 15, 0, 43, 65);
			ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 246 + 14 * this.optionValues[0], 57, 14, 0, 140, 65);
		} else {
			ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 0, 57, 15, 0, 43, 65);
			// Value v comes from source y 13 * (v + 1) + 2: 15 for v 0 and 28 for v 1.
			ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 13 * (this.optionValues[0] + 1) + 2, 57, 13, 0, 140, 65);
		}

		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 162, 57, 15, 0, 43, 95);
		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 156 + 13 * (this.optionValues[1] + 1) + 8, 57, 13, 0, 140, 95);
		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 216, 57, 15, 0, 43, 125);
		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 156 + 13 * (this.optionValues[2] + 1) + 8, 57, 13, 0, 140, 125);
		// The handicap row moves up to row 3 when the level row is hidden.
		int handicapRow = 4;
		if (!hardMode) {
			ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 108, 57, 15, 0, 43, 155);
			ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 104 + 13 * (this.optionValues[3] + 1) + 6, 57, 13, 0, 140, 155);
		} else {
			handicapRow = 3;
		}

		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 41, 57, 15, 0, 43, 65 + handicapRow * 30);
		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 45 + 13 * (this.optionValues[4] + 1) - 2, 57, 13, 0, 140, 65 + handicapRow * 30);
		// The three numbered rows are drawn below the handicap row whatever handicapMode is; each
		// number is the frame of num picked by the matching optionLevel value.
		graphics.drawImage(ImageCache.get("rr"), 74, 65 + (handicapRow + 1) * 30 - 2 - 6, 0);
		graphics.drawImage(ImageCache.get("rn"), 74, 65 + (handicapRow + 2) * 30 - 2 - 6, 0);
		graphics.drawImage(ImageCache.get("rc"), 74, 65 + (handicapRow + 3) * 30 - 2 - 6, 0);
		graphics.drawImage(ImageCache.get("ca"), 110, 65 + (handicapRow + 1) * 30 + 2, 0);
		graphics.drawImage(ImageCache.get("ca"), 110, 65 + (handicapRow + 2) * 30 + 2, 0);
		graphics.drawImage(ImageCache.get("ca"), 110, 65 + (handicapRow + 3) * 30 + 2, 0);
		ImageCache.drawFrame(graphics, ImageCache.get("num"), 7, 10, 0, this.optionLevelA, 158, 65 + (handicapRow + 1) * 30 + 2);
		ImageCache.drawFrame(graphics, ImageCache.get("num"), 7, 10, 0, this.optionLevelB, 158, 65 + (handicapRow + 2) * 30 + 2);
		ImageCache.drawFrame(graphics, ImageCache.get("num"), 7, 10, 0, this.optionLevelC, 158, 65 + (handicapRow + 3) * 30 + 2);
	}

	/**
	 * Help page on screen 5; menuSel 0 hides the left arrow and 1 hides the right one.
	 */
	private void drawHelp(Graphics graphics) {
		this.drawBackground(graphics);
		graphics.drawImage(ImageCache.get("kuang2"), (240 - ImageCache.get("kuang2").getWidth()) / 2, 33, 0);
		graphics.drawImage(ImageCache.get("help"), (240 - ImageCache.get("help").getWidth()) / 2 + 3, 29, 0);
		graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth(), 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 13, 25, 13, 0, 203, 303);
		if (this.menuSel != 0) {
			graphics.drawImage(ImageCache.get("option1"), 120 - ImageCache.get("option1").getWidth() - 10,
					320 - ImageCache.get("option1").getHeight() - 3, 0);
		}

		if (this.menuSel != 1) {
			graphics.drawImage(ImageCache.get("option"), 130, 320 - ImageCache.get("option1").getHeight() - 3, 0);
		}

	}

	/**
	 * About page with the same frame and arrow rules as drawHelp.
	 */
	private void drawAbout(Graphics graphics) {
		this.drawBackground(graphics);
		graphics.drawImage(ImageCache.get("kuang2"), (240 - ImageCache.get("kuang2").getWidth()) / 2, 33, 0);
		graphics.drawImage(ImageCache.get("about"), (240 - ImageCache.get("about").getWidth()) / 2, 21, 0);
		graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth(), 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 13, 25, 13, 0, 203, 303);
		if (this.menuSel != 0) {
			graphics.drawImage(ImageCache.get("option1"), 120 - ImageCache.get("option1").getWidth() - 10,
					320 - ImageCache.get("option1").getHeight() - 3, 0);
		}

		if (this.menuSel != 1) {
			graphics.drawImage(ImageCache.get("option"), 130, 320 - ImageCache.get("option1").getHeight() - 3, 0);
		}

	}

	/**
	 * Seven entries: xcd and dcd each hold seven equal rows, one per entry; unselected entries
	 * draw at y 96 + 26 * index, the selected one from dcd 4 px higher with an animated frame
	 * behind it.
	 */
	private void drawMainMenu(Graphics graphics) {
		graphics.drawImage(loadImage("logo0"), 0, 0, 0);
		graphics.drawImage(loadImage("tiao"), 0, 0, 0);
		ImageCache.drawRegion(graphics, loadImage("tm"), 0, 0, loadImage("tm").getWidth(), loadImage("tm").getHeight(), 0, 4, 20);

		for(int index = 0; index < 7; ++index) {
			Image image;
			int srcY;
			int srcW;
			int srcH;
			int dstX;
			int dstY;
			if (this.mainMenuIndex != index) {
				image = loadImage("xcd");
				srcY = index * (loadImage("xcd").getHeight() / 7);
				srcW = loadImage("xcd").getWidth();
				srcH = loadImage("xcd").getHeight() / 7;
				dstX = 120 - loadImage("xcd").getWidth() / 2;
				dstY = 96;
			} else {
				int frameSrcY;
				int frameSrcW;
				int frameX;
				// blinkPhase is reset to 0 on each move and advanced by these tests: the first
				// frame draws at x 216, the second reaches 3 and draws at 176, the third reaches 5
				// and draws at 136, and from the fourth on the full 129 px frame sits at 56.
				if (++this.blinkPhase < 2) {
					ImageCache.drawRegion(graphics, loadImage("kk"), 0, 0, 129, 29, 0, 56, 92 + index * 26);
					ImageCache.drawRegion(graphics, loadImage("kk"), 0, 58, 64, 29, 0, -40, 92 + index * 26);
					frameSrcY = 58;
					frameSrcW = 64;
					frameX = 216;
				} else if (++this.blinkPhase < 4) {
					ImageCache.drawRegion(graphics, loadImage("kk"), 0, 0, 129, 29, 0, 56, 92 + index * 26);
					ImageCache.drawRegion(graphics, loadImage("kk"), 0, 58, 64, 29, 0, 0, 92 + index * 26);
					frameSrcY = 58;
					frameSrcW = 64;
					frameX = 176;
				} else if (++this.blinkPhase < 6) {
					ImageCache.drawRegion(graphics, loadImage("kk"), 0, 0, 129, 29, 0, 56, 92 + index * 26);
					ImageCache.drawRegion(graphics, loadImage("kk"), 0, 58, 64, 29, 0, 40, 92 + index * 26);
					frameSrcY = 58;
					frameSrcW = 64;
					frameX = 136;
				} else {
					frameSrcY = 29;
					frameSrcW = 129;
					frameX = 56;
				}

				ImageCache.drawRegion(graphics, loadImage("kk"), 0, frameSrcY, frameSrcW, 29, 0, frameX, 92 + index * 26);
				image = loadImage("dcd");
				srcY = index * loadImage("dcd").getHeight() / 7;
				srcW = loadImage("dcd").getWidth();
				srcH = loadImage("dcd").getHeight() / 7;
				dstX = 120 - loadImage("dcd").getWidth() / 2;
				dstY = 92;
			}

			ImageCache.drawRegion(graphics, image, 0, srcY, srcW, srcH, 0, dstX, dstY + index * 26);
		}

		this.scrollX += 8;
		if (this.scrollX >= 240) {
			this.scrollX = 0;
		}

		graphics.drawImage(loadImage("yun0"), 0 - this.scrollX, 320 - loadImage("yun0").getHeight(), 0);
		graphics.drawImage(loadImage("yun1"), 0 + this.scrollX, 320 - loadImage("yun1").getHeight(), 0);
		graphics.drawImage(loadImage("yun0"), 240 - this.scrollX, 320 - loadImage("yun0").getHeight(), 0);
		graphics.drawImage(loadImage("yun1"), -240 + this.scrollX, 320 - loadImage("yun1").getHeight(), 0);
	}

	/**
	 * Stills chosen by logoTick: the bar drops to y 72 by tick 4, the two title parts slide in
	 * over ticks 7 to 15, and from 16 they rest while ry blinks; updateState caps logoTick at 40,
	 * so the last stage holds.
	 */
	private void drawSplash(Graphics graphics) {
		ImageCache.drawRegion(graphics, loadImage("logo0"), 0, 0, 240, 320, 0, 0, 0);
		if (this.logoTick < 2) {
			graphics.drawImage(loadImage("tiao"), 0, 0, 0);
		} else if (this.logoTick < 4) {
			graphics.drawImage(loadImage("tiao"), 0, 16, 0);
		} else if (this.logoTick < 7) {
			graphics.drawImage(loadImage("tiao"), 0, 72, 0);
		} else if (this.logoTick < 10) {
			graphics.drawImage(loadImage("tiao"), 0, 72, 0);
			ImageCache.drawRegion(graphics, loadImage("tm"), 0, 0, 166, 24, 0, -110, 93);
			ImageCache.drawRegion(graphics, loadImage("tm"), 32, 24, 208, 42, 0, 190, 125);
		} else if (this.logoTick < 13) {
			graphics.drawImage(loadImage("tiao"), 0, 72, 0);
			ImageCache.drawRegion(graphics, loadImage("tm"), 0, 0, 166, 24, 0, -80, 93);
			ImageCache.drawRegion(graphics, loadImage("tm"), 32, 24, 208, 42, 0, 140, 125);
		} else if (this.logoTick < 16) {
			graphics.drawImage(loadImage("tiao"), 0, 72, 0);
			ImageCache.drawRegion(graphics, loadImage("tm"), 0, 0, 166, 24, 0, -50, 93);
			ImageCache.drawRegion(graphics, loadImage("tm"), 32, 24, 208, 42, 0, 90, 125);
		} else if (this.logoTick < 47) {
			graphics.drawImage(loadImage("tiao"), 0, 72, 0);
			ImageCache.drawRegion(graphics, loadImage("tm"), 0, 0, 166, 24, 0, 5, 93);
			ImageCache.drawRegion(graphics, loadImage("tm"), 32, 24, 208, 42, 0, 32, 125);
			// scrollX only takes multiples of 8 below 240, so ry is hidden at 0, 80 and 160, 3
			// frames in 30.
			if (this.scrollX % 80 != 0) {
				graphics.drawImage(loadImage("ry"), 240 - loadImage("ry").getWidth() >> 1, 190, 0);
			}
		}

		this.scrollX += 8;
		if (this.scrollX >= 240) {
			this.scrollX = 0;
		}

		graphics.drawImage(loadImage("yun0"), 0 - this.scrollX, 320 - loadImage("yun0").getHeight(), 0);
		graphics.drawImage(loadImage("yun1"), 0 + this.scrollX, 320 - loadImage("yun1").getHeight(), 0);
		graphics.drawImage(loadImage("yun0"), 240 - this.scrollX, 320 - loadImage("yun0").getHeight(), 0);
		graphics.drawImage(loadImage("yun1"), -240 + this.scrollX, 320 - loadImage("yun1").getHeight(), 0);
	}

	/**
	 * Sound and animation options shown first after start-up, two rows 60 px apart from y 105.
	 */
	private void drawOptionsMenu(Graphics graphics) {
		ImageCache.drawRegion(graphics, loadImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
		++this.cursorFrame;
		if (this.cursorFrame >= 8) {
			this.cursorFrame = 0;
		}

		if (this.cursorBlink < 10) {
			++this.cursorBlink;
		}

		if (this.cursorBlink / 2 < 1) {
			ImageCache.drawRegion(graphics, ImageCache.get("option2"), 0, 0, 52, 30, 0, 34, 105 + 60 * this.optionIndex);
		} else if (this.cursorBlink / 2 < 2) {
			ImageCache.drawRegion(graphics, ImageCache.get("option2"), 52, 0, 101, 30, 0, 34, 105 + 60 * this.optionIndex);
		} else {
			ImageCache.drawRegion(graphics, ImageCache.get("option2"), 153, 0, 173, 30, 0, 34, 105 + 60 * this.optionIndex);
		}

		graphics.drawImage(loadImage("option1"), 137 - this.cursorFrame / 2, 110 + 60 * this.optionIndex, 0);
		graphics.drawImage(loadImage("option"), 197 + this.cursorFrame / 2, 110 + 60 * this.optionIndex, 0);
		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 162, 57, 15, 0, 43, 110);
		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 156 + 13 * (this.optionValues[1] + 1) + 8, 57, 13, 0, 140, 110);
		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 216, 57, 15, 0, 43, 170);
		ImageCache.drawRegion(graphics, ImageCache.get("choice"), 0, 156 + 13 * (this.optionValues[2] + 1) + 8, 57, 13, 0, 140, 170);
		graphics.drawImage(ImageCache.get("kuang"), 0, 320 - ImageCache.get("kuang").getHeight(), 0);
		ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 0, 25, 13, 0, 12, 303);
	}

	/**
	 * Two rows wrap by modulo 2; masks 4100 and 16392 both flip the current row, music or
	 * animations, and keep optionValues in step; 1048576 moves on to the intro, playing back.mid
	 * if music is on.
	 */
	private void handleOptions() {
		if (this.isKeyDown(65538)) {
			this.optionIndex = ++this.optionIndex % 2;
			this.cursorBlink = 0;
			switch (this.optionIndex) {
			case 0:
				this.optionValues[1] = this.music.enabled ? 0 : 1;
				break;
			case 1:
				this.optionValues[2] = this.animationsOn ? 0 : 1;
			}
		} else if (this.isKeyDown(1025)) {
			this.cursorBlink = 0;
			this.optionIndex = (--this.optionIndex + 2) % 2;
			switch (this.optionIndex) {
			case 0:
				this.optionValues[1] = this.music.enabled ? 0 : 1;
				break;
			case 1:
				this.optionValues[2] = this.animationsOn ? 0 : 1;
			}
		} else if (this.isKeyDown(4100)) {
			switch (this.optionIndex) {
			case 0:
				this.music.enabled = !this.music.enabled;
				this.optionValues[1] = this.music.enabled ? 0 : 1;
				break;
			case 1:
				this.animationsOn = !this.animationsOn;
				this.optionValues[2] = this.animationsOn ? 0 : 1;
			}
		} else if (this.isKeyDown(16392)) {
			switch (this.optionIndex) {
			case 0:
				this.music.enabled = !this.music.enabled;
				this.optionValues[1] = this.music.enabled ? 0 : 1;
				break;
			case 1:
				this.animationsOn = !this.animationsOn;
				this.optionValues[2] = this.animationsOn ? 0 : 1;
			}
		}

		if (this.isKeyDown(1048576)) {
			System.out.println(this.music.enabled);
			if (this.music.enabled) {
				this.music.play("/back.mid", -1);
			}

			this.setScreen((byte) 17);
		}

	}

	/**
	 * Frame loop: input, key latch, state update, synchronous repaint, then sleep for the rest of
	 * 80 ms; it ends when running is cleared, then images are released and the midlet is told to
	 * quit.
	 */
	public final void run() {
		while(this.running) {
			try {
				long frameStart = System.currentTimeMillis();
				// handleInput runs before updateKeys, so it acts on the presses latched in the
				// previous pass, and that latch is replaced right after.
				this.handleInput();
				this.updateKeys();
				this.updateState();
				this.repaint();
				this.serviceRepaints();
				// 307200 bytes is 300 KB of free heap; below that a collection is requested before
				// sleeping.
				if (Runtime.getRuntime().freeMemory() < 307200L) {
					System.gc();
				}

				this.lastFrameTime = System.currentTimeMillis();
				// An 80 ms budget is about 12.5 frames a second; a frame that overruns starts the
				// next one at once.
				if (frameStart + 80L > this.lastFrameTime) {
					Thread.sleep(frameStart + 80L - this.lastFrameTime);
				}
			} catch (InterruptedException error) {
				ImageCache.logError(error);
			}
		}

		releaseResources();
		this.midlet.quit();
	}

	/**
	 * Per-frame logic for screens whose state moves without input; the others change only in
	 * handleInput.
	 */
	private void updateState() {
		switch (this.screenState) {
		case 1:
			if (this.logoTick < 40) {
				++this.logoTick;
			}
			break;
		case 2:
			// The two logo screens each last 20 ticks and chain 2 to 11 to 16, resetting logoTick
			// for the next.
			++this.logoTick;
			if (this.logoTick >= 20) {
				this.setScreen((byte) 11);
				this.logoTick = 0;
				return;
			}
			break;
		case 11:
			++this.logoTick;
			if (this.logoTick >= 20) {
				this.setScreen((byte) 16);
				this.logoTick = 0;
				return;
			}
			break;
		case 13:
			this.updateMapScroll();
			return;
		case 14:
			this.updateStory();
			return;
		case 15:
			this.updateSlide();
			return;
		case 17:
			this.updateIntro();
			return;
		case 99:
			// Slides the setup panel out: from step 0 the shift goes -120, -132, ... down to -240
			// at step 10, and the step then resets to 0; on first use the step starts at -5, so
			// the slide begins at -60 and takes 16 frames; a shift already at -240 just keeps the
			// step at 0.
			if (this.transitionStep < 11 && this.screenShift > -240) {
				this.screenShift = -120 - 12 * this.transitionStep;
				this.transitionStep++;
			} else {
				this.transitionStep = 0;
			}
			break;
		case 100:
			this.running = false;
		}

	}

	private static void releaseResources() {
		ImageCache.clear();
	}

	/**
	 * Restores the snapshot taken by main menu entries 0 and 2, used when back cancels a new game;
	 * entry 4, music, is restored by the caller.
	 */
	public final void loadSettings() {
		this.playerFirst = this.savedValues[0] == 1;
		this.handicapMode = this.savedValues[1];
		this.animationsOn = this.savedValues[2] == 0;
		this.aiLevel = this.savedValues[3];
		this.optionLevelA = this.savedValues[5];
		this.optionLevelB = this.savedValues[6];
		this.optionLevelC = this.savedValues[7];
	}

	private void handleInput() {
		switch (this.screenState) {
		case 1:
			// The splash accepts mask 3407647 only after tick 16, once its final still shows.
			if (this.isKeyDown(3407647) && this.logoTick > 16) {
				this.logoTick = 0;
				this.setScreen((byte) 3);
				this.initScreenOffset();
				return;
			}
			break;
		case 3:
			if (this.isKeyDown(1056784)) {
				this.blinkPhase = 0;
				// Unless getStatus returns 103, the first four entries open the SMS screen at step
				// 0 instead of their own screens.
				if (ResultCalculator.getStatus() != 103 && (this.mainMenuIndex == 0 || this.mainMenuIndex == 1
						|| this.mainMenuIndex == 2 || this.mainMenuIndex == 3)) {
					this.smsStep = 0;
					this.setScreen((byte) 7);
					return;
				}

				switch (this.mainMenuIndex) {
				case 0:
					storyMode = false;
					this.optionIndex = 0;
					this.newGameFlag = 1;
					// Snapshot for a cancel: handicapMode, aiLevel and the three levels are zeroed
					// in the same assignments, so they are saved as 0, while playerFirst is saved
					// before it is cleared below.
					this.savedValues[0] = this.playerFirst ? 1 : 0;
					this.savedValues[1] = this.handicapMode = 0;
					this.savedValues[2] = this.animationsOn ? 0 : 1;
					this.savedValues[3] = this.aiLevel = 0;
					this.savedValues[4] = this.music.enabled ? 0 : 1;
					this.savedValues[5] = this.optionLevelA = 0;
					this.savedValues[6] = this.optionLevelB = 0;
					this.savedValues[7] = this.optionLevelC = 0;
					this.optionValues[0] = 0;
					this.playerFirst = false;
					this.optionValues[1] = this.music.enabled ? 0 : 1;
					this.optionValues[2] = this.animationsOn ? 0 : 1;
					this.optionValues[3] = this.aiLevel = 0;
					this.optionValues[4] = this.handicapMode = 0;
					this.optionValues[5] = this.optionLevelA = 0;
					this.optionValues[6] = this.optionLevelB = 0;
					this.optionValues[7] = this.optionLevelC = 0;
					hardMode = false;
					this.gameLoaded = false;
					this.setScreen((byte) 8);
					break;
				case 1:
					// Story path: the intro pages come first, and mapChoice starts at 0.
					storyMode = true;
					hardMode = false;
					this.gameLoaded = false;
					this.setScreen((byte) 14);
					mapChoice = 0;
					if (this.music.enabled) {
						this.music.play("/optman.mid", -1);
					}
					break;
				case 2:
					// Same setup as entry 0 but with hardMode on, which hides the level row and
					// skips it on screen 8.
					storyMode = false;
					this.optionIndex = 0;
					this.newGameFlag = 1;
					this.savedValues[0] = this.playerFirst ? 1 : 0;
					this.savedValues[1] = this.handicapMode = 0;
					this.savedValues[2] = this.animationsOn ? 0 : 1;
					this.savedValues[3] = this.aiLevel = 0;
					this.savedValues[4] = this.music.enabled ? 0 : 1;
					this.savedValues[5] = this.optionLevelA = 0;
					this.savedValues[6] = this.optionLevelB = 0;
					this.savedValues[7] = this.optionLevelC = 0;
					this.optionValues[0] = 0;
					this.playerFirst = false;
					this.optionValues[1] = this.music.enabled ? 0 : 1;
					this.optionValues[2] = this.animationsOn ? 0 : 1;
					this.optionValues[3] = this.aiLevel = 0;
					this.optionValues[4] = this.handicapMode = 0;
					this.optionValues[5] = this.optionLevelA = 0;
					this.optionValues[6] = this.optionLevelB = 0;
					this.optionValues[7] = this.optionLevelC = 0;
					hardMode = true;
					this.gameLoaded = false;
					this.setScreen((byte) 8);
					break;
				case 3:
					// Slot data is read fresh from storage before the save menu is drawn.
					this.saveData.loadSlots();
					this.setScreen((byte) 19);
					break;
				case 4:
					// Settings only: newGameFlag 0 makes confirm and back save the settings
					// instead of starting a game; no snapshot is taken.
					this.newGameFlag = 0;
					this.optionIndex = 0;
					this.optionValues[0] = this.playerFirst ? 1 : 0;
					this.optionValues[1] = this.music.enabled ? 0 : 1;
					this.optionValues[2] = this.animationsOn ? 0 : 1;
					this.optionValues[3] = this.aiLevel = 0;
					this.optionValues[4] = this.handicapMode = 0;
					this.setScreen((byte) 8);
					break;
				case 5:
					// Help text goes into helpPanel at (20, 60), 200 by 222.
					this.helpPanel.setText("2\u952e:\u2191   4\u952e:\u2190 \n6\u952e:\u2192    8\u952e:\u2193 \n5\u952e:\u786e\u5b9a \n\u5bfc\u822a\u952e:\u2191\u2193\u2190 \u2192\n\u4e2d\u952e:\u786e\u5b9a \n\u5de6\u8f6f\u952e:\u83dc\u5355/\u786e\u5b9a \n\u53f3\u8f6f\u952e:\u8fd4\u56de",
							20, 60, 200, 222, 5);
					this.helpPanel.font = ImageCache.textFont;
					this.setScreen((byte) 5);
					break;
				case 6:
					this.running = false;
				}

				this.mainMenuIndex = 0;
				return;
			}

			if (this.isKeyDown(1025)) {
				// Adding 7 keeps the wrap non-negative: entry 0 moving back gives 6.
				this.mainMenuIndex = (--this.mainMenuIndex + 7) % 7;
				this.blinkPhase = 0;
				return;
			}

			if (this.isKeyDown(65538)) {
				this.mainMenuIndex = ++this.mainMenuIndex % 7;
				this.blinkPhase = 0;
				return;
			}
			break;
		case 5:
			if (this.isKeyDown(2097152)) {
				this.setScreen((byte) 3);
				return;
			}

			// 20492 is 4100 | 16392, so either side key flips menuSel.
			if (this.isKeyDown(20492)) {
				++this.menuSel;
				this.menuSel %= 2;
			}
			break;
		case 6:
			if (this.isKeyDown(2097152)) {
				this.setScreen((byte) 3);
				return;
			}
			break;
		case 7:
			subSwitch:
			switch (this.screenSub) {
			// While sending, confirm starts another worker the same way as on the offer page.
			case 40:
				if (this.isKeyDown(1048576)) {
					this.screenSub = 40;
					(new Thread() {
						public final ChessCanvas canvas;

						{
							canvas = ChessCanvas.this;
						}

						public final void run() {
							ChessCanvas.finishSetup(canvas);
						}
					}).start();
				}
				return;
			case 41:
				if (this.isKeyDown(1048576)) {
					this.screenSub = 40;
					(new Thread() {
						public final ChessCanvas canvas;

						{
							canvas = ChessCanvas.this;
						}

						public final void run() {
							ChessCanvas.finishSetup(canvas);
						}
					}).start();
				} else if (this.isKeyDown(2097152)) {
					// Back from the unlock offer returns to the main menu, from an item offer to
					// returnScreen.
					switch (this.smsStep) {
					case 0:
						this.setScreen((byte) 3);
						return;
					case 1:
					case 2:
					case 3:
						this.setScreen(this.returnScreen);
					}
				}
				return;
			case 42:
				// Confirm on the failure page goes to the screen ResultCalculator names and leaves
				// screenSub at 43.
				if (this.isKeyDown(1048576)) {
					this.screenSub = 43;
					this.setScreen(ResultCalculator.returnScreen);
				}

				// break leaves the sub-state switch so screenSub is reset to 41 below.
				if (this.isKeyDown(2097152)) {
					break;
				}
				return;
			case 43:
				if (this.isKeyDown(2097152)) {
					break;
				}
				return;
			case 44:
				if (this.isKeyDown(2097152)) {
					break;
				}
				return;
			case 45:
				if (this.isKeyDown(2097152)) {
					// On success, back sets the flag for the bought item and saves purchases; step
					// 0 and unknown steps skip the save, and every path resets screenSub to 41.
					switch (this.smsStep) {
					case 0:
						this.setScreen((byte) 3);
						break subSwitch;
					case 1:
						this.setScreen(this.returnScreen);
						cardOneBought = 1;
						break;
					case 2:
						this.setScreen(this.returnScreen);
						cardTwoBought = 1;
						break;
					case 3:
						this.setScreen(this.returnScreen);
						cardThreeBought = 1;
						break;
					default:
						break subSwitch;
					}

					SaveData.savePurchases();
					break;
				}
				return;
			default:
				return;
			}

			// Every back press on pages 42 to 45 lands here, ready for the next offer.
			this.screenSub = 41;
			break;
		case 8:
			if (this.isKeyDown(65538)) {
				// Five rows normally, eight when handicapMode 2 opens the level rows.
				int optionCount = this.handicapMode == 2 ? 8 : 5;
				this.cursorBlink = 0;
				this.optionIndex = ++this.optionIndex % optionCount;
				// Hard mode skips the hidden row 3: moving forward from 2 lands on 4, moving back
				// from 4 lands on 2.
				if (hardMode && this.optionIndex == 3) {
					++this.optionIndex;
				}

				// Rows 0 to 4 reload their shown value from the live field, and the switch below
				// writes it back unchanged; rows 5 to 7 copy their shown value into the level
				// field.
				if (this.optionIndex == 0) {
					this.optionValues[0] = this.playerFirst ? 1 : 0;
				} else if (this.optionIndex == 1) {
					this.optionValues[1] = this.music.enabled ? 0 : 1;
				} else if (this.optionIndex == 2) {
					this.optionValues[2] = this.animationsOn ? 0 : 1;
				} else if (this.optionIndex == 3) {
					this.optionValues[3] = this.aiLevel;
				} else if (this.optionIndex == 4) {
					this.optionValues[4] = this.handicapMode;
				}

				switch (this.optionIndex) {
				case 0:
					this.playerFirst = this.optionValues[0] != 0;
					return;
				case 1:
				default:
					return;
				case 2:
					this.animationsOn = this.optionValues[2] == 0;
					return;
				case 3:
					this.aiLevel = this.optionValues[3];
					return;
				case 4:
					this.handicapMode = this.optionValues[4];
					return;
				case 5:
					this.optionLevelA = this.optionValues[5];
					return;
				case 6:
					this.optionLevelB = this.optionValues[6];
					return;
				case 7:
					this.optionLevelC = this.optionValues[7];
					return;
				}
			}

			if (this.isKeyDown(1025)) {
				int optionCount = this.handicapMode == 2 ? 8 : 5;
				this.cursorBlink = 0;
				this.optionIndex = (--this.optionIndex + optionCount) % optionCount;
				if (hardMode && this.optionIndex == 3) {
					--this.optionIndex;
				}

				if (this.optionIndex == 0) {
					this.optionValues[0] = this.playerFirst ? 1 : 0;
				} else if (this.optionIndex == 1) {
					this.optionValues[1] = this.music.enabled ? 0 : 1;
				} else if (this.optionIndex == 2) {
					this.optionValues[2] = this.animationsOn ? 0 : 1;
				} else if (this.optionIndex == 3) {
					this.optionValues[3] = this.aiLevel;
				} else if (this.optionIndex == 4) {
					this.optionValues[4] = this.handicapMode;
				}

				switch (this.optionIndex) {
				case 0:
					this.playerFirst = this.optionValues[0] != 0;
					return;
				case 1:
				default:
					return;
				case 2:
					this.animationsOn = this.optionValues[2] == 0;
					return;
				case 3:
					this.aiLevel = this.optionValues[3];
					return;
				case 4:
					this.handicapMode = this.optionValues[4];
					return;
				case 5:
					this.optionLevelA = this.optionValues[5];
					return;
				case 6:
					this.optionLevelB = this.optionValues[6];
					return;
				case 7:
					this.optionLevelC = this.optionValues[7];
					return;
				}
			}

			if (this.isKeyDown(4100)) {
				// Back-cycles among length - 1 choices: the level row has 3, so value 0 becomes
				// (-1 + 3) % 3 = 2.
				this.optionValues[this.optionIndex] = (--this.optionValues[this.optionIndex] + optionLabels[this.optionIndex].length - 1)
						% (optionLabels[this.optionIndex].length - 1);
				switch (this.optionIndex) {
				case 0:
					this.playerFirst = this.optionValues[0] != 0;
					return;
				case 1:
					// Sound row: 0 turns music on and starts back.mid, 1 turns it off and stops
					// it.
					if (this.optionValues[1] == 0) {
						this.music.enabled = true;
						this.music.play("/back.mid", -1);
					} else {
						this.music.enabled = false;
						this.music.stop();
					}

					return;
				case 2:
					this.animationsOn = this.optionValues[2] == 0;
					return;
				case 3:
					this.aiLevel = this.optionValues[3];
					return;
				case 4:
					// Choosing handicap 2 moves the cursor to the first level row at once; any
					// other value zeroes the three levels, whose rows are then out of reach.
					this.handicapMode = this.optionValues[4];
					if (this.handicapMode == 2) {
						++this.optionIndex;
					}

					if (this.handicapMode != 2) {
						this.optionValues[5] = this.optionLevelA = 0;
						this.optionValues[6] = this.optionLevelB = 0;
						this.optionValues[7] = this.optionLevelC = 0;
					}

					return;
				case 5:
					this.optionLevelA = this.optionValues[5];
					return;
				case 6:
					this.optionLevelB = this.optionValues[6];
					return;
				case 7:
					this.optionLevelC = this.optionValues[7];
				default:
					return;
				}
			}

			if (this.isKeyDown(16392)) {
				// Forward cycle with the same modulus: the level row goes 2 to 0.
				this.optionValues[this.optionIndex] = ++this.optionValues[this.optionIndex] % (optionLabels[this.optionIndex].length - 1);
				switch (this.optionIndex) {
				case 0:
					this.playerFirst = this.optionValues[0] != 0;
					return;
				case 1:
					if (this.optionValues[1] == 0) {
						this.music.enabled = true;
						this.music.play("/back.mid", -1);
					} else {
						this.music.enabled = false;
						this.music.stop();
					}

					return;
				case 2:
					this.animationsOn = this.optionValues[2] == 0;
					return;
				case 3:
					this.aiLevel = this.optionValues[3];
					return;
				case 4:
					this.handicapMode = this.optionValues[4];
					if (this.handicapMode == 2) {
						++this.optionIndex;
					}

					if (this.handicapMode != 2) {
						this.optionValues[5] = this.optionLevelA = 0;
						this.optionValues[6] = this.optionLevelB = 0;
						this.optionValues[7] = this.optionLevelC = 0;
					}

					return;
				case 5:
					this.optionLevelA = this.optionValues[5];
					return;
				case 6:
					this.optionLevelB = this.optionValues[6];
					return;
				case 7:
					this.optionLevelC = this.optionValues[7];
				default:
					return;
				}
			}

			if (this.isKeyDown(1048576)) {
				// Confirm: plain settings are saved and the menu music matches the new sound
				// choice; a new game stops music and starts a free session with mapChoice -1 and
				// the setup panel off screen.
				this.aiFirstMove = this.handicapMode == 1;
				if (this.newGameFlag == 0) {
					this.saveSettings();
					if (this.music.enabled) {
						this.music.play("/back.mid", -1);
					} else {
						this.music.stop();
					}

					this.setScreen((byte) 3);
					return;
				}

				this.music.stop();
				this.setScreen((byte) 99);
				mapChoice = -1;
				this.gameSession = new BoardScreen(this, -1, true, null);
				this.screenShift = -240;
				return;
			}

			if (this.isKeyDown(2097152)) {
				// Back: plain settings are still saved, while a new game restores the snapshot,
				// including the music flag.
				if (this.newGameFlag == 0) {
					this.saveSettings();
				} else {
					this.loadSettings();
					this.music.enabled = this.savedValues[4] == 0;
				}

				if (this.music.enabled) {
					this.music.play("/back.mid", -1);
				} else {
					this.music.stop();
				}

				this.setScreen((byte) 3);
				return;
			}
			break;
		case 10:
			// 66563 is 65538 | 1025, so both keys toggle the two options.
			if (this.isKeyDown(66563)) {
				this.menuToggle = ++this.menuToggle % 2;
				return;
			}

			if (this.isKeyDown(1056784)) {
				if (this.menuToggle == 1) {
					this.music.stop();
					this.setScreen((byte) 99);
					// Session is built after entering 99 in the same pass, before the frame is
					// painted.
					this.gameSession = new BoardScreen(this, -1, true, null);
				} else {
					this.setScreen((byte) 14);
				}

				return;
			}

			if (this.isKeyDown(2097152)) {
				this.setScreen((byte) 3);
				return;
			}
			break;
		case 12:
			// Mask 512 starts a new round against the chosen opponent, with the session's
			// targetIndex set to mapChoice.
			if (this.isKeyDown(512)) {
				newRound = true;
				this.gameSession = new BoardScreen(this, -1, true, null);
				this.gameSession.level = 0;
				this.gameSession.targetIndex = mapChoice;
				if (this.music.enabled) {
					this.music.stop();
				}

				this.setScreen((byte) 99);
				return;
			}

			if (this.isKeyDown(2048)) {
				newRound = false;
				// Endgame index covers 27 entries: hero 1 at mapChoice 4 gives 4 + 9 = 13.
				endgameIndex = mapChoice + this.heroIndex * 9;
				this.gameSession = new BoardScreen(this, endgameIndex, false, null);
				this.gameSession.level = 0;
				if (this.music.enabled) {
					this.music.stop();
				}

				this.setScreen((byte) 99);
				return;
			}

			// Back returns to the map and resumes its music; masks 65538 and 1025 scroll the
			// opponent text.
			if (this.isKeyDown(2097152)) {
				this.setScreen((byte) 13);
				if (this.music.enabled) {
					this.music.play("/mapmove.mid", -1);
				}
			} else {
				if (this.isKeyDown(65538)) {
					this.opponentPanel.scrollDown();
					return;
				}

				if (this.isKeyDown(1025)) {
					this.opponentPanel.scrollUp();
					return;
				}
			}
			break;
		case 13:
			this.handleMapInput();
			return;
		case 14:
			this.handleStoryInput();
			return;
		case 15:
			this.handleRoleSelect();
			return;
		case 16:
			this.handleOptions();
			return;
		case 17:
			// The intro accepts mask 3407647 only from frame 32, when the title shows, and resets
			// every intro counter so a later visit starts over.
			if (this.isKeyDown(3407647) && this.introFrame >= 32) {
				this.introFrame = 0;
				this.introLoop = 0;
				this.introSlide = 0;
				this.setScreen((byte) 1);
				return;
			}
			break;
		case 19:
			this.handleSaveMenu();
			return;
		case 99:
			// In a game the session reads all input itself.
			this.gameSession.handleInput();
			return;
		default:
			break;
		}

	}

	/**
	 * Cuts text into pieces of 11 characters, the last holding the remainder: 23 characters give
	 * pieces of 11, 11 and 1, and an empty string gives no pieces.
	 */
	private static String[] splitText(String text) {
		Vector vector = new Vector();
		int length = text.length();

		for(int start = 0; start < length; start += 11) {
			int end = start + 11;
			if (end > length) {
				end = length;
			}

			vector.addElement(text.substring(start, end));
		}

		String[] parts = new String[vector.size()];
		int size = vector.size();

		for(int index = 0; index < size; ++index) {
			parts[index] = (String)vector.elementAt(index);
		}

		return parts;
	}

	/**
	 * Called from the worker thread: shows the waiting page, makes the send call for smsStep, then
	 * maps its code to a page: -1 and 2 to 42, 0 to 45, 1 to 44; any other code, including the
	 * preset -2, leaves the waiting page.
	 */
	private void prepareResult() {
		this.screenSub = 40;
		this.resultCode = -2;
		switch (this.smsStep) {
		case 0:
			this.resultCode = this.resultCalculator.sendUnlock((byte) 14);
			break;
		case 1:
		case 2:
		case 3:
			this.resultCode = this.resultCalculator.sendItem((byte) 13);
		}

		switch (this.resultCode) {
		case -1:
			this.screenSub = 42;
			break;
		case 0:
			this.screenSub = 45;
			break;
		case 1:
			this.screenSub = 44;
			break;
		case 2:
			this.screenSub = 42;
		}

	}

	/**
	 * Writes the same four-entry layout the constructor reads: playerFirst, handicapMode, aiLevel,
	 * musicOff.
	 */
	public final void saveSettings() {
		SaveData.writeSettings(new int[] {
			this.playerFirst ? 1 : 0, this.handicapMode, this.aiLevel, this.music.enabled ? 0 : 1
		});
	}

	/**
	 * Runs on the UI thread; mapKey turns the code into mask bits that are ORed in until the frame
	 * loop drains them.
	 */
	public final synchronized void keyPressed(int keyCode) {
		this.pendingDown |= ImageCache.mapKey(keyCode);
	}

	public final synchronized void keyReleased(int keyCode) {
		this.pendingUp |= ImageCache.mapKey(keyCode);
	}

	/**
	 * Synchronized with the key callbacks so a press arriving mid-copy is not lost; a tap pressed
	 * and released within one frame still appears in keysDown, while heldKeys gains and loses it
	 * in the same call.
	 */
	private synchronized void updateKeys() {
		this.keysDown = this.pendingDown;
		this.keysReleased = this.pendingUp;
		this.heldKeys |= this.keysDown;
		this.heldKeys &= ~this.keysReleased;
		this.pendingDown = 0;
		this.pendingUp = 0;
	}

	/**
	 * True if any bit of keyMask was newly pressed in the latest latch; keys held from earlier
	 * frames do not count.
	 */
	public final boolean isKeyDown(int keyMask) {
		return (this.keysDown & keyMask) != 0;
	}

	/**
	 * Short alias for ImageCache.get, used by most painters.
	 */
	private static Image loadImage(String path) {
		return ImageCache.get(path);
	}

	/**
	 * Music is stopped whenever the canvas is hidden; showNotify decides what resumes.
	 */
	public final void hideNotify() {
		if (this.music.enabled) {
			this.music.stop();
		}

	}

	/**
	 * Resumes the track for the current screen: map music on 13, back.mid on 3, 5, 6, 8 and 12,
	 * and in a game only while its menu is open or shown; other screens stay silent.
	 */
	public final void showNotify() {
		String track;
		switch (this.screenState) {
		case 13:
			if (!this.music.enabled) {
				return;
			}

			track = "/mapmove.mid";
			break;
		case 4:
		case 7:
		case 9:
		case 10:
		case 11:
		case 14:
		case 15:
		case 16:
		default:
			return;
		case 3:
		case 5:
		case 6:
		case 8:
		case 12:
			if (!this.music.enabled) {
				return;
			}

			track = "/back.mid";
			break;
		case 99:
			// Returns when music is off, or when the session's menu is both closed and hidden
			// (menuOffset below 0).
			if (!this.music.enabled || this.gameSession.menuOffset < 0 && !this.gameSession.menuOpen) {
				return;
			}

			track = "/back.mid";
		}

		this.music.play(track, -1);
	}

	/**
	 * Shared backdrop for the help and about pages: full-screen qpbg with the rwkuang frame
	 * centred at y 30.
	 */
	public final void drawBackground(Graphics graphics) {
		ImageCache.drawRegion(graphics, loadImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
		graphics.drawImage(ImageCache.get("rwkuang"), (240 - ImageCache.get("rwkuang").getWidth()) / 2, 30, 0);
	}

	/**
	 * Same backdrop moved by screenShift, so the setup panel's background slides with it.
	 */
	private void drawBackgroundShifted(Graphics graphics) {
		ImageCache.drawRegion(graphics, loadImage("qpbg"), 0, 0, 240, 320, 0, this.screenShift, 0);
		graphics.drawImage(ImageCache.get("rwkuang"), (240 - ImageCache.get("rwkuang").getWidth()) / 2 + this.screenShift, 30, 0);
	}

	/**
	 * Static entry point for the anonymous send threads, which call it to reach the private
	 * prepareResult.
	 */
	public static void finishSetup(ChessCanvas chess) {
		chess.prepareResult();
	}
}
