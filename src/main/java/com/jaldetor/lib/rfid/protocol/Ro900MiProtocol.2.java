package com.jaldetor.lib.rfid.protocol;

import com.jaldetor.lib.rfid.bits.BitUtil;
import com.jaldetor.lib.rfid.firmware.MacCommand;
import com.jaldetor.lib.rfid.firmware.MemoryValues;
import com.jaldetor.lib.rfid.firmware.Settings2;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.StreamBuffer;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.HexUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Basic operations and implementation of RO900MI communication protocol for RFID reader.
 */
public class Ro900MiProtocol {

    public static final int MSG_BIT_25 = 208;

    private static final int RETRY_LIMIT = 4;

    private OutputStream outputStream;

    private String deviceName;

    private SelectionCriterias selectionCriterias;

    private boolean isRunning;

    private ReadThread readThread;

    private IndyResponseThread indyResponseThread;

    // The current state of firmware
    private int currentState = 0;

    private HashSet<String> seenTags = new HashSet<String>();

    private final Object lock = new Object();

    private MemoryValues commandBuilder;

    private Operations channelEntries;

    private MacCommand commandBuilder2;

    private Settings2 settings;

    private TagInfo readerInfo;

    /**
     * Consumes an 8-byte control response. The return value is the number of bytes handled, 0 when
     * the buffer is null, shorter than 8 bytes, or does not start with 0x40 or 0x00. Bytes are
     * only peeked here, so the caller is responsible for advancing the buffer.
     */
    private int handleControlResponsePacket2(StreamBuffer sb) {
        // If the buffer is null, return
        LogUtil.log(3, false, "ProtocolIDRO900MI", "handleControlResponsePacket()");
        if (sb == null) {
            return 0;
        }

        // Return 0 since the minimum length of buffer is not satisfied
        if (sb.getSize() < 8) {
            return 0;
        }

        // Return 0 since the first byte of buffer is out of format
        if (sb.peekByte() != 0x40 && sb.peekByte() != 0x00) {
            return 0;
        }

        /* Read 8 bytes. */
        byte[] data = new byte[8];
        sb.peek(data);

        if (data[0] == (byte)0x40) {
            if ((data[1] == (byte)0x02) && (data[2] == (byte)0xBF) && (data[3] == (byte)0xFD) &&
                (data[4] == (byte)0xBF) && (data[5] == (byte)0xFD) && (data[7] == (byte)0xFD)) {
                // Only the 0xFDBF address is decoded: a value of 0xFDBF reports "0" and 0xFDBE
                // reports "-1". Any other value leaves the result unchanged.
                commandBuilder.setAllValues(HexUtil.readWordAt(data, 3), HexUtil.readDwordAt(data, 7), 0);
                if (commandBuilder.getAddress() == 0xFDBF) {
                    commandBuilder.setValue(HexUtil.readWordAt(data, 7));

                    if (commandBuilder.getValue() == 0xFDBF) {
                        setResultString2(Integer.toString(0));
                    } else if (commandBuilder.getValue() == 0xFDBE) {
                        setResultString2(Integer.toString(-1));
                    }
                }
            } else if ((data[1] == (byte)0x03) && (data[2] == (byte)0xBF) && (data[3] == (byte)0xFD) &&
                (data[4] == (byte)0xBF) && (data[5] == (byte)0xFC) && (data[7] == (byte)0xFC)) {
            } else if ((data[1] == (byte)0x07) && (data[2] == (byte)0xBF) && (data[3] == (byte)0xFD) &&
                (data[4] == (byte)0xBF) && (data[5] == (byte)0xF8)) {
                if (data[7] != 0) {
                } else {
                }
            }
        } else {
            if ((data[0] == (byte)0x00) && (data[1] == (byte)0x00) && (data[2] == (byte)0x09) &&
                (data[3] == (byte)0x00) && (data[4] == (byte)0x00) && (data[5] == (byte)0x00) &&
                (data[6] == (byte)0x00)) {
                if (data[7] != 0) {
                } else {
                }
            }
        }
        LogUtil.log(3, false, "ProtocolIDRO900MI", "Control Resoponse Packet: " + ByteUtil.toHexDump(data, data.length));
        return 8;
    }

