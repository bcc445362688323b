/*
 * Displays an image on a canvas and pans it with the keypad. keyPressed turns number keys or game
 * actions into scroll calls. scroll moves the shared x/y drawing offset, clamped between canvas
 * size minus image size and 0. repaint then makes paint draw the image at that offset over a white
 * background. Canvas and image sizes are read once, in the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that displays a scrollable image.
 */
public final class ImageViewCanvas extends Canvas
{
    /**
     * Image to be displayed
     */
  public Image image;
  /**
   * Canvas width
   */
  private int width;
  /**
   * Canvas height
   */
  private int height;
  /**
   * ImageWidth
   */
  private int imageWidth;
  /**
   * ImageHeight
   */
  private int imageHeight;
  /**
   * Current painting location x
   */
  private int x;
  /**
   * Current painting location y
   */
  private int y;


  public ImageViewCanvas(Image currentImage, String imageName)
  {
    this.setTitle(imageName);
    try
    {     
      image = currentImage;
      width = getWidth();
      height = getHeight();
      x = 0;
      y = 0;     
      // Zeroing first means that if image is null and getWidth throws, the swallowed exception
      // leaves both sizes at 0.
      imageWidth = 0;
      imageHeight = 0;      
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();    
    }
    catch (Exception ee)
    {
    }
  }

  public final void paint(Graphics g)
  {
    g.setColor(255, 255, 255);
    // Filling the whole canvas white erases the previous frame, which could otherwise show where
    // the image no longer covers.
    g.fillRect(0, 0, width, height);

    if (image != null)
    {
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final void keyPressed(int keyCode)
  {
       int gameAction = getGameAction(keyCode);
       if(keyCode == Canvas.KEY_NUM4 || gameAction  == Canvas.LEFT)
       {
           // Amounts move the image, not the view, so pressing left shifts the image right by 10
           // to reveal its left part; direction 1 is horizontal, 2 vertical.
           scroll(10, 1);
       }
       
       else if(keyCode == Canvas.KEY_NUM6 || gameAction  == Canvas.RIGHT)
       {
           scroll(-10, 1);
       }
       
       else if(keyCode == Canvas.KEY_NUM2 || gameAction  == Canvas.UP)
       {
           scroll(10, 2);
       }
       
       else if(keyCode == Canvas.KEY_NUM8 || gameAction  == Canvas.DOWN)
       {
           scroll(-10, 2);
       }
       
       else
       {
           return;
       }
       
       repaint();
   }
  
    private void scroll(int amount, int direction)
    {
        if(direction == 1)
        {
            // The first branch pins the right edge. With width 240 and imageWidth 400, the lowest
            // x is 240 - 400 = -160. From x = -160 with amount -10, -170 < -160, so x is reset to
            // x - (400 + x - 240) = -160.
            if((x + amount - width) < -imageWidth)
            {
                x = x - (imageWidth + x - width);
            } 
            else if((x + amount) > 0)
            {
                // Positive offsets would leave a blank gap at the left, so x stops at 0.
                x = 0;
            } 
            else 
            {
                x = x + amount;
            }
        } 
      
        else if(direction == 2) 
        {           
            if((y + amount - height) < -imageHeight)
            {
                y = y - (imageHeight + y - height);
            } 
            else if((y + amount) > 0)
            {
                y = 0;
            } 
            else 
            {
                y = y + amount;
            }
        }
    }
}
