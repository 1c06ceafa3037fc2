/*
 * Runs the whole screen of a MIDP game. One worker thread polls key bitmasks, a byte state machine
 * picks which screen paint draws, and the three game scenes are created, fed keys and painted from
 * here. The key callbacks only set bits under the object lock. Each tick, run merges those bits,
 * and processKeys, navigate and releaseKeys act on the merged mask and call advanceState, which
 * moves between splash, loading, three nested menus, a running scene and three scrolling text
 * boxes. Transitions set loadState to 1 while a blocking animation steps scrollOffset, sideOffset
 * or frame and repaints synchronously, swap image sets in and out, then clear keys and set
 * loadState back to 2. Images, fonts and texts come from length-prefixed resources read through
 * one shared static stream, and per-scene statistics live in a record store holding three records
 * of eight ints.
 */
import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable whose run loop is where input is applied. KEYPRESSED and KEYRELEASED only record bits
 * and flags, and the state changes they lead to happen on the thread that startGame starts.
 */
public final class MainCanvas extends FullCn implements Runnable {

    /**
     * Cleared by exit. run returns right after processKeys once it is false.
     */
    public boolean running = true;
    /**
     * Menu build-up stage read by drawMenuScreen: 1 sky, 2 horizon, 3 panel, 4 bar. Any value
     * above 4 also shows the item images and labels, and animateStages leaves it at 6.
     */
    private byte stage;
    /**
     * Shared animation counter. The transition loops step it by 5 and the paint routines and
     * computeScroll read it, so its meaning depends on the stage or screen being animated.
     */
    private int scrollOffset;
    /**
     * Picks the scene that runs and the scene whose reference text and record are shown: 0, 1 or 2
     * as dispatched in startScene, or -1 while none is picked.
     */
    private byte sceneType = -1;
    /**
     * Set only during playSlideIntro, where stage 3 is painted in reverse with the progress bar
     * drawn over the panel.
     */
    private boolean mirrored = false;
    /**
     * Number of filled 10 px segments drawProgressBar paints in its 60 px bar, from 0 to 6.
     */
    private byte frame = 0;

    public GameBoard seaScene = null;
    public BouncerGame bouncerScene = null;
    public ReversiBoard reversiScene = null;
    /**
     * keyState is the merged mask of held keys that run acts on. keysDown and keysUp collect
     * presses and releases from handleKey until run folds them in under the same lock.
     */
    private int keyState;
    private int keysDown;
    private int keysUp;

    private Image panelImage;
    private Image barImage;
    private int barHeight;
    private Image arrowImage;
    /**
     * Glyph rows of the menu now shown: mainItems, subItems or optionItems. drawMenuScreen
     * compares this reference to choose the matching image set, so while a menu is up it must hold
     * one of those three arrays.
     */
    private byte[][] currentItems;
    /**
     * Index into currentItems and into the second dimension of the current image set. In the
     * option menu it also tells startScene whether to call the start or the resume method.
     */
    private byte selectedItem;
    private Image buttonImage;
    /**
     * Each row is a label drawn glyph by glyph through charMetrics. Its three rows match the three
     * columns of modeImages.
     */
    private static final byte[][] mainItems = {{2, 38, 46, 1, 26, 28, 47, 8, 3, 28, 38, 46}, {0, 2, 30, 26, 28, 38, 46},
            {2, 38, 46, 33, 26, 4}};
    private Image[][] modeImages;
    /**
     * Three rows matching the three columns of choiceImages. The chosen index becomes sceneType in
     * loadOptionsMenu.
     */
    private static final byte[][] subItems = {{12, 26, 28, 29, 10, 26, 9, 47, 1, 26, 9}, {28, 5, 2, 5, 28, 29, 8},
            {2, 38, 46, 36, 8, 1, 0, 11, 0}};
    private Image[][] choiceImages;
    /**
     * Four rows matching the four columns of gameImages. advanceState reads indices 0 and 1 as
     * start or resume, 2 as reference text and 3 as records.
     */
    private static final byte[][] optionItems = {{25, 26, 2, 0, 41, 47, 8, 3, 28, 0}, {27, 28, 26, 4, 26, 11, 6, 8, 30, 38},
            {8, 25, 29, 30, 28, 31, 10, 34, 8, 41}, {29, 30, 0, 30, 8, 29, 30, 8, 10, 0}};
    private Image[][] gameImages;

    public Image backgroundImage;
    public Image authorsImage;
    public Image horizonImage;
    public int horizonHeight;
    public Image skyImage;
    public int skyHeight;
    public Image groundImage;

    /**
     * Panel geometry from computeLayout. drawPanel recomputes it before each use, while drawScroll
     * overwrites panelHeight with 72 and panelY with 35 to centre its own text.
     */
    public int panelHeight;
    public int panelWidth;
    public int panelX;
    public int panelY;
    /**
     * Set to 15 once a panel or box has settled, and briefly to 0 during playSlideIntro and
     * slideIn.
     */
    public int fadeLevel = 0;

    private Thread gameThread;
    /**
     * Set by the key callbacks and consumed by run. keyReleasedFlag is cleared inside
     * updateKeyState(false), not in run.
     */
    private boolean keyReleasedFlag = false;
    private boolean keyPressedFlag = false;
    private boolean fireRequested = false;
    /**
     * Drive the box transitions. sideOffset is how far the text box is pushed left: 0 when settled
     * and screenWidth when gone. topOffset and bottomOffset shift the upper and lower scenery
     * strips while a box opens in state 5.
     */
    public int topOffset = 0;
    public int bottomOffset = 0;
    public int sideOffset = 0;
    /**
     * While true, drawScroll paints the menu behind the box first and drawMenuScreen leaves out
     * the item images and labels.
     */
    public boolean transitioning = false;

    public RecordStore recordStore;
    public String storeName = "Record11RecordStore";

    /**
     * Label rows for the statistics of records 1 and 2. loadTextRecord appends digits after each
     * label, and rows 4 and 5 get two numbers separated by glyph 13.
     */
    private byte[][] defaultLabels = {
            {2, 29, 5, 3, 26, 47, 29, 38, 46, 3, 28, 0, 25, 26, 13, 47},
            {27, 26, 1, 5, 4, 13, 47},
            {27, 26, 28, 0, 6, 5, 25, 8, 9, 13, 47},
            {25, 8, 35, 38, 8, 33, 13, 47},
            {2, 0, 36, 47, 28, 5, 10, 26, 28, 4, 13, 47},
            {10, 26, 12, 27, 38, 40, 30, 5, 28, 0, 13, 47}
        };
    /**
     * Label rows for record 3. loadTextRecord gives its first two rows no digits and appends one
     * number to each of the others.
     */
    private byte[][] alternateLabels = {{28,5,10,26,28,4},{47},{31,28,26,2,5,25,38,13,47},{1,0,11,11,38,46,47}};
    /**
     * Statistics text built lazily by drawRecordList. reloadFont drops it when the records screen
     * closes.
     */
    private byte[][] loadedText;
    /**
     * Screen state: 0 splash, 1 loading, 2 main menu, 3 subItems menu, 4 optionItems menu, 5
     * running scene, 6 reference text, 7 records, 8 authors screen.
     */
    private byte state;
    /**
     * 1 while a transition or load runs, 2 when input may be applied, and 0 before loading starts.
     * Volatile because the thread running a transition writes it while the run loop and paint read
     * it.
     */
    public volatile byte loadState;
    public Image sunImage;
    public Image midImage;
    public int midHeight;
    public Image bandImage;
    public int bandHeight;
    /**
     * Makes the splash-to-menu loading animation play only on the first load.
     */
    private boolean firstLoad = true;
    /**
     * The one stream every resource read uses. openResource closes any previous stream first, so
     * two reads must not overlap.
     */
    private static DataInputStream resourceStream;
    private byte[][] reversiText;
    private byte[][] bouncerText;
    private byte[][] seaText;
    /**
     * Nesting level of readResource. Only the outermost call closes the stream.
     */
    private static byte readDepth;
    /**
     * Number of rows of the current text that do not fit in the box, so scrollIndex runs from 0 to
     * this value. 0 means no scrollbar and no left nudge of the text.
     */
    private byte reservedRows = 0;
    private byte scrollIndex = 0;
    public Image fontImage;
    /**
     * Three parallel tables indexed by glyph: width, y offset in the atlas and x offset in the
     * atlas. Filled by buildCharMetrics.
     */
    private byte[][] charMetrics;
    /**
     * Height of one glyph row, since the font atlas holds two rows. Text lines are spaced two of
     * these apart.
     */
    public byte halfLineHeight;
    /**
     * Glyph index for each decimal digit 0 to 9. loadTextRecord uses it to turn stored numbers
     * into glyphs.
     */
    public byte[] digitIndices = {23, 17, 18, 19, 20, 21, 22, 42, 43, 44, 14};
    public Image hintFontImage;
    /**
     * Glyph rows for the bottom corner hints drawn by drawHints.
     */
    public byte[][] leftHintText = {{2, 38, 46, 1, 28, 0, 30, 38}};
    public byte[][] rightHintText = new byte[][] {{2, 5, 28, 25, 31, 30, 38, 29, 41}};
    /**
     * Fixed layout height used by all the layout arithmetic. Only the width is read from the
     * canvas, in the constructor.
     */
    public int screenHeight = 160;
    public int screenWidth;
    /**
     * Counts consecutive ticks with a key held and resets to 0 when nothing is held. navigate is
     * skipped on the tick where it equals 1.
     */
    private byte idleTicks = 0;

    private void exit() {
        // The MIDlet is shut down first. Clearing running then makes run return straight after the
        // processKeys call that led here.
        GameMIDlet.getInstance().shutdown();
        running = false;
    }

    /**
     * The scene is created first because drawGameScreen paints it beneath the panels while they
     * open. selectedItem 0 starts a new game and 1 resumes the saved one; it still holds the option
     * picked in state 4.
     */
    private void startScene() {
        // Only the scene matching sceneType is created. The dispatchers in this class choose by
        // sceneType and would reach a null scene if sceneType changed while this one runs.
        this.seaScene = null;
        this.bouncerScene = null;
        this.reversiScene = null;
        switch (this.sceneType) {
            case 0:
                this.seaScene = new GameBoard();
                break;
            case 1:
                this.reversiScene = new ReversiBoard();
                break;
            case 2:
                this.bouncerScene = new BouncerGame();
                break;
            default:
                break;
        }
        // Opens the panels. scrollOffset grows by 5 every 40 ms until it reaches 53 plus a quarter
        // of the panel image height, where drawGameScreen has moved both halves clear. With a 40
        // px panel image the target is 63, reached after 12 frames.
        this.scrollOffset = 5;
        while (this.scrollOffset < 53 + this.panelImage.getHeight() / 4) {
            this.repaint();
            this.serviceRepaints();
            this.sleep(40);
            this.scrollOffset += 5;
        }
        // Snaps to the exact end, so the last frame is drawn fully open even when the target is
        // not a multiple of 5.
        this.scrollOffset = 53 + this.panelImage.getHeight() / 4;
        this.repaint();
        this.serviceRepaints();
        // Menu and scenery images are freed only after the last opening frame, because
        // drawGameScreen still draws them. slideIn reloads the scenery when a box is shown in
        // state 5.
        this.releaseBarImages();
        this.releaseGameImages();
        this.releaseSceneImages();
        this.clearKeys();
        // Input is enabled before the scene's start or resume call runs. setState sets loadState
        // to 2 again afterwards.
        this.loadState = 2;
        switch (this.sceneType) {
            case 0:
                if (this.selectedItem == 0) {
                    this.seaScene.startGame();
                    return;
                }
                this.seaScene.loadGame();
                return;
            case 1:
                if (this.selectedItem == 0) {
                    this.reversiScene.startNewGame();
                    return;
                }
                this.reversiScene.resumeGame();
                break;
            case 2:
                if (this.selectedItem == 0) {
                    this.bouncerScene.newGame();
                    return;
                }
                this.bouncerScene.resumeGame();
                return;
            default:
                break;
        }
    }

