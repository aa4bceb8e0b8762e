/*
 * Represents an instant that is read from and written as a minute-precision string, four or more
 * year digits then month, day, hour and minute as two digits each and a final Z, all in GMT. The
 * string and field constructors fill a Calendar and copy its millis into the Date. toString
 * formats the fields back through the GMT helper getters, and equals and hashCode both go through
 * toString.
 */
package com.ibm.directory;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GeneralizedTime extends Date
{

	public GeneralizedTime(Date date)
	{

	 	super(date.getTime());
	}

	public GeneralizedTime(long date)
	{

	 	super(date);
	}

	public GeneralizedTime(String date)
	{
		// At least 12 characters are needed because the minute is read from positions 10 to 12;
		// anything after it, such as seconds or the Z, is ignored.
		if ((date == null) || (date.length() <= 11))
		{
		 	throw new IllegalArgumentException("Invalid generalized time string.");
		}

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar defaultTime = getZeroTimeCalendar();
		// Each field is parsed with Integer.parseInt, so a non-digit throws NumberFormatException.
		int temp = Integer.parseInt(date.substring(0, 4)); // year

		// Years up to 1969 fall back to the epoch year in GMT, so "1965" yields 1970.
		if (temp > 1969)
		{
			calendar.set(Calendar.YEAR, temp);
		}
		else
		{
		 	calendar.set(Calendar.YEAR, defaultTime.get(Calendar.YEAR));
		}

		temp = Integer.parseInt(date.substring(4, 6));  // month

		// The month is 1-based in the string and 0-based in Calendar, so "12" becomes 11 and "00"
		// maps to January.
		if (temp > 0)
		{
			calendar.set(Calendar.MONTH, temp - 1);
		}
		else
		{
		 	calendar.set(Calendar.MONTH, 0);
		}

		calendar.set(Calendar.DATE, Integer.parseInt(date.substring(6, 8))); // day
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(8, 10))); // hour
		calendar.set(Calendar.MINUTE, Integer.parseInt(date.substring(10, 12))); // min
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		this.setTime(calendar.getTime()
			.getTime());
	}
	public GeneralizedTime(int yyyy, int mm, int dd, int hh, int min, int ss)
	{

		  // This calendar uses the default time zone, while the string constructor and all getters
		  // use GMT, so the fields given here are taken as local time.
		  Calendar calendar = Calendar.getInstance();
		  Calendar defaultTime = getZeroTimeCalendar();

		  if (yyyy > 1969)
		  {
		 	calendar.set(Calendar.YEAR, yyyy);
		  }
		  else
		  {
		 	calendar.set(Calendar.YEAR, defaultTime.get(Calendar.YEAR));
		  }

		  if (mm > 0)
		  {
		 	calendar.set(Calendar.MONTH, mm - 1);
		  }
		  else
		  {
		 	calendar.set(Calendar.MONTH, 0);
		  }

		  calendar.set(Calendar.DATE, dd); // day
		  calendar.set(Calendar.HOUR_OF_DAY, hh); // hour
		  calendar.set(Calendar.MINUTE, min); // min
		  calendar.set(Calendar.SECOND, ss); // sec
		  calendar.set(Calendar.MILLISECOND, 0);
		  setTime(calendar.getTime()
			.getTime());
	}
	/**
	 * Because toString drops seconds and milliseconds, two instants in the same GMT minute are
	 * equal, and hashCode agrees for the same reason.
	 */
	public boolean equals(Object o)
	{

		if (o instanceof GeneralizedTime)
		{
		 	return(this.toString()
		   	.equals(((GeneralizedTime)o).toString()));
		}
		else
		{
	 		return false;
		}
	}

	public int hashCode()
	{

	 	return(this.toString()
	  	.hashCode());
	}

	/**
	*  @return String representation of the date
	*/
	public String toString()
	{

	 	StringBuffer sb = new StringBuffer();
	 	// Calendar month index 2 gives "3", which make2Digit pads to "03".
	 	String temp = Integer.toString(getMonthNumber() + 1);
	 	sb.append(getYYYY())
	  	.append(make2Digit(temp))
			.append(make2Digit(getDD()))
			.append(make2Digit(gethh()))
			.append(make2Digit(getmm()))
			.append("Z");
		return sb.toString();
	}

	private Calendar getZeroTimeCalendar()
	{

		Calendar tmp = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		tmp.setTime(new Date(0));
		return tmp;
	}

	/**
	 * Length is checked on the untrimmed value, so only a one-character input is padded, as "7" to
	 * "07".
	 */
	private String make2Digit(String value)
	{

	 	String tmp = value.trim();

		if (value.length() < 2)
	 	{
			tmp = "0" + tmp;
	 	}

		return tmp;
	}

	/**
	 * Each helper builds a fresh GMT calendar from this instant, so the getters reflect any later
	 * setTime call.
	 */
	private int getHourNumber()
	{

	 	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	 	calendar.setTime(this);

	 	return calendar.get(Calendar.HOUR_OF_DAY);
	}

	private int getMinuteNumber()
	{

	 	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	 	calendar.setTime(this);

	 	return calendar.get(Calendar.MINUTE);
	}

	private int getMonthNumber()
	{

	 	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	 	calendar.setTime(this);

	 	return calendar.get(Calendar.MONTH);
	}

	private int getDayNumber()
	{

  		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	 	calendar.setTime(this);

	 	return calendar.get(Calendar.DATE);
	}

	private int getYearNumber()
	{

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	 	calendar.setTime(this);

	 	return calendar.get(Calendar.YEAR);
	}

	public String getMM()
	{

		String tmp = Integer.toString(getMonthNumber() + 1);

		if (tmp.length() == 1)
	 	{
			tmp = "0" + tmp;
	 	}

		tmp = tmp.trim();

		return tmp;
	}

	public String getDD()
	{

	 	String tmp = Integer.toString(getDayNumber());

		if (tmp.length() == 1)
	 	{
			tmp = "0" + tmp;
	 	}

		return tmp;
	}

	public String getYY()
	{

	 	String tmp = Integer.toString(getYearNumber());

		// Keeps the third and fourth characters, so a four-digit year keeps its last two digits.
		if (tmp.length() > 2)
	 	{
			tmp = tmp.substring(2, 4);
	 	}

		tmp = tmp.trim();

		return tmp;
	}

	public String getYYYY()
	{

	 	return(Integer.toString(getYearNumber())
	  	.trim());
	}

	public String gethh()
	{

	 	String tmp = Integer.toString(getHourNumber());

	 	if (tmp.length() == 1)
	 	{
			tmp = "0" + tmp;
	 	}

	 	tmp = tmp.trim();

			return tmp;
	}

	public String getmm()
	{

	 	String tmp = Integer.toString(getMinuteNumber());

	 	if (tmp.length() == 1)
	 	{
			tmp = "0" + tmp;
	 	}

	 	tmp = tmp.trim();

	 	return tmp;
	}
}
