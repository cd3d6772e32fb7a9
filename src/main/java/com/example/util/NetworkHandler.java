/*
 * Loads images into ImageViews over a shared Volley queue, backed by an in-memory bitmap cache
 * that also has a disk folder. A single instance is created on the first getInstance call.
 * imageRequest encodes the URL, frees cache space when free heap is low, shows a placeholder and
 * cancels any request still attached to the view. It then either shows the cached bitmap or queues
 * a download; a successful download is shown and cached, and a failed one shows a scaled-down
 * error image. The view's tag holds its in-flight request, linking each call to the next one on
 * that view.
 */
package com.example.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.pz.guessage.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkHandler {

    /**
     * A tenth of the heap limit: with a 256 MB limit this is 26843545 bytes.
     */
    private static final int MAX_LRU_IMAGE_CACHE = (int) (Runtime.getRuntime().maxMemory() / 10);

    private static NetworkHandler instance;
    private Context context;

    // for image loading
    private RequestQueue imageQueue;
    private BitmapLruCache imageCache;
    private ImageLoader imageLoader;

    private NetworkHandler(Context context) {
        this.context = context;
        imageQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageCache = new BitmapLruCache(MAX_LRU_IMAGE_CACHE, 0, new File(FileUtil.getExternalPath(context), "volley"));
        imageLoader = new ImageLoader(imageQueue, imageCache);
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static NetworkHandler getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkHandler(context);
        }

        return instance;
    }

    /**
     * wipe the image cache(each image request will have a diskcache and memory cache)
     * @param removeLocalData
     */
    public void wipeImageCache(boolean removeLocalData) {
        // Clears the queue's own response cache, then the bitmap cache, passing removeLocalData on
        // to it.
        imageQueue.getCache().clear();
        imageCache.clear(removeLocalData);
    }


    private static String encodeCH(String url) {
        if (url != null) {
            String urlEncoded = url;
            boolean hasChinese = false;
            // Matches the common CJK ideograph range U+4E00 to U+9FA5; one match is enough to
            // trigger encoding.
            Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
            Matcher m = p.matcher(url);
            if (m.find()) {
                hasChinese = true;
            }
            if (hasChinese) {
                int lastSubIndex = url.lastIndexOf("/") + 1;
                String origin = url.substring(lastSubIndex);
                String urlPre = url.substring(0, lastSubIndex);
                try {
                    urlEncoded = urlPre + URLEncoder.encode(origin, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return urlEncoded;
        }
        return url;
    }

    public void imageRequest(final String url, final ImageView imageView) {
        // Default placeholder and error images, no listener, and -1 for both sizes, meaning the
        // screen size.
        imageRequest(url, imageView, R.drawable.pre_load_image_half, R.drawable.pre_load_image, null, -1, -1);
    }

    public void imageRequest(final String url, final ImageView imageView, int preLoadingRes) {
        imageRequest(url, imageView, preLoadingRes, R.drawable.pre_load_image, null, -1, -1);
    }

    /**
     * Image request to download image, and resize it to fit image view size
     * For not big image on the scroller, like pic on the listview and recycle view,
     * use imageView size for the max height and max width
     *
     * @param url
     * @param imageView
     */
    public void imageRequest(String url, final ImageView imageView, int preLoadingRes,final int errorLoadingRes, ImageLoader.ImageListener imageListener, final int maxWidth, final int maxHeight) {
        final String encodedUrl = encodeCH(url);

        // load image
        final ImageLoader.ImageListener listener = imageListener;
        int rWidth = maxWidth == -1 ? SystemMeasurementUtil.getScreenWidth(context) : maxWidth;
        int rHeight = maxHeight == -1 ? SystemMeasurementUtil.getScreenHeight(context) : maxHeight;

        // Estimated bytes for a full-size bitmap at 4 bytes per pixel, computed in int before
        // widening: 1080 x 1920 x 4 = 8294400.
        long msize = rWidth * rHeight*4;
        // When free heap is at most twice that estimate (16588800 bytes in the example), a
        // collection is requested and the cache is asked to shrink by one estimate.
        if (Runtime.getRuntime().freeMemory() <= 2 * msize) {
            Log.d("msize", Runtime.getRuntime().freeMemory() + ":" + 2 * msize);
            System.gc();
            imageCache.trimToSize((int) (imageCache.size() - msize));
        }

        // A placeholder resource of 0 leaves the current image showing until the new one arrives.
        if (preLoadingRes != 0) {
            if (imageView.getDrawingCache() != null) {
                Bitmap b = imageView.getDrawingCache();
                imageView.setImageBitmap(null);
                b.recycle();
            }
            imageView.setImageResource(preLoadingRes);
        }


        // The tag must hold only an ImageRequest or null; cancelling it keeps a late response for
        // an earlier URL from landing in a reused view.
        if (imageView.getTag() != null) {
            ImageRequest imgRequest = (ImageRequest) imageView.getTag();
            imgRequest.cancel();
            imageView.setTag(null);
        }

        Bitmap bitmap = imageCache.getBitmap(encodedUrl);
        if (bitmap == null) {
            ImageRequest imageRequest;
            imageRequest = new ImageRequest(encodedUrl,
              new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {

                    if (imageView.getDrawingCache() != null) {
                        Bitmap b = imageView.getDrawingCache();
                        imageView.setImageBitmap(null);
                        b.recycle();
                    }

                    imageView.setImageBitmap(bitmap);
                    // The listener gets an ImageContainer built from the bitmap with isImmediate
                    // true, even though the result came from the network.
                    imageCache.putBitmap(encodedUrl, bitmap);
                    if (listener != null) {
                        ImageLoader.ImageContainer container = imageLoader.new ImageContainer(bitmap, encodedUrl, null, null);
                        listener.onResponse(container, true);
                    }
                }
            }, maxWidth == -1 ? SystemMeasurementUtil.getScreenWidth(context) : maxWidth,
                    maxHeight == -1 ? 0 : maxHeight,
                    Bitmap.Config.RGB_565, // 2 bytes per pixel, at the cost of color depth
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (imageView.getDrawingCache() != null) {
                                Bitmap b = imageView.getDrawingCache();
                                imageView.setImageBitmap(null);
                                b.recycle();
                            }
                            System.gc();
                            // decode the error image scaled down to the target width
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inJustDecodeBounds = true;
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            BitmapFactory.decodeResource(context.getResources(), errorLoadingRes, opt);
                            int bWidth = opt.outWidth;
                            int bHeight = opt.outHeight;
                            int wWidth = maxWidth == -1 ? SystemMeasurementUtil.getScreenWidth(context) : maxWidth;
                            int wHeight = maxHeight == -1 ? 0 : maxHeight;
                            opt.inJustDecodeBounds = false;
                            // Decoding bounds first lets the error image be subsampled to the
                            // target width: a 1200-pixel-wide resource for a 500-pixel width gives
                            // ceil(2.4) = 3, while a narrower resource is decoded at full size.
                            opt.inSampleSize = wWidth < bWidth ? (int) Math.ceil((double) bWidth / wWidth) : 1;
                            Bitmap errorBitmap = BitmapFactory.decodeResource(context.getResources(), errorLoadingRes, opt);
                            imageView.setImageBitmap(errorBitmap);
                            if (listener != null) {
                                listener.onErrorResponse(error);
                            }
                         }
                    });

            imageRequest.setShouldCache(true);
            try {
                imageQueue.add(imageRequest);
                // The tag is set only after the request is queued, so a failed add leaves the view
                // with no pending request to cancel.
                imageView.setTag(imageRequest);
            } catch (OutOfMemoryError e) {
                Log.d("msize", Runtime.getRuntime().freeMemory() + "");
                System.gc();
                // On running out of memory the bitmap cache is emptied but keeps its local data
                // (false), and no image is requested for this call.
                wipeImageCache(false);
                XFToast.showTextShort("亲，手机内存不够用了T_T");
            }

        } else {
            if (imageView.getDrawingCache() != null) {
                Bitmap b = imageView.getDrawingCache();
                imageView.setImageBitmap(null);
                b.recycle();
            }

            // On a cache hit the bitmap is shown at once and the listener is not called.
            imageView.setImageBitmap(bitmap);
        }

    }
}
