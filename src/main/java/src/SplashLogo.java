/*
 * Holds the game context, the two logo images loaded at construction, and an index that starts at
 * 0.
 */
package src;

import javax.microedition.lcdui.Image;

public final class SplashLogo {
    GameContext game;
    Image[] logoImages;
    byte logoIndex;

    public SplashLogo(GameContext game) {
        this.game = game;
        this.logoImages = new Image[2];
        this.logoImages[0] = ResourceLoader.loadImage("/ui/logo0.png");
        this.logoImages[1] = ResourceLoader.loadImage("/ui/logo1.png");
        this.logoIndex = 0;
    }
}
