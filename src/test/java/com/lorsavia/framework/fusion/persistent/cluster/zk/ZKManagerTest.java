/*
 * Runs ZKManager against an in-process ZooKeeper server that each test starts fresh and closes
 * afterwards. In one test three threads take a lock on one path nine times in all, and the test
 * checks that no two lock bodies overlap. Another checks that get and set on an absent node throw
 * NoNodeException. The last registers a route table listener for cluster c1 and checks that
 * changing the slots-and-masters node calls it on a thread other than ZooKeeper's event thread.
 */
package com.lorsavia.framework.fusion.persistent.cluster.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.curator.test.TestingServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.zookeeper.KeeperException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ZKManager against a real in-process ZooKeeper: threads of one manager locking one path, NoNodeException
 * reaching the caller, and route table notifications off ZooKeeper's event thread.
 */
public class ZKManagerTest {

    private TestingServer server;
    private ZKManager zk;

    @Before
    public void setUp() throws Exception {
        server = new TestingServer();
        zk = new ZKManager(server.getConnectString());
        zk.init();
    }

    @After
    public void tearDown() throws Exception {
        zk.destory();
        server.close();
    }

    @Test(timeout = 30000)
    public void threadsWaitingOnOnePathTakeTurns() throws Exception {
        final String lockPath = ZKPathUtil.clusterSyncPath("c1");
        // inside[0] counts current lock holders and inside[1] counts finished bodies; both are
        // plain ints, so only the lock keeps their updates from racing.
        final int[] inside = new int[2];
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        Thread[] threads = new Thread[3];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run() {
                    try {
                        for (int n = 0; n < 3; n++) {
                            zk.getLockEnv().run("c1", lockPath, new ZKLockProtectedTask() {
                                @Override
                                public Object execute(ZKLock lock, ZKManager z) throws Exception {
                                    // A second holder would mean the lock let two threads in at
                                    // once; the sleep widens that window.
                                    if (++inside[0] > 1) error.set(new AssertionError("two holders"));
                                    Thread.sleep(20);
                                    inside[0]--;
                                    return ++inside[1];
                                }
                            });
                        }
                    } catch (Throwable t) {
                        // Failures are handed to the main thread, because an exception thrown on a
                        // worker thread would not fail the test.
                        error.set(t);
                    }
                }
            };
            threads[i].start();
        }
        for (Thread t : threads) t.join();
        if (error.get() != null) throw new AssertionError(error.get());
        // Three threads run the body three times each.
        assertEquals(9, inside[1]);
    }

    @Test
    public void missingNodeReachesCallerOfGetAndSet() throws Exception {
        String path = ZKPathUtil.clientPath("absent", "x");
        try {
            zk.get(path);
            fail("get on a missing node");
        } catch (KeeperException.NoNodeException expected) {
        }
        try {
            zk.set(path, new byte[] {1});
            fail("set on a missing node");
        } catch (KeeperException.NoNodeException expected) {
        }
    }

    @Test
    public void listenerIsCalledOffEventThreadAfterSlotsAndMastersChange() throws Exception {
        final CountDownLatch called = new CountDownLatch(1);
        final AtomicReference<String> threadName = new AtomicReference<String>();
        zk.regListener(new ZKListener() {
            @Override
            public void routeTableChanged() {
                threadName.set(Thread.currentThread().getName());
                called.countDown();
            }
        }, "c1");

        zk.create(ZKPathUtil.perClusterPath("c1"));
        zk.create(ZKPathUtil.slotsAndMastersPath("c1"));
        zk.get(ZKPathUtil.slotsAndMastersPath("c1"));
        // Changing the node's data is the event the listener must see within ten seconds.
        zk.set(ZKPathUtil.slotsAndMastersPath("c1"), new byte[] {1, 2, 3});

        assertTrue("routeTableChanged not called", called.await(10, TimeUnit.SECONDS));
        // ZooKeeper's client names its callback thread with an EventThread suffix, and the
        // listener must run on some other thread.
        assertFalse(threadName.get().endsWith("EventThread"));
    }

}
