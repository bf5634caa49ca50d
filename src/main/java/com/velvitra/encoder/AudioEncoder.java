/*
 * Records mono 16-bit sound from the microphone and encodes it as AAC for the recorder's file.
 * prepare builds the codec (44100 Hz, one channel, AAC-LC at 64000 bit/s) and opens the
 * microphone; startRecording starts capture, then the base class starts the codec and its thread.
 * On that thread, encode copies up to one chunk of samples into each free codec input buffer,
 * stamped with the current time. endInput stops and frees the microphone, then queues an empty
 * end-of-stream buffer.
 */
package com.velvitra.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC track of a Recorder: mono sound from the microphone.
 */
public class AudioEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /**
     * One AAC frame of 16-bit samples
     */
    private static final int CHUNK_BYTES = 1024 * 2;

    private AudioRecord audioRecord;

    public AudioEncoder(Recorder recorder, MediaEncoderListener listener) {
        super(recorder, listener);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The capture buffer is four times the larger of the platform minimum and one chunk; when
        // the minimum is below 2048 bytes it is 2048 × 4 = 8192.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, CHUNK_BYTES) * 4);
        // A microphone that failed to open is freed and reported as an IOException, so
        // Recorder.prepare fails before anything starts.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IOException("Microphone unavailable");
        }
    }

    @Override
    void startRecording() {
        // Capture starts before the base class starts the encoder thread, which calls read at
        // once.
        audioRecord.startRecording();
        super.startRecording();
    }

    @Override
    protected void encode() {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            // Each buffer takes at most 2048 bytes, 1024 samples; read returns a negative code on
            // error.
            int read = audioRecord.read(buffer, Math.min(buffer.remaining(), CHUNK_BYTES));
            // A negative read is queued as an empty buffer of size 0.
            codec.queueInputBuffer(index, 0, Math.max(read, 0), System.nanoTime() / 1000, 0);
        }
    }

    @Override
    protected void endInput() {
        audioRecord.stop();
        audioRecord.release();
        // If no input buffer frees within TIMEOUT_US, no end-of-stream buffer is queued.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
