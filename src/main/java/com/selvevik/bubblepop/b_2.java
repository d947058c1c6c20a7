/*
 * Declares an empty abstract class with no members.
 */
package com.selvevik.bubblepop;

public abstract class b_2 {
}
