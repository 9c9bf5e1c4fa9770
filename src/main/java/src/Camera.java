/*
 * Tracks two scroll windows. One is a viewport that follows a four-direction Mover inside fixed
 * bounds; the other is a horizontal pan window that follows a Unit facing +1 or -1 inside the map
 * width. Each follow step writes the window's position into the active* fields, adds any shake
 * offset and clamps the result into focusX and focusY, which overlaps tests rectangles against.
 * selectFrame decides which window's size the active fields carry. The per-frame scroll delta that
 * followTarget computes is only valid if markScrollStart ran earlier in the same frame.
 */
package src;

public final class Camera {
   short viewX;
   short viewY;
   short viewWidth;
   short viewHeight;
   /**
    * Scroll limits for the viewport: followTarget and snapToTarget keep viewX + viewWidth within
    * boundWidth, and viewY + viewHeight within boundHeight.
    */
   private short boundWidth;
   private short boundHeight;
   private short panX;
   private short panY;
   private short panWidth;
   private short panHeight;
   private short mapWidth;
   private short mapHeight;
   short deltaX;
   short deltaY;
   /**
    * The window that clampFocus and overlaps read. Its size comes from selectFrame and its
    * position from setActivePosition.
    */
   short activeX;
   short activeY;
   short activeWidth;
   short activeHeight;
   short activeBoundHeight;
   private GameContext game;
   /**
    * Active position plus the current shake offset, held at zero or above by clampFocus.
    */
   int focusX;
   int focusY;
   boolean shaking;
   short shakeX;
   short shakeY;
   byte shakeAmountX;
   byte shakeAmountY;
   private byte shakeDuration;

   public Camera(GameContext game) {
      this.game = game;
   }

   /**
    * Only maxWidth and maxHeight are kept, as the viewport's scroll bounds; the view itself starts
    * at the origin with a 240 by 320 size.
    */
   public final void setViewport(int x, int y, int width, int height, int maxWidth, int maxHeight) {
      this.viewX = 0;
      this.viewY = 0;
      this.viewWidth = 240;
      this.viewHeight = 320;
      this.boundWidth = (short)maxWidth;
      this.boundHeight = (short)maxHeight;
   }

   /**
    * There is only a lower clamp, so a negative shake at the left or top edge is absorbed. For
    * example, activeX 0 with shakeX -3 gives focusX 0, but nothing stops focus from passing the
    * far bound.
    */
   private void clampFocus() {
      this.focusX = this.activeX + this.shakeX;
      this.focusX = this.focusX < 0 ? 0 : this.focusX;
      this.focusY = this.activeY + this.shakeY;
      this.focusY = this.focusY < 0 ? 0 : this.focusY;
   }

   public final void markScrollStart() {
      this.deltaX = this.viewX;
      this.deltaY = this.viewY;
   }

   /**
    * Scrolls only when the target has crossed the view's centre line on the side it is moving
    * toward, and only by the target's last step. Example: viewY 100 with viewHeight 320 puts the
    * centre at 260; a target at posY 250 moving in direction 0 with lastStepY 4 moves viewY to 96.
    */
   public final void followTarget(Mover target) {
      switch(target.direction) {
      case 0:
         if (target.posY < this.viewY + (this.viewHeight >> 1)) {
            this.viewY = (short)(this.viewY - target.lastStepY);
            if (this.viewY < 0) {
               this.viewY = 0;
            }
         }
         break;
      case 1:
         if (target.posY > this.viewY + (this.viewHeight >> 1)) {
            this.viewY = (short)(this.viewY + target.lastStepY);
            if (this.viewY + this.viewHeight > this.boundHeight) {
               this.viewY = (short)(this.boundHeight - this.viewHeight);
            }
         }
         break;
      case 2:
         if (target.posX < this.viewX + (this.viewWidth >> 1)) {
            this.viewX = (short)(this.viewX - target.lastStepX);
            if (this.viewX < 0) {
               this.viewX = 0;
            }
         }
         break;
      case 3:
         if (target.posX > this.viewX + (this.viewWidth >> 1)) {
            this.viewX = (short)(this.viewX + target.lastStepX);
            if (this.viewX + this.viewWidth > this.boundWidth) {
               this.viewX = (short)(this.boundWidth - this.viewWidth);
            }
         }
      }

      // While shaking, each call takes a fresh offset from randomSigned on each axis that has a
      // positive amount. A duration of 0 is never counted down, so that shake lasts until
      // snapToTarget, selectFrame or reset clears it.
      this.shakeX = 0;
      this.shakeY = 0;
      if (this.shaking) {
         if (this.shakeAmountX > 0) {
            this.shakeX = (short)ResourceLoader.randomSigned(this.shakeAmountX);
         }

         if (this.shakeAmountY > 0) {
            this.shakeY = (short)ResourceLoader.randomSigned(this.shakeAmountY);
         }

         if (this.shakeDuration > 0) {
            --this.shakeDuration;
            if (this.shakeDuration == 0) {
               this.shaking = false;
            }
         }
      }

      this.setActivePosition(this.viewX, this.viewY);
      this.clampFocus();
      // Consumes the target's step so the next call does not scroll by it again.
      target.lastStepX = 0;
      target.lastStepY = 0;
      // deltaX must be set from viewX by markScrollStart() before this call. After it, deltaX holds
      // the old position minus the new one, i.e. the scroll amount this frame.
      this.deltaX -= this.viewX;
      this.deltaY -= this.viewY;
   }

