/* Stand-in for librangesource (dev.mediacache.rangesource's native side; no source of it can be
 * had): a byte-range cache. A reader keeps a resource in blocks, in a store's memory or disk item
 * or in its own memory, and fills the blocks it lacks through the Java upstream's open/read. */
#include "plugin.h"

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define DEFAULT_BLOCK (64 * 1024)
#define DEFAULT_GAP (256 * 1024)
#define DEFAULT_RETRIES 2
#define DEFAULT_RETRY_DELAY_MS 200
#define CHUNK (16 * 1024)

static JavaVM *vm;

JNIEXPORT jint JNI_OnLoad(JavaVM *v, void *reserved) {
    vm = v;
    return JNI_VERSION_1_6;
}

static JNIEnv *env_now(void) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    return env;
}

/* ---- stores and their items; one lock guards them all ---- */

typedef struct store store;

typedef struct item {
    struct item *next;
    store *store;
    char *key, *etag, *path; /* path: the disk files without their suffix */
    int64_t size, block, bytes;
    int count;               /* length of have and mem */
    uint8_t *have;
    uint8_t **mem;           /* memory blocks; NULL for a disk item */
    int fd, users;
    uint64_t used;
} item;

struct store {
    store *next;
    int kind, refs;
    char *dir;
    int64_t max, bytes;
    uint64_t clock;
    item *items;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static store *stores;

static int64_t block_length(item *it, int index) {
    int64_t start = index * it->block;
    if (it->size >= 0 && it->size - start < it->block) return it->size - start;
    return it->block;
}

static int item_has(item *it, int index) {
    return index < it->count && it->have[index];
}

static int item_whole(item *it) {
    if (it->size < 0) return 0;
    for (int i = 0; i * it->block < it->size; i++)
        if (!item_has(it, i)) return 0;
    return 1;
}

static void item_save_meta(item *it) {
    if (!it->path) return;
    char name[4096];
    snprintf(name, sizeof name, "%s.meta", it->path);
    FILE *f = fopen(name, "w");
    if (!f) return;
    fprintf(f, "%lld %lld\n", (long long)it->size, (long long)it->block);
    for (int i = 0; i < it->count; i++) fputc(it->have[i] ? '1' : '0', f);
    fprintf(f, "\n%s\n%s", it->etag ? it->etag : "", it->key);
    fclose(f);
}

static void item_grow(item *it, int count) {
    if (count <= it->count) return;
    it->have = realloc(it->have, count);
    memset(it->have + it->count, 0, count - it->count);
    if (it->fd < 0) {
        it->mem = realloc(it->mem, count * sizeof *it->mem);
        memset(it->mem + it->count, 0, (count - it->count) * sizeof *it->mem);
    }
    it->count = count;
}

static void item_drop(item *it) {
    for (int i = 0; i < it->count; i++) {
        if (it->mem) {
            free(it->mem[i]);
            it->mem[i] = NULL;
        }
        it->have[i] = 0;
    }
    if (it->store) it->store->bytes -= it->bytes;
    it->bytes = 0;
    it->size = -1;
    if (it->path) {
        if (ftruncate(it->fd, 0) != 0) { /* the have table already marks it empty */ }
        item_save_meta(it);
    }
}

static void item_free(item *it) {
    for (int i = 0; it->mem && i < it->count; i++) free(it->mem[i]);
    if (it->fd >= 0) close(it->fd);
    free(it->mem);
    free(it->have);
    free(it->key);
    free(it->etag);
    free(it->path);
    free(it);
}

static void item_unlink(item *it) {
    char name[4096];
    if (!it->path) return;
    snprintf(name, sizeof name, "%s.meta", it->path);
    unlink(name);
    snprintf(name, sizeof name, "%s.data", it->path);
    unlink(name);
}

/* Drops the least recently used items no reader holds until the store is under its limit. */
static void store_evict(store *s, item *keep) {
    while (s->max > 0 && s->bytes > s->max) {
        item **victim = NULL;
        for (item **p = &s->items; *p; p = &(*p)->next)
            if (*p != keep && (*p)->users == 0 && (!victim || (*p)->used < (*victim)->used))
                victim = p;
        if (!victim) return;
        item *it = *victim;
        *victim = it->next;
        s->bytes -= it->bytes;
        item_unlink(it);
        item_free(it);
    }
}

static item *item_new(store *s, const char *key, int64_t block) {
    item *it = calloc(1, sizeof *it);
    it->key = strdup(key);
    it->size = -1;
    it->block = block;
    it->fd = -1;
    it->store = s;
    if (s && s->kind == 0) {
        uint64_t h = 1469598103934665603ULL;
        for (const char *c = key; *c; c++) h = (h ^ (uint8_t)*c) * 1099511628211ULL;
        char path[4096];
        snprintf(path, sizeof path, "%s/%016llx", s->dir, (unsigned long long)h);
        it->path = strdup(path);
        snprintf(path, sizeof path, "%s.data", it->path);
        it->fd = open(path, O_RDWR | O_CREAT, 0600);
    }
    if (s) {
        it->next = s->items;
        s->items = it;
    }
    return it;
}

static void item_put(item *it, int index, const uint8_t *data, int64_t length) {
    item_grow(it, index + 1);
    if (it->have[index]) return;
    if (it->mem) {
        it->mem[index] = malloc(length);
        memcpy(it->mem[index], data, length);
    } else if (pwrite(it->fd, data, length, index * it->block) != length) {
        return;
    }
    it->have[index] = 1;
    it->bytes += length;
    if (it->store) {
        it->store->bytes += length;
        it->used = ++it->store->clock;
        item_save_meta(it);
        store_evict(it->store, it);
    }
}

static int64_t item_copy(item *it, int64_t position, uint8_t *dst, int64_t length) {
    int index = position / it->block;
    int64_t offset = position - index * it->block;
    int64_t n = block_length(it, index) - offset;
    if (n > length) n = length;
    if (n <= 0) return 0;
    if (it->mem) {
        memcpy(dst, it->mem[index] + offset, n);
    } else if (pread(it->fd, dst, n, position) != n) {
        return -1;
    }
    if (it->store) it->used = ++it->store->clock;
    return n;
}

static void store_load(store *s) {
    DIR *d = opendir(s->dir);
    struct dirent *e;
    while (d && (e = readdir(d))) {
        size_t n = strlen(e->d_name);
        if (n < 6 || strcmp(e->d_name + n - 5, ".meta") != 0) continue;
        char name[4096];
        snprintf(name, sizeof name, "%s/%s", s->dir, e->d_name);
        FILE *f = fopen(name, "r");
        if (!f) continue;
        char text[65536];
        size_t len = fread(text, 1, sizeof text - 1, f);
        fclose(f);
        text[len] = 0;
        long long size, block;
        char *have = strchr(text, '\n'), *etag = have ? strchr(have + 1, '\n') : NULL;
        char *key = etag ? strchr(etag + 1, '\n') : NULL;
        if (!key || sscanf(text, "%lld %lld", &size, &block) != 2 || block <= 0) continue;
        *etag++ = 0;
        *key++ = 0;
        item *it = item_new(s, key, block);
        it->size = size;
        if (*etag) it->etag = strdup(etag);
        int count = strlen(have + 1);
        item_grow(it, count);
        for (int i = 0; i < count; i++) {
            if (have[1 + i] != '1') continue;
            it->have[i] = 1;
            it->bytes += block_length(it, i);
        }
        s->bytes += it->bytes;
    }
    if (d) closedir(d);
}

static void make_dirs(const char *dir) {
    char path[4096];
    snprintf(path, sizeof path, "%s", dir);
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(path, 0700);
        *p = '/';
    }
    mkdir(path, 0700);
}

