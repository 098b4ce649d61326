import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static Graphics g;
	public static Image offscreenImage;
	public static int frameCounter = 0;
	public static int scriptIndex;
	public static int[] lookupTable;
	public static int[] scriptOffsets;
	public static byte[] scriptData;
	public static int dataPos;
	public static byte[][][] levelData;
	public static int gameState;
	public static int previousState;
	public static int nextState;
	public static int stateTimer;
	public static boolean paused;
	public static int menuIndex;
	public static int menuCount;
	public static int menuTop;
	public static int menuTimer;
	public static int loadProgress = 0;
	public static String[] messageLines = new String[16];
	public static String[] messageTitles = new String[16];
	public static Image backImage;
	public static Graphics backGraphics;
	public static int textX;
	public static int textY;
	public static int[] textWidths;
	public static int textLineCount;
	public static int textScroll;
	public static int textSpeed;
	public static Graphics screenGraphics;
	public static int fadeLevel;
	public static boolean hasHint;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTimer;
	public static long lastFrameTime;
	public static Sprite fontSprite;
	public static Sprite[] spriteCache;
	public static short[] spriteIds;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapLayers;
	public static int tileSize;
	public static boolean mapLoaded;
	public static int mapOffsetX;
	public static int cameraX;
	public static int viewX;
	public static int boundsTop;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewMode;
	public static int exitX;
	public static int scrollStart;
	public static int scrollEnd;
	public static int scrollSpeed;
	public static int[] layoutSize;
	public static int layerStyle;
	public static int selectionIndex;
	public static int selectionTarget;
	public static Sprite[] sprites;
	public static short blockCount;
	public static int[] dirtyFlags;
	public static int[] data;
	public static int[] selectableIndices;
	public static int selectableCount;
	public static int selectedIndex;
	public static int primaryLayer;
	public static int savedPrimaryLayer;
	public static int savedSecondaryLayer;
	public static int targetGroup;
	public static int targetCell;
	public static int curCol;
	public static int curRow;
	public static int stateFlags;
	public static int revealHeight;
	public static int highlightedEntry;
	public static short[] buttonIds;
	public static int cursorX;
	public static int cursorY;
	public static boolean selectionMoved;
	public static short cursorItem;
	public static short secondaryCursorItem;
	public static short[] entryTable;
	public static Cell[][] linkedCells;
	public static Cell[][] itemData;
	public static Cell[] actors;
	public static byte actorIndex = 0;
	public static short optionFlags;
	public static Sprite popupSprite;
	public static int revealExtent;
	public static boolean tracking;
	public static boolean revealing;
	public static boolean revealDone;
	public static boolean confirmExits;
	public static boolean confirmed;
	public static int idleTicks;
	public static int revealTop;
	public static int revealBottom;
	public static int hideMoveCommand;
	public static int activeSlot = -1;
	public static byte[] buttonFlags = new byte[64];


	private static void showButton(int attr, int from, int c, int to) {
		showSprite(popupSprite, attr, from, c, to);
		setSpriteTarget(buttonIds[attr], 1);
	}

	private static boolean resumeGame_check() {
		if (targetGroup != -1) {
			drawLayerSprites(layerStyle, savedSecondaryLayer, true, 0);
			return true;
		}
		return false;
	}

	private static void handleEvent(int action) {
		if (action == 2) {
			if (tracking) {
				updateCursor();
				int step;
				// Tracks the furthest cursor distance from the view edge: vertical in mode 4,
				// horizontal otherwise. revealExtent only grows, and it sets the viewport size
				// drawn in action 3.
				if (mode == 4 ? (step = curRow - getViewTop()) > revealExtent : (step = curCol - getViewLeft()) > revealExtent) {
					revealExtent = step;
				}
			}
			processInput();
			if (isCommandTriggered(4)) {
				// Mode 3 uses frame 0 and clears confirmation; every other mode uses frame 1.
				int flags = 1;
				if (mode == 4) {
					flags = 1;
				}
				if (mode == 3) {
					flags = 0;
					confirmed = false;
				}
				if (mode == 1) {
					flags = 1;
				}
				tracking = true;
				showButton(0, flags, 2, 0);
			}
			if (revealDone && mode == 4) {
				showButton(0, 2, 2, 0);
				showButton(1, 3, 2, 0);
				setButtonVisibility(buttonIds[0], curCol, curRow - cameraX + (viewHeight >> 1) + boundsTop + revealTop);
				setButtonVisibility(buttonIds[1], curCol, curRow - cameraX + (viewHeight >> 1) + boundsTop + revealBottom);
			}
			if (!revealDone && (isCommandTriggered(3) || revealing)) {
				if (!revealing) {
					revealTop = 0;
					revealBottom = 0;
					showButton(0, 2, 2, 0);
					showButton(1, 3, 2, 0);
					revealing = true;
					// The low 4 bits of stateFlags hold a sub-state; they are cleared before 1 is
					// set.
					stateFlags &= ~0xf;
					stateFlags |= 1;
				} else {
					// pending counts the edges still moving. Each step opens the top and bottom by
					// 6 pixels until they reach their limits; once both stop and a hide command is
					// waiting, that command runs once and the reveal ends.
					int pending = 2;
					int limitA = boundsTop - 9 - curRow;
					int limitB = boundsTop + viewHeight - 46 - curRow;
					int newA;
					if (revealTop - 6 > limitA) {
						newA = revealTop - 6;
					} else {
						pending--;
						newA = limitA;
					}
					revealTop = newA;
					int newB;
					if (revealBottom + 6 < limitB) {
						newB = revealBottom + 6;
					} else {
						pending--;
						newB = limitB;
					}
					revealBottom = newB;
					setButtonVisibility(buttonIds[0], curCol, curRow - cameraX + (viewHeight >> 1) + boundsTop + revealTop);
					setButtonVisibility(buttonIds[1], curCol, curRow - cameraX + (viewHeight >> 1) + boundsTop + revealBottom);
					if (pending <= 0 && hideMoveCommand > -1) {
						useItem(hideMoveCommand);
						hideMoveCommand = -1;
						revealing = false;
						revealDone = true;
					}
				}
			}
			stepScene();
			// The scene continues unless command 15 fires, the back key is held while input is not
			// blocked, or exit keys are held with confirmExits set; Cell flag 16 forces it to
			// continue anyway.
			if (!isCommandTriggered(15) && (!isKeyHeld(65536) || isInputBlocked()) && (!confirmExits || !isKeyHeld(262176)) || Cell.isFlagged(16)) {
				if (mode == 3) {
					if (isKeyHeld(262176)) {
						confirmed = true;
						idleTicks = 0;
						showButton(0, 2, 3, 260);
					}
					if (!confirmed) {
						int nextBlink;
						if (isIdle()) {
							// After 26 idle ticks the prompt switches to frame 1 once; any
							// activity after that restores frame 0 and resets the counter.
							if (idleTicks == 26) {
								showButton(0, 1, 2, 0);
							}
							nextBlink = idleTicks + 1;
						} else {
							if (idleTicks > 26) {
								showButton(0, 0, 2, 0);
							}
							nextBlink = 0;
						}
						idleTicks = nextBlink;
					}
				}
				tickCommon();
				return;
			}
			// Mode 1 pushed an extra state, so it pops twice.
			if (mode == 1) {
				popState();
			}
			popState();
			revealTop = 0;
			revealBottom = 0;
			return;
		}
		if (action == 3) {
			drawScene();
			if (hasHint) {
				drawHint(11, 0, 0);
			}
			setClipForRegion(screenGraphics, 2);
			screenGraphics.drawImage(backImage, 0, 24, 20);
			int vx;
			int vy;
			int vw;
			int vh;
			if (mode == 4) {
				vx = viewX;
				vy = boundsTop;
				vw = viewWidth;
				vh = revealExtent;
			} else {
				vx = viewX;
				vy = boundsTop;
				vw = revealExtent;
				vh = viewHeight;
			}
			setViewport(vx, vy, vw, vh);
			if (targetGroup != -1) {
				setViewport(viewX, boundsTop, viewWidth, viewHeight);
				setClipForRegion(screenGraphics, 2);
				renderHeader(savedSecondaryLayer);
				resumeGame_check();
			}
			if (mode == 4) {
				// In mode 4, state bit 0x1000 hides the view until the reveal finishes; otherwise
				// the band around curRow is drawn clear and the areas above and below it are
				// tinted.
				if ((stateFlags & 0x1000) == 4096 && !revealDone) {
					setViewport(0, 0, 0, 0);
				} else {
					setViewport(viewX, clampInt(curRow - (revealHeight >> 1) - getViewTop() + boundsTop + revealTop, boundsTop, boundsTop + viewHeight), viewWidth, revealHeight - revealTop + revealBottom);
					fillRgbRect(127, -16744320, viewX, boundsTop + 10, viewWidth, curRow - getViewTop() - (revealHeight >> 1), screenGraphics);
					int unused = 0;
					fillRgbRect(127, -16744320, viewX, boundsTop + (curRow - getViewTop()) + (revealHeight >> 1), viewWidth, viewHeight - 7 - (curRow - getViewTop()) - (revealHeight >> 1), screenGraphics);
					screenGraphics.setClip(viewX, curRow - (revealHeight >> 1) - getViewTop() + boundsTop + revealTop, viewWidth, revealHeight - revealTop + revealBottom);
					drawRegion(viewX, curRow - (revealHeight >> 1) - getViewTop() + boundsTop + revealTop, viewWidth, revealHeight - revealTop + revealBottom, 0, 1);
				}
			}
			drawOverlay(0);
			return;
		}
		if (action == 0) {
			popupSprite = null;
			revealExtent = 0;
			tracking = false;
			revealDone = false;
			confirmExits = false;
			// The popup type is the first short at this script's offset; dataPos moves past it.
			dataPos = scriptOffsets[scriptIndex];
			short type = (short) readShort(scriptData, dataPos);
			dataPos += 2;
			if (targetGroup != -1) {
				Cell cell = Cell.findCell((Cell) null, targetGroup);
				int[] bounds = new int[4];
				int found = 0;
				if (targetCell == -1) {
					// With no target cell, the bounds are the union over all visible, enabled
					// cells of the group; the first match seeds the box.
					for (; cell != null; cell = Cell.findCell(cell, targetGroup)) {
						if (cell.isVisible() && cell.isEnabled()) {
							layoutLabelAt(cell.image, cell.getAttr(5), 0);
							if (found == 0) {
								bounds[0] = cell.getAttr(2);
								bounds[1] = cell.getAttr(3);
								bounds[2] = layoutSize[2];
								bounds[3] = layoutSize[3];
							} else {
								if (bounds[0] > cell.getAttr(2)) {
									bounds[0] = cell.getAttr(2);
								}
								if (bounds[1] > cell.getAttr(3)) {
									bounds[1] = cell.getAttr(3);
								}
								if (bounds[2] < layoutSize[2]) {
									bounds[2] = layoutSize[2];
								}
								if (bounds[3] < layoutSize[3]) {
									bounds[3] = layoutSize[3];
								}
							}
							found = 1;
						}
					}
				} else {
					int linked;
					if (targetCell != -1 && (linked = itemData[actorIndex][targetCell].linkIndex) != -1) {
						Cell linkedCell = itemData[actorIndex][linked];
						bounds[0] = linkedCell.getAttr(2);
						bounds[1] = linkedCell.getAttr(3);
						bounds[2] = linkedCell.getLink(3);
						bounds[3] = linkedCell.getLink(4);
						found = 1;
						// Type 10 marks the target item with flag 2; action 1 clears it again.
						if (type == 10) {
							itemData[actorIndex][targetCell].flags |= 2;
						}
					}
				}
				bounds[0] += 0;
				// Adds 24 to move from window coordinates to screen coordinates, matching the -24
				// offsets used elsewhere.
				bounds[1] += 24;
				if (found != 0) {
					int bx1;
					int by1;
					int bw;
					int bh;
					// Type 7 pads the box 7 pixels above and below.
					if (type == 7) {
						bx1 = bounds[0];
						by1 = bounds[1] - 7;
						bw = bounds[2];
						bh = bounds[3] + 14;
					} else {
						bx1 = bounds[0];
						by1 = bounds[1];
						bw = bounds[2];
						bh = bounds[3];
					}
					drawBox(bx1, by1, bw, bh);
				}
			} else {
				resetHighlight();
				clearWindow(-1);
			}
			resetCommand(4);
			resetCommand(15);
			int unusedFlag = 0;
			Sprite chosen;
			int chosenA;
			int chosenB;
			// Popup types map to modes: 6 gives 2, 10 gives 3, 1 gives 1, and any other gives 4.
			// Each saves the current layers so action 1 can restore them.
			if (type == 6) {
				popupSprite = sprites[8];
				mode = 2;
				fillRgbRect(127, -12320666, viewX, boundsTop - 24, viewWidth, viewHeight, backGraphics);
				layerStyle = (optionFlags & 8) == 8 ? 19 : 3;
				savedPrimaryLayer = primaryLayer;
				primaryLayer = 2;
				savedSecondaryLayer = secondaryLayer;
				secondaryLayer = 2;
				chosen = popupSprite;
				chosenA = -1;
				chosenB = 5;
			} else if (type == 10) {
				popupSprite = sprites[9];
				mode = 3;
				layerStyle = (optionFlags & 8) == 8 ? 19 : 3;
				savedPrimaryLayer = primaryLayer;
				primaryLayer = 13;
				savedSecondaryLayer = secondaryLayer;
				secondaryLayer = 13;
				tracking = true;
				confirmed = false;
				idleTicks = 0;
				chosen = popupSprite;
				chosenA = -1;
				chosenB = 13;
			} else {
				if (type == 1) {
					popupSprite = sprites[7];
					mode = 1;
					layerStyle = (optionFlags & 8) == 8 ? 19 : 3;
					savedPrimaryLayer = primaryLayer;
					primaryLayer = 1;
					savedSecondaryLayer = secondaryLayer;
					secondaryLayer = 1;
				} else {
					popupSprite = sprites[10];
					mode = 4;
					layerStyle = (optionFlags & 8) == 8 ? 19 : 3;
					savedPrimaryLayer = primaryLayer;
					primaryLayer = 3;
					savedSecondaryLayer = secondaryLayer;
					secondaryLayer = 3;
					hideMoveCommand = -1;
				}
				chosen = popupSprite;
				chosenA = -1;
				chosenB = 0;
			}
			layoutLabelAt(chosen, chosenA, chosenB);
			resetPointer();
			resetScroll();
			setLayerMode(2, buttonIds.length, false);
			int lx;
			int ly;
			if (mode == 4) {
				lx = getViewLeft() - 0;
				ly = boundsTop - 24 + 4 + (layoutSize[3] >> 1);
			} else if (mode == 3) {
				lx = getViewLeft() + (viewWidth - layoutSize[2] >> 1);
				ly = boundsTop - 24 + (viewHeight - layoutSize[3] >> 1);
			} else {
				lx = getViewLeft() + (layoutSize[2] >> 1);
				ly = boundsTop - 24;
			}
			setCursor(lx, ly);
			setDrag(layoutSize[2], layoutSize[3]);
			if (mode == 3) {
				showButton(0, 0, 2, 0);
				return;
			}
			showButton(0, 0, 1, 260);
			return;
		}
		if (action == 1) {
			int linked;
			if (targetCell != -1 && (linked = itemData[actorIndex][targetCell].linkIndex) != -1) {
				itemData[actorIndex][targetCell].flags &= ~2;
			}
			if (targetGroup != -1 && mode == 2) {
				Object unusedObj = null;
				for (int i = 0; i < linkedCells[actorIndex].length; i++) {
					Cell cell;
					if ((cell = linkedCells[actorIndex][i]).getLink(4) == targetGroup) {
						cell.setLinked(0);
					}
				}
			}
			popupSprite = null;
			tracking = false;
			mode = 0;
			scrollStart = 0;
			scrollEnd = -1;
			resetPointer();
			resetScroll();
			clearLayers();
			// Layers are restored only when a target group saved them; otherwise the primary layer
			// is saved and set to 0.
			if (targetGroup != -1) {
				primaryLayer = savedPrimaryLayer;
				secondaryLayer = savedSecondaryLayer;
			} else {
				layerStyle = (optionFlags & 8) == 8 ? 19 : 3;
				savedPrimaryLayer = primaryLayer;
				primaryLayer = 0;
			}
			resumeState();
			revealTop = 0;
			revealBottom = 0;
			revealing = false;
			tracking = false;
			mode = 0;
			return;
		}
		if (action == 5) {
			int endX;
			if (mode == 4) {
				// Modes 3 and 4 scroll from -10 to exitX; the others scroll across the visible
				// view width.
				scrollStart = -10;
				endX = exitX;
			} else if (mode == 3) {
				scrollStart = -10;
				endX = exitX;
			} else {
				scrollStart = getViewLeft();
				endX = getViewLeft() + viewWidth;
			}
			scrollEnd = endX;
			setSoftKeys(mode == 1 ? 1634 : mode == 4 ? 1639 : mode == 3 ? 1634 : 1638);
			prepareExit();
			if (revealDone && mode == 4) {
				stateFlags &= ~0xf;
				stateFlags |= 1;
			}
			resetUi();
			refreshUi();
			selectSlots(3, 0);
			setButtonImage(buttonIds[0]);
			return;
		}
		if (action == 4) {
			finishState();
			if (buttonIds[0] >= 0) {
				buttonFlags[buttonIds[0]] |= 4;
			}
		}
	}
}
