/*
 * Runs the ParserService singleton against the pages SiteServer serves under the site's host name.
 * The singleton is given the application context before each test. The tests cover month rows,
 * today's holidays, the cleaned HTML for holiday, fasting and day pages, and failure on a missing
 * page.
 */
package church.mycalend.app.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import church.mycalend.app.HolidayPreviewModel;
import church.mycalend.app.NewsPreviewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;

import stubs.host.SiteServer;

/** The parser's rules, on the stand-in site's pages. */
@RunWith(RobolectricTestRunner.class)
public class ParserServiceTest {

    private static final String SITE = "https://my-calend.ru";
    private final ParserService parser = ParserService.getInstance();

    @Before
    public void setUp() throws Exception {
        SiteServer.start();
        // initData is called on the shared singleton before every test, so each test parses with
        // freshly initialized data.
        parser.initData(RuntimeEnvironment.getApplication());
    }

    @Test
    public void monthRowsKeepLinkedAndUnlinkedHolidaysAndSkipRowsWithoutDayLink() throws IOException {
        // The second argument is the month name that goes with the month's URL.
        ArrayList<NewsPreviewModel> days = parser.parseDays(SITE + "/orthodox-calendar/2021/january", "january");

        // Only 4 rows are kept: rows without a day link are dropped, and each kept row becomes one
        // day.
        assertEquals(4, days.size());
        NewsPreviewModel day = days.get(0);
        assertEquals("7 января", day.getTitle());
        // The day link becomes an absolute URL on the site, and the weekday becomes the
        // description.
        assertEquals(SITE + "/orthodox-calendar/2021-01-07", day.getUrl());
        assertEquals("четверг", day.getDescription());
        HolidayPreviewModel linked = day.getHolidays().get(0);
        assertEquals("Рождество Христово", linked.getTitle());
        assertEquals(SITE + "/holidays/rozhdestvo-hristovo", linked.getUrl());
        HolidayPreviewModel unlinked = day.getHolidays().get(1);
        assertEquals("Собор новомучеников", unlinked.getTitle());
        // A holiday without a link keeps its title and gets an empty URL, not null.
        assertEquals("", unlinked.getUrl());
    }

    @Test
    public void todaysHolidaysComeFromTheFirstCells() throws IOException {
        // Three holidays come from the calendar's front page. The second one has no link, so its
        // URL is empty.
        ArrayList<HolidayPreviewModel> holidays = parser.parseHolidayFromArticle(SITE + "/orthodox-calendar");

        assertEquals(3, holidays.size());
        assertEquals(SITE + "/holidays/rozhdestvo-hristovo", holidays.get(0).getUrl());
        assertEquals("Собор новомучеников", holidays.get(1).getTitle());
        assertEquals("", holidays.get(1).getUrl());
    }

    @Test
    public void holidayAndFastingPagesUseTheirOwnContainerInTheTemplate() throws IOException {
        // The holiday URL uses http and the fasting one https. Both are expected to return the
        // page text.
        String holiday = parser.parseItem(new HolidayPreviewModel("Рождество Христово", "http://my-calend.ru/holidays/rozhdestvo-hristovo", null));
        String fasting = parser.parseItem(new HolidayPreviewModel("Рождественский пост", SITE + "/fasting/rozhdestvenskiy-post", null));

        // The result is a whole HTML document. Links, iframes and the named navigation and side
        // sections are removed from it.
        assertTrue(holiday.startsWith("<!DOCTYPE html>"));
        assertTrue(holiday.contains("Рождество Христово — один из праздников"));
        for (String removed : new String[] {"href", "iframe", "Другие названия", "Содержание", "Похожие", "Все праздники", "Главная"}) {
            assertFalse(removed, holiday.contains(removed));
        }
        // The fasting page's text is taken from its own container, without the food calendar
        // section.
        assertTrue(fasting.contains("Рождественский пост — один из праздников"));
        assertFalse(fasting.contains("Календарь питания"));
    }

    @Test
    public void dayPageDropsItsHolidayTableAndNeighbours() throws IOException {
        // The server puts the date into the day page, so the expected text proves the day's own
        // URL was fetched.
        String day = parser.parseDay(new NewsPreviewModel("7 января", SITE + "/orthodox-calendar/2021-01-07", "", null));
        String noCalendar = parser.parseDay(new NewsPreviewModel("", SITE + "/holidays/blagoveshchenie", "", null));

        // The day text stays, while the holiday table and the "today" neighbour section are
        // removed.
        assertTrue(day.contains("Текст дня 2021-01-07"));
        assertFalse(day.contains("Праздник дня"));
        assertFalse(day.contains("Сегодня"));
        // A URL outside the day calendar gives a document with an empty body.
        assertTrue(noCalendar.contains("<body></body>"));
    }

    @Test(expected = IOException.class)
    public void aMissingPageThrows() throws IOException {
        // The server answers 404 for an unknown month, and the parser surfaces that as an
        // IOException.
        parser.parse(SITE + "/orthodox-calendar/2021/nomonth");
    }
}