    /**
     * Rebuilds the option menu after a scene ends. Bar and option images are reloaded and state 4
     * is entered with loadState 1, so run ignores keys while animateStages builds the menu. The
     * scene references are cleared last. alternate preselects item 1 instead of item 0.
     */
    public final void returnToMenu(boolean alternate) {
        this.loadBarImages();
        this.loadGameImages();
        this.state = 4;
        this.loadState = 1;
        this.currentItems = optionItems;
        this.selectedItem = (byte) (alternate ? 1 : 0);
        this.scrollOffset = 0;
        this.animateStages();
        this.clearKeys();
        this.loadState = 2;
        this.seaScene = null;
        this.bouncerScene = null;
        this.reversiScene = null;
    }

    /**
     * Plays the menu build-up backwards before a scene starts. The bar shrinks in stage 4, stage 3
     * replays mirrored while the progress bar slides in, and frame then fills the bar one segment
     * every 40 ms. It ends at stage 6 with mirrored cleared.
     */
    private void playSlideIntro() {
        this.frame = 0;
        this.stage = 5;
        this.fadeLevel = 0;
        this.stage = 4;
        this.scrollOffset = 5;
        // scrollOffset counts up here where animateStages counts down, so the bar clip height
        // barHeight - scrollOffset shrinks from full to about 10 px.
        while (this.scrollOffset < this.barHeight - 10) {
            this.repaint();
            this.serviceRepaints();
            this.sleep(40);
            this.scrollOffset += 5;
        }
        this.mirrored = true;
        this.stage = 3;
        this.scrollOffset = 5;
        while (this.scrollOffset < this.screenWidth) {
            this.repaint();
            this.serviceRepaints();
            this.sleep(40);
            this.scrollOffset += 5;
        }
        // The option images are freed once the panel covers the menu. Stage 3 painting never
        // reaches the item images, which need a stage above 4.
        this.releaseGameImages();
        this.scrollOffset = this.screenWidth;
        this.frame = 0;
        // Frames 0 to 6 are painted and frame is 7 after the loop. The decrement leaves 6 filled
        // segments, 60 px, the full bar.
        while (this.frame <= 6) {
            this.repaint();
            this.serviceRepaints();
            this.sleep(40);
            this.frame++;
        }
        this.frame--;
        this.mirrored = false;
        this.stage = 6;
    }

    private void startLoading() {
        // Clears the selection and key masks before the blocking sequence. setState(1) shows the
        // splash, waits two seconds and then loads the menu.
        selectedItem = 0;
        keyState = 0;
        keysDown = 0;
        keysUp = 0;
        setState((byte) 1);
    }

