/*
 * Connects an Android activity's lifecycle, touch and back-key input, and a GLSurfaceView render
 * loop to a native library, all through static state. Lifecycle callbacks on the UI thread set
 * event flags and may act at once. Events that need a sized surface are finished by Tick on the
 * renderer thread, which handles start, resume, pause, stop and destroy in that order before the
 * per-frame work. A bitmask of blocking flags keeps the frame loop running only while every bit is
 * clear, because the view draws only on request and each Tick requests the next frame. Listeners
 * get each lifecycle callback, with additions and removals held until updateListeners.
 */
package privedex.modules;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import privedex.iface.IAssetDirectoryMapper;
import privedex.iface.IResourceManager;
import privedex.iface.IStorageManager;
import privedex.tools.StringTools;

/**
 * All members are static; the private constructor keeps the class from being instantiated.
 */
public final class Beton {

    private Beton() {}

    /**
     * Log tag used by Crash and by the warnings in BetonActivity.
     */
    public static final String LOG_CASTER_NAME = "Beton-java";

    // приватные переменные и константы ----------------------------------------------------------
    private static final String NATIVE_LIB_NAME = "app_native_lib";

    // Список входящих событий
    private static boolean __StartEvent = false;
    /**
     * Event flags are set by the lifecycle callbacks and cleared by the matching processX method
     * once it acts, so an event not yet handled can be dropped by clearing its flag.
     */
    private static boolean __StopEvent = false;
    private static boolean __DestroyEvent = false;
    /**
     * Makes NativeCreate run once until processDestroy calls NativeDestroy; a stop followed by a
     * new start only repeats NativeStart.
     */
    private static boolean __NativeCreated = false;
    /**
     * True between processStart and processStop; pause, resume and stop do nothing while it is
     * false.
     */
    private static boolean __Started = false;
    private static boolean __ResumeEvent = false;
    private static boolean __PauseEvent = false;
    private static boolean __FocusOnFlag = false;

    /**
     * Set on the UI thread by onKeyDown and consumed by Tick only on a frame that is allowed to
     * tick.
     */
    private static boolean __BackPressed = false;

    private static boolean __Cycling = false;

    /**
     * The empty array serves only as the monitor shared by lifecycle callbacks, the renderer
     * thread and the listener lists.
     */
    private static final int[] __CycleSync = new int[0];

    static GLSurfaceView   __View;
    private static GLSurfaceView.Renderer __Renderer;
    /**
     * Non-null from Init until processDestroy; IsInit and CheckInitialized test it.
     */
    private static volatile BetonActivity  __Activity;
    /**
     * Created in Init, then shut down and nulled in processDestroy, so GetExecutor returns null
     * after a destroy.
     */
    private static ExecutorService         __Executor;
    private static PowerManager            __PowerManager;
    private static KeyguardManager         __KeyguardManager;
    /**
     * Screen on/off/user-present receiver, registered by the first onCreate that initializes and
     * unregistered in onDestroy.
     */
    private static BroadcastReceiver       __ScrnReceiver;

    /**
     * Both read bits of __DoNotTick, so they reflect the tick-blocking state rather than the
     * activity's own state.
     */
    public static boolean IsPaused() {
        return (__DoNotTick & DO_NOT_TICK_PAUSED) != 0;
    }

    public static boolean IsScreenOn() {
        return (__DoNotTick & DO_NOT_TICK_SCREEN_OFF) == 0;
    }


    /**
     * Resolved from the library that Init loads; calling one before that fails with
     * UnsatisfiedLinkError.
     */
    private static native void NativeCreate();
    private static native void NativeStart();
    /**
     * The screen receiver passes -1 for screen off, 1 for screen on and 0 for user present.
     */
    static native void NativeScreenEvent(int screen_on);
    private static native void NativeFocusEvent(boolean flag);
    private static native void NativeGLPause();
    private static native void NativeGLResume();
    private static native void NativeStop();
    private static native void NativeDestroy();

