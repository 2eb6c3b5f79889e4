package com.welbenex.pgm;

import com.welbenex.ebp.EBP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Utils class is a collection of static utilities specific
 * to the Heirloom Computing migration tools and frameworks.
 *
 */
public class Utils {

	private static boolean HC_DEBUG     = true;			// set True to see interactive messages
	private static char    HC_LOG_LEVEL = 'D';

	public enum Disp {
		NEW,
		OLD,
		SHR,
		MOD
	};
	private static HashMap<String, String>  DDNames   = null;
	private static HashMap<String, Disp>    DDDisps   = null;
	private static HashMap<String, Integer> DDBufnos   = null;
	public static LinkedList<String> UtilArgs    = null;
	public static PrintStream        SYSPRINT    = null;
	public static           InputStream      SYSIN       = null;
	public static           String           ParmDD      = null;
	public static LinkedList<String> ControlCards = null;

	private static final SimpleDateFormat HC_TS_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static final SimpleDateFormat HC_DT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final Pattern DDName_pattern   = Pattern.compile("[a-z][a-z0-9]{0,7}");
	private static final Pattern DDDisp_pattern   = Pattern.compile("[a-z][a-z0-9]{0,7}\\.disp");
	private static final Pattern DDBufno_pattern  = Pattern.compile("[a-z][a-z0-9]{0,7}\\.bufno");

	// Saved SYSPRINT, SYSIN and control cards for nested calls

	private static LinkedList<PrintStream>	SysprintStack = new LinkedList<PrintStream>();
	private static LinkedList<InputStream>	SysinStack = new LinkedList<InputStream>();
	private static LinkedList<LinkedList<String>> ControlCardsStack = new LinkedList<LinkedList<String>>();

	private static LinkedList<String> MissingConfigPaths = new LinkedList<String>();

	public static Utils fakeUtils = new Utils(); // cheat so we can access Member inner class without being Utils class

	public class StringInputStream extends InputStream {
		private byte[][]        buf        = null;
		private boolean         eof        = false;
		private int             lines      ;
		private int             line       ;
		private int             counter    ;
		private int             buflen     ;

		public StringInputStream(LinkedList<String> strs) {
			lines = strs.size();
			buf = new byte[lines][];
			int i = 0;
			for (String s : strs) {
				buf[i++] = s.getBytes();
			}
			if (lines == 0) {
				buflen = 0;
				eof = true;
			} else {
				buflen = buf[0].length;
				eof = false;
			}
			counter = 0;
			line = 0;
		}

		@Override
		public int read() {
			byte[] b = new byte[1];
			if (read(b, 0, 1) < 0) {
				return -1;
			}
			return b[0];
		}

		@Override
		public int read(byte[] b) {
			return read(b, 0, 1);
		}

		@Override
		public int read(byte[] b, int boff, int blen) {
			if (eof == true) {
				return -1;
			}
			int rc = 0;
			while (line < lines && blen > 0) {
				if (counter < buflen) {
					b[boff++] = buf[line][counter++];
					blen--;
					rc++;
				}
				if (counter >= buflen) {
					line++;
					counter = 0;
					if (line < lines) {
						buflen = buf[line].length;
					}
				}
			}
			eof = (line >= lines);
			return (eof && rc == 0) ? -1 : rc;
		}

	}
	public class Member {
		public String  Name;
		public String  NewName;
		public boolean Replace;
		public Member(String name, String newname, String replace) {
			Name = name;
			NewName = newname;
			if (replace == null) {
				(Replace) = false;
			} else if (replace.equals("R")) {
				(Replace) = true;
			} else {
				(Replace) = false;
			}
		}
	}

	public static void Init() {

		if (!EBP.Loaded) {
			EBP.ReloadConfig();
		}

		TimeZone tz = TimeZone.getTimeZone("UTC");
		HC_TS_FORMAT.setTimeZone(tz);
		HC_DT_FORMAT.setTimeZone(tz);

		DDNames         = new HashMap<String, String>();
		DDDisps         = new HashMap<String, Disp>();
		DDBufnos        = new HashMap<String, Integer>();
		ControlCards    = new LinkedList<String>();
		UtilArgs        = new LinkedList<String>();

		String err = getPropertyString("errorlevel");
		if (err == null) {
			HC_LOG_LEVEL = 'W';
		} else {
			HC_LOG_LEVEL = err.toUpperCase().charAt(0);
		}

		String msgs = getPropertyString("messages");
		HC_DEBUG    = (msgs != null) && msgs.equalsIgnoreCase("yes");

		MissingConfigPaths.clear();

	}

	private Utils() {
		Init();
	}


	private static boolean printableMsg(String msgid, char msglvl) {
		switch (msgid.charAt(msgid.length() - 1)) {
		case 'D': if (msglvl=='D')                                 {return true;} break;
		case 'I': if (msglvl=='D' || msglvl=='I')                  {return true;} break;
		case 'W': if (msglvl=='D' || msglvl=='I' || msglvl=='W')   {return true;} break;
		case 'E': if (msglvl=='D' || msglvl=='I' || msglvl=='W' || msglvl=='E') {return true;} break;
		default : return true;
		}
		return false;
	}

	public static String log(PrintStream ps, String msgid, Object... elements) {
		return log(false, ps, HC_LOG_LEVEL, msgid, elements);
	}
	public static String log(boolean console, PrintStream ps, String msgid, Object... elements) {
		return log(console, ps, HC_LOG_LEVEL, msgid, elements);
	}
	public static String log(boolean console, String msgid, Object... elements) {
		return log(console, SYSPRINT, HC_LOG_LEVEL, msgid, elements);
	}

