package it.brinotor.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;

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

import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;

public class TrackExport {
	
	private static String TRACKLINECOLOR="CC1400FF";
	private static String PHOTOMARKERICON = "kmz_photowp_icon.png";
	private static String STARTICON = "kmz_start_icon.png";
	private static String ENDICON = "kmz_end_icon.png";
	private static String NAVIONICSLOGO = "kmz_brinotor_logo.png";
	private static String PAUSEDTRACKLINECOLOR = "CC14F0FF";
	private static String PAUSEDTRACKLINEWIDTH = "3.0";
	
	/**
	 * Same as the full overload with no TrackItem, so no ski data is gathered.
	 */
	public static String trackExport(Context ctx, TrackPoint trackPointStart, TrackPoint trackPointEnd, Vector<TrackSegment> points, String dateStart, String name,String dateEnd, Vector<GeoPhoto> photo, String distanceStringTMP,String avrgSpeedStringTMP,String maxSpeedStringTMP , String totalTimeStringTMP) throws IOException, NullPointerException, IllegalArgumentException, IndexOutOfBoundsException {
		return trackExport(ctx, trackPointStart, trackPointEnd, points, dateStart, name, dateEnd, photo, distanceStringTMP, avrgSpeedStringTMP, maxSpeedStringTMP , totalTimeStringTMP,  null);
	}
	
