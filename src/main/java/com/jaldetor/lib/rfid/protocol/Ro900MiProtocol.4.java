package com.jaldetor.lib.rfid.protocol;

import android.util.Log;
import com.jaldetor.lib.rfid.bits.RfidUtil;
import com.jaldetor.lib.rfid.firmware.MacCommand;
import com.jaldetor.lib.rfid.firmware.MemoryValues;
import com.jaldetor.lib.rfid.firmware.Settings2;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.NumberUtil;
import java.io.OutputStream;
import java.util.HashSet;

public class Ro900MiProtocol {

	private final static String LOG_TAG = "ProtocolIDRO900MI";
    private final static boolean DEBUG = false;

	private static final int RETRY_LIMIT = 4;

	private OutputStream outputStream;

 	/**
 	 * Holds tag identifiers as strings. A HashSet keeps each one only once.
 	 */
 	private HashSet<String> seenTags = new HashSet<>();

	private Settings2 settings;
	private MacCommand commandBuilder2;
	private MemoryValues commandBuilder;
	private ChannelEntryList channelEntries;
	private TagInfo readerInfo;
	private String deviceName;
	/**
	 * Monitor object for synchronizing access to this protocol instance.
	 */
	private final Object lock = new Object(); // sync lock

    public static final int FLAG_ENABLED = 1;

    public static final int MODE_WRITE = 2;
    public static final int MODE_LOCK = 3;

	public static final int CMD_FUJITSU_PROTECT = 0XCA;
	public static final int CMD_FUJITSU_GROUP_PASSWORD = 0XCB;
	public static final int CMD_FUJITSU_BURST_WRITE = 0XCC;
	public static final int CMD_FUJITSU_BURST_ERASE = 0XCD;

    /**
     * Returns the number of bytes sent, or 0 when the builder gives no packet.
     */
    private int readMacRegister(int nAddr) {
       LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyReadMacRegister() address=" + Integer.toHexString(nAddr));
		int packetSize = 0;
		byte[] data = commandBuilder2.getMacReadRegisterData(nAddr);
        if (data != null && data.length > 0) {
			packetSize = writePacket4(data);
		}
		return packetSize;
	}

	/**
	 * Indirect read: the OEM address goes into register 0x0500, then command 3 goes into 0xF000.
	 * The result is the sum of both packet sizes, so it is 0 only when neither write sent
	 * anything.
	 */
	private int readOemRegister(int nAddr) {
		LogUtil.log(Log.DEBUG, DEBUG,LOG_TAG, "indyReadOemRegister() address=" + Integer.toHexString(nAddr));

		int packetSize = 0;
		// The address must be written before the command that triggers the read.
		packetSize += indyWriteMacRegister2(0x0500, nAddr);
		packetSize += indyWriteMacRegister2(0xF000, 0x0003);
		return packetSize;
	}

