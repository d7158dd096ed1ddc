/*
 * Runs a single-player jump puzzle on a 7x7 cross-shaped grid. The player moves a cursor, lifts a
 * piece, and jumps it over a neighbouring piece into an empty hole, which removes the jumped piece
 * and adds points. Key events are folded into a bit mask and routed through handleKeys, which only
 * moves the cursor and sets request flags. The game thread's gameLoop then calls updateGame to
 * apply those requests to boardState, and paint to draw into an off-screen buffer. boardState is
 * the shared model, and the pins sprites follow it through animations that advance one step per
 * painted frame. The first startThread call runs showSplash and initBoard on a loading thread, and
 * later calls start the game loop.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One run method serves both the loading thread and the game thread, and run tells them apart by
 * comparing the current thread with loadThread and gameThread.
 */
public class BowlingCanvas extends FullCanvas implements Runnable {
    Vector newLayer;
    /**
     * Off-screen image that paint fills each frame. setGame creates it, so paint needs setGame or
     * loadConfig to have run first.
     */
    public Image buffer = null;
    Graphics bufferGraphics = null;
    public BowlingGame game;
    /**
     * Each element is a Vector of drawable objects, and a layer's id is its index here as returned
     * by addLayer.
     */
    Vector layers = new Vector();
    Vector sounds = new Vector();
    /**
     * Holds Integer resource ids; the index of an id here locates the cached Sound at the same
     * index in sounds.
     */
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();
    private int frameRate = 100;
    /**
     * gameLoop keeps running only while the running thread is the one stored here, so clearing or
     * replacing this field ends the loop after its current frame.
     */
    public Thread gameThread = null;
    /**
     * Target milliseconds per frame, set by setFrameRate; the constructor's rate of 8 gives 1000 /
     * 8 = 125.
     */
    int frameDelay = 0;
    /**
     * When true, the direction and fire game actions set bits 22 to 26 instead of the bits shared
     * with keypad digits.
     */
    boolean alternateKeys = false;
    public byte[] imageData;

    /**
     * Bit n has the value 1 << n; keyPressed and keyReleased use the same values as literals, such
     * as 16L for bit 4.
     */
    public static final int KEY_BIT_0 = 1;
    public static final int KEY_BIT_1 = 2;
    public static final int KEY_BIT_2 = 4;
    public static final int KEY_BIT_3 = 8;
    public static final int KEY_BIT_4 = 16;
    public static final int KEY_BIT_5 = 32;
    public static final int KEY_BIT_6 = 64;
    public static final int KEY_BIT_7 = 128;
    public static final int KEY_BIT_8 = 256;
    public static final int KEY_BIT_9 = 512;
    public static final int KEY_BIT_10 = 1024;
    public static final int KEY_BIT_11 = 2048;
    public static final int KEY_BIT_12 = 4096;
    public static final int KEY_BIT_13 = 8192;
    public static final int KEY_BIT_14 = 16384;
    public static final int KEY_BIT_15 = 32768;
    public static final int KEY_BIT_16 = 65536;
    public static final int KEY_BIT_17 = 131072;
    public static final int KEY_BIT_18 = 262144;
    public static final int KEY_BIT_19 = 524288;
    public static final int KEY_BIT_20 = 1048576;
    public static final int KEY_BIT_21 = 2097152;
    public static final int KEY_BIT_22 = 4194304;
    public static final int KEY_BIT_23 = 8388608;
    public static final int KEY_BIT_24 = 16777216;
    public static final int KEY_BIT_25 = 33554432;
    public static final int KEY_BIT_26 = 67108864;
    public static final int KEY_BIT_1B = 2;

