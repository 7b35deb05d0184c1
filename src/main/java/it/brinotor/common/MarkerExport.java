/*
 * Packs one map marker into a KMZ archive at kmzPath/marker.kmz and returns that path.
 * markerExportKmz writes zip entries in a fixed order: the logo image, then either the
 * photo-marker icon plus a reduced photo or the plain marker icon, and last doc.kml. The KML text
 * is built from the private string builders: an opening with a top-left screen overlay, a style
 * naming the chosen icon, and one placemark whose description is HTML inside CDATA. The KML goes
 * to kmzPath/doc.kml on disk and is then copied into the archive.
 */
package it.brinotor.common;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringEscapeUtils;

public class MarkerExport {

	private static String PHOTOMARKERICON = "kmz_photowp_icon.png";

	private static final String MARKERICON = "kmz_wp_icon.png";
	private static final String NAVIONICSLOGO = "kmz_brinotor_logo.png";
	
	/**
	 * A non-null pathPhoto requires g to be a GeoPhoto, because its description is read through a
	 * cast. pathPhoto is the photo path without the "_small.jpg" suffix, which is added when the
	 * file is read.
	 */
	public static String markerExportKmz(GeoIcon g, String pathPhoto, String comment) throws IOException, NullPointerException, IllegalArgumentException, IndexOutOfBoundsException{
		String pathKmz = ApplicationCommonPaths.kmzPath+"/marker.kmz";

		File k = new File(pathKmz);
		if(k.exists())k.delete();
		File kmzFile = k;
		kmzFile.createNewFile();

		ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(kmzFile));

		// Closing this writer at the end closes the underlying zip stream, which finishes the
		// archive.
		PrintWriter zipWriter = new PrintWriter(zipFile);

		ZipEntry navLogo = new ZipEntry(NAVIONICSLOGO);
		File navLogoF = new File(ApplicationCommonPaths.iconPath+"/"+NAVIONICSLOGO);
		InputStream logoStream = new FileInputStream(navLogoF);
		int size = logoStream.available();
		byte[] data = new byte[size];
		logoStream.read(data, 0, size);
		logoStream.close();
		// Each putNextEntry ends the previous entry, so entries follow the order of these calls.
		// The image entry names must match the href values in the KML.
		zipFile.putNextEntry(navLogo);
		zipFile.write(data);

		String path = ApplicationCommonPaths.kmzPath+"/doc.kml";
		
		String latitudine = ""+NavManager.mMtoLatLong(g.getPoint()).getLatitude();
		String longitudine = ""+NavManager.mMtoLatLong(g.getPoint()).getLongitude();

		// KML expects longitude first, then latitude, then altitude, e.g. "9.2,45.4,0".
		String tempPointStr =  longitudine + "," + latitudine + ",0\n";
		String begin =  getKmlFileBegin();
		String body = "";
		String end = getKmlFileEnd();
		String photoDesc;
		String myPhoto = "nophoto";
		String myPhotoComment = "";
		if(pathPhoto!=null) {
			photoDesc = StringEscapeUtils.escapeXml(((GeoPhoto)g).getDescr());
			myPhotoComment = 	photoDesc+"<br>";
			// Keeps only the last "/"-separated segment, so "/photos/my boat" gives
			// "my_boat_small.jpg". If pathPhoto has no segment, tmp stays null and the replace
			// call throws NullPointerException.
			StringTokenizer st = new StringTokenizer(pathPhoto,"/");
			String tmp=null;
			while(st.hasMoreElements()) {
				tmp = st.nextToken();
			}
			myPhoto = tmp.replace(' ', '_')+"_small.jpg";
			body = body + getStyle("MarkerStyle",PHOTOMARKERICON);
			File markerLogoF = new File(ApplicationCommonPaths.iconPath+"/"+PHOTOMARKERICON);
			InputStream markerIconStream = new FileInputStream(markerLogoF);
			size = markerIconStream.available();
			data = new byte[size];
			markerIconStream.read(data, 0, size);
			markerIconStream.close();

			zipFile.putNextEntry(new ZipEntry(PHOTOMARKERICON));
			zipFile.write(data);

			// The reduced photo is read from beside the original. Its archive entry uses the
			// flattened name so the img src in the description resolves inside the KMZ.
			File markerLogoF1 = new File(pathPhoto+"_small.jpg");

			InputStream photoStream = new FileInputStream(markerLogoF1);

			size = photoStream.available();
			data = new byte[size];

			photoStream.read(data, 0, size);
			photoStream.close();

			zipFile.putNextEntry(new ZipEntry(myPhoto));
			zipFile.write(data);

		} else {
			body = body + getStyle("MarkerStyle",MARKERICON);

			File markerLogoF = new File(ApplicationCommonPaths.iconPath+"/"+MARKERICON);

			InputStream markerIconStream = new FileInputStream(markerLogoF);

			size = markerIconStream.available();
			data = new byte[size];

			markerIconStream.read(data, 0, size);
			markerIconStream.close();

			zipFile.putNextEntry(new ZipEntry(MARKERICON));
			zipFile.write(data);
		}



