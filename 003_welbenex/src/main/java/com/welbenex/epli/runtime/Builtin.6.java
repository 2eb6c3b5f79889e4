package com.welbenex.epli.runtime;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

import com.welbenex.epli.runtime.Condition.CONDITION;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;

public class Builtin 
{

	public static Object FLOATBIN(Object X, int P, int Q)
	{
		try 
		{
			// Dividing by 3.32 turns binary digits into decimal digits. For example, 16 gives 4
			// and yields a Float, 24 gives 7 and yields a Double, and 53 gives 15 and is handed to
			// FLOATDEC. Any failure raises CONVERSION and returns null.
			P = (int)(P * 1.0 / 3.32);		// convert binary digits to decimal digits
			Q = (int)(Q * 1.0 / 3.32);
			if (P <= 5)
			{
				return Float.valueOf(X.toString());
			}
			else if (P <= 10)
			{
				return Double.valueOf(X.toString());
			}
			else // return a FLOATDEC
			{
				return FLOATDEC(X, P, Q);
			}
		} 
		catch (Exception e) 
		{
			Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "FIXED DECIMAL");
			return null;
		}
	}

	public static Object ROUND(Object X, int N)
	{
		try
		{
			MathContext mc;
			try
			{
				
			// the precision is the number of integer digits plus N
				int digits;
				double dplus = Math.abs(EPLIConversion.toDouble(X));
				if (dplus < 1.0)
				{
					digits = 1;
				}
				else
				{
					digits = (int)(Math.log10(dplus)+1.0);
				}
				// A precision of zero or less makes MathContext throw, which raises ERROR and
				// returns X unchanged.
				mc = new MathContext(digits + N, EPLI.RoundingRound);
			}
			catch(IllegalArgumentException e)
			{
				Condition.RaiseCondition(CONDITION.ERROR, MessagesAndCodes.INVALIDARGUMENT);
				return X;
			}
			switch (EPLITYPES.typeof(X))
			{
			case FIXEDBIN07:	return new BigDecimal( ((Byte)X).intValue(), mc).byteValue();
			case FIXEDBIN15:	return new BigDecimal( ((Short)X).shortValue(), mc).shortValue();
			case FIXEDBIN31:	return new BigDecimal( ((Integer)X).intValue(), mc).intValue();
			case FIXEDBIN63:	return new BigDecimal( ((Long)X).longValue(), mc).longValue();
			case FIXEDBINn:		return FixedBin.valueOf( new BigDecimal((BigInteger)X, mc).toBigInteger() );
			case FIXEDBINpq:	FixedBin xx = (FixedBin)X;
									// A negative N keeps the value's existing scale.
									if (N<0) N = xx.scale();
									if ((xx instanceof FixedBin))
									{
										return new FixedBin(xx, xx.digits(), N);
									}
									else
									{	
										return FixedBin.valueOf( new BigDecimal(xx.toString(),mc).toString(), xx.digits(), N );
									}
			case FLOATBIN32:    return new BigDecimal( ((Float)X).doubleValue(), mc).floatValue();
			case FLOATBIN64:	return new BigDecimal( ((Double)X).doubleValue(), mc).doubleValue();
			case FLOATDEC:		return ((BigDecimal)X).add(BigDecimal.ZERO,mc);
			// FIXEDDEC ignores mc and keeps exactly N digits after the point.
			case FIXEDDEC:		return ((BigDecimal)X).setScale(N,EPLI.RoundingRound);
			case COMPLEX:		Complex c = new Complex( ((Complex)X).realValue(), 0.0);
								return c;
			case PICTURE:		if (((Picture)X).isDecimal())
										return new Picture(((Picture)X).getPicture(), new BigDecimal(((Picture)X).toString(), mc));
			default:            {}
			}
		}
		catch (Exception e)
		{			
		}
		// Every unhandled type or failure ends here and returns X unchanged.
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, X.getClass().getName());
		return X;
	}
	
	public static BigDecimal ROUNDDEC(BigDecimal X, int N)
	{
		try
		{
			// N is the count of digits kept after the point. A negative N rounds to the left of
			// the point.
			return X.setScale(N, EPLI.RoundingRound);
		}
		catch (Exception e)
		{			
		}
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, X.getClass().getName());
		return null;
	}
	
	
		public static Integer SIGN(Object X)
	{
		try
		{
			// Returns -1, 0 or 1. Types not listed raise CONVERSION and return null.
			switch (EPLITYPES.typeof(X))
			{
			case FIXEDDEC:		BigDecimal bd = (BigDecimal)X;
									return Integer.valueOf(bd.compareTo(BigDecimal.ZERO));
			case FIXEDBINpq:	FixedBin fb = (FixedBin)X;
									return Integer.valueOf(fb.compareTo(FixedBin.ZERO));
			case COMPLEX:		double re = ((Complex)X).real();
									if (re > 0.0)
									{
										return 1;
									}
									if (re < 0.0)
									{
										return -1;
									}
									return 0;
			case FIXEDBIN07:	byte by = (Byte)X;
									if (by > 0)
									{
										return 1;
									}
									if (by < 0)
									{
										return -1;
									}
									return 0;
			case FIXEDBIN15:	short sh = (Short)X;
									if (sh > 0)
									{
										return 1;
									}
									if (sh < 0)
									{
										return -1;
									}
									return 0;
			case FIXEDBIN31:	int in = (Integer)X;
									if (in > 0)
									{
										return 1;
									}
									if (in < 0)
									{
										return -1;
									}
									return 0;
			case FIXEDBIN63:	long ln = (Long)X;
									if (ln > 0)
									{
										return 1;
									}
									if (ln < 0)
									{
										return -1;
									}
									return 0;
			case FIXEDBINn:		BigInteger bi = (BigInteger)X;
									return bi.compareTo(BigInteger.ZERO);
			case FLOATBIN32:	float fl = (Float)X;
									if (fl > 0.0F)
									{
										return 1;
									}
									if (fl < 0.0F)
									{
										return -1;
									}
									return 0;
			case FLOATBIN64:	double dbl = (Double)X;
									if (dbl > 0.0)
									{
										return 1;
									}
									if (dbl < 0.0)
									{
										return -1;
									}
									return 0;
			case PICTURE:		Picture pc = (Picture)X;
									if (pc.isDecimal())
									{	
										return pc.compareTo(Picture.ZERO);
									}
			default:			{}
			}			
		}
		catch (Exception e)
		{			
		}	
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
		return null;
	}

	public static Integer TRUNC(Object X)
	{
		try
		{
			switch (EPLITYPES.typeof(X))
			{
			// Floating and decimal values drop their fraction toward zero. Wider integers keep
			// only their low 32 bits.
			case FIXEDBIN07:	return (int)((Byte)X).byteValue();
			case FIXEDBIN15:	return ((Short)X).intValue();
			case FIXEDBIN31:	return ((Integer)X).intValue();
			case FIXEDBIN63:	return ((Long)X).intValue();           
			case FIXEDBINn:		return ((BigInteger)X).intValue();
			case FIXEDDEC:		return ((BigDecimal)X).intValue();   
			case FIXEDBINpq:    return ((FixedBin)X).intValue();              
			case FLOATBIN32:	return ((Float)X).intValue();
			case FLOATBIN64:	return ((Double)X).intValue();     
			case COMPLEX:		return (int)((Complex)X).realValue();
			case PICTURE:		return ((Picture)X).intValue();
			default:            {}
			}			
		}
		catch (Exception e)
		{			
		}
		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "numeric");
		return null;
	}

	   private static String OnChar = " "; 
	    public static String ONCHAR()
	    {
	        return OnChar;
	    }

	    private static String OnSource = " ";
	    public static String ONSOURCE()
	    {
	        return OnSource;
	    }
	    
	    public static Double RANDOM(int X)
	    {
	    	// Reseeding replaces the shared generator, so later RANDOM() calls continue the seeded
	    	// sequence.
	    	Rnd = new Random(X);
	        return Rnd.nextDouble();
	    }
	    private static Random Rnd = null;  
	    public static Double RANDOM()
	    {
	    	if (Rnd == null)
	    	{	
	    		Rnd = new Random();
	    	}
	        return Rnd.nextDouble();
	    }

	    public static String REPEAT(String X, int Y)
	    {
	    	// When STRINGRANGE is disabled, a negative count returns null. Otherwise the loop runs
	    	// no times and returns an empty string.
	    	if (Y < 0)
	    	{
	    		if (!Condition.IsEnabled(CONDITION.STRINGRANGE)) return null;
	    		Condition.RaiseCondition(CONDITION.STRINGRANGE, MessagesAndCodes.BUILTINREPEAT);
	    	}
	    	StringBuilder ret = new StringBuilder();
	    	// Appends Y+1 copies, so REPEAT("AB",2) gives "ABABAB".
	    	for (int i = 0;  i <= Y; i++)
	    	{
	    		ret.append(X);
	    	}
	    	return ret.toString();
	    }

	    public static Integer VERIFY(String X, String Y, Integer N)
	    {
	    	// N is a 1-based start position that defaults to the first character. Out of range
	    	// with STRINGRANGE disabled returns null.
	    	if (N==null) N = 1;	    	
	    	if (N <= 0 || N > X.length())
	    	{
	    		if (!Condition.IsEnabled(CONDITION.STRINGRANGE)) return null;
	    		Condition.RaiseCondition(CONDITION.STRINGRANGE, MessagesAndCodes.BUILTINVERIFY);
	    	}
	    	// Returns the 1-based position of the first character of X not found in Y, or 0 if
	    	// every character is found. For example, VERIFY("12A","0123456789") gives 3.
	    	for (int i = N-1; i < X.length(); i++)
	    	{
	    		// if this char of X is not in Y then return the index
	    		if ( Y.indexOf(X.charAt(i)) < 0)
	    		{
	    			return i+1;
	    		}
	    	}
	    	return 0;
	    }

	    public static void ENTRYADDR(Entry lhs, Entry rhs)
	    { 
	    	lhs.assign(rhs);
	    }
	    
	    /**
	     * Keeps the real part of c1 and sets the imaginary part from c2. Types not listed are
	     * parsed from their string form.
	     */
	    public static Complex IMAG(Complex c1, Object c2)
	    { 
	    	double d;
	    	switch (EPLITYPES.typeof(c2))
			{
			case FIXEDBIN07:	d = ((Byte)c2).doubleValue(); break;   
			case FIXEDBIN15:	d = ((Short)c2).doubleValue(); break;
			case FIXEDBIN31:	d = ((Integer)c2).doubleValue(); break;
			case FIXEDBIN63:	d = ((Long)c2).doubleValue(); break;
			case FIXEDBINn:		d = ((BigInteger)c2).doubleValue(); break;
			case FIXEDDEC:		d = ((BigDecimal)c2).doubleValue(); break;
			case FIXEDBINpq:	d = ((FixedBin)c2).doubleValue(); break;
			case FLOATBIN32:	d = ((Float)c2).doubleValue(); break;
			case FLOATBIN64:	d = (Double)c2; break;
			case BIT1:			d = ((Boolean)c2).booleanValue() ? 1.0 : 0.0; break;
			case BITn:
			case BITVAR:		{ double bits = (double)((BitN)c2).toLongArray()[0]; }
								// falls through to parse the string form
			default:            try 
									{
										d = Double.parseDouble(c2.toString());
									}
									catch(NumberFormatException e) 
									{	
										Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.NUMBERFORMAT, "COMPLEX", c2.toString(), e.getMessage());
										return null;
									}
			}
	    	return new Complex(c1.real().doubleValue(), d);
	    }
	    
	    public static void ONCHAR(String x)
	    {
	    	// Only the first character is kept. Null or empty resets it to a blank.
	    	if (x==null || x.isEmpty())
	    	{
	    		OnChar=" ";
	    	}
	    	else
	    	{
	    		if (x.length() > 1)
	    		{
	    			OnChar = x.substring(0, 1);
	    		}
	    		else
	    		{
	    			OnChar = x;
	    		}
	    	}
	    }
	    
	    public static void ONSOURCE(String x)
	    {
	    	// Null stores an empty string, unlike the initial single blank.
	    	if (x==null)
	    	{
	    		OnSource="";
	    	}
	    	else
	    	{
	    		OnSource = x;
	    	}		    	
	    }
	    
	    /**
	     * Keeps the imaginary part of c1 and sets the real part from c2.
	     */
	    public static Complex REAL(Complex c1, Object c2)
	    { 
	    	double d;
	    	switch (EPLITYPES.typeof(c2))
			{
			case FIXEDBIN07:	d = ((Byte)c2).doubleValue(); break;   
			case FIXEDBIN15:	d = ((Short)c2).doubleValue(); break;
			case FIXEDBIN31:	d = ((Integer)c2).doubleValue(); break;
			case FIXEDBIN63:	d = ((Long)c2).doubleValue(); break;
			case FIXEDBINn:		d = ((BigInteger)c2).doubleValue(); break;
			case FIXEDDEC:		d = ((BigDecimal)c2).doubleValue(); break;
			case FIXEDBINpq:	d = ((FixedBin)c2).doubleValue(); break;
			case FLOATBIN32:	d = ((Float)c2).doubleValue(); break;
			case FLOATBIN64:	d = (Double)c2; break;
			case BIT1:			d = ((Boolean)c2).booleanValue() ? 1.0 : 0.0; break;
			case BITn:
			case BITVAR:		{ double bits = (double)((BitN)c2).toLongArray()[0]; }
								// falls through to parse the string form
			default:            try 
									{
										d = Double.parseDouble(c2.toString());
									}
									catch(NumberFormatException e) 
									{	
										Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.NUMBERFORMAT, "COMPLEX", c2.toString(), e.getMessage());
										return null;
									}
			}
	    	return new Complex(d, c1.imag().doubleValue());
	    }
	    public static String DATE()
		{
			  // Two-digit year, six characters in all.
			  SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
			  sdf.setTimeZone(TimeZone.getDefault());
			  String str = sdf.format(new Date());
			  return str;
		}
	
		public static String TIME()
		{
			  // Nine characters, ending in milliseconds.
			  return new SimpleDateFormat("HHmmssSSS").format(Calendar.getInstance().getTime());
		}
		
	    private static String datespec(String input)
	    {
	    	// Null gives the default spec used by DATETIME and DAYS.
	    	if (input == null) return "yyyyMMddhhmmssS";
	    	// Order matters. "DDD" must go before "DD" and "999999" before "999", or the longer
	    	// tokens would be split. 'Y' is lowered last, after "ZY" is handled. For example,
	    	// "YYYYMMDD" becomes "yyyyMMdd".
	    	return input.replace("ZY", "yy").replace("ZD", "dd").replace("ZM", "MM")
	    				.replace("MI","mm").replace("Mmm", "M").replace("MMM","M")
	    				.replace("DDD", "D")
	    				.replace("DD", "dd").replace("SS", "ss")
	    				.replace("999999", "S").replace("999", "S")
	    				.replace('Y', 'y');
	    }
	    
	    public static String DATETIME(String Y)
	    {
	    	boolean uc = true;
	    	String format;
	    	if (Y == null)
	    	{
	    		format = datespec(null);
	    	}
	    	else
	    	{	// An uppercase MMM means it is for a date string that is uppercased.
	    		// Output is uppercased, which affects month names, unless the spec contains "Mmm".
	    		uc = ! Y.contains("Mmm");;
	    		format = datespec(Y);
	    	}
	    	try
	    	{
	    		SimpleDateFormat sdf = new SimpleDateFormat(format);
	    		sdf.setTimeZone(TimeZone.getDefault());
	    		String str = uc ? sdf.format(new Date()).toUpperCase() : sdf.format(new Date());
	    		return str;
	    	}
	    	catch (IllegalArgumentException f)
	    	{	// bad date spec
	    		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTDATESPEC, format);
	    		return null;
	    	}
	    }
	    
		private static int dateToLilianDay(Date date) 
		{
			int subDays = 578100;
			int year, month, day; 
			int numDays = 0;
			
			// Get year, month, and day
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			String str = df.format(date);
			year = Integer.parseInt(str);
			df = new SimpleDateFormat("MM");
			str = df.format(date);
			month = Integer.parseInt(str);
			df = new SimpleDateFormat("dd");
			str = df.format(date);
			day = Integer.parseInt(str);
						
			// Calculate day number.
			numDays = year*365;
			
			// The term (4*(month-1)+27)/10 corrects for the short months. For example, March gives
			// 2*31-3=59 days before the 1st in a common year, and December gives 11*31-7=334.
			if (month <= 2) {
				numDays += (month-1)*31;
			} else {
				numDays += (month-1)*31 - (4*(month-1)+27)/10;
			}
			
			numDays += day;
			numDays += (year/4) - (year/100) + (year/400);

			// The leap day added by the /4, /100 and /400 terms is taken back for January and
			// February, since it has not yet occurred in that year.
			if (month < 3) {
				if ((year % 4) == 0)
					numDays--;
				if ((year % 100) == 0)
					numDays++;
				if ((year % 400) == 0)
					numDays--;
			}
			numDays = numDays - subDays;
			return numDays;
		}
		
		private static Date lilianDayToDate(int day) 
		{
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getDefault());
			// Day numbers count from the calendar's Gregorian change date.
			gc.setTime(gc.getGregorianChange());
			gc.add(Calendar.DAY_OF_MONTH, day);
			return gc.getTime();
		}
		
		public static Integer DAYS(String D, String P, Integer W)
	    {
	    	try
	    	{
	    		// A missing date uses the current date and time in the default spec, and P is then
	    		// expected to match it.
	    		if (D == null)
	    		{
	    			D = DATETIME(null);
	    		}
	    		P = datespec(P);
	    		if (W==null)
	    		{
	    			W = 1950;
	    		}
	    		SimpleDateFormat sdf = new SimpleDateFormat(P);
	    		sdf.setTimeZone(TimeZone.getDefault());
	    		// Any spec or parse failure raises CONVERSION and returns null.
	    		Date date = sdf.parse(D);
	    		return dateToLilianDay(date);
	    	}
	    	catch (ParseException e)
	    	{	// bad date spec
	    		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTDATESPEC, P);
	    		return null;
	    	}
	    	catch (IllegalArgumentException f)
	    	{	// bad date spec
	    		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTDATESPEC, P);
	    		return null;
	    	}
	    }
		
	    public static String DAYSTODATE(Integer D, String P, Integer W)
	    {
	    	Date dt = lilianDayToDate(D);
	    	P = datespec(P);
    		if (W==null)
    		{
    			W = 1950;
    		}
	    	try
	    	{
	    		SimpleDateFormat sdf = new SimpleDateFormat(P);
	    		sdf.setTimeZone(TimeZone.getDefault());
	    		return sdf.format(dt);
	    	}
	    	catch (IllegalArgumentException f)
	    	{	// bad date spec
	    		Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.CANTCONVERTDATESPEC, P);
	    		return null;
	    	}
	    }
	    
	    public static Double DAYSTOSECS(Integer D)
	    { 
	    	Double ret  = D.doubleValue();
	    	ret = ret*86400.0;
	    	return ret;
	    }
	    public static Double SECS(String D, String P, Integer W)
	    {
	    	Integer days = DAYS(D,P,W);
	    	// Whole days only, at 86400 seconds a day.
	    	double dayz = days.doubleValue();  
	    	return dayz * 86400.0;
	    }
	    	
	    public static String SECSTODATE(Double D, String P, Integer W)
	    {
	    	// The partial day is dropped toward zero, so 172800.5 gives day 2.
	    	int days = (int)( D / 86400.0);
	    	Integer I = days;
	    	return  DAYSTODATE(I, P, W);
	    }
	    
	    public static Integer SECSTODAYS(Double D)
	    {
	    	Double ret = D/86400.0;
	    	return ret.intValue();	    	
	    }
	    public static String COLLATE()
	    {
	    	StringBuilder ret = new StringBuilder();
	    	// Characters with codes 0 through 255 in ascending order.
	    	for (int i = 0;  i < 256; i++)
	    	{
	    		ret.append((char)i);
	    	}
	    	return ret.toString();
	    }
	    
	    private static int Counter = 1;				// next value returned by COUNTER as a 5 digit id

	    public static String COUNTER()
	    {
	      // The counter starts at 1, giving "00001". Past 99999, the value grows to six digits
	      // instead of wrapping.
	      return String.format("%05d",Counter++);
	    }

	    
	    
}
