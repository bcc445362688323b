/*
 * Shows a splash sequence and a progress bar while loading, then starts the wizard. The first
 * paint draws the company logo and starts a thread on run(). run keeps that logo up for three
 * seconds, then adds one to progress each time a tick is pending, repainting after every step.
 * paint draws the top logo and the welcome text when progress is 1, and the bar from then on; it
 * also marks the next tick pending. Near the end run creates a WizardController, and once progress
 * reaches maxProgress it sets the owner's isLoaded flag, which ends the loop.
 */
package Main;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.MiscUtils;
import unnamed.WizardController;

public class LoadingScreen extends Canvas implements Runnable {

    public DigitalConcierge owner;
    private String welcomeText = "Welcome";
    private byte menuShown = 0;
    public Thread loaderThread;
    public int maxProgress = 0;
    private int progress = -1;
    private int width;
    private int height;
    private int barLength;
    private int barX;
    private int stepWidth;
    private int textY = 0;
    public boolean tickPending = false;
    
    //Images
    public Image barTile;
    public Image topLogo;
    public Image companyLogo;
    
	public LoadingScreen(DigitalConcierge owner, String loginInfo) {
		super();

		this.owner = owner;
		setFullScreenMode(true);

		height = getHeight();
		width = getWidth();
		// The bar spans 60% of the screen width and starts at 20%. With a 240-pixel width,
		// barLength and maxProgress are 144, barX is 48 and stepWidth is 1.
		barLength = (width / 10) * 6;
		maxProgress = barLength;
		barX = (width / 10) * 2;
		// When the bar is under 100 pixels (screens narrower than 170), stepWidth is 0, so the bar
		// stays empty until it is drawn full.
		stepWidth = barLength/100;

		try {
			barTile = Image.createImage("/strip2.png");
			companyLogo = Image.createImage("/CC-Logo.png");
			topLogo = Image.createImage("/DC-Logo.png");
			//scale the image down to adjust to screen width if it exceeds screen width
			if(topLogo.getWidth()>getWidth()){
				topLogo = MiscUtils.scaleImage(topLogo, getWidth(), topLogo.getHeight());
			}
		} catch (IOException e) {
		}
		
		textY = getHeight()/2;
		welcomeText = welcomeText + " " + loginInfo;
	}

	/**
	 * Sets progress directly and marks a tick pending so the loader thread advances it one step,
	 * then pauses the caller for 100 ms.
	 */
	public final boolean setProgress(int progress) {
		this.progress = progress;
		tickPending = true;
		repaint();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return true;

	}

	public synchronized void run() {
		while(!owner.isLoaded) {
			try	{
				synchronized (loaderThread) {
					long delay = 1;
					
					if (progress < 0) {
						// keep the company logo on screen for a while
						progress = 1;
						delay = 3000;
					} else {
						if (tickPending) {
							tickPending = false;
							if (progress < maxProgress) {
								progress++;
								
							} else {
								owner.isLoaded = true;
							}
							// The wizard starts once progress reaches maxProgress rounded down to
							// a multiple of ten (140 for a maxProgress of 144), a few steps before
							// isLoaded is set.
							if (progress >= (maxProgress/10)*10)
								showMenu();
						}
					}
					Thread.sleep(delay);
					repaint();
				}
			} catch (Exception e) {

			}

		}

	}

	private void showMenu() {
		
		// start the wizard only once
		if(menuShown==0){
			new WizardController(owner);
			menuShown=1;
		}
	}

	public void paint(Graphics g) {

		if (progress <= 1) {
			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);

			if (progress < 0) {
				g.drawImage(companyLogo, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
				loaderThread = new Thread(this);
				loaderThread.start();
				
			} else {
				
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);
				g.drawImage(topLogo, getWidth()/2, getHeight()/2/2, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0x00FFFFFF);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString(welcomeText, width / 2, textY+5, Graphics.HCENTER | Graphics.TOP);
				// Each paint at progress 1 moves textY below the welcome line, and the bar is then
				// drawn at that height.
				textY = textY + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight()+ 10;
			}
		}

		if (progress >= 1) {
			drawProgressBar(g);

			if (progress <= ((maxProgress / 10) * 80))
				tickPending = true;
		}
	}

	private void drawProgressBar(Graphics g) {

		if (progress < maxProgress) {
			g.setColor(0x00000000);
			g.setColor(251, 174, 23);
			//Rectangle showing the progress bar border
			g.drawRoundRect(barX - 10, textY, barLength + 5, 40, 20, 14);
			// Tiles are drawn at one-pixel offsets; with stepWidth 1 and progress 50, that is 50
			// tiles.
			int iteration = progress * (stepWidth);
			for (int index = 0; index < iteration; index++){	
				g.drawImage(barTile, (barX - 7) + index, textY + (20 - barTile.getHeight() / 2),0);
			}
		} else if (progress >= maxProgress) {
			
			for (int index = 0; index < barLength; index++)
				g.drawImage(barTile, (barX - 7) + index, textY + (20 - barTile.getHeight() / 2),0);

		}
	}

}
