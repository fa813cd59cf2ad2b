/*
 * Lists the device's scanned files as a date-grouped list and keeps that list behind the storage
 * write permission. A scan on the shared FileScanner can start from onResume, a swipe refresh, the
 * permission button or a granted request. Each scan reports back through onEntriesLoaded, which
 * refills the items list the adapter shares and inserts day headers through addDateHeader.
 * permissionGranted and the permission layout's visibility are set along these paths, and the type
 * tiles launch their screens only while the permission is held.
 */
package app.projection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.log.AppLog;
import app.base.BaseFragment;
import model.file.FileEntity;
import model.file.FileType;
import model.scan.FileScanner;
import model.scan.ScanListener;
import app.filetransfer.FileTransferReceiver;
import app.assistant.core.ui.adapter.FileListAdapter;
import app.util.AppUtils;
import app.util.FileUtils;
import ui.divider.FileListDivider;
import com.huawei.kassistant.R;
import com.huawei.kassistant.ui.activity.FileSearchActivity;
import com.huawei.kassistant.ui.activity.FileSortActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements ScanListener so FileScanner can hand results back here, and is the click listener for
 * every view wired up in initView.
 */
public class FileFragment extends BaseFragment implements ScanListener, View.OnClickListener, FileTransferReceiver.ResultListener {
    public static final String TAG = FileFragment.class.getSimpleName();
    public FileListAdapter adapter;
    public FileTransferReceiver fileTransferReceiver;
    public SimpleDateFormat dateFormat;
    /**
     * Holds the result of the last check or request; while it is false and the list is empty,
     * onResume starts a scan once the live check reports the permission granted.
     */
    public boolean permissionGranted;
    public LinearLayout permissionLayout;
    /**
     * Backing list handed to the adapter in initView, so every change here must be followed by
     * notifyDataSetChanged; rows built with type 0 carry a text label and type 2 rows carry a
     * file.
     */
    public final List<FileListAdapter.FileItem> items = new ArrayList();
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;

    @Override
    public void onDestroyView() {
        // Pairs with the registration at the end of initView; the same receiver instance must be
        // passed so the local broadcast manager can find and drop it.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(this.fileTransferReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean z = true;
        int storagePermission = ContextCompat.checkSelfPermission(requireActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            z = false;
        }
        // Scans only when nothing is listed yet, the flag still says not granted and the live
        // check says granted, as after returning from app settings; the flag itself is not set
        // here, so this repeats on later resumes while the list stays empty.
        if (this.items.isEmpty() && !this.permissionGranted && z) {
            FileScanner.getInstance().startScan(this);
            this.permissionLayout.setVisibility(View.GONE);
        }
    }