    public MainCanvas() {
        // screenWidth must be set before computeLayout, which derives the panel geometry from it.
        // The splash images load here because paint starts in state 0 with drawSplash.
        screenWidth = this.getWidth();
        computeLayout();
        this.setFullScreenMode(true);
        loadSplashImages();
        try {
            // Backlight 0 at level 100. An IllegalArgumentException from an unsupported device is
            // ignored.
            DeviceControl.setLights(0, 100);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Loads the four scenery images from /CG.s in file order, then the main font from /F.s and the
     * hint font from /CR.s. Each raw buffer is nulled as soon as its image exists. halfLineHeight
     * is taken here, so buildCharMetrics must run after this method.
     */
    public final void loadBackgroundImages() {
        byte[][] data = new byte[4][];
        loadImageData("/CG.s", data);
        backgroundImage = Image.createImage(data[0], 0, data[0].length);
        data[0] = null;
        horizonImage = Image.createImage(data[1], 0, data[1].length);
        data[1] = null;
        horizonHeight = horizonImage.getHeight();
        skyImage = Image.createImage(data[2], 0, data[2].length);
        data[2] = null;
        skyHeight = skyImage.getHeight();
        groundImage = Image.createImage(data[3], 0, data[3].length);
        data[3] = null;

        byte[][] fontData = new byte[1][];
        loadImageData("/F.s", fontData);
        fontImage = Image.createImage(fontData[0], 0, fontData[0].length);
        // The atlas stacks two rows of glyphs, so half its height is one glyph row.
        halfLineHeight = (byte) (fontImage.getHeight() / 2);

        byte[][] hintFontData = new byte[1][];
        loadImageData("/CR.s", hintFontData);
        hintFontImage = Image.createImage(hintFontData[0], 0, hintFontData[0].length);
    }

    /**
     * Reads data.length blobs from one resource. One leading byte is skipped, then each blob is a
     * 4-byte little-endian length followed by that many bytes. Example: length bytes 0x10 0x02
     * 0x00 0x00 give 0x10 | 0x02 << 8 = 528. Any exception is swallowed, so entries not yet read
     * stay null.
     */
    public static void loadImageData(String path, byte[][] data) {
        try {
            openResource(path);
            resourceStream.readByte();

            for(int i = 0; i < data.length; i++) {
                int len = 0;
                for(int j = 0; j < 4; j++) {
                    // j << 3 is 0, 8, 16 and 24, so byte j lands in bits 8j to 8j + 7.
                    len |= resourceStream.read() << (j << 3);
                }

                data[i] = new byte[len];
                resourceStream.readFully(data[i], 0, len);
            }

            closeResource();
        } catch (Exception e) {
        }
    }

    /**
     * Puts the /CR.s atlas into fontImage itself. Text drawn through drawGlyphBlock without an
     * explicit atlas then uses this font until loadFont reloads /F.s.
     */
    private void loadHintFont() {
        byte[][] data = new byte[1][];
        loadImageData("/CR.s", data);
        fontImage = Image.createImage(data[0], 0, data[0].length);
    }

    /**
     * Glyphs 0 to 24 sit on the top atlas row with y offset 0, and glyphs from 25 on sit on the
     * bottom row with y offset halfLineHeight. Each glyph's x offset is the sum of the widths
     * before it on its row. Example: widths 5, 5, 5, 5, 6 give x offsets 0, 5, 10, 15, 20 for
     * glyphs 0 to 4.
     */
    private void buildCharMetrics() {
        this.charMetrics = new byte[3][];
        this.charMetrics[0] = new byte[]{5, 5, 5, 5, 6, 4, 7, 4, 5, 5, 5, 5, 5, 1, 3, 1, 4, 1, 5, 5, 5, 5, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 5, 1, 1, 4};
        this.charMetrics[1] = new byte[this.charMetrics[0].length];
        for(int i = 0; i < 25; i++) {
            this.charMetrics[1][i] = 0;
        }
        for(int i = 25; i < this.charMetrics[0].length; i++) {
            this.charMetrics[1][i] = this.halfLineHeight;
        }
        this.charMetrics[2] = new byte[this.charMetrics[0].length];
        int idx = 1;
        int prev = 0;
        // Atlas offsets have no gap between glyphs, while drawGlyphBlock adds 1 px after each
        // glyph on screen.
        while(idx < 25) {
            this.charMetrics[2][idx] = (byte) (this.charMetrics[2][prev] + this.charMetrics[0][prev]);
            idx++; prev++;
        }
        // Glyph 25 keeps x offset 0 because it starts the second atlas row.
        idx = 26; prev = 25;
        while(idx < this.charMetrics[2].length) {
            this.charMetrics[2][idx] = (byte) (this.charMetrics[2][prev] + this.charMetrics[0][prev]);
            idx++; prev++;
        }
    }

    /**
     * /CM.s holds the bar, panel, arrow and button images in that order. barHeight is cached
     * because the menu animation uses it both as a scroll start and as a layout size.
     */
    private void loadBarImages() {
        byte[][] data = new byte[4][];
        loadImageData("/CM.s", data);
        barImage = Image.createImage(data[0], 0, data[0].length);
        data[0] = null;
        barHeight = barImage.getHeight();
        panelImage = Image.createImage(data[1], 0, data[1].length);
        data[1] = null;
        arrowImage = Image.createImage(data[2], 0, data[2].length);
        data[2] = null;
        buttonImage = Image.createImage(data[3], 0, data[3].length);
        data[3] = null;
    }

    /**
     * Main-menu item images in two rows: row 0 is drawn to the right of the bar and row 1 is
     * centred in the bar, one column per main item. Columns 0 and 1 come from /CMT.s and column 2
     * from /CE.s.
     */
    private void loadModeImages() {
        byte[][] data = new byte[4][];
        loadImageData("/CMT.s", data);
        modeImages = new Image[2][3];
        modeImages[0][0] = Image.createImage(data[0], 0, data[0].length);
        data[0] = null;
        modeImages[0][1] = Image.createImage(data[1], 0, data[1].length);
        data[1] = null;
        modeImages[1][0] = Image.createImage(data[2], 0, data[2].length);
        data[2] = null;
        modeImages[1][1] = Image.createImage(data[3], 0, data[3].length);
        data[3] = null;

        byte[][] optData = new byte[2][];
        loadImageData("/CE.s", optData);
        modeImages[0][2] = Image.createImage(optData[0], 0, optData[0].length);
        optData[0] = null;
        modeImages[1][2] = Image.createImage(optData[1], 0, optData[1].length);
    }

    /**
     * Same two-row layout for the three sub-menu items, with all six images from /CMCG.s in
     * row-major order.
     */
    private void loadChoiceImages() {
        byte[][] data = new byte[6][];
        loadImageData("/CMCG.s", data);
        choiceImages = new Image[2][3];

        choiceImages[0][0] = Image.createImage(data[0], 0, data[0].length);
        data[0] = null;
        choiceImages[0][1] = Image.createImage(data[1], 0, data[1].length);
        data[1] = null;
        choiceImages[0][2] = Image.createImage(data[2], 0, data[2].length);
        data[2] = null;
        choiceImages[1][0] = Image.createImage(data[3], 0, data[3].length);
        data[3] = null;
        choiceImages[1][1] = Image.createImage(data[4], 0, data[4].length);
        data[4] = null;
        choiceImages[1][2] = Image.createImage(data[5], 0, data[5].length);
        data[5] = null;
    }

    /**
     * Splash images for drawSplash and drawSky. midHeight sets how long the loading animation runs
     * and bandHeight how far the band moves.
     */
    private void loadSplashImages() {
        byte[][] data = new byte[3][];
        loadImageData("/CS.s", data);
        sunImage = Image.createImage(data[0], 0, data[0].length);
        midImage = Image.createImage(data[1], 0, data[1].length);
        midHeight = midImage.getHeight();
        bandImage = Image.createImage(data[2], 0, data[2].length);
        bandHeight = bandImage.getHeight();
    }

    /**
     * Two rows of four images for the four option items, read from /CMG.s in row-major order.
     */
    private void loadGameImages() {
        byte[][] data = new byte[8][];
        loadImageData("/CMG.s", data);
        gameImages = new Image[2][4];
        gameImages[0][0] = Image.createImage(data[0], 0, data[0].length);
        data[0] = null;
        gameImages[0][1] = Image.createImage(data[1], 0, data[1].length);
        data[1] = null;
        gameImages[0][2] = Image.createImage(data[2], 0, data[2].length);
        data[2] = null;
        gameImages[0][3] = Image.createImage(data[3], 0, data[3].length);
        data[3] = null;
        gameImages[1][0] = Image.createImage(data[4], 0, data[4].length);
        data[4] = null;
        gameImages[1][1] = Image.createImage(data[5], 0, data[5].length);
        data[5] = null;
        gameImages[1][2] = Image.createImage(data[6], 0, data[6].length);
        data[6] = null;
        gameImages[1][3] = Image.createImage(data[7], 0, data[7].length);
    }

    public final void KEYPRESSED(int code) {
        // Code -7 in a running scene goes straight to that scene's quit path. When that path
        // applies it returns, so the key never enters the mask.
        if (code == -7 && this.state == 5) {
            if (this.sceneType == 0) {
                // For scene 0 the key stops here in every case. quitGame runs only for a positive
                // phase other than 1 and 4.
                if (this.seaScene.phase > 0 && this.seaScene.phase != 1 && this.seaScene.phase != 4 && this.seaScene.phase != -2) {
                    this.seaScene.quitGame();
                }
                return;
            }
            if (this.sceneType == 2) {
                if (!this.bouncerScene.inMenu && this.bouncerScene.playing && !this.bouncerScene.levelComplete) {
                    this.bouncerScene.leaveGame(true);
                    return;
                }
            } else if (this.sceneType == 1 && this.reversiScene.inputReady) {
                this.reversiScene.leaveGame(true);
                return;
            }
        }
        // All other presses are mapped to mask bits and flagged for run. Codes -5 and 53 also set
        // fireRequested, which releaseKeys needs before it forwards a release to scene 0.
        this.handleKey(code, true);
        this.keyPressedFlag = true;
        if (code == -5 || code == 53) {
            this.fireRequested = true;
        }
    }

    private void processKeys() {
        // Bit 32 (code -7) steps back one menu level, closes a box in states 6 to 8, or in state 5
        // confirms only once the scene is over. Bit 64 (code -6) confirms in the menus and bit 16
        // (fire) confirms in every state.
        if ((this.keyState & 32) != 0) {
            if (this.state != 6 && this.state != 7 && this.state != 8) {
                if (this.state == 3) {
                    this.state = 2;
                    this.loadState = 1;
                    // The old image set is freed before the next is loaded, so only one set is
                    // held at a time. currentItems is switched after both steps.
                    this.releaseChoiceImages();
                    this.loadModeImages();
                    this.currentItems = mainItems;
                    this.selectedItem = 0;
                    this.clearKeys();
                    this.loadState = 2;
                    this.repaint();
                    this.serviceRepaints();
                } else if (this.state == 4) {
                    this.state = 3;
                    this.loadState = 1;
                    this.releaseGameImages();
                    this.loadChoiceImages();
                    this.currentItems = subItems;
                    // Going back to the sub menu reselects the scene that was picked, and
                    // sceneType returns to -1 because no scene is chosen any more.
                    this.selectedItem = this.sceneType;
                    this.sceneType = -1;
                    this.clearKeys();
                    this.loadState = 2;
                    this.repaint();
                    this.serviceRepaints();
                } else if (this.state == 5) {
                    if (this.sceneType == 2 && this.bouncerScene.levelComplete) {
                        this.advanceState();
                    } else if (this.sceneType == 0 && this.seaScene.state == 4) {
                        this.advanceState();
                    } else if (this.sceneType == 1 && this.reversiScene.gameOver) {
                        this.advanceState();
                    }
                }
            } else {
                this.advanceState();
            }
        }
        if ((this.keyState & 64) != 0) {
            if (this.state == 2 || this.state == 3 || this.state == 4) {
                this.advanceState();
            }
        }
        if ((this.keyState & 16) != 0) {
            this.advanceState();
        }
        // Bit 512 (code 57) reaches only scene 0.
        if ((this.keyState & 512) != 0) {
            if (this.state == 5 && this.sceneType == 0) {
                this.seaScene.onClearKey();
            }
        }
        if ((this.keyState & 1024) != 0 || (this.keyState & 256) != 0 || (this.keyState & 128) != 0) {
            if (this.state == 5 && this.sceneType == 1 && this.reversiScene.titleShowing) {
                // Code 49 (bit 128) gives '1', code 51 (bit 256) gives '3', and codes -1 and 50
                // (bits 8 and 1024) give '2'. Bit 1024 is tested first, so it wins when several of
                // these keys are held.
                int diffKey = '1';
                if ((this.keyState & 1024) != 0) {
                    diffKey = '2';
                } else if ((this.keyState & 256) != 0) {
                    diffKey = '3';
                }
                this.reversiScene.setDifficulty((byte) diffKey);
            }
        }
    }

    public final void KEYRELEASED(int code) {
        // Only records the release. run applies it once no unmerged press is pending.
        this.handleKey(code, false);
        this.keyReleasedFlag = true;
    }

    private void releaseKeys() {
        // Runs once per applied release. In the menus the screen is repainted unless both up and
        // down are still held, which removes the pressed-button image, then the thread blocks for
        // 900 ms.
        if ((this.keyState & 8) == 0 || (this.keyState & 4) == 0) {
            if (this.state == 2 || this.state == 3 || this.state == 4) {
                this.repaint();
                this.serviceRepaints();
                this.sleep(900);
            }
        }
        // Scene 0 gets onKeyReleased only when fire is no longer held and a fire press was seen
        // since the last release pass.
        if ((this.keyState & 16) == 0 && this.state == 5) {
            if (this.sceneType == 0 && this.fireRequested) {
                this.seaScene.onKeyReleased();
            }
        }
        // Cleared on every release pass, so a later release of another key does not reach scene 0.
        this.fireRequested = false;
    }

    /**
     * Confirms per state. Main menu: 0 opens the subItems menu, 1 the authors screen, 2 exits.
     * Option menu: 0 and 1 start the scene, 2 shows the reference text, 3 the records. States 6
     * and 7 slide the box out back to the option menu, and state 8 back to the main menu.
     */
    private void advanceState() {
        switch (this.state) {
            case 1:
                return;
            case 2:
                if (this.selectedItem == 2) {
                    this.exit();
                    return;
                }
                if (this.selectedItem == 0) {
                    this.setState((byte) 3);
                    return;
                }
                if (this.selectedItem == 1) {
                    // loadState is set before the flash so run ignores keys during it. setState
                    // sets loadState again itself.
                    this.loadState = 1;
                    this.flashTransition(true);
                    this.setState((byte) 8);
                    return;
                }
                break;
            case 3:
                this.setState((byte) 4);
                return;
            case 4:
                if (this.selectedItem == 0 || this.selectedItem == 1) {
                    this.loadState = 1;
                    // The slide intro runs while still in state 4, so drawMenuScreen paints it.
                    // setState(5) then builds the scene and opens the panels onto it.
                    this.playSlideIntro();
                    this.setState((byte) 5);
                    return;
                } else if (this.selectedItem == 2) {
                    this.loadState = 1;
                    this.flashTransition(true);
                    this.setState((byte) 6);
                    return;
                } else if (this.selectedItem == 3) {
                    this.loadState = 1;
                    this.flashTransition(true);
                    this.setState((byte) 7);
                    return;
                }
                break;
            case 5:
                if (this.sceneType == 0) {
                    this.seaScene.confirmAction();
                    return;
                }
                if (this.sceneType == 2) {
                    this.bouncerScene.confirmAction();
                    return;
                }
                if (this.sceneType == 1) {
                    this.reversiScene.confirmAction();
                    return;
                }
                break;
            case 6:
                // The box slides off over the menu first. state is changed before the texts are
                // dropped, so the next paint draws the menu and does not reload them.
                // unloadReferenceTexts also restores the main font that slideIn replaced.
                this.loadState = 1;
                this.fadeOutScreen();
                this.state = 4;
                this.unloadReferenceTexts();
                this.flashTransition(false);
                this.clearKeys();
                this.loadState = 2;
                this.repaint();
                this.serviceRepaints();
                break;
            case 7:
                this.loadState = 1;
                this.fadeOutScreen();
                this.state = 4;
                // Drops the statistics text so it is rebuilt from the store next time, and
                // restores the main font.
                this.reloadFont();
                this.flashTransition(false);
                this.clearKeys();
                this.loadState = 2;
                this.repaint();
                this.serviceRepaints();
                break;
            case 8:
                this.loadState = 1;
                this.fadeOutScreen();
                this.state = 2;
                // Drops the authors image and restores the main font.
                this.clearAuthors();
                this.flashTransition(false);
                this.clearKeys();
                this.loadState = 2;
                this.repaint();
                this.serviceRepaints();
                break;
            default:
                break;
        }
    }

    private void navigate() {
        // Runs every tick a key is held except the second, so a held key repeats its effect after
        // one skipped tick.
        switch (this.state) {
            case 2:
            case 3:
            case 4:
                if ((this.keyState & 4) != 0) {
                    // Bit 4 moves to the next item and bit 8 to the previous, wrapping at both
                    // ends. With four items, index 3 plus one gives 0 and index 0 minus one gives
                    // 3.
                    this.selectedItem = (byte) (this.selectedItem < this.currentItems.length - 1 ? this.selectedItem + 1 : 0);
                    this.repaint();
                    this.serviceRepaints();
                }
                if ((this.keyState & 8) != 0) {
                    this.selectedItem = (byte) (this.selectedItem > 0 ? this.selectedItem - 1 : this.currentItems.length - 1);
                    this.repaint();
                    this.serviceRepaints();
                }
                break;
            // A running scene gets the whole held mask every tick, not single presses.
            case 5:
                if (this.sceneType == 0) {
                    this.seaScene.handleInput(this.keyState);
                    return;
                }
                if (this.sceneType == 2) {
                    this.bouncerScene.stepGame(this.keyState);
                    return;
                }
                if (this.sceneType == 1) {
                    this.reversiScene.handleKeys(this.keyState);
                    return;
                }
                break;
            case 6:
            case 7:
                if ((this.keyState & 4) != 0) {
                    // scrollIndex stays within 0 to reservedRows, so the slices copied in
                    // drawReference and drawRecordList stay inside their arrays.
                    if (this.scrollIndex < this.reservedRows) {
                        this.scrollIndex++;
                        this.repaint();
                        this.serviceRepaints();
                    }
                }
                if ((this.keyState & 8) != 0) {
                    if (this.scrollIndex > 0) {
                        this.scrollIndex--;
                        this.repaint();
                        this.serviceRepaints();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The left hint shows only on the splash, loading and menu screens, the right hint everywhere
     * except the main menu. Both are drawn from hintFontImage with the font metrics.
     */
    private void drawHints(Graphics g) {
        if (this.state != 6 && this.state != 8 && this.state != 7 && this.state != 5) {
            // Both hints sit on the line halfLineHeight + 3 px above the bottom. The left one
            // starts at x 11 and the right one 57 px from the right edge.
            drawGlyphBlock(g, this.leftHintText, this.screenHeight - this.halfLineHeight - 3, 11, this.hintFontImage);
        }
        if (this.state != 2) {
            drawGlyphBlock(g, this.rightHintText, this.screenHeight - this.halfLineHeight - 3, this.screenWidth - 57, this.hintFontImage);
        }
    }

    // Maps a key code to its bit in the key masks; the up key also sets bit 10.
    private synchronized void handleKey(int keyCode, boolean pressed) {
        int bit;
        switch (keyCode) {
            case -7: bit = 5; break;
            case -6: bit = 6; break;
            case -5: case 53: bit = 4; break;
            case -4: case 54: bit = 1; break;
            case -3: case 52: bit = 0; break;
            case -2: case 56: bit = 2; break;
            case -1: case 50: bit = 3; break;
            case 49: bit = 7; break;
            case 51: bit = 8; break;
            case 57: bit = 9; break;
            // Unlisted codes leave both masks untouched.
            default: return;
        }
        if (pressed) {
            // Presses and releases go to separate masks, so a press and release within one tick
            // are both seen: run applies the press first and the release afterwards.
            this.keysDown |= 1 << bit;
        } else {
            this.keysUp |= 1 << bit;
        }
        if (bit == 3) {
            if (pressed) {
                this.keysDown |= 1024;
            } else {
                this.keysUp |= 1024;
            }
        }
    }

    private void updateKeyState(boolean pressed) {
        // A press ORs keysDown into keyState. A release clears exactly the keysUp bits, so
        // keyState 20 (bits 4 and 16) with keysUp 4 becomes 16.
        if (pressed) {
            this.keyState |= this.keysDown;
        } else {
            this.keyState &= ~this.keysUp;
            this.keyReleasedFlag = false;
        }
    }

    public final void clearKeys() {
        // Called after each transition, so keys pressed during a blocking animation are discarded
        // and not acted on later.
        this.keyState = 0;
        this.keysDown = 0;
        this.keysUp = 0;
    }

    private void loadSubMenu() {
        // Called from setState(3), which brackets it with loadState 1 and 2. The list starts at
        // its first item.
        this.releaseModeImages();
        this.loadChoiceImages();
        this.currentItems = subItems;
        this.selectedItem = 0;
        this.repaint();
        this.serviceRepaints();
    }

    private void loadOptionsMenu() {
        this.releaseChoiceImages();
        this.loadGameImages();
        this.currentItems = optionItems;
        // The sub-menu choice becomes sceneType here. It then decides the scene, its reference
        // text and its record.
        this.sceneType = this.selectedItem;
        this.selectedItem = 0;
        this.scrollOffset = 0;
        this.repaint();
        this.serviceRepaints();
    }

    private void reloadFont() {
        this.loadedText = null;
        loadFont();
    }

    private void loadGameScreens() {
        // Scenery is loaded first because drawSky, which paints the loading animation, draws
        // backgroundImage.
        this.loadBackgroundImages();
        if (this.firstLoad) {
            // Loading animation for the first entry only. scrollOffset steps by 5 until it passes
            // twice midHeight plus 5: with midHeight 40 that is 16 frames up to 80. drawSky first
            // lowers the background and then parts the splash images.
            this.scrollOffset = 5;
            while (this.scrollOffset < this.midHeight * 2 + 5) {
                this.repaint();
                this.serviceRepaints();
                this.sleep(40);
                this.scrollOffset += 5;
            }
            this.firstLoad = false;
            releaseSplashImages();
            // state is set directly because setState is still running this load. It moves the
            // screen from the loading picture to the menu.
            this.state = 2;
        }
        this.loadBarImages();
        this.loadModeImages();
        // Needs halfLineHeight from loadBackgroundImages above.
        this.buildCharMetrics();
        this.currentItems = mainItems;
        this.selectedItem = 0;
        this.animateStages();
    }

    /**
     * Builds the menu in four stages. Each stage counts scrollOffset down by 5 every 40 ms from
     * its start value to 5 or below. Example: stage 3 on a 128 px screen paints 128, 123 … 8,
     * which is 25 frames or about one second.
     */
    private void animateStages() {
        this.mirrored = false;
        byte stageIndex = 1;
        while (stageIndex < 5) {
            this.stage = stageIndex;
            switch (this.stage) {
                case 1: this.scrollOffset = 28 + this.skyHeight; break;
                case 2: this.scrollOffset = this.horizonHeight; break;
                case 3: this.scrollOffset = this.screenWidth; break;
                case 4: this.scrollOffset = this.barHeight - 10; break;
                default: this.scrollOffset = 0; break;
            }
            while (this.scrollOffset > 5) {
                this.repaint();
                this.serviceRepaints();
                this.sleep(40);
                this.scrollOffset -= 5;
            }
            stageIndex++;
        }
        // The final stage is 6 with scrollOffset 0. drawMenuScreen treats it like any stage above
        // 4 and shows the items.
        this.stage = 5;
        this.fadeLevel = 15;
        this.scrollOffset = 0;
        this.stage = 6;
        this.repaint();
        this.serviceRepaints();
    }

    public final void run() {
        // Loops until stopGame clears gameThread. While loadState is not 2, no input is applied
        // and no sleep happens.
        while(Thread.currentThread() == this.gameThread) {
            if (this.loadState == 2) {
                if (this.keyPressedFlag) {
                    this.keyPressedFlag = false;
                    // Pending presses are merged and then cleared, so each press is processed
                    // once. The lock keeps handleKey from adding a press in between.
                    synchronized (this) {
                        this.updateKeyState(true);
                        this.keysDown = 0;
                    }
                    this.processKeys();
                    // exit may run inside processKeys, so the loop stops at once after it.
                    if (!this.running) return;
                }
                // On the second tick of a held key navigation is skipped. That gap makes a single
                // short press move the selection only once.
                if (this.idleTicks != 1) {
                    this.navigate();
                }
                // A release waits while keysDown still holds a press that arrived after the merge,
                // so that press is applied on the next pass before its release.
                if (this.keyReleasedFlag && this.keysDown == 0) {
                    synchronized (this) {
                        this.updateKeyState(false);
                        this.keysUp = 0;
                    }
                    this.releaseKeys();
                }
                if (this.keyState == 0) {
                    this.idleTicks = 0;
                } else {
                    this.idleTicks++;
                }
                // Scene 2 is polled every 100 ms, everything else every 300 ms, and held keys
                // repeat at that rate.
                if (this.state == 5 && this.sceneType == 2) {
                    this.sleep(100);
                } else {
                    this.sleep(300);
                }
            }
        }
    }

    public final void startGame() {
        // The loop thread starts first. The splash and loading sequence then runs on the calling
        // thread, and run applies no input until that sequence sets loadState to 2.
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.startLoading();
    }

    public final void stopGame() {
        // run's loop test fails on its next pass because the current thread is no longer
        // gameThread.
        this.gameThread = null;
    }

    public final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playRecordsIntro() {
        // Slides the records box in. The text itself is built by the first drawRecordList.
        this.slideIn();
    }

    /**
     * Builds the statistics text for one scene from record recordIndex + 1. Each of the eight
     * stored ints becomes a decimal string, and each label row gets its number's digits appended
     * as glyphs. If the store cannot be recreated, the bare labels are shown.
     */
    private void loadTextRecord(int recordIndex) {
        byte[][] labels = (recordIndex == 2 ? alternateLabels : defaultLabels);
        int count = labels.length;
        this.loadedText = new byte[count][];
        String[] values = new String[8];
        try {
            this.recordStore = RecordStore.openRecordStore(this.storeName, false);
        } catch (Exception e) {
        }
        try {
            // A missing store, or one without exactly three records, is rebuilt with zeros before
            // reading.
            if (this.recordStore == null || this.recordStore.getNumRecords() != 3) {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                }
                if (!this.createRecordStore()) {
                    this.loadedText = null;
                    this.loadedText = (recordIndex == 2 ? alternateLabels : defaultLabels);
                    return;
                }
                this.recordStore = RecordStore.openRecordStore(this.storeName, false);
            }
            this.recordStore.enumerateRecords(null, null, false);
            byte[] in = this.recordStore.getRecord(recordIndex + 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(in);
            DataInputStream dis = new DataInputStream(bais);
            // A record is eight ints written by DataOutputStream, 32 bytes.
            for(int i = 0; i < 8; i++) {
                values[i] = "" + dis.readInt();
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        try {
            // Rows 4 and 5 hold two numbers and one separator glyph each: values 4 and 5, then
            // values 6 and 7. Record 3's first two rows get no digits. Example: a label of 11
            // glyphs with values 12 and 3 gives 11 + 2 + 1 + 1 = 15 glyphs.
            for(int i = 0; i < this.loadedText.length; i++) {
                if (i == 4) {
                    this.loadedText[i] = new byte[labels[i].length + values[i].length() + values[i + 1].length() + 1];
                } else if (i == 5) {
                    this.loadedText[i] = new byte[labels[i].length + values[i + 1].length() + values[i + 2].length() + 1];
                } else {
                    this.loadedText[i] = new byte[labels[i].length + (recordIndex == 2 && i < 2 ? 0 : values[i].length())];
                }
            }
            // vi walks the values in step with the rows: one per row, plus one more on rows 4 and
            // 5 when the separator is placed, so row 5 starts at value 6.
            int vi = 0;
            int row = 0;
            while(row < this.loadedText.length) {
                int str = labels[row].length;
                for(int col = 0; col < this.loadedText[row].length; col++) {
                    if (col < labels[row].length) {
                        this.loadedText[row][col] = labels[row][col];
                    } else {
                        // Each digit character is parsed back to 0 to 9 and mapped through
                        // digitIndices to its glyph.
                        this.loadedText[row][col] = this.digitIndices[Integer.parseInt("" + values[vi].charAt(col - str))];
                        // After the last digit of the first number, glyph 13 is written and str
                        // moves past it, so the second number's digits are indexed from their own
                        // start.
                        if (row == 4 && str == labels[row].length && col - str == values[vi].length() - 1) {
                            col++;
                            this.loadedText[row][col] = 13;
                            vi++;
                            str = col + 1;
                        }
                        if (row == 5 && str == labels[row].length && col - str == values[vi].length() - 1) {
                            col++;
                            this.loadedText[row][col] = 13;
                            vi++;
                            str = col + 1;
                        }
                    }
                }
                row++; vi++;
            }
            // Records 1 and 2 get one extra heading row before the last row, seven rows in all.
            // With reservedRows 4, three rows are visible and scrollIndex runs from 0 to 4.
            if (recordIndex != 2) {
                byte[][] newText = new byte[labels.length + 1][];
                int j;
                for(j = 0; j < labels.length - 1; j++) {
                    newText[j] = this.loadedText[j];
                }
                newText[j] = new byte[]{28, 5, 10, 26, 28, 4};
                newText[j + 1] = this.loadedText[j];
                this.loadedText = null;
                this.loadedText = newText;
                this.reservedRows = 4;
                this.scrollIndex = 0;
            } else {
                // Record 3's rows all fit, so there is no scrollbar.
                this.reservedRows = 0;
                this.scrollIndex = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates record recordIndex + 1 with one result. Record 3 keeps only a best: category and
     * valA go to slots 2 and 3 when valA beats slot 3. Other records count results in slot 0 and
     * per category in slot category, and categories 1 and 2 keep their best valA with its valB in
     * slots 4 and 5 or 6 and 7.
     */
    public final void saveScore(int recordIndex, int category, int valA, int valB) {
        int[] stats = new int[8];
        try {
            // Unlike loadTextRecord, this opens with create enabled. A new empty store then fails
            // the three-record check and is rebuilt.
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (this.recordStore != null) {
                if (this.recordStore.getNumRecords() != 3) {
                    if (this.recordStore != null) {
                        this.recordStore.closeRecordStore();
                    }
                    if (!this.createRecordStore()) return;
                    this.recordStore = RecordStore.openRecordStore(this.storeName, false);
                }
                this.recordStore.enumerateRecords(null, null, false);
                byte[] in = this.recordStore.getRecord(recordIndex + 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(in);
                DataInputStream dis = new DataInputStream(bais);
                for(int i = 0; i < 8; i++) {
                    stats[i] = dis.readInt();
                }
                if (recordIndex == 2) {
                    // An equal valA is not written, so ties keep the earlier record.
                    if (stats[3] >= valA) {
                        this.recordStore.closeRecordStore();
                        return;
                    }
                    stats[2] = category;
                    stats[3] = valA;
                } else {
                    stats[0]++;
                    stats[category]++;
                    // Example: category 1 with valA 30 and valB 12, when slot 4 holds 25, sets
                    // slot 4 to 30 and slot 5 to 12. Slot 0 and slot 1 also each go up by one.
                    if (category == 1 && stats[4] < valA) {
                        stats[4] = valA;
                        stats[5] = valB;
                    } else if (category == 2 && stats[6] < valA) {
                        stats[6] = valA;
                        stats[7] = valB;
                    }
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for(int i = 0; i < 8; i++) {
                    if (i < stats.length) {
                        dos.writeInt(stats[i]);
                    } else {
                        dos.writeInt(0);
                    }
                }
                // The record is rewritten whole, eight ints in the order loadTextRecord reads
                // them.
                this.recordStore.setRecord(recordIndex + 1, baos.toByteArray(), 0, baos.toByteArray().length);
                this.recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes any old store, ignoring a missing one, then adds three records of eight zero ints. A
     * new store numbers records from 1, which getRecord(recordIndex + 1) relies on.
     */
    private boolean createRecordStore() {
        try {
            RecordStore.deleteRecordStore(this.storeName);
        } catch (Exception e) {
        }
        try {
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (this.recordStore != null) {
                for(int i = 0; i < 3; i++) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    for(int j = 0; j < 8; j++) {
                        dos.writeInt(0);
                    }
                    this.recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                }
                this.recordStore.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void paint(Graphics g) {
        // In state 5, loadState 1 means the panels are still opening over the new scene, and
        // loadState 2 means the scene draws itself. State 0 and unknown states show the splash.
        switch (this.state) {
            case 1:
                this.drawSky(g);
                break;
            case 2:
            case 3:
            case 4:
                this.drawMenuScreen(g);
                break;
            case 5:
                if (this.loadState == 1) {
                    this.drawGameScreen(g);
                }
                if (this.loadState == 2) {
                    this.drawActiveScene(g);
                }
                break;
            case 6:
                this.drawReference(g);
                break;
            case 7:
                this.drawRecordList(g);
                break;
            case 8:
                this.drawAuthors(g);
                break;
            case 0:
            default:
                this.drawSplash(g);
                break;
        }
    }

    /**
     * Panel is two thirds of the screen, centred above a 23 px bottom strip. Example: 128 × 160
     * gives width 86 at x 21 and height 91 at y 22.
     */
    public final void computeLayout() {
        this.panelWidth = (2 * this.screenWidth) / 3 + 1;
        this.panelHeight = (2 * (this.screenHeight - 23)) / 3;
        this.panelX = this.screenWidth / 6;
        this.panelY = (this.screenHeight - 23) / 6;
    }

    /**
     * Fills the centred panel and, when loaded, draws text rows vertically centred in it and sets
     * fadeLevel to 15. The colour in effect on entry is restored on both paths.
     */
    public final void drawPanel(Graphics g, byte[][] text, boolean loaded) {
        int color = g.getColor();
        g.setColor(16383956);
        this.computeLayout();
        g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        if (loaded) {
            this.fadeLevel = 15;
        }
        if (!loaded) {
            g.setColor(color);
            return;
        }
        // The block is centred on text.length rows 2 × halfLineHeight apart, less half a row, read
        // through GameMIDlet.currentScreen. Example: panelHeight 91, three rows and halfLineHeight
        // 6 give (91 - 36 + 6) / 2 = 30, plus panelY.
        int startY = (this.panelHeight - text.length * 
            GameMIDlet.currentScreen.halfLineHeight * 2 + GameMIDlet.currentScreen.halfLineHeight) / 2 + this.panelY;
        this.drawGlyphRows(g, text, startY);
        g.setColor(color);
    }

    private void drawSky(Graphics g) {
        // Loading picture in two phases. While scrollOffset is below midHeight, the background
        // slides down from above the screen over the sun. After that, midImage moves up by the
        // remaining offset and bandImage moves down.
        int cx = this.screenWidth / 2;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int skyY = 0;
        int midOff = 0;
        int bandOff = 0;
        if (this.scrollOffset < this.midHeight) {
            skyY = this.computeScroll(5, this.midHeight, this.screenHeight + 5);
            g.drawImage(this.sunImage, cx, this.screenHeight / 2, 3);
            // Clamped so the background never slides past its resting place.
            if (skyY > this.screenHeight) {
                skyY = this.screenHeight;
            }
        } else {
            skyY = this.screenHeight;
            // computeScroll reads the field, so the offset is rebased to the second phase and
            // restored afterwards.
            int saved = this.scrollOffset;
            this.scrollOffset -= this.midHeight;
            midOff = this.scrollOffset;
            bandOff = this.computeScroll(5, this.midHeight, this.bandHeight + 5);
            this.scrollOffset = saved;
        }
        g.drawImage(this.backgroundImage, cx, -this.screenHeight + skyY, 17);
        g.drawImage(this.midImage, cx, -midOff, 17);
        g.drawImage(this.bandImage, cx, this.screenHeight + bandOff, 33);
    }

    /**
     * Panels opening onto a new scene. The scene is painted below clipTop, the upper half of the
     * scenery is shifted up by scrollOffset and clipped above clipTop, and the lower half is
     * shifted down by sy.
     */
    private void drawGameScreen(Graphics g) {
        fillScreen(g, 10924235);
        int border = this.panelImage.getHeight() / 4;
        int clipTop = 53 - this.scrollOffset + border;
        int cx = this.screenWidth / 2;
        // sy grows from 0 toward screenHeight - 53 - 2 × border as scrollOffset reaches 53 +
        // border, so the lower half leaves the screen as the upper one does.
        int sy = this.computeScroll(5, 53 + border, this.screenHeight - 53 - border * 2);
        g.setClip(0, clipTop, this.screenWidth, this.screenHeight);
        switch (this.sceneType) {
            case 0:
                this.seaScene.paintGridBorder(g);
                this.seaScene.paintFrame(g);
                break;
            case 1:
                this.reversiScene.paint(g);
                break;
            case 2:
                this.bouncerScene.draw(g);
                break;
            default:
                break;
        }
        g.setClip(0, 0, this.screenWidth, clipTop);
        g.drawImage(this.backgroundImage, cx, -this.scrollOffset, 17);
        g.drawImage(this.skyImage, cx, 28 - this.scrollOffset, 17);
        g.drawImage(this.horizonImage, cx, -this.scrollOffset, 17);
        g.drawImage(this.panelImage, cx, 53 - this.scrollOffset, 17);

        g.setClip(0, sy + this.screenHeight / 2 + border * 2, this.screenWidth, this.screenHeight - sy);
        g.drawImage(this.backgroundImage, cx, sy, 17);
        g.drawImage(this.groundImage, cx, 84 + sy, 17);
        g.drawImage(this.panelImage, cx, 53 + sy, 17);

        // The progress strip splits at the centre and its halves move apart by barOff, each drawn
        // inside its own half-width clip.
        int barOff = this.computeScroll(5, 53 + border, this.screenWidth / 2) + 5;
        g.setClip(0, 53 + border, this.screenWidth / 2 - barOff, border * 2);
        this.drawProgressBar(g, barOff);
        g.setClip(this.screenWidth / 2 + barOff, 53 + border, this.screenWidth / 2 - barOff, border * 2);
        this.drawProgressBar(g, -barOff);
    }

    /**
     * Draws the strip across the middle of the panel with the 60 px bar centred and shifted left
     * by xOff. Example: on a 128 px screen, xOff 0 puts the bar at x 34, and frame 3 fills 30 px
     * as three bevelled 10 px cells.
     */
    private void drawProgressBar(Graphics g, int xOff) {
        int border = this.panelImage.getHeight() / 4;
        g.setColor(10858698);
        g.fillRect(0, 53 + border, this.screenWidth - xOff, border * 2);
        g.setColor(13489386);
        g.drawLine(0, 53 + border + 1, this.screenWidth - xOff, 53 + border + 1);
        int barX = -xOff + (this.screenWidth - 60) / 2;
        int barY = 53 + border * 2 - 2;
        g.fillRect(barX, barY, 10 * this.frame, 5);
        g.drawLine(barX, barY + 5 - 1, barX + 60, barY + 5 - 1);
        g.setColor(10858698);
        int sx = barX;
        for(int i = 0; i < this.frame; i++) {
            g.fillRect(sx + 1, barY + 1, 8, 3);
            sx += 10;
        }
        g.setColor(6715040);
        g.drawLine(0, 53 + border * 3, this.screenWidth - xOff, 53 + border * 3);
        g.drawLine(0, 53 + border * 3 - 1, this.screenWidth - xOff, 53 + border * 3 - 1);
        g.drawLine(barX, barY - 1, barX + 60, barY - 1);
        g.drawLine(barX - 1, barY - 1, barX - 1, barY + 5 - 1);
        g.drawLine(barX + 60 + 1, barY - 1, barX + 60 + 1, barY + 5 - 1);
        sx = barX;
        for(int i = 0; i < this.frame; i++) {
            g.drawLine(sx + 1, barY + 5 - 2, sx + 10 - 1, barY + 5 - 2);
            g.drawLine(sx + 10 - 1, barY + 1, sx + 10 - 1, barY + 5 - 2);
            sx += 10;
        }
    }

    /**
     * Layers the menu: background, then sky and ground, then from stage 2 the horizon, from stage
     * 3 the panel, from stage 4 the bar, and above 4 the item images and labels. Three-tone frame
     * lines follow, then the pressed up or down button. The colour in effect on entry is restored.
     */
    private void drawMenuScreen(Graphics g) {
        int color = g.getColor();
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int cx = this.screenWidth / 2;
        g.drawImage(this.backgroundImage, cx, 0, 17);
        int lineX = 0;
        int skyY = 0;
        int groundY = 0;
        int lineY = 50 + this.barHeight / 2;
        int sx = 2;
        int sy = 50;
        int sw = this.barHeight;
        int sh = this.barHeight;
        int gap = 2 + this.barHeight;
        int barOff = 0;
        if (this.stage == 1) {
            // Stage 1 lifts the sky by scrollOffset while the ground moves down in proportion.
            skyY = this.scrollOffset;
            groundY = this.computeScroll(5, 28 + this.skyHeight, this.screenHeight - 84);
        }
        g.drawImage(this.skyImage, cx, 28 - skyY, 17);
        g.drawImage(this.groundImage, cx, 84 + groundY, 17);
        if (this.stage > 1) {
            int horizY = 0;
            groundY = 0;
            lineX = 0;
            // Stage 2 drops the horizon and slides the frame lines from near the right and bottom
            // toward their resting place as scrollOffset falls.
            if (this.stage == 2) {
                horizY = this.scrollOffset;
                gap = this.screenWidth;
                groundY = this.computeScroll(5, this.horizonHeight, (this.screenHeight - lineY) / 6) + 5 * (this.screenHeight - lineY) / 6;
                lineX = this.computeScroll(5, this.horizonHeight, (this.screenWidth - 5) / 6) + 5 * (this.screenWidth - 5) / 6;
            }
            g.drawImage(this.horizonImage, cx, -horizY, 17);
        }
        if (this.stage > 2) {
            int panelX = 0;
            if (this.stage == 3) {
                // The panel moves from a screenWidth offset on the left to the centre as
                // scrollOffset counts down. When mirrored, the panel stays put and the progress
                // bar slides instead.
                if (!this.mirrored) {
                    panelX = this.scrollOffset;
                } else {
                    barOff = this.screenWidth - this.scrollOffset;
                }
            }
            g.drawImage(this.panelImage, cx - panelX, 53, 17);
            if (this.mirrored) {
                this.drawProgressBar(g, barOff);
            }
            // In stage 3 the frame lines move in quarter-width phases picked by scrollOffset. Each
            // phase rebases scrollOffset to its own start, so computeScroll measures progress
            // within that quarter. Example: on a 128 px screen an offset of 100 is past 96 and
            // uses the last phase with a local offset of 4.
            if (this.stage == 3) {
                gap = this.screenWidth;
                if (3 * this.screenWidth / 4 < this.scrollOffset) {
                    int saved = this.scrollOffset;
                    this.scrollOffset -= 3 * this.screenWidth / 4;
                    if (!this.mirrored) {
                        lineX = this.computeScroll(5, this.screenWidth / 4, (this.screenWidth - 5) / 2) + (this.screenWidth - 5) / 3;
                        groundY = 5 * (this.screenHeight - lineY) / 6;
                    } else if (this.frame <= 0) {
                        lineX = -this.computeScroll(5, this.screenWidth / 4, 10);
                        groundY = -this.computeScroll(5, this.screenWidth / 4, 10) - (lineY - 5);
                    } else {
                        lineX = -8;
                        groundY = -(lineY + 3);
                    }
                    this.scrollOffset = saved;
                } else if (this.screenWidth / 2 < this.scrollOffset) {
                    int saved = this.scrollOffset;
                    this.scrollOffset -= this.screenWidth / 2;
                    if (!this.mirrored) {
                        lineX = (this.screenWidth - 5) / 3;
                        groundY = this.computeScroll(5, this.screenWidth / 4, 5 * (this.screenHeight - lineY) / 6);
                    } else {
                        lineX = 0;
                        groundY = -this.computeScroll(5, this.screenWidth / 4, (lineY - 5) / 2) - (lineY - 5) / 2;
                    }
                    this.scrollOffset = saved;
                } else if (this.screenWidth / 4 < this.scrollOffset) {
                    int saved = this.scrollOffset;
                    this.scrollOffset -= this.screenWidth / 4;
                    if (!this.mirrored) {
                        lineX = this.computeScroll(5, this.screenWidth / 4, (this.screenWidth - 5) / 3);
                        groundY = 0;
                    } else {
                        lineX = 0;
                        groundY = -this.computeScroll(5, this.screenWidth / 4, (lineY - 5) / 2);
                    }
                    this.scrollOffset = saved;
                } else if (this.scrollOffset > 0) {
                    // Below a quarter width the bar shows as a 5 px high slice whose width sw
                    // follows computeScroll. sx is pushed right to keep it centred on x 5 when the
                    // slice is under 6 px wide.
                    sw = this.barHeight - this.computeScroll(5, this.screenWidth / 4, this.barHeight);
                    if (sw / 2 < 3) {
                        sx = 5 - sw / 2;
                    }
                    gap = sx + sw;
                    sh = 5;
                    lineY = sy = 50 + this.barHeight / 2 - 2;
                    g.setClip(sx, sy, sw, 5);
                    g.drawImage(this.barImage, 2, 50, 20);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
            }
        }
        if (this.stage > 3) {
            if (this.stage == 4) {
                // Stage 4 opens the bar vertically: the clip height is barHeight - scrollOffset,
                // centred on the bar's middle line.
                sy = 50 + this.barHeight / 2 - (sh = this.barHeight - this.scrollOffset) / 2;
                lineY = sy;
            }
            g.setClip(sx, sy, sw, sh);
            g.drawImage(this.barImage, 2, 50, 20);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.stage > 4 && !this.transitioning) {
            Image[][] imgs = this.modeImages;
            if (this.currentItems == subItems) {
                imgs = this.choiceImages;
            } else if (this.currentItems == optionItems) {
                imgs = this.gameImages;
            }
            int cx1 = 2 + this.barHeight;
            int cy1 = 50 + this.barHeight / 2;
            g.drawImage(imgs[0][this.selectedItem], cx1 + 3, cy1 + 1, 6);
            g.drawImage(imgs[1][this.selectedItem], 2 + this.barHeight / 2, cy1, 3);
            // The previous item's label is drawn above at y 36 and the next item's label below at
            // y 96, both wrapping around the list.
            int idx = this.selectedItem > 0 ? this.selectedItem - 1 : this.currentItems.length - 1;
            int tw = this.drawGlyphs(g, this.currentItems[idx], 36 - this.halfLineHeight / 2);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(16777215);
            g.drawLine(0, 36, 5, 36);
            // The white line at y 36 is broken around the label text, whose width drawGlyphs
            // returned.
            g.drawLine(22, 36, (this.screenWidth - tw) / 2 - 2, 36);
            g.drawLine((this.screenWidth - tw) / 2 + tw, 36, 99, 36);
            idx = this.selectedItem < this.currentItems.length - 1 ? this.selectedItem + 1 : 0;
            tw = this.drawGlyphs(g, this.currentItems[idx], 96 - this.halfLineHeight / 2);
            // The arrow is drawn three times with clips left of, right of and below the next
            // label, so it never covers that label.
            g.setClip(0, 0, (this.screenWidth - tw) / 2, this.screenHeight);
            g.drawImage(this.arrowImage, cx, 96, 17);
            g.setClip((this.screenWidth - tw) / 2 + tw, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.arrowImage, cx, 96, 17);
            g.setClip((this.screenWidth - tw) / 2, 96 + this.halfLineHeight / 2, tw, this.screenHeight);
            g.drawImage(this.arrowImage, cx, 96, 17);
            this.drawHints(g);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.stage > 4) {
            lineY = 50;
        }
        if (this.stage > 1) {
            g.setColor(11714528);
            // Each tone is offset by one pixel. When gap is below screenWidth, the vertical line
            // breaks around the bar and a frame is drawn around the bar's clip.
            g.drawLine(0, lineY + groundY - 2, gap + 1, lineY + groundY - 2);
            if (gap != this.screenWidth) {
                g.drawLine(5 + lineX, 0, 5 + lineX, sy - 2);
                g.drawLine(5 + lineX, sy + sh + 2, 5 + lineX, this.screenHeight);
                g.drawLine(sx - 2, sy, sx - 2, sy + sh + 2);
                g.drawLine(sx + sw, sy, sx + sw, sy + sh);
                g.drawLine(sx - 2, sy + sh, this.screenWidth, sy + sh);
            } else {
                g.drawLine(5 + lineX, 0, 5 + lineX, this.screenHeight);
            }

            g.setColor(8889322);
            g.drawLine(0, lineY + groundY - 1, gap, lineY + groundY - 1);
            if (gap != this.screenWidth) {
                g.drawLine(5 + lineX + 1, 0, 5 + lineX + 1, sy - 2);
                g.drawLine(5 + lineX + 1, sy + sh + 2, 5 + lineX + 1, this.screenHeight);
                g.drawLine(sx - 1, sy + 1, sx - 1, sy + sh + 1);
                g.drawLine(sx + sw + 1, sy - 1, sx + sw + 1, sy + sh);
                g.drawLine(sx - 1, sy + sh + 1, this.screenWidth, sy + sh + 1);
            } else {
                g.drawLine(5 + lineX + 1, 0, 5 + lineX + 1, this.screenHeight);
            }

            g.setColor(2184923);
            g.drawLine(0, lineY + groundY, gap - 1, lineY + groundY);
            if (gap != this.screenWidth) {
                g.drawLine(5 + lineX + 2, 0, 5 + lineX + 2, sy - 2);
                g.drawLine(5 + lineX + 2, sy + sh + 2, 5 + lineX + 2, this.screenHeight);
                g.drawLine(sx, sy + 2, sx, sy + sh);
                g.drawLine(sx + sw + 2, sy - 2, sx + sw + 2, sy + sh);
                g.drawLine(sx - 2, sy + sh + 2, this.screenWidth, sy + sh + 2);
            } else {
                g.drawLine(5 + lineX + 2, 0, 5 + lineX + 2, this.screenHeight);
            }
        }

        // The button image is a two-frame strip. Bit 4 shows its left half at y 84 and bit 8 its
        // right half at y 39, aligned to the sky image.
        int bx = (this.screenWidth - this.skyImage.getWidth()) / 2;
        if ((this.keyState & 4) != 0) {
            g.setClip(51 + bx, 84, this.buttonImage.getWidth() / 2, this.buttonImage.getHeight());
            g.drawImage(this.buttonImage, 51 + bx, 84, 20);
        } else if ((this.keyState & 8) != 0) {
            g.setClip(51 + bx, 39, this.buttonImage.getWidth() / 2, this.buttonImage.getHeight());
            g.drawImage(this.buttonImage, 51 - this.buttonImage.getWidth() / 2 + bx, 39, 20);
        }
        g.setColor(color);
    }

    /**
     * Maps this.scrollOffset linearly onto distance, which is why callers rebase the field before
     * calling. Example: factor 5, totalSteps 50, distance 105 and scrollOffset 25 give step 5 of
     * 10, so 100 × 5 / 10 = 50.
     */
    private int computeScroll(int scrollFactor, int totalSteps, int distance) {
        int noScrollSteps = distance - scrollFactor;
        int scrollSteps = totalSteps / scrollFactor;
        int currentStep = this.scrollOffset / scrollFactor;
        int result = noScrollSteps * currentStep / scrollSteps;
        if (currentStep < noScrollSteps - noScrollSteps * scrollSteps / scrollSteps) {
            result -= noScrollSteps - noScrollSteps * scrollSteps / scrollSteps - currentStep;
        }
        return result;
    }

    private int drawGlyphs(Graphics g, byte[] glyphs, int startY) {
        byte[][] wrapper = {glyphs};
        // One row, drawn with the main font and centred.
        return this.drawGlyphBlock(g, wrapper, startY, -1, null);
    }

    public final int drawGlyphRows(Graphics g, byte[][] rows, int startY) {
        return this.drawGlyphBlock(g, rows, startY, -1, null);
    }

    /**
     * Draws each row of glyph indices on its own line, 2 × halfLineHeight apart. Each glyph is
     * clipped to its cell and the atlas is shifted so the cell lands at startX. With fixedX -1
     * each row is centred and the widest row's width is returned. Any other fixedX left-aligns the
     * rows and returns 0. A null atlas means fontImage.
     */
    private int drawGlyphBlock(Graphics g, byte[][] rows, int startY, int fixedX, Image atlas) {
        int totalWidth = 0;
        for(int row = 0; row < rows.length; row++) {
            int rowWidth = 0;
            int startX = fixedX;
            if (fixedX == -1) {
                for(int col = 0; col < rows[row].length; col++) {
                    // The advance is the glyph width plus 1 px. Example: widths 5, 5 and 4 make a
                    // 17 px row, centred at (128 - 17) / 2 = 55 on a 128 px screen.
                    rowWidth += this.charMetrics[0][rows[row][col]] + 1;
                }
                if (rowWidth > totalWidth) {
                    totalWidth = rowWidth;
                }
                startX = (this.screenWidth - rows[row].length * rowWidth / rows[row].length) / 2;
            }
            // Text beside a scrollbar is nudged 3 px left.
            if (this.state == 6 || (this.state == 7 && this.reservedRows != 0)) {
                startX -= 3;
            }
            for(int col = 0; col < rows[row].length; col++) {
                g.setClip(startX, startY, this.charMetrics[0][rows[row][col]], this.halfLineHeight);
                g.drawImage(atlas == null ? this.fontImage : atlas, startX - this.charMetrics[2][rows[row][col]], startY - this.charMetrics[1][rows[row][col]], 20);
                startX += this.charMetrics[0][rows[row][col]] + 1;
            }
            startY += this.halfLineHeight * 2;
        }
        return totalWidth;
    }

    private void drawSplash(Graphics g) {
        int cx = this.screenWidth / 2;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.sunImage, cx, this.screenHeight / 2, 3);
        g.drawImage(this.midImage, cx, 0, 17);
        g.drawImage(this.bandImage, cx, this.screenHeight, 33);
    }

    private void drawActiveScene(Graphics g) {
        switch (this.sceneType) {
            case 0:
                this.seaScene.paint(g);
                break;
            case 1:
                this.reversiScene.paint(g);
                break;
            case 2:
                this.bouncerScene.draw(g);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the canvas size, not screenWidth and screenHeight, to cover the whole display. The clip
     * is left at full screen and only the colour is restored.
     */
    public final void fillScreen(Graphics g, int color) {
        int h = this.getHeight();
        int w = this.getWidth();
        g.setClip(0, 0, w, h);
        int prev = g.getColor();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(prev);
    }

    /**
     * Draws value right-aligned with its last digit at xRight, each cell w wide with 1 px between
     * cells. Digit d is taken from the strip at w × d and a minus sign from cell 10. The do-while
     * draws 0 as one digit. Example: -45 with w 5 puts 5 at xRight, 4 at xRight - 6 and the minus
     * sign at xRight - 12.
     */
    public static void drawNumber(Graphics g, int value, Image img, int y, int xRight, byte w, byte h) {
        int neg = 0;
        if (value < 0) {
            neg = 1;
            value = -value;
        }
        int digit = 0;
        do {
            byte dig = (byte)(value % 10);
            g.setClip(xRight - (w + 1) * digit, y, w, h);
            g.drawImage(img, xRight - (w + 1) * digit - w * dig, y, 20);
            value /= 10;
            digit++;
        } while(value > 0);
        if (neg != 0) {
            g.setClip(xRight - (w + 1) * digit, y, w, h);
            g.drawImage(img, xRight - (w + 1) * digit - w * 10, y, 20);
        }
    }

    // File I/O and text handling

    private static void closeResource() {
        // The field is nulled even if close throws, so the next openResource or readResource sees
        // no open stream.
        try {
            resourceStream.close();
        } catch (Exception ex) {
        } finally {
            resourceStream = null;
        }
    }

    private static void openResource(String path) throws Exception {
        closeResource();
        // Resources are found through the MIDlet's class. A missing one gives a null stream, the
        // first read throws, and the readers catch that.
        InputStream raw = GameMIDlet.instance.getClass().getResourceAsStream(path);
        resourceStream = new DataInputStream(raw);
    }

    private void unloadReferenceTexts() {
        // All three texts are dropped so each is read again next time, and the main font that
        // slideIn replaced is restored.
        this.reversiText = null;
        this.seaText = null;
        this.bouncerText = null;
        loadFont();
    }

    private void drawRecordList(Graphics g) {
        // Built on first paint for the chosen scene. Only loadedText.length - reservedRows rows,
        // starting at scrollIndex, are drawn.
        if (this.loadedText == null) {
            this.loadTextRecord(this.sceneType);
        }
        byte[][] visible = new byte[this.loadedText.length - this.reservedRows][];
        int idx = this.scrollIndex;
        int i = 0;
        while(idx < visible.length + this.scrollIndex) {
            visible[i] = this.loadedText[idx];
            idx++; i++;
        }
        this.drawScroll(g, false, this.reservedRows, this.scrollIndex, visible);
    }

    private void clearAuthors() {
        // Frees the image and restores the main font that slideIn replaced.
        this.authorsImage = null;
        loadFont();
    }

    /**
     * /A.s is loaded on first paint; clearAuthors drops it.
     */
    private void drawAuthors(Graphics g) {
        if (this.authorsImage == null) {
            byte[][] data = new byte[1][];
            loadImageData("/A.s", data);
            this.authorsImage = Image.createImage(data[0], 0, data[0].length);
        }
        this.drawScroll(g, false, 0, 0, null);
        int hx = (this.screenWidth - this.horizonImage.getWidth()) / 2;
        int hy = 34 + 3 * this.horizonHeight / 2;
        // x moves with sideOffset, so the picture slides with the box. The picture is
        // left-anchored and vertically centred at 34 + 1.5 × horizonHeight.
        int tx = -this.sideOffset - hx + (this.screenWidth - this.authorsImage.getWidth()) / 2;
        g.setClip(0, 34, this.screenWidth, 72);
        g.drawImage(this.authorsImage, tx, hy, 6);
    }
    private void drawReference(Graphics g) {
        // After loading, plain drawing skips the frame and scenery and redraws only the box
        // interior on each scroll step.
        boolean clean = this.loadState != 1;
        if (this.sceneType == 1) {
            if (this.reversiText == null) {
                // The array size fixes the row count. Example: horizonHeight 20 and halfLineHeight
                // 6 leave 72 - 20 - 6 = 46 px, three 12 px rows, so 50 rows give reservedRows 47.
                this.reversiText = new byte[50][];
                readResource("/RefRev.s", 0, 0, this.reversiText, 0);
                int remaining = 72 - this.horizonHeight - 6;
                this.reservedRows = (byte)(this.reversiText.length - remaining / (this.halfLineHeight * 2));
                this.scrollIndex = 0;
            }
            int count = this.reversiText.length - this.reservedRows;
            byte[][] slice = new byte[count][];
            int idx = this.scrollIndex;
            int i = 0;
            while(idx < slice.length + this.scrollIndex) {
                slice[i] = this.reversiText[idx];
                idx++; i++;
            }
            this.drawScroll(g, clean, this.reservedRows, this.scrollIndex, slice);
        }
        if (this.sceneType == 0) {
            if (this.seaText == null) {
                // Same layout as the other texts, with 42 rows.
                this.seaText = new byte[42][];
                readResource("/RefSea.s", 0, 0, this.seaText, 0);
                int remaining = 72 - this.horizonHeight - 6;
                this.reservedRows = (byte)(this.seaText.length - remaining / (this.halfLineHeight * 2));
                this.scrollIndex = 0;
            }
            int count = this.seaText.length - this.reservedRows;
            byte[][] slice = new byte[count][];
            int idx = this.scrollIndex;
            int i = 0;
            while(idx < slice.length + this.scrollIndex) {
                slice[i] = this.seaText[idx];
                idx++; i++;
            }
            this.drawScroll(g, clean, this.reservedRows, this.scrollIndex, slice);
        }
        if (this.sceneType == 2) {
            if (this.bouncerText == null) {
                // Same layout as the other texts, with 51 rows.
                this.bouncerText = new byte[51][];
                readResource("/RefBoun.s", 0, 0, this.bouncerText, 0);
                int remaining = 72 - this.horizonHeight - 6;
                this.reservedRows = (byte)(this.bouncerText.length - remaining / (this.halfLineHeight * 2));
                this.scrollIndex = 0;
            }
            int count = this.bouncerText.length - this.reservedRows;
            byte[][] slice = new byte[count][];
            int idx = this.scrollIndex;
            int i = 0;
            while(idx < slice.length + this.scrollIndex) {
                slice[i] = this.bouncerText[idx];
                idx++; i++;
            }
            this.drawScroll(g, clean, this.reservedRows, this.scrollIndex, slice);
        }
    }

    // Reads a nested array resource; the top-level header gives nesting depth, element size and count.
    public static void readResource(String path, int depth, int elemSize, Object out, int arrayLen) {
        byte type = 0;
        byte size = 0;
        short length = 0;
        try {
            // Only the outermost call finds no open stream: it opens the file and reads the
            // header. Nested calls take depth, size and count from their parameters and keep
            // reading the same stream.
            if (resourceStream == null) {
                readDepth = 0;
                openResource(path);
                type = resourceStream.readByte();
                size = resourceStream.readByte();
                length = resourceStream.readShort();
            } else {
                type = (byte)depth;
                size = (byte)elemSize;
                length = (short)arrayLen;
            }
            for (int i = 0; i < length; i++) {
                switch (type) {
                    case 0:
                        int val = 0;
                        // Element values are little-endian in size bytes, while the header count
                        // and sublist lengths come from readShort, which is big-endian.
                        for (int b = 0; b < size; b++) {
                            val |= resourceStream.read() << (b << 3);
                        }
                        // Size 1 fills a byte array and any other size a short array, so out must
                        // have the matching type and at least length entries, or the read stops in
                        // the catch.
                        if (size == 1) {
                            ((byte[])out)[i] = (byte)val;
                        } else {
                            ((short[])out)[i] = (short)val;
                        }
                        break;

                    case 1:
                    case 2:
                        int sublen = resourceStream.readShort();
                        if (type == 1) {
                            if (size == 1) {
                                ((byte[][])out)[i] = new byte[sublen];
                            } else {
                                ((short[][])out)[i] = new short[sublen];
                            }
                        } else {
                            if (size == 1) {
                                ((byte[][][])out)[i] = new byte[sublen][];
                            } else {
                                ((short[][][])out)[i] = new short[sublen][];
                            }
                        }
                        // readDepth rises around the recursion, so a nested call's finally block
                        // does not close the stream the outer call still reads.
                        readDepth++;
                        readResource("-1", type - 1, size, ((Object[])out)[i], sublen);
                        readDepth--;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            try {
                if (readDepth == 0) {
                    closeResource();
                }
            } catch (Exception ex) {
            }
        }
    }

    // Scroller and screen transitions

    public final void drawScroll(Graphics g, boolean plain, int rowCount, int scrollPos, byte[][] text) {
        // During a transition the menu is painted first, so the box slides over it.
        if (this.transitioning) {
            this.drawMenuScreen(g);
        }
        // hxRight is the box's right edge: screenWidth - hx when sideOffset is 0, and off the left
        // edge when sideOffset equals screenWidth. Example: a 128 px screen with a 120 px horizon
        // image gives hx 4, so a settled box ends at x 124.
        int hx = (this.screenWidth - this.horizonImage.getWidth()) / 2;
        int hxRight = this.screenWidth - this.sideOffset - hx;
        if (!plain) {
            // In a running scene the top and bottom scenery strips are redrawn shifted by
            // topOffset and bottomOffset. Scene 0's grid stays visible between them while the box
            // is still moving.
            if (this.state == 5) {
                g.setClip(0, 0, this.screenWidth, 34 - this.topOffset);
                g.drawImage(this.backgroundImage, hx, -this.topOffset, 20);
                g.drawImage(this.skyImage, hx, -this.topOffset + 28, 20);
                g.setClip(0, 106 + this.bottomOffset, this.screenWidth, this.screenHeight - 106);
                g.drawImage(this.backgroundImage, hx, this.bottomOffset, 20);
                g.drawImage(this.groundImage, hx, this.bottomOffset + 84, 20);
                if (this.sideOffset > 0) {
                    if (this.state == 5 && this.sceneType == 0) {
                        g.setClip(0, 34 - this.topOffset, this.screenWidth, 72 + this.topOffset + this.bottomOffset);
                        this.seaScene.paintGridBorder(g);
                        this.seaScene.paintFrame(g);
                    }
                }
                g.setClip(0, 0, this.screenWidth, this.horizonHeight);
                g.drawImage(this.horizonImage, hx, -this.topOffset, 20);
            }
            // The top and bottom halves of the horizon image form the box's caps and move with
            // hxRight.
            g.setClip(0, 34, this.screenWidth, this.horizonHeight / 2);
            g.drawImage(this.horizonImage, hxRight, 34, 24);
            g.setClip(0, 106 - this.horizonHeight / 2, this.screenWidth, this.horizonHeight / 2);
            g.drawImage(this.horizonImage, hxRight, 106 - this.horizonHeight, 24);
        }
        g.setClip(0, 34, this.screenWidth, 72);
        int color = g.getColor();
        // The interior runs from half the horizon height below y 34 to the same distance above y
        // 106, with a 6 px rim at each side.
        int bodyTop = 34 + this.horizonHeight / 2;
        int bodyBottom = 106 - this.horizonHeight / 2;
        int innerLeft = hxRight - this.screenWidth + 1 + 6;
        g.setColor(10924235);
        g.fillRect(0, bodyTop, hxRight, bodyBottom - bodyTop);
        g.setColor(10858698);
        g.fillRect(hxRight - 6, bodyTop, 6, bodyBottom - bodyTop);
        g.fillRect(innerLeft - 6, bodyTop, 6, bodyBottom - bodyTop);
        g.setColor(13489386);
        g.drawLine(innerLeft, bodyBottom - 1, hxRight - 6 - 1, bodyBottom - 1);
        g.drawLine(innerLeft, bodyBottom - 2, hxRight - 6 - 1, bodyBottom - 2);
        g.drawLine(hxRight - 6 - 1, bodyTop + 1, hxRight - 6 - 1, bodyBottom - 1);
        g.drawLine(hxRight - 6 - 2, bodyTop + 1, hxRight - 6 - 2, bodyBottom - 1);
        g.setColor(6715040);
        g.drawLine(innerLeft, bodyTop + 1, hxRight - 6 - 1, bodyTop + 1);
        g.drawLine(innerLeft, bodyTop + 2, hxRight - 6 - 2, bodyTop + 2);
        g.drawLine(innerLeft, bodyTop + 1, innerLeft, bodyBottom - 1);
        g.drawLine(innerLeft + 1, bodyTop + 1, innerLeft + 1, bodyBottom - 2);
        // Shrinks to the inner area and places the scrollbar track 14 px in from the right edge.
        bodyBottom-=3;
        bodyTop+=3;
        hxRight-=14;
        if (rowCount > 0) {
            // The thumb is 12 px tall. scrollPos 0 puts it at the top and scrollPos equal to
            // rowCount at the bottom; rowCount 0 draws no scrollbar.
            int thumbTop = bodyTop + scrollPos * (bodyBottom - bodyTop - 12) / rowCount;
            g.setColor(13489386);
            g.drawLine(hxRight - 1, bodyTop, hxRight - 1, bodyBottom);
            g.setColor(10858698);
            g.fillRect(hxRight, thumbTop, 6, 12);
            g.setColor(13489386);
            g.drawLine(hxRight, thumbTop, hxRight, thumbTop + 12);
            g.drawLine(hxRight, thumbTop, hxRight + 6, thumbTop);
            g.setColor(6715040);
            g.drawLine(hxRight + 6, thumbTop, hxRight + 6, thumbTop + 12);
            g.drawLine(hxRight, thumbTop + 12, hxRight + 6, thumbTop + 12);
        }
        // Text is drawn only once the box has settled, centred in a 72 px area starting at y 35.
        if (this.sideOffset == 0 && text != null) {
            this.panelHeight = 72;
            this.panelY = 35;
            int startY = (this.panelHeight - text.length * this.halfLineHeight * 2 + this.halfLineHeight) / 2 + this.panelY;
            this.drawGlyphRows(g, text, startY);
        }
        if (this.sideOffset == 0) {
            this.drawHints(g);
        }
        g.setColor(color);
    }

    /**
     * Slides the box in from the left over screenWidth / 5 frames of 40 ms, while topOffset and
     * bottomOffset shrink to 0 over the same frames. The hint font replaces fontImage for as long
     * as a box is shown.
     */
    public final void slideIn() {
        if (this.state == 5) {
            this.loadBackgroundImages();
        }
        this.loadHintFont();
        int speed = this.screenWidth / 5;
        this.topOffset = 34;
        // Each frame removes stepTop, plus 1 px in each of the last remW frames, so the total is
        // exactly 34. Example: width 128 gives speed 25, stepTop 1 and remW 9, so 25 + 9 = 34.
        // With height 160, bottomOffset 54 gives stepBot 2 and remH 4, so 50 + 4 = 54.
        int stepTop = 34 / speed;
        this.bottomOffset = this.screenHeight - 34 - 72;
        int stepBot = this.bottomOffset / speed;
        int remW = 34 - stepTop * speed;
        int remH = this.bottomOffset - stepBot * speed;
        this.sideOffset = this.screenWidth;
        while (this.sideOffset > 5) {
            this.repaint();
            this.serviceRepaints();
            this.sleep(40);
            this.topOffset -= stepTop;
            if (speed <= remW) {
                this.topOffset--;
            }
            this.bottomOffset -= stepBot;
            if (speed <= remH) {
                this.bottomOffset--;
            }
            speed--;
            this.sideOffset -= 5;
        }
        // Snaps to the settled position, then repaints at fadeLevel 0 and again at 15.
        this.sideOffset = 0;
        this.topOffset = 0;
        this.bottomOffset = 0;
        this.fadeLevel = 0;
        this.repaint();
        this.serviceRepaints();
        this.fadeLevel = 15;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Reverse of slideIn. sideOffset grows from 5 to screenWidth in 5 px steps every 20 ms with
     * transitioning set, so the box slides off to the left over the menu.
     */
    private void fadeOutScreen() {
        this.flashTransition(true);
        this.transitioning = true;
        this.sideOffset = 5;
        while (this.sideOffset < this.screenWidth) {
            this.repaint();
            this.serviceRepaints();
            this.sleep(20);
            this.sideOffset += 5;
        }
        this.sideOffset = this.screenWidth;
        this.repaint();
        this.serviceRepaints();
        this.transitioning = false;
    }
    private void flashTransition(boolean enable) {
        // With true, paints one frame with transitioning set and then clears the flag. With false,
        // nothing happens.
        if (enable) {
            this.transitioning = true;
            this.repaint();
            this.serviceRepaints();
            this.transitioning = false;
        }
    }

    private void setState(byte next) {
        // Sets the state, blocks input, and runs that state's load or animation on the calling
        // thread. It then clears keys pressed meanwhile and re-enables input.
        this.state = next;
        this.loadState = 1;
        switch (this.state) {
            case 1:
                // The splash shows in state 0 for two seconds, then case 1 falls into case 2, and
                // loading the menu moves the state to 2.
                this.state = 0;
                this.pause();
                this.state = 1;
            case 2:
                this.loadGameScreens();
                break;
            case 3:
                this.loadSubMenu();
                break;
            case 4:
                this.loadOptionsMenu();
                break;
            case 5:
                this.startScene();
                break;
            case 6:
                this.playSlideOutro();
                break;
            case 7:
                this.playRecordsIntro();
                break;
            case 8:
                // The authors box uses the same slide as the reference box. Its picture is loaded
                // by the first drawAuthors.
                this.playSlideOutro();
            default:
                break;
        }
        this.clearKeys();
        this.loadState = 2;
    }

    private void pause() {
        // repaint without serviceRepaints, so the splash appears during the two-second sleep.
        this.repaint();
        this.sleep(2000);
    }

    private void playSlideOutro() {
        // Same box slide as playRecordsIntro.
        this.slideIn();
    }

    private void releaseSceneImages() {
        // Also drops hintFontImage, which drawHints needs. loadBackgroundImages reloads all five.
        this.backgroundImage = null;
        this.horizonImage = null;
        this.skyImage = null;
        this.groundImage = null;
        this.hintFontImage = null;
    }

    private void releaseBarImages() {
        this.barImage = null;
        this.panelImage = null;
        this.buttonImage = null;
        this.arrowImage = null;
    }

    private void releaseModeImages() {
        // Returns early when the set was never loaded or is already freed.
        if (this.modeImages == null) {
            return;
        }
        for(int i = 0; i < this.modeImages.length; i++) {
            this.modeImages[i] = null;
        }
        this.modeImages = null;
    }

    private void releaseChoiceImages() {
        if (this.choiceImages == null) {
            return;
        }
        for(int i = 0; i < this.choiceImages.length; i++) {
            this.choiceImages[i] = null;
        }
        this.choiceImages = null;
    }

    private void releaseGameImages() {
        if (this.gameImages == null) {
            return;
        }
        for(int i = 0; i < this.gameImages.length; i++) {
            this.gameImages[i] = null;
        }
        this.gameImages = null;
    }

    private void releaseSplashImages() {
        // Not needed again, because firstLoad stays false after the first load.
        this.sunImage = null;
        this.midImage = null;
        this.bandImage = null;
    }

    public static void vibrate() {
        try {
            // Vibrates through the device-control API, 600 ms at level 100. If that throws, a 200
            // ms vibration through Display is tried, and any failure of that is ignored as well.
            DeviceControl.startVibra(100, 600L);
        } catch (Exception ex) {
            try {
                Display.getDisplay(GameMIDlet.instance).vibrate(200);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Restores the /F.s main font after loadHintFont replaced fontImage.
     */
    public final void loadFont() {
        byte[][] data = new byte[1][];
        loadImageData("/F.s", data);
        fontImage = Image.createImage(data[0], 0, data[0].length);
    }

}
