package com.welbenex.ecs.exec;

import java.io.File;

/**
 * {@code NativeCall} class...
 * <p>
 * This class provides the general mechanism for supporting external calls from
 * Elastic COBOL -- provided the platform natively supports this notion at the operating system level, e.g. via dynamic-link libraries or exported entry points.
 * </p>
 */
public class NativeCall  implements ICallableProgramGiving
{

	/**
	 * All four call methods hold this one static lock, so a native call and the is_found(null)
	 * status check after it cannot be interleaved with another thread's call.
	 */
	private static final Object syncObject = new Object();

	private static final String LIBRARY = "nativecall";

	/**
	 * These are bit flags combined with |; each zero-valued constant names the default for its
	 * bit.
	 */
	public static final int PARAMS_RIGHT_TO_LEFT =	(0x00);
	public static final int PARAMS_LEFT_TO_RIGHT =	(0x01);
	public static final int PARAMS_REMOVED_FROM_STACK_BY_CALLER = 	(0x00);
	public static final int PARAMS_REMOVED_FROM_STACK_BY_CALLED = 	(0x02);
	public static final int RETURN_CODE_UPDATED_ON_EXIT = 			(0x00);
	public static final int RETURN_CODE_NOT_UPDATED_ON_EXIT = 		(0x04);
	public static final int NORMAL_LINKING_BEHAVIOR = 				(0x00);
	public static final int CALL_RESOLVED_AT_LINK_TIME  = 			(0x08);
	public static final int OS2_OPTLINK = 							(0x10);
	public static final int THUNKED_TO_16_BIT =						(0x20);

	// cross platform calling conventions
	public static final int CC_CDECL =								(0x0000);
	/**
	 * The calling conventions use bits 0x40 and 0x80, so they do not overlap the linkage flags
	 * above.
	 */
	public static final int NT_STDCALL = 							(0x0040); 
	public static final int CC_UNSAFE = 							(0x0080);

	// debugging
	private static boolean logMode = false;

	// status of library
	private static boolean initialized;
	private static boolean supported;
	/**
	 * Stays -1 when DLL-CONVENTION is absent, unparsable or not 0, 1 or 2; callers then use
	 * stdcall on Windows and cdecl elsewhere.
	 */
	static int defaultCallingConvention = -1;
	
	// shutdown thread to unload default linkage
	private static void addShutdownHook(){
		Shutdown.addShutdownHook(new java.lang.Thread()	{
        	@Override
        	public void run()	{
				// are we loaded ?
        		if (!supported)return;
        		// unload DLL-LINK
        		unloadDefaultLinkage();
        	}
		});
	}

	// target function data
	private int callingConvention = -1;
	private String functionName;

	// class is ready
	static {
		// Runs once at class load, so later changes to LOG_NATIVE or DLL-CONVENTION are not picked
		// up.
		determineLogMode();
		determineCallingConvention();
	}
	
	private static void determineLogMode(){
		logMode = RuntimeEnvironment.isGlobalParameter("LOG_NATIVE");
		if(logMode){ log("logging enabled for native calls"); }
	}

	private static void log(final String s){
		if(! logMode){ return; }
		System.out.println("log.native: java: "+s);
	}


	/**
	 * initialized is set before the load attempt, so loading is tried only once; after a failure
	 * supported stays false for the life of the JVM.
	 */
	private static synchronized boolean initialize(){

		if(initialized){ return supported; }
		initialized = true;

		if(logMode){ log("initialize()"); }
		
		// try to load native method interface
		try	{
			loadLibrary();

			// setup our hook to unload default linkage when shutting down
			addShutdownHook();
			
			// Must be set before loadDefaultLinkage, which returns immediately while supported is
			// false.
			supported = true;
			// load default linkage
			loadDefaultLinkage();
		}
		catch (final Throwable cannotLoadLibrary)
		{
			if(logMode){
				log("could not load successfully, "+ cannotLoadLibrary);
				try{ log("java.library.path='"+System.getProperty("java.library.path")+"'"); }catch (final Throwable e){}
				cannotLoadLibrary.printStackTrace(System.out);
			}
		}

		// result of attempt to load DLL
		if(logMode){ log("returning that native calling is supported"); }
		return supported;
	}

