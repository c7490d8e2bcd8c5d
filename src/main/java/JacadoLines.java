/*
 * Runs the MIDlet for a line-forming shape game. startApp builds the screens on a background
 * thread while a gauge on a loading form advances. A splash screen then hands over to the menu
 * canvas after three seconds, or sooner on any key or pointer press. The menu canvas switches to
 * the game canvas, toggles a best-score view, scrolls help and about text that prepareText has
 * wrapped into line arrays, or exits. The best score is kept in a record store as one three-byte
 * record, read at startup and written by saveHighScore. The canvases share the midlet's fonts,
 * text arrays, images and display, and set currentDisplayable, which startApp restores on resume.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * This MIDlet displays 5+ line game with
 * About and Help screen and several menu options.
 */
public class JacadoLines extends MIDlet implements CommandListener {
	/**
	 * Shared by loadHighScore, saveHighScore, pauseApp and destroyApp; each opens or closes it
	 * around its own use, so it is normally closed between calls.
	 */
	static RecordStore rs = null;
	static final boolean REAL_DEVICE = false;
	static final boolean DEBUG = false;
	String errorMessage = "";
	private String[] aboutLines, helpLines;
	/**
	 * Left margin in pixels for wrapped text; prepareText subtracts it from the usable width, and
	 * the Help and About titles use it as their top offset.
	 */
	int moveRight = 3;
	byte maxLevel = 1;
	byte level = 1;
	/**
	 * The order must match the case numbers in MainCanvas.keyPressed, where index 0 is Continue
	 * and index 5 is About.
	 */
	String[] menuText = { "Continue", "New game", "High score", "Exit", "Help",
			"About" }; // 6 options
	Display display;
	/**
	 * startApp shows this again on resume, so it must name the screen that was last active.
	 */
	Displayable currentDisplayable;
	Displayable previousDisplayable;
	protected int highScore;

	Form loadingForm;
	private Form helpForm, aboutForm;

	SplashCanvas splashCanvas;
	MainCanvas mainCanvas;
	JacadoLinesCanvas jacadoLinesCanvas;

	private Thread thread;
	static Gauge gauge;
	/**
	 * Counts loading steps for the gauge; prepareText also advances it, twice per call.
	 */
	int iGauge = 0;
	private int red, green, blue;
	Image mainImg;
	boolean firstTime;

	// General
	Command exitCommand; // Exit command
	Command backCommand; // Back command

	final String APP_NAME = this.getAppProperty("MIDlet-Name");
	final String MAIN_STR = this.getAppProperty("MIDlet-Description");
	String APP_STARS = this.getAppProperty("APP-STARS");
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Font selFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private String COPYRIGHT_STR = "Copyright 2004 "
			+ "Northwind Soft, Ltd. All rights reserved. " + "Developed by ";

	private String AS_IS_STR = "Software is provided \"AS IS\" without "
			+ "warranty of any kind. " + "In no event, "
			+ "shall we be liable for any claim, damages or " + "other liability.";
	final String ABOUT_TXT = APP_NAME + ", ver " + this.getAppProperty("MIDlet-Version") + "~"
			+ COPYRIGHT_STR + " " + this.getAppProperty("MIDlet-Vendor") + " www.linesgame.example"
			+ "~" + AS_IS_STR;

	/**
	 * Contains no '~', so prepareText wraps it only by screen width.
	 */
	final String HELP_STR = "Try to arrange identical shapes in rows, columns or diagonals of five shapes or more."
			+ " For every row, column or diagonal you succeed to arrange you get points equal to the number of"
			+ " shapes that form that row, column or diagonal."
			+ " Use the Navigation keys to navigate between the cells. "
			+ "Press the "
			+ "Fire"
			+ " key to select a shape you want to move, navigate to the square to which you want to move that shape and press "
			+ "the "
			+ "Fire"
			+ " key one more time to complete the move."
			+ " Please note that a shape can be moved only if there is a free path between the two cells."
			+ " With every move that doesn't lead to five (or more) identical shapes in a row, column or diagonal, "
			+ "three new shapes shall be added to the board. These three shapes are shown near the board."
			+ " With every 5 points you earn, a new piece of the background image is exposed."
			+ " After the whole image is exposed you may press any key to continue the game and expose next image.";

