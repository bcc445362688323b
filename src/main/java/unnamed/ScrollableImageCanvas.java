/*
 * Shows an image on an LCDUI canvas that the user pans with the keypad or direction keys, and
 * hands control back to a PromotionBrowser on certain key codes. keyPressed turns a key into a
 * ten-pixel step, scroll clamps the offset, and paint draws the image at that offset over white.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Use this class to display a canvas with scrolling image */
public final class ScrollableImageCanvas extends Canvas
{
  private int screenWidth;
  private int screenHeight;
  private PromotionBrowser listener;
  public Image image;
  /**
   * Top-left corner of the drawn image; when the image is larger than the screen, scroll keeps
   * each offset between screen size minus image size and zero.
   */
  private int offsetX, offsetY;
  private int imageWidth, imageHeight;

  public ScrollableImageCanvas(Image image, String title, boolean fullScreen, PromotionBrowser listener) {
   try {
    this.setTitle(title);
    this.setFullScreenMode(fullScreen);
    this.listener = listener;
    this.image = image;
    // Screen size is read only once, here, so scroll and paint do not follow later size changes.
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    offsetX = offsetY = imageWidth = imageHeight = 0;
    imageWidth = this.image.getWidth();
    imageHeight = this.image.getHeight();
   } catch (Exception ex) { }
  }

  public void paint(Graphics g) {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (image != null) {
      g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }
   }

   public void keyPressed(int keyCode) {  
    int gameAction = this.getGameAction(keyCode);

    // soft keys
    if (keyCode == -7 || keyCode == -6 ||
        keyCode == -5) {
      // These codes return to the browser but still fall through to the scroll checks below.
      listener.showCurrentScreen();
    }

    if(keyCode == KEY_NUM4 || gameAction == Canvas.LEFT) {
      scroll(10, 1);
    } else if(keyCode == KEY_NUM6 || gameAction == Canvas.RIGHT) {
      scroll(-10, 1);
    } else if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
      scroll(10, 2);
    } else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
      scroll(-10, 2);
    } else {
      return;
    }
    repaint();
   }

   // where: 1 scrolls horizontally, 2 vertically
   private void scroll(int pixels, int where) {
    if(where == 1) {
      int horizontal;
      // Clamps at screenWidth - imageWidth so the right edge stops at the screen edge: with screen
      // 240, image 300, offset -55 and step -10, -305 < -300 gives an offset of -60.
      if(offsetX + pixels - screenWidth < -imageWidth) {
       horizontal = offsetX - (imageWidth + offsetX - screenWidth);
      } else if(offsetX + pixels > 0) {
       horizontal = 0;
      } else {
       horizontal = offsetX + pixels;
      }
      offsetX = horizontal;
    } else if(where == 2) {
      int vertical;
      if(offsetY + pixels - screenHeight < -imageHeight) {
       vertical = offsetY - (imageHeight + offsetY - screenHeight);
      } else if(offsetY + pixels > 0) {
       vertical = 0;
      } else {
       vertical = offsetY + pixels;
      }
      offsetY = vertical;
    }
  }
}
