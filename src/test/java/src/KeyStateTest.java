/*
 * Checks KeyState's frame bookkeeping directly, without booting the game. Input is read back after
 * commitFrame, and the enabled flag gates it.
 */
package src;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyStateTest {
	@Before
	public void clear() {
		KeyState.enabled = true;
		KeyState.resetInput();
		KeyState.commitFrame();
	}

	@Test
	public void aPressIsSeenForOneFrameAndArrowAndDigitShareABit() {
		KeyState.pressKey(-1); // up arrow
		KeyState.commitFrame();
		assertTrue(KeyState.isPressed(4096));
		assertTrue(KeyState.isHeld(4096));
		KeyState.commitFrame();
		assertFalse(KeyState.isPressed(4096));
		assertTrue(KeyState.isHeld(4096));
		// Code 1 clears the bit that the up arrow set.
		KeyState.releaseKey(1); // the same bit by its other code
		KeyState.commitFrame();
		assertTrue(KeyState.isReleased(4096));
		assertFalse(KeyState.isHeld(4096));
	}

	@Test
	public void disabledInputDropsEverything() {
		// This press comes before input is disabled, yet it is still missing after the commit.
		KeyState.pressKey(53);
		KeyState.enabled = false;
		KeyState.pressKey(-6);
		KeyState.commitFrame();
		assertFalse(KeyState.isPressed(32));
		assertFalse(KeyState.isPressed(65536));
		// Re-enabled so other tests see input working.
		KeyState.enabled = true;
	}
}
