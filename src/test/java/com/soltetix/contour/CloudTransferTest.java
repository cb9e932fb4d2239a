/*
 * Runs the app's upload, download and partner network tasks against a local CloudServer over
 * HTTPS. For each test, the LocalCloud rule uses keytool to make an EC key pair in a temporary
 * PKCS12 file and starts the server with it. The same certificate becomes the only trust anchor of
 * HttpsURLConnection's default socket factory. After the test, the previous factory is put back
 * and the files are deleted. Each test launches the main screen first, because the tasks take the
 * activity. finish waits for a task's background result, then runs the main looper so its
 * completion code has run before any assertion.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.partner.HealthDataRegistry;
import app.partner.PartnerRequestHandler;
import app.partner.network.ImagesDownloadTask;
import app.partner.network.PartnerNetworkUtility;
import app.partner.network.UploadLogFileTask;
import app.util.AppLogger;
import cloud.CloudServer;
import middleware.PartnerLink;

/**
 * The cloud tasks against the cloud stand-in, over TLS with a certificate this test makes and trusts.
 * The JDK's TLS serves both ends (Conscrypt as first provider breaks its EC setup).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudTransferTest {

    @Rule
    public final LocalCloud cloud = new LocalCloud();
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppStartTest.launch();
    }

    /** The cloud stand-in for one test; HTTPS connections trust it during the test and the system's TLS after it. */
    static class LocalCloud extends ExternalResource {
        CloudServer server;
        private File keys;
        /**
         * The default factory in place before the test. after() restores it, so later tests do not
         * trust only this test's certificate.
         */
        private SSLSocketFactory systemTls;

        @Override
        protected void before() throws Exception {
            // A fresh temporary directory holds the keystore, so after() can delete the file and
            // then its now-empty directory.
            keys = new File(Files.createTempDirectory("cloud").toFile(), "cloud.p12");
            systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
            server = startServer(keys);
        }

        @Override
        protected void after() {
            // The server is closed before the old TLS factory is restored and the key file
            // removed.
            server.close();
            HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
            keys.delete();
            keys.getParentFile().delete();
        }
    }

    /** Starts the cloud stand-in with a certificate kept in keys, trusted by HTTPS connections from now on. */
    private static CloudServer startServer(File keys) throws Exception {
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "cloud", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "standin")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A non-zero exit code means no usable keystore was written, so the test fails here rather
        // than when the store is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "standin".toCharArray());
        }
        // The server side presents the key pair from the store.
        KeyManagerFactory serverKeys = KeyManagerFactory.getInstance("SunX509");
        serverKeys.init(store, "standin".toCharArray());
        // The JDK's own SunJSSE provider is named for both ends, in line with the ConscryptMode
        // setting on the class.
        SSLContext serverTls = SSLContext.getInstance("TLS", "SunJSSE");
        serverTls.init(serverKeys.getKeyManagers(), null, null);
        TrustManagerFactory trusted = TrustManagerFactory.getInstance("PKIX");
        trusted.init(store);
        SSLContext clientTls = SSLContext.getInstance("TLS", "SunJSSE");
        // The client context has no key managers and trusts only the certificates in store, which
        // is just the generated one.
        clientTls.init(null, trusted.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        return new CloudServer(serverTls);
    }

    /**
     * get throws TimeoutException after 30 seconds. idle() then runs what the task posted to the
     * main thread, such as onPostExecute and its callbacks.
     */
    private static <T> T finish(AsyncTask<String, ?, T> task) throws Exception {
        T result = task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void uploadOfPartnerResultFileReachesServerWithItsBytes() throws Exception {
        new PartnerRequestHandler(activity);
        String records = "{\"Glucose\":[{\"value\":\"120.0\",\"unit\":\"mg/dL\"}]}";
        HealthDataRegistry.fileStore.writeFile("SamsungHealthGlucose_0.json", records);
        // The true flag and an empty name list. The test expects the partner file written above to
        // be uploaded byte for byte and its records cleared from the registry.
        finish(new UploadLogFileTask(activity, true).execute(cloud.server.url("upload"), "", "token", "user", "[]"));
        assertArrayEquals(records.getBytes(StandardCharsets.UTF_8), cloud.server.file("SamsungHealthGlucose_0.json"));
        assertTrue(HealthDataRegistry.registry.listRecordNames("SamsungHealth").isEmpty());
        assertEquals(2, PartnerLink.appMonitoringStatus());
    }

    @Test
    public void errorLogLineIsKeptInTheDataFolderAndUploaded() throws Exception {
        // The file name includes today's date as dd-MM-yyyy and must match the name the logger
        // writes in the app's data folder.
        String name = "BleErrorLog_0_0_" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".log";
        File log = new File(activity.getDataDir(), name);
        AppLogger.logErrorToFile(activity, "bond failed");
        // The log may be written on another thread, so this polls for up to 500 × 10 ms, about 5
        // seconds, until the file has content.
        for (int i = 0; i < 500 && log.length() == 0; i++) {
            Thread.sleep(10);
        }
        // Here the flag is false and the name list holds just this log file.
        finish(new UploadLogFileTask(activity, false).execute(cloud.server.url("upload"), "", "token", "user", "[\"" + name + "\"]"));
        // The logged line must end with ": bond failed" followed by CRLF.
        assertTrue(new String(cloud.server.file(name), StandardCharsets.UTF_8).endsWith(": bond failed\r\n"));
    }

    @Test
    public void downloadWritesServedImageIntoPhotoFolder() throws Exception {
        byte[] image = new byte[2048];
        // The seed 1 makes the 2048 bytes the same on every run.
        new Random(1).nextBytes(image);
        cloud.server.put("meal.jpg", image);
        String[] result = new String[1];
        finish(new ImagesDownloadTask(activity, "user", r -> result[0] = r).execute(cloud.server.url("images/meal.jpg"), "token", "meal.jpg"));
        // The callback receives a JSON object listing the names of the downloaded images.
        assertEquals("{\"Images\":[\"meal.jpg\"]}", result[0]);
        assertArrayEquals(image, Files.readAllBytes(new File(DataManager.getInstance().getPhotoDir(), "meal.jpg").toPath()));
    }

    @Test
    public void partnerCallAnswersMainActivity() throws Exception {
        // The answer is matched by the pair 7, 1. It arrives through the main looper, so the loop
        // below idles the looper and sleeps, for up to 1000 × 10 ms.
        new PartnerNetworkUtility(activity).callPartnerNetwork(7, 1, cloud.server.url("token"), "code=abc", "POST", "application/x-www-form-urlencoded");
        for (int i = 0; i < 1000 && PartnerLink.partnerResponse(7, 1) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("{\"uploaded\":\"token\"}\n", PartnerLink.partnerResponse(7, 1));
        // The server records the POST body under the request path, so this checks the form body
        // was sent unchanged.
        assertArrayEquals("code=abc".getBytes(StandardCharsets.UTF_8), cloud.server.file("token"));
    }
}
