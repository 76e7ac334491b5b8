package meetings;

/**
 * A section of the list for the fast scroller: where it starts and its title.
 */
public class SectionHeader {

    private final int position;
    private final String title;
    private final boolean selected;

    public SectionHeader(int position, String title, boolean selected) {
        this.position = position;
        this.title = title;
        this.selected = selected;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
