/*
 * Holds one short-lived overlay: red text (type 0), a centred row of digit glyphs (type 1) or a
 * looping overlay animation (type 2). reset sets position, velocity and remaining life; each tick
 * draws once, moves by the velocity and counts life down. Removing the popup when life runs out is
 * left to the caller. Digit glyphs and animation parts come from the battlefield's overlay tables.
 */
package src;

final class Popup {
   byte type;
   byte sequence;
   byte step;
   byte frameCounter;
   byte life;
   String text;
   private short posX;
   short posY;
   byte digitCount;
   private byte velX;
   private byte velY;
   boolean active;
   /**
    * Per-digit glyph index added to a base frame of 11, 21 or 31; its four entries cap digitCount
    * at 4.
    */
   byte[] digitFrames = new byte[4];
   private GameContext game;
   private short partFrame = 0;
   private short animIndex = 0;

   public Popup(GameContext game) {
      this.game = game;
   }

   final void reset(byte life, byte velX, byte velY, int x, int y) {
      this.posX = (short)x;
      this.posY = (short)y;
      this.velX = velX;
      this.velY = velY;
      this.life = life;
   }

   /**
    * life is decremented after every draw and never checked here.
    */
   public final void tick() {
      switch(this.type) {
      case 0:
         this.game.drawColoredString(this.text, this.posX, this.posY, 33, 16711680);
         break;
      case 1:
         byte i;
         // An active popup plays its animation and then draws digits from base 31 while the
         // animation index just read is below 1, otherwise from base 21; an inactive one uses base
         // 11.
         if (this.active) {
            this.drawAnimFrame();
            if (this.animIndex < 1) {
               for(i = 0; i < this.digitCount; ++i) {
                  // Digits are centred on posX at x = posX + (count - 1) × w/2 - i × w, so digit 0
                  // is rightmost. Example: three digits of width 10 sit at offsets 10, 0 and -10.
                  this.game.drawRegionFrame(this.game.battle.overlayImage, this.posX + ((this.digitCount - 1) * (this.game.battle.overlayFrames[31 + this.digitFrames[i]][3] >> 1) - i * this.game.battle.overlayFrames[31 + this.digitFrames[i]][3]), this.posY, 33, 0, this.game.battle.overlayFrames[31 + this.digitFrames[i]]);
               }
            } else {
               for(i = 0; i < this.digitCount; ++i) {
                  this.game.drawRegionFrame(this.game.battle.overlayImage, this.posX + ((this.digitCount - 1) * (this.game.battle.overlayFrames[21 + this.digitFrames[i]][3] >> 1) - i * this.game.battle.overlayFrames[21 + this.digitFrames[i]][3]), this.posY, 33, 0, this.game.battle.overlayFrames[21 + this.digitFrames[i]]);
               }
            }
         } else {
            for(i = 0; i < this.digitCount; ++i) {
               this.game.drawRegionFrame(this.game.battle.overlayImage, this.posX + ((this.digitCount - 1) * (this.game.battle.overlayFrames[11 + this.digitFrames[i]][3] >> 1) - i * this.game.battle.overlayFrames[11 + this.digitFrames[i]][3]), this.posY, 33, 0, this.game.battle.overlayFrames[11 + this.digitFrames[i]]);
            }
         }
         break;
      case 2:
         this.drawAnimFrame();
      }

      --this.life;
      this.posX += this.velX;
      this.posY += this.velY;
   }

   /**
    * overlayCollisions[sequence][step] holds {animation index, frames to hold}. Each part row of
    * that animation gives the frame index, the value passed after the anchor and x and y offsets
    * from the popup's position.
    */
   private void drawAnimFrame() {
      this.animIndex = this.game.battle.overlayCollisions[this.sequence][this.step][0];

      for(int i = 0; i < this.game.battle.overlayAnimations[this.animIndex].length; ++i) {
         this.partFrame = this.game.battle.overlayAnimations[this.animIndex][i][0];
         this.game.drawSpriteAt(this.game.battle.overlayImage, this.game.battle.overlayAnimations[this.animIndex][i][2], this.game.battle.overlayAnimations[this.animIndex][i][3], 20, this.game.battle.overlayAnimations[this.animIndex][i][1], this.posX, this.posY, this.game.battle.overlayFrames[this.partFrame]);
      }

      if (++this.frameCounter == this.game.battle.overlayCollisions[this.sequence][this.step][1]) {
         this.frameCounter = 0;
         // The sequence loops forever. step wraps to 0 after the last step.
         if (++this.step == this.game.battle.overlayCollisions[this.sequence].length) {
            this.step = 0;
         }
      }

   }
}
