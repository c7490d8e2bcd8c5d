/*
 * Runs a lines game on a 9 by 9 board drawn over a picture that black tiles hide. The constructor
 * loads images and fixes the layout, and init() clears the board and drops the first shapes. After
 * that, keyPressed drives play: the player picks a shape and then a blank target, checkWay and
 * findWay look for a path of blank cells, and checkLines clears and scores a run of five or more.
 * If no run is cleared, addNewShapes drops the three previewed shapes. paint redraws everything
 * from the shared fields (placeS, score, cursor, end) and calls selectImage, which switches the
 * picture and the tile order by score.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas so the game draws on the whole screen. All game state lives in
 * fields of this instance and is changed by init, keyPressed and the helpers they call; paint also
 * changes level and pictureShown.
 */
public class JacadoLinesCanvas extends FullCanvas
{
	/**
	 * Free heap threshold in bytes; paint asks for garbage collection when Runtime.freeMemory
	 * falls below it.
	 */
	static final int MIN_MEMORY = 70000;

	Image picture;

	/**
	 * Counts presses of '#'; every fifth press adds 5 points.
	 */
	private int hiddenKeyCount;
	/**
	 * Counts presses of '*'; every fifth press clears midlet.APP_STARS.
	 */
	private int starKeyCount;
	
	// Размер
	static final int SQUARES = 9;
	
	/**
	 * Shapes dropped per turn and shown in the preview.
	 */
	final int NUM_NEW_SHAPES = 3;
	/**
	 * Number of shape images; shape numbers run from 1 to this value because 0 is BLANK.
	 */
	final int NUM_DIFF_SHAPES = 5;
	/**
	 * Shortest run of equal shapes that checkLines clears.
	 */
	final int LINE_LENGTH = 5;
	final int BLANK = 0;
	
	Random random = new Random();

	int screenWidth;
	int screenHeight;
	int width;
	int height;
	int x, y;
	/**
	 * newX and newY place the preview and the score; frameX and frameY keep the cursor's screen
	 * position from when a shape was picked, for the dotted frame.
	 */
	int newX, newY, frameX, frameY;
	/**
	 * Cursor cell; the first index of every board array is the column (pX), the second the row
	 * (pY).
	 */
	int pX, pY;
	/**
	 * Screen offset of the board's left and top edges.
	 */
	int moveRight, moveDown;
	int cellWidth, halfCellWidth;
	
	/**
	 * Shuffled tile order, a permutation of 0..8; value n names screen column n%3 and row n/3.
	 */
	private int[] numbers = new int[9];
	/**
	 * Values already drawn by mixNumbers; -1 marks a free slot.
	 */
	private int[] usedNumbers = new int[9];
	
	private boolean frame;
	
	/**
	 * Picked shape (begin) and target cell (end) as column, row and shape; beginPB is true while a
	 * shape is picked.
	 */
	int beginPX, beginPY, beginPS, endPX, endPY, endPS;
	boolean beginPB;
	/**
	 * placeX and placeY hold each cell's own column and row; placeS holds the shape number, 0 for
	 * blank; matrix receives a copy of placeS in checkWay.
	 */
	int[][] placeX, placeY, placeS, matrix;
	/**
	 * Cells marked reachable by findWay; paint draws them when showReachable is set.
	 */
	boolean[][] board = new boolean[SQUARES][SQUARES];
	int[] newShapes;
	int score;
	int level;
	/**
	 * end is set once there is no room for new shapes; pictureShown is true while the whole
	 * picture is shown instead of the board.
	 */
	boolean end, pictureShown=false;
	private Image[] shapes;

	
	private Image transparent;

	
	boolean firstTime=true, showReachable;

	private JacadoLines midlet;

