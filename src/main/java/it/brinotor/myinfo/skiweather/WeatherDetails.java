/*
 * Shows one ski resort's weather forecast from the resort passed in the launching Intent under the
 * key "resort". onCreate sets the title bar, inflates one day cell per pair of forecast entries
 * into the cell container, sorts the list by start time, and fills the wind widget from the
 * earliest entry. The wind speed is converted to the user's unit, and the arrow bitmap is rotated
 * to the wind direction. roundNumber turns temperatures and speeds into whole numbers, and
 * rotateBitmap builds the turned, density-scaled arrow. With no forecast list, or an empty one,
 * the activity finishes at once.
 */
package it.brinotor.myinfo.skiweather;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.TitleBarHandler;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class WeatherDetails extends TranslucentActivity {
    private static final String TAG = WeatherDetails.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weatherinfowidget);

        String title = "";
        Vector<SkiWeatherObject> weatherList = null;
        Intent intent = getIntent();
        NaviItemAppSkiResort resort = null;
        // Without an Intent or a "resort" extra, the title stays empty and the list stays null,
        // which leads to finish below.
        if (null != intent)
            resort = (NaviItemAppSkiResort) intent.getSerializableExtra("resort");

        if (null != resort) {
            title = resort.itemName;
            weatherList = resort.weatherList;
        }

        // The handler may be null, and then no title or back button is set; closeHandler is called
        // only after both are configured.
        TitleBarHandler handler = TitleBarHandler.createHandler(this);
        if(null!=handler)
        {
            handler.setTitle(title);
            handler.setBackButton(getString(R.string.back), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            handler.closeHandler();
        }

        // finish() only asks the activity to close, so nothing else is built in this branch.
        if (null == weatherList || weatherList.isEmpty())
            finish();
        else {
            int sz = weatherList.size();
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.cell_container);
            View cell = null;
            LayoutInflater inflater = LayoutInflater.from(this);
            // Day names use the device's default locale, for example a full weekday name such as
            // Monday in English.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");

            // Entries come in pairs: the first gives the top temperature, the second the base one.
            for (int i = 0; i + 1 < sz; i++) {
                SkiWeatherObject obj = weatherList.elementAt(i);
                // The index is advanced here as well, so each pass consumes two entries; an
                // unpaired last entry of an odd-sized list is left out.
                SkiWeatherObject tomorrowObj = weatherList.elementAt(++i);

                // Only the first entry of a pair is checked: when its start time is null, both
                // entries of the pair are skipped and no cell is made.
                Date d = obj.timeFrom;
                if (null == d)
                    continue;

                String day = sdf.format(d);

                cell = inflater.inflate(R.layout.widget_weather_cell, null);
                TextView tv = (TextView) cell.findViewById(R.id.wDay);
                TextView top = (TextView) cell.findViewById(R.id.wTop);
                TextView base = (TextView) cell.findViewById(R.id.wBase);
                ImageView im = (ImageView) cell.findViewById(R.id.wImage);
                if (null != tv)
                    tv.setText(day);
                if (null != im) {
                    try {
                        // If loading the drawable fails with Resources.NotFoundException, the nil
                        // icon is shown instead.
                        int id = Utils.getWeatherDrawableFromName(obj.weatherSymbol);
                        Drawable drawable = getResources().getDrawable(id);
                        im.setImageDrawable(drawable);
                    } catch (Resources.NotFoundException e) {
                        im.setImageDrawable(getResources().getDrawable(R.drawable.nil_icon));
                    }
                }

                // The suffix is a space, the character with that code and the letter C; top shows
                // the first entry of the pair and base the second, both rounded by roundNumber.
                String degreeSimbole = " " + ((char) 0x00BA) + "C";
                if (null != top)
                    top.setText(roundNumber(obj.temperature) + degreeSimbole);
                if (null != base)
                    base.setText(roundNumber(tomorrowObj.temperature) + degreeSimbole);

                linearLayout.addView(cell);
            }

            // cell holds the last inflated cell, so only its separator is hidden; if no cell was
            // made, nothing is touched.
            View v = null != cell ? cell.findViewById(R.id.cellseparator) : null;
            if(v!=null)
            	v.setVisibility(View.GONE);

            // Take the info from the current date.
            Date d = new Date();

            // Reorder the lists with respect to date.
            Collections.sort(weatherList, new Comparator<SkiWeatherObject>() {
                // Non-null start times sort ascending, since (now - t2) - (now - t1) equals t1 -
                // t2 and the current date cancels out: with t1 = 1000 and t2 = 3000 the result is
                // -2000, so o1 comes first. Entries with a null start time sort after all others,
                // and two nulls compare equal.
                public int compare(SkiWeatherObject o1, SkiWeatherObject o2) {
                    if (null == o1.timeFrom || null == o2.timeFrom)
                        return null == o1.timeFrom ? (null == o2.timeFrom ? 0 : 1) : -1;
                    long diff = d.getTime() - o2.timeFrom.getTime();
                    long diff2 = d.getTime() - o1.timeFrom.getTime();
                    return (int) (diff - diff2);
                }
            });

            // Fill Wind widget.
            final SettingsData mSettingsData = SettingsData.getInstance(null);
            // After sorting, this is the entry with the earliest start time; its windDirection
            // must be non-null because it is trimmed below.
            SkiWeatherObject obj = weatherList.firstElement();
            double windSpeed = obj.windSpeed;
            String windDirection = obj.windDirection;
            String unit = "kts";
            // The parser reads wind in metres per second; 1 m/s is 3.6 km/h and about 2.237 mph.
            // Case 0 and case 2 both convert to knots (1 knot is 1852 m per hour).
            switch (mSettingsData.distanceUnits) {
            case 0:
                windSpeed = windSpeed * 3600 / 1852;
                break;
            case 1:
                windSpeed = windSpeed * 3.6;
                unit = "km/h";
                break;
            case 2:
                windSpeed = windSpeed * 3600 / 1852;
                unit = "kts";
                break;
            case 3:
                windSpeed = windSpeed * 2.237408231974978;
                unit = "mph";
                break;
            }

            TextView tv = (TextView) findViewById(R.id.WindWidgetValueText);
            // Locale.US keeps a dot as the decimal separator so parseDouble can read the text
            // back. For 10 m/s in case 0, 10 * 3600 / 1852 gives 19.438..., which is formatted as
            // 19.44 and rounded by roundNumber to 19.
            String toform = String.format(Locale.US, "%2.2f", windSpeed);

            if (null != tv) {
                double valueToSet = Double.parseDouble(toform);
                valueToSet = roundNumber(valueToSet);
                tv.setText(String.valueOf((int) valueToSet));
            }

            float direction = Utils.getWindDirection(obj.windDirection.trim());
            // The arrow image is chosen from the unconverted speed stored on the entry, not from
            // the converted value.
            int imageDrawable = Utils.getImageArrowWithSpeed((float)obj.windSpeed);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), imageDrawable);
            BitmapDrawable rotatedBmd = rotateBitmap(bmp, direction);

            // Set rotated picture
            ImageView img = (ImageView) findViewById(R.id.WindWidgetWindArrow);
            if (null != img) {
                // With the MATRIX scale type the bitmap is drawn through the image matrix instead
                // of being fitted to the view, so the size set by rotateBitmap is kept.
                img.setScaleType(ImageView.ScaleType.MATRIX);
                img.setImageDrawable(rotatedBmd);
            }

            tv = (TextView) findViewById(R.id.WindWidgetUnitsText);
            if (null != tv) 
                tv.setText(unit);

            Date date = obj.timeFrom;
            if (null != date) {
                // The pattern gives the day, the short month name, the year and a 24-hour time,
                // for example 5/Jan/2014 15:30 in English.
                SimpleDateFormat sdFormatter = new SimpleDateFormat("d/MMM/yyy HH:mm");
                String toformatte = sdFormatter.format(date);

                String text = getResources().getString(R.string.myinfolastupdate) + " " + toformatte;
                 tv = (TextView) findViewById(R.id.lastupdate_id);
                if (null != tv) {
                	 tv.setVisibility(View.GONE);
                    tv.setText(text);
                }
            }
        }
    }

    /**
     * Rounds half away from zero using only the first decimal digit: the value is truncated toward
     * zero, then the tenths digit of the remainder decides. So 2.5 gives 3 and 2.49 gives 2, while
     * -2.5 gives -2 - 1 = -3 and -2.4 gives -2.
     */
    private int roundNumber(double d) {
        int decimal = (int) d;
        double p = d - decimal;
        int ready = (int) (p * 10);

        if (ready >= 5)
            decimal += 1;
        else if (ready <= -5)
            decimal -= 1;

        return decimal;
    }

    /**
     * Rotates the bitmap by the given degrees and then scales it by screen density, all in one
     * matrix passed to Bitmap.createBitmap with filtering on. The new bitmap takes the bounding
     * box of the transformed image, so a 20 by 20 bitmap at density 2 turned 45 degrees comes out
     * about 57 pixels on each side.
     */
    private BitmapDrawable rotateBitmap(Bitmap b, float degrees) {
        int width = b.getWidth();
        int height = b.getHeight();
        Matrix mtx = new Matrix();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        mtx.postRotate(degrees);
        mtx.postScale(density, density);
        Bitmap rotatedBMP = Bitmap.createBitmap(b, 0, 0, width, height, mtx, true);
        BitmapDrawable bmd = new BitmapDrawable(rotatedBMP);
        return bmd;
    }
}
