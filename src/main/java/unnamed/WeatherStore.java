/*
 * Keeps a list of weather locations in memory and persists it in four MIDP record stores.
 * WeatherDB holds one record per location, and separate stores hold report, detailed-forecast and
 * expanded-forecast records, each tagged with the location's query plus label and its search type.
 * saveAll deletes all four stores and rewrites them from the list. loadAll rebuilds the list from
 * WeatherDB and then scans the other three stores for records whose tags match, dropping forecasts
 * whose time or day has passed. Locations can also be added, fetched (which moves them to the end
 * of the list) and looked up, and a separate shared fetcher loads map images.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class WeatherStore {
    /**
     * Holds WeatherFetcher elements in an order that matters: updateLocation moves a fetched entry
     * to the end, saveAll writes them in list order, and loadAll reads them back in that same
     * order.
     */
    private Vector locations;
    /**
     * Mirrors locations.size() after each change. It starts at -1, so every loop bounded by it
     * runs zero times until a location is added or loaded.
     */
    private int count;
    /**
     * Fetcher used only for map images. It is null until loadImage creates it.
     */
    private WeatherFetcher current;

    public WeatherStore() throws Exception {
        this.initialize();
    }

    private void initialize() throws Exception {
        this.count = -1;
        this.locations = new Vector();
    }

    /**
     * Record layout is the query tag, the search type, then the pair's two strings. loadReport
     * reads them back in exactly this order, so changing one side requires changing the other.
     */
    private static byte[] serializeReport(StringPair pair, String query, String searchType) throws IOException, Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(query);
        out.writeUTF(searchType);
        out.writeUTF(pair.first);
        out.writeUTF(pair.second);
        return bytes.toByteArray();
    }

    private void saveReport(StringPair config, String query, String searchType) throws Exception {
        RecordStore store = null;
        try {
            // Opens the store, creating it if absent, and only appends. Without the deletion in
            // saveAll, each save would add another copy of every report.
            store = RecordStore.openRecordStore("WeatherReportDB", true);
            byte[] report = serializeReport(config, query, searchType);
            store.addRecord(report, 0, report.length);
        } catch (IOException e) {
            // The cause's message is replaced with a fixed one, so callers see only the exception
            // type.
            throw new IOException("Error RMS");
        } catch(javax.microedition.rms.RecordStoreException e) {
            throw new RecordStoreException("Error RMS");
        }
        finally {
            // Runs on both success and failure, so the store is closed even when addRecord throws.
            try {
                store.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException e) {
                throw new RecordStoreException("Error RMS");
            }
        }
    }

    /**
     * Field order here is the contract with loadDetailed: two tags, nine strings, four ints, then
     * four doubles. DataOutputStream.writeUTF throws UTFDataFormatException, an IOException, for
     * any string longer than 65535 encoded bytes.
     */
    private static byte[] serializeForecast(ProductInfo prod, String query, String searchType) throws IOException, Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(query);
        out.writeUTF(searchType);
        out.writeUTF(prod.daySegment);
        out.writeUTF(prod.dayName);
        out.writeUTF(prod.date);
        out.writeUTF(prod.sky);
        out.writeUTF(prod.precip);
        out.writeUTF(prod.air);
        out.writeUTF(prod.forecastText);
        out.writeUTF(prod.beaufortDescription);
        out.writeUTF(prod.windDirection);
        out.writeInt(prod.iconCode);
        out.writeInt(prod.dayOfWeek);
        out.writeInt(prod.humidity);
        out.writeInt(prod.precipitation);
        out.writeDouble(prod.maxTemp);
        out.writeDouble(prod.windSpeed);
        out.writeDouble(prod.visibility);
        out.writeDouble(prod.rainfall);
        return bytes.toByteArray();
    }

    /**
     * Layout read back by loadExpanded: two tags, eleven strings (the third is formatDate()'s
     * output, stored beside the raw date), four doubles, then six ints. Doubles come before ints
     * here, the reverse of serializeForecast.
     */
    private static byte[] serializeNotice(Notice notice, String query, String searchType) throws IOException, Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(query);
        out.writeUTF(searchType);
        out.writeUTF(notice.weekday);
        out.writeUTF(notice.daylight);
        out.writeUTF(notice.formatDate());
        out.writeUTF(notice.date);
        out.writeUTF(notice.sky);
        out.writeUTF(notice.precip);
        out.writeUTF(notice.air);
        out.writeUTF(notice.forecastText);
        out.writeUTF(notice.summary);
        out.writeUTF(notice.beaufortDescription);
        out.writeUTF(notice.windDirection);
        out.writeDouble(notice.maxTemp);
        out.writeDouble(notice.minTemp);
        out.writeDouble(notice.windSpeed);
        out.writeDouble(notice.rainfall);
        out.writeInt(notice.uvIndex);
        out.writeInt(notice.daySequence);
        out.writeInt(notice.dayOfWeek);
        out.writeInt(notice.humidity);
        out.writeInt(notice.precipitation);
        out.writeInt(notice.iconCode);
        return bytes.toByteArray();
    }

    /**
     * Writes only the first detailedCount and expandedCount entries of the model, each as its own
     * record with the same tag, so one location adds several records to each store. The two stores
     * are handled in sequence, and if the first part throws, the expanded store is not touched.
     */
    private void saveForecasts(AppModel model, String query, String searchType) throws Exception {
        RecordStore prodStore = null;
        RecordStore noticeStore = null;
        try {
            prodStore = RecordStore.openRecordStore("WeatherDetailedForecastDB", true);
            for(int i = 0; i < model.detailedCount; ++i) {
                ProductInfo prod = model.getDetailed(i);
                byte[] product = serializeForecast(prod, query, searchType);
                prodStore.addRecord(product, 0, product.length);
            }
        } catch (IOException e) {
            throw new IOException("Error RMS");
        } catch(javax.microedition.rms.RecordStoreException e) {
            throw new RecordStoreException("Error RMS");
        }
        finally {
            try {
                prodStore.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException e) {
                throw new RecordStoreException("Error RMS");
            }
        }

        // Same append pattern for the expanded store, which is opened only after the detailed
        // store is closed.
        try {
            noticeStore = RecordStore.openRecordStore("WeatherExpandedForecastDB", true);
            for(int i = 0; i < model.expandedCount; ++i) {
                Notice notice = model.getExpanded(i);
                byte[] noticeBytes = serializeNotice(notice, query, searchType);
                noticeStore.addRecord(noticeBytes, 0, noticeBytes.length);
            }
        } catch (IOException e) {
            throw new IOException("Error RMS");
        } catch(javax.microedition.rms.RecordStoreException e){
            throw new RecordStoreException("Error RMS");
        }
        finally {
            try {
                noticeStore.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException e) {
                throw new RecordStoreException("Error RMS");
            }
        }
    }

    /**
     * Returns bytes for the location's own fields only, but as a side effect appends its report
     * and forecast records to the three other stores. A call from saveAll therefore writes four
     * stores. The key is query followed directly by label, with no separator.
     */
    private byte[] serializeLocation(WeatherFetcher loc) throws IOException, Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(loc.query);
            out.writeUTF(loc.label);
            out.writeDouble(loc.scaleY);
            out.writeDouble(loc.scaleX);
            out.writeUTF(loc.searchType);
            String key = loc.query + loc.label;
            this.saveReport(loc.forecastData.report, key, loc.searchType);
            key = loc.query + loc.label;
            this.saveForecasts(loc.forecastData, key, loc.searchType);
        } catch(IOException e) {
            // Rethrows as a plain Exception that carries only the message, so callers cannot tell
            // an IOException from a RecordStoreException.
            throw new Exception(e.getMessage());
        } catch(Exception e) {
            throw new Exception(e.getMessage());
        }

        return bytes.toByteArray();
    }

    /**
     * Scans the records in order and copies the first match into pair. If none matches, pair is
     * left unchanged.
     */
    private static void loadReport(StringPair pair, String query, String searchType) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("WeatherReportDB", true);
            int i;
            for(i = 0; i < store.getNumRecords(); ++i) {
                // Record ids are taken as 1 through getNumRecords(). That holds when the store was
                // created fresh and only appended to, as saveAll does.
                byte[] data = store.getRecord(i + 1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                String rQuery = in.readUTF();
                String rSearchType = in.readUTF();
                // For records that do not match, only the two tag fields are read and the rest of
                // the record is ignored.
                if((rQuery.equals(query)) && (rSearchType.equals(searchType))) {
                    String first = in.readUTF();
                    String second = in.readUTF();
                    pair.first = first;
                    pair.second = second;
                    // stop after the first match
                    i = store.getNumRecords() + 1;
                }
            }
        } catch (IOException e) {
            throw new IOException("Error RMS");
        } catch(javax.microedition.rms.RecordStoreException e){
            throw new RecordStoreException("Error RMS");
        }
        finally {
            try {
                store.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException  e) {
                throw new RecordStoreException("Error RMS");
            }
        }
    }

    /**
     * Refills the model's detailed slots from index 0 with matching, still-future records in store
     * order, then sets detailedCount to the number kept. Example: three matching records whose
     * hours are past, future and future fill slots 0 and 1 and give a count of 2.
     */
    private void loadDetailed(AppModel model, String query, String searchType) throws Exception {
        RecordStore store = null;
        int idx = 0;
        int i;
        try {
            store = RecordStore.openRecordStore("WeatherDetailedForecastDB", true);
            for(i = 0; i < store.getNumRecords(); ++i) {
                byte[] data = store.getRecord(i + 1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                String rQuery = in.readUTF();
                String rSearchType = in.readUTF();
                if((rQuery.equals(query)) && (rSearchType.equals(searchType))) {
                    String daySegment = in.readUTF();
                    String dayName = in.readUTF();
                    String date = in.readUTF();
                    String sky = in.readUTF();
                    String precip = in.readUTF();
                    String air = in.readUTF();
                    String forecastText = in.readUTF();
                    String beaufortDescription = in.readUTF();
                    String windDirection = in.readUTF();
                    int iconCode = in.readInt();
                    int dayOfWeek = in.readInt();
                    int humidity = in.readInt();
                    int precipitation = in.readInt();
                    double maxTemp = in.readDouble();
                    double windSpeed = in.readDouble();
                    double visibility = in.readDouble();
                    double rainfall = in.readDouble();
                    // skip forecasts whose hour has already passed
                    if(!WeatherStore.isFutureTime(date)) {
                        continue;
                    }

                    // Slots are filled in place at idx. The count set after the loop marks where
                    // the valid entries end.
                    ProductInfo prod = model.getDetailed(idx);
                    prod.populate(daySegment, dayOfWeek, dayName, date, sky, precip, air, forecastText, maxTemp, windSpeed, beaufortDescription, windDirection, humidity, visibility, rainfall, precipitation, iconCode);
                    ++idx;
                }
            }
        } catch (IOException e) {
            throw new IOException("Error RMS");
        } catch(javax.microedition.rms.RecordStoreException e){
            throw new RecordStoreException("Error RMS");
        }
        finally {
            try {
                store.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException  e) {
                throw new RecordStoreException("Error RMS");
            }
        }

        // Set only after the store closes without error. An exception leaves the previous count in
        // place.
        model.detailedCount = idx;
    }

    /**
     * Expects year, month, day and hour at character positions 0-3, 5-6, 8-9 and 11-12; a shorter
     * or non-numeric string throws. Compares field by field against the device's local clock, from
     * year down to hour. Example: query day 12 hour 15 against current day 12 hour 14 is future,
     * but the same hour returns false, so the current hour's forecast is dropped.
     */
    private static boolean isFutureTime(String dateString) throws Exception {
        int queryYear = Integer.parseInt(dateString.substring(0, 4));
        int queryMonth = Integer.parseInt(dateString.substring(5, 7));
        int queryDay = Integer.parseInt(dateString.substring(8, 10));
        int queryHour = Integer.parseInt(dateString.substring(11, 13));
        boolean isFuture = false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currentYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to match the month in the string.
        int currentMonth = cal.get(Calendar.MONTH) + 1;
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        // An earlier value at the first field that differs leaves isFuture false.
        if(queryYear == currentYear) {
            if(queryMonth == currentMonth) {
                if(queryDay == currentDay) {
                    if(queryHour == currentHour) {
                        isFuture = false;
                    }
                    else if(queryHour > currentHour) {
                        isFuture = true;
                    }
                }
                else if(queryDay > currentDay) {
                    isFuture = true;
                }
            }
            else if(queryMonth > currentMonth) {
                isFuture = true;
            }
        }
        else if(queryYear > currentYear) {
            isFuture = true;
        }

        return isFuture;
    }

    /**
     * Mirrors loadDetailed for the expanded store, but filters by whole day through isFutureDay,
     * so today's entries are kept.
     */
    private void loadExpanded(AppModel model, String query, String searchType) throws Exception {
        RecordStore store = null;
        int idx = 0;
        int i;
        try {
            store = RecordStore.openRecordStore("WeatherExpandedForecastDB", true);
            for(i = 0; i < store.getNumRecords(); ++i) {
                byte[] data = store.getRecord(i + 1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                String rQuery = in.readUTF();
                String rSearchType = in.readUTF();
                if(rQuery.equals(query) && rSearchType.equals(searchType)) {
                    String weekday = in.readUTF();
                    String daylight = in.readUTF();
                    // Holds the formatDate() text saved by serializeNotice, which is passed back
                    // in as the display date.
                    String displayDate = in.readUTF();
                    String date = in.readUTF();
                    String sky = in.readUTF();
                    String precip = in.readUTF();
                    String air = in.readUTF();
                    String forecastText = in.readUTF();
                    // the stored summary is skipped
                    in.readUTF();
                    String beaufortDescription = in.readUTF();
                    String windDirection = in.readUTF();
                    double maxTemp = in.readDouble();
                    double minTemp = in.readDouble();
                    double windSpeed = in.readDouble();
                    double rainfall = in.readDouble();
                    int uvIndex = in.readInt();
                    int daySequence = in.readInt();
                    int dayOfWeek = in.readInt();
                    int humidity = in.readInt();
                    int precipitation = in.readInt();
                    int iconCode = in.readInt();
                    // skip forecasts for days already past
                    if(!WeatherStore.isFutureDay(date)) {
                        continue;
                    }

                    Notice notice = model.getExpanded(idx);
                    // The argument order here differs from the record layout, so match arguments
                    // by name when editing.
                    notice.setAll(daySequence, dayOfWeek, weekday, daylight, displayDate, date, maxTemp,
                                minTemp, sky, precip, air, forecastText, uvIndex, windSpeed, windDirection, humidity, rainfall, precipitation, iconCode, beaufortDescription);
                    ++idx;
                }
            }
        } catch (IOException e) {
            throw new IOException("Error RMS");
        } catch(javax.microedition.rms.RecordStoreException e) {
            throw new RecordStoreException("Error RMS");
        }
        finally {
            try {
                store.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException  e) {
                throw new RecordStoreException("Error RMS");
            }
        }

        model.expandedCount = idx;
    }

    /**
     * Same parsing as isFutureTime but without the hour, and an equal day counts as future. Day 12
     * against current day 12 returns true, while day 11 returns false.
     */
    private static boolean isFutureDay(String dateString) throws Exception {
        int queryYear = Integer.parseInt(dateString.substring(0, 4));
        int queryMonth = Integer.parseInt(dateString.substring(5, 7));
        int queryDay = Integer.parseInt(dateString.substring(8, 10));
        boolean isFuture = false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH) + 1;
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        if(queryYear == currentYear) {
            if(queryMonth == currentMonth) {
                if(queryDay == currentDay) {
                    isFuture = true;
                }
                else if(queryDay > currentDay) {
                    isFuture = true;
                }
            }
            else if(queryMonth > currentMonth) {
                isFuture = true;
            }
        }
        else if(queryYear > currentYear) {
            isFuture = true;
        }

        return isFuture;
    }

    /**
     * Rebuilds a location from its WeatherDB record at the given record id, then fills its
     * forecastData from the three tagged stores using the same query-plus-label key that
     * serializeLocation wrote. Each of those loads opens and scans a whole store, so loading n
     * locations scans each store n times.
     */
    private WeatherFetcher readLocation(int index, RecordStore store) throws RecordStoreException, IOException, Exception {
        byte[] data = store.getRecord(index);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        WeatherFetcher loc;
        try {
            loc = new WeatherFetcher();
            loc.query = in.readUTF();
            loc.label = in.readUTF();
            loc.scaleY = in.readDouble();
            loc.scaleX = in.readDouble();
            loc.searchType = in.readUTF();
            String key = loc.query + loc.label;
            WeatherStore.loadReport(loc.forecastData.report, key, loc.searchType);
            key = loc.query + loc.label;
            this.loadDetailed(loc.forecastData, key, loc.searchType);
            key = loc.query + loc.label;
            this.loadExpanded(loc.forecastData, key, loc.searchType);
        } catch(IOException e) {
            throw new Exception(e.getMessage());
        } catch(Exception e) {
            throw new Exception(e.getMessage());
        }

        return loc;
    }

    /**
     * Appends a new location queried by name without fetching it. Nothing checks whether the city
     * is already in the list.
     */
    public final void addLocation(String city) throws Exception {
        try {
            WeatherFetcher loc = new WeatherFetcher();
            loc.setQuery("NAME", city);
            loc.setQuery("NAME", city);
            this.locations.addElement(loc);
            this.count = this.locations.size();
        } catch(Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Only the CITY type has an effect: every location whose query equals value is disconnected,
     * not just the first. Other types are ignored.
     */
    public final void refreshLocations(String type, String value) throws Exception {
        if(type.equals("CITY")) {
            int i;
            for(i = 0; i < this.count; ++i) {
                WeatherFetcher loc = (WeatherFetcher) this.locations.elementAt(i);
                if(loc.query.equals(value)) {
                    loc.disconnect();
                }
            }
        }
    }

    /**
     * CITY matches on query and LANDMARK matches on label; any other type does nothing. The
     * listener is set on each location examined up to and including the match, and only the first
     * match is fetched.
     */
    public final void updateLocation(String type, String value, ProgressListener listener) throws Exception {
        try {
            if(!type.equals("CITY")) {
                if(type.equals("LANDMARK")) {
                    int i;
                    for(i = 0; i < this.count; ++i) {
                        WeatherFetcher loc = (WeatherFetcher) this.locations.elementAt(i);
                        loc.listener = listener;
                        if(loc.label.equals(value)) {
                            loc.fetch();
                            // move the fetched location to the end and stop
                            this.locations.removeElementAt(i);
                            this.locations.addElement(loc);
                            this.count = this.locations.size();
                            i = this.locations.size() + 1;
                        }
                    }
                }
            }
            else {
                int i = 0;
                while(i < this.count) {
                    WeatherFetcher loc = (WeatherFetcher) this.locations.elementAt(i);
                    loc.listener = listener;
                    if(loc.query.equals(value)) {
                        loc.fetch();
                        // move the fetched location to the end and stop
                        this.locations.removeElementAt(i);
                        this.locations.addElement(loc);
                        this.count = this.locations.size();
                        // Setting i beyond the size, together with the ++i below, ends the while
                        // loop.
                        i = this.locations.size() + 1;
                    }

                    ++i;
                }
            }
        } catch(Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns the forecastData of the first location whose query equals city, or null when none
     * matches or the list is empty.
     */
    public final AppModel findForecasts(String city) throws Exception {
        try {
            int i;
            for(i = 0; i < this.count; ++i) {
                WeatherFetcher loc = (WeatherFetcher) this.locations.elementAt(i);
                if(loc.query.equals(city)) {
                    return loc.forecastData;
                }
            }

            return null;
        } catch(Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Each store is deleted first so the rewrite replaces all saved data instead of adding to it,
     * and a missing store is not treated as an error. Records are then written in list order, with
     * each location's record written after its report and forecast records.
     */
    public final void saveAll() throws Exception {
        RecordStore store = null;
        try {
            RecordStore.deleteRecordStore("WeatherDB");
        } catch(javax.microedition.rms.RecordStoreNotFoundException ex) {

        } catch(javax.microedition.rms.RecordStoreException e) {
            throw new RecordStoreException("Error RMS");
        }

        try {
            RecordStore.deleteRecordStore("WeatherReportDB");
        } catch(javax.microedition.rms.RecordStoreNotFoundException ex) {

        } catch(javax.microedition.rms.RecordStoreException e) {
            throw new RecordStoreException("Error RMS");
        }

        try {
            RecordStore.deleteRecordStore("WeatherDetailedForecastDB");
        } catch(javax.microedition.rms.RecordStoreNotFoundException ex) {

        } catch(javax.microedition.rms.RecordStoreException e) {
            throw new RecordStoreException("Error RMS");
        }

        try {
            RecordStore.deleteRecordStore("WeatherExpandedForecastDB");
        } catch(javax.microedition.rms.RecordStoreNotFoundException ex) {

        } catch(javax.microedition.rms.RecordStoreException e) {
            throw new RecordStoreException("Error RMS");
        }

        try {
            // When count is -1 or 0, the loop writes nothing, leaving WeatherDB empty and the
            // other three stores absent.
            store = RecordStore.openRecordStore("WeatherDB", true);
            int i;
            for(i = 0; i < this.count; ++i) {
                WeatherFetcher loc = (WeatherFetcher) this.locations.elementAt(i);
                byte[] data = this.serializeLocation(loc);
                store.addRecord(data, 0, data.length);
            }
        } catch (IOException e) {
            throw new IOException("Error RMS");
        }
        catch(javax.microedition.rms.RecordStoreException e) {
            throw new RecordStoreException("Error RMS");
        }
        finally {
            try {
                store.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException e) {
                throw new RecordStoreException("Error RMS");
            }
        }
    }

    /**
     * Clears the list first, then adds one location per WeatherDB record in record id order. If a
     * read throws, the list keeps the locations read so far while count still holds its old value.
     */
    public final void loadAll() throws Exception {
        RecordStore store= null;
        this.locations.removeAllElements();
        WeatherFetcher loc = new WeatherFetcher();
        try {
            store = RecordStore.openRecordStore("WeatherDB", true);
            int i;
            for(i = 0; i < store.getNumRecords(); ++i) {
                loc = this.readLocation(i + 1, store);
                this.locations.addElement(loc);
            }
        } catch (IOException e) {
            throw new IOException("Error RMS");
        } catch(javax.microedition.rms.RecordStoreException e){
            throw new RecordStoreException("Error RMS");
        }
        finally {
            try {
                store.closeRecordStore();
            } catch(javax.microedition.rms.RecordStoreException e) {
                throw new RecordStoreException("Error RMS");
            }
        }

        this.count = this.locations.size();
    }

    /**
     * Disconnects the map fetcher. current is created only by loadImage, so loadImage must have
     * run before this is called.
     */
    public final void refresh() {
        this.current.disconnect();
    }

    /**
     * Reuses one fetcher for all map requests and replaces its listener on each call. query and
     * src are passed to fetchWeatherMap unchanged.
     */
    public final Image loadImage(String query, String src, ProgressListener listener) throws Exception {
        Image image = null;
        try {
            if(this.current == null) {
                this.current = new WeatherFetcher();
            }

            this.current.listener = listener;
            image = this.current.fetchWeatherMap(query, src);
        } catch(Exception e) {
            throw new Exception(e.getMessage());
        }

        return image;
    }
}
