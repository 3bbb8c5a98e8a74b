/*
 * Callbacks from a holiday list; the adapter calls onListInteraction with the holiday of the
 * tapped row.
 */
package church.mycalend.app.adapter;

import church.mycalend.app.HolidayPreviewModel;

public interface HolidaysListListener {

    void onLoadMore();

    void onListInteraction(HolidayPreviewModel holiday);
}
