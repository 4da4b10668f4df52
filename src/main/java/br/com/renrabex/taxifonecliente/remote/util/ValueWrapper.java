package br.com.renrabex.taxifonecliente.remote.util;

/**
 * Holds a value that an anonymous class can change.
 */
public class ValueWrapper<T> {

    public T val;

    public ValueWrapper(T val) {
        this.val = val;
    }
}
