/*
 * Robolectric tests of ItemViewActivity's favourite star and of FavoriteActivity's list, both
 * backed by FavoriteService's SharedPreferences. The first test walks a round trip: load a holiday
 * page, star it, open it from the favourites list, then unstar it. The second checks that a
 * favourite is identified by its URL alone, whatever its title.
 */
package church.mycalend.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import church.mycalend.app.parser.ParserService;
import church.mycalend.app.utils.FavoriteService;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.host.SiteServer;

/** The holiday page with its favourite star and the favourites list. */
@RunWith(RobolectricTestRunner.class)
public class HolidayScreensTest {

    /**
     * The holiday's page URL, which is also the key its favourite is stored under.
     */
    private static final String URL = "https://my-calend.ru/holidays/kreshchenie-gospodne";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SiteServer.start();
        ParserService.getInstance().initData(app);
    }

    private ItemViewActivity open(HolidayPreviewModel holiday) {
        return Support.start(ItemViewActivity.class, Support.withJson(ItemViewActivity.class, holiday));
    }

    /** The star of the page's menu, made as the action bar makes it. */
    private static MenuItem star(ItemViewActivity activity) {
        // onCreateOptionsMenu fills a MenuBuilder made here, which yields the star item without a
        // visible action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.nav_fav);
    }

    private static int icon(MenuItem item) {
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void theHolidayPageLoadsAndTheStarSavesItToTheFavouritesList() throws Exception {
        // No nested holidays are given; only the title and URL matter here.
        ItemViewActivity page = open(new HolidayPreviewModel("Крещение Господне", URL, null));
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.item_webview));
        Support.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Крещение Господне — один из праздников"));

        MenuItem star = star(page);
        // Not a favourite yet, so the star shows its border icon.
        assertEquals(R.drawable.ic_star_border_black_24dp, icon(star));
        // Selecting the star saves the holiday, fills in the icon and shows the add toast.
        page.onOptionsItemSelected(star);
        assertEquals(R.drawable.ic_star_black_24dp, icon(star));
        assertEquals(app.getString(R.string.add_to_favorite), ShadowToast.getTextOfLatestToast());

        // The list reads the stored favourites, so it holds exactly the one just saved.
        FavoriteActivity favorites = Support.start(FavoriteActivity.class, new Intent(app, FavoriteActivity.class));
        RecyclerView list = favorites.findViewById(R.id.favorite_list);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(favorites).getNextStartedActivity();
        HolidayPreviewModel saved = new Gson().fromJson(opened.getStringExtra("json"), HolidayPreviewModel.class);
        assertEquals(URL, saved.getUrl());

        // Reopening the saved copy shows it as a favourite, because the match is by URL.
        ItemViewActivity again = open(saved);
        star = star(again);
        assertEquals(R.drawable.ic_star_black_24dp, icon(star));
        // A second selection removes the favourite, restores the border icon and empties storage.
        again.onOptionsItemSelected(star);
        assertEquals(R.drawable.ic_star_border_black_24dp, icon(star));
        assertEquals(app.getString(R.string.delete_from_favorite), ShadowToast.getTextOfLatestToast());
        assertTrue(FavoriteService.getInstance().getFavorites(app).isEmpty());
    }

    @Test
    public void aFavouriteIsKnownByItsUrl() {
        FavoriteService favorites = FavoriteService.getInstance();
        // Two puts with the same URL but different titles; the second one is skipped.
        favorites.putToFavorite(app, new HolidayPreviewModel("Крещение Господне", URL, null));
        favorites.putToFavorite(app, new HolidayPreviewModel("Другое название", URL, null));

        assertEquals(1, favorites.getFavorites(app).size());
        // A blank title still matches by URL, while a different URL does not.
        assertTrue(favorites.isFavorite(app, new HolidayPreviewModel("", URL, null)));
        assertFalse(favorites.isFavorite(app, new HolidayPreviewModel("Крещение Господне", URL + "-2", null)));
        // Removing by a model that shares only the URL empties the list.
        favorites.removeFromFavorite(app, new HolidayPreviewModel("", URL, null));
        assertTrue(favorites.getFavorites(app).isEmpty());
    }
}
