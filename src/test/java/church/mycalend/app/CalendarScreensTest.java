/*
 * Robolectric tests that drive MainActivity, DayActivity and SearchActivity with SiteServer
 * started before each test. Setup also turns premium off so that ad rows appear, and reloads the
 * parser's data; tearDown lets the app's background work settle. loadedPage waits until a screen's
 * WebView has been handed HTML and returns it. checkHolidayRows checks the first two holiday rows
 * of a screen, one with a link and one without.
 */
package church.mycalend.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import church.mycalend.app.adapter.NewsMiniRecyclerViewAdapter;
import church.mycalend.app.parser.ParserService;
import church.mycalend.app.utils.AdHelper;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.host.SiteServer;

/** The today tab, a month tab, the day page and search. */
@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {

    /**
     * Base of the URLs the parsed models carry; the expected URLs below are built from it.
     */
    private static final String SITE = "https://my-calend.ru";

    @Before
    public void setUp() throws Exception {
        SiteServer.start();
        // AdHelper is a process-wide singleton, so premium is reset here; otherwise another test's
        // setting could keep the ad row out of the month list.
        AdHelper.getInstance().setPremium(false);
        ParserService.getInstance().initData(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws InterruptedException {
        Support.settle();
    }

    private static String loadedPage(View root) throws InterruptedException {
        ShadowWebView page = shadowOf((WebView) root.findViewById(R.id.item_webview));
        // Polls until the page has been handed HTML with a base URL, because loading happens in
        // the background.
        Support.idleUntil(() -> page.getLastLoadDataWithBaseURL() != null);
        // Once content is in, the WebView must be visible.
        assertEquals(View.VISIBLE, root.findViewById(R.id.item_webview).getVisibility());
        return page.getLastLoadDataWithBaseURL().data;
    }

    /** Taps each holiday row: a linked one opens its page, an unlinked one says there is none. */
    private static void checkHolidayRows(View root, android.app.Activity activity) throws InterruptedException {
        ViewGroup rows = root.findViewById(R.id.holidays_list);
        // Rows appear only after background parsing, so this waits for at least one.
        Support.idleUntil(() -> rows.getChildCount() > 0);
        assertEquals("Рождество Христово", Support.texts(rows.getChildAt(0)).get(0));
        // The first row has a link, so its tap must start ItemViewActivity with the holiday as
        // JSON under the "json" extra, and that holiday's URL is checked.
        rows.getChildAt(0).findViewById(R.id.holiday_wrap).performClick();
        Intent holiday = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), holiday.getComponent().getClassName());
        assertEquals(SITE + "/holidays/rozhdestvo-hristovo",
                new Gson().fromJson(holiday.getStringExtra("json"), HolidayPreviewModel.class).getUrl());

        // The second row has no link, so its tap only shows the no-data toast.
        rows.getChildAt(1).findViewById(R.id.holiday_wrap).performClick();
        assertEquals("Нет данных о празднике", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void todayTabListsTodaysHolidaysAndShowsTheDayText() throws Exception {
        MainActivity main = Support.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // getRootView reaches the whole window, so the day text's WebView and progress bar can be
        // found from the list.
        View today = main.findViewById(R.id.holidays_list).getRootView();

        checkHolidayRows(today, main);
        // Three rows in total: the two checked above plus one more.
        assertEquals(3, ((ViewGroup) today.findViewById(R.id.holidays_list)).getChildCount());
        String page = loadedPage(today);
        assertTrue(page.contains("Пример текста дня"));
        // The progress bar is hidden once the page has loaded.
        assertEquals(View.GONE, today.findViewById(R.id.progressBarItem).getVisibility());
    }

    @Test
    public void monthTabListsItsDaysWithAnAdRowBetweenAndOpensADay() throws Exception {
        // The app's background work queues behind this gate (opened at the latest after 10 s, so a
        // failure here stops no other test), so the list can be read mid-load.
        CountDownLatch gate = new CountDownLatch(1);
        // Queued first on the serial executor, so app tasks queued after it wait until countDown
        // or the timeout.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        MainActivity main = Support.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        RecyclerView january = main.findViewById(R.id.news_list);
        // While the gate holds, the list shows the refresh spinner.
        assertTrue(((SwipeRefreshLayout) main.findViewById(R.id.news_container)).isRefreshing());
        gate.countDown();
        Support.awaitBackgroundWork();
        // The background work is done, but its result is posted to the main looper, which has not
        // run yet, so the adapter still reports 0.
        assertEquals("the adapter's list changes on the main thread only", 0, january.getAdapter().getItemCount());
        // Idles the main thread until four days plus one ad are bound. AdHelper puts the ad at
        // index 3 of the four days, giving day, day, day, ad, day.
        Support.idleUntil(() -> january.getAdapter().getItemCount() == 5 && january.findViewHolderForAdapterPosition(0) != null);

        NewsMiniRecyclerViewAdapter rows = (NewsMiniRecyclerViewAdapter) january.getAdapter();
        for (int i = 0; i < 5; i++) {
            // Type 1 (ad) appears only at position 3; every other row is type 0 (day).
            assertEquals("row " + i, i == 3 ? 1 : 0, rows.getItemViewType(i));
        }
        View first = january.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("7 января", Support.texts(first).get(0));
        assertTrue(Support.texts(first).contains("Рождество Христово\nСобор новомучеников"));
        // Row 3 may lie off screen, so a holder is created and bound directly to read the ad's
        // headline.
        RecyclerView.ViewHolder ad = rows.createViewHolder(january, rows.getItemViewType(3));
        rows.bindViewHolder(ad, 3);
        assertEquals("Реклама", Support.texts(ad.itemView).get(0));

        // Tapping a day starts DayActivity with that day as JSON, and its URL is checked.
        first.performClick();
        Intent day = shadowOf(main).getNextStartedActivity();
        assertEquals(DayActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(SITE + "/orthodox-calendar/2021-01-07",
                new Gson().fromJson(day.getStringExtra("json"), NewsPreviewModel.class).getUrl());
    }

    @Test
    public void dayPageShowsItsHolidaysAndItsParsedPage() throws Exception {
        // Parses January directly and takes its first day as the model to open.
        NewsPreviewModel day = ParserService.getInstance().parseDays(SITE + "/orthodox-calendar/2021/january", "january").get(0);
        DayActivity activity = Support.start(DayActivity.class, Support.withJson(DayActivity.class, day));
        View root = activity.getWindow().getDecorView();

        // The day's title becomes the activity title.
        assertEquals("7 января", activity.getTitle().toString());
        checkHolidayRows(root, activity);
        assertTrue(loadedPage(root).contains("Текст дня 2021-01-07"));

        // Without a json extra, or with an empty one, DayActivity finishes at once.
        Intent bare = new Intent(RuntimeEnvironment.getApplication(), DayActivity.class);
        assertTrue(Support.start(DayActivity.class, bare).isFinishing());
        assertTrue(Support.start(DayActivity.class, new Intent(bare).putExtra("json", "")).isFinishing());
    }

    @Test
    public void searchShowsItsTextAsTitleAndReturnsAtOnceOnEmptyText() throws Exception {
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        // The search text arrives in the "text" extra and becomes the activity title.
        SearchActivity searching = Support.start(SearchActivity.class, new Intent(search).putExtra("text", "Рождество"));
        View list = searching.findViewById(R.id.search_list);
        // The list becomes visible when the results are in, and then the progress bar is hidden.
        Support.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Рождество", searching.getTitle().toString());
        assertEquals(View.GONE, searching.findViewById(R.id.progressBarSearch).getVisibility());

        // With empty text nothing is searched: after the main looper idles, the list stays hidden
        // and the progress bar stays shown.
        SearchActivity empty = Support.start(SearchActivity.class, new Intent(search).putExtra("text", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, empty.findViewById(R.id.search_list).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.progressBarSearch).getVisibility());
    }
}
