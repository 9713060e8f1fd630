import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {
   short[][] grid;
   public GameModule module;
   public int screenId;
   public int cursorY;
   public boolean paused;
   private int[] levelIds;
   public int mode;
   static byte[] stringTable;
   static byte byteFlag;
   static String defaultLanguage;
   static String[][] headerEntries;
   public static byte[] flags;
   private static char[] charTable;
   InputStream resourceStream;
   public Thread loaderThread;
   public int loadProgress;
   public int levelBefore;
   public int playerX;
   public int playerY;
   public int focusIndex;
   public int scrollOffset;
   public int pendingSelection;
   public int food;
   int dayCounter;
   int animDelay;
   int dragX;
   int animLimit;
   public String[] labels;
   public int drawCount;
   public static Font font;
   public int dialogIndex;
   byte[] saveData;
   byte difficulty;
   public GameCanvas game;
   public static int debugFlag;

   // Integrity keys; each guarded method returns early unless its key matches GuardTable.keys.
   public static int guardKey0 = 57360;
   public static int guardKey1 = 46846;
   public static int guardKey2 = 657;
   public static int guardKey3 = 47954;
   public static int guardKey4 = 57360;
   public static int guardKey5 = 54115;
   public static int guardKey6 = 61861;
   public static int guardKey7 = 42901;

   private int loadLanguage(String requested) {
      if (guardKey6 != GuardTable.keys[6]) {
         return 0;
      }
    
      byte result = 0;
    
      try {
         String lang = null;
      
         // Mode 0 loads nothing and reports -1; mode 1 always uses the default language; mode 2
         // uses the request as a file name; mode 3 maps the request through headerEntries, first
         // match wins.
         switch (byteFlag) {
            case 0:
               result = -1;
               break;
            case 1:
               lang = defaultLanguage;
               break;
            case 2:
               lang = requested;
               break;
            case 3:
               boolean searching = true;
               int index = 0;
            
               while(index < headerEntries.length && searching) {
                  if (headerEntries[index][0].compareTo(requested) == 0) {
                     lang = headerEntries[index][1];
                     searching = false;
                  }
               
                  ++index;
               }
            default:
         }
         if (result != -1) {
            // An unmatched request, or a null one in mode 1 or 3, falls back to the default
            // language.
            if (lang == null) {
               lang = defaultLanguage;
            }
         
            InputStream stream = openResource(this.getClass(), "/" + lang + "." + "lng");
            // The default file is retried only when a different language was tried first.
            if (stream == null && lang.compareTo(defaultLanguage) != 0) {
               stream = openResource(this.getClass(), "/" + defaultLanguage + "." + "lng");
            }
         
            if (stream == null) {
               result = -1;
            } else {
               byte[] header = new byte[2];
               stream.read(header, 0, 2);
               // The header is a little-endian 16-bit total size that counts its own two bytes, so
               // bytes 0x10 0x01 give 272 - 2 = 270 bytes of table.
               int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
               if (length < 0) {
                  result = -1;
               } else {
                  byte[] data = new byte[length];
                  stream.read(data);
                  stringTable = data;
               
                  try {
                     stream.close();
                  } catch (Exception closeError) {
                     result = -1;
                  }
               }
            }
         }
      } catch (Exception error) {
         ;
      }
    
      return result;
   }

    public void exitIfNegative(int code) {
        if (guardKey0 != GuardTable.keys[0]) {
            return;
        }
    
        // Only negative codes end the app; zero and positive codes do nothing.
        if (code < 0) {
            this.destroyApp(true);
        }
    }

   public static String getString(int index) {
      if (guardKey5 != GuardTable.keys[5]) {
         return null;
      }
    
      String text = null;
      // With no table loaded, a fixed marker string comes back in place of any entry.
      if (byteFlag == 0) {
         return "BAADFOOD";
      } else {
         ++index;
         int offset = index * 2;
         // An index whose offset falls past the table yields an empty string rather than null.
         if (offset >= 0 && offset < stringTable.length) {
            // Offsets are 16-bit little-endian pairs starting at byte 1, so string i spans pair
            // i+1 to pair i+2 and each string ends where the next begins; for i = 0 the start is
            // bytes 3-4 and the end is bytes 5-6.
            int end = (stringTable[offset + 4] + 256) % 256 << 8 | (stringTable[offset + 3] + 256) % 256;
            int start = (stringTable[offset + 2] + 256) % 256 << 8 | (stringTable[offset + 1] + 256) % 256;
            byte[] raw = new byte[end - start];
            System.arraycopy(stringTable, start, raw, 0, raw.length);
            // The first byte selects the encoding: 0 platform default, 1 16-bit little-endian chars, 2 UTF.
            switch (stringTable[0]) {
               case 0:
                  text = new String(raw, 0, raw.length).replace('\r', '\n');
                  break;
               case 1:
                  StringBuffer buffer = new StringBuffer(raw.length / 2);
                  start = 0;
               
                  // A trailing odd byte is dropped; each pair forms one char, low byte first.
                  while(start < raw.length - 1) {
                     buffer.append((char)((raw[start + 1] + 256) % 256 << 8 | (raw[start] + 256) % 256));
                     start += 2;
                  }
               
                  text = buffer.toString().replace('\r', '\n');
                  break;
               case 2:
                  // readUTF expects a 2-byte big-endian length before the bytes, so one is
                  // prepended; a 16-bit offset difference always fits. On a decoding error text
                  // stays null.
                  byte[] utf = new byte[raw.length + 2];
                  utf[0] = (byte)(raw.length >>> 8);
                  utf[1] = (byte)raw.length;
                  System.arraycopy(raw, 0, utf, 2, raw.length);
               
                  try {
                     DataInputStream input = new DataInputStream(new ByteArrayInputStream(utf));
                     text = input.readUTF().replace('\r', '\n');
                  } catch (Exception error) {
                     ;
                  }
            }
         
            return text;
         } else {
            return "";
         }
      }
   }

    byte[] readByteVector() {
        if (guardKey6 != GuardTable.keys[6]) {
            return null;
        }
    
        byte[] data = null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            // Counts in these readers are big-endian and unsigned, so 0 to 65535; note the
            // language header is little-endian instead.
            int length = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            data = new byte[length];

            for (int index = 0; index < length; ++index) {
                this.resourceStream.read(buffer, 0, 1);
                data[index] = buffer[0];
            }
        } catch (Exception error) {
        }

        return data;
    }

    byte[][] readByteTable() {
        if (guardKey5 != GuardTable.keys[5]) {
            return null;
        }
    
        byte[][] table = (byte[][])null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            // The row count is read before the column count; the file must keep this order.
            int rows = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int columns = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            table = new byte[rows][columns];

            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    this.resourceStream.read(buffer, 0, 1);
                    table[row][column] = buffer[0];
                }
            }
        } catch (Exception error) {    
        }

        return table;
    }

    byte[][][] readByteCube() {
        if (guardKey6 != GuardTable.keys[6]) {
            return null;
        }
    
        byte[][][] cube = (byte[][][])null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            // Dimensions come outermost first, and the data follows in the same nesting order.
            int sizeA = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int sizeB = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int sizeC = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            cube = new byte[sizeA][sizeB][sizeC];

            for (int first = 0; first < sizeA; ++first) {
                for (int second = 0; second < sizeB; ++second) {
                    for (int third = 0; third < sizeC; ++third) {
                        this.resourceStream.read(buffer, 0, 1);
                        cube[first][second][third] = buffer[0];
                    }
                }
            }
        } catch (Exception error) {
        }

        return cube;
    }

    short[] readShortVector() {
        if (guardKey0 != GuardTable.keys[0]) {
            return null;
        }
    
        short[] data = null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            int length = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            data = new short[length];

            for (int index = 0; index < length; ++index) {
                this.resourceStream.read(buffer, 0, 2);
                // Values are big-endian and the cast makes them signed, so 0xFFFF becomes -1.
                data[index] = (short)(buffer[0] << 8 & '\uff00' | buffer[1] & 255);
            }
        } catch (Exception error) {
        }

        return data;
    }

    short[][] readShortTable() {
        if (guardKey7 != GuardTable.keys[7]) {
            return null;
        }
    
        short[][] table = (short[][])null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            int rows = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int columns = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            table = new short[rows][columns];

            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    this.resourceStream.read(buffer, 0, 2);
                    table[row][column] = (short)(buffer[0] << 8 & '\uff00' | buffer[1] & 255);
                }
            }
        } catch (Exception error) {    
        }

        return table;
    }

    short[][][] readShortCube() {
        if (guardKey4 != GuardTable.keys[4]) {
            return null;
        }
    
        short[][][] cube = (short[][][])null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            int sizeA = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int sizeB = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int sizeC = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            cube = new short[sizeA][sizeB][sizeC];

            for (int first = 0; first < sizeA; ++first) {
                for (int second = 0; second < sizeB; ++second) {
                    for (int third = 0; third < sizeC; ++third) {
                        this.resourceStream.read(buffer, 0, 2);
                        cube[first][second][third] = (short)(buffer[0] << 8 & '\uff00' | buffer[1] & 255);
                    }
                }
            }
        } catch (Exception error) {
        }
    
        return cube;
    }

   protected void startApp() {
      // The first start launches GuardTable and bumps debugFlag; every later start, such as a
      // resume after pause, shows the start screen instead.
      if (debugFlag == 0) {
         (new GuardTable(this)).start();
         ++debugFlag;
      } else {
         this.showStartScreen();
      }
   }

    protected void pauseApp() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
    
        // Resources are kept only on screen 27 while the game is in state 145; everywhere else
        // pausing releases them and marks the app paused.
        if (this.screenId != 27 || this.game.state != 145) {
            releaseAll();
            this.paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
    
        // The display is cleared and resources released before notifyDestroyed, which must come
        // last.
        releaseAll();
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }

    public void startLevel(int screen) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
    
        // The current screen is saved before any change so applyScreenRules and the loader can see
        // where the move came from.
        this.cursorY = this.screenId;
        this.loadProgress = screen;
        this.levelBefore = this.screenId;
        this.dialogIndex = 0;
        this.dayCounter = 0;
        this.animDelay = 15;
        this.dragX = 0;
        this.animLimit = 15;
        
        boolean found = false;
        // The byte counter limits levelIds to 127 entries; a longer array wraps negative and no
        // level is ever found.
        byte index = (byte)this.levelIds.length;

        while(true) {
            --index;
            if (index <= -1) {
                break;
            }

            if (this.levelIds[index] == screen) {
                found = true;
                break;
            }
        }

        // Listed levels load on a separate thread with screenId 0 in the meantime; other screens
        // switch at once on this thread.
        if (found) {
            this.loaderThread = new LevelLoader(this);
            this.screenId = 0;
            this.loaderThread.start();
        } else {
            applyScreenRules(this.levelBefore);
            enterScreen(this.loadProgress);
            this.dialogIndex = 0;
            // -1 in pendingSelection or food means nothing to restore; a set value is applied once
            // and then cleared.
            if (this.pendingSelection != -1) {
                this.focusIndex = this.pendingSelection;
                this.pendingSelection = -1;
            }

            if (this.food != -1) {
                this.scrollOffset = this.food;
                this.food = -1;
            }

            this.screenId = this.loadProgress;
        }
    }

    public void handlePendingAction() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
    
      // The action is taken and reset before dispatch, so handleAction can queue a new one without
      // it being lost.
      int key = this.dialogIndex;
      this.dialogIndex = 0;
      int screen;
      switch (key) {
         case -7:
            screen = this.screenId;
            if (screen != 0) {
               // Each screen row is a run of 4-short records: index 0 a string, 1 a target, 2 a
               // record type.
               int count = ((short[])this.grid[screen]).length / 4;

               for(int index = 0; index < count; ++index) {
                  // Type 6 records react to this key; a -1 target skips the first call but the
                  // second still runs.
                  switch (((short[])this.grid[screen])[index * 4 + 2]) {
                     case 6:
                        if (((short[])this.grid[screen])[index * 4 + 1] != -1) {
                           this.handleAction(-1, ((short[])this.grid[screen])[index * 4 + 1], false);
                        }
                     
                        this.handleAction(-1, -1, true);
                  }
               }
            }
            break;
         case -6:
         case -5:
         case 53:
            screen = this.screenId;
            // On screens whose word 1 is 1, keys 53 and -5 do nothing while -6 still acts.
            if (screen == 0 || ((short[])this.grid[screen])[1] == 1 && (key == 53 || key == -5)) {
               break;
            }
         
            int count = ((short[])this.grid[screen]).length / 4;
         
            for(int index = 0; index < count; ++index) {
               switch (((short[])this.grid[screen])[index * 4 + 2]) {
                  case 5:
                     // Target 500 acts on the focused item, dispatched on its type; any other
                     // target is passed straight on.
                     if (((short[])this.grid[screen])[index * 4 + 1] == 500) {
                        int type = this.getSelectedType(screen);
                        int selected = this.findSelectedIndex(screen);
                        switch (type) {
                           case 1:
                              this.handleAction(((short[])this.grid[screen])[selected * 4 + 1], -1, false);
                              break;
                           case 2:
                              this.handleAction(-1, ((short[])this.grid[screen])[selected * 4 + 1], false);
                              break;
                           case 3:
                              // For type 3, -6 and -5 use the item's own target, while 53 sends
                              // target 26 and then the final call.
                              if (key != -6 && key != -5) {
                                 this.handleAction(-1, 26, false);
                                 this.handleAction(-1, -1, true);
                              } else {
                                 this.handleAction(-1, ((short[])this.grid[screen])[selected * 4 + 1], false);
                              }
                        }
                     
                        // Screens 19 and 16 also store the focus position as the difficulty before
                        // moving on.
                        if (screen == 19) {
                           this.difficulty = (byte)this.focusIndex;
                           this.handleAction(-1, 7, false);
                        } else if (screen == 16) {
                           this.difficulty = (byte)this.focusIndex;
                           this.handleAction(-1, 29, false);
                        }
                     } else {
                        this.handleAction(-1, ((short[])this.grid[screen])[index * 4 + 1], false);
                     }
                  default:
               }
            }
         
            break;
         case -2:
         // 56 and 50 are the Canvas codes for number keys 8 and 2.
         case 56:
            // Word 1 of the row picks the behaviour: 0 moves the focus, 1 scrolls the wrapped
            // labels.
            switch (((short[])this.grid[this.screenId])[1]) {
               case 0:
                  this.dragX = 0;
                  this.animLimit = 15;
                  ++this.focusIndex;
                  if (this.focusIndex > this.countItems(this.screenId) - 1) {
                     this.focusIndex = this.countItems(this.screenId) - 1;
                  }
               
                  if (((short[])this.grid[this.screenId])[0] > -1) {
                     // Visible rows are derived from playerY; with playerY 320 and no title, (320
                     // - 57 - 16) / 19 = 13, so scrolling starts once focus passes scrollOffset +
                     // 12.
                     if (this.scrollOffset + (this.playerY - 57 - font.getHeight() - (font.getHeight() - font.getBaselinePosition()) / 2 - 16) / 19 - 1 < this.focusIndex) {
                        ++this.scrollOffset;
                     }
                  } else if (this.scrollOffset + (this.playerY - 57 - 16) / 19 - 1 < this.focusIndex) {
                     ++this.scrollOffset;
                  }
                  break;
               case 1:
                  // With playerY 320 and font height 16, (320 - 57 - 16 - 16 - 5) / 18 = 12 lines
                  // fit; 20 labels cap drawCount at 8.
                  if (this.labels.length > (this.playerY - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2)) {
                     ++this.drawCount;
                     if (this.drawCount > this.labels.length - (this.playerY - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2)) {
                        this.drawCount = this.labels.length - (this.playerY - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2);
                     }
                  }
                  break;
               default:
                  break;
            }
         
            break;
         case -1:
         case 50:
            switch (((short[])this.grid[this.screenId])[1]) {
               case 0:
                  this.dragX = 0;
                  this.animLimit = 15;
                  --this.focusIndex;
                  // Focus and drawCount are clamped at 0, and scrollOffset never stays below the
                  // focus.
                  if (this.focusIndex < 0) {
                     this.focusIndex = 0;
                  }
               
                  if (this.scrollOffset > this.focusIndex) {
                     this.scrollOffset = this.focusIndex;
                  }
                  break;
               case 1:
                  --this.drawCount;
                  if (this.drawCount < 0) {
                     this.drawCount = 0;
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   public int getFlag(int index) {
      if (guardKey1 != GuardTable.keys[1]) {
         return 0;
      }
    
      // No range check is made, so the index must lie within flags.
      return flags[index];
   }

   public int countItems(int screen) {
      if (guardKey4 != GuardTable.keys[4]) {
         return 0;
      }
    
      int items = 0;
      int count = ((short[])this.grid[screen]).length / 4;

      for(int index = 0; index < count; ++index) {
         switch (((short[])this.grid[screen])[index * 4 + 2]) {
            case 1:
            case 2:
            case 3:
               ++items;
         }
      }

      // Screens 19 and 16 list extra entries beyond their records, so the count can exceed what
      // findSelectedIndex can locate.
      if (screen == 19) {
         items += this.saveData[1];
      } else if (screen == 16) {
         items += 5;
      }

      return items;
   }

   /**
    * Returns the record position of the focused item, counting only types 1-3, or -1 when focus
    * lies past them.
    */
   public int findSelectedIndex(int screen) {
      if (guardKey7 != GuardTable.keys[7]) {
         return 0;
      }
    
      int items = 0;
      int count = ((short[])this.grid[screen]).length / 4;

      for(int index = 0; index < count; ++index) {
         switch (((short[])this.grid[screen])[index * 4 + 2]) {
            case 1:
            case 2:
            case 3:
               if (items == this.focusIndex) {
                  return index;
               }
            
               ++items;
         }
      }

      return -1;
   }

    public int getSelectedType(int screen) {
        if (guardKey0 != GuardTable.keys[0]) {
            return 0;
        }
    
        int items = 0;
        int count = ((short[])this.grid[screen]).length / 4;

        for(int index = 0; index < count; ++index) {
            int type;
            switch (((short[])this.grid[screen])[index * 4 + 2]) {
                case 1:
                case 2:
                case 3:
                    if (items == this.focusIndex) {
                        type = ((short[])this.grid[screen])[index * 4 + 2];
                        return type;
                    }

                    ++items;
            }
        }

        return -1;
    }

    public String getDescription(int screen) {
        if (guardKey7 != GuardTable.keys[7]) {
            return null;
        }
    
        String description = "";
        int count = ((short[])this.grid[screen]).length / 4;

        for(int index = 0; index < count; ++index) {
            switch (((short[])this.grid[screen])[index * 4 + 2]) {
                case 4:
                    // Only type 4 records with a non-negative string index are used; parts are
                    // joined by a blank line and the result trimmed.
                    if (((short[])this.grid[screen])[index * 4 + 0] > -1) {
                        if (!description.equals("")) {
                            description = description + "\n\n";
                        }

                        description = description + getString(((short[])this.grid[screen])[index * 4 + 0]);
                    }
            }
        }

        return description.trim();
    }

    public void wrapLabels(String text) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
    
        // Wrap width is playerX less 55 less 2 pixels.
        this.labels = wrapText(text, font, this.playerX - this.toScreenX(55) - 2, 0);
    }

    public void loadFont() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
    
        InputStream stream = null;
    
        try {
            // "/f" holds face, style and size; 255 for all three selects the default font.
            stream = openResource(this.getClass(), "/f");
            int face = (stream.read() + 256) % 256;
            int style = (stream.read() + 256) % 256;
            int size = (stream.read() + 256) % 256;
            if (face == 255 && style == 255 && size == 255) {
                font = Font.getDefaultFont();
            } else {
                font = Font.getFont(face, style, size);
            }
        } catch (Exception error) {
            font = Font.getDefaultFont();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception closeError) {
                    ;
                }
            }
        }
    }

    public int toScreenX(int value) {
        if (guardKey2 != GuardTable.keys[2]) {
            return 0;
        }
        
        // The value is returned unchanged; only a failed key check gives 0.
        return value + 0;
    }

    public int toScreenY(int value) {
        if (guardKey2 != GuardTable.keys[2]) {
            return 0;
        }
    
        return value + 0;
    }

    public void drawTextAligned(Graphics graphics, String text, int x, int y, int color, int topColor, int bottomColor, int outlineColor, int anchor) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
    
        // A single colour skips the band passes and draws outlined text only.
        if (color == topColor && color == bottomColor) {
            this.drawOutlinedText(graphics, text, x, y, color, outlineColor, anchor);
        } else {
            this.drawClippedText(graphics, text, x, y, color, topColor, bottomColor, outlineColor, anchor);
        }

    }

    /**
     * Draws outlined text, then repaints its top third in topColor and the third starting two
     * thirds down in bottomColor; the middle keeps color.
     */
    public void drawClippedText(Graphics graphics, String text, int x, int y, int color, int topColor, int bottomColor, int outlineColor, int anchor) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
    
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int maxWidth = graphics.getClipWidth() - 1;
        int clipHeight = graphics.getClipHeight() - 0;
        // Bands are placed from y downward, so they line up with the glyphs only when the anchor
        // puts y at the text top.
        int bandX = x;
        int bandY = y;
        int bandWidth = font.stringWidth(text) > maxWidth ? maxWidth : font.stringWidth(text);
        // With font height 18 each band is 6 rows: y to y+6 for the top (the +1 on setClip adds a
        // row) and y+12 to y+18 for the bottom.
        int bandHeight = font.getHeight() / 3;
        // Bands are kept inside the current clip so drawing never spills past it.
        if (bandX < clipX) {
            bandX = clipX;
            bandWidth = maxWidth;
        } else if (bandX > clipX + maxWidth) {
            bandX = clipX + maxWidth;
            bandWidth = maxWidth - (clipX - bandX);
        }

        if (bandY < clipY) {
            bandHeight -= clipY - bandY;
            bandY = clipY;
        } else if (bandY >= clipY + clipHeight - bandHeight && bandY <= clipY + clipHeight) {
            bandHeight = clipY + clipHeight - bandY - 1;
        } else if (bandY > clipY + clipHeight) {
            bandY = clipY + clipHeight;
            bandHeight = 0;
        }

        this.drawOutlinedText(graphics, text, x, y, color, outlineColor, anchor);
        graphics.setColor(topColor);
        graphics.setClip(bandX, bandY, bandWidth, bandHeight + 1);
        graphics.drawString(text, x, y, anchor);
        bandHeight = font.getHeight() / 3;
        bandY = y + bandHeight * 2;
        if (bandY < clipY) {
            bandHeight -= clipY - bandY;
            bandY = clipY;
        } else if (bandY >= clipY + clipHeight - bandHeight && bandY <= clipY + clipHeight) {
            bandHeight = clipY + clipHeight - bandY;
        } else if (bandY > clipY + clipHeight) {
            bandY = clipY + clipHeight;
            bandHeight = 0;
        }

        graphics.setColor(bottomColor);
        graphics.setClip(bandX, bandY, bandWidth, bandHeight);
        graphics.drawString(text, x, y, anchor);
        // The clip is restored to its size on entry; maxWidth was one less than the original
        // width.
        graphics.setClip(clipX, clipY, maxWidth + 1, clipHeight);
    }

    public void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
    
      // The text is stamped at all eight one-pixel offsets in the outline colour, then once on top
      // in the main colour.
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }
}