	// Loads the channel plan (count, start, step, divider) for a region code; -1 for an unknown code.
	private int setRegionFrequencies(int region) {
		int channelCount;
		int startFrequency;
		int channelStep;
		int divider;

		switch (region) {
			case 0:
				channelCount = 6;
				startFrequency = 9173;
				channelStep = 6;
				divider = 60;
				break;
			case 1:
			case 13:
			case 15:
			case 19:
				channelCount = 4;
				startFrequency = 8657;
				channelStep = 6;
				divider = 60;
				break;
			case 2:
				channelCount = 50;
				startFrequency = 3611;
				channelStep = 2;
				divider = 24;
				break;
			case 3:
				channelCount = 16;
				startFrequency = 7365;
				channelStep = 2;
				divider = 48;
				break;
			case 4:
				channelCount = 4;
				startFrequency = 3701;
				channelStep = 2;
				divider = 24;
				break;
			case 5:
				channelCount = 35;
				startFrequency = 3611;
				channelStep = 2;
				divider = 24;
				break;
			case 6:
			case 12:
				channelCount = 4;
				startFrequency = 3693;
				channelStep = 2;
				divider = 24;
				break;
			case 7:
				channelCount = 12;
				startFrequency = 3681;
				channelStep = 2;
				divider = 24;
				break;
			case 8:
				channelCount = 6;
				startFrequency = 9168;
				channelStep = 2;
				divider = 60;
				break;
			case 9:
				channelCount = 19;
				startFrequency = 9168;
				channelStep = 2;
				divider = 60;
				break;
			case 10:
			case 22:
			case 25:
			case 28:
				channelCount = 10;
				startFrequency = 3681;
				channelStep = 2;
				divider = 24;
				break;
			case 11:
				channelCount = 4;
				startFrequency = 8651;
				channelStep = 6;
				divider = 60;
				break;
			case 14:
				channelCount = 1;
				startFrequency = 3665;
				channelStep = 2;
				divider = 24;
				break;
			case 16:
				channelCount = 8;
				startFrequency = 3677;
				channelStep = 2;
				divider = 24;
				break;
			case 17:
				channelCount = 2;
				startFrequency = 8677;
				channelStep = 2;
				divider = 60;
				break;
			case 18:
				channelCount = 11;
				startFrequency = 3689;
				channelStep = 2;
				divider = 24;
				break;
			case 20:
				channelCount = 25;
				startFrequency = 3661;
				channelStep = 2;
				divider = 24;
				break;
			case 21:
				channelCount = 4;
				startFrequency = 3673;
				channelStep = 2;
				divider = 24;
				break;
			case 23:
				channelCount = 17;
				startFrequency = 9156;
				channelStep = 2;
				divider = 60;
				break;
			case 24:
			case 27:
				channelCount = 12;
				startFrequency = 3689;
				channelStep = 2;
				divider = 24;
				break;
			case 26:
				channelCount = 22;
				startFrequency = 3665;
				channelStep = 2;
				divider = 24;
				break;
			case 29:
				channelCount = 3;
				startFrequency = 8663;
				channelStep = 6;
				divider = 60;
				break;
			case 30:
				channelCount = 12;
				startFrequency = 3661;
				channelStep = 2;
				divider = 24;
				break;
			// Settings stay unchanged when the region code is unknown.
			default:
				return -1;
		}

		// All four values are written together, so a region switch never leaves a mixed plan.
		settings.setChannelCount(channelCount);
		settings.setStartFrequency(startFrequency);
		settings.setChannelStep(channelStep);
		settings.setFrequencyDivider(divider);
		return 0;
	}

    private SelectionCriterias readSelectionCriterias() {
        SelectionCriterias criterias = new SelectionCriterias();
		int mode;
		int target;
		int bit_addr;
		int length;
		int mask;
		int control;
        int nSdDataAddr;
        final int sdCount = 8;
        for (int i = 0; i < sdCount; i++) {
	        // Selects which of the 8 slots the next reads of registers 16..19 refer to. It must
	        // come before those reads.
	        indyWriteMacRegister2(0x0800, i);
			control = NumberUtil.toInt(getRegSettingInternal(18));

			// A zero control word ends the list, so the later slots are not read even if they hold
			// data.
			if (control == 0) {
                break;
            }

			// Bits 1..3 of the control register give the mode and bits 4..6 give the target.
			mode = ((control >> 1) & 0x07);
			target = ((control >> 4) & 0x07);
			bit_addr = NumberUtil.toInt(getRegSettingInternal(16));
			length = NumberUtil.toInt(getRegSettingInternal(19));
			mask = NumberUtil.toInt(getRegSettingInternal(17));

			StringBuilder strData = new StringBuilder();
            nSdDataAddr = 32;
			// Rounds up to whole 32-bit registers, starting at register 32. For example, a length
			// of 40 bits reads 2 registers.
			int numWords = length / 32;
			if ((length % 32) > 0) {
                numWords++;
            }

			for (int j = 0; j < numWords; j++) {
                strData.append(getRegSettingInternal(nSdDataAddr++));
            }

			// Only the leading (length + 7) / 8 * 2 hex characters are kept, one pair per started
			// byte. For example, length 40 reads 2 registers but keeps 10 characters.
			criterias.makeCriteria(mode, bit_addr, strData.substring(0, (length + 7) / 8 * 2), mask, length, target);
		}
        return criterias;
	}

