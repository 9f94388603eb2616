/*
 * Lists the four edges LEFT, RIGHT, TOP and BOTTOM as enum constants.
 */
package com.r0adkll.slidr;

public enum SlidrPosition {
    LEFT, RIGHT, TOP, BOTTOM
}
