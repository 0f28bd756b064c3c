package bz.mochilab.mochibot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches MainActivity on the Robolectric phone, pairs it with the
 * connector stand-in (and the vendor stand-in for the skills catalogue), sends one message and writes a PNG of each page to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w400dp-h800dp")
public class StartApp extends AppTest {
    @Test public void run() throws Exception {
        vendor.Vendor stand = vendor.Vendor.start(443);
        try { show(); } finally { stand.close(); }
    }

    private void show() throws Exception {
        paired();
        click(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        app.input.setText("hello");
        tap(screen(), "发送");
        until(() -> !ChatClient.hasActive(app));
        app.refreshChat(false);
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        for (String page : new String[]{"chat", "alarms", "settings", "skills"}) {
            app.page = page;
            app.render();
            if (page.equals("skills")) until(() -> !text(screen()).contains("目录共 0"));
            idle();
            View root = screen();
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, page + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
