/*
 * The detection jobs, run as the host runs them (HostLauncher): start, tasks with their player and
 * scripted controls, answer sheets, report, and the result handed back to the host.
 */
package com.lanvenex.inspector;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lanvenex.inspector.player.FullPlayerActivityForPlugin;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;

import nativestub.ShadowPlistAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the plug-in end to end through HostLauncher under Robolectric on the television qualifiers.
 * Each test opens the plug-in with an action and sends key scripts, in which waitN moves the main
 * looper's clock on by N seconds. It then checks the visible texts, the latest toast, the logs by
 * tag, the local server's reports and the result in closedResult and closedData. Tests that change
 * the server's task config put the asset back in a finally block, because HostLauncher keeps one
 * server for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlistAnimationView.class, qualifiers = HostLauncher.TV_SCREEN)
public class DetectionRunTest {
    /**
     * A new launcher for each test, so its activity stack and closed result start empty, while the
     * server it reaches is shared.
     */
    private final HostLauncher host = new HostLauncher();

    @Test
    public void defaultRunPlaysEachTaskAsksEachSheetAndReports() throws Exception {
        // The default action opens the start screen with its button focused, so the first "ok"
        // presses it.
        host.open("action_default_detection");
        assertTrue(host.texts().contains("[focused] 开始检测"));
        // Four seconds cover the player's half-second prepare and the script's step at 3 s.
        host.keys("ok wait4");
        assertEquals(FullPlayerActivityForPlugin.class, host.front().getClass());
        // The first task's script steps forward at 3 s.
        assertEquals("快进5秒", ShadowToast.getTextOfLatestToast());
        // Sixteen more seconds let the first section end, so its answer sheet shows.
        host.keys("wait16");
        assertTrue(host.texts().contains("视频播放是否正常？"));
        // Paused and resumed over the sheet, the finished section's countdown stays stopped.
        host.stack.get(host.stack.size() - 1).pause().resume();
        host.keys("wait1");
        // Exactly one overrun log is expected here; a second one would mean the resume had started
        // the countdown again.
        assertEquals(1, ShadowLog.getLogsForTag("TaskExecMonitor").stream().filter(l -> l.msg.equals("task overran: stop task")).count());
        // "right ok" moves the focus to the next answer and picks it; wait15 plays the second
        // task, whose sheet is answered the same way.
        host.keys("right ok wait15 right ok");
        assertEquals(DetectDeviceActivity.class, host.front().getClass());
        assertTrue(host.texts().contains("检测完成"));
        // The count is taken before the report is sent, so the loop below waits for a new entry.
        // It polls up to 100 times at 20 ms, about 2 s, because the upload runs off the main
        // looper.
        int reports = HostLauncher.server().getReports().size();
        host.keys("ok");
        for (int i = 0; i < 100 && HostLauncher.server().getReports().size() == reports; i++) {
            Thread.sleep(20);
        }
        // The new report is the one at the old count; its query holds the qua and guid settings
        // that open() wrote.
        assertTrue(HostLauncher.server().getReports().get(reports).startsWith("task_id=play_test&Q-UA=QV=1&PR=inspector&guid=start-guid"));
        // The server's answer comes back parsed to the page's response.
        host.settle();
        assertTrue(ShadowLog.getLogsForTag("DetectDeviceActivity").stream()
                .anyMatch(l -> l.msg.startsWith("reportVCoinTask onResponse{\"ret\":0")));
        String report = null;
        // The task result is also logged from another thread, so it is polled the same way.
        for (int i = 0; i < 100 && report == null; i++) {
            Thread.sleep(20);
            report = ShadowLog.getLogsForTag("DetectTaskManager").stream().map(l -> l.msg)
                    .filter(m -> m.startsWith("reportDetectTaskResult:")).findFirst().orElse(null);
        }
        // Both tasks answered "正常" (value 0).
        assertTrue(report, report.contains("\"taskId\":101,\"sectionId\":1,\"value\":0")
                && report.contains("\"taskId\":102,\"sectionId\":1,\"value\":0"));
        // The device's memory as its /proc/meminfo tells it, in KB.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        assertTrue(report, report.contains("totalMem=" + memTotal));
        // Even after every task is answered, the host gets RESULT_CANCELED when the report page
        // closes.
        assertEquals(Activity.RESULT_CANCELED, (int) host.closedResult);
    }

