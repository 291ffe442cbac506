/*
 * Puts purchases on screen and checks how the game takes the result: Guard.update answers an
 * unpaid result 4 and hands the game back, while a paid result is fed to handleEvent by hand and
 * must grant the reward and save it. Tests run in name order on one shared game.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsAndSettingsTest extends GameTestSupport {
	/**
	 * showNotify resets result to 0; the loop then waits up to two seconds for result 4 with
	 * nothing still blocked, meaning Guard.update has answered and handed the screen back.
	 */
	private static Guard showPurchase(int type) throws Exception {
		Guard sms = game.gameState;
		sms.type = type;
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(sms);
		for (int i = 0; i < 100 && (sms.result != 4 || Guard.isBlocked()); i++) Thread.sleep(20);
		return sms;
	}

	@Test
	public void a_unpaidPurchaseResumesTheGame() throws Exception {
		toMainMenu();
		// Unpaid, type 5 must lead to state 34 and type 6 to state 4, and the game canvas is
		// current again.
		Guard sms = showPurchase(5);
		assertEquals("the stand-in answers unpaid", 4, sms.result);
		waitState(34);
		assertEquals("type 5 opens the game-over screen", 34, state());
		showPurchase(6);
		waitState(4);
		assertEquals("type 6 returns to the main menu", 4, state());
		assertSame(game, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
		assertFalse("nothing is granted unpaid", ItemTable.rewardClaimed);
	}

	@Test
	public void b_paidResultGrantsAndSavesTheSettings() throws Exception {
		// Result 3 is set directly instead of through the screen, so handleEvent applies it at
		// once.
		Guard sms = game.gameState;
		sms.type = 6;
		sms.result = 3;
		game.handleEvent(sms);
		assertTrue(ItemTable.rewardClaimed);

		// The flag is cleared first so that only loadSettings, called by reflection, can set it
		// back from the XYtwosms store.
		ItemTable.rewardClaimed = false;
		RecordStore store = RecordStore.openRecordStore("XYtwosms", false);
		assertTrue("saveSettings wrote the record store", store.getNumRecords() > 0);
		store.closeRecordStore();
		call("loadSettings", new Class<?>[0]);
		assertTrue("loadSettings reads the flag back", ItemTable.rewardClaimed);
	}
}
