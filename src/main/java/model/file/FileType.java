/*
 * Categories a file is sorted into; new entities start as OTHERS.
 */
package model.file;

/**
 * 文件类型
 */
public enum FileType {
    IMAGE,
    AUDIO,  // 音频类型
    VIDEO,
    DOCUMENT,
    OTHERS,
}