static void *store_open(int kind, const char *dir, int64_t max) {
    pthread_mutex_lock(&lock);
    store *s = stores;
    while (s && (s->kind != kind || strcmp(s->dir, dir) != 0)) s = s->next;
    if (s) {
        s->refs++;
        s->max = max;
    } else {
        struct stat st;
        if (kind == 0) make_dirs(dir);
        if (kind == 0 && (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode) || access(dir, W_OK) != 0)) {
            pthread_mutex_unlock(&lock);
            return NULL;
        }
        s = calloc(1, sizeof *s);
        s->kind = kind;
        s->refs = 1;
        s->dir = strdup(dir);
        s->max = max;
        if (kind == 0) store_load(s);
        s->next = stores;
        stores = s;
    }
    store_evict(s, NULL);
    pthread_mutex_unlock(&lock);
    return s;
}

static void *store_retain(void *p) {
    pthread_mutex_lock(&lock);
    ((store *)p)->refs++;
    pthread_mutex_unlock(&lock);
    return p;
}

static void store_release(void *p) {
    store *s = p;
    if (!s) return;
    pthread_mutex_lock(&lock);
    if (--s->refs == 0) {
        for (store **q = &stores; *q; q = &(*q)->next) {
            if (*q == s) {
                *q = s->next;
                break;
            }
        }
        while (s->items) {
            item *it = s->items;
            s->items = it->next;
            item_free(it);
        }
        free(s->dir);
        free(s);
    }
    pthread_mutex_unlock(&lock);
}

