/*
 * Shows one holiday, received as a HolidayPreviewModel serialized to JSON under the "json" extra.
 * Its HTML comes from ParserService.parseItem on a background thread and is shown in a zoomable
 * web view once ready. The menu keeps a star in step with FavoriteService. onCreateOptionsMenu
 * marks the model as favorite when it is already stored, and the favorite action flips that flag
 * and adds or removes the holiday to match.
 */
package church.mycalend.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import church.mycalend.app.parser.ParserService;
import church.mycalend.app.utils.FavoriteService;
import church.mycalend.app.utils.ObservableWebView;

import com.google.gson.Gson;

import java.io.IOException;

public class ItemViewActivity extends AppCompatActivity implements ObservableWebView.OnScrollChangedCallback {

   ProgressBar loader;
   /**
    * Decoded holiday; its favorite flag mirrors whether FavoriteService holds it and is the state
    * the star toggle flips.
    */
   HolidayPreviewModel previewModel;
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_item_view);

      loader=findViewById(R.id.progressBarItem);
      ObservableWebView wv=findViewById(R.id.item_webview);
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      // Without extras there is no holiday to show, so the screen closes.
      if (extras != null) {
         String   json = extras.getString("json", "");
         Gson gson = new Gson();
         previewModel = gson.fromJson(json, HolidayPreviewModel.class);
         System.out.println(json);
         if (json.isEmpty()) {
            this.finish();
            return;
         }

         loader.setVisibility(View.VISIBLE);
         // parseItem runs off the main thread, and every view change goes through runOnUiThread.
         AsyncTask.execute(() -> {
            try {

               final String res= ParserService.getInstance().parseItem(previewModel);
               runOnUiThread(() -> {



                  loader.setVisibility(View.GONE);
                  wv.setVisibility(View.VISIBLE);
                  wv.setWebViewClient(new WebViewClient());
                  WebView.setWebContentsDebuggingEnabled(true);
                  wv.getSettings().setSupportZoom(true);
                  wv.getSettings().setBuiltInZoomControls(true);
                  wv.getSettings().setDisplayZoomControls(true);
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

      // Reached only when extras were present, because the other branch returns.
      this.setTitle("");
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   }
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.item_menu, menu);
      // Runs after onCreate has set previewModel. Position 1 of item_menu gets the filled star,
      // and setting favorite here makes the first tap on it remove the holiday rather than add it
      // again.
      if(FavoriteService.getInstance().isFavorite(this,previewModel)) {
         menu.getItem(1).setIcon(ContextCompat.getDrawable(this,R.drawable.ic_star_black_24dp));
         previewModel.favorite=true;
      }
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
      if(id==android.R.id.home) {
         onBackPressed();
      } else if(id== R.id.nav_share){
         String shareBody = "Праздники России - https://play.google.com/store/apps/details?id="+ getApplicationContext().getPackageName();
         Intent sharingIntent = new Intent(Intent.ACTION_SEND);
         sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
         sharingIntent.setType("message/rfc822");
         startActivity(Intent.createChooser(sharingIntent,""));
      } else if(id== R.id.nav_fav){

         // The flag is flipped first, so its new value picks the branch. A holiday not yet saved
         // becomes true and is stored with a filled star; a saved one becomes false and is removed
         // with an outline star.
         previewModel.favorite=!previewModel.favorite;
         if(previewModel.favorite) {
            FavoriteService.getInstance().putToFavorite(this,previewModel);
            item.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_star_black_24dp));
            Toast.makeText(this, R.string.add_to_favorite, Toast.LENGTH_SHORT ).show();
         } else {
            FavoriteService.getInstance().removeFromFavorite(this,previewModel);
            item.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_star_border_black_24dp));
            Toast.makeText(this, R.string.delete_from_favorite, Toast.LENGTH_SHORT ).show();
         }

      }

      // Every item still reaches the superclass, whose result is returned.
      return super.onOptionsItemSelected(item);
   }
}
