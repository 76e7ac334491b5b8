@file:JvmName("IntrinsicsKt")
@file:JvmMultifileClass

package coroutines

import continuation.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

@PublishedApi
internal fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() as Continuation<T>? ?: this
