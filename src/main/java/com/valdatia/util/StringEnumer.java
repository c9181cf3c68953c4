/*
 * Base for enum-like constants that pair an int value with a name. Subclasses pass both to the
 * constructor, and the static get methods search a Vector linearly by value or by name, returning
 * the first match or null.
 */
package com.valdatia.util;

import java.util.Iterator;
import java.util.Vector;

public abstract class StringEnumer {
	private int value;
	private String name;

	protected StringEnumer(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Overloads Object.equals rather than overriding it, and compares names only, so two null
	 * names are equal whatever the values are.
	 */
	public boolean equals(StringEnumer obj) {
		return this.name == obj.getName() || (this.name != null && this.name.equals(obj.getName()));
	}

	public boolean eq(StringEnumer obj) {
		return equals(obj);
	}

	@Override
	public String toString() {
		return this.name;
	}

	public static StringEnumer get(Vector<? extends StringEnumer> theList, int value) {
		Iterator<? extends StringEnumer> iter = theList.iterator();

		while (iter.hasNext()) {
			StringEnumer r = iter.next();
			if (r.getValue() == value) {
				return r;
			}
		}
		return null;
	}

	public static StringEnumer get(Vector<? extends StringEnumer> theList, String name) {
		Iterator<? extends StringEnumer> iter = theList.iterator();

		while (iter.hasNext()) {
			StringEnumer r = iter.next();
			// Case-insensitive, so "ON" and "on" find the same constant; the first match in Vector
			// order wins.
			if (r.getName().equalsIgnoreCase(name)) {
				return r;
			}
		}

		return null;
	}
}
