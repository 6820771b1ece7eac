/*
 * Runs one background send task at a time, feeds it an output destination (a stream or a file),
 * and lets callers poll its progress and result. A caller sets the destination first with
 * setOutputStream or setFileOutputStream; a subclass then calls send, which hands the destination
 * to the task, clears it here, and runs the task on Beton's executor. getResponse takes the
 * response from a task that reports finished and drops the task, and this is also what makes
 * isWorking turn false. The static helpers ask ConnectivityManager which network types are
 * connected.
 */
package privedex.modules.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import privedex.modules.Beton;

abstract public class AConnector<T>
{
	public final static String LOG_CASTER_NAME = "AConnector";
	
	/**
	 * Pending destination for the next send: setting one kind clears the other, and send clears
	 * both.
	 */
	protected OutputStream _os;
	protected File _f;
	protected boolean _resume;
	protected T _response;
	/**
	 * Non-null while a task is running, or finished but its response not yet taken by getResponse.
	 */
	protected ASendTask<T> _bgTask;
	
	protected AConnector()
	{
	}
		
	/**
	 * Refused while a task is running; choosing a stream drops any pending file and the resume
	 * flag.
	 */
	synchronized public boolean setOutputStream(OutputStream os)
	{
		if(!isWorking())
		{
			_os = os;
			_f = null;
			_resume = false;
			return true;
		}

		return false;
	}

	/**
	 * Returns false for a null or empty path or while working; the file need not exist yet, but an
	 * existing one that cannot be written is rejected and logged.
	 */
	synchronized public boolean setFileOutputStream(String pathName, boolean resume)
	{
		if(!isWorking() && pathName != null && !pathName.isEmpty())
		{
			_os = null;
			_resume = resume;
			
			try
			{
				_f = new File(pathName);
				if(_f.exists() && !_f.canWrite()) throw new IllegalStateException("Cannot write to output file.");
				return true;
			}
			catch(Exception ex)
			{
				_f = null;
				Log.e(LOG_CASTER_NAME, "Unable to create output file \"" + pathName + "\"", ex);
				return false;
			}
		}

		return false;
	}

	synchronized public void stop()
	{
		if(_bgTask != null)
		{
			_bgTask.cancel();
			_bgTask = null;
			_response = null;
		}
		
		if(_os != null)
		{
			try
			{
				_os.close();
			}
			catch(IOException ex)
			{
			}
		}
	}

	synchronized public boolean isWorking()
	{
		// Takes the response of a finished task first, so a finished task no longer counts as
		// working.
		getResponse();
		return _bgTask != null;
	}

	synchronized public float getProgress()
	{
		// 1 when idle; a task reports -1 after cancel or failure.
		return _bgTask == null ? 1f : _bgTask.getProgress();
	}

	synchronized public T getResponse()
	{
		// After a cancel, the task's response is null, so this yields null.
		if(_bgTask != null && _bgTask._finished)
		{
			_response = _bgTask._response;
			_bgTask = null;
		}
		return _response;
	}
	
	protected boolean send(ASendTask<T> bgTask, int timeoutSec, boolean waitOnBlocking)
	{
		synchronized(this)
		{
			// Only one task at a time; a busy connector returns false without touching the new
			// task.
			if(isWorking()) return false;
			
			_response = null;
			_bgTask = bgTask;
			
			// The destination moves to the task and is cleared here, so each send needs a
			// destination set again.
			if(_f != null) _bgTask.setOutputFile(_f, _resume);
			else _bgTask.setOutputStream(_os);
			_os = null;
			_f = null;
		}
		
		// Runs outside the lock so the caller can poll or stop meanwhile, which may clear _bgTask;
		// the task itself is held here.
		Beton.GetExecutor().execute(bgTask);
		
		if(waitOnBlocking)
		{
			//Synchronously waiting for the source to load.
			int[] lockObj = new int[0];
			long waitStartTimestamp = System.currentTimeMillis();
			try
			{
				while(!bgTask.isFinished())
				{
					synchronized(lockObj)
					{
						// timeoutSec of 0 or less waits with no limit; with 3600 the wait gives up
						// after 3,600,000 ms, cancels the task and returns false.
						if(timeoutSec > 0 && System.currentTimeMillis() - waitStartTimestamp > timeoutSec * 1000) 
						{
							bgTask.cancel();
							return false;
						}
						lockObj.wait(100);
					}
				}
			}
			catch(InterruptedException e)
			{
				// Not finished: the interrupt is kept for the caller.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Array of ConnectivityManager.TYPE_*: mobile, wifi, and so on. An empty array indicates no network connection.
	 * 
	 * @return types of the connected networks
	 */
	public static int[] GetNetworksAvailable()
	{
		// Fills an array sized for all networks, then trims it to the connected ones: 3 networks
		// with 2 connected give a 2-element array.
		int[] res;
		
		ConnectivityManager cm = (ConnectivityManager)Beton.GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null)
		{
			res = new int[0];
		}
		else
		{
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			res = new int[infos.length];
			if(infos != null)
			{
				int cnt = 0;
				for(int i = 0; i < infos.length; ++i)
				{
					if(infos[i].getState() == NetworkInfo.State.CONNECTED)
					{
						res[cnt] = infos[i].getType();
						++cnt;
					}
				}
				
				int[] tmp = new int[cnt];
				System.arraycopy(res, 0, tmp, 0, cnt);
				res = tmp;
			}
		}
		
		return res;
	}
	
	public static boolean IsNetworkConnected(int conType)
	{
		int[] nets = GetNetworksAvailable();
		for(int i = 0; i < nets.length; ++i)
		{
			if(nets[i] == conType) return true;
		}
		return false;
	}

	/**
	 * Wi-Fi, WiMAX, Ethernet and Bluetooth count as wideband; mobile types do not.
	 */
	public static boolean IsWidebandNetworkConnected()
	{
		int[] nets = GetNetworksAvailable();
		for(int i = 0; i < nets.length; ++i)
		{
			switch(nets[i])
			{
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
			case ConnectivityManager.TYPE_ETHERNET:
			case ConnectivityManager.TYPE_BLUETOOTH:
				return true;

			default:
				break;
			}
		}
		return false;
	}
}
