/*
 * Callbacks from a day list; NewsMiniRecyclerViewAdapter calls onListInteraction with the tapped
 * day.
 */
package church.mycalend.app.adapter;

import church.mycalend.app.NewsPreviewModel;

public interface NewsListListener {

    void onLoadMore();

    void onListInteraction(NewsPreviewModel item);
}
