/*
 * The start command (README): boots the app in AppHost and plays the calls file named by the
 * system property "calls", printing one JSON line for each resolve, reject, callback and event.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class JsHost {

    @Test
    public void play() throws Exception {
        AppHost host = new AppHost(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            host.play(line);
        }
        host.sleep(200);
    }
}
