/*
 * Serves read-only access to files kept under a "result-previews" folder in the app cache,
 * addressed by a URI path made of a 36-character id segment and a file name. The private file()
 * helper checks and resolves every URI, and openFile, getType and query all go through it. A bad
 * URI therefore surfaces as FileNotFoundException, a generic MIME type or a null cursor, depending
 * on the caller. Insert, update and delete throw.
 */
package bz.mochilab.mochibot;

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

public final class ResultPreviewProvider extends ContentProvider {
  private File file(final Uri uri) throws FileNotFoundException {
    try {
      final var parts = uri.getPathSegments();
      // Exactly two path segments are accepted: an id of 36 lowercase hex digits or dashes, then a
      // name that ResultDownloads.safeName allows. A deeper path with a third segment is refused
      // here.
      if (parts.size() != 2 || !parts.get(0).matches("[a-f0-9-]{36}") || !ResultDownloads.safeName(parts.get(1))) throw new IOException();
      final File root = new File(new File(getContext().getCacheDir(), "result-previews"), parts.get(0));
      final File file = new File(root, parts.get(1));
      // The file's canonical parent must equal the canonical id folder, so a link or ".." that
      // resolves elsewhere is refused. Files over ResultDownloads.LIMIT (25 MiB) are refused
      // too.
      if (!file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile()) || !file.isFile() || file.length() > ResultDownloads.LIMIT) throw new IOException();
      return file;
    } catch (final Exception e) {
      throw new FileNotFoundException("preview-unavailable");
    }
  }

  @Override public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
    // Only mode "r" is accepted. Modes such as "w" or "rw" are refused before any file lookup.
    if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(final Uri uri) {
    try {
      return ResultDownloads.mime(file(uri).getName());
    } catch (final Exception e) {
      // An invalid or missing file still yields a generic binary type instead of null.
      return "application/octet-stream";
    }
  }

  @Override public Cursor query(final Uri uri, final String[] columns, final String selection, final String[] args, final String order) {
    try {
      final File file = file(uri);
      // A null projection defaults to the display name and size columns.
      final var names = columns != null ? columns : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      final var cursor = new MatrixCursor(names);
      final Object[] row = new Object[names.length];
      // Any requested column other than these two gets null. For example, asking for
      // {DISPLAY_NAME, "foo"} yields {file name, null}.
      for (int i = 0; i < names.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(names[i]) ? file.getName() : OpenableColumns.SIZE.equals(names[i]) ? file.length() : null;
      cursor.addRow(row);
      return cursor;
    } catch (final Exception e) {
      // An invalid URI returns a null cursor instead of throwing.
      return null;
    }
  }

  /**
   * No setup happens here, because paths are resolved on each call through getContext().
   */
  @Override public boolean onCreate() { return true; }
  @Override public int delete(final Uri uri, final String selection, final String[] args) { throw new UnsupportedOperationException("read-only"); }
  @Override public Uri insert(final Uri uri, final ContentValues values) { throw new UnsupportedOperationException("read-only"); }
  @Override public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) { throw new UnsupportedOperationException("read-only"); }
}
