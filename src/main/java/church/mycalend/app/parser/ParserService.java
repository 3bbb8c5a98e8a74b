/*
 * Downloads pages of an online Orthodox calendar over HTTP, parses them with Jsoup and turns them
 * into list models or into trimmed article HTML for a WebView. One shared instance holds the page
 * template that initData reads from the app's assets, and the preview map that getItems reads.
 * parseDays, parseHolidayFromArticle, parseItem and parseDay all fetch through parse. parseItem
 * and parseDay cut unwanted sections out of the page and put the rest into the template in place
 * of {content}, or return it bare when no template was loaded. The fetch methods block on the
 * network and throw IOException, so the fragments call them from background tasks.
 */
package church.mycalend.app.parser;

import android.content.Context;

import church.mycalend.app.HolidayPreviewModel;
import church.mycalend.app.MenuItem;
import church.mycalend.app.NewsPreviewModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParserService {

    /**
     * Created on the first getInstance call and then shared by every caller, so the template
     * loaded by initData is seen by all fragments.
     */
    private static ParserService instance;

    /**
     * Integer kept per list tag; parseDays sets its tag's entry to 2 on every call.
     */
    private HashMap<String, Integer> pages = new HashMap<>();
    private MenuItem[] menuItems;
    /**
     * Contents of assets/template.html with the line breaks removed, holding a {content} marker;
     * stays null until initData reads it successfully.
     */
    private String htmlTemplate;
    /**
     * Null until initData creates an empty map, so getItems must not be called before initData.
     */
    private ConcurrentHashMap<String, ArrayList<NewsPreviewModel>> itemsPreview;

    /**
     * True only while initData is running: it is set before the template is read and cleared
     * after.
     */
    private boolean loading = false;

    public static ParserService getInstance() {
        if (instance == null) {
            instance = new ParserService();
        }

        return instance;
    }

    public boolean isLoading() {
        return loading;
    }

    public synchronized ConcurrentHashMap<String,ArrayList<NewsPreviewModel>> getItemsPreview() {
        return itemsPreview;
    }

    /**
     * Builds a fresh array on every call and stores it in menuItems; each entry holds an id, a
     * Russian tab title, a page URL and a tag. Entry 0 is the today page, which
     * SectionsPagerAdapter shows with TodayFragment, and entries 1 to 12 are the month lists shown
     * by PlaceholderFragment.
     */
    public MenuItem[] getMenuItems() {
        menuItems = new MenuItem[] {
                new MenuItem(1, "Сегодня", "https://my-calend.ru/orthodox-calendar", "today"),
                new MenuItem(2, "Январь", "https://my-calend.ru/orthodox-calendar/2021/january", "january"),
                new MenuItem(3, "Февраль", "https://my-calend.ru/orthodox-calendar/2021/february", "february"),
                new MenuItem(4, "Март", "https://my-calend.ru/orthodox-calendar/2021/march", "march"),
                new MenuItem(5, "Апрель", "https://my-calend.ru/orthodox-calendar/2021/april", "april"),
                new MenuItem(6, "Май", "https://my-calend.ru/orthodox-calendar/2021/may", "may"),
                new MenuItem(7, "Июнь", "https://my-calend.ru/orthodox-calendar/2021/june", "june"),
                new MenuItem(8, "Июль", "https://my-calend.ru/orthodox-calendar/2021/july", "july"),
                new MenuItem(9, "Август", "https://my-calend.ru/orthodox-calendar/2021/august", "august"),
                new MenuItem(10, "Сентябрь", "https://my-calend.ru/orthodox-calendar/2021/september", "september"),
                new MenuItem(11, "Октябрь", "https://my-calend.ru/orthodox-calendar/2021/october", "october"),
                new MenuItem(12, "Ноябрь", "https://my-calend.ru/orthodox-calendar/2021/november", "november"),
                new MenuItem(13, "Декабрь", "https://my-calend.ru/orthodox-calendar/2021/december", "december"),
        };

        return menuItems;
    }

    /**
     * readLine drops line terminators, so the stored template is one long line. If the asset can't
     * be opened or read, the error is only printed and htmlTemplate keeps its previous value;
     * parseItem and parseDay then return bare fragments. Each call replaces the preview map with a
     * new empty one.
     */
    public void initData(Context context) {
        loading = true;

        prepareMenu(context);

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(context.getAssets().open("template.html"), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }

            htmlTemplate = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        itemsPreview = new ConcurrentHashMap<>();
        loading = false;
    }

    private void prepareMenu(Context context) {
    }

    /**
     * Fetches a month page and turns each row of the .orthodox-calendar-meals table into one day
     * model. The link in the first cell gives the day text and URL, the first span in that cell
     * gives the third field, and the divs of the last cell give the holidays. Rows whose first
     * cell has no link are skipped.
     */
    public ArrayList<NewsPreviewModel> parseDays(String url, String tag) throws IOException {
        ArrayList<NewsPreviewModel> result = new ArrayList<>();

        pages.put(tag, 2);

        Document doc = parse(url);

        Elements rows = doc.select(".orthodox-calendar-meals tr");

        for (Element row : rows) {
            Element dayCell = row.selectFirst("td");
            Element holidaysCell = row.select("td").last();

            Element day = dayCell.selectFirst("a");

            if (day == null) continue;

            ArrayList<HolidayPreviewModel> holidays = new ArrayList<>();

            // select matches every descendant div, so a div nested inside another is visited both
            // as a sub-holiday of its parent and as a holiday item of its own.
            for (Element item : holidaysCell.select("div")) {
                ArrayList<String> subHolidays = new ArrayList<>();

                // select also matches the element itself, so only its children are searched.
                for (Element subItem: item.children().select("div")) {
                    subHolidays.add(subItem.text());
                }

                // A div with a link becomes a holiday with the link's text and href. One without a
                // link becomes a holiday with its full text, which includes its nested divs' text,
                // and an empty URL. Divs whose chosen text is empty are dropped.
                if (item.selectFirst("a") != null) {
                    if (item.selectFirst("a").text() != null && !item.selectFirst("a").text().isEmpty()) {
                        holidays.add(
                                new HolidayPreviewModel(item.selectFirst("a").text(), item.selectFirst("a").attr("href"), subHolidays)
                        );
                    }
                } else {
                    if (item.text() != null && !item.text().isEmpty()) {
                        holidays.add(
                                new HolidayPreviewModel(item.text(), "", subHolidays)
                        );
                    }
                }
            }

            result.add(new NewsPreviewModel(day.text(), day.attr("href"), dayCell.selectFirst("span").text(), holidays));
        }

        return result;

    }

    /**
     * Takes the first cell of each row of the .orthodox-calendar-main-items table and applies the
     * same link-or-text rule as parseDays, but passes null as the sub-holiday list.
     */
    public ArrayList<HolidayPreviewModel> parseHolidayFromArticle(String url) throws IOException {
        Document doc = parse(url);

        Elements items = doc.select(".orthodox-calendar-main-items tr>td:first-child");

        ArrayList<HolidayPreviewModel> prepared = new ArrayList<>();
        for (Element item : items) {
            if (item.selectFirst("a") != null) {
                if (item.selectFirst("a").text() != null && !item.selectFirst("a").text().isEmpty()) {
                    prepared.add(
                            new HolidayPreviewModel(item.selectFirst("a").text(), item.selectFirst("a").attr("href"), null)
                    );
                }
            } else {
                if (item.text() != null && !item.text().isEmpty()) {
                    prepared.add(
                            new HolidayPreviewModel(item.text(), "", null)
                    );
                }
            }
        }

        return prepared;
    }

    public String parseItem(HolidayPreviewModel item) throws IOException {
        Document doc = parse(item.getUrl().replaceFirst("^http:", "https:"));

        // Stripping every href keeps the link text but makes it inert in the WebView.
        doc.select("a").removeAttr("href");

        Elements iframes = doc.select("iframe");
        if (iframes != null) {
            iframes.remove();
        }

        Elements info = doc.select(".names-item-sub");
        if (info != null) {
            info.remove();
        }

        Elements breadcrumbs = doc.select(".breadcrumbs");
        if (breadcrumbs != null) {
            breadcrumbs.remove();
        }

        Elements headers = doc.select(".h2");
        if (headers != null) {
            headers.remove();
        }

        Elements related = doc.select(".holidays-related");
        if (related != null) {
            related.remove();
        }

        Elements relink = doc.select(".holidays-relink");
        if (relink != null) {
            relink.remove();
        }

        String content;
        // Pages whose URL contains fasting use the .fasting-item container, with the tab strip
        // removed first; all others use .holidays-item. If the chosen container is absent,
        // selectFirst returns null and html() throws NullPointerException to the caller.
        if (item.getUrl().contains("fasting")) {

            Elements tabs  = doc.select(".fasting-tabs");
            if (tabs != null) {
                tabs.remove();
            }

            content = doc.selectFirst(".fasting-item").html();
        } else {
            content = doc.selectFirst(".holidays-item").html();
        }

        if (htmlTemplate == null)
            return content;
        else
            return htmlTemplate.replace("{content}", content);
    }

    /**
     * Applies the same clean-up as parseItem, also removes the holiday table and the .near block,
     * and returns the HTML of the .orthodox-calendar element. Any exception in that last step is
     * printed and leaves the content empty, so the method returns the template with an empty body
     * instead of throwing.
     */
    public String parseDay(NewsPreviewModel news) throws IOException {
        Document doc = parse(news.getUrl());

        doc.select("a").removeAttr("href");

        Elements iframes = doc.select("iframe");
        if (iframes != null) {
            iframes.remove();
        }

        Elements info = doc.select(".names-item-sub");
        if (info != null) {
            info.remove();
        }

        Elements breadcrumbs = doc.select(".breadcrumbs");
        if (breadcrumbs != null) {
            breadcrumbs.remove();
        }

        Elements headers = doc.select(".h2");
        if (headers != null) {
            headers.remove();
        }

        Elements related = doc.select(".holidays-related");
        if (related != null) {
            related.remove();
        }

        Elements relink = doc.select(".holidays-relink");
        if (relink != null) {
            relink.remove();
        }

        String content = "";
        try {
            Elements holidays = doc.select(".orthodox-calendar-main-items");
            if (holidays != null) {
                holidays.remove();
            }

            Elements near_days = doc.select(".near");
            if (near_days != null) {
                near_days.remove();
            }

            content = doc.selectFirst(".orthodox-calendar").html();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (htmlTemplate == null)
            return content;
        else
            return htmlTemplate.replace("{content}", content);
    }

    public ArrayList<NewsPreviewModel> getItems(String tag) {
        return itemsPreview.get(tag);
    }

    /**
     * Sends a plain GET with a mobile browser User-Agent and an X-Requested-With header, and joins
     * the response lines without separators. The reader uses the platform default charset, which
     * is UTF-8 on Android; an error status makes getInputStream throw IOException.
     */
    public Document parse(String url) throws IOException {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.97 Mobile Safari/537.36");
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");

        String inputLine;
        StringBuilder html = new StringBuilder();

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()))) {
            while ((inputLine = in.readLine()) != null) {
                html.append(inputLine);
            }
        }

        return Jsoup.parse(html.toString());
    }

    /**
     * Sends the same request as parse plus a Referer header. The body must be a JSON object whose
     * html string is parsed as the document; getString throws JSONException when that key is
     * missing.
     */
    public Document parseJson(String url, String referer) throws IOException, JSONException {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.97 Mobile Safari/537.36");
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        con.setRequestProperty("Referer", referer);

        String inputLine;
        StringBuilder html = new StringBuilder();

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()))) {
            while ((inputLine = in.readLine()) != null) {
                html.append(inputLine);
            }
        }

        JSONObject json = new JSONObject(html.toString());

        return Jsoup.parse(json.getString("html"));
    }
}
