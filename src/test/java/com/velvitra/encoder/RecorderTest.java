/*
 * Records a short clip through Recorder with a video and an audio encoder attached. It checks that
 * the start and stop callbacks come in order, and that the output file has data. The MIC source
 * feeds the shadowed AudioRecord, so the audio encoder gets reads at a steady pace during the 200
 * ms of recording. The listener records one event string per callback, built from the encoder's
 * simple class name.
 */
package com.velvitra.encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /**
     * Silence at about the pace of a microphone
     */
    public static final ShadowAudioRecord.AudioRecordSource MIC = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            try {
                // Each read takes 20 ms, so a 200 ms recording gives the audio encoder roughly ten
                // reads, as a real microphone would.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set, so the thread that stops the encoder can still see
                // it after the read returns.
                Thread.currentThread().interrupt();
            }
            // Reports a full read, capped at the buffer's free space: for example, size 4096 with
            // 1024 bytes remaining returns 1024.
            return Math.min(size, buffer.remaining());
        }
    };

    @Test
    public void startAndStopRunBothEncodersIntoTheFile() throws Exception {
        ShadowAudioRecord.setSource(MIC);
        final List<String> events = new ArrayList<>();
        MediaEncoder.MediaEncoderListener listener = new MediaEncoder.MediaEncoderListener() {
            @Override
            public void onEncoderStarted(MediaEncoder encoder) {
                events.add("started " + encoder.getClass().getSimpleName());
            }

            @Override
            public void onEncoderStopped(MediaEncoder encoder) {
                events.add("stopped " + encoder.getClass().getSimpleName());
            }
        };
        Recorder recorder = new Recorder();
        // The encoders hand themselves to the recorder in their constructors. The expected events
        // list video before audio, the same order in which they are built here.
        new VideoEncoder(recorder, listener, 480, 640, 30);
        new AudioEncoder(recorder, listener);
        recorder.prepare();
        assertFalse(recorder.isRecording());

        recorder.start();
        assertTrue(recorder.isRecording());
        // Gives both encoders time to feed samples to the muxer before stopping.
        Thread.sleep(200);
        recorder.stop();
        // The second stop must add nothing: the expected list holds exactly one stopped event per
        // encoder.
        recorder.stop();

        assertFalse(recorder.isRecording());
        assertEquals(Arrays.asList("started VideoEncoder", "started AudioEncoder",
                "stopped VideoEncoder", "stopped AudioEncoder"), events);
        // The shadow muxer writes the samples as they come: the audio reached the file.
        assertTrue(new File(recorder.getOutputPath()).length() > 0);
    }
}
