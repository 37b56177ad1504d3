/*
 * Holds two mutable public values of independent types, set by the constructor.
 */
package com.dalsatra.duluxcanada.util;

public class Pair<F, S> {
    public F first;
    public S second;

    public Pair (F f, S s) {
        first = f;
        second = s;
    }

}
