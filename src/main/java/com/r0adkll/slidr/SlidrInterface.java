/*
 * Declares the two calls, lock and unlock, that implementers must provide.
 */
package com.r0adkll.slidr;

public interface SlidrInterface {

    void unlock();

    void lock();

}