    private static native void NativeSurfaceSizeChanged(int w, int h);

    private static native void NativeTick();
    /**
     * action is a MotionEvent constant after onTouchEvent has folded pointer-down and pointer-up
     * into down and up.
     */
    private static native void NativeTouch(int action, int touchid, float x, float y);
    private static native boolean NativeExitByButtonBack();


    /**
     * Runs the first Tick after onStart: creates the native side if needed, notifies onAppStart,
     * then calls NativeStart.
     */
    private static void processStart() {
        // The unlocked test skips the lock in the common case, and it is repeated under the lock.
        // A start waits until onSurfaceChanged has stored a positive width.
        if((!__Started) && __StartEvent && __SurfaceSize.x > 0) synchronized(__CycleSync) { if((!__Started) && __StartEvent && __SurfaceSize.x > 0) {
            __StartEvent = false;

            if(!__NativeCreated) {
                NativeCreate();
                __NativeCreated = true;
            }

            // Pending listener additions and removals are applied before each notification so the
            // loop sees a settled list.
            __Activity.updateListeners();
            for(BetonActivityListener l: __Activity._listeners) l.onAppStart(__Activity);

            __Started = true;
            NativeStart();
        }}
    }

    /**
     * Called from onStop on the UI thread and from Tick; pauses first, so native code sees pause
     * before stop.
     */
    private static void processStop() {
        if(__Started && __StopEvent) { synchronized (__CycleSync) { if(__Started && __StopEvent) {
            __StopEvent = false;

            // Only acts if a pause is still pending; a pause already applied leaves the PAUSED bit
            // set.
            processPause();

            __Activity.updateListeners();
            for (BetonActivityListener l : __Activity._listeners) l.onStop(__Activity);

            NativeStop();
            __Started = false;
        }}}
    }