/* ---- readers ---- */

typedef struct {
    atomic_int refs, closed;
    jobject upstream;
    jmethodID open, read, close, cancel;
    jfieldID error_field, etag_field;
    item *it;
    store *store;
    int64_t read_ahead, gap, retries, delay_ms;
    pthread_mutex_t fetch;
    int64_t conn; /* where the open upstream connection reads next; -1 with none */
    atomic_llong opens, fetched;
    char *error;
} reader;

static void set_error(reader *r, const char *message) {
    pthread_mutex_lock(&lock);
    free(r->error);
    r->error = strdup(message);
    pthread_mutex_unlock(&lock);
}

static char *string_field(JNIEnv *env, jobject object, jfieldID field) {
    jstring value = (*env)->GetObjectField(env, object, field);
    if (!value) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    (*env)->DeleteLocalRef(env, value);
    return copy;
}

static void upstream_failed(JNIEnv *env, reader *r, const char *what) {
    char *message = string_field(env, r->upstream, r->error_field);
    set_error(r, message ? message : what);
    free(message);
}

/* Opens the upstream at position; checks the validators against what the item holds. */
static int upstream_open(JNIEnv *env, reader *r, int64_t position) {
    jlong size = (*env)->CallLongMethod(env, r->upstream, r->open, (jlong)position);
    r->opens++;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (size == -2) {
        upstream_failed(env, r, "The upstream didn't open");
        r->conn = -1;
        return -1;
    }
    char *etag = string_field(env, r->upstream, r->etag_field);
    pthread_mutex_lock(&lock);
    item *it = r->it;
    int changed = (size >= 0 && it->size >= 0 && size != it->size)
            || (etag && it->etag && strcmp(etag, it->etag) != 0);
    if (changed) item_drop(it);
    if (size >= 0) it->size = size;
    if (etag) {
        free(it->etag);
        it->etag = etag;
    }
    pthread_mutex_unlock(&lock);
    r->conn = position;
    return 0;
}

/* Reads the block at the connection's position: its length, or -1 on error. */
static int64_t fetch_block(JNIEnv *env, reader *r, jbyteArray chunk, uint8_t *buffer) {
    item *it = r->it;
    int index = r->conn / it->block;
    int64_t got = 0;
    int end = 0;
    while (got < it->block) {
        if (r->closed) {
            set_error(r, "The reader is closed");
            return -1;
        }
        jint want = it->block - got < CHUNK ? it->block - got : CHUNK;
        jint n = (*env)->CallIntMethod(env, r->upstream, r->read, chunk, want);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            n = -1;
        }
        if (n < 0) {
            upstream_failed(env, r, "The upstream read failed");
            r->conn = -1;
            return -1;
        }
        if (n == 0) {
            end = 1;
            break;
        }
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)buffer + got);
        got += n;
    }
    r->fetched += got;
    pthread_mutex_lock(&lock);
    if (end && (got > 0 || it->size < 0)) it->size = r->conn + got;
    if (got > 0) item_put(it, index, buffer, got);
    pthread_mutex_unlock(&lock);
    r->conn = end ? -1 : r->conn + got;
    return got;
}

static int has(reader *r, int index) {
    pthread_mutex_lock(&lock);
    int present = item_has(r->it, index);
    pthread_mutex_unlock(&lock);
    return present;
}

static int64_t known_size(reader *r) {
    pthread_mutex_lock(&lock);
    int64_t size = r->it->size;
    pthread_mutex_unlock(&lock);
    return size;
}

