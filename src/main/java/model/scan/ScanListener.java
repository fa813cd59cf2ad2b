/*
 * Receives a finished scan's per-type file lists, called on the main thread.
 */
package model.scan;

import model.file.FileEntity;
import model.file.FileType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 扫描文件监听接口
 */

public interface ScanListener {
     void onEntriesLoaded(HashMap<FileType, ArrayList<FileEntity>> entriesByType);
}
