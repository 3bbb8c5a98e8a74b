/*
 * Shows today's page in two steps. onCreateView starts a background task that reads the holiday
 * list from the calendar's main page into previewModel. fillPage then runs on the UI thread, adds
 * a tappable row for each holiday, and starts a second background task that fetches the cleaned
 * day article with parseDay and shows it in the WebView. A holiday with a URL opens
 * ItemViewActivity with the holiday passed as JSON; one without a URL shows a toast.
 */
package church.mycalend.app.ui.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import church.mycalend.app.HolidayPreviewModel;
import church.mycalend.app.ItemViewActivity;
import church.mycalend.app.MenuItem;
import church.mycalend.app.NewsPreviewModel;
import church.mycalend.app.R;
import church.mycalend.app.parser.ParserService;
import church.mycalend.app.utils.ObservableWebView;

import com.google.gson.Gson;

import java.io.IOException;

public class TodayFragment extends Fragment {
    private PageViewModel pageViewModel;
    private String url;
    private String tag;

    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_URL = "section_url";
    private static final String ARG_TAG = "section_tag";
    private static final String ARG_TITLE = "section_title";

    /**
     * Written on the background thread in onCreateView and read by fillPage, which runs only after
     * runOnUiThread posts it.
     */
    NewsPreviewModel previewModel;
    ObservableWebView webView;
    ProgressBar loader;
    /**
     * Receives one inflated row per holiday in fillPage.
     */
    ViewGroup holidays_list;

    public TodayFragment() {}

    public static TodayFragment newInstance(int index, MenuItem item) {
        TodayFragment fragment = new TodayFragment();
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
        // Without arguments the index defaults to 1 and url and tag stay null.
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
        View root = inflater.inflate(R.layout.fragment_today, container, false);

        webView = root.findViewById(R.id.item_webview);
        holidays_list = root.findViewById(R.id.holidays_list);
        loader = root.findViewById(R.id.progressBarItem);

        AsyncTask.execute(() -> {
            previewModel = new NewsPreviewModel();
            // The model points at the calendar's main page, so parseDay in fillPage fetches the
            // same page that supplied the holiday list.
            previewModel.setUrl("https://my-calend.ru/orthodox-calendar");
            try {
                previewModel.setHolidays(
                        ParserService.getInstance().parseHolidayFromArticle("https://my-calend.ru/orthodox-calendar")
                );
            } catch (IOException e) {
                e.printStackTrace();
            }

            // getActivity is null once the fragment is detached, and nothing is drawn then.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    fillPage();
                });
            }
        });


        return root;
    }

    private void fillPage() {
        if (previewModel.getHolidays() != null && !previewModel.getHolidays().isEmpty()) {
            Gson gson = new Gson();

            for (HolidayPreviewModel item : previewModel.getHolidays()) {
                // Inflating with a null parent means the row's root layout params from XML are not
                // applied when it is added to holidays_list.
                View layout = getLayoutInflater().inflate(R.layout.holiday_list_item, null);

                TextView title = layout.findViewById(R.id.holiday_title);
                title.setText(item.getTitle());

                layout.findViewById(R.id.holiday_wrap).setOnClickListener(view -> {
                    // Holidays parsed without a link carry an empty URL, so tapping them shows the
                    // toast instead of opening ItemViewActivity.
                    if (item.getUrl().isEmpty() || item.getUrl() == null) {
                        Toast.makeText(getActivity(), "Нет данных о празднике", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent(getActivity(), ItemViewActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("json", gson.toJson(item, HolidayPreviewModel.class));

                    intent.putExtras(bundle);
                    startActivity(intent);

                });

                holidays_list.addView(layout);
            }
        }

        loader.setVisibility(View.VISIBLE);
        AsyncTask.execute(() -> {
            try {
                // parseDay returns empty content when the article container is missing. A network
                // IOException skips the UI update instead, so the loader stays visible and the
                // WebView stays hidden.
                String content = ParserService.getInstance().parseDay(previewModel);

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        loader.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);

                        // A plain WebViewClient keeps page navigation inside this WebView instead
                        // of handing it to a browser.
                        webView.setWebViewClient(new WebViewClient());

                        // This static setting applies to every WebView in the app process.
                        WebView.setWebContentsDebuggingEnabled(true);
                        WebSettings webSettings = webView.getSettings();
                        webSettings.setSupportZoom(true);
                        webSettings.setBuiltInZoomControls(true);
                        webSettings.setDisplayZoomControls(true);

                        // With a null base URL the content loads as about:blank, so relative links
                        // and images in it do not resolve against the site.
                        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }
}
