package com.milelia.call.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import unnamed.AndroidRecorder;
import unnamed.AudioFormat;
import unnamed.BroadcastHelper;
import unnamed.CallEventSink;
import unnamed.CallRecorder;
import unnamed.CallStateTracker;
import unnamed.CallType;
import unnamed.ContactLookup;
import unnamed.DeviceObject;
import unnamed.FileListener;
import unnamed.Log;
import unnamed.NotificationHelper;
import unnamed.RecordCallback;
import unnamed.RecordItem;
import unnamed.Recorder;
import unnamed.Settings;

/*
 * Service that records phone calls
 */
public class CallRecorderService extends Service {
	// Public static variables
	public static String recTypeKey = "rec_type";
	
	public static final Object sessionLock = new Object();
	public static final Object inCallMonitor = new Object();
	
	// Instance variables
	//  > binder interface
	private final IBinder binder = new LocalBinder();
	
	//  > recorder listener
	private RecordCallback recorderListener = new RecordCallback() {
		@Override
		public void onStarted() {
			/*
			 * Actually recording has started here.
			 */
			
			CallEventSink callback = Log.getInstance(null).getEventSink();
			FileListener fileListener = Log.getInstance(null).getFileListener();
			
			if (isCallRecording()) {
				// Only call recordings set startTime, and onFinished measures duration from it.
				startTime = System.currentTimeMillis();
			}
			
			/*
			 * Notify the callback listener that recording has started
			 */
			
			Log.log("CallRecorderService", "Recording started..");
			if (callback != null) {
				// The callback's direction code is 1 for incoming and 2 for everything else,
				// including user recordings.
				int cd = callDirection == CallType.IN ? 1 : 2;
				callback.notifyCallStarted(phoneNumber, cd, mapStrategy(recordStrategy));
			}
			
			/*
			 * Notify the file listener about the output file
			 */
			
			if (fileListener != null) {
				if (recorder == null) return;
				File recordedFile = recorder.getRecordItem().getOutputFile();
				// The listener hears nothing if the file has not appeared yet.
				if (recordedFile == null || !recordedFile.exists()) return;
				fileListener.onFileReady(recordedFile);
			}
		}
		
		@Override
		public void onFinished(RecordItem recordItem) {
			/*
			 * Recorder has finished its job here
			 */
			
			CallEventSink cb = Log.getInstance(null).getEventSink();
			Log.log("CallRecorderService", "Recording completed.");
			// The duration is whole seconds, truncated. A run of 12,900 ms counts as 12. It is
			// measured from startTime, which onStarted sets only for call recordings.
			long recordDuration = (System.currentTimeMillis() - startTime)/1000;
			
			/*
			 * Check if the record has less duration than auto-delete setting
			 */
			
			if (isCallRecording()) {
				long timeToDelete = Settings.getAutoDeleteSeconds();
				Log.log("CallRecorderService", "RECORD_DURATION: " + recordDuration + " seconds, AUTO_DELETE: " + timeToDelete + " seconds");
				// A setting of 0 or less disables auto-delete. The bound is inclusive, so with a
				// setting of 10 a 10-second recording is deleted.
				if (timeToDelete > 0 && recordDuration <= timeToDelete) {
					Log.log("CallRecorderService", "Removing file due to auto delete under duration");
					if (recorder != null) recorder.deleteFile(); // the recording is too short to keep
					// The HTC mixers are switched off first, as leaving the call states makes
					// stopRecording skip the call-only steps. It then sets the state to -1.
					if (needsHtcFix()) unsetInCallRecordingMode();
					recordingState = 0;
					stopRecording();
					return;
				}
			}
			
			/*
			 * If passed above check, stop it.
			 */
			
			stopRecording();
			
			/*
			 * Let's notify the callback, probably we have a waiting numbers.
			 */
			if (cb != null) {
				ArrayList<String> waitingNums = new ArrayList<String>();
				if (callStateTracker.getCallWaitingNumbers().size() > 0) {
					for (String number : callStateTracker.getCallWaitingNumbers().keySet()) {
						waitingNums.add(number);
					}
				}
				// The same recorder that produced recordItem supplies the reported file.
				File recordFile = recorder.getRecordItem().getOutputFile();
				int callDirection = 2;
				if (CallRecorderService.this.callDirection == CallType.IN) {
					callDirection = 1;
				}
				cb.notifyCallFinished(recordFile, (int)recordDuration, phoneNumber, waitingNums, callDirection);
			}
		}
		
		@Override
		public void onError(String errorMessage) {
			/*
			 * Something unexpectedly happened while recording a call
			 * just do our recorder retriable stuff
			 */
			
			CallEventSink cb = Log.getInstance(null).getEventSink();
			RecordItem recordItem = recorder.getRecordItem();
			
			// Mic recordings are never retried. They go straight to the give-up path.
			if (isMicRecording()) {
				retryMode = false;
			}
			
			Log.log("CallRecorderService", "Recording ERROR = '" + errorMessage + "' " + "[ " + RecordItem.getSourceLabel(recordItem.getSource()) + " ] retryMode = " + retryMode);
			
			// Retries form a chain. A CallRecorder on strategy 4 fails over to an AndroidRecorder
			// on strategy 7, with retryMode still true. If that fails too, it falls back to a
			// CallRecorder on strategy 6 and clears retryMode, so a third failure gives up. A
			// CallRecorder on any other strategy is not retried.
			if (isCallRecording() && retryMode && recorder != null) {
				if (recorder instanceof CallRecorder) {
					/*
					 * Retry strategy 4 with the media recorder
					 */
					if (recordStrategy == 4) {
						recorder.deleteFile();
						recorder.release();
						// Strategy 7 always records AMR, matching the forced format in
						// prepareRecording.
						audioFormat = AudioFormat.AMR;
						// The old file was deleted, so the directory and name are rebuilt.
						// buildFileName uses the current time, so the retry gets a new name.
						recordDir = getRecordDir(contactName, 0L);
						recordFileName = buildFileName(contactName, phoneNumber, callDirection, audioFormat);
						recordStrategy = 7;
						Log.log("CallRecorderService", "Retrying with " + RecordItem.getSourceLabel(recordStrategy));
						recorder = new AndroidRecorder(CallRecorderService.this, callStateTracker, false);
						recorder.configure(recordDir, recordFileName, audioFormat, recordStrategy);
						recorder.start(recorderListener, getApplicationContext());
						return;
					}
				} else {
					if (recorder instanceof AndroidRecorder) {
						recorder.deleteFile();
						recorder.release();
						audioFormat = Settings.getAudioFormat();
						recordDir = getRecordDir(contactName, 0L);
						recordFileName = buildFileName(contactName, phoneNumber, callDirection, audioFormat);
						recordStrategy = 6;
						Log.log("CallRecorderService", "Retrying with " + RecordItem.getSourceLabel(recordStrategy));
						recorder = new CallRecorder(CallRecorderService.this, callStateTracker, false);
						recorder.configure(recordDir, recordFileName, audioFormat, recordStrategy);
						recorder.start(recorderListener, getApplicationContext());
						retryMode = false;
						return;
					}
				}
			}
			
			/*
			 * Give up: remove the file and release the recorder
			 */
			
			recorder.deleteFile();
			// The order is delete the file, release the recorder, switch the HTC mixers off, then
			// leave the call states so stopRecording skips its call-only steps.
			recorder.release();
			if (needsHtcFix()) unsetInCallRecordingMode();
			recordingState = 0;
			cleanup();
			
			/*
			 * Let the callbacks know
			 */
			if (cb != null) {
				// Callbacks always get a non-null message naming the failed strategy.
				if (errorMessage == null) errorMessage = "Failed to record on this strategy: " + recordStrategy;
				cb.notifyError(errorMessage);
			}
			stopRecording();
		}

	};
	
