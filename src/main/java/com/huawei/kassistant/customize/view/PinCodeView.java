/*
 * Six-digit PIN entry. A hidden EditText receives the keyboard input, six TextViews from the
 * inflated layout show a dot for each entered digit, and onDraw underlines each cell.
 * onTextChanged mirrors each insertion or deletion into the visible cells and into pinBuilder,
 * then calls submitIfComplete. submitIfComplete hides the listener's alert and, once six
 * characters are held, hides the keyboard and passes the PIN to HiChainAuthControl. The listener
 * set through setOnInputChangedListener is treated as a PinCodeActivity, whose alert text, timeout
 * handler and failure count are read directly.
 */
package com.huawei.kassistant.customize.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ui.widget.ShowKeyboardRunnable;

import com.huawei.kassistant.R;
import com.huawei.kassistant.security.HiChainAuthControl;
import com.huawei.kassistant.ui.activity.PinCodeActivity;

import java.nio.charset.StandardCharsets;

/**
 * PIN码输入框
 */
public class PinCodeView extends FrameLayout implements TextWatcher, View.OnKeyListener {
    public TextView[] digitViews;

    public int underlineHeight;

    public Paint paint;

    public EditText hiddenInput;

    public InputMethodManager inputMethodManager;

    public StringBuilder pinBuilder;

    public PinInputListener inputListener;

    public boolean showError;

    public PinCodeView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Fixed at six cells. The layout's TextViews fill the array in order, and onDraw and
        // submitIfComplete also work with six.
        digitViews = new TextView[6];
        LayoutInflater.from(context).inflate(R.layout.layout_pin_code_input, this, true);
        underlineHeight = getResources().getDimensionPixelOffset(R.dimen.pin_code_input_underline_height);
        setWillNotDraw(false);
        pinBuilder = new StringBuilder();
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        setFocusable(true);
        paint = new Paint();
        paint.setStrokeWidth(underlineHeight);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        LinearLayout shadowContainer = findViewById(R.id.pin_code_shadow);
        int childCount = shadowContainer.getChildCount();
        // index starts at -1 so the first TextView child lands in slot 0; children that are not
        // TextViews are skipped.
        for (int i = 0, index = -1; i < childCount; i++) {
            View childView = shadowContainer.getChildAt(i);
            if (childView instanceof TextView) {
                digitViews[++index] = (TextView) childView;
            }
        }
        hiddenInput = findViewById(R.id.pin_code_input);
        hiddenInput.addTextChangedListener(this);
        hiddenInput.setOnKeyListener(this);
        hiddenInput.requestFocus();
        hiddenInput.postDelayed(new ShowKeyboardRunnable(this), 500L);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // An insertion has before smaller than count. The new digit's cell is the last index of
        // the new text, so typing the third digit gives length 3 and fills cell 2.
        if (before < count) {
            int index = charSequence.length() - 1;
            String digit = String.valueOf(charSequence.charAt(start));
            digitViews[index].setText("\u25cf");
            pinBuilder.replace(index, index + 1, digit);
            showError = false;
            invalidate();
            submitIfComplete();
        } else if (before > count) {
            // After a deletion the text is one character shorter, so its length is the index of
            // the removed cell; going from 3 digits to 2 clears cell 2.
            int index = charSequence.length();
            digitViews[index].setText("");
            pinBuilder.replace(index, index + 1, "");
            showError = false;
            invalidate();
            submitIfComplete();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Moving the cursor to the end before a delete key press makes the last character the
            // one removed, which matches the deletion indexing in onTextChanged. Returning false
            // lets the EditText still handle the key.
            hiddenInput.setSelection(hiddenInput.length());
        }
        return false;
    }

    public final void submitIfComplete() {
        if (inputListener != null) {
            PinCodeActivity activity = (PinCodeActivity) inputListener;
            if (activity.alertText.getVisibility() != View.GONE) {
                activity.alertText.setVisibility(View.GONE);
            }
        }
        String pinCode = pinBuilder.toString();
        // Only a full six-character PIN is submitted, and the activity's pending timeout callbacks
        // are removed before the PIN is passed on.
        if (pinCode.length() == 6) {
            inputMethodManager.hideSoftInputFromWindow(hiddenInput.getWindowToken(), 0);
            if (inputListener != null) {
                PinCodeActivity activity = (PinCodeActivity) inputListener;
                activity.timeoutHandler.removeCallbacksAndMessages(null);
                // On the first attempt the PIN goes in as a string along with the activity; after
                // any failure it is sent again as UTF-8 bytes through the retry call.
                if (activity.failedTimes == 0) {
                    HiChainAuthControl.setPinCodeInput(pinCode, activity);
                } else {
                    HiChainAuthControl.retryInputPinCode(pinCode.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * 清空输入
     */
    public void clear() {
        // Setting empty text fires onTextChanged as a deletion, which clears only cell 0, so every
        // cell and pinBuilder are then cleared explicitly.
        hiddenInput.setText("");
        for (TextView digit : digitViews) {
            digit.setText("");
        }
        pinBuilder.delete(0, pinBuilder.length());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int length = hiddenInput.getText().length();
        for (int i = 0; i < 6; i++) {
            TextView digitView = digitViews[i];
            if (showError) {
                paint.setColor(0xFFFF0000);
            } else {
                // Without an error, cells already filled get the dark underline and the rest get
                // the light one, based on the hidden input's length.
                paint.setColor(i >= length ? 0xFFB2B8C6 : 0xFF3A3F4B);
            }
            canvas.drawLine(digitView.getLeft(), digitView.getBottom(), digitView.getRight(), digitView.getBottom(),
                    paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (underlineHeight > 0) {
            // Adds underlineHeight to the measured height so the lines drawn at each cell's bottom
            // are not clipped.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + underlineHeight);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // nothing to do
    }

    /**
     * 设置输入监听器
     *
     * @param listener 监听器
     */
    public void setOnInputChangedListener(PinInputListener listener) {
        inputListener = listener;
    }

    /**
     * PIN码输入监听
     */
    public interface PinInputListener {}
}
