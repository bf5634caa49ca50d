/*
 * Loads one sticker package at a time, turns its configs into renderers sorted into face, image
 * and overlay lists, and drives those renderers each frame. load picks the source (a package name,
 * assets, or a local directory that may first be filled by downloading and unpacking a zip on a
 * worker thread) and hands off to loadSticker. loadSticker builds the renderers, swaps the sound,
 * sets or clears the camera view's overlay and primes StickerBitmapLoader. While needsProgramSetup
 * reports true, the render side must call setupPrograms before any draw method will draw.
 * setImageSize and setScreenSize fill the shared Viewport that the draws and transforms read, and
 * the faceLayers list object is the lock shared by loading, program setup and drawing.
 */
package com.velvitra.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.baidu.idl.facesdk.FaceInfo;
import com.velvitra.app.AppDirs;
import com.velvitra.network.NetworkConfig;
import com.velvitra.sticker.SoundPlayer;
import com.velvitra.sticker.model.StickerHost;
import com.velvitra.sticker.model.StickerResource;
import com.velvitra.sticker.transform.StateListener;
import com.velvitra.sticker.transform.StickerBitmapLoader;
import com.velvitra.sticker.transform.StickerTransforms;
import com.velvitra.sticker.transform.StickerTransforms.TransformParams;
import com.velvitra.sticker.transform.ZipUtils;
import com.velvitra.sticker.view.CameraGLSurfaceView;
import com.velvitra.utils.BackgroundExecutor;
import com.velvitra.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the renderer lists for the current sticker package and drives their loading, drawing and
 * sound. The programsPending flag is set while loading and cleared by setupPrograms; drawing runs
 * only while it is false.
 */
public class StickerManager {

    /**
     * May be null; every use below checks for null first.
     */
    private CameraGLSurfaceView cameraView;

    private StickerResource stickerResource;
    /**
     * released starts true, turns false only when a package loads successfully, and is set back to
     * true by reset.
     */
    private boolean programsPending, released;
    private String packageName;
    /**
     * In the download branch this holds the local file path, not the id passed to load; the worker
     * thread compares against it before loading.
     */
    private String stickerId;

    /**
     * A fresh list is made on every load call; this list object also serves as the lock for
     * loading, program setup and drawing.
     */
    private List<Renderer> faceLayers;
    private List<Renderer> imageLayers;
    private List<Renderer> overlayLayers;
    private StickerHost stickerPackage;
    private Context context;
    /**
     * Created lazily by whichever of setImageSize or setScreenSize runs first. loadSticker reads
     * its width and height when the package has a camera sticker, so the image size has to be set
     * before such a package loads.
     */
    private Viewport faceParams;

    private StateListener listener;

    /**
     * The lists stay null until the first load, so setupPrograms and the draw methods do nothing
     * before then.
     */
    public StickerManager(Context context, CameraGLSurfaceView cameraView) {
        this.released = true;
        this.context = context;
        this.programsPending = true;
        this.cameraView = cameraView;
    }

