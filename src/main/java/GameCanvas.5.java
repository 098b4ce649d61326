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
	public static int hoveredObject;
	public static boolean showMarkers;
	public static int selectedItem;
	public static int markerType;
	public static int cursorX;
	public static int cursorY;
	public static int cursorState;
	public static int cursorWidth;
	public static int cursorHeight;
	public static int savedCursorIcon;
	public static int cursorTarget;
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
	public static int loadStepType;
	public static int loadStepIndex;
	public static boolean suspectsRevealed;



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



	private static void startShake(int duration) {
		shakeTimer = 0;
		shakeDuration = duration * 32 / 12;
		activateEffect(12);
	}


	private static void startFlash(int duration, int period) {
		flashTimer = 0;
		flashDuration = duration * 32 / 12;
		flashPeriod = period * 32 / 12;
		activateEffect(13);
	}


	private static void startPulse(int duration, int strength) {
		pulseTimer = 0;
		pulseDuration = duration * 32 / 12;
		pulseStrength = strength;
		activateEffect(18);
	}

}
				renderScene(bufferGraphics, 1);
