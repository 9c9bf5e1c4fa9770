/*
 * Runs the whole game from one 240x320 full-screen canvas. The constructor builds the long-lived
 * services and starts a thread. Each frame, that thread reads keys for the current state, steps
 * the curtain transition, updates the state, then repaints and waits for paint to finish. The byte
 * state picks the screen, and setState keeps previousState so overlays can draw and update the
 * screen beneath them. startLoading runs a numbered list of loading steps, one per frame, before
 * entering its target. mapScene, battle, party and menu are shared fields created and dropped by
 * those steps, and every draw helper writes through the graphics set at the start of paint.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.DeviceInfo;

/**
 * Implements Runnable so the same object is both the painted canvas and the body of the game
 * thread; the fields at the end of the class are shared by paint and run.
 */
public final class GameContext extends Canvas implements Runnable {
    public DeviceInfo context;
	/**
	 * Set at the start of every paint call; all draw helpers below write through it, so they only
	 * work while paint, or something it calls, is running.
	 */
	Graphics graphics;
	/**
	 * Five UI sheets filled by loadUi; column 0 of a uiRegions row names the sheet that region is
	 * cut from.
	 */
	Image[] uiImages;
	public GameContext(GameMidlet game)
	{
		String[] placeNames = {"Huang Feng Village", "Huang Fengling", "Huang Fengling 1", "Huang Fengling 2",
				"Huang Fengling 3", "Black gi\u00f3 Lin", "Black Wind Mountain", "Black gi\u00f3 cao \u0111i\u1ec3m",
				"X\u01b0\u01a1ng c\u1ee7a hang \u0111\u1ed9ng",
				"X\u01b0\u01a1ng c\u1ee7a c\u00e1c hang \u0111\u1ed9ng 2",
				"X\u01b0\u01a1ng c\u1ee7a c\u00e1c hang \u0111\u1ed9ng 3",
				"X\u01b0\u01a1ng c\u1ee7a c\u00e1c hang \u0111\u1ed9ng 4",
				"X\u01b0\u01a1ng c\u1ee7a c\u00e1c hang \u0111\u1ed9ng 5",
				"X\u01b0\u01a1ng c\u1ee7a c\u00e1c hang \u0111\u1ed9ng 6",
				"N\u1eef th\u1ea7n B\u1ec7nh vi\u1ec7n Mercy", "Fire Dragon-dong", "Fire Dragon-dong 2",
				"Fire Dragon-dong 3", "Chenjiazhuang", "Rolling n\u01b0\u1edbc", "Tongtian 1", "Tongtian 2",
				"Tongtian 3", "Tongtian 4", "Tongtian 5", "L\u00e0ng Gao", "S\u00e2n sau", "S\u00e2n sau 2",
				"S\u00e2n sau 3", "Chenjiazhuang l\u00e0ng", "Lao Gao Tai Uk",
				"Gaolaozhang c\u1eeda h\u00e0ng v\u0169 kh\u00ed", "Gao L\u00e0ng Nha", "Gao Lao Dao Judian",
				"C\u00e1t l\u00e0ng tr\u1ecd", "C\u00e1t l\u00e0ng, ng\u00f4i nh\u00e0 l\u1edbn", "C\u00e1t l\u00e0ng",
				"C\u00e1t l\u00e0ng 2", "Rolling n\u01b0\u1edbc inn",
				"Nh\u00e0 n\u01b0\u1edbc m\u00e0n tr\u1eadp c\u1eeda h\u00e0ng v\u0169 kh\u00ed",
				"Rolling n\u01b0\u1edbc ph\u1ea3i d\u00f9ng \u0111\u1ebfn b\u1ea1o l\u1ef1c",
				"Rolling m\u1ed9t ng\u00f4i nh\u00e0 qu\u1ed1c gia", "Rolling Home 2 ng\u01b0\u1eddi",
				"Rolling Home 3 ng\u01b0\u1eddi", "Rolling n\u01b0\u1edbc Dao Judian", "Ng\u0169 Ch\u1ec9 S\u01a1n",
				"B\u1ea3n \u0111\u1ed3 th\u1ebf gi\u1edbi"};
		// subState 3 is the idle curtain phase, so the first frames draw no bars.
		this.subState = 3;
		// One width per curtain bar; 11 bars of 24 px span the 240 px width (11 x 24 = 264, so
		// the last bar overhangs the edge).
		this.barWidths = new byte[11];
		// Stays -1 until playTrack records a track id; the run loop's restart builds its path from
		// whatever id was last loaded.
		this.trackId = -1;
		this.context = new DeviceInfo(game);
		setFullScreenMode(true);
		this.midlet = game;
		// Two separate record stores; saveStore backs storeRecord and loadRecord and is opened and
		// closed around loading step 20.
		this.saveStore = new RmsStore("xyjrpg");
		this.smsStore = new RmsStore("xyjrpgsms");
		this.music = new MidiPlayer();
		this.camera = new Camera(this);
		this.splash = new SplashLogo(this);
		this.smsMall = new SmsMallMenu(this);
		// The mall menu restores its saved state here, before any loading step touches it.
		this.smsMall.loadPurchases();
		// State 0 is the splash; run moves it on to state 15 after 40 frames.
		this.state = 0;
		this.loadingImage = ResourceLoader.loadImageBytes("/ui/loading.png");
		this.running = true;
		// The thread is started last, so every field above is set before run reads it; the loop
		// continues until running becomes false.
		new Thread(this).start();
	}

