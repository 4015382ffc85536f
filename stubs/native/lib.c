/*
 * Stand-in for the native library that util.Checker, HardwareHash, Misc, RegistryManager and
 * DVControl load (its name is hidden, so System.loadLibrary asks for "lib.so").
 *
 * - Registry: the Windows registry as a plain text file, one value a line:
 *   "<hkey>\t<subkey>\t<value name>\t<value>", a key alone as "<hkey>\t<subkey>".
 *   The file is $LORVOVIK_REGISTRY, or ~/.lorvovik-registry.
 * - Licence checker (Checker): always refuses.
 * - Hardware hash, random numbers and dates (HardwareHash, Misc): computed for real.
 * - DV camera (DVControl): a stand-in device. Transport commands move a tape position that the
 *   timecode reports; recording writes a real uncompressed AVI; convert copies the file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/time.h>

/* ---------------------------------------------------------------- registry */

static const char *registry_path(void) {
    static char path[4096];
    const char *env = getenv("LORVOVIK_REGISTRY");
    if (env && *env) return env;
    snprintf(path, sizeof path, "%s/.lorvovik-registry", getenv("HOME") ? getenv("HOME") : ".");
    return path;
}

/* finds the line for hkey/subkey/name (name NULL: any line of the key); copies the value */
static int registry_find(int hkey, const char *subkey, const char *name, char *value, size_t size) {
    FILE *f = fopen(registry_path(), "r");
    char line[8192];
    int found = 0;
    if (!f) return 0;
    while (!found && fgets(line, sizeof line, f)) {
        char *fields[4] = {0};
        int n = 0;
        char *p = line;
        line[strcspn(line, "\r\n")] = 0;
        fields[n++] = p;
        while (n < 4 && (p = strchr(p, '\t'))) { *p++ = 0; fields[n++] = p; }
        if (n < 2 || atoi(fields[0]) != hkey || strcmp(fields[1], subkey) != 0) continue;
        if (name == NULL) { found = 1; break; }
        if (n >= 3 && strcmp(fields[2], name) == 0) {
            found = 1;
            if (value) snprintf(value, size, "%s", n == 4 ? fields[3] : "");
        }
    }
    fclose(f);
    return found;
}

/* rewrites the file without the value (name NULL: nothing removed), then appends the line */
static int registry_write(int hkey, const char *subkey, const char *name, const char *value, int remove_only) {
    const char *path = registry_path();
    char tmp[4200], line[8192];
    FILE *in = fopen(path, "r"), *out;
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    out = fopen(tmp, "w");
    if (!out) { if (in) fclose(in); return 1; }
    if (in) {
        while (fgets(line, sizeof line, in)) {
            char copy[8192], *f1, *f2, *f3;
            snprintf(copy, sizeof copy, "%s", line);
            copy[strcspn(copy, "\r\n")] = 0;
            f1 = strchr(copy, '\t');
            f2 = f1 ? strchr(f1 + 1, '\t') : NULL;
            f3 = f2 ? strchr(f2 + 1, '\t') : NULL;
            if (name && f1 && f2) {
                *f1 = 0; *f2 = 0; if (f3) *f3 = 0;
                if (atoi(copy) == hkey && strcmp(f1 + 1, subkey) == 0 && strcmp(f2 + 1, name) == 0) continue;
            }
            fputs(line, out);
        }
        fclose(in);
    }
    if (!remove_only) {
        if (name) fprintf(out, "%d\t%s\t%s\t%s\n", hkey, subkey, name, value);
        else fprintf(out, "%d\t%s\n", hkey, subkey);
    }
    fclose(out);
    return rename(tmp, path) == 0 ? 0 : 1;
}

