/*
 * Holds the outcome of one BHttpConnector request: status code, reason phrase, URL, content type,
 * encoding, headers and, when buffered, the body. The connector fills the public fields directly,
 * and the getters only read them back.
 */
package privedex.modules.connection;

import java.util.HashMap;
import java.util.Map;

/**
* Response of the BHttpConnector
*/
public class BHttpResponse extends ADataResponse<Integer> {
	//===========================================
	// Fields
	//===========================================
	public String url = "";
	public String codeName = "";
	public String contentType = "";
	public String encoding = "";
	/**
	 * Holds one value per header name as the server spelled it, and a later header of the same
	 * name replaces an earlier one.
	 */
	public final Map<String, String> headers = new HashMap<String, String>();

	//===========================================
	// Constructor
	//===========================================
	public BHttpResponse() {
		// Set bad result, to be able compare with 200 'ok'
		result = -1;
	}

	//===========================================
	// Methods
	//===========================================
	public Map<String, String> getHeaders() {
		return headers; 
	}
	
	public String[] getHeadersArr() {
		// Flattens the headers into name and value pairs, so two headers give four elements, in
		// the map's iteration order.
		String[] res = new String[headers.size() * 2];
		
		int index = 0;
		for (String hname : headers.keySet()) {
			res[index++] = hname;
			res[index++] = headers.get(hname);
		}
		
		return res;
	}
	
	public String getMessage() {
		return codeName;
	}
	
	public String getURL() {
		return url;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	public int getCode() {
		return getResult();
	}	
	
} // class BHttpResponse
