package b.d.b.ui.listener;

import model.file.FileEntity;
import app.assistant.core.ui.adapter.FileListAdapter;
import app.util.FileUtils;

import com.huawei.kassistant.ui.activity.FileSortActivity;

import java.util.Comparator;

/**
 * Orders file items with the comparator for sortOption, reversed while the activity's descending
 * is set.
 */
public final class FileSortComparator implements Comparator {
    public final FileSortActivity activity;
    public final FileUtils.SortOrder sortOption;

    public FileSortComparator(FileSortActivity activity, FileUtils.SortOrder sortOption) {
        this.activity = activity;
        this.sortOption = sortOption;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        FileEntity file1 = ((FileListAdapter.FileItem) o1).file;
        FileEntity file2 = ((FileListAdapter.FileItem) o2).file;
        Comparator<FileEntity> comparator = FileUtils.comparatorFor(sortOption);
        // descending is read on every compare, so it has to stay the same for the whole of one
        // sort.
        return (activity.descending ? comparator.reversed() : comparator).compare(file1, file2);
    }
}