    /**
     * Codes of the two soft keys, read from layout entries 5000 and 5001 in loadConfig.
     */
    int[] softKeyCodes = new int[2];
    /**
     * Bit mask of held keys: bits 0 to 9 for digits, 10 for star, 11 for pound, 14 and 15 for the
     * soft keys, and 2, 4, 5, 6, 8 also for up, left, fire, right and down.
     */
    protected long keyState;
    Thread loadThread = null;
    /**
     * Loading percentage drawn as a bar by paintLoading. A value of 0 means loading has finished,
     * and handleMenuKeys only calls setStatus then.
     */
    int loadProgress = 1;
    Image splashImage = null;
    public boolean firstStart = true;
    boolean busy = false;
    Image progressImage;
    /**
     * Side length of the grid, used as the bound of the remaining-moves scan in updateGame.
     */
    int boardSize = 7;
    int timerLimit = 33;
    int spareCount = 3;
    /**
     * Counts painted game frames from 0 after resetGame. paintGame tests blinkTick / 2 == 0, which
     * with integer division holds for the values 0 and 1.
     */
    int blinkTick;
    /**
     * Counts successful jumps during play. When no moves remain it is rewritten as the number of
     * pieces left.
     */
    int jumpCount;
    int lastPin;
    int hitCount;
    int frameCount;
    int repeatCount;
    int initCount;
    int pendingCount;
    /**
     * Cursor cell as a column and a row; boardState and pins are indexed row first, as
     * [cursorRow][cursorCol].
     */
    int cursorCol;
    int cursorRow;
    /**
     * Cell of the lifted piece, set when a pick succeeds and used to restore the piece if a move
     * fails.
     */
    int fromCol;
    int fromRow;
    /**
     * Target cell of the last move request, also where the jump animation plays.
     */
    int moveCol;
    int moveRow;
    /**
     * Cell of the piece being jumped over, which the hit animation hides once it finishes.
     */
    int jumpedCol;
    int jumpedRow;
    /**
     * Pick animation step. paintGame raises it from 0 and shows frames 1 to 4, then hides the
     * lifted sprite.
     */
    int highlightTick;
    /**
     * Jump animation countdown. paintGame lowers it from 4, showing frames 3, 2, 1 and 0 on the
     * target, then sets it back to 4.
     */
    int flashTick;
    /**
     * Cursor highlight frame, incremented before use and wrapped from 10 back to 5. Starting at 5,
     * the frames shown are 6, 7, 8, 9, 5, 6 and so on.
     */
    int cursorAnim;
    /**
     * Hit animation frame. Starting at 11, paintGame shows 12, 13 and 14 before hiding the jumped
     * piece and setting it back to 11.
     */
    int hitAnim;
    int score;
    /**
     * Index 0 to 7 into dirX and dirY, advanced once per painted frame.
     */
    int animFrame;
    int lastTick;
    int spinCount;
    long startTime;
    long endTime;
    /**
     * Time of the last one-point score decay; resetGame sets it so decay counts from the start of
     * a game.
     */
    long lastTickTime;
    /**
     * Nine glyph indices. Slots 5 to 8 hold the four score digits written by updateScoreDisplay,
     * and only those slots are drawn.
     */
    byte[] scoreDigits;
    byte[] titleCodes = {23, 24, 22, 24, 27, 14, 22, 24, 31, 14, 28};
    byte[] labelCodes = {34, 24, 30, 32, 18, 23};
    /**
     * Paired with dirY, each index gives a one-pixel offset around a 3x3 square: index 0 is (1,
     * -1) and index 4 is (-1, 1). The cursor marker therefore circles its cell over eight frames.
     */
    byte[] dirX = {1, 1, 1, 0, -1, -1, -1, 0};
    byte[] dirY = {-1, 0, 1, 1, 1, 0, -1, -1};
    int[] pinSlots;
    /**
     * Values read by readLayout(1) to readLayout(22); index 0 is never filled. Entry 1 equal to 4
     * selects text-only results, entries 2 to 4 place the score, entries 5 to 8 size the result
     * box, and entries 9 to 22 give a frame size pair for each of the seven rows.
     */
    int[] layout;
    /**
     * Ids returned by addLayer in initBoard; the board layer is created first and gets 0.
     */
    int boardLayer;
    int scoreLayer;
    /**
     * Bonus indexed by the number of pieces left, applied only for fewer than 7: one piece adds
     * 500, three add 100, six add 20.
     */
    final int[] bonusTable = {0, 500, 300, 100, 70, 50, 20, 10};
    final int initialScore = 1000;
    /**
     * Points indexed by the running jump count, filled by the constructor.
     */
    final int[] pointTable;
    /**
     * True while a piece is lifted. Its cell in boardState has already been set to 0.
     */
    boolean ballSelected;
    /**
     * Set by handleKeys on the event thread and consumed by updateGame on the game thread.
     */
    boolean moveRequested;
    /**
     * Set by handleKeys when fire is pressed with nothing lifted; updateGame clears it whether or
     * not a piece was there.
     */
    boolean pickRequested;
    boolean jumpValid;
    boolean boardChanged;
    /**
     * True when the cursor sits on an empty cell that the lifted piece cannot reach. updateGame
     * changes it only while the cursor is on an empty cell, so the last value stays while the
     * cursor is on a piece.
     */
    boolean invalidTarget;
    boolean pickAnim;
    boolean jumpAnim;
    /**
     * Set when the cursor moves or a move fails, so paintGame animates the piece under the cursor.
     */
    boolean cursorDirty;
    boolean hitAnimActive;
    /**
     * Result of the last remaining-moves scan; false ends the game in updateGame.
     */
    boolean hasMoves;
    boolean gameOver;
    boolean exitRequested;
    /**
     * resultDrawn, resultRequested and confirmed step through the end screen. The first fire sets
     * resultRequested, the second sets confirmed, and paintGame then clears gameOver and sets
     * exitRequested.
     */
    boolean resultDrawn;
    boolean resultRequested;
    boolean confirmed;
    boolean ready;
    boolean fireKey;
    Image background;
    Image altImage;
    Image hudImage;
    Image overlayImage;
    /**
     * Drawn around the cursor on an empty hole while a piece is lifted and the hole is a legal
     * target. pinImage is used in the other cases.
     */
    Image selectedImage;
    Image pinImage;
    Image resultImage;
    Image[] digitImages;
    PinSprite[] pinSprites;
    PinSprite[] ballSprites;
    /**
     * A single sprite drawn once per score digit with a different frame and offset, in paintGame.
     */
    PinSprite digitSprite;
    /**
     * Sprite for the row being built in initBoard; each cell receives its own copy.
     */
    PinSprite pinTemplate;
    /**
     * Sprites indexed [row][col], null at the 16 cells outside the cross.
     */
    PinSprite[][] pins;
    String message;
    /**
     * Pixel positions of each cell's sprite, indexed [row][col]; the outside cells hold 0.
     */
    int[][] pinStartX;
    int[][] pinStartY;
    /**
     * Pixel positions of the cursor marker per cell. They match pinStartX and pinStartY except in
     * rows 4 to 6, which are shifted by a few pixels.
     */
    int[][] cursorX;
    int[][] cursorY;
    /**
     * 1 holds a piece, 0 is an empty hole, and -1 lies outside the board. Any test for 0 or 1
     * treats the outside cells as blocked.
     */
    int[][] boardState;

