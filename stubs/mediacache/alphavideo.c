/* Stand-in for libalphavideo (dev.mediacache.alphavideo's native side; no source of it can be
 * had): the codec registry, SourceReader over the range-source add-on (or a whole download
 * without it), the WebM demuxer that BufferedDualStreamPlayer reads colour and alpha packets
 * from, and the software YUVA player behind WebMAlphaPlayerNative. */
#include "demux.h"
#include "plugin.h"

#include <fcntl.h>
#include <math.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static JavaVM *vm;

JNIEXPORT jint JNI_OnLoad(JavaVM *v, void *reserved) {
    vm = v;
    return JNI_VERSION_1_6;
}

/* ---- codec registry ---- */

static pthread_mutex_t registry_lock = PTHREAD_MUTEX_INITIALIZER;
static const av_decoder *registry[16];
static int registered;

JNIEXPORT jstring JNICALL Java_dev_mediacache_alphavideo_AlphaVideoCodecs_nativeRegister(JNIEnv *env, jclass c, jlong plugins) {
    const av_decoder_list *list = (const av_decoder_list *)(intptr_t)plugins;
    if (!list) return (*env)->NewStringUTF(env, "No plugin list");
    if (list->magic != AV_DECODERS_MAGIC) return (*env)->NewStringUTF(env, "Not a codec plugin list");
    pthread_mutex_lock(&registry_lock);
    for (int i = 0; i < list->count; i++) {
        int known = 0;
        for (int j = 0; j < registered; j++) known |= strcmp(registry[j]->name, list->decoders[i].name) == 0;
        if (!known && registered < 16) registry[registered++] = &list->decoders[i];
    }
    pthread_mutex_unlock(&registry_lock);
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_dev_mediacache_alphavideo_AlphaVideoCodecs_nativeSoftwareDecoders(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&registry_lock);
    jobjectArray names = (*env)->NewObjectArray(env, registered, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < registered; i++)
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, registry[i]->name));
    pthread_mutex_unlock(&registry_lock);
    return names;
}

static const av_decoder *decoder_for(int codec) {
    const av_decoder *found = NULL;
    pthread_mutex_lock(&registry_lock);
    for (int i = 0; i < registered && !found; i++)
        if (registry[i]->codec == codec) found = registry[i];
    pthread_mutex_unlock(&registry_lock);
    return found;
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_alphavideo_RangeSourceLink_nativeUsablePlugin(JNIEnv *env, jclass c, jlong plugin) {
    const rs_plugin *p = (const rs_plugin *)(intptr_t)plugin;
    return p && p->magic == RS_PLUGIN_MAGIC ? plugin : 0;
}

/* ---- SourceReader: a counted reference to an add-on reader or a whole download ---- */

typedef struct {
    atomic_int refs;
    const rs_plugin *plugin;
    void *reader;
    uint8_t *data;
    int64_t size;
} source_reader;

static char *java_error(JNIEnv *env, jobject upstream) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, upstream), "error", "Ljava/lang/String;");
    jstring value = (*env)->GetObjectField(env, upstream, field);
    if (!value) return strdup("The download failed");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* Without the add-on the whole source is downloaded into memory. */
