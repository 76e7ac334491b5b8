/*
 * Unchecked exception with no message, cause or extra state.
 */
package app.vcard;

public class WriterException extends RuntimeException
{
}
