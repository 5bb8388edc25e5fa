/*
 * Runs the app from its launcher intent as a phone would, for at most 10 screens. Each screen is
 * launched, played until it starts the next one, then printed and drawn after play, so both show
 * the screen as the prompts and taps left it. The walk stops early when play returns null.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/**
 * The start: runs the app in Robolectric as a phone would. AppMain comes from the manifest, the phone's
 * providers are put in place (with the messages of -Dmessages=FILE), and the launcher screen starts; each
 * screen reached is printed with its texts and drawn to target/start/NN_Screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.install();
        String messages = System.getProperty("messages", "");
        // Without -Dmessages the property is empty and no messages are seeded, so message screens
        // start empty.
        if (!messages.isEmpty()) {
            Phone.seed(new File(messages));
        }
        File out = new File("target/start");
        out.mkdirs();
        // A package with no launcher activity gives null here, and the loop then does not run at
        // all.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; next != null && n <= 10; n++) {
            Activity screen = Phone.launch(next);
            next = Phone.play(screen);
            String name = screen.getClass().getSimpleName();
            System.out.println("== " + n + " " + name + ": " + String.join(" | ", Phone.texts(screen.getWindow().getDecorView(), new ArrayList<>())));
            // The number is zero-padded to two digits, so screen 3 on Home_Activity is saved as
            // 03_Home_Activity.png.
            Phone.png(screen, new File(out, String.format("%02d_%s.png", n, name)));
        }
    }
}
