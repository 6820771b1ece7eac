/*
 * Wraps one MediaPlayer that loadFromResource fills from a file descriptor range, found by name
 * through the resource manager; play, pause, resetTime and playAnew then drive that player. The
 * public methods are synchronized on the instance, so the player is only replaced or released
 * under that lock. Until a load succeeds, play and playAnew return false, and pause and resetTime
 * do nothing. clear releases the player before each new load and again after a failed one.
 */
package privedex.modules;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import privedex.iface.IResourceManager;

/**
 * Wrapper for the {@link MediaPlayer} class.
 * 
 *
 */
public class SoundPlayer {

	private final static String LOG_CASTER_NAME = "Beton-java/SoundPlayer";
	
	/**
	 * Receives callbacks of the {@link MediaPlayer}
	 *
	 */
	protected class Listener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
	{
		@Override
		public void onCompletion(MediaPlayer mp) {}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.w(LOG_CASTER_NAME, "error: " + what + " / " + extra);
			// Returning false marks the error as unhandled, so MediaPlayer goes on to call
			// onCompletion.
			return false;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {}
	}

	protected MediaPlayer player;
	protected Listener listener;
	protected int cycleCounter;
	protected int repeat;
	
	public synchronized boolean play() {
		if(this.player != null &&  !player.isPlaying()) {
			player.start();
			return true;
		} else {
			return false;
		}
	}
	
	public synchronized int getCycleNum() {
		// One-based form of getCycleIdx: an index of 0 gives 1.
		return this.cycleCounter + 1;
	}
	
	public synchronized int getCycleIdx() {
		return this.cycleCounter;		
	}
	
	public synchronized boolean isPlaying() {
		return this.player != null && this.player.isPlaying();
	}
	
	public synchronized void resetTime() {
		if(this.isPlaying()) {
			this.player.seekTo(0);
		}
	}
	
	public synchronized boolean playAnew(int repeat) {
		if(this.player != null) {
			if(this.player.isPlaying()) {
				this.player.pause();
				this.player.seekTo(0);
			}
			// Any nonzero repeat, negative included, turns on endless looping; zero plays the
			// sound once.
			this.player.setLooping(repeat != 0);
			this.player.start();
			this.repeat = repeat;
			this.cycleCounter = 0;
			return true;
		} else {
			return false;
		}
	}
	
	public synchronized void pause() {
		if(this.player != null && this.player.isPlaying()) {
                player.pause();
		}
	}
	
	protected synchronized boolean load(FileDescriptor fd, long offset, long len) {
		boolean res = true;
		// Every load releases the previous player and builds a fresh player and listener.
		clear();
		this.player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.listener = new Listener();
        player.setOnCompletionListener(this.listener);
        player.setOnErrorListener(this.listener);
        player.setOnPreparedListener(this.listener);
        try{
        	player.reset();
        	player.setDataSource(fd, offset, len);
    		player.prepare();
         } catch (FileNotFoundException e) {
        	 Log.w(LOG_CASTER_NAME, "Sound file not found." + fd.toString());
        	 res = false;
         } catch (Exception e) {
        	 Log.w(LOG_CASTER_NAME, "Unable to load sound.", e);
        	 res = false;
         }
        // A failed load leaves player null, so play and playAnew return false rather than using a
        // half-set-up player.
        if (!res) clear();
        return res;
	}

	/**
	 * Loads the sound from the named resource
	 * @param resName name of the resource 
	 * @return true if resource loaded successfully
	 */
	public synchronized boolean loadFromResource(String resName) {
		// An empty or missing name, or a resource the manager cannot find, returns false before
		// load runs, so the sound already loaded stays in place.
		if (resName == null || resName.length() == 0) return false;
		IResourceManager.ResourceFDBundle fd = Beton.GetResourceManager().getResourceFD(resName);
		if (fd != null) {
			return load(fd.fd, fd.offset, fd.len);
		} else {
			Log.w(LOG_CASTER_NAME, "Unable to load sound \"" + resName + "\". Resource not found");
		}
		return false;
	}

	/**
	 * Clear associated resource
	 */
	public synchronized void clear() {
		if(this.player != null) {
			// The player is stopped and reset before release; nulling both fields afterwards makes
			// the other methods treat it as unloaded.
			player.stop();
            player.reset();
            player.release();
            this.player = null;
            this.listener = null;
		}
	}
}
