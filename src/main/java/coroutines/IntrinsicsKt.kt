/*
 * Exposes the COROUTINE_SUSPENDED enum constant as an inline Any property, merged into the
 * multifile IntrinsicsKt JVM class.
 */
@file:JvmName("IntrinsicsKt")
@file:JvmMultifileClass

package coroutines

inline val COROUTINE_SUSPENDED: Any get() = CoroutineSingletons.COROUTINE_SUSPENDED
