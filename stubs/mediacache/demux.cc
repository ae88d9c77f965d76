// Stand-in part of libalphavideo (no source of it can be had): parses WebM through Debian's
// libwebm (webm::WebmParser) into the dm_video that demux.h describes.
#include "demux.h"

#include <webm/callback.h>
#include <webm/reader.h>
#include <webm/status.h>
#include <webm/webm_parser.h>

#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <vector>

namespace {

class SourceReader : public webm::Reader {
 public:
  SourceReader(dm_read read, void* source) : read_(read), source_(source) {}

  webm::Status Read(std::size_t count, std::uint8_t* buffer, std::uint64_t* done) override {
    *done = 0;
    while (*done < count) {
      int64_t n = read_(source_, position_, buffer + *done, count - *done);
      if (n < 0) return webm::Status(webm::Status::kInvalidElementValue);
      if (n == 0) break;
      *done += n;
      position_ += n;
    }
    if (*done == count) return webm::Status(webm::Status::kOkCompleted);
    return webm::Status(*done > 0 ? webm::Status::kOkPartial : webm::Status::kEndOfFile);
  }

  webm::Status Skip(std::uint64_t count, std::uint64_t* done) override {
    std::vector<std::uint8_t> scratch(count < 65536 ? count : 65536);
    *done = 0;
    while (*done < count) {
      std::uint64_t n = 0;
      std::uint64_t want = count - *done < scratch.size() ? count - *done : scratch.size();
      webm::Status status = Read(want, scratch.data(), &n);
      *done += n;
      if (!status.completed_ok()) {
        return *done > 0 ? webm::Status(webm::Status::kOkPartial) : status;
      }
    }
    return webm::Status(webm::Status::kOkCompleted);
  }

  std::uint64_t Position() const override { return position_; }

 private:
  dm_read read_;
  void* source_;
  std::uint64_t position_ = 0;
};

class Collector : public webm::Callback {
 public:
  std::uint64_t track = 0;
  std::uint64_t timecode_scale = 1000000;
  std::uint64_t cluster_timecode = 0;
  std::int64_t block_timecode = 0;
  bool block_key = false;
  bool in_track_block = false;
  dm_video video{};
  std::vector<dm_frame> frames;

  webm::Status OnInfo(const webm::ElementMetadata&, const webm::Info& info) override {
    timecode_scale = info.timecode_scale.value();
    return webm::Status(webm::Status::kOkCompleted);
  }

  webm::Status OnTrackEntry(const webm::ElementMetadata&, const webm::TrackEntry& entry) override {
    if (track != 0 || entry.track_type.value() != webm::TrackType::kVideo) {
      return webm::Status(webm::Status::kOkCompleted);
    }
    const std::string& codec = entry.codec_id.value();
    video.codec = codec == "V_VP8" ? 0 : codec == "V_AV1" ? 2 : 1;
    track = entry.track_number.value();
    const webm::Video& v = entry.video.value();
    video.width = static_cast<int>(v.pixel_width.value());
    video.height = static_cast<int>(v.pixel_height.value());
    video.has_alpha = v.alpha_mode.value() != 0;
    video.color_range = 0;
    video.color_space = 2;
    if (v.colour.is_present()) {
      video.color_range = static_cast<int>(v.colour.value().range.value());
      if (v.colour.value().matrix_coefficients.is_present()) {
        video.color_space = static_cast<int>(v.colour.value().matrix_coefficients.value());
      }
    }
    if (entry.default_duration.is_present()) {
      video.frame_duration_ns = static_cast<std::int64_t>(entry.default_duration.value());
    }
    return webm::Status(webm::Status::kOkCompleted);
  }

  webm::Status OnClusterBegin(const webm::ElementMetadata&, const webm::Cluster& cluster,
                              webm::Action* action) override {
    cluster_timecode = cluster.timecode.value();
    *action = webm::Action::kRead;
    return webm::Status(webm::Status::kOkCompleted);
  }

  webm::Status OnSimpleBlockBegin(const webm::ElementMetadata&, const webm::SimpleBlock& block,
                                  webm::Action* action) override {
    Begin(block);
    *action = webm::Action::kRead;
    return webm::Status(webm::Status::kOkCompleted);
  }

  webm::Status OnBlockBegin(const webm::ElementMetadata&, const webm::Block& block,
                            webm::Action* action) override {
    Begin(block);
    *action = webm::Action::kRead;
    return webm::Status(webm::Status::kOkCompleted);
  }

