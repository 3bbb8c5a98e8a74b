/*
 * Binds a list of holidays to RecyclerView rows: each row shows its holiday's title, and a click
 * on it passes that same holiday object to the listener. The adapter keeps the caller's list
 * reference rather than its own copy, so changes the caller makes show up only after the caller
 * notifies the adapter.
 */
package church.mycalend.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import church.mycalend.app.HolidayPreviewModel;
import church.mycalend.app.R;

import java.util.List;

/**
 * A row per holiday, the same row that the day screens show; a tap hands the holiday to the
 * listener.
 */
public class HolidaysRecyclerViewAdapter extends RecyclerView.Adapter<HolidaysRecyclerViewAdapter.ViewHolder> {

    private final List<HolidayPreviewModel> items;
    private final Context context;
    private final HolidaysListListener listener;

    public HolidaysRecyclerViewAdapter(List<HolidayPreviewModel> items, RecyclerView recyclerView, Context context, HolidaysListListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.holiday_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HolidayPreviewModel holiday = items.get(position);
        holder.title.setText(holiday.getTitle());
        // The listener is set again on every bind because rows are recycled; without this, a
        // reused row would still hand out the holiday it showed before.
        holder.itemView.setOnClickListener(view -> listener.onListInteraction(holiday));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the title view once per created row, so binding only has to set text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.holiday_title);
        }
    }
}