    @Test
    public void failed4kVerdictIsHandedBackAndOffersARetryNextTime() throws Exception {
        host.open("action_4k_detection");
        assertTrue(host.texts().contains("将播放一段4K测试视频，请观看后告诉我们播放是否流畅"));
        // "right ok" starts the 4K video, and twenty seconds take it to its sheet.
        host.keys("right ok wait20");
        assertTrue(host.texts().contains("4K视频播放是否流畅？"));
        // "ok" on the answer that has the focus gives the failed verdict.
        host.keys("ok");
        assertEquals(Activity.RESULT_CANCELED, (int) host.closedResult);
        // The result hands the action back, so the host can tell which run ended.
        assertEquals("action_4k_detection", host.closedData.getAction());
        // The default passed is false, so TRUE proves the flag was written.
        assertEquals(Boolean.TRUE, AppToolsProxy.getInstance().getValueForKey("has_detect_4k_failed", Boolean.class, false));
        // A second launcher reads the stored flag and shows the retry hint.
        HostLauncher again = new HostLauncher();
        again.open("action_4k_detection");
        assertTrue(again.texts().contains("本机曾未通过4K检测"));
    }

    @Test
    public void smooth4kVerdictAsksTheHostForPayment() throws Exception {
        host.open("action_4k_detection");
        host.keys("right ok wait20 right ok");
        // Here the default is true, so FALSE proves the smooth verdict cleared the flag.
        assertEquals(Boolean.FALSE, AppToolsProxy.getInstance().getValueForKey("has_detect_4k_failed", Boolean.class, true));
        assertTrue(ShadowLog.getLogsForTag("AppH5Proxy").stream().anyMatch(l -> l.msg.contains("payment")));
    }

    @Test
    public void taskConfigComesFromTheServerElseFromTheAsset() throws Exception {
        // The asset is read first, so the finally block can put it back.
        String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/task_4k_config.json")), "UTF-8");
        host.open("action_4k_detection");
        // Only the intro text of the server's copy is changed, so the screen shows which source
        // was used.
        HostLauncher.server().putConfig("task_4k_config.json", asset.replace("将播放一段4K测试视频", "服务器下发的4K检测"));
        try {
            HostLauncher fromServer = new HostLauncher();
            fromServer.open("action_4k_detection");
            assertTrue(fromServer.texts().toString(), fromServer.texts().contains("服务器下发的4K检测，请观看后告诉我们播放是否流畅"));
            // A body that is no JSON config has to make the plug-in fall back to the bundled
            // asset.
            HostLauncher.server().putConfig("task_4k_config.json", "<html>no config</html>");
            HostLauncher fromAsset = new HostLauncher();
            fromAsset.open("action_4k_detection");
            assertTrue(fromAsset.texts().contains("将播放一段4K测试视频，请观看后告诉我们播放是否流畅"));
        } finally {
            HostLauncher.server().putConfig("task_4k_config.json", asset);
        }
    }

    @Test
    public void groupWithoutTasksClosesTheRunAsCancelled() throws Exception {
        String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/task_config.json")), "UTF-8");
        // A group whose task list is empty.
        HostLauncher.server().putConfig("task_config.json", "{\"taskGroupId\":3,\"taskList\":[]}");
        try {
            host.open("action_default_detection");
            host.keys("ok");
        } finally {
            HostLauncher.server().putConfig("task_config.json", asset);
        }
        // The toast is checked after the config is put back; it stays the latest toast.
        assertEquals("无可用检测任务", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, (int) host.closedResult);
    }

    @Test
    public void playbackErrorShowsTheTipForItsCause() throws Exception {
        host.open("action_default_detection");
        // The device can't load the video: MediaPlayer fails it as an I/O error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        host.keys("ok");
        // The tip shows the error's codes along with the network hint.
        assertTrue(host.texts().toString(), host.texts().contains("视频加载失败(1,1)") && host.texts().contains("请检查网络后重试"));
    }