  webm::Status OnFrame(const webm::FrameMetadata& metadata, webm::Reader* reader,
                       std::uint64_t* remaining) override {
    if (!in_track_block) return webm::Callback::OnFrame(metadata, reader, remaining);
    dm_frame frame{};
    frame.size = *remaining;
    frame.data = static_cast<uint8_t*>(std::malloc(frame.size ? frame.size : 1));
    std::uint64_t done = 0;
    while (*remaining > 0) {
      std::uint64_t n = 0;
      webm::Status status = reader->Read(*remaining, frame.data + done, &n);
      done += n;
      *remaining -= n;
      if (!status.completed_ok() && status.code != webm::Status::kOkPartial) {
        std::free(frame.data);
        return status;
      }
    }
    std::int64_t ticks = static_cast<std::int64_t>(cluster_timecode) + block_timecode;
    frame.pts_us = ticks * static_cast<std::int64_t>(timecode_scale) / 1000;
    frame.key = dm_is_key(video.codec, frame.data, frame.size);
    frames.push_back(frame);
    return webm::Status(webm::Status::kOkCompleted);
  }

  webm::Status OnBlockGroupEnd(const webm::ElementMetadata&, const webm::BlockGroup& group) override {
    if (!in_track_block || frames.empty()) return webm::Status(webm::Status::kOkCompleted);
    for (const auto& more : group.additions.value().block_mores) {
      if (more.value().id.value() != 1) continue;
      const std::vector<std::uint8_t>& data = more.value().data.value();
      dm_frame& frame = frames.back();
      frame.alpha_size = data.size();
      frame.alpha = static_cast<uint8_t*>(std::malloc(data.size() ? data.size() : 1));
      std::memcpy(frame.alpha, data.data(), data.size());
      video.has_alpha = 1;
    }
    in_track_block = false;
    return webm::Status(webm::Status::kOkCompleted);
  }

 private:
  void Begin(const webm::Block& block) {
    in_track_block = track != 0 && block.track_number == track;
    block_timecode = block.timecode;
  }
};

}  // namespace

extern "C" dm_video* dm_parse(dm_read read, void* source, char* error, size_t error_size) {
  SourceReader reader(read, source);
  Collector collector;
  webm::WebmParser parser;
  webm::Status status = parser.Feed(&collector, &reader);
  if (collector.track == 0 || collector.frames.empty()) {
    std::snprintf(error, error_size, "No video frames in the WebM data (parser status %d)",
                  static_cast<int>(status.code));
    for (dm_frame& f : collector.frames) {
      std::free(f.data);
      std::free(f.alpha);
    }
    return nullptr;
  }
  dm_video* video = static_cast<dm_video*>(std::malloc(sizeof(dm_video)));
  *video = collector.video;
  video->count = static_cast<int>(collector.frames.size());
  video->frames = static_cast<dm_frame*>(std::malloc(sizeof(dm_frame) * video->count));
  std::int64_t first = collector.frames[0].pts_us;
  for (int i = 0; i < video->count; i++) {
    video->frames[i] = collector.frames[i];
    video->frames[i].pts_us -= first;
  }
  if (video->frame_duration_ns <= 0) {
    std::int64_t span = video->frames[video->count - 1].pts_us;
    video->frame_duration_ns = video->count > 1 ? span * 1000 / (video->count - 1) : 33333333;
  }
  return video;
}

extern "C" void dm_free(dm_video* video) {
  if (!video) return;
  for (int i = 0; i < video->count; i++) {
    std::free(video->frames[i].data);
    std::free(video->frames[i].alpha);
  }
  std::free(video->frames);
  std::free(video);
}

// VP8: bit 0 of the first byte is 0 on a key frame. VP9: frame marker, profile bits, then
// show_existing_frame and frame_type (0 = key).
extern "C" int dm_is_key(int codec, const uint8_t* data, size_t size) {
  if (size == 0) return 0;
  if (codec == 0) return (data[0] & 1) == 0;
  if (codec != 1) return 1;
  int profile = dm_profile(codec, data, size);
  int bit = profile == 3 ? 5 : 4;
  if ((data[0] >> (7 - bit)) & 1) return 0;
  return ((data[0] >> (6 - bit)) & 1) == 0;
}

extern "C" int dm_profile(int codec, const uint8_t* data, size_t size) {
  if (codec == 0) return 0;
  if (codec != 1 || size == 0) return codec == 2 ? 0 : -1;
  return ((data[0] >> 5) & 1) | (((data[0] >> 4) & 1) << 1);
}
