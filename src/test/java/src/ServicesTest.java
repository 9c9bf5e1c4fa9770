/*
 * Drives the shop, inn and spin-board services of scene 0 by sending key codes to one booted game
 * and reading its fields through Host. All tests share that single game, and the name-ordered
 * runner makes each one start where the previous one stopped: b_ reopens the shop a_ used, d_
 * talks to the innkeeper c_ left the hero facing, and f_ spins from the board e_ returned to. Gold
 * is set before each money case so that every price can be checked as a difference. resetInventory
 * undoes the bags that b_ and f_ fill on purpose.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static src.FieldTest.*;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** NPC services of scene 0: shop (opcode 48), inn (44), spin-the-board (55), in one boot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
	/**
	 * Starts a new game once for the whole class. No test reboots, so later tests inherit the
	 * position, gold and inventory that earlier tests leave behind.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		FieldTest.newGame();
	}

	static int gold() throws Exception {
		return Host.num("party.gold");
	}

	/**
	 * Byte 1 of this array is read below as the number of weapons owned.
	 */
	static byte[] bags() throws Exception {
		return (byte[]) Host.get(Host.game, "party.counters2");
	}

	static String msg() throws Exception {
		return (String) Host.get(Host.game, "party.message");
	}

	/** Leaves the SMS mall that a "not enough gold" notice opens when it is closed. */
	static void leaveMall(int back) throws Exception {
		// Waits up to two seconds for state 17, the mall. It then presses the right soft key at
		// most five times until the caller's state returns, and the final assert fails if five
		// presses were not enough.
		assertTrue("the mall offers gold", Host.waitFor(() -> Host.num("state") == 17, 2000));
		for (int i = 0; i < 5 && Host.num("state") != back; i++)
			Host.key(RSK);
		assertEquals(back, Host.num("state"));
	}

	@Test
	public void a_shop() throws Exception {
		stand(168, 96, UP); // below NPC 3
		Host.key(FIRE);
		assertEquals("Mua / Bán / Để lại", 10, Host.num("party.phase"));
		Host.key(FIRE); // Mua
		Host.key(FIRE); // weapon 11: straight to the confirm
		assertEquals("Chắc chắn để mua nó?", msg());
		Host.key(DOWN); // no quantity picker here: one weapon, one price
		Host.key(FIRE);
		assertEquals("Mua thành công.", msg());
		// A fresh game holds 500 gold, so weapon 11 costs 100; the sale below pays back 50, taking
		// gold from 400 to 450.
		assertEquals(400, gold());
		assertEquals(1, bags()[1]);
		Host.key(FIRE);
		Host.key(RSK);
		Host.key(RIGHT);
		Host.key(FIRE); // Bán
		Host.key(DOWN); // weapons
		Host.key(FIRE);
		Host.key(FIRE);
		assertEquals("Xác định bán?", msg());
		Host.key(FIRE);
		assertEquals("Đã được bán.", msg());
		assertEquals(450, gold());
		assertEquals(0, bags()[1]);
		Host.key(FIRE);
		Host.key(RSK);
		Host.key(RSK);
		Host.key(RIGHT);
		Host.key(FIRE); // Để lại
		assertTrue(waitState(2));
		// the remote shop: game menu row 1, props at double price, with a quantity
		Host.key(RSK);
		Host.key(DOWN);
		Host.key(FIRE);
		assertEquals(8, Host.num("party.phase"));
		Host.key(FIRE);
		Host.key(DOWN); // quantity 2
		Host.key(FIRE);
		Host.key(FIRE);
		assertEquals("Mua thành công.", msg());
		// Two props at 100 each take gold from 450 to 250, and prop 0's stock rises from 5 to 7.
		assertEquals(450 - 2 * 100, gold());
		assertEquals(5 + 2, ((short[]) Host.get(Host.game, "party.itemTotals"))[0]);
		Host.key(FIRE);
		Host.key(RSK);
		Host.key(RSK);
		assertTrue(waitState(2));
	}

	@Test
	public void b_shopGoldBagEmpty() throws Exception {
		Host.set("party.gold", 0);
		stand(168, 96, UP);
		Host.key(FIRE);
		// Two LEFT presses from where a_shop left the cursor bring it back to the buy option.
		Host.key(LEFT);
		Host.key(LEFT); // Mua
		Host.key(FIRE);
		Host.key(FIRE);
		Host.key(FIRE);
		assertEquals("Vàng thiếu.", msg());
		assertEquals(0, gold());
		assertEquals(0, bags()[1]);
		Host.key(FIRE);
		// The shortage notice leads into the mall, and leaving it returns to state 12, where the
		// next purchase attempt is made.
		leaveMall(12);
		Host.set("party.gold", 1000);
		// With gold restored, every weapon slot gets weapon 11 in its high byte (11 << 8 = 2816).
		// No slot is then free, so only the space check can refuse the purchase.
		for (short[] slot : (short[][]) Host.get(Host.game, "party.weaponSlots"))
			slot[0] = 11 << 8;
		Host.key(FIRE);
		Host.key(FIRE);
		assertEquals("Ba lô vũ khí không gian.", msg());
		assertEquals("nothing charged", 1000, gold());
		Host.key(FIRE);
		Host.key(RSK);
		Host.key(RIGHT);
		Host.key(FIRE);
		// Presses DOWN, at most three times, until party.spawnCount reads 2, which reaches the
		// armour list.
		for (int i = 0; i < 3 && Host.num("party.spawnCount") != 2; i++)
			Host.key(DOWN); // armour: none owned
		Host.key(FIRE);
		Host.key(FIRE);
		assertEquals("an empty category opens no dialog", false, Host.get(Host.game, "party.confirming"));
		Host.key(RSK);
		Host.key(RSK);
		Host.key(RIGHT);
		Host.key(FIRE);
		assertTrue(waitState(2));
		// Empties the slots filled above so that later tests start with usable bags.
		Host.call(Host.get(Host.game, "party"), "resetInventory");
	}

	/**
	 * Opens the save store, takes record 9 and closes the store again. The first four bytes form
	 * one big-endian int: bytes 0, 0, 7, 208 give 7 * 256 + 208 = 2000. Masking with 255 keeps
	 * negative bytes from sign-extending into the higher bits.
	 */
	static int savedGold() throws Exception {
		Object store = Host.get(Host.game, "saveStore");
		Host.call(store, "open");
		byte[] r = (byte[]) Host.call(store, "getRecord", 9);
		Host.call(store, "close");
		return (r[0] & 255) << 24 | (r[1] & 255) << 16 | (r[2] & 255) << 8 | r[3] & 255;
	}

	@Test
	public void c_inn() throws Exception {
		// 600 gold minus the 500 the inn takes leaves the 100 asserted below.
		Host.set("party.gold", 600);
		// Dropping the first mover's hp to 1 makes the heal visible: after resting, it must equal
		// maxHp[0].
		short[] hp = (short[]) Host.get(Array.get(Host.get(Host.game, "battle.movers"), 0), "hp");
		hp[0] = 1;
		stand(24, 192, UP); // below NPC 4
		Host.key(FIRE);
		assertEquals(6, Host.num("party.phase"));
		Host.key(LEFT); // Có
		Host.key(FIRE);
		assertEquals(100, gold());
		assertEquals("restored", ((short[]) Host.get(Array.get(Host.get(Host.game, "battle.movers"), 0), "maxHp"))[0], hp[0]);
		assertEquals("Đã được khôi phục", 1, Host.num("party.bonusD"));
		Host.key(FIRE);
		assertEquals("the save prompt", 5, Host.num("party.phase"));
		Host.key(LEFT);
		Host.key(FIRE);
		// Waiting for saveStep 2 before reading the record ensures the store already holds the new
		// gold.
		assertTrue(Host.waitFor(() -> Host.num("party.saveStep") == 2, 2000));
		assertEquals("saved", 100, savedGold());
		Host.key(FIRE);
		assertTrue(waitState(2));
	}

	@Test
	public void d_innShortOrNo() throws Exception {
		// There is no stand call here: the hero still faces the innkeeper from c_inn, and the 100
		// gold left there is below the inn's price.
		short[] hp = (short[]) Host.get(Array.get(Host.get(Host.game, "battle.movers"), 0), "hp");
		hp[0] = 1;
		Host.key(FIRE);
		Host.key(LEFT);
		Host.key(FIRE);
		assertEquals("thiếu vàng", 2, Host.num("party.bonusD"));
		assertEquals(100, gold());
		// hp stays at 1 because a short purse neither heals nor charges.
		assertEquals(1, hp[0]);
		Host.key(FIRE);
		leaveMall(12);
		assertEquals("then the save prompt", 5, Host.num("party.phase"));
		Host.key(RSK);
		assertTrue(waitState(2));
		Host.key(FIRE);
		Host.key(FIRE); // Không
		assertEquals("no skips to the save prompt", 5, Host.num("party.phase"));
		Host.key(RSK);
		assertTrue(waitState(2));
	}

	/** Lets the running spin stop on the given ring cell (1: an item cell, 0: a gold cell). */
	static void stopOn(int cell) throws Exception {
		// The & 15 wraps a negative difference into the range 0..15. For cell 1 with arrowY 5, (1
		// - 5) & 15 = 12, so arrowH becomes arrowW + 28.
		int w = Host.num("party.arrowW"), y = Host.num("party.arrowY");
		Host.set("party.arrowH", w + 16 + ((cell - y) & 15));
	}

	/** Keys through the prize text and the autosave back to the board. */
	static void prizeToBoard() throws Exception {
		for (int i = 0; i < 6 && Host.num("state") != 12; i++)
			Host.key(FIRE);
		assertTrue("autosave", Host.waitFor(() -> Host.num("party.saveStep") == 2, 2000));
		Host.key(FIRE);
		// The board counts as reached only when state is 18 and arrowX is back to 1, the value
		// e_spinTheBoard checks after entering the board.
		assertTrue(Host.waitFor(() -> Host.num("state") == 18 && Host.num("party.arrowX") == 1, 3000));
	}

	@Test
	public void e_spinTheBoard() throws Exception {
		Host.set("party.gold", 3000);
		stand(72, 192, UP); // below NPC 5
		Host.key(FIRE);
		assertEquals(18, Host.num("state"));
		Host.key(FIRE); // mode "Stick": the board
		assertEquals(1, Host.num("party.arrowX"));
		Host.key(FIRE);
		Host.key(LEFT); // Có
		Host.key(FIRE);
		stopOn(1);
		// 3000 gold minus the 1000 a spin costs gives 2000, and the same 2000 must reach save
		// record 9 after the autosave.
		assertEquals("rank 4 price", 2000, gold());
		// Index 0 of the cell is the item that the prize adds to itemTotals, and index 1 is how
		// many. The stock is read before the long wait so the assert compares against the value
		// before the prize.
		short[] cell = ((short[][]) Host.get(Host.game, "party.weaponRects"))[1];
		int had = ((short[]) Host.get(Host.game, "party.itemTotals"))[cell[0]];
		// A spin can run for many seconds, hence the 20-second wait for state 11, which shows the
		// prize text.
		assertTrue(Host.waitFor(() -> Host.num("state") == 11, 20000));
		assertEquals("Guanyin", Host.get(Host.game, "party.title"));
		assertTrue(((String[]) Host.get(Host.game, "party.speechLines"))[0].contains("Chúc mừng"));
		assertEquals(had + cell[1], ((short[]) Host.get(Host.game, "party.itemTotals"))[cell[0]]);
		prizeToBoard();
		assertEquals(2000, savedGold());
		// a gold cell's prize is paid once
		Host.key(FIRE);
		Host.key(LEFT);
		Host.key(FIRE);
		stopOn(0);
		int prize = ((short[][]) Host.get(Host.game, "party.weaponRects"))[0][1];
		assertTrue(Host.waitFor(() -> Host.num("state") == 11, 20000));
		// Starting from 2000, the spin costs 1000, so the balance must be 1000 plus the prize
		// exactly once.
		assertEquals(1000 + prize, gold());
		prizeToBoard();
		// a wide (armour) cell at level 0 keeps its column beside the empty lead
		short[] wide = (short[]) Host.call(Host.get(Host.game, "party"), "encodeStageWide", (byte) 32);
		assertEquals(1, wide[1] >> 8);
	}

	@Test
	public void f_spinGoldAndFullBag() throws Exception {
		// 100 gold is below the spin price, so the board refuses and opens the mall; leaveMall
		// returns to state 18.
		Host.set("party.gold", 100);
		Host.key(FIRE);
		Host.key(LEFT);
		Host.key(FIRE);
		assertEquals("Vàng thiếu.", msg());
		assertEquals(100, gold());
		Host.key(FIRE);
		leaveMall(18);
		Host.set("party.gold", 1000);
		// Every item slot gets item 5 at count 99, which leaves no room for an item prize, so
		// landing on cell 1 asks the player to clear the bag.
		for (byte[] slot : (byte[][]) Host.get(Host.game, "party.itemSlots")) {
			slot[0] = 5;
			slot[1] = 99;
		}
		Host.key(FIRE);
		Host.key(LEFT);
		Host.key(FIRE);
		stopOn(1);
		assertTrue(Host.waitFor(() -> "Props ba lô không gian,".equals(msg()) && (Boolean) Host.get(Host.game, "party.confirming"), 20000));
		Host.key(FIRE); // Có: the bag opens to clear it
		assertEquals(12, Host.num("state"));
		assertEquals(3, Host.num("party.phase"));
		// Clearing the bag while it is open makes room, so leaving it lets the prize be granted.
		Host.call(Host.get(Host.game, "party"), "resetInventory");
		Host.key(RSK);
		assertTrue("back, the prize is granted", Host.waitFor(() -> Host.num("state") == 11, 3000));
		assertTrue(((String[]) Host.get(Host.game, "party.speechLines"))[0].contains("Chúc mừng"));
	}
}
