/*
 * Runs an always-on-top overlay bubble that shows live CPU core frequencies and temperature, GPU
 * clock, load and temperature, battery current and temperature, awake and asleep time and network
 * throughput, read from sysfs files, BatteryManager and TrafficStats. Each onStartCommand loads
 * settings, either probing candidate files on a first run (initFirstRun) or reading saved paths
 * and scale dividers (restoreSettings), chooses the window type and text style, adds floatingView
 * to the WindowManager, then lets buildViews fill baseLayout with rows and applyMinWidths fix
 * column widths. A Handler reruns updateRunnable every updateIntervalMs, and each run calls
 * updateViews to refresh every shown value; screen-off stops this loop and screen-on starts it
 * again. Preferences carry file paths, dividers and measured text widths between runs, and the
 * static fields floatingView, mDeleteView, helpShown and overStatusBar are shared with the touch,
 * attach and help listener classes built here.
 */
package com.miromex.cpufloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Only started, never bound; all overlay windows, receivers and the update loop are created and
 * torn down by the lifecycle callbacks below.
 */
public class CpuFloat extends Service {

    private final String className = CpuFloat.class.getSimpleName();

    /**
     * Set in onStartCommand: true in status bar or bottom-screen mode. Static because the static
     * animateFloatingViewIn reads it to choose a colour fade instead of a scale pop.
     */
    static boolean overStatusBar;
    /**
     * Inflated once in onCreate and kept for the life of the service; each restart empties
     * baseLayout, removes this view from the window and adds it again.
     */
    public static View floatingView;
    /**
     * When true, onConfigurationChanged clamps the bubble into the new screen bounds after a
     * rotation.
     */
    public static boolean repositionOnRotate;
    /**
     * When false, onStartCommand plays the entrance animation; when true, restoreSettings
     * schedules the help overlay instead. Restart and restore-defaults intents set it to false.
     */
    public static boolean animateOnStart;
    /**
     * Built lazily by showDeleteView and set back to null whenever its window is removed, so the
     * next call inflates it again for the current screen size.
     */
    public static View mDeleteView;
    /**
     * Set true when the help overlay's zoom animation ends and cleared at the start of every
     * onStartCommand.
     */
    public static boolean helpShown = false;
    /**
     * End colour of the status bar fade in animateFloatingViewIn: black, or transparent when the
     * transparent status bar option is on.
     */
    private static int overStatusBarColor = Color.BLACK;

    /**
     * Sizes mCpuCoreTextViews and cpuFiles, and is the default number of monitored cores when no
     * preference is saved.
     */
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Tried in order by detectGpuLoadFile; the first path that yields any line is used, and
     * readGpuLoad accepts one, two or three space-separated fields from it.
     */
    public static final String[] GPU_LOAD_PATHS = new String[]{
            "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpubusy",
            "/sys/class/kgsl/kgsl-3d0/gpubusy",
            // Snapdragon examples
            "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/gpubusy",
            "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpubusy",
            "/sys/devices/fdc00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpubusy",
            "/sys/devices/soc.0/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpubusy",
            "/sys/devices/soc.0/1c00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpubusy",
            // Mali examples
            "/sys/devices/14ac0000.mali/utilization",
            "/sys/devices/11800000.mali/utilization",
            "/sys/class/misc/mali0/device/utilization",
    };

    /**
     * Colour used to tint the time and network icons and to reset temperature text after a
     * trip-point warning.
     */
    private int textColor;
    /**
     * Chosen in onStartCommand by layout direction; updateNetworkSpeed swaps among the four each
     * tick according to which traffic directions moved.
     */
    private Drawable mNetworkIconNoUpNoDown, mNetworkIconUp, mNetworkIconDown, mNetworkIconUpDown;

    // Files
    private File cpuTempFile, gpuTempFile, gpuLoadFile;
    /**
     * One frequency file per monitored core, with the same index as mCpuCoreTextViews.
     */
    private File[] cpuFiles;
    /**
     * Path of the GPU clock file found by detectGpuFrequencyFile or restored from the gpu_file
     * preference; read every tick by readGpuFrequency.
     */
    private String gpuFile;

    /**
     * The trip points are Celsius thresholds compared with each reading after its divider is
     * applied; cpuCount is the number of cores whose rows are built and refreshed.
     */
    private int cpuTripPoint, gpuTripPoint, cpuCount;
    private boolean verticalLayout, showCpu, showTime;
    boolean hasCpuTemp;
    /**
     * The has* flags mean a usable source was found; the show* flags mean the item is displayed.
     * onStartCommand recomputes the show flags from preferences and the chosen layout mode on
     * every start.
     */
    private boolean showCpuTemp, hasGpu, hasGpuTemp, showGpuTemp, showCpuOnly, showGpuOnly, showNetwork, useFahrenheit,
            showGpu, showBatteryCurrent, showBatteryTemp, showGpuLoad;

    /**
     * Value and label views are kept across rebuilds, and the prepare* methods detach them from
     * their old row before buildViews adds them again.
     */
    private TextView cpuTempType, cpuTempValue, mGpuProperty, gpuTempType, gpuTempValue, asleepValue, awakeValue,
            downloadValue, uploadValue, currentValue, batteryTempValue, mGpuLoadTV;
    private ImageView mNetworkIcon;
    /**
     * Row containers reused through clearLayout, so a rebuild empties them instead of allocating
     * new ones.
     */
    private LinearLayout timeRowLayout, awakeLayout, uploadLayout, downloadLayout, currentLayout, batteryTempLayout;

    /**
     * Child of floatingView that receives every row built by buildViews; its child count also
     * tells onStartCommand whether the bubble is currently in the window.
     */
    ViewGroup baseLayout;
    WindowManager windowManager;
    private boolean gpuOverTrip;
    boolean statusBarMode, bottomScreen, transparentStatusBar;
    /**
     * Height of the system status bar in pixels, from the platform dimension resource; stays 0
     * when that resource is missing.
     */
    int statusBarHeight;
    /**
     * These objects are shared by many views, so changing the width or height of one of them, as
     * applyMinWidths does for the icon params, resizes every view laid out with it.
     */
    private LinearLayout.LayoutParams textLayoutParams, rowLayoutParams, iconLayoutParams, awakeIconLayoutParams;
    private ImageView awakeIcon, asleepIcon;

    // Touch handling
    boolean vibrate;
    /**
     * Package-private so the touch and drag classes of this package can read and set them.
     */
    boolean animationDone, closeTargetArmed, settingsTargetArmed;
    int deleteIconX, deleteIconY, settingsIconX, settingsIconY, targetMargin;

    View preferencesText, closeText;
    private boolean firstRun;
    SharedPreferences preferences;
    WindowManager.LayoutParams floatLayoutParams, mDeleteLayoutParams;
    LayoutInflater inflater;
    /**
     * Width of two to five "0" characters and the height of one, in the current text style. They
     * are saved to preferences so later starts can apply them without measuring again.
     */
    private int twoDigitsWidth, threeDigitsWidth, fourDigitsWidth, fiveDigitsWidth, heightDigits;
    /**
     * measureAgain makes addRightAlignedView skip minimum widths so applyMinWidths can measure
     * them afterwards; restartNeeded makes onStartCommand restart the update loop.
     */
    private boolean measureAgain, restartNeeded;
    SlideInInterpolator slideInInterpolator;
    boolean skipHelp;
    private boolean isLandscape;

    Animation fadeInAnimation, fadeOutAnimation;
    /**
     * Recomputed on each configuration change; showDeleteView places its labels at fractions of
     * it.
     */
    int thirdScreenHeight;
    View mHelpView;
    TransparentCircle transparentCircle;
    /**
     * Screen point, in help-window coordinates, at the middle of the bubble; showHelp passes it to
     * the transparent circle and uses it as the zoom pivot.
     */
    float centerX, centerY;
    TextView mHelpTV;
    /**
     * Set on API 21 and newer, where battery current comes from getIntProperty; otherwise it is
     * read from a sysfs file.
     */
    private BatteryManager mBatteryManager;
    private boolean useBatteryManager;
    View mDeleteIconHolder, mDeleteIcon, mOpenSettingsIcon;

    // Constants
    private static final String gpuClock2dPath = "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/gpuclk",
            gpuClock3dPath = "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpuclk",
            gpuClockFdbPath = "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk",
            gpuClockFdcPath = "/sys/devices/fdc00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk",
            gpuClockSocFdbPath = "/sys/devices/soc.0/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk",
            gpuClockSoc1cPath = "/sys/devices/soc.0/1c00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk",
            sgxFrequencyPath = "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/frequency",
            tegraGpuRatePath = "/sys/kernel/tegra_gpu/gpu_rate",
            kgslClockPath = "/sys/class/kgsl/kgsl-3d0/gpuclk",
            maliClockPath = "/sys/devices/14ac0000.mali/clock",
            maliClockPath2 = "/sys/devices/11800000.mali/clock",
            maliMiscClockPath = "/sys/class/misc/mali0/device/clock";
    /**
     * detectGpuFrequencyFile takes the first entry whose first line is all digits.
     */
    private static final String[] gpuClockPaths = {
            kgslClockPath,
            gpuClock3dPath,
            gpuClockFdbPath,
            gpuClockFdcPath,
            gpuClockSocFdbPath,
            gpuClockSoc1cPath,
            sgxFrequencyPath,
            tegraGpuRatePath,
            maliMiscClockPath,
            maliClockPath,
            maliClockPath2,
            gpuClock2dPath
    };

