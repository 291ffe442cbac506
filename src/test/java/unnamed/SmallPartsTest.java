/*
 * Runs four small helpers on edge input: a camera shake that runs out, fixed-point exp and hypot
 * far from zero, saving one record store twice, and the log buffer's size bound.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** MotionTracker, FixedMath, RecordWriter and Log on plain input; the device gives the record store. */
public class SmallPartsTest extends GameTestSupport {
	@Test
	public void aShakeThatRunsOutLeavesNoOffset() {
		// One step after setting bounds and targets gives the resting position that the shake must
		// return to within ten steps.
		MotionTracker m = new MotionTracker(0, 0, 10, 10, 0, 0);
		m.setBounds(0, 0, 100, 100);
		m.setTargetX(50, 0, 0, true);
		m.setTargetY(50, 0, 0, true);
		m.step();
		int x = m.getX(), y = m.getY();
		m.shake(2, 2);
		for (int i = 0; i < 10 && m.shaking; i++) m.step();
		assertEquals(x, m.getX());
		assertEquals(y, m.getY());
	}

	@Test
	public void fixedMathFarValues() {
		// With 12 fraction bits, -14 << 12 is -14 and -27 << 11 is -13.5; e to either is below
		// half of 1/4096, so both round to 0.
		assertEquals("e^-14 rounds to 0", 0, FixedMath.exp(-14 << 12));
		assertEquals("e^-13.5 rounds to 0", 0, FixedMath.exp(-27 << 11));
		// 400 must come back within 4 units, while 800 must throw ArithmeticException rather than
		// return a wrong distance.
		assertEquals("hypot of 400 and 0", 400 << 12, FixedMath.hypot(400 << 12, 0), 4);
		try {
			FixedMath.hypot(800 << 12, 0);
			fail("800 squared overflows; the distance is not 0");
		} catch (ArithmeticException e) {
		}
	}

	@Test
	public void aSecondSaveSucceedsQuietly() throws Exception {
		// Saving the same writer twice must not throw, and the byte written once reads back as 7.
		RecordWriter w = new RecordWriter("SmallParts");
		w.writeByte(7);
		w.save();
		w.save();
		RecordReader r = new RecordReader("SmallParts");
		assertEquals(7, r.readByte());
		r.close();
	}

	@Test
	public void theLogBufferStaysBounded() throws Exception {
		Field f = Log.class.getDeclaredField("buffer");
		f.setAccessible(true);
		// Eight 500-character messages, 4000 characters in all, go in; the private buffer, read
		// through reflection, must stay under 3000.
		for (int i = 0; i < 8; i++) Log.log(new String(new char[500]).replace('\0', 'x'));
		assertTrue(((StringBuffer) f.get(null)).length() < 3000);
	}
}