/* Fills block index (and the read-ahead after it); -1 on error. Runs under r->fetch. */
static int fetch(reader *r, int index) {
    JNIEnv *env = env_now();
    int64_t block = r->it->block, start = index * block;
    jbyteArray chunk = (*env)->NewByteArray(env, CHUNK);
    uint8_t *buffer = malloc(block);
    int result = -1;
    for (int attempt = 0; attempt <= r->retries && !r->closed; attempt++) {
        if (attempt > 0) {
            struct timespec pause = {r->delay_ms / 1000, (r->delay_ms % 1000) * 1000000L};
            nanosleep(&pause, NULL);
        }
        int ok = 1;
        /* A short gap is read through rather than reopened; its blocks are kept too. */
        if (r->conn >= 0 && r->conn < start && start - r->conn <= r->gap) {
            while (ok && r->conn >= 0 && r->conn < start) ok = fetch_block(env, r, chunk, buffer) >= 0;
        }
        if (ok && r->conn != start) ok = upstream_open(env, r, start) == 0;
        if (ok) ok = fetch_block(env, r, chunk, buffer) >= 0;
        if (!ok) continue;
        result = 0;
        for (int next = index + 1; r->conn == next * block && next * block < start + block + r->read_ahead
                && !has(r, next); next++) {
            if (fetch_block(env, r, chunk, buffer) < 0) break;
        }
        break;
    }
    free(buffer);
    (*env)->DeleteLocalRef(env, chunk);
    return result;
}

/* Bytes copied, 0 at the end, -1 on error, -2 when blocking is off and the block is missing. */
static int reader_read_at(reader *r, int64_t position, uint8_t *dst, int length, int block_wait) {
    if (r->closed) {
        set_error(r, "The reader is closed");
        return -1;
    }
    if (length <= 0) return 0;
    int64_t size = known_size(r);
    if (position < 0 || (size >= 0 && position >= size)) return 0;
    int index = position / r->it->block;
    if (!has(r, index)) {
        if (!block_wait) return -2;
        pthread_mutex_lock(&r->fetch);
        int rc = has(r, index) ? 0 : fetch(r, index);
        pthread_mutex_unlock(&r->fetch);
        if (rc < 0) return -1;
        size = known_size(r);
        if (size >= 0 && position >= size) return 0;
    }
    pthread_mutex_lock(&lock);
    int64_t n = item_copy(r->it, position, dst, length);
    pthread_mutex_unlock(&lock);
    if (n < 0) set_error(r, strerror(errno));
    return n;
}

static int plugin_read(void *r, int64_t position, uint8_t *buffer, int length) {
    return reader_read_at(r, position, buffer, length, 1);
}

static char *reader_fetch_all(void *p) {
    reader *r = p;
    for (int index = 0;; index++) {
        int64_t size = known_size(r);
        if (size >= 0 && index * r->it->block >= size) return NULL;
        uint8_t one;
        int n = reader_read_at(r, index * r->it->block, &one, 1, 1);
        if (n < 0) {
            pthread_mutex_lock(&lock);
            char *error = strdup(r->error ? r->error : "Fetching failed");
            pthread_mutex_unlock(&lock);
            return error;
        }
        if (n == 0) return NULL;
    }
}

static void reader_release(void *p);

static void *reader_open_with(JNIEnv *env, jobject upstream, void *store_ref, const char *key,
                              const int64_t *options, char **error) {
    reader *r = calloc(1, sizeof *r);
    atomic_init(&r->refs, 1);
    jclass type = (*env)->GetObjectClass(env, upstream);
    r->open = (*env)->GetMethodID(env, type, "open", "(J)J");
    r->read = (*env)->GetMethodID(env, type, "read", "([BI)I");
    r->close = (*env)->GetMethodID(env, type, "close", "()V");
    r->cancel = (*env)->GetMethodID(env, type, "cancel", "()V");
    r->error_field = (*env)->GetFieldID(env, type, "error", "Ljava/lang/String;");
    r->etag_field = (*env)->GetFieldID(env, type, "etag", "Ljava/lang/String;");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        *error = strdup("The upstream lacks open, read, close, cancel, error or etag");
        free(r);
        return NULL;
    }
    r->upstream = (*env)->NewGlobalRef(env, upstream);
    int64_t block = options && options[0] > 0 ? options[0] : DEFAULT_BLOCK;
    r->read_ahead = options && options[2] >= 0 ? options[2] : 0;
    r->gap = options && options[3] >= 0 ? options[3] : DEFAULT_GAP;
    r->retries = options && options[4] >= 0 ? options[4] : DEFAULT_RETRIES;
    r->delay_ms = options && options[5] >= 0 ? options[5] : DEFAULT_RETRY_DELAY_MS;
    r->conn = -1;
    pthread_mutex_init(&r->fetch, NULL);
    r->store = store_ref;

    pthread_mutex_lock(&lock);
    item *it = NULL;
    for (it = r->store ? r->store->items : NULL; it && strcmp(it->key, key) != 0; it = it->next) {}
    if (!it) it = item_new(r->store, key, block);
    it->users++;
    r->it = it;
    int whole = item_whole(it);
    pthread_mutex_unlock(&lock);

    /* A whole item is served from the store; otherwise the upstream tells the size. */
    if (!whole && upstream_open(env, r, 0) != 0) {
        *error = strdup(r->error);
        reader_release(r);
        return NULL;
    }
    return r;
}

