/*
 * Asks the PinCodeView's input method manager to show the soft keyboard for its hidden input.
 * SHOW_IMPLICIT marks the request as not made directly by the user.
 */
package ui.widget;

import android.view.inputmethod.InputMethodManager;

import com.huawei.kassistant.customize.view.PinCodeView;

/**
 * 弹出键盘 Runnable
 */
public class ShowKeyboardRunnable implements Runnable {
    public final PinCodeView view;

    public ShowKeyboardRunnable(PinCodeView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.inputMethodManager.showSoftInput(view.hiddenInput, InputMethodManager.SHOW_IMPLICIT);
    }
}
