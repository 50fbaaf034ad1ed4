/*
 * Scrollable text scene. loadText splits text into CRLF lines, records per-line colors from
 * {fc:RRGGBB} and {sc:RRGGBB} tags, and loads the images named in <...> markers through
 * GameMidlet.loadResources. The first paintText measures line heights and the scroll limit. After
 * that, update moves the offset according to the key currently held, and paint draws centred text
 * with a one-pixel shadow, centred images and a border.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel implements Scene {

	private int fontColor;
	private int shadowColor;
	private int fillColor;
	private int borderColor;
	private int scrollCommand;
	private int viewWidth;
	private int viewHeight;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int scrollOffset;
	private int maxScroll;
	
	private Object[] linkedImages;
	private String[] linkNames;
	private int lineCount;
	private String[] lines;
	private int[][] lineMetrics;
	private boolean layoutDone;
	
	public TextPanel(){
		shadowColor = 0x808080;
		
		/* white */
		fontColor = 0xFFFFFF;
		borderColor = 0xFFFFFF;
		
		/* black */
		fillColor = 0;

		this.layoutDone = false;
		this.scrollOffset = 0;
	}

	/**
	 * Counts lines as the number of CRLF pairs plus one, for example "a\r\nb" gives 2. Colors set
	 * by a tag carry over to the following lines until another tag changes them.
	 */
	public final void parseLines(String input) {
		int sum = 0;
		int pos = 0;
		while(true){
			sum++;
			int end = input.indexOf("\r\n", pos);
			if(end == -1)break;
			pos = end+1;
		}
		
		this.lineCount = sum;
		this.lines = new String[sum];
		this.lineMetrics = new int[sum][3];
		for(int i=0;i<sum;i++){
			this.lineMetrics[i][0] = 0;
		}
		
		int fontColor = this.fontColor;
		int shadowColor = this.shadowColor;
		int head = 0;
		for(int i=0;i<sum;i++){
			int end = input.indexOf("\r\n", head);
			String line = end == -1?
					input.substring(head).trim():
					input.substring(head,end).trim();
			this.lines[i] = line;
			
			int offset;
			
			if((offset = line.indexOf("{fc:")) >= 0){
				// The six characters after the tag must be hex, or parseInt throws.
				int rgb = Integer.parseInt(line.substring(offset+4,offset+4+6),16);
				fontColor = rgb;
			}
			if((offset = line.indexOf("{sc:")) >= 0){
				int rgb = Integer.parseInt(line.substring(offset+4,offset+4+6),16);
				shadowColor = rgb;
			}
			this.lineMetrics[i][1] = fontColor;
			this.lineMetrics[i][2] = shadowColor;
			
			if(end == -1)break;
			// Skipping only the '\r' leaves the '\n' at the start of the next line, where trim
			// removes it.
			head = end+1;
		}
	}
	
	public final void loadText(String text, String imagePath) throws Exception {
		this.parseLines(text);
		
		int nameIndex = 0;
		Vector containedImages = new Vector();
		int head = 0;
		// Scans the whole text for <name> markers and keeps unique names in first-seen order;
		// nameIndex ends equal to the number of unique names.
		while((head = text.indexOf('<', head)) >= 0){
			
			int end = text.indexOf('>', head);
			String name = text.substring(head+1,end);
			boolean found = false;
			for(int i=0;i<containedImages.size();i++){
				if(name.equals((String)containedImages.elementAt(i))){
					found = true;
				}
			}
			if(!found){
				containedImages.addElement(name);
				nameIndex++;
			}
			
			head = end;
		}
		
		this.linkNames = new String[nameIndex];
		for(int i=0;i<containedImages.size();i++){
			String name = (String)containedImages.elementAt(i);
			this.linkNames[i] = name;
		}
		
		// Loaded images sit at the same indices as linkNames, which getLinkImage relies on.
		this.linkedImages = GameMidlet.loadResources(imagePath, this.linkNames);
	}

	public final void setBounds(int x, int y, int w, int h) {
		panelX = x;
		panelY = y;
		panelWidth = w;
		panelHeight = h;
	}

	public void setSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		setBounds(0,0,w,h);
	}
	
	public void release() {
		linkedImages = null;
		linkNames = null;
	}
	
	public Scene nextScene() {
		return null;
	}

	public void setPaused(boolean arg0) {
		
	}
	
	public boolean update() {
		// Before the first paint, maxScroll is not yet known, so no scrolling happens.
		if(layoutDone == false) return true;
		// scrollCommand stays set until the key is released, so a held key scrolls again on every
		// update: -2 and -1 move by 4 pixels, -4 and -3 move by a panel height, and -7 gives the
		// only false result.
		switch(scrollCommand){
		case -2:
			scrollOffset+=4;
			break;
		case -1:
			scrollOffset-=4;
			break;
		case -4:
			scrollOffset+=panelHeight;
			break;
		case -3:
			scrollOffset-=panelHeight;
			break;
		case -7:
			return false;
		default:
			break;
		}
		// Upper bound is checked first, so when text is shorter than the panel (maxScroll is
		// negative) the offset stays at 0 and the text at the top.
		if(scrollOffset > maxScroll){
			scrollOffset = maxScroll;
		}
		if(scrollOffset < 0){
			scrollOffset = 0;
		}
		return true;
	}
	
	public void paint(GraphicsContext painter) {
		paintText(painter, scrollOffset);
	}
	
	public void keyPressed(int key) {
		this.scrollCommand = key;
	}

	public void keyReleased(int arg0) {
		this.scrollCommand = 0;
	}
	
	private Bitmap getLinkImage(String linkName) {
		Bitmap linkImage = null;
		// Looks up the text between the leading '<' and the first '>', giving null if no image was
		// loaded under that name.
		int offset = linkName.indexOf('>',1);
		linkName = linkName.substring(1,offset);
		for(int i=0;i<this.linkNames.length;i++){
			if(this.linkNames[i].equals(linkName)){
				linkImage = (Bitmap)linkedImages[i];
				break;
			}
		}
		return linkImage;
	}
	
	public final void paintText(GraphicsContext painter, int y) {
		Font SMALL_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		painter.graphics.setFont(SMALL_FONT);
		
		// measure the line heights once
		int alignHalf = panelWidth >> 1;
		int lineHeight = painter.graphics.getFont().getHeight();
		if(layoutDone == false){
			int sumHeight = 0;
			for(int i=0;i<lineCount;i++){
				if(lines[i].startsWith("<")){
					Bitmap linkImage = this.getLinkImage(lines[i]);
					// An image line takes the image height plus 6, leaving 3 pixels above (the +3
					// when drawing) and 3 below; a missing image takes no height.
					lineMetrics[i][0] = linkImage != null?linkImage.getHeight()+6:0;
				} else {
					lineMetrics[i][0] = lineHeight;
				}
				sumHeight += lineMetrics[i][0];
			}
			// For example, 10 text lines of 12 pixels total 120, so a 100-pixel panel gives
			// maxScroll 20.
			maxScroll = sumHeight - panelHeight;
			layoutDone = true;
		}
		
		painter.setClip(panelX,panelY,panelWidth,panelHeight);
		painter.setColor(fillColor);
		painter.fillRectangle(panelX,panelY,panelWidth,panelHeight);
		// marginY is the screen top of the current line, shifted up by the scroll offset.
		int marginY = panelY - y;
		for(int i=0;i<lineCount;i++){
			if(marginY >= panelY+panelHeight)break;
			/* skip lines that end above the visible area */
			if(marginY+lineMetrics[i][0] >= panelY){
				if(lines[i].startsWith("<")){
					Bitmap linkImage = this.getLinkImage(lines[i]);
					// An image that was not loaded is left out, as its line takes no height.
					if(linkImage != null)painter.drawImage2(linkImage, panelX + ((panelWidth - linkImage.getWidth())/2), marginY +3);
				} else {
					String line = lines[i];
					// Only the text after the last '}' is drawn, which strips the leading color
					// tags.
					int offset = line.lastIndexOf('}');
					if(offset >= 0)line = line.substring(offset+1);
					// The shadow is drawn one pixel to the right first, then the main color is
					// drawn over it.
					painter.setColor(lineMetrics[i][2]);
					painter.graphics.drawString(line, panelX + alignHalf +1, marginY, Graphics.HCENTER | Graphics.TOP);
					painter.setColor(lineMetrics[i][1]);
					painter.graphics.drawString(line, panelX + alignHalf, marginY, Graphics.HCENTER | Graphics.TOP);
				}
			}
			marginY += lineMetrics[i][0];
		}
		painter.setColor(borderColor);
		// drawRect covers w+1 by h+1 pixels, so subtracting 1 keeps the border inside the panel.
		painter.drawRectangle(panelX,panelY,panelWidth-1,panelHeight-1);
	}
	
}
