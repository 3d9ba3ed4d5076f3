package com.dm.XmasGrabber;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import rankserver.RankServer;

/**
 * The start: does the phone's part and no more. It runs the rank server stand-in, points the app
 * at it, launches PickItemActivity and saves what the screen shows to target/screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		RankServer server = new RankServer();
		server.useAsProxy();
		try {
			PickItemActivity activity = Robolectric.buildActivity(PickItemActivity.class).setup().get();
			View root = activity.getWindow().getDecorView();
			Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bm));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			server.stop();
		}
	}
}
