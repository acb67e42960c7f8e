package com.pelrara.sametime.core.comparch;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Loads components into a session by class name, starts and stops them, and enforces unique names
 * for sessions and components.
 */
public class STSessionTest {

    /** A component as the toolkit's components are written: it registers itself under its name. */
    public static class CounterComp extends STComp {
        /**
         * The latches are static because the session builds the component from its class name, so
         * nothing can be passed in. Each test must reset them before loading.
         */
        static CountDownLatch started;
        static CountDownLatch stopped;

        public CounterComp(STSession session) throws DuplicateObjectException {
            super("STSessionTest.CounterComp", session);
            // Registering under getName() is what lets getCompApi find the component. A second
            // instance under that name makes loadComponents throw ComponentInstantiationException.
            session.registerComponent(getName(), this);
        }

        protected void start() {
            started.countDown();
        }

        protected void stop() {
            stopped.countDown();
        }
    }

    @Test
    public void loadsStartsAndStopsComponentsByClassName() throws Exception {
        CounterComp.started = new CountDownLatch(1);
        CounterComp.stopped = new CountDownLatch(1);
        STSession session = new STSession("STSessionTest.session");
        try {
            session.loadComponents(new String[] { CounterComp.class.getName() });
            STCompApi comp = session.getCompApi("STSessionTest.CounterComp");
            assertTrue(comp instanceof CounterComp);

            session.start();
            // The start event may arrive on another thread, so the test waits on the latch instead
            // of checking right after start().
            assertTrue("component did not see the start event",
                       CounterComp.started.await(5, TimeUnit.SECONDS));

            session.stop();
            assertTrue("component did not see the stop event",
                       CounterComp.stopped.await(5, TimeUnit.SECONDS));
        } finally {
            // Session names stay taken until unloadSession, as nameInUseIsRefused shows, so every
            // test unloads in finally.
            session.unloadSession();
        }
    }

    @Test
    public void nameInUseIsRefused() throws Exception {
        STSession first = new STSession("STSessionTest.taken");
        try {
            // While the first session is loaded, the same name must throw
            // DuplicateObjectException.
            new STSession("STSessionTest.taken");
            fail("a second session under a name in use was accepted");
        } catch (DuplicateObjectException expected) {
        } finally {
            first.unloadSession();
        }
        // Once unloaded, the name is free again.
        new STSession("STSessionTest.taken").unloadSession();
    }

    @Test
    public void componentLoadedTwiceFailsTheLoad() throws Exception {
        STSession session = new STSession("STSessionTest.twice");
        try {
            session.loadComponents(new String[] { CounterComp.class.getName() });
            STCompApi first = session.getCompApi("STSessionTest.CounterComp");
            try {
                session.loadComponents(new String[] { CounterComp.class.getName() });
                fail("a second component under a registered name was accepted");
            } catch (ComponentInstantiationException expected) {
            }
            // The failed second load leaves the first component registered and reachable.
            assertSame(first, session.getCompApi("STSessionTest.CounterComp"));
        } finally {
            session.unloadSession();
        }
    }
}
