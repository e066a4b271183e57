/*
 * The rules the jobs rest on: the dialog's blur and its state, the loading view's percent sizes and
 * its frame animation, the choice of definitions, the player event bus's blocking and batches, the
 * video view's focus, error types, and the animation's task queue.
 */
package com.lanvenex.inspector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.core.DetectorPlayerVideoView;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;
import com.lanvenex.inspector.player.model.DetectorDefinition;
import com.lanvenex.inspector.player.model.DetectorErrorUtil;
import com.lanvenex.inspector.utils.BitmapUtils;
import com.lanvenex.inspector.widget.FullScrennBlurDialog;
import com.lanvenex.inspector.widget.PercentRelativeLayout;
import com.lanvenex.inspector.widget.plist.PlistAnimationView;
import com.lanvenex.inspector.widget.plist.PlistTaskExecutorService;
import com.lanvenex.inspector.widget.plist.TagRunnable;

import nativestub.ShadowPlistAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.function.IntPredicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RobolectricTestRunner runs the Android code on the JVM, and native graphics mode makes Bitmap
 * and Canvas really hold and draw pixels, which the blur and plist tests read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    @Test
    public void blurSpreadsAnEdgeOverTheRadiusAndDownScales() {
        // A 40x10 image, black in columns 0 to 19 and white in columns 20 to 39, so its only edge
        // lies between columns 19 and 20.
        Bitmap source = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                source.setPixel(x, y, Color.WHITE);
            }
        }
        // With down-scale 1 and radius 3, a pixel more than 3 columns from the edge keeps its
        // colour: column 10 is 10 columns from the edge and stays black, and column 30 stays
        // white.
        Bitmap blurred = BitmapUtils.createBlurImage(RuntimeEnvironment.getApplication(), source,
                new BitmapUtils.BlurConfig.Builder().setDownScale(1).setRadius(3f).build());
        assertEquals(Color.BLACK, blurred.getPixel(10, 5));
        assertEquals(Color.WHITE, blurred.getPixel(30, 5));
        // Column 20 lies on the edge, so the blur mixes black and white there; its red channel
        // must fall strictly between 100 and 200, a mid grey rather than 0 or 255.
        int edge = Color.red(blurred.getPixel(20, 5));
        assertTrue("edge " + edge, edge > 100 && edge < 200);
        // Down-scale 2 must shrink each side of the result, 40x10 to 20x5, so the blurred bitmap
        // comes back at the reduced size.
        Bitmap half = BitmapUtils.createBlurImage(RuntimeEnvironment.getApplication(), source,
                new BitmapUtils.BlurConfig.Builder().setDownScale(2).setRadius(1f).build());
        assertEquals(20, half.getWidth());
        assertEquals(5, half.getHeight());
    }

    @Test
    public void percentChildrenTakeTheirShareOfTheLayoutAndOthersKeepTheirSize() {
        // The layout is built on a real activity context; setup drives the activity through
        // create, start and resume, and the null attribute set gives the layout itself no XML
        // attributes.
        PercentRelativeLayout layout = new PercentRelativeLayout(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        View half = new View(layout.getContext());
        View fixed = new View(layout.getContext());
        // These params come from an attribute set so that the percent attributes are parsed; the
        // 1px width and height are overridden by the percents, as the 200 and 50 asserted below
        // show.
        layout.addView(half, layout.generateLayoutParams(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "1px").addAttribute(android.R.attr.layout_height, "1px")
                .addAttribute(R.attr.layout_widthPercent, "50%").addAttribute(R.attr.layout_heightPercent, "25%").build()));
        // Plain ViewGroup params with no percents: the layout must leave this child at 30x40.
        layout.addView(fixed, new ViewGroup.LayoutParams(30, 40));
        // Exactly 400x200, so 50% of 400 gives the half child 200 wide and 25% of 200 gives it 50
        // high.
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(200, half.getMeasuredWidth());
        assertEquals(50, half.getMeasuredHeight());
        assertEquals(30, fixed.getMeasuredWidth());
        assertEquals(40, fixed.getMeasuredHeight());
    }

    @Test
    public void definitionsStepByTheirOrderAndNameTheirQuality() {
        DetectorDefinition definition = new DetectorDefinition();
        // Added in this order, the definitions take indexes 0 for fhd, 1 for shd and 2 for hd.
        for (String defn : new String[] {"fhd", "shd", "hd"}) {
            definition.addDeformatInfo(new DetectorDefinition.DeformatInfo(defn, defn, 0));
        }
        // Before any current definition is set, getCurIndex gives -1.
        assertEquals(-1, definition.getCurIndex());
        // This is a new object, not the one that was added, yet it is found at index 1, so the
        // lookup matches by value and not by identity.
        definition.currentDefinition = new DetectorDefinition.DeformatInfo("shd", "shd", 0);
        assertEquals(1, definition.getCurIndex());
        // "sd" is not among the three definitions, so the index goes back to -1.
        definition.currentDefinition = new DetectorDefinition.DeformatInfo("sd", "sd", 0);
        assertEquals(-1, definition.getCurIndex());
        assertEquals("fhd", definition.getDefinitionByIndex(0).getDefn());
        // Index 3 is one past the end, and the lookup gives null rather than throwing.
        assertNull(definition.getDefinitionByIndex(3));
        // A known quality name maps to its common label; a name the table lacks, such as "8k",
        // gives "unknown".
        assertEquals("1080P", DetectorDefinition.getCommonDefString("FHD"));
        assertEquals("unknown", DetectorDefinition.getCommonDefString("8k"));
    }

    @Test
    public void aBatchSkipsOnlyTheNamesItsListenerHoldsAlready() {
        DetectorPlayerEventBus bus = new DetectorPlayerEventBus();
        // Each bus in these tests is started right after it is made, before any listener is added.
        bus.start();
        List<String> heard = new ArrayList<>();
        // Records the name of every event that reaches onEvent; the async path records nothing.
        IDetectorPlayerEventListener listener = new IDetectorPlayerEventListener() {
            @Override
            public EventResult onEvent(DetectorPlayerEvent event) {
                heard.add(event.getEvent());
                return null;
            }

            @Override
            public EventResult onAsyncEvent(DetectorPlayerEvent event) {
                return null;
            }
        };
        // The listener first registers alone for "prepared".
        bus.addEventListener("prepared", listener);
        ArrayList<String> names = new ArrayList<>();
        names.add("prepared");
        names.add("play");
        // The batch names "prepared" again along with "play"; the result must show "prepared" only
        // once, so the batch adds only "play" for this listener.
        bus.addBatchEventListener(names, listener);
        // Drains the main looper so anything the bus queued while the listeners were added is
        // handled before any event is sent.
        shadowOf(Looper.getMainLooper()).idle();
        bus.notifyStateChange("prepared");
        bus.notifyStateChange("play");
        // Idles again so both events have been delivered before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Each name is heard once and in the order sent; a doubled registration of "prepared"
        // would show it twice.
        assertEquals("[prepared, play]", heard.toString());
    }

    @Test
    public void theVideoViewTakesTheFocusBackWhenTheBusAsks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        DetectorPlayerVideoView videoView = new DetectorPlayerVideoView(activity);
        Button other = new Button(activity);
        // Both views are focusable in touch mode, so requestFocus can take effect while the
        // activity is in touch mode.
        for (View view : new View[] {videoView, other}) {
            view.setFocusableInTouchMode(true);
            root.addView(view, new LinearLayout.LayoutParams(100, 100));
        }
        activity.setContentView(root);
        // The button takes the focus first, so the video view only has it at the end if the bus
        // event moved it.
        other.requestFocus();
        DetectorPlayerEventBus bus = new DetectorPlayerEventBus();
        bus.start();
        // onEnter hands the view the bus, and the view must hear VIDEOVIEW_REQUEST_FOCUS through
        // it.
        videoView.onEnter(bus);
        shadowOf(Looper.getMainLooper()).idle();
        bus.notifyStateChange(DetectorPlayerConstants.EventName.VIDEOVIEW_REQUEST_FOCUS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(videoView.isFocused());
    }

    @Test
    public void aNoNetworkErrorKeepsItsPageInItsType() {
        // A no-network error made for the homepage page must carry type 2012 together with the
        // network error state.
        DetectorErrorUtil.TVErrorData error = DetectorErrorUtil.getNetworkUnvalid(DetectorErrorUtil.ERRORTYPE_MODEL_HOMEPAGE);
        assertEquals(2012, error.errType);
        assertEquals(DetectorErrorUtil.RESULT_NET_ERR, error.errState);
    }

    @Test
    public void aReusedDialogForgetsTheButtonLastClicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only a title and a negative text are set; the dialog is shown before its button is
        // clicked.
        FullScrennBlurDialog.Builder builder = new FullScrennBlurDialog.Builder(activity).setTitle("退出").setNegativeText("取消");
        FullScrennBlurDialog dialog = builder.create();
        dialog.show();
        // Clicking the negative button records STATE_NEGATIVE as the dialog's select state.
        dialog.getNegativeButton().performClick();
        assertEquals(FullScrennBlurDialog.STATE_NEGATIVE, dialog.getSelectState());
        // reInit comes before the second show; after that show and a dismiss with no click, the
        // state must be STATE_UNSELECT, so the earlier negative click does not carry over.
        dialog.reInit();
        dialog.show();
        dialog.dismiss();
        assertEquals(FullScrennBlurDialog.STATE_UNSELECT, dialog.getSelectState());
    }

    @Test
    public void theAnimationQueueHandsBackItsTasksAndIsDoneOnlyWhenAllAre() throws Exception {
        PlistTaskExecutorService service = new PlistTaskExecutorService();
        CountDownLatch release = new CountDownLatch(1);
        // After its base run, the loop task blocks on the latch, keeping the queue busy until the
        // test releases it.
        TagRunnable loop = new TagRunnable() {
            @Override
            public void run() {
                super.run();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        loop.setTag(TagRunnable.TAG_LOOP);
        // The Future lets the test wait below for the loop task to finish.
        Future<?> running = service.submit(loop);
        TagRunnable init = new TagRunnable();
        init.setTag(TagRunnable.TAG_INIT);
        service.submit(init);
        // The newest task is cancelled before it starts; the loop still runs.
        service.cancelByTag(TagRunnable.TAG_INIT);
        // The loop is still blocked, so not all work is done yet.
        assertFalse(service.isAllWorkDone());
        // Releasing the latch lets the loop return; running.get waits for that and rethrows,
        // wrapped, any exception the task threw.
        release.countDown();
        running.get();
        // Once the loop has ended, the cancelled init task must not keep isAllWorkDone false.
        assertTrue(service.isAllWorkDone());
    }

    @Test
    @Config(shadows = ShadowPlistAnimationView.class)
    public void plistAnimationsPlayWithTheirDefaultsFastFramesAndAgainAfterTheirPasses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // From a layout that gives no duration: the default two seconds.
        PlistAnimationView fromLayout = new PlistAnimationView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bitmapPath, "loading.png").addAttribute(R.attr.plistPath, "loading.plist").build());
        fromLayout.startAnimation();
        // The draws go on until the centre pixel has some alpha, that is, until a frame has been
        // drawn there; if none is drawn within about three seconds, the last transparent pixel
        // fails this check.
        assertTrue(Color.alpha(drawUntil(fromLayout, pixel -> Color.alpha(pixel) != 0)) != 0);
        // Made in code and given its 8 frames for 80 ms, 10 ms a frame, played once.
        PlistAnimationView inCode = new PlistAnimationView(activity);
        inCode.setLoopRepeatCount(1);
        // An 80 ms pass over the 8 frames at a repeat count of 1.
        inCode.setAnimationResource("loading.png", "loading.plist", 80);
        assertTrue(Color.alpha(drawUntil(inCode, pixel -> Color.alpha(pixel) != 0)) != 0);
        // A slow screen: the animation waits for its next draw and goes on.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After a pause far longer than the 80 ms pass, the view must still be visible.
        assertEquals(View.VISIBLE, inCode.getVisibility());
        // Its pass ends on the last frame, and it stops; started again, it shows its first frame.
        drawUntil(inCode, pixel -> Color.alpha(pixel) == 0);
        inCode.startAnimation();
        // Started again, the centre must be exactly rgb(64, 64, 64), the colour the test expects
        // of the first frame.
        assertEquals(Color.rgb(64, 64, 64), drawUntil(inCode, pixel -> pixel == Color.rgb(64, 64, 64)));
    }

    /** Draws the view as its screen would, for up to three seconds until the test holds; its centre then. */
    private static int drawUntil(View view, IntPredicate test) throws InterruptedException {
        // The view is measured and laid out at exactly 20x20 on every call, so it has a size
        // before it is drawn and its centre is (10, 10).
        view.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 20, 20);
        int pixel = 0;
        // Up to 300 rounds with 10 ms sleeps, about three seconds in all plus the time the drawing
        // takes.
        for (int i = 0; i < 300; i++) {
            // Runs what is queued on the main looper, such as frame changes the animation posted,
            // before each draw.
            shadowOf(Looper.getMainLooper()).idle();
            // A fresh transparent bitmap each round, so the centre shows only what this round
            // drew.
            Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(screen));
            pixel = screen.getPixel(10, 10);
            if (test.test(pixel)) {
                break;
            }
            Thread.sleep(10);
        }
        // If no round passes the test, the last pixel is returned anyway and the callers'
        // assertions fail on it.
        return pixel;
    }

    @Test
    public void aBlockingHighPriorityListenerStopsACompletionButNotAPlainEvent() {
        DetectorPlayerEventBus bus = new DetectorPlayerEventBus();
        bus.start();
        List<String> heard = new ArrayList<>();
        // Two listeners with the same body, one at high priority and one at default, each
        // registered for both "completion" and "prepared".
        for (String name : new String[] {"high", "default"}) {
            IDetectorPlayerEventListener listener = new IDetectorPlayerEventListener() {
                @Override
                public EventResult onEvent(DetectorPlayerEvent event) {
                    heard.add(name + ":" + event.getEvent());
                    // Every listener answers with an EventResult carrying true, which is the
                    // blocking answer this test relies on.
                    return new EventResult(event, true);
                }

                @Override
                public EventResult onAsyncEvent(DetectorPlayerEvent event) {
                    return null;
                }
            };
            DetectorPlayerConstants.EventPriority priority = name.equals("high")
                    ? DetectorPlayerConstants.EventPriority.EVENT_PRIORITY_HIGH : DetectorPlayerConstants.EventPriority.EVENT_PRIORITY_DEFAULT;
            bus.addEventListener("completion", priority, listener, null);
            bus.addEventListener("prepared", priority, listener, null);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        bus.notifyStateChange("completion");
        bus.notifyStateChange("prepared");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // "completion" reached only the high listener, so its true result kept the event from the
        // default one; "prepared" reached both, high first, so the same result does not block a
        // plain event.
        assertEquals("[high:completion, high:prepared, default:prepared]", heard.toString());
    }
}
