/*
 * List item carrying a plain text string; it reports view type 0.
 */
package meetings;

public class TextItem extends ListItem {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int getViewType() {
        return 0;
    }
}