	private String getResponse() {
		return deviceName;
	}

	/**
	 * Maps an RF command to a category. Commands 1, 11, 13, 15, 17, 19 and 29 map to 1, 3 to 4, 8
	 * to 2 and 9 to 3. Anything else maps to 0.
	 */
	public int getCommandType(int nRfCmd) {
		int nCmdType = 0;

		switch (nRfCmd) {
		case 1:
		case 11:
		case 13:
		case 15:
		case 17:
		case 19:
		case 29:
			nCmdType = 1;
			break;

		case 3:
			nCmdType = 4;
			break;

		case 8:
			nCmdType = 2;
			break;

		case 9:
			nCmdType = 3;
			break;
		}

		return nCmdType;
	}

	/**
	 * States are single-bit flags. A value with more than one bit set is reported as
	 * RS_SD_UNKNOWN, not as a list of names.
	 */
	private String stateName(int state) {
		String stateStr = "RS_NONE";

		switch (state)
		{
			case 0:
				stateStr = "RS_NONE";
				break;

	        case 1:
				stateStr = "RS_INVENTORY";
				break;

	        case 2:
				stateStr = "RS_READ";
				break;

	        case 4:
				stateStr = "RS_WRITE";
				break;

	        case 8:
				stateStr = "RS_LOCK";
				break;

	        case 0x10:
				stateStr = "RS_KILL";
				break;

	        case 0x20:
				stateStr = "RS_BLOCKWRITE";
				break;

	        case 0x40:
				stateStr = "RS_BLOCKERASE";
				break;

	        case 0x80:
				stateStr = "RS_BLCOKPERMALOCK";
				break;

	        case 0x100:
				stateStr = "RS_READ_REGISTER";
				break;

	        case 0x200:
				stateStr = "RS_WRITE_REGISTER";
				break;

	        case 0x400:
				stateStr = "RS_READ_OEMDATA";
				break;

	        case 0x800:
				stateStr = "RS_WRITE_OEMDATA";
				break;

	        case 0x1000:
				stateStr = "RS_UPDATE_FW_BEGIN";
				break;

	        case 0x2000:
				stateStr = "RS_UPDATE_FW";
				break;

	        case 0x4000:
				stateStr = "RS_UPDATE_FW_END";
				break;

	        case 0x8000:
				stateStr = "RS_CARRIER_ON";
				break;

	        case 0x10000:
				stateStr = "RS_RFMICRON_CARRIER";
				break;

	        case 0x20000:
				stateStr = "RS_FUJITSU_CHG_WORD_LOCK";
				break;

	        case 0x40000:
				stateStr = "RS_FUJITSU_CHG_BLOCK_LOCK";
				break;

	        case 0x80000:
				stateStr = "RS_FUJITSU_READ_BLOCK_LOCK";
				break;

	        case 0x100000:
				stateStr = "RS_FUJITSU_CHG_AREA_GROUP_PWD";
				break;

	        case 0x200000:
				stateStr = "RS_FUJITSU_BURST_WRITE";
				break;

	        case 0x400000:
				stateStr = "RS_FUJITSU_BURST_ERASE";
				break;

	        case 0x800000:
				stateStr = "RS_FUJITSU_AREA_READ_LOCK";
				break;

	        case 0x1000000:
				stateStr = "RS_FUJITSU_AREA_WRITE_LOCK";
				break;

	        case 0x2000000:
				stateStr = "RS_FUJITSU_AREA_WRITE_LOCK_WO_PWD";
				break;

	        case 0x10000000:
				stateStr = "RS_LONGJING_LED_TAG_SELECT";
                break;

            default:
				stateStr = "RS_SD_UNKNOWN";
		}

		return stateStr;
	}

