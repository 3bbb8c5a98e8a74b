/*
 * Shows a mixed list where each entry is either a day (NewsPreviewModel) or an ad object, and the
 * entry's class alone decides its view type. onCreateViewHolder and onBindViewHolder both branch
 * on that type. Day rows hold three TextViews for the title, span text and holiday titles, while
 * an ad row's root TextView shows the ad's headline. The list is the caller's own, so ads inserted
 * into it shift the positions of the days after them.
 */
package church.mycalend.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import church.mycalend.app.HolidayPreviewModel;
import church.mycalend.app.NewsPreviewModel;
import church.mycalend.app.R;

import java.util.ArrayList;

import stubs.ads.AdNetwork;

/**
 * The list of a month's days. The list also holds the ad entries that AdHelper put between the
 * days: a day gets a row with its title, its span text and its holidays, and a tap on it goes to
 * the listener; an ad gets an ad row.
 */
public class NewsMiniRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes; every entry that is not a day must be an AdNetwork.NativeAd, or the cast
     * during binding fails.
     */
    static final int TYPE_DAY = 0;
    static final int TYPE_AD = 1;

    private final ArrayList<Object> items;
    private final NewsListListener listener;
    private final Context context;

    public NewsMiniRecyclerViewAdapter(ArrayList<Object> items, RecyclerView recyclerView, NewsListListener listener, Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything other than a day counts as an ad; in a five-entry list with an ad at index 3,
        // getItemViewType(3) returns 1 and every other position returns 0.
        return items.get(position) instanceof NewsPreviewModel ? TYPE_DAY : TYPE_AD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_DAY) {
            return new DayViewHolder(inflater.inflate(R.layout.news_list_item, parent, false));
        }
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract; ad rows keep no view
        // references, since binding uses itemView directly.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.ad_list_item, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // Ad rows need a TextView as the layout root; they get only the headline and no click
        // listener.
        if (!(item instanceof NewsPreviewModel)) {
            ((TextView) holder.itemView).setText(((AdNetwork.NativeAd) item).getHeadline());
            return;
        }
        NewsPreviewModel day = (NewsPreviewModel) item;
        DayViewHolder dayHolder = (DayViewHolder) holder;
        dayHolder.title.setText(day.getTitle());
        dayHolder.description.setText(day.getDescription());
        // Holiday titles are joined one per line, so two holidays become two lines in one
        // TextView. With null or empty holidays the field gets an empty string, which also clears
        // text left over from a recycled row.
        ArrayList<String> titles = new ArrayList<>();
        if (day.getHolidays() != null) {
            for (HolidayPreviewModel holiday : day.getHolidays()) {
                titles.add(holiday.getTitle());
            }
        }
        dayHolder.holidays.setText(TextUtils.join("\n", titles));
        // Set on every bind so a recycled row reports the day it now shows.
        holder.itemView.setOnClickListener(view -> listener.onListInteraction(day));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the three text views once per created row.
     */
    static class DayViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView holidays;

        DayViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.news_title);
            description = view.findViewById(R.id.news_description);
            holidays = view.findViewById(R.id.news_holidays);
        }
    }
}
