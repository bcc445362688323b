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
    private Vector locations;
    private int count;
    private WeatherFetcher current;

    public WeatherStore() throws Exception {
        this.initialize();
    }

    private void initialize() throws Exception {
        this.count = -1;
        this.locations = new Vector();
    }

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
            store = RecordStore.openRecordStore("WeatherReportDB", true);
            byte[] report = serializeReport(config, query, searchType);
            store.addRecord(report, 0, report.length);
        } catch (IOException e) {
            throw new IOException("Error RMS");
        } catch(javax.microedition.rms.RecordStoreException e) {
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

    private static byte[] serializeForecast(ProductInfo prod, String query, String searchType) throws IOException, Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(query);
        out.writeUTF(searchType);
        out.writeUTF(prod.title);
        out.writeUTF(prod.code);
        out.writeUTF(prod.dateString);
        out.writeUTF(prod.url);
        out.writeUTF(prod.description);
        out.writeUTF(prod.category);
        out.writeUTF(prod.type);
        out.writeUTF(prod.imageUrl);
        out.writeUTF(prod.label);
        out.writeInt(prod.depth);
        out.writeInt(prod.version);
        out.writeInt(prod.size);
        out.writeInt(prod.width);
        out.writeDouble(prod.price);
        out.writeDouble(prod.rating);
        out.writeDouble(prod.weight);
        out.writeDouble(prod.height);
        return bytes.toByteArray();
    }

    private static byte[] serializeNotice(Notice notice, String query, String searchType) throws IOException, Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(query);
        out.writeUTF(searchType);
        out.writeUTF(notice.title);
        out.writeUTF(notice.subtitle);
        out.writeUTF(notice.formatDate());
        out.writeUTF(notice.date);
        out.writeUTF(notice.venue);
        out.writeUTF(notice.address);
        out.writeUTF(notice.phone);
        out.writeUTF(notice.website);
        out.writeUTF(notice.summary);
        out.writeUTF(notice.notes);
        out.writeUTF(notice.contact);
        out.writeDouble(notice.latitude);
        out.writeDouble(notice.longitude);
        out.writeDouble(notice.price);
        out.writeDouble(notice.rating);
        out.writeInt(notice.priority);
        out.writeInt(notice.number);
        out.writeInt(notice.rank);
        out.writeInt(notice.capacity);
        out.writeInt(notice.startHour);
        out.writeInt(notice.endHour);
        return bytes.toByteArray();
    }

    private void saveForecasts(AppModel model, String query, String searchType) throws Exception {
        RecordStore prodStore = null;
        RecordStore noticeStore = null;
        try {
            prodStore = RecordStore.openRecordStore("WeatherDetailedForecastDB", true);
            for(int i = 0; i < model.sectionIndex; ++i) {
                ProductInfo prod = model.getSection(i);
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

        try {
            noticeStore = RecordStore.openRecordStore("WeatherExpandedForecastDB", true);
            for(int i = 0; i < model.noticeIndex; ++i) {
                Notice notice = model.getNotice(i);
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
            this.saveReport(loc.forecastData.config, key, loc.searchType);
            key = loc.query + loc.label;
            this.saveForecasts(loc.forecastData, key, loc.searchType);
        } catch(IOException e) {
            throw new Exception(e.getMessage());
        } catch(Exception e) {
            throw new Exception(e.getMessage());
        }

        return bytes.toByteArray();
    }

    private static void loadReport(StringPair pair, String query, String searchType) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("WeatherReportDB", true);
            int i;
            for(i = 0; i < store.getNumRecords(); ++i) {
                byte[] data = store.getRecord(i + 1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                String rQuery = in.readUTF();
                String rSearchType = in.readUTF();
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
                    String title = in.readUTF();
                    String code = in.readUTF();
                    String dateString = in.readUTF();
                    String url = in.readUTF();
                    String description = in.readUTF();
                    String category = in.readUTF();
                    String type = in.readUTF();
                    String imageUrl = in.readUTF();
                    String label = in.readUTF();
                    int depth = in.readInt();
                    int version = in.readInt();
                    int size = in.readInt();
                    int width = in.readInt();
                    double price = in.readDouble();
                    double rating = in.readDouble();
                    double weight = in.readDouble();
                    double height = in.readDouble();
                    // skip forecasts whose hour has already passed
                    if(!WeatherStore.isFutureTime(dateString)) {
                        continue;
                    }

                    ProductInfo prod = model.getSection(idx);
                    prod.populate(title, version, code, dateString, url, description, category, type, price, rating, imageUrl, label, size, weight, height, width, depth);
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

        model.sectionIndex = idx;
    }

    private static boolean isFutureTime(String dateString) throws Exception {
        int queryYear = Integer.parseInt(dateString.substring(0, 4));
        int queryMonth = Integer.parseInt(dateString.substring(5, 7));
        int queryDay = Integer.parseInt(dateString.substring(8, 10));
        int queryHour = Integer.parseInt(dateString.substring(11, 13));
        boolean isFuture = false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currentYear = cal.get(1);
        int currentMonth = cal.get(2) + 1;
        int currentDay = cal.get(5);
        int currentHour = cal.get(11);
        cal.get(12);
        cal.get(13);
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
                    String title = in.readUTF();
                    String subtitle = in.readUTF();
                    String dateString = in.readUTF();
                    String queryDate = in.readUTF();
                    String venue = in.readUTF();
                    String address = in.readUTF();
                    String phone = in.readUTF();
                    String website = in.readUTF();
                    // the stored summary is skipped
                    in.readUTF();
                    String notes = in.readUTF();
                    String contact = in.readUTF();
                    double latitude = in.readDouble();
                    double longitude = in.readDouble();
                    double price = in.readDouble();
                    double rating = in.readDouble();
                    int priority = in.readInt();
                    int number = in.readInt();
                    int rank = in.readInt();
                    int capacity = in.readInt();
                    int startHour = in.readInt();
                    int endHour = in.readInt();
                    // skip forecasts for days already past
                    if(!WeatherStore.isFutureDay(queryDate)) {
                        continue;
                    }

                    Notice notice = model.getNotice(idx);
                    notice.setAll(number, rank, title, subtitle, dateString, queryDate, latitude,
                                longitude, venue, address, phone, website, priority, price, contact, capacity, rating, startHour, endHour, notes);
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

        model.noticeIndex = idx;
    }

    private static boolean isFutureDay(String dateString) throws Exception {
        int queryYear = Integer.parseInt(dateString.substring(0, 4));
        int queryMonth = Integer.parseInt(dateString.substring(5, 7));
        int queryDay = Integer.parseInt(dateString.substring(8, 10));
        boolean isFuture = false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currentYear = cal.get(1);
        int currentMonth = cal.get(2) + 1;
        int currentDay = cal.get(5);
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
            WeatherStore.loadReport(loc.forecastData.config, key, loc.searchType);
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
                        i = this.locations.size() + 1;
                    }

                    ++i;
                }
            }
        } catch(Exception e) {
            throw new Exception(e.getMessage());
        }
    }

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

    public final void refresh() {
        this.current.disconnect();
    }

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
