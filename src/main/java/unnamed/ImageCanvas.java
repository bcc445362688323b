/*
 * Shows an image on a canvas that the user scrolls with the keypad or game-action keys, ten pixels
 * per press. setImage must be called first: it stores the image and listener, resets the offsets
 * to zero and records the screen and image sizes that paint and scrollBy rely on. keyPressed turns
 * keys into scrollBy calls followed by a repaint, while three soft key codes hand control back to
 * the listener's returnToPromoForm.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas
{

    private Image image;
    /**
     * Top-left drawing position of the image; negative values shift it up and left to reveal its
     * later parts.
     */
    private int offsetX, offsetY;
    private int imageWidth, imageHeight;
    /**
     * Read in setImage rather than in paint, so they stay zero until an image is set.
     */
    private int screenWidth, screenHeight;
    /**
     * Set by setImage and used by the soft key branch of keyPressed, so setImage must come before
     * key handling.
     */
    private TouristMenu frmListener;

    public ImageCanvas(String title, boolean fullMode)
    {
        // Any exception from setting the title or full screen mode is caught, so construction
        // still completes.
        try
        {
            setTitle(title);
            setFullScreenMode(fullMode);
        }//end of try
        catch(Exception ex)
        {
            //hide errors
        }//end of catch
    }

        public final void setImage(Image img,TouristMenu listener)
        {
            frmListener=listener;
            
            
            image = img;
            screenWidth = getWidth();
            screenHeight = getHeight();
            offsetX = 0;
            offsetY = 0;
            imageWidth = 0;
            imageHeight = 0;
            // img must not be null here, since its size is read at once.
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }

        public final void paint(Graphics g)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            if (image != null)
            {
                g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }

        public final void keyPressed(int keyCode)
        {
            int action = getGameAction(keyCode);
            
            // soft keys
            if((keyCode==-7)||(keyCode==-6)||(keyCode==-5))
            {
                frmListener.returnToPromoForm();
            }//end of if
            
            // Left adds 10 to offsetX, moving the image right to show more of its left side; right
            // subtracts 10, and up and down do the same on offsetY.
            if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT)
            {
                scrollBy(10, 1);
                repaint();
            }
            else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT)
            {
                scrollBy(-10, 1);
                repaint();
            }
            else if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP)
            {
                scrollBy(10, 2);
                repaint();
            }
            else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN)
            {
                scrollBy(-10, 2);
                repaint();
            }
        }

        // axis 1 scrolls horizontally, axis 2 vertically; the offset stays within the image bounds
        private void scrollBy(int scrollUnit, int axis)
        {
            if (axis == 1)
            {
                int x = 0;
                
                // If the step would pull the image's right edge inside the screen, x is clamped to
                // screenWidth - imageWidth; with screen 240, image 400, offsetX -155 and step -10,
                // -405 < -400, so x = -155 - 5 = -160.
                if ((offsetX + scrollUnit) - screenWidth < -imageWidth)
                {
                    x = ((imageWidth + offsetX) - screenWidth);
                    x = offsetX + -(x);
                }
                else if ((offsetX + scrollUnit) > 0)
                {
                    x = 0;
                }
                else
                {
                    x = offsetX + scrollUnit;
                }
                offsetX = x;
            }
            else if (axis == 2)
            {
                int y = 0;
                // Same clamping vertically, stopping at screenHeight - imageHeight or at 0.
                if ((offsetY + scrollUnit) - screenHeight < -imageHeight)
                {
                    y = ((imageHeight + offsetY) - screenHeight);
                    y = offsetY + -(y);

                } 
                else if ((offsetY + scrollUnit) > 0)
                {
                    y = 0;
                }
                else
                {
                    y = offsetY + scrollUnit;
                }
                offsetY = y;
            }
        }
    }
