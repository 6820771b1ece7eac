/*
 * Downloads one file over FTP with Apache Commons Net in a background task. download builds a
 * DownloadTask and passes it to send with a one-hour wait limit. work connects, logs in if a user
 * name is given, switches to binary passive mode, lists the parent directory of the sub-path, and
 * looks there for a regular file with the same name. It then streams that file into the given file
 * (appending from its current length when resuming), into the given stream, or into a memory
 * buffer. The connection steps fill the first 0.7% of progress and the bytes read fill the rest.
 */
package privedex.modules.connection;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class BFTPConnector extends AConnector<BFTPResponse>
{
	protected final static String LOG_CASTER_NAME = "Beton-java/BFTPConnector";
	/**
	 * 128 KiB, used both as the client buffer size and as the read chunk.
	 */
	protected final static int FTP_BUFFER_LEN = 131072;
	/**
	 * In seconds: send's wait limit, and times 1000 the connect and data timeouts in milliseconds.
	 */
	protected final static int FTP_TIMEOUT = 3600;
	/**
	 * The two parts add up to 1, so a complete transfer reaches exactly 1.
	 */
	protected final static float CONNECT_PROGRESS_PART = 0.007f;
	protected final static float JOB_PROGRESS_PART = 0.993f;

	/**
	 * Returns false if building the task throws; otherwise returns what send returns.
	 */
	public boolean download(String ftpAddr, String subPath, String username, String pwd, boolean synchronous)
	{
		DownloadTask bgTask = null;
		try
		{
			bgTask = new DownloadTask(ftpAddr, username, pwd, subPath);
		}
		catch(Exception ex)
		{
			Log.e(LOG_CASTER_NAME, "Unable to run download task.", ex);
			return false;
		}
		
		return send(bgTask, FTP_TIMEOUT, synchronous);
	}
	
	static protected class DownloadTask extends ASendTask<BFTPResponse>
	{
		protected String _storePath;
		protected String _subPath;
		
		protected DownloadTask(String addr, String ftpSubPath)
		{
			super(addr);

			_subPath = ftpSubPath;
		}

		protected DownloadTask(String addr, String username, String pwd, String ftpSubPath)
		{
			super(addr, username, pwd);
			
			_subPath = ftpSubPath;
		}
		
		synchronized public boolean setStorePath(String storePath)
		{
			// The store path is accepted only once the task has finished.
			if(!_finished) return false;
			
			_storePath = storePath;
			return true;
		}

		@Override
		protected void work()
		{
			BFTPResponse response;
			OutputStream os;
			File f;
			boolean resume;
			
			FTPClient ftp = null;
			InputStream is = null;
			
			// Takes the destination under the lock and clears the fields, so a later cancel's
			// closeOutput does not close the stream in use.
			synchronized(this)
			{
				// Progress below 0 means the task was cancelled before it started.
				if(_progress < 0) return; //Already cancelled or failed.
				
				_finished = false;
				_progress = 0f;
				_response = null;
				
				response = new BFTPResponse();

				os = _os;
				f = _f;
				resume = _resume;
				_os = null;
				_f = null;
			}

			// The early exits set _finished with no response, so the connector gets null.
			if(_subPath == null || _subPath.isEmpty())
			{
				Log.e(LOG_CASTER_NAME, "Empty subpath to download.");
				_finished = true;
				return;
			}

			// For "pub/data/a.bin" the name searched for is "a.bin".
			String fileName = new File(_subPath).getName();
			if(fileName == null || fileName.isEmpty())
			{
				Log.e(LOG_CASTER_NAME, "Empty file name to search for.");
				_finished = true;
				return;
			}			

			try
			{
				ftp = new FTPClient();
				
				ftp.setDataTimeout(FTP_TIMEOUT * 1000);
				ftp.setConnectTimeout(FTP_TIMEOUT * 1000);
				ftp.setControlEncoding("UTF-8");

				ftp.connect(_addr);
				
				if(!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				{
					Log.e(LOG_CASTER_NAME, "Unable to connect.");
					_finished = true;
					return;
				}
				
				//Connected. Now we have to login or browse the file listing trying to find the desired file.
				_progress = 0.33f * CONNECT_PROGRESS_PART;
				
				if(_user != null && _user.length() > 0)
				{
					// An empty password is sent as null.
					if(!ftp.login(_user, _pwd == null || _pwd.isEmpty() ? null : _pwd))
					{
						Log.e(LOG_CASTER_NAME, "Unable to login.");
						_finished = true;
						return;
					}
				}
				
				ftp.setBufferSize(FTP_BUFFER_LEN);
				ftp.setControlKeepAliveTimeout(30);
				ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
				
				if(!ftp.setFileType(FTP.BINARY_FILE_TYPE, FTP.BINARY_FILE_TYPE))
				{
					Log.w(LOG_CASTER_NAME, "Unable to set binary file type.");
				}

				//Passive mode for the data connections.
				ftp.enterLocalPassiveMode();
	
				//Iterating directory listing.
				_progress = 0.66f * CONNECT_PROGRESS_PART;
				FTPFile downloadFile = null;
				// "./pub/data/a.bin" gives "pub/data"; a bare "a.bin" gives ".".
				String ftpPath = extractDirectoryToSearch(_subPath);
				FTPFile[] ftpFiles = ftp.listFiles(ftpPath);
				if(ftpFiles != null)
				{
					for(FTPFile ff : ftpFiles)
					{
						// The name must match exactly and be a regular file; the first match is
						// used.
						if(fileName.equals(ff.getName()) && ff.isFile())
						{
							downloadFile = ff;
							break;
						}
					}
				}
				
				if(downloadFile == null)
				{
					Log.e(LOG_CASTER_NAME, "File not found.");
					_finished = true;
					_progress = -1;
					return;
				}
				
				// For example "pub/data/a.bin", or "./a.bin" at the top level.
				ftpPath = ftpPath + '/' + downloadFile.getName();
				
				//Whether we could have been interrupted between login/directory listing and file download. There're 
				//two retrieveFileSteam() calls. The second one is only if the first one could not have restored
				//the connection to resume file download. 
				if(checkInterrupted()) return;
				
				_progress = CONNECT_PROGRESS_PART;
				long downloadStart = 0;
				ByteArrayOutputStream bos = null;
				
				//Preparing the resume offset.
				if(resume && f != null)
				{
					// A missing or empty file has length 0, so the download starts fresh with no
					// append.
					if(f.length() < 1)
					{
						resume = false;
					}
					else
					{
						// With 5000 bytes on disk, the server is asked to start at byte 5000 and
						// the file is later opened for appending.
						downloadStart = f.length();
						ftp.setRestartOffset(downloadStart);
					}
				}

				try
				{
					is = ftp.retrieveFileStream(ftpPath);
				}
				catch(IOException ex)
				{
					// A retry happens only when a resume offset was used; otherwise the stream
					// stays null.
					if(downloadStart > 0 && f != null)
					{
						downloadStart = 0;
						Log.w(LOG_CASTER_NAME, "Unable to resume downloading file, trying to restart anew.");
						ftp.setRestartOffset(downloadStart);
						is = ftp.retrieveFileStream(ftpPath);
						//Deleting only after the new retrieval has started, so a failed retry keeps the file.
						Log.d(LOG_CASTER_NAME, "New downloading started, deleting the destination file.");
						f.delete();
						// With resume false, the stream below opens the file without append.
						resume = false; //Indeed.
					}
				}
				
				// A null stream still publishes a response, with result false.
				if(is == null)
				{
					Log.e(LOG_CASTER_NAME, "Unable to retrieve resource.");
					response.result = false;
				}
				else
				{
					if(f != null)
					{
						// The exception lands in the catch below and fails the task.
						if(os != null) throw new IllegalStateException("Both file and output" +
								" stream exist. Dont know which to use.");
						
						os = new FileOutputStream(f, resume);
					}

					// With no destination, bytes are gathered in memory and returned in
					// response.data.
					if(os == null)
					{
						bos = new ByteArrayOutputStream();
						os = bos;
					}

					byte[] buf = new byte[FTP_BUFFER_LEN];
					int readSize;
					// Counting starts at the resume offset: with 5000 of 10000 bytes on disk,
					// after 2500 more bytes progress is 0.007 + 0.75 × 0.993 ≈ 0.755.
					double cumDownloadSize = downloadStart;
					double fileSize = downloadFile.getSize();
					
					while((readSize = is.read(buf, 0, buf.length)) > 0)
					{
						// Returning here still runs the finally block; _finished is latched and no
						// response is set.
						if(checkInterrupted()) return;
						
						os.write(buf, 0, readSize);
						cumDownloadSize += readSize;
						
						float curProgress = (float) (cumDownloadSize / fileSize);
						_progress = CONNECT_PROGRESS_PART + curProgress * JOB_PROGRESS_PART;
					}

					if(bos != null)
					{
						response.keepsData = true;
						response.data = bos.toByteArray();
					}
					else
					{
						response.keepsData = false;
					}
					
					response.result = true;
					_progress = 1f;
				}
			}
			catch(Exception ex)
			{
				// Finishes with no response and marks failure with -1.
				Log.e(LOG_CASTER_NAME, "Unable to download resource.", ex);
				// Progress -1 marks the failure.
				_progress = -1f;
				_finished = true;
				return;
			}
			finally
			{
				if(is != null) 
				{
					try
					{
						is.close();
					}
					catch(IOException e)
					{
					}
				}
				
				// The stream is closed even when the caller supplied it.
				if(os != null)
				{
					try
					{
						os.flush();
					}
					catch(IOException e)
					{
					}
				
					try
					{
						os.close();
					}
					catch(IOException e)
					{
					}
				}

				CloseFtpClient(ftp);
			}
			
			synchronized(this)
			{
				// If the task was cancelled or interrupted meanwhile, _finished is already true
				// and the response is dropped.
				if(!_finished)
				{
					_response = response;
					_finished = true;
				}
			}
		}
		
		/**
		 * Each step swallows its own exception, so disconnect is always attempted. A transfer's
		 * final reply is read only while one is pending (its preliminary reply was the last).
		 */
		private static void CloseFtpClient(FTPClient ftp)
		{
    		try
    		{
    			if(FTPReply.isPositivePreliminary(ftp.getReplyCode())) ftp.completePendingCommand();
    		}
    		catch(Exception e)
    		{
    		}
    		try
    		{
    			ftp.logout();
    		}
    		catch(Exception e)
    		{
    		}
			try
			{
    			ftp.disconnect();
			}
			catch(Exception e)
			{
			}
		}
		
		private String extractDirectoryToSearch(String subPath)
		{
			// Strips every leading '.', '/' and '\', so "/pub/a.bin" and "../pub/a.bin" both
			// become "pub/a.bin".
			while(!subPath.isEmpty() && (subPath.charAt(0) == '.' || subPath.charAt(0) == '/' || subPath.charAt(0) == '\\'))
			{
				subPath = subPath.substring(1);
			}
			
			File f = new File(subPath);
			subPath = f.getParent();
			if(subPath == null || subPath.isEmpty())
			{
				subPath = ".";
			}
			
			return subPath;
		}
	}
}
