/*
 * Clickable text span on the privacy grant screen that opens WebActivity on the bundled user
 * agreement page.
 */
package b.d.b.ui.listener;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.PrivacyGrantActivity;
import com.huawei.kassistant.ui.activity.WebActivity;

public class PrivacyLinkSpan extends ClickableSpan {
    public final PrivacyGrantActivity activity;

    public PrivacyLinkSpan(PrivacyGrantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("protocol_type", "file:///android_asset/webview/user_agreement.html");
        intent.putExtra("title", "");
        activity.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Without a super call, ClickableSpan's default link color and underline are not applied;
        // the text is only tinted light_blue.
        ds.setColor(this.activity.getColor(R.color.light_blue));
    }
}
