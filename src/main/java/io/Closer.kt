package io

import java.io.Closeable
import java.io.IOException

object Closer {
    // Closes the resource; if an earlier failure is given, a failure while closing is attached to it
    @JvmStatic
    @Throws(IOException::class)
    fun closeFinally(closeable: Closeable?, e: Throwable?) {
        val c = closeable
        if (c != null) {
            if (e == null) {
                c.close()
            } else {
                try {
                    c.close()
                } catch (closeException: Throwable) {
                    e.addSuppressed(closeException)
                }
            }
        }
    }
}
