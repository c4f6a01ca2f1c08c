/*
 * Share target for the image-sharing app named by PACKAGE_NAME. padToSquare prepares a bitmap,
 * isInstalled checks for the package, and createIntent builds an ACTION_SEND aimed at that package
 * with the image file as its stream.
 */
package common.share.target;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;

public class InstagramShare implements ShareTarget {
	
	private static InstagramShare INSTANCE = new InstagramShare();
	
	public static InstagramShare getInstance() {
		return INSTANCE;
	}
	
	private static final String PACKAGE_NAME = "com.instagram.android";
	
	/**
	 * Letterboxes non-square or small bitmaps onto a black square whose side is the larger source
	 * side clamped to 612..1024, scaled to fit and centred. For 800x600 the side is 800, the scale
	 * 1.0, and the image sits 100 px from the top. For 2000x1000 the side is 1024 and the scale
	 * 0.512, giving a 1024x512 image offset 256 down. A square of at least 612 is returned
	 * unchanged, even above 1024.
	 */
	public Bitmap padToSquare(Bitmap src) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		if (srcWidth != srcHeight || srcWidth < 612) {
		    int dimen = Math.max(612, Math.min(1024, Math.max(srcWidth, srcHeight)));
		    float scale = Math.min((float) dimen / srcWidth, (float) dimen / srcHeight);
		    Bitmap scaled = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
		    float scaledWidth = srcWidth * scale;
		    float scaledHeight = srcHeight * scale;
		    RectF targetRect = new RectF(0, 0, scaledWidth, scaledHeight);
		    // The offset is half the leftover space on each axis; one of the two is zero, because
		    // the scale makes the longer side exactly dimen.
		    targetRect.offset((dimen  - targetRect.width()) / 2, (dimen - targetRect.height()) / 2);
		    
		    Canvas canvas = new Canvas(scaled);
		    canvas.drawColor(Color.BLACK);
		    
		    canvas.drawBitmap(src, null, targetRect, null);
		    return scaled;
		}
		return src;
	}
	
	@Override
	public boolean isInstalled(Context context) {
		try {
			context.getPackageManager().getApplicationInfo(PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// Does not exist.
			return false;
		}
	}

	public Intent createIntent(Context context, File imageResource) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// Uri.fromFile yields a file-scheme URI, so the receiving app must be able to read the
		// file at that path.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageResource));
		intent.setPackage(PACKAGE_NAME);
		return intent;
	}

}
