package ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.huawei.kassistant.R;

/**
 * Alert dialog in the app's own look: an optional title, a message and up to two buttons. A button
 * dismisses the dialog, then runs its listener.
 */
public class CustomAlertDialog extends AlertDialog {
    public TextView titleText;

    public TextView messageText;

    public TextView positiveButton;

    public TextView negativeButton;

    public CustomAlertDialog(Context context) {
        super(context);
        // Uses its own layout through setView, not AlertDialog's built-in title or buttons.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_dialog, null);
        titleText = view.findViewById(R.id.dialog_title);
        messageText = view.findViewById(R.id.dialog_message);
        positiveButton = view.findViewById(R.id.dialog_positive);
        negativeButton = view.findViewById(R.id.dialog_negative);
        // The title and the buttons show only once they are set.
        titleText.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        setView(view);
    }

    /**
     * 设置标题
     *
     * @param titleId 标题资源
     */
    public void setTitleText(int titleId) {
        titleText.setText(titleId);
        titleText.setVisibility(View.VISIBLE);
    }

    /**
     * 设置提示内容
     *
     * @param messageId 内容资源
     */
    public void setMessage(int messageId) {
        // The message is always shown. Only the title and the buttons start hidden.
        messageText.setText(messageId);
    }

    /**
     * 设置确认按钮
     *
     * @param textId   按钮文字
     * @param listener 点击监听
     */
    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setButton(positiveButton, textId, listener);
    }

    /**
     * 设置取消按钮
     *
     * @param textId   按钮文字
     * @param listener 点击监听
     */
    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setButton(negativeButton, textId, listener);
    }

    /**
     * Replaces any earlier listener on that button. The listener must not be null, since it is
     * called without a check.
     */
    public final void setButton(TextView button, int textId, View.OnClickListener listener) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first, so the listener runs with the dialog already closing.
                dismiss();
                listener.onClick(view);
            }
        });
    }
}
