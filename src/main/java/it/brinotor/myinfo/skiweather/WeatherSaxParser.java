/*
 * SAX handler that turns an XML feed of ski resorts into a vector of resort objects, which is read
 * through getResults after parsing. startElement opens a new resort, station or weather record and
 * clears the text buffer, and characters collects text while a resort is open. endElement stores
 * the trimmed text in a field chosen by the most recently opened tag name, then appends finished
 * stations and weather entries to per-resort lists and finished resorts to the result vector.
 * skiDateString converts the feed's date-time texts into Date values. All parse state lives in
 * fields, and results accumulate across documents parsed with the same instance.
 */
package it.brinotor.myinfo.skiweather;

import android.graphics.Point;
import android.location.Location;

import it.brinotor.nativelib.NavManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherSaxParser extends DefaultHandler {

	private SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yy h.mm.ss.SSSSSS a");
	private SimpleDateFormat formatter2 = new SimpleDateFormat("dd-MMM-yy");
	/**
	 * Text of the current element; it is reset at each start tag and appended to by characters.
	 */
	String currentString;
	/**
	 * Coordinates of the resort being read; both are reset to 0 after each resort is stored.
	 */
	double currentLatitude =0.0, currentLongitude =0.0;

	
	NaviItemAppSkiResort currentResort =null;
	SkiStationObject currentStation =null;
	SkiWeatherObject currentWeather =null;
	
	Vector<SkiStationObject> stationList;
	Vector<SkiWeatherObject> weatherList;
	/**
	 * Name of the most recently opened element; it is not cleared at end tags, so it still names
	 * the last child when a parent closes.
	 */
	String currentTagName = null;
	
	/**
	 * Every stored resort, in document order; it is never cleared.
	 */
	Vector<NaviItemAppSkiResort> resortsParsedArray = new Vector<NaviItemAppSkiResort>();
	
	public void startDocument() throws SAXException 
	{
	    super.startDocument();
	}
	/**
	 * When the document is finished
	 */
	//--------------------------------------------------------------------------------
	public void endDocument() throws SAXException 
	{
	    super.endDocument();
	}
	/**
	 * When the parser or the document handler encounters a starting tag <whatever>
	 */
	//--------------------------------------------------------------------------------
	public void startElement(String uri, String localName, String gName, Attributes attributes) throws SAXException 
	{
		currentString = "";
		
		if(currentTagName!=null) currentTagName =null;
		
		currentTagName = gName;
		
		// The station and weather lists are created here, so station and weather elements must
		// appear inside a resort. A resort lacking the name or the id attribute leaves
		// currentResort null, so its text is not collected and it is not stored.
		if(currentTagName.equalsIgnoreCase("resort"))
		{
			stationList = new Vector<SkiStationObject>();
	    	 weatherList = new Vector<SkiWeatherObject>();
			String attributeResortName = attributes.getValue("name");
			String attributeResortId = attributes.getValue("id");
			if(attributeResortName!=null && attributeResortId!=null)
			{
				currentResort = new NaviItemAppSkiResort(attributeResortId);
				currentResort.snowfall_height =-1;
				currentResort.itemName = attributeResortName.replaceAll("-", " ");
			}
		}	
		else if(currentTagName.equalsIgnoreCase("station"))
		{
			String attributeStationId = attributes.getValue("id");
			// A station tag without an id creates nothing here; inside a weather entry, its text
			// becomes the entry's station id at the end tag.
			if(attributeStationId!=null)
			{
				currentStation = new SkiStationObject(attributeStationId);
			}
			else if(currentWeather!= null)
			{
			}
		}
		else if(currentTagName.equalsIgnoreCase("weather"))
		{
			// Each weather element starts a fresh record, replacing any record not yet stored.
			currentWeather = new SkiWeatherObject("");
		}
	}
	/**
	 * When the parser or the document handler encounters a closing tag </whatever>
	 */
	//--------------------------------------------------------------------------------
	public void endElement(String uri, String localName, String gName ) throws SAXException
	{
		// Only carriage returns and line feeds are removed after trimming; other inner whitespace
		// stays.
		String newString = currentString.trim().replaceAll("[\n\r]", "");
		
		
		// Empty text ends the handling for every tag but resort, so a field with empty text keeps
		// its previous value, while a resort close must still go on to be stored.
		if((newString == null || newString.equals(""))&&
				(!gName.equalsIgnoreCase("resort")))
		{
			return;
		}
		
		// Non-empty text can only have been collected while currentResort was set, so the resort
		// fields below are written without a null check.
		if(currentTagName.equalsIgnoreCase("is_open")){
			boolean isOpen = false;
			// Only YES, in any letter case, marks the resort open; any other text marks it closed.
			if(newString.toUpperCase().equals("YES")){
				isOpen = true;
			}
			currentResort.resort_isopen = isOpen;
		}else if(currentTagName.equalsIgnoreCase("latitude")){
			try{
				// Text that fails to parse falls back to 0 here and in the other numeric fields,
				// except snowfall_cm, which falls back to -1.
				currentLatitude = Double.parseDouble(newString);
			}catch(Exception e){
				currentLatitude = 0;
			}
		}else if(currentTagName.equalsIgnoreCase("longitude")){
			try{
				currentLongitude = Double.parseDouble(newString);
			}catch(Exception e){
				currentLongitude = 0;
			}
		}else if(currentTagName.equalsIgnoreCase("total_lifts")){
			try{
				currentResort.lifts_total = Integer.parseInt(newString);
			}catch(Exception e){
				currentResort.lifts_total = 0;
			}
		}else if(currentTagName.equalsIgnoreCase("open_lifts")){
			try{
				currentResort.lifts_open = Integer.parseInt(newString);
			}catch(Exception e){
				currentResort.lifts_open = 0;
			}
		}else if(currentTagName.equalsIgnoreCase("total_slopes")){
			try{
				currentResort.trails_total = Integer.parseInt(newString);
			}catch(Exception e){
				currentResort.trails_total = 0;
			}
		}else if(currentTagName.equalsIgnoreCase("open_slopes")){
			try{
				currentResort.trails_open = Integer.parseInt(newString);
			}catch(Exception e){
				currentResort.trails_open = 0;
			}
		}else if(currentTagName.equalsIgnoreCase("snowfall_cm")){
			try{
				currentResort.snowfall_height = Double.parseDouble(newString);
			}catch(Exception e){
				currentResort.snowfall_height = -1;
			}
		}else if(currentTagName.equalsIgnoreCase("snowfall_date")){
			// The untrimmed text is passed; skiDateString strips line breaks from each piece and
			// can return null.
			Date d = skiDateString(currentString);
			currentResort.last_snowfall_date = d;
		}else if(currentTagName.equalsIgnoreCase("timestamp")){
			currentResort.timestamp = skiDateString(currentString);
			skiDateString(currentString);
		}else if(currentTagName.equalsIgnoreCase("altitude")&&
				currentStation!=null){
			try{
				currentStation.altitude = Double.parseDouble(newString);
			}catch(Exception e){
				currentStation.altitude = 0;
			}
		}else if(currentTagName.equalsIgnoreCase("total_snow_cm")&&
				currentStation!=null){
			try{
				currentStation.totalSnowOnStation = Double.parseDouble(newString);				
			}catch(Exception e){
				currentStation.totalSnowOnStation = 0;
			}
		}	
		else if(currentTagName.equalsIgnoreCase("station")&&
				currentWeather!=null){
			// Inside a weather entry, the text of the station element is stored untrimmed as the
			// station id.
			currentWeather.id_station = currentString;			
		}
		else if(currentTagName.equalsIgnoreCase("timefrom")&&
				currentWeather!=null){
			currentWeather.timeFrom= skiDateString(currentString);
			skiDateString(currentString);

		}else if(currentTagName.equalsIgnoreCase("timeto")&&
				currentWeather!=null){
			currentWeather.timeTo = skiDateString(currentString);
			skiDateString(currentString);
		}
		else if(currentTagName.equalsIgnoreCase("weather_symbol")&&
				currentWeather!=null){
			currentWeather.weatherSymbol = currentString;			
		}
		else if(currentTagName.equalsIgnoreCase("temperature_c")&&
				currentWeather!=null){
			try{
				currentWeather.temperature = Double.parseDouble(newString);				
			}catch(Exception e){
				currentWeather.temperature = 0;
			}
		}
		else if(currentTagName.equalsIgnoreCase("winddirection_name")&&
				currentWeather!=null){
			currentWeather.windDirection = newString;				
		}
		else if(currentTagName.equalsIgnoreCase("windspeed_mps")&&
				currentWeather!=null){
			try{
				currentWeather.windSpeed = Double.parseDouble(newString);				
			}catch(Exception e){
				currentWeather.windSpeed = 0;
			}
		}
		
		// The stored resort gets new vectors built from the station and weather lists, plus the
		// latitude and longitude read inside this resort.
		if(gName.equalsIgnoreCase("resort")&&currentResort!=null)
		{
			NaviItemAppSkiResort resortToAdd = new NaviItemAppSkiResort(currentResort);
			resortToAdd.currentLatitude = currentLatitude;
			resortToAdd.currentLongitude = currentLongitude;			
			resortToAdd.stationList = new Vector<SkiStationObject>(stationList);
			resortToAdd.weatherList = new Vector<SkiWeatherObject>(weatherList);

			// Shift duplicated resorts so that they do not overlap on the map.
			boolean contains = resortsParsedArray.contains(resortToAdd);
			if(contains){
				Location loc = new Location("");
				loc.setLatitude(resortToAdd.currentLatitude);
				loc.setLongitude(resortToAdd.currentLongitude);
				Point tmp = NavManager.latLongToMm(loc);
				tmp.x += 2000;
				loc = NavManager.mMtoLatLong(tmp);
				resortToAdd.currentLatitude = loc.getLatitude();
				resortToAdd.currentLongitude = loc.getLongitude();	
			
			}
			resortsParsedArray.addElement(resortToAdd);
			
			// Clearing currentResort stops text collection until the next resort that has both a
			// name and an id.
			currentLatitude=0;
			currentLongitude=0;
			currentResort = null;
		}
		else if(gName.equalsIgnoreCase("station")&&currentStation!=null&&currentWeather == null)
		{
			// A station is stored only while no weather entry is open, so a station tag inside a
			// weather entry never reaches the station list.
			SkiStationObject stationToAdd = new SkiStationObject(currentStation);
			stationList.addElement(stationToAdd);
			currentStation = null;
		
		
		}
		else if(gName.equalsIgnoreCase("weather")&&currentWeather!=null)
		{
			// Weather entries are added in document order.
			SkiWeatherObject weatherToAdd = new SkiWeatherObject(currentWeather);
			weatherList.addElement(weatherToAdd);
			currentWeather = null;
		}
		
		
	
	}
	/**
	 * The prunes of the document between tags <whatever> XXXXXX </whatever>
	 */  
	//--------------------------------------------------------------------------------
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// Text is gathered only inside a resort that had both attributes; SAX may deliver one
		// element's text over several calls, so the pieces are appended.
		if(currentResort!= null)
		{
			String string = new String(ch, start, length);
			currentString+=string;
		}
	}
	
	public Vector<NaviItemAppSkiResort> getResults()
	{
		// The vector is returned as it is, not as a copy.
		return resortsParsedArray;
	}
	
	/**
	 * Parses space-separated text of the form day-MON-year, optionally followed by
	 * hour.minute.second, AM or PM, and a +hh:mm or -hh:mm offset. For 05-JAN-14 3.30.00.000000 PM
	 * +01:00 it builds 2014/1/5 15:30 +0100 and parses it with yyyy/MM/dd HH:mm Z; a date alone,
	 * 05-JAN-14, becomes 2014/1/5 parsed with yyyy/MM/dd. It returns null when the built text does
	 * not parse, as when two or three tokens give no offset.
	 */
	public Date skiDateString(String inputDateString )
	{	
		int day=0;
		int month=0;
		int year=0;
		int hour=0;
		int minute=0;
		int second=0;
		String hourFromGMT="";
		String minuteFromGMT="";
		String charSign="";
		
		// The table is rebuilt on every call. Month names must be upper-case three-letter forms to
		// be found; otherwise parseInt receives null and throws.
		Map<String, String> months;
		months = new HashMap<String, String>();
		
		months.put("JAN","01");
		months.put("FEB","02");
		months.put("MAR","03");
		months.put("APR","04");
		months.put("MAY","05");
		months.put("JUN","06");
		months.put("JUL","07");
		months.put("AUG","08");
		months.put("SEP","09");
		months.put("OCT","10");
		months.put("NOV","11");
		months.put("DEC","12");
		
		
		
		StringTokenizer tokenizer = new StringTokenizer(inputDateString, " ");
		int tokenIndex =0;
		while (tokenizer.hasMoreElements())
		{
			String subString = tokenizer.nextToken();
			if(tokenIndex==0)
			{
				StringTokenizer chunks = new StringTokenizer(subString, "-");
				
				// Fewer than three hyphen-separated parts leave day, month and year at 0.
				if(chunks.countTokens()>=3)
				{
					String dayString = ((String) chunks.nextElement()).trim();
					dayString = dayString.replaceAll("[\n\r]", "");
					
					String monthString = ((String) chunks.nextElement()).trim();
					monthString = monthString.replaceAll("[\n\r]", "");
					
					String yearString = ((String) chunks.nextElement()).trim();
					yearString = yearString.replaceAll("[\n\r]", "");	
					
					day = Integer.parseInt(dayString);
					month = Integer.parseInt(months.get(monthString));
					try{
						if(yearString.length()==2){
							
							// A two-digit year is taken as 2000 plus its value, so 14 becomes
							// 2014; a year that fails to parse is printed and stays 0.
							year = Integer.parseInt(yearString)+2000;
						}else{
						year = Integer.parseInt(yearString);						
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if(tokenIndex==1)
			{				
				// The time is split on dots, and any fraction after the seconds is ignored.
				StringTokenizer chunks = new StringTokenizer(subString, ".");
				if(chunks.countTokens()>=3)
				{
					String hourString  = ((String) chunks.nextElement()).trim();
					hourString = hourString.replaceAll("[\n\r]", "");
					
					String minuteString = ((String) chunks.nextElement()).trim();
					minuteString = minuteString.replaceAll("[\n\r]", "");
					
					String secondString = ((String) chunks.nextElement()).trim();
					secondString = secondString.replaceAll("[\n\r]", "");
					
					hour = Integer.parseInt(hourString);
					minute = Integer.parseInt(minuteString);
					second = Integer.parseInt(secondString);

				}
			}
			else if(tokenIndex==2)
			{
				if(subString.equalsIgnoreCase("PM"))
				{
					// 12 PM stays 12; 12 AM becomes 0 below, for the "HH" pattern.
					if(hour<12)
					{
						hour+=12;
					}
				}
				else if(subString.equalsIgnoreCase("AM") && hour==12)
				{
					hour=0;
				}

			}
			else if(tokenIndex==3)
			{

				StringTokenizer chunks = new StringTokenizer(subString, ":");
				if(chunks.countTokens()>=2)
				{
					String completeString = ((String) chunks.nextElement()).trim();
					completeString = completeString.replaceAll("[\n\r]", "");
					
					String minuteString = ((String) chunks.nextElement()).trim();
					minuteString = minuteString.replaceAll("[\n\r]", "");
										
					// The first piece must be a sign followed by at least two hour digits: for
					// +01:00, charSign is +, hourFromGMT is 01 and minuteFromGMT is 00.
					hourFromGMT=completeString.substring(1,3);
					minuteFromGMT=minuteString;
					charSign =completeString.substring(0,1);
					
					int hoursFromGMTOffset = 0;
					if(charSign.equals("+"))
					{
						hoursFromGMTOffset = (Integer.parseInt(hourFromGMT)*3600) + (Integer.parseInt(minuteFromGMT)*60);					
					}
					else if(charSign.equals("-"))
					{					
						hoursFromGMTOffset = -((Integer.parseInt(hourFromGMT)*3600) + (Integer.parseInt(minuteFromGMT)*60));					
					}
				}
		    }
			tokenIndex++;
		}

		String minuteString = "";

		// Only the minutes are padded to two digits; the unpadded month, day and hour are still
		// accepted by SimpleDateFormat when parsing.
		if(minute<10)
			minuteString = "0"+minute;
		else
			minuteString = ""+minute;
		String actualDate = "";
		SimpleDateFormat dateFormat;

		// tokenIndex now counts the tokens read, so a value of 1 means the text held only a date.
		if(tokenIndex == 1)
		{
			actualDate = year + "/" + month + "/" + day;
			dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		}
		else
		{
			// Sign, hour digits and minute digits are joined without a colon, giving the +0100
			// form that the Z pattern accepts.
			actualDate = year + "/" + month + "/" + day + " " + hour + ":" + minuteString + " "+charSign+""+hourFromGMT+""+minuteFromGMT;
			dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm Z");
		}

		Date mdate = null;
		try {
			// The date-only form is read in the default time zone; otherwise the Z field sets the
			// zone.
			mdate = dateFormat.parse(actualDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return mdate;
	}	
}
