/*
 * Stand-in for the game's native engine (libapp_native_lib.so). The real C++ game is not part of
 * this project; this library only gives every `native` method of the Java layer a body that prints
 * one line, "native <Class>.<method>(<args>)", through Java's System.out, so runs and tests can see
 * what the engine was told. NativeExitByButtonBack answers true.
 */
#include <jni.h>
#include <stdarg.h>

static jobject builder(JNIEnv *env)
{
	jclass cls = (*env)->FindClass(env, "java/lang/StringBuilder");
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void append(JNIEnv *env, jobject sb, const char *sig, ...)
{
	va_list ap;
	jclass cls = (*env)->GetObjectClass(env, sb);
	jmethodID m = (*env)->GetMethodID(env, cls, "append", sig);
	va_start(ap, sig);
	(*env)->DeleteLocalRef(env, (*env)->CallObjectMethodV(env, sb, m, ap));
	va_end(ap);
}

static void text(JNIEnv *env, jobject sb, const char *s)
{
	jstring js = (*env)->NewStringUTF(env, s);
	append(env, sb, "(Ljava/lang/String;)Ljava/lang/StringBuilder;", js);
	(*env)->DeleteLocalRef(env, js);
}

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, name, sig));
}

static jboolean is_a(JNIEnv *env, jobject obj, const char *className)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls == NULL) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	return (*env)->IsInstanceOf(env, obj, cls);
}

static void describe(JNIEnv *env, jobject sb, jobject obj);

static void getters(JNIEnv *env, jobject sb, jobject obj, const char **names, int count)
{
	text(env, sb, "{");
	for (int i = 0; i < count; i++) {
		if (i > 0) text(env, sb, ", ");
		describe(env, sb, call(env, obj, names[i], "()Ljava/lang/String;"));
	}
	text(env, sb, "}");
}

/* Strings as they are, arrays and lists in full, users by their getters, others by class name. */
static void describe(JNIEnv *env, jobject sb, jobject obj)
{
	static const char *userData[] = { "getUID", "getFirstName", "getLastName", "getAvatarURL" };
	static const char *graphUser[] = { "getId", "getName" };

	if (obj == NULL) {
		text(env, sb, "null");
	} else if (is_a(env, obj, "java/lang/String")) {
		append(env, sb, "(Ljava/lang/String;)Ljava/lang/StringBuilder;", obj);
	} else if (is_a(env, obj, "[Ljava/lang/Object;")) {
		jsize n = (*env)->GetArrayLength(env, obj);
		text(env, sb, "[");
		for (jsize i = 0; i < n; i++) {
			if (i > 0) text(env, sb, ", ");
			describe(env, sb, (*env)->GetObjectArrayElement(env, obj, i));
		}
		text(env, sb, "]");
	} else if (is_a(env, obj, "java/util/List")) {
		describe(env, sb, call(env, obj, "toArray", "()[Ljava/lang/Object;"));
	} else if (is_a(env, obj, "com/ralvivo/stormofmagic/FBUserData")) {
		getters(env, sb, obj, userData, 4);
	} else if (is_a(env, obj, "com/facebook/model/GraphUser")) {
		getters(env, sb, obj, graphUser, 2);
	} else {
		jobject cls = call(env, obj, "getClass", "()Ljava/lang/Class;");
		describe(env, sb, call(env, cls, "getSimpleName", "()Ljava/lang/String;"));
	}
}

/*
 * Prints "native <name>(<args>)". types has one letter an argument: I int, F float (passed as
 * double), Z boolean (passed as int), O object.
 */
static void emit(JNIEnv *env, const char *name, const char *types, ...)
{
	va_list ap;
	jobject sb = builder(env);
	text(env, sb, "native ");
	text(env, sb, name);
	text(env, sb, "(");
	va_start(ap, types);
	for (const char *t = types; *t; t++) {
		if (t != types) text(env, sb, ", ");
		switch (*t) {
		case 'I': append(env, sb, "(I)Ljava/lang/StringBuilder;", va_arg(ap, int)); break;
		case 'F': append(env, sb, "(F)Ljava/lang/StringBuilder;", (jfloat) va_arg(ap, double)); break;
		case 'Z': append(env, sb, "(Z)Ljava/lang/StringBuilder;", (jboolean) va_arg(ap, int)); break;
		default: describe(env, sb, va_arg(ap, jobject)); break;
		}
	}
	va_end(ap);
	text(env, sb, ")");

	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys,
		(*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, call(env, sb, "toString", "()Ljava/lang/String;"));
}

#define BETON(name) Java_privedex_modules_Beton_##name
#define NO_ARGS(fn, label) JNIEXPORT void JNICALL fn(JNIEnv *env, jclass cls) { emit(env, label, ""); }

