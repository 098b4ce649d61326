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
	public static boolean confirmed;
	public static int activeSlot = -1;
	public static byte[] buttonFlags = new byte[64];



	private static boolean resumeGame_check() {
		if (targetGroup != -1) {
			drawLayerSprites(layerStyle, savedSecondaryLayer, true, 0);
			return true;
		}
		return false;
	}

			if (targetGroup != -1) {
				setViewport(viewX, boundsTop, viewWidth, viewHeight);
				setClipForRegion(screenGraphics, 2);
				renderHeader(savedSecondaryLayer);
				resumeGame_check();
			}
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
}
