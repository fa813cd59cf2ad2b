/*
 * Backs MainActivity's pager with the activity's fragments list: the page count and each page come
 * straight from it. The list therefore has to hold every page before the pager asks for them, or
 * getItem goes out of range.
 */
package b.d.b.ui.listener;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.huawei.kassistant.ui.activity.MainActivity;

public class MainPagerAdapter extends FragmentPagerAdapter {
    public final MainActivity activity;

    public MainPagerAdapter(MainActivity activity, FragmentManager fragmentManager, int behavior) {
        super(fragmentManager, behavior);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return activity.fragments.get(position);
    }
}
