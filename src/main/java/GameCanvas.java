import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  extends FullCanvas
  implements CommandListener
{
  /**
   * System face, bold, small.
   */
  public static final Font smallFont = Font.getFont(0, 1, 8);
  public static final int fontHeight = smallFont.getHeight();
  /**
   * Content spans y 0..menuTop on a 128-wide layout; the soft-key bar lies below.
   */
  public static final int menuTop = 128 - (fontHeight + 2);
  /**
   * Menu tree filled by readMenu, with menuData[0] as the root. Each entry is {string id, action}.
   * An action >= 0 is a command or state. -1..-20 opens submenu -action. Below -20 marks an option
   * row: its choices are menuData[-action - 20] and its current choice is saveData[-action - 20].
   */
  private static int[][][] menuData;
  private static int menuIndex = 0;
  private static int selectedItem = 0;
  private static int scrollOffset = 0;
  private static int lastActionTick;
  private static int pendingScreen;
  private static String[] textLines;
  private static String title;
  private static int listScroll;
  public static String playerName;
  private static TextField nameField;
  public static Form nameForm;
  public static int level;
  private static int maxLevel;
  private static int slideOffset;
  private static int slideTimer;
  /**
   * slideDuration frames for the zoom frame; slideFrames below for a level slide.
   */
  private static int slideDuration = 5;
  private static int slideFrames = 5;
  private static int[][] levelMap;
  public static Actor[] sprites;
  public static int[] spriteHits;
  public static int phase;
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static int shakeTicks;
  public static int shakeX;
  public static int shakeY;
  public static int hintTick;
  public static int levelWidth;
  public static int cameraMinY = 0;
  public static int levelHeight;
  public static Actor[][] spriteLayers;
  public static int colorIndex;
  public static final int[] textColors = {16777215, 16777215, 0, 0, 0};
  public static final int[] alertColors = {0, 0, 16711680, 16711680, 16711680};
  public static Actor player;
  private static int[][][] activeMenu;
  /**
   * Pause menu. Root rows 1..3 open submenus 1..3 at the same row number, which the close logic in
   * updateGameTick and the highlight in drawPopupMenu rely on. Actions 1..4 set sound and
   * vibration, 5 quits to the menu, 6 restarts.
   */
  private static final int[][][] pauseMenuData = {{{2, 0}, {3, -1}, {4, -2}, {5, -3}}, {{6, 1}, {7, 2}}, {{6, 3}, {7, 4}}, {{8, 5}, {9, 0}}};
  /**
   * Shown after a lost campaign level: restart (6) or quit to the menu (5).
   */
  private static final int[][][] restartMenuData = {{{1, 6}, {5, 5}}};
  public static int gameMode;
  private static boolean ready;
  /**
   * Result-screen counts. Entries 0..2 are ground kinds 5..7. Later entries are kind 5 + index
   * while that is below Actor.kindTable.length, then static types 5, 4 and 16.
   */
  public static int[] levelCount = new int[Actor.kindTable.length + 3 - 5];
  public static int enemyBudget;
  public static int waveNumber;
  public static int spawnCooldown;
  public static int score;
  private static int flashTimer;
  public static int difficulty;
  public static int elapsed;
  private static boolean paused;
  public static String message;
  public static int messageTicks;
  public static int fadeTimer;
  public static boolean finished = true;
  public static int spawnLimit;
  public static int nextSpawnY;
  public static DataInputStream levelStream;
  public static boolean pendingReset;
  public static final int rowHeight = fontHeight + 3;
  private static Random random = new Random();
  public static int fieldHeight;
  public static GameCanvas mainScreen;
  public static int screenState;
  public static int nextState;
  /**
   * Persistent save record of 1194 bytes. Offsets used here: 0 resume code, 2 difficulty, 5
   * sound-off flag, 6 vibration-off flag, 7 player name (18 bytes), 25 high scores (11 tables of 5
   * three-byte values), 190 high-score names (11 tables of 5 × 18 bytes), and 1180 + difficulty
   * for the unlocked level count. Option menus also write saveData at their own menu index.
   */
  public static byte[] saveData;
  public static int frameCount;
  public static int lastKey;
  public static int pendingKey;
  public static int imageTheme = 4;
  private static Image[] imageCache;
  private static int[] imageIds;
  private static int[] imageLastUsed;
  /**
   * Above 0 the wipe is running; updateTransition ends it after step 6.
   */
  public static int transition;
  private static int[][] imageTable;
  private static int[][][] imageSizes;
  static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
  static final byte[] ihdrType = { 73, 72, 68, 82 };
  static final byte[] plteType = { 80, 76, 84, 69 };
  static final byte[] idatType = { 73, 68, 65, 84 };
  static final byte[] iendType = { 73, 69, 78, 68 };
  static final byte[] trnsType = { 116, 82, 78, 83 };
  /**
   * Running CRC register; -1 is the all-ones start value. finishCrc returns the complement and
   * resets the register, so each chunk's CRC must be finished before the next chunk starts.
   */
  static int crc = -1;
  static final int[] crcTable = new int[256];
  public static Sound[] sounds;
  public static String[] strings;
  public static Command backCommand;
  public static Command exitCommand;
  public static Command okCommand;
  public static Command selectCommand;
  public static Command menuCommand;
  public static Command skipCommand;
  public static Command fireCommand;
  public static Command yesCommand;
  public static Command noCommand;
  public static Command[] softKeys;
  
  static
  {
    // Build the CRC-32 lookup table used by the PNG encoder.
    byte[] taps = { 0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26 };
    int poly = 0;
    for (int i = 0; i < 14; i++) {
      // Each tap exponent e sets bit 31 - e, so the polynomial is stored bit-reversed, as the
      // right-shifting loop below requires.
      poly |= 1 << 31 - taps[i];
    }
    // Entry i is the remainder of the single byte i after eight shift-and-xor steps.
    for (int i = 0; i < 256; i++)
    {
      int c = i;
      for (int k = 0; k < 8; k++)
      {
        // Java's >> copies the sign bit; masking with 0x7FFFFFFF turns it into a logical shift,
        // the same as >>> 1.
        int shifted = c >> 1 & 0x7FFFFFFF;
        c = (c & 1) != 0 ? poly ^ shifted : shifted;
      }
      crcTable[i] = c;
    }
  }
  
  public static final void reset()
  {
    initGame();
    nextState = 0;
    enterState();
  }
  
  public static final void enterState()
  {
    // Marks every cached image as unused since the last frame count, so any of them can be evicted
    // first in the new screen.
    if (imageLastUsed != null)
    {
      for (int i = 0; i < imageLastUsed.length; i++) {
        imageLastUsed[i] = -1;
      }
      // Entering level select or the name form empties the image cache outright.
      if ((nextState == 11) || (nextState == 15)) {
        for (int i = 0; i < imageCache.length; i++) {
          imageCache[i] = null;
        }
      }
    }
    // nextState is consumed here; -1 means no change is pending.
    screenState = nextState;
    nextState = -1;
    switch (screenState)
    {
    case 0: 
      enterTitle();
      break;
    case 1: 
    case 2: 
      enterDialog();
      break;
    case 3: 
      enterIntro();
      break;
    case 4: 
    case 6: 
      enterInfo();
      break;
    case 5: 
      enterCredits();
      break;
    case 7: 
    case 8: 
      enterScoreTable();
      break;
    case 11: 
      enterLevelSelect();
      break;
    case 12: 
      enterResults();
      break;
    case 20: 
    case 21: 
      enterGameStart();
      break;
    case 14: 
      enterAttract();
      break;
    case 15: 
    case 16: 
      openNameForm();
      break;
    case 10: 
      Application.instance.destroyApp(true);
      Application.instance.notifyDestroyed();
      break;
    case 100: 
      loadMenuData();
    }
    // Input from the previous screen is cleared. frameCount restarts at 0, which the timed screens
    // count from.
    lastKey = 0;
    pendingKey = 0;
    frameCount = 0;
  }
  
  public static final void update()
  {
    frameCount += 1;
    switch (screenState)
    {
    case 0: 
      updateTitle();
      break;
    case 1: 
    case 2: 
      updateDialog();
      break;
    case 20: 
    case 21: 
      updateGameTick();
      break;
    case 3: 
      updateIntro();
      break;
    case 4: 
    case 6: 
      updateTextPanel();
      break;
    case 5: 
      updateCredits();
      break;
    case 7: 
    case 8: 
      updateScoreTable();
      break;
    case 11: 
      updateLevelSelect();
      break;
    case 12: 
      updateResults();
      break;
    case 14: 
      updateAttract();
      break;
    case 100: 
      updateMenu();
    }
    // A key press is seen by exactly one update; lastKey stays set while the key is held.
    pendingKey = 0;
    if (nextState >= 0) {
      // A pending change first runs the wipe. startTransition sets 1 and updateTransition counts
      // up to 6 over later frames. Then the new state is entered and transition returns to -1.
      if (transition < 0) {
        startTransition();
      } else if (updateTransition()) {
        enterState();
      }
    }
    // serviceRepaints waits for the pending paint, so the frame is drawn before update returns.
    Application.canvas.repaint();
    Application.canvas.serviceRepaints();
  }
  
  public final void paint(Graphics g)
  {
    g.setFont(smallFont);
    g.setColor(0);
    switch (screenState)
    {
    case 0: 
      drawTitle(g);
      break;
    case 1: 
    case 2: 
      drawDialog(g);
      break;
    case 20: 
    case 21: 
      drawGameWorld(g);
      break;
    case 100: 
      drawMenu(g);
      break;
    case 3: 
      drawIntro(g);
      break;
    case 4: 
    case 6: 
      drawTextPanel(g);
      break;
    case 5: 
      drawCredits(g);
      break;
    case 7: 
    case 8: 
      drawScoreTable(g);
      break;
    case 11: 
      drawLevelSelect(g);
      break;
    case 12: 
      drawResults(g);
      break;
    case 14: 
      drawAttract(g);
    }
    // The wipe covers the screen content but not the soft-key bar drawn after it.
    if (transition > 0) {
      drawTransition(g);
    }
    // The soft-key bar runs from menuTop down to the real canvas height, so a taller screen still
    // gets a full bar.
    g.setClip(0, menuTop, 128, getHeight() - menuTop);
    g.setColor(6160384);
    g.fillRect(0, menuTop, 128, getHeight() - menuTop);
    g.setColor(16776960);
    // softKeys[0] is the left label, anchored BOTTOM|LEFT (36); softKeys[1] is the right one,
    // anchored BOTTOM|RIGHT (40).
    if ((softKeys != null) && (softKeys[0] != null)) {
      g.drawString(softKeys[0].getLabel(), 1, getHeight() - 1, 36);
    }
    if ((softKeys != null) && (softKeys[1] != null)) {
      g.drawString(softKeys[1].getLabel(), 127, getHeight() - 1, 40);
    }
  }
  
  /**
   * Maps a key code to a MIDP game action where the game uses one (1 UP, 2 LEFT, 5 RIGHT, 6 DOWN,
   * 8 FIRE). 42 and 35 stay as themselves, and anything else comes back as the raw code, so
   * callers compare against both kinds of value.
   */
  public static final int mapKey(int keyCode)
  {
    int action = 0;
    try
    {
      // getGameAction may throw for a code it does not know; the switch below still applies.
      action = Application.canvas.getGameAction(keyCode);
    }
    catch (Exception e) {}
    switch (keyCode)
    {
    // -6 is the FullCanvas left soft key; it and key 5 both act as FIRE.
    case -6: 
    case 53: 
      action = 8;
      break;
    // The diagonal digits are forced to no action, so they come back as raw codes and move
    // nothing.
    case 49: 
    case 51: 
    case 55: 
    case 57: 
      action = 0;
      break;
    case 50: 
      action = 1;
      break;
    case 52: 
      action = 2;
      break;
    case 54: 
      action = 5;
      break;
    case 56: 
      action = 6;
      break;
    case 42: 
      action = 42;
      break;
    case 35: 
      action = 35;
    }
    // -7 always comes back raw, even where the device maps it to a game action, because the
    // screens test for -7 as back or exit.
    if ((action == 0) || (keyCode == -7)) {
      return keyCode;
    }
    return action;
  }
  
  public final void keyPressed(int keyCode)
  {
    // Keys are dropped during the wipe, so a press cannot act on the screen being left.
    if (transition > 0) {
      return;
    }
    // lastKey tracks the held key for auto-repeat; pendingKey is the one-update press.
    int key = lastKey = pendingKey = mapKey(keyCode);
    handleInput(key);
  }
  
  /**
   * Only lastKey is cleared, so a press released within one frame still reaches the next update
   * through pendingKey.
   */
  public final void keyReleased(int keyCode)
  {
    lastKey = 0;
    stopPlayer();
  }
  
  /**
   * Keys are cleared because a release may never arrive while hidden. A running game with no menu
   * open and no fade gets the pause menu, the same as pressing -7.
   */
  public final void hideNotify()
  {
    Application.paused = true;
    lastKey = 0;
    stopPlayer();
    if (((screenState == 21) || (screenState == 20)) && (menuIndex < 0) && (fadeTimer < 0))
    {
      messageTicks = -1;
      message = null;
      activeMenu = pauseMenuData;
      menuIndex = 0;
      selectedItem = 0;
      Actor.inputKey = 0;
      setSoftKeys(backCommand, okCommand);
    }
  }
  
  public final void showNotify()
  {
    Application.paused = false;
  }
  
  public final void pointerDragged(int x, int y) {}
  
  public final void pointerPressed(int x, int y) {}
  
  public final void pointerReleased(int x, int y) {}
  
  private static final void enterTitle()
  {
    setSoftKeys(exitCommand, skipCommand);
  }
  
  private static final void drawTitle(Graphics g)
  {
    g.setColor(16777215);
    g.fillRect(0, 0, 128, menuTop);
    drawImage(g, 0, 64, menuTop / 2, 3);
  }
  
  private static final void updateTitle()
  {
    if (nextState < 0)
    {
      if ((frameCount > 20) || (pendingKey == 8)) {
        nextState = 1;
      }
      if (pendingKey == -7) {
        nextState = 10;
      }
    }
  }
  
  private static final void enterIntro()
  {
    setSoftKeys(exitCommand, skipCommand);
  }
  
  private static final void drawIntro(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, menuTop);
    // Copy i appears once frameCount passes 10 + 2i, so all ten are shown after frame 28.
    for (int i = 0; (10 + 2 * i < frameCount) && (i < 10); i++) {
      drawImage(g, 3, 128 * (1 + i) / 11, getImageHeight(1) + Math.max((menuTop - getImageHeight(2) - getImageHeight(1)) / 2, 0) + menuTop * (10 - i) / 30 + i * 7 % 11 - 11, 3);
    }
    for (int i = 0; (10 + 2 * i < frameCount) && (i < 10); i++)
    {
      int age = frameCount - (10 + 2 * i);
      // Each falling copy moves for 10 frames after it appears and is then no longer drawn.
      if (age < 10) {
        drawImage(g, 4, 70 * (10 - age) / 10, menuTop - 8 + age * (age - 8 + i % 3), 40);
      }
    }
    drawImage(g, 1, 64, Math.max((menuTop - getImageHeight(2) - getImageHeight(1)) / 2, 0), 17);
    // Image 2 slides in from the right over the first 10 frames; at frame 5 half its width is
    // still off screen.
    if (10 <= frameCount) {
      drawImage(g, 2, 128, menuTop, 40);
    } else {
      drawImage(g, 2, 128 + getImageWidth(2) * (10 - frameCount) / 10, menuTop, 40);
    }
    if ((10 <= frameCount) && (30 >= frameCount) && ((frameCount - 10) % 2 == 0)) {
      drawImage(g, 5, 45, menuTop - 64, 20);
    }
  }
  
  private static final void updateIntro()
  {
    // Plays on the same even frames from 10 to 30 on which drawIntro flashes image 5.
    if ((10 <= frameCount) && (30 >= frameCount) && ((frameCount - 10) % 2 == 0)) {
      playEffect(0);
    }
    if (pendingKey == -7)
    {
      nextState = 10;
      return;
    }
    // FIRE skips the intro; otherwise it ends by itself at frame 40.
    if ((pendingKey == 8) || (frameCount >= 40)) {
      nextState = 100;
    }
  }
  
  private static final void loadMenuData()
  {
    pendingScreen = -1;
    loadStringTable(9);
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(readResource(5)));
      menuData = null;
      // The first byte holds the root size, negated.
      readMenu(in, -in.readByte());
      // saveData[1180] is the unlocked level count at difficulty 0. Below 3, the root's first
      // entry skips its submenu and takes that submenu's first action directly. Up to 9, that
      // submenu's last entry is dropped. Above 9, the last entry of menuData[2] is dropped while
      // saveData[1181], the count for difficulty 1, is 9 or less.
      if (saveData[1180] < 3)
      {
        menuData[0][0][1] = menuData[(-menuData[0][0][1])][0][1];
      }
      else if (saveData[1180] <= 9)
      {
        int i = -menuData[0][0][1];
        int[][] shorter = new int[menuData[i].length - 1][];
        for (int j = 0; j < shorter.length; j++) {
          shorter[j] = menuData[i][j];
        }
        menuData[i] = shorter;
      }
      else if (saveData[1181] <= 9)
      {
        int[][] shorter = new int[menuData[2].length - 1][];
        for (int j = 0; j < shorter.length; j++) {
          shorter[j] = menuData[2][j];
        }
        menuData[2] = shorter;
      }
    }
    catch (Exception e) {}
    lastActionTick = 0;
    setSoftKeys(backCommand, okCommand);
  }
  
  /**
   * Appends a new row of size entries to menuData and recurses into nested menus depth-first. Each
   * entry is two bytes: the string id, then the action. A negative action byte means a nested
   * menu follows at once, with -action entries, or -action - 20 entries for an option list when
   * action < -20.
   */
  private static final void readMenu(DataInputStream in, int size)
    throws Exception
  {
    int[][] row = new int[size][];
    if (menuData == null)
    {
      menuData = new int[1][][];
    }
    else
    {
      int[][][] old = menuData;
      // Growing by one row per menu keeps rows in read order, which the negative links depend on.
      menuData = new int[old.length + 1][][];
      for (int i = old.length - 1; i >= 0; i--) {
        menuData[i] = old[i];
      }
    }
    menuData[(menuData.length - 1)] = row;
    for (int i = 0; i < size; i++)
    {
      row[i] = new int[2];
      
      row[i][0] = in.readByte();
      byte action;
      if ((action = in.readByte()) < 0) {
        if (action < -20)
        {
          // The child's index is menuData.length before the recursive call appends it. E.g. with
          // rows 0 and 1 present, the child becomes row 2 and the entry stores -22 for an option
          // list or -2 for a submenu.
          row[i][1] = (-20 - menuData.length);
          readMenu(in, -action - 20);
        }
        else
        {
          row[i][1] = (-menuData.length);
          readMenu(in, -action);
        }
      } else {
        row[i][1] = action;
      }
    }
  }
  
  /**
   * While pendingScreen is set, the whole menu shakes by a random offset, which translate undoes
   * at the end.
   */
  private static final void drawMenu(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, menuTop);
    int offsetX = 0;int offsetY = 0;
    if (pendingScreen >= 0)
    {
      g.translate(offsetX = randomInt(11) - 5, offsetY = randomInt(5));
    }
    int y = getImageHeight(1) + Math.max((menuTop - getImageHeight(2) - getImageHeight(1)) / 2, 0) + 1;
    // Moves the list down so whole rows end exactly at menuTop. E.g. with 14-pixel rows and 60
    // pixels left, the remainder 4 is added and four rows fit.
    y += (menuTop - y - 1) % (fontHeight + 2);
    // The panel is at least 92 pixels or the logo width, and grows to the widest label. Option
    // rows measure every choice plus room for two arrows.
    int maxX = Math.max(92, getImageWidth(1));
    for (int i = 0; i < menuData[menuIndex].length; i++) {
      if (menuData[menuIndex][i][1] < -20)
      {
        int sub = -menuData[menuIndex][i][1] - 20;
        for (int j = 0; j < menuData[sub].length; j++) {
          maxX = Math.max(maxX, smallFont.stringWidth(getString(menuData[sub][j][0])) + 2 * (fontHeight - 1) / 2 + 4);
        }
      }
      else
      {
        maxX = Math.max(maxX, smallFont.stringWidth(getString(menuData[menuIndex][i][0])));
      }
    }
    maxX += 4;
    drawImage(g, 1, Math.min((128 - getImageWidth(1)) / 2, maxX - 1 - getImageWidth(1)), Math.max((menuTop - getImageHeight(2) - getImageHeight(1)) / 2, 0), 20);
    
    g.setColor(16776960);
    g.fillRect(0, y, 128, 1);
    g.fillRect(maxX, 0, 1, menuTop);
    y++;
    g.setColor(6160384);
    g.fillRect(0, y, maxX, menuTop - y);
    int maxRowCount;
    // If all rows fit, nothing scrolls. Otherwise scrollOffset moves just enough to keep
    // selectedItem in view, then is clamped so the last page stays full.
    if ((maxRowCount = (menuTop - y) / (fontHeight + 2)) >= menuData[menuIndex].length)
    {
      scrollOffset = 0;
    }
    else
    {
      if (scrollOffset > selectedItem) {
        scrollOffset = selectedItem;
      } else if (scrollOffset + maxRowCount - 1 < selectedItem) {
        scrollOffset = (selectedItem - (maxRowCount - 1));
      }
      if (scrollOffset + maxRowCount >= menuData[menuIndex].length) {
        scrollOffset = (menuData[menuIndex].length - maxRowCount);
      }
      g.setColor(16777215);
      
      int arrowSize;
      if ((arrowSize = Math.min((getImageHeight(1) - 3) / 2, ((128 - getImageWidth(1)) / 2 - 2) / 2)) < 5) {
        arrowSize = 5;
      }
      if (scrollOffset > 0) {
        drawUpArrow(g, 1, y - 3 - 2 * arrowSize, 2 * arrowSize - 1, arrowSize);
      }
      if (scrollOffset + maxRowCount < menuData[menuIndex].length) {
        drawDownArrow(g, 1, y - 2 - arrowSize, 2 * arrowSize - 1, arrowSize);
      }
    }
    g.setColor(13238272);
    g.fillRect(1, y + (selectedItem - scrollOffset) * (fontHeight + 2), maxX - 2, fontHeight + 2);
    // The cursor image shows for 3 frames after each move or selection.
    if (lastActionTick + 2 >= frameCount)
    {
      if (menuData[menuIndex][selectedItem][1] < -20) {
        // On an option row, the cursor sits right of the centred choice text.
        drawImage(g, 3, smallFont.stringWidth(getString(menuData[(-menuData[menuIndex][selectedItem][1] - 20)][saveData[(-menuData[menuIndex][selectedItem][1] - 20)]][0])) / 2 + maxX / 2 + 2, y + (selectedItem - scrollOffset) * (fontHeight + 2) + (fontHeight + 2 - getImageHeight(3)) / 2, 20);
      } else {
        drawImage(g, 3, smallFont.stringWidth(getString(menuData[menuIndex][selectedItem][0])) + 4, y + (selectedItem - scrollOffset) * (fontHeight + 2) + (fontHeight + 2 - getImageHeight(3)) / 2, 20);
      }
    }
    // Replays the intro's falling images and flashes, starting 30 frames after the last action.
    if (lastActionTick <= frameCount + 30)
    {
      int start = lastActionTick + 30;
      for (int i = 0; (start + 2 * i < frameCount) && (i < 10); i++)
      {
        int age = frameCount - (start + 2 * i);
        if (age < 10) {
          drawImage(g, 4, 70 * (10 - age) / 10, menuTop - 8 + age * (age - 8 + i % 3), 40);
        }
      }
      drawImage(g, 2, 128, menuTop, 40);
      if ((start <= frameCount) && (start + 20 >= frameCount) && ((frameCount - start) % 2 == 0)) {
        drawImage(g, 5, 45, menuTop - 64, 20);
      }
    }
    else
    {
      drawImage(g, 2, 128, menuTop, 40);
    }
    for (int i = scrollOffset; i < Math.min(menuData[menuIndex].length, scrollOffset + maxRowCount); i++)
    {
      if (i != selectedItem) {
        g.setColor(16776960);
      } else {
        g.setColor(16777215);
      }
      y++;
      // An option row shows its chosen value centred, with arrows only toward choices that exist.
      if (menuData[menuIndex][i][1] < -20)
      {
        int sub = -menuData[menuIndex][i][1] - 20;
        byte choice = saveData[sub];
        if (i == selectedItem)
        {
          if (choice > 0) {
            drawLeftArrow(g, 2, y, (fontHeight + 1) / 2, fontHeight);
          }
          if (choice < menuData[sub].length - 1) {
            drawRightArrow(g, maxX - 3 - (fontHeight + 1) / 2, y, (fontHeight + 1) / 2, fontHeight);
          }
        }
        // Choice 2 is drawn in its own colour.
        if (choice == 2) {
          g.setColor(65280);
        }
        g.drawString(getString(menuData[sub][choice][0]), maxX / 2, y, 17);
      }
      else
      {
        g.drawString(getString(menuData[menuIndex][i][0]), 2, y, 20);
      }
      y += fontHeight + 1;
    }
    // During a delayed start, images 99 to 102 rain down, each set starting one frame after the
    // previous.
    if (pendingScreen >= 0)
    {
      for (int i = 0; i < 4; i++) {
        if (lastActionTick + i <= frameCount) {
          for (int j = 0; j < 5; j++)
          {
            int age = frameCount - i - lastActionTick;
            drawImage(g, 99 + i, j * 128 / 5 + (age + j) % 5, (age + j * (1 + age % 7)) % (10 + age % 5) * menuTop / (10 + age % 5), 17);
          }
        }
      }
      g.translate(-offsetX, -offsetY);
    }
  }
  
  private static final void updateMenu()
  {
    int start = lastActionTick + 30;
    // Uses the same schedule as the replay in drawMenu, so the sound matches the flashes.
    if ((lastActionTick <= frameCount + 30) && (start <= frameCount) && (start + 20 >= frameCount) && ((frameCount - start) % 2 == 0)) {
      playEffect(0);
    }
    // A start action waits 20 frames, vibrating and playing a sound every frame, and ignores keys
    // meanwhile.
    if (pendingScreen >= 0)
    {
      vibrate();
      playEffect(4);
      if ((nextState < 0) && (lastActionTick + 20 < frameCount)) {
        nextState = pendingScreen;
      }
      return;
    }
    if (pendingKey == 1)
    {
      // Up and down wrap around; adding the length before the modulo keeps the index non-negative.
      selectedItem = ((selectedItem + menuData[menuIndex].length - 1) % menuData[menuIndex].length);
      lastActionTick = frameCount;
    }
    if (pendingKey == 6)
    {
      selectedItem = ((selectedItem + menuData[menuIndex].length + 1) % menuData[menuIndex].length);
      lastActionTick = frameCount;
    }
    // Option rows (below -20) are skipped here and handled further down, where FIRE steps to the
    // next choice.
    if ((pendingKey == 8) && (menuData[menuIndex][selectedItem][1] >= -20)) {
      if (menuData[menuIndex][selectedItem][1] < 0)
      {
        menuIndex = (-menuData[menuIndex][selectedItem][1]);
        selectedItem = 0;
        lastActionTick = frameCount;
        return;
      }
      switch (menuData[menuIndex][selectedItem][1])
      {
      case 0: 
        break;
      // Starting endless mode (20) or opening level select (11) goes through the delayed shake
      // instead of switching at once.
      case 20: 
      case 11: 
        pendingScreen = menuData[menuIndex][selectedItem][1];
        lastActionTick = frameCount;
        break;
      // 101 returns to the root menu.
      case 101: 
        menuIndex = (selectedItem = 0);
        lastActionTick = frameCount;
        break;
      default: 
        nextState = menuData[menuIndex][selectedItem][1];
      }
    }
    if (((pendingKey == 5) || (pendingKey == 2) || (pendingKey == 8)) && (menuData[menuIndex][selectedItem][1] < -20))
    {
      int step;
      if ((pendingKey == 5) || (pendingKey == 8)) {
        step = 1;
      } else {
        step = -1;
      }
      int option = -menuData[menuIndex][selectedItem][1] - 20;
      // Left and right stop at the first and last choice; FIRE wraps from the last back to the
      // first.
      if ((pendingKey == 8) || ((pendingKey == 5) && (saveData[option] + 1 < menuData[option].length)) || ((pendingKey == 2) && (saveData[option] > 0)))
      {
        // The choice is written straight into saveData at the option list's own menu index, so an
        // option list's row number in menuData must equal the save byte it edits.
        saveData[option] = ((byte)((saveData[option] + menuData[option].length + step) % menuData[option].length));
        saveRecord();
        // Option 2 is the difficulty. The preselected level follows the new difficulty's unlocked
        // count, capped at 9.
        if (option == 2) {
          level = Math.min(saveData[(1180 + saveData[2])], 9);
        }
      }
    }
    if (pendingKey == -7) {
      if (menuIndex > 0)
      {
        int x = 0;
        int y = 0;
        // Finds the entry that opened this submenu and returns to it with that row selected. Every
        // submenu must be linked from some entry, or the search runs past the end.
        while (menuData[x][y][1] != -menuIndex)
        {
          y++;
          if (y >= menuData[x].length)
          {
            x++;
            y = 0;
          }
        }
        menuIndex = x;
        selectedItem = y;
        lastActionTick = frameCount;
        return;
      }
      if (screenState == 100)
      {
        // Back on the root opens the submenu linked from the root's last entry.
        menuIndex = (-menuData[0][(menuData[0].length - 1)][1]);
        selectedItem = 0;
        lastActionTick = frameCount;
      }
    }
  }
  
  private static final void enterInfo()
  {
    switch (screenState)
    {
    case 4: 
      loadStringTable(0);
      // The version text comes from the MIDlet-Version application property, placed between two
      // strings.
      textLines = wrapText(new StringBuffer().append(getString(1)).append(Application.instance.getAppProperty("MIDlet-Version")).append(getString(2)).toString());
      break;
    case 6: 
      loadStringTable(8);
      textLines = wrapText(getString(1));
    }
    title = getString(0);
    listScroll = 0;
    lastActionTick = 0;
    setSoftKeys(null, selectCommand);
  }
  
  private static final void drawTextPanel(Graphics g)
  {
    g.setColor(0);
    // Rows of text that fit under the title tab; the same count bounds scrolling in
    // updateTextPanel.
    int rowCount = (menuTop - 1 - rowHeight) / (fontHeight + 1);
    int offsetY = (menuTop - rowCount * (fontHeight + 1) - rowHeight - 1) / 2;
    g.fillRect(0, 0, 128, offsetY + rowHeight);
    g.fillRect(0, offsetY + rowCount * (fontHeight + 1) + rowHeight + 1, 128, menuTop - (offsetY + rowCount * (fontHeight + 1) + rowHeight + 1));
    g.setColor(16777215);
    int arrowSize = (rowHeight - 1) / 2;
    if (listScroll > 0) {
      drawUpArrow(g, smallFont.stringWidth(title) + 14, offsetY, 2 * arrowSize - 1, arrowSize);
    }
    if (listScroll + rowCount < textLines.length) {
      drawDownArrow(g, smallFont.stringWidth(title) + 14, offsetY + arrowSize + 1, 2 * arrowSize - 1, arrowSize);
    }
    drawLabel(g, title, 0, offsetY);
    offsetY += rowHeight;
    g.fillRect(0, offsetY, 128, rowCount * (fontHeight + 1) + 1);
    g.setColor(0);
    for (int i = 0; (i < rowCount) && (listScroll + i < textLines.length); i++)
    {
      g.drawString(textLines[(listScroll + i)], 64, offsetY + 1, 17);
      offsetY += fontHeight + 1;
    }
  }
  
  private static final void updateTextPanel()
  {
    if (nextState < 0)
    {
      // Auto-repeat: a held key fires again once 2 frames have passed since the last handled
      // press.
      if ((pendingKey == 0) && (lastKey != 0) && (lastActionTick + 2 <= frameCount)) {
        pendingKey = lastKey;
      }
      if (pendingKey == 1)
      {
        lastActionTick = frameCount;
        if (listScroll > 0) {
          listScroll -= 1;
        }
      }
      if (pendingKey == 6)
      {
        lastActionTick = frameCount;
        // Scrolling down stops once the last line is on the last visible row.
        if (listScroll + (menuTop - 1 - rowHeight) / (fontHeight + 1) < textLines.length) {
          listScroll += 1;
        }
      }
      if (pendingKey == 8) {
        switch (screenState)
        {
        case 6: 
        case 4: 
          nextState = 100;
          break;
        }
      }
    }
  }
  
  /**
   * Splits text into lines no wider than 126 pixels. It breaks at newlines, then at the last space
   * that fits, and inside a word only when no usable space exists. Lines are trimmed and '\r'
   * becomes a space. Empty text returns null, not an empty array.
   */
  public static final String[] wrapText(String text)
  {
    String[] result = null;
    Font fnt = smallFont;
    int endIndex;
    for (int beginIndex = 0; beginIndex < text.length(); beginIndex = endIndex + 1)
    {
      // endIndex is the inclusive last character of the candidate line: the newline itself or the
      // text's last character.
      if ((endIndex = text.indexOf('\n', beginIndex)) < 0) {
        endIndex = text.length() - 1;
      }
      if (fnt.stringWidth(text.substring(beginIndex, endIndex + 1)) > 126)
      {
        int wordWrapIndex = beginIndex;
        // Advances space by space while the prefix still fits. It stops at the first space whose
        // prefix is too wide, or at -1 when no space follows.
        while ((fnt.stringWidth(text.substring(beginIndex, wordWrapIndex + 1)) <= 126) && ((wordWrapIndex = text.indexOf(' ', wordWrapIndex + 1)) >= 0)) {}
        if (wordWrapIndex < 0) {
          endIndex = text.lastIndexOf(' ');
        } else {
          endIndex = text.lastIndexOf(' ', wordWrapIndex - 1);
        }
        // With no usable space, the line grows one character at a time until one more would reach
        // 126 pixels. At least two characters are taken, so the loop always advances.
        if (endIndex <= beginIndex) {
          for (endIndex = beginIndex + 1; fnt.stringWidth(text.substring(beginIndex, endIndex + 2)) < 126; endIndex++) {}
        }
      }
      // The result grows by one slot per line, copying the earlier lines.
      if (result == null)
      {
        result = new String[1];
      }
      else
      {
        String[] old = result;
        result = new String[result.length + 1];
        for (int j = 0; j < old.length; j++) {
          result[j] = old[j];
        }
      }
      // A newline ends the line without being part of it; the loop resumes after it.
      if (text.charAt(endIndex) == '\n') {
        result[(result.length - 1)] = text.substring(beginIndex, endIndex);
      } else {
        result[(result.length - 1)] = text.substring(beginIndex, endIndex + 1);
      }
      result[(result.length - 1)] = result[(result.length - 1)].replace('\r', ' ').trim();
    }
    return result;
  }
  
  private static final void enterDialog()
  {
    switch (screenState)
    {
    // Sounds are loaded on state 1; playSound and stopSounds index into them afterwards.
    case 1: 
      loadStringTable(10);
      loadSounds();
      break;
    case 2: 
      loadStringTable(3);
    }
    textLines = wrapText(getString(0));
    listScroll = 0;
    lastActionTick = 0;
    setSoftKeys(noCommand, yesCommand);
  }
  
  private static final void drawDialog(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, menuTop);
    int y = Math.max((menuTop - getImageHeight(2) - getImageHeight(1)) / 2, 0);
    drawImage(g, 1, 64, y, 17);
    // Centres the text lines in the space below the logo.
    y = (menuTop + y + getImageHeight(1) - textLines.length * (fontHeight + 1)) / 2;
    
    g.setColor(16777215);
    for (int i = 0; i < textLines.length; i++)
    {
      g.drawString(textLines[(listScroll + i)], 64, y, 17);
      y += fontHeight + 1;
    }
  }
  
  private static final void updateDialog()
  {
    if (nextState < 0)
    {
      if ((pendingKey == 0) && (lastKey != 0) && (lastActionTick + 2 <= frameCount)) {
        pendingKey = lastKey;
      }
      // On state 1, FIRE turns sound on (saveData[5] = 0) and -7 turns it off. Both then go to the
      // resume prompt if a resume code is saved, or else to the intro.
      if (pendingKey == 8) {
        switch (screenState)
        {
        case 1: 
          saveData[5] = 0;
          if (saveData[0] > 0) {
            nextState = 2;
          } else {
            nextState = 3;
          }
          break;
        case 2: 
          // Decodes the resume code: (code - 1) / 2 = 3 * level + difficulty. Odd codes resume the
          // level itself (21); even codes open level select. E.g. 27 gives 13: difficulty 1, level
          // 4, resumed directly.
          saveData[2] = ((byte)((saveData[0] - 1) / 2 % 3));
          level = ((saveData[0] - 1) / 2 / 3);
          if (saveData[0] % 2 == 1) {
            nextState = 21;
          } else {
            nextState = 11;
          }
          break;
        }
      }
      if (pendingKey == -7) {
        switch (screenState)
        {
        case 1: 
          saveData[5] = 1;
          if (saveData[0] > 0) {
            nextState = 2;
          } else {
            nextState = 3;
          }
          break;
        case 2: 
          // Declining to resume goes on to the intro, leaving the code in place.
          nextState = 3;
        }
      }
    }
  }
  
  private static final void enterScoreTable()
  {
    loadStringTable(9);
    switch (screenState)
    {
    case 7: 
      title = getString(13);
      break;
    case 8: 
      title = getString(14);
    }
    // Table 1 is loaded after the title is read, because the rows use it for level names.
    loadStringTable(1);
    listScroll = 0;
    setSoftKeys(null, selectCommand);
  }
  
  /**
   * listScroll selects the table: 0..9 for campaign levels, 10 for endless mode, which state 8
   * forces on every paint.
   */
  private static final void drawScoreTable(Graphics g)
  {
    g.fillRect(0, 0, 128, menuTop);
    if (screenState == 8) {
      listScroll = 10;
    }
    int[] scores = new int[5];
    for (int i = 0; i < 5; i++) {
      // Table t, entry i sits at 25 + (5t + i) * 3; e.g. table 10, entry 4 is bytes 187..189, just
      // before the names at 190.
      scores[i] = readInt24(25 + (listScroll * 5 + i) * 3);
    }
    String[] names = new String[5];
    // Names use 18-byte slots, 90 bytes per table. Table 10 starts at 190 + 900 = 1090 and ends at
    // 1179, before the unlocked counts at 1180.
    int base = 190 + listScroll * 18 * 5;
    for (int i = 0; i < 5; i++) {
      names[i] = readSavedString(base + i * 18, 18);
    }
    int gap;
    int y = gap = (menuTop - 7 * fontHeight) / 8;
    g.setColor(16776960);
    g.drawString(title, 64, y, 17);
    y += fontHeight + gap;
    if (screenState == 7)
    {
      g.setColor(16711680);
      g.drawString(getString(listScroll), 64, y, 17);
      drawLeftArrow(g, 1, y, (fontHeight + 1) / 2, fontHeight);
      drawRightArrow(g, 128 - (fontHeight + 1) / 2 - 2, y, (fontHeight + 1) / 2, fontHeight);
    }
    y += fontHeight + gap - gap / 2;
    
    g.setColor(16776960);
    g.fillRect(0, y - 1, 128, 1);
    int row = 0;
    for (int i = 0; i < 5; i++)
    {
      if (i % 2 == 0)
      {
        g.setColor(3158064);
        g.fillRect(0, y, 128, fontHeight + gap);
        g.setColor(16776960);
      }
      String s = Integer.toString(scores[i]);
      // Scores are zero-padded to six digits; larger values print in full.
      while (s.length() < 6) {
        s = new StringBuffer().append("0").append(s).toString();
      }
      g.drawString(s, 127, y + gap / 2, 24);
      g.drawString(names[i], 1, y + gap / 2, 20);
      y += fontHeight + gap;
    }
  }
  
  private static final void updateScoreTable()
  {
    if (pendingKey == 2) {
      // Left and right cycle through the ten campaign tables only; adding 9 steps back without
      // going negative.
      listScroll = ((listScroll + 9) % 10);
    }
    if (pendingKey == 5) {
      listScroll = ((listScroll + 1) % 10);
    }
    if (pendingKey == 8) {
      nextState = 100;
    }
    pendingKey = 0;
  }
  
  /**
   * Inserts value into the table for the current mode and level, pushing lower entries down and
   * dropping the fifth. A value equal to an existing score goes below it. Nothing is written when
   * value beats no entry.
   */
  private static final void saveScoreAt(int value)
  {
    int slot;
    if (gameMode == 1) {
      slot = 10;
    } else {
      slot = level;
    }
    int[] scores = new int[5];
    for (int i = 0; i < 5; i++) {
      scores[i] = readInt24(25 + (slot * 5 + i) * 3);
    }
    int pos;
    for (pos = 0; (pos < scores.length) && (scores[pos] >= value); pos++) {}
    if (pos < scores.length)
    {
      String[] names = new String[5];
      int base = 190 + slot * 18 * 5;
      for (int i = 0; i < 5; i++) {
        names[i] = readSavedString(base + i * 18, 18);
      }
      for (int i = scores.length - 1; i > pos; i--)
      {
        scores[i] = scores[(i - 1)];
        names[i] = names[(i - 1)];
      }
      scores[pos] = value;
      names[pos] = playerName;
      for (int i = 0; i < 5; i++) {
        writeInt24(scores[i], 25 + (slot * 5 + i) * 3);
      }
      for (int i = 0; i < 5; i++) {
        writeSavedString(names[i], 190 + slot * 18 * 5 + i * 18);
      }
      saveRecord();
    }
  }
  
  /**
   * Returns the 0-based place value would take, or 5 if it does not place. When it places, this
   * also requests the name entry screen (15).
   */
  private static final int rankOf(int value, int mode)
  {
    int slot;
    if (mode == 1) {
      slot = 10;
    } else {
      slot = level;
    }
    int[] scores = new int[5];
    for (int i = 0; i < 5; i++) {
      scores[i] = readInt24(25 + (slot * 5 + i) * 3);
    }
    int pos;
    for (pos = 0; (pos < scores.length) && (scores[pos] >= value); pos++) {}
    if (pos < scores.length) {
      nextState = 15;
    }
    return pos;
  }
  
  private static final void openNameForm()
  {
    loadStringTable(7);
    String message = "";
    if (screenState == 15) {
      // The place is shown 1-based.
      message = new StringBuffer().append(message).append(getString(0)).append(rankOf(score, gameMode) + 1).append(getString(1)).append(score).append(getString(2)).toString();
    }
    message = new StringBuffer().append(message).append(getString(3)).toString();
    nameForm = new Form(null);
    nameForm.append(message);
    // Prefilled with the current name, at most 8 characters.
    nameField = new TextField("", playerName, 8, 0);
    
    nameForm.append(nameField);
    nameForm.addCommand(selectCommand);
    nameForm.setCommandListener(Application.canvas);
    Display.getDisplay(Application.instance).setCurrent(nameForm);
  }
  
  /**
   * Blank names are refused and the form stays open.
   */
  public final void commandAction(Command c, Displayable d)
  {
    String name;
    if ((name = nameField.getString().replace('\n', ' ').trim()).length() <= 0) {
      return;
    }
    // After a result, the matching high-score table follows: 7 for the campaign, 8 for endless.
    // Renaming from the menu (16) returns to the menu.
    if (gameMode == 0) {
      nextState = 7;
    } else {
      nextState = 8;
    }
    if (name.compareTo(playerName) != 0)
    {
      playerName = name;
      // The name is stored at offset 7. In state 15, saveScoreAt saves the record; in state 16 it
      // is saved here.
      writeSavedString(playerName, 7);
      if (screenState == 16) {
        saveRecord();
      }
    }
    if (screenState == 15) {
      saveScoreAt(score);
    } else {
      nextState = 100;
    }
    // This change skips the wipe: enterState runs directly and transition is reset before the
    // canvas is shown again.
    enterState();
    transition = -1;
    Display.getDisplay(Application.instance).setCurrent(mainScreen);
    nameField = null;
    // Empties and drops the form so it can be collected.
    while (nameForm.size() > 0) {
      nameForm.delete(0);
    }
    nameForm = null;
  }
  
  private static final void enterLevelSelect()
  {
    // Levels up to the unlocked count can be chosen, capped at 9.
    maxLevel = Math.min(9, saveData[(1180 + saveData[2])]);
    loadStringTable(1);
    slideOffset = 0;
    // Marker position of each level on image 6, one unsigned byte pair per level.
    levelMap = readTable(4, 2, false);
    slideTimer = slideDuration;
    setSoftKeys(backCommand, okCommand);
  }
  
  private static final void drawLevelSelect(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, menuTop);
    // oldLevel is the level being slid away from. Pressing left makes slideOffset positive, and the
    // old level is level + 1; pressing right makes it negative, and the old level is level - 1.
    int oldLevel;
    if (slideOffset < 0) {
      oldLevel = (level + maxLevel) % (maxLevel + 1);
    } else {
      oldLevel = (level + 1) % (maxLevel + 1);
    }
    // Blends the two markers by |slideOffset| / slideFrames: at 5 the marker is on oldLevel, at 0
    // on level, and at 3 it is (2 * level + 3 * oldLevel) / 5.
    int markerX = (levelMap[level][0] * (slideFrames - Math.abs(slideOffset)) + levelMap[oldLevel][0] * Math.abs(slideOffset)) / slideFrames;
    
    int markerY = (levelMap[level][1] * (slideFrames - Math.abs(slideOffset)) + levelMap[oldLevel][1] * Math.abs(slideOffset)) / slideFrames;
    
    int arrowSize = (rowHeight + 1) / 2;
    int imgOffsetY = Math.min(Math.max(getImageHeight(6), menuTop - rowHeight - 3), menuTop - rowHeight);
    int offsetX;
    // A map no wider than the screen is centred. A wider one scrolls to keep the marker centred
    // but never shows past its edges; the vertical case below works the same.
    if (getImageWidth(6) <= 128) {
      offsetX = (128 - getImageWidth(6)) / 2;
    } else {
      if ((offsetX = 64 - markerX) > 0) {
        offsetX = 0;
      }
      if (offsetX + getImageWidth(6) < 128) {
        offsetX = 128 - getImageWidth(6);
      }
    }
    int offsetY;
    if (imgOffsetY + rowHeight >= getImageHeight(6)) {
      offsetY = Math.max(0, (imgOffsetY - getImageHeight(6)) / 2);
    } else {
      if ((offsetY = (imgOffsetY + rowHeight) / 2 - markerY) > 0) {
        offsetY = 0;
      }
      if (offsetY + getImageHeight(6) < imgOffsetY + rowHeight) {
        offsetY = imgOffsetY + rowHeight - getImageHeight(6);
      }
    }
    drawImage(g, 6, offsetX, offsetY, 20);
    if ((slideTimer % 2 == 0) || (slideOffset != 0))
    {
      g.setColor(16776960);
      g.fillRect(markerX + offsetX, 0, 1, menuTop);
      g.fillRect(0, markerY + offsetY, 128, 1);
    }
    if (slideOffset == 0)
    {
      g.setColor(16711680);
      // The red frame shrinks from the whole map area when slideTimer equals slideDuration to a
      // 2-pixel box around the marker at 0.
      g.drawRect((markerX + offsetX - 1) * (slideDuration - slideTimer) / slideDuration, (markerY + offsetY - 1) * (slideDuration - slideTimer) / slideDuration, (128 * slideTimer + 2 * (slideDuration - slideTimer)) / slideDuration, (imgOffsetY * slideTimer + 2 * (slideDuration - slideTimer)) / slideDuration);
    }
    if (slideOffset != 0) {
      // Labels slide with the map, and the old one leaves toward the side opposite the move.
      drawLabel(g, getString(oldLevel), -128 * slideOffset / slideFrames - (slideOffset < 0 ? 128 : -128), imgOffsetY);
    }
    drawLabel(g, getString(level), -128 * slideOffset / slideFrames, imgOffsetY);
    
    g.fillRect(0, imgOffsetY + rowHeight, 128, menuTop - (imgOffsetY + rowHeight));
    if (slideOffset != 0)
    {
      g.setColor(0);
      g.fillRect(-128 * slideOffset / slideFrames - (slideOffset < 0 ? 0 : -128) - 1, imgOffsetY + rowHeight, 1, menuTop - (imgOffsetY + rowHeight));
    }
    if ((slideOffset == 0) && (maxLevel >= 1))
    {
      g.setColor(16777215);
      int x = smallFont.stringWidth(getString(level)) + 14 + 1;
      int y = imgOffsetY + rowHeight - 2 * arrowSize;
      if (level > 0) {
        drawLeftArrow(g, x, y, arrowSize, arrowSize * 2 - 1);
      }
      if (level < maxLevel) {
        drawRightArrow(g, x + arrowSize + 1, y, arrowSize, arrowSize * 2 - 1);
      }
    }
  }
  
  private static final void updateLevelSelect()
  {
    // The zoom only counts down while no slide runs.
    if ((slideTimer > 0) && (slideOffset == 0)) {
      slideTimer -= 1;
    }
    if ((pendingKey != 0) && (slideOffset == 0))
    {
      // The level changes before the slide starts, so the slide animates away from the old level.
      if ((pendingKey == 2) && (level > 0))
      {
        level = ((level + maxLevel) % (maxLevel + 1));
        
        slideOffset = slideFrames;
        slideTimer = (slideDuration - 1);
      }
      if ((pendingKey == 5) && (maxLevel > level))
      {
        level = ((level + 1) % (maxLevel + 1));
        
        slideOffset = (-slideFrames);
        slideTimer = (slideDuration - 1);
      }
      if (pendingKey == 8) {
        nextState = 21;
      }
      if (pendingKey == -7) {
        nextState = 100;
      }
    }
    // Each update brings slideOffset one step toward 0; keys are ignored until it gets there.
    if (slideOffset > 0) {
      slideOffset -= 1;
    } else if (slideOffset < 0) {
      slideOffset += 1;
    }
  }
  
  /**
   * Raises the current difficulty's unlocked count to levelIndex + 1 if it is lower. Enters value
   * in the level's high-score table unless level is 9, then saves.
   */
  public static final void recordLevel(int value, int levelIndex)
  {
    if (saveData[(1180 + saveData[2])] <= levelIndex) {
      saveData[(1180 + saveData[2])] = ((byte)(levelIndex + 1));
    }
    if (level < 9) {
      saveScoreAt(value);
    }
    saveRecord();
  }
  
  /**
   * Result tally screen. sprites[0..2] are the counted figures, one per row, and sprites[3] is the
   * counter figure. spriteHits holds each row's tally.
   */
  private static final void enterResults()
  {
    sprites = new Actor[4];
    spriteHits = new int[3];
    sprites[3] = new Actor();
    sprites[3].initGround(0, menuTop - 4, 1);
    sprites[3].posX = (32 - sprites[3].width / 2);
    sprites[3].facing = 2;
    sprites[3].animId = 1;
    phase = 0;
    cameraX = (cameraY = 0);
    spawnLimit = 0;
    loadStringTable(6);
    textLines = wrapText(getString(0));
    setSoftKeys(null, skipCommand);
  }
  
  private static final void drawResults(Graphics g)
  {
    int b = getImageWidth(118);int c = getImageHeight(118);
    for (int x = 0; x < 128; x += b) {
      for (int y = 0; y < menuTop; y += c) {
        drawImage(g, 118, x, y, 20);
      }
    }
    if (((phase == levelCount.length + 1) && (nextState < 0)) || ((phase == levelCount.length + 2) && (nextState >= 0)))
    {
      int h = (fontHeight + 1) * textLines.length + 1;
      int y = (menuTop - h) / 2;
      g.setColor(9474192);
      g.fillRect(1, y - 1, 127, 1);
      g.fillRect(0, y - 1, 1, h + 2);
      g.setColor(3158064);
      g.fillRect(1, y + h, 127, 1);
      g.fillRect(127, y, 1, h);
      g.setColor(6316128);
      g.fillRect(1, y, 126, h);
      g.setColor(16776960);
      for (int i = 0; i < textLines.length; i++) {
        g.drawString(textLines[i], 64, y + 1 + i * (fontHeight + 1), 17);
      }
      return;
    }
    for (int i = 0; i < 3; i++) {
      if (sprites[i] != null)
      {
        sprites[i].render(g);
        playEffect(0);
        if (spriteHits[i] > 0)
        {
          String label = new StringBuffer().append("x").append(spriteHits[i]).toString();
          int x = 85;
          // The count label moves to the right edge when the figure would overlap it.
          if (sprites[i].posX + sprites[i].width > 85 - smallFont.stringWidth(label)) {
            x = 127;
          }
          g.setColor(0);
          g.drawString(label, x + 1, textLines.length * (fontHeight + 1) + (menuTop - textLines.length * (fontHeight + 1)) * (i + 1) / 4 + 1, 40);
          
          g.setColor(16711680);
          g.drawString(label, x, textLines.length * (fontHeight + 1) + (menuTop - textLines.length * (fontHeight + 1)) * (i + 1) / 4, 40);
        }
      }
    }
    g.setFont(smallFont);
    sprites[3].render(g);
    int w = 0;
    for (int i = 0; i < textLines.length; i++) {
      w = Math.max(w, smallFont.stringWidth(textLines[i]));
    }
    w += 2;
    int h = (fontHeight + 1) * textLines.length + 1;
    int x = (128 - w) / 2;
    g.setColor(9474192);
    g.fillRect(x, 2, w + 1, 1);
    g.fillRect(x - 1, 2, 1, h + 2);
    g.setColor(3158064);
    g.fillRect(x, 3 + h, w + 1, 1);
    g.fillRect(x + w, 3, 1, h);
    g.setColor(6316128);
    g.fillRect(x, 3, w, h);
    g.setColor(16776960);
    for (int i = 0; i < textLines.length; i++) {
      g.drawString(textLines[i], 64, 4 + i * (fontHeight + 1), 17);
    }
    if (phase >= levelCount.length)
    {
      int lineCount = 2;
      // The rating text goes by thousands of points: 0..999 gives string 3, and 4000 or more gives
      // string 7.
      String rating = getString(3 + Math.min(score / 1000, 4));
      int boxW = Math.max(w, 10 + smallFont.stringWidth(new StringBuffer().append(getString(1)).append(score).toString()));
      int panelW;
      // The rating label and value share a line when they fit in 126 pixels; otherwise the value
      // moves to a third line.
      if (10 + smallFont.stringWidth(new StringBuffer().append(getString(2)).append(rating).toString()) < 126)
      {
        panelW = Math.max(boxW, 10 + smallFont.stringWidth(new StringBuffer().append(getString(2)).append(rating).toString()));
      }
      else
      {
        panelW = Math.max(Math.max(boxW, 2 + smallFont.stringWidth(getString(2))), 2 + smallFont.stringWidth(rating));
        
        lineCount = 3;
      }
      int py = (menuTop + 3 + h - (fontHeight + 1) * lineCount - 4) / 2;
      int px = (128 - panelW) / 2;
      int boxH = fontHeight + 2;
      g.setColor(7368816);
      g.fillRect(px, py - 1, panelW + 1, 1);
      g.fillRect(px - 1, py - 1, 1, boxH + 2);
      g.setColor(3158064);
      g.fillRect(px, py + boxH, panelW + 1, 1);
      g.fillRect(px + panelW, py, 1, boxH);
      g.setColor(5263440);
      g.fillRect(px, py, panelW, boxH);
      g.setColor(16776960);
      g.drawString(getString(1), px + 1, py + 1, 20);
      g.drawString(Integer.toString(score), px + panelW - 2, py + 1, 24);
      
      py += boxH + 2;
      boxH = (fontHeight + 1) * (lineCount - 1) + 1;
      g.setColor(6316128);
      g.fillRect(px, py - 1, panelW + 1, 1);
      g.fillRect(px - 1, py - 1, 1, boxH + 2);
      g.setColor(2105376);
      g.fillRect(px, py + boxH, panelW + 1, 1);
      g.fillRect(px + panelW, py, 1, boxH);
      g.setColor(3487029);
      g.fillRect(px, py, panelW, boxH);
      g.setColor(16776960);
      g.drawString(getString(2), px + 1, py + 1, 20);
      g.drawString(rating, px + panelW - 2, py + 1 + (fontHeight + 1) * (lineCount - 2), 24);
    }
  }
  
  private static final void updateResults()
  {
    sprites[3].pose = 0;
    // Phases 0..2 tally the three ground kinds one row at a time, one count every second frame. A
    // finished row turns its figure into a projectile using Actor.dropFrame; once that ends, the
    // next row starts, and earlier rows stay on screen.
    if (phase < 3)
    {
      int allDone = 1;
      int i;
      for (i = 0; (i < 3) && (allDone != 0); i++) {
        if (levelCount[i] != 0) {
          if (spriteHits[i] < levelCount[i])
          {
            if (sprites[i] == null)
            {
              sprites[i] = new Actor();
              sprites[i].initGround(0, textLines.length * (fontHeight + 1) + (menuTop - textLines.length * (fontHeight + 1)) * (i + 1) / 4, 5 + i);
              
              sprites[i].posX = (42 - sprites[i].width / 2);
              sprites[i].facing = 8;
            }
            allDone = 0;
            sprites[3].pose = frameCount % 2;
            if (frameCount % 2 == 1)
            {
              spriteHits[i] += 1;
              sprites[i].flashTime = frameCount;
              sprites[i].hitType = 0;
            }
          }
          else if (sprites[i].kind == 0)
          {
            allDone = 0;
            sprites[i].initProjectile(sprites[i].posX + sprites[i].width / 2, sprites[i].posY, 0, Actor.dropFrame[sprites[i].type]);
            
            sprites[i].anchor = 33;
          }
          else
          {
            sprites[i].step();
            // dead is cleared again so the row stays drawn and counts as finished.
            if (sprites[i].dead) {
              sprites[i].dead = false;
            } else {
              allDone = 0;
            }
          }
        }
      }
      // With all three rows finished, they are cleared and phase 3 starts.
      if ((i >= 3) && (allDone != 0))
      {
        phase = 3;
        spriteHits[0] = 0;
        spriteHits[1] = 0;
        spriteHits[2] = 0;
        sprites[0] = null;
        sprites[1] = null;
        sprites[2] = null;
      }
    }
    if ((phase >= 3) && (phase < levelCount.length))
    {
      // Kinds with no count are skipped.
      while ((phase < levelCount.length) && (levelCount[phase] == 0))
      {
        phase += 1;
        spriteHits[1] = 0;
      }
      if (phase < levelCount.length) {
        if (spriteHits[1] < levelCount[phase])
        {
          if (sprites[1] == null)
          {
            sprites[1] = new Actor();
            // Indices past Actor.kindTable.length are static types: first 5, then 4, then 16.
            if (5 + phase < Actor.kindTable.length)
            {
              sprites[1].initGround(0, textLines.length * (fontHeight + 1) + (menuTop - textLines.length * (fontHeight + 1)) / 2, 5 + phase);
              
              sprites[1].posX = (42 - sprites[1].width / 2);
              sprites[1].posY += getImageHeight(Actor.frameBase[sprites[1].baseIndex]) / 2;
            }
            else
            {
              int staticType;
              if (5 + phase == Actor.kindTable.length) {
                staticType = 5;
              } else if (5 + phase == Actor.kindTable.length + 1) {
                staticType = 4;
              } else {
                staticType = 16;
              }
              sprites[1].initStatic(0, textLines.length * (fontHeight + 1) + (menuTop - textLines.length * (fontHeight + 1)) / 2, staticType);
              
              sprites[1].posX = (42 - sprites[1].width / 2);
              sprites[1].posY += getImageHeight(119 + sprites[1].type) / 2;
            }
          }
          sprites[3].pose = frameCount % 2;
          if (frameCount % 2 == 1)
          {
            spriteHits[1] += 1;
            sprites[1].flashTime = frameCount;
            sprites[1].hitType = 0;
            // Static figures bob one pixel down and up with each count.
            if (sprites[1].kind == 1) {
              sprites[1].posY += 1;
            }
          }
          else if (sprites[1].kind == 1)
          {
            sprites[1].posY -= 1;
          }
        }
        else if (!sprites[1].dead)
        {
          // Health is set below 0 once the tally is done; the phase moves on when the figure
          // reports dead.
          if (sprites[1].health >= 0) {
            sprites[1].health = -1;
          }
          if (sprites[1].kind == 1) {
            sprites[1].step();
          } else {
            sprites[1].update();
          }
        }
        else
        {
          phase += 1;
          spriteHits[1] = 0;
          sprites[0] = null;
          sprites[1] = null;
          sprites[2] = null;
        }
      }
    }
    // FIRE skips the rest of the current part: the ground rows, the remaining kinds, or the
    // summary.
    if ((pendingKey == 8) && (nextState < 0))
    {
      if (phase < 3) {
        phase = 3;
      } else if (phase < levelCount.length) {
        phase = levelCount.length;
      } else {
        phase++;
      }
      spriteHits[0] = 0;
      spriteHits[1] = 0;
      spriteHits[2] = 0;
      sprites[0] = null;
      sprites[1] = null;
      sprites[2] = null;
    }
    pendingKey = 0;
    // Past the summary (phase = levelCount.length + 1) the screen is left, unless an extra text is
    // due first.
    if ((phase >= levelCount.length + 1) && (nextState < 0)) {
      if (gameMode == 0)
      {
        // The first time a level is completed at this difficulty, level 2 at difficulty 0 and
        // level 9 at difficulties 0 and 1 show an extra text. Returning here waits for one more
        // FIRE, which moves phase past length + 1.
        if ((phase == levelCount.length + 1) && (saveData[(1180 + saveData[2])] <= level)) {
          if ((level == 2) && (saveData[2] == 0))
          {
            textLines = wrapText(getString(8));
            return;
          }
          if ((level == 9) && (saveData[2] < 2)) {
            textLines = wrapText(getString(9 + saveData[2]));
            return;
          }
        }
        nextState = 11;
        // Finishing level 9 marks the difficulty as fully done with 11 and offers name entry if
        // the score places.
        if ((finished) && (level == 9))
        {
          if (saveData[(1180 + saveData[2])] <= 10) {
            saveData[(1180 + saveData[2])] = 11;
          }
          rankOf(score, gameMode);
        }
        else
        {
          // Otherwise progress and score go through recordLevel, also after a failed attempt.
          recordLevel(score, level);
        }
        if (finished)
        {
          level = Math.min(level + 1, 9);
          
          // An even resume code makes the next start open level select on the following level;
          // e.g. level 5 at difficulty 1 gives 2 + 2 * 16 = 34.
          saveData[0] = ((byte)(2 + 2 * (3 * level + saveData[2])));
          
          saveRecord();
        }
      }
      else
      {
        nextState = 100;
        if (finished) {
          rankOf(score, gameMode);
        }
      }
    }
  }
  
  /**
   * Attract demo: one of four scripted scenes, driven by setting Actor.inputKey before each actor
   * update.
   */
  private static final void enterAttract()
  {
    sprites = new Actor[20];
    cameraX = (cameraY = 0);
    spawnLimit = 0;
    phase = randomInt(4);
    setSoftKeys(null, skipCommand);
  }
  
  private static final void updateAttract()
  {
    boolean end = false;
    int inKey = pendingKey;
    pendingKey = 0;
    if (phase == 0)
    {
      if (sprites[0] == null)
      {
        sprites[0] = new Actor();
        sprites[0].initGround(0, 0, 1);
        
        sprites[0].posX = (-sprites[0].width - 5);
        sprites[0].posY = (menuTop / 2 + sprites[0].height + 5);
        sprites[0].facing = 6;
        
        sprites[1] = new Actor();
        sprites[1].initGround(0, 0, 6);
        
        sprites[1].posX = (sprites[0].posX - 42);
        sprites[1].posY = (menuTop / 2 + sprites[1].height + 5);
        sprites[1].facing = 6;
      }
      if (sprites[0].facing == 6) {
        Actor.inputKey = 5;
      } else {
        Actor.inputKey = 2;
      }
      for (int i = 0; i < sprites.length; i++) {
        if (sprites[i] != null) {
          sprites[i].update();
        }
      }
      if ((sprites[1].posX > 133) && (sprites[0].facing == 6))
      {
        sprites[0].initGround(sprites[0].posX, sprites[0].posY, 3);
        
        sprites[0].facing = 4;
      }
      if ((sprites[0].facing == 4) && (sprites[0].posX + sprites[0].width < 0)) {
        end = true;
      }
    }
    // Scenes 1 and 2 split sprites at c. Indices below c hold falling enemies and c holds the
    // player. Above c are actors added by addSprite, which fills from the top; those are only
    // stepped.
    if ((phase == 1) || (phase == 2))
    {
      int c = sprites.length / 2;
      if (sprites[c] == null)
      {
        sprites[c] = new Actor();
        sprites[c].initGround(0, 0, 1);
        
        sprites[c].posX = ((128 - sprites[c].width) / 2);
        sprites[c].posY = (menuTop - 5);
        sprites[c].facing = 2;
        sprites[c].animId = 1;
        if (phase == 2)
        {
          // Scene 2 starts with one enemy per player width across the screen, at most c of them.
          for (int i = Math.max(0, c - 128 / sprites[c].width); i < c; i++)
          {
            sprites[i] = new Actor();
            sprites[i].initGround((i - Math.max(0, c - 128 / sprites[c].width)) * 128 / (c - Math.max(0, c - 128 / sprites[c].width)), -5, 5);
            
            sprites[i].facing = 8;
          }
        }
      }
      // Scene 1 drops a new enemy every 4 frames during the first 100 frames, into the highest
      // free slot below c.
      if ((phase == 1) && (frameCount % 4 == 0) && (frameCount < 100))
      {
        int i = c - 1;
        while ((i >= 0) && (sprites[i] != null)) {
          i--;
        }
        if (i >= 0)
        {
          sprites[i] = new Actor();
          sprites[i].initGround(0, 0, 5);
          
          sprites[i].posX = randomInt(128 - sprites[i].width);
          sprites[i].posY = -5;
          sprites[i].facing = 8;
        }
      }
      sprites[c].pose = 0;
      if (sprites[(c - 1)] != null)
      {
        sprites[c].facing = 2;
        // The player hits only the nearest enemy (c - 1), every second frame, once it is in the
        // lower half and nothing occupies c + 1.
        if ((sprites[(c + 1)] == null) && (sprites[(c - 1)].posY > menuTop / 2) && (frameCount % 2 == 0))
        {
          sprites[c].pose = 1;
          sprites[(c - 1)].health = 0;
          playEffect(0);
          sprites[(c - 1)].hitType = 0;
        }
      }
      else if ((phase == 2) || (frameCount > 100))
      {
        Actor.inputKey = 1;
        sprites[c].update();
      }
      for (int i = c + 1; i < sprites.length; i++) {
        if (sprites[i] != null) {
          sprites[i].step();
        }
      }
      Actor.inputKey = 6;
      for (int i = 0; i < c; i++) {
        if (sprites[i] != null) {
          sprites[i].update();
        }
      }
      // Removes dead enemies and shifts the survivors up toward c, so c - 1 always holds the
      // nearest remaining one.
      int e = 0;
      for (int i = c; i >= 0; i--)
      {
        if (sprites[i] != null) {
          if (sprites[i].dead)
          {
            sprites[i] = null;
            e++;
          }
          else if (e > 0)
          {
            sprites[(i + e)] = sprites[i];
            sprites[i] = null;
          }
        }
      }
      e = 0;
      for (int i = sprites.length - 1; i > c; i--) {
        if (sprites[i] != null) {
          if (sprites[i].dead) {
            sprites[i] = null;
            e++;
          } else if (e > 0) {
            sprites[(i + e)] = sprites[i];
            sprites[i] = null;
          }
        }
      }
      // The scene ends when the player has walked off the top.
      end = sprites[c].posY < 5;
    }
    if (phase == 3)
    {
      if (sprites[0] == null)
      {
        sprites[0] = new Actor();
        sprites[0].initGround(0, 0, 1);
        
        sprites[0].posX = ((128 - sprites[0].width) / 2);
        sprites[0].posY = (menuTop / 2 + sprites[0].height);
        sprites[0].facing = 2;
        
        sprites[1] = new Actor();
        sprites[1].initGround(0, 0, 6);
        
        sprites[1].posX = (sprites[1].posX - sprites[1].width - 5);
        
        sprites[1].posY = (menuTop / 2 + sprites[1].height);
        sprites[1].facing = 6;
        
        sprites[2] = new Actor();
        sprites[2].initGround(133, 0, 6);
        
        sprites[2].posY = (menuTop / 2 + sprites[2].height);
        sprites[2].facing = 4;
      }
      if (sprites[0].posX < sprites[1].posX + 30)
      {
        Actor.inputKey = 1;
        sprites[0].update();
      }
      if (!sprites[1].dead)
      {
        if (sprites[2].posX - sprites[1].posX < sprites[1].width) {
          sprites[1].health = 0;sprites[2].health = 0;
        }
        Actor.inputKey = 5;
        sprites[1].update();
      }
      if (!sprites[2].dead)
      {
        Actor.inputKey = 2;
        sprites[2].update();
      }
      for (int i = 3; i < sprites.length; i++) {
        if (sprites[i] != null) {
          sprites[i].step();
        }
      }
      end = sprites[0].posY < 0;
    }
    // pendingKey is 0 while the actors update and is restored afterwards. FIRE or the scene's end
    // leads to state 12.
    pendingKey = inKey;
    if ((pendingKey == 8) || (end)) {
      nextState = 12;
    }
  }
  
  private static final void drawAttract(Graphics g)
  {
    int b = getImageWidth(118);int c = getImageHeight(118);
    for (int x = 0; x < 128; x += b) {
      for (int y = 0; y < menuTop; y += c) {
        drawImage(g, 118, x, y, 20);
      }
    }
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        sprites[i].render(g);
      }
    }
  }
  
  private static final void enterCredits()
  {
    loadStringTable(4);
    textLines = wrapText(getString(0));
    listScroll = 0;
    lastActionTick = 0;
    setSoftKeys(null, selectCommand);
  }
  
  private static final void drawCredits(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, menuTop);
    // Starts at the first line still visible under the logo, skipping lines that have scrolled out
    // above it.
    int line = Math.max(0, (Math.max((menuTop - getImageHeight(2) - getImageHeight(1)) / 2, 0) + getImageHeight(1) + 2 - (menuTop - listScroll)) / (fontHeight + 1));
    for (int y = menuTop + line * (fontHeight + 1) - listScroll; (y < menuTop) && (line < textLines.length); y += fontHeight + 1, line++)
    {
      // Lines fade in over the bottom 20 pixels; 10 pixels above menuTop a line is drawn at grey
      // level 127.
      if (y < menuTop - 20) {
        g.setColor(16777215);
      } else {
        g.setColor(255 * (menuTop - y) / 20, 255 * (menuTop - y) / 20, 255 * (menuTop - y) / 20);
      }
      g.drawString(textLines[line], 64, y, 17);
    }
    int top = Math.max((menuTop - getImageHeight(2) - getImageHeight(1)) / 2, 0);
    g.setColor(0);
    g.fillRect(0, 0, 128, top + getImageHeight(1) + 1);
    g.setColor(16711680);
    g.fillRect(0, top + getImageHeight(1) + 1, 128, 1);
    drawImage(g, 1, 64, top, 17);
  }
  
  private static final void updateCredits()
  {
    // Scrolls 2 pixels per frame. Holding up reverses at 2 per frame, and holding down doubles the
    // speed.
    listScroll += 2;
    if (nextState < 0)
    {
      if (lastKey == 1)
      {
        listScroll -= 4;
        if (listScroll < 0) {
          listScroll = 0;
        }
      }
      if (lastKey == 6) {
        listScroll += 2;
      }
      int top = Math.max((menuTop - getImageHeight(2) - getImageHeight(1)) / 2, 0);
      // Ends on FIRE or once the last line has moved under the logo.
      if ((pendingKey == 8) || (menuTop + textLines.length * (fontHeight + 1) - listScroll < top + getImageHeight(1) + 2)) {
        nextState = 100;
      }
    }
  }
  
  /**
   * Outside the game states, the actor goes into the highest free sprites slot, or is dropped when
   * none is free.
   */
  public static final void addSprite(Actor actor, int layer)
  {
    if ((screenState != 20) && (screenState != 21))
    {
      int i;
      for (i = sprites.length - 1; (i >= 0) && (sprites[i] != null); i--) {}
      if (i >= 0) {
        sprites[i] = actor;
      }
      return;
    }
    // Each layer is a null-terminated array: live entries first, then nulls. Kind 1 types 8..10
    // are limited to two of each type per layer.
    Actor[] list = spriteLayers[layer];
    if ((actor.kind == 1) && (actor.type >= 8) && (actor.type <= 10))
    {
      int count = 0;
      for (int i = 0; (count < 2) && (i < list.length) && (list[i] != null); i++) {
        if (list[i].type == actor.type) {
          count++;
        }
      }
      if (count >= 2) {
        return;
      }
    }
    int pos;
    // Layer 0 keeps insertion order. Other layers are sorted by posY ascending and, at equal posY,
    // by posX descending. The new actor goes after every entry that sorts before it.
    for (pos = 0; (pos < list.length) && (list[pos] != null) && ((layer == 0) || (list[pos].posY < actor.posY) || ((list[pos].posY == actor.posY) && (list[pos].posX > actor.posX))); pos++) {}
    int end;
    for (end = pos; (end < list.length) && (list[end] != null); end++) {}
    // A full array grows by 10 slots. The new array is stored in spriteLayers, whose outer array
    // Actor.groups shares.
    if (end >= list.length)
    {
      Actor[] old = list;
      for (int i = (list = new Actor[end + 10]).length - 1; i >= old.length; i--) {
        list[i] = null;
      }
      for (int i = old.length - 1; i >= 0; i--) {
        list[i] = old[i];
      }
      spriteLayers[layer] = list;
    }
    for (; end > pos; end--) {
      list[end] = list[(end - 1)];
    }
    list[pos] = actor;
  }
  
  /**
   * The level scrolls upward, so cameraY shrinks. Each time the camera passes spawnLimit, actors
   * far below the view are dropped. Level records are then read until nextSpawnY falls below the
   * new limit, which lies 10 pixels above the camera.
   */
  public static final void spawnFromStream()
  {
    if (cameraY < spawnLimit)
    {
      int added = 0;
      int top;
      spawnLimit = top = cameraY - 10;
      int bottom = cameraY + fieldHeight + 3;
      // Drop sprites that have fallen far below the visible area.
      for (int layer = spriteLayers.length - 1; layer >= 0; layer--)
      {
        Actor[] list = spriteLayers[layer];
        int removed = 0;
        for (int i = 0; (i < list.length) && (list[i] != null); i++) {
          // Ground actors are dropped once their top is 50 pixels past the view bottom; static
          // ones once their image height has passed it.
          if (((list[i].kind == 0) && (bottom < list[i].posY - list[i].outlineHeight - 50)) || ((list[i].kind == 1) && (bottom < list[i].posY - list[i].outlineHeight - getImageHeight(119 + list[i].type))))
          {
            removed++;
            list[i] = null;
          }
          else if (removed > 0)
          {
            list[(i - removed)] = list[i];
            list[i] = null;
          }
        }
      }
      if ((gameMode == 0) && (levelStream != null)) {
        try
        {
          // Record format: an actor as read by Actor.readFrom. Types 17, 7 and 18 then have a count
          // byte of extra copies, placed side by side to the right. Last comes a byte by which
          // nextSpawnY moves up to the next record.
          while (spawnLimit <= nextSpawnY)
          {
            Actor actor = new Actor();
            actor.readFrom(levelStream);
            if (actor.kind == 1)
            {
              int layer;
              // Static types without unitStats go to layer 0, which drawWorld draws under
              // everything. The listed types go to layer 1, other statics to layer 3, and ground
              // actors to layer 4.
              if (Actor.unitStats[actor.type] == null) {
                layer = 0;
              } else if ((actor.type != 10) && (actor.type != 8) && (actor.type != 9) && (actor.type != 12) && (actor.type != 23) && (actor.type != 24)) {
                layer = 3;
              } else {
                layer = 1;
              }
              addSprite(actor, layer);
              if ((actor.type == 17) || (actor.type == 7) || (actor.type == 18)) {
                for (int count = levelStream.readByte(); count > 0; count--)
                {
                  Actor next = new Actor();
                  next.initStatic(actor.posX + actor.width, actor.posY, actor.type);
                  addSprite(next, 3);
                  actor = next;
                }
              }
              // Type 25 brings a type 26 companion on layer 0 at the same spot.
              if (actor.type == 25)
              {
                Actor next = new Actor();
                next.initStatic(actor.posX, actor.posY, 26);
                addSprite(next, 0);
              }
            }
            else
            {
              addSprite(actor, 4);
            }
            nextSpawnY -= levelStream.readByte();
          }
          return;
        }
        catch (Exception e)
        {
          // A read error, including the end of the data, sets nextSpawnY to -10 and ends reading
          // for this call.
          nextSpawnY = -10;
          return;
        }
      }
    }
  }
  
  private static final void drawHudFrame(Graphics g)
  {
    // While Actor.whiteFlash is set, the play field is blank white instead of the world.
    if (Actor.whiteFlash)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, 128, fieldHeight);
    }
    else
    {
      drawWorld(g);
    }
    // Areas outside the level are blacked out when the camera shows past either side.
    if (cameraX < 0)
    {
      g.setColor(0);
      g.fillRect(0, 0, -cameraX, fieldHeight);
    }
    if (cameraX + 128 > levelWidth)
    {
      g.setColor(0);
      g.fillRect(levelWidth - cameraX, 0, 128 - (levelWidth - cameraX), fieldHeight);
    }
    // Draw the layers merged by their vertical position.
    int[] next = new int[5];
    // Layers 4..1 are each sorted by posY, so this merge draws across all of them from top to
    // bottom, and lower actors cover higher ones. On equal posY the higher layer number is drawn
    // first.
    int more = 1;
    while (more != 0)
    {
      int best = -1;
      int bestY = levelHeight + 100;
      for (int layer = 4; layer > 0; layer--) {
        if ((next[layer] < spriteLayers[layer].length) && (spriteLayers[layer][next[layer]] != null) && (spriteLayers[layer][next[layer]].posY < bestY))
        {
          best = layer;
          bestY = spriteLayers[layer][next[layer]].posY;
        }
      }
      if (best < 0)
      {
        more = 0;
      }
      else
      {
        spriteLayers[best][next[best]].render(g);
        next[best] += 1;
      }
    }
    if ((Actor.aiming) || (hintTick >= frameCount)) {
      drawImage(g, 86, player.targetX - cameraX, player.targetY - cameraY, 3);
    }
    drawStatusBar(g);
    // The fade closes black bars toward the player over 10 frames, then shows the end message:
    // string 12 for a lost campaign, 13 otherwise.
    if (fadeTimer > 0)
    {
      int top = player.posY - player.height - 20 - 10 - cameraY;
      int bottom = player.posY + 10 - cameraY;
      if (fadeTimer < 10)
      {
        top = top * fadeTimer / 10;
        bottom = (bottom * fadeTimer + (10 - fadeTimer) * menuTop) / 10;
      }
      g.setColor(0);
      g.fillRect(0, 0, 128, top);
      g.fillRect(0, bottom, 128, menuTop - bottom);
      if (fadeTimer > 10)
      {
        g.setColor(16711680);
        String[] lines = wrapText(getString((player.health <= 0) && (gameMode == 0) ? 12 : 13));
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
          w = Math.max(w, smallFont.stringWidth(lines[i]));
        }
        w += 8;
        int h = lines.length * (fontHeight + 1) + 8;
        int y;
        // The message box goes in the larger of the two black bars.
        if (top > menuTop - bottom) {
          y = Math.max(0, (top - h) / 2);
        } else {
          y = Math.min(menuTop - h - 1, bottom + (menuTop - bottom - h) / 2);
        }
        g.drawRect((128 - w) / 2 + 1, y + 1, w - 3, h - 3);
        g.fillRect((128 - w) / 2 + 2, y, w - 4, 1);
        g.fillRect((128 - w) / 2 + 2, y + h - 1, w - 4, 1);
        g.fillRect((128 - w) / 2, y + 2, 1, h - 4);
        g.fillRect((128 - w) / 2 + w - 1, y + 2, 1, h - 4);
        for (int i = 0; i < lines.length; i++) {
          g.drawString(lines[i], (128 - smallFont.stringWidth(lines[i])) / 2, y + 3 + (fontHeight + 1) * i, 20);
        }
      }
    }
    if ((message != null) && (fadeTimer < 0))
    {
      // A new message is red for its first 20 ticks, then takes the level's text colour.
      if (messageTicks <= 20) {
        g.setColor(16711680);
      } else {
        g.setColor(textColors[colorIndex]);
      }
      String[] lines = wrapText(message);
      for (int i = 0; i < lines.length; i++) {
        g.drawString(lines[i], 1, 1 + (i + 1) * (fontHeight + 1), 20);
      }
    }
    // The bonus banner is hidden during the fade.
    if (fadeTimer >= 0) {
      return;
    }
    if (Actor.bonusTimer > 0)
    {
      int w = smallFont.stringWidth(getString(14)) + 6;
      // The banner swaps its two colours every 10 frames.
      if (frameCount / 10 % 2 == 0) {
        g.setColor(0);
      } else {
        g.setColor(16711680);
      }
      g.fillRect((128 - w) / 2, 2, w, fontHeight + 2);
      if (frameCount / 10 % 2 == 0) {
        g.setColor(16711680);
      } else {
        g.setColor(0);
      }
      g.drawRect((128 - w) / 2 - 1, 1, w + 1, fontHeight + 3);
      g.drawString(getString(14), 64, 4, 17);
    }
  }
  
  private static final void drawStatusBar(Graphics g)
  {
    int barHeight = menuTop - fieldHeight;
    int numberWidth = smallFont.stringWidth("99");
    int barWidth = 128 - getImageWidth(85) - numberWidth - 21 - 1;
    int innerHeight = barHeight - 7;
    g.setColor(0);
    g.fillRect(0, fieldHeight, 128, barHeight);
    g.setColor(5592405);
    g.fillRect(7, fieldHeight + (barHeight - innerHeight) / 2, barWidth + 1, innerHeight + 1);
    g.setColor(0);
    g.fillRect(7, fieldHeight + (barHeight - innerHeight) / 2, 1, 1);
    g.fillRect(7, fieldHeight + (barHeight - innerHeight) / 2 + innerHeight, 1, 1);
    g.setColor(0);
    // Colour bands: above 15, 8..15, and 7 or less.
    if (player.health > 15) {
      g.setColor(65280);
    } else if (player.health > 7) {
      g.setColor(16776960);
    } else {
      g.setColor(16711680);
    }
    // Health is scaled out of 30; e.g. 15 fills half the bar.
    g.fillRect(7, fieldHeight + (barHeight - innerHeight) / 2, barWidth * player.health / 30, innerHeight);
    // The ammo counter shows only for weapons 1 and 2.
    if ((player.weapon == 1) || (player.weapon == 2))
    {
      g.setFont(smallFont);
      drawImage(g, 85, barWidth + 14 + 2, fieldHeight + (barHeight - getImageHeight(85)) / 2, 20);
      g.setColor(16777215);
      g.drawString(Integer.toString(player.ammo[player.weapon]), barWidth + 2 + getImageWidth(85) + 14 + 1, fieldHeight + (barHeight - fontHeight) / 2, 20);
    }
  }
  
  /**
   * Draws the root menu and, when a submenu is open, that submenu on top. The root row leading to
   * the open submenu is highlighted, which assumes submenu n sits at root row n.
   */
  private static final void drawPopupMenu(Graphics g)
  {
    if ((menuIndex < 0) || (nextState >= 0)) {
      return;
    }
    int r = 0;
    while (r >= 0)
    {
      int w = 0;
      for (int i = activeMenu[r].length - 1; i >= 0; i--) {
        w = Math.max(w, smallFont.stringWidth(getString(activeMenu[r][i][0])));
      }
      w += 6;
      int h = activeMenu[r].length * (fontHeight + 1) + 4;
      int x = (128 - w) / 2;
      int y = (menuTop - h) / 2;
      g.setColor(6160384);
      g.fillRect(x + 1, y + 1, w - 1, h - 1);
      g.setColor(16776960);
      g.drawRect(x, y, w, h);
      y += 3;
      for (int i = 0; i < activeMenu[r].length; i++)
      {
        if (((r == menuIndex) && (i == selectedItem)) || ((r != menuIndex) && (i == menuIndex)))
        {
          g.setColor(13238272);
          g.fillRect(x + 2, y - 1, w - 3, fontHeight + 2);
          g.setColor(16777215);
        }
        else
        {
          g.setColor(8947848);
        }
        g.drawString(getString(activeMenu[r][i][0]), 64, y, 17);
        y += fontHeight + 1;
      }
      if (r != menuIndex) {
        r = menuIndex;
      } else {
        r = -1;
      }
    }
  }
  
  public static final void enterGameStart()
  {
    // ready false shows the loading screen. updateGameTick starts the game after frame 3, so that
    // screen is painted first.
    ready = false;
    stopSounds();
    menuIndex = -1;
    // One row per difficulty, indexed by saveData[2], becomes Actor.maxHealth.
    int[][] stats = { { 0, 30, 30, 30, 30, 2, 1, 9, 0, 49, 9 }, { 0, 30, 30, 30, 30, 3, 2, 12, 0, 74, 12 }, { 0, 30, 30, 30, 30, 4, 3, 16, 0, 99, 16 } };
    
    Actor.maxHealth = stats[saveData[2]];
    if (saveData[2] == 0) {
      // Weapon 5's damage rises with difficulty: 12, 15, 20.
      Actor.weaponDamage[5] = 12;
    } else if (saveData[2] == 1) {
      Actor.weaponDamage[5] = 15;
    } else {
      Actor.weaponDamage[5] = 20;
    }
    loadStringTable(5);
    setSoftKeys(null, null);
  }
  
  private static final void startNewGame()
  {
    // A campaign start writes an odd resume code, 1 + 2 * (3 * level + difficulty), so a later
    // start returns straight to this level. Endless mode clears the code.
    if (screenState == 21) {
      saveData[0] = ((byte)(1 + (3 * level + saveData[2]) * 2));
    } else {
      saveData[0] = 0;
    }
    saveRecord();
    hintTick = 0;
    Actor.aiming = false;
    difficulty = (saveData[2] + 1);
    if (screenState == 21) {
      gameMode = 0;
    } else {
      gameMode = 1;
    }
    cameraY = menuTop;
    // Frame data, stats and offsets are loaded before setupLevel, which creates the level's
    // actors.
    initSprites();
    Actor.loadUnitStats();
    Actor.loadFrameOffsets();
    for (int i = levelCount.length - 1; i >= 0; i--) {
      levelCount[i] = 0;
    }
    setupLevel();
    elapsed = 0;
    shakeTicks = 0;
    shakeX = (shakeY = score = 0);
    messageTicks = -1;
    message = null;
    finished = false;
    flashTimer = 0;
    // fadeTimer -1 means no fade; 0 starts one.
    fadeTimer = (messageTicks = -1);
    Actor.meleeTime = 0;
    Actor.inputKey = 0;
    Actor.comboTimer = 0;
    Actor.bonusTimer = 0;
    Actor.lastHitTime = 0;
    paused = false;
    ready = true;
    setSoftKeys(menuCommand, fireCommand);
  }
  
  private static final void initSprites()
  {
    Actor.loadFrameData();
    Actor.loadStateTable();
  }
  
  /**
   * Endless arena: one screen of 128 by fieldHeight, with obstacles placed at random and then the
   * player.
   */
  public static final void generateRandomLevel()
  {
    colorIndex = 1;
    waveNumber = 0;
    enemyBudget = 5;
    spawnCooldown = 0;
    levelWidth = 128;
    levelHeight = fieldHeight;
    spawnLimit = levelHeight + 3;
    cameraY = 0;
    if (randomInt(2) == 0)
    {
      Actor actor = new Actor();
      actor.initStatic(0, 0, 0);
      
      actor.posX = (20 + randomInt(levelWidth - 40 - actor.width));
      actor.posY = (18 + randomInt(levelHeight - 36 - actor.height) + actor.height);
      
      addSprite(actor, 3);
    }
    // One placement attempt per 900 square pixels; e.g. 128 × 100 gives 14 attempts. A candidate
    // is dropped if it comes within 20 pixels horizontally and 18 vertically of one already
    // placed.
    for (int m = levelWidth * levelHeight / 900; m > 0; m--)
    {
      Actor actor = new Actor();
      actor.initStatic(0, 0, randomInt(2) == 0 ? 1 : 3);
      
      actor.posX = (20 + randomInt(levelWidth - 40 - actor.width));
      
      actor.posY = (33 + actor.height + randomInt(levelHeight - 15 - 36 - actor.height));
      
      int free = 1;
      for (int k = 0; (free != 0) && (k < spriteLayers[3].length) && (spriteLayers[3][k] != null); k++)
      {
        Actor other;
        if (((other = spriteLayers[3][k]).posX - 20 < actor.posX + actor.width) && (actor.posX - 20 < other.posX + other.width) && (other.posY - other.height - 18 < actor.posY) && (actor.posY - actor.height - 18 < other.posY)) {
          free = 0;
        }
      }
      if (free != 0) {
        addSprite(actor, 3);
      }
    }
    spawnFromStream();
    Actor actor = new Actor();
    actor.initGround(0, 0, 1);
    
    actor.posX = (20 + randomInt(levelWidth - 40 - actor.width));
    actor.posY = (20 + actor.height + randomInt(levelHeight - 40 - actor.height));
    // Retries until tryMoveTo accepts the spot, with no limit on attempts.
    while (!actor.tryMoveTo(actor.posX, actor.posY, actor.width, actor.height, false))
    {
      actor.posX = (20 + randomInt(levelWidth - 40 - actor.width));
      actor.posY = (20 + actor.height + randomInt(levelHeight - 40 - actor.height));
    }
    player = actor;
    
    addSprite(actor, 4);
  }
  
  public static final void setupLevel()
  {
    cameraY = 0;
    // Five layers of 10 slots each.
    spriteLayers = new Actor[5][];
    for (int i = spriteLayers.length - 1; i >= 0; i--) {
      spriteLayers[i] = new Actor[10];
    }
    Actor.groups = spriteLayers;
    if (gameMode == 1) {
      generateRandomLevel();
    } else {
      loadLevelFromStream();
    }
    Actor.player = player;
  }
  
  public static final void drawWorld(Graphics g)
  {
    int b = getImageWidth(118);int c = getImageHeight(118);
    // Adding the tile size before % keeps the remainder non-negative for cameraX above -b. E.g.
    // with b = 16, cameraX = 5 starts tiles at -5 and cameraX = -10 starts them at -6.
    for (int x = -(cameraX + b) % b; x < 128; x += b) {
      for (int y = -(cameraY + c) % c; y < fieldHeight; y += c) {
        drawImage(g, 118, x, y, 20);
      }
    }
    for (int i = 0; (i < spriteLayers[0].length) && (spriteLayers[0][i] != null); i++) {
      spriteLayers[0][i].render(g);
    }
    for (int i = 0; (i < spriteLayers[3].length) && (spriteLayers[3][i] != null); i++) {
      // Layer 3 types whose unitStats row has more than 4 values get an extra image: index 145 +
      // row[4], offset by row[5] and row[6], anchored BOTTOM|LEFT and skipped when off screen.
      if ((!spriteLayers[3][i].dead) && (Actor.unitStats[spriteLayers[3][i].type].length > 4))
      {
        int k = Actor.unitStats[spriteLayers[3][i].type][4];
        int x = spriteLayers[3][i].posX + Actor.unitStats[spriteLayers[3][i].type][5] - cameraX;
        
        int y = spriteLayers[3][i].posY + Actor.unitStats[spriteLayers[3][i].type][6] - cameraY;
        if ((x < 128) && (x + getImageWidth(145 + k) >= 0) && (y >= 0) && (y - getImageHeight(145 + k) < menuTop)) {
          drawImage(g, 145 + k, x, y, 36);
        }
      }
    }
  }
  
  /**
   * Campaign level from chunk 7 + level: a colour byte, width and height as shorts, then the first
   * spawn gap. The camera starts at the bottom and the player at the bottom centre.
   */
  public static final void loadLevelFromStream()
  {
    levelHeight = (levelWidth = cameraMinY = 0);
    try
    {
      levelStream = new DataInputStream(new ByteArrayInputStream(Application.loadChunk(7 + level)));
      
      colorIndex = levelStream.readByte();
      levelWidth = levelStream.readShort();
      levelHeight = levelStream.readShort();
      spawnLimit = levelHeight;
      cameraY = levelHeight - fieldHeight;
      nextSpawnY = (levelHeight - levelStream.readByte());
    }
    catch (Exception e) {}
    spawnFromStream();
    player = new Actor();
    player.initGround(0, 0, 1);
    
    // The player starts with column 2 of the difficulty's maxHealth row.
    player.health = Actor.maxHealth[2];
    player.posX = ((levelWidth - player.width) / 2);
    player.animId = 1;
    player.posY = levelHeight;
    addSprite(player, 4);
    if (128 < levelWidth) {
      cameraX = ((levelWidth - 128) / 2);
    }
  }
  
  private static final void spawnEnemy()
  {
    // Starts at -1 so the player, who is in layer 4, is not counted.
    int count = -1;
    for (int i = 0; (spriteLayers[4] != null) && (i < spriteLayers[4].length); i++) {
      if (spriteLayers[4][i] != null) {
        count++;
      }
    }
    // The enemy limit grows by one per 2000 points; 4500 points allows 4.
    if (count < 2 + score / 2000)
    {
      Actor actor = new Actor();
      actor.initGround(0, 0, randomInt(10) == 0 ? 6 : 5);
      
      int x = player.posX + player.width / 2 - levelWidth / 2;
      
      int y = player.posY - player.height / 2 - levelHeight / 2;
      // Enemies enter at the level edge on the side away from the player; e.g. a player right of
      // centre gets x = 0.
      if (randomInt(2) == 0)
      {
        x = 0 + randomInt(levelWidth - actor.width);
        if (y > 0) {
          y = 25 + actor.height;
        } else {
          y = levelHeight;
        }
      }
      else
      {
        y = 25 + actor.height + randomInt(levelHeight - actor.height - 25);
        if (x > 0) {
          x = 0;
        } else {
          x = levelWidth;
        }
      }
      if (actor.tryMoveTo(x, y, actor.width, actor.height, false))
      {
        // The budget drops only when tryMoveTo accepts the spot; a rejected attempt is retried
        // next tick.
        enemyBudget -= 1;
        addSprite(actor, 4);
      }
    }
  }
  
  private static final void drawLoading(Graphics g)
  {
    g.setColor(6160384);
    g.fillRect(0, 0, 128, menuTop);
    g.setColor(16776960);
    g.drawString(getString(0), 64, (menuTop - fontHeight) / 2, 17);
  }
  
  public static final void drawGameWorld(Graphics g)
  {
    if (!ready)
    {
      drawLoading(g);
      return;
    }
    drawHudFrame(g);
    
    drawPopupMenu(g);
  }
  
  public static final void updateGameTick()
  {
    pendingReset = false;
    if (!ready)
    {
      // Frames 1..3 only paint the loading screen.
      if (frameCount > 3) {
        startNewGame();
      }
      return;
    }
    if (menuIndex >= 0)
    {
      menuInput:
      {
        // Popup menu input. -7 and FIRE on a setting fall through to the close logic below; moves
        // and submenu openings leave via break menuInput.
        switch (pendingKey)
        {
        case -7: 
          break;
        case 1: 
          if (selectedItem > 0) {
            selectedItem -= 1;
          } else {
            selectedItem = (activeMenu[menuIndex].length - 1);
          }
          break menuInput;
        case 6: 
          if (selectedItem < activeMenu[menuIndex].length - 1) {
            selectedItem += 1;
          } else {
            selectedItem = 0;
          }
          break menuInput;
        case 8: 
          if (activeMenu[menuIndex][selectedItem][1] < 0)
          {
            menuIndex = (-activeMenu[menuIndex][selectedItem][1]);
            selectedItem = 0;
            break menuInput;
          }
          if (activeMenu[menuIndex][selectedItem][1] > 0) {
            switch (activeMenu[menuIndex][selectedItem][1])
            {
            case 1: 
              saveData[5] = 0;
              saveRecord();
              break;
            case 2: 
              saveData[5] = 1;
              saveRecord();
              break;
            case 3: 
              saveData[6] = 0;
              saveRecord();
              break;
            case 4: 
              saveData[6] = 1;
              saveRecord();
              break;
            case 5: 
              menuIndex = 0;
              selectedItem = 0;
              nextState = 100;
              break;
            case 6: 
              // Re-entering the same state rebuilds the game from its start.
              nextState = screenState;
            }
          }
          break;
        default: 
          break menuInput;
        }
        // In the pause menu, closing the root resumes play, and closing a submenu returns to its
        // root row.
        if ((nextState < 0) && (activeMenu == pauseMenuData)) {
          if (menuIndex == 0)
          {
            menuIndex = -1;
            setSoftKeys(menuCommand, fireCommand);
          }
          else
          {
            selectedItem = menuIndex;
            menuIndex = 0;
          }
        }
      }
      // The player gets no input while a menu is open.
      Actor.inputKey = 0;
      return;
    }
    if ((pendingKey == -7) && (fadeTimer < 0))
    {
      messageTicks = -1;
      message = null;
      activeMenu = pauseMenuData;
      menuIndex = 0;
      selectedItem = 0;
      Actor.inputKey = 0;
      setSoftKeys(backCommand, okCommand);
      return;
    }
    // 35 is the # key; it toggles sound and shows a message.
    if ((fadeTimer < 0) && (pendingKey == 35))
    {
      if (saveData[5] == 0)
      {
        saveData[5] = 1;
        stopSounds();
        message = getString(11);
      }
      else
      {
        saveData[5] = 0;
        message = getString(10);
      }
      saveRecord();
      messageTicks = 0;
    }
    if (paused) {
      return;
    }
    if (fadeTimer < 0) {
      elapsed += 1;
    }
    Actor.killGap += 1;
    // Each tick steps every actor in layers 4..1, then updates them all, then removes the dead.
    // Layer 0 is never stepped.
    for (int layer = spriteLayers.length - 1; layer >= 1; layer--)
    {
      int i = 0;
      while ((spriteLayers[layer] != null) && (spriteLayers[layer].length > i) && (spriteLayers[layer][i] != null))
      {
        spriteLayers[layer][i].step();i++;
      }
    }
    for (int layer = spriteLayers.length - 1; layer >= 1; layer--)
    {
      int i = 0;
      while ((spriteLayers[layer] != null) && (spriteLayers[layer].length > i) && (spriteLayers[layer][i] != null))
      {
        spriteLayers[layer][i].update();i++;
      }
    }
    for (int layer = spriteLayers.length - 1; layer >= 1; layer--)
    {
      // Survivors shift down by the number removed so far, which keeps each list null-terminated.
      int removed = 0;
      int i = 0;
      while ((spriteLayers[layer] != null) && (spriteLayers[layer].length > i) && (spriteLayers[layer][i] != null))
      {
        if (spriteLayers[layer][i].dead)
        {
          removed++;
          spriteLayers[layer][i] = null;
        }
        else if (removed > 0)
        {
          spriteLayers[layer][(i - removed)] = spriteLayers[layer][i];
          spriteLayers[layer][i] = null;
        }
        i++;
      }
    }
    // Endless waves: wave n spends 5n enemies. Then 100 quiet ticks follow, and objects of types
    // 8..10 are placed, each tried at up to four positions.
    if (gameMode == 1) {
      if (spawnCooldown > 0) {
        spawnCooldown -= 1;
      } else if (enemyBudget > 0) {
        spawnEnemy();
      } else {
        waveNumber += 1;
        enemyBudget = (5 * waveNumber);
        spawnCooldown = 100;
        for (int kind = 8; kind <= 10; kind++)
        {
          Actor actor = new Actor();
          actor.initStatic(0, 0, kind);
          
          actor.posX = randomInt(levelWidth - actor.width);
          actor.posY = (25 + actor.height + randomInt(levelHeight - 25 - actor.height));
          
          int j = 3;
          while ((j >= 0) && (!actor.tryMoveTo(actor.posX, actor.posY, actor.width, actor.height, false)))
          {
            actor.posX = randomInt(levelWidth - actor.width);
            actor.posY = (25 + actor.height + randomInt(levelHeight - 25 - actor.height));
            
            j--;
          }
          if (j >= 0) {
            addSprite(actor, 1);
          }
        }
      }
    }
    for (int layer = spriteLayers.length - 1; layer >= 0; layer--) {
      if ((spriteLayers[layer] != null) && (layer >= 4)) {
        int i;
        // Re-sorts layer 4 by posY after movement, stepping back after each swap. The draw merge
        // in drawHudFrame needs this order.
        for (i = 1; (i < spriteLayers[layer].length) && (spriteLayers[layer][i] != null);)
        {
          if (spriteLayers[layer][i].posY < spriteLayers[layer][(i - 1)].posY)
          {
            Actor swap = spriteLayers[layer][i];
            spriteLayers[layer][i] = spriteLayers[layer][(i - 1)];
            
            spriteLayers[layer][(i - 1)] = swap;
            if (i > 1) {
              i--;
            }
          }
          else
          {
            i++;
          }
        }
      }
    }
    // Reaching within 40 pixels of the top while alive ends a campaign level as finished.
    if ((gameMode == 0) && (player.posY - player.height < 40) && (player.health > 0) && (fadeTimer < 0))
    {
      fadeTimer = 0;
      finished = true;
    }
    if (fadeTimer == 0) {
      setSoftKeys(null, null);
    }
    if (messageTicks >= 0)
    {
      messageTicks += 1;
      if ((messageTicks >= 50) && (fadeTimer < 0))
      {
        messageTicks = -1;
        message = null;
      }
    }
    if (player != null)
    {
      // The previous tick's shake is taken back first, so shakes never add up.
      cameraX -= shakeX;
      cameraY -= shakeY;
      shakeX = (shakeY = 0);
      if (levelWidth < 128)
      {
        cameraX = (-(128 - levelWidth));
      }
      else
      {
        // The camera follows horizontally at 3 pixels per tick, with a 3-pixel dead zone around
        // the centred player.
        int tx = player.posX + player.width / 2 - 64;
        if (cameraX < tx - 3) {
          cameraX += 3;
        } else if (cameraX > tx + 3) {
          cameraX -= 3;
        }
      }
      int ty;
      // The camera snaps up when the player's top is within 20 pixels of the view top. It eases up
      // by 1/6 of the distance when the player is above three quarters of the view; e.g. 30 pixels
      // above that line moves it 5.
      if ((ty = player.posY) - player.height < cameraY + 20) {
        cameraY = (ty - player.height - 20);
      }
      int lowLine = fieldHeight * 3 / 4;
      if (ty < cameraY + lowLine) {
        cameraY += (ty - lowLine - cameraY) / 6;
      }
      if (cameraX + 128 > levelWidth) {
        cameraX = (levelWidth - 128);
      }
      if (cameraX < 0) {
        cameraX = 0;
      }
      if (cameraY + fieldHeight > levelHeight) {
        cameraY = (levelHeight - fieldHeight);
      }
      if (cameraY < cameraMinY) {
        cameraY = cameraMinY;
      }
      // A shake lasts shakeTicks ticks, up to 3 pixels each way, and is applied after clamping.
      if (shakeTicks > 0)
      {
        shakeX = (randomInt(7) - 3);
        shakeY = (randomInt(7) - 3);
        cameraX += shakeX;
        cameraY += shakeY;
        shakeTicks -= 1;
      }
      if (cameraY < spawnLimit) {
        spawnFromStream();
      }
    }
    if (flashTimer > 0) {
      flashTimer -= 1;
    }
    // 50 ticks into the fade, a finished game goes to the attract demo; endless counts as finished
    // with any score. A lost campaign opens the pause menu once.
    if (fadeTimer > 50)
    {
      if (gameMode == 1) {
        finished = (score > 0);
      }
      if ((finished) || (gameMode == 1))
      {
        menuIndex = (selectedItem = 0);
        nextState = 14;
        return;
      }
      if (menuIndex < 0)
      {
        menuIndex = (selectedItem = 0);
        
        activeMenu = restartMenuData;
        Actor.inputKey = 0;
        setSoftKeys(null, okCommand);
        return;
      }
    }
    else if (fadeTimer >= 0)
    {
      fadeTimer += 1;
    }
  }
  
  public static final void addScore(int value)
  {
    score += value;
    flashTimer = 10;
  }
  
  public static final void handleInput(int key)
  {
    if (!ready) {
      return;
    }
    if ((fadeTimer < 0) || (menuIndex >= 0)) {
      player.setInput(key);
    }
  }
  
  public final void stopPlayer()
  {
    if (!ready) {
      return;
    }
    player.clearInput();
  }
  
  public static final void initGame()
  {
    mainScreen = Application.canvas;
    
    // Save data starts zeroed, and loadRecordStore overlays the stored record.
    saveData = new byte[1194];
    
    loadRecordStore();
    loadStringTable(2);
    
    // Command labels come from string table 2; paint draws only their labels.
    backCommand = new Command(getString(0), 1, 2);
    
    exitCommand = new Command(getString(1), 1, 2);
    
    okCommand = new Command(getString(2), 1, 1);
    
    selectCommand = new Command(getString(3), 1, 1);
    
    menuCommand = new Command(getString(4), 1, 1);
    
    skipCommand = new Command(getString(5), 1, 1);
    
    fireCommand = new Command(getString(6), 1, 1);
    
    yesCommand = new Command(getString(7), 1, 1);
    
    noCommand = new Command(getString(8), 1, 2);
    
    playerName = readSavedString(7, 18).trim();
    // An empty or over-long saved name falls back to the default from table 7.
    if ((playerName.length() == 0) || (playerName.length() > 8))
    {
      loadStringTable(7);
      playerName = getString(4);
    }
    imageTable = readTable(3, 2, true);
    // Play field height: menuTop minus a status bar as tall as the font or icon 85, minus 2 more.
    fieldHeight = menuTop - Math.max(fontHeight, getImageHeight(85)) - 2;
  }
  
  /**
   * Reads a writeUTF string from a fixed slot whose 2-byte length prefix counts toward length. Any
   * read failure gives an empty string.
   */
  public static final String readSavedString(int index, int length)
  {
    String result = "";
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData, index, length));
    try
    {
      result = in.readUTF();
      in.close();
    }
    catch (Exception e) {}
    return result;
  }
  
  /**
   * Writes a 2-byte length, then the string's modified UTF-8 bytes, at index. Nothing here limits
   * the length to the slot.
   */
  public static final void writeSavedString(String value, int index)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      out.writeUTF(value);
      out.close();
    }
    catch (Exception e) {}
    byte[] buf = bytes.toByteArray();
    System.arraycopy(buf, 0, saveData, index, buf.length);
  }
  
  /**
   * The first argument is drawn at the right edge, the second at the left.
   */
  public static final void setSoftKeys(Command rightCommand, Command leftCommand)
  {
    if (softKeys == null) {
      softKeys = new Command[2];
    }
    softKeys[0] = leftCommand;
    softKeys[1] = rightCommand;
  }
  
  /**
   * Returns the image for an imageTable index from a 40-slot cache. When no slot is free or memory
   * runs short, it evicts the slots with the oldest imageLastUsed. enterState resets all of those
   * to -1.
   */
  public static final Image getImage(int index)
  {
    int oldest = 0;
    if (imageCache == null)
    {
      imageCache = new Image[40];
      imageIds = new int[40];
      imageLastUsed = new int[40];
    }
    // Themed images (set 1) depend on colorIndex. The first themed request after colorIndex
    // changes drops every cached themed image, so each is rebuilt with the new palette.
    if ((colorIndex != imageTheme) && (imageTable[index][0] == 1))
    {
      for (int i = 0; i < 40; i++) {
        if (imageTable[imageIds[i]][0] == 1) {
          imageCache[i] = null;
        }
      }
      imageTheme = colorIndex;
    }
    int slot = -1;
    for (int i = 0; i < 40; i++) {
      if ((imageIds[i] == index) && (imageCache[i] != null))
      {
        imageLastUsed[i] = frameCount;
        return imageCache[i];
      }
      if ((slot < 0) && (imageCache[i] == null)) {
        slot = i;
      }
    }
    if (slot > 0) {
      imageCache[slot] = createImage(index);
    }
    // With no free slot, under 20000 bytes free, or after a failed decode, memory is reclaimed
    // before the image is kept.
    if ((slot < 0) || (Runtime.getRuntime().freeMemory() < 20000L) || (imageCache[slot] == null))
    {
      System.gc();
      Thread.yield();
      if (slot < 0)
      {
        // With no free slot, the slot with the smallest imageLastUsed is reused.
        for (int i = 0; i < 40; i++) {
          if ((slot < 0) || (imageLastUsed[slot] > imageLastUsed[i])) {
            slot = i;
          }
        }
        imageCache[slot] = null;
        System.gc();
        Thread.yield();
      }
      if (imageCache[slot] == null) {
        imageCache[slot] = createImage(index);
      }
      oldest = 0;
      // Evicts other images one at a time, oldest first, until the new image exists and 20000
      // bytes are free, or until nothing is left to evict (oldest stays -1). The result can still
      // be null then.
      while ((oldest >= 0) && ((Runtime.getRuntime().freeMemory() < 20000L) || (imageCache[slot] == null)))
      {
        oldest = -1;
        for (int i = 0; i < 40; i++) {
          if ((imageCache[i] != null) && (i != slot) && ((oldest < 0) || (imageLastUsed[oldest] > imageLastUsed[i]))) {
            oldest = i;
          }
        }
        if (oldest >= 0) {
          imageCache[oldest] = null;
        }
        System.gc();
        Thread.yield();
        if (imageCache[slot] == null) {
          imageCache[slot] = createImage(index);
        }
      }
    }
    imageIds[slot] = index;imageLastUsed[slot] = frameCount;
    return imageCache[slot];
  }
  
  public static final byte[] readResource(int id)
  {
    try
    {
      return Application.loadChunk(id);
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Splits a resource into rows of size bytes, ignoring leftover bytes. Unsigned mode maps -1 to
   * 255.
   */
  public static final int[][] readTable(int index, int size, boolean signed)
  {
    byte[] buf = readResource(index);
    int[][] table = new int[buf.length / size][size];
    for (int i = 0; i < table.length; i++)
    {
      table[i] = new int[size];
      for (int j = 0; j < size; j++) {
        if ((signed) || (buf[(i * size + j)] >= 0)) {
          table[i][j] = buf[(i * size + j)];
        } else {
          table[i][j] = (buf[(i * size + j)] + 256);
        }
      }
    }
    return table;
  }
  
  /**
   * String table tableIndex is chunk 45 + tableIndex: a short count, then writeUTF strings. Only
   * one table is held at a time, so getString always reads the latest. On failure the previous
   * table stays.
   */
  public static final void loadStringTable(int tableIndex)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(readResource(45 + tableIndex)));
      
      String[] newStrings = new String[in.readShort()];
      for (int i = 0; i < newStrings.length; i++) {
        newStrings[i] = in.readUTF();
      }
      strings = newStrings;
    }
    catch (Exception e) {}
  }
  
  /**
   * Returns null for an index outside the current table.
   */
  public static final String getString(int index)
  {
    if ((index < 0) || (index >= strings.length)) {
      return null;
    }
    return strings[index];
  }
  
  public static final void startTransition()
  {
    transition = 1;
  }
  
  public static final void drawTransition(Graphics g)
  {
    if (transition > 0)
    {
      g.setColor(0);
      // Bars close from both sides by 12.8 pixels per step; at 5 they meet in the middle.
      g.fillRect(0, 0, 128 * transition / 10, menuTop);
      g.fillRect(128 - 128 * transition / 10, 0, 128 * transition / 10 + 1, menuTop);
    }
  }
  
  public static final boolean updateTransition()
  {
    if (transition > 5)
    {
      transition = -1;
      return true;
    }
    transition += 1;
    return false;
  }
  
  /**
   * Draws a tab: five ramp columns on each side, rowHeight tall, around a white field with red
   * text starting 7 pixels in.
   */
  public static final void drawLabel(Graphics g, String msg, int x, int y)
  {
    int w = smallFont.stringWidth(msg);
    int h = rowHeight;
    g.setColor(16777130);
    for (int i = 1; i < 6; i++) {
      g.fillRect(x + i, y + h - h * i / 6, 1, h * i / 6);
    }
    g.fillRect(x + 7 - 1, y, w + 2, 1);
    for (int i = 1; i < 6; i++) {
      g.fillRect(x + w + 14 - i - 1, y + h - h * i / 6, 1, h * i / 6);
    }
    g.setColor(16777215);
    g.fillRect(x + 7 - 1, y + 1, w + 2, h - 1);
    g.setColor(16711680);
    g.drawString(msg, x + 7, y + 2, 20);
    
    g.setColor(16777130);
  }
  
  public static final void drawUpArrow(Graphics g, int x, int y, int w, int h)
  {
    // Row i is w * i / h wide and centred, so the triangle widens from the tip.
    for (int i = 1; i <= h; i++) {
      g.fillRect(x + (w - w * i / h) / 2, y + i - 1, w * i / h, 1);
    }
  }
  
  public static final void drawDownArrow(Graphics g, int x, int y, int w, int h)
  {
    for (int i = 1; i <= h; i++) {
      g.fillRect(x + (w - w * i / h) / 2, y + h - i, w * i / h, 1);
    }
  }
  
  public static final void drawLeftArrow(Graphics g, int x, int y, int w, int h)
  {
    for (int i = 1; i <= w; i++) {
      g.fillRect(x + i - 1, y + (h - h * i / w) / 2, 1, h * i / w);
    }
  }
  
  public static final void drawRightArrow(Graphics g, int x, int y, int w, int h)
  {
    for (int i = 1; i <= w; i++) {
      g.fillRect(x + w - i, y + (h - h * i / w) / 2, 1, h * i / w);
    }
  }
  
  /**
   * Loads a set's frame-size table once, from chunk 17 + set with unsigned width and height per
   * frame, growing imageSizes as needed.
   */
  public static final void ensureFrames(int index)
  {
    if ((imageSizes != null) && (imageSizes.length > index) && (imageSizes[index] != null)) {
      return;
    }
    if (imageSizes == null)
    {
      imageSizes = new int[index + 1][][];
    }
    else if (imageSizes.length <= index)
    {
      int[][][] oldSizes = imageSizes;
      imageSizes = new int[index + 1][][];
      System.arraycopy(oldSizes, 0, imageSizes, 0, oldSizes.length);
    }
    imageSizes[index] = readTable(17 + index, 2, false);
  }
  
  /**
   * imageTable maps an image index to {set, frame}; set -1 means no image, and nothing is drawn.
   * The anchor bits RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER (2) are applied by hand, then
   * the image is drawn TOP|LEFT.
   */
  public static final void drawImage(Graphics g, int index, int x, int y, int anchor)
  {
    if (imageTable[index][0] == -1) {
      return;
    }
    int set = imageTable[index][0];int frame = imageTable[index][1];
    ensureFrames(set);
    if ((anchor & 0x8) != 0) {
      x -= imageSizes[set][frame][0];
    } else if ((anchor & 0x1) != 0) {
      x -= imageSizes[set][frame][0] / 2;
    }
    if ((anchor & 0x20) != 0) {
      y -= imageSizes[set][frame][1];
    } else if ((anchor & 0x2) != 0) {
      y -= imageSizes[set][frame][1] / 2;
    }
    g.drawImage(getImage(index), x, y, 20);
  }
  
  public static final int getImageHeight(int index)
  {
    // A missing image measures 0, so layouts still work without it.
    if (imageTable[index][0] == -1) {
      return 0;
    }
    ensureFrames(imageTable[index][0]);
    return imageSizes[imageTable[index][0]][imageTable[index][1]][1];
  }
  
  public static final int getImageWidth(int index)
  {
    if (imageTable[index][0] == -1) {
      return 0;
    }
    ensureFrames(imageTable[index][0]);
    return imageSizes[imageTable[index][0]][imageTable[index][1]][0];
  }
  
  public static final int randomInt(int n)
  {
    // n <= 0 returns 0, so callers can pass an empty range.
    if (n <= 0) {
      return 0;
    }
    return Math.abs(random.nextInt()) % n;
  }
  
  /**
   * Little-endian, 3 bytes; values above 16777215 lose their high bits.
   */
  public static final void writeInt24(int value, int index)
  {
    for (int i = 0; i < 3; i++) {
      saveData[(i + index)] = ((byte)(value >> 8 * i & 0xFF));
    }
  }
  
  public static final int readInt24(int index)
  {
    // & 0xFF reads each byte unsigned; e.g. bytes 0x10, 0x27, 0x00 give 10000.
    int value = 0;
    for (int i = 0; i < 3; i++) {
      value += ((saveData[(i + index)] & 0xFF) << 8 * i);
    }
    return value;
  }
  
  public static final void saveRecord()
  {
    try
    {
      RecordStore rs;
      // The store named "a" holds one record. Its ID is taken as getNextRecordID() - 1, and it is
      // overwritten.
      if ((rs = RecordStore.openRecordStore("a", true)).getNumRecords() > 0) {
        rs.setRecord(rs.getNextRecordID() - 1, saveData, 0, saveData.length);
      } else {
        rs.addRecord(saveData, 0, saveData.length);
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  private static final void loadRecordStore()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("a", false);
      // Reads that same record. A missing store or record leaves saveData zeroed, and a shorter
      // record fills only its own length.
      byte[] buf = rs.getRecord(rs.getNextRecordID() - 1);
      rs.closeRecordStore();
      for (int i = Math.min(saveData.length, buf.length) - 1; i >= 0; i--) {
        saveData[i] = buf[i];
      }
    }
    catch (Exception e) {}
  }
  
  public static final Image createImage(int index)
  {
    try
    {
      // The palette chunk is 29 + set. Set 1 is themed, and while imageTheme is below 4 it uses
      // palette 41 + imageTheme instead.
      int palette = 29 + imageTable[index][0];
      if ((imageTable[index][0] == 1) && (imageTheme < 4)) {
        palette = 41 + imageTheme;
      }
      ensureFrames(imageTable[index][0]);
      // Pixel data for an image index lives in chunk 56 + index, with its length taken from the
      // next offset. Each palette entry takes two bytes, hence the halved colour count.
      byte[] buf = encodePng(imageSizes[imageTable[index][0]][imageTable[index][1]][0], imageSizes[imageTable[index][0]][imageTable[index][1]][1], Application.chunkData, Application.offsets[(56 + index)], Application.offsets[(56 + index + 1)] - Application.offsets[(56 + index)], Application.chunkData, Application.offsets[palette], (Application.offsets[(palette + 1)] - Application.offsets[palette]) / 2);
      
      return Image.createImage(buf, 0, buf.length);
    }
    catch (Throwable e) {}
    // Any failure, including running out of memory, yields null. getImage treats null as a cue to
    // free memory and retry.
    return null;
  }
  
  static final byte[] encodePng(int width, int height, byte[] imageData, int imageOffset, int imageSize, byte[] paletteData, int paletteOffset, int colorCount)
    throws Throwable
  {
    // -1 means the image data runs to the end of the buffer.
    if (imageSize == -1) {
      imageSize = imageData.length - imageOffset;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(out);
    // Discards whatever an aborted encode left in the register, so the IHDR CRC starts from all
    // ones.
    finishCrc();
    data.write(pngSignature);
    // IHDR data length: width, height and five single-byte fields.
    data.writeInt(13);
    // A chunk CRC covers the type and data but not the length, so only those bytes go through
    // updateCrc.
    data.write(ihdrType);updateCrcBytes(ihdrType);
    data.writeInt(width);updateCrcInt(width);
    data.writeInt(height);updateCrcInt(height);
    // Bit depth 8 with colour type 3 means one palette index per byte. Compression, filter and
    // interlace stay 0: the standard compression and filter method, and no interlacing.
    data.writeByte(8);updateCrc(8);
    data.writeByte(3);updateCrc(3);
    data.writeByte(0);updateCrc(0);
    data.writeByte(0);updateCrc(0);
    data.writeByte(0);updateCrc(0);
    data.writeInt(finishCrc());
    
    data.writeInt(colorCount * 3);
    data.write(plteType);updateCrcBytes(plteType);
    // Palette entries are stored as 4-bit ARGB words.
    for (int i = 0; i < colorCount; i++)
    {
      // Each colour is a big-endian 16-bit word whose nibbles, from high to low, are alpha, red,
      // green and blue.
      int value = 0xFF00 & paletteData[(paletteOffset + 2 * i)] << 8 | 0xFF & paletteData[(paletteOffset + 2 * i + 1)];
      int red = 0xF & value >> 8;
      int green = 0xF & value >> 4;
      int blue = 0xF & value;
      // Copying a nibble into both halves maps 0..15 evenly onto 0..255; e.g. 0xA becomes 0xAA.
      red |= red << 4;
      green |= green << 4;
      blue |= blue << 4;
      data.writeByte(red);updateCrc(red);
      data.writeByte(green);updateCrc(green);
      data.writeByte(blue);updateCrc(blue);
    }
    data.writeInt(finishCrc());
    
    data.writeInt(colorCount);
    data.write(trnsType);updateCrcBytes(trnsType);
    for (int i = 0; i < colorCount; i++)
    {
      // The top nibble is the alpha. tRNS holds one alpha byte per palette entry, so every colour
      // can be partly transparent.
      int alpha = 0xF & (0xFF00 & paletteData[(paletteOffset + 2 * i)] << 8 | 0xFF & paletteData[(paletteOffset + 2 * i + 1)]) >> 12;
      
      alpha |= alpha << 4;
      data.writeByte(alpha);updateCrc(alpha);
    }
    data.writeInt(finishCrc());
    
    // The pixel bytes are copied unchanged, so the stored data must already be a complete zlib
    // stream of filtered rows.
    data.writeInt(imageSize);
    data.write(idatType);updateCrcBytes(idatType);
    data.write(imageData, imageOffset, imageSize);updateCrcRange(imageData, imageOffset, imageSize);
    data.writeInt(finishCrc());
    
    // IEND has no data, but its CRC still covers the four type bytes.
    data.writeInt(0);
    data.write(iendType);updateCrcBytes(iendType);
    data.writeInt(finishCrc());
    data.close();
    return out.toByteArray();
  }
  
  static final int finishCrc()
  {
    int c = crc;
    crc = -1;
    // The final complement turns the register into the CRC value.
    return c ^ 0xFFFFFFFF;
  }
  
  static final void updateCrc(int b)
  {
    // One CRC step with a logical shift. The low byte of crc ^ b picks the table entry, and the
    // mask clears the sign bits that >> 8 would copy in.
    crc = crcTable[((crc ^ b) & 0xFF)] ^ crc >> 8 & 0xFFFFFF;
  }
  
  static final void updateCrcBytes(byte[] bytes)
  {
    updateCrcRange(bytes, 0, bytes.length);
  }
  
  static final void updateCrcRange(byte[] bytes, int offset, int length)
  {
    for (int i = 0; i < length; i++) {
      updateCrc(bytes[(i + offset)]);
    }
  }
  
  static final void updateCrcInt(int value)
  {
    updateCrc(value >> 24);
    updateCrc(value >> 16);
    updateCrc(value >> 8);
    updateCrc(value);
  }
  
  /**
   * Sounds come from chunks 215..219 and are built once.
   */
  public static final void loadSounds()
  {
    if (sounds == null)
    {
      sounds = new Sound[5];
      for (int i = 0; i < 5; i++) {
        sounds[i] = new Sound(readResource(215 + i), 1);
      }
    }
  }
  
  public static final void playSound(int index)
  {
    // saveData[5] is 0 while sound is on.
    if (saveData[5] == 0) {
      try
      {
        sounds[index].play(1);
      }
      catch (Exception e) {}
    }
  }
  
  public static final void playEffect(int kind)
  {
    playSound(kind);
  }
  
  public static final void stopSounds()
  {
    // Relies on loadSounds having run.
    for (int i = sounds.length - 1; i >= 0; i--) {
      try
      {
        sounds[i].stop();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Starts a camera shake, which updateGameTick plays out, and vibrates.
   */
  public static final void shakeScreen()
  {
    shakeTicks = 5;
    vibrate();
  }
  
  public static final void vibrate()
  {
    // saveData[6] is 0 while vibration is on; each call vibrates at intensity 100 for 100 ms.
    if (saveData[6] == 0) {
      try
      {
        DeviceControl.startVibra(100, 100L);
      }
      catch (Exception e) {}
    }
  }
}
