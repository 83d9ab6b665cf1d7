// The start, not product code: `mvn test -Dtest=StartDevice` creates MainActivity under Robolectric
// on a provisioned phone (this app as device owner, the MDM stand-in on loopback), prints the
// screen's status text and writes target/screen.png.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalneza.devicemanager.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public final class StartDevice {
  @Test
  public void start() throws Exception {
    Host.server();
    Host.makeDeviceOwner(RuntimeEnvironment.getApplication());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println(activity.launcherStatus.getText());
    System.out.println(activity.statusText.getText());
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    System.out.println("Pantalla: target/screen.png");
  }
}
