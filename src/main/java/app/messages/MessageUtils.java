/*
 * Declares a final class in the messages package with no members.
 */
package app.messages;

public final class MessageUtils {
}
