/*
 * The rules the jobs rest on: the dialog's blur, the loading view's percent sizes, the choice of
 * definitions, the player event bus's blocking, and the auto-control script's parsing.
 */
package com.lanvenex.inspector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.lanvenex.inspector.player.core.DetectorPlayerConstants;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEvent;
import com.lanvenex.inspector.player.eventbus.DetectorPlayerEventBus;
import com.lanvenex.inspector.player.eventbus.IDetectorPlayerEventListener;
import com.lanvenex.inspector.player.model.DetectorDefinition;
import com.lanvenex.inspector.utils.BitmapUtils;
import com.lanvenex.inspector.widget.PercentRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    @Test
    public void blurSpreadsAnEdgeOverTheRadiusAndDownScales() {
        Bitmap source = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                source.setPixel(x, y, Color.WHITE);
            }
        }
        Bitmap blurred = BitmapUtils.createBlurImage(RuntimeEnvironment.getApplication(), source,
                new BitmapUtils.BlurConfig.Builder().setDownScale(1).setRadius(3f).build());
        assertEquals(Color.BLACK, blurred.getPixel(10, 5));
        assertEquals(Color.WHITE, blurred.getPixel(30, 5));
        int edge = Color.red(blurred.getPixel(20, 5));
        assertTrue("edge " + edge, edge > 100 && edge < 200);
        Bitmap half = BitmapUtils.createBlurImage(RuntimeEnvironment.getApplication(), source,
                new BitmapUtils.BlurConfig.Builder().setDownScale(2).setRadius(1f).build());
        assertEquals(20, half.getWidth());
        assertEquals(5, half.getHeight());
    }

    @Test
    public void percentChildrenTakeTheirShareOfTheLayoutAndOthersKeepTheirSize() {
        PercentRelativeLayout layout = new PercentRelativeLayout(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        View half = new View(layout.getContext());
        View fixed = new View(layout.getContext());
        layout.addView(half, layout.generateLayoutParams(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "1px").addAttribute(android.R.attr.layout_height, "1px")
                .addAttribute(R.attr.layout_widthPercent, "50%").addAttribute(R.attr.layout_heightPercent, "25%").build()));
        layout.addView(fixed, new ViewGroup.LayoutParams(30, 40));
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
        for (String defn : new String[] {"fhd", "shd", "hd"}) {
            definition.addDeformatInfo(new DetectorDefinition.DeformatInfo(defn, defn, 0));
        }
        assertEquals(-1, definition.getCurIndex());
        definition.currentDefinition = new DetectorDefinition.DeformatInfo("shd", "shd", 0);
        assertEquals(1, definition.getCurIndex());
        assertEquals("fhd", definition.getDefinitionByIndex(0).getDefn());
        assertNull(definition.getDefinitionByIndex(3));
        assertEquals("1080P", DetectorDefinition.getCommonDefString("FHD"));
        assertEquals("unknown", DetectorDefinition.getCommonDefString("8k"));
    }

    @Test
    public void aBlockingHighPriorityListenerStopsACompletionButNotAPlainEvent() {
        DetectorPlayerEventBus bus = new DetectorPlayerEventBus();
        bus.start();
        List<String> heard = new ArrayList<>();
        for (String name : new String[] {"high", "default"}) {
            IDetectorPlayerEventListener listener = new IDetectorPlayerEventListener() {
                @Override
                public EventResult onEvent(DetectorPlayerEvent event) {
                    heard.add(name + ":" + event.getEvent());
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
        bus.notifStateChange("completion");
        bus.notifStateChange("prepared");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[high:completion, high:prepared, default:prepared]", heard.toString());
    }
}
