/*
 * Loads images for list rows asynchronously, showing a stub drawable until each bitmap is ready
 * and then fading it in. displayImage records which URI each ImageView currently wants, serves
 * hits from an in-memory LRU cache, and otherwise starts an AsyncTask that reads the file cache or
 * falls back to the subclass's processBitmap. The task checks the view's recorded URI both before
 * loading and before drawing, so a view rebound to another row in the meantime is left alone.
 * Loaded bitmaps go into the memory cache for later calls.
 */
package ru.beldavo.rtuprototype.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Subclasses supply processBitmap, which turns a URI into a bitmap when the file cache has none.
 */
public abstract class ListImageLoader {

    /**
     * Latest requested URI per view; weak keys let discarded views drop out, and the synchronized
     * wrapper allows reads from the background tasks.
     */
    private Map<ImageView, Uri> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Uri>());

    private Drawable mStubDrawable;
    private LruCache mMemoryCache;
    private Context mContext;
    private FileCache mFileCache;

    public ListImageLoader(Context context, Drawable defaultDrawable) {
        mContext = context;
        mFileCache = new FileCache(context);
        init(context, defaultDrawable);
    }

    public ListImageLoader(Context context, int defaultDrawableResId) {
        this(context, context.getResources().getDrawable(defaultDrawableResId));
    }

    private void init(Context context, Drawable defaultDrawable) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        // Cache budget in bytes is one eighth of the per-app memory class; for example a memory
        // class of 64 MB gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes.
        int cacheSize = 1024 * 1024 * memClass / 8;
        mMemoryCache = new LruCache<Uri, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Uri key, Bitmap value) {
                // Entries are weighed in bytes, e.g. a 100x100 ARGB_8888 bitmap has 400 row bytes
                // and weighs 40,000.
                return value.getRowBytes() * value.getHeight();
            }
        };
        mStubDrawable = defaultDrawable;
    }

    public void displayImage(Uri uri, ImageView imageView) {
        // Recorded before anything else so a pending task for an older URI on this view sees the
        // change and skips its result; a null URI is recorded too, which makes any pending task
        // for this view skip.
        mImageViews.put(imageView, uri);

        Bitmap bitmap = null;
        if (uri != null) {
            bitmap = (Bitmap) mMemoryCache.get(uri);
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The stub is shown at once so a recycled view does not keep the previous row's image
            // while loading.
            imageView.setImageDrawable(mStubDrawable);
            if (uri != null) {
                queuePhoto(uri, imageView);
            }
        }
    }

    /**
     * Drops the bitmap kept for the URI, so the next displayImage reads it again.
     */
    public void forget(Uri uri) {
        mMemoryCache.remove(uri);
    }

    private void queuePhoto(Uri uri, ImageView imageView) {
        // Each cache miss starts a new task; repeated calls for the same URI are not merged.
        new LoadBitmapTask().execute(uri, imageView);
    }

    /**
     * Returns null when neither source yields a bitmap; processBitmap failures are logged and
     * swallowed.
     */
    private Bitmap getBitmap(Uri uri) {
        //from file cache
        File f = mFileCache.getFile(uri);
        Bitmap ret;
        // A cached file that fails to decode falls through to processBitmap rather than returning
        // null.
        if (f.exists()) {
            ret = decodeFile(f);
            if (ret != null) {
                return ret;
            }
        }
        try {
            ret = processBitmap(uri);
        } catch (Exception ex) {
            RtuLog.e("Exception while processing a bitmap", ex);
            ret = null;
        }
        return ret;
    }

    private Bitmap decodeFile(File f) {
        Bitmap ret = null;
        try {
            ret = decodeSampledBitmapFromDescriptor(new FileInputStream(f));
        } catch (FileNotFoundException e) {
            //need to add proper notifications
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * True when the view now wants a different URI, or none, than the one this load was started
     * for.
     */
    private boolean imageViewReused(PhotoToLoad photoToLoad) {
        ImageView imageView = photoToLoad.imageView;
        Uri uri = mImageViews.get(imageView);
        return (uri == null || !uri.equals(photoToLoad.uri));
    }

    /**
     * Closes the stream even if decoding throws; decodeStream returns null for data it cannot
     * decode.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(InputStream inputStream) throws IOException {
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Called on the load task's background thread with the URI; may throw, which getBitmap logs
     * and turns into null.
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Params are the URI and the ImageView in that order, as passed by queuePhoto.
     */
    class LoadBitmapTask extends AsyncTask<Object, Void, TransitionDrawable> {

        private PhotoToLoad mPhoto;

        public LoadBitmapTask() {
        }

        @Override
        protected TransitionDrawable doInBackground(Object... params) {

            RtuLog.i("AsyncTask", "started " + toString());

            // Pool statistics are logged at the start and at each return for tracing; they do not
            // affect the result.
            if(android.os.AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
                int activeWorkers = tpex.getActiveCount();
                int totalWorkers = tpex.getPoolSize();
                long tasks = tpex.getTaskCount();
                long completedTasks = tpex.getCompletedTaskCount();
                RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
            }

            mPhoto = new PhotoToLoad((Uri) params[0], (ImageView) params[1]);
            // Checked before the slow load so no work is done for views already rebound.
            if (imageViewReused(mPhoto)) {

                RtuLog.i("AsyncTask", "finished " + toString());

                if(android.os.AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                    ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
                    int activeWorkers = tpex.getActiveCount();
                    int totalWorkers = tpex.getPoolSize();
                    long tasks = tpex.getTaskCount();
                    long completedTasks = tpex.getCompletedTaskCount();
                    RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
                }
                return null;
            }
            Bitmap bmp = getBitmap(mPhoto.uri);
            if(bmp==null) {

                RtuLog.i("AsyncTask", "finished " + toString());

                if(android.os.AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                    ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
                    int activeWorkers = tpex.getActiveCount();
                    int totalWorkers = tpex.getPoolSize();
                    long tasks = tpex.getTaskCount();
                    long completedTasks = tpex.getCompletedTaskCount();
                    RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
                }

                return null;
            }
            // Cached even if the view was rebound meanwhile, so a later request for this URI is a
            // hit.
            mMemoryCache.put(mPhoto.uri, bmp);
            TransitionDrawable td = null;
            if (bmp != null) {

                // Cross-fades from the stub to the bitmap, matching what displayImage left on the
                // view.
                Drawable tdArray[] = new Drawable[2];
                tdArray[0] = mStubDrawable;

                tdArray[1] = new BitmapDrawable(mContext.getResources(), bmp);
                td = new TransitionDrawable(tdArray);
                td.setCrossFadeEnabled(true);
            }

            RtuLog.i("AsyncTask", "finished " + toString());

            if(android.os.AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
                int activeWorkers = tpex.getActiveCount();
                int totalWorkers = tpex.getPoolSize();
                long tasks = tpex.getTaskCount();
                long completedTasks = tpex.getCompletedTaskCount();
                RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
            }

            return td;
        }

        @Override
        protected void onPostExecute(TransitionDrawable td) {
            // Runs on the UI thread; rechecks the URI because the view may have been rebound while
            // loading.
            if (!imageViewReused(mPhoto)) {
                if (td != null) {
                    mPhoto.imageView.setImageDrawable(td);
                    mPhoto.imageView.setVisibility(View.VISIBLE);
                    td.startTransition(200);
                } else {
                    //need to add one more stub to prevent displaying last displayed drawable
                    mPhoto.imageView.setImageDrawable(mStubDrawable);
                }
            }
        }
    }

    //inner class to describe the image view where the image should be loaded
    private class PhotoToLoad {
        public Uri uri;
        public ImageView imageView;

        public PhotoToLoad(Uri u, ImageView i) {
            uri = u;
            imageView = i;
        }
    }

}
