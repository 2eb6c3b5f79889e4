/*
 * Meters a product subscription against a remote license server and caches the result in a locked,
 * checksummed properties file, so later runs skip the server until a stored check-again time
 * passes. LicenseCheck drives the flow: OpenProperties finds and locks the file, per-product
 * values are decrypted with simpleCrypt, then either the local count is raised or checkAndCount
 * asks the server and its answer is encrypted back. The file channel, lock and streams live in
 * static fields, so an open must come before FlushProperties or SaveProperties, and
 * CloseProperties ends the sequence. Granted core limits go to a native helper loaded by
 * limitCores.
 */
package com.welbenex.ecc;

import java.io.BufferedReader;
import java.io.DataOutputStream;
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
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.CodeSource;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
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

    /********* configurations *********/
   
    private static double LAST_SUPPORTED_JDK_VERSION = 1.8;
 
    /**
     * Primary and fallback check endpoints. LicenseCheck swaps them at random on about half of its
     * calls, tries SERVICE1 first, and retries on SERVICE2 only when the first reply code is 999
     * or above. The license URL system property and the command line replace both, while the
     * file's check_service value replaces only SERVICE1.
     */
    private static String HC_LIC_CHECK_SERVICE1 = "https://licensing.vendor.example/rest/2018-11-01/licensecheck";
    private static String HC_LIC_CHECK_SERVICE2 = "https://licensing.vendor.example/rest/2018-11-01/licensecheck";
    /**
     * Endpoint getLicense uses to download a whole license file; when the license URL system
     * property is set, its "licensecheck" part is replaced with "licensefile" and the result is
     * kept here for later calls.
     */
    private static String HC_LICFILE_SERVICE1 = "https://licensing.vendor.example/rest/2018-11-01/licensefile";


    /**
     * When not empty, getMacAndIP reports this value as the MAC instead of the scanned one; main
     * sets it from the command line.
     */
    private static String HC_FORCE_MAC = "";

    private static Boolean WITHIN_GRACE_PERIOD = false;

    /**
     * Format version of the open license file. OpenProperties copies the file's version property
     * here, and simpleCrypt uses the XOR scheme while it is "17" and AES otherwise, so it must be
     * set from the file before any stored value is decrypted.
     */
    private static String HC_LIC_FILE_VERSION = "17";
    /**
     * Version written into files that LicenseCheck creates or upgrades; files below it have their
     * per-product keys dropped by deleteOldProperties.
     */
    private static String HC_LIC_FILE_NEW_VERSION = "19";
    /**
     * Fixed 16-byte initialization vector for the AES/CFB cipher in simpleCrypt; encryption and
     * decryption must use the same bytes or stored values decrypt to unreadable text.
     */
    private static byte[] HC_HELPTEXT = "PLACEHOLDER_IV16".getBytes();
   
    /**
     * File names that OpenProperties searches for in several directories; the license-file system
     * property replaces both with one path, and main can replace the first.
     */
    private static String HC_LIC_PROPERTIES1 = "elasticcobol.properties";
    private static String HC_LIC_PROPERTIES2 = "licensing.properties";

    /********* end configurable settings *********/
    private static final String HC_ECCCLASS_PATH = "com/welbenex/ecc/HCILicensing.class";
    /**
     * Accepted product ids, tested with matcher().matches(), which must cover the whole string, so
     * the alternatives lacking ^ or $ are still full matches. Valid ids are a lowercase UUID in
     * 8-4-4-4-12 hex form or one of the listed codes; matching is case-sensitive, so "HCJES" fails
     * while "hcjes" passes.
     */
    private static final Pattern HC_VALID_PRODUCT
            = Pattern.compile("(?:^[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}$" +
                "|^hcecbleditor$|^hcecblrts$|^hcecbleditornc$|^hcecblrtsnc$|^hcecblrtsdep$" +
                "|^hcelpaas$|^hcpaas$|^hcadaas$|^hcjes$|^hcjesnc$|^hcecbladaas$|^hceplicmp$|^hceplirts$" +
                "|^hpaas-cbl-sdk$|hpaas-cbl-rts$|hpaas-pli-sdk$|hpaas-pli-rts$|hpaas-ebp-rts$" +
                "|hpaas-dmt-sdk$" +
                "|hpaas-srt-rts$" +
                "|hpaas-prb-sdk$" +
                ")");
    private static String HC_LIC_DOMAIN = null;

    /**
     * Path of the license file currently held open; cleared by CloseProperties and on failed
     * opens, and shown in error messages.
     */
    private static String HC_LIC_PATH = null;
    /**
     * Last path OpenProperties found on disk; unlike HC_LIC_PATH it is never cleared, so main can
     * report it after the file is closed.
     */
    private static String HC_SAVED_LIC_PATH = null;
    /**
     * Set when the file has never_save true or yes; SaveProperties and CloseProperties then return
     * success without touching the file.
     */
    private static Boolean NEVER_SAVE = false;
    private static Boolean OFFLINE_MODE = false; // if flag is set, license is not checked by calling external license server
    /**
     * Open handle on the license file, shared by the open, flush, save and close methods; the lock
     * and both streams are built on its single channel, so they share one file position.
     */
    private static RandomAccessFile HC_LIC_RANDOMFILE = null;
    /**
     * Streams over that same channel, used by Properties.load and Properties.store.
     */
    private static InputStream HC_LIC_INPUTSTREAM = null;
    private static OutputStream HC_LIC_OUTPUTSTREAM = null;
    /**
     * Exclusive lock over the whole file, held from open until CloseProperties so that other
     * processes cannot interleave their reads and rewrites.
     */
    private static FileLock HC_LIC_LOCK = null;
    /**
     * Identity values given on the command line, or filled from the license file on first use in
     * LicenseCheck; once set, they take priority over the file on later calls in the same JVM.
     */
    private static String DEFAULT_DOMAIN = null;
    private static String DEFAULT_SUBSCRIBER = null;
    private static String DEFAULT_EMAIL = null;
    /**
     * Product that main checks and GetProduct returns; LicenseCheck falls back to it when neither
     * the argument nor the file's product_id names one.
     */
    private static String DEFAULT_PRODUCT = "hpaas-cbl-sdk";
    /**
     * Product id after validation in the last LicenseCheck, printed in main's report.
     */
    private static String CHECKED_PRODUCT = null;
    private static String DEFAULT_CHECK_SERVICE = null;
    /**
     * Usage units. QUEUED_COUNT is the count decrypted from the file that has not yet been
     * reported to the server; TOTAL_COUNT adds the current call's count and is the value
     * checkAndCount sends.
     */
    private static Integer TOTAL_COUNT = null;
    private static Integer QUEUED_COUNT = null;
    /**
     * Plain-text check-again time (UTC, yyyy-MM-dd HH:mm:ss) from the file or the last server
     * reply, kept for main's report.
     */
    private static String CHECK_AGAIN = null;
    /**
     * Core limit decrypted from the file's limit_cores value, kept for the report.
     */
    private static String CORES = null;
    /**
     * Moment the grace period ends; set only when the file holds a nonzero grace period, and null
     * otherwise.
     */
    private static Calendar GRACE_PERIOD_DATE = null;
    private static Boolean HC_LIC_API = true;
    /**
     * Set by main for report-only runs. LicenseCheck then reads and decrypts the file but returns
     * message 515 before contacting the server or saving counts.
     */
    private static Boolean REPORT_ONLY = false;
    /**
     * Header comment that Properties.store writes; main replaces it with localized message 701.
     */
    private static String DEFAULT_COMMENTS = "Vendor - Licensing-as-a-Service - http://vendor.example/";

    /**
     * Return code of the last server check, or 999 when a grace period covers a failure; main
     * exits with it.
     */
    private static Integer RC = 0;

    public static final String hcecblrts = "";
    public static final String hcecblrtsdep = "";
    public static final String hcecbleditor = "hpaas-cbl-sdk";
    /**
     * A product id equal to this value always gets the non-commercial message branch in
     * LicenseCheck.
     */
    public static final String hcecbleditornc = "hcecbleditornc";
    public static final String hcecblrtsnc = "";
    public static final String hcebpnc = "";
    public static final String hcebp = "";
    public static final String hceplicmp = "hceplicmp";
    public static final String hceplirts = "hceplirts";
    public static final String hcedmtsdk = "hpaas-dmt-sdk";
    public static final String hcesrtrts = "";
    /**
     * Lets OpenProperties download a license with the configured user and password and repeat its
     * search only once per JVM.
     */
    public static Boolean firstPropertiesLoop = true;
    /**
     * Ensures the non-commercial message is composed at most once per JVM.
     */
    public static Boolean doneNCDialog = false;

    private final static String LOGLEVEL = System.getProperty("LOG");

    /**
     * QUIET is true when the LOG system property is false, off, 0 or empty. An unset property
     * leaves both flags false, so normal messages print and debug tracing stays off.
     */
    private final static boolean QUIET = "FALSE".equalsIgnoreCase(LOGLEVEL) || "".equalsIgnoreCase(LOGLEVEL) || "OFF".equalsIgnoreCase(LOGLEVEL) || "0".equals(LOGLEVEL);
    /**
     * Turns on tracing to standard output and standard error when LOG is debug, all, fine or
     * finer, ignoring case.
     */
    private final static boolean DEBUG = "debug".equalsIgnoreCase(LOGLEVEL) || "all".equalsIgnoreCase(LOGLEVEL) || "fine".equalsIgnoreCase(LOGLEVEL) || "finer".equalsIgnoreCase(LOGLEVEL);
    /**
     * Prefix for debug lines; the quoted literal in the pattern is printed verbatim after the
     * time.
     */
    private final static SimpleDateFormat SDF = new SimpleDateFormat("MMM d, yyyy hh:mm aaa 'com.welbenex.ecc.HCILicensing '");
    private static int limitcoresState = 0;           // 0 not attempted, 1 extracted into file system, 2 loaded into memory, 3 limitcores() successful, 4 abort
    private static int licenseState = 0;             // 0 not set/no checkout, 1 license granted, 2 license not granted
    /**
     * Text of the last outcome. Message overwrites it on most paths, so any Message call, even one
     * made for a console line, can change what LastLicenseMessage() returns.
     */
    private static String LastLicenseMessage = "License could not be verified"; // message describing last license check
    private static String LastLicenseMessageTitle = "";
    private static java.awt.Frame parentFrame = null;
    /**
     * License type from the file's technology property or from the last server reply; an empty or
     * "free" value selects the non-commercial wording in LicenseCheck and ErrorMessage.
     */
    private static String gTechnology = "";
    /**
     * Set by each LicenseCheck call; when true, Message first tries a GUI variant of each message
     * key.
     */
    private static Boolean gGuiCaller = false;

    /**
     * Entry point in the native helper library; it can only be called after limitCores has loaded
     * a library, and otherwise throws UnsatisfiedLinkError.
     */
    private static native void limitcores(int numcores);

    /**
     * Returns the value of the first environment variable whose name starts with JAVA_MAIN_CLASS,
     * or "unknown" when there is none. The map has no defined order, so when several such
     * variables exist any one of them may be returned. checkAndCount sends the result as the
     * program parameter.
     */
    public static String getMainClassName() {
        Map<String,String> env = System.getenv();
        for (Map.Entry<String,String> entry : env.entrySet()) {
            if (entry.getKey().startsWith("JAVA_MAIN_CLASS")) {
                return entry.getValue();
            }
        }
        return "unknown";
    }

    /**
     * Downloads a license file with HTTP Basic authentication and writes it to the license-file
     * path, or under the user's home as HC_LIC_PROPERTIES1. Returns a pair: element 0 is "true"
     * only after a file element was found and written, and element 1 holds the license text or a
     * failure message. OpenProperties uses it as a last resort when a user and password are given
     * as system properties.
     */
    public static String[] getLicense(String userId, String password) {
        String[] result = new String[2];
        result[0] = "false";

        String userpass = userId + ":" + password;
        String licenceURL = System.getProperty("heirloom.licenseurl");
        if (licenceURL != null) {
            // The derived address stays in the static field, so later calls keep using it.
            HC_LICFILE_SERVICE1 = licenceURL.replace("licensecheck", "licensefile");
        }
        String basicAuth;
        String licensefile = null;
        // getTimestamp adds the UTC time as a query parameter and also refreshes OurTS as a side
        // effect.
        licensefile = HC_LICFILE_SERVICE1 + "?" + getTimestamp();
        // Init SSL Context
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // A context initialized with null key and trust managers uses the platform defaults;
        // making its factory the default affects every later HttpsURLConnection in the JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        java.net.URL url = null;
        try {
            url = new java.net.URL(licensefile);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            // UTF-8 is a charset every JVM must support, so the fallback to the platform encoding
            // is not expected to run.
            basicAuth = "Basic " + java.util.Base64.getEncoder().encodeToString(userpass.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            basicAuth = "Basic " + java.util.Base64.getEncoder().encodeToString(userpass.getBytes());
        }

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            result[1] = "Unabled to open https connection";
            return result;
        }
        con.setRequestProperty("Authorization", basicAuth);
        // The connect and each read wait up to 10 seconds before failing with an IOException.
        con.setConnectTimeout(10000);//10 seconds
        con.setReadTimeout(10000); //10 seconds
        BufferedReader reader = null;
        if (con instanceof HttpsURLConnection) {
        } else {
            // Unauth not possible; as not https, probably will not get here.
            if (!QUIET) {
                System.out.println(Message(908));
            }
            System.setProperty("UseSunHttpHandler", "true");
        }
        // This is a JVM-wide system property, set before the request is made.
        System.setProperty("jsse.enableSNIExtension", "false");
        try {
            // Opening the input stream performs the request. On failure, the response code tells a
            // 401 (message 912) apart from other HTTP errors (910 with the code) and from no
            // response at all (911).
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        } catch (IOException io) {
            Integer responseCode = 0;
            try {
                responseCode = con.getResponseCode();
                if (responseCode == 401) {
                    result[1] = Message(912);
                    return result;
                } else {
                    result[1] = Message(910, responseCode.toString());
                    return result;
                }
            } catch (Exception e2) {
                result[1] = Message(911);
                return result;
            }
        }
        String line = "";
        String responseString = "";
        try {
            // Lines are joined without separators, so line breaks in the reply are lost before XML
            // parsing.
            while ((line = reader.readLine()) != null) {
                responseString = responseString + line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final InputSource xmlInputSource = new InputSource();
        xmlInputSource.setCharacterStream(new StringReader(responseString));
        // parse XML
        Document document = null;
        String licenseText = "";
        document = parseXmlString(xmlInputSource);
        if (document != null) {
            // Only the first file element is used, and its first text or CDATA child is taken as
            // the license content.
            NodeList fileNodes = document.getDocumentElement().getElementsByTagName("file");
            if (null != fileNodes && fileNodes.getLength() > 0) {

                Element fileNode = (Element) fileNodes.item(0);
                licenseText = getCharacterDataFromElement(fileNode);
                licenseText = licenseText.replaceAll("", "\n");
                result[0] = "true";
                result[1] = licenseText;
                String licensePath;
                // The file goes to the license-file system property when it is set, otherwise
                // under the user's home with the first properties name, which is one of the paths
                // OpenProperties searches.
                String licenseProperty = System.getProperty("heirloom.licensefile");
                if (licenseProperty == null) {

                    String userHomePath = System.getProperty("user.home") + File.separator;
                    licensePath = userHomePath + HC_LIC_PROPERTIES1;
                } else {
                    licensePath = licenseProperty;

                }
                // PrintWriter truncates an existing file; a failed write turns the result back to
                // false with message 914.
                try (PrintWriter out = new PrintWriter(licensePath)) {
                    out.println(licenseText);
                } catch (Exception e) {
                    result[0] = "false";
                    result[1] = Message(914, licensePath);	// Failed writing license file
                }
            } else {
                result[1] = Message(913);	// Unable to get license file
            }
        } else {
            result[1] = Message(913);	// Unable to get license file
        }

        return result;
    }

    /**
     * POSTs the subscription id and e-mail as a form to the transaction endpoint, or to the
     * license URL property when set, and returns a short answer string. LicenseCheck treats "yes"
     * as permission to run and returns any other text as the error. HTTP failures return message
     * 401 for a 401 status, the bare status code for other statuses, and message 911 when no
     * status is available.
     */
    public static String checktransactionlicense(String subscriptionId, String email) {
        String ret_str = "";

        String endpoint = "https://transactions.vendor.example/check";
        String licenceURL = System.getProperty("heirloom.licenseurl");
        if (licenceURL != null) {
            endpoint = licenceURL;
        }

        // Init SSL Context
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        java.net.URL url = null;
        try {
            url = new java.net.URL(endpoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            ret_str = "Unabled to open https connection";
            return ret_str;
        }

        if (con instanceof HttpsURLConnection) {
        } else {
            // Unauth not possible; as not https, probably will not get here.
            System.setProperty("UseSunHttpHandler", "true");
        }
        String urlParameters;
        try {
            // URL encoding keeps the body ASCII, so its character length equals the byte count
            // sent as Content-length.
            urlParameters = "subscription_id=" + URLEncoder.encode(subscriptionId, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            urlParameters = "subscription_id=" + subscriptionId + "&email=" + email;
        }

        try {
            con.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        con.setConnectTimeout(10000);//10 seconds
        con.setReadTimeout(10000); //10 seconds
        con.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
        con.setDoOutput(true);
        con.setDoInput(true);
        DataOutputStream output = null;
        try {
            // A write failure is only printed; the response read below still runs and reports the
            // resulting HTTP status.
            output = new DataOutputStream(con.getOutputStream());
            output.writeBytes(urlParameters);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        } catch (IOException e2) {

            try {
                Integer responseCode = con.getResponseCode();
                if (responseCode == 401) {
                    ret_str = Message(401);
                    return ret_str;
                } else {
                    ret_str = responseCode.toString();
                    return ret_str;
                }
            } catch (Exception e1) {
                ret_str = Message(911);
                return ret_str;
            }

        }
        String line = "";
        String responseString = "";
        try {
            while ((line = reader.readLine()) != null) {
                responseString = responseString + line;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            reader.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        final InputSource xmlInputSource = new InputSource();
        xmlInputSource.setCharacterStream(new StringReader(responseString));
        // The answer is element 1 of the split reply, cut at the first double quote.
        String[] responseArray = responseString.split("");
        ret_str = responseArray[1];

        String splitagain[] = ret_str.split("\"");
        ret_str = splitagain[0];

        // An "over" answer becomes message 916, which LicenseCheck returns because it is not
        // "yes".
        if (ret_str.compareTo("over") == 0)
            ret_str = Message(916);

        return ret_str;

    }


    /**
     * Makes the native library file available and hands it to tryToLoad, recording progress in
     * limitcoresState. When this class runs from a jar, the first entry whose name contains
     * libraryName is copied to the temporary directory unless a file of the same size is already
     * there. When it runs from class files, a copy beside the classes is preferred. State 1 means
     * a file is ready to load and 4 means this candidate failed, which makes limitCores try the
     * next one.
     */
    private static void extractAndOrLoadLib(String libraryName, String libraryPropertiesName, String tmpDirName) {
        String targetfile = tmpDirName + File.separator + libraryName;
        File targetFile = new File(targetfile);
        long targetLen = -1;
        if (targetFile.canRead()) {
            targetLen = targetFile.length();
        }
        // Location of the jar or class directory that holds this class; URL decoding turns escapes
        // such as %20 back into the characters a file path needs.
        String path = com.welbenex.ecc.HCILicensing.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        path = path.replaceFirst("/HCILicensing.class","/");
        try {
            path = java.net.URLDecoder.decode(path, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
        }
        InputStream in = null;
        try {
            if (path.toLowerCase().endsWith(".jar")) {          // executing in a jar file; need to extract binary out of it
                JarFile jarfile = new JarFile(path);
                long foundLen = -2;
                for (java.util.Enumeration<JarEntry> enu = jarfile.entries(); enu.hasMoreElements(); ) {
                    JarEntry je = (JarEntry) enu.nextElement();
                    if (je.getName().contains(libraryName)) {
                        foundLen = je.getSize();
                        in = jarfile.getInputStream(je);
                        break;
                    }
                }
                if (in == null) {
                    limitcoresState = 4;
                    if (DEBUG) {
                        System.err.println(SDF.format(new java.util.Date()) + "Did not find license helper library'" + libraryName + "' within '" + path + "'");
                    }
                } else {
                    // Equal sizes are taken to mean an identical copy, so an earlier extraction is
                    // reused without rewriting it.
                    if (foundLen == targetLen) {
                        in.close();
                        limitcoresState = 1;
                        if (DEBUG) {
                            System.err.println(SDF.format(new java.util.Date()) + "Using existing license helper library '" + targetfile + "'");
                        }
                    } else {
                        FileOutputStream out = new FileOutputStream(targetfile);
                        int read;
                        int count = 0;
                        while ((read = in.read()) >= 0) {
                            count++;
                            out.write(read);
                        }
                        in.close();
                        out.flush();
                        out.close();
                        limitcoresState = 1;
                        if (DEBUG) {
                            if (targetLen > 0) {
                                System.err.println(SDF.format(new java.util.Date()) + "Replaced license helper library '" + libraryName + "' into '" + targetfile + "' (" + count + " bytes)");
                            } else {
                                System.err.println(SDF.format(new java.util.Date()) + "Extracted license helper library '" + libraryName + "' into '" + targetfile + "' (" + count + " bytes)");
                            }
                        }
                    }
                }
                jarfile.close();
            } else {      // executing out of class files in application; look for the binary beside them
                // When running from class files, the library is looked for in a subdirectory
                // beside the classes; %23 is turned back into #.
                targetfile = (path + "" + File.separator
                        + "welbenex" + File.separator + "" + File.separator + libraryName).replace("%23", "#");
                long fileLen = new File(targetfile).length();
                // When that copy is missing but a temporary one exists, or when both have the same
                // length, the file under the temporary directory named by libraryPropertiesName is
                // loaded instead.
                if (fileLen <= 0 && targetLen > 0) {
                    // not found beside the classes; use the one in the tmp folder
                    targetfile = tmpDirName + File.separator + libraryPropertiesName;
                    limitcoresState = 1;
                } else if (fileLen < 0 && targetLen < 0) {
                    if (DEBUG) {
                        System.err.println(SDF.format(new java.util.Date()) + "Could not find license helper library '" + targetfile + "'");
                    }
                    limitcoresState = 4;
                } else if (fileLen == targetLen) {
                    targetfile = tmpDirName + File.separator + libraryPropertiesName;
                    limitcoresState = 1;
                } else {
                    limitcoresState = 1;
                }
            }
        } catch (IOException e) {
            limitcoresState = 4;
            if (DEBUG) {
                System.err.println(SDF.format(new java.util.Date()) + "Could not extract license helper library '" + libraryName + "' into '" + targetfile + "'");
            }
        }
        // if library has been extracted, try to load it
        tryToLoad(targetfile);

    }



    /**
     * Loads the prepared library with System.load when limitcoresState is 1, and returns the
     * resulting state. Success moves the state to 2. A link error other than "already loaded"
     * moves it to 4 and deletes the file, so the next run extracts a fresh copy; "already loaded"
     * leaves the state at 1.
     */
    private static int tryToLoad(String targetFileName) {

        if (limitcoresState == 1) {
            try {
                System.load(targetFileName);
                limitcoresState = 2;
                if (DEBUG) {
                    System.err.println(SDF.format(new java.util.Date()) + "Loaded license helper library'" + targetFileName + "'");
                }
            } catch (UnsatisfiedLinkError e) {
                if (!e.toString().contains("already loaded")) {
                    limitcoresState = 4;
                    try {
                        new File(targetFileName).delete();
                    } catch (Exception ex) {

                    }
                    if (DEBUG) {
                        System.err.println(SDF.format(new java.util.Date()) + "Could not load license helper library'" + targetFileName + "' because of exception: " + e.toString());
                    }
                } else {
                    if (DEBUG) {
                        System.err.println(SDF.format(new java.util.Date()) + "License helper library'" + targetFileName + "' already loaded");
                    }
                }
            }
        }
        return limitcoresState;
    }

    /**
     * Passes the granted core count to the native helper, loading the helper first on the first
     * call in the JVM. maxCores must parse as an integer; an empty or non-numeric value sets state
     * 4 and returns -1 without touching LastLicenseMessage. Otherwise the candidates for the
     * running OS and architecture are tried in order until one loads, and limitcores is called in
     * state 2 or 3. The method then sets LastLicenseMessage to "License OK" and returns 0, even
     * when no library was available.
     */
    private static int limitCores(String maxCores) {
        try {
            int numcores = Integer.parseInt(maxCores);

            // Only state 0 starts the search, so a library that failed (state 4) is not retried
            // within the same JVM.
            if (limitcoresState == 0) {     // need to extract lib from executable and try to load

                ArrayList<String> libs = new ArrayList<String>();

                String system = null;
                String plat = System.getProperty("os.name");
                String arch = System.getProperty("os.arch");
                // The temporary directory receives the extracted library.
                String dir = System.getProperty("java.io.tmpdir");  // /tmp in Linux, system dependent

                if (plat.contentEquals("Linux")) {
                    if (arch.contentEquals("") || arch.contentEquals("")) {
                        system = "";
                        libs.add("");
                        libs.add("");
                        libs.add("");
                        libs.add("");
                    } else if (arch.contentEquals("")) {
                        system = "";
                        libs.add("");
                        libs.add("");
                    } else {
                        system = "";
                        libs.add("");
                        libs.add("");
                        libs.add("");
                        libs.add("");
                    }
                } else if (plat.length() >= 7 && plat.substring(0, 7).contentEquals("Windows")) {
                    if (!arch.contentEquals("") && !arch.contentEquals("")) {
                        system = "";
                        libs.add("hciecbl64.dll");
                        libs.add("hciecblV64.dll");
                    } else {
                        system = "";
                        libs.add("hciecbl32.dll");
                        libs.add("hciecblV32.dll");
                    }
                } else if (plat.equals("")) {
                    if (arch.equals("")) {
                        system = "";
                        libs.add("");
                        libs.add("");
                    } else {
                        system = "";
                        libs.add("");
                        libs.add("");
                    }
                } else if (plat.startsWith("")) {
                    if (arch.endsWith("64")) {
                        system = "";
                        libs.add("");
                        libs.add("");
                    } else {
                        system = null;
                    }
                } else {
                    // Platforms not handled here leave system null, so nothing is loaded and the
                    // state stays 0.
                    system = null;
                }

                if (system != null) {
                    int index = 0;
                    // Starting at 4 makes the loop run at least once. It stops at the first
                    // candidate that leaves the state at anything else, normally 2 after a
                    // successful load.
                    limitcoresState = 4;
                    while (limitcoresState == 4 && index < libs.size()) {
                        extractAndOrLoadLib(libs.get(index++), system, dir);
                    }
                }
            }
            // if library is now in memory, execute limitcores()

            if (limitcoresState == 2) {
                // State 2 means loaded but not yet called, and a successful call moves it to 3;
                // later calls in state 3 call the helper again with the new limit.
                try {
                    limitcores(numcores);   // do the actual license checking and core limiting
                    limitcoresState = 3;    // indicate successful invocation of limitcores()
                } catch (UnsatisfiedLinkError e) {
                    limitcoresState = 4;
                    if (DEBUG) {
                        System.err.println(SDF.format(new java.util.Date()) + "Could not execute license helper library  because of exception A: " + e.toString());
                    }
                }
            } else if (limitcoresState == 3) {
                try {
                    limitcores(numcores);   // do the actual license checking and core limiting
                    limitcoresState = 3;    // rerun previous invocation of limitcores()
                } catch (UnsatisfiedLinkError e) {
                    limitcoresState = 4;
                    if (DEBUG) {
                        System.err.println(SDF.format(new java.util.Date()) + "Could not execute license helper library  because of exception B: " + e.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any Exception, including the NumberFormatException from an unparseable maxCores,
            // ends in state 4 and a return of -1.
            limitcoresState = 4;
            if (DEBUG) {
                System.err.println(SDF.format(new java.util.Date()) + "Could not execute license helper library  because of exception C: " + e.toString());
            }
            return -1;
        }

        LastLicenseMessage = "License OK";

        return 0;
    }



    /**
     * Cached machine identity. getMacAndIP fills the first three once per JVM, LicenseCheck may
     * overwrite OurMAC from a stored proxy value, and getTimestamp refreshes OurTS on every call.
     */
    static String OurMAC = null;
    static String OurIP = null;
    static String OurSYSTEM = null;
    static String OurTS = null;

    /**
     * Returns the IP, MAC and system identity as a query fragment ending in &mac=...&system=...,
     * which checkAndCount appends to its request and LicenseExport stores as the proxy value. The
     * first call scans the up, non-loopback interfaces for a usable address; interfaces whose
     * names start with the tested prefixes are preferred, and otherwise the first address found is
     * kept. Later calls return the cached values. The system part is os.name and os.arch
     * lower-cased with spaces turned into hyphens; for example, "Windows 10" and "amd64" give
     * "windows-10-amd64".
     */
    private static String getMacAndIP() {
        // OurMAC is non-null after the first call, so interface scanning and HC_FORCE_MAC are
        // applied only once.
        if (OurMAC != null) return ("" + OurIP + "&mac=" + OurMAC + "&system=" + OurSYSTEM);

        OurMAC = "unknown";
        OurIP = "unknown";
        OurSYSTEM = "unknown";
        try {
            // A SocketException during the scan is ignored, which leaves IP and MAC as "unknown".
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface network = interfaces.nextElement();
                if (!network.isLoopback() && network.isUp()) {
                    Enumeration<InetAddress> addresses = network.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress() && addr.getHostAddress().matches("")) {
                            String thisMAC = "";
                            byte[] mac = network.getHardwareAddress();
                            if (mac != null) {
                                for (int i = 0; i < mac.length; i++) {
                                    thisMAC = thisMAC + String.format("", mac[i], (i < mac.length - 1) ? "-" : "");
                                }
                            }
                            if ((network.getName().length() > 2) && network.getName().substring(0, 3).contentEquals("")) {
                                OurIP = addr.getHostAddress();
                                OurMAC = thisMAC;
                            } else if ((network.getName().length() > 2) && network.getName().substring(0, 2).contentEquals("")) {
                                OurIP = addr.getHostAddress();
                                OurMAC = thisMAC;
                            } else if (OurIP.contentEquals("unknown")) {
                                OurIP = addr.getHostAddress();
                                OurMAC = thisMAC;
                            }
                        }
                    }
                }
            }
        } catch (SocketException se) {
        }
        String os = "unknown";
        String osip= System.getProperty("os.name");
        if (osip == null) {
            os = "unknown";
        }
        else {
            os = osip.replace(' ','-').toLowerCase();
        }
        String archip= System.getProperty("os.arch");
        String arch = "";
        if ( archip == null ) {
            arch = "";
        } else {
            arch = archip.replace(' ','-').toLowerCase();
        }
        OurSYSTEM = os + "-" + arch;

        // A MAC forced from the command line overrides whatever the scan found.
        if (HC_FORCE_MAC.compareTo("") != 0) {
            OurMAC = HC_FORCE_MAC;
        }
        // An interface without a hardware address yields an empty MAC, which is reported as
        // "unknown".
        if (OurMAC.contentEquals("")) {
            OurMAC = "unknown";
        }
        return ("" + OurIP + "&mac=" + OurMAC + "&system=" + OurSYSTEM);
    }

    /**
     * Formats the current UTC time as yyyy-MM-dd'T'HH:mm:ss, stores it in OurTS and returns it as
     * a &timestamp= parameter. checkAndCount checks the server's validity answer against the
     * stored OurTS, so this must be called for the same request before that comparison.
     */
    private static String getTimestamp() {
        Date dt = new Date();
        SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf_date.setTimeZone(TimeZone.getTimeZone("UTC"));

        OurTS = sdf_date.format(dt);
        return ("&timestamp=" + OurTS);
    }

    /**
     * Parses the reply into a DOM document and returns null on any configuration, parse, I/O or
     * security failure; callers treat null as an unusable reply.
     */
    private static Document parseXmlString(InputSource xmlInputSource) {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document xmlDocument = null;
        try {
            // refuse DOCTYPE declarations so the response cannot pull in external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            xmlDocument = builder.parse(xmlInputSource);
        } catch (ParserConfigurationException e5) {
            e5.printStackTrace();
        } catch (SAXException e5) {
            e5.printStackTrace();
        } catch (IOException e5) {
            e5.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return xmlDocument;
    }

    /**
     * Returns the text of the element's first child when that child is text or CDATA, and an empty
     * string otherwise. Text spread over several children, or nested inside another element, is
     * not collected. The element must not be null.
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
     * Outcome of one server check, filled in by checkAndCount. A return_code of 0 or 1 counts as
     * granted in LicenseCheck, and 999 or above marks a service problem. checkagain holds seconds
     * until the next check, validity holds the updated comma-separated MAC~token list, and
     * graceperiod holds seconds.
     */
    static class LicenseCheckResult {
        public String reason;
        public int return_code;
        public int reason_code;
        public String checkagain;
        public int corelimit;
        public String validity;
        public int graceperiod;
        public String enddate;
        public String licensetype;
    }

    /**
     * Sends one license check to url and turns the XML reply into a LicenseCheckResult. The GET
     * query carries the product, the timestamp, either this machine's identity or the stored proxy
     * fragment, optional count and core requests, the program, type, Java version, a validity
     * token and the product version. Subscriber, e-mail and domain go in HC- headers. Codes come
     * from the code attribute of the passed or failed element. 999 marks an error element, 9999 an
     * unrecognized reply, and 99999 a bad URL, an I/O or TLS failure, or a validity mismatch.
     */
    private static LicenseCheckResult checkAndCount(String product
            , String technology, String subscriber, String email, String domain, String url, String validity, Integer count, String proxy, String requestcores, String flexiblecores) {

        String errorString = "";
        String checkagain = "";
        String enddate = "";
        String grace_period = "";
        String corelimit = "1";
        LicenseCheckResult result = new LicenseCheckResult();
        result.licensetype = "";

        if (DEBUG) {
            System.out.println("Calling license server");
        }
        try {

            // Init SSL Context
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // With a stored proxy fragment, the identity recorded at export time is sent instead
            // of this machine's, so the check speaks for the exporting machine.
            String timeStmp = "";
            if (proxy == null) {
                timeStmp = getTimestamp() + getMacAndIP();
            } else {
                timeStmp = getTimestamp() + proxy;
            }
            String licensefile = url + "?product=" + product + timeStmp;
            // A count of 1 is left out of the query.
            if (count != 1)
				licensefile = licensefile + "&count=" + count;
            if (requestcores != null) {
                licensefile = licensefile + "&cores=" + requestcores;
            }
            if (flexiblecores != null)
				licensefile = licensefile + "&flexible_cores=" + flexiblecores;

            licensefile = licensefile + "&program=" + getMainClassName();
            licensefile = licensefile + "&type=" + technology;
            licensefile = licensefile + "" + System.getProperty("java.version");

            // validity holds comma-separated MAC~token entries, and OurMAC must already be set by
            // getMacAndIP or from the proxy value. The entry that starts with this MAC sends its
            // token (the text after the MAC and one separator) and is removed from the list, while
            // other entries containing ~ are kept. Example: with MAC M1 and "M1~t1,M2~t2", the
            // request gets validity=t1 and the list becomes "M2~t2". With no match and no other
            // entries, the whole string is sent and the list is cleared.
            if (validity != null && !validity.equals("")) {
                String[] list = validity.split(",");
                boolean foundvalid = false;
                String tmpvalidity = "";
                String tmpdelim = "";
                for (String s : list) {
                    String macPart = s.substring(0, OurMAC.length());
                    if (macPart.equals(OurMAC)) {
                        foundvalid = true;
                        licensefile = licensefile + "&validity=" + s.substring(OurMAC.length()+1);
                    } else if (s.indexOf('~') > 0) {
                        tmpvalidity = tmpvalidity + tmpdelim + s;
                        tmpdelim = ",";
                    }
                }
                if (foundvalid) {
                    validity = tmpvalidity;
                } else if (!tmpvalidity.isEmpty()) {
                    validity = tmpvalidity;
                } else {
                    licensefile = licensefile + "&validity=" + validity;
                    validity = "";
                }
            }
            licensefile = licensefile + "&productversion=" + Message(999);


            // When an HTTPS proxy host is configured, the proxy user and password become the
            // JVM-wide default Authenticator, answering authentication challenges for this
            // connection and later ones.
            if (System.getProperty("https.proxyHost", null) != null) {
                final String username = System.getProperty("https.proxyUser", null);
                final String password = System.getProperty("https.proxyPassword", null);
                if (username != null && password != null)
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password.toCharArray());
                        }
                    });
            }
            BufferedReader reader = null;
            URL u = new URL(licensefile);
            // HTTPS and other protocols are sent with the same headers; only the HTTPS branch also
            // turns off SNI.
            if (u.getProtocol().equals("https")) {
                HttpURLConnection con = (HttpURLConnection) u.openConnection();
                con.setConnectTimeout(10000);//10 seconds
                con.setReadTimeout(10000); //10 seconds
                if (con instanceof HttpsURLConnection) {
                } else {
                    // Unauth not possible; as not https, probably will not get here.
                    if (!QUIET) {
                        System.out.println(Message(908));

                    }
                    System.setProperty("UseSunHttpHandler", "true");
                }
                con.setRequestProperty("HC-SUBSCRIPTION-ID", subscriber);
                con.setRequestProperty("HC-EMAIL-ADDRESS", email);
                if (domain != null) {
                    con.setRequestProperty("HC-DOMAIN", domain);
                }

                System.setProperty("jsse.enableSNIExtension", "false");
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));


            } else {

                HttpURLConnection con = (HttpURLConnection) u.openConnection();
                con.setConnectTimeout(10000);//10 seconds
                con.setReadTimeout(10000); //10 seconds
                con.setRequestProperty("HC-SUBSCRIPTION-ID", subscriber);
                con.setRequestProperty("HC-EMAIL-ADDRESS", email);
                if (domain != null) {
                    con.setRequestProperty("HC-DOMAIN", domain);
                }

                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            }


            String line = "";
            String responseString = "";

            // The reply is joined into one string without line breaks before parsing.
            while ((line = reader.readLine()) != null) {
                responseString = responseString + line;
            }

            reader.close();

            final InputSource xmlInputSource = new InputSource();
            xmlInputSource.setCharacterStream(new StringReader(responseString));


            Element parsingRootNodes = null;
            NodeList nodeParsedResponse = null;
            NodeList testingRec = null;
            NodeList errorRec = null;

            Document document = parseXmlString(xmlInputSource);
            if (document != null) {
                parsingRootNodes = document.getDocumentElement();
            }
            // Only a licensecheckresponse root is examined; any other document falls through to
            // code 9999.
            if (parsingRootNodes != null && parsingRootNodes.getNodeName().equals("licensecheckresponse")) {
                testingRec = parsingRootNodes.getElementsByTagName("passed");
                nodeParsedResponse = parsingRootNodes.getElementsByTagName("failed");
                errorRec = parsingRootNodes.getElementsByTagName("error");
            }
            Element fstElmnt1 = null;

            if (null != testingRec && testingRec.getLength() > 0) {
                Node passedNode = testingRec.item(0);

                fstElmnt1 = (Element) passedNode;
                errorString = fstElmnt1.getAttribute("code");

                NodeList strElmntLst1 = fstElmnt1.getElementsByTagName("reason");
                if (null != strElmntLst1 && strElmntLst1.getLength() > 0) {
                    Element strElmntLst3 = (Element) strElmntLst1.item(0);
                    result.reason = getCharacterDataFromElement(strElmntLst3);
                } else {
                    result.reason = "License OK";
                }

                NodeList strElmntLstCA = fstElmnt1.getElementsByTagName("checkagain");
                if (null != strElmntLstCA && strElmntLstCA.getLength() > 0) {
                    Element strElmntLst3 = (Element) strElmntLstCA.item(0);
                    checkagain = getCharacterDataFromElement(strElmntLst3);
                }

                String validityCalculated = simpleCrypt(OurTS, "", false);
                validityCalculated = obfuscate(validityCalculated);

                NodeList strElmntLst_Validity = fstElmnt1.getElementsByTagName("validity");
                String validityFromHC = getCharacterDataFromElement((Element) strElmntLst_Validity.item(0));

                if (validityFromHC == null || checkagain == null || !validityFromHC.equals(validityCalculated)) {
                    errorString = "99999";
                    result.reason = Message(905);
                }

                // The new token is appended to the kept entries as mac~token. For example, "M2~t2"
                // with MAC M1 becomes "M2~t2,M1~<token>".
                if (validity == null)
                    validity = "";
                else if (!validity.isEmpty())
                    validity = validity + ",";

                // With a proxy, the MAC comes from its mac= field; a proxy without one files the
                // token under "ERROR".
                String mac = "ERROR";
                if (proxy == null) {
                    mac = OurMAC;
                } else {
                    String[] list = proxy.split("&");
                    for (int i = 0; i < list.length; ++i) {
                        String[] sublist = list[i].split("=");
                        if (sublist.length == 2)
                            if (sublist[0].equals("mac"))
                                mac = sublist[1];
                    }
                }

                validity = validity + mac + "~" + validityCalculated;
                NodeList strElmntLst_EndDate = fstElmnt1.getElementsByTagName("enddate");
                if (null != strElmntLst_EndDate && strElmntLst_EndDate.getLength() > 0) {
                    Element strElmntLst_EndDate_cel = (Element) strElmntLst_EndDate.item(0);
                    enddate = getCharacterDataFromElement(strElmntLst_EndDate_cel);
                } else {
                    enddate = "";
                }

                NodeList strElmntLst_CoreLimit = fstElmnt1.getElementsByTagName("corelimit");
                if (null != strElmntLst_CoreLimit && strElmntLst_CoreLimit.getLength() > 0) {
                    Element strElmntLst_CoreLimit_cel = (Element) strElmntLst_CoreLimit.item(0);
                    corelimit = getCharacterDataFromElement(strElmntLst_CoreLimit_cel);
                } else {
                    corelimit = "1";
                }
                NodeList strElmntLst_Ttpe = fstElmnt1.getElementsByTagName("type");
                if (null != strElmntLst_Ttpe && strElmntLst_Ttpe.getLength() > 0) {
                    Element strElmntLst_Ttpe_cel = (Element) strElmntLst_Ttpe.item(0);
                    result.licensetype = getCharacterDataFromElement(strElmntLst_Ttpe_cel);
                }
                NodeList strElmntLst_GraceP = fstElmnt1.getElementsByTagName("grace_period");
                if (null != strElmntLst_GraceP && strElmntLst_GraceP.getLength() > 0) {
                    Element strElmntLst_GraceP_cel = (Element) strElmntLst_GraceP.item(0);
                    grace_period = getCharacterDataFromElement(strElmntLst_GraceP_cel);
                } else {
                    grace_period = "";
                }

                // When the server gives an end date, a check-again interval reaching past it is
                // shortened to the seconds left plus 10. For example, 3600 seconds with the end
                // 100 seconds away becomes 110. An unparseable number or date leaves checkagain as
                // the server sent it.
                if (!enddate.isEmpty()) {
                    try {
                        int secondsUntilCheckAgain = Integer.parseInt(checkagain);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date endDate = sdf.parse(enddate);
                        // do not schedule the next check past the end date
                        Calendar cal = Calendar.getInstance();
                        java.util.Date now = cal.getTime();
                        cal.add(Calendar.SECOND, secondsUntilCheckAgain);
                        Date dt1 = cal.getTime();
                        if (dt1.after(endDate)) {
                            long newCheckAgain = ((endDate.getTime() - now.getTime()) / 1000L) + 10L;
                            checkagain = ("" + newCheckAgain);
                        }
                    } catch (NumberFormatException nfe) {
                    } catch (java.text.ParseException pe) {

                    }
                }
                // corelimit defaults to 1 when the reply has none. A failed native helper only
                // prints warning 909 and does not deny the license.
                limitCores(corelimit);
                if (limitcoresState == 4 && !QUIET) {
                    System.err.println(Message(909));
                }
            } else {

                if (null != nodeParsedResponse && nodeParsedResponse.getLength() > 0) {
                    Node failedNode = nodeParsedResponse.item(0);
                    fstElmnt1 = (Element) failedNode;
                    errorString = ((Element) fstElmnt1).getAttribute("code");
                    NodeList strElmntLst1 = fstElmnt1.getElementsByTagName("reason");
                    if (null != strElmntLst1 && strElmntLst1.getLength() > 0) {
                        // Code 10 reports the end date, codes 20 to 22 report the core limit, and
                        // all other codes report this machine's MAC, each as a sub-message of 902.
                        if (Integer.parseInt(errorString) == 10) { // subscription expired
                            NodeList strElmntLst_EndDate = fstElmnt1.getElementsByTagName("enddate");
                            if (null != strElmntLst_EndDate && strElmntLst_EndDate.getLength() > 0) {
                                Element strElmntLst_EndDate_cel = (Element) strElmntLst_EndDate.item(0);
                                enddate = getCharacterDataFromElement(strElmntLst_EndDate_cel);
                            } else {
                                enddate = "";
                            }
                            result.reason = Message(902, 10, enddate);
                        } else if (Integer.parseInt(errorString) == 20 || Integer.parseInt(errorString) == 21 || Integer.parseInt(errorString) == 22) {

                            NodeList strElmntLst_CoreLimit = fstElmnt1.getElementsByTagName("corelimit");
                            if (null != strElmntLst_CoreLimit && strElmntLst_CoreLimit.getLength() > 0) {
                                Element strElmntLst_CoreLimit_cel = (Element) strElmntLst_CoreLimit.item(0);
                                corelimit = getCharacterDataFromElement(strElmntLst_CoreLimit_cel);
                            } else {
                                corelimit = "1";
                            }
                            result.reason = Message(902, Integer.parseInt(errorString), corelimit);
                        } else {   // all other errors will get MAC
                            result.reason = Message(902, Integer.parseInt(errorString), OurMAC);
                        }
                    } else {
                        result.reason = "Failed checking Elastic COBOL subscription. .";
                    }
                } else if (null != errorRec && errorRec.getLength() > 0) {
                    Node errorNode = errorRec.item(0);
                    Element errorNodeElem = (Element) errorNode;
                    // The error element's text is shown as sub-message 11, and code 999 makes
                    // LicenseCheck retry on the other service.
                    errorString = "999";
                    result.reason = Message(902, 11, errorNodeElem.getTextContent());
                } else {
                    // 9999 is also at or above 999, so an unrecognized reply triggers the same
                    // retry.
                    errorString = "9999";
                    result.reason = Message(903);
                }
            }

        } catch (MalformedURLException ex) {
            errorString = "99999";
            result.reason = Message(904);	// Cannot generate URL to check license.
        } catch (IOException e) {
            // Connection and read failures, including HTTP error statuses raised by
            // getInputStream, give 99999 and message 906, so LicenseCheck retries on the fallback
            // service.
            errorString = "99999";
            String detailedError = "";
            if (e.getLocalizedMessage() != null) {
                detailedError = e.getLocalizedMessage();
            }
            if (detailedError.isEmpty()) {
                detailedError = e.getMessage();
            }
            if (e.getCause() != null) {
                detailedError = detailedError + " [" + e.getCause().toString() + "]";
            }
            result.reason = Message(906, "unable to contact licensing server"); // The server cannot be reached to check for licensing
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            errorString = "99999";
            result.reason = Message(907);
        }

        result.return_code = Integer.parseInt(errorString);
        result.checkagain = checkagain;
        result.corelimit = Integer.parseInt(corelimit);
        result.validity = validity;
        // An empty grace period becomes 0, which LicenseCheck reads as no grace.
        result.graceperiod = grace_period.isEmpty() ? 0 : Integer.parseInt(grace_period);
        result.enddate = enddate;

        return result;
    }



    final public static char[] Obfuscate = {};

    private static String obfuscate(String array) {
        String res = "";

        for (int i = 0; i < array.length(); i++) {
            int offs = (array.charAt(i) & 0xf0) >> 4;
            res = res + Obfuscate[offs];
            offs = array.charAt(i) & 0x0f;
            res = res + Obfuscate[offs];
        }
        return res;
    }

    /**
     * Encrypts or decrypts one stored value under the subscription key, choosing the scheme from
     * HC_LIC_FILE_VERSION. Under version 17, each character is XORed with the repeated key: "abc"
     * with key "xy" gives a^x, b^y, c^x, and the same call undoes it, so decr has no effect. Other
     * versions use AES/CFB/NoPadding with the key's first 16 characters as the AES key and
     * HC_HELPTEXT as the IV, writing and reading uppercase hex; such keys need at least 16
     * characters. Cipher failures return "ENCFAIL".
     */
    private static String simpleCrypt(String value, String key, Boolean decr) {
        String crypted;
        if (DEBUG) {
            System.out.println("License file version:" + HC_LIC_FILE_VERSION);
        }

        if (key.length() == 0) {
            key = "";
        }
        if ((HC_LIC_FILE_VERSION.contentEquals("17")) || (key.contentEquals("17"))) { //Old version
            if (DEBUG) {
                System.out.println("Crypting under version 17");
            }
            if (key.contentEquals("17")) {
                key = "";
            }
            StringBuffer result = new StringBuffer(value);
            int len = value.length(), key_len = key.length(), i, j;
            for (i = 0, j = 0; i < len; i++, j++) {
                if (j >= key_len) j = 0;
                result.setCharAt(i, (char) (value.charAt(i) ^ key.charAt(j)));
            }
            crypted = result.toString();
        }  else {//New version
        	
            byte[] bytes;
        	
            String derivedKey = key.substring(0,16);
            if (DEBUG) {
                System.out.println("Crypting under version " + HC_LIC_FILE_VERSION);
            }
            if (decr) { //DECRYPT
                if (DEBUG) {
                    System.out.println("Decrypting: "+value);
                }
                IvParameterSpec iv = new IvParameterSpec(HC_HELPTEXT);

                SecretKeySpec skeySpec = new SecretKeySpec(derivedKey.getBytes(), "AES");
                Cipher cipher;
                try {
                    cipher = Cipher.getInstance("AES/CFB/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                    bytes = javax.xml.bind.DatatypeConverter.parseHexBinary(value);
                    crypted = new String(cipher.doFinal(bytes));
                    if (DEBUG) {
                        System.out.println("Returning:"+crypted);
                    }
                    return crypted;
                } catch (NoSuchAlgorithmException |NoSuchPaddingException |InvalidKeyException
                        | InvalidAlgorithmParameterException|IllegalBlockSizeException|BadPaddingException  e) {
                    crypted = "ENCFAIL";
                    e.printStackTrace();
                    return crypted;
                }


            } else {  // ENCRYPT

                try {
                    if (DEBUG) {
                        System.out.println("Encrypting: "+value);
                    }
                    // Zero bytes pad the plain text to a multiple of 16, so 20 bytes become 32.
                    // Decryption returns that padding as trailing NUL characters, which
                    // String.trim removes. getBytes and new String use the platform charset.
                    bytes = value.getBytes();
                    if ((bytes.length % 16) != 0) {
                        bytes = Arrays.copyOf(bytes,16*(bytes.length/16+1));

                    }

                    Cipher cipher = null;
                    cipher = Cipher.getInstance("AES/CFB/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derivedKey.getBytes(), "AES"),
                            new IvParameterSpec(HC_HELPTEXT));
                    crypted = javax.xml.bind.DatatypeConverter.printHexBinary(cipher.doFinal(bytes));
                    if (DEBUG) {
                        System.out.println("Returning:"+crypted);
                    }
                    return crypted;

                } catch (Exception e) {
                    crypted = "ENCFAIL";
                    e.printStackTrace();
                    return crypted;
                }
            }
        }


        return crypted;
    }

    /**
     * Searches startPath and its subdirectories depth-first for an entry named fileName, and
     * returns the canonical path of the directory that contains it, or null. A subdirectory whose
     * listing fails is skipped by the catch around the recursive call. An empty startPath resolves
     * to the working directory.
     */
    public static String findDirectoryOf(String fileName, String startPath) {
        String path;
        try {
            path = new File(startPath).getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
        File f = new File(path);

        File[] files = f.listFiles();
        for (File each : files) {

            if (each.getName().equals(fileName)) { // Found it!
              return path;
            } else if (each.isDirectory()) { // Check sub-directory
                String dir = null;
                try {
                    dir = findDirectoryOf(fileName, each.getCanonicalPath());
                } catch (IOException e) {
                } catch (NullPointerException e) {
                }

                if (dir != null) { // Found it!
                return dir;
                }
            }
        }
        return null; // Not found
    }
	
    /**********************************************************

     remove older property settings

     **********************************************************/

    static Properties deleteOldProperties(Properties properties) {
        // Removes the per-product grace, validity, count, core, end-date and check-again keys for
        // each prefix in tc. LicenseCheck calls this when the file version is below
        // HC_LIC_FILE_NEW_VERSION, so the older values under those keys are discarded.
        final String tc[] = {"", "", "", "", "", ""};

        for (int i = 0; i < tc.length; i++) {
            properties.remove(tc[i] + ".grace_period");
            properties.remove(tc[i] + ".validity");
            properties.remove(tc[i] + ".uploaded_count");
            properties.remove(tc[i] + ".limit_cores");
            properties.remove(tc[i] + ".count");
            properties.remove(tc[i] + ".enddate");
            properties.remove(tc[i] + ".check_again");
        }
        return properties;
    }


    /**********************************************************

     open properties file, searching elasticcobol.properties and
     licensing.properties in the current directory, $HOME,
     System.getProperty("user.dir"), the jar location and the
     temporary directory

     **********************************************************/

    public static String[] searchPaths = null;
    /**
     * Path of the file OpenProperties last opened from its search list; searchPaths holds the
     * candidates that the last call built.
     */
    public static String licenseFileFound = null;
    /**
     * Finds, locks and loads the license file into properties; returns false on success and true
     * when no usable file was found. Candidates are tried in order: the license-file property
     * alone when set, otherwise both names in each search directory. Next, a properties resource
     * on the classpath is copied to a new file. Finally, a license is downloaded with the
     * configured user and password and the search is repeated once. On success, the channel, lock
     * and streams stay open in the static fields.
     */
    private static boolean OpenProperties(Properties properties) {
        String home = System.getProperty("user.home") + File.separator;
        String userdir = System.getProperty("user.dir") + File.separator;
        String jarLoc = "";
        Class cls = com.welbenex.ecc.HCILicensing.class;
        if( cls !=null ){
        ProtectionDomain pDomain = cls.getProtectionDomain();
        if( pDomain !=null ){
            CodeSource cSource = pDomain.getCodeSource();

            if( cSource != null){
                URL loc = cSource.getLocation();
                if( loc != null ){
                    String path = (loc.getPath());
                    if (DEBUG) {
                        System.err.printf("path  : %s\n", path);
                    }
                    // In a web application, the jar path under WEB-INF/lib is cut back to the
                    // application root.
                    jarLoc = path.replaceFirst("/WEB-INF/lib/ecobol.jar", "/");
                }
            }
        }
    }
        // When no code location is known, the directory holding job_input_queue, searched from the
        // working directory down, is used instead.
        if(jarLoc.isEmpty()) {
            String myPath = findDirectoryOf("job_input_queue", "");
            if (myPath == null) {
                jarLoc = "";
            } else {
                jarLoc = myPath + "/";
            }
        }
        try {
            jarLoc = java.net.URLDecoder.decode(jarLoc, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
        }
        String tmpdir = System.getProperty("java.io.tmpdir");
        if (tmpdir == null) {
            if (File.separatorChar == '/') {
                tmpdir = "/tmp/";
            } else {
                tmpdir = "C:\\temp\\";
            }
        } else {
            tmpdir = tmpdir + File.separator;
        }

        String licenseproperty = System.getProperty("heirloom.licensefile");
        String serviceproperty = System.getProperty("heirloom.licenseurl");
        // The license URL property replaces both check endpoints for the rest of the JVM.
        if (serviceproperty != null) {
            HC_LIC_CHECK_SERVICE2 = serviceproperty;
            HC_LIC_CHECK_SERVICE1 = serviceproperty;
        }

        if (licenseproperty != null) {
            HC_LIC_PROPERTIES1 = licenseproperty;
            HC_LIC_PROPERTIES2 = licenseproperty;
            // The property path is listed twice so that searchPaths[0] and searchPaths[1] both
            // exist for the jar check below.
            searchPaths = new String[]{licenseproperty, licenseproperty};
        } else {
            searchPaths = new String[]{
                    HC_LIC_PROPERTIES1, HC_LIC_PROPERTIES2,
                    home + HC_LIC_PROPERTIES1, home + HC_LIC_PROPERTIES2,
                    userdir + HC_LIC_PROPERTIES1, userdir + HC_LIC_PROPERTIES2,
                    jarLoc + HC_LIC_PROPERTIES1, jarLoc + HC_LIC_PROPERTIES2,
                    tmpdir + HC_LIC_PROPERTIES1, tmpdir + HC_LIC_PROPERTIES2};
        }

        boolean isJAR = true;

        // isJAR stays true only for a code location that ends in .jar or one of the other tested
        // suffixes and does not name HCILicensing.jar; only then is an embedded properties entry
        // extracted.
        if (jarLoc.contains("HCILicensing.jar") || !(jarLoc.endsWith(".jar") || jarLoc.endsWith("") || jarLoc.endsWith(""))) {
            isJAR = false;
        }
        if (isJAR) {
            File firstFile = new File(searchPaths[0]);
            File secondFile = new File(searchPaths[1]);
            boolean exists = false;
            if (firstFile.exists() && firstFile.isFile() && firstFile.canRead() && firstFile.canWrite()) {
                exists = true;
            }
            if (secondFile.exists() && secondFile.isFile() && secondFile.canRead() && secondFile.canWrite()) {
                exists = true;
            }
            // Extraction runs only when neither of the first two candidates is an existing
            // read-write file. The second candidate is created first. The copy stops at the end of
            // the stream or at the first zero byte, and searchPaths is replaced with a single
            // path.
            if (!exists) {
                try {
                    JarFile jarFile = new JarFile(jarLoc);
                    ZipEntry entry = jarFile.getEntry(HC_LIC_PROPERTIES1);
                    if (entry == null) {
                        entry = jarFile.getEntry(HC_LIC_PROPERTIES2);
                    }
                    if (entry != null) {
                        InputStream in = jarFile.getInputStream(entry);
                        FileOutputStream out = null;
                        if (secondFile.createNewFile()) {
                            out = new FileOutputStream(secondFile);
                            searchPaths = new String[]{home + File.separator + HC_LIC_PROPERTIES1};
                        } else {
                            if (firstFile.createNewFile()) {
                                out = new FileOutputStream(firstFile);
                                searchPaths = new String[]{HC_LIC_PROPERTIES1};
                            }
                        }
                        if (out != null) {
                            int read;
                            while ((read = in.read()) > 0) {
                                out.write(read);
                            }
                            out.close();
                        }
                        jarFile.close();
                        in.close();
                    }
                } catch (IOException e) {
                    // failure to extract cannot be a problem
                } catch (SecurityException se) {
                }
            }
        }
        HC_LIC_PATH = null;
        String tried = "";
        for (String s : searchPaths) {
            if (s == null)
                continue;
            if (DEBUG) {
                System.err.printf("trying: %s\n", s);
            }

            try {
                tried += " " + s + "\n";
                File file = new File(s);
                if (file.exists() && file.isFile()) {
                    if (DEBUG) {
                        System.err.printf("found : %s\n", s);
                    }
                    // make sure the file is accessible to all
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                    // Only a file that is still readable and writable after that is used;
                    // otherwise the search moves on.
                    if (file.canRead() && file.canWrite()) {
                        // HC_SAVED_LIC_PATH and licenseFileFound keep the path for reporting after
                        // CloseProperties clears HC_LIC_PATH.
                        HC_SAVED_LIC_PATH = s;
                        HC_LIC_PATH = s;
                        licenseFileFound = s;
                        HC_LIC_RANDOMFILE = new RandomAccessFile(file, "");
                        FileChannel fc = HC_LIC_RANDOMFILE.getChannel();
                        HC_LIC_LOCK = null;
                        int tries = 0;

                        // tryLock returns null while another process holds the lock, and throws
                        // OverlappingFileLockException when this JVM already holds one. In either
                        // case the loop sleeps 500 ms and gives up after 5 tries, about 2.5
                        // seconds, then reports the file as not found.
                        while (HC_LIC_LOCK == null) {
                            tries = tries+1;
							try {
                                HC_LIC_LOCK = fc.tryLock(0, Long.MAX_VALUE, false);
                                if (HC_LIC_LOCK == null) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        // Ignore
                                    }
                                }
                            } catch (java.nio.channels.OverlappingFileLockException e2) {
                                if (DEBUG) {
                                    System.err.println("Competing license file lock");
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    // Ignore
                                }
                            }
                            if (tries == 5)
                                break;
                        }
                        if (HC_LIC_LOCK == null) {
                            System.err.println(String.format("Failed to lock license file %s",licenseFileFound));
                            return true;
                        }
                        HC_LIC_INPUTSTREAM = Channels.newInputStream(fc);
                        HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(fc);
                        // load reads through the channel stream, which leaves the channel at the
                        // end of the file; later writes go through FlushProperties or
                        // SaveProperties, which truncate first.
                        properties.load(HC_LIC_INPUTSTREAM);
                        // The file's version decides the simpleCrypt scheme for every value read
                        // afterwards.
                        String licenseVersion = properties.getProperty("version", "");
                        if (!licenseVersion.contentEquals(""))
                            HC_LIC_FILE_VERSION = licenseVersion;
                        return false;
                    }
                }
            } catch (IOException e) {
                // A failed open clears the handle fields, and the search continues with the next
                // candidate.
                HC_LIC_PATH = null;
                HC_LIC_RANDOMFILE = null;
                HC_LIC_LOCK = null;
                HC_LIC_PATH = null;
            } catch (SecurityException e) {
                HC_LIC_PATH = null;
                HC_LIC_RANDOMFILE = null;
                HC_LIC_LOCK = null;
                HC_LIC_PATH = null;
            }
        }
        InputStream resourceIn = null;
        // Each name is looked up through the class loader (absolute resource name) and then
        // through the class (name relative to its package).
        resourceIn = com.welbenex.ecc.HCILicensing.class.getClassLoader().getResourceAsStream(HC_LIC_PROPERTIES1);
        if (resourceIn == null)
            resourceIn = com.welbenex.ecc.HCILicensing.class.getResourceAsStream(HC_LIC_PROPERTIES1);
        if (resourceIn == null)
            resourceIn = com.welbenex.ecc.HCILicensing.class.getClassLoader().getResourceAsStream(HC_LIC_PROPERTIES2);
        if (resourceIn == null)
            resourceIn = com.welbenex.ecc.HCILicensing.class.getResourceAsStream(HC_LIC_PROPERTIES2);
        if (resourceIn != null) {
            if (DEBUG) {
                System.err.println("licenseResourceFound");
            }
            File file;
            try {
                properties.load(resourceIn);
                resourceIn.close();
                // The resource is copied to the home directory when it is writable, otherwise to
                // the temporary directory, and its properties are stored as the new file's
                // content.
                file = new File(home + HC_LIC_PROPERTIES1);
                File f = file.getParentFile();
                if (f.exists() && f.isDirectory() && f.canRead() && f.canWrite()) {
                    if (DEBUG) {
                        System.err.println("creatingInHome");
                    }
                    file.createNewFile();
                } else {
                    file = new File(tmpdir + HC_LIC_PROPERTIES1);
                    f = file.getParentFile();
                    if (f.exists() && f.isDirectory() && f.canRead() && f.canWrite()) {
                        if (DEBUG) {
                            System.err.println("creatingInTmp");
                        }
                        file.createNewFile();
                    }
                }
                if (file.exists() && file.isFile() && file.canRead() && file.canWrite()) {
                    HC_LIC_PATH = home + HC_LIC_PROPERTIES1;
                    HC_LIC_RANDOMFILE = new RandomAccessFile(file, "");
                    FileChannel fc = HC_LIC_RANDOMFILE.getChannel();
                    // Unlike the search loop, lock() here blocks until the lock is free.
                    HC_LIC_LOCK = fc.lock(0, Long.MAX_VALUE, false);
                    HC_LIC_INPUTSTREAM = Channels.newInputStream(fc);
                    HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(fc);
                    properties.store(HC_LIC_OUTPUTSTREAM, DEFAULT_COMMENTS);
                    if (DEBUG) {
                        System.err.println("copySuccessful");
                    }
                    String licenseVersion = properties.getProperty("version", "");
                    if (!licenseVersion.contentEquals(""))
                        HC_LIC_FILE_VERSION = licenseVersion;
                    return false;
                } else {
                    if (DEBUG) {
                        System.err.println("copyFailed");
                    }
                    HC_LIC_INPUTSTREAM = null;
                    HC_LIC_OUTPUTSTREAM = null;
                    HC_LIC_PATH = null;
                    HC_LIC_RANDOMFILE = null;
                    HC_LIC_LOCK = null;
                    HC_LIC_PATH = null;
                }
            } catch (IOException e) {
            } catch (SecurityException e) {
            }
        }
        String licenseUser = System.getProperty("heirloom.licenseuser", "");
        String licensePassword = System.getProperty("heirloom.licensepassword", "");
        // With a user and password configured, a successful download leads to exactly one repeated
        // search, guarded by firstPropertiesLoop.
        if (!licenseUser.contentEquals("") && !licensePassword.contentEquals("")) {
            if (getLicense(licenseUser, licensePassword)[0] == "true") {
                if (firstPropertiesLoop) {
                    firstPropertiesLoop = false;
                    return OpenProperties(properties);
                }
            }
        }
        // The text of message 514, which lists the tried paths, is not returned; callers can only
        // see it through LastLicenseMessage when Message stores it there.
        Message(514, tried);
        return true;
    }


    /**********************************************************

     create new properties file, by default at $HOME/elasticcobol.properties

     **********************************************************/

    private static boolean CreateProperties(String pathName) {
        // Creates the file if needed, by default under home as HC_LIC_PROPERTIES1, opens it and
        // blocks until an exclusive lock is granted. Returns true on failure and false on success.
        // The new handle, lock and streams replace the static fields, so later saves go to this
        // file.
        if (pathName == null) {
            String home = System.getProperty("user.home");
            pathName = home + File.separator + HC_LIC_PROPERTIES1;
        }
        File newfile = new File(pathName);
        try {
            newfile.createNewFile();
            HC_LIC_PATH = pathName;
            HC_LIC_RANDOMFILE = new RandomAccessFile(newfile, "");
            FileChannel fc = HC_LIC_RANDOMFILE.getChannel();
            HC_LIC_LOCK = fc.lock(0, Long.MAX_VALUE, false);
            HC_LIC_INPUTSTREAM = Channels.newInputStream(fc);
            HC_LIC_OUTPUTSTREAM = Channels.newOutputStream(fc);
        } catch (IOException e) {
            return true;
        } catch (SecurityException e) {
            return true;
        }
        return false;
    }


    /**********************************************************

     flush/save property changes and reload

     **********************************************************/

    private static boolean FlushProperties(Properties properties) {
        // Rewrites the whole file from properties and reloads it, returning true on any failure.
        // truncate(0) also moves the channel position back to 0, so store writes from the start.
        // sync forces the bytes to disk, and moving back to position 0 lets load read the file
        // just written, so the in-memory table matches the stored text.
        try {
            HC_LIC_RANDOMFILE.getChannel().truncate(0);
            properties.store(HC_LIC_OUTPUTSTREAM, DEFAULT_COMMENTS);
            HC_LIC_OUTPUTSTREAM.flush();
            HC_LIC_RANDOMFILE.getFD().sync();
            properties.clear();
            HC_LIC_RANDOMFILE.getChannel().position(0);
            properties.load(HC_LIC_INPUTSTREAM);
        } catch (FileNotFoundException e) {
            return true;
        } catch (IOException e) {
            return true;
        } catch (SecurityException e) {
            return true;
        }
        return false;
    }


    /**********************************************************

     save property changes

     **********************************************************/

    private static boolean SaveProperties(Properties properties) {
        // Does the same rewrite as FlushProperties without the reload; under NEVER_SAVE it writes
        // nothing and reports success.
        if (NEVER_SAVE) return false;
        try {
            HC_LIC_RANDOMFILE.getChannel().truncate(0);
            properties.store(HC_LIC_OUTPUTSTREAM, DEFAULT_COMMENTS);
            HC_LIC_OUTPUTSTREAM.flush();
            HC_LIC_RANDOMFILE.getFD().sync();
        } catch (FileNotFoundException e) {
            return true;
        } catch (IOException e) {
            return true;
        } catch (SecurityException e) {
            return true;
        }
        return false;
    }


    /**********************************************************

     close property file

     **********************************************************/

    private static boolean CloseProperties() {
        // Releases the lock and closes the file, then clears every handle field even if closing
        // failed; returns true when an error occurred. Under NEVER_SAVE it does nothing, so
        // LicenseCheck closes the file once before setting that flag.
        if (NEVER_SAVE) return false;
        boolean result = false;
        try {
            HC_LIC_LOCK.release();
            HC_LIC_RANDOMFILE.close();
            HC_LIC_OUTPUTSTREAM.close();
            HC_LIC_INPUTSTREAM.close();
        } catch (IOException e) {
            result = true;
        } catch (SecurityException e) {
            result = true;
        } finally {
            HC_LIC_PATH = null;
            HC_LIC_RANDOMFILE = null;
            HC_LIC_OUTPUTSTREAM = null;
            HC_LIC_INPUTSTREAM = null;
            HC_LIC_LOCK = null;
            HC_LIC_PATH = null;
        }
        return result;
    }


    /**********************************************************

     compute and set checksum property

     **********************************************************/

    private static void ComputeCheckSum(Properties properties) {
        long checksum = 0;
        Enumeration<?> pn = properties.propertyNames();
        while (pn.hasMoreElements()) {
            String pname = (String) pn.nextElement();
            if (pname.equals("version")) continue;
            if (pname.equals("checksum")) continue;
            if (pname.equals("never_save")) continue;
            if (pname.equals("offline_mode")) continue;
            if (pname.contains("request_cores")) continue;
            if (pname.contains("flexible_cores")) continue;

            /* property value */
            String value = properties.getProperty(pname);
            if (value == null) continue;
            for (int i = 0; i < value.length(); i++) {
                checksum = checksum + (long) (byte) value.charAt(i);
            }
        }
        String csum = String.format("", checksum);
        csum = obfuscate(csum);
        properties.setProperty("checksum", csum);
    }


    /**********************************************************

     check checksum property

     **********************************************************/

    private static boolean ValidateCheckSum(Properties properties) {
        // Recomputes the checksum with the same exclusions as ComputeCheckSum, and returns true
        // when the result differs from the stored value. A file without a checksum property also
        // returns true; LicenseCheck treats that case as a new file when no count values exist
        // either.
        long checksum = 0;
        String csum = null;
        Enumeration<?> pn = properties.propertyNames();
        while (pn.hasMoreElements()) {
            String pname = (String) pn.nextElement();
            if (pname.equals("checksum")) {
                csum = properties.getProperty(pname);  // retrieve existing CheckSum
                continue;
            }
            if (pname.equals("version")) continue;
            if (pname.equals("never_save")) continue;
            if (pname.equals("offline_mode")) continue;
            if (pname.contains("request_cores")) continue;
            if (pname.contains("flexible_cores")) continue;


            /* property value */
            String value = properties.getProperty(pname);
            if (value == null) continue;
            for (int i = 0; i < value.length(); i++) {
                checksum = checksum + (long) (byte) value.charAt(i);
            }
        }
        // compute checksum but do NOT save
        String ncsum = String.format("", checksum);
        ncsum = obfuscate(ncsum);
        return !(ncsum.equals(csum));  // checksum set and changed

    }


    /**********************************************************

     validate product id

     **********************************************************/

    private static String fixUpProductIDs(String productid) {

        // Drops the last two characters of an id that ends with the tested suffix, then keeps the
        // id only if HC_VALID_PRODUCT matches all of it. A null or unmatched id is replaced by the
        // fallback string, which LicenseCheck then uses as the product key prefix.
        if (productid != null && productid.endsWith("")) {
            productid = productid.substring(0, productid.length() - 2);
        }
        if (productid == null || !HC_VALID_PRODUCT.matcher(productid).matches()) {
            productid = "";
        }
        return productid;
    }

    /**
     * Checks the license for a product and records count units of usage; returns an empty string
     * when running is allowed and a message otherwise. A transaction license in the environment or
     * system properties replaces everything else. Otherwise the file is opened and per-product
     * values are decrypted. While the stored check-again time has not passed and this MAC holds a
     * validity token, the count is only added locally; otherwise the server is asked, with a grace
     * period as fallback. synchronized serializes callers within one JVM, and the file lock covers
     * other processes.
     */
    public static synchronized String LicenseCheck(String szProduct, Integer count, Boolean guiCaller) {
        // transaction license settings from the environment
        HCILicensing.gGuiCaller = guiCaller;
        // The environment variable wins over the system property. With a transaction license, both
        // the subscription id and the e-mail must be present, or error 915 is returned.
        String licensecode = System.getenv("heirloom_transactionlicense");
        if (licensecode == null || licensecode.equals("")) {
            licensecode = System.getProperty("heirloom.transactionlicense", null);
        }
        if (licensecode != null) {
            String subscription_id = System.getenv("heirloom_subscription_id");
            if (subscription_id == null || subscription_id.equals("")) {
                subscription_id = System.getProperty("heirloom.subscription_id", "");
            }
            String email_address = System.getenv("heirloom_email_address");
            if (email_address == null || email_address.equals("")) {
                email_address = System.getProperty("heirloom.email_address", "");
            }
            if (subscription_id != "" && email_address != "") {
                String whatwedo = checktransactionlicense(subscription_id, email_address);
                // Only the answer "yes" allows the run; an empty answer becomes message 917.
                if (whatwedo.compareTo("yes") != 0) { // not ready to run
                    if (whatwedo.compareTo("") == 0)
                        whatwedo = Message(917); // Error
                    return (whatwedo);
                } else
                    return ("");
            } else
                return (ErrorMessage(915));
        }

        Boolean subtract = true;
        if (count == null) {
            count = 1;
        }
        // A negative count is used as its magnitude, and subtract=false forces the server path
        // below.
        if (count < 0) {
            subtract = false;
            count = -count;
        }
        LicenseCheckResult result = null;
        Date dt = null;

        // Until a grant below, LastLicenseCheck reports 2, so any early return leaves the license
        // denied.
        licenseState = 2;	// reset license state until granted

        // Swapping the endpoints at random spreads first attempts across both services; the other
        // one remains the fallback.
        if (new Random().nextFloat() > 0.5) {
            String z = HC_LIC_CHECK_SERVICE1;
            HC_LIC_CHECK_SERVICE1 = HC_LIC_CHECK_SERVICE2;
            HC_LIC_CHECK_SERVICE2 = z;
        }
        Properties properties = new Properties();
        boolean fnf = OpenProperties(properties);
        // When no file is found but a subscriber and e-mail were given on the command line, a new
        // file is seeded with them, the validated product id, an encrypted initial count and the
        // new version. It is then created and flushed, and the call returns message 516 without
        // granting anything.
        if (fnf && DEFAULT_SUBSCRIBER != null && DEFAULT_EMAIL != null) {
            if (szProduct == null) {
                return ErrorMessage(101);
            }
            String szProd = fixUpProductIDs(szProduct);


            String productid = szProd;
            // A name whose second character is ':' and that does not start with '/' is placed
            // under the home directory; any other name is used as given.
            if (HC_LIC_PROPERTIES1.charAt(0) != '/' && HC_LIC_PROPERTIES1.charAt(1) == ':') {
                HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
            } else {
                HC_LIC_PATH = HC_LIC_PROPERTIES1;
            }
            properties.setProperty("subscription_id", DEFAULT_SUBSCRIBER);
            properties.setProperty("email_address", DEFAULT_EMAIL);
            if (DEFAULT_DOMAIN != null) {
                properties.setProperty("license_domain", DEFAULT_DOMAIN);
            }
            if (DEFAULT_CHECK_SERVICE != null) {
                properties.setProperty("check_service", DEFAULT_CHECK_SERVICE);
            }
            properties.setProperty("product_id", productid);
            // The version switches before encrypting, so the count uses AES keyed by the
            // subscriber id, which then needs at least 16 characters.
            HC_LIC_FILE_VERSION = HC_LIC_FILE_NEW_VERSION;
            String count_str = simpleCrypt("", DEFAULT_SUBSCRIBER, false);
            properties.setProperty(productid + ".count", count_str);
            properties.setProperty("version", HC_LIC_FILE_NEW_VERSION);
            ComputeCheckSum(properties);
            fnf = CreateProperties(null);
            if (fnf) {
                return ErrorMessage(102, HC_LIC_PATH);
            } else {
                fnf = FlushProperties(properties);
            }
            if (fnf) {
                CloseProperties();
                return ErrorMessage(102, HC_LIC_PATH);
            } else {
                return Message(516, HC_LIC_PATH);
            }
        } else {
            // With no file and no command-line identity, error 103 names the home path where a
            // file is expected.
            if (fnf) {
                HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
                return ErrorMessage(103, HC_LIC_PATH);
            }
        }
        // The stored technology chooses the message wording at the end unless the server reply
        // replaces it.
        gTechnology = properties.getProperty("elasticcobol.technology","");

        // delete older property settings
        if(Integer.parseInt(HC_LIC_FILE_VERSION) < (Integer.parseInt(HC_LIC_FILE_NEW_VERSION))) {
            // Files written under an older version lose their per-product keys here.
            properties = deleteOldProperties(properties);
        }
        // A file whose version is not 17 is stamped with the new version, so the next save records
        // it.
        if (!HC_LIC_FILE_VERSION.contentEquals("17")) {
            properties.setProperty("version", HC_LIC_FILE_NEW_VERSION);
        }

        String productid;
		// An explicit product wins, then the file's product_id, then DEFAULT_PRODUCT; the result
		// is always validated by fixUpProductIDs.
		if (szProduct == null) {
            productid = properties.getProperty("product_id");
            if (productid == null) {
                productid = DEFAULT_PRODUCT;
            }
        } else {
            productid = szProduct;
        }
        productid = fixUpProductIDs(productid);

        // validate everything is there
        if (ValidateCheckSum(properties)) {
            // No checksum and no counts means a new file. Otherwise the file was edited, so this
            // product's counts, cores, validity and check-again are dropped with warning 105,
            // which forces a server check. The corrected file is checksummed and flushed before
            // continuing.
            String checksum = properties.getProperty("checksum");
            String count_str = properties.getProperty(productid + ".count");
            String count_str_up = properties.getProperty(productid + ".uploaded_count");
            if (checksum == null && count_str == null && count_str_up == null) {
                // new property file
                properties.remove(productid + ".check_again");  // remove any outdated garbage
            } else {
                if (!QUIET) {
                    System.out.println(Message(105));  // Warning, license properties file has been tampered
                }
                properties.remove(productid + ".check_again");  // remove any tampered variables
                properties.remove(productid + ".count");
                properties.remove(productid + ".uploaded_count");
                properties.remove(productid + ".limit_cores");
                properties.remove(productid + ".validity");
            }
            if (REPORT_ONLY) {
                CloseProperties(); // Release Locks if REPORT_ONLY
                return (ErrorMessage(515));
            }
            ComputeCheckSum(properties);
            fnf = FlushProperties(properties);
            if (fnf) {
                CloseProperties();
                return ErrorMessage(108, HC_LIC_PATH);
            }

        }
        String subscription_id;
        // Command-line or earlier values win. Values read here are cached in the DEFAULT_ fields
        // for later calls and for the GetSubId, GetEMail and GetDomain accessors, with the
        // prefixed key names as a second choice.
        if (DEFAULT_SUBSCRIBER != null) {
            subscription_id = DEFAULT_SUBSCRIBER;
        } else {
            subscription_id = DEFAULT_SUBSCRIBER = properties.getProperty("subscription_id");
        }
        if (subscription_id == null) {
            subscription_id = DEFAULT_SUBSCRIBER = properties.getProperty("elasticcobol.subscription_id");
            if (subscription_id == null) {
                CloseProperties();
                return ErrorMessage(106);  // subscription id missing
            }
        }
        String email_address;
        if (DEFAULT_EMAIL != null) {
            email_address = DEFAULT_EMAIL;
        } else {
            email_address = DEFAULT_EMAIL = properties.getProperty("email_address");
        }
        if (email_address == null) {
            email_address = DEFAULT_EMAIL = properties.getProperty("elasticcobol.email_address");
            if (email_address == null) {
                CloseProperties();
                return ErrorMessage(107); // e-mail address missing
            }
        }
        String domain;
        if (DEFAULT_DOMAIN != null) {
            domain = DEFAULT_DOMAIN;
        } else {
            domain = DEFAULT_DOMAIN = properties.getProperty("license_domain");
        }
        String check_service = DEFAULT_CHECK_SERVICE;
        if (check_service == null) {
            check_service = properties.getProperty("check_service");
        }
        if (check_service != null) {
            // the license file may override the default licensing location
            HC_LIC_CHECK_SERVICE1 = check_service;
        }

        // All usage state is kept under keys prefixed with the product id, so several products can
        // share one file.
        CHECKED_PRODUCT = productid;
        String check_again = properties.getProperty(productid + ".check_again");
        String limit_cores = properties.getProperty(productid + ".limit_cores");
        String production = properties.getProperty("production");
        String count_str = properties.getProperty(productid + ".count");
        String validity = properties.getProperty(productid + ".validity");
        String enddate = properties.getProperty(productid + ".enddate");
        String proxy = properties.getProperty("proxy");
        String request_cores = properties.getProperty(productid + ".request_cores");
        String flexible_cores = properties.getProperty(productid + ".flexible_cores");
        String grace_period = properties.getProperty(productid + ".grace_period");
        String offlineOption = properties.getProperty("offline_mode");
        String neverSaveOption = properties.getProperty("never_save");
        // never_save closes the file, releasing the lock, before NEVER_SAVE turns later saves and
        // closes into no-ops. offline_mode lets the run go ahead without the server while this MAC
        // holds a validity token.
        if (neverSaveOption != null && (neverSaveOption.compareTo("true") == 0 || neverSaveOption.compareTo("yes") == 0)) {
            CloseProperties();
            NEVER_SAVE = true;
        }
        if (offlineOption != null && (offlineOption.compareTo("true") == 0 || offlineOption.compareTo("yes") == 0)) {
            OFFLINE_MODE = true;
        }

        if (flexible_cores == null)
            flexible_cores = "";

        dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(utc);

        // Stored values are encrypted with the subscription id as key. limit_cores keeps only its
        // text before the first space, which is the core count written ahead of a date string.
        if (check_again != null) {
            check_again = simpleCrypt(check_again, subscription_id, true);
        }
        if (grace_period != null) {
            grace_period = simpleCrypt(grace_period, subscription_id, true);
        }
        if (limit_cores != null) {
            limit_cores = simpleCrypt(limit_cores, subscription_id, true);
            String str[] = limit_cores.split(" ");
            limit_cores = str[0];
            CORES = limit_cores;
        }

        // A stored proxy value comes from LicenseExport on another machine. Its mac= field
        // replaces OurMAC, and a mac field without a value becomes "unknown".
        if (proxy != null) {
            proxy = simpleCrypt(proxy, subscription_id, true);
            proxy = proxy.trim();
            String list[] = proxy.split("&");
            for (int i = 0; i < list.length; ++i) {
                String sublist[] = list[i].split("=");
                if (sublist.length > 0) {
                    if (sublist[0].equals("mac")) {
                        if (sublist.length == 2) {
                            OurMAC = sublist[1];
                        } else {
                            OurMAC = "unknown";
                        }
                    }
                }
            }
        }

        // Only the text before the first ';' is parsed as the UTC check-again date; anything
        // unparseable counts as no stored time.
        Date dt_check_again = null;
        if (check_again != null) {
            try {
                String buffer[] = check_again.split(";");
                CHECK_AGAIN = buffer[0];
                dt_check_again = sdf.parse(buffer[0]);
            } catch (Exception e) {
                dt_check_again = null;
            }
        }
        int igrace_period = 0;
        // The grace period counts only when a check-again time was stored; otherwise it stays 0.
        if (grace_period != null && dt_check_again != null) {
            try {
                igrace_period = Integer.parseInt(grace_period.trim());
            } catch (Exception e) {
                igrace_period = 0;
            }
        }


        // Without a stored time, the check-again moment becomes now, and now <= now still passes
        // the fast-path time test below.
        if (dt_check_again == null) {
            dt_check_again = dt;
        }
        // limit the grace period so that it does not run past the end date
        if (igrace_period != 0) {
            // Example: a check-again at T with a 7-day grace (604800 s) and an end date 2 days
            // after T keeps only 172800 s, so GRACE_PERIOD_DATE becomes T plus 2 days.
            igrace_period = limitGracePeriodToEnddate( enddate,  dt_check_again,  igrace_period);
            // grace period field only filled in if grace period is in effect
            GRACE_PERIOD_DATE = Calendar.getInstance();
            GRACE_PERIOD_DATE.setTime(dt_check_again);
            GRACE_PERIOD_DATE.add(Calendar.SECOND, igrace_period);
        } else {
            GRACE_PERIOD_DATE = null;
        }

        // A failed parse leaves QUEUED_COUNT at its previous value in this JVM, which may be null.
        if (count_str != null) {
            String count_str_deciphered = simpleCrypt(count_str, subscription_id, true);
            try {
                QUEUED_COUNT = Integer.parseInt(count_str_deciphered);
            } catch (NumberFormatException nfe) {
                // if this is not a number, properties are just corrupt - don't fail anything though
            }
        }

        String ret_str = "";
        // Report-only runs stop here, after the decrypted values have been copied into the static
        // report fields.
        if (REPORT_ONLY) {
            CloseProperties();
            return (Message(515));
        }

        // check if we are within flexible validity - if not, set up flag to call server
        Boolean flexible = subtract;
        // flexible starts as subtract, so a negative count always goes to the server. An empty
        // validity list also forces the server, and so does a list without this MAC unless the MAC
        // is "unknown".
        if (flexible) {
            getMacAndIP();
            Boolean found = false;
            if (validity == null || validity.equals("")) {
                flexible = false;
            } else {
                String[] list = validity.split(",");
                for (String s : list) {
                    // Each entry must be at least as long as OurMAC for this prefix test.
                    String subString = s.substring(0, OurMAC.length());
                    if (subString.equals(OurMAC)) {
                        found = true;
                        break;
                    }
                    String subString1 = s.substring(0, "".length());
                    if (subString1.equals("")) {
                        found = true;
                        OurMAC = "";
                        break;
                    }
                }
            }

            if (!found && OurMAC.compareTo("unknown") != 0)
                flexible = false; // MAC address different or not specified within flexible license - get new flexible license from server
        }

        if (dt_check_again != null && dt.compareTo(dt_check_again) <= 0 && flexible) {
            //
            // FAST PATH - license obtained & still fresh and within flexible validity
            //

            if (QUEUED_COUNT != null) {
                // The call's count is added to the queued count and, for positive counts, stored
                // encrypted and checksummed; for example, 4 queued plus 1 stores 5.
                TOTAL_COUNT = QUEUED_COUNT + count;
            } else {
                TOTAL_COUNT = count;
            }

            if (subtract) {
                count_str = String.format("", TOTAL_COUNT);
                String count_str_ciphered = simpleCrypt(count_str, subscription_id, false);
                properties.setProperty(productid + ".count", count_str_ciphered);
                QUEUED_COUNT = TOTAL_COUNT;
            }
            ComputeCheckSum(properties);
            fnf = SaveProperties(properties);
            if (fnf) {
                CloseProperties();
                return Message(108, HC_LIC_PATH);
            }
            // The core limit is applied again from the stored value. An absent one becomes an
            // empty string, which limitCores cannot parse; it returns -1 without denying the
            // license.
            if (limit_cores == null) {
                limit_cores = "";
            }
            limitCores(limit_cores);
            if (limitcoresState == 4 && !QUIET) {
                System.err.println(Message(909));
            }
            // The fast path reports success without a server call, and RC keeps its previous
            // value.
            result = new LicenseCheckResult();
            result.return_code = 0;
            result.reason = "License OK";
            licenseState = 1;
        } else {
            //
            // SLOW PATH - ask the license server
            //

            if (QUEUED_COUNT != null) {
                TOTAL_COUNT = QUEUED_COUNT + count;
            } else {
                TOTAL_COUNT = count;
            }
            if (OFFLINE_MODE && dt_check_again != null && flexible) {
                // we are in offline mode, and within flexible validity - so carry on
                RC = 9999;
            } else {
                // Codes of 999 and above, meaning error elements, unrecognized replies and
                // transport failures, retry once on the other endpoint with the same count.
                result = checkAndCount(productid, gTechnology, subscription_id, email_address, domain, HC_LIC_CHECK_SERVICE1, validity, TOTAL_COUNT, proxy, request_cores, flexible_cores);
                try {
                    RC = result.return_code;
                } catch (NumberFormatException nfe) {
                    RC = 9999;
                }
                if (RC >= 999) { // general service problem
                    result = checkAndCount(productid, gTechnology, subscription_id, email_address, domain, HC_LIC_CHECK_SERVICE2, validity, TOTAL_COUNT, proxy, request_cores, flexible_cores);
                    try {
                        RC = result.return_code;
                    } catch (NumberFormatException nfe) {
                        RC = 9999;
                    }
                }
            }
            // Any denial above code 1 while a stored grace period exists becomes 999, so the grace
            // window below decides the outcome.
            if (RC > 1 && igrace_period != 0) {
                // general failure - activate grace period, if any
                // leave everything as it were
                RC = 999;
                result.graceperiod = igrace_period;
            }
            // A license type in the reply replaces the stored technology, which also changes the
            // message wording below.
            if (result.licensetype != "") {
                properties.setProperty("elasticcobol.technology", result.licensetype);
                gTechnology = result.licensetype;
            }

            // A grant needs a code of 0 or 1 and a non-empty checkagain. Everything the server
            // returned is then stored: end date, grace period, check-again, core limit with a date
            // appended, a reset count, the uploaded total and the new validity list.
            if (RC <= 1 && result.checkagain.compareTo("") != 0) { // License OK
                String xx;
                enddate = result.enddate;
                if (enddate != "")
                    properties.setProperty(productid + ".enddate", enddate);
                xx = simpleCrypt(Integer.toString(result.graceperiod), subscription_id, false);
                properties.setProperty(productid + ".grace_period", xx);
                // Example: a checkagain of 3600 puts the next check one hour after dt.
                long checkAgainMillis = dt.getTime();

                try {
                    checkAgainMillis = checkAgainMillis
                            + 1000L * Long.parseLong(result.checkagain);
                } catch (NumberFormatException nfe) {
                    checkAgainMillis = checkAgainMillis + 300000; // check back in 5 minutes
                }
                Date da = new Date(checkAgainMillis);
                CHECK_AGAIN = sdf.format(da);
                setCheckAgain(properties, productid, subscription_id, da);
                xx = "" + da.toString();
                xx = simpleCrypt(Integer.toString(result.corelimit) + xx, subscription_id, false);
                properties.setProperty(productid + ".limit_cores", xx);
                // The queued count has just been reported, so it is reset, and the reported total
                // is kept as uploaded_count, which LicenseImport subtracts when merging.
                QUEUED_COUNT = 0;
                xx = simpleCrypt("", subscription_id, false);
                properties.setProperty(productid + ".count", xx);
                String c2 = String.format("", TOTAL_COUNT);
                xx = simpleCrypt(c2, subscription_id, false);
                properties.setProperty(productid + ".uploaded_count", xx);
                properties.setProperty(productid + ".validity", result.validity);
                if (domain != null) {
                    properties.setProperty("license_domain", domain);
                }
                if (production != null && production.contentEquals("yes")) {
                    properties.setProperty("production", production);
                }
                properties.setProperty("product_id", productid);
                ComputeCheckSum(properties);
                fnf = SaveProperties(properties);
                if (fnf) {
                    CloseProperties();
                    return Message(108, HC_LIC_PATH);
                }
                licenseState = 1;
            } else {
                // Use the end date returned by the license server, if any; otherwise retain the earlier one.
                if (result != null && result.enddate != "") {
                    enddate = result.enddate;
                }

                // On a service failure, the run is still allowed while now is before the stored
                // check-again plus grace. For example, a check-again at T and a grace of 86400 s
                // allow runs until T plus one day, and ret_str receives the remaining time for the
                // message.
                if (RC >= 999 && dt_check_again != null && igrace_period != 0) {


                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dt_check_again);
                    cal.add(Calendar.SECOND, igrace_period);
                    Date dt1 = cal.getTime();
                    if (dt.compareTo(dt1) < 0) {
                        ret_str = formatGracePeriod(cal);
                        if (limit_cores == null) {
                            limit_cores = "";
                        }
                        limitCores(limit_cores);
                        if (limitcoresState == 4 && !QUIET) {
                            System.err.println(Message(909));
                        }
                        licenseState = 1;  // grace time - it's ok.
                        // A return_code of 0 makes the final return an empty string, so the caller
                        // runs during grace.
                        result.return_code = 0;
                    } else {
                        licenseState = 2;
                        // Grace time past - it's not good.
                    }
                } else {
                    licenseState = 2;
                    // grace time not in effect - it's not good anymore.
                }
            }

        }

        // The end date from the file or the reply is stored even when the check was denied.
        if (enddate != "" && enddate != null) {
            properties.setProperty(productid + ".enddate", enddate);
        }

        // Empty or free technology, or the non-commercial product id, builds the non-commercial
        // text once per JVM. Code 10 shows the expiry date, a grace period adds its remaining
        // time, and any reason other than "License OK" is appended after message 407.
        if ((gTechnology.contentEquals("") || gTechnology.contentEquals("free") || productid.contentEquals(hcecbleditornc))
                && !doneNCDialog) {   // Dialog Message non-commercial
            doneNCDialog = true;
            if (result.return_code == 10) { // subscription expired
                LastLicenseMessage = Message(409,result.enddate);
            } else {
                String daysLeftString = calculateDaysLeftMessage(enddate, utc);
                String gracePeriodString = formatGracePeriodMessage(ret_str, OFFLINE_MODE);
                if (gracePeriodString == "") {
                    LastLicenseMessage = Message(401) + daysLeftString;
                    if (result != null && result.reason != "License OK")
                        LastLicenseMessage = LastLicenseMessage + " " + Message(4041);
                    else
                        LastLicenseMessage = LastLicenseMessage + ".";
                } else {
                    LastLicenseMessage = Message(401) + daysLeftString + " " + gracePeriodString;
                }
                if (result != null && result.reason != "License OK") {
                    LastLicenseMessage = LastLicenseMessage + Message(407) + result.reason;
                }
            }
            LastLicenseMessageTitle = "Elastic COBOL Non Commercial License";

        } else if (productid.contentEquals("") || productid.contentEquals("") || gTechnology.contentEquals("") || gTechnology.contentEquals("free")) {
            // The following branches cover the listed products or free technology, grace or
            // offline warnings, and plain server reasons, each built from the same helper
            // messages.
            String daysLeftString = calculateDaysLeftMessage(enddate, utc);
            String gracePeriodString = formatGracePeriodMessage(ret_str, OFFLINE_MODE);
            if (gracePeriodString == "") {
                LastLicenseMessage = Message(401) + daysLeftString;
                if (result != null && result.reason != "License OK")
                    LastLicenseMessage = LastLicenseMessage + " " + Message(4041);
                else
                    LastLicenseMessage = LastLicenseMessage + ".";
            } else {
                LastLicenseMessage = Message(401) + daysLeftString + " " + gracePeriodString;
            }
            if (result != null && result.reason != "License OK")
                LastLicenseMessage = LastLicenseMessage + Message(407) + result.reason;
        } else if (ret_str != "") {
            if (OFFLINE_MODE) {
                if (!QUIET) {
                    LastLicenseMessage = Message(405, ret_str);
                    LastLicenseMessageTitle = "License Warning";
                }
            } else {
                if (!QUIET) {
                    String daysLeftString = calculateDaysLeftMessage(enddate, utc);
                    String gracePeriodString = formatGracePeriodMessage(ret_str, OFFLINE_MODE);
                    if (gracePeriodString != "") {
                        LastLicenseMessage = daysLeftString + " " + gracePeriodString + Message(407) + result.reason;
                    } else {
                        LastLicenseMessage = daysLeftString + Message(407) + result.reason;
                    }
                    LastLicenseMessageTitle = "License Warning";
                }

            }
        } else if (result.reason.compareTo("License OK") != 0) {
            String daysLeftString = calculateDaysLeftMessage(enddate, utc);
            LastLicenseMessage = daysLeftString + " " + Message(4041) + Message(407) + result.reason;
        } else
            LastLicenseMessage = result.reason;


        // The file is checksummed and saved once more so that the end date and technology reach
        // disk, and is then closed.
        ComputeCheckSum(properties);
        fnf = SaveProperties(properties);
        if (fnf) {
            CloseProperties();
            return Message(108, HC_LIC_PATH);
        }
        CloseProperties();
        // An empty string means allowed, and any nonzero code returns the composed message. A
        // granted run whose message is not exactly "License OK" also prints that message to
        // standard error.
        if (result == null || result.return_code != 0) {
            return LastLicenseMessage;
        } else {
            if (LastLicenseMessage.compareTo("License OK") != 0)
                System.err.println(LastLicenseMessage);
            return ("");
        }


    }

    /**
     * Parses java.specification.version as a double and compares it with
     * LAST_SUPPORTED_JDK_VERSION (1.8): "1.8" passes, while "11" or "17" (11.0, 17.0) fail. main
     * only prints a warning when this returns false.
     */
    synchronized public static boolean isJDKSupported() {
        if (Double.parseDouble(System.getProperty("java.specification.version")) > LAST_SUPPORTED_JDK_VERSION) {
            return false;
        }
        return true;
    }

    /**
     * Builds an error text from message 401 (only for empty or free technology), then message 408,
     * the numbered message with its arguments, and message 801.
     */
    private static String ErrorMessage(int messageNumber, Object... addendums) {

        String leadString = "";
        if (gTechnology.equals("") || gTechnology.equals("free"))
            leadString = leadString + Message(401);
        leadString = leadString + Message(408);
        String errorString = leadString + Message(messageNumber, addendums);
        errorString = errorString + Message(801) ;
        return errorString;
    }

    /**
     * Returns grace in seconds, shortened so that checkAgain plus grace does not pass enddate. For
     * example, a grace of 10 days with the end 3 days after checkAgain returns 259200. A null or
     * unparseable end date returns grace unchanged. The end date is parsed as UTC with the pattern
     * yyyy-MM-dd hh:mm:ss.
     */
    private static int limitGracePeriodToEnddate(String enddate, Date checkAgain, int grace) {
        if (enddate != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date endDate = sdf.parse(enddate);
                Calendar relGrace = Calendar.getInstance();
                relGrace.setTime(checkAgain);

                Integer gracePeriodInSeconds = grace;

                relGrace.add(Calendar.SECOND, gracePeriodInSeconds);
                //Get the updated date
                Date grace_period_date = relGrace.getTime();
                if (grace_period_date.getTime()>endDate.getTime()) {

                    // grace days would go past enddate. limit!
                    long time_remaining = endDate.getTime()-checkAgain.getTime();
                    // so retain grace just up to enddate date
                    grace = (int) TimeUnit.SECONDS.convert(time_remaining,
                            TimeUnit.MILLISECONDS);
                }
            } catch (NumberFormatException nfe) {
            } catch (java.text.ParseException pe) {

            }
        }
        return grace;
    }


    /**
     * Returns message 405 (offline) or 404 with the remaining grace text and a newline, or an
     * empty string when there is no grace text.
     */
    private static String formatGracePeriodMessage(String ret_str, boolean offline) {
        String gracePeriodString = "";
        if (ret_str != "") {
            if (offline) {
                gracePeriodString = Message(405, ret_str) + "\n";
            } else {
                gracePeriodString = Message(404, ret_str) + "\n";
            }
        }
        return gracePeriodString;
    }

    /**
     * Chooses the end-date wording from the time left until enddate, parsed as UTC; an unparseable
     * date counts as now. Under 30 days with more than 48 hours left gives message 403 with the
     * day count (10 days left gives 10). No time left gives 4033, up to 48 hours gives 4031 with
     * the hours, and 30 days or more gives 402. A denied licenseState always yields 4033.
     */
    private static String calculateDaysLeftMessage(String enddate, TimeZone utc) {
        String mess = "";
        Date dt= null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(utc);
        try {

            dt = sdf.parse(enddate);
        } catch (Exception e) {
            dt = new Date();
        }
        Date today_date = new Date();
        long diffInMillies = dt.getTime() - today_date.getTime();
        long diff_days = diffInMillies / (24 * 60 * 60 * 1000);
        long hours = TimeUnit.HOURS.convert(diffInMillies, TimeUnit.MILLISECONDS);

        if (diff_days < 30 & hours > 48) {
            mess = Message(403,diff_days);
        } else if (hours <= 0) {
            mess = Message(4033);
        } else if (hours <= 48) {
            mess = Message(4031,hours);
        } else if (hours <= 1) {
            mess = Message(4032);
        } else if (hours <= 48) {
            mess = Message(4031,hours);
        } else {
            mess = Message(402);
        }
        if (licenseState ==2) {
            mess=Message(4033);
        }
        return (mess);

    }


    /**
     * Expresses the time left until cal as a count of the largest fitting unit: days when more
     * than 48 hours remain, otherwise hours, then minutes, then seconds. For example, 3 days 5
     * hours shows 3, 30 hours shows 30, and 45 minutes shows 45. A further suffix is appended when
     * the number is above 1.
     */
    private static String formatGracePeriod(Calendar cal) {
        String linestring = "";

        Calendar today = Calendar.getInstance();
        long diff = cal.getTime().getTime() - today.getTime().getTime();
        long diff_days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
        long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        long shownumber = 0;
        linestring = "" ;

        if (diff_days != 0 & hours > 48) {
            shownumber = diff_days;
            linestring = linestring + "";
        } else if (hours != 0) {
            shownumber = hours;
            linestring = linestring + "";
        } else if (minutes != 0) {
            shownumber = minutes;
            linestring = linestring + "";
        } else {
            shownumber = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
            linestring = linestring + "";
        }
        if (shownumber > 1) {
            linestring = linestring + "";
        }
        String ret_str = Long.toString(shownumber) + linestring;
        return (ret_str);
    }



    /**
     * Stores the check-again value encrypted under the product's key, combining the formatted
     * CHECK_AGAIN date with the epoch seconds of da; CHECK_AGAIN must already hold the formatted
     * form of da. LicenseCheck reads back only the part before the first ';'.
     */
    private static void setCheckAgain(Properties properties, String productid, String subscription_id, Date da) {
        String xx = "";
        xx = xx + CHECK_AGAIN + "";
        xx = xx + String.format("", da.getTime() / 1000);


        String xxx = simpleCrypt(xx, subscription_id, false);
        properties.setProperty(productid + ".check_again", xxx);
    }

    /**
     * Copies the current license file to szPath with this machine's identity added as an encrypted
     * proxy value, and returns an empty string on success or a message. A LicenseCheck that loads
     * the exported file sends the stored identity instead of its own, and LicenseImport accepts
     * the file back only on the machine whose MAC it holds. The license file's own name or path is
     * refused.
     */
    public static String LicenseExport(String szPath) {

        boolean fnf;
        if (szPath.equalsIgnoreCase(HC_LIC_PROPERTIES1) || szPath.equalsIgnoreCase(HC_LIC_PATH)) {
            return Message(201);
        } else {
            File f = new File(szPath);
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException ex) {
                    return Message(202, szPath);
                }
            }
        }
        // open property file
        Properties properties = new Properties();
        fnf = OpenProperties(properties);
        if (fnf) {
            CloseProperties();
            return Message(203, HC_LIC_PROPERTIES1);
        }
        fnf = ValidateCheckSum(properties);
        if (fnf) {
            CloseProperties();
            return Message(204);
        }
        String subscription_id = properties.getProperty("subscription_id");
        if (subscription_id == null) {
            subscription_id = properties.getProperty("elasticcobol.subscription_id");
        }
        if (subscription_id == null) {
            CloseProperties();
            return Message(206); // subscription id missing
        }

        // The proxy value is the getMacAndIP fragment, encrypted with the subscription id.
        properties.setProperty("proxy", simpleCrypt(getMacAndIP(), subscription_id, false));
        ComputeCheckSum(properties);
        // From here on, the shared handle fields point at szPath, so SaveProperties writes the
        // export file.
        fnf = CreateProperties(szPath);
        fnf = SaveProperties(properties);
        if (fnf) {
            CloseProperties();
            return Message(207, szPath);
        }
        CloseProperties();
        return "";
    }

    /**
     * Merges a license file at szPath back into the local one. Unreported counts are combined as
     * the local count plus the imported count minus the imported uploaded_count; for example, 5, 7
     * and 3 store 9. Uploaded counts and the proxy are dropped, and the proxy's MAC must equal
     * this machine's (otherwise message 309). Identical checksums stop the merge with message 310,
     * and every other key is copied over. The merged set is checksummed and written to the local
     * path.
     */
    public static String LicenseImport(String szProduct, String szPath) {
        boolean fnf;
        if (szPath.equalsIgnoreCase(HC_LIC_PROPERTIES1) || szPath.equalsIgnoreCase(HC_LIC_PATH)) {
            return Message(301);
        } else {
            File f = new File(szPath);
            if (!f.exists()) {
                return Message(302, szPath);
            }
        }
        // open property file
        Properties properties = new Properties();
        fnf = OpenProperties(properties);
        if (fnf) {
            HC_LIC_PATH = System.getProperty("user.home") + File.separator + HC_LIC_PROPERTIES1;
            File f = new File(HC_LIC_PATH);
            try {
                f.createNewFile();
            } catch (IOException ex) {
                CloseProperties();
                return Message(303, HC_LIC_PATH);
            }
        }
        // validate file again
        fnf = ValidateCheckSum(properties);
        if (fnf) {
            CloseProperties();
            return Message(105);
        }
        String homePath = HC_LIC_PATH;
        // temp open properties 1 to merge properties
        CloseProperties();
        // Setting the license-file property makes OpenProperties look only at szPath; the property
        // is cleared after a successful open.
        System.setProperty("heirloom.licensefile", szPath);
        Properties tempProperties = new Properties();
        fnf = OpenProperties(tempProperties);
        if (fnf) {
            CloseProperties();
            return Message(306, szPath);
        }
        System.clearProperty("heirloom.licensefile");
        // validate file again
        fnf = ValidateCheckSum(tempProperties);
        // An import without a checksum is still accepted, with warning 305 when it holds more than
        // four keys; a wrong checksum is refused with message 304.
        if (fnf) {
            if (tempProperties.getProperty("checksum") != null) {
                CloseProperties();
                return Message(304);
            } else {
                if (tempProperties.keySet().size() > 4 && !QUIET) {
                    System.out.println(Message(305));
                }
            }
        }
        if (szProduct == null) {
            szProduct = tempProperties.getProperty("product_id");
        }
        if (szProduct == null) {
            szProduct = properties.getProperty("product_id");
        }
        if (szProduct == null) {
            CloseProperties();
            return Message(307); // product id missing
        }
        String subscription_id = tempProperties.getProperty("subscription_id");
        if (subscription_id == null) {
            subscription_id = properties.getProperty("subscription_id");
        }
        if (subscription_id == null) {
            subscription_id = tempProperties.getProperty("elasticcobol.subscription_id");
        }
        if (subscription_id == null) {
            subscription_id = properties.getProperty("elasticcobol.subscription_id");
        }
        if (subscription_id == null) {
            CloseProperties();
            return Message(308); // subscription id missing
        }

        Enumeration<?> pn = tempProperties.propertyNames();
        while (pn.hasMoreElements()) {
            String pname = (String) pn.nextElement();
            // merge count
            String pspls[] = pname.split("\\.");

            // The key's last dot-separated part picks the rule; for counts, the first part names
            // the product whose uploaded_count is subtracted.
            if (pspls[pspls.length - 1].equals("count")) {
                String value1 = properties.getProperty(pname);
                Integer count1 = 0;
                if (value1 != null) {
                    try {
                        count1 = Integer.parseInt(simpleCrypt(value1, subscription_id, true));
                    } catch (NumberFormatException nfe) {
                        count1 = 0;
                    }
                }
                String value2 = tempProperties.getProperty(pname);
                Integer count2 = 0;
                if (value2 != null) {
                    try {
                        count2 = Integer.parseInt(simpleCrypt(value2, subscription_id, true));
                    } catch (NumberFormatException nfe) {
                        count2 = 0;
                    }
                }
                String value3 = tempProperties.getProperty(pspls[0] + ".uploaded_count");
                Integer count3 = 0;
                if (value3 != null) {
                    try {
                        count3 = Integer.parseInt(simpleCrypt(value3, subscription_id, true));
                    } catch (NumberFormatException nfe) {
                        count3 = 0;
                    }
                }
                // add up non uploaded accounting events
                properties.setProperty(pname, simpleCrypt(String.format("", count1 + count2 - count3), subscription_id, false));
                continue;
            } else if (pspls[pspls.length - 1].equals("uploaded_count")) { // throw away uploaded count
                properties.remove(pname);
                continue;
            } else if (pspls[pspls.length - 1].equals("proxy")) { // proxy must come from this machine; then drop it
                String mergeProxy = tempProperties.getProperty(pname);
                mergeProxy = simpleCrypt(mergeProxy, subscription_id, true);
                String[] merge = mergeProxy.split("&");
                // Fields are compared by position, so the imported fragment must list its fields
                // in the same order that getMacAndIP returns them.
                mergeProxy = getMacAndIP();
                String[] ours = mergeProxy.split("&");
                for (int i = 0; i < ours.length; ++i) {
                    String[] oneours = ours[i].split("=");
                    String[] onemerge = merge[i].split("=");
                    if (oneours.length == 2 && onemerge.length == 2) {
                        if (oneours[0].equals("mac")) {
                            if (!oneours[1].equals(onemerge[1])) {
                                CloseProperties();
                                return Message(309);
                            }
                        }
                    }
                }
                properties.remove(pname);
                continue;
            } else if (pname.equals("checksum")) {
                String value1 = properties.getProperty(pname);
                String value2 = tempProperties.getProperty(pname);
                if (value2.equals(value1)) {
                    CloseProperties();
                    return Message(310);
                } else {
                    // we merged so now there is a recalc coming
                    properties.remove(pname);
                    continue;
                }
            } else {
                properties.setProperty(pname, tempProperties.getProperty(pname));
            }
        }


        ComputeCheckSum(properties);


        // homePath was saved before the handles were closed, and the merged file is written there
        // under a new lock.
        fnf = CreateProperties(homePath);
        fnf = SaveProperties(properties);
        if (fnf) {
            String ret_str = Message(311, HC_LIC_PATH);
            CloseProperties();
            return ret_str;
        }
        CloseProperties();
        return "";
    }

    public static int LastLicenseCheck() {
        return (licenseState);
    }

    public static String LastLicenseMessage() {
        return (LastLicenseMessage);
    }
    public static String LastLicenseMessageTitle() {
        return (LastLicenseMessageTitle);
    }

    public static String GetSubId() {
        return (DEFAULT_SUBSCRIBER);
    }

    public static String GetEMail() {
        return (DEFAULT_EMAIL);
    }

    public static String GetDomain() {
        return (DEFAULT_DOMAIN);
    }

    public static String GetProduct() {
        return (DEFAULT_PRODUCT);
    }

    /**
     * Message texts loaded once from a locale-specific resource; left null when no resource
     * exists, so each call retries the lookup.
     */
    public static Properties Messages = null;


    /**
     * When the second argument is an Integer, Java picks the overload with submsgNum because it is
     * more specific; other types, such as long or String, come here with no sub-message.
     */
    public static String Message(Integer msgNum, Object... Addendums) {
        return(Message(msgNum, null, Addendums));
    }
    /**
     * Looks up message msgNum in the properties resource for the default locale, falling back to
     * the en_US resource. When neither exists, built-in English covers a few codes under the
     * HCI901E prefix. The text is a format string filled with the addenda. With submsgNum, a
     * sub-message is formatted from the addenda, inserted together with the sub-number, and
     * followed by a suffix line. Most paths also store the result in LastLicenseMessage.
     */
    public static String Message(Integer msgNum, Integer submsgNum, Object... detailAddendums) {
        
        String msg = null;
        String submsg = null;
        String a;
        
        if (msgNum==null)
            return "";
        // Load the message file
        if (Messages == null) {                 // Load correct message file
            Locale locale = Locale.getDefault();
            // Resource names follow language_COUNTRY; for example, German as used in Germany looks
            // for HCILicensing_de_DE.properties.
            String lstr = locale.getLanguage() + "_" + locale.getCountry();
            
            Messages = new Properties();
            InputStream in;
            try {
                in = com.welbenex.ecc.HCILicensing.class.getResourceAsStream("HCILicensing_" + lstr + ".properties");
                //If the language specific localized messages HCILicensing_xx_XX.properties file is missing , use English instead
                if (in==null) {
                    in = com.welbenex.ecc.HCILicensing.class.getResourceAsStream( "HCILicensing_en_US.properties");
                }
            } catch (java.lang.IndexOutOfBoundsException e2) {
                in = null;
            } catch (Exception e) {
                in = null;
            }
            
            
            if (in==null) {   // English
                // %03d pads short numbers, so 5 gives HCI005 while 4031 stays HCI4031.
                String ret_str = (String.format("HCI901E License error HCI%03d", msgNum));  // Can't find any message file
                switch (msgNum) {
                    // Standard response
                    case 101:
                        ret_str = ret_str + (" License Error -- Product code not specified");  // empty product
                        break;
                    case 102:
                    case 103:
                        ret_str = ret_str + (" License Error -- Unable to locate the licensing properties file containing your subscription information and cannot create a new one");
                        break;
                    case 105:
                        ret_str = ret_str + (" License Error -- License properties file has been tampered");
                        break;
                    case 106:
                        ret_str = ret_str + (" License Error -- Customer subscription ID not specified");
                        break;
                    case 107:
                        ret_str = ret_str + (" License Error -- E-mail address not specified");
                        break;
                    case 108:
                        ret_str = ret_str + (" License Error -- Unable to write license properties file");
                        break;
                    case 109:
                        ret_str = ret_str + (" License Error -- Corrupted transaction count within license properties file");
                        break;

                        
                }
                // Resetting Messages makes the next call look for the resource again.
                Messages = null;        //  Force re-try
                LastLicenseMessage = ret_str;
                return(ret_str);
            }
            
            try {
                Messages.load(in);
                in.close();
                
            } catch (java.io.IOException e) {
                Messages = null;
                return(LastLicenseMessage = (String.format("HCI901E License error HCI%03d", msgNum)));  // Failed to load messages for error
            }
        }
        String mhex = String.format("",msgNum);
        // GUI callers try a variant key first and fall back to the plain key.
        if (gGuiCaller) msg = Messages.getProperty(mhex + "");
        if (msg==null) msg = Messages.getProperty(mhex);
        if (msg==null) {
            return(LastLicenseMessage = (String.format("HCI901E License error HCI%03d", msgNum)));  // Missing message for error
        }
        if ( submsgNum == null ) {      // No sub message?
            if (msg.indexOf("") != -1) {
                return(String.format(msg, detailAddendums));
            }
            return(LastLicenseMessage = (String.format(msg, detailAddendums)));
        }
        // There's a specific message for this submessage
        String mhex2 = String.format("",msgNum, submsgNum);
        if (gGuiCaller) submsg = Messages.getProperty(mhex2 + "");
        if (submsg==null) submsg = Messages.getProperty(mhex2);
        // A missing sub-message still formats the main message, with a diagnostic naming the
        // sub-key and the addenda in place of the detail.
        if (submsg==null) {
            return(LastLicenseMessage = (String.format(msg, submsgNum,
                    "Unable to load localized error message " + mhex2 + "\nParameters are:" + Arrays.toString(detailAddendums))));
        }
        String detail = String.format(submsg, detailAddendums);
        if (gGuiCaller)
            a = Messages.getProperty("");
        else
            a = Messages.getProperty("");
        String suffix = String.format(a, submsgNum);
        return(LastLicenseMessage = (String.format(msg, submsgNum, detail) + "\n" + suffix));  // Return result
    }  // End Message


    /**
     * Command-line front end. Options set the DEFAULT_ fields, the file name, a forced MAC, the
     * count, the endpoints, the quiet and test modes, and the export or import files. main then
     * runs LicenseCheck, LicenseExport and LicenseImport as requested, prints a report in check
     * mode, and exits with RC.
     */
    public static void main(String[] argv) {
        int exitcode = 999;

        boolean next_property_file = false;
        boolean next_mac = false;
        boolean next_count = false;
        boolean next_check_service = false;
        boolean next_subscription = false;
        boolean next_email = false;
        boolean next_domain = false;
        boolean next_product = false;
        boolean next_export = false;
        boolean next_import = false;
        String importFilename = null;
        String exportFilename = null;
        boolean quiet = QUIET;
        boolean showtest = false;
        boolean Check = false;
        boolean skipCheck = false;
        boolean testOption = false;
        Integer count = 1;


        // Each option word arms a next_ flag, so the following argument becomes that option's
        // value; an argument that matches nothing prints help messages 0 to 31 and exits.
        for (String argk : argv) {
            if (argk.equals("")) {                 //  license properties file
                next_property_file = true;
            } else if (next_property_file) {
                next_property_file = false;
                HC_LIC_PROPERTIES1 = argk;
            } else if (argk.equals("")) {          //  MAC override
                next_mac = true;
            } else if (next_mac) {
                next_mac = false;
                HC_FORCE_MAC = argk;
            } else if (argk.equals("")) {          //  count
                next_count = true;
            } else if (next_count) {
                next_count = false;
                try {
                    // Negative or non-numeric counts become 1, while a count of 0 is kept.
                    count = Integer.parseInt(argk);
                    if (count < 0)
                        count = 1;
                } catch (NumberFormatException nfe) {
                    count = 1;
                }
            } else if (argk.equals("")) {          //  Alternate Licensing Server
                next_check_service = true;
            } else if (next_check_service) {
                next_check_service = false;
                // An endpoint given here replaces both services and also wins over the file's
                // check_service.
                DEFAULT_CHECK_SERVICE = argk;
                HC_LIC_CHECK_SERVICE2 = argk;
                HC_LIC_CHECK_SERVICE1 = argk;
            } else if (argk.equals("")) {          //  Licensing server subscription id
                next_subscription = true;
            } else if (next_subscription) {
                next_subscription = false;
                DEFAULT_SUBSCRIBER = argk;
            } else if (argk.equals("")) {          //  Licensing server associated email
                next_email = true;
            } else if (next_email) {
                next_email = false;
                DEFAULT_EMAIL = argk;
            } else if (argk.equals("")) {          //  domain
                next_domain = true;
            } else if (next_domain) {
                next_domain = false;
                DEFAULT_DOMAIN = argk;
            } else if (argk.equals("")) {          //  product
                next_product = true;
            } else if (next_product) {
                next_product = false;
                DEFAULT_PRODUCT = argk;
            } else if (argk.equals("")) {          //  Don't display
                quiet = true;
            } else if (argk.equals("")) {          //  export
                next_export = true;
            } else if (next_export) {
                next_export = false;
                exportFilename = argk;
            } else if (argk.equals("")) {          //  import
                next_import = true;
            } else if (next_import) {
                next_import = false;
                importFilename = argk;
            } else if (argk.equals("")) {          //  Run tests
                Check = true;
            } else if (argk.equals("-test")) {
                Check = true;
                testOption = true;
            } else if (argk.equals("")) {
                showtest = true;
                Check = true;
            } else {
                for (int i = 0; i < 32; ++i) {
                    if (i == 11) {
                        if (!QUIET)
                            System.out.println(Message(i, HC_LIC_PROPERTIES1));
                    } else if (i == 13) {
                        if (!QUIET)
                            System.out.println(Message(i, HC_LIC_CHECK_SERVICE1));
                    } else {
                        if (!QUIET)
                            System.out.println(Message(i));
                    }
                }
                if (argk.equals("")) {
                    exitcode = 0;
                }
                System.exit(exitcode);
            }
        }

        // The header comment for saved files is localized before any file is written.
        DEFAULT_COMMENTS = Message(701);

        // In show-test mode, a count of 0 skips the check with message 601 and exit code 999; any
        // other count is negated so that LicenseCheck always asks the server.
        if (showtest) {
            if (count == 0) {
                if (!QUIET) System.out.println(Message(601));
                skipCheck = true;   //  Don't perform regular check, no product count
                showtest = false;
                RC = 999;
            } else {
                count = -count;
            }
        }

        if (exportFilename != null || importFilename != null) {
            skipCheck = true;
            showtest = false;
        }

        if (Check) {
            if (!QUIET) System.out.println(Message(1));
            if (!QUIET) System.out.println(Message(2));
            if (!QUIET) System.out.println(Message(3));
            // A plain check with count 1 and no test option only reports the stored state, without
            // contacting the server.
            if (!showtest && count == 1 && !testOption) REPORT_ONLY = true;   //  Report only if no test
        }

        if (!isJDKSupported()) {
            System.out.println("Java version " + System.getProperty("java.specification.version")
                    + " is not supported. Ecobol plugin currently supports Java version 8 (1.8) only!");
        }

        // The check runs unless an export, an import or a zero test count has set skipCheck.
        if (!skipCheck || showtest) {
            String error_string = LicenseCheck(DEFAULT_PRODUCT, count, false);  // Run check
            if (error_string.isEmpty()) {
                if (!quiet) System.out.println(Message(501));
                // RC 1 is a grant that also prints notice 517.
                if (RC == 1 && !quiet) System.out.println(Message(517));
            } else {     // LicenseCheck rc not zero
                if (!quiet) System.out.println(Message(502, error_string));
            }
        }

        if (exportFilename != null) {
            String error_string = LicenseExport(exportFilename);
            if (error_string.isEmpty()) {
                if (!quiet) System.out.println(Message(503));
                RC = 0;
            } else {
                if (!quiet) System.out.println(Message(504, error_string));  // LicenseExport error
                RC = 100;
            }
        }

        if (importFilename != null) {
            String error_string1 = LicenseImport(DEFAULT_PRODUCT, importFilename);
            if (error_string1.isEmpty()) {
                if (!quiet) System.out.println(Message(505));
                RC = 0;
            } else {
                if (!quiet) System.out.println(Message(506, error_string1));  //  LicenseImport error
                RC = 100;
            }
        }

        if (Check) {
            if (HC_SAVED_LIC_PATH != null && !QUIET)
                System.out.println(Message(507, HC_SAVED_LIC_PATH));
            if (CHECKED_PRODUCT != null && !QUIET)
                System.out.println(Message(508, CHECKED_PRODUCT));
            if (CORES != null && !QUIET)
                System.out.println(Message(5081, CORES));
            // The report compares the stored check-again time with now: message 509 while it is
            // still ahead, and 512 once it has passed.
            if (CHECK_AGAIN != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt5;
                try {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dt5 = sdf.parse(CHECK_AGAIN);
                    Date today_date5 = new Date();
                    long diffInMillies5 = (dt5.getTime() - today_date5.getTime()) / 1000;
                    if (diffInMillies5 > 0) {
                        if (!QUIET) System.out.println(Message(509, CHECK_AGAIN.replace('T', ' ')));
                    } else {
                        diffInMillies5 = -diffInMillies5;
                        if (!QUIET) System.out.println(Message(512, CHECK_AGAIN.replace('T', ' ')));
                    }
                } catch (java.text.ParseException pe) {
                }
            }

            if (QUEUED_COUNT != null && !QUIET) {
                System.out.println(Message(511, QUEUED_COUNT));  //  queued transactions
            }

            if (GRACE_PERIOD_DATE != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt4 = new Date(GRACE_PERIOD_DATE.getTimeInMillis());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (!QUIET) System.out.println(Message(5101, sdf.format(dt4.getTime())));  //   Grace period expires
            }

            if (OFFLINE_MODE & !QUIET) System.out.println(Message(518));  //    offline mode is active
            if (NEVER_SAVE & !QUIET) System.out.println(Message(519));  //   never save is active
        }

        // The exit status is RC: the server's code after a check, 0 after the fast path or a
        // report, 999 during grace, and 100 for a failed export or import.
        System.exit(RC);
    }

}
