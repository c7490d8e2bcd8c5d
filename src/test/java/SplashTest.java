/*
 * Times a fresh start: the loading form holds the gauge, which has already advanced, and the
 * splash then gives way to the menu by itself within 15 s. The menu opens with item 1 underlined
 * and no best score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {
	@Test
	public void loadingThenSplashThenTheMenuByItself() throws Exception {
		long started = System.currentTimeMillis();
		JacadoLines midlet = JacadoLinesTest.start();
		assertSame(JacadoLines.gauge, midlet.loadingForm.get(0));
		assertTrue(JacadoLines.gauge.getValue() > 0);
		assertSame(midlet.splashCanvas, midlet.display.getCurrent());
		// The 15 s limit counts from before start(), so it includes the startup wait.
		while (midlet.display.getCurrent() != midlet.mainCanvas && System.currentTimeMillis() - started < 15000)
			Thread.sleep(50);
		assertSame(midlet.mainCanvas, midlet.display.getCurrent());
		assertEquals(1, midlet.mainCanvas.selected);
		assertEquals(0, midlet.highScore);
	}
}