    @Test
    public void scriptWaitsItsIdleTimeAndKeepsItsStepsAroundARealTimeOne() throws Exception {
        // An idle second at 1 s, a step forward at 10 s; a real-time step forward 3 s after start.
        withConfig("2;0:3000:0100;0:8000:1300", "3;0:1000:0003E8;0:10000:0100;1:3000:0100", () -> {
            host.open("action_default_detection");
            // Nine seconds are enough only if the real-time step moved the stream forward.
            host.keys("ok wait9");
        });
        // The real-time step took the stream to 5 s, so the one at 10 s comes due before 9 s.
        assertTrue(ShadowLog.getLogsForTag("ControlInstructionManager").stream()
                .anyMatch(l -> l.msg.startsWith("try to execute instruction:Instruction{(P)timestampMills=10000")));
    }

    @Test
    public void scriptedVideoSwitchOpensTheNewVidAtTheTasksDefinition() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // The second edit replaces the script with one that switches the video.
        withConfig("2;0:3000:0100;0:8000:1300", "1;0:2000:4100;detect_vid_other", () -> {
            host.open("action_default_detection");
            // Each data source handed to the player is recorded, so the switched one can be found.
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(30000, 500);
            });
            host.keys("ok wait4");
        });
        assertEquals("切换视频为:detect_vid_other", ShadowToast.getTextOfLatestToast());
        // The new vid is asked for from the video domain with the task's definition.
        assertTrue(played.contains(DataSource.toDataSource("http://" + HostLauncher.server().getAddress() + "/vod/detect_vid_other?defn=shd")));
    }

    @Test
    public void taskWithoutSectionsIsAskedAtOnceAndTheRunGoesOn() throws Exception {
        // Replacing the section with nothing leaves the first task without sections.
        withConfig("{\"sectionId\": 1, \"sectionDuration\": 15000, \"sectionTitle\": \"高清播放\"}", "", () -> {
            host.open("action_default_detection");
            host.keys("ok wait1");
            assertTrue(host.texts().contains("视频播放是否正常？"));
            host.keys("right ok wait15 right ok");
        });
        assertTrue(host.texts().contains("检测完成"));
    }

    @Test
    public void lostNetworkErrorOffersRetryAndCancelEndsTheRun() throws Exception {
        host.open("action_default_detection");
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ConnectivityManager connectivity = (ConnectivityManager) host.front().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same load failure is reported as a lost network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.keys("ok");
        assertTrue(host.texts().toString(), host.texts().contains("网络已断开") && host.texts().contains("[focused] 重试"));
        // "right" moves from Retry to the other button, and "ok" on it ends the run.
        host.keys("right ok");
        assertEquals(Activity.RESULT_CANCELED, (int) host.closedResult);
    }

    @Test
    public void backInThePlayerRestartsWhileLoadingAndAsksBeforeExitingLater() throws Exception {
        host.open("action_default_detection");
        // Back during loading returns to the start screen rather than asking first.
        host.keys("ok back");
        assertEquals(DetectDeviceActivity.class, host.front().getClass());
        assertTrue(host.texts().contains("[focused] 开始检测"));
        // After two seconds of playback, back asks for confirmation instead.
        host.keys("ok wait2 back");
        assertTrue(host.texts().contains("您确认现在退出吗？"));
        host.keys("ok");
        assertEquals(Activity.RESULT_CANCELED, (int) host.closedResult);
    }

    /** Runs the steps while the server's default task config has one text replaced. */
    private static void withConfig(String from, String to, Steps steps) throws Exception {
        String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/task_config.json")), "UTF-8");
        // The text must be in the asset, so a changed asset fails here instead of running the
        // unchanged config.
        assertTrue(asset.contains(from));
        HostLauncher.server().putConfig("task_config.json", asset.replace(from, to));
        try {
            steps.run();
        } finally {
            // Restored even when the steps throw, so later tests see the asset's config.
            HostLauncher.server().putConfig("task_config.json", asset);
        }
    }

    /**
     * Like Runnable, but the steps may throw checked exceptions.
     */
    interface Steps {
        void run() throws Exception;
    }

    @Test
    public void backOnTheMainScreenCancels() throws Exception {
        host.open("action_dolby_detection");
        // Back on the first screen closes the plug-in with RESULT_CANCELED.
        host.keys("back");
        assertEquals(Activity.RESULT_CANCELED, (int) host.closedResult);
    }
}
