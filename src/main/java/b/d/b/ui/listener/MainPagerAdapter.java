package b.d.b.ui.listener;

import a.j.a.j;
import a.j.a.q;

import com.huawei.kassistant.ui.activity.MainActivity;

/**
 * The page count follows activity.fragments, so changing that list changes the number of pages.
 */
public class MainPagerAdapter extends q {
    public final MainActivity activity;

    public MainPagerAdapter(MainActivity activity, j fragmentManager, int behavior) {
        super(fragmentManager, behavior);
        this.activity = activity;
    }

    @Override
    public int c() {
        return activity.fragments.size();
    }
}