	// the JNI library (004_welbenex/src/main/c/nativecall.c): from java.library.path, else the one the build puts beside the classes
	private static void loadLibrary() throws Exception {
		try{
			System.loadLibrary(LIBRARY);
		}catch(final UnsatisfiedLinkError notOnPath){
			// A jar location names a file, so its parent directory is searched; a classes
			// directory is searched directly.
			File beside = new File(NativeCall.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if(!beside.isDirectory()){ beside = beside.getParentFile(); }
			// mapLibraryName gives the platform file name, e.g. nativecall.dll on Windows or
			// libnativecall.so on Linux; a failure here is caught in initialize.
			System.load(new File(beside, System.mapLibraryName(LIBRARY)).getPath());
		}
		if(logMode){ log("loaded the "+LIBRARY+" library"); }
	}

	/**
	 * The first call triggers the one-time load.
	 */
	static public boolean isSupported(){ initialize(); return supported; }

	/* load/unload default DLL-LINK */
	public static void loadDefaultLinkage(){
		if(!supported){ return; }
		if(logMode){
			log("loading default linkage");
		}
		// Any throwable, including call()'s "Native Function Not Found", ends the loop silently,
		// so entries after a failing one are skipped.
		try{
			// load each library from DLL-LINK
			// do or we have any DLL-LINK declarations ?
			final String temp = RuntimeEnvironment.getGlobalParameter("DLL-LINK");
			String load = null;
			if(temp != null){
				int index = -1;
				int strtIdx = 0;
				// DLL-LINK is comma separated; "lib1,,lib2" yields "lib1", "" and "lib2", and the
				// blank entry is skipped.
				do{
					index = temp.indexOf(',', index + 1);
					// anymore to load or is this all we had to load ?
					if(index < 0){
						load = temp.substring(strtIdx);
					}
					else{
						load = temp.substring(strtIdx, index);
					}
					// ignore blank entries
					load = load.trim();
					if(load.length() > 0){
						// try to load this dll
						final NativeCall nc = new NativeCall(load);
						nc.call();
					}
					// load next dll
					strtIdx = index + 1;
				}while(index >= 0);
			}
		}catch(final Throwable e){ }
		if(logMode){ log("loading default linkage done"); }
	}

	// unload default linkage listed in DLL-LINK
	public static void unloadDefaultLinkage(){
		if(!supported){ return; }
		if(logMode){
			log("unloading default linkage");
		}
		// Walks DLL-LINK in the same order as loadDefaultLinkage, calling cancel() on each name;
		// any throwable ends the loop.
		try{
			// if we have any declarations ?
			final String temp = RuntimeEnvironment.getGlobalParameter("DLL-LINK");
			String load = null;
			if(temp != null){
				int index = -1;
				int strtIdx = 0;
				do{
					index = temp.indexOf(',', index + 1);
					// anymore to unload or is this all we had to unload ?
					if(index < 0){
						load = temp.substring(strtIdx);
					}
					else{
						load = temp.substring(strtIdx, index);
					}
					// ignore blank entries
					load = load.trim();
					if(load.length() > 0){
						// try to unload this dll
						final NativeCall nc = new NativeCall(load);
						nc.cancel();
					}
					// unload next dll
					strtIdx = index + 1;
				}while(index >= 0);
			}
		}catch(final Throwable e){ }
		if(logMode){ log("unloading default linkage done"); }
	}
	
	private static void determineCallingConvention(){
		try{
			final String temp = RuntimeEnvironment.getGlobalParameter("DLL-CONVENTION");
			if(temp != null){
				final int acuCallingConvention = ConvertData.parseInt(temp);
				// DLL-CONVENTION 0, 1 and 2 select cdecl, stdcall and unsafe; any other value
				// leaves the default at -1.
				if(acuCallingConvention == 0){ defaultCallingConvention = CC_CDECL; }
				else if(acuCallingConvention == 1){ defaultCallingConvention = NT_STDCALL; }
				else if(acuCallingConvention == 2){ defaultCallingConvention = CC_UNSAFE; }
			}
		}catch(final Throwable e){}
	}
	
	public static boolean isFound(final String name, final int callingConvention){

		try{

			if(logMode){ log("is '"+name+"' found?"); }

			// A negative argument falls back to the DLL-CONVENTION default, then to the platform
			// default.
			int callingConvention2 = callingConvention < 0 ? defaultCallingConvention : callingConvention;
			// without a configured convention, default to stdcall on windows and cdecl elsewhere
			callingConvention2 = callingConvention2 < 0 ?
					RuntimeEnvironment.isWindows() ?
							NT_STDCALL
							: CC_CDECL
					: callingConvention2;
			final int isFound = is_found(name, callingConvention2);
			// Only -1 counts as not found here.
			final boolean result = isFound != -1;
			if (LogSetup.IS_LOGGING) {
				LogSetup.LOGGER.finer("name="+name+". callingConvention="+
						callingConvention+". callingConvention2="+callingConvention2+". isFound="+isFound+". defaultCallingConvention="+defaultCallingConvention+". ");
			}
			if(logMode){ log("is '"+name+"' found? "+result); }
			return result;
		}catch (final Throwable is_found_not_found){
			if(logMode){ log("is '"+name+"' found? could not call native function, "+is_found_not_found); }
			return false;
		}
	}

	private void setCallingConvention(final int newCallingConvention){
		callingConvention = newCallingConvention;
	}

	public int getCallingConvention() { return callingConvention; }

	private void setFunctionName(final String newFunctionName){ functionName = newFunctionName; }

	/**
	 * Constructor...
	 * <p>
	 * This constructor creates a native invocation mechanism for the specified function
	 * </p>
	 * @param functionName - the name of the native function to call
	 */
	public NativeCall(final String functionName){
		// -1 lets the convention be resolved once at construction from DLL-CONVENTION or the
		// platform.
		this(functionName, -1);
	}

	/**
	 * Constructor...
	 * <p>
	 * This constructor creates a native invocation mechanism for the specified function
	 * </p>
	 * @param functionName - the name of the native function to call
	 * @param callingConvention - the parameter passing approaches to use
	 */
	public NativeCall(final String functionName, final int callingConvention){

		// remember data
		setCallingConvention(callingConvention < 0 ?
				defaultCallingConvention < 0 ?
						RuntimeEnvironment.isWindows() ?
								NT_STDCALL
								: CC_CDECL
						: defaultCallingConvention
				: callingConvention);
		setFunctionName(functionName);
	}


	/**
	 * callGiving function...
	 * <p>
	 * This function simply forwards the call to the native function and returns the giving value
	 * </p>
	 *
	 * @return a {@code Numeric} holding the giving value, or {@code -1} if the native call could not be linked.
	 */
	@Override
	public Object callGiving(){

		// extra debugging
		synchronized (syncObject){
			if(logMode){ log("Calling native function '"+functionName+"' with giving"); }
			try{
				final long result = native_call_long(functionName, callingConvention, 0, null);
				// Checked while still holding syncObject, so the status belongs to this call.
				if(isPreviousMissing()){
					if(logMode){ log("Calling native function '"+functionName+"': missing"); }
					// Not caught by the handler below; it propagates to the caller.
					throw new RuntimeException("Native Function Not Found");
				}
				if(logMode){ log("Calling native function '"+functionName+"': "+result+" done"); }
				return new Numeric(result);
			}catch (final UnsatisfiedLinkError ex){
				if(logMode){ log("Failed native_call_long calling native function '"+functionName+"' with giving"); }
				// Reached when the native method itself cannot be linked; callers see the same -1
				// a native function could return.
				return new Numeric(-1);
			}
		}
	}


	/**
	 * call function..
	 * <p>
	 * This function simply forwards the call to the native function without a giving value
	 * </p>
	 */
	@Override
	public void call(){

		synchronized (syncObject){

			// extra debugging
			if(logMode){ log("Calling native function '"+functionName+"'"); }
			try{
				native_call_long(functionName, callingConvention, 0, null);
				if(isPreviousMissing()){
					if(logMode){ log("Calling native function '"+functionName+"': missing"); }
					throw new RuntimeException("Native Function Not Found");
				}
				if(logMode){ log("Calling native function '"+functionName+"' done"); }
			}catch (final UnsatisfiedLinkError ex){
				if(logMode){ log("Failed native_call_long calling native function '"+functionName+"' with giving"); }
			}
		}
	}


	/**
	 * callGiving function..
	 * <p>
	 * This function forwards the call to the native function using the parameterList {@code param} as an argument list and returns the giving value
	 * </p>
	 *
	 * @param param - the parameterList argument list to call the native function with
	 *
	 * @return a {@code Numeric} holding the giving value, or {@code -1} if the native call could not be linked.
	 *
	 */
	@Override
	public Object callGiving(final parameterList param){
		synchronized (syncObject){

			if(logMode){ log("Calling native param function '"+functionName+"' with giving"); }

			// A null list is passed as zero arguments.
			final int param_size = param != null ? param.getLength() : 0;

			// more than 32 parameters is treated as a fatal error
			if(param_size > 32){
				System.err.println("***Error***");
				System.err.println("Native call parameter limit exceeded. Contact Example Software support!");
				// Exit status 16 ends the whole JVM, not just this call.
				System.exit(16);
			}

			try{
				final long result = native_call_long(functionName, callingConvention, param_size, param);
				if(isPreviousMissing()){
					if(logMode){ log("Calling native function '"+functionName+"': missing"); }
					throw new RuntimeException("Native Function Not Found");
				}
				if(logMode){ log("Calling native function '"+functionName+"': "+result+" done"); }
				return new Numeric(result);
			}catch (final UnsatisfiedLinkError ex){
				if(logMode){ log("Failed native_call_long calling native function '"+functionName+"' with giving"); }
				return new Numeric(-1);
			}
		}
	}

	/**
	 * call function..
	 * <p>
	 * This function forwards the call to the native function using the parameterList {@code param} as an argument list
	 * </p>
	 *
	 * @param param - the parameterList argument list to call the native function with
	 *
	 */
	@Override
	public void call(final parameterList param){

		synchronized (syncObject){

			// extra debugging

			if(logMode){ log("Calling native param function '"+functionName+"'"); }

			final int param_size = param != null ? param.getLength() : 0;

			// more than 48 parameters only prints a warning
			if(param_size > 48){
				System.err.println("***Warning***");
				System.err.println("Native call parameter limit exceeded. Contact Example Software support!");
			}	
			try{
				native_call_long(functionName, callingConvention, param_size, param);
				if(isPreviousMissing()){
					if(logMode){ log("Calling native function '"+functionName+"': missing"); }
					throw new RuntimeException("Native Function Not Found");
				}
				if(logMode){ log("Calling native function '"+functionName+"' done"); }
			}catch (final UnsatisfiedLinkError ex){
				if(logMode){ log("Failed native_call_long calling native function '"+functionName+"' with giving"); }
			}
		}
	}
	
	/**
	 * cancel function..
	 * <p>
	 * This function unloads the DLL that may have been autoloaded for the function of this {@code NativeCall} instance
	 * </p>
	 */
	@Override
	public void cancel(){
		// Unlike the call methods, this runs outside syncObject and no missing-function check
		// follows it.
		try{
			if(logMode){ log("Cancelling native function '"+functionName+"'"); }
			native_cancel(functionName, callingConvention);
		}catch (final UnsatisfiedLinkError ex){
			if(logMode){ log("Failed native_cancel calling native function '"+functionName+"' with giving"); }
		}
	}


	@Override
	public String redirectCall() {
		return null;
	}


	/* --- private native methods --- */

	/**
	 * is found function..
	 * <p>
	 * This function looks up the native function; called with a {@code null} name it reports on the previous native call
	 * </p>
	 * @return the native lookup status
	 */
	private static native int is_found(final String functionName, final int callingConvention);


	/**
	 * native call function..
	 * <p>
	 * This function calls the native function
	 * </p>
	 * @param functionName - a String object that contains the function name, e.g. in C,
	 *                    if the native function is {@code int foo(int i, const char *name)}
	 *                    then the {@code functionName} parameter is {@code foo}
	 * @param callingConvention - the calling convention to use
	 * @param numParams  - number of parameters to call the native function
	 * @param param - the parameters to call the native function with.
	 *                    This parameter may be {@code null}
	 *
	 * @return the result of the native call returned as a {@code long} which be converted as needed
	 *
	 */
	private native long native_call_long(final String functionName, final int callingConvention,
												final int numParams, final parameterList param);


	/**
	 * cancel function..
	 * <p>
	 * This function unloads a dll that could have been autoloaded for the specified function.
	 * </p>
	 * @param functionName - a String object with the name of the function, e.g. in C,
	 *                       if the native function is {@code int foo(int i, const char *name)}
	 *                       then {@code functionName} param is {@code foo}
	 * @param callingConvention - the calling convention to use
	 */
	private native void native_cancel(String functionName, int callingConvention);

	// check if the previous native call is missing
	private static boolean isPreviousMissing(){
		try{
			// A null name asks for the status of the previous native call; zero or a negative
			// status counts as missing, as does an unlinked library.
			return is_found(null, -1) <= 0;
		}catch(final UnsatisfiedLinkError ex){
			if(logMode){ log("Failed is_found()"); }
			return true;
		}
	}


}  // end of public class NativeCall ..
