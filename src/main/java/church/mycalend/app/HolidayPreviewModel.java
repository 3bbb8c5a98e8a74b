/*
 * Plain data holder that Gson reads and writes through its private fields by name, so renaming a
 * field changes both the JSON passed between screens and the JSON already stored as favorites.
 */
package church.mycalend.app;

import java.util.ArrayList;

/**
 * One holiday: its title and the URL of its page (empty when the calendar gives no link), with
 * the texts of its nested entries. Travels between screens as Gson JSON and is stored as a
 * favorite the same way.
 */
public class HolidayPreviewModel {

    private String title;
    private String url;
    private ArrayList<String> subHolidays;

    /**
     * Public and serialized along with the other fields, so it ends up in the JSON too;
     * FavoriteService decides what is a favorite by URL and never reads this flag.
     */
    public boolean favorite = false;

    public HolidayPreviewModel(String title, String url, ArrayList<String> subHolidays) {
        this.title = title;
        this.url = url;
        this.subHolidays = subHolidays;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
