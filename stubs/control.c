/*
 * Stand-in for the SDK's native library "control" (libcontrol.so), which can't be had here.
 * It is not the real engine: it plays the cloud and the field gateways for ControlNative's
 * callers, and neither decodes nor draws video.
 *
 * Setting: the environment variable CONTROL_GATEWAYS lists the gateway ids that are online,
 * comma-separated (e.g. "p1/gw1,p1/gw2"); unset, none is.
 *
 * While a stream is connected, a thread sends its frames about 30 times a second: an Annex-B
 * start code, a NAL header (IDR on every 30th, the key frames) and the frame's counter, plus a grey
 * NV12 picture on key frames; once a second it reports what it counted for that stream.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAX_CONNS 32
#define ID_LEN 256
#define WIDTH 640
#define HEIGHT 360
#define FRAME_MS 33
#define KEY_INTERVAL 30

typedef struct {
    int used;
    int fd;
    int stream_id;
    char gw[ID_LEN];
    long long start_ms;
    long long last_report_ms;
    int frame_no;
    int sec_frames;
    int sec_bytes;
    long long last_pts;
} conn_t;

typedef struct {
    int used;
    int fd;
    jobject surface;
} window_t;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static conn_t g_conns[MAX_CONNS];
static window_t g_windows[MAX_CONNS];
static pthread_t g_thread;
static int g_thread_running;
static volatile int g_quit;
static int g_audio_frames;
static int g_audio_bytes;
static int g_hardware_decoder = 1;
static int g_print_decode_time;
static int g_use_software_decoder;

static jobject g_listener;
static jclass g_media_state_class;
static jmethodID g_media_state_init;
static jfieldID g_media_state_frames, g_media_state_bytes;
static jmethodID m_on_state, m_on_report_data, m_on_audio_state, m_on_latency, m_on_field_state,
        m_on_media_state, m_on_video_time, m_on_frame_data, m_on_encoded_frame;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Copies a Java string into buf; null gives "". */
