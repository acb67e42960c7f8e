// Stand-in for the application server's commonj TimerManager (the commonj.timers interfaces come
// from geronimo-commonj_1.1_spec, which holds no implementation), which the stand-in SIP container
// gives its servlets in the servlet context attribute "TimerManager": the listeners' timers run on
// a thread of the manager's own. Only the members the telephony service calls are served: schedule
// after a delay, once or with a period, stop, and a timer's cancel and getPeriod.
package commonj.timers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.TimerTask;

public class TimerManagerImpl implements InvocationHandler {
    private final java.util.Timer m_thread = new java.util.Timer("TimerManager", true);

    /** A new, running manager. */
    public static TimerManager create() {
        return (TimerManager) Proxy.newProxyInstance(TimerManager.class.getClassLoader(),
                new Class<?>[] { TimerManager.class }, new TimerManagerImpl());
    }

    public Object invoke(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
        case "schedule":
            if (a[1] instanceof Long) {
                Task t = new Task((TimerListener) a[0], a.length > 2 ? (Long) a[2] : 0);
                if (t.period > 0) {
                    m_thread.schedule(t, (Long) a[1], t.period);
                } else {
                    m_thread.schedule(t, (Long) a[1]);
                }
                return t;
            }
            // In this stub, a schedule by Date reaches the UnsupportedOperationException below,
            // unlike the commonj TimerManager, which runs it at that date.
            break;
        case "stop":
            m_thread.cancel();
            return null;
        case "toString": return "TimerManager";
        case "hashCode":
            return System.identityHashCode(proxy);
        case "equals": return proxy == a[0];
        }
        throw new UnsupportedOperationException(m.toString());
    }

    /** A timer: each expiry goes to its listener. */
    static class Task extends TimerTask implements Timer {
        final TimerListener listener;
        final long period;

        Task(TimerListener listener, long period) {
            this.listener = listener;
            this.period = period;
        }

        public void run() {
            listener.timerExpired(this);
        }

        public long getPeriod() {
            return period;
        }

        public long getScheduledExecutionTime() {
            return scheduledExecutionTime();
        }

        public TimerListener getTimerListener() {
            return listener;
        }
    }
}
