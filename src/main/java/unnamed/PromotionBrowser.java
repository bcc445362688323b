/*
 * Drives a phone UI for browsing merchant promotion listings held in a ListingStore. The screens
 * are a main menu of regions, a promotions menu (saved, all by category, tips), merchant and offer
 * lists, a detail form, map screens and promotion-image canvases. commandAction is the one
 * listener for all of them: it dispatches on which displayable fired, loads the next list from the
 * store, and records navigation state (browseMode, browsingAll, viewingSaved, saveState,
 * selectedPromotion) that later Back commands read to choose where to return. Slow work (update
 * check, listing update, map fetch, coupon download, save, delete) runs on a new Thread after an
 * indeterminate alert is shown, and most workers register this object as the store's or map
 * service's progress listener. Each worker ends with a result or error alert and clears the app's
 * cancel flag when a cancel caused the failure.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Serves as the CommandListener for every screen it builds, and as the ProgressListener that store
 * and map downloads report to so the app's gauge can move.
 */
public final class PromotionBrowser implements CommandListener, ProgressListener { 


	/**
	 * Rows are "name (count)" strings; commandAction cuts the name back out at " (". The same List
	 * is filled by both loadMerchants and loadMerchantCounts, depending on whether the user came
	 * from a category or a region.
	 */
	private List merchantList;
	/**
	 * Row 0 is "Update listings", row 1 is "View promotions", and every later row is a region with
	 * a non-zero listing count; commandAction relies on these positions.
	 */
	private List mainMenu;
	/**
	 * Rows are fixed at creation: 0 saved promotions, 1 all promotions, 2 tips. Only row 0's count
	 * text is refreshed later, through set(0, ...).
	 */
	private List promotionMenu;
	private List categoryList;
	/**
	 * Row i shows the name of currentPromotions element i, so the selected index can be used
	 * directly as an index into that vector.
	 */
	private List offerList;
	/**
	 * Row i matches savedPromotions element i; the delete and select branches turn the selected
	 * index into a listing through that vector.
	 */
	private List savedList;
	/**
	 * Reused between map fetches: the first successful fetch creates it, and later fetches only
	 * replace its image.
	 */
	public ImageViewCanvas mapScreen;
	/**
	 * Holds the downloaded promotion image with Back, Full screen and, depending on state, Save or
	 * Delete commands; commandAction nulls it on Back so the next view builds a fresh one.
	 */
	private ScrollableImageCanvas promotionCanvas;
	private ScrollableImageCanvas fullPromotionCanvas;
	private Form tipsForm;
	private Form detailForm;
	private Command backCommand;
	private Command callCommand;
	private Command onlineMapCommand;
	private Command zoomInCommand;
	private Command zoomOutCommand;
	private Command viewCommand;	
	private Command saveCommand;
	private Command deleteCommand;
	private Command fullScreenCommand;
	private Command aboutCommand;
	private Command yesCommand;
	private Command noCommand;
	/**
	 * Written by the UI thread and read or changed by worker threads (coupon text, save, delete,
	 * map lookups), so it must be set before a worker is started.
	 */
	private MerchantListing selectedPromotion;
	public WizardController app;
	private Alert messageAlert;
	private Alert noPhoneAlert;
	private Alert updateAlert;
	private Alert aboutAlert;
	private Alert timedAlert;
	private Alert newListingAlert;
	private Alert noUpdateAlert;
	private Alert deleteAlert;
	/**
	 * Store listings for the chosen merchant after rankPromotions ordering; its order must match
	 * the rows of offerList.
	 */
	private Vector currentPromotions;
	/**
	 * Saved listings in rankPromotions order, matching the rows of savedList.
	 */
	private Vector savedPromotions;
	private ImageItem starImageItem;
	private Spacer spacer;
	private ListingStore store;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Source of map images and keyword searches; this object becomes its progress listener before
	 * each map fetch.
	 */
	private ConciergeClient mapService;
	/**
	 * True after "View promotions" is chosen and false again when Back leaves the promotions menu;
	 * the merchant list's Back reads it to return to categoryList instead of mainMenu.
	 */
	private boolean browsingAll = false;
	private String selectedPromotionId;
	private String accountId;
	private String regionName;
	private String merchantName;
	/**
	 * Whatever checkForUpdate returns; "0" means nothing to fetch, and any other value is shown in
	 * the update prompt as a size in KB.
	 */
	private String latestVersion;
	private int browseMode; //0=browsing from the main menu, 1=browsing all promotions
	/**
	 * Kept between 1 and 4 by the map commands: Zoom in lowers it, Zoom out raises it, and each
	 * command is removed at its end of the range.
	 */
	private int zoomLevel;
	/**
	 * 0 when the promotion image was opened from the detail form, 1 when it was opened from the
	 * saved list; decides where Back and showCurrentScreen return and which of Save or Delete the
	 * canvas offers.
	 */
	private int viewingSaved;
	/**
	 * Set by the image worker from whether the coupon was already present, and by the Save
	 * command; Back from the canvas reads it to decide whether to drop a coupon that was only
	 * downloaded.
	 */
	private int saveState; //0=not saved, 1= saved

	private Image promotionImage;

	/**
	 * Applied to every labelled StringItem in the detail form.
	 */
	public Font smallFont =  Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Drops references to most screens, commands, alerts, the store and the current selection so
	 * they can be collected once the user leaves the promotions area. promotionMenu, tipsForm, the
	 * Yes and No commands, updateAlert, noUpdateAlert, currentPromotions, latestVersion and the
	 * int and boolean state fields keep their values.
	 */
	public final void resetState() {
		this.merchantList = null;
		this.mainMenu = null;
		this.offerList = null;
		this.detailForm = null;
		this.mapScreen = null;
		this.accountId = null;
		this.regionName = null;
		this.merchantName = null;
		this.selectedPromotionId = null;
		this.spacer = null;
		this.backCommand = null;
		this.callCommand = null;
		this.onlineMapCommand = null;
		this.zoomInCommand = null;
		this.zoomOutCommand = null;
		this.store = null;
		this.selectedPromotion = null;
		this.mapService = null;
		this.messageAlert = null;
		this.noPhoneAlert = null;
		this.timedAlert = null;
		this.viewCommand = null;
		this.promotionCanvas = null;
		this.saveCommand = null;
		this.fullPromotionCanvas = null;
		this.fullScreenCommand = null;
		this.promotionImage = null;
		this.savedList = null;
		this.savedPromotions = null;
		this.deleteCommand = null;
		this.starImageItem = null;
		this.newListingAlert = null;
		this.aboutCommand = null;
		this.aboutAlert = null; 
		this.deleteAlert = null; 
		this.categoryList = null;
	}
	
	/**
	 * Copies the screen size from the app once, here; map requests later use these saved values as
	 * the image width and height.
	 */
	public PromotionBrowser(ListingStore store, WizardController app, String accountId, ConciergeClient mapService)	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.store = store;
		this.app = app;
		this.accountId = accountId;
		this.mapService = mapService;
		
