/*
 * Filesystem helpers for deleting directory trees, creating a file along with its parent folders,
 * and copying folders out of the packaged assets. Tree walks use an explicit stack or queue
 * instead of recursion. The two copy methods differ in where things land:
 * copyAssetFolderContentsTo puts the folder's children directly under the destination and can skip
 * paths, while copyAssetFolderTo recreates the asset folder itself beneath the destination.
 */
package it.brinotor.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Stack;

public class FileUtils {

	/**
	 * Remove recursively a directory
	 * 
	 * @param fileDir
	 *            to delete
	 **/
	public static boolean deleteDirectory(final File fileDir) {
		// A missing path counts as success. A path that exists but is a plain file returns false
		// and is not deleted.
		boolean res = false;
		if (!fileDir.exists()) {
			res = true;
		} else if (fileDir.isDirectory()) {
			res = true;

			// Depth first. A directory stays on the stack, read with peek, until its children are
			// gone, and is then seen empty and popped. For directory A holding file f: push A,
			// push f, delete f, then delete A.
			final Stack<File> deletionStack = new Stack<File>();
			deletionStack.push(fileDir);

			while (!deletionStack.isEmpty()) {
				final File fileToDelete = deletionStack.peek();

				if (!fileToDelete.isDirectory()) {
					final File fileToDig = deletionStack.pop();
					// After the first failed delete res stays false and the loop stops, leaving
					// the remaining entries on disk.
					res = !res ? false : fileToDig.delete();
					if (!res) {
						break;
					}
				} else {
					final File[] files = fileToDelete.listFiles();
					// A null listing, such as an unreadable directory, is handled like an empty
					// one, so the directory itself is deleted.
					if (files == null || files.length <= 0) {
						final File fileToDig = deletionStack.pop();
						res = !res ? false : fileToDig.delete();

						if (!res) {
							break;
						}
					} else {
						for (final File fileChild : files) {
							deletionStack.push(fileChild);
						}
					}
				}
			}
		}

		return res;
	}
	
	
	public static boolean createDir(File dir) {
		dir.mkdirs();
		return true;
	}
	
	/**
	 * Returns true only when the file did not exist and was newly created. An existing file, or an
	 * IOException, yields false.
	 */
	public static boolean createFileWithFullPath(File file) {
		boolean creationOk = false;
		if (!file.exists()) {
			final String filename = file.getName();
			if (filename == null) {
				throw new IllegalArgumentException(String.format("File name part missing in %s", file.toString()));
			}
			
			final String dirpath = file.getParent();
			if (createDir(new File(dirpath))) {
				try {
					creationOk = file.createNewFile();
				} catch (IOException e) {					
				}
			}
		}
		return creationOk;
	}
	
	public static boolean copyAssetFolderContentsTo(final AssetManager assets, final String assetFolderName, final File destFolder, final String ... excludePaths) {
        final byte[] buffer = new byte[4096];
        
        if (!createDir(destFolder)) {
        	return false;
        }
        
        final LinkedList<String> assetFiles = new LinkedList<String>();
        
        // Exclusions are prefixes of the form folder, separator, path, matched with startsWith.
        // With folder "maps" and exclusion "tmp", "maps/tmp/a" and also "maps/tmpx" are skipped.
        final String[] filter = new String[excludePaths != null ? excludePaths.length : 0];
        for (int i = 0; i < filter.length; ++i) {
        	filter[i] = String.format("%s%c%s", assetFolderName, File.separatorChar, excludePaths[i]);
        }
        
        try {
        	for (final String file : assets.list(assetFolderName)) {
        		assetFiles.add(String.format("%s%c%s", assetFolderName, File.separatorChar, file));
        	}
        } catch (final IOException ioe) {
        	return false;
        }
        
        // Breadth first: the children of directories are appended to the end of the queue.
        while (assetFiles.size() > 0) {
        	final String fileOrigPath = assetFiles.poll();
        	
        	if (startWithAny(fileOrigPath, filter)) {
        		continue;
        	}
        	// Drops the asset folder prefix, so "maps/a/b.png" with destination /x becomes
        	// /x/a/b.png.
        	final String fileDestPath = String.format("%s%s", destFolder.getAbsolutePath(), fileOrigPath.substring(assetFolderName.length()));
        	try {
				final String[] files = assets.list(fileOrigPath);
				// An asset path with no listed children is copied as a file.
				if (files.length <= 0) {
					final File outfile = new File(fileDestPath);

					final InputStream is = assets.open(fileOrigPath);
					final FileOutputStream os = new FileOutputStream(outfile);

					int readed;
					while ((readed = is.read(buffer)) > 0) {
						os.write(buffer, 0, readed);
					}

					is.close();
					os.close();
				} else {
					if (!createDir(new File(fileDestPath))) {
						return false;
					}
					for (final String file : files) {
						assetFiles.add(String.format("%s%c%s", fileOrigPath, File.separatorChar, file));
					}
				}
			} catch (IOException e) {
				return false;
			}
        }
        
        return true;
	}
	
	/**
	 * Stops at the first matching prefix. An empty pattern array gives false.
	 */
	private static boolean startWithAny(final String string, final String [] patterns) {
		boolean retVal = false;
		for (int i = 0; !retVal && i < patterns.length; ++i) {
			retVal = string.startsWith(patterns[i]);
		}
		return retVal;
	}
	
	/**
	 * Keeps the folder name in the output, so "maps/a.png" is written to destFolder/maps/a.png.
	 */
	public static boolean copyAssetFolderTo(final AssetManager assets, final String assetFolderName, final File destFolder) {
		final byte[] buffer = new byte[4096];
		
		if (!createDir(destFolder)) {
			return false;
		}
		
		final LinkedList<String> files = new LinkedList<String>();
		files.add(assetFolderName);
		
		try {
			while (files.size() > 0) {
				final String f = files.poll();
				final String[] children = assets.list(f);
				if (children.length > 0) {
					// Each directory, the root included, is recreated relative to destFolder.
					final File newdir = new File(destFolder, f);
					if (!createDir(newdir)) {
						return false;
					}
					for (final String child : children) {
						files.add(new File(f, child).toString());
					}
				} else {
					InputStream is = null; 
					FileOutputStream os = null;
					try {
						final File outfile = new File(destFolder, f);
						is = assets.open(f);
						os = new FileOutputStream(outfile);

						int readed;
						while ((readed = is.read(buffer)) > 0) {
							os.write(buffer, 0, readed);
						}
					} catch (IOException e) {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
						return false;
					} finally {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
					}
				}
			}
			return true;
		} catch (final IOException e) {
			return false;
		}
	}
}
