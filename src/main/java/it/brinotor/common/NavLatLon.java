package it.brinotor.common;

import android.location.Location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to represent terrestrial coordinates.
 */
public class NavLatLon {
    
    /**
     * Max allowed degrees for latitude
     */
    public static final int MAX_LATITUDE_DEGREES = 79;
    
    /**
     * Max allowed minutes for latitude
     */
    public static final int MAX_LATITUDE_MINUTES = 59;
    
    /**
     * Max allowed minute's fraction for latitude
     */
    public static final int MAX_LATITUDE_MINUTE_MILLIS = 999;
    
    /**
     * Max allowed degrees for longitude
     */
    public static final int MAX_LONGITUDE_DEGREES = 179;
    
    /**
     * Max allowed minutes for longitude
     */
    public static final int MAX_LONGITUDE_MINUTES = 59;
    
    /**
     * Max allowed minute's fraction for longitude
     */
    public static final int MAX_LONGITUDE_MINUTE_MILLIS = 999;
    
    /**
     * Max latitude/longitude
     */
    public static final NavLatLon MAX_LATLON = new NavLatLon(MAX_LATITUDE_DEGREES, MAX_LATITUDE_MINUTES, MAX_LATITUDE_MINUTE_MILLIS, true,
                                       MAX_LONGITUDE_DEGREES, MAX_LONGITUDE_MINUTES, MAX_LONGITUDE_MINUTE_MILLIS, true);
    
    /**
     * Min latitude/longitude
     */
    public static final NavLatLon MIN_LATLON = new NavLatLon(MAX_LATITUDE_DEGREES, MAX_LATITUDE_MINUTES, MAX_LATITUDE_MINUTE_MILLIS, false,
                                       MAX_LONGITUDE_DEGREES, MAX_LONGITUDE_MINUTES, MAX_LONGITUDE_MINUTE_MILLIS, false);
    
    
    /**
     * Latitude degrees 
     */
    private int mLatDegree;
    
    /**
     * Latitude minutes
     */
    private int mLatMinute;
    
    /**
     * Latitude minute's fraction
     */
    private int mLatMinuteMillis;
    
    /**
     * If true: N, S if false
     */
    private boolean mNorth;
    
    /**
     * Longitude degrees 
     */
    private int mLonDegree;
    
    /**
     * Longitude minutes
     */
    private int mLonMinute;
    
    /**
     * Longitude minute's fraction
     */
    private int mLonMinuteMillis;
    
    /**
     * If true: E, W if false
     */
    private boolean mEast;

    /**
     * 
     * Construct a new coordinate object.
     * 
     * @param latDegree Latitude, degrees, 0 <= latDegree <= {@value MAX_LATITUDE_DEGREES}
     * @param latMinute Latitude, minutes, 0 <= latMinute <= {@value MAX_LATITUDE_MINUTES}
     * @param latMinuteMillis Latitude, minute's fraction, 0 <= latMinuteMillis <= {@value MAX_LATITUDE_MINUTE_MILLIS}
     * @param isNorth If true N
     * @param lonDegree Longitude, degrees, 0 <= lonDegree <= {@value MAX_LONGITUDE_DEGREES}
     * @param lonMinute Longitude, minutes, 0 <= lonMinute <= {@value MAX_LONGITUDE_MINUTES}
     * @param lonMinuteMillis Longitude, minute's fraction, 0 <= lonMinuteMillis <= {@value MAX_LONGITUDE_MINUTE_MILLIS}
     * @param isEast If true E
     */
    public NavLatLon(int latDegree, int latMinute, int latMinuteMillis, boolean isNorth, int lonDegree, int lonMinute, int lonMinuteMillis, boolean isEast) {
        // Fields are assigned before validation, so a rejected construction still fills every
        // field before the exception leaves the constructor.
        mLatDegree = latDegree;
        mLatMinute = latMinute;
        mLatMinuteMillis = latMinuteMillis;
        mNorth = isNorth;
        mLonDegree = lonDegree;
        mLonMinute = lonMinute;
        mLonMinuteMillis = lonMinuteMillis;
        mEast = isEast;
        
        //Argument checks
        if ( latDegree > MAX_LATITUDE_DEGREES ) {
            // Only upper bounds are checked; negative degrees, minutes or fractions are accepted
            // as given, and the hemisphere is carried by the boolean flags instead.
            throw new IllegalArgumentException("Latitude degrees can't be greater than " + MAX_LATLON.mLatDegree);
        }
        if ( latMinute > MAX_LATITUDE_MINUTES ) {
            throw new IllegalArgumentException("Latitude minutes can't be greater than " + MAX_LATLON.mLatMinute);
        }
        if ( latMinuteMillis > MAX_LATITUDE_MINUTE_MILLIS ) {
            throw new IllegalArgumentException("Latitude minutes can't be greater than " + MAX_LATLON.mLatMinuteMillis);
        }
        if ( lonDegree > MAX_LONGITUDE_DEGREES ) {
            throw new IllegalArgumentException("Latitude degrees can't be greater than " + MAX_LATLON.mLonDegree);
        }
        if ( lonMinute > MAX_LONGITUDE_MINUTES ) {
            throw new IllegalArgumentException("Latitude minutes can't be greater than " + MAX_LATLON.mLonMinute);
        }
        if ( lonMinuteMillis > MAX_LONGITUDE_MINUTE_MILLIS ) {
            throw new IllegalArgumentException("Latitude minutes can't be greater than " + MAX_LATLON.mLonMinuteMillis);
        }
    }
    