static void *plugin_reader_open(JNIEnv *env, jobject upstream, void *store, const char *key,
                                char **error) {
    if (store) store_retain(store);
    return reader_open_with(env, upstream, store, key, NULL, error);
}

static void *reader_retain(void *p) {
    atomic_fetch_add(&((reader *)p)->refs, 1);
    return p;
}

static void reader_release(void *p) {
    reader *r = p;
    if (atomic_fetch_sub(&r->refs, 1) != 1) return;
    JNIEnv *env = env_now();
    (*env)->CallVoidMethod(env, r->upstream, r->close);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteGlobalRef(env, r->upstream);
    pthread_mutex_lock(&lock);
    r->it->users--;
    if (!r->store) item_free(r->it);
    pthread_mutex_unlock(&lock);
    store_release(r->store);
    pthread_mutex_destroy(&r->fetch);
    free(r->error);
    free(r);
}

static int64_t reader_size(void *r) {
    return known_size(r);
}

static const rs_plugin plugin = {
    RS_PLUGIN_MAGIC, store_open, store_release, plugin_reader_open, reader_retain, reader_release,
    reader_size, plugin_read, reader_fetch_all,
};

/* ---- JNI: RangeSource ---- */

static char *utf(JNIEnv *env, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_rangesource_RangeSource_nativePlugin(JNIEnv *env, jclass c) {
    return (jlong)(intptr_t)&plugin;
}

JNIEXPORT jstring JNICALL Java_dev_mediacache_rangesource_RangeSource_nativeVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "rangesource stand-in 1.0");
}

/* ---- JNI: RangeSourceReader ---- */

