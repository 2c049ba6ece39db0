/*
 * Runs one player's race screen. tick advances the overlay, skid animation, audio fade, player and
 * Scheduler, and it also acts on the static paused flag. loadScreen(0) lays out checkpoint marker
 * runs from Course's open sections into static arrays. resetRaceState seeds a moving crossing
 * marker from run 0. layoutCamera sets the camera target from the car's speed and lean, and in
 * substeps it moves that marker, tests its box against the player's segments and animates falling
 * course rows. updateCamera eases the camera toward the target, and paint, paintBackdrop and
 * paintHud draw the view. start must assign the player before layoutCamera, tick or paintHud read
 * it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class RaceView {
    /**
     * Number of substeps layoutCamera runs per call for the crossing marker and the falling course
     * rows. It is read but never assigned in this class.
     */
    public static int updateSteps;

    /**
     * Stays -1 until tick sees lapProgress pass finishThreshold, then latches at 0. resetFinish
     * and a paused restart set it back to -1.
     */
    public int   finishStep;
    public int   finishThreshold;

    /**
     * A restart request rather than a freeze: the next tick resets Course, Scheduler, finishStep
     * and the crossing state, then clears it.
     */
    public static boolean paused = false;

    public static boolean loadingDone;

    public static int frameCounter;

    /**
     * Count of marker runs built by loadScreen(0), which is also the next free slot in the
     * 15-entry segment arrays. layoutCamera skips all crossing logic while it is zero.
     */
    private static int checkpointCount;
    /**
     * Config.mode for which the mode sprites were last loaded. Starting at -1 forces a load on the
     * first loadScreen(0).
     */
    private static int cachedMode = -1;
    /**
     * Twenty ids that loadScreen(5) turns into pickupLabels through Util.stringOf. paintPickups
     * indexes the labels by the id held in a player slot.
     */
    private static final int[] pickupIconIds     = {62, 64, 64, 63, 66, 65, 67, -1, -2, 64, 65, -2, -1, -1, -1, -1, 69, -1, -1, -1};
    /**
     * Number of entries in each run's segmentPositions and segmentTypes row.
     */
    private static int[]   segmentCounts             = new int[15];
    /**
     * Segment x positions per run, in 12-bit fixed point. The first and last entries bound the
     * crossing marker's travel.
     */
    private static int[][] segmentPositions          = new int[15][];
    /**
     * Ground height per run, taken from Course.groundAt at the first index after the run.
     */
    private static int[]   segmentGrounds            = new int[15];
    private static int[]   segmentDeltas             = new int[15];
    /**
     * Per-run codes: 0 for the first entry, 1 and 2 alternating for each bar pair, and 3 for the
     * last entry.
     */
    private static int[][] segmentTypes              = new int[15][];
    /**
     * Half the marker sprite's height and width in 12-bit fixed point, because size << 11 equals
     * (size / 2) << 12.
     */
    private static int     markerHalfHeight;
    private static int     markerHalfWidth;
    /**
     * One slot per car, and only slot 0 is used. The state is 0 while waiting for the player, 1
     * while moving, and 2 once the marker has dropped out of range.
     */
    private static int[]   crossingFlags             = new int[1];
    private static int[]   crossPos                  = new int[1];
    private static int[]   crossY                    = new int[1];
    /**
     * Horizontal speed per substep, copied from the player on trigger. crossStepY is the vertical
     * velocity, which gains 448 per substep.
     */
    private static int[]   crossSpeed                = new int[1];
    private static int[]   crossStepY                = new int[1];
    /**
     * The x of the run's last segment, where the marker stops and starts testing collisions.
     */
    private static int     crossEnd;
    /**
     * The y the marker may not pass before crossEnd. Reaching it makes the marker bounce.
     */
    private static int     crossLimit;
    /**
     * Only the first bounce slows the marker and starts the skid penalty. resetRaceState clears
     * this flag.
     */
    private static boolean bounceUsed;
    /**
     * While set, layoutCamera drops the camera target by a quarter screen. It is set when the
     * waiting marker is within 98304 (24 units) ahead of the player, and cleared once the player
     * is more than that past run 0's last segment.
     */
    private static boolean nearStart;
    /**
     * carSprite size in pixels, also used as the marker's collision box size.
     */
    private static int carWidth;
    private static int carHeight;
    private Sprite  pickupSprite;
    private Sprite  smileySprite;
    private Font    font;
    private static Sprite iconSprite;
    private static int[][]  palette                     = {
        {14565250, 14367601, 0, 0, 16737539, 16758028, 16724992},
        {4980729, 47790, 0, 0, 13959220, 16730486, 9830428},
        {16594139, 12058775, 0, 0, 447744, 9825442, 38144}
    };

    /**
     * True while the skid animation plays. tick clears it once the sprite reports finished.
     */
    private boolean penaltyActive = false;
    /**
     * A 1000 ms countdown. While it is positive, tick ramps Audio.fade from the elapsed fraction.
     */
    private int resetTimerMs = 0;
    private Sprite  skidSprite;
    private static Sprite markerSprite;
    private int[]   pickupCounts;
    private int[]   pickupTimers;
    private boolean[] pickupVisible;
    private String[] pickupLabels;
    private Car player;
    /**
     * Starts null. The constructor always creates it, and it receives update, render and setup
     * calls from this view.
     */
    private GameState overlay                = null;
    private int elapsedTime;
    private int[][]   gridStates           = null;
    private int[]   gaugeLevels      = new int[8];
    private int[][] trackGrid           = null;
    private static Sprite carSprite;
    private Sprite roadSprite;
    private Sprite trackSprite;
    /**
     * Eased car position in world units (fixed point / 4096). Y is negated and aimed 8 units below
     * the car.
     */
    private float smoothX;
    private float smoothY;
    /**
     * Camera position and target in 12-bit fixed-point pixels. updateCamera moves the position
     * toward the target at velocityX and velocityY per millisecond.
     */
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    private int velocityX;
    private int velocityY;
    /**
     * The dt of the latest tick, which layoutCamera uses to advance carSprite once per call.
     */
    private static int frameDelta;
    private int screenWidth;
    private int screenHeight;
    /**
     * Backdrop tile coordinates read from Tables.cellTable for the current track and passed to
     * Painter.paintTile.
     */
    private int markerX;
    private int markerY;

    public RaceView() {
        String[] labels = {"ORG", "MED", "MAX", "", "NO ANTI"};
        int[][]   colors = {
            {39880, 55469},
            {12650752, 16731150},
            {16750848, 16776960},
            {27848, 55469},
            {12650752, 16731150},
            {16750848, 16776960},
            {27848, 16711680},
            {12650752, 16731150},
            {16750848, 16776960}
        };

        // The field initializer leaves overlay null, so each new view builds its own GameState
        // here.
        if (overlay == null) {
            overlay = new GameState();
        }
    }

    // Maps an angle in degrees to one of 18 direction frames.
    public static int directionFrame(int angle) {
        // Each frame spans 20 degrees, with bounds shifted by 10. For example, 10 gives 0 % 360 =
        // 0 and frame 17, 30 gives 20 * 18 / 360 = 1 and frame 16, and 9 gives 359 * 18 / 360 = 17
        // and frame 0. Angles below -350 make the remainder negative and the frame number leave
        // 0..17.
        return 17 - (angle + 360 - 10) % 360 * 18 / 360;
    }

    public final void updateCamera(int dt) {
        // Converts the car's 12-bit fixed-point position to world units and flips Y to screen
        // direction.
        float carX = Game.car.posX / 4096.0F;
        float carY = -(Game.car.posY / 4096.0F);

        // At dt = 50 the step is 1, so each call closes a tenth of the gap. Once dt exceeds 500
        // the factor passes one and the eased value goes past the car.
        float step = 0.02F * dt;
        smoothX += step * ((carX - smoothX) / 10.0F);
        smoothY += step * ((carY + 8.0F - smoothY) / 10.0F);

        // Move the camera toward its target without overshooting.
        if(velocityX > 0 && targetX > cameraX) {
            // Moves only while the velocity still points at the target, then clamps, so a stale
            // velocity from layoutCamera(true) cannot carry the camera past it.
            cameraX += (velocityX * dt);
            if(targetX < cameraX) {
                cameraX = targetX;
            }
        } else if(velocityX < 0 && targetX < cameraX) {
            cameraX += (velocityX * dt);
            if(targetX > cameraX) {
                cameraX = targetX;
            }
        }

        // Same rule vertically. layoutCamera derives this velocity with a 350 divisor instead of
        // 1000, so the vertical catch-up is faster.
        if(velocityY > 0 && targetY > cameraY) {
            cameraY += (velocityY * dt);
            if(targetY < cameraY) {
                cameraY = targetY;
            }
        } else if(velocityY < 0 && targetY < cameraY) {
            cameraY += (velocityY * dt);
            if(targetY > cameraY) {
                cameraY = targetY;
            }
        }
    }

    public final void tick(int dt) {
        // The overlay is updated before the paused check, so it advances even on the tick that
        // restarts the race.
        overlay.update(dt);
        
        if (paused) {
            Course.reset();
            finishStep = -1;
            Scheduler.reset();
            // Passing -1 keeps checkpointCount and the built runs, and only reseeds the crossing
            // marker from run 0.
            resetRaceState(-1);
            paused = false;
        }
        
        frameDelta = dt;
        elapsedTime += dt;

        if(penaltyActive) {
            if(skidSprite.isFinished()) {
                penaltyActive = false;
            } else {
                skidSprite.update(dt);
            }
        }

        // While the player is crashed with a positive boost count, this restarts the skid and the
        // 1000 ms timer on every tick.
        if(player.boostCount() > 0 && player.crashed) {
            skidSprite.play(0);
            penaltyActive = true;
            resetTimerMs = 1000;
        }

        if(resetTimerMs > 0) {
            resetTimerMs -= dt;

            if(resetTimerMs <= 0) {
                resetTimerMs = 0;
            } else {
                // The fade ramps over the timer's second. Halfway, at 500 ms left, the two calls
                // get 500 * 4680 / 1000 = 2340, then 3060, and the second value is applied last.
                // When the timer reaches zero, no fade call is made.
                int lerpValue = ((1000 - resetTimerMs) * 4680) / 1000;
                Audio.fade(lerpValue);
                lerpValue = ((1000 - resetTimerMs) * 6120) / 1000;
                Audio.fade(lerpValue);
            }
        }

        player.update(dt);

        // Runs after the player update, so Scheduler sees this tick's player state.
        Scheduler.advance(dt, 0, 0);

        if(finishStep == -1 && player.lapProgress > finishThreshold) {
            finishStep = 0;
        }
    }

    public final void paintBackdrop(Graphics g) {
        // The backdrop's top follows the car's height. For posY = 400 << 12, (posY / 4) >> 12 is
        // 100, so top = -150. For low cars the min keeps top at 0.
        int top = Math.min(0, -(((player.posY / 4) >> 12) + 50));
        // Ensures the tile covers at least one screen and at least two screens below top. With
        // height 320 and top -150, bottom is 490 and 641 rows are painted.
        int bottom = Math.max(top + (Util.screenHeight() << 1), Util.screenHeight());

        Painter.paintTile(g, 0, top, Display.width(), bottom - top + 1, markerX, markerY, 12);
    }

    public final void captureScreenSize() {
        screenWidth = Display.width();
        screenHeight = Util.screenHeight();
    }

    public final void paint(Graphics graphics) {
        try {
            // Clips to the full screen before the overlay draws the eased car position and camera
            // offset.
            graphics.setClip(0, 0, Screen.width, Screen.height);
            Screen.painter.bind(graphics);
            overlay.render(smoothX, smoothY, cameraX, cameraY);
        } catch (Exception ex) {
            System.out.println("Achtung! gameDraw failed. " + ex);
        } finally {
            // Runs even when rendering throws, so the graphics context is always handed back to
            // Screen.
            Screen.release(graphics);
        }
    }

    public final void layoutCamera(boolean init) {
        screenWidth = Display.width();
        screenHeight = Util.screenHeight();

        Car car = Game.car;
        // Caps keep the offsets below within 13% of the screen. Only the upper end is capped, so
        // negative speed or lean shifts the other way.
        int cappedSpeed = Math.min(car.speed, 28672);
        int cappedLean = Math.min(car.lean, 16384);

        int horizontalAlignementPercent = 13;
        int verticalAlignementPercent = 13;

        int screenSpanH = screenWidth * horizontalAlignementPercent / 100;
        int screenSpanV = screenHeight * verticalAlignementPercent / 100;

        // The shift binds after the subtraction, so the whole pixel value becomes fixed point.
        // With width 240, span = 31. Speed 0 gives 120 << 12, and full speed gives 89 << 12.
        targetX = (screenWidth >> 1) - cappedSpeed * screenSpanH / 28672 << 12;
        targetY = screenHeight * 50 / 100 - cappedLean * screenSpanV / 16384 << 12;

        // Only one adjustment applies, in this order: pitted lifts the target by 1/8 screen,
        // nearStart lowers it by 1/4, and landscape lowers it by 1/8.
        if (player.isPitted()) {
            targetY -= screenHeight >> 3 << 12;
        } else if (nearStart) {
            targetY += screenHeight >> 2 << 12;
        } else if (screenWidth > screenHeight) {
            targetY += screenHeight >> 3 << 12;
        }

        if (checkpointCount > 0) {
            // The difference is negative once the player has passed the waiting marker, so that
            // case also counts as near.
            if (crossingFlags[0] == 0 && crossPos[0] - player.xAt(0) < 98304) {
                nearStart = true;
            } else if (nearStart && player.xAt(0) - segmentPositions[0][segmentCounts[0] - 1] > 98304) {
                nearStart = false;
            }

            for (int carI = 0; carI < 1; ++carI) {
                if (player != null) {
                    carSprite.update(frameDelta);
                    // The row code below treats each substep as 20 ms, and carSprite gets i * 20
                    // per moving substep.
                    for (int i = 0; i < updateSteps; ++i) {
                        // The marker starts when the player's first segment reaches its x, and
                        // then moves at the player's speed at that moment.
                        if (crossingFlags[0] == 0 && player.xAt(0) >= crossPos[0]) {
                            crossingFlags[0] = 1;
                            crossSpeed[0] = player.speed;
                        }

                        if (crossingFlags[0] == 1) {
                            carSprite.update(i * 20);

                            // The marker's y step gains 448 each substep. After three substeps
                            // y has moved 448 + 896 + 1344 = 2688.
                            crossPos[0] += crossSpeed[0];

                            crossStepY[0] += 448;
                            crossY[0] += crossStepY[0];

                            if (crossPos[0] >= crossEnd) {
                                // screenHeight << 13 is two screen heights in 12-bit fixed point.
                                // Past the end the marker keeps accelerating down, and once it is
                                // that far from the player the state becomes 2 and all motion
                                // stops.
                                if (Math.abs(crossY[0] - player.yAt(0)) > screenHeight << 13) {
                                    crossingFlags[0] = 2;
                                }

                                int totalSegments = player.segmentCount;
                                int collectedSegments = 0;

                                // While the marker stays past crossEnd in state 1, this test
                                // repeats on every substep.
                                if (!player.hit[4]) {
                                    // Mark every segment whose box overlaps the moving marker.
                                    for (int s = 0; s < player.segmentCount; ++s) {
                                        int x0 = crossPos[0];
                                        int y0 = crossY[0];
                                        int w = carWidth;
                                        int h = carHeight;
                                        // The player box is 98304 (24 units) square, centred in x
                                        // on the segment and ending at its y. The test below is
                                        // inclusive on all edges.
                                        int px0 = player.xAt(s) - 49152;
                                        int py0 = player.yAt(s) - 98304;
                                        int pW = 98304;
                                        int pH = 98304;

                                        int y0H = y0 + h;
                                        int py0H = py0 + pH;

                                        int x0W = x0 + w;
                                        int px0W = px0 + pW;

                                        boolean collision = (y0H >= py0) && (y0 <= py0H) && (x0W >= px0) && (x0 <= px0W);

                                        if (collision) {
                                            player.markPickup(s, true);
                                            collectedSegments++;
                                        }
                                    }

                                    if (collectedSegments > 0) {
                                        // Hitting every segment gives effect 400, and hitting only
                                        // some gives 200.
                                        Util.playEffect(collectedSegments == totalSegments ? 400 : 200);
                                    }
                                }
                            } else if (crossY[0] > crossLimit) {
                                // Bounces with a quarter of the speed reversed. A step of 2688
                                // becomes -672.
                                crossY[0] = crossLimit;
                                crossStepY[0] = -(crossStepY[0] >> 2);

                                if (!bounceUsed) {
                                    // The first bounce keeps the larger of half the marker speed
                                    // and 1.5 times the player speed. For 8000 and 4000 that is
                                    // max(4000, 6000) = 6000.
                                    crossSpeed[0] = Math.max(crossSpeed[0] >> 1, (player.speed * 3) >> 1);
                                    bounceUsed = true;
                                    skidSprite.play(0);
                                    penaltyActive = true;
                                    resetTimerMs = 1000;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (Course.startIndex > -1) {
            for (int i = 0; i < 1; ++i) {
                // Rows between startIndex and endIndex animate only while the player's track index
                // lies from startIndex to 50 past endIndex.
                if (player != null && player.trackIndex[0] >= Course.startIndex && player.trackIndex[0] <= Course.endIndex + 50) {
                    for (int j = Course.startIndex; j <= Course.endIndex; ++j) {
                        if (Course.pickupStates[0][j] > 0) {
                            // A positive state is a delay in ms. An exact zero is turned into -1,
                            // and an undershoot is already negative: 100 with 3 substeps goes 100,
                            // 40, -20, and the row then falls.
                            Course.pickupStates[0][j] -= (20 * updateSteps);

                            if (Course.pickupStates[0][j] == 0) {
                                Course.pickupStates[0][j] = -1;
                            }
                        } else if (Course.pickupStates[0][j] < 0) {
                            for (int q = 0; q < updateSteps; ++q) {
                                // A falling row gains 448 speed per substep. Past 106496 (26
                                // units) it gets flag bit 1, unless Course.isBlocked(0).
                                Course.rowSpeed[0][j] += 448;
                                Course.rowPos[0][j] += Course.rowSpeed[0][j];

                                if (!Course.isBlocked(0)) {
                                    if (Course.rowPos[0][j] >= 106496) {
                                        Course.rowFlags[0][j] |= 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (init) {
            // Velocities are set so the camera arrives in about 1000 ms horizontally and 350 ms
            // vertically. A 409600 gap gives 409 per ms. A horizontal gap under 1000 gives 0, and
            // the camera then stays put.
            velocityX = (targetX - cameraX) / 1000;
            velocityY = (targetY - cameraY) / 350;
        } else {
            // Otherwise the camera snaps straight to the target.
            velocityY = velocityX = 0;

            cameraX = targetX;
            cameraY = targetY;
        }
    }

    public final void resetTimer() {
        resetTimerMs = 0;
    }

    public final void start(Car car, Car altCar) {
        overlay.setCar(car);
        // player must be set first, because layoutCamera below reads it.
        player = car;

        for (int i = 0; i != 8; ++i) {
            gaugeLevels[i] = 240;
        }

        elapsedTime = 0;
        // Snaps the camera, since false zeroes the velocities. If runs exist, this also needs
        // carSprite from loadScreen(0).
        layoutCamera(false);

        resetTimerMs = 0;
        Scheduler.setCars(new Car[] { car, null });
    }

    public final void paintHud(Graphics g) {
        // Either of these key states hides the whole HUD. For KEY_NUM4 or 24, Options.showTimer
        // overrides the hiding.
        if (Display.key == 65539) {
            return;
        }

        if ((Display.key == Canvas.KEY_NUM4 || Display.key == 24) && !Options.showTimer) {
            return;
        }

        // Draw timer or position.
        if (Settings.hudStyle == 0) {
            // The box fits the sample width "0:00:00 " plus 6 and sits 12 pixels from the right
            // edge. Game.label is drawn inside it.
            int timerWidth = font.stringWidth("0:00:00 ");

            int startX = screenWidth - timerWidth - 12;
            int startY = 6;
            int w = timerWidth + 6;
            int h = font.height();

            Shapes.drawBox(g, startX, startY, w, h);
            Drawer.drawText(g, font, Game.label, startX + 3, startY);
        } else {
            // A face that failed to load is null: the place is drawn alone.
            int faceWidth = smileySprite == null ? 0 : smileySprite.width();
            int faceHeight = smileySprite == null ? 0 : smileySprite.height();
            // Leaves room on the right for the face, a 3-pixel gap and two digit widths.
            int startX = screenWidth - (faceWidth + 3 + (font.stringWidth("0") << 1));

            // Face.
            if (smileySprite != null) {
                smileySprite.paint(g, startX + smileySprite.offsetX(), 3 + smileySprite.offsetY());
            }

            // Position.
            int endX = startX + (faceWidth >> 1) + 1;
            // The place is centred under the face's midpoint and dropped by the difference between
            // this font and the small font.
            String position = player.getPlace() + "";

            font.drawString(g, position, endX - (font.stringWidth(position) >> 1), 3 + faceHeight + font.height() - Display.smallFont.height(), Graphics.TOP | Graphics.LEFT);
        }

        // Pickup labels are drawn only while the player's state is 0.
        if (player.state == 0) {
            paintPickups(g);
        }
    }

    private void paintPickups(Graphics g) {
        // Labels start below one line of the big font.
        int y = 3 + Display.bigFont.height();
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < 13; ++i) {
            // Slots hold pickup ids that index pickupLabels, so an id must be below its length of
            // 20.
            int pickupIconId = player.pickupSlots[i];

            if (pickupIconId > -1) {
                if (pickupVisible[i] && pickupLabels[pickupIconId] != null) {
                    int x = (screenWidth - Display.hudFont.stringWidth(pickupLabels[pickupIconId])) / 2;
                    Display.hudFont.drawString(g, pickupLabels[pickupIconId], x, y, Graphics.TOP | Graphics.LEFT);
                }

                // Any occupied slot advances y even when its label is hidden, so each slot keeps a
                // fixed row.
                y += Display.hudFont.height();
            }
        }
    }

    public final void loadScreen(int screenId) {
        switch (screenId) {
            case 0:
                if (trackSprite == null) {
                    int[] extraIds = {-1, -1};
                    int[] trackIds = {-1, -1};
                    trackSprite = new Sprite(ImageLoader.load(trackIds, false), false);
                    new Sprite(ImageLoader.load(extraIds, false), false);
                }

                // Tables are built only once per view: 16 rows of 7 for gridStates and 4 by 2
                // zeros for trackGrid.
                if (gridStates == null) {
                    gridStates = new int[16][];

                    for (int row = 0; row != 16; ++row) {
                        gridStates[row] = new int[7];
                    }

                    trackGrid = new int[4][];

                    for (int col = 0; col != 4; ++col) {
                        trackGrid[col] = new int[2];

                        for (int row = 0; row != 2; ++row) {
                            trackGrid[col][row] = 0;
                        }
                    }
                }

                if (cachedMode != Config.mode) {
                    // A mode change disposes the marker so the block below rebuilds it, together
                    // with carSprite and the cached sizes.
                    if (markerSprite != null) {
                        markerSprite.dispose();
                        markerSprite = null;
                    }

                    cachedMode = Config.mode;
                    new Sprite(ImageLoader.load(-1, false), false);
                    new Sprite(ImageLoader.load(-1, false), false);
                }

                if (roadSprite == null) {
                    roadSprite = new Sprite(ImageLoader.load(-1, false), true);
                }

                if (skidSprite == null) {
                    skidSprite = new Sprite(ImageLoader.load(-1, false), false);
                }

                if (markerSprite == null) {
                    int[] markerIds = {-1, -1, -1, -1, -1, -1, -1};
                    markerSprite = new Sprite(ImageLoader.load(markerIds, false), false);
                    markerSprite.setFrame(5, -1, false);
                    markerSprite.setFrame(1, -1, false);
                    // In 12-bit fixed point.
                    markerHalfHeight = markerSprite.height() << 11;
                    markerHalfWidth = markerSprite.width() << 11;
                    carSprite = new Sprite(ImageLoader.load(-1, false), true);
                    carWidth = carSprite.width();
                    carHeight = carSprite.height();
                }

                int sectionCount = Course.sections.length;

                // Build the marker layout for every run of open sections.
                int i = 0;
                while (i < sectionCount) {
                    if (Course.isOpen(i)) {
                        int sectionStart = Course.sectionAt(i);

                        int sectionWidth;
                        // Counts the consecutive open sections starting at i.
                        for (sectionWidth = 0; sectionWidth < sectionCount && Course.isOpen(i + sectionWidth); ++sectionWidth) {
                        }

                        int sectionEnd = Course.sectionAt(i + sectionWidth);
                        // The index moves past the whole run here, so the groundAt read below is
                        // taken at the first index after the run, not inside it.
                        i += sectionWidth;

                        int sectionGround = Course.groundAt(i);

                        // Works in whole units. For example, start 100, end 200, cap 10 and bar 8
                        // give span 16 and barCount (100 - 20) / 16 = 5. That makes 12 entries:
                        // type 0 at 110, pairs at 110/118 up to 174/182, and type 3 at 190, each
                        // in fixed point.
                        int startCell = sectionStart >> 12;
                        int extent = (sectionEnd >> 12) - startCell;

                        markerSprite.setFrame(0, -1, false);
                        int capWidth = markerSprite.width();

                        markerSprite.setFrame(1, -1, false);
                        int barWidth = markerSprite.width();
                        int barOffset = barWidth << 12;
                        int barSpan = barWidth << 1;
                        int barStep = barSpan << 12;

                        int firstCell = startCell + capWidth;
                        int barCount = (extent - (capWidth << 1)) / barSpan;

                        int markerCount = (barCount << 1) + 2;
                        segmentCounts[checkpointCount] = markerCount;
                        segmentPositions[checkpointCount] = new int[markerCount];
                        segmentTypes[checkpointCount] = new int[markerCount];

                        int index = 0;

                        int segmentX = firstCell << 12;
                        segmentPositions[checkpointCount][index] = segmentX;
                        segmentTypes[checkpointCount][index++] = 0;

                        for (int j = 0; j < barCount; ++j) {
                            segmentPositions[checkpointCount][index] = segmentX;
                            segmentTypes[checkpointCount][index++] = 1;

                            segmentPositions[checkpointCount][index] = segmentX + barOffset;
                            segmentTypes[checkpointCount][index++] = 2;

                            segmentX += barStep;
                        }

                        segmentPositions[checkpointCount][index] = segmentX;
                        segmentTypes[checkpointCount][index] = 3;
                        segmentGrounds[checkpointCount] = sectionGround;

                        // Ground height minus half the marker height, stored per run.
                        segmentDeltas[checkpointCount] = segmentGrounds[checkpointCount] - markerHalfHeight;

                        for (int car = 0; car < 1; ++car) {
                            // Repeats for every run, so the last run built leaves its start and
                            // end here. resetRaceState later reseeds from run 0.
                            crossPos[car] = segmentPositions[checkpointCount][0];
                            crossEnd = segmentX;

                            crossY[car] = segmentGrounds[checkpointCount] - (markerHalfHeight << 1) - (carHeight << 11);
                        }

                        // Each run takes the next of the 15 slots.
                        ++checkpointCount;
                        continue;
                    }

                    ++i;
                }

                loadingDone = false;
                break;

            case 1:
                int trackId = Display.records[Display.recordIndex].trackId;
                // Prepares the overlay for the selected record's track before starting it.
                overlay.prepare();
                overlay.setMode(trackId);
                overlay.start();

                if (iconSprite == null) {
                    iconSprite = new Sprite(ImageLoader.load(new int[] {-1, -1, -1, -1, 65581}, false), true);
                }

                break;

            case 2:
                break;

            case 5:
                if (pickupSprite == null) {
                    pickupSprite = new Sprite(ImageLoader.load(-1, false), false);
                    new Sprite(ImageLoader.load(-1, false), false);
                }

                int labelCount = pickupIconIds.length;
                pickupLabels = new String[labelCount];
                // Labels have one entry per id (20), while the other arrays have one per slot
                // (13). The first loop clears the slot state, and the second fills all 20 labels.
                pickupVisible = new boolean[13];
                pickupCounts = new int[13];
                pickupTimers = new int[13];

                for (int k = 0; k < 13; ++k) {
                    pickupLabels[k] = Util.stringOf(pickupIconIds[k]);
                    pickupVisible[k] = false;
                    pickupCounts[k] = 0;
                    pickupTimers[k] = 0;
                }

                for (int k = 0; k < labelCount; ++k) {
                    pickupLabels[k] = Util.stringOf(pickupIconIds[k]);
                }
                {
                    font = Display.smallFont;
                    // The second assignment wins, so the HUD font is the big font.
                    font = Display.bigFont;

                    try {
                        int[] iconIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
                        new Sprite(ImageLoader.load(iconIds, true), false);
                    } catch (Exception ex) {
                        System.out.println("mPickUpIcons Failed to load. " + ex);
                    }

                    try {
                        // On failure the face stays null, and paintHud then draws the place
                        // without it.
                        smileySprite = new Sprite(ImageLoader.load(131076, true), false);
                    } catch (Exception ex) {
                        System.out.println("mSmileyIcon Failed to load. " + ex);
                        smileySprite = null;
                    }
                }
                break;

            default:
                break;
        }
    }

    public final void updateTrackPosition() {
        int trackId = Display.records[Display.recordIndex].trackId;
        // Row 0 and row 1 of cellTable give the backdrop x and y for this track.
        markerX = Tables.cellTable[0][trackId];
        markerY = Tables.cellTable[1][trackId];
    }

    public static boolean isWithinRadius(int x0, int y0, int width, int x1, int y1) {
        // Pads the radius by 12 and compares squared distances. Centre (0,0) with width 8 gives
        // radius 20, and point (12,16) is at squared distance 400, so it is inside.
        width += 12;
        int dx = x1 - x0;
        int dy = y1 - y0;
        int dPow = dx * dx + dy * dy;
        return dPow <= width * width;
    }

    public static void resetRaceState(int crossingIndex) {
        // A non-negative index also clears the run count, so the next loadScreen(0) rebuilds from
        // slot 0. Passing -1 keeps the layout.
        if (crossingIndex > -1) {
            checkpointCount = 0;
        }

        for (int i = 0; i < 1; ++i) {
            crossingFlags[i] = 0;
            crossSpeed[i] = 0;
            crossStepY[i] = 0;

            if (segmentPositions[i] != null) {
                // The marker starts one marker width before run 0's first segment.
                crossPos[i] = segmentPositions[i][0] - 2 * markerHalfWidth;
                crossEnd = segmentPositions[i][segmentPositions[i].length - 1];
                // The limit is the run's ground minus one marker height and half the car height, all
                // in fixed point.
                crossLimit = segmentGrounds[i] - (markerHalfHeight << 1) - (carHeight << 11);
                // Starts one marker height above the limit with zero vertical speed, so the marker
                // falls onto the limit and bounces after it moves.
                crossY[i] = crossLimit - (markerHalfHeight << 1);
            }
        }

        bounceUsed = false;
        nearStart = false;
    }

    public final void resetFinish() {
        // Rearms the finish latch that tick sets once lapProgress exceeds finishThreshold.
        finishStep = -1;
    }

}
