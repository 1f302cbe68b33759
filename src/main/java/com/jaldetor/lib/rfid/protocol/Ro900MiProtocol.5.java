package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;

import com.jaldetor.lib.channel.Channel;
import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.rfid.bits.BitUtil;
import com.jaldetor.lib.rfid.bits.RfidUtil;
import com.jaldetor.lib.rfid.indy.firmware.CommandBuilder;
import com.jaldetor.lib.rfid.firmware.FirmwareUpgrader;
import com.jaldetor.lib.rfid.firmware.MacCommand;
import com.jaldetor.lib.rfid.firmware.Settings2;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.ReaderParameters;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.IntUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

// Indy command senders for the RO900MI reader.
public class Ro900MiProtocol {
  public static final int ISO18_KILL = 5;
  public static final int ISO18_LOCK = 6;
  public static final int ISO18_BLOCK_WRITE = 7;
  public static final int ISO18_BLOCK_ERASE = 9;
  public static final int ISO18_BLOCK_PERMALOCK = 10;
  public static final int ISO18_FUJITSU_AREA_WRITE_LOCK = 207;
  private static final boolean DEBUG = false;
  private static final int RETRY_COUNT = 4;
  private Channel serialPort;
  private InputStream inputStream;
  private OutputStream outputStream;
  private String response;
  private boolean isRunning;
  private ReadThread readThread;
  private ResponseThread responseThread;
  private int currentState = 0;
  private boolean busy = false;
  private boolean inventoryRepeatFlag = false;
  private HashSet<String> seenTags = new HashSet<>();
  private final Object LOCK_STATUS = new Object();
  private CommandBuilder commandBuilder;
  /**
   * Shared bank of 32-bit EPC match registers; setEpcMatch and clearEpcMatch keep them consistent
   * with the stored settings.
   */
  private ChannelEntries channelEntries;
  private MacCommand macCommand;
  private Settings2 settings;
  private ReaderParameters readerParameters;
  private Handler mHandler;

  // The reader module settings.

  public int setLbtConfiguration(LbtConfiguration info) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetLbtInfo()");

    int err;
    int reg = 0;

    if (info == null)
      return -3;

    if ((info.mMode < 0) || (info.mMode > 2))
      return -3;

    if ((info.mChanns < 0) || (info.mChanns > 2))
      return -3;

    if ((info.mGain < 0) || (info.mGain > 1))
      return -3;

    // Moves the state from the current status to 0x200 before register writes, and back to idle
    // afterwards.
    setState(0x00, getStatus());
    setState(0x200, 0x00);

    // Bit 6: set for low gain, bits 4-5: channel set, bits 0-1: LBT mode
    reg = (info.mGain > 0 ? 0 : 1) << 6;
    // mChanns is limited to 0..2, so it fits in bits 4-5 without spilling into the gain bit.
    reg |= (info.mChanns << 4);

    // Mode 0 leaves bits 0-1 clear; mode 1 sets 0x01 and mode 2 sets 0x03.
    switch(info.mMode) {
    case 1:
      reg |= 0x01;
      break;

    case 2:
      reg |= 0x03;
      break;
    }
    err = indyWriteMacRegister(769, reg);

    // The RSSI threshold is written only if the mode register write succeeded, so a failure leaves
    // it unchanged.
    if (err > 0) {
      err = indyWriteMacRegister(782, info.mRssiThreshold);
    }

    // The state is restored on both the success and failure paths.
    setState(0x00, 0x200);