    private static final float scaleLarge = 0.6f, scaleSmall = 0.5f;
    /**
     * The only GPU temperature file probed by setupGpuTempFile; the type or name file beside it
     * supplies the sensor name.
     */
    private static final String
            gpuThermalPath = "/sys/class/thermal/thermal_zone10/temp";
    /**
     * Probed in order by findCpuTempFile; the first file whose first line is all digits and parses
     * as an int is kept.
     */
    private static final String[] cpuTempPaths = new String[]{
            "/sys/class/thermal/thermal_zone7/temp",
            "/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
            "/sys/kernel/debug/tegra_thermal/temp_tj",
            "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
            "/sys/class/thermal/thermal_zone1/temp",
            "/sys/devices/platform/s5p-tmu/curr_temp",
            "/sys/devices/virtual/thermal/thermal_zone7/temp",
            "/sys/devices/virtual/thermal/thermal_zone1/temp",
            "/sys/devices/system/cpu/cpufreq/cput_attributes/cur_temp",
            "/sys/devices/platform/s5p-tmu/temperature",
            "/sys/devices/virtual/hwmon/hwmon2/temp1_input",
            "/sys/devices/platform/coretemp.0/temp2_input",
            "/sys/devices/w1 bus master/w1_master_attempts",
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp"};

    /**
     * Read by readTripPoint, which returns 85 when a file is unreadable, unparsable or gives a
     * value below 60.
     */
    private static final String cpuTripPointPath = "/sys/class/thermal/thermal_zone7/trip_point_0_temp",
            gpuTripPointPath = "/sys/class/thermal/thermal_zone10/trip_point_0_temp";

    /**
     * Delay between update ticks, read from the update_frequency preference on each start; 1000 ms
     * when unset.
     */
    private int updateIntervalMs;
    /**
     * Previous network sample. Taken in the constructor, so the first tick measures traffic since
     * the service was created.
     */
    private long lastNetworkTimeMillis, lastTxBytes, lastRxBytes;
    /**
     * Views for core frequencies; an entry stays null until buildViews creates it, so
     * updateCpuFrequencies runs only when showCpu made buildViews fill entries 0 to cpuCount - 1.
     */
    private final TextView[] mCpuCoreTextViews = new TextView[CPU_COUNT];
    /**
     * Created without a Looper argument, so it runs its callbacks on the thread that constructs
     * the service.
     */
    final Handler handler = new Handler();
    /**
     * Created in onCreate and reposts itself on every run; removing it from the handler's queue is
     * how the loop is stopped.
     */
    Runnable updateRunnable;
    /**
     * Baselines for the displayed awake and asleep times, which are the amounts elapsed since
     * these values were taken; restart and restore-defaults intents reset them.
     */
    private Long asleepAtStartSeconds, awakeAtStartSeconds;
    /**
     * When false, the over-trip flags stop being updated, and updateViews then keeps temperatures
     * in the normal text colour.
     */
    private boolean trippointEnabled;

    /**
     * Log tag for read failures reported by readFirstLine and readCpuFrequency.
     */
    private static final String TAG = "CpuFloat";

    private boolean cpuOverTrip;
    /**
     * Both start at 0, so the layout params made in onCreate carry type 0 until onStartCommand
     * sets the real window type and flags before adding the window.
     */
    private int windowType, windowFlags, textStyle;
    /**
     * Two-element arrays allocated once; the final modifier keeps the same array objects for the
     * service's whole life.
     */
    final int[] settingsIconLocation;
    final int[] deleteIconLocation;
    final int[] baseLayoutLocation;
    /**
     * Raw sysfs readings are divided by these. Each is a power of ten, grown by probing until a
     * sample falls into range, and saved to preferences so later starts reuse it.
     */
    private int cpuTempDivider, gpuTempDivider, currentDivider, gpuDivider;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver screenReceiver;

    /**
     * Sets defaults, takes the first network and time baselines, and builds the two receivers that
     * onCreate registers.
     */
    public CpuFloat() {
        updateIntervalMs = 1_000;
        lastNetworkTimeMillis = System.currentTimeMillis();
        lastTxBytes = TrafficStats.getTotalTxBytes();
        lastRxBytes = TrafficStats.getTotalRxBytes();
        updateRunnable = null;
        asleepAtStartSeconds = getAsleepSeconds();
        awakeAtStartSeconds = SystemClock.uptimeMillis() / 1_000;
        trippointEnabled = true;
        cpuOverTrip = false;
        windowType = 0;
        windowFlags = 0;
        textStyle = R.style.text_style_small;
        settingsIconLocation = new int[2];
        deleteIconLocation = new int[2];
        baseLayoutLocation = new int[2];
        cpuTempDivider = 1;
        gpuTempDivider = 1;
        currentDivider = 1;
        gpuDivider = 1;
        batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent batteryStatus) {
                String action = batteryStatus.getAction();
                // Battery temperature arrives in tenths of a degree Celsius and is reduced with
                // integer division: 312 gives 31, and in Fahrenheit 31 * 1.8 + 32 = 87.8, which
                // rounds to 88. The showBatteryTemp check keeps the receiver from writing while
                // the battery temperature row is hidden.
                if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED) && showBatteryTemp) {
                    if (useFahrenheit) {
                        batteryTempValue.setText(String.valueOf(Math.round(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 10) / 10 * 1.8 + 32.0)));
                    } else {
                        batteryTempValue.setText(String.valueOf(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 10) / 10));
                    }
                }
            }
        };
        screenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Screen on restarts the refresh loop right away; the screen-off branch has
                // removed any pending run, so only one chain of ticks results.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    handler.postDelayed(updateRunnable, 0);

                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // Screen off stops the refresh loop and closes the delete-target and help
                    // overlays, which shows nothing while the display is off.
                    handler.removeMessages(0);
                    handler.removeCallbacks(updateRunnable);

                    if (mDeleteView != null) {
                        mDeleteView.setVisibility(View.GONE);
                        windowManager.removeView(mDeleteView);
                        mDeleteView = null;
                    }
                    if (mHelpView != null) {
                        mHelpView.setVisibility(View.GONE);
                        transparentCircle.releaseBuffers();
                        transparentCircle = null;
                        if (mHelpView instanceof ViewGroup) {
                            for (int i = 0; i < ((ViewGroup) mHelpView).getChildCount(); i++) {
                                // Drawable callbacks of each child are cleared before removal, so
                                // the backgrounds no longer reference the removed views.
                                clearBackgroundCallback(((ViewGroup) mHelpView).getChildAt(i));
                            }
                            ((ViewGroup) mHelpView).removeAllViews();
                            // The root view is removed at once rather than through a queued
                            // removal, and mHelpView is then cleared so a later help request
                            // inflates a fresh layout.
                            windowManager.removeViewImmediate(mHelpView.getRootView());
                        }
                        mHelpView = null;

                    }
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        thirdScreenHeight = getScreenHeight() / 3;

        // The delete view is built for the old screen size, so drop it
        if (mDeleteView != null) {
            mDeleteView.setVisibility(View.GONE);
            windowManager.removeView(mDeleteView);
            mDeleteView = null;
        }
        if (repositionOnRotate) {
            repositionFloatingView();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured and called after the crash flag is saved and
        // CrashActivity is started; without a previous handler the process just exits.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // commit() writes at once, so the flag is saved before the process exits.
                preferences.edit().putBoolean("crash", true).commit();
                if (defaultHandler != null) {
                    Intent crashIntent = new Intent(CpuFloat.this, CrashActivity.class);
                    crashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(crashIntent);
                    defaultHandler.uncaughtException(thread, e);
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    stopSelf();
                } else {
                    System.exit(0);
                }
            }
        });

        // The bubble starts in the foreground only when the notification preference is on;
        // onStartCommand can switch this later.
        if (preferences.getBoolean("notification", false)) {
            startForegroundNotification();

        }
        inflater = LayoutInflater.from(this);
        floatingView = inflater.inflate(R.layout.base, null);
        baseLayout = (ViewGroup) floatingView.findViewById(R.id.baseLinearLayout);
        // Minimum width of 70 px, so the bubble stays visible when few items are shown.
        baseLayout.setMinimumWidth(70);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Not focusable, so the overlay never takes key focus from the app underneath. The window
        // type here is the constructor default of 0 until onStartCommand overwrites it.
        floatLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                windowFlags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        int padding = getResources().getDimensionPixelOffset(R.dimen.textview_padding);
        // heightDigits is still 0 here because onStartCommand has not run, so the icon params
        // start at 0 x 0 and are resized in onStartCommand or applyMinWidths.
        iconLayoutParams = new LinearLayout.LayoutParams(heightDigits, heightDigits);
        iconLayoutParams.gravity = Gravity.CENTER;
        iconLayoutParams.setMarginEnd(padding);
        awakeIconLayoutParams = new LinearLayout.LayoutParams(heightDigits, heightDigits);
        awakeIconLayoutParams.gravity = Gravity.CENTER;
        // Each text view and each row carries a layout weight, so spare width inside a row is
        // shared among its children.
        textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 8.388629E06F);
        textLayoutParams.setMarginEnd(padding);
        rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 16.0F);

        // The same receiver object is registered once per action; a single unregisterReceiver call
        // in onDestroy removes all of these registrations.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // Configuration changes also reach screenReceiver, whose onReceive acts only on screen on
        // and off; rotation is handled in onConfigurationChanged.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        floatingView.addOnAttachStateChangeListener(new FloatingViewAttachListener(this));

        // Only landscape is detected here; isLandscape otherwise keeps its default false until
        // onConfigurationChanged runs.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
        slideInInterpolator = new SlideInInterpolator();
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        thirdScreenHeight = getScreenHeight() / 3;
        cpuFiles = new File[CPU_COUNT];

        // Looks up the platform status bar height; a missing resource leaves statusBarHeight at 0.
        int statusHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusHeightId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(statusHeightId);
        }

        // The null check keeps an existing BatteryManager; on older APIs useBatteryManager stays
        // false, so battery current comes from the sysfs file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBatteryManager == null) {
            mBatteryManager = (BatteryManager) this.getSystemService(BATTERY_SERVICE);
            useBatteryManager = true;
        }

        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        floatingView.setOnTouchListener(new FloatingViewTouchListener(this, vibrator));

        // The next run is posted before updateViews works, so ticks start updateIntervalMs apart
        // no matter how long one update takes.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, updateIntervalMs);
                updateViews();
            }
        };
        handler.postDelayed(updateRunnable, 0);
    }

    @Override
    public void onDestroy() {

        // Both reset options default to true, so unless the user turns them off the next start
        // uses a 1000 ms interval and monitors every core.
        if (preferences.getBoolean("reset_update_frequency", true)) {
            preferences.edit().putInt("update_frequency", 1_000).apply();
        }

        if (preferences.getBoolean("reset_cpu_to_monitor", true)) {
            preferences.edit().putInt("no_cpu_to_monitor", CPU_COUNT).apply();
        }

        // Stops the update loop, removes the touch listener and child drawable callbacks, then
        // removes the bubble window before its overlays and receivers are released.
        if (floatingView != null) {
            handler.removeMessages(0);
            handler.removeCallbacksAndMessages(updateRunnable);
            updateRunnable = null;
            floatingView.setOnTouchListener(null);
            if (floatingView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) floatingView).getChildCount(); i++) {
                    clearBackgroundCallback(((ViewGroup) floatingView).getChildAt(i));
                }
                ((ViewGroup) floatingView).removeAllViews();
            }
            windowManager.removeView(floatingView);
        }
        // The help overlay is emptied and removed the same way as the bubble, and the field is
        // cleared.
        if (mHelpView != null) {
            if (mHelpView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) mHelpView).getChildCount(); i++) {
                    clearBackgroundCallback(((ViewGroup) mHelpView).getChildAt(i));
                }
                ((ViewGroup) mHelpView).removeAllViews();
            }

            mHelpView.setVisibility(View.GONE);
            windowManager.removeView(mHelpView);
            mHelpView = null;

        }

        // The delete-target overlay exists only while it is shown or after a drag created it,
        // hence the null check.
        if (mDeleteView != null) {

            if (mDeleteView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) mDeleteView).getChildCount(); i++) {
                    clearBackgroundCallback(((ViewGroup) mDeleteView).getChildAt(i));
                }
                ((ViewGroup) mDeleteView).removeAllViews();
            }
            mDeleteView.setVisibility(View.GONE);
            windowManager.removeView(mDeleteView);
            mDeleteView = null;
        }
        // Receivers are set to null after unregistering, so a second pass through onDestroy skips
        // them.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int bubbleSize;
        // Cleared before the bubble's window is removed below, so that its detach listener keeps
        // the view; only a close through the target sets it again before the window goes.
        helpShown = false;

        if (intent != null) {
            // Switches foreground state to match the notification preference, and asks for a loop
            // restart.
            if (intent.getBooleanExtra("foreground_notification", false)) {
                if (preferences.getBoolean("notification", false)) {
                    startForegroundNotification();
                } else {
                    stopForeground(true);
                }
                restartNeeded = true;
            }

            // Restart: new time baselines, and the bubble is emptied and taken out of the window
            // so it is added again further down.
            if (intent.getBooleanExtra("restart", false)) {

                animateOnStart = false;
                restartNeeded = true;
                asleepAtStartSeconds = getAsleepSeconds();
                awakeAtStartSeconds = SystemClock.uptimeMillis() / 1_000;
                baseLayout.removeAllViews();
                windowManager.removeViewImmediate(floatingView);

            } else if (intent.getBooleanExtra("restoreDefaultValues", false)) {
                // Restore defaults: besides the same reset as a restart, the first-run flag is set
                // so initFirstRun probes all sensor files again below.
                stopForeground(true);
                asleepAtStartSeconds = getAsleepSeconds();
                awakeAtStartSeconds = SystemClock.uptimeMillis() / 1_000;
                animateOnStart = false;
                restartNeeded = true;
                preferences.edit().putBoolean("fist_run", true).apply();
                // Reset dividers so they are detected again
                cpuTempDivider = 1;
                currentDivider = 1;
                gpuTempDivider = 1;
                baseLayout.removeAllViews();
                windowManager.removeViewImmediate(floatingView);
            }

        }
        // A populated baseLayout means the bubble is still in the window; removing it first
        // matters because adding a view that is already attached to the WindowManager throws.
        if (baseLayout.getChildCount() > 0) {
            baseLayout.removeAllViews();
            windowManager.removeViewImmediate(floatingView);
        }
        if (floatingView != null && baseLayout != null) {
            if (baseLayout.getChildCount() > 0) {
                baseLayout.removeAllViews();
                windowManager.removeViewImmediate(floatingView);
            }
        }

        // The preference key is spelled this way everywhere in this class, so it must not be
        // changed in one place only.
        firstRun = preferences.getBoolean("fist_run", true);

        if (firstRun) {
            initFirstRun();
        } else {
            restoreSettings();
        }

        // Interval used by updateRunnable from now on; the running loop picks it up on its next
        // repost.
        updateIntervalMs = preferences.getInt("update_frequency", 1_000);


        measureAgain = preferences.getBoolean("measure_again", true);


        // Zeroed widths make addRightAlignedView skip minimum widths, and applyMinWidths later
        // measures them in the new text style.
        if (measureAgain) {
            twoDigitsWidth = 0;
            threeDigitsWidth = 0;
            fourDigitsWidth = 0;
            heightDigits = 0;
            fiveDigitsWidth = 0;
        } else {
            twoDigitsWidth = preferences.getInt("two_digits", 0);
            threeDigitsWidth = preferences.getInt("three_digits", 0);
            fourDigitsWidth = preferences.getInt("four_digits", 0);
            fiveDigitsWidth = preferences.getInt("five_digits", 0);
            heightDigits = preferences.getInt("height_digits", 0);
        }


        // Read here for the touch handling classes; this class only stores it.
        vibrate = preferences.getBoolean("vibrate", false);


        // Time, battery current and network are shown by default; battery temperature is off by
        // default.
        showTime = preferences.getBoolean("time", true);
        showBatteryCurrent = preferences.getBoolean("battery_current", true);
        showBatteryTemp = preferences.getBoolean("battery_temperature", false);
        showCpu = preferences.getBoolean("cpu", true);
        showNetwork = preferences.getBoolean("network", true);
        // Status bar mode and bottom-screen mode both force the status bar window type below;
        // transparent_statusbarbackground only matters in those modes.
        statusBarMode = preferences.getBoolean("statusbar", false);
        transparentStatusBar = preferences.getBoolean("transparent_statusbarbackground", false);
        bottomScreen = preferences.getBoolean("bottom_screen", false);
        verticalLayout = false;
        showCpuOnly = false;
        showGpuOnly = false;
        showGpu = false;
        // vertical stacks labelled rows; cpu builds the horizontal CPU rows; gpu builds a single
        // GPU row. Any other value leaves all three false, and the bubble then shows the GPU,
        // time, battery and network sections in horizontal form with no CPU rows.
        switch (preferences.getString("listPref", "vertical")) {
            case "vertical":
                verticalLayout = true;
                break;
            case "cpu":
                showCpuOnly = true;
                break;
            case "gpu":
                showGpuOnly = true;
                break;
        }
        // Only the vertical and CPU modes build the CPU rows, so the other modes neither measure
        // nor refresh them.
        if (!verticalLayout && !showCpuOnly) {
            showCpu = false;
            showCpuTemp = false;
        }
        // showGpu needs both a detected GPU clock file and the user's gpu option; it was reset to
        // false above, so this is its only way to become true.
        boolean showGpuView = preferences.getBoolean("gpu", true);
        if (hasGpu && showGpuView) {
            showGpu = true;
        }
        // In status bar and bottom modes the window is exactly status-bar high, uses a system
        // error window type and is laid out in screen coordinates; otherwise it wraps its content
        // and may extend past the screen edges.
        if (statusBarMode || bottomScreen) {
            bubbleSize = statusBarHeight;
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            windowFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            overStatusBar = true;
        } else {
            bubbleSize = WindowManager.LayoutParams.WRAP_CONTENT;
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            windowFlags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            overStatusBar = false;
        }

        floatLayoutParams.flags = windowFlags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        floatLayoutParams.height = bubbleSize;
        floatLayoutParams.type = windowType;

        // x is restored for every mode; y is restored only for the floating mode, because the
        // status bar and bottom modes pin it below.
        floatLayoutParams.x = preferences.getInt("x_coor", 0);

        if (!overStatusBar) {
            floatLayoutParams.y = preferences.getInt("y_coor", 0);
            baseLayout.setMinimumHeight(70);

            if (verticalLayout) {
                // Opacity is 255 minus the transparency preference, so a setting of 55 gives alpha
                // 200.
                Drawable float_background = getResources().getDrawable(R.drawable.floating_view_background_vertical);
                float_background.setAlpha(255 - preferences.getInt("transparent", 0));
                baseLayout.setBackground(float_background);
            } else {

                Drawable float_background = getResources().getDrawable(R.drawable.floating_view_background_horizontal);
                float_background.setAlpha(255 - preferences.getInt("transparent", 0));
                baseLayout.setBackground(float_background);
            }
        } else {

            baseLayout.setBackground(getResources().getDrawable(R.drawable.over_statusbar_background));

            // The cast relies on the status bar background being a GradientDrawable; a black fill
            // is set on it only when the transparent option is off.
            if (!transparentStatusBar) {
                overStatusBarColor = Color.BLACK;
                ((GradientDrawable) baseLayout.getBackground()).setColor(overStatusBarColor);
            } else {
                overStatusBarColor = Color.TRANSPARENT;
            }
            if (bottomScreen) {
                // Pins the bar to the bottom edge, for example at y = 1920 - 63 = 1857 on a 1920
                // px screen with a 63 px status bar.
                floatLayoutParams.y = getScreenHeight() - statusBarHeight;
            } else {
                floatLayoutParams.y = 0;
            }
        }

        floatLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // Icons are square at the height of one digit; this is 0 when measuring again and is then
        // fixed in applyMinWidths.
        if (showTime || showNetwork) {
            iconLayoutParams.width = heightDigits;
            iconLayoutParams.height = heightDigits;
            if (showTime) {
                awakeIconLayoutParams.width = heightDigits;
                awakeIconLayoutParams.height = heightDigits;
            }
        }
        // The bubble joins the window before buildViews runs, so the rows are added to a view that
        // is already attached.
        windowManager.addView(floatingView, floatLayoutParams);
        // Over the status bar the text is always white; otherwise the white_text_color option
        // chooses between white and the theme text colour, both for the style and for icon
        // tinting.
        boolean smallText = preferences.getBoolean("text_size", true);

        if (!smallText) {
            if (!overStatusBar) {
                textStyle = preferences.getBoolean("white_text_color", false) ? R.style.text_style_normal_white : R.style.text_style_normal;
                textColor = preferences.getBoolean("white_text_color", false) ? Color.WHITE :
                        getResources().getColor(R.color.text_color);
            } else {
                textStyle = R.style.text_style_normal_white;
                textColor = Color.WHITE;
            }

        } else {
            if (overStatusBar) {
                textStyle = R.style.text_style_small_white;
                textColor = Color.WHITE;
            } else {
                textStyle = (preferences.getBoolean("white_text_color", false)) ? R.style.text_style_small_white : R.style.text_style_small;
                textColor = preferences.getBoolean("white_text_color", false) ? Color.WHITE :
                        getResources().getColor(R.color.text_color);
            }
        }

        // Right-to-left layouts get mirrored network icons.
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            mNetworkIconNoUpNoDown = getResources().getDrawable(R.drawable.ic_network_rtl_noup_nodown);
            mNetworkIconUp = getResources().getDrawable(R.drawable.ic_network_rtl_up);
            mNetworkIconDown = getResources().getDrawable(R.drawable.ic_network_rtl_down);
            mNetworkIconUpDown = getResources().getDrawable(R.drawable.ic_network_rtl_up_down);


        } else {
            mNetworkIconNoUpNoDown = getResources().getDrawable(R.drawable.ic_network_no_up_no_down);
            mNetworkIconUp = getResources().getDrawable(R.drawable.ic_network_up);
            mNetworkIconDown = getResources().getDrawable(R.drawable.ic_network_down);
            mNetworkIconUpDown = getResources().getDrawable(R.drawable.ic_network_updown);
        }

        // applyMinWidths runs only when measuring, because otherwise addRightAlignedView has
        // already applied the saved widths while building.
        buildViews();
        if (measureAgain) {
            applyMinWidths();
        }

        // Clamps the restored position against the newly built size before the bubble is animated
        // in.
        repositionFloatingView();
        if (!animateOnStart) {
            animateFloatingViewIn();
        }


        // Refresh view
        if (restartNeeded) {
            // Any pending tick is removed before reposting, so a restart never leaves two chains
            // of updateRunnable running.
            handler.removeMessages(0);
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 0);

            restartNeeded = false;
        }
        return super.onStartCommand(intent, 2, startId);
    }

    /**
     * Measures and sets minimum widths on the value views after buildViews has created them. The
     * first measureTextWidth call fills and saves every cached width, so later branches usually
     * take the cached path. For example, a 18 px digit gives 36, 54, 72 and 90 px for two to five
     * digits.
     */
    private void applyMinWidths() {
        if (showCpu) {
            try {
                if (mCpuCoreTextViews[0] != null) {
                    // Core frequencies are shown in MHz, so four digits (up to 9999) fit every
                    // core cell.
                    int widthCpu = measureTextWidth(4);
                    for (int i = 0; i < cpuCount; i++) {
                        mCpuCoreTextViews[i].setMinWidth(widthCpu);
                    }

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (showGpu) {
            try {
                if (threeDigitsWidth == 0) {
                    mGpuProperty.setMinWidth(measureTextWidth(3));
                } else {
                    mGpuProperty.setMinWidth(threeDigitsWidth);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (showNetwork) {
            try {
                // Both branches give the network values a four-digit width; only the source of the
                // number differs.
                if (fiveDigitsWidth == 0) {
                    int widthNetwork = measureTextWidth(4);
                    downloadValue.setMinWidth(widthNetwork);
                    uploadValue.setMinWidth(widthNetwork);
                    if (!verticalLayout) {
                        iconLayoutParams.height = heightDigits;
                        iconLayoutParams.width = heightDigits;
                    }
                } else {
                    downloadValue.setMinWidth(fourDigitsWidth);
                    uploadValue.setMinWidth(fourDigitsWidth);
                    if (!verticalLayout) {
                        iconLayoutParams.height = heightDigits;
                        iconLayoutParams.width = heightDigits;
                    }
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // In vertical mode the time values get a three-digit width; in horizontal mode only the
        // icon sizes follow the digit height.
        if (showTime) {
            try {
                if (verticalLayout) {
                    if (threeDigitsWidth == 0) {
                        int timeDigitWidth = measureTextWidth(3);
                        asleepValue.setMinWidth(timeDigitWidth);
                        awakeValue.setMinWidth(timeDigitWidth);
                    } else {
                        asleepValue.setMinWidth(threeDigitsWidth);
                        awakeValue.setMinWidth(threeDigitsWidth);
                    }
                } else {
                    // measureTextWidth(0) returns the height of one digit, which becomes the side
                    // of both square time icons.
                    if (heightDigits == 0) {
                        int heightDigit = measureTextWidth(0);
                        if (!verticalLayout) {
                            iconLayoutParams.height = heightDigit;
                            iconLayoutParams.width = heightDigit;
                            awakeIconLayoutParams.height = heightDigit;
                            awakeIconLayoutParams.width = heightDigit;
                        }
                    } else {
                        iconLayoutParams.height = heightDigits;
                        iconLayoutParams.width = heightDigits;
                        awakeIconLayoutParams.height = heightDigits;
                        awakeIconLayoutParams.width = heightDigits;
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // With an odd core count above four in the horizontal floating layout, the temperature
        // sits in the second CPU row and gets four digits to line up with the core values; in
        // every other case it gets two or three digits, depending on the unit.
        if (showCpuTemp) {
            if (fourDigitsWidth == 0) {
                int tempTextWidth = measureTextWidth(4);
                if (cpuCount > 4 && cpuCount % 2 != 0 && !verticalLayout && !bottomScreen && !statusBarMode) {
                    cpuTempValue.setMinWidth(tempTextWidth);
                } else {
                    cpuTempValue.setMinWidth(getTextWidth());
                }
            } else {
                if (cpuCount > 4 && cpuCount % 2 != 0 && !verticalLayout && !bottomScreen && !statusBarMode) {
                    cpuTempValue.setMinWidth(fourDigitsWidth);
                } else {
                    cpuTempValue.setMinWidth(getTextWidth());
                }
            }
        }

        // When no width is cached, measureTextWidth(0) is called, which measures and saves all
        // widths and returns the digit height.
        if (showGpuTemp) {
            int tempTextWidth = getTextWidth();
            if (tempTextWidth == 0) {
                gpuTempValue.setMinWidth(measureTextWidth(tempTextWidth));
            } else {
                gpuTempValue.setMinWidth(tempTextWidth);
            }
        }
        // Battery current can show a sign and several digits, so it gets the five-digit width.
        if (showBatteryCurrent) {
            try {
                if (fiveDigitsWidth == 0) {
                    currentValue.setMinWidth(measureTextWidth(5));
                } else {
                    currentValue.setMinWidth(fiveDigitsWidth);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Clearing measure_again makes later starts use the saved widths; the first-run flag is
        // cleared here too, so sensor probing does not repeat on the next start.
        preferences.edit().putBoolean("measure_again", false).apply();
        if (firstRun) {
            preferences.edit().putBoolean("fist_run", false).apply();
        }
    }

    /**
     * Static and driven by the static floatingView. Over the status bar the background colour
     * fades from white to overStatusBarColor; otherwise the bubble grows from nothing to 105 % in
     * 150 ms and then settles back to full size.
     */
    private static void animateFloatingViewIn() {
        if (overStatusBar) {
            final GradientDrawable background = (GradientDrawable) floatingView.getBackground();
            floatingView.setScaleX(1.0F);
            floatingView.setScaleY(1.0F);
            final ValueAnimator animator = new ValueAnimator();
            // ArgbEvaluator blends each colour channel, so the fade passes through grey tones
            // rather than jumping between values.
            animator.setIntValues(Color.WHITE, overStatusBarColor);
            animator.setEvaluator(new ArgbEvaluator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    background.setColor((Integer) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Listeners are dropped once the fade ends, so the finished animator keeps no
                    // reference to the background.
                    animator.removeAllListeners();
                    animator.removeAllUpdateListeners();
                }
            });
            animator.start();
        } else {
            floatingView.setScaleX(0.0F);
            floatingView.setScaleY(0.0F);
            // The settle step replaces the listener with null, so the end callback does not start
            // another settle step.
            floatingView.animate().setDuration(150L).scaleX(1.05F).scaleY(1.05F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    floatingView.animate().scaleX(1.0F).scaleY(1.0F).setInterpolator(new DecelerateInterpolator())
                            .setListener(null);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
        }
    }

    /**
     * Returns an empty layout: the existing one with its children removed, or a new one when none
     * exists yet.
     */
    private LinearLayout clearLayout(LinearLayout linearLayout) {
        if (linearLayout == null) {
            linearLayout = new LinearLayout(this);
        } else {
            linearLayout.removeAllViews();
        }
        return linearLayout;
    }

    /**
     * Accepts the file when its first line is all digits, then grows gpuTempDivider by tens until
     * the value fits Celsius range: 45000 goes through 4500 and 450 to 45 with divider 1000. The
     * path, divider, trip point and sensor name are saved for restoreSettings.
     */
    private File setupGpuTempFile(String gpuThermalPath) {
        File gpuTempFile = null;
        File file = new File(gpuThermalPath);
        String testTempValue = readFirstLine(file);

        if (testTempValue != null && TextUtils.isDigitsOnly(testTempValue)) {
            gpuTempFile = file;
            int temp = Integer.parseInt(testTempValue);
            // The loop starts from the current divider, which is why restore-defaults sets the
            // dividers back to 1 before probing again.
            while (temp / gpuTempDivider > 100) {
                gpuTempDivider *= 10;
            }

            hasGpuTemp = true;
            showGpuTemp = true;
            SharedPreferences.Editor pref = preferences.edit();
            pref.putInt("gpu_temp_divider", gpuTempDivider).apply();
            pref.putString("gpu_temp_file_path", gpuThermalPath).apply();
            pref.putBoolean("has_gpu_temp", true).apply();
            gpuTripPoint = readTripPoint(gpuTripPointPath);
            pref.putInt("gpu_trip_point", gpuTripPoint).apply();

            // The sensor name is saved only when a type or name file next to the sensor could be
            // read.
            String sensorTypes = readSensorName(file);
            if (sensorTypes != null) {
                pref.putString("gpu_temp_sensor_name", sensorTypes).apply();
            }

        } else {
            hasGpuTemp = false;
            showGpuTemp = false;
        }
        return gpuTempFile;
    }

    /**
     * Below an hour the hour field is left out and below a minute only seconds remain: 125 s shows
     * "2:05", 7 s shows "7" and 3605 s shows "1:00:05".
     */
    private static String formatUptime(long uptimeSeconds) {

        long seconds_ = uptimeSeconds;
        // Example: 3725 s gives 1 h, 2 min and 5 s, shown as "1:02:05".
        long hours = seconds_ / 3_600; // 3600 s is 60 min * 60 s
        seconds_ -= hours * 60 * 60;
        long minutes = seconds_ / 60; // 60 s
        // The total modulo 60 equals the seconds left after whole hours and minutes are removed.
        seconds_ = uptimeSeconds % 60;


        String uptime = "";
        // Minutes and seconds are zero-padded only when a larger field comes before them.
        if (hours > 0) {
            uptime += hours + ":";
            if (minutes < 10) {
                uptime += "0";
            }
        }
        if (minutes > 0 || hours > 0) {
            uptime += minutes + ":";
            if (seconds_ < 10) {
                uptime += "0";
            }
        }

        uptime += seconds_;

        return uptime;
    }

    /**
     * Returns the first line, or null when the file cannot be read, is empty or fails while
     * reading. Sensor probing treats null as no usable file.
     */
    private String readFirstLine(File file) {
        BufferedReader reader;
        try {

            // canRead is checked before opening, so a missing or protected file gives null without
            // going through the exception path.
            if (file.canRead()) {
                reader = new BufferedReader(new FileReader(file));
                try {
                    return reader.readLine();
                } catch (IOException e) {
                    Log.i(TAG, "testReader()" + getResources().getString(R.string.log_error_read) + file.getCanonicalPath());
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "testReader()" + getResources().getString(R.string.log_error_read) + file);

        }
        return null;

    }

    /**
     * Grows currentDivider by tens until the current lies within ±8000 after division; for example
     * -450000 becomes -4500 with divider 100. Zero leaves the divider as it is, and the result is
     * saved for later starts.
     */
    private void updateDivider(int batCurr) {

        // Positive and negative samples are scaled by the same rule, only the comparison side
        // differs.
        if (batCurr > 0) {
            while ((batCurr / currentDivider) > 8_000) {
                currentDivider *= 10;
            }

        } else {
            // Device reports discharge as negative values
            while ((batCurr / currentDivider) < -8_000) {
                currentDivider *= 10;
            }

        }
        // restoreSettings reads this key back, so the divider survives across starts without
        // probing again.
        preferences.edit().putInt(("current_divider"), currentDivider).apply();

    }

    /**
     * Adds a new label TextView in the current text style, centred vertically, using the shared
     * text layout params.
     */
    private void addLabel(LinearLayout linearLayout, int label) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextAppearance(this, textStyle);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.addView(tv, textLayoutParams);
    }

    /**
     * Same styling as addLabel, but for a TextView the caller keeps a reference to.
     */
    private void addStyledView(LinearLayout linearLayout, TextView tv, int label) {
        tv.setText(label);
        tv.setTextAppearance(this, textStyle);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.addView(tv, textLayoutParams);
    }

    /**
     * Animates the bubble window's y position from fromY to toY over duration ms, with each
     * animated value handed to a ViewYUpdateListener for this service and view.
     */
    void animateViewY(final View view, int fromY, int toY, int duration) {
        final ValueAnimator animator = ValueAnimator.ofInt(fromY, toY);
        animator.addUpdateListener(new ViewYUpdateListener(this, view));
        animator.setDuration(duration);
        animator.start();
        // 100 ms after the animation should end, the drag's black background is cleared.
        new Handler().postDelayed(new ClearDragBackground(this, animator), duration + 100);
    }

    /**
     * A null y re-applies the current layout params without moving; the view must already be in
     * the window for updateViewLayout to succeed.
     */
    void updateViewY(View view, Integer y) {
        if (view != null) {
            if (y != null) {
                floatLayoutParams.y = y;
            }
            windowManager.updateViewLayout(view, floatLayoutParams);
        }
    }

    /**
     * Shows battery current divided by currentDivider, from BatteryManager when available,
     * otherwise from the sysfs current_now file.
     */
    @SuppressLint("NewApi")
    private void updateBatteryCurrent(boolean useBatteryManager) {
        if (useBatteryManager) {

            int current = (mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / currentDivider);
            currentValue.setText(String.valueOf(current));
        } else {
            // A read or parse failure leaves the previous text on screen; the reader is closed
            // either way.
            try {
                BufferedReader batteryCurrentReader = new BufferedReader(new FileReader(new File("/sys/class/power_supply/battery/current_now")));
                try {
                    currentValue.setText(String.valueOf(Integer.parseInt(batteryCurrentReader.readLine()) / currentDivider));
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                } finally {
                    batteryCurrentReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first candidate whose first line is all digits and parses as an int, with
     * cpuTempDivider scaled so the value is at most 100: 47000 gives divider 1000 and 47. The
     * path, divider, flags, trip point and sensor name are saved.
     */
    private File findCpuTempFile() {

        File file;
        for (String cpuTempFilePath : cpuTempPaths) {
            file = new File(cpuTempFilePath);
            String testReader = readFirstLine(file);
            if (testReader != null && TextUtils.isDigitsOnly(testReader)) {
                try {
                    int temp = Integer.parseInt(testReader);
                    while (temp / cpuTempDivider > 100) {
                        cpuTempDivider *= 10;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
                hasCpuTemp = true;
                showCpuTemp = true;
                SharedPreferences.Editor pref = preferences.edit();
                pref.putString("cpu_temp_file_path", cpuTempFilePath).apply();

                pref.putInt("cpu_temp_divider", cpuTempDivider).apply();
                pref.putBoolean("cputemp", true).apply();
                pref.putBoolean("has_default_cpu_temp_file", true).apply();
                // The trip point comes from a fixed thermal zone file, whichever temperature file
                // was chosen.
                cpuTripPoint = readTripPoint(cpuTripPointPath);
                pref.putInt("cpu_trip_point", cpuTripPoint).apply();

                String sensorTypes = readSensorName(file);
                if (sensorTypes != null) {
                    pref.putString("cpu_temp_sensor_name", sensorTypes).apply();
                }
                return file;
            }
        }
        // With no usable candidate both flags are cleared and cpuTempFile becomes null, so
        // updateViews skips the CPU temperature.
        hasCpuTemp = false;
        showCpuTemp = false;
        return null;
    }

    /**
     * Returns the trip point in whole degrees Celsius, 85 by default.
     */
    private static Integer readTripPoint(final String tripPoint) {
        // The trip point is scaled down by tens until it is at most 130: 95000 becomes 95. Results
        // below 60 are replaced by 85, so 45 or 0 gives 85.
        int result = 85;
        File file = new File(tripPoint);
        if (file.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                result = Integer.parseInt(reader.readLine());

                // If not Celsius
                while (result > 130) {
                    result /= 10;
                }
                if (result < 60) {
                    result = 85;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reads the sensor name from the type file in the sensor's folder, falling back to the name
     * file; null when neither can be read or the sensor file does not exist.
     */
    private static String readSensorName(File file) {
        String type = null;
        if (file.exists()) {
            // The name file is checked only when the type file cannot be read.
            File typeFile = new File(file.getParent() + "/type");
            if (typeFile.canRead()) {
                try {
                    BufferedReader sensorReader = new BufferedReader(new FileReader(typeFile));
                    try {
                        type = sensorReader.readLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        sensorReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {

                File nameFile = new File(file.getParent() + "/name");
                if (nameFile.canRead()) {
                    try {
                        BufferedReader sensorReader = new BufferedReader(new FileReader(nameFile));
                        try {
                            type = sensorReader.readLine();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            sensorReader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return type;
    }

    /**
     * A view can have only one parent, so a reused core view is taken out of its old row before
     * buildViews adds it to a new one; the first build creates it.
     */
    private void prepareCpuView(int i) {
        if (mCpuCoreTextViews[i] == null) {
            mCpuCoreTextViews[i] = new TextView(this);
        } else {
            // Parents are cast to LinearLayout, which holds because buildViews adds these views
            // only to LinearLayout rows.
            ViewParent parent = mCpuCoreTextViews[i].getParent();
            if (parent != null) {
                ((LinearLayout) parent).removeView(mCpuCoreTextViews[i]);
            }
        }
    }

    /**
     * Removing the drawable's callback stops the background from holding a reference to the view
     * it was drawn for.
     */
    static void clearBackgroundCallback(View v) {
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
    }

    /**
     * Value cells are right-aligned so digits stay in columns as values change width. The minimum
     * width is applied only when cached widths are valid; when measuring again, applyMinWidths
     * sets it after building.
     */
    private void addRightAlignedView(LinearLayout linearLayout, TextView tv, int width) {
        tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tv.setTextAppearance(this, textStyle);
        if (!measureAgain) {
            tv.setMinWidth(width);
        }
        linearLayout.addView(tv, textLayoutParams);
    }

    /**
     * Measures one "0" in the current text style, derives and saves every cached width and the
     * digit height, then returns the size asked for: 0 gives the height, 2 to 5 give that many
     * digits, and any other count gives 0.
     */
    private int measureTextWidth(int amountNumbers) {
        TextView dummyText = new TextView(this);
        dummyText.setTextAppearance(this, textStyle);
        dummyText.setText("0");
        dummyText.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int digitWidth = dummyText.getMeasuredWidth();
        // Widths are simple multiples of one digit, which works because the measured glyph is a
        // single digit.
        twoDigitsWidth = digitWidth * 2;
        threeDigitsWidth = digitWidth * 3;
        fourDigitsWidth = digitWidth * 4;
        fiveDigitsWidth = digitWidth * 5;
        heightDigits = dummyText.getMeasuredHeight();
        SharedPreferences.Editor pref = preferences.edit();
        pref.putInt("two_digits", twoDigitsWidth).apply();
        pref.putInt("three_digits", threeDigitsWidth).apply();
        pref.putInt("four_digits", fourDigitsWidth).apply();
        pref.putInt("five_digits", fiveDigitsWidth).apply();
        pref.putInt("height_digits", heightDigits).apply();
        int width = 0;

        switch (amountNumbers) {
            case 0:
                width = heightDigits;
                break;
            case 2:
                width = twoDigitsWidth;
                break;
            case 3:
                width = threeDigitsWidth;
                break;
            case 4:
                width = fourDigitsWidth;
                break;
            case 5:
                width = fiveDigitsWidth;
                break;
        }
        return width;
    }

    /**
     * Reads one line, divides it by cpuTempDivider and updates cpuOverTrip in Celsius before any
     * Fahrenheit conversion: 47 °C becomes 1.8 * 47 + 32 = 116.6, shown as 117.
     */
    private String readCpuTemp(File file) {

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            int value = 0;

            try {
                value = Integer.parseInt(reader.readLine());
                value /= cpuTempDivider;

                // With the trip point disabled the flag keeps its last value; updateViews also
                // checks trippointEnabled, so the warning colour is not shown.
                if (trippointEnabled) {
                    cpuOverTrip = value >= cpuTripPoint;
                }
                if (useFahrenheit) {
                    value = Math.round((1.8f * value) + 32);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // An unparsable line shows the error string instead of a number.
                return getResources().getString(R.string.error_value);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                reader.close();
            }

            return Integer.toString(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // "0" is shown when the file cannot be opened.
        return String.valueOf(0);
    }

    /**
     * Returns the GPU clock divided by gpuDivider, or " ? " when the file cannot be read.
     */
    private String readGpuFrequency(String path) {
        String frequency = " ? ";
        File gpuClockFile = new File(path);
        if (gpuClockFile.canRead()) {
            BufferedReader gpuReader = null;
            try {
                gpuReader = new BufferedReader(new FileReader(gpuClockFile));
                try {
                    // Readings larger than 1000 after division push the divider up by tens and
                    // save it; for example 450000000 ends with divider 1000000 and shows 450. The
                    // divider only grows.
                    int gpuFreqValue = Integer.parseInt(gpuReader.readLine());
                    // If freq is in Hz, get MHz
                    if (gpuFreqValue / gpuDivider > 1_000) {
                        gpuDivider *= 10;
                        while (gpuFreqValue / gpuDivider > 1_000) {
                            gpuDivider *= 10;
                        }
                        preferences.edit().putInt("gpuDevider", gpuDivider).apply();
                    }
                    frequency = String.valueOf((gpuFreqValue / gpuDivider));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    gpuReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return frequency;
    }

    /**
     * Sets gpuFile to the first candidate whose first line is all digits and scales gpuDivider so
     * that value is at most 1000. Returns false, leaving gpuFile unchanged, when none matches.
     */
    private boolean detectGpuFrequencyFile() {
        boolean file_found = false;
        for (String gpuClockPath : gpuClockPaths) {
            File gpuClockFile = new File(gpuClockPath);
            String testReader = readFirstLine(gpuClockFile);
            // The digits test rejects lines with spaces or signs, so files that report several
            // fields are not taken as clock files.
            if (testReader != null && TextUtils.isDigitsOnly(testReader)) {
                gpuFile = gpuClockPath;
                int temp = Integer.parseInt(testReader);
                while (temp / gpuDivider > 1_000) {
                    gpuDivider *= 10;
                }
                preferences.edit().putInt("gpuDevider", gpuDivider).apply();
                file_found = true;
                break;
            }
        }
        return file_found;
    }

    /**
     * Accepts the first candidate that yields any line, without checking its format; readGpuLoad
     * copes with one to three fields. The path and has_gpu_load flag are saved on success.
     */
    private File detectGpuLoadFile() {
        String testReader;
        File file;
        for (String gpuPath : GPU_LOAD_PATHS) {
            file = new File(gpuPath);
            testReader = readFirstLine(file);
            if (testReader != null) {
                showGpuLoad = true;
                SharedPreferences.Editor pref = preferences.edit();
                pref.putBoolean("has_gpu_load", true).apply();
                pref.putString("gpu_load_file_path", gpuPath).apply();

                return file;
            }
        }
        // With no load file, the gpu_load preference is switched off, so restoreSettings leaves
        // GPU load hidden on later starts.
        showGpuLoad = false;
        preferences.edit().putBoolean("gpu_load", false).apply();
        return null;
    }

    /**
     * Returns 0 for text that is not a float, so a bad field in a load line counts as zero.
     */
    private static Float parseFloatOrZero(String arg) {
        float result;
        try {
            result = Float.parseFloat(arg);
        } catch (NumberFormatException nfe) {
            result = 0f;
        }
        return result;
    }

    /**
     * Returns the core clock in MHz, since the frequency file holds kHz and the value is divided
     * by 1000: 1958400 shows 1958. A missing file, as for an offline core, shows "  -  ".
     */
    private String readCpuFrequency(File file) {
        String result = "  -  ";

        BufferedReader cpuReader = null;
        try {
            if (file.exists()) {
                cpuReader = new BufferedReader(new FileReader((file)));
                try {
                    // Integer division drops the fractional MHz.
                    int currentCpuFreqValue = Integer.parseInt(cpuReader.readLine()) / 1_000;
                    result = Integer.toString(currentCpuFreqValue);

                } catch (IOException e) {
                    Log.i(TAG, "getCpuFreq()" + getString(R.string.log_error_cpu_offline) + file.toString());
                } finally {
                    cpuReader.close();

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Like readCpuTemp but with gpuTempDivider and gpuTripPoint; unreadable or non-digit content
     * returns "?" and clears gpuOverTrip, so no warning colour is left behind.
     */
    private String readGpuTemperature(File file) {

        if (file.canRead()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                try {
                    String s = reader.readLine();
                    // The digits check stops negative or text values from being parsed.
                    if (s != null && TextUtils.isDigitsOnly(s)) {
                        try {
                            int value = Integer.parseInt(s);
                            value /= gpuTempDivider;

                            if (trippointEnabled) {
                                gpuOverTrip = value >= gpuTripPoint;
                            }
                            if (useFahrenheit) {
                                value = Math.round((1.8f * value) + 32);
                            }

                            return String.valueOf(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    reader.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached after any failure, since the only successful path returns earlier.
        gpuOverTrip = false;
        return "?";
    }

    /**
     * Measures the bubble and clamps the saved position so the whole bubble stays on screen,
     * updating both the layout params and the saved coordinates. Only out-of-range coordinates are
     * written; in-range ones keep the values onStartCommand set.
     */
    private void repositionFloatingView() {
        // Measuring first provides the width and height that bound maxX and maxY.
        floatingView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With no saved position the bubble stays at the top left corner.
        int x = preferences.getInt("x_coor", 0);
        int y = preferences.getInt("y_coor", 0);
        int screenHeight = getScreenHeight();
        int maxX = getScreenWidth() - floatingView.getMeasuredWidth();
        int maxY = screenHeight - floatingView.getMeasuredHeight();
        // Bottom mode pins y to one status-bar height above the bottom edge and only clamps x on
        // the right; status bar mode clamps only x on the right.
        if (bottomScreen) {
            floatLayoutParams.y = screenHeight - statusBarHeight;
            preferences.edit().putInt("y_coor", screenHeight - statusBarHeight).apply();
            if (x > maxX) {
                floatLayoutParams.x = maxX;
                preferences.edit().putInt("x_coor", maxX).apply();
            }
        } else if (!statusBarMode) {
            // Floating mode clamps both axes. Too low a bubble moves to maxY minus the status bar
            // height: with a 1920 px screen, a 150 px bubble and a 63 px status bar, y becomes
            // 1770 - 63 = 1707.
            if (y > maxY) {
                floatLayoutParams.y = maxY - statusBarHeight;
                preferences.edit().putInt("y_coor", maxY - statusBarHeight).apply();
            } else if (y < 0) {
                floatLayoutParams.y = 0;
                preferences.edit().putInt("y_coor", 0).apply();
            }
            if (x > maxX) {
                floatLayoutParams.x = maxX;
                preferences.edit().putInt("x_coor", maxX).apply();
            } else if (x < 0) {
                floatLayoutParams.x = 0;
                preferences.edit().putInt("x_coor", 0).apply();
            }
        } else if (x > maxX) {
            floatLayoutParams.x = maxX;
            preferences.edit().putInt("x_coor", maxX).apply();
        }
        windowManager.updateViewLayout(floatingView, floatLayoutParams);
    }

    /**
     * Turns the load file's line into a percentage. Three fields use the second and third as busy
     * and total, two fields use the first and second: "30 120" gives 25. A single field is shown
     * as it is, and a zero total, a null line or other field counts give "0".
     */
    private String readGpuLoad(File file) {
        String result = readFirstLine(file);
        String[] args = result != null ? result.split(" ") : new String[0];
        int len = args.length;
        if (len == 3) {
            float busy = parseFloatOrZero(args[1]);
            float total = parseFloatOrZero(args[2]);
            return String.valueOf(total != 0.0F ? Math.round(busy / total * 100f) : 0);
        } else if (len == 2) {
            float busy = parseFloatOrZero(args[0]);
            float total = parseFloatOrZero(args[1]);
            return String.valueOf(total != 0.0F ? Math.round(busy / total * 100f) : 0);
        } else if (len == 1)
            return result;
        else
            return "0";
    }

    /**
     * Deferred through the bubble's message queue so showHelp runs after the current start-up
     * work; skipHelp can still cancel it up to the moment it runs.
     */
    private void postShowHelp() {
        floatingView.post(new Runnable() {
            @Override
            public void run() {
                if (!skipHelp) {
                    showHelp();
                }
            }
        });
    }

    /**
     * First-run probing: every core gets its standard scaling_cur_freq path, then the CPU
     * temperature, GPU clock, GPU temperature and GPU load files are searched, the battery current
     * divider is set, and help is scheduled. The results are saved for restoreSettings.
     */
    private void initFirstRun() {
        SharedPreferences.Editor pref = preferences.edit();
        useFahrenheit = preferences.getBoolean("fahrenheit", false);
        cpuCount = CPU_COUNT;
        // The per-core paths are saved as cpu0, cpu1 and so on, the keys restoreSettings reads
        // back.
        for (int i = 0; i < CPU_COUNT; i++) {
            preferences.edit().putString("cpu" + i, "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq").apply();
            cpuFiles[i] = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
        }
        // GPU temperature and load are probed only when a GPU clock file exists; otherwise their
        // fields keep their previous values.
        cpuTempFile = findCpuTempFile();
        hasGpu = detectGpuFrequencyFile();
        if (hasGpu) {
            pref.putBoolean("has_gpu", hasGpu).apply();
            pref.putString("gpu_file", gpuFile).apply();
            gpuTempFile = setupGpuTempFile(gpuThermalPath);
            gpuLoadFile = detectGpuLoadFile();
        }
        // On API 21 and newer mBatteryManager was set in onCreate, so it can be used to scale the
        // divider here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateDivider(mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        } else {
            try {
                BufferedReader batteryCurrentReader = new BufferedReader(new FileReader(new File("/sys/class/power_supply/battery/current_now")));
                try {
                    updateDivider(Integer.parseInt(batteryCurrentReader.readLine()));
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                } finally {
                    batteryCurrentReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Help is shown on the first run no matter how animateOnStart is set.
        postShowHelp();
    }

    /**
     * Rebuilds the sensor state from preferences without touching sysfs: core file paths,
     * temperature files, dividers and trip points, GPU clock and load files, and the current
     * divider.
     */
    private void restoreSettings() {
        boolean gpuLoadEnabled = false;
        // The core count comes from the no_cpu_to_monitor preference, and onDestroy can reset it
        // to CPU_COUNT.
        cpuCount = preferences.getInt("no_cpu_to_monitor", CPU_COUNT);
        for (int i = 0; i < cpuCount; i++) {
            try {
                // new File(null) throws NullPointerException, so a core with no saved path is
                // skipped and its slot keeps its earlier value.
                cpuFiles[i] = new File(preferences.getString("cpu" + i, null));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        trippointEnabled = preferences.getBoolean("trippoint_enabled", true);
        useFahrenheit = preferences.getBoolean("fahrenheit", false);
        // Either key marks a known CPU temperature file; show_cpu_temp then decides whether it is
        // displayed.
        hasCpuTemp = preferences.getBoolean("cputemp", false) || preferences.getBoolean("has_default_cpu_temp_file", false);
        if (hasCpuTemp) {
            showCpuTemp = preferences.getBoolean("show_cpu_temp", true);
            String path = preferences.getString("cpu_temp_file_path", null);
            if (path != null) {
                cpuTempFile = new File(path);
            }
            cpuTempDivider = preferences.getInt("cpu_temp_divider", 1);
            cpuTripPoint = preferences.getInt("cpu_trip_point", 85);
            if (useFahrenheit) {
                cpuTripPoint = Math.round((cpuTripPoint - 32) / 1.8F);
            }
        }
        // GPU temperature is displayed only when it was detected and the gputemp preference is on.
        hasGpuTemp = preferences.getBoolean("has_gpu_temp", false);
        if (hasGpuTemp) {
            String path = preferences.getString("gpu_temp_file_path", null);
            if (path != null) {
                gpuTempFile = new File(path);
            }
            showGpuTemp = preferences.getBoolean("gputemp", false);
            gpuTempDivider = preferences.getInt("gpu_temp_divider", 1);
            gpuTripPoint = preferences.getInt("gpu_trip_point", 85);
            if (useFahrenheit) {
                gpuTripPoint = Math.round((gpuTripPoint - 32) / 1.8F);
            }
        }
        hasGpu = preferences.getBoolean("has_gpu", false);
        gpuFile = preferences.getString("gpu_file", null);
        gpuDivider = preferences.getInt("gpuDevider", 1);
        // GPU load is shown only if the user has not turned it off and a load file was found
        // earlier.
        if (preferences.getBoolean("gpu_load", true) && preferences.getBoolean("has_gpu_load", false)) {
            gpuLoadEnabled = true;
        }
        showGpuLoad = gpuLoadEnabled;
        if (gpuLoadEnabled) {
            gpuLoadFile = new File(preferences.getString("gpu_load_file_path", null));
        }
        currentDivider = preferences.getInt("current_divider", 1);
        // Help is scheduled on a restored start only when animateOnStart is set.
        if (animateOnStart) {
            postShowHelp();
        }
    }

    /**
     * Puts the service in the foreground with an ongoing notification whose tap opens MainActivity
     * with the restart_service action.
     */
    private void startForegroundNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("restart_service");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_status_bar)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.foreground_notification_text))
                .setOngoing(true).setContentIntent(pendingIntent).build();
        // The flags make the notification ongoing and not clearable by the user.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // stopForeground(true) in onStartCommand removes this notification when the preference is
        // turned off.
        startForeground(4536, notification);
    }

    /**
     * Fahrenheit readings can reach three digits, for example 104, while Celsius readings fit in
     * two.
     */
    private int getTextWidth() {
        return useFahrenheit ? threeDigitsWidth : twoDigitsWidth;
    }

    /**
     * Fills baseLayout in a fixed order: CPU section, GPU section, time, battery, network. The
     * chosen mode decides how each section is laid out. It expects baseLayout to be empty, which
     * onStartCommand ensures before calling it.
     */
    private void buildViews() {
        int firstRowCount = 0;
        // Vertical mode gives each core and the CPU temperature their own labelled row, numbering
        // the cores from 0.
        if (verticalLayout) {
            if (showCpu) {

                for (int i = 0; i < cpuCount; i++) {

                    LinearLayout linearLayout = new LinearLayout(this);
                    TextView tvLabel = new TextView(this);
                    tvLabel.setText(getString(R.string.floating_view_cpu) + i);
                    tvLabel.setTextAppearance(this, textStyle);
                    tvLabel.setGravity(Gravity.CENTER_VERTICAL);
                    linearLayout.addView(tvLabel, textLayoutParams);
                    // prepareCpuView runs before the view is added, because a reused view must
                    // leave its old row first.
                    prepareCpuView(i);

                    addRightAlignedView(linearLayout, mCpuCoreTextViews[i], fourDigitsWidth);

                    baseLayout.addView(linearLayout, rowLayoutParams);
                }
            }
            // The CPU temperature row keeps its label view so updateViews can colour the label
            // when the trip point is passed.
            if (showCpuTemp) {
                LinearLayout cpuTempll = new LinearLayout(this);
                if (cpuTempType == null) {
                    cpuTempType = new TextView(this);
                } else {
                    ViewParent parent = cpuTempType.getParent();
                    if (parent != null) {
                        ((LinearLayout) parent).removeView(cpuTempType);
                    }
                }
                addStyledView(cpuTempll, cpuTempType, R.string.floating_view_cpu_temperature);

                prepareCpuTempView();

                addRightAlignedView(cpuTempll, cpuTempValue, getTextWidth());

                baseLayout.addView(cpuTempll, rowLayoutParams);
            }
        } else {
            // Horizontal layout
            if (showCpuOnly) {
                // Horizontal CPU mode uses up to two rows; row2 is added to the bubble only for
                // seven or more cores outside the status bar and bottom modes.
                LinearLayout row1 = new LinearLayout(this);
                LinearLayout row2 = new LinearLayout(this);
                if (showCpu) {
                    // The bar modes leave out the text label to save height.
                    if (!statusBarMode) {
                        addLabel(row1, R.string.floating_view_cpu);
                    }
                    // With 7 or more CPUs the values are split over two rows
                    if (cpuCount < 7 || statusBarMode || bottomScreen) {
                        for (int i = 0; i < cpuCount; i++) {

                            prepareCpuView(i);
                            addRightAlignedView(row1, mCpuCoreTextViews[i], fourDigitsWidth);

                        }
                    } else if (cpuCount >= 7) {
                        // The first row takes the larger half: 9 cores put 5 in the first row (9 /
                        // 2 = 4, plus 1 for the odd count) and 4 in the second.
                        firstRowCount = cpuCount / 2;
                        if (cpuCount % 2 != 0) {
                            firstRowCount++;
                        }

                        for (int i = 0; i < firstRowCount; i++) {

                            prepareCpuView(i);
                            addRightAlignedView(row1, mCpuCoreTextViews[i], fourDigitsWidth);

                        }

                        addLabel(row2, R.string.floating_view_cpu);
                        // Placeholder keeps the second row aligned when the CPU count is odd
                        if (!showCpuTemp && cpuCount % 2 != 0) {
                            TextView dummyView = new TextView(this);
                            if (!measureAgain) {
                                dummyView.setWidth(threeDigitsWidth);
                            }
                            row2.addView(dummyView, textLayoutParams);
                        }

                        // The remaining cores follow the label and any placeholder in the second
                        // row.
                        for (int i = firstRowCount; i < cpuCount; i++) {

                            prepareCpuView(i);
                            addRightAlignedView(row2, mCpuCoreTextViews[i], fourDigitsWidth);
                        }
                    }
                }
                // For seven or more cores outside the bar modes, the temperature joins the second
                // row; otherwise it ends the first row with a two- or three-digit width.
                if (showCpuTemp) {
                    prepareCpuTempView();
                    cpuTempValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    cpuTempValue.setTextAppearance(this, textStyle);
                    // The four-digit width is applied only in the odd-count floating case, where
                    // the temperature takes the place of a core value in the second row.
                    if (cpuCount >= 7 && !overStatusBar) {
                        if (!measureAgain && cpuCount % 2 != 0 && !verticalLayout && !bottomScreen && !statusBarMode) {
                            cpuTempValue.setMinWidth(fourDigitsWidth);
                        }
                        row2.addView(cpuTempValue, textLayoutParams);
                    } else {
                        if (!measureAgain) {
                            cpuTempValue.setMinWidth(getTextWidth());
                        }
                        row1.addView(cpuTempValue, textLayoutParams);
                    }
                }
                baseLayout.addView(row1, rowLayoutParams);
                // Matches the split condition above, so row2 is attached only when it can hold
                // cores.
                if (cpuCount >= 7 && !statusBarMode && !bottomScreen) {
                    baseLayout.addView(row2, rowLayoutParams);
                }
            }
        }


        // GPU-only mode puts clock, load and temperature in one row, with the label left out in
        // status bar mode.
        if (showGpuOnly) {
            LinearLayout row1 = new LinearLayout(this);
            if (showGpu) {
                if (!statusBarMode) {
                    addLabel(row1, R.string.floating_view_gpu);
                }
                prepareGpuView();
                addRightAlignedView(row1, mGpuProperty, threeDigitsWidth);
            }
            // The load view is created on first use and detached from any old row before being
            // added again.
            if (showGpuLoad) {
                if (mGpuLoadTV == null) {
                    mGpuLoadTV = new TextView(this);
                } else {
                    ViewParent parent = mGpuLoadTV.getParent();
                    if (parent != null) {
                        ((LinearLayout) parent).removeView(mGpuLoadTV);
                    }
                }
                addRightAlignedView(row1, mGpuLoadTV, threeDigitsWidth);
            }
            if (showGpuTemp) {

                prepareGpuTempView();
                addRightAlignedView(row1, gpuTempValue, getTextWidth());
            }
            baseLayout.addView(row1, rowLayoutParams);
        } else {
            if (showGpu) {
                LinearLayout row1 = new LinearLayout(this);
                addLabel(row1, R.string.floating_view_gpu);
                prepareGpuView();
                addRightAlignedView(row1, mGpuProperty, threeDigitsWidth);
                baseLayout.addView(row1, rowLayoutParams);
            }
            if (showGpuLoad) {
                LinearLayout row1 = new LinearLayout(this);
                addLabel(row1, R.string.floating_view_gload);
                if (mGpuLoadTV == null) {
                    mGpuLoadTV = new TextView(this);
                } else {
                    ViewParent parent = mGpuLoadTV.getParent();
                    if (parent != null) {
                        ((LinearLayout) parent).removeView(mGpuLoadTV);
                    }
                }
                addRightAlignedView(row1, mGpuLoadTV, threeDigitsWidth);
                baseLayout.addView(row1, rowLayoutParams);
            }
            if (showGpuTemp) {
                LinearLayout gpuTempLL = new LinearLayout(this);
                // A new label view is created on every build; updateViews colours this label when
                // the GPU trip point is passed.
                gpuTempType = new TextView(this);
                addStyledView(gpuTempLL, gpuTempType, R.string.floating_view_gpu_temperature);

                prepareGpuTempView();

                addRightAlignedView(gpuTempLL, gpuTempValue, getTextWidth());

                baseLayout.addView(gpuTempLL, rowLayoutParams);
            }
        }

        // Both time values are reused and detached before the rows are rebuilt.
        if (showTime) {
            timeRowLayout = clearLayout(timeRowLayout);
            if (asleepValue == null) {
                asleepValue = new TextView(this);
            } else {
                ViewParent parent = asleepValue.getParent();
                if (parent != null) {
                    ((LinearLayout) parent).removeView(asleepValue);
                }
            }
            if (awakeValue == null) {
                awakeValue = new TextView(this);
            } else {
                ViewParent parent = awakeValue.getParent();
                if (parent != null) {
                    ((LinearLayout) parent).removeView(awakeValue);
                }
            }
            // Vertical mode shows an awake row and then an asleep row, each labelled.
            if (verticalLayout) {
                awakeLayout = clearLayout(awakeLayout);

                addLabel(awakeLayout, R.string.floating_view_awake);
                addRightAlignedView(awakeLayout, awakeValue, threeDigitsWidth);
                baseLayout.addView(awakeLayout, rowLayoutParams);

                addLabel(timeRowLayout, R.string.floating_view_asleep);
                addRightAlignedView(timeRowLayout, asleepValue, threeDigitsWidth);
                baseLayout.addView(timeRowLayout, rowLayoutParams);
            } else {

                // Horizontal mode puts everything in one row: awake value, awake icon, asleep
                // icon, asleep value, with the icons tinted to the text colour.
                addRightAlignedView(timeRowLayout, awakeValue, threeDigitsWidth);
                asleepValue.setTextAppearance(this, textStyle);
                asleepValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                if (!measureAgain) {
                    asleepValue.setMinWidth(threeDigitsWidth);
                }
                // Icons are created once and reused; they are added below without being detached
                // first.
                if (awakeIcon == null) {
                    awakeIcon = new ImageView(this);
                }
                awakeIcon.setImageResource(R.drawable.ic_awake);
                awakeIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                if (asleepIcon == null) {

                    asleepIcon = new ImageView(this);
                }
                asleepIcon.setImageResource(R.drawable.ic_asleep);
                asleepIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                // The awake icon has its own params without an end margin, while the asleep icon
                // shares the network icon params.
                timeRowLayout.addView(awakeIcon, awakeIconLayoutParams);

                timeRowLayout.addView(asleepIcon, iconLayoutParams);
                timeRowLayout.addView(asleepValue, textLayoutParams);
                baseLayout.addView(timeRowLayout, rowLayoutParams);
            }
        }


        // Vertical mode shows battery current and temperature as separate labelled rows;
        // horizontal mode combines them into one row.
        if (verticalLayout) {
            if (showBatteryCurrent) {
                currentLayout = clearLayout(currentLayout);
                addLabel(currentLayout, R.string.floating_view_current);
                prepareCurrentView();
                addRightAlignedView(currentLayout, currentValue, fourDigitsWidth);
                baseLayout.addView(currentLayout, rowLayoutParams);
            }
            if (showBatteryTemp) {
                batteryTempLayout = clearLayout(batteryTempLayout);
                addLabel(batteryTempLayout, R.string.floating_view_battery_temp);
                prepareBatteryTempView();

                addRightAlignedView(batteryTempLayout, batteryTempValue, threeDigitsWidth);
                // The temperature is filled at once from the sticky battery broadcast, because
                // batteryReceiver writes only when a new broadcast arrives.
                updateBatteryTemperature();

                baseLayout.addView(batteryTempLayout, rowLayoutParams);
            }
        } else {
            // The combined battery row drops its label in status bar mode.
            if (showBatteryCurrent || showBatteryTemp) {
                LinearLayout row1 = new LinearLayout(this);
                if (!statusBarMode) {
                    addLabel(row1, R.string.floating_view_battery);
                }
                if (showBatteryCurrent) {
                    prepareCurrentView();
                    addRightAlignedView(row1, currentValue, fourDigitsWidth);
                }
                if (showBatteryTemp) {
                    prepareBatteryTempView();
                    addRightAlignedView(row1, batteryTempValue, threeDigitsWidth);
                    updateBatteryTemperature();
                }
                baseLayout.addView(row1, rowLayoutParams);
            }
        }

        // Vertical mode gives upload and download their own labelled rows; horizontal mode shows
        // upload, an icon and download in one row.
        if (showNetwork) {
            if (verticalLayout) {

                uploadLayout = clearLayout(uploadLayout);
                addLabel(uploadLayout, R.string.floating_view_upload);
                prepareUploadView();

                addRightAlignedView(uploadLayout, uploadValue, fourDigitsWidth);
                baseLayout.addView(uploadLayout, rowLayoutParams);

                downloadLayout = clearLayout(downloadLayout);
                addLabel(downloadLayout, R.string.floating_view_download);

                prepareDownloadView();

                addRightAlignedView(downloadLayout, downloadValue, fourDigitsWidth);
                baseLayout.addView(downloadLayout, rowLayoutParams);
            } else {

                // The horizontal row reuses uploadLayout as its container.
                uploadLayout = clearLayout(uploadLayout);
                prepareUploadView();

                addRightAlignedView(uploadLayout, uploadValue, fourDigitsWidth);
                if (mNetworkIcon == null) {
                    mNetworkIcon = new ImageView(this);
                } else {
                    ViewParent parent = mNetworkIcon.getParent();
                    if (parent != null) {
                        ((LinearLayout) parent).removeView(mNetworkIcon);
                    }
                }

                // The starting icon is replaced by updateNetworkSpeed on the next tick.
                mNetworkIcon.setImageResource(R.drawable.ic_network_updown);
                mNetworkIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                uploadLayout.addView(mNetworkIcon, iconLayoutParams);

                prepareDownloadView();

                // Download is added directly, so its gravity and style come from
                // prepareDownloadView rather than addRightAlignedView.
                uploadLayout.addView(downloadValue, textLayoutParams);
                baseLayout.addView(uploadLayout, rowLayoutParams);
            }
        }
    }

    /**
     * Creates the CPU temperature value on first use or detaches it from its previous row.
     */
    private void prepareCpuTempView() {
        if (cpuTempValue == null) {
            cpuTempValue = new TextView(this);
        } else {
            ViewParent parent = cpuTempValue.getParent();
            if (parent != null) {
                ((LinearLayout) parent).removeView(cpuTempValue);
            }
        }
    }

    /**
     * Opens the help overlay: a window twice the screen size in each direction, containing a
     * transparent circle around the bubble and a text panel placed in the larger free area, zoomed
     * in from 8x to 0.9x.
     */
    private void showHelp() {
        animateFloatingViewIn();
        float screenWidth = getScreenWidth();
        float screenHeight = getScreenHeight();
        float viewWidth = floatingView.getWidth();
        float viewHeight = floatingView.getHeight();
        float halfScreenWidth = screenWidth / 2.0F;
        // The half-screen offsets (halfScreenWidth and marginY) map bubble screen positions into
        // the coordinates of the double-sized window.
        float marginY = (screenHeight - statusBarHeight) / 2.0F;
        float viewX = preferences.getInt("x_coor", Gravity.START);
        float viewY;
        if (!statusBarMode && !bottomScreen) {
            viewY = preferences.getInt("y_coor", Gravity.TOP) + statusBarHeight;
        } else if (statusBarMode) {
            viewY = 0.0F;
        } else {
            viewY = screenHeight;
        }
        // Example on a 1080 x 1920 screen with a 60 px status bar and a 200 x 100 bubble at (100,
        // 300): viewY is 360, centerX is 100 + 100 + 540 = 740, and centerY is 50 + 360 + 930 =
        // 1340.
        centerX = viewWidth / 2.0F + viewX + halfScreenWidth;
        centerY = viewHeight / 2.0F + viewY + marginY;
        mHelpView = inflater.inflate(R.layout.help_1_layout, null);
        final TextView helpText = (TextView) mHelpView.findViewById(R.id.help_1_textView);
        helpText.setAlpha(0.0F);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSPARENT;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        // The window is twice the screen size in each dimension, so the 8x zoom around the
        // bubble's centre starts from a covered area.
        params.width = (int) screenWidth * 2;
        params.height = (int) screenHeight * 2;
        LinearLayout helpTextLayout = (LinearLayout) mHelpView.findViewById(R.id.help_text_layout);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) helpTextLayout.getLayoutParams();
        // The circle radius is three quarters of the bubble's larger side but at least 200 px: a
        // 200 x 100 bubble gives 150, which is raised to 200.
        float radius = (viewWidth > viewHeight ? viewWidth : viewHeight) * 0.75F;
        if (radius < 200.0F) {
            radius = 200.0F;
        }
        // In portrait the text is centred horizontally and placed above the circle when the bubble
        // sits in the lower half, below it otherwise.
        if (!isLandscape) {
            if (viewY + viewHeight / 2.0F > screenHeight / 2.0F) {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                helpTextLayout.setY((centerY - radius - marginY) / 2.0F + marginY - statusBarHeight);
            } else {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                helpTextLayout.setY((marginY + screenHeight - (centerY + radius)) / 2.0F + centerY + radius - statusBarHeight);
            }
        } else if (viewWidth / 2.0F + viewX < screenWidth / 2.0F) {
            if (viewY + viewHeight / 2.0F > screenHeight / 2.0F) {
                layoutParams.gravity = Gravity.START;
                helpTextLayout.setX(centerX + radius);
                helpTextLayout.setY(centerY - radius);
            } else {
                layoutParams.gravity = Gravity.START;
                helpTextLayout.setX(centerX + radius);
                helpTextLayout.setY(centerY + radius);
            }
        } else if (viewY + viewHeight / 2.0F > screenHeight / 2.0F) {
            layoutParams.gravity = Gravity.START;
            helpTextLayout.setX(64.0F + halfScreenWidth);
            helpTextLayout.setY(centerY - radius);
        } else {
            layoutParams.gravity = Gravity.START;
            helpTextLayout.setX(64.0F + halfScreenWidth);
            helpTextLayout.setY(centerY + radius);
        }
        helpTextLayout.setLayoutParams(layoutParams);
        windowManager.addView(mHelpView, params);
        transparentCircle = (TransparentCircle) mHelpView.findViewById(R.id.transparent_circle);
        transparentCircle.centerX = centerX;
        transparentCircle.centerY = centerY;
        transparentCircle.radius = radius;
        // The pivot is the bubble's centre, so the zoom appears to close in on the bubble.
        mHelpView.setScaleX(8.0F);
        mHelpView.setScaleY(8.0F);
        mHelpView.setPivotX(centerX);
        mHelpView.setPivotY(centerY);
        // When the zoom ends, the help text fades in with HelpViewSettleListener attached and
        // helpShown is set.
        mHelpView.animate().setInterpolator(new DecelerateInterpolator()).scaleX(0.9F).scaleY(0.9F)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        helpText.animate().alpha(1.0F).setListener(new HelpViewSettleListener(CpuFloat.this, helpText));
                        helpShown = true;
                    }
                });
    }

    /**
     * Creates the GPU clock view on first use or detaches it from its previous row.
     */
    private void prepareGpuView() {
        if (mGpuProperty == null) {
            mGpuProperty = new TextView(this);
        } else {
            ViewParent parent = mGpuProperty.getParent();
            if (parent != null) {
                ((LinearLayout) parent).removeView(mGpuProperty);
            }
        }
    }

    /**
     * Creates the GPU temperature value on first use or detaches it from its previous row.
     */
    private void prepareGpuTempView() {
        if (gpuTempValue == null) {
            gpuTempValue = new TextView(this);
        } else {
            ViewParent parent = gpuTempValue.getParent();
            if (parent != null) {
                ((LinearLayout) parent).removeView(gpuTempValue);
            }
        }
    }

    /**
     * Same conversion as batteryReceiver, fed from the last sticky battery broadcast; ".." is
     * shown when no broadcast is available yet.
     */
    private void updateBatteryTemperature() {
        // Registering a null receiver does not subscribe; it only returns the current sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryStatus = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            if (useFahrenheit) {
                batteryTempValue.setText(String.valueOf(Math.round(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 10) / 10 * 1.8 + 32.0)));
            } else {
                batteryTempValue.setText(String.valueOf(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 10) / 10));
            }
        } else {
            batteryTempValue.setText("..");
        }
    }

    /**
     * One tick: refreshes every shown value from its source. Vertical mode colours the temperature
     * labels on a trip-point warning, horizontal mode colours the values.
     */
    private void updateViews() {
        int warningColor = Color.RED;
        // Each mode updates every item that it shows.
        if (verticalLayout) {
            if (showCpu) {
                updateCpuFrequencies();
            }
            if (showCpuTemp) {
                cpuTempValue.setText(readCpuTemp(cpuTempFile));
                // Red is used only when the trip point is enabled and the last reading reached it.
                cpuTempType.setTextColor(trippointEnabled && cpuOverTrip ? warningColor : textColor);
            }
            if (showGpu) {
                mGpuProperty.setText(readGpuFrequency(gpuFile));
            }
            if (showGpuLoad) {
                mGpuLoadTV.setText(readGpuLoad(gpuLoadFile));
            }
            if (showGpuTemp) {
                gpuTempValue.setText(readGpuTemperature(gpuTempFile));
                gpuTempType.setTextColor(trippointEnabled && gpuOverTrip ? warningColor : textColor);
            }
        } else {
            // Horizontal mode shares its GPU and temperature items with the GPU-only row; the
            // helper methods also set the warning colour.
            if (showCpu) {
                updateCpuFrequencies();
            }
            if (showCpuTemp) {
                updateCpuTempView();
            }
            if (showGpu) {
                mGpuProperty.setText(readGpuFrequency(gpuFile));
            }
            if (showGpuTemp) {
                updateGpuTempView();
            }
            if (showGpuLoad) {
                mGpuLoadTV.setText(readGpuLoad(gpuLoadFile));
            }
        }
        // Times shown are the awake and deep-sleep durations since the baselines, formatted by
        // formatUptime.
        if (showTime) {
            asleepValue.setText(formatUptime(getAsleepSeconds() - asleepAtStartSeconds));
            awakeValue.setText(formatUptime((SystemClock.uptimeMillis() / 1_000) - awakeAtStartSeconds));
        }
        if (showBatteryCurrent) {
            updateBatteryCurrent(useBatteryManager);
        }
        if (showNetwork) {
            updateNetworkSpeed();
        }
    }

    /**
     * Creates the battery current value on first use or detaches it from its previous row.
     */
    private void prepareCurrentView() {
        if (currentValue == null) {
            currentValue = new TextView(this);
        } else {
            ViewParent parent = currentValue.getParent();
            if (parent != null) {
                ((LinearLayout) parent).removeView(currentValue);
            }
        }
    }

    /**
     * Shows the close and settings targets during a drag. The overlay is inflated once and later
     * only made visible again; the icons start at y = screenHeight, below the visible area.
     */
    void showDeleteView() {
        if (mDeleteView == null) {
            mDeleteView = inflater.inflate(R.layout.floating_delete_box, null);
            mDeleteLayoutParams = new WindowManager.LayoutParams();
            mDeleteLayoutParams.format = PixelFormat.TRANSPARENT;
            mDeleteLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            mDeleteLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // The dim flag with dimAmount 0.5 darkens everything behind the targets by half.
            mDeleteLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            mDeleteLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            mDeleteLayoutParams.dimAmount = 0.5F;
            windowManager.addView(mDeleteView, mDeleteLayoutParams);
            mDeleteIconHolder = mDeleteView.findViewById(R.id.delete_icon_holder);
            mDeleteIcon = mDeleteIconHolder.findViewById(R.id.delete_icon);
            mOpenSettingsIcon = mDeleteIconHolder.findViewById(R.id.preference_icon);
            closeText = mDeleteView.findViewById(R.id.close_textview);
            preferencesText = mDeleteView.findViewById(R.id.preferences_textview);
            mHelpTV = (TextView) mDeleteView.findViewById(R.id.help_textview);
            mHelpTV.setY(thirdScreenHeight / 4);
            mHelpTV.setVisibility(View.INVISIBLE);
            mDeleteIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int iconWidth = mDeleteIcon.getMeasuredWidth();
            int screenHeight = getScreenHeight();
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mDeleteIconHolder.getLayoutParams();
            // The negative bottom margin equal to the icon width lets the holder extend past the
            // bottom edge.
            layoutParams.setMargins(0, 0, 0, -mDeleteIcon.getMeasuredWidth());
            mDeleteIconHolder.setLayoutParams(layoutParams);
            mDeleteIcon.setY(screenHeight);
            closeText.setY(thirdScreenHeight / 2);
            boolean isRightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
            // With settings closed, the close icon sits at three quarters of the width and the
            // settings icon at one quarter: on a 1080 px screen with a 120 px icon, x is 810 - 120
            // = 690 and 270. Right-to-left layouts use negative offsets.
            if (!Settings.settingsVisible) {
                int quarterWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 4;
                if (!isRightToLeft) {
                    mDeleteIcon.setX(quarterWidth * 3 - iconWidth);
                    mOpenSettingsIcon.setX(quarterWidth);
                } else {
                    mDeleteIcon.setX(-quarterWidth);
                    mOpenSettingsIcon.setX(iconWidth - quarterWidth * 3);
                }
                mOpenSettingsIcon.setY(screenHeight);
                preferencesText.setY(thirdScreenHeight / 2);
            } else {
                // With settings open, the settings target is hidden and the close icon is centred:
                // 540 - 60 = 480 px on a 1080 px screen.
                int halfWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
                if (!isRightToLeft) {
                    mDeleteIcon.setX(halfWidth - iconWidth / 2);
                } else {
                    mDeleteIcon.setX(iconWidth / 2 - halfWidth);
                }
                mOpenSettingsIcon.setVisibility(View.GONE);
            }
        } else {
            mDeleteView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the battery temperature value on first use or detaches it from its previous row.
     */
    private void prepareBatteryTempView() {
        if (batteryTempValue == null) {
            batteryTempValue = new TextView(this);
        } else {
            ViewParent parent = batteryTempValue.getParent();
            if (parent != null) {
                ((LinearLayout) parent).removeView(batteryTempValue);
            }
        }
    }

    /**
     * Beyond detaching, this also styles download as left-aligned text, since the horizontal
     * network row adds it without addRightAlignedView.
     */
    private void prepareDownloadView() {
        if (downloadValue == null) {
            downloadValue = new TextView(this);
        } else {
            ViewParent parent = downloadValue.getParent();
            if (parent != null) {
                ((LinearLayout) parent).removeView(downloadValue);
            }
        }
        downloadValue.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        downloadValue.setTextAppearance(this, textStyle);
        if (!measureAgain) {
            downloadValue.setMinWidth(fourDigitsWidth);
        }
    }

    /**
     * Creates the upload value on first use or detaches it from its previous row; its styling
     * comes from addRightAlignedView.
     */
    private void prepareUploadView() {
        if (uploadValue == null) {
            uploadValue = new TextView(this);
        } else {
            ViewParent parent = uploadValue.getParent();
            if (parent != null) {
                ((LinearLayout) parent).removeView(uploadValue);
            }
        }
    }

    /**
     * Refreshes cores 0 to cpuCount - 1, matching the views buildViews created for the same count.
     */
    private void updateCpuFrequencies() {
        for (int i = 0; i < cpuCount; i++) {
            mCpuCoreTextViews[i].setText(readCpuFrequency(cpuFiles[i]));
        }
    }

    /**
     * Horizontal variant: the warning colour is applied to the value itself, since this layout has
     * no temperature label.
     */
    private void updateCpuTempView() {
        cpuTempValue.setText(readCpuTemp(cpuTempFile));
        int warningColor = Color.RED;
        cpuTempValue.setTextColor(trippointEnabled && cpuOverTrip ? warningColor : textColor);
    }

    /**
     * Horizontal variant for the GPU temperature, colouring the value on a trip-point warning.
     */
    private void updateGpuTempView() {
        gpuTempValue.setText(readGpuTemperature(gpuTempFile));
        int warningColor = Color.RED;
        gpuTempValue.setTextColor(trippointEnabled && gpuOverTrip ? warningColor : textColor);
    }

    /**
     * Computes kilobytes per second since the previous sample and updates the direction icon. For
     * example 512000 received bytes over 1000 ms gives 500 KB/s. The stored sample is then
     * replaced.
     */
    private void updateNetworkSpeed() {
        long tx = TrafficStats.getTotalTxBytes();
        long rx = TrafficStats.getTotalRxBytes();
        long now = System.currentTimeMillis();
        double timePassed = now - lastNetworkTimeMillis;
        // The byte difference is divided by 1024 as a long before the double conversion, so less
        // than 1024 bytes since the last sample counts as 0.
        double rxDiffKBs = (rx - lastRxBytes) / 1024L;
        double txDiffKBs = (tx - lastTxBytes) / 1024L;
        long downloadSpeed = 0L;
        long uploadSpeed = 0L;
        boolean mtx = false, mrx = false;
        // A zero difference shows "0" without dividing by the elapsed time and leaves that
        // direction marked as idle for the icon.
        if (rxDiffKBs != 0) {
            downloadSpeed = Math.round(rxDiffKBs / (timePassed / 1_000));
            downloadValue.setText(String.valueOf(downloadSpeed));
            mrx = true;
        } else {
            downloadValue.setText("0");
        }

        if (txDiffKBs != 0) {
            uploadSpeed = Math.round(txDiffKBs / (timePassed / 1_000));
            uploadValue.setText(String.valueOf(uploadSpeed));
            mtx = true;
        } else {
            uploadValue.setText("0");
        }

        // Only the horizontal row has the icon: both directions active, upload only, download
        // only, or neither.
        if (!verticalLayout) {
            if (mtx) {
                mNetworkIcon.setImageDrawable(mrx ? mNetworkIconUpDown : mNetworkIconUp);
            } else {
                mNetworkIcon.setImageDrawable(mrx ? mNetworkIconDown : mNetworkIconNoUpNoDown);
            }
        }


        // Change times
        lastNetworkTimeMillis = now;
        lastTxBytes = tx;
        lastRxBytes = rx;
    }

    /**
     * elapsedRealtime includes deep sleep and uptimeMillis does not, so their difference is the
     * total time spent asleep since boot, in whole seconds.
     */
    private static long getAsleepSeconds() {
        return (SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()) / 1_000;
    }

    /**
     * Read from the current display metrics, so the value swaps with the height after a rotation.
     */
    final int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Pixel height from the current display metrics; used for clamping, bottom pinning and overlay
     * layout.
     */
    final int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }
}
