/*
 * Unpacks a zip stream into a folder on disk entry by entry, creating the folders it needs and
 * refusing any entry whose resolved path would fall outside that folder.
 */
package it.brinotor.common;

import android.content.Context;

import com.talbenor.utils.ioperations.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers for the files the application unpacks from its assets and downloads.
 */
public class FileSystemUtils {
	private FileSystemUtils() {
	}

	/**
	 * Unzips the archive read from the stream into the destination folder, creating the folder and
	 * the sub folders of the entries. Files already there are overwritten. The stream is closed at
	 * the end, also when an entry fails.
	 */
	public static void extractFile(InputStream is, Context context, String destinationPath) throws IOException {
		File destination = new File(destinationPath);
		// isDirectory is tested first, so an existing folder skips mkdirs. A plain file at that
		// path fails both tests and throws.
		if (!destination.isDirectory() && !destination.mkdirs())
			throw new IOException("Cannot create " + destinationPath);

		ZipInputStream zis = new ZipInputStream(is);
		try {
			ZipEntry zentry;
			while ((zentry = zis.getNextEntry()) != null) {
				File outFile = new File(destination, zentry.getName());
				String outPath = outFile.getCanonicalPath();
				String destPath = destination.getCanonicalPath();
				// Canonical paths resolve ".." and links. An entry such as "../x" resolves outside
				// the folder and stops the extraction with an IOException. The separator suffix
				// keeps a sibling such as "/data/dest2/x" from passing as inside "/data/dest".
				if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator))
					throw new IOException("Entry outside destination: " + zentry.getName());
				if (zentry.isDirectory()) {
					outFile.mkdirs();
				} else {
					File parent = outFile.getParentFile();
					// Entries for files can come before, or without, entries for their folders, so
					// the parent is created here.
					if (parent != null && !parent.isDirectory())
						parent.mkdirs();
					// ZipInputStream reports end of stream at the end of the current entry, so the
					// copy takes exactly that entry's bytes. closeEntry then moves on to the next
					// entry.
					StreamUtils.copy(zis, outFile);
				}
				zis.closeEntry();
			}
		} finally {
			StreamUtils.close(zis);
		}
	}
}
