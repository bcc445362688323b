/*
 * Keeps a table of currency rates against one base, fills it from a web service, from the device
 * record store or from a built-in XML list, and turns an amount in one currency into a
 * comma-grouped decimal string in another. Rates live in the rates vector as PriceItem entries
 * keyed by a display name such as "USD-U.S. Dollar" built by getCurrencyName, so every lookup must
 * use that form, which getCurrencyCodes hands out. convert on an empty table returns "0.0", so
 * loadRates or refreshRates must run first. saveRates writes the rates, the update date and the
 * USD and SGD display names into three record stores, and loadRates reads them back. A failed
 * download puts back the rates held before it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Instances start with an empty rate table; the public methods fill, query, persist and refresh
 * it.
 */
public final class CurrencyRates {
	/**
	 * XML text built by loadDefaultRates and read only by loadRates, through parseRates, when the
	 * record store holds no rates.
	 */
	private String xmlData = "";
	
	/**
	 * PriceItem entries, each with a display name from getCurrencyName and a rate that convert
	 * reads as units of that currency per base unit; a price of 0 marks a currency with no usable
	 * rate.
	 */
	private Vector rates;
	/**
	 * Told of download progress once per chunk read in fetchRates; null means no reports are made.
	 */
	public ProgressListener listener;
	
	/**
	 * Date of the last successful download as year/month/day, set by loadFromParser and restored
	 * by loadUpdateDate; until then it keeps the value from initialize.
	 */
	public String updateDate;
	
	/**
	 * Display names for USD and SGD, set when the built-in list is parsed and restored from, or
	 * saved to, the settings store.
	 */
	public String usdCurrency;
	public String sgdCurrency;
	
	/**
	 * Kept in a field so disconnect can close the request that fetchRates has open.
	 */
	private HttpConnection connection;
		
	/**
	 * Leaves the rate table empty; loadRates or refreshRates fills it.
	 */
	public CurrencyRates() throws Exception{
		initialize();
		listener = null;
	}
	
	/**
	 * Resets the table, the update date and both display names.
	 */
	private void initialize() throws Exception{
		rates = new Vector();
		updateDate = "2008-09-06";
		
		usdCurrency = "";
		sgdCurrency = "";
	}
	
	/**
	 * Multiplies amount by toRate/fromRate and formats the result with a comma every three integer
	 * digits and at most two decimals, cut rather than rounded. from and to must be display names
	 * as stored in rates; an unknown name or a zero rate yields "0.0". Equal names fail before the
	 * try and keep their own message; any later failure, index errors included, becomes "Error
	 * Conversion".
	 */
	public final String convert(String from,String to,double amount) throws Exception{
		double fromRate = 0;
		double toRate = 0;
		double value = 0;
		String valueS = null;		
		String str = null;
		String numBase = null;
		String fracBase = null;
		String intBase = null;
		int intLength = -1;
		String resInt = "";
		String resInt1 = "";
		String resInt2 = "";
		// Compared after trim and ignoring case, although the lookups below match names exactly.
		if(from.trim().equalsIgnoreCase(to.trim()))
			throw new Exception("Please select different currencies");
		
			
		try{
			//find rates
			fromRate = findRate(from);
			// findRate returns 0 for a name not in the table, which the checks below turn into
			// "0.0" before any division can happen.
			toRate = findRate(to);
			
			if(fromRate==0 || fromRate==0)	return "0.0";
			if(toRate==0 || toRate==0)	return "0.0";
	
			// Example: 100 units with fromRate 2 and toRate 3 gives 100*(3/2) = 150.0.
			value = amount*(toRate/fromRate);
			valueS = value+"";
			
			
			int n;
			
			// Double.toString switches to E notation for magnitudes of at least 10^7 and below
			// 10^-3, e.g. 12345678.9 prints as 1.23456789E7, so that form is expanded by hand
			// here.
			if((valueS.indexOf("E",0)>0))
			{
				// n is the exponent after E; for large values it is 7 or more.
				n = Integer.parseInt(valueS.substring(valueS.indexOf("E",0)+1));
				
				
			
				if(n<0) return "0.00"; // below 0.001: cut to two decimals, as below
				// the mantissa's digits, padded with zeros, give the rest of the integer part and two decimals
				String digits = valueS.substring(valueS.indexOf(".",0)+1,valueS.indexOf("E",0)) + "0000000000000000";
				// Trace for 1.23456789E7: digits is 23456789 padded with zeros, integerPart is 1,
				// shiftedDigits takes n=7 digits, 2345678, and fractionDigits the next two, 90,
				// giving 12345678.90. The zero padding keeps both substrings in range when the
				// mantissa has fewer than n+2 digits.
				String integerPart = valueS.substring(0,valueS.indexOf(".",0));
				String shiftedDigits = digits.substring(0,n);
				String fractionDigits = digits.substring(n,n+2);
				
				valueS = integerPart + shiftedDigits + "."+ fractionDigits;
			
			
				// The expanded integer part is grouped from the left; its length mod 3 sets how
				// many digits come before the first comma.
				String intS = valueS.substring(0,valueS.indexOf(".",0));
				int length = intS.length();
				
				if(length%3!=0)
				{
					
					// Length 7, e.g. 1234567: one leading digit, then 234 and 567, giving
					// 1,234,567.
					if(length%3==1)
					{
						str = intS.substring(0,1);
						for(int i=1;i<intS.length();i=i+3)
							resInt1 = resInt1 + "," + intS.substring(i,i+3);
						resInt = str + resInt1;
					}
					else if(length%3==2)
					{
						// Length 8, e.g. 12345678: two leading digits, giving 12,345,678.
						str = intS.substring(0,2);
						for(int i=2;i<intS.length();i=i+3)
							resInt2 = resInt2 + "," + intS.substring(i,i+3);
						resInt = str +resInt2;
					}
					else
					return valueS;
				}
				else
				{
					// Length divisible by three, e.g. 123456789: three leading digits, giving
					// 123,456,789.
					str = intS.substring(0,3);
					for(int i=3;i<intS.length();i=i+3)
						resInt = resInt + "," + intS.substring(i,i+3);
					
					resInt = str + resInt;
				}//compose final result
			// The two fraction digits come straight from the mantissa, so they are cut, not
			// rounded.
			valueS=resInt+ "."+fractionDigits;
			}
			
			else if (valueS.indexOf(".",0)>0)
			{
				// Keeps at most two digits after the point without rounding: 1234.5678 becomes
				// 1234.56, while 12.3 stays 12.3 because Math.min stops at the end of the string.
				str = valueS.substring(0,Math.min(valueS.length(),valueS.indexOf(".",0)+3));
				
				numBase = str.substring(0,str.indexOf(".",0));
				fracBase = str.substring(str.indexOf(".",0)+1,str.length());
				intBase = numBase;
				
				intLength = intBase.length();
				// Integer parts of three digits or fewer need no comma and return str as it is;
				// longer ones are grouped as in the exponent branch, e.g. 1234.56 becomes 1,234.56
				// and 123456.7 becomes 123,456.7.
				if(intLength%3 != 0 || intLength <=3)
				{
					if(intLength%3==1 && intLength>3){
						str = intBase.substring(0,1);
						for(int i=1;i<intBase.length();i=i+3)
						resInt1 = resInt1 + "," + intBase.substring(i,i+3);
						resInt = str + resInt1;
					}
					else if(intLength%3==2&& intLength>3){
						str = intBase.substring(0,2);
						for(int i=2;i<intBase.length();i=i+3)
						resInt2 = resInt2 + "," + intBase.substring(i,i+3);
						resInt = str + resInt2;
					}
					else
						return str; // value cut to two decimals
				}
				else{
					str = intBase.substring(0,3);
					for(int i=3;i<intBase.length();i=i+3)
					resInt = resInt + "," + intBase.substring(i,i+3);
					resInt = str + resInt;
				}//compose final result
				valueS = resInt + "." + fracBase;
				
			}else{
				return valueS;
			}//non exponential section
			return valueS;
		}catch(NumberFormatException e){
			throw new Exception("Error Conversion");
		}catch(Exception e){
			throw new Exception("Error Conversion");
		}
	}
	
