/*
 * Drives a RestOn or Pillow over Bluetooth LE as one shared helper. A scan fills typeByAddress.
 * connectDevice opens a GATT link that becomes ready only after service discovery and a successful
 * notification descriptor write, and every command then runs as a Job on one worker thread. Each
 * command goes through request, which holds requestLock so that only one is outstanding, writes
 * the packet chunk by chunk and waits on waitLock while onNotify rebuilds packets and onPacket
 * matches the answer to Pending. Losing the link releases both waits through failWaiting. Posts
 * from the device feed realValues and the registered live handlers, and the history job chains
 * querySummary, queryHistoryDetail and the analysis upload.
 */
package com.drarono.eonreston.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.drarono.eonreston.bean.BaseClock;
import com.drarono.eonreston.bean.BleDevice;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.Pillow;
import com.drarono.eonreston.bean.RealTimeBean;
import com.drarono.eonreston.bean.RestOn;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.server.ClientAnalyzeData;
import com.drarono.eonreston.server.SleepCallBack;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.TimeUtill;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * The app's Bluetooth LE link to a RestOn (type 1) or Pillow (type 3): LE scan, GATT connection,
 * and the DataPacket protocol on top of it.
 *
 * <p>GATT layout (the code names no UUIDs, so these are fixed here): one service with a write
 * characteristic (app to device) and a notify characteristic (device to app, enabled through its
 * Client Characteristic Configuration descriptor). It is the Nordic UART Service layout, a plain
 * byte pipe:
 * <ul>
 * <li>service {@link #SERVICE_UUID} 6e400001-b5a3-f393-e0a9-e50e24dcca9e</li>
 * <li>write {@link #WRITE_UUID} 6e400002-b5a3-f393-e0a9-e50e24dcca9e (write with response)</li>
 * <li>notify {@link #NOTIFY_UUID} 6e400003-b5a3-f393-e0a9-e50e24dcca9e</li>
 * <li>CCC descriptor {@link #CCC_UUID} 00002902-0000-1000-8000-00805f9b34fb</li>
 * </ul>
 * Advertisement: the local name is the device name, and manufacturer data under company id
 * {@link #MANUFACTURER_ID} (0xffff) is [device type u8 (1 RestOn, 3 Pillow)][device id, 13 ASCII].
 *
 * <p>Packets are DataPacket frames. The app writes them in chunks of DataPacket.MAX_WRITE_SIZE
 * (20) bytes, each chunk waiting for onCharacteristicWrite; notifications are gathered in a
 * {@link Queue} and cut into packets by the length in the packet head (bad head CRC8 or packet
 * CRC32: the bytes are skipped). One request is outstanding at a time: a REQUEST is answered by a
 * RESPONSE with the same msgType and body sequence, a POST from the app by an ACK with the same
 * head sequence (rAck 0 = OK). The device's own POSTs (live values 0x07, raw samples 0x1d,
 * device status 0x05) are not acknowledged.
 *
 * <p>Record fields (StructureDesc type, 1 byte each) of the live reports and the history:
 * {@link #FIELD_BREATH}, {@link #FIELD_HEART} (per minute; live 0xff = no reading, history 0 while
 * out of bed),
 * {@link #FIELD_STATUS} (DataPacket.SleepStatusType), {@link #FIELD_STATUS_VALUE} (size of the
 * status event: body moves or turn-overs counted, seconds of a breath or heart stop, minutes out of
 * bed). A history record covers one minute (HistorySummary.timeStep 60).
 *
 * <p>Results reach ResultCallback.onResult on the main thread with these ids: 0 login (Boolean),
 * 6 version ("major.minor" of the software version, or null), 7 collect state (Integer 0/1; when
 * the device does not answer, the link is dropped instead), 8/9 start/stop collecting (Boolean),
 * 10/11 live view on/off (Boolean), 12 history range (DataPacket.HistoryRange, or null), 13/14 raw
 * view on/off (Boolean), 15 history download (Integer count of nights stored, -1 on failure),
 * 17 battery (Byte %, -1 on failure), 18 auto start (Boolean). States reach
 * BleStateChangedListener: 2 connected (notifications on), 0 disconnected, 100 low battery.
 */
public class BleHelper {
	private static final String TAG = "BleHelper";

	public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final int MANUFACTURER_ID = 0xffff;

	public static final byte FIELD_BREATH = 0x00;
	public static final byte FIELD_HEART = 0x01;
	public static final byte FIELD_STATUS = 0x02;
	public static final byte FIELD_STATUS_VALUE = 0x03;

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_LOW_POWER = 100;

	/** result ids given to ResultCallback.onResult */
	public static final int M_LOGIN = 0, M_VERSION = 6, M_STATUS = 7, M_START = 8, M_STOP = 9,
			M_REAL_ON = 10, M_REAL_OFF = 11, M_RANGE = 12, M_RAW_ON = 13, M_RAW_OFF = 14,
			M_DOWNLOAD = 15, M_POWER = 17, M_AUTO_START = 18;

	/**
	 * Times in ms. TIMEOUT and HISTORY_TIMEOUT are the wait for each try of a request, and
	 * WRITE_TIMEOUT is the wait for each 20-byte chunk's onCharacteristicWrite. SCAN_TIME is only
	 * the default scan length.
	 */
	private static final int SCAN_TIME = 10 * 1000;
	private static final int TIMEOUT = 3000;
	private static final int HISTORY_TIMEOUT = 6000;
	private static final int WRITE_TIMEOUT = 2000;
	/** history rows asked for per HISTORY_DATA_DOWN request (4 bytes each) */
	private static final int DETAIL_PAGE = 200;
	/** nights shorter than this many minutes are not analysed (as for cloud history) */
	private static final int MIN_RECORDS = 10;
	/**
	 * The largest packet length accepted from a head; a longer length is treated as a bad head and
	 * skipped. rxQueue is sized for two such packets plus one slot.
	 */
	private static final int MAX_PACKET = 2048;

	public interface BleScanListener {
		void onScanStart();

		void onBleScanFinish();

		void onBleScan(short deviceType, BleDevice device);
	}

	public interface BleStateChangedListener {
		void onStateChanged(int newState);
	}

	public interface ResultCallback {
		void onResult(int methodId, Object result);
	}

	private static BleHelper instance;

	public static synchronized BleHelper getInstance(Context context) {
		// Falls back to the given context when getApplicationContext returns null.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Keyed on the application context: a different one builds a new helper, which leaves the
		// old one's scan and link state behind.
		if (instance == null || instance.context != app) {
			// A new Application (a new test) gets a new helper; the old worker is ended.
			if (instance != null) {
				instance.worker.quit();
			}
			instance = new BleHelper(app);
		}
		return instance;
	}

	private final Context context;
	private final BluetoothAdapter adapter;
	/**
	 * Every listener and callback is called through this handler, on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * All GATT setup and every Job run on this single thread, so commands run one after another in
	 * the order they were posted.
	 */
	private final HandlerThread worker;
	private final Handler workHandler;

	// scanning (guarded by scanLock)
	private final Object scanLock = new Object();
	private BluetoothLeScanner scanner;
	private BleScanListener scanListener;
	/**
	 * Addresses already reported during the current scan; cleared when a new scan starts.
	 */
	private final HashSet<String> scanned = new HashSet<String>();
	/**
	 * Never cleared, so deviceType can still label the live values of a device found in an earlier
	 * scan.
	 */
	private final HashMap<String, Short> typeByAddress = new HashMap<String, Short>();

	// link (changed on the worker thread)
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCharacteristic writeChar;
	private volatile String address;
	/**
	 * True only from a successful CCC write until failWaiting, and request sends nothing while it
	 * is false.
	 */
	private volatile boolean ready;
	private BleStateChangedListener stateListener;
	/**
	 * Kept from the last login call, whether or not it succeeded, so that querySummary can put the
	 * device id on its Summary rows.
	 */
	private String loginDeviceId;

	// requests
	private final Object requestLock = new Object();
	/**
	 * Guards pending and its answer and failed fields: request waits on it, while onPacket and
	 * failWaiting set the fields and notify.
	 */
	private final Object waitLock = new Object();
	private Pending pending;
	/**
	 * onCharacteristicWrite sets writeDone and writeStatus under this lock, and writePacket waits
	 * on it for them.
	 */
	private final Object writeLock = new Object();
	private boolean writeDone;
	private int writeStatus;
	/**
	 * Filled by onNotify on the GATT callback thread and emptied when notifications are enabled;
	 * all access is synchronized on the queue.
	 */
	private final Queue rxQueue = new Queue(2 * MAX_PACKET + 1);

	// device posts
	private final ArrayList<Handler> realHandlers = new ArrayList<Handler>();
	/**
	 * Kept between live reports: a row without a heart or breath column keeps the last values, and
	 * mLeaveTime adds up across out-of-bed rows that follow one another.
	 */
	private final RealTimeValues realValues = new RealTimeValues();
	private SleepCallBack rawDataCB;

	/**
	 * The single outstanding request. A RESPONSE must match msgType and seq from the body, while
	 * an ACK must match packSeq from the head. wantAck says which of the two counts as the answer.
	 */
	private static class Pending {
		final byte msgType;
		final short seq;
		final byte packSeq;
		final boolean wantAck;
		DataPacket answer;
		boolean failed;

		Pending(byte msgType, short seq, byte packSeq, boolean wantAck) {
			this.msgType = msgType;
			this.seq = seq;
			this.packSeq = packSeq;
			this.wantAck = wantAck;
		}
	}

	private BleHelper(Context context) {
		this.context = context;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Falls back to the default adapter when the service is missing; adapter can still be
		// null, which isBluetoothOpen and connectDevice check.
		adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
		worker = new HandlerThread(TAG);
		// The worker runs until getInstance replaces this helper and quits it.
		worker.start();
		workHandler = new Handler(worker.getLooper());
	}

	public boolean isBluetoothOpen() {
		return adapter != null && adapter.isEnabled();
	}

	// ---------------------------------------------------------------- scan

	public void scanBleDevice(BleScanListener listener) {
		scanBleDevice(SCAN_TIME, listener);
	}

	/**
	 * Scans for timeoutMs. Each device is reported once per scan; onBleScanFinish comes once, at
	 * the timeout or at stopScan. A new scan ends the one running.
	 */
	public void scanBleDevice(int timeoutMs, final BleScanListener listener) {
		synchronized (scanLock) {
			// Ends any scan already running first, so its listener gets onBleScanFinish before
			// this scan's onScanStart is posted.
			stopScan();
			scanListener = listener;
			scanned.clear();
			post(new Runnable() {
				@Override
				public void run() {
					listener.onScanStart();
				}
			});
			// With no scanner (for example, Bluetooth is off), stopScan still posts
			// onBleScanFinish because scanListener is already set. Every scan therefore gives its
			// listener a start and a finish.
			scanner = isBluetoothOpen() ? adapter.getBluetoothLeScanner() : null;
			if (scanner == null) {
				stopScan();
				return;
			}
			// The timeout is posted before startScan, and the failure paths remove it through
			// stopScan.
			mainHandler.postDelayed(scanTimeout, timeoutMs);
			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			try {
				// No filters are used; onFound keeps only advertisements whose manufacturer data
				// names a RestOn or Pillow.
				scanner.startScan(null, settings, scanCallback);
			} catch (RuntimeException e) {
				LogUtil.showMsg(TAG + " startScan " + e);
				stopScan();
			}
		}
	}

	public void stopScan() {
		synchronized (scanLock) {
			// The listener is read and cleared under the lock, so a second call, or a call with no
			// scan running, returns early and onBleScanFinish comes only once.
			final BleScanListener listener = scanListener;
			if (listener == null) {
				return;
			}
			scanListener = null;
			mainHandler.removeCallbacks(scanTimeout);
			if (scanner != null) {
				try {
					scanner.stopScan(scanCallback);
				} catch (RuntimeException e) {
					LogUtil.showMsg(TAG + " stopScan " + e);
				}
				scanner = null;
			}
			post(new Runnable() {
				@Override
				public void run() {
					listener.onBleScanFinish();
				}
			});
		}
	}

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onFound(result);
		}

		@Override
		public void onBatchScanResults(java.util.List<ScanResult> results) {
			for (ScanResult r : results) {
				onFound(r);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			LogUtil.showMsg(TAG + " scan failed " + errorCode);
			stopScan();
		}
	};

	private void onFound(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		byte[] data = record == null ? null : record.getManufacturerSpecificData(MANUFACTURER_ID);
		// At least 14 bytes are needed, the type byte plus the 13-byte id; any type other than 1
		// or 3 is ignored.
		if (data == null || data.length < 14 || (data[0] != 1 && data[0] != 3)) {
			return;
		}
		final short type = data[0];
		final BleDevice device = type == 1 ? new RestOn() : new Pillow();
		// trim removes the padding around an id shorter than 13 characters.
		device.deviceId = new String(data, 1, 13).trim();
		device.deviceName = record.getDeviceName() != null ? record.getDeviceName() : device.deviceId;
		device.address = result.getDevice().getAddress();
		final BleScanListener listener;
		synchronized (scanLock) {
			listener = scanListener;
			// A null listener means the scan ended while this result was on its way, and a false
			// from add means the address was already reported in this scan.
			if (listener == null || !scanned.add(device.address)) {
				return;
			}
			// Recorded only for results that were reported, so typeByAddress knows only devices
			// that passed the filter above.
			typeByAddress.put(device.address, type);
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onBleScan(type, device);
			}
		});
	}

	// ---------------------------------------------------------------- connection

	/**
	 * Connects to mac; the listener hears 2 once the notifications are on. Already connected to
	 * mac: 2 at once.
	 */
	public void connectDevice(final String mac, BleStateChangedListener listener) {
		// Set at once, before the worker runs, so any later event of the previous link is also
		// heard by this listener.
		stateListener = listener;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				// A request for the link already open is answered with 2 without reconnecting.
				if (ready && mac.equalsIgnoreCase(address)) {
					postState(STATE_CONNECTED);
					return;
				}
				// Closes any other link first, which also gives up a request still waiting on it.
				closeGatt();
				if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
					postState(STATE_DISCONNECTED);
					return;
				}
				BluetoothDevice device = adapter.getRemoteDevice(mac);
				// Set before connecting so that deviceType and the check above use the new
				// address.
				address = mac;
				LogUtil.showMsg(TAG + " connectGatt " + mac);
				// API 23 and later can ask for the LE transport explicitly. autoConnect false
				// makes a direct attempt instead of waiting in the background.
				if (Build.VERSION.SDK_INT >= 23) {
					gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
				} else {
					gatt = device.connectGatt(context, false, gattCallback);
				}
			}
		});
	}

	public void disconnect() {
		// A local copy, because gatt can change on the worker before the posted task runs.
		final BluetoothGatt g = gatt;
		if (g == null) {
			return;
		}
		// at once, so that a request waiting for an answer is released by the disconnection
		g.disconnect();
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				// Uses the captured g, so the task does nothing if a newer link has replaced it by
				// then.
				linkLost(g);
			}
		});
	}

	/** Ends the link, answers a waiting request with nothing and tells the listener (0). */
	private void linkLost(BluetoothGatt g) {
		// A stale call from a link that is already replaced must not close the current one.
		if (g != gatt) {
			return;
		}
		closeGatt();
		postState(STATE_DISCONNECTED);
	}

	private void closeGatt() {
		BluetoothGatt g = gatt;
		// Cleared before disconnect, so the disconnect callback of g finds g != gatt and its
		// posted linkLost does nothing.
		gatt = null;
		writeChar = null;
		if (g != null) {
			g.disconnect();
			g.close();
		}
		failWaiting();
	}

	/** No more answers can come: a waiting request or chunk write gives up now. */
	private void failWaiting() {
		// ready goes false first: the wait loops in writePacket and request test it, and request
		// stops retrying.
		ready = false;
		synchronized (waitLock) {
			if (pending != null) {
				pending.failed = true;
				waitLock.notifyAll();
			}
		}
		synchronized (writeLock) {
			// writeDone is left false, so the woken writePacket sees a failed chunk and returns
			// false.
			writeLock.notifyAll();
		}
	}

	private void postState(final int state) {
		// Read once, so a listener replaced meanwhile does not receive this state.
		final BleStateChangedListener listener = stateListener;
		if (listener == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onStateChanged(state);
			}
		});
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
			LogUtil.showMsg(TAG + " connection status:" + status + ",state:" + newState);
			// A connection that did not succeed and is not reported as disconnected is ignored
			// here.
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				workHandler.post(new Runnable() {
					@Override
					public void run() {
						// A false from discoverServices means discovery could not start, so the
						// link is dropped.
						if (g == gatt && !g.discoverServices()) {
							g.disconnect();
							linkLost(g);
						}
					}
				});
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Called straight from the callback thread, because the worker may be blocked in a
				// wait and could not run the posted task until it times out.
				if (g == gatt) {
					// the worker may be waiting for an answer: release it first
					failWaiting();
				}
				workHandler.post(new Runnable() {
					@Override
					public void run() {
						linkLost(g);
					}
				});
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, int status) {
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					if (g != gatt) {
						return;
					}
					BluetoothGattService service = g.getService(SERVICE_UUID);
					BluetoothGattCharacteristic w = service == null ? null : service.getCharacteristic(WRITE_UUID);
					BluetoothGattCharacteristic n = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
					BluetoothGattDescriptor ccc = n == null ? null : n.getDescriptor(CCC_UUID);
					// setCharacteristicNotification only turns on local delivery; the device
					// starts notifying after the CCC descriptor write below succeeds.
					boolean ok = w != null && ccc != null && g.setCharacteristicNotification(n, true);
					if (ok) {
						// writeChar is set here, but commands are still refused until
						// onDescriptorWrite sets ready.
						writeChar = w;
						ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						ok = g.writeDescriptor(ccc);
					}
					if (!ok) {
						LogUtil.showMsg(TAG + " no usable service");
						g.disconnect();
						linkLost(g);
					}
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
			// Only the CCC write belongs to the link setup; other descriptor writes are ignored.
			if (!CCC_UUID.equals(descriptor.getUuid())) {
				return;
			}
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					if (g != gatt) {
						return;
					}
					if (status != BluetoothGatt.GATT_SUCCESS) {
						g.disconnect();
						linkLost(g);
						return;
					}
					// Bytes left from an earlier link are thrown away so that packet parsing
					// starts clean.
					synchronized (rxQueue) {
						rxQueue.clear();
					}
					ready = true;
					postState(STATE_CONNECTED);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			// The characteristic is not checked: writePacket is the only code here that writes a
			// characteristic.
			synchronized (writeLock) {
				writeDone = true;
				writeStatus = status;
				writeLock.notifyAll();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			if (g == gatt && NOTIFY_UUID.equals(characteristic.getUuid())) {
				onNotify(characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
			if (g == gatt && NOTIFY_UUID.equals(characteristic.getUuid())) {
				onNotify(value);
			}
		}
	};

	// ---------------------------------------------------------------- packets

	/** Writes one packet in 20-byte chunks, each after the previous one is acknowledged. */
	private boolean writePacket(byte[] data) {
		for (int off = 0; off < data.length; off += DataPacket.MAX_WRITE_SIZE) {
			// For example, a 45-byte packet goes out as chunks of 20, 20 and 5 bytes, each waiting
			// for its own callback.
			byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + DataPacket.MAX_WRITE_SIZE));
			synchronized (writeLock) {
				BluetoothGatt g = gatt;
				BluetoothGattCharacteristic c = writeChar;
				if (g == null || c == null) {
					return false;
				}
				writeDone = false;
				c.setValue(chunk);
				// The default write type asks for a response, so onCharacteristicWrite reports
				// that the device accepted each chunk.
				c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				if (!g.writeCharacteristic(c)) {
					return false;
				}
				long end = System.currentTimeMillis() + WRITE_TIMEOUT;
				// Waiting stops when the callback arrives, when the link is lost or replaced, or
				// after WRITE_TIMEOUT per chunk; wait releases writeLock so that the callback can
				// take it.
				while (!writeDone && ready && gatt == g && System.currentTimeMillis() < end) {
					try {
						writeLock.wait(Math.max(1, end - System.currentTimeMillis()));
					} catch (InterruptedException e) {
						return false;
					}
				}
				// A timeout and a GATT error both fail the whole packet, and request then counts
				// the try as failed.
				if (!writeDone || writeStatus != BluetoothGatt.GATT_SUCCESS) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sends msgType with content as a REQUEST (or as a POST when post is true) and waits up to
	 * timeoutMs for its RESPONSE (or ACK), trying tries times. Returns the answer, or null.
	 */
	private DataPacket request(boolean post, byte msgType, DataPacket.BasePacket content, int timeoutMs, int tries) {
		// Serialises requests from the worker with those from callers of the blocking methods,
		// such as the firmware upload.
		synchronized (requestLock) {
			// Stops trying at once when the link drops; for example, with TIMEOUT and 2 tries a
			// dead device gives null after about 6 s plus the write time.
			for (int t = 0; t < tries && ready; t++) {
				DataPacket p = new DataPacket();
				// Each try builds a new packet and a new Pending, so only an answer that matches
				// this try's sequence numbers is accepted.
				p.msg = new DataPacket.PacketBody(msgType, DataPacket.getSenquence(), content);
				p.fill(post ? DataPacket.PacketType.FA_POST : DataPacket.PacketType.FA_REQUEST, DataPacket.getPackSenquence());
				// Only the first head.length bytes of the buffer are the packet; the mask reads
				// that length as unsigned.
				byte[] bytes = Arrays.copyOf(p.buffer.array(), p.head.length & 0xffff);
				Pending w = new Pending(msgType, p.msg.senquence, p.head.senquence, post);
				synchronized (waitLock) {
					// pending is set before writing so that an answer arriving during the chunk
					// writes is not missed.
					pending = w;
				}
				boolean written = writePacket(bytes);
				synchronized (waitLock) {
					long end = System.currentTimeMillis() + timeoutMs;
					// A failed write skips the wait and goes straight to the next try.
					while (written && w.answer == null && !w.failed && System.currentTimeMillis() < end) {
						try {
							waitLock.wait(Math.max(1, end - System.currentTimeMillis()));
						} catch (InterruptedException e) {
							break;
						}
					}
					// Cleared under the lock, so a late answer finds no request and is dropped.
					pending = null;
				}
				if (w.answer != null) {
					return w.answer;
				}
				LogUtil.showMsg(TAG + " no answer to msg " + msgType + (written ? "" : " (write failed)"));
			}
			return null;
		}
	}

	private DataPacket request(byte msgType, DataPacket.BasePacket content) {
		return request(false, msgType, content, TIMEOUT, 2);
	}

	/** Gathers notified bytes and cuts whole packets out by the length in their head. */
	private void onNotify(byte[] value) {
		if (value == null) {
			return;
		}
		ArrayList<byte[]> packets = new ArrayList<byte[]>();
		// This runs on the GATT callback thread. Packets are only gathered under the lock and are
		// handled after it is released.
		synchronized (rxQueue) {
			for (byte b : value) {
				rxQueue.write(b);
			}
			while (true) {
				// Drops bytes until the two precode bytes lead the queue, which resyncs after a
				// bad or cut packet.
				while (queued() >= 2 && (rxQueue.get(0) != DataPacket.PacketHead.PRECODE_0
						|| rxQueue.get(1) != DataPacket.PacketHead.PRECODE_1)) {
					rxQueue.read();
				}
				if (queued() < DataPacket.PacketHead.SIZE) {
					break;
				}
				byte[] h = new byte[DataPacket.PacketHead.SIZE];
				for (int i = 0; i < h.length; i++) {
					h[i] = rxQueue.get(i);
				}
				DataPacket.PacketHead head = new DataPacket.PacketHead();
				// A head that fails to parse (for example, a bad CRC8) gets length 0 and is
				// rejected just below.
				int len = head.parse(h) ? head.length & 0xffff : 0;
				// A length below the head size plus 5, or above MAX_PACKET, cannot be a packet.
				// One byte is dropped and the precode search starts again, so a false precode
				// found inside data costs only one byte.
				if (len < DataPacket.PacketHead.SIZE + 5 || len > MAX_PACKET) {
					rxQueue.read();
					continue;
				}
				// The packet is incomplete, so its bytes stay queued until the next notification.
				if (queued() < len) {
					break;
				}
				byte[] packet = new byte[len];
				for (int i = 0; i < len; i++) {
					packet[i] = (byte) rxQueue.read();
				}
				packets.add(packet);
			}
		}
		for (byte[] packet : packets) {
			onPacket(packet);
		}
	}

	private int queued() {
		// The fill of the circular queue; for example, with size() 10, front 8 and rear 3 it is (3
		// - 8 + 10) % 10 = 5.
		return (rxQueue.rear - rxQueue.front + rxQueue.size()) % rxQueue.size();
	}

	private void onPacket(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		DataPacket p = new DataPacket(0);
		// check verifies the whole packet, such as its CRC32, before the body is parsed; a failure
		// drops it without any reply.
		if (!DataPacket.check(buffer) || p.parseBuffer(buffer) == null) {
			LogUtil.showMsg(TAG + " bad packet dropped");
			return;
		}
		byte type = p.head.type;
		if (type == DataPacket.PacketType.FA_ACK || type == DataPacket.PacketType.FA_RESPONSE) {
			synchronized (waitLock) {
				Pending w = pending;
				// An answer that arrives with no request waiting, such as after a timeout, is
				// dropped.
				if (w == null) {
					return;
				}
				if (type == DataPacket.PacketType.FA_ACK && w.packSeq == p.head.senquence) {
					if (w.wantAck) {
						w.answer = p;
					} else {
						// the device refused the request (bad type, length or CRC)
						w.failed = true;
					}
				} else if (type == DataPacket.PacketType.FA_RESPONSE && !w.wantAck && w.msgType == p.msg.type
						&& w.seq == p.msg.senquence) {
					w.answer = p;
				}
				// Notifies even when nothing matched; the waiter checks its fields again and keeps
				// waiting.
				waitLock.notifyAll();
			}
		} else if (type == DataPacket.PacketType.FA_POST) {
			onPost(p);
		}
	}

	private void onPost(DataPacket p) {
		DataPacket.BasePacket content = p.msg.content;
		if (content instanceof DataPacket.MsgRealUpReport) {
			onRealtime((DataPacket.MsgRealUpReport) content);
		} else if (content instanceof DataPacket.MsgRealRawUpReport) {
			final int[] samples = ((DataPacket.MsgRealRawUpReport) content).values;
			final SleepCallBack cb = rawDataCB;
			// The samples go to the callback with 0 as its first argument, on the main thread.
			if (cb != null && samples != null) {
				post(new Runnable() {
					@Override
					public void run() {
						cb.sleepCallBack(0, samples);
					}
				});
			}
		} else if (content instanceof DataPacket.MsgDeviceStatusReport) {
			DataPacket.DeviceStatus status = ((DataPacket.MsgDeviceStatusReport) content).status;
			for (int i = 0; status != null && i < status.items.length; i++) {
				// Any non-zero DEV_LOW_POWER item raises 100; a report with several such items
				// raises it once for each.
				if (status.items[i].type == DataPacket.DeviceStatusType.DEV_LOW_POWER && status.items[i].value != 0) {
					postState(STATE_LOW_POWER);
				}
			}
		}
	}

	/** Each row of a live report becomes a RealTimeBean (what = 3) for the live handlers. */
	private void onRealtime(DataPacket.MsgRealUpReport report) {
		if (report.values == null || report.desc == null) {
			return;
		}
		for (int[] row : report.values) {
			RealTimeValues v;
			synchronized (realValues) {
				// status starts from the last row's value, so a row without a status column keeps
				// the previous status, and value defaults to 0.
				int status = realValues.type, value = 0;
				for (int j = 0; j < row.length; j++) {
					// descs[j] says what column j holds; field types not listed here are skipped.
					switch (report.desc.descs[j].type) {
						case FIELD_BREATH:
							realValues.mBreath = (char) (row[j] & 0xff);
							break;
						case FIELD_HEART:
							realValues.mHeartBeat = (char) (row[j] & 0xff);
							break;
						case FIELD_STATUS:
							status = (byte) row[j];
							break;
						case FIELD_STATUS_VALUE:
							value = row[j] & 0xff;
							break;
					}
				}
				realValues.type = status;
				// Only the counter that matches the current status gets the event size, and the
				// others reset to 0. For example, three SLEEP_LEAVE rows in a row with value 2
				// give mLeaveTime 2, 4 and 6, and any other status resets it to 0.
				realValues.mBodyMove = (char) (status == DataPacket.SleepStatusType.SLEEP_BODYMOVE ? value : 0);
				realValues.mTurnOver = (char) (status == DataPacket.SleepStatusType.SLEEP_TURN_OVER ? value : 0);
				realValues.mBreathStop = (char) (status == DataPacket.SleepStatusType.SLEEP_B_STOP ? value : 0);
				realValues.mHeartStop = (char) (status == DataPacket.SleepStatusType.SLEEP_H_STOP ? value : 0);
				realValues.mLeave = (char) (status == DataPacket.SleepStatusType.SLEEP_LEAVE ? 1 : 0);
				realValues.mLeaveTime = status == DataPacket.SleepStatusType.SLEEP_LEAVE ? realValues.mLeaveTime + value : 0;
				// A snapshot is taken under the lock, so the bean is built from stable values
				// while the next report may already be updating realValues.
				v = realValues.clone();
			}
			// Room values stay invalid: a RestOn/Pillow has no room sensors.
			RealTimeBean bean = RealTimeBean.byte2RealTimeBean(null);
			bean.setDeviceState(deviceType());
			bean.setStatus((byte) v.type);
			// A live reading of 0xff (no reading) reaches the bean as 255.
			bean.setHeartRate((short) v.mHeartBeat);
			bean.setBreathRate((short) v.mBreath);
			synchronized (realHandlers) {
				for (Handler h : realHandlers) {
					// Every handler receives the same bean object with what = 3.
					h.obtainMessage(3, bean).sendToTarget();
				}
			}
		}
	}

	private short deviceType() {
		Short type;
		synchronized (scanLock) {
			// Uses the type seen in a scan for the connected address, then the bound device's
			// type, and finally 1 (RestOn).
			type = typeByAddress.get(address);
		}
		if (type != null) {
			return type;
		}
		return GlobalInfo.userInfo.bleDevice != null ? GlobalInfo.userInfo.bleDevice.getDeviceType() : 1;
	}

	private void post(Runnable r) {
		mainHandler.post(r);
	}

	private void deliver(final ResultCallback cb, final int id, final Object result) {
		LogUtil.showMsg(TAG + " result " + id + ":" + result);
		// With a null cb the result is only logged.
		if (cb != null) {
			post(new Runnable() {
				@Override
				public void run() {
					cb.onResult(id, result);
				}
			});
		}
	}

	/** Runs a request on the worker and hands its result to cb under id. */
	private abstract class Job implements Runnable {
		final ResultCallback cb;
		final int id;

		Job(ResultCallback cb, int id) {
			this.cb = cb;
			this.id = id;
		}

		abstract Object call();

		@Override
		public void run() {
			// call runs on the worker and may block there, while the result reaches cb on the main
			// thread.
			deliver(cb, id, call());
		}
	}

	private static byte retCode(DataPacket answer) {
		// No answer, or an answer of a type not listed here, gives the unknown error. An ACK keeps
		// its code in rAck, while the responses keep theirs in retCode.
		if (answer == null) {
			return DataPacket.ErrType.MSG_ERROR_UNKOWN;
		}
		DataPacket.BasePacket c = answer.msg.content;
		if (c instanceof DataPacket.MsgResultCodeResponse) {
			return ((DataPacket.MsgResultCodeResponse) c).retCode;
		} else if (c instanceof DataPacket.MsgLoginResponse) {
			return ((DataPacket.MsgLoginResponse) c).retCode;
		} else if (c instanceof DataPacket.MsgUpdateUpResponse) {
			return ((DataPacket.MsgUpdateUpResponse) c).retCode;
		} else if (c instanceof DataPacket.MsgAckReport) {
			return ((DataPacket.MsgAckReport) c).rAck;
		}
		return DataPacket.ErrType.MSG_ERROR_UNKOWN;
	}

	// ---------------------------------------------------------------- commands

	/** MSG_LOGIN: device id, the phone's time (the device sets its clock), member id and time zone. */
	public void login(final String deviceId, final int userId, ResultCallback cb) {
		// Stored at once, even if login later fails; querySummary then labels nights with this id.
		loginDeviceId = deviceId;
		workHandler.post(new Job(cb, M_LOGIN) {
			@Override
			Object call() {
				// The id's bytes are padded with zeros or cut to 13, the id length in the
				// advertisement.
				byte[] id = Arrays.copyOf((deviceId != null ? deviceId : "").getBytes(), 13);
				DataPacket.StructureDesc desc = new DataPacket.StructureDesc(new DataPacket.StructureDesc.FieldDesc[] {
						new DataPacket.StructureDesc.FieldDesc(DataPacket.LoginType.LOGIN_MEMBER_ID, (byte) 4),
						new DataPacket.StructureDesc.FieldDesc(DataPacket.LoginType.LOGIN_TIMEZONE, (byte) 4) });
				// The offset in seconds; for example, GetTimeZone 8 gives 28800 and 5.5 gives
				// 19800.
				int timezone = (int) (TimeUtill.GetTimeZone() * 3600);
				DataPacket.MsgLoginRequest req = new DataPacket.MsgLoginRequest(id, TimeUtill.getCurrentTimeInt(), desc,
						new Object[] { Integer.valueOf(userId), Integer.valueOf(timezone) });
				return Boolean.valueOf(retCode(request(DataPacket.PacketMsgType.MSG_LOGIN, req)) == 0);
			}
		});
	}

	public void getDeviceVersion(ResultCallback cb) {
		workHandler.post(new Job(cb, M_VERSION) {
			@Override
			Object call() {
				DataPacket answer = request(DataPacket.PacketMsgType.MSG_DEVICE_VERSION, new DataPacket.BasePacket());
				DataPacket.MsgDeviceVersionResponse r = answer == null ? null
						: (DataPacket.MsgDeviceVersionResponse) answer.msg.content;
				if (r == null || r.retCode != 0) {
					return null;
				}
				// The masks make the bytes unsigned; for example, major 1 and minor 12 give
				// "1.12".
				return (r.SWVersion.major & 0xff) + "." + (r.SWVersion.minor & 0xff);
			}
		});
	}

	/** The collect state; a device that does not answer within timeoutMs (twice) is dropped. */
	public void getDeviceStatus(final int timeoutMs, final ResultCallback cb) {
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				// The caller chooses the wait for each try; there are always 2 tries.
				DataPacket answer = request(false, DataPacket.PacketMsgType.MSG_DEVICE_GET_SAMPLING,
						new DataPacket.BasePacket(), timeoutMs, 2);
				DataPacket.MsgGetSamplingResponse r = answer == null ? null
						: (DataPacket.MsgGetSamplingResponse) answer.msg.content;
				if (r != null && r.retCode == 0) {
					deliver(cb, M_STATUS, Integer.valueOf(r.status));
				} else {
					// No answer is treated as a dead link: the gatt is closed, the listener hears
					// 0 and cb is never called.
					BluetoothGatt g = gatt;
					if (g != null) {
						g.disconnect();
						linkLost(g);
					} else {
						postState(STATE_DISCONNECTED);
					}
				}
			}
		});
	}

	public void startCollect(ResultCallback cb) {
		setSampling(cb, M_START, DataPacket.SamplingStatusType.SAMPLING_ING);
	}

	public void stopCollect(ResultCallback cb) {
		setSampling(cb, M_STOP, DataPacket.SamplingStatusType.SAMPLING_NONE);
	}

	/** MSG_DEVICE_SET_SAMPLING with the phone's time: the night starts or ends then. */
	private void setSampling(ResultCallback cb, int id, final byte status) {
		workHandler.post(new Job(cb, id) {
			@Override
			Object call() {
				// The device records the phone's current time with the new sampling state.
				DataPacket.MsgSetSamplingRequest req = new DataPacket.MsgSetSamplingRequest(TimeUtill.getCurrentTimeInt(), status);
				return Boolean.valueOf(retCode(request(DataPacket.PacketMsgType.MSG_DEVICE_SET_SAMPLING, req)) == 0);
			}
		});
	}

	public void startSeeRealtimeData(ResultCallback cb) {
		notice(cb, M_REAL_ON, DataPacket.NoticeType.NOTICE_GEBIN_REAL);
	}

	public void stopSeeRealtimeData(ResultCallback cb) {
		notice(cb, M_REAL_OFF, DataPacket.NoticeType.NOTICE_END_REAL);
	}

	public void startSeeRawData(ResultCallback cb) {
		notice(cb, M_RAW_ON, DataPacket.NoticeType.NOTICE_GEBIN_REAL_RAW);
	}

	public void stopSeeRawData(ResultCallback cb) {
		notice(cb, M_RAW_OFF, DataPacket.NoticeType.NOTICE_END_REAL_RAW);
	}

	/** MSG_NOTICE POST with one item; the device ACKs it. */
	private void notice(ResultCallback cb, int id, final byte noticeType) {
		workHandler.post(new Job(cb, id) {
			@Override
			Object call() {
				DataPacket.MsgNoticeReport req = new DataPacket.MsgNoticeReport(new DataPacket.MsgNoticeReport.NoticeItem(noticeType));
				// Sent as a POST, so the answer is an ACK, and retCode reads its rAck.
				return Boolean.valueOf(retCode(request(true, DataPacket.PacketMsgType.MSG_NOTICE, req, TIMEOUT, 2)) == 0);
			}
		});
	}

	public void setRealHandler(Handler handler) {
		synchronized (realHandlers) {
			// A handler already registered is not added twice.
			if (handler != null && !realHandlers.contains(handler)) {
				realHandlers.add(handler);
			}
		}
	}

	public void removeRealHandler(Handler handler) {
		synchronized (realHandlers) {
			realHandlers.remove(handler);
		}
	}

	public void setRawDataCB(SleepCallBack cb) {
		rawDataCB = cb;
	}

	/**
	 * MSG_DEVICE_CONFIG_UP with DEVICE_CONFIG_REAL_TIME = value: the pace the device keeps between
	 * its notifications. Sent in the background; false when there is no link.
	 */
	public boolean setRealTimeFrequency(final int value) {
		// true only means the request was queued; its outcome is only logged.
		if (!ready) {
			return false;
		}
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				DataPacket.MsgSetDeviceConfigRequest req = new DataPacket.MsgSetDeviceConfigRequest(new DataPacket.DeviceConfigItem[] {
						new DataPacket.DeviceConfigItem(DataPacket.DeviceConfigType.DEVICE_CONFIG_REAL_TIME, value) });
				LogUtil.showMsg(TAG + " real time config " + value + ":" + retCode(request(DataPacket.PacketMsgType.MSG_DEVICE_CONFIG_UP, req)));
			}
		});
		return true;
	}

	/** MSG_SET_SLEEP_REMIND: the device starts collecting by itself at hour:minute on the repeat days. */
	public void setRestonAutoStart(final BaseClock clock, ResultCallback cb) {
		workHandler.post(new Job(cb, M_AUTO_START) {
			@Override
			Object call() {
				DataPacket.MsgSetSleepRemindRequest req = new DataPacket.MsgSetSleepRemindRequest(clock);
				// With a null clock, && stops before request, so nothing is sent and the result is
				// false.
				return Boolean.valueOf(clock != null && retCode(request(DataPacket.PacketMsgType.MSG_SET_SLEEP_REMIND, req)) == 0);
			}
		});
	}

	public void getPowerStatus(ResultCallback cb) {
		workHandler.post(new Job(cb, M_POWER) {
			@Override
			Object call() {
				DataPacket answer = request(DataPacket.PacketMsgType.MSG_DEVICE_GET_POWER_STATUS, new DataPacket.BasePacket());
				DataPacket.MsgGetDevicePowerStatusResponse r = answer == null ? null
						: (DataPacket.MsgGetDevicePowerStatusResponse) answer.msg.content;
				// -1 marks failure and is kept apart from a real 0 %.
				return Byte.valueOf(r != null && r.retCode == 0 ? r.batteryPer : -1);
			}
		});
	}

	// ---------------------------------------------------------------- history

	private DataPacket.MsgHistoryQueryResponse historyQuery(byte type, int start, int end) {
		DataPacket.MsgHistoryQueryRequest req = new DataPacket.MsgHistoryQueryRequest(type, new DataPacket.HistoryQuery(start, end));
		DataPacket answer = request(false, DataPacket.PacketMsgType.MSG_HISTORY_DATA_QUERY, req, HISTORY_TIMEOUT, 2);
		DataPacket.MsgHistoryQueryResponse r = answer == null ? null : (DataPacket.MsgHistoryQueryResponse) answer.msg.content;
		// Null for no answer or a non-zero code, which are both treated as failure.
		return r != null && r.retCode == 0 ? r : null;
	}

	/** H_QUERY_RANGE over [start, end]: how many nights and the first and last start times. */
	public void queryHistoryRange(final int start, final int end, ResultCallback cb) {
		workHandler.post(new Job(cb, M_RANGE) {
			@Override
			Object call() {
				DataPacket.MsgHistoryQueryResponse r = historyQuery(DataPacket.HistoryQueryType.H_QUERY_RANGE, start, end);
				if (r == null) {
					return null;
				}
				// A good answer without items gives an empty HistoryRange, so null means only
				// failure.
				return r.responseMsg != null && r.responseMsg.length > 0 ? r.responseMsg[0] : new DataPacket.HistoryRange();
			}
		});
	}

	/**
	 * H_QUERY_SUMMARY over [start, end] (blocking): the nights stored on the device, oldest
	 * first, as Summary rows of the current member. A full page (the device's limit) is followed
	 * by a query after its last night. Null when the device does not answer.
	 */
	public ArrayList<Summary> querySummary(short devType, int start, int end) {
		ArrayList<Summary> list = new ArrayList<Summary>();
		// Uses the id from login, then the bound device's id; it may still be null.
		String deviceId = loginDeviceId != null ? loginDeviceId
				: GlobalInfo.userInfo.bleDevice != null ? GlobalInfo.userInfo.bleDevice.deviceId : null;
		while (true) {
			DataPacket.MsgHistoryQueryResponse r = historyQuery(DataPacket.HistoryQueryType.H_QUERY_SUMMARY, start, end);
			if (r == null) {
				return null;
			}
			// A good answer without items ends paging with the nights gathered so far.
			if (r.responseMsg == null) {
				return list;
			}
			for (DataPacket.BasePacket item : r.responseMsg) {
				DataPacket.HistorySummary hs = (DataPacket.HistorySummary) item;
				Summary s = new Summary();
				s.setDeviceId(deviceId);
				s.setSource(devType);
				s.setMemberId(memberId());
				s.setStartTime(hs.startTime);
				s.setTimeStep(hs.timeStep);
				s.setRecordCount(hs.recordCount);
				s.setStopMode(hs.stopMode);
				s.setTimezone(TimeUtill.GetTimeZone());
				list.add(s);
				// start moves past each night, so a follow-up query begins one second after the
				// last night listed; for example, a page of 100 asks again, while a page of 37
				// ends the loop.
				start = hs.startTime + 1;
			}
			// a page smaller than this cannot have been cut by the packet size
			if (r.responseMsg.length < 100) {
				return list;
			}
		}
	}

	/** HISTORY_DATA_DOWN of the night starting at time (blocking): count per-minute records, or null. */
	public Detail queryHistoryDetail(int time, int count) {
		// Asks for four one-byte columns. The answer's own desc places each value, so columns
		// returned in another order still land in the right array.
		DataPacket.StructureDesc desc = new DataPacket.StructureDesc(new DataPacket.StructureDesc.FieldDesc[] {
				new DataPacket.StructureDesc.FieldDesc(FIELD_BREATH, (byte) 1),
				new DataPacket.StructureDesc.FieldDesc(FIELD_HEART, (byte) 1),
				new DataPacket.StructureDesc.FieldDesc(FIELD_STATUS, (byte) 1),
				new DataPacket.StructureDesc.FieldDesc(FIELD_STATUS_VALUE, (byte) 1) });
		// The arrays are sized from count; a count of 0 skips the loop and returns a Detail with
		// empty arrays.
		byte[] breath = new byte[count], status = new byte[count], statusValue = new byte[count];
		short[] heart = new short[count];
		int index = 0;
		while (index < count) {
			// For example, count 450 asks for 200 rows at 0, 200 at 200 and then 50 at 400.
			int n = Math.min(DETAIL_PAGE, count - index);
			DataPacket.MsgHistoryDownRequest req = new DataPacket.MsgHistoryDownRequest(time, index, (short) n, desc);
			DataPacket answer = request(false, DataPacket.PacketMsgType.MSG_HISTORY_DATA_DOWN, req, HISTORY_TIMEOUT, 2);
			DataPacket.MsgHistoryDownResponse r = answer == null ? null : (DataPacket.MsgHistoryDownResponse) answer.msg.content;
			// startIndex must equal the index asked for; a mismatch or any failure gives null for
			// the whole night.
			if (r == null || r.retCode != 0 || r.values == null || r.startIndex != index) {
				return null;
			}
			// index < count ignores extra rows; a short page makes the next request start where it
			// ended.
			for (int i = 0; i < r.values.length && index < count; i++, index++) {
				for (int j = 0; j < r.desc.descs.length; j++) {
					int v = r.values[i][j];
					switch (r.desc.descs[j].type) {
						case FIELD_BREATH:
							breath[index] = (byte) v;
							break;
						case FIELD_HEART:
							// Stored unsigned, from 0 to 255.
							heart[index] = (short) (v & 0xff);
							break;
						case FIELD_STATUS:
							status[index] = (byte) v;
							break;
						case FIELD_STATUS_VALUE:
							statusValue[index] = (byte) v;
							break;
					}
				}
			}
		}
		Detail detail = new Detail();
		detail.setStartTime(time);
		detail.setMemberId(memberId());
		detail.setBreathRate(breath);
		detail.setHeartRate(heart);
		detail.setStatus(status);
		detail.setStatusValue(statusValue);
		return detail;
	}

	/**
	 * Downloads the nights that started in [start, end], analyses each (RestOnHelper or
	 * PillowHelper by devType), stores it and uploads it (ClientAnalyzeData). Result 15: the count
	 * of nights stored, -1 when the device failed before any was stored.
	 */
	public void downloadHistoryData(final short devType, final int start, final int end, ResultCallback cb) {
		workHandler.post(new Job(cb, M_DOWNLOAD) {
			@Override
			Object call() {
				// Null means the device never listed its nights, which gives -1.
				ArrayList<Summary> list = querySummary(devType, start, end);
				if (list == null) {
					return Integer.valueOf(-1);
				}
				int stored = 0;
				for (Summary s : list) {
					// Nights shorter than MIN_RECORDS are skipped and not counted.
					if (s.getRecordCount() < MIN_RECORDS) {
						continue;
					}
					Detail detail = queryHistoryDetail(s.getStartTime(), s.getRecordCount());
					if (detail == null) {
						// A failed download ends the job; for example, a failure after two stored
						// nights gives 2, and with none stored it gives -1.
						return Integer.valueOf(stored > 0 ? stored : -1);
					}
					SleepApplication app = SleepApplication.getScreenManager();
					// Uses the app's current member when there is one, else the account's gender.
					byte sex = app != null ? app.getCurrentUserSex() : (byte) GlobalInfo.userInfo.gender;
					// The analysis, storage and upload all happen inside ClientAnalyzeData, on
					// this worker thread.
					new ClientAnalyzeData().analyzeDataAndSave2Server(s.getStartTime(), s.getTimezone(), sex,
							(byte) s.getTimeStep(), detail, s);
					stored++;
				}
				return Integer.valueOf(stored);
			}
		});
	}

	private static int memberId() {
		SleepApplication app = SleepApplication.getScreenManager();
		// The app's current member when available, else the logged-in user's id.
		return app != null ? app.getCurrentUserMemberID() : GlobalInfo.userInfo.userId;
	}

	// ---------------------------------------------------------------- firmware

	/** UPDATE_UP type 0 (blocking): announces the image; true when the device accepts it. */
	public boolean sendUpdateSummary(DataPacket.UpdateSummary summary, int timeoutMs, int retries) {
		DataPacket.MsgUpdateUpRequest req = new DataPacket.MsgUpdateUpRequest(DataPacket.UpdateMsgType.U_UP_SUMMARY, summary);
		// Blocking; the caller chooses the timeout and the number of tries, and any answer except
		// code 0 gives false.
		return retCode(request(false, DataPacket.PacketMsgType.MSG_UPDATE_UP, req, timeoutMs, retries)) == 0;
	}

	/** UPDATE_UP type 1 (blocking): one piece of the image at startIndex; true when stored. */
	public boolean sendUpdateDetail(DataPacket.UpdateDetail detail, int timeoutMs, int retries) {
		DataPacket.MsgUpdateUpRequest req = new DataPacket.MsgUpdateUpRequest(DataPacket.UpdateMsgType.U_UP_DETAIL, detail);
		// As with the summary, no answer or a non-zero code gives false, and the caller decides
		// whether to send the piece again.
		return retCode(request(false, DataPacket.PacketMsgType.MSG_UPDATE_UP, req, timeoutMs, retries)) == 0;
	}
}
