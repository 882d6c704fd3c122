/*
 * Stand-in for the native pipeline libtizi behind TiziJNI. The real library demuxes, decodes and
 * renders DVB-T; this one only reads the broadcast as plain text (stubs/README.md), from the
 * simulator bundle file or from the tuner box's /tvnb API through java.net, and hands channels,
 * video size, stream time and EPG events to the Java objects that TiziJNI registers.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_SERVICES 64
#define MAX_EVENTS 256
#define MAX_AUDIO 8
/* The DVB-T UHF raster that the tuner goes through: channels 21 to 69, in kHz. */
#define FIRST_FREQUENCY 474000
#define LAST_FREQUENCY 858000
#define FREQUENCY_STEP 8000

typedef struct {
    int frequency, bandwidth, videoPID, pcrPID, audioCount, width, height;
    int audioPIDs[MAX_AUDIO];
    long long epgKey;
    float aspect;
    char name[128];
} Service;

typedef struct {
    long long epgKey;
    int eventID, start, duration;
    char title[128], description[256];
} Event;

typedef struct {
    long long time;
    int serviceCount, eventCount;
    Service services[MAX_SERVICES];
    Event events[MAX_EVENTS];
} Broadcast;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static jobject uiObject, videoObject, epgController;
static int fileInput, audioMuted, audioPID = -1;
/* pids, fileName, ip, port, sessionID, bandwidth, frequency */
static char settings[7][512];
static volatile int stopScan;
static int stopPlayback = 1;

static void keep(JNIEnv *env, jobject *slot, jobject object)
{
    pthread_mutex_lock(&lock);
    if (*slot)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = object ? (*env)->NewGlobalRef(env, object) : NULL;
    pthread_mutex_unlock(&lock);
}

static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static char *append(char *text, size_t *length, const char *bytes, size_t count)
{
    text = realloc(text, *length + count + 1);
    memcpy(text + *length, bytes, count);
    *length += count;
    text[*length] = 0;
    return text;
}

/* Reads a whole URL through java.net, so the JVM's proxy settings apply. */
static char *fetchURL(JNIEnv *env, const char *address)
{
    jclass urlClass = (*env)->FindClass(env, "java/net/URL");
    jobject url = (*env)->NewObject(env, urlClass,
            (*env)->GetMethodID(env, urlClass, "<init>", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, address));
    if (failed(env))
        return NULL;
    jobject in = (*env)->CallObjectMethod(env, url,
            (*env)->GetMethodID(env, urlClass, "openStream", "()Ljava/io/InputStream;"));
    if (failed(env))
        return NULL;
    jclass streamClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, streamClass, "read", "([B)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 4096);
    char chunk[4096], *text = NULL;
    size_t length = 0;
    jint count;
    while ((count = (*env)->CallIntMethod(env, in, read, buffer)) > 0) {
        (*env)->GetByteArrayRegion(env, buffer, 0, count, (jbyte *) chunk);
        text = append(text, &length, chunk, count);
    }
    failed(env);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, streamClass, "close", "()V"));
    failed(env);
    return text ? text : append(NULL, &length, "", 0);
}

static char *readFile(const char *path)
{
    FILE *file = fopen(path, "rb");
    if (!file)
        return NULL;
    char chunk[4096], *text = NULL;
    size_t length = 0, count;
    while ((count = fread(chunk, 1, sizeof chunk, file)) > 0)
        text = append(text, &length, chunk, count);
    fclose(file);
    return text ? text : append(NULL, &length, "", 0);
}

/* Splits line at '|' in place; returns the number of fields. */
static int split(char *line, char **fields, int max)
{
    int count = 0;
    while (count < max) {
        fields[count++] = line;
        line = strchr(line, '|');
        if (!line)
            break;
        *line++ = 0;
    }
    return count;
}

static int hasService(const Broadcast *broadcast, long long epgKey)
{
    for (int i = 0; i < broadcast->serviceCount; i++)
        if (broadcast->services[i].epgKey == epgKey)
            return 1;
    return 0;
}