	//get & return vector of currency names that have a rate
	public final Vector getCurrencyCodes() throws Exception{
		PriceItem item;
		// Currencies whose price is 0, such as the zero entries in the built-in list, are left
		// out, so each name returned has a rate that convert can divide by. The names are the
		// stored display names, the form findRate matches.
		Vector vc = new Vector();
		
		for(int i=0;i<rates.size();i++) 
		{
			item = (PriceItem)rates.elementAt(i);
			
			if(item.price!=0){
				vc.addElement(item.name);
			}
		}		
		
		return vc;		
	}
	
	//find rate
	private double findRate(String code) throws Exception{
		PriceItem item;
		
		// Linear scan by exact display name; the first match wins, and a missing name yields 0,
		// which convert treats as having no rate.
		for(int i = 0; i < rates.size(); i++) 
		{
			item = (PriceItem)rates.elementAt(i);

			if(item.name.equals(code)){
				return item.price;			
			}
		}	
		return 0;		
	}
	
	//find rate in the given vector
	private static double findRateIn(String code,Vector vc) throws Exception{
		PriceItem rate;
		
		// Same scan as findRate but over a vector passed in, which loadFromParser uses to look up
		// the table saved before a download.
		for(int i = 0; i < vc.size(); i++) 
		{
			rate = (PriceItem)vc.elementAt(i);
			
			if(rate.name.equals(code)){
				return rate.price;			
			}
		}	
		return 0;
	}
	