	//  > in-call thread
	private InCallThread inCallThread;
	
	//  > main receiver
	private BroadcastReceiver commandReceiver;
	
	//  > Other variables
	private int recordingState;
	private String recordDir;
	private String recordFileName;
	private String contactName;
	private String phoneNumber;
	private CallType callDirection;
	private int recordStrategy;
	private long startTime;
	private Recorder recorder;
	private boolean retryMode;
	private AudioFormat audioFormat;
	
	//  > Call state tracker
	private CallStateTracker callStateTracker;
	
	//  > Wake lock
	private PowerManager.WakeLock wakeLock;
	
	/*
	 * Mapping strategy for recorders internally
	 */
	
	private int mapStrategy(int strategy) {
		// Translates internal strategies for callbacks: 1→1, 4→2, 6→4, 7→3, 8→5. Strategies 2, 3
		// and any others give -1.
		switch (strategy) {
			case 1:
				return 1;
			case 4:
				return 2;
			case 6:
				return 4;
			case 7:
				return 3;
			case 8:
				return 5;
		}
		return -1;
	}
	
	/*
	 * Sanitizes a file name
	 */
	
	public static String sanitizeFileName(String input) {
		// Each run of listed characters collapses to one underscore. "John Smith (Work)" becomes
		// "John_Smith_Work_". The input must not be null.
		return input.replaceAll("[\\.\\s\\?\\`\\*\\<\\>\\,\\|\"\\:\\f\\=\\@\\+\\\\(\\)\\$\\;\\/\\#\\¬\\£']+", "_"); // regex
	}
	
	/*
	 * Returns the record directory. If it doesn't exists it is going to
	 * be created automatically
	 */
	
