/*
 * Shows a vertical list of help topics and opens the detail screen for the one tapped.
 * BaseActivity gets the layout from getLayoutResId, and initView wires up the list. A tap reaches
 * onItemClick through the adapter's listener field and sends the row position as the "position"
 * extra, which UsingHelpDetailActivity reads to choose its content. The back control closes the
 * screen.
 */
package com.huawei.kassistant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import app.common.core.ui.adapter.UsingHelpAdapter;

import ui.widget.DividerItemDecoration;

import com.huawei.kassistant.R;

import java.util.Objects;

public class UsingHelpActivity extends BaseActivity implements
    View.OnClickListener, UsingHelpAdapter.OnItemClickListener {
    @Override
    public void initView(Bundle savedInstanceState) {
        findViewById(R.id.more_using_help_back).setOnClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.more_using_help_items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
            RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        UsingHelpAdapter adapter = new UsingHelpAdapter(this);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(RecyclerView.VERTICAL);
        // requireNonNull makes a missing divider drawable fail at once with NullPointerException
        // instead of leaving the decoration without a divider.
        itemDecoration.divider = Objects.requireNonNull(getDrawable(R.drawable.item_divider));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        adapter.onItemClickListener = this;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_user_helper;
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(this, UsingHelpDetailActivity.class);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.more_using_help_back) {
            finish();
        }
    }
}
