package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static src.BattleSteps.*;
import static src.FieldTest.num;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battle jobs on scene 1 and the rules they rest on, in one boot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	@BeforeClass
	public static void boot() throws Exception {
		newGameToScene1(); // Heo has joined as the battle partner, story quest 1
	}

	/** Keys through the reward pages (items and gold, EXP, level-ups) back to the field; returns the notices seen. */
	static String rewardsToField() throws Exception {
		assertTrue("reward page", until(() -> Host.num("state") == 12 && Host.num("party.phase") == 7, 10000));
		String seen = "";
		for (int i = 0; i < 20 && Host.num("state") == 12; i++) {
			if ((Boolean) g("party.descriptionShown"))
				seen += Array.get(g("party.descriptionLines"), 0);
			Host.key(FIRE);
		}
		assertTrue("field", settled(2));
		return seen;
	}

	static void menuRow(int row) throws Exception {
		while (Host.num("party.battleMenuRow") + Host.num("party.menuPage") != row)
			Host.key(DOWN);
	}

	static void bagCell(int item) throws Exception {
		int cell = 0;
		while (Array.getByte(Array.get(g("party.itemSlots"), cell), 0) != item)
			cell++;
		while (Host.num("party.cellCol") != cell)
			Host.key(RIGHT);
	}

	static boolean said(Object unit, String text) throws Exception {
		for (Object p : (Object[]) Host.get(unit, "popups"))
			if (text.equals(Host.get(p, "text")))
				return true;
		return false;
	}

	@Test
	public void a_fightChargeSkillAndWin() throws Exception {
		touchMonster();
		int count = Host.num("battle.enemyCount");
		assertTrue("3 to 7 foes", count >= 3 && count <= 7);
		for (Object u : (Object[]) g("battle.enemyUnits"))
			if (num(u, "visibleState") == 1)
				assertTrue("scene 1's encounter table", num(u, "side") == 8 || num(u, "side") == 25);
		// holding fire charges up to level 4; releasing casts skill 4 with its name banner, for 40 mana
		int mana = mp(leader())[0];
		Host.call(Host.game, "keyPressed", FIRE);
		assertTrue("charge level 4", Host.waitFor(() -> Host.num("battle.chargeLevel") == 4, 8000));
		Host.call(Host.game, "keyReleased", FIRE);
		assertTrue("skill 4", Host.waitFor(() -> num(leader(), "actionId") == 4, 3000));
		assertTrue("skill name shown", Host.num("battle.skillNameTimer") > 0);
		assertEquals(mana - 40, mp(leader())[0]);
		int gold = Host.num("party.gold");
		fightToEnd();
		assertTrue(Host.num("battle.timer") >= 10 * count);
		assertEquals("gold won", gold + Host.num("battle.timer"), Host.num("party.gold"));
		rewardsToField();
		assertEquals("the monster rests", 0, num(at("battle.npcs", 1), "mode"));
	}

	@Test
	public void b_levelGapExperience() throws Exception {
		// EXP 2500 per foe of level 10, minus 10% per level the hero is above it (at most 10 levels), at least 10
		int[][] cases = { { 13, 1750 }, { 5, 2500 } };
		for (int[] c : cases) {
			Array.setByte(g("battle.levels"), 2, (byte) c[0]);
			battle(true, 8, 25, 8);
			fightToEnd();
			assertTrue("won", until(() -> Host.num("state") == 12, 10000));
			assertArrayEquals(new int[] { 3 * 10, 3 * c[1] }, (int[]) g("battle.counters"));
			rewardsToField();
		}
	}

	@Test
	public void c_levelUpLearnsSkill() throws Exception {
		Array.setByte(g("battle.levels"), 2, (byte) 15);
		Array.setInt(g("battle.experience"), 2, 0);
		Host.call(g("battle"), "updateExpToNext", 2);
		Array.setByte(g("battle.skillFlags"), 2, (byte) 1);
		battle(true, 8, 25, 8); // 3 x 1250 EXP > 3715 needed at level 15
		fightToEnd();
		String seen = rewardsToField();
		assertEquals(16, Array.getByte(g("battle.levels"), 2));
		assertEquals("skill 1 (level 16) learned", 3, Array.getByte(g("battle.skillFlags"), 2));
		assertTrue(seen, seen.contains("HeoHọc kỹ năng:"));
	}

	@Test
	public void d_battleMenuItemsAndFlee() throws Exception {
		battle(true, 8, 25, 8);
		Object partner = at("battle.partyUnits", 1);
		hp(leader())[0] = 100;
		hp(partner)[0] = 0;
		Host.call(partner, "setVisibleState", 0); // the partner has fallen
		Host.call(g("party"), "addItem", (byte) 0, (byte) 1);
		Host.call(g("party"), "addItem", (byte) 8, (byte) 1);
		Host.key(RSK);
		assertEquals(12, Host.num("party.phase"));
		menuRow(2); // items
		Host.key(FIRE);
		Host.key(FIRE); // item bag
		bagCell(0);
		int potions = Array.getByte(Array.get(g("party.itemSlots"), Host.num("party.cellCol")), 1);
		for (int i = 0; i < 4; i++)
			Host.key(FIRE); // use, the leader, "OK để sử dụng?", yes
		assertEquals("Đã được sử dụng", g("party.message"));
		assertTrue(hp(leader())[0] > 100);
		if (potions > 1)
			assertEquals(potions - 1, Array.getByte(Array.get(g("party.itemSlots"), Host.num("party.cellCol")), 1));
		Host.key(FIRE);
		bagCell(8); // the revive item works only in battle
		Host.key(FIRE);
		Host.key(FIRE);
		Host.key(RIGHT); // the partner
		Host.key(FIRE);
		Host.key(FIRE);
		assertEquals("Đã được sử dụng", g("party.message"));
		assertEquals(1, num(partner, "visibleState"));
		assertTrue(hp(partner)[0] > 0);
		Host.key(FIRE);
		Host.key(RSK);
		Host.key(RSK);
		menuRow(3); // flee
		Host.key(FIRE);
		assertTrue("OK chiến đấu không?", (Boolean) g("party.confirming"));
		Host.key(LEFT); // "Có"
		Host.key(FIRE);
		assertTrue("back on the map", settled(2));
	}

	@Test
	public void e_battleThatCannotBeFled() throws Exception {
		battle(false, 8, 8, 8); // a scripted fight, not a monster touch
		Object partner = at("battle.partyUnits", 1);
		short[] keep = { hp(leader())[0], hp(partner)[0] };
		hp(leader())[0] = 0;
		hp(partner)[0] = 0;
		Host.key(RSK);
		menuRow(3);
		Host.key(FIRE);
		Host.key(LEFT);
		Host.key(FIRE);
		assertEquals("whole party down", "Không thể chạy thoát.", message());
		hp(leader())[0] = keep[0];
		hp(partner)[0] = keep[1];
		Host.key(FIRE);
		Host.key(LEFT);
		Host.key(FIRE);
		assertEquals("Cuộc chiến tranh này không thể thoát khỏi.", message());
		assertEquals("still in the battle menu", 12, Host.num("state"));
		// the menu holds the battle; one update puts away effects moving past the view's left margin (flag 1) or the near Z bound (flag 16)
		Object left = effect(), near = effect();
		aim(left, 1, "dirX", "speedX", "posX", Host.num("camera.activeX") - 60);
		aim(near, 16, "dirY", "speedY", "groundY", ((short[][]) g("mapScene.hitBoxes"))[0][1] - 10);
		Host.call(left, "updateFrame");
		Host.call(near, "updateFrame");
		assertEquals(0, num(left, "visibleState"));
		assertEquals(0, num(near, "visibleState"));
		Host.key(RSK);
		assertTrue(settled(3));
		fightToEnd();
		rewardsToField();
	}

	/** Spawns an effect of the leader's, as a skill does. */
	static Object effect() throws Exception {
		int slot = (Integer) Host.call(g("battle"), "findEffectSlot");
		Host.call(g("battle"), "spawnSkillEffect", leader(), leader(), new byte[12]);
		return Array.get(g("battle.effects"), slot);
	}

	/** Loops the effect, moving toward lower values of one axis at speed 4, from past its limit. */
	static void aim(Object e, int flags, String dir, String speed, String pos, int at) throws Exception {
		for (String f : new String[] { "dirX", "dirY", "accelX", "accelY", "actionKind" })
			FieldTest.put(e, f, 0);
		FieldTest.put(e, "flags", flags);
		FieldTest.put(e, dir, -1);
		FieldTest.put(e, speed, 4);
		FieldTest.put(e, pos, at);
	}

	@Test
	public void f_notEnoughMana() throws Exception {
		Array.setByte(g("battle.partyIds"), 1, (byte) -1); // no partner to hand out mana potions
		battle(true, 8, 8, 8);
		mp(leader())[0] = 5; // level 1 costs 10
		Host.call(Host.game, "keyPressed", FIRE);
		assertTrue("Không đủ mana", Host.waitFor(() -> said(leader(), "Không đủ mana") && !(Boolean) g("battle.charging"), 4000));
		Host.call(Host.game, "keyReleased", FIRE);
		Thread.sleep(1000);
		assertEquals(5, mp(leader())[0]);
		for (Object p : (Object[]) Host.get(leader(), "popups"))
			Host.field(p.getClass(), "text").set(p, null);
		mp(leader())[0] = 15; // level 1 (10) but not level 2 (20)
		Host.call(Host.game, "keyPressed", FIRE);
		assertTrue(Host.waitFor(() -> Host.num("battle.chargeState") == 3 && said(leader(), "Không đủ mana"), 6000));
		assertEquals(1, Host.num("battle.chargeLevel"));
		Host.call(Host.game, "keyReleased", FIRE);
		assertTrue("skill 1", Host.waitFor(() -> num(leader(), "actionId") == 1, 3000));
		assertEquals(5, mp(leader())[0]);
		fightToEnd();
		rewardsToField();
		Array.setByte(g("battle.partyIds"), 1, (byte) 2);
	}

	/** The party falls: the mall's revive page (unpaid here), RSK to "Tiếp tục trò chơi không?". */
	static void lose() throws Exception {
		Array.setByte(g("battle.partyIds"), 1, (byte) -1); // no partner to revive the leader from the bag
		battle(true, 8, 25, 8);
		for (Object u : (Object[]) g("battle.partyUnits"))
			hp(u)[0] = 1;
		for (Object u : (Object[]) g("battle.enemyUnits"))
			((short[]) Host.get(u, "attack"))[0] = 2000;
		assertTrue("the mall offers a revive", until(() -> Host.num("state") == 17, 60000));
		Host.key(RSK);
		assertTrue(until(() -> Host.num("state") == 14 && Host.num("subState") == 3, 10000));
		assertEquals("Có", 0, Host.num("choice"));
	}

	@Test
	public void g_loseThenContinueOrTitle() throws Exception {
		Host.call(g("party"), "saveAllData");
		int gold = Host.num("party.gold");
		Host.set("party.gold", gold + 100);
		lose();
		Host.key(FIRE);
		assertTrue("the save reloaded", settled(2));
		assertEquals(gold, Host.num("party.gold"));
		closeNotices();
		lose();
		Host.key(RSK);
		assertTrue("the title menu", until(() -> Host.num("state") == 1, 30000));
	}
}