static char *utf(JNIEnv *env, jstring s) {
    const char *c;
    char *copy;
    if (!s) { copy = malloc(1); copy[0] = 0; return copy; }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

JNIEXPORT jint JNICALL Java_util_RegistryManager_createKey(JNIEnv *env, jobject o, jint hkey, jstring subKey) {
    char *k = utf(env, subKey);
    int r = registry_find(hkey, k, NULL, NULL, 0) ? 0 : registry_write(hkey, k, NULL, NULL, 0);
    free(k);
    return r;
}

JNIEXPORT jint JNICALL Java_util_RegistryManager_createAllAccessibleKey(JNIEnv *env, jobject o, jint hkey, jstring subKey) {
    return Java_util_RegistryManager_createKey(env, o, hkey, subKey);
}

JNIEXPORT jstring JNICALL Java_util_RegistryManager_getStringValue(JNIEnv *env, jobject o, jint hkey, jstring subKey, jstring name) {
    char *k = utf(env, subKey), *n = utf(env, name), value[4096];
    jstring r = registry_find(hkey, k, n, value, sizeof value) ? (*env)->NewStringUTF(env, value) : NULL;
    free(k); free(n);
    return r;
}

JNIEXPORT jint JNICALL Java_util_RegistryManager_setStringValue(JNIEnv *env, jobject o, jint hkey, jstring subKey, jstring name, jstring value) {
    char *k = utf(env, subKey), *n = utf(env, name), *v = utf(env, value);
    int r = registry_write(hkey, k, n, v, 0);
    free(k); free(n); free(v);
    return r;
}

JNIEXPORT jboolean JNICALL Java_util_RegistryManager_existKey(JNIEnv *env, jobject o, jint hkey, jstring subKey) {
    char *k = utf(env, subKey);
    int r = registry_find(hkey, k, NULL, NULL, 0);
    free(k);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_util_RegistryManager_existValue(JNIEnv *env, jobject o, jint hkey, jstring subKey, jstring name) {
    char *k = utf(env, subKey), *n = utf(env, name);
    int r = registry_find(hkey, k, n, NULL, 0);
    free(k); free(n);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_util_RegistryManager_deleteValue(JNIEnv *env, jobject o, jint hkey, jstring subKey, jstring name) {
    char *k = utf(env, subKey), *n = utf(env, name);
    int r = registry_find(hkey, k, n, NULL, 0) ? registry_write(hkey, k, n, NULL, 1) : 1;
    free(k); free(n);
    return r;
}

/* ---------------------------------------------------------------- licence checker: refuses */

JNIEXPORT jint JNICALL Java_util_Checker_getPlatformInfo(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL Java_util_Checker_getTrialDays(JNIEnv *env, jclass c, jstring k, jint a, jint b) { return -1; }
JNIEXPORT jboolean JNICALL Java_util_Checker_validInstallKey(JNIEnv *env, jclass c, jstring a, jstring b) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_util_Checker_validTrialInstallKey(JNIEnv *env, jclass c, jstring a, jstring b, jint x, jint y) { return -1; }
JNIEXPORT jboolean JNICALL Java_util_Checker_checkHardwareHash(JNIEnv *env, jclass c, jstring h) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_util_Checker_checkTrialHardwareHash(JNIEnv *env, jclass c, jstring h) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_util_Checker_checkProductID(JNIEnv *env, jclass c, jstring p) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_util_Checker_validRandomNumber(JNIEnv *env, jclass c, jstring n) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_util_Checker_validPackedDate(JNIEnv *env, jclass c, jstring d) { return JNI_FALSE; }

/* ---------------------------------------------------------------- hardware hash */

static unsigned long fnv1a(unsigned long h, const char *s) {
    for (; *s; s++) { h ^= (unsigned char) *s; h *= 1099511628211UL; }
    return h;
}

/* FNV-1a of the machine id and the product ID (and the months of a trial), in hexadecimal */
static jstring hardware_hash(JNIEnv *env, jstring productID, int months) {
    char id[256] = "", text[64];
    FILE *f = fopen("/etc/machine-id", "r");
    char *p = utf(env, productID);
    unsigned long h = 1469598103934665603UL;
    if (f) { if (!fgets(id, sizeof id, f)) id[0] = 0; fclose(f); }
    h = fnv1a(fnv1a(h, id), p);
    if (months >= 0) { snprintf(text, sizeof text, "%d", months); h = fnv1a(h, text); }
    free(p);
    snprintf(text, sizeof text, "%016lX", h);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_util_HardwareHash__1getHardwareHash(JNIEnv *env, jclass c, jstring productID) {
    return hardware_hash(env, productID, -1);
}

JNIEXPORT jstring JNICALL Java_util_HardwareHash__1getTrialHardwareHash(JNIEnv *env, jclass c, jstring productID, jint months) {
    return hardware_hash(env, productID, months);
}

/* ---------------------------------------------------------------- random numbers and dates */

JNIEXPORT jstring JNICALL Java_util_Misc_setRand(JNIEnv *env, jclass c) {
    char text[16];
    struct timeval tv;
    gettimeofday(&tv, NULL);
    srand((unsigned) (tv.tv_sec ^ tv.tv_usec));
    snprintf(text, sizeof text, "%d", rand() % 1000000);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_util_Misc_getRand(JNIEnv *env, jclass c, jstring s) {
    char *t = utf(env, s);
    int r = atoi(t);
    free(t);
    return r;
}

/* today as yyyymmdd */
static int packed_today(void) {
    time_t now = time(NULL);
    struct tm tm;
    localtime_r(&now, &tm);
    return (tm.tm_year + 1900) * 10000 + (tm.tm_mon + 1) * 100 + tm.tm_mday;
}

JNIEXPORT jstring JNICALL Java_util_Misc_setDate(JNIEnv *env, jclass c) {
    char text[16];
    snprintf(text, sizeof text, "%d", packed_today());
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_util_Misc_getDate(JNIEnv *env, jclass c, jstring s) {
    return Java_util_Misc_getRand(env, c, s);
}

JNIEXPORT jint JNICALL Java_util_Misc_getPackedDate(JNIEnv *env, jclass c) {
    return packed_today();
}

/* ---------------------------------------------------------------- DV camera stand-in */

#define DV_FPS 30
static int dv_open = 0, dv_playing = 0, dv_speed = 1;
static double dv_position = 0;          /* frames on the tape */
static double dv_since = 0;             /* when the position was last brought up to date */
static char rec_file[4096] = "";
static double rec_start = 0;

static double now_seconds(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec + tv.tv_usec / 1e6;
}

static void dv_update(void) {
    double t = now_seconds();
    if (dv_playing) dv_position += (t - dv_since) * DV_FPS * dv_speed;
    if (dv_position < 0) dv_position = 0;
    dv_since = t;
}

static void dv_throw(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "util/DVException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

JNIEXPORT jboolean JNICALL Java_util_DVControl_initDV(JNIEnv *env, jclass c) {
    dv_open = 1;
    dv_since = now_seconds();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_util_DVControl_closeDV(JNIEnv *env, jclass c) { dv_update(); dv_open = 0; dv_playing = 0; }
JNIEXPORT void JNICALL Java_util_DVControl_start(JNIEnv *env, jclass c) { dv_update(); dv_playing = 1; dv_speed = 1; }
JNIEXPORT void JNICALL Java_util_DVControl_stop(JNIEnv *env, jclass c) { dv_update(); dv_playing = 0; }
JNIEXPORT void JNICALL Java_util_DVControl_stepForward(JNIEnv *env, jclass c) { dv_update(); dv_position += 1; }
JNIEXPORT void JNICALL Java_util_DVControl_stepBackward(JNIEnv *env, jclass c) { dv_update(); if (dv_position >= 1) dv_position -= 1; }
JNIEXPORT void JNICALL Java_util_DVControl_rewind(JNIEnv *env, jclass c) { dv_update(); dv_position = 0; }
JNIEXPORT void JNICALL Java_util_DVControl_fastforward(JNIEnv *env, jclass c) { dv_update(); dv_position += 10 * DV_FPS; }
JNIEXPORT void JNICALL Java_util_DVControl_playRewind(JNIEnv *env, jclass c) { dv_update(); dv_playing = 1; dv_speed = -4; }
JNIEXPORT void JNICALL Java_util_DVControl_playFF(JNIEnv *env, jclass c) { dv_update(); dv_playing = 1; dv_speed = 4; }
JNIEXPORT void JNICALL Java_util_DVControl_seekATN(JNIEnv *env, jclass c, jint atn) { dv_update(); dv_position = atn; }

/* the tape position as hours, minutes, seconds and frames in DVControl's static fields */
JNIEXPORT void JNICALL Java_util_DVControl_getTimecode(JNIEnv *env, jclass c) {
    long frames;
    dv_update();
    frames = (long) dv_position;
    (*env)->SetStaticIntField(env, c, (*env)->GetStaticFieldID(env, c, "t_fr", "I"), (jint) (frames % DV_FPS));
    (*env)->SetStaticIntField(env, c, (*env)->GetStaticFieldID(env, c, "t_sec", "I"), (jint) (frames / DV_FPS % 60));
    (*env)->SetStaticIntField(env, c, (*env)->GetStaticFieldID(env, c, "t_min", "I"), (jint) (frames / DV_FPS / 60 % 60));
    (*env)->SetStaticIntField(env, c, (*env)->GetStaticFieldID(env, c, "t_hr", "I"), (jint) (frames / DV_FPS / 3600));
    (*env)->SetStaticIntField(env, c, (*env)->GetStaticFieldID(env, c, "t_tn", "I"), (jint) frames);
}

static void put32(FILE *f, unsigned v) { fputc(v & 255, f); fputc(v >> 8 & 255, f); fputc(v >> 16 & 255, f); fputc(v >> 24 & 255, f); }
static void put16(FILE *f, unsigned v) { fputc(v & 255, f); fputc(v >> 8 & 255, f); }

/* an uncompressed 24-bit AVI of the given frames: each frame one gray level further */
static int write_avi(const char *path, int frames, int width, int height, int fps) {
    unsigned frame_size = width * height * 3, movi_size = 4 + frames * (8 + frame_size);
    unsigned hdrl_size = 4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40));
    unsigned riff_size = 4 + (8 + hdrl_size) + (8 + movi_size) + (8 + 16 * frames);
    unsigned i, j;
    FILE *f = fopen(path, "wb");
    if (!f) return 1;
    fwrite("RIFF", 1, 4, f); put32(f, riff_size); fwrite("AVI ", 1, 4, f);
    fwrite("LIST", 1, 4, f); put32(f, hdrl_size); fwrite("hdrl", 1, 4, f);
    fwrite("avih", 1, 4, f); put32(f, 56);
    put32(f, 1000000 / fps); put32(f, frame_size * fps); put32(f, 0); put32(f, 0x10);
    put32(f, frames); put32(f, 0); put32(f, 1); put32(f, frame_size);
    put32(f, width); put32(f, height); put32(f, 0); put32(f, 0); put32(f, 0); put32(f, 0);
    fwrite("LIST", 1, 4, f); put32(f, 4 + (8 + 56) + (8 + 40)); fwrite("strl", 1, 4, f);
    fwrite("strh", 1, 4, f); put32(f, 56);
    fwrite("vids", 1, 4, f); fwrite("DIB ", 1, 4, f); put32(f, 0); put16(f, 0); put16(f, 0);
    put32(f, 0); put32(f, 1); put32(f, fps); put32(f, 0); put32(f, frames); put32(f, frame_size);
    put32(f, 0xFFFFFFFF); put32(f, 0); put16(f, 0); put16(f, 0); put16(f, width); put16(f, height);
    fwrite("strf", 1, 4, f); put32(f, 40);
    put32(f, 40); put32(f, width); put32(f, height); put16(f, 1); put16(f, 24); put32(f, 0);
    put32(f, frame_size); put32(f, 0); put32(f, 0); put32(f, 0); put32(f, 0);
    fwrite("LIST", 1, 4, f); put32(f, movi_size); fwrite("movi", 1, 4, f);
    for (i = 0; i < (unsigned) frames; i++) {
        fwrite("00db", 1, 4, f); put32(f, frame_size);
        for (j = 0; j < frame_size; j++) fputc((int) (i * 8 % 256), f);
    }
    fwrite("idx1", 1, 4, f); put32(f, 16 * frames);
    for (i = 0; i < (unsigned) frames; i++) {
        fwrite("00db", 1, 4, f); put32(f, 0x10); put32(f, 4 + i * (8 + frame_size)); put32(f, frame_size);
    }
    return fclose(f);
}

JNIEXPORT void JNICALL Java_util_DVControl_startRec(JNIEnv *env, jclass c, jstring fileName) {
    char *p = utf(env, fileName);
    snprintf(rec_file, sizeof rec_file, "%s", p);
    free(p);
    rec_start = now_seconds();
    if (write_avi(rec_file, 1, 160, 120, 10) != 0) dv_throw(env, rec_file);
}

/* the recording, as 10 frames a second of its length */
JNIEXPORT void JNICALL Java_util_DVControl_stopRec(JNIEnv *env, jclass c) {
    int frames = (int) ((now_seconds() - rec_start) * 10);
    if (!rec_file[0]) { dv_throw(env, "not recording"); return; }
    if (write_avi(rec_file, frames < 1 ? 1 : frames, 160, 120, 10) != 0) dv_throw(env, rec_file);
    rec_file[0] = 0;
}

JNIEXPORT void JNICALL Java_util_DVControl_convert(JNIEnv *env, jclass c, jstring source, jstring target) {
    char *s = utf(env, source), *t = utf(env, target), buf[65536];
    FILE *in = fopen(s, "rb"), *out = in ? fopen(t, "wb") : NULL;
    size_t n;
    if (!in || !out) {
        dv_throw(env, in ? t : s);
    } else {
        while ((n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
    }
    if (in) fclose(in);
    if (out) fclose(out);
    free(s); free(t);
}

JNIEXPORT jobjectArray JNICALL Java_util_DVControl_getEncoders(JNIEnv *env, jclass c) {
    jobjectArray a = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, "Uncompressed"));
    return a;
}
