package it.brinotor.common;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringEscapeUtils;

public class RouteExport {

	// Exported route Style
	private static final String MARKERICON = "kmz_wp_icon.png";
	private static final String NAVIONICSLOGO = "kmz_brinotor_logo.png";	// logo Brinotor
	/**
	 * KML colors are aabbggrr, so CC is the alpha and the last six digits are blue, green and red.
	 */
	private static final String ROUTELINECOLOR = "CC14F000"; // ABGR notation

	/**
	 * Method for route export in to a kmz file.
	 *
	 * @param route positions of the route
	 * @param infoRoute distance and angle of each leg
	 *  to show on the layout
	 * @param totalDistance total length of the route
	 *  to show on the layout
	 *
	 * @return String that rappresent file's path
	 *
	 * @throws IOException
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 */

	public static String routeExportKmz(Vector<WayPoint> route, Vector<String> infoRoute, String totalDistance) throws IOException,NullPointerException, IllegalArgumentException, IndexOutOfBoundsException {

		// Each export overwrites the same file name, so a new export replaces the previous route.
		String pathKmz = ApplicationCommonPaths.kmzPath + "/route.kmz";
		// creazione del file kmz
		File routeKmz = new File(pathKmz);
		// se esiste lo cancello e lo ricreo
		if (routeKmz.exists()) {
			// The file is removed first so the archive starts empty rather than appending to old
			// content.
			routeKmz.delete();
		}
		File kmzFile = routeKmz;
		kmzFile.createNewFile();
		ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(kmzFile));
		// Closing this writer at the end also closes zipFile and the underlying file stream.
		PrintWriter zipWriter = new PrintWriter(zipFile);

		// logo Brinotor
		ZipEntry navLogoEntry = new ZipEntry(NAVIONICSLOGO);
		// creo la path ed il file per il logoBrinotor
		File navLogoF = new File(ApplicationCommonPaths.iconPath + "/" + NAVIONICSLOGO);
		// creo la path ed il file per l'icona del marker
		File markerLogoF = new File(ApplicationCommonPaths.iconPath + "/" + MARKERICON);
		InputStream navLogoStream = new FileInputStream(navLogoF);
		// available() is taken as the whole file length, and a single read is expected to fill the
		// buffer.
		int size = navLogoStream.available();
		byte[] data = new byte[size];
		navLogoStream.read(data, 0, size);
		navLogoStream.close();
		// The logo and marker entries are stored under the same names that the href elements in
		// the styles refer to, so they resolve inside the archive.
		zipFile.putNextEntry(navLogoEntry);
		zipFile.write(data);

		// icon marker
		InputStream markerLogoStream = new FileInputStream(markerLogoF);
		size = markerLogoStream.available();
		data = new byte[size];
		markerLogoStream.read(data, 0, size);
		markerLogoStream.close();
		zipFile.putNextEntry(new ZipEntry(MARKERICON));
		zipFile.write(data);

		// doc.kml is first written to disk beside the kmz and then copied into the archive as its
		// last entry.
		String kmlPath = ApplicationCommonPaths.kmzPath + "/doc.kml";

		// *****HEADER STRING*****
		String begin = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
					"	<Document>\n" +
					"		<open>0</open>\n" +
					"		<ScreenOverlay>\n" +
					"			<name>Navionics</name>\n" +
					"			<Icon>\n" +
					"				<href>" + NAVIONICSLOGO + "</href>\n" +
					"			</Icon>\n" +
					"			<overlayXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />\n" +
					"			<screenXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />\n" +
					"			<rotationXY yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />\n" +
					"			<size yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />\n" +
					"		</ScreenOverlay>";
		String body = "";
		String end = "\n	</Document>\n" +
					"</kml>";
		// points stays empty, so each coordinate line is only the longitude, latitude and
		// altitude.
		String points = "";

		// *****STYLE*****
		// Station Style
		body += getStyle("MarkerStyle", MARKERICON);
		// Route part Style
		body += getStyleC("RouteStyle", ROUTELINECOLOR);

