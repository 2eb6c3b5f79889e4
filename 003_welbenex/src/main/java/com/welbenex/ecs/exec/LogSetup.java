/*
 * Configures the shared "com.welbenex" java.util.logging logger once for the process. When the
 * global parameter LOG is present, the static block works out a level from LOG and LOGLEVEL and
 * calls setup with LOGDIR. setup checks the directory, ending the process when it is missing or
 * not a directory, sets the level, detaches parent handlers, attaches a rotating file handler and
 * a console handler, and only then marks the setup done. A later call after a successful setup
 * returns at once.
 */
package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSetup
{
    private static final String PGM = "LogSetup";
    
    public static final String LOG_NAME = "com.welbenex";
    public static final Logger LOGGER = Logger.getLogger(LOG_NAME);
    
    /**
     * Holds the directory last given to setup or setLogpath.
     */
    private static String logpath = ".";  // current default location.
    
    /**
     * Set only once both handlers are attached, so after an IOException a later call tries again.
     */
    private static boolean IS_LOG_SETUP = false;

    /**
     * Static initializers run in textual order, so this field is read before the static block
     * below uses it.
     */
    private static final String logRuntimeParm =
            RuntimeEnvironment.getGlobalParameter("LOG");
    public static final boolean IS_LOGGING =
            (logRuntimeParm != null);
    /**
     * True only when LOG is "info" in any letter case.
     */
    public static final boolean IS_LOGGING_INFO =
            "info".equalsIgnoreCase(logRuntimeParm);
    static
    {
        if (logRuntimeParm != null) {
          String logDir = RuntimeEnvironment.getGlobalParameter("LOGDIR");
          String logLevel = RuntimeEnvironment.getGlobalParameter("LOGLEVEL");
          // LOGLEVEL wins when set. Otherwise LOG=true gives ALL, LOG=false gives SEVERE, and any
          // other value is used as a level name, so LOG=fine gives FINE.
          if (logLevel == null) {
              if ("true".equalsIgnoreCase(logRuntimeParm)) {
                  logLevel = "ALL";
              } else if ("false".equalsIgnoreCase(logRuntimeParm)) {
                  logLevel = "SEVERE";
              } else {
                  logLevel = logRuntimeParm.toUpperCase();
              }
          }
          LogSetup.setup(logDir, logLevel);
      }
    }


    public static void setup() {
        setup(null, null);
    }

    public static void setup(String logDir) {
        setup(logDir, null);
    }

    public static void setup(String logDir, String logLevel)
    {
        final String func = "LogSetup.setup(s): ";

        /**
         * Check if the log has already been setup.
         */
        if (IS_LOG_SETUP)
        {
            return;
        }
        
        if (logDir == null) {
            logDir = ".";
        }
        logDir = logDir.trim();
        
        if ("".equals(logDir) || " ".equals(logDir))
        {
            System.out.println(func + "directory of log file cannot be blank. logDir=" + logDir + ".");
            // no exit
        }
        
        logpath = logDir;
        File dir = null;
        
        try
        {
            dir = new File(logpath);
            if (! dir.exists())
            {
                System.out.println(func + "directory does not exist. Its full name is "+dir.getAbsolutePath());
                // The exit codes separate the two failures: 1 for a missing path, 2 for a path
                // that is a file.
                System.exit(1);
            }
            if (! dir.isDirectory())
            {
                System.out.println(func + "You must enter a directory name, not a file name. Its full name is " + dir.getAbsolutePath());
                System.exit(2);
            }
            
            if (logLevel == null) {
                logLevel = "ALL";
            }
            logLevel = logLevel.trim();
            if ("".equals(logLevel)) {
                logLevel = "ALL";
            }
            logLevel = logLevel.toUpperCase();
            
            // an unknown level name falls back to ALL with a warning
            try 
            {
                // Level.parse takes names such as FINE or numeric values; an unknown name throws
                // and drops to the fallback below.
                Level level = Level.parse(logLevel);
                LOGGER.setLevel(level);
            }
            catch (IllegalArgumentException iae )
            {
                logLevel = "ALL";
                LOGGER.setLevel(Level.ALL);
                LOGGER.warning("Logging level is set to ALL");
            }
            
            // Without this, records would also reach the root logger's handlers and could be
            // printed twice next to the console handler added below.
            LOGGER.setUseParentHandlers(false); // do not use parent's handlers
            
            // no size limit, rotating over 3 files
            final int LOG_ROTATION_COUNT = 3;
            // A limit of 0 means no size limit, and the count lets the file handler rotate over
            // three generations in the given directory.
            Handler handler = new FileHandler(dir.getPath()+"/elastic_cobol.log", 0, LOG_ROTATION_COUNT);
            // Both handlers accept every level, so the logger's own level is the only filter.
            handler.setLevel(Level.ALL);
            Logger.getLogger(LOG_NAME).addHandler(handler);
            
            //Define a ConsoleHandler and add it to your named logger 
            Handler handlerConsole = new ConsoleHandler();
            handlerConsole.setLevel(Level.ALL);
            Logger.getLogger(LOG_NAME).addHandler(handlerConsole);

            // Log Setup is complete!
            IS_LOG_SETUP = true;
            
        } catch (IOException e)
        {
            System.out.println(func+"Can't create log file handler");
            LOGGER.log(Level.SEVERE, "Can't create log file handler", e);
            // no exit
        }
        // Runs after an IOException too, so the banner still reaches whatever handlers are
        // attached.
        LOGGER.info("\n\t\tAcme Runtime Labs "+Version.getVersion()+"\n");

        LOGGER.fine("LOCATION OF LOG FILE: " +
                "dir.getPath()=" + dir.getPath() + ";" +
                " dir.getAbsolutePath()=" + dir.getAbsolutePath() + ";"
        );
        LOGGER.fine("Log Level is "+logLevel+". Log to Console is ALL. Log to File is ALL.");

        LOGGER.fine("Runtime parm: LOG = "+logRuntimeParm);
    }

    /**
     * @return the log directory path
     */
    public static String getLogpath()
    {
        return logpath;
    }


    /**
     * Changes only the stored path; handlers already attached keep writing where they were opened.
     */
    public static void setLogpath(String logpath)
    {
        LogSetup.logpath = logpath;
    }

    public static boolean isLogSetup()
    {
        return IS_LOG_SETUP;
    }
    
    
    
}
