/*
 * Drives the transport section of a MIDP phone UI. A root list leads to three places: a list of
 * getting-around items, a list of taxi lines dialled through tel: URLs, and a flight-information
 * menu. Flight information offers a status search by airline code and flight number, and a route
 * search. The route search goes from city fields to departure and arrival airport choices, then a
 * list of found routes, a per-route leg form and, for some routes, a leg picker before the status
 * search. commandAction is the single entry point: it dispatches on which cached screen raised the
 * command and switches the display through the WizardController. Network lookups run on new
 * threads behind a "Connecting..." alert and end by showing the result screen, or a two-second
 * alert that returns to the screen the lookup started from. Screens are built lazily into fields,
 * Back handlers null them so they are rebuilt, and searchType remembers which screen started a
 * status search.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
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
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the command listener of every screen it builds, and is set as the service's progress
 * listener before each network call, so both user commands and download progress come back to this
 * one object.
 */
public final class TransportScreen implements CommandListener, ProgressListener {
	/**
	 * Root list; clearFields leaves this reference in place, so coming back to the transport
	 * section reuses the same list and its selection.
	 */
	private List mainMenu;

	private List callList;

	/**
	 * One Back command instance is added to every screen here; commandAction tells the screens
	 * apart by the displayable argument, so within each branch comparing the command is enough.
	 */
	private Command backCommand;

	/**
	 * Alert with no timeout, replaced by a new instance on every makeModalAlert call.
	 */
	private Alert modalAlert;

	/**
	 * Two-second alert from makeAlert; commandAction compares incoming displayables with it, so it
	 * has to reference the alert most recently built.
	 */
	private Alert shortAlert;

	/**
	 * Controller that owns the Display, opens URLs, shows the progress alert and holds the cancel
	 * flag read by the worker threads.
	 */
	private WizardController app;

	/**
	 * Provides the airport lookups, the route results read back through its flights vector and the
	 * status history read through getSortedHistory; later screens read results that an earlier
	 * call left in it.
	 */
	private FlightDataClient service;

	private List flightStatusMenu;

	/**
	 * Status search results; with two or more status entries it holds one summary row, otherwise
	 * one row per entry.
	 */
	private List flightResultList;

	/**
	 * Route search results; row i is expected to describe element i of service.flights, and the
	 * segment and connection screens index service.flights with the row selected here.
	 */
	private List routeList;

	private Form routeForm;

	private Form segmentForm;

	private Form departureForm;

	private Form arrivalForm;

	private Form searchForm;

	private Form detailForm;

	private Form connectionForm;

	private TextField airlineCodeField;

	private TextField departureField;

	private TextField arrivalField;

	private TextField flightNoField;

	/**
	 * Shared by the status search form and the route form; getDateChoice replaces it each time
	 * either form is built, and both forms' Back handlers clear it.
	 */
	private ChoiceGroup dateChoice;

	/**
	 * Cabin class picker on the route form, read only by getFlightResultList.
	 */
	private ChoiceGroup cabinChoice;

	private ChoiceGroup departureAirportChoice;

	private ChoiceGroup arrivalAirportChoice;

	private ChoiceGroup flightChoice;

	private Command checkStatusCommand;

	private Command aboutCommand;

	private Command searchCommand;

	private Command nextCommand;

	private Command viewCommand;

	private Spacer headerSpacer;

	private Spacer segmentSpacer;

	private Spacer gapSpacer;

	private Spacer listSpacer;

	private Spacer itemSpacer;

	/**
	 * Which screen started the current status search: 4 is the flight-number form, 1 and 2 the
	 * segment form, 3 the connection form. Back from the results and failed searches use it to
	 * pick the return screen.
	 */
	private int searchType;

	/**
	 * Copied from the selected route's ItemList.cursor in getSegmentDetailForm; 1 or 2 lets Check
	 * status search straight from the segment form, while any other value opens the connection
	 * form first.
	 */
	private int legCount;

	/**
	 * Set while building the segment form from each leg that has a non-empty value, so after the
	 * loop it holds the last such leg's value; the segment form's Check status reads this field,
	 * flightNumber and departureDate.
	 */
	private String airlineCode;

	private String flightNumber;

	private String departureDate;

	private List airportList;

	/**
	 * Last item loaded by showAttractionDetail; getPhoneNumber reads its phone number for the Call
	 * command.
	 */
	private Attraction attraction;

	private Form attractionForm;

	private Spacer viewSpacer;

	private Spacer descSpacer;

	private Spacer openSpacer;

	private Spacer phoneSpacer;

	private Spacer linkSpacer;

	private Command callCommand;

	private Alert noPhoneAlert;

	/**
	 * Content loader that supplies the getting-around item names and each item's details.
	 */
	private ContentLoader infoService;

	/**
	 * Small plain system font applied to the labelled StringItems of the detail forms.
	 */
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * Layout given to most StringItems: MIDP 2 layout rules, left aligned, with a line break after
	 * each item so every label and value sits on its own row.
	 */
	public int layoutFlags;

	public TransportScreen(FlightDataClient service, WizardController app,
			ConciergeClient conciergeClient, String url, ContentLoader loader) {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		layoutFlags = Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
				| Item.LAYOUT_LEFT;
		this.service = service;
		this.app = app;
		this.infoService = loader;
	}

	/**
	 * Returns null when the resource is missing or cannot be decoded; List.append accepts a null
	 * image, so the menu entry then shows text only.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			// Ignore - image will not appear
			return null;
		}
	}

	/**
	 * Built once; the order of the three entries is the order of the index checks in
	 * commandAction, 0 to 2.
	 */
	public final List getMainMenu() {
		if (mainMenu == null) {
			mainMenu = new List("Transport", Choice.IMPLICIT, new String[0],
					new Image[0]);
			mainMenu.addCommand(getBackCommand());
			mainMenu.setCommandListener(this);
			mainMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
			mainMenu.append("Getting around", loadImage("/Getting-Around.png"));
			mainMenu.append("Call a taxi", loadImage("/Call-Taxi.png"));
			mainMenu.append("Flight information", loadImage("/Flight-Status.png")); 
		}
		return mainMenu;
	}

	/**
	 * Nulls the cached screens, items, commands and both services so the lazy getters build fresh
	 * screens next time; mainMenu, cabinChoice, the controller and plain values such as searchType
	 * and the leg strings keep theirs.
	 */
	private void clearFields() {
		callList = null;
		backCommand = null;
		modalAlert = null;
		shortAlert = null;
		service = null;
		flightResultList = null;
		searchForm = null;
		detailForm = null;
		airlineCodeField = null;
		flightNoField = null;
		dateChoice = null;
		checkStatusCommand = null;
		aboutCommand = null;
		headerSpacer = null;
		segmentSpacer = null;
		gapSpacer = null;
		listSpacer = null;
		itemSpacer = null;
		airportList = null;
		attraction = null;
		attractionForm = null;
		viewSpacer = null;
		descSpacer = null;
		openSpacer = null;
		phoneSpacer = null;
		linkSpacer = null;
		callCommand = null;
		noPhoneAlert = null;
		infoService = null;
		routeForm = null;
		flightStatusMenu = null;
		departureField = null;
		arrivalField = null;
		searchCommand = null;
		departureForm = null;
		arrivalForm = null;
		nextCommand = null;
		departureAirportChoice = null;
		arrivalAirportChoice = null;
		routeList = null;
		viewCommand = null;
		segmentForm = null;
		connectionForm = null;
		flightChoice = null;
	}

