/*
 * Holds one value of type T that can be read and replaced after construction.
 */
package com.evvetro.core.utilities;

public class Mutable<T> {

    private T val;

    public Mutable(T value) {
        set(value);
    }

    public T get() {
        return this.val;
    }

    public void set(T value) {
        this.val = value;
    }

}
