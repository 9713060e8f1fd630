import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener
{
    public Display2     canvas;
    public int             selectedIndex;

    private static char[] charBuffer;

    static short[] flagIndex;
    private String[]            activeItems;
    private String[]           choiceLabels;

    private int charIndex;

    private int textX;
    private int textY;
    private int lineHeight;

    private boolean dirty2;


    private short maxLines;

    private int lineCount;
    private int gold;

    private int                 cursor;
    private int                 minCursor;

    private boolean         active;
    private int animSpeed;

    /**
     * Filled by layoutBox: [0] x, [1] y, [2] inner width, [3] inner height, [4] text width, [5]
     * number of rows.
     */
    public short[] boxRect;

    public int[]    cardIds;
       public int cardCount;

       public int[] cardTypes;
       public int[][] cardFrames;
       public int[] cardRows;

    
    public int districtCount;

    public int focusX;

    public int cameraX2;
    public int cameraY;
    
    public int mapWidth;
    public int mapHeight;
    
    public boolean dirty;
    
    public int[]        costTable2;
    public int[]        rightSlots;
    
    public boolean dialogOpen;
    
    public boolean  isPlaying;
    
    public boolean musicEnabled2;
    
    
    public Image[]      images;
    public boolean[]    imageLoaded;
    public boolean iconsReady;
    
    
    byte[]  drawType;
    short[] spriteX;
    short[] spriteY;
    
       static int        screenWidth;
    static int  screenHeight;
    public static Font largeFont;
    
    public int dialogIndex;
    public int         foodCount;
    public int             playerCount;
    
    Vector eventQueue;

    
    public Cell[][] cells;
    
    public int cursorCol;
    public int cursorRow;
    
    Vector activeTasks;
    
    // Integrity values; each method returns early when its value differs from GuardTable.entries.
    public static int guardKey0 = 57360;
    public static int guardKey1 = 46846;
    public static int guardKey2 = 657;
    public static int guardKey3 = 47954;
    public static int guardKey5 = 54115;
    public static int guardKey7 = 42901;


    public void paint(Graphics g) {
        if (guardKey2 != GuardTable.entries[2]) return;
        // The box is drawn before the text so the text lies on top.
        drawBox(g);

        drawLines(g, choiceLabels);
    }
    
    public short[] layoutBox(String s, Font font, short loc)
    {

        if (guardKey0 != GuardTable.entries[0]) return null;


        int rcplot3 = animSpeed;


        int textwidth = textWidth(s, font);
        int textheight = font.getHeight();
        
        
        int linebreaks = 1;
        int padding = 8;
        int rcplot5 = 45;
        // maxLines is how many text rows fit. In portrait it uses three quarters of the usable
        // width, otherwise the height less padding. For example, width 240, height 320 and font
        // height 15 give (240-45-1-8)/4*3 = 138, and 138/16 = 8 rows.
        maxLines = (short) ((screenWidth <= screenHeight ? (screenWidth - rcplot5 - 1 - padding) / 4 * 3 : screenHeight - padding) / (textheight + 1));
        
        short textbox_width;
        if (textwidth > (screenWidth - rcplot5 - 1 - padding) / 2 && (countWords(s) != 1 || textwidth > screenWidth - rcplot5 - 1 - padding))
        {
            textbox_width = (short) (screenWidth - rcplot5 - 1 - padding);
            // The factor 10 marks that the full-width box was chosen. A rowCount of 10 or more
            // sends the code to the last branch, which divides by 10 again.
            linebreaks = 10;
        }
        else
        {
            textbox_width = measureTextWidth(s, font);
        }
        

        // This is the row count rounded up, capped at maxLines. For example, textwidth 400 in a
        // box 186 wide gives 2 rows plus a remainder, so 3 rows, and rowCount becomes 30.
        short region4 = (short)(textwidth / textbox_width); 
        
        if (textwidth % textbox_width > 0) region4++;
        if (region4 > maxLines) region4 = maxLines;
        short rowCount = (short) (region4 * linebreaks);
        
        
        if (rowCount == 1)
        {
            boxRect[4] = (short) textwidth;
        }
        else if (rowCount < 10)
        {
            boxRect[4] = textbox_width;
        }
        else 
        {
            rowCount /= 10;
            boxRect[4] = (short) (screenWidth - rcplot5 - 1 - padding);
        }

        // The width is rounded up to an even number, for example 185 becomes 186.
        boxRect[4] = (short) (boxRect[4] % 2 > 0 ? boxRect[4] + 1 : boxRect[4]);
        // boxRect[3] is the inner height between the 7-pixel top and bottom borders, hence the
        // minus 14. For example, 3 rows of height 15 give 3*16-1+8-14 = 41.
        boxRect[3] = (short) ((short) (rowCount * (textheight + 1) - 1 + padding) - 14);
        
        
        // The inner height never drops below 7. Half of the shortfall goes into gold, the vertical
        // text offset used by drawLines. Otherwise gold keeps its previous value.
        if (boxRect[3] < 7)
        {
            gold = (7 - boxRect[3]) / 2;
            boxRect[3] = 7;
        }
        
        short region3 = (short) (boxRect[3] - 7);

        // boxRect[2] is the horizontal span between the two 7-pixel corners. It is clamped to 0
        // for very narrow text.
        boxRect[2] = (short) (boxRect[4] - 8);

        
        if (boxRect[2] < 0) boxRect[2] = 0;

        if (loc == -1)
        {
            boxRect[0] = (short) ((screenWidth - boxRect[4]) / 2 + 0);
            boxRect[1] = (short) ((screenHeight - boxRect[3] - 14) / 2);
        }
        else
        {
            boxRect[0] = 44;
            // With an explicit loc, the box's top is placed at animSpeed minus (inner height - 7).
            boxRect[1] = (short) (rcplot3 - region3);
        }
        
        if (boxRect[1] < 0) 
        {
            // This sets the top to 0, so the box never starts above the screen.
            boxRect[1] -= boxRect[1];
        }

        boxRect[5] = rowCount;

        return boxRect;
    }


    public void drawBox(Graphics g) {
        
        if (guardKey7 != GuardTable.entries[7]) return;



        drawType[30] = 0;
        spriteX[30] = boxRect[0];
        spriteY[30] = boxRect[1];
        drawSprite(g, 30);


        // The edges are drawn one pixel at a time from image 45, clipped to a 1-pixel strip.
        for (int i = 0; i < boxRect[2]; i++) {
            
            g.setClip(boxRect[0] + 7 + i, boxRect[1], 1, 7);
            g.drawImage(images[45], boxRect[0] + i + 1, boxRect[1], Graphics.TOP | Graphics.LEFT);
            
            g.setClip(boxRect[0] + 7 + i, boxRect[1] + boxRect[3] + 7, 1, 7);
            g.drawImage(images[45], boxRect[0] + 7 + i, boxRect[1] + boxRect[3] - 7, Graphics.TOP | Graphics.LEFT);
            
        }


        for (int i = 0; i < boxRect[3]; i++) {
            
            g.setClip(boxRect[0], boxRect[1] + 7 + i, 7, 1);
            g.drawImage(images[45], boxRect[0], boxRect[1] + i + 1, Graphics.TOP | Graphics.LEFT);

            g.setClip(boxRect[0] + 7 + boxRect[2], boxRect[1] + 7 + i, 7, 1);
            g.drawImage(images[45], boxRect[0] + 7 + boxRect[2], boxRect[1] + i - 7 + 1, Graphics.TOP | Graphics.LEFT);
            
        }



        drawType[30] = 2 + 1;
        spriteX[30] = boxRect[0];
        spriteY[30] = (short) (boxRect[1] + boxRect[3] + 7);
        drawSprite(g, 30);
        
        
        drawType[30] = 1;
        spriteX[30] = (short) (boxRect[0] + 7 + boxRect[2]);
        spriteY[30] = boxRect[1];
        drawSprite(g, 30);
        
        
        drawType[30] = 2;
        spriteX[30] = (short) (boxRect[0] + 7 + boxRect[2]);
        spriteY[30] = (short) (boxRect[1] + boxRect[3] + 7);
        drawSprite(g, 30);
        

        g.setColor(0xFFFFFF);
        // The fill must come after the corner sprites. drawSprite resets the clip to the full
        // screen, which undoes the 1-pixel strips set by the edge loops.
        g.fillRect(boxRect[0] + 7, boxRect[1] + 7, boxRect[2], boxRect[3]);

        // Arrows appear only after all text is revealed and there are more lines than minCursor.
        if (dirty2 && lineCount > minCursor) {
            if (cursor >= lineCount - 1) {
                drawArrows(g, 0);
            }
            else if (cursor < minCursor) {
                drawArrows(g, 1);
            }
            else {
                drawArrows(g, 2);
            }
        }
    }
    
    // direction 0: up arrow, 1: down arrow, 2: both
    private void drawArrows(Graphics g, int direction) {
        
        if (guardKey3 != GuardTable.entries[3]) return;

        int x, y;

        g.setColor(0);
        x = boxRect[0] + 7 + boxRect[2] + 7 - 2; 

        if (direction == 0 || direction == 2) { 
            
            y = boxRect[1] + 7 + 3; 

            // Each row j runs from x-5+j to x-1-j, giving widths 5, 3 and 1, a small triangle.
            // Here it narrows upward.
            for (int j = 0; j < 3; j++) g.drawLine(x - 2 - 3 + j - 1 + 1, y - j, x - 1 - j, y - j);
        }

        if (direction == 1 || direction == 2) { 

            y = boxRect[1] + boxRect[3] + 7 - 3; 

            // Same triangle, narrowing downward.
            for (int j = 0; j < 3; j++) g.drawLine(x - 2 - 3 + j - 1 + 1, y + j, x - 1 - j, y + j);
            
        }
    }


    /**
     * Reveals one character per call. At the end of a line it moves to the next line and starts it
     * as an empty string. It returns false once every line is shown, and sets dirty2 so drawBox
     * shows the scroll arrows.
     */
    private boolean advanceText() {
        
        if (guardKey0 != GuardTable.entries[0]) return false;
        

        if (choiceLabels == null || activeItems == null)
            return false;

        if (cursor >= lineCount) {
            dirty2 = true;
            return false;
        }
        
        if (charIndex == choiceLabels[cursor].length()) {
            cursor++;
            if (cursor >= lineCount) {
                dirty2 = true;
                active = true;
                return false;
            }
            activeItems[cursor] = new String();
            charIndex = 0;
        } else {
            char next = choiceLabels[cursor].charAt(charIndex);
            if (activeItems[cursor] != null) {
                activeItems[cursor] = new StringBuffer().append(activeItems[cursor]).append(next).toString();
                charIndex++;
            }
        }
        active = true;

        return true;
    }


    public void drawLines(Graphics g, String[] lines) {
        
        if (guardKey2 != GuardTable.entries[2]) return;
        
        if (lines == null) {
            return;
        }

        int i = 0;
        g.setFont(largeFont);
        g.setColor(0x0);

        // advanceText can leave cursor one past the last line, so it is pulled back to the last
        // index here.
        if (cursor == lines.length) cursor = lines.length - 1;
        
        // Draws up to minCursor lines ending at cursor, newest at textY and older ones lineHeight
        // higher each.
        while (i < minCursor) {
            if (i < lines.length) {
                if (cursor - i >= 0) {
                    
                    // Centering uses the full label width, not the revealed part, so text does not
                    // shift sideways while it is typed out.
                    int textx = (boxRect[4] - textWidth(lines[cursor - i], largeFont)) / 2;
                    g.drawString(
                                activeItems[cursor - i], 
                                textX + textx + 0, 
                                gold + textY - i * lineHeight, 
                                Graphics.TOP | Graphics.LEFT
                                );
                }
                i++;
            }
        }
    }

    public void initSlots()
    {
        
        if (guardKey7 != GuardTable.entries[7]) return;

        // One slot per 18-pixel row above the bottom area. For example, height 320 gives 251/18+1
        // = 14 slots. Slots at or beyond the count are -1 (empty), and the rest stay 0.
        costTable2 = new int[(screenHeight - 28 - 2 - 21 - 18) / 18 + 1];  

        for (int i = 0; i < costTable2.length; i++)
        {
            if (districtCount < i + 1)
            {
                costTable2[i] = -1;
            }
        }       

        rightSlots = new int[(screenHeight - 28 - 2 - 21 - 18) / 18 + 1];  

        for (int i = 0; i < rightSlots.length; i++)
        {
            if (focusX < i + 1)
            {
                rightSlots[i] = -1;
            }
        }       
    }

    public void updateAnimation()
    {
        if (guardKey5 != GuardTable.entries[5]) return;
        
        
        handleDialogInput();

        if (dirty) {
            
            if (mapWidth > 0) {
                
                mapWidth--;
                
                cameraY++;
                
                if (cameraY > 2) cameraY = 0;
                
                cardCount++;
                
                if (cardCount >= cardTypes.length) cardCount = 0;
                
                costTable2[0] = cardTypes[cardCount];
                // During the spin, cameraY cycles 0..2 and both slot 0 entries show the same
                // cycling card.
                rightSlots[0] = cardTypes[cardCount];
                
            } else if (mapWidth == 0) {
                
                switch (cameraY) {
                    case 0: requestPlay(41); break;
                    case 1: requestPlay(42); break;
                    case 2: requestPlay(43); break;
                    
                }
                
                // cameraX2 is the left choice and cameraY the result. cameraY one step after
                // cameraX2 (mod 3) costs districtCount, two steps after costs focusX, and equal
                // changes nothing. isPlaying records which side lost.
                switch (cameraX2) {
                    case 0:
                        if (cameraY == 1) {
                            districtCount--;
                            isPlaying = true;
                        } else if (cameraY == 2){
                            focusX--;
                            isPlaying = false;
                        }
                        break;
                    case 1:
                        if (cameraY == 2) {
                            districtCount--;
                            isPlaying = true;
                        } else if (cameraY == 0){
                            focusX--;
                            isPlaying = false;
                        }
                        break;
                    case 2:
                        if (cameraY == 0) {
                            districtCount--;
                            isPlaying = true;
                        } else if (cameraY == 1){
                            focusX--;
                            isPlaying = false;
                        }
                        break;
                    
                }
                
                mapHeight = 30;
                // Setting -1 makes this branch run once per round. mapHeight then drives 30 more
                // frames.
                mapWidth = -1;
            }
            
            
            if (mapHeight > 0) {

                mapHeight--;
                
                // Frames 29..16 animate both sides. cardCount is reset when mapHeight reaches 16,
                // so the loser's cardRows animation starts at its first frame.
                if (mapHeight > 15) {
                    
                    cardCount++;
                    if (cardCount >= cardFrames[0].length) cardCount = 0;
                    costTable2[0] = cardFrames[cameraX2][cardCount];
                    rightSlots[0] = cardFrames[cameraY][cardCount];
                    if ((mapHeight - 1) == 15) cardCount = 0;
                    
                    musicEnabled2 = true;
                } else {
                    
                    // On a tie neither slot animates and no sound plays.
                    if (cameraX2 != cameraY) { 
                        
                        cardCount++;
                        
                        if (isPlaying) {
                            
                            // musicEnabled2 latches the sound so it plays once per round. The
                            // sound differs when the losing side has nothing left.
                            if (musicEnabled2) {
                                if (districtCount > 0) requestPlay(45);
                                else requestPlay(17);
                                musicEnabled2 = false;
                            }
                            
                            if (cardCount < cardRows.length) costTable2[0] = cardRows[cardCount];
                            
                            
                        } else {
                            
                            if (musicEnabled2) {
                                if (focusX > 0) requestPlay(44);
                                else requestPlay(16);
                                musicEnabled2 = false;
                            }
                            
                            
                            if (cardCount < cardRows.length) rightSlots[0] = cardRows[cardCount];
                            
                        }
                        
                    }
                    
                }
            } else if (mapHeight == 0) {
                
                // This runs on the frame after mapHeight reaches 0. Setting mapHeight to -1 below
                // keeps it from running again.
                dirty = false;
                
                
                if (costTable2[0] == -1) {
                    
                    // Clears the topmost filled slot of the loser. The top slot is kept only when
                    // the count is at least the number of slots. Slot 0 is then reset to 0.
                    for (int i = costTable2.length - 1; i >= 0; i--) {
                        if (costTable2[i] != -1) {
                            
                            if (costTable2.length > districtCount || i != costTable2.length - 1) costTable2[i] = -1;
                            costTable2[0] = 0;
                            break;
                        }
                    }
                } else {
                    
                    costTable2[0] = 0;
                }
                
                if (rightSlots[0] == -1) {
                    
                    for (int i = rightSlots.length - 1; i >= 0; i--) {
                        if (rightSlots[i] != -1) {
                            if (rightSlots.length > focusX || i != rightSlots.length - 1) rightSlots[i] = -1;
                            rightSlots[0] = 0;
                            break;
                        }
                    }
                } else {
                    
                    rightSlots[0] = 0;
                }
                
                
                // The match ends when either side's count reaches zero. The result goes to the
                // type-3 task on the cursor cell.
                if (districtCount <= 0 || focusX <= 0) {
                
                    Task task = null;
                    for (int i = 0; i < activeTasks.size(); i++) {
                        task = (Task) activeTasks.elementAt(i);
                        if (task.cell == cells[cursorRow][cursorCol] && task.type == 3) {
                            break;
                        }
                    }

                    if (task != null) {
                        short[] event = new short[3];

                        event[0] = 1;

                        if (districtCount > 0) {
                            event[1] = 0; 
                            event[2] = 162; 
                            
                            task.cell.busy = false;
                            task.cell.marked = false;
                            task.won = true;

                            task.finished = true;
                            task.complete();
                            
                            foodCount++;
                            
                        } else if (focusX > 0) {
                            event[1] = 0; 
                            event[2] = 161; 

                            task.won = false;
                            // For example, owner level 1 gives (7-2)*150 = 750, and level 3 gives
                            // 150.
                            task.delay = (short) ((7 - 2 * task.owner.level) * 150);
                            task.waiting = true; 
                            
                            playerCount++;
                            
                        }

                        eventQueue.addElement(event);
                        
                        // The event is queued before startLevel(32) is called.
                        startLevel(32);
                        
                    }
                }
                
                mapHeight = -1;
            }
        }     
    }


    /**
     * dialogIndex holds the last key code and is cleared on every call, so each press acts once.
     * Keys are ignored while a round runs.
     */
    public void handleDialogInput() {
        
        if (guardKey0 != GuardTable.entries[0]) return;
                
        if (dirty) {
            
            dialogIndex = 0;
            return;
        }

        if (!dialogOpen) {
            switch (dialogIndex) {
                case -6:
                case -5:
                // 52, 53 and 54 are the Canvas KEY_NUM4, KEY_NUM5 and KEY_NUM6 codes.
                case 53:
                {
                    
                    requestPlay(40);

                    // Sets the number of spin frames before the result is taken.
                    mapWidth = randomBetween(5 * 2, 10 * 2);
                    
                    dirty = true;
                    
                    break;
                }
                case -4:
                case 54:
                {
                    
                    cameraX2++;
                    
                    // Choices wrap within 0..2.
                    if (cameraX2 > 2) cameraX2 = 0;
                    
                    break;
                }
                case -3:
                case 52:
                {
                    
                    cameraX2--;
                    
                    if (cameraX2 < 0) cameraX2 = 2;
                    
                    break;
                }
            }
        }
        dialogIndex = 0;
    }


    public void drawScene(Graphics g)
    {
        
        if (guardKey0 != GuardTable.entries[0]) return;
        
        
        int x, y;
        
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);



        // The first row starts far enough left to cover the screen edge, and alternate rows shift
        // by half a 72-pixel tile. For example, width 240 gives x = -96 and -60.
        x = screenWidth / 2 - 36 * 2 - 36 * 2 * ((screenWidth / 2 - 36) / (36 * 2) + 1);
        y = 0 - 18;


        // background rows, every other row shifted by half a tile
        while (y <= screenHeight)
        {
            int tileX = x;
            while (tileX <= screenWidth)
            {
                drawType[0] = 0;
                spriteX[0] = (short) tileX;
                spriteY[0] = (short) y;
                drawSprite(g, 0);

                tileX += 36 * 2;
            }
            if (x == screenWidth / 2 - 36 * 2 - 36 * 2 * ((screenWidth / 2 - 36) / (36 * 2) + 1)) x = screenWidth / 2 - 36 - 36 * 2 * ((screenWidth / 2 - 36) / (36 * 2) + 1);
            else x = screenWidth / 2 - 36 * 2 - 36 * 2 * ((screenWidth / 2 - 36) / (36 * 2) + 1); 
            y += 18;
        }


        // The number of rows matches the length set in initSlots. Index 0 is drawn in the bottom
        // row because the index counts down as y grows.
        int maxForLeft = (screenHeight - 28 - 2 - 21 - 18) / 18;
        
        
        x = screenWidth / 2 - 36 - 10;
        y = 0;
        
        while (y <= screenHeight - 28 - 2 - 21 - 18) 
        {
        
            if (costTable2[maxForLeft] != -1)
            {
                drawType[45] = (byte)costTable2[maxForLeft];
                spriteX[45] = (short) x;
                spriteY[45] = (short) y;
                drawSprite(g, 45);
            }
            maxForLeft--;
            // The slot column zig-zags between two x positions on each row.
            if (x == screenWidth / 2 - 36 - 10) x = screenWidth / 2 - 36 - 36;
            else x = screenWidth / 2 - 36 - 10;
            y += 18;
        }
    
        
        
        int maxForRight = (screenHeight - 28 - 2 - 21 - 18) / 18;
        
        
        x = screenWidth / 2 + 36 + 10;
        y = 0;
        
        while (y <= screenHeight - 28 - 2 - 21 - 18) 
        {
        
            if (rightSlots[maxForRight] != -1)
            {
                drawType[46] = (byte)rightSlots[maxForRight];
                spriteX[46] = (short) x;
                spriteY[46] = (short) y;
                drawSprite(g, 46);
            }
            maxForRight--;
            if (x == screenWidth / 2 + 36 + 10) x = screenWidth / 2 + 36 + 36;
            else x = screenWidth / 2 + 36 + 10;
            y += 18;
        }
        

        y = -12;
        
        
        drawType[47] = 0;
        spriteX[47] = 0;
        spriteY[47] = (short) y;
        drawSprite(g, 47);
            
        
        drawType[47] = 1;
        spriteX[47] = (short) (screenWidth - 44);
        spriteY[47] = (short) y;
        drawSprite(g, 47);
            
                
        drawType[47] = 0;
        spriteX[47] = (short) (screenWidth / 2);
        spriteY[47] = (short) y;
        drawSprite(g, 47);
            
     
        drawType[47] = 1;
        spriteX[47] = (short) (screenWidth / 2 - 44);
        spriteY[47] = (short) y;
        drawSprite(g, 47);


        x = screenWidth / 2 - 6;
        y+= 81;
        
        while(y < screenHeight - 28 - 20 - 40)
        {
            
            drawType[48] = 1;
            spriteX[48] = 0;
            spriteY[48] = (short) y;
            drawSprite(g, 48);
            
            
            drawType[48] = 0;
            spriteX[48] = (short) x;
            spriteY[48] = (short) y;
            drawSprite(g, 48);
            
            
            drawType[48] = 1;
            spriteX[48] = (short) (x + 6);
            spriteY[48] = (short) y;
            drawSprite(g, 48);
            
            
            drawType[48] = 0;
            spriteX[48] = (short) (screenWidth - 6);
            spriteY[48] = (short) y;
            drawSprite(g, 48);
    
            y+= 18 + 1;
        }

        y = screenHeight - 28 - 20 - 1;
        x = 12;
        while (x < screenWidth) 
        {
            drawType[51] = 0;
            spriteX[51] = (short) x;
            spriteY[51] = (short) y;
            drawSprite(g, 51);

            x+= 60 + 3;
        }

        x = -12;
        y = screenHeight - 28 - 20 - 40;
        
        drawType[49] = 0;
        spriteX[49] = (short) x;
        spriteY[49] = (short) y;
        drawSprite(g, 49);
    
     
        drawType[49] = 0;
        spriteX[49] = (short) (screenWidth - 12);
        spriteY[49] = (short) y;
        drawSprite(g, 49);
        

        drawType[49] = 0;
        spriteX[49] = (short) (screenWidth / 2 - 12);
        spriteY[49] = (short) y;
        drawSprite(g, 49);

        y = screenHeight - 28 -2;

        g.setColor(0x36271E);
        g.fillRect(0, y, screenWidth, screenHeight - y);

        x = 0;

        while (x < screenWidth)
        {
            drawType[52] = 0;
            spriteX[52] = (short) x;
            spriteY[52] = (short) y;
            drawSprite(g, 52);

            x += 20;
        }

        x = screenWidth / 2 - 3;
        y += 2;

        while (y < screenHeight)
        {
            drawType[53] = 0;
            spriteX[53] = (short) x;
            spriteY[53] = (short) y;
            drawSprite(g, 53);


            y += 12 + 1;
        }


        
        // Centers three 28-pixel icon steps (84 pixels) in the left half. For example, width 240
        // gives x = 18.
        x = (screenWidth / 2 - 84) / 2;
        y = screenHeight - 28;
        
        int iconGap2 = 7;
        
        for (int i = 0; i < 4-1; i++) {
        
            if (i == cameraX2) {
                
                drawType[19] = 0;
                spriteX[19] = (short) (x + (4 * iconGap2) * i);
                spriteY[19] = (short) (y);
                drawSprite(g, 19);
            }
            
            drawType[17] = (byte)cardIds[i];
            spriteX[17] = (short) (x + (4 * iconGap2) * i + 0 + 2);
            spriteY[17] = (short) (y + 2);
            drawSprite(g, 17);
        }
        
        drawNumber(g, districtCount, 0, y - 2 - 10 - 0, 55);
        
        x = screenWidth / 2 + (screenWidth / 2 - 84) / 2;
        y = screenHeight - 28;
        
        for (int i = 0; i < 4-1; i++) {
        
            // The right side's highlight shows only during a round.
            if (i == cameraY && dirty) {
                
                drawType[19] = 0;
                spriteX[19] = (short) (x + (4 * iconGap2) * i);
                spriteY[19] = (short) (y);
                drawSprite(g, 19);
            }
            
            drawType[17] = (byte)cardIds[i];
            spriteX[17] = (short) (x + (4 * iconGap2) * i + 0 + 2);
            spriteY[17] = (short) (y + 2);
            drawSprite(g, 17);
        }
        
        drawNumber(g, focusX, screenWidth - 0 - 7, y - 2 - 10 - 0, 55);
        
    }
    
    
    // Reads a big-endian count followed by that many big-endian shorts.
    public short[] readShortArray(InputStream inputstream) throws Exception {
        
        if (guardKey2 != GuardTable.entries[2]) return null;

        byte[] temp = new byte[2];
        inputstream.read(temp, 0, 2);
        // The count is read big-endian as a signed short. For example, bytes 0x01 0x2C give 300.
        short temp2 = (short)(((temp[0] << 8) & 0xFF00) | (temp[1] & 0xFF));
        short[] anArray = new short[temp2];

        for (int i = 0; i < temp2; i++) {
            inputstream.read(temp, 0, 2);
            anArray[i] = (short)(((temp[0] << 8) & 0xFF00) | (temp[1] & 0xFF));
        }
        return anArray;
    }


        
    public void resetImageFlags() {

        if (guardKey1 != GuardTable.entries[1]) return;
        

        // Marks all 65 images as wanted for the next loadImages.
        for (int j = 0; j < 65; j++)
            imageLoaded[j] = true;
    }


    public void loadImages() {
        
        if (guardKey1 != GuardTable.entries[1]) return;
        

        if (iconsReady)
            return;

        InputStream inputstream = null;
        int i = -1;


        // Images with imageLoaded false are released. i ends as the highest wanted index that is
        // still null, and reading stops there.
        for (int j = 0; j < 65; j++) {
            if (!imageLoaded[j]) {
                
                images[j] = null;
                
                System.gc();
            } else if (images[j] == null)
                i = j;
        }

        System.gc(); 


        try {
            if (i >= 0) {
                
                inputstream = openResource(this.getClass(), "i");
                
                if (inputstream != null) {
                    // the resource starts with a table of image sizes, followed by the image data
                    short[] imageLengths = readShortArray(inputstream);
                    
    
                    // Entries follow the size table in order, so every entry that is not loaded
                    // must be skipped to stay aligned.
                    for (int l = 0; l <= i && l < imageLengths.length; l++) {
                        if (imageLoaded[l] && images[l] == null) {
                            short imgSize = imageLengths[l];
                            if (imgSize > 0) {
                                byte[] imgData = new byte[imgSize];
                                inputstream.read(imgData, 0, imgSize);
                                images[l] = Image.createImage(imgData, 0, imgSize);
                            }
                        } else
                            inputstream.skip(imageLengths[l]);
                        
                        System.gc();
                    }
                }
            }


        } catch (Exception e) {
        } finally {
            if (inputstream != null) {
                try {inputstream.close();}catch(Exception e){}
            }
        }
    
        // This is set even when loading fails, and later calls then return at once until
        // iconsReady is cleared.
        iconsReady = true;
        
    }
    

    
    public void noop() {
        
        if (guardKey1 != GuardTable.entries[1]) return;

    }
    


    
    int frameCount(int flag) {
        
        if (guardKey0 != GuardTable.entries[0]) return 0;
        

        // flagIndex holds five shorts per sprite: image index, cell width, cell height, x offset
        // and y offset.
        flag *= 5;

        Image image = images[flagIndex[flag + 0]];

        if (image != null) {
            
            short cellW = flagIndex[flag + 1];
            short cellH = flagIndex[flag + 2];
            
            int cols = image.getWidth() / cellW;
                  if (cols < 1) cols = 1;
                       int rows = image.getHeight() / cellH;
                  if (rows < 1) rows = 1;
            

            return cols * rows;
        }

        return 0;
    }
    
    
    void drawSprite(Graphics g, int i) {
        
        if (guardKey3 != GuardTable.entries[3]) return;
        

        int flag = i * 5;

        Image image = images[flagIndex[flag + 0]];

        int spriteX;
        int spriteY;

        int frameX;
        int frameY;

        if (image != null) {
            short sxoff = flagIndex[flag + 1];
            short syoff = flagIndex[flag + 2];
            
            int cols = image.getWidth() / sxoff;
                  if (cols < 1) cols = 1;
                       int rows = image.getHeight() / syoff;
                  if (rows < 1) rows = 1;
            
            
            spriteX = (int)this.spriteX[i] + flagIndex[flag + 3];

            spriteY = (int)this.spriteY[i] + flagIndex[flag + 4];


            // drawType is the frame number, counted row by row. For example, frame 5 on a 4-column
            // sheet is column 1, row 1.
            frameX = drawType[i] % cols;

            frameY = (drawType[i] / cols) % rows;
            

            // Only one cell is shown. The whole sheet is drawn shifted under the clip.
            g.setClip(spriteX, spriteY, sxoff, syoff);
            
            g.drawImage(image, spriteX - frameX * sxoff,
                    spriteY - frameY * syoff,
                    Graphics.TOP | Graphics.LEFT);
            
            // Restoring the full-screen clip here lets callers draw without a clip.
            g.setClip(0, 0, screenWidth, screenHeight);
            
        }

    }
}
