/* Stand-in for the native atomic engine library: JNI entries forward to the Java class standin.engine.EngineStandIn, which answers back through EngineBridge. */
#include <jni.h>

#define STANDIN "standin/engine/EngineStandIn"

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, STANDIN);
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
}

JNIEXPORT void JNICALL Java_io_trtc_tuikit_atomicxcore_engine_EngineBridge_nativeCallAPI(
        JNIEnv *env, jclass clazz, jstring api, jstring id, jstring param, jlong callbackId) {
    jclass cls = standin(env);
    jmethodID m = method(env, cls, "callAPI", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, api, id, param, callbackId);
}

JNIEXPORT jstring JNICALL Java_io_trtc_tuikit_atomicxcore_engine_EngineBridge_nativeQueryAPI(
        JNIEnv *env, jclass clazz, jstring api, jstring id, jstring param) {
    jclass cls = standin(env);
    jmethodID m = method(env, cls, "queryAPI",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, api, id, param);
}

JNIEXPORT void JNICALL Java_io_trtc_tuikit_atomicxcore_engine_EngineBridge_nativeInitEngine(JNIEnv *env, jclass clazz) {
    jclass cls = standin(env);
    jmethodID m = method(env, cls, "initEngine", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT void JNICALL Java_io_trtc_tuikit_atomicxcore_engine_EngineBridge_nativeUninitEngine(JNIEnv *env, jclass clazz) {
    jclass cls = standin(env);
    jmethodID m = method(env, cls, "uninitEngine", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT jlong JNICALL Java_io_trtc_tuikit_atomicxcore_engine_EngineBridge_nativeViewToPointer(
        JNIEnv *env, jclass clazz, jobject view) {
    jclass cls = standin(env);
    jmethodID m = method(env, cls, "viewToPointer", "(Ljava/lang/Object;)J");
    if (m == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, cls, m, view);
}

JNIEXPORT void JNICALL Java_io_trtc_tuikit_atomicxcore_engine_EngineBridge_nativeReleaseViewPointer(
        JNIEnv *env, jclass clazz, jlong pointer) {
    jclass cls = standin(env);
    jmethodID m = method(env, cls, "releaseViewPointer", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, pointer);
}

JNIEXPORT void JNICALL Java_com_tencent_cloud_tuikit_engine_basic_MobileDeviceBridge_nativeOnSnapshot(
        JNIEnv *env, jclass clazz, jlong token, jstring snapshot) {
    jclass cls = standin(env);
    jmethodID m = method(env, cls, "onDeviceSnapshot", "(JLjava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, token, snapshot);
}

JNIEXPORT void JNICALL Java_com_tencent_cloud_tuikit_engine_basic_MobileDeviceBridge_nativeOnResult(
        JNIEnv *env, jclass clazz, jlong token, jlong requestId, jstring error) {
    jclass cls = standin(env);
    jmethodID m = method(env, cls, "onDeviceResult", "(JJLjava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, token, requestId, error);
}

/* The engine's calls back into the app: results, events and synchronous queries go to EngineBridge. */
#define BRIDGE "io/trtc/tuikit/atomicxcore/engine/EngineBridge"

static jobject bridge(JNIEnv *env, jclass *cls) {
    *cls = (*env)->FindClass(env, BRIDGE);
    if (*cls == NULL) return NULL;
    jfieldID f = (*env)->GetStaticFieldID(env, *cls, "shared", "L" BRIDGE ";");
    return f == NULL ? NULL : (*env)->GetStaticObjectField(env, *cls, f);
}

JNIEXPORT void JNICALL Java_standin_engine_EngineStandIn_postResult(
        JNIEnv *env, jclass clazz, jlong callbackId, jint code, jstring message, jstring data) {
    jclass cls = (*env)->FindClass(env, BRIDGE);
    jmethodID m = method(env, cls, "nativeCallback", "(JILjava/lang/String;Ljava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, callbackId, code, message, data);
}

JNIEXPORT void JNICALL Java_standin_engine_EngineStandIn_sendEvent(
        JNIEnv *env, jclass clazz, jstring event, jstring id, jstring json) {
    jclass cls;
    jobject shared = bridge(env, &cls);
    if (shared == NULL) return;
    jmethodID m = (*env)->GetMethodID(env, cls, "onEvent", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (m != NULL) (*env)->CallVoidMethod(env, shared, m, event, id, json);
}

JNIEXPORT jstring JNICALL Java_standin_engine_EngineStandIn_askApp(
        JNIEnv *env, jclass clazz, jstring event, jstring id, jstring json) {
    jclass cls;
    jobject shared = bridge(env, &cls);
    if (shared == NULL) return NULL;
    jmethodID m = (*env)->GetMethodID(env, cls, "onQuery",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallObjectMethod(env, shared, m, event, id, json);
}
