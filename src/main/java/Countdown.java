/**
 * Shows a full-screen backdrop with a sprite in its centre, adding 20 to elapsed on each tick and
 * popping its state once elapsed passes 3000, which is on the 151st tick after init.
 */
public final class Countdown {
   public static int elapsed;

   static {
      UiUtil.createTextState();
   }

   public static void init() {
      elapsed = 0;
   }

   public static void tick() {
      elapsed += 20;
      if(elapsed > 3000) {
         StateStack.popState();
      }

   }

   public static void paint() {
      ScreenGraphics.setColor(6870776);
      UiUtil.fillScreen();
      UiUtil.drawSprite(ScreenGraphics.getWidth2() >> 1, ScreenGraphics.getHeight2() >> 1);
   }
}
