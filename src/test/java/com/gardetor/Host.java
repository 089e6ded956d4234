package com.gardetor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import api.ApiStandIn;

import org.junit.rules.ExternalResource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * What the host does for the tests and the start example: around each test the API stand-in runs
 * with stubs/test/api/projects.json and api.url points at it; await runs the main thread.
 */
public final class Host extends ExternalResource {
    public ApiStandIn api;

    @Override
    protected void before() throws Exception {
        // Read relative to the working directory; it is started fresh for each test.
        api = ApiStandIn.start(new String(Files.readAllBytes(Paths.get("stubs/test/api/projects.json"))));
        // Code under test takes the API base URL from this property.
        System.setProperty("api.url", api.url());
    }

    @Override
    protected void after() {
        // ExternalResource runs this after failing tests too.
        api.stop();
    }

    /** Runs the main thread until done holds, while background work finishes; 10 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give 10 s. idle runs queued main-thread tasks, and the sleep lets
        // background requests progress.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
