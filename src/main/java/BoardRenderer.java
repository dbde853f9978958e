/*
 * Draws a scrolling menu of up to seven visible rows over a background image, moves a blinking
 * cursor between items whose selected flag is set, and opens a help screen through ScreenUtil for
 * items of value 4. handleKey moves selectedIndex and records the old and new cursor positions in
 * cursorRange. paintScreen mode 2 then repaints only those two rows and the cursor; mode 0 paints
 * the header and mode 1 the whole list. Scroll offset, active count, dialog flag and cursorRange
 * are static, so every instance shares them. updateSelection must run after item flags change so
 * activeCount matches them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Menu display with drawing functions</p>
 * 
 * PegSolitaire
 * 
 */
class BoardRenderer {

	/**
	 * Menu items drawn in the list
	 */
	private MenuItem[] items;

	/**
	 * Header text painted by mode 0 while no dialog is open; set only through setTitle.
	 */
	private String title;

	/**
	 * Width of drawed area
	 */
	private int boardWidth;

	/**
	 * Height of drawed area
	 */
	private int boardHeight;

	/**
	 * Cursor image drawn next to the selected item
	 */
	private static Image cursorImage;

	/**
	 * Background drawn anchored at the bottom-right of the board and handed to the help screen;
	 * static, so the last constructor call sets it for every instance.
	 */
	private static Image boardImage;

	/**
	 * Font for title and item text
	 */
	private static final Font itemFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Font used to draw menu items in list mode
	 */
	private static final Font listFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Font height
	 */
	private static int fontHeight = listFont.getHeight();

	/**
	 * Dialog font
	 */
	private static final Font dialogFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Passed to ScreenUtil.open as the help screen's font.
	 */
	private static final Font titleFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Current menu selection
	 */
	public int selectedIndex;

	/**
	 * Saved X translation of the graphics while painting
	 */
	private int savedOriginX;

	/**
	 * Saved Y translation of the graphics while painting
	 */

	private int savedOriginY;

	/**
	 * Number of items with selected set, recomputed only by updateSelection; it drives the scroll
	 * limits and the scroll bar.
	 */
	private static int activeCount = 0;

	/**
	 * How many active items are hidden above the first visible row; updateSelection resets it to
	 * 0.
	 */
	private static int scrollOffset = 0;
	
	/**
	 * While true, handleKey sends keys to ScreenUtil, and paintScreen shows the item's text as
	 * title and lets ScreenUtil paint the body.
	 */
	private static boolean dialogOpen = false;


	/**
	 * Title bar height; paintScreen raises it to at least font height plus one.
	 */
	private static int headerHeight = 20;

	/**
	 * Vertical distance between list rows; paintScreen raises it to at least the font height.
	 */
	private static int rowHeight = 22;

	/**
	 * Row 0 holds cursor positions and row 1 item indexes; column 0 is the new cursor, column 1
	 * the previous one. handleKey stores active ranks in row 0, and paintScreen mode 1 overwrites
	 * both columns with the on-screen row of the selected item.
	 */
	private static int[][] cursorRange = new int[2][2];
	
	

	/**
	 * Dialog colours as 0xRRGGBB: box fill, the border drawn around it, and the text.
	 */
	private static final int DIALOG_FILL = 0x404070;

	private static final int DIALOG_SHADOW = 0x9090d0;

	private static final int DIALOG_TEXT = 0xffffff;

	private static final int OPT_PANEL = 0xf0f0f0;
	
	

	/**
	 * Advanced on every isBlinkOn call, so the blink phase moves once per cursor repaint.
	 */
	private static int blinkCounter = 0;
	
	/**
	 * Set when help opens; after the dialog closes, the first mode-2 paint clears it and skips its
	 * cursor repaint.
	 */
	private static boolean justClosed = false;

	public boolean isDialogOpen() {
		return dialogOpen;
	}
	
