package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static src.BattleSteps.g;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Party menu jobs from the field of a new game, in one boot (the headless host keeps the save store in memory). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyMenuTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	static String saved;

	@BeforeClass
	public static void newGame() throws Exception {
		Host.toMainMenu(RSK); // sound off
		Host.key(FIRE); // new game (empty store)
		assertTrue(Host.waitFor(() -> Host.num("state") == 2 && Host.num("mapScene.stateIndex") == 0 && Host.num("subState") == 3, 30000));
		// member 1 joins as battle partner, as story opcode 20 does
		Host.set("battle.partyMask", 3);
		Host.call(mover(1), "setMode", 1);
		((byte[]) g("battle.partyIds"))[1] = 1;
	}

	static Object mover(int i) throws Exception {
		return Array.get(g("battle.movers"), i);
	}

	static int stat(int hero, String name) throws Exception {
		return ((short[]) Host.get(mover(hero), name))[0];
	}

	static byte[] cell(int i) throws Exception {
		return ((byte[][]) g("party.itemSlots"))[i];
	}

	/** Right soft key: game menu, then DOWN to row (the cursor stays where it was left), then select. */
	static void menuRow(int row) throws Exception {
		Host.key(RSK);
		assertEquals(12, Host.num("state"));
		for (int i = 0; i < 7 && Host.num("party.mainMenuRow") != row; i++)
			Host.key(DOWN);
		Host.key(FIRE);
	}

	/** Party page: choose tab with LEFT/RIGHT on the tab row, then enter it. */
	static void partyTab(int tab) throws Exception {
		menuRow(3);
		assertEquals(2, Host.num("party.phase"));
		for (int i = 0; i < 4 && Host.num("party.unitTab") != tab; i++)
			Host.key(RIGHT);
		Host.key(FIRE);
	}

	static void toField() throws Exception {
		for (int i = 0; i < 4 && Host.num("state") != 2; i++)
			Host.key(RSK);
		assertEquals(2, Host.num("state"));
	}

	@Test
	public void a_bagUseAndDiscard() throws Exception {
		Host.call(mover(0), "addHp", -300);
		int hp = stat(0, "hp");
		Host.key(51); // 3: bag chooser, items tab
		assertEquals(3, Host.num("party.phase"));
		Host.key(FIRE); // grid, cell 0 = item 0 x5
		Host.key(FIRE); // options "Sử dụng" / "Huỷ"
		Host.key(FIRE); // use: pick the party target
		Host.key(FIRE); // "OK để sử dụng?"
		Host.key(FIRE);
		assertEquals("Đã được sử dụng", g("party.message"));
		assertEquals(hp + stat(0, "maxHp") * 30 / 100 + 50, stat(0, "hp"));
		assertEquals(4, cell(0)[1]);
		Host.key(FIRE);
		Host.key(RIGHT); // cell 1 = item 3 x5
		Host.key(FIRE);
		Host.key(RIGHT); // "Huỷ"
		Host.key(FIRE); // quantity 1
		Host.key(DOWN); // 2
		Host.key(FIRE);
		assertEquals("OK vứt bỏ nó?", g("party.message"));
		Host.key(FIRE);
		assertEquals("Đã được bỏ đi.", g("party.message"));
		assertEquals(3, cell(1)[1]);
		Host.key(FIRE);
		toField();
	}

	@Test
	public void b_bagRefusesAndKeepsItem() throws Exception {
		Host.call(mover(0), "addHp", 9999);
		Host.call(g("party"), "addItem", (byte) 8, (byte) 1); // revive, cell 2
		Host.key(51);
		Host.key(FIRE);
		String[] refusals = { "Cuộc sống là đầy đủ", "Mana là đầy đủ", "Chỉ có thể được sử dụng trong chiến đấu." };
		for (int c = 0; c < 3; c++) {
			byte[] before = cell(c).clone();
			Host.key(FIRE);
			Host.key(FIRE);
			Host.key(FIRE);
			Host.key(FIRE);
			assertEquals(6, Host.num("party.actionState"));
			assertTrue(Arrays.toString((String[]) g("party.helpLines")).replace("#0", "").replace(", ", "").contains(refusals[c]));
			assertTrue("item kept", Arrays.equals(before, cell(c)));
			Host.key(FIRE);
			Host.key(RIGHT);
		}
		assertEquals(-1, cell(3)[0]);
		Host.key(FIRE); // empty cell ignores select
		assertFalse((Boolean) g("party.confirming"));
		toField();
	}

	@Test
	public void c_partyStatus() throws Exception {
		partyTab(0);
		assertEquals(1, Host.num("party.unitTabOpen"));
		assertEquals("[0, 1]", Arrays.toString((byte[]) g("party.partyUnitIds")));
		Host.key(RIGHT);
		assertEquals(1, Host.num("party.statsUnit"));
		Host.key(RIGHT);
		assertEquals(0, Host.num("party.statsUnit"));
		toField();
	}

	@Test
	public void d_equipSwapsAndChangesStats() throws Exception {
		Object party = g("party");
		short[] first = (short[]) Host.call(party, "encodeStage", (byte) 11);
		Host.call(party, "addWeapon", first);
		short[] second = (short[]) Host.call(party, "encodeStage", (byte) 12);
		Host.call(party, "addWeapon", second);
		int attack = stat(0, "attack");
		Host.key(55); // 7: equipment tab, weapon slot
		Host.key(FIRE); // picker over the weapons of hero 0
		assertEquals(14, Host.num("party.phase"));
		Host.key(FIRE);
		short[] worn = ((short[][]) g("battle.equipment"))[0];
		assertEquals(first[0], worn[0]);
		assertEquals(attack + first[1], stat(0, "attack")); // slot 1 = attack for hero 0
		Host.key(FIRE);
		Host.key(FIRE); // swap with the second weapon
		assertEquals(second[0], ((short[][]) g("battle.equipment"))[0][0]);
		assertEquals(attack + second[1], stat(0, "attack"));
		assertEquals("old piece back in the bag", first[0], ((short[][]) g("party.weaponSlots"))[0][0]);
		assertEquals(1, ((byte[]) g("party.counters2"))[1]);
		Host.key(DOWN);
		Host.key(DOWN); // body slot: no armour of that kind
		Host.key(FIRE);
		assertNull(g("party.swapCandidates"));
		Host.key(FIRE);
		assertEquals(-1, ((short[][][]) g("battle.armor"))[0][1][0]);
		toField();
	}

	@Test
	public void e_battlePartner() throws Exception {
		partyTab(2);
		Host.key(FIRE); // the chosen partner leaves the second battle slot
		assertEquals(-1, ((byte[]) g("battle.partyIds"))[1]);
		Host.key(FIRE);
		assertEquals(1, ((byte[]) g("battle.partyIds"))[1]);
		toField();
	}

	@Test
	public void f_skills() throws Exception {
		partyTab(3);
		assertEquals("[s0, s1, s2, s3]", Arrays.toString((String[]) g("party.attributeLabels")));
		Host.key(DOWN);
		assertEquals("[#0s1]", Arrays.toString((String[]) g("party.detailPanel.lines")));
		byte[] flags = (byte[]) g("battle.skillFlags");
		byte learned = flags[1];
		flags[1] = 0;
		Host.key(RIGHT); // member 1 with no skill: empty list
		assertNull(g("party.attributeLabels"));
		flags[1] = learned;
		toField();
	}

	static String snapshot() throws Exception {
		StringBuilder s = new StringBuilder();
		for (String p : new String[] { "mapScene.stateIndex", "mapScene.visitedBits", "party.gold", "party.itemSlots", "party.weaponSlots",
				"party.armorSlots", "party.counters2", "party.itemTotals", "party.bonusState", "battle.partyMask", "battle.partyIds",
				"battle.equipment", "battle.armor", "battle.levels", "battle.experience", "battle.skillFlags" })
			s.append(Arrays.deepToString(new Object[] { g(p) }));
		for (int i = 0; i < 4; i++)
			for (String f : new String[] { "mode", "posX", "posY", "direction", "hp", "mp", "maxHp", "attack", "defense" })
				s.append(Arrays.deepToString(new Object[] { Host.get(mover(i), f) }));
		return s.toString();
	}

	@Test
	public void g_save() throws Exception {
		Host.set("party.gold", 1234);
		menuRow(2);
		assertEquals(5, Host.num("party.phase")); // "OK để lưu nó?" on "Không"
		assertEquals(1, Host.num("choice"));
		Host.key(LEFT);
		Host.key(FIRE);
		assertEquals(2, Host.num("party.saveStep")); // "Lưu"
		saved = snapshot();
		Host.key(FIRE);
		toField();
	}

	@Test
	public void h_systemMenu() throws Exception {
		Host.key(LSK);
		assertEquals(4, Host.num("party.phase"));
		Host.key(DOWN);
		Host.key(FIRE); // return to the game
		assertEquals(2, Host.num("state"));
		Host.key(LSK);
		Host.key(DOWN);
		Host.key(FIRE); // sound
		assertEquals(1, Host.num("party.pauseMode"));
		Host.key(RIGHT);
		assertEquals(1, Host.num("music.volume"));
		Host.key(RSK);
		Host.key(DOWN);
		Host.key(FIRE); // help
		assertEquals(2, Host.num("party.pauseMode"));
		Host.key(RSK);
		Host.key(DOWN);
		Host.key(FIRE); // main menu: "OK để trở lại menu chính?" on "Không"
		assertTrue((Boolean) g("party.confirming"));
		Host.key(RSK);
		assertFalse((Boolean) g("party.confirming"));
		Host.key(FIRE);
		Host.key(LEFT);
		Host.key(FIRE);
		assertTrue("title", Host.waitFor(() -> Host.num("state") == 1 && Host.num("menu.menuState") == 11, 20000));
	}

	@Test
	public void i_continueRestoresTheSave() throws Exception {
		Host.key(53);
		assertEquals(0, ((byte[]) g("menu.categoryIds"))[Host.num("menu.selectedIndex")]); // "Continue"
		Host.key(FIRE);
		assertTrue(Host.waitFor(() -> Host.num("state") == 2 && Host.num("subState") == 3, 30000));
		assertEquals(saved, snapshot());
		assertNotEquals(500, Host.num("party.gold"));
	}
}
