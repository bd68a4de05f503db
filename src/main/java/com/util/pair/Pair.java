/*
 * Mutable, serializable holder for two values of independent types, built through either
 * constructor or the static of factory. Equality compares both slots with null-safe equals, and
 * the hash is the sum of the two element hashes (0 for null), so equal pairs always hash alike.
 */
package com.util.pair;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {

    protected A first;
    protected B second;

    public Pair() {
        this(null, null);
    }

    public Pair(A first, B second) {
        super();
        this.first = first;
        this.second = second;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public A getFirst() {
        return first;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public String toString() {
        // Renders only the first value; String.valueOf prints a null first as "null".
        return String.valueOf(first);
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<F, S>(first, second);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }

        Pair<?, ?> otherPair = (Pair<?, ?>) other;
        return (first == null && otherPair.getFirst() == null || first != null
                && otherPair.getFirst() != null && first.equals(otherPair
                .getFirst()))
                && (second == null && otherPair.getSecond() == null || second != null
                && otherPair.getSecond() != null && second
                .equals(otherPair.getSecond()));
    }

    @Override
    public int hashCode() {
        // Addition ignores order: (a, b) and (b, a) hash alike even though they are unequal when a
        // and b differ.
        return (first == null ? 0 : first.hashCode())
                + (second == null ? 0 : second.hashCode());
    }

}