   /**
    * Centres the view on the target. The upper clamp runs before the lower one, so if the bounds
    * are smaller than the view, the result is 0. Example: posX 50 with viewWidth 240 gives 50 -
    * 120 = -70, which is clamped to 0.
    */
   public final void snapToTarget(Mover target) {
      this.viewX = (short)(target.posX - (this.viewWidth >> 1));
      if (this.viewX > this.boundWidth - this.viewWidth) {
         this.viewX = (short)(this.boundWidth - this.viewWidth);
      }

      if (this.viewX < 0) {
         this.viewX = 0;
      }

      this.viewY = (short)(target.posY - (this.viewHeight >> 1));
      if (this.viewY > this.boundHeight - this.viewHeight) {
         this.viewY = (short)(this.boundHeight - this.viewHeight);
      }

      if (this.viewY < 0) {
         this.viewY = 0;
      }

      this.setActivePosition(this.viewX, this.viewY);
      this.clampFocus();
      this.shaking = false;
   }

   /**
    * Compares centre distances with half the summed sizes, so rectangles that only touch count as
    * overlapping. Example: a 240-wide window at focusX 0 has its centre at 120; a 20-wide
    * rectangle at x 300 has its centre at 310, so dx is 190 and the limit is 260 >> 1 = 130, which
    * gives false.
    */
   public final boolean overlaps(int x, int y, int width, int height) {
      int dx = Math.abs(this.focusX + (this.activeWidth >> 1) - (x + (width >> 1)));
      int dy = Math.abs(this.focusY + (this.activeHeight >> 1) - (y + (height >> 1)));
      return dx <= (this.activeWidth + width >> 1) && dy <= (this.activeHeight + height >> 1);
   }

   /**
    * Shifts the viewport without clamping and without touching the active fields, so the change
    * only shows after the next followTarget or snapToTarget. Direction codes match followTarget;
    * other codes leave that axis alone.
    */
   public final void nudge(byte dirX, short distX, byte dirY, short distY) {
      switch(dirX) {
      case 2:
         this.viewX = (short)(this.viewX - distX);
         break;
      case 3:
         this.viewX = (short)(this.viewX + distX);
      }

      switch(dirY) {
      case 0:
         this.viewY = (short)(this.viewY - distY);
         break;
      case 1:
         this.viewY = (short)(this.viewY + distY);
      }

   }

   public final void shake(byte amountX, byte amountY, byte duration) {
      this.shakeX = 0;
      this.shakeY = 0;
      this.shakeAmountX = amountX;
      this.shakeAmountY = amountY;
      this.shaking = true;
      this.shakeDuration = duration;
   }

