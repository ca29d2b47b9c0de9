package com.prisatro.mail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the log file that MailSender attaches, read-only, to the app that the mail intent grants
 * it to. The app's manifest declares it, not exported, with the authority
 * "<package>.logmail" and grantUriPermissions.
 */
public class LogFileProvider extends ContentProvider {

	static final String AUTHORITY_SUFFIX = ".logmail";

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Only the file that MailSender attached last is served.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = MailSender.getInstance().getAttachedFile();
		if (file == null || !file.getName().equals(uri.getLastPathSegment())) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/x-gzip";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
