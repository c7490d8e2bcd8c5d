/*
 * Checks that leaving the splash early keeps its timer from switching screens later, and that the
 * menu can end the MIDlet. The test starts the MIDlet, opens a game from the menu, waits past the
 * splash timeout, then picks the exit item.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void aKeyLeavesTheSplashForGoodAndExitEndsTheMidlet() throws Exception {
		JacadoLines midlet = JacadoLinesTest.start();
		JacadoLines.MainCanvas menu = midlet.mainCanvas;
		midlet.splashCanvas.keyPressed('5');
		JacadoLinesTest.shows(midlet, menu);
		menu.keyPressed(-5);
		assertSame(midlet.jacadoLinesCanvas, midlet.display.getCurrent());
		// the splash's countdown would have run out by now
		Thread.sleep(4000);
		assertSame(midlet.jacadoLinesCanvas, midlet.display.getCurrent());

		// Back on the menu, two -2 presses move the underline down from where it stands, and
		// picking ends the MIDlet: its display is cleared and the bridge stops reporting it as
		// current.
		midlet.jacadoLinesCanvas.keyPressed(-6);
		menu.keyPressed(-2);
		menu.keyPressed(-2);
		menu.keyPressed(-5);
		assertNull(midlet.display);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
