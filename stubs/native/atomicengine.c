/* Stand-in for the native atomic engine library: each JNI entry forwards to the Java class standin.engine.EngineStandIn. */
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
