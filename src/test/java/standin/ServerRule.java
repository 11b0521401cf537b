package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

/** Test helper: a local stand-in server on a free port for one test (sets standin.port). */
public class ServerRule extends ExternalResource {
    private StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.startOnFreePort();
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("standin.port");
    }

    public StandInServer server() {
        return server;
    }

    /** Idles the main looper until the condition holds (fails after 15 s, time for a loaded machine). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