static char *download(JNIEnv *env, jobject upstream, source_reader *r) {
    jclass type = (*env)->GetObjectClass(env, upstream);
    jmethodID open = (*env)->GetMethodID(env, type, "open", "(J)J");
    jmethodID read = (*env)->GetMethodID(env, type, "read", "([BI)I");
    jmethodID close = (*env)->GetMethodID(env, type, "close", "()V");
    if ((*env)->CallLongMethod(env, upstream, open, (jlong)0) == -2) return java_error(env, upstream);
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    size_t capacity = 65536;
    r->data = malloc(capacity);
    char *error = NULL;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, upstream, read, chunk, 65536);
        if (n < 0) error = java_error(env, upstream);
        if (n <= 0) break;
        if (r->size + n > (int64_t)capacity) r->data = realloc(r->data, capacity *= 2);
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)r->data + r->size);
        r->size += n;
    }
    (*env)->CallVoidMethod(env, upstream, close);
    return error;
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_alphavideo_SourceReader_nativeOpen(
        JNIEnv *env, jclass c, jlong plugin, jobject upstream, jint storage, jstring dir, jstring have,
        jlong max_bytes, jstring keep_dir, jobjectArray out_error) {
    source_reader *r = calloc(1, sizeof *r);
    atomic_init(&r->refs, 1);
    char *error = NULL;
    r->plugin = (const rs_plugin *)(intptr_t)plugin;
    if (r->plugin) {
        const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
        const char *key = (*env)->GetStringUTFChars(env, have, NULL);
        /* The storage ordinals: 0 DISK, 1 MEMORY, 2 NONE. */
        void *store = storage == 2 ? NULL : r->plugin->store_open(storage, d, max_bytes);
        if (storage != 2 && !store) {
            error = malloc(strlen(d) + 32);
            sprintf(error, "Cannot create a store in %s", d);
        } else {
            r->reader = r->plugin->reader_open(env, upstream, store, key, &error);
            r->plugin->store_release(store);
        }
        (*env)->ReleaseStringUTFChars(env, dir, d);
        (*env)->ReleaseStringUTFChars(env, have, key);
    } else {
        error = download(env, upstream, r);
    }
    if (error || (r->plugin && !r->reader)) {
        jstring message = (*env)->NewStringUTF(env, error ? error : "Cannot open the source");
        (*env)->SetObjectArrayElement(env, out_error, 0, message);
        free(error);
        free(r->data);
        free(r);
        return 0;
    }
    return (jlong)(intptr_t)r;
}

static source_reader *reader_retain(source_reader *r) {
    atomic_fetch_add(&r->refs, 1);
    return r;
}