		String date = g.getDate(true);
		// The "Date : " label is appended to the photo description, which is empty without a
		// photo, so the date value follows it directly.
		body = body+getPlacemark(g.getName(), "MarkerStyle", getPlacemarkImageDescription(myPhoto, myPhotoComment+"Date : ",date,comment), tempPointStr);

		String all = begin+body+end;


		File tmp = new File(path);

		if(tmp.exists()) tmp.delete();


		FileWriter outFile = new FileWriter(path);
		PrintWriter out = new PrintWriter(outFile);
		out.println(all);
		out.close();

		zipFile.putNextEntry(new ZipEntry("doc.kml"));

		File kmlF = new File(path);
		InputStream kmlStream = new FileInputStream(kmlF);

		int total = kmlStream.available();
		byte[] buf = new byte[total];
		kmlStream.read(buf, 0, total);

		kmlStream.close();
		zipFile.write(buf);

		zipFile.closeEntry();
		zipWriter.close();
		// Errors the PrintWriter recorded, including any from closing the zip, surface as an
		// IOException instead of a returned path.
		if (zipWriter.checkError()) {
			throw new IOException("Unable to close the kmz archive");
		}
		return pathKmz;
	}

	private static String getKmlFileEnd() {
		String myKmlFileEnd = "\n\t</Document>\n</kml>";
		return myKmlFileEnd;
	}

	private static String getKmlFileBegin() {
		// The overlay pins the logo's top-left corner to the screen's top-left (fractions 0,1),
		// and a size of 0,0 keeps the image's own size. Document and kml stay open for
		// getKmlFileEnd to close.
		String myKmlFileBegin = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n"+
		"\t<Document>\n"+
		"\t\t<open>0</open>\n"+

		"\t\t<ScreenOverlay>\n"+
		"\t\t\t<name>Navionics</name>\n"+
		"\t\t\t<Icon>\n"+
		"\t\t\t\t<href>"+NAVIONICSLOGO+"</href>\n"+
		"\t\t\t</Icon>\n"+
		"\t\t\t<overlayXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />\n"+
		"\t\t\t<screenXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />\n"+
		"\t\t\t<rotationXY yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />\n"+
		"\t\t\t<size yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />\n"+
		"\t\t</ScreenOverlay>";

		return myKmlFileBegin;
	}

	/**
	 * The hotSpot at 0.5,0.5 centres the icon on the point. styleID must match the styleUrl given
	 * to getPlacemark, which prefixes it with "#".
	 */
	private static String getStyle(String styleID, String iconFileName) {
		String myStyle = "\n\t\t<Style id=\""+styleID+"\">"+
		"\n\t\t\t<IconStyle>"+
		"\n\t\t\t\t<Icon>"+
		"\n\t\t\t\t\t<href>"+iconFileName+"</href>"+
		"\n\t\t\t\t</Icon>"+
		"\n\t\t\t\t<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>"+
		"\n\t\t\t</IconStyle>"+
		"\n\t\t</Style>";


		return myStyle;
	}

	/**
	 * Only name is XML-escaped here; description goes into the CDATA as given, so callers must
	 * prepare it.
	 */
	private static String getPlacemark(String name, String styleURL, String description, String pointCoord) {
		String myPlacemark = "\n\t\t<Placemark>"+
		"\n\t\t\t<styleUrl>#"+styleURL+"</styleUrl>"+
		"\n\t\t\t<name>"+ StringEscapeUtils.escapeXml(name)+"</name>"+
		"\n\t\t\t<description>"+
		"\n\t\t\t\t<![CDATA["+
		"\n\t\t\t\t<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>"+
		"\n\t\t\t\t"+description+
		"</div>]]>"+
		"\n\t\t\t</description>"+
		"\n\t\t\t<Point>"+
		"\n\t\t\t\t<coordinates>"+pointCoord+"</coordinates>"+
		"\n\t\t\t</Point>"+
		"\n\t\t</Placemark>";

		return myPlacemark;
	}

	/**
	 * Without a photo, the label is escaped and bolded, the date follows, and comment is ignored.
	 * With a photo, the result replaces the indentation prefix with a 200px table: an image row,
	 * then a centred row with the description and date, then comment inserted raw (null becomes
	 * empty).
	 */
	private static String getPlacemarkImageDescription(String photoName,
			String placemarkDescription, String placemarkDate,String comment) {
		String myPlacemarkImageDescription = "\n\t\t\t\t\t";

		if(photoName.equals("nophoto")) {

			myPlacemarkImageDescription+="<b>"+ StringEscapeUtils.escapeXml(placemarkDescription)+"</b>"+placemarkDate;

		} else {
			comment = (comment==null?"":comment);
			myPlacemarkImageDescription = "<table style=\"width: 200px; margin: 8px 0\" border=\"0\"><tr><td><img src=\""+photoName.replace(' ', '_')+"\" style=\"width: 200px\" /></td></tr><tr><td ALIGN=center><b>"+placemarkDescription+"</b> "+placemarkDate+"</td></tr>"+comment+"</table>";
		}

		return myPlacemarkImageDescription;
	}

}
