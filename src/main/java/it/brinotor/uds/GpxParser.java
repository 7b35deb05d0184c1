/*
 * Converts map items to and from GPX-style XML: markers, geo-tagged photos, routes and tracks.
 * Each import method hands a string to a SAX parser with an anonymous handler. The handler gathers
 * element text into a buffer that is cleared at every start tag, copies leaf values onto a new
 * item, and the method then returns null when required values such as the uuid are missing. The
 * export methods write the matching elements by hand or with an XmlSerializer, so the element
 * names and enum ordinals have to stay in step between each import and export pair. Photos and
 * tracks also carry file contents as Base64 text, and the decoded bytes are written under the
 * application's photo and app paths.
 */
package it.brinotor.uds;

import android.util.Log;
import android.util.Xml;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.WayPoint;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.utils.ISO8601DateParser;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

public class GpxParser {
    /**
     * Log tag shared by every method and the anonymous handlers below.
     */
    protected final static String TAG = GpxParser.class.getSimpleName();

    /**
     * All members are static, so the class is never instantiated.
     */
    private GpxParser() {
    }

    /**
     * Parses a single waypoint document into a GeoIcon. It returns null when no non-empty uuid was
     * read, or when the markerType and itemType extras do not name a standard marker. SAX failures
     * propagate to the caller as the declared exceptions.
     */
    public static GeoItems importMarker(String str) throws ParserConfigurationException, SAXException, IOException {
        final StringBuilder contentBuffer = new StringBuilder();
        // The placeholder starts at 0,0, and its name and description stay empty unless matching
        // elements overwrite them.
        GeoItems item = new GeoIcon(0, 0, -1, R.drawable.icon_, "", "");
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(str));
        // The handler cannot capture item, because item is reassigned to null after parsing, so it
        // works through this final alias to the same object.
        final GeoItems items = item;
        DefaultHandler2 handler = new DefaultHandler2() {
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // Coordinates come from the wpt attributes as integers. A value such as "45.5"
                // makes Integer.valueOf throw, which is caught and logged. Any coordinate not yet
                // parsed stays 0, and setXY still runs with whatever was read.
                if (localName.equals("wpt")) {
                    int x = 0, y = 0;
                    try {
                        x = Integer.valueOf(attributes.getValue("lat"));
                        y = Integer.valueOf(attributes.getValue("lon"));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error parsing coords");
                    }
                    items.setXY(x, y);
                }
                // Clearing here means that, at a leaf element's end tag, the buffer holds only
                // that element's text.
                contentBuffer.delete(0, contentBuffer.length());
            }

            public void characters(char[] ch, int start, int length) throws SAXException {
                // SAX may split one text node over several calls, so chunks are appended rather
                // than assigned.
                contentBuffer.append(String.copyValueOf(ch, start, length));
            }