		this.screenWidth = this.app.screenWidth;
		this.screenHeight = this.app.screenHeight;
	}

	/**
	 * Each branch tests the displayable first and the command second. Most branches return after
	 * switching screens; commands that do not match any case fall through and leave the current
	 * screen unchanged.
	 */
	public final void commandAction(Command c, Displayable d)	{
		if (d == this.tipsForm) {
			if (c == this.backCommand) {
				this.app.getDisplay2().setCurrent(this.promotionMenu);
				return;
			}
		}
		else if (d == this.promotionMenu) {
			if (c == List.SELECT_COMMAND) {		
				// Saved promotions: the list is rebuilt from the store each time, and an empty
				// result shows a message alert instead of an empty list.
				if (this.promotionMenu.getSelectedIndex() == 0) {		
					this.loadSavedList();
					if (this.savedList.size() == 0) {
						this.app.getDisplay2().setCurrent(buildMessageAlert("No saved promotions"));
					} else { 
						this.app.getDisplay2().setCurrent(this.savedList);
					}	
					return;
				} else if (this.promotionMenu.getSelectedIndex() == 1) {
					// All promotions: categories with at least one listing; an empty list becomes
					// a message alert.
					this.loadCategories(this.accountId);
					if (this.categoryList.size() == 0) {
						this.app.getDisplay2().setCurrent(buildMessageAlert("No merchant's promotion available"));
					} else {
						this.app.getDisplay2().setCurrent(this.categoryList);
					}
					return;
				} else if (this.promotionMenu.getSelectedIndex() == 2) {		
					this.app.getDisplay2().setCurrent(getTipsForm()); //display tips
					return;
				}
			} else if (c == this.backCommand) {
				// Leaving the promotions menu ends the "all promotions" mode, so a later merchant
				// Back from a region goes to mainMenu.
				this.browsingAll = false;
				this.app.getDisplay2().setCurrent(this.mainMenu);
				return;
			}
		} else if (d == this.mainMenu) {
			if (c == List.SELECT_COMMAND) {				
				// Update listings: the check runs on a worker thread while the indeterminate alert
				// is shown, with mainMenu as the screen to return to when the alert is dismissed.
				if (this.mainMenu.getSelectedIndex() == 0) {
					try {
						this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Connecting..."), this.mainMenu);
						// Set before the worker starts, as every background action in this class
						// does; the app reads this field.
						this.app.pendingAction = 122;
						(new Thread() {
							public final void run() {
								try {
									showUpdateResult();
								}
								catch (Exception e)
								{
									// A failure caused by the user's cancel gets a short
									// "Cancelled" alert and resets the flag, so the next action
									// does not see a stale cancel.
									if (app.cancelRequested == 1) {
										app.cancelRequested = 0;
										app.getDisplay2().setCurrent(buildTimedAlert("Cancelled 1", null, 2000), mainMenu);
									} else { 
										app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), mainMenu);
									}
								}
							}
						}).start();
					} catch (Exception e)
						{
							this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.mainMenu);					
						}
					return;
				} else if (this.mainMenu.getSelectedIndex() == 1) {
					this.browsingAll = true;
					this.app.getDisplay2().setCurrent(getPromotionsMenu(this.accountId));
					return;
				} else {
					// Any row from 2 on is a region. For example "Central (12)" becomes regionName
					// "Central", and browseMode 0 tells the store queries that browsing started
					// from a region.
					browseMode = 0;
					String region = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
					this.regionName = region.substring(0, region.indexOf(" ("));
					this.loadMerchantCounts(this.accountId, this.regionName);
					if (this.merchantList.size() == 0) {
						this.app.getDisplay2().setCurrent(buildMessageAlert("No merchant available in " + this.regionName));
					} else {
						this.app.getDisplay2().setCurrent(this.merchantList);
					}
					return;
				}
			} else if (c == this.backCommand) { 
				// Leaving the whole area: app screens are reset, then this object's state is
				// cleared, and only then is the app's menu canvas shown.
				this.app.resetScreens();
				this.resetState();				
				this.app.getDisplay2().setCurrent(this.app.getMenuCanvas());
				return;
			}else if (c == this.aboutCommand) {
				this.app.getDisplay2().setCurrent(buildAboutAlert());
				return;
			}
		} else if (d == this.categoryList)	{
			if (c == List.SELECT_COMMAND)
			{
				// browseMode 1 marks browsing by category; loadMerchants and the later listing
				// lookups pass it on to the store.
				browseMode = 1;	
				String merchant = this.categoryList.getString(this.categoryList.getSelectedIndex());
				this.regionName = merchant.substring(0, merchant.indexOf(" ("));

				this.loadMerchants(this.accountId, this.regionName);
				if (this.merchantList.size() == 0)
				{
					this.app.getDisplay2().setCurrent(buildMessageAlert("No merchant available in " + this.regionName));
				} else {
					this.app.getDisplay2().setCurrent(this.merchantList);
				}
				return;
			}
			else if (c == this.backCommand)	{
				// The category list is dropped on Back so the next visit rebuilds it, and the
				// saved count on the promotions menu is refreshed because a save or delete may
				// have changed it.
				this.categoryList = null;
				try {
					this.promotionMenu.set(0, "Saved promotions (" + this.store.countCouponListings(this.accountId) + ")", null);
					this.app.getDisplay2().setCurrent(this.promotionMenu);
					return;
				} catch(Exception e) {
					this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.mainMenu);
				}
	
			}
		} else if (d == this.updateAlert) {
				// Yes on the size prompt starts the actual download; No drops the merchant list
				// and returns to the main menu.
				if (c == this.yesCommand) {
					this.updateListingsAsync();
				} else if (c == this.noCommand) {
					this.merchantList = null;
					this.app.getDisplay2().setCurrent(this.mainMenu);
					return;
				}
		} else if (d == this.deleteAlert) {
			if (c == this.yesCommand) {
				// The listing is taken from savedPromotions by the row still selected in
				// savedList, which the worker then deletes.
				this.selectedPromotion = (MerchantListing) this.savedPromotions.elementAt(this.savedList.getSelectedIndex());
				this.deletePromotionAsync();
				return;
			}
			this.app.getDisplay2().setCurrent(this.savedList);
			return;
		} else if (d == this.newListingAlert)
		{
			// Yes on the new-listing prompt runs the same update check as the "Update listings"
			// row, then records the answer in the user state.
			if (c == this.yesCommand)
			{
				this.app.getDisplay2().setCurrent(this.mainMenu);
				try {
					this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Connecting..."), this.mainMenu);
					this.app.pendingAction = 122;
					(new Thread() {
						public final void run() {
							try {
								showUpdateResult();
							}
							catch (Exception e)
							{
								if (app.cancelRequested == 1) {
									app.cancelRequested=0;
									app.getDisplay2().setCurrent(buildTimedAlert("Cancelled 2", null, 2000), mainMenu);
								} else { 
									app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), mainMenu);
								}
								
							}
						}
						}).start();
					
					// On the update day (day 10 of the month) the acceptance is stored, so
					// checkForUpdate stops raising the prompt on its own; needsUpdate is cleared
					// either way and the state is persisted.
					if (isUpdateDay())
					{
						this.app.userState.updateAccepted=1;
					}
					this.app.userState.needsUpdate=0;
					this.app.saveUserState();
				}
				catch(Exception e) {
					this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.mainMenu);
				}
			}
			else if (c == this.noCommand )
			{
				this.merchantList = null;
				this.app.getDisplay2().setCurrent(this.mainMenu);
			}
			
		} else if (d == this.merchantList)	{
			if (c == List.SELECT_COMMAND) {
				// Strips the " (count)" suffix. The same merchantName and regionName, with
				// browseMode, pick the listings in loadPromotions.
				String merchantName = this.merchantList.getString(this.merchantList.getSelectedIndex());
				this.merchantName = merchantName.substring(0, merchantName.indexOf(" ("));
				this.loadPromotions(this.accountId, this.regionName, this.merchantName);
                // An empty offer list is reported with a message alert rather than shown.
                if (this.offerList.size() == 0) {
                	this.app.getDisplay2().setCurrent(buildMessageAlert("No merchant available in " + this.merchantName));                	
                }else {	
                	this.app.getDisplay2().setCurrent(offerList); 
				}
				return;
			}

			else if (c == this.backCommand)
			{
				this.merchantList = null;
				try {
					// Both browseMode values lead to the same targets: categoryList while browsing
					// all promotions, mainMenu otherwise. The error screen is the only part that
					// depends on browseMode.
					if (browseMode == 0) {
							if (this.browsingAll) { 
									this.promotionMenu.set(0, "Saved promotions (" + this.store.countCouponListings(this.accountId) + ")", null);
									this.app.getDisplay2().setCurrent(this.categoryList);	
							} else {
									this.app.getDisplay2().setCurrent(mainMenu);
							}
					} else { 
							if (this.browsingAll) { 
									this.promotionMenu.set(0, "Saved promotions (" + this.store.countCouponListings(this.accountId) + ")", null);
									this.app.getDisplay2().setCurrent(this.categoryList);	
					
							} else {
									this.app.getDisplay2().setCurrent(mainMenu);				
							}
					}
				} catch(Exception e) {
					if (browseMode == 0) {
						this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.mainMenu);
					} else { 
						this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.categoryList);
					}
				}
			return;
			}

		} else if (d == this.offerList) {
			if (c == List.SELECT_COMMAND) {
				try
				{
					// Row index maps straight into currentPromotions, since loadPromotions
					// appended rows in that vector's order.
					this.selectedPromotionId = ((MerchantListing) this.currentPromotions.elementAt(this.offerList.getSelectedIndex())).id;
					this.app.getDisplay2().setCurrent(buildDetailForm(this.accountId, this.regionName, this.merchantName, this.selectedPromotionId));
					// Moves focus to the first item so the form opens at its top: the star image
					// for an active listing, otherwise the spacer that buildDetailForm placed
					// first.
					if (this.selectedPromotion!=null) {
						if (this.selectedPromotion.active.equals("1")) {
							this.app.getDisplay2().setCurrentItem(this.starImageItem);
						}else {
							this.app.getDisplay2().setCurrentItem(spacer);
						}
					}
					return;
				} catch(Exception e) {
					this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
				}
			} else if (c == this.backCommand) {
				this.offerList = null;
				this.app.getDisplay2().setCurrent(this.merchantList);
				return;		
			}
		} else if (d == this.detailForm)
		{
			if (c == this.backCommand) {
				// The detail form is dropped so the next selection builds it again with the new
				// listing's commands.
				this.detailForm = null;
				this.app.getDisplay2().setCurrent(this.offerList);
				return;
			}	else if (c == this.callCommand)	{
				try	{
					// An empty phone string gets an alert; otherwise a tel: URL is handed to the
					// app, and a ConnectionNotFoundException from that call is shown as a message.
					if (this.selectedPromotion.phone.equals(""))
					{
						this.app.getDisplay2().setCurrent(buildNoPhoneAlert());
					} else {
						try {
							this.app.openUrl("tel:" + this.selectedPromotion.phone);
						} catch (ConnectionNotFoundException cnfe){
							this.app.getDisplay2().setCurrent(buildMessageAlert(cnfe.getMessage()));
						}
					}
					return;
				} catch(Exception e) {
					this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
				}
			} else if (c == onlineMapCommand) {
				// The map always opens at zoom 1; mode 1 makes showMapScreen return to the detail
				// form on failure.
				this.zoomLevel = 1;
				this.showMapScreen(1, 2);
				return;
			} else if (c == this.viewCommand)	{
				try {
					// Records that the image comes from the detail form; mode 1 lets
					// loadPromotionImage choose between "Opening..." and "Connecting..." based on
					// whether the coupon is already present.
					this.viewingSaved = 0;
					this.loadPromotionImage(this.selectedPromotion, 1);
					return;
				} catch(Exception e) {
					this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
				}
			}
		} else if (d == this.mapScreen) {
			if (c == this.backCommand) {
				this.app.getDisplay2().setCurrent(this.detailForm);
				return;
			} else if (c == zoomInCommand) {
				// Zooming in lowers the level. Mode 2 with direction 0 tells showMapScreen to add
				// 1 back if the fetch fails; Zoom out uses direction 1 and subtracts it back.
				this.zoomLevel -= 1;
				this.showMapScreen(2, 0);
			} else if (c == zoomOutCommand) {
				this.zoomLevel += 1;
				this.showMapScreen(2, 1);
			}
		} else if (d == this.promotionCanvas)	{
			if (c == this.backCommand) {
				this.promotionCanvas = null;
				
				// A coupon that was only downloaded for viewing (saveState 0) is cleared on Back,
				// so the listing is not treated as holding a coupon the next time it is opened.
				if (this.viewingSaved == 0)	{
					try	{
						if (this.saveState == 0) {
							this.selectedPromotion.coupon = "";
						}
					}
					catch(Exception e)
					{
						this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
					}
					this.app.getDisplay2().setCurrent(this.detailForm);
				} else {
					this.app.getDisplay2().setCurrent(this.savedList);
				}
				return;
			} else if (c == this.saveCommand) {
				// saveState is set before the worker starts, so a Back pressed during or after the
				// save keeps the coupon text.
				this.saveState = 1;
				this.savePromotionAsync();
			} else if (c == this.fullScreenCommand) {
				this.app.getDisplay2().setCurrent(createFullPromotionCanvas());
				return;
			}
		} else if (d == this.savedList)	{
			if (c == this.backCommand) {
				try	{
					this.promotionMenu.set(0, "Saved promotions (" + this.store.countCouponListings(this.accountId) + ")", null);
					this.app.getDisplay2().setCurrent(this.promotionMenu);
					return;
				} catch(Exception e) {
					this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.mainMenu);
				}
			} else if (c == List.SELECT_COMMAND) {
					// Opening from the saved list: viewingSaved 1 and mode 2 make
					// loadPromotionImage treat the coupon as stored and show the full-screen
					// canvas.
					this.selectedPromotion = (MerchantListing) this.savedPromotions.elementAt(this.savedList.getSelectedIndex());
					// load and display promotion
					viewingSaved = 1;
					loadPromotionImage(selectedPromotion, 2);			
			} else if (c == this.deleteCommand) {
				// The delete prompt's Yes and No are handled in the deleteAlert branch; savedList
				// is the screen shown after the alert.
				this.app.getDisplay2().setCurrent(buildDeleteAlert(), this.savedList);
			}
		} else if (d == this.timedAlert) {
			// Reached only from the "Promotion deleted" alert, the one timed alert built with a
			// back option.
			if (c == this.backCommand) {
			// After a delete, an empty saved set returns to the promotions menu with a fresh
			// count. Otherwise the selected row is removed from savedList without rebuilding it,
			// while refreshSavedPromotions has already reloaded the vector.
			int resultCount = this.refreshSavedPromotions();
			if (resultCount==0) {
				try	{
					this.promotionMenu.set(0, "Saved promotions (" + this.store.countCouponListings(this.accountId) + ")", null);
					this.app.getDisplay2().setCurrent(this.promotionMenu);
				} catch(Exception e) {
					this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.mainMenu);
				}	
			}else{
				this.savedList.delete(this.savedList.getSelectedIndex());	
				this.app.getDisplay2().setCurrent(this.savedList);
			}
			}
		}else if (d == this.aboutAlert) {
			if (c == this.backCommand) {
				this.app.getDisplay2().setCurrent(this.mainMenu);
			}
		}	
	}

	/**
	 * Built once and cached; buildDetailForm nulls the field before each build so every form gets
	 * a new spacer.
	 */
	private Spacer createSpacer()	{
		if (this.spacer == null) {
			this.spacer = new Spacer(1000, 10);
		}
		return this.spacer;
	}

	/**
	 * Each getter below makes its Command on first use and returns the same instance afterwards;
	 * commandAction compares commands by reference, so a new instance would never match.
	 */
	private Command getBackCommand() {
		if (this.backCommand == null) {
			this.backCommand = new Command("Back", Command.BACK, 1);
		}
		return this.backCommand;
	}

	private Command getCallCommand() {
		if (this.callCommand == null) {
			this.callCommand = new Command("Call", Command.SCREEN, 1);
		}
		return this.callCommand;
	}

	private Command getOnlineMapCommand()	{
		if (this.onlineMapCommand == null) {
			this.onlineMapCommand = new Command("Online map", Command.SCREEN, 3);
		}
		return this.onlineMapCommand;
	}

	private Command getZoomInCommand() {
		if (this.zoomInCommand == null) {
			this.zoomInCommand = new Command("Zoom in", Command.SCREEN, 2);
		}
		return this.zoomInCommand;
	}

	private Command getZoomOutCommand() {
		if (this.zoomOutCommand == null) {
			this.zoomOutCommand = new Command("Zoom out", Command.SCREEN, 3);
		}
		return this.zoomOutCommand;
	}
	
	private Command getYesCommand() {
		if (this.yesCommand == null) {
			this.yesCommand = new Command("Yes", Command.OK, 1);
		}
		return this.yesCommand;
	}
	
	private Command getNoCommand() {
		if (this.noCommand == null) {
			this.noCommand = new Command("No", Command.CANCEL, 1);
		}
		return this.noCommand;
	}
	
	private Command getDeleteCommand() {
		if (this.deleteCommand == null) {
			this.deleteCommand = new Command("Delete", Command.SCREEN, 2);
		}
		return this.deleteCommand;
	}
	
	private Command getAboutCommand() {
		if (this.aboutCommand == null) {
			this.aboutCommand = new Command("About", Command.SCREEN, 1);
		}
		return this.aboutCommand;
	}

	private Command getViewCommand() {
		if (this.viewCommand == null) {
			this.viewCommand = new Command("View promotion", Command.SCREEN, 2);
		}
		return this.viewCommand;
	}

	private Command getSaveCommand() {
		if (this.saveCommand == null) {
			this.saveCommand = new Command("Save promotion", Command.SCREEN, 2);
		}
		return this.saveCommand;
	}

	private Command getFullScreenCommand() {		
		if (this.fullScreenCommand == null) {
			this.fullScreenCommand = new Command("Full screen", Command.SCREEN, 1);
		}
		return this.fullScreenCommand;
	}
	
	/**
	 * Blocking call, run from worker threads: asks the store whether an update exists and shows
	 * either the "No Update Available" alert or the Yes/No size prompt, each over mainMenu.
	 */
	public final void showUpdateResult() throws Exception {
		this.latestVersion = this.store.checkForUpdate();
		if (this.latestVersion.equals("0")) {
			this.app.getDisplay2().setCurrent(this.buildNoUpdateAlert(), this.mainMenu);
		} else {
			this.app.getDisplay2().setCurrent(this.buildUpdateAlert(), this.mainMenu);
		}
	}

	private Alert buildAboutAlert()	{
		try {
			// Nulling first makes the null test always pass, so a new alert is built on every
			// call. It reads its text from the store's stored listing info and waits for Back
			// instead of timing out.
			this.aboutAlert = null;
			if (this.aboutAlert == null) {			
				String aboutText = this.store.getStoredListingInfo((byte)2);
				this.aboutAlert = new Alert(null, aboutText, null, AlertType.INFO);
				
			}
			this.aboutAlert.setTimeout(Alert.FOREVER);
			this.aboutAlert.addCommand(this.getBackCommand());
			this.aboutAlert.setCommandListener(this);
		} catch (Exception e) {
			this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
		}
		return this.aboutAlert;
	}

	
	
	private Alert buildUpdateAlert() throws Exception {
		// A new prompt is built on each call so its text carries the latest latestVersion, for
		// example "Update size is 85KB. Update now?".
		this.updateAlert = null;
		if (this.updateAlert == null) {
			this.updateAlert = new Alert(null, "Update size is " + this.latestVersion + "KB. Update now?", null, AlertType.INFO);
			this.updateAlert.addCommand(this.getYesCommand());
			this.updateAlert.addCommand(this.getNoCommand());
			this.updateAlert.setCommandListener(this);
		}
		return this.updateAlert;
	}
	
	private Alert buildNewListingAlert() throws Exception {
		this.newListingAlert = null;
		if (this.newListingAlert == null) {
			this.newListingAlert = new Alert(null, "New merchant listing is available. Update now?", null, AlertType.INFO);
			this.newListingAlert.addCommand(this.getYesCommand());
			this.newListingAlert.addCommand(this.getNoCommand());
			this.newListingAlert.setCommandListener(this);
		}
		return this.newListingAlert;
	}
	
	private Alert buildDeleteAlert() {
		this.deleteAlert = null;
		if (this.deleteAlert == null) {
			this.deleteAlert = new Alert(null, "Delete promotion?", null, AlertType.INFO);
			this.deleteAlert.addCommand(this.getYesCommand());
			this.deleteAlert.addCommand(this.getNoCommand());
			this.deleteAlert.setCommandListener(this);
		}
		return this.deleteAlert;
	}
	
	/**
	 * True only when the day of the month is 10; the year and month are read but do not affect the
	 * result.
	 */
	private static boolean isUpdateDay() {
		boolean result = false;
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int mth = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		if (day==10) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Called from outside this class. A pending needsUpdate always brings back the new-listing
	 * prompt. On day 10 the prompt is raised, and needsUpdate is set, only if no update has been
	 * accepted yet. The user state is saved in every case.
	 */
	public final void checkForUpdate() {
		try {
			System.out.println("needs update? "+this.app.userState.needsUpdate );
			if (this.app.userState.needsUpdate==1) {
				this.app.getDisplay2().setCurrent(this.buildNewListingAlert(), this.mainMenu);
			}else if (isUpdateDay() && (this.app.userState.updateAccepted==0)) {
				this.app.userState.needsUpdate = 1;
				this.app.getDisplay2().setCurrent(this.buildNewListingAlert(), this.mainMenu);
			}
			this.app.saveUserState();
		} catch (Exception e) {
			this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
		}
	}
	
	
	private Alert buildNoUpdateAlert() throws Exception {
		this.noUpdateAlert = null;
		if (this.noUpdateAlert == null) {
			this.noUpdateAlert = new Alert(null, "No Update Available", null, AlertType.INFO);
		}
		return this.noUpdateAlert;
	}
	
	/**
	 * A null message, or one equal to "information" ignoring case, is replaced with the generic
	 * connection message. Only a non-null backOption adds Back and routes it to commandAction;
	 * without one the alert simply closes after its timeout.
	 */
	public final Alert buildTimedAlert(String alertMsg, String backOption, int duration) {
		try {
			this.timedAlert = null;
			if (this.timedAlert == null) {
				if (alertMsg == null || alertMsg.equalsIgnoreCase("information"))	{
					alertMsg = "Unable to connect, please try again";
				}		
				
				this.timedAlert = new Alert(null, alertMsg, null, AlertType.INFO);
				this.timedAlert.setTimeout(duration);
			
				if (backOption != null) {
					this.timedAlert.addCommand(this.getBackCommand());
					this.timedAlert.setCommandListener(this);
				}
			}	
		} catch (Exception e) {
			this.timedAlert.setString("Error alert");
		}
		return this.timedAlert;
	}

	/**
	 * Same message substitution as buildTimedAlert, but the alert stays until the user dismisses
	 * it.
	 */
	private Alert buildMessageAlert(String alertMsg) {
		this.messageAlert = null;
		if (this.messageAlert == null) {
			if (alertMsg == null || alertMsg.equalsIgnoreCase("information"))	{
				alertMsg = "Unable to connect, please try again";
			}
			this.messageAlert = new Alert(null, alertMsg, null, AlertType.INFO);
			this.messageAlert.setTimeout(Alert.FOREVER);	
		}
		return this.messageAlert;
	}

	private Alert buildNoPhoneAlert() {
		this.noPhoneAlert = null;
		if (this.noPhoneAlert == null) {
			this.noPhoneAlert = new Alert(null, "Phone number not available", null, AlertType.INFO);
			this.noPhoneAlert.setTimeout(Alert.FOREVER);	
		}
		return this.noPhoneAlert;
	}

	/**
	 * The form is created once and cleared on each call. Items and commands are then rebuilt from
	 * the listing the store returns for these keys and browseMode, so a reused form never keeps
	 * the previous listing's fields.
	 */
	private Form buildDetailForm(String accountId, String category, String merchant, String id) {
		if (this.detailForm == null) {
			this.detailForm = new Form(this.accountId);
			this.detailForm.setCommandListener(this);
			this.detailForm.addCommand(this.getBackCommand());
		} 
		this.detailForm.deleteAll();
		spacer = null;
		try {

			// A null result leaves the form empty except for Back; no selection-dependent commands
			// are changed.
			this.selectedPromotion = this.store.findListing(accountId, category, merchant, id,browseMode);
			
			int listingExists =0;
			
			if (this.selectedPromotion!=null) {
				// Only an active listing ("1") gets the star image at the top and the View
				// promotion command; addCommand has no effect if the command is already present.
				if (this.selectedPromotion.active.equals("1")) {
					Image image1 = this.loadImage("/promotion.png");
					this.starImageItem = new ImageItem(null, image1, Item.LAYOUT_CENTER, null, Item.PLAIN);
					this.detailForm.append(this.starImageItem);
					
					this.detailForm.addCommand(this.getViewCommand());
				}	else { 
					if (this.starImageItem!=null) {
						this.starImageItem = null;					
					}
					
					this.detailForm.removeCommand(this.getViewCommand());
				}
				
				// This first spacer is the field that commandAction focuses when there is no star
				// image.
				this.detailForm.append(this.createSpacer());
				
				// Each non-empty text field becomes a labelled small-font StringItem on its own
				// line, followed by a 10-pixel spacer; empty fields are left out.
				if (!this.selectedPromotion.name.equals(null) && !this.selectedPromotion.name.equals("")) {
					StringItem item;
					item = new StringItem("Name: ", this.selectedPromotion.name);			
					item.setFont(smallFont);
					item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);			
					this.detailForm.append(item);
					Spacer spacer = new Spacer(1000, 10);
					this.detailForm.append(spacer);
				}
						
				
				if (!this.selectedPromotion.description.equals(null) && !this.selectedPromotion.description.equals("")) {
					StringItem item;
					item = new StringItem("Description: ", this.selectedPromotion.description);			
					item.setFont(smallFont);
					item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);			
					this.detailForm.append(item);
					Spacer spacer = new Spacer(1000, 10);
					this.detailForm.append(spacer);
				}
				
				if (!this.selectedPromotion.address.equals(null) && !this.selectedPromotion.address.equals("")) {
					StringItem item;
					item = new StringItem("Address: ", this.selectedPromotion.address);
					item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);			
					item.setFont(smallFont);
					this.detailForm.append(item);
					Spacer spacer = new Spacer(1000, 10);
					this.detailForm.append(spacer);
				}
				
				if (!this.selectedPromotion.hours.equals(null) && !this.selectedPromotion.hours.equals("")) {
					StringItem item;
					item = new StringItem("Operating hours: ", this.selectedPromotion.hours);
					item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);						
					item.setFont(smallFont);
					this.detailForm.append(item);
					Spacer spacer = new Spacer(1000, 10);
					this.detailForm.append(spacer);
				}
				
				// Call is offered only when a phone number is shown, so callCommand can assume a
				// listing with a phone.
				if (!this.selectedPromotion.phone.equals(null) && !this.selectedPromotion.phone.equals("")) {
					StringItem item;
					item = new StringItem("Phone number: ", this.selectedPromotion.phone);
					item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);							
					item.setFont(smallFont);
					this.detailForm.append(item);
					Spacer spacer = new Spacer(1000, 10);
					this.detailForm.append(spacer);
					this.detailForm.addCommand(this.getCallCommand());
				} else {
					this.detailForm.removeCommand(this.getCallCommand());
				}
				
				// A map needs either a location text, used for a keyword search, or a longitude,
				// used with the latitude; with neither, the map command is removed.
				if (!this.selectedPromotion.location.equals(null) && !this.selectedPromotion.location.equals("")) {
					this.detailForm.addCommand(this.getOnlineMapCommand());
				} else {
					if (!this.selectedPromotion.longitude.equals(null) && !this.selectedPromotion.longitude.equals("")) {
						this.detailForm.addCommand(this.getOnlineMapCommand());
					}else { 
						this.detailForm.removeCommand(this.getOnlineMapCommand());
					}
				}
				
				if (!this.selectedPromotion.fax.equals(null) && !this.selectedPromotion.fax.equals("")) {
					StringItem item;
					item = new StringItem("Fax no: ", this.selectedPromotion.fax);
					item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);							
					item.setFont(smallFont);
					this.detailForm.append(item);
					Spacer spacer = new Spacer(1000, 10);
					this.detailForm.append(spacer);
				} 
				
				if (!this.selectedPromotion.url.equals(null) && !this.selectedPromotion.url.equals("")) {
					StringItem item;
					item = new StringItem("Website: ", this.selectedPromotion.url);
					item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);								
					item.setFont(smallFont);
					this.detailForm.append(item);
					Spacer spacer = new Spacer(1000, 10);
					this.detailForm.append(spacer);
				} 

				if (!this.selectedPromotion.email.equals(null) && !this.selectedPromotion.email.equals("")) {
					StringItem item;
					item = new StringItem("Email: ", this.selectedPromotion.email);
					item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);								
					item.setFont(smallFont);
					this.detailForm.append(item);
					Spacer spacer = new Spacer(1000, 10);
					this.detailForm.append(spacer);
				} 	
			}	
		}	catch(Exception e)	{
			this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
		}
		return this.detailForm;
	}

	/**
	 * Rebuilds the main menu in place and keeps the previous selection by position. Regions whose
	 * count is zero are left out. An exception outside the inner loop is swallowed and the current
	 * field is returned, which is null if the list was never created.
	 */
	public final List buildRegionMenu(String accountId) throws Exception	{
		try {
			Vector regions = new Vector();
			regions = this.store.getCategories(accountId);
			if (this.mainMenu == null) {
				this.mainMenu = new List(this.accountId, Choice.IMPLICIT, new String[0], new Image[0]);
				this.mainMenu.setCommandListener(this);
				this.mainMenu.addCommand(this.getBackCommand());
				this.mainMenu.addCommand(this.getAboutCommand());				
			} 	
			// Read before deleteAll, because clearing the list would reset the selection.
			int selectedIndex = this.mainMenu.getSelectedIndex();
			this.mainMenu.deleteAll();
			this.mainMenu.append("Update listings", null);
			this.mainMenu.append("View promotions", null);
			try {
				for (int i = 0; i < regions.size(); i++) {
					String region = (String)regions.elementAt(i);
					int resultCount = store.countByName(region);
					if (resultCount > 0) {
						this.mainMenu.append(region + " (" + (resultCount) + ")", null);
					}
				
				}
			} catch (Exception e) {
				this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
			}
			if (selectedIndex != -1) {
				this.mainMenu.setSelectedIndex(selectedIndex, true);
			} else if (regions.size() > 0) {
				this.mainMenu.setSelectedIndex(0, true);
			} 
		} catch (Exception e) {}
		return this.mainMenu;
	}

	/**
	 * Fills categoryList with store categories that have at least one listing, as "category (n)".
	 * A store error leaves the rows added so far and shows a message alert.
	 */
	private void loadCategories(String accountId)	{
		Vector categories = new Vector();
		if (this.categoryList == null) {
			this.categoryList = new List(this.accountId, Choice.IMPLICIT, new String[0], new Image[0]);
			this.categoryList.setCommandListener(this);
			this.categoryList.addCommand(this.getBackCommand());
		}
		int selectedIndex = this.categoryList.getSelectedIndex();
		this.categoryList.deleteAll();

		try {
			categories = this.store.getFilteredCategories(accountId);
			for (int i = 0; i < categories.size(); i++)
			{
				String category = (String) categories.elementAt(i);
				int resultCount = this.store.countByCategory(category); 
				if (resultCount > 0) {
					this.categoryList.append(category + " (" + (resultCount) + ")", null);
				}
			}
		} catch (Exception e) {
			this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
		}
		if (selectedIndex != -1)
		{
			this.categoryList.setSelectedIndex(selectedIndex, true);
		} else if (categories.size() > 0) {
			this.categoryList.setSelectedIndex(0, true);
		}
	}


	/**
	 * Category path (browseMode 1): merchants for the category, each counted by merchant name and
	 * category; merchants with zero listings are skipped.
	 */
	private void loadMerchants(String accountId, String category)	{
		if (this.merchantList == null) {
			this.merchantList = new List(this.accountId, Choice.IMPLICIT, new String[0], new Image[0]);
			this.merchantList.setCommandListener(this);
			this.merchantList.addCommand(this.getBackCommand());
		}

		int selectedIndex = this.merchantList.getSelectedIndex();
		this.merchantList.deleteAll();
		Vector distinctNames = new Vector();
		try {
			distinctNames = this.store.getDistinctNames(accountId, category, browseMode);
			for (int i = 0; i < distinctNames.size(); i++) {
				String merchant = (String) distinctNames.elementAt(i);
				int resultCount = this.store.countByNameAndCategory (merchant, category);
				if (resultCount > 0) {
					this.merchantList.append(merchant + " (" + (resultCount) + ")", null);
				}	
			}
		} catch (Exception e) {
			this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
		}
		if (selectedIndex != -1) {
			this.merchantList.setSelectedIndex(selectedIndex, true);
		} else if (distinctNames.size() > 0) {
			this.merchantList.setSelectedIndex(0, true);
		}    
	}


	/**
	 * Region path (browseMode 0): fills the same merchantList, but counts each name with
	 * countMatchingListings using the account and region.
	 */
	private void loadMerchantCounts(String accountId, String region) {
		if (this.merchantList == null)	{
			this.merchantList = new List(this.accountId, Choice.IMPLICIT, new String[0], new Image[0]);
			this.merchantList.setCommandListener(this);
			this.merchantList.addCommand(this.getBackCommand());
		}

		int selectedIndex = this.merchantList.getSelectedIndex();
		this.merchantList.deleteAll();
		Vector names = new Vector();

		try {
			names = this.store.getDistinctNames(accountId, region, browseMode);
			for (int i = 0; i < names.size(); i++) {
				String name = (String) names.elementAt(i);
				int resultCount = this.store.countMatchingListings(name, accountId, region);
				if (resultCount > 0) {
					this.merchantList.append(name + " (" + resultCount + ")", null);
				}				
			}
		} catch (Exception e) {
			this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
		}
		if (selectedIndex != -1) {
			this.merchantList.setSelectedIndex(selectedIndex, true);
		} else if (names.size() > 0) {
			this.merchantList.setSelectedIndex(0, true);
		}    
	}
	
	/**
	 * Returns null if the resource cannot be loaded; List.append and the ImageItem constructor
	 * accept a null image.
	 */
	private static Image loadImage(String resource)	{
		try	{
			return Image.createImage(resource);
		} catch(Exception e) {
			e.printStackTrace();
	
		}
		return null;
	}	

	/**
	 * Lists of zero or one element are returned unchanged; longer ones are replaced by the ranked
	 * copy.
	 */
	private Vector sortPromotions(Vector promotions) throws Exception {
		if (promotions.size()>1) {
			promotions = rankPromotions(promotions);
		}
		return promotions;
	}
	
	
	//groups promotions by tier (0-3), then orders each tier by rank, score and listing id
	private static Vector rankPromotions(Vector promotions) {
		// Within a tier, insertion keeps ascending bookDate, then descending fee, then ascending
		// numeric id. The tiers are then joined in order 0, 1, 2, 3.
		int promotionsCount = promotions.size();
		Vector[] temp = new Vector[4];
		temp[0] = new Vector();
		temp[1] = new Vector();
		temp[2] = new Vector();
		temp[3] = new Vector();
	
		for (int i = 0; i < promotionsCount; i++) {
			MerchantListing promotion = (MerchantListing) promotions.elementAt(i);
			int tier;
			try {
				// A tier that is not a number goes to tier 0.
				tier = Integer.parseInt(promotion.tier);
			} catch (Exception e) {
				tier = 0;
			}
			
			if (temp[tier].isEmpty()) {
				temp[tier].addElement(promotion);	
			} else {
				boolean ranked = false;
				for (int k = 0; k < temp[tier].size(); k++) {
					MerchantListing promotion1 = (MerchantListing) temp[tier].elementAt(k);
					// Example: tier holds A(bookDate 3) and C(bookDate 7) and B has bookDate 5. At
					// k=0, 5<3 fails; at k=1, 5<7 holds, so the tier becomes A, B, C. With equal
					// bookDates, a fee of 20 goes before a fee of 10.
					if (promotion.bookDate < promotion1.bookDate) {
						temp[tier].insertElementAt(promotion, k);
						ranked = true;
						break;
					} else if (promotion.bookDate==promotion1.bookDate) {
						if (promotion.fee > promotion1.fee) {
							temp[tier].insertElementAt(promotion, k);
							ranked = true;
							break;
						} else if (promotion.fee == promotion1.fee) {
							try {
								// Ids that are equal, or that fail to parse, do not insert here;
								// the scan moves on and may end by appending the listing at the
								// tail.
								if (Integer.parseInt(promotion.id) < Integer.parseInt(promotion1.id)) {
									temp[tier].insertElementAt(promotion, k);
									ranked = true;
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} 
				} 
				if (!ranked) {
					temp[tier].addElement(promotion);
				}
			}
		}
		Vector results = new Vector();
		for (int j = 0; j < temp.length; j++) {     
			if (!temp[j].isEmpty()) {
				for (int k = 0; k < temp[j].size(); k++) {
					results.addElement(temp[j].elementAt(k));
				}
			}
		}
		return results;
	}

	/**
	 * Refills offerList for the chosen merchant and rebuilds currentPromotions from the store
	 * after ranking, so row order and vector order are the same.
	 */
	private void loadPromotions(String accountId, String category, String merchant) {
		if (this.offerList == null) {
			this.offerList = new List(this.accountId, Choice.IMPLICIT, new String[0], new Image[0]);
			this.offerList.setCommandListener(this);
			this.offerList.addCommand(this.getBackCommand());		
			this.offerList.setFitPolicy(Choice.TEXT_WRAP_ON);
		} 		
		int selectedIndex = this.offerList.getSelectedIndex();
		this.offerList.deleteAll();	
		this.currentPromotions = new Vector();

		try {
			this.currentPromotions = this.store.getListingsFor(accountId, category, merchant, browseMode);
			this.currentPromotions = this.sortPromotions(this.currentPromotions);

			for (int i = 0; i < this.currentPromotions.size(); i++) {
				MerchantListing l = (MerchantListing) this.currentPromotions.elementAt(i);
				// Active listings get a star icon only under these two account ids, each with its
				// own image; all other rows have no icon.
				if (l.active.equals("1") && accountId.equals("Wine & Dine")) {
					Image image = this.loadImage("/star2.png");
				 	this.offerList.append(l.name, image);
				} else if (l.active.equals("1") && accountId.equals("Shopping")) {
				 	Image image = this.loadImage("/star1.png");
				 	this.offerList.append(l.name, image);	
				} else {
					this.offerList.append(l.name, null);
				}			
			}
		} catch(Exception e) {
			this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
		}
		// The old row index is restored even though the merchant may have changed.
		if (selectedIndex != -1) {
			this.offerList.setSelectedIndex(selectedIndex, true);
		} else if (this.currentPromotions.size() > 0) {
			this.offerList.setSelectedIndex(0, true);
		}

	}


	/**
	 * i chooses the screen to fall back to (1: detail form, 2: map screen); j says which zoom
	 * change to undo on failure (0: zoom in, 1: zoom out, any other value: none). The fetch runs
	 * on a worker thread with this object as the map service's progress listener.
	 */
	private void showMapScreen(final int i, final int j) {	
		try	{
			if (i == 1)	{
						
				this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Connecting..."), this.detailForm);
						
			} else if (i == 2) {
					
				this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Connecting..."), this.mapScreen);
				
			}
					
					
			this.app.pendingAction = 121;
			this.mapService.progressListener = this;
				
			(new Thread() {
				public final void run()	{
					try {
						app.resetProgressGauge();
						// A listing without longitude is located by a keyword search on its
						// location text; otherwise its latitude and longitude are used directly.
						if (selectedPromotion.longitude==null || selectedPromotion.longitude.equals(""))  { 
						
							buildLocationMapImage(screenWidth, screenHeight);
					
						} else {
				
							buildMapImage(screenWidth, screenHeight);
						}
						// Reached only after a successful fetch, which has created or updated
						// mapScreen.
						app.getDisplay2().setCurrent(mapScreen);
					}
					catch(Exception e)
					{
						if (i == 1) {
							if (app.cancelRequested == 1) {
								app.getDisplay2().setCurrent(buildTimedAlert("Cancelled 3", null, 2000), detailForm);
								app.cancelRequested = 0;
							} else {
								app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), detailForm);
							}
						} else {
							// undo the zoom change that failed
							if (j == 0) {
								zoomLevel += 1;
							} else if (j == 1) {
								zoomLevel -= 1;
							}
							if (app.cancelRequested == 1) {
								app.getDisplay2().setCurrent(buildTimedAlert("Cancelled 4", null, 2000), mapScreen);
								app.cancelRequested = 0;
							} else {
								app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), mapScreen);
							}
						}
					}
				}
			}).start();
		} catch(Exception e) {
			if (i == 1) {
				this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.detailForm);
			} else {
				if (j == 0) {
					this.zoomLevel += 1;
				} else if (j == 1) {
					this.zoomLevel -= 1;
				}
				this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), mapScreen);
			}
		}
	
	}

	/**
	 * Shows the indeterminate alert over promotionCanvas, then writes the listing on a worker
	 * thread. On success the Save command is removed so the same coupon cannot be saved twice from
	 * this canvas.
	 */
	private void savePromotionAsync() {
		try	{
			this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Connecting..."), this.promotionCanvas);
			this.app.pendingAction = 122;
			this.store.progressListener = this;
			(new Thread() {
				public final void run()	{
					try {
						app.resetProgressGauge();
						// Flag 1 makes deletePromotion also mark the coupon as saved after writing
						// the listing, with its coupon text filled in by the download.
						deletePromotion(selectedPromotion,1);
						app.getDisplay2().setCurrent(buildTimedAlert("Promotion saved", null, Alert.FOREVER), promotionCanvas);
						promotionCanvas.removeCommand(getSaveCommand());
					}	catch (Exception e) {
							if (app.cancelRequested == 1) {
								app.getDisplay2().setCurrent(buildTimedAlert("Cancelled 5", null, 2000), promotionCanvas);
								app.cancelRequested = 0;
							} else {
								app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), promotionCanvas);
							}
						} 
					
				}
				}).start();
					
					
		} catch (Exception e) {
				this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.promotionCanvas);
		}	

	}


	/**
	 * Clears the coupon text before writing the listing, so the stored record no longer holds the
	 * image. The success alert has a Back command, and that Back leads to the timedAlert branch,
	 * which updates savedList.
	 */
	private void deletePromotionAsync() {
		try	{
			this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Deleting..."), this.savedList);
			this.app.pendingAction = 122;
			this.store.progressListener = this;
			(new Thread() {
				public final void run()	{
					try {
						app.resetProgressGauge();
						selectedPromotion.coupon = "";
						deletePromotion(selectedPromotion,0);
						app.getDisplay2().setCurrent(buildTimedAlert("Promotion deleted", "back", Alert.FOREVER), savedList);
					}	catch (Exception e) {
							if (app.cancelRequested == 1) {
								app.getDisplay2().setCurrent(buildTimedAlert("Cancelled 6", null, 2000), savedList);
								app.cancelRequested = 0;
							} else {
								app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), savedList);
							}
						} 
					
				}
				}).start();	
		} catch (Exception e) {
				this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.promotionCanvas);
		}	
	}
	

	/**
	 * Requests a map centred on the listing's latitude and longitude at the current zoom, sized to
	 * the screen. It then sets Zoom in and Zoom out to match the 1 to 4 range.
	 */
	public final void buildMapImage(final int screenW, final int screenH) throws Exception	{
		Integer zoomLevel, width, height, format;
		try {
			// The map service takes wrapper objects, so the ints are boxed here.
			zoomLevel = new Integer(this.zoomLevel);
			width = new Integer(screenW);
			height = new Integer(screenH);
			format = new Integer(2);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		// Latitude and longitude are parsed outside any try, so a number format error reaches
		// showMapScreen's worker unchanged.
		Double latitude = new Double (Double.parseDouble(this.selectedPromotion.latitude));
		Double longitude = new Double (Double.parseDouble(this.selectedPromotion.longitude));
		Image mapImage;
		try	{
			this.app.setProgressText("Connecting...");
			mapImage = this.mapService.getLatLongMapImage(latitude, longitude, zoomLevel, width, height, format, (byte) 0);
			if (mapImage == null) throw new Exception("Unable to get location map");
			if (this.mapScreen == null) {
				this.mapScreen = new ImageViewCanvas(mapImage, "Map");
				this.mapScreen.addCommand(this.getBackCommand());
				this.mapScreen.setCommandListener(this);
			} else {
				this.mapScreen.image = mapImage;
			}
		}
		catch(Exception e)
		{
			// Rethrown with only the message; the callers show that message in a timed alert.
			throw new Exception(e.getMessage());
		}
	
		// At level 4 only Zoom in stays and at level 1 only Zoom out stays, which keeps zoomLevel
		// within 1..4.
		if (this.zoomLevel == 4)
		{
			this.mapScreen.removeCommand(this.getZoomOutCommand());
		} else {
			this.mapScreen.addCommand(this.getZoomOutCommand());
		}
	
		if (this.zoomLevel == 1) {
			this.mapScreen.removeCommand(this.getZoomInCommand());
		} else {
			this.mapScreen.addCommand(this.getZoomInCommand());
		}
	}

	/**
	 * Finds map coordinates for a listing without longitude: a keyword search on its location text
	 * in the "Address" category (page 0, up to 10 results) whose first record's x and y centre a
	 * raster map.
	 */
	public final void buildLocationMapImage(final int screenW, final int screenH) throws Exception	{
		Image mapImage;
		int locationX =0;
		int locationY =0;
		Integer page = new Integer(0);
		Integer maxPage = new Integer(10);
		Vector categories = new Vector();
		RecordList searchResult=null;
		categories.addElement("Address");
		String req="";
		
		try {
			req=this.selectedPromotion.location;
			searchResult = this.mapService.searchByKeyword(req,page, maxPage,categories);

		
			if (searchResult != null) {
				searchResult.records.size();
				int i =0;
				// An empty result set is reported as "Unable to get location information".
				if (i < searchResult.records.size()) {
					EventRecord record = (EventRecord)searchResult.records.elementAt(i);
					locationX = record.x;
					locationY = record.y;
				} else {
					throw new Exception("Unable to get location information");
				}
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		
		Integer scale, width, height, format,y,x;
		try {
			x = new Integer(locationX);
			y= new Integer(locationY);
			// zoomLevel is passed as the raster map scale.
			scale = new Integer(this.zoomLevel);
			width = new Integer(screenW);
			height = new Integer(screenH);
			format = new Integer(2);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		try {
			mapImage = this.mapService.getRasterMapImage(x, y, scale, width, height, format, (byte)0);
			// A null image is turned into an exception, so mapScreen is never built around a
			// missing image.
			if (mapImage != null) {
				if (this.mapScreen == null) {
					this.mapScreen = new ImageViewCanvas(mapImage, "Map");
					this.mapScreen.addCommand(this.getBackCommand());
					this.mapScreen.setCommandListener(this);
				} else {
					this.mapScreen.image = mapImage;
				}
			} else {
				throw new Exception("Unable to get location map");
			}
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	
		if (this.zoomLevel == 4)
		{
			this.mapScreen.removeCommand(this.getZoomOutCommand());
		} else {
			this.mapScreen.addCommand(this.getZoomOutCommand());
		}
	
		if (this.zoomLevel == 1) {
			this.mapScreen.removeCommand(this.getZoomInCommand());
		} else {
			this.mapScreen.addCommand(this.getZoomInCommand());
		}
	}
	
	
	/**
	 * Downloads the listing update on a worker thread. On success the main menu is rebuilt, so the
	 * region counts reflect the new data, and it is shown after the completion alert.
	 */
	private void updateListingsAsync() {
		try	{
			this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Connecting..."), this.mainMenu);
			this.app.pendingAction = 122;
			this.store.progressListener = this;
			(new Thread() {
				public final void run()	{
					try {
						app.resetProgressGauge();
						store.fetchListingUpdate();
						app.getDisplay2().setCurrent(buildTimedAlert("Update completed", null, Alert.FOREVER), buildRegionMenu(accountId));
					}	catch (Exception e) {
							if (app.cancelRequested == 1) {
								app.cancelRequested = 0;
								app.getDisplay2().setCurrent(buildTimedAlert("Cancelled 7", null, 2000), mainMenu);
							} else {
								app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), mainMenu);
							}
						} 
					
				}
				}).start();
					
					
		} catch (Exception e) {
				this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.mainMenu);
		}	
	}
	
	/**
	 * i is 1 when opening from the detail form and 2 from the saved list. A coupon already present
	 * on selectedPromotion is decoded locally, otherwise it is downloaded. The worker then shows
	 * either the full-screen canvas (cached) or the promotion canvas with Save.
	 */
	private void loadPromotionImage(MerchantListing l, int i)	{
		boolean cached = false;
		try {
			if (i == 1) {
				if (this.selectedPromotion.coupon != null && !this.selectedPromotion.coupon.equals(""))	{
					cached = true;
					this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Opening..."), this.detailForm);
				} else {
					this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Connecting..."), this.detailForm);
					cached = false;
				}
			} else {
					this.app.getDisplay2().setCurrent(this.app.createIndeterminateAlert("Opening..."), this.savedList);
					// From the saved list the image always counts as cached, so it opens straight
					// into the full-screen canvas.
					cached = true;
			}
			this.app.pendingAction = 122;
			this.store.progressListener = this;
			// Locals are copied into finals so the anonymous thread can read the values as they
			// were when it started.
			final boolean cachedCopy = cached;
			final MerchantListing listingObj = l;

			final int target = i;

			(new Thread() {
				public final void run() {
					
					try	{
						byte[] binaryData;

						// This test uses selectedPromotion, which both callers set to the same
						// listing passed as l.
						if (selectedPromotion.coupon != null && !selectedPromotion.coupon.equals(""))	{
							binaryData = Base64Codec.decode(selectedPromotion.coupon);
							saveState = 1;
						} else	{
							app.resetProgressGauge();
							binaryData = store.downloadCoupon(listingObj.id, "P");
							// The downloaded bytes are kept Base64-encoded on the listing, which
							// is what a later save writes. saveState 0 means Back will clear them
							// again unless Save is chosen.
							selectedPromotion.coupon = Base64Codec.encode(binaryData);
							saveState = 0;
						}
						promotionImage = Image.createImage(binaryData, 0, binaryData.length);	
						if (cachedCopy)	{
							app.getDisplay2().setCurrent(createFullPromotionCanvas());
						} else {
							app.getDisplay2().setCurrent(createPromotionCanvas());
						}
					} catch (Exception e) {
						if (app.cancelRequested == 1) {
							if (target == 1) {
								app.getDisplay2().setCurrent(buildTimedAlert("Cancelled 7", null, 2000), detailForm);
							} else {
								app.getDisplay2().setCurrent(buildTimedAlert("Cancelled 8", null, 2000), savedList);
							}
							app.cancelRequested = 0;
						} else {
							if (target == 1) {
								app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), detailForm);
							} else {
								app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), savedList);
							}
						}
					} 
				}
				}).start();

		} catch (Exception e) {
			if (i == 1) {
				this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.detailForm);
			} else {
				this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.savedList);
			}
		}	
	}

	/**
	 * Reuses the canvas and swaps in the new image. Then sets the commands: a fresh view not yet
	 * saved offers Save, a saved one does not, and viewing from the saved list offers Delete
	 * instead of Save.
	 */
	public final Canvas createPromotionCanvas()	throws Exception {		
		try	{
			if (this.promotionImage != null) {
				if (this.promotionCanvas == null) {
					this.promotionCanvas = new ScrollableImageCanvas(this.promotionImage, "Promotion", false, this);
					this.promotionCanvas.addCommand(this.getBackCommand());
					this.promotionCanvas.addCommand(this.getFullScreenCommand());
					this.promotionCanvas.setCommandListener(this);
				} else {
					this.promotionCanvas.image = this.promotionImage;
					
				}
			} else {
				this.promotionCanvas = null;
			}
			
			if (this.viewingSaved==0) {
				if (this.saveState == 0) {
					this.promotionCanvas.addCommand(this.getSaveCommand());
					
				}
				else {	
					this.promotionCanvas.removeCommand(this.getSaveCommand());								
				}			
				this.promotionCanvas.removeCommand(this.getDeleteCommand());
			} else {
					this.promotionCanvas.removeCommand(this.getSaveCommand());
					this.promotionCanvas.addCommand(this.getDeleteCommand());

			}
		} catch(Exception e) {
			throw new Exception(e.getMessage());
		}	
		return this.promotionCanvas;
	}
	
	/**
	 * Returns to the promotion canvas if one exists; otherwise goes back to the detail form or the
	 * saved list, following viewingSaved.
	 */
	public final void showCurrentScreen() {
		if (this.promotionCanvas == null) {
			if (this.viewingSaved==0) {
				this.app.getDisplay2().setCurrent(this.detailForm);
			} else {
				this.app.getDisplay2().setCurrent(this.savedList);
			}
		} else {
			this.app.getDisplay2().setCurrent(this.promotionCanvas);
		}
	}


	/**
	 * Built with the full-screen flag set and no commands added here; it is reused with the new
	 * image on later calls. A null image yields null.
	 */
	public final Canvas createFullPromotionCanvas() {		
		try	{
			if (this.promotionImage != null) {
				if (this.fullPromotionCanvas == null) {
					this.fullPromotionCanvas = new ScrollableImageCanvas(this.promotionImage, "Promotion", true, this);
				} else {
					this.fullPromotionCanvas.image = this.promotionImage;
					
				}
			} else {
				this.fullPromotionCanvas = null;
			}
		} catch(Exception e) {
			this.app.getDisplay2().setCurrent(buildTimedAlert(e.getMessage(), null, 2000), this.promotionCanvas);
		}
		return this.fullPromotionCanvas;
	}

	// a failure reaches the callers, which show it instead of their success alert
	public final void deletePromotion(MerchantListing l, int saveFlag) throws Exception {
					// Writes the listing back with the "DELETE" action and -1. With saveFlag 1 the
					// store is then told the coupon is saved; with 0 only the write happens.
					this.store.updateListing(l,"DELETE",-1);
					if (saveFlag==1) {
						this.store.markCouponSaved(l.id);					
					}
	}

	
	/**
	 * Reloads and ranks the saved listings and returns how many there are. If the store throws,
	 * the vector emptied first stays empty, so the count is 0.
	 */
	private int refreshSavedPromotions() {
						try {
							this.savedPromotions.removeAllElements();
							this.savedPromotions = this.sortPromotions(this.store.getCouponListings(this.accountId));
						} catch(Exception e) {
								this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
						}
						
						return this.savedPromotions.size();
		
	}
	
	/**
	 * A new List is made on every call, so each visit shows the store's current saved listings.
	 */
	private void loadSavedList() {
			this.savedList = new List ("Saved promotions", Choice.IMPLICIT, new String[0], new Image[0]);
			this.savedList.setCommandListener(this);
			this.savedList.addCommand(this.getBackCommand());
			this.savedList.addCommand(this.getDeleteCommand());
			this.savedList.setFitPolicy(Choice.TEXT_WRAP_ON);
		
		int selectedIndex = this.savedList.getSelectedIndex();
		this.savedList.deleteAll();
		if (this.savedPromotions == null) {
			this.savedPromotions = new Vector();
		}
		this.savedPromotions.removeAllElements();
		try {
			this.savedPromotions = this.sortPromotions(this.store.getCouponListings(this.accountId));
			for (int i = 0; i < this.savedPromotions.size(); i++) {
				MerchantListing l = (MerchantListing) this.savedPromotions.elementAt(i);
				// Rows with a coupon get a 30×39 thumbnail decoded from the Base64 text; the
				// others show the name only.
				if (l.coupon != null && !l.coupon.equals("")) {
					byte binaryData[] = Base64Codec.decode(l.coupon);
					Image image = Image.createImage(binaryData, 0, binaryData.length);
					Image smallImage = this.scaleImage(image, 30, 39);
					this.savedList.append(l.name, smallImage);
				} else {
					this.savedList.append(l.name, null);
				}
			}
		} catch(Exception e) {
			this.app.getDisplay2().setCurrent(buildMessageAlert(e.getMessage()));
		}
	}
	
	/**
	 * Switches the progress alert text to "Downloading..." the first time a report arrives. It
	 * then passes percent on as a value out of 100; position and pageCount are not used.
	 */
	public final void onProgress(int percent, int position, int pageCount) {		
		if (!this.app.progressAlert.getString().equals("Downloading..."))	{
			this.app.setProgressText("Downloading...");
		}
		this.app.updateProgress(percent, 100);
	}

	/**
	 * Nearest-neighbour sampling with integer division. Example 60×78 to 30×39: at y=1, x=1,
	 * sampley = 1*78/39 = 2 and sample = 2*60 + 1*60/30 = 122.
	 */
	private static int[] scaleRgb(int[] origRGB, int origWidth, int origHeight, int newWidth, int newHeight) {
		int size = newWidth * newHeight;
		int[] newRGB = new int[size];
		for (int y = 0; y < newHeight; y++) {
			int sampley = y * origHeight / newHeight;
			for (int x = 0; x < newWidth; x++) {
				int sample = sampley * origWidth + (x * origWidth / newWidth);
				newRGB[newWidth * y + x] = origRGB[sample];
			}
		}
		return newRGB;
	}

	/**
	 * Reads all source pixels as ARGB, scales them, and builds an image with alpha processing on,
	 * so transparent coupon pixels stay transparent in the thumbnail.
	 */
	private Image scaleImage(Image loadedImage, int newWidth, int newHeight) {
		int nSrcPixels = loadedImage.getWidth() * loadedImage.getHeight();
		int[] inputRGB = new int[nSrcPixels];
		loadedImage.getRGB(inputRGB, 0, loadedImage.getWidth(), 0, 0, loadedImage.getWidth(), loadedImage.getHeight());
		int[] outputRGB = scaleRgb(inputRGB, loadedImage.getWidth(), loadedImage.getHeight(), newWidth, newHeight);
		return Image.createRGBImage(outputRGB, newWidth, newHeight, true);
	}

	/**
	 * Built once and kept: a fixed text about using promotions, with Back returning to the
	 * promotions menu.
	 */
	private Form getTipsForm()	{
		try	{
			if (this.tipsForm == null) {
				this.tipsForm = new Form("Tips on Use of Promotions");
				this.tipsForm.append(new Spacer(1000, 10));
				this.tipsForm.append("\n1) Please present the promotion displayed in the Digital Concierge 2Go on your mobile device before payment." + 
							"\n2) Individual terms and conditions may apply to a particular promotion." +
							"\n3) You are advised to check the validity of a promotion and / or update a saved promotion before use to avoid disappointment.");
				this.tipsForm.addCommand(this.getBackCommand());
				this.tipsForm.setCommandListener(this);
			}
		}	catch(Exception e) {
			e.printStackTrace();
		}
		return this.tipsForm;
	}

	/**
	 * Created only on first call, so the counts in rows 0 and 1 are those at creation. Later code
	 * refreshes only row 0 through set(0, ...).
	 */
	private List getPromotionsMenu(String accountId) {
		try {
			Vector regions = new Vector();
			regions = this.store.getCategories(accountId);
			if (this.promotionMenu == null) {
				this.promotionMenu = new List("Promotions", Choice.IMPLICIT, new String[0], new Image[0]);
				this.promotionMenu.append("Saved promotions (" + this.store.countCouponListings(this.accountId) + ")", null);
				this.promotionMenu.append("All promotions (" + this.store.countActiveListings(this.accountId) + ")", null);
				this.promotionMenu.append("Tips on promotions", null);
				this.promotionMenu.addCommand(this.getBackCommand());
				this.promotionMenu.setCommandListener(this);
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}
		return this.promotionMenu;
	}

}