	/**
	 * Finds the branch by the identity of the displayable that raised the command, then switches
	 * the display and returns. A command that a branch does not test for has no effect.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// show main menu
		if (displayable == mainMenu) {
			if (command == backCommand) {
				app.resetScreens();
				clearFields();
				app.getDisplay2().setCurrent(app.getMenuCanvas());
				return;
			}

			// List.SELECT_COMMAND is what an IMPLICIT list sends when an entry is chosen; the
			// indexes follow the append order in getMainMenu.
			if (command == List.SELECT_COMMAND) {
				if (mainMenu.getSelectedIndex() == 0) {
					app.getDisplay2().setCurrent(
							showAttractionList("Getting Around",
									"Transportation"));
					return;
				} else if (mainMenu.getSelectedIndex() == 1) {
					app.getDisplay2().setCurrent(getTransportMenu());
					return;
				} else if (mainMenu.getSelectedIndex() == 2) {
					app.getDisplay2().setCurrent(getFlightStatusMenu());
					return;
				}

			}

		} else if (displayable == flightStatusMenu) {
			if (command == backCommand) {

				// Nulled so the next visit rebuilds the menu through getFlightStatusMenu.
				flightStatusMenu = null;
				app.getDisplay2().setCurrent(getMainMenu());
				return;

			}
			if (command == List.SELECT_COMMAND) {
				// Index 0 is the status search by flight number; the other entry opens the route
				// search.
				if (flightStatusMenu.getSelectedIndex() == 0)
					app.getDisplay2().setCurrent(getSearchForm());
				else
					app.getDisplay2().setCurrent(getRouteForm());
				return;
			} else if (command == aboutCommand) {
				app.getDisplay2().setCurrent(
						makeModalAlert("Powered by FlightStats"));
				return;
			}
		} else if (displayable == searchForm) {
			if (command == backCommand) {
				// An Item may belong to only one Form at a time, so the form and the items on it
				// are cleared together; the getters then create new items for the rebuilt form
				// instead of re-adding items still owned by the discarded one.
				searchForm = null;
				dateChoice = null;
				airlineCodeField = null;
				flightNoField = null;
				app.getDisplay2().setCurrent(getFlightStatusMenu());
				return;
			}
			if (command == checkStatusCommand) {
				// Both fields must be non-empty before any network call; the two-argument
				// setCurrent shows the alert and returns to searchForm when it times out.
				if (airlineCodeField.getString().equals("")) {
					app.getDisplay2().setCurrent(
							makeAlert("Please input airline code", null),
							searchForm);

					return;
				} else if (flightNoField.getString().equals("")) {
					app.getDisplay2().setCurrent(
							makeAlert("Please input flight no", null),
							searchForm);
					return;
				} else {
					submitFlightStatus();
					return;
				}
			}

		} else if (displayable == routeForm) {
			if (command == backCommand) {
				routeForm = null;
				departureField = null;
				arrivalField = null;
				dateChoice = null;
				app.getDisplay2().setCurrent(getFlightStatusMenu());
				return;
			}
			if (command == searchCommand) {
				// Same check as the status form but with modal alerts; setCurrent with a lone
				// Alert returns to the screen that was current once the user dismisses it.
				if (departureField.getString() == null
						|| departureField.getString().equals("")) {
					app.getDisplay2().setCurrent(
							makeModalAlert("Please input departure country"));
					return;
				} else if (arrivalField.getString() == null
						|| arrivalField.getString().equals("")) {
					app.getDisplay2().setCurrent(
							makeModalAlert("Please input arrival country"));
					return;
				} else {
					// Starts the first lookup of the route search; its worker thread shows the
					// departure airport choices or an alert.
					fetchDepartureAirports();
					return;
				}

			}

		} else if (displayable == routeList) {
			if (command == backCommand) {
				// The route form stays cached, so going back keeps the cities, date and cabin
				// already entered.
				routeList = null;
				app.getDisplay2().setCurrent(routeForm);
				return;
			}
			// The selected row index is used as the index into service.flights, since
			// getFlightResultList appends one row per result in order.
			if (command == List.SELECT_COMMAND || command == viewCommand) {
				app.getDisplay2().setCurrent(
						getSegmentDetailForm(routeList.getSelectedIndex()));
				// setCurrentItem brings the header spacer, the form's first item, into view so the
				// form opens at its top; it has to be the spacer now on segmentForm, which
				// getSegmentDetailForm has just created.
				app.getDisplay2().setCurrentItem(getHeaderSpacer());
				return;
			}

		} else if (displayable == segmentForm) {
			if (command == backCommand) {
				segmentForm = null;
				app.getDisplay2().setCurrent(routeList);
				return;
			}
			if (command == checkStatusCommand) {
				// The window covers the whole day of the stored departure date: for a value shaped
				// <date>T14:05, the part before T gets T00:00 and T23:59 appended. The value must
				// contain a T, because indexOf returning -1 makes substring throw.
				searchType = legCount;

				String lowerDate = departureDate.substring(0, departureDate
						.indexOf("T"))
						+ "T00:00";
				String upperDate = departureDate.substring(0, departureDate
						.indexOf("T"))
						+ "T23:59";

				// Routes with 1 or 2 legs are searched at once with the values kept from the last
				// leg; for any other count the user first picks a leg on the connection form.
				if (legCount == 1 || legCount == 2) {

					startFlightSearch(airlineCode, flightNumber, lowerDate,
							upperDate, searchType);

				} else {

					app.getDisplay2().setCurrent(getConnectionForm());
					return;
				}

			}

		} else if (displayable == departureForm) {
			if (command == backCommand) {
				// Form and choice are cleared together for the same ownership reason as the search
				// form: a ChoiceGroup owned by a discarded Form cannot be appended to a new one.
				departureForm = null;
				departureAirportChoice = null;

				app.getDisplay2().setCurrent(routeForm);
				return;
			}
			if (command == nextCommand) {

				fetchArrivalAirports();
				return;
			}

		} else if (displayable == arrivalForm) {
			if (command == backCommand) {
				// Back from the arrival step drops both airport steps and returns to the route
				// form, so the departure lookup runs again on the next search.
				arrivalForm = null;
				departureForm = null;
				departureAirportChoice = null;
				arrivalAirportChoice = null;
				app.getDisplay2().setCurrent(routeForm);
				return;
			} else if (command == nextCommand) {

				// Runs the route search on a worker thread; on success the list of routes replaces
				// this form.
				fetchFlightStatus();
				return;
			}

		} else if (displayable == connectionForm) {
			if (command == backCommand) {
				connectionForm = null;
				flightChoice = null;

				app.getDisplay2().setCurrent(segmentForm);
				return;
			}
			if (command == checkStatusCommand) {

				// Copying legCount keeps searchType equal to the value that led here, so Back from
				// the results returns to the connection form when it is 3.
				searchType = legCount;
				int i = routeList.getSelectedIndex();
				ItemList flight = (ItemList) service.flights.elementAt(i);
				int j = flightChoice.getSelectedIndex();
				// j follows the order in which getConnectionChoice appended the legs, so the
				// selected choice is the selected leg.
				FlightLeg leg = (FlightLeg) flight.items.elementAt(j);

				// The window is built from this leg's own departure date, as in the segment form
				// branch, and likewise needs a T in the value.
				String lowerDate = leg.departureDate.substring(0,
						leg.departureDate.indexOf("T"))
						+ "T00:00";

				String upperDate = leg.departureDate.substring(0,
						leg.departureDate.indexOf("T"))
						+ "T23:59";
				startFlightSearch(leg.airlineCode, leg.flightNumber,
						lowerDate, upperDate, searchType);
				return;
			}
		} else if (displayable == shortAlert) {

			// Any command raised on the short alert clears the cancel flag and returns to the
			// status search form.
			app.cancelRequested = 0;
			app.getDisplay2().setCurrent(searchForm);
			return;

		} else if (displayable == flightResultList) {
			if (command == backCommand) {
				// Cleared so loadFlights creates a fresh list next time; the return screen is
				// chosen by searchType.
				flightResultList = null;

				if (searchType == 4) {
					app.getDisplay2().setCurrent(searchForm);
					return;
				} else if (searchType == 1 || searchType == 2) {
					app.getDisplay2().setCurrent(segmentForm);
					return;
				} else if (searchType == 3) {
					app.getDisplay2().setCurrent(connectionForm);
					return;
				}
			} else if (command == List.SELECT_COMMAND) {
				// A failure while building the detail is shown as a modal alert over the list.
				try {
					app.getDisplay2().setCurrent(
							getFlightDetail(flightResultList.getSelectedIndex()));
					app.getDisplay2().setCurrentItem(getHeaderSpacer());
					return;
				} catch (Exception e) {
					app.getDisplay2().setCurrent(makeModalAlert(e.getMessage()));
				}

			}

		} else if (displayable == detailForm) {
			if (command == backCommand) {

				// checkSegments returns 1 when the results list was shown, so Back returns to it;
				// with 0 the search went straight to this detail, so Back skips the list and
				// returns to the screen searchType names, with 1 and 2 both leading to
				// segmentForm.
				detailForm = null;
				try {
					int routeSegments = checkSegments();
					if (routeSegments == 1) {
						app.getDisplay2().setCurrent(flightResultList);
					} else if (routeSegments == 0 && searchType == 4) {

						app.getDisplay2().setCurrent(searchForm);
					} else if (routeSegments == 0 && searchType == 1) {

						app.getDisplay2().setCurrent(segmentForm);
					} else if (routeSegments == 0 && searchType == 2) {

						app.getDisplay2().setCurrent(segmentForm);
					} else if (routeSegments == 0 && searchType == 3) {

						app.getDisplay2().setCurrent(connectionForm);
					}
				} catch (Exception e) {
					app.getDisplay2().setCurrent(makeModalAlert(e.getMessage()));
				}
				return;
			}
		}// show transport call menu
		else if (displayable == callList) {
			if (command == backCommand) {
				callList = null;
				app.getDisplay2().setCurrent(getMainMenu());
				return;
			} else if (command == List.SELECT_COMMAND) {
				// Case numbers follow the append order in getTransportMenu; each opens a tel: URL
				// through the controller, and a platform that cannot handle it reports the failure
				// in a modal alert.
				switch (callList.getSelectedIndex()) {
					case 0:
						try {
							app.openUrl("tel:65522222");
						} catch (ConnectionNotFoundException e) {
							app.getDisplay2().setCurrent(
									makeModalAlert(e.getMessage()));
						}
						break;

					case 1:
						try {
							app.openUrl("tel:65538888");
						} catch (ConnectionNotFoundException e) {
							app.getDisplay2().setCurrent(
									makeModalAlert(e.getMessage()));
						} //Credit Card Bookings / Premier Cabs
						break;

					case 2:
						try {
							app.openUrl("tel:65521111");
						} catch (ConnectionNotFoundException e) {
							app.getDisplay2().setCurrent(
									makeModalAlert(e.getMessage()));
						}
						break; //Comfort CabLink

					case 3:
						try {
							app.openUrl("tel:65522828");
						} catch (ConnectionNotFoundException e) {
							app.getDisplay2().setCurrent(
									makeModalAlert(e.getMessage()));
						} //Comfort Premier Cabs
						break;

					case 4:
						try {
							app.openUrl("tel:65558888");
						} catch (ConnectionNotFoundException e) {
							app.getDisplay2().setCurrent(
									makeModalAlert(e.getMessage()));
						} //SMRT Taxis Skytrek Bookings / Premier Cabs
						break;
				}
				return;
			}
		} else if (displayable == airportList) {

			if (command == backCommand) {
				airportList = null;
				app.getDisplay2().setCurrent(getMainMenu());
			}
			// The selected row's text is the item key passed to the content loader; the view
			// spacer is then scrolled into view so the detail opens at its top.
			if (command == List.SELECT_COMMAND) {
				app.getDisplay2().setCurrent(
						showAttractionDetail("Getting Around", "Transportation",
								airportList.getString(airportList
										.getSelectedIndex())));
				app.getDisplay2().setCurrentItem(getViewSpacer());
				return;
			}

		}

		else if (displayable == attractionForm) {

			if (command == backCommand) {
				// showAttractionList reloads the names and restores the previous selection when it
				// is still in range.
				attractionForm = null;
				app.getDisplay2()
						.setCurrent(
								showAttractionList("Getting Around",
										"Transportation"));
				return;
			}
			if (command == callCommand) {
				// The Call command is on the form only when a phone number was shown; a missing
				// item or number still falls back to the no-phone alert.
				if (getPhoneNumber() != null) {
					try {
						String phoneNumber = "tel:" + getPhoneNumber();
						app.openUrl(phoneNumber);
					} catch (ConnectionNotFoundException e) {
						app.getDisplay2().setCurrent(
								makeModalAlert(e.getMessage()));
					}
				} else
					app.getDisplay2().setCurrent(getNoPhoneAlert());
				return;
			}
		}

	}

	/**
	 * Shows the connecting alert on the calling thread, then does the airport lookup on a new
	 * thread so commandAction does not block on the network. On success the departure form
	 * replaces the alert; on failure a short alert names the error, or says Cancelled when the
	 * controller's cancel flag is 1, and then returns to the route form.
	 */
	private void fetchDepartureAirports() {
		try {
			app.getDisplay2().setCurrent(
					app.createIndeterminateAlert("Connecting..."));
			app.pendingAction = 107;
			// The anonymous Thread reaches this instance's private members through the static
			// accessors at the end of the class.
			Thread thread = new Thread() {
				public final void run() {
					try {
						getApp(TransportScreen.this).resetProgressGauge();
						getApp(TransportScreen.this).getDisplay2().setCurrent(
								getDepartureAirportForm());
					} catch (Exception e) {
						// The flag is cleared after it is read so the next lookup starts
						// uncancelled.
						if (getApp(TransportScreen.this).cancelRequested == 1) {
							getApp(TransportScreen.this).cancelRequested = 0;
							getApp(TransportScreen.this)
									.getDisplay2()
									.setCurrent(
											buildAlert(TransportScreen.this,
													"Cancelled", null),
											getRouteForm(TransportScreen.this));
						} else {
							getApp(TransportScreen.this)
									.getDisplay2()
									.setCurrent(
											buildAlert(TransportScreen.this,
													e.getMessage(), null),
											getRouteForm(TransportScreen.this));
						}
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			// Reached when showing the connecting alert or starting the thread fails; the error
			// alert then returns to the cached route form.
			app.getDisplay2()
					.setCurrent(makeAlert(e.getMessage(), null), routeForm);
		}

	}

	/**
	 * Same pattern as fetchDepartureAirports for the arrival city; failures return to the
	 * departure form, which stays cached with its chosen airport.
	 */
	private void fetchArrivalAirports() {
		try {
			app.getDisplay2().setCurrent(
					app.createIndeterminateAlert("Connecting..."));
			app.pendingAction = 107;
			Thread thread = new Thread() {
				public final void run() {
					try {
						getApp(TransportScreen.this).resetProgressGauge();
						getApp(TransportScreen.this).getDisplay2().setCurrent(
								getArrivalAirportForm());
					} catch (Exception e) {
						if (getApp(TransportScreen.this).cancelRequested == 1) {
							getApp(TransportScreen.this).cancelRequested = 0;
							getApp(TransportScreen.this)
									.getDisplay2()
									.setCurrent(
											buildAlert(TransportScreen.this,
													"Cancelled", null),
											getDepartureForm(TransportScreen.this));
						} else {
							getApp(TransportScreen.this)
									.getDisplay2()
									.setCurrent(
											buildAlert(TransportScreen.this,
													e.getMessage(), null),
											getDepartureForm(TransportScreen.this));
						}
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			app.getDisplay2().setCurrent(
					makeAlert(e.getMessage(), null), departureForm);

		}

	}

	/**
	 * Same pattern for the route search itself: the worker shows the filled route list, and
	 * failures return to the arrival form.
	 */
	private void fetchFlightStatus() {
		try {
			app.getDisplay2().setCurrent(
					app.createIndeterminateAlert("Connecting..."));
			app.pendingAction = 107;
			Thread thread = new Thread() {
				public final void run() {
					try {
						getApp(TransportScreen.this).resetProgressGauge();
						getApp(TransportScreen.this).getDisplay2().setCurrent(
								buildFlightList(TransportScreen.this));
					} catch (Exception e) {
						if (getApp(TransportScreen.this).cancelRequested == 1) {
							getApp(TransportScreen.this).cancelRequested = 0;
							getApp(TransportScreen.this)
									.getDisplay2()
									.setCurrent(
											buildAlert(TransportScreen.this,
													"Cancelled", null),
											getArrivalForm(TransportScreen.this));
						} else {
							getApp(TransportScreen.this)
									.getDisplay2()
									.setCurrent(
											buildAlert(TransportScreen.this,
													e.getMessage(), null),
											getArrivalForm(TransportScreen.this));
						}

					}
				}
			};
			thread.start();
		} catch (Exception e) {
			// The message is prefixed with "exception " here, unlike the worker's alerts.
			app.getDisplay2().setCurrent(
					makeAlert("exception " + e.getMessage(), null), arrivalForm);

		}

	}

	/**
	 * Tells whether the status search showed a results list: 0 when the sorted history has fewer
	 * than two entries, 1 otherwise. Any failure is rethrown as a plain Exception that keeps only
	 * the message.
	 */
	private int checkSegments() throws Exception {
		try {
			Vector sortedHistory = service.getSortedHistory();
			if (sortedHistory.size() < 2)
				return 0;
			else
				return 1;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * Turns the date choice into a one-day window and starts a status search for the typed airline
	 * code and flight number; the chosen day is reached by shifting the current time by whole days
	 * of 86,400,000 ms.
	 */
	private void submitFlightStatus() {
		String lowerDate = null;
		String upperDate = null;
		int flightSelection = 0;
		int year = 0;
		int month = 0;
		int day = 0;
		long theTime = 0;
		long nowTime = 0;

		Calendar calendar = Calendar.getInstance();

		flightSelection = dateChoice.getSelectedIndex();
		// Index 0 steps back one day, 1 keeps today, 2 steps forward one day and any other index
		// forward two; 86,400,000 * 2 is 172,800,000, inside int range.
		if (flightSelection == 0) {
			Date date = calendar.getTime();
			nowTime = date.getTime();

			nowTime -= 86400000 * 1;
			theTime = nowTime;
			date.setTime(theTime);
			calendar.setTime(date);

		} else if (flightSelection == 1) {
			// today: the current date is used as is
		} else if (flightSelection == 2) {
			Date date = calendar.getTime();
			nowTime = date.getTime();

			nowTime += 86400000 * 1;
			theTime = nowTime;
			date.setTime(theTime);
			calendar.setTime(date);
		} else {
			Date date = calendar.getTime();
			nowTime = date.getTime();

			nowTime += 86400000 * 2;
			theTime = nowTime;
			date.setTime(theTime);
			calendar.setTime(date);
		}
		// Calendar.MONTH counts from 0, hence the +1; neither month nor day is zero-padded, so
		// month 3 and day 5 appear as -3-5 in both window strings.
		year = calendar.get(Calendar.YEAR);
		month = (calendar.get(Calendar.MONTH)) + 1;
		day = calendar.get(Calendar.DATE);

		// search window covers the whole chosen day
		lowerDate = year + "-" + month + "-" + day + "T" + "00:00";
		upperDate = year + "-" + month + "-" + day + "T" + "23:59";

		String airlineCode = airlineCodeField.getString();
		String flightNo = flightNoField.getString();
		// Set before the search so the results list, the detail's Back path and any failure all
		// return to the search form.
		searchType = 4;
		startFlightSearch(airlineCode, flightNo, lowerDate, upperDate,
				searchType);

	}

	/**
	 * Runs one status search on a worker thread. Two or more status entries show the results list;
	 * a single entry goes straight to its detail, because loadFlights throws on zero entries.
	 * Failures and cancellations show a short alert and return to the form named by the search
	 * type.
	 */
	private void startFlightSearch(String airlineCode, String flightNo,
			String lowerDate, String upperDate, int searchType) {
		try {
			app.getDisplay2().setCurrent(
					app.createIndeterminateAlert("Connecting..."));
			app.pendingAction = 107;
			// The parameters are copied into final locals because an anonymous class may only
			// capture final local variables.
			final String airlineC;
			final String flightN;
			final String lower;
			final String upper;
			final int search;

			airlineC = airlineCode;
			flightN = flightNo;
			lower = lowerDate;
			upper = upperDate;
			search = searchType;
			Thread thread = new Thread() {
				public final void run() {
					try {
						int availableFlights = requestFlights(
								TransportScreen.this, airlineC, flightN, lower,
								upper);

						getApp(TransportScreen.this).resetProgressGauge();
						// loadFlights throws rather than return 0, so the else branch handles
						// exactly one entry, and index 1 selects that entry's own detail.
						if (availableFlights >= 2) {
							getApp(TransportScreen.this).getDisplay2()
									.setCurrent(
											getFlightResults(TransportScreen.this));
						} else {
							getApp(TransportScreen.this).getDisplay2()
									.setCurrent(
											buildFlightDetail(
													TransportScreen.this, 1));
							getApp(TransportScreen.this).getDisplay2()
									.setCurrentItem(
											getHeaderSpacer());
						}
					} catch (Exception e) {

						// search holds the type captured when the thread was created, so the
						// return screen does not follow later changes to the searchType field.
						if (getApp(TransportScreen.this).cancelRequested == 1) {
							getApp(TransportScreen.this).cancelRequested = 0;
							if (search == 4) {
								getApp(TransportScreen.this)
										.getDisplay2()
										.setCurrent(
												buildAlert(TransportScreen.this,
														"Cancelled", null),
												searchFormOf(TransportScreen.this));
							} else if (search == 1 || search == 2) {
								getApp(TransportScreen.this)
										.getDisplay2()
										.setCurrent(
												buildAlert(TransportScreen.this,
														"Cancelled", null),
												getSegmentForm(TransportScreen.this));
							} else if (search == 3) {
								getApp(TransportScreen.this)
										.getDisplay2()
										.setCurrent(
												buildAlert(TransportScreen.this,
														"Cancelled", null),
												connectionFormOf(TransportScreen.this));
							}
						} else {

							if (search == 4) {
								getApp(TransportScreen.this)
										.getDisplay2()
										.setCurrent(
												buildAlert(TransportScreen.this,
														e.getMessage(), null),
												searchFormOf(TransportScreen.this));
							} else if (search == 1 || search == 2) {
								getApp(TransportScreen.this)
										.getDisplay2()
										.setCurrent(
												buildAlert(TransportScreen.this,
														e.getMessage(), null),
												getSegmentForm(TransportScreen.this));
							} else if (search == 3) {
								getApp(TransportScreen.this)
										.getDisplay2()
										.setCurrent(
												buildAlert(TransportScreen.this,
														e.getMessage(), null),
												connectionFormOf(TransportScreen.this));
							}
						}
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			// The parameter shadows the field here and carries the value the caller passed.
			if (searchType == 4)
				app.getDisplay2().setCurrent(
						makeAlert(e.getMessage(), null), searchForm);
			else if (searchType == 1 || searchType == 2)
				app.getDisplay2().setCurrent(
						makeAlert(e.getMessage(), null), segmentForm);
			else if (searchType == 3)
				app.getDisplay2().setCurrent(
						makeAlert(e.getMessage(), null), connectionForm);
		}
	}

	/**
	 * Forgetting the spacers makes the getters create new ones for the form being filled, so
	 * getHeaderSpacer returns the spacer on that form when commandAction scrolls to it.
	 */
	private void clearSpacers() {
		headerSpacer = null;
		segmentSpacer = null;
		gapSpacer = null;
		listSpacer = null;
		itemSpacer = null;
	}

	/**
	 * 
	 * @param airlineCode
	 * @param flightNo
	 * @param lowerDate
	 *            lower date limit for search
	 * @param upperDate
	 *            upper date limit for search
	 * @return number of flight segments found
	 * @throws Exception
	 */

	private int loadFlights(String airlineCode, String flightNo,
			String lowerDate, String upperDate) throws Exception {

		// Created once and refilled on every search; it keeps its Back command and listener.
		if (flightResultList == null) {
			flightResultList = new List("Transport", Choice.IMPLICIT,
					new String[0], new Image[0]);
			flightResultList.addCommand(getBackCommand());
			flightResultList.setCommandListener(this);
			flightResultList.setFitPolicy(Choice.TEXT_WRAP_ON);
		}

		// The selection is read before deleteAll empties the list and restored below; an empty
		// list reports -1.
		int i = flightResultList.getSelectedIndex();
		flightResultList.deleteAll();

		Vector sorted = null;

		try {
			// Registering as listener before the request routes download progress to onProgress.
			service.listener = this;
			service.fetchFlightStatus(airlineCode, flightNo, lowerDate,
					upperDate);
			sorted = service.getSortedHistory();

			// Two or more entries collapse into one summary row from the first entry's origin to
			// the last entry's destination; otherwise each entry gets its own origin - destination
			// row.
			if (sorted.size() >= 2) {
				FlightStatus start = (FlightStatus) sorted.elementAt(0);
				String port1 = start.originCode;
				FlightStatus end = (FlightStatus) sorted.elementAt(sorted
						.size() - 1);
				String port2 = end.destinationCode;
				flightResultList.append("Multi-segment flight \n" + port1
						+ " - " + port2, null);
			} else {
				for (int j = 0; j < sorted.size(); j++) {
					FlightStatus fo = (FlightStatus) sorted.elementAt(j);
					flightResultList.append(fo.originCode + " - "
							+ fo.destinationCode, null);
				}
			}

			// An empty result is reported as an error after the list was cleared, so the caller
			// shows an alert instead of an empty list.
			if (sorted.size() == 0) {
				throw new Exception("Flight information not available : ");
			}
		} catch (Exception e) {
			// Rewrapping keeps only the message, which the worker shows in its alert.
			throw new Exception(e.getMessage());
		}

		// Restores the earlier row, or selects the first row when nothing was selected.
		if (i != -1)
			flightResultList.setSelectedIndex(i, true);
		else
			flightResultList.setSelectedIndex(0, true);

		return sorted.size();
	}

	/**
	 * Rebuilds the detail form for a results row: index 0 is the summary of all segments, and any
	 * other index k shows status entry k - 1, which matches the single-entry path passing 1.
	 */
	private Form getFlightDetail(int menuIndex) throws Exception {
		if (detailForm == null) {
			detailForm = new Form("Transport");
			detailForm.addCommand(getBackCommand());
			detailForm.setCommandListener(this);
		}
		// Clearing the form and the spacers first keeps the previous detail from showing and makes
		// each spacer new to this form.
		detailForm.deleteAll();
		clearSpacers();

		try {
			if (menuIndex == 0)
				return fillSegmentForm(detailForm);
			else
				return fillFlightDetail(menuIndex, detailForm);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 
	 * @param estDays
	 *            day offset subtracted from arrDays
	 * @param arrDays
	 *            day offset; the difference is taken off the hours
	 * @param schedDep
	 *            scheduled time
	 * @param actualDep
	 *            estimated or actual time
	 * @return the delay as text, or "none"
	 * @throws Exception
	 */

	private String computeDelay(String estDays, String arrDays,
			String schedDep, String actualDep) throws Exception {
		int delayHour = 0;
		int delayMin = 0;
		int numDays = 0;
		String delayTime = null;
		String schedDepDate = null;
		String schedDepTime = null;
		String actuallDepDate = null;
		String actuallDepTime = null;

		// Both timestamps need the yyyy-mm-dd date in characters 0 to 9 and the hh:mm:ss time in
		// 11 to 18; a shorter string makes substring throw.
		schedDepDate = schedDep.substring(0, 10);
		schedDepTime = schedDep.substring(11, 19);
		actuallDepDate = actualDep.substring(0, 10);
		actuallDepTime = actualDep.substring(11, 19);

		numDays = 0;
		delayMin = 0;
		// Minutes from the scheduled time up to its next full hour plus the actual minutes.
		// Scheduled 10:50 and actual 12:10 give 60 - 50 + 10 = 20.
		int minuteDiff = 60
				- Integer.parseInt(schedDepTime.substring(3, 5))
				+ Integer.parseInt(actuallDepTime.substring(3, 5));

		// When the actual hour is exactly one after the scheduled hour: scheduled 10:50, actual
		// 11:10 gives minuteDiff 20, so 0 hours and 20 minutes.
		if ((Integer.parseInt(schedDepTime.substring(0, 2)) + 1) == (Integer
				.parseInt(actuallDepTime.substring(0, 2)))) {
			if (minuteDiff >= 60) {
				delayHour = 1;
				delayMin = minuteDiff - 60; //number of minutes delayed
			} else {
				delayHour = 0;
				delayMin = minuteDiff;
			}
		} else if ((Integer.parseInt(schedDepTime.substring(0, 2)) <= (Integer
				.parseInt(actuallDepTime.substring(0, 2)))))

		{
			// Case of a later or equal hour. Scheduled 10:50, actual 12:10: minuteDiff 20 is below
			// 60, so hours are 12 - 10 - 1 = 1 and minutes 20. Scheduled 10:20, actual 10:50:
			// minuteDiff 90, hours -1 raised to 0 by the increment, minutes 30.
			if (minuteDiff >= 60) {
				delayHour = (Integer.parseInt(actuallDepTime.substring(0, 2)))
						- (Integer.parseInt(schedDepTime.substring(0, 2))) - 1;
				delayHour++;
				delayMin = minuteDiff - 60;
			} else {
				delayHour = (Integer.parseInt(actuallDepTime.substring(0, 2)))
						- (Integer.parseInt(schedDepTime.substring(0, 2))) - 1;

				delayMin = minuteDiff;
				// An actual time earlier in the same hour, such as scheduled 10:50 and actual
				// 10:20, gives -1 hours and is reported as no delay.
				if (delayHour <= -1) {
					delayHour = 0;
					delayMin = 0;
				}
			}
		}

		// When the dates differ, the hours and minutes found above are recomputed across midnight.
		if (!schedDepDate.equals(actuallDepDate)) {
			int date = 0;

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, Integer.parseInt(schedDepDate.substring(0, 4)));
			calendar.set(Calendar.MONTH, Integer.parseInt(schedDepDate.substring(5, 7)) - 1);
			calendar.set(Calendar.DATE, Integer.parseInt(schedDepDate.substring(8, 10)));
			Date date1 = calendar.getTime();
			long theTime = date1.getTime();

			// count the days from the scheduled date until the day of the actual date
			for (int j = 1; j < 5; j++) {

				// Steps one day at a time, up to four days, until the day of month equals the
				// actual date's day; setting j to 6 ends the loop. Only the day of month is
				// compared.
				theTime += 86400000 * 1;
				date1.setTime(theTime); //set date
				date1.toString();
				calendar.setTime(date1); //set calendar

				date = calendar.get(Calendar.DATE);

				if (date == Integer.parseInt((actuallDepDate.substring(8,
						actuallDepDate.length())))) {
					numDays = j;
					j = 6;
				}

			}

			// Hours from the scheduled hour to midnight plus the actual hour; each whole day after
			// the first adds 24 more.
			delayHour = 24
					- Integer.parseInt(schedDepTime.substring(0, 2))
					+ Integer.parseInt(actuallDepTime.substring(0, 2));

			if (numDays != 1) {
				int numDays1 = numDays - 1;
				delayHour += numDays1 * 24;
			}
			// the minutes, as on the same day
			delayMin = minuteDiff % 60;
			// Removes the extra hour counted in minuteDiff. Scheduled 23:50, actual 00:10 the next
			// day: 24 - 23 + 0 = 1 hour, minuteDiff 20, then 1 + 20 / 60 - 1 = 0 hours and 20
			// minutes.
			delayHour += minuteDiff / 60 - 1;

		}

		// Subtracts arrDays minus estDays from the hours; every caller in this class passes 0 for
		// both, so this step leaves the result unchanged here.
		if (!estDays.equals(arrDays)) {
			int tempHour = Integer.parseInt(arrDays)
					- Integer.parseInt(estDays);
			delayHour -= tempHour;
		}

		// Zero hours and zero minutes read none, zero hours shows minutes only, otherwise both
		// parts are shown.
		if (delayHour == 0 && delayMin == 0)
			delayTime = "none";
		else if (delayHour == 0)
			delayTime = delayMin + " minute(s)";
		else
			delayTime = delayHour + " hour(s) " + delayMin + " minute(s)";
		return delayTime;
	}

	/**
	 * Fills the summary of a multi-segment status result: each segment's route, the summed flight
	 * time, and for each pair of consecutive segments the transit airport and the time between one
	 * arrival and the next departure.
	 */
	private Form fillSegmentForm(Form detailForm) throws Exception {
		try {
			Vector sortedHistory = service.getSortedHistory();
			FlightStatus flightSegment = null;
			//flight travel time in minutes
			int travelTime = 0;
			detailForm.append(getHeaderSpacer());

			StringItem segmentsItem = new StringItem("Segments: ", "");
			segmentsItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
					| Item.LAYOUT_LEFT);
			segmentsItem.setFont(font);

			detailForm.append(segmentsItem);

			for (int i = 0; i < sortedHistory.size(); i++) {
				flightSegment = (FlightStatus) sortedHistory.elementAt(i);
				detailForm.append(flightSegment.originCode + " - "
						+ flightSegment.destinationCode + "\n");
				// durationMinutes is summed as an int and handed to formatDuration as a decimal
				// string.
				travelTime += flightSegment.durationMinutes;
			}
			detailForm.append(getSegmentSpacer());
			sortedHistory.elementAt(0);

			// total minutes formatted for display
			StringItem flightTime = new StringItem("Total flight duration: ",
					FlightStatus.formatDuration(travelTime + ""));

			flightTime.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
					| Item.LAYOUT_LEFT);

			flightTime.setFont(font);
			detailForm.append(flightTime);

			detailForm.append(getGapSpacer());
			detailForm.append(getListSpacer());
			String transitAirport = "";
			String transitDuration = "";
			FlightStatus firstLeg = null;
			FlightStatus secondLeg = null;
			// Each pass pairs entry i with entry i - 1, so n segments give n - 1 transits and a
			// single segment gives none.
			for (int i = 1; i <= (sortedHistory.size()) - 1; i++) {
				firstLeg = (FlightStatus) sortedHistory.elementAt(i - 1);
				secondLeg = (FlightStatus) sortedHistory.elementAt(i);
				// The transit airport reads code - name, code alone, name alone, or unknown,
				// depending on which of the two are non-empty.
				if (secondLeg.originCode != null
						&& !secondLeg.originCode.equals("")) {
					if (secondLeg.originName == null) {
						transitAirport = secondLeg.originCode;
					} else if (!secondLeg.originName.equals(""))
						transitAirport = secondLeg.originCode + " - "
								+ secondLeg.originName;
					else
						//no airport details available
						transitAirport = secondLeg.originCode;
				} else if (secondLeg.originName != null
						&& !secondLeg.originName.equals("")) {
					if (secondLeg.originName == null) {
						transitAirport = "unknown";
					} else if (!secondLeg.originName.equals(""))
						transitAirport = secondLeg.originName;
					else
						transitAirport = "unknown";
				} else
					transitAirport = "unknown";
				StringItem airport = new StringItem("Transit at : ", transitAirport);
				airport.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
						| Item.LAYOUT_LEFT);
				airport.setFont(font);
				detailForm.append(airport);
				// These spacers are created per row and never stored, so no getter has to reset
				// them.
				detailForm.append(new Spacer(1000, 10));

				// Transit time reuses computeDelay with the arrival as the scheduled time: arrival
				// ...T08:30:00 and next departure ...T10:15:00 on the same date give 60 - 30 + 15
				// = 45 minutes and 10 - 8 - 1 = 1 hour, shown as 1 hour(s) 45 minute(s).
				if (firstLeg.arrivalDate != null && secondLeg.departureDate != null
						&& !firstLeg.arrivalDate.equals("")
						&& !secondLeg.departureDate.equals(""))
					transitDuration = computeDelay("0", "0", firstLeg.arrivalDate,
							secondLeg.departureDate) + "";
				else
					transitDuration = "unknown \n\n";
				StringItem date = new StringItem("Transit duration: ", transitDuration);
				date.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER
						| Item.LAYOUT_LEFT);
				date.setFont(font);
				detailForm.append(date);
				detailForm.append(new Spacer(1000, 10));

			}

			return detailForm;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Fills the detail of one status entry; menuIndex k reads sorted entry k - 1. Each field falls
	 * back to unknown when absent, and a timestamp is shown as its first ten characters followed
	 * by the time part after its T.
	 */
	private Form fillFlightDetail(int menuIndex, Form detailForm)
			throws Exception {
		try {
			Vector sortedHistory = service.getSortedHistory();
			FlightStatus flightSegment = (FlightStatus) sortedHistory
					.elementAt(menuIndex - 1);

			StringItem from = new StringItem("From: ", "");
			from.setLayout(layoutFlags);

			StringItem to = new StringItem("To: ", "");
			to.setLayout(layoutFlags);

			detailForm.append(getHeaderSpacer());

			String outputString = null;

			if (flightSegment.airlineName == null || flightSegment.airlineName.equals("")) {
				outputString = "unknown \n";
			} else
				outputString = flightSegment.airlineName + "\n";

			StringItem airline = new StringItem("Airline: ", outputString);
			airline.setLayout(layoutFlags);
			airline.setFont(font);
			detailForm.append(airline);

			if (flightSegment.flightNumber != null
					&& !flightSegment.flightNumber.equals(""))
				detailForm.append("Flight No: " + flightSegment.flightNumber
						+ "\n");

			if (flightSegment.aircraftType == null
					|| flightSegment.aircraftType.length() == 0) {
				outputString = "unknown\n";
			} else
				outputString = flightSegment.aircraftType + "\n";
			StringItem equipment = new StringItem("Equipment: ", outputString);
			equipment.setLayout(layoutFlags);

			detailForm.append(getItemSpacer());
			detailForm.append(equipment);
			detailForm.append(getSegmentSpacer());

			detailForm.append(from);
			if (flightSegment.originCode != null
					&& !flightSegment.originCode.equals("")) {
				if (flightSegment.originName != null
						&& !flightSegment.originName.equals(""))
					detailForm.append(flightSegment.originCode + " - "
							+ flightSegment.originName + "\n");
				else
					detailForm.append(flightSegment.originCode + "\n");
			} else if (flightSegment.originName != null
					&& flightSegment.originName.length() != 0)
				detailForm.append(flightSegment.originName + "\n");

			else
				detailForm.append("unknown \n");

			if (flightSegment.scheduledDepartureDate != null
					&& flightSegment.scheduledDepartureDate.length() != 0) {

				detailForm.append("Scheduled departure date: " + "\n"
						+ flightSegment.scheduledDepartureDate.substring(0, 10)
						+ " "
						+ flightSegment.scheduledDepartureDate.substring(11,
								flightSegment.scheduledDepartureDate.length())
						+ "\n");
			} else
				detailForm.append("Scheduled departure date: "
						+ "unknown \n");

			if (flightSegment.departureDate != null
					&& flightSegment.departureDate.length() != 0)
				detailForm.append(flightSegment.departureDateLabel + " " + "\n"
						+ flightSegment.departureDate.substring(0, 10) + " "
						+ flightSegment.departureDate.substring(11,
								flightSegment.departureDate.length())
						+ "\n");
			else
				detailForm.append(flightSegment.departureDateLabel + " "
						+ "unknown \n");

			// A departure delay is computed only when both the scheduled and the actual or
			// estimated departure are present; the label text carried by the entry decides whether
			// it reads as estimated.
			if (flightSegment.departureDate != null
					&& flightSegment.departureDate.length() != 0
					&& flightSegment.scheduledDepartureDate != null
					&& flightSegment.scheduledDepartureDate.length() != 0) {
				if (flightSegment.departureDateLabel
						.equals("Estimated departure date:"))
					detailForm.append("Estimated departure delay: "
							+ computeDelay("0", "0",
									flightSegment.scheduledDepartureDate,
									flightSegment.departureDate) + "\n");
				else
					detailForm.append("Departure delay: "
							+ computeDelay("0", "0",
									flightSegment.scheduledDepartureDate,
									flightSegment.departureDate) + "\n");
			} else
				detailForm.append("Estimated departure delay: " + "unknown \n");
			if (flightSegment.departureGate != null
					&& !flightSegment.departureGate.equals(""))
				detailForm.append("Departure gate: "
						+ flightSegment.departureGate + "\n");
			else
				detailForm.append("Departure gate: unknown" + "\n");
			if (flightSegment.departureTerminal != null
					&& !flightSegment.departureTerminal.equals(""))
				detailForm.append("Departure terminal: "
						+ flightSegment.departureTerminal + "\n");
			else
				detailForm.append("Departure terminal: unknown" + "\n");

			detailForm.append(getGapSpacer());
			detailForm.append(to);

			if (flightSegment.destinationCode != null
					&& !flightSegment.destinationCode.equals("")) {
				if (flightSegment.destinationName != null
						&& !flightSegment.destinationName.equals(""))
					detailForm.append(flightSegment.destinationCode + " - "
							+ flightSegment.destinationName + "\n");
				else
					detailForm.append(flightSegment.destinationCode + "\n");
			} else if (flightSegment.destinationName != null
					&& !flightSegment.destinationName.equals(""))
				detailForm.append(flightSegment.destinationName + "\n");
			else
				detailForm.append("unknown \n");

			// Arrival times are cut at index 19, while departure times above run to the end of the
			// string.
			if (flightSegment.scheduledArrivalDate != null
					&& !flightSegment.scheduledArrivalDate.equals(""))
				detailForm.append("Scheduled arrival date: " + "\n"
						+ flightSegment.scheduledArrivalDate.substring(0, 10) + " "
						+ flightSegment.scheduledArrivalDate.substring(11, 19)
						+ "\n");
			else
				detailForm.append("Scheduled arrival date: " + "unknown \n");

			if (flightSegment.arrivalDate != null
					&& !flightSegment.arrivalDate.equals(""))
				detailForm.append(flightSegment.arrivalDateLabel + "\n"
						+ flightSegment.arrivalDate.substring(0, 10) + " "
						+ flightSegment.arrivalDate.substring(11, 19) + "\n");
			else
				detailForm.append(flightSegment.arrivalDateLabel + " "
						+ "unknown \n");
			if (flightSegment.arrivalDate != null
					&& !flightSegment.arrivalDate.equals("")) {
				if (flightSegment.arrivalDateLabel
						.equals("Estimated arrival date:"))
					detailForm.append("Estimated arrival delay: "
							+ computeDelay("0", "0",
									flightSegment.scheduledArrivalDate,
									flightSegment.arrivalDate) + "\n");
				else
					detailForm.append("Arrival delay: "
							+ computeDelay("0", "0",
									flightSegment.scheduledArrivalDate,
									flightSegment.arrivalDate) + "\n");
			} else
				detailForm.append("Estimated arrival delay: " + "unknown \n");
			if (flightSegment.arrivalGate != null
					&& !flightSegment.arrivalGate.equals(""))
				detailForm.append("Arrival gate: " + flightSegment.arrivalGate
						+ "\n");
			else
				detailForm.append("Arrival gate: unknown" + "\n");
			if (flightSegment.arrivalTerminal != null
					&& !flightSegment.arrivalTerminal.equals(""))
				detailForm.append("Arrival terminal: "
						+ flightSegment.arrivalTerminal + "\n");
			else
				detailForm.append("Arrival terminal: unknown" + "\n");
			detailForm.append(getListSpacer());

			if (flightSegment.status != null && !flightSegment.status.equals(""))
				detailForm.append("Status: " + flightSegment.status + "\n");
			else
				detailForm.append("Status: " + "unknown \n");

			// duration is shown as stored, unlike the summary, which formats summed minutes.
			detailForm.append("Flight duration: " + flightSegment.duration
					+ "\n");

			return detailForm;
		} catch (Exception e) {
			// The stack trace is printed before the exception is rewrapped with only its message.
			e.printStackTrace();
			throw new Exception(e.getMessage());

		}
	}

	/**
	 * Spacer getters create the spacer on first use and return that instance until its field is
	 * cleared; a minimum width of 1000 pixels makes the spacer fill its row on a phone-sized form,
	 * leaving a 10-pixel gap.
	 */
	public final Spacer getHeaderSpacer() {
		if (headerSpacer == null) {
			headerSpacer = new Spacer(1000, 10);
		}
		return headerSpacer;
	}

	private Spacer getSegmentSpacer() {
		if (segmentSpacer == null) {
			segmentSpacer = new Spacer(1000, 10);
		}
		return segmentSpacer;
	}

	private Spacer getGapSpacer() {
		if (gapSpacer == null) {
			gapSpacer = new Spacer(1000, 10);
		}
		return gapSpacer;
	}

	private Spacer getListSpacer() {
		if (listSpacer == null) {
			listSpacer = new Spacer(1000, 10);
		}
		return listSpacer;
	}

	private Spacer getItemSpacer() {
		if (itemSpacer == null) {
			itemSpacer = new Spacer(1000, 10);
		}
		return itemSpacer;
	}

	/**
	 * Builds a new two-second alert and stores it in shortAlert so commandAction can recognise it;
	 * a null message, or one equal to information in any letter case, is replaced by a generic
	 * connection message.
	 */
	private Alert makeAlert(String string, String title) {
		try {
			shortAlert = null;
			if (shortAlert == null) {
				if ((string == null)
						|| (string.equalsIgnoreCase("information"))) {
					string = "Unable to connect, please try again";
				}
				shortAlert = new Alert(title, string, null, AlertType.INFO);
				shortAlert.setTimeout(2000);
			}
		} catch (Exception e) {
			// fall back to a generic message
			shortAlert.setString("Error alert");

		}
		return shortAlert;

	}

	/**
	 * Builds a new alert with an unlimited timeout, so it stays until dismissed; null or
	 * information messages get the same generic text as makeAlert.
	 */
	private Alert makeModalAlert(String string) {
		modalAlert = null;
		if (modalAlert == null) {
			if ((string == null) || (string.equalsIgnoreCase("information"))) {
				string = "Unable to connect, please try again";
			}
			modalAlert = new Alert(null, string, null, AlertType.INFO);
			modalAlert.setTimeout(Alert.FOREVER);
		}
		return modalAlert;

	}

	/**
	 * Command getters create each command once; all use priority 1 and leave placement to the
	 * platform.
	 */
	private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 1);
		}
		return backCommand;
	}

	private Command getViewCommand() {
		if (viewCommand == null) {
			viewCommand = new Command("View", Command.SCREEN, 1);
		}
		return viewCommand;
	}

	private Command getNextCommand() {
		if (nextCommand == null) {
			nextCommand = new Command("Next", Command.SCREEN, 1);
		}
		return nextCommand;
	}

	private Command getAboutCommand() {
		if (aboutCommand == null) {
			aboutCommand = new Command("About", Command.SCREEN, 1);
		}
		return aboutCommand;
	}

	private Command getCheckStatusCommand() {
		if (checkStatusCommand == null) {
			checkStatusCommand = new Command("Check status", Command.SCREEN, 1);
		}
		return checkStatusCommand;
	}

	/**
	 * Free text up to 120 characters; the flight number field below accepts digits only, through
	 * TextField.NUMERIC.
	 */
	private TextField getAirlineCodeField() {
		if (airlineCodeField == null) {
			airlineCodeField = new TextField("Airline code:", "",
					120, TextField.ANY);
		}
		return airlineCodeField;
	}

	private TextField getFlightNoField() {
		if (flightNoField == null) {
			flightNoField = new TextField("Flight no:", "", 120,
					TextField.NUMERIC);
		}
		return flightNoField;
	}

	/**
	 * Creates a new group on every call, so each form that calls it gets its own and dateChoice
	 * points to the newest. The four entries are in the day-offset order that submitFlightStatus
	 * and getFlightResultList decode by index.
	 */
	private ChoiceGroup getDateChoice() {
		dateChoice = null;
		if (dateChoice == null) {
			dateChoice = new ChoiceGroup("Departure date",
					Choice.POPUP, new String[0], new Image[0]);
			dateChoice.append("Yesterday", null);
			dateChoice.append("Today", null);
			dateChoice.append("Tomorrow", null);
			dateChoice.append("Day after tomorrow", null);
		}
		return dateChoice;
	}

	/**
	 * Built once with its fields; commandAction validates by reading these same field objects.
	 */
	private Form getSearchForm() {
		if (searchForm == null) {
			searchForm = new Form("Transport");
			searchForm.append(getAirlineCodeField());
			searchForm.append(getFlightNoField());
			searchForm.append(getDateChoice());
			searchForm.addCommand(getCheckStatusCommand());
			searchForm.addCommand(getBackCommand());
			searchForm.setCommandListener(this);
		}
		return searchForm;
	}

	/**
	 * Entry order matches the index test in commandAction; the About command shows a fixed modal
	 * message.
	 */
	private List getFlightStatusMenu() {
		if (flightStatusMenu == null) {
			flightStatusMenu = new List("Transport", Choice.IMPLICIT,
					new String[0], new Image[0]);
			flightStatusMenu.addCommand(getBackCommand());
			flightStatusMenu.addCommand(getAboutCommand());
			flightStatusMenu.setCommandListener(this);
			flightStatusMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
			flightStatusMenu.append("Flight status", null);
			flightStatusMenu.append("Flight search by route", null);
		}
		return flightStatusMenu;
	}

	/**
	 * The city fields, cabin picker and Search command are created inline here, so those fields
	 * are set only once this form has been built.
	 */
	private Form getRouteForm() {
		if (routeForm == null) {
			routeForm = new Form("Transport");
			routeForm.append(departureField = new TextField("Departure city:", "", 120, TextField.ANY));
			routeForm.append(arrivalField = new TextField("Arrival city:", "", 120, TextField.ANY));
			routeForm.append(getDateChoice());
			routeForm.append(cabinChoice = new ChoiceGroup("Cabin class", Choice.POPUP,
					new String[] {"Economy", "Business", "First"}, null));
			routeForm.addCommand(searchCommand = new Command("Search", Command.SCREEN, 1));
			routeForm.addCommand(getBackCommand());
			routeForm.setCommandListener(this);
		}
		return routeForm;
	}

	/**
	 * Runs on the worker thread: it does the airport lookup through getDepartureAirportChoice,
	 * which throws when nothing is found so the worker shows an alert. deleteAll detaches the old
	 * choice before it is appended again.
	 */
	public final Form getDepartureAirportForm() throws Exception {
		if (departureForm == null) {
			departureForm = new Form("Transport");
			departureForm.addCommand(getNextCommand());
			departureForm.addCommand(getBackCommand());
			departureForm.setCommandListener(this);

		}
		departureForm.deleteAll();
		departureForm.append(getDepartureAirportChoice());
		return departureForm;

	}

	public final Form getArrivalAirportForm() throws Exception {

		if (arrivalForm == null) {
			arrivalForm = new Form("Transport");
			arrivalForm.addCommand(getNextCommand());
			arrivalForm.addCommand(getBackCommand());
			arrivalForm.setCommandListener(this);
		}
		arrivalForm.deleteAll();
		arrivalForm.append(getArrivalAirportChoice());
		return arrivalForm;
	}

	/**
	 * Looks up airports that match the departure city text and lists them as exclusive choices;
	 * the listed strings are later passed unchanged to the route search. An empty result throws.
	 */
	private ChoiceGroup getDepartureAirportChoice() throws Exception {

		Vector airports = new Vector();
		if (departureAirportChoice == null) {
			departureAirportChoice = new ChoiceGroup("Departure airport",
					Choice.EXCLUSIVE, new String[0], new Image[0]);
		}
		departureAirportChoice.deleteAll();

		service.listener = this;
		String search = departureField.getString();
		// service.findAirports is the network call; its progress reaches onProgress through the
		// listener set just before.
		airports = service.findAirports(search);

		for (int i = 0; i < airports.size(); i++) {
			String port = (String) airports.elementAt(i);

			departureAirportChoice.append(port, null);
		}
		if (departureAirportChoice.size() == 0)
			throw new Exception("Unable to get airport information");

		return departureAirportChoice;
	}

	/**
	 * Same lookup for the arrival city text, with the same exception when nothing is found.
	 */
	private ChoiceGroup getArrivalAirportChoice() throws Exception {

		Vector airports = new Vector();
		if (arrivalAirportChoice == null) {
			arrivalAirportChoice = new ChoiceGroup("Arrival airport",
					Choice.EXCLUSIVE, new String[0], new Image[0]);
		}
		arrivalAirportChoice.deleteAll();

		service.listener = this;
		String search = arrivalField.getString();
		airports = service.findAirports(search);

		for (int i = 0; i < airports.size(); i++) {
			String port = (String) airports.elementAt(i);
			arrivalAirportChoice.append(port, null);
		}
		if (arrivalAirportChoice.size() == 0)
			throw new Exception("Unable to get airport information");

		return arrivalAirportChoice;
	}

	/**
	 * Runs the route search and fills routeList. The date choice sets a two-day window: yesterday
	 * to today, today to tomorrow, tomorrow to the day after, or for any other index two to three
	 * days ahead, each as year-month-day without zero padding. The chosen airports, window and
	 * cabin go to service.searchFlights, and rows follow the order of the returned vector.
	 */
	private List getFlightResultList() throws Exception {
		if (routeList == null) {
			routeList = new List("Transport", Choice.IMPLICIT,
					new String[0], new Image[0]);

			routeList.addCommand(getBackCommand());
			routeList.addCommand(getViewCommand());
			routeList.setCommandListener(this);
			routeList.setFitPolicy(Choice.TEXT_WRAP_ON);
		}

		int i = routeList.getSelectedIndex();
		routeList.deleteAll();

		int flightSelection = 0;
		int year = 0;
		int month = 0;
		int day = 0;
		long theTime = 0;
		long nowTime = 0;
		String dateLow = null;
		String dateHigh = null;

		Calendar calendar = Calendar.getInstance();

		// Each assignment to app.pendingAction overwrites the previous one; none of them feeds the
		// dates computed here.
		app.pendingAction = 116;

		flightSelection = dateChoice.getSelectedIndex();
		app.pendingAction = flightSelection;
		if (flightSelection == 0) {
			// If yesterday was selected then day = day - 1
			year = calendar.get(Calendar.YEAR);
			month = (calendar.get(Calendar.MONTH)) + 1;
			day = calendar.get(Calendar.DATE);
			dateHigh = year + "-" + month + "-" + day;
			Date date = calendar.getTime();
			nowTime = date.getTime();
			nowTime -= 86400000 * 1;
			theTime = nowTime;
			date.setTime(theTime);
			calendar.setTime(date);
			year = calendar.get(Calendar.YEAR);
			month = (calendar.get(Calendar.MONTH)) + 1;
			day = calendar.get(Calendar.DATE);
			dateLow = year + "-" + month + "-" + day;

			//Today
		} else if (flightSelection == 1) {
			app.pendingAction = 117;
			year = calendar.get(Calendar.YEAR);
			app.pendingAction = 118;
			month = (calendar.get(Calendar.MONTH)) + 1;
			app.pendingAction = 119;
			day = calendar.get(Calendar.DATE);
			app.pendingAction = 120;
			dateLow = year + "-" + month + "-" + day;
			app.pendingAction = 121;
			//the search window ends the next day
			app.pendingAction = 122;
			Date date = calendar.getTime();
			app.pendingAction = 123;
			nowTime = date.getTime();
			app.pendingAction = 124;
			nowTime += 86400000 * 1;
			theTime = nowTime;
			date.setTime(theTime);
			calendar.setTime(date);
			app.pendingAction = 125;
			year = calendar.get(Calendar.YEAR);
			month = (calendar.get(Calendar.MONTH)) + 1;
			day = calendar.get(Calendar.DATE);
			app.pendingAction = 126;

			dateHigh = year + "-" + month + "-" + day;
			app.pendingAction = 127;

		} else if (flightSelection == 2) { //Get next day's date, i.e.: today + 1
			Date date = calendar.getTime();
			nowTime = date.getTime();
			nowTime += 86400000 * 1;
			theTime = nowTime;
			date.setTime(theTime);
			calendar.setTime(date);
			year = calendar.get(Calendar.YEAR);
			month = (calendar.get(Calendar.MONTH)) + 1;
			day = calendar.get(Calendar.DATE);
			dateLow = year + "-" + month + "-" + day;
			date = calendar.getTime();
			nowTime = date.getTime();
			nowTime += 86400000 * 1;
			theTime = nowTime;
			date.setTime(theTime);
			calendar.setTime(date);
			year = calendar.get(Calendar.YEAR);
			month = (calendar.get(Calendar.MONTH)) + 1;
			day = calendar.get(Calendar.DATE);
			dateHigh = year + "-" + month + "-" + day;

		} else {
			Date date = calendar.getTime();
			nowTime = date.getTime();
			nowTime += 86400000 * 2;
			theTime = nowTime;
			date.setTime(theTime);
			calendar.setTime(date);
			year = calendar.get(Calendar.YEAR);
			month = (calendar.get(Calendar.MONTH)) + 1;
			day = calendar.get(Calendar.DATE);
			dateLow = year + "-" + month + "-" + day;
			date = calendar.getTime();
			nowTime = date.getTime();
			nowTime += 86400000 * 1;
			theTime = nowTime;
			date.setTime(theTime);
			calendar.setTime(date);
			year = calendar.get(Calendar.YEAR);
			month = (calendar.get(Calendar.MONTH)) + 1;
			day = calendar.get(Calendar.DATE);
			dateHigh = year + "-" + month + "-" + day;

		}

		Vector result = null;
		try {

			app.pendingAction = 128;
			service.listener = this;
			result = service.searchFlights(departureAirportChoice
					.getString(departureAirportChoice.getSelectedIndex()),
					arrivalAirportChoice.getString(arrivalAirportChoice
							.getSelectedIndex()), dateLow, dateHigh, cabinChoice
							.getString(cabinChoice.getSelectedIndex()));

			// Each row joins every leg's airline code and flight number with / and then shows the
			// first leg's departure time, the five characters after its T. Legs AB 12 and CD 34
			// leaving at ...T09:45:00 give AB12/CD34, then 09:45 on a second line.
			for (int index = 0; index < result.size(); index++) {
				ItemList flightRoute = null;
				flightRoute = (ItemList) result.elementAt(index);
				FlightLeg flight = null;
				String routeString = "";
				Vector items = flightRoute.items;
				flight = (FlightLeg) items.elementAt(0);
				routeString = routeString + flight.airlineCode
						+ flight.flightNumber;
				flight.departureDate.substring(0, flight.departureDate
						.indexOf("T"));
				String time = flight.departureDate.substring(
						(flight.departureDate.indexOf("T") + 1),
						(flight.departureDate.indexOf("T") + 6));

				for (int i2 = 1; i2 < items.size(); i2++) {
					flight = (FlightLeg) items.elementAt(i2);
					routeString = routeString + "/" + flight.airlineCode
							+ flight.flightNumber;
				}
				routeList.append(routeString + "\n" + time, null);
			}

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

		// Restores the row selected before the refill, or selects the first row.
		if (i != -1)
			routeList.setSelectedIndex(i, true);

		else
			routeList.setSelectedIndex(0, true);

		return routeList;
	}

	/**
	 * Lists every leg of the given route with each non-empty field, and keeps the last leg's
	 * airline code, flight number and departure date plus legCount for the Check status command.
	 * Errors show a modal alert, but the partly filled form is still returned.
	 */
	private Form getSegmentDetailForm(int index) {
		if (segmentForm == null) {
			segmentForm = new Form("Transport");
			segmentForm.setCommandListener(this);
			segmentForm.addCommand(getBackCommand());
			segmentForm.addCommand(getCheckStatusCommand());
		}

		segmentForm.deleteAll();

		try {
			ItemList itemList = (ItemList) service.flights.elementAt(index);
			// headerSpacer may still belong to another form, so a new one is made for this form
			// before it is appended.
			headerSpacer = null;
			segmentForm.append(getHeaderSpacer());

			// legCount takes the route's cursor value, not the number of legs listed below.
			legCount = itemList.cursor;

			for (int i = 0; i < itemList.items.size(); i++) {
				FlightLeg leg = (FlightLeg) itemList.items.elementAt(i);

				StringItem heading = new StringItem("===Flight "
						+ (i + 1) + "===", "");
				heading.setLayout(layoutFlags);
				heading.setFont(font);
				segmentForm.append(heading);

				if (leg.airlineCode != null && !leg.airlineCode.equals("")) {
					airlineCode = leg.airlineCode;
					StringItem airline = new StringItem("Airline code: ",
							airlineCode);
					airline.setLayout(layoutFlags);
					airline.setFont(font);
					segmentForm.append(airline);
					Spacer space = new Spacer(1000, 10);
					segmentForm.append(space);
				}

				if (leg.flightNumber != null && !leg.flightNumber.equals("")) {
					flightNumber = leg.flightNumber;
					StringItem flight = new StringItem("Flight no: ", flightNumber);
					flight.setLayout(layoutFlags);
					flight.setFont(font);
					segmentForm.append(flight);
					Spacer space = new Spacer(1000, 10);
					segmentForm.append(space);
				}

				if (leg.departureDate != null && !leg.departureDate.equals("")) {
					departureDate = leg.departureDate;
					StringItem depDate = new StringItem("Departure date: ",
							departureDate);
					depDate.setLayout(layoutFlags);
					depDate.setFont(font);
					segmentForm.append(depDate);
					Spacer space = new Spacer(1000, 10);
					segmentForm.append(space);
				}
				if (leg.departureAirportCode != null
						&& !leg.departureAirportCode.equals("")) {
					String depAirport = leg.departureAirportCode;
					StringItem depDate = new StringItem(
							"Departure airport: ", depAirport);
					depDate.setLayout(layoutFlags);
					depDate.setFont(font);
					segmentForm.append(depDate);
					Spacer space = new Spacer(1000, 10);
					segmentForm.append(space);
				}
				if (leg.arrivalDate != null && !leg.arrivalDate.equals("")) {
					String arrDate = leg.arrivalDate;
					StringItem arrDateItem = new StringItem("Arrival date: ",
							arrDate);
					arrDateItem.setLayout(layoutFlags);
					arrDateItem.setFont(font);
					segmentForm.append(arrDateItem);
					Spacer space = new Spacer(1000, 10);
					segmentForm.append(space);
				}

				if (leg.arrivalAirportCode != null && !leg.arrivalAirportCode.equals("")) {
					String arrAirport = leg.arrivalAirportCode;
					StringItem arrDateItem = new StringItem(
							"Arrival airport: ", arrAirport);
					arrDateItem.setLayout(layoutFlags);
					arrDateItem.setFont(font);
					segmentForm.append(arrDateItem);
					Spacer space = new Spacer(1000, 10);
					segmentForm.append(space);
				}
				// Stop details are shown only when hasStop is 1.
				if (leg.hasStop == 1) {
					StringItem transitDesc = new StringItem("Transit description: ",
							leg.stopDetails);
					transitDesc.setLayout(layoutFlags);
					segmentForm.append(transitDesc);
					Spacer space = new Spacer(1000, 10);
					segmentForm.append(space);
				}
				Spacer space = new Spacer(1000, 10);
				segmentForm.append(space);
			}

		} catch (Exception e) {
			app.getDisplay2().setCurrent(makeModalAlert(e.getMessage()));
		}
		return segmentForm;
	}

	/**
	 * Refilled each time it opens, so the leg list follows the route selected in routeList.
	 */
	private Form getConnectionForm() {

		if (connectionForm == null) {
			connectionForm = new Form("Transport");
			connectionForm.addCommand(getCheckStatusCommand());
			connectionForm.addCommand(getBackCommand());
			connectionForm.setCommandListener(this);
		}
		connectionForm.deleteAll();
		connectionForm.append(getConnectionChoice());

		return connectionForm;

	}

	private ChoiceGroup getConnectionChoice() {

		new Vector();
		if (flightChoice == null) {
			flightChoice = new ChoiceGroup("Flight", Choice.EXCLUSIVE,
					new String[0], new Image[0]);
		}
		flightChoice.deleteAll();
		// Reads the route selected in routeList and lists its legs in order, so choice j is leg j.
		int i = routeList.getSelectedIndex();
		ItemList vector = ((ItemList) service.flights.elementAt(i));

		for (int j = 0; j < vector.items.size(); j++) {
			FlightLeg flight = (FlightLeg) vector.items.elementAt(j);
			String stringFlight = flight.airlineCode + " "
					+ flight.flightNumber;
			flightChoice.append(stringFlight, null);

		}

		return flightChoice;
	}

	/**
	 * Entry order matches the switch cases in commandAction.
	 */
	private List getTransportMenu() {
		if (callList == null) {
			callList = new List("Transport", Choice.IMPLICIT, new String[0],
					new Image[0]);
			callList.addCommand(getBackCommand());
			callList.setCommandListener(this);
			callList.setFitPolicy(Choice.TEXT_WRAP_ON);
			callList.append("CityCab Cash Bookings", null);
			callList.append("CityCab Credit Card Bookings / Premier Cabs", null);
			callList.append("Comfort CabLink", null);
			callList.append("Comfort Premier Cabs", null);
			callList.append("SMRT Taxis Skytrek Bookings / Premier Cabs", null);

		}
		return callList;
	}

	private Spacer getViewSpacer() {
		if (viewSpacer == null) {
			viewSpacer = new Spacer(1000, 10);
		}
		return viewSpacer;
	}

	private Spacer getDescSpacer() {
		if (descSpacer == null) {

			descSpacer = new Spacer(1000, 10);
		}
		return descSpacer;
	}

	private Spacer getOpenSpacer() {
		if (openSpacer == null) {
			openSpacer = new Spacer(1000, 10);
		}
		return openSpacer;
	}

	private Spacer getPhoneSpacer() {
		if (phoneSpacer == null) {

			phoneSpacer = new Spacer(1000, 10);
		}
		return phoneSpacer;
	}

	private Spacer getLinkSpacer() {
		if (linkSpacer == null) {
			linkSpacer = new Spacer(1000, 10);
		}
		return linkSpacer;
	}

	private Command getCallCommand() {
		if (callCommand == null) {
			callCommand = new Command("Call", Command.SCREEN, 1);
		}
		return callCommand;
	}

	/**
	 * Built fresh on every call with an unlimited timeout.
	 */
	private Alert getNoPhoneAlert() {
		noPhoneAlert = null;
		if (noPhoneAlert == null) {
			noPhoneAlert = new Alert(null, "Phone number not available", null,
					AlertType.INFO);

			noPhoneAlert.setTimeout(Alert.FOREVER);
		}
		return noPhoneAlert;
	}

	/**
	 * Loads the item names for the category pair from the content loader and lists them, keeping
	 * the previous selection when it is still in range and otherwise selecting the first row. On
	 * failure a modal alert is shown and the list is returned with whatever it holds.
	 */
	private List showAttractionList(String category, String subCategory) {

		if (airportList == null) {
			airportList = new List("Transport", Choice.IMPLICIT,
					new String[0], new Image[0]);
			airportList.addCommand(getBackCommand());
			airportList.setCommandListener(this);
			airportList.setFitPolicy(Choice.TEXT_WRAP_OFF);
		}

		int index = airportList.getSelectedIndex();
		airportList.deleteAll();

		try {
			Vector items = infoService.getInfoLocations(category,
					subCategory);
			for (int i = 0; i < items.size(); i++) {
				String item = (String) items.elementAt(i);
				airportList.append(item, null);

			}
			airportList.setCommandListener(this);
		} catch (Exception e) {
			app.getDisplay2().setCurrent(makeModalAlert(e.getMessage()));
		}

		if (index != -1 && index < airportList.size()) {
			airportList.setSelectedIndex(index, true);
		} else if (airportList.size() > 0)
			airportList.setSelectedIndex(0, true);

		return airportList;
	}

	/**
	 * Shows one item's details, adding only the parts that are non-empty. The spacer fields are
	 * cleared first so new spacers are created for this form, and the Call command is added when a
	 * phone number is present and removed otherwise.
	 */
	private Form showAttractionDetail(String category, String subCategory,
			String item) {

		if (attractionForm == null) {
			attractionForm = new Form("Transport");

			attractionForm.setCommandListener(this);
			attractionForm.addCommand(getBackCommand());
		}
		attractionForm.deleteAll();

		descSpacer = null;
		openSpacer = null;
		phoneSpacer = null;

		viewSpacer = null;
		linkSpacer = null;

		try {
			// The loaded item is kept in attraction for the Call command.
			attraction = infoService.getInfo(category, subCategory, item);
			if (attraction != null) {
				attractionForm.append(getViewSpacer());

				if (attraction.description != null && !attraction.description.equals("")) {
					StringItem imageLink = new StringItem(" ",
							attraction.description.trim() + "\n" + "\n");
					imageLink.setLayout(layoutFlags);
					imageLink.setFont(font);
					attractionForm.append(imageLink);
					attractionForm.append(getLinkSpacer());
				}
				if (attraction.location != null
						&& !attraction.location.equals("")) {
					StringItem description = new StringItem("Description: ",
							attraction.location.trim());
					description.setLayout(layoutFlags);
					description.setFont(font);
					attractionForm.append(description);
					attractionForm.append(getDescSpacer());
				}

				if (attraction.operatingHours != null
						&& !attraction.operatingHours.equals("")) {
					StringItem open = new StringItem("Open: ",
							attraction.operatingHours.trim());
					open.setLayout(layoutFlags);
					open.setFont(font);
					attractionForm.append(open);
					attractionForm.append(getOpenSpacer());
				}

				if (attraction.phoneNumber != null && !attraction.phoneNumber.equals("")) {
					StringItem phoneNumber = new StringItem("Phone Number: ",
							attraction.phoneNumber.trim());
					phoneNumber.setLayout(layoutFlags);
					phoneNumber.setFont(font);

					attractionForm.append(phoneNumber);
					attractionForm.append(getPhoneSpacer());
					attractionForm.addCommand(getCallCommand());

				} else {
					// Removing a command that a screen does not have is ignored, so this also
					// works on a first display.
					attractionForm.removeCommand(getCallCommand());
				}

				if (attraction.gettingThere != null
						&& !attraction.gettingThere.equals("")) {
					StringItem gettingThere = new StringItem("Getting There:  ",
							attraction.gettingThere.trim());
					gettingThere.setLayout(layoutFlags);
					gettingThere.setFont(font);
					attractionForm.append(gettingThere);
				}
			}
		} catch (Exception e) {
			app.getDisplay2().setCurrent(makeModalAlert(e.getMessage()));
		}

		return attractionForm;
	}

	/**
	 * Returns the current item's phone number, or null after showing the error when no item has
	 * been loaded.
	 */
	private String getPhoneNumber() {

		try {
			return attraction.phoneNumber;
		} catch (Exception e) {
			app.getDisplay2().setCurrent(makeModalAlert(e.getMessage()));
			return null;

		}
	}

	/**
	 * Called by the service during a download: the progress label is set to Downloading... when it
	 * shows anything else, and the gauge receives percent out of 100.
	 */
	public final void onProgress(int percent, int position, int pageCount) {
		if (!app.progressAlert.getString().equals("Downloading..."))
			app.setProgressText("Downloading...");
		app.updateProgress(percent, 100);

	}

	// accessors used by the worker threads

	public static WizardController getApp(TransportScreen x) {
		// These static accessors let the anonymous worker threads reach private fields and methods
		// through an explicit instance; the field getters return each field as it is when called,
		// which can be null once Back has cleared it.
		return x.app;
	}

	/**
	 * Goes through makeAlert, so the shown alert becomes shortAlert.
	 */
	public static Alert buildAlert(TransportScreen x, String string, String title) {
		return x.makeAlert(string, title);
	}

	public static Form getRouteForm(TransportScreen x) {
		return x.routeForm;
	}

	public static Form getDepartureForm(TransportScreen x) {
		return x.departureForm;
	}

	/**
	 * Runs the whole route search on the calling worker thread.
	 */
	public static List buildFlightList(TransportScreen x) throws Exception {
		return x.getFlightResultList();
	}

	public static Form getArrivalForm(TransportScreen x) {
		return x.arrivalForm;
	}

	/**
	 * Runs the status request and returns the entry count from loadFlights.
	 */
	public static int requestFlights(TransportScreen x, String airlineCode, String flightNo, String lowerDate, String upperDate) throws Exception {
		return x.loadFlights(airlineCode, flightNo, lowerDate, upperDate);
	}

	public static List getFlightResults(TransportScreen x) {
		return x.flightResultList;
	}

	public static Form buildFlightDetail(TransportScreen x, int i) throws Exception {
		return x.getFlightDetail(i);
	}

	public static Form searchFormOf(TransportScreen x) {
		return x.searchForm;
	}

	public static Form getSegmentForm(
			TransportScreen x) {
		return x.segmentForm;
	}

	public static Form connectionFormOf(
			TransportScreen x) {
		return x.connectionForm;
	}
}