static void reader_release(source_reader *r) {
    if (atomic_fetch_sub(&r->refs, 1) != 1) return;
    if (r->plugin) r->plugin->reader_release(r->reader);
    free(r->data);
    free(r);
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_alphavideo_SourceReader_nativeRetain(JNIEnv *env, jclass c, jlong h) {
    return (jlong)(intptr_t)reader_retain((source_reader *)(intptr_t)h);
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_SourceReader_nativeRelease(JNIEnv *env, jclass c, jlong h) {
    reader_release((source_reader *)(intptr_t)h);
}

JNIEXPORT jstring JNICALL Java_dev_mediacache_alphavideo_SourceReader_nativeFetchAll(JNIEnv *env, jclass c, jlong h) {
    source_reader *r = (source_reader *)(intptr_t)h;
    if (!r->plugin) return NULL;
    char *error = r->plugin->reader_fetch_all(r->reader);
    jstring message = error ? (*env)->NewStringUTF(env, error) : NULL;
    free(error);
    return message;
}

/* ---- byte sources for the demuxer ---- */

typedef struct {
    int fd;
    int64_t offset, length;
    const uint8_t *data;
    source_reader *reader;
} byte_source;

static int64_t source_read(void *p, int64_t position, uint8_t *buffer, int64_t length) {
    byte_source *s = p;
    if (s->length >= 0 && position + length > s->length) length = s->length - position;
    if (length <= 0) return 0;
    if (s->data) {
        memcpy(buffer, s->data + position, length);
        return length;
    }
    if (s->reader) {
        source_reader *r = s->reader;
        if (!r->plugin) {
            if (position >= r->size) return 0;
            if (position + length > r->size) length = r->size - position;
            memcpy(buffer, r->data + position, length);
            return length;
        }
        return r->plugin->reader_read(r->reader, position, buffer, length > 1 << 30 ? 1 << 30 : length);
    }
    return pread(s->fd, buffer, length, s->offset + position);
}

static dm_video *parse_fd(int fd, int64_t offset, int64_t length, char *error, size_t size) {
    byte_source s = {.fd = fd, .offset = offset, .length = length};
    struct stat st;
    if (length < 0 && fstat(fd, &st) == 0) s.length = st.st_size - offset;
    return dm_parse(source_read, &s, error, size);
}

static dm_video *parse_reader(jlong ref, char *error, size_t size) {
    byte_source s = {.reader = (source_reader *)(intptr_t)ref, .length = -1};
    return dm_parse(source_read, &s, error, size);
}

static int frame_rate_x1000(dm_video *v) {
    return (int)llround(1e12 / (double)v->frame_duration_ns);
}

/* ---- BufferedDualStreamPlayer's demuxer: colour packet, then alpha packet, per frame ---- */

typedef struct {
    dm_video *video;
    int next, alpha_next;
} demuxer;

static jlong demuxer_for(dm_video *video, const char *error) {
    if (!video) {
        fprintf(stderr, "alphavideo: %s\n", error);
        return 0;
    }
    demuxer *d = calloc(1, sizeof *d);
    d->video = video;
    return (jlong)(intptr_t)d;
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeCreateDemuxer(
        JNIEnv *env, jclass c, jint fd, jlong offset, jlong length) {
    char error[256];
    return demuxer_for(parse_fd(fd, offset, length, error, sizeof error), error);
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeCreateDemuxerFromReader(
        JNIEnv *env, jclass c, jlong ref) {
    char error[256];
    return demuxer_for(parse_reader(ref, error, sizeof error), error);
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeDestroyDemuxer(JNIEnv *env, jclass c, jlong ptr) {
    demuxer *d = (demuxer *)(intptr_t)ptr;
    dm_free(d->video);
    free(d);
}

static jobject boxed_int(JNIEnv *env, int value) {
    jclass type = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, type, (*env)->GetStaticMethodID(env, type, "valueOf", "(I)Ljava/lang/Integer;"), value);
}

static jobject direct_copy(JNIEnv *env, const uint8_t *data, size_t size) {
    jclass type = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID allocate = (*env)->GetStaticMethodID(env, type, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    jobject buffer = (*env)->CallStaticObjectMethod(env, type, allocate, (jint)size);
    if (size) memcpy((*env)->GetDirectBufferAddress(env, buffer), data, size);
    return buffer;
}

/* {stream (0 colour, 1 alpha), data, has data, pts in microseconds}; null at the end. */
JNIEXPORT jobjectArray JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeReadPacket(JNIEnv *env, jclass c, jlong ptr) {
    demuxer *d = (demuxer *)(intptr_t)ptr;
    if (d->next >= d->video->count) return NULL;
    dm_frame *f = &d->video->frames[d->next];
    int alpha = d->alpha_next;
    const uint8_t *data = alpha ? f->alpha : f->data;
    size_t size = alpha ? f->alpha_size : f->size;
    jobjectArray packet = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, packet, 0, boxed_int(env, alpha));
    (*env)->SetObjectArrayElement(env, packet, 1, direct_copy(env, data, size));
    (*env)->SetObjectArrayElement(env, packet, 2, boxed_int(env, size > 0));
    jclass type = (*env)->FindClass(env, "java/lang/Long");
    jmethodID of = (*env)->GetStaticMethodID(env, type, "valueOf", "(J)Ljava/lang/Long;");
    (*env)->SetObjectArrayElement(env, packet, 3, (*env)->CallStaticObjectMethod(env, type, of, (jlong)f->pts_us));
    d->alpha_next = !alpha;
    if (alpha) d->next++;
    return packet;
}

static jintArray int_array(JNIEnv *env, const jint *values, int count) {
    jintArray array = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, array, 0, count, values);
    return array;
}

JNIEXPORT jintArray JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeGetVideoInfo(JNIEnv *env, jclass c, jlong ptr) {
    dm_video *v = ((demuxer *)(intptr_t)ptr)->video;
    jint info[6] = {v->width, v->height, v->count, frame_rate_x1000(v), v->has_alpha ? 2 : 1, v->codec};
    return int_array(env, info, 6);
}

/* Colour range and space, then the alpha stream's: its samples are the alpha values, full range. */
JNIEXPORT jintArray JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeGetColorInfo(JNIEnv *env, jclass c, jlong ptr) {
    dm_video *v = ((demuxer *)(intptr_t)ptr)->video;
    jint info[4] = {v->color_range, v->color_space, 2, 2};
    return int_array(env, info, 4);
}

static int key_frame_at(dm_video *v, int64_t time_us) {
    int found = 0;
    for (int i = 0; i < v->count && v->frames[i].pts_us <= time_us; i++)
        if (v->frames[i].key) found = i;
    return found;
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeSeekToTime(JNIEnv *env, jclass c, jlong ptr, jlong time_us) {
    demuxer *d = (demuxer *)(intptr_t)ptr;
    d->next = key_frame_at(d->video, time_us);
    d->alpha_next = 0;
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeSeekToStart(JNIEnv *env, jclass c, jlong ptr) {
    demuxer *d = (demuxer *)(intptr_t)ptr;
    d->next = 0;
    d->alpha_next = 0;
}

/* {colour codec, profile, alpha codec, profile}, or null without a separate alpha bitstream. */
static jintArray color_alpha_tracks(JNIEnv *env, dm_video *v) {
    jintArray result = NULL;
    if (v && v->has_alpha) {
        dm_frame *f = &v->frames[0];
        jint tracks[4] = {v->codec, dm_profile(v->codec, f->data, f->size), v->codec,
                          dm_profile(v->codec, f->alpha, f->alpha_size)};
        result = int_array(env, tracks, 4);
    }
    dm_free(v);
    return result;
}

JNIEXPORT jintArray JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeColorAlphaTracks(
        JNIEnv *env, jclass c, jint fd, jlong offset, jlong length) {
    char error[256];
    return color_alpha_tracks(env, parse_fd(fd, offset, length, error, sizeof error));
}

JNIEXPORT jintArray JNICALL Java_dev_mediacache_alphavideo_BufferedDualStreamPlayer_nativeColorAlphaTracksReader(
        JNIEnv *env, jclass c, jlong ref) {
    char error[256];
    return color_alpha_tracks(env, parse_reader(ref, error, sizeof error));
}

/* ---- YUV to RGB: column-major, for rgb = M * (y, u, v, 1) ---- */

static void yuv_to_rgb(int range, int space, int width, int height, float *m) {
    double kr = 0.2126, kb = 0.0722; /* BT.709 */
    if (space == 5 || space == 6 || (space != 1 && space != 9 && space != 10 && height <= 576 && width <= 720)) {
        kr = 0.299;
        kb = 0.114;
    } else if (space == 9 || space == 10) {
        kr = 0.2627;
        kb = 0.0593;
    }
    int full = range == 2;
    double ys = full ? 1 : 255.0 / 219, yo = full ? 0 : 16.0 / 255, cs = full ? 1 : 255.0 / 224;
    double co = 128.0 / 255, kg = 1 - kr - kb;
    double rv = 2 * (1 - kr) * cs, bu = 2 * (1 - kb) * cs;
    double gu = -2 * kb * (1 - kb) / kg * cs, gv = -2 * kr * (1 - kr) / kg * cs;
    float values[16] = {
        ys, ys, ys, 0,
        0, gu, bu, 0,
        rv, gv, 0, 0,
        -ys * yo - rv * co, -ys * yo - (gu + gv) * co, -ys * yo - bu * co, 1,
    };
    memcpy(m, values, sizeof values);
}

static jfloatArray float_array(JNIEnv *env, const float *values) {
    jfloatArray array = (*env)->NewFloatArray(env, 16);
    (*env)->SetFloatArrayRegion(env, array, 0, 16, values);
    return array;
}

JNIEXPORT jfloatArray JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeYuvToRgbFor(
        JNIEnv *env, jclass c, jint range, jint space, jint width, jint height) {
    float m[16];
    yuv_to_rgb(range, space, width, height, m);
    return float_array(env, m);
}

/* ---- the software YUVA player ---- */

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t wake;
    pthread_t thread;
    jobject listener;
    int threads, cache_size, preload, loop, verbose, prefetch;
    double speed;
    dm_video *video;
    const av_decoder *decoder;
    void *color, *alpha;
    int decoded;      /* the index the decoders last decoded, -1 for none */
    uint8_t **cache;  /* packed YUVA frames, when preloaded */
    int width, height, current, playing, show, loaded, quit;
    jlong stats[3];   /* frames decoded, frames delivered, decode errors */
} player;

#define P(ptr) ((player *)(intptr_t)(ptr))

static size_t uv_size(int width, int height) {
    return (size_t)((width + 1) / 2) * ((height + 1) / 2);
}

static size_t frame_bytes(player *p) {
    return (size_t)p->width * p->height * 2 + uv_size(p->width, p->height) * 2;
}

static void copy_plane(uint8_t *dst, const uint8_t *src, int stride, int width, int height) {
    for (int y = 0; y < height; y++) memcpy(dst + (size_t)y * width, src + (size_t)y * stride, width);
}

/* Decodes frame index into out (Y, U, V, A packed); 0 on success. Runs under p->lock. */
static int decode_frame(player *p, int index, uint8_t *out) {
    if (p->cache && p->cache[index]) {
        memcpy(out, p->cache[index], frame_bytes(p));
        return 0;
    }
    dm_video *v = p->video;
    int start = index == p->decoded + 1 ? index : key_frame_at(v, v->frames[index].pts_us);
    size_t y = (size_t)p->width * p->height, uv = uv_size(p->width, p->height);
    for (int i = start; i <= index; i++) {
        av_picture color, alpha;
        dm_frame *f = &v->frames[i];
        int got = p->decoder->decode(p->color, f->data, f->size, &color);
        int got_alpha = p->alpha && f->alpha_size ? p->decoder->decode(p->alpha, f->alpha, f->alpha_size, &alpha) : 0;
        p->decoded = i;
        p->stats[0]++;
        if (got < 0 || got_alpha < 0) {
            p->stats[2]++;
            p->decoded = -1;
            return -1;
        }
        if (i != index) continue;
        if (got == 0 || color.width != p->width || color.height != p->height) return -1;
        copy_plane(out, color.planes[0], color.strides[0], p->width, p->height);
        copy_plane(out + y, color.planes[1], color.strides[1], (p->width + 1) / 2, (p->height + 1) / 2);
        copy_plane(out + y + uv, color.planes[2], color.strides[2], (p->width + 1) / 2, (p->height + 1) / 2);
        if (got_alpha && alpha.width == p->width && alpha.height == p->height)
            copy_plane(out + y + 2 * uv, alpha.planes[0], alpha.strides[0], p->width, p->height);
        else
            memset(out + y + 2 * uv, 255, y);
    }
    return 0;
}

static void call_listener(JNIEnv *env, player *p, const char *name, const char *signature, ...) {
    jobject listener = p->listener;
    if (!listener) return;
    va_list args;
    va_start(args, signature);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), name, signature);
    (*env)->CallVoidMethodV(env, listener, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void report_error(JNIEnv *env, player *p, const char *message, const char *code) {
    jstring m = (*env)->NewStringUTF(env, message), c = (*env)->NewStringUTF(env, code);
    call_listener(env, p, "onError", "(Ljava/lang/String;Ljava/lang/String;)V", m, c);
}

static void deliver(JNIEnv *env, player *p, int index, uint8_t *frame) {
    size_t y = (size_t)p->width * p->height, uv = uv_size(p->width, p->height);
    jobject planes[4] = {
        direct_copy(env, frame, y), direct_copy(env, frame + y, uv),
        direct_copy(env, frame + y + uv, uv), direct_copy(env, frame + y + 2 * uv, y),
    };
    call_listener(env, p, "onFrame",
                  "(ILjava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;II)V",
                  index, planes[0], planes[1], planes[2], planes[3], p->width, p->height);
    for (int i = 0; i < 4; i++) (*env)->DeleteLocalRef(env, planes[i]);
    p->stats[1]++;
}

static void *playback(void *arg) {
    player *p = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    pthread_mutex_lock(&p->lock);
    while (!p->quit) {
        if (!p->loaded || (!p->playing && !p->show)) {
            pthread_cond_wait(&p->wake, &p->lock);
            continue;
        }
        int index = p->show ? p->current : p->current + 1;
        p->show = 0;
        if (index >= p->video->count) {
            if (!p->loop) {
                p->playing = 0;
                pthread_mutex_unlock(&p->lock);
                call_listener(env, p, "onEnd", "()V");
                pthread_mutex_lock(&p->lock);
                continue;
            }
            index = 0;
            pthread_mutex_unlock(&p->lock);
            call_listener(env, p, "onLoop", "()V");
            pthread_mutex_lock(&p->lock);
        }
        if (!p->loaded || index >= p->video->count) continue;
        uint8_t *frame = malloc(frame_bytes(p));
        int failed = decode_frame(p, index, frame);
        p->current = index;
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        double seconds = p->video->frame_duration_ns / 1e9 / p->speed;
        pthread_mutex_unlock(&p->lock);
        if (failed) report_error(env, p, "A frame didn't decode", "DECODE_FAILED");
        else deliver(env, p, index, frame);
        free(frame);
        pthread_mutex_lock(&p->lock);
        long long ns = until.tv_nsec + (long long)(seconds * 1e9);
        until.tv_sec += ns / 1000000000LL;
        until.tv_nsec = ns % 1000000000LL;
        while (p->playing && !p->show && !p->quit && pthread_cond_timedwait(&p->wake, &p->lock, &until) == 0) {}
    }
    pthread_mutex_unlock(&p->lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void unload(player *p) {
    if (p->cache) {
        for (int i = 0; i < p->video->count; i++) free(p->cache[i]);
        free(p->cache);
        p->cache = NULL;
    }
    if (p->color) p->decoder->destroy(p->color);
    if (p->alpha) p->decoder->destroy(p->alpha);
    p->color = p->alpha = NULL;
    dm_free(p->video);
    p->video = NULL;
    p->loaded = p->playing = p->show = 0;
    p->current = 0;
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeCreate(
        JNIEnv *env, jclass c, jint threads, jint cache_size, jboolean preload, jboolean loop, jdouble speed,
        jstring mode, jint prefetch) {
    player *p = calloc(1, sizeof *p);
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->wake, NULL);
    p->threads = threads;
    p->cache_size = cache_size;
    p->preload = preload;
    p->loop = loop;
    p->speed = speed > 0.01 ? speed : 0.01;
    p->prefetch = prefetch;
    p->decoded = -1;
    pthread_create(&p->thread, NULL, playback, p);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeDestroy(JNIEnv *env, jclass c, jlong ptr) {
    player *p = P(ptr);
    pthread_mutex_lock(&p->lock);
    p->quit = 1;
    pthread_cond_broadcast(&p->wake);
    pthread_mutex_unlock(&p->lock);
    pthread_join(p->thread, NULL);
    unload(p);
    if (p->listener) (*env)->DeleteGlobalRef(env, p->listener);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->wake);
    free(p);
}

static jboolean load(JNIEnv *env, player *p, dm_video *video, const char *error) {
    if (!video) {
        report_error(env, p, error, "LOAD_FAILED");
        return JNI_FALSE;
    }
    const av_decoder *decoder = decoder_for(video->codec);
    if (!decoder) {
        static const char *names[] = {"VP8", "VP9", "AV1"};
        char message[128];
        snprintf(message, sizeof message, "No software decoder for %s is registered", names[video->codec]);
        dm_free(video);
        report_error(env, p, message, "NO_DECODER");
        return JNI_FALSE;
    }
    pthread_mutex_lock(&p->lock);
    unload(p);
    p->video = video;
    p->decoder = decoder;
    p->color = decoder->create(p->threads);
    p->alpha = video->has_alpha ? decoder->create(p->threads) : NULL;
    p->width = video->width;
    p->height = video->height;
    p->decoded = -1;
    p->loaded = 1;
    struct timespec begin, end;
    clock_gettime(CLOCK_MONOTONIC, &begin);
    if (p->preload) {
        p->cache = calloc(video->count, sizeof *p->cache);
        for (int i = 0; i < video->count; i++) {
            uint8_t *frame = malloc(frame_bytes(p));
            if (decode_frame(p, i, frame) == 0) p->cache[i] = frame;
            else free(frame);
        }
    }
    clock_gettime(CLOCK_MONOTONIC, &end);
    int count = video->count, width = p->width, height = p->height, preload = p->preload;
    pthread_mutex_unlock(&p->lock);
    call_listener(env, p, "onLoad", "(III)V", count, width, height);
    if (preload) {
        double ms = (end.tv_sec - begin.tv_sec) * 1e3 + (end.tv_nsec - begin.tv_nsec) / 1e6;
        call_listener(env, p, "onPreloadComplete", "(ID)V", count, ms);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeLoadFromFile(JNIEnv *env, jclass c, jlong ptr, jstring path) {
    char error[256] = "Cannot open the file";
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, path, name);
    dm_video *video = fd >= 0 ? parse_fd(fd, 0, -1, error, sizeof error) : NULL;
    if (fd >= 0) close(fd);
    return load(env, P(ptr), video, error);
}

JNIEXPORT jboolean JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeLoadFromBytes(JNIEnv *env, jclass c, jlong ptr, jbyteArray bytes) {
    char error[256];
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    byte_source s = {.data = (const uint8_t *)data, .length = length};
    dm_video *video = dm_parse(source_read, &s, error, sizeof error);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return load(env, P(ptr), video, error);
}

JNIEXPORT jboolean JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeLoadFromFd(
        JNIEnv *env, jclass c, jlong ptr, jint fd, jlong offset, jlong length) {
    char error[256];
    return load(env, P(ptr), parse_fd(fd, offset, length, error, sizeof error), error);
}

JNIEXPORT jboolean JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeLoadFromReader(JNIEnv *env, jclass c, jlong ptr, jlong lease) {
    char error[256] = "The reader is closed";
    return load(env, P(ptr), lease ? parse_reader(lease, error, sizeof error) : NULL, error);
}

JNIEXPORT jobject JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetFrame(JNIEnv *env, jclass c, jlong ptr, jint index) {
    player *p = P(ptr);
    pthread_mutex_lock(&p->lock);
    if (!p->loaded || index < 0 || index >= p->video->count) {
        pthread_mutex_unlock(&p->lock);
        return NULL;
    }
    uint8_t *frame = malloc(frame_bytes(p));
    int failed = decode_frame(p, index, frame);
    int width = p->width, height = p->height;
    double timestamp = p->video->frames[index].pts_us / 1000.0;
    pthread_mutex_unlock(&p->lock);
    jobject result = NULL;
    if (!failed) {
        size_t y = (size_t)width * height, uv = uv_size(width, height);
        jclass type = (*env)->FindClass(env, "dev/mediacache/alphavideo/WebMFrame");
        jmethodID init = (*env)->GetMethodID(env, type, "<init>",
                "(Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;IIID)V");
        result = (*env)->NewObject(env, type, init, direct_copy(env, frame, y), direct_copy(env, frame + y, uv),
                                   direct_copy(env, frame + y + uv, uv), direct_copy(env, frame + y + 2 * uv, y),
                                   width, height, index, timestamp);
    }
    free(frame);
    return result;
}

static jint locked_int(player *p, int *field) {
    pthread_mutex_lock(&p->lock);
    jint value = *field;
    pthread_mutex_unlock(&p->lock);
    return value;
}

JNIEXPORT jint JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetTotalFrames(JNIEnv *env, jclass c, jlong ptr) {
    pthread_mutex_lock(&P(ptr)->lock);
    jint count = P(ptr)->video ? P(ptr)->video->count : 0;
    pthread_mutex_unlock(&P(ptr)->lock);
    return count;
}

JNIEXPORT jint JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetCurrentFrame(JNIEnv *env, jclass c, jlong ptr) {
    return locked_int(P(ptr), &P(ptr)->current);
}

JNIEXPORT jdouble JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetDuration(JNIEnv *env, jclass c, jlong ptr) {
    pthread_mutex_lock(&P(ptr)->lock);
    dm_video *v = P(ptr)->video;
    jdouble ms = v ? v->count * (v->frame_duration_ns / 1e6) : 0;
    pthread_mutex_unlock(&P(ptr)->lock);
    return ms;
}

JNIEXPORT jdouble JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetFrameRate(JNIEnv *env, jclass c, jlong ptr) {
    pthread_mutex_lock(&P(ptr)->lock);
    dm_video *v = P(ptr)->video;
    jdouble fps = v ? frame_rate_x1000(v) / 1000.0 : 0;
    pthread_mutex_unlock(&P(ptr)->lock);
    return fps;
}

JNIEXPORT jint JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetWidth(JNIEnv *env, jclass c, jlong ptr) {
    return locked_int(P(ptr), &P(ptr)->width);
}

JNIEXPORT jint JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetHeight(JNIEnv *env, jclass c, jlong ptr) {
    return locked_int(P(ptr), &P(ptr)->height);
}

JNIEXPORT jboolean JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeIsPlaying(JNIEnv *env, jclass c, jlong ptr) {
    return locked_int(P(ptr), &P(ptr)->playing) != 0;
}

JNIEXPORT jboolean JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeIsLoaded(JNIEnv *env, jclass c, jlong ptr) {
    return locked_int(P(ptr), &P(ptr)->loaded) != 0;
}

/* Changes the playing state and wakes the playback thread; the event is sent when it changed. */
static void set_playing(JNIEnv *env, player *p, int playing, int current, const char *event) {
    pthread_mutex_lock(&p->lock);
    int changed = p->loaded && (p->playing != playing || current >= 0);
    pthread_mutex_unlock(&p->lock);
    // A start is reported before the playback thread wakes, so no frame arrives ahead of it.
    if (changed && playing) call_listener(env, p, event, "()V");
    pthread_mutex_lock(&p->lock);
    if (p->loaded) {
        p->playing = playing;
        if (current >= 0) p->current = current;
    }
    pthread_cond_broadcast(&p->wake);
    pthread_mutex_unlock(&p->lock);
    if (changed && !playing) call_listener(env, p, event, "()V");
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativePlay(JNIEnv *env, jclass c, jlong ptr) {
    set_playing(env, P(ptr), 1, -1, "onPlay");
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativePause(JNIEnv *env, jclass c, jlong ptr) {
    set_playing(env, P(ptr), 0, -1, "onPause");
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeStop(JNIEnv *env, jclass c, jlong ptr) {
    set_playing(env, P(ptr), 0, 0, "onStop");
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeSeekToFrame(JNIEnv *env, jclass c, jlong ptr, jint index) {
    player *p = P(ptr);
    pthread_mutex_lock(&p->lock);
    if (p->loaded) {
        p->current = index < 0 ? 0 : index >= p->video->count ? p->video->count - 1 : index;
        p->show = 1;
        pthread_cond_broadcast(&p->wake);
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeSeekToTime(JNIEnv *env, jclass c, jlong ptr, jdouble ms) {
    player *p = P(ptr);
    pthread_mutex_lock(&p->lock);
    int index = p->loaded ? (int)floor(ms * 1e6 / p->video->frame_duration_ns + 1e-6) : 0;
    pthread_mutex_unlock(&p->lock);
    Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeSeekToFrame(env, c, ptr, index);
}

JNIEXPORT jstring JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetLibraryVersions(JNIEnv *env, jclass c) {
    char text[256] = "alphavideo stand-in 1.0, libwebm";
    pthread_mutex_lock(&registry_lock);
    for (int i = 0; i < registered; i++) {
        size_t n = strlen(text);
        snprintf(text + n, sizeof text - n, ", %s %s", registry[i]->name, registry[i]->version());
    }
    pthread_mutex_unlock(&registry_lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeSetListener(JNIEnv *env, jclass c, jlong ptr, jobject listener) {
    player *p = P(ptr);
    pthread_mutex_lock(&p->lock);
    if (p->listener) (*env)->DeleteGlobalRef(env, p->listener);
    p->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeSetVerbose(JNIEnv *env, jclass c, jlong ptr, jboolean verbose) {
    P(ptr)->verbose = verbose;
}

JNIEXPORT jstring JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetDecoderName(JNIEnv *env, jclass c, jlong ptr) {
    pthread_mutex_lock(&P(ptr)->lock);
    const char *name = P(ptr)->loaded ? P(ptr)->decoder->name : "none";
    pthread_mutex_unlock(&P(ptr)->lock);
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeUnload(JNIEnv *env, jclass c, jlong ptr) {
    pthread_mutex_lock(&P(ptr)->lock);
    unload(P(ptr));
    pthread_mutex_unlock(&P(ptr)->lock);
}

JNIEXPORT jfloatArray JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetYuvToRgb(JNIEnv *env, jclass c, jlong ptr) {
    player *p = P(ptr);
    pthread_mutex_lock(&p->lock);
    float m[16];
    int loaded = p->loaded;
    if (loaded) yuv_to_rgb(p->video->color_range, p->video->color_space, p->width, p->height, m);
    pthread_mutex_unlock(&p->lock);
    return loaded ? float_array(env, m) : NULL;
}

/* {frames decoded, frames delivered, decode errors}. */
JNIEXPORT jlongArray JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeGetStats(JNIEnv *env, jclass c, jlong ptr) {
    jlongArray stats = (*env)->NewLongArray(env, 3);
    pthread_mutex_lock(&P(ptr)->lock);
    (*env)->SetLongArrayRegion(env, stats, 0, 3, P(ptr)->stats);
    pthread_mutex_unlock(&P(ptr)->lock);
    return stats;
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeResetStats(JNIEnv *env, jclass c, jlong ptr) {
    pthread_mutex_lock(&P(ptr)->lock);
    memset(P(ptr)->stats, 0, sizeof P(ptr)->stats);
    pthread_mutex_unlock(&P(ptr)->lock);
}

JNIEXPORT void JNICALL Java_dev_mediacache_alphavideo_WebMAlphaPlayerNative_nativeSetPlaybackSpeed(JNIEnv *env, jclass c, jlong ptr, jdouble speed) {
    pthread_mutex_lock(&P(ptr)->lock);
    P(ptr)->speed = speed > 0.01 ? speed : 0.01;
    pthread_mutex_unlock(&P(ptr)->lock);
}
