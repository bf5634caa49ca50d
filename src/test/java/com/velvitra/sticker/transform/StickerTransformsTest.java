/*
 * Tests StickerTransforms on a face built from fixed landmarks and a viewport of half the screen
 * size. face is shared with the other sticker and render tests; its rightY argument sets how much
 * the face tilts.
 */
package com.velvitra.sticker.transform;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.render2.Viewport;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StickerTransformsTest {

    /** Eye corners 100..220 at y 100 (right corner at rightY), nose (160, 150), mouth corners at y 200. */
    public static FaceInfo face(float rightY) {
        // The landmark array holds seven x,y pairs in this order: four eye corners, the nose and
        // two mouth corners.
        return new FaceInfo(new float[]{100, 100, 140, 100, 180, 100, 220, rightY, 160, 150, 130, 200, 190, 200},
                new float[]{10, 20, 30});
    }

    /**
     * The viewport is 360x640 on a 720x1280 screen, so each axis scales by 2.
     */
    private static Viewport frame() {
        Viewport frame = new Viewport();
        frame.width = 360;
        frame.height = 640;
        frame.screenWidth = 720;
        frame.screenHeight = 1280;
        return frame;
    }

    @Test
    public void transformMeasuresRollAndFaceSizeAgainstTheStickerWidth() {
        TransformParams level = StickerTransforms.computeTransform(frame(), face(100), 200);
        assertEquals(0f, level.rotation, 1e-4f);
        // Eye span 120 / 0.7 = 171 beats eyes-to-mouth 100 / 0.6 = 166.
        assertEquals(171f, level.faceWidth, 0f);
        assertEquals(171f / 200, level.ratio, 1e-6f);
        // A landmark scale of 2 matches 720 / 360 and 1280 / 640.
        assertEquals(2f, level.scale.getLandmarkScale(), 0f);

        // Moving the right eye corner to y 220 puts the outer corners at (100, 100) and (220,
        // 220): a rise of 120 over a run of 120, or 45 degrees.
        TransformParams tilted = StickerTransforms.computeTransform(frame(), face(220), 200);
        assertEquals(45f, tilted.rotation, 1e-3f);
    }

    @Test
    public void finalScaleUsesTheFaceRatioUnlessAFaceScaleIsGiven() {
        TransformParams params = StickerTransforms.computeTransform(frame(), face(100), 200);
        // With the last two arguments at 1, the result is 2 times the face ratio. With 1.5 and 3
        // it is 2 × 1.5 × 3 = 9, and the ratio no longer counts.
        assertEquals(2f * 171f / 200, StickerTransforms.computeFinalScale(params, 2f, 1f, 1f), 1e-5f);
        assertEquals(2f * 1.5f * 3f, StickerTransforms.computeFinalScale(params, 2f, 1.5f, 3f), 1e-5f);
    }
}
