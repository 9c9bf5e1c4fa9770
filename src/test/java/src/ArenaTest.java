package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static src.BattleSteps.*;
import static src.FieldTest.num;

import java.lang.reflect.Array;

import org.junit.Test;

/** The arena: scene 0's challenge NPC (opcode 50), a locked cell, the fee, the fight, the next cell. */
public class ArenaTest {
	static void open() throws Exception {
		FieldTest.stand(120, 192, UP); // below the challenge NPC
		for (int i = 0; i < 3 && Host.num("state") != 12; i++)
			Host.key(FIRE); // the field takes keys again a moment after a battle
		assertEquals(13, Host.num("party.phase"));
	}

	/** Detail page, fee prompt, then pays with the gold given. */
	static void challenge(int gold) throws Exception {
		Host.key(FIRE);
		Host.set("party.gold", gold);
		Host.key(FIRE);
		Host.key(FIRE);
	}

	@Test
	public void feeFightAndNextCell() throws Exception {
		FieldTest.newGame();
		Host.set("battle.tutorialsDone", 127); // the scripted battle tutorials are not this job
		open();
		Host.key(DOWN);
		Host.key(FIRE);
		assertEquals("Chưa mở.", ServicesTest.msg());
		Host.key(FIRE);
		Host.key(UP);
		challenge(399);
		assertEquals("Vàng thiếu.", ServicesTest.msg());
		Host.key(FIRE);
		ServicesTest.leaveMall(12);
		Host.set("party.gold", 499);
		Host.key(FIRE);
		Host.key(FIRE);
		assertTrue("arena battle", settled(3));
		assertEquals("fee 400", 99, Host.num("party.gold"));
		assertEquals(2, Host.num("battle.enemyCount"));
		fightToEnd();
		assertTrue("back to the map", settled(2));
		assertEquals("cell 1 opened", 3, Array.getByte(g("party.flagMarkers"), 0));
		// a defeat in the arena skips the continue prompt: the fallen stand again at 1 HP on the map
		open();
		Host.key(UP);
		challenge(400);
		assertTrue(settled(3));
		Host.set("party.bonusState", 1); // past the prologue, where the party cannot fall (story NPC, opcode 20)
		hp(leader())[0] = 1;
		for (Object u : (Object[]) g("battle.bossUnits"))
			((short[]) Host.get(u, "attack"))[0] = 2000;
		assertTrue("the mall offers a revive", until(() -> Host.num("state") == 17, 60000));
		Host.key(RSK);
		assertTrue(settled(2));
		assertEquals(1, hp(leader())[0]);
	}
}