	public static String getRecordDir(String contactName, long date) {
		String recordPath = Settings.getRecordPath();
		
		// Without a configured root path there is no directory and nothing is created.
		if (recordPath == null) return null;
		
		String sanitizedName = sanitizeFileName(contactName);
		
		// The month folder comes before the contact folder, giving root/MM-yyyy/Name. A date of 0
		// means the current month.
		if (Settings.isSortByMonth()) {
			SimpleDateFormat formatter = new SimpleDateFormat("MM-yyyy");
			if (date == 0) {
				recordPath += "/" + formatter.format(new Date());
			} else {
				recordPath += "/" + formatter.format(new Date(date));
			}
		}

		if (Settings.isSortByContact()) {
			recordPath += "/" + sanitizedName;
		}
		
		// The mkdirs result is ignored. An existing directory is fine.
		new File(recordPath).mkdirs();
			
		return recordPath;
	}
	
	/*
	 * Replaces invalid and unwanted characters in a  string to some other string
	 */
	
	public static String replaceInvalidChars(String name, String s) {
		// This uses a smaller character set than sanitizeFileName and keeps dots and parentheses.
		// "J. Doe" becomes "J._Doe" in the file name but "J_Doe" as a contact folder.
		return name.replaceAll("[\\s\\n\\?\\*\\<\\>\\,\\|\"\\:\\f\\=\\\\/\\$]+", s);
	}
	
	/*
	 * Build the file name
	 */
	
	private String buildFileName(String target, String recordNum, CallType direction, AudioFormat audioFormat) {
		String time = "";
		// The US locale puts the month first, and every other locale puts the day first. Colons in
		// the time are replaced by "~" in the pattern.
		SimpleDateFormat df = Locale.getDefault().equals(Locale.US) ? new SimpleDateFormat("MM_dd_yyyy-HH~mm~ss") :  new SimpleDateFormat("dd_MM_yyyy-HH~mm~ss");
		Date currentDate = new Date(System.currentTimeMillis());
		// User recordings fall through to "Unknown".
		String callType = "Unknown";
		
		switch (direction) {
			case IN:
				callType = "IN";
				break;
			case OUT:
				callType = "OUT";
				break;
		}
		
		time = df.format(currentDate);
		String safeTarget = replaceInvalidChars(target, "_");
		// Example: "OUT-Anna(123)-dd_MM_yyyy-HH~mm~ss" followed by the format's extension.
		String record = (callType + "-" + safeTarget + (recordNum != null ? "(" + recordNum + ")" : "") + "-" + time);
		
		// getRecordDir also creates the directory. On a clash, the first 8-character group of a
		// random UUID is appended. The new name is not checked again.
		File f = new File(getRecordDir(target, 0L) + "/" + record + audioFormat.getExtension());
		if (f.exists()) {
			String newName = UUID.randomUUID().toString();
			newName = record + "_" + newName.substring(0, newName.indexOf("-"));
			Log.log("CallRecorderService", "DUPLICATE_FILE_RENAME: " + newName);
			record = newName;
		}
		
		return record + audioFormat.getExtension();
	}
	
	/*
	 * Builds a new media recorder
	 */
	
	private void startMediaRecorder(boolean userRequested) {
		Log.log("CallRecorderService", "--- Using MediaRecorder ---");
		recorder = new AndroidRecorder(CallRecorderService.this, callStateTracker, userRequested);
		recorder.configure(recordDir, recordFileName, audioFormat, recordStrategy);
		// A user request or an already connected call starts at once. Otherwise the configured
		// delay applies.
		recorder.setStartDelay((userRequested || callStateTracker.isConnected()) ? 0 : getRecordingDelay());
		recorder.start(recorderListener, getApplicationContext());
	}
	
	/*
	 * Builds a new generic Android recorder
	 */
	
	private void startStandardRecorder(boolean userRequested) {
		Log.log("CallRecorderService", "--- Using StandardRecorder ---");
		recorder = new CallRecorder(CallRecorderService.this, callStateTracker, userRequested);
		recorder.configure(recordDir, recordFileName, audioFormat, recordStrategy);
		recorder.setStartDelay((userRequested || callStateTracker.isConnected()) ? 0 : getRecordingDelay());
		recorder.start(recorderListener, getApplicationContext());
	}
	
	/*
	 * Show any kind of notification
	 */
	
	private void showNotification(boolean defaultNotification) {
		Log.NotificationInfo notifInfo = defaultNotification ? Log.getInstance(this).getDefaultNotification() : Log.getInstance(this).getFallbackNotification();
		
		if (notifInfo == null) {
			return;
		}
		
		String ticker, title, message;
		int icon;
		
		ticker = notifInfo.getTicker();
		title = notifInfo.getTitle();
		message = notifInfo.getMessage();
		icon = notifInfo.getIcon();
				
		if (ticker == null || title == null || message == null) {
			return;
		}
		
		NotificationManager nManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (nManager != null) {
			nManager.notify(1, buildNotification(icon, ticker, title, message));
		}
	}
		
