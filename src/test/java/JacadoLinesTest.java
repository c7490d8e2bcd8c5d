/*
 * Plays the game through its real screens, using one MIDlet started once before all tests. The
 * static fields are shared by every test, so board, score and menu state carry from one test to
 * the next. For that reason each test first resets the screen with newGame() or pick(). Key
 * presses go to the canvas key handlers, while board cells, cursor and score are set directly.
 * pixel() and field() read what the key handlers cannot show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game on the real MIDlet, started by MicroEmulator in this process.
 */
public class JacadoLinesTest {
	/**
	 * Set once in startAndLeaveSplash and shared by every test, so a test sees whatever the
	 * previous one left.
	 */
	static JacadoLines midlet;
	static JacadoLinesCanvas game;
	static JacadoLines.MainCanvas menu;

	/** Starts the MIDlet the way the phone does and waits for its splash screen. */
	static JacadoLines start() throws Exception {
		// The in-memory record store starts empty in each run. The cast below only works if the
		// MIDlet class comes from the test's own class loader.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "JacadoLines",
				"--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF" });
		// Polls for up to about 20 s (1000 × 20 ms). The current MIDlet can be visible before its
		// splash canvas exists, so both conditions are checked.
		for (int i = 0; i < 1000; i++) {
			Object m = MIDletBridge.getCurrentMIDlet();
			if (m instanceof JacadoLines && ((JacadoLines) m).splashCanvas != null) {
				shows((JacadoLines) m, ((JacadoLines) m).splashCanvas);
				return (JacadoLines) m;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Waits a little for the phone to switch screens, then checks that it shows screen. */
	static void shows(JacadoLines midlet, Displayable screen) throws InterruptedException {
		// Waits for at most about 2 s (100 × 20 ms). The assertSame after the loop gives a plain
		// failure if the screen never changes.
		for (int i = 0; i < 100 && midlet.display.getCurrent() != screen; i++)
			Thread.sleep(20);
		assertSame(screen, midlet.display.getCurrent());
	}

	@BeforeClass
	public static void startAndLeaveSplash() throws Exception {
		midlet = start();
		game = midlet.jacadoLinesCanvas;
		menu = midlet.mainCanvas;
		// A pointer press leaves the splash here, whereas ExitTest leaves it with a key.
		midlet.splashCanvas.pointerPressed(10, 10);
		shows(midlet, menu);
	}

	/**
	 * Every canvas other than game is treated as the menu, so each key goes to exactly one of the
	 * two shared canvases.
	 */
	static void press(Canvas canvas, int... keys) {
		for (int key : keys) {
			if (canvas == game)
				game.keyPressed(key);
			else
				menu.keyPressed(key);
		}
	}

	/** Closes whatever the menu canvas shows, moves the underline to item and picks it. */
	static void pick(int item) {
		// -6 closes any open help, about or score view. Six -1 presses are enough to reach item 0
		// from the lowest item, index 5, because the underline stops at the top.
		press(menu, -6, -1, -1, -1, -1, -1, -1);
		// Each -2 moves the underline down one item, so item presses land on index item.
		for (int i = 0; i < item; i++)
			press(menu, -2);
		press(menu, -5);
	}

	static void newGame() {
		pick(1);
		assertSame(game, midlet.display.getCurrent());
	}

	static void clearBoard() {
		// The board is 9 columns of 9 cells, placeS[i][j], where 0 marks an empty cell.
		for (int[] column : game.placeS)
			java.util.Arrays.fill(column, 0);
	}

	static int blanks() {
		int n = 0;
		for (int[] column : game.placeS)
			for (int s : column)
				if (s == 0)
					n++;
		return n;
	}

	/** Fills the board so that no two neighbours in any direction are equal. */
	static void fillWithoutLines() {
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				game.placeS[i][j] = (i + 2 * j) % 5 + 1;
	}

	static void moveTo(int x, int y) {
		// The first call on an occupied cell selects its shape. A second call on another cell
		// tries to move the shape there.
		game.pX = x;
		game.pY = y;
		press(game, -5);
	}

	/** Paints the game as the phone would and returns the colour at x, y. */
	static int pixel(int x, int y) {
		// Paints into an off-screen image the size of the canvas. Masking off the alpha byte makes
		// black compare equal to 0.
		Image image = Image.createImage(game.getWidth(), game.getHeight());
		game.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Counts the black tiles over the picture, looking at a free cell inside each. */
	static int closedTiles() {
		int closed = 0;
		// The picture is 3 × 3 tiles of 58 × 73 pixels, sampled at each centre; tile c=1, r=2 is
		// read at (87, 182). Callers clear the board first so that no shape covers the sample
		// point.
		for (int c = 0; c < 3; c++)
			for (int r = 0; r < 3; r++)
				if (pixel(58 * c + 29, 73 * r + 36) == 0)
					closed++;
		return closed;
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself. setAccessible lets the test
		// read private fields.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void menuMovesTheUnderlineAndStopsAtBothEnds() {
		// Seven -1 presses are more than needed, which proves the underline stops at 0. Later,
		// eight -2 presses from 2 would pass 5 but stop there.
		press(menu, -6, -1, -1, -1, -1, -1, -1, -1);
		assertEquals(0, menu.selected);
		press(menu, -2, -2);
		assertEquals(2, menu.selected);
		for (int i = 0; i < 8; i++)
			press(menu, -2);
		assertEquals(5, menu.selected);
	}

	@Test
	public void newGameHasThreeShapesNoScoreAndAHiddenPicture() {
		newGame();
		// A fresh game drops three shapes on the 81 cells.
		assertEquals(81 - 3, blanks());
		for (int s : game.newShapes)
			assertTrue(s >= 1 && s <= 5);
		assertEquals(0, game.score);
		assertEquals(1, game.level);
		// With the score at 0 and nothing covering the picture, all nine tiles are still closed.
		clearBoard();
		assertEquals(9, closedTiles());

		// a shape selected in the last game is not moved in the new one
		game.placeS[0][0] = 1;
		moveTo(0, 0);
		newGame();
		clearBoard();
		moveTo(4, 4);
		assertEquals(0, game.placeS[4][4]);
	}

	@Test
	public void continueResumesTheGameOrSetsOneUp() {
		newGame();
		game.score = 12;
		moveTo(4, 6);
		int[][] board = new int[9][];
		for (int i = 0; i < 9; i++)
			board[i] = game.placeS[i].clone();
		// -7 leaves the game for the menu. Continue, item 0, must bring back the same score,
		// cursor and board.
		press(game, -7);
		pick(0);
		assertSame(game, midlet.display.getCurrent());
		assertEquals(12, game.score);
		assertEquals(4, game.pX);
		assertArrayEquals(board, game.placeS);

		press(game, -7);
		clearBoard();
		// With firstTime set, Continue sets up a fresh game instead of resuming: three shapes and
		// no score.
		game.firstTime = true;
		pick(0);
		assertEquals(3, 81 - blanks());
		assertEquals(0, game.score);
	}

	@Test
	public void cursorMovesAndStopsAtTheEdges() {
		newGame();
		// Traced here: -4 adds one to x, -2 adds one to y, '9' adds one to both, '1' takes one
		// from both, '3' gives x+1, y-1, and '7' gives x-1, y+1. From (2,2), '1' then '3' lead to
		// (2,0), and '7' then leads to (1,1).
		press(game, -3, -1);
		assertEquals(0, game.pX);
		assertEquals(0, game.pY);
		press(game, -4, -2, '9');
		assertEquals(2, game.pX);
		assertEquals(2, game.pY);
		press(game, '1', '3');
		assertEquals(2, game.pX);
		assertEquals(0, game.pY);
		press(game, '7');
		assertEquals(1, game.pX);
		assertEquals(1, game.pY);
		game.pX = 8;
		game.pY = 8;
		// At (8,8), every one of these moves would leave the board on some axis, so each is
		// refused whole.
		press(game, -4, -2, '9', '3', '7');
		assertEquals(8, game.pX);
		assertEquals(8, game.pY);
	}

	@Test
	public void moveTakesAShapeAlongAFreePathAndDropsThreeNewOnes() {
		newGame();
		clearBoard();
		game.placeS[0][0] = 1;
		moveTo(0, 0);
		assertTrue(game.beginPB);
		// One shape is moved and three new ones land, which leaves 81 - 4 empty cells.
		moveTo(6, 7);
		assertEquals(1, game.placeS[6][7]);
		assertEquals(81 - 4, blanks());

		clearBoard();
		// Four shapes in column 3 plus the moved one make a line of five. The line is cleared for
		// 5 points, and no new shapes drop, since the board ends empty.
		for (int j = 0; j < 4; j++)
			game.placeS[3][j] = 2;
		game.placeS[8][4] = 2;
		int score = game.score;
		moveTo(8, 4);
		moveTo(3, 4);
		assertEquals(81, blanks());
		assertEquals(score + 5, game.score);
	}

	@Test
	public void moveIsRefusedWithoutAFreePathAndFoundRoundAWall() {
		newGame();
		clearBoard();
		game.placeS[0][0] = 1;
		game.placeS[1][0] = 2;
		game.placeS[0][1] = 3;
		// The shape is boxed in on both straight sides, so the move is refused. The board stays as
		// it was, no shapes drop, and the selection is dropped.
		moveTo(0, 0);
		moveTo(5, 5);
		assertEquals(1, game.placeS[0][0]);
		assertEquals(0, game.placeS[5][5]);
		assertEquals(81 - 3, blanks());
		assertFalse(game.beginPB);

		game.placeS[1][0] = 0;
		// The wall in column 2 alternates shapes 4 and 5 so that it never forms a line, and it
		// leaves only row 8 open. The count is 2 + 8 + 3 new = 13 occupied cells.
		for (int j = 0; j < 8; j++)
			game.placeS[2][j] = j % 2 + 4;
		moveTo(0, 0);
		moveTo(4, 0);
		assertEquals(1, game.placeS[4][0]);
		assertEquals(81 - 13, blanks());

		// a winding path: walls in columns 1, 3, 5 and 7, open at the bottom or the top in turn
		clearBoard();
		game.placeS[0][0] = 1;
		// Walls 1 and 5 are open at row 8, and walls 3 and 7 at row 0, so the only path snakes
		// through every gap.
		for (int i = 1; i < 9; i += 2)
			for (int j = 0; j < 9; j++)
				if (j != (i % 4 == 1 ? 8 : 0))
					game.placeS[i][j] = j % 2 + 4;
		moveTo(0, 0);
		moveTo(8, 8);
		assertEquals(1, game.placeS[8][8]);
	}

	@Test
	public void linesOfFiveOrMoreAreClearedAndScoreTheirLength() {
		newGame();
		int[][][] lines = { { { 0, 2 }, { 1, 2 }, { 2, 2 }, { 3, 2 }, { 4, 2 } }, // row
				{ { 2, 8 }, { 3, 7 }, { 4, 6 }, { 5, 5 }, { 6, 4 } }, // rising diagonal
				{ { 4, 4 }, { 5, 5 }, { 6, 6 }, { 7, 7 }, { 8, 8 } }, // falling diagonal
				{ { 5, 3 }, { 5, 4 }, { 5, 5 }, { 5, 6 }, { 5, 7 }, { 5, 8 } } }; // column of six
		for (int[][] line : lines) {
			clearBoard();
			// The shape at (0,0) lies on none of these lines and must survive, which leaves 80
			// blanks.
			game.placeS[0][0] = 4;
			for (int[] cell : line)
				game.placeS[cell[0]][cell[1]] = 3;
			int score = game.score;
			assertTrue(game.checkLines());
			assertEquals(score + line.length, game.score);
			assertEquals(80, blanks());
		}
		clearBoard();
		// A row of four is not a line: checkLines returns false and leaves all 4 shapes, so 77
		// cells are blank.
		for (int i = 0; i < 4; i++)
			game.placeS[i][3] = 3;
		assertFalse(game.checkLines());
		assertEquals(77, blanks());
	}

	@Test
	public void gameIsOverWhenTheBoardCannotTakeThreeShapes() {
		newGame();
		fillWithoutLines();
		// After the move there are three blanks: (0,1), (1,1) and (2,2). The three new shapes fill
		// them, the game ends, and the end screen paints a non-black pixel at (2,100).
		game.placeS[0][0] = game.placeS[1][1] = game.placeS[2][2] = 0;
		int shape = game.placeS[0][1];
		moveTo(0, 1);
		moveTo(0, 0);
		assertEquals(shape, game.placeS[0][0]);
		assertTrue(game.end);
		assertNotEquals(0, pixel(2, 100));

		newGame();
		fillWithoutLines();
		// Four blanks take one batch of three shapes and leave one. The next batch cannot fit, so
		// the game ends.
		for (int i = 0; i < 4; i++)
			game.placeS[i][8] = 0;
		game.addNewShapes();
		assertFalse(game.end);
		assertEquals(1, blanks());
		game.addNewShapes();
		assertTrue(game.end);
	}

	@Test
	public void pointsOpenThePictureAndAKeyGoesOnToTheNext() {
		newGame();
		clearBoard();
		// At 40 points one tile is still closed, and at 45 all nine are open.
		game.score = 40;
		assertEquals(1, closedTiles());
		game.score = 45;
		press(game, '5');
		assertTrue(game.pictureShown);
		assertEquals(0, closedTiles());
		game.pX = 3;
		// With the picture shown, '5' goes on: the score rises from 45 to 50, the level moves up,
		// and the tiles close again. Scores of 100 and 150 take the level to 3 and then back to 1.
		press(game, '5');
		assertFalse(game.pictureShown);
		assertEquals(50, game.score);
		assertEquals(2, game.level);
		assertEquals(9, closedTiles());
		game.score = 100;
		press(game, '5');
		assertEquals(3, game.level);
		game.score = 150;
		press(game, '5');
		assertEquals(1, game.level);

		// '0' toggles the picture view. While it is shown, -4 leaves the cursor still; once
		// hidden, -4 moves it from 3 to 4.
		press(game, '0', -4);
		assertTrue(game.pictureShown);
		assertEquals(3, game.pX);
		press(game, '0', -4);
		assertFalse(game.pictureShown);
		assertEquals(4, game.pX);
	}

	@Test
	public void bestScoreIsSavedOnLeavingTheGameAndShownInTheMenu() throws Exception {
		newGame();
		midlet.highScore = 10;
		game.score = 30;
		// Leaving with -6 stores the score because 30 beats the best of 10. Reloading proves it
		// was saved.
		press(game, -6);
		assertSame(menu, midlet.display.getCurrent());
		midlet.highScore = 0;
		midlet.loadHighScore();
		assertEquals(30, midlet.highScore);
		// Item 2 opens the best-score view. -5 closes it, and -5 then -7 opens it and closes it
		// again.
		pick(2);
		assertTrue((Boolean) field(menu, "highScoreFlag"));
		press(menu, -5);
		assertFalse((Boolean) field(menu, "highScoreFlag"));
		press(menu, -5, -7);
		assertFalse((Boolean) field(menu, "highScoreFlag"));

		newGame();
		game.score = 20;
		// 20 is below the stored 30, so leaving with -7 keeps 30.
		press(game, -7);
		midlet.loadHighScore();
		assertEquals(30, midlet.highScore);
	}

	@Test
	public void bestScoreIsStoredInThreeBase100Digits() throws Exception {
		// Following the test name, 12345 round-trips as the base-100 digits 1, 23 and 45.
		midlet.highScore = 12345;
		midlet.saveHighScore();
		midlet.highScore = 0;
		midlet.loadHighScore();
		assertEquals(12345, midlet.highScore);

		// With the record store deleted, loading falls back to 0.
		RecordStore.deleteRecordStore("JacadoLinesScores");
		midlet.loadHighScore();
		assertEquals(0, midlet.highScore);
	}

	@Test
	public void helpScrollsLineByLineAndKeepsTheLastLinesOnScreen() throws Exception {
		pick(4);
		assertTrue(menu.bHelp);
		int lines = ((String[]) field(midlet, "helpLines")).length;
		int lineHeight = ((Font) field(midlet, "selFont")).getHeight() + 1;
		int top = (Integer) field(menu, "SP");
		int presses = 0;
		// Presses -2 until startPos stops changing. presses counts the final press that moved
		// nothing, so presses - 1 presses each scrolled by lineHeight.
		for (int before = top - 1; before != (Integer) field(menu, "startPos"); presses++) {
			before = (Integer) field(menu, "startPos");
			press(menu, -2);
		}
		// Once the text is scrolled to its end, the top of the last help line is still inside the
		// screen.
		int last = (Integer) field(menu, "startPos") + (lines - 1) * lineHeight;
		assertTrue(last > top && last < menu.getHeight());
		assertEquals(top - (presses - 1) * lineHeight, field(menu, "startPos"));
		// Two extra -1 presses prove that scrolling stops at SP.
		for (int i = 0; i < presses + 2; i++)
			press(menu, -1);
		assertEquals(top, field(menu, "startPos"));
		// After one line of scrolling, -7 closes help and resets startPos to the top.
		press(menu, -2, -7);
		assertTrue(menu.bMenu);
		assertFalse(menu.bHelp);
		assertEquals(top, field(menu, "startPos"));
	}

	@Test
	public void aboutShowsTheDescriptorAndClosesWithASoftKey() throws Exception {
		pick(5);
		assertTrue(menu.bAbout);
		String[] about = (String[]) field(midlet, "aboutLines");
		// The first two about lines come from the descriptor passed to Headless at start.
		assertEquals("JacadoLines, ver 1.0.0", about[0]);
		assertTrue(about[1].startsWith("Copyright 2004 Northwind Soft"));
		assertTrue(String.join("", about).contains(" Northwind Soft www."));
		// -2 scrolls the about text above SP, and -6 returns to the menu.
		press(menu, -2);
		assertTrue((Integer) field(menu, "startPos") < (Integer) field(menu, "SP"));
		press(menu, -6);
		assertTrue(menu.bMenu);
		assertFalse(menu.bAbout);
	}

	@Test
	public void textIsBrokenAtTildesAndWrappedToTheScreen() throws Exception {
		Font font = (Font) field(midlet, "selFont");
		String[][] texts = { { midlet.ABOUT_TXT, "aboutLines" }, { midlet.HELP_STR, "helpLines" } };
		for (String[] text : texts) {
			String[] lines = (String[]) field(midlet, text[1]);
			assertTrue(lines.length > 3);
			// Splitting drops only the '~' break marks, so joining the lines restores the text
			// minus its tildes. Each trimmed line fits the width minus moveRight minus 1.
			assertEquals(text[0].replace("~", ""), String.join("", lines));
			for (String line : lines)
				assertTrue(line, font.stringWidth(line.trim()) <= menu.getWidth() - midlet.moveRight - 1);
		}
		String[] about = (String[]) field(midlet, "aboutLines");
		assertTrue(java.util.Arrays.stream(about).anyMatch(line -> line.startsWith("Software is provided")));
	}

	@Test
	public void pausedScreenComesBackOnResume() throws Exception {
		newGame();
		// Resuming must restore the screen that was showing at pause, even if another screen was
		// set while paused.
		midlet.pauseApp();
		midlet.display.setCurrent(menu);
		shows(midlet, menu);
		midlet.startApp();
		shows(midlet, game);
	}

	@Test
	public void hiddenKeysAddPointsAndClearTheStars() {
		newGame();
		// Only the fifth '#' adds points (5), and only the fifth '*' clears APP_STARS.
		press(game, '#', '#', '#', '#');
		assertEquals(0, game.score);
		press(game, '#');
		assertEquals(5, game.score);
		midlet.APP_STARS = "stars";
		press(game, '*', '*', '*', '*');
		assertEquals("stars", midlet.APP_STARS);
		press(game, '*');
		assertNull(midlet.APP_STARS);
	}
}
