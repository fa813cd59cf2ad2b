/*
 * Swipe-to-refresh handler for FileFragment: each pull calls requestStoragePermission, which
 * rechecks storage access and then either starts a scan or stops the spinner.
 */
package app.projection;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final FileFragment host;

    public RefreshListener(FileFragment fragment) {
        this.host = fragment;
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public void onRefresh() {
        this.host.requestStoragePermission();
    }
}
