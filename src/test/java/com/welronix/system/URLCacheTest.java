package com.welronix.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;

import android.app.Instrumentation;
import android.os.SystemClock;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLCacheTest {
    @Before
    public void setUp() {
        // One app instance per process: the first one made is the program's.
        if (ConcreteApplication.getConcreteApplication() == null) {
            Robolectric.buildActivity(MainApplication.class);
        }
    }

    /** Caches a local file, as a file URL, and waits until the cache reports it done. */
    private URL cacheLocalFile(String contents) throws Exception {
        File source = File.createTempFile("lane", ".txt");
        Files.write(source.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        URL url = source.toURI().toURL();
        CountDownLatch done = new CountDownLatch(1);
        URLCache.getSharedCache().addURLToCache(url, done::countDown);
        assertTrue("the download never finished", done.await(10, TimeUnit.SECONDS));
        return url;
    }

    @Test
    public void aLocalFileIsCached() throws Exception {
        URL url = cacheLocalFile("strike");

        assertArrayEquals("strike".getBytes(StandardCharsets.UTF_8), URLCache.getSharedCache().getCachedDataForURL(new URL[] {url}, false));
    }

    @Test
    public void anItemUnreadForAnHourIsKeptWhenTheAppStops() throws Exception {
        URL url = cacheLocalFile("spare");

        // The device's clock shows an hour past the real time, then the app stops.
        SystemClock.setCurrentTimeMillis(Instant.now().plus(Duration.ofHours(1)).toEpochMilli());
        new Instrumentation().callActivityOnStop(MainApplication.getMainApplication());

        assertTrue(URLCache.getSharedCache().cachedDataExistsForURL(new URL[] {url}));
    }
}
