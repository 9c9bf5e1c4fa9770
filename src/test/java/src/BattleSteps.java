package src;

import static org.junit.Assert.assertTrue;
import static src.FieldTest.num;

import java.lang.reflect.Array;

/** Player steps shared by BattleTest and ArenaTest: a new game walked on to scene 1, and battle moves. */
final class BattleSteps {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RSK = -7;

	static Object g(String path) throws Exception {
		return Host.get(Host.game, path);
	}

	static Object at(String path, int i) throws Exception {
		return Array.get(g(path), i);
	}

	static boolean until(Host.Check c, long ms) throws Exception {
		return Host.waitFor(() -> {
			try {
				return c.ok();
			} catch (NullPointerException e) {
				return false; // a loading step has dropped the objects the check reads
			}
		}, ms);
	}

	static boolean settled(int state) throws Exception {
		return until(() -> Host.num("state") == state && Host.num("subState") == 3, 30000);
	}

	/** New game (over an old save if there is one), then up through scene 0's door 0 to scene 1. */
	static void newGameToScene1() throws Exception {
		Host.toMainMenu(RSK); // sound off
		while (Array.getByte(g("menu.categoryIds"), Host.num("menu.selectedIndex")) != 1)
			Host.key(RIGHT);
		Host.key(FIRE);
		if (Host.num("state") == 1) { // overwrite prompt: choose "Có"
			Host.key(LEFT);
			Host.key(FIRE);
		}
		assertTrue("scene 0", until(() -> Host.num("mapScene.stateIndex") == 0 && Host.num("state") == 2
				&& Host.num("subState") == 3, 40000));
		Host.key(UP);
		assertTrue("scene 1", until(() -> Host.num("mapScene.stateIndex") == 1 && Host.num("state") == 2
				&& Host.num("subState") == 3, 30000));
		closeNotices();
		Host.set("battle.tutorialsDone", 127); // the scripted battle tutorials are not these jobs
	}

	/** Closes notices and the story page that scene 1's arrival script opens. */
	static void closeNotices() throws Exception {
		for (int i = 0; i < 20; i++) {
			if ((Boolean) g("party.descriptionShown"))
				Host.key(FIRE);
			else if (Host.num("state") == 12)
				Host.key(RSK);
			else if ((Boolean) g("mapScene.scriptRunning"))
				Thread.sleep(200);
			else
				return;
		}
	}

	/** Walks the leader into the wandering monster (NPC 1) until the battle has opened. */
	static void touchMonster() throws Exception {
		Object hero = at("battle.movers", 0), monster = at("battle.npcs", 1);
		for (int i = 0; i < 80 && Host.num("state") == 2 && Host.num("subState") == 3; i++) {
			int dx = num(monster, "posX") - num(hero, "posX"), dy = num(monster, "posY") - num(hero, "posY");
			Host.key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
		}
		assertTrue("battle", settled(3));
	}

	/** Starts a battle as a monster touch does, against a fixed list of scene 1's enemies. */
	static void battle(boolean fromMonster, int... ids) throws Exception {
		byte[] list = new byte[ids.length];
		for (int i = 0; i < ids.length; i++)
			list[i] = (byte) ids[i];
		Object monster = at("battle.npcs", 1); // resting, so it cannot start a battle of its own meanwhile
		Host.call(monster, "setMode", 0);
		Host.field(monster.getClass(), "count").set(monster, (short) 30000);
		Host.set("battle.battleEnemies", list);
		Host.set("battle.battleBosses", null);
		Host.call(g("battle"), "startBattle", (byte) 1, fromMonster);
		assertTrue("battle", settled(3));
	}

	static Object leader() throws Exception {
		return at("battle.partyUnits", 0);
	}

	static short[] hp(Object unit) throws Exception {
		return (short[]) Host.get(unit, "hp");
	}

	static short[] mp(Object unit) throws Exception {
		return (short[]) Host.get(unit, "mp");
	}

	/** Leaves every foe 1 HP and no attack, then walks up to the nearest one and strikes until the battle ends. */
	static void fightToEnd() throws Exception {
		for (String pool : new String[] { "battle.enemyUnits", "battle.bossUnits" })
			for (Object u : (Object[]) g(pool))
				if (u != null && num(u, "visibleState") == 1) {
					hp(u)[0] = 1;
					((short[]) Host.get(u, "attack"))[0] = 0;
				}
		Object me = leader();
		for (int i = 0; i < 200 && Host.num("state") == 3; i++) {
			Object foe = null;
			for (String pool : new String[] { "battle.enemyUnits", "battle.bossUnits" })
				for (Object u : (Object[]) g(pool))
					if (u != null && num(u, "visibleState") == 1 && (foe == null
							|| Math.abs(num(u, "posX") - num(me, "posX")) < Math.abs(num(foe, "posX") - num(me, "posX"))))
						foe = u;
			int key = FIRE;
			if (foe != null) {
				int dx = num(foe, "posX") - num(me, "posX"), dy = num(foe, "groundY") - num(me, "groundY");
				if (Math.abs(dy) > 10)
					key = dy > 0 ? DOWN : UP;
				else if (Math.abs(dx) > 35 || (dx > 0) != (num(me, "direction") > 0))
					key = dx > 0 ? RIGHT : LEFT;
			}
			Host.key(key);
		}
	}

	static String message() throws Exception {
		return ((String[]) g("battle.messages"))[0];
	}
}
