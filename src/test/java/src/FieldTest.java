/*
 * Drives one booted game through field jobs in a fixed order: talking and a story script, walking
 * and collision, a chest, missions, a door, the zone map and trips through the world map. Every
 * test works on the same running game held by Host, and later tests rely on what earlier ones
 * leave behind. For example, h_worldMap needs zone 4 opened in a_talkAndStory and the party
 * standing on scene 1 after f_door. Helpers read and write game fields by reflection, place the
 * leader with stand, and poll until the state and subState show the field is ready again.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Field jobs on the start scene 0, scene 1 and the world map 46, in one boot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
	/**
	 * Negative codes are the arrow, fire and soft keys as keyPressed receives them; digit keys are
	 * passed elsewhere as their character codes, such as 48 for '0'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RSK = -7;

	/** Boots to a new game: scene 45's opening script sends the party on to scene 0. */
	@BeforeClass
	public static void newGame() throws Exception {
		Host.toMainMenu(RSK); // sound off
		Host.key(FIRE); // item 0 = new game (empty store)
		// State 2 with subState 3 is what these tests treat as the field being ready, and
		// waitState checks the same pair. The 30-second limit covers the boot plus the opening
		// script's move to scene 0.
		assertTrue("scene 0", Host.waitFor(() -> Host.num("state") == 2 && Host.num("mapScene.stateIndex") == 0
				&& Host.num("subState") == 3, 30000));
	}

	static Object hero() throws Exception {
		// Slot 0 of the movers is the leader; b_walk reads slot 1 as the follower.
		return Array.get(Host.get(Host.game, "battle.movers"), 0);
	}

	static int num(Object o, String path) throws Exception {
		return ((Number) Host.get(o, path)).intValue();
	}

	static void put(Object o, String name, int v) throws Exception {
		Field f = Host.field(o.getClass(), name);
		// Field.set will not convert a boxed Integer into a short or byte field, so the value is
		// boxed in the field's own type. The cast truncates values that do not fit: 300 written to
		// a byte field becomes 44.
		f.set(o, f.getType() == short.class ? (Object) (short) v : f.getType() == byte.class ? (Object) (byte) v : (Object) v);
	}

	/** Puts the leader (and the followers) on a pixel spot, then turns it with one key press. */
	static void stand(int x, int y, int key) throws Exception {
		put(hero(), "posX", x);
		put(hero(), "posY", y);
		// The reset runs after both position writes, so it starts from the new spot before the key
		// press acts.
		Host.call(Host.get(Host.game, "battle"), "resetMovers");
		Host.key(key);
	}

	static String popup() throws Exception {
		return ((String[]) Host.get(Host.game, "party.descriptionLines"))[0].replace("#0", "");
	}

	static boolean waitState(int state) throws Exception {
		return Host.waitFor(() -> Host.num("state") == state && Host.num("subState") == 3, 20000);
	}

	@Test
	public void a_talkAndStory() throws Exception {
		// Cells are 24 pixels (h_worldMap uses 7 * 24), so 24, 96 is column 1, row 4.
		stand(24, 96, UP); // below NPC 0
		Host.key(FIRE);
		// State 11 is the talk box; the next FIRE closes it, and waitState(2) waits for the field.
		assertEquals(11, Host.num("state"));
		assertEquals("A", Host.get(Host.game, "party.title"));
		Host.key(FIRE);
		assertTrue(waitState(2));
		stand(72, 96, UP); // below NPC 1: story script
		Host.key(FIRE);
		assertEquals("Zang", Host.get(Host.game, "party.title"));
		assertEquals("portrait", 1, Host.num("party.currentKind"));
		Host.key(FIRE);
		assertTrue("story text", Host.waitFor(() -> Host.num("state") == 10 && Host.num("party.messageCount") == -1, 5000));
		assertTrue("drawn in colour 1 on the black page", ((String[]) Host.get(Host.game, "party.messageLines"))[0].startsWith("#1"));
		Host.key(48);
		assertTrue(popup().endsWith("Tham gia đội tuyển."));
		// Mask 3 is binary 11: bit 0 for the leader plus bit 1 for member 1.
		assertEquals("member 1 joins", 3, Host.num("battle.partyMask"));
		Host.key(FIRE);
		assertTrue("story quest 1 on the mission page", Host.waitFor(() -> Host.num("state") == 12, 3000));
		assertEquals(1, Host.num("party.bonusState"));
		Host.key(RSK);
		assertTrue(Host.waitFor(() -> popup().endsWith("được bật."), 3000));
		// Bit 4 of the mask (value 16) belongs to zone 4.
		assertEquals("zone 4 opened", 16, Host.num("mapScene.unlockedMask") & 16);
		Host.key(FIRE);
		assertEquals("visited", 1, ((short[]) Host.get(Host.game, "mapScene.visitedBits"))[0] & 1);
	}

	@Test
	public void b_walk() throws Exception {
		// 144, 96 is column 6, row 4; the 700 ms hold then walks straight down.
		stand(144, 96, DOWN);
		Host.hold(DOWN, 700);
		Object follower = Array.get(Host.get(Host.game, "battle.movers"), 1);
		assertTrue("walked", num(hero(), "posY") > 144);
		assertEquals("the follower replays the trail", 144, num(follower, "posX"));
		assertTrue(num(follower, "posY") < num(hero(), "posY"));
		Host.hold(DOWN, 1500);
		// 264 is 11 * 24, so the hero stops on row 11, directly above the blocking row.
		assertEquals("the wall on row 12 stops the hero", 264, num(hero(), "posY"));
		assertEquals(144, num(hero(), "posX"));
		assertTrue("the camera follows", Host.num("camera.focusY") > 0);
		Object scene = Host.get(Host.game, "mapScene");
		// Column mapWidth is one past the last column, so the check tests the map edge itself.
		assertEquals("the far edge is off the map", false, Host.call(scene, "isPassable", Host.num("mapScene.mapWidth"), 0, (byte) 1));
		// blocked going down in one column: the slide takes the corner cell that can be entered downward
		byte[][] map = (byte[][]) Host.get(scene, "collisionMap");
		// The two rows under test are cloned so they can be put back whole after the edit.
		byte[] row6 = map[6].clone(), row7 = map[7].clone();
		// The grid is indexed [row][column], and the hero at 144, 144 stands on cell (6, 6). Row 7
		// below is set so that columns 5 and 6 hold 1 and column 7 holds 2. The assertion then
		// shows that only the right-hand corner lets the hero slide.
		map[6][5] = map[6][7] = 0;
		map[7][5] = map[7][6] = 1;
		map[7][7] = 2;
		stand(144, 144, DOWN);
		// The rows are restored before the assertion, so later tests see the original map even if
		// the check fails.
		map[6] = row6;
		map[7] = row7;
		assertTrue("slid right", num(hero(), "posX") > 144);
	}

	@Test
	public void c_chest() throws Exception {
		// 168, 240 is column 7, row 10, just below the chest; the turn alone opens it, with no
		// FIRE.
		stand(168, 240, UP); // below the chest (7,9)
		assertTrue(popup().startsWith("Nhận đạo cụ"));
		assertEquals(2, ((short[]) Host.get(Host.game, "party.itemTotals"))[1]);
		assertEquals("opened", 1, ((byte[]) Host.get(Host.game, "mapScene.clearedFlags"))[0] & 1);
		// A frame count of 30 is the opened look; d_chestFullBagAndEmpty uses 29 for a closed
		// chest.
		assertEquals(30, num(Array.get(Host.get(Host.game, "battle.chests"), 0), "frameCount"));
		// The first FIRE closes the popup; the second is aimed at the open chest and must show
		// nothing.
		Host.key(FIRE);
		Host.key(FIRE);
		assertEquals("stays open: nothing more", false, Host.get(Host.game, "party.descriptionShown"));
	}

	@Test
	public void d_chestFullBagAndEmpty() throws Exception {
		Object chest = Array.get(Host.get(Host.game, "battle.chests"), 0);
		((byte[]) Host.get(Host.game, "mapScene.clearedFlags"))[0] = 0;
		// Clearing the flag and setting frame 29 makes the same chest closed again.
		Host.call(chest, "setState", (byte) 29);
		// Every bag slot gets item 5 at 99, so the chest's item has nowhere to go.
		for (byte[] slot : (byte[][]) Host.get(Host.game, "party.itemSlots")) {
			slot[0] = 5;
			slot[1] = 99;
		}
		Host.key(FIRE);
		assertEquals("Props ba lô không gian.", popup());
		assertEquals("kept closed", 29, num(chest, "frameCount"));
		assertEquals(2, ((short[]) Host.get(Host.game, "party.itemTotals"))[1]);
		Host.key(FIRE);
		assertEquals("blocked until a key", false, Host.get(Host.game, "party.descriptionShown"));
		// An item id of -1 makes the chest empty; opening it still moves it to frame 30.
		put(chest, "itemId", -1);
		Host.key(FIRE);
		assertEquals("Ngực trong không có gì.", popup());
		assertEquals(30, num(chest, "frameCount"));
		Host.key(FIRE);
		// Restores the bag so later tests do not run with it full of item 5.
		Host.call(Host.get(Host.game, "party"), "resetInventory");
	}

	@Test
	public void e_missions() throws Exception {
		stand(120, 96, UP); // below NPC 2
		Host.key(FIRE);
		assertEquals("D", Host.get(Host.game, "party.title"));
		Host.key(FIRE);
		assertTrue("mission page", Host.waitFor(() -> Host.num("state") == 12 && Host.num("party.phase") == 1, 3000));
		// These are the live arrays, so later reads see updates without fetching them again.
		byte[] flags = (byte[]) Host.get(Host.game, "party.missionStates"), count = (byte[]) Host.get(Host.game, "party.missionProgress");
		assertEquals("taken", 1, flags[0]);
		assertEquals(0, count[0]);
		Host.key(RSK);
		assertTrue(waitState(2));
		// Adding two of item 1 raises the progress to 2 and moves the mission state from 1 (taken)
		// to 2 (ready).
		Host.call(Host.get(Host.game, "party"), "addItem", (byte) 1, (byte) 2); // two picked up
		assertEquals(2, count[0]);
		assertEquals("ready", 2, flags[0]);
		Host.key(49); // '1': the mission list
		assertEquals(1, Host.num("party.phase"));
		Host.key(RSK);
		assertTrue(waitState(2));
		// Member 1's experience and level are recorded before hand-in to detect the reward.
		int exp = ((int[]) Host.get(Host.game, "battle.experience"))[1], level = ((byte[]) Host.get(Host.game, "battle.levels"))[1];
		Host.key(FIRE);
		assertTrue("reward page", Host.waitFor(() -> Host.num("state") == 12 && Host.num("party.phase") == 9, 3000));
		assertTrue(((String[]) Host.get(Host.game, "party.rewardLines"))[0].contains("Kinh nghiệm:"));
		assertEquals("handed in", 3, flags[0]);
		assertEquals("items taken", 0, ((short[]) Host.get(Host.game, "party.itemTotals"))[1]);
		// Up to ten FIRE presses page through the reward; the loop stops as soon as the field is
		// back.
		for (int i = 0; i < 10 && Host.num("state") != 2; i++)
			Host.key(FIRE);
		assertEquals(2, Host.num("state"));
		// Either value may show the reward, since a level-up can change the experience figure in
		// other ways.
		assertTrue("EXP", ((int[]) Host.get(Host.game, "battle.experience"))[1] != exp || ((byte[]) Host.get(Host.game, "battle.levels"))[1] > level);
	}

	/** Closes what an arrival script opens (popups, the mission page). */
	static void settle() throws Exception {
		// Each round waits 300 ms and then closes one thing. After ten rounds it returns anyway,
		// even if the field never settles.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(300);
			if ((Boolean) Host.get(Host.game, "party.descriptionShown"))
				Host.key(FIRE);
			else if (Host.num("state") == 12)
				Host.key(RSK);
			else if (Host.num("state") == 2 && !(Boolean) Host.get(Host.game, "mapScene.scriptRunning"))
				return;
		}
	}

	@Test
	public void f_door() throws Exception {
		// 96, 24 is cell (4, 1), so UP steps onto the door cell above.
		stand(96, 24, UP); // onto door 0 (4,0), facing its direction
		// Waits for scene 1 and for the state to leave 9.
		assertTrue("scene 1", Host.waitFor(() -> Host.num("mapScene.stateIndex") == 1 && Host.num("state") != 9, 20000));
		assertEquals("placed on scene 1's door 0", 0, num(hero(), "posY"));
		assertEquals("facing away from it", 1, num(hero(), "direction"));
		settle();
	}

	@Test
	public void g_zoneMap() throws Exception {
		Host.key(48);
		assertEquals(13, Host.num("state"));
		assertEquals("zone of scene 1", 0, Host.num("mapScene.selectedIndex"));
		Host.key(RIGHT);
		assertEquals(1, Host.num("mapScene.selectedIndex"));
		// Zone 1 has no neighbour upward, so the selection stays put.
		Host.key(UP); // no neighbour there
		assertEquals(1, Host.num("mapScene.selectedIndex"));
		Host.key(FIRE);
		assertEquals(2, Host.num("state"));
	}

	/** Uses item 10 through the bag: '3', items, its cell, use, OK. */
	static void useItem10() throws Exception {
		Host.call(Host.get(Host.game, "party"), "addItem", (byte) 10, (byte) 1);
		byte[][] bag = (byte[][]) Host.get(Host.game, "party.itemSlots");
		int slot = 0;
		while (bag[slot][0] != 10)
			slot++;
		Host.key(51);
		Host.key(FIRE);
		// The bag grid is four cells wide: slot & 3 gives the column and slot >> 2 the row. For
		// slot 6 that is two RIGHT presses and one DOWN.
		for (int i = 0; i < (slot & 3); i++)
			Host.key(RIGHT);
		for (int i = 0; i < slot >> 2; i++)
			Host.key(DOWN);
		Host.key(FIRE);
		Host.key(FIRE);
		Host.key(FIRE);
	}

	@Test
	public void h_worldMap() throws Exception {
		useItem10();
		assertTrue("world map", Host.waitFor(() -> Host.num("mapScene.stateIndex") == 46 && Host.num("state") == 2, 20000));
		// Zone 3 is where scene 1 lies; the hero stands at column 7.
		assertEquals("on scene 1's zone", 3, Host.num("mapScene.hitZone"));
		assertEquals(7 * 24, num(hero(), "posX"));
		Host.key(FIRE);
		// Zone 3 is not open, so FIRE only shows this popup and the scene stays 46.
		assertEquals("Diện tích không mở cửa.", popup());
		Host.key(FIRE);
		assertEquals(46, Host.num("mapScene.stateIndex"));
		put(hero(), "posX", 3 * 24);
		put(hero(), "posY", 17 * 24);
		// Cell (3, 17) lies in zone 4; the zone index is polled because it updates after the
		// position write.
		assertTrue(Host.waitFor(() -> Host.num("mapScene.hitZone") == 4, 2000));
		Host.key(FIRE); // zone 4 was opened by the story
		assertTrue("back to scene 0", Host.waitFor(() -> Host.num("mapScene.stateIndex") == 0 && Host.num("state") == 2, 20000));
		// Arrival puts the hero at column 4 (96 pixels), facing direction 1.
		assertEquals(96, num(hero(), "posX"));
		assertEquals(1, num(hero(), "direction"));
	}

	@Test
	public void i_noLinkNoGroup() throws Exception {
		useItem10();
		// On scene 0 the item is refused, so the scene stays 0.
		assertTrue(((String[]) Host.get(Host.game, "party.helpLines"))[0].contains("Có thể không được sử dụng"));
		assertEquals(0, Host.num("mapScene.stateIndex"));
		for (int i = 0; i < 4 && Host.num("state") != 2; i++)
			Host.key(RSK);
		// Door 1 leads to the world map, where the hero lands in zone 4.
		stand(96, 300, DOWN); // onto door 1 (4,13)
		assertTrue(Host.waitFor(() -> Host.num("mapScene.stateIndex") == 46 && Host.num("state") == 2, 20000));
		assertEquals(4, Host.num("mapScene.hitZone"));
		Host.key(48);
		// Key 48 opened the zone map in g_zoneMap; here the state stays 2.
		assertEquals("no zone group on the world map", 2, Host.num("state"));
	}
}
