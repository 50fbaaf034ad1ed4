/*
 * Wraps a platform Image so game code can create blank or decoded images through static factories,
 * read their size, and get a GraphicsContext that draws onto the image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Bitmap {

	public Image image;
	
	private Bitmap(){
	}
	
	public static Bitmap createBlank(int w, int h) {
		Bitmap image = new Bitmap();
		image.image = Image.createImage(w, h);
		return image;
	}

	public static Bitmap createFromBytes(byte[] imageData, int offset, int length) {
		Bitmap tex = new Bitmap();
		tex.image = Image.createImage(imageData, offset, length);
		return tex;
	}
	
	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	/**
	 * Each call builds a new GraphicsContext bound to this image's own Graphics.
	 */
	public final GraphicsContext getPainter() {
		return new GraphicsContext(this, null);
	}
	
}
