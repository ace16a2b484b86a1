/*
 * Opens PreviewPDFActivity directly from an intent carrying a path and a title, once with a test
 * server URL and once with a missing local file. The download test waits for the page list and
 * checks its count, index label and title. It then prints and compares the job's file with the
 * served bytes. The missing-file test expects no adapter and the not-found toast.
 */
package com.garmerex.pdf.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.malimalihome.AppHost;
import com.garmerex.malimalihome.host.ShadowPdfRenderer;
import com.garmerex.malimalihome.host.ShadowPrintManager;
import com.garmerex.pdf.PdfFixtures;
import com.garmerex.pdf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job 34: the older preview screen downloads a PDF, shows its pages and prints it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPrintManager.class})
public class PreviewPDFActivityTest {

    @Test
    public void downloadedPdfIsShownAndPrinted() throws Exception {
        // A server of its own, stopped in finally so a failed assert does not leave it running.
        PdfFixtures web = new PdfFixtures();
        try {
            web.files.put("plan.pdf", PdfFixtures.pdf(2));
            AppHost.start();
            PreviewPDFActivity screen = open(web.url("/range/plan.pdf"));
            RecyclerView list = screen.findViewById(R.id.pdfRecyclerView);
            // Waits up to 20 s for the adapter, since the file first has to come from the server.
            assertTrue(PdfFixtures.await(() -> list.getAdapter() != null));
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("1/2", ((TextView) screen.findViewById(R.id.indexTv)).getText().toString());
            assertEquals("Floor plan", ((TextView) screen.findViewById(R.id.centerItem)).getText().toString());

            screen.findViewById(R.id.printTv).performClick();
            // A job is recorded first and finished later, so both are awaited before its file is
            // read.
            assertTrue(PdfFixtures.await(() -> !ShadowPrintManager.jobs().isEmpty()
                    && ShadowPrintManager.jobs().get(0).finished));
            assertArrayEquals(web.files.get("plan.pdf"), Files.readAllBytes(ShadowPrintManager.jobs().get(0).file.toPath()));
        } finally {
            web.stop();
        }
    }

    @Test
    public void missingFileShowsNoPages() {
        AppHost host = AppHost.start();
        PreviewPDFActivity screen = open(new File(host.activity().getCacheDir(), "gone.pdf").getPath());
        assertNull(((RecyclerView) screen.findViewById(R.id.pdfRecyclerView)).getAdapter());
        // The toast uses the app's file-not-found string, read from the screen's own resources.
        assertEquals(screen.getString(R.string.common_common_file_no_exists), ShadowToast.getTextOfLatestToast());
    }

    // Builds the screen straight from an intent with the path and a fixed title, set up through
    // resume, without going through the plugin.
    private static PreviewPDFActivity open(String path) {
        Intent intent = new Intent().putExtra(PreviewPDFActivity.EXTRA_PDF_PATH, path)
                .putExtra(PreviewPDFActivity.EXTRA_TITLE, "Floor plan");
        return Robolectric.buildActivity(PreviewPDFActivity.class, intent).setup().get();
    }
}
