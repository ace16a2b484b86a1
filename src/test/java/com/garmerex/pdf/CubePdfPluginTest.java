/*
 * Drives the CubePdfPlugin service through the app host and checks what its actions lead to:
 * preview screens opened from local files or from the test server's URLs, print jobs recorded by
 * the shadow print manager, and A4 PDFs built from images. Each test gets a fresh download server,
 * a started host and the host activity's cache directory for its input files. A preview goes
 * through exec; the intent it started is taken from the host activity, and Robolectric builds the
 * screen from it. Pages and print jobs appear asynchronously, so checks wait for them with
 * PdfFixtures.await.
 */
package com.garmerex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.common.utils.PathUtils;
import com.garmerex.malimalihome.AppHost;
import com.garmerex.malimalihome.host.ShadowPdfRenderer;
import com.garmerex.malimalihome.host.ShadowPrintManager;
import com.garmerex.pdf.ui.PdfPreviewActivity;
import com.github.chrisbanes.photoview.PhotoView;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.kongzue.dialogx.dialogs.WaitDialog;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 30 to 33: preview a PDF or an image, print a PDF, print images as an A4 PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPrintManager.class})
public class CubePdfPluginTest {
    // Serves the downloads at its /range/ and /plain/ paths; one is made per test and stopped in
    // tearDown.
    private PdfFixtures web;
    private AppHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        web = new PdfFixtures();
        host = AppHost.start();
        // write() puts local test files here, and missing-file paths point here too.
        dir = host.activity().getCacheDir();
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void previewPdfShowsEveryPageWithWorkingButtons() throws Exception {
        File pdf = write("report.pdf", PdfFixtures.pdf(3));
        // args[1] is shown as the screen's title, args[2] goes into the share text
        PdfPreviewActivity screen = preview("previewPdf", pdf.getPath(), "Monthly report", "March figures");
        // Three pages, each rendered to a 595 by 842 bitmap, which is A4 in points.
        assertPages(screen, 3, 595, 842);
        assertEquals("Monthly report", text(screen, R.id.centerItem));

        // Printing a local PDF sends its bytes unchanged: the single finished job's file must
        // equal the file on disk.
        screen.findViewById(R.id.printIv).performClick();
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), printed(1).get(0));

        // Registers an outside activity for plain-text ACTION_SEND so the share has a target app.
        // The click then starts a chooser whose wrapped EXTRA_INTENT carries the share text.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(chat, send);
        screen.findViewById(R.id.shareIv).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text begins with the third exec argument and names the previewed file's path.
        assertTrue(shared, shared.startsWith("March figures") && shared.contains(pdf.getPath()));

        screen.findViewById(R.id.closeTv).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void previewPdfDownloadsAnHttpUrl() throws Exception {
        web.files.put("report.pdf", PdfFixtures.pdf(2));
        // Same screen, but the first argument is a URL, so the PDF is fetched from the test server
        // before its pages can be shown.
        PdfPreviewActivity screen = preview("previewPdf", web.url("/range/report.pdf"), "Report", "");
        assertPages(screen, 2, 595, 842);
        // Once the pages are up, the wait dialog is either hidden or has no instance at all.
        assertFalse(WaitDialog.getInstance() != null && WaitDialog.getInstance().isShow());
        screen.findViewById(R.id.printIv).performClick();
        // The printed bytes equal the served bytes, so the download kept the file intact.
        assertArrayEquals(web.files.get("report.pdf"), printed(1).get(0));

        // a screen gone (closed, or turned and made anew) before its download ends is left alone
        // then, and the app goes on
        File downloads = new File(PathUtils.getDownPDFPath(host.activity())).getParentFile();
        // Counts the finished downloads, leaving out names containing -tmp, so the later wait can
        // tell when one more has been completed.
        int had = downloads.list((d, name) -> !name.contains("-tmp")).length;
        List<Throwable> crashes = new ArrayList<>();
        // An uncaught exception on this thread is collected instead of ending the test. A crash in
        // code that reaches the destroyed screen therefore shows up as an entry in the final
        // assert.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            host.exec("CubePdfPlugin", "previewPdf", new JSONArray().put(web.url("/range/report.pdf")).put("Report").toString());
            // The screen is created and destroyed right away, with no looper idling in between.
            Robolectric.buildActivity(PdfPreviewActivity.class, shadowOf(host.activity()).getNextStartedActivity())
                    .setup().pause().stop().destroy();
            // Waits until a new finished file appears in the download folder, showing the download
            // still completes after its screen is gone.
            assertTrue(PdfFixtures.await(() -> downloads.list((d, name) -> !name.contains("-tmp")).length > had));
        } finally {
            // Removes the handler again so it does not outlive this test.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        // Nothing was caught, so no code ran into the destroyed screen with an exception.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void previewImageShowsAOnePagePdfMadeFromIt() throws Exception {
        // A 400 by 300 PNG on disk; previewImage shows it as a single A4 page.
        File local = write("photo.png", PdfFixtures.png(400, 300));
        PdfPreviewActivity shown = preview("previewImage", local.getPath(), "Photo", "");
        assertPages(shown, 1, 595, 842);
        // print prints the PDF made from the image
        shown.findViewById(R.id.printIv).performClick();
        // The printed file parses as a one-page PDF, so the print uses the PDF made from the
        // image, not the PNG.
        assertEquals(1, new PdfReader(printed(1).get(0)).getNumberOfPages());

        web.files.put("photo.png", PdfFixtures.png(300, 400));
        // A /plain/ URL answers without Range support, so this image comes down as one whole
        // response.
        PdfPreviewActivity screen = preview("previewImage", web.url("/plain/photo.png"), "Photo", "");
        assertPages(screen, 1, 595, 842);
    }

    @Test
    public void printPdfPrintsALocalAndADownloadedFile() throws Exception {
        File local = write("local.pdf", PdfFixtures.pdf(1));
        web.files.put("remote.pdf", PdfFixtures.pdf(4));
        // One local and one downloaded print; the test expects the recorded jobs in the order of
        // these two calls.
        host.exec("CubePdfPlugin", "printPdf", new JSONArray().put(local.getPath()).toString());
        host.exec("CubePdfPlugin", "printPdf", new JSONArray().put(web.url("/range/remote.pdf")).toString());
        List<byte[]> jobs = printed(2);
        assertArrayEquals(Files.readAllBytes(local.toPath()), jobs.get(0));
        assertArrayEquals(web.files.get("remote.pdf"), jobs.get(1));
        // The job is named after the local path's file name, without its folder.
        assertEquals("local.pdf", ShadowPrintManager.jobs().get(0).documentName);
    }

    @Test
    public void printPdfWithPicPathsPrintsOneCentredA4PagePerImage() throws Exception {
        JSONArray paths = new JSONArray().put(write("wide.png", PdfFixtures.png(800, 400)).getPath())
                .put(write("tall.png", PdfFixtures.png(300, 900)).getPath());
        // The paths go in as one JSON string holding an array, and that string is the only element
        // of the args array.
        host.exec("CubePdfPlugin", "printPdfWithPicPaths", new JSONArray().put(paths.toString()).toString());
        PdfReader reader = new PdfReader(printed(1).get(0));
        assertEquals(2, reader.getNumberOfPages());
        // each image scaled to fit A4 less a 10 pt border, keeping its ratio, and centred
        assertImage(reader, 1, 575, 287.5f, 10, 277.25f);
        // For 300 by 900 the height limits the scale: 822/900 gives 274 by 822, with x = (595 −
        // 274) / 2 = 160.5 and y = 10.
        assertImage(reader, 2, 274f, 822, 160.5f, 10);
    }

    @Test
    public void missingFilesPrintNothingAndShowNoPages() throws Exception {
        String missing = new File(dir, "gone.pdf").getPath();
        host.exec("CubePdfPlugin", "printPdf", new JSONArray().put(missing).toString());
        // These args are built by hand: one string element holding a JSON array with the missing
        // path plus .png.
        host.exec("CubePdfPlugin", "printPdfWithPicPaths", "[\"[\\\"" + missing + ".png\\\"]\"]");
        PdfPreviewActivity screen = preview("previewPdf", missing, "Gone", "");
        // Lets the main looper run so that any late print or page load would have happened before
        // the asserts.
        host.settle();
        assertTrue(ShadowPrintManager.jobs().isEmpty());
        assertNull(adapter(screen));
        assertEquals("PDF文件未找到", ShadowToast.getTextOfLatestToast());

        // a file gone by the time the print service writes it fails the job, which then ends
        File pdf = write("short-lived.pdf", PdfFixtures.pdf(1));
        PdfPreviewActivity shown = preview("previewPdf", pdf.getPath(), "Gone", "");
        // The file is deleted right after the click, before the looper runs again, so the job
        // finds nothing to write.
        shown.findViewById(R.id.printIv).performClick();
        pdf.delete();
        assertTrue(PdfFixtures.await(() -> ShadowPrintManager.jobs().size() == 1 && ShadowPrintManager.jobs().get(0).finished));
        // printed() is not used here because it asserts that no job has a failure.
        assertTrue(ShadowPrintManager.jobs().get(0).failure.startsWith("write failed"));
    }

    // Runs a preview action with three arguments and builds the screen from the activity it
    // started. setup takes the screen through create, start, resume and visible, so its views and
    // loading are live.
    private PdfPreviewActivity preview(String action, String url, String type, String title) {
        host.exec("CubePdfPlugin", action, new JSONArray().put(url).put(type).put(title).toString());
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        // Fails if the action started anything else. If it started nothing, getNextStartedActivity
        // returns null and getComponent throws.
        assertEquals(PdfPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup().get();
    }

    private static RecyclerView.Adapter<?> adapter(PdfPreviewActivity screen) {
        // Null until the screen has its pages, so it serves as the loaded signal for assertPages
        // and for the missing-file check.
        return ((RecyclerView) screen.findViewById(R.id.pdfRecyclerView)).getAdapter();
    }

    // Checks the page count, the index label and the first page's bitmap size in pixels.
    private static void assertPages(PdfPreviewActivity screen, int pages, int width, int height) {
        assertTrue(PdfFixtures.await(() -> adapter(screen) != null));
        RecyclerView list = screen.findViewById(R.id.pdfRecyclerView);
        assertEquals(pages, list.getAdapter().getItemCount());
        assertEquals("1/" + pages, text(screen, R.id.indexTv));
        // A RecyclerView creates its child views only on layout, so the list is measured and laid
        // out at 1080 by 1920 before child 0 is read.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // The first child must be a PhotoView holding a BitmapDrawable of the rendered page.
        BitmapDrawable page = (BitmapDrawable) ((PhotoView) list.getChildAt(0)).getDrawable();
        assertEquals(width, page.getBitmap().getWidth());
        assertEquals(height, page.getBitmap().getHeight());
    }

    private static String text(PdfPreviewActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private File write(String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The bytes each print job wrote to its print file, once that many jobs have finished. */
    private static List<byte[]> printed(int count) throws Exception {
        // Waits for exactly count recorded jobs, all finished, then requires that none failed. If
        // more jobs than count are recorded, it keeps waiting until the 20 s limit and fails.
        assertTrue(PdfFixtures.await(() -> ShadowPrintManager.jobs().size() == count
                && ShadowPrintManager.jobs().stream().allMatch(j -> j.finished)));
        List<byte[]> out = new ArrayList<>();
        for (ShadowPrintManager.Job job : ShadowPrintManager.jobs()) {
            assertNull(job.failure);
            out.add(Files.readAllBytes(job.file.toPath()));
        }
        return out;
    }

    private static void assertImage(PdfReader reader, int page, float w, float h, float x, float y) throws Exception {
        Rectangle size = reader.getPageSize(page);
        assertEquals(595, size.getWidth(), 0.5);
        assertEquals(842, size.getHeight(), 0.5);
        // Collects the transformation matrix of each image drawn on the page; the text callbacks
        // do nothing.
        List<Matrix> images = new ArrayList<>();
        new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
            public void beginTextBlock() { }
            public void renderText(TextRenderInfo info) { }
            public void endTextBlock() { }
            public void renderImage(ImageRenderInfo info) {
                images.add(info.getImageCTM());
            }
        });
        assertEquals(1, images.size());
        Matrix m = images.get(0);
        // I11 and I22 are the drawn width and height in points, and I31 and I32 the lower-left
        // corner, each checked to within half a point.
        assertEquals(w, m.get(Matrix.I11), 0.5);
        assertEquals(h, m.get(Matrix.I22), 0.5);
        assertEquals(x, m.get(Matrix.I31), 0.5);
        assertEquals(y, m.get(Matrix.I32), 0.5);
    }
}