	/*
	 * Device specific recording strategy
	 */
	
	public static int getDeviceStrategy() {
		ArrayList<DeviceObject> devices = new ArrayList<DeviceObject>();
		
		devices.add(new DeviceObject("x10", null, 3));
		devices.add(new DeviceObject("hero", null, 2));
		devices.add(new DeviceObject("dell streak", null, 2));
		devices.add(new DeviceObject("incredible", null, 3));
		devices.add(new DeviceObject("vivow", null, 3));
		devices.add(new DeviceObject("evo", null, 3));
		devices.add(new DeviceObject("desirec", null, 3));
		devices.add(new DeviceObject("shift", null, 3));
		devices.add(new DeviceObject("g1", null, 3));
		devices.add(new DeviceObject("dream", null, 3));
		devices.add(new DeviceObject("dstl1", null, 3));
		devices.add(new DeviceObject("mk16i", null, 3));
		devices.add(new DeviceObject("m110s", null, 3));
		devices.add(new DeviceObject("captivate", null, 3));
		devices.add(new DeviceObject("mytouch", null, 3));
		devices.add(new DeviceObject("sapphire", null, 3));
		devices.add(new DeviceObject("xt701", null, 3));
		devices.add(new DeviceObject("milestone2", null, 3));
		devices.add(new DeviceObject("meizu", null, 3));
		devices.add(new DeviceObject("charm", null, 3));
		devices.add(new DeviceObject("umts_basil", null, 3));
		devices.add(new DeviceObject("defy", null, 3));
		devices.add(new DeviceObject("jordan", null, 3));
		devices.add(new DeviceObject("gt540", null, 3));
		devices.add(new DeviceObject("gw620", null, 3));
		devices.add(new DeviceObject("u8150", null, 3));
        devices.add(new DeviceObject("comet", null, 3));
        devices.add(new DeviceObject("wildfire", null, 3));
        devices.add(new DeviceObject("marvel", null, 3));
        devices.add(new DeviceObject("sensation", null, 3));
        devices.add(new DeviceObject("pyramid", null, 3));
        devices.add(new DeviceObject("tattoo", null, 3));
        devices.add(new DeviceObject("magic", null, 3));
        devices.add(new DeviceObject("desire", null, 3));
        devices.add(new DeviceObject("s2", "samsung", 2));
        devices.add(new DeviceObject("i9100", null, 2));
        devices.add(new DeviceObject("m250k", null, 2));
        devices.add(new DeviceObject("m250l", null, 2));
        devices.add(new DeviceObject("02c", null, 2));
        devices.add(new DeviceObject("i9103", null, 2));
        devices.add(new DeviceObject("i9100t", null, 2));
        devices.add(new DeviceObject("galaxys2", null, 2));
        devices.add(new DeviceObject("tab", null, 2));
        devices.add(new DeviceObject("gt-s6102", null, 2));
        devices.add(new DeviceObject("p500", null, 2));
        devices.add(new DeviceObject("pb76100", null, 3));
        devices.add(new DeviceObject("s5360", null, 2));
        devices.add(new DeviceObject("sgh-i717", null, 2));
        devices.add(new DeviceObject("gt-n7000", null, 2));
        devices.add(new DeviceObject("gt-n7003", null, 2));
        devices.add(new DeviceObject("p6800", null, 2));
        devices.add(new DeviceObject("i9220", null, 2));
        devices.add(new DeviceObject("i9250", null, 2));
        devices.add(new DeviceObject("lt25", null, 4));
        devices.add(new DeviceObject("gt-b5512", null, 2));
        devices.add(new DeviceObject("e973", "lg", 3));
        devices.add(new DeviceObject("f180", "lg", 3));
        devices.add(new DeviceObject("GT-I9295", null, 1));

		// The first match wins, so entry order matters.
		for (DeviceObject d : devices) {
			if (d.matchesDevice()) {
				Log.log("CallRecorderService", "DEVICE_STRATEGY_CHECK: " + Build.MODEL + " (" + Build.DEVICE + ") defaulting to " + RecordItem.getSourceName(d.getAudioSource()));
				return d.getRecordingStrategy();
			}
		}

        String dev = Build.DEVICE;
        if (dev != null) {
            dev = dev.toLowerCase();
            String[] devs = new String[] {
                    "falcon",
                    "osprey",
                    "titan",
                    "peregrine",
                    "thea",
                    "condor",
                    "otus",
                    "surnia",
                    "edison",
                    "olympus",
                    "mb886",
                    "motus",
                    "morrison",
                    "zepplin",
                    "jordan",
                    "jordan_plus",
                    "sholes",
                    "droid2",
                    "droid2we",
                    "cdma_droid2we",
                    "solana",
                    "maserati",
                    "targa",
                    "spyder",
                    "xt926",
                    "xt907",
                    "obake",
                    "shadow",
                    "quark",
                    "ghost",
                    "xt1058",
                    "xt1053",
                    "xt1060",
                    "victara",
                    "moto_msm8960",
                    "moto_msm8960_jbbl",
                    "sunfire",
                    "zt897",
                    "xt897c",
                    "utms_spyder",
                    "xt925",
                    "xt925_jbbl",
                    "moto_msm8960dt",
                    "everest",
                    "stringray",
                    "wingray",
                    "clark",
                    "kltespr"
            };
            // A match here uses source 6, converted to a strategy.
            for (String d : devs) {
                if (dev.contains(d)) {
                    Log.log("CallRecorderService", "DEVICE_STRATEGY_CHECK: " + Build.MODEL + " (" + Build.DEVICE + ") defaulting to " + RecordItem.getSourceName(6));
                    return RecordItem.mapSourceToStrategy(6);
                }
            }
        }

		Log.log("CallRecorderService", "DEVICE_STRATEGY_CHECK: " + Build.MODEL + " (" + Build.DEVICE + ") defaulting to " + RecordItem.getSourceName(4));
		// Strategy 1 is returned when neither list matches.
		return 1;
	}
	