   /**
    * Keeps a ±10 dead zone around an anchor 100 pixels in from the window's trailing edge. Ahead
    * of it, the window pans forward by 20 plus moveStep; behind it, the window pans back by 20 but
    * is not let past the point where the unit sits at the zone's back edge. Example: panX 0 and a
    * unit facing 1 at posX 130 with moveStep 3; since 130 > 110, the window pans by 23 to panX 23.
    * Other directions do not pan.
    */
   public final void followUnit(Unit unit) {
      if (unit.direction == 1) {
         if (unit.posX > this.panX + 100 + 10) {
            this.pan((byte)1, (byte)(20 + unit.moveStep));
         } else if (unit.posX < this.panX + 100 - 10) {
            this.pan((byte)-1, (short)20);
            this.panX = this.panX < unit.posX - 100 + 10 ? (short)(unit.posX - 100 + 10) : this.panX;
         } else {
            this.pan((byte)1, (byte)unit.moveStep);
         }
      } else if (unit.direction == -1) {
         if (unit.posX < this.panX + this.panWidth - 100 - 10) {
            this.pan((byte)-1, (byte)(20 + unit.moveStep));
         } else if (unit.posX > this.panX + this.panWidth - 100 + 10) {
            this.pan((byte)1, (short)20);
            this.panX = this.panX > unit.posX - (this.panWidth - 100 + 10) ? (short)(unit.posX - (this.panWidth - 100 + 10)) : this.panX;
         } else {
            this.pan((byte)-1, (byte)unit.moveStep);
         }
      }

      // In this mode the shake is only vertical and is not random. shakeY equals the amount on
      // even game frames and 0 on odd ones, and shakeAmountX is ignored.
      this.shakeX = 0;
      this.shakeY = 0;
      if (this.shaking) {
         if (this.game.frameCounter % 2 == 0) {
            this.shakeY = this.shakeAmountY;
         }

         if (this.shakeDuration > 0) {
            --this.shakeDuration;
            if (this.shakeDuration == 0) {
               this.shaking = false;
            }
         }
      }

      this.setActivePosition(this.panX, this.panY);
      this.clampFocus();
      // Consumes the unit's step so the next call does not pan by it twice.
      unit.moveStep = 0;
   }

   /**
    * Only maxWidth and maxHeight are kept; the pan window starts at the origin with a 240 by 280
    * size, and the map width limits pan().
    */
   public final void setLimits(int x, int y, int width, int height, int maxWidth, int maxHeight) {
      this.panX = 0;
      this.panY = 0;
      this.panWidth = 240;
      this.panHeight = 280;
      this.mapWidth = (short)maxWidth;
      this.mapHeight = (short)maxHeight;
   }

   /**
    * Example: panX 10 panned with dir -1 and amount 20 gives -10, which is clamped to 0.
    */
   private void pan(byte dir, short amount) {
      this.panX = (short)(this.panX + dir * amount);
      this.panX = this.panX < 0 ? 0 : this.panX;
      // The upper clamp assumes mapWidth >= panWidth. A smaller map would push panX negative
      // after the zero clamp.
      this.panX = this.panX > this.mapWidth - this.panWidth ? (short)(this.mapWidth - this.panWidth) : this.panX;
   }

   /**
    * Mode 2 copies the viewport and mode 3 copies the pan window into the active* fields, which
    * clampFocus and overlaps read. Other modes only stop shaking.
    */
   public final void selectFrame(int mode) {
      this.shaking = false;
      switch(mode) {
      case 2:
         this.activeX = this.viewX;
         this.activeY = this.viewY;
         this.activeWidth = this.viewWidth;
         this.activeHeight = this.viewHeight;
         this.activeBoundHeight = this.boundHeight;
         break;
      case 3:
         this.activeX = this.panX;
         this.activeY = this.panY;
         this.activeWidth = this.panWidth;
         this.activeHeight = this.panHeight;
         this.activeBoundHeight = this.mapHeight;
      }

   }

   private void setActivePosition(short x, short y) {
      this.activeX = x;
      this.activeY = y;
   }

   /**
    * Moves the pan window to the origin and makes that the active position, whichever frame
    * selectFrame chose; MenuScreen calls it right after selectFrame.
    */
   public final void reset() {
      this.panX = 0;
      this.panY = 0;
      this.setActivePosition(this.panX, this.panY);
      this.clampFocus();
      this.shaking = false;
   }
}
