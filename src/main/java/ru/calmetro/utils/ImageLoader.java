package ru.calmetro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import ru.calmetro.App;
import ru.calmetro.model.Image;

/**
 * Process-wide singleton from getInstance; creating it starts a worker thread that loops for the
 * life of the process.
 */
public class ImageLoader {
    protected static final String TAG = "ImageLoader";

    private static ImageLoader instance;

    /**
     * Maximum number of cached bitmaps; the oldest-inserted one is dropped when a put goes past
     * it.
     */
    private static final int CAPACITY = 50;
    /**
     * Total decode tries per request, so a request is decoded at most five times before listeners
     * get onImageLoadedError.
     */
    private static final int MAX_LOADING_ATTEPMTS = 5;
    /**
     * Filled by the worker and read by the UI thread; iterating it holds its own lock.
     */
    private Map<Pair<String, String>, Bitmap> bitmapCache = Collections.synchronizedMap(new LinkedHashMap<Pair<String, String>, Bitmap>());
    /**
     * Requests whose file is readable, each mapped to the listeners waiting for it; equal requests
     * share one entry and one decode.
     */
    private Map<ImageRequestData, HashSet<ImageLoadedListener>> toLoad = new LinkedHashMap<ImageRequestData, HashSet<ImageLoadedListener>>();
    /**
     * Requests whose file is not on disk yet; they stay here until notifyLoaded moves them or
     * removeRequest empties them.
     */
    private Map<ImageRequestData, HashSet<ImageLoadedListener>> toDownload = new LinkedHashMap<ImageRequestData, HashSet<ImageLoadedListener>>();
    /**
     * Monitor the worker waits on; every method that adds work or resumes loading calls notifyAll
     * on it.
     */
    private Object lock = new Object();
    private ReentrantLock reentrantLock = new ReentrantLock();
    /**
     * Read by the worker only before it takes the next request, so a decode already running still
     * completes after pause().
     */
    private boolean onPause = false;

    /**
     * Queue key. Equality uses path, cropRect and requiredSize but not loadingAttempts, so a
     * retried request still matches a newly built one in removeRequest.
     */
    public class ImageRequestData {
        public String path;
        public Rect cropRect;
        public Rect requiredSize;
        public int loadingAttempts;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            if (cropRect != null) {
                result = (((prime * result + cropRect.left) * prime + cropRect.right) * prime + cropRect.top) * prime + cropRect.bottom;
            }
            result = prime * result + ((path == null) ? 0 : path.hashCode());
            if (requiredSize != null) {
                result = (((prime * result + requiredSize.left) * prime + requiredSize.right) * prime + requiredSize.top) * prime + requiredSize.bottom;
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ImageRequestData other = (ImageRequestData) obj;
            if (cropRect == null) {
                if (other.cropRect != null)
                    return false;
            } else if (cropRect.top != other.cropRect.top ||
                    cropRect.left != other.cropRect.left ||
                    cropRect.right != other.cropRect.right ||
                    cropRect.bottom != other.cropRect.bottom)
                return false;
            if (path == null) {
                if (other.path != null)
                    return false;
            } else if (!path.equals(other.path))
                return false;
            if (requiredSize == null) {
                if (other.requiredSize != null)
                    return false;
            } else if (requiredSize.top != other.requiredSize.top ||
                    requiredSize.left != other.requiredSize.left ||
                    requiredSize.right != other.requiredSize.right ||
                    requiredSize.bottom != other.requiredSize.bottom)
                return false;
            return true;
        }
    }

