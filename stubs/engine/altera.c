/*
 * Stand-in for the game's native Vulkan engine (libaltera), which is not part of this project.
 * It renders nothing and runs no game: each native method that the Java side calls writes one line
 * with its arguments to Android's log under the tag "altera-engine", so that a run or a test can
 * see what reached the engine. mainloop logs and returns. onCutEmoji really cuts: it drops the
 * characters outside the Basic Multilingual Plane (UTF-16 surrogate pairs).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void logline(JNIEnv *env, const char *fmt, ...)
{
    char buf[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "altera-engine");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_jp_jalretra_altera_VulkanView_mainloop(JNIEnv *env, jclass cls)
{
    logline(env, "mainloop");
}

JNIEXPORT void JNICALL Java_jp_jalretra_altera_VulkanView_onSurfaceCreated(JNIEnv *env, jclass cls, jobject surface)
{
    logline(env, "onSurfaceCreated %s", surface != NULL ? "surface" : "null");
}

JNIEXPORT void JNICALL Java_jp_jalretra_altera_VulkanView_onSurfaceChanged(JNIEnv *env, jclass cls, jint width, jint height)
{
    logline(env, "onSurfaceChanged %d %d", width, height);
}

JNIEXPORT void JNICALL Java_jp_jalretra_altera_VulkanView_onSurfaceDestroyed(JNIEnv *env, jclass cls)
{
    logline(env, "onSurfaceDestroyed");
}

JNIEXPORT void JNICALL Java_jp_jalretra_altera_VulkanView_setTouchPoint(JNIEnv *env, jclass cls, jint action,
        jint pointerId, jfloat x, jfloat y, jint inputTime)
{
    logline(env, "setTouchPoint %d %d %.1f %.1f %d", action, pointerId, x, y, inputTime);
}

JNIEXPORT jstring JNICALL Java_jp_co_lorretor_fzgui_GuiManager_onCutEmoji(JNIEnv *env, jclass cls, jstring text)
{
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    logline(env, "onCutEmoji [%s]", utf);
    (*env)->ReleaseStringUTFChars(env, text, utf);

    jsize length = (*env)->GetStringLength(env, text);
    const jchar *in = (*env)->GetStringChars(env, text, NULL);
    jchar *out = malloc((length + 1) * sizeof(jchar));
    jsize kept = 0;
    for (jsize i = 0; i < length; i++) {
        if (in[i] < 0xD800 || in[i] > 0xDFFF)
            out[kept++] = in[i];
    }
    (*env)->ReleaseStringChars(env, text, in);
    jstring result = (*env)->NewString(env, out, kept);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_jp_co_lorretor_fzgui_GuiManager_onEndInputText(JNIEnv *env, jclass cls, jstring message,
        jint result)
{
    const char *utf = (*env)->GetStringUTFChars(env, message, NULL);
    logline(env, "onEndInputText [%s] %d", utf, result);
    (*env)->ReleaseStringUTFChars(env, message, utf);
}
