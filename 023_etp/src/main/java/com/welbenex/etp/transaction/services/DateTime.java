package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * ASKTIME gives ABSTIME, the milliseconds since 1 January 1900 00:00 local time; FORMATTIME
 * turns an ABSTIME into each date, time and count its options name (DATESEP and TIMESEP, given
 * without a value, are '/' and ':').  An output operand that is no data item is replaced in the
 * operands by its value.
 */
public class DateTime extends DefaultTransactionService implements com.welbenex.etp.transaction.api.DateTime
{
	/**
	 * A local date-time with no zone, so ABSTIME follows the JVM's local clock.
	 */
	private static final LocalDateTime EPOCH = LocalDateTime.of(1900, 1, 1, 0, 0);

	/** The date options and their fields: yyyy, yy, mm, dd or ddd, joined by DATESEP. */
	private static final String[][] DATES = {
		{"YYDDD", "yy", "ddd"}, {"YYMMDD", "yy", "mm", "dd"}, {"YYDDMM", "yy", "dd", "mm"},
		{"DDMMYY", "dd", "mm", "yy"}, {"MMDDYY", "mm", "dd", "yy"}, {"DATE", "mm", "dd", "yy"},
		{"YYYYDDD", "yyyy", "ddd"}, {"YYYYMMDD", "yyyy", "mm", "dd"}, {"YYYYDDMM", "yyyy", "dd", "mm"},
		{"DDMMYYYY", "dd", "mm", "yyyy"}, {"MMDDYYYY", "mm", "dd", "yyyy"}, {"FULLDATE", "mm", "dd", "yyyy"},
	};

	private static void store(Object[] operands, int index, Object value)
	{
		// A plain value is replaced in the array; a data item takes the value in place.
		if (!ParameterParser.isModifiable(operands[index])) operands[index] = value;
		else if (value instanceof String) ((IDatatype) operands[index]).fromText((String) value);
		else ((IDatatype) operands[index]).fromLong(((Number) value).longValue());
	}

	/** The value of an option like DATESEP: its operand's first character, or the default without one. */
	private static String separator(TransactionTags tags, Object[] operands, String tag, String otherwise)
	{
		int index = tags.indexOf(tag);
		// An absent option gives no separator; the default applies only when it is given without a
		// value.
		if (index < 0) return "";
		String text = ParameterParser.toString(operands[index]);
		return text == null || text.isEmpty() ? otherwise : text.substring(0, 1);
	}

	/** ASKTIME [ABSTIME] */
	public void askTime(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("ABSTIME");
		// Without ABSTIME the command does nothing.
		if (index >= 0) store(operands, index, EPOCH.until(LocalDateTime.now(), ChronoUnit.MILLIS));
	}

	/**
	 * FORMATTIME ABSTIME [the date options of DATES] [DATESEP] [DAYCOUNT] [DAYOFWEEK] [DAYOFMONTH]
	 * [MONTHOFYEAR] [YEAR] [TIME [TIMESEP]] [MILLISECONDS]
	 */
	public void formatTime(TransactionEnvironment environment, TransactionTags tags, Object[] operands)
	{
		int index = tags.indexOf("ABSTIME");
		// INVREQ (16).
		if (index < 0) throw new TransactionException("Missing ABSTIME", 16);
		long abstime = ParameterParser.toLong(operands[index]);
		// INVREQ with RESP2 1.
		if (abstime < 0) throw new TransactionException("ABSTIME " + abstime + " is negative", 16, 1);
		LocalDateTime time = EPOCH.plus(abstime, ChronoUnit.MILLIS);
		String dateSeparator = separator(tags, operands, "DATESEP", "/");
		// Every date option present gets its own text, so several can be asked at once.
		for (String[] date : DATES) {
			index = tags.indexOf(date[0]);
			if (index < 0) continue;
			StringBuilder text = new StringBuilder();
			for (int i = 1; i < date.length; i++) {
				// Without DATESEP the fields run together, e.g. YYMMDD gives six digits.
				if (i > 1) text.append(dateSeparator);
				if (date[i].equals("yyyy")) text.append(String.format("%04d", time.getYear()));
				else if (date[i].equals("yy")) text.append(String.format("%02d", time.getYear() % 100));
				else if (date[i].equals("mm")) text.append(String.format("%02d", time.getMonthValue()));
				else if (date[i].equals("dd")) text.append(String.format("%02d", time.getDayOfMonth()));
				else text.append(String.format("%03d", time.getDayOfYear()));
			}
			store(operands, index, text.toString());
		}
		index = tags.indexOf("TIME");
		if (index >= 0) {
			String separator = separator(tags, operands, "TIMESEP", ":");
			store(operands, index, String.format("%02d%s%02d%s%02d", time.getHour(), separator, time.getMinute(), separator, time.getSecond()));
		}
		// Whole days since the epoch at 86,400,000 ms a day, e.g. 172,800,000 gives 2.
		if ((index = tags.indexOf("DAYCOUNT")) >= 0) store(operands, index, abstime / 86400000L);
		// Java numbers Monday 1 to Sunday 7; mod 7 makes Sunday 0 and Saturday 6.
		if ((index = tags.indexOf("DAYOFWEEK")) >= 0) store(operands, index, time.getDayOfWeek().getValue() % 7);
		if ((index = tags.indexOf("DAYOFMONTH")) >= 0) store(operands, index, time.getDayOfMonth());
		if ((index = tags.indexOf("MONTHOFYEAR")) >= 0) store(operands, index, time.getMonthValue());
		if ((index = tags.indexOf("YEAR")) >= 0) store(operands, index, time.getYear());
		// The millisecond within the second, 0 to 999.
		if ((index = tags.indexOf("MILLISECONDS")) >= 0) store(operands, index, time.getNano() / 1000000);
	}
}
