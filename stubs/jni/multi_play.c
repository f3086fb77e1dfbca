/* Stand-in for the native multi-stream player (libmulti_play.so) behind com.cyviria.multiplay.JavaMultiPlay.
 * It plays nothing: it keeps the added segment URLs with their speed and percent, selects the fastest one,
 * and reports through the Java callbacks onJniCallback (URL to play) and onJniOnResult (TsList JSON)
 * while they are registered. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_cyviria_multiplay_JavaMultiPlay_##name

typedef struct {
    char *url;
    int speed;
    int percent;
    long added_ms;
} Segment;

static Segment *segs;
static int count, max_count;
static int selected = -1;
static int playing, pre_stopped, reselecting;
static int cb_registered, result_registered;
static char *config;

static long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static void clear(void)
{
    for (int i = 0; i < count; i++)
        free(segs[i].url);
    free(segs);
    free(config);
    segs = NULL;
    config = NULL;
    count = max_count = 0;
    selected = -1;
    playing = pre_stopped = reselecting = 0;
    cb_registered = result_registered = 0;
}

/* {"TsList":[{"Id":i,"Selected":0|1,"Percent":p,"Time":ms since added},...]}; caller frees. */
static char *results_json(void)
{
    size_t cap = 16 + (size_t)count * 80, len;
    char *s = malloc(cap);
    long now = now_ms();
    len = (size_t)sprintf(s, "{\"TsList\":[");
    for (int i = 0; i < count; i++)
        len += (size_t)sprintf(s + len, "%s{\"Id\":%d,\"Selected\":%d,\"Percent\":%d,\"Time\":%ld}",
                               i ? "," : "", i, i == selected, segs[i].percent, now - segs[i].added_ms);
    strcpy(s + len, "]}");
    return s;
}

static void report(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    if (cb_registered && selected >= 0) {
        jmethodID m = (*env)->GetStaticMethodID(env, cls, "onJniCallback", "(Ljava/lang/String;)V");
        jstring url = (*env)->NewStringUTF(env, segs[selected].url);
        (*env)->CallStaticVoidMethod(env, cls, m, url);
        (*env)->DeleteLocalRef(env, url);
        if ((*env)->ExceptionCheck(env))
            return;
    }
    if (result_registered) {
        jmethodID m = (*env)->GetStaticMethodID(env, cls, "onJniOnResult", "(Ljava/lang/String;Z)V");
        char *json = results_json();
        jstring text = (*env)->NewStringUTF(env, json);
        free(json);
        (*env)->CallStaticVoidMethod(env, cls, m, text, (jboolean)playing);
        (*env)->DeleteLocalRef(env, text);
    }
}

static int fastest(void)
{
    int best = count ? 0 : -1;
    for (int i = 1; i < count; i++)
        if (segs[i].speed > segs[best].speed)
            best = i;
    return best;
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject thiz) { clear(); }
JNIEXPORT void JNICALL FN(delete)(JNIEnv *env, jobject thiz) { clear(); }

JNIEXPORT void JNICALL FN(SetParams)(JNIEnv *env, jobject thiz, jint maxCount, jint highSpeed, jint lowSpeed,
        jint highPercent, jint midPercent, jint lowPercent, jint preloadTs, jint overtime)
{
    max_count = maxCount;
}

JNIEXPORT void JNICALL FN(SetConfig)(JNIEnv *env, jobject thiz, jstring text)
{
    const char *c = (*env)->GetStringUTFChars(env, text, NULL);
    free(config);
    config = strdup(c);
    (*env)->ReleaseStringUTFChars(env, text, c);
}

/* Refused once SetParams' maxCount segments are held (no limit while maxCount <= 0). */
JNIEXPORT jboolean JNICALL FN(AddUrl)(JNIEnv *env, jobject thiz, jstring segment, jint speed, jint percent)
{
    if (max_count > 0 && count >= max_count)
        return JNI_FALSE;
    const char *c = (*env)->GetStringUTFChars(env, segment, NULL);
    segs = realloc(segs, (size_t)(count + 1) * sizeof(Segment));
    segs[count].url = strdup(c);
    segs[count].speed = speed;
    segs[count].percent = percent;
    segs[count].added_ms = now_ms();
    count++;
    (*env)->ReleaseStringUTFChars(env, segment, c);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(Start)(JNIEnv *env, jobject thiz)
{
    selected = fastest();
    playing = selected >= 0;
    pre_stopped = 0;
    report(env, thiz);
}

JNIEXPORT void JNICALL FN(Stop)(JNIEnv *env, jobject thiz)
{
    playing = 0;
    report(env, thiz);
}

/* A click switches to the next segment. */
JNIEXPORT void JNICALL FN(Click)(JNIEnv *env, jobject thiz)
{
    if (count == 0)
        return;
    selected = (selected + 1) % count;
    report(env, thiz);
}

JNIEXPORT jboolean JNICALL FN(SetReSelection)(JNIEnv *env, jobject thiz)
{
    reselecting = count > 0;
    return (jboolean)reselecting;
}

JNIEXPORT jboolean JNICALL FN(StopReSelection)(JNIEnv *env, jobject thiz)
{
    jboolean was = (jboolean)reselecting;
    reselecting = 0;
    return was;
}

JNIEXPORT jboolean JNICALL FN(IsReSelectionFinish)(JNIEnv *env, jobject thiz) { return (jboolean)!reselecting; }
JNIEXPORT void JNICALL FN(StopPre)(JNIEnv *env, jobject thiz) { pre_stopped = 1; }
JNIEXPORT jboolean JNICALL FN(IsPreStop)(JNIEnv *env, jobject thiz) { return (jboolean)pre_stopped; }

JNIEXPORT jboolean JNICALL FN(RePlay)(JNIEnv *env, jobject thiz)
{
    if (count == 0)
        return JNI_FALSE;
    FN(Start)(env, thiz);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(Play)(JNIEnv *env, jobject thiz) { playing = selected >= 0; }

static jstring json_string(JNIEnv *env)
{
    char *json = results_json();
    jstring s = (*env)->NewStringUTF(env, json);
    free(json);
    return s;
}

/* The preload result is empty once preloading is stopped. */
JNIEXPORT jstring JNICALL FN(GetPreResult)(JNIEnv *env, jobject thiz)
{
    return pre_stopped ? (*env)->NewStringUTF(env, "") : json_string(env);
}

JNIEXPORT jstring JNICALL FN(GetResult)(JNIEnv *env, jobject thiz) { return json_string(env); }
JNIEXPORT jint JNICALL FN(GetCurBufPer)(JNIEnv *env, jobject thiz) { return selected >= 0 ? segs[selected].percent : 0; }
JNIEXPORT jint JNICALL FN(GetCurRate)(JNIEnv *env, jobject thiz) { return selected >= 0 ? segs[selected].speed : 0; }

JNIEXPORT void JNICALL FN(RegisterCallback)(JNIEnv *env, jobject thiz, jboolean on) { cb_registered = on; }
JNIEXPORT void JNICALL FN(RegisterOnResult)(JNIEnv *env, jobject thiz, jboolean on) { result_registered = on; }