	//local xml string
	private void loadDefaultRates() throws Exception{
		// Builds a flat list of elements, one per currency code, each holding its rate as text,
		// with USD at 1; zero entries go into the table but getCurrencyCodes hides them.
		// parseRates expects each start tag to be followed directly by its number, and
		// Double.parseDouble ignores the spaces around each value.
		StringBuffer defaultValues = new StringBuffer();
		defaultValues.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
		defaultValues.append("<AFA> 0 </AFA>");
		defaultValues.append("<ALL> 82.91069364 </ALL>");
		defaultValues.append("<DZD> 64.74089595 </DZD>");
		defaultValues.append("<ARS> 3.132514451 </ARS>");
		defaultValues.append("<AWG> 1.790462428 </AWG>");
		defaultValues.append("<AUD> 1.138294798 </AUD>");
		defaultValues.append("<BSD> 0.997543353 </BSD>");
		defaultValues.append("<BHD> 0.375144509 </BHD>");
		defaultValues.append("<BDT> 68.60433526 </BDT>");
		defaultValues.append("<BBD> 1.994942197 </BBD>");
		defaultValues.append("<BZD> 1.984971098 </BZD>");
		defaultValues.append("<BMD> 1.001011561 </BMD>");
		defaultValues.append("<BTN> 45.74956647 </BTN>");
		defaultValues.append("<BOB> 7.639884393 </BOB>");
		defaultValues.append("<BWP> 0 </BWP>");
		defaultValues.append("<BRL> 1.78800578 </BRL>");
		defaultValues.append("<GBP> 0.493786127 </GBP>");
		defaultValues.append("<BND> 1.450144509 </BND>");
		defaultValues.append("<BIF> 1139.089451 </BIF>");
		defaultValues.append("<XOF> 448.1458092 </XOF>");
		defaultValues.append("<XAF> 443.665896 </XAF>");
		defaultValues.append("<KHR> 0 </KHR>");
		defaultValues.append("<CAD> 1.009682081 </CAD>");
		defaultValues.append("<CVE> 0 </CVE>");
		defaultValues.append("<KYD> 0.819942197 </KYD>");
		defaultValues.append("<CLP> 496.3455202 </CLP>");
		defaultValues.append("<CNY> 7.401156069 </CNY>");
		defaultValues.append("<COP> 2020.481503 </COP>");
		defaultValues.append("<KMF> 336.9969653 </KMF>");
		defaultValues.append("<CRC> 517.9302023 </CRC>");
		defaultValues.append("<HRK> 5.028468208 </HRK>");
		defaultValues.append("<CUP> 1 </CUP>");
		defaultValues.append("<CYP> 0.400433526 </CYP>");
		defaultValues.append("<CZK> 17.86878613 </CZK>");
		defaultValues.append("<DKK> 5.097398844 </DKK>");
		defaultValues.append("<DJF> 0 </DJF>");
		defaultValues.append("<DOP> 33.42471098 </DOP>");
		defaultValues.append("<XCD> 2.687427746 </XCD>");
		defaultValues.append("<EGP> 5.531069364 </EGP>");
		defaultValues.append("<SVC> 8.749855491 </SVC>");
		defaultValues.append("<EEK> 10.73800578 </EEK>");
		defaultValues.append("<ETB> 9.089884393 </ETB>");
		defaultValues.append("<EUR> 0.683381503 </EUR>");
		defaultValues.append("<FKP> 0 </FKP>");
		defaultValues.append("<GMD> 20.99985549 </GMD>");
		defaultValues.append("<GHC> 9267.245087 </GHC>");
		defaultValues.append("<GIP> 0 </GIP>");
		defaultValues.append("<XAU> 0.001300578 </XAU>");
		defaultValues.append("<GTQ> 7.631358382 </GTQ>");
		defaultValues.append("<GNF> 4257.960983 </GNF>");
		defaultValues.append("<GYD> 0 </GYD>");
		defaultValues.append("<HTG> 36.14971098 </HTG>");
		defaultValues.append("<HNL> 18.88988439 </HNL>");
		defaultValues.append("<HKD> 7.795953757 </HKD>");
		defaultValues.append("<HUF> 172.2634393 </HUF>");
		defaultValues.append("<ISK> 61.42947977 </ISK>");
		defaultValues.append("<INR> 39.17471098 </INR>");
		defaultValues.append("<IDR> 9262.91474 </IDR>");
		defaultValues.append("<IQD> 1218.088873 </IQD>");
		defaultValues.append("<ILS> 3.873410405 </ILS>");
		defaultValues.append("<JMD> 70.61936416 </JMD>");
		defaultValues.append("<JPY> 111.3589595 </JPY>");
		defaultValues.append("<JOD> 0.708236994 </JOD>");
		defaultValues.append("<KZT> 128.3488439 </KZT>");
		defaultValues.append("<KES> 64.19942197 </KES>");
		defaultValues.append("<KRW> 918.9916185 </KRW>");
		defaultValues.append("<KWD> 0.274132948 </KWD>");
		defaultValues.append("<LAK> 0 </LAK>");
		defaultValues.append("<LVL> 0.479046243 </LVL>");
		defaultValues.append("<LBP> 1512.486127 </LBP>");
		defaultValues.append("<LSL> 6.8 </LSL>");
		defaultValues.append("<LRD> 0 </LRD>");
		defaultValues.append("<LYD> 0 </LYD>");
		defaultValues.append("<LTL> 2.366184971 </LTL>");
		defaultValues.append("<MOP> 8.000867052 </MOP>");
		defaultValues.append("<MKD> 41.96965318 </MKD>");
		defaultValues.append("<MGF> 0 </MGF>");
		defaultValues.append("<MWK> 139.2986994 </MWK>");
		defaultValues.append("<MYR> 3.348988439 </MYR>");
		defaultValues.append("<MVR> 12.79985549 </MVR>");
		defaultValues.append("<MTL> 0.29349711 </MTL>");
		defaultValues.append("<MRO> 248.0476879 </MRO>");
		defaultValues.append("<MUR> 29.79971098 </MUR>");
		defaultValues.append("<MXN> 10.83034682 </MXN>");
		defaultValues.append("<MDL> 11.27384393 </MDL>");
		defaultValues.append("<MNT> 1174.539306 </MNT>");
		defaultValues.append("<MAD> 7.782080925 </MAD>");
		defaultValues.append("<MZM> 0 </MZM>");
		defaultValues.append("<MMK> 0 </MMK>");
		defaultValues.append("<NAD> 6.740462428 </NAD>");
		defaultValues.append("<NPR> 71.07933526 </NPR>");
		defaultValues.append("<ANG> 1.779913295 </ANG>");
		defaultValues.append("<NZD> 1.284971098 </NZD>");
		defaultValues.append("<NIO> 18.03150289 </NIO>");
		defaultValues.append("<NGN> 118.4989884 </NGN>");
		defaultValues.append("<KPW> 0 </KPW>");
		defaultValues.append("<NOK> 5.475289017 </NOK>");
		defaultValues.append("<OMR> 0.383959538 </OMR>");
		defaultValues.append("<XPF> 81.69927746 </XPF>");
		defaultValues.append("<PKR> 61.17442197 </PKR>");
		defaultValues.append("<XPD> 0.002890173 </XPD>");
		defaultValues.append("<PAB> 1 </PAB>");
		defaultValues.append("<PGK> 3.018930636 </PGK>");
		defaultValues.append("<PYG> 4689.956936 </PYG>");
		defaultValues.append("<PEN> 3.004913295 </PEN>");
		defaultValues.append("<PHP> 41.76459538 </PHP>");
		defaultValues.append("<XPT> 0.000722543 </XPT>");
		defaultValues.append("<PLN> 2.448410405 </PLN>");
		defaultValues.append("<QAR> 3.638439306 </QAR>");
		defaultValues.append("<ROL> 0 </ROL>");
		defaultValues.append("<RUB> 24.5566474 </RUB>");
		defaultValues.append("<WST> 2.401734104 </WST>");
		defaultValues.append("<STD> 14029.87124 </STD>");
		defaultValues.append("<SAR> 3.745231214 </SAR>");
		defaultValues.append("<SCR> 7.985982659 </SCR>");
		defaultValues.append("<SLL> 2974.972832 </SLL>");
		defaultValues.append("<XAG> 0.069219653 </XAG>");
		defaultValues.append("<SGD> 1.445086705 </SGD>");
		defaultValues.append("<SKK> 22.68973988 </SKK>");
		defaultValues.append("<SIT> 164.6884393 </SIT>");
		defaultValues.append("<SBD> 7.106069364 </SBD>");
		defaultValues.append("<SOS> 0 </SOS>");
		defaultValues.append("<ZAR> 6.732369942 </ZAR>");
		defaultValues.append("<LKR> 108.3489884 </LKR>");
		defaultValues.append("<SHP>  0 </SHP>");
		defaultValues.append("<SDD> 234.3828035 </SDD>");
		defaultValues.append("<SRG> 0 </SRG>");
		defaultValues.append("<SZL> 6.801878613 </SZL>");
		defaultValues.append("<SEK> 6.416473988 </SEK>");
		defaultValues.append("<TRY> 1.177745665 </TRY>");
		defaultValues.append("<CHF> 1.129768786 </CHF>");
		defaultValues.append("<SYP> 0 </SYP>");
		defaultValues.append("<TWD> 32.31517341 </TWD>");
		defaultValues.append("<TZS> 1185.489162 </TZS>");
		defaultValues.append("<THB> 30.39971098 </THB>");
		defaultValues.append("<TOP> 1.936271676 </TOP>");
		defaultValues.append("<TTD> 6.250433526 </TTD>");
		defaultValues.append("<TND> 1.225 </TND>");
		defaultValues.append("<TRL> 0 </TRL>");
		defaultValues.append("<USD> 1 </USD>");
		defaultValues.append("<AED> 3.669942197 </AED>");
		defaultValues.append("<UGX> 1715.484249 </UGX>");
		defaultValues.append("<UAH> 5.064450867 </UAH>");
		defaultValues.append("<UYU> 24.34971098 </UYU>");
		defaultValues.append("<VUV> 94.99913295 </VUV>");
		defaultValues.append("<VEB> 2149.380202 </VEB>");
		defaultValues.append("<VND> 16044.85275 </VND>");
		defaultValues.append("<YER> 198.2481214 </YER>");
		defaultValues.append("<YUM> 0 </YUM>");
		defaultValues.append("<ZMK> 3735.465896 </ZMK>");
		defaultValues.append("<ZWD> 29998.72428 </ZWD>");
		
		// Only stored here; loadRates passes it to parseRates.
		xmlData = defaultValues.toString();
	}
	
