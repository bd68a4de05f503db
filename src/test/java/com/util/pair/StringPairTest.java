/*
 * Checks that an empty StringPair prints as two nulls joined by a colon and a newline.
 */
package com.util.pair;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringPairTest {

	@Test
	void toStringOfEmptyPair() {
		assertEquals("null:\nnull", new StringPair().toString());
	}
}
