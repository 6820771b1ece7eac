/*
 * Runs HTTP GET or form-POST requests and turns each outcome into a BHttpResponse. send wraps a
 * BasicHttpRequest in a SendTask. The task's work method takes the request and any target file or
 * stream from shared fields under a lock, then executes the request with a fresh client. It
 * streams the body to a file, a given stream or memory while updating _progress. When resuming
 * into a file it asks for the missing byte range, starts over if the server's Content-Range does
 * not fit, and stores the finished response under the same lock.
 */
package privedex.modules.connection;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import privedex.modules.Beton;
import privedex.tools.StringTools;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
* Basic class for call base HTTP request.
*/
public class BHttpConnector extends AConnector<BHttpResponse> {
	//===========================================
	// Consts
	//===========================================
	protected static final String LOG_CASTER_NAME = "Beton-java/BHttpConnector";
	
	/**
	 * Size in bytes of each chunk read from the response body, 32 KiB.
	 */
	protected static final int READ_BUFFER_LEN = 32768;

	/**
	 * Parses a Content-Range value into start, end and total, for example "bytes 100-999/1000"
	 * gives groups 100, 999 and 1000.
	 */
	private static final Pattern __HTTP_RANGE_PATTERN = Pattern.compile("^bytes ([0-9]+)-([0-9]+)/([0-9]+)");
	
	//===========================================
	// Methods
	//===========================================

	/**
	* Send request to server.
	* @param rq - request.
	* @param blocking - true if send and wait complete.
	* @return boolean - true if sending operation completes, false if connector is busy.
	*/
	public synchronized boolean send(BasicHttpRequest rq, boolean blocking) {
		// The task keeps the request until work takes it, so each send builds a new task around
		// its request.
		SendTask task = new SendTask(rq);
		
		// The timeout stays in seconds here, as kept by the request.
		return send(task, rq.getTimeout(), blocking);
	}

	//===========================================

	public static void openURL(String url) {
		// A null or empty URL is ignored, and nothing is opened.
		if (!StringTools.isNullOrEmpty(url)) {
			Intent updateIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
				
			// Hands the URL to whatever app handles ACTION_VIEW, started from the activity that
			// Beton holds.
			Beton.GetActivity().startActivity(updateIntent); 			
		} 
	}	

	//===========================================
	// SendTask
	//===========================================	
	protected static class SendTask extends ASendTask<BHttpResponse> {
		//===========================================
		// Fields
		//===========================================
		private BasicHttpRequest _rq;		
		
		//===========================================
		// Constructor
		//===========================================
		public SendTask(BasicHttpRequest rq) {
			super(rq._url);
			
			_rq = rq;
		}
		
