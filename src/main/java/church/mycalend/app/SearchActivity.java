/*
 * Shows a title and a list for the search text passed in the "text" extra, and returns early with
 * only the loader visible when no text is given. On a background thread it lets AdHelper insert ad
 * items into the shared list, then builds the RecyclerView adapter on the UI thread. It also
 * attaches a scroll listener that calls the loadMore hook when the end of the list is reached.
 * Tapping an item opens ItemViewActivity with that item serialized to JSON.
 */
package church.mycalend.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import church.mycalend.app.adapter.NewsListListener;
import church.mycalend.app.adapter.NewsMiniRecyclerViewAdapter;
import church.mycalend.app.utils.AdHelper;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements NewsListListener {

    RecyclerView recyclerView;
    private NewsMiniRecyclerViewAdapter adapter;
    android.view.MenuItem searchItem;
    String searchText;
    ProgressBar loader;

    /**
     * Shared between the background task, the adapter and the scroll check, so it must only be
     * changed in ways the adapter is told about.
     */
    ArrayList<Object> news = new ArrayList<>();
    private boolean isLoading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        loader = findViewById(R.id.progressBarSearch);
        recyclerView = findViewById(R.id.search_list);
        recyclerView.setVisibility(View.GONE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            searchText = extras.getString("text", "");
            // With an empty or missing query, nothing is loaded and the progress bar stays
            // visible.
            if (searchText.isEmpty()) {
                return;
            }
            setTitle(searchText);
        }
        else {
            return;
        }

        // AsyncTask.execute runs the block on a background executor, so view changes are posted
        // back through runOnUiThread.
        AsyncTask.execute(() -> {
            try {
                AdHelper.getInstance().insertAdsInListItems(news);

                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    // The adapter is created only after the ad insertion finishes, so it sees the
                    // final list.
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setItemAnimator(new DefaultItemAnimator());

                    adapter = new NewsMiniRecyclerViewAdapter(news, recyclerView, this, this);
                    recyclerView.setAdapter(adapter);
                    initScrollListener();
                });

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });


    }

    //scroll listener
    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (!isLoading) {
                    // Loading triggers when the last item is fully visible; with an empty list
                    // both sides are -1 (RecyclerView.NO_POSITION), so any scroll event matches.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == news.size() - 1) {
                        loadMore();
                        // Once set, later scroll events stop calling loadMore.
                        isLoading = true;
                    }
                }
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        searchItem = menu.findItem(R.id.action_share);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onListInteraction(NewsPreviewModel item) {
        Intent intent = new Intent(this, ItemViewActivity.class);
        Bundle args = new Bundle();
        // ItemViewActivity receives the whole preview model as a JSON string under the "json" key.
        args.putString("json", new Gson().toJson(item, NewsPreviewModel.class));
        intent.putExtras(args);
        startActivity(intent);

    }


    private void loadMore(){}

    @Override
    public void onLoadMore() {

    }


}
