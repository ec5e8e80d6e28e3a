package app.images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads remote images into the chat's image views (through Glide, which caches them).
 */
public class ImageLoader {

    public static void load(ImageView view, String url) {
        Glide.with(view).load(url).into(view);
    }

    /**
     * The full form: extra options (may be null), center-crop or circle-crop, a listener that sees
     * the result first, a placeholder shown while loading, and a key that tells cached copies of
     * the same URL apart (may be null).
     */
    public static void load(ImageView view, String url, RequestOptions options, boolean centerCrop, boolean circleCrop,
                            RequestListener<Drawable> listener, Drawable placeholder, String key) {
        RequestBuilder<Drawable> request = Glide.with(view).load(url).placeholder(placeholder).listener(listener);
        if (options != null) {
            request = request.apply(options);
        }
        if (centerCrop) {
            request = request.centerCrop();
        }
        if (circleCrop) {
            request = request.circleCrop();
        }
        if (key != null) {
            request = request.signature(new ObjectKey(key));
        }
        request.into(view);
    }

    /**
     * Center-crops the image and rounds its corners by radius dp.
     */
    public static void loadRounded(ImageView view, String url, float radius) {
        int radiusPx = Math.max(1, Math.round(radius * view.getResources().getDisplayMetrics().density));
        Glide.with(view).load(url).transform(new CenterCrop(), new RoundedCorners(radiusPx)).into(view);
    }
}