NO_ARGS(BETON(NativeCreate), "Beton.NativeCreate")
NO_ARGS(BETON(NativeStart), "Beton.NativeStart")
NO_ARGS(BETON(NativeGLPause), "Beton.NativeGLPause")
NO_ARGS(BETON(NativeGLResume), "Beton.NativeGLResume")
NO_ARGS(BETON(NativeStop), "Beton.NativeStop")
NO_ARGS(BETON(NativeDestroy), "Beton.NativeDestroy")
NO_ARGS(BETON(NativeTick), "Beton.NativeTick")
NO_ARGS(Java_privedex_services_Chartboost_NativeClick, "Chartboost.NativeClick")
NO_ARGS(Java_privedex_services_Chartboost_NativeClose, "Chartboost.NativeClose")
NO_ARGS(Java_privedex_services_ADColony_NativeVideoStarted, "ADColony.NativeVideoStarted")
NO_ARGS(Java_privedex_services_ADColony_NativeVideoStopped, "ADColony.NativeVideoStopped")

JNIEXPORT void JNICALL BETON(NativeScreenEvent)(JNIEnv *env, jclass cls, jint screenOn)
{
	emit(env, "Beton.NativeScreenEvent", "I", screenOn);
}

JNIEXPORT void JNICALL BETON(NativeFocusEvent)(JNIEnv *env, jclass cls, jboolean flag)
{
	emit(env, "Beton.NativeFocusEvent", "Z", flag);
}

JNIEXPORT void JNICALL BETON(NativeSurfaceSizeChanged)(JNIEnv *env, jclass cls, jint w, jint h)
{
	emit(env, "Beton.NativeSurfaceSizeChanged", "II", w, h);
}

JNIEXPORT void JNICALL BETON(NativeTouch)(JNIEnv *env, jclass cls, jint action, jint id, jfloat x, jfloat y)
{
	emit(env, "Beton.NativeTouch", "IIFF", action, id, (double) x, (double) y);
}

JNIEXPORT jboolean JNICALL BETON(NativeExitByButtonBack)(JNIEnv *env, jclass cls)
{
	emit(env, "Beton.NativeExitByButtonBack", "");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_privedex_modules_Platform_NativeErrorDialogClosed(JNIEnv *env, jclass cls, jint id)
{
	emit(env, "Platform.NativeErrorDialogClosed", "I", id);
}

JNIEXPORT void JNICALL Java_privedex_modules_Platform_NativeYesNoDialogClosed(JNIEnv *env, jclass cls, jint id, jboolean result)
{
	emit(env, "Platform.NativeYesNoDialogClosed", "IZ", id, result);
}

JNIEXPORT void JNICALL Java_privedex_services_GoogleGamesServices_NativeGooglePlusConnection(JNIEnv *env, jclass cls,
	jboolean connected, jboolean fatal)
{
	emit(env, "GoogleGamesServices.NativeGooglePlusConnection", "ZZ", connected, fatal);
}

JNIEXPORT void JNICALL Java_privedex_services_ADColony_NativeAvailability(JNIEnv *env, jclass cls, jboolean active, jint reward)
{
	emit(env, "ADColony.NativeAvailability", "ZI", active, reward);
}

JNIEXPORT void JNICALL Java_privedex_services_ADColony_NativeReward(JNIEnv *env, jclass cls, jboolean success, jstring name)
{
	emit(env, "ADColony.NativeReward", "ZO", success, name);
}

#define FB(name) Java_com_ralvivo_stormofmagic_FBFacade_##name

JNIEXPORT void JNICALL FB(FBUserInfoResponse)(JNIEnv *env, jclass cls, jobject response)
{
	emit(env, "FBFacade.FBUserInfoResponse", "O", response);
}

JNIEXPORT void JNICALL FB(FBUpdateFriends)(JNIEnv *env, jclass cls, jobject facade, jobject friends)
{
	emit(env, "FBFacade.FBUpdateFriends", "OO", facade, friends);
}

JNIEXPORT void JNICALL FB(FBSendAchivementResponse)(JNIEnv *env, jclass cls, jobject facade, jint code, jstring message)
{
	emit(env, "FBFacade.FBSendAchivementResponse", "OIO", facade, code, message);
}

JNIEXPORT void JNICALL FB(FBInviteFriendsResponse)(JNIEnv *env, jclass cls, jobject facade, jstring message, jobjectArray data)
{
	emit(env, "FBFacade.FBInviteFriendsResponse", "OOO", facade, message, data);
}

JNIEXPORT void JNICALL FB(FBConnected)(JNIEnv *env, jclass cls, jobject facade, jboolean success)
{
	emit(env, "FBFacade.FBConnected", "OZ", facade, success);
}
