/*
 * Thin wrapper over an MIDP Graphics that game code draws through. It is built either on a
 * Bitmap's own Graphics, or empty and later pointed at another Graphics through setGraphicsOf.
 * Text and images are anchored top-left, and drawImageDirect goes through Nokia's DirectUtils so
 * that a transform mode can be passed.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class GraphicsContext {

	public Graphics graphics;
	
	private GraphicsContext() {
	}

	private GraphicsContext(Bitmap image) {
		this.graphics = image.image.getGraphics();
	}

	private final void setGraphics(Graphics base) {
		graphics = base;
	}

	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}
	
	public final void setColorRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public final void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public final void drawRectangle(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public final void fillRectangle(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void drawText(String text, int x, int y) {
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImage2(Bitmap src, int x, int y) {
		graphics.drawImage(src.image, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawImageDirect(Bitmap src, int x, int y, int mode) {
		DirectUtils.getDirectGraphics(graphics).drawImage(src.image, x, y,
				Graphics.TOP | Graphics.LEFT, mode);
	}

	public final int getSurfaceId() {
		return 0x61fe;
	}

	public static void setGraphicsOf(GraphicsContext painter, Graphics base) {
		painter.setGraphics(base);
	}

	/**
	 * The painter argument is ignored; drawing targets the image's Graphics.
	 */
	public GraphicsContext(Bitmap image, GraphicsContext painter) {
		this(image);
	}

	/**
	 * Leaves graphics null, so setGraphicsOf must run before any drawing call.
	 */
	public GraphicsContext(GraphicsContext painter) {
		this();
	}

}