		// *****ROUTE*****
		// Route STRING
		String routePointsString = "				";
		// Waypoint numbering starts at 1 and matches the "WP n" placemark names.
		int count = 1;
		// infoRoute holds two entries per leg, distance at index 2k and angle at 2k+1 for leg k
		// counted from zero, so a route of n waypoints needs 2(n-1) entries. For example, with
		// five waypoints, waypoint 3 reads its incoming leg from indices 2 and 3 and its outgoing
		// leg from indices 4 and 5.
		for (WayPoint wayPoint : route){
			String latitudine = NavManager.mMtoLatLong(wayPoint.getPoint()).getLatitude() + "";
			String longitudine = NavManager.mMtoLatLong(wayPoint.getPoint()).getLongitude() + "";
			// KML coordinates are ordered longitude, latitude, altitude, and the altitude is
			// always 0 here. The same string feeds both this waypoint's Point and the route
			// LineString.
			String tempPointStr = points + longitudine + "," + latitudine + ",0\n";//lon, lat, alt
			routePointsString += tempPointStr;
			String wpToWpString = "\n		<table style=\"width: 200; margin: 8px 0\" border=\"0\">";
			String wpToWpNameString = "WP " + count + " to WP " + (count+1);
			String wpToWpDistance = "";
			String wpToWpAngle = "";
			// The first waypoint shows only its outgoing leg. This branch is tested before the
			// last-waypoint branch, so a one-point route still reads indices 0 and 1 and needs two
			// entries.
			if (count==1) {
				wpToWpDistance = infoRoute.elementAt((count-1)*2);
				wpToWpAngle = infoRoute.elementAt((count-1)*2+1);
				wpToWpString += getRouteWPtoWPDecription(wpToWpNameString, wpToWpDistance, wpToWpAngle);
				wpToWpString += "\n		</table>";
			} else if (count==route.size()) {
				wpToWpDistance = infoRoute.elementAt((count-2)*2);
				wpToWpAngle = infoRoute.elementAt((count-2)*2+1);
				wpToWpNameString = "WP " + (count-1) + " to WP " + count;
				wpToWpString += getRouteWPtoWPDecription(wpToWpNameString, wpToWpDistance, wpToWpAngle);
				wpToWpString += "\n		</table>";
			} else {
				wpToWpDistance = infoRoute.elementAt((count-2)*2);
				wpToWpAngle = infoRoute.elementAt((count-2)*2+1);
				wpToWpNameString = "WP " + (count-1) + " to WP " + count;
				wpToWpString += getRouteWPtoWPDecription(wpToWpNameString, wpToWpDistance, wpToWpAngle);
				wpToWpDistance = infoRoute.elementAt((count-1)*2);
				wpToWpAngle = infoRoute.elementAt((count-1)*2+1);
				wpToWpNameString = "WP " + count + " to WP " + (count+1);
				wpToWpString += getRouteWPtoWPDecription(wpToWpNameString, wpToWpDistance, wpToWpAngle);
				wpToWpString += "\n		</table>";
			}
			// The description goes inside CDATA as HTML and is not escaped. Only the name passes
			// through escapeXml.
			body += getPlacemark("WP " + count, "MarkerStyle", wpToWpString, tempPointStr);
			count++;
		}
		// getTrackPlacemarkBegin leaves the coordinates element open. The points and
		// getTrackPlacemarkEnd must follow in this order to produce valid KML.
		body += getTrackPlacemarkBegin("Route", "RouteStyle", getRouteDescription(totalDistance));
		body += routePointsString;
		body += getTrackPlacemarkEnd();

		String kmlRoute = begin + body + end;

		// Creo il file
		File existingKml = new File(kmlPath);
		// Any earlier doc.kml is removed before the new one is written.
		if (existingKml.exists()) {
			existingKml.delete();
		}
		FileWriter outFile = new FileWriter(kmlPath);
		PrintWriter out = new PrintWriter(outFile);
		// println adds a trailing newline after the closing kml tag.
		out.println(kmlRoute);
		out.close();
		zipFile.putNextEntry(new ZipEntry("doc.kml"));
		File kmlFile = new File(kmlPath);
		InputStream kmlStream = new FileInputStream(kmlFile);
		int total = kmlStream.available();
		byte[] buf = new byte[total];
		kmlStream.read(buf, 0, total);
		kmlStream.close();
		zipFile.write(buf);
		// This closes only the doc.kml entry. The earlier entries were closed implicitly by each
		// following putNextEntry.
		zipFile.closeEntry();
		zipWriter.close();
		if (zipWriter.checkError()) {
			throw new IOException("Unable to close the kmz archive");
		}

