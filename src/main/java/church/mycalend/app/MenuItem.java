/*
 * Holds four values that only the constructors set; the copy constructor duplicates all four,
 * including the id, which no getter exposes.
 */
package church.mycalend.app;

/**
 * One section of the calendar: a tab and a drawer entry. The id numbers the entry, the tag names
 * the section's list for the parser.
 */
public class MenuItem {

    private int id;
    private String text;
    private String url;
    private String tag;

    public MenuItem(int id, String text, String url, String tag) {
        this.id = id;
        this.text = text;
        this.url = url;
        this.tag = tag;
    }

    /**
     * Copies field by field, so the new item is a separate object that shares the same strings.
     */
    public MenuItem(MenuItem item) {
        this(item.id, item.text, item.url, item.tag);
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getTag() {
        return tag;
    }
}