	/*
	 * In-call service thread
	 */
	
	class InCallThread extends Thread {
		private InCallThread() {
		}
		
		@Override
		public void run() {
			Log.log("CallRecorderService", "InCallThread started");
			boolean keepRunning = true;
			try {
				synchronized(inCallMonitor) {
					// The thread waits up to 5 seconds, or until inCallMonitor is notified, then
					// polls every 500 ms. callStateTracker is first read after this wait, and
					// onCreate assigns it only after starting the thread.
					inCallMonitor.wait(5*1000); // wait for a maximum of 5 seconds
					Log.log("CallRecorderService", "InCallThread notified");
				}
				while (keepRunning) {
					Thread.sleep(500);
					// -2 means nothing was started since onCreate, and -1 means stopRecording ran.
					// Either way the thread ends once telephony reports idle, so an unused service
					// shuts itself down.
					if ((recordingState == -1 || recordingState == -2)
							&& callStateTracker.getTelephonyState() == TelephonyManager.CALL_STATE_IDLE) {
						keepRunning = false;
					}
				}
			} catch (InterruptedException e) {
				Log.log("CallRecorderService", "InCallThread interrupted");
			}
			Log.log("CallRecorderService", "InCallThread stopped");
			// Runs on every exit path, including the interrupt sent from onDestroy.
			shutdownService();
		}
	}
	
	/*
	 * This is how we bind the service
	 */
	
	public class LocalBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Checks whether or not a call recording is in progress
	 */
	
	private boolean isCallRecording() {
		// States: 2 and 3 are call recordings, 1 is microphone, 0 is reset after a failure, -1 is
		// stopped and -2 is freshly created.
		return (recordingState == 2 || recordingState == 3);
	}
	
	/**
	 * Checks whether or not a microphone (mobile) recording is in progress
	 */
	
	private boolean isMicRecording() {
		return (recordingState == 1);
	}
	
	/*
	 * Per-call cleanup hook; currently does nothing
	 */
	
	private void cleanup() {
	}
	
	/*
	 * Checks whether or not required permissions have been granted
	 */
	
	private boolean hasRequiredPermissions() {
		boolean hasRecord = checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		boolean hasModify = checkCallingOrSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED;
		boolean hasContacts = checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		boolean hasWritePermission = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		// All four permissions are required. Missing any one blocks recording.
		return hasRecord && hasContacts && hasWritePermission && hasModify;
	}
	
