/*
 * Keys of the option map in CompilerSettings; the type of value stored under each key, Boolean,
 * Integer, File, Charset, String, Vector or Properties, depends on the key.
 */
package com.welbenex.compiler;

/**
 * The settings of a CompilerPLI run, read through CompilerSettings.getOption.
 */
public enum CompilerOptions {
	ClassFiles, ClassPath, CurrentPackageName, Debugging, ExecuteArgs, ExecuteDebug, ExecuteDirectory, ExecuteEnvs,
	ExecutePort, ExecuteProgram, ExecuteProperties, ExecuteSuspend, FixedWidth, GenerateClass, GenerateJar,
	InputCharset, Jar, JarFiles, Java, JavaC, MainClass, OutputDirectory, PreprocessDLI, PreprocessETP,
	PreprocessMacro, PreprocessSQL, UseStdinAsInput
}
