/*
 * Checks that a first start with the network off opens the reader on the bundled book's
 * "Introduction" page, whose HTML holds the book's opening sentence.
 */
package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.valnoria.bom.ui.ReaderActivity;

public class StartTest extends AppTestBase {

    @Test
    public void offlineStartInstallsTheShippedBookAndOpensTheReaderOnItsFirstPage() {
        goOffline();
        ReaderActivity reader = startApp().get();

        assertEquals("Introduction", title(reader));
        assertTrue(pageHtml(reader, "Introduction").contains("This sample book tells, in two short books"));
    }
}
