/*
 * Drives the tourist-guide screens of a MIDP application: a category menu that drills down through
 * item and sub-item lists to an attraction form, a promotions list with detail form, a
 * downloadable map and promo image, and a currency converter with a settings form. The lists and
 * forms register this object as their command listener, and commandAction(Command, Displayable)
 * finds the screen by comparing it with the cached screen fields, then builds or reuses the next
 * screen and sets it on the navigator's display. Screens are built lazily and cached, and pairs of
 * index fields decide whether a cached promo form, promo image or map can be shown again. Map
 * downloads, rate refreshes and settings saves run on new threads. Those threads report back
 * through onImageLoaded or alerts, while onProgress feeds the navigator's progress gauge.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.kxml2.io.KXmlParser;

/**
 * Implements three listener roles: screen commands, item commands from the currency choice groups,
 * and progress reports. ContentLoader and CurrencyRates get this object as their listener just
 * before a download starts.
 */
public final class TouristMenu implements CommandListener, ItemCommandListener, ProgressListener{
	private List menuList;
	private List itemList;
	private List subItemList;
	private Attraction attraction;
	private Attraction featuredInfo;
	private Form attractionForm;
	private List promoList;
	private Form promoForm;
	private ImageCanvas promoImage;
	private ImageCanvas mapCanvas;
	private Spacer spacerTop;
	private Spacer spacerMid;
	private Spacer spacerLow;
	private Spacer spacerPhone;
	private Spacer spacerAfter;
	
	/**
	 * Index of the promo whose form was last left. buildPromoForm rebuilds when currentIndex
	 * differs from it, so reopening the same promo reuses promoForm, and -1 forces the first
	 * build.
	 */
	private int selectedCategory =-1;
	/**
	 * Position last chosen in the promo list. It supplies the promo form title, the resource file
	 * names and the map canvas title.
	 */
	private int currentIndex = -1;
	/**
	 * Promo index whose image canvas was last left via Back. loadFeaturedPromo compares it with
	 * pendingIndex to decide whether promoImage can be reused.
	 */
	private int savedIndex = -1;
	/**
	 * Promo index requested by View promotion, copied from currentIndex just before
	 * loadFeaturedPromo runs.
	 */
	private int pendingIndex =-1;
	/**
	 * Landmark index whose coordinates the map request uses, copied from currentIndex when Online
	 * map is chosen.
	 */
	private int selectedIndex =-1;
	/**
	 * Landmark index of the map last left via Back. When it equals selectedIndex and mapCanvas
	 * exists, loadMap shows the cached canvas instead of downloading.
	 */
	private int updateIndex =-1;
	/**
	 * Scale sent with the map request. The zoom commands keep it within 1 to 4: Zoom out raises
	 * it, Zoom in lowers it, and leaving the map resets it to 1.
	 */
	private int zoomLevel =1;
	
	/**
	 * Number dialled by the promo form's Call command, taken from the parsed promo each time that
	 * form is rebuilt.
	 */
	private String phoneNumber ="";
	
	private Command backCommand;
	private Command onlineMapCommand;
	private Command viewPromoCommand;
	private Command zoomInCommand;
	private Command zoomOutCommand;
	private Alert errorAlert;
	private Command callCommand;
	
	private Alert noPhoneAlert;
	private Command searchCommand;
	
	private ContentLoader touristData;
	
	private WizardController navigator;
	private CurrencyRates currencyRates;
	
	/**
	 * Small plain system font applied to every text item of the promo and attraction forms.
	 */
	public Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Layout for those text items, set in the constructor: left aligned, followed by a line break,
	 * with LAYOUT_2 selecting MIDP 2 layout rules.
	 */
	public int itemLayout;
	
	/**
	 * The converter form's groups. The settings groups below are separate copies filled from the
	 * same currency code list, so a given index names the same code in both.
	 */
	private ChoiceGroup fromCurrencyChoice;
	private ChoiceGroup toCurrencyChoice;
	private ChoiceGroup fromSettingsChoice;
	private ChoiceGroup toSettingsChoice;
	private Spacer spacerSettingsTop;
	private Spacer spacerSettingsMid;
	private Spacer spacerAfterFrom;
	private Spacer spacerAfterTo;
	private Spacer spacerAfterAmount;
	private TextField amountField;
	private Alert convertAlert;
	private Alert invalidAmountAlert;
	private Alert exchangeUpdatedAlert;
	private Alert dataSourceAlert;
	private Font updateFont;
	private Form converterForm;
	private Form settingsForm;
	
	private Command settingsCommand;
	private Command convertCommand;
	private Command updateCommand;
	private Command aboutCommand;
	
	private Alert genericAlert;


	/**
	 * Only stores the collaborators and sets the item layout. Every screen is built later by the
	 * build and get methods.
	 */
	public TouristMenu(ContentLoader touristData, WizardController navigator, CurrencyRates currencyRates) {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		itemLayout = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT;
		this.touristData = touristData;
		this.navigator = navigator;
		this.currencyRates = currencyRates;
	}
	
	/**
	 * Drops the tourist browsing screens, canvases and related alerts so the next visit rebuilds
	 * them from fresh content. The converter and settings forms, their choice groups, featuredInfo
	 * and every command except Call stay cached.
	 */
	private void reset() {
		menuList = null;
		itemList = null;
		subItemList = null;
		attraction = null;
		attractionForm = null;
		spacerTop = null;
		spacerMid = null;
		spacerLow = null;
		spacerPhone = null;
		spacerAfter = null;
		errorAlert =null;
		callCommand = null;
		noPhoneAlert =null;
		promoImage = null;
		promoForm =null;
		promoList =null;
		mapCanvas = null;
	}
	
	/**
	 * Handles the Search command, which is added only to the four currency choice groups. It scans
	 * the form on display for the item that fired and passes the group, that form and the item's
	 * position to a ChoiceSearchForm, which becomes the current screen. The cast to Form holds
	 * because those groups sit on the converter and settings forms.
	 */
	public void commandAction(Command commandAction, Item event){
		if (commandAction == searchCommand){
			for (int i=0; i < ((Form)navigator.getDisplay2().getCurrent()).size(); i++){
				if (((Form)navigator.getDisplay2().getCurrent()).get(i).equals(event)){
					ChoiceSearchForm choiceSearch = 
						new ChoiceSearchForm((ChoiceGroup)event, navigator.getDisplay2().getCurrent(), i, navigator);
					navigator.getDisplay2().setCurrent(choiceSearch);
				}
			}
		}
	}
	
