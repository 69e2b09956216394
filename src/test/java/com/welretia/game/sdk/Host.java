/*
 * Test helpers that stand in for a game hosting the SDK under Robolectric: they build activities,
 * fetch dialogs and their views, start the service the SDK requested, and wait for asynchronous
 * results. Every wait goes through until, which drains the main looper between checks, so
 * callbacks the SDK posts to the main thread run while a test blocks; Heard records listener calls
 * in a thread-safe queue that next reads in order.
 */
package com.welretia.game.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welretia.game.sdk.services.DownloadService;

import com.welretia.sdk.OnAdsInitListener;
import com.welretia.sdk.OnTuInitListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** What a game brings around the SDK under Robolectric: its activity, a listener and a wait. */
final class Host {
    private Host() {
    }

    static Activity activity() {
        // setup() takes the activity through create, start and resume, so each call gives a new,
        // visible activity.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The next dialog shown after the given one. */
    static Dialog dialogAfter(Dialog before) throws InterruptedException {
        // Compares by identity, so passing null waits for the first dialog of all; a dialog shown
        // and replaced between two checks is never seen.
        until(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /** The view that the SDK put in a dialog. */
    static View content(Dialog dialog) {
        // Child 0 of the content frame is the view the dialog was given as content; a frame with
        // no child gives null.
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the service that the SDK asked for, as Android would. */
    static void runStartedService(Application app) {
        // Takes the oldest recorded start request off the queue, so each call consumes one; the
        // service is then created and given start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    /** Runs the main thread's posts until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs only tasks already due; work finished on background threads posts later, hence
            // the loop and the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Keeps what the SDK told a listener, in order. */
    static final class Heard implements OnAdsInitListener, OnTuInitListener {
        /**
         * Callbacks may arrive on threads other than the test's, hence a concurrent queue.
         */
        private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

        @Override
        public void onChange() {
            heard.add("onChange");
        }

        @Override
        public void onContinuity() {
            heard.add("onContinuity");
        }

        @Override
        public void onSucceed() {
            heard.add("onSucceed");
        }

        @Override
        public void onFailed(String error) {
            // An empty error is kept as "onFailed " with a trailing space, which tests match
            // literally.
            heard.add("onFailed " + error);
        }

        /** The next thing heard, with the main thread's posts run meanwhile. */
        String next() throws InterruptedException {
            until(() -> !heard.isEmpty());
            // Removes the oldest entry, so an answer left unread by one step is what the next step
            // gets.
            return heard.poll();
        }
    }
}
