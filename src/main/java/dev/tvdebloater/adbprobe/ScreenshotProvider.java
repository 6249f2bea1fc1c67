package dev.tvdebloater.adbprobe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the PNG files that the share action (StartupActionTask 11) writes to cache/screenshots,
 * read-only, as content://dev.tvdebloater.adbprobe.screenshots/<file name>. The provider is not
 * exported: the share intent grants read access to its one URI.
 */
public final class ScreenshotProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file the URI names inside cache/screenshots; names that resolve elsewhere are refused. */
    private File fileFor(Uri uri) throws IOException {
        File dir = new File(getContext().getCacheDir(), "screenshots").getCanonicalFile();
        File file = new File(dir, String.valueOf(uri.getLastPathSegment())).getCanonicalFile();
        if (!dir.equals(file.getParentFile())) throw new FileNotFoundException("PATH");
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    /** The name and size that receiving apps ask for; every other column is left out. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (IOException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (file.exists()) cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
