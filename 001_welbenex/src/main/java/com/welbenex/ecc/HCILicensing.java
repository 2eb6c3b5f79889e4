/*
 * Checks and records use of a subscription license against a remote license check service, and
 * keeps per-product counters in a locked properties file. LicenseCheck is the main path.
 * OpenProperties finds, locks and loads the file, and stored values are decoded with simpleCrypt
 * keyed by the subscription id. When a check is due, checkAndCount queries a service URL and its
 * semicolon-separated reply is written back with a fresh checksum; between checks a call only adds
 * to a queued count. The HC_LIC_* handle fields are shared static state: an open should be closed
 * with CloseProperties before the next one, and SaveProperties and FlushProperties need an open
 * file. LicenseExport and LicenseImport move counters between hosts, and main turns command-line
 * switches into calls of all three.
 */
package com.welbenex.ecc;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.CodeSource;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HCILicensing {

	/**
	 * Two check service endpoints. LicenseCheck may swap them at random and falls back to SERVICE2
	 * when SERVICE1 yields a result code of 999 or more; a command-line switch or a check_service
	 * property can replace them.
	 */
	private static String HC_LIC_CHECK_SERVICE1 = "https://license-check-a.example/rest/2017-01-01/licensecheck";
	private static String HC_LIC_CHECK_SERVICE2 = "https://license-paas.example/rest/2017-01-01/licensecheck";
	/**
	 * Endpoint used only by getLicense, which sends basic credentials and expects an XML reply
	 * holding the license file text.
	 */
	private static String HC_LICFILE_SERVICE1 = "https://license-paas.example/rest/2017-01-01/licensefile";
	private static java.lang.Boolean WITHIN_GRACE_PERIOD = false;
	/**
	 * Primary license file name, searched in the working directory, the home directory and the
	 * application directory; main can replace it with a value from the command line.
	 */
	private static String HC_LIC_PROPERTIES1 = "elasticcobol.properties";
	private static String HC_LIC_PROPERTIES2 = "licensing.properties";
	private static final String HC_ECCCLASS_PATH = "com/welbenex/ecc/HCILicensing.class";
	/**
	 * Accepts either a lowercase UUID-shaped id (8-4-4-4-12 hex digits, 36 characters in all) or
	 * one of the fixed product codes; LicenseCheck relies on the 36-character length to tell the
	 * two kinds apart.
	 */
	private final static Pattern HC_VALID_PRODUCT = Pattern
			.compile("(?:^[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}$" + "|^hcecbleditor$"
					+ "|^hcecblrts$" + "|^hcecbleditornc$" + "|^hcecblrtsnc$" + "|^hcecblrtsdep$"
					+ "|^hcelpaas$" + "|^hcpaas$" + "|^hcadaas$" + "|^hcjes$" + "|^hcjesnc$"
					+ "|^hcecbladaas$" + "|^hceplicmp$" + "|^hceplirts$)");
	private static String HC_LIC_DOMAIN = null;
	
	/**
	 * Path of the license file that is currently open, or null when none is open; it also appears
	 * in error messages after a failed write.
	 */
	private static String HC_LIC_PATH = null;
	/**
	 * These four handles are set together by OpenProperties or CreateProperties and cleared
	 * together by CloseProperties; the streams share the locked channel, so they also share its
	 * position.
	 */
	private static RandomAccessFile HC_LIC_RANDOMFILE = null;
	private static InputStream HC_LIC_INPUTSTREAM = null;
	private static OutputStream HC_LIC_OUTPUTSTREAM = null;
	private static FileLock HC_LIC_LOCK = null;
	/**
	 * Defaults from the command line, or cached from the first file read; once non-null they take
	 * precedence over the file in every later LicenseCheck in the same JVM.
	 */
	private static String DEFAULT_DOMAIN = null;
	private static String DEFAULT_SUBSCRIBER = null;
	private static String DEFAULT_EMAIL = null;
	private static String DEFAULT_PRODUCT = null;
	/**
	 * Lookup name of the last product LicenseCheck resolved, shown by the report in main.
	 */
	private static String CHECKED_PRODUCT = null;
	private static String DEFAULT_CHECK_SERVICE = null;

	/**
	 * Count sent to the service: the queued count plus the uses of the current call.
	 */
	private static Integer TOTAL_COUNT = null;
	/**
	 * Uses counted locally since the last successful report to the service; it is reset to zero
	 * after a successful check.
	 */
	private static Integer QUEUED_COUNT = null;
	/**
	 * Next check time as UTC text in yyyy-MM-dd'T'HH:mm:ss form; main's report parses it back with
	 * the same pattern.
	 */
	private static String CHECK_AGAIN = null;
	/**
	 * End of the grace period: the saved check time plus the stored grace seconds, or null when no
	 * grace applies.
	 */
	private static Calendar GRACE_PERIOD_DATE = null;
	private static Boolean HC_LIC_API = true;
	/**
	 * When true, LicenseCheck reads the stored state and returns message 515 without contacting
	 * the service or changing any count.
	 */
	private static Boolean REPORT_ONLY = false;
	/**
	 * Header comment that Properties.store writes into the license file; main replaces it with
	 * message 701 before any write.
	 */
	private static String DEFAULT_COMMENTS = "Vendor PaaS - Licensing-as-a-Service - http://vendor.example/";
	/**
	 * Process exit code for main, also set from the service result code by LicenseCheck;
	 * checkAndCount declares its own local RC string, which hides this field inside that method.
	 */
	private static Integer RC = 0;

	public static final String hcecblrts = "hcecblrts";
	public static final String hcecblrtsdep = "";
	public static final String hcecbleditor = "hcecbleditor";
	/**
	 * Of these product codes, hcecbleditornc is compared with the lookup name in LicenseCheck to
	 * pick the non-commercial notice.
	 */
	public static final String hcecbleditornc = "hcecbleditornc";
	public static final String hcecblrtsnc = "";
	public static final String hcebpnc = "";
	public static final String hcebp = "";
	public static final String hceplicmp = "hceplicmp";
	public static final String hceplirts = "hceplirts";

	/**
	 * Set once the non-commercial notice has been built, so later checks in the same JVM skip
	 * building it again.
	 */
	public static java.lang.Boolean doneNCDialog = false;

	/*
	 * Log level from the LOG system property: quiet or debug output.
	 */
	private static final String LOGLEVEL = System.getProperty("LOG");
	/**
	 * True for LOG values FALSE or OFF in any case, "0" or empty; when LOG is unset, LOGLEVEL is
	 * null, every equals test is false, and output stays on.
	 */
	private static final boolean QUIET = ("FALSE".equalsIgnoreCase(LOGLEVEL))
			|| ("".equalsIgnoreCase(LOGLEVEL)) || ("OFF".equalsIgnoreCase(LOGLEVEL))
			|| ("0".equals(LOGLEVEL)) ? true : false;
	/**
	 * True for LOG values debug, all, fine or finer in any case; it gates the helper-library trace
	 * lines.
	 */
	private static final boolean DEBUG = ("debug".equalsIgnoreCase(LOGLEVEL))
			|| ("all".equalsIgnoreCase(LOGLEVEL)) || ("fine".equalsIgnoreCase(LOGLEVEL))
			|| ("finer".equalsIgnoreCase(LOGLEVEL)) ? true : false;
	/**
	 * Prefix for trace lines: the local time in 12-hour form followed by the quoted class name.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat(
			"MMM d, yyyy hh:mm aaa 'com.welbenex.ecc.HCILicensing '");

	/**
	 * Helper library state: 0 not yet tried, 1 library file ready to load, 2 loaded, 3 native call
	 * made, 4 failed. Once it reaches 4 it stays there, because loading is attempted only from
	 * state 0.
	 */
	private static int limitcoresState = 0;
	/**
	 * 0 before any LicenseCheck, 2 while one runs or after it returned early with an error, and 1
	 * after it reached the end; LastLicenseCheck exposes it.
	 */
	private static int licenseState = 0;
	/**
	 * Updated by Message and limitCores; the UI reads it through LastLicenseMessage() after a
	 * check.
	 */
	private static String LastLicenseMessage = "License could not be verified";
	private static String LastLicenseMessageTitle = "";
	private static Frame parentFrame = null;
		
	/*
	 * IP, MAC address and system of this host as reported to the license service
	 */
	static String OurMAC = null;
	static String OurIP = null;
	static String OurSYSTEM = null;
	/**
	 * UTC timestamp of the latest request, set by getTimestamp; checkAndCount encodes it and
	 * compares the result with the validity the service returns.
	 */
	static String OurTS = null;
	
	
	/*
	 * Character table used by obfuscate()
	 */
	public static final char[] Obfuscate = {};

	/**
	 * Candidate license file paths built by OpenProperties. The default list has seven entries,
	 * with the home-directory file at index 3 and the temp-directory file at index 6, which the
	 * bundled-resource fallback uses.
	 */
	public static String[] searchPaths = null;
	/**
	 * Path of the last license file that the search opened.
	 */
	public static String licenseFileFound = null;
	/**
	 * Message catalogue, loaded on first use by Message; it stays null while no catalogue can be
	 * found, so each call tries again.
	 */
	public static Properties Messages = null;

	/**
	 * Downloads the license file with the given credentials and writes it into the user's home directory.
	 * @param user
	 * @param password
	 * @return [0] "true" or "false", [1] the license file content or an error message
	 */
	public static String[] getLicense(String user, String password) {
		InputStream lic_stream = null;
		String[] ret = new String[2];
		ret[0] = "false";
		// getTimestamp returns a fragment that starts with '&', so the URL ends in "?&timestamp="
		// followed by the UTC time; it also refreshes OurTS.
		String lic_service = HC_LICFILE_SERVICE1;
		lic_service = lic_service + "?" + getTimestamp();
		SSLContext sc = null;
		try {
			// Initialising with null key and trust managers makes JSSE use its installed defaults.
			sc = SSLContext.getInstance("SSL");
		} catch (NoSuchAlgorithmException ex1) {

			ex1.printStackTrace();

		}
		;

		try {
			sc.init(null, null, new java.security.SecureRandom());
		} catch (KeyManagementException ex1) {

			ex1.printStackTrace();

		}
		// This replaces the default socket factory for every later HttpsURLConnection in the JVM,
		// including the ones checkAndCount opens.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		URL download = null;
		try {
			download = new URL(lic_service);
		}catch (MalformedURLException e) {
			
			e.printStackTrace();
			
		} /* Never happens */
		// The Authorization value is the Base64 of "user:password". getBytes uses the platform
		// charset, so non-ASCII credentials encode as the platform does.
		String authString = user + ":" + password;
		String authStringEnc = "" + DatatypeConverter.printBase64Binary(authString.getBytes());
		HttpURLConnection dlc = null; 
		try {
			dlc = (HttpURLConnection) download.openConnection();
		} catch (IOException ex) {

			ex.printStackTrace();
			ret[1] = "Unabled to open https connection";
			return ret;
		}
		dlc.setRequestProperty("Authorization", authStringEnc);
		// A 10-second limit on both connecting and reading, so an unreachable service fails with
		// an IOException instead of hanging.
		dlc.setConnectTimeout(10000);
		dlc.setReadTimeout(10000);
		// Message 908 is printed and the handler property is set only when the URL did not yield
		// an HTTPS connection.
		if (!(dlc instanceof HttpsURLConnection)) {
			if (!QUIET)
				System.out.println(Message(908));
			System.setProperty("UseSunHttpHandler", "true");
		}
		System.setProperty("jsse.enableSNIExtension", "false");
		String respStr = "";
		BufferedReader reader = null;
		try {
			// getInputStream throws for HTTP error statuses. The catch reads the status: 401 gives
			// message 912, any other status gives 910 with the code, and a failure to read it
			// gives 911. In every case ret[0] stays "false".
			reader = new BufferedReader(new InputStreamReader(dlc.getInputStream()));
		} catch (IOException ex) {
			try {
				Integer rc = dlc.getResponseCode();
				if (rc == 401) {
					ret[1] = Message(912);
					return ret;
				} else {
					ret[1] = Message(910, rc.toString());
					return ret;
				}
			} catch (Exception ex1) {
				ret[1] = Message(911);
				return ret;
			}

		}

		;

		// Lines are joined without separators, so line breaks from the server are dropped; the XML
		// parser does not need them.
		try {
			String line;
			while ((line = reader.readLine()) != null)
				respStr += line;
		} catch (IOException ex) {

			ex.printStackTrace();
		}
		try {
			reader.close();
		} catch (IOException ex) {

			ex.printStackTrace();
		}
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(respStr));
		InputStream xmlfile = null;
		OutputStream outputStream = null;
		Document doc = null;
		System.out.println(respStr);
		// parseXmlString returns null on any parse failure, which falls through to message 913
		// below.
		doc = parseXmlString(is);
		NodeList value = null;
		String f1 = "";
		if (doc != null) {
			value = doc.getDocumentElement().getElementsByTagName("file");
			if (value != null && value.getLength() > 0) {
				Element value_element = (Element) value.item(0);
				f1 = getCharacterDataFromElement(value_element);
				f1 = (f1.replaceAll("", "\n"));
				ret[0] = "true";
				ret[1] = f1;
				// The content overwrites HC_LIC_PROPERTIES1 in the home directory. If the write
				// fails, ret becomes false with message 914 naming the path, although the download
				// itself succeeded.
				String lf = System.getProperty("user.home") + File.separator;
				lf = lf + HC_LIC_PROPERTIES1;
				try (PrintWriter out = new PrintWriter(lf);) {
					out.println(f1);
				} catch (Exception e) {
					ret[0] = "false";
					ret[1] = Message(914, lf);
				}

				return ret;
			}
		}
		ret[1] = Message(913);
		return ret;

	}

	/**
	 * Finds a native helper library either inside the jar that holds this class or in a folder
	 * beside the class files. When its size differs from the copy named libHomeName in tmpDirName,
	 * the jar copy is written there. The file is then loaded with System.load, and the outcome
	 * goes into limitcoresState: 1 ready, 2 loaded, 4 failed.
	 */
	private static void extractAndOrLoadLib(String resourcePath, String libHomeName,
			String tmpDirName) {
		String libPath = tmpDirName + File.separator + libHomeName;
		File libHomeFile = new File(libPath);
		// Sentinels -1 for no home copy and -2 for no archive entry, so the two never compare
		// equal until both sizes are known.
		long libHomeLen = -1;
		if (libHomeFile.canRead()) {
			libHomeLen = libHomeFile.length();
		}
		long libArchiveLen = -2;

		// Location of the code source: the jar path when packaged, or the class directory
		// otherwise. URL decoding turns escapes such as %20 back into characters so File can open
		// the path.
		String manifestFileName = HCILicensing.class.getProtectionDomain().getCodeSource()
				.getLocation().getPath();
		manifestFileName = manifestFileName.replaceFirst(("/" + "HCILicensing.class"), "/");
		try {
			manifestFileName = java.net.URLDecoder.decode(manifestFileName, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
		}

		InputStream resourceStream = null;
		int count = 0;
		try {
			// Takes the first jar entry whose name contains resourcePath as a substring; it does
			// not need to match exactly.
			if (manifestFileName.toLowerCase().endsWith(".jar")) {
				JarFile jar = new JarFile(manifestFileName);
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
					JarEntry entry = entries.nextElement();
					if (entry.getName().contains(resourcePath)) {
						libArchiveLen = entry.getSize();
						resourceStream = jar.getInputStream(entry);
						break;
					}
				}
				if (resourceStream == null) {
					limitcoresState = 4;
					if (DEBUG)
						System.err.println(SDF.format(new Date()) + "Did not find license helper library'"
								+ resourcePath + "' within '" + manifestFileName + "'");
				} else {
					// Only the sizes are compared. For example, a 12000-byte entry and a
					// 12000-byte file in the temp directory count as the same library and no copy
					// is made.
					if (libArchiveLen == libHomeLen) {
						resourceStream.close();
						limitcoresState = 1;
						if (DEBUG)
							System.err
									.println(SDF.format(new Date()) + "Using existing license helper library '"
											+ libPath + "'");
					} else {
						// Copies one byte at a time; count holds the number of bytes copied, for
						// the trace line.
						FileOutputStream out = new FileOutputStream(libPath);
						int read;
						while ((read = resourceStream.read()) >= 0) {
							count++;
							out.write(read);
						}
						resourceStream.close();
						out.flush();
						out.close();
						limitcoresState = 1;
						if (DEBUG)
							if (libHomeLen > 0) {
								System.err.println(SDF.format(new Date()) + "Replaced license helper library '"
										+ resourcePath + "' into '" + libPath + "' (" + count + " bytes)");
							} else {
								System.err
										.println(SDF.format(new Date()) + "Extracted license helper library '"
												+ resourcePath + "' into '" + libPath + "' (" + count + " bytes)");
							}
					}
				}
				jar.close();
			} else {
				// Unpackaged case: the library is looked up under a subfolder of the class
				// directory. File.length returns 0 for a missing file.
				libPath = manifestFileName + "" + File.separator + "welbenex"
						+ File.separator + "" + File.separator + resourcePath;
				libPath = libPath.replace("%23", "#");
				libArchiveLen = -1;
				File newFile = new File(libPath);
				libArchiveLen = newFile.length();
				// If the bundled file is empty or missing but a temp copy exists, the temp copy is
				// used; if the sizes are equal, the temp copy is used; otherwise the bundled file
				// is loaded in place without copying.
				if ((libArchiveLen <= 0) && (libHomeLen > 0)) {
					libPath = tmpDirName + File.separator + libHomeName;
					limitcoresState = 1;
				} else if ((libArchiveLen < 0) && (libHomeLen < 0)) {
					if (DEBUG)
						System.err.println(SDF.format(new Date()) + "Could not find license helper library '"
								+ libPath + "'");
					limitcoresState = 4;
				} else if (libArchiveLen == libHomeLen) {
					libPath = tmpDirName + File.separator + libHomeName;
					limitcoresState = 1;
				} else {
					limitcoresState = 1;
				}
			}
		} catch (IOException ioexcep1) {
			limitcoresState = 4;
			if (DEBUG)
				System.err.println(SDF.format(new Date()) + "Could not extract license helper library '"
						+ resourcePath + "' into '" + libPath + "'");
		}
		// Only a state of 1 leads to a load; after a successful load the state is 2, which lets
		// limitCores call the native method.
		if (limitcoresState == 1) {
			try {
				System.load(libPath);
				limitcoresState = 2;
				if (DEBUG)
					System.err.println(
							SDF.format(new Date()) + "Loaded license helper library'" + libPath + "'");
			} catch (UnsatisfiedLinkError ose) {
				// An "already loaded" error leaves the state at 1 rather than 4, so the candidate
				// loop in limitCores stops at this candidate.
				if (ose.toString().contains("already loaded")) {
					if (DEBUG) {
						System.err.println(SDF.format(new Date()) + "License helper library'" + libPath
								+ "' already loaded");
					}
				} else {
					// Any other load error marks the state as failed and deletes the file at
					// libPath, so the next attempt copies a fresh one.
					limitcoresState = 4;
					try {
						File lib = new File(libPath);
						lib.delete();
					} catch (Exception ex) {
					}
					if (DEBUG) {
						System.err.println(SDF.format(new Date())
								+ "Could not load license helper library'" + libPath + "' because of exception: " + ose.toString());
					}
				}
			}
		}
	}

	/**
	 * Implemented by the helper library; limitCores passes it the core limit parsed from the
	 * license data.
	 */
	private static native void limitcores(int cores);

	/**
	 * Returns -1 and sets the state to 4 when coreLimit is not an integer. For example, the empty
	 * string LicenseCheck passes when no limit is stored makes parseInt throw. Otherwise it
	 * returns 0 and sets LastLicenseMessage to "License OK". On the first call it picks candidate
	 * library names from os.name and os.arch and tries them in order; after that it only repeats
	 * the native call.
	 */
	private static int limitCores(String coreLimit) {
		ArrayList<String> libCandidates = null;
		String customer32LibName = null;
		String libHomeName = null;
		String osSystem = null;
		String tmpDir = null;
		try {
			int numCores = Integer.parseInt(coreLimit);
			if (limitcoresState == 0) {
				customer32LibName = null;
				libHomeName = null;
				libCandidates = new ArrayList<String>();
				// Candidate names depend on the OS family and architecture; each branch sets one
				// home file name in the temp directory and one or more names to look for in the
				// archive.
				String osName = System.getProperty("os.name");
				osSystem = System.getProperty("os.arch");
				tmpDir = System.getProperty("java.io.tmpdir");
				if (osName.contentEquals("Linux")) {
					if (!(osSystem.contentEquals(""))
							&& !(osSystem.contentEquals(""))) {
						if (osSystem.contentEquals("")) {
							libHomeName = "";
							customer32LibName = "";
							libCandidates.add(customer32LibName);
							libCandidates.add("");
						} else {
							libHomeName = "";
							customer32LibName = "";
							libCandidates.add(customer32LibName);
							libCandidates.add("");
							libCandidates.add("");
							libCandidates.add("");
						}
					} else {
						libHomeName = "";
						customer32LibName = "";
						libCandidates.add(customer32LibName);
						libCandidates.add("");
						libCandidates.add("");
						libCandidates.add("");
					}
				} else if ((osName.length() >= 7) && (osName.substring(0, 7).contentEquals("Windows"))) {
					if (!(osSystem.contentEquals(""))
							&& !(osSystem.contentEquals(""))) {
						libHomeName = "hciecbl.dll";
						customer32LibName = "hciecbl64.dll";
						libCandidates.add(customer32LibName);
						libCandidates.add("hciecblV64.dll");
					} else {
						libHomeName = "hciecbl.dll";
						customer32LibName = "hciecbl32.dll";
						libCandidates.add(customer32LibName);
						libCandidates.add("hciecblV32.dll");
					}
				} else if (osName.equals("")) {
					if (osSystem.equals("")) {
						libHomeName = "";
						customer32LibName = "";
						libCandidates.add(customer32LibName);
						libCandidates.add("");
					} else {
						libHomeName = "";
						customer32LibName = "";
						libCandidates.add(customer32LibName);
						libCandidates.add("");
					}
				} else if (osName.startsWith("")) {
					if (osSystem.endsWith("64")) {
						libHomeName = "";
						customer32LibName = "";
						libCandidates.add(customer32LibName);
						libCandidates.add("");
					}
				} else {
					// On an unrecognised OS, libHomeName stays null, nothing is loaded and the
					// state stays 0, so the method returns 0 without a native call.
					libHomeName = null;
				}
				if (libHomeName != null) {
					int candidate = 0;
					// The state is forced to 4 so the loop runs at least once; it stops at the
					// first candidate that leaves the state at anything other than 4.
					limitcoresState = 4;
					while ((limitcoresState == 4) && (candidate < libCandidates.size())) {
						extractAndOrLoadLib(libCandidates.get(candidate++), libHomeName, tmpDir);
					}
				}
			}
			// A state of 2 or 3 means the library is loaded, so the limit is applied again on
			// every call; a link error here sets the state to 4 for good.
			if (limitcoresState == 2) {
				try {
					limitcores(numCores);
					limitcoresState = 3;
				} catch (UnsatisfiedLinkError e) {
					limitcoresState = 4;
					if (DEBUG) {
						System.err.println(SDF.format(new Date())
								+ "Could not execute license helper library  because of exception A: " + e.toString());
					}
				}
			} else if (limitcoresState == 3) {
				try {
					limitcores(numCores);
					limitcoresState = 3;
				} catch (UnsatisfiedLinkError e) {
					limitcoresState = 4;
					if (DEBUG) {
						System.err.println(SDF.format(new Date())
								+ "Could not execute license helper library  because of exception B: " + e.toString());
					}
				}
			}
		} catch (Exception ex) {
			limitcoresState = 4;
			if (DEBUG) {
				System.err.println(SDF.format(new Date())
						+ "Could not execute license helper library  because of exception C: " + ex.toString());
			}
			return -1;
		}
		LastLicenseMessage = "License OK";
		return 0;
	}

	/**
	 * Scans the network interfaces only once: when OurMAC is already non-null, the cached values
	 * are returned. LicenseCheck can set OurMAC from imported proxy data, which also skips the
	 * scan. The result is the IP, MAC and system joined as query parameters.
	 */
	private static String getMacAndIP() {
		if (OurMAC != null)
			return "" + OurIP + "&mac=" + OurMAC + "&system=" + OurSYSTEM;
		String returnMac = null;
		String returnIP = null;
		String returnSYSTEM = null;

		// Defaults to "unknown", so a failed scan or a host without a matching address still
		// yields a complete query.
		OurMAC = "unknown";
		OurIP = "unknown";
		OurSYSTEM = "unknown";
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			while (nets.hasMoreElements()) {
				NetworkInterface netint = nets.nextElement();
				// Only interfaces that are up and not loopback, and only addresses that are
				// neither loopback nor link-local, are considered; each hardware address byte is
				// formatted with '-' between bytes.
				if (!netint.isLoopback() && netint.isUp()) {
					Enumeration<InetAddress> inets = netint.getInetAddresses();
					while (inets.hasMoreElements()) {
						InetAddress ina = (InetAddress) inets.nextElement();
						if (!ina.isLoopbackAddress() && !ina.isLinkLocalAddress()) {
							if (ina.getHostAddress().matches("")) {
								String macStr = "";
								byte[] hw = netint.getHardwareAddress();
								if (hw != null) {
									for (int i = 0; i < hw.length; i++)
										macStr = macStr
												+ String.format("", hw[i],
														i < (hw.length - 1) ? "-" : "");
								}
								// Interfaces whose names have one of two preferred prefixes
								// replace any earlier choice; any other interface is used only
								// while no address has been chosen, that is, while OurIP is still
								// "unknown".
								if (netint.getName().length() > 2 && netint.getName().substring(0, 3).contentEquals("")) {
									returnIP = ina.getHostAddress();
									returnMac = macStr;
									OurIP = returnIP;
									OurMAC = returnMac;
								} else if (netint.getName().length() > 2 && netint.getName().substring(0, 2).contentEquals("")) {
									returnIP = ina.getHostAddress();
									returnMac = macStr;
									OurIP = returnIP;
									OurMAC = returnMac;
								} else if (OurIP.contentEquals("unknown")) {
									returnIP = ina.getHostAddress();
									returnMac = macStr;
									OurIP = returnIP;
									OurMAC = returnMac;
								}
							}
						}
					}
				}
			}
		} catch (SocketException e) {
		}
		// The system string is os.name and os.arch, lowercased, with spaces replaced by '-'. For
		// example "Windows 10" and "amd64" give "windows-10-amd64".
		String s1 = System.getProperty("os.name");
		if (s1 == null)
			s1 = "unknown";
		else
			s1 = s1.replace(' ', '-').toLowerCase();
		String s2 = System.getProperty("os.arch");
		if (s2 == null)
			s2 = "unknown";
		else
			s2 = s2.replace(' ', '-').toLowerCase();
		returnSYSTEM = s1 + "-" + s2;
		OurSYSTEM = returnSYSTEM;
		return "" + OurIP + "&mac=" + OurMAC + "&system=" + OurSYSTEM;
	}

	/**
	 * Each call stores the current UTC time in OurTS. checkAndCount calls this before it sends a
	 * request, so the reply is checked against the timestamp of that same request.
	 */
	private static String getTimestamp() {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		OurTS = format.format(now);
		return "&timestamp=" + OurTS;
	}

	/**
	 * Returns null after printing the stack trace when the parser cannot be configured or the
	 * input is not well-formed XML; callers treat null as "no usable reply".
	 */
	private static Document parseXmlString(InputSource is) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		final Document xmldoc;
		try {
			// no DOCTYPE, so no external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			db = dbf.newDocumentBuilder();
			xmldoc = db.parse(is);
			return xmldoc;
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
		} catch (SAXException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads only the first child node. An empty element, or one whose first child is an element,
	 * gives "", and text split over several nodes (for example text followed by CDATA) gives only
	 * the first part.
	 */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "";
	}

	/**
	 * Sends one license check request and returns seven ';'-terminated fields: RC, check-again
	 * seconds, core limit, reason, validity list, grace period and end date. String.split drops
	 * trailing empty fields, so a reply with an empty end date splits into fewer than seven parts.
	 * Only the passed branch fills the check-again field, and LicenseCheck treats a reply as a
	 * success only when that field is non-empty. Network and TLS failures become RC 99999 with a
	 * message instead of exceptions.
	 */
	private static String checkAndCount(String product, String subscription_id, String email_address,
			String license_domain, String check_service_url, String validity, Integer count,
			String proxyParams, String corePercentageCPU, String flexible_cores) {
		String reason = "";

		String mac = "";
		String check_again = "";
		String RC = "";
		String corelimit = "1";
		String gracePeriod = "";
		String enddate = "";
		try {
			SSLContext sc = SSLContext.getInstance("SSL");

			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			// Create a URL object with the check_service URL
			URL url = null;

			// build query string

			String macstamp = getTimestamp();
			// Normally the local IP, MAC and system are sent. With proxyParams from an exported
			// file, that host's values are sent instead.
			if (proxyParams == null) {
				macstamp = macstamp + getMacAndIP();
			} else {
				macstamp = macstamp + proxyParams;
			}

			String query = check_service_url + "?product=" + product + macstamp;
			// The count parameter is omitted for a single use; cores and flexible_cores are added
			// only when given.
			if (count != 1) {
				query = query + "&count=" + count;
			};
			if (corePercentageCPU != null) {
				query = query + "&cores=" + corePercentageCPU;
			};
			if (flexible_cores != null) {
				query = query + "&flexible_cores=" + flexible_cores;
			};
			query = query + "" + System.getProperty("java.version");
			// validity is a comma-separated list of MAC~token entries. The token of the entry for
			// this host's MAC is sent, and the other entries are kept for saving later. For
			// example, with OurMAC "AA-BB" and validity "AA-BB~x1,CC-DD~y2", validity=x1 is sent
			// and "CC-DD~y2" is kept. This needs OurMAC to be set, either by getMacAndIP or from
			// proxy data in LicenseCheck.
			if (!((validity == null) || (validity.equals("")))) {
				String[] validitylist = validity.split(",");
				boolean nouse = false;
				String others = "";
				String separator = "";
				for (int i = 0; i < validitylist.length; i++) {
					if (validitylist[i].substring(0, OurMAC.length()).equals(OurMAC)) {
						nouse = true;
						query = query + "&validity=" + validitylist[i].substring(OurMAC.length() + 1);
					} else if (validitylist[i].indexOf('~') > 0) {
						others = others + separator + validitylist[i];
						separator = ",";
					}
				}
				if (nouse)
					validity = others;
				else if (!others.isEmpty())
					validity = others;
				else {
					query = query + "&validity=" + validity;
					validity = "";
				}

			}

			// A default Authenticator for the whole JVM is installed only when the https proxy
			// host, user and password system properties are all set.
			final String proxyUser = System.getProperty("https.proxyUser", null);
			final String proxyPassword = System.getProperty("https.proxyPassword", null);
			if ((System.getProperty("https.proxyHost", null) != null) && (proxyUser != null)
					&& (proxyPassword != null))

			{

				Authenticator.setDefault(new Authenticator() {
					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					}
				});

			}

			url = new URL(query);

			/* Query the check service */

			BufferedReader reader = null;
			// Both branches send the subscription id and e-mail address as custom request headers,
			// and the domain only when one is known.
			if (url.getProtocol().equals("https")) {
				HttpURLConnection dlc = (HttpURLConnection) url.openConnection();
				dlc.setConnectTimeout(10000);
				dlc.setReadTimeout(10000);
				if (!(dlc instanceof HttpsURLConnection)) {
					if (!QUIET)
						System.out.println(Message(908));
					System.setProperty("UseSunHttpHandler", "true");
				}
				dlc.setRequestProperty("HC_SUBSCRIPTION_ID", subscription_id);
				dlc.setRequestProperty("HC_EMAIL_ADDRESS", email_address);
				if (license_domain != null)
					dlc.setRequestProperty("HC_DOMAIN", license_domain);
				System.setProperty("jsse.enableSNIExtension", "false");
				reader = new BufferedReader(new InputStreamReader(dlc.getInputStream()));
			} else {
				HttpURLConnection dlc = (HttpURLConnection) url.openConnection();
				dlc.setConnectTimeout(10000);
				dlc.setReadTimeout(10000);
				dlc.setRequestProperty("HC_SUBSCRIPTION_ID", subscription_id);
				dlc.setRequestProperty("HC_EMAIL_ADDRESS", email_address);
				if (license_domain != null)
					dlc.setRequestProperty("HC_DOMAIN", license_domain);
				reader = new BufferedReader(new InputStreamReader(dlc.getInputStream()));
			}
			/* Read the result into a string */
			String respStr = "";
			String line;
			while ((line = reader.readLine()) != null)
				respStr += line;
			reader.close();
			/* Parse the respStr XML body to extract the licensecheckresponse element */
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respStr));
			InputStream xmlfile = null;
			OutputStream outputStream = null;
			Document doc = null;
			Element licensecheckresponse = null;
			NodeList passed = null;
			NodeList failed = null;
			NodeList error = null;
			NodeList value = null;
			String f1 = "";
			doc = parseXmlString(is);
			if (doc != null)
				licensecheckresponse = doc.getDocumentElement();
			// Only a root element named licensecheckresponse is examined; any other reply leaves
			// all three lists null and ends in the unrecognised-reply branch.
			if ((licensecheckresponse != null)
					&& ((licensecheckresponse.getNodeName().equals("licensecheckresponse")))) {
				passed = licensecheckresponse.getElementsByTagName("passed");
				failed = licensecheckresponse.getElementsByTagName("failed");
				error = licensecheckresponse.getElementsByTagName("error");
			}

			// parse the passed element; the core limit defaults to 1
			if (passed != null && passed.getLength() > 0) {
				Element passed_element = (Element) passed.item(0);
				RC = passed_element.getAttribute("code");
				NodeList valueReson = passed_element.getElementsByTagName("reason");
				if (valueReson != null && valueReson.getLength() > 0) {
					Element valueElement = (Element) valueReson.item(0);
					reason = getCharacterDataFromElement(valueElement);
				} else
					reason = "";
				NodeList valueCheckagain = passed_element.getElementsByTagName("checkagain");
				if (valueCheckagain != null && valueCheckagain.getLength() > 0) {
					Element value_element = (Element) valueCheckagain.item(0);
					check_again = getCharacterDataFromElement(value_element);
				};
				String checkthis = simpleCrypt(OurTS, "");
				checkthis = obfuscate(checkthis);
				NodeList value_validity = passed_element.getElementsByTagName("validity");
				Element validity_element = (Element) value_validity.item(0);
				String valstr = getCharacterDataFromElement(validity_element);
				if (valstr == null || check_again == null || !(valstr.equals(checkthis))) {
					RC = "99999";
					String errmsg = Message(905);
					reason = errmsg;
				}
				// A fresh entry sval~token is appended to the entries kept earlier, with a comma
				// between. sval is this host's MAC, or the mac= value from the proxy data, or
				// "ERROR" when that data has none.
				if (validity == null) {
					validity = "";
				} else {
					if (!validity.isEmpty()) {
						validity = validity + ",";
					}
				}

				String sval = "ERROR";
				if (proxyParams == null) {
					sval = OurMAC;
				} else {
					int i;
					String[] temp = proxyParams.split("&");
					for (i = 0; i < temp.length; i++) {
						String[] commandarray = temp[i].split("=");
						if (commandarray.length == 2)
							if (commandarray[0].equals("mac"))
								sval = commandarray[1];
					}
				}
				validity = validity + sval + "~" + checkthis;
				NodeList valueEnddate = passed_element.getElementsByTagName("enddate");
				if (valueEnddate != null && valueEnddate.getLength() > 0) {
					Element valueElement = (Element) valueEnddate.item(0);
					enddate = getCharacterDataFromElement(valueElement);
				} else
					enddate = "";
				NodeList valueCorelimit = passed_element.getElementsByTagName("corelimit");
				if (valueCorelimit != null && valueCorelimit.getLength() > 0) {
					Element valueElement = (Element) valueCorelimit.item(0);
					corelimit = getCharacterDataFromElement(valueElement);
				} else
					corelimit = "1";
				NodeList valueGracePeriod = passed_element.getElementsByTagName("grace_period");
				if (valueGracePeriod != null && valueGracePeriod.getLength() > 0) {
					Element valueElement = (Element) valueGracePeriod.item(0);
					gracePeriod = getCharacterDataFromElement(valueElement);
				} else
					gracePeriod = "";
				Integer interval;
				// When the next check would fall after the end date, check_again is cut to the
				// seconds left plus 10. For example, a check_again of 86400 with the end 3600 s
				// away becomes 3610. An unparsable number or date leaves it unchanged.
				if (!(enddate.isEmpty()))
					try {

						interval = Integer.parseInt(check_again);
						SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
						fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date endtime = fmt.parse(enddate);
						Calendar check = Calendar.getInstance();
						Date gotime = check.getTime();
						check.add(Calendar.SECOND, interval);
						if (check.getTime().after(endtime)) {
							check_again = "" + (((endtime.getTime() - gotime.getTime()) / 1000) + 10);

						}
					} catch (NumberFormatException e) {
					} catch (ParseException f) {
					}
				;
				// The returned core limit is applied at once; if the helper library is unusable,
				// message 909 goes to stderr unless QUIET is set.
				limitCores(corelimit);
				if (limitcoresState == 4 && (!QUIET))
					System.err.println(Message(909));
			} else if (failed != null && failed.getLength() > 0) {
				//
				// parse the failed element
				//
				Element failed_element = (Element) failed.item(0);
				// Failed codes choose the detail: 10 reports the end date, 20 to 22 report the
				// core limit, and any other code reports the MAC.
				RC = failed_element.getAttribute("code");
				NodeList valueReason = failed_element.getElementsByTagName("reason");
				if (valueReason != null && valueReason.getLength() > 0) {
					if (Integer.parseInt(RC) == 10) {
						NodeList valueEnddate = failed_element.getElementsByTagName("enddate");
						if (valueEnddate != null && valueEnddate.getLength() > 0) {
							Element valueElement = (Element) valueEnddate.item(0);
							enddate = getCharacterDataFromElement(valueElement);
						} else
							enddate = "";
						reason = Message(902, 10, enddate);
					} else if ((Integer.parseInt(RC) == 20) || (Integer.parseInt(RC) == 21)
							|| (Integer.parseInt(RC) == 22)) {
						NodeList valueCorelimit = failed_element.getElementsByTagName("corelimit");
						if (valueCorelimit != null && valueCorelimit.getLength() > 0) {
							Element valueElement = (Element) valueCorelimit.item(0);
							corelimit = getCharacterDataFromElement(valueElement);
						} else
							corelimit = "1";
						reason = Message(902, Integer.parseInt(RC), corelimit);
					} else
						reason = Message(902, Integer.parseInt(RC), OurMAC);

				} else
					reason = "Failed checking Elastic COBOL subscription. .";
				// The check-again field is left empty here, so LicenseCheck never treats a failed
				// reply as a success.
				return RC + ";" + "" + ";" + corelimit + ";" + reason + ";" + validity + ";"
						+ gracePeriod + ";" + enddate + ";";
			} else if (error != null && error.getLength() > 0) {
				// An <error> reply and an unrecognised reply both give codes of 999 or more, so
				// LicenseCheck retries them against the other service.
				Element error_element = (Element) error.item(0);
				RC = "999";
				reason = Message(902, 11, error_element.getTextContent());
			} else {
				//
				// unrecognised response
				//

				RC = "9999";
				reason = Message(903);
			}
			return RC + ";" + check_again + ";" + corelimit + ";" + reason + ";" + validity + ";"
					+ gracePeriod + ";" + enddate + ";";
		} catch (MalformedURLException e) {
			// Every local failure gives RC 99999 with the same seven-field layout and an empty
			// check-again field, so callers parse it like a service reply.
			RC = "99999";
			reason = Message(904);
			return RC + ";" + "" + ";" + corelimit + ";" + reason + ";" + validity + ";"
					+ gracePeriod + ";" + enddate + ";";
		} catch (IOException e) {
			// The reason combines the exception message with its cause, so for example a TLS
			// handshake failure shows the underlying error.
			RC = "99999";
			String msg = "";
			if (e.getLocalizedMessage() != null)
				msg = e.getLocalizedMessage();
			if (msg.isEmpty())
				msg = e.getMessage();
			if (e.getCause() != null)
				msg = msg + " [" + e.getCause().toString() + "]";
			reason = Message(906, HC_LIC_CHECK_SERVICE1, msg);
			return RC + ";" + "" + ";" + corelimit + ";" + reason + ";" + validity + ";"
					+ gracePeriod + ";" + enddate + ";";
		} catch (NoSuchAlgorithmException e) {
			RC = "99999";
			reason = Message(907);
			return RC + ";" + "" + ";" + corelimit + ";" + reason + ";" + validity + ";"
					+ gracePeriod + ";" + enddate + ";";
		} catch (KeyManagementException e) {
			RC = "99999";
			reason = Message(907);
			return RC + ";" + "" + ";" + corelimit + ";" + reason + ";" + validity + ";"
					+ gracePeriod + ";" + enddate + ";";
		}
	}

	private static String obfuscate(String password) {
		String obfuscated = "";
		for (int i = 0; i < password.length(); i++) {
			obfuscated += Obfuscate[(password.charAt(i) & 0xF0) >> 4];
			obfuscated += Obfuscate[password.charAt(i) & 0xF];
		}
		return obfuscated;
	}

	/**
	 * XORs each character with the selector, repeating the selector as needed, so applying it
	 * twice with the same selector restores the input. With a 5-character string and a 3-character
	 * selector, the key positions are 0,1,2,0,1. An empty selector is replaced by a built-in
	 * phrase.
	 */
	private static String simpleCrypt(String str, String selector) /* En/De-crypt */
	{
		StringBuffer cryptedstr = new StringBuffer(str);
		if (selector.length() == 0) {
			selector = "e.Enable the Enterprise";
		}
		int ssize = str.length();
		int iend = selector.length();
		for (int i = 0, j = 0; i < ssize; i++, j++) {
			if (j >= iend) {
				j = 0;
			}
			cryptedstr.setCharAt(i, (char) (str.charAt(i) ^ selector.charAt(j)));
		}
		return cryptedstr.toString();
	}

	/**
	 * Depth-first search that returns the canonical path of the first directory containing an
	 * entry with the given name, or null when none is found or a path cannot be resolved.
	 */
	public static String findDirectoryOf(String name, String fullPath)
	{
		String path = null;
		try
		{
			path = new File(fullPath).getCanonicalPath();
		}
		catch (IOException e)
		{
			return null;
		}

		File[] files = new File(path).listFiles();
		if (files == null)
			return null;
		for (File f : files)
		{
			if (f.getName().equals(name))
			{
				return path;
			}
			else if (f.isDirectory())
			{
				String p;
				try
				{
					p = findDirectoryOf(name, f.getCanonicalPath());
				}
				catch (IOException e)
				{
					p = null;
				}
				if (p != null)
					return p;
			}
		}
		return null;
	}

	/**
	 * Returns false on success and true on failure, the same inverted convention CreateProperties,
	 * FlushProperties, SaveProperties and CloseProperties use. It opens the first existing
	 * read-write candidate, locks it and loads it into props. Failing that, it copies the bundled
	 * default into a new file in the home or temp directory. When both fail, it sets
	 * LastLicenseMessage through message 514 and returns true.
	 */
	private static boolean OpenProperties(Properties props) {
		String homeDir = System.getProperty("user.home") + File.separator;
		String inputPath = "";
		String tmpDir = null;
		// When the OPENSHIFT_REPO_DIR environment variable is set, its deployments folder is used
		// as the application directory.
		String openshift = System.getenv("OPENSHIFT_REPO_DIR");
		if (openshift != null) {
			inputPath = openshift + "deployments/";
		} else {
			inputPath = "";
			Class<?> cls = HCILicensing.class;
			if (cls != null) {
				ProtectionDomain pd = cls.getProtectionDomain();
				if (pd != null) {
					CodeSource cs = pd.getCodeSource();
					if (cs != null) {
						URL url = cs.getLocation();
						if (url != null) {
							// The class file, jar names and WEB-INF folders are stripped to reach
							// the application directory; for example "/opt/app/lib/ecobol.jar"
							// becomes "/opt/app/".
							inputPath = url.getPath();
							inputPath = inputPath.replaceFirst(("com/" + "welbenex" + "/"
									+ "ecc" + "/" + "HCILicensing" + ".class"), "");
							inputPath = inputPath.replaceFirst(("/lib/" + "ecobol" + ".jar"), "/");
							inputPath = inputPath.replaceFirst(("/" + "ecobol" + ".jar"), "/");
							inputPath = inputPath.replaceFirst(("/WEB-INF/classes/"), "/");
							inputPath = inputPath.replaceFirst(("/WEB-INF/lib/"), "/");
						}
					}
				}
			}
			// no code source: look for the job_input_queue directory instead
			if (inputPath.isEmpty()) {
				String path = findDirectoryOf("job_input_queue", "");
				if (path==null) {
					inputPath = "";
				} else
					inputPath = path + "/";
			}
		

			try {
				inputPath = java.net.URLDecoder.decode(inputPath, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
			}
		}
		String jardir = inputPath;
		/* temporary directory */
		String javadir = System.getProperty("java.io.tmpdir");
		// Falls back to /tmp/ or C:\temp\ by path separator when java.io.tmpdir is missing.
		if (javadir == null) {
			if (File.separatorChar == '/')
				tmpDir = "/tmp/";
			else
				tmpDir = "C:\\temp\\";

		} else {
			tmpDir = javadir + File.separator;
		}
		// A heirloom.licensefile system property replaces the whole search with that one path; it
		// is listed twice so the two-entry check below still works. LicenseImport sets it to open
		// the file being imported.
		String val_tmp = System.getProperty("heirloom.licensefile");
		if (val_tmp != null)
			searchPaths = new String[] { val_tmp, val_tmp };
		else
			searchPaths = new String[] { HC_LIC_PROPERTIES1, HC_LIC_PROPERTIES2,
					homeDir + HC_LIC_PROPERTIES1, homeDir + HC_LIC_PROPERTIES2,
					inputPath + HC_LIC_PROPERTIES1, inputPath + HC_LIC_PROPERTIES2,
					tmpDir + HC_LIC_PROPERTIES2 };
		// The bundled file is extracted only when the application directory looks like an archive
		// and is not named HCILicensing.jar.
		java.lang.Boolean extract_from_jar = false;
		if (!(jardir.contains(("HCILicensing" + ".jar")))) {
			if (jardir.endsWith(".jar") || jardir.endsWith("") || jardir.endsWith(""))
				extract_from_jar = true;
			else
				extract_from_jar = false;

		} else
			extract_from_jar = false;
		if (extract_from_jar) {
			File lf = new File(searchPaths[0]);
			File lfh = new File(searchPaths[1]);
			// Extraction happens only when neither of the first two candidates is an existing
			// read-write file; after a successful copy the search list is narrowed to one entry.
			if (!((lf.exists() && lf.isFile() && lf.canRead() && lf.canWrite()) || (
					lfh.exists() && lfh.isFile() && lfh.canRead() && lfh.canWrite()))) {
				try {
					JarFile jar = new JarFile(jardir);
					ZipEntry entry = jar.getEntry(HC_LIC_PROPERTIES1);
					if (entry == null) {
						entry = jar.getEntry(HC_LIC_PROPERTIES2);
					};
					if (entry != null) {
						InputStream archiveInputStream = jar.getInputStream(entry);
						FileOutputStream out = null;
						Boolean b1;
						Boolean b2;
						b1 = lfh.createNewFile();
						if (b1) {
							out = new FileOutputStream(lfh);
							searchPaths = new String[] { homeDir + File.separator + HC_LIC_PROPERTIES1 };
						} else {
							b2 = lf.createNewFile();
							if (b2) {
								out = new FileOutputStream(lf);
								searchPaths = new String[] { HC_LIC_PROPERTIES1 };
							}
						}
						if (out != null) {
							int count = 0;
							while ((count = archiveInputStream.read()) > 0)
								out.write(count);
							out.close();
						}
						jar.close();
						archiveInputStream.close();
					}
				} catch (IOException ex) {
				} catch (SecurityException ex) {
				}

			}
		}
		// The first candidate that is an existing, readable and writable file wins. lock blocks
		// until no other process holds the file, and the lock covers the whole file exclusively
		// until CloseProperties. paths collects every candidate for message 514.
		HC_LIC_PATH = null;
		String paths = "";
		for (String path : searchPaths) {
			if (path != null)
				try {
					paths = paths + " " + path + "\n";
					File licensing = new File(path);
					if (licensing.exists() && licensing.isFile() && licensing.canRead()
							&& licensing.canWrite()) {
						HC_LIC_PATH = path;
						licenseFileFound = path;
						HC_LIC_RANDOMFILE = new RandomAccessFile(licensing, "");
						FileChannel lockChannel = HC_LIC_RANDOMFILE.getChannel();
						HC_LIC_LOCK = lockChannel.lock(0L, Long.MAX_VALUE, false);
						HC_LIC_INPUTSTREAM = Channels.newInputStream(lockChannel);
						HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(lockChannel);
						props.load(HC_LIC_INPUTSTREAM);
						return false;
					}
				} catch (IOException ex) {
					HC_LIC_PATH = null;
					HC_LIC_RANDOMFILE = null;
					HC_LIC_LOCK = null;
					HC_LIC_PATH = null;
				} catch (SecurityException ex) {
					HC_LIC_PATH = null;
					HC_LIC_RANDOMFILE = null;
					HC_LIC_LOCK = null;
					HC_LIC_PATH = null;
				}
		}
		// Fallback: the defaults are loaded from a resource beside the class and written into a
		// new file in the home directory, or in the temp directory when the home directory is not
		// writable, so later runs find a real file.
		InputStream is = HCILicensing.class.getResourceAsStream(HC_LIC_PROPERTIES1);
		if (is == null)
			is = HCILicensing.class.getResourceAsStream(HC_LIC_PROPERTIES2);
		if (is != null) try {
            props.load(is);
           is.close();
			File licensing = new File(searchPaths[3]);
			File path = licensing.getParentFile();
			if (path.exists() && path.isDirectory() && path.canRead() && path.canWrite())
				licensing.createNewFile();
			else {
				licensing = new File(searchPaths[6]);
				path = licensing.getParentFile();
				if (path.exists() && path.isDirectory() && path.canRead() && path.canWrite())
					licensing.createNewFile();
			}
			if (licensing.exists() && licensing.isFile() && licensing.canRead()
					&& licensing.canWrite()) {
				HC_LIC_PATH = searchPaths[3];
				HC_LIC_RANDOMFILE = new RandomAccessFile(licensing, "");
				FileChannel lockChannel = HC_LIC_RANDOMFILE.getChannel();
				HC_LIC_LOCK = lockChannel.lock(0L, Long.MAX_VALUE, false);
				HC_LIC_INPUTSTREAM = Channels.newInputStream(lockChannel);
				HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(lockChannel);
				props.store(HC_LIC_OUTPUTSTREAM, DEFAULT_COMMENTS);
				return false;
			} else {
				HC_LIC_INPUTSTREAM = null;
				HC_LIC_OUTPUTSTREAM = null;
				HC_LIC_PATH = null;
				HC_LIC_RANDOMFILE = null;
				HC_LIC_LOCK = null;
				HC_LIC_PATH = null;
			};
		} catch (IOException ex) {
		} catch (SecurityException ex) {
		};
		// Called for its side effect of setting LastLicenseMessage; the caller only sees the true
		// result.
		Message(514, paths);
		return true;
	}

	/**
	 * Creates the file if absent, opens it and locks it exclusively, but neither reads nor
	 * truncates it; callers write it afterwards with SaveProperties or FlushProperties. A null
	 * file means HC_LIC_PROPERTIES1 in the home directory.
	 */
	private static boolean CreateProperties(String file) {
		if (file == null) {
			String HOME = System.getProperty("user.home");
			file = HOME + File.separator + HC_LIC_PROPERTIES1;

		}
		File licensing = new File(file);
		try {
			licensing.createNewFile();
			HC_LIC_PATH = file;
			HC_LIC_RANDOMFILE = new RandomAccessFile(licensing, "");
			FileChannel lockChannel = HC_LIC_RANDOMFILE.getChannel();
			HC_LIC_LOCK = lockChannel.lock(0L, Long.MAX_VALUE, false);
			HC_LIC_INPUTSTREAM = Channels.newInputStream(lockChannel);
			HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(lockChannel);
			return false;
		} catch (IOException ex) {
			return true;
		} catch (SecurityException ex) {
			return true;
		}
	}

	/**
	 * Writes props over the file and then reloads it from the file, so props holds exactly what
	 * was stored. truncate(0) also moves the shared channel position to 0, so the store starts at
	 * the beginning.
	 */
	private static boolean FlushProperties(Properties props) {
		try {
			HC_LIC_RANDOMFILE.getChannel().truncate(0);
			props.store(HC_LIC_OUTPUTSTREAM, DEFAULT_COMMENTS);
			HC_LIC_OUTPUTSTREAM.flush();
			HC_LIC_RANDOMFILE.getFD().sync();
			props.clear();
			// After store the shared position is at the end of the file; without rewinding, load
			// would read nothing.
			HC_LIC_RANDOMFILE.getChannel().position(0);
			props.load(HC_LIC_INPUTSTREAM);
			return false;
		} catch (FileNotFoundException fnfe) {
			return true;
		} catch (IOException ioe) {
			return true;
		} catch (SecurityException se) {
			return true;
		}
	}

	private static boolean SaveProperties(Properties props) {
		try {
			// Truncating first removes any old content longer than the new data; sync forces it to
			// disk before the lock is released.
			HC_LIC_RANDOMFILE.getChannel().truncate(0);
			props.store(HC_LIC_OUTPUTSTREAM, DEFAULT_COMMENTS);
			HC_LIC_OUTPUTSTREAM.flush();
			HC_LIC_RANDOMFILE.getFD().sync();
			return false;
		} catch (FileNotFoundException fnfe) {
			return true;
		} catch (IOException ioe) {
			return true;
		} catch (SecurityException se) {
			return true;
		}
	}

	/**
	 * The finally block clears every handle even when a close fails, so the next open starts from
	 * a clean state.
	 */
	private static boolean CloseProperties() {
		try {
			HC_LIC_LOCK.release();
			HC_LIC_RANDOMFILE.close();
			HC_LIC_OUTPUTSTREAM.close();
			HC_LIC_INPUTSTREAM.close();
			return false;
		} catch (IOException ioe) {
			return true;
		} catch (SecurityException se) {
			return true;
		} finally {
			HC_LIC_PATH = null;
			HC_LIC_RANDOMFILE = null;
			HC_LIC_OUTPUTSTREAM = null;
			HC_LIC_INPUTSTREAM = null;
			HC_LIC_LOCK = null;
			HC_LIC_PATH = null;
		}
	}

	/**
	 * The sum of every value character cast to a signed byte; the checksum and offline_mode
	 * entries are skipped, and key order does not matter. For example, values "ab" and "c" give
	 * 97+98+99 = 294. A character above 127 adds a negative amount, such as 0xE9 giving -23.
	 */
	private static void ComputeCheckSum(Properties props) {
		long checksum = 0;
		Enumeration<?> keys = props.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equals("checksum"))
				continue;
			if (key.equals("offline_mode"))
				continue;
			String val = props.getProperty(key);
			if (val != null)
				for (int i = 0; i < val.length(); i++)
					checksum += (long) ((byte) val.charAt(i));
		}
		String csString = "";
		csString = obfuscate(String.format("", checksum));
		props.setProperty("checksum", csString);
	}

	/**
	 * Returns true when the stored checksum does not match, including when it is missing; a file
	 * written without a checksum therefore reads as tampered, which LicenseCheck handles by only
	 * clearing its check time.
	 */
	private static boolean ValidateCheckSum(Properties props) {
		long checksum = 0;
		String initialCheckSum = null;
		Enumeration<?> keys = props.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.equals("checksum")) {
				initialCheckSum = props.getProperty(key);
				continue;
			}
			String val = props.getProperty(key);
			if (val != null)
				for (int i = 0; i < val.length(); i++)
					checksum += (long) ((byte) val.charAt(i));
		}
		String testCheckSum = "";
		testCheckSum = obfuscate(String.format("", checksum));
		return !(testCheckSum.equals(initialCheckSum));
	}

	private static String fixUpProductIDs(String product) {

		if (product != null) {
			if (product.endsWith("")) {
				product = product.substring(0, product.length() - 2);
			}
		}
		// A product that is null, or that does not match HC_VALID_PRODUCT, becomes "".
		if (product != null) {
			java.util.regex.Matcher HC_VALID_PRODUCT_M = HC_VALID_PRODUCT.matcher(product);
			if (!HC_VALID_PRODUCT_M.matches()) {
				product = "";
			}
		} else
			product = "";
		return product;
	}

	/**
	 * Returns "" when use is allowed, otherwise the message to show. The method is synchronized
	 * because the file handles are static; the file lock separates processes. c is the number of
	 * uses to add: null means 1, and a negative value forces a service check for -c uses; for
	 * example, -3 counts 3 and bypasses the saved schedule.
	 */
	public static synchronized String LicenseCheck(String p, Integer c) {
		Boolean bypass = false;
		String remainderTime = "";

		if (c == null) {
			c = 1;
		}
		if (c < 0) {
			c = -c;
			bypass = true;
		}
		// Stays 2 if the method returns early, so LastLicenseCheck reports an unfinished check.
		licenseState = 2;
		Random rand = new Random();

		// The next statement is a coin flip
		if (rand.nextFloat() > .5) {
			// The swap stays in the static fields, so the first URL for later calls depends on all
			// earlier flips; a check_service setting then replaces SERVICE1.
			String swap = HC_LIC_CHECK_SERVICE1;
			HC_LIC_CHECK_SERVICE1 = HC_LIC_CHECK_SERVICE2;
			HC_LIC_CHECK_SERVICE2 = swap;
		}
		String product = null;
		Properties props = new Properties();
		// No license file was found. With a subscriber and e-mail from the command line, a new
		// file is created in the home directory and message 516 is returned instead of "", so this
		// first call only sets up the file; otherwise message 103 names the expected path.
		if (OpenProperties(props)) /* License file loaded on demand */
			if ((DEFAULT_SUBSCRIBER != null) && (DEFAULT_EMAIL != null)) {
				if (p == null)
					return Message(101);
				product = fixUpProductIDs(p);
				// A name in drive-letter form, such as "C:...", is placed in the home directory;
				// any other name is used as given.
				if ((HC_LIC_PROPERTIES1.charAt(0) != '/')
						&& (HC_LIC_PROPERTIES1.charAt(1) == ':')) {
					String HOME = System.getProperty("user.home");
					HC_LIC_PATH = HOME + File.separator + HC_LIC_PROPERTIES1;
				} else {
					HC_LIC_PATH = HC_LIC_PROPERTIES1;
				}
				props.setProperty("subscription_id", DEFAULT_SUBSCRIBER);
				props.setProperty("email_address", DEFAULT_EMAIL);
				if (DEFAULT_DOMAIN != null)
					props.setProperty("license_domain", DEFAULT_DOMAIN);
				if (DEFAULT_CHECK_SERVICE != null)
					props.setProperty("check_service", DEFAULT_CHECK_SERVICE);
				props.setProperty("product_id", product);
				props.setProperty(product + ".count", simpleCrypt("", DEFAULT_SUBSCRIBER));
				ComputeCheckSum(props);
				// CreateProperties(null) always uses the home-directory file; on a write failure
				// message 102 reports HC_LIC_PATH.
				if (CreateProperties(null))
					return Message(102, HC_LIC_PATH);
				if (FlushProperties(props)) {
					CloseProperties();
					return Message(102, HC_LIC_PATH);
				} else {
					return Message(516, HC_LIC_PATH);

				}
			} else {
				HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
				return Message(103, HC_LIC_PATH);
			}

		// The product comes from the argument, then the file's product_id, then the command-line
		// default; without any of them message 101 is returned.
		if (p == null) {
			p = props.getProperty("product_id");
			if (p == null) {
				p = DEFAULT_PRODUCT;
			}
		}
		if (p == null) {
			CloseProperties();
			return Message(101);
		}
		product = fixUpProductIDs(p);
		// A 36-character UUID id is used as is; short codes get the elasticcobol.technology
		// property appended. For example, "hcecblrts" with technology "X" becomes the key prefix
		// "hcecblrtsX". Every per-product key below is built from this name.
		String lookupName = product;
		if (lookupName.length() != 36) {
			String technology = props.getProperty("elasticcobol.technology", "");
			lookupName = lookupName + technology;
		}
		/* Check if a tampered with license file exists */
		if (ValidateCheckSum(props)) {
			// If a checksum or any counter exists, the file is treated as tampered and all
			// counters for this product are reset with message 105; a file with neither is new,
			// and only its check time is cleared. The new checksum is then written.
			if ((props.getProperty("checksum") != null)
					|| (props.getProperty(lookupName + ".count") != null)
					|| (props.getProperty(lookupName + ".uploaded_count") != null)) {
				/* Reset the counts */
				if (!QUIET)
					System.out.println(Message(105));
				props.remove(lookupName + ".check_again");
				props.remove(lookupName + ".count");
				props.remove(lookupName + ".uploaded_count");
				props.remove(lookupName + ".limit_cores");
				props.remove(lookupName + ".validity");
			}
			else props.remove(lookupName + ".check_again");
			if (REPORT_ONLY) {
				CloseProperties();
				return Message(515);
			}
			/* Compute a new checksum and store the file */
			ComputeCheckSum(props);
			if (FlushProperties(props)) {
				CloseProperties();
				return Message(108, HC_LIC_PATH);
			}
		}
		// The subscription id also serves as the simpleCrypt key for every encoded value in the
		// file, so a different id makes them all unreadable.
		String subscription;
		if (DEFAULT_SUBSCRIBER != null)
			subscription = DEFAULT_SUBSCRIBER;
		else {
			subscription = props.getProperty("subscription_id");
			DEFAULT_SUBSCRIBER = subscription;
		};
		if (subscription == null) {
			subscription = props.getProperty("elasticcobol.subscription_id");
			DEFAULT_SUBSCRIBER = subscription;
			if (subscription == null) {
				CloseProperties();
				return Message(106);
			};
		}

		String address;
		if (DEFAULT_EMAIL != null)
			address = DEFAULT_EMAIL;
		else {
			address = props.getProperty("email_address");
			DEFAULT_EMAIL = address;
		};
		if (address == null) {
			address = props.getProperty("elasticcobol.email_address");
			DEFAULT_EMAIL = address;
			if (address == null) {
				CloseProperties();
				return Message(107);
			};
		}
		String domain;
		if (DEFAULT_DOMAIN != null)
			domain = DEFAULT_DOMAIN;
		else {
			domain = props.getProperty("license_domain");
			DEFAULT_DOMAIN = domain;
		};
		// A check_service value from the command line or the file replaces SERVICE1, and so
		// becomes the URL tried first.
		String check_service;
		check_service = DEFAULT_CHECK_SERVICE;
		if (check_service == null) {
			check_service = props.getProperty("check_service");
		};
		if (check_service != null) {
			HC_LIC_CHECK_SERVICE1 = check_service;
		};
		// Stored values per product; most are encoded with simpleCrypt, but validity and enddate
		// are stored as plain text.
		CHECKED_PRODUCT = lookupName;
		String savedCheck = props.getProperty(lookupName + ".check_again");
		String savedCores = props.getProperty(lookupName + ".limit_cores");
		String production = props.getProperty("production");
		String savedRegistration = props.getProperty(lookupName + ".count");
		String savedValidity = props.getProperty(lookupName + ".validity");
		String enddate = props.getProperty(lookupName + ".enddate");
		String proxy_info = props.getProperty("proxy");
		String request_cores = props.getProperty(lookupName + ".request_cores");
		String flexible_cores = props.getProperty(lookupName + ".flexible_cores");
		String grace_period = props.getProperty(lookupName + ".grace_period");
		// Offline mode is on only for the exact value "true".
		String lookupOLM = props.getProperty("offline_mode");
		Boolean offline_mode = false;
		if (lookupOLM != null)
			if (lookupOLM.compareTo("true") == 0)
				offline_mode = true;
		if (flexible_cores == null) {
			flexible_cores = "";
		}

		Date now = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		TimeZone utc = TimeZone.getTimeZone("UTC");
		fmt.setTimeZone(utc);
		// Decodes with the subscription id, the reverse of the simpleCrypt calls made when saving.
		if (savedCheck != null)
			savedCheck = simpleCrypt(savedCheck, subscription);
		if (grace_period != null)
			grace_period = simpleCrypt(grace_period, subscription);
		if (savedCores != null) {
			savedCores = simpleCrypt(savedCores, subscription);
			// Only the text before the first space is kept as the core limit, because a date
			// follows it in the stored value.
			String[] corearray = savedCores.split(" ");
			savedCores = corearray[0];
		}
		
		// Proxy data from an exported file supplies the MAC of the exporting host, so the check
		// runs as that host; a mac key without a value gives "unknown".
		if (proxy_info != null) {
			proxy_info = simpleCrypt(proxy_info, subscription);
			int i;
			String[] temp = proxy_info.split("&");
			for (i = 0; i < temp.length; i++) {
				String[] commandarray = temp[i].split("=");
				if (commandarray.length > 0)
					if (commandarray[0].equals("mac"))
						if (commandarray.length == 2)
							OurMAC = commandarray[1];
						else
							OurMAC = "unknown";
			}
		}
		// savedDate stays null unless the stored check time is valid; a null savedDate forces a
		// service check.
		Date savedDate = null;
		int checkcount = 0;
		/* see if a check is necessary */
		if (savedCheck != null) {
			// The stored value holds the next-check time and its epoch seconds separated by ';'.
			// If they disagree, or the value cannot be parsed, savedDate is null.
			try {
				String check[] = null;
				check = savedCheck.split(";");
				CHECK_AGAIN = check[0];
				savedDate = fmt.parse(check[0]);
				checkcount = Integer.parseInt(check[1]);
				Long checkdate = savedDate.getTime();
				checkdate = checkdate / 1000;
				if ((checkcount != checkdate))
					savedDate = null;
			} catch (Exception e) {
				savedDate = null;
			}
		}
		// The grace period is in seconds and counts from the saved check time.
		int gracePeriod = 0;
		if (grace_period != null) {
			try {
				gracePeriod = Integer.parseInt(grace_period);
			} catch (Exception e) {
				gracePeriod = 0;
			}
		} else
			gracePeriod = 0;
		if (gracePeriod != 0) {
			GRACE_PERIOD_DATE = Calendar.getInstance();
			GRACE_PERIOD_DATE.setTime(savedDate);
			GRACE_PERIOD_DATE.add(Calendar.SECOND, gracePeriod);
		} else
			GRACE_PERIOD_DATE = null;
		// An unparsable queued count leaves QUEUED_COUNT at its value from an earlier call in the
		// same JVM.
		if (savedRegistration != null) {
			String savedReg = simpleCrypt(savedRegistration, subscription);
			try {
				QUEUED_COUNT = Integer.parseInt(savedReg);
			} catch (NumberFormatException e) {
			}
		};
		// Report-only mode fills CHECK_AGAIN for main's report and leaves the file unchanged.
		if (REPORT_ONLY) {
			if (savedDate == null) {
				CHECK_AGAIN = fmt.format(now);
			}
			CloseProperties();
			return Message(515);
		}
		// If no saved validity entry starts with this host's MAC, for example because the file
		// came from another machine, a service check is forced to get a token for this host.
		if (!bypass) {
			java.lang.String tmpMac = getMacAndIP();
			boolean nouse = false;
			if ((savedValidity == null) || (savedValidity.equals(""))) {
			} else {
				String[] validitylist = savedValidity.split(",");
				nouse = false;
				for (int i = 0; i < validitylist.length; i++) {
					if (validitylist[i].substring(0, OurMAC.length()).equals(OurMAC)) {
						nouse = true;
						break;
					}
				}
			}
			if (!nouse)
				bypass = true;
		}
		/* A check with the license service is due */
		if (((savedDate == null) || (now.compareTo(savedDate) > 0)) || (bypass)) {
			/* Make the license request */
			if (QUEUED_COUNT != null)
				TOTAL_COUNT = QUEUED_COUNT + c;
			else
				TOTAL_COUNT = c;
			// A check is due here: there is no valid saved date, the saved time has passed, or a
			// bypass was requested.
			String finalCount = "";
			String issue_license[] = null;
			// In offline mode with a saved date, no request is made; a failure reply with RC 9999
			// is built so the grace-period logic below decides.
			if (offline_mode && !(savedDate == null) && !bypass) {
				String resp = "none;none;none;" + Message(406, savedDate) + ";none";
				issue_license = resp.split(";");
				RC = 9999;
			} else {
				issue_license = checkAndCount(lookupName, subscription, address, domain,
						HC_LIC_CHECK_SERVICE1, savedValidity, TOTAL_COUNT, proxy_info,
						request_cores, flexible_cores).split(";");
				try {
					RC = Integer.parseInt(issue_license[0]);
				} catch (NumberFormatException e) {
					RC = 9999;
				}
				// Codes of 999 or more come from errors, unrecognised replies and local failures,
				// and only these are retried on SERVICE2; failed codes sent by the service are
				// final.
				if ((RC >= 999)) {
					issue_license = checkAndCount(lookupName, subscription, address, domain,
							HC_LIC_CHECK_SERVICE2, savedValidity, TOTAL_COUNT, proxy_info,
							request_cores, flexible_cores).split(";");
					try {
						RC = Integer.parseInt(issue_license[0]);
					} catch (NumberFormatException e) {
						RC = 9999;
					}
				}
			}
			/* Successful credit transaction */
			if ((RC <= 1) && (!((issue_license[1].compareTo("")) == 0))) {
				// Success needs RC 0 or 1 and a non-empty check-again field. The next check is now
				// plus that many seconds, with 5 minutes when it is not a number; for example,
				// "3600" schedules the next check one hour ahead.
				Long tenminutes = now.getTime() + 5 * 60 * 1000;
				try {
					tenminutes = now.getTime() + Long.parseLong(issue_license[1]) * 1000;
				} catch (NumberFormatException e) {
					tenminutes = now.getTime() + 5 * 60 * 1000; /* If error retry in 5 min */
				}
				now.setTime(tenminutes);
				// Seven fields appear only when the service sent an end date, because split drops
				// trailing empty fields.
				if (issue_license.length == 7) {
					enddate = issue_license[6];
					props.setProperty(lookupName + ".enddate", enddate);
				} else {
					enddate = "";
				};
				// Saved values are encoded with the subscription id; the check time is saved with
				// its epoch seconds so tampering can be detected on the next read.
				String grace = simpleCrypt(issue_license[5], subscription);
				props.setProperty(lookupName + ".grace_period", grace);
				;
				CHECK_AGAIN = fmt.format(now);
				String timecheck = CHECK_AGAIN;
				timecheck = timecheck + "" + String.format("", (now.getTime() / 1000));
				savedCheck = simpleCrypt(timecheck, subscription);
				String remptyTime = simpleCrypt(issue_license[2] + "" + now.toString(), subscription);
				props.setProperty(lookupName + ".check_again", savedCheck);
				props.setProperty(lookupName + ".limit_cores", remptyTime);
				// After a report the queued count restarts at zero, uploaded_count records what
				// was sent, and validity stores the new MAC~token list from the reply.
				QUEUED_COUNT = 0;
				props.setProperty(lookupName + ".count", simpleCrypt("", subscription));
				String savedCount = String.format("", TOTAL_COUNT);
				props.setProperty(lookupName + ".uploaded_count", simpleCrypt(savedCount, subscription));
				props.setProperty(lookupName + ".validity", issue_license[4]);
				if (domain != null)
					props.setProperty("license_domain", domain);
				if ((production != null) && (production.contentEquals("yes")))
					props.setProperty("production", production);
				props.setProperty("product_id", product);
				ComputeCheckSum(props);
				if (SaveProperties(props)) {
					CloseProperties();
					return Message(108, HC_LIC_PATH);
				}
			} else {
				// A failure is returned as is unless a saved date and a grace period exist and the
				// grace end has not yet passed.
				if ((savedDate == null) || (gracePeriod == 0)) {
					CloseProperties();
					return issue_license[3];
				}
				// Inside the grace period the check passes, and the time left is described in the
				// largest non-zero unit, with each conversion truncated. For example, 90 minutes
				// left gives "1 hour".
				Calendar gtime = Calendar.getInstance();
				gtime.setTime(savedDate);
				gtime.add(Calendar.SECOND, gracePeriod);
				if (now.compareTo(gtime.getTime()) >= 0) {
					CloseProperties();
					return issue_license[3];
				}
				long diff;
				long diffDays;
				long diffHours;
				long diffMinutes;
				long diffSeconds;
				Calendar curtime = Calendar.getInstance();
				diff = gtime.getTime().getTime() - curtime.getTime().getTime();
				diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
				diffHours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
				diffSeconds = 0;
				String unit = "";
				diffMinutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
				if (diffDays != 00) {
					diffSeconds = diffDays;
					unit = " day";
				} else if (diffHours != 00) {
					diffSeconds = diffHours;
					unit = " hour";
				} else if (diffMinutes != 00) {
					diffSeconds = diffMinutes;
					unit = " minute";
				} else {
					diffSeconds = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
					unit = " second";
				}
				if (diffSeconds > 1)
					unit = unit + "";
			remainderTime = Long.toString(diffSeconds) + unit;
			}
		} else {
			// No check is due: this call's uses are added to the queued count, for example 4
			// queued plus 1 gives 5, and the saved core limit is applied again.
			if (QUEUED_COUNT != null)
				TOTAL_COUNT = QUEUED_COUNT + c;
			else
				TOTAL_COUNT = c;
			String savedCount = simpleCrypt(String.format("", TOTAL_COUNT), subscription);
			props.setProperty(lookupName + ".count", savedCount);
			QUEUED_COUNT = TOTAL_COUNT;
			ComputeCheckSum(props);
			/* Save the property */
			if (SaveProperties(props)) {
				CloseProperties();
				return Message(108, HC_LIC_PATH);
			}
			if (savedCores == null)
				savedCores = "";
			limitCores(savedCores);
			if (limitcoresState == 4 && (!QUIET))
				System.err.println(Message(909));
		}
		// Reaching here means use is allowed, including inside a grace period.
		licenseState = 1;
		// For the non-commercial product, the notice goes into LastLicenseMessage and its title
		// instead of stdout; it is built at most once per JVM.
		if (lookupName.contentEquals(hcecbleditornc) && !doneNCDialog) {
			String note_properties1 = "";
			String note_properties2 = "";
			SimpleDateFormat fmtx = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			fmtx.setTimeZone(utc);
			Date dateOut;
			try {
				dateOut = fmtx.parse(enddate);

			} catch (Exception ex) {
				dateOut = new Date();
			}
			Date dateIn = new Date();
			// Whole days until the end date, truncated toward zero; an unparsable end date counts
			// as now, giving 0. Under 30 days selects the expiry warning, message 403.
			Long rd = (dateOut.getTime() - dateIn.getTime()) / (24 * 60 * 60 * 1000);
			if (rd < 30) {
				note_properties1 = Message(403, rd);
				doneNCDialog = true;
			} else {
				note_properties1 = Message(402);
				doneNCDialog = true;
			}
			if (remainderTime != "") {
				if (offline_mode)
					note_properties2 = Message(405, remainderTime) + "\n";
				else
					note_properties2 = Message(404, remainderTime) + "\n";
			} else
				note_properties2 = "";
			LastLicenseMessage = note_properties2 + Message(401) + note_properties1;
			LastLicenseMessageTitle = "Non Commercial License";
		} else if (!(lookupName.contentEquals(""))
				&& !(lookupName.contentEquals(""))) {
			if (remainderTime != "") {
				if (offline_mode) {
					if (!QUIET)
						System.out.println(Message(405, remainderTime));
				} else if (!QUIET)
					System.out.println(Message(404, remainderTime));
			}
		} else {
			// The same end-date notice as the non-commercial branch, but printed to stderr unless
			// QUIET is set.
			String note_properties1 = "";
			String note_properties2 = "";
			SimpleDateFormat fmtx = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			fmtx.setTimeZone(utc);
			Date dateOut;
			try {
				dateOut = fmtx.parse(enddate);

			} catch (Exception ex) {
				dateOut = new Date();
			}
			Date dateIn = new Date();
			Long rd = (dateOut.getTime() - dateIn.getTime()) / (24 * 60 * 60 * 1000);
			Integer daysBeforeWarning = 30;
			if (rd < daysBeforeWarning) {
				note_properties1 = Message(403, rd);
			} else {
				note_properties1 = Message(402);
			}
			if (remainderTime != "") {
				if (offline_mode)
					note_properties2 = Message(405, remainderTime) + "\n";
				else
					note_properties2 = Message(404, remainderTime) + "\n";
			} else
				note_properties2 = "";
			if (!QUIET)
				System.err.println(note_properties2 + Message(401) + note_properties1);
		}
		// Releases the lock so other processes can check.
		CloseProperties();
		return "";
	}

	/**
	 * Writes a copy of this host's license data to path, with this host's IP, MAC and system
	 * encoded under the proxy key, so another host can check on its behalf. It refuses to export
	 * onto the active file, and it rejects a tampered source with message 204.
	 */
	public static String LicenseExport(String path) {
		if (path.equalsIgnoreCase(HC_LIC_PROPERTIES1)
				|| path.equalsIgnoreCase(HC_LIC_PATH)) {
			return Message(201);
		}
		File lf = new File(path);
		if (!lf.exists()) {
			try {
				lf.createNewFile();
			} catch (IOException ex) {
				return Message(202, path);
			}
		}
		Properties props = new Properties();
		if (OpenProperties(props)) /* License file loaded on demand */
		{
			CloseProperties();
			return Message(203, HC_LIC_PROPERTIES1);
		}
		if (ValidateCheckSum(props)) {
			CloseProperties();
			return Message(204);
		}
		String product = props.getProperty("subscription_id");
		if (product == null)
			product = props.getProperty("elasticcobol.subscription_id");
		if (product == null) {
			CloseProperties();
			return Message(206);
		}
		// Encoded with the subscription id, which is stored in the variable named product;
		// LicenseCheck and LicenseImport decode it with the same id.
		props.setProperty("proxy", simpleCrypt(getMacAndIP(), product));
		ComputeCheckSum(props);
		CreateProperties(path);
		if (SaveProperties(props)) {
			CloseProperties();
			return Message(207, path);
		}
		CloseProperties();
		return "";
	}

	/**
	 * Merges a file exported from this host back into the local license file. For each product the
	 * counts are combined as local count plus imported count minus imported uploaded_count. The
	 * imported proxy MAC must match this host, and identical checksums stop the import with
	 * message 310. Any other key from the import replaces the local value.
	 */
	public static String LicenseImport(String p, String f) {
		if (f.equalsIgnoreCase(HC_LIC_PROPERTIES1)
				|| f.equalsIgnoreCase(HC_LIC_PATH)) {
			return Message(301);
		}
		File lf = new File(f);
		if (!(lf.exists())) {
			return Message(302, f);
		}
		Properties props = new Properties();
		// When no local file exists, an empty one is created in the home directory so the merged
		// data has somewhere to go.
		if (OpenProperties(props)) /* License file loaded on demand */
		{
			HC_LIC_PATH = System.getProperty("user.home") + File.separator
					+ HC_LIC_PROPERTIES1;
			File af = new File(HC_LIC_PATH);
			try {
				af.createNewFile();
			} catch (IOException ex) {
				CloseProperties();
				return Message(303, HC_LIC_PATH);
			}
		}
		if (ValidateCheckSum(props)) {
			CloseProperties();
			return Message(105);
		}
		// The path is saved before CloseProperties clears it, because the import file is opened
		// through the same static handles.
		String self = HC_LIC_PATH;
		CloseProperties();
		// Pointing heirloom.licensefile at the import makes OpenProperties search only that file;
		// clearing it afterwards restores the normal search.
		System.setProperty("heirloom.licensefile", f);
		Properties import_props = new Properties();
		if (OpenProperties(import_props)) /* License file loaded on demand */
		{
			CloseProperties();
			return Message(306, f);
		}
		System.clearProperty("heirloom.licensefile");
		// An import with a bad checksum is refused; one without a checksum is accepted, with
		// warning 305 when it has more than four keys.
		if (ValidateCheckSum(import_props)) {
			if (import_props.getProperty("checksum") != null) {
				CloseProperties();
				return Message(304);
			} else {
				if (import_props.keySet().size() > 4) {
					if (!QUIET)
						System.out.println(Message(305));
				}
			}
		}
		String product;
		if (p == null) {
			product = import_props.getProperty("product_id");
		} else
			product = p;
		if (product == null) {
			product = props.getProperty("product_id");
		}
		if (product == null) {
			CloseProperties();
			return Message(307);
		}
		;
		String subscription = import_props.getProperty("subscription_id");
		if (subscription == null)
			subscription = props.getProperty("subscription_id");
		if (subscription == null)
			subscription = import_props.getProperty("elasticcobol.subscription_id");
		if (subscription == null)
			subscription = props.getProperty("elasticcobol.subscription_id");
		if (subscription == null) {
			CloseProperties();
			return Message(308);
		}
		;
		Enumeration<?> keys = import_props.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String split[] = key.split("\\.");
			// Keys are classified by their last dot-separated part. The matching uploaded_count is
			// looked up under the first part only, so "a.b.count" pairs with "a.uploaded_count".
			// For example, local 5, imported 7 and uploaded 3 give 9.
			if (split[split.length - 1].equals("count")) {
				String val = props.getProperty(key);
				Integer rval = 0;
				if (val != null)
					try {
						rval = Integer.parseInt(simpleCrypt(val, subscription));
					} catch (NumberFormatException e) {
					}
				val = import_props.getProperty(key);
				Integer oval = 0;
				if (val != null)
					try {
						oval = Integer.parseInt(simpleCrypt(val, subscription));
					} catch (NumberFormatException e) {
					};
				val = import_props.getProperty(split[0] + ".uploaded_count");
				Integer uval = 0;
				if (val != null)
					try {
						uval = Integer.parseInt(simpleCrypt(val, subscription));
					} catch (NumberFormatException e) {
					};
				props.setProperty(key,
						simpleCrypt(String.format("", rval + oval - uval), subscription));
			} else if (split[split.length - 1].equals("uploaded_count")) {
				props.remove(key);
			} else if (split[split.length - 1].equals("proxy")) {
				// Fields are compared by position, and only a mac= field must match this host's
				// MAC; a mismatch stops the import with message 309.
				String val = import_props.getProperty(key);
				int i;
				val = simpleCrypt(val, subscription);
				String[] temp1 = val.split("&");
				String[] temp2 = getMacAndIP().split("&");
				for (i = 0; i < temp2.length; i++) {
					String[] commandarray2 = temp2[i].split("=");
					String[] commandarray1 = temp1[i].split("=");
					if (commandarray2.length == 2 && commandarray1.length == 2)
						if (commandarray2[0].equals("mac"))
							if (!(commandarray2[1].equals(commandarray1[1]))) {
								CloseProperties();
								return Message(309);
							}
				}
				props.remove(key);
			} else if (key.equals("checksum")) {
				// When both files have the same checksum, nothing is merged and message 310 is
				// returned.
				if (!(import_props.getProperty(key).equals(props.getProperty(key)))) {
					props.remove(key);
				} else {
					CloseProperties();
					return Message(310);
				}
			} else {
				String val = import_props.getProperty(key);
				props.setProperty(key, val);
			}
		}
		// The merged data gets a new checksum and replaces the local file's content.
		ComputeCheckSum(props);
		CreateProperties(self);
		if (SaveProperties(props)) {
			String saveMessage;
			saveMessage = Message(311, HC_LIC_PATH);
			CloseProperties();
			return saveMessage;
		}
		CloseProperties();
		return "";
	}

	/**
	 * 0 before any check, 2 after a check that returned early, and 1 after a check that allowed
	 * use.
	 */
	public static int LastLicenseCheck() {
		return licenseState;
	}

	public static String LastLicenseMessage() {
		return LastLicenseMessage;
	}

	public static String LastLicenseMessageTitle() {
		return LastLicenseMessageTitle;
	}

	/**
	 * These return the cached defaults, which are null until main or LicenseCheck sets them.
	 */
	public static String GetSubId() {
		return DEFAULT_SUBSCRIBER;
	}

	public static String GetEMail() {
		return DEFAULT_EMAIL;
	}

	public static String GetDomain() {
		return DEFAULT_DOMAIN;
	}

	public static String GetProduct() {
		return DEFAULT_PRODUCT;
	}

	public static String Message(Integer code, Object... parameters) {
		return Message(code, null, parameters);
	}

	/**
	 * Looks up localized text in HCILicensing_<language>_<country>.properties next to the class,
	 * falling back to en_US. Without either file it returns built-in English for codes 101 to 109
	 * and leaves Messages null so the next call tries again. Most paths also store the text in
	 * LastLicenseMessage.
	 */
	public static String Message(Integer majorcode, Integer minorcode, Object... parameters) {
		InputStream is = null;
		if (majorcode == null)
			return "";
		if (Messages == null) {
			// Get the current locale from the Operating System
			Locale currentLocale = Locale.getDefault();
			String temp = currentLocale.getLanguage() + "_" + currentLocale.getCountry();

			Messages = new Properties();
			try {
				is = HCILicensing.class.getResourceAsStream("HCILicensing_" + temp + ".properties");
				if (is == null)
					is = HCILicensing.class.getResourceAsStream("HCILicensing_en_US.properties");
			} catch (IndexOutOfBoundsException e) {
				is = null;
			} catch (Exception e) {
				is = null;
			}
			;
			/*
			 * Messages of the current locale, else English (US); built-in text if neither exists
			 */
			if (is == null) {
				// The code is zero-padded to three digits; for example, code 5 gives "HCI901E
				// License error HCI005".
				String error = String.format("HCI901E License error HCI%03d", majorcode);
				switch (majorcode) {

					case 101:
						error = error + " License Error -- Product code not specified";
						break;
					case 102:
						error = error
								+ " License Error -- Unable to locate the licensing properties file containing your subscription information and cannot create a new one";
						break;
					case 103:
						error = error
								+ " License Error -- Unable to locate the licensing properties file containing your subscription information and cannot create a new one";
						break;
					case 105:
						error = error
								+ " License Error -- License properties file has been tampered";
						break;
					case 106:
						error = error + " License Error -- Customer subscription ID not specified";
						break;
					case 107:
						error = error + " License Error -- E-mail address not specified";
						break;
					case 108:
						error = error
								+ " License Error -- Unable to write license properties file";
						break;
					case 109:
						error = error
								+ " License Error -- Corrupted transaction count within license properties file";
						break;
				}
				Messages = null;
				LastLicenseMessage = error;
				return error;
			}
			// A catalogue that cannot be read is discarded, so the next call tries loading again.
			try {
				Messages.load(is);
				is.close();
			} catch (IOException ex) {
				Messages = null;
				LastLicenseMessage = String.format("HCI901E License error HCI%03d", majorcode);
				return LastLicenseMessage;
			}
		}
		String formatStr = String.format("", majorcode);
		String message = Messages.getProperty(formatStr);
		// A code missing from the catalogue gives only the generic numbered text.
		if (message == null) {
			LastLicenseMessage = String.format("HCI901E License error HCI%03d", majorcode);
			return LastLicenseMessage;
		}
		// Without a minor code the major text is formatted with the parameters. With one, the
		// detailed text is formatted first and then embedded into the major text together with the
		// minor code.
		if (minorcode == null) {
			if (message.indexOf("") != -1)
				return String.format(message, parameters);
			LastLicenseMessage = String.format(message, parameters);
			return LastLicenseMessage;
		}
		formatStr = String.format("", majorcode, minorcode);
		String detailed = Messages.getProperty(formatStr);
		// When no detailed text exists, the major text is formatted with a note naming the missing
		// key.
		if (detailed == null)
			LastLicenseMessage = String.format(message, minorcode,
					"Unable to load localized error message " + formatStr
							+ "\nParameters are:" + parameters);
		else {
			detailed = String.format(detailed, parameters);
			String suffix = Messages.getProperty("");
			suffix = String.format(suffix, minorcode);
			LastLicenseMessage = String.format(message, minorcode, detailed) + "\n" + suffix;
		}
		return LastLicenseMessage;
	}

	public static void main(String[] args) {
		java.lang.Boolean pparm = false;
		java.lang.Boolean iparm = false;
		java.lang.Boolean sparm = false;
		java.lang.Boolean eparm = false;
		java.lang.Boolean vparm = false;
		java.lang.Boolean lparm = false;
		java.lang.Boolean fparm = false;
		java.lang.Boolean hparm = false;
		java.lang.Boolean cparm = false;
		java.lang.Boolean rparm = false;
		java.lang.Boolean qparm = false;
		String ExportFile = null;
		String ImportFile = null;
		java.lang.Boolean skipCheck = false;
		Boolean quiet = false;
		Integer count = 1;
		quiet = QUIET;
		for (String arg : args) {
			if (arg.equals("")) {
				pparm = true;
				continue;
			} else if (pparm) {
				pparm = false;
				HC_LIC_PROPERTIES1 = arg;
				continue;
			}
			if (arg.equals("")) {
				iparm = true;
				continue;
			} else if (iparm) {
				iparm = false;
				// A negative count becomes 1; 0 is kept and only matters together with the r
				// switch.
				try {
					count = Integer.parseInt(arg);
					if (count < 0)
						count = 1;
				} catch (NumberFormatException e) {
					count = 1;
				}
				continue;
			}
			if (arg.equals("")) {
				cparm = true;
				continue;
			} else if (cparm) {
				cparm = false;
				// Setting both service URLs means the fallback retry goes to the same service.
				DEFAULT_CHECK_SERVICE = arg;
				HC_LIC_CHECK_SERVICE2 = arg;
				HC_LIC_CHECK_SERVICE1 = arg;
				continue;
			}
			if (arg.equals("")) {
				sparm = true;
				continue;
			} else if (sparm) {
				sparm = false;
				DEFAULT_SUBSCRIBER = arg;
				continue;
			}
			if (arg.equals("")) {
				eparm = true;
				continue;
			} else if (eparm) {
				eparm = false;
				DEFAULT_EMAIL = arg;
				continue;
			}
			if (arg.equals("")) {
				vparm = true;
				continue;
			} else if (vparm) {
				vparm = false;
				DEFAULT_DOMAIN = arg;
				continue;
			}
			if (arg.equals("")) {
				lparm = true;
				continue;
			} else if (lparm) {
				lparm = false;
				DEFAULT_PRODUCT = arg;
				continue;
			}
			if (arg.equals("")) {
				quiet = true;
				continue;
			}
			if (arg.equals("")) {
				qparm = true;
				continue;
			} else if (qparm) {
				qparm = false;
				ExportFile = arg;
				continue;
			}
			if (arg.equals("")) {
				fparm = true;
				continue;
			} else if (fparm) {
				fparm = false;
				ImportFile = arg;
				continue;
			}
			if (arg.equals("")) {
				hparm = true;
				continue;
			}
			if (arg.equals("")) {
				rparm = true;
			} else {
				int i;
				for (i = 0; i < 32; i++) {
					if (i == 11) {
						if (!QUIET)
							System.out.println(Message(i, HC_LIC_PROPERTIES1));
						else
							continue;
					} else if (i == 13) {
						if (!QUIET)
							System.out.println(Message(i, HC_LIC_CHECK_SERVICE1));
						else
							continue;
					} else {
						if (!QUIET)
							System.out.println(Message(i));
						else
							continue;
					}
				}
				if (arg.equals(""))
					System.exit(0); /* Want help */
				else
					System.exit(999); /* Not sure what to do */
			}
		}

		// Set before any file write, so files written in this run carry the localized header.
		DEFAULT_COMMENTS = Message(701);

		// With a count of 0, this switch prints 601 and skips the check with exit code 999.
		// Otherwise the count is negated, which LicenseCheck reads as a forced service check.
		if (rparm) {
			if (count == 0) {
				if (!QUIET)
					System.out.println(Message(601));
				skipCheck = true;
				rparm = false;
				RC = 999;
			} else
				count = -count;

		}
		// Export and import replace the license check in this run.
		if (ExportFile != null || ImportFile != null) {
			skipCheck = true;
			rparm = false;
		}

		if (hparm) {
			if (!QUIET)
				System.out.println(Message(1));
			if (!QUIET)
				System.out.println(Message(2));
			if (!QUIET)
				System.out.println(Message(3));
			if (!rparm && (count == 1))
				REPORT_ONLY = true;

		}
		// rparm is cleared whenever the check is skipped, so this runs the check unless export,
		// import or a zero count was requested.
		if (!skipCheck || rparm) {
			String message = LicenseCheck(DEFAULT_PRODUCT, count);
			if (message.isEmpty()) {
				if (!quiet)
					System.out.println(Message(501));
				// RC was set by LicenseCheck from the service code, and 1 adds message 517.
				if (RC == 1)
					if (!quiet)
						System.out.println(Message(517));
			} else if (!quiet)
				System.out.println(Message(502, message));

		}
		// Export, then import, set the exit code to 0 on success and 100 on failure.
		if (ExportFile != null) {
			String message = LicenseExport(ExportFile);
			if (message.isEmpty()) {
				if (!quiet)
					System.out.println(Message(503));
				RC = 0;
			} else {
				if (!quiet)
					System.out.println(Message(504, message));
				RC = 100;
			}
		}
		if (ImportFile != null) {
			String message = LicenseImport(DEFAULT_PRODUCT, ImportFile);
			if (message.isEmpty()) {
				if (!quiet)
					System.out.println(Message(505));
				RC = 0;
			} else {
				if (!quiet)
					System.out.println(Message(506, message));
				RC = 100;
			}

		}
		// The report shows values LicenseCheck left in the static fields: file path, product, next
		// check time, queued count and grace period end.
		if (hparm) {
			if (HC_LIC_PATH != null)
				if (!QUIET)
					System.out.println(Message(507, HC_LIC_PATH));
			if (CHECKED_PRODUCT != null)
				if (!QUIET)
					System.out.println(Message(508, CHECKED_PRODUCT));
			if (CHECK_AGAIN != null) {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				try {
					fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date check = fmt.parse(CHECK_AGAIN);
					Date now = new Date();
					// Only the sign is used: a future time gives message 509 and a past one gives
					// message 512.
					long interval = (check.getTime() - now.getTime()) / 1000;
					if (interval > 0) {
						if (!QUIET)
							System.out.println(Message(509, CHECK_AGAIN.replace('T', ' ')));
					} else {
						interval *= -1;
						if (!QUIET)
							System.out.println(Message(512, CHECK_AGAIN.replace('T', ' ')));
					}
				} catch (ParseException ex) {
				}
			}
			if (QUEUED_COUNT != null)
				if (!QUIET)
					System.out.println(Message(511, QUEUED_COUNT));
			if (GRACE_PERIOD_DATE != null) {

				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date validity = new Date(GRACE_PERIOD_DATE.getTimeInMillis());
				fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				if (!QUIET)
					System.out.println(Message(5101, fmt.format(validity.getTime())));
			}
		}
		// The exit code is the last RC set: the service code, 0 or 100 from export or import, or
		// 999 for a zero count with the r switch.
		System.exit(RC);
	}
}
