/*
 * A one-method test on a value, so a lambda can implement it.
 */
package com.mg.usercentersdk.util.android;

public interface IPredicate<T> {
    boolean test(T t);
}
