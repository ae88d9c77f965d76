/* Stand-in part of libalphavideo (no source of it can be had): the WebM demuxer's C face over
 * Debian's libwebm. The first video track's frames are read whole; a frame's BlockAdditional with
 * id 1 is its alpha bitstream. */
#ifndef MEDIACACHE_DEMUX_H
#define MEDIACACHE_DEMUX_H

#include <stddef.h>
#include <stdint.h>

#ifdef __cplusplus
extern "C" {
#endif

typedef struct {
    uint8_t *data, *alpha;
    size_t size, alpha_size;
    int64_t pts_us; /* from the first frame */
    int key;
} dm_frame;

typedef struct {
    int width, height;
    int codec;        /* 0 VP8, 1 VP9, 2 AV1 */
    int has_alpha;    /* AlphaMode set or alpha data seen */
    int color_range;  /* Matroska Range, the same numbering as AVColorRange */
    int color_space;  /* Matroska MatrixCoefficients, as AVColorSpace */
    int64_t frame_duration_ns;
    int count;
    dm_frame *frames;
} dm_video;

/* Bytes read at position, 0 at the end, -1 on error. */
typedef int64_t (*dm_read)(void *source, int64_t position, uint8_t *buffer, int64_t length);

dm_video *dm_parse(dm_read read, void *source, char *error, size_t error_size);
void dm_free(dm_video *video);
int dm_is_key(int codec, const uint8_t *data, size_t size);
int dm_profile(int codec, const uint8_t *data, size_t size);

#ifdef __cplusplus
}
#endif

#endif
