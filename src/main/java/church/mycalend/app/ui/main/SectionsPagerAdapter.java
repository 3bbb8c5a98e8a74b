package church.mycalend.app.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import church.mycalend.app.MenuItem;

/**
 * One tab per MenuItem, titled by its text. Fragments get a 1-based index, so position 0 passes
 * index 1.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private MenuItem[] tabs;

    public SectionsPagerAdapter(Context context, FragmentManager fm, MenuItem[] items) {
        super(fm);
        mContext = context;
        this.tabs = items;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        // The first tab shows today's page, the others a month list.
        if (position == 0) {
            // tabs[0] must be the today entry, since it alone gets TodayFragment.
            return TodayFragment.newInstance(position + 1, tabs[position]);
        } else {
            return PlaceholderFragment.newInstance(position + 1, tabs[position]);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position].getText();
    }

    @Override
    public int getCount() {
        return tabs.length;
    }
}