	public JacadoLines() {
	}

	/**
	 * Only the back command is handled, and it always returns to the menu canvas; other commands
	 * are ignored.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			currentDisplayable = mainCanvas;
			display.setCurrent(currentDisplayable);
		}
	}

	/**
	 * Both the first launch and a resume arrive here; a null display marks the first launch,
	 * because destroyApp clears it.
	 */
	public void startApp() {
		if (display == null) {
			thread = new Thread() {
				public void run() {
					try {
						display = Display.getDisplay(JacadoLines.this);

						loadingForm = new Form("Loading...");
						currentDisplayable = loadingForm;
						gauge = new Gauge("Please wait:", false, 14, 0);
						loadingForm.append(gauge);
						iGauge = 0;
						gauge.setValue(iGauge);
						display.setCurrent(loadingForm);

						exitCommand = new Command("Exit", Command.EXIT, 2);
						backCommand = new Command("Back", Command.BACK, 2);
						firstTime = true;
						// The score is loaded before the canvases are built, so the menu's
						// best-score view already has a value to show.
						loadHighScore();
						gauge.setValue(++iGauge);
						jacadoLinesCanvas = new JacadoLinesCanvas(JacadoLines.this);
						gauge.setValue(++iGauge);
						// The menu canvas must exist before prepareText runs, since prepareText
						// reads mainCanvas.width to wrap lines.
						mainCanvas = new MainCanvas(JacadoLines.this);
						gauge.setValue(++iGauge);
						prepareText(ABOUT_TXT, moveRight, false);
						gauge.setValue(++iGauge);
						prepareText(HELP_STR, moveRight, true);
						gauge.setValue(++iGauge);
						// SplashCanvas makes itself the current screen and paints
						// jacadoLinesCanvas.picture, so it has to be built last.
						splashCanvas = new SplashCanvas(JacadoLines.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		} else {
			// Resume path: the screens already exist, so the screen that was showing is shown
			// again.
			display.setCurrent(currentDisplayable);
		}
	}

	public void pauseApp() {
		try {
			rs.closeRecordStore();
		} catch (Exception exc) {
		}
		// A screen other than the menu, such as the game canvas, is recorded as current here so
		// that startApp can put it back.
		if (currentDisplayable != mainCanvas) {
			currentDisplayable = display.getCurrent();
		}
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Clears every screen and the display, so a later startApp would rebuild everything from
	 * scratch.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			rs.closeRecordStore();
		} catch (Exception exc) {
		}
		display = null;
		currentDisplayable = null;
		helpForm = null;
		aboutForm = null;
		mainCanvas = null;
		loadingForm = null;
		gauge = null;
		exitCommand = null;
		backCommand = null;
		jacadoLinesCanvas = null;
		splashCanvas = null;
		thread = null;
	}

	/**
	 * Menu screen, which also serves as the Help, About and best-score views; bMenu, bHelp, bAbout
	 * and highScoreFlag choose what paint draws and how keys act.
	 */
	protected static class MainCanvas extends FullCanvas {
		private int textCounter, step, SP, startPos, width, height, selectedImage;
		int selected, h1, h2;
		private boolean exitRequested, bAlert, highScoreFlag;
		boolean bHelp, bAbout, bMenu;
		Image image;
		private final JacadoLines midlet;

		MainCanvas(JacadoLines midlet) {
			super();
			this.midlet = midlet;
			this.textCounter = 0;
			selected = 1;
			h1 = 0;
			h2 = 0;
			exitRequested = false;
			bAlert = false;
			highScoreFlag = false;
			bHelp = false;
			bAbout = false;
			bMenu = true;
			selectedImage = 1;
			// SP is the top of the scrolling text area in pixels; startPos is the y of the first
			// text line and only moves upward from SP.
			SP = 25;
			this.startPos = SP;
			// Matches the line spacing used by drawText, so each scroll step moves the text by
			// exactly one line.
			step = midlet.selFont.getHeight() + 1;
			width = this.getWidth();
			height = this.getHeight();
		}

		protected void keyPressed(int keyCode) {
			try {
				// Key codes -6 and -7 close the best-score view first; if it is not open, they
				// leave Help or About and reset the scroll.
				if ((keyCode == -6) || (keyCode == -7)) {
					if (highScoreFlag) {
						highScoreFlag = false;
					} else if (bHelp || bAbout) {
						bHelp = false;
						bAbout = false;
						bMenu = true;
						textCounter = 0;
						startPos = SP;
					}
				} else if (keyCode == -2) // DOWN
				{
					if (bHelp || bAbout) {
						// The text may scroll until all but three lines are above the top: with 10
						// lines and a step of 15, the limit is 25 - 7*15 = -80, reached after 7
						// presses.
						if (startPos > (SP - (textCounter - 3) * step))
							startPos = startPos - step;
					} else {
						if (bMenu && (selected < (midlet.menuText.length - 1))) {
							selected++;
						}
					}
				} else if (keyCode == -1) // UP
				{
					if (bHelp || bAbout) {
						if (startPos < SP)
							startPos = startPos + step;
					} else {
						if (bMenu && (selected > 0)) {
							selected--;
						}
					}
				} else if (((keyCode == -5) || (getGameAction(keyCode) == FIRE))) {
					switch (selected) {
					case 0: // Continue
						// Continue starts a game only if none has been started yet; otherwise it
						// resumes the existing one.
						if (midlet.jacadoLinesCanvas.firstTime) {
							midlet.jacadoLinesCanvas.init();
						}
						midlet.currentDisplayable = midlet.jacadoLinesCanvas;
						midlet.display.setCurrent(midlet.currentDisplayable);
						break;
					case 1: // New game
						midlet.jacadoLinesCanvas.init();
						midlet.currentDisplayable = midlet.jacadoLinesCanvas;
						midlet.display.setCurrent(midlet.currentDisplayable);
						break;
					case 2: // High score
						highScoreFlag = !highScoreFlag;
						break;
					case 3: // Exit
						exitRequested = true;
						break;
					case 4: // Help
						bHelp = true;
						bMenu = false;
						// The line count sets the scroll limit checked on DOWN.
						textCounter = midlet.helpLines.length;
						break;
					case 5: // About
						bAbout = true;
						bMenu = false;
						textCounter = midlet.aboutLines.length;
						break;
					}
				}
				// Exit leaves at once without a repaint; every other key redraws synchronously.
				if (exitRequested) {
					midlet.exit();
				} else {
					repaint();
					serviceRepaints();
				}
			} catch (Exception e) {
				// Any failure in key handling is kept in errorMessage so the canvas stays
				// responsive.
				midlet.errorMessage = e.getMessage();
			}
		}

		protected void paint(Graphics g) {
			if (Runtime.getRuntime().freeMemory() < JacadoLinesCanvas.MIN_MEMORY)
				System.gc();
			g.setColor(0x412F1B);
			g.fillRect(0, 0, width, height);
			if (bHelp || bAbout) {
				g.setColor(255, 255, 0);
				g.setFont(midlet.selFont);
				if (bHelp) {
					g.drawString("Instructions", width / 2, midlet.moveRight + 2, Graphics.TOP
							| Graphics.HCENTER);
				} else {
					g.drawString("About", width / 2, midlet.moveRight + 2, Graphics.TOP
							| Graphics.HCENTER);
				}
				g.setColor(255, 255, 255);
				// The clip keeps scrolled lines from drawing over the title strip above SP.
				g.setClip(0, SP, width, height - SP);
				if (bHelp) {
					midlet.drawText(g, midlet.moveRight, startPos, true);
				} else {
					midlet.drawText(g, midlet.moveRight, startPos, false);
				}
			} else {
				// The fixed 176 by 208 clip matches the area of the background picture and the
				// menu image.
				g.setClip(0, 0, 176, 208);
				g.drawImage(midlet.jacadoLinesCanvas.picture, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(midlet.mainImg, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setFont(midlet.boldFont);
				if (highScoreFlag) {
					g.setColor(255, 255, 0);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
					g.drawString("Best result:" + " " + midlet.highScore,
							midlet.jacadoLinesCanvas.screenWidth / 2,
							midlet.jacadoLinesCanvas.screenHeight / 2 + 20, Graphics.TOP
									| Graphics.HCENTER);
				} else {
					// Items sit 20 pixels apart from y = 60, so item i is drawn at 60 + i*20; the
					// selected one gets a yellow underline one font height lower.
					int h = 60, hh = 20;
					for (int i = 0; i < midlet.menuText.length; i++) {
						if (i == selected) {
							g.setColor(0xFFFF00);
							g.drawLine(midlet.jacadoLinesCanvas.screenWidth / 2
									- midlet.boldFont.stringWidth(midlet.menuText[i]) / 2, h - 2
									+ (i - h1) * hh + midlet.boldFont.getHeight(),
									midlet.jacadoLinesCanvas.screenWidth / 2
											+ midlet.boldFont.stringWidth(midlet.menuText[i]) / 2, h
											- 2 + (i - h1) * hh + midlet.boldFont.getHeight());
						} else {
							g.setColor(255, 255, 255);
						}
						g.drawString(midlet.menuText[i],
								midlet.jacadoLinesCanvas.screenWidth / 2, h + (i - h1) * hh,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
		}

		protected void hideNotify() {
			if (exitRequested)
				return;
		}

		protected void showNotify() {
		}
	}

	/**
	 * Splash screen: it loads the menu image shared with MainCanvas, makes itself current, and is
	 * dismissed by the timer, a key or a pointer press.
	 */
	static class SplashCanvas extends FullCanvas {
		private Timer timer;
		private int startPos;
		private final JacadoLines midlet;

		SplashCanvas(JacadoLines midlet) {
			this.midlet = midlet;
			timer = new Timer();
			// After 3000 ms, CountDown calls dismiss on the timer thread.
			timer.schedule(new CountDown(this), 3000);
			startPos = 25;
			try {
				// mainImg is stored on the midlet because MainCanvas paints it too; if loading
				// fails, it stays null.
				midlet.mainImg = Image.createImage("/menu.png");
			} catch (IOException e) {
			}
			midlet.display.setCurrent(this);
		}

		protected void showNotify() {
		}

		protected void keyPressed(int keyCode) {
			dismiss();
		}

		protected void pointerPressed(int x, int y) {
			dismiss();
		}

		protected void paint(Graphics g) {
			g.drawImage(midlet.mainImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(6, 48, 164, 146);
			g.drawImage(midlet.jacadoLinesCanvas.picture, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		/**
		 * Cancelling the timer stops a later CountDown from switching screens again after a key
		 * press has already dismissed the splash.
		 */
		private void dismiss() {
			timer.cancel();
			midlet.currentDisplayable = midlet.mainCanvas;
			midlet.display.setCurrent(midlet.currentDisplayable);
		}

		private static class CountDown extends TimerTask {
			private final SplashCanvas canvas;

			private CountDown(SplashCanvas canvas) {
				this.canvas = canvas;
			}

			public void run() {
				canvas.dismiss();
			}
		}

		protected void hideNotify() {
		}
	}

	/**
	 * Splits the text into lines that fit the screen width; '~' forces a line
	 * break. Returns the number of lines.
	 */
	final int prepareText(String s, int x, boolean help) {
		int textCounter = 0;
		// k marks the start of the current line and j scans ahead; n is the last index, and
		// reaching it ends the final line including that character.
		int j = 0, k = 0, n = s.length() - 1;
		String textLine = "", tmp = "";
		char[] cArray = s.toCharArray();
		gauge.setValue(++iGauge);
		// first pass: count the lines
		while (k < n) {
			textLine += cArray[j];
			// A line closes when the text is wider than the screen minus the margin, at the last
			// character, or at a '~'.
			if ((selFont.stringWidth(textLine) > (mainCanvas.width - x - 1)) || (j >= (n)) || (cArray[j] == '~'))
			{
				// Backs j up to the previous space so words are not split; at a '~' or at the last
				// index, j stays where it is.
				while ((cArray[j] != ' ') && (cArray[j] != '~') && j < (n))
				{
					j--;
				}
				textLine = "";
				textCounter++;
				k = j + 1;
			}
			j++;
		}
		// The first pass only counts lines, so the array can be sized before the second pass fills
		// it using the same rules.
		if (help) {
			helpLines = new String[textCounter];
		} else {
			aboutLines = new String[textCounter];
		}
		j = 0;
		k = 0;
		textCounter = 0;
		gauge.setValue(++iGauge);
		// second pass: fill the lines
		while (k < n) {
			textLine += cArray[j];
			if ((selFont.stringWidth(textLine) > (mainCanvas.width - x - 1)) || (j >= (n)) || (cArray[j] == '~'))
			{
				tmp = "";
				while ((cArray[j] != ' ') && (cArray[j] != '~') && j < (n))
				{
					j--;
				}
				for (int i = k; i < j; i++) {
					tmp += cArray[i];
				}
				if (cArray[j] != '~') {
					tmp += cArray[j];
				}
				k = j + 1;
				if (help) {
					helpLines[textCounter] = tmp;
				} else {
					aboutLines[textCounter] = tmp;
				}
				textCounter++;
				textLine = "";
			}
			j++;
		}
		return textCounter;
	}

	/**
	 * Draws every line, starting at y and spaced by font height plus one; the caller's clip hides
	 * the lines scrolled out of view.
	 */
	private void drawText(Graphics g, int x, int y, boolean help) {
		g.setFont(selFont);
		int h = g.getFont().getHeight() + 1;
		if (help) {
			for (int i = 0; i < helpLines.length; i++) {
				g.drawString(helpLines[i], x, y, Graphics.TOP | Graphics.LEFT);
				y += h;
			}
		} else {
			for (int i = 0; i < aboutLines.length; i++) {
				g.drawString(aboutLines[i], x, y, Graphics.TOP | Graphics.LEFT);
				y += h;
			}
		}
	}

	/**
	 * Splits the score into base-100 parts for a three-byte record: 12345 becomes {1, 23, 45}, and
	 * loadHighScore rebuilds 1*10000 + 23*100 + 45.
	 */
	byte[] calcScore(int highScore) {
		byte[] score = new byte[3];
		score[0] = (byte) (highScore / 10000);
		score[1] = (byte) ((highScore % 10000) / 100);
		score[2] = (byte) (highScore % 100);
		return score;
	}

	final void loadHighScore() {
		System.out.println("LoadHighScore");
		rs = null;
		try {
			// Opening with create set to true also works on first launch; the new empty store has
			// no record 1, so getRecord throws and the catch below seeds it.
			rs = RecordStore.openRecordStore("JacadoLinesScores", true);
			byte[] data = rs.getRecord(1);
			highScore = data[0] * 10000 + data[1] * 100 + data[2];
		} catch (RecordStoreException e) {
			// The store stays open from the first try, and an open store cannot be deleted.
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
			deleteScoresDatabase();
			try {
				// A fresh store is recreated and given one zero score, so the record has id 1,
				// which saveHighScore then overwrites.
				rs = RecordStore.openRecordStore("JacadoLinesScores", true);
				byte[] data = calcScore(0);
				rs.addRecord(data, 0, data.length);
				highScore = 0;
			} catch (RecordStoreFullException ex) {
			} catch (RecordStoreNotFoundException ex) {
			} catch (RecordStoreNotOpenException ex) {
			} catch (RecordStoreException ex) {
			}
			e.printStackTrace();
		} finally {
			// Closes the store on every path, leaving it closed for saveHighScore and pauseApp.
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
		}
	}

	private void deleteScoresDatabase() {
		try {
			RecordStore.deleteRecordStore("JacadoLinesScores");
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes highScore over record 1 as three base-100 bytes; the store is opened without create,
	 * so it relies on loadHighScore having made it.
	 */
	protected void saveHighScore() {
		rs = null;
		byte[] data = new byte[3];
		try {
			rs = RecordStore.openRecordStore("JacadoLinesScores", false);
			data = calcScore(highScore);
			rs.setRecord(1, data, 0, data.length);
			System.out.println("data was writen to RMS");
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
		}
	}
}
