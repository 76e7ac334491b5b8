/*
 * Accumulates warning strings, optionally prefixed with context. A message with a line number or
 * property name is passed through Messages.INSTANCE using a code chosen by which context
 * is present. Callers get copies, and the list is emptied through clear.
 */
package app.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of messages (used for holding warnings).
 */
public class MessageCollector
{
    private final List<String> messages = new ArrayList<String>();

    /**
     * Adds a message to the list. The message is obtained by formatting a message code.
     * @param lineNumber the line number associated with the message (can be null if undefined)
     * @param propertyName the property name associated with the message (can be null if undefined)
     * @param msgCode the code of the message to fetch
     * @param args the message's variable components
     */
    public void addMessageCode(Integer lineNumber, String propertyName, int msgCode,
                               Object... args)
    {
        String msg = ezvcard.Messages.INSTANCE.getParseMessage(msgCode, args);
        addMessage(lineNumber, propertyName, msg);
    }

    /**
     * Adds a message to this list
     * @param lineNumber the line number associated with the message (can be null if undefined)
     * @param propertyName the property name associated with the message (can be null if undefined)
     * @param message the message
     */
    public void addMessage(Integer lineNumber, String propertyName, String message) {
        // Without any context, the text is stored exactly as given.
        if (lineNumber == null && propertyName == null) {
            messages.add(message);
            return;
        }

        // The code depends on which context is present: 36 when both are given, 35 when only the
        // property name is, and 37 when only the line number is. A null line number or property
        // name is still passed to the formatter as an argument.
        int raw = 36;
        if (lineNumber == null && propertyName != null) {
            raw = 35;
        } else if (lineNumber != null && propertyName == null) {
            raw = 37;
        }

        message = ezvcard.Messages.INSTANCE.getParseMessage(raw, lineNumber, propertyName, message);
        messages.add(message);
    }

    /**
     * Gets the list of messages.
     * @return a copy of the messages
     */
    public List<String> getMessages() {
        // Returns a copy, so later adds or clears do not change a list already returned, and
        // callers cannot alter the stored messages.
        return new ArrayList<String>(messages);
    }

    public void clear() {
        messages.clear();
    }
}
