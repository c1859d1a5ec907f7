package com.ralmetro.standin;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.ralmetro.util.CurrencyConverter;
import com.ralmetro.util.acra.PostSender;
import com.ralmetro.util.cloud.drive.DriveService;
import com.ralmetro.util.cloud.drive.FileInfo;
import com.ralmetro.util.cloud.drive.OnFileTransferProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Runs the app's own Drive, currency and crash-report clients against the stand-in server and the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInServerTest {

    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start().pointProperties();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() { server.stop(); }

    @Test
    public void driveUploadThenDownload() throws Exception {
        SignInStandIn.signIn(context, server, "user@example.test");
        DriveService drive = DriveService.create("gdrive", context);
        drive.setOffset(2);
        byte[] data = new byte[1536 * 1024];
        new Random(8).nextBytes(data);
        File local = new File(context.getFilesDir(), "backup.db");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(data);
        }

        Transfer up = new Transfer();
        drive.startUpload(local.getPath(), "/Evermoney/backup-test.db", up);
        up.await();
        String id = server.idOf(server.idOf("root", "Evermoney"), "backup-test.db");
        assertArrayEquals(data, server.content(id));

        File back = new File(context.getFilesDir(), "restored.db");
        Transfer down = new Transfer();
        drive.startDownload(back.getPath(), "/Evermoney/backup-test.db", null, down); // local path first, as Storage.copy
        down.await();
        assertEquals(StandInServer.md5(data), StandInServer.md5(Files.readAllBytes(back.toPath())));
        assertEquals(StandInServer.md5(data), down.info.getId());
        String log = server.requestLog().toString();
        assertTrue(log, log.contains("POST /upload/drive/v2/files?uploadType=resumable"));
        assertTrue(log, log.contains("GET /download/" + id));
    }

    @Test
    public void currencyRate() throws Exception {
        server.setRate("EUR", 0.8);
        CurrencyConverter converter = new CurrencyConverter(context, 2);
        assertEquals(0.8f, converter.fetchRate("USD", "EUR"), 1e-6f);
        assertEquals(1.25f, converter.fetchRate("EUR", "USD"), 1e-6f);
        try {
            converter.fetchRate("USD", "XXX");
            fail("an unknown code gives a SOAP fault");
        } catch (Exception expected) {
        }
    }

    @Test
    public void crashReportReachesSink() {
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: test");
        new PostSender().send(report);
        assertEquals("java.lang.IllegalStateException: test", server.crashReports().get(0).get("STACK_TRACE"));
    }

    /** Waits for the transfer's onFileInfo (done) or onFailed. */
    class Transfer implements OnFileTransferProgressListener {
        final CountDownLatch latch = new CountDownLatch(1);
        FileInfo info;
        Exception error;

        void await() throws InterruptedException {
            assertTrue("transfer timed out: " + server.requestLog(), latch.await(30, TimeUnit.SECONDS));
            assertNull(String.valueOf(error), error);
            assertNotNull(info);
        }

        @Override
        public void onProgress(long total, long done) { }

        @Override
        public void onFileInfo(FileInfo fileInfo) {
            info = fileInfo;
            latch.countDown();
        }

        @Override
        public void onCompleted(String fromUri, String toUri) { }

        @Override
        public void onFailed(String fromUri, String toUri, Exception exception) {
            error = exception;
            latch.countDown();
        }
    }
}
