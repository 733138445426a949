/*
 * Each test boots the MIDlet in a 320×240 headless emulator, takes its current canvas and that
 * canvas's private logic object, and then sends key codes and pointer events to the canvas.
 * Pointer positions are given in world units from -1 to 1 and converted to pixels by x() and y().
 * Progress is checked by polling the static GameConfig.gameState and the frame and animation
 * counters every few milliseconds instead of sleeping for fixed times. The static GameConfig
 * fields are shared by all tests, so start() resets them before each launch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Starts the real MIDlet in MicroEmulator headless for each test and drives it as a user does.
public class Mania4096Test {
	/**
	 * Static and filled by one listener for the whole class, so it also holds text from earlier
	 * tests and is only searched with contains; a Vector keeps the listener's adds and the test's
	 * reads synchronized.
	 */
	private static final Vector<String> messages = new Vector<String>();
	private Mania4096 midlet;
	private GameCanvas2 game;
	private GameCanvas logic;

	@BeforeClass
	public static void listen() {
		// Every message level is recorded, but only its text is kept.
		Message.addListener((level, title, text, throwable) -> messages.add(text));
	}

	@Before
	public void start() throws Exception {
		// Tests turn sound off and one test swaps in a fixed random, so both are reset here or the
		// next test would inherit them.
		GameConfig.soundEnabled = true;
		GameConfig.random = new Random();
		// The 320×240 size must match the scale factors in x() and y(); the canvas can appear
		// later, so the next steps wait for it.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "Mania4096"});
		midlet = (Mania4096) MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas2);
		game = (GameCanvas2) Display.getDisplay(midlet).getCurrent();
		logic = (GameCanvas) field(game, "logic");
	}

	/**
	 * getDeclaredField looks only at the owner's own class, and reflection failures are rethrown
	 * as AssertionError so the test fails instead of needing a checked exception.
	 */
	private static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The condition is tested before the deadline, so a condition that is already true returns at
	 * once; otherwise it polls every 5 ms for up to 5 seconds.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private void waitState(int state) throws InterruptedException {
		waitFor("state " + state, () -> GameConfig.gameState == state);
	}

	private void menu() throws InterruptedException {
		waitState(1);
		// Input is sent only after the slide-in ends, when menuOffsetY has come down to 0 and
		// titleOffsetY has come up to 0.
		waitFor("the menu to slide in", () -> logic.menuOffsetY <= 0 && logic.titleOffsetY >= 0);
	}

	private void play() throws InterruptedException {
		menu();
		key(Canvas.FIRE);
		// The state is asserted straight after the key press, so keyPressed must switch the state
		// on the calling thread.
		assertEquals(3, GameConfig.gameState);
	}

	private void key(int action) {
		// The action is turned into the device's own key code; the raw codes -6 and -7 used
		// elsewhere are passed on as they are.
		game.keyPressed(game.getKeyCode(action));
	}

	private static int x(float worldX) {
		// World x from -1 to 1 maps to 0..320, for example 0.85 gives 1.85 × 160 = 296.
		return (int) ((worldX + 1) * 160);
	}

	private static int y(float worldY) {
		// World y grows upward, so -0.85 gives 1.85 × 120 = 222 and 0.764 gives 28.
		return (int) ((1 - worldY) * 120);
	}

	private void touch(float worldX, float worldY) {
		game.pointerPressed(x(worldX), y(worldY));
		game.pointerReleased(x(worldX), y(worldY));
	}

	private void drag(float fromX, float fromY, float toX, float toY) {
		game.pointerPressed(x(fromX), y(fromY));
		game.pointerDragged(x(toX), y(toY));
		game.pointerReleased(x(toX), y(toY));
	}

	private void waitFrames(int frames) throws InterruptedException {
		int end = (Integer) field(logic, "frameCount") + frames;
		// Waits until the frame count has grown by at least the given number since the call.
		waitFor(frames + " frames", () -> (Integer) field(logic, "frameCount") >= end);
	}

	private void settle() throws InterruptedException {
		// On a 5×5 grid this waits until slideSteps reaches 5, then for one more frame, so the
		// frame after the slide has run before the board is read.
		waitFor("the move to end", () -> logic.slideSteps > game.grid.length - 1);
		waitFrames(1);
	}

	private void board(int[][] values) {
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				game.grid[i][j].value = values[i][j];
			}
		}
	}

	private int[] row(int i) {
		int[] values = new int[5];
		for (int j = 0; j < 5; j++) {
			values[j] = game.grid[i][j].value;
		}
		return values;
	}

	private int tiles() {
		int n = 0;
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				n += game.grid[i][j].value > 0 ? 1 : 0;
			}
		}
		return n;
	}

	// a full board with no equal neighbours
	private void fullBoard() {
		// A checkerboard on the parity of i+j: every cell is filled and any two side neighbours
		// differ, because they have opposite parity, so no move can merge or slide.
		int[][] values = new int[5][5];
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				values[i][j] = (i + j) % 2 == 0 ? 2 : 4;
			}
		}
		board(values);
	}

	private void assertNewGame() {
		assertEquals(3, GameConfig.gameState);
		assertEquals(0, game.score);
		assertEquals(2, tiles());
		// A new game always starts with two 2s at row 1, columns 0 and 1, whatever the random
		// source is.
		assertArrayEquals(new int[] {2, 2, 0, 0, 0}, row(1));
	}

	private boolean started(int sound) {
		// STARTED means the player at that slot was started and has not been stopped since.
		return ((Player[]) field(game, "sounds"))[sound].getState() == Player.STARTED;
	}

	@Test
	public void startShowsLogoThenMenu() throws Exception {
		assertEquals(0, GameConfig.gameState);
		menu();
		assertEquals(1, game.menuSelection);
	}

	@Test
	public void mainMenuTouchAndKeys() throws Exception {
		menu();
		// A press alone only highlights the second item; the state stays at the menu.
		game.pointerPressed(x(0), y(-0.28f));
		assertEquals(2, game.menuSelection);
		assertEquals(1, GameConfig.gameState);
		touch(0.85f, -0.85f);
		assertFalse(GameConfig.soundEnabled);
		game.keyPressed(-7);
		assertTrue(GameConfig.soundEnabled);
		touch(-0.85f, -0.85f);
		assertEquals(9, GameConfig.gameState);
		game.keyPressed(-7);
		menu();
		// Going from 4 to 2 in two DOWN presses shows that the selection wraps past the last item.
		key(Canvas.UP);
		assertEquals(4, game.menuSelection);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals(2, game.menuSelection);
		touch(0, 0);
		assertNewGame();
	}

	@Test
	public void playSlidesMergesAndScores() throws Exception {
		play();
		assertEquals(5, game.grid.length);
		assertNewGame();
		drag(-0.2f, 0, -0.6f, 0);
		settle();
		assertArrayEquals(new int[] {4, 0, 0, 0, 0}, row(1));
		assertEquals(14, game.score);
		assertEquals(4, game.level);
		drag(-0.3f, -0.4f, -0.3f, 0.2f);
		settle();
		assertEquals(8, game.grid[0][0].value);
		assertEquals(32, game.score);
		assertEquals(8, game.level);
		assertEquals(2, tiles());
		// The -7 soft key restarts the game while playing; the bottom-right touch does the same
		// after a move.
		game.keyPressed(-7);
		assertNewGame();
		drag(-0.2f, 0, -0.6f, 0);
		settle();
		touch(0.65f, -0.9f);
		assertNewGame();
		// -6 leaves play for the menu, and the bottom-left button leaves play the same way.
		game.keyPressed(-6);
		play();
		touch(-0.65f, -0.9f);
		assertEquals(1, GameConfig.gameState);
	}

	@Test
	public void bestScoreIsStoredAndReadBack() throws Exception {
		// The store is opened without create, so it must exist before any play, with one record
		// that reads 0.
		RecordStore store = RecordStore.openRecordStore("GAMESCORE", false);
		assertEquals(1, store.getNumRecords());
		assertEquals(0, new ScoreStore().readScore(0));
		play();
		key(Canvas.LEFT);
		settle();
		assertEquals(14, game.bestScore);
		assertEquals(14, new ScoreStore().readScore(0));
		// A fresh canvas reads the best score back from the store.
		assertEquals(14, new GameCanvas2(midlet).bestScore);
	}

	@Test
	public void gameOverButtonsWaitForty() throws Exception {
		play();
		// A moveCount of 2 skips the first-move limits that firstMoveLeftOnlyThenUpOnly checks.
		game.moveCount = 2;
		fullBoard();
		drag(-0.6f, 0, -0.2f, 0);
		// A blocked board ends the game on the move itself, before any settle.
		assertEquals(8, GameConfig.gameState);
		assertTrue(started(2) && started(4));
		waitFor("5 frames", () -> game.endScreenFrames > 5);
		// A restart touch after 5 frames is ignored; after 40 frames it starts a new game.
		touch(0.65f, -0.9f);
		assertEquals(8, GameConfig.gameState);
		waitFor("40 frames", () -> game.endScreenFrames > 40);
		touch(0.65f, -0.9f);
		assertNewGame();
	}

	@Test
	public void starsForLevelsOver128And256() throws Exception {
		play();
		game.moveCount = 2;
		fullBoard();
		// The level is set directly: 256 gives one star and 512 gives two.
		game.level = 256;
		key(Canvas.LEFT);
		waitFor("40 frames", () -> game.endScreenFrames > 40);
		assertEquals(1, logic.starCount);
		game.keyPressed(-7);
		fullBoard();
		game.level = 512;
		key(Canvas.LEFT);
		waitFor("two stars", () -> logic.starCount == 2);
	}

	@Test
	public void fourThousandNinetySixWins() throws Exception {
		play();
		game.moveCount = 2;
		// Two 2048s merging to the left give 4096, which switches to state 11.
		game.grid[0][0].value = 2048;
		game.grid[0][1].value = 2048;
		key(Canvas.LEFT);
		waitState(11);
		assertEquals(4096, game.grid[0][0].value);
		assertTrue(started(3));
		game.keyPressed(-7);
		assertNewGame();
	}

	@Test
	public void helpOpensAndGoesBack() throws Exception {
		menu();
		touch(0, -0.28f);
		assertEquals(7, GameConfig.gameState);
		touch(0.779f, -0.929f);
		menu();
		game.keyPressed(-6);
		// From state 9, this touch opens help as well; -7 in help returns to the menu.
		touch(0.44f, 0.764f);
		assertEquals(7, GameConfig.gameState);
		game.keyPressed(-7);
		assertEquals(1, GameConfig.gameState);
	}

	@Test
	public void scoreScreenOpensAndGoesBack() throws Exception {
		menu();
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertEquals(16, GameConfig.gameState);
		touch(0.779f, -0.929f);
		assertEquals(1, GameConfig.gameState);
	}

	@Test
	public void linksHandTheirAddressToTheDevice() throws Exception {
		menu();
		game.keyPressed(-6);
		assertEquals(9, GameConfig.gameState);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		// Link rows are 0.374 apart, so this is the third row. Each link that is opened shows its
		// address in an emulator message, and each address is searched in the whole message
		// history.
		touch(0.44f, 0.764f - 2 * 0.374f);
		key(Canvas.UP);
		key(Canvas.FIRE);
		for (String address : new String[] {"store.ovi.com", "facebook.com", "plus.google.com"}) {
			waitFor(address, () -> messages.toString().contains(address));
		}
		touch(0.72f, -0.88f);
		assertEquals(1, GameConfig.gameState);
	}

	@Test
	public void soundsStartOnlyWhenOnAndStopOnPause() throws Exception {
		menu();
		game.keyPressed(-7);
		// With sound off the press starts nothing. With sound on, the press alone, before release,
		// starts slot 0.
		game.pointerPressed(x(0), y(0));
		assertFalse(started(0));
		game.keyPressed(-7);
		game.pointerPressed(x(0), y(0));
		assertTrue(started(0));
		game.pointerReleased(x(0), y(0));
		key(Canvas.LEFT);
		assertTrue(started(1));
		// pauseApp and hideNotify each stop every running sound slot.
		midlet.pauseApp();
		assertFalse(started(0) || started(1));
		key(Canvas.UP);
		assertTrue(started(1));
		game.hideNotify();
		assertFalse(started(1));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		menu();
		key(Canvas.UP);
		key(Canvas.FIRE);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		// start() launches the MIDlet again, so the exit item can also be tested by touch.
		start();
		menu();
		touch(0, -0.84f);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void firstMoveLeftOnlyThenUpOnly() throws Exception {
		play();
		// With moveCount 0, right, up and a rightward drag are ignored; only LEFT counts. After
		// that, only UP counts until a third move.
		key(Canvas.RIGHT);
		key(Canvas.UP);
		drag(-0.6f, 0, -0.2f, 0);
		assertEquals(0, game.moveCount);
		key(Canvas.LEFT);
		settle();
		drag(-0.2f, 0, -0.6f, 0);
		key(Canvas.DOWN);
		assertEquals(1, game.moveCount);
		assertEquals(4, game.grid[0][0].value);
		key(Canvas.UP);
		settle();
		assertEquals(8, game.grid[0][0].value);
		key(Canvas.DOWN);
		settle();
		assertEquals(3, game.moveCount);
	}

	@Test
	public void mergedTileMergesOnceAndStillMoveAddsNoTile() throws Exception {
		play();
		game.moveCount = 2;
		// 2,2,4 sliding left gives 4,4 and not 8, because a merged tile does not merge again in
		// the same move; one new tile makes the count 3.
		board(new int[][] {{2, 2, 4, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}});
		key(Canvas.LEFT);
		settle();
		assertEquals(4, game.grid[0][0].value);
		assertEquals(4, game.grid[0][1].value);
		assertEquals(14, game.score);
		assertEquals(3, tiles());
		board(new int[][] {{2, 4, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}});
		// 2,4 cannot move left, so no tile is added.
		key(Canvas.LEFT);
		settle();
		assertEquals(2, tiles());
	}

	@Test
	public void newTileAfterLeftMoveStays() throws Exception {
		play();
		game.moveCount = 2;
		fullBoard();
		game.grid[0][0].value = 2;
		game.grid[0][1].value = 2;
		game.grid[0][2].value = 0;
		game.grid[0][3].value = 0;
		game.grid[0][4].value = 0;
		// With nextInt always returning bound − 1, the new tile goes to the last free choice. The
		// row is recorded after the move and compared again 10 frames later, so the new tile must
		// not be shifted by the slide.
		GameConfig.random = new Random() {
			public int nextInt(int bound) {
				return bound - 1;
			}
		};
		key(Canvas.LEFT);
		settle();
		int[] expected = {4, 0, 0, 0, game.grid[0][4].value};
		assertTrue(expected[4] > 0);
		waitFrames(10);
		assertArrayEquals(expected, row(0));
	}

	@Test
	public void fullBoardWithEqualNeighbourStillMoves() throws Exception {
		play();
		game.moveCount = 2;
		fullBoard();
		// One pair of equal 8s in column 4 leaves a move available on a full board, so UP merges
		// them into 16 and play goes on.
		game.grid[3][4].value = 8;
		game.grid[4][4].value = 8;
		key(Canvas.UP);
		settle();
		assertEquals(3, GameConfig.gameState);
		assertEquals(16, game.grid[3][4].value);
	}
}
