/*
 * Checks where each render2 layer places itself on StickerTransformsTest.face(100), with every
 * layer built from the bundled bunny package. assertAt is the single check: it calls locate on the
 * given layer and compares the point it returns.
 */
package com.velvitra.render2;

import android.content.Context;
import android.graphics.PointF;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.transform.StickerTransformsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StickerLayerPointsTest {

    /**
     * Only the face is passed to locate; the other three arguments are null. Both coordinates must
     * match within 1e-4, and a failure message names the layer's class.
     */
    private static void assertAt(float x, float y, StickerRenderer layer, FaceInfo face) {
        PointF point = layer.locate(face, null, null, null);
        assertEquals(layer.getClass().getSimpleName(), x, point.x, 1e-4f);
        assertEquals(layer.getClass().getSimpleName(), y, point.y, 1e-4f);
    }

    @Test
    public void eachLayerSitsAtItsFacePoint() {
        Context context = RuntimeEnvironment.getApplication();
        // The host is loaded from the asset path sticker/bunny, with the last argument true.
        StickerHost host = StickerHost.load(null, "sticker/bunny", true);
        // Eyes centred at (160, 100), mouth at (160, 200), nose at (160, 150).
        FaceInfo face = StickerTransformsTest.face(100);
        // Expected y of 250 lies 50 below the mouth line at 200, the same distance as from nose to
        // mouth.
        assertAt(160, 250, new LeftAnchorLayer(context, host), face);
        assertAt(160, 250, new RightAnchorLayer(context, host), face);
        assertAt(160, 250, new ChinRenderer(context, host), face);
        assertAt(160, 200, new TopAnchorLayer(context, host), face);
        // Expected 225 is halfway between the mouth line at 200 and 250.
        assertAt(160, 225, new JawRenderer(context, host), face);
        // Expected 40 is 60 above the eye line at 100, half of the 120-pixel span from the left
        // eye's outer corner (100) to the right eye's outer corner (220).
        assertAt(160, 40, new ForeheadRenderer(context, host), face);
        assertAt(160, 100, new UpperFaceRenderer(context, host), face);
        assertAt(160, 150, new MidFaceRenderer(context, host), face);
        assertAt(160, 150, new FaceCenterRenderer(context, host), face);
        // Each eye point is the midpoint of its corner pair: (100+140)/2 = 120 and (180+220)/2 =
        // 200.
        assertAt(120, 100, new LeftEyeRenderer(context, host), face);
        assertAt(200, 100, new RightEyeRenderer(context, host), face);
        // The cheeks sit 45 to either side of the nose x of 160, at the nose height of 150.
        assertAt(115, 150, new LeftCheekRenderer(context, host), face);
        assertAt(205, 150, new RightCheekRenderer(context, host), face);
    }
}