		//===========================================
		// ASendTask methods
		//===========================================
		@Override
		protected void work() {
			// Init tools
			BasicHttpRequest rq = null;
			OutputStream os = null;
			File f = null;
			InputStream is = null;
			boolean resume = false;
			BHttpResponse response = null;			
			
			// An interruption before anything is loaded ends the task without storing a response.
			if (checkInterrupted()) return;
			
			// Load data
			synchronized (this) {
				// A negative progress means the task was already marked failed or cancelled, so
				// work returns and leaves the shared fields untouched.
				if (_progress < 0.0f) return;
				
				rq = _rq;
				// Fields are moved out and cleared under the lock, so a second run of work finds
				// no request and reports an empty request.
				_rq = null;
				
				os = _os;
				f = _f;
				
				_os = null;
				_f = null;
				
				// Cleared so the block at the end stores this run's response.
				_finished = false;
				resume = _resume;
				response = new BHttpResponse();
			}
			
			_progress = 0.0f;
			
			// Send request
			if ((rq == null) || (rq.getURL() == null)) {
				// A missing request or URL becomes a 400 result without any network call, and
				// progress is set to complete.
				response.result = HttpStatus.SC_BAD_REQUEST;
				response.codeName = "Empty request.";
				_progress = 1.0f;

			} else {
				ByteArrayOutputStream baos = null;

				HttpClient httpClient = new DefaultHttpClient();				
				// Seconds are turned into milliseconds, for example 25 becomes 25000, and the
				// value is used for both connecting and reading.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), rq.getTimeout()*1000);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), rq.getTimeout()*1000);

				try {
					HttpUriRequest request = null;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					
					// Parameter order follows the map's iteration order, not the order in which
					// they were set.
					for(String param : rq._params.keySet()) {
						nameValuePairs.add(new BasicNameValuePair(param, rq._params.get(param)));
					}	
					
					// get: the params are form-encoded into the query
					if (!rq._isPost) {
						String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");
						request = new HttpGet(query.isEmpty() ? rq._url : rq._url + (rq._url.indexOf('?') < 0 ? '?' : '&') + query);

					// post
					} else {
						HttpPost post = new HttpPost(rq._url);
						request = post;

						post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						post.setHeader("Content-Type", "application/x-www-form-urlencoded");
					}
					
					// Custom headers are applied after the POST Content-Type, so a caller header
					// of that name replaces it.
					for(String header : rq._headers.keySet()) {
						request.setHeader(header, rq._headers.get(header));
					}
								
					// The resume offset is the size of the partial file already on disk.
					long downloaded = 0;
					if (resume && (f != null))
						downloaded = f.length();
										
					HttpEntity entity = null;
					HttpResponse httpResponse = null;
					// At most two requests are made: a failed range check clears resume and
					// httpResponse, so the second pass skips the check and leaves the loop.
					while (httpResponse == null) {
						if (downloaded > 0) {
							// Asks for everything from the first missing byte, for example
							// "bytes=100-" when 100 bytes are on disk.
							request.setHeader("Range", "bytes=" + downloaded + "-");
						}
						
						// execute request
						httpResponse = httpClient.execute(request);
						
						// get data
						response.result = httpResponse.getStatusLine().getStatusCode();
						response.codeName = httpResponse.getStatusLine().getReasonPhrase();
						response.url = rq.getURL();
						
						// Header names are stored as sent, so a repeated header keeps only its
						// last value.
						for(Header header : httpResponse.getAllHeaders()) {
							response.headers.put(header.getName(), header.getValue());							
							
							if ("Content-Type".equalsIgnoreCase(header.getName())) {
								response.contentType = header.getValue();
							} else if ("Content-Encoding".equalsIgnoreCase(header.getName()))
								response.encoding = header.getValue();
						}

						// Returning here skips the final block, so no response is stored, but
						// finally still closes streams and shuts down the client.
						if (checkInterrupted()) return;
						
						entity = httpResponse.getEntity();
						
						if (resume) {
							// Header names are matched regardless of the server's spelling.
							Header rangeHeader = httpResponse.getFirstHeader("Content-Range");
							String range = (rangeHeader == null ? null : rangeHeader.getValue());
							
							if (range != null) {
								// Check range
								try {									
									Matcher m = __HTTP_RANGE_PATTERN.matcher(range);
									
									// The result is not checked: on a mismatch m.group throws, and
									// the catch below restarts the download.
									m.matches();
										
									long from = Long.parseLong(m.group(1));
									long to = Long.parseLong(m.group(2));
									long total = Long.parseLong(m.group(3));
			
									// The part must start at the byte count on disk and run to the
									// last byte, for example downloaded 100 with "bytes
									// 100-999/1000".
									if ((from != downloaded) || (to != total - 1))
										throw new Exception("Bad range");
									
								} catch (Exception ex) {
									// Restart the download from the beginning
									EntityUtils.consumeQuietly(entity);
									// The unusable body is drained, and the same request is sent
									// again without a Range header.
									downloaded = 0;
									resume = false;
									httpResponse = null;
									entity = null;
									request.removeHeaders("Range");
								}
								
							} else {
								// Without Content-Range the server sent the full body, so the file
								// is rewritten from the start instead of appended to.
								downloaded = 0;
								resume = false;
							}
						}
					}
					
					if (f != null) {
						// Appends only when resuming, otherwise the file is truncated.
						os = new FileOutputStream(f, resume);
				
					} else if (os == null) {
						// A stream given by the caller is used when there is no file, and only the
						// in-memory buffer ends up in response.data.
						os = baos = new ByteArrayOutputStream();
					}
					
					is = entity.getContent();
					
					// Read data
					byte[] buf = new byte[READ_BUFFER_LEN];
					long loadableContentLength = 0;
					// An unknown length of -1 is treated as 0 and grows with each chunk below.
					long contentLength = (entity.getContentLength() > 0 ? entity.getContentLength(): 0) ;
					// The total includes the bytes already on disk, for example 900 new plus 100
					// existing gives 1000, so progress continues from where the earlier download
					// stopped.
					float totalContentLength = entity.getContentLength() + downloaded;
					float dDownloaded = downloaded;
					int read = 0;					
					while ((read = is.read(buf)) > 0) {
						// Cancelling during the read marks the task failed and stores no response.
						if (checkInterrupted()) {
							_progress = -1.0f;
							return;
						}
						
						os.write(buf, 0, read);
						
						loadableContentLength += read;
						dDownloaded += read;
						
						// unknown length: expect as much as was read
						if (entity.getContentLength() < 1)
							contentLength += read;
						
						// The server sent more bytes than it declared.
						if (loadableContentLength > contentLength)
							throw new IllegalStateException("Wrong length of the loadable content: " + loadableContentLength + " ( of " + entity.getContentLength() + " )"); 

						// An unknown length leaves the progress where it is until the end.
						if (entity.getContentLength() > 0) _progress = dDownloaded / totalContentLength;						
					}				
					
					// Catches a body cut short, for example 500 bytes read of a declared 900.
					if (loadableContentLength != contentLength)
						throw new IllegalStateException("Bad loadable content length: " + loadableContentLength + " ( != " + entity.getContentLength() + " )"); 

					//  Set response result
					if (baos != null) {
						response.data = baos.toByteArray();
						
						// keepsData is true only when the body was buffered in memory, not written
						// to a file or the caller's stream.
						response.keepsData = true;						
					} else {
						response.keepsData = false;
					}
					
					_progress = 1.0f;

				} catch(UnknownHostException ex) {
					response.codeName = "Not found. " + ex.getMessage();
					Log.w(LOG_CASTER_NAME, response.codeName);
					// A host name that cannot be resolved is reported as 404 with the exception
					// text in codeName.
					response.result = HttpStatus.SC_NOT_FOUND;
					_progress = -1.0f;
				
				} catch(Exception ex) {
					response.codeName = ex.getMessage();
					Log.w(LOG_CASTER_NAME, response.codeName, ex);
					// Any other failure gives result -1, and codeName holds the exception message,
					// which may be null.
					response.result = -1;
					_progress = -1.0f;
				
				} finally {
					// Close streams
					if (os != null)
						try { os.close(); } catch (Exception ex) { }
						
					if (is != null)
						try { is.close(); } catch (Exception ex) { }

					// Each run creates its own client, so its connections are released here.
					httpClient.getConnectionManager().shutdown();
				}
			}
			
			// Only the first finisher stores a response, and _finished stays true until the next
			// run of work clears it.
			synchronized (this) {
				// Set response
				if (!_finished) {
					_response = response;
					_finished = true;
				}
			} // sync
		}
	}
}
