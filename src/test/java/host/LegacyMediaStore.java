// Stand-in for the phone: its MediaStore as an app with legacy storage sees it.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;

/**
 * The phone's MediaStore as an app with legacy storage (targetSdk 28) sees it: an insert may name the file
 * the row stands for in {@code _data}. Robolectric's media provider picks that path itself and refuses one
 * given, so the row is inserted without it and then pointed at the given file; all else goes to that provider.
 */
public final class LegacyMediaStore extends ContentProvider {
    /**
     * This is Robolectric's media provider, found before this one replaced it. Everything but an
     * insert with _data goes straight to it.
     */
    private final ContentProvider store;

    private LegacyMediaStore(ContentProvider store) {
        this.store = store;
    }

    /** Puts itself in front of the phone's media provider (once). */
    public static void install() {
        ContentProvider store = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external"));
        // After install the lookup finds this provider itself, so a second install does not wrap
        // the wrapper.
        if (store instanceof LegacyMediaStore) {
            return;
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        LegacyMediaStore legacy = new LegacyMediaStore(store);
        legacy.attachInfo(RuntimeEnvironment.getApplication(), info);
        // Registered under MediaStore.AUTHORITY, this provider answers every MediaStore URI from
        // now on.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, legacy);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data == null) {
            return store.insert(uri, values);
        }
        // The values are copied so the caller's values keep _data.
        ContentValues row = new ContentValues(values);
        row.remove(MediaStore.MediaColumns.DATA);
        Uri inserted = store.insert(uri, row);
        // A failed insert returns null and no path is set. Between the two calls the row exists
        // without its path.
        if (inserted != null) {
            ContentValues path = new ContentValues();
            path.put(MediaStore.MediaColumns.DATA, data);
            store.update(inserted, path, null, null);
        }
        return inserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return store.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal cancellationSignal) {
        return store.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        return store.query(uri, projection, queryArgs, cancellationSignal);
    }

    @Override
    public String getType(Uri uri) {
        return store.getType(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return store.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return store.update(uri, values, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return store.openFile(uri, mode);
    }
}
