/*
 * Declares an empty class that holds an empty nested class; neither has members.
 */
package androidx.lifecycle

class skjfnskeroirteq_2 {

    class wergergesddfbwq_2
}
