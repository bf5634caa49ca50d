/*
 * Wraps Glide so that callers chain a load, its options, a listener and then a target, in that
 * order. The loader holds a Glide request manager for one context. load turns the model into a
 * Request, whose option methods merge into the same builder until into or preload starts the load.
 */
package com.velvitra.sticker.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images into views through Glide, with placeholder and error resources set on the request.
 */
public class ImageLoader {

    private final RequestManager manager;

    private ImageLoader(RequestManager manager) {
        this.manager = manager;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(Glide.with(context));
    }

    /**
     * Takes anything Glide loads (a URL, path, Uri, resource id...). An InputStream is read fully
     * and closed here, since Glide has no loader for streams.
     */
    public Request load(Object model) {
        // The stream is read to a byte array, which Glide can decode.
        if (model instanceof InputStream) {
            try {
                model = readAll((InputStream) model);
            } catch (IOException e) {
                // When the read fails, the model becomes null, and Glide reports a null model as a
                // failed load.
                model = null;
            }
        }
        return new Request(manager.load(model));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed whether or not the read succeeds.
            in.close();
        }
        return out.toByteArray();
    }

    public static class Request {

        private RequestBuilder<Drawable> builder;

        Request(RequestBuilder<Drawable> builder) {
            this.builder = builder;
        }

        public Request apply(RequestOptions options) {
            // The builder is reassigned because apply returns the builder to keep using. Later
            // options merge over earlier ones.
            builder = builder.apply(options);
            return this;
        }

        public Request placeholder(int resId) {
            return apply(new RequestOptions().placeholder(resId));
        }

        public Request error(int resId) {
            return apply(new RequestOptions().error(resId));
        }

        public Request listener(RequestListener<Drawable> listener) {
            builder = builder.listener(listener);
            return this;
        }

        public Target<Drawable> into(ImageView view) {
            // Starts the load, and the result is shown in the view.
            return builder.into(view);
        }

        public Target<Drawable> preload() {
            // Loads into Glide's caches without a view, so a later into can show the image sooner.
            return builder.preload();
        }
    }
}
