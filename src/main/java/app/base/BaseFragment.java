/*
 * Base for fragments: onCreateView inflates the subclass's layout without attaching it, because
 * the fragment manager adds the returned view to the container, and calls initView on it before
 * returning it.
 */
package app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment
{
    public abstract int getLayoutResId();
    
    public abstract void initView(final View p0);
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(this.getLayoutResId(), viewGroup, false);
        this.initView(inflate);
        return inflate;
    }
}
