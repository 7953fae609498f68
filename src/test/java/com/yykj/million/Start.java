/*
 * Runs plugin actions taken from system properties. Each pref.* entry becomes a Cordova
 * preference, and each action runs with the args entry at its position. The results of the last
 * call then print as they arrive over about three seconds.
 */
package com.yykj.million;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Starts the app here, with Robolectric as the Android host: MainActivity loads the plugins of
 * config.xml, plugin actions (split by ";") are called through Cordova's JS bridge, and the last one's results are printed.
 * mvn -q test -Dtest=Start -Dservice=SplashAd -Daction=start -Dargs='["887"]' [-Dpref.NAME=value]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Bridge bridge = new Bridge();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("pref.")) {
                bridge.preference(name.substring(5), System.getProperty(name));
            }
        }
        // Splitting on ; pairs actions with args by index, so fewer args entries than actions
        // throws ArrayIndexOutOfBoundsException.
        String[] actions = System.getProperty("action").split(";"), args = System.getProperty("args", "[]").split(";");
        List<String> results = null;
        for (int i = 0; i < actions.length; i++) {
            results = bridge.exec(System.getProperty("service"), actions[i], args[i]);
        }
        // printed persists across rounds, so each result prints once; each round advances both the
        // looper clock and the wall clock by 100 ms.
        for (int i = 0, printed = 0; i < 30; i++) {
            bridge.idle(Duration.ofMillis(100));
            Thread.sleep(100);
            for (; printed < results.size(); printed++) {
                System.out.println("result: " + results.get(printed));
            }
        }
    }
}
