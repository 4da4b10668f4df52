package br.com.renrabex.taxifonecliente;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server, and running the app's main looper in step with real time. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void startStandins() {
        standin.StandinServer.start();
    }

    /** Lets the app run (main looper and background work) until the condition holds; false when the time ran out. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Holds the app's background queue (AsyncTask's serial executor) while the user acts, then lets the requests made
     * meanwhile be answered on the main thread: an answer that comes after the user has, say, left the screen.
     */
    public static void answerAfter(Runnable user) {
        CountDownLatch acted = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                acted.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        user.run();
        acted.countDown();
        CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.execute(answered::countDown);
        try {
            assertTrue("the held requests were answered", answered.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run until it starts an activity, and answers its intent (null when none came in time). */
    public static Intent nextStartedActivity(long timeoutMillis) {
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMillis);
        return started[0];
    }

    /**
     * Hands the request a handler and lets the app run until the handler has the answer: the response, or the
     * failure message when the call failed (null when none came in time).
     */
    public static Object answer(Consumer<OriginalServiceResultHandler> request, long timeoutMillis) {
        final Object[] answer = new Object[1];
        request.accept(new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(String message) {
                answer[0] = message;
            }
        });
        runUntil(() -> answer[0] != null, timeoutMillis);
        return answer[0];
    }

    /** As answer, but the test fails when no answer came in time. */
    public static Object requiredAnswer(Consumer<OriginalServiceResultHandler> request, long timeoutMillis) {
        Object answer = answer(request, timeoutMillis);
        assertNotNull("the client answered", answer);
        return answer;
    }
}
