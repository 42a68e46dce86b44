package de.symetor.nar.schemebrowser.utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 *Helps to format some strings to real date time objects. 
 */
public class FormatHelper {

	/**
	 *Formats the xml string to a date time object.
	 * @param timestamp the xml format string to format.
	 * @return the real date time object, or null if it cannot be parsed.
	 */
	public static Date formatXmlTimestamp(String timestamp) {
		// e.g. 2008-04-03T15:39:57+02:00
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ssZ");
		// a "Z" suffix stands for UTC, the offset "+00:00"
		timestamp = timestamp.replaceFirst("Z$", "+00:00");
		
		// remove the last colon, so the zone offset fits the pattern Z
		StringBuilder sb = new StringBuilder(timestamp);
		// Removes the last colon, so "+02:00" becomes "+0200" as pattern Z expects. Without an
		// offset it removes the seconds colon instead and fails to parse.
		final int lastIndexOf = timestamp.lastIndexOf(":");
		if(lastIndexOf > -1) {
			sb.delete(lastIndexOf, lastIndexOf + 1);
			timestamp = sb.toString();
		}				
		
		try {
			return sdf.parse(timestamp);			
		} catch (ParseException ex) {
			return null;
		}
	}
	
	/**
	 * Returns the raw timestamp when it cannot be parsed, and otherwise the short date plus the
	 * full time in the default locale.
	 */
	public static String formatXmlTimestampToDateTime(String timestamp) {
		// generate readable string
		Date d = FormatHelper.formatXmlTimestamp(timestamp);
		String result = timestamp;
		if(d != null) {
			result = FormatHelper.formatDateAsString(d);
			result += " ";
			result += FormatHelper.formatTimeAsString(d);
		}
		return result;
	}
	
	public static String formatDateAsString(Date date) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		return df.format(date);
	}
	
	public static String formatTimeAsString(Date date) {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.FULL);
		return df.format(date);
	}
}
