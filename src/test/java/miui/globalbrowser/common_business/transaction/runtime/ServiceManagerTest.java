/*
 * ServiceManager maps an interface to one implementation, which is found again by the class or by
 * its name. The registry is static, so tearDown unregisters Greeter after every test to keep one
 * test's service from showing up in the next.
 */
package miui.globalbrowser.common_business.transaction.runtime;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/** The app-wide service registry. */
public class ServiceManagerTest {
    interface Greeter {
        String greet();
    }

    @After
    public void tearDown() {
        ServiceManager.unregisterService(Greeter.class);
    }

    @Test
    public void registeredServiceIsFoundByItsInterface() {
        Greeter greeter = () -> "hi";
        ServiceManager.registerService(Greeter.class, greeter);

        assertSame(greeter, ServiceManager.getService(Greeter.class));
        // Lookup by the class's name string returns the same instance as lookup by the class.
        assertSame(greeter, ServiceManager.getService(Greeter.class.getName()));
    }

    @Test
    public void laterRegistrationReplacesAndUnregisterDrops() {
        ServiceManager.registerService(Greeter.class, () -> "one");
        Greeter second = () -> "two";
        // A second registration under the same interface replaces the first rather than failing.
        ServiceManager.registerService(Greeter.class, second);
        assertSame(second, ServiceManager.getService(Greeter.class));

        ServiceManager.unregisterService(Greeter.class);
        // After unregistering, the lookup yields null rather than an error.
        assertNull(ServiceManager.getService(Greeter.class));
    }
}
