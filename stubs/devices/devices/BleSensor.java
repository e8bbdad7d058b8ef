/*
 * Stand-in for a RestOn (type 1) or Pillow (type 3), the BLE sleep sensor that
 * com.drarono.eonreston.bluetooth.BleHelper talks to, under Robolectric's Bluetooth shadows.
 * It advertises (ShadowBluetoothLeScanner: a scan result for later scans, onScanResult for running
 * ones), accepts the GATT connection (ShadowBluetoothDevice.setGattConnectionInterceptor: it adds
 * its service with BleHelper's UUIDs, allows the notifications and calls notifyConnection), reads
 * the packets the app writes (every chunk, through a callback put in front of the app's
 * BluetoothGattCallback with ShadowBluetoothGatt.setGattCallback) and answers as the device does,
 * by notifications through the app's onCharacteristicChanged, 20 bytes at a time, on its own thread.
 * Protocol: DataPacket (bluetooth/DataPacket.java); field types and ids: BleHelper's javadoc.
 * It logs in (checks the device id, takes the phone's time as its clock), reports its version and
 * battery, starts and stops collecting, sends live values (1/s) and raw samples (50 Hz) while
 * asked, keeps the nights it collected and serves them (summary, range, per-minute records),
 * keeps the auto start clock and starts collecting by itself at that time, takes a firmware image
 * (hardware version = first two chars of the id, CRC32 checked) and then reports the new version.
 * Its sleeper is made up: heart and breath follow 90-minute sleep cycles, with body moves while
 * falling asleep, turn-overs and a few minutes out of bed; live values, raw waveform and recorded
 * minutes all come from it. It needs no code of the app but DataPacket and BleHelper's constants.
 *
 * Use (the phone's Bluetooth on first: shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)):
 *   BleSensor s = new BleSensor("C0:FF:EE:00:00:01", "10A0000000001", (short) 1).switchOn();
 *   // the app scans, finds it, connects, logs in, ... (idle the main looper for the callbacks)
 *   s.recordNight(start, 420);   // a night it recorded earlier, or:
 *   s.passTime(7 * 3600);        // while it collects: the night passes on its clock
 *   s.setBattery(8, false);      // posts the low battery status
 *   s.dropLink(); s.switchOff();
 */
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.drarono.eonreston.bluetooth.BleHelper;
import com.drarono.eonreston.bluetooth.DataPacket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class BleSensor {
	private static final int RAW_HZ = 50, TICK_MS = 500, SUMMARY_MAX = 100;

	public final String address, deviceId, name;
	public final short type;

	private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BleSensor");
			t.setDaemon(true);
			return t;
		}
	});
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic rx, tx;
	private final int seed;
	private BluetoothDevice device;
	private ScanResult advert;
	private ScheduledFuture<?> ticker;
	private boolean on;

	// the link (touched on the device thread only)
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean notifying, loggedIn, live, raw, lowSent;
	private final ByteArrayOutputStream in = new ByteArrayOutputStream();
	private byte postSeq;

	// what the device keeps
	private volatile int clockOffset;
	private int ticks, bedTime, collectStart, tzSeconds, member, realTimeConfig, rawIndex, lastMinute;
	private final TreeMap<Integer, int[][]> nights = new TreeMap<Integer, int[][]>();
	private final TreeMap<Integer, Integer> stopModes = new TreeMap<Integer, Integer>();
	private final byte[] hw = new byte[2];
	private byte[] sw = { 1, 0 };
	private int battery = 80, charging;
	private byte[] remind = new byte[4];
	private byte[] image, imageSw;
	private int imageLength, imageCrc, received;

	public BleSensor(String address, String deviceId, short type) {
		this.address = address.toUpperCase();
		this.deviceId = deviceId;
		this.type = type;
		this.name = type == 3 ? "Pillow" : "RestOn";
		hw[0] = (byte) deviceId.charAt(0);
		hw[1] = (byte) deviceId.charAt(1);
		seed = deviceId.hashCode();
		service = new BluetoothGattService(BleHelper.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rx = new BluetoothGattCharacteristic(BleHelper.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		tx = new BluetoothGattCharacteristic(BleHelper.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(BleHelper.CCC_UUID, BluetoothGattDescriptor.PERMISSION_READ
				| BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
	}

	// ------------------------------------------------------------ controls for tests

	/** Powers on: advertises (the phone's Bluetooth must be on) and accepts connections. */
	public BleSensor switchOn() {
		return call(new Callable<BleSensor>() {
			@Override
			public BleSensor call() {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (on) {
					return BleSensor.this;
				}
				if (adapter.getBluetoothLeScanner() == null) {
					throw new IllegalStateException("the phone's Bluetooth is off");
				}
				on = true;
				bedTime = now();
				device = adapter.getRemoteDevice(address);
				ShadowBluetoothDevice sd = Shadow.extract(device);
				sd.setName(name);
				sd.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
					@Override
					public void onNewGattConnection(final BluetoothGatt g) {
						final ShadowBluetoothGatt sg = Shadow.extract(g);
						final BluetoothGattCallback appCallback = sg.getGattCallback();
						sg.setGattCallback(new Tap(appCallback));
						exec.execute(new Runnable() {
							@Override
							public void run() {
								accept(g, sg, appCallback);
							}
						});
					}
				});
				// advertisement: flags, local name, manufacturer data [type][id 13]
				ByteBuffer ad = ByteBuffer.allocate(31);
				ad.put(new byte[] { 2, 1, 6 });
				ad.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes());
				ad.put((byte) 17).put((byte) 0xff).put((byte) 0xff).put((byte) 0xff).put((byte) type);
				ad.put(Arrays.copyOf(deviceId.getBytes(), 13));
				advert = new ScanResult(device, ScanRecord.parseFromBytes(Arrays.copyOf(ad.array(), ad.position())), -50,
						System.nanoTime());
				ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
				scanner.addScanResult(advert);
				for (ScanCallback cb : new ArrayList<ScanCallback>(scanner.getScanCallbacks())) {
					cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
				}
				ticker = exec.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						tick();
					}
				}, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
				return BleSensor.this;
			}
		});
	}

	/** Powers off: the link drops, it stops advertising, connections fail (status 133). */
	public void switchOff() {
		call(new Callable<Void>() {
			@Override
			public Void call() {
				endLink(true);
				on = false;
				if (ticker != null) {
					ticker.cancel(false);
				}
				if (advert != null) {
					Object scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
					Set<?> results = ReflectionHelpers.getField(scanner, "scanResults");
					results.remove(advert);
				}
				return null;
			}
		});
	}

	/** The link is lost from the device's side (out of range). */
	public void dropLink() {
		call(new Callable<Void>() {
			@Override
			public Void call() {
				endLink(true);
				return null;
			}
		});
	}

	/** Its clock moves on by seconds (a night passes in a test); collecting goes on meanwhile. */
	public void passTime(final int seconds) {
		call(new Callable<Void>() {
			@Override
			public Void call() {
				clockOffset += seconds;
				return null;
			}
		});
	}

	/** Stores a night it collected from start (device time) for the given minutes. */
	public void recordNight(final int start, final int minutes) {
		call(new Callable<Void>() {
			@Override
			public Void call() {
				store(start, minutes, 0);
				return null;
			}
		});
	}

	/** Battery level; at 10 % or less, not charging, it posts its low-power status. */
	public void setBattery(final int percent, final boolean isCharging) {
		call(new Callable<Void>() {
			@Override
			public Void call() {
				battery = percent;
				charging = isCharging ? 1 : 0;
				lowSent = false;
				checkPower();
				return null;
			}
		});
	}

	public int now() {
		return (int) (System.currentTimeMillis() / 1000) + clockOffset;
	}

	public boolean isConnected() {
		return (Boolean) get(0);
	}

	public boolean isCollecting() {
		return (Boolean) get(1);
	}

	public boolean isLive() {
		return (Boolean) get(2);
	}

	public boolean isRaw() {
		return (Boolean) get(3);
	}

	/** member id given at the last login */
	public int getMember() {
		return (Integer) get(4);
	}

	/** software version "major.minor" */
	public String getVersion() {
		return (String) get(5);
	}

	/** auto start clock: enable, hour, minute, week repeat bits (bit 0 Monday) */
	public byte[] getAutoStart() {
		return (byte[]) get(6);
	}

	/** the DEVICE_CONFIG_REAL_TIME value last set */
	public int getRealTimeConfig() {
		return (Integer) get(7);
	}

	/** the start times (device clock) of the nights it keeps */
	@SuppressWarnings("unchecked")
	public Set<Integer> getNights() {
		return (Set<Integer>) get(8);
	}

	private Object get(final int what) {
		return call(new Callable<Object>() {
			@Override
			public Object call() {
				switch (what) {
					case 0: return gatt != null;
					case 1: return collectStart != 0;
					case 2: return live;
					case 3: return raw;
					case 4: return member;
					case 5: return sw[0] + "." + sw[1];
					case 6: return remind.clone();
					case 7: return realTimeConfig;
					default: return new TreeSet<Integer>(nights.keySet());
				}
			}
		});
	}

	private <T> T call(Callable<T> c) {
		try {
			return exec.submit(c).get();
		} catch (Exception e) {
			throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
		}
	}

	// ------------------------------------------------------------ the link

	/** Forwards the app's callback and taps what the app writes. */
	private class Tap extends BluetoothGattCallback {
		final BluetoothGattCallback to;

		Tap(BluetoothGattCallback to) {
			this.to = to;
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				exec.execute(new Runnable() {
					@Override
					public void run() {
						if (g == gatt) {
							endLink(false);
						}
					}
				});
			}
			to.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			to.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			final boolean enable = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			exec.execute(new Runnable() {
				@Override
				public void run() {
					notifying = enable;
					checkPower();
				}
			});
			to.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (BleHelper.WRITE_UUID.equals(c.getUuid()) && c.getValue() != null) {
				final byte[] chunk = c.getValue().clone();
				exec.execute(new Runnable() {
					@Override
					public void run() {
						onChunk(chunk);
					}
				});
			}
			to.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			to.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			to.onMtuChanged(g, mtu, status);
		}
	}

	private void accept(BluetoothGatt g, ShadowBluetoothGatt sg, BluetoothGattCallback appCallback) {
		if (!on) {
			appCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
			return;
		}
		endLink(true);
		sg.addDiscoverableService(service);
		sg.allowCharacteristicNotification(tx);
		gatt = g;
		app = appCallback;
		in.reset();
		sg.notifyConnection(address);
	}

	/** Ends the session; byDevice: the app is told (a device-side drop). */
	private void endLink(boolean byDevice) {
		BluetoothGatt g = gatt;
		gatt = null;
		notifying = loggedIn = live = raw = lowSent = false;
		if (g != null && byDevice) {
			((ShadowBluetoothGatt) Shadow.extract(g)).notifyDisconnection(address);
		}
	}

	/** Notifies one packet to the app, 20 bytes at a time. */
	private void notifyApp(byte[] packet) {
		if (gatt == null || !notifying) {
			return;
		}
		for (int off = 0; off < packet.length; off += DataPacket.MAX_WRITE_SIZE) {
			byte[] chunk = Arrays.copyOfRange(packet, off, Math.min(packet.length, off + DataPacket.MAX_WRITE_SIZE));
			tx.setValue(chunk);
			app.onCharacteristicChanged(gatt, tx, chunk);
		}
	}

	private static class Content extends DataPacket.BasePacket {
		final byte[] bytes;

		Content(ByteBuffer b) {
			bytes = Arrays.copyOf(b.array(), b.position());
		}

		@Override
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			return buffer.put(bytes);
		}
	}

	private void send(byte headType, byte msgType, short seq, byte packSeq, DataPacket.BasePacket content) {
		DataPacket p = new DataPacket();
		p.msg = new DataPacket.PacketBody(msgType, seq, content);
		p.fill(headType, packSeq);
		notifyApp(Arrays.copyOf(p.buffer.array(), p.head.length & 0xffff));
	}

	private void ack(byte packSeq, byte code) {
		send(DataPacket.PacketType.FA_ACK, (byte) 0, (short) 0, packSeq, new DataPacket.MsgAckReport(code));
	}

	private void postToApp(byte msgType, ByteBuffer content) {
		send(DataPacket.PacketType.FA_POST, msgType, (short) 0, postSeq++, new Content(content));
	}

	// ------------------------------------------------------------ packets from the app

	private void onChunk(byte[] chunk) {
		if (gatt == null) {
			return;
		}
		in.write(chunk, 0, chunk.length);
		byte[] b = in.toByteArray();
		int pos = 0;
		while (true) {
			while (pos + 1 < b.length && (b[pos] != DataPacket.PacketHead.PRECODE_0 || b[pos + 1] != DataPacket.PacketHead.PRECODE_1)) {
				pos++;
			}
			if (b.length - pos < DataPacket.PacketHead.SIZE) {
				break;
			}
			DataPacket.PacketHead head = new DataPacket.PacketHead();
			int len = head.parse(Arrays.copyOfRange(b, pos, pos + DataPacket.PacketHead.SIZE)) ? head.length & 0xffff : 0;
			if (len < DataPacket.PacketHead.SIZE + 5) {
				pos++;
				continue;
			}
			if (b.length - pos < len) {
				break;
			}
			onPacket(Arrays.copyOfRange(b, pos, pos + len), head.senquence);
			pos += len;
		}
		in.reset();
		in.write(b, pos, b.length - pos);
	}

	private void onPacket(byte[] bytes, byte packSeq) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		if (!DataPacket.check(buf)) {
			ack(packSeq, DataPacket.ACKType.PACKAGE_ACK_INVALID_CHECK_SUM);
			return;
		}
		DataPacket p = new DataPacket(0);
		if (p.parseBuffer(buf) == null || p.head.type == DataPacket.PacketType.FA_ACK) {
			ack(packSeq, DataPacket.ACKType.PACKAGE_ACK_INVALID_TYPE);
			return;
		}
		ByteBuffer out = ByteBuffer.allocate(1900);
		try {
			if (p.head.type == DataPacket.PacketType.FA_POST) {
				ack(packSeq, onPost(p));
				return;
			}
			onRequest(p, buf, out);
		} catch (BufferUnderflowException e) {
			ack(packSeq, DataPacket.ACKType.PACKAGE_ACK_INVALID_LENGTH);
			return;
		}
		send(DataPacket.PacketType.FA_RESPONSE, p.msg.type, p.msg.senquence, packSeq, new Content(out));
	}

	/** MSG_NOTICE: live view and raw view on/off. */
	private byte onPost(DataPacket p) {
		if (!(p.msg.content instanceof DataPacket.MsgNoticeReport) || !loggedIn) {
			return DataPacket.ACKType.PACKAGE_ACK_INVALID_TYPE;
		}
		for (DataPacket.MsgNoticeReport.NoticeItem item : ((DataPacket.MsgNoticeReport) p.msg.content).items) {
			switch (item.type) {
				case DataPacket.NoticeType.NOTICE_GEBIN_REAL:
					live = true;
					break;
				case DataPacket.NoticeType.NOTICE_END_REAL:
					live = false;
					break;
				case DataPacket.NoticeType.NOTICE_GEBIN_REAL_RAW:
					raw = true;
					rawIndex = 0;
					break;
				case DataPacket.NoticeType.NOTICE_END_REAL_RAW:
					raw = false;
					break;
			}
		}
		return DataPacket.ACKType.PACKAGE_ACK_OK;
	}

	/** Answers a REQUEST: out gets the response content, retCode first. */
	private void onRequest(DataPacket p, ByteBuffer buf, ByteBuffer out) {
		byte msgType = p.msg.type;
		if (msgType == DataPacket.PacketMsgType.MSG_LOGIN) {
			DataPacket.MsgLoginRequest r = (DataPacket.MsgLoginRequest) p.msg.content;
			if (!deviceId.equals(new String(r.deviceId).trim())) {
				out.put(DataPacket.ErrType.MSG_ERROR_DEVICEID);
				return;
			}
			for (int i = 0; r.values != null && i < r.values.length; i++) {
				if (r.desc.descs[i].type == DataPacket.LoginType.LOGIN_MEMBER_ID) {
					member = (Integer) r.values[i];
				} else if (r.desc.descs[i].type == DataPacket.LoginType.LOGIN_TIMEZONE) {
					tzSeconds = (Integer) r.values[i];
				}
			}
			clockOffset = r.timestamp - (int) (System.currentTimeMillis() / 1000);
			loggedIn = true;
			out.put((byte) 0).putInt(now());
			exec.execute(new Runnable() {
				@Override
				public void run() {
					checkPower();
				}
			});
			return;
		}
		if (!loggedIn) {
			out.put(DataPacket.ErrType.MSG_ERROR_NOT_LOGIN);
			return;
		}
		switch (msgType) {
			case DataPacket.PacketMsgType.MSG_DEVICE_VERSION:
				out.put((byte) 0).put(hw).put(sw);
				break;
			case DataPacket.PacketMsgType.MSG_DEVICE_GET_POWER_STATUS:
				out.put((byte) 0).put((byte) charging).put((byte) battery);
				break;
			case DataPacket.PacketMsgType.MSG_DEVICE_GET_SAMPLING:
				out.put((byte) 0).put((byte) (collectStart != 0 ? 1 : 0));
				break;
			case DataPacket.PacketMsgType.MSG_DEVICE_SET_SAMPLING: {
				int time = buf.getInt();
				byte status = buf.get();
				if (status == DataPacket.SamplingStatusType.SAMPLING_ING && collectStart == 0) {
					collectStart = time;
				} else if (status == DataPacket.SamplingStatusType.SAMPLING_NONE && collectStart != 0) {
					store(collectStart, (now() - collectStart) / 60, 0);
					collectStart = 0;
				}
				out.put((byte) 0);
				break;
			}
			case DataPacket.PacketMsgType.MSG_DEVICE_CONFIG_UP: {
				int count = buf.get() & 0xff;
				for (int i = 0; i < count; i++) {
					byte t = buf.get();
					int v = buf.getInt();
					if (t == DataPacket.DeviceConfigType.DEVICE_CONFIG_REAL_TIME) {
						realTimeConfig = v;
					}
				}
				out.put((byte) 0);
				break;
			}
			case DataPacket.PacketMsgType.MSG_SET_SLEEP_REMIND: {
				byte[] r = new byte[4];
				buf.get(r);
				boolean ok = r[1] >= 0 && r[1] < 24 && r[2] >= 0 && r[2] < 60;
				if (ok) {
					remind = r;
				}
				out.put(ok ? 0 : DataPacket.ErrType.MSG_ERROR_PARAMETER);
				break;
			}
			case DataPacket.PacketMsgType.MSG_HISTORY_DATA_QUERY:
				historyQuery((DataPacket.MsgHistoryQueryRequest) p.msg.content, out);
				break;
			case DataPacket.PacketMsgType.MSG_HISTORY_DATA_DOWN:
				historyDown((DataPacket.MsgHistoryDownRequest) p.msg.content, out);
				break;
			case DataPacket.PacketMsgType.MSG_UPDATE_UP:
				update(buf, out);
				break;
			default:
				out.put(DataPacket.ErrType.MSG_ERROR_INVALID_TYPE);
		}
	}

	private void historyQuery(DataPacket.MsgHistoryQueryRequest r, ByteBuffer out) {
		DataPacket.HistoryQuery q = (DataPacket.HistoryQuery) r.queryMsg;
		NavigableMap<Integer, int[][]> found = nights.subMap(q.startTime, true, q.endTime, true);
		out.put((byte) 0).put(r.type);
		if (r.type == DataPacket.HistoryQueryType.H_QUERY_RANGE) {
			out.putShort((short) 1).putInt(found.size());
			out.putInt(found.isEmpty() ? 0 : found.firstKey());
			out.putInt(found.isEmpty() ? 0 : found.lastKey());
			return;
		}
		int n = Math.min(SUMMARY_MAX, found.size());
		out.putShort((short) n);
		for (Map.Entry<Integer, int[][]> e : found.entrySet()) {
			if (n-- == 0) {
				break;
			}
			out.putInt(e.getKey()).putShort((short) 60).putInt(e.getValue().length).put(stopModes.get(e.getKey()).byteValue());
		}
	}

	private void historyDown(DataPacket.MsgHistoryDownRequest r, ByteBuffer out) {
		int[][] night = nights.get(r.startTime);
		int rows = night == null || r.startIndex < 0 ? -1 : Math.min(r.count, night.length - r.startIndex);
		if (rows < 0 || rows * r.desc.count + 40 > out.capacity()) {
			out.put(DataPacket.ErrType.MSG_ERROR_PARAMETER);
			return;
		}
		for (DataPacket.StructureDesc.FieldDesc f : r.desc.descs) {
			if (f.type < BleHelper.FIELD_BREATH || f.type > BleHelper.FIELD_STATUS_VALUE || f.len != 1) {
				out.put(DataPacket.ErrType.MSG_ERROR_PARAMETER);
				return;
			}
		}
		out.put((byte) 0).putInt(r.startTime).putInt(r.startIndex).putShort((short) rows);
		r.desc.fillBuffer(out);
		for (int i = 0; i < rows; i++) {
			for (DataPacket.StructureDesc.FieldDesc f : r.desc.descs) {
				out.put((byte) night[r.startIndex + i][f.type]);
			}
		}
	}

	/** UPDATE_UP: type 0 summary {hw, sw, length, desCrc, binCrc}, type 1 piece {start, count, bytes}. */
	private void update(ByteBuffer buf, ByteBuffer out) {
		byte t = buf.get();
		if (t == DataPacket.UpdateMsgType.U_UP_SUMMARY) {
			byte[] h = new byte[2], s = new byte[2];
			buf.get(h);
			buf.get(s);
			int length = buf.getInt();
			buf.getInt();
			int crc = buf.getInt();
			if (!Arrays.equals(h, hw)) {
				out.put(DataPacket.ErrType.MSG_ERROR_UPDATE_HW_VER);
				return;
			}
			imageSw = s;
			imageLength = length;
			imageCrc = crc;
			image = new byte[Math.max(0, length)];
			received = 0;
			out.put((byte) 0).putShort((short) 0);
			return;
		}
		int start = buf.getInt();
		int count = buf.getShort() & 0xffff;
		byte[] piece = new byte[count];
		buf.get(piece);
		if (image == null) {
			out.put(DataPacket.ErrType.MSG_ERROR_INVALID_SUMMARY);
			return;
		}
		if (start < 0 || start > received || start + count > imageLength) {
			out.put(DataPacket.ErrType.MSG_ERROR_PARAMETER);
			return;
		}
		System.arraycopy(piece, 0, image, start, count);
		received = Math.max(received, start + count);
		if (received == imageLength) {
			CRC32 crc = new CRC32();
			crc.update(image);
			if ((int) crc.getValue() != imageCrc) {
				received = 0;
				out.put(DataPacket.ErrType.MSG_ERROR_UPDATE_CHECK);
				return;
			}
			sw = imageSw;
			image = null;
		}
		out.put((byte) 0).putShort((short) count);
	}

	// ------------------------------------------------------------ the sleeper and the clock

	private void store(int start, int minutes, int stopMode) {
		if (minutes <= 0) {
			return;
		}
		int[][] rec = new int[minutes][];
		for (int m = 0; m < minutes; m++) {
			rec[m] = minute(m);
		}
		nights.put(start, rec);
		stopModes.put(start, stopMode);
	}

	private double noise(int m, int k) {
		int h = (m * 73856093) ^ (k * 19349663) ^ seed;
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		h ^= h >>> 15;
		return (h & 0xffff) / 65535.0;
	}

	/** {breath, heart, status, status value} of minute m of a night. */
	private int[] minute(int m) {
		if (m >= 190 && m < 194) {
			return new int[] { 0, 0, DataPacket.SleepStatusType.SLEEP_LEAVE, 1 };
		}
		double depth = (1 - Math.cos(2 * Math.PI * m / 90.0)) / 2 * (m < 300 ? 1 : 0.6);
		int breath = (int) Math.round(16 - 3 * depth + 2 * noise(m, 1) - 1);
		int heart = (int) Math.round(68 - 10 * depth + 4 * noise(m, 2) - 2);
		int status = 0, value = 0;
		if (m < 15 && noise(m, 3) < 0.4) {
			status = DataPacket.SleepStatusType.SLEEP_BODYMOVE;
			value = 1 + (int) (noise(m, 4) * 3);
		} else if (depth < 0.15 && noise(m, 5) < 0.25) {
			status = DataPacket.SleepStatusType.SLEEP_TURN_OVER;
			value = 1;
		} else if (noise(m, 6) < 0.03) {
			status = DataPacket.SleepStatusType.SLEEP_BODYMOVE;
			value = 1;
		}
		return new int[] { breath, heart, status, value };
	}

	private void tick() {
		if (gatt == null || !loggedIn) {
			return;
		}
		ticks++;
		int now = now();
		int since = Math.max(0, now - (collectStart != 0 ? collectStart : bedTime));
		int[] min = minute(since / 60);
		boolean out = min[2] == DataPacket.SleepStatusType.SLEEP_LEAVE;
		if (live && ticks % 2 == 0) {
			// an event of the minute shows in its first seconds
			boolean event = !out && min[2] != 0 && since % 60 < 5;
			ByteBuffer b = ByteBuffer.allocate(32);
			b.putInt(now).putShort((short) 0).putShort((short) 1);
			new DataPacket.StructureDesc(new DataPacket.StructureDesc.FieldDesc[] {
					new DataPacket.StructureDesc.FieldDesc(BleHelper.FIELD_BREATH, (byte) 1),
					new DataPacket.StructureDesc.FieldDesc(BleHelper.FIELD_HEART, (byte) 1),
					new DataPacket.StructureDesc.FieldDesc(BleHelper.FIELD_STATUS, (byte) 1),
					new DataPacket.StructureDesc.FieldDesc(BleHelper.FIELD_STATUS_VALUE, (byte) 1) }).fillBuffer(b);
			b.put((byte) (out ? 0xff : min[0])).put((byte) (out ? 0xff : min[1] + (int) (3 * noise(now, 7)) - 1));
			b.put((byte) (event || out ? min[2] : 0)).put((byte) (event ? min[3] : 0));
			postToApp(DataPacket.PacketMsgType.MSG_REALTIME_DATA_UP, b);
		}
		if (raw) {
			int n = RAW_HZ * TICK_MS / 1000;
			ByteBuffer b = ByteBuffer.allocate(8 + 2 * n);
			b.putInt(rawIndex).putShort((short) 0).putShort((short) n);
			for (int i = 0; i < n; i++, rawIndex++) {
				double t = rawIndex / (double) RAW_HZ;
				double v = out ? 0 : 2500 * Math.sin(2 * Math.PI * t * min[0] / 60.0) + 900 * pulse(t * min[1] / 60.0);
				b.putShort((short) (32768 + v + 120 * noise(rawIndex, 8) - 60));
			}
			postToApp(DataPacket.PacketMsgType.MSG_RAWDATA_POST, b);
		}
		if (now / 60 != lastMinute) {
			lastMinute = now / 60;
			autoStart(now);
		}
	}

	/** a heartbeat seen by the sensor: a sharp stroke and its rebound, x in beats */
	private static double pulse(double x) {
		double p = x - Math.floor(x);
		return Math.exp(-(p - 0.2) * (p - 0.2) / 0.002) - 0.4 * Math.exp(-(p - 0.32) * (p - 0.32) / 0.003);
	}

	private void autoStart(int now) {
		if (remind[0] != 1 || collectStart != 0) {
			return;
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis((now + (long) tzSeconds) * 1000);
		int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 Monday .. 6 Sunday
		if (c.get(Calendar.HOUR_OF_DAY) == remind[1] && c.get(Calendar.MINUTE) == remind[2]
				&& (remind[3] == 0 || (remind[3] >> day & 1) == 1)) {
			collectStart = now;
			if (remind[3] == 0) {
				remind[0] = 0;
			}
		}
	}

	private void checkPower() {
		if (notifying && loggedIn && !lowSent && battery <= 10 && charging == 0) {
			lowSent = true;
			ByteBuffer b = ByteBuffer.allocate(3);
			b.put((byte) 1).put(DataPacket.DeviceStatusType.DEV_LOW_POWER).put((byte) 1);
			postToApp(DataPacket.PacketMsgType.MSG_DEVICE_STATUS, b);
		}
	}
}
