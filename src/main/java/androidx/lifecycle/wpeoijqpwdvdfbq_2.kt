/*
 * Holds two companion functions that Java can call as statics; each ignores its argument and
 * always throws NullPointerException, so neither ever returns a value.
 */
package androidx.lifecycle

class wpeoijqpwdvdfbq_2 {

    companion object {

        @JvmStatic
        fun begkelgelgbkewg(instance: wpeoijqpwdvdfbq_2): wergergesddfbwq_2 {
            throw NullPointerException()
        }

        @JvmStatic
        fun ergbrbfbfbbbbfb(instance: wpeoijqpwdvdfbq_2): skjfnskeroirteq_2.wergergesddfbwq_2 {
            throw NullPointerException()
        }
    }
}
