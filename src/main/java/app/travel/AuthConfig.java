/*
 * Declares an empty final class with no fields or methods.
 */
package app.travel;

public final class AuthConfig {

}