	//retrieve data from web-service
	private String fetchRates(String currency) throws Exception{
		InputStream input = null;
		byte[] data = null;
		String resultString = "";		
		String urlString = "";
		int ch=0;
		
		// The base currency goes into the query string; refreshRates always passes USD.
		urlString= "account=YOUR_ACCOUNT_ID&base="+currency;
		
		try {			
			System.out.println("url:http://rates-service.example/api/currency/getExchangeRates.php?"+urlString);			
			// Opening can throw SecurityException when the platform denies network access, which
			// gets its own message below; any other failure is reported as "Unable to connect".
			connection =  (HttpConnection) Connector.open("http://rates-service.example/api/currency/getExchangeRates.php?"+urlString);
			// Asks the server to close the connection after one response.
			connection.setRequestProperty("Connection", "close");
		} 
		catch (SecurityException e) 
		{		
			try{if(connection != null){
				connection.close();
			}}catch(Exception ex){}
			
			throw new Exception("You must allow network connection to be able to download the data. Please restart application and try again");
		}
		catch (Exception e) 
		{
			try{if(connection != null){
				connection.close();
			}}catch(Exception ex){}
			
			throw new Exception("Unable to connect");
		}
		        
		
		try 
		{
			// A failure setting the method closes the connection before the error is reported.
			connection.setRequestMethod(HttpConnection.GET);
		} 
		catch (Exception e) 
		{
			try{connection.close();}catch(Exception ex){}
			throw new Exception("Unable to connect");
		}
		
		int responseCode = 0;
		
		try 
		{
			// getResponseCode is where the request goes out and the status is read; an IOException
			// here is reported as a connection failure.
			responseCode = connection.getResponseCode();
		} 
		catch (IOException e) 
		{
			try{connection.close();}catch(Exception ex){}
			throw new Exception("Unable to connect");
		}
		try{
		if(responseCode == HttpConnection.HTTP_OK) 
		{	
			input = connection.openInputStream();
		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
			int iData = 0;
		
			// getLength returns -1 when the server sends no length.
			long fLength = (long)connection.getLength();
		
			// Chunk size is a tenth of the announced length, e.g. 5000 bytes gives 500-byte reads
			// in about ten passes, or 128 bytes when the length is unknown.
			int xDefRecSize = (fLength <= 0 ? 128 : (int)fLength / 10);
		
			byte[] xData = null;
		
			xData = new byte[xDefRecSize];
			
			// read returns -1 at the end of the stream, which ends the loop; each chunk is
			// appended to bos.
			while ((ch = input.read(xData)) > 0) 
			{
				bos.write(xData, 0, ch);
	        	iData = iData + ch;	        	
	        	// Trace for length 5000 and 500-byte chunks: after the first chunk iProgress is
	        	// 500*100/5000-10 = 0, ind is 1 and all is 10; after the last chunk iProgress is
	        	// 90.
	        	int iProgress = ((iData * 100) / (int)fLength)-10;
	        	int ind =(int)((iData / xDefRecSize));
	        	int all =(int)((fLength / xDefRecSize));      	
	        	if(listener!=null) listener.onProgress(iProgress, ind, all);
	        }
						
			// The whole body is buffered first, so parsing works from memory after the network
			// read ends.
			data = bos.toByteArray();		
			
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
			
			// Given a Reader, the parser uses this UTF-8 decoding whatever the XML prolog
			// declares.
			InputStreamReader reader =new InputStreamReader(bais, "UTF-8");
			
			//parsing received data
			KXmlParser ps=new KXmlParser();
			ps.setInput(reader);
			// loadFromParser replaces the rate table and, when the whole document parses, the
			// update date.
			loadFromParser(ps);
			
		}
		else
		{
			// Thrown inside the try and caught by the Exception handler below, which rethrows the
			// same message.
			throw new Exception("Connection failed :  "+responseCode);
		}
		}
		catch(IOException e) 
		{
			// Reading and parsing IO errors become a generic IOException; the original exception
			// is dropped.
			throw new IOException("Unable to retrieve information");
		} 
		catch(Exception e) 
		{
			throw new Exception(e.getMessage());
		} 
		finally
		{			
			// Runs on success and on failure; an IOException while closing is swallowed.
			try {
				if(connection != null){
					connection.close();
				}
				if(input != null){
					input.close();
				}				
			} 
			catch (IOException e) 
			{}
		}
		
		return resultString;
		
	}//fetch rates
	
	/**
	 * Parses the built-in XML into the rate table, adding one PriceItem per element with its name
	 * from getCurrencyName, and records the USD and SGD display names on the way. It appends to
	 * rates without clearing it, so loadRates clears the table first. Any failure becomes "Unable
	 * to retrieve information", and items parsed before the failure stay in the table.
	 */
	private void parseRates(String xmlStr) throws Exception{
		try{
			PriceItem priceItem;			
			// getBytes uses the platform default encoding while the reader decodes UTF-8; the
			// built-in list is plain ASCII, where both agree.
			byte[] arr = xmlStr.getBytes();						
			ByteArrayInputStream bais = new ByteArrayInputStream(arr);			
			InputStreamReader reader =new InputStreamReader(bais, "UTF-8");			
			KXmlParser ps=new KXmlParser();
			ps.setInput(reader);
			
			String tag="";
			String val="";
			double data = 0;			

			// Each call to next moves one event forward; only start tags are acted on.
			while(ps.next()!=XmlPullParser.END_DOCUMENT){			
				if(ps.getEventType()==XmlPullParser.START_TAG){
					tag=ps.getName();
					// Steps to the event right after the start tag, which must be the rate text
					// for parseDouble to succeed.
					ps.next();
					val=ps.getText();
					data = Double.parseDouble(val);						
					// Only these two codes set the display-name fields, which saveSettings later
					// stores.
					if(tag.equals("SGD")) sgdCurrency =getCurrencyName(tag);
					if(tag.equals("USD")) usdCurrency =getCurrencyName(tag);
					priceItem = new PriceItem(getCurrencyName(tag),data);
					rates.addElement(priceItem);
				}
			}
		}
		catch(IOException e) 
		{
			throw new IOException("Unable to retrieve information");
		} 
		catch(Exception e) 
		{
			throw new Exception("Unable to retrieve information");
		} 
	}
		
