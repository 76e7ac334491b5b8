/*
 * Declares an empty abstract class with no members, usable only as a supertype.
 */
package androidx.lifecycle

abstract class weporicvyjjtpon_2
