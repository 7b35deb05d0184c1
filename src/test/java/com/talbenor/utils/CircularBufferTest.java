/*
 * Checks CircularBuffer at capacity 3. A fourth add drops the oldest item while toArray stays
 * oldest first, and a serialized copy keeps both the items and its write position.
 */
package com.talbenor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** The ring that holds the search history (NewDigitalSearch stores it serialized). */
public class CircularBufferTest {

	@Test
	public void aFullRingDropsTheOldestAndKeepsOrder() {
		CircularBuffer<String> ring = new CircularBuffer<String>(3);
		assertTrue(ring.isEmpty());
		for (String s : new String[] {"a", "b", "c", "d"})
			ring.add(s);
		assertEquals(3, ring.size());
		// Four adds into three slots overwrite a, leaving b, c, d oldest first.
		assertArrayEquals(new Object[] {"b", "c", "d"}, ring.toArray());
		assertFalse(ring.contains("a"));
		assertTrue(ring.contains("d"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serializedRingComesBackInOrderAndKeepsRotating() throws Exception {
		CircularBuffer<String> ring = new CircularBuffer<String>(3);
		for (String s : new String[] {"a", "b", "c", "d"})
			ring.add(s);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(ring);
		CircularBuffer<String> back = (CircularBuffer<String>) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(3, back.capacity());
		assertArrayEquals(new Object[] {"b", "c", "d"}, back.toArray());
		back.add("e");
		// After the round trip the next add drops b, the oldest, so the copy resumed writing at
		// the right slot.
		assertArrayEquals(new Object[] {"c", "d", "e"}, back.toArray());
	}
}
