/*
 * Boots the game from scratch and follows the splash, sound prompt, intro and title into the main
 * menu, then pauses and resumes it.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashSoundPromptIntroTitleAndPause() throws Exception {
		Host.start();
		assertTrue("splash leads to the sound prompt", Host.waitFor(() -> Host.num("state") == 15, 15000));
		Host.key(-6); // left soft key: music on
		// Music on sets the volume to 2.
		assertEquals(2, Host.num("music.volume"));
		assertTrue("the intro runs after loading", Host.waitFor(() -> Host.num("state") == 1 && Host.num("menu.menuState") == 10, 20000));
		Host.key(48); // 0 skips the intro
		assertTrue("the title", Host.waitFor(() -> Host.num("state") == 1 && Host.num("menu.menuState") == 11, 20000));
		Host.key(53);
		assertEquals("5 opens the main menu", 0, Host.num("menu.menuState"));

		// hideNotify pauses the game; RSK then resumes it into the same main-menu state.
		Host.call(Host.game, "hideNotify");
		assertTrue("paused", Host.waitFor(() -> Host.num("state") == 16, 5000));
		Host.key(-7); // right soft key resumes
		assertEquals(1, Host.num("state"));
		assertEquals(0, Host.num("menu.menuState"));
	}
}
