/*
 * Every operation reads the whole JSON list from SharedPreferences, changes it in memory and
 * writes it back whole. Nothing is cached, so each call sees the latest stored list. Membership
 * goes through indexOf, which compares URLs only, so adding a second holiday with the same URL but
 * another title leaves the list unchanged.
 */
package church.mycalend.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import church.mycalend.app.HolidayPreviewModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The favorite holidays, kept as Gson JSON in SharedPreferences so that they outlive the process.
 * Two holidays are the same favorite when their URLs are the same.
 */
public class FavoriteService {

    private static final String STORAGE_NAME = "favorites";
    private static final String KEY = "holidays";

    private static FavoriteService instance;

    private final Gson gson = new Gson();

    public static FavoriteService getInstance() {
        if (instance == null) {
            instance = new FavoriteService();
        }

        return instance;
    }

    public ArrayList<HolidayPreviewModel> getFavorites(Context context) {
        // An unset key reads as an empty JSON array, so the first call returns an empty list
        // rather than null.
        String json = storage(context).getString(KEY, "[]");
        return gson.fromJson(json, new TypeToken<ArrayList<HolidayPreviewModel>>() {}.getType());
    }

    public boolean isFavorite(Context context, HolidayPreviewModel holiday) {
        return indexOf(getFavorites(context), holiday) >= 0;
    }

    public void putToFavorite(Context context, HolidayPreviewModel holiday) {
        ArrayList<HolidayPreviewModel> favorites = getFavorites(context);
        // A holiday whose URL is already stored is skipped, and nothing is written.
        if (indexOf(favorites, holiday) < 0) {
            favorites.add(holiday);
            save(context, favorites);
        }
    }

    public void removeFromFavorite(Context context, HolidayPreviewModel holiday) {
        ArrayList<HolidayPreviewModel> favorites = getFavorites(context);
        int index = indexOf(favorites, holiday);
        if (index >= 0) {
            // Only the first match is removed; putToFavorite never stores two entries with the
            // same URL.
            favorites.remove(index);
            save(context, favorites);
        }
    }

    private int indexOf(ArrayList<HolidayPreviewModel> favorites, HolidayPreviewModel holiday) {
        for (int i = 0; i < favorites.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so holidays without a URL all match each
            // other, as do holidays with empty URLs.
            if (TextUtils.equals(favorites.get(i).getUrl(), holiday.getUrl())) {
                return i;
            }
        }
        return -1;
    }

    private void save(Context context, ArrayList<HolidayPreviewModel> favorites) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next read in this process already sees the change.
        storage(context).edit().putString(KEY, gson.toJson(favorites)).apply();
    }

    private SharedPreferences storage(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }
}
