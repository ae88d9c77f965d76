/* Stand-in for libalphavideo_vpx (no source of it can be had): the VP8 and VP9 software decoders
 * that VpxCodec hands to the codec registry, decoding through Debian's libvpx. */
#include "plugin.h"

#include <stdlib.h>
#include <vpx/vp8dx.h>
#include <vpx/vpx_decoder.h>

typedef struct {
    vpx_codec_ctx_t codec;
} vpx_decoder;

static void *create(vpx_codec_iface_t *iface, int threads) {
    vpx_decoder *d = calloc(1, sizeof *d);
    vpx_codec_dec_cfg_t cfg = {.threads = threads > 0 ? threads : 1};
    if (vpx_codec_dec_init(&d->codec, iface, &cfg, 0) != VPX_CODEC_OK) {
        free(d);
        return NULL;
    }
    return d;
}

static void *create_vp8(int threads) {
    return create(vpx_codec_vp8_dx(), threads);
}

static void *create_vp9(int threads) {
    return create(vpx_codec_vp9_dx(), threads);
}

static int decode(void *p, const uint8_t *data, size_t size, av_picture *out) {
    vpx_decoder *d = p;
    if (vpx_codec_decode(&d->codec, data, (unsigned int)size, NULL, 0) != VPX_CODEC_OK) return -1;
    vpx_codec_iter_t iter = NULL;
    vpx_image_t *image, *last = NULL;
    while ((image = vpx_codec_get_frame(&d->codec, &iter))) last = image;
    if (!last) return 0;
    if (last->fmt != VPX_IMG_FMT_I420) return -1;
    out->width = last->d_w;
    out->height = last->d_h;
    for (int i = 0; i < 3; i++) {
        out->planes[i] = last->planes[i];
        out->strides[i] = last->stride[i];
    }
    return 1;
}

static void destroy(void *p) {
    vpx_decoder *d = p;
    vpx_codec_destroy(&d->codec);
    free(d);
}

static const char *version(void) {
    return vpx_codec_version_str();
}

static const av_decoder decoders[] = {
    {"libvpx-vp8", 0, create_vp8, decode, destroy, version},
    {"libvpx-vp9", 1, create_vp9, decode, destroy, version},
};

static const av_decoder_list list = {AV_DECODERS_MAGIC, 2, decoders};

JNIEXPORT jlong JNICALL Java_dev_mediacache_alphavideo_vpx_VpxCodec_nativePluginList(JNIEnv *env, jclass c) {
    return (jlong)(intptr_t)&list;
}
