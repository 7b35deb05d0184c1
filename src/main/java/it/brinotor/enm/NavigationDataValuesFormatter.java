/*
 * Turns raw navigation numbers into display text for the console. Durations in seconds become one
 * or two value-unit pairs, bearings become a three-character field, and speeds are split into a
 * whole part and tenths. Unit letters and decimals are wrapped in RelativeSizeSpan at 0.55 so they
 * render smaller than the digits; every method is static and keeps no state.
 */
package it.brinotor.enm;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import java.util.Locale;

public class NavigationDataValuesFormatter {

    private static final float SECS_IN_MINUTE = 60.0F;
    private static final float  SECS_IN_HOUR = 3600.0F;
    private static final float  SECS_IN_DAY = 86400.0F;   // 24*3600
    private static final float HOURS_IN_DAY = 24.0F;
    private static final float MINS_IN_HOUR = 60.0F;
    /**
     * Shown in place of a bearing when none is available.
     */
    public static final String NO_VALUE = "--:--";

    private static final String ONLY_SECOND = "S";
    private static final String ONLY_MINUTE = "M";
    private static final String ONLY_HOUR = "H";
    private static final String ONLY_DAY = "D";
    private static final String SECONDS = "SEC";
    private static final String MINUTES = "MIN";
    private static final String DAYS = "DAYS";

    /**
     * Picks the two largest non-zero units and drops the rest: 3725 s gives 1 h, 2 min, 5 s and
     * renders "1H2M"; 125 s gives "2M5S", 120 s "2MIN" and 45 s "45SEC". Values below one second
     * match no branch and give an empty string.
     */
    public static SpannableString parseTimeValue(float secTimeValue) {
        String firstVal = "";
        String secondVal = "";

        String firstUnit = "";
        String secondUnit = "";

        int totSeconds = (int)(long)secTimeValue;
        int numDays, numHrs , numMins, numSecs = 0;
        numDays = (int)((long)secTimeValue / SECS_IN_DAY);
        numHrs = (int)((totSeconds - (SECS_IN_DAY * (int)numDays)) / SECS_IN_HOUR);

        // Durations under 49 hours are shown in hours only. For example, 90000 s gives numDays 1,
        // so hours are recounted from the total to 25 and days reset to 0, rendering "25H". At
        // 180000 s numDays is 2 and numHrs is 2, so days stay and the result is "2D2H".
        if(numDays <= 2 &&  ( (numDays == 0) || (numDays == 1) || (numDays == 2 && numHrs < 1))){
            totSeconds = (int)secTimeValue;
            numHrs = (int)(totSeconds / SECS_IN_HOUR);
            numDays = 0;
        }
        // When days were kept, totSeconds still includes them, so numMins can exceed 59. Only the
        // branches without days read numMins and numSecs.
        totSeconds -= (int)(numHrs * SECS_IN_HOUR);
        numMins = (int)(totSeconds / (int)SECS_IN_MINUTE);
        totSeconds -= (int)(numMins * SECS_IN_MINUTE);
        numSecs = totSeconds;

        //day contains more than 2 digits
        if(numDays != 0 && numDays >= 100){
            firstVal = Integer.toString(numDays);
            firstUnit = "DAYS";//This is the name for days in case of numdays more than 99 like SEC MIN and H
        }
        else if(numDays >= 2 && numDays < 100 && numHrs > 0){
            firstVal = Integer.toString(numDays);
            firstUnit = ONLY_DAY;

            secondVal = Integer.toString(numHrs);
            secondUnit = ONLY_HOUR;
        }
        else if(numDays >= 2 && numDays < 100 && numHrs == 0){
            firstVal = Integer.toString(numDays);
            firstUnit = "DAYS";//This is the name for days in case of numdays between 2 and 99 like SEC MIN and H
        }
        else if(numHrs >= 1 && numMins > 0){
            firstVal = Integer.toString(numHrs);
            firstUnit = ONLY_HOUR;

            secondVal = Integer.toString(numMins);
            secondUnit = ONLY_MINUTE;
        }
        else if(numHrs >= 1 && numMins == 0){
            firstVal = Integer.toString(numHrs);
            firstUnit = ONLY_HOUR;

        }
        else if(numHrs == 0 && numMins >= 1 && numSecs > 0){
            firstVal = Integer.toString(numMins);
            firstUnit = ONLY_MINUTE;

            secondVal = Integer.toString(numSecs);
            secondUnit = ONLY_SECOND;
        }
        else if(numHrs == 0 && numMins >= 1 && numSecs <= 0){
            firstVal = Integer.toString(numMins);
            firstUnit = MINUTES;//This is the name for minutes in case of only minutes to be shown like H SEC and DAYS
        }
        else if(numMins == 0 && numSecs >= 1){
            firstVal = Integer.toString(numSecs);
            firstUnit = SECONDS;//This is the name for seconds in case of only seconds to be shown like H MIN and DAYS
        }

        SpannableString retTimeStr;
        if(!secondVal.isEmpty()){
            retTimeStr = new SpannableString(firstVal + firstUnit + secondVal + secondUnit );
            retTimeStr.setSpan(new RelativeSizeSpan(0.55f), firstVal.length(), (firstVal.length() + firstUnit.length()) , 0);
            // The second span starts after the lengths of firstVal, secondUnit and secondVal.
            // Every two-part case uses one-letter units, so this equals the offset of the second
            // unit: for "1H2M" the spans cover index 1 (H) and index 3 (M).
            retTimeStr.setSpan(new RelativeSizeSpan(0.55f), (firstVal.length() + secondUnit.length() + secondVal.length()), retTimeStr.length(), 0);
        }
        else{
            retTimeStr = new SpannableString(firstVal + firstUnit);
            retTimeStr.setSpan(new RelativeSizeSpan(0.55f), firstVal.length(), (firstVal.length() + firstUnit.length()) , 0);
        }

        return retTimeStr;
    }

