/* Stand-in for the native side of dev.mediacache (no source of it can be had): the tables that
 * libalphavideo, libalphavideo_vpx and librangesource hand each other as plain pointers. */
#ifndef MEDIACACHE_PLUGIN_H
#define MEDIACACHE_PLUGIN_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

#define AV_DECODERS_MAGIC 0x41564443u /* "AVDC" */
#define RS_PLUGIN_MAGIC 0x52535031u   /* "RSP1" */

/* One decoded picture; planes point into the decoder's own memory until the next decode. */
typedef struct {
    int width, height;
    const uint8_t *planes[3];
    int strides[3];
} av_picture;

typedef struct {
    const char *name;
    int codec; /* 0 VP8, 1 VP9, 2 AV1: the demuxer's codec ids */
    void *(*create)(int threads);
    /* 1 with a picture, 0 without one, -1 on error. */
    int (*decode)(void *decoder, const uint8_t *data, size_t size, av_picture *out);
    void (*destroy)(void *decoder);
    const char *(*version)(void);
} av_decoder;

typedef struct {
    uint32_t magic;
    int count;
    const av_decoder *decoders;
} av_decoder_list;

/* The range-source add-on as libalphavideo calls it. Readers and stores are counted references. */
typedef struct {
    uint32_t magic;
    /* kind 0: a disk store in dir, 1: a memory store named dir. */
    void *(*store_open)(int kind, const char *dir, int64_t max_bytes);
    void (*store_release)(void *store);
    /* upstream has open(J)J, read([BI)I, close()V, cancel()V and a String field error. */
    void *(*reader_open)(JNIEnv *env, jobject upstream, void *store, const char *key, char **error);
    void *(*reader_retain)(void *reader);
    void (*reader_release)(void *reader);
    int64_t (*reader_size)(void *reader);
    /* Bytes read, 0 at the end, -1 on error. */
    int (*reader_read)(void *reader, int64_t position, uint8_t *buffer, int length);
    /* NULL when done, else a malloc'd message. */
    char *(*reader_fetch_all)(void *reader);
} rs_plugin;

#endif
