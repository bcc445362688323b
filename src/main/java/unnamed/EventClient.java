/*
 * Downloads event data with HTTP GET requests to a web service and parses the XML answers with
 * kXML into fields of this object. Each public request method builds a query string and calls
 * fetch with a type code. fetch buffers the whole body, reports progress to progressListener, and
 * passes a parser to parseCategories, parseEvents or parseDetail. Those store their results in
 * categories, in events with totalRecords and totalPages, or in eventDetail. Callers read the
 * results from those fields, so loadCategories must run before getCategoryNames or
 * getCategoryIdByName can return anything.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EventClient {

    /**
     * Starts with no progress listener; assign progressListener afterwards to receive download
     * updates.
     */
    public EventClient() throws Exception {
        this.progressListener = null;
    }

    /**
     * Adds one EventCategory, tagged with _group, for each multiref element, reading its
     * category_name text and its event_category_id number. It appends to categories, so
     * loadCategories clears the list first. The name multiref is matched ignoring case.
     */
    private void parseCategories(KXmlParser parser, String _group)
            throws Exception {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            try {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.toLowerCase().compareTo("multiref") == 0) {
                        parser.next();
                        name = parser.getName().toLowerCase();

                        String cat_name = "";
                        int cat_id = 0;
                        // Walks the child elements until an element named multiref comes up. End
                        // tags are stepped over so that the name of the following element is
                        // checked. A field missing from the element keeps the empty name or id 0.
                        while (name.toLowerCase().compareTo("multiref") != 0) {
                            if (parser.getEventType() == XmlPullParser.END_TAG) {
                                parser.next();
                                name = parser.getName();
                            }

                            if (name.equals("category_name")) {
                                parser.next();
                                cat_name = parser.getText();
                            } else if (name.equals("event_category_id")) {
                                parser.next();
                                String s = parser.getText();
                                cat_id = Integer.parseInt(s);
                            }

                            parser.next();
                            name = parser.getName().toLowerCase();
                        }

                        // The category is stored only when the walk stopped on a multiref start
                        // tag.
                        if (parser.getName().toLowerCase().compareTo("multiref") == 0
                                && parser.getEventType() == XmlPullParser.START_TAG) {
                            EventCategory category = new EventCategory(
                                    String.valueOf(cat_id), cat_name, _group);
                            categories.addElement(category);
                        }
                    }
                }
            } catch (Exception ex) {
                // Every failure, including an id that is not a number, is rethrown as a plain
                // Exception with the same message, so callers cannot tell the causes apart by
                // type.
                throw new Exception(ex.getMessage());
            }
        }
    }

    /**
     * Builds one TextData per multiRef element and stores the whole list in events after the
     * document is read. Values are held in locals while the tags arrive and copied into a TextData
     * at the closing multiRef tag. Each recognised tag is followed by parser.next(), which moves
     * to its text node before getText is read.
     */
    private void parseEvents(KXmlParser parser) throws Exception {
        Vector vector = new Vector();
        TextData obj = null;

        String eventID = "";
        String title = "";
        String dateFrom = "";
        String dateTo = "";
        String detailDesc = "";
        String fee = "";
        String bookingUrl = "";
        String contactPerson = "";
        Vector vCategory = new Vector();
        String eventUrl = "";
        String timeHeld = "";
        String organizerUrl = "";
        String esAttendance = "";
        String venue = "";
        String getTo = "";

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            try {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // every event starts from empty fields
                    if (name.compareTo("result") == 0 || name.compareTo("multiRef") == 0) {
                        // The result element carries the totals as attributes, and both must parse
                        // as integers or the method stops with an exception.
                        if (name.compareTo("result") == 0) {
                        totalRecords = Integer.parseInt(parser
                                .getAttributeValue("", "total_record"));
                        totalPages = Integer.parseInt(parser.getAttributeValue("",
                                "total_page"));
                        }
                        // eventID is reset to a single space, while the other strings are reset to
                        // empty.
                        eventID = " ";
                        title = "";
                        dateFrom = "";
                        dateTo = "";
                        detailDesc = "";
                        fee = "";
                        bookingUrl = "";
                        contactPerson = "";
                        vCategory = new Vector();
                        eventUrl = "";
                        timeHeld = "";
                        organizerUrl = "";
                        esAttendance = "";
                        venue = "";
                        getTo = "";

                        continue;
                    }

                    if (name.equals("admission_fee")) {
                        parser.next();

                        fee = parser.getText();
                        continue;
                    }

                    if (name.equals("booking_url")) {
                        parser.next();

                        bookingUrl = parser.getText();
                        continue;
                    }

                    // Only the first text of category_array is kept, in a new one-element Vector.
                    if (name.equals("category_array")) {
                        parser.next();

                        vCategory = new Vector();
                        vCategory.addElement(parser.getText());
                        continue;
                    }

                    if (name.equals("contact_person_detail")) {
                        parser.next();

                        contactPerson = parser.getText();
                        continue;
                    }

                    if (name.equals("detailed_desc")) {
                        System.out.println("detailed desc");
                        parser.next();

                        String text = parser.getName();
                        int endType = parser.getEventType();
                        StringBuffer sb = new StringBuffer();
                        if (text == null) {
                            text = "";
                        }
                        // collect text nodes until the closing detailed_desc tag or the end of the answer
                        while (!text.equals("detailed_desc") && endType != 1) {
                            try {
                                // Event type 4 is TEXT and type 1 is END_DOCUMENT in
                                // XmlPullParser. Text inside nested tags is therefore joined
                                // together, and the nested tags themselves are dropped.
                                if (endType == 4) {
                                    String data = parser.getText();
                                    sb.append(data);
                                }

                                parser.next();

                                text = parser.getName();
                                endType = parser.getEventType();
                                if (text == null) {
                                    text = "";
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                throw ex;
                            }
                        }

                        detailDesc = sb.toString();

                        continue;
                    }

                    // Dates are built as day-month-year joined by dashes. end_day resets dateTo,
                    // and start_day resets dateFrom, so the day tag must come before month and
                    // year or the earlier parts are lost.
                    if (name.equals("end_day")) {
                        parser.next();

                        dateTo = parser.getText() + "-";
                        continue;
                    }

                    if (name.equals("end_month")) {
                        parser.next();

                        dateTo += parser.getText() + "-";
                        continue;
                    }

                    if (name.equals("end_year")) {
                        parser.next();

                        dateTo += parser.getText();
                        continue;
                    }

                    if (name.equals("estimated_attendance")) {
                        parser.next();

                        esAttendance = parser.getText();
                        continue;
                    }

                    if (name.equals("event_id")) {
                        parser.next();

                        eventID = parser.getText();
                        continue;
                    }

                    if (name.equals("event_url")) {
                        parser.next();

                        eventUrl = parser.getText();
                        continue;
                    }

                    // The language_id text is read and discarded.
                    if (name.equals("language_id")) {
                        parser.next();

                        parser.getText();
                        continue;
                    }

                    if (name.equals("organiser_url")) {
                        parser.next();

                        organizerUrl = parser.getText();
                        continue;
                    }

                    if (name.equals("start_day")) {
                        parser.next();

                        dateFrom = parser.getText() + "-";
                        continue;
                    }

                    if (name.equals("start_month")) {
                        parser.next();

                        dateFrom += parser.getText() + "-";
                        continue;
                    }

                    if (name.equals("start_year")) {
                        parser.next();

                        dateFrom += parser.getText();
                        continue;
                    }

                    if (name.equals("time_held")) {
                        parser.next();

                        timeHeld = parser.getText();
                        continue;
                    }

                    if (name.equals("title")) {
                        parser.next();

                        title = parser.getText();
                        continue;
                    }

                    if (name.equals("venue")) {
                        parser.next();

                        venue = parser.getText();
                        continue;
                    }

                    if (name.equals("getting_there")) {
                        parser.next();

                        getTo = parser.getText();
                        continue;
                    }

                    // Any other start tag is passed over by moving one event forward.
                    parser.next();
                    parser.getText();
                } else if (parser.getEventType() == XmlPullParser.END_TAG
                        && parser.getName().compareTo("multiRef") == 0) {
                    // Values not sent for this event keep the reset values from the last result or
                    // multiRef start tag.
                    obj = new TextData();

                    obj.eventId = eventID;
                    obj.setName(title);
                    obj.startDate = dateFrom;
                    obj.endDate = dateTo;
                    obj.setDescription(detailDesc);
                    obj.setFee(fee);
                    obj.bookingUrl = bookingUrl;
                    obj.setContactPerson(contactPerson);
                    obj.categories = vCategory;
                    obj.eventUrl = eventUrl;
                    obj.setTime(timeHeld);
                    obj.estimatedAttendance = esAttendance;
                    obj.organizerUrl = organizerUrl;
                    obj.venue = venue;
                    obj.gettingThere = getTo;
                    vector.addElement(obj);
                }
            } catch (XmlPullParserException xmlexception) {
                // A parser or I/O error on one step is printed and reading goes on; any other
                // exception leaves the method with events unchanged.
                xmlexception.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // events is replaced only after a full pass over the document.
        events = vector;
    }

    /**
     * Reads the fields of a single event into eventDetail, using the same tag names as
     * parseEvents, except that detailed_desc keeps only its first text node. Values are copied out
     * after the whole document is read, so when a tag appears more than once the last value wins.
     * A result start tag sets every field except getting_there to null, so fields missing after it
     * end up null instead of empty.
     */
    private void parseDetail(KXmlParser parser) throws Exception {
        eventDetail = new TextData();

        try {
            String eventID = "";
            String title = "";
            String dateFrom = "";
            String dateTo = "";
            String detailDesc = "";
            String fee = "";
            String bookingUrl = "";
            String contactPerson = "";
            Vector vCategory = new Vector();
            String eventUrl = "";
            String timeHeld = "";
            String organizerUrl = "";
            String esAttendance = "";
            String venue = "";
            String getTo = "";

            // Parser and I/O errors on a step are swallowed and reading continues.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                try {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.compareTo("result") == 0) {
                            eventID = null;
                            title = null;
                            dateFrom = null;
                            dateTo = null;
                            detailDesc = null;
                            fee = null;
                            bookingUrl = null;
                            contactPerson = null;
                            vCategory = new Vector();
                            eventUrl = null;
                            timeHeld = null;
                            organizerUrl = null;
                            esAttendance = null;
                            venue = null;

                        }

                        if (name.equals("admission_fee")) {
                            parser.next();

                            fee = parser.getText();
                            continue;
                        }

                        if (name.equals("booking_url")) {
                            parser.next();

                            bookingUrl = parser.getText();
                            continue;
                        }

                        if (name.equals("category_array")) {
                            parser.next();

                            vCategory = new Vector();
                            vCategory.addElement(parser.getText());
                            continue;
                        }

                        if (name.equals("contact_person_detail")) {
                            parser.next();

                            contactPerson = parser.getText();
                            continue;
                        }

                        if (name.equals("detailed_desc")) {
                            parser.next();

                            detailDesc = parser.getText();
                            continue;
                        }

                        if (name.equals("end_day")) {
                            parser.next();

                            dateTo = parser.getText() + "-";
                            continue;
                        }

                        if (name.equals("end_month")) {
                            parser.next();

                            dateTo += parser.getText() + "-";
                            continue;
                        }

                        if (name.equals("end_year")) {
                            parser.next();

                            dateTo += parser.getText();
                            continue;
                        }

                        if (name.equals("estimated_attendance")) {
                            parser.next();

                            esAttendance = parser.getText();
                            continue;
                        }

                        if (name.equals("event_id")) {
                            parser.next();

                            eventID = parser.getText();
                            continue;
                        }

                        if (name.equals("event_url")) {
                            parser.next();

                            eventUrl = parser.getText();
                            continue;
                        }

                        if (name.equals("language_id")) {
                            parser.next();

                            parser.getText();
                            continue;
                        }

                        if (name.equals("organiser_url")) {
                            parser.next();

                            organizerUrl = parser.getText();
                            continue;
                        }

                        if (name.equals("start_day")) {
                            parser.next();

                            dateFrom = parser.getText() + "-";
                            continue;
                        }

                        if (name.equals("start_month")) {
                            parser.next();

                            dateFrom += parser.getText() + "-";
                            continue;
                        }

                        if (name.equals("start_year")) {
                            parser.next();

                            dateFrom += parser.getText();
                            continue;
                        }

                        if (name.equals("time_held")) {
                            parser.next();

                            timeHeld = parser.getText();
                            continue;
                        }

                        if (name.equals("title")) {
                            parser.next();

                            title = parser.getText();
                            continue;
                        }

                        if (name.equals("venue")) {
                            parser.next();

                            venue = parser.getText();
                            continue;
                        }

                        if (name.equals("getting_there")) {
                            parser.next();

                            getTo = parser.getText();
                            continue;
                        }
                    }
                } catch (XmlPullParserException ex) {
                } catch (IOException ex) {
                }
            }

            eventDetail = new TextData();

            eventDetail.eventId = eventID;
            eventDetail.setName(title);
            eventDetail.startDate = dateFrom;
            eventDetail.endDate = dateTo;
            eventDetail.setDescription(detailDesc);
            eventDetail.setFee(fee);
            eventDetail.bookingUrl = bookingUrl;
            eventDetail.setContactPerson(contactPerson);
            eventDetail.categories = vCategory;
            eventDetail.eventUrl = eventUrl;
            eventDetail.setTime(timeHeld);
            eventDetail.estimatedAttendance = esAttendance;
            eventDetail.organizerUrl = organizerUrl;
            eventDetail.venue = venue;
            eventDetail.gettingThere = getTo;

        } catch (Exception ex) {
            // Any other failure becomes this IOException, and eventDetail then stays the empty
            // TextData created at the top.
            throw new IOException("Unable to retrieve information");
        }
    }

    /**
     * Rebuilds categories from two requests: leisure first with type 1, then mice with type 0, so
     * leisure entries come first in the list. The progress call with 0, 0, 0 between them lets a
     * progress display start over for the second download. If the second request fails, the
     * leisure entries stay in categories and the error is rethrown as a plain Exception.
     */
    public final void loadCategories() throws Exception {
        try {
            categories.removeAllElements();
            String host = "http://events.example";
            String url = "/api/events/getEventCategories.php?";
            String pars = "account=YOUR_ACCOUNT_ID&type=leisure&lang=1";
            fetch(host, url, pars, (byte) 1);
            if (progressListener != null) {
                progressListener.onProgress(0, 0, 0);
            }
            pars = "account=YOUR_ACCOUNT_ID&type=mice&lang=1";
            fetch(host, url, pars, (byte) 0);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Returns the distinct names of the categories in group (matched ignoring case) in order of
     * first appearance; for example, the names Music, Sport, Music give Music, Sport. The
     * duplicate check scans the result list each time, so the cost grows with the square of the
     * count. The result is empty if loadCategories has not run.
     */
    public final Vector getCategoryNames(String group) throws Exception {
        Vector vector = new Vector();
        try {
            for (int i = 0; i < categories.size(); i++) {
                EventCategory category = (EventCategory) categories
                        .elementAt(i);
                if (category.group.equalsIgnoreCase(group)) {
                    String catName = category.name;
                    boolean exists = false;
                    for (int j = 0; j < vector.size(); j++) {
                        if (vector.elementAt(j).equals(catName)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        vector.addElement(catName);
                    }
                }
            }
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }

        return vector;
    }

    // type: 0 = mice categories, 1 = leisure categories, 2 = event search, 3 = event details
    private String fetch(String host, String url, String params, byte type)
            throws Exception {
        // Sends one GET request to host + url + params and passes the buffered answer to the
        // parser chosen by type; results land in fields, not in the returned string. Before the
        // request, params goes through MiscUtils.replaceAll with a space and "%20". Failures in
        // setup, permission or response become plain Exceptions with user-facing messages, and the
        // connection and stream are closed in every case.
        InputStream stream = null;
        String body = "";
        // Kept in a field so close() can shut the most recent connection.
        connection = null;
        params = MiscUtils.replaceAll(params, " ", "%20");

        try {
            String http_url = host + url + params;
            System.out.println(http_url);
            connection = (HttpConnection) Connector.open(http_url);
            connection.setRequestProperty("Connection", "close");
        } catch (SecurityException e) {
            // Connector.open throws SecurityException when the platform refuses network access.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }

            throw new Exception(
                    "You must allow network connection to be able to download the data. Please restart application and try again");
        } catch (Exception e) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }

            throw new Exception("Unable to connect");
        }

        try {
            connection.setRequestMethod("GET");
        } catch (Exception e) {
            throw new Exception("Unable to connect");
        }

        int respcode = 0;
        try {
            respcode = connection.getResponseCode();
        } catch (IOException e) {
            throw new Exception("Unable to connect");
        }

        try {
            // Any status other than 200 fails with the status code in the message.
            if (respcode != HttpConnection.HTTP_OK) {
                throw new Exception("Connection failed :  " + respcode);
            }

            stream = connection.openInputStream();
            ByteArrayOutputStream baos = null;
            baos = new ByteArrayOutputStream();
            int contentLength = (int) connection.getLength();
            int readed = 0;
            int increment = 0;
            int prog = 0;
            int step = 0;
            byte[] bytes = null;

            // When the server sends a length, the body is read in chunks of a tenth of it;
            // otherwise in 128-byte chunks. For example, a length of 5000 gives a step of 500 and
            // 10 pages, and after 1500 bytes the listener gets 30, 3, 10.
            if (contentLength > 0) {
                step = contentLength / 10;
            } else {
                step = 128;
            }

            bytes = new byte[step];

            int len = 0;
            while ((len = stream.read(bytes)) > 0) {
                baos.write(bytes, 0, len);
                readed += len;
                prog = readed * 100 / contentLength;
                increment = readed / step;
                int pages = contentLength / step;
                if (progressListener != null) {
                    progressListener.onProgress(prog, increment, pages);
                }
            }
            // The whole body is held in memory before parsing starts.
            byte[] data = baos.toByteArray();

            ByteArrayInputStream bais = new ByteArrayInputStream(data, 0,
                    data.length);
            // An InputStreamReader with no charset decodes with the platform default encoding.
            InputStreamReader ir = new InputStreamReader(bais);
            KXmlParser parser = new KXmlParser();
            parser.setInput(ir);

            // Types 1 and 0 both go to parseCategories and differ only in the group name stored
            // with each category.
            if (type == 1) {
                parseCategories(parser, "leisure");
            } else if (type == 0) {
                parseCategories(parser, "mice");
            } else if (type == 2) {
                parseEvents(parser);
            } else if (type == 3) {
                parseDetail(parser);
            }

            bais.close();
        } catch (IOException ex) {
            // IOExceptions, including those thrown by the parsers, come out as "Unable to retrieve
            // information"; other exceptions keep only their message.
            ex.printStackTrace();
            throw new IOException("Unable to retrieve information");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception(ex.getMessage());
        } finally {
            // Errors while closing are ignored so they cannot replace the outcome of the request.
            try {
                if (connection != null) {
                    connection.close();
                }

                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ioe) {
            }
        }

        return body;
    }

    /**
     * Builds the search query with the start and end dates in year-month-day order, each value
     * inserted as given, and runs it with type 2. It returns the events field and also updates
     * totalRecords and totalPages when the answer has a result element. page and maxpage enter the
     * query through string concatenation of the Integer objects.
     */
    public final Vector searchEvents(String dateTo, String monthTo,
            String yearTo, String dateFrom, String monthFrom, String yearFrom,
            String categoryId, String language, Integer page, Integer maxpage,
            String keyword, String group) throws Exception {
        String pars = "account=YOUR_ACCOUNT_ID";
        pars += "&startdate=";
        pars += yearFrom + "-";
        pars += monthFrom + "-";
        pars += dateFrom;
        pars += "&enddate=";
        pars += yearTo + "-";
        pars += monthTo + "-";
        pars += dateTo;
        pars += "&catid=";
        pars += categoryId;
        pars += "&keyword=";
        pars += keyword;
        pars += "&type=";
        pars += group;
        pars += "&page=";
        pars += page;
        pars += "&maxpage=";
        pars += maxpage;
        pars += "&lang=";
        pars += language;

        fetch("http://events.example", "/api/events/searchEvents.php?",
                pars, (byte) 2);

        return events;
    }

    /**
     * Returns the id of the first category whose name matches exactly, searching both groups.
     * Leisure entries are loaded first, so a name found in both groups gives the leisure id.
     * Returns null when no category matches, including before loadCategories.
     */
    public final String getCategoryIdByName(String categoryName) {
        for (int i = 0; i < categories.size(); i++) {
            EventCategory category = (EventCategory) categories.elementAt(i);

            if (category.name.equals(categoryName)) {
                return category.id;
            }
        }

        return null;
    }

    /**
     * Requests one event by language and event id with type 3 and returns eventDetail; any failure
     * is rethrown as a plain Exception with its message.
     */
    public final TextData getEventDetail(String languageId, String eventId)
            throws Exception {
        try {
            String pars = "account=YOUR_ACCOUNT_ID";
            pars += "&lang=";
            pars += languageId;
            pars += "&eventid=";
            pars += eventId;
            fetch("http://events.example",
                    "/api/events/getEventDetails.php?", pars, (byte) 3);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }

        return eventDetail;
    }

    /**
     * Closes the most recent connection, if there is one; errors are ignored.
     */
    public final void close() {
        try {
            if (connection == null) {
                return;
            }
            connection.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Categories from both groups, filled by parseCategories and cleared by loadCategories.
     */
    private Vector categories = new Vector();

    public HttpConnection connection = null;

    /**
     * Latest search results, replaced after each fully parsed search answer.
     */
    public Vector events = new Vector();

    public TextData eventDetail;

    /**
     * Totals from the result element of the last search answer; they keep their older values when
     * an answer has no result element.
     */
    public int totalRecords;

    public int totalPages;

    public ProgressListener progressListener;
}
