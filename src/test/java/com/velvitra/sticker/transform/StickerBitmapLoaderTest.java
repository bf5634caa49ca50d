/*
 * Checks that StickerBitmapLoader steps through a layer's frames in order and wraps around after
 * the last one. Three bundled PNGs of different widths are copied into a temporary folder as f_0
 * to f_2, and a jaw layer uses the pattern f_%d.png. Each decodeFrame call returns the next frame.
 */
package com.velvitra.sticker.transform;

import com.velvitra.render2.Renderer;
import com.velvitra.sticker.model.StickerHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class StickerBitmapLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesPlayInOrderAndStartAgainAfterTheLastOne() throws Exception {
        File dir = tmp.newFolder("anim");
        // Three frames of different widths (64, 16, 48) tell them apart.
        String[] frames = {"ears_0.png", "nose.png", "icon.png"};
        for (int i = 0; i < frames.length; i++) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sticker/bunny/" + frames[i])) {
                Files.copy(in, new File(dir, "f_" + i + ".png").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The config's only layer is the jaw, and its frames are numbered through %d.
        try (FileOutputStream out = new FileOutputStream(new File(dir, StickerHost.CONFIG_FILE))) {
            out.write("{\"layers\":{\"jaw\":{\"frames\":\"f_%d.png\"}}}".getBytes("UTF-8"));
        }
        StickerHost host = StickerHost.load(null, dir.getPath(), false);
        // The loader is a shared singleton, so its cache is cleared first; otherwise frames from
        // earlier tests could be returned. setup is given an empty renderer list.
        StickerBitmapLoader loader = StickerBitmapLoader.getInstance();
        loader.clearCache();
        loader.setup(new ArrayList<Renderer>(), host);

        // Seven calls cover the three frames twice and then the first frame again, which shows the
        // count going back to index 0 after index 2.
        int[] widths = new int[7];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = loader.decodeFrame(host.getJawConfig(), dir.getPath()).getWidth();
        }
        assertArrayEquals(new int[]{64, 16, 48, 64, 16, 48, 64}, widths);
    }
}