	//get current date from local machine
	private static String getCurrentDate() throws Exception{
		// Reads the device clock in the default time zone.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int secs = calendar.get(Calendar.SECOND);
		// Fields are not zero-padded, so month 3 and day 7 end as .../3/7.
		String date = year + "/" + month + "/" + day;
		
		return date;
	}
	
	//make copy of rates
	private Vector copyRates(){
		// Shallow copy: a new vector holding the same PriceItem objects, so clearing rates
		// afterwards leaves the copy intact.
		Vector vc = new Vector();
		for(int i = 0; i < rates.size(); i++) 
		{
			vc.addElement((PriceItem)rates.elementAt(i));
		}
		return vc;
	}
	
	//parsing procedure
	private void loadFromParser(KXmlParser parser) throws Exception{
		Vector arr = new Vector();
		double bid = 0;
		String key = "";
		PriceItem rate;
		// Snapshot taken before clearing, so that "0" values can reuse old rates and a failure can
		// put the old table back.
		Vector old = copyRates();
		// Cleared in place, so until parsing ends the table holds only the entries read so far.
		rates.removeAllElements();

		String tag = "";
		String attValue = "";
		
		try
		{
			while(parser.next() != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					tag = parser.getName();
			    	// Lower-casing makes sym, SYM and Sym all match.
			    	tag = tag.toLowerCase();
			    		    		    		    		    	
			    	if(tag.compareTo("sym") == 0)
					{
				    	// getAttributeValue returns null for a missing attribute, so a sym tag
				    	// without a value throws at compareTo, and the catch below restores the
				    	// old table.
				    	key = parser.getAttributeValue("", "key");
				    	attValue = parser.getAttributeValue("", "value");
				    	// A value of exactly "0" keeps the currency's previous rate, or 0 if it
				    	// had none.
				    	if(attValue.compareTo("0") == 0)
				    	{
					    	bid = findRateIn(getCurrencyName(key),old);
				    	}
						else
						{		
							// The service value is inverted before storing, e.g. 0.5 becomes a
							// stored rate of 2.0.
							bid = 1/Double.parseDouble(attValue);		
				    	}
				    					
				    	// Keys pass through getCurrencyName, so stored names match the ones
				    	// convert and findRateIn look up.
				    	rate = new PriceItem(getCurrencyName(key),bid);
				    	rates.addElement(rate);		
					}									    				
				}
			}		
		}	
		catch(Exception e)
		{
			// keep the rates held before this answer
			rates = old;
			// Only the message survives; the exception type is lost.
			throw new Exception(e.getMessage());
		}
		