    /**
     * Starts a register read by writing the OEM register, then waits on the response thread.
     * Returns -1 if the write sent nothing or no response string arrived; otherwise the response
     * is parsed as hex.
     */
    private int readRegisterWord(short address, int dwRegSet) {
        int dwData = -1;

        // Clears every current state bit and sets 2048 before the write, so the response handlers
        // see a pending register read.
        setState(0, getStatus());
        setState(2048, 0);

        // Write register
        int writeBytes = indyWriteOemRegister2(address, dwRegSet);
        if (writeBytes <= 0) {
            return -1;
        }

        // Response thread
        startIndyResponseThread(0);

        // Result
        if (getResponse() == null) {
            return -1;
        }
        dwData = HexUtil.parseHex(getResponse());
        return dwData;
    }

    private void makeSelectCondition2(int target, String selectData, int selectOffset, int selectLength) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "makeSelectCondition()");
        readerInfo.clear();
        if (selectData != null) {
            readerInfo.setEpc(selectData);
            readerInfo.setTagType(target);
            // The length is given in bits, 4 per hex digit, so a 24-character EPC gives 96.
            readerInfo.setCrc((short) (selectData.length() * 4));
            readerInfo.setPc((short) selectOffset);
            readerInfo.setAntenna(selectLength);
        } else {
            readerInfo.setEpc(TagInfo.defaultEpc);
            readerInfo.setCrc((short) (TagInfo.defaultEpc.length() * 4));
        }
        LogUtil.log(3, false, "ProtocolIDRO900MI", "make mask = " + readerInfo.getEpc());
    }

    /**
     * Any earlier response thread is stopped first, so only one is ever running. A timeout of 0
     * means 200 ms. The caller blocks up to timeout + 100 ms, and no thread is started when no
     * state bit is set.
     */
    private synchronized void startIndyResponseThread(long timeout) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "startIndyResponseThread");

        stopResponseThread();
        if (timeout == 0) {
            timeout = 200;
        }
        if (getStatus() != 0) {
            indyResponseThread = new IndyResponseThread(Ro900MiProtocol.this, timeout);
            indyResponseThread.setName("IndyResponseThread");
            indyResponseThread.start();
            try {
                indyResponseThread.join(timeout + 100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null or empty input leaves the stored criteria as they are. Otherwise the stored list is
     * replaced by copies of each criterion, not by the caller's object.
     */
    private void setSelectionCriterias(SelectionCriterias selectionCriterias) {
        if (selectionCriterias == null) {
            return;
        }
        if (selectionCriterias.getCriteria() == null || 
            selectionCriterias.getCriteria().size() <= 0) {
            return;
        }

        if (this.selectionCriterias != null) {
            if (this.selectionCriterias.getCriteria() != null &&
                this.selectionCriterias.getCriteria().size() > 0) {
                this.selectionCriterias.getCriteria().clear();
            }
        } else {
            this.selectionCriterias = new SelectionCriterias();
        }
        for (Iterator<SelectionCriterias.Criteria> itor = selectionCriterias.getCriteria().iterator();
             itor.hasNext();) {
            SelectionCriterias.Criteria criteria = itor.next();
            this.selectionCriterias.makeCriteria(
                    criteria.getTarget(),
                    criteria.getBank(),
                    criteria.getMask(),
                    criteria.getOffset(),
                    criteria.getLength(),
                    criteria.getAction()
            );
        }
    }

    // COMMAND (MAC)
    private void indyWriteMacRegisterMask2(short nAddr, int nMaskBitLen, String packedMask) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteMacRegisterMask() address=" +
                Integer.toHexString(nAddr));

        byte nRegCount = 0;

        int dwRegToSet = 0;
        // Rounds the bit length up to whole bytes, e.g. 12 bits gives 2 bytes and 32 bits gives 4.
        // A length of 0 or less writes no register.
        int nTempByteLen = (nMaskBitLen + 8 - 1) / 8;
        int nSrcIndex = 0;

        // The hex string must supply at least the rounded-up byte count, otherwise the packing
        // loop indexes past the end of pbyTemp.
        byte[] pbyTemp = HexUtil.hexToBytes(packedMask);

        // Each pass packs up to 4 bytes little-endian into one 32-bit register, so a 10-byte mask
        // writes 3 consecutive addresses starting at nAddr, holding 4, 4 and 2 bytes.
        while (nTempByteLen > 0) {
            if (nTempByteLen <= 4) {
                nRegCount = (byte) nTempByteLen;
            } else {
                nRegCount = 4;
            }
            nTempByteLen -= nRegCount;
            dwRegToSet = 0;

            // Bit count packed into this register
            int nShift = 0;
            for (short nI = 0; nI < nRegCount; nI++, nShift += 8) {
                dwRegToSet |= (((int) pbyTemp[nSrcIndex++] & 0xFF) << nShift);
            }

            // Only the final register can hold a partial byte, so trimming applies only once all
            // bytes are consumed.
            if (nTempByteLen <= 0) {
                nRegCount = (byte) (nMaskBitLen % 8);

                // This is to mask off the "right bits"
                if (nRegCount > 0) {
                    // Clears the mask bits past nMaskBitLen in the last register. Example:
                    // nMaskBitLen 12 packs 2 bytes (nShift 16) and leaves 4 valid bits in the
                    // final byte; -1 << 28 >> 20 sets bits 8..11 and 16..31, so the AND clears
                    // bits 8..11 and keeps the low byte plus the top 4 valid bits of the second
                    // byte.
                    dwRegToSet &= ~(-1 << (32 - (8 - nRegCount)) >> (32 - (nShift - nRegCount)));
                }
            }
            indyWriteMacRegister2(nAddr++, dwRegToSet);
        }
    }

    // COMMAND (MAC)
    private int indyWriteMacRegister2(int dwAddr, int dwValue) {
        int nWriteCount = 0;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteMacRegister() address=" +
                Integer.toHexString(dwAddr) + ", dwValue=" + Integer.toHexString(dwValue));

        byte[] packet = commandBuilder2.getMacWriteRegisterData(dwAddr, dwValue);
        // An empty or null packet counts as 0 bytes written.
        if (packet == null || packet.length <= 0) {
            return 0;
        }

        nWriteCount += writePacket4(packet);
        return nWriteCount;
    }

    private int handleRegisterResponsePacket2(StreamBuffer sb) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "handleRegisterResponsePacket()");

        // If the buffer is null, return
        if (sb == null) {
            return 0;
        }

        // Return 0 since the minimum length of buffer is not satisfied
        if (sb.getSize() < 8) {
            return 0;
        }

        // Read 8 bytes
        byte[] data = new byte[8];
        sb.peek(data);
        setResultString2("-1");

        // Skips the packet when both of the first two bytes are nonzero; if only one of them is
        // zero it is still parsed as a register response. The result has already been set to "-1",
        // so a skipped packet leaves that value.
        if (data[0] != 0 && data[1] != 0) {
            return 0;
        }

        LogUtil.log(3, false, "ProtocolIDRO900MI", "RS_READ_REGISTER");
        // Every branch below is chosen by the address taken from the word at offset 3; the dword
        // at offset 7 carries the register value.
        commandBuilder.setAllValues(HexUtil.readWordAt(data, 3), HexUtil.readDwordAt(data, 7), 0);
        if (commandBuilder.getAddress() == (short)0x0706) {
            int nPower = HexUtil.readDwordAt(data, 7);
            // A dword of -1 (all bits set) leaves the cached setting unchanged, but the cached
            // value is still reported.
            if (nPower != -1) {
                settings.setPowerLevel2((int) nPower);
            }
            // The stored power level is reported divided by 10 with integer division, e.g. 300 is
            // reported as "30".
            setResultString2(Integer.toString((int) settings.getPowerLevel2() / 10));
        } else if (commandBuilder.getAddress() == (short)0x0905) {
            int nToggle = HexUtil.readDwordAt(data, 7);
            if (nToggle != -1) {
                settings.setToggle2((int) nToggle);
            }
            setResultString2(Integer.toString((int) settings.getToggle2()));
        } else if (commandBuilder.getAddress() == (short)0x0903) {
            int dwReg = HexUtil.readDwordAt(data, 7);

            // Register 0x0903 packs three 4-bit Q values: bits 0..3 start Q, 4..7 max Q, 8..11 min
            // Q. For example 0x0F4 gives start 4, max 15 and min 0.
            if (dwReg != -1) {
                int nTemp = dwReg;
                settings.setStartQValue2((int) (nTemp & 0x0F));
                settings.setMaxQValue2((int) ((nTemp >> 4) & 0x0F));
                settings.setMinQValue2((int) ((nTemp >> 8) & 0x0F));
            }
            // Which of the three Q values is reported depends on the rf command that is pending,
            // so the register itself does not choose.
            if (commandBuilder.getRfCommand() == 22) {
                setResultString2(Integer.toString((int) settings.getStartQValue2()));
            } else if (commandBuilder.getRfCommand() == 23) {
                setResultString2(Integer.toString((int) settings.getMinQValue2()));
            } else if (commandBuilder.getRfCommand() == 24) {
                setResultString2(Integer.toString((int) settings.getMaxQValue2()));
            }
        } else if (commandBuilder.getAddress() == (short)0x0705) {
            int dwell = HexUtil.readDwordAt(data, 7);
            if (dwell != -1) {
                int temp = dwell;
                settings.setDwellTime2(temp);
            }
            setResultString2(Integer.toString(settings.getDwellTime2()));
        } else if (commandBuilder.getAddress() == 0) {
            // no error
            String ret = Integer.toString(HexUtil.readDwordAt(data, 7), 10);
            // An all-ones dword is reported as the hex text "FFFFFFFF", not as "-1", so callers
            // can tell it apart from the error result.
            if ("-1".equals(ret) ) {
                setResultString2("FFFFFFFF");
            } else if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0) {
                setResultString2(ret);
            } else {
                setResultString2("-1");
            }
        } else if ((commandBuilder.getAddress() == (short)0x0B67) ||
                   (commandBuilder.getAddress() == (short)0x0B68) ||
                   (commandBuilder.getAddress() == (short)0x0B6F)) {
            // no error
            int targetLocalGo;
            targetLocalGo = HexUtil.readDwordAt(data, 7);
            setResultString2(Integer.toString(targetLocalGo));
        } else if (commandBuilder.getAddress() == 0xFDBF) {
            commandBuilder.setValue(HexUtil.readWordAt(data, 7));

            if (commandBuilder.getValue() == 0xFDBF) {
                // no error
                setResultString2(Integer.toString(0));
            } else if (commandBuilder.getValue() == 0xFDBE) {
                // error value = -1
                setResultString2(Integer.toString(-1));
            }
        } else if ((commandBuilder.getAddress() == (short)0x0801) ||
                   (commandBuilder.getAddress() == (short)0x0802) ||
                   (commandBuilder.getAddress() == (short)0x0803) ||
                   (commandBuilder.getAddress() == (short)0x0804)) {
            int dwReg = HexUtil.readDwordAt(data, 7);
            dwReg = dwReg & (~0);
            setResultString2(Integer.toString(dwReg));
        } else if ((commandBuilder.getAddress() == (short)0x0805) ||
                   (commandBuilder.getAddress() == (short)0x0806) ||
                   (commandBuilder.getAddress() == (short)0x0807) ||
                   (commandBuilder.getAddress() == (short)0x0808) ||
                   (commandBuilder.getAddress() == (short)0x0809) ||
                   (commandBuilder.getAddress() == (short)0x080A) ||
                   (commandBuilder.getAddress() == (short)0x080B) ||
                   (commandBuilder.getAddress() == (short)0x080C)) {
            String str = "";
            StringBuilder sb1;
            sb1 = new StringBuilder();
            // These registers are reported as 8 hex digits built from the raw bytes 4..7, in wire
            // order, without any numeric conversion.
            for (int i = 4; i < 8; i++) {
                byte b = data[i];
                sb1.append(String.format("%02X", b & 0xFF));
            }
            str = sb1.toString();
            setResultString2(str);
        } else {
            setResultString2(Integer.toString(commandBuilder.getValue()));
        }

        // Clears state bit 256 once the response has been consumed, so the 8-byte packet counts as
        // handled.
        setState(0, 256);
        return 8;
    }

    // COMMAND (MAC)
    private int setQvalue2(String startQValue, String minQValue, String maxQValue) {
        int nWriteCount = 0;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "setQvalue()");

        int nRegValue = 0;
        nRegValue = BitUtil.extractBits15to31(0) |
                    BitUtil.extractBits6to13(0) |
                    BitUtil.setHigh14Bits(1);
        // Writes registers 2305–2308, 2310 and 1799 in order. The return value is the total bytes
        // written, so a 0 contribution shows which write failed.
        nWriteCount += indyWriteMacRegister2(2305, nRegValue);
        nWriteCount += indyWriteMacRegister2(2306, 1);

        // The Q strings are parsed as hex, and each field takes only its own bit range.
        nRegValue = BitUtil.extractLow4(HexUtil.parseHex(startQValue)) |
            BitUtil.extractBits4to7(HexUtil.parseHex(maxQValue)) |
            BitUtil.extractBits8to11(HexUtil.parseHex(minQValue)) |
            BitUtil.extractBits12to19(4)|
            BitUtil.extractHigh12(0);
        nWriteCount += indyWriteMacRegister2(2307, nRegValue);

        nRegValue = BitUtil.extractBits8to31(0) | BitUtil.extractByteField(0);
        nWriteCount += indyWriteMacRegister2(2308, nRegValue);
        nWriteCount += indyWriteMacRegister2(2310, 0);
        nWriteCount += indyWriteMacRegister2(1799, 0);
        return nWriteCount;
    }

    /**
     * The result is stored only while some state bit is set; with state 0 a late response cannot
     * overwrite it.
     */
    private void setResultString2(String ret) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "setResultString(): state=" + getStatus() + ", ret=" + ret);
        if (getStatus() != 0) {
            deviceName = ret;
        }
    }

    private void handleChannelInfos(ChannelInfo[] channels) {
    }

    // COMMAND (MAC)
    private int indyWriteOemRegister2(int dwAddr, int dwValue) {
        int nWriteCount = 0;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "indyWriteOemRegister() address=" +
                Integer.toHexString(dwAddr) + ", dwValue=" + Integer.toHexString(dwValue));
        // An OEM write sets the address register 1280, then the value register 1281, then issues
        // command 2 on 61440. The command must come last, and the 30 ms delay gives the device
        // time to apply it.
        nWriteCount += indyWriteMacRegister2(1280, dwAddr);
        nWriteCount += indyWriteMacRegister2(1281, dwValue);
        nWriteCount += indyWriteMacRegister2(61440, 2);
        SysUtil.delay(30L);
        return nWriteCount;
    }

    private void setMode(boolean mode) {
        if (mode == true) {
            indyWriteMacRegister2(61440, 23);
        } else {
            indyWriteMacRegister2(61440, 24);
        }
    }

    private ChannelInfo[] remapChannels(ChannelInfo[] channels) {
        if (channels == null) {
            return null;
        }
        ChannelInfo[] newArray = new ChannelInfo[channels.length];
        // Position i takes the channel whose index is given by the settings channel table. Entries
        // beyond getMaxChannel2 stay null, and a table index outside the array throws.
        for (int i = 0; i < settings.getMaxChannel2(); i++) {
            int channel = settings.getChannelArrayValue2(i);
            ChannelInfo channelInfo = channels[channel];
            newArray[i] = channelInfo;
        }
        return newArray;
    }

    private int analyzeOtherPacket2(byte[] data) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "analyzeOtherPacket()");

        int nState = getStatus();
        setResultString2("-1");

        int errorCode = -1;

        LogUtil.log(3, false, "ProtocolIDRO900MI", "OTHER");

        // nRet selects the handling: 1 completes or retries the pending access; 4080 stops
        // inventory unless state bit 1 is set; 4081 stops the operation; 64703 reports success;
        // and -3 clears the state unless the state is exactly 1.
        int nRet = processCmdPackets(data);

        if (nRet == 1) {
            if ((nState & 0x1) == 0) {
                if ((nState & 0x2) != 0) {
                    if (channelEntries.isAccessing() == true) {
                        // When access is still running, the result is a timeout error -32 once the
                        // access timeout passes; otherwise the same message is retried after the
                        // retry interval.
                        if (channelEntries.isTimeout(settings.getAccessTimeout2(), true) == true) {
                            setState(0, 0x2);
                            sendMessage(3, -32, null);
                        } else {
                            responseHandler.sendEmptyMessageDelayed(4, settings.getAccessRetryInterval2());
                        }
                    } else {
                        setState(0, 0x2);
                        // Tags were found, so no error message is sent and the state bit has
                        // already been cleared.
                        if (channelEntries.getTagCount() > 0) {
                            return nRet;
                        }

                        // A resend with no backscatter error still reports errorCode -1.
                        if (channelEntries.getPacketResend() > 0) {
                            if (channelEntries.getBackscatterError() != 0) {
                                errorCode = RfidResult.getResultFromBackScatterError(channelEntries.getBackscatterError());
                            }
                        } else {
                            if (channelEntries.getMacAccessError() == 0) {
                                errorCode = -32;
                            } else {
                                errorCode = RfidResult.getResultFromMacAccessError(channelEntries.getMacAccessError());
                            }
                        }
                        sendMessage(3, errorCode, null);
                    }
                } else if ((nState & 0x80000) != 0) {
                    if (channelEntries.isAccessing() == true) {
                        if (channelEntries.isTimeout(settings.getAccessTimeout2(), true) == true) {
                            setState(0, 0x80000);
                            sendMessage(102, -32, null);
                        } else {
                            responseHandler.sendEmptyMessageDelayed(202, settings.getAccessRetryInterval2());
                        }
                    } else {
                        setState(0, 0x80000);
                        if (channelEntries.getTagCount() > 0) {
                            return nRet;
                        }

                        if (channelEntries.getPacketResend() > 0) {
                            if (channelEntries.getBackscatterError() != 0) {
                                errorCode = RfidResult.getResultFromBackScatterError(channelEntries.getBackscatterError());
                            }
                        } else {
                            if (channelEntries.getMacAccessError() == 0) {
                                errorCode = -32;
                            } else {
                                errorCode = RfidResult.getResultFromMacAccessError(channelEntries.getMacAccessError());
                            }
                        }
                        sendMessage(102, errorCode, null);
                    }
                } else {
                    int errorInCodeRegEvent = mapChannelCode(commandBuilder.getRfCommand());

                    if (errorInCodeRegEvent == 100 || errorInCodeRegEvent == 101 ||
                        (errorInCodeRegEvent >= 4 && errorInCodeRegEvent <= 11) ||
                        (errorInCodeRegEvent >= 103 && errorInCodeRegEvent <= 108)) {
                        if (channelEntries.isAccessing() == true) {
                            if (channelEntries.isTimeout(settings.getAccessTimeout2(), true) == true) {
                                setState(0, getStatus());
                                sendMessage(errorInCodeRegEvent, -32, null);
                            } else {
                                // Retry the pending operation
                                if (nState == 0x00000004) {
                                    responseHandler.sendEmptyMessageDelayed(5, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000008) {
                                    responseHandler.sendEmptyMessageDelayed(6, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000010) {
                                    responseHandler.sendEmptyMessageDelayed(7, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000020) {
                                    responseHandler.sendEmptyMessageDelayed(8, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000080) {
                                    responseHandler.sendEmptyMessageDelayed(9, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00000040) {
                                    responseHandler.sendEmptyMessageDelayed(10, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00020000) {
                                    responseHandler.sendEmptyMessageDelayed(200, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00040000) {
                                    responseHandler.sendEmptyMessageDelayed(201, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00100000) {
                                    responseHandler.sendEmptyMessageDelayed(203, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00200000 || nState == 0x00400000) {
                                    responseHandler.sendEmptyMessageDelayed(204, settings.getAccessRetryInterval2());
                                } else if (nState == 0x00800000) {
                                    responseHandler.sendEmptyMessageDelayed(206, settings.getAccessRetryInterval2());
                                } else if (nState == 0x01000000 || nState == 0x02000000) {
                                    responseHandler.sendEmptyMessageDelayed(204, settings.getAccessRetryInterval2());
                                }
                            }
                        } else {
                            setState(0, getStatus());
                            if (channelEntries.getTagCount() > 0) {
                                sendMessage(errorInCodeRegEvent, 0, null);
                            } else if (channelEntries.getPacketResend() > 0) {
                                if (channelEntries.getBackscatterError() != 0) {
                                    errorCode = RfidResult.getResultFromBackScatterError(channelEntries.getBackscatterError());
                                }
                                sendMessage(errorInCodeRegEvent, errorCode, null);
                            } else {
                                if (channelEntries.getMacAccessError() == 0) {
                                    errorCode = -32;
                                } else {
                                    errorCode = RfidResult.getResultFromMacAccessError(channelEntries.getMacAccessError());
                                }
                                sendMessage(errorInCodeRegEvent, errorCode, null);
                            }
                        }
                    } else {
                        setState(0, getStatus());
                    }
                }
            } else {
                responseHandler.sendEmptyMessageDelayed(3, settings.getAccessRetryInterval2());
            }
        } else if (nRet == 4080) {
            if ((nState & 0x1) == 0) {
                stopInventory();
            }
        } else if (nRet == 4081) {
            stopOperation();
        } else if (nRet == 64703) {
            setResultString2("0");
            setState(0, getStatus());
        } else if ((nRet == -3) && (getStatus() != 1)) {
            setState(0, getStatus());
        }
        return nRet;
    }

    /**
     * Sets bits first, then clears them, so a bit passed in both arguments ends up cleared. Values
     * of 0 or less are ignored, which means the sign bit 0x80000000 can never be changed here.
     */
    private void setState(int set, int reset) {
        LogUtil.log(3, false, "ProtocolIDRO900MI", "setState() " + stateName(reset) + " -> " + stateName(set));

        synchronized (lock) {
            if (set > 0) {
                currentState |= set;
            }
            if (reset > 0) {
                currentState &= ~reset;
            }
        }

        LogUtil.log(3, false, "ProtocolIDRO900MI", "setState=" +stateName(currentState));
    }

    private void setQuiet(boolean quiet) {
        isRunning = quiet;
    }

    private ChannelInfo[] sortChannelsByFrequency(ChannelInfo[] channels) {
        if (channels == null) {
            return null;
        }
        Comparator<ChannelInfo> comparator = new Comparator<ChannelInfo>() {
            @Override
            public int compare(ChannelInfo obj1, ChannelInfo obj2) {
                int freq1 = -1;
                int freq2 = -1;

                // "N/A" frequencies sort as -1, before every real frequency. Any other non-numeric
                // text throws NumberFormatException.
                if(!obj1.mFrequency.equals("N/A")) {
                    freq1 = Integer.valueOf(obj1.mFrequency);
                }
                if(!obj2.mFrequency.equals("N/A")) {
                    freq2 = Integer.valueOf(obj2.mFrequency);
                }

                if (freq1 < freq2) {
                    return - 1;
                } else if (freq1 == freq2) {
                    return 0;
                }
                return 1;
            }
        };
        List<ChannelInfo> list = Arrays.asList(channels);
        // Arrays.asList is backed by the input array, so the caller's array is sorted in place as
        // well as returned as a new copy.
        Collections.sort(list, comparator);
        return list.toArray(new ChannelInfo[0]);
    }
}
