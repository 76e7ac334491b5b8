/*
 * Unchecked exception; the code-based constructor passes the code and arguments to
 * Messages.INSTANCE for the message text.
 */
package app.vcard;

/**
 * An exception that holds a message, given directly or built from a message code.
 */
public class MessageException extends RuntimeException {
	public MessageException(String message) {
		super(message);
	}

	public MessageException(int msgCode, Object... args) {
        this(ezvcard.Messages.INSTANCE.getExceptionMessage(msgCode, args));
	}
}
