/*
 * Holds one file's metadata (id, name, size, modification time in milliseconds, content Uri, MIME
 * type) plus its FileType, and can be passed between components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order. The type field is not
 * among them, so an unparceled entity always comes back as OTHERS.
 */
package model.file;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件实体
 */
public class FileEntity implements Parcelable {
    // @formatter:off
    /** 文件id，可根据id生成文件的Uri */
    public long id;
    /** 文件名称 */
    public String name;
    /** 文件大小 */
    public long size;
    /** 文件上次修改时间（时间戳，单位为毫秒） */
    public long lastModifiedTime;
    /** 文件类型 */
    public FileType type = FileType.OTHERS;
    /** 文件Uri */
    public Uri uri;
    /** 文件mimeType */
    public String mimeType;
    // @formatter:on

    public FileEntity(Parcel in) {
        // A null parcel leaves every field at its default. FileScanner relies on this to get an
        // empty entity and then fill in the fields itself.
        if (in != null) {
            id = in.readLong();
            name = in.readString();
            size = in.readLong();
            lastModifiedTime = in.readLong();
            // Uri's class loader is passed so the parcel can rebuild the Uri object.
            uri = in.readParcelable(Uri.class.getClassLoader());
            mimeType = in.readString();
        }
    }

    public static final Creator<FileEntity> CREATOR = new Creator<FileEntity>() {
        @Override
        public FileEntity createFromParcel(Parcel in) {
            return new FileEntity(in);
        }

        @Override
        public FileEntity[] newArray(int size) {
            return new FileEntity[size];
        }
    };

    @Override
    public String toString() {
        return "FileEntity{" +
                "mId=" + id +
                ", mName='" + name + '\'' +
                ", mSize=" + size +
                ", mLastModifiedTime=" + lastModifiedTime +
                ", mUri=" + uri +
                ", mMimeType='" + mimeType + '\'' +
                ", mType=" + type +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeLong(size);
        parcel.writeLong(lastModifiedTime);
        parcel.writeParcelable(uri, flags);
        parcel.writeString(mimeType);
    }
}
