package cn.ralnevan.g13000341;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: the app as Robolectric runs it, with the game-server stand-in up. It
 * prints the app's log and draws the first screen into target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        // Set before start() so that the start's own log output is printed.
        ShadowLog.stream = System.out;
        start();
        System.out.println("Loaded: " + lastUrl());
        assertEquals(ENDPOINT, lastUrl());
        View screen = activity.getWindow().getDecorView();
        // At xhdpi (2x), the 360×640 dp qualifiers give a 720×1280 pixel screen. NATIVE graphics
        // mode is needed for draw to produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