	/**
	 * Colours and a top margin are set on ScreenUtil before open, and the text area is the board
	 * minus the header and a 4-pixel gap; layout runs last.
	 */
	private void openHelp(String resource){
		ScreenUtil.setBackground(0x339966);
		ScreenUtil.setTopMargin(headerHeight + 3);	
		ScreenUtil.setColors(0xffffff, 0xffff00, 0x00ff00, 0x00ffff);	 
		ScreenUtil.open(this, BoardRenderer.boardImage, resource , this.titleFont , this.boardWidth, this.boardHeight - this.headerHeight - 4, 0x7, 1);
		ScreenUtil.layout();
	}

	/**
	 * Simple constructor
	 * 
	 * @param items
	 *            Menu items drawn
	 * @param image
	 *            Cursor image drawn next to the selected item
	 */
	BoardRenderer( 
			MenuItem[] items, 
			Image image,
			Image board, 
			int screenWidth, 
			int screenHeight) {
		// The drawn area is 26 pixels shorter than the screen, and every clip and bottom anchor
		// below uses boardHeight.
		this.items = items;
		boardWidth = screenWidth;
		boardHeight = screenHeight - 26;
		cursorImage = image;
		boardImage = board;
		selectedIndex = 0;

	}

	public void setTitle(String title){
		this.title = title;
	}

	/**
	 * activeCount keeps its old value until updateSelection recounts.
	 */
	public void clearSelections() {
		for (int i = 0; i < items.length; i++) {
			items[i].selected = false;
		}
	}


	/**
	 * The index is stored unchecked. The navigation loops in handleKey need at least one active
	 * item to stop.
	 */
	public void updateSelection(int newSelectedIndex) {		
		scrollOffset = 0;
		int counter = 0;

		for (int i = 0; i < items.length; i++) {
			if (items[i].selected) counter++;
		}

		activeCount = counter;
		selectedIndex = newSelectedIndex;
	}
	
	/**
	 * Counts active items strictly before index, giving its rank; with flags T,F,T,T and index 3
	 * the result is 2.
	 */
	private int countActiveUpTo(int index){
		int selectedRank = 0;
		for(int i = 0; i < index; i++){
			if (items[i].selected) selectedRank++;
		}
		return selectedRank;
	}

