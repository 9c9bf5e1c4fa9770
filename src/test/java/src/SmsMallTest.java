/*
 * Runs the SMS mall of one new game through closed, refused, failed and paid purchases, pressing
 * keys and reading fields through Host. The tests run in name order on shared state: b_ finishes
 * the quest that opens the mall, c_ starts inside the mall that b_ leaves, and e_ swaps in a
 * paying sender after the default SmsSender has failed every send. Each field changed to trigger a
 * refusal is put back right after, so the next case sees normal values.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS mall through the unpaid billing stand-in, in one boot after a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsMallTest {
	/**
	 * These are the key codes passed to Host.key: the arrows, the centre key, and the two soft
	 * keys as -6 and -7.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LSK = -6, RSK = -7;

	/** Test only: a sender that answers paid, loaded by the game's own class loader. */
	public static class PaidSender extends unnamed.SmsSender {
		private final SmsMallMenu mall;

		public PaidSender(SmsMallMenu mall) {
			super(mall);
			this.mall = mall;
		}

		/**
		 * Ignores the destination and text and reports success to the mall at once.
		 */
		public void send(String destination, String text, Object extra) {
			mall.onSmsResult(true);
		}
	}

	@BeforeClass
	public static void newGame() throws Exception {
		// Declining sound and then pressing FIRE on the main menu starts a game; the wait ends on
		// the field of scene 0.
		Host.toMainMenu(RSK); // sound off
		Host.key(FIRE);
		assertTrue(Host.waitFor(() -> Host.num("state") == 2 && Host.num("mapScene.stateIndex") == 0, 20000));
	}

	static Object mall() throws Exception {
		return Host.get(Host.game, "smsMall");
	}

	static int mall(String field) throws Exception {
		return ((Number) Host.get(mall(), field)).intValue();
	}

	/** The lines of a wrapped text, without their colour marks. */
	static String text(Object o, String field) throws Exception {
		// Joins the lines and drops every # that is followed by one digit.
		return String.join("", (String[]) Host.get(o, field)).replaceAll("#[0-9]", "");
	}

	static String notice() throws Exception {
		return text(Host.game, "party.descriptionLines");
	}

	/** Setup: puts the hero one tile above the NPC of row 3 at x, facing down. */
	static void faceNpcAt(int x) throws Exception {
		Object hero = Array.get(Host.get(Host.game, "battle.movers"), 0);
		Host.field(hero.getClass(), "posX").set(hero, (short) x);
		Host.field(hero.getClass(), "posY").set(hero, (short) 48);
		Host.field(hero.getClass(), "direction").set(hero, (byte) 1);
	}

	@Test
	public void a_shutBeforeTheFirstQuest() throws Exception {
		// bonusState 0 is the state before the first quest, and both menu entries must refuse the
		// mall with the same notice.
		assertEquals(0, Host.num("party.bonusState"));
		Host.key(RSK); // game menu, row 0
		Host.key(FIRE);
		assertEquals("SMS Mall không mở cửa.", notice());
		Host.key(FIRE);
		Host.key(RSK);
		Host.key(LSK); // system menu, row 0
		Host.key(FIRE);
		assertEquals(12, Host.num("state"));
		assertEquals("SMS Mall không mở cửa.", notice());
		Host.key(FIRE);
		Host.key(RSK);
		assertEquals(2, Host.num("state"));
	}

	@Test
	public void b_unpaidSendFailsAndGrantsNothing() throws Exception {
		faceNpcAt(72); // NPC 1: its story script ends the first quest
		// Presses keys, at most 30 times, until bonusState is 1 and the field is idle: key 48 in
		// state 10, RSK in state 12, and FIRE otherwise.
		for (int i = 0; i < 30 && !(Host.num("party.bonusState") == 1 && Host.num("state") == 2
				&& !(Boolean) Host.get(Host.game, "party.descriptionShown") && !(Boolean) Host.get(Host.game, "mapScene.scriptRunning")); i++)
			Host.key(Host.num("state") == 10 ? 48 : Host.num("state") == 12 ? RSK : FIRE);
		assertEquals("past the first quest", 1, Host.num("party.bonusState"));

		Host.key(RSK);
		Host.key(FIRE);
		assertEquals("the mall opens", 17, Host.num("state"));
		Host.key(DOWN);
		Host.key(UP);
		Host.key(LSK); // tab 0: gold
		assertEquals(1, mall("state"));
		Host.key(LSK); // 52.000 Gold: confirm text
		String confirm = text(mall(), "topText");
		assertTrue(confirm, confirm.contains("gửi2"));
		int gold = Host.num("party.gold");
		Host.key(LSK); // send
		assertEquals("Gửi thất bại.", text(mall(), "bottomText"));
		// The failed send changes nothing: gold, pointsSpent and the first purchase count all keep
		// their values.
		assertEquals(gold, Host.num("party.gold"));
		assertEquals(0, mall("pointsSpent"));
		assertEquals(0, Array.getByte(Host.get(mall(), "purchaseCounts"), 0));
		Host.key(LSK);
		assertFalse((Boolean) Host.get(mall(), "active"));
	}

	static int refusal() throws Exception {
		Host.key(LSK);
		// messageIndex is read only while the mall is active in substate 4, so -1 means no refusal
		// was shown. The second LSK dismisses the message in either case.
		int m = (Boolean) Host.get(mall(), "active") && mall("substate") == 4 ? mall("messageIndex") : -1;
		Host.key(LSK);
		return m;
	}

	@Test
	public void c_refusals() throws Exception {
		Host.key(RSK); // back to the tabs
		Host.key(DOWN);
		Host.key(LSK); // quick level-up
		byte[] levels = (byte[]) Host.get(Host.game, "battle.levels");
		// The levels are copied before being filled with 50 and restored right after, so later
		// tests keep the real levels.
		byte[] kept = levels.clone();
		java.util.Arrays.fill(levels, (byte) 50);
		assertEquals("all heroes at the top level", 7, refusal());
		System.arraycopy(kept, 0, levels, 0, kept.length);

		Host.key(RSK);
		Host.key(DOWN);
		Host.key(LSK); // double EXP
		Host.set("smsMall.slotBonus", 2);
		assertEquals("double EXP already owned", 8, refusal());
		Host.set("smsMall.slotBonus", 1);

		Host.key(RSK);
		Host.key(DOWN);
		Host.key(LSK); // free packs
		assertEquals("points not reached", 3, refusal());
		Host.set("smsMall.pointsSpent", 10);
		byte[] bag = (byte[]) Host.get(Host.game, "party.counters2");
		// With points faked at 10, a weapon count three below bonusSlotCount leaves too few free
		// slots for the pack, giving refusal 6.
		bag[1] = (byte) (Host.num("party.bonusSlotCount") - 3);
		assertEquals("not enough free weapon slots", 6, refusal());
		bag[1] = 0;
		// The slot count is reset before item7Owned is set, so each refusal is caused by one
		// condition alone.
		Host.set("smsMall.item7Owned", 1);
		assertEquals("pack already had", 5, refusal());
		Host.set("smsMall.item7Owned", 0);
		Host.set("smsMall.pointsSpent", 0);
		Host.key(RSK);
		Host.key(RSK);
		assertEquals("closed", 12, Host.num("state"));
		Host.key(RSK);
	}

	@Test
	public void d_fullStoryGateHoldsForAnUnpaidPlayer() throws Exception {
		// Talking to the same NPC as in b_ now runs script 6, which opens the mall on tab 4.
		faceNpcAt(72); // NPC 1, past its first story step: scene 0's script 6 is the full-story gate
		Host.key(FIRE);
		assertTrue("the gate opens the mall", Host.waitFor(() -> Host.num("state") == 17, 3000));
		assertEquals("the story's next step, not the first again", 6, Host.num("mapScene.scriptId"));
		assertEquals("on the full-story tab", 4, mall("tabIndex"));
		Host.key(LSK);
		Host.key(LSK); // send: fails
		Host.key(LSK);
		Host.key(RSK); // leave the mall
		// Leaving after a failed send keeps extraFlag at 0, so the script takes its unpaid branch:
		// state 11 with the speech line F.
		assertEquals(0, mall("extraFlag"));
		assertTrue("the unpaid branch", Host.waitFor(() -> Host.num("state") == 11, 3000));
		assertEquals(2, Host.num("mapScene.scriptPc"));
		assertEquals("F", text(Host.game, "party.speechLines"));
		Host.key(FIRE);
		assertTrue(Host.waitFor(() -> Host.num("state") == 2 && !(Boolean) Host.get(Host.game, "mapScene.scriptRunning"), 3000));
		// Bit 64 of visitedBits[0] stays clear, so the gate runs again on the next talk.
		assertEquals("the gate stays for another try", 0, ((short[]) Host.get(Host.game, "mapScene.visitedBits"))[0] & 64);
	}

	@Test
	public void e_paidSendGrantsAndSavesThePurchase() throws Exception {
		// The test class is registered with the game's loader, loaded there, built with the mall
		// as its listener, and then set into smsMall.smsSender.
		org.microemu.app.classloader.MIDletClassLoader game = (org.microemu.app.classloader.MIDletClassLoader) Host.game.getClass().getClassLoader();
		game.addClassURL(PaidSender.class.getName());
		Object paid = game.loadClass(PaidSender.class.getName()).getConstructor(game.loadClass("src.SmsMallMenu")).newInstance(mall());
		Host.set("smsMall.smsSender", paid);
		Host.key(RSK);
		Host.key(FIRE);
		// Presses DOWN at most four times until the cursor is on row 2, the double EXP entry.
		for (int i = 0; i < 4 && mall("cursor") != 2; i++)
			Host.key(DOWN);
		Host.key(LSK); // double EXP
		Host.key(LSK);
		Host.key(LSK); // send: paid
		// pointsSpent was put back to 0 in c_, so this send alone accounts for the 2.
		assertEquals("granted", 2, mall("slotBonus"));
		assertEquals(2, mall("pointsSpent"));
		Object sms = Host.get(Host.game, "smsStore");
		Host.call(sms, "open");
		// Record 1 of the SMS store must carry the purchase in byte 1.
		byte[] record = (byte[]) Host.call(sms, "getRecord", 1);
		Host.call(sms, "close");
		assertEquals("purchase record saved", 2, record[1]);
	}
}
