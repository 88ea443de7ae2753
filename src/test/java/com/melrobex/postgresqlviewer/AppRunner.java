package com.melrobex.postgresqlviewer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric, its host here, with one example connection to the local
 * PostgreSQL server, and saves a picture of the main screen to target/main-screen.png. Run it
 * with: mvn test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void start() throws Exception {
        String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
        Files.write(Paths.get(dataDir, "url.json"), ("{\"url\":[{\"host\":\"127.0.0.1\",\"port\":5432,\"database\":\"viewer_test\","
                + "\"user\":\"viewer\",\"password\":\"viewer\",\"ssh\":0,\"ssh_host\":\"\",\"ssh_port\":22,\"ssh_user\":\"\","
                + "\"ssh_password\":\"\",\"alias\":\"Local PostgreSQL\",\"id\":0}]}").getBytes());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
