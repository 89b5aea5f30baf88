package operator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldetia.smpl.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Host of the app for the README's start command (not a test: its name is outside surefire's
 * default patterns, so it runs only when named). Starts the operator stand-in on the app's default
 * server port 8089, lets Robolectric create the application from the manifest, launches
 * MainActivity, follows the activities it starts (a new user goes on to registration), then prints
 * the texts of the screen on top and saves its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost
{
	@Test
	public void run() throws Exception
	{
		OperatorServer server = new OperatorServer(8089);
		server.start();
		try
		{
			Activity top = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			for (int hops = 0; hops < 10 && (next = shadowOf(top).getNextStartedActivity()) != null && next.getComponent() != null; hops++)
			{
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				top = Robolectric.buildActivity(screen, next).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Screen: " + top.getClass().getName());
			View decor = top.getWindow().getDecorView();
			printTexts(decor);
			System.out.println("Screenshot: " + screenshot(decor, new File("target", "screen.png")).getAbsolutePath());
		}
		finally
		{
			server.stop();
		}
	}

	/** Prints the text of every visible TextView (buttons included) under the view. */
	private static void printTexts(View view)
	{
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static File screenshot(View view, File file) throws Exception
	{
		if (view.getWidth() == 0 || view.getHeight() == 0)
		{
			int width = view.getResources().getDisplayMetrics().widthPixels;
			int height = view.getResources().getDisplayMetrics().heightPixels;
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
