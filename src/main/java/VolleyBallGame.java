/*
 * Runs a two-player volleyball match on a 240×320 MIDP canvas. One side is driven by the keypad
 * and the other by a computer player that predicts the ball's path. Around the match sit animated
 * menus, an options screen, scrolling text pages, name entry and a high-score table kept in a
 * record store. startGame starts one thread that loads texts, fonts, sounds, images and records,
 * then repeats update, Screen.repaint and throttleFrame until stopGame clears thread. update
 * branches on the shared state number: a black curtain (curtainSpeed, curtainHeight, targetState)
 * swaps whole screens, and states 11 to 21 slide text rows in or out before nextState picks the
 * next screen. Nearly all data is static and shared by update, paint and the key callbacks: the
 * entities table, the FixedPoint ball and player physics, and scratch fields such as cursor,
 * charIndex and layoutY, which each state reuses for its own purpose.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The same object is both the canvas whose paint draws every screen and the Runnable that the game
 * thread executes.
 */
public final class VolleyBallGame extends Canvas
  implements Runnable
{
  /**
   * The owning MIDlet, used only to quit through destroyApp and to hand a request to the platform
   * from the 603 text page.
   */
  public static main midlet;
  /**
   * Low slots hold fixed roles: 0 a loading image, 1 the menu background, 2 the court, 3–7 and
   * 8–12 the two players' five frames, 13 and 19 the ball and its flash frame, 14 a shadow, 15–16
   * clouds, 17–18 two plane frames. The last six slots are reached as images.length - n: la, ra,
   * ua, da, ok and back.
   */
  public static Image[] images = new Image[27];
  /**
   * keyCode and gameAction are written by keyPressed/keyReleased and read by update; calling
   * keyReleased(0) inside update consumes a press so that a screen acts on it once, while states
   * that skip that call repeat the action every frame the key is held.
   */
  public static int keyCode;
  public static int gameAction;
  /**
   * Screen number that update and paint switch on; during a curtain it keeps the old screen until
   * the curtain is fully closed.
   */
  public static int state;
  /**
   * Selected item of whichever menu is active: -1..5 on the main menu, 0..4 in the pause bar, 0..2
   * on the options and sub-menu screens.
   */
  public static int menuIndex = 1;
  /**
   * Screen to reach after the current transition; the curtain code and nextState both read it.
   */
  public static int targetState;
  public static int score = 0;
  /**
   * -1 marks a single quick match that is never saved; 1..5 is the campaign level, which
   * saveRecords persists only when above zero.
   */
  public static int level = -1;
  public static boolean soundEnabled = true;
  public static boolean musicEnabled = false;
  /**
   * Persisted and toggled from pause item 3, but no other shown code reads it.
   */
  public static boolean optionToggle = true;
  // each row: [0] kind, [1] image, [2] x, [3] y, [4] anchor, [5] transform, [6] type, [7..11] type data
  public static int[][] entities = new int[50][12];
  public static CustomFont titleFont;
  public static CustomFont textFont;
  public static Thread thread;
  public static int layoutY;
  public static int layoutX;
  /**
   * scratchValue, scratchY and scratchX are short-lived temporaries reused by update and paint in
   * several states.
   */
  public static int scratchValue;
  public static int scratchY;
  public static int scratchX;
  /**
   * Multi-use field: the name-entry caret, the top y of scrolling text pages, a saved state while
   * paused, and a loaded-image counter bumped by loadImage.
   */
  public static int cursor;
  /**
   * Multi-use like cursor: the alphabet index in name entry, and the bottom y of a text page as
   * last painted.
   */
  public static int charIndex;
  public static int previousState;
  /**
   * Half the height of the black curtain band around y 160; it reaches 160 when the screen is
   * fully covered.
   */
  public static int curtainHeight;
  /**
   * Positive closes the curtain, negative opens it, zero means no transition; update ignores
   * normal input while it is nonzero.
   */
  public static int curtainSpeed;
  /**
   * highNames and highScores are parallel lists kept in descending score order, so lastElement is
   * the lowest score in the table.
   */
  public static Vector highNames;
  public static Vector highScores;
  public static StringBuffer nameBuffer;
  public static RecordStore recordStore;
  /**
   * Incremented once per update and used for blinking, sprite alternation and rate-limiting held
   * keys.
   */
  public static int frameCount;
  public static SoundPlayer sound;
  /**
   * Shared by every cloud row so that all clouds drift the same way; startRound chooses +1 or -1
   * each round.
   */
  public static int cloudDirection = 1;
  public static int planeCount = -1;
  /**
   * Points a side needs to win a round, with a two-point lead also required; the options screen
   * cycles it 5, 10, 15, 20, 25.
   */
  public static byte winningPoints = 25;
  public static byte reservedByte = 0;
  /**
   * Capacity of the high-score table; loadRecords sets it to the number of title-font lines that
   * fit in 160 pixels.
   */
  public static int maxHighScores = 3;
  /**
   * bannerTimer counts down once per frame while the score bar is shown; bannerDuration is its
   * starting value.
   */
  public static int bannerTimer;
  public static int bannerDuration;
  /**
   * scoreBar is an off-screen image redrawn by updateScoreBar only when the score changes, then
   * slid in by drawBallIndicator.
   */
  public static Graphics scoreBarGraphics;
  public static Image scoreBar;
  /**
   * At 20 fps the frame budget is 50 ms, and curtainStep is 16 pixels, so closing 160 pixels takes
   * 10 frames and opening another 10.
   */
  public static int fps = 20;
  public static int frameDelay = 1000 / fps;
  public static final int curtainStep = 320 / fps;
  /**
   * wrappedLines caches the wrapping of wrappedSource; paint compares by reference and rewraps
   * only when a different text string is shown.
   */
  public static String wrappedSource;
  public static String[] wrappedLines;
  public static String[] texts;
  /**
   * Lines are separated by '%'; loadPhrases wraps it once into splashLines, which paint shows in
   * state 251.
   */
  public static String splashText = "C2006%EXAMPLE GAMES%DEVELOPED BY%WWW.STUDIO.EXAMPLE%PRESS FIRE%";
  public static String[] splashLines;
  /**
   * Per-player countdown that picks the sprite frame: values 0–7 give the walk cycle, 8 the
   * airborne frame, and 9–18 the hit frame, which a ball contact sets at 18.
   */
  public static int[] playerAnim;
  /**
   * Index 0 is always the computer player and index 1 the keypad player, in every per-player array
   * below.
   */
  public static int lastHitter;
  /**
   * touchCount counts separate contacts by one side in a row; wasTouching holds last tick's
   * contact, so only the start of a contact adds to the count.
   */
  public static int[] touchCount;
  public static int[] wasTouching;
  public static int[] points;
  /**
   * Side that serves next; the serve ball is placed on that side, and a side that loses a rally
   * while serving hands the serve over.
   */
  public static int server;
  /**
   * Frames left to draw the flash ball sprite after a hit.
   */
  public static int ballFlash;
  /**
   * Compared with Screen.nextBelow(1024) when the computer decides whether to jump at a ball
   * coming over the net; 0 never passes and 1024 or more always does.
   */
  public static int aiAccuracy;
  /**
   * Countdown, decremented once per simulateBall call, before the computer serves.
   */
  public static int serveDelay;
  public static boolean[] moveLeft;
  public static boolean[] moveRight;
  public static boolean[] jump;
  /**
   * ballGrounded is set on the first floor contact of a clean rally and faultFlag on a four-touch
   * fault; while either is set, players can no longer touch the ball, and updateBall waits for the
   * ball to settle before calling resetServe.
   */
  public static boolean ballGrounded;
  public static boolean faultFlag;
  /**
   * All physics values are FixedPoint numbers set by initConstants: lengths in screen pixels,
   * speeds per physics sub-step (8 sub-steps run per frame).
   */
  public static long ballRadius;
  public static long playerHeight;
  public static long netWidth;
  public static long playerWidth;
  public static long reach;
  public static long gravity;
  public static long jumpGravity;
  public static long bodyBounce;
  public static long handBounce;
  public static long hitPower;
  public static long jumpSpeed;
  public static long playerSpeed;
  public static long floorBounce;
  public static int predictSteps;
  public static long aiRandomOffset;
  public static long fourFixed;
  public static long netBounce;
  public static long minDrift;
  public static long half;
  public static long oneFixed;
  public static long restSpeed;
  public static long fallStart;
  /**
   * predictGravity is four times gravity because simulateBall advances its prediction four
   * sub-steps at a time.
   */
  public static long predictGravity;
  public static long minusOne;
  public static long screenWidth;
  public static long screenHeight;
  public static long quarterWidth;
  public static long centerX;
  public static long twelfthWidth;
  public static long twentyFourthWidth;
  public static long sixteenthWidth;
  public static long tenthWidth;
  public static long ballDiameter;
  public static long halfRadius;
  public static long netHalf;
  public static long groundOffset;
  public static long halfPlayerWidth;
  public static long quarterRadius;
  public static long netTop;
  /**
   * playerY is the bottom edge of the player sprite, since drawPlayers draws it with a bottom
   * anchor.
   */
  public static long[] playerX;
  public static long[] playerY;
  public static long[] playerFall;
  /**
   * playerJump is the current upward speed (negative when falling) and playerFall the growing
   * amount subtracted from it each sub-step.
   */
  public static long[] playerJump;
  public static long ballVX;
  public static long ballVY;
  public static long ballX;
  public static long ballY;
  /**
   * Added to ballVY every sub-step and itself increased by gravity while the ball moves, so the
   * downward pull keeps growing after each hit; a hit or floor contact sets it back to zero.
   */
  public static long ballGravity;
  /**
   * aiOffset shifts where the computer stands relative to the predicted landing x and persists
   * between calls when no rule updates it; aiTarget remembers the landing x that was predicted
   * when a jump started.
   */
  public static long aiOffset;
  public static long aiTarget;
  /**
   * Filled by loadPhrases from comma-separated texts 16 and 17; announcePoint picks one at random.
   */
  public static String[] winPhrases;
  public static String[] losePhrases;
  /**
   * Handles returned by SoundPlayer.load in initSounds, passed back to sound.play.
   */
  public static int musicMenu;
  public static int musicLevel;
  public static int soundWin;
  public static int soundLose;
  public static int volume = 100;
  
  /**
   * Full-screen mode gives paint the whole area that the fixed 240×320 drawing code expects;
   * Screen is given this canvas so that Screen.repaint in the game loop reaches it.
   */
  public VolleyBallGame(main owner)
  {
    setFullScreenMode(true);
    Screen.setCanvas(this);
    midlet = owner;
  }
  
  /**
   * In states 199 and 200 a fake -7 key is stored, so the next update in state 200 opens the pause
   * bar instead of letting play run unseen.
   */
  public static void setBackKey()
  {
    if ((state == 200) || (state == 199)) {
      keyCode = -7;
    }
  }
  
  /**
   * Order matters: sounds are released, then thread is cleared so the loop in run ends after its
   * current frame, then saveRecords writes and closes the record store.
   */
  public final void stopGame()
  {
    if (sound != null) {
      sound.releaseAll();
    }
    thread = null;
    saveRecords();
  }
  
  /**
   * The platform calls this when the canvas leaves the screen, which pauses a running match
   * through setBackKey.
   */
  public final void hideNotify()
  {
    setBackKey();
  }
  
  /**
   * The null check keeps a second call from starting a second loop; stopGame clears thread again.
   */
  public final void startGame()
  {
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }
  
  /**
   * The resource "/LANG<n>.JUTF" begins with an int count followed by that many UTF strings; on
   * any failure texts is left null, which later code indexing texts cannot survive.
   */
  private void loadLanguage(int language)
  {
    texts = null;
    try
    {
      DataInputStream stream;
      texts = new String[(stream = new DataInputStream(getClass()
        .getResourceAsStream(new StringBuffer().append("/LANG").append(language).append(".JUTF").toString())))
        .readInt()];
      for (int i = 0; i < texts.length; i++) {
        texts[i] = stream.readUTF();
      }
      stream.close();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Needs titleFont, texts and both empty high-score vectors in place, which run sets up first.
   */
  private static void loadRecords()
  {
    try
    {
      // Example: a 16-pixel title font gives 160 / 16 = 10 table rows.
      maxHighScores = 160 / titleFont.lineHeight;
      
      recordStore = RecordStore.openRecordStore("VolleyBall", true);
      // A store with no records is a first run: three empty records are created, which a new
      // record store numbers 1, 2 and 3, and the table is filled with placeholder names scoring 0.
      if (recordStore.getNumRecords() < 1)
      {
        System.out.println("Creating Records Store");
        recordStore.addRecord(null, 0, 0);
        recordStore.addRecord(null, 0, 0);
        recordStore.addRecord(null, 0, 0);
        for (int i = 0; i < maxHighScores; i++)
        {
          highNames.addElement(new String(texts[34]));
          highScores.addElement(new Integer(0));
        }
        return;
      }
      // Record 1 holds three booleans (music, sound, option) then two bytes, in the same order
      // saveRecords writes them.
      byte[] settings = recordStore.getRecord(1);
      
      DataInputStream stream;
      musicEnabled = (stream = new DataInputStream(new ByteArrayInputStream(settings))).readBoolean();
      soundEnabled = stream.readBoolean();
      optionToggle = stream.readBoolean();
      winningPoints = stream.readByte();
      reservedByte = stream.readByte();
      stream.close();
      
      // Stored as state 1, which update handles exactly like 10; run later overwrites it with 10.
      state = 1;
      byte[] table;
      // getRecord returns null for a record with no data, which is how saveRecords marks an empty
      // table or no saved progress.
      if ((table = recordStore.getRecord(2)) != null)
      {
        stream = new DataInputStream(new ByteArrayInputStream(table));
        try
        {
          // The table has no count field, so pairs are read until the stream runs out and the
          // exception ends the loop.
          for (;;)
          {
            highNames.addElement(stream.readUTF());
            highScores.addElement(new Integer(stream.readInt()));
          }
        }
        catch (Exception endOfTable)
        {
          stream.close();
        }
      }
      byte[] progress;
      // Saved progress exists, so the main menu opens on item 0, the entry that continues at the
      // saved level.
      if ((progress = recordStore.getRecord(3)) != null)
      {
        level = (stream = new DataInputStream(new ByteArrayInputStream(progress))).readInt();
        score = stream.readInt();
        menuIndex = 0;
      }
      stream.close();
    }
    catch (Exception exception)
    {
      level = -1;
      score = 0;
      reservedByte = 0;
      exception.printStackTrace();
    }
  }
  
  /**
   * Rewrites records 1–3 in place, so loadRecords must have opened or created them; the store is
   * closed at the end, so this is the last record call.
   */
  private static void saveRecords()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      
      DataOutputStream out;
      (out = new DataOutputStream(bytes)).writeBoolean(musicEnabled);
      out.writeBoolean(soundEnabled);
      out.writeBoolean(optionToggle);
      out.writeByte(winningPoints);
      out.writeByte(reservedByte);
      out.close();
      
      byte[] data = bytes.toByteArray();
      recordStore.setRecord(1, data, 0, data.length);
      // An empty table is stored as a zero-length record, which loadRecords then reads back as
      // null.
      if (highNames.size() != 0)
      {
        ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
        DataOutputStream tableOut = new DataOutputStream(tableBytes);
        for (int i = 0; i < highNames.size(); i++)
        {
          tableOut.writeUTF((String)highNames.elementAt(i));
          tableOut.writeInt(((Integer)highScores.elementAt(i)).intValue());
        }
        tableOut.close();
        
        byte[] tableData = tableBytes.toByteArray();
        recordStore.setRecord(2, tableData, 0, tableData.length);
      }
      else
      {
        recordStore.setRecord(2, new byte[0], 0, 0);
      }
      // Only campaign progress (level above zero) is kept; a quick match or a finished campaign
      // stores an empty record.
      if (level > 0)
      {
        ByteArrayOutputStream progressBytes = new ByteArrayOutputStream();
        DataOutputStream progressOut;
        (progressOut = new DataOutputStream(progressBytes)).writeInt(level);
        progressOut.writeInt(score);
        progressOut.close();
        
        byte[] progressData = progressBytes.toByteArray();
        recordStore.setRecord(3, progressData, 0, progressData.length);
      }
      else
      {
        recordStore.setRecord(3, new byte[0], 0, 0);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Key code -7 is always treated as FIRE in addition to whatever getGameAction maps.
   */
  public final void keyPressed(int code)
  {
    if (code == -7)
    {
      gameAction = FIRE;
    }
    else
    {
      try
      {
        // getGameAction throws IllegalArgumentException for codes that are not valid key codes;
        // gameAction then becomes 0, and the raw code is still kept in keyCode.
        gameAction = getGameAction(code);
      }
      catch (IllegalArgumentException invalidKey)
      {
        gameAction = 0;
      }
    }
    keyCode = code;
  }
  
  /**
   * Clears both fields regardless of which key was released; update calls it with 0 to consume a
   * press.
   */
  public final void keyReleased(int code)
  {
    gameAction = 0;
    keyCode = 0;
  }
  
  /**
   * Load order matters: fonts before loadPhrases, bannerDuration and loadImages (scoreBar height);
   * texts and vectors before loadRecords; images before layoutMenu. The loop runs while thread
   * still refers to this thread, so stopGame ends it.
   */
  public final void run()
  {
    Thread current = Thread.currentThread();
    try
    {
      Thread.sleep(200L);
    }
    catch (Exception interrupted) {}
    Screen.setTokens("25933,54565", ',');
    
    loadLanguage(0);
    try
    {
      titleFont = CustomFont.loadFont("/fonts2.sgp");
      textFont = CustomFont.loadFont("/fonts1.sgp");
    }
    catch (IOException fontError) {}
    // Width 230 leaves a margin inside the 240-pixel screen when the splash text is wrapped.
    loadPhrases(texts, 230);
    
    highNames = new Vector();
    highScores = new Vector();
    // Example: with a 16-pixel title font, 20 * 2 + 16 * 2 = 72 frames, so the score bar shows for
    // 3.6 seconds.
    bannerDuration = fps * 2 + titleFont.lineHeight * 2;
    
    // Seven characters, each edited in place in state 399 and stored as the high-score name.
    nameBuffer = new StringBuffer("AAAAAAA");
    initSounds();
    loadImages();
    initArrays();
    
    menuIndex = 1;
    loadRecords();
    // Builds the main-menu arrows, label letters and buttons for the item loadRecords selected.
    layoutMenu(menuIndex);
    state = 10;
    if (musicEnabled) {
      sound.play(musicMenu, -1, volume);
    }
    while (thread == current)
    {
      long frameStart = System.currentTimeMillis();
      try
      {
        update();
      }
      catch (Exception exception)
      {
        System.out.println(new StringBuffer().append("E=").append(exception).toString());
        exception.printStackTrace();
      }
      Screen.repaint();
      // Passes thread rather than current; throttleFrame ignores that argument.
      throttleFrame(thread, frameStart);
    }
  }
  
  /**
   * Advances one frame. While a curtain moves, only the curtain advances and input is discarded;
   * otherwise it branches on state, where each screen reads gameAction/keyCode, moves entities and
   * sets targetState plus a transition state when leaving.
   */
  private void update()
  {
    frameCount += 1;
    // Closing phase: the screen behind is rebuilt for targetState only when the band covers the
    // screen, so the change is never seen.
    if (curtainSpeed != 0)
    {
      if (curtainSpeed > 0)
      {
        curtainHeight += curtainSpeed;
        if (curtainHeight > 160)
        {
          curtainHeight = 160;
          switch (targetState)
          {
          case 10: 
            switch (state)
            {
            // Coming back from a finished round or the game-end text: the court image is dropped,
            // the menu background reloaded and the menu opened on item 1.
            case 210: 
            case 1001: 
              images[2] = null;
              loadImage(images, 1, "mback");
              Screen.clearAll(entities);
              menuIndex = 1;
              layoutMenu(menuIndex);
              break;
            // Quitting from the pause bar: the match sounds are released, menu music restarts if
            // enabled, and item 0 is preselected so the player can continue.
            case 250: 
              sound.releaseAll();
              if (musicEnabled) {
                sound.play(musicMenu, -1, volume);
              }
              images[2] = null;
              loadImage(images, 1, "mback");
              Screen.clearAll(entities);
              menuIndex = 0;
              layoutMenu(menuIndex);
              break;
            // After name entry the menu opens on item -1, which starts a new campaign.
            case 399: 
              images[1] = null;
              loadImage(images, 1, "mback");
              Screen.clearAll(entities);
              menuIndex = -1;
              layoutMenu(menuIndex);
              break;
            case 702: 
              Screen.removeByType(entities, 311);
              images[2] = null;
              loadImage(images, 1, "mback");
              layoutMenu(menuIndex);
              break;
            default: 
              break;
            }
            break;
          // Starting a match: sounds are released unless coming from state 703, then startRound
          // builds the court, and 200 becomes the state once the curtain opens.
          case 199: 
            if (state == 703) {
              images[2] = null;
            } else {
              sound.releaseAll();
            }
            startRound();
            targetState = 200;
            break;
          // Name entry uses the recoloured menu background; cursor and charIndex restart at the
          // first character and the first letter of the alphabet.
          case 399: 
          {
            images[2] = null;
            Screen.clearAll(entities);
            byte[] data = PngRecolor.loadRecoloredPng("mback", 0, 200);
            loadImageBytes(images, 1, data, 0, data.length);
            cursor = 0;
            charIndex = 0;
            break;
          }
          case 666: 
            midlet.destroyApp(false);
            break;
          // Fills slot 2 with the first "gal" image and adds two type-311 arrow entities that rise
          // from y 480 to near the bottom of the screen, one on each side of the centre.
          case 700: 
          {
            Screen.removeOtherTypes(entities, 309);
            previousState = 0;
            images[1] = null;
            loadImage(images, 2, new StringBuffer().append("gal").append(previousState).toString());
            int index;
            if ((index = Screen.findIndex(entities, 0, 309)) >= 0) {
              entities[index][7] = 320 - images[entities[index][1]].getHeight() / 2 << 10;
            }
            charIndex = 0;
            int width = images[(images.length - 1)].getWidth();
            int height = images[(images.length - 1)].getHeight();
            Screen.addEntry(entities, 1, images.length - 1, 120 - width - 1 << 10, 491520, 3, 0, 311, 
              320 - height / 2 - 1 << 10, 120 - width - 1 << 10, 0, 3276, 491520, false);
            Screen.addEntry(entities, 1, images.length - 2, 120 + width + 1 << 10, 491520, 3, 0, 311, 
              320 - height / 2 - 1 << 10, 120 + width + 1 << 10, 0, 3276, 491520, false);
            break;
          }
          default: 
            break;
          }
          // Open the curtain over the new screen; the opening branch then clears curtainSpeed when
          // the height reaches zero.
          state = targetState;
          curtainSpeed = (-curtainSpeed);
        }
      }
      else
      {
        curtainHeight += curtainSpeed;
        if (curtainHeight <= 0)
        {
          state = targetState;
          curtainSpeed = 0;
        }
      }
      // Input pressed during a curtain is thrown away, so it cannot trigger anything on the new
      // screen.
      keyReleased(0);
      return;
    }
    stateSwitch: switch (state)
    {
    case 1: 
    case 10: 
      // FIRE sets targetState and switches to 11, which first animates the menu away; the choice
      // takes effect only through states 11, 12 and nextState.
      if (gameAction == FIRE)
      {
        switch (menuIndex)
        {
        case -2: 
          targetState = 800;
          state = 11;
          break;
        // Item -1 starts a new campaign at level 1 with score 0.
        case -1: 
          level = 1;
          targetState = 199;
          state = 11;
          score = 0;
          break;
        // Item 0 continues at the level and score loaded from record 3.
        case 0: 
          targetState = 199;
          state = 11;
          break;
        // Item 1 starts a quick match (level -1), which is never saved.
        case 1: 
          level = -1;
          targetState = 199;
          state = 11;
          score = 0;
          break;
        // The recoloured background is loaded now so it is ready when the high-score screen slides
        // in.
        case 2: 
        {
          images[1] = null;
          byte[] data = PngRecolor.loadRecoloredPng("mback", 0, 200);
          loadImageBytes(images, 1, data, 0, data.length);
          targetState = 400;
          previousState = state;
          state = 11;
          break;
        }
        case 3: 
          targetState = 300;
          state = 11;
          menuIndex = 0;
          break;
        case 4: 
          targetState = 666;
          state = 11;
          break;
        case 5: 
        {
          images[1] = null;
          byte[] data = PngRecolor.loadRecoloredPng("mback", 0, 200);
          loadImageBytes(images, 1, data, 0, data.length);
          targetState = 600;
          previousState = 10;
          state = 11;
          menuIndex = 0;
          break;
        }
        default: 
          break;
        }
        keyReleased(0);
      }
      else if (gameAction == RIGHT)
      {
        // RIGHT wraps from 5 to -1 and skips item 0 when there is no saved level, so -1 is
        // followed by 1.
        if (menuIndex == 6)
        {
          menuIndex = -1;
        }
        else
        {
          menuIndex += 1;
          if (menuIndex == 6) {
            menuIndex = -1;
          }
        }
        if ((menuIndex == 0) && (level < 0)) {
          menuIndex += 1;
        }
        keyReleased(0);
        // The direction argument 5 (Canvas.RIGHT) kicks the right arrow outward; the old label
        // letters fall away and new ones drop in.
        showMessage(menuIndex, 5, true);
      }
      else if (gameAction == LEFT)
      {
        // LEFT also skips item 0 without saved progress: from 1 it drops to 0 and then to -1. From
        // -1 it wraps to 6 and the shared decrement makes 5.
        if ((menuIndex == 1) && (level < 0)) {
          menuIndex -= 1;
        }
        if (menuIndex == -1) {
          menuIndex = 6;
        }
        if (menuIndex == -2)
        {
          menuIndex = 5;
        }
        else
        {
          menuIndex -= 1;
        }
        keyReleased(0);
        showMessage(menuIndex, 2, true);
      }
      updateEntities();
      return;
    // Start of leaving the main menu: label letters get a floor at 1280 pixels so they fall off,
    // arrows are aimed off-screen at x -60 and 300, and both buttons at y 360, below the screen.
    case 11: 
    {
      int index = 0;
      while ((index = Screen.findIndex(entities, index, 300)) > -1) {
        entities[(index++)][11] = 1310720;
      }
      int leftArrow;
      if ((leftArrow = Screen.findIndex(entities, 0, 301)) >= 0) {
        entities[leftArrow][10] = -61440;
      }
      int rightArrow;
      if ((rightArrow = Screen.findIndex(entities, 0, 302)) >= 0) {
        entities[rightArrow][10] = 307200;
      }
      int okButton;
      if ((okButton = Screen.findIndex(entities, 0, 308)) >= 0) {
        entities[okButton][7] = 368640;
      }
      int backButton;
      if ((backButton = Screen.findIndex(entities, 0, 309)) >= 0) {
        entities[backButton][7] = 368640;
      }
      // Moves to 12 the next frame, so these targets are set only once.
      state += 1;
      updateEntities();
      return;
    }
    // Waits until every falling letter has been removed, then lets nextState choose the screen to
    // build.
    case 12: 
    {
      int done = 1;
      if (Screen.findIndex(entities, 0, 300) >= 0) {
        done = 0;
      }
      updateEntities();
      if (done != 0)
      {
        state = nextState(targetState, state, previousState);
        return;
      }
      break;
    }
    // Builds a text page for targetState. Each '%'-ended segment becomes a type-303 line that
    // slides to x 120 from alternating sides (-240 then 480), starting at y cursor. Lines that
    // would sit in the title band are skipped, and building stops past y 320.
    case 13: 
    {
      int textIndex = -1;
      switch (targetState)
      {
      case 500: 
        textIndex = texts.length - 2;
        break;
      case 601: 
        textIndex = texts.length - 5;
        break;
      case 602: 
        textIndex = texts.length - 6;
        break;
      case 603: 
        textIndex = texts.length - 1;
        break;
      default: 
        break;
      }
      String text;
      int length = (text = texts[textIndex]).length();
      int lineHeight = textFont.lineHeight;
      // The top two title-font lines are the header band where the page title letters sit.
      int topLimit = titleFont.lineHeight << 1;
      int fromLeft = 1;
      int targetX = 122880;
      int lineStart = 0;
      int y = cursor;
      for (int i = 0; i < length; i++) {
        if (text.charAt(i) == '%')
        {
          if (y + lineHeight > topLimit)
          {
            int startX;
            if (fromLeft != 0) {
              startX = -245760;
            } else {
              startX = 491520;
            }
            Screen.addEntry(entities, 0, 0, startX, y << 10, 17, 0, 303, lineStart, i - lineStart, 
              textFont.measureString(text, lineStart, i) << 10, targetX, textIndex, false);
            fromLeft = fromLeft == 0 ? 1 : 0;
          }
          y += lineHeight;
          lineStart = i + 1;
          if (y > 320) {
            break;
          }
        }
      }
      String title = null;
      switch (targetState)
      {
      case 500: 
        title = texts[4];
        break;
      case 601: 
        title = texts[6];
        break;
      case 602: 
        title = texts[7];
        break;
      case 603: 
        title = texts[8];
        break;
      default: 
        break;
      }
      // Title letters are spaced by the width of 'W' and centred on 120; each drops from y 0 with
      // speed 6553 and gravity 3276 (about 6.4 and 3.2 pixels in the 1024 scale) onto a floor one
      // title line down.
      int titleLength = title.length();
      int titleWidth = titleFont.getCharWidth('W') * title.length();
      int charStep = titleFont.getCharWidth('W') << 10;
      int floorY = titleFont.lineHeight << 10;
      int i = 0;
      int x = (120 - titleWidth / 2 << 10) + (charStep >> 1);
      while (i < titleLength)
      {
        Screen.addEntry(entities, 0, 0, x, 0, 0, 0, 300, title.charAt(i), 0, 6553, 3276, floorY, false);
        i++;
        x += charStep;
      }
      int okButton;
      if ((okButton = Screen.findIndex(entities, 0, 308)) >= 0) {
        entities[okButton][7] = 368640;
      }
      int backButton;
      if ((backButton = Screen.findIndex(entities, 0, 309)) >= 0) {
        entities[backButton][7] = (320 - images[entities[backButton][1]].getHeight() - 1 << 10);
      }
      // previousState 13 tells nextState that the page has finished sliding in, so it returns
      // targetState itself.
      previousState = 13;
      state = 15;
      return;
    }
    // Reverse of 13 for the page being left (held in previousState): lines start at the centre and
    // slide out to alternating sides, title letters get a floor at 640 pixels so they fall off,
    // the back button drops to y 360 and the OK button rises.
    case 14: 
    {
      int textIndex = -1;
      switch (previousState)
      {
      case 500: 
        textIndex = texts.length - 2;
        break;
      case 601: 
        textIndex = texts.length - 5;
        break;
      case 602: 
        textIndex = texts.length - 6;
        break;
      case 603: 
        textIndex = texts.length - 1;
        break;
      default: 
        break;
      }
      String text;
      int length = (text = texts[textIndex]).length();
      int lineHeight = textFont.lineHeight;
      int topLimit = titleFont.lineHeight << 1;
      int toLeft = 1;
      int startX = 122880;
      int lineStart = 0;
      int y = cursor;
      for (int i = 0; i < length; i++) {
        if (text.charAt(i) == '%')
        {
          if (y + lineHeight > topLimit)
          {
            int endX;
            if (toLeft != 0) {
              endX = -245760;
            } else {
              endX = 491520;
            }
            Screen.addEntry(entities, 0, 0, startX, y << 10, 17, 0, 303, lineStart, i - lineStart, 
              textFont.measureString(text, lineStart, i), endX, textIndex, false);
            toLeft = toLeft == 0 ? 1 : 0;
          }
          y += lineHeight;
          lineStart = i + 1;
          if (y > 320) {
            break;
          }
        }
      }
      int index = 0;
      while ((index = Screen.findIndex(entities, index, 300)) >= 0) {
        entities[(index++)][11] = 655360;
      }
      int backButton;
      if ((backButton = Screen.findIndex(entities, 0, 309)) >= 0) {
        entities[backButton][7] = 368640;
      }
      int okButton;
      if ((okButton = Screen.findIndex(entities, 0, 308)) >= 0) {
        entities[okButton][7] = (320 - images[entities[okButton][1]].getHeight() - 1 << 10);
      }
      // previousState 14 lets nextState reload the plain menu background when going back to the
      // sub-menu.
      previousState = 14;
      state = 15;
      return;
    }
    // Shared settle state: waits until every sliding text row of types 303, 304 and 305 has
    // reached its target x, then removes them all and asks nextState for the screen that follows.
    case 15: 
    {
      keyReleased(0);
      updateEntities();
      int settled = 1;
      for (int i = 0; (i = Screen.findIndex(entities, i, 303)) > -1; i++) {
        if (entities[i][2] != entities[i][10])
        {
          settled = 0;
          break;
        }
      }
      if (settled != 0) {
        for (int i = 0; (i = Screen.findIndex(entities, i, 304)) > -1; i++) {
          if (entities[i][2] != entities[i][10])
          {
            settled = 0;
            break;
          }
        }
      }
      if (settled != 0) {
        for (int i = 0; (i = Screen.findIndex(entities, i, 305)) > -1; i++) {
          if (entities[i][2] != entities[i][10])
          {
            settled = 0;
            break;
          }
        }
      }
      if (settled != 0)
      {
        Screen.removeByType(entities, 303);
        Screen.removeByType(entities, 304);
        Screen.removeByType(entities, 305);
        state = nextState(targetState, state, previousState);
        return;
      }
      break;
    }
    // Slides the three sub-menu lines in from alternating sides (start 360 pixels right of centre,
    // then left), drops the sub-menu title and raises both buttons.
    case 16: 
    {
      int baseX = 122880;
      int swing = 368640;
      layoutY = 160 - 3 * titleFont.lineHeight / 2 << 10;
      // Texts 6 to 8 are the three sub-menu entries, matching what paint draws in state 600.
      for (int i = 6; i < 9; i++)
      {
        int textIndex = i;
        String line = texts[textIndex];
        Screen.addEntry(entities, 0, 0, baseX + swing, layoutY, 17, 0, 304, 0, line.length(), 
          titleFont.stringWidth(line) << 10, baseX, textIndex, false);
        layoutY += (titleFont.lineHeight << 10);
        swing = -swing;
      }
      String title;
      int length = (title = texts[5]).length();
      int titleWidth = titleFont.getCharWidth('W') * title.length();
      int charStep = titleFont.getCharWidth('W') << 10;
      int floorY = titleFont.lineHeight << 10;
      int i = 0;
      int x = (120 - titleWidth / 2 << 10) + (charStep >> 1);
      while (i < length)
      {
        Screen.addEntry(entities, 0, 0, x, 0, 0, 0, 300, title.charAt(i), 0, 6553, 3276, floorY, false);
        i++;
        x += charStep;
      }
      int okButton;
      if ((okButton = Screen.findIndex(entities, 0, 308)) >= 0) {
        entities[okButton][7] = (320 - images[entities[okButton][1]].getHeight() - 1 << 10);
      }
      int backButton;
      if ((backButton = Screen.findIndex(entities, 0, 309)) >= 0) {
        entities[backButton][7] = (320 - images[entities[backButton][1]].getHeight() - 1 << 10);
      }
      previousState = state;
      state = 15;
      return;
    }
    // Slides the sub-menu lines out. Returning to the main menu lands the title letters on the
    // menu-label floor (320 minus a line) so they stay visible; otherwise they fall to 640 and are
    // removed.
    case 17: 
    {
      int baseX = 122880;
      int swing = 368640;
      layoutY = 160 - 3 * titleFont.lineHeight / 2 << 10;
      for (int i = 6; i < 9; i++)
      {
        int textIndex = i;
        String line = texts[textIndex];
        Screen.addEntry(entities, 0, 0, baseX, layoutY, 17, 0, 304, 0, line.length(), 
          titleFont.stringWidth(line), baseX + swing, textIndex, false);
        layoutY += (titleFont.lineHeight << 10);
        swing = -swing;
      }
      int index = 0;
      if (targetState == 10) {
        while ((index = Screen.findIndex(entities, index, 300)) >= 0) {
          entities[(index++)][11] = (320 - titleFont.lineHeight << 10);
        }
      } else {
        while ((index = Screen.findIndex(entities, index, 300)) >= 0) {
          entities[(index++)][11] = 655360;
        }
      }
      int okButton;
      if ((okButton = Screen.findIndex(entities, 0, 308)) >= 0) {
        entities[okButton][7] = 368640;
      }
      int backButton;
      if ((backButton = Screen.findIndex(entities, 0, 309)) >= 0) {
        entities[backButton][7] = 368640;
      }
      state = 15;
      return;
    }
    // Slides the high-score rows in: names come from the left, each row starting one character
    // width further out, and right-aligned scores come from the right, so rows arrive staggered.
    case 18: 
    {
      int nameGap = titleFont.getCharWidth('W') + titleFont.getCharWidth(' ') << 10;
      int row = 0;
      int lineStep;
      int y = (lineStep = titleFont.lineHeight << 10) << 1;
      int nameStartX = -122880;
      int scoreStartX = 491520;
      int charStep = titleFont.getCharWidth('W') << 10;
      while (row < highNames.size())
      {
        Screen.addEntry(entities, 0, 0, nameStartX - charStep * row, y, 20, 0, 305, 0, 
          ((String)highNames.elementAt(row)).length(), 
          titleFont.stringWidth((String)highNames.elementAt(row)), charStep + nameGap, row, false);
        // Data slot 5 = 1 marks a number row; drawEntities then draws data slot 11 as the score
        // instead of a name.
        Screen.addEntry(entities, 0, 0, scoreStartX + charStep * row, y, 24, 1, 305, 0, 0, 0, 245760 - charStep, 
          ((Integer)highScores.elementAt(row)).intValue(), false);
        row++;
        y += lineStep;
      }
      String title;
      int length = (title = texts[2]).length();
      int titleWidth = titleFont.getCharWidth('W') * title.length();
      int titleStep = titleFont.getCharWidth('W') << 10;
      int floorY = titleFont.lineHeight << 10;
      int i = 0;
      int x = (120 - titleWidth / 2 << 10) + (titleStep >> 1);
      while (i < length)
      {
        Screen.addEntry(entities, 0, 0, x, 0, 0, 0, 300, title.charAt(i), 0, 6553, 3276, floorY, false);
        i++;
        x += titleStep;
      }
      int backButton;
      if ((backButton = Screen.findIndex(entities, 0, 309)) >= 0) {
        entities[backButton][7] = (320 - images[entities[backButton][1]].getHeight() - 1 << 10);
      }
      state = 15;
      return;
    }
    // Reverse of 18: rows slide off to -120 and 480 pixels, title letters settle at the bottom
    // line, and the back button drops away.
    case 19: 
    {
      int row = 0;
      int lineStep;
      int y = (lineStep = titleFont.lineHeight << 10) << 1;
      int nameEndX = -122880;
      int scoreEndX = 491520;
      int charStep = titleFont.getCharWidth('W') << 10;
      while (row < highNames.size())
      {
        Screen.addEntry(entities, 0, 0, charStep, y, 20, 0, 305, 0, 
          ((String)highNames.elementAt(row)).length(), 
          titleFont.stringWidth((String)highNames.elementAt(row)), nameEndX, row, false);
        Screen.addEntry(entities, 0, 0, 245760 - charStep, y, 24, 1, 305, 0, 0, 0, scoreEndX, 
          ((Integer)highScores.elementAt(row)).intValue(), false);
        row++;
        y += lineStep;
      }
      int index = 0;
      while ((index = Screen.findIndex(entities, index, 300)) >= 0) {
        entities[(index++)][11] = (320 - titleFont.lineHeight << 10);
      }
      int backButton;
      if ((backButton = Screen.findIndex(entities, 0, 309)) >= 0) {
        entities[backButton][7] = 368640;
      }
      state = 15;
      return;
    }
    // Options screen in (20) or out (21): each row is a right-aligned label and a left-aligned
    // value, and the pair is centred on x 120 as a whole.
    case 20: 
    case 21: 
    {
      int y = 160 - 4 * titleFont.lineHeight / 2 << 10;
      layoutY = titleFont.stringWidth(texts[18]);
      layoutX = titleFont.getCharWidth('W');
      // The value for winning points takes one 'W' width, or two from 10 upward, since it then has
      // two digits.
      if (winningPoints >= 10) {
        layoutX <<= 1;
      }
      layoutY += layoutX;
      int fromX;
      int toX;
      if (state == 20)
      {
        fromX = -1024;
        // The label's right edge sits at 120 - total/2 + labelWidth - 1. Example: label 100 and
        // value 20 make total 120, so the label ends at 159 and the value starts at 160 (toX +
        // 1024).
        toX = 120 - layoutY / 2 + (layoutY - layoutX) - 1 << 10;
      }
      else
      {
        toX = -122880;
        fromX = 120 - layoutY / 2 + (layoutY - layoutX) - 1 << 10;
      }
      Screen.addEntry(entities, 0, 0, fromX, y, 24, 0, 304, 0, texts[18].length(), 
        titleFont.stringWidth(texts[18]), toX, 18, false);
      if (state == 20)
      {
        fromX = 328704;
        toX += 1024;
      }
      else
      {
        toX = 368640;
        fromX += 1024;
      }
      Screen.addEntry(entities, 0, 0, fromX, y, 20, 1, 305, 0, 0, 0, toX, winningPoints, false);
      
      int musicY = y + (titleFont.lineHeight << 10);
      int musicValue;
      if (musicEnabled) {
        musicValue = 12;
      } else {
        musicValue = 13;
      }
      layoutY = titleFont.stringWidth(texts[9]) + titleFont.stringWidth(texts[musicValue]);
      int musicFromX;
      int musicToX;
      if (state == 20)
      {
        musicFromX = -1024;
        musicToX = 120 - layoutY / 2 + (layoutY - titleFont.stringWidth(texts[musicValue])) - 1 << 10;
      }
      else
      {
        musicToX = -122880;
        musicFromX = 120 - layoutY / 2 + (layoutY - titleFont.stringWidth(texts[musicValue])) - 1 << 10;
      }
      Screen.addEntry(entities, 0, 0, musicFromX, musicY, 24, 0, 304, 0, texts[9].length(), 
        titleFont.stringWidth(texts[9]), musicToX, 9, false);
      if (state == 20)
      {
        musicFromX = 328704;
        musicToX += 1024;
      }
      else
      {
        musicToX = 368640;
        musicFromX += 1024;
      }
      Screen.addEntry(entities, 0, 0, musicFromX, musicY, 20, 0, 304, 0, texts[musicValue].length(), 
        titleFont.stringWidth(texts[musicValue]), musicToX, musicValue, false);
      
      int soundY = musicY + (titleFont.lineHeight << 10);
      int soundValue;
      if (soundEnabled) {
        soundValue = 12;
      } else {
        soundValue = 13;
      }
      layoutY = titleFont.stringWidth(texts[10]) + titleFont.stringWidth(texts[soundValue]);
      int soundFromX;
      int soundToX;
      if (state == 20)
      {
        soundFromX = -1024;
        soundToX = 120 - layoutY / 2 + (layoutY - titleFont.stringWidth(texts[soundValue])) - 1 << 10;
      }
      else
      {
        soundToX = -122880;
        soundFromX = 120 - layoutY / 2 + (layoutY - titleFont.stringWidth(texts[soundValue])) - 1 << 10;
      }
      Screen.addEntry(entities, 0, 0, soundFromX, soundY, 24, 0, 304, 0, texts[10].length(), 
        titleFont.stringWidth(texts[10]), soundToX, 10, false);
      if (state == 20)
      {
        soundFromX = 328704;
        soundToX += 1024;
      }
      else
      {
        soundToX = 368640;
        soundFromX += 1024;
      }
      Screen.addEntry(entities, 0, 0, soundFromX, soundY, 20, 0, 304, 0, texts[soundValue].length(), 
        titleFont.stringWidth(texts[soundValue]), soundToX, soundValue, false);
      // Only the entering direction drops a title; when leaving, the existing letters are
      // re-floored at the bottom line so they become the main-menu label.
      if (state == 20)
      {
        String title;
        int length = (title = texts[3]).length();
        int titleWidth = titleFont.stringWidth(title);
        int charStep = titleFont.getCharWidth('W') << 10;
        int floorY = titleFont.lineHeight << 10;
        int i = 0;
        int x = (120 - titleWidth / 2 << 10) + (charStep >> 1);
        while (i < length)
        {
          Screen.addEntry(entities, 0, 0, x, 0, 0, 0, 300, title.charAt(i), 0, 6553, 3276, floorY, false);
          i++;
          x += charStep;
        }
      }
      else
      {
        int index = 0;
        while ((index = Screen.findIndex(entities, index, 300)) >= 0) {
          entities[(index++)][11] = (320 - titleFont.lineHeight << 10);
        }
      }
      if (state == 20)
      {
        int okButton;
        if ((okButton = Screen.findIndex(entities, 0, 308)) >= 0) {
          entities[okButton][7] = (320 - images[entities[okButton][1]].getHeight() - 1 << 10);
        }
        int backButton;
        if ((backButton = Screen.findIndex(entities, 0, 309)) >= 0) {
          entities[backButton][7] = (320 - images[entities[backButton][1]].getHeight() - 1 << 10);
        }
      }
      else
      {
        int okButton;
        if ((okButton = Screen.findIndex(entities, 0, 308)) >= 0) {
          entities[okButton][7] = 368640;
        }
        int backButton;
        if ((backButton = Screen.findIndex(entities, 0, 309)) >= 0) {
          entities[backButton][7] = 368640;
        }
      }
      state = 15;
      return;
    }
    // Running match. Each frame runs two rounds of four movePlayers/updateBall sub-steps, each
    // round followed by one simulateBall, so the computer re-plans twice per frame.
    case 200: 
      switch (Screen.matchKey(keyCode))
      {
      case 0: 
        state = 251;
        break;
      case 1: 
        endRound(1);
        break;
      default: 
        break;
      }
      // Key -7 (also produced by setBackKey) pauses: the current state is parked in cursor and the
      // pause bar opens on item 0.
      if (keyCode == -7)
      {
        cursor = state;
        state = 250;
        menuIndex = 0;
        keyReleased(0);
        return;
      }
      // The keypad player's controls are rebuilt from the held key each frame and not consumed, so
      // holding a direction keeps moving.
      jump[1] = false;
      moveRight[1] = false;
      moveLeft[1] = false;
      switch (gameAction)
      {
      case UP: 
        jump[1] = true;
        break;
      case LEFT: 
        moveLeft[1] = true;
        break;
      case RIGHT: 
        moveRight[1] = true;
        break;
      default: 
        // keys 1 and 3 jump diagonally
        if (keyCode == KEY_NUM1)
        {
          jump[1] = true;
          moveLeft[1] = true;
          break;
        }
        if (keyCode == KEY_NUM3)
        {
          jump[1] = true;
          moveRight[1] = true;
        }
        break;
      }
      // Physics stops when endRound changes state, because this loop runs only in state 200.
      for (int i = 0; i < 2; i++)
      {
        for (int j = 0; j < 4; j++)
        {
          movePlayers();
          updateBall();
        }
        simulateBall();
      }
      updateEntities();
      // The banner timer counts down here and in states 201, 202 and 210, so the score bar can
      // finish sliding out after a round ends.
      if (bannerTimer > 0)
      {
        bannerTimer -= 1;
        return;
      }
      break;
    // Round over (201 won, 202 lost): players keep animating but the ball is frozen until FIRE
    // chooses where to go.
    case 201: 
    case 202: 
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 4; j++) {
          movePlayers();
        }
      }
      updateEntities();
      if (gameAction == FIRE)
      {
        // A quick match returns to the menu; a campaign win moves up one level until level 5,
        // after which the game-end text follows.
        if (level < 0)
        {
          targetState = 10;
        }
        else if (state == 201)
        {
          if (level + 1 <= 5)
          {
            level += 1;
            targetState = 199;
            System.out.println("next round");
          }
          else
          {
            targetState = 1000;
            System.out.println("going to game end");
          }
        }
        else if ((highScores.size() != 0) && (score <= ((Integer)highScores.lastElement()).intValue()))
        {
          // A loss (or finished campaign) that does not beat the lowest table score returns to the
          // menu and drops saved progress; a higher score goes to name entry. The table's size is
          // not checked here.
          level = -1;
          targetState = 10;
        }
        else
        {
          targetState = 399;
        }
        // The result letters are sent to a floor at 1280 pixels; state 210 waits for them to fall
        // off.
        int index = 0;
        while ((index = Screen.findIndex(entities, index, 300)) >= 0) {
          entities[(index++)][11] = 1310720;
        }
        state = 210;
      }
      if (bannerTimer > 0)
      {
        bannerTimer -= 1;
        return;
      }
      break;
    // After the letters leave, either the curtain closes towards targetState or, for the end of
    // the campaign, the lines of text 35 slide in from alternating sides and state 1000 waits for
    // FIRE.
    case 210: 
      if (Screen.findIndex(entities, 0, 300) < 0)
      {
        if (targetState != 1000)
        {
          curtainSpeed = curtainStep;
        }
        else
        {
          String text;
          int length = (text = texts[35]).length();
          int lineHeight = textFont.lineHeight;
          int startY = 160 - titleFont.lineHeight;
          int fromLeft = 1;
          int targetX = 122880;
          int lineStart = 0;
          int y = startY;
          for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '%')
            {
              int startX;
              if (fromLeft != 0) {
                startX = -245760;
              } else {
                startX = 491520;
              }
              Screen.addEntry(entities, 0, 0, startX, y << 10, 17, 0, 303, lineStart, i - lineStart, 
                textFont.measureString(text, lineStart, i) << 10, targetX, 35, false);
              fromLeft = fromLeft == 0 ? 1 : 0;
              y += lineHeight;
              lineStart = i + 1;
            }
          }
          state = 1000;
          System.out.println("game end string born");
        }
      }
      updateEntities();
      if (bannerTimer > 0)
      {
        bannerTimer -= 1;
        return;
      }
      break;
    // Pause bar: FIRE applies the item, LEFT/RIGHT step through 0..4 and skip item 3 in both
    // directions.
    case 250: 
      if (gameAction == FIRE)
      {
        switch (menuIndex)
        {
        case 0: 
          // Resume returns to the state parked in cursor when the pause bar opened.
          state = cursor;
          break;
        case 1: 
          // Turning sound off also stops anything currently playing.
          soundEnabled = (!soundEnabled);
          if (!soundEnabled) {
            sound.releaseAll();
          }
          break;
        case 2: 
          musicEnabled = (!musicEnabled);
          break;
        case 3: 
          optionToggle = (!optionToggle);
          break;
        case 4: 
          // Quit closes the curtain towards the main menu; the curtain code then restarts menu
          // music.
          targetState = 10;
          curtainSpeed = curtainStep;
          break;
        default: 
          break;
        }
        keyReleased(0);
        return;
      }
      if (gameAction == LEFT)
      {
        if (--menuIndex < 0) {
          menuIndex = 4;
        }
        if (menuIndex == 3) {
          menuIndex -= 1;
        }
        keyReleased(0);
        return;
      }
      if (gameAction == RIGHT)
      {
        if (++menuIndex > 4) {
          menuIndex = 0;
        }
        if (menuIndex == 3) {
          menuIndex += 1;
        }
        keyReleased(0);
        return;
      }
      break;
    // Shows the wrapped splash lines until FIRE returns to the match.
    case 251: 
      if (gameAction == FIRE)
      {
        state = 200;
        keyReleased(0);
        return;
      }
      break;
    // Options screen: key -6 slides out towards the menu (opening it on item 3); FIRE changes the
    // selected value; UP/DOWN wrap over rows 0..2.
    case 300: 
      if (keyCode == -6)
      {
        targetState = 10;
        menuIndex = 3;
        previousState = state;
        state = 21;
        keyReleased(0);
      }
      else if (gameAction == FIRE)
      {
        switch (menuIndex)
        {
        case 0: 
          // Example: 25 + 5 = 30 is above 25, so the value wraps back to 5.
          winningPoints = (byte)(winningPoints + 5);
          if (winningPoints > 25) {
            winningPoints = 5;
          }
          break;
        case 1: 
          musicEnabled = (!musicEnabled);
          // Music starts or stops at once, so the change is heard while still on the options
          // screen.
          if (musicEnabled)
          {
            sound.play(musicMenu, -1, volume);
            break;
          }
          sound.releaseAll();
          break;
        case 2: 
          soundEnabled = (!soundEnabled);
          break;
        default: 
          break;
        }
        keyReleased(0);
      }
      else if (gameAction == UP)
      {
        if (menuIndex == 0) {
          menuIndex = 3;
        } else {
          menuIndex -= 1;
        }
        if (menuIndex == 3) {
          menuIndex -= 1;
        }
        keyReleased(0);
      }
      else if (gameAction == DOWN)
      {
        if (menuIndex == 3) {
          menuIndex = 0;
        } else {
          menuIndex += 1;
        }
        if (menuIndex == 3) {
          menuIndex = 0;
        }
        keyReleased(0);
      }
      updateEntities();
      return;
    // Name entry; key -7 also confirms. UP/DOWN are not consumed and act only when frameCount & 3
    // is 1, so a held key changes the letter five times a second at 20 fps.
    case 399: 
      if (keyCode == -7) {
        gameAction = FIRE;
      }
      switch (gameAction)
      {
      case UP: 
        if ((frameCount & 0x3) != 1) {
          break stateSwitch;
        }
        if (--charIndex < 0) {
          charIndex = texts[texts.length - 4].length() - 1;
        }
        nameBuffer.setCharAt(cursor, texts[texts.length - 4].charAt(charIndex));
        break stateSwitch;
      case LEFT: 
        // LEFT/RIGHT wrap the caret over the seven characters and move charIndex to the letter
        // already there, so UP/DOWN continue from it.
        if (--cursor < 0) {
          cursor = nameBuffer.length() - 1;
        }
        scratchY = nameBuffer.charAt(cursor);
        for (int i = 0; i < texts[texts.length - 4].length(); i++) {
          if (texts[texts.length - 4].charAt(i) == scratchY)
          {
            charIndex = i;
            break;
          }
        }
        keyReleased(0);
        break stateSwitch;
      case RIGHT: 
        if (++cursor >= nameBuffer.length()) {
          cursor = 0;
        }
        scratchValue = nameBuffer.charAt(cursor);
        for (int i = 0; i < texts[texts.length - 4].length(); i++) {
          if (texts[texts.length - 4].charAt(i) == scratchValue)
          {
            charIndex = i;
            break;
          }
        }
        keyReleased(0);
        break stateSwitch;
      case DOWN: 
        if ((frameCount & 0x3) != 1) {
          break stateSwitch;
        }
        if (++charIndex >= texts[texts.length - 4].length()) {
          charIndex = 0;
        }
        nameBuffer.setCharAt(cursor, texts[texts.length - 4].charAt(charIndex));
        break;
      case FIRE: 
        // The new entry goes after every existing score that is greater or equal, so ties keep
        // older names first, and the list is cut back to maxHighScores.
        if (highScores.size() == 0)
        {
          highNames.addElement(nameBuffer.toString());
          highScores.addElement(new Integer(score));
        }
        else
        {
          scratchValue = 0;
          int i = 0;
          while ((i < highScores.size()) && (((Integer)highScores.elementAt(i)).intValue() >= score))
          {
            i++;
            scratchValue++;
          }
          highNames.insertElementAt(nameBuffer.toString(), scratchValue);
          highScores.insertElementAt(new Integer(score), scratchValue);
          if (highNames.size() >= maxHighScores + 1)
          {
            highNames.removeElementAt(maxHighScores);
            highScores.removeElementAt(maxHighScores);
          }
        }
        // Progress is cleared and the menu will open on item -1 after the curtain.
        score = 0;
        targetState = 10;
        curtainSpeed = curtainStep;
        level = -1;
        menuIndex = -1;
        keyReleased(0);
        break stateSwitch;
      default: 
        break;
      }
      return;
    // High-score screen: key -6 switches to the slide-out state and at once runs update and
    // repaint, so the rows begin leaving this same frame.
    case 400: 
      if (keyCode == -6)
      {
        targetState = 10;
        keyReleased(0);
        previousState = state;
        state = 19;
        update();
        Screen.repaint();
      }
      updateEntities();
      return;
    // Text pages: -6 slides the page out (to the menu from 500, to the sub-menu otherwise), -7 on
    // page 603 sends text 32 to platformRequest, and UP/DOWN scroll.
    case 500: 
    case 601: 
    case 602: 
    case 603: 
      if (keyCode == -6)
      {
        if (state == 500) {
          targetState = 10;
        } else {
          targetState = 600;
        }
        previousState = state;
        state = 14;
        keyReleased(0);
        update();
        Screen.repaint();
      }
      else if ((state == 603) && (keyCode == -7))
      {
        try
        {
          // platformRequest returns true when the MIDlet must exit before the platform can handle
          // the request, so the curtain then closes towards quitting.
          if (midlet.platformRequest(texts[32]))
          {
            targetState = 666;
            curtainSpeed = curtainStep;
          }
        }
        catch (Exception requestError) {}
        keyReleased(0);
      }
      else
      {
        switch (gameAction)
        {
        case UP: 
          // UP moves the text down by a line while its top is still above the header band; DOWN
          // uses charIndex, the text bottom that paint computed, to scroll only while text extends
          // below y 320.
          if (cursor < titleFont.lineHeight << 1) {
            cursor += textFont.lineHeight;
          }
          break;
        case DOWN: 
          if (charIndex > 320) {
            cursor -= textFont.lineHeight;
          }
          break;
        case FIRE: 
          break;
        // UP and DOWN are left held so scrolling repeats each frame; other keys are consumed.
        default: 
          keyReleased(0);
          break;
        }
      }
      updateEntities();
      return;
    case 600: 
      if (keyCode == -6)
      {
        targetState = 10;
        previousState = state;
        state = 17;
        keyReleased(0);
      }
      else if (gameAction == FIRE)
      {
        // Items 0..2 open pages 601..603; cursor and charIndex are primed so the new page starts
        // just under the header.
        targetState = (600 + menuIndex + 1);
        previousState = 600;
        cursor = (titleFont.lineHeight << 1);
        charIndex = 320;
        state = 17;
        keyReleased(0);
      }
      else if (gameAction == UP)
      {
        if (menuIndex == 0) {
          menuIndex = 2;
        } else {
          menuIndex -= 1;
        }
        keyReleased(0);
      }
      else if (gameAction == DOWN)
      {
        if (menuIndex == 2) {
          menuIndex = 0;
        } else {
          menuIndex += 1;
        }
        keyReleased(0);
      }
      updateEntities();
      return;
    // Game-end text: once all lines have arrived, FIRE aims them 360 pixels either side of centre,
    // alternating, and moves on to 1001.
    case 1000: 
    {
      int settled = 1;
      for (int i = 0; (i = Screen.findIndex(entities, i, 303)) >= 0; i++) {
        if (entities[i][10] != entities[i][2])
        {
          settled = 0;
          break;
        }
      }
      if (settled != 0)
      {
        if (gameAction == FIRE)
        {
          int offset = 360;
          for (int i = 0; (i = Screen.findIndex(entities, i, 303)) >= 0; i++)
          {
            entities[i][10] = (120 + offset << 10);
            offset = -offset;
          }
          state += 1;
          keyReleased(0);
        }
      }
      else
      {
        keyReleased(0);
      }
      updateEntities();
      return;
    }
    // After the lines leave, goes to name entry when the score beats the lowest table score (or
    // the table is empty); otherwise it resets progress and returns to the menu.
    case 1001: 
    {
      int settled = 1;
      for (int i = 0; (i = Screen.findIndex(entities, i, 303)) >= 0; i++) {
        if (entities[i][10] != entities[i][2])
        {
          settled = 0;
          break;
        }
      }
      if (settled != 0)
      {
        if ((highScores.size() != 0) && (score <= ((Integer)highScores.lastElement()).intValue()))
        {
          targetState = 10;
          menuIndex = -1;
          level = -1;
          score = 0;
        }
        else
        {
          targetState = 399;
        }
        curtainSpeed = curtainStep;
      }
      updateEntities();
      break;
    }
    default: 
      break;
    }
  }
  
  /**
   * Slides scoreBar down from above the screen while bannerTimer runs. Example with a 16-pixel
   * line and duration 72: timer 70 gives offset 2, timer 40 gives 16, timer 5 gives 5, so the bar
   * eases in, holds and eases out.
   */
  private static void drawBallIndicator(Graphics graphics)
  {
    int offset = 0;
    if (bannerTimer > 0)
    {
      int lineHeight = titleFont.lineHeight;
      if (bannerTimer < bannerDuration >> 1)
      {
        offset = Math.min(bannerTimer, lineHeight);
      }
      else
      {
        offset = Math.min(bannerDuration - bannerTimer, lineHeight);
      }
      graphics.drawImage(scoreBar, 0, offset - scoreBar.getHeight(), 20);
    }
    // arrow above the screen while the ball is out of sight
    if ((ballY + ballRadius < 0L) || ((bannerTimer > 0) && (ballY + ballRadius < FixedPoint.fromInt(offset))))
    {
      int x = (int)FixedPoint.round(ballX);
      // The marker drops further the higher the ball is. Example: a ball top 90 pixels above the
      // screen gives 90 / 18 = 5 pixels below the bar.
      int y = Math.abs((int)FixedPoint.round(FixedPoint.divide(ballY + ballRadius, ballDiameter))) + offset;
      drawSprite(graphics, images.length - 4, x, y, 17, 0);
    }
  }
  
  /**
   * Maps each player's animation countdown to one of five frames in that player's five-image block
   * (3–7 or 8–12), and draws a shadow under it first.
   */
  private static void drawPlayers(Graphics graphics)
  {
    for (int i = 0; i < 2; i++)
    {
      int frame;
      switch (playerAnim[i])
      {
      case 0: 
      case 1: 
        frame = 0;
        break;
      case 2: 
      case 3: 
        frame = 1;
        break;
      case 4: 
      case 5: 
        frame = 2;
        break;
      case 6: 
      case 7: 
        frame = 1;
        break;
      case 8: 
        frame = 3;
        break;
      case 9: 
      case 10: 
      case 11: 
      case 12: 
      case 13: 
      case 14: 
      case 15: 
      case 16: 
      case 17: 
      case 18: 
        frame = 4;
        break;
      default: 
        frame = 0;
        break;
      }
      int sprite = frame + 3 + 5 * i;
      
      // The shadow moves right by a quarter and up by an eleventh of the height above the floor.
      // Example: 44 pixels up puts it 11 pixels right and 4 pixels above the floor line.
      drawSprite(graphics, 14, (int)FixedPoint.round(playerX[i] + FixedPoint.divide(screenHeight - groundOffset - playerY[i], fourFixed)), 
        (int)FixedPoint.round(screenHeight - groundOffset - FixedPoint.divide(screenHeight - groundOffset - playerY[i], FixedPoint.fromInt(11L))), 33, 0);
      
      drawSprite(graphics, sprite, (int)FixedPoint.round(playerX[i]), (int)FixedPoint.round(playerY[i]), 33, 0);
    }
  }
  
  private static void drawBall(Graphics graphics)
  {
    // Same shadow projection as drawPlayers, based on the ball's height above the player floor
    // line.
    drawSprite(graphics, 14, (int)FixedPoint.round(ballX + FixedPoint.divide(screenHeight - groundOffset - ballY, fourFixed)), 
      (int)FixedPoint.round(screenHeight - groundOffset - FixedPoint.divide(screenHeight - groundOffset - ballY, FixedPoint.fromInt(11L))), 33, 0);
    
    int sprite = 13;
    if (ballFlash > 0) {
      sprite = 19;
    }
    // A ball at rest waiting to be served gets a red ring whose radius cycles with frameCount
    // between 0 and the sprite width.
    if ((ballVX == 0L) && (ballVY == 0L))
    {
      graphics.setColor(16711680);
      int width = images[sprite].getWidth();
      int radius = frameCount % width;
      graphics.drawArc((int)FixedPoint.round(ballX) - radius, (int)FixedPoint.round(ballY) - radius, radius << 1, radius << 1, 0, 360);
    }
    drawSprite(graphics, sprite, (int)FixedPoint.round(ballX), (int)FixedPoint.round(ballY), 3, 0);
  }
  
  /**
   * Each screen draws its background image, then its entities or directly drawn text; the curtain
   * band is painted over everything last.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 320);
    String text = null;
    switch (state)
    {
    case 10: 
    case 11: 
    case 12: 
    case 13: 
    case 14: 
    case 15: 
      drawSprite(graphics, 1, 0, 0, 20, 0);
      drawEntities(graphics);
      break;
    case 198: 
      if (images[1] != null)
      {
        drawSprite(graphics, 1, 0, 0, 20, 0);
        if (images[0] != null)
        {
          // Progress bar: width = (240 - logo width) × cursor / previousState. cursor counts
          // loaded images, so previousState acts as the expected total.
          int step = (240 - images[0].getWidth() << 10) / previousState;
          graphics.setColor(16776960);
          graphics.fillRect(0, 294, step * cursor >> 10, 10);
          drawSprite(graphics, 0, 238, 318, 40, 0);
        }
        break;
      }
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      break;
    case 200: 
    case 201: 
    case 202: 
    case 210: 
    case 1000: 
    case 1001: 
      drawSprite(graphics, 2, 0, 0, 20, 0);
      drawEntities(graphics);
      drawBall(graphics);
      drawPlayers(graphics);
      drawBallIndicator(graphics);
      break;
    // Pause bar: a blue strip at the bottom with the current item's label (on/off suffixes from
    // texts 12 and 13) and arrows that blink, visible half of every second.
    case 250: 
    {
      graphics.setColor(255);
      layoutY = 0;
      graphics.fillRect(0, 320 - textFont.lineHeight, 240, textFont.lineHeight);
      switch (menuIndex)
      {
      case 0: 
      case 250: 
        text = texts[15];
        break;
      case 1: 
      {
        String label = texts[10];
        if (soundEnabled)
        {
          text = new StringBuffer().append(label).append(texts[12]).toString();
          break;
        }
        text = new StringBuffer().append(label).append(texts[13]).toString();
        break;
      }
      case 2: 
      {
        String label = texts[9];
        if (musicEnabled)
        {
          text = new StringBuffer().append(label).append(texts[12]).toString();
          break;
        }
        text = new StringBuffer().append(label).append(texts[13]).toString();
        break;
      }
      case 3: 
      {
        String label = texts[11];
        if (optionToggle)
        {
          text = new StringBuffer().append(label).append(texts[12]).toString();
          break;
        }
        text = new StringBuffer().append(label).append(texts[13]).toString();
        break;
      }
      case 4: 
        text = texts[19];
        break;
      default: 
        break;
      }
      textFont.drawString(graphics, text, 120, 320 - layoutY, 33);
      if (frameCount % fps < fps >> 1)
      {
        drawSprite(graphics, images.length - 1, 5, 320 - layoutY, 36, 0);
        drawSprite(graphics, images.length - 2, 235, 320 - layoutY, 40, 0);
      }
      break;
    }
    case 251: 
      titleFont.drawLines(graphics, splashLines, 120, titleFont.lineHeight, 1);
      break;
    // Options are drawn directly only once the curtain has stopped, using the same centred
    // label/value layout that states 20 and 21 animate.
    case 300: 
    {
      drawSprite(graphics, 1, 0, 0, 20, 0);
      drawEntities(graphics);
      if (curtainSpeed != 0) {
        break;
      }
      layoutX = 120;
      layoutY = 160 - 4 * titleFont.lineHeight / 2;
      scratchValue = titleFont.stringWidth(texts[18]);
      layoutX -= (scratchValue >> 1) + titleFont.getCharWidth('W') / 2;
      if (winningPoints >= 10) {
        layoutX -= titleFont.getCharWidth('W') / 2;
      }
      titleFont.drawString(graphics, texts[18], layoutX, layoutY, 6);
      titleFont.drawNumber(graphics, winningPoints, layoutX + scratchValue, layoutY, 6);
      
      layoutY += titleFont.lineHeight;
      layoutX = 120;
      String musicLabel = texts[9];
      String musicLine;
      if (musicEnabled) {
        musicLine = new StringBuffer().append(musicLabel).append(texts[12]).toString();
      } else {
        musicLine = new StringBuffer().append(musicLabel).append(texts[13]).toString();
      }
      titleFont.drawString(graphics, musicLine, layoutX, layoutY, 3);
      
      layoutY += titleFont.lineHeight;
      String soundLabel = texts[10];
      String soundLine;
      if (soundEnabled) {
        soundLine = new StringBuffer().append(soundLabel).append(texts[12]).toString();
      } else {
        soundLine = new StringBuffer().append(soundLabel).append(texts[13]).toString();
      }
      titleFont.drawString(graphics, soundLine, layoutX, layoutY, 3);
      // The row arrows blink at frameCount % 10, on for 5 frames out of 10, beside the selected
      // row.
      if (frameCount % 10 < 5)
      {
        layoutY = 160 - 4 * titleFont.lineHeight / 2 + titleFont.lineHeight * menuIndex;
        layoutX = 240 - images[(images.length - 1)].getWidth() - 1;
        scratchValue = images[(images.length - 2)].getWidth() + 1;
        drawSprite(graphics, images.length - 1, layoutX, layoutY, 6, 0);
        drawSprite(graphics, images.length - 2, scratchValue, layoutY, 10, 0);
      }
      break;
    }
    case 399: 
    {
      drawSprite(graphics, 1, 0, 0, 20, 0);
      titleFont.drawString(graphics, texts[29], 120, titleFont.lineHeight, 17);
      
      scratchY = 160;
      // The name is laid out as seven 'W' widths centred on the screen, so the caret for character
      // n sits n widths from the left edge.
      scratchX = 120 - titleFont.stringWidth("WWWWWWW") / 2;
      int length = nameBuffer.length();
      int charWidth = titleFont.getCharWidth('W');
      for (int i = 0; i < length; i++) {
        titleFont.drawChar(graphics, nameBuffer.charAt(i), scratchX + charWidth * i, scratchY, 20);
      }
      drawSprite(graphics, images.length - 3, scratchX + titleFont.getCharWidth('W') * cursor + titleFont.getCharWidth(nameBuffer.charAt(cursor)) / 2, 
        scratchY - titleFont.lineHeight / 2, 3, 0);
      drawSprite(graphics, images.length - 4, scratchX + titleFont.getCharWidth('W') * cursor + titleFont.getCharWidth(nameBuffer.charAt(cursor)) / 2, 
        scratchY + titleFont.lineHeight + titleFont.lineHeight / 2, 3, 0);
      drawSprite(graphics, images.length - 5, 239, 319, 40, 0);
      break;
    }
    case 400: 
    {
      drawSprite(graphics, 1, 0, 0, 20, 0);
      drawEntities(graphics);
      // Row spacing uses the platform default font's metrics while the text itself is drawn with
      // textFont.
      int height = Font.getDefaultFont().getHeight();
      int charWidth = Font.getDefaultFont().charWidth('W');
      for (int i = 0; i < highNames.size(); i++)
      {
        textFont.drawString(graphics, new StringBuffer().append(i + 1).append(" ").append((String)highNames.elementAt(i)).toString(), 
          charWidth, height + height + i * height, 20);
        textFont.drawString(graphics, ((Integer)highScores.elementAt(i)).toString(), 240 - charWidth, 
          height + height + i * height, 24);
      }
      break;
    }
    case 500: 
    case 601: 
    case 602: 
    case 603: 
      drawSprite(graphics, 1, 0, 0, 20, 0);
      drawEntities(graphics);
      // Page text is drawn only after the curtain stops; during the slide states the type-303
      // entities stand in for it.
      if (curtainSpeed != 0) {
        break;
      }
      switch (state)
      {
      case 500: 
        text = texts[(texts.length - 2)];
        break;
      case 601: 
        text = texts[(texts.length - 5)];
        break;
      case 602: 
        text = texts[(texts.length - 6)];
        break;
      case 603: 
        text = texts[(texts.length - 1)];
        break;
      default: 
        break;
      }
      // The clip keeps scrolled text out of the title band at the top.
      graphics.setClip(0, titleFont.lineHeight << 1, 240, 320 - (titleFont.lineHeight << 1));
      if (wrappedSource != text)
      {
        wrappedSource = text;
        wrappedLines = textFont.wrapText(text, getWidth());
      }
      textFont.drawLines(graphics, wrappedLines, 120, cursor, 17);
      // charIndex receives the text's bottom y, which update uses to allow scrolling down.
      charIndex = cursor + textFont.textHeight(wrappedLines);
      graphics.setClip(0, 0, 240, 320);
      // Page 603 also shows blinking text 31 in the bottom corner and moves the scroll arrows left
      // of it.
      if (state == 603)
      {
        if (frameCount % 4 < 2) {
          textFont.drawString(graphics, texts[31], 238, 318, 40);
        }
        int linkWidth = textFont.stringWidth(texts[31]);
        if (cursor < titleFont.lineHeight << 1) {
          drawSprite(graphics, images.length - 3, 240 - linkWidth, 318 - images[(images.length - 3)].getHeight(), 40, 0);
        }
        if (charIndex > 320) {
          drawSprite(graphics, images.length - 4, 240 - linkWidth, 318, 40, 0);
        }
        break;
      }
      if (cursor < titleFont.lineHeight << 1) {
        drawSprite(graphics, images.length - 3, 238, 318 - images[(images.length - 3)].getHeight(), 40, 0);
      }
      if (charIndex > 320) {
        drawSprite(graphics, images.length - 4, 238, 318, 40, 0);
      }
      break;
    case 600: 
    {
      drawSprite(graphics, 1, 0, 0, 20, 0);
      drawEntities(graphics);
      layoutY = 160 - 3 * titleFont.lineHeight / 2;
      String first = texts[6];
      titleFont.drawString(graphics, first, 120, layoutY, 3);
      layoutY += titleFont.lineHeight;
      String second = texts[7];
      titleFont.drawString(graphics, second, 120, layoutY, 3);
      layoutY += titleFont.lineHeight;
      String third = texts[8];
      titleFont.drawString(graphics, third, 120, layoutY, 3);
      if (frameCount % 10 < 5)
      {
        layoutY = 160 - 3 * titleFont.lineHeight / 2 + titleFont.lineHeight * menuIndex;
        layoutX = 240 - images[(images.length - 1)].getWidth() - 1;
        scratchValue = images[(images.length - 2)].getWidth() + 1;
        drawSprite(graphics, images.length - 1, layoutX, layoutY, 6, 0);
        drawSprite(graphics, images.length - 2, scratchValue, layoutY, 10, 0);
      }
      break;
    }
    default: 
      break;
    }
    // The band covers 2 × curtainHeight pixels around y 160, with 2-pixel strips and 1-pixel lines
    // just outside its edges.
    if ((curtainSpeed != 0) && (state != 198))
    {
      graphics.setColor(0);
      graphics.fillRect(0, 160 - curtainHeight, 240, curtainHeight * 2);
      graphics.fillRect(0, 160 - curtainHeight - 4, 240, 2);
      graphics.fillRect(0, 160 + curtainHeight + 2, 240, 2);
      graphics.drawLine(0, 160 - curtainHeight - 6, 240, 160 - curtainHeight - 6);
      graphics.drawLine(0, 160 + curtainHeight + 6, 240, 160 + curtainHeight + 6);
    }
  }
  
  /**
   * Per-frame motion for every row in use, chosen by type. Positions are in 1024ths of a pixel (x
   * >> 10 is the pixel), so most "ease" rules move a fraction of the remaining gap with a minimum
   * step, then snap.
   */
  private static void updateEntities()
  {
    for (int j = 0; j < entities.length; j++)
    {
      int[] row;
      if ((row = entities[j])[0] > -1) {
        switch (row[6])
        {
        // Cloud: drifts by data slot 8; once fully off the far side it respawns just off the entry
        // side with a new speed of 0.25–1.25 pixels per frame and a new height of 0–80 pixels.
        case 201: 
          row[2] += row[8];
          row[11] = 0;
          if (row[8] > 0)
          {
            if (row[2] > 245760) {
              row[11] = 1;
            }
          }
          else if (row[2] < 0) {
            row[11] = 1;
          }
          if (row[11] != 0)
          {
            if (cloudDirection == 1)
            {
              row[2] = (-(images[row[1]].getWidth() << 10) - Screen.nextBelow(15360));
              row[4] = 6;
            }
            else
            {
              row[2] = (245760 + (images[row[1]].getWidth() << 10) + Screen.nextBelow(15360));
              row[4] = 10;
            }
            row[8] = ((256 + Screen.nextBelow(1024)) * cloudDirection);
            row[3] = (80 - Screen.nextBelow(80) << 10);
          }
          break;
        // Banner letter: moves left by data slot 8, falls with gravity kept in the anchor slot,
        // and on passing its baseline (slot 10) rebounds with slot 7's speed, so the letters keep
        // hopping; it is removed once x goes below zero.
        case 202: 
          row[2] += row[8];
          row[3] += row[9];
          row[9] += row[4];
          if (row[3] > row[10])
          {
            row[3] = row[10];
            row[9] = row[7];
          }
          if (row[2] < 0) {
            Screen.resetRow(row);
          }
          break;
        // Flag plane: alternates images 17 and 18 every other frame and moves the ripple offset
        // (slot 11) along the flag, wrapping it near the image width. It sways by slot 5, which is
        // randomised, clamped to ±512 and reversed at the sway limit. Passing x slot 7 removes the
        // row and decrements planeCount.
        case 203: 
          row[2] += row[8];
          if ((frameCount & 0x1) == 1) {
            if (row[1] == 17) {
              row[1] = 18;
            } else {
              row[1] = 17;
            }
          }
          row[11] -= row[8];
          if (row[11] + (row[8] << 2) > images[row[9]].getWidth() << 10) {
            row[11] = 0;
          }
          row[4] += row[5];
          if (Math.abs(row[4]) > row[10] << 6)
          {
            row[5] += -Math.abs(row[5] >> 1) + Screen.nextBelow(Math.abs(row[5]));
            if (row[5] < 0) {
              row[5] = Math.max(row[5], -512);
            } else {
              row[5] = Math.min(row[5], 512);
            }
            row[5] = (-row[5]);
          }
          if (row[2] < row[7])
          {
            Screen.resetRow(row);
            planeCount -= 1;
          }
          break;
        // Plane towing a banner: it stays only while its linked letter (index in slot 7) is still
        // a type-202 row on screen and the plane itself is no more than 50 pixels off the left
        // edge.
        case 204: 
          row[2] += row[8];
          if ((frameCount & 0x1) == 1) {
            if (row[1] == 17) {
              row[1] = 18;
            } else {
              row[1] = 17;
            }
          }
          if ((entities[row[7]][6] == 202) && (entities[row[7]][2] >= 0) && (row[2] >= -51200)) {
            break;
          }
          Screen.resetRow(row);
          break;
        // Dropping letter: falls with speed slot 9 and gravity slot 10 onto floor slot 11,
        // rebounds at a quarter of its speed, and now and then gets an extra upward kick when
        // Screen.nextBelow(1024) < 128. It is removed once it is more than 320 pixels below slot
        // 8.
        case 300: 
          row[3] += row[9];
          if (row[3] >= row[11])
          {
            row[3] = row[11];
            row[9] = (-row[9] >> 2);
            if (Screen.nextBelow(1024) < 128) {
              row[9] -= Screen.nextBelow(16384);
            }
          }
          row[9] += row[10];
          if (row[3] - row[8] > 327680) {
            Screen.resetRow(row);
          }
          break;
        case 301: 
        case 302: 
          // With no kick, the arrow eases a quarter of the gap towards x slot 10, at least 1 pixel
          // a frame.
          if (row[8] == 0)
          {
            if (row[10] > row[2])
            {
              row[2] += Math.max(row[10] - row[2] >> 2, 1024);
              break;
            }
            if (row[10] + 1024 < row[2])
            {
              row[2] -= Math.max(row[2] - row[10] >> 2, 1024);
              break;
            }
            row[2] = row[10];
            break;
          }
          // A kick (set by showMessage) halves every frame and stops below 1 pixel. Example: 24 +
          // 12 + 6 + 3 + 1.5 = 46.5 pixels moved before easing back.
          row[2] += row[8];
          row[8] >>= 1;
          if (Math.abs(row[8]) < 1024) {
            row[8] = 0;
          }
          break;
        // Sliding text rows ease a third of the gap towards x slot 10, at least 2 pixels a frame,
        // and snap when within 2 pixels, so state 15's exact-equality test eventually passes.
        case 303: 
        case 304: 
        case 305: 
        case 310: 
          if (row[10] - 2048 > row[2])
          {
            row[2] += Math.max((row[10] - row[2]) / 3, 2048);
            break;
          }
          if (row[10] + 2048 < row[2])
          {
            row[2] -= Math.max((row[2] - row[10]) / 3, 2048);
            break;
          }
          row[2] = row[10];
          break;
        // Buttons: first ease x to slot 8 and the floor (slot 11) to target y slot 7 by a quarter
        // of the gap, at least half a pixel, with y following the floor; once both arrive they
        // settle with the same bounce as dropping letters.
        case 308: 
        case 309: 
        case 311: 
          if ((row[2] == row[8]) && (row[11] == row[7]))
          {
            row[3] += row[9];
            if (row[3] >= row[11])
            {
              row[3] = row[11];
              row[9] = (-row[9] >> 2);
              if (Screen.nextBelow(1024) < 128) {
                row[9] -= Screen.nextBelow(16384);
              }
            }
            row[9] += row[10];
            break;
          }
          if (row[8] - 512 > row[2]) {
            row[2] += Math.max(row[8] - row[2] >> 2, 512);
          } else if (row[8] + 512 < row[2]) {
            row[2] -= Math.max(row[2] - row[8] >> 2, 512);
          } else {
            row[2] = row[8];
          }
          if (row[7] - 512 > row[11]) {
            row[11] += Math.max(row[7] - row[11] >> 2, 512);
          } else if (row[7] + 512 < row[11]) {
            row[11] -= Math.max(row[11] - row[7] >> 2, 512);
          } else {
            row[11] = row[7];
          }
          row[3] = row[11];
          break;
        // Round-title letters: each bounce keeps half the speed and moves the floor 106 pixels
        // lower, so after a few bounces the letters fall off the screen and are removed.
        case 312: 
          row[3] += row[9];
          if (row[3] >= row[11])
          {
            row[3] = row[11];
            row[9] = (-row[9] >> 1);
            row[11] += 108544;
          }
          row[9] += row[10];
          if (row[3] - row[8] > 327680) {
            Screen.resetRow(row);
          }
          break;
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * Preloads every slot with a default set; the court and player slots are replaced per round by
   * randomizeSprites. titleFont must already be loaded because it sets the scoreBar height.
   */
  private static void loadImages()
  {
    System.out.println("0");
    Screen.clearAll(entities);
    System.out.println("1");
    loadImage(images, 0, "papla");
    System.out.println("2");
    loadImage(images, 1, "mback");
    System.out.println("3");
    loadImage(images, 2, "bg0");
    System.out.println("4");
    loadImage(images, 3, "b00");
    loadImage(images, 4, "b01");
    loadImage(images, 5, "b02");
    loadImage(images, 6, "b03");
    loadImage(images, 7, "b04");
    System.out.println("5");
    loadImage(images, 8, "b10");
    loadImage(images, 9, "b11");
    loadImage(images, 10, "b12");
    loadImage(images, 11, "b13");
    loadImage(images, 12, "b14");
    System.out.println("6");
    loadImage(images, 13, "ball");
    System.out.println("7");
    loadImage(images, 14, "sh");
    loadImage(images, 15, "c0");
    loadImage(images, 16, "c1");
    System.out.println("8");
    loadImage(images, 17, "fl0");
    loadImage(images, 18, "fl1");
    System.out.println("9");
    loadImage(images, 19, "ball1");
    System.out.println("10");
    // The six interface images are stored from the end of the array so other code can reach them
    // as images.length - n.
    loadImage(images, images.length - 1, "la");
    loadImage(images, images.length - 2, "ra");
    loadImage(images, images.length - 3, "ua");
    loadImage(images, images.length - 4, "da");
    loadImage(images, images.length - 5, "ok");
    loadImage(images, images.length - 6, "back");
    System.out.println("11");
    scoreBar = Image.createImage(240, titleFont.lineHeight);
    scoreBarGraphics = scoreBar.getGraphics();
  }
  
  /**
   * Chooses a court background and two player skins. Skins 0 and 2 fill slots 3–7, and 1 and 3
   * fill slots 8–12. The second pick repeats until its parity differs from the first, so both slot
   * blocks get a skin.
   */
  private static void randomizeSprites()
  {
    Util.initRandom();
    
    int background = Util.randomRange(0, 2);
    System.out.println(new StringBuffer().append("Random BACKGROUND: ").append(background).toString());
    loadImage(images, 2, new StringBuffer().append("bg").append(background).toString());
    
    int first = Util.randomRange(0, 3);
    System.out.println(new StringBuffer().append("Random PLAYER 1: ").append(first).toString());
    if (first == 0)
    {
      loadImage(images, 3, "b00");
      loadImage(images, 4, "b01");
      loadImage(images, 5, "b02");
      loadImage(images, 6, "b03");
      loadImage(images, 7, "b04");
    }
    else if (first == 1)
    {
      loadImage(images, 8, "b10");
      loadImage(images, 9, "b11");
      loadImage(images, 10, "b12");
      loadImage(images, 11, "b13");
      loadImage(images, 12, "b14");
    }
    else if (first == 2)
    {
      loadImage(images, 3, "b05");
      loadImage(images, 4, "b06");
      loadImage(images, 5, "b07");
      loadImage(images, 6, "b08");
      loadImage(images, 7, "b09");
    }
    else if (first == 3)
    {
      loadImage(images, 8, "b15");
      loadImage(images, 9, "b16");
      loadImage(images, 10, "b17");
      loadImage(images, 11, "b18");
      loadImage(images, 12, "b19");
    }
    int searching = 1;
    while (searching != 0)
    {
      int second;
      if (((second = Util.randomRange(0, 3)) & 1) != (first & 1))
      {
        searching = 0;
        
        System.out.println(new StringBuffer().append("Random PLAYER 2: ").append(second).toString());
        if (second == 0)
        {
          loadImage(images, 3, "b00");
          loadImage(images, 4, "b01");
          loadImage(images, 5, "b02");
          loadImage(images, 6, "b03");
          loadImage(images, 7, "b04");
        }
        else if (second == 1)
        {
          loadImage(images, 8, "b10");
          loadImage(images, 9, "b11");
          loadImage(images, 10, "b12");
          loadImage(images, 11, "b13");
          loadImage(images, 12, "b14");
        }
        else if (second == 2)
        {
          loadImage(images, 3, "b05");
          loadImage(images, 4, "b06");
          loadImage(images, 5, "b07");
          loadImage(images, 6, "b08");
          loadImage(images, 7, "b09");
        }
        else if (second == 3)
        {
          loadImage(images, 8, "b15");
          loadImage(images, 9, "b16");
          loadImage(images, 10, "b17");
          loadImage(images, 11, "b18");
          loadImage(images, 12, "b19");
        }
      }
    }
  }
  
  /**
   * Clears the slot before loading so the old image can be collected first; a failure leaves the
   * slot null and is only printed. Each success bumps cursor, which feeds the loading bar.
   */
  private static void loadImage(Image[] target, int index, String name)
  {
    try
    {
      target[index] = null;
      target[index] = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
      cursor += 1;
    }
    catch (Exception exception)
    {
      System.out.println(new StringBuffer().append("ERROR > loading Image /").append(name).append(".png").toString());
    }
  }
  
  /**
   * Same as loadImage, but builds the image from a byte array, such as the recoloured menu
   * background.
   */
  private static void loadImageBytes(Image[] target, int index, byte[] data, int offset, int length)
  {
    try
    {
      target[index] = null;
      target[index] = Image.createImage(data, offset, length);
      cursor += 1;
    }
    catch (Exception exception)
    {
      System.out.println("ERROR > loading Image from byte array");
    }
  }
  
  /**
   * Sprite rows are drawn directly; kind-0 rows are drawn by type: boxed banner letters, flag
   * planes and tow lines, falling characters, sliding text substrings and high-score names or
   * numbers.
   */
  private static void drawEntities(Graphics graphics)
  {
    int charWidth = titleFont.getCharWidth('W');
    int lineHeight = titleFont.lineHeight;
    int halfChar = charWidth >> 1;
    for (int j = 0; j < entities.length; j++)
    {
      int[] row;
      if ((row = entities[j])[0] > 0)
      {
        int x = row[2] >> 10;
        int y = row[3] >> 10;
        try
        {
          drawSprite(graphics, row[1], x, y, row[4], row[5]);
        }
        catch (Exception exception)
        {
          exception.printStackTrace();
        }
      }
      else if (row[0] == 0)
      {
        switch (row[6])
        {
        // Banner letter: a white box one 'W' wide and one line high, with black top and bottom
        // lines; slot 5 marks the last letter, which also gets a right edge.
        case 202: 
        {
          int x = row[2] >> 10;
          int y = row[3] >> 10;
          graphics.setColor(16777215);
          graphics.fillRect(x - halfChar, y - lineHeight, charWidth, lineHeight);
          titleFont.drawChar(graphics, (char)row[11], x, y, 33);
          graphics.setColor(0);
          graphics.drawLine(x - halfChar, y - lineHeight, x + halfChar, y - lineHeight);
          graphics.drawLine(x - halfChar, y, x + halfChar, y);
          if (row[5] > 0) {
            graphics.drawLine(x + halfChar, y - lineHeight, x + halfChar, y);
          }
          break;
        }
        case 203: 
        {
          int x = row[2] >> 10;
          int y = row[3] >> 10;
          int offsetX = row[10] << 1;
          int height = images[row[9]].getHeight();
          int width = images[row[9]].getWidth();
          int flagY = y + (row[4] >> 10) + (height >> 2);
          // The flag is drawn in three clipped strips, the middle one a quarter of its width
          // placed 1 pixel higher at the ripple offset, which gives a moving ripple.
          graphics.setClip(x + offsetX, flagY, row[11] >> 10, height);
          drawSprite(graphics, row[9], x + offsetX, flagY, 20, 0);
          graphics.setClip(x + offsetX + (row[11] >> 10), flagY - 1, width >> 2, height);
          drawSprite(graphics, row[9], x + offsetX, flagY - 1, 20, 0);
          graphics.setClip(x + offsetX + (row[11] >> 10) + (width >> 2), flagY, 
            width - (row[11] >> 10) + (width >> 2), height);
          drawSprite(graphics, row[9], x + offsetX, flagY, 20, 0);
          graphics.setClip(0, 0, 240, 320);
          graphics.setColor(0);
          graphics.drawLine(x, y, x + offsetX, flagY);
          graphics.drawLine(x, y, x + offsetX, flagY + height);
          graphics.drawLine(x + offsetX, flagY - (height >> 2), x + offsetX, flagY + height + (height >> 2));
          drawSprite(graphics, row[1], x, y, 3, 0);
          break;
        }
        case 204: 
          if (entities[row[7]][6] == 202)
          {
            int x = row[2] >> 10;
            int y = row[3] >> 10;
            graphics.setColor(0);
            int letterX = (entities[row[7]][2] >> 10) - (titleFont.getCharWidth('W') >> 1);
            int letterY = entities[row[7]][3] >> 10;
            graphics.drawLine(letterX, letterY - lineHeight, letterX, letterY);
            // Two tow lines join the plane to the top and bottom of its linked letter's left edge.
            graphics.drawLine(x, y, letterX, letterY - lineHeight);
            graphics.drawLine(x, y, letterX, letterY);
            drawSprite(graphics, row[1], x, y, row[4], row[5]);
          }
          break;
        case 300: 
        case 312: 
        {
          int x = row[2] >> 10;
          int y = row[3] >> 10;
          if (row[5] == 0)
          {
            titleFont.drawChar(graphics, (char)row[7], x, y, 33);
            break;
          }
          titleFont.drawChar(graphics, (char)row[7], x, y, 33);
          break;
        }
        case 303: 
        {
          int x = row[2] >> 10;
          int y = row[3] >> 10;
          int anchor;
          // Subtracting 16 (TOP) or 32 (BOTTOM) leaves the horizontal anchor part: 1 centred, 4
          // left, 8 right. The row is skipped when its width (slot 9) puts it fully off screen.
          if ((anchor = row[4]) < 32) {
            anchor -= 16;
          } else {
            anchor -= 32;
          }
          int visible = 1;
          switch (anchor)
          {
          case 1: 
            if (x < 120 ? x + (row[9] >> 1) < 0 : x - (row[9] >> 1) > 240) {
              visible = 0;
            }
            break;
          case 4: 
            if ((x <= 240) && (x + row[9] >= 0)) {
              break;
            }
            visible = 0;
            break;
          case 8: 
            if ((x - row[9] <= 240) && (x >= 0)) {
              break;
            }
            visible = 0;
            break;
          default: 
            break;
          }
          if (visible != 0) {
            // Draws only characters slot 7 to slot 7 + slot 8 of the text, which is how one string
            // is shown as several sliding lines.
            textFont.drawString(graphics, texts[row[11]], row[7], row[7] + row[8], x, y, row[4]);
          }
          break;
        }
        case 304: 
        {
          int x = row[2] >> 10;
          int y = row[3] >> 10;
          int anchor;
          if ((anchor = row[4]) < 32) {
            anchor -= 16;
          } else {
            anchor -= 32;
          }
          int visible = 1;
          switch (anchor)
          {
          case 1: 
            if (x < 120 ? x + (row[9] >> 1) < 0 : x - (row[9] >> 1) > 240) {
              visible = 0;
            }
            break;
          case 4: 
            if ((x <= 240) && (x + row[9] >= 0)) {
              break;
            }
            visible = 0;
            break;
          case 8: 
            if ((x - row[9] <= 240) && (x >= 0)) {
              break;
            }
            visible = 0;
            break;
          default: 
            break;
          }
          if (visible != 0) {
            titleFont.drawString(graphics, texts[row[11]], row[7], row[7] + row[8], x, y, row[4]);
          }
          break;
        }
        case 305: 
        {
          int x = row[2] >> 10;
          int y = row[3] >> 10;
          if (row[5] == 0)
          {
            textFont.drawString(graphics, (String)highNames.elementAt(row[11]), row[7], row[7] + row[8], x, y, row[4]);
            break;
          }
          // Number rows show slot 11 through the title font, and name rows show the table name at
          // index slot 11.
          titleFont.drawNumber(graphics, row[11], x, y, row[4]);
          break;
        }
        case 310: 
        {
          int x = row[2] >> 10;
          int y = row[3] >> 10;
          if (row[5] == 0)
          {
            textFont.drawString(graphics, (String)highNames.elementAt(row[11]), row[7], row[7] + row[8], x, y, row[4]);
            break;
          }
          textFont.drawNumber(graphics, row[11], x, y, row[4]);
          break;
        }
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * Transform 0 uses plain drawImage; any other value draws the whole image through drawRegion
   * with that transform.
   */
  private static void drawSprite(Graphics graphics, int index, int x, int y, int anchor, int transform)
  {
    Image image = images[index];
    if (transform == 0)
    {
      graphics.drawImage(image, x, y, anchor);
      return;
    }
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 
      transform, x, y, anchor);
  }
  
  /**
   * Nulls texts 16 and 17 after splitting them, so phrases must be read from winPhrases and
   * losePhrases from then on.
   */
  private static void loadPhrases(String[] lines, int width)
  {
    splashLines = textFont.wrapText(splashText, width);
    winPhrases = Screen.split(lines[16], ",");
    lines[16] = null;
    losePhrases = Screen.split(lines[17], ",");
    lines[17] = null;
  }
  
  /**
   * Sleeps for whatever is left of the frame budget, but never less than 7 ms. Example: a 30 ms
   * frame sleeps 20 ms, while a 60 ms frame still sleeps 7 ms.
   */
  private static void throttleFrame(Thread current, long frameStart)
  {
    int delay = Math.max((int)(frameDelay - (System.currentTimeMillis() - frameStart)), 7);
    try
    {
      Thread.sleep(delay);
    }
    catch (Exception exception)
    {
      System.out.println("Main Loop sleep interrupted :(\n");
    }
  }
  
  /**
   * Requires both arrow entities to exist (layoutMenu adds them), because the lookups are used
   * without a check. direction 2 or 5, the LEFT and RIGHT game actions, kicks the matching arrow
   * outward.
   */
  private static void showMessage(int item, int direction, boolean dropLetters)
  {
    int index = 0;
    // Old label letters get a floor at 640 pixels so they fall off while the new ones drop in.
    if (dropLetters) {
      while ((index = Screen.findIndex(entities, index, 300)) >= 0) {
        entities[(index++)][11] = 655360;
      }
    }
    String text = null;
    switch (item)
    {
    case -2: 
      text = texts[39];
      break;
    case -1: 
      text = texts[25];
      break;
    case 0: 
      text = texts[0];
      break;
    case 1: 
      text = texts[1];
      break;
    case 2: 
      text = texts[2];
      break;
    case 3: 
      text = texts[3];
      break;
    case 4: 
      text = texts[4];
      break;
    case 5: 
      text = texts[5];
      break;
    default: 
      break;
    }
    if (text != null)
    {
      int length = text.length();
      // The label width assumes every character is as wide as 'W', matching how the letters are
      // spaced.
      int textWidth = titleFont.getCharWidth('W') * length;
      int charStep = titleFont.getCharWidth('W') << 10;
      int floorY = 320 - titleFont.lineHeight << 10;
      if (dropLetters)
      {
        int i = 0;
        int x = (120 - textWidth / 2 << 10) + (charStep >> 1);
        while (i < length)
        {
          Screen.addEntry(entities, 0, 0, x, 0, 0, 0, 300, text.charAt(i), 0, 6553, 3276, floorY, false);
          i++;
          x += charStep;
        }
      }
      // Arrows sit one character width apart beyond the label's centred span. Example: 8
      // characters 10 wide give span 90, so the arrows aim at 75 and 165.
      int span = textWidth + (charStep >> 10);
      int leftArrow = Screen.findIndex(entities, 0, 301);
      entities[leftArrow][10] = (120 - span / 2 << 10);
      if (direction == 2) {
        entities[leftArrow][8] = -24576;
      }
      int rightArrow = Screen.findIndex(entities, 0, 302);
      entities[rightArrow][10] = (120 + span / 2 << 10);
      if (direction == 5) {
        entities[rightArrow][8] = 24576;
      }
    }
  }
  
  /**
   * Builds the main-menu furniture for item: fresh arrows entering from off-screen, the label
   * (letters dropped only if none are present), the OK button raised, and the back button kept
   * below y 320 so it stays hidden.
   */
  private static void layoutMenu(int item)
  {
    System.out.println("0r");
    int left = 0;
    // Old arrows are freed first so there is only one of each when showMessage looks them up.
    while ((left = Screen.findIndex(entities, left, 301)) >= 0) {
      Screen.resetRow(entities[left++]);
    }
    int right = 0;
    while ((right = Screen.findIndex(entities, right, 302)) >= 0) {
      Screen.resetRow(entities[right++]);
    }
    System.out.println("1f");
    int arrowY = 320 - titleFont.lineHeight * 2 << 10;
    Screen.addEntry(entities, 1, images.length - 2, 491520, arrowY, 6, 0, 302, 0, 0, 0, 0, 0, false);
    Screen.addEntry(entities, 1, images.length - 1, -245760, arrowY, 10, 0, 301, 0, 0, 0, 0, 0, false);
    if (Screen.findIndex(entities, 0, 300) < 0) {
      showMessage(item, 0, true);
    } else {
      showMessage(item, 0, false);
    }
    System.out.println("3f");
    int okButton = Screen.findIndex(entities, 0, 308);
    System.out.println("33f");
    if (okButton < 0)
    {
      System.out.println("344f");
      int width = images[(images.length - 5)].getWidth();
      int height = images[(images.length - 5)].getHeight();
      System.out.println("345f");
      Screen.addEntry(entities, 1, images.length - 5, 240 - width / 2 - 1 << 10, 
        491520, 3, 0, 308, 320 - height / 2 - 1 << 10, 240 - width / 2 - 1 << 10, 
        0, 3276, 491520, false);
      System.out.println("34f");
    }
    else
    {
      entities[okButton][7] = (320 - images[entities[okButton][1]].getHeight() - 1 << 10);
    }
    System.out.println("5f");
    int backButton;
    if ((backButton = Screen.findIndex(entities, 0, 309)) < 0)
    {
      int width = images[(images.length - 6)].getWidth();
      Screen.addEntry(entities, 1, images.length - 6, width / 2 + 1 << 10, 491520, 3, 0, 309, 
        491520, width / 2 + 1 << 10, 0, 3276, 491520, false);
    }
    else
    {
      entities[backButton][7] = 368640;
    }
    System.out.println("6f");
  }
  
  /**
   * Precision is set before any conversion below, so every constant shares the same FixedPoint
   * scale. Distances are pixels and speeds are per physics sub-step.
   */
  private static void initConstants()
  {
    FixedPoint.setPrecision(22);
    ballRadius = FixedPoint.fromInt(9L);
    playerHeight = FixedPoint.fromInt(101L);
    netWidth = FixedPoint.fromInt(4L);
    playerWidth = FixedPoint.fromInt(30L);
    reach = FixedPoint.fromInt(50L);
    gravity = FixedPoint.parse("0.0006");
    jumpGravity = FixedPoint.parse("0.002");
    bodyBounce = FixedPoint.parse("0.06");
    handBounce = FixedPoint.parse("0.06");
    hitPower = FixedPoint.parse("1.4");
    jumpSpeed = FixedPoint.parse("2.0");
    // Example: 240 / 370 ≈ 0.65 pixels per sub-step, about 5.2 pixels per frame at 8 sub-steps, so
    // crossing the court takes about 46 frames.
    playerSpeed = FixedPoint.divide(FixedPoint.fromInt(240L), FixedPoint.fromInt(370L));
    floorBounce = FixedPoint.parse("-0.34");
    predictSteps = 10;
    restSpeed = FixedPoint.parse("0.2");
    fourFixed = FixedPoint.fromInt(4L);
    netBounce = FixedPoint.parse("0.04");
    minDrift = FixedPoint.parse("0.0001");
    half = FixedPoint.parse("0.5");
    oneFixed = FixedPoint.fromInt(1L);
    fallStart = FixedPoint.parse("0.01");
    predictGravity = FixedPoint.multiply(gravity, FixedPoint.fromInt(4L));
    minusOne = FixedPoint.fromInt(-1L);
    screenWidth = FixedPoint.fromInt(240L);
    screenHeight = FixedPoint.fromInt(320L);
    quarterWidth = FixedPoint.divide(screenWidth, fourFixed);
    centerX = FixedPoint.fromInt(120L);
    twelfthWidth = FixedPoint.divide(screenWidth, FixedPoint.fromInt(12L));
    twentyFourthWidth = FixedPoint.divide(screenWidth, FixedPoint.fromInt(24L));
    sixteenthWidth = FixedPoint.divide(screenWidth, FixedPoint.fromInt(16L));
    tenthWidth = FixedPoint.divide(screenWidth, FixedPoint.fromInt(10L));
    ballDiameter = FixedPoint.multiply(ballRadius, FixedPoint.fromInt(2L));
    halfRadius = FixedPoint.divide(ballRadius, FixedPoint.fromInt(2L));
    netHalf = FixedPoint.divide(netWidth, FixedPoint.fromInt(2L));
    // groundOffset (101 / 3 ≈ 33.7) lifts the floor: players stand at about y 286.3 and the ball
    // rests at about 277.3.
    groundOffset = FixedPoint.divide(playerHeight, FixedPoint.fromInt(3L));
    halfPlayerWidth = FixedPoint.divide(playerWidth, FixedPoint.fromInt(2L));
    quarterRadius = FixedPoint.divide(ballRadius, fourFixed);
    // With a 101-pixel height the net top is at y 219, which the ball and prediction code test as
    // the net height.
    netTop = screenHeight - playerHeight;
  }
  
  /**
   * Creates the per-player arrays and the constants; playerY starts at zero, and movePlayers lets
   * players fall to the floor line.
   */
  private void initArrays()
  {
    initConstants();
    playerAnim = new int[2];
    lastHitter = 1;
    touchCount = new int[2];
    wasTouching = new int[2];
    points = new int[2];
    server = 1;
    moveLeft = new boolean[2];
    moveRight = new boolean[2];
    jump = new boolean[2];
    ballGrounded = false;
    faultFlag = false;
    playerX = new long[2];
    playerY = new long[2];
    playerFall = new long[2];
    playerJump = new long[2];
    aiTarget = 0L;
  }
  
  // computer player: predicts where the ball lands and steers player 0 there
  private static void simulateBall()
  {
    // Predicts the ball in coarse steps (velocity × 4, gravity applied predictSteps times) until
    // it drops below the net top. On the way it checks for a jump window near the net; afterwards
    // it turns the predicted landing x, adjusted by aiOffset, into left/right/jump flags for
    // player 0.
    int shouldJump = 0;
    int steps = 0;
    long predictY = ballY;
    long predictX = ballX;
    long predictVX = FixedPoint.multiply(ballVX, fourFixed);
    long predictVY = FixedPoint.multiply(ballVY, fourFixed);
    long predictFall = ballGravity;
    // Prediction runs only while the ball is in flight (ballGravity nonzero) and stops once it
    // drops below the net top.
    while (((predictY < netTop ? 1 : 0) & (ballGravity != 0L ? 1 : 0)) != 0)
    {
      steps++;
      predictX += predictVX;
      predictY += predictVY;
      if (((predictVX != 0L ? 1 : 0) | (predictVY != 0L ? 1 : 0)) != 0) {
        for (int j = 0; j < predictSteps; j++)
        {
          predictFall += predictGravity;
          predictVY += predictFall;
        }
      }
      // Side walls reflect the prediction just as updateBall reflects the real ball.
      if (predictX <= ballRadius)
      {
        predictX = ballRadius;
        predictVX = FixedPoint.multiply(predictVX, minusOne);
      }
      if (predictX >= screenWidth - ballRadius)
      {
        predictX = screenWidth - ballRadius;
        predictVX = FixedPoint.multiply(predictVX, minusOne);
      }
      // Jump window: a ball falling, or currently on the left half, predicted between x 70 and 111
      // and y 201 to 228, moving left, within 9 steps.
      if ((((ballVY > 0L ? 1 : 0) | (ballX < centerX ? 1 : 0)) != 0)
        && (((predictX > quarterWidth + twentyFourthWidth ? 1 : 0) & (predictX < centerX - ballRadius ? 1 : 0)) != 0)
        && (((predictY < netTop + ballRadius ? 1 : 0) & (predictY > netTop - ballDiameter ? 1 : 0)) != 0)
        && (((predictVX < 0L ? 1 : 0) & (steps < 9 ? 1 : 0)) != 0)) {
        // While already jumping, the computer only records where to meet the ball; otherwise it
        // jumps when the random draw is below aiAccuracy.
        if (jump[0]) {
          aiTarget = predictX;
        } else if (Screen.nextBelow(1024) < aiAccuracy) {
          shouldJump = 1;
        }
      }
      if (predictY > netTop)
      {
        if (((predictX - ballRadius <= centerX + netHalf ? 1 : 0) & (predictX - ballRadius >= centerX - netHalf ? 1 : 0)) != 0)
        {
          predictX = centerX + netHalf + ballRadius;
          predictVX = FixedPoint.multiply(predictVX, minusOne);
        }
        if (((predictX + ballRadius >= centerX - netHalf ? 1 : 0) & (predictX + ballRadius <= centerX + netHalf ? 1 : 0)) != 0)
        {
          predictX = centerX - netHalf - ballRadius;
          predictVX = FixedPoint.multiply(predictVX, minusOne);
        }
      }
    }
    // The remembered landing x is used when the computer is in the air and the ball is to its
    // right.
    if ((aiTarget > quarterWidth + twentyFourthWidth) && (((playerJump[0] != 0L ? 1 : 0) & (ballX > playerX[0] ? 1 : 0)) != 0)) {
      predictX = aiTarget;
    }
    // An unchanged x means no prediction ran (ball at rest or just bounced), so the computer goes
    // to its home spot at x 80, as it does when the ball will land on the far side.
    if (predictX == ballX) {
      predictX = quarterWidth + twelfthWidth;
    }
    if (predictX > centerX + netHalf) {
      predictX = quarterWidth + twelfthWidth;
    }
    // Landing near the net (past x 88) puts the computer about 2.25 pixels right of the ball;
    // landing behind x 60 puts it 3.25 pixels to the left.
    if (predictX > centerX - netHalf - playerWidth) {
      aiOffset = (-quarterRadius);
    }
    if (predictX < quarterWidth) {
      aiOffset = (quarterRadius + oneFixed);
    }
    // For mid-court landings between x 24 and 90, the offset is 15 pixels minus the keypad
    // player's distance from centre divided by 44, plus the serve's random offset. Example:
    // opponent at x 164 gives 15 - 1 = 14.
    if ((playerJump[0] == 0L) && (ballGravity != 0L) && (((predictX >= tenthWidth ? 1 : 0) & (predictX <= quarterWidth + twentyFourthWidth + twelfthWidth ? 1 : 0)) != 0)) {
      aiOffset = (sixteenthWidth - FixedPoint.divide(playerX[1] - centerX, FixedPoint.fromInt(44L)) + aiRandomOffset);
    }
    if (playerJump[0] != 0L) {
      aiOffset = ballRadius;
    }
    // With the ball at rest on the computer's serve, it walks under the ball and jumps once
    // serveDelay runs out.
    if (ballGravity == 0L)
    {
      if (server == 0) {
        predictX = ballX;
      }
      if (serveDelay > 0) {
        serveDelay -= 1;
      }
      if ((serveDelay == 0) && (((!ballGrounded ? 1 : 0) & (!faultFlag ? 1 : 0)) != 0) && (server == 0)) {
        shouldJump = 1;
      }
    }
    // The jump flag stays on for the whole jump; aiTarget is cleared only on the ground.
    if ((shouldJump | (playerJump[0] != 0L ? 1 : 0)) != 0)
    {
      jump[0] = true;
    }
    else
    {
      jump[0] = false;
      aiTarget = 0L;
    }
    if (predictX - aiOffset > playerX[0]) {
      moveRight[0] = true;
    } else {
      moveRight[0] = false;
    }
    if (predictX - aiOffset < playerX[0])
    {
      moveLeft[0] = true;
      return;
    }
    moveLeft[0] = false;
  }
  
  /**
   * One physics sub-step: player contacts and the touch rule, net contact, movement with growing
   * gravity, wall and floor bounces, and finally scoring once the ball has settled.
   */
  private static void updateBall()
  {
    int touched = 0;
    if (ballFlash > 0) {
      ballFlash -= 1;
    }
    // Contacts are ignored once the rally is decided, so a grounded or faulted ball cannot be
    // played on.
    if (((!ballGrounded ? 1 : 0) & (!faultFlag ? 1 : 0)) != 0) {
      for (int i = 0; i < 2; i++)
      {
        long bodyDX = ballX - playerX[i];
        long bodyDY = ballY - (playerY[i] - ballDiameter);
        int touching;
        // Larger contact: within 32 pixels (reach minus diameter) of a point 18 pixels above
        // playerY.
        if (FixedPoint.multiply(bodyDX, bodyDX) + FixedPoint.multiply(bodyDY, bodyDY) < FixedPoint.multiply(reach - ballDiameter, reach - ballDiameter))
        {
          ballVX = FixedPoint.multiply(bodyBounce, bodyDX);
          // Speed grows with the offset. Example: ball 32 pixels straight above the point gives vy
          // = -1.4, and 20 pixels to the side adds vx = 0.06 × 20 = 1.2.
          ballVY = FixedPoint.divide(FixedPoint.multiply(hitPower, bodyDY), reach - ballDiameter);
          if (ballFlash < fps >> 1) {
            ballFlash = fps;
          }
          // Resetting ballGravity makes each hit start a fresh arc.
          ballGravity = 0L;
          lastHitter = i;
          touching = 1;
          touched = 1;
          playerAnim[i] = 18;
        }
        else
        {
          touching = 0;
        }
        long handDX = ballX - playerX[i];
        long handDY = ballY - (playerY[i] - ballRadius);
        // Smaller contact: within 18 pixels of a point 9 pixels above playerY, scaled by 18
        // instead of 32, so the same offset hits harder.
        if (FixedPoint.multiply(handDX, handDX) + FixedPoint.multiply(handDY, handDY) < FixedPoint.multiply(ballDiameter, ballDiameter))
        {
          ballVX = FixedPoint.multiply(handBounce, handDX);
          ballVY = FixedPoint.divide(FixedPoint.multiply(hitPower, handDY), ballDiameter);
          if (ballFlash < fps >> 1) {
            ballFlash = fps;
          }
          ballGravity = 0L;
          lastHitter = i;
          playerAnim[i] = 18;
          if (touched == 0) {
            touching = 1;
          }
        }
        else if (touched == 0)
        {
          touching = 0;
        }
        // Only the first tick of a contact counts as a touch, because wasTouching holds the
        // previous tick.
        if ((touching == 1) && (wasTouching[i] == 0)) {
          touchCount[i] += 1;
        }
        // more than three touches on one side is a fault
        if (touchCount[i] > 3)
        {
          // The fourth touch in a row halves the ball's speed on the tick it starts, then awards
          // the point to the other side and passes the serve if the faulting side held it.
          if (wasTouching[i] == 0)
          {
            ballVX = FixedPoint.multiply(ballVX, half);
            ballVY = FixedPoint.multiply(ballVY, half);
          }
          faultFlag = true;
          touchCount[i] = 0;
          if (server == i) {
            if (i == 0) {
              server = 1;
            } else {
              server = 0;
            }
          }
          if (i == 0)
          {
            points[1] += 1;
            updateScoreBar();
            announcePoint(true);
            if (soundEnabled) {
              sound.play(soundWin, 1, volume);
            }
          }
          else
          {
            points[0] += 1;
            updateScoreBar();
            announcePoint(false);
            if (soundEnabled) {
              sound.play(soundLose, 1, volume);
            }
          }
        }
        wasTouching[i] = touching;
        // The side that did not touch last has its count cleared, so the limit only applies to
        // consecutive touches by one side.
        if (lastHitter != i) {
          touchCount[i] = 0;
        }
      }
    }
    // Below the net top the net acts as a wall: a ball whose edge overlaps the 4-pixel strip is
    // pushed to the side it overlaps and its vx is reversed.
    if (ballY > netTop)
    {
      if (((ballX - halfRadius <= centerX + netHalf ? 1 : 0) & (ballX - halfRadius >= centerX - netHalf ? 1 : 0)) != 0)
      {
        ballX = centerX + netHalf + ballRadius;
        ballVX = FixedPoint.multiply(ballVX, minusOne);
        if (ballFlash < fps >> 1) {
          ballFlash = fps;
        }
      }
      if (((ballX + halfRadius >= centerX - netHalf ? 1 : 0) & (ballX + halfRadius <= centerX + netHalf ? 1 : 0)) != 0)
      {
        ballX = centerX - netWidth - ballRadius;
        ballVX = FixedPoint.multiply(ballVX, minusOne);
        if (ballFlash < fps >> 1) {
          ballFlash = fps;
        }
      }
    }
    else
    {
      // Above the net top, a ball within about 14 pixels (√2 × 10) of a point 9 pixels below the
      // net top is pushed away, with vy = dy / 30.
      long netDX = ballX - centerX;
      long netDY = ballY - netTop - ballRadius;
      long netDX2 = FixedPoint.multiply(netDX, netDX);
      long netDY2 = FixedPoint.multiply(netDY, netDY);
      long limit = FixedPoint.multiply(ballRadius + FixedPoint.fromInt(1L), ballRadius + FixedPoint.fromInt(1L));
      if (netDX2 + netDY2 < limit + limit)
      {
        ballVX = FixedPoint.multiply(netBounce, netDX);
        ballVY = FixedPoint.divide(FixedPoint.multiply(jumpSpeed, netDY), halfPlayerWidth);
        ballVY = FixedPoint.divide(ballVY, FixedPoint.fromInt(4L));
        ballGravity = 0L;
        if (ballFlash < fps >> 1) {
          ballFlash = fps;
        }
      }
    }
    ballX += ballVX;
    ballY += ballVY;
    // Gravity only builds while the ball moves, so a serve ball at rest hangs still.
    if (((ballVX != 0L ? 1 : 0) | (ballVY != 0L ? 1 : 0)) != 0)
    {
      ballGravity += gravity;
      // A moving ball never keeps vx at exactly zero; it gets a tiny leftward drift.
      if (ballVX == 0L) {
        ballVX = (-minDrift);
      }
    }
    ballVY += ballGravity;
    if (ballX <= ballRadius)
    {
      ballX = ballRadius;
      ballVX = FixedPoint.multiply(ballVX, minusOne);
    }
    if (ballX >= screenWidth - ballRadius)
    {
      ballX = screenWidth - ballRadius;
      ballVX = FixedPoint.multiply(ballVX, minusOne);
    }
    // Floor: the ball keeps 0.34 × 0.5 = 0.17 of its speed, reversed. The first contact of a clean
    // rally marks it grounded.
    if (ballY >= screenHeight - groundOffset - ballRadius)
    {
      ballY = screenHeight - groundOffset - ballRadius;
      ballVY = FixedPoint.multiply(ballVY, floorBounce);
      ballVY = FixedPoint.multiply(ballVY, half);
      if (((!faultFlag ? 1 : 0) & (!ballGrounded ? 1 : 0)) != 0) {
        ballGrounded = true;
      }
      ballGravity = 0L;
      if (ballFlash < fps >> 1) {
        ballFlash = (fps - 1);
      }
    }
    // Scoring waits until the grounded ball is within a pixel of the floor and slower than 0.2.
    // Example: landing at speed 1.0 rebounds at 0.17 and scores that same sub-step.
    if (ballY >= screenHeight - groundOffset - ballRadius - oneFixed)
    {
      if (ballGrounded & Math.abs(ballVY) < restSpeed)
      {
        // A ball resting left of centre is a point for the keypad side, and the serve moves to the
        // scorer if it was not already serving.
        if (ballX < centerX)
        {
          if (server == 0) {
            server = 1;
          }
          points[1] += 1;
          updateScoreBar();
          announcePoint(true);
          if (soundEnabled) {
            sound.play(soundWin, 1, volume);
          }
        }
        else
        {
          if (server == 1) {
            server = 0;
          }
          points[0] += 1;
          updateScoreBar();
          announcePoint(false);
          if (soundEnabled) {
            sound.play(soundLose, 1, volume);
          }
        }
        resetServe();
      }
      // After a fault the point has already been given, so the ball only needs to settle before a
      // new serve.
      if (faultFlag & Math.abs(ballVY) < restSpeed) {
        resetServe();
      }
    }
  }
  
  /**
   * Puts the ball still, 9 pixels below the net top, on the serving side, and checks for a round
   * win first. serveDelay is 40–59 simulateBall calls, about 1–1.5 seconds.
   */
  private static final void resetServe()
  {
    ballGrounded = false;
    faultFlag = false;
    ballY = (netTop + ballRadius);
    // A round is won at winningPoints or more with a two-point lead. Example: 25–24 continues;
    // 26–24 ends the round.
    if (((points[0] >= winningPoints ? 1 : 0) & (points[0] - 2 >= points[1] ? 1 : 0)) != 0) {
      endRound(0);
    }
    if (((points[1] >= winningPoints ? 1 : 0) & (points[1] - 2 >= points[0] ? 1 : 0)) != 0) {
      endRound(1);
    }
    if (server == 0) {
      // The serve x is about 42 to 78 on the left or 162 to 198 on the right: a quarter width in,
      // less two radii, plus up to four radii.
      ballX = (quarterWidth - ballRadius * 2L + Screen.nextBelow((int)(ballRadius << 2)));
    } else {
      ballX = (screenWidth - quarterWidth - ballRadius * 2L + Screen.nextBelow((int)(ballRadius << 2)));
    }
    ballGravity = 0L;
    ballVX = 0L;
    ballVY = 0L;
    ballFlash = 0;
    touchCount[0] = 0;
    wasTouching[0] = 0;
    touchCount[1] = 0;
    wasTouching[1] = 0;
    lastHitter = 0;
    serveDelay = (fps * 2 + Screen.nextBelow(fps));
    // The offset lies roughly between -2.25 and +2.25 pixels and is used by simulateBall's
    // mid-court placement.
    aiRandomOffset = (-FixedPoint.divide(ballRadius, fourFixed) + Screen.nextBelow((int)FixedPoint.divide(ballRadius, FixedPoint.fromInt(2L))));
  }
  
  /**
   * Adds score, drops result letters and changes state to 201 (winner 1) or 202; state 200's
   * sub-step loop then stops at the next check.
   */
  private static final void endRound(int winner)
  {
    if (winner == 1)
    {
      // Score grows by 100 per point of margin. Example: 25–20 adds 500; a loss adds nothing.
      score += Math.max((points[1] - points[0]) * 100, 0);
      String scoreText;
      int length = (scoreText = Integer.toString(score)).length();
      int scoreWidth = titleFont.stringWidth(scoreText);
      int charStep = titleFont.getCharWidth('W') << 10;
      int floorY = 160 + titleFont.lineHeight * 3 << 10;
      int startY = -titleFont.lineHeight << 10;
      int i = 0;
      int x = (120 - scoreWidth / 2 << 10) + (charStep >> 1);
      while (i < length)
      {
        Screen.addEntry(entities, 0, 0, x, startY, 0, 0, 300, scoreText.charAt(i), 0, 6553, 3276, floorY, false);
        i++;
        x += charStep;
      }
      String scoreLabel;
      int labelLength = (scoreLabel = texts[24]).length();
      int labelWidth = titleFont.getCharWidth('W') * labelLength;
      int labelFloorY = 160 + titleFont.lineHeight << 10;
      int labelStartY = -titleFont.lineHeight * 2 << 10;
      int j = 0;
      int labelX = (120 - labelWidth / 2 << 10) + (charStep >> 1);
      while (j < labelLength)
      {
        Screen.addEntry(entities, 0, 0, labelX, labelStartY, 0, 0, 300, scoreLabel.charAt(j), 0, 6553, 3276, labelFloorY, false);
        j++;
        labelX += charStep;
      }
      String winText;
      int winLength = (winText = texts[21]).length();
      int winWidth = titleFont.getCharWidth('W') * winLength;
      int winFloorY = 160 - titleFont.lineHeight << 10;
      int winStartY = -titleFont.lineHeight * 3 << 11;
      int k = 0;
      int winX = (120 - winWidth / 2 << 10) + (charStep >> 1);
      while (k < winLength)
      {
        Screen.addEntry(entities, 0, 0, winX, winStartY, 0, 0, 300, winText.charAt(k), 0, 6553, 3276, winFloorY, false);
        k++;
        winX += charStep;
      }
      if (soundEnabled) {
        sound.play(musicLevel, 1, volume);
      }
      state = 201;
      return;
    }
    String loseText;
    int length = (loseText = texts[23]).length();
    int loseWidth = titleFont.getCharWidth('W') * length;
    int charStep = titleFont.getCharWidth('W') << 10;
    int floorY = 160 + titleFont.lineHeight << 10;
    int i = 0;
    int x = (120 - loseWidth / 2 << 10) + (charStep >> 1);
    while (i < length)
    {
      Screen.addEntry(entities, 0, 0, x, 0, 0, 0, 300, loseText.charAt(i), 0, 6553, 3276, floorY, false);
      i++;
      x += charStep;
    }
    String titleText;
    int titleLength = (titleText = texts[22]).length();
    int titleWidth = titleFont.getCharWidth('W') * titleLength;
    int titleFloorY = 160 - titleFont.lineHeight << 10;
    int titleStartY = -titleFont.lineHeight;
    int j = 0;
    int titleX = (120 - titleWidth / 2 << 10) + (charStep >> 1);
    while (j < titleLength)
    {
      Screen.addEntry(entities, 0, 0, titleX, titleStartY, 0, 0, 300, titleText.charAt(j), 0, 6553, 3276, titleFloorY, false);
      j++;
      titleX += charStep;
    }
    state = 202;
  }
  
  /**
   * Moves both players one sub-step. Horizontal moves respect per-side limits (-4 to 109 for the
   * computer, 131 to 240 for the keypad player), then the jump arc, early release and landing are
   * handled for each player.
   */
  private static void movePlayers()
  {
    if (moveRight[1] & playerX[1] < screenWidth)
    {
      playerX[1] += playerSpeed;
      if ((((playerAnim[1] <= 0 ? 1 : 0) & (playerJump[1] == 0L ? 1 : 0)) != 0) && (playerAnim[1] < 8)) {
        playerAnim[1] = 7;
      }
    }
    if (moveLeft[1] & playerX[1] > centerX + netHalf + ballRadius)
    {
      playerX[1] -= playerSpeed;
      if ((((playerAnim[1] <= 0 ? 1 : 0) & (playerJump[1] == 0L ? 1 : 0)) != 0) && (playerAnim[1] < 8)) {
        playerAnim[1] = 7;
      }
    }
    if (moveRight[0] & playerX[0] < centerX - netHalf - ballRadius)
    {
      playerX[0] += playerSpeed;
      // The computer's walk animation restarts only when its rounded pixel x changes, so sub-pixel
      // moves do not retrigger it.
      if ((FixedPoint.round(playerX[0]) != FixedPoint.round(playerX[0] - playerSpeed)) && (((playerAnim[0] <= 0 ? 1 : 0) & (playerJump[0] == 0L ? 1 : 0)) != 0) 
        && (playerAnim[0] < 8)) {
        playerAnim[0] = 7;
      }
    }
    if (moveLeft[0] & playerX[0] > -fourFixed)
    {
      playerX[0] -= playerSpeed;
      if ((FixedPoint.round(playerX[0]) != FixedPoint.round(playerX[0] + playerSpeed)) && (((playerAnim[0] <= 0 ? 1 : 0) & (playerJump[0] == 0L ? 1 : 0)) != 0) 
        && (playerAnim[0] < 8)) {
        playerAnim[0] = 7;
      }
    }
    for (int i = 0; i < 2; i++)
    {
      // The countdown runs down each sub-step, and a walk only restarts it at 7 once it reaches
      // zero on the ground.
      if (playerAnim[i] > 0) {
        playerAnim[i] -= 1;
      }
      // A jump starts at speed 2 only from the ground. Speed drops by a growing amount each
      // sub-step, so a full jump rises about 60 pixels over about 45 sub-steps.
      if (jump[i] & playerJump[i] == 0L)
      {
        playerJump[i] = jumpSpeed;
        if (playerAnim[i] < 8) {
          playerAnim[i] = 8;
        }
      }
      if (((playerJump[i] != 0L ? 1 : 0) | (playerY[i] < screenHeight - groundOffset ? 1 : 0)) != 0)
      {
        playerY[i] -= playerJump[i];
        playerFall[i] += jumpGravity;
        playerJump[i] -= playerFall[i];
        if (playerAnim[i] < 8) {
          playerAnim[i] = 8;
        }
      }
      // Letting go of jump while still rising switches straight to falling, so a short press makes
      // a lower jump.
      if (((playerJump[i] > 0L ? 1 : 0) & (!jump[i] ? 1 : 0)) != 0)
      {
        playerJump[i] = (-fallStart);
        if (playerAnim[i] < 8) {
          playerAnim[i] = 8;
        }
      }
      if (playerJump[i] < 0L)
      {
        jump[i] = false;
        if (playerAnim[i] < 8) {
          playerAnim[i] = 8;
        }
      }
      // Landing restores the floor line and clears both jump speeds.
      if (((playerJump[i] != 0L ? 1 : 0) & (playerY[i] >= screenHeight - groundOffset ? 1 : 0)) != 0)
      {
        playerJump[i] = 0L;
        playerFall[i] = 0L;
        playerY[i] = (screenHeight - groundOffset);
        if (playerAnim[i] < 8) {
          playerAnim[i] = 8;
        }
      }
    }
  }
  
  // flies a plane across the sky towing a random phrase
  private static void announcePoint(boolean win)
  {
    // A banner that has not yet passed its midpoint gets fps more frames; a banner that is nearly
    // over or not running restarts at bannerDuration.
    if ((bannerTimer != 0) && (bannerTimer >= titleFont.lineHeight >> 1))
    {
      if (bannerTimer > bannerDuration / 2 + titleFont.lineHeight) {
        bannerTimer += fps;
      }
    }
    else
    {
      bannerTimer = bannerDuration;
    }
    String[] phrases;
    if (win) {
      phrases = winPhrases;
    } else {
      phrases = losePhrases;
    }
    String phrase;
    int length = (phrase = phrases[Screen.nextBelow(phrases.length)]).length();
    // The banner is skipped when the entity table lacks a free row for each letter plus one for
    // the plane.
    if (Screen.countFree(entities) < length + 1) {
      return;
    }
    int width = images[17].getWidth();
    // The baseline is random between one plane width plus a text line from the top and a height
    // that stays clear of the net top.
    int baseY = Screen.nextBelow((int)FixedPoint.round(netTop) - width * 3) + width + titleFont.lineHeight << 10;
    // Starts just off the right edge, far enough that the whole phrase and the plane begin out of
    // view.
    int startX = 240 + titleFont.getCharWidth('W') / 2 + titleFont.getCharWidth('W') * length + (width << 1) << 10;
    int y = baseY;
    int speedY = -3072;
    int x = startX;
    int stepX = -(titleFont.getCharWidth('W') << 10);
    layoutY = -1;
    // Letters are placed right to left, each one hop phase later (speed -3, -2.25, ...), so the
    // banner starts as a travelling wave.
    for (int i = length - 1; i >= 0; i--)
    {
      if (layoutY < 0) {
        layoutY = Screen.addEntry(entities, 0, 0, x, y, 768, 1, 202, -3072, -6144, speedY, baseY, phrase.charAt(i), false);
      } else {
        layoutY = Screen.addEntry(entities, 0, 0, x, y, 768, 0, 202, -3072, -6144, speedY, baseY, phrase.charAt(i), false);
      }
      x += stepX;
      y += speedY;
      speedY += 768;
      if (y > baseY)
      {
        y = baseY;
        speedY = -3072;
      }
    }
    // The plane is placed one image width ahead and above the last letter; slot 7 links it to that
    // letter, and it moves at the same 6 pixels per frame.
    Screen.addEntry(entities, 0, 17, x - (width << 10), y - (width << 10), 3, 0, 204, layoutY, -6144, 0, 0, 0, false);
  }
  
  /**
   * Redraws the off-screen bar: blue with a white border, the computer's points at the left, the
   * keypad player's at the right, and an arrow image four character widths in on the serving side.
   */
  private static void updateScoreBar()
  {
    int width = scoreBar.getWidth();
    int height = scoreBar.getHeight();
    int charWidth = titleFont.getCharWidth('W');
    scoreBarGraphics.setColor(255);
    scoreBarGraphics.fillRect(0, 0, width, height);
    scoreBarGraphics.setColor(16777215);
    scoreBarGraphics.drawRect(0, 0, width - 1, height - 1);
    int barHeight = scoreBar.getHeight();
    titleFont.drawNumber(scoreBarGraphics, points[0], charWidth, barHeight, 36);
    titleFont.drawNumber(scoreBarGraphics, points[1], 240 - charWidth, barHeight, 40);
    int arrow;
    int arrowX;
    if (server == 0)
    {
      arrow = images.length - 1;
      arrowX = titleFont.getCharWidth('W') * 4 + (images[arrow].getWidth() >> 1);
    }
    else
    {
      arrow = images.length - 2;
      arrowX = 240 - titleFont.getCharWidth('W') * 4 - (images[arrow].getWidth() >> 1);
    }
    drawSprite(scoreBarGraphics, arrow, arrowX, barHeight, 33, 0);
  }
  
  /**
   * Sets up a new match: new graphics and computer skill, scores cleared with the keypad side
   * serving, players at the two edges, four clouds, the level name dropped from text 33, the first
   * serve and an OK button.
   */
  private static final void startRound()
  {
    images[1] = null;
    randomizeSprites();
    // A quick match gets a random skill of 256 to 1024; campaign level n gets (n - 1) × 256, so
    // level 1 never takes the net jump and level 5 always does.
    if (level < 0) {
      aiAccuracy = ((Screen.nextBelow(4) + 1) * 256);
    } else {
      aiAccuracy = ((level - 1) * 256);
    }
    System.out.println(new StringBuffer().append("level=").append(level).append(" comp accuracy=").append(aiAccuracy).toString());
    points[0] = 0;
    points[1] = 0;
    server = 1;
    updateScoreBar();
    playerX[0] = halfPlayerWidth;
    playerX[1] = (screenWidth - halfPlayerWidth);
    Screen.clearAll(entities);
    if (Screen.nextBelow(1024) < 512) {
      cloudDirection = 1;
    } else {
      cloudDirection = -1;
    }
    for (int i = 0; i < 4; i++)
    {
      int speedX = (256 + Screen.nextBelow(1024)) * cloudDirection;
      int anchor;
      if (cloudDirection == 1) {
        anchor = 6;
      } else {
        anchor = 10;
      }
      int cloud = 15;
      if (Screen.nextBelow(1024) < 512) {
        cloud++;
      }
      Screen.addEntry(entities, 1, cloud, Screen.nextBelow(240) << 10, 80 - Screen.nextBelow(80) << 10, anchor, 0, 201, 0, speedX, 0, 0, 11, false);
    }
    planeCount = 0;
    int nameIndex = 0;
    if (level > 0) {
      nameIndex = level;
    }
    // Text 33 is a comma-separated list; entry 0 serves quick matches and entry n level n.
    String title = Screen.split(texts[33], ",")[nameIndex];
    System.out.println(title);
    int length = title.length();
    int titleWidth = titleFont.getCharWidth('W') * length;
    int charStep = titleFont.getCharWidth('W') << 10;
    int floorY = 81920;
    int i = 0;
    int x = (120 - titleWidth / 2 << 10) + (charStep >> 1);
    while (i < length)
    {
      Screen.addEntry(entities, 0, 0, x, 0, 0, 0, 312, title.charAt(i), 0, 6553, 3276, floorY, false);
      i++;
      x += charStep;
    }
    resetServe();
    int width = images[(images.length - 5)].getWidth();
    int height = images[(images.length - 5)].getHeight();
    Screen.addEntry(entities, 1, images.length - 5, 240 - width / 2 - 1 << 10, 491520, 3, 0, 308, 320 - height / 2 - 1 << 10, 
      240 - width / 2 - 1 << 10, 0, 3276, 491520, false);
  }
  
  /**
   * Records target and previous as the shared targetState and previousState and returns the state
   * to enter. From 12 it returns a slide-in state (18, 16 or 20); from 15 it returns the
   * destination screen. Cases that start the curtain or match nothing return 0.
   */
  private static final int nextState(int target, int current, int previous)
  {
    int result = 0;
    targetState = target;
    previousState = previous;
    switch (target)
    {
    // Returning to the main menu from the settle state preselects the item that leads back to the
    // screen just left, then rebuilds the menu.
    case 10: 
      loadImage(images, 1, "mback");
      switch (current)
      {
      case 15: 
        switch (previous)
        {
        case 300: 
          menuIndex = 3;
          break;
        case 400: 
          menuIndex = 2;
          break;
        case 600: 
          menuIndex = 5;
          break;
        default: 
          break;
        }
        layoutMenu(menuIndex);
        result = 10;
        break;
      default: 
        break;
      }
      break;
    // Starting a match, quitting and the gallery go through the curtain instead of a slide.
    case 199: 
      curtainSpeed = curtainStep;
      break;
    case 300: 
    {
      images[1] = null;
      byte[] data = PngRecolor.loadRecoloredPng("mback", 0, 200);
      loadImageBytes(images, 1, data, 0, data.length);
      switch (current)
      {
      case 12: 
        result = 20;
        break;
      case 15: 
        result = 300;
        break;
      default: 
        break;
      }
      break;
    }
    case 400: 
      switch (current)
      {
      case 12: 
        result = 18;
        break;
      case 15: 
        result = 400;
        break;
      default: 
        break;
      }
      break;
    case 500: 
    case 601: 
    case 602: 
    case 603: 
      // A page from the sub-menu first goes through 13 to slide its lines in; once 13 has run, the
      // page state itself follows.
      switch (current)
      {
      case 15: 
        if (previous == 600)
        {
          result = 13;
          images[1] = null;
          byte[] data = PngRecolor.loadRecoloredPng("mback", 0, 200);
          loadImageBytes(images, 1, data, 0, data.length);
          break;
        }
        if (previous == 13) {
          result = targetState;
        }
        break;
      default: 
        break;
      }
      break;
    // The sub-menu is rebuilt through 16 from the main menu or after leaving a text page; only the
    // end of 16's slide-in returns 600.
    case 600: 
      switch (current)
      {
      case 12: 
        result = 16;
        break;
      case 15: 
        if ((previous < 500) || (previous >= 700))
        {
          if (previous == 16)
          {
            result = 600;
            break;
          }
          if (previous == 14)
          {
            result = 16;
            loadImage(images, 1, "mback");
            break;
          }
        }
        result = 16;
        break;
      default: 
        break;
      }
      break;
    case 666: 
      curtainSpeed = curtainStep;
      break;
    case 700: 
      curtainSpeed = curtainStep;
      break;
    default: 
      break;
    }
    return result;
  }
  
  /**
   * Creates the player and loads four MIDI tracks; the returned handles are passed to sound.play
   * with -1 as the repeat count for menu music and 1 for single effects.
   */
  private static void initSounds()
  {
    sound = new SoundPlayer(4);
    musicMenu = sound.load("menu", "audio/midi");
    musicLevel = sound.load("level", "audio/midi");
    soundWin = sound.load("win", "audio/midi");
    soundLose = sound.load("lose", "audio/midi");
  }
}
