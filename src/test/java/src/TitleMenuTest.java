/*
 * Exercises the title menu of one booted game with music on: new game, continue, the overwrite
 * prompt, volume, help, about and exit. The tests run in name order and share the in-memory record
 * store, so a_ sees no save, b_ writes one, and c_ must confirm before overwriting it. select
 * finds items by category id rather than by position, because the Continue item appears only once
 * a save exists. toTitle returns through the system menu after each visit to the field.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Title menu jobs, in one boot: the record store starts empty (the host keeps it in memory). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Host.toMainMenu(LSK); // music on: volume 2
	}

	/** Cycles the main menu with RIGHT to the item of that category and selects it. */
	static void select(int category) throws Exception {
		// Presses RIGHT at most eight times until the category id under selectedIndex matches. If
		// none matches, FIRE still selects the current item.
		for (int i = 0; i < 8 && ((byte[]) Host.get(Host.game, "menu.categoryIds"))[Host.num("menu.selectedIndex")] != category; i++)
			Host.key(RIGHT);
		Host.key(FIRE);
	}

	/** Waits for the field on the start scene (a new game passes scene 45, whose script leads there). */
	static void waitField() throws Exception {
		// Waiting for state 2 alone could stop on scene 45, so stateIndex 0 and an idle script are
		// also required.
		assertTrue("field", Host.waitFor(() -> Host.num("state") == 2 && Host.num("mapScene.stateIndex") == 0
				&& !(Boolean) Host.get(Host.game, "mapScene.scriptRunning"), 20000));
	}

	/** System menu (LSK) row 4 "main menu", confirmed: back to the title, then 5. */
	static void toTitle() throws Exception {
		Host.key(LSK);
		// Four DOWN presses move from row 0 to row 4.
		for (int i = 0; i < 4; i++)
			Host.key(DOWN);
		Host.key(FIRE);
		Host.key(LEFT); // "Có"
		Host.key(FIRE);
		assertTrue(Host.waitFor(() -> Host.num("state") == 1 && Host.num("menu.menuState") == 11, 20000));
		Host.key(53);
	}

	@Test
	public void a_newGameWithoutSave() throws Exception {
		// Without a save the menu has 6 items; b_ expects 7 once Continue is added.
		assertEquals("no save: no Continue", 6, Host.num("menu.itemCount"));
		select(1);
		assertTrue("no overwrite prompt without a save: loading list 0 at once", Host.num("state") != 1 && Host.num("loadingList") == 0);
		waitField();
		assertEquals("fresh gold", 500, Host.num("party.gold"));
		assertEquals("no weapons yet", 0, ((byte[]) Host.get(Host.game, "party.counters2"))[1]);
	}

	static Object hero() throws Exception {
		return ((Object[]) Host.get(Host.game, "battle.movers"))[0];
	}

	@Test
	public void b_continueRestoresTheSave() throws Exception {
		// setup: the party somewhere else with other gold, saved
		Host.set("party.gold", 777);
		Host.set("party.bonusState", 1);
		Host.field(hero().getClass(), "posX").set(hero(), (short) 120);
		// saveAllData writes the changed gold, bonusState and hero x, so Continue must restore
		// exactly these values.
		Host.call(Host.get(Host.game, "party"), "saveAllData");
		toTitle();
		assertEquals("Continue shown", 7, Host.num("menu.itemCount"));
		select(0);
		waitField();
		assertEquals(777, Host.num("party.gold"));
		assertEquals("missions", 1, Host.num("party.bonusState"));
		assertEquals(120, ((Number) Host.get(hero(), "posX")).intValue());
	}

	@Test
	public void c_newGameOverASaveAsksFirst() throws Exception {
		toTitle();
		select(1);
		assertTrue("overwrite prompt", (Boolean) Host.get(Host.game, "menu.active"));
		// The prompt opens on choice 1, so FIRE alone declines, and LEFT is needed to accept.
		assertEquals("on Không", 1, Host.num("choice"));
		Host.key(RSK);
		assertFalse((Boolean) Host.get(Host.game, "menu.active"));
		Host.key(FIRE);
		Host.key(FIRE); // "Không"
		assertFalse((Boolean) Host.get(Host.game, "menu.active"));
		assertEquals(1, Host.num("state"));
		Host.key(FIRE);
		Host.key(LEFT); // "Có"
		Host.key(FIRE);
		waitField();
		assertEquals("fresh gold again", 500, Host.num("party.gold"));
		toTitle();
	}

	@Test
	public void d_volumeClampsAtBothEnds() throws Exception {
		select(2);
		assertEquals(1, Host.num("menu.menuState"));
		// Volume starts at 2 from boot: three LEFT presses go 2, 1, 0, and the third is clamped.
		// Six RIGHT presses reach 4 after four of them.
		for (int i = 0; i < 3; i++)
			Host.key(LEFT);
		assertEquals("clamped at 0 (\"Đóng lại\")", 0, Host.num("music.volume"));
		// At volume 0 the music player is null.
		assertEquals(null, Host.get(Host.game, "music.player"));
		for (int i = 0; i < 6; i++)
			Host.key(RIGHT);
		assertEquals("clamped at 4", 4, Host.num("music.volume"));
		Host.key(FIRE);
		assertEquals(0, Host.num("menu.menuState"));
	}

	@Test
	public void e_helpPagesWrap() throws Exception {
		select(3);
		assertEquals(2, Host.num("menu.menuState"));
		assertEquals(5, ((Object[]) Host.get(Host.game, "helpPages")).length);
		// From page 0, LEFT wraps to the last of the five pages; RIGHT twice then goes from 4 to 0
		// to 1.
		Host.key(LEFT);
		assertEquals("wraps to the last page", 4, Host.num("helpPage"));
		Host.key(RIGHT);
		Host.key(RIGHT);
		assertEquals("wraps to the first, then on", 1, Host.num("helpPage"));
		Host.key(DOWN);
		// One DOWN followed by two UP presses cannot scroll above the first line.
		Host.key(UP);
		Host.key(UP);
		assertEquals("scroll stays in the page", 0, Host.num("firstHelpLine"));
		Host.key(LSK);
		assertEquals(0, Host.num("menu.menuState"));
	}

	@Test
	public void f_about() throws Exception {
		select(4);
		assertEquals(3, Host.num("menu.menuState"));
		assertTrue(((String[]) Host.get(Host.game, "aboutLines")).length > 0);
		Host.key(DOWN);
		assertEquals("text shorter than the page: no scroll", 0, Host.num("firstHelpLine"));
		Host.key(RSK);
		assertEquals(0, Host.num("menu.menuState"));
	}

	@Test
	public void g_exitConfirm() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		select(6);
		assertTrue((Boolean) Host.get(Host.game, "menu.active"));
		assertEquals(1, Host.num("menu.scrollTop"));
		Host.key(RSK);
		assertFalse((Boolean) Host.get(Host.game, "menu.active"));
		Host.key(FIRE);
		Host.key(FIRE); // "Không"
		assertFalse((Boolean) Host.get(Host.game, "menu.active"));
		Host.key(FIRE);
		Host.key(LEFT); // "Có"
		Host.key(FIRE);
		// Accepting ends the MIDlet: the current MIDlet changes and the game's running flag
		// becomes false.
		assertTrue("the MIDlet ends", Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000));
		assertFalse((Boolean) Host.get(Host.game, "running"));
	}
}