	private boolean prepareRecording() {
		// The root path must be non-null. The start handler checks this before calling.
		File rec = new File(Settings.getRecordPath());
		
		if (!rec.exists() && !rec.mkdirs()) {
			String message = "Failed to create destination directory";
			Log.log("CallRecorderService", message);
			return false;
		}
		
		callDirection = isCallRecording() ? callStateTracker.getCurrentCallType() : CallType.USER;
		String recordNum = callStateTracker.getPhoneNumber();
		
		// A call without a number is recorded under "Private Number".
		if (recordNum == null && isCallRecording()) {
			recordNum = "Private Number";
		}
		
		if (callDirection == CallType.USER) {
			// User recordings carry an empty, non-null number. buildFileName therefore still
			// appends "()".
			recordNum = "";
		}
		
		String target;
		
		if (callDirection == CallType.USER) {
			target = "User";
		} else {
			/* Let's look up our contact relating to this!
			 * Otherwise we will use the phone number instead
			 */
			Context context = getApplicationContext();
			String contactLookup = ContactLookup.lookupName(recordNum, context);
			target = contactLookup != null ? contactLookup : recordNum;
		}
		
		// When no contact is found the target equals the number, so it becomes "Unknown Contact".
		// The number then appears only inside the file name's parentheses.
		if (target == null || target.equals(recordNum)) {
			target = "Unknown Contact";
		}
		
		// Set private parameters
		audioFormat = Settings.getAudioFormat();
		int strategy = Settings.getRecordingMode();
		// AMR is forced before the file name is built so the extension matches the format.
		if (strategy == 7) {
			Log.log("CallRecorderService", "Forcing AMR format for legacy recorder");
			audioFormat = AudioFormat.AMR;
		}
		
		String filename = buildFileName(target, recordNum, callDirection, audioFormat);
		
		recordDir = getRecordDir(target, 0L);
		recordFileName = filename;
		contactName = target;
		phoneNumber = recordNum;

		// Settings modes 0, 1, 2, 3, 6, 7 and 8 map to strategies 3, 4, 2, 1, 6, 7 and 8. Any
		// other mode fails preparation. Non-call recordings always use strategy 1.
		if (callDirection != CallType.USER) {
			switch (strategy) {
				case 0:
					recordStrategy = 3;
					break;
				case 1:
					recordStrategy = 4;
					break;
				case 2:
					recordStrategy = 2;
					break;
				case 3:
					recordStrategy = 1;
					break;
				case 6:
					recordStrategy = 6;
					break;
				case 7:
					recordStrategy = 7;
					break;
				case 8:
					recordStrategy = 8;
					break;
				default:
					Log.log("CallRecorderService", "Failed to acquire strategy for recording!");
					return false;
			}
		} else {
			recordStrategy = 1;
		}

		// This runs after recordStrategy is chosen because the check depends on it. It overrides
		// any strategy with 1.
		if (needsHtcFix()) {
			Log.log("CallRecorderService", "HTC M8 Fix: " + Build.DEVICE);
			recordStrategy = 1;
			setInCallRecordingMode();
		}

		if (!canWriteStorage()) {
			Log.log("CallRecorderService", "SDCARD_MOUNT_FAIL");
			return false;
		}
		
		return true;
	}

	/**
	 * The same predicate is checked in prepareRecording and in stopRecording. It must still hold
	 * at stop time for the parameters to be reset. prepareRecording forces recordStrategy to 1,
	 * which keeps it true.
	 */
	private boolean needsHtcFix() {
		return isCallRecording() &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
				Build.DEVICE.toLowerCase().contains("htc_m8") &&
				!Build.MODEL.toLowerCase().contains("htc6525lvw") &&
				(recordStrategy == 4 ||
						recordStrategy == 1 ||
						recordStrategy == 7);
	}
	
	private boolean canWriteStorage() {
		// A stale probe file is removed first, so createNewFile reflects real write access.
		File f = new File(Settings.getRecordPath() + "/.writetest");
	    if (f.exists() && !f.delete()) {
	        return false;
	    }
	    try {
			boolean couldCreate = f.createNewFile();
			f.delete();
			return couldCreate;
		} catch (IOException e) {
			Log.log("CallRecorderService", e.getMessage());
			return false;
		}
	}
	
	/*
	 * Starts a standard Android default notification for the service
	 */
	
	private boolean startForegroundNotification() {
		Log.NotificationInfo notifInfo = Log.getInstance(this).getDefaultNotification();
		String ticker, title, message;
		int icon;
		
		if (notifInfo == null) {
            Log.log("CallRecorderService", "No default notification is set");
			return false;
		}
		
		ticker = notifInfo.getTicker();
		title = notifInfo.getTitle();
		message = notifInfo.getMessage();
		icon = notifInfo.getIcon();
		
		if (ticker == null || title == null || message == null) {
            Log.log("CallRecorderService", "Default notification has null attributes");
			
			CallEventSink cb = Log.getInstance(null).getEventSink();
			if (cb != null) {
				cb.notifyError("Default notification has null attributes");
			}
			
			return false;
		}
		
		startForeground(1, buildNotification(icon, ticker, title, message));
		
		return true;
	}
	
	/** 
	 * Stop the media recorder from recording and make sure to clean up the resources
	 */
	
	private void stopRecording() {
		// This must run before recordingState becomes -1. needsHtcFix also checks isCallRecording,
		// so afterwards the parameters set in prepareRecording would never be switched off.
		if (needsHtcFix()) {
			Log.log("CallRecorderService", "HTC M8 Fix (unset mixers): " + Build.DEVICE);
			unsetInCallRecordingMode();
		}

		Log.log("CallRecorderService", "Got a stop request");

		// release the wake lock
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.log("CallRecorderService", "Releasing the wakelock");
			wakeLock.release();
			wakeLock = null;
		}

