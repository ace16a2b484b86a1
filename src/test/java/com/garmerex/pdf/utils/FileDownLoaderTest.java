/*
 * Runs PdfDownLoader against the test server with a listener that records events and progress,
 * then checks the written file, the Range requests seen and the error cases. Each test uses a 2.5
 * MB random file. download() starts a download, waits for the first event, and turns a completion
 * into its file or an error into null.
 */
package com.garmerex.pdf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmerex.pdf.PdfFixtures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The PDF downloads: parts by Range when the server honours it, one stream when not, errors. */
@RunWith(RobolectricTestRunner.class)
public class FileDownLoaderTest {
    private PdfFixtures web;
    /**
     * Completed paths, or the error and cancel markers, in the order the listener received them.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        web = new PdfFixtures();
        // Seed 3 makes the content the same on every run, and this size is split into parts by the
        // downloader.
        byte[] big = new byte[2_500_000];
        new Random(3).nextBytes(big);
        web.files.put("big.bin", big);
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void rangeServerIsFetchedInPartsAndMerged() throws Exception {
        File file = download(web.url("/range/big.bin"));
        assertArrayEquals(web.files.get("big.bin"), Files.readAllBytes(file.toPath()));
        // a 101-byte probe, then 2.5 MB in three contiguous parts, the last to the final byte
        List<String> parts = new ArrayList<>(web.ranges.subList(1, web.ranges.size()));
        parts.sort(null);
        assertEquals("bytes=0-100", web.ranges.get(0));
        // 2,500,000 / 3 rounds down to 833,333 bytes a part. The cuts fall at 833333 and 1666666,
        // and the last part takes the extra byte, for 833,334 bytes.
        assertEquals(Arrays.asList("bytes=0-833332", "bytes=1666666-2499999", "bytes=833333-1666665"), parts);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // No -tmp part files are left next to the merged file.
        assertEquals(0, new File(file.getParent()).list((d, n) -> n.contains("-tmp")).length);
    }

    @Test
    public void serverWithoutRangesGivesTheWholeFileInOneStream() throws Exception {
        File file = download(web.url("/plain/big.bin"));
        assertArrayEquals(web.files.get("big.bin"), Files.readAllBytes(file.toPath()));
        // /plain/ records no ranges, and the single stream still gives matching bytes.
        assertTrue(web.ranges.isEmpty());
    }

    @Test
    public void missingFileIsAnError() throws Exception {
        // The server's 404 yields one error and no completion or cancel.
        assertEquals(null, download(web.url("/range/none.pdf")));
        assertEquals(Arrays.asList("error"), events);
    }

    @Test
    public void stalledPartsTimeOutAsAnError() throws Exception {
        web.stall = true;
        // The probe is answered but the parts send nothing, so the download has to end in an error
        // within the 20 s wait.
        assertEquals(null, download(web.url("/range/big.bin")));
        assertEquals(Arrays.asList("error"), events);
    }

    private File download(String url) {
        new PdfDownLoader(RuntimeEnvironment.getApplication(), url, new FileDownLoader.OnDownLoadListener() {
            @Override
            public void onComplete(String filePath) {
                events.add(filePath);
            }

            @Override
            public void onLoading(int percent) {
                progress.add(percent);
            }

            @Override
            public void onError() {
                events.add("error");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        }).startDownLoad();
        PdfFixtures.await(() -> !events.isEmpty());
        // If no event arrived in time, get(0) throws and the test fails there.
        return events.get(0).equals("error") ? null : new File(events.get(0));
    }
}
