/*
 * Stand-in for libtroika, the Troika game engine's native library (a whole C++ engine that is
 * not part of this repository). It keeps no game: it records each JNI call that the Java side
 * makes, one line a call with its arguments (an array by its length and leading bytes), in the
 * file that the TROIKA_LOG environment variable names, else on standard output.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *record;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void note(const char *format, ...)
{
    va_list args;
    pthread_mutex_lock(&lock);
    if (record == NULL) {
        const char *path = getenv("TROIKA_LOG");
        record = path != NULL ? fopen(path, "a") : NULL;
        if (record == NULL)
            record = stdout;
    }
    va_start(args, format);
    vfprintf(record, format, args);
    va_end(args);
    fputc('\n', record);
    fflush(record);
    pthread_mutex_unlock(&lock);
}

#define CALL(name) JNICALL Java_com_valnezo_troika_NativeLibrary_##name

JNIEXPORT void CALL(init)(JNIEnv *env, jclass cls) { note("init"); }
JNIEXPORT void CALL(deinit)(JNIEnv *env, jclass cls) { note("deinit"); }
JNIEXPORT void CALL(step)(JNIEnv *env, jclass cls) { note("step"); }
JNIEXPORT void CALL(pause)(JNIEnv *env, jclass cls) { note("pause"); }
JNIEXPORT void CALL(resume)(JNIEnv *env, jclass cls) { note("resume"); }

JNIEXPORT void CALL(setScreenSize)(JNIEnv *env, jclass cls, jint w, jint h)
{
    note("setScreenSize %d %d", w, h);
}

JNIEXPORT void CALL(setViewportProperties)(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h)
{
    note("setViewportProperties %d %d %d %d", x, y, w, h);
}

JNIEXPORT void CALL(inputData)(JNIEnv *env, jclass cls, jint mode, jint pointer, jfloat x, jfloat y)
{
    note("inputData %d %d %.1f %.1f", mode, pointer, x, y);
}

JNIEXPORT void CALL(inputKeyData)(JNIEnv *env, jclass cls, jint mode, jint key)
{
    note("inputKeyData %d %d", mode, key);
}

JNIEXPORT void CALL(setReturnedFileNameForJustDownloadedFile)(JNIEnv *env, jclass cls, jstring name)
{
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    note("setReturnedFileNameForJustDownloadedFile %s", text);
    (*env)->ReleaseStringUTFChars(env, name, text);
}

JNIEXPORT void JNICALL Java_com_valnezo_troika_AssetsManager_setJavaReturnedBytes(JNIEnv *env, jclass cls,
                                                                                 jbyteArray bytes)
{
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte lead[8] = {0};
    char text[8 * 4 + 1] = "";
    int shown = length < 8 ? length : 8, used = 0;
    (*env)->GetByteArrayRegion(env, bytes, 0, shown, lead);
    for (int i = 0; i < shown; i++)
        used += snprintf(text + used, sizeof text - used, " %d", (unsigned char) lead[i]);
    note("setJavaReturnedBytes %d%s", length, text);
}
