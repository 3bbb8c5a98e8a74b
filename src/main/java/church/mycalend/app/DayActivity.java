/*
 * Shows one calendar day, received as a NewsPreviewModel serialized to JSON under the "json"
 * extra. onCreate adds one tappable row per holiday of that day, and each row opens
 * ItemViewActivity with that holiday re-serialized under the same key. It then fetches the day's
 * HTML through ParserService.parseDay on a background thread and loads it into the web view on the
 * UI thread. The menu adds Up navigation and a share action that sends a fixed text with the app's
 * store page.
 */
package church.mycalend.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import church.mycalend.app.parser.ParserService;
import church.mycalend.app.utils.ObservableWebView;

import com.google.gson.Gson;

import java.io.IOException;

public class DayActivity extends  AppCompatActivity implements ObservableWebView.OnScrollChangedCallback {

   /**
    * Spinner shown while parseDay runs and hidden once its HTML is ready.
    */
   ProgressBar loader;
   /**
    * Day decoded from the launching intent; its title becomes the screen title.
    */
   NewsPreviewModel previewModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_day);

        loader=findViewById(R.id.progressBarItem);
        ObservableWebView wv=findViewById(R.id.item_webview);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // An intent without extras closes the screen at once, before any view is filled.
        if (extras != null) {
            String   json = extras.getString("json", "");
            Gson gson = new Gson();

            previewModel = gson.fromJson(json, NewsPreviewModel.class);
            System.out.println(json);
            if (json.isEmpty()) {
                this.finish();
                return;
            }

            // Rows are built only when the day has holidays; a null or empty list leaves
            // holidays_list untouched.
            if(previewModel.getHolidays() != null && !previewModel.getHolidays().isEmpty()){
                ViewGroup list = findViewById(R.id.holidays_list);
                for (HolidayPreviewModel holidayPreviewModel:previewModel.getHolidays()){

                    View holidayItem=getLayoutInflater().inflate(R.layout.holiday_list_item, null);
                    final TextView title= holidayItem.findViewById(R.id.holiday_title);
                    title.setText(holidayPreviewModel.getTitle());

                    // A holiday without a URL has nothing for ItemViewActivity to load, so the tap
                    // shows a short toast instead of opening it.
                    holidayItem.findViewById(R.id.holiday_wrap).setOnClickListener(view -> {
                        if (holidayPreviewModel.getUrl() != null && !holidayPreviewModel.getUrl().isEmpty()) {
                            Intent i = new Intent(this, ItemViewActivity.class);
                            Bundle b = new Bundle();
                            b.putString("json", gson.toJson(holidayPreviewModel, HolidayPreviewModel.class));
                            i.putExtras(b);
                            this.startActivity(i);
                        }  else {
                            Toast.makeText(this, "Нет данных о празднике", Toast.LENGTH_SHORT ).show();
                        }
                    });
                    list.addView(holidayItem);
                }
            }


            loader.setVisibility(View.VISIBLE);
            // parseDay runs off the main thread, and the web view and spinner are touched only
            // inside runOnUiThread.
            AsyncTask.execute(() -> {
                try {

                    final String res = ParserService.getInstance().parseDay(previewModel);
                    runOnUiThread(() -> {

                        loader.setVisibility(View.GONE);
                        wv.setVisibility(View.VISIBLE);
                        wv.setWebViewClient(new WebViewClient());
                        WebView.setWebContentsDebuggingEnabled(true);
                        wv.getSettings().setSupportZoom(true);
                        wv.getSettings().setBuiltInZoomControls(true);
                        wv.getSettings().setDisplayZoomControls(true);
                        // The HTML string is loaded directly rather than fetched from a URL,
                        // decoded as UTF-8.
                        wv.loadDataWithBaseURL(null, res, "text/html", "UTF-8", null);
                        wv.setOnScrollChangedCallback(this);
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });

        } else {
            this.finish();
            return;
        }

        // Reached only on the path with extras, because the other branch returns, so previewModel
        // has been decoded by now.
        this.setTitle(previewModel.getTitle());
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.day_menu, menu);

      return true;
   }

   @Override
   public void showAd(View view) {

   }

   @Override
   public void onTopReached(View v) {

   }

   @Override
   public void onBottomReached(View v) {

   }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)             {
        int id = item.getItemId();
        // The Up arrow acts like Back and returns to the previous screen.
        if(id==android.R.id.home) {
            onBackPressed();
        } else if(id== R.id.nav_share){
            // Share sends only a fixed text with the store page built from this package name, not
            // the day itself; the type is message/rfc822 and the chooser has an empty title.
            String shareBody = "Праздники России - https://play.google.com/store/apps/details?id="+ getApplicationContext().getPackageName();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
            sharingIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(sharingIntent,""));
        }

        // Every item, handled or not, is still passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

}
