/*
 * Array adapter for the drawer's menu items, where each row is a single TextView inflated from the
 * given layout, or the old row the list hands back for reuse.
 */
package church.mycalend.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import church.mycalend.app.MenuItem;

/**
 * The drawer's rows: each is the given layout, a TextView, showing its item's text.
 */
public class MenuItemsAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Layout id used to inflate a row when no recycled view is given.
     */
    private final int resource;

    public MenuItemsAdapter(Context context, int resource, MenuItem[] items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds only if the layout's root is a TextView; a recycled row is kept as it is
        // and only gets new text.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false));
        view.setText(getItem(position).getText());
        return view;
    }
}
