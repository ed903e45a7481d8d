/*
 * Checks the thread pools and looper that BrowserExecutorManager hands out. Long-running work runs
 * on the named long-time pool and returns its result through a Future. IO tasks run one at a time
 * in the order they were posted. The long-time looper processes posted messages and is the same
 * looper on every call. Every wait is capped at five seconds, so a stuck pool fails the test
 * instead of hanging it.
 */
package miui.globalbrowser.common.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserExecutorManagerTest {

    @Test
    public void workRunsOnThePoolAndItsResultIsDelivered() throws Exception {
        Future<String> result = BrowserExecutorManager.postForLongTimeTasks(() -> Thread.currentThread().getName());
        // The thread-name prefix identifies threads of the long-time pool.
        assertTrue(result.get(5, TimeUnit.SECONDS).startsWith("LongTimeTask-pool-thread-"));
    }

    @Test
    public void ioTasksRunOneAfterAnotherInOrder() throws Exception {
        // A copy-on-write list, because entries are added on pool threads while the test thread
        // reads them afterwards.
        List<Integer> seen = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            final int n = i;
            BrowserExecutorManager.postForIoTasks(() -> {
                seen.add(n);
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The exact order 0 to 19 holds only if the IO tasks ran one after another in the order
        // submitted. Concurrent runs could interleave them.
        for (int i = 0; i < 20; i++) assertEquals(i, (int) seen.get(i));
    }

    @Test
    public void longTimeLooperRunsPostedWork() throws Exception {
        Looper looper = BrowserExecutorManager.getLooperForRunLongTime();
        CountDownLatch ran = new CountDownLatch(1);
        new Handler(looper).post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // A second call returns the same looper rather than starting a new one.
        assertEquals(looper, BrowserExecutorManager.getLooperForRunLongTime());
    }
}
