/*
 * Shared base for vCard readers. readNext clears the warnings collected for the previous card and
 * then calls the subclass's readCard, so getWarnings only reflects the most recent card.
 * Subclasses add warnings to the MessageCollector and may use the replaceable ParseContext.
 * mergeLabels is a helper for subclasses that attaches loose labels to matching addresses.
 */
package app.vcard;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.property.Address;
import ezvcard.property.Label;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ezvcard.io.ParseContext;

/**
 * <p>
 * Base class for classes that read vCards from a data source.
 * </p>
 */
public abstract class VCardReaderBase implements Closeable {
    /**
     * Shared with subclasses, which add warnings during readCard. It is emptied at the start of
     * each readNext.
     */
    protected final MessageCollector warnings = new MessageCollector();
    protected ParseContext parseContext = new ParseContext();

    /**
     * Clears the warnings and parses the next vCard in the stream.
     * @return the vCard returned by {@link #readCard()}
     * @throws IOException if there is a problem reading from the input stream
     */
    public VCard readNext() throws IOException {
        // Clearing before reading, not after, keeps the last card's warnings readable until the
        // next call.
        warnings.clear();
        return readCard();
    }

    public void setParseContext(ParseContext context) {
        this.parseContext = context;
    }

    /**
     * Parses the next vCard in the stream.
     * @return the vCard
     * @throws IOException if there's a problem reading from the input stream
     */
    protected abstract VCard readCard() throws IOException;

    /**
     * Sets each label on the first address without a label that has the same types; labels
     * without such an address are added to the vCard.
     * @param vcard the vCard
     * @param labels the labels
     */
    protected void mergeLabels(VCard vcard, List<Label> labels) {
        // Address list taken from the card through getAddresses. Labels are set directly on
        // these Address objects.
        List<Address> addresses = vcard.getAddresses();
        for (Label label : labels) {
            boolean addLabel = true;
            Set<AddressType> types = new HashSet<>(label.getTypes());

            for (Address address : addresses) {
                // Types must match as whole sets. For example, a label typed {HOME} skips an
                // address typed {HOME, POSTAL}. The break means one label fills at most one
                // address. An address given a non-null label is skipped by later labels.
                if (address.getLabel() == null && new HashSet<>(address.getTypes()).equals(types)) {
                    address.setLabel(label.getValue());
                    addLabel = false;
                    break;
                }
            }

            if (addLabel) {
                // A label with no matching unlabelled address goes to the card through
                // addOrphanedLabel.
                vcard.addOrphanedLabel(label);
            }
        }
    }

    /**
     * Gets any warnings that occurred during parsing of the last vCard
     * @return a copy of the warnings
     */
    public List<String> getWarnings() {
        return warnings.getMessages();
    }
}
