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
   public static int pendingTargetY = -1;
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

   private static void setSpriteTarget(short slot, int target)
   {
      // Negative slots, such as the -1 from findSpriteIndex, are ignored.
      if(slot < 0) {
         return;
      }

      spriteTargets[slot] = (byte)target;
   }




   
   
   private static void runScripts()
   {
      // This keeps stepping every script until none has a timer of 0 or more, then force-finishes
      // the rest. It can spin forever if some script never finishes.
      for(scriptRunning = true; hasActiveScripts(); stepScripts()) {
         scriptRunning = true;
      }

      finishAllScripts();
   }
   

   private static boolean advanceScripts()
   {
      // When nothing is active any more, the active script is rewound and stopped. Running it
      // again is restarted only if a script was running at that point.
      if(!hasActiveScripts() && activeScript >= 0) {
         resetScriptOffsets(activeScript);
         boolean next = scriptRunning;
         stopScript(activeScript);

         activeScript = -1;
         if(next) {
            runScripts();
         }

         return true;
      } else {
         updateEntries(listEntries, -1, -1);
         return false;
      }
   }

   private static void finishScript(int script)
   {
      // This marks the script as played for the active layer. That later makes code 152 skip it.
      levelTable[activeLayer][script] = 1;
      scriptTimers[script] = -2;
      if(activeScript == -1) {
         scriptRunning = false;
      }

      resetPending();
      // Save data is written only when there are actors for the current layer. currentLayer is
      // switched temporarily so the save reflects the active layer, and mode 1 never writes.
      if(actorsA != null) {
         if(actorsA[currentLayer2] != null) {
            int temp = currentLayer;
            currentLayer = activeLayer;
            saveLevelSections();
            if(mode != 1) {
               writeSaveData();
            }

            currentLayer = temp;
         }
      }
   }


   
   
   
   private static boolean shouldWait()
   {
      if(cutscenePlayed) {
         return false;
      } else {
         return hasActiveScripts();
      }
   }
   
   private static void resetPending()
   {
      pendingSlot = -1;
      pendingTargetY = -1;
      // This test always passes, since pendingSlot was just set to -1, so cutscenePlayed is always
      // cleared.
      if(pendingSlot == -1) {
         cutscenePlayed = false;
      }

   }

   private static void finishAllScripts()
   {
      if(scriptData != null) {
         for(int i = 0; i < scriptIds.length; ++i) {
            if(scriptTimers[i] >= 0) {
               finishScript(i);
            }
         }

      }
   }


   private static void stepScripts()
   {
      if(scriptIds == null)
         return;

      if(pendingSlot != -1)
    	  handleCommand2(pendingSlot);

      if(!cutscenePlayed) {
         for(int ndx = 0; ndx < scriptIds.length; ++ndx) {
            if(scriptTimers[ndx] >= 0) {
               boolean done = true;
               byte[][] woodBlocks = scriptData[ndx];
               short now = scriptTimers[ndx]++;

               for(int b = 0; b < woodBlocks.length; ++b) {
                  Cell cell = null;
                  byte[] block = woodBlocks[b];
                  if(scriptOffsets[ndx][b] < block.length - 2) {
                     byte blockType;
                     if((blockType = block[0]) == 2) {
                        cell = Cell.find(scriptFrames[ndx][b]);
                     }

                     int pos = scriptOffsets[ndx][b];
                     short rawEnd = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                     // end of this step, scaled to timer ticks
                     short endTime = (short)(rawEnd * 32 / 12);
                     pos += 2;
                     byte eventCount = block[pos++];
                     int startEvent = 0;
                     int targetX_ = 0;
                     int targetY_ = 0;
                     short stop = -1;
                     if((resumePositions[ndx][b] & '\uffff') != 0) {
                        startEvent = resumePositions[ndx][b] & '\uffff';
                        pos = (resumePositions[ndx][b] & -65536) >> 16;
                        resumePositions[ndx][b] = 0;
                     }

                     for(int i = startEvent; i < eventCount; ++i) {
                        short code = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                        pos += 2;
                        int p;
                        if(code >= 100) {
                           // Outside a running script, code 152 starts skipping when this script
                           // already ran on the current layer or flag bit 2 is clear. Code 153
                           // ends the skip. While skipping, arguments are stepped over by length
                           // only.
                           if(!scriptRunning && code == 152 && (levelTable[currentLayer][ndx] == 1 || (flagBits & 2) != 2)) {
                              skipping = true;
                           }

                           if(!scriptRunning && code == 153 && skipping) {
                              skipping = false;
                           }

                           if(skipping) {
                              pos += lookupConstant(code);
                           } else {
                              pos += executeScript(code, block, pos, now, endTime);
                              if(cutscenePlayed && i + 1 != eventCount && !scriptRunning) {
                                 // resume later: read position in the high half, next event in the low half
                                 resumePositions[ndx][b] = (short)pos << 16 | i + 1 & '\uffff';
                                 // The timer was post-incremented above, so it is stepped back
                                 // here. The interrupted tick then replays with the same "now"
                                 // when the cutscene clears.
                                 --scriptTimers[ndx];
                                 return;
                              }
                           }
                        } else if(skipping) {
                           switch(code) {
                           case 11:
                           case 12:
                           case 21:
                           case 31:
                           case 41:
                        	   pos += 2;
                        	   pos += 2;
                        	   break;
                           case 13:
                            pos += 2;
                            pos += 2;
                            break;
                           case 22:
                           case 32:
                           case 42:
                            ++pos;
                            break;
                           case 23:
                           case 43:
                            pos += 4;
                            break;
                           case 24:
                           case 44:
                            pos += 4;
                            break;
                           default:
                            break;
                           }
                        } else {
                           switch(code) {
                           case 11:
                           case 12:
                           case 21:
                           case 31:
                           case 41:
                        	   int targetX = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               int targetY = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               if(targetX == -1) {
                                  targetX = cell != null?cell.attr(2):cameraX;
                               }

                               if(targetY == -1) {
                                  targetY = cell != null?cell.attr(3):cameraY2;
                               }

                               if(now <= endTime) {
                                  targetX_ = targetX;
                                  targetY_ = targetY;
                                  if(code == 11) {
                                	  // For code 11 the target is offset by 88 and 72. 88 is half
                                	  // of the 176-pixel camera width also used in the bounds
                                	  // checks.
                                	  targetX_ += 88;
                                	  targetY_ += 72;
                                  }

                                  stop = endTime;
                               }

                               // Kind 1 blocks do not jump. They move step by step after the event
                               // loop, toward targetX_ and targetY_.
                               if(scriptKinds[ndx][b] == 1) {
                                  break;
                               }

                               if(blockType == 1) {
                                  updateCamera(targetX_, targetY_);
                                  // The camera spans 176 pixels from cameraX. When the cursor
                                  // column falls outside it, the cursor is pulled to the camera's
                                  // left edge.
                                  if(curCol < cameraX || curCol > cameraX + 176) {
                                     beginMove(cameraX, curRow);
                                  }
                                  break;
                               }

                               // This is reached with a null cell when blockType is not 1 or 2,
                               // which throws.
                               cell.setAttr(2, targetX_);
                               cell.setAttr(3, targetY_);
                               break;
                           case 13:
                        	   short rel = (short)(block[pos++] & 255);
                               short targetX1 = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               short targetY1 = (short)((block[pos] & 255) + ((block[pos + 1] & 255) << 8));
                               pos += 2;
                               Cell other;
                               if(now <= endTime && (other = Cell.find(scriptFrames[ndx][rel])) != null) {
                                  short cx = other.attr(2);
                                  short cy = other.attr(3);
                                  targetX_ = cx + targetX1;
                                  targetY_ = cy + targetY1;
                                  if(other.isAnimated()) {
                                     layoutLabelAt(other.sprite, other.attr(5), 0);
                                     // Relative moves aim at the centre of the other cell.
                                     // Animated cells use the label bounds; static cells use their
                                     // stored width and height.
                                     targetX_ += buttonRect[2] >> 1;
                                     targetY_ += buttonRect[3] >> 1;
                                  } else if(other.isStatic()) {
                                     targetX_ += other.extra(3) >> 1;
                                     targetY_ += other.extra(4) >> 1;
                                  }

                                  beginMove(targetX_, targetY_);
                                  stop = endTime;
                               }
                               break;
                           case 22:
                           case 32:
                           case 42:
                            // Attribute 5 is set only once the step's end time has been reached,
                            // not on earlier ticks.
                            if(endTime <= now) {
                               byte value = block[pos];
                               if(cell != null) {
                                  cell.setAttr(5, value);
                               }
                            }

                            ++pos;
                            break;
                           case 23:
                           case 43:
                            pos += 4;
                            break;
                           case 24:
                           case 44:
                            pos += 4;
                           default:
                            break;
                           case 34:
                           case 35:
                           case 36:
                            pos += 2;
                           // Codes 34 to 36 fall through after their extra 2 bytes. All six codes
                           // then skip 2 bytes per argument.
                           case 37:
                           case 38:
                           case 39:
                            p = (code - 34) % 3 + 1;
                            if(p >= 1) {
                             pos += 2;
                            }

                            if(p >= 2) {
                             pos += 2;
                            }

                            if(p >= 3) {
                             pos += 2;
                            }
                           }
                        }
                     }

                     // The offset only advances once this step's end time is reached. Until then
                     // the same events are replayed every tick, which is what drives the gradual
                     // moves below.
                     if(endTime == now || endTime < now) {
                        scriptOffsets[ndx][b] = pos;
                     }

                     // A block counts as finished only when its offset has reached the trailing
                     // offset bytes. A pending cutscene keeps the whole script alive.
                     if(scriptOffsets[ndx][b] < block.length - 2 || cutscenePlayed) {
                        done = false;
                     }

                     if(stop >= 0 && scriptKinds[ndx][b] == 1) {
                        if(blockType == 1) {
                           // Moves a fraction of the remaining distance so the target is reached
                           // exactly at tick "stop". With 90 pixels left and stop - now = 2, the
                           // step is 90 / 3 = 30. Integer division can leave a remainder until the
                           // final tick, where the divisor is 1.
                           int stepX = (targetX_ - cameraX) / (stop - now + 1);
                           int stepY = (targetY_ - cameraY2) / (stop - now + 1);
                           cameraX += stepX;
                           cameraY2 += stepY;
                           updateCamera(cameraX, cameraY2);
                           if(curCol < cameraX || curCol > cameraX + 176) {
                              beginMove(cameraX, curRow);
                           }
                        } else if(cell != null) {
                           int stepX = (targetX_ - cell.attr(2)) / (stop - now + 1);
                           int stepY = (targetY_ - cell.attr(3)) / (stop - now + 1);
                           cell.setAttr(2, cell.attr(2) + stepX);
                           cell.setAttr(3, cell.attr(3) + stepY);
                        }
                     }
                  }
               }

               if(done) {
                  finishScript(ndx);
                  resetScriptOffsets(ndx);
                  advanceScripts();
               }
            }
         }

      }
   }

   private static void setPendingTarget(int slot, int target)
   {
      // A pending command that arrives while scripts are active pauses them until it is handled.
      if(shouldWait()) {
         cutscenePlayed = true;
      }

      pendingSlot = slot;
      pendingTargetY = target;
   }

   
   private static void handleCommand2(int command)
   {
      
      int op = -1;


      switch(command) {
      case 0:
         if(isIdle()) {
            resetPending();
         }
         break;
      case 1:
         op = 17;
         if(findOp(17) >= 0) {
            selectSlots(selectedSlot, 0);
         } else {
            selectSlots(selectedSlot, 14);
         }
         break;
      case 2:
         op = 13;
         break;
      case 3:
         op = 10;
         break;
      case 4:
         resetPending();
         break;
      case 5:
         op = 12;
         break;
      case 6:
         op = 5;
         break;
      case 7:
         resetPending();
         break;
      case 8:
         op = 17;
         break;
      case 9:
         op = 7;
      }

      // Commands that map to an op are queued while a script runs. When the op fails to run, the
      // pending command stays for the next tick. Commands with no op stay pending only outside a
      // running script.
      if(op != -1) {
         if(scriptRunning) {
            enqueueOp(op);
         }

         if(!runPendingOp(op)) {
            return;
         }
      } else if(!scriptRunning) {
         return;
      }

      resetPending();
   }
}
