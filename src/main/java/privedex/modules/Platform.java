package privedex.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.Locale;
import java.util.Random;

import privedex.tools.StringTools;

/**
 * Provides constants and functions to work with Android platform specification and capabilities  
 * Local notifications are provided.
 * 
 *
 */
public final class Platform {
	
	public static final int LOCAL_NOTIFICATIOIN_REQUEST_CODE = 17493;
	
	/**
	 * Landscape display orientation constant
	 * @see Platform#GetDisplayOrientation()
	 */
	public static final byte ORIENTATION_LANDSCAPE = 2;
	/**
	 * Portrait display orientation constant
	 * @see Platform#GetDisplayOrientation()
	 */
	public static final byte ORIENTATION_PORTRAIT = 1;
	/**
	 * Undefined display orientation constant
	 * @see Platform#GetDisplayOrientation()
	 */
	public static final byte ORIENTATION_UNDEFINED = 0;
	/**
	 * Square display orientation constant
	 * @see Platform#GetDisplayOrientation()
	 */
	public static final byte ORIENTATION_SQUARE = 3;
	
	public static final String LOG_CASTER_NAME = "Beton/Platform";
	
	private static String DNAME;
	
	/**
	 * Returns main view size in points.
	 * @return point with width and height 
	 */
	public static Point GetViewSize() {
		Point res = Beton.GetViewSize();
		// Only logs; the bad size is still returned to the caller.
		if (res.x < 1 || res.y < 1) Log.w(LOG_CASTER_NAME, "Bad display size. Probably not initialized!");
		return res;
	}
	
	/**
	 * Returns current orientation of the display
	 * @return {@link Platform#ORIENTATION_LANDSCAPE} or {@link Platform#ORIENTATION_PORTRAIT} or {@link Platform#ORIENTATION_UNDEFINED} value
	 */
	public static byte GetDisplayOrientation() {
		// The ORIENTATION_* values equal the Android Configuration orientation values, so the
		// narrowing cast keeps them as they are.
		return (byte) Beton.GetActivity().getResources().getConfiguration().orientation;
	}
	
	/**
	 * Returns true if screen is on
	 * @return state of the screen (converted to boolean value)
	 */
	public static boolean IsScreenOn() {
		return Beton.IsScreenOn();
	}
	
	/**
	 * Returns true if screen is locked or the library is not initialized.
	 * The screen could be turned on but locked. 
	 * @return state of the screen (converted to boolean value)
	 */
	public static boolean IsScreenLocked() {
		// Reports locked when the library is not initialized, so the keyguard manager is never
		// asked in that state.
		return Beton.IsInit() ? Beton.GetKeyguardManager().inKeyguardRestrictedInputMode() : true;
	}

	/**
	 * Returns a string "language_code_variant" built from the default locale
	 * 
	 * @return language code and variant of current user environment. 
	 */
	public static String GetSysLanguage() {
		Locale locale = Locale.getDefault();
		String res = locale.getLanguage();
		// getVariant() returns "" rather than null; an empty variant gives the plain code, e.g. "en".
		if (!StringTools.isNullOrEmpty(locale.getVariant())) res += '_' + locale.getVariant();
		return res;
	}
	
    /** Returns the lower-cased manufacturer and model of the device */
    public static String GetDeviceName() {
        // Built once on first call; later calls return the cached string without locking.
        if (DNAME == null) {
        	synchronized (Platform.class) {
        		if (DNAME == null) {
        	        DNAME = (Build.MANUFACTURER + ' ' + Build.MODEL).toLowerCase();
				}
			}
        }
        return DNAME;
    }
    
    /**
     * Removes all previously set local notifications
     */
    public static void CancelAllLocalNotifications() {
    	NotificationManager nm = (NotificationManager)Beton.GetActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancelAll();
    }
    
    /**
     * Posts simple local notification
     * @param mills timestamp of the notification in milliseconds
     * @param message text message of the notification
     */
    public static void SetLocalNotification(long mills, String message) {
    	// The notification title is the application label.
    	String title =  Beton.GetActivity().getString(Beton.GetActivity().getApplicationInfo().labelRes);

        @SuppressWarnings("deprecation")
		PendingIntent contentIntent = PendingIntent.getActivity(Beton.GetActivity(), 0, new Intent(Beton.GetActivity(), Beton.GetActivity().getClass()), 0);
    	
    	
    	// mills only sets the timestamp shown on the notification; it is posted at once, not
    	// scheduled.
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(Beton.GetActivity())
    	        .setContentTitle(title)
    	        .setWhen(mills)
    	        .setContentIntent(contentIntent)
    	        .setContentText(message);
    	int icon = Beton.GetActivity().getNotificationIcon();
    	// A small icon is set only when the activity supplies a positive resource id.
    	if (icon > 0) builder.setSmallIcon(icon);
    	
    	NotificationManager notificationManager = (NotificationManager) Beton.GetActivity().getSystemService(
    	      Context.NOTIFICATION_SERVICE);
    	// A random id keeps notifications from replacing each other, but they can then be removed
    	// only through CancelAllLocalNotifications.
    	notificationManager.notify(new Random().nextInt(), builder.build());
    }
    
