/*
 * Tests StickerHost.load against config packages written into a temporary folder and against the
 * bundled bunny package. pack is the shared helper: it writes the given JSON as
 * StickerHost.CONFIG_FILE into a folder and returns that folder.
 */
package com.velvitra.sticker.model;

import com.velvitra.utils.PathUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StickerHostTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The helper is package-visible and static, and it returns the same directory it was given so
     * it can be used inline.
     */
    static File pack(File dir, String config) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, StickerHost.CONFIG_FILE))) {
            out.write(config.getBytes("UTF-8"));
        }
        return dir;
    }

    @Test
    public void configBesideTheImagesGivesLayersCameraStickerAndSound() throws Exception {
        // A full config: face width, a sound file, a camera sticker with a bounding box, a
        // forehead layer with every option set, and a chin layer with only frames.
        File dir = pack(tmp.newFolder("hat"), "{\"faceWidth\":120,\"sound\":\"s.wav\","
                + "\"camera\":{\"image\":\"f.png\",\"type\":[1],\"left\":0.1,\"top\":0.2,\"right\":0.9,\"bottom\":0.8},"
                + "\"layers\":{\"forehead\":{\"frames\":\"hat_%d.png\",\"anchor\":\"Bottom\",\"scale\":1.5,\"headPose\":false},"
                + "\"chin\":{\"frames\":\"c.png\"}}}");
        // A null source and a false flag make load read the config from the directory path.
        StickerHost host = StickerHost.load(null, dir.getPath(), false);

        // The source is null when the package was read from a plain directory.
        assertNull(host.getSource());
        assertEquals(120, host.getFaceWidth());
        StickerConfig hat = host.getForeheadConfig();
        assertEquals("hat_%d.png", hat.getFilePattern());
        assertEquals(Anchor.Bottom, hat.getAnchor());
        assertEquals(1.5f, hat.getScale(), 0f);
        assertFalse(hat.isHeadPoseEnabled());
        // Options a layer leaves out take these defaults: anchor None, scale 1 and head pose
        // enabled.
        StickerConfig chin = host.getChinConfig();
        assertEquals(Anchor.None, chin.getAnchor());
        assertEquals(1f, chin.getScale(), 0f);
        assertTrue(chin.isHeadPoseEnabled());
        assertNotEquals(hat.getKey(), chin.getKey());
        // Layers the config does not name, and a background, come back as null.
        assertNull(host.getLeftEyeConfig());
        assertNull(host.getBackgroundConfig());

        // The sound and camera image names are resolved against the package folder.
        assertEquals(new File(dir, "s.wav").getPath(), host.getSoundResource().getAudioPath());
        StickerResource camera = host.getCameraSticker();
        assertEquals(new File(dir, "f.png").getPath(), camera.getImagePath());
        assertArrayEquals(new int[]{1}, camera.getType());
        assertEquals(0.1, camera.getLeft(), 0);
        assertEquals(0.2, camera.getTop(), 0);
        assertEquals(0.9, camera.getRight(), 0);
        assertEquals(0.8, camera.getBottom(), 0);
    }

    @Test
    public void bundledPackageIsReadFromAssetsWithItsSoundCopiedToAFile() {
        // With the flag true, the path from resolvePath is read from the app's assets, and the
        // source is then non-null.
        StickerHost host = StickerHost.load(null, PathUtils.resolvePath("bunny"), true);

        assertNotNull(host.getSource());
        assertEquals("ears_%d.png", host.getForeheadConfig().getFilePattern());
        assertNotNull(host.getMidFaceConfig());
        assertNull(host.getCameraSticker());
        // The sound is copied out to a real file, which must be longer than the 44-byte header of
        // a canonical WAV file.
        assertTrue(new File(host.getSoundResource().getAudioPath()).length() > 44);
    }

    @Test
    public void missingConfigOrLayerWithoutFramesGivesNoPackage() throws Exception {
        // Three cases return null instead of a package: a folder with no config file, a layer with
        // no frames entry, and a source package that is not installed.
        assertNull(StickerHost.load(null, tmp.newFolder("empty").getPath(), false));
        assertNull(StickerHost.load(null, pack(tmp.newFolder("bad"), "{\"layers\":{\"chin\":{}}}").getPath(), false));
        assertNull(StickerHost.load("com.not.installed", PathUtils.resolvePath("bunny"), true));
    }
}