    /**
     * @return latitude, degrees
     */
    public int getLatitudeDegree() {
        return mLatDegree;
    }
    
    /**
     * @return latitude, minutes
     */
    public int getLatitudeMinute() {
        return mLatMinute;
    }
    
    /**
     * @return latitude, minute's fraction
     */
    public int getLatitudeMinuteMillis() {
        return mLatMinuteMillis;
    }
    
    /**
     * @return true for N, false for S
     */
    public boolean isNorth() {
        return mNorth;
    }
    
    /**
     * @return longitude, degrees
     */
    public int getLongitudeDegree() {
        return mLonDegree;
    }

    /**
     * @return longitude, minutes
     */
    public int getLongitudeMinute() {
        return mLonMinute;
    }
    
    /**
     * @return longitude, minute's fraction
     */
    public int getLongitudeMinuteMillis() {
        return mLonMinuteMillis;
    }
    
    /**
     * @return true for E, false for W
     */
    public boolean isEast() {
        return mEast;
    }
    
    /**
     * Produces the same layout that fromString parses, e.g. 45°7.050'N 9°30.000'E; the fraction is
     * zero-padded to three digits so 50 thousandths prints as 050.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(mLatDegree).append("°")
        .append(mLatMinute).append(".")
        .append(String.format("%03d\'", mLatMinuteMillis))
        .append(mNorth ? "N" : "S")
        .append(" ")
        .append(mLonDegree).append("°")
        .append(mLonMinute).append(".")
        .append(String.format("%03d\'", mLonMinuteMillis))
        .append(mEast ? "E" : "W");
        return b.toString();
    }
    
    /**
     * Create a NavLatLon object from location
     * @param l
     */
    public static NavLatLon fromLocation(Location l) {
        // Sign is stripped first and kept in the flag, so the truncations below always round
        // toward zero on a non-negative value.
        double lat = l.getLatitude();
        boolean north = true;
        if (lat < 0) {
            lat *= -1d;
            north = false;
        }
        int latDegree = (int)lat;
        // Worked example: 45.1175 gives 45 degrees, 0.1175*60 = 7.05 minutes, so minute 7 and
        // fraction 50.
        double latMinutes = (lat - latDegree) * 60d;
        int latMinute = (int)latMinutes;
        // Fractions of a thousandth are truncated, not rounded, and floating error can drop one
        // unit (e.g. 49 instead of 50).
        int latMinuteMillis = (int)((latMinutes - latMinute) * 1000);
        double lon = l.getLongitude();
        boolean east = true;
        if ( lon < 0 ) {
            lon *= -1d;
            east = false;
        }
        
        int lonDegree = (int)lon;
        double lonMinutes = (lon - lonDegree) * 60d;
        int lonMinute = (int)lonMinutes;
        int lonMinuteMillis = (int)((lonMinutes - lonMinute) * 1000);
        
        // Throws IllegalArgumentException for locations with latitude magnitude at or above 80
        // degrees.
        NavLatLon obj = new NavLatLon(latDegree, latMinute, latMinuteMillis, north, lonDegree, lonMinute, lonMinuteMillis, east);
        return obj;
    }
    
    /**
     * The dot between minutes and fraction is unescaped and matches any character; the hemisphere
     * groups also accept any single character.
     */
    private static final Pattern LAT_LON_PATTERN = Pattern.compile("(\\d{1,2})°(\\d{1,2}).(\\d{3})\'(.) (\\d{1,3})°(\\d{1,2}).(\\d{3})\'(.)");
    /**
     * Create a NavLatLon object from string
     * @param repr String representation
     * @return A NavLatLon object
     * @throws IllegalArgumentException If repr can't be parsed
     */
    public static NavLatLon fromString(String repr) throws IllegalArgumentException {
        Matcher m = LAT_LON_PATTERN.matcher(repr);
        if (!m.matches()) {
            throw new IllegalArgumentException("Can't match repr against the pattern");
        }
        try {
            int latDegree = Integer.parseInt(m.group(1));
            int latMinute = Integer.parseInt(m.group(2));
            int latMinuteMillis = Integer.parseInt(m.group(3));
            // Any hemisphere character other than "N" is read as south, and any other than "E" as
            // west.
            boolean north = m.group(4).equals("N");
            int lonDegree = Integer.parseInt(m.group(5));
            int lonMinute = Integer.parseInt(m.group(6));
            int lonMinuteMillis = Integer.parseInt(m.group(7));
            boolean east = m.group(8).equals("E");
            NavLatLon obj = new NavLatLon(latDegree, latMinute, latMinuteMillis, north, lonDegree, lonMinute, lonMinuteMillis, east);
            return obj;
        } catch (NumberFormatException e) {
            // Digit groups are bounded by the pattern, so this mainly keeps the declared exception
            // type uniform for callers.
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * 
     * @return latitude as double
     */
    public double latitudeAsDouble() {
        // Inverse of fromLocation: 7 minutes and 50 thousandths give 7.05 minutes, then 45 +
        // 7.05/60 = 45.1175.
        double m = (double)mLatMinute + ((double)mLatMinuteMillis / 1000d);
        double d = (double)mLatDegree + (m / 60d);
        if(!mNorth){
            d = -d;
        }
        return d;
    }
    
    /**
     * 
     * @return longitude as double
     */
    public double longitudeAsDouble() {
        double m = (double)mLonMinute + ((double)mLonMinuteMillis / 1000d);
        double d = (double)mLonDegree + (m / 60d);
        if(!mEast){
            d = -d;
        }
        return d;
    }
}
