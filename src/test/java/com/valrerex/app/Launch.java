package com.valrerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric: `mvn test -Dtest=Launch`, or with `-Dfile=path` for a file that
 * another app opens with it. Prints the toasts and the home list, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test public void start() throws Exception {
        String path = System.getProperty("file", "");
        Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!path.isEmpty()) it = new Intent(Intent.ACTION_VIEW, Harness.uri(new File(path).getAbsoluteFile()));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        long quiet = System.currentTimeMillis() + 1500;
        Harness.until(() -> (path.isEmpty() || ShadowToast.shownToastCount() > 0) && System.currentTimeMillis() > quiet);
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
        System.out.println(((TextView) a.findViewById(R.id.sub)).getText());
        ListView list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Deck d = (Deck) list.getItemAtPosition(i);
            System.out.println("  " + d.name + "  " + d.slides.size() + " 页 · " + d.uploader + " · " + d.date);
        }
        Bitmap b = Harness.shot(a.getWindow().getDecorView());
        File out = new File("target/screen.png");
        FileOutputStream fo = new FileOutputStream(out);
        b.compress(Bitmap.CompressFormat.PNG, 100, fo); fo.close();
        System.out.println("screen: " + out.getAbsolutePath());
    }
}