    @Override // model.scan.ScanListener
    public void onEntriesLoaded(HashMap<FileType, ArrayList<FileEntity>> entities) {
        // The spinner stops for every result, empty or not.
        this.refreshLayout.setRefreshing(false);
        List<FileEntity> entityList = FileUtils.flattenSorted(entities);
        // On an empty result the current rows are left as they are and only a toast is shown.
        if (!entityList.isEmpty()) {
            this.items.clear();
            // Each rebuild starts with the sort label row and a type 1 row whose file is null, so
            // the first file always gets a date header.
            this.items.add(new FileListAdapter.FileItem(0, getString(R.string.sort), null));
            this.items.add(new FileListAdapter.FileItem(1, null, null));
            for (FileEntity file : entityList) {
                // Looks at the file of the row just added: the previous file, or null after the
                // type 1 row. For files from today, today and yesterday the rows become sort
                // label, type 1, today header, file, file, yesterday header, file. Headers follow
                // adjacent order, so one day split by another day gets a second header.
                FileEntity last = this.items.get(this.items.size() - 1).file;
                // A new date header starts whenever the day changes
                if (last == null || !AppLog.isSameDay(last.lastModifiedTime, file.lastModifiedTime)) {
                    addDateHeader(file.lastModifiedTime);
                }
                this.items.add(new FileListAdapter.FileItem(2, null, file));
            }
            this.adapter.notifyDataSetChanged();
            return;
        }
        AppLog.showToast(R.string.scan_empty);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The type tiles open the files of their type, or only show the permission toast while
        // storage access is missing.
        int viewId = view.getId();
        if (viewId == R.id.all_file_search) {
            Context context = requireActivity();
            context.startActivity(new Intent(context, FileSearchActivity.class));
        } else if (viewId == R.id.open_permission) {
            // Without a rationale to show, the user is sent to the app settings
            if (!requireActivity().shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                AppLog.showToast(R.string.file_permission_storage);
                AppUtils.openAppSettings(requireActivity());
                return;
            }
            requestStoragePermission();
        } else if (ContextCompat.checkSelfPermission(requireActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            AppLog.showToast(R.string.file_permission_storage);
        } else if (viewId == R.id.item_file_sort_image) {
            FileSortActivity.launch(requireActivity(), FileType.IMAGE);
        } else if (viewId == R.id.item_file_sort_audio) {
            FileSortActivity.launch(requireActivity(), FileType.AUDIO);
        } else if (viewId == R.id.item_file_sort_video) {
            FileSortActivity.launch(requireActivity(), FileType.VIDEO);
        } else if (viewId == R.id.item_file_sort_document) {
            FileSortActivity.launch(requireActivity(), FileType.DOCUMENT);
        } else {
            // Fallback for any id not matched above; among the views wired in initView that is the
            // others tile.
            FileSortActivity.launch(requireActivity(), FileType.OTHERS);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_all_file;
    }

    @Override
    public void initView(View v) {
        v.findViewById(R.id.all_file_search).setOnClickListener(this);
        this.refreshLayout = v.findViewById(R.id.all_file_refresh);
        this.recyclerView = v.findViewById(R.id.all_file_list);
        this.permissionLayout = v.findViewById(R.id.permission_layout);
        // Locale.ENGLISH keeps the yyyy-MM-dd header digits independent of the device locale.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        v.findViewById(R.id.open_permission).setOnClickListener(this);
        v.findViewById(R.id.item_file_sort_image).setOnClickListener(this);
        v.findViewById(R.id.item_file_sort_audio).setOnClickListener(this);
        v.findViewById(R.id.item_file_sort_video).setOnClickListener(this);
        v.findViewById(R.id.item_file_sort_document).setOnClickListener(this);
        v.findViewById(R.id.item_file_sort_others).setOnClickListener(this);
        this.refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // The adapter gets the same items list that onEntriesLoaded refills, so no list is passed
        // again later.
        this.adapter = new FileListAdapter(getActivity(), this.items);
        this.recyclerView.addItemDecoration(new FileListDivider(requireActivity()));
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setAdapter(this.adapter);
        // A pull to refresh runs requestStoragePermission through RefreshListener.
        this.refreshLayout.setOnRefreshListener(new RefreshListener(this));
        this.fileTransferReceiver = new FileTransferReceiver(this);
        // Receives the app's file-transfer broadcasts until onDestroyView unregisters this
        // receiver.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(this.fileTransferReceiver, new IntentFilter("com.huawei.kassistant.FILE_TRANSFER"));
    }

    /**
     * Appends one text row for the day of the given timestamp: the today label, the yesterday
     * label, or the date formatted with dateFormat.
     */
    public final void addDateHeader(long date) {
        if (AppLog.isSameDay(date, System.currentTimeMillis())) {
            this.items.add(new FileListAdapter.FileItem(0, getString(R.string.today), null));
        } else if (AppLog.isSameDay(date, System.currentTimeMillis() - 86400000)) {
            this.items.add(new FileListAdapter.FileItem(0, getString(R.string.yesterday), null));
        } else {
            this.items.add(new FileListAdapter.FileItem(0, this.dateFormat.format(Long.valueOf(date)), null));
        }
    }

    /**
     * Rechecks the permission and stores it in permissionGranted; called from the swipe refresh
     * and the permission button.
     */
    public final void requestStoragePermission() {
        boolean z = true;
        this.permissionGranted = ContextCompat.checkSelfPermission(requireActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if (!this.permissionGranted) {
            this.permissionLayout.setVisibility(View.VISIBLE);
            // The answer arrives in onRequestPermissionsResult under request code 1; the spinner
            // is stopped below in the meantime.
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        } else {
            this.permissionLayout.setVisibility(View.GONE);
            // A scan is only started when none is running yet
            if (FileScanner.getInstance().scanTask == null || !FileScanner.getInstance().scanTask.running) {
                z = false;
            }
            if (!z) {
                // Returns without stopping the spinner, since onEntriesLoaded stops it when the
                // scan reports.
                FileScanner.getInstance().startScan(this);
                return;
            }
        }
        // Reached when the permission is missing or a scan is already running.
        this.refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (requestCode == 1) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResult.length <= 0 || grantResult[0] != PackageManager.PERMISSION_GRANTED) {
                this.permissionGranted = false;
                AppLog.showToast(R.string.request_file_permission_failed);
                return;
            }
            this.permissionGranted = true;
            this.permissionLayout.setVisibility(View.GONE);
            FileScanner.getInstance().startScan(this);
        }
    }
}
