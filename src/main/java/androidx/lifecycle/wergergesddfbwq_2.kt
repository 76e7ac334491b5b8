/*
 * Declares an empty class with no members beyond its default constructor.
 */
package androidx.lifecycle

class wergergesddfbwq_2