	/**
	 * Builds track.kmz in kmzPath with the logo, the start and end icons, an optional photo icon,
	 * each photo's "_small.jpg" and doc.kml, and returns its path. The icons must exist in
	 * iconPath and each photo file must exist, otherwise the exception from opening it is thrown
	 * out of this method.
	 */
	public static String trackExport(Context ctx, TrackPoint trackPointStart, TrackPoint trackPointEnd, Vector<TrackSegment> points, String dateStart, String name,String dateEnd, Vector<GeoPhoto> photo, String distanceStringTMP,String avrgSpeedStringTMP,String maxSpeedStringTMP , String totalTimeStringTMP, TrackItem trackItem) throws IOException, NullPointerException, IllegalArgumentException, IndexOutOfBoundsException {
		Intent outGeneralInfos = new Intent();
		if (trackItem != null) {
			// The SkiTrack constructor is used only to fill outGeneralInfos; those extras are read
			// only in the ski statistics block below, which is switched off.
			new SkiTrack(trackItem, outGeneralInfos, null);
		}
		//percorsi
		String pathKmz=ApplicationCommonPaths.kmzPath+"/track.kmz";
		//apri il file kmz in un output stream
		File kmzFile = new File(pathKmz);
		
		if(kmzFile.exists()){
			kmzFile.delete();
		}
		
		kmzFile.createNewFile();
		ZipOutputStream zipFile=new ZipOutputStream(new FileOutputStream(kmzFile));
		//è uno stream di caratteri
		PrintWriter zipWriter=new PrintWriter(zipFile);
		
		//inserisci il logo brinotor nel file kmz
		ZipEntry navLogo=new ZipEntry(NAVIONICSLOGO);//crea ZipEntry che raproesnta il file da aggiungere
		File navLogoF= new File(ApplicationCommonPaths.iconPath+"/"+NAVIONICSLOGO);
		File startIconF= new File(ApplicationCommonPaths.iconPath+"/"+STARTICON);
		File endIconF= new File(ApplicationCommonPaths.iconPath+"/"+ENDICON);
		
		
		//definisci il buffer che verà letto + scritto nello zip
		byte[] data;
		//INSERISCO IL LOGO BRINOTOR
		InputStream navLogoStream=new FileInputStream(navLogoF);
		// available() is used as the whole file length and a single read() fills the buffer; the
		// same pattern repeats for every icon, photo and the kml file.
		int size=navLogoStream.available();
		data = new byte[size];
		navLogoStream.read(data,0, size);
		navLogoStream.close();

		
		
		//Scrivi il logo
		zipFile.putNextEntry(navLogo);
		zipFile.write(data);

		
		//INSERISCO L'ICONA DI PARTENZA NELLO ZIP
		InputStream startIconStream=new FileInputStream(startIconF);
		size=startIconStream.available();
		data= new byte[size];
		startIconStream.read(data,0, size);
		startIconStream.close();
		
		//Scrivi l'icona P
		zipFile.putNextEntry(new ZipEntry(STARTICON));
		zipFile.write(data);
		
		//INSERISCO L'ICONA DI ARRIVO NELLO ZIP
		InputStream endIconStream=new FileInputStream(endIconF);
		size=endIconStream.available();
		data= new byte[size];
		endIconStream.read(data,0, size);
		endIconStream.close();
		
		//Scrivi l'icona A
		zipFile.putNextEntry(new ZipEntry(ENDICON));
		zipFile.write(data);
		
		//percorsi
		final String path = ApplicationCommonPaths.kmzPath+"/doc.kml";
		
		//modello del file da scrivere, avente al suo interno l'inizio comune a tutti
		//i file kml
		String begin="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
		"\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">"+
		"\n\t<Document>"+
		"\n\t\t<open>0</open>" +
		"\n\t\t<ScreenOverlay>" +
		"\n\t\t\t<name>Navionics</name>" +
		"\n\t\t\t<Icon>" +
		"\n\t\t\t\t<href>"+NAVIONICSLOGO+"</href>" +
		"\n\t\t\t</Icon>" +
		"\n\t\t\t<overlayXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />" +
		"\n\t\t\t<screenXY x=\"0\" y=\"1\" xunits=\"fraction\" yunits=\"fraction\" />" +
		"\n\t\t\t<rotationXY yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />" +
		"\n\t\t\t<size yunits=\"fraction\" xunits=\"fraction\" y=\"0\" x=\"0\" />" +
		"\n\t\t</ScreenOverlay>";
		
		
		//NEL CORPO del kml ci sono i PLACEMARK rappresentati dalle foto, e i vari poligoni
		//quelli vengono aggiunti man mano che si scrive il file kml, a seconda di 
		//quello che è presente sulla traccia
		String body="";
		
		//modello del file: significa che hanno al suo interno la fine comune a tutti i 
		//file kml
		String end="\n\t</Document>"+
		"\n</kml>";

		
		/*insieme alla traccia scrivi nel file kml la partenza
		 * e la fine
		 */
		Location locStart = NavManager.mMtoLatLong(new Point(trackPointStart.getX(), trackPointStart.getY()));
		// KML coordinates are written longitude first, then latitude, then altitude 0, which is
		// the order KML requires.
		String strStart=locStart.getLongitude() + ","+ locStart.getLatitude() + "," + 0;
		Location locEnd = NavManager.mMtoLatLong(new Point(trackPointEnd.getX(), trackPointEnd.getY()));
		String strEnd = locEnd.getLongitude() + ","+ locEnd.getLatitude() + "," + 0;
		
		// Define track proprieties
		String trackProprieties=
		"\n\t\t<Style id=\"TrackStyle\">"+
		"\n\t\t\t<LineStyle>"+
		"\n\t\t\t\t<width>6.0</width>"+
		"\n\t\t\t\t<color>" +
				TRACKLINECOLOR +
		"</color>"+
		"\n\t\t\t</LineStyle>"+
		"\n\t\t</Style>";
		String trackStartIcon="\n\t\t<Style id=\"StartStyle\">"+
		"\n\t\t\t<IconStyle>"+
		"\n\t\t\t\t<Icon>"+
		"\n\t\t\t\t\t<href>"+STARTICON+"</href>"+
		"\n\t\t\t\t</Icon>"+
		"\n\t\t\t\t<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>"+
		"\n\t\t\t</IconStyle>"+
		"\n\t\t</Style>";
		
		String trackEndIcon="\n\t\t<Style id=\"EndStyle\">"+
		"\n\t\t\t<IconStyle>"+
		"\n\t\t\t\t<Icon>"+
		"\n\t\t\t\t\t<href>"+ENDICON+"</href>"+
		"\n\t\t\t\t</Icon>"+
		"\n\t\t\t\t<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>"+
		"\n\t\t\t</IconStyle>"+
		"\n\t\t</Style>";
		body+=trackProprieties+trackStartIcon+trackEndIcon;
		
		//per ogni punto tipo fotografia, devo definire lo stile con cui verrà rappresentata
		if((photo!=null) && (photo.size()>0)){
			String placemarkStyle="\n\t\t<Style id=\"MarkerStyle\">"+
			"\n\t\t\t<IconStyle>"+
			"\n\t\t\t\t<Icon>"+
			"\n\t\t\t\t\t<href>"+PHOTOMARKERICON+"</href>"+
			"\n\t\t\t\t</Icon>"+
			"\n\t\t\t\t<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>"+
			"\n\t\t\t</IconStyle>"+
			"\n\t\t</Style>";
			body+=placemarkStyle;
		
			//INSERISCO IL PIN DELLE FOTO NELLO ZIP
			File photoIconF= new File(ApplicationCommonPaths.iconPath+"/"+PHOTOMARKERICON);
			
			InputStream photoIconStream=new FileInputStream(photoIconF);
			size=photoIconStream.available();
			data= new byte[size];
			photoIconStream.read(data,0, size);
			photoIconStream.close();

		
			
			//Scrivi il pin delle foto
			zipFile.putNextEntry(new ZipEntry(PHOTOMARKERICON));
			zipFile.write(data);

		}
		
		// The pause style is defined only when there is more than one segment; a single segment
		// track gets only TrackStyle.
		if (points.size()>1) {
			String pauseStyle=" \n\t\t<Style id=\"PauseTrackStyle\">"+
							"\n\t\t\t<LineStyle>"+
							"\n\t\t\t\t<width>"+PAUSEDTRACKLINEWIDTH+"</width>"+
							"\n\t\t\t\t<color>"+
									PAUSEDTRACKLINECOLOR+
							"</color>"+
							"\n\t\t\t</LineStyle>"+
							"\n\t\t</Style>";
			
			body+=pauseStyle;
		}
		
		//inserisci il placemark della partenza
		String placemarkStart="\n\t\t<Placemark>"+
		"\n\t\t\t<styleUrl>#StartStyle</styleUrl>"+
		"\n\t\t\t<name>Start</name>"+
		"\n\t\t\t<description>"+
		"\n\t\t\t\t<![CDATA["+
		"\n\t\t\t\t<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>"+
		"\n\t\t\t\t"+ctx.getString(R.string.alert_start_time)+" :"+dateStart+"</div>]]>"+
		"\n\t\t\t</description>"+
		"\n\t\t\t<Point>"+
		"\n\t\t\t\t<coordinates>" +
				strStart+
		"</coordinates>"+
		"\n\t\t\t</Point>"+
		"\n\t\t</Placemark>";

		//inserisci il placemark della arrivo
		String placemarkEnd="\n\t\t<Placemark>"+
		"\n\t\t\t<styleUrl>#EndStyle</styleUrl>"+
		"\n\t\t\t<name>End</name>"+
		"\n\t\t\t<description>"+
		"\n\t\t\t\t<![CDATA["+
		"\n\t\t\t\t<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>"+
		"\n\t\t\t\t" +ctx.getString(R.string.alert_end_time)+" :"+dateEnd+"</div>]]>"+
		"\n\t\t\t</description>"+
		"\n\t\t\t<Point>"+
		"\n\t\t\t\t<coordinates>" +
				strEnd+
		"</coordinates>"+
		"\n\t\t\t</Point>"+
		"\n\t\t</Placemark>";		


		body+=placemarkStart+placemarkEnd;
		
		
		//una foto con questo nome viene descritta solo con la data, senza immagine
		String myPhoto="nophoto";
		String phLines="";


		
		//per ogni punto tipo foto devo scrivere un placemark nel file kml

		if(photo!=null){
			for (GeoPhoto p : photo) {
				
				//sposta le immagini della traccia nello zip
				File photoF= new File(p.getPhotoPath()+"_small.jpg");
				
				InputStream photoStream=new FileInputStream(photoF);
				size=photoStream.available();
				data= new byte[size];
				photoStream.read(data,0, size);
				//chiudo lo stream
				photoStream.close();

				//scrivo la foto come nel path del kml
				zipFile.putNextEntry(new ZipEntry(p.getName().replace(' ', '_') + "_small.jpg"));
				zipFile.write(data);
				//ottieni la coordinata della foto 
				String latitudine=""+NavManager.mMtoLatLong(p.getPoint()).getLatitude();
				String longitudine=""+NavManager.mMtoLatLong(p.getPoint()).getLongitude();
				String coordinate=longitudine+","+latitudine+","+0+"\n";

				String imageDescr="\n\t\t\t\t\t";
				// A photo named exactly "nophoto" gets only its date in the balloon, while its
				// "_small.jpg" file is still read and added to the archive.
				if(p.getName().equals(myPhoto)){
					imageDescr +="<b>Date </b>"+p.getDate(true);

				}else{

					imageDescr += "<table style=\"width: 200px; margin: 8px 0\" border=\"0\">\n" + 
							"\t\t\t\t\t\t<tr>\n" + 
							"\t\t\t\t\t\t\t<td><img src=\""+p.getName().replace(' ', '_')+"_small.jpg\" style=\"width: 200px\" /></td>\n" + 
							"\t\t\t\t\t\t</tr>\n" + 
							"\t\t\t\t\t\t<tr>\n" + 
							"\t\t\t\t\t\t\t<td ALIGN=center><b>Date </b> "+p.getDate(true)+"</td>\n" + 
							"\t\t\t\t\t\t</tr>\n" + 
							"\t\t\t\t\t</table>\n" + 
							"\t\t\t\t\t\t";
				}
				phLines = "\n\t\t<Placemark>"+
				"\n\t\t\t<styleUrl>#MarkerStyle</styleUrl>"+
				"\n\t\t\t<name>"+StringEscapeUtils.escapeXml(p.getName())+"</name>"+
				"\n\t\t\t<description>"+
				"\n\t\t\t\t<![CDATA["+
				"\n\t\t\t\t<div xmlns=\"http://www.opengis.net/kml/2.2\" ALIGN=center>"+
				"\n\t\t\t\t "+imageDescr+"</div>]]>"+
				"\n\t\t\t</description>"+
				"\n\t\t\t<Point>"+
				"\n\t\t\t\t<coordinates>" +
				coordinate+
				"</coordinates>"+
				"\n\t\t\t</Point>"+
				"\n\t\t</Placemark>";

				//aggiungi al kml i riferimenti a ogni foto

				body+=phLines;
			}	
		} 


		SettingsData open = SettingsData.getInstance(null);
		boolean b=false;
		String distanceString = "Distance:";
		String averageSpeedString = "Average Speed:";
		String maxSpeedString = "Max Speed:";

		// statistiche in formato sci (disattivate)
		if (b) {
			double maxSpeed=0;
			double totDistance=0.0;
			long totalTime=0;
			int skiVertical = 0;
			
			maxSpeed=outGeneralInfos.getDoubleExtra("KEY_MAX_SPEED_RUN", 0.0);
			totDistance=outGeneralInfos.getDoubleExtra("KEY_TOTAL_DISTANC", 0.0);
			totalTime=outGeneralInfos.getLongExtra("KEY_TOTAL_TIME", 0);
			skiVertical=outGeneralInfos.getIntExtra("ski_down_step", 0);	
			
			distanceString = "Total Distance";
			String unit=Utils.getDistanceLabel(open.distanceUnits, (float)totDistance);
			totDistance=Utils.convertDistance(open.distanceUnits, (float)totDistance);
			// The value is truncated, not rounded, to one decimal: 12.37 gives "12.3".
			int intPart = (int)(totDistance);
			int decimalsPart= (int)((totDistance-intPart)*(10.0));
			distanceStringTMP=String.valueOf(intPart).concat(".").concat(String.valueOf(decimalsPart)).concat(" ").concat(unit);
			maxSpeed=Utils.convertSpeedValue((float)maxSpeed, open.distanceUnits);
			intPart = (int)(maxSpeed);
			decimalsPart= (int)((maxSpeed-intPart)*(10.0));
			maxSpeedStringTMP=String.valueOf(intPart).concat(".").concat(String.valueOf(decimalsPart)).concat(" ").concat(unit);
			avrgSpeedStringTMP=String.valueOf(intPart).concat(".").concat(String.valueOf(decimalsPart)).concat(" ").concat(Utils.getSpeedLabel(open.distanceUnits));
			totalTimeStringTMP = Utils.getSkiTimeFromMS(totalTime);
			
			averageSpeedString = "Max speed of runs:";
			maxSpeedString = "Ski vertical:";
			String sV=String.valueOf((int)(Utils.convertAltitudeValue(skiVertical, open.distanceUnits)));
			unit=Utils.getSKIDistanceLabel(open.distanceUnits);
			maxSpeedStringTMP=sV.concat(" ").concat(unit);
		}
		
		//EVIDENZIO LA TRACCIA (LINESTRING) 
		String pts= "";
		
		// With an empty segment list no track Placemark and no LineString is written; the start
		// and end placemarks are still written from trackPointStart and trackPointEnd.
		if(points.size()>0){
			String descriptionTMP = "<table style=\"width: 200; margin: 8px 0\" border=\"0\">" + 
					"\t<tr>" + 
					"\t\t<td style=\"font-weight: bold; width: 100px;\">Start Time:</td>" + 
					"\t\t<td ALIGN=right>"+dateStart+"</td>" + 
					"\t</tr>" + 
					"\t<tr>" + 
					"\t\t<td style=\"font-weight: bold; width: 100px;\">End Time:</td>" + 
					"\t\t<td ALIGN=right>"+dateEnd+"</td>" + 
					"\t</tr>" + 
					"\t<tr>" + 
					"\t\t<td COLSPAN=\"2\"><hr></td>" + 
					"\t</tr>" + 
					"\t<tr>" + 
					"\t\t<td COLSPAN=\"2\" ALIGN=center>Active track info</td>" + 
					"\t</tr>" + 
					"\t<tr>" + 
					"\t\t<td COLSPAN=\"2\"><hr></td>" + 
					"\t</tr>" + 
					"\t<tr>" + 
					"\t\t<td style=\"font-weight: bold; width: 100px;\">"+distanceString+"</td>" + 
					"\t\t<td ALIGN=right>"+distanceStringTMP+"</td>" + 
					"\t</tr>" + 
					"\t<tr>" + 
					"\t\t<td style=\"font-weight: bold; width: 100px;\">Total Time:</td>" + 
					"\t\t<td ALIGN=right>"+totalTimeStringTMP+"</td>" + 
					"\t</tr>" + 
					"\t<tr>" + 
					"\t\t<td style=\"font-weight: bold; width: 100px;\">"+averageSpeedString+"</td>" + 
					"\t\t<td ALIGN=right>"+avrgSpeedStringTMP+"</td>" + 
					"\t</tr>" + 
					"\t<tr>" + 
					"\t\t<td style=\"font-weight: bold; width: 100px;\">"+maxSpeedString+"</td>" + 
					"\t\t<td ALIGN=right>"+maxSpeedStringTMP+"</td>" + 
					"\t</tr>" + 
					"</table>";
			//scrivi il Placemark
			pts+="<Placemark>"+
			"\t<styleUrl>#TrackStyle</styleUrl>"+
			"\t<name>"+StringEscapeUtils.escapeXml(name)+"</name>"+			
			"\t<Snippet>View Info</Snippet>"+
			"\t<description>"+
			"\t\t<![CDATA["+
			"\t\t\t<div xmlns=\"http://www.opengis.net/kml/2.2\" style=\"font-size: 11px; min-height: 10px; min-width: 10px\" ALIGN=center>"+
			"\t\t\t\t"+descriptionTMP+
			"\t\t\t</div>"+
			"\t\t]]>"+
			"\t</description>"+

			//apri il LineString
			"\t<LineString>"+
			"\t\t<tesselate>1</tesselate>" +
			"\t\t<altitudeMode>clampToGround</altitudeMode>" +
			"\t\t<coordinates>\n\t\t\t\t";

			// Every segment is joined into one LineString, so paused gaps are drawn as ordinary
			// track lines even though PauseTrackStyle is defined.
			for (TrackSegment trkseg : points) {
				for (TrackPoint tp : trkseg.getPointsInsideSegment()) {
					Point p = new Point();
					p.x=tp.getX();
					p.y=tp.getY();
					Location latlong= NavManager.mMtoLatLong(p);
					
					//add point coordinates to pts string
					pts += latlong.getLongitude() + ","+ latlong.getLatitude() + "," + 0 + "\n\t\t\t\t";
				}
			}
			
			//		residuo (già inserito il Placemark e il LineString iniziale), inserisco il resto del LineString
			pts+= "\t\t</coordinates>"+
					"\t</LineString></Placemark>";
		}
		
		body+=pts;
		//concatena inizio + corpo + fine: kml finito
		String kmlTrack=begin+body+end;
		File tmp=new File(path);
		if(tmp.exists()){
			tmp.delete();
		}
		//APRI IL FILE
		FileWriter outFile = new FileWriter(path);
		PrintWriter out = new PrintWriter(outFile);

		//scrivi il kml
		out.println(kmlTrack);
		//chiudi lo stream
		out.close();


		
		// IOExceptions from here on are passed to the caller, so no path is returned when the
		// kml entry was not written or the archive was left unclosed.
		try{
			zipFile.putNextEntry(new ZipEntry("doc.kml"));
			//rileggi il doc.kml appena scritto
			File kmlF= new File(path);
			
			InputStream kmlStream=new FileInputStream(kmlF);
			size=kmlStream.available();
			
			byte[] buf=new byte[size];
			
			kmlStream.read(buf,0, size);
			
			kmlStream.close();
		
			//scrivi il buffer contenente il testo del primo documento kml all'interno del file zip
			zipFile.write(buf);
			
			//chiudo la entry corrente del file zip
			zipFile.closeEntry();
			//chiudi lo stream di stampa zippato
			zipWriter.close();
			if (zipWriter.checkError()) {
				throw new IOException("Unable to close the kmz archive");
			}
		
		}catch(IOException e){
			throw e;
		}
		return pathKmz;
	}
}
