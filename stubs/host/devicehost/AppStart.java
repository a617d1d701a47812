package devicehost;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalverio.mp3cutterjoiner.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, where Robolectric is the device: launches MainActivity as the
 * launcher does, puts the audio files of -Dstart.files (comma separated) into the device's Music
 * folder and media store, answers the storage request with Allow, and shows the screen.
 * mvn -B -q test -Dtest=AppStart -Dtests.quiet=false -Dstart.files=a.mp3,b.mp3
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.setUp();
        for (String name : System.getProperty("start.files", "").split(",")) {
            if (!name.trim().isEmpty()) {
                Device.copyToMusic(new File(name.trim()));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.grantStorage(RuntimeEnvironment.getApplication());
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Screen.show(activity, new File("target/start/main.png"));
    }
}
