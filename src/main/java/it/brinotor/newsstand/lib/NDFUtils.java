/*
 * Supplies HTML fragment constants and font-type codes for building article pages, plus file
 * helpers for extracted article archives. unzip writes each zip entry below a target folder, skips
 * entries that would resolve outside it, and writes a scaled _thumb.png next to every .png entry.
 * createThumbs later walks an article's toExp/Images folder and creates any missing thumbnails,
 * falling back to NativeUtils.getRawData when the platform decoder cannot read an image. Both
 * helpers log or print failures instead of throwing.
 */
package it.brinotor.newsstand.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NativeUtils;
import it.brinotor.newsstand.reader.NDFThumbsAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NDFUtils {

	private static final String TAG = "NDFUtils";

	/**
	 * XMLFOLDER contains the same marker text as toSubstituteToInternalFolder, so replacing that
	 * marker with an article folder name gives its document.xml path; %d and %@ are placeholders
	 * left in the fragments.
	 */
	public static final String	
	toSubstituteToInternalFolder = "$%FOLDER%$",
	XMLFOLDER = ApplicationCommonPaths.articlesPath+"/$%FOLDER%$/toExp/document.xml",
	HTML_OPEN = "<html>", HEAD_OPEN = "<head>", TITLE_OPEN = "<title>", TITLE_CLOSE = "</title>",HEAD_CLOSE = "</head>",
	JAVSCRIPT = "",
	BODY_OPEN = "<body style='font-family:Arial'>", BODY_CLOSE = "</body>", HTML_CLOSE = "</html>",
	PAR_OPEN = "<p align = 'left'>", PAR_CLOSE = "</p>", FONT_OPEN = "<font size='%d'>", FONT_CLOSE = "</font>", U_OPEN = "<U>", U_CLOSE = "</U>", TABLE_OPEN = "<table border-width='2px'><tr><td %@>", TABLE_CLOSE = "</td></tr></table>", TABLE_NEW_ROW = "</td></tr><tr><td %@>", TABLE_ROW_OPEN = "<tr= <td %@>", TABLE_ROW_CLOSE = "</td></tr>",
	RIF_OPEN = "<a href='%@'>", RIF_CLOSE = "</a>";

	/**
	 * Font-type codes 0 to 6, in the same order as the numbered list that follows.
	 */
	public static final int FONT_TYPE_TITLE = 0, FONT_TYPE_TESTO = 1, FONT_TYPE_IMAGE = 2, FONT_TYPE_SUBTI = 3, FONT_TYPE_TEXTU = 4, FONT_TYPE_LINKT = 5, FONT_TYPE_BLANK = 6;
	/**
	 * Thumbnail bounds in pixels; createThumbs uses only the smaller one, 150, while unzip uses
	 * the width for landscape images and the height for portrait ones.
	 */
	public static final float THUMB_WIDTH = 200, THUMB_HEIGHT = 150;

	/*
	 * 0 -> TITOLO

	1 -> TESTO

	2 -> IMMAGINE

	3 -> SUBTITLE

	4 -> TEXTUAL

	5 -> LINK

	6 -> LASCIACARO

	 */


	public static void createThumbs(String internalFolderName) {

		// Works only on toExp/Images of the named folder and returns without doing anything when
		// that folder does not exist.
		String unzipLocation = ApplicationCommonPaths.articlesPath + "/" + internalFolderName + "/toExp/Images/";
		File myDir = new File(unzipLocation);
		
		if(!myDir.exists()) 
		{
			return; //something wrong, discard
		}
		
		String[] images = myDir.list();
		File imageFile = null;
		for (int i = 0; i < images.length; i++) {
			// Existing thumbnails and scaled images are not used as sources; any other file gets a
			// thumbnail named by dropping its last four characters, so a.jpg becomes a_thumb.png.
			if (images[i].endsWith("_thumb.png")
					|| images[i].endsWith("scaled.png"))
				continue;
			String thumbFileName = images[i].substring(0,
					images[i].length() - 4) + "_thumb.png";
			File thumbFile = new File(unzipLocation + thumbFileName);

			if (thumbFile.exists())
				continue;

			FileOutputStream fileOut = null;
			try {
				imageFile = new File(unzipLocation + images[i]);

				// The output file is created before decoding, so each failure path below closes
				// and deletes it; an empty file left behind would make the exists check skip this
				// image on later runs.
				fileOut = new FileOutputStream(thumbFile);

				
				byte[] pixels = null;
				float imageWidth = 0;
				float imageHeight = 0;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This pass reads only the dimensions without allocating pixels; a width or height
				// of 0 means the platform decoder gave no size, so the native decoder is tried.
				options.inJustDecodeBounds = true;
				
				Bitmap originalImage = null;
				BitmapFactory.decodeFile(imageFile.getPath(), options);
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;
				
				
				if(imageWidth == 0 || imageHeight == 0)
				{
					// Spec could not be retrieved using Android. Lets's try to use the "hand made" decoder
					
					int[] dimensions = new int[2];
					pixels = NativeUtils.getRawData(imageFile.getPath(), dimensions, (int)THUMB_WIDTH, (int)THUMB_HEIGHT);
					imageWidth = dimensions[0];
					imageHeight = dimensions[1];
				}

				float newWidth = 0;
				float newHeight = 0;

				// Both branches scale the longer side to 150: a 600x400 image gets ratio 0.25 and
				// a 150x100 thumbnail.
				if (imageWidth >= imageHeight) {
					float max = Math.min(THUMB_WIDTH,
							THUMB_HEIGHT);
					float ratio = max / imageWidth;
					newWidth = ratio * imageWidth;
					newHeight = ratio * imageHeight;
				} else {
					float max = Math.min(THUMB_WIDTH,
							THUMB_HEIGHT);
					float ratio = max / imageHeight;
					newWidth = ratio * imageWidth;
					newHeight = ratio * imageHeight;
				}

				// The sample size is the inverse ratio, rounded and lowered to an even number: 600
				// wide gives 4, while 450 wide gives round(3) = 3, lowered to 2.
				int scaleFactor = Math.round(1f / (newWidth / imageWidth));
				if(scaleFactor % 2 != 0)
					scaleFactor--;				
				
				options = new BitmapFactory.Options();
				options.inSampleSize = scaleFactor;
				
				if(pixels == null) // no raw decoding was needed - decode the Bitmap the standard way
				{
					originalImage = BitmapFactory.decodeFile(imageFile.getPath(), options);
				}
				else
				{
					originalImage = NDFThumbsAdapter.cymkToRgbBitmap(pixels, (int)imageWidth, (int)imageHeight);
				}
				
				// A null bitmap despite a known size triggers a retry with the native decoder.
				if(originalImage == null && imageWidth > 0)
				{
					// decodeFile returned a null Bitmap. Let's try to decode it using the "hand made" decoder 
					int[] dimensions = new int[2];
					pixels = NativeUtils.getRawData(imageFile.getPath(), dimensions, (int)THUMB_WIDTH, (int)THUMB_HEIGHT);
					imageWidth = dimensions[0];
					imageHeight = dimensions[1];
					originalImage = NDFThumbsAdapter.cymkToRgbBitmap(pixels, (int)imageWidth, (int)imageHeight);
				}
				
				if(originalImage == null)
				{
					// Could not decode bitmap
					fileOut.close();
					thumbFile.delete();
					continue;
				}

				Bitmap scaledThumb = Bitmap.createScaledBitmap(originalImage
						, Math.round(newWidth), Math.round(newHeight), false);
				
				if(scaledThumb == null)
				{
					// Could not scale bitmap
					fileOut.close();
					thumbFile.delete();
					continue;
				}
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				scaledThumb.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.writeTo(fileOut);
				
				originalImage.recycle();
				
				// createScaledBitmap may hand back the source itself, which was already recycled
				// above, hence the identity check.
				if(scaledThumb != originalImage && !scaledThumb.isRecycled())
					scaledThumb.recycle();

			} catch (Exception e) {
				// Catching inside the loop means one unreadable image does not stop the rest.
				Log.e(TAG, "createThumbs Exception", e);
			}
			finally
			{
				try {
					if(fileOut != null)
						fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Extracts every entry of toExtract under unzipLocation, which must end with a path separator
	 * because entry names are appended to it directly; without one, every entry resolves beside
	 * the folder and is skipped. Any exception stops the whole extraction and is only printed.
	 */
	public static void unzip(File toExtract, String unzipLocation) {
		FileInputStream fileIn;
		ZipInputStream zipIn;
		ZipEntry zipIntr;

		try {
			byte[] buffer = new byte[16 * 1024];
			int size = 0;
			File bo = new File(unzipLocation);
			if (!bo.exists()) {
				bo.mkdir();
			}
			File baseDir = new File(unzipLocation);
			fileIn = new FileInputStream(toExtract);
			zipIn = new ZipInputStream(fileIn);
			zipIntr = zipIn.getNextEntry();
			while (zipIntr != null) {
				String entryName = zipIntr.getName();
				File toWrite = new File(unzipLocation + entryName);
				// Entries whose canonical path leaves baseDir, such as ../x.png, are logged and
				// skipped.
				if (!isInsideFolder(baseDir, toWrite)) {
					Log.w(TAG, "unzip skipping entry outside extraction folder: " + entryName);
					zipIn.closeEntry();
					zipIntr = zipIn.getNextEntry();
					continue;
				}
				if (zipIntr.isDirectory()) {
					toWrite.mkdirs();
					zipIn.closeEntry();
					zipIntr = zipIn.getNextEntry();
					continue;
				}
				String mioPath = toWrite.getParent();
				if (mioPath != null) {
					bo = new File(mioPath);
					if (!bo.exists()) {
						bo.mkdirs();
					}
				}
				FileOutputStream fileOut = new FileOutputStream(toWrite);
				while ((size = zipIn.read(buffer, 0, 1024)) > -1) {
					fileOut.write(buffer, 0, size);
				}

				fileOut.close();
				zipIn.closeEntry();
				// The next entry is fetched before the thumbnail work, so the continue statements
				// inside that block move on instead of repeating this entry.
				zipIntr = zipIn.getNextEntry();
				if (toWrite.getName().endsWith(".png")) {
					// An entry Images/a.png gets Images/a_thumb.png in the same folder.
					String thumbFileName = entryName.substring(0,
							entryName.length() - 4) + "_thumb.png";
					File thumbFile = new File(unzipLocation
							+ thumbFileName);
					FileInputStream fileIn2 = new FileInputStream(toWrite);
					FileOutputStream fileOut2 = new FileOutputStream(thumbFile);
					Bitmap originalImage = BitmapFactory.decodeStream(fileIn2);
					if (originalImage == null) {
						// Could not decode bitmap
						fileOut2.close();
						fileIn2.close();
						thumbFile.delete();
						continue;
					}

					float newWidth = 0;
					float newHeight = 0;

					// The longer side is set to its bound: 400x300 becomes 200x150 and 300x600
					// becomes 75x150.
					if (originalImage.getWidth() >= originalImage.getHeight()) {
						float max = THUMB_WIDTH;
						float ratio = max / originalImage.getWidth();
						newWidth = max;
						newHeight = ratio * originalImage.getHeight();
					} else {
						float max = THUMB_HEIGHT;
						float ratio = max / originalImage.getHeight();
						newWidth = ratio * originalImage.getWidth();
						newHeight = max;
					}

					Bitmap scaledThumb = Bitmap.createScaledBitmap(originalImage
							, Math.round(newWidth), Math.round(newHeight), false);
					
					
					if(scaledThumb == null)
					{
						// Could not scale bitmap
						fileOut2.close();
						thumbFile.delete();
						continue;
					}
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					scaledThumb.compress(Bitmap.CompressFormat.PNG, 100, bos);
					bos.writeTo(fileOut2);
					
					originalImage.recycle();
					
					if(scaledThumb != originalImage && !scaledThumb.isRecycled())
						scaledThumb.recycle();

										
					fileOut2.flush();
					fileOut2.close();
					fileIn2.close();
				}
			}
			zipIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, with .. and symbolic links resolved, and appends a separator so a
	 * sibling such as /a/bc is not taken as being inside /a/b.
	 */
	private static boolean isInsideFolder(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

}
