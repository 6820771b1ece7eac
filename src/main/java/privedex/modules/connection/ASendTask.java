/*
 * Base for runnable tasks that work against an address, with an optional user name and password,
 * and write to a stream or a file while other threads poll them. run only calls work. The
 * connector sets the output before the task runs. cancel marks the task finished, sets progress to
 * -1 and closes a held stream. _progress and _finished are volatile so polling threads see updates
 * made by the worker.
 */
package privedex.modules.connection;

import java.io.File;
import java.io.OutputStream;

abstract public class ASendTask<T> implements Runnable
{
	protected String _user;
	protected String _pwd;
	protected OutputStream _os;
	protected File _f;
	protected boolean _resume;
	protected String _addr;
	protected T _response;
	
	protected volatile float _progress;
	protected volatile boolean _finished = false;

	protected ASendTask(String addr)
	{
		_addr = addr;
	}

	protected ASendTask(String addr, String username, String pwd)
	{
		_addr = addr;
		_user = username;
		_pwd = pwd;
	}

	synchronized public boolean isFinished()
	{
		return _finished;
	}

	/**
	 * Latches _finished when the current thread is interrupted; once true it stays true.
	 */
	public synchronized boolean checkInterrupted()
	{
		if(_finished || Thread.currentThread().isInterrupted()) _finished = true;
		return _finished;
	}

	protected synchronized void cancel()
	{
		// Progress -1 marks both cancellation and failure, so a second cancel, or a cancel after a
		// failure, does nothing.
		if(_progress >= 0 /*Not failed yet*/)
		{
			_response = null;
			_finished = true;
			_progress = -1;
			closeOutput();
		}
	}

	public synchronized boolean setOutputStream(OutputStream os)
	{
		closeOutput();
		
		_os = os;
		_f = null;
		_resume = false;
		return true;
	}

	public synchronized boolean setOutputFile(File outputFile, boolean resume)
	{
		closeOutput();
		
		_os = null;
		_f = outputFile;
		_resume = resume;
		return true;
	}
	
	abstract protected void work();
	
	public float getProgress()
	{
		return _progress;
	}
	
	/**
	 * Closes only a held stream; a file destination has no stream open here.
	 */
	protected void closeOutput()
	{
		if(_os != null)
		{
			try
			{
				_os.close();
			}
			catch(Exception ex)
			{
			}
		}
	}
	

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	final public void run()
	{
		work();
	}
}
