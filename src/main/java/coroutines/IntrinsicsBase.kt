@file:JvmName("IntrinsicsKt")
@file:JvmMultifileClass

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted as interceptedByContinuationImpl

// kotlin.coroutines.jvm.internal.ContinuationImpl is internal to the standard library:
// its public intercepted() does the same (ContinuationImpl.intercepted() or this)
@PublishedApi
internal fun <T> Continuation<T>.intercepted(): Continuation<T> =
    interceptedByContinuationImpl()
