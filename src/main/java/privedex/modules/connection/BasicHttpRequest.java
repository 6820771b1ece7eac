/*
 * Describes one request for BHttpConnector: GET or POST, URL, timeout in seconds, form parameters
 * and extra headers. The connector reads the fields directly, and clone gives an independent copy
 * to change for a later request.
 */
package privedex.modules.connection;

import java.util.HashMap;
import java.util.Map;

/**
* Request for the BHttpConnector.
*/
public class BasicHttpRequest implements Cloneable {
	//===========================================
	// Fields
	//===========================================
	protected boolean _isPost = false;
	protected String _url = "";
	/**
	 * The timeout is in seconds, and the connector multiplies it by 1000 for both its connect and
	 * read timeouts.
	 */
	protected int _timeoutSeconds = 25;
	protected Map<String, String> _params = new HashMap<String, String>();
	protected Map<String, String> _headers = new HashMap<String, String>();
	
	//===========================================
	// Constructors
	//===========================================
	public BasicHttpRequest() {
	}
	
	public BasicHttpRequest(String url) {
		_url = url;
	}
	
	//===========================================
	// Methods
	//===========================================	
	public void setGetType() {
		_isPost = false;
	}
	public void setPostType() {
		_isPost = true;
	}
	
	public boolean isOfPostType() {
		return _isPost;
	}

	public boolean isOfGetType() {
		return !_isPost;
	}	
	
	public String getURL() {
		return _url;
	}
	
	public void setURL(String url) {
		_url = url;
	}
	
	public void setTimeout(int timeoutSeconds) {
		_timeoutSeconds = timeoutSeconds;
	}
	
	public int getTimeout() {
		return _timeoutSeconds;
	}
	
	public void setParam(String name, String value) {
		// A null or empty name or value is dropped silently, so an empty parameter can never be
		// sent, and setting an existing name replaces its value.
		if ((name != null) && !name.isEmpty() && (value != null) && !value.isEmpty())
			_params.put(name, value);
	}
	
	public void setHeader(String name, String value) {
		// The same rule as setParam: null or empty headers are dropped, and a repeated name
		// replaces the earlier value.
		if ((name != null) && !name.isEmpty() && (value != null) && !value.isEmpty())
			_headers.put(name, value);
	}

	//===========================================
	// Interface 'Cloneable'
	//===========================================
	@Override
	public BasicHttpRequest clone() {
		BasicHttpRequest res = new BasicHttpRequest();
		
		res._isPost = _isPost;
		res._url = _url;
		res._timeoutSeconds = _timeoutSeconds;
		
		// The maps are copied, so params and headers added to the clone do not reach the original.
		res._params = (_params == null ? null : new HashMap<String, String>(_params));
		res._headers = (_headers != null ? new HashMap<String, String>(_headers) : null);
		
		return res;
	}
}
