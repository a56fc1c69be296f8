/*
 * Static utilities for currency formatting that follows the current Country, conversion between
 * Date and UTC timestamp text, display formatting with patterns read from string resources,
 * resource lookup by name through reflection, delayed execution and content URI path lookup.
 * Pattern and resource lookups go through TimbritApplication.getAppContext(), so that context must
 * exist before they run. Each call builds its own SimpleDateFormat.
 */
package com.pelmemex.timbrit.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.TimbritApplication;
import com.pelmemex.timbrit.models.Country;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class Helpers
{

    public static int getColor(Context context, int colorResId)
    {
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * Uses the default locale's currency format, and a null amount prints as zero. For Colombia
     * the fraction digits are forced to zero, so 1234.56 is rounded to 1235 before the symbol and
     * grouping are added.
     */
    public static String moneyFormat(Number money)
    {
        if(money == null)
            money = 0;
        NumberFormat format = NumberFormat.getCurrencyInstance();
        if(Country.isColombia())
        {
            format.setMaximumFractionDigits(0);
            format.setMinimumFractionDigits(0);
        }
        return format.format(money);
    }

    /**
     * Reads the layout that toGMTString writes, with milliseconds and a literal Z, in UTC. It
     * returns null when the text does not match, because the ParseException is swallowed.
     */
    public static Date fromGMTString(String date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date value = null;
        try
        {
            value = sdf.parse(date);
        }catch(ParseException parseException) { }
        return value;
    }

    /**
     * Parses hour and minute in the default time zone, so only those fields of the Date are
     * meaningful. On failure the exception is printed and null is returned.
     */
    public static Date fromTime(String time)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Date d = null;
        try
        {
            d = simpleDateFormat.parse(time);
        }
        catch(ParseException ex)
        {
            System.out.println("Exception " + ex);
        }
        return d;
    }

    /**
     * Shifts the current moment by whole calendar days in the default zone and keeps the time of
     * day.
     */
    public static Date addDays(int days)
    {
        Date dt = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        // A negative count moves back from now.
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /**
     * Inverse of fromGMTString; a null Date gives an empty string.
     */
    public static String toGMTString(Date date)
    {
        String timestamp = "";
        if(date != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            timestamp = sdf.format(date);
        }
        return timestamp;
    }

    /**
     * Formats with the long_date_format resource pattern in the device locale, always rendered in
     * GMT; null gives an empty string.
     */
    public static String longDate(Date date)
    {
        String timestamp = "";
        if(date != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(TimbritApplication.getAppContext().getString(R.string.long_date_format), Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            timestamp = sdf.format(date);
        }
        return timestamp;
    }

    public static String stringDate(Date date)
    {
        String timestamp = "";
        if(date != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(TimbritApplication.getAppContext().getString(R.string.string_date_format), Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            timestamp = sdf.format(date);
        }
        return timestamp;
    }

    /**
     * The zone is set to GMT only when convert is true. Otherwise the device zone is used, so the
     * same Date can print a different day near midnight.
     */
    public static String sortDate(Date date, Boolean convert)
    {
        String timestamp = "";
        if(date != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(TimbritApplication.getAppContext().getString(R.string.string_date_sort_format), Locale.getDefault());
            if(convert)
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            timestamp = sdf.format(date);
        }
        return timestamp;
    }

    /**
     * Unlike the formatters above, it sets no zone, so the time prints in the device's default
     * zone.
     */
    public static String timeDate(Date date)
    {
        String timestamp = "";
        if(date != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(TimbritApplication.getAppContext().getString(R.string.time_date_format), Locale.getDefault());
            timestamp = sdf.format(date);
        }
        return timestamp;
    }

    public static String moment(Date date)
    {
        PrettyTime prettyTime = new PrettyTime();
        return prettyTime.format(date);
    }

    /**
     * Reads the static int field named resName from a generated resource class by reflection;
     * getInt ignores its argument for a static field. Any failure, such as an unknown name, prints
     * the stack trace and returns -1.
     */
    public static int getResId(String resName, Class<?> c)
    {
        int resId;
        try
        {
            Field idField = c.getDeclaredField(resName);
            resId = idField.getInt(idField);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            resId = -1;
        }
        return resId;
    }

    public static Resources getResources()
    {
        return TimbritApplication.getAppContext().getResources();
    }

    /**
     * Looks a string up by its field name in R.string instead of by id.
     */
    public static String getString(String resName)
    {
        return getResources().getString(getResId(resName, R.string.class));
    }

    public static Drawable getDrawable(String resName)
    {
        return getResources().getDrawable(getResId(resName, R.drawable.class));
    }

    public static String getString(int resId)
    {
        return getResources().getString(resId);
    }

    public static Drawable getDrawable(int resId)
    {
        return getResources().getDrawable(resId);
    }

    public static boolean isValidEmail(CharSequence target)
    {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static void setTimeout(Runnable runnable)
    {
        setTimeout(runnable, 500);
    }

    /**
     * The new Handler binds to the calling thread's Looper, so the calling thread must have one,
     * and the runnable later runs on that same thread.
     */
    public static void setTimeout(Runnable runnable, int delay)
    {
        new Handler().postDelayed(runnable, delay);
    }

    /**
     * When the query returns no cursor, the URI's own path is used. Otherwise the _data column of
     * the first row is read, and any failure there gives an empty string.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri)
    {
        String path;
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if(cursor == null)
        {
            path = contentUri.getPath();
        } else
        {
            cursor.moveToFirst();
            try
            {
                int idx = cursor.getColumnIndex("_data");
                path = cursor.getString(idx);
            }catch (Exception e){
                e.printStackTrace();
                path = "";
            }

            cursor.close();
        }
        return path;
    }

    /**
     * Uppercases the first character only when the string has more than one character. So "bogota"
     * becomes "Bogota", while "a" and null come back unchanged.
     */
    public static String capitalizeFirstLetter(String name)
    {
        if(name != null)
            if(name.length() > 1)
            {
                String first = name.substring(0, 1).toUpperCase();
                String rest = name.substring(1);
                name = first + rest;
            }
        return name;
    }
}
