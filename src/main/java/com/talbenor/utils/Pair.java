/*
 * Immutable pair with value equality: equals and hashCode compare each field and treat nulls as
 * equal to each other.
 */
package com.talbenor.utils;

/**
 * Two values held together; equal pairs hash alike, so a pair can key a map.
 */
public class Pair<F, S> {

	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return (first == null ? p.first == null : first.equals(p.first))
				&& (second == null ? p.second == null : second.equals(p.second));
	}

	@Override
	public int hashCode() {
		// Example: first hashing to 2 and second to 5 gives 2 * 31 + 5 = 67; a null field counts
		// as 0.
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}
}