		if (recorder != null) {
			Log.log("CallRecorderService", "Closing recording resources..");
			recorder.release();
		}

		if (isCallRecording()) {
			cleanup();
		}

		// -1 lets InCallThread finish once the phone is idle.
		recordingState = -1;
	}
	
	/*
	 * Stop the service from running and clean up
	 */
	
	private void shutdownService() {
		Log.getInstance(null).stopService(getApplicationContext());
	}
	
	/*
	 * A null intent means the system restarted us, so shut down
	 */

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_NOT_STICKY on both paths keeps the system from restarting the service.
        if (intent == null) {
            Log.log("CallRecorderService", "Got a null service intent stopping service");
            shutdownService();
        	return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }
	
	/*
	 * Builds a unified notification across the entire app
	 */
	
	public Notification buildNotification(int icon, String ticker, String title, String message) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. The same id is registered on every build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("callrecord-channel", "Recorder", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Call Recording Notification Information");
			manager.createNotificationChannel(channel);
		}
		return new NotificationHelper.Builder(this, "callrecord-channel")
				.setTitle(title)
				.setTicker(ticker)
				.setIcon(icon)
				.setOngoing(true)
				.setMessage(message)
				.setWhen(System.currentTimeMillis())
				.setPriority(4)
				.build();
    }
	
	/*
	 * Creates a suitable recorder and starts it
	 */
	
	public void startRecording() {
		// Any strategy not listed starts no recorder.
		switch(recordStrategy) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 8:
			{
				startStandardRecorder(false);
				break;
			}
			
			case 7:
			{
				startMediaRecorder(false);
				break;
			}
		}
	}

	/*
	 * HTCMixer voice recording fix
	 */
	
	public void setInCallRecordingMode() {
		try {
			Log.log("CallRecorderService", "Setting audio parameter: IRM");
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (mgr != null) {
				mgr.setParameters("INCALL_RECORDING_MODE=ON");
			}
		} catch (Exception e) {
			Log.log("CallRecorderService", "AudioManager Error: " + e.getMessage());
		}

        try {
            Log.log("CallRecorderService", "Setting audio parameter: VRM");
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mgr != null) {
                mgr.setParameters("VOICE_RECORDING_MODE=ON");
            }
        } catch (Exception e) {
            Log.log("CallRecorderService", "AudioManager Error: " + e.getMessage());
        }
	}
	
	/*
	 * HTCMixer voice recording recover
	 */
	
	public void unsetInCallRecordingMode() {
		try {
			Log.log("CallRecorderService", "Unsetting audio parameter: IRM");
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (mgr != null) {
				mgr.setParameters("INCALL_RECORDING_MODE=OFF");
			}
		} catch (Exception e) {
			Log.log("CallRecorderService", "AudioManager Error: " + e.getMessage());
		}

        try {
            Log.log("CallRecorderService", "Unsetting audio parameter: VRM");
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mgr != null) {
                mgr.setParameters("VOICE_RECORDING_MODE=OFF");
            }
        } catch (Exception e) {
            Log.log("CallRecorderService", "AudioManager Error: " + e.getMessage());
        }
	}
	
	/*
	 * Get recording delay
	 */
	
	public int getRecordingDelay() {
		String infoMsg;
		
		// Strategies 6 and 8 always wait 1000 ms. Otherwise the incoming or outgoing setting in
		// seconds is converted, so 3 becomes 3000 ms. An unknown call type gets 1000 ms.
		if (recordStrategy == 6 || recordStrategy == 8) {
			infoMsg = "Using standard delay for native";
		} else {
			CallType callType = callStateTracker.getCurrentCallType();
			if (callType == CallType.IN) {
				Log.log("CallRecorderService", "Using incoming delay from settings: " + Settings.getIncomingDelay() + " seconds ..");
				return Settings.getIncomingDelay() * 1000; // Milliseconds
			} else if (callType == CallType.OUT) {
				Log.log("CallRecorderService", "Using outgoing delay from settings: " + Settings.getOutgoingDelay() + " seconds ..");
				return Settings.getOutgoingDelay() * 1000; // Milliseconds
			} else { 
				infoMsg = "UNKNOWN_CALL_DELAY_TYPE";
			}
		}

		Log.log("CallRecorderService", infoMsg);
		return 1000; // Default 1 sec
	}
	
	/*
	 * Stops the recorder if it is still recording
	 */
	
	public void stopActiveRecorder() {
		if (recorder != null && recorder.isRecording() ) {
			recorder.setPhoneStatus(3);
		}
	}
	
	/*
	 * Creates a new Call Recorder service
	 */
	
	@Override
    public void onCreate() {
        super.onCreate();
        // The return value is ignored. Without notification data the service stays in the
        // background.
        startForegroundNotification();
        
        // Set before the thread starts so its first poll sees the fresh-service state rather than
        // the default 0.
        recordingState = -2;
        
        if (inCallThread == null) {
			inCallThread = new InCallThread();
			inCallThread.start();
		}
        
    	callStateTracker = Log.getInstance(this).getCallStateTracker();
    	
        if (commandReceiver == null) {
        	commandReceiver = new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				if (intent == null) return;
    				if (intent.getAction() == null) return;
    				
    				if (intent.getAction().equalsIgnoreCase("action.cri.notification.update")) {
    					showNotification(false);
    				}
    				
    				// Check the stop command 'cause we are already told the call object state
    				if (intent.getAction().equals("telephony_status_action_stop_record")) {
    					// Stop requests only act on call recordings.
    					if (isCallRecording()) {
							stopActiveRecorder();
						}
    				}
    				
    				// Check the start command 'cause we are already told the call object state
    				if (intent.getAction().equals("telephony_status_action_start_record")) {
    					CallEventSink cb = Log.getInstance(null).getEventSink();
    					
    					// Only one call recording at a time. A second start request is ignored.
    					if (isCallRecording()) {
    						Log.log("CallRecorderService", "Already recording call cannot start a new one");
    						return;
    					}
    					
    					// With call recording globally off, the per-call allowance from the
    					// tracker decides. A null tracker blocks the start.
    					if (!Settings.isCallRecordingEnabled()) {
    						if (callStateTracker == null) return;
    						if (!callStateTracker.isRecordingAllowed()) return;
    					}
    					
						if (!hasRequiredPermissions()) {
	        				String message = "Insufficient app permissions to record calls";
	        				Log.log("CallRecorderService", message);
	    					
	    					cleanup(); // stop here
	    					
	    					if (cb != null) {
	    						cb.notifyStartFailure(message);
	    					}
	    					
	        				return;
	    				}
						
						if (Settings.getRecordPath() == null) {
	        				String message = "Call record storage location not set";
	        				Log.log("CallRecorderService", message);
	    					
	    					cleanup(); // stop here
	    					
	    					if (cb != null) {
	    						cb.notifyStartFailure(message);
	    					}
	    					
	        				return;
	    				}
	        			
	    				// Reset so a previous call's start time cannot leak into this duration.
	    				startTime = 0L;
	    				retryMode = false;
	    				recordingState = intent.getIntExtra(recTypeKey, 0);
	    				
	    				// Only type 2 goes on. Any other value, including the default 0 when the
	    				// extra is absent, is reported as a start failure and the state is set
	    				// to -1, stopped.
	    				if (recordingState != 2) {
	    					String label = "Unknown recording type: " + recordingState;
	        				Log.log("CallRecorderService", label);
	        				
	    					cleanup(); // stop here
	    					
	    					if (cb != null) {
	    						cb.notifyStartFailure(label);
	    					}
	    					
	    					recordingState = -1;
	        				return;
	    				} else {
	    					retryMode = true;
	    				}
	    				
	    				String rtype = "";
	    				
	    				switch(recordingState) {
	    					case 1: rtype = "REC_MIC"; break;
	    					case 2: rtype = "REC_CALL"; break;
	    					case 3: rtype = "REC_MANUAL"; break;
	    				}
	    				
	    				Log.log("CallRecorderService", "Recording for type: " + rtype);
	    				
	    				if (!prepareRecording()) {
	    					Log.log("CallRecorderService", "Failed to initialize call record");
	    					
	    					cleanup(); // stop here
	    					
	    					if (cb != null) {
	    						cb.notifyStartFailure("Failed to initialize call record");
	    					}
	    					
	    					recordingState = -1;
	    					return;
	    				}

	    				// manual recordings start no recorder here
	    				if (recordingState != 3) {
	    					if (recordingState == 2) {
								startRecording();
	    					} else if (recordingState == 1) {
	    						startStandardRecorder(true);
	    					}
	    				}
	    			}
    			}
    		};
    	
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction("telephony_status_action_start_record");
	    	filter.addAction("telephony_status_action_stop_record");
	    	filter.addAction("action.cri.notification.update");
	    	BroadcastHelper.getInstance(getApplicationContext()).registerReceiver(commandReceiver, filter);
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (commandReceiver != null) {
			BroadcastHelper.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
			commandReceiver = null;
		}
		
		if (inCallThread != null) {
			// Interrupting makes the thread leave its wait or sleep and run shutdownService.
			inCallThread.interrupt();
			inCallThread = null;
		}
		
		stopForeground(true);
		
		Log.log("CallRecorderService", "onDestroy");
	}
}