#define R(h) ((reader *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeOpen(
        JNIEnv *env, jclass c, jobject upstream, jlong store_ref, jstring key, jlongArray options,
        jobjectArray out_error) {
    int64_t values[6] = {-1, -1, -1, -1, -1, -1};
    if (options) (*env)->GetLongArrayRegion(env, options, 0, 6, (jlong *)values);
    char *k = utf(env, key), *error = NULL;
    reader *r = reader_open_with(env, upstream, (store *)(intptr_t)store_ref, k, values, &error);
    free(k);
    if (!r && out_error) {
        jstring message = (*env)->NewStringUTF(env, error ? error : "Cannot open");
        (*env)->SetObjectArrayElement(env, out_error, 0, message);
    }
    free(error);
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeClose(JNIEnv *env, jclass c, jlong h) {
    R(h)->closed = 1;
    (*env)->CallVoidMethod(env, R(h)->upstream, R(h)->cancel);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

JNIEXPORT void JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeRelease(JNIEnv *env, jclass c, jlong h) {
    reader_release(R(h));
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeRetain(JNIEnv *env, jclass c, jlong h) {
    return (jlong)(intptr_t)reader_retain(R(h));
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeSize(JNIEnv *env, jclass c, jlong h) {
    return known_size(R(h));
}

static jint read_into(JNIEnv *env, jlong h, jlong position, jbyteArray buffer, jint offset, jint length,
                      int block_wait) {
    uint8_t *tmp = malloc(length > 0 ? length : 1);
    int n = reader_read_at(R(h), position, tmp, length, block_wait);
    if (n > 0) (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *)tmp);
    free(tmp);
    return n;
}

static void throw_read_error(JNIEnv *env, jlong h) {
    pthread_mutex_lock(&lock);
    char *message = strdup(R(h)->error ? R(h)->error : "Reading failed");
    pthread_mutex_unlock(&lock);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    free(message);
}

JNIEXPORT jint JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeRead(
        JNIEnv *env, jclass c, jlong h, jlong position, jbyteArray buffer, jint offset, jint length) {
    int n = read_into(env, h, position, buffer, offset, length, 1);
    if (n < 0) throw_read_error(env, h);
    return n;
}

JNIEXPORT jint JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeReadDirect(
        JNIEnv *env, jclass c, jlong h, jlong position, jobject dst, jint offset, jint length) {
    uint8_t *base = (*env)->GetDirectBufferAddress(env, dst);
    int n = reader_read_at(R(h), position, base + offset, length, 1);
    if (n < 0) throw_read_error(env, h);
    return n;
}

JNIEXPORT jint JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeTryRead(
        JNIEnv *env, jclass c, jlong h, jlong position, jbyteArray buffer, jint offset, jint length) {
    return read_into(env, h, position, buffer, offset, length, 0);
}

JNIEXPORT jstring JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeFetchAll(JNIEnv *env, jclass c, jlong h) {
    char *error = reader_fetch_all(R(h));
    jstring result = error ? (*env)->NewStringUTF(env, error) : NULL;
    free(error);
    return result;
}

JNIEXPORT jstring JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeLastError(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    jstring result = R(h)->error ? (*env)->NewStringUTF(env, R(h)->error) : NULL;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_dev_mediacache_rangesource_RangeSourceReader_nativeStats(JNIEnv *env, jclass c, jlong h, jlongArray out) {
    jlong values[2] = {R(h)->opens, R(h)->fetched};
    (*env)->SetLongArrayRegion(env, out, 0, 2, values);
}

/* ---- JNI: RangeSourceStore ---- */

#define S(h) ((store *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_dev_mediacache_rangesource_RangeSourceStore_nativeDisk(JNIEnv *env, jclass c, jstring dir, jlong max) {
    char *d = utf(env, dir);
    void *s = store_open(0, d, max);
    free(d);
    return (jlong)(intptr_t)s;
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_rangesource_RangeSourceStore_nativeMemory(JNIEnv *env, jclass c, jstring name, jlong max) {
    char *n = utf(env, name);
    void *s = store_open(1, n, max);
    free(n);
    return (jlong)(intptr_t)s;
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_rangesource_RangeSourceStore_nativeRetain(JNIEnv *env, jclass c, jlong h) {
    return (jlong)(intptr_t)store_retain(S(h));
}

JNIEXPORT void JNICALL Java_dev_mediacache_rangesource_RangeSourceStore_nativeRelease(JNIEnv *env, jclass c, jlong h) {
    store_release(S(h));
}

JNIEXPORT jlong JNICALL Java_dev_mediacache_rangesource_RangeSourceStore_nativeBytesUsed(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    jlong bytes = S(h)->bytes;
    pthread_mutex_unlock(&lock);
    return bytes;
}

JNIEXPORT void JNICALL Java_dev_mediacache_rangesource_RangeSourceStore_nativeSetMaxBytes(JNIEnv *env, jclass c, jlong h, jlong max) {
    pthread_mutex_lock(&lock);
    S(h)->max = max;
    store_evict(S(h), NULL);
    pthread_mutex_unlock(&lock);
}

static item *find(store *s, JNIEnv *env, jstring key) {
    char *k = utf(env, key);
    item *it = s->items;
    while (it && strcmp(it->key, k) != 0) it = it->next;
    free(k);
    return it;
}

JNIEXPORT jint JNICALL Java_dev_mediacache_rangesource_RangeSourceStore_nativeHolds(JNIEnv *env, jclass c, jlong h, jstring key) {
    pthread_mutex_lock(&lock);
    item *it = find(S(h), env, key);
    jint holds = !it || it->bytes == 0 ? 0 : item_whole(it) ? 2 : 1;
    pthread_mutex_unlock(&lock);
    return holds;
}

static void remove_item(store *s, item *it) {
    item_drop(it);
    if (it->users > 0) return;
    for (item **p = &s->items; *p; p = &(*p)->next) {
        if (*p == it) {
            *p = it->next;
            break;
        }
    }
    item_unlink(it);
    item_free(it);
}

JNIEXPORT void JNICALL Java_dev_mediacache_rangesource_RangeSourceStore_nativeRemove(JNIEnv *env, jclass c, jlong h, jstring key) {
    pthread_mutex_lock(&lock);
    item *it = find(S(h), env, key);
    if (it) remove_item(S(h), it);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_dev_mediacache_rangesource_RangeSourceStore_nativeClear(JNIEnv *env, jclass c, jlong h) {
    pthread_mutex_lock(&lock);
    for (item *it = S(h)->items, *next; it; it = next) {
        next = it->next;
        remove_item(S(h), it);
    }
    pthread_mutex_unlock(&lock);
}
