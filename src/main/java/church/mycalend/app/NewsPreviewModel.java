/*
 * Data holder for one day that Gson fills and reads by field name. It is built either complete
 * through the full constructor, or empty through the no-argument one and filled through the
 * setters.
 */
package church.mycalend.app;

import java.util.ArrayList;

/**
 * One day of the calendar as the month page lists it: the day's link text and URL, the text of
 * its span, and its holidays. Travels between screens as Gson JSON.
 */
public class NewsPreviewModel {

    private String title;
    private String url;
    private String description;
    private ArrayList<HolidayPreviewModel> holidays;

    /**
     * Every field stays null until it is set, so readers must allow for null.
     */
    public NewsPreviewModel() {}

    public NewsPreviewModel(String title, String url, String description, ArrayList<HolidayPreviewModel> holidays) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.holidays = holidays;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Lets a day's URL be filled in after the object was built.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    /**
     * May be null; NewsMiniRecyclerViewAdapter checks for that before it lists holiday titles.
     */
    public ArrayList<HolidayPreviewModel> getHolidays() {
        return holidays;
    }

    public void setHolidays(ArrayList<HolidayPreviewModel> holidays) {
        this.holidays = holidays;
    }
}
