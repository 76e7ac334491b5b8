/*
 * Pairs a response string with an untyped output value, both read-only.
 */
package app.contacts.network

class ApiResult(
    val response: String,
    val output: Any
)
