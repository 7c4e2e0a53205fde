package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Where a note's attachment is kept: a file in the app's own storage, named after its URL.
 */
public class AttachmentUtils {
	private static final String ATTACHMENTS_DIR = "mobihelp_attachments";

	public static boolean isValidAttachmentUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * The local path for the attachment, or null when the URL names no file or the folder
	 * cannot be made.
	 */
	public static String getAttachmentFilePath(Context context, String url) {
		String fileName = Uri.parse(url).getLastPathSegment();
		File dir = new File(context.getFilesDir(), ATTACHMENTS_DIR);
		if (fileName == null || (!dir.isDirectory() && !dir.mkdirs())) {
			return null;
		}
		return new File(dir, fileName).getAbsolutePath();
	}
}
