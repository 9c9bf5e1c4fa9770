/*
 * In a fresh boot, opens the recommended-games page with RSK from the main menu. It checks
 * auto-advance and wrapping over three entries, then picks one and expects the host to report a
 * URL and the MIDlet to end.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Recommended games: RSK on the main menu, paging, then platformRequest and exit. */
public class MoreGamesTest {
	static String url;

	@Test
	public void recommendedGamesOpenTheDescriptorUrlAndExit() throws Exception {
		// The host reports the platform request as a message; the text is kept in a static field
		// because the lambda cannot assign a local.
		Message.addListener((level, title, text, e) -> {
			if (text != null && text.indexOf("URL") >= 0)
				url = text;
		});
		Host.toMainMenu(-7); // sound off
		Host.key(-7);
		assertEquals(4, Host.num("menu.menuState"));
		assertTrue("auto-advance", Host.waitFor(() -> Host.num("menu.stepCounter") == 1, 6000));
		Host.key(51); // 3 jumps to the third
		assertEquals(2, Host.num("menu.stepCounter"));
		Host.key(-4); // RIGHT wraps
		assertEquals(0, Host.num("menu.stepCounter"));
		Host.key(-3); // LEFT wraps
		assertEquals(2, Host.num("menu.stepCounter"));
		Host.key(-7);
		assertEquals("RSK goes back", 0, Host.num("menu.menuState"));
		Host.key(-7);
		Host.key(50); // 2
		// Captured before FIRE, so the exit shows up as a different current MIDlet.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Host.key(-5);
		assertTrue(Host.waitFor(() -> url != null, 5000));
		// The reported address ends with entry 2, matching key 50.
		assertTrue(url, url.endsWith("http://localhost/2"));
		assertTrue("the game exits", Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000));
	}
}