	public int readRegister(int nRegisterArea, int nRegisterAddress) {
		// Area 0 is the MAC register space and area 1 is the OEM space. Any other area returns -3
		// before any state changes.
		if (nRegisterArea != 0 && nRegisterArea != 1) {
            return -3;
        }
		setState2(0, getStatus());
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(1000);

		int packetSize = 0;

		if (nRegisterArea == 0x00) {
			setState2(0x100, 0); // RS_READ_REGISTER
			packetSize = readMacRegister(nRegisterAddress);
		} else {
			setState2(0x400, 0); // RS_READ_OEMDATA
			packetSize = readOemRegister(nRegisterAddress);
		}

		// If no bytes were sent, the call returns -1 without waiting for a response.
		if (packetSize <= 0) {
            return -1;
        }

		// Blocks until the response is handled. The value is then read from deviceName.
		startIndyResponseThread(0L);

		String response = getResponse();
		if (response == null) {
            return -1;
        }

        LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyReadRegister() value=" + NumberUtil.toInt(response));

		return NumberUtil.toInt(response);
	}

	private int abort() {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyAbort()");

		byte[] data = commandBuilder2.getRadioAbortOperationData();
		if (data != null && data.length > 0) {
            writePacket4(data);
        }

		// Waits up to 3000 ms for the abort reply, longer than the register read. If no reply
		// arrives, the result is -1.
		startIndyResponseThread(3000L);

		String response = getResponse();
		if (response == null) {
            return -1;
        }

		return NumberUtil.toInt(response);
	}

	private int cancel2() {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyCancel()");

		int packetSize = 0;
		byte[] data = commandBuilder2.getRadioCancelOperationData();
		if (data != null && data.length > 0) {
			packetSize = writePacket4(data);
		}
		// -7 means no cancel packet could be sent. A non-empty write returns 0 without waiting for
		// a reply.
		return packetSize <= 0 ? -7 : 0;
	}

	public int blockPermaLock(int nBankType, int fptr, int length, int lockAllBlocks, String password, String nLockData) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyBlockPermaLock");
		if (!isConnected()) {
            return -1;
        }
		if (!(lockAllBlocks == 0 || lockAllBlocks == 1)) {
            return -3;
        }

		setState2(0, getStatus());
		setState2(0x80, 0); // RS_BLCOKPERMALOCK
		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(9);

		int length2 = nLockData.length();
		// The mask must be whole 16-bit words, that is 4 hex characters each. Other lengths return
		// -3 after the state has already been set.
		if (length2 % 4 != 0) {
            return -3;
        }
		length2 = length2 / 4;
		int mb_length = nLockData.length();
		// When every block is locked, the mask must hold at least 16 hex characters per unit of
		// length.
		if(lockAllBlocks == 1 && mb_length < (length * 16)) {
            return -3;
        }
		char[] src = nLockData.toCharArray();
		// Only 16 words are decoded from the mask. Each register written below takes arr[2j] in
		// its high half and arr[2j+1] in its low half.
		int[] arr = new int[16];
        NumberUtil.hexToWords(arr, src);

		int mb_password = RfidUtil.makePassword2(password);
		// The two values differ only in the lowest bit, which follows lockAllBlocks.
		int mb_param = lockAllBlocks == 0 ? 48 : 49;

		indyWriteMacRegister2(0x0A1A, mb_param);
		indyWriteMacRegister2(0x0A02, nBankType);
		indyWriteMacRegister2(0x0A03, fptr);
		indyWriteMacRegister2(0x0A04, length);
		for (int j = 0; j < length2; j++) {
			int k = j * 2;
			mb_param = (arr[k] << 16);
			mb_param |= arr[k + 1];
			indyWriteMacRegister2(0x0A09 + j, mb_param);
		}
		indyWriteMacRegister2(0x0A06,mb_password);
		// The trigger command goes to 0xF000 last, after every parameter register is set.
		indyWriteMacRegister2(0xF000, 46);