	// Конструктор
	JacadoLinesCanvas(JacadoLines midlet) 
	{
		// Загрузка
		try
		{		            
				// Gives paint a picture before init runs; if the load fails, picture stays null.
				picture = Image.createImage("/image1.jpg");
		}
		catch (IOException e)
		{
		}
		
		firstTime = true;
		this.midlet = midlet;
		
		// Создание изображений фигур
		shapes = new Image[NUM_DIFF_SHAPES];
		beginPB = false;

		try 
		{
			for (int i = 0; i < shapes.length; i++) 
			{
                // Loads /sh0.png to /sh4.png; shape number n is drawn with shapes[n-1].
                shapes[i] = Image.createImage("/sh" + i + ".png");
			}
			
		} catch (java.io.IOException e) {}
		
		screenWidth = getWidth();
		screenHeight = getHeight();
		cellWidth = 18;
		
		halfCellWidth = cellWidth / 2;
		
		height = cellWidth * SQUARES;
		width = cellWidth * SQUARES;
		
		// Example for a 176 by 208 screen: the board is 162 pixels square, moveRight is
		// (176-162)/2 = 7 and moveDown is 208-162-7 = 39. This leaves a 7-pixel margin under the
		// board, as at the sides, and room above for the preview.
		moveRight = (screenWidth - width) / 2;
		moveDown = (screenHeight - height) - moveRight;
		
		newX = moveRight;
		newY = moveRight;
		
		newShapes = new int[NUM_NEW_SHAPES];
		
		matrix = new int[SQUARES][SQUARES];
		placeX = new int[SQUARES][SQUARES];
		placeY = new int[SQUARES][SQUARES];
		placeS = new int[SQUARES][SQUARES];
		for (int i = 0; i < SQUARES; i++) 
		{
			for (int j = 0; j < SQUARES; j++) 
			{
				placeX[i][j] = i;
				placeY[i][j] = j;
				placeS[i][j] = BLANK;
			}
		}
	}

	public void init() 
	{
		x = halfCellWidth - 1;
		y = halfCellWidth - 1;
		end = false;
		beginPB = false;
		frame = false;
		
		pX = 0;
		pY = 0;
		
		for (int i = 0; i < SQUARES; i++) 
		{
			for (int j = 0; j < SQUARES; j++) 
			{
				placeS[i][j] = BLANK;
			}
		}
		
		// createNewShapes must run first, because addNewShapes places the previewed shapes and
		// then draws the next preview.
		createNewShapes();
		addNewShapes();
		score = 0;
		
		// With score 0 this picks level 1; if level was not already 1, it also reshuffles the
		// tiles.
		selectImage();
		firstTime = false;
		repaint();
		serviceRepaints();
	}
	
	private void selectImage() 
	{
		System.out.println("in createImages()");
		
		// Maps score within each 150-point cycle to a level: 0-49 gives 1, 50-99 gives 2 and
		// 100-149 gives 3, so score 160 gives 10 and level 1. An unchanged level returns early, so
		// the tiles and picture change only on a level switch; at game end they are reshuffled on
		// every call.
		if (end == true) 
		{
			level = 1;
		}
		else if (score % 150 < 50) 
		{
			if (level == 1)
			{
				return;
			}
			else
			{
				level = 1;
			}
		}
		else if (score % 150 < 100 ) 
		{
			if (level == 2)
			{
				return;
			}
			else
			{
				level = 2;
			}
		}
		else
		{
			if (level == 3)
			{
				return;
			}
			else
			{
				level = 3;
			}
		}
		// Resetting usedNumbers lets each of the nine mixNumbers calls find a free slot.
		for (int i=0; i<9;i++)
		{
			numbers[i] = BLANK;
			usedNumbers[i] = -1;
		}
		
		for (int i=0; i<9;i++)
		{
			numbers[i] = mixNumbers();

		}
			
		try
		{		
			picture = null;
					
				picture = Image.createImage("/image"+level+".jpg");
			}
		catch (IOException e)
		{
		}
	}
	// Перемешивание номеров клеток
	private int mixNumbers() 
	{
		// Draws k in 0..8 and scans usedNumbers up to the first free slot. On a clash it draws a
		// new k and restarts the scan at slot 0 (i becomes -1, then i++). The new k fills the free
		// slot, so nine calls after a reset give a permutation of 0..8; callers make no more than
		// nine calls per reset.
		int i = 0;
		int k = Math.abs(random.nextInt()) % 9;
		while (usedNumbers[i] != -1) 
		{
			if (usedNumbers[i] == k) 
			{
				i = -1;
				k = Math.abs(random.nextInt()) % 9;
			}
			i++;
		}
				
		usedNumbers[i] = k;
		System.out.println("k="+k);
		
		return k;
	}



