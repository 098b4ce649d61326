import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static Thread gameThread;
	public static Graphics graphics;
	public static boolean firstRun = true;
	public static Image backBuffer;
	public static int[] rgbBuffer;
	public static int frameCounter = 0;
	public static int stateIndex;
	public static int[] stateStack;
	public static int screenWidth;
	public static byte[][][] resourceData;
	public static Sprite[] pairedSprites = new Sprite[2];
	public static int screenHeight;
	public static int keyStates;
	public static int lastKey;
	public static boolean soundEnabled;
	public static byte languageIndex;
	public static int menuSelection;
	public static int menuItemCount;
	public static int menuOffset = 0;
	public static boolean[] debugOptionActive = new boolean[16];
	public static String[] debugOptionText = new String[16];
	public static int redrawWidth;
	public static int textScroll;
	public static int[] tileWidths;
	public static int[] tileHeights;
	public static short[][][] tileMaps;
	public static int[] tileRows;
	public static int[] tileColumns;
	public static int lastTileColumn;
	public static int textLineCount;
	public static Graphics bufferGraphics;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogLine;
	public static int dialogChar;
	public static int dialogTimer;
	public static long lastTickTime;
	public static short[] dialogBuffer;
	public static int loadStep;
	public static int loadTotal;
	public static int transitionTimer;
	public static int transitionTarget;
	public static int fadeLevel;
	public static int fadeStep;
	public static int cameraX;
	public static int cameraY;
	public static int viewLeft;
	public static int viewTop;
	public static int viewWidth;
	public static int viewHeight;
	public static int pendingRedraws;
	public static int shakeOffsetX;
	public static int shakeOffsetY;
	public static int shakeTimer;
	public static int shakeDuration;
	public static int pulseOffsetX;
	public static int pulseOffsetY;
	public static int pulseTimer;
	public static int pulseDuration;
	public static int pulseStrength = 1;
	public static int flashTimer;
	public static int flashDuration;
	public static int flashPeriod;
	public static int gameMode;
	public static int pointerX;
	public static int pointerY;
	public static int[] hotspotRect;
	public static Sprite[] spriteBank;
	public static boolean canScrollLeft;
	public static boolean canScrollRight;
	public static int[] stateLayers;
	public static short eventDepth;
	public static int[] elementFlags;
	public static int cursorAction;
	public static int animationTicks;
	public static int hoveredObject;
	public static boolean showMarkers;
	public static int selectedItem;
	public static int markerType;
	public static boolean paused;
	public static int cursorX;
	public static int cursorY;
	public static int cursorState;
	public static int cursorWidth;
	public static int cursorHeight;
	public static int savedCursorIcon;
	public static int cursorTarget;
	public static short[] cursorSlots;
	public static short[] recordData;
	public static short[][] infoTables;
	public static short[] chapterData;
	public static short[] toolData;
	public static Cell[][] sceneObjects;
	public static byte currentScene = 0;
	public static short unlockFlags;
	public static Sprite cursorSprite;
	public static boolean cursorLocked;
	public static boolean difficultyUnlockAllowed;
	public static boolean animationsFrozen;
	public static int loadStepType;
	public static int loadStepIndex;
	public static boolean suspectsRevealed;

	private static void updateHotspotCursor() {
		int offsetX = 0;
		int offsetY = 0;
		short objectFlags = -1;
		short objectType = -1;
		int first;
		if (hoveredObject != -1) {
			objectFlags = sceneObjects[currentScene][hoveredObject].getParam(6);
			objectType = sceneObjects[currentScene][hoveredObject].getShapeParam(5);
			if ((objectFlags & 2) == 2 && (stateStack[stateIndex] & 0x7fffffff) != 14) {
				computeHotspotRect(hoveredObject);
				int width = hotspotRect[2];
				int height = hotspotRect[3];
				int left = hotspotRect[0];
				int top = hotspotRect[1];
				if (width < viewWidth || height < viewHeight) {
					if (!areCursorSlotsVisible(2, cursorSlots.length)) {
						setCursorSlotsVisible(2, cursorSlots.length, true);
					}
					// Corners of the frame drawn around the hovered hotspot.
					int frameTop = clamp(top, viewTop, viewTop + viewHeight);
					moveSlot(cursorSlots[2], left, frameTop);
					moveSlot(cursorSlots[4], left + width - 6, frameTop);
					if (frameTop == viewTop) {
						height -= viewTop - hotspotRect[1];
					}
					int frameBottom = clamp(frameTop + height - 6, viewTop, viewTop + viewHeight);
					moveSlot(cursorSlots[3], left, frameBottom);
					moveSlot(cursorSlots[5], left + width - 6, frameBottom);
					if ((cursorState & 0x800) == 2048) {
						int arrowTop = hotspotRect[1];
						setCursorSlot(spriteBank[2], 0, 10, 2, 0);
						setCursorSlot(spriteBank[2], 1, 11, 2, 0);
						setCursorSlotsVisible(0, 2, true);
						moveSlot(cursorSlots[0], left - 9, arrowTop + (height - 11 >> 1));
						moveSlot(cursorSlots[1], left + width + 9, arrowTop + (height - 11 >> 1));
						return;
					}
				} else {
					first = 2;
					setCursorSlotsVisible(first, cursorSlots.length, false);
				}
			}
		} else if (areCursorSlotsVisible(2, cursorSlots.length)) {
			first = 2;
			setCursorSlotsVisible(first, cursorSlots.length, false);
		}
		if ((cursorState & 0x400) == 1024) {
			if (!areCursorSlotsVisible(0, 2)) {
				setCursorSlotsVisible(0, 2, true);
			}
			Sprite sprite;
			int slot;
			int animation;
			if (objectFlags != -1 && (objectFlags & 2) == 2 || cursorAction != -1) {
				if (getSlotSprite(cursorSlots[0]) == spriteBank[2] && getSlotAnimation(cursorSlots[0]) == 0) {
					if (objectType == 14) {
						sprite = spriteBank[2];
						slot = 0;
						animation = 13;
					} else {
						sprite = spriteBank[2];
						slot = 0;
						animation = 2;
					}
					setCursorSlot(sprite, slot, animation, 2, 0);
				}
			} else if (getSlotSprite(cursorSlots[0]) == spriteBank[2]
					&& (getSlotAnimation(cursorSlots[0]) == 2 || getSlotAnimation(cursorSlots[0]) == 13)) {
				sprite = spriteBank[2];
				slot = 0;
				animation = 0;
				setCursorSlot(sprite, slot, animation, 2, 0);
			}
			cursorWidth = 0;
			cursorHeight = 0;
			computeSpriteBounds(getSlotSprite(cursorSlots[0]), getSlotAnimation(cursorSlots[0]), 0);
			cursorWidth = hotspotRect[2];
			cursorHeight = hotspotRect[3];
			positionCursor();
			return;
		}
		if (areCursorSlotsVisible(0, 2)) {
			setCursorSlotsVisible(0, 2, false);
		}
	}

	private static void clearCursorAction() {
		cursorAction = -1;
		refreshCursor();
	}

	private static void updateBottomBar() {
		if (cursorLocked) {
			return;
		}
		int screenX = cursorX - cameraX + (viewWidth >> 1) + viewLeft;
		int screenY;
		// The cursor has reached the bar at the bottom of the screen.
		if ((screenY = cursorY - cameraY + (viewHeight >> 1) + viewTop) + cursorHeight >= 168) {
			if (cursorState != 1890 && cursorState != 68) {
				setCursorState(1890);
				setElementProperty(11, 6, -1);
				cursorTarget = -1;
				setElementBits(11, 5, 8192, 0);
			}
			int element;
			int property;
			int value;
			if (canScrollLeft && screenX >= 13 && screenX <= 26 && screenY + cursorHeight >= 170
					&& screenY + cursorHeight <= 183 && cursorAction != 8) {
				setCursorSlot(spriteBank[2], 0, 3, 2, 0);
				cursorAction = 8;
				setElementProperty(11, 6, 7698);
				cursorTarget = -1;
				element = 11;
				property = 4;
				value = 9;
			} else if (canScrollRight && screenX >= 148 && screenX <= 161 && screenY + cursorHeight >= 170
					&& screenY + cursorHeight <= 183 && cursorAction != 22) {
				setCursorSlot(spriteBank[2], 0, 3, 2, 0);
				cursorAction = 22;
				setElementProperty(11, 6, 5888);
				cursorTarget = -1;
				element = 11;
				property = 3;
				value = 10;
			} else {
				cursorAction = -1;
				if (getSlotSprite(cursorSlots[0]) == spriteBank[2]) {
					if (getSlotAnimation(cursorSlots[0]) != 5) {
						setElementProperty(11, 6, -1);
						cursorTarget = -1;
						setCursorSlot(spriteBank[2], 0, 1, 2, 0);
					} else {
						setElementProperty(11, 6, 11794);
						cursorTarget = -1;
					}
				} else {
					setElementProperty(11, 6, -1);
				}
				setElementBits(11, 5, 8192, 0);
				setElementProperty(11, 4, 3);
				element = 11;
				property = 3;
				value = 4;
			}
			setElementProperty(element, property, value);
			elementFlags[11] |= 2;
			return;
		}
		if (cursorState == 1890) {
			setCursorSlot(spriteBank[2], 0, 0, 2, 0);
			clearCursorAction();
			setElementProperty(11, 6, 5891);
			setElementProperty(11, 4, 3);
			setElementProperty(11, 3, 4);
			elementFlags[11] |= 1;
			return;
		}
		if (cursorState != 2115) {
			int element;
			int property;
			int value;
			if (getSlotSprite(cursorSlots[0]) == spriteBank[2] && getSlotAnimation(cursorSlots[0]) == 4) {
				if (getElementProperty(11, 6) == 11794) {
					return;
				}
				savedCursorIcon = getElementProperty(11, 6);
				element = 11;
				property = 6;
				value = 11794;
			} else {
				if (getElementProperty(11, 6) != 11794) {
					return;
				}
				element = 11;
				property = 6;
				value = savedCursorIcon;
			}
			setElementProperty(element, property, value);
		}
	}

	private static void resetCursorSlots() {
		if (cursorSlots[0] != -1) {
			releaseSlot(cursorSlots[0]);
			freeSlot(cursorSlots[0]);
			cursorSlots[0] = -1;
		}
		if (cursorSlots[1] != -1) {
			releaseSlot(cursorSlots[1]);
			freeSlot(cursorSlots[1]);
			cursorSlots[1] = -1;
		}
		setCursorSlot(spriteBank[2], 0, 0, 2, 0);
		setSlotVisible(cursorSlots[0], false);
		cursorSlots[1] = allocateSlot(null, 0, 0, 0, 0, 0, 0, true);
		setSlotVisible(cursorSlots[1], false);
		cursorWidth = 0;
		cursorHeight = 0;
	}

	private static void initHotspotFrame() {
		int animation = 6;
		for (int slot = 2; slot < cursorSlots.length; slot++) {
			setCursorSlot(spriteBank[2], slot, animation++, 2, 0);
			setSlotVisible(cursorSlots[slot], false);
		}
	}

	private static boolean areCursorSlotsVisible(int from, int to) {
		for (int slot = from; slot < to; slot++) {
			if (!isSlotVisible(cursorSlots[slot])) {
				return false;
			}
		}
		return true;
	}

	private static void setCursorSlotsVisible(int from, int to, boolean visible) {
		for (int slot = from; slot < to; slot++) {
			setSlotVisible(cursorSlots[slot], visible);
		}
	}

	private static void changeCursorAnimation(int slot, Sprite sprite, int animation) {
		int current;
		if ((current = getSlotAnimation(cursorSlots[slot])) != animation) {
			int screenX = cursorX - cameraX + (viewWidth >> 1) + viewLeft;
			int screenY = cursorY - cameraY + (viewHeight >> 1) + viewTop;
			restartSlot(cursorSlots[slot], sprite, 0, screenX, screenY, animation, 0, 1, false, false, current, 2, 260, 0);
		}
	}

	private static void setCursorSlot(Sprite sprite, int slot, int animation, int mode, int priority) {
		if (cursorSlots[slot] != -1 && getSlotSprite(cursorSlots[slot]) == sprite && getSlotAnimation(cursorSlots[slot]) == animation) {
			return;
		}
		if (cursorSlots[slot] != -1) {
			releaseSlot(cursorSlots[slot]);
			freeSlot(cursorSlots[slot]);
			cursorSlots[slot] = -1;
		}
		cursorSlots[slot] = createSlot(sprite, 0, cursorX - cameraX + (viewWidth >> 1) + viewLeft,
				cursorY - cameraY + (viewHeight >> 1) + viewTop, animation, 0, mode, false, false, -1, -1, priority, 0);
	}

	private static void positionCursor() {
		int screenX = cursorX - cameraX + (viewWidth >> 1) + viewLeft;
		int baseY;
		int offsetY;
		if (cursorSprite == spriteBank[8]) {
			baseY = cursorY;
			offsetY = 24;
		} else {
			baseY = cursorY - cameraY + (viewHeight >> 1);
			offsetY = viewTop;
		}
		int screenY = baseY + offsetY;
		moveSlot(cursorSlots[0], screenX, screenY);
		moveSlot(cursorSlots[1], screenX, screenY);
	}

	private static void computeHotspotRect(int objectIndex) {
		int scrollOffset = sceneObjects[currentScene][objectIndex].getScrollOffset();
		hotspotRect[0] = sceneObjects[currentScene][objectIndex].getParam(2) - scrollOffset;
		hotspotRect[1] = sceneObjects[currentScene][objectIndex].getParam(3) - cameraY + (viewHeight >> 1) + viewTop;
		hotspotRect[2] = sceneObjects[currentScene][objectIndex].getShapeParam(3);
		// Hotspots smaller than 10 pixels are widened around their centre.
		if (hotspotRect[2] < 10) {
			hotspotRect[0] -= 10 - hotspotRect[2] >> 1;
			hotspotRect[2] = 10;
		}
		hotspotRect[3] = sceneObjects[currentScene][objectIndex].getShapeParam(4);
		if (hotspotRect[3] < 10) {
			hotspotRect[1] -= 10 - hotspotRect[3] >> 1;
			hotspotRect[3] = 10;
		}
	}
	private static void applyDebugOptions() {
		if (debugOptionActive[10]) {
			if (gameMode == 1) {
				for (int chapter = 0; chapter < chapterData.length / 8; chapter++) {
					chapterData[chapter * 8 + 0] = 2;
				}
				for (int index = 0; index < sceneObjects[currentScene].length; index++) {
					Cell sceneObject;
					setObjectState((sceneObject = sceneObjects[currentScene][index]).id, 6, sceneObject.getParam(1));
				}
				refreshChapters();
			}
			debugOptionActive[10] = false;
		}
		if (debugOptionActive[11]) {
			if (difficultyUnlockAllowed) {
				unlockFlags |= 0x100;
			}
			debugOptionActive[11] = false;
		}
		if (debugOptionActive[12]) {
			for (int tool = 0; tool < toolData.length / 6; tool++) {
				int offset;
				setToolState(offset = tool * 6, 1);
			}
			refreshTools();
			debugOptionActive[12] = false;
			saveRecord(7);
		}
		if (debugOptionActive[15]) {
			debugOptionActive[15] = false;
		}
		if (debugOptionActive[13]) {
			if (gameMode == 7 || gameMode == 8) {
				completeMinigame(true, 520);
			}
			debugOptionActive[13] = false;
		}
		if (debugOptionActive[6]) {
			for (int record = 2; record < recordData.length / 12; record++) {
				int offset = record * 12;
				short state = recordData[offset + 0];
				if (record > 3 && record < 66 && (0xff & state & 4) != 4 && (0xff & state & 2) != 2) {
					short[] target;
					int position;
					short value;
					if ((0xff00 & state) != 1024) {
						target = recordData;
						position = offset + 0;
						value = 516;
					} else {
						target = recordData;
						position = offset + 0;
						value = (short) (4 | 0xff00 & state);
					}
					target[position] = value;
				}
			}
			debugOptionActive[6] = false;
			saveRecord(8);
			saveRecord(9);
		}
		if (debugOptionActive[3]) {
			debugOptionText[3] = new StringBuffer().append("").append(loadStepType).append(" : ").append(loadStepIndex).toString();
		}
		if (debugOptionActive[9]) {
			deleteSaveData();
			resetProgress();
			gameThread = null;
		}
		if (debugOptionActive[7]) {
			for (int record = 2; record < recordData.length / 12; record++) {
				int offset = record * 12;
				if (record > 66 && record < 70) {
					recordData[offset + 0] = 4;
				}
			}
			suspectsRevealed = true;
			debugOptionActive[7] = false;
			saveRecord(8);
			saveRecord(9);
		}
		if (debugOptionActive[8]) {
			for (int record = 0; record < recordData.length / 12; record++) {
				int table;
				if ((table = recordData[record * 12 + 1] >> 8) != -1) {
					short entry = 6;
					while (true) {
						short current = entry;
						if (entry >= infoTables[table].length / 2) {
							break;
						}
						int offset = current * 2;
						infoTables[table][offset + 0] &= ~0xff;
						infoTables[table][offset + 0] |= 1;
						entry = (short) (current + 1);
					}
				}
			}
			debugOptionActive[8] = false;
			saveRecord(8);
			saveRecord(9);
		}
	}

	private static void redrawIfPending() {
		if (pendingRedraws > 0) {
			renderScene(bufferGraphics, 1);
			presentFrame(0);
		}
	}

	private static void updateHotspotMarkers() {
		int count = sceneObjects[currentScene].length;
		int shown = 0;
		int frame = 0;
		Random random = null;
		for (int index = 0; index < count; index++) {
			int current = index;
			if ((sceneObjects[currentScene][current].getParam(6) & 2) != 0
					&& (markerType != 0 ? sceneObjects[currentScene][current].getShapeParam(5) == markerType : sceneObjects[currentScene][current].getShapeParam(5) == markerType || sceneObjects[currentScene][current].getShapeParam(5) == 14)) {
				if (showMarkers) {
					if (sceneObjects[currentScene][current].getParam(5) == -1) {
						if (random == null) {
							random = new Random(System.currentTimeMillis());
						}
						Sprite marker = spriteBank[11];
						sceneObjects[currentScene][current]
								.setParam(5,
								createSlot(marker, 0, sceneObjects[currentScene][current].getParam(2) + sceneObjects[currentScene][current].getShapeParam(3) / 2 - sceneObjects[currentScene][current].getScrollOffset(),
								sceneObjects[currentScene][current].getParam(3) + sceneObjects[currentScene][current].getShapeParam(4) / 2 - cameraY + (viewHeight >> 1) + viewTop, 2, 0, 2, false, false,
								-1, -1, 0, 0) + 1);
						setSlotFrame((short) (sceneObjects[currentScene][current].getParam(5) - 1), 2, frame);
						// Each new marker starts at a random offset from the previous one's frame.
						int nextInt;
						int magnitude;
						int step = (magnitude = (nextInt = random.nextInt()) < 0 ? -nextInt : nextInt) % 3 + 1;
						int frameCount = marker.getFrameCount(2);
						frame = (frame + (frameCount / step + frameCount)) % frameCount;
					} else if (sceneObjects[currentScene][current].getParam(5) > 0) {
						moveSlot((short) (sceneObjects[currentScene][current].getParam(5) - 1),
								sceneObjects[currentScene][current].getParam(2) + sceneObjects[currentScene][current].getShapeParam(3) / 2 - sceneObjects[currentScene][current].getScrollOffset(),
								sceneObjects[currentScene][current].getParam(3) + sceneObjects[currentScene][current].getShapeParam(4) / 2 - cameraY + (viewHeight >> 1) + viewTop);
					}
				} else if (sceneObjects[currentScene][current].getParam(5) > 0) {
					releaseSlot((short) (sceneObjects[currentScene][current].getParam(5) - 1));
					freeSlot((short) (sceneObjects[currentScene][current].getParam(5) - 1));
					sceneObjects[currentScene][current].setParam(5, -1);
				}
			}
		}
	}

	public static void updateTileColumns(boolean cacheOnly) {
		int column;
		int current = column = (cameraX + shakeOffsetX - (viewWidth >> 1)) / tileWidths[currentScene];
		int span = redrawWidth / tileWidths[currentScene];
		int start = current;
		int end = current;
		// Only the columns that came into view since the last call are processed.
		if (lastTileColumn < current) {
			start = lastTileColumn + span;
			end = current + span;
			if (start < end - span) {
				start = end - span;
			}
			if (end > tileColumns[currentScene]) {
				end = tileColumns[currentScene];
			}
		} else if (current < lastTileColumn) {
			end = lastTileColumn;
			start = current;
			if (end > start + span) {
				end = start + span;
			}
			if (start < 0) {
				start = 0;
			}
		}
		lastTileColumn = current;
		if (cacheOnly) {
			if (start < end) {
				int rows = tileRows[currentScene];
				for (int row = 0; row < rows; row++) {
					cacheTileColumns(start, end, row);
				}
			}
		} else {
			int drawX = -((cameraX - (viewWidth >> 1)) % tileWidths[currentScene]);
			int startY = -((cameraY - (viewHeight >> 1)) % tileHeights[currentScene]);
			int drawn = 0;
			for (int col = start; col < end; col++) {
				int drawY = startY;
				for (int row = 0; row < tileRows[currentScene]; row++) {
					short tile;
					drawTile(tile = tileMaps[currentScene][row][col], drawX, drawY);
					drawY += tileHeights[currentScene];
				}
				drawX += tileWidths[currentScene];
			}
		}
	}

	private static void updateEffects() {
		updateShake();
		updatePulse();
		if (!animationsFrozen) {
			animationTicks += 5;
			if (animationTicks > 1000000) {
				animationTicks = 0;
			}
		}
	}

	private static void startShake(int duration) {
		shakeTimer = 0;
		shakeDuration = duration * 32 / 12;
		activateEffect(12);
	}

	private static void updateShake() {
		if (shakeTimer > shakeDuration) {
			shakeTimer = -1;
			shakeOffsetX = 0;
			shakeOffsetY = 0;
			postEvent(268);
		}
		if (shakeTimer >= 0) {
			// The amplitude decays over time and the direction flips every step.
			int amplitudeX = (shakeDuration - shakeTimer) * 3 / shakeDuration;
			int step;
			shakeOffsetX = ((step = shakeTimer * 12 / 32) % 2 == 0 ? 1 : -1) * amplitudeX;
			int amplitudeY = (shakeDuration - shakeTimer) * 2 / shakeDuration;
			shakeOffsetY = (step % 2 == 0 ? 1 : -1) * amplitudeY;
			shakeTimer++;
		}
	}

	private static void startFlash(int duration, int period) {
		flashTimer = 0;
		flashDuration = duration * 32 / 12;
		flashPeriod = period * 32 / 12;
		activateEffect(13);
	}

	public static void updateFlash() {
		if (flashTimer > flashDuration) {
			flashTimer = -1;
			postEvent(269);
		}
		if (flashTimer >= 0) {
			if (flashTimer % (flashPeriod << 1) < flashPeriod) {
				renderScene(bufferGraphics, 1);
				graphics.setColor(-2);
				graphics.fillRect(viewLeft, viewTop, viewWidth, viewHeight);
			}
			if (!paused) {
				flashTimer++;
			}
		}
	}

	private static void startPulse(int duration, int strength) {
		pulseTimer = 0;
		pulseDuration = duration * 32 / 12;
		pulseStrength = strength;
		activateEffect(18);
	}

	private static void stopPulse() {
		pulseTimer = -1;
		pulseOffsetX = 0;
		pulseOffsetY = 0;
		pulseStrength = 1;
		postEvent(274);
	}
}
