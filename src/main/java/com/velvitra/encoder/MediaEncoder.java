package com.velvitra.encoder;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One track of a Recorder: a MediaCodec encoder and a thread that feeds it while recording, then
 * ends its stream and drains its output into the recorder's muxer.
 */
public abstract class MediaEncoder implements Runnable {

    public interface MediaEncoderListener {

        void onEncoderStarted(MediaEncoder encoder);

        void onEncoderStopped(MediaEncoder encoder);
    }

    protected static final long TIMEOUT_US = 10000;
    /**
     * Empty output polls after the end of input before giving up on the end-of-stream buffer
     */
    private static final int MAX_END_WAITS = 50;

    private final Recorder recorder;
    private final MediaEncoderListener listener;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    protected MediaCodec codec;
    protected volatile boolean recording;
    private int track = -1;
    private Thread thread;

    MediaEncoder(Recorder recorder, MediaEncoderListener listener) {
        this.recorder = recorder;
        this.listener = listener;
        recorder.addEncoder(this);
    }

    /**
     * Creates and configures the codec.
     */
    abstract void prepare() throws IOException;

    /**
     * Feeds the codec while recording, on the encoder thread.
     */
    protected abstract void encode();

    /**
     * Ends the codec's input, on the encoder thread.
     */
    protected abstract void endInput();

    void startRecording() {
        codec.start();
        recording = true;
        thread = new Thread(this, getClass().getSimpleName());
        thread.start();
        listener.onEncoderStarted(this);
    }

    /**
     * Returns once the stream is ended and drained and the codec released.
     */
    void stopRecording() {
        if (thread == null) {
            return;
        }
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        listener.onEncoderStopped(this);
    }

    @Override
    public void run() {
        while (recording) {
            encode();
            drain(false);
        }
        endInput();
        drain(true);
        codec.stop();
        codec.release();
    }

    /**
     * Writes out what the codec has ready; at the end, until its end-of-stream buffer.
     */
    private void drain(boolean end) {
        int waits = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end || ++waits > MAX_END_WAITS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = recorder.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec config data travels in the track format, not as a sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0 && track >= 0) {
                    recorder.writeSampleData(track, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
