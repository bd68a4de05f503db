/*
 * Mutable pair of strings with value equality, a copy made through Object.clone, and three
 * renderings: toString puts ":" and a line break between the parts, joinWithArrow puts "<->", and
 * toArray returns both in order. Both fields are Strings, so the shallow clone shares nothing
 * mutable.
 */
package com.util.pair;

import java.io.Serializable;

public class StringPair implements Serializable, Cloneable {

	private String first;
	private String second;

	public StringPair() {
		super();
	}

	public StringPair(String first, String second) {
		super();
		this.first = first;
		this.second = second;
	}

	public StringPair copy() {
		try {
			// Object.clone succeeds because the class implements Cloneable, so the catch branch is
			// not expected to run.
			return (StringPair) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getFirst() {
		return first;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public String getSecond() {
		return second;
	}

	public String toString() {
		return new StringBuilder().append(first).append(":\n").append(second)
				.toString();
	}

	public String joinWithArrow() {
		return first + "<->" + second;
	}

	public boolean equals(Object object) {
		if (!(object instanceof StringPair))
			return false;

		StringPair other = (StringPair) object;
		return (first == other.first || first != null && first.equals(other.first))
				&& (second == other.second || second != null && second
						.equals(other.second));
	}

	public int hashCode() {
		return (first == null ? 0 : first.hashCode())
				+ (second == null ? 0 : second.hashCode());
	}
	
	public String[] toArray() {
		return new String[] { first, second };
	}
	
	public Object clone() {
		return copy();
	}
}
