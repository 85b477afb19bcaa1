package g7;

import static org.junit.Assert.assertSame;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ThreadRandomTest {

    /** d() hands each thread the random of that thread. */
    @Test
    public void givesTheCallingThreadsRandom() throws Exception {
        final AtomicReference<Object> fromWorker = new AtomicReference<>();
        final AtomicReference<Object> workerOwn = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                fromWorker.set(new a_2().d());
                workerOwn.set(ThreadLocalRandom.current());
            }
        });
        worker.start();
        worker.join();

        assertSame(ThreadLocalRandom.current(), new a_2().d());
        assertSame(workerOwn.get(), fromWorker.get());
    }
}