    /**
     * The PAUSED bit keeps this from running twice before processResume. If the app has not
     * started yet, __PauseEvent stays set.
     */
    private static void processPause() {
        if(__Started && (!IsPaused()) && __PauseEvent) { synchronized (__CycleSync) { if(__Started && (!IsPaused()) && __PauseEvent) {
            __PauseEvent = false;

            // Touches queued before the pause are dropped rather than delivered after resume.
            touchEvents.clear();

            __Activity.updateListeners();
            for (BetonActivityListener l : __Activity._listeners) {
                l.onPause(__Activity);
            }

            NativeFocusEvent(false);
            // onCreate asks for a preserved EGL context on Honeycomb and later. Without it the
            // context may be lost while paused, so native code is told to drop its GL resources.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !__View.getPreserveEGLContextOnPause()) {
                NativeGLPause();
            }
            // Set last, so the pause callbacks run while IsPaused is still false.
            SetTickFlag(DO_NOT_TICK_PAUSED);
        }}}
    }

    /**
     * Runs at once from onDestroy on the UI thread and tears down everything Init and onCreate set
     * up, in reverse order.
     */
    private static void processDestroy() {
        if(__DestroyEvent) {
            synchronized (__CycleSync) { if(__DestroyEvent) {
                // Pending start and resume are cancelled so nothing restarts while tearing down.
                __ResumeEvent = false;
                __StartEvent  = false;

                processPause();
                processStop();
                __Executor.shutdownNow();
                __Executor = null;

                __Activity.updateListeners();
                for (BetonActivityListener l : __Activity._listeners) l.onDestroy(__Activity);

                NativeDestroy();
                __NativeCreated = false;

                // Resetting the size makes a later processStart wait for a new onSurfaceChanged.
                __SurfaceSize.set(0, 0);

                __DestroyEvent  = false;

                // After this IsInit returns false, while dirSave, dirLog, dirTmp and config keep
                // their values for the next Init.
                __Activity        = null;
                __PowerManager    = null;
                __KeyguardManager = null;
                __View            = null;
            }}
        }
    }

    /**
     * Carried out by Tick on the renderer thread after onResume sets __ResumeEvent; needs a
     * started app that is currently paused.
     */
    private static void processResume() {
        if(__Started && IsPaused() && __ResumeEvent) {
            synchronized (__CycleSync) {
                if(__Started && IsPaused() && __ResumeEvent) {
                    // Dropping the bit first lets IsPaused read false during the callbacks and may
                    // request a frame if no other bit is set.
                    DropTickFlag(DO_NOT_TICK_PAUSED);

                    __ResumeEvent = false;


                    __Activity.updateListeners();
                    for (BetonActivityListener l : __Activity._listeners) {
                        l.onResume(__Activity);
                    }

                    // Mirrors processPause: GL resources are restored only if they were dropped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !__View.getPreserveEGLContextOnPause()) {
                        NativeGLResume();
                    }

                    NativeFocusEvent(true);
                }
            }
        }
    }

    // Functions ----------------------------------------------------------------------------------

    public static boolean IsInit() {
        // True from Init until processDestroy.
        return __Activity != null;
    }

    public static Executor GetExecutor() {
        synchronized (__CycleSync) {
            return __Executor;
        }
    }

    /**
     * Resolved once and cached. External app storage is used when mounted writable and the
     * directory exists, otherwise internal files storage; the path always ends with '/'.
     */
    public static String GetSaveDirectory() {
        CheckInitialized();
        if (dirSave == null) {
            synchronized(__CycleSync) { if(dirSave == null) {
                if(IsExternalStorageWritable() && IsExternalStorageReadable() && __Activity.getExternalFilesDir(null) != null)
                    dirSave = __Activity.getExternalFilesDir(null).getAbsolutePath() + '/';
                else
                    dirSave = __Activity.getFilesDir().getAbsolutePath() + '/';

                File saveDir = new File(dirSave);
                // Failing to create the directory logs and throws an Error through Crash.
                if(!saveDir.exists() && (!saveDir.mkdirs()))
                    Crash("Unable to create save directory: " + dirSave);

            }}
        }
        return dirSave;
    }

    /**
     * Placed under the temp directory as b_app_log/, so it lives in cache storage and
     * GetTmpDirectory is resolved first.
     */
    public static String GetLogDirectory() {
        CheckInitialized();
        if (dirLog == null) {
            synchronized (__CycleSync) {
                if (dirLog == null) {
                    dirLog = GetTmpDirectory() + "b_app_log/";
                    File logDir = new File(dirLog);
                    if (!logDir.exists() && (!logDir.mkdirs()))
                        Crash("Unable to create log directory: " + dirLog);
                }
            }
        }
        return dirLog;
    }

    /**
     * Same choice as the save directory but with cache directories; it is not created here.
     */
    public static String GetTmpDirectory() {
        CheckInitialized();
        if (dirTmp == null) {
            synchronized (__CycleSync) {
                if (dirTmp == null) {
                    if (IsExternalStorageWritable() && IsExternalStorageReadable() && __Activity.getExternalCacheDir() != null)
                        dirTmp = __Activity.getExternalCacheDir().getAbsolutePath() + '/';
                    else
                        dirTmp = __Activity.getCacheDir().getAbsolutePath() + '/';
                }
            }
        }
        return dirTmp;
    }

    private static void CheckInitialized() {
        if (__Activity == null) throw new IllegalStateException("Not initialized");
    }

    public static void Init(BetonActivity actv) {
        // Uses the default asset mapper, resource manager and storage manager from
        // MakeDefaultConfig.
        Init(actv, MakeDefaultConfig());
    }

    public static String GetVersionName() {
        // Returns an empty string before Init or after destroy instead of throwing.
        return __Activity != null ? StringTools.GetVersionName(__Activity) : "";
    }

    private static BetonConfig MakeDefaultConfig() {
        BetonConfig cfg = new BetonConfig();

        cfg.assetsMapper    = new DefaultAssetDirectoryMapper();
        cfg.resourceManager = new BasicLocalResourceManager(true, true);
        cfg.storageManager  = new BasicStorageManager();

        return cfg;
    }

    // fields ------------------------------------------------------------------------------------
    private static String    dirSave = null;
    private static String    dirLog = null;
    private static String    dirTmp = null;
    /**
     * Set by Init; the getters below read its managers.
     */
    private static BetonConfig config;
    /**
     * Written by onSurfaceChanged under __CycleSync; zero until the first surface and again after
     * destroy.
     */
    private static final Point __SurfaceSize = new Point();

    /**
     * Called from the UI thread; records wait in touchEvents until the next Tick.
     */
    static void PushTouch(int action, int touchid, float x, float y) {
        synchronized(touchEvents) {
            touchEvents.add(new TouchRecord(action, touchid, x, y));
        }
    }

    /**
     * Runs once per drawn frame on the renderer thread. It handles pending lifecycle events even
     * while ticking is blocked, and only then does the per-frame work and requests the next frame.
     */
    private static void Tick() {
        synchronized (__CycleSync) {
            // Start comes before resume because processResume needs __Started; pause and stop come
            // before destroy so it sees them already applied.
            if(__StartEvent) processStart();
            if(__ResumeEvent) processResume();
            if(__PauseEvent) processPause();
            if(__StopEvent) processStop();
            if(__DestroyEvent) processDestroy();

            // Any blocking bit ends the frame without requestRender, which stops the render loop
            // until DropTickFlag or the screen receiver requests a frame.
            if(__DoNotTick != 0) return;

            // While the lock screen restricts input the frame is skipped without requesting
            // another, so touches and back presses wait.
            if(__KeyguardManager.inKeyguardRestrictedInputMode())
                return;

            // Listeners are asked in order and the first that returns true finishes the activity.
            // Otherwise native code decides, and a back press neither accepts is simply consumed.
            if(__BackPressed) {
                __BackPressed = false;

                __Activity.updateListeners();
                for (BetonActivityListener l : __Activity._listeners)
                    if (l.onBackPressed(__Activity)) {
                        Exit();
                        return;
                    }

                if(NativeExitByButtonBack()) {
                    Exit();
                    return;
                }
            }

            // Touches are replayed in arrival order and the queue is emptied under its lock, so
            // the UI thread cannot add records mid-replay.
            synchronized (touchEvents) {
                for (TouchRecord t : touchEvents) {
                    NativeTouch(t.action, t.touchid, t.x, t.y);
                }
                touchEvents.clear();
            }

            NativeTick();
            // Requesting the next frame from inside the frame keeps the when-dirty view drawing
            // continuously.
            __View.requestRender();
        }
    }

    /**
     * Finishes the activity and cancels pending start, resume and back press so Tick does not act
     * on them. The framework's pause, stop and destroy callbacks then tear things down.
     */
    public static void Exit() {
        synchronized (__CycleSync) {
            if(__Activity != null) __Activity.finish();
            __StartEvent = false;
            __ResumeEvent = false;
            __BackPressed = false;
        }
    }

    // класс инициализации ------------------------------------------------------------------------
    public static void Init(BetonActivity actv, BetonConfig cfg) {
        // Init may run only once per activity lifetime; processDestroy clears __Activity to allow
        // the next.
        if(__Activity != null) Crash("Unable to init, some activity is already set.");

        __Executor = Executors.newCachedThreadPool();

        try {
            // Loads lib with NATIVE_LIB_NAME; a failure becomes an Error via Crash, leaving the
            // executor already created.
            System.loadLibrary(NATIVE_LIB_NAME);
        } catch (Exception | UnsatisfiedLinkError e) {
            Crash("Unable to load cpp library: " + e.getMessage());
        }

        __Activity = actv;
        __PowerManager = (PowerManager) actv.getSystemService(Context.POWER_SERVICE);
        __KeyguardManager = (KeyguardManager) actv.getSystemService(Context.KEYGUARD_SERVICE);

        config = cfg;

        // Creates the directories at startup, so a storage failure surfaces here as an Error.
        GetLogDirectory();
        GetSaveDirectory();
        GetTmpDirectory();
    }

    /**
     * The three pluggable managers; BetonConfig adds nothing and is the type Init accepts.
     */
    public static class BetonGears {
        public IAssetDirectoryMapper assetsMapper;
        public IResourceManager      resourceManager;
        public IStorageManager       storageManager;
    }
    public static class BetonConfig extends BetonGears {

    }

    // Утилитные функции --------------------------------------------------------------------------

    private static void Crash(String message) {
        Log.e(LOG_CASTER_NAME, message);
        // Throws Error rather than an exception, so ordinary catch (Exception) blocks do not stop
        // it.
        throw new Error(message);
    }

    // Функции получения важных данных ------------------------------------------------------------
    public static BetonActivity GetActivity() {
        // These getters throw IllegalStateException before Init or after destroy.
        CheckInitialized();
        return __Activity;
    }

    public static IResourceManager GetResourceManager() {
        CheckInitialized();
        return config.resourceManager;
    }

    public static IStorageManager GetStorageManager() {
        CheckInitialized();
        return config.storageManager;
    }

    // Проверка записи file storage'a
    public static boolean IsExternalStorageWritable() {
        // Writable only when fully mounted; readable also accepts a read-only mount.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Проверка чтения file storage'a
    // IsExternalStorageReadable(): bool
    public static boolean IsExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // Получить маппер директорий ассетов
    public static IAssetDirectoryMapper getAssetDirectoryMapper() {
        // Reads config without the init check.
        return config.assetsMapper;
    }

    // Получить размеры вьюпорта
    public static Point GetViewSize() {
        // Returns a copy so callers cannot change the shared size.
        return new Point(__SurfaceSize);
    }

    // Флаги, запрещающие тик; тик идёт только когда все сброшены
    private static final byte DO_NOT_TICK_BAD_SURFACE        = 0x01;
    private static final byte DO_NOT_TICK_BAD_ORIENTATION    = 0x02;
    private static final byte DO_NOT_TICK_PAUSED             = 0x04;
    private static final byte DO_NOT_TICK_SCREEN_OFF         = 0x10;
    private static final byte DO_NOT_TICK_NOT_STARTED        = 0x20;
    /**
     * Starts as BAD_SURFACE | PAUSED, so nothing ticks until the renderer reports a non-empty
     * surface and processResume drops the pause bit. Ticking needs every bit clear.
     */
    private static volatile byte __DoNotTick = DO_NOT_TICK_BAD_SURFACE | DO_NOT_TICK_PAUSED;

    // Each change is a read-modify-write, so it is made under the class lock.
    public static void SetTickFlag(byte flag) {
        synchronized (Beton.class) { __DoNotTick |= flag; }
    }
    /**
     * Example: start at 0x05; onSurfaceChanged drops 0x01 to leave 0x04, then processResume drops
     * 0x04 to reach 0 and a frame is requested, restarting the loop.
     */
    public static void DropTickFlag(byte flag) {
        synchronized (Beton.class) { __DoNotTick &= ~flag; }
        if(__DoNotTick == 0)
            synchronized (__CycleSync) {
                // Checked again under __CycleSync because processDestroy nulls __View under that
                // lock.
                if(__DoNotTick == 0 && __View != null)
                    __View.requestRender();
            }
    }

    /**
     * Bad when the requested landscape or portrait does not match the reported orientation or the
     * surface shape. Example: landscape requested and reported, surface 1080x1920, so x < y and it
     * is bad until the surface becomes 1920x1080. Other requested orientations are never bad.
     */
    public static boolean IsBadOrientation(int wishedOrientation, int orientation) {
        boolean res = false;
        switch (wishedOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                res = orientation != Configuration.ORIENTATION_LANDSCAPE || __SurfaceSize.x < __SurfaceSize.y;
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                res = orientation != Configuration.ORIENTATION_PORTRAIT  || __SurfaceSize.x > __SurfaceSize.y;
                break;
        }

        return res;
    }

    public static boolean IsBadOrientation() {
        // Needs an initialized activity and uses the stored surface size.
        return IsBadOrientation(__Activity.getRequestedOrientation(), __Activity.getResources().getConfiguration().orientation);
    }

    public static PowerManager GetPowerManager() {
        return __PowerManager;
    }

    public static KeyguardManager GetKeyguardManager() { return __KeyguardManager; }

    // Базовые классы input'ов и листнеров --------------------------------------------------------

    public static interface BetonActivityListener {
        /**
         * onCreate and onActivityStart come straight from the activity callbacks, while
         * onAppStart, onPause, onResume and onStop follow the native start, pause, resume and stop
         * steps.
         */
        public void onCreate(BetonActivity a);
        public void onActivityStart(BetonActivity a);
        public void onAppStart(BetonActivity a);
        public void onPause(BetonActivity a);
        public void onResume(BetonActivity a);
        public void onActivityResult(BetonActivity a, int requestCode, int resultCode, Intent data);
        public void onStop(BetonActivity a);
        public void onDestroy(BetonActivity a);
        public boolean onBackPressed(BetonActivity a);
    }

    /**
     * Base activity that owns the GL view and listener lists and forwards its lifecycle, touch,
     * key and configuration callbacks to Beton.
     */
    public abstract static class BetonActivity extends FragmentActivity {
        /**
         * Only updateListeners changes _listeners; add and remove touch only the two pending
         * lists, so a listener may register or unregister from inside a callback without altering
         * the list being iterated.
         */
        protected final List<BetonActivityListener> _listeners = new LinkedList<BetonActivityListener>();
        protected final List<BetonActivityListener> _badListeners = new LinkedList<BetonActivityListener>();
        protected final List<BetonActivityListener> _newListeners = new LinkedList<BetonActivityListener>();

        /**
         * Cancels a pending removal of the same listener; a second add while one is pending does
         * nothing.
         */
        public void addListener(BetonActivityListener l) {
            if(l == null) return;
            synchronized(Beton.__CycleSync) { if(!_newListeners.contains(l)) {
                _badListeners.remove(l);
                _newListeners.add(l);
            }}
        }

        public abstract int getIcon();
        public abstract int getNotificationIcon();

        /**
         * Cancels a pending addition; e.g. add then remove before the next update leaves the
         * listener out, while remove then add keeps it.
         */
        public void removeListener(BetonActivityListener l) {
            if(l == null) return;
            synchronized (Beton.__CycleSync) { if(!_badListeners.contains(l)) {
                _badListeners.add(l);
                _newListeners.remove(l);
            }}
        }

        /**
         * Delivers results under the lock after applying pending listener changes, passing the
         * stored activity.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            synchronized (Beton.__CycleSync) {
                updateListeners();
                for(BetonActivityListener l: _listeners) {
                    l.onActivityResult(Beton.__Activity, requestCode, resultCode, data);
                }
            }
        }

        /**
         * Removals are applied before additions, so a listener removed and re-added in one cycle
         * ends up registered.
         */
        private void updateListeners() {
            synchronized(Beton.__CycleSync) {
                if (!_badListeners.isEmpty()) {
                    _listeners.removeAll(_badListeners);
                    _badListeners.clear();
                }

                if (!_newListeners.isEmpty()) {
                    // A listener still registered is not added a second time.
                    _newListeners.removeAll(_listeners);
                    _listeners.addAll(_newListeners);
                    _newListeners.clear();
                }
            }
        }

        /**
         * Converts each event into one or more TouchRecord entries and always consumes it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            int aidx = event.getActionIndex();
            int aid = event.getPointerId(aidx);


            // A second finger landing gives ACTION_POINTER_DOWN at index 1 and is queued as
            // ACTION_DOWN with that pointer's id; move and cancel pass through unchanged.
            switch(action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    action = MotionEvent.ACTION_DOWN;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    action = MotionEvent.ACTION_UP;
                    break;

                default:
                    break;
            }

            float x, y;
            // Before Honeycomb MR1 only pointer 0's position is read, and moves of other pointers
            // are not queued.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                x = event.getX(0);
                y = event.getY(0);
            } else {
                x = event.getAxisValue(MotionEvent.AXIS_X, aidx);
                y = event.getAxisValue(MotionEvent.AXIS_Y, aidx);

                switch(action) {
                    // A move carries every pointer; the ones after the first are queued here.
                    case MotionEvent.ACTION_MOVE:
                        for(int i = 1; i < event.getPointerCount(); i++)
                            Beton.PushTouch(action, event.getPointerId(i), event.getAxisValue(MotionEvent.AXIS_X, i), event.getAxisValue(MotionEvent.AXIS_Y, i));
                        break;
                }
            }


            // For a move the action index is 0, so the first pointer's record is queued after the
            // others.
            Beton.PushTouch(action, aid, x, y);
            return true;
        }

        /**
         * Builds and installs a new GL view on every create; the rest runs only for the first
         * initialization.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            synchronized (Beton.__CycleSync) {
                if (Beton.__Activity != null) Log.w(LOG_CASTER_NAME, "The activity is already created!");
                Beton.__View = new GLSurfaceView(this);
                // Asks for 8-bit RGBA, a 16-bit depth buffer and no stencil buffer.
                Beton.__View.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                Beton.__View.setRenderer(Beton.__Renderer = createRenderer());
                // Frames are drawn only on request; the loop continues because each Tick requests
                // the next frame.
                Beton.__View.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Beton.__View.setPreserveEGLContextOnPause(true);
                }
                setContentView(Beton.__View);

                // When already initialized, Init, the screen receiver and the listeners' onCreate
                // are skipped.
                if(Beton.IsInit()) return;
                Beton.Init(this);

                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);

                // A receiver left from an earlier instance is unregistered first, ignoring errors.
                if(__ScrnReceiver != null) {
                    try{unregisterReceiver(__ScrnReceiver);}catch(Exception e){}
                    __ScrnReceiver = null;
                }

                try {
                    __ScrnReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Screen off blocks ticking and reports -1; screen on clears that bit,
                            // restarting the loop if nothing else blocks, and reports 1; user
                            // present reports 0 and requests a frame unless the orientation is
                            // bad.
                            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                                Beton.SetTickFlag(DO_NOT_TICK_SCREEN_OFF);
                                Beton.NativeScreenEvent(-1);
                            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                                Beton.DropTickFlag(DO_NOT_TICK_SCREEN_OFF);
                                Beton.NativeScreenEvent(1);
                            } else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                                Beton.NativeScreenEvent(0);
                                if(!Beton.IsBadOrientation())
                                    Beton.__View.requestRender();
                            }
                        }
                    };

                    registerReceiver(__ScrnReceiver, filter);
                } catch (Exception e) {
                    __ScrnReceiver = null;
                    Log.w(LOG_CASTER_NAME, "Unable to register scrn. event. receiver. " + e.getMessage());
                }

                // Listeners added before Init are applied here and get onCreate.
                __Activity.updateListeners();
                for (BetonActivityListener l : __Activity._listeners)
                    l.onCreate(__Activity);
            }
        }

        /**
         * Destroy runs at once on the UI thread rather than waiting for Tick; the receiver is
         * unregistered after it and before super.onDestroy.
         */
        @Override
        protected void onDestroy() {
            __DestroyEvent = true;
            processDestroy();


            if(__ScrnReceiver != null) {
                try{unregisterReceiver(__ScrnReceiver);}catch(Exception e){}
                __ScrnReceiver = null;
            }

            super.onDestroy();
        }

        @Override
        protected void onStop() {
            // Clearing __StartEvent drops a start Tick has not yet handled, so NativeStart is
            // skipped if no surface size arrived in time.
            __StopEvent = true;
            __StartEvent = false;

            processStop();

            super.onStop();
        }

        /**
         * Only records the start, since the native start needs a surface size and is done by Tick;
         * listeners get onActivityStart at once.
         */
        @Override
        protected void onStart() {
            super.onStart();
            synchronized (Beton.__CycleSync) {
                __StopEvent = false;
                __StartEvent = true;

                updateListeners();
                for (BetonActivityListener l : __Activity._listeners)
                    l.onActivityStart(__Activity);
            }
        }

        /**
         * Clearing __ResumeEvent drops a resume Tick has not handled; the pause is applied here
         * before super.onPause and __View.onPause stop the renderer thread.
         */
        @Override
        protected void onPause() {
            __PauseEvent  = true;
            __ResumeEvent = false;

            processPause();

            super.onPause();
            __View.onPause();
        }

        /**
         * Only __ResumeEvent is set; the next Tick on the renderer thread runs processResume.
         */
        @Override
        protected void onResume() {
            super.onResume();
            // onCreate normally installs a renderer, so this branch runs only if none is stored.
            if (Beton.__Renderer == null) {
                Beton.__View.setRenderer(Beton.__Renderer = createRenderer());
            }

            __View.onResume();
            synchronized (Beton.__CycleSync) {
                Beton.__PauseEvent = false;
                Beton.__ResumeEvent = true;
            }
        }

        /**
         * The renderer also calls this with null when the surface size changes; null skips the
         * framework call and only re-checks orientation against the stored size.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            synchronized (Beton.__CycleSync) {
                if(newConfig != null) super.onConfigurationChanged(newConfig);
                if(Beton.IsBadOrientation()) {
                    Beton.SetTickFlag(DO_NOT_TICK_BAD_ORIENTATION);
                } else {
                    Beton.DropTickFlag(DO_NOT_TICK_BAD_ORIENTATION);
                }
            }
        }

        /**
         * Back is recorded and consumed; Tick later decides whether it exits. Other keys go to the
         * framework.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if(KeyEvent.KEYCODE_BACK == keyCode) {
                Beton.__BackPressed = true;
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * onCreate and onResume install whatever this returns, so a subclass can supply its own
         * renderer.
         */
        public GLSurfaceView.Renderer createRenderer() {
            return new BetonRenderer();
        }
    }

    /**
     * Runs on the GL renderer thread, feeding surface sizes into Beton and calling Tick once per
     * drawn frame.
     */
    public static class BetonRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

        /**
         * Example: 0x0 sets BAD_SURFACE; a later 1080x1920 clears it and, with no other bit set,
         * requests a frame.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            gl.glViewport(0, 0, w, h);
            boolean newConf;
            synchronized (__CycleSync) {
                newConf = __SurfaceSize.x != w || __SurfaceSize.y != h;
                __SurfaceSize.set(w, h);



                if(w < 1 || h < 1) { // bad surface
                    SetTickFlag(DO_NOT_TICK_BAD_SURFACE);
                } else {
                    DropTickFlag(DO_NOT_TICK_BAD_SURFACE);
                }


                // Only a real size change re-checks orientation, so a rotation that swaps width
                // and height can set or clear BAD_ORIENTATION.
                if(newConf)
                    Beton.__Activity.onConfigurationChanged(null);
                // Native code gets the size on every call, changed or not.
                NativeSurfaceSizeChanged(w, h);
            }
        }

        /**
         * A zero-size surface skips even lifecycle processing; other blocking bits still let Tick
         * handle pending events.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            if((__DoNotTick & DO_NOT_TICK_BAD_SURFACE) != 0) return;

            Beton.Tick();
        }
    }

    /**
     * Filled on the UI thread and drained by Tick on the renderer thread, each under this list's
     * monitor.
     */
    private static final List<TouchRecord> touchEvents = new ArrayList<TouchRecord>();
    /**
     * One queued touch with the coordinates read from its MotionEvent.
     */
    private static class TouchRecord {
        public int action;
        public float x, y;
        public int touchid;

        public TouchRecord(int action, int tid, float x, float y) {
            this.action = action;
            this.touchid = tid;
            this.x = x;
            this.y = y;
        }
    }
}