		return 0;
	}

	public int blockErase(int nBankType, int fptr, int length, String password) {
		LogUtil.log(Log.DEBUG, DEBUG,LOG_TAG, "indyBlockErase");
		if (!isConnected()) {
            return -1;
        }

		setState2(0, getStatus());
		setState2(0x40, 0); // RS_BLOCKERASE

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(8);

		int mb_password = RfidUtil.makePassword2(password);

        indyWriteMacRegister2(0x0A02, nBankType);
        indyWriteMacRegister2(0x0A03, fptr);
        indyWriteMacRegister2(0x0A04, length);
        indyWriteMacRegister2(0x0A06, mb_password);
        // As in the other tag operations, the parameters must all be in place before 0xF000 is
        // written.
        indyWriteMacRegister2(0xF000, 30);

		return 0;
	}

	public int blockWrite(int nBankType, int fptr, String data, String password) {
        LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyBlockWrite");
		if (!isConnected()) {
            return -1;
        }

		channelEntries.reset();
        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(7);

		int length = data.length();
		// Data must be whole 16-bit words, 4 hex characters each. At most 32 words are accepted.
		if (length % 4 != 0) {
            return -3;
        }

		int wlength = length / 4;
		if (wlength > 32) {
            return -3;
        }

		char[] src = data.toCharArray();
		int[] arr = new int[100];
        NumberUtil.hexToWords(arr, src);

		int mb_password = RfidUtil.makePassword2(password);

		 setState2(0, getStatus());
		 setState2(0x20, 0); // RS_BLOCKWRITE

		 indyWriteMacRegister2(0x0A02, nBankType);
		 indyWriteMacRegister2(0x0A03, fptr);
		 indyWriteMacRegister2(0x0A06, mb_password);
		 indyWriteMacRegister2(0x0A04, wlength);

		 for(int i=0; i < wlength; i++)
		 {
		  int k=i*2;
		  // Each register carries two decoded words: the even-index word in the high half and the
		  // next one in the low half.
		  int wData = arr[k] << 16;
		  wData |= arr[k+1];
		  indyWriteMacRegister2(0x0A09 + i, wData);
		 }
		 indyWriteMacRegister2(0xF000, 31);
		return 0;
	}

	public int fujitsuBurstWrite(int nArea, int fptr, String data) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuBurstWrite");

		if (!((nArea >= 1) && (nArea <= 3))) {
            return -3;
        }
		// The start pointer must be even and non-negative. Data must be a multiple of 8 hex
		// characters, which is whole pairs of words.
		if (fptr % 2 != 0 || fptr < 0) {
            return -3;
        }
		int length = data.length();
		if (length % 8 != 0) {
            return -3;
        }

		int wlength = length / 4;

		setState2(0, getStatus());
		setState2(0x200000, 0); // RS_FUJITSU_BURST_WRITE

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(CMD_FUJITSU_BURST_WRITE);

		// The Fujitsu operations send their subcode through 0x0A1A and all share trigger command
		// 47.
		int op = 0xE005;
		indyWriteMacRegister2(0x0A1A, op);
		indyWriteMacRegister2(0x0A02, nArea);
		indyWriteMacRegister2(0x0A03, fptr);
		indyWriteMacRegister2(0x0A04, wlength);

		char[] src = data.toCharArray();
		int[] arr = new int[100];
		NumberUtil.hexToWords(arr, src);

		for (int i = 0; i < wlength; i++) {
			int j = i * 2;
			int wData = (arr[j] << 16);
			wData |= arr[j + 1];
			indyWriteMacRegister2(0x0A09 + i, wData);
		}
		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	public int fujitsuBurstErase(int nArea, int fptr, int length) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuBurstErase");
		if (!((nArea >= 1) && (nArea <= 3))) {
            return -3;
        }
		if (fptr % 2 != 0 || fptr < 0) {
            return -3;
        }
		// The erase length must be even and within 0..254.
		if (length < 0 || length > 255 || length % 2 != 0) {
            return -3;
        }

		setState2(0, getStatus());
		setState2(0x400000, 0); // RS_FUJITSU_BURST_ERASE

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(CMD_FUJITSU_BURST_ERASE);

		int op = 0xE006;
		indyWriteMacRegister2(0x0A1A, op);
		indyWriteMacRegister2(0x0A02, nArea);
		indyWriteMacRegister2(0x0A03, fptr);
		indyWriteMacRegister2(0x0A04, length);

		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	public int fujitsuAreaReadLock(int nArea, String code1, String code2, String password) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuAreaReadLock");

		// Area numbers 0..15 are accepted here, while burst write and erase accept only 1..3.
		if (!((nArea >= 0) && (nArea <= 15))) {
            return -3;
        }
		if (code1 == null || code1.length() != 4) {
            return -3;
        }
		if (code2 == null || code2.length() != 4) {
            return -3;
        }
		if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        long param;
		try {
			// The two 4-character codes form one 8-digit hex value. Casting it to int keeps all 32
			// bits, so "FFFF0001" arrives as a negative int with the same bit pattern.
			param = Long.parseLong(code1+code2,16);
		} catch (Exception e) {
            return -3;
		}

		setState2(0, getStatus());
		setState2(0x800000, 0); // RS_FUJITSU_AREA_READ_LOCK

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(206);

		int endianPassword = RfidUtil.makePassword2(password);

		int op = 0xE007;
		indyWriteMacRegister2(0x0A1A, op);
		// The area number goes into 0x0A03, which the block operations use for the start pointer.
		indyWriteMacRegister2(0x0A03, nArea);
		indyWriteMacRegister2(0x0A09, (int)param);	//Data
		indyWriteMacRegister2(0x0A0A, endianPassword); //Pwd

		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	public int fujitsuAreaWriteLockWithoutPassword(int nArea, String code) {

		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuAreaWriteLockWithoutPassword");

		if(!((nArea >= 0)&& (nArea <= 15)))
		{
		    return -3;
		}
		if(code == null || code.length() != 4)
		{
		    return -3;
		}

        int param;
        try {
        	// A 4-character hex code is at most 0xFFFF, so it always fits in an int. Non-hex text
        	// returns -3.
        	param = Integer.valueOf(code,16);
    	} catch (Exception e) {
            return -3;
    	}

        setState2(0, getStatus());
        setState2(0x2000000, 0); // RS_FUJITSU_AREA_WRITE_LOCK_WO_PWD

        channelEntries.reset();
        commandBuilder.resetToDefaults();
        commandBuilder.setRfCommand(208);

        int op = 0xE009;
        indyWriteMacRegister2(0x0A1A, op);
        indyWriteMacRegister2(0x0A03, nArea);
        indyWriteMacRegister2(0x0A09, param);

		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	public int fujitsuChangeAreaGroupPassword(int nArea, String oldPassword, String newPassword) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyFujitsuChangeAreaGroupPassword");

		if (!((nArea >= 0) && (nArea <= 15))) {
            return -3;
        }

		if (!RfidUtil.isValidPassword(oldPassword)) {
            return -3;
        }
		if (!RfidUtil.isValidPassword(newPassword)) {
            return -3;
        }

		setState2(0, getStatus());
		setState2(0x100000, 0); // RS_FUJITSU_CHG_AREA_GROUP_PWD

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(CMD_FUJITSU_GROUP_PASSWORD);

		int oldEndianPassword = RfidUtil.makePassword2(oldPassword);
		int newEndianPassword = RfidUtil.makePassword2(newPassword);

		int op = 0xE004;

		indyWriteMacRegister2(0x0A1A, op);
		indyWriteMacRegister2(0x0A03, nArea); //Area
		indyWriteMacRegister2(0x0A09, oldEndianPassword); //Old
		indyWriteMacRegister2(0x0A0A, newEndianPassword); //New
		indyWriteMacRegister2(0xF000, 47);

		return 0;
	}

	public int write(int nBankType, int fptr, String data, String password, int rRfCmd) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indyWrite");
		if (!isConnected()) {
            return -1;
        }

		channelEntries.reset();
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(rRfCmd);

		int nLength = data.length();
		// Empty data, a length that is not a multiple of 4, or more than 16 words returns -3.
		if(nLength == 0)
		{
			return -3;
		}

		if (nLength % 4 != 0)
		{
            return -3;
        }
		int wlength = nLength / 4;
		// State and registers are left untouched when the input is rejected. The RF command set
		// above stays in place.
		if (wlength > 16)
		{
			return -3;
		}

		char[] src = data.toCharArray();
		int[] arr = new int[100];
        NumberUtil.hexToWords(arr, src);

		int endian_passwd = RfidUtil.makePassword2(password);

        setState2(0, getStatus());
        setState2(4, 0); // RS_WRITE
        indyWriteMacRegister2(0x0A02, nBankType);
        indyWriteMacRegister2(0x0A03, fptr);
        indyWriteMacRegister2(0x0A06, endian_passwd);
        indyWriteMacRegister2(0x0A04, wlength);
        {
			for (int i = 0; i < wlength; i++) {
				indyWriteMacRegister2((short)(0x0A09 + i), (i << 16) | (arr[i]));
			}
        }

		indyWriteMacRegister2(0xF000, 17);
		return 0;
	}

	public int setRegSelSetting(int nSubCmd, SelectionCriterias criterias) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indySetRegSelSetting()");

		if (!isConnected()) {
            return -1;
        }

		setState2(0, getStatus());
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(nSubCmd);

		setState2(0x200, 0); // RS_WRITE_REGISTER

		int packetSize = 0;
		if (nSubCmd == 26) {
			setSelectionCriterias(criterias);
			packetSize = setSelectionMask2();
		}

		// packetSize is non-zero only for subcommand 26. Any other nSubCmd ends in -1.
		setState2(0, 0x200);
       if (packetSize <= 0) {
           return -1;
       }

       return 0;
	}

	public int setRegSetting(int nSubCmd, String strData1, String strData2, String strData3, String strData4) {
		LogUtil.log(Log.DEBUG, DEBUG, LOG_TAG, "indySetRegSetting()");

		if (!isConnected()) {
            return -1;
        }

		int packetSize = 0;
		setState2(0, getStatus());
		commandBuilder.resetToDefaults();
		commandBuilder.setRfCommand(nSubCmd);
		// A missing or unparsable first value becomes 0 and is applied as-is.
		int data1 = NumberUtil.toIntOrDefault(strData1, 0);

		setState2(0x200, 0); // RS_WRITE_REGISTER

	   switch (nSubCmd)
	   {
		case 29:
			settings.setToggle2(data1);
			packetSize += setInventoryMode();
			break;

		case 20:
			settings.setDwellTime2(data1);
			packetSize += setRegionCode();
			break;

		case 31:
			settings.setChannelNumber2(data1);
			packetSize += writeMacChannelEntry(2, true);
			// A channel write that sends no bytes still counts as success here. Without this, the
			// check at the end would report -1.
			if(packetSize == 0) {
                packetSize += 1;
            }
			break;

		case 15:
			settings.setPowerLevel2(data1);
			packetSize += indyWriteMacRegister2(0x0706, data1);
			break;

		case 30:
			if("1".equals(strData1)) {
                settings.setHoppingState2(true);
            }else if("0".equals(strData1)) {
                settings.setHoppingState2(false);
            }
            packetSize += writeMacChannelEntry(2, true);
			// Same rule as the channel number case: zero bytes from the channel write is not
			// treated as failure.
			if(packetSize == 0) {
                packetSize += 1;
            }
			break;

		case 27:
            int data2 = NumberUtil.toInt(strData3);
            int data3 = NumberUtil.toInt(strData4);
			makeSelectCondition2(data1, strData2, data2, data3);
			packetSize += removeSelectionMask2();
			break;

		case 22:
			settings.setStartQValue2(data1);
			settings.setMinQValue2(NumberUtil.toIntOrDefault(strData2, 0));
			settings.setMaxQValue2(NumberUtil.toIntOrDefault(strData3, 0));
			packetSize += setQvalue2(strData1, strData2, strData3);
			break;
		}

		// The write-register state is cleared on both the success and the failure path.
		setState2(0, 0x200);
       // A subcommand with no case above leaves packetSize at 0, so an unknown nSubCmd returns -1
       // after the registers are prepared.
       if (packetSize <= 0) {
           return -1;
       }

       return 0;
	}

}
