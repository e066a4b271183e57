/*
 * Stand-in for the native frame decoder that the host app ships for PlistAnimationView, as a
 * Robolectric shadow of its native methods (the start and the tests register it). It reads the
 * plist asset it is given, counts its frames (the keys of its "frames" dict) and takes the frame
 * size from its metadata "size" ({w,h}); each frame is drawn as a plain solid grey, lighter frame
 * by frame, so that the animation shows.
 */
package nativestub;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanvenex.inspector.widget.plist.PlistAnimationView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PlistAnimationView.class)
public class ShadowPlistAnimationView extends ShadowView {
    private static final Pattern FRAME_KEY = Pattern.compile("<key>[^<]+\\.png</key>");
    private static final Pattern SIZE = Pattern.compile("<key>size</key>\\s*<string>\\{(\\d+),(\\d+)\\}</string>");
    private static final Map<Long, long[]> sPlists = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    @RealObject
    private PlistAnimationView mView;

    /** Returns a handle to {frame count, width * 10000 + height}, or 0 when the plist can't be read. */
    @Implementation
    protected long nativeLoadPlistFile(String plistPath, String bitmapPath) {
        String plist;
        try (InputStream in = mView.getContext().getAssets().open(plistPath)) {
            plist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return 0;
        }
        int frames = 0;
        for (Matcher m = FRAME_KEY.matcher(plist); m.find(); ) {
            frames++;
        }
        Matcher size = SIZE.matcher(plist);
        long packedSize = size.find() ? Long.parseLong(size.group(1)) * 10000 + Long.parseLong(size.group(2)) : 0;
        long handle = sNextHandle.getAndIncrement();
        sPlists.put(handle, new long[] {frames, packedSize});
        return handle;
    }

    @Implementation
    protected int nativeGetFrameCount(long ptr) {
        long[] plist = sPlists.get(ptr);
        return plist == null ? 0 : (int) plist[0];
    }

    @Implementation
    protected long nativeGetFrameSize(long ptr) {
        long[] plist = sPlists.get(ptr);
        return plist == null ? 0 : plist[1];
    }

    @Implementation
    protected void nativeDrawFrameOnBitmap(int index, long ptr, Bitmap bitmap) {
        long[] plist = sPlists.get(ptr);
        if (plist != null && plist[0] > 0) {
            int grey = 64 + (int) (191 * index / plist[0]);
            bitmap.eraseColor(Color.rgb(grey, grey, grey));
        }
    }

    @Implementation
    protected static void nativeRecycleResource(long ptr) {
        sPlists.remove(ptr);
    }
}
