/*
 * nativecall.c - the JNI library of com.welbenex.ecs.exec.NativeCall (libnativecall.so).
 *
 * A CALL of a name that is no Java class comes here.  A name that is a shared library
 * (as named, lib<name>.so or <name>.so) is loaded and kept, as DLL-LINK does; any other
 * name is looked up among the functions of the libraries loaded so far and called with
 * the CALL's parameters as long integers, its long result handed back.
 *
 * Built by the build: gcc -shared -fPIC -I<jdk>/include -I<jdk>/include/linux nativecall.c -ldl
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LIBRARIES 64
#define MAX_ARGS 32

typedef long (*function32)(long, long, long, long, long, long, long, long,
		long, long, long, long, long, long, long, long,
		long, long, long, long, long, long, long, long,
		long, long, long, long, long, long, long, long);

static struct { char *name; void *handle; } libraries[MAX_LIBRARIES];
static int library_count;
static int previous_found = 1;

static int find_library(const char *name)
{
	int i;
	for (i = 0; i < library_count; i++)
		if (strcmp(libraries[i].name, name) == 0)
			return i;
	return -1;
}

/* load the library the name stands for; NULL if it is none */
static void *open_library(const char *name)
{
	char file[4096];
	void *handle;
	int i = find_library(name);

	if (i >= 0)
		return libraries[i].handle;
	handle = dlopen(name, RTLD_NOW | RTLD_GLOBAL);
	if (handle == NULL) {
		snprintf(file, sizeof file, "lib%s.so", name);
		handle = dlopen(file, RTLD_NOW | RTLD_GLOBAL);
	}
	if (handle == NULL) {
		snprintf(file, sizeof file, "%s.so", name);
		handle = dlopen(file, RTLD_NOW | RTLD_GLOBAL);
	}
	if (handle != NULL && library_count < MAX_LIBRARIES) {
		libraries[library_count].name = strdup(name);
		libraries[library_count++].handle = handle;
	}
	return handle;
}

/* the function of that name in the libraries loaded so far, the latest first */
static void *find_function(const char *name)
{
	int i;
	void *f;
	for (i = library_count - 1; i >= 0; i--)
		if ((f = dlsym(libraries[i].handle, name)) != NULL)
			return f;
	return NULL;
}

/* -1: not found; 1: a function; 2: a library.  A null name: whether the previous call found its target (1) or not (0). */
JNIEXPORT jint JNICALL Java_com_welbenex_ecs_exec_NativeCall_is_1found(JNIEnv *env, jclass cls, jstring functionName, jint callingConvention)
{
	const char *name;
	jint result = -1;

	if (functionName == NULL)
		return previous_found;
	name = (*env)->GetStringUTFChars(env, functionName, NULL);
	if (find_function(name) != NULL)
		result = 1;
	else if (open_library(name) != NULL)
		result = 2;
	(*env)->ReleaseStringUTFChars(env, functionName, name);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_welbenex_ecs_exec_NativeCall_native_1call_1long(JNIEnv *env, jobject self, jstring functionName, jint callingConvention, jint numParams, jobject param)
{
	long a[MAX_ARGS] = { 0 };
	const char *name;
	void *f;
	int i;
	jmethodID getDouble;

	previous_found = 0;
	if (param != NULL && numParams > 0) {
		getDouble = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, param), "getDouble", "(I)D");
		if (getDouble == NULL)
			return 0;
		for (i = 0; i < numParams && i < MAX_ARGS; i++) {
			a[i] = (long) (*env)->CallDoubleMethod(env, param, getDouble, i);
			/* a parameter that is no number: its exception goes to the caller */
			if ((*env)->ExceptionCheck(env))
				return 0;
		}
	}
	name = (*env)->GetStringUTFChars(env, functionName, NULL);
	f = find_function(name);
	if (f == NULL) {
		/* a library name: loading it is the call */
		previous_found = open_library(name) != NULL;
		(*env)->ReleaseStringUTFChars(env, functionName, name);
		return 0;
	}
	(*env)->ReleaseStringUTFChars(env, functionName, name);
	previous_found = 1;
	/* cdecl: the function takes the arguments it declares, the caller drops the rest */
	return ((function32) f)(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7],
			a[8], a[9], a[10], a[11], a[12], a[13], a[14], a[15],
			a[16], a[17], a[18], a[19], a[20], a[21], a[22], a[23],
			a[24], a[25], a[26], a[27], a[28], a[29], a[30], a[31]);
}

/* unload the library loaded under this name */
JNIEXPORT void JNICALL Java_com_welbenex_ecs_exec_NativeCall_native_1cancel(JNIEnv *env, jobject self, jstring functionName, jint callingConvention)
{
	const char *name = (*env)->GetStringUTFChars(env, functionName, NULL);
	int i = find_library(name);

	(*env)->ReleaseStringUTFChars(env, functionName, name);
	if (i < 0)
		return;
	dlclose(libraries[i].handle);
	free(libraries[i].name);
	libraries[i] = libraries[--library_count];
}
