/*
 * Collects key events into pending bit masks between frames and freezes them into snapshots that
 * game code queries. Events feed pressKey and releaseKey, commitFrame copies the pending masks
 * into the snapshots, and isPressed, isReleased, isHeld and isRepeating read only the snapshots.
 * All state is static, so one frame's order is events, then commitFrame, then queries.
 */
package src;

import javax.microedition.lcdui.Canvas;

public final class KeyState {
	private static int heldKeys = 0;
	private static int pressedBuffer = 0;
	private static int releasedBuffer = 0;
	private static int heldSnapshot = 0;
	private static int pressedSnapshot = 0;
	private static int releasedSnapshot = 0;
	static boolean enabled = true;
	private static int repeatCounter = 0;

	/**
	 * Maps a key code to one bit: digits take bits 0-9, pound bit 10, star bit 11, the four
	 * directions bits 12-15 and the last three groups bits 16-18. 1, 6, 2 and 5 equal Canvas.UP,
	 * DOWN, LEFT and RIGHT, and unknown codes give 0, so they change no state.
	 */
	private static final int keyToMask(int key) {
		switch (key) {
		case -1:
		case 1:
			return 4096;
		case -2:
		case 6:
			return 8192;
		case -3:
		case 2:
			return 16384;
		case -4:
		case 5:
			return 32768;

		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 4;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM4:
			return 16;
		case Canvas.KEY_NUM5:
			return 32;
		case Canvas.KEY_NUM6:
			return 64;
		case Canvas.KEY_NUM7:
			return 128;
		case Canvas.KEY_NUM8:
			return 256;
		case Canvas.KEY_NUM9:
			return 512;
		case Canvas.KEY_STAR:
			return 2048;
		case Canvas.KEY_POUND:
			return 1024;

		case -5:
		case 20:
		case -20:
			return 262144;
		case -6:
		case 21:
		case -21:
			return 65536;
		case -7:
		case 22:
		case -22:
			return 131072;

		default:
			return 0;
		}
	}

	public static final void resetInput() {
		heldKeys = 0;
		pressedBuffer = 0;
		releasedBuffer = 0;
	}

	/**
	 * Press and release masks are cleared here so each edge shows for one frame, while heldKeys
	 * carries over.
	 */
	public static final void commitFrame() {
		pressedSnapshot = pressedBuffer;
		heldSnapshot = heldKeys;
		releasedSnapshot = releasedBuffer;
		pressedBuffer = 0;
		releasedBuffer = 0;
	}

	public static final void clearSnapshot() {
		pressedSnapshot = 0;
		heldSnapshot = 0;
		releasedSnapshot = 0;
	}

	public static final boolean isPressed(int mask) {
		return (pressedSnapshot & mask) != 0;
	}

	public static final boolean isReleased(int mask) {
		return (releasedSnapshot & mask) != 0;
	}

	public static final boolean isHeld(int mask) {
		return (heldSnapshot & mask) != 0;
	}

	// Reports a held key only after it has been held for more than 10 calls.
	public static final boolean isRepeating(int mask, int interval) {
		++repeatCounter;
		// The counter stops at 10, so once it passes 10 each later call reports the held state
		// until a press or release resets it.
		if (repeatCounter > 10) {
			repeatCounter = 10;
			return (heldSnapshot & mask) != 0;
		}
		return false;
	}

	public static final void pressKey(int key) {
		// While disabled, any key event wipes pending and held input instead of recording it.
		if (!enabled) {
			resetInput();
			return;
		}
		int mask = keyToMask(key);
		pressedBuffer |= mask;
		heldKeys |= mask;
		repeatCounter = 0;
	}

	public static final void releaseKey(int key) {
		if (!enabled) {
			resetInput();
			return;
		}
		int mask = keyToMask(key);
		releasedBuffer |= mask;
		heldKeys &= ~mask;
		repeatCounter = 0;
	}

	/**
	 * Moves every held key into the release buffer at once, so the next commit reports them all as
	 * released.
	 */
	public static final void releaseAll() {
		int held = heldKeys;
		releasedBuffer |= held;
		heldKeys &= ~held;
		repeatCounter = 0;
	}
}