    /**
     * Synchronized on the manager, which is the same monitor the download worker takes before it
     * loads. Example: load(null, "abc", false) resolves "abc" through AppDirs.getFilePath and
     * loads from that path, downloading it first if it does not exist.
     */
    public synchronized void load(final String packageName, final String id, final boolean fromAssets) {
        this.stickerId = id;
        this.packageName = packageName;
        this.faceLayers = new ArrayList<>();
        this.imageLayers = new ArrayList<>();
        this.overlayLayers = new ArrayList<>();
        // With no package name and not from assets, the id is resolved to a local file. If that
        // file is missing, the zip is fetched from the server, unpacked and loaded on a worker
        // thread.
        if (TextUtils.isEmpty(packageName) && !fromAssets) {
            final String filePath = AppDirs.getFilePath(id);
            // getStickerId now returns the path, and the worker's equality check below relies on
            // this value.
            this.stickerId = filePath;
            // Fetch the sticker package first when it is not stored locally.
            if (!new File(filePath).exists()) {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Creates the target directory so the archive can be unpacked into it.
                            new File(filePath).mkdirs();
                            // The archive URL is BASE_URL followed by the id and ".zip"; for id
                            // "abc" that is BASE_URL + "abc.zip".
                            ZipUtils.extractZip(new java.net.URL(NetworkConfig.BASE_URL + id + ".zip").openStream(), filePath);
                            // Runs on the executor thread after this method has returned; a
                            // sticker loaded or cleared meanwhile has changed the id and wins.
                            synchronized (StickerManager.this) {
                                // After reset, stickerId is null and equals fails, so a download
                                // that finishes later is unpacked but not loaded.
                                if (filePath.equals(stickerId)) {
                                    loadSticker(null, filePath, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                loadSticker(null, filePath, false);
            }
        } else {
            loadSticker(packageName, id, fromAssets);
        }
    }

    public String getStickerId() {
        return this.stickerId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Camera image size, stored in the shared Viewport and passed to the camera view for a camera
     * sticker.
     */
    public void setImageSize(int width, int height) {
        if (faceParams == null) {
            faceParams = new Viewport();
        }
        faceParams.width = width;
        faceParams.height = height;
    }

    /**
     * Besides storing the screen size, flags every renderer in all three lists through markDirty.
     * The casts require every layer in the lists to be a StickerRenderer.
     */
    public void setScreenSize(int width, int height) {
        if (faceParams == null) {
            faceParams = new Viewport();
        }
        faceParams.screenWidth = width;
        faceParams.screenHeight = height;
        if (faceLayers != null && !faceLayers.isEmpty()) {
            for (Renderer renderer : faceLayers) {
                StickerRenderer stickerRenderer = (StickerRenderer) renderer;
                stickerRenderer.markDirty();
            }
        }
        if (imageLayers != null && !imageLayers.isEmpty()) {
            for (Renderer renderer : imageLayers) {
                StickerRenderer stickerRenderer = (StickerRenderer) renderer;
                stickerRenderer.markDirty();
            }
        }
        if (overlayLayers != null && !overlayLayers.isEmpty()) {
            for (Renderer renderer : overlayLayers) {
                StickerRenderer stickerRenderer = (StickerRenderer) renderer;
                stickerRenderer.markDirty();
            }
        }

    }

    /**
     * Locks on faceLayers, the same object the draw and setupPrograms paths lock on. A load and a frame
     * therefore never touch the face layers at the same time.
     */
    private void loadSticker(String packageName, String id, boolean fromAssets) {
        synchronized (faceLayers) {
            // Set first so the draw methods skip the new renderers until setupPrograms has created
            // their GL programs.
            this.programsPending = true;

            // A null result takes the branch at the end, which destroys the camera view.
            stickerPackage = StickerHost.load(packageName, id, fromAssets);

            // Each config present adds exactly one renderer. The order of the adds below is the
            // order drawFaceLayers draws the face layers, from the scaled face first to the
            // forehead last.
            if (stickerPackage != null) {
                if (stickerPackage.getBackgroundConfig() != null) {
                    BackgroundRenderer backgroundRenderer = new BackgroundRenderer(context, stickerPackage);
                    imageLayers.add(backgroundRenderer);
                }

                if (stickerPackage.getFullScreenConfig() != null) {
                    FullScreenRenderer fullScreenRenderer = new FullScreenRenderer(context, stickerPackage);
                    overlayLayers.add(fullScreenRenderer);
                }

                if (stickerPackage.getScaledFaceConfig() != null) {
                    ScaledFaceRenderer scaledFaceRenderer = new ScaledFaceRenderer(context, stickerPackage);
                    faceLayers.add(scaledFaceRenderer);
                }

                if (stickerPackage.getMidFaceConfig() != null) {
                    MidFaceRenderer midFaceRenderer = new MidFaceRenderer(context, stickerPackage);
                    faceLayers.add(midFaceRenderer);
                }

                if (stickerPackage.getChinConfig() != null) {
                    ChinRenderer chinRenderer = new ChinRenderer(context, stickerPackage);
                    faceLayers.add(chinRenderer);
                }

                if (stickerPackage.getLeftEyeConfig() != null) {
                    LeftEyeRenderer leftEyeRenderer = new LeftEyeRenderer(context, stickerPackage);
                    faceLayers.add(leftEyeRenderer);
                }

                if (stickerPackage.getRightEyeConfig() != null) {
                    RightEyeRenderer rightEyeRenderer = new RightEyeRenderer(context, stickerPackage);
                    faceLayers.add(rightEyeRenderer);
                }

                if (stickerPackage.getLeftCheekConfig() != null) {
                    LeftCheekRenderer leftCheekRenderer = new LeftCheekRenderer(context, stickerPackage);
                    faceLayers.add(leftCheekRenderer);
                }

                if (stickerPackage.getRightCheekConfig() != null) {
                    RightCheekRenderer rightCheekRenderer = new RightCheekRenderer(context, stickerPackage);
                    faceLayers.add(rightCheekRenderer);
                }

                if (stickerPackage.getLeftAnchorConfig() != null) {
                    LeftAnchorLayer leftAnchorLayer = new LeftAnchorLayer(context, stickerPackage);
                    faceLayers.add(leftAnchorLayer);
                }

                if (stickerPackage.getRightAnchorConfig() != null) {
                    RightAnchorLayer rightAnchorLayer = new RightAnchorLayer(context, stickerPackage);
                    faceLayers.add(rightAnchorLayer);
                }

                if (stickerPackage.getTopAnchorConfig() != null) {
                    TopAnchorLayer topAnchorLayer = new TopAnchorLayer(context, stickerPackage);
                    faceLayers.add(topAnchorLayer);
                }

                if (stickerPackage.getUpperFaceConfig() != null) {
                    UpperFaceRenderer upperFaceRenderer = new UpperFaceRenderer(context, stickerPackage);
                    faceLayers.add(upperFaceRenderer);
                }

                if (stickerPackage.getFaceCenterConfig() != null) {
                    FaceCenterRenderer faceCenterRenderer = new FaceCenterRenderer(context, stickerPackage);
                    faceLayers.add(faceCenterRenderer);
                }

                if (stickerPackage.getJawConfig() != null) {
                    JawRenderer jawRenderer = new JawRenderer(context, stickerPackage);
                    faceLayers.add(jawRenderer);
                }

                if (stickerPackage.getForeheadConfig() != null) {
                    ForeheadRenderer foreheadRenderer = new ForeheadRenderer(context, stickerPackage);
                    faceLayers.add(foreheadRenderer);
                }

                // Must run before stickerResource is replaced, because stopAudio does nothing when
                // the field is null.
                if (stickerResource != null) {
                    stopAudio();
                }
                stickerResource = stickerPackage.getSoundResource();
                if (stickerResource != null) {
                    // startAudio plays only if the SoundPlayer is not already playing.
                    startAudio();
                }

                // The camera sticker's bitmap goes to the camera view with the image size and the
                // sticker's four edge values, and the listener is told false. Without a camera
                // sticker the overlay is cleared and the listener is told true.
                if (cameraView != null && stickerPackage.getCameraSticker() != null) {
                    Bitmap bitmap = BitmapUtils.loadBitmap(stickerPackage.getCameraSticker().getImagePath());
                    cameraView.setStickerBitmap(bitmap, stickerPackage.getCameraSticker().getType(), faceParams.width, faceParams.height,
                            stickerPackage.getCameraSticker().getLeft(), stickerPackage.getCameraSticker().getRight(),
                            stickerPackage.getCameraSticker().getTop(), stickerPackage.getCameraSticker().getBottom());
                    if (listener != null) {
                        listener.onStateChanged(false);
                    }
                } else {
                    if (cameraView != null) {
                        cameraView.clearOverlayBitmap();
                    }
                    if (listener != null) {
                        listener.onStateChanged(true);
                    }
                }

                // Only reached when a package loaded; a null package leaves released as it was.
                released = false;

                // The order is clear, then setup with every renderer from all three lists, then
                // preload from the package's resource directory. setup has to follow the renderer
                // creation above so that it receives the complete set.
                StickerBitmapLoader.getInstance().clearCache();
                List<Renderer> bitmapLayers = new ArrayList<>();
                bitmapLayers.addAll(faceLayers);
                bitmapLayers.addAll(imageLayers);
                bitmapLayers.addAll(overlayLayers);
                StickerBitmapLoader.getInstance().setup(bitmapLayers, stickerPackage);
                StickerBitmapLoader.getInstance().preload(stickerPackage.getResourceDir());
            } else {
                // The lists stay empty here; drawing resumes only after setupPrograms clears the
                // pending flag, and even then there is nothing to draw.
                if (cameraView != null) {
                    cameraView.destroy();
                }
            }

        }
    }


    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * The render side checks this to decide whether setupPrograms has to run before drawing.
     */
    public boolean needsProgramSetup() {
        return this.programsPending;
    }

    /**
     * Re-creates each renderer's GL program and then allows drawing by clearing programsPending.
     * It does nothing until load has created the lists.
     */
    public void setupPrograms() {
        // This takes the same lock as loadSticker, so programs are never set up while a load is
        // half done with the lists.
        if (faceLayers != null) {
            synchronized (faceLayers) {
                for (Renderer renderer : faceLayers) {
                    renderer.setupProgram();
                }
                if (imageLayers != null) {
                    for (Renderer renderer : imageLayers) {
                        renderer.setupProgram();
                    }
                }
                if (overlayLayers != null) {
                    for (Renderer renderer : overlayLayers) {
                        renderer.setupProgram();
                    }
                }
                this.programsPending = false;
            }
        }
    }

    /**
     * Face layers are drawn only once programs are ready and a package has loaded. The
     * TransformParams are computed once per frame from the Viewport, the face and the package's
     * face width, and every face layer shares them.
     */
    public void drawFaceLayers(final FaceInfo faceInfo, float[] projectionMatrix, float[] viewMatrix) {
        if (faceLayers != null) {
            synchronized (faceLayers) {
                if (!programsPending && stickerPackage != null) {
                    TransformParams transformParams = StickerTransforms.computeTransform(faceParams, faceInfo, stickerPackage.getFaceWidth());
                    for (Renderer renderer : faceLayers) {
                        renderer.draw(faceInfo, projectionMatrix, viewMatrix, transformParams, faceParams);
                    }
                }
            }
        }
    }

    /**
     * Image layers get no face and no transform params, only the matrices and the Viewport.
     */
    public void drawImageLayers(float[] projectionMatrix, float[] viewMatrix) {
        if (imageLayers != null) {
            // Locks on faceLayers, as loadSticker does while it fills the lists.
            synchronized (faceLayers) {
                if (!programsPending && stickerPackage != null) {
                    for (Renderer renderer : imageLayers) {
                        renderer.draw(null, projectionMatrix, viewMatrix, null, faceParams);
                    }
                }
            }
        }
    }

    /**
     * Overlay layers are drawn the same way as image layers, with a null face and null transform
     * params.
     */
    public void drawOverlayLayers(float[] projectionMatrix, float[] viewMatrix) {
        if (overlayLayers != null) {
            // Locks on faceLayers, as loadSticker does while it fills the lists.
            synchronized (faceLayers) {
                if (!programsPending && stickerPackage != null) {
                    for (Renderer renderer : overlayLayers) {
                        renderer.draw(null, projectionMatrix, viewMatrix, null, faceParams);
                    }
                }
            }
        }
    }

    /**
     * Because of the isPlaying check, repeated calls do not restart a sound that is already
     * playing.
     */
    public void startAudio() {
        if (stickerResource != null && !SoundPlayer.getInstance().isPlaying()) {
            SoundPlayer.getInstance().play(stickerResource.getAudioPath());
        }
    }

    /**
     * stopAudio, resumeAudio and pauseAudio do nothing when the current package has no sound.
     */
    public void stopAudio() {
        if (stickerResource != null) {
            SoundPlayer.getInstance().stop();
        }
    }

    public void resumeAudio() {
        if (stickerResource != null) {
            SoundPlayer.getInstance().resume();
        }
    }

    public void pauseAudio() {
        if (stickerResource != null) {
            SoundPlayer.getInstance().pause();
        }
    }

    /**
     * Clears the package name and id and marks the manager released again. Layers and sound are kept.
     */
    public void reset() {
        this.packageName = null;
        this.stickerId = null;
        this.released = true;
    }

    /**
     * Reports true before the first successful load and after reset.
     */
    public boolean isReleased() {
        return released;
    }

}
