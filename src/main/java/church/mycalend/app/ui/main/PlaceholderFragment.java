/*
 * Lists the days of one month tab with pull-to-refresh. newInstance stores the menu item's index,
 * title, URL and tag as arguments, onCreate reads them back, and onCreateView wires up the list
 * and starts a refresh at once. Each refresh calls ParserService.parseDays on a background thread,
 * lets AdHelper insert ads, and swaps the result into the list shared with the adapter on the UI
 * thread. Tapping a day opens DayActivity with the day passed as JSON.
 */
package church.mycalend.app.ui.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import church.mycalend.app.DayActivity;
import church.mycalend.app.MenuItem;
import church.mycalend.app.NewsPreviewModel;
import church.mycalend.app.R;
import church.mycalend.app.adapter.NewsListListener;
import church.mycalend.app.adapter.NewsMiniRecyclerViewAdapter;
import church.mycalend.app.parser.ParserService;
import church.mycalend.app.utils.AdHelper;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Fragment showing the list of days for one month tab.
 */
public class PlaceholderFragment extends Fragment implements NewsListListener {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_URL = "section_url";
    private static final String ARG_TAG = "section_tag";
    private static final String ARG_TITLE = "section_title";

    private PageViewModel pageViewModel;
    private String url;
    private String tag;
    private boolean isLoading = false;

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Shared by reference with the adapter, so it is changed only on the UI thread, and each
     * change is followed by notifyDataSetChanged.
     */
    private ArrayList<Object> news = new ArrayList<>();

    public PlaceholderFragment() {}

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PlaceholderFragment newInstance(int index, MenuItem item) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        bundle.putString(ARG_TITLE, item.getText());
        bundle.putString(ARG_URL, item.getUrl());
        bundle.putString(ARG_TAG, item.getTag());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Without arguments the index defaults to 1 and url and tag stay null, so the refresh's
        // parseDays call fails inside the catch and the list stays empty.
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
            url = getArguments().getString(ARG_URL);
            tag = getArguments().getString(ARG_TAG);
        }
        pageViewModel.setIndex(index);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);

        // Runs the download off the main thread into a new list, which replaces the adapter's list
        // on the main thread. A failed load leaves it empty, and the spinner is stopped either way.
        SwipeRefreshLayout.OnRefreshListener refreshLayoutListener = () -> {
            AsyncTask.execute(() -> {
                ArrayList<Object> loaded = new ArrayList<>();
                try {
                    loaded.addAll(ParserService.getInstance().parseDays(url, tag));

                    AdHelper.getInstance().insertAdsInListItems(loaded);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // getActivity returns null once the fragment is detached, and the loaded list is
                // then dropped.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        news.clear();
                        news.addAll(loaded);
                        adapter.notifyDataSetChanged();
                        swipeLayout.setRefreshing(false);
                    });
                }
            });
        };


        swipeLayout = root.findViewById(R.id.news_container);
        swipeLayout.setOnRefreshListener(refreshLayoutListener);

        // post waits until the layout is attached so the spinner can show. onRefresh is called
        // directly because setRefreshing(true) does not notify the listener.
        swipeLayout.post(() -> {
            swipeLayout.setRefreshing(true);
            refreshLayoutListener.onRefresh();
        });

        recyclerView = root.findViewById(R.id.news_list);
        // Returning true while refreshing takes touches away from the rows, so items can't be
        // tapped while the list is being replaced.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return swipeLayout.isRefreshing();
            }
        });

        LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // news is empty when the fragment first builds its view, but keeps the earlier items when
        // the view is built again for the same fragment.
        AdHelper.getInstance().insertAdsInListItems(news);
        adapter = new NewsMiniRecyclerViewAdapter(news, recyclerView, this, getContext());
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * The day is serialized with Gson under the json key, so DayActivity has to read it back as a
     * NewsPreviewModel.
     */
    @Override
    public void onListInteraction(NewsPreviewModel item) {
        Intent intent = new Intent(getContext(), DayActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("json", new Gson().toJson(item, NewsPreviewModel.class));

        intent.putExtras(bundle);
        startActivity(intent);
    }
}
