/*
 * Draws the screens of a sliding-tile merge game on an LCDUI Graphics context and turns pointer
 * events into changes on the shared GameCanvas2 object and on GameConfig.gameState. render is
 * meant to be called once per frame: it switches on the state, and during play it also calls
 * slideTiles, so a swipe plays out over several frames, one cell of tile movement per frame.
 * handlePointer reads the same state; on a recognised swipe it sets swipeDirection and zeroes
 * slideSteps, and later render calls use those values. Positions are given in a world space from
 * -1 to 1 on each axis with y pointing up, and toScreenX and toScreenY convert them to pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
    /**
     * Holds the images, grid, scores, counters and selection that render and handlePointer both
     * read and write.
     */
    private GameCanvas2 game;
    /**
     * Counts render calls. It keeps the splash up for 50 frames, blocks input for 20 frames after
     * a restart from the end screen, and drives the hint hand through frameCount % 60.
     */
    private int frameCount = 0;
    /**
     * Slide-in offsets for the menu. Each time the menu is entered again they are reset to -2 and
     * 2, and render then moves them 0.2 per frame back toward zero.
     */
    float titleOffsetY = -2.0f, menuOffsetY = 2.0f;
    /**
     * Step count of the current slide. Zero starts a slide, grid.length - 1 triggers the spawn
     * stage, and grid.length leaves the board idle until the next swipe.
     */
    int slideSteps = 0;
    /**
     * newTileScale starts at 0.1 for each spawned tile and grows per frame; touchDownX and
     * touchDownY hold the press point in world units.
     */
    private float newTileScale = 2, touchDownX, touchDownY;
    /**
     * spawnCount's parity picks 2 or 4 for the next spawned tile; newTileRow and newTileCol mark
     * the cell last spawned.
     */
    private int spawnCount, newTileCol = 0, newTileRow = 0;
    /**
     * Countdown for the end-screen star animation: it decays toward 1, and at 1 the next star may
     * be awarded.
     */
    float animTimer = 5.0f;
    /**
     * Number of extra stars awarded. The end screen draws starCount + 1 stars.
     */
    int starCount = 0;
    /**
     * Set when a tile moves or merges during the current swipe; a new tile is written only if it
     * is true.
     */
    boolean moved = false;


    GameCanvas(GameCanvas2 game)
    {
        this.game = game;
    }
    /**
     * Converts a pixel size to world units: the full screen width equals 2.0 world units.
     */
    private static float toWorldSize(int size)
    {
        return (size/GameConfig.scaledWidth) * 2.0f;
    }
    /**
     * Draws one frame for the current gameState and advances that state's animations. The states
     * used are 0 splash, 1 menu, 3 play, 4 and 9 side panels, 7 help, 8 and 11 end screens, and 16
     * best score.
     */
    public final void render(Graphics g)
    {
        // Increments on every call in every state, so timings based on frameCount count rendered
        // frames.
        frameCount++;
        switch (GameConfig.gameState)
        {
            case 0:
                drawSprite(g, game.publisherLogo, 0, 0);
                // Moves on to the menu after 51 frames of the logo.
                if(frameCount>50)GameConfig.gameState = 1;
                break;
            case 1:
                // The title is drawn below its resting place while titleOffsetY is negative; the
                // buttons are drawn above theirs while menuOffsetY is positive.
                drawSprite(g, game.splashFont, 0, 0.57f + titleOffsetY);
                drawSprite(g, game.playButton, 0, menuOffsetY);
                drawSprite(g, game.helpButton, 0, menuOffsetY-0.28f);
                drawSprite(g, game.scoreButton, 0, menuOffsetY-0.28f*2);
                drawSprite(g, game.exitButton, 0, menuOffsetY-0.28f*3);
                drawSprite(g, game.controlIcon, -0.85f, menuOffsetY -  0.85f);
                drawSprite(g, (GameConfig.soundEnabled) ? game.soundIcons[0] : game.soundIcons[1], 0.85f, menuOffsetY -  0.85f);
                // Selections 1 to 4 map to the four stacked buttons, each 0.28 world units below
                // the last.
                for (int i = 0; i < 4; i++)
                {
                    if (game.menuSelection == i +1)drawSprite(g, game.selectBig, 0, menuOffsetY-0.28f*i);
                }
                // Selection 7 is the left control icon and 8 the right sound icon; both sit 0.85
                // units below menuOffsetY.
                switch (game.menuSelection) {
                    case 7:
                        drawSprite(g, game.selectIcon, -0.85f, menuOffsetY -  0.85f);
                    break;
                    case 8:
                        drawSprite(g, game.selectIcon, 0.85f, menuOffsetY -  0.85f);
                    break;
                }

                // Starting from 2 and -2, these reach their resting place after about ten frames
                // and then stop changing.
                if(menuOffsetY>0)menuOffsetY -= 0.2f;
                if(titleOffsetY<0)titleOffsetY += 0.2f;
                break;
            case 3:
                // Score panels, board and level readout.
                drawSprite(g, game.scoreBox, 0.774f, 0.774f);
                drawSprite(g, game.bestScoreBox, 0.774f, -0.454f);
                drawSprite(g, game.targetBox, 0.774f, 0.159f);
                drawSprite(g, game.topPattern, -0.254f, 0.954f);
                drawSprite(g, game.gameBoard, -0.334f, 0.02f);
                drawSprite(g, game.scorePreview, 0.334f, 0.91f);

                drawLevelNumber(g, game.level, 0.259f, 0.91f);

                g.setColor(0,255,0);
                // Draws the progress bar, with a width of 8 * log2(level) * 1.685 pixels. For
                // level 2048, log2 returns 10, so the bar is (int)134.8 = 134 pixels wide.
                g.fillRect(toScreenX(-0.789f), toScreenY(0.904f)-6, (int)(8*log2(game.level)*1.685f), 6);

                
                if(GameConfig.gameState == 3)
                {
                    drawSprite(g, game.menuButton, -0.65f, -0.9f);
                    drawSprite(g, game.restartButton, 0.65f, -0.9f);
                    switch (game.menuSelection) {
                        case 1:
                            drawSprite(g, game.selectSmall, -0.65f, -0.9f);
                        break;
                        case 2:
                            drawSprite(g, game.selectSmall, 0.65f, -0.9f);
                        break;
                    }
                }
                
                drawNumber(g, game.score, 0.634f, 0.674f);
                drawNumber(g, game.bestScore, 0.634f, -0.554f);

                // Cell (i, j) is drawn at x = -0.824 + 0.244j and y = 0.669 - 0.324i, so row 0 is
                // at the top. The image index comes from log2, so a value of 2 uses
                // numberImages[0] and 4 uses numberImages[1].
                for (int i = 0; i < game.grid.length; i++)
                {
                    for (int j = 0; j < game.grid[i].length; j++)
                    {
                        if (game.grid[i][j].value > 0)
                        {
                            float scale = (i == newTileRow && j == newTileCol) ? newTileScale : 1;
                            drawSprite(g, game.numberImages[log2(game.grid[i][j].value)], -0.824f + j * 0.244f, 0.669f - i * 0.324f);
                        }
                    }
                }

                
                // Tutorial hints: the hand moves left before the first move and upward before the
                // second. These match the only swipes handlePointer accepts at those move counts.
                if (game.moveCount == 0)
                {
                    drawSprite(g, game.helpHand, 0 - frameCount%60 * 0.01f, -0.289f);
                    drawSprite(g, game.helpArrow, -0.404f, -0.040f);
                }
                if (game.moveCount == 1)
                {
                    drawSprite(g, game.helpHand, -0.369f, -0.300f + frameCount%60 * 0.01f);
                    drawSprite(g, game.helpArrowAlt, -0.584f, -0.020f);
                }

                // Runs every play frame so that a swipe started in handlePointer advances one step
                // per frame.
                slideTiles();
                break;
            case 4:
            // States 4 and 9 share one panel; drawButtons adds the about text only for state 9.
            case 9:
                drawButtons(g);
                break;
            case 7:
                drawSprite(g, game.bigPopup, 0, 0);
                drawSprite(g, game.helpFont, 0, 0.6f);
                drawSprite(g, game.swipeHint, 0, -0.1f);
                
                drawSprite(g, game.backButton, 0.779f, -0.9f);
                // Selection 1 is the only item on the help screen, so it means the back button.
                if (game.menuSelection == 1)drawSprite(g, game.selectBack, 0.779f, -0.9f);
                break;
            case 8:
            case 11:
                // Counts the frames spent on the end screen. The button reveal and handlePointer's
                // release check both depend on this counter.
                game.endScreenFrames++;
                drawSprite(g, game.congratsPopup, 0, 0.24f);

                // State 11 is reached by winning in slideTiles and state 8 by running out of
                // moves, so only the heading differs.
                if(GameConfig.gameState == 11) drawSprite(g, game.congratsFont, 0, 0.844f);
                else drawSprite(g, game.gameOverFont, 0, 0.844f);
                drawSprite(g, game.youHaveFont, 0, 0.539f);
                drawNumber(g, game.level, 0, 0.25f);
                // With starCount 0 only i = 0 is drawn, and each award adds one star to the right,
                // up to three.
                for (int i = 0; i < 3; ++i)
                {
                    if(i <= starCount)
                    {
                        drawSprite(g, game.star, -0.319f+(i*0.319f), -0.21f);
                        continue;
                    }
                }

                // Awards happen only when the timer has settled at 1. The first extra star needs
                // level above 128 and the second needs level above 256, and each award restarts
                // the timer.
                if(animTimer <= 1)
                {
                    if(game.level > 128 && starCount == 0)
                    {
                        animTimer = 5.0f;
                        starCount++;
                        game.playSound(4);
                    }
                    else if(game.level > 256 && starCount == 1)
                    {
                        animTimer = 5.0f;
                        starCount++;
                        game.playSound(4);
                    }
                }
                
                // From 5, the values are 4, 3.2, 2.56, 2.048, 1.64, 1.31, 1.05 and 0.84. The next
                // frame sees a value of 1 or less, so the awards come about nine frames apart.
                if(animTimer>1){animTimer *= 0.8f;}else animTimer = 1.0f;

                drawSprite(g, game.scoreFont, -0.279f, 0.089f);
                drawNumber(g, game.score, 0, 0.082f);

                // After 40 frames the buttons are fully shown and can be highlighted.
                // handlePointer uses the same threshold before it acts on a release.
                if (game.endScreenFrames > 40)
                {
                    drawSprite(g, game.menuButton, -0.65f, -0.9f);
                    drawSprite(g, game.restartButton, 0.65f, -0.9f);
                    switch (game.menuSelection)
                    {
                        case 1:
                            drawSprite(g, game.selectSmall, -0.65f, -0.9f);
                            break;
                        case 2:
                            drawSprite(g, game.selectSmall, 0.65f, -0.9f);
                            break;
                    }
                }
                else
                {
                    // Before that, the menu button appears first and the restart button from frame
                    // 10, so the two appear one after the other.
                    if (game.endScreenFrames > 0)drawSprite(g, game.menuButton, -0.65f, -0.9f);
                    if (game.endScreenFrames > 9)drawSprite(g, game.restartButton, 0.65f, -0.9f);
                }
                break;
            case 16:
                drawSprite(g, game.bigPopup, 0, 0);
                // The best score is drawn starting just left of centre.
                drawNumber(g, game.bestScore, -0.05f, 0.0f);
                drawSprite(g, game.backButton, 0.779f, -0.9f);
                if (game.menuSelection == 1)drawSprite(g, game.selectBack, 0.779f, -0.9f);
                break;
            case 100:
                break;
        }
    }
    // eventType: 0 = pressed, 1 = dragged, 2 = released
    public final boolean handlePointer(int eventType, int x, int y)
    {
        // In most states menuSelection is first computed again from the pointer position on each
        // event, and a release acts on whatever lies under the finger at that moment. Play state
        // instead keeps the selection from the press until the release.
        switch (GameConfig.gameState)
        {
            case 1:
                game.menuSelection = 0;
                // All four menu buttons use the play button's half-size as their hit box, plus a
                // margin of 5 pixels.
                for (int i = 0; i < 4; i++)
                {
                    if (isWithin(toScreenX(0.0f), toScreenY(menuOffsetY - i * 0.28f), game.playButton.getWidth() * 0.5f,
                        game.playButton.getHeight() * 0.5f, x, y, 5.0f)) game.menuSelection = i + 1;
                }
                if (isWithin(toScreenX(-0.85f), toScreenY(menuOffsetY - 0.85f), game.controlIcon.getWidth() * 0.4f,
                    game.controlIcon.getHeight() * 0.4f, x, y, 5.0f))game.menuSelection = 7;
                // The sound icon's hit box uses the control icon's size.
                if (isWithin(toScreenX(0.85f), toScreenY(menuOffsetY - 0.85f), game.controlIcon.getWidth() * 0.4f,
                    game.controlIcon.getHeight() * 0.4f, x, y, 5.0f)) game.menuSelection = 8;
                // Menu actions fire only on release, so dragging off an item before lifting the
                // finger cancels it.
                if(2 == eventType)
                {
                    switch (game.menuSelection)
                    {
                        case 1:
                            game.newGame();
                            GameConfig.gameState = 3;
                        break;
                        case 2:
                            GameConfig.gameState = 7;
                        break;
                        case 3:
                            GameConfig.gameState = 16;
                        break;
                        case 4:
                            game.exitGame();
                        break;
                        case 7:
                            GameConfig.gameState = 9;
                        break;
                        case 8:
                            // The toggle clears the selection so the check below does not restart
                            // the slide-in, since the menu stays on screen.
                            GameConfig.soundEnabled = !GameConfig.soundEnabled;
                            game.menuSelection = 0;
                        break;
                    }
                    // After any other action the offsets are reset, so the menu slides in again
                    // the next time it is shown.
                    if (game.menuSelection != 0)
                    {
                        titleOffsetY = -2.0f;
                        menuOffsetY = 2.0f;
                        game.menuSelection = 0;
                    }
                }
                break;
            case 3:
                // After a restart from the end screen frameCount is 0, so touches are ignored for
                // 20 frames. Arriving from the menu, frameCount is already past 50, so there is no
                // delay.
                if (frameCount >= 20)
                {
                    // A press records the start point in world units and clears any direction,
                    // ready for a new swipe.
                    if (0 == eventType)
                    {
                        touchDownX = toWorldX(x);
                        touchDownY = toWorldY(y);
                        game.swipeDirection = 0;
                        // Pressing the menu or restart button selects it, and the swipe branch
                        // below then ignores this gesture.
                        if (isWithin(toScreenX(-0.65f), toScreenY(-0.9f), game.menuButton.getWidth() * 0.4f,
                            game.menuButton.getHeight() * 0.4f, x, y, 5.0f)) game.menuSelection = 1;
                        if (isWithin(toScreenX(0.65f), toScreenY(-0.9f), game.menuButton.getWidth() * 0.4f,
                            game.menuButton.getHeight() * 0.4f, x, y, 5.0f)) game.menuSelection = 2;
                    }

                  
                    // At most one direction is set per gesture: once swipeDirection is nonzero,
                    // later drag events skip this block.
                    if (1 == eventType && game.swipeDirection == 0 && game.menuSelection == 0)
                    {
                      // dx is positive when the finger has moved left. dy is positive when it has
                      // moved down, because toWorldY grows upward.
                      float dx = touchDownX - toWorldX(x);
                      float dy = touchDownY - toWorldY(y);

                      // The axis with the larger movement wins. The 0.1 threshold is a twentieth
                      // of the screen width; on a 240-pixel screen that is 12 pixels.
                      if (Math.abs(dx) > Math.abs(dy))
                      {
                        if (Math.abs(dx) > 0.1f)
                        {
                          if (dx > 0.1f)
                          {
                            // Before any move only a left swipe is accepted. On the second move,
                            // horizontal swipes in both directions are rejected.
                            if(game.moveCount == 0 ||  game.moveCount > 1)
                            {
                              game.swipeDirection = 1;
                              game.moveCount++;
                            }
                            
                          }
                          else
                          {
                            if(game.moveCount > 1)
                            {
                              game.moveCount++;
                              game.swipeDirection = 2;
                            }
                          }
                        }
                      }
                      else
                      {
                        if (Math.abs(dy) > 0.1f)
                        {
                           // When moveCount is 1 a downward swipe also falls through to the else
                           // branch, so any vertical swipe gives direction 4. When moveCount is 0,
                           // no vertical swipe is accepted.
                           if (dy > 0.1f && game.moveCount > 1)
                           {
                               game.moveCount++;
                               game.swipeDirection = 3;
                           }
                           else
                           {
                                 if(game.moveCount > 0)
                                 {
                                     game.swipeDirection = 4;
                                     game.moveCount++;
                                 }
                           }
                        }
                      }
                      // moved is cleared here so that slideTiles can record whether this swipe
                      // changes anything.
                      if(game.swipeDirection != 0)
                        {
                          moved = false;
                          // hasMoves looks at the board as it is before this slide.
                          if (!hasMoves())
                          {
                            GameConfig.gameState = 8;
                            game.playSound(2);
                            game.playSound(4);
                          }
                          else game.playSound(1);
                          // Starts the slide, which slideTiles then runs over the next frames.
                          slideSteps = 0;
                        }
                        
                    }

                    // A button acts only if the release is still inside the button that was
                    // pressed; otherwise the release just clears the selection.
                    if (2 == eventType)
                    {
                      switch (game.menuSelection)
                      {
                        case 1:
                            if (isWithin(toScreenX(-0.65f), toScreenY(-0.9f), game.menuButton.getWidth() * 0.4f,
                                game.menuButton.getHeight() * 0.4f, x, y, 5.0f)) GameConfig.gameState = 1;
                            break;
                        case 2:
                            if (isWithin(toScreenX(0.65f), toScreenY(-0.9f), game.menuButton.getWidth() * 0.4f,
                                game.menuButton.getHeight() * 0.4f, x, y, 5.0f)) game.newGame();
                            break;
                      }
                      game.menuSelection = 0;
                    }
                  }
                break;
            case 4:
            case 9:
                game.menuSelection = 0;
                // The back button is selection 11, which keeps it apart from the icon selections 1
                // and up.
                if (isWithin(toScreenX(0.72f), toScreenY(-0.88f), game.playButton.getWidth() * 0.4f,
                    game.playButton.getHeight() * 0.4f, x, y, 5.0f))
                	game.menuSelection = 11;
                // Every icon uses the size of helpIcons[0] for its hit box. Icon i sits 0.374
                // units below the one before it.
                for (int i = 0; i < game.helpIcons.length; i++)
                {
                    if (isWithin(toScreenX(0.44f), toScreenY(0.764f - i * 0.374f), game.helpIcons[0].getWidth() * 0.4f,
                        game.helpIcons[0].getHeight() * 0.4f, x, y, 5.0f)) game.menuSelection = i + 1;
                }
                // Selection 1 opens help, selections 2 to 4 call the game's external-link methods,
                // and 11 returns to the menu with the slide-in reset.
                if(2 == eventType)
                {
                    switch (game.menuSelection)
                    {
                        case 1:
                            GameConfig.gameState = 7;
                        break;
                        case 2:
                            game.openStore();
                        break;
                        case 3:
                            game.openFacebook();
                        break;
                        case 4:
                            game.openGooglePlus();
                        break;
                        case 11:
                            GameConfig.gameState = 1;
                            titleOffsetY = -2.0f;
                            menuOffsetY = 2.0f;
                        break;
                    }
                    game.menuSelection = 0;
                }
                break;
            case 7:
            case 16:
                game.menuSelection = 0;
                // Releasing on the back button returns to the menu and resets the slide-in
                // offsets.
                if (isWithin(toScreenX(0.779f), toScreenY(-0.929f), game.backButton.getWidth() * 0.5f,
                    game.backButton.getHeight() * 0.5f, x, y, 5.0f)) game.menuSelection = 1;
                if(2 == eventType)
                {
                    switch (game.menuSelection)
                    {
                        case 1:
                        	GameConfig.gameState = 1;
                            titleOffsetY = -2.0f;
                            menuOffsetY = 2.0f;
                        break;
                    }
                    game.menuSelection = 0;
                }
                break;
            case 8:
            case 11:
                game.menuSelection = 0;
                if (isWithin(toScreenX(-0.65f), toScreenY(-0.9f), game.menuButton.getWidth() * 0.4f,
                    game.menuButton.getHeight() * 0.4f, x, y, 5.0f)) game.menuSelection = 1;
                if (isWithin(toScreenX(0.65f), toScreenY(-0.9f), game.menuButton.getWidth() * 0.4f,
                    game.menuButton.getHeight() * 0.4f, x, y, 5.0f)) game.menuSelection = 2;
                if(2 == eventType)
                {
                    // Releases are ignored until the same 40-frame point at which render finishes
                    // revealing the buttons.
                    if(game.endScreenFrames > 40)
                    {
                        switch (game.menuSelection)
                        {
                            case 1:
                                 GameConfig.gameState = 1;
                            break;
                            case 2:
                                game.newGame();
                                GameConfig.gameState = 3;
                                // Resetting frameCount turns on the 20-frame input delay in play
                                // state.
                                frameCount = 0;
                            break;
                        }
                    }
                    game.menuSelection = 0;
                }
                break;
        }
        // A click sound plays when a press lands on any selectable item. Release events never
        // trigger it.
        if (0 == eventType && game.menuSelection != 0) game.playSound(0);
        return true;
    }
    /**
     * Draws the side panel shared by states 4 and 9. Icon i is drawn at the same centre that
     * handlePointer uses to hit-test selection i + 1.
     */
    private void drawButtons(Graphics g)
    {
        drawSprite(g, game.bigPopup, -0.389f, 0.164f);
        if(GameConfig.gameState == 9)
        {
            drawSprite(g, game.aboutFont, -0.384f, 0.779f);
            drawSprite(g, game.aboutText, -0.389f, 0.1f);
        }

        for (int i = 0; i < game.helpIcons.length; i++)
        {
            drawSprite(g, game.helpIcons[i], 0.44f, 0.764f - i * 0.374f);
            if (game.menuSelection == i + 1)drawSprite(g, game.selectIcon, 0.44f, 0.764f - i * 0.374f);
        }
        
        drawSprite(g, game.backButton, 0.72f, -0.88f);
        if (game.menuSelection == 11) drawSprite(g, game.selectBack, 0.72f, -0.88f);
    }
    /**
     * n is the value after the merge. Two 8s merging give n = 16, which adds 26 to the score.
     */
    private void addScore(int n)
    {
        game.score += n + 10;
        if (game.score > game.bestScore)
        {
            game.bestScore = game.score;
            // Every merge that raises the best score calls writeScore again, so the stored best
            // keeps up during play.
            game.scores.writeScore(game.bestScore, 0);
        }
        moved = true;
    }
    // swipeDirection: 1 = toward column 0, 2 = toward the last column, 3 = toward the last row, 4 = toward row 0
    private void slideTiles()
    {
        // A slide is grid.length - 1 passes, one per frame, each moving a tile at most one cell.
        // Scanning the row 0,2,0,4 from j = 0 gives 2,0,4,0 after the first pass, because each gap
        // is filled from its neighbour only. After three passes the row is fully packed.
        if (game.swipeDirection == 1 && slideSteps < game.grid.length -1)
        {
            for (int i = 0; i < game.grid.length; i++)
            {
                for (int j = 0; j < game.grid[i].length - 1; j++)
                {
                    if (game.grid[i][j].value == 0 && game.grid[i][j + 1].value != 0)
                    {
                        game.grid[i][j].value = game.grid[i][j + 1].value;
                        game.grid[i][j + 1].value = 0;
                        moved = true;
                    }
                }
            }
            // Once the passes are done, equal neighbours are merged. A merge sets slideSteps back
            // to 0, so further passes close the gap it leaves.
            if (++slideSteps == game.grid.length -1)
            {
                for (int i = 0; i < game.grid.length; i++)
                {
                    for (int j = 0; j < game.grid[i].length - 1; j++)
                    {
                        // The marked checks stop a cell that was merged this swipe, having been
                        // assigned with true, from merging again. For example, packed 2,2,2,0
                        // becomes 4,0,2,0 and then slides to 4,2,0,0.
                        if (game.grid[i][j].value == game.grid[i][j + 1].value && !game.grid[i][j].marked && !game.grid[i][j + 1].marked && game.grid[i][j].value != 0)
                        {
                            game.grid[i][j].assign(game.grid[i][j].value << 1,true);
                            addScore(game.grid[i][j].value);
                            game.grid[i][j+1].assign(0,true);
                            slideSteps = 0;
                        }
                    }
                }
            }
        }
        // The mirror of direction 1: scanning from the last column means tiles pack toward the
        // right.
        if (game.swipeDirection == 2)
        {
            if(slideSteps < game.grid.length -1)
            {
                for (int i = 0; i < game.grid.length; i++)
                {
                    for (int j = game.grid[i].length - 1; j > 0; j--)
                    {
                        if (game.grid[i][j].value == 0 && game.grid[i][j - 1].value != 0)
                        {
                            game.grid[i][j].value = game.grid[i][j - 1].value;
                            game.grid[i][j - 1].value = 0;
                            moved = true;
                        }
                    }
                }
                if (++slideSteps == game.grid.length -1)
                {
                    for (int i = 0; i < game.grid.length; i++)
                    {
                        for (int j = game.grid[i].length - 1; j > 0; j--)
                        {
                            if (game.grid[i][j].value == game.grid[i][j - 1].value && !game.grid[i][j].marked && !game.grid[i][j - 1].marked && game.grid[i][j].value != 0)
                            {
                                game.grid[i][j].assign(game.grid[i][j].value << 1,true);
                                addScore(game.grid[i][j].value);
                                game.grid[i][j - 1].assign(0,true);
                                slideSteps = 0;
                            }
                        }
                    }
                }
            }
        }
        // Scanning rows from the bottom packs tiles toward the last row. The merged tile stays in
        // the lower cell.
        if (game.swipeDirection == 3)
        {
            if(slideSteps < game.grid.length -1)
            {
                for (int i = game.grid.length - 1; i > 0; i--)
                {
                    for (int j = 0; j < game.grid[i].length; j++)
                    {
                        if (game.grid[i][j].value == 0 && game.grid[i - 1][j].value != 0)
                        {
                            game.grid[i][j].value = game.grid[i - 1][j].value;
                            game.grid[i - 1][j].value = 0;
                            moved = true;
                        }
                    }
                }
                if (++slideSteps == game.grid.length -1)
                {
                    for (int i = game.grid.length - 1; i > 0; i--)
                    {
                        for (int j = 0; j < game.grid[i].length; j++)
                        {
                            if (game.grid[i][j].value == game.grid[i - 1][j].value && !game.grid[i][j].marked && !game.grid[i - 1][j].marked && game.grid[i][j].value != 0)
                            {
                                game.grid[i][j].assign(game.grid[i][j].value << 1,true);
                                addScore(game.grid[i][j].value);
                                game.grid[i - 1][j].assign(0,true);
                                slideSteps = 0;
                            }
                        }
                    }
                }
            }
        }
        // Scanning from row 0 packs tiles toward the top. The merged tile stays in the upper cell.
        if (game.swipeDirection == 4)
        {
            if(slideSteps < game.grid.length -1)
            {
                for (int i = 0; i < game.grid.length - 1; i++)
                {
                    for (int j = 0; j < game.grid[i].length; j++)
                    {
                        if (game.grid[i][j].value == 0 && game.grid[i + 1][j].value != 0)
                        {
                            game.grid[i][j].value = game.grid[i + 1][j].value;
                            game.grid[i + 1][j].value = 0;
                            moved = true;
                        }
                    }
                }
                if (++slideSteps == game.grid.length -1)
                {
                    for (int i = 0; i < game.grid.length - 1; i++)
                    {
                        for (int j = 0; j < game.grid[i].length; j++)
                        {
                            if (game.grid[i][j].value == game.grid[i + 1][j].value && !game.grid[i][j].marked && !game.grid[i + 1][j].marked && game.grid[i][j].value != 0)
                            {
                                game.grid[i][j].assign(game.grid[i][j].value << 1,true);
                                addScore(game.grid[i][j].value);
                                game.grid[i + 1][j].assign(0,true);
                                slideSteps = 0;
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a pass leaves no merge, which means the slide is finished. Level,
        // marks and the spawn are then handled once for this swipe.
        if (slideSteps == game.grid.length -1)
        {
            // Moving to grid.length stops both the passes and this block until the next swipe sets
            // slideSteps to 0.
            slideSteps++;
            int n = 0;
            for (int i = 0; i < game.grid.length; i++)
            {
                for (int j = 0; j < game.grid[i].length; j++)
                {
                    // level follows the largest tile on the board. Clearing marked here lets every
                    // tile merge again on the next swipe.
                    if(game.level < game.grid[i][j].value)game.level = game.grid[i][j].value;
                    game.grid[i][j].marked = false;
                    if (game.grid[i][j].value == 0)n++;
                }
            }

            if (n > 0)
            {
                // Picks the n-th empty cell in row-major order. With 5 empty cells, nextInt(5)
                // returning 3 selects the fourth empty cell found.
                n = GameConfig.random.nextInt(n);
                int e = 0;
                for (int i = 0; i < game.grid.length; i++)
                {
                    for (int j = 0; j < game.grid[i].length; j++)
                    {
                        if (game.grid[i][j].value == 0)
                        {
                            if (n == e)
                            {
                                // Counts each time a cell is chosen, whether or not a tile is
                                // written, so the 2/4 parity advances on every finished slide that
                                // has an empty cell.
                                spawnCount++;
                                if(moved)
                                {
                                    // After the first tutorial swipe the new tile is always a 4 at
                                    // the top-left cell, not in the randomly chosen cell.
                                    if (game.moveCount == 1)
                                    {
                                        newTileCol = 0;
                                        newTileRow = 0;
                                        game.grid[newTileRow][newTileCol].value = 4;
                                        newTileScale = 0.1f;
                                    }
                                    else
                                    {
                                        // An even count gives 2 and an odd count gives 4, so the
                                        // two values take turns rather than being random.
                                        game.grid[i][j].value = (spawnCount%2 == 0) ?  2 : 4;
                                        newTileRow = i;
                                        newTileCol = j;
                                        newTileScale = 0.1f;
                                    }
                                }
                                // leave both loops
                                i = game.grid.length;
                                break;
                            }
                            e++;
                        }
                    }
                }
            }

            // A tile of 4096 or more ends the game as a win.
            if(game.level >= 4096)
            {
                GameConfig.gameState = 11;
                game.playSound(3);
            }
        }
        // From 0.1 the scale goes to 0.19, 0.361, 0.686 and then 1.30, after which it stops
        // growing.
        if(newTileScale<1)newTileScale *= 1.9f;
    }
    /**
     * Returns true if any cell is empty or any two side-by-side or stacked cells are equal with
     * neither one marked. The first scan reads up to column index 3, so each row needs at least
     * four cells.
     */
    final boolean hasMoves()
    {
        for (int i = 0; i < game.grid.length; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                if ((game.grid[i][j].value == game.grid[i][j + 1].value && !game.grid[i][j].marked && !game.grid[i][j + 1].marked) || game.grid[i][j].value == 0) return true;
            }
        }
        for (int i = 0; i < game.grid.length; i++)
        {
            for (int j = game.grid[i].length - 1; j > 0; j--)
            {
                if ((game.grid[i][j].value == game.grid[i][j - 1].value && !game.grid[i][j].marked && !game.grid[i][j - 1].marked) || game.grid[i][j].value == 0) return true;
            }
        }
        for (int i = game.grid.length - 1; i > 0; i--)
        {
            for (int j = 0; j < game.grid[i].length; j++)
            {
                if ((game.grid[i][j].value == game.grid[i - 1][j].value && !game.grid[i][j].marked && !game.grid[i - 1][j].marked )|| game.grid[i][j].value == 0) return true;
            }
        }
        for (int i = 0; i < game.grid.length - 1; i++)
        {
            for (int j = 0; j < game.grid[i].length; j++)
            {
                if ((game.grid[i][j].value == game.grid[i + 1][j].value && !game.grid[i][j].marked && !game.grid[i + 1][j].marked) || game.grid[i][j].value == 0) return true;
            }
        }
        return false;
    }

    /**
     * Returns one less than the base-2 logarithm: 2 gives 0, 4 gives 1, and 8 gives 2. For values
     * of 1 or below, and for values that are not powers of two, it returns -1.
     */
    private static int log2(int bits)
    { 
        int pow = 1;
        for(int i = 0; i < bits; i++)
        {
            pow <<= 1;
            if(bits == pow)return i;
        }
        return -1;
    }
    /**
     * Tests whether a point lies inside a box centred on (centerX, centerY) that is grown by
     * margin on every side. All values are in pixels.
     */
    private static boolean isWithin(float centerX, float centerY, float halfWidth, float halfHeight, float x, float y, float margin)
    {
        return Math.abs(x - centerX) <= halfWidth + margin && Math.abs(y - centerY) <= halfHeight + margin;
    }
   /**
    * Maps world x from -1..1 to pixels 0..scaledWidth. With a width of 240, x = 0.5 gives (1.5 *
    * 240) / 2 = 180.
    */
   private static int toScreenX(float fx)
   {
       return (int)((fx+1)*GameConfig.scaledWidth/2.0f);
   }
   /**
    * Flips y, so world 1 is the top pixel row and world -1 is the bottom.
    */
   private static int toScreenY(float fy)
   {
       return (int)((1-fy)*GameConfig.scaledHeight/2.0f);
   }
   /**
    * The inverse of toScreenX: on a 240-pixel screen, pixel 180 gives (0.75 - 0.5) * 2 = 0.5.
    */
   private static float toWorldX(float sx)
   {
       return (sx/GameConfig.scaledWidth -0.5f)*2.0f;
   }
   /**
    * The inverse of toScreenY; the factor of -2 makes y grow upward again.
    */
   private static float toWorldY(float sy)
   {
       return (sy/GameConfig.scaledHeight -0.5f)*-2.0f;
   }
    /**
     * Draws the image centred on the given world point.
     */
    private void drawSprite(Graphics g, Image spriteImage, float centerX, float centerY)
    {
        g.drawImage(spriteImage, toScreenX(centerX), toScreenY(centerY), Graphics.HCENTER|Graphics.VCENTER);
    }
    /**
     * Draws the digits left to right, starting with the first digit centred at x. Each step is 70%
     * of a digit's width, so neighbouring digits overlap.
     */
    private void drawNumber(Graphics g, int n, float x, float y)
    {
        float digitWidth = toWorldSize(game.digitImages[0].getWidth()) * 0.7f;
        String str = "" + n; for (int i = 0; i < str.length(); i++)
        {
            int digit = str.charAt(i) - '0';
            // Skips any character outside 0 to 9 that has a digit image, such as the '-' of a
            // negative number.
            if (digit < 0 || digit >= game.digitImages.length)
            continue;
            drawSprite(g, game.digitImages[digit], x + i * digitWidth, y);
        }
    }
    /**
     * Same layout as drawNumber, using the scaledDigits images with a step of 80% of a digit's
     * width.
     */
    private void drawLevelNumber(Graphics g, int n, float x, float y)
    {
        float digitWidth = toWorldSize(game.scaledDigits[0].getWidth()) * 0.8f;
        String str = "" + n; for (int i = 0; i < str.length(); i++)
        {
            int digit = str.charAt(i) - '0';
            // the range is checked against the regular digit set
            if (digit < 0 || digit >= game.digitImages.length)
            continue;
            drawSprite(g, game.scaledDigits[digit], x + i * digitWidth, y);
        }
    }
}
