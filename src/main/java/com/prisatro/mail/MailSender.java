/*
 * Opens a chooser to send a log mail with a gzip attachment, filled from a LogMail's recipients,
 * subject, text and file path. It is a single shared instance: init must store a context before
 * prepare runs, because prepare uses that context for the package name, the activity start and the
 * toast. prepare records the attached file in a volatile field, which getAttachedFile, visible
 * only within the package, reads back from any thread.
 */
package com.prisatro.mail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.prisatro.util.Log;

import java.io.File;

public class MailSender {

	private static final String TAG = "MailSender";

	private Context m_context = null;

	private volatile File m_attachedFile = null;

	private static MailSender m_singleton = null;

	public static synchronized MailSender getInstance() {
		if (m_singleton == null) {
			m_singleton = new MailSender();
		}
		return m_singleton;
	}

	private MailSender() {
		Log.v(TAG, "constructor");
	}

	public void init(Context context) {
		Log.v(TAG, "init: " + context);
		m_context = context;
	}

	public boolean prepare(LogMail logMail) {

		Intent i = new Intent(android.content.Intent.ACTION_SEND);

		final String type = "application/x-gzip";

		i.setType(type);

		i.putExtra(android.content.Intent.EXTRA_EMAIL,
				logMail.getRecipientsArray());
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, logMail.getSubject());
		i.putExtra(android.content.Intent.EXTRA_TEXT, logMail.getContent());

		final String filePath = logMail.getAbsoluteFilePath();

		Uri file = null;

		// Other apps may not open this app's files by path: the mail app gets a content URI that
		// LogFileProvider serves, with a read grant.
		m_attachedFile = new File(filePath);
		// The URI carries only the file's name, not its directory, under an authority made of the
		// package name plus the provider suffix.
		file = new Uri.Builder().scheme("content")
				.authority(m_context.getPackageName() + LogFileProvider.AUTHORITY_SUFFIX)
				.appendPath(m_attachedFile.getName()).build();
		i.putExtra(Intent.EXTRA_STREAM, file);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		i = Intent.createChooser(i, "Send mail...");

		try {
			// NEW_TASK is required when m_context is not an Activity; without it, starting an
			// activity from such a context throws.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_context.startActivity(i);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(m_context,
					"There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
			Log.e(TAG, "prepare: startActivity failed for intent: " + i);
		}

		// Returns true even when no mail app exists; that failure shows only as a toast and a log
		// line.
		return true;
	}

	File getAttachedFile() {
		return m_attachedFile;
	}
}