	public void paint(Graphics graphics) 
	{
		
		if (Runtime.getRuntime().freeMemory() < MIN_MEMORY) 
		{
			System.gc();
		}
		
		// Runs on every paint, so reaching 50 or 100 within a cycle swaps the picture and the tile
		// order at the next repaint.
		selectImage();
		
     try
		{
      	graphics.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
      	
			// score%50/5 is the band position 0..9; at 45-49 it is 9, no tile remains and the
			// board is hidden.
			if (score%50/5==9)
	         pictureShown = true;
			
			// black tiles hide the picture; one opens for every 5 points
			for (int i=0; i<9-score%50/5; i++)
			{
				// Tiles numbers[0] up to the count stay dark, so the last listed tile opens first.
				// Example: score 23 is position 4, which leaves 5 tiles. numbers[i]=5 blacks
				// column 2, row 1 of a 3 by 3 screen grid, and the extra 2 pixels cover rounding
				// gaps.
				graphics.setClip((numbers[i]%3)*(screenWidth / 3),(numbers[i]/3)*(screenHeight / 3),screenWidth / 3 + 2,screenHeight / 3 + 2);
				
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
				// Restores the full clip so later drawing is not limited to the tile.
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
	      	
	      	
	      	if (end == false && pictureShown == false)
	      	{
		
				for (int i = 0; i < SQUARES; i++) 
				{
					for (int j = 0; j < SQUARES; j++) 
					{
						drawShape(placeX[i][j], placeY[i][j], placeS[i][j], graphics);
					}
				}

				drawBoard(graphics);

				showNewShapes(graphics);
				
				graphics.setColor(0xffff00);
				// The cursor rectangle lies one pixel outside the cell; x and y keep this position
				// for keyPressed to copy into frameX and frameY.
				x = moveRight + cellWidth * pX - 1;
				y = moveDown + cellWidth * pY - 1;

				graphics.drawRect(x, y, cellWidth + 2, cellWidth + 2);
				
				if(frame == true)
				{
					graphics.setStrokeStyle(Graphics.DOTTED);
					graphics.drawRect(frameX, frameY, cellWidth + 2, cellWidth + 2);
					graphics.setStrokeStyle(Graphics.SOLID);
				}
		
				graphics.setColor(0xffffff);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				// Right-aligned with the same margin as the preview on the left.
				graphics.drawString(String.valueOf(score), screenWidth - newX, newY, Graphics.TOP | Graphics.RIGHT);
	      	}
      	else if (pictureShown == false)
      	{
      	       // Game over reloads the level picture and the overlay on each paint, then prints
      	       // the result at fixed heights 178 and 198.
      	       try
					{		
       	        		picture = Image.createImage("/image"+level+".jpg");
      	        	
             		transparent = Image.createImage("/transparent.png");
      	        } catch (java.io.IOException e) { System.out.println(e.getMessage());}
      	        graphics.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(transparent, 0, 0, Graphics.TOP | Graphics.LEFT);
		

		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		graphics.setColor(255, 255, 0);
		graphics.drawString("GAME OVER!", getWidth()/2, 178, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString("Your score: " + score, getWidth()/2, 198, Graphics.BOTTOM | Graphics.HCENTER);
      	}
		graphics.setColor(0, 0xff, 0);
		
		// Uses the same column-first indexing as placeS.
		if (showReachable) 
		{
			for (int i = 0; i < SQUARES; i++) 
			{
				for (int j = 0; j < SQUARES; j++) 
				{
					if (board[i][j] == true) 
					{
						graphics.fillRect(moveRight + 5 + i * cellWidth, moveDown + 5 + j * cellWidth, 5, 5);
					}
				}
			}
		}
	} 
		catch (Exception e) {e.printStackTrace();}
	}

	void createNewShapes() 
	{
		for (int i = 0; i < NUM_NEW_SHAPES; i++) 
		{
			// Numbers start at 1 so that 0 stays BLANK; showNewShapes and drawShape subtract 1 to
			// index shapes.
			newShapes[i] = Math.abs(random.nextInt()) % NUM_DIFF_SHAPES + 1;
 		}
	}

	void showNewShapes(Graphics graphics) 
	{
		int k = 0;

		for (int i = 0; i < NUM_NEW_SHAPES; i++) 
		{
			k = newShapes[i] - 1;
			// Preview slots lie two cells apart: with 18-pixel cells, slot i is at newX + 36*i.
			graphics.drawImage(shapes[k], newX + i * 2 * cellWidth, newY + 1, Graphics.TOP | Graphics.LEFT);
			
			graphics.setColor(255, 255, 255);
			graphics.drawRect(newX + i * 2 * cellWidth, newY, shapes[k].getWidth(), shapes[k].getHeight());			
		}
	}

	void addNewShapes() 
	{
		// Drops the three previewed shapes on random blank cells, draws a new preview, then clears
		// at most one completed line. With too few blanks the game ends and the board is left
		// unchanged.
		if (hasRoomForNewShapes()) 
		{
			int i = 0;
			int x = Math.abs(random.nextInt()) % SQUARES;
			int y = Math.abs(random.nextInt()) % SQUARES;

			// hasRoomForNewShapes guarantees that free cells exist, so the retry loop finds a blank
			// cell for every shape.
			while (i < NUM_NEW_SHAPES) 
			{
				// Redraws random cells until a blank one turns up.
				if (placeS[x][y] != BLANK) 
				{
					do 
					{
						x = Math.abs(random.nextInt()) % SQUARES;
						y = Math.abs(random.nextInt()) % SQUARES;
					} 
					while (placeS[x][y] != BLANK);
				}
				
				placeS[x][y] = newShapes[i];
				i++;
			}

			createNewShapes();
			checkLines();
		} 
		else 
		{
			end = true;
		}
	}

	/**
	 * Stops counting at the fourth blank and returns true, so a board with three or fewer free
	 * cells ends the game.
	 */
	boolean hasRoomForNewShapes() 
	{
		int blanks = 0;
		// count blank spaces
		for (int i = 0; i < SQUARES; i++) 
		{
			for (int j = 0; j < SQUARES; j++) 
			{
				if (placeS[i][j] == BLANK) 
				{
					blanks++;
				}
				if (blanks > NUM_NEW_SHAPES) 
				{
					return true;
				}
			}
		}

		return false;
	}

	public void drawShape(int x, int y, int shape, Graphics graphics) 
	{	
		// Shape 0 (blank) draws nothing.
		if (shape > 0) 
		{
			graphics.drawImage(shapes[shape-1], moveRight + x * cellWidth, moveDown + y * cellWidth, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawBoard(Graphics graphics) 
	{
		graphics.setColor(0xffffff);
		graphics.drawLine(moveRight, moveDown, moveRight, 
			moveDown + height);
		graphics.drawLine(moveRight + width, moveDown, 
			moveRight + width, moveDown + height);
		graphics.drawLine(moveRight, moveDown, moveRight + width, 
			moveDown);
		graphics.drawLine(moveRight, moveDown + height, 
			moveRight + width, moveDown + height);
		
		// Eight inner lines each way plus the four borders form the 9 by 9 grid.
		for (int i = 1; i < SQUARES; i++) 
		{
			graphics.drawLine(moveRight + i * cellWidth, 
				moveDown, moveRight + i * cellWidth, 
				moveDown + height);
			graphics.drawLine(moveRight, 
				moveDown + i * cellWidth, moveRight + width, 
				moveDown + i * cellWidth);
		}
	}
	
	boolean checkWay() 
	{
		System.out.println("in checkWay ");
		// Copies placeS into matrix and passes the picked cell as start and the target as end; the
		// result says whether the target is adjacent or reachable through blank cells.
		for (int i = 0; i < SQUARES; i++) 
		{
			for (int j = 0; j < SQUARES; j++) 
			{
				matrix[i][j] = placeS[i][j];
			}
		}
		
		return findWay(SQUARES, SQUARES, matrix, beginPX, beginPY, endPX, endPY);
	}

	/**
	 * Scans four directions and stops at the first run of LINE_LENGTH or more equal shapes. It
	 * paints the run for half a second, blanks it, adds its length to score and returns true. Only
	 * one run is cleared per call; with no run it returns false.
	 */
	boolean checkLines() 
	{
		// check vertical
		for (int j = 0; j < SQUARES; j++) 
		{
			// Walks column j downward from row i; starts below row 4 cannot hold five cells.
			// Example: rows 2..7 equal in column 4 give i0 = 8, a run of 6, with 6 cells cleared
			// for 6 points.
			for (int i = 0; i <= SQUARES - LINE_LENGTH; i++) 
			{
				int i0 = i;
			
				if (placeS[j][i] > 0) 
				{
					try 
					{
						while (placeS[j][i0] == placeS[j][i]) 
						{
							i0++;
						}
					} catch (ArrayIndexOutOfBoundsException e) {}
									
					if (i0 - i >= LINE_LENGTH) 
					{
						showCompleteLine();
						for (int k = i; k < i0; k++) 
						{
							placeS[j][k] = BLANK;
						}
						
						score += i0 - i;
						return true;
					}
				}
			}
		}
		
		// check horizontal
		for (int i = 0; i < SQUARES; i++) 
		{
			// Same scan along row i, walking the column index.
			for (int j = 0; j <= SQUARES - LINE_LENGTH; j++) 
			{
				int j0 = j;
			
				if (placeS[j][i] > 0) 
				{
					try 
					{
						while (placeS[j0][i] == placeS[j][i]) 
						{
							j0++;
						}
					} catch (ArrayIndexOutOfBoundsException e) {}
					
					if (j0 - j >= LINE_LENGTH) 
					{
						showCompleteLine();
						for (int k = j; k < j0; k++) 
						{
							placeS[k][i] = BLANK;
						}
						
						score += j0 - j;			
						return true;
					}
				}
			}
		}
		
		// check diagonal (right-up)
		for(int j=0; j<=SQUARES - LINE_LENGTH; j++)
		{
			// Starts at column 0..4 and row 4..8 and steps one column right and one row up each
			// time, so five steps fit.
			for (int i = LINE_LENGTH - 1; i< SQUARES; i++) 
			{
				int i0 = j;
				int j0 = i;
			
				if (placeS[j][i] > 0) 
				{
					try 
					{
						while (placeS[i0][j0] == placeS[j][i]) 
						{
							i0++;
							j0--;
						}
					} catch (ArrayIndexOutOfBoundsException e) {}
					
					if (i0 - j >= LINE_LENGTH) 
					{
						showCompleteLine();
						
						// Resets j0 to the start row so the blanking loop retraces the same cells.
						j0 = i;
						for (int k = j; k < i0; k++) 
						{
							placeS[k][j0] = BLANK;
							j0--;
						}
						
						score += i0 - j;
						return true;
					}
				}
			}
		}
		
		// check diagonal (right-down)
		for(int j=0; j<=SQUARES - LINE_LENGTH; j++)
		{
			// Steps one column right and one row down from a start with both indices in 0..4.
			for (int i = 0; i<=SQUARES - LINE_LENGTH; i++) 
			{
				int i0 = j;
				int j0 = i;
				if (placeS[j][i] > 0) 
				{
					try 
					{
						while (placeS[i0][j0] == placeS[j][i]) 
						{
							i0++;
							j0++;
						}
					} catch (ArrayIndexOutOfBoundsException e) {}
					
					if (i0 - j >= LINE_LENGTH) 
					{
						showCompleteLine();
						
						j0 = i;
						for (int k = j; k < i0; k++) 
						{
							placeS[k][j0] = BLANK;
							j0++;
						}
			
						score += i0 - j;
						return true;
					}
				}
			}
		}
		
		
		return false;
	}

	void showCompleteLine() 
	{
		// Paints the board with the line still in place and blocks the calling thread for 500 ms
		// before the caller blanks it.
		repaint();
      	serviceRepaints();
		try 
		{
			Thread.sleep(500);
		} catch (InterruptedException e) 
		{
		}
	}
	
	protected void keyPressed(int keyCode) 
	{
		// Key codes -6 and -7 store a better score through the midlet and show midlet.mainCanvas;
		// the rest of the method still runs for that key.
		if (keyCode == -6 || keyCode == -7) 
		{
			if (score > midlet.highScore) 
			{
				midlet.highScore=score;
				midlet.saveHighScore();
			}
			
			midlet.currentDisplayable = midlet.mainCanvas;
			midlet.display.setCurrent(midlet.currentDisplayable);	
		}
		
		if (keyCode == '#') 
		{
			
			hiddenKeyCount++;
			if (hiddenKeyCount % 5 == 0) 
			{
				score+=5;				
			}			
		}
		
		if (keyCode == '*') 
		{
			starKeyCount++;
			if (starKeyCount % 5 == 0) 
			{
				midlet.APP_STARS=null;
				repaint();
				serviceRepaints();
			}
		}
		
		// Key 0 toggles the picture view. While the view is on at band position 9, any key leaves
		// it and adds 5 points. That moves the score into the next band, for example 47 to 52, so
		// all nine tiles close again. The repaint runs whether or not the score changed.
		if((Canvas.KEY_NUM0 == keyCode) || (pictureShown == true && score%50/5==9))
		{
			pictureShown = !pictureShown;
			if (score%50/5==9) score+=5;
			repaint();
			serviceRepaints();
		}
		
		// While the picture is shown, no other key acts on the game.
		if( pictureShown==true) return;
		
		if (end == false) 
		{
			if(getGameAction(keyCode) == Canvas.RIGHT) 
			{
				// Cursor moves stay within 0..8, and the diagonal keys move only when both steps
				// fit.
				if (pX < SQUARES-1) pX++;
			}
			else if(getGameAction(keyCode) == Canvas.LEFT) 
			{
				if (pX > 0) pX--;				
			}
			else if(getGameAction(keyCode) == Canvas.UP) 
			{
				if (pY > 0) pY--;
			}
			else if (getGameAction(keyCode) == Canvas.DOWN ) 
			{
				if (pY < SQUARES-1 ) pY++;
			}
			else if ( '1' == keyCode)  
			{
				if (pY > 0 && pX > 0) 
				{
					pY--; pX--;
				}
			}
			else if ('3' == keyCode) 
			{
				if (pY > 0 && pX < SQUARES-1) 
				{
					pY--; pX++;
				}
			}
			else if ('7' == keyCode) 
			{
				if (pY < SQUARES-1 && pX > 0) 
				{
					pY++; pX--;
				}
			}
			else if ('9' == keyCode) 
			{
				if (pY < SQUARES-1 && pX < SQUARES-1) 
				{
					pY++; pX++;
				}
			}
			else if(getGameAction(keyCode) == Canvas.FIRE)
			{
				// FIRE on a blank cell tries a move when a shape is picked; on an occupied cell it
				// picks that shape and replaces any earlier pick.
				if (placeS[pX][pY] == BLANK)
				{
					System.out.println("1");
					frame = false;
					endPX = placeX[pX][pY];
		            endPY = placeY[pX][pY];
		            endPS = placeS[pX][pY];
					
		            if (beginPB) System.out.println("2");
		            // The move happens only if checkWay finds a path, and the pick is dropped
		            // either way. A move that completes a line scores it instead of dropping new
		            // shapes.
		            if (beginPB && checkWay() == true)
		            {
		            	System.out.println("3, endPX=" + endPX + "; endPY="+ endPY+"; S=" + endPS);
		            	endPS = beginPS;
		            	placeS[endPX][endPY] = endPS;
	                    beginPS = BLANK;
	                    placeS[beginPX][beginPY] = beginPS;
	                    
	                    if (!checkLines())
						{
							addNewShapes();
						}
		            }
		            beginPB = false;
				}
				else
				{
					beginPX = placeX[pX][pY];
					beginPY = placeY[pX][pY];
					beginPS = placeS[pX][pY];
					
					beginPB = true;
					frame=true;
					// x and y still hold the cursor position from the last paint, which matches pX
					// and pY because every key repaints.
					frameX = x;
					frameY = y;
				}
			}
			repaint();
			serviceRepaints();
		}
	}
	
	// marks in board every blank cell reachable from the start cell
	boolean findWay(int rowCount, int colCount, int[][] grid, int startRow, int startCol, int endRow, int endCol) 
	{
		// Cells one step apart in a single index return true at once, without touching board.
		// Otherwise board is cleared and the start cell is marked, even though it holds the shape,
		// so spreading begins from it.
		if (startRow - endRow == -1 && startCol == endCol
		|| startRow == endRow && startCol - endCol == -1
		|| startRow - endRow == 1 && startCol == endCol
		|| startRow == endRow && startCol - endCol == 1)
		return true;
		
		for (int i = 0; i < SQUARES; i++) 
		{
			for (int j = 0; j < SQUARES; j++) 
			{
				board [i] [j] = false;
			}
		}
		board[startRow] [startCol] = true;
		
		// Marks the blank stretch on each side of the start along the second index before the
		// general sweeps.
		for (int j = startCol; j > 0; j--)
		{
			if (board[startRow] [j] && placeS [startRow] [j - 1] == BLANK)
			board[startRow] [j - 1] = true;
		}
		
		for (int j = startCol; j < SQUARES-1; j++) 
		{
			if (board [startRow] [j] && placeS [startRow] [j + 1] == BLANK)
			board [startRow] [j + 1] = true;
		}
		
		// each pass marks at least one more reachable cell until none is left, so one pass a cell
		// is enough for any winding path
		for (int i = 0; i < SQUARES * SQUARES; i++) 
		{
			// Each round sweeps from startRow down to 0, then from startRow up to 8, marking blank
			// neighbours of marked cells; marks are only ever added.
			for (int i0 = startRow; i0 >= 0; i0--) 
			{
				for (int j = SQUARES-1; j >= 0; j--) 
				{
					if (board [i0] [j]) 
					{
						if (i0 > 0 && placeS[i0-1] [j] == BLANK) board[i0-1] [j] = true;
						if (j > 0 && placeS[i0] [j-1] == BLANK) board [i0] [j-1] = true;
						if (i0 < SQUARES-1 && placeS [i0+1] [j] == BLANK) board[i0+1] [j] = true;
						if (j < SQUARES-1 && placeS [i0] [j+1] == BLANK) board [i0] [j+1] = true;
					}
				}
			}
			
			for (int i0 = startRow; i0 < SQUARES; i0++) 
			{
				for (int j = 0; j < SQUARES; j++) 
				{
					if (board [i0] [j]) 
					{
						if (i0 > 0 && placeS [i0-1] [j] == BLANK) board [i0-1] [j] = true;
						if (j > 0 && placeS[i0] [j-1] == BLANK) board [i0] [j-1] = true;
						if (i0 < SQUARES-1 && placeS [i0+1] [j] == BLANK) board[i0+1] [j] = true;
						if (j < SQUARES-1 && placeS [i0] [j+1] == BLANK) board [i0] [j+1] = true;
					}
				}
			}
		}
		
		// The target is blank, as FIRE checks, so it is marked only if a sweep reached it.
		return board [endRow] [endCol];
	}
	
	public class JacadoLinesSquare 
	{
		/**
		 * Holds one cell's column, row and shape number.
		 */
		int x, y, shape;
		
		JacadoLinesSquare(int x, int y, int shape) 
		{
			this.x = x;
			this.y = y;
			this.shape = shape;
		}
	}
}
