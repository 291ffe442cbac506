/*
 * Checks key latching with the game loop's polling stopped, calling pollKeys by hand as one tick.
 * It also reads a MIDI entry of the resource archive through the private seek and size methods,
 * using reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyInputTest extends GameTestSupport {
	@Test
	public void latchesPressesHeldKeysAndReleases() throws Exception {
		ItemTable.hidden = true; // the game loop stops polling
		Thread.sleep(200);
		KeyInput.clearKeys();
		game.keyPressed(FIRE);
		KeyInput.pollKeys();
		assertTrue("pressed this tick", KeyInput.isKeyPressed(16));
		assertTrue(KeyInput.isKeyHeld(16));
		KeyInput.pollKeys();
		assertFalse("a press counts once", KeyInput.isKeyPressed(16));
		assertTrue("still held", KeyInput.isKeyHeld(16));
		game.keyReleased(FIRE);
		KeyInput.pollKeys();
		assertTrue(KeyInput.released(16));
		assertFalse(KeyInput.isKeyHeld(16));

		game.keyPressed(LEFT_SOFT);
		game.keyReleased(LEFT_SOFT);
		KeyInput.pollKeys();
		// The key is pressed and released before a poll: the release clears downKeys, but the
		// press latch still reports it.
		assertTrue("a tap between two ticks is still seen", KeyInput.isKeyPressed(32));
		// 48 is 32 | 16, so this check holds if either the left soft key bit or the fire bit is
		// set.
		assertTrue("left soft key confirms", KeyInput.isKeyPressed(48));
		game.keyPressed('8');
		game.keyPressed('#');
		KeyInput.pollKeys();
		assertTrue(KeyInput.isKeyPressed(8));
		assertTrue(KeyInput.isKeyPressed(1 << 20));
		KeyInput.clearKeys();
		assertFalse(KeyInput.isKeyHeld(8));

		KeyInput.setSuspended(true);
		game.keyPressed(RIGHT_SOFT);
		// keyPressed returns early while suspended, so nothing reaches the latch.
		KeyInput.pollKeys();
		assertFalse("suspended keys are ignored", KeyInput.isKeyPressed(64));
		KeyInput.setSuspended(false);
	}

	@Test
	public void readsEntriesOfTheResourceArchive() throws Exception {
		java.io.DataInputStream in = (java.io.DataInputStream) call("seekResource",
				new Class<?>[] {String.class, int.class}, "/sd.bin", 6);
		int size = (Integer) call("getResourceSize", new Class<?>[] {int.class}, 6);
		byte[] tune = new byte[size];
		in.readFully(tune);
		assertEquals("MThd", new String(tune, 0, 4, "ISO-8859-1"));
		assertEquals(ItemTable.resourceCount, 8);
		// In a standard MIDI file, bytes 18 to 21 are the track chunk's big-endian length. The
		// 14-byte header plus the 8-byte track chunk start make up the 22 bytes that come before
		// the track data.
		assertEquals("the entry ends where the MIDI track ends", size, 22 + ((tune[18] & 255) << 24 | (tune[19] & 255) << 16 | (tune[20] & 255) << 8 | tune[21] & 255));
	}
}