static void parse(Broadcast *broadcast, char *text, int frequency, int wantEvents)
{
    char *fields[12], *save = NULL;
    for (char *line = strtok_r(text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        int count = split(line, fields, 12);
        if (count == 2 && !strcmp(fields[0], "time")) {
            broadcast->time = atoll(fields[1]);
        } else if (!wantEvents && count == 11 && !strcmp(fields[0], "service")
                   && atoi(fields[1]) == frequency && broadcast->serviceCount < MAX_SERVICES) {
            Service *s = &broadcast->services[broadcast->serviceCount++];
            s->frequency = frequency;
            s->bandwidth = atoi(fields[2]);
            snprintf(s->name, sizeof s->name, "%s", fields[3]);
            s->videoPID = atoi(fields[4]);
            s->pcrPID = atoi(fields[5]);
            for (char *pid = fields[6]; pid && *pid && s->audioCount < MAX_AUDIO; pid = strchr(pid, ',')) {
                if (*pid == ',')
                    pid++;
                s->audioPIDs[s->audioCount++] = atoi(pid);
            }
            s->epgKey = atoll(fields[7]);
            s->width = atoi(fields[8]);
            s->height = atoi(fields[9]);
            s->aspect = (float) atof(fields[10]);
        } else if (wantEvents && count == 7 && !strcmp(fields[0], "event")
                   && hasService(broadcast, atoll(fields[1])) && broadcast->eventCount < MAX_EVENTS) {
            Event *e = &broadcast->events[broadcast->eventCount++];
            e->epgKey = atoll(fields[1]);
            e->eventID = atoi(fields[2]);
            e->start = atoi(fields[3]);
            e->duration = atoi(fields[4]);
            snprintf(e->title, sizeof e->title, "%s", fields[5]);
            snprintf(e->description, sizeof e->description, "%s", fields[6]);
        }
    }
}

/* What the tuner receives on one frequency, from the bundle file or from the box: the stream
 * time, the services on it and their events. Returns 0 when nothing could be read. */
static int tune(JNIEnv *env, int frequency, Broadcast *broadcast)
{
    char *text;
    memset(broadcast, 0, sizeof *broadcast);
    pthread_mutex_lock(&lock);
    if (fileInput) {
        pthread_mutex_unlock(&lock);
        text = readFile(settings[1]);
    } else {
        char address[2048];
        snprintf(address, sizeof address, "http://%s:%s/tvnb?sessionid=%s&op=tune&frequency=%d",
                 settings[2], settings[3], settings[4], frequency);
        pthread_mutex_unlock(&lock);
        text = fetchURL(env, address);
    }
    if (!text)
        return 0;
    char *copy = strdup(text);
    parse(broadcast, text, frequency, 0);
    parse(broadcast, copy, frequency, 1);
    free(text);
    free(copy);
    return 1;
}

static jcharArray chars(JNIEnv *env, const char *utf8)
{
    jstring string = (*env)->NewStringUTF(env, utf8);
    jclass stringClass = (*env)->GetObjectClass(env, string);
    return (*env)->CallObjectMethod(env, string,
            (*env)->GetMethodID(env, stringClass, "toCharArray", "()[C"));
}

static jobject newChannel(JNIEnv *env, jclass channelClass, const Service *s)
{
    jobject channel = (*env)->NewObject(env, channelClass,
            (*env)->GetMethodID(env, channelClass, "<init>", "()V"));
    (*env)->CallVoidMethod(env, channel,
            (*env)->GetMethodID(env, channelClass, "setName", "([C)V"), chars(env, s->name));
    (*env)->SetIntField(env, channel, (*env)->GetFieldID(env, channelClass, "videoPID_", "I"), s->videoPID);
    (*env)->SetIntField(env, channel, (*env)->GetFieldID(env, channelClass, "pcrPID_", "I"), s->pcrPID);
    (*env)->SetIntField(env, channel, (*env)->GetFieldID(env, channelClass, "frequency_", "I"), s->frequency);
    (*env)->SetIntField(env, channel, (*env)->GetFieldID(env, channelClass, "bandwidth_", "I"), s->bandwidth);
    (*env)->SetLongField(env, channel, (*env)->GetFieldID(env, channelClass, "epgLookupKey_", "J"), s->epgKey);
    jintArray audio = (*env)->NewIntArray(env, s->audioCount);
    (*env)->SetIntArrayRegion(env, audio, 0, s->audioCount, s->audioPIDs);
    (*env)->SetObjectField(env, channel, (*env)->GetFieldID(env, channelClass, "audioPIDs_", "[I"), audio);
    return channel;
}

static jobject newEvent(JNIEnv *env, jclass eventClass, const Event *e)
{
    jobject event = (*env)->NewObject(env, eventClass, (*env)->GetMethodID(env, eventClass, "<init>", "()V"));
    (*env)->SetIntField(env, event, (*env)->GetFieldID(env, eventClass, "eventID_", "I"), e->eventID);
    (*env)->SetIntField(env, event, (*env)->GetFieldID(env, eventClass, "startTime_", "I"), e->start);
    (*env)->SetIntField(env, event, (*env)->GetFieldID(env, eventClass, "duration_", "I"), e->duration);
    (*env)->CallVoidMethod(env, event,
            (*env)->GetMethodID(env, eventClass, "setTitle", "([C)V"), chars(env, e->title));
    (*env)->CallVoidMethod(env, event,
            (*env)->GetMethodID(env, eventClass, "setDescription", "([C)V"), chars(env, e->description));
    return event;
}

/* A global reference to the registered object, or NULL; the caller deletes it. */
static jobject registered(JNIEnv *env, jobject *slot)
{
    pthread_mutex_lock(&lock);
    jobject object = *slot ? (*env)->NewGlobalRef(env, *slot) : NULL;
    pthread_mutex_unlock(&lock);
    return object;
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_setVideoObject(JNIEnv *env, jclass c, jobject o)
{
    keep(env, &videoObject, o);
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_setUIObject(JNIEnv *env, jclass c, jobject o)
{
    keep(env, &uiObject, o);
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_setEPGController(JNIEnv *env, jclass c, jobject o)
{
    keep(env, &epgController, o);
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_updateSettings(JNIEnv *env, jclass c,
        jbooleanArray bools, jobjectArray strings)
{
    jboolean flags[2];
    (*env)->GetBooleanArrayRegion(env, bools, 0, 2, flags);
    pthread_mutex_lock(&lock);
    fileInput = flags[0];
    audioMuted = flags[1];
    for (int i = 0; i < 7; i++) {
        jstring value = (*env)->GetObjectArrayElement(env, strings, i);
        const char *utf8 = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
        snprintf(settings[i], sizeof settings[i], "%s", utf8 ? utf8 : "");
        if (utf8)
            (*env)->ReleaseStringUTFChars(env, value, utf8);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_startScanning(JNIEnv *env, jclass c)
{
    static Broadcast broadcast;
    static Service found[MAX_SERVICES];
    int foundCount = 0;
    int outOf = (LAST_FREQUENCY - FIRST_FREQUENCY) / FREQUENCY_STEP + 1;
    jobject ui = registered(env, &uiObject);
    jmethodID update = ui ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ui), "update", "(III)V") : NULL;

    stopScan = 0;
    for (int step = 0; step < outOf && !stopScan; step++) {
        if (tune(env, FIRST_FREQUENCY + step * FREQUENCY_STEP, &broadcast))
            for (int i = 0; i < broadcast.serviceCount && foundCount < MAX_SERVICES; i++)
                found[foundCount++] = broadcast.services[i];
        if (ui) {
            (*env)->CallVoidMethod(env, ui, update, step + 1, outOf, foundCount);
            failed(env);
        }
        usleep(20000); /* the time a tuner takes to lock on a frequency */
    }
    if (ui && !stopScan) {
        jclass channelClass = (*env)->FindClass(env, "com/galvirix/tizi/EQTVDVBChannel");
        jobjectArray channels = (*env)->NewObjectArray(env, foundCount, channelClass, NULL);
        for (int i = 0; i < foundCount; i++) {
            jobject channel = newChannel(env, channelClass, &found[i]);
            (*env)->SetObjectArrayElement(env, channels, i, channel);
            (*env)->DeleteLocalRef(env, channel);
        }
        (*env)->CallVoidMethod(env, ui, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ui),
                "setChannelList", "([Lcom/galvirix/tizi/EQTVDVBChannel;)V"), channels);
        failed(env);
    }
    if (ui)
        (*env)->DeleteGlobalRef(env, ui);
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_stopScanning(JNIEnv *env, jclass c)
{
    stopScan = 1;
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_prepareProcessing(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    stopPlayback = 0;
    pthread_mutex_unlock(&lock);
}

/* Reports the playing channel's video size, the stream time and its current and next events. */
static void play(JNIEnv *env, Broadcast *broadcast, int videoPID, int firstAudioPID)
{
    const Service *s = NULL;
    for (int i = 0; i < broadcast->serviceCount && !s; i++)
        if (broadcast->services[i].videoPID == videoPID && (videoPID != -1
                || (broadcast->services[i].audioCount && broadcast->services[i].audioPIDs[0] == firstAudioPID)))
            s = &broadcast->services[i];
    if (!s)
        return;

    jobject video = registered(env, &videoObject);
    if (video && s->videoPID != -1) {
        (*env)->CallVoidMethod(env, video, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, video),
                "updateVideoSize", "(IIF)V"), s->width, s->height, s->aspect);
        failed(env);
    }
    if (video)
        (*env)->DeleteGlobalRef(env, video);

    jobject epg = registered(env, &epgController);
    if (!epg)
        return;
    jclass epgClass = (*env)->GetObjectClass(env, epg);
    (*env)->CallVoidMethod(env, epg, (*env)->GetMethodID(env, epgClass, "updateCurrentEPGTime", "(J)V"),
            (jlong) broadcast->time);
    failed(env);

    /* The current event is the first of this service's events that has not ended yet; the next
     * one follows it. Events are listed by start time. */
    const Event *currentNext[2];
    int count = 0;
    for (int i = 0; i < broadcast->eventCount && count < 2; i++) {
        const Event *e = &broadcast->events[i];
        if (e->epgKey == s->epgKey && e->start + (long long) e->duration > broadcast->time)
            currentNext[count++] = e;
    }
    jclass eventClass = (*env)->FindClass(env, "com/galvirix/tizi/EPGEvent");
    jobjectArray events = (*env)->NewObjectArray(env, count, eventClass, NULL);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, events, i, newEvent(env, eventClass, currentNext[i]));
    (*env)->CallVoidMethod(env, epg, (*env)->GetMethodID(env, epgClass, "updateCurrentNext",
            "(J[Lcom/galvirix/tizi/EPGEvent;)V"), (jlong) s->epgKey, events);
    failed(env);
    (*env)->DeleteGlobalRef(env, epg);
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_startProcessing(JNIEnv *env, jclass c)
{
    static Broadcast broadcast;
    int videoPID = -1, firstAudioPID = -1, frequency;
    pthread_mutex_lock(&lock);
    sscanf(settings[0], "%d,%d", &videoPID, &firstAudioPID);
    frequency = atoi(settings[6]);
    int stop = stopPlayback;
    pthread_mutex_unlock(&lock);

    if (!stop && tune(env, frequency, &broadcast))
        play(env, &broadcast, videoPID, firstAudioPID);

    pthread_mutex_lock(&lock);
    while (!stopPlayback)
        pthread_cond_wait(&stopped, &lock);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_stopProcessing(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    stopPlayback = 1;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_galvirix_tizi_TiziJNI_updateWindow(JNIEnv *env, jclass c,
        jobject surface, jint width, jint height)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galvirix_tizi_TiziJNI_updateMute(JNIEnv *env, jclass c, jboolean muted)
{
    pthread_mutex_lock(&lock);
    audioMuted = muted;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_switchToAudioPID(JNIEnv *env, jclass c, jint pid)
{
    pthread_mutex_lock(&lock);
    audioPID = pid;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_startMonitoring(JNIEnv *env, jclass c)
{
}

JNIEXPORT void JNICALL Java_com_galvirix_tizi_TiziJNI_stopMonitoring(JNIEnv *env, jclass c)
{
}
