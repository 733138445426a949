/*
 * Drives the game screen: it sets up shared state, loads images and sounds, turns key and pointer
 * input into state changes, and repaints on a fixed timer. The GameCanvas logic object is built
 * first because loadImages ends in newGame, which writes the logic object's timers. The score
 * store must also exist before loadImages reads the best score. Pointer events go straight to the
 * logic object, while keyPressed itself moves GameConfig.gameState between menu, play, game over
 * and other screens. run asks for a repaint every 25 ms, and paint draws each frame offscreen
 * through the logic object's render.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends Canvas implements Runnable 
{
	MIDlet midlet;
	private Player[] sounds;
	private GameCanvas logic = null;
	ScoreStore scores;
	/**
	 * Set to the latest constructed canvas; keyPressed routes several calls through it rather than
	 * through this.
	 */
	private static GameCanvas2 instance;
	private Image buffer;
	/**
	 * Highlighted entry, 1 to 4, on the main and link menus; keyPressed wraps it at both ends and
	 * sets it to 0 when a menu choice leads to state 3 or 7.
	 */
	int menuSelection = 1;
	Image[] digitImages;
	Image[] scaledDigits;
	Image[] numberImages;
	Image[] soundIcons;
	Image[] helpIcons;
	Image publisherLogo;
	Image targetBox;
	Image topPattern;
	Image aboutText;
	Image aboutFont;
	Image backButton;
	Image bestScoreBox;
	Image bigPopup;
	Image congratsPopup;
	Image congratsFont;
	Image controlIcon;
	Image youHaveFont;
	Image gameBoard;
	Image star;
	Image swipeHint;
	Image gameOverFont;
	Image helpButton;
	Image helpFont;
	Image menuButton;
	Image playButton;
	Image restartButton;
	Image scoreBox;
	Image scoreFont;
	Image scorePreview;
	Image splashFont;
	Image helpHand;
	Image helpArrow;
	Image helpArrowAlt;
	Image scoreButton;
	Image exitButton;
	Image selectBack;
	Image selectBig;
	Image selectIcon;
	Image selectSmall;
	int score = 0;
	int bestScore = 0;
	int level = 2;
	/**
	 * 5 by 5 board, filled with Cell objects once in loadImages and reused by every newGame.
	 */
	Cell[][] grid;
	private boolean[] flags = new boolean[5];
	/**
	 * 0 means no move for this key press; keyPressed sets 1 for LEFT, 2 for RIGHT, 3 for DOWN and
	 * 4 for UP.
	 */
	int swipeDirection = 0;
	int endScreenFrames = 0;
	/**
	 * Counts accepted moves; keyPressed uses it to allow only LEFT first, then only UP, then any
	 * direction.
	 */
	int moveCount = 0;

	public GameCanvas2(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);

		// The size is read after full-screen mode is set so it covers the whole display, and the
		// scaled size starts equal to it.
		GameConfig.screenWidth = getWidth();
		GameConfig.screenHeight = getHeight();
		GameConfig.scaledWidth = GameConfig.screenWidth;
		GameConfig.scaledHeight = GameConfig.screenHeight;
		// Any exception silently stops the rest of setup, so gameState becomes 0 only when all
		// four steps finish.
		try {
			logic = new GameCanvas(this);
			scores = new ScoreStore();
			loadImages();
			loadSounds();
			GameConfig.gameState = 0;
		} catch (Exception exception) {
		}
	}

	/**
	 * loadImage returns null for a missing file instead of throwing, so an absent image only
	 * leaves its field null; an exception thrown further on silently ends the method early.
	 */
	private void loadImages() {
		try {
			helpHand = loadImage("help_hand.png");
			helpArrow = loadImage("help_arrow.png");
			helpArrowAlt = loadImage("help_arrow1.png");

			publisherLogo = loadImage("hututugames.png");
			// Twelve images loaded from files named by index, 0.png through 11.png.
			numberImages = new Image[12];
			for (int i = 0; i < numberImages.length; i++) {
				numberImages[i] = loadImage(i + ".png");
			}

			helpIcons = new Image[4];
			helpIcons[0] = loadImage("help_icon.png");
			helpIcons[1] = loadImage("hututu_icon.png");
			helpIcons[2] = loadImage("facebook_icon.png");
			helpIcons[3] = loadImage("google_icon.png");

			aboutText = loadImage("about_text.png");
			aboutFont = loadImage("aboutus_font.png");
			backButton = loadImage("back.png");
			bestScoreBox = loadImage("best_score_box.png");
			bigPopup = loadImage("big_popup.png");
			congratsPopup = loadImage("congrats_popup.png");
			congratsFont = loadImage("congratulation_font.png");
			loadImage("continue_button.png");
			loadImage("continue_font.png");
			controlIcon = loadImage("control_icon.png");
			loadImage("fill_bar.png");
			gameBoard = loadImage("game-board.png");
			gameOverFont = loadImage("gameover_font.png");
			helpButton = loadImage("help_button.png");
			helpFont = loadImage("help_font.png");
			loadImage("mark.png");
			menuButton = loadImage("menu_button.png");
			loadImage("newgame_button.png");
			playButton = loadImage("play_button.png");
			restartButton = loadImage("restart_button.png");
			scoreBox = loadImage("score_box.png");
			scoreFont = loadImage("score_font.png");
			scorePreview = loadImage("score_preview.png");
			loadImage("small_popup.png");

			soundIcons = new Image[2];
			soundIcons[0] = loadImage("sound_on_icon.png");
			soundIcons[1] = loadImage("sound_off_icon.png");
			splashFont = loadImage("splash_font.png");
			star = loadImage("star0.png");
			swipeHint = loadImage("swipto_move.png");
			targetBox = loadImage("target_box.png");
			topPattern = loadImage("top_pattern.png");
			youHaveFont = loadImage("you_have_font.png");
			scoreButton = loadImage("score_button.png");
			exitButton = loadImage("exit_button.png");
			selectBack = loadImage("select_back.png");
			selectBig = loadImage("select_big.png");
			selectIcon = loadImage("select_icon.png");
			selectSmall = loadImage("select_small.png");

			// The grid must exist before newGame, which writes every cell.
			grid = new Cell[5][];
			for (int i = 0; i < grid.length; i++) {
				grid[i] = new Cell[5];
				for (int j = 0; j < grid[i].length; j++) {
					grid[i][j] = new Cell();
				}
			}
			for (int i = 0; i < flags.length; i++) {
				flags[i] = false;
			}
			buildScaledDigits();
			newGame();
			// readScore returns 0 both for a stored zero and when record 1 cannot be read, so on a
			// first run the record is created here.
			bestScore = scores.readScore(0);
			if (bestScore == 0) {
				scores.initRecords(1);
			}
		} catch (Exception exception) {
		}
	}

	// 숫자 폰트 스트립을 잘라 원본과 60% 크기로 줄인 숫자 이미지를 만든다.
	private void buildScaledDigits() {
		digitImages = new Image[10];
		scaledDigits = new Image[10];
		Image fontStrip = loadImage("font_strip.png");
		for (int i = 0; i < digitImages.length; i++) {
			// The strip is cut into ten equal slices, and digit i starts at x = i * width / 10;
			// with a 200-pixel strip, digit 3 spans x 60 to 79.
			digitImages[i] = Image.createImage(fontStrip, i * fontStrip.getWidth() / digitImages.length, 0,
					fontStrip.getWidth() / digitImages.length, fontStrip.getHeight(), Sprite.TRANS_NONE);
			Image img = digitImages[i];
			// The float literal widens to about 0.6000000238, so a 20-pixel digit gives (int)
			// 12.0000005 = 12.
			double widthScale = 0.6f;
			double heightScale = 0.6f;
			int srcWidth = img.getWidth(); // 이미지의 폭을 구한다.
			int srcHeight = img.getHeight(); // 이미지의 높이를 구한다.

			int newWidth = (int) (srcWidth * widthScale);
			int newHeight = (int) (srcHeight * heightScale);

			int[] pixels = new int[srcWidth * srcHeight];// 스케일 할 이미지의 RGB 데이터 배열
			img.getRGB(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
			int[] scaledPixels = new int[newWidth * newHeight];// 스케일 된 이미지의 RGB 데이터 배열
			int rowStep = srcHeight / newHeight;
			int rowRemainder = srcHeight % newHeight;
			// One row is subtracted because the column loop already moves srcIndex by exactly
			// srcWidth per output row: newWidth * columnStep plus columnRemainder extra steps, for
			// example 12 * 1 + 8 = 20 when 20 pixels shrink to 12.
			int indexInc = rowStep * srcWidth - srcWidth;
			int rowError = 0;
			int dstIndex = 0; // 스케일 이미지의 RGB 데이터 배열의 인덱스
			int srcIndex = 0; // 원본 이미지의 RGB 데이터 배열의 인덱스
			int columnRemainder = srcWidth % newWidth;
			int columnStep = srcWidth / newWidth;
			for (int h = newHeight; h > 0; h--) {
				int columnError = 0;
				for (int w = newWidth; w > 0; w--) {
					scaledPixels[dstIndex++] = pixels[srcIndex];
					// 좌우 검산 할때, 통으로 해당값의 몫이 int로 산출되기 때문에
					// 나머지 값이 발생되므로 모듈러 연산의 나머지 값은 따로 카운트해서 분산값을 추가 해야 한다.
					srcIndex += columnStep;
					columnError += columnRemainder;
					if (columnError >= newWidth) {
						columnError -= newWidth;
						srcIndex++;
					}
				}
				// 해당 라인을 새로 처리한다.
				srcIndex += indexInc;
				rowError += rowRemainder;
				// For 30 rows shrinking to 18, rowStep is 1 and the remainder is 12, so 12 extra
				// rows are skipped across the 18 output rows and 18 + 12 = 30 source rows are
				// covered.
				if (rowError >= newHeight) {
					rowError -= newHeight;
					srcIndex += srcWidth;
				}
			}
			// Alpha is processed, so pixels that are transparent in the strip stay transparent in
			// the scaled digit.
			scaledDigits[i] = Image.createRGBImage(scaledPixels, newWidth, newHeight, true);
		}
	}

	/**
	 * Only cell values are cleared, and then two 2 tiles are seeded side by side in row 1. The
	 * logic object must already exist because its timer and star count are reset here.
	 */
	final void newGame() {
		score = 0;
		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[row].length; col++) {
				grid[row][col].value = 0;
			}
		}
		grid[1][0].value = 2;
		grid[1][1].value = 2;
		level = 2;
		endScreenFrames = 0;
		logic.animTimer = 5.0f;
		logic.starCount = 0;
		swipeDirection = 0;
	}

	/**
	 * Sound indices used by playSound follow this order: 0 click, 1 cube, 2 game over, 3 level
	 * complete, 4 star collect. Any failure propagates to the constructor, which swallows it.
	 */
	private void loadSounds() throws IOException, MediaException {
		sounds = new Player[5];
		sounds[0] = Manager.createPlayer(getClass().getResourceAsStream("/click.amr"), "audio/amr");
		sounds[1] = Manager.createPlayer(getClass().getResourceAsStream("/cube.amr"), "audio/amr");
		sounds[2] = Manager.createPlayer(getClass().getResourceAsStream("/gameover.amr"), "audio/amr");
		sounds[3] = Manager.createPlayer(getClass().getResourceAsStream("/level_complete.amr"), "audio/amr");
		sounds[4] = Manager.createPlayer(getClass().getResourceAsStream("/starcolect.amr"), "audio/amr");

		for (int i = 0; i < sounds.length; i++) {
			sounds[i].prefetch();
			sounds[i].realize();
		}
	}

	/**
	 * A garbage collection runs before each start; nothing starts when sound is off, and a
	 * MediaException is ignored.
	 */
	public final void playSound(int index) {
		Runtime.getRuntime().gc();
		try {
			if (GameConfig.soundEnabled) {
				sounds[index].start();
			}
		} catch (MediaException exception) {
		}
	}

	/**
	 * A MediaException from one player ends the loop, so later players are not stopped.
	 */
	public final void stopSounds() {
		try {
			for (int i = 0; i < sounds.length; i++) {
				sounds[i].stop();
			}
		} catch (MediaException exception) {
		}
	}

	/**
	 * Pointer events reach the logic object tagged 0 for press, 1 for drag and 2 for release.
	 */
	public final void pointerPressed(int x, int y) {
		logic.handlePointer(0, x, y);
	}

	protected final void pointerDragged(int x, int y) {
		logic.handlePointer(1, x, y);
	}

	public final void pointerReleased(int x, int y) {
		logic.handlePointer(2, x, y);
	}

	/**
	 * Soft key codes are handled first and may change gameState, so the second switch acts on the
	 * updated state.
	 */
	public final void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// 소프트키 처리
		switch (keyCode) {
		// Key code -7 toggles sound on the main menu, restarts during play, returns to the main
		// menu from states 4, 7, 9 and 16, and starts a new game from states 8 and 11.
		case -7:
			switch (GameConfig.gameState) {
			case 1:
				GameConfig.soundEnabled = !GameConfig.soundEnabled;
				break;
			case 3:
				instance.newGame();
				break;
			case 4:
			case 7:
			case 9:
			case 16:
				GameConfig.gameState = 1;
				menuSelection = 1;
				logic.titleOffsetY = -2.0f;
				logic.menuOffsetY = 2.0f;
				break;
			case 8:
			case 11:
				instance.newGame();
				GameConfig.gameState = 3;
				break;
			}
			break;
		// Key code -6 opens the link menu, state 9, from the main menu. It returns to the main
		// menu from play and from states 8 and 11.
		case -6:
			switch (GameConfig.gameState) {
			case 1:
				GameConfig.gameState = 9;
				menuSelection = 1;
				break;
			case 3:
				GameConfig.gameState = 1;
				logic.titleOffsetY = -2.0f;
				logic.menuOffsetY = 2.0f;
				menuSelection = 1;
				break;
			case 8:
			case 11:
				GameConfig.gameState = 1;
				logic.titleOffsetY = -2.0f;
				logic.menuOffsetY = 2.0f;
				menuSelection = 1;
				break;
			}
			break;
		default:
			break;
		}
		switch (GameConfig.gameState) {
		case 1:
			// Selection wraps within 1 to 4: UP from 1 reaches 0 and becomes 4, and DOWN from 4
			// becomes 1.
			switch (action) {
			case UP:
				menuSelection--;
				if (menuSelection <= 0) {
					menuSelection = 4;
				}
				break;
			case DOWN:
				menuSelection++;
				if (menuSelection > 4) {
					menuSelection = 1;
				}
				break;
			case FIRE:
				// FIRE starts a new game for entry 1, opens state 7 for entry 2 and state 16 for
				// entry 3, and ends the MIDlet for entry 4.
				switch (instance.menuSelection) {
				case 1:
					instance.newGame();
					GameConfig.gameState = 3;
					menuSelection = 0;
					break;
				case 2:
					GameConfig.gameState = 7;
					menuSelection = 0;
					break;
				case 3:
					GameConfig.gameState = 16;
					break;
				case 4:
					instance.midlet.notifyDestroyed();
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 3:
			instance.swipeDirection = 0;
			if (instance.swipeDirection == 0) {
				// At moveCount 0 only LEFT is accepted, at 1 only UP, and from 2 on all four
				// directions; each accepted move increments the count.
				switch (action) {
				case UP:
					if (instance.moveCount > 0) {
						instance.swipeDirection = 4;
						instance.moveCount++;
					}
					break;
				case LEFT:
					if (instance.moveCount == 0 || instance.moveCount > 1) {
						instance.swipeDirection = 1;
						instance.moveCount++;
						break;
					}
					break;
				case RIGHT:
					if (instance.moveCount > 1) {
						instance.moveCount++;
						instance.swipeDirection = 2;
						break;
					}
					break;
				case DOWN:
					if (instance.moveCount > 1) {
						instance.moveCount++;
						instance.swipeDirection = 3;
						break;
					}
					break;
				default:
					break;
				}
			}
			// For an accepted move, moved and slideSteps on the logic object are reset. When
			// hasMoves returns false, state 8 is entered with sounds 2 and 4; otherwise sound 1
			// plays.
			if (instance.swipeDirection != 0) {
				logic.moved = false;
				if (!logic.hasMoves()) {
					GameConfig.gameState = 8;
					instance.playSound(2);
					instance.playSound(4);
				} else {
					instance.playSound(1);
				}
				logic.slideSteps = 0;
			}
			break;
		case 9:
			switch (action) {
			case UP:
				menuSelection--;
				if (menuSelection <= 0) {
					menuSelection = 4;
				}
				break;
			case DOWN:
				menuSelection++;
				if (menuSelection > 4) {
					menuSelection = 1;
				}
				break;
			case FIRE:
				// Entry 1 opens state 7, and entries 2 to 4 each hand an external page to the
				// platform.
				switch (instance.menuSelection) {
				case 1:
					GameConfig.gameState = 7;
					break;
				case 2:
					instance.openStore();
					break;
				case 3:
					instance.openFacebook();
					break;
				case 4:
					instance.openGooglePlus();
					break;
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

	/**
	 * The buffer is created once at the size stored in GameConfig; each frame clears it to black,
	 * lets logic.render draw into it, then copies it to the top-left corner.
	 */
	public final void paint(Graphics graphics) {
		if (buffer == null) {
			buffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
		}
		Graphics gfx = buffer.getGraphics();
		gfx.setColor(0x000000);
		gfx.fillRect(0, 0, getWidth(), getHeight());
		logic.render(gfx);
		graphics.drawImage(buffer, 0, 0, 0);
		Runtime.getRuntime().gc();
	}

	/**
	 * Runs forever on the thread the MIDlet starts, requesting a repaint about every 25 ms, so at
	 * most about 40 frames per second; an interrupt only skips to the next pass.
	 */
	public final void run() {
		while (true) {
			try {
				Thread.sleep(25L);
				repaint();
				Runtime.getRuntime().gc();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Paths are taken from the root of the application's resources; any failure returns null
	 * instead of throwing.
	 */
	private static Image loadImage(String filename) {
		try {
			return Image.createImage("/" + filename);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Each link opener passes a fixed address to platformRequest and ignores any failure.
	 */
	public final void openStore() {
		try {
			midlet.platformRequest("http://store.ovi.com/publisher/Sample%20Studio/");
		} catch (Exception exception) {
		}
	}

	public final void openFacebook() {
		try {
			midlet.platformRequest("https://www.facebook.com/SampleStudio");
		} catch (Exception exception) {
		}
	}

	final void openGooglePlus() {
		try {
			midlet.platformRequest("https://plus.google.com/000000000000000000000");
		} catch (Exception exception) {
		}
	}

	/**
	 * Sounds are stopped only when the canvas is hidden during play, state 3.
	 */
	protected final void hideNotify() {
		if (GameConfig.gameState == 3) {
			stopSounds();
		}
	}

	protected final void showNotify() {
	}

	/**
	 * notifyDestroyed ends the MIDlet without calling destroyApp.
	 */
	final void exitGame() {
		midlet.notifyDestroyed();
	}
}
