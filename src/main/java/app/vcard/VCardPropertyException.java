/*
 * Unchecked exception carrying an optional PropertySource, which pairs a vCard property with a way
 * of adding it to a card.
 */
package app.vcard;

import ezvcard.VCard;
import ezvcard.property.VCardProperty;

/**
 * An exception that wraps an optional source of a vCard property.
 */
public class VCardPropertyException extends RuntimeException {
    public interface PropertySource
    {
        VCardProperty getProperty();
        void addTo(VCard card);
    }
	private final PropertySource cause;

	public VCardPropertyException(PropertySource cause) {
		// No message or Throwable cause is set. The held source is separate from getCause(), which
		// stays null.
		super();
		this.cause = cause;
	}

	/**
	 * Gets the property of the wrapped source.
	 *
	 * @return the property, or null if there is no source
	 */
	public VCardProperty getProperty() {
		return cause == null ? null : cause.getProperty();
	}

	/**
	 * Lets the wrapped source add itself to a vCard. Does nothing if there is no source.
	 * @param vcard the vCard
	 */
	public void addTo(VCard vcard) {
		if (cause == null) {
			return;
		}

		cause.addTo(vcard);
	}
}
