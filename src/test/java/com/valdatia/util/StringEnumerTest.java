/*
 * Tests StringEnumer's lookups and comparisons with Mode, a subclass whose constructor adds each
 * constant to a shared LIST that the static get methods search.
 */
package com.valdatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StringEnumerTest {

	static class Mode extends StringEnumer {
		static final Vector<Mode> LIST = new Vector<Mode>();
		/**
		 * LIST is declared first so it exists when these constants add themselves, since static
		 * initializers run in order.
		 */
		static final Mode AUTO = new Mode(0, "AUTO");
		static final Mode MANUAL = new Mode(1, "MANUAL");

		Mode(int value, String name) {
			super(value, name);
			LIST.add(this);
		}
	}

	@Test
	public void looksUpByValueAndName() {
		assertSame(Mode.MANUAL, StringEnumer.get(Mode.LIST, 1));
		assertNull(StringEnumer.get(Mode.LIST, 7));
		// Name lookup ignores case, and a missing name or null gives null.
		assertSame(Mode.MANUAL, StringEnumer.get(Mode.LIST, "manual"));
		assertNull(StringEnumer.get(Mode.LIST, "off"));
		assertNull(StringEnumer.get(Mode.LIST, (String) null));
	}

	@Test
	public void comparesAndPrintsByName() {
		assertTrue(Mode.AUTO.equals(StringEnumer.get(Mode.LIST, "auto")));
		assertFalse(Mode.AUTO.eq(Mode.MANUAL));
		// eq holds for another StringEnumer with the same value and an equal but distinct name
		// String.
		assertTrue(Mode.AUTO.eq(new StringEnumer(0, new String("AUTO")) {}));
		assertEquals("AUTO", Mode.AUTO.toString());
	}
}