	/**
     * Formats a message and prints it to the given PrintStream.
     *
     * @param console Set true to also display this log message on the console when HC_DEBUG is on.
     * @param ps stream the message is printed to, may be null
     * @param msglvl level deciding whether the message is printable
     * @param msgid message is taken from {@code Utils.getMessage(msgid)}
     * @return the formatted message
     *
     */
	public static String log(boolean console, PrintStream ps, char msglvl, String msgid, Object... elements) {

		String msg;
		try {
			msg = String.format(Utils.getMessage(msgid), elements);
		} catch (Exception e) {
			msg = String.format(Utils.getMessage("HCI601E"), (Object)msgid);
		}
		boolean isPrintable = printableMsg(msgid, msglvl);
		if (HC_DEBUG && console && isPrintable) {
			if (msgid.charAt(msgid.length() - 1) == 'D') {
				System.out.println(EBP.getDateTime() + " === " + msg);
			} else {
				System.err.println(EBP.getDateTime() + " === " + msg);
			}
		}
		if (ps != null && isPrintable) {
			ps.println(msg);
		}
		return msg;
	}

	private static Properties utilprops = null;

	public static boolean loadUtilProperties(String name) {

		utilprops = new Properties();
		String work = getHome();

		// try for allocate properties stream first
		InputStream is    = setupDD("PROPS", (InputStream)null);
		if (is != null) {
			try {utilprops.load(is); return false;} catch (Exception e) {}
		}

		// search known file spots

		File f = new File(work + File.separator + name.toLowerCase() + ".properties");
		if (f.canRead() == false) {
			f = new File(work + File.separator + name.toUpperCase() + ".properties");
			if (f.canRead() == false) {
				f = new File(work + File.separator + name.toUpperCase() + ".PROPERTIES");
			}
		}
		if (f.canRead() == false) {
			f = new File(name.toLowerCase() + ".properties");
			if (f.canRead() == false) {
				f = new File(name.toUpperCase() + ".properties");
				if (f.canRead() == false) {
					f = new File(name.toUpperCase() + ".PROPERTIES");
				}
			}
		}
		if (f.canRead() == false) {
			for (String aDatalib : DataLib(true)) {
				f = new File(aDatalib + File.separator + name.toUpperCase() + ".properties");
				if (f.canRead()) {break;}
				f = new File(aDatalib + File.separator + name.toUpperCase() + ".PROPERTIES");
				if (f.canRead()) {break;}
				f = new File(aDatalib + File.separator + name.toLowerCase() + ".properties");
				if (f.canRead()) {break;}
			}
		}

		// using the first file we can find, we load util properties

		try {
			if (f != null && f.canRead()) {
				FileInputStream fis = new FileInputStream(f);
				utilprops.load(fis);
				fis.close();
			}
		} catch (IOException ee) {
			return true;
		}

		// copy all but *.url, *.user, *.password and *.driver entries into the system properties

		if (f != null && f.canRead()) {
			Iterator<Map.Entry<Object,Object> > iter = utilprops.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Object,Object> entry  = iter.next();
				Object entryKey = entry.getKey();
				if (entryKey instanceof String) {
					String entryKeyString = (String)entryKey;
					if (!entryKeyString.endsWith(".url")
							&& !entryKeyString.endsWith(".user")
							&& !entryKeyString.endsWith(".password")
							&& !entryKeyString.endsWith(".driver")) {
						String entryValueString = (String)entry.getValue();
						System.setProperty(entryKeyString, entryValueString);
					}
				}
			}
			return false;
		} else {
			return true;
		}

	}

	public static String getUtilPropertyString(String name) {
		if (utilprops == null)
			return null;
		String rc = utilprops.getProperty(name);
		if (rc == null) {
			rc = utilprops.getProperty(name.toLowerCase());
		}
		if (rc != null) rc = rc.trim();
		return rc;
	}

	public static String[] getUtilPropertyPrefixes() {
		if (utilprops == null)
			return new String[0];

		ArrayList<String> prefixArray = new ArrayList<String>();
		Enumeration<Object> keys = utilprops.keys();

		while (keys.hasMoreElements()) {
			String aPrefix = (String)keys.nextElement();
			if (aPrefix.contains(".")) {
				aPrefix = aPrefix.substring(0, aPrefix.indexOf('.'));
			}
			if (!prefixArray.contains(aPrefix)) {
				prefixArray.add(aPrefix);
			}
		}
		return prefixArray.toArray(new String[0]);
	}

	public static Properties getUtilProperties(String prefix) {
		if (utilprops == null)
			return null;

		Properties    props  = new Properties();
		Enumeration<Object> keys   = utilprops.keys();
		prefix += ".";
		String prefixLC  = prefix.toLowerCase();

		while (keys.hasMoreElements()) {
			String aKey = (String)keys.nextElement();
			if (aKey.startsWith(prefix) || aKey.startsWith(prefixLC)) {
				String value = utilprops.getProperty(aKey);
				if (value != null) value = value.trim();
				props.put(aKey.replace(prefix, ""), value);
			}
		}
		return props;
	}

	public static void setUtilPropertyString(String name, String value) {
		if (utilprops == null)
			return;
		utilprops.setProperty("ebp." + name, value);
	}

	public static void mergeUtilPropertiesWithSystem() {

		Properties sqlProperties = getUtilProperties("sql");
		if (sqlProperties != null && !sqlProperties.isEmpty()) {
			Enumeration<Object> iter = sqlProperties.keys();
			while (iter.hasMoreElements()) {
				Object aProp = iter.nextElement();
				if (aProp instanceof String) {
					System.setProperty("sql." + (String)aProp, sqlProperties.getProperty((String)aProp));
				}
			}
		} else {
			String[] Prefixes = getUtilPropertyPrefixes();
			for (String aPrefix : Prefixes) {
				sqlProperties = getUtilProperties(aPrefix);
				if (sqlProperties != null && sqlProperties.getProperty("url") != null) {
					Enumeration<Object> iter = sqlProperties.keys();
					while (iter.hasMoreElements()) {
						Object aProp = iter.nextElement();
						if (aProp instanceof String) {
							String aPropName = "sql." + aPrefix + "." + (String)aProp;
							System.setProperty(aPropName, sqlProperties.getProperty((String)aProp));
						}
					}
				}
			}
		}

	}

	private static String LastHome = null;

	public static String getHome() {
		if (LastHome == null) {
			LastHome = Utils.class.getProtectionDomain().getCodeSource().getLocation().getPath()
					.replaceFirst("/com/welbenex/pgm/Utils.class/?", "").replaceFirst("/WEB-INF/classes", "").replaceAll("%20", " ").replaceAll("%23", "#");
			if (LastHome == null) {
				LastHome = ".";
			}
		}
		return LastHome;
	}

    private static Properties messageproperties = null;
    private static Locale     global_locale = null;
    private static String     global_locale_lang = "en";
    private static String     global_locale_coun = "US";

    public static synchronized String getLocaleMessage(String name, Locale local_locale) {
        if (!local_locale.equals(global_locale)) {
            global_locale = local_locale;
            global_locale_lang = local_locale.getLanguage();
            global_locale_coun = local_locale.getCountry();
            messageproperties = null;
        }
        if (messageproperties == null) {
            messageproperties = new Properties();
            String work = getHome();
            try {
                File f = new File(work + File.separator + "ebp_" + global_locale_lang + "_" + global_locale_coun + ".properties");
                if (f.canRead() == false) {
                    f = new File(work + File.separator + "ebp_" + global_locale_lang + ".properties");
                    if (f.canRead() == false) {
                        f = new File(work + File.separator + "ebp_en_US.properties");
                        if (f.canRead() == false) {
                            f = new File(work + File.separator + "ebp_en.properties");
                            if (f.canRead() == false) {
                                f = new File("ebp_en_US.properties");
                                if (f.canRead() == false) {
                                    f = new File(work + File.separator + "ebp.properties");
                                    if (f.canRead() == false) {
                                        return ("$HASP001E [missing " + name + " message file for locale " + global_locale_coun + "]");
                                    }
                                }
                            }
                        }
                    }
                }
                messageproperties.load(new java.io.FileInputStream(f));
            } catch (IOException e) {
                messageproperties = null;
                global_locale = null;
                return ("$HASP001E [missing " + name + " message file for locale " + global_locale + "_" + global_locale_coun + "]");
            }
        }
        String msg = messageproperties.getProperty("msg." + name);
        if (msg == null) {
            return ("$HASP001E [missing " + name + " error message or message file]");
        } else {
            return msg;
        }
    }

	/**
	 * Retrieve the message as defined by the name from the ebp_&lt;language&gt;_&lt;country&gt;.properties file.
	 * If the properties file doesn't contain a name value pair as defined by name parameter,
	 * return $HASP001E.
	 *
	 * This fetches for the default Locale
	 *
	 * @param name Message Name
	 * @return The message string
	 *
	 **/
	public static String getMessage(String name) {
	    return getLocaleMessage(name, Locale.getDefault());
	}

	/**
	 * Retrieve the message as defined by the name from the ebp_&lt;language&gt;_&lt;country&gt;.properties file.
	 * If the properties file doesn't contain a name value pair as defined by name parameter,
	 * return $HASP001E.
	 *
	 * This fetches for the Locale of the request
	 *
	 * @param name Message Name
	 * @param optionalRequest the request whose locale is taken as the requester's locale
	 * @return The message string
	 *
	 **/
    public static String getLocaleMessage(String name, HttpServletRequest optionalRequest) {
        return getLocaleMessage(name, optionalRequest.getLocale());
    }

	/*
	*
	**
	**
	** MVS Conforming IO Methods
	**
	**
	**
	*/

	public static String getJobId() {
		String s = System.getenv("HCIJOBID");
		if (s != null && !s.isEmpty()) {
			return s;
		} else {
			return "";
		}
	}
    public static String getJobName() {
        String s = System.getenv("HCIJOBNAME");
        if (s != null && !s.isEmpty()) {
        	return s;
        } else {
        	return "";
        }
    }
    public static String getStepName() {
    	String s = System.getenv("HCISTEPNAME");
    	if (s != null && !s.isEmpty()) {
    		return s;
    	} else {
    		return "";
    	}
    }

	public static String[] getJCLCards() {

		try {
			BufferedReader br = new BufferedReader(new FileReader("sort.jcl"));
			LinkedList<String> lls = new LinkedList<String>();
			String card; while ((card = br.readLine()) != null) {
				lls.add(card);
			}
			br.close();
			return lls.toArray(new String[0]);
		} catch (IOException e) {
			return null;
		}

	}

    public static void welcome(String util) {
        log(false, SYSPRINT, "HCI200I");
        log(false, SYSPRINT, "HCI201I", util);
        log(false, SYSPRINT, "HCI006I");
    }

    public static void goodBye(String util, int rc) {
        log(false, SYSPRINT, "HCI006I");
        log(false, SYSPRINT, "HCI224I", util, rc);
    }

    /**
     *   SYSIN CONTROL STATEMENTS
     */

    public static void readControlCards(boolean fold) {
    int ch;      // byte read from SYSIN
    StringBuilder oneLine = new StringBuilder(80);
    int count = 0;
    int lines = 0;
    log(false, SYSPRINT, "HCI202I");

    try {
        boolean Vseqnum = false;
        boolean Fseqnum = false;
        while ((ch = SYSIN.read()) > 0) {
                // Set the flags for either Vseqnum or Fseqnum if chars at position 0 or 72 are numeric.
                // When Vseqnum processing, skip the first 8 positions and ignore a '0', '1', '+' or space at the 9th.
                // When Fseqnum processing, ignore any char over position 72.
       switch (ch) {
        case '\n':
        case '\r':  if (oneLine.length() > 0) {
                        while (count < 80) {
                            oneLine.append(' ');
                            count++;
                        }

                        ControlCards.add(oneLine.toString());
                        oneLine.setLength(0);
                        count = 0; lines++;
                    }
                    break;

        case '\u0009': oneLine.append("        "); count += 8; break;
        default:    // Now see if we have sequence numbers in this file (assume U.S. zoned) Vseqnum
                    if (count == 0 && (ch >= '0' && ch <= '9')) {
                        Vseqnum = true;
                    // Fseqnum
                    } else if (count == 72 && !Vseqnum && (ch >= '0' && ch <= '9')) {
                        Fseqnum = true;
                    }
                    if ((!Vseqnum || count >= 8) && (!Fseqnum || count <= 72) &&
                        (!Vseqnum || count != 8 || (ch != '0' && ch != '1' && ch != '+' && ch != ' ')) &&
                        (!(Fseqnum || Vseqnum) || Fseqnum && count < 80 || Vseqnum)) {
                        if (fold && ch >= 'a' && ch <= 'z') {
                            oneLine.append((char)('A' + (ch - 'a')));
                        } else {
                            oneLine.append((char)ch);
                        }
                    }
                    count++;
                    break;
        }
    }
    } catch (IOException e) {}
    if (count > 0) {
        while (count < 80) {
            oneLine.append(' ');
            count++;
        }

        ControlCards.add(oneLine.toString());
        lines++;
    }
    log(false, SYSPRINT, "HCI203I", lines);
    log(false, SYSPRINT, "HCI006I");
    }

    public static void readControlCards() {
        readControlCards(true);
    }

    /**
     *   DATASET PROCESSING
     */
    public static void addDisp(String propNameLC, String propValue) {
        Disp disposition = null;
        if (propValue.equalsIgnoreCase("mod"))
            disposition = Disp.MOD;
        else if (propValue.equalsIgnoreCase("shr"))
            disposition = Disp.SHR;
        else if (propValue.equalsIgnoreCase("old"))
            disposition = Disp.OLD;
        else if (propValue.equalsIgnoreCase("new"))
            disposition = Disp.NEW;
        if (disposition != null)
            DDDisps.put(propNameLC, disposition);
    }

    public static void parseArgs(String [] argv) {
    String  propName, propNameLC, propValue;
    Properties props;
    Enumeration<String> names;
    Integer bufno;

        props = System.getProperties();
        names = (Enumeration<String>) props.propertyNames();
        while (names.hasMoreElements()) {
            propName = names.nextElement();
            propNameLC = propName.toLowerCase();
            if (DDName_pattern.matcher(propNameLC).matches()) {
                propValue = props.getProperty(propName, "");
                DDNames.put(propNameLC, propValue);
            } else if (DDDisp_pattern.matcher(propNameLC).matches()) {
                propNameLC = propNameLC.substring(0, propNameLC.length() - 5);
                propValue = props.getProperty(propName, "");
                addDisp(propNameLC, propValue);
            } else if (DDBufno_pattern.matcher(propNameLC).matches()) {
                propNameLC = propNameLC.substring(0, propNameLC.length() - 6);
                propValue = props.getProperty(propName, "");
                try {
                    bufno = Integer.parseInt(propValue);
                    DDBufnos.put(propNameLC, bufno);
                } catch (NumberFormatException nfe) {
                	// do nothing
                }
            }
        }
        for (String s : argv) {
        	if (s.startsWith("PARMDD=")) {
        		ParmDD = s.substring(7);
        		UtilArgs.clear();
        		break;
        	} else {
        		UtilArgs.add(s);
        	}
        }
    }

    public static boolean isPDS(String name) {
    String val;
    File   f;
        name = name.toLowerCase();
        if (DDNames.containsKey(name) == false)
            return false;
        val = extractPath(DDNames.get(name));
        f = new File(val);
        if (f.isDirectory())
            return true;

        return false;
    }

    public static void echoControlCards(LinkedList<String> errors) {
    String caret;
    int    lineno;
    ListIterator<String>iter = null;
    String[] errmsg = null;
        lineno = 1;
        if (errors == null) {
            errmsg = "line 1000:0:bof".split(":");
        } else {
            iter = errors.listIterator();
            errmsg = iter.next().split(":");
        }
        for (String s : ControlCards) {
            log(false, SYSPRINT, "HCI204I", s);
            while (Integer.parseInt(errmsg[0].replace("line ", "")) == lineno) {
                caret = "";
                int col = Integer.parseInt(errmsg[1].replace("line ", ""));
                for (int i = 0; i < col; i++) caret = caret + " ";
                caret = caret + "^";
                log(false, SYSPRINT, "HCI205E", caret);
                log(false, SYSPRINT, "HCI205E", errmsg[2]);
                if (iter.hasNext()) {
                    errmsg = iter.next().split(":");
                } else {
                    errmsg = "line 1000:0:eof".split(":");
                }
            }
            lineno++;
        }
    }

    public static boolean isPDSmember(String name, String member) {
        String val; File memberFile;
        name = name.toLowerCase();
        if (DDNames.containsKey(name) == false)
            return false;
        val = extractPath(DDNames.get(name));
        memberFile = new File(val + File.separator + member);
        if (memberFile.isFile())
            return true;

        return false;
    }

    public static LinkedList<Member> PDSmembers(String name) {
        LinkedList<Member> members = new LinkedList<Member>();
        name = name.toLowerCase();
        if (DDNames.containsKey(name) == false)
            return members;
        String val = extractPath(DDNames.get(name));
        File dir = new File(val);
        if (!dir.isDirectory())
            return members;

        File[] entries = dir.listFiles();
        for (File entry : entries)
            if (entry.isFile()) {
                members.add(fakeUtils.new Member(entry.getName(), entry.getName(), null));
            }
        return members;
    }

    public static String getDSNProtocolPath(String ddName) {
        return DDNames.get(ddName.toLowerCase());
    }

    public static String getDSNPath(String ddName) {
        return extractPath(DDNames.get(ddName.toLowerCase()));
    }

    public static Disp getDisp(String ddName) {
        return DDDisps.get(ddName.toLowerCase());
    }

    public static Integer getBufno(String ddName) {
        return DDBufnos.get(ddName.toLowerCase());
    }

    public static HashMap<String,String> getDDNames() {
        return DDNames;
    }

    public static String extractPath(String dsnPath) {
        int i;
        if (dsnPath == null)
            return null;
        while (true) {
            i = dsnPath.indexOf(':');
            if (i <= 1)
                return dsnPath;
            dsnPath = dsnPath.substring(i + 1);
        }
    }

    public static String extractProtocols(String dsnPath) {
        String protocols;
        if (dsnPath == null)
            return null;
        protocols = "";
        while (true) {
            int i = dsnPath.indexOf(':');
            if (i <= 1)
                return protocols;
            protocols = protocols + dsnPath.substring(0, i + 1);
            dsnPath = dsnPath.substring(i + 1);
        }
    }

    public static PrintStream setupDD(String name, PrintStream def) {
    PrintStream ps = def;
    Disp disposition;
    Integer bufno;
    String val;
    File   f;

        name = name.toLowerCase();
        disposition = getDisp(name);
        bufno = getBufno(name);
        if (DDNames.containsKey(name)) {
            val = extractPath(DDNames.get(name));
            f = new File(val);
            try {
                if (!f.exists() && disposition != Disp.MOD) {
                    f.createNewFile();
                }
                if (f.exists() && f.canWrite()) {
                	OutputStream os = new FileOutputStream(f, (disposition == Disp.MOD));
                	if (bufno != null && bufno > 0) {
                		os = new BufferedOutputStream(os, (bufno * 1024));
                	}
                	ps = new PrintStream(os);
                    log(false, SYSPRINT, "HCI222D", val, DispName(disposition));
                }
            } catch (FileNotFoundException e) {
                log(false, SYSPRINT, "HCI220D", val);
            } catch (IOException e) {
                log(false, SYSPRINT, "HCI221D", val);
            }
        } else {
            if ("sysout".equals(name) || "sysout".equals(name)) {
                ps = System.out;
            } else if ("syserr".equals(name)) {
                ps = System.err;
            } else {
                log(false, SYSPRINT, "HCI223D", name);
            }
        }

        return ps;
    }

    /*
     * Java Enumeration that loops over a list of dsn pathnames and delivers them one at a time as InputStreams.
     *
     */

    private static class InputStreams implements Enumeration<InputStream> {

        private String[] listOfFiles  = new String[0];
        private int      nextFile     = 0;
        private String   dispName     ;
        private Integer  bufNo        ;

        public InputStreams(String[] files, String dispname, Integer bufno) {
            listOfFiles = files;
            dispName = dispname;
            bufNo = bufno;
            nextFile = 0;
        }

        public boolean hasMoreElements() {
            return nextFile < listOfFiles.length;
        }

        public InputStream nextElement() {

        InputStream is = null;
        String fn = listOfFiles[nextFile++];
        File f = new File(fn);

            if (fn.equals("NUL") || (f.exists() && f.canRead())) {
                try {
                    is = new FileInputStream(f);
                    if (bufNo != null && bufNo > 0) {
                        is = new BufferedInputStream(is, (bufNo * 1024));
                    }
                    log(false, SYSPRINT, "HCI222D", fn, dispName);
                } catch (FileNotFoundException e) {
                    is = null;
                }
            }

            return is;
        }

    }

    /*
     * Map the DSN specified by the name to an InputStream object.
     * Support for precoded concatenation of input files.
     * e.g, PATH=c:\temp\mydata1+mydata2
     * will deliver an InputStream object concatenating mydata1 plus mydata2.
     */

    public static InputStream setupDD(String name, InputStream def) {
        InputStream ps = def;
        Disp disposition = getDisp(name);
        Integer bufno = getBufno(name);
        String val;
        File   f;

        name = name.toLowerCase();
        if (DDNames.containsKey(name)) {
            val = extractPath(DDNames.get(name));
            String[] concatenated = val.split("\\+");
            for (String oneFile : concatenated) {
                f = new File(oneFile);
                if (!oneFile.equals("NUL") &&(!f.exists() || !f.canRead())) {
                    return ps;
                }
            }
            if (concatenated.length > 1) {
            	InputStreams iss = new InputStreams(concatenated, DispName(disposition), bufno);
            	return new SequenceInputStream(iss);
            }

            f = new File(val);
            try {
                ps = new FileInputStream(f);
                if (bufno != null && bufno > 0) {
                    ps = new BufferedInputStream(ps, (bufno * 1024));
                }
                log(false, SYSPRINT, "HCI222D", val, DispName(disposition));
            } catch (FileNotFoundException e) {
            }
        } else {
            if ("sysin".equals(name)) {
                ps = System.in;
            } else {
                log(false, SYSPRINT, "HCI223D", name);
            }
        }

        return ps;
    }

    public static OutputStream setupDD(String name, OutputStream def) {
    OutputStream ps = def;
    Disp disposition = null;
    String val;
    FileOutputStream fos;
    File   f;

        name = name.toLowerCase();
        if (DDDisps.containsKey(name)) {
            disposition = DDDisps.get(name);
        }
        if (DDNames.containsKey(name)) {
            val = extractPath(DDNames.get(name));
            f = new File(val);
            try {
                if (!val.equals("NUL") && !f.exists() && disposition != Disp.MOD) {
                    f.createNewFile();
                }
                if (val.equals("NUL") || (f.exists() && f.canWrite())) {
                    fos = new FileOutputStream(f, (disposition == Disp.MOD));
                    ps = new PrintStream(fos);
                    log(false, SYSPRINT, "HCI222D", val, DispName(disposition));
                }
            } catch (FileNotFoundException e) {
                log(false, SYSPRINT, "HCI220D", val);
            } catch (IOException e) {
                log(false, SYSPRINT, "HCI221D", val);
            }
        } else {
            log(false, SYSPRINT, "HCI223D", name);
        }

        return ps;
    }

    public static InputStream setupDDI(String name, String member) {
    InputStream ps;
    Disp disposition = null;
    String val;
    FileInputStream fis;
    File   f;

        name = name.toLowerCase();
        if (DDDisps.containsKey(name)) {
            disposition = DDDisps.get(name);
        }
        if (DDNames.containsKey(name)) {
            val = extractPath(DDNames.get(name));
            f = new File(val + File.separator + member);
            if (f.exists() && f.canRead()) {
                try {
                    fis = new FileInputStream(f);
                    ps = fis;
                    log(false, SYSPRINT, "HCI222D", val, DispName(disposition));
                    return ps;
                } catch (FileNotFoundException e) {
                    log(false, SYSPRINT, "HCI221D", val);
                    return null;
                }
            }
        } else {
            log(false, SYSPRINT, "HCI223D", name);
        }

        return null;
    }

    public static OutputStream setupDDO(String name, String member) {
    OutputStream ps;
    Disp disposition = null;
    String val;
    FileOutputStream fos;
    File   f;

        name = name.toLowerCase();
        if (DDDisps.containsKey(name)) {
            disposition = DDDisps.get(name);
        }
        if (DDNames.containsKey(name)) {
            val = extractPath(DDNames.get(name));
            f = new File(val + File.separator + member);
            try {
                if (!f.exists()) {
                    f.createNewFile();
                }
            } catch (IOException e) {
                log(false, SYSPRINT, "HCI221D", val);
            }
            if (f.exists() && f.canWrite()) {
                try {
                    fos = new FileOutputStream(f);
                    ps = fos;
                    log(false, SYSPRINT, "HCI222D", val, DispName(disposition));
                    return ps;
                } catch (FileNotFoundException e) {
                    log(false, SYSPRINT, "HCI220D", val);
                    return null;
                }
            }
        } else {
            log(false, SYSPRINT, "HCI223D", name);
        }

        return null;
    }

    /*
     *
     * Pushes and Pops for saving the current SYSPRINT, SYSIN and control cards
     * so that calls can be nested.
     *
     */


    public static void push() {
        SysinStack.push(SYSIN); SYSIN = null;
        SysprintStack.push(SYSPRINT); SYSPRINT = null;
        ControlCardsStack.push(ControlCards); ControlCards = new LinkedList<String>();
    }

    public static void pop() {
        if (SysinStack.size() > 0) SYSIN = SysinStack.pop();
        if (SysprintStack.size() > 0) SYSPRINT = SysprintStack.pop();
        if (ControlCardsStack.size() > 0) ControlCards = ControlCardsStack.pop();
    }

    public static String DispName(Disp disp) {

    if (disp == null) return "";
    switch (disp) {
        case NEW:   return "NEW";
        case OLD:   return "OLD";
        case SHR:   return "SHR";
        case MOD:   return "MOD";
        default: return "UNK";
    }
    }


	/*
	*
	**
	**
	** EBP Code
	**
	**
	**
	*/


    public static String[] alternativeDSNPaths(String dsn, boolean nodefault) {
        return EBP.alternativeDSNPaths(dsn, nodefault);
    }


    public static String getPropertyString(String name) {
        return EBP.getPropertyString(name);
    }


    /**
     * Return an array of dataLib(s)
     *
     * @param isDir null=>any existing path, false=>Filenames, true=>directories
     * @return array of Strings
     *
     **/
	public static String[] DataLib(Boolean isDir) {
		int i = 1;
		LinkedList<String> dataLibs = new LinkedList<String>();
		String aDataLib = null;

		while (aDataLib != null || i < 10) {
			aDataLib = getPropertyString("datalib." + i++);
			if (aDataLib != null && !aDataLib.isEmpty()) {
				String[] splits = EBP.replaceEnv(aDataLib);

				for (String aSplit:splits) {
					if (!aSplit.isEmpty()) {
						File f = new File(aSplit);
						if (f.exists() && (isDir == null || (isDir == f.isDirectory()))) {
							dataLibs.add(aSplit);
						} else {
							if (!MissingConfigPaths.contains(aSplit)) {
								EBP.log(true, "HCI168W", "DATALIB", aSplit);
								MissingConfigPaths.add(aSplit);
							}
						}
					}
				}
			}
		}

		return dataLibs.toArray(new String[0]);
	}

	/**
	 * Return an array of System path(s).
	 *
	 * Entries starting with "com." or "org." are accepted without checking the disk.
	 *
	 * @param isDir null=>any existing path, false=>Filenames, true=>directories
	 * @return array of Strings
	 *
	 **/
	public static String[] SystemLib(Boolean isDir) {
		int i = 1;
		LinkedList<String> systemLibs = new LinkedList<String>();
		String aSystemLib = null;

		while (aSystemLib != null || i < 10) {
			aSystemLib = getPropertyString("systemlib." + i++);
			if (aSystemLib != null && !aSystemLib.isEmpty()) {
				String[] splits = EBP.replaceEnv(aSystemLib);

				for (String aSplit:splits) {
					if (!aSplit.isEmpty()) {

						// If entry is a path then, it must exist!
						File f = new File(aSplit);
						if ( (f.exists() && (isDir == null || (isDir == f.isDirectory()))) ||
								(aSplit.startsWith("com.")) || (aSplit.startsWith("org."))) {
							systemLibs.add(aSplit);
						} else {
							if (!MissingConfigPaths.contains(aSplit)) {
								EBP.log(true, "HCI168W", "SYSTEMLIB", aSplit);
								MissingConfigPaths.add(aSplit);
							}
						}
					}
				}
			}
		}

		return systemLibs.toArray(new String[0]);
	}


    /**
     * Return an array of System JCLLib(s)
     *
     * @param isDir null=>any existing path, false=>Filenames, true=>directories
     * @return array of Strings
     *
     **/
	public static String[] JCLLib(Boolean isDir) {
		int i = 1;
		LinkedList<String> jclLibs = new LinkedList<String>();
		String aJCLLib = null;

		while (aJCLLib != null || i < 10) {
			aJCLLib = getPropertyString("jcllib." + i++);
			if (aJCLLib != null && !aJCLLib.isEmpty()) {
				String[] splits = EBP.replaceEnv(aJCLLib);

				for (String aSplit:splits) {
					if (!aSplit.isEmpty()) {
						File f = new File(aSplit);
						if (f.exists() && (isDir == null || (isDir == f.isDirectory()))) {
							jclLibs.add(aSplit);
						} else {
							if (!MissingConfigPaths.contains(aSplit)) {
								EBP.log(true, "HCI168W", "JCLLIB", aSplit);
								MissingConfigPaths.add(aSplit);
							}
						}
					}
				}
			}
		}

		return jclLibs.toArray(new String[0]);
	}


	/**
	 * Return an array of class path(s)
	 *
	 * Entries starting with '$' are taken from the environment variable of that name.
	 *
	 * @param isDir null=>any existing path, false=>Filenames, true=>directories
	 * @return array of Strings
	 *
	 **/
	public static String[] ClassLib(Boolean isDir) {
		int i = 1;
		LinkedList<String> classLibs = new LinkedList<String>();
		String aClassLib = null;

		while (aClassLib != null || i < 10) {
			aClassLib = getPropertyString("classlib." + i++);
			if (aClassLib != null && !aClassLib.isEmpty()) {
				String[] splits = EBP.replaceEnv(aClassLib);

				for (String aSplit:splits) {
					if (!aSplit.isEmpty()) {
						if (aSplit.charAt(0) == '$') {
							aSplit = System.getenv(aSplit.substring(1));
							if (aSplit == null) {
								aSplit = "/doesn't/exist";
							}
						}
						File f = new File(aSplit);
						if (! (!f.exists() && (!aSplit.startsWith("com.") && !aSplit.startsWith("org.")) ||
								     (isDir != null && !(isDir == f.isDirectory())))) {
							classLibs.add(aSplit);
						} else {
							if (!MissingConfigPaths.contains(aSplit)) {
								EBP.log(true, "HCI168W", "CLASSLIB", aSplit);
								MissingConfigPaths.add(aSplit);
							}
						}
					}
				}
			}
		}

		return classLibs.toArray(new String[0]);
	}

	/**
	 * Create a class loader containing the first datalib subdirectory found,
	 * plus all systemlib and classlib paths.
	 *
	 */
	public static ClassLoader MakeClassLoader(String datalibsubdir) {
		String[] systemlibs = SystemLib(null);
		String[] classlibs  = ClassLib(null);
		String[] datalibs   = DataLib(true);
		LinkedList<URL> URLlist = new LinkedList<URL>();

		// Push on datalib directory if present on disk
		if (datalibsubdir != null) {
			for (String aDataLib : datalibs) {
				String path = aDataLib + File.separator + datalibsubdir ;
				File f = new File(path);
				if ( f.exists() && f.canRead()) {
					try {
						URL url = f.toURI().toURL();
						URLlist.add(url);
						break;
					} catch (MalformedURLException e) {
						// Do nothing.
					}
				}
			}
		}

		// Push on system libs
		URL url;
		for (String dup : systemlibs) {
			try {
				url = new File(dup).toURI().toURL();
				URLlist.add(url);
			} catch (MalformedURLException e) {
				// Do nothing.
			}
		}

		// Push on class libs
		for (String dup : classlibs) {
			try {
				url = new File(dup).toURI().toURL();
				URLlist.add(url);
			} catch (MalformedURLException e) {
				// Do nothing.
			}
		}

		// Make our loader
		return new URLClassLoader(URLlist.toArray(new URL[0]));
	}


	/**
	 * Connect a producer InputStream as the source to feed bytes to a consumer OutputStream.
	 *
	 * A pipe is created to establish a dumb pipeline sink of bytes from the InputStream
	 * flowing into the OutputStream.
	 *
	 * The source InputStream is closed by the pipeline.
	 * The destination stream is flushed and closed by the pipeline, unless it is System.out or System.err.
	 *
	 * @param src Input stream
	 * @param dest Output stream.
	 * @return the pipe thread if the pipe was hooked up, null if it wasn't.
	 *
	 */
	public static Thread pipe(final InputStream src, final PrintStream dest) {
		if (src == null || dest == null) {
			return null;
		}
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					byte[] buffer = new byte[1024];
					int n = 0;
					while ((n = src.read(buffer)) > 0) {
						dest.write(buffer, 0, n);
					}
				} catch (IOException e) {
					// Swallow the error...
				}
				try {src.close();  } catch (IOException e) {}
				dest.flush();
				if (dest != System.out && dest != System.err) { dest.close(); }
			}
		});
		th.start();
		return th;
	}


	public static Thread pipe(final InputStream src, final OutputStream dest) {
		if (src == null || dest == null) {
			return null;
		}
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					byte[] buffer = new byte[1024];
					int n = 0;
					while ((n = src.read(buffer)) > 0) {
						dest.write(buffer, 0, n);
					}
				} catch (IOException e) {
					// Swallow the error...
				}
				try {src.close();  } catch (IOException e) {}
				try {dest.flush(); dest.close();} catch (IOException e) {}
			}
		});
		th.start();
		return th;
	}

	/******
	 * <pre>
	 * system(args, stdin, stdout, stderr, library, env)
	 *
	 * This method allows the execution of native binaries by interacting through provided stdin, stdout, stderr program hooks.
	 *
	 * A command without an explicit path is searched for in the systemlib directories.
	 * The library parameter is prepended to LD_LIBRARY_PATH (PATH on Windows); a relative
	 * library is made relative to the systemlib directory in which the command was found.
	 *
	 * ErrorLevel policy.
	 *   0 - 0
	 *   1 - 4
	 *   4,8,16 - Same.
	 *   Anything else - 8
	 *
	 * </pre>
	 ****/

	public static int system(String args[], String stdinDD, String stdoutDD, String stderrDD, String library, Map<String,String>addenv) {

		if (args[0].charAt(0) != '/' && args[0].charAt(1) != ':' /* windows X: */) {
			// We don't have an explicit call name so lets search our syslibs.
			final String[] suffixes = {"", ".jar", ".exe", ".bat", ".sh", ".py"};
			searchLibs:
			for (String aSystem : Utils.SystemLib(true)) {

				for (String aSuffix : suffixes) {
					String fullCommand = aSystem + File.separator + args[0] + aSuffix;
					File f = new File(fullCommand);
					if (f.canRead()) {
						args[0] = fullCommand;
						// Fullpath-ize the library...
						if (library != null && library.length() > 0) {
							if (File.separatorChar == '/' && library.charAt(0) != '/') {
								library = aSystem + File.separatorChar + library.replace('\\', '/');
							} else {
								if (File.separatorChar == '\\' && library.charAt(1) != ':') {
									library = aSystem + File.separatorChar + library.replace('/', '\\');
								}
							}
						}
						break searchLibs;
					}
				}
			}
		}

		String command = "";
		for (int i=0; i < args.length; i++) {
        		command = command + " " + args[i];
    		}

    		log(false, SYSPRINT, "HCI278D", command);

		ProcessBuilder theProcessBuilder = new ProcessBuilder(args);
		try {
			Map<String,String> env = theProcessBuilder.environment();
			if (library != null) {
				if (File.separatorChar == '/') {
					if (env.get("LD_LIBRARY_PATH") != null) {
						env.put("LD_LIBRARY_PATH", library + File.pathSeparator + env.get("LD_LIBRARY_PATH"));
					} else {
						env.put("LD_LIBRARY_PATH", library);
					}
				} else {
					if (env.get("PATH") != null) {
						env.put("PATH", library + File.pathSeparator + env.get("PATH"));
					} else {
						env.put("PATH", library);
					}
				}
			}
			if (addenv != null) {
				for (Map.Entry<String, String> entry : addenv.entrySet()) {
					env.put(entry.getKey(), entry.getValue());
				}
			}
			Process theProcess = theProcessBuilder.start();
			Thread stdinThread  = null;
			Thread stdoutThread = null;
			Thread stderrThread = null;

			// Establish pipe(s)
			if (stdinDD  != null) { stdinThread = pipe(setupDD(stdinDD, System.in) ,  theProcess.getOutputStream());    }
			if (stdoutDD != null) { stdoutThread= pipe(theProcess.getInputStream() , setupDD(stdoutDD, System.out)); }
			else { stdoutThread = pipe(theProcess.getInputStream(), new OutputStream() { public void write(int b) {} }); }
			if (stderrDD != null) { stderrThread= pipe(theProcess.getErrorStream() , setupDD(stderrDD, System.err)); }
			else { stderrThread = pipe(theProcess.getErrorStream(), new OutputStream() { public void write(int b) {} }); }

			// Make sure process completes.
			theProcess.waitFor();
			if (stdinThread != null)  { stdinThread.join(); }
			if (stdoutThread!= null) { stdoutThread.join(); }
			if (stderrThread!= null) { stderrThread.join(); }
			// Return error value.

			int rc = theProcess.exitValue();
            if (rc == 0) {
                return 0;
            } else if (rc == 1) {
                return 4;
            } else if (rc == 4 || rc == 8 || rc == 16) {
                return rc;
            } else {
                return 8;
            }

		} catch (IOException e) {
		    log(false, SYSPRINT, "HCI255S", e.getMessage());
			return 32;
		} catch (InterruptedException e) {
			return 16;
		}
	}


}