	/**
	 * The bundle keys must match the ones ErrDlgFragment reads. dlgId is handed back to
	 * NativeErrorDialogClosed when the button is pressed or the dialog is cancelled. Always returns
	 * true.
	 */
	public static synchronized boolean ShowErrorDialog(int dlgId, String caption, String message, String btnText) {
		ErrDlgFragment dlg = new ErrDlgFragment();
    	Bundle b = new Bundle();
    	b.putString("caption", caption);
    	b.putInt("id", dlgId);
    	b.putString("msg", message);
    	b.putString("btnText", btnText);
    	dlg.setArguments(b);
    	dlg.show(Beton.GetActivity().getSupportFragmentManager(), "BPlatformErrDlg");
    	return true;
	}
	
	/**
	 * The bundle keys must match the ones YesNoDialogFragment reads. dlgId comes back through
	 * NativeYesNoDialogClosed with the chosen answer, false when cancelled. Always returns true.
	 */
	public static synchronized boolean ShowYesNoDialog(int dlgId, String caption, String message, String positive, String negative) {
		YesNoDialogFragment dlg = new YesNoDialogFragment();
    	Bundle b = new Bundle();
    	b.putString("caption", caption);
    	b.putInt("id", dlgId);
    	b.putString("msg", message);
    	b.putString("positive", positive);
    	b.putString("negative", negative);
    	dlg.setArguments(b);
    	dlg.show(Beton.GetActivity().getSupportFragmentManager(), "BPlatformYesNoDlg");
    	return true;
	}
	
	static synchronized native void NativeErrorDialogClosed(int id);
	
	static synchronized native void NativeYesNoDialogClosed(int id, boolean result);
	
	/**
	 * Sends SMS using default engine
	 * @param num recipients number string
	 * @param txt message to send
	 * @return true if the sending call did not fail
	 */
	public static boolean SendSimpleSMS(String num, String txt) {
	    try {
	        SmsManager smsManager = SmsManager.getDefault();
	        // No sent or delivery intents are given, so no status is reported; true only means the
	        // call threw nothing.
	        smsManager.sendTextMessage(num, null, txt, null, null);        
	        return true;
	    } catch (Exception e) {
	    	return false;
	    }	    
	}
	
    /**
     * Static members only; no instances.
     */
    private Platform() {}
	
	/**
	 * Public static with a no-argument constructor so the framework can recreate it, with all
	 * state taken from its arguments.
	 */
	public static class ErrDlgFragment extends DialogFragment {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	Bundle b = getArguments();
	    	String caption = b.getString("caption");
	    	String btnText = b.getString("btnText");
	    	String message = b.getString("msg");
	    	final int dlgId = b.getInt("id");
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(Beton.GetActivity());
	        
	        if (caption != null) builder.setTitle(caption);
	        
	        // Add the buttons
	        builder.setMessage(message);
	        builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // The button reports closing; a cancel reports it in onCancel.
	                	   NativeErrorDialogClosed(dlgId);
	                   }
	               });
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }

	    @Override
	    public void onCancel(DialogInterface dialog) {
	    	super.onCancel(dialog);
	    	NativeErrorDialogClosed(getArguments().getInt("id"));
	    }
	}
	
	public static class YesNoDialogFragment extends DialogFragment {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	Bundle b = getArguments();
	    	String caption = b.getString("caption");
	    	String positive = b.getString("positive");
	    	String negative = b.getString("negative");
	    	String message = b.getString("msg");
	    	final int dlgId = b.getInt("id");
	    	
	        AlertDialog.Builder builder = new AlertDialog.Builder(Beton.GetActivity());
	        
	        if (caption != null) builder.setTitle(caption);
	        
	        // Add the buttons
	        builder.setMessage(message);
	        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // Positive and negative buttons report true and false for the same
	                	   // dlgId; a cancel reports false in onCancel.
	                	   NativeYesNoDialogClosed(dlgId, true);
	                   }
	               });
	        
	        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
             	   NativeYesNoDialogClosed(dlgId, false);
                }
            });
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }

	    @Override
	    public void onCancel(DialogInterface dialog) {
	    	super.onCancel(dialog);
	    	NativeYesNoDialogClosed(getArguments().getInt("id"), false);
	    }
	}
	
}