    private ImageLoader() {

        // Worker thread that decodes queued images from disk into the cache
        Thread loaderMainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final ImageRequestData data;
                    final HashSet<ImageLoadedListener> listeners;
                    synchronized (lock) {
                        // A loop, not a single wait, because notifyAll wakes the worker even when
                        // it is still paused or the queue was emptied by removeRequest.
                        while (onPause || toLoad.size() == 0) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        reentrantLock.lock();
                        // LinkedHashMap iterates in insertion order, so the oldest pending request
                        // is served first. Removing it means removeRequest no longer reaches this
                        // request, and its listeners are still called.
                        data = toLoad.keySet().iterator().next();
                        listeners = toLoad.remove(data);


                        reentrantLock.unlock();

                    }

                    File file = new File(data.path);
                    Bitmap result = null;
                    String imgName = Utils.toMD5(data.path);
                    if (file.exists() && file.isFile() && file.canRead()) {
                        FileInputStream fis = null;
                        FileInputStream fisForOriginalBounds = null;
                        BitmapFactory.Options optionsForOriginalBounds = new BitmapFactory.Options();

                        Float scale = null;
                        Matrix scaleMatrix;
                        try {
                            // First pass reads only the image dimensions, without allocating
                            // pixels.
                            optionsForOriginalBounds.inJustDecodeBounds = true;

                            fisForOriginalBounds = new FileInputStream(file);

                            BitmapFactory.decodeStream(fisForOriginalBounds, null, optionsForOriginalBounds);

                            int targetWidth = optionsForOriginalBounds.outWidth;
                            int targetHeight = optionsForOriginalBounds.outHeight;

                            Rect requiredSize = data.requiredSize;

                            if (requiredSize != null) {

                                float widthScale = (float) targetWidth / requiredSize.width();
                                float heightScale = (float) targetHeight / requiredSize.height();
                                scale = Math.max(widthScale, heightScale);
                                // Sample size is the larger of the two shrink ratios, rounded;
                                // e.g. 2000x1000 to a 500x400 target gives ratios 4 and 2.5, so 4.
                                optionsForOriginalBounds.inSampleSize = Math.round(scale.floatValue());
                            }

                            optionsForOriginalBounds.inJustDecodeBounds = false;
                            optionsForOriginalBounds.inPurgeable = true;
                            // Two bytes per pixel; the eviction size estimates in this file count
                            // the same two bytes.
                            optionsForOriginalBounds.inPreferredConfig = Bitmap.Config.RGB_565;


                            // A copy, so that a retry of the request starts from its own crop.
                            Rect cropRect = data.cropRect != null ? new Rect(data.cropRect) : null;
                            if (cropRect != null) {
                                // A zero or oversized crop falls back to the full width, and
                                // height is checked separately.
                                if (cropRect.width() == 0 || cropRect.width() > targetWidth) {
                                    cropRect.left = 0;
                                    cropRect.right = targetWidth;
                                }
                                if (cropRect.height() == 0 || cropRect.height() > targetHeight) {
                                    cropRect.top = 0;
                                    cropRect.bottom = targetHeight;
                                }
                            } else {
                                cropRect = new Rect(0, 0, targetWidth, targetHeight);
                            }

                            // A fresh stream, because the bounds pass has already consumed the
                            // first one.
                            fis = new FileInputStream(file);

                            result = BitmapFactory.decodeStream(fis, null, optionsForOriginalBounds);

                            // Crop rect is in original image coordinates; map it onto the subsampled bitmap
                            if (result != null && scale != null && scale > 1.0f) {
                                // Derived from the width actually decoded rather than from the
                                // requested sample; e.g. 2000 wide decoded to 500 gives 4, and a
                                // crop from 400 to 1200 becomes 100 to 300.
                                int realScale = Math.round((float) targetWidth / result.getWidth());
                                cropRect.left /= realScale;
                                cropRect.right /= realScale;
                                cropRect.top /= realScale;
                                cropRect.bottom /= realScale;
                            }


                            // The crop is cut out and scaled so the output matches requiredSize
                            // exactly; e.g. a 250x200 crop with a 500x400 target is scaled by 2 on
                            // each axis.
                            if (result != null && cropRect.width() > 0 && cropRect.height() > 0 && requiredSize.width() > 0 && requiredSize.height() > 0) {
                                Bitmap temp = result;
                                scaleMatrix = new Matrix();
                                scaleMatrix.setScale((float) requiredSize.width() / cropRect.width(),
                                        (float) requiredSize.height() / cropRect.height());

                                result = Bitmap.createBitmap(result, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), scaleMatrix, true);
                                // createBitmap can hand back its source when nothing changes, and
                                // recycling it then would destroy the result.
                                if (result != temp)
                                    temp.recycle();
                            }
                        } catch (FileNotFoundException e) {
                            result = null;
                        } catch (OutOfMemoryError e) {
                            // Frees about the decoded image's size from the cache and queues the
                            // same request again with its listeners. Nothing is freed or requeued
                            // when the cache is already empty.
                            if (!bitmapCache.isEmpty()) {
                                removeImages(optionsForOriginalBounds.outHeight * optionsForOriginalBounds.outWidth * 2);
                                submitLoading(data, listeners);
                            }
                            Log.e(TAG, "OOM", e);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            Utils.closeStream(fis);
                            Utils.closeStream(fisForOriginalBounds);
                        }

                        if (result != null) {
                            // The key matches the one submitLoading builds: the hashed path, then
                            // width and height written together as digits, e.g. 500x400 becomes
                            // "500400". A later hit therefore needs the output size to equal the
                            // requested size.
                            bitmapCache.put(Pair.create(imgName, "" + result.getWidth() + result.getHeight()), result);

                            synchronized (bitmapCache) {
                                // Holds the map's own lock so the size check, iteration and
                                // removal happen as one step against the UI thread.
                                if (bitmapCache.size() > CAPACITY) {
                                    Iterator<Pair<String, String>> iterator = bitmapCache.keySet().iterator();

                                    bitmapCache.remove(iterator.next());

                                }
                            }
                            // Listeners run on this worker thread while reentrantLock is held, so
                            // they must not wait on another thread that needs that lock.
                            reentrantLock.lock();

                            if (listeners != null) {
                                for (ImageLoadedListener listener : listeners) {
                                    listener.onImageLoaded(data);
                                }
                            }

                            reentrantLock.unlock();
                        } else {
                            Log.e(TAG, "Failed to load " + data.path);
                            data.loadingAttempts++;
                            // With a limit of 5, failures 1 to 4 requeue the request and the fifth
                            // reports the error to listeners.
                            if (data.loadingAttempts < MAX_LOADING_ATTEPMTS) {
                                bitmapCache.remove(Pair.create(imgName, data.requiredSize));
                                reentrantLock.lock();
                                // Clears any equal entry queued meanwhile, so the requeue below
                                // replaces it rather than merging with it.
                                toLoad.remove(data);
                                toDownload.remove(data);
                                reentrantLock.unlock();
                                submitLoading(data, listeners);
                            } else if (listeners != null) {
                                for (ImageLoadedListener listener : listeners) {
                                    listener.onImageLoadedError();
                                }
                            }
                        }
                    } else {
                        // The file vanished or is unreadable, so the request is dropped and its
                        // listeners are not called.
                        bitmapCache.remove(Pair.create(imgName, data.requiredSize));
                    }

                }

            }
        });
        loaderMainThread.start();

    }

    /**
     * Synchronized, so concurrent first calls create only one instance and one worker thread.
     */
    public synchronized static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Detaches one listener from both queues and removes a request once no listener is left. The
     * key is rebuilt from the same arguments, so it equals the queued one.
     */
    public void removeRequest(String contentDirPath, Image image, Rect requiredSize, ImageLoadedListener listener) {
        if (image != null && image.getUrl() != null) {
            ImageRequestData removeData = getImageRequestData(contentDirPath, image, requiredSize);
            reentrantLock.lock();

            HashSet<ImageLoadedListener> set = toLoad.get(removeData);
            if (set != null) {
                set.remove(listener);
                if (set.size() == 0) {
                    toLoad.remove(removeData);
                }
            }

            set = toDownload.get(removeData);
            if (set != null) {
                set.remove(listener);
                if (set.size() == 0) {
                    toDownload.remove(removeData);
                }
            }
            reentrantLock.unlock();
        }
    }

    /**
     * Returns the cached bitmap, or null after queuing the request; the listener is registered
     * only on a miss. rect must not be null, since its size forms the cache key.
     */
    public Bitmap submitLoading(String contentDirPath, Image image, Rect rect, ImageLoadedListener listener) {

        if (image.getUrl() == null)
            return null;

        String imgName = getImagePath(contentDirPath, image.getUrl());
        Pair<String, String> key = Pair.create(imgName, "" + rect.width() + rect.height());
        Bitmap result = bitmapCache.get(key);

        if (result == null) {
            ImageRequestData data = getImageRequestData(contentDirPath, image, rect);
            reentrantLock.lock();
            File file = new File(data.path);
            if (file.exists() && file.canRead()) {
                addToQueue(toLoad, listener, data);
            } else {
                addToQueue(toDownload, listener, data);
            }
            reentrantLock.unlock();
            // Notified after reentrantLock is released, matching the order the worker takes the
            // two locks.
            synchronized (lock) {
                lock.notifyAll();
            }

        }
        return result;
    }

    public String getImagePath(String contentDirPath, String imageUrl) {
        // Equals the worker's cache name, which hashes the request path built the same way in
        // getImageRequestData.
        return Utils.toMD5(contentDirPath + "/" + Utils.toMD5(imageUrl));
    }

    /**
     * Works on either queue map. The callers shown hold reentrantLock around it, and the listener
     * set is a HashSet, so adding the same listener twice keeps one.
     */
    public void addToQueue(Map<ImageRequestData, HashSet<ImageLoadedListener>> toLoad, ImageLoadedListener listener, ImageRequestData data) {

        HashSet<ImageLoadedListener> set = toLoad.get(data);
        if (set != null) {
            set.add(listener);
        } else {
            set = new HashSet<ImageLoadedListener>();
            set.add(listener);
            toLoad.put(data, set);
        }
    }

    public ImageRequestData getImageRequestData(String contentDirPath, Image image, Rect rect) {
        ImageRequestData data = new ImageRequestData();
        data.path = contentDirPath + "/" + Utils.toMD5(image.getUrl());
        // Both rects are copied so later changes to the caller's objects cannot alter a key
        // already in a map.
        data.cropRect = image.getCropRect() != null ? new Rect(image.getCropRect()) : null;
        data.requiredSize = rect != null ? new Rect(rect) : null;
        return data;
    }

    /**
     * Only stops the worker from taking new requests; queued ones stay until start().
     */
    public void pause() {
        onPause = true;
    }

    public void start() {
        // Notifies only on a real resume, since the worker wakes only when work exists and it is
        // not paused.
        if (onPause) {
            onPause = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    private void submitLoading(ImageRequestData data, HashSet<ImageLoadedListener> listeners) {
        reentrantLock.lock();
        // Replaces any listener set already queued under an equal key; a request not yet in the
        // map is appended at the end.
        toLoad.put(data, listeners);
        reentrantLock.unlock();
        Log.i(TAG,  "Second attempt " + data.loadingAttempts);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Every request for the downloaded file, whatever its size, moves to the load queue.
     */
    public void notifyLoaded(String url) {
        String path = StorageUtils.getContentDirectoryPath(App.getInstance()) + "/" + Utils.toMD5(url);
        reentrantLock.lock();
        Iterator<Map.Entry<ImageRequestData, HashSet<ImageLoadedListener>>> iterator = toDownload.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ImageRequestData, HashSet<ImageLoadedListener>> entry = iterator.next();
            ImageRequestData data = entry.getKey();
            // Only the path is compared, so requests for every crop and size of this URL move
            // together.
            if (data.path.equals(path)) {
                iterator.remove();
                // put replaces the listener set of an equal request already waiting in toLoad
                // instead of merging the two sets.
                toLoad.put(data, entry.getValue());
            }
        }
        reentrantLock.unlock();
        // Woken only once the queue lock is let go, as the worker takes the two the other way.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Bounds-only decode of the stored file for this URL; a missing or unopenable file yields an
     * empty 0,0,0,0 rect instead of null.
     */
    public static Rect getImageOriginalBounds(String contentDirPath, String url) {
        FileInputStream fisForOriginalBounds = null;

        Rect rect = null;
        try {
            String path = contentDirPath + "/" + Utils.toMD5(url);
            BitmapFactory.Options optionsForOriginalBounds = new BitmapFactory.Options();

            optionsForOriginalBounds.inJustDecodeBounds = true;

            fisForOriginalBounds = new FileInputStream(path);

            BitmapFactory.decodeStream(fisForOriginalBounds, null, optionsForOriginalBounds);

            int w = optionsForOriginalBounds.outWidth;
            int h = optionsForOriginalBounds.outHeight;
            rect = new Rect(0,0,w,h);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeStream(fisForOriginalBounds);
        }

        if (rect == null)
            rect = new Rect(0, 0, 0, 0);
        return rect;

    }

    /**
     * Callbacks come from the worker thread, not the UI thread. onImageLoaded receives the
     * request, and the bitmap itself is then available through submitLoading's cache lookup.
     */
    public interface ImageLoadedListener {
        public void onImageLoaded(ImageRequestData data);

        public void onImageLoadedError();
    }

    /**
     * Evicts oldest entries first, counting 2 bytes per pixel, until at least memoryRequired bytes
     * are freed or the cache is empty. It may free more than asked. The evicted bitmaps are not
     * recycled, as a screen may still draw them; they are freed once no screen holds them.
     */
    public synchronized void removeImages(int memoryRequired) {
        int memoryToFree = 0;
        // Also synchronized on the instance, so two eviction passes, e.g. after out-of-memory
        // errors, run one after another.
        synchronized (bitmapCache) {
            while (memoryToFree < memoryRequired && !bitmapCache.keySet().isEmpty()) {
                Pair<String, String> key = bitmapCache.keySet().iterator().next();
                Bitmap bitmap = bitmapCache.remove(key);
                // Same two-bytes-per-pixel estimate as the decoder's setting; e.g. a 500x400
                // bitmap counts as 400,000 bytes.
                memoryToFree += bitmap.getHeight() * bitmap.getWidth() * 2;
                Log.i(TAG, "Removing bitmap" + key);
            }
        }
    }
}
