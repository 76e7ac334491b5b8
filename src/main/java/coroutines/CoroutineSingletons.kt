/*
 * Lists three marker constants; IntrinsicsKt exposes COROUTINE_SUSPENDED as a plain Any value.
 */
package coroutines

enum class CoroutineSingletons {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
