/*
 * Robolectric tests of the splash ad plugin, driven through Bridge. Each test runs the "start"
 * action, builds SplashActivity from the intent the host activity launched, acts on it, and
 * compares the ordered msg values of every callback result.
 */
package com.lannetia.moduleoppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.bykv.vk.openvk.TTSphObject;
import com.yykj.million.Bridge;
import com.yykj.million.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Bridge bridge;
    private List<String> results;

    /**
     * Idles the bridge so the start request is handled before the started intent is read; setup()
     * runs the activity up to resumed.
     */
    private ActivityController<SplashActivity> start(String codeId) throws Exception {
        bridge = new Bridge();
        results = bridge.exec("SplashAd", "start", "[\"" + codeId + "\"]");
        bridge.idle();
        return Robolectric.buildActivity(SplashActivity.class, shadowOf(bridge.activity).getNextStartedActivity()).setup();
    }

    private List<String> msgs() throws Exception {
        // Idles first so that results posted to the main looper are collected.
        bridge.idle();
        List<String> msgs = new ArrayList<>();
        for (String result : results) {
            // Each result string carries its JSON payload as the third space-separated part.
            msgs.add(new JSONObject(result.split(" ", 3)[2]).getString("msg"));
        }
        return msgs;
    }

    @Test
    public void showsTheAdAndReportsTapSkipAndClose() throws Exception {
        SplashActivity splash = start("887").get();
        // The ad view is the container's first child, and its second child is the skip control.
        ViewGroup ad = (ViewGroup) ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildAt(0);
        ad.performClick();
        ad.getChildAt(1).performClick();
        assertEquals(List.of("onAdLoaded", "onAdShow", "onAdClicked", "onAdSkip", "close"), msgs());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void recreatedSplashShowsTheAdAgainAndStillReports() throws Exception {
        // After recreation the ad is shown a second time, which gives two onAdShow messages, and
        // skipping still closes.
        SplashActivity splash = start("887").recreate().get();
        ((ViewGroup) ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(List.of("onAdLoaded", "onAdShow", "onAdShow", "onAdSkip", "close"), msgs());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void countdownEndCloses() throws Exception {
        start("887");
        // Advancing the clock by the countdown length brings the escaped message that follows
        // onAdShow, and then close.
        bridge.idle(Duration.ofMillis(TTSphObject.COUNTDOWN_MS));
        assertEquals(List.of("onAdLoaded", "onAdShow", "\u5f00\u5c4f\u5e7f\u544a\u5012\u8ba1\u65f6\u7ed3\u675f", "close"), msgs());
    }

    @Test
    public void leavingAndComingBackCloses() throws Exception {
        ActivityController<SplashActivity> splash = start("887");
        // One full cycle of leaving and returning closes the splash without any tap.
        splash.pause().stop().restart().start().resume();
        assertEquals(List.of("onAdLoaded", "onAdShow", "close"), msgs());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void emptyCodeIdFailsToLoadThenCloses() throws Exception {
        // No activity is started in this case, so the failure is reported without building
        // SplashActivity.
        bridge = new Bridge();
        results = bridge.exec("SplashAd", "start", "[\"\"]");
        assertEquals(List.of("onAdFailedToLoad", "close"), msgs());
        JSONObject failure = new JSONObject(results.get(0).split(" ", 3)[2]);
        assertEquals(false, failure.getBoolean("status"));
        assertEquals("code id is empty", failure.getString("message"));
        assertNull(shadowOf(bridge.activity).getNextStartedActivity());
    }
}
