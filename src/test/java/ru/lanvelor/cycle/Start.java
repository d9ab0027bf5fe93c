package ru.lanvelor.cycle;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the real MainActivity under Robolectric, the host here, and prints what
 * the page gets. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Page page = Page.open();
        System.out.println("Page: " + shadowOf(page.web).getLastLoadedUrl());
        page.vexis().status();
        System.out.println("ana-native-vexis-status " + page.next("ana-native-vexis-status"));
    }
}
