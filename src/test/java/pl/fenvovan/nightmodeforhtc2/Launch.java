/*
 * Starts MainActivity through its whole life up to visible under Robolectric with native graphics,
 * draws its window's decor view into a bitmap of the same size and saves it as a PNG. The file's
 * absolute path is printed so the picture can be found.
 */
package pl.fenvovan.nightmodeforhtc2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pl.fenvovan.nightmodeforhtc2.activity.MainActivity;

/** The app's start: launches MainActivity as a tap on its icon does; writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // setup() runs the activity until it is visible, so the decor is attached and measured
        // before its size is read; a zero width or height would make createBitmap throw.
        View decor = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(new File("target/screen.png").getAbsolutePath());
    }
}
