package com.peltero.samuelig23.swginverter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.InverterStandIn;

/**
 * Runs the stand-in inverter (stubs/) on a free loopback port for one test and points TcpClient at
 * it. After the test it closes every link and waits until no ConnectTask is left, since AsyncTask
 * runs the ConnectTasks of all tests one after another.
 */
public class StandInRule extends ExternalResource {
    InverterStandIn inverter;

    /** Starts the stand-in with key=value settings (see stubs/InverterStandIn.java). */
    InverterStandIn start(String... settings) throws Exception {
        inverter = InverterStandIn.start(0, settings);
        System.setProperty("swg.port", String.valueOf(inverter.getPort()));
        return inverter;
    }

    /** Lets the main looper run, as a device would, until done holds; fails after 10 s. */
    static void waitFor(String what, Condition done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the main looper run, as a device would, for millis. */
    static void run(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Holds AsyncTask's executor: a ConnectTask queued now starts only after countDown(). */
    static CountDownLatch holdConnectTasks() {
        final CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    /** Fails unless every ConnectTask has ended within seconds. */
    static void assertNoConnectTask(long seconds) throws InterruptedException {
        final CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                drained.countDown();
            }
        });
        if (!drained.await(seconds, TimeUnit.SECONDS)) {
            throw new AssertionError("a ConnectTask still runs");
        }
    }

    @Override
    protected void after() {
        try {
            if (inverter != null) {
                inverter.close();
            }
            assertNoConnectTask(10);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
