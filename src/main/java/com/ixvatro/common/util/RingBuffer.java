/*
 * Keeps the newest elements up to capacity: once the list is full, add drops the element at the
 * front, so the list stays in insertion order, oldest first.
 */
package com.ixvatro.common.util;

import java.util.ArrayList;
import java.util.Iterator;

/** Keeps the last capacity elements added, oldest first. */
public class RingBuffer<T> implements Iterable<T> {
	private final int capacity;
	private final ArrayList<T> elements;

	public RingBuffer(int capacity) {
		this.capacity = capacity;
		this.elements = new ArrayList<T>(capacity);
	}

	public void add(T element) {
		if (elements.size() == capacity) {
			elements.remove(0);
		}
		elements.add(element);
	}

	public int size() {
		return elements.size();
	}

	@Override
	public Iterator<T> iterator() {
		// Iterates over a copy, so adding during a loop does not disturb it.
		return new ArrayList<T>(elements).iterator();
	}
}
