/*
 * Registers Recorder observers under the Listener interface with the static ObserverManager and
 * calls them through the proxy that getCallBackInterface returns. Because the registry outlives
 * each test, the first test unregisters both observers before it ends and then expects an empty
 * list. The second registers an observer it keeps no reference to and runs the garbage collector
 * until the weakly held entry goes.
 */
package miui.globalbrowser.common_business.transaction.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Observers told through ObserverManager's proxy, held weakly. */
public class ObserverManagerTest {
    interface Listener {
        boolean onEvent(String what);
    }

    static class Recorder implements Listener {
        final List<String> events = new ArrayList<>();

        @Override
        public boolean onEvent(String what) {
            events.add(what);
            // Returns true, yet the proxy call in the first test still yields false.
            return true;
        }
    }

    @Test
    public void everyRegisteredObserverIsToldThroughTheProxy() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        ObserverManager.register(Listener.class, first);
        ObserverManager.register(Listener.class, second);

        // The proxy returns the type's default, not an observer's answer.
        assertFalse(ObserverManager.getCallBackInterface(Listener.class).onEvent("a"));
        ObserverManager.unregister(Listener.class, first);
        ObserverManager.getCallBackInterface(Listener.class).onEvent("b");

        assertEquals(List.of("a"), first.events);
        assertEquals(List.of("a", "b"), second.events);
        // The one-argument form removes second without being told the interface.
        ObserverManager.unregister(second);
        assertTrue(ObserverManager.getObserverList(Listener.class).isEmpty());
    }

    @Test
    public void collectedObserverIsDropped() throws Exception {
        ObserverManager.register(Listener.class, new Recorder());
        // Up to 50 rounds 20 ms apart, about one second in all, stopping as soon as the list is
        // empty.
        for (int i = 0; i < 50 && !ObserverManager.getObserverList(Listener.class).isEmpty(); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertTrue(ObserverManager.getObserverList(Listener.class).isEmpty());
    }
}