	/**
	 * Draws one frame for the current state. It fixes font and clip, clears to black, draws the
	 * screen chosen by state, and always ends with drawCurtain so transition bars cover
	 * everything. It is reached from run through repaint and serviceRepaints, so it sees the state
	 * the loop has just updated.
	 */
	protected final void paint(Graphics g) {
        this.graphics = g;

		// Font.getFont(0, 0, 8) is the system face, plain style, small size; measureText, wrapText
		// and drawText measure with the same font, so measured widths match what is drawn.
		this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		this.graphics.setClip(0, 0, 240, 320);
		// fillRect takes the colour first, then x, y, width and height.
		this.fillRect(0, 0, 0, 240, 320);

		switch(this.state)
		{
			case 0: //Hien thi anh logo
			{
				// logoIndex counts frames in run. Frames 0 to 19 show logoImages[1] on a coloured
				// fill, and 20 to 39 show logoImages[0] on black. Both are centred (anchor 3 is
				// HCENTER|VCENTER), giving about two seconds each at the 100 ms frame pace.
				if(splash.logoIndex < 20){
					splash.game.graphics.setColor(16748544);
					splash.game.graphics.fillRect(0, 0, 240, 320);
					splash.game.drawImage(splash.logoImages[1], 120, 160, 3, 0);
				}
				else if(splash.logoIndex < 40){
					splash.game.graphics.setColor(0);
					splash.game.graphics.fillRect(0, 0, 240, 320);
					splash.game.drawImage(splash.logoImages[0], 120, 160, 3, 0);
				}
				break;
			}

			case 1: //Man Menu
			{
				MenuScreen screen = this.menu;
				switch(screen.menuState){
					case 0:
						screen.drawBackground();
						// tickCount is bumped before it is tested, so it cycles 1, 2, 3, 0 and
						// tickCount / 2 picks image 0, 1, 1, 0; each image holds for two frames.
						screen.tickCount++;
						if(screen.tickCount == 4)
							screen.tickCount = 0;
						if(screen.tickCount / 2 == 0)
							screen.game.drawImage(screen.zhudaImages[0], 238, 318, 40, 0);
						else
							screen.game.drawImage(screen.zhudaImages[1], 238, 318, 40, 0);
						break;
					case 1:
						screen.drawBackground();
						// Settings page (menuState 1); handleSettingsInput changes the volume drawn here.
						screen.game.drawSettings();
						screen.game.drawLeftArrow();
						screen.game.drawRightArrow();
						break;
					case 2:
						screen.game.drawHelp();
						break;
					case 3:
					{
						// menuState 3 pages through aboutLines, the text wrapped by loading step
						// 29, starting at line firstHelpLine with helpVisibleCount rows shown.
						GameContext game = screen.game;
						game.drawPageBackground();
						game.drawLeftButton(2, 316);
						game.drawRightButton(238, 316);
						game.drawColoredString("Gi\u01a1\u0301i thi\u00ea\u0323u", 120, 2, 17, 0);
						game.drawLines(game.aboutLines, 20, 45, 20, game.firstHelpLine, game.helpVisibleCount);
						// The upper arrow shows whenever the view is scrolled, the lower one while
						// lines remain below. For example, 13 lines with 10 visible allow firstHelpLine
						// 0 to 3, and the lower arrow disappears at 3.
						if(game.firstHelpLine != 0)
							game.drawDirectionArrow(0, 120, 45, 33);
						if(game.firstHelpLine < game.aboutLines.length - game.helpVisibleCount)
							game.drawDirectionArrow(1, 120, 275, 17);
						break;
					}

					case 4:
						// panelHeight serves as the x of a ticker that moves 4 px left per frame.
						// -length << 4 binds as (-length) * 16, so a 20-character note restarts at
						// x 240 once x drops below -320.
						screen.panelHeight -= 4;
                        if(screen.panelHeight < -screen.promoNote.length() << 4)
                        	screen.panelHeight = 240;
                        screen.game.graphics.setColor(16777215);
                        screen.game.graphics.drawString(screen.promoNote, screen.panelHeight, 10, 20);
                        screen.game.drawImage(screen.tuImages[screen.stepCounter], 120, 37, 17, 0);
                        screen.game.graphics.setColor(16777215);
                        for(int i = 0; i < screen.alternativeTexts[screen.stepCounter].length; i++)
                        {
                        	screen.game.graphics.drawString(screen.alternativeTexts[screen.stepCounter][i], 120, 124 + i * 22, 17);
                        }
                        for(int i = 0; i < screen.recommendImages.length; i++)
                        {
                        	screen.game.drawImage(screen.recommendImages[i][0], 75 + i * 45, 228, 17, 0);
                        }
                        screen.game.drawImage(screen.recommendImages[screen.stepCounter][1], 75 + screen.stepCounter * 45, 228, 17, 0);
                        screen.game.graphics.drawImage(screen.loadingImage, 120, 268, 3);
                        // frameCount runs 0 to 29, then advances stepCounter with wrap, so each
                        // item stays 30 frames unless a key moves it. The bar beneath grows with
                        // frameCount: at 15 its width is half the loading image width minus 2.
                        screen.frameCount++;
                        if(screen.frameCount == 30)
                        {
                        	screen.frameCount = 0;
                        	screen.stepCounter++;
                        	if(screen.stepCounter == 3)
                        		screen.stepCounter = 0;
                        }
                        screen.game.graphics.setColor(14614564);
                        screen.game.graphics.fillRect(120 - screen.loadingImage.getWidth() / 2 + 3, 267, -2 + screen.loadingImage.getWidth() * screen.frameCount / 30, 3);
                        // The side arrows wobble outwards by frameCounter % 3 (0 to 2 px); anchors
                        // 24 and 20 place them by their right and left edges.
                        screen.game.graphics.drawImage(screen.leftArrow, 45 - screen.game.frameCounter % 3, 233, 24);
                        screen.game.graphics.drawImage(screen.rightArrow, 195 + screen.game.frameCounter % 3, 233, 20);
                        screen.game.graphics.setColor(16777215);
                        screen.game.graphics.drawString("Mi\u1ec5n ph\u00ed t\u1ea3i v\u1ec1", 2, 318, 36);
                        screen.game.graphics.drawString("Thoa\u0301t", 238, 318, 40);
                        break;

					case 10:
						// menuState 10 has three substates: 0 draws a dialogue scene over a
						// scrolling strip, 1 draws a live map scene between letterbox bars, and 2
						// draws the menu. updateIntro in run moves between them.
						switch (screen.substate) {
							case 0:
							{
								screen.game.fillRect(3295580, 0, 0, 240, 320);
                                // Six copies of the first extra image, 49 px apart and shifted by
                                // scrollX, form the moving strip.
                                for(int i = 0; i < 6; ++i){
                                    screen.game.drawImage(screen.menuImagesExtra[0], screen.scrollX + i * 49, 120, 20, 0);
                                }
                                for(int i = 0; i < screen.bubbleActive.length; ++i){
                                    if(screen.bubbleActive[i] == 1)
                                        screen.game.drawImage(screen.menuImagesExtra[1], screen.bubblePos[i][0], screen.bubblePos[i][1], 20, 0);
                                }
                                // Movers whose mode is 1 are updated from paint, so their
                                // animation advances once per drawn frame.
                                for(int i = 0; i < screen.game.battle.movers.length; ++i){
                                    if(screen.game.battle.movers[i].mode == 1){
                                        screen.game.battle.movers[i].update();
                                    }
                                }
                                if(screen.textVisible){
                                    GameContext game = screen.game;
                                    // dialogue frame, drawn mirrored
                                    int layout = screen.scriptArg + 17;
                                    // Layouts from 17 on are dialogue frames, one per scriptArg.
                                    // Passing pivot 2 mirrors each part about x 120 and skips
                                    // parts the camera does not overlap.
                                    for (int i = 0; i < game.frameLayouts[layout].length; ++i) {
                                        game.drawSpriteIfVisible(
                                                game.uiImages[game.uiRegions[game.frameLayouts[layout][i][0]][0]],
                                                game.frameLayouts[layout][i][2],
                                                game.frameLayouts[layout][i][3],
                                                20,
                                                game.frameLayouts[layout][i][1],
                                                screen.textY,
                                                120,
                                                2,
                                                game.uiRegions[game.frameLayouts[layout][i][0]]);
                                    }
                                    // The speaker sprite uses the spriteRects row for scriptArg and
                                    // is drawn at x 70, 100 px below textY.
                                    screen.game.drawSpriteAt(screen.spriteFrames[screen.spriteRects[screen.scriptArg][0]], 0, 0, 20, 0, screen.textY + 100, 70, screen.spriteRects[screen.scriptArg]);
                                }
								break;
							}
							case 1:
							{
								// state is set to 3 while this scene is drawn and set back to 1
								// afterwards, so any drawing code reached from here that reads
								// state sees 3.
								screen.game.state = 3;
							    GameContext game = screen.game;
							    game.mapScene.drawScene();
							    // Layer 0 is drawn with half the camera x offset for parallax:
							    // with focusX 200 it moves by -100. focusX is then restored before
							    // layers 1 and 2 use the full offset.
							    int savedFocusX = game.camera.focusX;
							    game.camera.focusX /= 2;
							    game.graphics.translate(-game.camera.focusX, -game.camera.focusY);
							    game.mapScene.drawActiveLayer(0);
							    game.graphics.translate(game.camera.focusX, game.camera.focusY);
							    game.camera.focusX = savedFocusX;
							    game.graphics.translate(-game.camera.focusX, -game.camera.focusY);
							    game.mapScene.drawActiveLayer(1);
							    Battlefield battle = game.battle;
							    // Two passes, so every active monster's shadow lies beneath every
							    // monster body.
							    for (int i = 0; i < battle.battleSprites.size(); ++i) {
							        Sprite2 monster = (Sprite2)battle.battleSprites.elementAt(i);
							        if (monster.visibleState == 1) {
							            monster.drawShadow();
							        }
							    }
							    for (int i = 0; i < battle.battleSprites.size(); ++i) {
							        Sprite2 monster = (Sprite2)battle.battleSprites.elementAt(i);
							        if (monster.visibleState == 1) {
							            monster.draw();
							        }
							    }
							    game.mapScene.drawActiveLayer(2);
							    // The camera translation is undone before drawSkillName and the
							    // bars, which use screen coordinates.
							    game.graphics.translate(game.camera.focusX, game.camera.focusY);
							    game.battle.drawSkillName();
							    screen.game.state = 1;
							    // Letterbox bars cover the top 50 px and the bottom 50 px (y 270
							    // to 320).
							    screen.game.fillRect(3295580, 0, 0, 240, 50);
							    screen.game.fillRect(3295580, 0, 270, 240, 50);
								break;
							}
							case 2:
								screen.drawMenu();
								break;
							default:
								break;
						}
						screen.game.drawColoredString("B\u1ea5m ph\u00edm 0 \u0111\u1ec3 b\u1ecf qua", 120, 310, 33, 16777215);
						// drawRGB with processAlpha true blends the 240x320 ARGB buffer over the
						// frame; a scanlength of 240 matches one screen row.
						if (screen.backdropVisible) {
							screen.game.graphics.drawRGB(screen.backdropBuffer, 0, 240, 0, 0, 240, 320, true);
						}
						break;
					case 11:
						screen.drawMenu();
						// frameCounter / 5 % 2 shows the sprite for 5 frames, then hides it for 5.
						if(screen.game.frameCounter / 5 % 2 == 0)
							screen.game.drawSpriteAt(screen.spriteFrames[screen.spriteRects[17][0]], 0, 0, 33, 0, 120, 270, screen.spriteRects[17]);
						break;
					default:
						break;
				}
				break;
			}
			case 2:
				// Field view: renderField draws the map, actors and overlays, and the sliding
				// sprites and zone label below go on top in screen coordinates.
				this.renderField();

		        // Two UI sprites slide in from the sides. resetSlideState sets the countdown to 50
		        // and the offset to -50. The first five frames (countdown above 45) add 10 each to
		        // reach 0, the middle frames hold, and the last five (countdown below 6) slide
		        // back to -50.
		        if(this.slideCountdown > 0)
		        {
		        	this.drawUiSprite(131, this.slideOffset, 320, 36, 0);
		            this.drawUiSprite(132, 240 - this.slideOffset, 320, 40, 0);
		            if(this.slideCountdown > 45)
		            	this.slideOffset += 10;
		            else
		            if(this.slideCountdown < 6)
		            	this.slideOffset -= 10;
		            this.slideCountdown--;
		        }
		        // Only on scene 46: when the selected zone's column 7 is not -1, that value is
		        // printed as the monster level in a bottom bar.
		        if(this.mapScene.pendingAction == 46 && this.mapScene.hitZone > -1 && this.mapScene.hitBoxesTable[this.mapScene.hitZone][7] > -1)
		        {
		            this.mapScene.game.fillRect(12905611, 0, 295, 240, 25);
		            this.mapScene.game.fillRect(7047511, 0, 295, 240, 1);
		            this.mapScene.game.drawColoredString((new StringBuffer()).append("Monster Level:").append(this.mapScene.hitBoxesTable[this.mapScene.hitZone][7]).toString(), 120, 318, 33, 0);
		        }
				break;
			case 3:
				this.renderBattle();
		        // While a tutorial runs with its hint on, the tutorial text it names is
		        // shown in a black band near the top.
		        if(this.battle.tutorialRunning && this.battle.tutorialHint)
		        {
		            this.battle.game.fillRect(0, 0, 20, 240, 24);
		            this.battle.game.drawColoredString(this.battle.tutorialTexts[this.battle.tutorialTarget], 120, 22, 17, 16777215);
		        }
		        if(this.slideCountdown > 0)
		        {
		        	// Same slide as the field view, but at y 270 so the sprites sit above the
		        	// battle's bottom area.
		        	this.drawUiSprite(131, this.slideOffset, 270, 36, 0);
		            this.drawUiSprite(132, 240 - this.slideOffset, 270, 40, 0);
		            if(this.slideCountdown > 45)
		            	this.slideOffset += 10;
		            else
		            if(this.slideCountdown < 6)
		            	this.slideOffset -= 10;
		            this.slideCountdown--;
		        }
				break;

			case 9:
			{
		        // The loading bar grows to 125 px with loadStep in integer steps. For example,
		        // step 3 of 12 gives 3*100/12 = 25, then 125*25/100 = 31 px.
		        int barWidth = 125 * (this.loadStep * 100 / this.loadingLists[this.loadingList].length) / 100;
		        this.fillRect(2789730, 0, 0, 240, 320);
                this.fillRect(16352768, 62, 255, barWidth, 1);
                this.fillRect(16565065, 62, 256, barWidth, 1);
                this.fillRect(16352768, 62, 257, barWidth, 5);
                this.fillRect(11631872, 62, 262, barWidth, 1);
                this.graphics.drawImage(this.loadingImage, 120, 240, 17);
                // hintLines holds the random hint wrapped by startLoading.
                this.drawLines(this.hintLines, 20, 20, 20, 0, this.hintLines.length);
				break;
			}
			case 10:
			{
				// State 10 reveals party.messageLines line by line; messageIndex lines are drawn,
				// and messageCount counts 10 frames per line.
				party.game.fillRect(0, 0, 0, 240, 320);
				// messageCount is passed as the grey level for colour-1 text on the last revealed
				// line. That line brightens from 0 to 0x999999 over its ten frames; -1 means the
				// reveal has ended.
				party.game.drawCenteredLines(party.messageLines, 120, 20, 17, 0, party.messageIndex, party.messageCount);
				if(party.messageCount == -1)
					party.game.drawColoredString("B\u1ea5m ph\u00edm 0 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 315, 33, 16777215);
				// Once messageIndex passes the line count, it is clamped and messageCount is set to -1.
				// That shows the prompt and lets key 1 in run return to previousState.
				if(party.messageCount > -1 && ++party.messageCount == 10)
		        {
		            party.messageCount = 0;
		            if(++party.messageIndex > party.messageLines.length)
		            {
		                party.messageIndex = (byte)party.messageLines.length;
		                party.messageCount = -1;
		            }
		        }
				break;
			}
			case 11:
			{
				// The message box draws over whichever screen was active before setState(11):
				// field, battle or state 18.
				switch(this.previousState)
		        {
		        case 2:
		        	renderField();
		            break;

		        case 3:
		        	renderBattle();
		            break;

		        case 18:
		        	this.party.drawScene();
		            break;

		        default:
		            break;
		        }
		        if(party.currentKind > -1)
		        {
		            // An optional frame, layout 17 + currentKind, sits above the box on the right;
		            // frame 1 is the box itself.
		            party.game.drawFrame(17 + party.currentKind, 240, 257);
		        }
		        party.game.drawFrame(1, 0, 320);
		        // The title is drawn twice, one pixel apart, with the lower copy in the shadow
		        // colour.
		        party.game.drawColoredString(party.title, 40, 239, 17, 10658411);
		        party.game.drawColoredString(party.title, 40, 238, 17, 0);
		        GameContext game = party.game;
		        // color and shown are shared by both lines. A colour set on line one carries into
		        // line two, and lineCount caps the characters of both lines together.
		        int color = 0;
		        byte shown = 0;
		        // two message lines, revealed up to lineCount characters
		        for(int row = 0; row < 2; row++)
		        {
		            // speechLine is the first of the two visible lines; run advances it by 2 per
		            // page.
		            int lineIndex = row + party.speechLine;
		            if(lineIndex > -1 && lineIndex < party.speechLines.length)
		            {
		                String text = party.speechLines[lineIndex];
		                int x = 10;
		                for(int charIndex = 0; charIndex < text.length() && shown < party.lineCount; charIndex++)
		                {
		                    char ch = text.charAt(charIndex);
		                    if(ch == '#')
		                    {
		                        // '#' plus one digit selects colors[digit]; it is not drawn and
		                        // does not count as a shown character.
		                        charIndex++;
		                        int colorId = Integer.parseInt((new StringBuffer()).append(text.charAt(charIndex)).append("").toString());
		                        color = game.colors[colorId];
		                    } else
		                    {
		                        game.graphics.setColor(10658411);
		                        // Each character gets a shadow one pixel lower before the coloured
		                        // glyph; the two lines start at y 268 and 290.
		                        game.graphics.drawChar(ch, x, 268 + row * 22 + 1, 20);
		                        game.graphics.setColor(color);
		                        game.graphics.drawChar(ch, x, 268 + row * 22, 20);
		                        x += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(ch);
		                        shown++;
		                    }
		                }
		            }
		        }
		        party.drawAnimatedFrame(120, 265);
				break;
			}
			case 12:
				// Menu pages likewise redraw the previous screen first, then draw the page over
				// it.
				switch(this.previousState)
		        {
		        case 2:
		        	renderField();
		            break;

		        case 3:
		        	renderBattle();
		            break;

		        case 18:
		        	this.party.drawScene();
		            break;

		        default:
		            break;
		        }
		        this.party.renderScreen();
				break;
			case 13:
			{
				// The zone map translates the view so the selected zone sits at screen (120, 160),
				// clipped to the area between the header and footer bars.
				mapScene.game.drawPageBackground();
		        mapScene.game.drawLeftButton(2, 316);
		        mapScene.game.drawRightButton(238, 316);
		        mapScene.game.drawColoredString(mapScene.zoneNames[mapScene.zoneNameOrder[mapScene.zoneIndex]], 120, 2, 17, 0);
		        mapScene.hoverX = mapScene.zonePositions[mapScene.selectedIndex][0];
		        mapScene.hoverY = mapScene.zonePositions[mapScene.selectedIndex][1];
		        mapScene.game.graphics.setClip(0, 30, 240, 260);
		        mapScene.game.graphics.translate(120 - mapScene.hoverX, 160 - mapScene.hoverY);
		        for(int zone = 0; zone < mapScene.zonePositions.length; zone++)
		        {
		        	// The selected zone uses a brighter fill; every zone gets its name 10 px above
		        	// its position.
		        	if(mapScene.selectedIndex == zone)
		        		mapScene.drawLabelBox(mapScene.zonePositions[zone][0], mapScene.zonePositions[zone][1], 14986761, 7047511);
		            else
		            	mapScene.drawLabelBox(mapScene.zonePositions[zone][0], mapScene.zonePositions[zone][1], 12905611, 7047511);
		        	mapScene.game.drawColoredString(mapScene.zoneTitles[zone], mapScene.zonePositions[zone][0], mapScene.zonePositions[zone][1] - 10, 17, 0);
		        }
		        // The current region blinks: a 10x10 square is drawn on even frames only.
		        if(mapScene.game.frameCounter % 2 == 0)
		        {
		        	mapScene.game.fillRect(16711680, mapScene.zonePositions[mapScene.selectedZone][0] - 5, mapScene.zonePositions[mapScene.selectedZone][1] - 5, 10, 10);
		        }
		        // Translation and clip are undone so the footer text uses screen coordinates.
		        mapScene.game.graphics.translate(-(120 - mapScene.hoverX), -(160 - mapScene.hoverY));
		        mapScene.game.graphics.setClip(0, 0, 240, 320);
		        mapScene.game.drawColoredString("0 \u0111\u1ec3 chuy\u1ec3n \u0111\u1ed5i m\u1ed9t b\u1ea3n \u0111\u1ed3 nh\u1ecf", 120, 318, 33, 0);
				break;
			}
			case 14:
				//Cau hoi co muon tiep tuc khong
		        this.drawMenuOptions();
		        // The frame and cursor come from drawMenuOptions; choice picks which of the two
		        // options the cursor marks.
		        this.drawColoredString("Ti\u00ea\u0301p tu\u0323c tro\u0300 ch\u01a1i kh\u00f4ng?", 120, 120, 17, 0);
				break;

			case 15:
				//Hoi co bat am thanh khong
		        this.graphics.setColor(16777215);
		        // Prompt text is outlined through drawOutlinedText; the two options at bottom left
		        // and bottom right (anchors 36 and 40) match the two keys handled for state 15 in
		        // run.
		        this.drawOutlinedText("M\u01a1\u0309 \u00e2m thanh nhe\u0301 huynh \u0111\u00e0i?", 120, 160, 33, 16777215, 14913);
		        this.drawOutlinedText("Co\u0301", 10, 310, 36, 14876636, 14913);
		        this.drawOutlinedText("Kh\u00f4ng", 230, 310, 40, 16777215, 14913);
				break;
			case 16:
				//Hien thi game bi dinh chi
		        fillRect(0, 0, 0, 240, 320);
		        // The pause screen is entered only through pauseRequested in run; key 131072
		        // resumes.
		        this.drawOutlinedText("Game b\u1ecb \u0111\u00ecnh ch\u1ec9", 120, 160, 33, 14876636, 14913);
		        this.drawOutlinedText("Quay l\u1ea1i", 230, 310, 40, 14876636, 14913);
				break;
			case 17:
				// The mall menu is drawn first, with the party layer above it.
				this.smsMall.draw();
			    this.party.render();
				break;
			case 18:
				this.party.drawScene();
				break;
			default:
				break;
		}
		// The curtain is drawn last on every frame, over whatever state drew, so a state switch
		// happens while the bars hide it.
		this.drawCurtain();
	}

	/**
	 * Draws the field in a fixed back-to-front order. Background and backdrop come first. Under a
	 * camera translation come map layer 0, doors, chests, battle layers, map layer 1, more battle
	 * layers, sprites, ambient particles, quest markers and the animated overlay. After the
	 * translation is undone come the party layer and the scrolling tip. Changing the order changes
	 * which layers cover which.
	 */
	private void renderField()
	{
		//Ve nen va cac lop ban do
		this.mapScene.drawScene();
		this.drawBackdrop();
		// From here until the matching translate near the end, coordinates are map coordinates.
		this.graphics.translate(-this.camera.focusX, -this.camera.focusY);
		this.mapScene.drawActiveLayer(0);

		// Each door shifts by (span - 1) half-tiles: along x for directions 0 and 1, along the
		// other axis for 2 and 3. For example, span 3 with a 16 px tile (triggerRange 8) shifts
		// it 16 px. Loading step 19 places the hero with the same offset.
		for(int i = 0; i < battle.doors.length; i++){
			FrameData door = battle.doors[i];
			int shiftX = 0;
			int shiftY = 0;
			switch(door.direction){
	        case 0:
	        case 1:
	        	shiftX = (door.span - 1) * door.game.mapScene.triggerRange;
	            shiftY = 0;
				break;
			case 2:
			case 3:
				shiftX = 0;
	            shiftY = (door.span - 1) * door.game.mapScene.triggerRange;
				break;
			default:
				break;
			}
			// The shift is a translation around update, undone straight after, so it affects only
			// this door.
			door.game.graphics.translate(shiftX, shiftY);
		    door.update();
		    door.game.graphics.translate(-shiftX, -shiftY);
		}
        for(int i = 0; i < battle.chests.length; i++)
            battle.chests[i].update();

        // Battle layers go 1, 0, 2, then map layer 1 over them, then battle layers 3 and 4; the
        // order decides what overlaps what.
        this.battle.drawLayer(1);

        this.battle.drawLayer(0);

        this.battle.drawLayer(2);

        this.mapScene.drawActiveLayer(1);

        this.battle.drawLayer(3);

        this.battle.drawLayer(4);
        for(int i = 0; i < battle.mapSprites.size(); i++)
        {
            Sprite entity = (Sprite)battle.mapSprites.elementAt(i);
            // Sprites in set 1 are Npcs and also get a mission icon when their frameIndex3 is
            // 1.
            switch(entity.spriteSet)
            {
            case 0:
                entity.tick();
                break;

            case 1:
                entity.tick();
                if(((Hero)entity).frameIndex3 == 1)
                	battle.game.party.drawMissionIcon(entity, 0);
                break;
            default:
                break;
            }
        }
        // Ambient particles: animState holds 0 for a free slot and 1 for a live one. animTimers[n]
        // holds x, y and speed, and animIndex[n] the variant and animation position. animType
        // picks the motion, and a free slot is respawned in the same frame it is found.
        switch(mapScene.animType)
        {
        case 0:
            for(int i = 0; i < mapScene.animState.length; i++)
                if(mapScene.animState[i] == 0)
                {
                    mapScene.animState[i] = 1;
                    mapScene.animIndex[i][0] = (byte)ResourceLoader.randomInt(2);
                    mapScene.animIndex[i][1] = 0;
                    mapScene.animIndex[i][2] = 0;
                    // Type 0 spawns up to 100 px right of the view at a random height, with a
                    // speed between animStart and animEnd, and drifts left.
                    mapScene.animTimers[i][0] = (short)(mapScene.game.camera.viewX + mapScene.game.camera.viewWidth + ResourceLoader.randomInt(100));
                    mapScene.animTimers[i][1] = (short)(mapScene.game.camera.viewY + ResourceLoader.randomInt(mapScene.game.camera.viewHeight));
                    mapScene.animTimers[i][2] = (short)ResourceLoader.randomRange(mapScene.animStart, mapScene.animEnd);
                } else
                {
                    mapScene.animTimers[i][0] -= mapScene.animTimers[i][2];
                    // A type-0 particle is freed once it is more than 90 px left of the view or
                    // more than 100 px right of it.
                    if(mapScene.animTimers[i][0] < mapScene.game.camera.viewX - 90)
                        mapScene.animState[i] = 0;
                    else
                    if(mapScene.animTimers[i][0] > mapScene.game.camera.viewX + mapScene.game.camera.viewWidth + 100)
                        mapScene.animState[i] = 0;
                }

            break;

        case 1:
            for(int i = 0; i < mapScene.animState.length; i++)
                if(mapScene.animState[i] == 0)
                {
                    mapScene.animState[i] = 1;
                    mapScene.animIndex[i][0] = (byte)ResourceLoader.randomInt(2);
                    mapScene.animIndex[i][1] = 0;
                    mapScene.animIndex[i][2] = 0;
                    // Type 1 spawns anywhere in the view, rises by a speed from randomRange(5,
                    // 10), and is freed 50 px above the view.
                    mapScene.animTimers[i][0] = (short)(mapScene.game.camera.viewX + ResourceLoader.randomRange(0, mapScene.game.camera.viewWidth));
                    mapScene.animTimers[i][1] = (short)(mapScene.game.camera.viewY + ResourceLoader.randomRange(10, mapScene.game.camera.viewHeight));
                    mapScene.animTimers[i][2] = (short)ResourceLoader.randomRange(5, 10);
                } else
                {
                    mapScene.animTimers[i][1] -= mapScene.animTimers[i][2];
                    if(mapScene.animTimers[i][1] < mapScene.game.camera.viewY - 50)
                        mapScene.animState[i] = 0;
                }

            break;

        case 2:
            for(int i = 0; i < mapScene.animState.length; i++)
                if(mapScene.animState[i] == 0)
                {
                    mapScene.animState[i] = 1;
                    mapScene.animIndex[i][0] = (byte)ResourceLoader.randomInt(2);
                    mapScene.animIndex[i][1] = 0;
                    mapScene.animIndex[i][2] = 0;
                    // Type 2 moves right and up by the same speed each frame.
                    mapScene.animTimers[i][0] = (short)(mapScene.game.camera.viewX + ResourceLoader.randomInt(mapScene.game.camera.viewWidth));
                    mapScene.animTimers[i][1] = (short)(mapScene.game.camera.viewY + ResourceLoader.randomInt(mapScene.game.camera.viewHeight));
                    mapScene.animTimers[i][2] = (short)ResourceLoader.randomRange(5, 10);
                } else
                {
                    mapScene.animTimers[i][0] += mapScene.animTimers[i][2];
                    mapScene.animTimers[i][1] -= mapScene.animTimers[i][2];
                    if(mapScene.animTimers[i][0] > mapScene.game.camera.viewX + mapScene.game.camera.viewWidth)
                        mapScene.animState[i] = 0;
                    else
                    if(mapScene.animTimers[i][1] < mapScene.game.camera.viewY - 50)
                        mapScene.animState[i] = 0;
                }

            break;

        case 3:
            // Type 3 uses slots in pairs (n, n+1) and steps by 2, so animState must have even
            // length. The pair are two copies 248 px apart with the same height and speed.
            for(int i = 0; i < mapScene.animState.length; i += 2)
                if(mapScene.animState[i] == 0)
                {
                    mapScene.animState[i] = 1;
                    mapScene.animIndex[i][0] = (byte)ResourceLoader.randomInt(2);
                    mapScene.animIndex[i][1] = 0;
                    mapScene.animIndex[i][2] = 0;
                    // The pair starts up to 50 px left of the view; row n sits n * 50 px lower
                    // than the first, plus up to 80 px at random.
                    mapScene.animTimers[i][0] = (short)((mapScene.game.camera.viewX - 50) + ResourceLoader.randomInt(50));
                    mapScene.animTimers[i][1] = (short)((mapScene.game.camera.viewY + 10) + i * 50 + ResourceLoader.randomInt(80));
                    mapScene.animTimers[i][2] = (short)ResourceLoader.randomRange(1, 3);
                    mapScene.animState[i + 1] = 1;
                    mapScene.animIndex[i + 1][0] = mapScene.animIndex[i][0];
                    mapScene.animIndex[i + 1][1] = 0;
                    mapScene.animIndex[i + 1][2] = 0;
                    mapScene.animTimers[i + 1][0] = (short)(mapScene.animTimers[i][0] + 248);
                    mapScene.animTimers[i + 1][1] = mapScene.animTimers[i][1];
                    mapScene.animTimers[i + 1][2] = mapScene.animTimers[i][2];
                } else
                {
                    mapScene.animTimers[i][0] -= mapScene.animTimers[i][2];
                    // Besides their own speed, both copies shift by the camera's deltaX and deltaY
                    // each frame.
                    mapScene.animTimers[i][0] -= mapScene.game.camera.deltaX;
                    mapScene.animTimers[i][1] -= mapScene.game.camera.deltaY;
                    mapScene.animTimers[i + 1][0] -= mapScene.animTimers[i + 1][2];
                    mapScene.animTimers[i + 1][0] -= mapScene.game.camera.deltaX;
                    mapScene.animTimers[i + 1][1] -= mapScene.game.camera.deltaY;
                    // When a copy falls 248 px left of the view, it is moved 248 px right of its
                    // partner, so the two leapfrog and the strip stays continuous.
                    if(mapScene.animTimers[i][0] < mapScene.game.camera.viewX - 248)
                        mapScene.animTimers[i][0] = (short)(mapScene.animTimers[i + 1][0] + 248);
                    else
                    if(mapScene.animTimers[i + 1][0] < mapScene.game.camera.viewX - 248)
                        mapScene.animTimers[i + 1][0] = (short)(mapScene.animTimers[i][0] + 248);
                }

            break;
        default:
            break;
        }
        switch(mapScene.animType)
        {
        case 0:
            for(int i = 0; i < mapScene.animState.length; i++)
                if(mapScene.animState[i] == 1)
                {
                    // Type 0 draws each live particle twice: first a frame from table row
                    // 2*variant+1, 100 px lower, then row 2*variant at its own position. Only the
                    // first draw advances the animation.
                    mapScene.drawEffect(mapScene.animTable[(mapScene.animIndex[i][0] << 1) + 1][mapScene.animIndex[i][1]][0], mapScene.animTimers[i][0], mapScene.animTimers[i][1] + 100);
                    mapScene.advanceAnimation(i);
                }

            for(int i = 0; i < mapScene.animState.length; i++)
                if(mapScene.animState[i] == 1)
                    mapScene.drawEffect(mapScene.animTable[mapScene.animIndex[i][0] << 1][mapScene.animIndex[i][1]][0], mapScene.animTimers[i][0], mapScene.animTimers[i][1]);

            break;

        case 1:
            for(int i = 0; i < mapScene.animState.length; i++)
                if(mapScene.animState[i] == 1)
                {
                    mapScene.drawEffect(mapScene.animTable[mapScene.animIndex[i][0]][mapScene.animIndex[i][1]][0], mapScene.animTimers[i][0], mapScene.animTimers[i][1]);
                    mapScene.advanceAnimation(i);
                }

            break;

        case 2:
            for(int i = 0; i < mapScene.animState.length; i++)
                if(mapScene.animState[i] == 1)
                {
                    mapScene.drawEffect(mapScene.animTable[mapScene.animIndex[i][0]][mapScene.animIndex[i][1]][0], mapScene.animTimers[i][0], mapScene.animTimers[i][1]);
                    mapScene.advanceAnimation(i);
                }

            break;

        case 3:
            for(int i = 0; i < mapScene.animState.length; i++)
                if(mapScene.animState[i] == 1)
                {
                    mapScene.drawEffect(mapScene.animTable[mapScene.animIndex[i][0]][mapScene.animIndex[i][1]][0], mapScene.animTimers[i][0], mapScene.animTimers[i][1]);
                    mapScene.advanceAnimation(i);
                }

            break;
        default:
            break;
        }
        //party
        // Quest markers are drawn only while no scene script runs. Each goes on an NPC of the
        // current scene, found through a mainMissionRows or sideMissionRows row that names a scene index and an
        // NPC index.
        if(!(party.game.mapScene.scriptRunning)){
			if(party.bonusState > -1 && party.mainMissionRows[party.bonusState][0] == party.game.mapScene.stateIndex)
            	party.drawMissionIcon(party.game.battle.npcs[party.mainMissionRows[party.bonusState][1]], 1);
            for(byte i = 0; i < party.sideMissionRows.length; i++)
		        switch(party.missionStates[i])
		        {
		        case 0:
		        	if(party.sideMissionRows[i][0] == party.game.mapScene.stateIndex)
		                party.drawMissionIcon(party.game.battle.npcs[party.sideMissionRows[i][1]], 2);
		            break;

		        case 1:
		        	if(party.sideMissionRows[i][2] == party.game.mapScene.stateIndex)
		                party.drawMissionIcon(party.game.battle.npcs[party.sideMissionRows[i][3]], 4);
		            break;

		        case 2:
		        	if(party.sideMissionRows[i][2] == party.game.mapScene.stateIndex)
		                party.drawMissionIcon(party.game.battle.npcs[party.sideMissionRows[i][3]], 3);
		            break;
		        default:
		        	break;
		        }
        }
        // This overlay plays only in the field state while markerShown. numberCollisions[markerStep]
        // is a list of (frame, hold) pairs, and markerTick counts frames of the current hold. After
        // the last pair, markerStep moves on and is capped at 1, so list 0 plays once and list 1 then
        // loops.
        if(battle.game.state == 2 && battle.markerShown){
        	battle.game.drawSpriteFrameSingle(battle.numberImage, battle.numberFrames, battle.numberAnimations, battle.numberCollisions[battle.markerStep][battle.markerFrame][0], battle.markerX, battle.markerY);
        	if(++battle.markerTick == battle.numberCollisions[battle.markerStep][battle.markerFrame][1]){
        		battle.markerTick = 0;
        		if(++battle.markerFrame == battle.numberCollisions[battle.markerStep].length){
        			battle.markerFrame = 0;
        			if(++battle.markerStep > 1)
        				battle.markerStep = 1;
        		}
        	}
        }
        // The camera translation is undone; the party layer and tip banner use screen coordinates.
        this.graphics.translate(this.camera.focusX, this.camera.focusY);
        this.party.render();
        // scrolling tip banner
		switch(this.tipState){
			case 0:
				// Every 100 frames (about 10 s at the 100 ms pace), a random tip is chosen and
				// starts at x 240. Loading step 27 sets tipTimer to 99, so the first tip
				// appears on the next frame.
				if(++this.tipTimer == 100){
					this.tipTimer = 0;
					int tipIndex = ResourceLoader.randomInt(this.tips.length);
					this.tipText = this.tips[tipIndex];
					this.tipWidth = measureText(this.tipText);
					this.tipX = 240;
					this.tipState = 1;
					return;
				}
				break;
			case 1:
				this.drawOutlinedText(this.tipText, this.tipX, 2, 20, 16777215, 14913);
				// The tip scrolls 6 px per frame and goes back to waiting once its whole width has
				// passed the left edge.
				this.tipX -= 6;
				if(this.tipX < -this.tipWidth){
					this.tipX = 240;
					this.tipState = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the battle view. While flashing, the screen flashes and only entities and map layer 2
	 * are drawn over the flash. Otherwise, layer 0 gets half the camera x offset for parallax,
	 * like the intro scene. Effects and the party layer come last, in screen coordinates.
	 */
	private void renderBattle()
	{
		this.mapScene.drawScene();
		this.drawBackdrop();
		if(this.flashing){
			// flashTick counts painted frames; flashing ends on the tenth, and the fill colour
			// alternates between odd and even ticks.
			if(++this.flashTick == 10)
				this.flashing = false;
			if(this.flashTick % 2 == 1)
				this.graphics.setColor(16711680);
            else
            	this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, 240, 320);
            this.graphics.translate(-this.camera.focusX, -this.camera.focusY);
            this.battle.drawBattle();

			this.mapScene.drawActiveLayer(2);

			this.graphics.translate(this.camera.focusX, this.camera.focusY);
		}
		else{
			// The full focusX is kept here and restored after layer 0 is drawn at half of it; e.g.
			// focusX 160 draws layer 0 shifted by -80.
			int savedFocusX = this.camera.focusX;
			this.camera.focusX /= 2;
			this.graphics.translate(-this.camera.focusX, -this.camera.focusY);
			this.mapScene.drawActiveLayer(0);
			this.graphics.translate(this.camera.focusX, this.camera.focusY);
			this.camera.focusX = savedFocusX;
			this.graphics.translate(-this.camera.focusX, -this.camera.focusY);
			this.mapScene.drawActiveLayer(1);
            this.battle.drawBattle();

			this.mapScene.drawActiveLayer(2);

			this.graphics.translate(this.camera.focusX, this.camera.focusY);
		}
		this.battle.drawBattleUi();
		this.party.render();
	}
	
	/**
	 * Game loop. Each pass reads keys for the current state, runs one curtain step, updates the
	 * state and applies a pending pause. It then bumps frameCounter, paints synchronously and
	 * sleeps to fill a 100 ms frame (300 ms while a battle shakes). Any exception ends the loop,
	 * and both that and running becoming false lead to exit.
	 */
	public final void run()
	{
		try
		{
			while(this.running) 
			{
				this.frameStartTime = System.currentTimeMillis();

				// Music is not restarted while paused.
				if(this.state != 16)
				{
					// restart the track once it has stopped (400 = started)
					if(music.player != null && music.player.getState() != Player.STARTED && music.volume > 0)
					{
						// The track is reloaded from /data/<trackId>.m whenever the player
						// exists, has stopped and volume is above 0, so tracks loop by restarting.
						music.play(new StringBuffer().append("/data/").append(this.trackId).append(".m").toString());
						music.applyVolume();
						music.loop();
					}
				}

				// While KeyState.enabled is false (cleared by closeCurtain when a curtain closes),
				// input is reset each frame instead of committed, so keys pressed during a
				// transition are dropped.
				if(KeyState.enabled)
					KeyState.commitFrame();
				else
					KeyState.resetInput();

				/**Kiem tra phim**/
				keys:
				switch(this.state)
		        {
		        // The keys label on this switch lets the menu's prompt handling leave all key
		        // handling at once with break keys.
		        case 1:
		        {
		        	MenuScreen screen = this.menu;
		        	switch(screen.menuState)
		            {
		            case 0:
		            	if(KeyState.isPressed(327712))
		            	{
		            		// active means a two-choice prompt is open. scrollTop says which one:
		            		// 0 for the prompt from category 1, 1 for the prompt from category 6.
		            		// Choice 0 carries out the action.
		            		if(screen.active)
		                    {
		                        switch(screen.scrollTop)
		                        {
		                        case 0:
		                        	switch(screen.game.choice)
		                        	{
		                        	case 0:
		                        		// Choice 0 starts loading list 0 into the field state and
		                        		// falls through to close the prompt.
		                        		screen.game.startLoading(2, 0);
		                        	case 1:
		                        		screen.active = false;
		                        		break;
		                        	default:
		                        		break keys;
		                        	}
		                        	break;

		                        case 1:
		                        	switch(screen.game.choice)
		                        	{
		                        	case 0:
		                        		// Choice 0 on the category-6 prompt stops the loop, which
		                        		// then calls exit.
		                        		screen.game.running = false;
		                        	case 1:
		                        		screen.active = false;
		                        		break;
		                        	default:
		                        		break keys;
		                        	}
		                        	break;
		                        default:
		                        	break;
		                        }
		                    } else{
		                    	// With no prompt open, the item's category decides. 0 loads list
		                    	// 3, whose step 20 reads the save store. 1 loads list 0, or first
		                    	// opens a prompt when saveCount is set. 2 to 4 switch menuState. 5
		                    	// opens a URL from an application property, and 6 opens the exit
		                    	// prompt.
		                    	switch(screen.categoryIds[screen.selectedIndex]){
		                    		case 0:
		                    			screen.game.startLoading(2, 3);
		                    			break;
		                    		case 1:
		                    			if(screen.saveCount == 0)
		                    				screen.game.startLoading(2, 0);
		                    			else{
		                    				screen.messageLines = screen.game.wrapText("S\u1ebd r\u00f5 r\u00e0ng c\u00e1c kho l\u01b0u tr\u1eef \u0111\u00e3 b\u1eaft \u0111\u1ea7u nh\u1eadn r\u1ee7i ro, cho d\u00f9 \u0111\u1ec3 ti\u1ebfn h\u00e0nh v\u1edbi r\u1ee7i ro?", 150);
		                                    screen.active = true;
		                                    screen.scrollTop = 0;
		                                    // choice starts at 1, so the prompt opens with the
		                                    // non-acting option marked.
		                                    screen.game.choice = 1;
		                    			}
		                    			break;
		                    		case 2:
		                    			screen.menuState = 1;
		                    			break;
		                    		case 3:
		                    			screen.menuState = 2;
		                    			screen.game.resetHelp();
		                    			break;
		                    		case 4:
		                    			screen.menuState = 3;
		                    			screen.game.firstHelpLine = 0;
		                                screen.game.helpVisibleCount = 10;
		                    			break;
		                    		case 5:
		                    			screen.game.openUrl(screen.game.midlet.getAppProperty("QQGameUrl"));
		                    			break;
		                    		case 6:
		                    			screen.messageLines = screen.game.wrapText("OK \u0111\u1ec3 tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i?", 150);
		                                screen.active = true;
		                                screen.scrollTop = 1;
		                                screen.game.choice = 1;
		                                break;
		                    		default:
		                    			break;
		                    	}
		                    }
		            	}else
	                    if(KeyState.isPressed(16400))
	                    {
	                        if(screen.active)
	                        {
	                        	// In a prompt, left and right toggle choice. Otherwise they move
	                        	// selectedIndex with wrap-around: with 7 items, 0 goes to 6 one
	                        	// way and 6 goes to 0 the other.
	                        	screen.game.choice = (byte) (screen.game.choice == 0 ? 1 : 0);
	                        } else
	                        {
	                            screen.selectedIndex = (byte) (--screen.selectedIndex < 0 ? screen.itemCount - 1 : screen.selectedIndex);
	                            screen.openingFrame = 0;
	                            screen.openingTick = 0;
	                        }
	                    }else if(KeyState.isPressed(32832))
	                    {
	                        if(screen.active)
	                        {
	                        	screen.game.choice = (byte) (screen.game.choice == 0 ? 1 : 0);
	                        } else
	                        {
	                        	screen.selectedIndex = ++screen.selectedIndex > screen.itemCount - 1 ? (byte)0 : screen.selectedIndex;
	                            screen.openingFrame = 0;
	                            screen.openingTick = 0;
	                        }
	                    }else if(KeyState.isPressed(131072)){
	                        // This key closes an open prompt, or else switches to menuState 4.
	                        if(screen.active)
	                        	screen.active = false;
	                        else
	                        	screen.menuState = 4;
	                    }

		            	break;
		            case 1:
		            	screen.game.handleSettingsInput();
		            	break;
		            case 2:
		            	screen.game.handleHelp();
		            	break;
		            case 3:
		            {
		            	GameContext game = screen.game;
		            	if(KeyState.isPressed(4100))
		            	{
		            		// firstHelpLine stays between 0 and aboutLines.length - helpVisibleCount,
		            		// never below 0; e.g. 13 lines with 10 visible allow 0 to 3.
		            		game.firstHelpLine = --game.firstHelpLine < 0 ? (byte)0 : game.firstHelpLine;
		            	} else
		            	if(KeyState.isPressed(8448))
		            	{
		            		byte lines = (byte) (game.aboutLines.length - game.helpVisibleCount);
		            		byte maxLine = lines < 0 ? (byte)0 : lines;
		            		game.firstHelpLine = ++game.firstHelpLine > maxLine ? maxLine : game.firstHelpLine;
		                } else
		                if(KeyState.isPressed(196608)){
		                	game.menu.menuState = 0;
		                }
		                break;
		            }
		            case 4:
		            	// The select keys open one of three application-property URLs, chosen by
		            	// stepCounter; openUrl exits the game unless the request throws.
		            	if(KeyState.isPressed(0x40020 | 0x10000)){
		            		if(screen.stepCounter == 0)
		                    {
		                        screen.game.openUrl(screen.game.midlet.getAppProperty("Tj1Url"));
		                        break;
		                    }
		                    if(screen.stepCounter == 1)
		                    {
		                    	screen.game.openUrl(screen.game.midlet.getAppProperty("Tj2Url"));
		                        break;
		                    }
		                    if(screen.stepCounter == 2)
		                    	screen.game.openUrl(screen.game.midlet.getAppProperty("Tj3Url"));
		            	}else
		                if(KeyState.isPressed(20496))
		                {
		                	// Left and right keys cycle stepCounter through 0 to 2 with wrap, and
		                	// number keys jump straight to one item. Each resets frameCount so the
		                	// auto-advance restarts.
		                	screen.stepCounter = --screen.stepCounter < 0 ? 2 : screen.stepCounter;
		                	screen.frameCount = 0;
		                } else
		                if(KeyState.isPressed(0x8040 | 0x2000 | 0x80 | 0x100 | 0x200 | 1 | 0x400 | 0x800))
		                {
		                	screen.stepCounter = ++screen.stepCounter > 2 ? 0 : screen.stepCounter;
		                	screen.frameCount = 0;
		                } else
		                if(KeyState.isPressed(2))
		                {
		                	screen.stepCounter = 0;
		                	screen.frameCount = 0;
		                } else
		                if(KeyState.isPressed(4))
		                {
		                	screen.stepCounter = 1;
		                	screen.frameCount = 0;
		                } else
		                if(KeyState.isPressed(8))
		                {
		                	screen.stepCounter = 2;
		                	screen.frameCount = 0;
		                } else
		                if(KeyState.isPressed(131072))
		                	screen.menuState = 0;
		            	break;
		            case 10:
		            	if(KeyState.isPressed(1))
		            		screen.game.startLoading(1, 7);
		            	break;
		            case 11:
		            	if(KeyState.isPressed(32))
		            		screen.menuState = 0;
		            	break;
		            default:
		            	break;
		            }
		            break;
		        }
		        case 2:
		        {
		        	// While the party layer runs its own interface, it takes all keys and the hero
		        	// gets none.
		        	if(this.party.descriptionShown)
		            {
		                this.party.handleKey();
		                break;
		            }

		            Mover hero = this.battle.movers[0];
		            // Shortcut keys open menu pages. Each calls setState with a different
		            // argument, sets page-specific fields, flushes storage and switches to state
		            // 12. previousState stays 2, so the page draws over the field.
		            if(!battle.game.mapScene.scriptRunning)
		            {
		                if(KeyState.isPressed(65536))
		                {
		                    battle.game.party.setState(4);
		                    battle.game.party.flushStorage();
		                    battle.game.setState(12);
		                    break;
		                }
		                if(KeyState.isPressed(131072))
		                {
		                    battle.game.party.setState(0);
		                    battle.game.party.flushStorage();
		                    battle.game.setState(12);
		                    break;
		                }
		                if(KeyState.isPressed(1)){
		                	battle.game.mapScene.openZoneSelect();
		                	break;
		                }
		                if(KeyState.isPressed(2))
		                {
		                    battle.game.party.setState(1);
		                    battle.game.party.missionsExit = 2;
		                    battle.game.party.flushStorage();
		                    battle.game.setState(12);
		                    break;
		                }
		                if(KeyState.isPressed(8))
		                {
		                    battle.game.party.setState(3);
		                    battle.game.party.bagReturn = 4;
		                    battle.game.party.flushStorage();
		                    battle.game.setState(12);
		                    break;
		                }
		                if(KeyState.isPressed(128))
		                {
		                    battle.game.party.setState(2);
		                    battle.game.party.detailMode = 1;
		                    battle.game.party.unitTab = 1;
		                    battle.game.party.unitTabOpen = 1;
		                    battle.game.party.flushStorage();
		                    battle.game.setState(12);
		                    break;
		                }
		                // This key sets enabled without breaking, so movement keys are still
		                // read in the same frame.
		                if(KeyState.isPressed(262176))
		                {
		                	battle.enabled = true;
		                	battle.chestBlocked = false;
		                }
		                // Movement calls setState(1, dx, dy). Vertical keys are checked first and
		                // do not break, so a horizontal press in the same frame overrides them.
		                if(KeyState.isPressed(4100))
		                {
		                	hero.setState((byte)1, (byte)0, (byte)-1);
		                	battle.chestBlocked = false;
		                } else
		                if(KeyState.isPressed(8448))
		                {
		                	hero.setState((byte)1, (byte)0, (byte)1);
		                	battle.chestBlocked = false;
		                } else
		                if(KeyState.isHeld(12548))
		                	hero.setState((byte)1, (byte)0, hero.dirY);
		                if(KeyState.isPressed(16400))
		                {
		                	hero.setState((byte)1, (byte)-1, (byte)0);
		                	battle.chestBlocked = false;
		                	break;
		                }
		                if(KeyState.isPressed(32832))
		                {
		                	hero.setState((byte)1, (byte)1, (byte)0);
		                	battle.chestBlocked = false;
		                	break;
		                }
		                if(KeyState.isHeld(49232))
		                	hero.setState((byte)1, hero.dirX, (byte)0);
		            }
		            break;
		        }

		        case 3:
		            if(this.party.descriptionShown)
		            {
		            	this.party.handleKey();
		                break;
		            }
		            // In battle, the first unit takes its input through battle.handleInput every
		            // frame unless the party layer holds the keys.
		            this.battle.handleInput(this.battle.partyUnits[0]);
		            break;

		        case 10:
		        {
		            // Only after the reveal has finished (messageCount -1) does key 1 return to the
		            // earlier state.
		            if(party.messageCount == -1 && KeyState.isPressed(1))
		            	party.game.setState(party.game.previousState);
		            break;
		        }

		        case 11:
		        {
		            if(KeyState.isPressed(262176))
		            {
		                // A press on a half-revealed page shows it whole. A press on a full page
		                // moves on two lines, or returns to previousState once past the last line.
		                if(party.lineCount == party.charCount)
		                {
		                    party.speechLine += 2;
		                    if(party.speechLine > party.speechLines.length - 1)
		                    {
		                        party.game.setState(party.game.previousState);
		                        break;
		                    }
		                    party.countChars();
		                    break;
		                }
		                party.lineCount = party.charCount;
		            }
		            break;
		        }

		        case 12:
		        	this.party.handleKey();
		        	break;

		        case 13:
		        {
		            // Columns 1 to 4 of a zoneTable row hold the neighbouring zone index for each
		            // of the four direction masks tested here, or -1 when there is none; the first
		            // matching key ends handling.
		            if(KeyState.isPressed(458785))
		            {
		                mapScene.game.setState(2);
		                break;
		            }
		            if(KeyState.isPressed(4100))
		            {
		                if(mapScene.zoneTable[mapScene.selectedIndex][1] != -1)
		                    mapScene.selectedIndex = mapScene.zoneTable[mapScene.selectedIndex][1];
		                break;
		            }
		            if(KeyState.isPressed(8448))
		            {
		                if(mapScene.zoneTable[mapScene.selectedIndex][2] != -1)
		                    mapScene.selectedIndex = mapScene.zoneTable[mapScene.selectedIndex][2];
		                break;
		            }
		            if(KeyState.isPressed(16400))
		            {
		                if(mapScene.zoneTable[mapScene.selectedIndex][3] != -1)
		                    mapScene.selectedIndex = mapScene.zoneTable[mapScene.selectedIndex][3];
		                break;
		            }
		            if(KeyState.isPressed(32832) && mapScene.zoneTable[mapScene.selectedIndex][4] != -1)
		            {
		                mapScene.selectedIndex = mapScene.zoneTable[mapScene.selectedIndex][4];
		            }
		            break;
		        }

		        case 14:
		            if(KeyState.isPressed(327712))
		            {
		                // Choice 0 loads list 6 into the field state; choice 1 or the back key
		                // loads list 4 into the menu state. updateTransition sets choice to 0 when
		                // it opens this prompt.
		                switch(this.choice)
		                {
		                case 0:
		                	this.startLoading(2, 6);
		                	break;
		                case 1:
		                	this.startLoading(1, 4);
		                    break;
		                default:
		                	break;
		                }
		                break;
		            }
		            if(KeyState.isPressed(16400))
		            {
		                this.choice = (byte) (this.choice == 0 ? 1 : 0);
		                break;
		            }
		            if(KeyState.isPressed(32832))
		            {
		                this.choice = (byte) (this.choice == 0 ? 1 : 0);
		                break;
		            }
		            if(KeyState.isPressed(131072))
		            	this.startLoading(1, 4);
		            break;

		        case 15:
		            if(KeyState.isPressed(65536))
		            {
		                // Volume 2 or 0 is stored before list 2 loads the menu; the loop's music
		                // restart only plays when volume is above 0.
		                this.music.volume = 2;
		                this.startLoading(1, 2);
		                break;
		            }
		            if(KeyState.isPressed(131072))
		            {
		                this.music.volume = 0;
		                this.startLoading(1, 2);
		            }
		            break;

		        case 16:
		            if(KeyState.isPressed(131072))
		            {
		                // state is restored directly, not through setState, so previousState still
		                // names the screen below the paused one. The track is reloaded and
		                // restarted because pausing called stop.
		                this.state = this.resumeState;
		                this.playTrack(this.trackId);
		                this.music.applyVolume();
		                this.music.loop();
		            }
		            break;

		        case 17:
		            if(this.party.descriptionShown)
		            {
		            	this.party.handleKey();
		                break;
		            }
		            this.smsMall.handleInput();
		            break;

		        case 18:
		        	this.party.handleWheelInput();
		            break;

		        default:
		            break;
		        }

		        // The curtain step runs after key handling and before the state update, so a state
		        // it switches to is updated in the same frame.
		        this.updateTransition();

		        switch(this.state)
		        {
		        case 0:
		        {
		            // The splash lasts 40 frames; its images are dropped before moving to state
		            // 15.
		            if(++splash.logoIndex == 40)
		            {
		                splash.logoImages = null;
		                splash.game.setState(15);
		            }
		            break;
		        }

		        case 1:
		            switch(this.menu.menuState)
		            {
		            case 10:
		                this.menu.updateIntro();
		                break;
		            default:
		                break;
		            }
		            break;

		        case 2:
		            this.camera.markScrollStart();
		            this.battle.updateMap();
		            // Scene triggers for hero 0 are checked only when subState is 3, when no
		            // curtain transition is running.
		            if(this.subState == 3)
		                this.mapScene.updateScript(this.battle.movers[0]);
		            this.battle.sortMapSprites();
		            this.battle.updateMarker();
		            this.camera.followTarget(this.battle.movers[0]);
		            if(this.battle.tutorialRunning)
		                this.battle.updateTutorial();
		            break;

		        case 3:
		            // Battle updates stop only while the screen is fully covered (subState 2);
		            // while bars close or open, updateBattlePaused still runs.
		            if(this.subState == 3)
		            {
		                if(this.battle.tutorialRunning)
		                {
		                    this.battle.updateTutorial();
		                    this.battle.updateBattlePaused();
		                } else
		                {
		                    this.battle.updateBattle();
		                }
		                this.camera.followUnit(this.battle.mainUnit);
		                break;
		            }
		            if(this.subState != 2)
		            {
		                this.battle.updateBattlePaused();
		                this.camera.followUnit(this.battle.mainUnit);
		            }
		            break;

		        case 9:
		            // one loading step per frame
		            if(this.loadStep < this.loadingLists[this.loadingList].length)
		            {
		                // Each code is one step of loadingLists[loadingList]. Steps depend on objects
		                // made by earlier ones: 1 makes mapScene, 2 battle, 13 party and 16 menu,
		                // while 23 drops the first three. A list must create an object before any
		                // step that uses it.
		                switch(this.loadingLists[this.loadingList][this.loadStep])
		                {
		                case 1:
		                	this.mapScene = new GameScene(this);
		                    break;

		                case 2:
		                	this.battle = new Battlefield(this);
		                    break;

		                case 3:
		                	this.battle.loadMovers();
		                    break;

		                case 4:
		                {
		                    // Step 4 loads scene tables from /data/m<sceneId>.data. The map size
		                    // is columns times tile size, e.g. 30 tiles of 16 px give 480, and
		                    // triggerRange is half a tile (8). Both go into shorts, so a map must
		                    // stay under 32768 px.
		                    byte sceneId = this.mapScene.pendingAction;
		                    mapScene.stateIndex = sceneId;
		                    ResourceLoader.loadMapTables((new StringBuffer()).append("/data/m").append(sceneId).append(".data").toString());
		                    mapScene.backgroundColor = ResourceLoader.backgroundColor;
		                    mapScene.entities = ResourceLoader.tileInfo;
		                    mapScene.entityScripts = ResourceLoader.tileTypes;
		                    mapScene.entityFrames = ResourceLoader.tileFrames;
		                    mapScene.collisionMap = ResourceLoader.tileMap;
		                    mapScene.mapWidth = (short)(ResourceLoader.mapSize[0] * ResourceLoader.mapSize[2]);
		                    mapScene.mapHeight = (short)(ResourceLoader.mapSize[1] * ResourceLoader.mapSize[2]);
		                    mapScene.tileSize = ResourceLoader.mapSize[2];
		                    mapScene.triggerRange = (short)(ResourceLoader.mapSize[2] >> 1);
		                    // ResourceLoader keeps its results in static fields, so they are taken
		                    // into the scene and cleared before the next load reuses those fields.
		                    ResourceLoader.clearTables();
		                    // Scene 46 gets a fixed set of lock and visited masks written on every
		                    // load, before loadSceneImages loads the scene's images.
		                    if(mapScene.stateIndex == 46)
		                    {
		                        mapScene.lockMasks[2] = 5;
		                        mapScene.lockMasks[3] = 37;
		                        mapScene.lockMasks[4] |= 1;
		                        mapScene.lockMasks[4] &= 0x7ffffffd;
		                        mapScene.lockMasks[9] = 0;
		                        mapScene.lockMasks[12] = 0;
		                        mapScene.lockMasks[13] &= 0x3e000;
		                        mapScene.visitedBits[9] &= 0x7ffffffe;
		                        mapScene.visitedBits[12] &= 0x7ffffffc;
		                        mapScene.visitedBits[13] &= 0x7ffffffe;
		                        mapScene.lockMasks[15] = Integer.MAX_VALUE;
		                        mapScene.lockMasks[16] = Integer.MAX_VALUE;
		                        mapScene.lockMasks[17] |= 0xfffffff;
		                        mapScene.visitedBits[15] &= 0x7ffffff8;
		                        mapScene.visitedBits[16] &= 0x7fffff80;
		                        mapScene.visitedBits[17] &= 0x7fffffc0;
		                    }

		                    this.mapScene.loadSceneImages(this.mapScene.pendingAction);
		                    
		                    //Sprite
		                    ResourceLoader.loadStrings((new StringBuffer()).append("/data/e").append(this.mapScene.pendingAction).append(".data").toString());
		                    // Script and sprite tables come from /data/e<sceneId>.data.
		                    mapScene.labels = ResourceLoader.stringTable;
		                    mapScene.npcRows = ResourceLoader.blobTable;
		                    mapScene.chestRows = ResourceLoader.rawBlocks;
		                    mapScene.doorRows = ResourceLoader.rawRecords;
		                    mapScene.scriptTable = ResourceLoader.nestedBlocks;
		                    ResourceLoader.clearStrings();
		                    // zoneIndex from zoneLevels selects one of the eleven zone-map sets
		                    // below; -1 leaves zonePositions null.
		                    mapScene.zoneIndex = mapScene.zoneLevels[mapScene.stateIndex];
		                    mapScene.zonePositions = null;
		                    if(mapScene.zoneIndex > -1)
		                    {
		                    	// Offsets of each zone box on the zone map, one array per group;
		                    	// paint centres the view on the selected offset.
		                    	short zoneRegionSets[][][] = {
		                                {
		                                    {
		                                        0, 0
		                                    }, {
		                                        80, 0
		                                    }, {
		                                        160, -30
		                                    }, {
		                                        240, -30
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }, {
		                                        0, -30
		                                    }, {
		                                        0, -60
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }, {
		                                        10, -30
		                                    }, {
		                                        20, -60
		                                    }, {
		                                        30, -90
		                                    }, {
		                                        40, -120
		                                    }, {
		                                        50, -150
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }, {
		                                        0, -30
		                                    }, {
		                                        0, -60
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }, {
		                                        40, 30
		                                    }, {
		                                        100, 0
		                                    }, {
		                                        100, -30
		                                    }, {
		                                        100, -60
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }, {
		                                        0, -30
		                                    }, {
		                                        80, -30
		                                    }, {
		                                        160, -30
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }
		                                }, {
		                                    {
		                                        0, 0
		                                    }
		                                }
		                            };
		                    	
		                    	// Columns 1 to 4 of each row hold the neighbour reached by each
		                    	// direction key in state 13, or -1. Neighbours index into the same
		                    	// group, so each set must have as many rows as its region set and
		                    	// its name set.
		                    	byte zoneTableSets[][][] = {
		                                {
		                                    {
		                                        1, -1, -1, -1, 1
		                                    }, {
		                                        2, -1, -1, 0, 2
		                                    }, {
		                                        3, -1, -1, 1, 3
		                                    }, {
		                                        4, -1, -1, 2, -1
		                                    }
		                                }, {
		                                    {
		                                        5, 1, -1, -1, -1
		                                    }, {
		                                        6, 2, 0, -1, -1
		                                    }, {
		                                        7, -1, 1, -1, -1
		                                    }
		                                }, {
		                                    {
		                                        8, 1, -1, -1, -1
		                                    }, {
		                                        9, 2, 0, -1, -1
		                                    }, {
		                                        10, 3, 1, -1, -1
		                                    }, {
		                                        11, 4, 2, -1, -1
		                                    }, {
		                                        12, 5, 3, -1, -1
		                                    }, {
		                                        13, -1, 4, -1, -1
		                                    }
		                                }, {
		                                    {
		                                        15, 1, -1, -1, -1
		                                    }, {
		                                        16, 2, 0, -1, -1
		                                    }, {
		                                        17, -1, 1, -1, -1
		                                    }
		                                }, {
		                                    {
		                                        20, -1, 1, -1, 2
		                                    }, {
		                                        21, 0, -1, 0, 2
		                                    }, {
		                                        22, 3, 1, 0, -1
		                                    }, {
		                                        23, 4, 2, -1, -1
		                                    }, {
		                                        24, -1, 3, -1, -1
		                                    }
		                                }, {
		                                    {
		                                        25, 1, -1, -1, -1
		                                    }, {
		                                        26, -1, 0, -1, 2
		                                    }, {
		                                        27, -1, -1, 1, 3
		                                    }, {
		                                        28, -1, -1, 2, -1
		                                    }
		                                }, {
		                                    {
		                                        0, -1, -1, -1, -1
		                                    }
		                                }, {
		                                    {
		                                    	14, -1, -1, -1, -1
		                                    }
		                                }, {
		                                    {
		                                        18, -1, -1, -1, -1
		                                    }
		                                }, {
		                                    {
		                                        19, -1, -1, -1, -1
		                                    }
		                                }, {
		                                    {
		                                        45, -1, -1, -1, -1
		                                    }
		                                }
		                            };
		                    	
		                    	String zoneNameSets[][] = {
		                                {
		                                    "Huang Fengling 1", "Huang Fengling 2", "Huang Fengling 3", "Huang Fengling 4"
		                                }, {
		                                    "Black Wind Mountain 1", "Black Wind Mountain 2", "Black Wind Mountain 3"
		                                }, {
		                                    "X\u01b0\u01a1ng c\u1ee7a l\u1ed7 1", "X\u01b0\u01a1ng c\u1ee7a l\u1ed7 2", "X\u01b0\u01a1ng c\u1ee7a l\u1ed7 3", "X\u01b0\u01a1ng c\u1ee7a l\u1ed7 4", "X\u01b0\u01a1ng c\u1ee7a l\u1ed7 5", "X\u01b0\u01a1ng c\u1ee7a l\u1ed7 6"
		                                }, {
		                                    "Fire Dragon-dong 1", "Fire Dragon-dong 2", "Fire Dragon-dong 3"
		                                }, {
		                                    "Tongtian 1", "Tongtian 2", "Tongtian 3", "Tongtian 4", "Tongtian 5"
		                                }, {
		                                    "Gao Village 1", "Gao Village 2", "Gao Village 3", "Gao Village 4"
		                                }, {
		                                    "Huang Feng Village"
		                                }, {
		                                    "N\u1eef th\u1ea7n B\u1ec7nh vi\u1ec7n Mercy"
		                                }, {
		                                    "Chenjiazhuang"
		                                }, {
		                                    "Fung City"
		                                }, {
		                                    "Ng\u0169 Ch\u1ec9 S\u01a1n"
		                                }
		                            };
		                    	
		                        mapScene.zonePositions = zoneRegionSets[mapScene.zoneIndex];
		                        mapScene.zoneTable = zoneTableSets[mapScene.zoneIndex];
		                        mapScene.zoneTitles = zoneNameSets[mapScene.zoneIndex];
		                    }
		                    // The camera viewport is the full screen over the whole map.
		                    this.camera.setViewport(0, 0, 240, 320, this.mapScene.mapWidth, this.mapScene.mapHeight);
		                    break;
		                }

		                case 5:
		                	this.battle.loadHeroes();
		                	this.battle.loadChests();
		                	this.battle.loadDoors();
		                    break;

		                case 6:
		                {
		                    // Step 6 releases the per-scene arrays of mapScene, battle and party;
		                    // lists that change scene run it before step 4 loads the new scene.
		                    mapScene.entities = null;
		                    mapScene.entityScripts = null;
		                    mapScene.entityFrames = null;
		                    mapScene.collisionMap = null;
		                    mapScene.sceneImages = null;
		                    mapScene.scriptTable = null;
		                    mapScene.npcRows = null;
		                    mapScene.chestRows = null;
		                    mapScene.doorRows = null;
		                    mapScene.labels = null;
		                    mapScene.frameImages = null;
		                    mapScene.frameSrc = null;
		                    mapScene.spriteData = null;
		                    mapScene.animTable = null;
		                    mapScene.animState = null;
		                    mapScene.animIndex = null;
		                    mapScene.animTimers = null;
		                    mapScene.releaseCache();
		                    mapScene.activeEntities = null;
		                    mapScene.activeScripts = null;
		                    mapScene.activeFrames = null;
		                    mapScene.activeImages = null;
		                    battle.mapSprites.removeAllElements();
		                    battle.npcs = null;
		                    battle.chests = null;
		                    battle.doors = null;
		                    battle.releaseBattle();
		                    party.spriteRects = null;
		                    party.spriteFrames = null;
		                    party.attributeNames = null;
		                    party.backdrop = null;
		                    party.hitBoxes = null;
		                    party.hitMasks = null;
		                    break;
		                }

		                case 7:
		                {
		                    // Step 7 loads role, level-up, base and skill tables into battle, each
		                    // followed by the matching clear of ResourceLoader.
		                    ResourceLoader.loadBitTables("/data/role.data");
		                    battle.bodyBoxTables = ResourceLoader.bitTableA;
		                    battle.attackBoxTables = ResourceLoader.bitTableB;
		                    ResourceLoader.clearNestedTables();
		                    ResourceLoader.loadByteGrid("/data/levelup.data");
		                    battle.levelGains = ResourceLoader.byteGrid;
		                    ResourceLoader.clearByteGrid();
		                    ResourceLoader.loadShortGrid("/data/rolebase.data");
		                    battle.enemyStats = ResourceLoader.shortGrid;
		                    ResourceLoader.clearShortGrid();
		                    ResourceLoader.loadVoxelBytes("/data/skills.data");
		                    battle.skillCosts = ResourceLoader.voxelBytes;
		                    ResourceLoader.clearVoxelBytes();
		                    break;
		                }

		                case 8:
		                	this.battle.loadPartyUnits();
		                    break;

		                case 9:
		                	this.battle.setEncounterTable(this.mapScene.stateIndex);
		                	this.battle.loadEnemies();
		                	this.battle.createBattlePools();
		                    break;

		                case 10:
		                	// Step 10 selects the zone for the scene and limits the camera to a
		                	// 240x280 window within the scene's view bounds.
		                	this.mapScene.loadSceneCache(this.mapScene.pendingAction);
		                	this.mapScene.loadCachedImages();
		                    this.camera.setLimits(0, 0, 240, 280, this.mapScene.cachedWidth, this.mapScene.cachedHeight);
		                    break;

		                case 11:
		                	this.mapScene.loadMapEffects();
		                    break;

		                case 12:
		                {
		                	this.battle.loadEffects();
		                    // Step 12 loads the number and face sprite sheets; each file's tables
		                    // must be taken from ResourceLoader before the next loadSpriteRects
		                    // replaces them.
		                    ResourceLoader.loadSpriteRects("/data/popnum.data");
		                    battle.overlayFrames = ResourceLoader.spriteRects;
		                    battle.overlayCollisions = ResourceLoader.keyframeData;
		                    battle.overlayAnimations = ResourceLoader.animationFrames;
		                    ResourceLoader.clearSpriteData();
		                    battle.overlayImage = ResourceLoader.loadImageBytes("/ui/popnum.png");
		                    this.battle.loadBattleUi();
		                    ResourceLoader.loadSpriteRects("/data/face.data");
		                    battle.iconFrames = ResourceLoader.spriteRects;
		                    battle.iconCollisions = ResourceLoader.keyframeData;
		                    battle.iconAnimations = ResourceLoader.animationFrames;
		                    ResourceLoader.clearSpriteData();
		                    battle.iconImage = ResourceLoader.loadImageBytes("/ui/face.png");
		                    break;
		                }

		                case 13:
		                	this.party = new ActionTable(this);
		                    break;

		                case 14:
		                	// Step 14 sets the field view mode and points the camera at hero 0.
		                	this.mapScene.selectLayer(2);
		                	this.camera.selectFrame(2);
		                	this.camera.snapToTarget(this.battle.movers[0]);
		                    break;

		                case 15:
		                {
		                	// The weapon table is stored before the armour file is loaded into the
		                	// same voxelShorts field.
		                	ResourceLoader.loadVoxelShorts("/data/wuqi.data");
		                	party.altLevelTable = ResourceLoader.voxelShorts;
		                	ResourceLoader.loadVoxelShorts("/data/fangju.data");
		                	party.attributeTables = ResourceLoader.voxelShorts;
		                	ResourceLoader.clearVoxelShorts();
		                	ResourceLoader.loadStringGrid("/data/iteminfo.data");
		                	party.itemNames = ResourceLoader.stringGrid;
		                	ResourceLoader.loadStringGrid("/data/skillsinfo.data");
		                	party.skillInfo = ResourceLoader.stringGrid;
		                	ResourceLoader.clearStringGrid();
		                	this.party.loadData();
		                	this.party.resetInventory();
		                	this.party.loadIcons();
		                	SmsMallMenu mall = this.smsMall;
		                	// The mall menu's counters are zeroed after the party is rebuilt.
		                	mall.pointsSpent = 0;
		                	mall.item7Owned = 0;
		                	mall.item8Owned = 0;
		                    break;
		                }

		                case 16:
		                	this.menu = new MenuScreen(this);
		                    break;

		                case 17:
		                	this.menu.load();
		                    break;

		                case 18:
		                	this.battle.initParty();
		                    break;

		                case 19:
		                {
		                    if(battle.doors.length > 0)
		                    {
		                        // Step 19 places hero 0 at the door chosen by actionArg,
		                        // offset along the door by (span - 1) half-tiles as in
		                        // renderField. Its direction is swapped from the door's: 0 and 1
		                        // trade places, as do 2 and 3.
		                        FrameData door = battle.doors[battle.game.mapScene.actionArg];
		                        switch(door.direction)
		                        {
		                        case 0:
		                            battle.movers[0].direction = 1;
		                            battle.movers[0].setPosition(door.posX + (door.span - 1) * battle.game.mapScene.triggerRange, 0, door.posY);
		                            break;

		                        case 1:
		                            battle.movers[0].direction = 0;
		                            battle.movers[0].setPosition(door.posX + (door.span - 1) * battle.game.mapScene.triggerRange, 0, door.posY);
		                            break;

		                        case 2:
		                            battle.movers[0].direction = 3;
		                            battle.movers[0].setPosition(door.posX, 0, door.posY + (door.span - 1) * battle.game.mapScene.triggerRange);
		                            break;

		                        case 3:
		                            battle.movers[0].direction = 2;
		                            battle.movers[0].setPosition(door.posX, 0, door.posY + (door.span - 1) * battle.game.mapScene.triggerRange);
		                            break;
		                        default:
		                            break;
		                        }
		                        battle.resetMovers();
		                        break;
		                    }
		                    // With no doors, scene 46 places the hero on the selected zone's tile,
		                    // columns 4 and 5 of hitBoxesTable times tileSize.
		                    if(battle.game.mapScene.stateIndex == 46)
		                    {
		                    	battle.movers[0].setPosition(battle.game.mapScene.hitBoxesTable[battle.game.mapScene.hitZone][4] * battle.game.mapScene.tileSize, 0, battle.game.mapScene.hitBoxesTable[battle.game.mapScene.hitZone][5] * battle.game.mapScene.tileSize);
		                    	battle.resetMovers();
		                    }
		                    break;
		                }

		                case 20:
		                {
		                	// Step 20 reads the saved game; the store is opened once for all the
		                	// loads and closed after, then pendingAction is set from the loaded
		                	// stateIndex.
		                	party.game.saveStore.open();
		                    party.loadRecords();
		                    party.loadWeaponBag();
		                    party.loadArmorBag();
		                    party.loadStats();
		                    party.loadTeamData();
		                    party.loadUnitData();
		                    party.loadHeroData();
		                    party.loadHeroStats();
		                    party.loadGold();
		                    party.game.smsMall.loadPoints();
		                    party.game.saveStore.close();
		                    this.mapScene.pendingAction = this.mapScene.stateIndex;
		                    break;
		                }

		                case 21:
		                {
		                	this.battle.initMovers();
		                    party.addItem((byte)0, (byte)5);
		                    party.addItem((byte)3, (byte)5);
		                    break;
		                }

		                case 22:
		                	this.menu = null;
		                    break;

		                case 23:
		                	this.mapScene = null;
		                	this.battle = null;
		                	this.party = null;
		                    break;

		                case 24:
		                	this.battle.loadEnemies();
		                	this.battle.createBattlePools();
		                    break;

		                case 25:
		                {
		                    // Step 25 picks a random battle map from the group for startIndex;
		                    // startIndex must be at least 1, since it is used minus one.
		                    byte mapId = party.layouts[party.startIndex - 1][ResourceLoader.randomInt(party.layouts[party.startIndex - 1].length)];
		                    this.mapScene.loadCacheFile(mapId);
		                    this.mapScene.loadCachedImages();
		                    this.camera.setLimits(0, 0, 240, 280, this.mapScene.cachedWidth, this.mapScene.cachedHeight);
		                    this.mapScene.selectLayer(3);
		                    this.battle.encounterIds = this.party.iconPairs[this.party.categoryIds[this.party.challengeTier][this.party.challengeScroll + this.party.cellCol2]];
		                    break;
		                }

		                case 26:
		                	this.battle.startArenaBattle();
		                	this.mapScene.selectLayer(3);
		                	this.camera.selectFrame(3);
		                	this.camera.reset();
		                    this.battle.mainUnit = this.battle.partyUnits[0];
		                    break;

		                case 27:
		                	// Step 27 queues the scene's track, resets battle status, makes the
		                	// first tip appear next frame and restarts the side-sprite slide.
		                	this.pendingMusic = this.mapScene.zoneTypes[this.mapScene.stateIndex];
		                	this.battle.sortMapSprites();
		                	this.battle.setMarker(false, (byte)-1);
		                	this.battle.updateMarker();
		                	this.tipTimer = 99;
		                	this.resetSlideState();
		                    break;

		                case 28:
		                	this.pendingMusic = 6;
		                    break;

		                case 29:
		                	this.loadHelpText();
		                	// Step 29 prepares the help pages, the aboutLines text wrapped at 200
		                	// px and the UI sheets.
		                	this.aboutLines = this.wrapText("Vh by Example Team. Ha\u0303y \u0111\u0103ng ki\u0301 la\u0300m tha\u0300nh vi\u00ean d\u0111a\u0300n http://forum.example \u0111\u00ea\u0309 cu\u0300ng nhau trao \u0111\u00f4\u0309i ho\u0323c ho\u0309i nhe\u0301!", 200);
		                	this.loadUi();
		                    break;

		                case 30:
		                {
		                	this.menu.initIntro();
		                	// The intro uses this fixed array for both encounterIds and battleEnemies.
		                	final byte[] times = { 4, 18, 12, 14 };
		                	this.battle.encounterIds = times;
		                	this.battle.battleEnemies = times;
		                	this.camera.setViewport(0, 0, 240, 320, 240, 320);
		                	this.camera.selectFrame(2);
		                    break;
		                }

		                case 31:
		                	this.battle.spawnTrainingEnemies();
		                    break;

		                case 32:
		                	this.mapScene.loadSceneCache(1);
		                	this.mapScene.loadCachedImages();
		                    this.camera.setLimits(0, 0, 240, 280, this.mapScene.cachedWidth, this.mapScene.cachedHeight);
		                    this.mapScene.selectLayer(3);
		                    break;

		                case 33:
		                {
		                	MenuScreen screen = this.menu;
		                	screen.game.battle.resetMovers();
		                	screen.game.battle.skillNameTimer = 0;
		                	screen.menuImagesExtra = null;
		                	screen.spriteRects = null;
		                	screen.spriteFrames = null;
		                    break;
		                }

		                case 34:
		                	this.mapScene.releaseCache();
		                	this.battle.releaseBattle();
		                    break;

		                case 35:
		                	this.pendingMusic = -1;
		                    break;

		                case 36:
		                	this.party.saveAllData();
		                    break;

		                default:
		                    break;
		                }
		                this.loadStep++;
		                break;
		            }
		            // When the list ends, pendingMusic -1 keeps the current track and any other
		            // value loads and plays that track. The target state is then entered through
		            // setState, which records 9 as previousState; entering the field also runs
		            // runTriggers for hero 0.
		            if(this.pendingMusic > -1)
		            {
		            	this.playTrack(this.pendingMusic);
		            	this.music.loop();
		            }
		        	this.setState(this.loadTarget);
		            if(this.state == 2)
		            	this.mapScene.runTriggers(this.battle.movers[0]);
		            // Loading frees many arrays, so a collection is requested before play resumes.
		            System.gc();
		            break;

		        case 11:
		        {
		            // While a message box is open, the screen below keeps updating, except that
		            // field triggers are not checked.
		            switch(this.previousState)
		            {
		            case 2:
		                this.camera.markScrollStart();
		                this.battle.updateMap();
		                this.battle.sortMapSprites();
		                this.camera.followTarget(this.battle.movers[0]);
		                break;

		            case 3:
		                this.battle.updateBattlePaused();
		                this.camera.followUnit(this.battle.mainUnit);
		                break;

		            default:
		                break;
		            }
		            // lineCount grows by one character per frame up to charCount, which gives the
		            // gradual reveal paint draws.
		            if(++party.lineCount > party.charCount)
		                party.lineCount = party.charCount;
		            break;
		        }

		        case 18:
		            this.party.updateAnimation();
		            break;

		        default:
		            break;
		        }
		        // A pause requested by hideNotify is applied here, never during loading.
		        // resumeState keeps the state to return to, and keys are released so none stay
		        // held.
		        if(this.pauseRequested && this.state != 9)
		        {
		            this.pauseRequested = false;
		            this.resumeState = this.state;
		            this.state = 16;
		            this.music.stop();
		            KeyState.releaseAll();
		        }
		        // frameCounter wraps to 0 after 99999; blink and wobble effects use it modulo
		        // small numbers.
		        this.frameCounter = ++this.frameCounter > 99999 ? 0 : this.frameCounter;
		        this.repaint();
		        // serviceRepaints returns only after paint has run, so drawing and updates never
		        // overlap.
		        this.serviceRepaints();
		        this.extraFrameDelay = 0;
		        // Frames last at least 100 ms, or 300 ms while a battle shakes. A 30 ms frame
		        // sleeps 70 ms, and a frame over budget does not sleep.
		        if(this.flashing && this.state == 3)
		        	this.extraFrameDelay = 200;
		        this.frameTime = System.currentTimeMillis() - this.frameStartTime;
		        if(this.frameTime < 100 + this.extraFrameDelay)
		            Thread.sleep(100 + this.extraFrameDelay - this.frameTime);
			}

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		this.exit();
	}

	/**
	 * Key events are only recorded here; the loop reads them at its next commitFrame.
	 */
	protected final void keyPressed(int key) {
		KeyState.pressKey(key);
	}

	protected final void keyReleased(int key) {
		KeyState.releaseKey(key);
	}

	public final void fillRect(int color, int x, int y, int width, int height) {
		this.graphics.setColor(color);
		this.graphics.fillRect(x, y, width, height);
	}

	public final void drawImage(Image image, int x, int y, int anchor, int unused) {
		this.graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * data holds an image index in [0] and the source rectangle x, y, width, height in [1] to [4];
	 * frame is the drawRegion transform.
	 */
	public final void drawRegionFrame(Image image, int x, int y, int anchor, int frame, short[] data) {
		this.graphics.drawRegion(image, data[1], data[2], data[3], data[4], frame, x, y, anchor);
	}

	/**
	 * directionTable[a][b] gives the transform got by combining transforms a and b. With b = 2 it
	 * gives the mirrored form, e.g. 0 becomes 2 and 1 becomes 3.
	 */
	private byte combineTransforms(int direction, int target) {
		return directionTable[direction][target];
	}

	/**
	 * pivotX -1 draws the region mirrored about posX, so it ends at posX - x instead of starting
	 * at posX + x. With posX 120, x 10 and width 30, it spans 130 to 160 normally and 80 to 110
	 * mirrored. Regions are always placed by their top-left corner.
	 */
	public final void drawSprite(Image image, int x, int y, int anchor, int direction, int posX, int posY, int pivotX, short[] data) {
		if (pivotX == -1) {
			// mirrored: anchor on the right edge of the region
			byte flipped = this.combineTransforms(direction, 2);
			drawX = posX - x - selectShort(flipped, data[3], data[4]);
			drawY = posY + y;
			this.drawRegionFrame(image, drawX, drawY, 20, flipped, data);
			return;
		}
		drawX = posX + x;
		drawY = posY + y;
		this.drawRegionFrame(image, drawX, drawY, 20, direction, data);
	}

	/**
	 * Like drawSprite, but here pivotX 2 is the mirror flag, and the region is drawn only if
	 * camera.overlaps its rectangle.
	 */
	public final void drawSpriteIfVisible(Image image, int x, int y, int anchor, int direction, int posX, int posY, int pivotX, short[] data) {
		if (pivotX == 2) {
			byte flipped = combineTransforms(direction, 2);
			drawX = posX - x - selectShort(flipped, data[3], data[4]);
			drawY = posY + y;
			if (this.camera.overlaps(drawX, drawY, selectShort(flipped, data[3], data[4]), selectShortInverse(flipped, data[3], data[4]))) {
				this.drawRegionFrame(image, drawX, drawY, 20, flipped, data);
				return;
			}
		}
		else {
			drawX = posX + x;
			drawY = posY + y;
			if (this.camera.overlaps(drawX, drawY, selectShort(direction, data[3], data[4]), selectShortInverse(direction, data[3], data[4]))) {
				this.drawRegionFrame(image, drawX, drawY, 20, direction, data);
			}
		}
	}

	/**
	 * No mirroring or culling; the anchor is passed through to drawRegion.
	 */
	public final void drawSpriteAt(Image image, int x, int y, int anchor, int frame, int posX, int posY, short[] data) {
		drawX = posX + x;
		drawY = posY + y;
		this.drawRegionFrame(image, drawX, drawY, anchor, frame, data);
	}

	// width of a region under the given transform
	public static short selectShort(int transform, short width, short height) {
		// Transforms 4 to 7 are the four that rotate by 90 or 270 degrees, which swap a region's
		// width and height.
		switch (transform)
		{
		case 4:
		case 5:
		case 6:
		case 7:
			return height;
		default:
			return width;
		}
	}

	// height of a region under the given transform
	public static short selectShortInverse(int transform, short width, short height) {
		switch (transform)
		{
		case 4:
		case 5:
		case 6:
		case 7:
			return width;
		default:
			return height;
		}
	} 

	/**
	 * previousState is how overlay states know which screen to draw and update beneath them, and
	 * where to return.
	 */
	public final void setState(int state)
	{
		this.previousState = this.state;
		this.state = (byte)state;
	}
	
	/**
	 * Starts loading list listIndex of loadingLists with target state targetState. state is set directly, so
	 * previousState still names the screen loading began from. A random hint is wrapped at 200 px
	 * for the loading screen.
	 */
	public final void startLoading(int targetState, int listIndex)
	{
		this.loadTarget = (byte)targetState;
		this.loadingList = (byte)listIndex;
		this.state = 9;
		this.loadStep = 0;
		this.hintLines = null;
		this.hintLines = this.wrapText(this.hints[ResourceLoader.randomInt(this.hints.length)], 200);
	}

	public final void drawColoredString(String text, int x, int y, int anchor, int color)
	{
		this.graphics.setColor(color);
		this.graphics.drawString(text, x, y, anchor);
	}

	// '#' followed by a digit selects a colour from colors
	public final void drawText(String text, int x, int y, int anchor)
	{
		int color = 0;
		int colorId = 0;
		// Anchor 17 centres the line by moving left half its measureText width; any other value
		// draws from x.
		switch(anchor)
		{
		case 17:
			x -= measureText(text) >> 1;
			break;
		default:
			break;
		}
		int j = 0;
		while(j < text.length()) 
		{
			char c = text.charAt(j);
			if(c == '#')
			{
				j++;
				// Only one character after '#' is read, so colours 0 to 9 are reachable. It must
				// exist and be a digit, or charAt or parseInt throws.
				colorId = Integer.parseInt((new StringBuffer()).append(text.charAt(j)).append("").toString());
				color = this.colors[colorId];
			} else
			{
				this.graphics.setColor(color);
				this.graphics.drawChar(c, x, y, 20);
				// Characters are drawn one at a time so the colour can change mid-line.
				x += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(c);
			}
			j++;
		}
	}

	/**
	 * color is an RGB colour that drawBackdrop fills over the camera's pan area until backdropVisible
	 * is cleared.
	 */
	public final void setBackdrop(int color)
	{
		this.backdropColor = color;
		this.backdropVisible = true;
	}

	private void drawBackdrop()
	{
		if(this.backdropVisible)
			this.fillRect(this.backdropColor, 0, 0, this.camera.activeWidth, this.camera.activeHeight);
	}

	// splits at '|' or when the line gets wider than lineWidth, carrying the colour code over
	public final String[] wrapText(String text, int lineWidth)
	{
		// Stays null when text is empty, since the loop never runs.
		String result[] = null;
		int curCharWidth = 0;
		int startIndex = 0;
		String curColor = "#0";
		int i = -1;
		while(startIndex < text.length()) 
		{
			int hashIndex;
			i++;
			// Past the last character, the remainder becomes the final line.
			if(i > text.length() - 1)
			{
				result = appendWrapped(result, text.substring(startIndex), curColor);
				if((hashIndex = result[result.length - 1].lastIndexOf('#')) > -1)
				{
					// The last colour code of each line becomes curColor, which appendWrapped puts
					// in front of the next line unless it starts with '#'. For example, "ab|cd" at
					// width 200 yields "#0ab" and "#0cd".
					curColor = result[result.length - 1].substring(hashIndex, hashIndex + 2);
				}
				break;
			}
			if(text.charAt(i) == '|')
			{
				result = appendWrapped(result, text.substring(startIndex, i), curColor);
				if((hashIndex = result[result.length - 1].lastIndexOf('#')) > -1)
					curColor = result[result.length - 1].substring(hashIndex, hashIndex + 2);
				startIndex = i + 1;
				curCharWidth = 0;
			}else if(text.charAt(i) == '#')
				i++;
			else{
				// Colour codes were skipped above, so only real characters add width.
				curCharWidth += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(text.charAt(i));
				if(curCharWidth > lineWidth)
				{
					// A character that overflows starts the next line; i-- makes the loop measure
					// it again there.
					result = appendWrapped(result, text.substring(startIndex, i), curColor);
					if((hashIndex = result[result.length - 1].lastIndexOf('#')) > -1)
						curColor = result[result.length - 1].substring(hashIndex, hashIndex + 2);
					startIndex = i;
					i--;
					curCharWidth = 0;
				}
			}
		}
		return result;
	}
	/**
	 * Returns a new array one longer, with append at the end. append gets color in front (or "#0"
	 * for the first line) unless it already starts with '#', so every line begins with a colour
	 * code. append must be non-empty because its first character is read.
	 */
	private static String[] appendWrapped(String list[], String append, String color) {
		if(list == null){
			list = new String[1];
			if(append.charAt(0) != '#')
				append = (new StringBuffer()).append("#0").append(append).toString();
			list[0] = append;
			return list;
		}

		String longer[] = new String[list.length + 1];
		for(int j = 0; j < list.length; j++)
			longer[j] = list[j];
		if(append.charAt(0) != '#')
			append = (new StringBuffer()).append(color).append(append).toString();
		longer[longer.length - 1] = append;
		return longer;
	}
	/**
	 * Draws visibleLines lines from startLine, 22 px apart; indices outside the array are skipped,
	 * so scrolling past either end leaves blank rows.
	 */
	final void drawLines(String text[], int x, int y, int anchor,
			int startLine, int visibleLines) {
		for (int i = 0; i < visibleLines; i++) {
			int line;
			if ((line = i + startLine) > -1 && line < text.length)
				drawText(text[line], x, y + i * 22, anchor);
		}
	}

	public final void drawCenteredLines(String[] lines, int x, int y, int anchor, int startLine, int maxLines, int greyLevel)
	{
		int color = 0;
		int colorId = 0;
		int j = 0;
		while(j < maxLines) 
		{
			if(j > -1 && j < lines.length)
			{
				String text = lines[j];
				// Each line is centred on x 120, one every 22 px from y 20, with '#'-digit colour
				// codes applied as it goes.
				int left = 120 - (measureText(text) >> 1);
				int charIndex = 0;
				while(charIndex < text.length()) 
				{
					char ch = text.charAt(charIndex);
					if(ch == '#')
					{
						charIndex++;
						colorId = Integer.parseInt(new StringBuffer().append(text.charAt(charIndex)).append("").toString());
						color = colors[colorId];
						// last line: colour 1 is replaced by a grey level
						if(j == maxLines - 1 && greyLevel > -1 && colorId == 1)
							color = greyLevel * 1118481;
					} else
					{
						graphics.setColor(color);
						graphics.drawChar(ch, left, 20 + j * 22, 20);
						left += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(ch);
					}
					charIndex++;	
				}
			}
			j++;
		}
	}

	/**
	 * Width in pixels, skipping '#' and the character after it; "#1ab" measures only "a" and "b".
	 */
	public static int measureText(String text)
	{
		int width = 0;
		int i;
		for(i = 0; i < text.length(); i++)
			if(text.charAt(i) == '#')
				i++;
			else
				width += Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(text.charAt(i));
		return width;
	}

	/**
	 * Starts a curtain close: bars restart at 0, subState 0 grows them in updateTransition, and
	 * keys stay disabled until the curtain has fully opened.
	 */
	final void closeCurtain()
	{
		this.subState = 0;
		for(int i = 0; i < this.barWidths.length; i++)
		{
			this.barWidths[i] = 0;
		}
		KeyState.clearSnapshot(); 
		KeyState.enabled = false;
	}

	/**
	 * Curtain phases: 0 closes, with bars +6 per frame clamped at 24, so four frames to full. 2 is
	 * fully closed and switches state by nextSubState. 1 opens, with bars -6 per frame to 0, then
	 * re-enables keys. 3 is idle. All bars move together, so checking the last one is enough.
	 */
	private void updateTransition()
	{
		switch(this.subState){
			case 0:
				for(int i = 0; i < this.barWidths.length; i++) {
					this.barWidths[i] += 6;
					this.barWidths[i] = this.barWidths[i] > 24 ? (byte)24 : this.barWidths[i];
				}
				if(this.barWidths[this.barWidths.length - 1] == 24){
					this.subState = 2;
					return;
				}
				break;
			case 1: 
				for(int i = 0; i < this.barWidths.length; i++) {
					this.barWidths[i] -= 6;
					this.barWidths[i] = this.barWidths[i] < 0 ? (byte)0 : this.barWidths[i];
				}
				if(this.barWidths[this.barWidths.length - 1] == 0){
					KeyState.enabled = true;
					this.subState = 3;
					switch(this.state){
						case 2:
							// On opening into the field, a description is shown once when the
							// party's cursorMoved flag is set and tutorial 6 does not start;
							// clearing cursorMoved stops it repeating.
							if(!this.battle.startTutorial((byte)6) && this.party.cursorMoved){
								this.party.cursorMoved = false;
								this.party.setDescription("D\u00f9ng v\u0169 l\u1ef1c s\u1ebd m\u1edf ra m\u1ed9t th\u00e1ch th\u1ee9c m\u1edbi.");
							}
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 2:
				// nextSubState 2 enters the field, 3 a battle and 14 the continue prompt, each
				// then opening the curtain; any other value leaves the screen closed.
				switch(this.nextSubState){
					case 2:
						this.backdropVisible = false;
						this.battle.focusMode = false;
						this.mapScene.selectLayer(2);
						this.camera.selectFrame(2);
						this.camera.snapToTarget(this.battle.movers[0]);
						this.battle.sortMapSprites();
						this.resetSlideState();
						this.setState(2);
						this.subState = 1;
						return;
					case 3:
						this.backdropVisible = false;
						this.battle.focusMode = false;
						this.mapScene.selectLayer(3);
						this.camera.selectFrame(3);
						this.camera.reset();
						this.battle.mainUnit = this.battle.partyUnits[0];
						this.battle.resetMoverHistory();
						this.resetSlideState();
						this.setState(3);
						this.subState = 1;
						if(!battle.startTutorial((byte)0) && !battle.startTutorial((byte)1) && !battle.startTutorial((byte)2) && !battle.startTutorial((byte)3) && !battle.startTutorial((byte)4)){
							battle.startTutorial((byte)5);
						}
						return;
					case 14:
						this.choice = 0;
						this.setState(14);
						this.subState = 1;
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Bars are centred every 24 px: bar i starts at i*24+12 - h/2 and is h px wide. For example, h
	 * 12 covers i*24+6 to i*24+18, and h 24 closes the gap to its neighbours.
	 */
	private void drawCurtain()
	{
		this.graphics.setColor(0);
		switch(this.subState){
			case 0:
				for(int i = 0; i < this.barWidths.length; i++)
					this.graphics.fillRect(i * 24 + 12 - (this.barWidths[i] >> 1), 0, this.barWidths[i], 320);
				return;
			case 1:
				for(int i = 0; i < this.barWidths.length; i++)
					this.graphics.fillRect(i * 24 + 12 - (this.barWidths[i] >> 1), 0, this.barWidths[i], 320);
				break;
			case 2:
				this.graphics.fillRect(0, 0, 240, 320);
				return;
			default:
				break;
		}
	}

	/**
	 * Loads the region table, layout table and frame index from /data/ui.data, then the five
	 * sheets /ui/ui0.png to /ui/ui4.png.
	 */
	private void loadUi()
	{
		ResourceLoader.loadSpriteRects("/data/ui.data");
		this.uiRegions = ResourceLoader.spriteRects;
		this.frameLayouts = ResourceLoader.animationFrames;
		this.frameSets = ResourceLoader.keyframeData;
		ResourceLoader.clearSpriteData();
		this.uiImages = new Image[5];
		for(int i = 0; i < this.uiImages.length; i++)
			this.uiImages[i] = ResourceLoader.loadImageBytes((new StringBuffer()).append("/ui/ui").append(i).append(".png").toString());

	}

	/**
	 * frameSets[setIndex][frameIndex][0] names a layout; each layout part is [region, transform,
	 * x, y], drawn relative to the offset.
	 */
	public final void drawFrameSet(byte setIndex, byte frameIndex, int offsetX, int offsetY)
	{
		int layout = this.frameSets[setIndex][frameIndex][0];
		for(int j = 0; j < this.frameLayouts[layout].length; j++)
			drawSpriteAt(this.uiImages[this.uiRegions[this.frameLayouts[layout][j][0]][0]], this.frameLayouts[layout][j][2], this.frameLayouts[layout][j][3], 20, this.frameLayouts[layout][j][1], offsetX, offsetY, this.uiRegions[this.frameLayouts[layout][j][0]]);
	}

	/**
	 * Draws every part of layout frameIndex at (posX, posY).
	 */
	public final void drawFrame(int frameIndex, int posX, int posY)
	{
		for(int i = 0; i < this.frameLayouts[frameIndex].length; i++)
			drawSpriteAt(this.uiImages[this.uiRegions[this.frameLayouts[frameIndex][i][0]][0]], this.frameLayouts[frameIndex][i][2], this.frameLayouts[frameIndex][i][3], 20, this.frameLayouts[frameIndex][i][1], posX, posY, this.uiRegions[this.frameLayouts[frameIndex][i][0]]);
	}

	/**
	 * Draws UI region index untransformed; column 0 of the region picks the sheet.
	 */
	public final void drawUiSprite(int index, int x, int y, int anchor, int unused)
	{
		drawRegionFrame(uiImages[uiRegions[index][0]], x, y, anchor, 0, uiRegions[index]);
	}

	/**
	 * 0 and 1 serve as the top and bottom scroll marks, 2 and 3 as left and right; each moves 1 px
	 * in its own direction on alternate frames.
	 */
	public final void drawDirectionArrow(int direction, int x, int y, int anchor)
	{
		switch(direction)
		{
		case 0: 
			drawUiSprite(127, x, y - frameCounter % 2, anchor, 0);
			return;
		case 1: 
			drawUiSprite(128, x, y + frameCounter % 2, anchor, 0);
			return;
		case 2: 
			drawUiSprite(129, x - frameCounter % 2, y, anchor, 0);
			return;
		case 3: 
			drawUiSprite(130, x + frameCounter % 2, y, anchor, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Record id recordId in saveStore; storeRecord writes data, and loadRecord reads it back.
	 */
	public final void storeRecord(byte data[], int recordId)
	{
		this.saveStore.setRecord(recordId, data);
	}

	public final byte[] loadRecord(int recordId)
	{
		return this.saveStore.getRecord(recordId);
	}

	/**
	 * Draws one layout from caller-supplied images, regions and layouts, in the same part format
	 * as drawFrame.
	 */
	public final void drawSpriteFrame(Image[] images, short regions[][], short frame[][][], int layout, int posX, int posY)
	{
		for(int part = 0; part < frame[layout].length; part++)
			drawSpriteAt(images[regions[frame[layout][part][0]][0]], frame[layout][part][2], frame[layout][part][3], 20, frame[layout][part][1], posX, posY, regions[frame[layout][part][0]]);

	}

	/**
	 * Like drawSpriteFrame, but every part is cut from the single given image.
	 */
	public final void drawSpriteFrameSingle(Image image, short frame[][], short data[][][], int index, int posX, int posY)
	{
		for(int part = 0; part < data[index].length; part++)
			drawSpriteAt(image, data[index][part][2], data[index][part][3], 20, data[index][part][1], posX, posY, frame[data[index][part][0]]);
	}

	/**
	 * Two-choice box: frame 6, plus cursor sprite 20 beside the option choice names (0 left, 1
	 * right).
	 */
	public final void drawMenuOptions()
	{
		drawFrame(6, 40, 100);
		switch(this.choice)
		{
			case 0:
				drawUiSprite(20, 50, 180, 36, 0);
				break;
			case 1:
				drawUiSprite(20, 190, 180, 40, 0);
				break;
			default:
				break;
		}
		drawColoredString("Co\u0301", 60, 180, 36, 0);
		drawColoredString("Kh\u00f4ng", 180, 180, 40, 0);
	}

	/**
	 * Stops the music before the MIDlet is destroyed.
	 */
	private void exit()
	{
		this.music.stop();
		midlet.destroyApp(true);
	}

	/**
	 * Remembers the id, so the loop's restart and later volume changes reload the same track.
	 */
	private void playTrack(int trackId)
	{
		this.trackId = trackId;
		this.music.play(new StringBuffer().append("/data/").append(trackId).append(".m").toString());
	}

	/**
	 * On the settings page, left and right lower or raise the volume within 0 to 4, then reload
	 * and restart the track so the change is heard. Confirm and back leave the page: to menuState
	 * 0 in the menu, or by clearing party.pauseMode in state 12.
	 */
	public final void handleSettingsInput()
	{
		if(KeyState.isPressed(327712))
		{
			switch(this.state){
				case 1:
					this.menu.menuState = 0;
					return;
				case 12:
					this.party.pauseMode = 0;
					break;
				default:
					break;
			}
			return;
		}
		if(KeyState.isPressed(16400))
		{
			this.music.volume = --this.music.volume < 0 ? 0 : this.music.volume;
			this.playTrack(this.trackId);
			this.music.applyVolume();
			this.music.loop();
			return;
		}
		if(KeyState.isPressed(32832))
		{
			this.music.volume = ++this.music.volume > 4 ? 4 : this.music.volume;
			this.playTrack(this.trackId);
			this.music.applyVolume();
			this.music.loop();
			return;
		}
		if(KeyState.isPressed(131072))
		{
			switch(this.state){
				case 1:
					this.menu.menuState = 0;
					return;
				case 12:
					this.party.pauseMode = 0;
					break;
				default:
					break;
			}	
		}
	}

	public final void drawSettings()
	{
		drawFrameSet((byte)1, (byte)0, 21, 13);
        drawFrame(4, 21, 64);
        drawUiSprite(0, 120, 80, 17, 0);
        if(this.music.volume == 0)
        {
            drawColoredString("\u0110\u00f3ng l\u1ea1i", 120, 110, 17, 0);
        } else
        {
            // One bar sprite per volume step, 20 px apart from x 90.
            for(int j = 0; j < this.music.volume; j++)
                drawUiSprite(15, 90 + j * 20, 120, 3, 0);

        }
        drawDirectionArrow(2, 80, 120, 10);
        drawDirectionArrow(3, 160, 120, 6);
	}

	/**
	 * Called by the platform when the canvas is hidden; it only flags the pause, which run applies
	 * at the end of a frame.
	 */
	protected final void hideNotify()
	{
		KeyState.clearSnapshot();
		if(this.state != 16)
			this.pauseRequested = true;
	}

	/**
	 * Four copies offset by one pixel in color2 form the outline, then color1 is drawn on top;
	 * that order keeps the fill visible.
	 */
	public final void drawOutlinedText(String text, int midX, int midY, int anchor, int color1, int color2){
    	this.graphics.setColor(color2);
    	this.graphics.drawString(text, midX, midY - 1, anchor);
        
    	this.graphics.setColor(color2);
    	this.graphics.drawString(text, midX, midY + 1, anchor);
        
    	this.graphics.setColor(color2);
    	this.graphics.drawString(text, midX - 1, midY, anchor);
        
    	this.graphics.setColor(color2);
    	this.graphics.drawString(text, midX + 1, midY, anchor);
        
    	this.graphics.setColor(color1);
    	this.graphics.drawString(text, midX, midY, anchor);
    }

	/**
	 * Up and down scroll within the page, clamped to length - helpVisibleCount. Left and right
	 * change page with wrap-around and reset the scroll; with five pages, page 0 goes back to 4.
	 */
	public final void handleHelp()
	{
		if(KeyState.isPressed(4100))
		{
			this.firstHelpLine = --this.firstHelpLine < 0 ? (byte)0 : this.firstHelpLine;
			return;
		}
		if(KeyState.isPressed(8448))
		{
			byte lines = (byte) (this.helpPages[this.helpPage].length - this.helpVisibleCount);
			byte maxLine = lines < 0 ? (byte)0 : lines;
			this.firstHelpLine = ++this.firstHelpLine > maxLine ? maxLine : this.firstHelpLine;
			return;
		}
		if(KeyState.isPressed(16400))
		{
			this.helpPage = --this.helpPage < 0 ? (byte) (this.helpPages.length - 1) : this.helpPage;
			this.firstHelpLine = 0;
			return;
		}
		if(KeyState.isPressed(32832))
		{
			this.helpPage = ++this.helpPage > this.helpPages.length - 1 ? (byte)0 : this.helpPage;
			this.firstHelpLine = 0;
			return;
		}
		if(KeyState.isPressed(196608))
			switch(this.state){
				case 1:
					this.menu.menuState = 0;
					return;
				case 12:
					this.party.pauseMode = 0;
					break;
				default:
					break;
			}
	}

	public final void resetHelp()
	{
		this.helpPage = 0;
		this.firstHelpLine = 0;
		this.helpVisibleCount = 10;
	}

	private void loadHelpText()
	{
		String src[] = {
				"H\u01b0\u1edbng d\u1eabn: | Du l\u1ecbch trong: | 2,4,6,8 ph\u00edm \u0111\u1ec3 di chuy\u1ec3n, n\u0103m cu\u1ed9c \u0111\u1ed1i tho\u1ea1i quan tr\u1ecdng. ",
				"Ng\u01b0\u1eddi thu\u1ed9c t\u00ednh: | Cu\u1ed9c s\u1ed1ng: Cu\u1ed9c s\u1ed1ng c\u1ee7a ng\u00f4i sao b\u1ecb th\u01b0\u01a1ng ti\u00eau th\u1ee5. ",
				"\u0110\u01b0\u1ee3c gi\u1edbi thi\u1ec7u thi\u1ebft b\u1ecb: | Monkey King #2 t\u00e0i li\u1ec7u b\u1ed5 sung cho cu\u1ed9c t\u1ea5n c\u00f4ng m\u1eb7c #0 v\u00e0 #2 #0 crit gear. ",
				"Th\u00f4ng tin chi\u1ebfn \u0111\u1ea5u: | \u0111\u1ed1i ph\u01b0\u01a1ng \u0111\u1ec3 l\u00e3nh \u0111\u1ea1o nh\u00e0 n\u01b0\u1edbc \u0111\u1ed9c | b\u1ea5t l\u1ee3i: ti\u1ebfp t\u1ee5c Diaoxie nh\u00e2n v\u1eadt ch\u00ednh. ",
				"Other: | \u0111i du l\u1ecbch nh\u00e0 n\u01b0\u1edbc c\u00f3 th\u1ec3 l\u01b0u game b\u1ea5t c\u1ee9 l\u00fac n\u00e0o. "
			};
		// Each help page is wrapped at 200 px, and '|' in the source forces a line break.
		this.helpPages = new String[src.length][];
		for(int j = 0; j < src.length; j++)
			this.helpPages[j] = this.wrapText(src[j], 200);
	}

	public final void drawHelp()
	{
		drawPageBackground();
		drawLeftButton(2, 316);
		drawRightButton(238, 316);
		drawColoredString("Tr\u01a1\u0323 giu\u0301p", 120, 2, 17, 0);
		drawLines(helpPages[helpPage], 20, 45, 20, firstHelpLine, helpVisibleCount);
		if(firstHelpLine != 0)
			drawDirectionArrow(0, 120, 45, 33);
		if(firstHelpLine < helpPages[helpPage].length - helpVisibleCount)
			drawDirectionArrow(1, 120, 275, 17);
		drawDirectionArrow(2, 100, 308, 10);
		drawDirectionArrow(3, 140, 308, 6);
		// The counter at the bottom shows helpPage + 1 of the page count.
		drawColoredString((new StringBuffer()).append(helpPage + 1).append("/").append(helpPages.length).toString(), 120, 318, 33, 0);
	}
	/**
	 * Ends the battle flash at once and resets its tick count.
	 */
	public final void stopFlash()
	{
		this.flashing = false;
		this.flashTick = 0;
	}

	public final void drawLeftArrow()
	{
		drawUiSprite(67, 45, 281, 36, 0);
	}

	public final void drawRightArrow()
	{
		drawUiSprite(68, 194, 281, 40, 0);
	}

	public final void drawLeftButton(int x, int y)
	{
		drawUiSprite(67, 2, 316, 36, 0);
	}

	public final void drawRightButton(int x, int y)
	{
		drawUiSprite(68, 238, 316, 40, 0);
	}

	/**
	 * Full-screen page background: a light fill with 25 px bars at top and bottom and darker 1 px
	 * separators.
	 */
	public final void drawPageBackground()
	{
		fillRect(15924943, 0, 0, 240, 320);
		fillRect(12905611, 0, 0, 240, 25);
		fillRect(12905611, 0, 295, 240, 25);
		fillRect(7047511, 0, 25, 240, 1);
		fillRect(12905611, 0, 26, 240, 2);
		fillRect(7047511, 0, 294, 240, 1);
		fillRect(12905611, 0, 292, 240, 2);
	}

	/**
	 * Starts the 50-frame slide of the two side sprites drawn by paint.
	 */
	private void resetSlideState()
	{
		this.slideCountdown = 50;
		this.slideOffset = -50;
	}

	/**
	 * Asks the platform to open url, then exits; if the request throws, the exception is ignored and
	 * the game carries on.
	 */
	public final void openUrl(String url)
	{
		try{
			midlet.platformRequest(url);
			exit();
		}catch(Exception exception) {}
	}
	/**
	 * Palette chosen by '#' plus a digit in drawn text; index 0 is also the starting colour for
	 * every line.
	 */
	final int[] colors = {0, 16777215, 16711680, 0, 6674541, 4044011, 11689977, 14876636, 3997440, 16685648, 16711680};
	private Image loadingImage;
	GameMidlet midlet;
	private SplashLogo splash;
	MenuScreen menu;
	Camera camera;
	RmsStore saveStore;
	RmsStore smsStore;
	private MidiPlayer music;
	GameScene mapScene;
	Battlefield battle;
	ActionTable party;
	SmsMallMenu smsMall;
	/**
	 * State before the last setState; overlay states read it to draw beneath themselves and to
	 * return.
	 */
	byte previousState;
	byte state;
	/**
	 * Curtain phase used by updateTransition and drawCurtain: 0 closing, 1 opening, 2 closed, 3
	 * idle.
	 */
	byte subState;
	/**
	 * Read once the curtain is fully closed to pick the state to enter.
	 */
	byte nextSubState;
	/**
	 * Position in the active loading list; startLoading resets it, and each frame of state 9 runs
	 * one step.
	 */
	private byte loadStep;
	private byte loadTarget;
	/**
	 * Track to start when loading ends; -1 leaves the music alone.
	 */
	private byte pendingMusic;
	private int trackId;
	int frameCounter;
	/**
	 * Combination table for drawRegion transforms 0 to 7, read through combineTransforms.
	 */
	private byte[][] directionTable = { 
		    { 0, 1, 2, 3, 4, 5, 6, 7 }, 
		    { 1, 0, 3, 2, 5, 4, 7, 6 },
		    { 2, 3, 0, 1, 6, 7, 4, 5 },
		    { 3, 2, 1, 0, 7, 6, 5, 4 },
		    { 4, 6, 5, 7, 0, 2, 1, 3 }, 
		    { 5, 7, 4, 6, 1, 3, 0, 2 },
		    { 6, 4, 7, 5, 2, 0, 3, 1 },
		    { 7, 5, 6, 4, 3, 1, 2, 0 }
		    };
	// loading steps per target
	private byte[][] loadingLists = {{22, 15, 18, 4, 11, 10, 5, 9, 21, 14, 27, 36}, {6, 4, 11, 10, 5, 9, 19, 14, 27},
			{29, 16, 1, 2, 13, 3, 7, 8, 12, 30, 24, 32, 31, 28}, {22, 15, 18, 20, 4, 11, 10, 5, 9, 14, 27},
			{23, 16, 1, 2, 13, 3, 7, 8, 12, 17, 28}, {34, 25, 24, 26},
			{23, 16, 17, 1, 2, 13, 3, 7, 8, 12, 22, 15, 18, 20, 4, 11, 10, 5, 9, 14, 27}, {33, 6, 17, 35}};
	/**
	 * Cleared by the exit prompt; the loop then ends and exit runs.
	 */
	boolean running;
	private boolean pauseRequested;
	private long frameStartTime;
	private long frameTime;
	/**
	 * Scratch position shared by the sprite helpers; meaningful only within one call.
	 */
	private int drawX;
	private int drawY;
	/**
	 * Frames left in the side-sprite slide; paint counts it down.
	 */
	private byte slideCountdown;
	private byte barWidths[];
	private byte slideOffset;
	byte flashTick;
	private byte tipTimer;
	/**
	 * Prompt cursor: 0 marks the acting option, 1 the other.
	 */
	byte choice;
	/**
	 * Rows of [sheet, x, y, width, height], one per UI region.
	 */
	short uiRegions[][];
	byte frameSets[][][];
	private byte loadingList;
	/**
	 * Layouts: lists of parts [region, transform, x, y].
	 */
	short frameLayouts[][][];
	/**
	 * Tip banner phase: 0 waiting, 1 scrolling.
	 */
	private byte tipState;
	private int tipWidth;
	private String tipText;
	private int tipX;
	private String hintLines[];
	boolean backdropVisible;
	private int backdropColor;
	private String[][] helpPages;
	private byte helpPage;
	/**
	 * First visible line in the help and aboutLines pages.
	 */
	byte firstHelpLine;
	byte helpVisibleCount;
	String aboutLines[];
	/**
	 * Extra milliseconds added to the frame budget, 200 while a battle shakes.
	 */
	private short extraFrameDelay;
	boolean flashing;
	/**
	 * Shown on the loading screen; each entry starts with a colour code.
	 */
	private String hints[] = {"#1giai \u0111o\u1ea1n kh\u1edfi \u0111\u1ed9ng Ni\u1ebft b\u00e0n, b\u1ea1n c\u00f3 th\u1ec3 gi\u1eef ph\u00edm 5 \u0111\u1ec3 ti\u1ebfn l\u00ean m\u1ed9t trong nh\u1eefng k\u1ebf ti\u1ebfp s\u1ebd gi\u1ebft Xu Li.",
			"#1c\u0169ng mu\u1ed1n nh\u1eadn \u0111\u01b0\u1ee3c thi\u1ebft b\u1ecb t\u1ed1t kh\u00f4ng? ",
			"#1Pig \u0111\u1ed9 d\u00e0y m\u00e1u ch\u1ed1ng cao, l\u00e0 l\u00e1 ch\u1eafn c\u1ee7a con ng\u01b0\u1eddi m\u1ea1nh m\u1ebd vai tr\u00f2 lo\u1ea1i.",
			"#1Tang Seng t\u0103ng m\u00e1u ph\u00e9p thu\u1eadt th\u00e0nh th\u1ea1o, c\u00e1c vai tr\u00f2 h\u1ed7 tr\u1ee3 m\u1ea1nh nh\u1ea5t.",
			"#1Sha Wu Jing s\u1ebd \u0111\u01b0\u1ee3c nhi\u1ec1u lo\u1ea1t c\u00e1c ph\u00e9p thu\u1eadt c\u00f3 vai tr\u00f2 t\u1ea5n c\u00f4ng m\u1ea1nh m\u1ebd.",
			"#1\u0111\u1ed1i t\u00e1c kh\u00f4ng ph\u1ea3i l\u00e0 thu\u1ed1c ch\u1eefa b\u00e1ch b\u1ec7nh, \u0111\u1ed3ng h\u00e0nh kh\u00f4ng l\u00e0 ho\u00e0n to\u00e0n kh\u00f4ng th\u1ec3.",
			"#1t\u1ea1i m\u1ed7i th\u00e0nh ph\u1ed1 v\u00e0 l\u00e0ng \u0111\u1ec3 b\u00e1n c\u00e1c thi\u1ebft b\u1ecb l\u00e0 kh\u00e1c nhau.",
			"#1N\u1ebfu b\u1ea1n th\u1ea5y r\u1eb1ng th\u01b0\u1eddng xuy\u00ean t\u1ea5n c\u00f4ng k\u1ebb th\u00f9 c\u00f3 \u0111\u01b0\u1ee3c \u0111i, vui l\u00f2ng v\u00e0o c\u1ea3i thi\u1ec7n \u0111i\u1ec3m s\u1ed1.",
			"#1\u0111\u1ed1i t\u00e1c c\u1ee7a b\u1ea1n s\u1ebd t\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng \u0111\u1ea1o c\u1ee5. ",
			"#1kh\u00f4i ph\u1ee5c l\u1ea1i c\u00e1c lo\u1ea1i thu\u1ed1c \u0111\u1ec3 \u0111\u01b0\u1ee3c \u0111\u1ee9ng, \u0111\u1ed1i t\u00e1c c\u1ee7a b\u1ea1n s\u1ebd t\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng.",
			"#1nhi\u1ec7m v\u1ee5 c\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c ph\u1ea7n th\u01b0\u1edfng phong ph\u00fa."};

	/**
	 * Scrolled across the top of the field, one every 100 frames.
	 */
	private String tips[] = {"0 \u0111\u1ec3 xem m\u1ed9t b\u1ea3n \u0111\u1ed3 nh\u1ecf.",
			"1 \u0111\u00ea\u0309 xem nhi\u00ea\u0323m vu\u0323", "3 \u0111\u1ec3 m\u1edf ba l\u00f4.",
			"7 \u0111\u1ec3 m\u1edf thi\u1ebft b\u1ecb.",
			"Ba\u0323n c\u00f3 th\u1ec3 l\u01b0u game b\u1ea5t c\u1ee9 l\u00fac n\u00e0o.",
			"C\u1ea3i t\u1ea1o c\u00e1c lo\u1ea1i thu\u1ed1c \u0111\u1ec3 \u0111\u1ee9ng, \u0111\u1ed1i t\u00e1c c\u1ee7a b\u1ea1n s\u1ebd t\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng.",
			"C\u0169ng mu\u1ed1n nh\u1eadn \u0111\u01b0\u1ee3c thi\u1ebft b\u1ecb t\u1ed1t kh\u00f4ng? "};
	
	/**
	 * State to return to from the pause screen.
	 */
	private byte resumeState;
}
