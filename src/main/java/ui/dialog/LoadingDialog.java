package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.huawei.kassistant.R;
import com.huawei.kassistant.customize.view.LoadingView;

/**
 * Dialog with a spinning LoadingView and a message; the spinner runs while the dialog shows.
 */
public class LoadingDialog extends Dialog {
    public LoadingView loadingView;

    public LoadingDialog(Context context, int messageId) {
        super(context);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        loadingView = findViewById(R.id.loading_view);
        TextView message = findViewById(R.id.loading_message);
        message.setText(messageId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, so a dialog shown again spins again. invalidate draws the first
        // frame.
        loadingView.animating = true;
        loadingView.invalidate();
    }

    @Override
    public void onStop() {
        // LoadingView stops scheduling frames once this is false.
        loadingView.animating = false;
        super.onStop();
    }
}
