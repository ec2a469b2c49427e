/*
 * Runs one board game screen. On each call, paint draws the board, pieces, cursor, highlights,
 * animations and menus from this object's fields, and handleInput turns key state into selections,
 * moves, piece removals, undo and menu actions. A player move goes through playMove and the
 * engine's reply through playTurn. finishTurn then decides whether the game is over and sets
 * result, so paint shows the end banner at phase 3. playMove, removePiece and playTurn block in
 * repaint-and-sleep loops until paint clears showAttack, showDelete or checking, so paint must
 * keep running while they wait. The fields flipped, removalsLeft, hasMoved, visited, dominated and
 * newRound are static and shared by every instance.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    /**
     * Holds the Board through engine.board. Every move, legality test, check test and end test in
     * this class goes through that board, and SaveData receives the same engine in the
     * constructor.
     */
    public GameEngine engine;
    /**
     * Cursor cell in view coordinates, column 0..8 and row 0..9, kept in range by the modulo wrap
     * in handleInput. It becomes a board square through Board.squareAt(cursorX + 3, cursorY + 3),
     * mirrored when flipped, so the cursor follows the drawn board rather than the board's own
     * orientation.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Board square of the piece picked for moving, or 0 for none. It is set only when that square
     * holds a piece of the side to move, and playMove clears it after a successful move. paint
     * outlines it only while markedMove is 0.
     */
    private int selectedSquare;
    /**
     * Removals left in this game. resetGame sets it to 3, and each use of button item 1 outside
     * hard mode spends one. Being static, the count is shared by every BoardScreen.
     */
    public static byte removalsLeft;
    /**
     * Move code of the move to highlight, or 0 for none. Board.fromSquare and Board.toSquare split
     * it into two squares for paint. playMove, playTurn and the hint item set it, and a new
     * selection clears it.
     */
    private int markedMove;
    /**
     * Game outcome: 0 while playing, 1 or 2 once decided. paint reads row 33 * (result - 1) of the
     * game-over image, drawBackground grays the right avatar on 1 and the left one on 2, and the
     * result handlers pass result == 1 as the won flag.
     */
    public int result;
    /**
     * Pixel origin of the board grid, set to (0, 26) by resetGame. Each cell is 27 px wide and 28
     * px tall, so view cell (c, r) starts at (boardX + 27c, boardY + 28r).
     */
    private int boardX;
    private int boardY;
    /**
     * Turn state read by paint and handleInput. At 0, paint lets the engine open a flipped game,
     * and playTurn sets 1 after the engine moves. 2 blocks selection and cursor moves. 3 marks a
     * finished game, shows the end banner and makes key 3407647 open the pause menu.
     */
    private int phase;
    /**
     * Chooses between the selected and selected2 images; at 1 the images for markedMove and
     * selectedSquare swap. Every assignment to it in this class stores 0.
     */
    private byte selectMode;
    public ChessCanvas owner;
    private Image boardImage = null;
    public static boolean flipped = false;
    public int level = 0;
    public boolean menuOpen = false;
    private boolean saveListOpen;
    public int targetIndex = -1;
    public int moveCount = 0;
    public static boolean hasMoved = false;
    private boolean fullGame = false;
    private int leftAvatar = 0;
    public int rightAvatar = 0;
    private SaveData records;
    public Random random = new Random();
    /**
     * Move hints in view coordinates, indexed [column 0..8][row 0..9], where 1 means the selected
     * piece may move to that cell. All 90 cells are cleared before each new selection, hint,
     * removal or undo.
     */
    public int[][] hintGrid = new int[9][10];
    private boolean needsRedraw = true;
    public int endgameIndex = -1;
    public Random shakeRandom;
    private boolean storyGame;
    private byte backgroundIndex;
    private byte hintTick;
    /**
     * Set by paint: false while the intro runs, true afterwards. handleInput ignores the menus and
     * the board while it is false.
     */
    private boolean inputEnabled;
    /**
     * Intro countdown, one tick per paint. While it is nonzero, paint draws only pieces and intro
     * frames and keeps inputEnabled false.
     */
    public int introTicks = 35;
    private byte markFrame;
    private byte markTick;
    private boolean confirmUndo;
    private byte messageIndex;
    /**
     * Popup texts chosen by messageIndex: index 0 when no removals remain, index 1 when an undo is
     * refused.
     */
    private String[] messages = new String[]{"已使用三次，请下局再使用", "只有您下子之后，方可悔棋"};
    private static boolean showMessage;
    private byte buttonFrame;
    private byte captureFrame;
    private byte checkFrame;
    /**
     * One flag per save slot for each of the three slots, read by drawSaveMenu to choose the mode
     * line and the text after it. Being static, they outlive a single screen.
     */
    public static boolean[] dominated = new boolean[3];
    public static boolean[] newRound = new boolean[3];
    private int menuIndex = 0;
    private byte redCheckCount;
    private byte blackCheckCount;
    private byte redFireFrame;
    private byte blackFireFrame;
    private int shakeX;
    private int shakeY;
    private int blinkCounter;
    public int pieceX;
    public int pieceY;
    /**
     * Pause menu state. At 0 or above, paint draws only the pause menu, with 0 and 1 as its cursor
     * positions. Below 0 the board is shown. resetGame stores -30, and at game end paint plays the
     * result music only while the value is -30, then counts it up to -28, so the tune starts once.
     */
    public int menuOffset = 0;
    private boolean capturing;
    private boolean showAttack;
    private boolean showDelete;
    /**
     * Removal records kept as strings, always appended three at a time: move number, square,
     * removed piece code. Undo reads the last triple from the end and drops all three when it
     * restores the piece.
     */
    private Vector moveHistory = new Vector();
    public int highlightX = -1;
    public int highlightY = -1;
    /**
     * Set by the hint item so paint flashes the squares of markedMove; playTurn clears it.
     */
    private boolean previewing;
    /**
     * Set when a move gives check. paint runs the check banner and clears the flag at tick 25, and
     * playTurn and cursor movement wait on it.
     */
    public boolean checking;
    /**
     * Board square whose piece blinks. It is set to the selected square when that piece has at
     * least one legal target, and drawPieceImage then skips the piece one frame in ten. Selection,
     * hint, removal and undo reset it to 0.
     */
    private int blinkSquare = -1;
    /**
     * Win flags in two rows of 27, one entry per map point for each heroIndex 0..2. Row 0 records
     * endgame wins and row 1 records target wins. Being static, they persist across screens.
     */
    public static boolean[][] visited = new boolean[2][27];
    private boolean menuVisible;
    private byte menuCursor;
    /**
     * True after button item 1 spends a removal. While set, the cursor shows the three-frame
     * marker and key 8208 calls removePiece instead of selecting. A finished removal or key
     * 2097152 turns it off.
     */
    private boolean removeMode;
    /**
     * Cursor cell remembered after each cursor move. playTurn moves the cursor onto the engine's
     * destination, then puts it back here.
     */
    private int originX;
    private int originY;
    /**
     * Piece images indexed by piece code 0..23 and filled once in the static block. Codes without
     * a name stay null, and drawPieces looks up only positive codes.
     */
    private static Image[] pieceImages = new Image[24];
    private static final String[] pieceNames = new String[24];

    /**
     * endgameIndex -1 starts a fresh game with a random opponent avatar. Any other value, or a set
     * mapChoice, takes the right avatar from ChessCanvas.mapChoice. savedBoard, when not null,
     * replaces the squares after setup.
     */
    public BoardScreen(ChessCanvas owner, int endgameIndex, boolean fullGame, byte[] savedBoard) {
        this.shakeRandom = new Random();
        this.owner = owner;
        this.endgameIndex = endgameIndex;
        this.fullGame = fullGame;
        // Both avatars are indices 0..8 taken from Math.abs(nextInt() % 9). If they come out
        // equal, leftAvatar is drawn once more and that result is kept.
        if (this.endgameIndex == -1 && ChessCanvas.mapChoice == -1) {
            this.storyGame = false;
            this.leftAvatar = Math.abs(this.random.nextInt() % 9);
            this.rightAvatar = Math.abs(this.random.nextInt() % 9);
            if (this.leftAvatar == this.rightAvatar) {
                this.leftAvatar = Math.abs(this.random.nextInt() % 9);
            }
        } else {
            // Story game: the right avatar comes from ChessCanvas.mapChoice and storyGame is set.
            // This makes drawBackground show the hero portrait and name band for heroIndex on the
            // left, in place of a random avatar.
            this.rightAvatar = ChessCanvas.mapChoice;
            this.storyGame = true;
            this.leftAvatar = Math.abs(this.random.nextInt() % 9);
            if (this.leftAvatar == this.rightAvatar) {
                this.leftAvatar = Math.abs(this.random.nextInt() % 9);
            }
        }

        // flipped is static, so every BoardScreen shares the last value set here. It can only be
        // true for a game with endgameIndex -1.
        flipped = this.endgameIndex != -1 ? false : this.owner.playerFirst;
        this.level = this.owner.aiLevel;
        // The board must exist before SaveData receives the engine and before resetGame runs,
        // because resetGame calls setup or load on engine.board.
        this.engine = new GameEngine();
        this.engine.board = new Board();
        this.records = new SaveData(this.engine);
        this.resetGame();
        // Runs after resetGame, so the stored squares overwrite the fresh setup rather than being
        // overwritten by it. introTicks goes back to 0 because resetGame set it to 35, so a saved
        // game opens at once.
        if (savedBoard != null) {
            this.introTicks = 0;
            this.engine.board.squares = savedBoard;
        }

    }

    /**
     * Starts a new game on the same screen. It resets counters, static removal and move flags,
     * cursor, phases and menus, and refills the board by setup (endgameIndex -1) or load.
     */
    private void resetGame() {
        // The value 0..2 selects the bobg0..bobg2 image that drawBackground draws.
        this.backgroundIndex = (byte) Math.abs(this.shakeRandom.nextInt() % 3);
        System.out.println(this.backgroundIndex);
        this.redCheckCount = 0;
        this.blackCheckCount = 0;
        // removalsLeft and hasMoved are static, so resetting them here also resets them for any
        // other BoardScreen.
        removalsLeft = 3;
        this.moveCount = 0;
        this.moveHistory.removeAllElements();
        hasMoved = false;
        // With endgameIndex -1, a start position is built from the owner's option levels and
        // first-move flag; any other index loads that stored position.
        if (this.endgameIndex == -1) {
            this.engine.board.setup(this.owner.optionLevelA, this.owner.optionLevelB, this.owner.optionLevelC, this.owner.aiFirstMove);
        } else {
            this.engine.board.load(this.endgameIndex);
        }

        // The cursor and its saved origin both start at view cell (7, 7), so playTurn's restore
        // returns to that cell until the player moves the cursor.
        this.originY = 7;
        this.originX = 7;
        this.cursorY = 7;
        this.cursorX = 7;
        this.markedMove = 0;
        this.selectedSquare = 0;
        this.boardX = 0;
        this.boardY = 26;
        this.phase = 0;
        this.selectMode = 0;
        this.needsRedraw = true;
        this.introTicks = 35;
        this.menuOpen = false;
        this.menuIndex = 0;
        // Any negative value keeps the board visible; -30 in particular arms the one-time result
        // music in paint.
        this.menuOffset = -30;
        this.result = 0;
    }

    public final void paint(Graphics graphics) {
        // The pause menu replaces the whole board view while menuOffset is 0 or more.
        if (this.menuOffset >= 0) {
            this.drawPauseMenu(graphics);
        } else {
            this.drawBackground(graphics);
            int fromSquare;
            int toSquare;
            int cursorSquare;
            int markSquare;
            int markPiece;
            int markX;
            int markY;
            int textY;
            if (this.introTicks != 0) {
                this.inputEnabled = false;
                this.drawPieces(graphics);
                // Intro frames appear only in the last 25 ticks and only while owner.screenShift
                // is -240. introTicks / 4 % 2 alternates the 67 px frame every four ticks, and x
                // steps 6 px per four ticks: at introTicks 24 the frame is 0 and x is 71 + 36 =
                // 107.
                if (this.introTicks < 25 && this.owner.screenShift == -240) {
                    ImageCache.drawRegion(graphics, ImageCache.get("st"), 67 * (this.introTicks / 4 % 2), 0, 67, 49, 0, 71 + this.introTicks / 4 * 6, 128);
                }

                --this.introTicks;
            } else {
                this.inputEnabled = true;
                // At phase 0, unless a saved game is loaded, a flipped non-hard game lets the
                // engine open. playTurn moves and sets phase to 1, so this fires once, and the
                // return skips the rest of this frame.
                if (this.phase == 0 && !this.owner.gameLoaded) {
                    this.selectMode = 0;
                    if (flipped && !ChessCanvas.hardMode) {
                        this.playTurn();
                        return;
                    }
                }

                this.drawPieces(graphics);

                // hintGrid already holds view coordinates, so its cells are drawn without
                // mirroring.
                for (int col = 0; col < 9; ++col) {
                    for (int row = 0; row < 10; ++row) {
                        if (this.hintGrid[col][row] == 1) {
                            graphics.drawImage(ImageCache.get("tishi"), this.boardX + col * 27, this.boardY + row * 28, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                this.drawButtons(graphics);
                fromSquare = 0;
                toSquare = 0;
                // markedMove takes precedence over selectedSquare. While previewing, hintTick runs
                // 1..9 then 0 and the outlines are skipped at 9, so they blink one frame in ten.
                if (this.markedMove > 0) {
                    fromSquare = Board.fromSquare(this.markedMove);
                    toSquare = Board.toSquare(this.markedMove);
                    if (this.previewing) {
                        this.hintTick = (byte) (++this.hintTick % 10);
                        if (this.hintTick <= 8) {
                            this.drawImageAt(graphics, ImageCache.get(this.selectMode == 1 ? "selected2" : "selected"), fromSquare, 0, 0);
                            this.drawImageAt(graphics, ImageCache.get(this.selectMode == 1 ? "selected2" : "selected"), toSquare, 0, 0);
                        }
                    } else {
                        this.drawImageAt(graphics, ImageCache.get(this.selectMode == 1 ? "selected2" : "selected"), fromSquare, 0, 0);
                        this.drawImageAt(graphics, ImageCache.get(this.selectMode == 1 ? "selected2" : "selected"), toSquare, 0, 0);
                    }
                } else if (this.selectedSquare > 0) {
                    if (this.previewing) {
                        this.hintTick = (byte) (++this.hintTick % 10);
                        if (this.hintTick <= 8) {
                            this.drawImageAt(graphics, ImageCache.get(this.selectMode == 1 ? "selected" : "selected2"), this.selectedSquare, 0, 0);
                        }
                    } else {
                        this.drawImageAt(graphics, ImageCache.get(this.selectMode == 1 ? "selected" : "selected2"), this.selectedSquare, 0, 0);
                    }
                }

                // The cursor's view cell is mirrored into a board square so it can be compared
                // with fromSquare, toSquare and selectedSquare, which are board squares;
                // drawImageAt mirrors it back for drawing.
                cursorSquare = Board.squareAt(this.cursorX + 3, this.cursorY + 3);
                if (flipped) {
                    cursorSquare = Board.mirror(cursorSquare);
                }

                // Both branches below draw the cursor the same way: the removal marker in remove
                // mode, otherwise shou offset 5, 10 px into the cell.
                if (cursorSquare != fromSquare && cursorSquare != toSquare && cursorSquare != this.selectedSquare) {
                    if (this.removeMode) {
                        // The marker alternates frame 0 for ticks 0..4 and frame 1 for ticks 5..9.
                        // It uses frame 2 when the cursor is on a piece that removePiece would
                        // remove.
                        this.markTick = (byte) (++this.markTick % 10);
                        if (this.markTick < 5) {
                            this.markFrame = 0;
                        } else if (this.markTick < 10) {
                            this.markFrame = 1;
                        }

                        markSquare = Board.squareAt(this.cursorX + 3, this.cursorY + 3);
                        if (flipped) {
                            markSquare = Board.mirror(markSquare);
                        }

                        markPiece = this.engine.board.squares[markSquare];
                        // Marker frame 2 uses the same code ranges as removePiece: 10..15 when
                        // flipped, 18..23 otherwise.
                        if (flipped ? markPiece != 0 && markPiece > 9 && markPiece <= 15 : markPiece != 0 && markPiece > 17 && markPiece <= 23) {
                            this.markFrame = 2;
                        }

                        // Mirrored back to the view square because the pixel position must follow
                        // the drawn board. markX is the cell corner plus 4 px, so a square in
                        // column 5 gives boardX + 2 * 27 + 4 = 58. pieceX and pieceY keep the
                        // position for drawDeleteAnim.
                        cursorSquare = flipped ? Board.mirror(cursorSquare) : cursorSquare;
                        markX = this.boardX + (Board.columnOf(cursorSquare) - 3) * 27 + 4;
                        markY = this.boardY + (Board.rowOf(cursorSquare) - 3) * 28 + 2;
                        this.pieceX = markX;
                        this.pieceY = markY;
                        // biao holds three frames side by side, each a third of its width, and
                        // markFrame selects one of them.
                        ImageCache.drawRegion(graphics, ImageCache.get("biao"), this.markFrame * ImageCache.get("biao").getWidth() / 3, 0, ImageCache.get("biao").getWidth() / 3, ImageCache.get("biao").getHeight(), 0, markX - 2, markY - 2);
                    } else {
                        this.drawImageAt(graphics, ImageCache.get("shou"), cursorSquare, 5, 10);
                    }
                } else if (this.removeMode) {
                    this.markTick = (byte) (++this.markTick % 10);
                    if (this.markTick < 5) {
                        this.markFrame = 0;
                    } else if (this.markTick < 10) {
                        this.markFrame = 1;
                    }

                    markSquare = Board.squareAt(this.cursorX + 3, this.cursorY + 3);
                    if (flipped) {
                        markSquare = Board.mirror(markSquare);
                    }

                    markPiece = this.engine.board.squares[markSquare];
                    if (flipped ? markPiece != 0 && markPiece > 9 && markPiece <= 15 : markPiece != 0 && markPiece > 17 && markPiece <= 23) {
                        this.markFrame = 2;
                    }

                    cursorSquare = flipped ? Board.mirror(cursorSquare) : cursorSquare;
                    markX = this.boardX + (Board.columnOf(cursorSquare) - 3) * 27 + 4;
                    markY = this.boardY + (Board.rowOf(cursorSquare) - 3) * 28 + 2;
                    this.pieceX = markX;
                    this.pieceY = markY;
                    ImageCache.drawRegion(graphics, ImageCache.get("biao"), this.markFrame * ImageCache.get("biao").getWidth() / 3, 0, ImageCache.get("biao").getWidth() / 3, ImageCache.get("biao").getHeight(), 0, markX - 2, markY - 2);
                } else {
                    this.drawImageAt(graphics, ImageCache.get("shou"), cursorSquare, 5, 10);
                }

                // Game-over banner, drawn once phase reaches 3 and any check banner has finished.
                // win.mid plays for result 1 and for every hard mode end; lose.mid plays
                // otherwise.
                if (this.phase != 2 && this.phase == 3 && !this.checking) {
                    ImageCache.drawRegion(graphics, ImageCache.get(ChessCanvas.hardMode ? "RRover" : "over"), 0, 33 * (this.result - 1), 127, 33, 0, 56, 127);
                    if (this.menuOffset == -30 && this.owner.music.enabled) {
                        this.owner.music.play(this.result != 1 && !ChessCanvas.hardMode ? "/lose.mid" : "/win.mid", 1);
                    }

                    // Raises menuOffset from -30 to -28 over two frames. The music test above
                    // therefore passes only on the first frame, and the offset stays negative so
                    // the board remains visible.
                    if (this.menuOffset < -28) {
                        ++this.menuOffset;
                    }
                }

                // The option menu and save list are drawn over the board; the save list is always
                // drawn with page 0.
                if (this.menuOpen) {
                    this.drawOptionMenu(graphics);
                }

                if (this.saveListOpen) {
                    this.drawSaveMenu(graphics, 0);
                }

                // Check banner timed by checkFrame, one step per paint. Ticks 1..5 draw jiangjun0
                // 10 px up, 6..8 draw it 10 px down, 9..11 draw it centered, 12..20 add one third
                // of jiangjun1 per three ticks, 21..24 draw the base alone, and tick 25 resets.
                // Clearing checking releases the wait in playTurn.
                if (this.checking) {
                    ++this.checkFrame;
                    if (this.checkFrame < 6) {
                        graphics.drawImage(ImageCache.get("jiangjun0"), 120 - ImageCache.get("jiangjun0").getWidth() / 2, 160 - ImageCache.get("jiangjun0").getHeight() / 2 - 10, 0);
                    } else if (this.checkFrame < 9) {
                        graphics.drawImage(ImageCache.get("jiangjun0"), 120 - ImageCache.get("jiangjun0").getWidth() / 2, 160 - ImageCache.get("jiangjun0").getHeight() / 2 + 10, 0);
                    } else if (this.checkFrame < 12) {
                        graphics.drawImage(ImageCache.get("jiangjun0"), 120 - ImageCache.get("jiangjun0").getWidth() / 2, 160 - ImageCache.get("jiangjun0").getHeight() / 2, 0);
                    } else if (this.checkFrame < 15) {
                        graphics.drawImage(ImageCache.get("jiangjun0"), 120 - ImageCache.get("jiangjun0").getWidth() / 2, 160 - ImageCache.get("jiangjun0").getHeight() / 2, 0);
                        ImageCache.drawRegion(graphics, ImageCache.get("jiangjun1"), 0, 0 * ImageCache.get("jiangjun1").getHeight() / 3, ImageCache.get("jiangjun1").getWidth(), ImageCache.get("jiangjun1").getHeight() / 3, 0, 120 - ImageCache.get("jiangjun1").getWidth() / 2, 160 - ImageCache.get("jiangjun1").getHeight() / 3 / 2);
                        if (this.owner.animationsOn) {
                            // nextInt() % 3 yields -2..2, so with animations on the background
                            // jitters by up to 2 px each way. The offsets return to 0 when the
                            // banner ends.
                            this.shakeX = this.shakeRandom.nextInt() % 3;
                            this.shakeY = this.shakeRandom.nextInt() % 3;
                        }
                    } else if (this.checkFrame < 18) {
                        graphics.drawImage(ImageCache.get("jiangjun0"), 120 - ImageCache.get("jiangjun0").getWidth() / 2, 160 - ImageCache.get("jiangjun0").getHeight() / 2, 0);
                        ImageCache.drawRegion(graphics, ImageCache.get("jiangjun1"), 0, 1 * ImageCache.get("jiangjun1").getHeight() / 3, ImageCache.get("jiangjun1").getWidth(), ImageCache.get("jiangjun1").getHeight() / 3, 0, 120 - ImageCache.get("jiangjun1").getWidth() / 2, 160 - ImageCache.get("jiangjun1").getHeight() / 3 / 2);
                        if (this.owner.animationsOn) {
                            this.shakeX = this.shakeRandom.nextInt() % 3;
                            this.shakeY = this.shakeRandom.nextInt() % 3;
                        }
                    } else if (this.checkFrame < 21) {
                        graphics.drawImage(ImageCache.get("jiangjun0"), 120 - ImageCache.get("jiangjun0").getWidth() / 2, 160 - ImageCache.get("jiangjun0").getHeight() / 2, 0);
                        ImageCache.drawRegion(graphics, ImageCache.get("jiangjun1"), 0, 2 * ImageCache.get("jiangjun1").getHeight() / 3, ImageCache.get("jiangjun1").getWidth(), ImageCache.get("jiangjun1").getHeight() / 3, 0, 120 - ImageCache.get("jiangjun1").getWidth() / 2, 160 - ImageCache.get("jiangjun1").getHeight() / 3 / 2);
                        if (this.owner.animationsOn) {
                            this.shakeX = this.shakeRandom.nextInt() % 3;
                            this.shakeY = this.shakeRandom.nextInt() % 3;
                        }
                    } else if (this.checkFrame < 25) {
                        graphics.drawImage(ImageCache.get("jiangjun0"), 120 - ImageCache.get("jiangjun0").getWidth() / 2, 160 - ImageCache.get("jiangjun0").getHeight() / 2, 0);
                        if (this.owner.animationsOn) {
                            this.shakeX = this.shakeRandom.nextInt() % 3;
                            this.shakeY = this.shakeRandom.nextInt() % 3;
                        }
                    } else {
                        this.shakeY = 0;
                        this.shakeX = 0;
                        this.checkFrame = 0;
                        this.checking = false;
                    }
                }

                // drawCaptureAnim is called every frame and tests its own flag. The delete effect
                // is drawn 20 px left and 15 px up from the marker position saved in pieceX and
                // pieceY.
                this.drawCaptureAnim(graphics);
                if (this.showDelete) {
                    this.drawDeleteAnim(graphics, this.pieceX - 20, this.pieceY - 15);
                }

                int textX;
                // The popup is centered on (120, 160); handleInput hides it on key 3407647.
                if (showMessage) {
                    textX = 120 - ImageCache.smallFont.stringWidth(this.messages[this.messageIndex]) / 2;
                    textY = 160 - ImageCache.smallFont.getHeight() / 2;
                    drawTextBox(graphics, this.messages[this.messageIndex], textX, textY);
                }

                String text;
                // Undo prompt for hard mode, with two answer boxes in the bottom corners.
                // handleInput accepts with key 1048576 and refuses with key 2097152.
                if (this.confirmUndo) {
                    text = "是/否允许对家悔棋?";
                    textX = 120 - ImageCache.smallFont.stringWidth(text) / 2;
                    textY = 260 - ImageCache.smallFont.getHeight() / 2;
                    drawTextBox(graphics, text, textX, textY);
                    drawTextBox(graphics, "是", 4, 316 - ImageCache.smallFont.getHeight());
                    text = "否";
                    drawTextBox(graphics, text, 240 - ImageCache.smallFont.stringWidth(text) - 4, 316 - ImageCache.smallFont.getHeight());
                }
            }
        }
    }

    /**
     * Draws text on a rounded box: an outer fill 2 px larger on each side, an inner fill sized
     * exactly to the text in smallFont, then the text with its top-left corner at (x, y). The
     * color and font stay changed on graphics afterwards.
     */
    private static void drawTextBox(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.fillRoundRect(x - 2, y - 2, ImageCache.smallFont.stringWidth(text) + 4, ImageCache.smallFont.getHeight() + 4, 5, 5);
        graphics.setColor(4471868);
        graphics.fillRoundRect(x, y, ImageCache.smallFont.stringWidth(text), ImageCache.smallFont.getHeight(), 5, 5);
        graphics.setFont(ImageCache.smallFont);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Three frames of delZa, four ticks each. At tick 12 it resets and clears showDelete, which
     * releases the wait in removePiece.
     */
    private void drawDeleteAnim(Graphics graphics, int x, int y) {
        // checkFrame is the same counter the check banner uses; it is reset to 0 at the end, so
        // the next animation starts from 1.
        ++this.checkFrame;
        if (this.checkFrame < 4) {
            ImageCache.drawRegion(graphics, ImageCache.get("delZa"), 0 * ImageCache.get("delZa").getWidth() / 3, 0, ImageCache.get("delZa").getWidth() / 3, ImageCache.get("delZa").getHeight(), 0, x, y);
        } else if (this.checkFrame < 8) {
            ImageCache.drawRegion(graphics, ImageCache.get("delZa"), 1 * ImageCache.get("delZa").getWidth() / 3, 0, ImageCache.get("delZa").getWidth() / 3, ImageCache.get("delZa").getHeight(), 0, x, y);
        } else if (this.checkFrame < 12) {
            ImageCache.drawRegion(graphics, ImageCache.get("delZa"), 2 * ImageCache.get("delZa").getWidth() / 3, 0, ImageCache.get("delZa").getWidth() / 3, ImageCache.get("delZa").getHeight(), 0, x, y);
        } else {
            this.checkFrame = 0;
            this.showDelete = false;
        }

    }

    /**
     * Draws the three side buttons while the button menu is open. Slot 0 is skipped when
     * endgameIndex is set, matching the cursor rule in handleInput.
     */
    private void drawButtons(Graphics graphics) {
        if (this.menuVisible) {
            for (int slot = 0; slot < 3; ++slot) {
                if (this.endgameIndex == -1 || slot != 0) {
                    // The boxes are stacked upward from the bottom edge, three box heights tall,
                    // at the right edge and shifted by screenShift + 240 like the board.
                    graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth() + this.owner.screenShift + 240, 320 - ImageCache.get("kuang").getHeight() * 3 + slot * ImageCache.get("kuang").getHeight(), 0);
                    // Source rows in cd are 65 for the slot under the cursor and 26 otherwise,
                    // plus 13 per slot; in hard mode slot 1 uses 104 or 91 instead. Slot 2 under
                    // the cursor outside hard mode reads row 65 + 26 = 91.
                    ImageCache.drawRegion(graphics, ImageCache.get("cd"), 0, (this.menuCursor == slot ? (!ChessCanvas.hardMode || slot != 1 ? 65 : 104) : (!ChessCanvas.hardMode || slot != 1 ? 26 : 91)) + slot * 13, 26, 13, 0, 203 + this.owner.screenShift + 240, 261 + 21 * slot);
                }
            }

            // buttonFrame cycles 0..4 over five equal frames of game_caozu, drawn beside the box
            // at menuCursor, 21 px per slot.
            this.buttonFrame = (byte) (++this.buttonFrame % 5);
            ImageCache.drawRegion(graphics, ImageCache.get("game_caozu"), ImageCache.get("game_caozu").getWidth() / 5 * this.buttonFrame, 0, ImageCache.get("game_caozu").getWidth() / 5, ImageCache.get("game_caozu").getHeight(), 0, 240 - ImageCache.get("kuang").getWidth() + this.owner.screenShift + 240 + 5, 261 + 21 * this.menuCursor - 3);
            System.out.println(this.buttonFrame);
        }
    }

    /**
     * Two za frames: ticks 1..3 use the 56 px region and ticks 4..5 the 68 px one. Tick 6 clears
     * showAttack. With animations off the flag is cleared at once, so the wait in playMove ends
     * on the next paint.
     */
    private void drawCaptureAnim(Graphics graphics) {
        if (!this.owner.animationsOn) {
            this.captureFrame = 0;
            this.showAttack = false;
        } else {
            if (this.showAttack) {
                ++this.captureFrame;
                if (this.captureFrame < 4) {
                    // Both frames are placed relative to pieceX and pieceY, the capture cell
                    // corner set by playMove or playTurn. The wider frame shifts 6 px further
                    // left.
                    ImageCache.drawRegion(graphics, ImageCache.get("za"), 0, 0, 56, ImageCache.get("za").getHeight(), 0, this.pieceX - 14, this.pieceY - 26);
                } else if (this.captureFrame < 6) {
                    ImageCache.drawRegion(graphics, ImageCache.get("za"), 62, 0, 68, ImageCache.get("za").getHeight(), 0, this.pieceX - 20, this.pieceY - 26);
                } else {
                    this.captureFrame = 0;
                    this.showAttack = false;
                }
            }

        }
    }

    /**
     * Save list with three slots. A used slot shows its save time as y/m/d/h:m and a mode line.
     * For a dominated slot that line is followed by the endgame's name, or 新局 when newRound is
     * set.
     */
    private void drawSaveMenu(Graphics graphics, int page) {
        ImageCache.drawRegion(graphics, ImageCache.get("qpbg"), 0, 0, 240, 320, 0, 0, 0);
        graphics.drawImage(ImageCache.get("rwkuang"), (240 - ImageCache.get("rwkuang").getWidth()) / 2, 30, 0);
        graphics.drawImage(ImageCache.get("kuang2"), (240 - ImageCache.get("kuang2").getWidth()) / 2, 33, 0);
        // page selects the top or bottom half of rms; paint always passes 0.
        ImageCache.drawRegion(graphics, ImageCache.get("rms"), 0, page * ImageCache.get("rms").getHeight() / 2, ImageCache.get("rms").getWidth(), ImageCache.get("rms").getHeight() / 2, 0, 107, 38);
        // The highlight box moves one rms_kuang height per menuIndex, the same step used for each
        // slot's text rows.
        graphics.drawImage(ImageCache.get("rms_kuang"), 24, 66 + this.menuIndex * ImageCache.get("rms_kuang").getHeight(), 0);
        graphics.setColor(16777215);
        graphics.setFont(ImageCache.smallFont);

        int slot;
        String text;
        int x;
        int y;
        for (slot = 0; slot < 3; ++slot) {
            if (records.slotUsed[slot]) {
                // The five slotTimes fields are printed as plain numbers, without zero padding.
                graphics.drawString(String.valueOf(records.slotTimes[slot][0]) + "/" + String.valueOf(records.slotTimes[slot][1]) + "/" + String.valueOf(records.slotTimes[slot][2]) + "/" + String.valueOf(records.slotTimes[slot][3]) + ":" + String.valueOf(records.slotTimes[slot][4]), 28, 68 + slot * ImageCache.get("rms_kuang").getHeight(), 0);
                if (dominated[slot]) {
                    graphics.drawString("独霸天下", 28, 68 + ImageCache.smallFont.getHeight() + slot * ImageCache.get("rms_kuang").getHeight(), 0);
                    if (!newRound[slot]) {
                        // endgameNames is indexed by the slot's stored endgame. The text starts 4
                        // px after the width of the label drawn on the same line.
                        text = "残局-" + this.owner.endgameNames[records.slotEndgame[slot]];
                        x = 28 + ImageCache.smallFont.stringWidth("独霸天下") + 4;
                        y = 68 + ImageCache.smallFont.getHeight();
                        graphics.drawString(text, x, y + slot * ImageCache.get("rms_kuang").getHeight(), 0);
                    } else {
                        graphics.drawString("新局", 28 + ImageCache.smallFont.stringWidth("独霸天下") + 4, 68 + ImageCache.smallFont.getHeight() + slot * ImageCache.get("rms_kuang").getHeight(), 0);
                    }
                } else if (records.slotHardMode[slot]) {
                    graphics.drawString("英雄对决", 28, 68 + ImageCache.smallFont.getHeight() + slot * ImageCache.get("rms_kuang").getHeight(), 0);
                } else {
                    graphics.drawString("切磋研习", 28, 68 + ImageCache.smallFont.getHeight() + slot * ImageCache.get("rms_kuang").getHeight(), 0);
                }
            } else {
                graphics.drawString("<空>", 28, 68 + slot * ImageCache.get("rms_kuang").getHeight(), 0);
            }
        }

        // Soft key boxes sit in both bottom corners, labeled with two 13 px bands of pause.
        graphics.drawImage(ImageCache.get("kuang"), 0, 320 - ImageCache.get("kuang").getHeight(), 0);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 0, 25, 13, 0, 12, 303);
        graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth(), 320 - ImageCache.get("kuang").getHeight(), 0);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 13, 25, 13, 0, 203, 303);
    }

    private void drawOptionMenu(Graphics graphics) {
        this.owner.drawBackground(graphics);
        graphics.drawImage(ImageCache.get("kuang2"), (240 - ImageCache.get("kuang2").getWidth()) / 2, 33, 0);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 25, 13, 25, 13, 0, 107, 38);
        // Seven rows, 25 px apart from y 61, match the seven items handled in handleInput. The
        // calls before the loop draw rows 0..3, and the loop draws rows 4..6: 101 + 25 * item + 10
        // gives 161, 186 and 211.
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 26, ImageCache.get("pause").getWidth(), 13, 0, 101, 61);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 104, ImageCache.get("pause").getWidth(), 13, 0, 101, 86);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 39, 26, 13, 0, 101, 111);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 117, 26, 13, 0, 101, 136);

        for (int item = 2; item < 5; ++item) {
            ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 26 + 13 * item, ImageCache.get("pause").getWidth(), 13, 0, 101, 101 + 25 * item + 10);
        }

        // On/off marks sit at x 129 on rows 2 and 3, the items that toggle music and animations.
        // The source x is 25 when on and 38 when off.
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), this.owner.music.enabled ? 25 : 38, 39, 13, 13, 0, 129, 111);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), this.owner.animationsOn ? 25 : 38, 39, 13, 13, 0, 129, 136);
        graphics.drawImage(ImageCache.get("kuang"), 0, 320 - ImageCache.get("kuang").getHeight(), 0);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 0, 25, 13, 0, 12, 303);
        // The option pointer sits 25 px per menuIndex below y 61.
        ImageCache.drawRegion(graphics, ImageCache.get("option"), 0, 0, 7, 13, 0, 88, 61 + this.menuIndex * 25);
    }

    private void drawPieces(Graphics graphics) {
        // While boardImage is null, every call forces needsRedraw, so all pieces are drawn again
        // on each frame.
        if (this.boardImage == null) {
            this.needsRedraw = true;
        }

        if (this.needsRedraw) {
            graphics.setColor(16777215);

            // Walks all 256 board indices but draws only squares that Board.isPlayable accepts and
            // that hold positive codes, each followed by its check flame if any.
            for (int square = 0; square < 256; ++square) {
                if (Board.isPlayable(square)) {
                    byte piece = this.engine.board.squares[square];
                    if (piece > 0) {
                        this.drawPieceImage(graphics, pieceImages[piece], square);
                        this.drawPieceFlame(graphics, piece, square);
                    }
                }
            }

            this.needsRedraw = false;
        }

    }

    /**
     * Adds check effects to pieces 9 and 17 only, using redCheckCount for 9 and blackCheckCount
     * for 17; playMove and playTurn raise these counts up to 10, one per check. A count of 3 or 4
     * draws the rkj or bkj overlay. A count of 5 or more also draws the four-frame huo image 24 px
     * above. The fire frame advances on every paint, or on every second paint while the check
     * banner runs, and its counter wraps at 8 so the frame stays 0..3. Below 3 nothing is drawn.
     */
    private void drawPieceFlame(Graphics graphics, int piece, int square) {
        int x;
        int y;
        String imageName;
        if (piece == 9) {
            if (this.redCheckCount >= 3 && this.redCheckCount < 5) {
                int view = flipped ? Board.mirror(square) : square;
                x = this.boardX + (Board.columnOf(view) - 3) * 27 - 4;
                y = this.boardY + (Board.rowOf(view) - 3) * 28 - 4;
                imageName = "rkj";
            } else {
                if (this.redCheckCount < 5) {
                    return;
                }

                int view = flipped ? Board.mirror(square) : square;
                x = this.boardX + (Board.columnOf(view) - 3) * 27 - 4;
                y = this.boardY + (Board.rowOf(view) - 3) * 28 - 4;
                int frame;
                if (this.checking) {
                    frame = ++this.redFireFrame / 2 % 4;
                } else {
                    frame = ++this.redFireFrame % 4;
                }

                this.redFireFrame = (byte) (this.redFireFrame % 8);
                ImageCache.drawRegion(graphics, ImageCache.get("huo"), ImageCache.get("huo").getWidth() / 4 * frame, 0, ImageCache.get("huo").getWidth() / 4, ImageCache.get("huo").getHeight(), 0, x + 4, y - 24);
                imageName = "rkj";
            }
        } else {
            if (piece != 17) {
                return;
            }

            if (this.blackCheckCount >= 3 && this.blackCheckCount < 5) {
                int view = flipped ? Board.mirror(square) : square;
                x = this.boardX + (Board.columnOf(view) - 3) * 27 - 4;
                y = this.boardY + (Board.rowOf(view) - 3) * 28 - 4;
            } else {
                if (this.blackCheckCount < 5) {
                    return;
                }

                int view = flipped ? Board.mirror(square) : square;
                x = this.boardX + (Board.columnOf(view) - 3) * 27 - 4;
                y = this.boardY + (Board.rowOf(view) - 3) * 28 - 4;
                int frame;
                if (this.checking) {
                    frame = ++this.blackFireFrame / 2 % 4;
                } else {
                    frame = ++this.blackFireFrame % 4;
                }

                this.blackFireFrame = (byte) (this.blackFireFrame % 8);
                ImageCache.drawRegion(graphics, ImageCache.get("huo"), ImageCache.get("huo").getWidth() / 4 * frame, 0, ImageCache.get("huo").getWidth() / 4, ImageCache.get("huo").getHeight(), 0, x + 4, y - 24);
            }

            imageName = "bkj";
        }

        graphics.drawImage(ImageCache.get(imageName), x, y, 0);
    }

    private void drawBackground(Graphics graphics) {
        // The board background is centered horizontally and offset by screenShift + 240 and by the
        // check shake.
        ImageCache.drawRegion(graphics, ImageCache.get("qpbg"), 0, 0, 240, 320, 0, 0 + this.owner.screenShift + 240, 0);
        ImageCache.drawRegion(graphics, ImageCache.get("bobg" + this.backgroundIndex), 0, 0, ImageCache.get("bobg" + this.backgroundIndex).getWidth(), ImageCache.get("bobg" + this.backgroundIndex).getHeight(), 0, (240 - ImageCache.get("bobg" + this.backgroundIndex).getWidth()) / 2 + this.owner.screenShift + 240 + this.shakeX, 5 + this.shakeY);
        graphics.setColor(255, 255, 0);
        if (!this.storyGame) {
            // gametx is a grid of three 31 px columns and 29 px rows, so avatar 5 reads column 2,
            // row 1, at (62, 29). Story games draw the hero from gametx02 by heroIndex instead.
            ImageCache.drawRegion(graphics, ImageCache.get("gametx"), this.leftAvatar % 3 * 31, this.leftAvatar / 3 * 29, 32, 30, 0, 252 + this.owner.screenShift + 6, 8);
        } else {
            ImageCache.drawRegion(graphics, ImageCache.get("gametx02"), this.owner.heroIndex * 31, 0, 32, 30, 0, 252 + this.owner.screenShift + 6, 8);
        }

        ImageCache.drawRegion(graphics, ImageCache.get("gametx"), this.rightAvatar % 3 * 31, this.rightAvatar / 3 * 29, 32, 30, 0, 423 + this.owner.screenShift + 6, 8);
        // The losing side's avatar is drawn again from gametxgray: the right one for result 1, the
        // left one for result 2.
        if (this.result == 1) {
            ImageCache.drawRegion(graphics, ImageCache.get("gametxgray"), this.rightAvatar % 3 * 31, this.rightAvatar / 3 * 29, 32, 30, 0, 423 + this.owner.screenShift + 6, 8);
        } else if (this.result == 2) {
            ImageCache.drawRegion(graphics, ImageCache.get("gametxgray"), this.leftAvatar % 3 * 31, this.leftAvatar / 3 * 29, 32, 30, 0, 252 + this.owner.screenShift + 6, 8);
        }

        if (!this.storyGame) {
            ImageCache.drawRegion(graphics, ImageCache.get("name1"), 0, 0, ImageCache.get("name1").getWidth(), ImageCache.get("name1").getHeight(), 0, 295 + this.owner.screenShift + 6, 11);
        } else {
            ImageCache.drawRegion(graphics, ImageCache.get("mingzi"), 0, ImageCache.get("mingzi").getHeight() / 3 * this.owner.heroIndex, ImageCache.get("mingzi").getWidth(), ImageCache.get("mingzi").getHeight() / 3, 0, 295 + this.owner.screenShift + 6, 11);
        }

        // The right-hand name shows name1 in hard mode, otherwise the 16 px band of name for
        // rightAvatar.
        if (ChessCanvas.hardMode) {
            ImageCache.drawRegion(graphics, ImageCache.get("name1"), 0, 0, ImageCache.get("name1").getWidth(), ImageCache.get("name1").getHeight(), 0, 370 + this.owner.screenShift + 6, 11);
        } else {
            ImageCache.drawRegion(graphics, ImageCache.get("name"), 0, 16 * this.rightAvatar, 43, 16, 0, 370 + this.owner.screenShift + 6, 11);
        }

        graphics.drawImage(ImageCache.get("kuang"), 0 + this.owner.screenShift + 240, 320 - ImageCache.get("kuang").getHeight(), 0);
        ImageCache.drawRegion(graphics, ImageCache.get("cd"), 0, 0, 26, 13, 0, 12 + this.owner.screenShift + 240, 303);
        // The right soft key box is left out while the button menu is open, because drawButtons
        // draws its boxes in that corner.
        if (!this.menuVisible) {
            graphics.drawImage(ImageCache.get("kuang"), 240 - ImageCache.get("kuang").getWidth() + this.owner.screenShift + 240, 320 - ImageCache.get("kuang").getHeight(), 0);
            ImageCache.drawRegion(graphics, ImageCache.get("cd"), 0, 13, 26, 13, 0, 203 + this.owner.screenShift + 240, 303);
        }

    }

    /**
     * Takes a board square and draws at its screen cell. Offsets are in pixels relative to the cell
     * corner minus 2.
     */
    private void drawImageAt(Graphics graphics, Image image, int square, int offsetX, int offsetY) {
        if (flipped) {
            square = Board.mirror(square);
        }

        // Board columns and rows start at 3, so column 3, row 3 maps to the grid corner; a square
        // in column 4 lands 27 px to the right of it.
        graphics.drawImage(image, this.boardX + (Board.columnOf(square) - 3) * 27 + offsetX - 2, this.boardY + (Board.rowOf(square) - 3) * 28 + offsetY - 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one piece 4 px up and left of its cell corner, shifted by screenShift + 240. For
     * blinkSquare the counter advances on each call, and the draw is skipped whenever the counter
     * wraps to 0, once in ten calls.
     */
    private void drawPieceImage(Graphics graphics, Image image, int square) {
        int view = flipped ? Board.mirror(square) : square;

        int x = this.boardX + (Board.columnOf(view) - 3) * 27 - 4;
        int y = this.boardY + (Board.rowOf(view) - 3) * 28 - 4;
        if (this.blinkSquare == square) {
            this.blinkCounter = ++this.blinkCounter % 10;
            if (this.blinkCounter == 0) {
                return;
            }
        }

        graphics.drawImage(image, x + this.owner.screenShift + 240, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Pause menu with two entries at y 66 and 96 and a pointer at 66 + 30 * menuOffset.
     * handleInput treats offset 1 as a restart through resetGame and offset 0 as leaving the
     * board.
     */
    private void drawPauseMenu(Graphics graphics) {
        this.owner.drawBackground(graphics);
        graphics.drawImage(ImageCache.get("kuang2"), (240 - ImageCache.get("kuang2").getWidth()) / 2, 33, 0);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 25, 0, 25, 13, 0, 107, 38);
        ImageCache.drawRegion(graphics, ImageCache.get("option"), 0, 0, 7, 13, 0, 88, 66 + this.menuOffset * 30);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 26, 51, 13, 0, 101, 66);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 52, 51, 13, 0, 101, 96);
        graphics.drawImage(ImageCache.get("kuang"), 0, 320 - ImageCache.get("kuang").getHeight(), 0);
        ImageCache.drawRegion(graphics, ImageCache.get("pause"), 0, 0, 25, 13, 0, 12, 303);
    }

    /**
     * Returns true when the game is over and sets result to 1 or 2. afterComputerMove picks which
     * side is credited when hasNoLegalMove reports the end outside hard mode. On a result of 1 the
     * won position is marked in visited. When both visited flags for the current map index are
     * set, the owner is advanced to the next of 9 map positions.
     */
    private boolean finishTurn(boolean afterComputerMove) {
        int repetition;
        // Outside hard mode, a false argument means the test runs before the engine replies, and a
        // position with no legal move then gives result 1; after the engine's move it gives 2. In
        // hard mode the side to move decides: turn 1 gives 1.
        if (this.engine.board.hasNoLegalMove()) {
            if (ChessCanvas.hardMode) {
                this.result = this.engine.board.turn == 1 ? 1 : 2;
            } else {
                this.result = afterComputerMove ? 2 : 1;
            }

            if (this.result == 1) {
                if (this.endgameIndex != -1) {
                    // visited rows hold 27 entries: 9 positions for each of heroIndex 0..2.
                    // endgameIndex already holds that index: heroIndex 2 at point 4 is 4 + 18 = 22.
                    visited[0][this.endgameIndex] = true;
                } else if (this.endgameIndex == -1 && this.targetIndex != -1) {
                    visited[1][this.targetIndex + 9 * this.owner.heroIndex] = true;
                }
            }

            System.out.println("Can:" + this.endgameIndex);
            System.out.println("Xin:" + (this.targetIndex + 9 * this.owner.heroIndex));
            // This test uses owner.mapIndex, not endgameIndex, and needs both flags for the
            // current point. Both indices wrap with % 9, so 8 becomes 0. The owner flags set below
            // make it recompute its camera and movement.
            if (visited[0][this.owner.mapIndex + 9 * this.owner.heroIndex] && visited[1][this.owner.mapIndex + 9 * this.owner.heroIndex]) {
                System.out.println("移动棋子");
                this.owner.mapIndex = ++this.owner.mapIndex % 9;
                ChessCanvas.mapChoice = ++ChessCanvas.mapChoice % 9;
                this.owner.recalcMove = true;
                this.owner.recomputeCamera = true;
                this.owner.arrivedX = false;
                this.owner.arrivedY = false;
                this.owner.moveFinished = false;
            }

            // Only the no-legal-move end saves; the repetition and move-limit ends return without
            // calling saveAll.
            SaveData.saveAll();
            return true;
        } else {
            // Any positive repetition code ends the game here. The score only chooses the result:
            // above 900 gives 2, below -900 gives 1, and the band between also gives 2. The
            // negation when afterComputerMove flips the score to the other side's view.
            repetition = this.engine.board.repetition(3);
            if (repetition > 0) {
                int score = afterComputerMove ? -this.engine.board.repetitionScore(repetition) : this.engine.board.repetitionScore(repetition);
                this.result = score > 900 ? 2 : (score < -900 ? 1 : 2);
                return true;
            } else if (this.engine.board.moveNumber == 100) {
                this.result = 2;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Completes a player move from selectedSquare. It returns false unless the move passes both
     * isLegal and tryMove. On success it plays the capture animation if the destination held
     * a piece, updates check counters and sounds, and leaves the move in markedMove so paint
     * highlights both ends.
     */
    private boolean playMove(int move) {
        if (!this.engine.board.isLegal(move)) {
            return false;
        } else {
            // The destination is read before tryMove changes the board, to learn whether this move
            // captures.
            byte target = this.engine.board.squares[Board.toSquare(move)];
            if (!this.engine.board.tryMove(move)) {
                return false;
            }

            this.capturing = false;
            if (target > 0) {
                this.capturing = true;
                this.showAttack = true;
                // The effect is placed at the cursor's view cell, left unmirrored so it matches
                // where the piece is drawn.
                int square = Board.squareAt(this.cursorX + 3, this.cursorY + 3);
                this.pieceX = this.boardX + (Board.columnOf(square) - 3) * 27;
                this.pieceY = this.boardY + (Board.rowOf(square) - 3) * 28;

                // Blocks this call, repainting every 80 ms, until drawCaptureAnim clears
                // showAttack after its last frame, or on the next paint when animations are off.
                while (this.showAttack) {
                    try {
                        this.owner.repaint();
                        Thread.sleep(80L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            boolean check = false;
            // A check also starts the banner in paint. The counter raised here is redCheckCount
            // when flipped and blackCheckCount otherwise, capped at 10; playTurn raises the other
            // one.
            if (this.engine.board.isCheck()) {
                check = true;
                this.checking = true;
                if (flipped) {
                    if (this.redCheckCount < 10) {
                        ++this.redCheckCount;
                    }
                } else if (this.blackCheckCount < 10) {
                    ++this.blackCheckCount;
                }
            }

            // turn is read after tryMove: turn 1 picks leftAvatar, otherwise rightAvatar. Outside
            // story games, avatar 4 selects the pc sound variants. Check sounds take priority,
            // then the plain move sound, then the capture sound.
            int avatar = this.engine.board.turn == 1 ? this.leftAvatar : this.rightAvatar;
            if (check) {
                if (!this.storyGame && avatar == 4) {
                    if (this.owner.music.enabled) {
                        this.owner.music.play("/pcChech.wav", 1);
                    }
                } else if (this.owner.music.enabled) {
                    this.owner.music.play("/playerChech.wav", 1);
                }
            } else if (!this.capturing) {
                if (this.owner.music.enabled) {
                    this.owner.music.play("/down.mid", 1);
                }
            } else if (!this.storyGame && avatar == 4) {
                if (this.owner.music.enabled) {
                    this.owner.music.play("/pcci.wav", 1);
                }
            } else if (this.owner.music.enabled) {
                this.owner.music.play("/ci.wav", 1);
            }

            this.selectedSquare = 0;
            this.markedMove = move;
            return true;
        }
    }

    /**
     * In remove mode, removes the opposing piece under the cursor outright, counts it as a turn and
     * lets the engine reply. Only codes 10..15 can be removed when flipped and only 18..23
     * otherwise, so pieces 9 and 17 can never be removed. Any other square does nothing.
     */
    private void removePiece() {
        int square = Board.squareAt(this.cursorX + 3, this.cursorY + 3);
        if (flipped) {
            square = Board.mirror(square);
        }

        byte piece = this.engine.board.squares[square];
        if (flipped) {
            if (piece == 0 || piece <= 9 || piece > 15) {
                return;
            }

            // The turn advances before the record is taken, so the stored move number is the one
            // after the removal.
            this.engine.board.advanceTurn();
            // The triple is appended in the order undo reads it back: move number at size - 3,
            // square at size - 2, piece code at size - 1.
            this.moveHistory.addElement(String.valueOf(this.engine.board.moveNumber));
            this.moveHistory.addElement(String.valueOf(square));
            this.moveHistory.addElement(String.valueOf(this.engine.board.squares[square]));
            // The piece is cleared directly in squares, with no move or legality test involved.
            this.engine.board.squares[square] = 0;
            if (this.owner.music.enabled) {
                this.owner.music.play("/del.wav", 1);
            }

            this.removeMode = false;
            this.showDelete = true;

            // Waits in 20 ms steps for drawDeleteAnim to clear showDelete, so the effect finishes
            // before the engine replies.
            while (this.showDelete) {
                try {
                    this.owner.repaint();
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The engine then replies. If playTurn reports the game over, the screen moves to
            // phase 3 and redraws.
            if (!this.playTurn()) {
                this.selectMode = 0;
                this.phase = 3;
                this.needsRedraw = true;
            }

            return;
        } else {
            // Same steps as the flipped branch above, for codes 18..23.
            if (piece != 0 && piece > 17 && piece <= 23) {
                this.engine.board.advanceTurn();
                this.moveHistory.addElement(String.valueOf(this.engine.board.moveNumber));
                this.moveHistory.addElement(String.valueOf(square));
                this.moveHistory.addElement(String.valueOf(this.engine.board.squares[square]));
                this.engine.board.squares[square] = 0;
                if (this.owner.music.enabled) {
                    this.owner.music.play("/del.wav", 1);
                }

                this.removeMode = false;
                this.showDelete = true;

                while (this.showDelete) {
                    try {
                        this.owner.repaint();
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (!this.playTurn()) {
                    this.selectMode = 0;
                    this.phase = 3;
                    this.needsRedraw = true;
                }

                return;
            }

        }
    }

    /**
     * Engine reply after a player action, also used by paint for the engine's opening move. It
     * returns false when the game ends, either before the reply (finishTurn(false)) or after it
     * (finishTurn(true)). Outside hard mode it applies the engine's move and moves the cursor onto
     * its destination. It also starts the capture and check effects and sounds, repaints, pauses
     * 500 ms, and puts the cursor back at originX, originY. In hard mode the move is computed but
     * not applied here.
     */
    private boolean playTurn() {
        this.previewing = false;

        // Waits, repainting every 20 ms, until paint ends any running check banner, so the banner
        // is not cut short by the next move.
        while (this.checking) {
            try {
                this.owner.repaint();
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (this.finishTurn(false)) {
            return false;
        } else {
            // Net effect: hasMoved becomes true whenever phase is not 3 and either the board is
            // not flipped or moveCount is already above 0. The engine's opening move in a flipped
            // game therefore does not enable undo.
            if (this.phase == 3 || !flipped || this.moveCount == 0) {
                if (this.phase != 3 && !flipped) {
                    hasMoved = true;
                }
            } else {
                hasMoved = true;
            }

            ++this.moveCount;
            this.engine.level = this.level;
            this.engine.computeMove();
            if (!ChessCanvas.hardMode) {
                // The destination is read before tryMove. The capture effect starts only when
                // tryMove returns true and the square held a piece. Unlike playMove, this does not
                // wait for the effect, so it plays during the pause below.
                byte target = this.engine.board.squares[Board.toSquare(this.engine.lastMove)];
                boolean captured = this.engine.board.tryMove(this.engine.lastMove);
                this.markedMove = this.engine.lastMove;
                int square = Board.toSquare(this.markedMove);
                if (flipped) {
                    square = Board.mirror(square);
                }

                // Moves the cursor onto the engine's destination in view coordinates, so the
                // capture effect and markers appear there.
                this.cursorX = Board.columnOf(square) - 3;
                this.cursorY = Board.rowOf(square) - 3;
                if (captured) {
                    this.capturing = false;
                    if (target > 0) {
                        this.capturing = true;
                        this.showAttack = true;
                        square = Board.squareAt(this.cursorX + 3, this.cursorY + 3);
                        this.pieceX = this.boardX + (Board.columnOf(square) - 3) * 27;
                        this.pieceY = this.boardY + (Board.rowOf(square) - 3) * 28;
                    }
                }

                this.phase = 1;
                this.selectMode = 0;
                this.needsRedraw = true;
                boolean check = false;
                // Engine checks raise the counter opposite to the one playMove raises. Sounds pick
                // the pc variants by rightAvatar 4 alone, without the storyGame test that playMove
                // uses.
                if (this.engine.board.isCheck()) {
                    this.checking = true;
                    check = true;
                    if (flipped) {
                        if (this.blackCheckCount < 10) {
                            ++this.blackCheckCount;
                        }
                    } else if (this.redCheckCount < 10) {
                        ++this.redCheckCount;
                    }
                }

                if (check) {
                    if (this.rightAvatar == 4) {
                        if (this.owner.music.enabled) {
                            this.owner.music.play("/pcChech.wav", 1);
                        }
                    } else if (this.owner.music.enabled) {
                        this.owner.music.play("/playerChech.wav", 1);
                    }
                } else if (!this.capturing) {
                    // The engine's plain move makes no sound.
                } else if (this.rightAvatar == 4) {
                    if (this.owner.music.enabled) {
                        this.owner.music.play("/pcci.wav", 1);
                    }
                } else if (this.owner.music.enabled) {
                    this.owner.music.play("/ci.wav", 1);
                }
            }

            // Repaints and holds 500 ms so the reply is visible before the end test and the cursor
            // restore.
            this.owner.repaint();

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.cursorX = this.originX;
            this.cursorY = this.originY;
            return !this.finishTurn(true);
        }
    }

    /**
     * Handles one input pass; at most one group of branches runs, in priority order. The order is:
     * the game-over key, dismissing a popup, the hard mode undo prompt, and then, only when
     * inputEnabled, the pause menu, the save list, the option menu, the button menu and finally
     * the board. Branches that change the board call playMove, removePiece or playTurn, which
     * block until their animations end.
     */
    public final void handleInput() {
        // After the game ends, key 3407647 returns phase to 0 and opens the pause menu with
        // back.mid.
        if (this.phase == 3 && this.owner.isKeyDown(3407647)) {
            this.phase = 0;
            this.menuOffset = 0;
            if (this.menuOffset == 0 && this.owner.music.enabled) {
                this.owner.music.play("/back.mid", -1);
            }
        } else if (showMessage && this.owner.isKeyDown(3407647)) {
            showMessage = false;
        } else if (this.confirmUndo) {
            // Accepting undoes two steps for the other side. Either answer closes both the prompt
            // and the button menu.
            if (this.owner.isKeyDown(1048576)) {
                boolean undoPending = true;

                for (int step = 0; step < 2; ++step) {
                    // Undo restores at most one recorded removal per call, because undoPending
                    // drops to false after the first restore. The history holds triples of move
                    // number, square and piece, always appended three at a time, so a non-empty
                    // size is at least 3 and the size-3 read stays in range. The triple is used
                    // only if it was recorded at moveNumber - 1. Any other step calls takeBack on
                    // the board instead.
                    if (this.moveHistory.size() > 0 && undoPending && Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 3)) == this.engine.board.moveNumber - 1) {
                        this.engine.board.squares[Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte) Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 1));

                        for (int removed = 0; removed < 3; ++removed) {
                            this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                        }

                        undoPending = false;
                        this.engine.board.advanceTurn();
                    } else {
                        this.engine.board.takeBack();
                    }
                }

                this.confirmUndo = false;
                this.menuVisible = false;
            } else if (this.owner.isKeyDown(2097152)) {
                this.confirmUndo = false;
                this.menuVisible = false;
            }
        } else {
            if (this.inputEnabled) {
                if (this.menuOffset >= 0) {
                    // menuOffset alternates between 0 and 1.
                    if (this.owner.isKeyDown(66563)) {
                        this.menuOffset = ++this.menuOffset % 2;
                    }

                    if (this.owner.isKeyDown(1056784)) {
                        // won is captured first because resetGame sets result back to 0.
                        boolean won = this.result == 1;
                        // Offset 1 restarts this game. Offset 0 leaves the board: to screen 3 for
                        // a free game with no target, otherwise to screen 13.
                        if (this.menuOffset == 1) {
                            if (this.owner.music.enabled) {
                                this.owner.music.stop();
                            }

                            this.resetGame();
                        } else if (this.endgameIndex == -1 && this.targetIndex == -1) {
                            if (this.owner.music.enabled) {
                                this.owner.music.stop();
                                this.owner.music.play("/back.mid", -1);
                            }

                            if (this.owner.newGameFlag == 1) {
                                this.owner.loadSettings();
                            }

                            this.owner.setScreen((byte) 3);
                        } else {
                            if (this.owner.music.enabled) {
                                this.owner.music.stop();
                                this.owner.music.play("/back.mid", -1);
                            }

                            this.owner.setScreen((byte) 13);
                        }

                        // Results are filed by point 0..8 using index % 9, so endgameIndex 22
                        // records point 4. This runs on every path, including a restart, because
                        // resetGame leaves endgameIndex and targetIndex unchanged.
                        if (this.endgameIndex != -1) {
                            SaveData.recordResult(this.endgameIndex % 9, won);
                        } else if (this.endgameIndex == -1 && this.targetIndex != -1) {
                            SaveData.recordResult(this.targetIndex % 9, won);
                        }
                    }
                } else if (this.saveListOpen) {
                    if (this.owner.isKeyDown(65538)) {
                        // The cursor wraps over the three slots: down from 2 goes to 0, and up
                        // from 0 goes to 2.
                        this.menuIndex = ++this.menuIndex % 3;
                    } else if (this.owner.isKeyDown(1025)) {
                        this.menuIndex = (--this.menuIndex + 3) % 3;
                    } else if (this.owner.isKeyDown(1056784)) {
                        // Slots are numbered 1..3 for save, hence menuIndex + 1; loadSlots then
                        // refreshes the list so it shows the new entry.
                        records.save(this.menuIndex + 1, this.owner.heroIndex, this.rightAvatar);
                        records.loadSlots();
                    } else if (this.owner.isKeyDown(2097152)) {
                        this.menuOpen = true;
                        this.saveListOpen = false;
                        // Leaving the save list returns to the option menu with its cursor on
                        // item 1, the item that opened the list.
                        this.menuIndex = 1;
                    }
                } else if (this.menuOpen) {
                    if (this.owner.isKeyDown(65538)) {
                        // Seven items, wrapping both ways, in the same order as the rows drawn by
                        // drawOptionMenu.
                        this.menuIndex = ++this.menuIndex % 7;
                    } else if (this.owner.isKeyDown(1025)) {
                        this.menuIndex = (--this.menuIndex + 7) % 7;
                    } else if (this.owner.isKeyDown(1056784)) {
                        switch (this.menuIndex) {
                            // Item 0 closes the menu and stops the music started when the menu
                            // opened.
                            case 0:
                                this.menuOpen = false;
                                if (this.owner.music.enabled) {
                                    this.owner.music.stop();
                                }
                                break;
                            // Item 1 switches to the save list with its cursor on the first slot.
                            case 1:
                                records.loadSlots();
                                this.saveListOpen = true;
                                this.menuOpen = false;
                                this.menuIndex = 0;
                                break;
                            // Item 2 flips music and stores the setting at once; item 3 flips
                            // animations without storing it.
                            case 2:
                                this.owner.music.enabled = !this.owner.music.enabled;
                                if (this.owner.music.enabled) {
                                    this.owner.music.play("/back.mid", -1);
                                } else {
                                    this.owner.music.stop();
                                }

                                this.owner.saveSettings();
                                break;
                            case 3:
                                this.owner.animationsOn = !this.owner.animationsOn;
                                break;
                            // Item 4 files the current result and restarts. Items 5 and 6 file it
                            // and leave, to screen 3 or screen 100.
                            case 4:
                                if (this.owner.music.enabled) {
                                    this.owner.music.stop();
                                }

                                if (this.endgameIndex != -1) {
                                    SaveData.recordResult(this.endgameIndex % 9, this.result == 1);
                                } else if (this.endgameIndex == -1 && this.targetIndex != -1) {
                                    SaveData.recordResult(this.targetIndex % 9, this.result == 1);
                                }

                                this.resetGame();
                                break;
                            case 5:
                                if (this.endgameIndex != -1) {
                                    SaveData.recordResult(this.endgameIndex % 9, this.result == 1);
                                } else if (this.endgameIndex == -1 && this.targetIndex != -1) {
                                    SaveData.recordResult(this.targetIndex % 9, this.result == 1);
                                }

                                if (this.owner.music.enabled) {
                                    this.owner.music.stop();
                                    this.owner.music.play("/back.mid", -1);
                                }

                                if (this.owner.newGameFlag == 1) {
                                    this.owner.loadSettings();
                                }

                                this.owner.setScreen((byte) 3);
                                break;
                            case 6:
                                if (this.endgameIndex != -1) {
                                    SaveData.recordResult(this.endgameIndex % 9, this.result == 1);
                                } else if (this.endgameIndex == -1 && this.targetIndex != -1) {
                                    SaveData.recordResult(this.targetIndex % 9, this.result == 1);
                                }

                                this.owner.setScreen((byte) 100);
                        }
                    }
                } else if (this.menuVisible) {
                    if (this.owner.isKeyDown(1025)) {
                        // With endgameIndex set, slot 0 is hidden, so the cursor cycles only
                        // between 1 and 2. Example: up from 1 wraps to 2.
                        if (this.endgameIndex != -1) {
                            if (this.menuCursor > 1) {
                                --this.menuCursor;
                            } else {
                                this.menuCursor = 2;
                            }
                        } else {
                            // With slot 0 shown, up wraps 0 to 2, since (0 - 1 + 3) % 3 = 2.
                            this.menuCursor = (byte) ((--this.menuCursor + 3) % 3);
                        }
                    } else if (this.owner.isKeyDown(65538)) {
                        if (this.endgameIndex != -1) {
                            if (this.menuCursor < 2) {
                                ++this.menuCursor;
                            } else {
                                this.menuCursor = 1;
                            }
                        } else {
                            this.menuCursor = (byte) ((++this.menuCursor) % 3);
                        }
                    } else if (this.owner.isKeyDown(8208)) {
                        SaveData.clearSlotLabels();
                        switch (this.menuCursor) {
                            case 0:
                                // Item 0 shows the engine's suggested move by loading it into
                                // markedMove with previewing set, so paint flashes its two
                                // squares. Without cardTwoBought the owner switches to screen 7
                                // with smsStep 2 instead.
                                if (ChessCanvas.cardTwoBought == 1) {
                                    this.menuVisible = false;
                                    this.blinkSquare = 0;

                                    for (int col = 0; col < 9; ++col) {
                                        for (int row = 0; row < 10; ++row) {
                                            this.hintGrid[col][row] = 0;
                                        }
                                    }

                                    // The engine uses this screen's level, the same setting
                                    // playTurn uses, and its answer is only shown, not played.
                                    this.engine.level = this.level;
                                    this.engine.computeMove();
                                    this.markedMove = this.engine.lastMove;
                                    this.previewing = true;
                                } else {
                                    this.owner.smsStep = 2;
                                    this.owner.returnScreen = this.owner.screenState;
                                    this.owner.setScreen((byte) 7);
                                }
                                break;
                            case 1:
                                this.blinkSquare = 0;

                                for (int col = 0; col < 9; ++col) {
                                    for (int row = 0; row < 10; ++row) {
                                        this.hintGrid[col][row] = 0;
                                    }
                                }

                                // In hard mode item 1 ends the game at once, with the result taken
                                // from whose turn it is. Otherwise it spends one of the three
                                // removals per game. When the count is at 0 it shows messages[0].
                                if (ChessCanvas.hardMode) {
                                    this.selectMode = 0;
                                    this.result = this.engine.board.turn == 1 ? 1 : 2;
                                    this.phase = 3;
                                } else if (ChessCanvas.cardThreeBought == 1) {
                                    if (removalsLeft > 0) {
                                        --removalsLeft;
                                        this.removeMode = true;
                                    } else {
                                        this.messageIndex = 0;
                                        showMessage = true;
                                    }
                                } else {
                                    this.owner.smsStep = 3;
                                    this.owner.returnScreen = this.owner.screenState;
                                    this.owner.setScreen((byte) 7);
                                }

                                this.menuVisible = false;
                                break;
                            case 2:
                                // Item 2 undoes only with cardOneBought set, after hasMoved is set
                                // and before the game ends.
                                if (ChessCanvas.cardOneBought == 1) {
                                    if (hasMoved && this.phase != 3) {
                                        this.blinkSquare = 0;

                                        for (int col = 0; col < 9; ++col) {
                                            for (int row = 0; row < 10; ++row) {
                                                this.hintGrid[col][row] = 0;
                                            }
                                        }

                                        this.menuVisible = false;
                                        boolean undoPending = true;
                                        // In hard mode the undo waits for the other side's consent
                                        // through confirmUndo. With moveNumber at 2 or less it is
                                        // refused and messages[1] is shown.
                                        if (ChessCanvas.hardMode) {
                                            if (this.engine.board.moveNumber <= 2) {
                                                this.messageIndex = 1;
                                                showMessage = true;
                                                this.confirmUndo = false;
                                                break;
                                            }

                                            this.confirmUndo = true;
                                        } else {
                                            // Outside hard mode two steps are undone at once. In a
                                            // flipped game at moveNumber 2 or less, a step only
                                            // advances the turn and does not take back. Otherwise,
                                            // as in the confirm path, a removal recorded at
                                            // moveNumber - 1 is restored in place of a takeBack,
                                            // at most once per undo.
                                            for (int step = 0; step < 2; ++step) {
                                                if (flipped && this.engine.board.moveNumber <= 2) {
                                                    this.engine.board.advanceTurn();
                                                } else if (this.moveHistory.size() > 0 && undoPending && Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 3)) == this.engine.board.moveNumber - 1) {
                                                    this.engine.board.squares[Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte) Integer.parseInt((String) this.moveHistory.elementAt(this.moveHistory.size() - 1));

                                                    for (int removed = 0; removed < 3; ++removed) {
                                                        this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                                                    }

                                                    undoPending = false;
                                                    this.engine.board.advanceTurn();
                                                } else {
                                                    this.engine.board.takeBack();
                                                }
                                            }
                                        }
                                    }

                                    // When nothing has been moved yet, messages[1] is shown. When
                                    // hasMoved is set but the game is over, only the menu closes.
                                    if (!hasMoved) {
                                        this.messageIndex = 1;
                                        showMessage = true;
                                    }

                                    this.menuVisible = false;
                                } else {
                                    // Each item whose card is missing sends the owner to screen 7
                                    // with its own smsStep (2, 3 or 1) and stores the current
                                    // screen in returnScreen.
                                    this.owner.smsStep = 1;
                                    this.owner.returnScreen = this.owner.screenState;
                                    this.owner.setScreen((byte) 7);
                                }
                                break;
                            default:
                                return;
                        }
                    } else if (this.owner.isKeyDown(2097152)) {
                        this.menuVisible = false;
                    }
                } else {
                    // Cancel leaves remove mode first. Only when remove mode is off does it open
                    // the button menu, with the cursor on slot 1 when slot 0 is hidden.
                    if (this.owner.isKeyDown(2097152) && this.phase != 3) {
                        if (this.removeMode) {
                            this.removeMode = false;
                        } else {
                            if (this.endgameIndex != -1) {
                                this.menuCursor = 1;
                            }

                            this.menuVisible = true;
                        }
                    }

                    byte moveX = 0;
                    byte moveY = 0;
                    // Phase 2 blocks selection. In remove mode the confirm key removes a piece
                    // instead of selecting one.
                    if (this.owner.isKeyDown(8208) && this.phase != 2) {
                        if (this.removeMode) {
                            this.removePiece();
                        } else {
                            this.blinkSquare = 0;
                            this.markedMove = 0;

                            for (int col = 0; col < 9; ++col) {
                                for (int row = 0; row < 10; ++row) {
                                    this.hintGrid[col][row] = 0;
                                }
                            }

                            // The board square under the cursor, mirrored when flipped.
                            int square = Board.squareAt(this.cursorX + 3, this.cursorY + 3);
                            if (flipped) {
                                square = Board.mirror(square);
                            }

                            // A square holding a piece of the side to move becomes the new
                            // selection, even when another piece is already selected.
                            if ((this.engine.board.squares[square] & Board.sideMask(this.engine.board.turn)) != 0) {
                                this.selectedSquare = square;

                                // Tests every possible target with isLegal and marks each legal
                                // one in hintGrid. On a flipped board the cell is mirrored: column
                                // 5, row 4 gives 8 - 2 = 6 and 9 - 1 = 8. The bounds test keeps
                                // cells outside 0..8 and 0..9 out of the grid.
                                for (int target = 0; target < 256; ++target) {
                                    if (this.engine.board.isLegal(Board.moveCode(this.selectedSquare, target))) {
                                        if (!flipped) {
                                            this.blinkSquare = square;
                                            this.highlightX = Board.columnOf(target) - 3;
                                            this.highlightY = Board.rowOf(target) - 3;
                                        } else {
                                            this.blinkSquare = square;
                                            this.highlightX = 8 - (Board.columnOf(target) - 3);
                                            this.highlightY = 9 - (Board.rowOf(target) - 3);
                                        }

                                        if (this.highlightX >= 0 && this.highlightX <= 8 && this.highlightY >= 0 && this.highlightY <= 9) {
                                            this.hintGrid[this.highlightX][this.highlightY] = 1;
                                        }
                                    }
                                }
                            } else if (this.selectedSquare > 0 && this.playMove(Board.moveCode(this.selectedSquare, square)) && !this.playTurn()) {
                                System.out.println("333333333333333333");
                                this.selectMode = 0;
                                this.phase = 3;
                                this.needsRedraw = true;
                            }
                        }
                    } else if (this.phase != 2 && this.inputEnabled && !this.checking) {
                        // keysDown is matched as a whole value, so only a single key code moves
                        // the cursor; each direction accepts two codes.
                        switch (this.owner.keysDown) {
                            case 2:
                            case 65536:
                                moveY = 1;
                                break;
                            case 4:
                            case 4096:
                                moveX = -1;
                                break;
                            case 8:
                            case 16384:
                                moveX = 1;
                                break;
                            case 1:
                            case 1024:
                                moveY = -1;
                                break;
                            // Key 1048576 opens the option menu and restarts back.mid. As the last
                            // case it needs no break, and the cursor keeps its cell because both
                            // deltas stay 0.
                            case 1048576:
                                this.menuOpen = true;
                                if (this.owner.music.enabled) {
                                    this.owner.music.stop();
                                    this.owner.music.play("/back.mid", -1);
                                }
                        }

                        // Wraps at the edges: cursorX 0 moving -1 gives (0 - 1 + 9) % 9 = 8, and
                        // rows wrap over 0..9 the same way. The new cell also becomes the origin
                        // that playTurn returns to.
                        this.cursorX = (this.cursorX + moveX + 9) % 9;
                        this.cursorY = (this.cursorY + moveY + 10) % 10;
                        this.originX = this.cursorX;
                        this.originY = this.cursorY;
                    }
                }
            }

        }
    }

    static {
        // Codes 9..15 and 17..23 get image names. Codes 0..8 and 16 have none, so their
        // pieceImages entries stay null.
        pieceNames[9] = "rk";
        pieceNames[10] = "ra";
        pieceNames[11] = "rb";
        pieceNames[12] = "rn";
        pieceNames[13] = "rr";
        pieceNames[14] = "rc";
        pieceNames[15] = "rp";
        pieceNames[17] = "bk";
        pieceNames[18] = "ba";
        pieceNames[19] = "bb";
        pieceNames[20] = "bn";
        pieceNames[21] = "br";
        pieceNames[22] = "bc";
        pieceNames[23] = "bp";

        // Images load once per class. Any failure is rethrown as a RuntimeException carrying only
        // the message, which makes class initialization fail.
        try {
            for (int index = 0; index < 24; ++index) {
                pieceImages[index] = pieceNames[index] == null ? null : ImageCache.get(pieceNames[index]);
            }

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
