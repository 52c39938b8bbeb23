package ru.alnetia.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import ru.alnetia.express.host.Shell;

/** The start: MainActivity as Android launches it. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsWithThePluginsTheShellAndDarkBars() throws IOException {
        Shell shell = Shell.start();
        for (String plugin : new String[] {"AlnetiaRecorder", "AlnetiaExport", "AlnetiaTelegram"}) {
            assertNotNull(plugin, shell.activity.getBridge().getPlugin(plugin));
            System.out.println("Plugin registered: " + plugin);
        }
        String url = shadowOf(shell.webView).getLastLoadedUrl();
        System.out.println("WebView loads " + url + " (assets/public/index.html)");
        assertEquals("https://localhost", url);
        // Opening the asset throws IOException when public/index.html is not packaged, which fails
        // the test.
        shell.activity.getAssets().open("public/index.html").close();

        int dark = Color.rgb(12, 14, 16);
        Window window = shell.activity.getWindow();
        assertEquals(dark, window.getStatusBarColor());
        assertEquals(dark, window.getNavigationBarColor());
        // The decor view's background is cast to ColorDrawable, so any other drawable fails the
        // test with a ClassCastException.
        assertEquals(dark, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        shell.close();
    }
}
