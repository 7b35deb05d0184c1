/*
 * Keeps the most recent elements up to a fixed capacity and exposes them as a Collection in
 * oldest-to-newest order. Once the buffer is full, each new element overwrites the oldest one. The
 * indices first and afterLast mark the occupied run: first is -1 when the buffer is empty, and
 * first equal to afterLast means it is full. add, size, contains, toArray and the iterator all
 * walk slots starting at first, modulo the capacity. Custom serialization writes only the live
 * elements and rebuilds them starting at slot 0.
 */
package com.talbenor.utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public class CircularBuffer<T extends Serializable> implements Serializable, Collection<T> {

	private static final long serialVersionUID = 4286286695130375616L;
	private Serializable [] buffer;
	/**
	 * first is the slot of the oldest element, or -1 when empty; afterLast is the slot the next
	 * add writes.
	 */
	private int first,afterLast;
	
	public CircularBuffer(int capacity) {
		buffer = new Serializable[capacity];
		first  = -1;
		afterLast = 0;
	}
	
	/**
	 * When the write slot equals first the buffer is full, so first advances and the oldest
	 * element is dropped. Example with capacity 3 holding a,b,c (first=0, afterLast=0): adding d
	 * writes slot 0 and moves first and afterLast both to 1, leaving b,c,d.
	 */
	public boolean add(T object) {
		buffer[afterLast] = object;
		if (afterLast==first)
			first = (first+1)%buffer.length;
		// This is the first add into an empty buffer, so the element just written at slot
		// afterLast becomes the oldest.
		if (first<0)
			first = 0;
		afterLast = (afterLast+1)%buffer.length;
		return true;
	}

	public boolean addAll(Collection<? extends T> collection) {
		for (T object : collection)
			add(object);
		return true;
	}

	public void clear() {
		first     = -1;
		afterLast =  0;
	}

	@SuppressWarnings("unused")
	public boolean contains(Object object) {
		if (first>=0) {
			int size = size();
			for (int i=0;i<size;i++) {
				int index = (first+i)%buffer.length;
				if (buffer[index].equals(object))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for an empty argument and stops at the first element not found.
	 */
	public boolean containsAll(Collection<?> collection) {

		boolean result = true;
		for (Object obj : collection) {
			if (result && contains(obj))
				result = true;
			else
				result = false;
			if (!result)
				break;
		}
		return result;
	}

	public boolean isEmpty() {
		return (first<0);
	}

	public Iterator<T> iterator() {
		return new CircularBufferIterator();
	}

	public boolean remove(Object object) {
		return false;
	}

	public boolean removeAll(Collection<?> arg0) {
		return false;
	}

	public boolean retainAll(Collection<?> arg0) {
		return false;
	}

	/**
	 * Example: capacity 4, first=2, afterLast=1 gives 4-2+1=3 elements, in slots 2, 3 and 0.
	 */
	public int size() {
		return (first<0)?0:
			   (first<afterLast)?(afterLast-first):
			    (first==afterLast)?buffer.length:(buffer.length-first+afterLast);
	}

	public int capacity() {
		return buffer.length;
	}

	/**
	 * Allocates exactly size() slots, so the generic toArray fills it without reallocating.
	 */
	public Object[] toArray() {
		Object result [] = new Object[size()];
		return toArray(result);
	}

	/**
	 * The method type parameter T hides the class T. A too-short array is replaced by a new
	 * array of the same component type, and extra slots of a longer array are left as they were.
	 */
	@SuppressWarnings({ "unchecked", "hiding" })
	public <T> T[] toArray(T[] array) {
		int size = size();
		if(array.length<size) 
			array = (T[])Array.newInstance(array.getClass().getComponentType(), size);
		for (int i=0;i<size;i++) {
			int index = (first+i)%buffer.length;
			array[i] = (T) buffer[index];
		}
		return array;
	}

	/**
	 * Reads the layout writeObject produces: the capacity, the element count, then the elements
	 * oldest first, placed from slot 0. A full buffer yields afterLast=0, equal to first, which
	 * size() reads as full.
	 */
	private void readObject(ObjectInputStream aStream) throws IOException, ClassNotFoundException {
		int size = aStream.readInt();
		int elementsNo = aStream.readInt();
		buffer = new Serializable[size];
		int index = 0;
		while (index<elementsNo) {
			@SuppressWarnings("unchecked")
			T object = (T)aStream.readObject();
			buffer[index] = object;
			++index;
		}
		first     = (elementsNo>0) ? 0 : -1;
		afterLast = (elementsNo>0) ? (elementsNo % size) : 0;
	}

	private void writeObject (ObjectOutputStream aStream) throws IOException {
		aStream.writeInt(buffer.length);
		aStream.writeInt(size());
		for (T object : this) {
			aStream.writeObject(object);
		}
	}

	/**
	 * Snapshots first when created and walks positions from it, while hasNext compares against
	 * size() at each call.
	 */
	private class CircularBufferIterator implements Iterator<T> {

		private int start = first,index = 0;

		CircularBufferIterator() {
		}

		public boolean hasNext() {
			return (index<size());
		}

		public T next() {
			int cindex = (start+index++)%buffer.length;
			return (T)buffer[cindex];
		}

		public void remove() {
		}
		
	}

}
