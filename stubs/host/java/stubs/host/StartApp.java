// The program's start here: both host stand-ins on 127.0.0.1, then the app under Robolectric as
// Android starts it (the manifest's Application, then the launcher activity), with the app's own
// settings pointed at the stand-ins. It saves a PNG of each screen it shows (target/screens) and
// prints the screen's texts. Run by `bash stubs/start`; it is not a test.
package stubs.host;

import com.core.net.NetConfig;
import com.core.net.connection.TcpConnection;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.FirstPageActivity;
import com.velvinix.activity.LoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final File SCREENS = new File("target/screens");

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        // The user of this phone signed in before and chose to stay signed in.
        AppRun.rememberUser("demo@example.com", "demo1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    @Test
    public void start() throws Exception {
        FirstPageActivity first = AppRun.launch();
        show(first, "1-launcher");
        LoginActivity login = AppRun.next(first, LoginActivity.class);
        show(login, "2-login");
        DevListMainFragmentActivity main = AppRun.next(login, DevListMainFragmentActivity.class);
        AppRun.waitFor(() -> NetConfig.getConfig().onlineState == NetConfig.OnlineState.ONLINE);
        show(main, "3-main");
        System.out.println("[start] TCP link to " + NetConfig.getConfig().ip + ":" + NetConfig.getConfig().ipPort
                + " " + TcpConnection.state + ", app " + NetConfig.getConfig().onlineState);
    }

    private static void show(android.app.Activity activity, String name) throws Exception {
        File png = new File(SCREENS, name + ".png");
        String texts = AppRun.screenshot(activity, png);
        System.out.println("[start] " + activity.getClass().getSimpleName() + " -> " + png + "\n" + texts);
    }
}
