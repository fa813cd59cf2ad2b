/*
 * Builds a file search screen over every file FileScanner has indexed, flattened by
 * FileUtils.flattenSorted. initView wraps each entity in a FileItem and adds it to
 * searchableItems, the pool that filterFiles scans. allItems is the list the adapter shows.
 * filterFiles does a case-insensitive substring match on file names and returns fresh items,
 * leaving both lists untouched.
 */
package com.huawei.kassistant.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import model.file.FileEntity;
import model.scan.FileScanner;
import app.assistant.core.ui.adapter.FileListAdapter;
import app.assistant.core.ui.adapter.FileListAdapter.FileItem;
import app.util.FileUtils;
import ui.divider.FileListDivider;

import com.huawei.kassistant.R;
import com.huawei.kassistant.customize.view.SearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileSearchActivity extends BaseActivity implements View.OnClickListener, SearchView.TextChangeListener {
    public static final int DEFAULT_VALUE = 0;

    public RecyclerView searchList;

    public View emptyView;

    public TextView resultText;

    public SearchView searchView;

    public FileListAdapter searchAdapter;

    /**
     * This list is final and is handed to the adapter, so the shown rows can change only by
     * mutating this same list in place.
     */
    public final List<FileItem> allItems = new ArrayList<>();
    public List<FileItem> searchableItems = new ArrayList<>();

    @Override
    public int getLayoutResId() {
        return R.layout.activity_file_search;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        searchList = findViewById(R.id.search_list);
        emptyView = findViewById(R.id.search_empty);
        resultText = findViewById(R.id.search_result);

        findViewById(R.id.search_back).setOnClickListener(this);

        searchView = findViewById(R.id.search_input);
        searchView.setOnTextChangedListener(this);

        final List<FileEntity> flatMap = FileUtils.flattenSorted(FileScanner.getInstance().getEntriesByType());
        for (FileEntity entity : flatMap) {
            searchableItems.add(new FileItem(2, null, entity));
        }
        // With a null query filterFiles returns an empty list, so the screen opens with no rows.
        allItems.addAll(filterFiles(null));

        searchList.addItemDecoration(new FileListDivider(this));

        searchAdapter = new FileListAdapter(this, allItems);
        searchList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        searchList.setAdapter(searchAdapter);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.search_back) {
            searchView.hideKeyboard();
            finish();
        }
    }

    public final List<FileItem> filterFiles(String searchString) {
        List<FileItem> results = new ArrayList<>();

        // A null or empty query returns an empty list rather than every file. Both sides are
        // lowercased with Locale.ENGLISH, so a query "PHOTO" matches "holiday_photo.jpg". The
        // fixed locale also avoids locale-specific case rules.
        if (!TextUtils.isEmpty(searchString)) {
            final String s = searchString.toLowerCase(Locale.ENGLISH);
            for (FileItem searchableItem : searchableItems) {
                final FileEntity fileEntity = searchableItem.file;
                if (fileEntity.name.toLowerCase(Locale.ENGLISH).contains(s)) {
                    // Each match gets a new FileItem built with the same 2 and null arguments that
                    // initView uses, not the pooled instance.
                    results.add(new FileItem(2, null, fileEntity));
                }
            }
        }
        return results;
    }
}