    public void setGame(BowlingGame game) {
        this.game = game;
        // The buffer matches the canvas size. paint fills it and then copies it to the screen.
        this.buffer = Image.createImage(this.getWidth(), this.getHeight());
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * Creates an empty layer and returns its index, so the first call returns 0 and the second
     * returns 1.
     */
    public int addLayer() {
        this.newLayer = new Vector();
        this.layers.addElement(this.newLayer);
        return this.layers.size() - 1;
    }

    /**
     * The clip is reset to the whole buffer before drawing, and the finished frame reaches the
     * screen in a single drawImage.
     */
    public void paint(Graphics g) {
        this.bufferGraphics.setClip(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
        this.paintGame(this.bufferGraphics);
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void playSound(int resourceId) {
        // Plays the sound once, without looping.
        this.playSound(resourceId, false);
    }

    /**
     * Only one sound plays at a time, because everything is stopped first. Each resource is
     * decoded once and then cached. soundIds, soundTypes and sounds are parallel vectors kept by
     * the same index, so they must grow together.
     */
    public void playSound(int resourceId, boolean loop) {
        if (!this.game.soundsEnabled) {
            return;
        }

        // Stopping every cached sound first means a new sound replaces whatever is playing.
        this.stopSounds();
        // indexOf compares with Integer.equals, so a new Integer with the same value finds the
        // cached entry.
        int idIndex = this.soundIds.indexOf(new Integer(resourceId));
        if (idIndex > -1) {
            try {
                ((Sound) this.sounds.elementAt(idIndex)).play(loop ? 0 : 1);
            } catch (Exception e) {
            }
        } else {
            // The first request for a resource decodes it and caches it, using the sound type the
            // game reports.
            byte[] soundData = BowlingGame.loadData(resourceId);
            int type = this.game.getSoundType();
            this.soundIds.addElement(new Integer(resourceId));
            this.soundTypes.addElement(new Integer(type));
            // Type 2 uses format 1 and type 4 uses format 5, which are the FORMAT_TONE and
            // FORMAT_WAV values of the Sound class. The play count is 0 for endless looping and 1
            // for a single play.
            if (type == 2) {
                Sound s1 = new Sound(soundData, 1);

                try {
                    // The sound is cached before play, so it stays cached even if play throws.
                    this.sounds.addElement(s1);
                    s1.play(loop ? 0 : 1);
                } catch (Exception e) {
                }
            } else if (type == 4) {
                Sound s2 = new Sound(soundData, 5);

                try {
                    this.sounds.addElement(s2);
                    s2.play(loop ? 0 : 1);
                } catch (Exception e) {
                }
            }
        }

    }

    public void stopSounds() {
        // Stops each cached Sound, whether or not it is playing.
        for (int i = 0; i < this.sounds.size(); ++i) {
            ((Sound) this.sounds.elementAt(i)).stop();
        }

    }

    /**
     * layerId must come from addLayer; an unknown id makes elementAt throw.
     */
    public void addToLayer(int layerId, Object obj) {
        ((Vector) this.layers.elementAt(layerId)).addElement(obj);
    }

    public void drawLayer(int layerId, Graphics g, int offsetX, int offsetY) {
        Vector objects = (Vector) this.layers.elementAt(layerId);

        // Iterates from the last object added to the first, so the first object added to a layer
        // is drawn last and ends up on top. Objects of other types are skipped.
        for (int j = objects.size() - 1; j >= 0; --j) {
            Object obj = objects.elementAt(j);
            if (obj instanceof PinSprite) {
                ((PinSprite) obj).draw(g, offsetX, offsetY);
            } else if (obj instanceof Ball) {
                ((Ball) obj).draw(g, offsetX, offsetY);
            }
        }

    }

    public void setActive(boolean active) {
    }

    /**
     * Creates the buffer, loads data resource 5 into imageData, and reads the two soft key codes.
     */
    public void loadConfig(BowlingGame game) {
        this.setGame(game);
        this.imageData = BowlingGame.loadData(5);

        for (int i = 0; i < 2; ++i) {
            this.softKeyCodes[i] = game.readLayout(5000 + i);
            // stored as unsigned 16-bit values, soft key codes are negative
            if (this.softKeyCodes[i] > 32767) {
                // Maps the upper half of the 16-bit range onto negative values, so 65530 becomes
                // 65530 - 65536 = -6.
                this.softKeyCodes[i] -= 65536;
            }
        }
    }

    public void setFrameRate(int maxFPS) {
        // Integer division, so 8 gives 125 ms and 3 gives 333 ms. A maxFPS of 0 throws
        // ArithmeticException.
        this.frameDelay = 1000 / maxFPS;
    }

    /**
     * Each frame updates with the elapsed time, paints, then sleeps the rest of frameDelay but at
     * least 5 ms. With frameDelay 125, a 40 ms frame sleeps 85 ms and a 130 ms frame sleeps 5 ms.
     */
    public void gameLoop() {
        long lastTime = System.currentTimeMillis();
        long minSleep = 5L;

        while (Thread.currentThread() == this.gameThread && this.gameThread != null) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            lastTime = now;
            this.updateGame(elapsed);
            this.repaint();
            // Waits until the pending paint has run, so drawing finishes before the frame's sleep
            // starts.
            this.serviceRepaints();

            try {
                Thread.sleep(Math.max(minSleep, this.frameDelay - (System.currentTimeMillis() - now)));
            } catch (Exception e) {
            }
        }

    }

    public void onKeysChanged(long keys) {
    }

    /**
     * Bits accumulate while keys are pressed and are cleared by keyReleased, and each press passes
     * the whole mask to handleKeys.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = 0;

        try {
            // getGameAction throws for codes it does not recognise, such as some soft keys. The
            // action then stays 0 and only the key code checks below apply.
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        // A key that is both a digit and a game action, such as '2' as UP, sets the same bit from
        // both branches.
        if (gameAction == LEFT) {
            if (this.alternateKeys) {
                this.keyState |= 4194304L;
            } else {
                this.keyState |= 16L;
            }
        } else if (gameAction == RIGHT) {
            if (this.alternateKeys) {
                this.keyState |= 8388608L;
            } else {
                this.keyState |= 64L;
            }
        } else if (gameAction == UP) {
            if (this.alternateKeys) {
                this.keyState |= 16777216L;
            } else {
                this.keyState |= 4L;
            }
        } else if (gameAction == DOWN) {
            if (this.alternateKeys) {
                this.keyState |= 33554432L;
            } else {
                this.keyState |= 256L;
            }
        } else if (gameAction == FIRE) {
            if (this.alternateKeys) {
                this.keyState |= 67108864L;
            } else {
                this.keyState |= 32L;
            }
        }

        // Digits 0 to 9 set bits 0 to 9, star sets bit 10, pound sets bit 11, and the soft keys
        // set bits 14 and 15.
        if (keyCode == KEY_NUM0) {
            this.keyState |= 1L;
        } else if (keyCode == KEY_NUM1) {
            this.keyState |= 2L;
        } else if (keyCode == KEY_NUM2) {
            this.keyState |= 4L;
        } else if (keyCode == KEY_NUM3) {
            this.keyState |= 8L;
        } else if (keyCode == KEY_NUM4) {
            this.keyState |= 16L;
        } else if (keyCode == KEY_NUM5) {
            this.keyState |= 32L;
        } else if (keyCode == KEY_NUM6) {
            this.keyState |= 64L;
        } else if (keyCode == KEY_NUM7) {
            this.keyState |= 128L;
        } else if (keyCode == KEY_NUM8) {
            this.keyState |= 256L;
        } else if (keyCode == KEY_NUM9) {
            this.keyState |= 512L;
        } else if (keyCode == KEY_POUND) {
            this.keyState |= 2048L;
        } else if (keyCode == KEY_STAR) {
            this.keyState |= 1024L;
        } else if (keyCode == this.softKeyCodes[0]) {
            this.keyState |= 16384L;
        } else if (keyCode == this.softKeyCodes[1]) {
            this.keyState |= 32768L;
        }

        // handleKeys compares the mask with single values such as 4L. Pressing 2 sets bit 2 from
        // both branches, giving 4 and therefore an up move, but any second held key changes the
        // value so that it matches nothing.
        this.handleKeys(this.keyState);
    }

    /**
     * Sets keyState to 0 before the bit clears below run, so after any release no key is counted
     * as held.
     */
    public final void keyReleased(int keyCode) {
        this.keyState = 0L;
        int gameAction = 0;

        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (gameAction == LEFT) {
            if (this.alternateKeys) {
                // Each mask is the complement of one bit: -4194305 is ~4194304, clearing bit 22,
                // and -17 is ~16, clearing bit 4.
                this.keyState &= -4194305L;
            } else {
                this.keyState &= -17L;
            }
        } else if (gameAction == RIGHT) {
            if (this.alternateKeys) {
                this.keyState &= -8388609L;
            } else {
                this.keyState &= -65L;
            }
        } else if (gameAction == UP) {
            if (this.alternateKeys) {
                this.keyState &= -16777217L;
            } else {
                this.keyState &= -5L;
            }
        } else if (gameAction == DOWN) {
            if (this.alternateKeys) {
                this.keyState &= -33554433L;
            } else {
                this.keyState &= -257L;
            }
        } else if (gameAction == FIRE) {
            if (this.alternateKeys) {
                this.keyState &= -67108865L;
            } else {
                this.keyState &= -33L;
            }
        }

        if (keyCode == KEY_NUM0) {
            this.keyState &= -2L;
        } else if (keyCode == KEY_NUM1) {
            this.keyState &= -3L;
        } else if (keyCode == KEY_NUM2) {
            this.keyState &= -5L;
        } else if (keyCode == KEY_NUM3) {
            this.keyState &= -9L;
        } else if (keyCode == KEY_NUM4) {
            this.keyState &= -17L;
        } else if (keyCode == KEY_NUM5) {
            this.keyState &= -33L;
        } else if (keyCode == KEY_NUM6) {
            this.keyState &= -65L;
        } else if (keyCode == KEY_NUM7) {
            this.keyState &= -129L;
        } else if (keyCode == KEY_NUM8) {
            this.keyState &= -257L;
        } else if (keyCode == KEY_NUM9) {
            this.keyState &= -513L;
        } else if (keyCode == KEY_POUND) {
            this.keyState &= -2049L;
        } else if (keyCode == KEY_STAR) {
            this.keyState &= -1025L;
        } else if (keyCode == this.softKeyCodes[0]) {
            this.keyState &= -16385L;
        } else if (keyCode == this.softKeyCodes[1]) {
            this.keyState &= -32769L;
        }

        // Reports the new mask through notifyKeysReleased, which forwards it to onKeysChanged.
        this.notifyKeysReleased(this.keyState);
    }

    public void setupGame(BowlingGame game) {
        this.loadConfig(game);
    }

    /**
     * Called with the key mask from handleKeys. When game.phase is 7, or when soft key 0 (bit 14)
     * is held, it calls setStatus(1) once loading has finished. It then runs keyReleased, which
     * zeroes keyState.
     */
    public void handleMenuKeys(long keyCode) {
        if (this.game.phase == 7) {
            if (this.loadProgress == 0) {
                this.game.setStatus(1);
            }

            this.keyReleased((int) keyCode);
        } else if ((keyCode & 16384L) > 0L) {
            if (this.loadProgress == 0) {
                this.game.setStatus(1);
            }

            this.keyReleased((int) keyCode);
        }

    }

    /**
     * The first call starts the loading thread. Each later call drops that reference and starts a
     * new game thread, which replaces gameThread and so ends any earlier game loop.
     */
    public void startThread() {
        if (this.firstStart) {
            this.firstStart = false;
            this.loadThread = new Thread(this);
            this.loadThread.start();
        } else {
            this.loadThread = null;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

    }

    public void stopThread() {
        // Clearing gameThread makes gameLoop exit after its current frame.
        this.gameThread = null;
        this.loadThread = null;
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        if (currentThread == this.loadThread) {
            this.showSplash();
        } else if (currentThread == this.gameThread) {
            // Drops the loading images before the loop starts so their memory can be reclaimed.
            this.splashImage = null;
            this.progressImage = null;
            System.gc();
            this.gameLoop();
        }

    }

    /**
     * Shows image 0 for two seconds if it loads; an exception there is swallowed and loading goes
     * on. It then loads image 2 and builds the progress strip. initBoard runs only while
     * game.boardBuilt is false, so the board is built once per game object.
     */
    public void showSplash() {
        try {
            this.splashImage = this.game.loadImage(0);
            if (this.splashImage != null) {
                this.repaint();
                Thread.sleep(2000L);
            }
        } catch (Exception e) {
        }

        this.splashImage = this.game.loadImage(2);
        this.progressImage = Image.createImage(this.getWidth(), 4);
        // Drawing image 2 at y = -(height - 4) puts its rows from height - 4 downward at the top
        // of the 4-pixel strip, so the strip holds the image's bottom four rows.
        this.progressImage.getGraphics().drawImage(this.splashImage, 0, -this.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
        this.repaint();
        if (!this.game.boardBuilt) {
            this.initBoard();
            this.game.boardBuilt = true;
        }

    }

    /**
     * The 10 ms sleep after each repaint request lets the bar update between loading steps.
     */
    public void setLoadProgress(int progress) {
        this.loadProgress = progress;
        this.repaint();

        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }

    }

    /**
     * Draws only while game.screen is 7. The splash is drawn once and then released, so later
     * calls draw just the bar over what the buffer already holds.
     */
    public void paintLoading(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.game.screen == 7) {
            if (this.splashImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                this.splashImage = null;
            }

            if (this.loadProgress > 0) {
                g.setColor(0);
                // The bar is (progress - 1) percent of the width: on a 240-pixel screen, 50 gives
                // 49 * 240 / 100 = 117 pixels, and 1 gives 0.
                g.fillRect(0, this.getHeight() - 4, (this.loadProgress - 1) * this.getWidth() / 100, 4);
            }

            // At 100 the strip copied from image 2 covers the bar.
            if (this.loadProgress == 100 && this.progressImage != null) {
                g.drawImage(this.progressImage, 0, this.getHeight() - 4, Graphics.LEFT | Graphics.TOP);
            }
        }

    }

    /**
     * Fills the lookup tables before setupGame, which creates the buffer and reads the soft keys,
     * and sets a frame rate of 8, that is 125 ms per frame.
     */
    public BowlingCanvas(BowlingGame game) {
        // 49 entries indexed by jump count: 13 entries of 10 after index 0, then 20 from index 14,
        // 30 from 21 and 40 from 28. The 31 jumps possible on this board earn 640 points.
        this.pointTable = new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 20, 20, 20, 20, 20, 20, 20, 30, 30, 30, 30, 30, 30, 30, 40, 40, 40, 40, 40, 50, 50, 50, 50, 50, 50, 60, 60, 60, 70, 70, 70, 80, 80, 90, 90};
        this.digitImages = new Image[this.boardSize];
        this.pins = new PinSprite[7][7];
        this.message = "";
        this.pinStartX = new int[][]{{0, 0, 22, 36, 48, 0, 0}, {0, 0, 25, 38, 52, 0, 0}, {2, 16, 29, 43, 58, 72, 86}, {4, 20, 35, 49, 65, 80, 95}, {7, 23, 40, 57, 74, 90, 106}, {0, 0, 46, 68, 87, 0, 0}, {0, 0, 55, 78, 101, 0, 0}};
        this.pinStartY = new int[][]{{0, 0, 11, 8, 5, 0, 0}, {0, 0, 21, 17, 14, 0, 0}, {41, 36, 33, 29, 25, 21, 17}, {56, 51, 47, 42, 37, 34, 30}, {73, 68, 63, 58, 53, 49, 44}, {0, 0, 84, 77, 72, 0, 0}, {0, 0, 108, 103, 98, 0, 0}};
        this.cursorX = new int[][]{{0, 0, 22, 36, 48, 0, 0}, {0, 0, 25, 38, 52, 0, 0}, {2, 16, 29, 43, 58, 72, 86}, {4, 20, 35, 49, 65, 80, 95}, {9, 24, 41, 58, 75, 91, 107}, {0, 0, 47, 69, 88, 0, 0}, {0, 0, 59, 82, 105, 0, 0}};
        this.cursorY = new int[][]{{0, 0, 11, 8, 5, 0, 0}, {0, 0, 21, 17, 14, 0, 0}, {41, 36, 33, 29, 25, 21, 17}, {56, 51, 47, 42, 37, 34, 30}, {74, 69, 64, 59, 54, 50, 45}, {0, 0, 86, 79, 74, 0, 0}, {0, 0, 110, 105, 100, 0, 0}};
        // The starting layout: 32 pieces with the centre cell [3][3] empty.
        this.boardState = new int[][]{{-1, -1, 1, 1, 1, -1, -1}, {-1, -1, 1, 1, 1, -1, -1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 0, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {-1, -1, 1, 1, 1, -1, -1}, {-1, -1, 1, 1, 1, -1, -1}};
        this.setupGame(game);
        this.setFrameRate(8);
    }

    /**
     * Builds the layers and sprites, loads images, resets the game, and warms up the two end
     * sounds. setLoadProgress is called with 10, 30, 50, 60, 100 and finally 0 to mark the end of
     * loading.
     */
    public void initBoard() {
        try {
            this.setLoadProgress(10);
            this.layout = new int[23];

            for (int j = 1; j < 23; ++j) {
                this.layout[j] = this.game.readLayout(j);
            }

            this.boardLayer = this.addLayer();
            this.scoreLayer = this.addLayer();
            int imageId = 54;
            // Row i reads its sprite size from layout[9 + 2i] and layout[10 + 2i], so row 6 uses
            // entries 21 and 22.
            int layoutIndex = 9;

            try {
                // each row uses its own image, counting down from 54
                for (int i = 0; i < 7; ++i) {
                    this.pinTemplate = new PinSprite(this.game.loadImage(imageId), this.layout[layoutIndex], this.layout[layoutIndex + 1]);

                    for (int k = 0; k < 7; ++k) {
                        // False only when the row is 0, 1, 5 or 6 and the column is also 0, 1, 5
                        // or 6. For example (0, 2) gets a sprite and (1, 5) does not.
                        if ((i != 0 && i != 1 || k != 0 && k != 1) && (i != 5 && i != 6 || k != 0 && k != 1) && (i != 0 && i != 1 || k != 5 && k != 6) && (i != 5 && i != 6 || k != 5 && k != 6)) {
                            // Each cell gets its own copy, so its frame and visibility change
                            // without affecting the other cells.
                            this.pins[i][k] = new PinSprite(this.pinTemplate);
                            this.pins[i][k].setPosition(this.pinStartX[i][k], this.pinStartY[i][k]);
                            this.pins[i][k].setFrame(0);
                            this.addToLayer(this.boardLayer, this.pins[i][k]);
                        } else {
                            this.pins[i][k] = null;
                        }
                    }

                    layoutIndex += 2;
                    --imageId;
                }
            } catch (Exception e) {
                System.out.println("Exception in Init:" + e);
            }

            // Image 64 built with layout[3] and layout[4] as its size arguments.
            this.digitSprite = new PinSprite(this.game.loadImage(64), this.layout[3], this.layout[4]);
            this.addToLayer(this.scoreLayer, this.digitSprite);
            this.setLoadProgress(30);
            this.background = this.game.loadImage(3);
            this.selectedImage = this.game.loadImage(80);
            this.pinImage = this.game.loadImage(81);
            this.setLoadProgress(50);
            this.scoreDigits = new byte[9];
            // Needs scoreDigits and the pin sprites created above, because it writes to both.
            this.resetGame();
            this.setLoadProgress(60);
            // Each end sound is played and stopped once so that it is decoded and cached before
            // the game ends.
            this.playSound(115);
            this.stopSounds();
            this.playSound(116);
            this.stopSounds();
            this.setLoadProgress(100);
            // The 0 reached here marks loading as done for handleMenuKeys.
            this.setLoadProgress(0);
        } catch (Exception e) {
            System.out.println("Exception in Init: " + e);
        }

    }

    /**
     * Restores every counter, flag and animation start value, refills boardState, and makes every
     * sprite visible on frame 0. It requires initBoard to have created the pins.
     */
    public void resetGame() {
        this.jumpCount = 0;
        this.blinkTick = 0;
        this.hitCount = 0;
        this.frameCount = 0;
        this.repeatCount = 0;
        this.initCount = 0;
        this.pendingCount = 0;
        // The cursor starts at row 0, column 2, the first cell of the top arm.
        this.cursorCol = 2;
        this.cursorRow = 0;
        this.highlightTick = 0;
        this.flashTick = 4;
        this.cursorAnim = 5;
        this.hitAnim = 11;
        this.animFrame = 0;
        this.score = 0;
        this.lastPin = 0;
        this.startTime = 0L;
        this.endTime = 0L;
        this.ballSelected = false;
        this.moveRequested = false;
        this.pickRequested = false;
        this.jumpValid = false;
        this.boardChanged = false;
        this.pickAnim = false;
        this.jumpAnim = false;
        this.cursorDirty = true;
        this.hitAnimActive = false;
        this.hasMoves = true;
        this.resultDrawn = false;
        this.invalidTarget = false;
        this.gameOver = false;
        this.exitRequested = false;
        this.resultRequested = false;
        this.confirmed = false;
        this.resultImage = null;
        this.fireKey = false;

        try {
            this.lastTickTime = System.currentTimeMillis();

            for (int t = 0; t < 9; ++t) {
                this.scoreDigits[t] = 0;
            }

            this.ready = false;

            int row;
            for (row = 0; row < 7; ++row) {
                for (int col = 0; col < 7; ++col) {
                    this.boardState[row][col] = 1;
                    if ((row != 0 && row != 1 || col != 0 && col != 1) && (row != 5 && row != 6 || col != 0 && col != 1) && (row != 0 && row != 1 || col != 5 && col != 6) && (row != 5 && row != 6 || col != 5 && col != 6)) {
                        // Works only because initBoard has already built every sprite inside the
                        // cross.
                        this.pins[row][col].setFrame(0);
                        this.pins[row][col].setVisible(true);
                    } else {
                        this.pins[row][col] = null;
                    }
                }
            }

            // Empties the centre cell, leaving 32 pieces.
            this.pins[3][3].setVisible(false);
            this.boardState[3][3] = 0;

            // the four 2x2 corners lie outside the cross-shaped board
            for (row = 0; row <= 1; ++row) {
                this.boardState[row][0] = -1;
                this.boardState[row][1] = -1;
                this.boardState[row][5] = -1;
                this.boardState[row][6] = -1;
                this.boardState[row + 5][0] = -1;
                this.boardState[row + 5][1] = -1;
                this.boardState[row + 5][5] = -1;
                this.boardState[row + 5][6] = -1;
            }
        } catch (Exception e) {
            System.out.println("Exception in Reset: " + e);
        }

    }

    public void restart() {
        this.resetGame();
    }

    public void startNewGame() {
        this.startThread();
        this.startTime = System.currentTimeMillis();
    }

    public void stopAll() {
        this.stopSounds();
        this.stopThread();
    }

    public int getScore() {
        return this.score;
    }

    /**
     * Writes four decimal digits of score into slots 5 to 8 by dividing by 1000, 100 and 10 in
     * turn, then storing the remainder. For 1234: slot 5 gets 1 and the rest 234, slot 6 gets 2,
     * slot 7 gets 3, slot 8 gets 4.
     */
    public void updateScoreDisplay() {
        int index = 0;
        int power = 1000;
        int digit = 0;
        int s = this.score;

        try {
            // Fixed glyph indices in slots 0 to 4, which paintGame does not draw.
            this.scoreDigits[0] = 28;
            this.scoreDigits[1] = 12;
            this.scoreDigits[2] = 24;
            this.scoreDigits[3] = 27;
            this.scoreDigits[4] = 14;

            for (index = 5; power != 1; power /= 10) {
                digit = s / power;
                this.scoreDigits[index] = (byte) digit;
                s -= digit * power;
                ++index;
            }

            this.scoreDigits[index] = (byte) s;
        } catch (Exception e) {
            System.out.println("Font-Exception");
        }

    }

    /**
     * Runs once per frame in a fixed order: pick request, target check, move request,
     * remaining-moves scan, exit request. A move therefore ends the game in the same frame that
     * the scan finds no moves left.
     */
    public void updateGame(long elapsed) {
        if (this.pickRequested && !this.gameOver) {
            // Fire on an empty cell lifts nothing. Lifting a piece empties its cell in boardState
            // at once.
            if (this.boardState[this.cursorRow][this.cursorCol] == 1) {
                this.boardState[this.cursorRow][this.cursorCol] = 0;
                this.fromRow = this.cursorRow;
                this.fromCol = this.cursorCol;
                this.pickAnim = true;
                this.ballSelected = true;
            }

            this.pickRequested = false;
        }

        if (this.ballSelected) {
            // A target is legal when it is empty, two cells away in a straight line, and has a
            // piece in between. For a piece lifted from (3, 1), target (3, 3) is legal only if (3,
            // 2) holds a piece.
            if (this.boardState[this.cursorRow][this.cursorCol] == 0 && (this.cursorCol == this.fromCol + 2 && this.boardState[this.cursorRow][this.fromCol + 1] == 1 && this.cursorRow == this.fromRow || this.cursorCol == this.fromCol - 2 && this.boardState[this.cursorRow][this.fromCol - 1] == 1 && this.cursorRow == this.fromRow || this.cursorRow == this.fromRow + 2 && this.boardState[this.fromRow + 1][this.cursorCol] == 1 && this.cursorCol == this.fromCol || this.cursorRow == this.fromRow - 2 && this.boardState[this.fromRow - 1][this.cursorCol] == 1 && this.cursorCol == this.fromCol)) {
                this.invalidTarget = false;
            } else if (this.boardState[this.cursorRow][this.cursorCol] == 0) {
                this.invalidTarget = true;
            }
        }

        if (this.moveRequested && !this.gameOver) {
            this.moveCol = this.cursorCol;
            this.moveRow = this.cursorRow;
            // The target must be empty and exactly two cells away along a row or column, otherwise
            // the else branch puts the piece back. Firing on the lifted piece's own cell is
            // distance 0, so it cancels the lift.
            if (this.boardState[this.moveRow][this.moveCol] == 0 && (this.moveCol == this.fromCol + 2 && this.moveRow == this.fromRow || this.moveCol == this.fromCol - 2 && this.moveRow == this.fromRow || this.moveRow == this.fromRow + 2 && this.moveCol == this.fromCol || this.moveRow == this.fromRow - 2 && this.moveCol == this.fromCol)) {
                if (this.moveCol > this.fromCol) {
                    this.jumpValid = this.boardState[this.moveRow][this.fromCol + 1] == 1;
                    this.jumpedRow = this.moveRow;
                    this.jumpedCol = this.fromCol + 1;
                }

                if (this.moveCol < this.fromCol) {
                    this.jumpValid = this.boardState[this.moveRow][this.fromCol - 1] == 1;
                    this.jumpedRow = this.moveRow;
                    this.jumpedCol = this.fromCol - 1;
                }

                if (this.moveRow > this.fromRow) {
                    this.jumpValid = this.boardState[this.fromRow + 1][this.moveCol] == 1;
                    this.jumpedRow = this.fromRow + 1;
                    this.jumpedCol = this.moveCol;
                }

                if (this.moveRow < this.fromRow) {
                    this.jumpValid = this.boardState[this.fromRow - 1][this.moveCol] == 1;
                    this.jumpedRow = this.fromRow - 1;
                    this.jumpedCol = this.moveCol;
                }

                // Exactly one of the four direction checks above ran, so jumpValid and the jumped
                // cell describe this move.
                if (this.jumpValid) {
                    ++this.jumpCount;
                    this.jumpAnim = true;
                    this.hitAnimActive = true;
                    // pointTable is indexed by the jump count, so later jumps score more. The
                    // 15th jump gives index 15, worth 20, and the 31st gives index 31, worth 40.
                    this.score += this.pointTable[this.jumpCount];
                    // The jumped cell and the origin end up empty and the target full, which is
                    // one piece fewer on the board.
                    this.boardState[this.jumpedRow][this.jumpedCol] = 0;
                    this.boardState[this.moveRow][this.moveCol] = 1;
                    this.boardChanged = true;
                    this.ballSelected = false;
                    this.moveRequested = false;
                } else {
                    // A jump over an empty cell returns the piece to its origin and moves the
                    // cursor back there.
                    this.boardState[this.fromRow][this.fromCol] = 1;
                    this.pins[this.fromRow][this.fromCol].setVisible(true);
                    this.boardChanged = true;
                    this.cursorCol = this.fromCol;
                    this.cursorRow = this.fromRow;
                    this.cursorDirty = true;
                    this.ballSelected = false;
                    this.moveRequested = false;
                }
            } else if (!this.gameOver) {
                this.boardState[this.fromRow][this.fromCol] = 1;
                this.pins[this.fromRow][this.fromCol].setVisible(true);
                this.boardChanged = true;
                this.cursorCol = this.fromCol;
                this.cursorRow = this.fromRow;
                this.cursorDirty = true;
                this.ballSelected = false;
                this.moveRequested = false;
            }
        }

        // Scans for any piece with a neighbouring piece and an empty cell beyond it in one of the
        // four directions. The scan stops at the first match, and outside cells never count as
        // either.
        if (this.boardChanged && !this.gameOver) {
            this.boardChanged = false;

            try {
                this.hasMoves = false;

                for (int row = 0; row < this.boardSize; ++row) {
                    for (int col = 0; col < this.boardSize; ++col) {
                        if (this.boardState[row][col] == 1) {
                            if (row + 1 < this.boardSize && row + 2 < this.boardSize && this.boardState[row + 1][col] == 1 && this.boardState[row + 2][col] == 0) {
                                this.hasMoves = true;
                            }

                            if (row - 1 >= 0 && row - 2 >= 0 && this.boardState[row - 1][col] == 1 && this.boardState[row - 2][col] == 0) {
                                this.hasMoves = true;
                            }

                            if (col + 1 < this.boardSize && col + 2 < this.boardSize && this.boardState[row][col + 1] == 1 && this.boardState[row][col + 2] == 0) {
                                this.hasMoves = true;
                            }

                            if (col - 1 >= 0 && col - 2 >= 0 && this.boardState[row][col - 1] == 1 && this.boardState[row][col - 2] == 0) {
                                this.hasMoves = true;
                            }
                        }

                        if (this.hasMoves) {
                            break;
                        }
                    }

                    if (this.hasMoves) {
                        break;
                    }
                }
            } catch (Exception e) {
                System.out.println("Fehler");
            }

            if (!this.hasMoves && !this.gameOver) {
                this.endTime = System.currentTimeMillis();
                // jumpCount becomes 32 minus the jumps made, read as pieces left: 31 jumps leave
                // 32 - 31 = 1.
                this.jumpCount = 32 - this.jumpCount;
                System.out.println("BowlCounter: " + this.jumpCount);
                // A win needs one piece left, standing in the centre; it adds 1000, and with the
                // bonus below 1500 in total.
                if (this.jumpCount == 1 && this.boardState[3][3] == 1) {
                    this.score += 1000;
                    this.message = "YOU WIN!";
                    // When layout[1] is 4 no result image is loaded, and paintGame shows the
                    // message text instead.
                    if (this.layout[1] != 4) {
                        this.resultImage = this.game.loadImage(97);
                    }

                    this.playSound(115);
                } else {
                    this.message = "NO MORE MOVES!";
                    if (this.layout[1] != 4) {
                        this.resultImage = this.game.loadImage(96);
                    }

                    this.playSound(116);
                }

                // Three pieces left adds bonusTable[3], which is 100; seven or more adds nothing.
                if (this.jumpCount < 7) {
                    this.score += this.bonusTable[this.jumpCount];
                }

                if (this.score < 0) {
                    this.score = 0;
                }

                this.gameOver = true;
            }
        }

        // paintGame sets exitRequested after the end screen is confirmed. exitGame is then called
        // here, on the game thread.
        if (this.exitRequested) {
            this.exitRequested = false;
            this.game.exitGame();
        }

    }

    /**
     * Draws the game when game.screen is 2 and otherwise the loading screen. The board layer is
     * redrawn after each sprite change, and each redraw covers the previous one, so the last
     * drawing shows every change made in that frame.
     */
    public void paintGame(Graphics g) {
        if (this.game.screen != 2) {
            this.paintLoading(g);
        } else {
            if (!this.gameOver) {
                g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.drawLayer(this.boardLayer, g, 0, 0);
                // Shows the piece landing on the target over four frames before the cursor
                // highlight resumes.
                if (this.jumpAnim) {
                    --this.flashTick;
                    this.pins[this.moveRow][this.moveCol].setVisible(true);
                    this.pins[this.moveRow][this.moveCol].setFrame(this.flashTick);
                    this.drawLayer(this.boardLayer, g, 0, 0);
                    this.cursorDirty = false;
                    if (this.flashTick == 0) {
                        this.pins[this.moveRow][this.moveCol].setVisible(true);
                        this.drawLayer(this.boardLayer, g, 0, 0);
                        this.jumpAnim = false;
                        this.cursorDirty = true;
                        this.flashTick = 4;
                    }
                }

                // Animates the sprite under the cursor, then resets its frame to 0 after drawing,
                // so the highlight appears only in this frame's picture.
                if (this.cursorDirty && this.boardState[this.cursorRow][this.cursorCol] == 1) {
                    ++this.cursorAnim;
                    if (this.cursorAnim == 10) {
                        this.cursorAnim = 5;
                    }

                    this.pins[this.cursorRow][this.cursorCol].setFrame(this.cursorAnim);
                    this.drawLayer(this.boardLayer, g, 0, 0);
                    this.pins[this.cursorRow][this.cursorCol].setFrame(0);
                } else if (this.boardState[this.cursorRow][this.cursorCol] == 0 && !this.jumpAnim) {
                    if (this.invalidTarget) {
                        g.drawImage(this.pinImage, this.cursorX[this.cursorRow][this.cursorCol] + this.dirX[this.animFrame], this.cursorY[this.cursorRow][this.cursorCol] + this.dirY[this.animFrame], Graphics.TOP | Graphics.LEFT);
                    } else if (!this.ballSelected) {
                        g.drawImage(this.pinImage, this.cursorX[this.cursorRow][this.cursorCol] + this.dirX[this.animFrame], this.cursorY[this.cursorRow][this.cursorCol] + this.dirY[this.animFrame], Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(this.selectedImage, this.cursorX[this.cursorRow][this.cursorCol] + this.dirX[this.animFrame], this.cursorY[this.cursorRow][this.cursorCol] + this.dirY[this.animFrame], Graphics.TOP | Graphics.LEFT);
                    }
                }

                // After four frames the lifted sprite is hidden, matching the 0 already stored in
                // boardState.
                if (this.pickAnim) {
                    ++this.highlightTick;
                    this.pins[this.fromRow][this.fromCol].setFrame(this.highlightTick);
                    this.drawLayer(this.boardLayer, g, 0, 0);
                    if (this.highlightTick == 4) {
                        this.pickAnim = false;
                        this.highlightTick = 0;
                        this.pins[this.fromRow][this.fromCol].setVisible(false);
                    }
                }

                // Waits for the landing animation to end, then shows frames 12 to 14 on the jumped
                // piece and hides it.
                if (this.hitAnimActive && !this.jumpAnim) {
                    ++this.hitAnim;
                    this.pins[this.jumpedRow][this.jumpedCol].setFrame(this.hitAnim);
                    this.drawLayer(this.boardLayer, g, 0, 0);
                    if (this.hitAnim == 14) {
                        this.pins[this.jumpedRow][this.jumpedCol].setVisible(false);
                        this.hitAnimActive = false;
                        this.hitAnim = 11;
                    }
                }

                // the score drops by one point every few seconds
                if ((System.currentTimeMillis() - this.lastTickTime) / 1000L > 2L) {
                    this.lastTickTime = System.currentTimeMillis();
                    if (this.score > 0) {
                        --this.score;
                    }
                }

                this.updateScoreDisplay();
                // The first digit is drawn at layout[2] + layout[3], and each later digit one
                // layout[3] further right, by offsetting the same sprite.
                int textX = this.layout[2] + this.layout[3];
                int textY = this.layout[4] + 1;

                for (int digit = 5; digit < 9; ++digit) {
                    this.digitSprite.setFrame(this.scoreDigits[digit]);
                    this.drawLayer(this.scoreLayer, g, textX, textY);
                    textX += this.layout[3];
                }
            }

            if (this.gameOver) {
                if (!this.resultDrawn) {
                    g.setColor(0);
                    // fillRect covers width by height while drawRect spans one pixel more, so the
                    // fill leaves only the right and bottom edges of the outline visible.
                    g.drawRect(this.layout[5], this.getHeight() / 2 - this.layout[6], this.getWidth() - this.layout[7], this.layout[8]);
                    g.setColor(16777215);
                    g.fillRect(this.layout[5], this.getHeight() / 2 - this.layout[6], this.getWidth() - this.layout[7], this.layout[8]);
                    g.setColor(0);
                    g.drawString(this.message, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
                }

                // After the first fire on the end screen, the result image is drawn over the whole
                // screen, or the message alone when layout[1] is 4.
                if (this.resultRequested && !this.confirmed) {
                    if (this.layout[1] != 4) {
                        g.drawImage(this.resultImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(this.message, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
                    }

                    this.resultDrawn = true;
                }

                // Confirmation leaves the end screen, and updateGame calls exitGame on the next
                // frame.
                if (this.confirmed) {
                    this.gameOver = false;
                    this.exitRequested = true;
                }
            }

            // Stops sounds only on the first two frames after resetGame and only when no pick or
            // jump animation is running.
            if (this.blinkTick / 2 == 0 && !this.pickAnim && !this.jumpAnim) {
                this.stopSounds();
            }

            ++this.blinkTick;
            ++this.animFrame;
            if (this.animFrame == 8) {
                this.animFrame = 0;
            }

        }
    }

    /**
     * Runs on the key event thread. If handleMenuKeys changed gameThread, or the screen is not 2,
     * the key is dropped and fireKey cleared. Otherwise the mask moves the cursor or raises a
     * request for updateGame.
     */
    public void handleKeys(long keyCode) {
        Thread currentGameThread = this.gameThread;
        this.handleMenuKeys(keyCode);
        if (this.gameThread != currentGameThread || this.game.screen != 2) {
            this.fireKey = false;
        } else {
            if (!this.gameOver) {
                try {
                    if (keyCode == 4L) {
                        // Up is blocked at row 0 and from row 2 in columns 0, 1, 5 and 6, where
                        // the cell above lies outside the cross. For example (2, 0) cannot move to
                        // (1, 0).
                        if (this.cursorRow > 0 && (this.cursorRow != 2 || this.cursorCol != 0 && this.cursorCol != 1) && (this.cursorRow != 2 || this.cursorCol != 5 && this.cursorCol != 6)) {
                            --this.cursorRow;
                            this.cursorDirty = true;
                        }
                    } else if (keyCode == 256L) {
                        // Down mirrors up: blocked at row 6 and from row 4 in the corner columns.
                        if (this.cursorRow < 6 && (this.cursorRow != 4 || this.cursorCol != 0 && this.cursorCol != 1) && (this.cursorRow != 4 || this.cursorCol != 5 && this.cursorCol != 6)) {
                            ++this.cursorRow;
                            this.cursorDirty = true;
                        }
                    } else if (keyCode == 16L) {
                        // Left is blocked at column 0 and from column 2 in rows 0, 1, 5 and 6.
                        if (this.cursorCol > 0 && (this.cursorCol != 2 || this.cursorRow != 0 && this.cursorRow != 1 && this.cursorRow != 5 && this.cursorRow != 6)) {
                            --this.cursorCol;
                            this.cursorDirty = true;
                        }
                    } else if (keyCode == 64L) {
                        // Right is blocked at column 6 and from column 4 in rows 0, 1, 5 and 6.
                        if (this.cursorCol < 6 && (this.cursorCol != 4 || this.cursorRow != 0 && this.cursorRow != 1 && this.cursorRow != 5 && this.cursorRow != 6)) {
                            ++this.cursorCol;
                            this.cursorDirty = true;
                        }
                    } else if (keyCode == 32L && !this.gameOver) {
                        this.fireKey = true;
                        if (!this.ballSelected) {
                            this.pickRequested = true;
                        } else {
                            this.moveRequested = true;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Exception in keyDown1: " + e);
                }
            } else {
                try {
                    // On the end screen, fire first requests the result and then confirms it. When
                    // layout[1] is 4 a single press does both.
                    if (keyCode == 32L) {
                        if (!this.resultRequested && !this.confirmed) {
                            if (this.layout[1] == 4) {
                                this.resultRequested = true;
                                this.confirmed = true;
                            } else {
                                this.resultRequested = true;
                            }
                        } else if (this.resultRequested && !this.confirmed) {
                            this.confirmed = true;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Exception in keyDown2: " + e);
                }
            }

        }
    }

    /**
     * Forwards the mask after a release to onKeysChanged.
     */
    public void notifyKeysReleased(long keys) {
        this.onKeysChanged(keys);
    }
}