		return pathKmz;
	}

	/**
	 * Method that fill 'Style' in the file .kml, style with only iconStyle
	 *
	 * @param String styleID as string ID of 'Style'
	 * @param String iconFileName file's name that will be the icon in the current 'Style'
	 *
	 * @return String myStyle that rappresent the 'Style' element
	 */

	private static String getStyle(String styleID, String iconFileName){
		// The hotSpot at 0.5, 0.5 centres the icon on the point.
		String myStyle = "\n		<Style id=\"" + styleID + "\">\n" +
				"			<IconStyle>\n" +
				"				<Icon>\n" +
				"					<href>" + iconFileName + "</href>\n" +
				"				</Icon>\n" +
				"				<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n" +
				"			</IconStyle>\n" +
				"		</Style>";
		return myStyle;
	}

	/**
	 * Method that fill 'Style' in the file .kml, style with only LineStyle
	 *
	 * @param String styleID as string ID of 'Style'
	 * @param String LineColor a color in ABGR format
	 *
	 * @return String myStyle that rappresent the 'Style' element
	 */

	private static String getStyleC(String styleID, String lineColor){
		// The line width of 6.0 applies to every route drawn with this style.
		String myStyle = "\n		<Style id=\"" + styleID + "\">\n" +
				"			<LineStyle>\n" +
				"				<width>6.0</width>\n" +
				"				<color>" + lineColor + "</color>\n" +
				"			</LineStyle>\n" +
				"		</Style>";
		return myStyle;
	}

	/**
	 * Method that fill the placemark in the file .kml
	 *
	 * @param String name as string 'nameTag' of placemark
	 * @param String styleURL name reference to the current placemark
	 * @param String description description
	 * @param String pointCoord coordinates of current point
	 *
	 * @return String myPlacemark that rappresent a single point
	 */

	private static String getPlacemark(String name, String styleURL, String description, String pointCoord){
		// The styleUrl value gets a "#" prefix because it refers to a Style id inside the same
		// document.
		String myPlacemark ="\n		<Placemark>\n" +
					"			<styleUrl>#" + styleURL + "</styleUrl>\n" +
					"			<name>" + StringEscapeUtils.escapeXml(name) + "</name>\n" +
					"			<description>\n" +
					"				<![CDATA[\n" +
					"				<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>\n" +
					"				" + description +
					"</div>]]>\n" +
					"			</description>\n" +
					"			<Point>\n" +
					"				<coordinates>" + pointCoord + "</coordinates>\n" +
					"			</Point>\n" +
					"		</Placemark>";
		return myPlacemark;
	}

	/**
	 * Method that fill the placemark from the route description
	 *
	 * @param String wpToWpNameString name of the point to point
	 * @param String wpToWpDistance distance of the point to point
	 * @param String wpToWpAngle angle of the point to point
	 *
	 * @return String toReturn single point to point description
	 */

	private static String getRouteWPtoWPDecription(String wpToWpNameString, String wpToWpDistance, String wpToWpAngle){
		// The distance and angle strings are inserted as given, and a degree sign is appended
		// after the angle.
		String toReturn = "\n" +
			"		<tr>\n" +
			"			<td COLSPAN=\"2\"><hr></td>\n" +
			"		</tr>\n" +
			"		<tr>\n" +
			"			<td style=\"font-weight: bold;\" COLSPAN=\"2\" ALIGN=center>" + wpToWpNameString + "</td>\n" +
			"		</tr>\n" +
			"		<tr>\n" +
			"			<td COLSPAN=\"2\"><hr></td>\n" +
			"		</tr>\n" +
			"		<tr>\n" +
			"			<td style=\"font-weight: bold; width: 130px;\">Length:</td>\n" +
			"			<td ALIGN=right>" + wpToWpDistance + "</td>\n" +
			"		</tr>\n" +
			"		<tr>\n" +
			"			<td style=\"font-weight: bold; width: 130px;\">Angle:</td>\n" +
			"			<td ALIGN=right>" + wpToWpAngle + "&#186; </td>\n" +
			"		</tr>";
		return toReturn;
	}

	/**
	 * Method that fill the at the beginning section of the route's placemark in the file .kml
	 *
	 * @param String name as string 'nameTag' of the route
	 * @param String styleURL name reference to the route placemark
	 * @param String description route full description as HMTL formatted string
	 *
	 * @return String myPlacemarkBegin that rappresent the beginning section fo the route's placemark
	 */

	private static String getTrackPlacemarkBegin(String name, String styleURL, String description){
		// The route name is escaped, and the description is placed raw inside CDATA.
		String myPlacemarkBegin = "\n		<Placemark>\n" +
					"			<styleUrl>#" + styleURL + "</styleUrl>\n" +
					"			<name>" + StringEscapeUtils.escapeXml(name) + "</name>\n" +
					"			<Snippet>View Info</Snippet>\n" +
					"			<description>\n" +
					"				<![CDATA[\n" +
					"				<div xmlns=\"http://www.opengis.net/kml/2.2\" style=\"font-size: 11px; min-height: 10px; min-width: 10px\" ALIGN=center>\n" +
					"				" + description +
					"</div>]]>\n" +
					"			</description>\n" +
					"			<LineString>\n" +
					"				<tesselate>1</tesselate>\n" +
					"				<altitudeMode>clampToGround</altitudeMode>\n" +
					"				<coordinates>" +
					"";
		return myPlacemarkBegin;
	}

	/**
	 * Method that fill the full description of the route from total lenght
	 *
	 * @param String totLength as string total lenght of the route
	 *
	 * @return String myRouteDescription that rappresent the full description of the route
	 */

	private static String getRouteDescription(String totLength){
		// totLength is inserted without escaping, inside the CDATA section of the route placemark.
		String myRouteDescription = "\n" +
				"<table style=\"width: 200; margin: 8px 0\" border=\"0\">\n" +
				"		<tr>\n" +
				"			<td style=\"font-weight: bold; width: 130px;\">Total Length:</td>\n" +
				"			<td ALIGN=right>" + totLength + "</td>\n" +
				"		</tr>\n" +
				"		<tr>\n" +
				"	</table>";
		return myRouteDescription;
	}

	/**
	 * Method that fill the at the end section of the route's placemark in the file .kml
	 *
	 * @return String myPlacemarkEnd that rappresent the end section fo the route's placemark
	 */

	private static String getTrackPlacemarkEnd() {
		String myPlacemarkEnd = "\n				</coordinates>\n" +
		"			</LineString>\n" +
		"		</Placemark>";
		return myPlacemarkEnd;
	}

}
