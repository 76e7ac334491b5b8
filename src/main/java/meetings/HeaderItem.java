package meetings;

/**
 * Section header row of the agenda list (view type 0, shown through TextItem).
 */
public class HeaderItem extends TextItem {

    public HeaderItem setTitle(String title) {
        setText(title);
        return this;
    }
}