static const char *copy_string(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

static int gateway_online(const char *id) {
    const char *list = getenv("CONTROL_GATEWAYS");
    size_t len = strlen(id);
    if (list == NULL || len == 0) {
        return 0;
    }
    for (const char *p = list; *p;) {
        const char *end = strchr(p, ',');
        size_t n = end ? (size_t) (end - p) : strlen(p);
        if (n == len && strncmp(p, id, n) == 0) {
            return 1;
        }
        if (!end) {
            break;
        }
        p = end + 1;
    }
    return 0;
}

/* Streams connected on a gateway; the caller holds g_lock. */
static int stream_count(const char *id) {
    int count = 0;
    for (int i = 0; i < MAX_CONNS; i++) {
        if (g_conns[i].used && strcmp(g_conns[i].gw, id) == 0) {
            count++;
        }
    }
    return count;
}

/* A local reference to the listener, or NULL when none is set. */
static jobject take_listener(JNIEnv *env) {
    pthread_mutex_lock(&g_lock);
    jobject listener = g_listener ? (*env)->NewLocalRef(env, g_listener) : NULL;
    pthread_mutex_unlock(&g_lock);
    return listener;
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void send_state(JNIEnv *env, const char *gw, int stream_id, int state) {
    jobject listener = take_listener(env);
    if (listener != NULL) {
        jstring jgw = (*env)->NewStringUTF(env, gw);
        (*env)->CallVoidMethod(env, listener, m_on_state, jgw, stream_id, state, 0);
        clear_exception(env);
        (*env)->DeleteLocalRef(env, jgw);
        (*env)->DeleteLocalRef(env, listener);
    }
}

/* What the frame thread sends for one stream in one tick, taken under g_lock. */
typedef struct {
    char gw[ID_LEN];
    int stream_id, fd, counter, key, report;
    long long pts;
    int sec_frames, sec_bytes;
} tick_t;

static void send_tick(JNIEnv *env, jobject listener, const tick_t *t) {
    jstring jgw = (*env)->NewStringUTF(env, t->gw);
    unsigned char data[9] = {0, 0, 0, 1, t->key ? 0x65 : 0x41,
                             (unsigned char) (t->counter >> 24), (unsigned char) (t->counter >> 16),
                             (unsigned char) (t->counter >> 8), (unsigned char) t->counter};
    jbyteArray jdata = (*env)->NewByteArray(env, sizeof(data));
    (*env)->SetByteArrayRegion(env, jdata, 0, sizeof(data), (const jbyte *) data);
    (*env)->CallVoidMethod(env, listener, m_on_encoded_frame, jgw, t->stream_id, t->fd, jdata,
                           (jint) sizeof(data), 0, (jboolean) t->key, WIDTH, HEIGHT, (jlong) t->pts);
    clear_exception(env);
    if (t->key) {
        int size = WIDTH * HEIGHT * 3 / 2;
        jbyteArray nv12 = (*env)->NewByteArray(env, size);
        jbyte *grey = (*env)->GetByteArrayElements(env, nv12, NULL);
        memset(grey, 128, size);
        (*env)->ReleaseByteArrayElements(env, nv12, grey, 0);
        (*env)->CallVoidMethod(env, listener, m_on_frame_data, jgw, t->stream_id, t->fd, nv12, WIDTH,
                               HEIGHT, (jlong) t->pts);
        clear_exception(env);
    }
    if (t->report) {
        int kbps = t->sec_bytes * 8 / 1000;
        (*env)->CallVoidMethod(env, listener, m_on_media_state, t->fd, WIDTH, HEIGHT, kbps,
                               (jlong) t->sec_frames, 0, (jlong) t->sec_bytes, (jlong) t->pts, 0);
        clear_exception(env);
        (*env)->CallVoidMethod(env, listener, m_on_field_state, jgw, t->stream_id, WIDTH, HEIGHT, kbps,
                               0, t->sec_frames);
        clear_exception(env);
        (*env)->CallVoidMethod(env, listener, m_on_latency, jgw, t->stream_id, (jlong) 0, (jlong) 0,
                               (jlong) 0, 0);
        clear_exception(env);
        (*env)->CallVoidMethod(env, listener, m_on_video_time, jgw, t->stream_id, (jlong) t->pts);
        clear_exception(env);
    }
}

static void *frame_thread(void *arg) {
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    tick_t ticks[MAX_CONNS];
    while (!g_quit) {
        long long now = now_ms();
        int n = 0;
        pthread_mutex_lock(&g_lock);
        for (int i = 0; i < MAX_CONNS; i++) {
            conn_t *c = &g_conns[i];
            if (!c->used) {
                continue;
            }
            tick_t *t = &ticks[n++];
            snprintf(t->gw, ID_LEN, "%s", c->gw);
            t->stream_id = c->stream_id;
            t->fd = c->fd;
            t->counter = c->frame_no;
            t->key = c->frame_no % KEY_INTERVAL == 0;
            t->pts = now - c->start_ms;
            c->frame_no++;
            c->sec_frames++;
            c->sec_bytes += 9;
            c->last_pts = t->pts;
            t->report = now - c->last_report_ms >= 1000;
            if (t->report) {
                t->sec_frames = c->sec_frames;
                t->sec_bytes = c->sec_bytes;
                c->sec_frames = 0;
                c->sec_bytes = 0;
                c->last_report_ms = now;
            }
        }
        pthread_mutex_unlock(&g_lock);
        if (n > 0 && (*env)->PushLocalFrame(env, 64) == 0) {
            jobject listener = take_listener(env);
            for (int i = 0; listener != NULL && i < n; i++) {
                send_tick(env, listener, &ticks[i]);
            }
            (*env)->PopLocalFrame(env, NULL);
        }
        usleep(FRAME_MS * 1000);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeSetListener(
        JNIEnv *env, jclass cls, jobject context, jobject listener) {
    jclass state_class = (*env)->FindClass(env, "com/tencent/trro/api/TrroMediaState");
    pthread_mutex_lock(&g_lock);
    if (g_listener != NULL) {
        (*env)->DeleteGlobalRef(env, g_listener);
        g_listener = NULL;
    }
    if (g_media_state_class == NULL && state_class != NULL) {
        g_media_state_class = (*env)->NewGlobalRef(env, state_class);
        g_media_state_init = (*env)->GetMethodID(env, state_class, "<init>", "()V");
        g_media_state_frames = (*env)->GetFieldID(env, state_class, "frames", "I");
        g_media_state_bytes = (*env)->GetFieldID(env, state_class, "bytes", "I");
    }
    if (listener != NULL) {
        jclass c = (*env)->GetObjectClass(env, listener);
        m_on_state = (*env)->GetMethodID(env, c, "onState", "(Ljava/lang/String;III)V");
        m_on_report_data = (*env)->GetMethodID(env, c, "onReportData", "(Ljava/lang/String;Ljava/lang/String;I)V");
        m_on_audio_state = (*env)->GetMethodID(env, c, "onAudioMediaStateInfo",
                                               "(ILcom/tencent/trro/api/TrroMediaState;)V");
        m_on_latency = (*env)->GetMethodID(env, c, "onAllLatencyCallback", "(Ljava/lang/String;IJJJI)V");
        m_on_field_state = (*env)->GetMethodID(env, c, "onFieldSideMediaState", "(Ljava/lang/String;IIIIII)V");
        m_on_media_state = (*env)->GetMethodID(env, c, "onMediaState", "(IIIIJIJJI)V");
        m_on_video_time = (*env)->GetMethodID(env, c, "onVideoTimeReport", "(Ljava/lang/String;IJ)V");
        m_on_frame_data = (*env)->GetMethodID(env, c, "onRemoteFrameData", "(Ljava/lang/String;II[BIIJ)V");
        m_on_encoded_frame = (*env)->GetMethodID(env, c, "onRemoteEncodedFrame",
                                                 "(Ljava/lang/String;II[BIIZIIJ)V");
        g_listener = (*env)->NewGlobalRef(env, listener);
    }
    pthread_mutex_unlock(&g_lock);
    clear_exception(env);
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeInitJson(
        JNIEnv *env, jclass cls, jstring options, jstring hardware, jstring files_dir) {
    const char *json = options ? (*env)->GetStringUTFChars(env, options, NULL) : NULL;
    const char *key = "\"device_id\":\"";
    const char *id = json ? strstr(json, key) : NULL;
    int ok = id != NULL && id[strlen(key)] != '"';
    if (json) {
        (*env)->ReleaseStringUTFChars(env, options, json);
    }
    return ok ? 1 : -1;
}

JNIEXPORT jstring JNICALL Java_com_tencent_trro_control_ControlNative_nativeGetGwList(JNIEnv *env, jclass cls) {
    const char *list = getenv("CONTROL_GATEWAYS");
    size_t size = 64 + (list ? strlen(list) * 2 + strlen(list) * 32 : 0);
    char *out = malloc(size);
    size_t len = snprintf(out, size, "{\"gw_list\":[");
    char *ids = strdup(list ? list : "");
    char *save = NULL;
    pthread_mutex_lock(&g_lock);
    for (char *id = strtok_r(ids, ",", &save); id; id = strtok_r(NULL, ",", &save)) {
        len += snprintf(out + len, size - len, "%s{\"gw_id\":\"%s\",\"streams\":%d}",
                        out[len - 1] == '[' ? "" : ",", id, stream_count(id));
    }
    pthread_mutex_unlock(&g_lock);
    snprintf(out + len, size - len, "]}");
    jstring result = (*env)->NewStringUTF(env, out);
    free(ids);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_tencent_trro_control_ControlNative_nativeGetGwInfo(
        JNIEnv *env, jclass cls, jstring gateway_id) {
    char id[ID_LEN], out[ID_LEN + 64] = "";
    copy_string(env, gateway_id, id, sizeof(id));
    if (gateway_online(id)) {
        pthread_mutex_lock(&g_lock);
        snprintf(out, sizeof(out), "{\"gw_id\":\"%s\",\"streams\":%d}", id, stream_count(id));
        pthread_mutex_unlock(&g_lock);
    }
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeSendControlData(
        JNIEnv *env, jclass cls, jstring device_id, jstring buffer, jint length, jint type) {
    char id[ID_LEN];
    if (!gateway_online(copy_string(env, device_id, id, sizeof(id)))) {
        return -1;
    }
    jobject listener = take_listener(env);
    if (listener != NULL) {
        (*env)->CallVoidMethod(env, listener, m_on_report_data, device_id, buffer, type);
        clear_exception(env);
        (*env)->DeleteLocalRef(env, listener);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeConnect(
        JNIEnv *env, jclass cls, jstring device_id, jstring ip, jint mode, jintArray stream_ids,
        jintArray conn_fds) {
    char id[ID_LEN];
    if (!gateway_online(copy_string(env, device_id, id, sizeof(id))) || stream_ids == NULL || conn_fds == NULL) {
        return -1;
    }
    jsize n = (*env)->GetArrayLength(env, stream_ids);
    if ((*env)->GetArrayLength(env, conn_fds) < n) {
        return -1;
    }
    jint streams[MAX_CONNS], fds[MAX_CONNS];
    n = n > MAX_CONNS ? MAX_CONNS : n;
    (*env)->GetIntArrayRegion(env, stream_ids, 0, n, streams);
    (*env)->GetIntArrayRegion(env, conn_fds, 0, n, fds);
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < n; i++) {
        conn_t *slot = NULL;
        for (int j = 0; j < MAX_CONNS && slot == NULL; j++) {
            if (g_conns[j].used && g_conns[j].fd == fds[i]) {
                slot = &g_conns[j];
            }
        }
        for (int j = 0; j < MAX_CONNS && slot == NULL; j++) {
            if (!g_conns[j].used) {
                slot = &g_conns[j];
            }
        }
        if (slot != NULL) {
            memset(slot, 0, sizeof(*slot));
            slot->used = 1;
            slot->fd = fds[i];
            slot->stream_id = streams[i];
            snprintf(slot->gw, ID_LEN, "%s", id);
            slot->start_ms = now_ms();
            slot->last_report_ms = slot->start_ms;
        }
    }
    if (!g_thread_running) {
        g_quit = 0;
        g_thread_running = pthread_create(&g_thread, NULL, frame_thread, NULL) == 0;
    }
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < n; i++) {
        send_state(env, id, streams[i], 1);
    }
    return 0;
}

/* Stops the streams on these fds (all of them with fds NULL) and reports each as state 0. */
static void stop_streams(JNIEnv *env, const jint *fds, int n, int notify) {
    conn_t stopped[MAX_CONNS];
    int count = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_CONNS; i++) {
        int match = fds == NULL;
        for (int k = 0; k < n && !match; k++) {
            match = g_conns[i].fd == fds[k];
        }
        if (g_conns[i].used && match) {
            stopped[count++] = g_conns[i];
            g_conns[i].used = 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; notify && i < count; i++) {
        send_state(env, stopped[i].gw, stopped[i].stream_id, 0);
    }
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeDestroy(JNIEnv *env, jclass cls) {
    stop_streams(env, NULL, 0, 0);
    pthread_mutex_lock(&g_lock);
    int join = g_thread_running && !pthread_equal(g_thread, pthread_self());
    g_quit = 1;
    g_thread_running = 0;
    pthread_mutex_unlock(&g_lock);
    if (join) {
        pthread_join(g_thread, NULL);
    }
    pthread_mutex_lock(&g_lock);
    if (g_listener != NULL) {
        (*env)->DeleteGlobalRef(env, g_listener);
        g_listener = NULL;
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeDisconnectAll(JNIEnv *env, jclass cls) {
    stop_streams(env, NULL, 0, 1);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeDisconnect(
        JNIEnv *env, jclass cls, jintArray conn_fds, jint count) {
    jint fds[MAX_CONNS];
    int n = conn_fds == NULL ? 0 : (*env)->GetArrayLength(env, conn_fds);
    n = n < count ? n : count;
    n = n > MAX_CONNS ? MAX_CONNS : n;
    if (n > 0) {
        (*env)->GetIntArrayRegion(env, conn_fds, 0, n, fds);
        stop_streams(env, fds, n, 1);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeRequestPermission(
        JNIEnv *env, jclass cls, jstring device_id, jint type) {
    char id[ID_LEN];
    return gateway_online(copy_string(env, device_id, id, sizeof(id))) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeAudioMute(
        JNIEnv *env, jclass cls, jstring device_id, jboolean mute) {
    char id[ID_LEN];
    return gateway_online(copy_string(env, device_id, id, sizeof(id))) ? 0 : -1;
}

/* Keeps the surface of a connection; it may be null. */
static jint keep_window(JNIEnv *env, jint fd, jobject surface) {
    pthread_mutex_lock(&g_lock);
    window_t *slot = NULL;
    for (int i = 0; i < MAX_CONNS && slot == NULL; i++) {
        if (g_windows[i].used && g_windows[i].fd == fd) {
            slot = &g_windows[i];
        }
    }
    for (int i = 0; i < MAX_CONNS && slot == NULL; i++) {
        if (!g_windows[i].used) {
            slot = &g_windows[i];
        }
    }
    if (slot != NULL) {
        if (slot->used && slot->surface != NULL) {
            (*env)->DeleteGlobalRef(env, slot->surface);
        }
        slot->used = 1;
        slot->fd = fd;
        slot->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    }
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeSetWindows(
        JNIEnv *env, jclass cls, jint fd, jobject surface) {
    return keep_window(env, fd, surface);
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeResetWindows(
        JNIEnv *env, jclass cls, jint fd, jobject surface) {
    return keep_window(env, fd, surface);
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeSendExternalAudioData(
        JNIEnv *env, jclass cls, jstring device_id, jbyteArray buffer, jint channel, jint sample_rate) {
    char id[ID_LEN];
    if (!gateway_online(copy_string(env, device_id, id, sizeof(id))) || buffer == NULL) {
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    g_audio_frames++;
    g_audio_bytes += (*env)->GetArrayLength(env, buffer);
    int frames = g_audio_frames, bytes = g_audio_bytes;
    pthread_mutex_unlock(&g_lock);
    jobject listener = take_listener(env);
    if (listener != NULL && g_media_state_class != NULL) {
        jobject state = (*env)->NewObject(env, g_media_state_class, g_media_state_init);
        (*env)->SetIntField(env, state, g_media_state_frames, frames);
        (*env)->SetIntField(env, state, g_media_state_bytes, bytes);
        (*env)->CallVoidMethod(env, listener, m_on_audio_state, bytes, state);
        clear_exception(env);
        (*env)->DeleteLocalRef(env, state);
        (*env)->DeleteLocalRef(env, listener);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeExperimentApi(
        JNIEnv *env, jclass cls, jboolean hardware_decoder, jboolean print_decode_time) {
    g_hardware_decoder = hardware_decoder;
    g_print_decode_time = print_decode_time;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeSwitchDecoder(
        JNIEnv *env, jclass cls, jboolean use_software) {
    g_use_software_decoder = use_software;
}