		// Reached only when the whole document parsed, so a failed download leaves updateDate
		// unchanged.
		updateDate = getCurrentDate();
	}
	
	//return names by currency codes
	private static String getCurrencyName(String code) throws Exception{
		// Maps a code, compared exactly and case-sensitively, to a code-dash-name label; a code
		// not listed is returned unchanged and still becomes a table key.
		String res = null;
		
		if(code.equals("AED"))  { res = "AED-UAE Dirham";}
		else if(code.equals("AFA"))  { res = "AFA-Afghanistan Afghani";}
	    else if(code.equals("ALL"))  { res = "ALL-Albanian Lek";}
	    else if(code.equals("ANG"))  { res = "ANG-Neth Antilles Guilder";}
		else if(code.equals("ARS"))  { res = "ARS-Argentine Peso";}
		else if(code.equals("AUD"))  { res = "AUD-Australian Dollar";}
		else if(code.equals("AWG"))  { res = "AWG-Aruba Florin";}
		else if(code.equals("BBD"))  { res = "BBD-Barbados Dollar";}
		else if(code.equals("BDT"))  { res = "BDT-Bangladesh Taka";}
		else if(code.equals("BHD"))  { res = "BHD-Bahraini Dinar";}
		else if(code.equals("BIF"))  { res = "BIF-Burundi Franc";}
		else if(code.equals("BND"))  { res = "BND-Brunei Dollar";}
		else if(code.equals("BMD"))  { res = "BMD-Bermuda Dollar";}
		else if(code.equals("BOB"))  { res = "BOB-Bolivian Boliviano";}
		else if(code.equals("BRL"))  { res = "BRL-Brazilian Real";}
		else if(code.equals("BSD"))  { res = "BSD-Bahamian Dollar";}
		else if(code.equals("BTN"))  { res = "BTN-Bhutan Ngultrum";}
		else if(code.equals("BWP"))  { res = "BWP-Botswana Pula";}
		else if(code.equals("BZD"))  { res = "BZD-Belize Dollar";}
		else if(code.equals("CAD"))  { res = "CAD-Canadian Dollar";}
		else if(code.equals("CHF"))  { res = "CHF-Swiss Franc";}
		else if(code.equals("CLP"))  { res = "CLP-Chilean Peso";}
		else if(code.equals("CNY"))  { res = "CNY-Chinese Yuan";}
		else if(code.equals("COP"))  { res = "COP-Colombian Peso";}
		else if(code.equals("CRC"))  { res = "CRC-Costa Rica Colon";}
		else if(code.equals("CUP"))  { res = "CUP-Cuban Peso";}
		else if(code.equals("CVE"))  { res = "CVE-Cape Verde Escudo";}
		else if(code.equals("CYP"))  { res = "CYP-Cyprus Pound";}
		else if(code.equals("CZK"))  { res = "CZK-Czech Koruna";}
		else if(code.equals("DKK"))  { res = "DKK-Danish Krone";}
		else if(code.equals("DJF"))  { res = "DJF-Dijibouti Franc";}
		else if(code.equals("DOP"))  { res = "DOP-Dominican Peso";}
		else if(code.equals("DZD"))  { res = "DZD-Algerian Dinar";}

		else if(code.equals("EEK"))  { res = "EEK-Estonian Kroon";}
	    else if(code.equals("EGP"))  { res = "EGP-Egyptian Pound";}
		else if(code.equals("ETB"))  { res = "ETB-Ethiopian Birr";}
		else if(code.equals("EUR"))  { res = "EUR-Euro";}
	    
		else if(code.equals("FKP"))  { res = "FKP-Falkland Islands Pound";}
		else if(code.equals("GBP"))  { res = "GBP-British Pound";}
		else if(code.equals("GHC"))  { res = "GHC-Ghanian Cedi";}
		else if(code.equals("GIP"))  { res = "GIP-Gibraltar Pound";}
		else if(code.equals("GMD"))  { res = "GMD-Gambian Dalasi";}
		else if(code.equals("GNF"))  { res = "GNF-Guinea Franc";}
		else if(code.equals("GTQ"))  { res = "GTQ-Guatemala Quetzal";}
		else if(code.equals("GYD"))  { res = "GYD-Guyana Dollar";}
		
		else if(code.equals("HKD"))  { res = "HKD-Hong Kong Dollar";}
		else if(code.equals("HNL"))  { res = "HNL-Honduras Lempira";}
		else if(code.equals("HRK"))  { res = "HRK-Croatian Kuna";}
		else if(code.equals("HTG"))  { res = "HTG-Haiti Gourde";}
		else if(code.equals("HUF"))  { res = "HUF-Hungarian Forint";}
		
		else if(code.equals("IDR"))  { res = "IDR-Indonesian Rupiah";}
		else if(code.equals("ILS"))  { res = "ILS-Israeli Shekel";}		
		else if(code.equals("INR"))  { res = "INR-Indian Rupee";}
		else if(code.equals("IQD"))  { res = "IQD-Iraqi Dinar";}
		else if(code.equals("ISK"))  { res = "ISK-Iceland Krona";}
		
		else if(code.equals("JMD"))  { res = "JMD-Jamaican Dollar";}
		else if(code.equals("JOD"))  { res = "JOD-Jordanian Dinar";}
		else if(code.equals("JPY"))  { res = "JPY-Japanese Yen";}
		
		else if(code.equals("KES"))  { res = "KES-Kenyan Shilling";}
		else if(code.equals("KHR"))  { res = "KHR-Cambodia Riel";}
		else if(code.equals("KMF"))  { res = "KMF-Comoros Franc";}
		else if(code.equals("KPW"))  { res = "KPW-North Korean Won";}
		else if(code.equals("KRW"))  { res = "KRW-Korean Won";}
		else if(code.equals("KWD"))  { res = "KWD-Kuwaiti Dinar";}
		else if(code.equals("KYD"))  { res = "KYD-Cayman Islands Dollar";}
		else if(code.equals("KZT"))  { res = "KZT-Kazakhstan Tenge";}
		
		else if(code.equals("LAK"))  { res = "LAK-Lao Kip";}
		else if(code.equals("LBP"))  { res = "LBP-Lebanese Pound";}
		else if(code.equals("LKR"))  { res = "LKR-Sri Lanka Rupee";}
		else if(code.equals("LRD"))  { res = "LRD-Liberian Dollar";}
		else if(code.equals("LSL"))  { res = "LSL-Lesotho Loti";}
		else if(code.equals("LTL"))  { res = "LTL-Lithuanian Lita";}
		else if(code.equals("LVL"))  { res = "LVL-Latvian Lat";}
		else if(code.equals("LYD"))  { res = "LYD-Libyan Dinar";}
		
		else if(code.equals("MAD"))  { res = "MAD-Moroccan Dirham";}
		else if(code.equals("MDL"))  { res = "MDL-Moldovan Leu";}
		else if(code.equals("MGF"))  { res = "MGF-Malagasy Franc";}
		else if(code.equals("MKD"))  { res = "MKD-Macedonian Denar";}
		else if(code.equals("MMK"))  { res = "MMK-Myanmar Kyat";}
		else if(code.equals("MNT"))  { res = "MNT-Mongolian Tugrik";}
		else if(code.equals("MOP"))  { res = "MOP-Macau Pataca";}
		else if(code.equals("MRO"))  { res = "MRO-Mauritania Ougulya";}
		else if(code.equals("MTL"))  { res = "MTL-Maltese Lira";}
		else if(code.equals("MUR"))  { res = "MUR-Mauritius Rupee";}
		else if(code.equals("MVR"))  { res = "MVR-Maldives Rufiyaa";}
		else if(code.equals("MWK"))  { res = "MWK-Malawi Kwacha";}
		else if(code.equals("MXN"))  { res = "MXN-Mexican Peso";}
		else if(code.equals("MYR"))  { res = "MYR-Malaysian Ringgit";}
		else if(code.equals("MZM"))  { res = "MZM-Mozambique Metical";}
		
		else if(code.equals("NAD"))  { res = "NAD-Namibian Dollar";}
		else if(code.equals("NGN"))  { res = "NGN-Nigerian Naira";}
		else if(code.equals("NIO"))  { res = "NIO-Nicaragua Cordoba";}
		else if(code.equals("NOK"))  { res = "NOK-Norwegian Krone";}
		else if(code.equals("NPR"))  { res = "NPR-Nepalese Rupee";}
		else if(code.equals("NZD"))  { res = "NZD-New Zealand Dollar";}
		
		else if(code.equals("OMR"))  { res = "OMR-Omani Rial";}
		
		else if(code.equals("PAB"))  { res = "PAB-Panama Balboa";}
		else if(code.equals("PEN"))  { res = "PEN-Peruvian Nuevo Sol";}
		else if(code.equals("PGK"))  { res = "PGK-Papua New Guinea Kina";}
		else if(code.equals("PHP"))  { res = "PHP-Philippine Peso";}
		else if(code.equals("PKR"))  { res = "PKR-Pakistani Rupee";}
		else if(code.equals("PLN"))  { res = "PLN-Polish Zloty";}
		else if(code.equals("PYG"))  { res = "PYG-Paraguayan Guarani";}

		else if(code.equals("QAR"))  { res = "QAR-Qatar Rial";}
		
		else if(code.equals("ROL"))  { res = "ROL-Romanian Leu";}
		else if(code.equals("RUB"))  { res = "RUB-Russian Rouble";}
		
		else if(code.equals("SAR"))  { res = "SAR-Saudi Arabian Riyal";}
		else if(code.equals("SBD"))  { res = "SBD-Solomon Islands Dollar";}
		else if(code.equals("SCR"))  { res = "SCR-Seychelles Rupee";}
		else if(code.equals("SDD"))  { res = "SDD-Sudanese Dinar";}
		else if(code.equals("SEK"))  { res = "SEK-Swedish Krona";}
		else if(code.equals("SGD"))  { res = "SGD-Singapore Dollar";}
		else if(code.equals("SHP"))  { res = "SHP-St Helena Pound";}
		else if(code.equals("SIT"))  { res = "SIT-Slovenian Tolar";}
		else if(code.equals("SKK"))  { res = "SKK-Slovak Koruna";}
		else if(code.equals("SLL"))  { res = "SLL-Sierra Leone Leone";}
		else if(code.equals("SOS"))  { res = "SOS-Somali Shilling";}
		else if(code.equals("SRG"))  { res = "SRG-Surinam Guilder";}
		else if(code.equals("STD"))  { res = "STD-Sao Tome Dobra";}
		else if(code.equals("SVC"))  { res = "SVC-El Salvador Colon";}
		else if(code.equals("SYP"))  { res = "SYP-Syrian Pound";}
		else if(code.equals("SZL"))  { res = "SZL-Swaziland Lilageni";}
		
		else if(code.equals("THB"))  { res = "THB-Thai Baht";}
		else if(code.equals("TND"))  { res = "TND-Tunisian Dinar";}
		else if(code.equals("TOP"))  { res = "TOP-Tonga Pa'anga";}
		else if(code.equals("TRL"))  { res = "TRL-Turkish Lira";}
		else if(code.equals("TRY"))  { res = "TRY-Turkey Lira";}
		else if(code.equals("TTD"))  { res = "TTD-Trinida Tobago Dollar";}
		else if(code.equals("TWD"))  { res = "TWD-Taiwan Dollar";}
		else if(code.equals("TZS"))  { res = "TZS-Tanzanian Shilling";}
		
		else if(code.equals("UAH"))  { res = "UAH-Ukraine Hryvnia";}
		else if(code.equals("UGX"))  { res = "UGX-Ugandan Shilling";}
		else if(code.equals("USD"))  { res = "USD-U.S. Dollar";}
		else if(code.equals("UYU"))  { res = "UYU-Uruguayan New Peso";}
		
		else if(code.equals("VEB"))  { res = "VEB-Venezuelan Bolivar";}
		else if(code.equals("VND"))  { res = "VND-Vietnam Dong";}
		else if(code.equals("VUV"))  { res = "VUV-Vanuatu Vatu";}
		
		else if(code.equals("WST"))  { res = "WST-Samoa Tala";}
		
		else if(code.equals("XAF"))  { res = "XAF-CFA Franc (BEAC)";}
		else if(code.equals("XAG"))  { res = "XAG-Silver Ounces";}
		else if(code.equals("XAU"))  { res = "XAU-Gold Ounces";}
		else if(code.equals("XCD"))  { res = "XCD-East Caribbean Dollar";}
		else if(code.equals("XOF"))  { res = "XOF-CFA Franc (BCEAO)";}
		else if(code.equals("XPD"))  { res = "XPD-Palladium Ounces";}
		else if(code.equals("XPF"))  { res = "XPF-Pacific Franc";}
		else if(code.equals("XPT"))  { res = "XPT-Platinum Ounces";}
		
		else if(code.equals("YER"))  { res = "YER-Yemen Riyal";}
		else if(code.equals("YUM"))  { res = "YUM-Yugoslav Dinar";}
		
		else if(code.equals("ZAR"))  { res = "ZAR-South African Rand";}
		else if(code.equals("ZMK"))  { res = "ZMK-Zambian Kwacha";}
		else if(code.equals("ZWD"))  { res = "ZWD-Zimbabwe Dollar";}
		
		else  { res = code;}
		
		return res;		
	}
	
	/**
	 * Downloads fresh rates with USD as the base, replacing the table on success and keeping it on
	 * failure; nothing is persisted until saveRates runs. Exceptions are rethrown with their
	 * message only.
	 */
	public final void refreshRates() throws Exception{
		//rates are always fetched with USD as base
		try
		{
		fetchRates("USD");
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Closes the connection held in the field and ignores any error from the close.
	 */
	public final void disconnect(){
		try {
			if(connection != null)
			{
				connection.close();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Writes both strings with writeUTF; readSettingRecord must read them back in the same order,
	 * USD first.
	 */
	private static byte[] encodePair(String usd, String sgd) throws Exception {							
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(output);	
		dos.writeUTF(usd);
		dos.writeUTF(sgd);
		return output.toByteArray();
	}
	
	//save settings(USD,SGD)
	public final void saveSettings() throws Exception {
		RecordStore rms = null;
		
		try
		{
			// Deleting the store first means new records get ids from 1, which loadSettings relies
			// on; a missing store is ignored.
			RecordStore.deleteRecordStore("CurrencySettingDB");
		}
		catch (RecordStoreNotFoundException e){}
		catch (RecordStoreException e)
		{
			throw new RecordStoreException("Error RMS");
		}							
		
		try
		{
			rms = RecordStore.openRecordStore("CurrencySettingDB", true);
			// The same pair is written once per entry in rates, so an empty table writes no
			// record, and loadSettings then leaves the names unchanged.
			for (int i = 0; i < rates.size(); i++) 
			{
				byte[] pricerec = encodePair(usdCurrency, sgdCurrency);
				rms.addRecord(pricerec, 0, pricerec.length);
			}
		}
		catch (IOException e)
		{
		  throw new IOException("Error RMS");
		}
		catch (RecordStoreException e)
		{
		  throw new RecordStoreException("Error RMS");
		}
		finally
		{
		  try
		  {
		    rms.closeRecordStore();
		  }
		  catch(RecordStoreException e)
		  {
		    throw new RecordStoreException("Error RMS");
		  }
		}		
	}
	
	//reading records
	private void readSettingRecord(int id, RecordStore rms) throws RecordStoreException, IOException, Exception {
		// Reads back the two UTF strings in the order encodePair wrote them.
		byte[] recData = rms.getRecord(id);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recData));		
		usdCurrency = dis.readUTF();	
		sgdCurrency = dis.readUTF();
	}
	
	//loading saved settings
	private void loadSettings() throws Exception
	{	
		RecordStore rms = null;
		int i=0;
		try 
		{
			// Opening with create set to true makes an empty store when none exists, so the loop
			// runs zero times instead of failing.
			rms = RecordStore.openRecordStore("CurrencySettingDB", true);
			for (i = 0; i < rms.getNumRecords(); i++) 
			{
				// Record ids start at 1, hence i + 1; each record overwrites both fields, so the
				// last one read wins.
				readSettingRecord(i + 1, rms);
			}
		} 
		catch (RecordStoreNotFoundException e) 
		 {
		 }
		catch (IOException e) 
		{
		  throw new IOException("Error RMS");
	  	}
	  	catch (RecordStoreException e) 
	  	{
	    	throw new RecordStoreException("Error RMS");
	  	}
	  	finally {
		    try 
		    {
		      rms.closeRecordStore();
		    } 
		    catch (RecordStoreException e) 
		    {
		      throw new RecordStoreException("Error RMS");
		    }
	  	}
	}//load from RMS
	
	
	//package fundamental string(date) for RMS
	private static byte[] encodeString(String date) throws Exception {							
		
		// One UTF string per record, read back by readDateRecord.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(output);			
		dos.writeUTF(date);
		
		return output.toByteArray();
	}
	
	//save update date
	private void saveUpdateDate() throws Exception {
		RecordStore rms = null;
		
		try
		{
			// Same delete-then-recreate pattern as saveSettings, so record ids restart at 1.
			RecordStore.deleteRecordStore("CurrencyUpdateDB");
		}
		catch (RecordStoreNotFoundException e){}
		catch (RecordStoreException e)
		{
			throw new RecordStoreException("Error RMS");
		}							
		
		try
		{
			rms = RecordStore.openRecordStore("CurrencyUpdateDB", true);
			// One copy of updateDate is written per rate entry; loadUpdateDate keeps the last one
			// it reads.
			for (int i = 0; i < rates.size(); i++) 
			{
				byte[] pricerec = encodeString(updateDate);				
				rms.addRecord(pricerec, 0, pricerec.length);
			}
		}
		catch (IOException e)
		{
		  throw new IOException("Error RMS");
		}
		catch (RecordStoreException e)
		{
		  throw new RecordStoreException("Error RMS");
		}
		finally
		{
		  try
		  {
		    rms.closeRecordStore();
		  }
		  catch(RecordStoreException e)
		  {
		    throw new RecordStoreException("Error RMS");
		  }
		}		
	}
	
	//reading update date
	private static String readDateRecord(int id, RecordStore rms) throws RecordStoreException, IOException, Exception {
		String date;
		// Reads the single UTF string that encodeString wrote.
		byte[] recData = rms.getRecord(id);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recData));		
		date = dis.readUTF();		
		
		return date;
	}
	
	//loading updates date
	private void loadUpdateDate() throws Exception
	{
		RecordStore rms = null;
		int i=0;
		try 
		{
			// Created empty when absent, in which case updateDate keeps its current value.
			rms = RecordStore.openRecordStore("CurrencyUpdateDB", true);
			for (i = 0; i < rms.getNumRecords(); i++) 
			{
				updateDate = readDateRecord(i + 1, rms);			
			}
		} 
		catch (RecordStoreNotFoundException e) 
		 {
		 }
		catch (IOException e) 
		{
		  throw new IOException("Error RMS");
	  	}
	  	catch (RecordStoreException e) 
	  	{
	    	throw new RecordStoreException("Error RMS");
	  	}
	  	finally {
		    try 
		    {
		      rms.closeRecordStore();
		    } 
		    catch (RecordStoreException e) 
		    {
		      throw new RecordStoreException("Error RMS");
		    }
	  	}
	}//load from RMS	
	
	//package fundamental rate for RMS
	private static byte[] encodeRate(PriceItem price) throws Exception {							
		
		// Name then double; readRateRecord reads them in this order.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(output);
		dos.writeUTF(price.name);
		dos.writeDouble(price.price); 
		return output.toByteArray();
	}
	
	//save rates
	public final void saveRates() throws Exception {
		RecordStore rms = null;
		PriceItem price;
		
		try
		{
			// The old rate store is dropped so the saved records match the table exactly and are
			// numbered from 1.
			RecordStore.deleteRecordStore("CurrencyDB");
		}
		catch (RecordStoreNotFoundException e){}
		catch (RecordStoreException e)
		{
			throw new RecordStoreException("Error RMS");
		}							
		
		try
		{
			rms = RecordStore.openRecordStore("CurrencyDB", true);
			// One record per PriceItem, in table order.
			for (int i = 0; i < rates.size(); i++) 
			{
				price = (PriceItem)rates.elementAt(i);
				byte[] pricerec = encodeRate(price);
				rms.addRecord(pricerec, 0, pricerec.length);
			}
		}
		catch (IOException e)
		{
		  throw new IOException("Error RMS");
		}
		catch (RecordStoreException e)
		{
		  throw new RecordStoreException("Error RMS");
		}
		finally
		{
		  try
		  {
		    rms.closeRecordStore();
		  }
		  catch(RecordStoreException e)
		  {
		    throw new RecordStoreException("Error RMS");
		  }
		}
		
		// The date and settings are saved only after the rates store closed without error; an
		// exception above skips both.
		saveUpdateDate();
		saveSettings();		
	}
	
	//reading rate record
	private static PriceItem readRateRecord(int id, RecordStore rms) throws RecordStoreException, IOException, Exception {
		PriceItem price;
		// Mirrors encodeRate: a UTF name then an 8-byte double, set directly on a PriceItem built
		// with its no-argument constructor.
		byte[] recData = rms.getRecord(id);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recData));		
		price = new PriceItem();
		price.name = dis.readUTF();		
		price.price = dis.readDouble();
		return price;
	}
	
	//loading rates
	public final void loadRates() throws Exception
	{
		RecordStore rms = null;
		// Cleared first, since parseRates and the loop below only append.
		rates.removeAllElements();
		PriceItem price = new PriceItem();
		int i=0;
		try 
		{
			// Created empty when absent, which leaves i at 0.
			rms = RecordStore.openRecordStore("CurrencyDB", true);
			for (i = 0; i < rms.getNumRecords(); i++) 
			{
				// Ids run from 1 because saveRates recreated the store.
				PriceItem cr = readRateRecord(i + 1, rms);
				rates.addElement(cr);	
			}
		} 
		catch (RecordStoreNotFoundException e) 
		 {
			
		 }
		catch (IOException e) 
		{
		  throw new IOException("Error RMS");
	  	}
	  	catch (RecordStoreException e) 
	  	{
	    	throw new RecordStoreException("Error RMS");
	  	}
	  	finally {
		    try 
		    {
		      rms.closeRecordStore();
		    } 
		    catch (RecordStoreException e) 
		    {
		      throw new RecordStoreException("Error RMS");
		    }
	  	}
	  	
	  	// i is the number of records read, so 0 means nothing was saved and the built-in list is
	  	// loaded instead; parseRates also sets the USD and SGD names.
	  	if(i==0)
		{
	  		loadDefaultRates();
	  		parseRates(xmlData);
	  	}
	  	
	  	// Runs after the rates, so saved settings, when present, replace the names parseRates set.
	  	loadUpdateDate();
		loadSettings();		
	}//load from RMS		
}
