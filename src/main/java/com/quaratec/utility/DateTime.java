/*
 * Formats dates as zero-padded month/day/four-digit-year text through one shared formatter fixed
 * to the US locale.
 */
package com.quaratec.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime {
	
	public final static SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

	public static String toShort(Date date) {
		return DATE_FORMAT_SHORT.format(date);
	}

}