	/**
	 * Key handler
	 * 
	 * @param key
	 *            key action code
	 * @return selected menu item index, 0 while a dialog is open
	 */
	public int handleKey(byte key) {
		if (dialogOpen) {
			// keys 2 and 3 scroll the dialog, key 6 closes it
			if (key == 2 || key == 3) {
				ScreenUtil.scroll(key);
			}
			else if (key == 6) {
				dialogOpen = false;
				ScreenUtil.close();
			}
			return 0;
		}
		
		switch (key) {
			// Only value 4 acts here; returning selectedIndex lets the caller handle other item
			// types.
			case 1: // select item
				//fire key actions for different menu item types
				switch (items[selectedIndex].value) {
				case 4:
					openHelp( items[selectedIndex].label);					
					dialogOpen = true;
					justClosed = true;
					break;
	
				default:
					//no functionality
				}
				return selectedIndex;
	
			// The old rank and index go into column 1 before moving. The first flag forces at
			// least one step even from an active item, and the index wraps from 0 to the last
			// item. With four items, active 0 and 2, and selectedIndex 0: 0 → 3 (inactive) → 2.
			case 2: // previous item
				
				cursorRange[0][1] = countActiveUpTo(selectedIndex);
				cursorRange[1][1] = selectedIndex;
				
				boolean first = true;
				while (!items[selectedIndex].selected || first) {
					first = false;
					if (selectedIndex > 0) {
						selectedIndex--;
					} else {
						selectedIndex = items.length - 1;
					}					
				}

				cursorRange[0][0] = countActiveUpTo(selectedIndex);
				cursorRange[1][0] = selectedIndex;
				break;
	
			// Mirrors the previous-item case, stepping forward and wrapping from the last index to
			// 0. Any other key leaves the selection unchanged.
			case 3: // next item
				
				cursorRange[0][1] = countActiveUpTo(selectedIndex);
				cursorRange[1][1] = selectedIndex;
				
				first = true;
				while (!items[selectedIndex].selected || first) {
					first = false;
					if (selectedIndex < items.length - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
				}
				
				cursorRange[0][0] = countActiveUpTo(selectedIndex);
				cursorRange[1][0] = selectedIndex;
				break;
			}	
		return selectedIndex;		
	}

	/**
	 * Saves the current translation of graphics and translates it to the
	 * 0,0 point, or restores the saved translation.
	 * 
	 * @param g
	 *            Graphics to translate
	 * @param clear
	 *            true to save and reset, false to restore
	 */
	private void setOrigin(Graphics g, boolean clear) {
		// Calls must pair true then false. A second true before restoring would save the already
		// zeroed translation.
		if (clear) {
			// this trick saves coordinates of translated graphics
			savedOriginX = g.getTranslateX();
			savedOriginY = g.getTranslateY();

			g.translate(-savedOriginX, -savedOriginY);
		} else {
			// restore original values of drawed clip zone
			g.translate(savedOriginX, savedOriginY);
		}
	}

	/**
	 * Paint method for the menu. All calculations are made 0,0 point, so that
	 * window can be moved freely.
	 * 
	 * @param g
	 *            Graphics to paint on
	 * @param mode
	 *            Part to paint: 0 title, 1 item list, 2 cursor and changed rows
	 */
	public void paintScreen(Graphics g, int mode) {				
		// Minimums are applied on every paint, before any row coordinate is computed.
		if (rowHeight < fontHeight) {
			rowHeight = fontHeight;
		}
		if (headerHeight < fontHeight) {
			headerHeight = fontHeight + 1;
		}
		
		setOrigin(g, true);
		g.setFont(itemFont);
		g.setClip(0, 0, boardWidth, boardHeight);
		
		switch (mode) {
		
		// The text is anchored at its bottom on headerHeight/2 + fontHeight/2, which centres it
		// vertically; with header 20 and font 12, y is 16 and the text spans 4 to 16. The second
		// colour is its outline.
		case 0: 
			g.setColor(0x4c71aa); //title bg
			g.fillRect(0, 0, boardWidth, headerHeight);
			
			String fullTitle;
			if(!isDialogOpen())
				fullTitle = title;
			else
				fullTitle = items[selectedIndex].text;
			g.setFont(itemFont);
			drawText(g, fullTitle, 5, headerHeight/2 + itemFont.getHeight()/2, 
	 				Graphics.BOTTOM | Graphics.LEFT,  
	 				0xffffff, 0x12254d);

			break;
		// Repaints the whole body: background fill, bottom-right image, and a three-line divider
		// under the header.
		case 1:
			int itemCount = 0;
			int i = 0;
			
			g.setColor(0x339966); //background
			g.fillRect(0, headerHeight, boardWidth, boardHeight - headerHeight);
			g.drawImage(boardImage, boardWidth, boardHeight, Graphics.BOTTOM | Graphics.RIGHT);
			
			g.setColor(0xffff00); // bg-highlight line
			g.drawLine(0, headerHeight + 1, boardWidth, headerHeight + 1);
			g.setColor(0x996633);
			g.drawLine(0, headerHeight, boardWidth, headerHeight);
			g.drawLine(0, headerHeight + 2, boardWidth, headerHeight + 2);
				
			if(isDialogOpen()){
				ScreenUtil.paint(g);
				break;
			}
			
			// at most 7 rows are visible at once
			int selectedRank = countActiveUpTo(selectedIndex);
			// When the selected rank leaves the window [scrollOffset, scrollOffset+7), the offset
			// moves one step per paint, except that it jumps to 0 for the first item and to
			// activeCount-7 for the last. With activeCount 10, offset 0 and rank 7, the offset
			// becomes 1 and ranks 1 to 7 show. Wrapping from rank 9 to rank 0 resets it to 0.
			if (!(selectedRank >= scrollOffset &&
					selectedRank <scrollOffset + 7)) {
				if (scrollOffset > 0 
						&& selectedRank < scrollOffset &&
						selectedRank > 0) {
					scrollOffset--;					
				}
				else
				if (selectedRank > scrollOffset + 7 - 1  &&
						selectedRank < activeCount - 1 ) {
						scrollOffset++;																					
				}
				else if (selectedRank== 0) {
					scrollOffset = 0;
				}				
				else if (selectedRank == activeCount - 1) {
					scrollOffset = activeCount - 7; 
				}				
			}
			
			
			g.setFont(listFont);
			// scrollOffset counts active items: start after that many
			i = 0;
			// Stops at the first index with exactly scrollOffset active items before it; that
			// index may be inactive, and the loop below skips it.
			while (countActiveUpTo(i) < scrollOffset) {
				i++;
			}
			
			while (  i < items.length && itemCount < 7  ) {
				try {
					// Running past the last item throws an index exception, which the catch turns
					// into the end of the list.
					while ( !items[i].selected ) {
						++ i; 
					}
				}
				catch (Exception e) {
					break;
				}
				
				g.setClip(0, headerHeight + 2, boardWidth, boardHeight - headerHeight + 2);
				// The selected row is pale yellow and the others tan; -1 means no outline.
				drawText(g, items[i].text, 30, 
						rowHeight*itemCount + headerHeight + 12, Graphics.TOP | Graphics.LEFT, 
						i == selectedIndex ? 0xffffcc : 0xdcaa7d, -1);
				
				
				// Both columns get the on-screen row, so the next mode-2 paint only redraws the
				// cursor.
				if (i == selectedIndex) {
					cursorRange[0][0] = itemCount;
					cursorRange[0][1] = cursorRange[0][0];
				}
				// Value 1 shows one of two labels chosen by flag, value 2 one of three by extra
				// (0, 1, anything else), and value 3 extra with a percent sign. The selected row
				// also gets red arrows either side of the value.
				switch(items[i].value) {	
						case 1: 					
							if (i == selectedIndex) {
								drawArrow(g, boardWidth-10, headerHeight + 12 + rowHeight*itemCount + (fontHeight-8)/2, 8, true, 0xFF0000);
								drawArrow(g, boardWidth-60, headerHeight + 12 + rowHeight*itemCount + (fontHeight-8)/2, 8, false, 0xFF0000);
							}
							g.setColor(0xffffff);
							g.drawString( items[i].flag ? "开" : "关", boardWidth - 35, headerHeight + 12 + rowHeight*itemCount, Graphics.TOP | Graphics.HCENTER);							
							break;
						case 2:
							if (i == selectedIndex) {
								drawArrow(g, boardWidth-10, headerHeight + 12 + rowHeight*itemCount + (fontHeight-8)/2, 8, true, 0xFF0000);
								drawArrow(g, boardWidth-60, headerHeight + 12 + rowHeight*itemCount + (fontHeight-8)/2, 8, false, 0xFF0000);
							}
							g.setColor(0xffffff);
							g.drawString(items[i].extra == 0 ? "背景" : (items[i].extra == 1 ? "效果" : "关"), boardWidth - 35, headerHeight + 12 + rowHeight*itemCount, Graphics.TOP | Graphics.HCENTER);														
							break;
						case 3:
							if (i == selectedIndex) {
								drawArrow(g, boardWidth-10, headerHeight + 12 + rowHeight*itemCount + (fontHeight-8)/2, 8, true, 0xFF0000);
								drawArrow(g, boardWidth-60, headerHeight + 12 + rowHeight*itemCount + (fontHeight-8)/2, 8, false, 0xFF0000);
							}
							g.setColor(0xffffff);
							g.drawString( items[i].extra + "%", boardWidth - 35, headerHeight + 12 + rowHeight*itemCount, Graphics.TOP | Graphics.HCENTER);																										
							break;									
				}
				++ i;
				++ itemCount;
			}
			
			// The track is rowHeight*7 tall, and the thumb step is rowHeight*7/activeCount with
			// integer division. The thumb height fills what the steps leave, so the last rank ends
			// at the bottom. With row 22 and 10 items: track 154, step 15, thumb 19 tall, and rank
			// 9 starts at 135.
			if (activeCount > 7 ) {
				// scroll bar
				g.setColor(0x00003366);
				g.fillRect(boardWidth - 5 - 2, headerHeight + 12 - 1, 7, 
						rowHeight*7 + 2);
				
				
				g.setClip(boardWidth - 5 - 1, headerHeight + 12, 5, 
						rowHeight*7);
				g.setColor(0x00FF00);
				g.fillRect(boardWidth - 5 - 1, headerHeight + 12, 5, 
						rowHeight*7);
				
				g.setColor(0x00003366);
				g.fillRect(boardWidth - 5 - 1, headerHeight + 12 
						+ (rowHeight*7/activeCount)*selectedRank, 
						5, rowHeight*7 -
						(rowHeight*7/activeCount)*(activeCount - 1));																	
			}
			break;	
		// Incremental update after a key move, relying on cursorRange from the last mode-1 paint
		// or handleKey.
		case 2: //cursor and changed rows
			g.setFont(listFont);
			if (isDialogOpen()) break;
			if (justClosed) {
				justClosed = false;
				break;
			}
			// When the cursor changed rows, the cursor column is cleared from the first row down
			// and the background image is redrawn inside it. The old row is redrawn in normal
			// colour and the new one highlighted. The new row gets red arrows, and the old row's
			// arrows are painted over in the background colour.
			if (cursorRange[0][1] != cursorRange[0][0]) {							
				g.setColor(0x339966);
				g.fillRect(8, headerHeight + 12 + itemFont.getHeight()/2 - cursorImage.getHeight()/2,
					cursorImage.getWidth()/2, boardHeight - headerHeight);
				g.setClip(8, headerHeight + 12 + itemFont.getHeight()/2 - cursorImage.getHeight()/2,
						cursorImage.getWidth()/2, boardHeight - headerHeight);
				g.drawImage(boardImage, boardWidth, boardHeight, Graphics.BOTTOM | Graphics.RIGHT);
				g.setClip(0, 0, boardWidth, boardHeight);
				drawText(g, items[cursorRange[1][1]].text, 
						30, headerHeight + 12 + rowHeight*cursorRange[0][1], 
						Graphics.TOP | Graphics.LEFT, 
						0xdcaa7d, -1);
				drawText(g, items[cursorRange[1][0]].text, 
						30, 
						headerHeight + 12 + rowHeight*cursorRange[0][0],
						Graphics.TOP | Graphics.LEFT, 
						0xffffcc, -1);
				
				
				switch (items[cursorRange[1][0]].value) {
					case 1:
						drawArrow(g, boardWidth-10, headerHeight + 12 + rowHeight*cursorRange[0][0] + (fontHeight-8)/2, 8, true, 0xFF0000);
						drawArrow(g, boardWidth-60, headerHeight + 12 + rowHeight*cursorRange[0][0] + (fontHeight-8)/2, 8, false, 0xFF0000);
						g.setColor(0xffffff);
						g.drawString(items[cursorRange[1][0]].flag ? "开" : "关", boardWidth - 35, headerHeight + 12 + rowHeight*cursorRange[0][0], Graphics.TOP | Graphics.HCENTER);
						break;
					case 2:
						drawArrow(g, boardWidth-10, headerHeight + 12 + rowHeight*cursorRange[0][0] + (fontHeight-8)/2, 8, true, 0xFF0000);
						drawArrow(g, boardWidth-60, headerHeight + 12 + rowHeight*cursorRange[0][0] + (fontHeight-8)/2, 8, false, 0xFF0000);
						g.setColor(0xffffff);
						g.drawString(items[cursorRange[1][0]].extra == 0 ? "背景" : (items[cursorRange[1][0]].extra == 1 ? "效果" : "关"), boardWidth - 35, headerHeight + 12 + rowHeight*cursorRange[0][0], Graphics.TOP | Graphics.HCENTER);
						break;
					case 3:
						drawArrow(g, boardWidth-10, headerHeight + 12 + rowHeight*cursorRange[0][0] + (fontHeight-8)/2, 8, true, 0xFF0000);
						drawArrow(g, boardWidth-60, headerHeight + 12 + rowHeight*cursorRange[0][0] + (fontHeight-8)/2, 8, false, 0xFF0000);
						g.setColor(0xffffff);
						g.drawString(items[cursorRange[1][0]].extra + "%", boardWidth - 35, headerHeight + 12 + rowHeight*cursorRange[0][0], Graphics.TOP | Graphics.HCENTER);
						break; 
					}
				switch (items[cursorRange[1][1]].value) {
					case 1:
					case 2:
					case 3:
						drawArrow(g, boardWidth-10, headerHeight + 12 + rowHeight*cursorRange[0][1] + (fontHeight-8)/2, 8, true, 0x339966);
						drawArrow(g, boardWidth-60, headerHeight + 12 + rowHeight*cursorRange[0][1] + (fontHeight-8)/2, 8, false, 0x339966);
						break;				
				}
					// Syncing the columns makes later mode-2 paints only blink the cursor.
					cursorRange[0][1] = cursorRange[0][0];				
			}

			// The clip is half the cursor width. The on phase draws the image at x 8, showing its
			// left half; the off phase shifts it left by half its width, showing its right half.
			g.setClip(8, headerHeight + 12 + (cursorRange[0][0] * rowHeight) + itemFont.getHeight()/2 - cursorImage.getHeight()/2,
					cursorImage.getWidth()/2, cursorImage.getHeight());
			g.setColor(0x339966);
			g.fillRect(8, headerHeight + 12 + (cursorRange[0][0] * rowHeight) + itemFont.getHeight()/2 - cursorImage.getHeight()/2,
				cursorImage.getWidth()/2, cursorImage.getHeight());
			if (isBlinkOn(8)){
				g.drawImage(cursorImage, 8, 
					   headerHeight + 12 + (cursorRange[0][0] * rowHeight) + itemFont.getHeight()/2, 
					   Graphics.VCENTER | Graphics.LEFT);								
			}
			else {
				g.drawImage(cursorImage, 8 - cursorImage.getWidth()/2, 
					   headerHeight + 12 + (cursorRange[0][0] * rowHeight) + itemFont.getHeight()/2, 
					   Graphics.VCENTER | Graphics.LEFT);				
			}
			
			g.setClip(0, 0, boardWidth, boardHeight);
			
			break;
		}
		setOrigin(g, false);
	}
	
	/**
	 * Draws a filled triangle as vertical lines that shrink by one pixel at each end every two
	 * columns. With height 8 it draws seven columns from x toward the pointing side, spanning
	 * y+1..y+7 down to y+4.
	 */
	public void drawArrow(Graphics g, int x, int y, int height, boolean right, int c){
		g.setColor(c);
		int offset = 0;
		for (int i = 0; (height/2 - offset) > 0; ++i){
			if (i % 2 == 0)
				++offset; 
			if (right)	
				g.drawLine(x + i, y + offset, x + i, y + height - offset);
			else
				g.drawLine(x - i, y + offset, x - i, y + height - offset);
		}	
	}
	

	/**
	 * The outline comes from four diagonal one-pixel copies in color2 under the main text. A
	 * negative color2, such as -1, skips the outline.
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchorTop, int color1, int color2) {
		if (color2 >= 0) {
			g.setColor(color2);
			g.drawString(s, x + 1, y - 1, anchorTop );
			g.drawString(s, x - 1, y - 1, anchorTop );
			g.drawString(s, x - 1, y + 1, anchorTop );
			g.drawString(s, x + 1, y + 1, anchorTop );
		}
		g.setColor(color1);
		g.drawString(s, x, y, anchorTop);
	}
	
	/**
	 * Text lines are separated by "_", and lineBreak 0 stands for the start of the text. A first
	 * pass measures the widest line and counts lines; a second pass draws them.
	 */
	public void drawDialog(Graphics g, String text, int alignment, int anchorTop) {
		
		setOrigin(g, true);
		
		int lineBreak = 0;
		int newLineBreak = 0;
		int numberOfLines = 1;
		int maxLineWidth = 0;
		
		int boxX = 2;
		int boxY = 4;
		
		// lines are separated by "_"
		while (true) {
			newLineBreak = text.indexOf("_",lineBreak == 0 ? 0 : lineBreak + 1);
			if (newLineBreak < 0) {
				newLineBreak = text.length();
			}
			String temp = text.substring(lineBreak == 0 ? 0 : lineBreak + 1,newLineBreak);
			
			if (dialogFont.stringWidth(temp) > maxLineWidth) maxLineWidth = dialogFont.stringWidth(temp);
			
			if (newLineBreak >= text.length()) break;
						
			lineBreak = newLineBreak;
			++numberOfLines;
		}
		
		int dialogWidth     = maxLineWidth + 10;
		// Height is the lines' font height plus 10 padding plus 5 between lines; 2 lines at font
		// 12 give 24+10+5 = 39.
		int dialogHeight    = numberOfLines*dialogFont.getHeight() + 10 + (numberOfLines - 1)*5;
		int dialogX         = boxX;
		int dialogY         = boxY;

		// Only the horizontal anchor bits select the x position; any other combination keeps boxX.
		switch (anchorTop & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
		case Graphics.LEFT: dialogX = boxX;break;
		case Graphics.HCENTER: dialogX = (boardWidth - dialogWidth)/2;break;
		case Graphics.RIGHT: dialogX = boardWidth - dialogWidth - boxX;break;
		}

		switch (anchorTop & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
		case Graphics.TOP: dialogY = boxY;break;		
		case Graphics.VCENTER: dialogY = (boardHeight - dialogHeight)/2;break;
		// A positive saved Y translation lifts a bottom-anchored dialog by that amount.
		case Graphics.BOTTOM: dialogY = boardHeight - dialogHeight;if (savedOriginY > 0) dialogY -= savedOriginY;break;
		}


		g.setFont(dialogFont);
		// The border rectangle extends 2 pixels beyond the fill on each side and 2 above it,
		// because the fill itself starts 2 above dialogY.
		g.setColor(DIALOG_SHADOW);
		g.fillRect(dialogX - 2,
				dialogY - 4,
				dialogWidth + 4,
				dialogHeight + 4);

		g.setColor(DIALOG_FILL);
		g.fillRect(dialogX,
				dialogY - 2,
				dialogWidth,
				dialogHeight);

		g.setColor(DIALOG_TEXT);
		lineBreak = 0;
		newLineBreak = 0;


		for (int i = 0; i < numberOfLines; ++i) {
			lineBreak = lineBreak == 0 ? 0 : lineBreak + 1;
			newLineBreak = text.indexOf("_",lineBreak);
			if (newLineBreak < 0) {
				newLineBreak = text.length();
			}
			
			// LEFT left-aligns lines with 5 pixels of padding; any other alignment centres them in
			// the box.
			if (alignment == Graphics.LEFT)
				g.drawString(
						text.substring(lineBreak,newLineBreak),
						dialogX + 5,
						dialogY + 5+
						i*(dialogFont.getHeight()+5) - 2,
						Graphics.TOP | Graphics.LEFT);
			else g.drawString(
					text.substring(lineBreak,newLineBreak),
					dialogX + dialogWidth/2,
					dialogY + 5+
					i*(dialogFont.getHeight()+5) - 2,
					Graphics.TOP | Graphics.HCENTER);
			lineBreak = newLineBreak;
		}

		setOrigin(g, false);
	}

	/**
	 * The frequency is used as a bit mask on the shared counter; 8 gives true for counts 8 to 15,
	 * false for 16 to 23, and so on.
	 */
	public static boolean isBlinkOn(int frequency) {
		++blinkCounter;
		return (frequency & blinkCounter) != 0;
	}
	
}
