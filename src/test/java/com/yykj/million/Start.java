package com.yykj.million;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Starts the app here, with Robolectric as the Android host: MainActivity loads the plugins of
 * config.xml, one plugin action is called through Cordova's JS bridge, and every result is printed.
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
        List<String> results = bridge.exec(System.getProperty("service"), System.getProperty("action"),
                System.getProperty("args", "[]"));
        for (int i = 0, printed = 0; i < 30; i++) {
            bridge.idle(Duration.ofMillis(100));
            Thread.sleep(100);
            for (; printed < results.size(); printed++) {
                System.out.println("result: " + results.get(printed));
            }
        }
    }
}
