/*
 * Runs as a single JUnit test: the stub server starts first so the screen's loads have something
 * to answer them, then the chosen activity is built and set up, the main looper is idled for a
 * fixed time, and the decor view is drawn into a bitmap. The server is stopped in the finally
 * block, so a failure while building or drawing still frees its port.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.config.ApiConfig;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import server.StubServer;

/**
 * The module's start: runs the stub server on the port of the base URL setting, opens the
 * articles home (-Dscreen=articles, the launcher) or the chat window for a new chat
 * (-Dscreen=chat), and saves the screen to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        // Any value other than chat, including a missing property, opens the articles home.
        String screen = System.getProperty("screen", "articles");
        // Uses the base URL's own port rather than a free one, so the module's calls reach this
        // stub with the setting unchanged.
        StubServer server = new StubServer(URI.create(ApiConfig.getBaseUrl()).getPort(), "/help-data.json");
        try {
            Activity activity;
            if (screen.equals("chat")) {
                Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("chid", "temp_chid");
                activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
            } else {
                activity = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
            }
            // Idles for three seconds; waitFor with an always-true condition runs one idle pass of
            // the main looper and returns.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                StubRule.waitFor(() -> true);
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            // The decor view is fixed at 720 by 1280 pixels so it fills a bitmap of the same size.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
