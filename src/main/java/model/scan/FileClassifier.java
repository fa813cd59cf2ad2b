/*
 * Sorts each scanned FileEntity into one of the owning ScanTask's five lists and sets its type to
 * match. The MIME prefixes image/, audio/ and video/ decide first. Anything else becomes DOCUMENT
 * when its name's extension is in FileScanner.DOCUMENT_EXTENSIONS, and OTHERS otherwise.
 */
package model.scan;

import app.util.FileUtils;
import model.file.FileEntity;
import model.file.FileType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * 文件分类器
 */
public final class FileClassifier implements Consumer<FileEntity> {
    public final FileScanner.ScanTask task;

    public FileClassifier(FileScanner.ScanTask task) {
        this.task = task;
    }

    @Override
    public void accept(FileEntity fileEntity) {
        // Lowercasing with Locale.ENGLISH makes "Image/PNG" match "image/" whatever the device
        // locale. mimeType must be non-null, or this throws.
        String mimeType = fileEntity.mimeType.toLowerCase(Locale.ENGLISH);
        ArrayList<FileEntity> categories;
        if (mimeType.startsWith("image/")) {
            fileEntity.type = FileType.IMAGE;
            categories = task.images;
        } else if (mimeType.startsWith("audio/")) {
            fileEntity.type = FileType.AUDIO;
            categories = task.audios;
        } else if (mimeType.startsWith("video/")) {
            fileEntity.type = FileType.VIDEO;
            categories = task.videos;
        } else {
            String extension = FileUtils.getFileExtension(fileEntity.name);
            // The match is exact against the lowercase entries, so it depends on the exact string
            // FileUtils.getFileExtension returns.
            boolean isDocument = Arrays.asList(FileScanner.DOCUMENT_EXTENSIONS).contains(extension);
            if (isDocument) {
                fileEntity.type = FileType.DOCUMENT;
                categories = task.documents;
            } else {
                fileEntity.type = FileType.OTHERS;
                categories = task.others;
            }
        }
        categories.add(fileEntity);
    }
}
