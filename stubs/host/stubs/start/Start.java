// The start (README): the stand-in server on a venue file, then the app on its host, Robolectric,
// as a device starts it; writes a screenshot to target/start.png and the visible texts to stdout.
// Run: mvn test -Dtest=Start [-Dconnect.venue=stubs/venue.json] [-Dstart.seconds=5]
package stubs.start;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.connect.ConnectServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ConnectServer server = ConnectServer.fromSettings();
        try {
            Host host = new Host().providers().service().launch(null)
                    .run(1000L * Integer.getInteger("start.seconds", 5));
            File png = host.screenshot(new File(System.getProperty("start.screenshot", "target/start.png")));
            System.out.println("== The screen (" + png + "):");
            host.texts().forEach(System.out::println);
        } finally {
            server.stop();
        }
    }
}
