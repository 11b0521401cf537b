/*
 * Stand-in for the app's native library "keys" (libkeys.so), whose functions WebPOST/URLhelper
 * declares; not app code. Each function returns the Base64 of a value taken from the stand-in
 * settings (Java class standin.StandIn, system properties):
 *   - the URLs: StandIn.baseUrl() + "/web/" + the function's name, an endpoint of the local
 *     stand-in server (standin.WebEndpoints);
 *   - GcmAPIKey, GcmSenderId: StandIn.gcmApiKey(), StandIn.gcmSenderId(), the values that the
 *     stand-in push relay accepts.
 * The pom builds it with gcc into target/native/libkeys.so; -Djava.library.path (pom property
 * robolectric.jvm.args) lets System.loadLibrary("keys") find it. A JVM binds it to one class
 * loader: the Robolectric sandbox that first loads URLhelper.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* The Base64 (with padding, no line breaks) of text, as a Java string. */
static jstring base64(JNIEnv *env, const char *text) {
    size_t n = strlen(text), o = 0;
    const unsigned char *s = (const unsigned char *) text;
    char *out = malloc((n + 2) / 3 * 4 + 1);
    if (out == NULL) return NULL;
    for (size_t i = 0; i < n; i += 3) {
        unsigned long v = (unsigned long) s[i] << 16;
        if (i + 1 < n) v |= (unsigned long) s[i + 1] << 8;
        if (i + 2 < n) v |= s[i + 2];
        out[o++] = B64[(v >> 18) & 63];
        out[o++] = B64[(v >> 12) & 63];
        out[o++] = i + 1 < n ? B64[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    out[o] = 0;
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

/* Base64 of StandIn.<method>() followed by suffix; NULL with a Java exception pending on failure. */
static jstring setting(JNIEnv *env, const char *method, const char *suffix) {
    jclass c = (*env)->FindClass(env, "standin/StandIn");
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, method, "()Ljava/lang/String;");
    if (m == NULL) return NULL;
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, c, m);
    if ((*env)->ExceptionCheck(env) || v == NULL) return NULL;
    const char *value = (*env)->GetStringUTFChars(env, v, NULL);
    if (value == NULL) return NULL;
    char *text = malloc(strlen(value) + strlen(suffix) + 1);
    jstring r = NULL;
    if (text != NULL) {
        strcpy(text, value);
        strcat(text, suffix);
        r = base64(env, text);
        free(text);
    }
    (*env)->ReleaseStringUTFChars(env, v, value);
    return r;
}

#define FN(name) JNIEXPORT jstring JNICALL Java_com_code_bluegeny_myhomeview_WebPOST_URLhelper_##name(JNIEnv *env, jclass cls)
#define URL(name) FN(name) { return setting(env, "baseUrl", "/web/" #name); }

URL(VerifyIapURL)
URL(LatestNotice)
URL(LatestNoticeEN)
URL(NoticeGet)
URL(NoticeGetEN)
URL(TwServerList)
URL(ApServerList)
URL(ServerList)
URL(PROMOTION)
URL(BeforePurchaseKr)
URL(BeforePurchaseEn)
URL(Intro)
URL(IntroEN)
URL(FAQKR)
URL(FAQEN)
URL(BranchSetCredit)
URL(BranchRemove)
URL(BranchSumCredit)
URL(BranchGetCredit)
URL(OneMoreStep)
URL(OneMoreStepEN)
URL(GCMSENDER)

FN(GcmAPIKey) { return setting(env, "gcmApiKey", ""); }
FN(GcmSenderId) { return setting(env, "gcmSenderId", ""); }