    return (err > 0) ? 0 : -1;
  }

  /**
   * Writes the match configuration and data words, then zeroes the unused words; the settings copy
   * is updated only on full success.
   */
  public int setEpcMatch(EpcMatch epcMatchInfo) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetEpcMatch(): epcData=" + epcMatchInfo.toInfoString());

    int err = 0;

    setState(0x00, getStatus());
    setState(0x200, 0x00);

    err = indyWriteMacRegister(2321, epcMatchInfo.getConfiguration());

    if (err > 0) {
      // Bits round up to bytes, then bytes to 32-bit words; a 96-bit match gives 12 bytes and 3
      // words.
      int byteLength = (epcMatchInfo.getLength() + 7) / 8;
      int dwLength = (byteLength + 3) / 4;
      int[] epcData = epcMatchInfo.getEpcDataIntArray();

      LogUtil.log(3, false, "ProtocolIDRO900MI", "byteLength=" + byteLength +
          ", dwLength=" + dwLength +
          ", epcData=" + IntUtil.formatInts(epcData) + "[" + ByteUtil.toHexString(epcMatchInfo.getEpcDataByteArray()) + "]");

      for(int i = 0; i < dwLength; i++) {
        err = indyWriteMacRegister(2322 + i, epcData[i]);

        if (err <= 0)
          break;
      }

      // Clear the remaining match words
      for(int i = dwLength; i < 16; i++) {
        err = indyWriteMacRegister(2322 + i, 0);

        if (err <= 0)
          break;
      }
    }

    setState(0x00, 0x200);

    if (err > 0)
      settings.setEpcMatch(epcMatchInfo);

    return (err > 0) ? 0 : -1;
  }

  // A user interface of protocol 

  public int upgradeFirmware(final String path) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyUpgradeFW");

    if (!isConnected())
      return -1;

    File file = new File(path);
    if (!file.exists()) {
      // A missing file is reported as -13, separate from the -1 for no connection.
      return -13;
    }

    Runnable run = new Runnable() {
      @Override
      public void run() {
        FirmwareUpgrader upgrader = new FirmwareUpgrader(Ro900MiProtocol.this);
        boolean result = false;

        boolean startResult = upgrader.beginUpgrade();

        // Output is quieted for the whole upgrade and turned back on only after endUpgrade and the
        // register read-back.
        setQuiet(true);
        if (startResult) {
          sendMessage(14, 0, null);
          result = upgrader.upgradeFirmware(path);
        } else {
          sendMessage(14, -1, null);
        }
        // endUpgrade runs even when beginUpgrade failed, so the reader is always taken out of
        // upgrade mode.
        boolean endResult = upgrader.endUpgrade();
        getRegSetting(28);
        setQuiet(false);

        LogUtil.log(3, false, "ProtocolIDRO900MI", "startResult=" + startResult + ", result=" + result + ", endResult=" + endResult);

        // The final result is sent 4 seconds late and counts as success only if start, upgrade and
        // end all succeeded.
        if (startResult && result && endResult)
          sendMessageDelayed(16, 0, null, 4000L);
        else
          sendMessageDelayed(16, -1, null, 4000L);
      }
    };

    Thread thread = new Thread(run);
    thread.setName("indyUpdateFW");
    thread.start();

    return 0;
  }

  /**
   * Queues a kill and returns 0 without checking the register writes; the result arrives
   * asynchronously.
   */
  public int kill(String killPassword, String rfu) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyKill");

    if (!isConnected())
      return -1;

    setState(0x00, getStatus());
    setState(0x10, 0x00);

    channelEntries.reset();

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(5);

    int password_low = RfidUtil.makePassword2(killPassword);
    int password_high = RfidUtil.makePassword2(rfu);

    // Both password registers are written before the command register, because writing 61440
    // starts the operation.
    indyWriteMacRegister(2567, password_low);
    indyWriteMacRegister(2566, password_high);
    indyWriteMacRegister(61440, 19);

    return 0;
  }

  public int lock(String passwordA, String passwordB, String killPassword) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyLock");

    if (!isConnected())
      return -1;

    setState(0x00, getStatus());
    setState(0x08, 0x00);

    channelEntries.reset();

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(6);

    char[] chPasswordB = passwordB.toCharArray();
    char[] chPasswordA = passwordA.toCharArray();
    int[] writeDataB = new int[16];
    IntUtil.fillFromChars(writeDataB, chPasswordB);
    int[] writeDataA = new int[16];
    IntUtil.fillFromChars(writeDataA, chPasswordA);

    int password_low = RfidUtil.makePassword2(killPassword);
    int password_xrd = writeDataB[0];
    // The first word of passwordA is shifted above the 10 bits taken from passwordB; this assumes
    // writeDataB[0] fits in those 10 bits.
    int password_high = (writeDataA[0] << 10) | password_xrd;

    indyWriteMacRegister(2566, password_low);
    indyWriteMacRegister(2565, password_high);
    indyWriteMacRegister(61440, 18);

    return 0;
  }

  /**
   * A single-tag run writes 0xFFFF to register 1792; a continuous run writes 0x0001.
   */
  public int startInventory(boolean singleTag, boolean altFlag) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyStartInventory 1");

    if (!isConnected())
      return -1;

    setState(0x00, getStatus());
    // The analyzer is reset before the state changes, so leftover partial data from an earlier run
    // is not parsed as inventory results.
    readThread.resetAnalyzer();
    setState(0x01, 0x00);

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(1);

    busy = singleTag;
    inventoryRepeatFlag = altFlag;
    if (singleTag) {
      indyWriteMacRegister(1792, 0xFFFF);
    }
    else {
      indyWriteMacRegister(1792, 0x0001);
    }

    channelEntries.reset();

    indyWriteMacRegister(61440, 15);

    return 0;
  }

  public int read(int membank, int address, int dwordCount, String password) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyRead");

    if (!isConnected())
      return -1;

    // More than 253 words is refused with -3 before any state change.
    if (dwordCount > 253)
      return -3;

    setState(0x00, getStatus());
    setState(0x02, 0x00);

    channelEntries.reset();

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(3);

    int password_low = RfidUtil.makePassword2(password);

    indyWriteMacRegister(2562, membank);
    indyWriteMacRegister(2563, address);
    indyWriteMacRegister(2564, dwordCount);
    indyWriteMacRegister(2566, password_low);
    indyWriteMacRegister(61440, 16);

    return 0;
  }

  /**
   * Each entry is selected through 3073 and then configured through 3074; the loop stops at the
   * first failed write and returns -1.
   */
  public int writeChannelTable(ChannelInfo[] channelInfos) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteChannelEntry");

    if (channelInfos == null)
      return -1;

    if (channelInfos.length <= 0) {
      LogUtil.log(0, false, "ProtocolIDRO900MI", "No vaild channel information.");
      return -3;
    }

    // Unlike the other register writers, this one does not reset the state to the current status
    // first.
    setState(0x200, 0x00);

    int err = 0;
    int reg = 0;

    for (int i = 0; i < channelInfos.length; i++) {
      err = indyWriteMacRegister(3073, channelInfos[i].mEntryNumber);

      if (err <= 0) {
        LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to write HST_RFTC_FRQCH_SEL.");
        break;
      }

      // The first entry stays disabled while inventory is off in global band 0
      if ((!settings.isInventoryEnabled() && settings.getGlobalBand() == 0) && i == 0)
          reg = 0;
      else
         reg = (channelInfos[i].mEnabled) ? 1 : 0;

      err = indyWriteMacRegister(3074, reg);

      if (err <= 0) {
        LogUtil.log(0, false, "ProtocolIDRO900MI", "Failed to write HST_RFTC_FRQCH_CFG.");
        break;
      }
    }

    setState(0x00, 0x200);

    return (err > 0) ? 0 : -1;
  }

  // Communication with dispatcher.

  public void sendMessage(int what, int arg1, Object obj) {
    // Only the interned empty literal is matched here, because == compares references; other empty
    // strings are passed on as they are.
    if (obj != null) {
      if (obj == "") {
        obj = null;
      }
    }

    try {
      // The handler is copied to a local first, so a concurrent setHandler(null) cannot null it
      // between the check and the use.
      Handler handler = mHandler;
      if (handler != null)
        handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    } catch (NullPointerException e) {
      LogUtil.log(0, false, "ProtocolIDRO900MI", "mHandler is null");
    }
  }

  public void sendMessageDelayed(int what, int arg1, Object obj, long delayed) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "sendMessage");
    if (obj != null) {
      if (obj == "") {
        obj = null;
      }
    }

    try {
      Handler handler = mHandler;
      if (handler != null) {
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, 0, obj), delayed);
      }
    } catch (NullPointerException e) {
      LogUtil.log(0, false, "ProtocolIDRO900MI", "mHandler is null");
    }
  }

  public void setHandler(Handler handler) {
    mHandler = handler;
  }

  public void setSettingsEnabled(boolean enabled) {
    settings.setInventoryEnabled(enabled);
  }

  public boolean isUpgrading() {
    return isRunning;
  }

  /**
   * Waits 20 ms, writes the packet, then waits up to 400 ms for the response; returns -1 on a
   * write failure or no response.
   */
  public int transceive(byte[] data) {
    SysUtil.delay(20L);

    setState(0x00, getStatus());
    setState(0x2000, 0x00);

    int err = writePacket(data);
    if (err <= 0)
      return -1;

    startIndyResponseThread(400L);

    if (getResponse() == null)
      return -1;

    return IntUtil.parseResult(getResponse());
  }

  /**
   * Same as transceive without the initial delay or the response wait, and using state 0x4000.
   */
  public int transceiveNoDelay(byte[] data) {
    setState(0x00, getStatus());
    setState(0x4000, 0x00);

    int err = writePacket(data);
    if (err <= 0)
      return -1;

    startIndyResponseThread(0L);

    if (getResponse() == null)
      return -1;

    return IntUtil.parseResult(getResponse());
  }

  /**
   * Same as transceiveNoDelay, but sets state 0x1000, so the reader can tell direct traffic apart.
   */
  public int transceiveDirect(byte[] data) {
    setState(0x00, getStatus());
    setState(0x1000, 0x00);

    int err = writePacket(data);
    if (err <= 0)
      return -1;

    startIndyResponseThread(0L);

    if (getResponse() == null)
      return -1;

    return IntUtil.parseResult(getResponse());
  }

  public boolean start2(boolean changeSerialPort, int defaultBaudrate) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "start(): useDefaultBaudrate=" + changeSerialPort +
        ", providedBaudrate=" + defaultBaudrate);

    // The port is created only once; later calls reconnect the existing channel with its original
    // baud rate.
    if (null == serialPort) {
      int customBaudrate = ConfigUtil.getRfidSerialPortBaudrate();

      // A configured baud rate of -1 means none is set; the fallback is then either the library
      // default or the caller's value.
      if (customBaudrate == -1) {
        if (changeSerialPort) {
          customBaudrate = ConfigUtil.getRfidSerialPortBaudrateDefualt();
        } else {
          customBaudrate = defaultBaudrate;
        }
      }

      serialPort = new SerialPort(ConfigUtil.getRfidSerialPort(), customBaudrate);
    }

    if (!serialPort.connect()) {
      LogUtil.log(0, false, "ProtocolIDRO900MI", "Serial Open Error");
      return false;
    }

    inputStream = serialPort.getInputStream();
    outputStream = serialPort.getOutputStream();

    startReadThread();

    // Gives the read thread 100 ms to start before the caller sends commands.
    SysUtil.delay(100L);

    return true;
  }


  // Device controls.

  public int setSetting(int cmdCode, String value) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetSetting");

    if (!isConnected())
      return -1;

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(cmdCode);

    int nReg = IntUtil.parseAt(value, 0);

    switch (cmdCode) {
    case 47:
      settings.setInventoryRssiReportState2(nReg);
      return 0;

    case 48:
      settings.setInventorySelectionTarget2(nReg);
      return 0;

    case 49:
      settings.setInventorySessionTarget2(nReg);
      return 0;

    case 50:
      settings.setSession2(nReg);
      return 0;

    case 51:
      settings.setAccessTimeout2(nReg);
      return 0;

    case 52:
      settings.setAccessRetryInterval2(nReg);
      return 0;

    case 53:
      // Only the exact strings "1" and "0" change the mask flag; any other value is ignored but
      // still returns 0.
      if("1".equals(value)) {
        settings.setSelectionMaskEnabled(true);
      }
      else if("0".equals(value)) {
        settings.setSelectionMaskEnabled(false);
      }
      return 0;

    case 54:
      settings.setInventoryPhaseReportState2(nReg);
      return 0;

    case 55:
      settings.setInventoryFastIdReportState2(nReg);
      return 0;

    case 56:
      settings.setInventoryChannelReportState2(nReg);
      return 0;

    case 57:
      if (nReg == 0) {
        // Turning the EPC filter off also forgets the tags already seen, so duplicates are
        // reported again next time.
        seenTags.clear();
      }

      settings.setInventoryEpcFilterState2(nReg);
      return 0;

    case 45:
      // Passwords must be exactly 8 characters, matching 8 hex digits; other lengths return 4, not
      // -3.
      if (value.length() == 8) {
        settings.setAccessPassword3(value);
      } else {
        return 4;
      }
      return 0;

    case 46:
      if (value.length() == 8) {
        settings.setKillPassword(value);
      } else {
        return 4;
      }
      return 0;

    default:
      return 0;
    }
  }

  public int getStatus() {
    synchronized(LOCK_STATUS) {
      return currentState;
    }
  }

  /**
   * Unlisted bands map to code 0.
   */
  public int mapChannelCode(int globalBand) {
    int channelCode;

    switch(globalBand) {
      case 41:
        channelCode = 12;
        break;

      case 1:
        channelCode = 1;
        break;

      case 2:
        channelCode = 2;
        break;

      case 3:
        channelCode = 3;
        break;

      case 4:
        channelCode = 4;
        break;

      case 5:
        channelCode = 11;
        break;

      case 6:
        channelCode = 10;
        break;

      case 7:
        channelCode = 7;
        break;

      case 8:
        channelCode = 9;
        break;

      case 9:
        channelCode = 8;
        break;

      case 10:
        channelCode = 5;
        break;

      case 11:
        channelCode = 6;
        break;

      case 200:
        channelCode = 100;
        break;

      case 201:
        channelCode = 101;
        break;

      case 202:
        channelCode = 102;
        break;

      case 203:
        channelCode = 103;
        break;

      case 204:
        channelCode = 104;
        break;

      case 205:
        channelCode = 105;
        break;

      case 206:
        channelCode = 106;
        break;

      case 207:
        channelCode = 107;
        break;

      case 208:
        channelCode = 108;
        break;

      default:
        channelCode = 0;
        break;
    }

    return channelCode;
  }

  public int fujitsuChangeWordLock(int address, String lockMask, String password) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuChangeWordLock");

    // A word lock address must be even and non-negative; the lock mask is a single hex digit.
    if (!((address >= 0) && (address % 2 == 0))) {
      return -3;
    }

    if ((null == lockMask) || (1 != lockMask.length())) {
      return -3;
    }

    if (!RfidUtil.isValidPassword(password)) {
      return -3;
    }

    int lockMaskValue = 0;

    try {
      lockMaskValue = Integer.valueOf(lockMask, 16).intValue();
    } catch (Exception e) {
      return -3;
    }

    setState(0x00, getStatus());
    setState(0x20000, 0x00);

    channelEntries.reset();

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(200);

    int accessPassword = RfidUtil.makePassword2(password);

    indyWriteMacRegister(2586, 0xE001);
    indyWriteMacRegister(2562, 3);
    indyWriteMacRegister(2563, address);
    indyWriteMacRegister(2569, lockMaskValue);
    indyWriteMacRegister(2570, accessPassword);

    indyWriteMacRegister(61440, 0x002F);

    return 0;
  }

  public int fujitsuChangeBlockLock(int blockAddress, String enableMask, String rfuMask, String password) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuChangeBlockLock");

    if (!((blockAddress >= 0) && (blockAddress <= 15))) {
      return -3;
    }

    if ((null == enableMask) || (4 != enableMask.length())) {
      return -3;
    }

    if ((null == rfuMask) || (4 != rfuMask.length())) {
      return -3;
    }

    if (!RfidUtil.isValidPassword(password)) {
      return -3;
    }

    long lockMaskValue = 0;

    try {
      // Four hex digits of enable mask followed by four of RFU mask give a 32-bit value; the cast
      // to int keeps all 32 bits, so values above 0x7FFFFFFF come out negative.
      lockMaskValue = Long.parseLong(enableMask + rfuMask, 16);
    } catch (Exception e) {
      return -3;
    }

    setState(0x00, getStatus());
    setState(0x40000, 0x00);

    channelEntries.reset();

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(201);

    int accessPassword = RfidUtil.makePassword2(password);

    indyWriteMacRegister(2586, 0xE002);
    indyWriteMacRegister(2563, blockAddress);
    indyWriteMacRegister(2569, (int)lockMaskValue);
    indyWriteMacRegister(2570, accessPassword);

    indyWriteMacRegister(61440, 0x002F);

    return 0;
  }

  public int fujitsuReadBlockLock(int blockAddress) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuReadBlockLock");

    if (!((blockAddress >= 0) && (blockAddress <= 15))) {
      return -3;
    }

    setState(0x00, getStatus());
    setState(0x80000, 0x00);

    channelEntries.reset();

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(202);

    indyWriteMacRegister(2586, 0xE003);
    indyWriteMacRegister(2563, blockAddress);

    indyWriteMacRegister(61440, 0x002F);

    return 0;
  }

  public int fujitsuAreaWriteLock(int memBank, String areaMask, String rfuMask, String password) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyFujitsuAreaWriteLock");

    if (!((memBank >= 0) && (memBank <= 15))) {
      return -3;
    }

    if ((null == areaMask) || (4 != areaMask.length())) {
      return -3;
    }

    if ((null == rfuMask) || (4 != rfuMask.length())) {
      return -3;
    }

    if (!RfidUtil.isValidPassword(password)) {
      return -3;
    }

    long dataMask = 0;
    try {
      dataMask = Long.parseLong(areaMask + rfuMask, 16);
    }
    catch (Exception e) {
      return -3;
    }

    setState(0x00, getStatus());
    setState(0x1000000, 0x00);

    channelEntries.reset();

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(207);

    int accessPassword = RfidUtil.makePassword2(password);

    indyWriteMacRegister(2586, 0xE008);
    indyWriteMacRegister(2563, memBank);
    indyWriteMacRegister(2569, (int)dataMask);
    indyWriteMacRegister(2570, accessPassword);

    indyWriteMacRegister(61440, 0x002F);

    return 0;
  }

  public int enableContinuousCarrier(boolean isEnable) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyRfmicronEnableContinuousCarrier");

    // Written directly without any state change; 0x300 turns the carrier on and 0 turns it off.
    int err = indyWriteMacRegister(2586, (isEnable ? 0x300 : 0x00));
    if (err <= 0)
      return -1;

    return 0;
  }

  public int setOemSetting(int oemCmdCode, String config) {
    int err = 0;
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indySetOemSetting");

    if (!isConnected())
      return -1;

    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(oemCmdCode);

    int nReg = IntUtil.parseAt(config, 0);

    if (41 == oemCmdCode) {
      settings.setGlobalBand2(nReg);

      LogUtil.log(3, false, "ProtocolIDRO900MI", "mSettings.nGlobalBand = " + nReg);
      err = writeOemChannelEntry();
    }
    else if (42 == oemCmdCode) {
      settings.setBaudrate2(nReg);
      LogUtil.log(3, false, "ProtocolIDRO900MI", "mSettings.setBaudrate = " + nReg);
      err = setBaudrate();

      // The baud override is saved only after the reader accepted the new rate, so a later
      // reconnect uses a rate that works.
      if (err == 0) {
        ConfigUtil.setRfidSerialPortBaudrateOverride(nReg);
      }
    }
    else if (44 == oemCmdCode) {
      // Option 44 is accepted only with link profile 1; otherwise it returns -101 before changing
      // any setting.
      if (settings.getLinkProfile() != 1) {
          return -101;
      }

      settings.setInventoryOptionEnabled(nReg != 0);
      LogUtil.log(1, true, "ProtocolIDRO900MI", "mSettings.setDrmModeEnabled = " + nReg);
      err = setDrmMode();
    }
    else if (40 == oemCmdCode) {
      settings.setLinkProfile2(nReg);
      LogUtil.log(3, false, "ProtocolIDRO900MI", "mSettings.setLinkProfile = " + nReg);
      err = setLinkProfile();
    }

    // Register read back
    if (err == 0 && (oemCmdCode == 40 || oemCmdCode == 42)) {
      getRegSetting(28);
    }

    return err;
  }

  public int clearEpcMatch() {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "indyClearEpcMatch()");

    int err = 0;

    setState(0x00, getStatus());
    setState(0x200, 0x00);

    err = indyWriteMacRegister(2321, 0);

    if (err > 0) {
      for(int i = 0; i < 16; i++) {
        err = indyWriteMacRegister(2322 + i, 0);

        if (err <= 0)
          break;
      }
    }

    setState(0x00, 0x200);

    if (err > 0)
      settings.setEpcMatch(new EpcMatch());

    return (err > 0) ? 0 : -1;
  }

  /**
   * Mode 0 writes a MAC register and mode 1 an OEM register; any other mode is refused with -3.
   */
  public int writeRegisterByMode(int mode, int addr, int data) {
    if ((0 != mode) && (1 != mode))
      return -3;

    int errorCode;

    setState(0x00, getStatus());
    commandBuilder.getRadioRebootData();
    commandBuilder.setCommandCode(1001);

    if (mode == 0) {
      setState(0x200, 0x00);

      errorCode = indyWriteMacRegister(addr, data);
    }
    else {
      setState(0x800, 0x00);

      errorCode = indyWriteOemRegister(addr, data);
    }

    // Unlike the other writers, this resets from the current status instead of returning to idle
    // with setState(0x00, state).
    setState(0x00, getStatus());

    return errorCode;
  }

  public boolean configureInventory2(boolean isDualAntenna, int antennaPort) {
    LogUtil.log(3, false, "ProtocolIDRO900MI", "configureInventory() enable=" + isDualAntenna + ", cmd=" + antennaPort);

    int err;
    int rounds;

    // In dual-antenna mode the antenna count is the configured index plus 1 and rounds are 16385;
    // single mode uses one antenna and one round.
    if (isDualAntenna) {
      err = indyWriteMacRegister(2304,
          BitUtil.invCfgMemoryBank(0) | BitUtil.invCfgSession(settings.getInventorySessionTarget2())
          | BitUtil.invCfgSelect(settings.getSession2()) | BitUtil.invCfgAntennaCount(settings.getAntennaNumber2() + 1)
          | BitUtil.invCfgOption(0));
      rounds = 16385;
      BitUtil.inventoryRoundsContinuous(16385);
    } else {
      err = indyWriteMacRegister(2304,
          BitUtil.invCfgMemoryBank(0) | BitUtil.invCfgSession(settings.getInventorySessionTarget2())
          | BitUtil.invCfgSelect(settings.getSession2()) | BitUtil.invCfgAntennaCount(1)
          | BitUtil.invCfgOption(0));
      BitUtil.inventoryRoundsSingle(1);
      rounds = 1;
    }

    // Both registers are written before the results are checked
    if (err + indyWriteMacRegister(2305, rounds) <= 0) {
      return false;
    }

    // The channel table is read from the reader only when none is cached yet.
    if (settings.getChannelInfos() == null) {
      ChannelInfo[] infos = readChannelInfos();
      settings.setChannelInfos(infos);
    }

    return true;
  }

}
