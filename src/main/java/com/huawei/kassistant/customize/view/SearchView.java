/*
 * Rounded search box that holds either a read-only TextView or an editable EditText, chosen by the
 * searchViewEditable attribute. In editable mode, the keyboard's search action passes the text to
 * the SearchListener and hides the keyboard, and every text change refilters the file list. The
 * TextChangeListener is treated as a FileSearchActivity, whose item list, adapter, empty view and
 * result label are updated directly.
 */
package com.huawei.kassistant.customize.view;

import androidx.appcompat.view.ContextThemeWrapper;

import app.styleids.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.FileSearchActivity;

import java.util.Locale;

/**
 * 搜索框.
 */
public class SearchView extends FrameLayout implements TextView.OnEditorActionListener, TextWatcher {
    public TextView input;

    public SearchListener searchListener;

    public TextChangeListener textChangeListener;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setBackgroundResource(R.drawable.shape_search_bg);
        // searchViewEditable selects whether the input is editable; by default it is a plain,
        // non-editable TextView.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.searchViewAttrs);
        boolean editable = typedArray.getBoolean(R.styleable.KpSearchView_searchViewEditable, false);
        typedArray.recycle();

        Context themedContext = new ContextThemeWrapper(context, R.style.SearchViewStyle);
        if (!editable) {
            // The read-only variant registers no editor or text listeners here, so onEditorAction
            // and afterTextChanged are not wired to it.
            input = new TextView(themedContext);
        } else {
            EditText editText = new EditText(themedContext);
            editText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Editable mode takes focus at construction and shows a search key on the keyboard.
            editText.requestFocus();
            editText.setOnEditorActionListener(this);
            editText.addTextChangedListener(this);
            input = editText;
        }
        input.setBackground(null);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(
            R.dimen.search_height)));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other editor actions return false so the default handling applies. The keyboard is
        // hidden on search even when no SearchListener is set.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (searchListener != null) {
                searchListener.onSearch(v.getText().toString());
            }
            hideKeyboard();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do；
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing to do；
    }

    @Override
    public void afterTextChanged(Editable editText) {
        if (textChangeListener != null) {
            String text = editText.toString();
            // allItems is cleared and refilled in place with the filter result for the current
            // text before the adapter is notified. Afterwards, either the empty view or the result
            // count is shown, never both.
            FileSearchActivity activity = (FileSearchActivity) textChangeListener;
            activity.allItems.clear();
            activity.allItems.addAll(activity.filterFiles(text));
            activity.searchAdapter.notifyDataSetChanged();
            if (activity.allItems.isEmpty()) {
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.resultText.setVisibility(View.GONE);
            } else {
                // The count is formatted with Locale.ENGLISH, so its digits do not depend on the
                // device locale; for example, 3 matches put 3 into the search_result pattern.
                activity.resultText.setText(String.format(Locale.ENGLISH,
                        activity.getString(R.string.search_result), Integer.valueOf(activity.allItems.size())));
                activity.resultText.setVisibility(View.VISIBLE);
                activity.emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 隐藏软键盘。
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * 设置搜索监听器。
     *
     * @param listener 输入监听回调
     */
    public void setOnSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    /**
     * 设置文本改变监听器。
     *
     * @param listener 输入监听回调
     */
    public void setOnTextChangedListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setText(String text) {
        // A null text is shown as empty.
        if (text == null) {
            input.setText("");
        } else {
            input.setText(text);
        }
    }

    /**
     * 搜索监听。
     */
    public interface SearchListener {
        /**
         * 搜索事件。
         * @param query 搜索文本
         */
        void onSearch(String query);
    }

    /**
     * 文本改变。
     */
    public interface TextChangeListener {}
}
