/*
 * Maps PL/I file declarations and OPEN statements onto stream or record implementations of
 * IPLIFile, and keeps a process-wide registry of the resulting objects keyed by ddname. New builds
 * an object from the declared attributes, picking the record implementation when RECORD is
 * declared and the stream one otherwise. Open merges the declared and open-time attributes,
 * rejects conflicting pairs by raising UNDEFINEDFILE, and swaps to the other implementation when
 * the merged set calls for it. It then registers the object and delegates to its own open. Env
 * builds the ENVIRONMENT string before construction or opening, and Free and CloseAll close
 * registered files and drop them from the registry.
 */
package com.welbenex.epli.runtime;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.TreeSet;

import com.welbenex.epli.runtime.IPLIFile.Attr;

/**
 * Offers only static entry points; the constructor just raises UNDEFINEDFILE, so callers get
 * IPLIFile objects from New or Open.
 */
public class PLIFile
{
   /**
    * Registry of live file objects keyed by ddname: New and Open put entries and Free removes
    * them, and a later put under the same ddname replaces the earlier object without this class
    * closing it.
    */
   public static HashMap<String, IPLIFile> OpenFiles = new HashMap<String, IPLIFile>();

   public static final int BYTES = 0;

   // Resolve a file's ENVIRONMENT from DD_ environment variables or system properties;
   // a "<ddname>.disp" property of "mod" appends APPEND(Y)
   static String Env(String ddName, String environment) {
       // A non-null environment from the caller skips the whole lookup, and only the disposition
       // check below applies to it. Otherwise environment variables are tried first: DD_ plus the
       // upper-case, lower-case and unchanged name, then the bare lower-case and unchanged name.
       // System properties follow, with the same three DD_ forms and then the bare upper-case,
       // lower-case and unchanged name. The first non-null value wins, and ddName must be non-null
       // on this path because of the case conversions.
       if(null == environment) {
           environment = System.getenv("DD_" + ddName.toUpperCase());
           if(null == environment) {
               environment = System.getenv("DD_" + ddName.toLowerCase());
               if(null == environment) {
                   environment = System.getenv("DD_" + ddName);
                   if (null == environment) {
                       environment = System.getenv(ddName.toLowerCase());
                       if(null == environment) {
                           environment = System.getenv(ddName);
                           if(null == environment) {
                               environment = System.getProperty("DD_" + ddName.toUpperCase());
                               if(null == environment) {
                                   environment = System.getProperty("DD_" + ddName.toLowerCase());
                                   if(null == environment) {
                                       environment = System.getProperty("DD_" + ddName);
                                       if(null == environment) {
                                           environment = System.getProperty(ddName.toUpperCase());
                                           if(null == environment) {
                                               environment = System.getProperty(ddName.toLowerCase());
                                                if (null == environment) {
                                                    environment = System.getProperty(ddName);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
             }
         }
       // The disposition property is checked under three spellings of the key (as given, all
       // lower-case, all upper-case), whatever the source of environment. For example, ddName OUT
       // with property OUT.disp=MOD turns RECFM(F) into RECFM(F),APPEND(Y), or a null environment
       // into APPEND(Y).
       if( "mod".equalsIgnoreCase(System.getProperty(ddName + ".disp"))
          || "mod".equalsIgnoreCase(System.getProperty((ddName + ".disp").toLowerCase()))
          || "mod".equalsIgnoreCase(System.getProperty((ddName + ".disp").toUpperCase()))) {
           if (null != environment) {
               environment += ",APPEND(Y)";
           } else {
               environment = "APPEND(Y)";
           }
       }
       return environment;
   }

   /**
    * Raised as the UNDEFINEDFILE message when building the record implementation fails with
    * NoClassDefFoundError.
    */
   public static final String NOCOBOLMSG = "Elastic PL/I RECORD FILE operations require Elastic COBOL 'ecobol.jar' on the CLASSPATH";

   public PLIFile()
   {
      // PL/I files are constructed with the static IPLIFile New(...) and Open(...) methods
      Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, "PLIFile:  Use New() or Open() to construct an object conforming to IPLIFile");
   }

   /**
    * Full constructor path: lineSize and pageSize are passed through unchanged, and environment is
    * run through Env before it reaches the implementation.
    */
   public static IPLIFile New(String ddName, EnumSet<Attr> declareFileAttributes, String title, String environment, int lineSize, int pageSize)
   {
      // RECORD is tested before STREAM, so a set that holds both yields a record file.
      if(null != declareFileAttributes && declareFileAttributes.contains(Attr.RECORD)) {
          // NoClassDefFoundError is caught here because the record implementation depends on
          // classes that may be absent at run time. If RaiseCondition returns, control falls
          // through to the stream fallback below.
          try {
              PLIRecord pliRecord = new PLIRecord(ddName, declareFileAttributes, title, PLIFile.Env(ddName, environment), lineSize, pageSize);
              OpenFiles.put(ddName, pliRecord);
              return pliRecord;
          } catch(NoClassDefFoundError e) {
              Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, NOCOBOLMSG);
          }
      } else
      if(null != declareFileAttributes && declareFileAttributes.contains(Attr.STREAM)) {
          PLIStream pliStream = new PLIStream(ddName, declareFileAttributes, title, PLIFile.Env(ddName, environment), lineSize, pageSize);
          OpenFiles.put(ddName, pliStream);
          return pliStream;
      }
      PLIStream pliStream = new PLIStream(ddName, declareFileAttributes, title, PLIFile.Env(ddName, environment), lineSize, pageSize);
      OpenFiles.put(ddName, pliStream);
      return pliStream;
   }

   /**
    * Declaration without title-independent sizes: lineSize and pageSize are passed as 0 and the
    * environment is resolved before forwarding.
    */
   public static IPLIFile New(String ddName, EnumSet<Attr> declareFileAttributes, String title, String environment)
   {
      return PLIFile.New(ddName, declareFileAttributes, title, PLIFile.Env(ddName, environment), 0, 0);
   }

   /**
    * Minimal declaration: no title, an environment taken only from variables and properties, and
    * zero line and page sizes.
    */
   public static IPLIFile New(String ddName, EnumSet<Attr> declareFileAttributes)
   {
      return PLIFile.New(ddName, declareFileAttributes, null, PLIFile.Env(ddName, null), 0, 0);
   }


   // OPEN FILE statement
   public static IPLIFile Open(IPLIFile dclFile, EnumSet<Attr> openFileAttributes, String title, String environment, int linesize, int pagesize)
   {
      // A null dclFile is treated as a stream file, and its environment is neither defaulted nor
      // resolved.
      boolean isStream = true;
      if(null != dclFile) {
          isStream = dclFile.isStream();
          // The declared environment is used only when the OPEN supplies none, and either one is
          // then passed through Env.
          if( null == environment ) environment = dclFile.getEnvironment();
          environment = PLIFile.Env(dclFile.getDDName(), environment);
      }
      // The entry is removed before validation, so every early return below hands back dclFile
      // unregistered and not opened.
      if(null != dclFile) OpenFiles.remove(dclFile.getDDName());

      EnumSet<Attr> totalFileAttributes = EnumSet.noneOf(Attr.class);

      // The declare and open attributes are processed as a union.
      if(null != dclFile && null != dclFile.getDeclareFileAttributes()) {
        // Declared attributes seed the set, and each open attribute is then checked against
        // everything accumulated so far.
        totalFileAttributes.addAll(dclFile.getDeclareFileAttributes());

        // Fail if the FILE is VARIABLE.
        if(totalFileAttributes.contains(Attr.VARIABLE)) {
            // A declared VARIABLE rejects the open whatever attributes the OPEN gives, and reports
            // NOTASSIGNED rather than a mismatch.
            Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTASSIGNED, dclFile.getDDName(), dclFile.getDDName());
            return dclFile;
        }

        // Process the overriding OPEN attributes if not null
        if(null != openFileAttributes) {
          // Because each attribute is added to the set after it passes, clashes within the OPEN
          // list itself are caught as well. Which member of a clashing pair gets reported follows
          // the Attr enum's order. For example, declared INPUT plus OPEN OUTPUT reaches the OUTPUT
          // case, finds INPUT and raises FILEATTRMISMATCH.
          for(Attr anAttr : openFileAttributes ) {
            switch( anAttr ) {
                case VARIABLE:
                   if(totalFileAttributes.contains(Attr.VARIABLE)) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTASSIGNED, dclFile.getDDName(), dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case BUFFERED:
                   if(totalFileAttributes.contains(Attr.UNBUFFERED)) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case DIRECT:
                   // DIRECT implies KEYED, so only SEQUENTIAL clashes with it
                   if(totalFileAttributes.contains(Attr.SEQUENTIAL)) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case INPUT:
                   if(     totalFileAttributes.contains(Attr.OUTPUT)
                        || totalFileAttributes.contains(Attr.UPDATE) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case OUTPUT:
                   if(     totalFileAttributes.contains(Attr.INPUT)
                        || totalFileAttributes.contains(Attr.UPDATE) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                // PRINT implies STREAM, so STREAM is added here besides PRINT itself; this lets a
                // later RECORD clash and can switch a record file to the stream implementation.
                case PRINT:
                   if(     totalFileAttributes.contains(Attr.INPUT)
                        || totalFileAttributes.contains(Attr.UPDATE)
                        || totalFileAttributes.contains(Attr.RECORD) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                   totalFileAttributes.add(Attr.STREAM);
                break;
                case RECORD:
                   if(     totalFileAttributes.contains(Attr.STREAM)
                        || totalFileAttributes.contains(Attr.PRINT) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case SEQUENTIAL:
                   if(totalFileAttributes.contains(Attr.DIRECT)) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case STREAM:
                   if(totalFileAttributes.contains(Attr.RECORD)) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case SYSERR:
                   if(     totalFileAttributes.contains(Attr.SYSIN)
                        || totalFileAttributes.contains(Attr.SYSOUT) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case SYSIN:
                   if(     totalFileAttributes.contains(Attr.SYSERR)
                        || totalFileAttributes.contains(Attr.SYSOUT) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case SYSOUT:
                   if(     totalFileAttributes.contains(Attr.SYSIN)
                        || totalFileAttributes.contains(Attr.SYSERR) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case UNBUFFERED:
                   if(totalFileAttributes.contains(Attr.BUFFERED)) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                   }
                break;
                case UPDATE:
                    if(     totalFileAttributes.contains(Attr.INPUT)
                         || totalFileAttributes.contains(Attr.OUTPUT) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                    }
                break;
                // The disposition attributes form two groups checked the same way. CATLG, UNCATLG,
                // KEEP and DELETE clash only in the pairs tested here, and MOD, OLD and SHR each
                // exclude the other two.
                case CATLG:
                    if(     totalFileAttributes.contains(Attr.UNCATLG)
                         || totalFileAttributes.contains(Attr.DELETE) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                    }
                break;
                case DELETE:
                    if(     totalFileAttributes.contains(Attr.KEEP)
                         || totalFileAttributes.contains(Attr.CATLG ) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                    }
                break;
                case KEEP:
                    if(     totalFileAttributes.contains(Attr.UNCATLG)
                         || totalFileAttributes.contains(Attr.DELETE) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                    }
                break;
                case MOD:
                    if(     totalFileAttributes.contains(Attr.SHR)
                         || totalFileAttributes.contains(Attr.OLD) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                    }
                break;
                case OLD:
                    if(     totalFileAttributes.contains(Attr.SHR)
                         || totalFileAttributes.contains(Attr.MOD) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                    }
                break;
                case SHR:
                    if(     totalFileAttributes.contains(Attr.OLD)
                         || totalFileAttributes.contains(Attr.MOD) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                    }
                break;
                case UNCATLG:
                    if(     totalFileAttributes.contains(Attr.CATLG)
                         || totalFileAttributes.contains(Attr.KEEP) ) {
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.FILEATTRMISMATCH, dclFile, dclFile.getDDName());
                        return dclFile;
                    }
                break;
                // Attributes with no rule are merged without any check.
                default:
                break;
            }
            // Adding to the set only after the switch is what makes the checks see earlier OPEN
            // attributes.
            totalFileAttributes.add(anAttr);
          }
        }
      } else
      {
         // Without a declared attribute set the OPEN attributes are taken as they are, with no
         // conflict checks, and may be null.
         totalFileAttributes = openFileAttributes;
      }

      if(null != totalFileAttributes) {
          // If totalFileAttributes RECORD and DCL IPLIFile STREAM or vice-versa then switch to the matching implementation
          if(totalFileAttributes.contains(Attr.RECORD) && isStream) {
              dclFile = new PLIRecord(dclFile, title, environment, linesize, pagesize);

          } else
          if(totalFileAttributes.contains(Attr.STREAM) && !isStream) {
              dclFile = new PLIStream(dclFile, title, environment, linesize, pagesize);
          }

      } else {
          // With no attributes at all, a new PLIStream is built from dclFile even when it already
          // is a stream.
          dclFile = new PLIStream(dclFile, title, environment, linesize, pagesize);
      }

      // Add the IPLIFile to the index of open files
      OpenFiles.put(dclFile.getDDName(), dclFile);

      // Dispatch the i/o request to the appropriate implementation class by delegation
      dclFile.open(openFileAttributes, title, environment, linesize, pagesize);
      // Callers must use the returned object, which may differ from the one passed in. It has been
      // registered under its ddname and had open called with the original OPEN attributes, not the
      // merged set.
      return dclFile;
   }

   /**
    * Title falls back to the declared title, and environment to the declared environment, resolved
    * through Env; line and page sizes are 0.
    */
   public static IPLIFile Open(IPLIFile dclFile, EnumSet<Attr> openFileAttributes, String title, String environment)
   {
      return PLIFile.Open(dclFile, openFileAttributes, (null != title ? title : null == dclFile ? null : dclFile.getTitle()), (null == dclFile ? environment : PLIFile.Env(dclFile.getDDName(), (null != environment ? environment : dclFile.getEnvironment()))), 0, 0);
   }

   /**
    * No title; the declared environment is resolved through Env, or null when there is no declared
    * file.
    */
   public static IPLIFile Open(IPLIFile dclFile, EnumSet<Attr> openFileAttributes)
   {
      return PLIFile.Open(dclFile, openFileAttributes, null, (null == dclFile ? null : PLIFile.Env(dclFile.getDDName(), dclFile.getEnvironment())), 0, 0);
   }

   // Free a specific IPLIFile instance and remove it from the Open Files index
   public static void Free(String ddName)
   {
        // An unknown ddname is a no-op, and an entry that is registered but not open is removed
        // without calling close.
        IPLIFile ipiFile = OpenFiles.get(ddName);
        if(null != ipiFile) {
            if(ipiFile.isOpen()) ipiFile.close();
            OpenFiles.remove(ddName);
        }
   }

   // Close all open files.
   public static void CloseAll()
   {
        // The keys are copied first because Free removes entries from OpenFiles, and iterating its
        // live key set while removing would fail. The TreeSet also closes files in ddName order.
        TreeSet<String> openFiles = new TreeSet<String>(OpenFiles.keySet());
        for(String ddName : openFiles) {
            Free(ddName);
        }
   }

}
