/*
 * Builds and reads byte frames for a device message protocol, with every multi-byte field
 * big-endian. A frame is an 8-byte PacketHead, then a PacketBody, then a 4-byte CRC32 of every
 * byte before it. The head holds two fixed marker bytes, the total frame length, a version, a
 * packet type, a one-byte sequence and a CRC-8 of its first seven bytes. For every packet type
 * except ACK, the body begins with a message-type byte and a 16-bit sequence, and PacketBody picks
 * a BasePacket subclass from that pair to read or write the payload. fill needs msg set beforehand
 * and writes the frame into buffer twice so the head can carry the final length; parseBuffer
 * decodes head and body, and the static check verifies the CRC32 trailer separately.
 */
package com.drarono.eonreston.bluetooth;

import com.drarono.eonreston.bean.BaseClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * Holds one frame's state: buffer with its bytes, head and msg with the decoded or to-be-written
 * fields, and crc32 with the trailer. fill and parseBuffer both work on these shared fields, so
 * one instance describes one frame at a time.
 */
public class DataPacket {
	
	public static final byte MAX_WRITE_SIZE = 20;

	public DataPacket() {
    	// The default capacity of 2048 bounds the whole frame; fill throws BufferOverflowException
    	// when head, body and the 4-byte trailer do not fit.
    	buffer = ByteBuffer.allocate(2048);
		// Fixes most-significant-byte-first order for every short and int written or read through
		// this buffer, including the CRC32 trailer.
		buffer.order(ByteOrder.BIG_ENDIAN);
		head = new PacketHead();
    }
    