    /**
     * Width three, no decimals, rounded: 7.6 gives "  8"; null gives NO_VALUE.
     */
    public static String formatBrgEnmDialog(Float bearing) {
        if (bearing!=null)
            return String.format(Locale.US, "%3.0f", bearing);
        else
            return NO_VALUE;
    }

    // 0.05 offset rounds the value to the nearest tenth
    public static int[] splitDecimal(float val) {
        // Works on the magnitude so rounding is symmetric, then reapplies the sign to the whole
        // part only: 3.46 becomes 3.51, giving {3, 5}, and -2.34 gives {-2, 3}.
        float fVal = Math.abs(val) + 0.05f;
        int intVal = (int) fVal;
        int decVal = (int) (10 * (fVal - intVal));
        if (val < 0) intVal = -intVal;
        return new int[]{intVal, decVal};
    }

    /**
     * The whole unit string is scaled by relativeSize.
     */
    private static CharSequence getUnit(String unit, float relativeSize) {
        SpannableString spanUnit = new SpannableString(unit);
        spanUnit.setSpan(new RelativeSizeSpan(relativeSize), 0, spanUnit.length(), 0);
        return spanUnit;
    }

    /**
     * null shows as "0.0". For example, 12.34 gives "12" followed by a smaller ".3". Speeds of 100
     * or more in magnitude drop the tenths, so 123.4 gives "123".
     */
    public static CharSequence formatSpeed(Float speed) {
        int[] speedValues;
        if(speed == null ){
            speedValues = new int[]{0,0};
        }else{
            speedValues = splitDecimal(speed);
        }

        SpannableStringBuilder strBuilder = new SpannableStringBuilder("" + speedValues[0]);
        if (Math.abs(speedValues[0]) < 100)
            strBuilder.append(getUnit("." + speedValues[1], 0.55f));
        return strBuilder;
    }
}
