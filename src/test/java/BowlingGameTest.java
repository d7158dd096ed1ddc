/*
 * Launches the MIDlet once under the headless emulator, then drives the shared canvas by calling
 * its key handlers and, once each game loop is stopped, its updateGame and paint methods by hand.
 * The game and canvas live in static fields across every test, so board, score and layout changes
 * carry from one test to the next unless newGame or the test resets them. Tests check loading,
 * cursor limits, jumps and their animations, scoring, end-of-game messages, sound caching and
 * restarting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless runner, as the host starts it, and plays it
 * through the canvas's key handlers. The job tests run in their number order, the first two
 * before any game starts, then the rule tests, and last the one that ends the MIDlet: once it is
 * gone, the canvas is no longer shown and its game loop waits for a paint.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BowlingGameTest {
    /**
     * Negative codes that the canvas reads as directions, fire and the left soft key; digit keys
     * come from the Canvas KEY_NUM constants.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;
    static BowlingGame game;
    static BowlingCanvas canvas;
    static Graphics screen;
    static long loadMillis;

    @BeforeClass
    public static void startGame() throws Exception {
        long start = System.currentTimeMillis();
        // The system class loader lets the running MIDlet be cast to the BowlingGame class the
        // test itself loaded.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BowlingGame"});
        game = (BowlingGame) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
        // Joining the load thread means the board is built and the splash time has passed before
        // loadMillis is taken.
        canvas.loadThread.join();
        loadMillis = System.currentTimeMillis() - start;
        // An off-screen image of the canvas's size, so stepped frames paint without the display.
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
    }

    /**
     * Sending the release as well keeps any key state from staying held into the next press.
     */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Starts a new game with the left soft key and stops its loop, so the test steps it. */
    static void newGame() throws InterruptedException {
        press(LEFT_SOFT);
        // The thread is read before stopAll, and joined after, so no loop frame runs alongside the
        // test's own steps.
        Thread loop = canvas.gameThread;
        canvas.stopAll();
        loop.join();
    }

    static void step() {
        // 125 ms matches the frameDelay that job02 checks, so each step is one frame.
        canvas.updateGame(125);
        canvas.paint(screen);
    }

    /**
     * Setting the cursor fields directly skips key movement; the step lets the fire take effect.
     */
    static void fireAt(int row, int col) {
        canvas.cursorRow = row;
        canvas.cursorCol = col;
        press(FIRE);
        step();
    }

    static void jump(int fromRow, int fromCol, int toRow, int toCol) {
        fireAt(fromRow, fromCol);
        fireAt(toRow, toCol);
    }

    /** Empties the board, then puts pins on the given cells, as row, col pairs. */
    static void board(int... cells) {
        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 7; ++col) {
                // Only pins (1) are cleared; off-cross cells (-1) keep their value, so the cross
                // shape survives.
                if (canvas.boardState[row][col] == 1) {
                    canvas.boardState[row][col] = 0;
                }
            }
        }

        for (int i = 0; i < cells.length; i += 2) {
            canvas.boardState[cells[i]][cells[i + 1]] = 1;
        }
    }

    static int pinsOnBoard() {
        int count = 0;
        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 7; ++col) {
                count += canvas.boardState[row][col] == 1 ? 1 : 0;
            }
        }
        return count;
    }

    static void assertCursor(int row, int col) {
        assertEquals(row, canvas.cursorRow);
        assertEquals(col, canvas.cursorCol);
    }

    @Test
    public void job01StartShowsSplashesAndBuildsTheBoard() {
        // The time includes emulator start-up, so only a lower bound holds.
        assertTrue("splash image 0 stays 2 s", loadMillis >= 2000);
        assertTrue(game.boardBuilt);
        assertEquals(0, canvas.loadProgress);
        assertEquals(7, game.screen);
        assertEquals(32, pinsOnBoard());
        assertEquals(0, canvas.boardState[3][3]);
        assertEquals(-1, canvas.boardState[0][0]);
    }

    @Test
    public void job02AnyKeyAfterLoadingStartsPlay() throws Exception {
        press(Canvas.KEY_NUM2);
        assertEquals(2, game.screen);
        assertEquals(125, canvas.frameDelay);
        // blinkTick grows as the loop paints; 500 ms covers about four 125 ms frames.
        int painted = canvas.blinkTick;
        Thread.sleep(500);
        assertTrue("the game loop paints", canvas.blinkTick > painted);
        Thread loop = canvas.gameThread;
        canvas.stopAll();
        loop.join();
    }

    @Test
    public void job03CursorMovesOverTheCrossOnly() throws Exception {
        newGame();
        assertCursor(0, 2);
        // Moves that leave the cross are ignored: from (0,2) up and left stay; right, 6, right
        // reach (0,4) as (0,5) is off; four 8s reach (4,4); right twice reach (4,6) and down is
        // blocked; 2, up, up stop at (2,6); four lefts reach (2,2); five downs stop at (6,2) and
        // left to (6,1) is blocked.
        press(UP);
        press(Canvas.KEY_NUM4);
        assertCursor(0, 2);
        press(RIGHT);
        press(Canvas.KEY_NUM6);
        press(RIGHT);
        assertCursor(0, 4);
        for (int i = 0; i < 4; ++i) {
            press(Canvas.KEY_NUM8);
        }
        press(RIGHT);
        press(RIGHT);
        press(DOWN);
        assertCursor(4, 6);
        press(Canvas.KEY_NUM2);
        press(UP);
        press(UP);
        assertCursor(2, 6);
        for (int i = 0; i < 4; ++i) {
            press(LEFT);
        }
        for (int i = 0; i < 5; ++i) {
            press(DOWN);
        }
        press(LEFT);
        assertCursor(6, 2);
    }

    @Test
    public void job04JumpRemovesThePinScoresAndAnimates() throws Exception {
        newGame();
        canvas.cursorRow = 1;
        canvas.cursorCol = 3;
        // Key 5 selects the pin under the cursor as fire does; the two downs then carry it to the
        // empty centre.
        press(Canvas.KEY_NUM5);
        step();
        assertTrue(canvas.ballSelected);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        canvas.updateGame(125);
        assertEquals(0, canvas.boardState[1][3]);
        assertEquals(0, canvas.boardState[2][3]);
        assertEquals(1, canvas.boardState[3][3]);
        assertEquals(10, canvas.score);
        assertTrue(canvas.pickAnim && canvas.jumpAnim && canvas.hitAnimActive);
        // Eight paints run the pick, jump and hit animations to their end, after which the sprite
        // visibility matches the board.
        for (int i = 0; i < 8; ++i) {
            canvas.paint(screen);
        }
        assertFalse(canvas.pickAnim || canvas.jumpAnim || canvas.hitAnimActive);
        assertFalse(canvas.pins[1][3].visible);
        assertFalse(canvas.pins[2][3].visible);
        assertTrue(canvas.pins[3][3].visible);
        assertFalse(canvas.gameOver);
    }

    @Test
    public void job05InvalidTargetPutsThePinBack() throws Exception {
        newGame();
        // After this jump (1,3) and (2,3) are empty, so the pin at (0,3) moved one cell down to
        // (1,3) has no pin to jump and the target is invalid.
        jump(1, 3, 3, 3);
        fireAt(0, 3);
        press(DOWN);
        step();
        assertTrue(canvas.invalidTarget);
        press(FIRE);
        step();
        assertEquals(1, canvas.boardState[0][3]);
        assertTrue(canvas.pins[0][3].visible);
        assertCursor(0, 3);
        assertFalse(canvas.ballSelected);
        assertEquals(10, canvas.score);
    }

    @Test
    public void job06ScoreShowsFourDigitsAndDropsEvery3s() throws Exception {
        newGame();
        canvas.score = 1234;
        // At 2500 ms since the last tick the score holds; at 3000 ms it falls by one, 1234 to
        // 1233, and at zero it stays zero.
        canvas.lastTickTime = System.currentTimeMillis() - 2500;
        canvas.paint(screen);
        assertEquals(1234, canvas.score);
        assertEquals(4, canvas.digitSprite.frame);
        assertEquals(3, canvas.scoreDigits[7]);
        canvas.lastTickTime = System.currentTimeMillis() - 3000;
        canvas.paint(screen);
        assertEquals(1233, canvas.score);
        canvas.score = 0;
        canvas.lastTickTime = System.currentTimeMillis() - 3000;
        canvas.paint(screen);
        assertEquals(0, canvas.score);
    }

    @Test
    public void job07LastJumpToTheCentreWinsAfterAFailedTry() throws Exception {
        newGame();
        // The first try jumps (1,3) over the empty (2,3) and fails, leaving the pin; the board is
        // then cut to two pins so the jump ends with one pin at the centre.
        board(3, 1, 3, 2, 1, 3);
        canvas.jumpCount = 30;
        fireAt(1, 3);
        fireAt(3, 3);
        assertEquals(1, canvas.boardState[1][3]);
        board(3, 1, 3, 2);
        jump(3, 1, 3, 3);
        assertTrue(canvas.gameOver);
        assertEquals("YOU WIN!", canvas.message);
        // Once the game ends jumpCount reads back as the pins left: 1 here, 7 in the rule test
        // below.
        assertEquals(1, canvas.jumpCount);
        assertEquals(40 + 1000 + 500, canvas.score);
        // A pixel just inside the box corner at x layout[5], y half the height minus layout[6]
        // must be white in the canvas's own buffer.
        int boxTop = canvas.getHeight() / 2 - canvas.layout[6];
        assertEquals(0xffffff, pixel(canvas.layout[5] + 1, boxTop + 1));
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so only the colour is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void theLastJob08FireShowsTheResultThenEndsTheGame() throws Exception {
        newGame();
        board(3, 1, 3, 2);
        jump(3, 1, 3, 3);
        // The first fire after the win draws the result while the MIDlet stays current; the
        // second, with a step and one more update, ends it.
        press(FIRE);
        canvas.paint(screen);
        assertTrue(canvas.resultDrawn);
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        press(FIRE);
        step();
        canvas.updateGame(125);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void job09SoundsAreCachedAndOffWhenDisabled() throws Exception {
        // Playing 115 and 116 leaves two cached sounds, and a play while sounds are disabled
        // records no id.
        assertEquals(2, canvas.sounds.size());
        canvas.playSound(115);
        canvas.playSound(116);
        assertEquals(2, canvas.sounds.size());
        game.soundsEnabled = false;
        canvas.playSound(117);
        game.soundsEnabled = true;
        assertFalse(canvas.soundIds.contains(Integer.valueOf(117)));
    }

    @Test
    public void job10LeftSoftKeyStartsANewGame() throws Exception {
        newGame();
        jump(1, 3, 3, 3);
        // The soft key mid-game restarts with a live loop, a full board of 32 pins, an empty
        // centre and a zero score.
        press(LEFT_SOFT);
        Thread loop = canvas.gameThread;
        assertTrue(loop.isAlive());
        assertEquals(32, pinsOnBoard());
        assertEquals(0, canvas.boardState[3][3]);
        assertEquals(0, canvas.score);
        canvas.stopAll();
        loop.join();
    }

    @Test
    public void ruleJumpsInEachDirectionTakeTheMiddlePin() throws Exception {
        // Each row gives a start cell and the cell jumped over, all landing on the centre: from
        // above, below, left and right.
        int[][] jumps = {{1, 3, 2, 3}, {5, 3, 4, 3}, {3, 1, 3, 2}, {3, 5, 3, 4}};
        for (int[] j : jumps) {
            newGame();
            jump(j[0], j[1], 3, 3);
            assertEquals(0, canvas.boardState[j[2]][j[3]]);
            assertEquals(1, canvas.boardState[3][3]);
            assertEquals(31, pinsOnBoard());
        }
    }

    @Test
    public void ruleEndWithoutAWinGivesTheBonusForPinsLeft() throws Exception {
        newGame();
        board(0, 2, 0, 3);
        canvas.jumpCount = 30;
        jump(0, 2, 0, 4);
        assertEquals("NO MORE MOVES!", canvas.message);
        assertEquals(40 + 500, canvas.score);

        newGame();
        // Eight pins, one jump: seven remain, so the end gives no bonus and the score is 30,
        // against 540 with one pin left above.
        board(0, 2, 0, 3, 2, 0, 2, 6, 4, 0, 4, 6, 6, 2, 6, 4);
        canvas.jumpCount = 24;
        jump(0, 2, 0, 4);
        assertEquals(7, canvas.jumpCount);
        assertEquals(30, canvas.score);
    }

    @Test
    public void ruleResultWithoutImageConfirmsOnFirstFire() throws Exception {
        newGame();
        // With layout[1] at 4 no result image is loaded, and the first fire confirms at once.
        canvas.layout[1] = 4;
        board(3, 1, 3, 2);
        jump(3, 1, 3, 3);
        assertNull(canvas.resultImage);
        press(FIRE);
        // Set back to 0 because the canvas, and its layout, are shared with later tests.
        canvas.layout[1] = 0;
        assertTrue(canvas.confirmed);
    }
}
