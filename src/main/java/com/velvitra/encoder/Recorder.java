package com.velvitra.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.velvitra.app.AppDirs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records one mp4 under the video directory: the encoders that attach to it write their tracks
 * into a MediaMuxer, which starts once every encoder has added its track and is finished on stop.
 */
public class Recorder {

    private final String outputPath;
    private final MediaMuxer muxer;
    private final List<MediaEncoder> encoders = new ArrayList<>();
    private final Object muxerLock = new Object();
    private int trackCount;
    private boolean muxerStarted;
    private boolean muxerReleased;
    private volatile boolean recording;

    public Recorder() throws IOException {
        outputPath = AppDirs.newVideoFilePath();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders) {
            encoder.prepare();
        }
    }

    public void start() {
        recording = true;
        for (MediaEncoder encoder : encoders) {
            encoder.startRecording();
        }
    }

    /**
     * Ends each encoder's stream and finishes the file; returns when it is written.
     */
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        for (MediaEncoder encoder : encoders) {
            encoder.stopRecording();
        }
        releaseMuxer();
    }

    public void release() {
        stop();
        releaseMuxer();
    }

    public boolean isRecording() {
        return recording;
    }

    public String getOutputPath() {
        return outputPath;
    }

    int addTrack(MediaFormat format) {
        synchronized (muxerLock) {
            int track = muxer.addTrack(format);
            if (++trackCount == encoders.size()) {
                muxer.start();
                muxerStarted = true;
            }
            return track;
        }
    }

    /**
     * Samples that come before every track is known are dropped.
     */
    void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        synchronized (muxerLock) {
            if (muxerStarted && !muxerReleased) {
                muxer.writeSampleData(track, data, info);
            }
        }
    }

    private void releaseMuxer() {
        synchronized (muxerLock) {
            if (muxerReleased) {
                return;
            }
            muxerReleased = true;
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
        }
    }
}
