package src;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts src.GameMidlet in MicroEmulator's headless host, as the start command does, so the game's
 * classes come through the host's MIDlet class loader; the tests read and drive the running
 * GameContext by reflection, and press keys the way the host does.
 */
final class Host {
	static Object game;

	static Object start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--resizableDevice", "240", "320", "src.GameMidlet", "--propertiesjad", "game.jad" });
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		game = get(midlet, "canvas");
		return game;
	}

	static Field field(Class c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Reads a dotted path of fields, e.g. get(game, "party.gold"). */
	static Object get(Object o, String path) throws Exception {
		for (String name : path.split("\\."))
			o = field(o.getClass(), name).get(o);
		return o;
	}

	static int num(String path) throws Exception {
		return ((Number) get(game, path)).intValue();
	}

	static void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		Object o = dot < 0 ? game : get(game, path.substring(0, dot));
		Field f = field(o.getClass(), path.substring(dot + 1));
		if (value instanceof Integer && f.getType() == byte.class)
			value = Byte.valueOf(((Integer) value).byteValue());
		if (value instanceof Integer && f.getType() == short.class)
			value = Short.valueOf(((Integer) value).shortValue());
		f.set(o, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Presses and releases a key as the host does, holding it for two frames. */
	static void key(int code) throws Exception {
		call(game, "keyPressed", code);
		Thread.sleep(250);
		call(game, "keyReleased", code);
		Thread.sleep(250);
	}

	/** Boots, answers the sound prompt with soundKey (-6 "Có", -7 "Không"), skips the intro with 0 and opens the main menu with 5. */
	static void toMainMenu(int soundKey) throws Exception {
		start();
		org.junit.Assert.assertTrue(waitFor(() -> num("state") == 15, 15000));
		key(soundKey);
		org.junit.Assert.assertTrue(waitFor(() -> num("state") == 1 && num("menu.menuState") == 10, 20000));
		key(48);
		org.junit.Assert.assertTrue(waitFor(() -> num("state") == 1 && num("menu.menuState") == 11, 20000));
		key(53);
	}

	static void hold(int code, int ms) throws Exception {
		call(game, "keyPressed", code);
		Thread.sleep(ms);
		call(game, "keyReleased", code);
		Thread.sleep(250);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static boolean waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}
}
