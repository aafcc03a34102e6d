package org.valnoria.bom;

import java.io.File;

import org.junit.Test;
import org.valnoria.bom.ui.ReaderActivity;

/**
 * Starts the app under Robolectric with the server stand-in, as a user would open it from the
 * launcher, and prints what the reader then shows. Not part of the test run; the README's start
 * command runs it: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Launch extends AppTestBase {

    @Test
    public void launch() throws Exception {
        System.out.println("Server stand-in at " + startServer(new File("target/stub-inbox")));
        ReaderActivity reader = startApp().get();
        String title = title(reader);
        String text = pageHtml(reader, title).replaceAll("(?s).*<body onload=\"\">", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        System.out.println("Reader title: " + title);
        System.out.println("Reader text:  " + text.substring(0, Math.min(300, text.length())) + " ...");
    }
}
