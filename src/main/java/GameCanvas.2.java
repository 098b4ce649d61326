import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static Thread gameThread;
   public static Graphics screenGraphics;
   public static int frameCounter = 0;
   public static int gameState = 0;
   public static boolean enabled = true;
   public static int[] levelOffsets;
   public static int dataPos;
   public static int scrollX;
   public static int clipX;
   public static int bonusTimer;
   public static boolean needsRedraw;
   public static byte[] saveBuffer;
   public static int cameraX4;
   public static int cameraY5;
   public static int cameraZ;
   public static int[] tileWidths;
   public static int cameraY6;
   public static int cameraX;
   public static int cameraY2;
   public static int currentLayer;
   public static int activeLayer;
   public static int[] buttonRect;
   public static int cursorMode;
   public static int selectedSlot;
   public static int[][] listEntries;
   public static int curCol;
   public static int curRow;
   public static Cell[][] actorsA;
   public static byte currentLayer2 = 0;
   public static short flagBits;
   public static int mode;
   public static int activeCount;
   public static short[] lookupA = new short[64];
   public static Sprite[] lookupImages = new Sprite[64];
   public static byte[] spriteLayers = new byte[64];
   public static short[] spriteX = new short[64];
   public static short[] spriteY = new short[64];
   public static byte[] lookupBuffer = new byte[64];
   public static byte[] spriteAnims = new byte[64];
   public static byte[] spriteGroups = new byte[64];
   public static short[] prevX = new short[64];
   public static short[] prevY = new short[64];
   public static short[] deltaX = new short[64];
   public static short[] deltaY = new short[64];
   public static short[] velocityX = new short[64];
   public static short[] velocityY = new short[64];
   public static byte[] keyFlags = new byte[64];
   public static byte[] spriteAlpha = new byte[64];
   public static byte[] spriteTargets = new byte[64];
   public static int[] tempBuffer = new int[4];
   public static boolean cutscenePlayed = false;
   public static boolean confirmPressed = false;
   public static byte[][] levelTable;
   public static int activeScript = -1;
   public static boolean scriptRunning = false;



   private static short findSpriteIndex(Sprite sprite, int key)
   {
      for(int i = 0; i < activeCount; ++i) {
         short j = lookupA[i];
         // A key of -1 matches any key, giving the first active slot that uses this sprite.
         if(lookupImages[j] == sprite && (lookupBuffer[j] == key || key == -1)) {
            return j;
         }
      }

      return -1;
   }





   
   
   




   
   
   
   





   
}
                           case 13:
                        	   short rel = (short)(block[pos++] & 255);
                               short targetX1 = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               short targetY1 = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               Cell other;
                               if(now <= endTime && (other = Cell.getCell(scriptFrames[ndx][rel])) != null) {
                                  short cx = other.getAttr(2);
                                  short cy = other.getAttr(3);
                                  targetX_ = cx + targetX1;
                                  targetY_ = cy + targetY1;
                                  if(other.isAnimated()) {
                                     layoutLabelAt(other.sprite, other.getAttr(5), 0);
                                     // Relative moves aim at the centre of the other cell.
                                     // Animated cells use the label bounds; static cells use their
                                     // stored width and height.
                                     targetX_ += buttonRect[2] >> 1;
                                     targetY_ += buttonRect[3] >> 1;
                                  } else if(other.isStatic()) {
                                     targetX_ += other.get(3) >> 1;
                                     targetY_ += other.get(4) >> 1;
                                  }

                                  setCursorTarget(targetX_, targetY_);
                                  stop = endTime;
                               }
                               break;