            // Only leaf elements are read, so the handler ignores which parent they sit in. A
            // later element with the same name overwrites the earlier value.
            public void endElement(String uri, String localName, String name) throws SAXException {
                if (localName != null) {
                    String value = contentBuffer.toString();
                    if (localName.equals("ele")) {
                        items.setExtras("ele", value);
                    } else if (localName.equals("time")) {
                        items.setExtras("time", value);
                        ((GeoIcon) items).setDate(ISOToTimestamp(value));
                    } else if (localName.equals("name")) {
                        items.setName(value);
                    } else if (localName.equals("desc")) {
                        items.setExtras("desc", value);
                    } else if (localName.equals("uuid")) {
                        items.setUuid(value);
                    } else if (localName.equals("itemType")) {
                        items.setExtras("itemType", value);
                    } else if (localName.equals("iconType")) {
                        items.setExtras("iconType", value);
                    } else if (localName.equals("markerType")) {
                        items.setExtras("markerType", value);
                    } else if (localName.equals("guid")) {
                        items.setExtras("guid", value);
                    }
                }
            }
        };

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        parser.parse(is, handler);

        // A document without a uuid element leaves the uuid empty, and such input is rejected.
        if (item.getUuid().equals("") == true)
            item = null;
        else { // ensure read ok
            try {
                // The extras are read back as text and must parse as integers. Anything else
                // throws NumberFormatException, which the catch turns into a null result.
                int markerType = Integer.parseInt(item.getExtras("markerType"));
                // Only MarkerType.StandardMarker (ordinal 0) is accepted, so waypoint markers
                // written with ordinal 1 are rejected here.
                if (markerType != MarkerType.StandardMarker.ordinal())
                    item = null;
                else {
                    // The item type must equal ITEMTYPE_MARKER's ordinal, 3, which is the value
                    // exportMarker writes.
                    int itemType = Integer.parseInt(item.getExtras("itemType"));
                    if (itemType != ItemType.ITEMTYPE_MARKER.ordinal())
                        item = null;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                item = null;
            }
        }

        return item;
    }

    /**
     * Parses a photoItem document back into a GeoPhoto and writes the embedded image to the photos
     * directory as two files, the full-size name and a "_small.jpg" copy. It returns null when no
     * uuid was read.
     */
    public static GeoItems importGeoPhoto(String str) throws ParserConfigurationException, SAXException, IOException {
        final StringBuilder contentBuffer = new StringBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(str));

        GeoPhoto item = new GeoPhoto(0, 0, -1, R.drawable.camera_black_, "", "", "", "");
        // Final alias so the handler can reach the photo, since item itself is reassigned after
        // parsing.
        final GeoPhoto photo = item;

        DefaultHandler2 handler = new DefaultHandler2() {
            // Set by photoFileName and used by photoFile, so the photoFileName element must come
            // first in the document.
            File tmpPhotoFileName;
            // Modification time in milliseconds from mod_date. It stays 0 when that element is
            // absent, and then file times are left unchanged.
            long mod;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                if (localName.equals("photoItem")) {
                    int x, y;
                    // Unlike importMarker, a non-integer lat or lon is not caught here, so the
                    // NumberFormatException ends the parse and leaves this method.
                    x = new Integer(attributes.getValue("lat"));
                    y = new Integer(attributes.getValue("lon"));
                    double altitude = 0;
                    try {
                        // A missing or malformed alt attribute is swallowed, and the altitude
                        // stays 0.
                        altitude = Double.valueOf(attributes.getValue("alt"));
                    } catch (Exception e) {
                    }
                    photo.setAltitude(altitude);
                    photo.setXY(x, y);
                }
                // Reset at every start tag so a leaf's end tag sees only its own text.
                contentBuffer.delete(0, contentBuffer.length());
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                contentBuffer.append(String.copyValueOf(ch, start, length));
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                if (localName != null) {
                    String value = contentBuffer.toString();
                    if (localName.equals("ele")) {
                        photo.setExtras("ele", value);
                    } else if (localName.equals("creation_date")) {
                        photo.setExtras("creationDate", value);
                        // An unparseable date gives -1. The integer division below then yields a
                        // mod date of 0, because -1 / 1000 truncates toward zero.
                        long modDate = ISOToTimestamp(value);
                        photo.setDate(modDate);
                        // The mod date is kept in seconds, as exportPhoto reads getModDate.
                        photo.setModDate((int) (modDate / 1000));
                    } else if (localName.equals("mod_date")) {
                        Log.e(TAG, "mod_date " + value);
                        // Kept in a handler field rather than on the photo, because it is applied
                        // only to the files written when photoFile is reached.
                        mod = ISOToTimestamp(value);
                    } else if (localName.equals("name")) {
                        photo.setName(value);
                    } else if (localName.equals("desc")) {
                        photo.setExtras("desc", value);
                    } else if (localName.equals("uuid")) {
                        photo.setUuid(value);
                    } else if (localName.equals("guid")) {
                        photo.setExtras("guid", value);
                    } else if (localName.equals("photoFileName")) {
                        // The name must be a single plain file name, so the file created below
                        // stays directly inside the photos directory.
                        if (!isPlainFileName(value)) {
                            throw new SAXException("Invalid photo file name: " + value);
                        }
                        tmpPhotoFileName = new File(ApplicationCommonPaths.photosPath, value);
                    } else if (localName.equals("photoFile")) {
                        FileOutputStream fos = null, fos2 = null;
                        // The name must contain a dot. Text before the first dot becomes the base
                        // path, so "IMG_4.jpg" gives photosPath/IMG_4, and the ".jpg" and
                        // "_small.jpg" suffixes are added back by exportPhoto.
                        String filename = tmpPhotoFileName.getName();
                        int index = filename.indexOf(".");
                        filename = filename.substring(0, index);
                        String path = tmpPhotoFileName.getParent().concat("/").concat(filename);
                        photo.setExtras("photoPath", path);
                        photo.setPhotoPath(path);
                        Log.e(TAG, "filename " + path);
                        try {
                            fos = new FileOutputStream(tmpPhotoFileName);
                            // The same decoded bytes are written to both the full-size file and
                            // the small file, because the document carries only one image.
                            byte[] bos = Base64.decode(value);
                            fos.write(bos);
                            String filename2 = filename.concat("_small.jpg");
                            File file2 = new File(ApplicationCommonPaths.photosPath, filename2);
                            fos2 = new FileOutputStream(file2);
                            fos2.write(bos);
                            //set last modified date
                            if (mod > 0) {
                                tmpPhotoFileName.setLastModified(mod);
                                file2.setLastModified(mod);
                            }
                        } catch (Base64DecoderException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Both streams are closed here whether or not the writes succeeded.
                            if (fos != null)
                                StreamUtils.close(fos);
                            if (fos2 != null)
                                StreamUtils.close(fos2);
                        }
                    }
                }
            }
        };

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        parser.parse(is, handler);

        // A photo without a uuid is discarded, even after its image files were written.
        if (item.getUuid().equals("") == true)
            item = null;

        return item;
    }

    /**
     * Writes one photo as a GPX file with a photoItem extension under external storage in tmpXML,
     * named after the current time in milliseconds. It returns the file, or null when the photo or
     * uuid is missing or any step fails.
     */
    public static File exportPhoto(GeoPhoto photo) {
        File file = null;
        String uuid = photo != null ? photo.getUuid() : null;
        if (photo != null & uuid != null && !uuid.equals("")) {
            try {
                File pn = new File(BrinotorApplication.getAppConfig().getExternalStorage());
                File dir = new File(pn, "tmpXML");
                // The directory is created on first use. A failure here surfaces when the
                // FileWriter below cannot open the file, and the outer catch then turns it into a
                // null result.
                if (!dir.exists())
                    dir.mkdirs();
                file = new File(dir, ((Long) System.currentTimeMillis()).toString() + ".xml");
                BufferedWriter xml = new BufferedWriter(new FileWriter(file));
                xml.write("<?xml version=\"1.0\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">\n\t");
                xml.write("<extensions>");
                xml.write("<photoItem lat=\"" + photo.getX() + "\" lon=\"" + photo.getY() + "\" alt=\"" + photo.getAltitude() + "\" >\n\t\t");
                // A missing or non-numeric ele extra is written as 0.
                int ele = parseToInt(photo.getExtras("ele"), 0);
                xml.write("<ele>" + ele + "</ele>\n\t\t");
                // getModDate holds seconds, so it is widened to long before multiplying by 1000.
                // An int product such as 3,000,000 * 1000 would overflow.
                Date d = new Date((long) photo.getModDate() * 1000);
                // The photo path has no extension; the full-size and small file names are formed
                // by appending ".jpg" and "_small.jpg".
                String filename = photo.getPhotoPath();
                String filename2 = filename.concat("_small.jpg");
                filename = filename.concat(".jpg");
                File f = new File(filename);
                // File.lastModified returns 0 for a missing file, so the mod_date written below
                // would then be the epoch. importGeoPhoto skips dates that are not positive.
                long time = f.lastModified();
                Date dc = new Date(time);
                String date = ISO8601DateParser.toString(d);
                xml.write("<creation_date>" + date + "</creation_date>\n\t\t");
                date = ISO8601DateParser.toString(dc);
                xml.write("<mod_date>" + date + "</mod_date>\n\t\t");
                // The name is XML-escaped because it is free text. The uuid and numbers are
                // written as they are.
                xml.write("<name>" + StringEscapeUtils.escapeXml(photo.getName()) + "</name>\n\t\t");
                xml.write("<photoItemList />\n\t\t");
                xml.write("<uuid>" + uuid + "</uuid>\n\t\t");
                //photo files
                File photoFile = new File(filename);
                File photo2File = new File(filename2);
                xml.write("<photoFileName>" + StringEscapeUtils.escapeXml(photoFile.getName()) + "</photoFileName>\n\t\t");
                xml.write("<smallPhotoFileName>" + StringEscapeUtils.escapeXml(photo2File.getName()) + "</smallPhotoFileName>\n\t\t");
                // The Base64 image goes in a CDATA section so the parser passes it through as one
                // text value for photoFile.
                xml.write("<photoFile><![CDATA[");
                //files
                FileInputStream in = null;
                try {
                    // Only the small image is embedded, and importGeoPhoto writes these bytes back
                    // as both files.
                    File photo3File = new File(filename2);
                    in = new FileInputStream(photo3File);
                    // 3000 is a multiple of three, so every full chunk encodes to Base64 with no
                    // padding characters, and consecutive chunks join into one valid stream.
                    byte[] tempBytes = new byte[3000];
                    int len = in.read(tempBytes);
                    while (len > 0) {
                        String photoBase64 = Base64.encode(tempBytes, 0, len, Base64.ALPHABET, true);
                        xml.write(photoBase64);
                        len = in.read(tempBytes);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing or unreadable small image aborts the whole export with null.
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (in != null)
                        StreamUtils.close(in);
                }
                xml.write("]]></photoFile>\n\t\t");

                xml.write("</photoItem>\n\t</extensions>\n</gpx>");
                xml.flush();
                xml.close();
            } catch (Exception e) {
                file = null;
            }
        }
        return file;
    }

    /**
     * Builds a GPX waypoint document for a marker, in the layout importMarker reads back. It
     * returns null for a null item or a missing or empty uuid.
     */
    public static String exportMarker(GeoItems icon) {
        if (icon != null && icon.getUuid() != null && icon.getUuid().equals("") == false) {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">\n\t");
            xml.append("<wpt lat=\"" + icon.getX() + "\" lon=\"" + icon.getY() + "\">\n\t\t");
            int ele = parseToInt(icon.getExtras("ele"), 0);
            xml.append("<ele>" + ele + "</ele>\n\t\t");
            Date d;
            // A GeoIcon's own timestamp, already in milliseconds, is preferred. -1 means unset,
            // and then the mod date in seconds is scaled to milliseconds.
            if (icon instanceof GeoIcon && ((GeoIcon) icon).getTimestamp() != -1)
                d = new Date(((GeoIcon) icon).getTimestamp());
            else
                d = new Date(((long) icon.getModDate()) * 1000);
            String date = ISO8601DateParser.toString(d);
            xml.append("<time>" + date + "</time>\n\t\t");
            xml.append("<name>" + StringEscapeUtils.escapeXml(icon.getName()) + "</name>\n\t\t");
            // The desc extra is escaped before writing. StringEscapeUtils.escapeXml returns null
            // for null, so a missing desc is written as the text "null".
            xml.append("<desc>" + StringEscapeUtils.escapeXml(icon.getExtras("desc")) + "</desc>\n\t\t");
            xml.append("<extensions>\n\t\t\t");
            xml.append("<uuid>" + icon.getUuid() + "</uuid>\n\t\t\t");
            // The item type is always written as ITEMTYPE_MARKER (3), whatever the stored extra
            // says.
            xml.append("<itemType>" + ItemType.ITEMTYPE_MARKER.ordinal() + "</itemType>\n\t\t\t");
            xml.append("<iconType>" + parseToInt(icon.getExtras("iconType"), 0) + "</iconType>\n\t\t\t");
            // markerType falls back to 0, StandardMarker, which is the only value importMarker
            // accepts.
            xml.append("<markerType>" + parseToInt(icon.getExtras("markerType"), 0) + "</markerType>\n\t\t\t");
            // guid is forced through parseToInt, so a non-integer guid is written as 0.
            xml.append("<guid>" + parseToInt(icon.getExtras("guid"), 0) + "</guid>\n\t\t");
            xml.append("</extensions>\n\t</wpt>\n</gpx>");
            return xml.toString();
        }
        return null;
    }

    /**
     * Rebuilds a Route and its WayPoints from an rte document. Route-level fields are taken only
     * before the first rtept, and each finished rtept is appended in document order. It returns
     * null when no route uuid was read.
     */
    public static Route importRoute(String str) throws ParserConfigurationException, SAXException, IOException {
        StringBuilder contentBuffer = new StringBuilder();
        Route route = new Route(-1);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();

        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(str));

        // Final copies captured by the handler. route itself is later reassigned to null and so
        // cannot be captured.
        final StringBuilder contentBufferFinal = contentBuffer;
        final Route route1 = route;
        DefaultHandler handler = new DefaultHandler() {
            // Set at the first rtept and never cleared, so every element after it is treated as
            // waypoint data. This is why exportRoute writes the route's name and extensions before
            // any point.
            private boolean isWayPoint = false;
            // Points are numbered from 1 in the order their rtept elements appear.
            private int pointNo = 0;
            private WayPoint point;

            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

                if (localName.equals("rtept")) {
                    isWayPoint = true;
                    pointNo += 1;
                    int x = 0, y = 0;
                    try {
                        // Non-integer coordinates are logged and leave the remaining values at 0,
                        // as in importMarker.
                        x = Integer.valueOf(attributes.getValue("lat"));
                        y = Integer.valueOf(attributes.getValue("lon"));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error parsing coordinates");
                    }
                    point = new WayPoint(x, y, -1, pointNo);
                }
                contentBufferFinal.delete(0, contentBufferFinal.length());
            }

            public void characters(char[] ch, int start, int length) throws SAXException {
                contentBufferFinal.append(String.copyValueOf(ch, start, length));
            }

            public void endElement(String uri, String localName, String name) throws SAXException {
                if (localName != null) {
                    String value = contentBufferFinal.toString();
                    if (localName.equals("rtept")) {
                        // The point is added only at its closing tag, after all of its child
                        // elements have been read into it.
                        route1.addPoint(point, null);
                    }
                    if (!isWayPoint) {
                        if (localName.equals("name")) {
                            route1.setName(value);
                        } else if (localName.equals("lat")) {
                            // Route coordinates arrive as separate lat and lon elements, so each
                            // updates one axis and keeps the other. These are not caught, so a
                            // non-integer value ends the parse with NumberFormatException.
                            route1.setXY(Integer.parseInt(value), route1.getY());
                        } else if (localName.equals("lon")) {
                            route1.setXY(route1.getX(), Integer.parseInt(value));
                        } else if (localName.equals("uuid")) {
                            route1.setUuid(value);
                        } else if (localName.equals("itemType")) {
                            route1.setExtras("itemType", value);
                        } else if (localName.equals("totalDistance")) {
                            //total distance is not read back
                        } else if (localName.equals("ele")) {
                            route1.setExtras("ele", value);
                        } else if (localName.equals("time")) {
                            route1.setExtras("time", value);
                        }
                    } else {
                        if (localName.equals("ele")) {
                            point.setExtras("ele", value);
                        } else if (localName.equals("time")) {
                            point.setExtras("time", value);
                        } else if (localName.equals("name")) {
                            /* Name is ignored. */
                        } else if (localName.equals("desc")) {
                            point.setExtras("desc", value);
                        } else if (localName.equals("uuid")) {
                            point.setUuid(value);
                        } else if (localName.equals("itemType")) {
                            point.setExtras("itemType", value);
                        } else if (localName.equals("iconType")) {
                            point.setExtras("iconType", value);
                        } else if (localName.equals("markerType")) {
                            point.setExtras("markerType", value);
                        } else if (localName.equals("guid")) {
                            point.setExtras("guid", value);
                        }
                    }
                }
            }
        };

        parser.parse(is, handler);

        // A route with no uuid element is rejected. Otherwise the editing and temp flags are
        // cleared on the imported route.
        if (route.getUuid().equals("") == true)
            route = null;
        else {
            route.editing = false;
            route.temp = false;
        }

        return route;
    }

    /**
     * Serialises a route and its points in the order importRoute expects. It returns null when the
     * route or its uuid is missing, or when any single point has an empty uuid.
     */
    public static String exportRoute(Route route) {
        if (route != null && route.getUuid() != null && route.getUuid().equals("") == false) {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">\n\t");
            xml.append("<rte>\n\t\t");
            xml.append("<name>" + StringEscapeUtils.escapeXml(route.getName()) + "</name>\n\t\t");
            xml.append("<extensions>\n\t\t\t");
            xml.append("<lat>" + route.getX() + "</lat>\n\t\t\t");
            xml.append("<lon>" + route.getY() + "</lon>\n\t\t\t");
            xml.append("<uuid>" + route.getUuid() + "</uuid>\n\t\t\t");
            xml.append("<itemType>" + ItemType.ITEMTYPE_ROUTE.ordinal() + "</itemType>\n\t\t\t");
            // The distance is rounded to a whole number for output. importRoute does not read it
            // back.
            long dist = Math.round(route.calculateTotalDistance());
            xml.append("<totalDistance>" + dist + "</totalDistance>\n\t\t\t");
            xml.append("<ele>" + parseToInt(route.getExtras("ele"), 0) + "</ele>\n\t\t\t");
            Date d = new Date(((long) route.getModDate()) * 1000);
            String date = ISO8601DateParser.toString(d);
            xml.append("<time>" + date + "</time>\n\t\t");
            xml.append("</extensions>\n\t");
            Vector<WayPoint> points = route.getPoints();
            for (WayPoint point : points) {
                // One point without a uuid abandons the whole export, not just that point.
                if (point.getUuid().equals(""))
                    return null;


                xml.append("<rtept lat=\"" + point.getX() + "\" lon=\"" + point.getY() + "\">\n\t\t\t");
                xml.append("<ele>" + parseToInt(point.getExtras("ele"), 0) + "</ele>\n\t\t\t");
                Date dPoint = new Date(((long) point.getModDate()) * 1000);
                String dateWp = ISO8601DateParser.toString(dPoint);
                xml.append("<time>" + dateWp + "</time>\n\t\t\t");
                // escapeXml returns null for a null name, so both null and empty names take the
                // generated fallback.
                String name = StringEscapeUtils.escapeXml(point.getName());
                if (name == null || name.equals("")) {
                    // The fallback joins the route name, "wp" and a two-digit point number. For
                    // example, route "Lake" and point 3 give "Lakewp03".
                    name = StringEscapeUtils.escapeXml(route.getName()) + "wp" + generateProgNum(point.getNo());
                }
                xml.append("<name>" + name + "</name>\n\t\t\t");
                xml.append("<desc>" + StringEscapeUtils.escapeXml(point.getExtras("desc")) + "</desc>\n\t\t\t");
                xml.append("<extensions>\n\t\t\t\t");
                xml.append("<uuid>" + point.getUuid() + "</uuid>\n\t\t\t\t");

                // Missing extras default to a marker item type (3), icon type 6 and the WPMarker
                // marker type (1).
                int itemType = parseToInt(point.getExtras("itemType"), ItemType.ITEMTYPE_MARKER.ordinal());
                xml.append("<itemType>" + itemType + "</itemType>\n\t\t\t\t");
                int iconType = parseToInt(point.getExtras("iconType"), 6);
                xml.append("<iconType>" + iconType + "</iconType>\n\t\t\t\t");
                int markerType = parseToInt(point.getExtras("markerType"), MarkerType.WPMarker.ordinal());
                xml.append("<markerType>" + markerType + "</markerType>\n\t\t\t\t");
                xml.append("<guid>" + parseToInt(point.getExtras("guid"), 0) + "</guid>\n\t\t");
                xml.append("</extensions>\n\t</rtept>\n\t");
            }
            xml.append("</rte>\n</gpx>");

            return xml.toString();
        }
        return null;
    }

    /**
     * Reads a track document holding Base64 track and segment files, writes them under the app
     * path named by the uuid, and opens the result as a Track. It returns null if any of name,
     * uuid, time, trkFile or segFile is missing, the uuid is not a plain file name, or the Track
     * cannot be created.
     */
    public static TrackItem importTrack(String str) throws ParserConfigurationException, SAXException, IOException {
        final StringBuilder contentBuffer = new StringBuilder();
        // A mutable holder, because the anonymous handler can only capture final locals yet must
        // hand several values back.
        final TrackDataContainer tData = new TrackDataContainer();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(str));

        DefaultHandler2 handler = new DefaultHandler2() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // Clearing on every start tag keeps each leaf's text separate, including the large
                // CDATA payloads.
                Log.d(TAG, "startElement()" + localName);
                contentBuffer.delete(0, contentBuffer.length());
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                contentBuffer.append(String.copyValueOf(ch, start, length));
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                Log.i(TAG, "endElement: " + localName + ": " + contentBuffer.toString());
                if (localName != null) {
                    String value = contentBuffer.toString();
                    if (localName.equals("trackFileName")) {
                        tData.trackFileName = value;
                    } else if (localName.equals("name")) {
                        tData.trackName = value;
                    } else if (localName.equals("uuid")) {
                        tData.trackUuid = value;
                    } else if (localName.equals("time")) {
                        tData.trackModified = value;
                    } else if (localName.equals("trkFile")) {
                        try {
                            // trim removes whitespace around the Base64 text. A decode failure
                            // leaves trackData null, which later rejects the import.
                            tData.trackData = Base64.decode(value.trim());
                        } catch (Base64DecoderException e) {
                            e.printStackTrace();
                        }
                    } else if (localName.equals("segFile")) {
                        try {
                            tData.trackSegData = Base64.decode(value.trim());
                        } catch (Base64DecoderException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        parser.parse(is, handler);

        final TrackItem t;
        if (tData.trackName != null && tData.trackUuid != null && tData.trackModified != null && tData.trackData != null && tData.trackSegData != null) {
            tData.trackUuid = tData.trackUuid.trim();
            // The trimmed uuid becomes a file name, so it must be a single plain name to keep both
            // files directly inside appPath.
            if (!isPlainFileName(tData.trackUuid)) {
                return null;
            }
            String trackPath = ApplicationCommonPaths.appPath + "/";
            File trackFile = new File(trackPath + tData.trackUuid.trim());
            // The segment file is the track file name with a "seg" prefix in the same directory,
            // matching what exportTrack reads.
            File trackSegFile = new File(trackPath + "seg" + tData.trackUuid.trim());

            OutputStream outTrack = null;
            OutputStream outSeg = null;
            try {
                outTrack = new BufferedOutputStream(new FileOutputStream(trackFile));
                outTrack.write(tData.trackData);

                outSeg = new BufferedOutputStream(new FileOutputStream(trackSegFile));
                outSeg.write(tData.trackSegData);
            } finally {
                if (outTrack != null)
                    outTrack.close();
                if (outSeg != null)
                    outSeg.close();
            }

            try {
                Track track = new Track(trackFile.getAbsolutePath());
                t = new TrackItem(track);
                t.setName(tData.trackName);
                t.setUuid(tData.trackUuid);
                // A copy of the loaded track is also saved under the same path with ".dat"
                // appended.
                track.saveTrackAs(trackFile.getAbsolutePath().concat(".dat"));
                t.temp = false;
                t.editing = false;
            } catch (Track.TrackCreateException e) {
                return null;
            }
        } else { // ensure read ok
            t = null;
        }

        return t;
    }

    /**
     * Serialises a track to GPX with its time range, uuid and Base64 copies of its track and
     * segment files. It returns null when either file cannot be opened or read, and it wraps any
     * other failure in a RuntimeException.
     */
    public static String exportTrack(TrackItem track) throws ParserConfigurationException {
        // create a start- and endpoint
        TrackPoint r1 = new TrackPoint(0, 0, 0, 0);
        // getFirstAndLast fills these two points in place, and only their times are used below.
        TrackPoint r2 = new TrackPoint(0, 0, 0, 0);
        track.getTrack().getFirstAndLast(r1, r2);

        XmlSerializer xml = null;
        xml = Xml.newSerializer();
        StringWriter writer = new StringWriter(STRING_BUFFER_SIZE);
        try {
            xml.setOutput(writer);
            xml.startDocument(null, null);
            // Indentation must be set after startDocument and before the first tag for it to take
            // effect.
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xml.setPrefix("", "http://www.topografix.com/GPX/1/1");
            xml.startTag("http://www.topografix.com/GPX/1/1", "gpx");
            xml.startTag(null, "trk");
            xml.startTag(null, "name");
            xml.text(track.getName());
            xml.endTag(null, "name");
            xml.startTag(null, "extensions");
            // modification time tag
            long time = track.getModDate();
            // getModDate is in seconds and held in a long here, so multiplying by 1000 cannot
            // overflow.
            Date d = new Date(time * 1000);
            String date = ISO8601DateParser.toString(d);
            xml.startTag(null, "time");
            xml.text(date);
            xml.endTag(null, "time");
            // start time tag
            long millis = r1.getTime();
            // Track point times are already milliseconds and are passed to Date unchanged.
            d = new Date(millis);
            date = ISO8601DateParser.toString(d);
            xml.startTag(null, "startTrackTime");
            xml.text(date);
            xml.endTag(null, "startTrackTime");
            // end time tag
            millis = r2.getTime();
            d = new Date(millis);
            date = ISO8601DateParser.toString(d);
            xml.startTag(null, "endTrackTime");
            xml.text(date);
            xml.endTag(null, "endTrackTime");
            // start altitude
            xml.startTag(null, "startAltitude");
            // Both altitudes are always written as 0.
            xml.text(Integer.toString(0));
            xml.endTag(null, "startAltitude");
            // end altitude
            xml.startTag(null, "endAltitude");
            xml.text(Integer.toString(0));
            xml.endTag(null, "endAltitude");
            // uuid
            xml.startTag(null, "uuid");
            xml.text(track.getUuid());
            xml.endTag(null, "uuid");
            // trkFileName
            xml.startTag(null, "trkFileName");
            xml.text(new File(track.getTrack().getFilename()).getName());
            xml.endTag(null, "trkFileName");
            // trkFile
            xml.startTag(null, "trkFile");
            FileInputStream in = null;
            try {
                File trackFile = new File(track.getTrack().getFilename());
                in = new FileInputStream(trackFile);
                // The buffer is sized to the file's full length, so the whole file is encoded as a
                // single Base64 string.
                byte[] tempBytes = new byte[(int) trackFile.length()];
                in.read(tempBytes);
                String trackStr64 = Base64.encode(tempBytes);

                // CDATA keeps the Base64 text in one block for the trkFile element that
                // importTrack decodes.
                xml.cdsect(trackStr64);
                xml.endTag(null, "trkFile");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (in != null)
                    StreamUtils.close(in);
            }
            // segFileName
            xml.startTag(null, "segFileName");
            xml.text("seg" + new File(track.getTrack().getFilename()).getName());
            xml.endTag(null, "segFileName");
            // segFile
            try {
                File trackFile = new File(track.getTrack().getFilename());
                // The segment file sits next to the track file with a "seg" prefix, the same
                // naming importTrack uses when it writes both files.
                File segFile = new File(trackFile.getParent(), "seg" + trackFile.getName());
                in = new FileInputStream(segFile);
                byte[] tempBytes = new byte[(int) segFile.length()];
                in.read(tempBytes);
                String segStr64 = Base64.encode(tempBytes);

                xml.startTag(null, "segFile");
                xml.cdsect(segStr64);
                xml.endTag(null, "segFile");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (in != null)
                    StreamUtils.close(in);
            }

            xml.endTag(null, "extensions");
            xml.endTag(null, "trk");
            xml.endTag("http://www.topografix.com/GPX/1/1", "gpx");
            xml.endDocument();
            // Returned only when both files were embedded and every tag was closed.
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initial capacity of the StringWriter above, which grows as the Base64 payloads are appended.
     */
    private static final int STRING_BUFFER_SIZE = 200;

    /**
     * Ordinals are written to and compared in the XML as integers (0, 1, 2), so reordering these
     * constants changes the values in exported files and breaks reading older ones.
     */
    public enum MarkerType {
        StandardMarker, WPMarker, CompoundMarker
    }

    /**
     * Stored by ordinal as well. ITEMTYPE_MARKER is 3 and ITEMTYPE_ROUTE is 4 in the documents, so
     * new constants must only be appended.
     */
    public enum ItemType {
        ITEMTYPE_BASE, ITEMTYPE_MEDIAPHOTO, ITEMTYPE_MEDIAVIDEO, ITEMTYPE_MARKER, ITEMTYPE_ROUTE, ITEMTYPE_TRACK,
        ITEMTYPE_GEOSTANDARD, ITEMTYPE_GEOTC, ITEMTYPE_GEOPPHOTO, ITEMTYPE_TEMP, ITEMTYPE_ARTICLE, ITEMTYPE_BUOY
    }

    /**
     * Filled field by field as elements end, and checked for nulls after parsing to decide whether
     * the import succeeded.
     */
    private static class TrackDataContainer {
        String trackFileName;
        String trackName;
        String trackUuid;
        String trackModified;
        byte[] trackData;
        byte[] trackSegData;
    }

    /**
     * Returns the parsed value, or the default for null or non-integer text. For example, "12"
     * gives 12, while "abc" and "4.0" give the default.
     */
    private static int parseToInt(String str, int defaultVal) {
        try {
            defaultVal = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return defaultVal;
    }

    /**
     * Converts ISO 8601 text to epoch milliseconds, with -1 standing for unparseable input.
     */
    private static long ISOToTimestamp(String str) {
        long temps = -1;
        Date date;
        try {
            date = ISO8601DateParser.parse(str);
        } catch (ParseException e) {
            return temps;
        }
        temps = date.getTime();
        return temps;
    }

    /**
     * Accepts a non-empty name with no forward or back slash that is not "." or "..", and that
     * File reports unchanged as its own name. For example, "a.jpg" passes, while "../a.jpg" and
     * "." fail.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
    }

    /**
     * Pads single digits with a leading zero, so 7 gives "07" and 12 gives "12".
     */
    private static String generateProgNum(int x) {
        return "" + (x < 10 ? "0" + x : x);
    }
}
