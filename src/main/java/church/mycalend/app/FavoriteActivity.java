/*
 * Lists the holidays saved through FavoriteService in a vertical RecyclerView and opens
 * ItemViewActivity for a tapped one, passing it as JSON under the "json" extra that screen reads.
 */
package church.mycalend.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import church.mycalend.app.adapter.HolidaysListListener;
import church.mycalend.app.adapter.HolidaysRecyclerViewAdapter;
import church.mycalend.app.utils.FavoriteService;

import com.google.gson.Gson;

import java.util.ArrayList;

public class FavoriteActivity extends AppCompatActivity implements HolidaysListListener {
    private HolidaysRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RecyclerView recyclerView = findViewById(R.id.favorite_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter receives a new list copied from the stored favorites when the screen is
        // created, plus this activity as the listener for its taps.
        adapter = new HolidaysRecyclerViewAdapter(new ArrayList<>(FavoriteService.getInstance().getFavorites(this)), recyclerView, this, this);
        recyclerView.setAdapter( adapter );
    }

    /**
     * The Up arrow behaves like Back and closes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Uses the same hand-off as the day screen, so ItemViewActivity can decode the holiday as a
     * HolidayPreviewModel.
     */
    @Override
    public void onListInteraction(HolidayPreviewModel holiday) {
        Intent i = new Intent(this, ItemViewActivity.class);
        Bundle b = new Bundle();
        b.putString("json", new Gson().toJson(holiday, HolidayPreviewModel.class));
        i.putExtras(b);
        this.startActivity(i);
    }
}