	/**
	 * Builds the promo list once, with one entry per Constants.landmarkNames element. A list index
	 * therefore also indexes the landmark coordinate arrays and names the promo resource files.
	 */
	private List buildPromoList() {
		if(promoList==null) {
			// IMPLICIT list: choosing an entry fires List.SELECT_COMMAND, which commandAction
			// handles.
			promoList=new List("Special promos (Attractions)",List.IMPLICIT, new String[0],new Image[0]);
			for(int i =0;i<Constants.landmarkNames.length;i++) {
				promoList.append(Constants.landmarkNames[i],null);
			}
		}
		promoList.removeCommand(getBackCommand());
		promoList.addCommand(getBackCommand());
		promoList.setCommandListener(this);
		return promoList;
	}
	
	/**
	 * Shows the image for the promo in pendingIndex, working on a new thread. A new canvas titled
	 * with the promo name is built only when none exists or pendingIndex differs from savedIndex.
	 * Otherwise the cached canvas is shown again.
	 */
	private void loadFeaturedPromo() {
		try {
			Thread t=new Thread() {
				public void run() {
					try {
						// Example: view promo 2 and go back, which sets savedIndex to 2; viewing
						// promo 2 again reuses the canvas. Choosing promo 3 makes pendingIndex 3,
						// which differs, so a new canvas is built.
						if(promoImage==null||pendingIndex!=savedIndex){
							promoImage = new ImageCanvas(promoList.getString(pendingIndex), true);
							
							Image image=null;
							try {
								navigator.resetProgressGauge();
								// The image is a bundled resource named from currentIndex, which
								// matches pendingIndex when the thread starts; index 3 loads
								// /featuredpromotions_3.jpg, scaled to the canvas size. Any
								// failure here leaves image null.
								image = MiscUtils.scaleImage(loadImage("/featuredpromotions_"+currentIndex+".jpg"), promoImage.getWidth(), promoImage.getHeight());
							} catch (Exception e) {
							}
							// A null image is still handed over, so the canvas is shown either
							// way.
							onImageLoaded(promoImage, image);
						}
						else {
							navigator.getDisplay2().setCurrent(promoImage);
						}
					} catch (Exception e) {
					}
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Zoom in is offered only while zoomLevel is above 1, and Zoom out only while it is below 4;
	 * onImageLoaded adds them to the map.
	 */
	private Command getZoomInCommand(){
		if (zoomInCommand == null){
			zoomInCommand = new Command("Zoom in",Command.SCREEN,2);
		}
		return zoomInCommand;
	}
	
	private Command getZoomOutCommand(){
		if (zoomOutCommand == null){
			zoomOutCommand = new Command("Zoom out",Command.SCREEN,3);
		}
		return zoomOutCommand;
	}
	
	/**
	 * Callback from the loading threads. It attaches the image to whichever cached canvas it was
	 * made for and shows that canvas. For the map it also picks the zoom commands from zoomLevel:
	 * level 1 gets only Zoom out, level 4 only Zoom in, and levels 2 and 3 get both. A canvas
	 * equal to neither field is ignored.
	 */
	public void onImageLoaded(ImageCanvas canvas, Image image){
		if (canvas.equals(mapCanvas)){
			promoList.getString(currentIndex);
			mapCanvas.setImage(image, this);
			if (zoomLevel < 4)
				mapCanvas.addCommand(getZoomOutCommand());
			if (zoomLevel > 1)
				mapCanvas.addCommand(getZoomInCommand());
			mapCanvas.addCommand(getBackCommand());
			mapCanvas.setCommandListener(this);
			navigator.getDisplay2().setCurrent(mapCanvas);
		} else if (canvas.equals(promoImage)) {
			promoList.getString(currentIndex);
			promoImage.setImage(image, this);
			navigator.getDisplay2().setCurrent(promoImage);
		}
		else {
			return;
		}		
	}
	
	/**
	 * Public route back to the promo form. It does nothing if the form was never built or was
	 * cleared by reset.
	 */
	public void returnToPromoForm(){
		if (promoForm != null){
			navigator.getDisplay2().setCurrent(promoForm);
		}
	}
	/**
	 * Shows a Connecting alert over the promo form, then downloads a raster map for the landmark
	 * at selectedIndex on a new thread. The request carries that landmark's longitude and
	 * latitude, zoomLevel as the scale, and the canvas width and height, so the image fits the
	 * screen.
	 */
	private void loadMap() {
		navigator.getDisplay2().setCurrent(navigator.createIndeterminateAlert("Connecting..."),promoForm);
		// Set before the thread starts, together with the listener below, so the navigator state
		// and progress routing are in place before any report arrives.
		navigator.pendingAction = 112;
		// Routes ContentLoader's progress reports for this download to onProgress.
		touristData.listener=this;
		try {
			Thread t=new Thread() {
				public void run() {
					if(mapCanvas==null||updateIndex!=selectedIndex){
						// The canvas is created before the request because its width and height
						// size the requested image.
						mapCanvas = new ImageCanvas(promoList.getString(currentIndex), false);
						String query = "account=YOUR_ACCOUNT_ID&type=latlong&x=" + Constants.landmarkLongitudes[selectedIndex] + "&y="
						+Constants.landmarkLatitudes[selectedIndex] + "&scale=" + zoomLevel +"&"+"dimx="+mapCanvas.getWidth()+"&dimy="+mapCanvas.getHeight()+"&format=1";
						String webServiceUrl = "http://maps.travelguide.example/api/maps/getRasterMap.php?" + query;
						Image image=null;
						try {
							navigator.resetProgressGauge();
							image=touristData.downloadImage(webServiceUrl);
						} catch (Exception e) {
							// A failure with cancelRequested at 1 counts as a user cancel. The
							// flag is cleared so the next download is not treated as cancelled,
							// the canvas is dropped so it is not reused, and a Cancelled alert
							// returns to the promo form.
							if (navigator.cancelRequested == 1) {
								navigator.cancelRequested = 0;
								mapCanvas = null;
								navigator.getDisplay2().setCurrent(createAlert("Cancelled", null), promoForm);
								return;
							}
						}
						// After any other failure the image is null, and the canvas is still
						// shown.
						onImageLoaded(mapCanvas, image);
					}
					
					else
						navigator.getDisplay2().setCurrent(mapCanvas);
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes every screen command by comparing the displayable with each cached screen field. A
	 * shared Back instance serves all screens, so the screen, not the command, decides what Back
	 * does. Back moves one level up: attraction form, then sub-item list, then item list, then
	 * menu; or promo form, then promo list, then menu.
	 */
	public void commandAction(Command commandAction, Displayable d) {
		
		if (d == promoList) {
			if (commandAction == List.SELECT_COMMAND) {
				currentIndex= promoList.getSelectedIndex();
				navigator.getDisplay2().setCurrent(buildPromoForm());
			}
			else if (commandAction == backCommand) {
				// Remembers the promo last opened, so buildPromoForm can reuse its form.
				selectedCategory = currentIndex;
				navigator.getDisplay2().setCurrent(menuList);
			}
		}
		else if (d == promoForm) {
			if (commandAction == backCommand) {
				// Restores the promo list's selection to the promo being left before the list is
				// shown again.
				selectedCategory =currentIndex;
				promoList.setSelectedIndex(selectedCategory, true);
				navigator.getDisplay2().setCurrent(buildPromoList());
			}
			else if(commandAction==onlineMapCommand) {
				// loadMap reads selectedIndex and compares it with updateIndex to decide whether
				// the cached map can be reused.
				selectedIndex = currentIndex;
				loadMap();
			}
			else if(commandAction==viewPromoCommand){
				pendingIndex =currentIndex;
				loadFeaturedPromo();
			}
			else if(commandAction==callCommand){
				try {
					// Dials through the tel: URL scheme. A ConnectionNotFoundException is caught
					// and nothing is shown.
					navigator.openUrl("tel:"+phoneNumber);
				} catch (ConnectionNotFoundException e) {
				}
			}
		}
		else if (d == mapCanvas) {
			if (commandAction == backCommand) {
				// Leaving the map resets the scale and records which landmark the cached canvas
				// shows. Reopening that landmark's map then reuses the canvas without a download.
				zoomLevel = 1;
				updateIndex = selectedIndex;
				navigator.getDisplay2().setCurrent(promoForm);
			}
			else if (commandAction == zoomInCommand){
				// Lowers the scale by one, never below 1; for example 3 becomes 2. The canvas is
				// dropped so loadMap downloads a new image rather than reusing the cached one.
				if (zoomLevel > 1)
					zoomLevel = zoomLevel -1;
				mapCanvas = null;
				loadMap();
			}
			else if (commandAction == zoomOutCommand){
				// Raises the scale by one, never above 4; for example 1 becomes 2. Dropping the
				// canvas again forces a fresh download.
				if (zoomLevel < 4)
					zoomLevel = zoomLevel +1;
				mapCanvas = null;
				loadMap();
			}		
		}
		else if(d == promoImage){
			if (commandAction ==backCommand) {
				// Marks which promo the cached image canvas holds, so loadFeaturedPromo can reuse
				// it for the same promo.
				savedIndex = pendingIndex;
				navigator.getDisplay2().setCurrent(promoForm);
			}
		}
		else if (d == menuList) {
			if (commandAction == backCommand) {
				// Leaving the tourist menu frees its screens; getMenuList rebuilds them on the
				// next visit.
				reset();
				navigator.getDisplay2().setCurrent(navigator.getMenuCanvas());
			}
			else if (commandAction == List.SELECT_COMMAND){
				// show page descriptions or go to submenu
				if (menuList.getSelectedIndex() == 4) {
					// Index 4 is taken as the converter entry that getMenuList appends after the
					// categories. That holds when the main menu yields four categories, matching
					// getCategoryIcon's four cases.
					loadCurrencyRates();
				}
				else if(menuList.getSelectedIndex() == 0) {
					// Index 0 opens the promotions list.
					navigator.getDisplay2().setCurrent(buildPromoList());
				}
				else {
					// Other indexes open the item list for the chosen category, looked up by its
					// displayed name.
					navigator.getDisplay2().setCurrent(buildSubList(menuList.getString(menuList.getSelectedIndex())));
				}
			} 		
		}
		else if (d == itemList) {
			if (commandAction == backCommand) {
				// Cleared so the next category starts at selection 0; buildSubList maps the fresh
				// list's -1 selection to 0.
				itemList = null;
				navigator.getDisplay2().setCurrent(getMenuList());
			}
			else {
				if (commandAction == List.SELECT_COMMAND) {
					// show page descriptions or go to submenu
					if (itemList.getString(itemList.getSelectedIndex()).equals("Singapore Tourist Pass")){
						// This entry has no sub-item list. It opens the attraction form directly,
						// passing its own name as both the item and the sub-item.
						navigator.getDisplay2().setCurrent
						(buildAttractionForm(
								menuList.getString(
										menuList.getSelectedIndex()),
								"Singapore Tourist Pass",
								"Singapore Tourist Pass"));
					}
					else {
						navigator.getDisplay2().setCurrent
						(buildSubItemList(
								menuList.getString(
										menuList.getSelectedIndex()),
								itemList.getString(itemList.getSelectedIndex())));
					}
				} 
			}
		}
		else if (d == subItemList) {
			if (commandAction == backCommand) {
				// Cleared for the same reason as itemList. The item list is rebuilt and keeps its
				// selection, because buildSubList restores the previous index.
				subItemList = null;
				navigator.getDisplay2().setCurrent(buildSubList(menuList.getString(menuList.getSelectedIndex())));
			}
			else if (commandAction == List.SELECT_COMMAND) {
				navigator.getDisplay2().setCurrent
				(buildAttractionForm(menuList.getString(menuList.getSelectedIndex()), itemList.getString(itemList.getSelectedIndex()), subItemList.getString(subItemList.getSelectedIndex())));
				// The form object is reused, so focus is moved to the spacer that
				// buildAttractionForm appended first; the new content then starts at the top.
				navigator.getDisplay2().setCurrentItem(getSpacerTop());
			}
			

		}
		
		else if (d == attractionForm) {
			if (commandAction == backCommand) {
				// go to the list of titles
				attractionForm = null;
				// Back mirrors the forward path: this entry came straight from the item list,
				// while all other entries came through the sub-item list.
				if (itemList.getString(itemList.getSelectedIndex()).equals("Singapore Tourist Pass")){
					navigator.getDisplay2().setCurrent(buildSubList(menuList.getString(menuList.getSelectedIndex())));
				}
				else {
					navigator.getDisplay2().setCurrent(buildSubItemList(menuList.getString(menuList.getSelectedIndex()), itemList.getString(itemList.getSelectedIndex())));
				}
			}
			else if (commandAction == callCommand) {
				// A null number, which getPhoneNumber returns when there is no attraction, shows
				// the no-phone alert instead of dialling.
				if(getPhoneNumber()==null)
					navigator.getDisplay2().setCurrent(getNoPhoneAlert());
				else {
					try {
						navigator.openUrl("tel:" + getPhoneNumber());
					} catch (ConnectionNotFoundException e) {
						navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));
					}
				}
			}
		}
		else if (d == converterForm) {
			if (commandAction == backCommand) {
				navigator.getDisplay2().setCurrent(getMenuList());
			}
			else if (commandAction == convertCommand) {
				String exchangeRate = null;
				String message = null;
				try {
					// An empty field gives 0 and shows the invalid-amount alert. Text that does
					// not parse as a number throws, and the catch below turns it into an error
					// alert.
					if (getAmount() != 0){
						exchangeRate = currencyRates.convert(getFromCurrency(), getToCurrency(), getAmount());
						if (exchangeRate == "0.0"){
							message = "Conversion Rate Not Available";
						} else{
							// Takes the first three characters of each selected entry as its code.
							// For example, an entry starting USD with an amount of 10 gives "USD
							// 10.0 = " and then the target code and rate; getAmount returns a
							// double, so 10 prints as 10.0.
							message = getFromCurrency().substring(0, 3) + " " + getAmount() + 
	                                  " =" + " " + getToCurrency().substring(0, 3) + " " + exchangeRate;
						}
						navigator.getDisplay2().setCurrent(createConverterAlert(message));
					} 
					else {
						navigator.getDisplay2().setCurrent(getInvalidAmountAlert());
					}
				} catch(Exception e) {
					navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));
				}
			}
			else if (commandAction == updateCommand) {
				try {
					// Progress from CurrencyRates is routed to onProgress while the Updating alert
					// stays over the converter form.
					currencyRates.listener = this;
					navigator.getDisplay2().setCurrent(navigator.createIndeterminateAlert("Updating..."), converterForm);
					navigator.pendingAction = 101;
					
					Thread t=new Thread() {
						
						public void run() {
							try {
								applyUpdate();
							} catch (Exception e) {
								// A failure with cancelRequested at 1 is a user cancel, and the
								// flag is cleared for the next update. Any other failure shows its
								// message, and createAlert substitutes the default connection text
								// when that message is null.
								if (navigator.cancelRequested == 1){
									navigator.cancelRequested = 0;
									navigator.getDisplay2().setCurrent(createAlert("Cancelled", null), converterForm);
								} else {
									navigator.getDisplay2().setCurrent(createAlert(e.getMessage(), null), converterForm);
								}
							}
						}
					};
					t.start();
				} catch (Exception e) {
					navigator.getDisplay2().setCurrent(createAlert(e.getMessage(), null), converterForm);
				}
			}
			else if (commandAction == aboutCommand) {
				navigator.getDisplay2().setCurrent(getDataSourceAlert());
			}
			else if (commandAction == settingsCommand) {
				navigator.getDisplay2().setCurrent(buildSettingsForm());
			}
		}
		else if (d == settingsForm) {
			if (commandAction == backCommand) {
				try {
					// Copies the settings choices into the converter form and CurrencyRates first,
					// then shows the converter, then stores the settings on a new thread so the
					// screen change does not wait for storage.
					saveSettings();
					navigator.getDisplay2().setCurrent(converterForm);
					Thread t= new Thread() {
						public void run() {
							try {
								currencyRates.saveSettings();
							} catch (Exception e) {
								navigator.getDisplay2().setCurrent(createAlert(e.getMessage(), null));
							}
						}
					};
					t.start();
				} catch(Exception e) {
					navigator.getDisplay2().setCurrent(createAlert(e.getMessage(), null));
				}
			}
		}
	}
	/**
	 * Builds the detail form for the promo at currentIndex from a bundled XML resource parsed by
	 * ContentLoader.parseInfo; index 2 reads /Tourist/featuredpromotions_2.txt. It rebuilds only
	 * when no form exists or currentIndex differs from selectedCategory. If parsing or building
	 * throws, the exception is swallowed and the existing promoForm, possibly null, is returned.
	 */
	private Form buildPromoForm(){
		
		if (promoForm ==null || currentIndex !=selectedCategory) {
			try {
				InputStream in =getClass().getResourceAsStream
				("/Tourist/featuredpromotions_"+currentIndex+".txt");
				KXmlParser xmlParser =new KXmlParser();
				
				xmlParser.setInput(in, "UTF-8");
				
				featuredInfo=ContentLoader.parseInfo(xmlParser);
				in.close();
				promoForm =new Form(promoList.getString(currentIndex));
				// The number dialled comes from callNumber, while the Phone Number line displays
				// featuredInfo.phoneNumber.
				phoneNumber=featuredInfo.callNumber;
				StringItem title = new StringItem(" ", featuredInfo.title);
				title.setLayout(itemLayout);
				title.setFont(textFont);
				promoForm.append(title);
				// Spacer with a minimum width of 1000 and a height of 10 pixels, placing a gap
				// after each field.
				promoForm.append(new Spacer(1000, 10));
				StringItem location = new StringItem("Location: ", featuredInfo.location);
				location.setLayout(itemLayout);
				location.setFont(textFont);
				promoForm.append(location);
				promoForm.append(new Spacer(1000, 10));
				StringItem description = new StringItem("Description:", featuredInfo.description);
				description.setLayout(itemLayout);
				description.setFont(textFont);
				promoForm.append(description);
				promoForm.append(new Spacer(1000, 10));
				
				StringItem hours = new StringItem("Operating Hours:", featuredInfo.operatingHours);
				hours.setLayout(itemLayout);
				hours.setFont(textFont);
				promoForm.append(hours);
				promoForm.append(new Spacer(1000, 10));
				
				StringItem phone = new StringItem("Phone Number:", featuredInfo.phoneNumber);
				phone.setLayout(itemLayout);
				phone.setFont(textFont);
				promoForm.append(phone);
				promoForm.append(new Spacer(1000, 10));
				
				StringItem gettingThere = new StringItem("Getting There:", featuredInfo.gettingThere);
				gettingThere.setLayout(itemLayout);
				gettingThere.setFont(textFont);
				promoForm.append(gettingThere);
				promoForm.append(new Spacer(1000, 10));
				
				promoForm.addCommand(getBackCommand());
				promoForm.addCommand(getCallCommand());
				promoForm.addCommand(getViewPromoCommand());	
				promoForm.addCommand(getOnlineMapCommand());
				promoForm.setCommandListener(this);
				
			} catch ( Exception e ) {
			}
		}
		return promoForm;
	}
	
	/**
	 * Runs on the update thread and is also reachable through runApplyUpdate. It refreshes and
	 * stores the rates, then records the converter's current From and To codes in CurrencyRates,
	 * then swaps in a new Last Update line. Any exception reaches the caller, which shows it as an
	 * alert.
	 */
	private void applyUpdate() throws Exception {
		navigator.resetProgressGauge();
		currencyRates.refreshRates();
		currencyRates.saveRates();
		// Sets the gauge to 100 of 100 once both steps finish, whatever the last progress report
		// was.
		navigator.updateProgress(100, 100);
		currencyRates.usdCurrency = getFromCurrency();
		currencyRates.sgdCurrency = getToCurrency();
		applyRates(currencyRates);
		navigator.getDisplay2().setCurrent(getExchangeUpdatedAlert(), converterForm);
	}
	
	/**
	 * Created lazily. buildAttractionForm nulls this spacer and its four siblings before each
	 * build, so every build appends new instances, and this getter afterwards returns the spacer
	 * placed first on that form.
	 */
	private Spacer getSpacerTop(){
		if ( spacerTop== null){
			spacerTop = new Spacer(1000, 10);
		}
		
		return spacerTop;
	}
	private Spacer getSpacerMid(){
		if ( spacerMid== null){
			spacerMid = new Spacer(1000, 10);
		}
		
		return spacerMid;
	}
	private Spacer getSpacerLow(){
		if ( spacerLow== null){
			spacerLow = new Spacer(1000, 10);
		}
		
		return spacerLow;
	}
	
	private Spacer getSpacerPhone(){
		if ( spacerPhone== null){
			spacerPhone = new Spacer(1000, 10);
		}
		
		return spacerPhone;
	}
	
	private Spacer getSpacerAfter(){
		if ( spacerAfter== null){
			spacerAfter = new Spacer(1000, 10);
		}
		
		return spacerAfter;
	}
	
	/**
	 * ITEM-type command. The promo and attraction forms share this one instance, and commandAction
	 * tells them apart by the displayable.
	 */
	private Command getCallCommand(){
		if (callCommand == null){
			callCommand = new Command("Call",Command.ITEM,1);
		}
		return callCommand;
	}
	
	/**
	 * Builds a new alert on every call. Alert.FOREVER keeps it on screen until the user dismisses
	 * it.
	 */
	private Alert getNoPhoneAlert(){
		noPhoneAlert= null;
		if (noPhoneAlert == null){
			noPhoneAlert = new Alert(null, "Phone number not available", null, AlertType.INFO);
			
			noPhoneAlert.setTimeout(Alert.FOREVER);
		}
		
		return noPhoneAlert;
	}
	
	private Command getBackCommand(){
		if (backCommand == null){
			backCommand = new Command("Back",Command.BACK,1);
		}
		return backCommand;
	}
	
	private Command getOnlineMapCommand(){
		if ( onlineMapCommand==null){
			onlineMapCommand=new Command("Online map",Command.ITEM,3);
		}
		return onlineMapCommand;
	}
	
	private Command getViewPromoCommand(){
		if (viewPromoCommand == null){
			viewPromoCommand = new Command("View promotion",Command.ITEM,2);
		}
		return viewPromoCommand;
	}
	
	/**
	 * Builds a new modal alert from an exception message. A null message, as produced by the bare
	 * exceptions rethrown in this class, or the word information in any case, becomes the default
	 * connection-failure text.
	 */
	private Alert createErrorAlert(String errorMessage) {
		errorAlert = null;
		if (errorAlert == null) {
			if (errorMessage == null ||
				errorMessage.equalsIgnoreCase("information")) {
				errorMessage = "Unable to connect, please try again";
			}				
			errorAlert = new Alert(null, errorMessage, null, AlertType.INFO);
			errorAlert.setTimeout(Alert.FOREVER);
		}
		return errorAlert;		
	}
	
	/**
	 * Loads a bundled image and returns null on any failure, so a missing icon simply leaves its
	 * list entry without an image.
	 */
	private static Image loadImage(String filename){
		try {
			Image image = Image.createImage(filename);
			return image;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Rebuilds the menu entries on every call while keeping the cached List and its selection. The
	 * selected index is read before deleteAll and restored after, and the -1 of an empty list maps
	 * to 0. Categories come from ContentLoader.getMainMenu with icons chosen by position, and the
	 * converter entry follows them. On failure an error alert is shown and the list keeps whatever
	 * was appended.
	 */
	public List getMenuList() {
		
		
		if (menuList == null) {
			menuList = new List("Tourist", List.IMPLICIT, new String[0], new Image[0]);
			menuList.addCommand(getBackCommand());
			menuList.setCommandListener(this);
			menuList.setFitPolicy(Choice.TEXT_WRAP_ON);
		}
		
		int selectedIndex = menuList.getSelectedIndex();
		
		Image icon = null;
		menuList.deleteAll();
		try {
			Vector vCategories = ContentLoader.getMainMenu();
			for (int i=0; i <vCategories.size(); i++) {
				String category = (String)vCategories.elementAt(i);
				icon = getCategoryIcon(i);
				menuList.append(category, icon);
			}
		menuList.append("Currency converter", loadImage("/Currency.png"));
		} catch (Exception e) {
			e.printStackTrace();
			navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));
		}
		
		int index = selectedIndex == -1 ? 0 : selectedIndex;
		menuList.setSelectedIndex(index, true);
		return menuList;
		
		
	}
	
	/**
	 * Maps positions 0 to 3 to bundled icons; any other position gets null.
	 */
	private Image getCategoryIcon(int index) {
		Image icon = null;
		switch(index){
		case 0 : icon = loadImage("/Featured.png");
				 break;
		case 1 : icon = loadImage("/What-to-see.png");
				 break;
		case 2 : icon = loadImage("/What-to-do.png");
				 break;
		case 3 : icon = loadImage("/Traveler-Essential.png");
				 break;
		}	
		
		return icon;
	}
	
	
	/**
	 * Follows the same rebuild-and-keep-selection pattern as getMenuList, filled from
	 * touristData.getCategories for the category name. Example: with entry 2 selected, going back
	 * from the attraction form rebuilds the list and entry 2 stays selected.
	 */
	private List  buildSubList(String category) {
		if (itemList == null) {
			itemList = new List("Tourist", List.IMPLICIT, new String[0], new Image[0]);
			itemList.addCommand(getBackCommand());
			itemList.setCommandListener(this);
			itemList.setFitPolicy(Choice.TEXT_WRAP_ON);
		}
		
		int selectedIndex = itemList.getSelectedIndex();
		
		itemList.deleteAll();
		
		try {

			Vector vCategories = touristData.getCategories(category);
			for (int i=0; i <vCategories.size(); i++) {
				String promotions = (String)vCategories.elementAt(i);
				itemList.append(promotions, null);
			}
			
		} catch (Exception e) {
			navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));
		}
		
		int index = selectedIndex == -1 ? 0 : selectedIndex;
		itemList.setSelectedIndex(index, true);
		return itemList;
	}
	
	/**
	 * Same pattern, filled from touristData.getInfoLocations for the category and item names. The
	 * cached list keeps its selection when an attraction form returns to it.
	 */
	private List buildSubItemList(String category, String attractions) {
		if (subItemList == null) {
			subItemList = new List("Tourist", List.IMPLICIT, new String[0], new Image[0]);
			subItemList.addCommand(getBackCommand());
			subItemList.setCommandListener(this);	
			subItemList.setFitPolicy(Choice.TEXT_WRAP_ON);
		}
		
		int selectedIndex = subItemList.getSelectedIndex();
		
		subItemList.deleteAll();
		
		try {

			Vector vCategories = touristData.getInfoLocations(category, attractions);
			for (int i=0; i <vCategories.size(); i++) {
				String promotions = (String)vCategories.elementAt(i);
			subItemList.append(promotions, null);
			}
		} catch(Exception e) {
			navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));
		}
		int index = selectedIndex == -1 ? 0 : selectedIndex;
		subItemList.setSelectedIndex(index, true);
		return subItemList;
	}

	
	/**
	 * Refills the reused attraction form from touristData.getInfo for the chosen category, item
	 * and sub-item. Each non-empty field is trimmed and appended, and empty or null fields are
	 * skipped. Call is added when a phone number is present and removed otherwise, so the command
	 * matches the attraction shown. A null result leaves the form holding only its Back command.
	 */
	private Form buildAttractionForm(String category, String promotions, String attractions) {
		if (attractionForm == null) {
			attractionForm = new Form("Tourist");
			attractionForm.setCommandListener(this);
			attractionForm.addCommand(getBackCommand());
		}
		attractionForm.deleteAll();
		// After these are nulled, the spacer getters create new instances for this build.
		spacerTop = null;
		spacerMid = null;
		spacerLow=null;
		spacerPhone=null;
		spacerAfter = null;
		try {
			attraction = touristData.getInfo(category, promotions, attractions);
			if (attraction != null) {
				attractionForm.append(getSpacerTop());
				// The first item has a blank label and shows attraction.description followed by
				// two line breaks. The item labelled Description shows attraction.location.
				if ( attraction.description != null && !attraction.description.equals("")) {
					StringItem name = new StringItem(" ", attraction.description.trim()+"\n\n");
					name.setLayout(itemLayout);
					name.setFont(textFont);
					attractionForm.append(name);
					attractionForm.append(getSpacerAfter());
				}
				if (attraction.location!= null && !attraction.location.equals("")) {
					StringItem description = new StringItem("Description: ", attraction.location.trim());
					description.setLayout(itemLayout);
					description.setFont(textFont);
					attractionForm.append(description);
					attractionForm.append(getSpacerMid());
				}
				if (attraction.operatingHours != null && !attraction.operatingHours.equals("")) {
					StringItem operatingHour = new StringItem("Open: ", attraction.operatingHours.trim());
					operatingHour.setLayout(itemLayout);
					operatingHour.setFont(textFont);
					attractionForm.append(operatingHour);
					attractionForm.append(getSpacerLow());
				}
				if (attraction.phoneNumber != null && !attraction.phoneNumber.equals("")) {
					StringItem phone = new StringItem("Phone Number: ", attraction.phoneNumber.trim());
					phone.setLayout(itemLayout);
					phone.setFont(textFont);
					attractionForm.append(phone);
					attractionForm.append(getSpacerPhone());
					attractionForm.addCommand(getCallCommand());
				}
				else {
					attractionForm.removeCommand(getCallCommand());
				}
				if (attraction.gettingThere != null && !attraction.gettingThere.equals("")) {
					StringItem gettingThere = new StringItem("Getting There:  ", attraction.gettingThere.trim());
					gettingThere.setLayout(itemLayout);
					gettingThere.setFont(textFont);
					attractionForm.append(gettingThere);
				}	
			}
		} catch (Exception e) {
			navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));
		}
		return attractionForm;
	}	
	
	/**
	 * Returns the current attraction's number. With no attraction, the NullPointerException is
	 * caught, an error alert is set and null is returned.
	 */
	private String getPhoneNumber(){
		try {
			return attraction.phoneNumber;
		} catch (Exception e) {
			navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));
			
		}
		return null;
	}
	
	/**
	 * Loads the stored rates before the converter form is built, so its Last Update line and
	 * currency preselection use them. A failure shows an error alert over the menu.
	 */
	private void loadCurrencyRates(){
		try {
			currencyRates.loadRates();
			navigator.getDisplay2().setCurrent(buildConverterForm());
		} catch (Exception e) {
			navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));
		}
	}
	
	/**
	 * Replaces the form's last item, which buildConverterForm makes the Last Update line, with a
	 * new line carrying the refreshed date. Failures are rethrown as a bare Exception, so the
	 * update thread shows the default connection text.
	 */
	private void applyRates(CurrencyRates currencyRates) throws Exception {
		try {
			this.currencyRates=currencyRates;
			converterForm.delete(converterForm.size() - 1);		
			updateFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			StringItem idleData = new StringItem("", "Last Update: " + this.currencyRates.updateDate);
			idleData.setLayout(Item.LAYOUT_SHRINK | Item.LAYOUT_LEFT);
			idleData.setFont(updateFont);
			converterForm.append(idleData);
		}
		catch (Exception e) {
			throw new Exception();
		}
	}
	
	/**
	 * Returns the selected entry's full text, from which the Convert handler takes the first three
	 * characters.
	 */
	private String getFromCurrency() throws Exception {
		fromCurrencyChoice.getSelectedIndex();
		return fromCurrencyChoice.getString(fromCurrencyChoice.getSelectedIndex());
	}

	/**
	 * Refills the From group from currencyRates.getCurrencyCodes and selects the entry equal to
	 * usdCurrency, or index 0 when none matches; if several match, the last one wins. Failures are
	 * rethrown as a bare Exception, which buildConverterForm reports with the default connection
	 * text.
	 */
	private ChoiceGroup buildFromChoice() throws Exception {
		int selectedIndex = 0;

		if (fromCurrencyChoice == null) {
				fromCurrencyChoice = new ChoiceGroup("From:", ChoiceGroup.POPUP, new String[0], new Image[0]);
		}
		
		fromCurrencyChoice.deleteAll();
		
		try {
			Vector vCurrencyCode = currencyRates.getCurrencyCodes();
			for (int i = 0; i < vCurrencyCode.size(); i++){
				String currencyCode = (String)vCurrencyCode.elementAt(i);
				fromCurrencyChoice.append(currencyCode, null);
				if (currencyCode.equals(currencyRates.usdCurrency)){
					selectedIndex = i;
				}
			}
			fromCurrencyChoice.addCommand(getSearchCommand());
			fromCurrencyChoice.setItemCommandListener(this);
			
		} catch (Exception e) {
			throw new Exception();
		}
		
		fromCurrencyChoice.setSelectedIndex(selectedIndex, true);
		return fromCurrencyChoice;
		
	}
	
	private String getFromSettingsCurrency() throws Exception {
		fromSettingsChoice.getSelectedIndex();
		return fromSettingsChoice.getString(fromSettingsChoice.getSelectedIndex());
	}

	/**
	 * Same as buildFromChoice for the settings form's copy, also preselecting usdCurrency.
	 */
	private ChoiceGroup buildFromSettingsChoice() throws Exception {
		int selectedIndex = 0;

		if (fromSettingsChoice == null) {
				fromSettingsChoice = new ChoiceGroup("From:", ChoiceGroup.POPUP, new String[0], new Image[0]);
		}
		
		fromSettingsChoice.deleteAll();
		
		try {
			Vector vCurrencyCode = currencyRates.getCurrencyCodes();
			for (int i = 0; i < vCurrencyCode.size(); i++){
				String currencyCode = (String)vCurrencyCode.elementAt(i);
				fromSettingsChoice.append(currencyCode, null);
				if (currencyCode.equals(currencyRates.usdCurrency)){
					selectedIndex = i;
				}
			}
		} catch (Exception e) {
			throw new Exception();
		}
		
		fromSettingsChoice.setSelectedIndex(selectedIndex, true);
		fromSettingsChoice.addCommand(getSearchCommand());
		fromSettingsChoice.setItemCommandListener(this);
		return fromSettingsChoice;
		
	}
	
	/**
	 * Copies the settings selections into the converter groups by index, which relies on both
	 * groups being filled from getCurrencyCodes in the same order. It then stores the chosen codes
	 * in CurrencyRates. Any failure becomes an exception with a fixed message, and commandAction
	 * shows that message as an alert.
	 */
	private void saveSettings() throws Exception {
		try {
			this.fromCurrencyChoice.setSelectedIndex(fromSettingsChoice.getSelectedIndex(), true);
			this.toCurrencyChoice.setSelectedIndex(toSettingsChoice.getSelectedIndex(), true);
			currencyRates.usdCurrency = getFromSettingsCurrency();
			currencyRates.sgdCurrency = getToSettingsCurrency();
		} catch(Exception e) {
			throw new Exception("Unable to update setting");
		}
	}
	
	
	
	private String getToCurrency() throws Exception {		
		return toCurrencyChoice.getString(toCurrencyChoice.getSelectedIndex());
	}

	/**
	 * Mirrors buildFromChoice, but preselects the entry equal to sgdCurrency.
	 */
	private ChoiceGroup buildToChoice() throws Exception {
		int selectedIndex = 0;
		
			if (toCurrencyChoice == null) {
				toCurrencyChoice = new ChoiceGroup("To:", ChoiceGroup.POPUP, new String[0], new Image[0]);
			}
			
			toCurrencyChoice.deleteAll();
			
			try {
				Vector vCurrencyCode = currencyRates.getCurrencyCodes();
				for (int i = 0; i < vCurrencyCode.size(); i++){
					String currencyCode = (String)vCurrencyCode.elementAt(i);
					toCurrencyChoice.append(currencyCode, null);
					if (currencyCode.equals(currencyRates.sgdCurrency)){
						selectedIndex = i;
					}
				}
			} catch (Exception e) {
				throw new Exception();
			}
			
			toCurrencyChoice.setSelectedIndex(selectedIndex, true);
			toCurrencyChoice.addCommand(getSearchCommand());
			toCurrencyChoice.setItemCommandListener(this);
			return toCurrencyChoice;
			
		
	}
	
	private String getToSettingsCurrency() throws Exception {		
		return toSettingsChoice.getString(toSettingsChoice.getSelectedIndex());
	}

	/**
	 * Settings copy of the To group, also preselecting sgdCurrency.
	 */
	private ChoiceGroup buildToSettingsChoice() throws Exception {
		int selectedIndex = 0;
		
			if (toSettingsChoice == null) {
				toSettingsChoice = new ChoiceGroup("To:", ChoiceGroup.POPUP, new String[0], new Image[0]);
			}
			
			toSettingsChoice.deleteAll();
			
			try {
				Vector vCurrencyCode = currencyRates.getCurrencyCodes();
				for (int i = 0; i < vCurrencyCode.size(); i++){
					String currencyCode = (String)vCurrencyCode.elementAt(i);
					toSettingsChoice.append(currencyCode, null);
					if (currencyCode.equals(currencyRates.sgdCurrency)){
						selectedIndex = i;
					}
				}
			} catch (Exception e) {
				throw new Exception();
			}
			
			toSettingsChoice.setSelectedIndex(selectedIndex, true);
			toSettingsChoice.addCommand(getSearchCommand());
			toSettingsChoice.setItemCommandListener(this);
			return toSettingsChoice;
	}
	
	/**
	 * Returns 0 for an empty field, which the Convert handler treats as invalid. Otherwise the
	 * text is parsed, and parseDouble throws NumberFormatException when the text is not a number.
	 */
	private double getAmount(){
		
		if (getAmountField().getString().equals("")){
			return 0;
		}
		
		return Double.parseDouble(getAmountField().getString());
		
	}
	private TextField getAmountField(){
		if (amountField == null){
			// NUMERIC field holding at most 120 characters.
			amountField = new TextField("Amount:", "", 120, TextField.NUMERIC);
		}
		
		return amountField;
	}
	private Spacer getSpacerAfterFrom(){
		if ( spacerAfterFrom== null){
			spacerAfterFrom = new Spacer(1000, 10);
		}
		
		return spacerAfterFrom;
	}
	private Spacer getSpacerAfterTo(){
		if ( spacerAfterTo== null){
			spacerAfterTo = new Spacer(1000, 10);
		}
		
		return spacerAfterTo;
	}
	private Spacer getSpacerAfterAmount(){
		if ( spacerAfterAmount== null){
			spacerAfterAmount = new Spacer(1000, 10);
		}
		
		return spacerAfterAmount;
	}
	private Spacer getSpacerSettingsTop(){
		if ( spacerSettingsTop== null){
			spacerSettingsTop = new Spacer(1000, 10);
		}
		
		return spacerSettingsTop;
	}
	private Spacer getSpacerSettingsMid(){
		if ( spacerSettingsMid== null){
			spacerSettingsMid = new Spacer(1000, 10);
		}
		
		return spacerSettingsMid;
	}
	
	/**
	 * Built once, so later visits show the same groups with whatever was last chosen there. If
	 * building throws, an error alert is shown and the form as built so far is returned.
	 */
	private Form buildSettingsForm(){
		if (settingsForm ==null) {
			try {
				StringItem settings = new StringItem("Select your default currencies ", "");
				
				settingsForm =new Form("Currency converter");
				settingsForm.append(settings);
				settingsForm.append(getSpacerSettingsMid());
				settingsForm.append(buildFromSettingsChoice());
				settingsForm.append(getSpacerSettingsTop());
				settingsForm.append(buildToSettingsChoice());
				settingsForm.addCommand(getBackCommand());
				settingsForm.setCommandListener(this);
				
			} catch ( Exception e ) {
				navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));		
			}
		}
		
		return settingsForm;
	
	}
	/**
	 * Built once, with the Last Update line appended last. applyRates depends on that order when
	 * it swaps the line after a refresh.
	 */
	private Form buildConverterForm(){
		if (converterForm ==null) {
			try {				
				converterForm =new Form("Currency converter");
				updateFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				StringItem idleData = new StringItem("", "Last Update: " + currencyRates.updateDate);
				idleData.setLayout(Item.LAYOUT_SHRINK | Item.LAYOUT_LEFT);
				idleData.setFont(updateFont);

				converterForm.append(buildFromChoice());
				converterForm.append(getSpacerAfterFrom());
				converterForm.append(buildToChoice());
				converterForm.append(getSpacerAfterTo());
				converterForm.append(getAmountField());
				converterForm.append(getSpacerAfterAmount());
				converterForm.append(idleData);
				converterForm.addCommand(getConvertCommand());
				converterForm.addCommand(getUpdateCommand());
				converterForm.addCommand(getSettingsCommand());
				converterForm.addCommand(getAboutCommand());
				converterForm.addCommand(getBackCommand());
				converterForm.setCommandListener(this);
				
			} catch ( Exception e ) {
				navigator.getDisplay2().setCurrent(createErrorAlert(e.getMessage()));		
			}
		}
		
		return converterForm;
	
	}
	
	/**
	 * Rebuilt on each call with a 2000 ms timeout, so it closes on its own and the converter form
	 * returns.
	 */
	private Alert getExchangeUpdatedAlert() {
		exchangeUpdatedAlert = null;
		if (exchangeUpdatedAlert == null) {
			exchangeUpdatedAlert = new Alert(null, "Exchange rates updated", null, AlertType.INFO);
			exchangeUpdatedAlert.setTimeout(2000);
		}
		
		return exchangeUpdatedAlert;
	}

	/**
	 * Modal alert shown by the About command, naming the source of the rate data.
	 */
	private Alert getDataSourceAlert() {
		dataSourceAlert = null;
		if (dataSourceAlert == null) {
			dataSourceAlert = new Alert(null, "Data provided by WebserviceX.NET", null, AlertType.INFO);
			dataSourceAlert.setTimeout(Alert.FOREVER);
		}
		
		return dataSourceAlert;
	}

	private Alert getInvalidAmountAlert() {
		invalidAmountAlert = null;
		if (invalidAmountAlert == null) {
			invalidAmountAlert = new Alert(null, "Please enter a valid amount", null, AlertType.INFO);
			invalidAmountAlert.setTimeout(2000);
		}
		
		return invalidAmountAlert;
	}
	
	/**
	 * Rebuilt on each call as a modal alert holding the conversion result or the rate-unavailable
	 * text.
	 */
	private Alert createConverterAlert(String message){
		convertAlert = null;
		if (convertAlert ==null){
			convertAlert = new Alert(null, "", null, AlertType.INFO);
			convertAlert.setTimeout(Alert.FOREVER);
		}
		
		convertAlert.setString(message);
		return convertAlert;
	}
	
	private Command getConvertCommand() {
		if (convertCommand == null) {
			convertCommand = new Command(
					"Convert",
					Command.SCREEN,
					2
			);
		}
		return convertCommand;
	}

	private Command getUpdateCommand() {
		if (updateCommand == null) {
			updateCommand = new Command(
					"Update",
					Command.SCREEN,
					2
			);
		}
		return updateCommand;
	}
	private Command getSettingsCommand() {
		if (settingsCommand == null) {
			settingsCommand = new Command(
					"Settings",
					Command.SCREEN,
					2
			);
		}
		return settingsCommand;
	}
	private Command getAboutCommand() {
		if (aboutCommand == null) {
			aboutCommand = new Command(
					"About",
					Command.SCREEN,
					3
			);
		}
		return aboutCommand;
	}
	
	/**
	 * Works like createErrorAlert, but takes a title and uses a 2000 ms timeout. A null message or
	 * the word information becomes the default connection text.
	 */
	public Alert createAlert(String errorMessage, String title) {
		try {
			genericAlert = null;
			if (genericAlert == null) {
				if (errorMessage == null ||
					errorMessage.equalsIgnoreCase("information")) {
					errorMessage = "Unable to connect, please try again";
				}				
				genericAlert = new Alert(title, errorMessage, null, AlertType.INFO);
				genericAlert.setTimeout(2000);
			}
		} catch(Exception e) {
			genericAlert.setString("Error alert");
		}
		return genericAlert;
	}
	private Command getSearchCommand() {
		if (searchCommand == null) {
			searchCommand =	(new Command("Search", Command.SCREEN, 1));
		}
	
		return searchCommand;
	
	}
	
	/**
	 * Progress callback for ContentLoader and CurrencyRates downloads. It changes the navigator's
	 * progress text to Downloading... when the text differs, then passes percent out of 100 to the
	 * gauge.
	 */
	public void onProgress(int percent, int position, int pageCount) {
		if ( !navigator.progressAlert.getString().equals("Downloading...")) {
			navigator.setProgressText("Downloading...");
		}
		navigator.updateProgress(percent, 100);
	}

	/**
	 * Static accessors expose this instance's private state and its rate update to other code in
	 * the package.
	 */
	public static void runApplyUpdate(TouristMenu touristMenu) throws Exception {
		touristMenu.applyUpdate();
	}
	
	public static CurrencyRates getCurrencyRates(TouristMenu touristMenu) {
		return touristMenu.currencyRates;
	}
	public static Form getConverterForm(TouristMenu touristMenu) {
		return touristMenu.converterForm;
	}
	public static List getPromoList(TouristMenu touristMenu) {
		return touristMenu.promoList;	
	}
	public static WizardController getNavigator(TouristMenu touristMenu) {
		return touristMenu.navigator;
	}
	public static Image loadPhotoImage(TouristMenu touristMenu,String filename) {
		return loadImage(filename);
	}
	public static int getUpdateIndex(TouristMenu touristMenu) {
		return touristMenu.updateIndex;
	}
	public static int getZoomLevel(TouristMenu touristMenu) {
		return touristMenu.zoomLevel;
	}
	public static ContentLoader getTouristData(TouristMenu touristMenu) {
		return touristMenu.touristData;
	}
	public static ImageCanvas getMapCanvas(TouristMenu touristMenu) {
		return touristMenu.mapCanvas;
	}
	public static int getSelectedIndex(TouristMenu touristMenu) {
		return touristMenu.selectedIndex;
	}
	public static ImageCanvas getPromoImage(TouristMenu touristMenu){
		return touristMenu.promoImage;
	}
	public static int getPendingIndex(TouristMenu touristMenu) {
		return touristMenu.pendingIndex;
	}
	public static int getSavedIndex(TouristMenu touristMenu) {
		return touristMenu.savedIndex;
	}
	public static int getCurrentIndex(TouristMenu touristMenu) {
		return touristMenu.currentIndex;
	}
	/**
	 * Replacing a canvas changes which canvas onImageLoaded recognises, and whether loadMap or
	 * loadFeaturedPromo reuse a cached image. Each setter returns the canvas it stored.
	 */
	public static ImageCanvas setMapCanvas(TouristMenu tourist,
			ImageCanvas canvas) {
		tourist.mapCanvas=canvas;
		return canvas;
	}
	public static ImageCanvas setPromoImage(TouristMenu tourist,ImageCanvas canvas) {
		tourist.promoImage= canvas;
		return canvas;
	}

}