    /**
     * size is the buffer capacity and must cover the 8-byte head, the body and the 4-byte CRC32
     * trailer of the largest frame built with it.
     */
    public DataPacket(int size) {
    	buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.BIG_ENDIAN);
		head = new PacketHead();
    }
	
    public static class ACKType {
		public static final byte PACKAGE_ACK_UNKOWN = -1;          //not get ACK
		public static final byte PACKAGE_ACK_OK = 0;                 //get ACK, and OK
		public static final byte PACKAGE_ACK_INVALID_TYPE = 1;       //get ACK, invalid type 
		public static final byte PACKAGE_ACK_INVALID_LENGTH = 2;     //get ACK, invalid content length
		public static final byte PACKAGE_ACK_INVALID_CHECK_SUM = 3;  //get ACK, invalid crc
    }

    /**
     * Fixed 8-byte frame head: bytes 0-1 are the markers PRECODE_0 and PRECODE_1, 2-3 the frame
     * length as a signed short, 4 the version, 5 the packet type, 6 the sequence and 7 the crc8
     * covering bytes 0-6.
     */
    public static class PacketHead {
    	public static final int SIZE = 8;
    	public static final byte VER = 0x0;
    	public static final byte PRECODE_0 = 0x12;
    	public static final byte PRECODE_1 = (byte)0xef;
    	public byte[] preCode = new byte[2];
    	public short length;
    	public byte version;
    	public byte type;
    	public byte senquence;
    	public byte crc8;
    	/**
    	 * Scratch buffer of exactly SIZE bytes owned by this head; crc() serializes the fields
    	 * into it and parse(byte[]) copies its input into it, so each call overwrites what the
    	 * previous one left.
    	 */
    	private ByteBuffer packetBuffer;
    	
    	public PacketHead() {
    		packetBuffer = ByteBuffer.allocate(SIZE).order(ByteOrder.BIG_ENDIAN);
    		// clear leaves crc8 at zero instead of computing it, so check() on a fresh head
    		// compares 0 against the real CRC of the cleared fields.
    		clear();
    	}
    	
    	/**
    	 * Only the low 16 bits of len are kept, so 70000 is stored as 70000 & 0xffff = 4464.
    	 */
    	public PacketHead(int len, byte type, byte senquence) {
    		packetBuffer = ByteBuffer.allocate(SIZE).order(ByteOrder.BIG_ENDIAN);
    		set((short)(len&0xffff), type, senquence);
    	}
    	
    	public PacketHead(short len, byte type, byte senquence) {
    		packetBuffer = ByteBuffer.allocate(SIZE).order(ByteOrder.BIG_ENDIAN);
    		set(len, type, senquence);
    	}
    	
		@Override
		public String toString() {
			return "len:" + length + 
					",ver:" + version +
					",type:" + type +
					",senquence:" + senquence;
		}

    	/**
    	 * Serializes the current fields into packetBuffer and takes CRC.CRC8 with a zero start
    	 * value; the count 7 stops before slot 7, so the old crc8 written there by fillBuffer does
    	 * not feed into the new value.
    	 */
    	private byte crc() {
    		fillBuffer(packetBuffer);
    		byte crc = CRC.CRC8((byte)0x0, packetBuffer.array(), 7);
    		return crc;
    	}
    	
    	
    	public void set(int len, byte type, byte senquence) {
    		set((short)(len&0xffff), type, senquence);
    	}
    	
    	/**
    	 * Markers and version are forced to their constants, and every field that enters the CRC
    	 * is assigned before crc() runs, so crc8 matches exactly these values; assigning a field
    	 * directly afterwards leaves crc8 stale until set is called again.
    	 */
    	public void set(short len, byte type, byte senquence) {
    		preCode[0] = PRECODE_0;
    		preCode[1] = PRECODE_1;
    		this.length = len;
    		this.version = VER;
    		this.type = type;
    		this.senquence = senquence;
    		crc8 = crc();
    	}
    	
    	public void clear() {
    		preCode[0] = PRECODE_0;
    		preCode[1] = PRECODE_1;
    		length = 0x0;
    		version = VER;
    		type = 0x0;
    		senquence = 0x0;
    		crc8 = 0x0;
    	}
    	
    	/**
    	 * Recomputes the CRC from the fields as they are now and compares it with the stored crc8;
    	 * it does not look at any received bytes.
    	 */
    	public boolean check() {
			return crc8 == crc();
    	}
    	
    	public boolean parse(byte[] data) {
    		// Only an exact 8-byte array is accepted; null or any other length returns false and
    		// leaves all fields untouched.
    		if (data == null || data.length != SIZE) {
    			return false;
    		}

    		((Buffer) packetBuffer).clear();
    		// clear reset the position to 0 and the limit to capacity, so the eight bytes fit; put
    		// leaves the position at 8, which parseBuffer rewinds before reading.
    		packetBuffer.put(data);
    		
    		// The fields are overwritten before the CRC is compared, so a false return still
    		// leaves this head holding the rejected bytes.
    		parseBuffer(packetBuffer);
    		// The CRC is taken from the caller's array over its first seven bytes and compared
    		// with the byte just read from slot 7.
    		byte crc = CRC.CRC8((byte)0x0, data, SIZE-1);
    		if (crc8 == crc) {
    			return true;
    		}
    		return false;
    	}
    	
    	/**
    	 * Reads the eight head bytes in order from the buffer's current position, consuming them;
    	 * marker bytes and version are stored as found and not validated.
    	 */
    	public ByteBuffer parseBuffer(ByteBuffer buffer) {
    		((Buffer) packetBuffer).position(0);
    		this.preCode[0] = buffer.get();
    		this.preCode[1] = buffer.get();
    		this.length= buffer.getShort();
    		this.version= buffer.get();
    		this.type= buffer.get();
    		this.senquence= buffer.get();
    		this.crc8= buffer.get();
    		return buffer;
    	}
    	
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
    		((Buffer) buffer).position(0);
    		buffer.put(preCode);
    		buffer.putShort(length);
    		buffer.put(version);
    		buffer.put(type);
    		buffer.put(senquence);
    		buffer.put(crc8);
    		return buffer;
    	}
    	
    	public static int size() {
			return SIZE;
    	}
    }
	
    /**
     * Values carried in PacketHead.type; PacketBody uses them together with the message type to
     * pick a payload class, and FA_ACK also selects the short body without message type and
     * sequence.
     */
    public static class PacketType {
    	public static final byte FA_ACK		= 0x00;
    	public static final byte FA_POST	= 0x01;
    	public static final byte FA_REQUEST	= 0x02;
    	public static final byte FA_RESPONSE= 0x03;
    }
    
    /**
     * Base payload whose read and write consume and produce no bytes; PacketBody uses it directly
     * as the content of requests that carry no payload, and a subclass that overrides only one
     * method inherits this empty behavior for the other.
     */
    public static class BasePacket {
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			return buffer;
		}
	}
    
    /**
     * Values carried in the first byte of every non-ACK body; PacketBody.parseBuffer maps only
     * part of them to payload classes and returns null for the rest, including any value not
     * listed in its switch.
     */
    public static class PacketMsgType {
    	public static final byte MSG_LOGIN					   = 0x00;
    	public static final byte MSG_LOGOUT					   = 0x01;
    	public static final byte MSG_TIME_SYNC				   = 0x02;
    	public static final byte MSG_SERVER_VERSION			   = 0x03;
    	public static final byte MSG_DEVICE_HEATBEAT           = 0x04;
    	public static final byte MSG_DEVICE_STATUS			   = 0x05;
    	public static final byte MSG_NOTICE                    = 0x06;
    	public static final byte MSG_REALTIME_DATA_UP		   = 0x07;
    	public static final byte MSG_REALTIME_DATA_DOWN		   = 0x08;
    	public static final byte MSG_HISTORY_DATA_QUERY		   = 0x09;
    	public static final byte MSG_HISTORY_DATA_UP		   = 0x0a;
    	public static final byte MSG_HISTORY_DATA_DOWN		   = 0x0b;
    	public static final byte MSG_STATISTICS_DATA_UP 	   = 0x0c;
    	public static final byte MSG_STATISTICS_DATA_DOWN      = 0x0d;
    	public static final byte MSG_USER_CONFIG_UP            = 0x0e;
    	public static final byte MSG_USER_CONFIG_DOWN          = 0x0f;
    	public static final byte MSG_DEVICE_CONFIG_UP          = 0x10;
    	public static final byte MSG_DEVICE_CONFIG_DOWN		   = 0x11;
    	public static final byte MSG_DEVICE_LOG_UP             = 0x12;
    	public static final byte MSG_DEVICE_LOG_DOWN		   = 0x13; 
    	public static final byte MSG_DEVICE_VERSION			   = 0x14;
    	public static final byte MSG_UPDATE_UP				   = 0x15;
    	public static final byte MSG_UPDATE_DOWN			   = 0x16;
    	public static final byte MSG_ADVICE_UP     			   = 0x17;
    	public static final byte MSG_ADVICE_DOWN   			   = 0x18;
    	
    	public static final byte MSG_DEVICE_SET_SAMPLING	   = 0x19; 
    	public static final byte MSG_DEVICE_GET_SAMPLING	   = 0x1a;
    	public static final byte MSG_DEVICE_GET_PRODUCT_INFO   = 0x1b; 
    	public static final byte MSG_DEVICE_GET_POWER_STATUS   = 0x1c; 
    	public static final byte MSG_RAWDATA_POST  			   = 0x1d; 
    	public static final byte MSG_SET_SLEEP_REMIND          = 0x1e;
    	public static final byte MSG_GET_SLEEP_REMIND          = 0x1f;
    }
     
    /**
     * Chooses the element class in history queries and their responses.
     */
    public static class HistoryQueryType {
    	public static final byte H_QUERY_SUMMARY		   = 0x00;
    	public static final byte H_QUERY_RANGE        	   = 0x01;
    }
    
    public static class DeviceStatusType {
    	public static final byte DEV_NORMAL               = 0x00;
    	public static final byte DEV_LOW_POWER			  = 0x01;
    }
    
    public static class DeviceConfigType {
    	public static final byte DEVICE_CONFIG_INVALID               = (byte)0xff;
    	public static final byte DEVICE_CONFIG_THRESHOLD_GAIN        = 0x00;
    	public static final byte DEVICE_CONFIG_THRESHOLD_BODYMOVE_T			  = 0x01;
    	public static final byte DEVICE_CONFIG_THRESHOLD_TURNOVER_T 		  = 0x02;
    	public static final byte DEVICE_CONFIG_REAL_TIME		= (byte)0xf0;
 }
    
    /**
     * Layout: deviceId bytes, a 4-byte timestamp, a StructureDesc, then one value per field
     * descriptor in descriptor order.
     */
    public static class MsgLoginRequest extends BasePacket {
    	/**
    	 * parseBuffer reads exactly as many bytes as this array holds, so passing an array of a
    	 * different length to the constructor changes how many bytes are read and written.
    	 */
    	public byte[] deviceId = new byte[13];
    	public int timestamp;
    	public StructureDesc desc;
    	public Object[] values;
    	
    	public MsgLoginRequest() {
    		
    	}
    	
		public MsgLoginRequest(byte[] deviceId, int timestamp,
				StructureDesc desc, Object[] values) {
			super();
			this.deviceId = deviceId;
			this.timestamp = timestamp;
			this.desc = desc;
			this.values = values;
		}

		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			// An existing desc is reused and overwritten, so a descriptor passed to the
			// constructor does not survive a parse.
			if (desc == null) {
				desc = new StructureDesc();
			}
			
			buffer.get(deviceId);
			timestamp = buffer.getInt();
			desc.parseBuffer(buffer);
			// count is a signed byte, so only 1-127 takes this branch; values gets one slot per
			// descriptor.
			if(desc.count>0){
				values = new Object[desc.count];
				for (int i = 0; i < values.length; i++) {
					// field types 0 and 1 carry raw bytes, 2 and 3 carry 32-bit integers
					switch (desc.descs[i].type) {
					case 0:
					case 1:
						// The byte-field width comes from the descriptor's len read unsigned, so
						// len (byte)0xC8 reads 200 bytes; descriptor types other than 0-3 read
						// nothing and leave that slot null.
						values[i] = new byte[desc.descs[i].len & 0xff];
						buffer.get((byte[])values[i]);
						break;
					case 2:
						values[i] = Integer.valueOf(buffer.getInt());
						break;
					case 3:
						values[i] = Integer.valueOf(buffer.getInt());
						break;
					}
				}
			}else{
				// With no descriptors values is reset to null rather than left from an earlier
				// parse.
				values = null;
			}
			return buffer;
		}


		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// Needs desc set and one values entry per descriptor whose Java type matches it:
			// byte[] for types 0 and 1, Integer for 2 and 3, else a ClassCastException or
			// NullPointerException is thrown part-way through writing.
			buffer.put(deviceId);
			buffer.putInt(timestamp);
			desc.fillBuffer(buffer);
			
			if (desc.count > 0) {
				for (int i = 0; i < values.length; i++) {
					switch (desc.descs[i].type) {
					case 0:
					case 1:
						// The whole byte array is written as is; its length is not checked against
						// the descriptor's len, so the two must be kept equal by whoever builds
						// the request.
						buffer.put((byte[])values[i]);
						break;
					case 2:
						buffer.putInt(((Integer)values[i]).intValue());
						break;
					case 3:
						buffer.putInt(((Integer)values[i]).intValue());
						break;
					}
				}				
			}

			
			return buffer;
		}
    }
    
    /**
     * SIZE 5 is the success form: 1 retCode byte plus the 4-byte timestamp. PacketBody also uses
     * this class to decode logout responses.
     */
    public static class MsgLoginResponse extends BasePacket {
    	public static final int SIZE=5;
    	public byte retCode;
    	public int timestamp;
    	
    	public MsgLoginResponse() {
    		
    	}
    	
    	@Override
    	public String toString() {
    		return "[retCode:" + retCode + ",timestamp:" + timestamp + "]";
    	}
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			// The timestamp is present only on success; any other retCode consumes one byte and
			// leaves timestamp at its previous value, 0 on a new object.
			if (retCode == 0) {
				timestamp = buffer.getInt();
			}
			
			return buffer;
		}
    }
    
    /**
     * Payload is a single 4-byte timestamp in both directions.
     */
    public static class MsgLogoutRequest extends BasePacket {
    	public int timestamp;
    	
    	public MsgLogoutRequest() {
    		
    	}
    	
    	public MsgLogoutRequest(int timestamp) {
    		this.timestamp = timestamp;
    	}
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			timestamp = buffer.getInt();
			return buffer;
		}
    	
		
		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(timestamp);			
			return buffer;
		}
    }
    
    /**
     * Writes 5 bytes, timestamp then status; there is no parseBuffer override, so a received one
     * of these is decoded as an empty payload.
     */
    public static class MsgSetSamplingRequest extends BasePacket {
    	public int timestamp;
    	public byte status; //0-stop 1-start
    	
    	public MsgSetSamplingRequest() {
    		
    	}
    	
    	public MsgSetSamplingRequest(int timestamp, byte status) {
    		this.timestamp = timestamp;
    		this.status = status;
    	}
    	
		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(timestamp);			
			buffer.put(status);
			return buffer;
		}
    }
    
    public static class MsgSetSleepRemindRequest extends BasePacket {
    	public BaseClock sleepRemind;
    	
    	public MsgSetSleepRemindRequest() {
    		
    	}
    	
    	public MsgSetSleepRemindRequest(BaseClock sleepRemind) {
    		this.sleepRemind = sleepRemind;
    	}

		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// A null sleepRemind yields an empty payload rather than an exception; otherwise its
			// fields are written in the order enable, hour, minute, week repeat.
			if (sleepRemind != null) {
				buffer.put(sleepRemind.enable);
				buffer.put(sleepRemind.hour);
				buffer.put(sleepRemind.minute);
				buffer.put(sleepRemind.getWeekRepeat());
			}
			return buffer;
		}
    }
    
    /**
     * One-byte payload; PacketBody uses it for the responses to device-config set, set-sampling
     * and set-sleep-remind requests.
     */
    public static class MsgResultCodeResponse extends BasePacket {
    	public byte retCode;
    
	    @Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			return buffer;
		}
    }
    
    public static class MsgGetSamplingResponse extends BasePacket {
    	public byte retCode;
    	public byte status; //0-stop 1-start
    	
    	@Override
    	public String toString() {
    		return "[retCode:" + retCode + ",status:" + status + "]";
    	}
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			// status follows only on success; a failure consumes just the retCode byte.
			if (retCode == 0) {
				status = buffer.get();
			}
			
			return buffer;
		}
    }
    
    public static class MsgGetDevicePowerStatusResponse extends BasePacket {
    	public byte retCode;
    	public byte chargeStatus; //0-not charge 1-is in charging
    	public byte batteryPer;   //unit is %  (0-100)
    
	    @Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			// On success two more bytes follow, so the full payload is 3 bytes; on failure status
			// fields keep their previous values.
			if (retCode == 0) {
				chargeStatus = buffer.get();
				batteryPer = buffer.get();
			}
			
			return buffer;
		}
    }
   
    
    /**
     * Fixed 11-byte record: startTime 4, timeStep 2, recordCount 4, stopMode 1.
     */
    public static class HistorySummary extends BasePacket {
    	public int startTime;
    	public short timeStep; //0 means variable step
    	public int recordCount;
    	public byte stopMode;
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			startTime = buffer.getInt();
			timeStep = buffer.getShort();
			recordCount = buffer.getInt();
			stopMode = buffer.get();
			return buffer;
		}
    	
    	
		@Override
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(startTime);
			buffer.putShort(timeStep);
			buffer.putInt(recordCount);
			buffer.put(stopMode);
			return buffer;
		}
    }
    
    /**
     * Fixed 12-byte record of three ints, matching SIZE.
     */
    public static class HistoryRange extends BasePacket {
    	public static final int SIZE=12;
    	public int count;
    	public int firstTime;
    	public int lastTime;
    	
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			count = buffer.getInt();
			firstTime = buffer.getInt();
			lastTime = buffer.getInt();
			return buffer;
		}
    	
		
		@Override
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(count);
			buffer.putInt(firstTime);
			buffer.putInt(lastTime);
			return buffer;
		}
    }
    
    /**
     * Payload is a type byte followed by the query body chosen by that type.
     */
    public static class MsgHistoryQueryRequest extends BasePacket {
    	public byte type;
    	public BasePacket queryMsg;
    	
    	public MsgHistoryQueryRequest() {
    		
    	}
    	
    	public MsgHistoryQueryRequest(byte type, BasePacket queryMsg) {
    		this.type = type;
    		this.queryMsg = queryMsg;
    	}
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			type = buffer.get();
			// Both known types decode into the same 8-byte HistoryQuery; an unknown type returns
			// null, which PacketBody and DataPacket.parseBuffer pass up as an unrecognised frame.
			// A queryMsg supplied beforehand skips the type check and is parsed as is.
			if (queryMsg == null) {
				switch (type) {
				case HistoryQueryType.H_QUERY_SUMMARY:
					queryMsg = new HistoryQuery();
					break;
				case HistoryQueryType.H_QUERY_RANGE:
					queryMsg = new HistoryQuery();
					break;
				default:
					return null;
				}
			}
			
			queryMsg.parseBuffer(buffer);
			return buffer;
		}
    	
		
		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// Without queryMsg nothing is written, not even the type byte.
			if (queryMsg != null) {
				buffer.put(type);
				queryMsg.fillBuffer(buffer);
			}
			return buffer;
			}
    }
    
    public static class MsgHistoryQueryResponse extends BasePacket {
    	public byte retCode;
    	public byte type;
    	public short count;
    	public BasePacket[] responseMsg;
    	
    	@Override
    	public String toString() {
    		return "[retCode:" + retCode + ",type:" + type + ",count:" + count + "]";
    	}
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode == 0) {
				type = buffer.get();
				count = buffer.getShort();

				// count is a signed short, so any value at or below zero means no elements follow
				// and none are read.
				if (count <= 0) {
					responseMsg = null;
				} else {
					if (responseMsg == null) {
						switch (type) {
						case HistoryQueryType.H_QUERY_SUMMARY:
							// The element count is the 16-bit value read unsigned; count 3 reads
							// three 11-byte summaries, 33 bytes in all.
							responseMsg = new HistorySummary[count & 0xffff];
							for (int i = 0; i < responseMsg.length; i++) {
								responseMsg[i] = new HistorySummary();
								responseMsg[i].parseBuffer(buffer);
							}

							break;
						case HistoryQueryType.H_QUERY_RANGE:
							responseMsg = new HistoryRange[count & 0xffff];
							for (int i = 0; i < responseMsg.length; i++) {
								responseMsg[i] = new HistoryRange();
								responseMsg[i].parseBuffer(buffer);
							}

							break;
						default:
							// An unknown element type makes the whole body unrecognised and stops
							// reading.
							return null;
						}
					} else {
						// A preallocated array is filled in place: its length, not count, decides
						// how many elements are read, and null slots are skipped without consuming
						// their bytes.
						for (int i = 0; i < responseMsg.length; i++) {
							if (responseMsg[i] != null) {
								responseMsg[i].parseBuffer(buffer);
							}
						}
					}
				}
			}
			
			return buffer;
		}
    }
    
    /**
     * Wire form: one count byte, then a (type, len) byte pair per field. It describes the
     * per-field layout that login requests, history downloads and real-time reports decode their
     * values with.
     */
    public static class StructureDesc extends BasePacket {
    	public static class FieldDesc {
    		public static final int SIZE = 2;
    		public FieldDesc(byte type, byte len) {
    			this.type = type;
    			this.len = len;
    		}
    		public byte type;
    		public byte len;
    	}
    	
    	public byte count;
    	public FieldDesc[] descs;
    	
    	public StructureDesc() {
    	}
        	
    	public StructureDesc(FieldDesc[] descs) {
    		if (descs != null) {
    			// The count keeps only the low 8 bits of the array length, so an array of 256
    			// descriptors is announced as 0.
    			this.count = (byte)(descs.length&0xff);
    			this.descs = descs;
    		}
    	}
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			count = buffer.get();
			// count is read unsigned for the array size, 0-255 entries, so 0xC8 gives 200 pairs
			// and 400 bytes.
			descs = new FieldDesc[count&0xff];
			for (int i = 0; i < descs.length; ++i) {
				descs[i] = new FieldDesc(buffer.get(), buffer.get());
			}
			return buffer;
		}
    	
    	
		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// A descriptor without descs writes nothing at all, not even a zero count.
			if (descs != null) {
				buffer.put(count);
				for (FieldDesc fieldDesc : descs) {
					buffer.put(fieldDesc.type);
					buffer.put(fieldDesc.len);
				}
			}
    		return buffer;
    	}
    }
    
    /**
     * 8-byte query body: start and end time as ints, used for both history query types.
     */
    public static class HistoryQuery extends BasePacket {
    	public static final int SIZE=8;
    	public int startTime;
    	public int endTime;
    	
    	public HistoryQuery() {
    		
    	}
    	
    	public HistoryQuery(int startTime, int endTime) {
    		this.startTime = startTime;
    		this.endTime = endTime;
    	}
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			startTime = buffer.getInt();
			endTime = buffer.getInt();
			return buffer;
		}
    	
		
		@Override
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(startTime);
			buffer.putInt(endTime);
			return buffer;
		}
    }
    
    
    /**
     * Layout: startTime 4, startIndex 4, count 2, then the StructureDesc that names the columns
     * wanted.
     */
    public static class MsgHistoryDownRequest extends BasePacket {
    	public int startTime;
    	public int startIndex;
    	public short count;
    	public StructureDesc desc;
    	
    	public MsgHistoryDownRequest() {
    		
    	}
    	
    	public MsgHistoryDownRequest(int startTime, int startIndex, short count, StructureDesc desc) {
    		this.startTime = startTime;
    		this.startIndex = startIndex;
    		this.count = count;
    		this.desc = desc;
    	}
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (desc == null) {
				desc = new StructureDesc();
			}
			
			startTime = buffer.getInt();
			startIndex = buffer.getInt();
			count = buffer.getShort();
			desc.parseBuffer(buffer);
			
			return buffer;
		}
    	
		
		@Override
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// Unlike the other fillBuffer methods this one returns null and writes nothing when
			// there is no descriptor or its count is not positive.
			if (desc != null && desc.count > 0) {
				buffer.putInt(startTime);
				buffer.putInt(startIndex);
				buffer.putShort(count);
				desc.fillBuffer(buffer);
				return buffer;
			} else {
				return null;
			}	
		}
    }
    
    public static class MsgHistoryDownResponse  extends BasePacket {
    	public byte retCode;
    	public int startTime;
    	public int startIndex;
    	public short count;
    	public StructureDesc desc;
    	public int[][] values;
    	
    	@Override
    	public String toString() {
    		return "[retCode:" + retCode + 
    				",startTime:" + startTime +
    				",startIndex:" + startIndex +
    				",count:" + count + "]"; 
    	}
    	
		/**
		 * Layout on success: startTime, startIndex, a 16-bit row count, a StructureDesc, then
		 * count rows each holding one value per descriptor; a nonzero retCode stops after the
		 * first byte.
		 */
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (desc == null) {
				desc = new StructureDesc();
			}
			
			retCode = buffer.get();
			if (retCode == 0) {
				startTime = buffer.getInt();
				startIndex = buffer.getInt();
				count = buffer.getShort();
				desc.parseBuffer(buffer);
				
				if (count > 0) {						
					// Rows use count read unsigned and columns use desc.count read unsigned, so a
					// 3-row reply with descriptors of len 1, 2 and 4 reads 3 × 7 = 21 value bytes.
					values = new int[count & 0xffff][desc.count & 0xff];
					
					for (int i = 0; i < values.length; i++) {
						for (int j = 0; j < values[0].length; j++) {
							// Each cell's width comes from its column's len; widths other than 1,
							// 2 and 4 read nothing and leave the cell 0, which shifts every later
							// cell.
							switch (desc.descs[j].len) {
							case 1:
								// The mask followed by the byte cast sign-extends, so 0xff is
								// stored as -1; the 2-byte case likewise turns 0xffff into -1, and
								// 4-byte cells are stored as read.
								values[i][j] = (byte)(buffer.get()&0xff);
								break;
							case 2:
								values[i][j] = (short)(buffer.getShort()&0xffff);
								break;
							case 4:
								values[i][j] = buffer.getInt();
								break;
							default:
								
							}
						}
					}
				} else {
					// A non-positive count clears values; a nonzero retCode leaves values and the
					// other fields from any earlier parse.
					values = null;
				}
			}
			
			return buffer;
		}
    }

    
    /**
     * Layout: time 4, offset 2, count 2, a StructureDesc, then count rows of one value per
     * descriptor, cells sized and signed as in MsgHistoryDownResponse.
     */
    public static class MsgRealUpReport extends BasePacket {
    	public int time;
    	public short offset;
    	public short count;
    	public StructureDesc desc;
    	public int[][] values;
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (desc == null) {
				desc = new StructureDesc();
			}
			
			time = buffer.getInt();
			offset = buffer.getShort();
			count = buffer.getShort();
			desc.parseBuffer(buffer);
			
			// When count is zero or negative, values keeps whatever an earlier parse or caller
			// left in it.
			if (count > 0) {
				
				// Only the low byte of count sets the row total, so count 0x0105 yields 5 rows;
				// fillBuffer uses the same mask, so both directions agree.
				values = new int[count & 0xff][desc.count & 0xff];
				
				for (int i = 0; i < values.length; i++) {
					for (int j = 0; j < values[0].length; j++) {
						switch (desc.descs[j].len) {
						case 1:
							values[i][j] = (byte)(buffer.get()&0xff);
							break;
						case 2:
							values[i][j] = (short)(buffer.getShort()&0xffff);
							break;
						case 4:
							values[i][j] = buffer.getInt();
							break;
						default:
							
						}
					}
				}
				
			}
			
			return buffer;
		}
    	
		
		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// Needs desc set and values holding at least count & 0xff rows of desc.count cells;
			// count itself is written in full even though only its low byte picks the rows.
			buffer.putInt(time);
			buffer.putShort(offset);
			buffer.putShort(count);
			
			desc.fillBuffer(buffer);
			
			if (count > 0) {
				for (int i = 0; i < (count & 0xff); i++) {
					for (int j = 0; j < desc.count; j++) {
						switch (desc.descs[j].len) {
						case 1:
							// Cells are cut to their column width, so 300 written into a 1-byte
							// column becomes 300 & 0xff = 44.
							buffer.put((byte)(values[i][j]&0xff));
							break;
						case 2:
							buffer.putShort((short)(values[i][j]&0xffff));
							break;
						case 4:
							buffer.putInt(values[i][j]);
							break;
						default:
							
						}
					}
				}
			}
			
			return buffer;
		}
    }
 
    /**
     * Layout: index 4, offset 2, count 2, then count 16-bit samples; there is no fillBuffer
     * override, so writing one adds no payload.
     */
    public static class MsgRealRawUpReport extends BasePacket {
    	public int index;
    	public short offset;
    	public short count;
    	public int[] values;
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			index = buffer.getInt();
			offset = buffer.getShort();
			count = buffer.getShort();
			
			if (count > 0) {				
				values = new int[count & 0xffff];				
				for (int i = 0; i < values.length; i++) {
					// Samples are kept unsigned, 0xffff becomes 65535, and each takes 2 bytes, so
					// count 10 reads 20 bytes.
					values[i] = buffer.getShort()&0xffff;
				}
			}
			
			return buffer;
		}
    }
    
    /**
     * Wire form: a count byte, then a (type, value) byte pair per item.
     */
    public static class DeviceStatus extends BasePacket{
    	public static class DeviceStatusItem {
    		public static final int SIZE = 2;
    		public byte type;
    		public byte value;
    		
    		public DeviceStatusItem() {
    			
    		}
    		
    		public DeviceStatusItem(byte type, byte value) {
    			this.type = type;
    			this.value = value;
    		}
    	}
    	
    	public byte count;
    	public DeviceStatusItem[] items;
    	
    	public DeviceStatus() {
    		
    	}
    	
    	/**
    	 * A null or empty array leaves count 0 and items null, and fillBuffer then writes nothing.
    	 */
    	public DeviceStatus(DeviceStatusItem[] items) {
    		if (items != null && items.length > 0) {
    			this.count = (byte)(items.length&0xff);
    			this.items = items;
    		}
    	}
    	
    	@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
    		count = buffer.get();
    		// count is read unsigned, so up to 255 two-byte items follow.
    		items = new DeviceStatusItem[count&0xff];
    		for (int i = 0; i < items.length; i++) {
    			items[i] = new DeviceStatusItem(buffer.get(), buffer.get());
			}
    		return buffer;
		}
    	
		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
    		if (items != null && items.length > 0) {
    			buffer.put(count);
    			for (DeviceStatusItem deviceStatusItem : items) {
					buffer.put(deviceStatusItem.type);
					buffer.put(deviceStatusItem.value);
				}
    		}
    		return buffer;
    	}
    }
    
    public static class MsgDeviceStatusReport extends BasePacket {
    	public DeviceStatus status;
    
    	public MsgDeviceStatusReport() {
    		
    	}
    	
    	public MsgDeviceStatusReport(DeviceStatus status) {
    		this.status = status;
    	}

		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (status == null) {
				status = new DeviceStatus();
			}
			
			status.parseBuffer(buffer);
			return buffer;
		}
    	
		
		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
    		// Needs status set; unlike parseBuffer, no DeviceStatus is created here.
    		status.fillBuffer(buffer);
    		return buffer;
    	}
    }
    
    public static class NoticeType {
    	public static final byte NOTICE_GEBIN_REAL				= 0x00;
    	public static final byte NOTICE_END_REAL			    = 0x01;
    	public static final byte NOTICE_GEBIN_REAL_RAW			= 0x02;
    	public static final byte NOTICE_END_REAL_RAW			= 0x03;
    	public static final byte NOTICE_CLEAR_STATUS 			= 0x10;
    }
    
    /**
     * One-byte payload; it is the whole body of FA_ACK frames, which carry no message type or
     * sequence.
     */
    public static class MsgAckReport extends BasePacket{
    	public static final int SIZE = 1;
    	public byte rAck;
    	
    	public MsgAckReport() {
    		
    	}
    	
    	public MsgAckReport(byte rAck) {
    		this.rAck = rAck;
    	}

		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			rAck = buffer.get();
			return buffer;
		}
    	
		
		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(rAck);
			return buffer;
		}
    }
    
    /**
     * Wire form: a count byte, then a (type, value) byte pair per notice item.
     */
    public static class MsgNoticeReport extends BasePacket{
    	public static class NoticeItem {
    		public static final int SIZE = 2;
    		public byte type;
    		public byte value;
    		
    		/**
    		 * A notice built from a type alone carries value 0.
    		 */
    		public NoticeItem(byte type) {
    			this.type = type;
    			this.value = 0x0;
    		}
    		
    		public NoticeItem(byte type, byte value) {
    			this.type = type;
    			this.value = value;
    		}
    	}
    	
    	
    	public byte count;
    	public NoticeItem[] items;
    	
    	public MsgNoticeReport() {
    		
    	}
    	
    	public MsgNoticeReport(NoticeItem[] items) {
    		if (items != null && items.length > 0) {
    			this.count = (byte)(items.length&0xff);
    			this.items = items;
    		}
    	}
    	
    	/**
    	 * Wraps a single item with count fixed at 1.
    	 */
    	public MsgNoticeReport(NoticeItem items) {
    		this.count = 1;
    		this.items = new NoticeItem[]{items};
    	}
    	
    	@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			count = buffer.get();
			// count is read unsigned, so up to 255 pairs are read.
			items = new NoticeItem[count&0xff];
			for (int i = 0; i < items.length; ++i) {
				items[i] = new NoticeItem(buffer.get(), buffer.get());
			}
			
			return buffer;
		}
    	
    	
		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (items != null && items.length > 0) {
				buffer.put(count);
				for (NoticeItem noticeItem : items) {
					buffer.put(noticeItem.type);
					buffer.put(noticeItem.value);
				}
			}
			return buffer;
		}
    }
    
    /**
     * Payload is a type byte followed by the bytes of updateData; no parseBuffer override, so a
     * received one decodes as empty.
     */
    public static class MsgUpdateUpRequest extends BasePacket{
    	public byte type;
    	public BasePacket updateData;
    	
    	public MsgUpdateUpRequest() {
    		
    	}
    	
    	public MsgUpdateUpRequest(byte type, BasePacket updateData) {
    		this.type = type;
    		this.updateData = updateData;
    	}

		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
    		// Without updateData nothing is written, not even the type byte.
    		if (updateData != null) {
    			buffer.put(type);
    			updateData.fillBuffer(buffer);
    		}
    		
    		return buffer;
    	}
    }
    
    public static class MsgUpdateUpResponse extends BasePacket{
    	public static final int SIZE=7;
    	public byte retCode;
    	public short count;
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			// count follows only on success, so a successful reply consumes 3 bytes and a failure
			// 1.
			retCode = buffer.get();
			if (retCode == 0) {
				count = buffer.getShort();
			}
			
			return buffer;
		}
    }
    
    /**
     * Writes 16 bytes when both versions are set: hardware version 2, software version 2, then
     * length, desCrc32 and binCrc32 as ints; with either version null it writes nothing.
     */
    public static class UpdateSummary extends BasePacket{
    	public Version HWVersion;
    	public Version SWVersion;
    	public int length;
    	public int desCrc32;
    	public int binCrc32;
    
    	public UpdateSummary() {
    		
    	}
    	
    	public UpdateSummary(Version HWVersion, Version SWVersion, int length, int desCrc32,
				int binCrc32) {
			super();
			this.HWVersion = HWVersion;
			this.SWVersion = SWVersion;
			this.length = length;
			this.desCrc32 = desCrc32;
			this.binCrc32 = binCrc32;
		}
    	
    	@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
    		if (SWVersion != null && HWVersion != null) {
    			HWVersion.fillBuffer(buffer);
    			SWVersion.fillBuffer(buffer);
    			buffer.putInt(length);
    			buffer.putInt(desCrc32);
    			buffer.putInt(binCrc32);
    		}
    		return buffer;
		}
    }
    
    /**
     * Writes startIndex, count and then the content bytes; count is written as given and is not
     * derived from content.length, so the caller must keep them consistent.
     */
    public static class UpdateDetail extends BasePacket{
    	public int startIndex;
    	public short count;
    	public byte[] content;
    	
    	public UpdateDetail() {
    		
    	}
    	
    	public UpdateDetail(int startIndex, short count, byte[] content) {    		
			this.startIndex = startIndex;
			this.count = count;
			this.content = content;
		}
    	
    	@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
    		if (content != null) {
    			buffer.putInt(startIndex);
    			buffer.putShort(count);
    			buffer.put(content);
    		}
    		return buffer;
		}
    }

    public static class UpdateMsgType {
    	public static final byte U_UP_SUMMARY		    = 0x00;
    	public static final byte U_UP_DETAIL			= 0x01;
    }
    
    /**
     * Two-byte version pair; it is not a BasePacket and only appears nested inside other payloads.
     */
    public static class Version {
    	public static final int SIZE = 2;
    	public byte major;
    	public byte minor;
    	
    	public Version() {
    		
    	}
    	
    	@Override
    	public String toString() {
    		return "major:" + major + ",minor:" + minor;
    	}
    	
    	public Version(byte major, byte minor) {
    		this.major = major;
    		this.minor = minor;
    	}
    	
    	public ByteBuffer parseBuffer(ByteBuffer buffer) {
    		major = buffer.get();
    		minor = buffer.get();
    		return buffer;
    	}
    	
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
    		buffer.put(major);
    		buffer.put(minor);
    		return buffer;
    	}
    	
    	public int size() {
    		return SIZE;
    	}
    }
    
    public static class MsgDeviceVersionResponse extends BasePacket 
    {
    	public byte retCode;
    	public Version HWVersion;
    	public Version SWVersion;
    	
    	@Override
    	public String toString() {   		
    		return "retCode:" + retCode + ",hwv:" + HWVersion + ",swv:" + SWVersion;
    	}
    	
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode == 0) {
				// Version objects are created only when absent, so ones set beforehand are reused
				// and overwritten in place.
				if (HWVersion == null) {
					HWVersion = new Version();
				}
				
				if (SWVersion == null) {
					SWVersion = new Version();
				}
				
				HWVersion.parseBuffer(buffer);
				SWVersion.parseBuffer(buffer);
			}
			
			return buffer;
		}
    }


    /**
     * Five bytes on the wire: the type byte and a 4-byte value.
     */
    public static class DeviceConfigItem {
    	public static final int SIZE = 5;
    	public byte type;
    	public int value;
    	
    	public DeviceConfigItem() {
    		
    	}
    	
    	public DeviceConfigItem(byte type, int value) {
			super();
			this.type = type;
			this.value = value;
		}
    }
    
    /**
     * Wire form: a count byte, then one type byte per requested setting.
     */
    public static class MsgGetDeviceConfigRequest extends BasePacket {
    	public byte count;
    	public byte[] typeList;
    	
    	public MsgGetDeviceConfigRequest() {
    		
    	}
    	
    	public MsgGetDeviceConfigRequest(byte[] typeList) {
    		// A null or empty list leaves count 0 and typeList null, and fillBuffer then writes
    		// nothing.
    		if (typeList != null && typeList.length > 0) {
    			this.count = (byte)(typeList.length&0xff);
    			this.typeList = typeList;
    		}
    	}
    	
    	@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
    		if (typeList != null && typeList.length > 0) {
    			buffer.put(count);
    			for (byte type : typeList) {
					buffer.put(type);
				}
    		}
    		return buffer;
    	}
    }
    
    public static class MsgGetDeviceConfigResponse extends BasePacket {
    	public byte retCode;
    	public byte count;
    	public DeviceConfigItem[] items;

    	@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode == 0) {
				count = buffer.get();
				// Each item is 5 bytes, so a count of 3 reads 15 bytes; count is read unsigned for
				// the array size.
				items = new DeviceConfigItem[count&0xff];
				for (int i = 0; i < items.length; ++i) {
					items[i] = new DeviceConfigItem(buffer.get(), buffer.getInt());
				}
				
			}
			
			return buffer;
		}
    }
    
    public static class MsgSetDeviceConfigRequest extends BasePacket {
	public byte count;
    	public DeviceConfigItem[] items;
    	
    	public MsgSetDeviceConfigRequest() {
    		
    	}
    	
    	/**
    	 * A null or empty array leaves the request empty, and fillBuffer then writes nothing.
    	 */
    	public MsgSetDeviceConfigRequest(DeviceConfigItem[] items) {
    		if (items != null && items.length > 0) {
    			this.count = (byte)(items.length&0xff);
    			this.items = items;
    		}
    	}

		@Override
    	public ByteBuffer fillBuffer(ByteBuffer buffer) {
    		if (items != null && items.length > 0) {
    			buffer.put(count);
    			for (DeviceConfigItem configItem : items) {
					buffer.put(configItem.type);
					buffer.putInt(configItem.value);
				}
    		}
    		return buffer;
		}
    }
    
    /**
     * Message layer inside a frame: for non-ACK packets a type byte and a 16-bit sequence precede
     * content, whose class depends on both this type and the head's packet type.
     */
    public static class PacketBody{
    	public byte type;
    	/**
    	 * This sequence is a short, wider than the one-byte sequence in PacketHead; the two are
    	 * separate counters.
    	 */
    	public short senquence;
    	public BasePacket content;
    	
    	public PacketBody() {
    		
    	}
    	
    	@Override
    	public String toString() {
    		return "type:" + type + ",senquence:" + senquence;
    	}
    	
    	public PacketBody(byte type, short senquence, BasePacket content) {
			super();
			this.type = type;
			this.senquence = senquence;
			this.content = content;
		}
    	
		public ByteBuffer parseBuffer(PacketHead head, ByteBuffer buffer) {
			// ACK frames have no message type or sequence, so type and senquence keep their
			// previous values and the payload starts right after the head.
			if (head.type == PacketType.FA_ACK) {
				content = new MsgAckReport();
			} else {
				this.type = buffer.get();
				this.senquence = buffer.getShort();
				
				// Each supported message type accepts only certain packet types; any other pair,
				// and every unsupported message type, returns null after the type and sequence
				// bytes were consumed, and content keeps its previous value.
				switch (this.type) {
				case PacketMsgType.MSG_LOGIN:
					if (head.type == PacketType.FA_REQUEST) {
						content = new MsgLoginRequest();
					} else if(head.type == PacketType.FA_RESPONSE){
						content = new MsgLoginResponse();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_LOGOUT:
					if (head.type == PacketType.FA_REQUEST) {
						content = new MsgLogoutRequest();
					} else if(head.type == PacketType.FA_RESPONSE){
						// Logout responses are decoded with the login response class, so a retCode
						// of 0 is followed by a 4-byte timestamp.
						content = new MsgLoginResponse();
					} else {
						return null;
					}
					
					break;
				case PacketMsgType.MSG_SERVER_VERSION:
					return null;
				case PacketMsgType.MSG_DEVICE_HEATBEAT:
					return null;
				case PacketMsgType.MSG_DEVICE_STATUS:
					if (head.type == PacketType.FA_POST) {
						content = new MsgDeviceStatusReport();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_NOTICE:
					if (head.type == PacketType.FA_POST) {
						content = new MsgNoticeReport();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_REALTIME_DATA_UP:
					if (head.type == PacketType.FA_POST) {
						content = new MsgRealUpReport();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_REALTIME_DATA_DOWN:
					return null;
				case PacketMsgType.MSG_HISTORY_DATA_QUERY:
					if (head.type == PacketType.FA_REQUEST) {
						content = new MsgHistoryQueryRequest();
					} else if(head.type == PacketType.FA_RESPONSE){
						content = new MsgHistoryQueryResponse();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_HISTORY_DATA_UP:
					return null;
				case PacketMsgType.MSG_HISTORY_DATA_DOWN:
					if (head.type == PacketType.FA_REQUEST) {
						content = new MsgHistoryDownRequest();
					}else if (head.type == PacketType.FA_RESPONSE) {
						content = new MsgHistoryDownResponse();
					} else {
						return null;
					}		
					break;
				case PacketMsgType.MSG_STATISTICS_DATA_UP:
					return null;
				case PacketMsgType.MSG_STATISTICS_DATA_DOWN:
					return null;
				case PacketMsgType.MSG_USER_CONFIG_UP:
					return null;
				case PacketMsgType.MSG_USER_CONFIG_DOWN:
					return null;
				case PacketMsgType.MSG_DEVICE_CONFIG_UP:
					if (head.type == PacketType.FA_REQUEST) {
						content = new MsgSetDeviceConfigRequest();
					}else if(head.type == PacketType.FA_RESPONSE){
						content = new MsgResultCodeResponse();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_DEVICE_CONFIG_DOWN:
					if (head.type == PacketType.FA_REQUEST) {
						content = new MsgGetDeviceConfigRequest();
					}else if(head.type == PacketType.FA_RESPONSE){
						content = new MsgGetDeviceConfigResponse();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_DEVICE_LOG_UP:
					return null;
				case PacketMsgType.MSG_DEVICE_LOG_DOWN:
					return null;
				case PacketMsgType.MSG_DEVICE_VERSION:
					if (head.type == PacketType.FA_REQUEST) {
						content = new BasePacket();
					}else if(head.type == PacketType.FA_RESPONSE){
						content = new MsgDeviceVersionResponse();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_UPDATE_UP:
					if (head.type == PacketType.FA_REQUEST) {
						content = new MsgUpdateUpRequest();
					}else if(head.type == PacketType.FA_RESPONSE){
						content = new MsgUpdateUpResponse();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_UPDATE_DOWN:
					return null;
				case PacketMsgType.MSG_ADVICE_UP:
					return null;
				case PacketMsgType.MSG_ADVICE_DOWN:
					return null;
					
				case PacketMsgType.MSG_DEVICE_SET_SAMPLING:
					if (head.type == PacketType.FA_REQUEST) {
						content = new MsgSetSamplingRequest();
					}else if(head.type == PacketType.FA_RESPONSE){
						content = new MsgResultCodeResponse();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_DEVICE_GET_SAMPLING:
					if (head.type == PacketType.FA_REQUEST) {
						content = new BasePacket();
					}else if(head.type == PacketType.FA_RESPONSE){
						content = new MsgGetSamplingResponse();
					} else {
						return null;
					}
					break;
				case PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO:
					return null;
				case PacketMsgType.MSG_DEVICE_GET_POWER_STATUS:
					if (head.type == PacketType.FA_REQUEST) {
						content = new BasePacket();
					}else if(head.type == PacketType.FA_RESPONSE){
						content = new MsgGetDevicePowerStatusResponse();
					} else {
						return null;
					}
					break;
					
				case PacketMsgType.MSG_RAWDATA_POST:
					if (head.type == PacketType.FA_POST) {
						content = new MsgRealRawUpReport();
					} else {
						return null;
					}
					break;
					
				case PacketMsgType.MSG_SET_SLEEP_REMIND:
					if (head.type == PacketType.FA_REQUEST) {
						content = new MsgSetSleepRemindRequest();
					} else if (head.type == PacketType.FA_RESPONSE) {
						content = new MsgResultCodeResponse();
					} else {
						return null;
					}
					break;
				default:
					return null;
				}
			}
			
			// The result is whatever the payload parser returns, which for history query requests
			// and responses can itself be null on an unknown query type.
			return content.parseBuffer(buffer);
		}
    	
		public ByteBuffer fillBuffer(PacketHead head, ByteBuffer buffer) {
			// Type and sequence are written for every non-ACK head and also when no head is given;
			// ACK bodies go straight to the payload.
			if (head == null || head.type != PacketType.FA_ACK) {
				buffer.put(type);
				buffer.putShort(senquence);
			}
			
			// content must be set; the return value comes from the payload, so it can be null for
			// MsgHistoryDownRequest without a descriptor.
			return content.fillBuffer(buffer);
		}
    }
    
    /**
     * Static counter shared by every DataPacket; synchronized so concurrent callers get distinct
     * values, and it wraps from 32767 to -32768.
     */
    private static short mSenquence = 0;
    public static synchronized short getSenquence() {
    	return mSenquence++;
    }
    
    /**
     * Byte-wide counter shared by every DataPacket; after 127 it wraps to -128, so values repeat
     * every 256 calls.
     */
    private static byte mPackSenquence = 0;
    public static synchronized byte getPackSenquence() {
    	return mPackSenquence++;
    }
    
    public static class LoginType {
    	public static final byte LOGIN_PASSWORD   = 0x00;
    	public static final byte LOGIN_EMAIL      = 0x01;
    	public static final byte LOGIN_MEMBER_ID  = 0x02;
    	public static final byte LOGIN_TIMEZONE   = 0x03;
	}
    
    public static class SleepStatusType {
    	public static final byte SlEEP_nullity   	= -1;
    	public static final byte SLEEP_OK   		= 0x00;
    	public static final byte SLEEP_INIT     	= 0x01;
    	public static final byte SLEEP_B_STOP   	= 0x02;
    	public static final byte SLEEP_H_STOP  		= 0x03;
    	public static final byte SLEEP_BODYMOVE		= 0x04;
    	public static final byte SLEEP_LEAVE 		= 0x05;
    	public static final byte SLEEP_TURN_OVER	= 0x06;
    	public static final byte Sleep_BodyMove_Temp = 0x07;
	}
    
    public static class SamplingStatusType {
    	public static final byte SAMPLING_NONE  = 0x00;
    	public static final byte SAMPLING_ING   = 0x01;
	}
    
    public static class ErrType {
    	public static final byte MSG_ERROR_OK				= 0x0;
    	public static final byte MSG_ERROR_UNKOWN			= (byte)0xff;
    	public static final byte MSG_ERROR_INVALID_TYPE		= 0x01;
    	public static final byte MSG_ERROR_PARAMETER        = 0x02;
    	public static final byte MSG_ERROR_DATABASE         = 0x03;
    	public static final byte MSG_ERROR_USERNAME         = 0x04;
    	public static final byte MSG_ERROR_PASSWORD         = 0x05;
    	public static final byte MSG_ERROR_PRIVILEGE        = 0x06;
    	public static final byte MSG_ERROR_INACTIVE         = 0x07; //device not bind
    	public static final byte MSG_ERROR_DEVICEID         = 0x08;
    	public static final byte MSG_ERROR_UNBOUND          = 0x09;
    	public static final byte MSG_ERROR_NOT_LOGIN        = 0x0a; //send data before the device login is successful.
    	public static final byte MSG_ERROR_INVALID_DATA     = 0x0b; //report the device invalid or wrong data. 
    	public static final byte MSG_ERROR_UPDATE_HW_VER    = 0x0c;
    	public static final byte MSG_ERROR_UPDATE_CHECK     = 0x0d;
    	public static final byte MSG_ERROR_INVALID_SUMMARY  = 0x0e;
    	
    	public static final byte MSG_ERROR_INVALID_PRODUCT_INFO  = 0x0f;
    }
    
    /**
     * Frame bytes; fill writes into it from index 0 and sets its limit to the frame length, and
     * check reads the trailer at that limit.
     */
    public ByteBuffer buffer;
    public PacketHead head;
	public PacketBody msg;
    /**
     * After fill, the CRC32 just computed; after parseBuffer, the trailer as received, which is
     * not compared with anything there.
     */
    public int crc32;
	
	@Override
	public String toString() {
		return "Head:[" + head + "] " +
				"Body:[" + msg +"]";
	}
	
	/**
	 * Recomputes CRC32 from index 0 up to limit-4 of the backing array, ignoring the position, and
	 * compares it with the big-endian int stored in the last four bytes; the limit must mark the
	 * frame end and be at least 4, and the buffer needs an accessible array.
	 */
	public static boolean check(ByteBuffer buffer) {
		
		boolean ret = false;
		
		if (buffer != null) {
			CRC32 crc = new CRC32();
			crc.update(buffer.array(), 0, buffer.limit()-4);
			// Masking keeps the low 32 bits of the long CRC so it compares bit for bit with the
			// signed int read from the buffer.
			int dataCrc = (int) (crc.getValue()&0xffffffffL);

			ret =  dataCrc == buffer.getInt(buffer.limit()-4);
		}
		
		return ret;
	}
	
	/**
	 * true means only that a non-null buffer was handed to parseBuffer; whether the body was
	 * recognised shows in parseBuffer's return value, not here.
	 */
	public boolean parse(ByteBuffer buffer) {
		
		if (buffer != null) {
			parseBuffer(buffer);
			return true;
		}
		return false;
	}
	
    /**
     * Replaces head and msg with fresh objects on every call, so nothing from an earlier frame
     * carries over into them.
     */
    public ByteBuffer parseBuffer(ByteBuffer buffer) {
    	head = new PacketHead();
    	this.msg = new PacketBody();
    	// The head is read from the buffer's current position and its crc8 is not verified here;
    	// PacketHead.check or parse(byte[]) does that.
    	head.parseBuffer(buffer);
    	
    	// An unrecognised body returns null instead of the buffer and leaves crc32 unchanged.
    	if (this.msg.parseBuffer(head, buffer) == null) {
    		buffer = null;
    	} else {
    		// Absolute read of the last four bytes before the limit, so the position is not moved.
    		crc32 = buffer.getInt(buffer.limit()-4);
    	}
    	
		return buffer;
	}
    
    /**
     * Builds the whole frame in buffer in two passes: the first writes head and body to learn the
     * length, the second rewrites the head with that length and stores the CRC32. msg must be set
     * beforehand.
     */
    public boolean fill(byte type, byte senquence) {
		if (head == null) {
			// The placeholder length 0 only reserves the head's eight bytes for the first pass.
			head = new PacketHead(0x0, type, senquence);
		} else {
			head.set(0 , type, senquence);
		}
		// The first pass ends with putInt(crc32), which reserves the four trailer bytes using
		// whatever value crc32 held.
		fillBuffer(buffer);
		// The position now equals the full frame size: for a logout request 8 head + 3 body prefix
		// + 4 timestamp + 4 trailer = 19.
		int len = buffer.position();
		// set recomputes crc8 so the head's CRC covers the real length; the limit then becomes
		// that length and the position returns to 0.
		head.set(len, type, senquence);
		
		((Buffer) buffer).limit(head.length);
		((Buffer) buffer).position(0);
		
		
		// Overwrites only bytes 0-7 with the final head; the body bytes from the first pass stay
		// in place.
		head.fillBuffer(buffer);
		CRC32 crc = new CRC32();
		// The CRC covers everything before the trailer, 15 bytes in the logout example, and is
		// then written at absolute index 15.
		crc.update(buffer.array(), 0, head.length-4);
		crc32 = (int) ((crc.getValue())&0xffffffffL);
		buffer.putInt(head.length-4, crc32);
		// Always returns true; a frame that does not fit throws from the buffer instead of
		// returning false.
		return true;
	}
    
    /**
     * Writes from index 0: head, then body prefix and payload, then the current crc32 value as the
     * trailer slot.
     */
    private ByteBuffer fillBuffer(ByteBuffer buffer) {
		((Buffer) buffer).position(0);
		head.fillBuffer(buffer);
		msg.fillBuffer(head, buffer);   		
		buffer.putInt(crc32);
		return buffer;
	}
    
    	    
}
