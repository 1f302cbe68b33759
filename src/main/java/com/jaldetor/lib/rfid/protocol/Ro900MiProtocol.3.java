package com.jaldetor.lib.rfid.protocol;

import com.jaldetor.lib.rfid.firmware.MacCommand;
import com.jaldetor.lib.rfid.firmware.MemoryValues;
import com.jaldetor.lib.rfid.firmware.Settings2;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.TagInfo;
import com.jaldetor.lib.rfid.vendor.chip.impinj.StatusReport;
import com.jaldetor.lib.util.BufferUtil;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.LogUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;

public class Ro900MiProtocol {
    private static final String LOG_TAG = "ProtocolIDRO900MI";
    private static final boolean DEBUG = false;

    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean opened;
    private ReaderThread readerThread;
    private boolean busy = false;
    private final Object syncLock = new Object();
    private MacCommand commandBuilder;
    private ChannelEntries channelEntries;
    private MemoryValues memoryValues;
    private Settings2 settings;
    private TagInfo tagInfo;

    private int processCmdPackets(byte[] data) {
        StatusReport statusReport = new StatusReport(data);
        LogUtil.log(3, DEBUG, LOG_TAG, "processCmdPackets: version=" + statusReport.kind + ", flags=" + String.format("0x%02X", statusReport.flagBits) + ", type=" + statusReport.firstValue + ", length=" + statusReport.secondValue);
        switch (statusReport.firstValue) {
            case 0:
                LogUtil.log(3, DEBUG, LOG_TAG, "COMMAND_BEGIN");
                if (data.length >= 16) {
                    int command = BufferUtil.readInt(data, 11);
                    int elapsed = BufferUtil.readInt(data, 15);
                    LogUtil.log(3, DEBUG, LOG_TAG, "cmd=" + command + ", ms=" + elapsed);
                }
                setResultString2("0");
                break;
            case 1:
                LogUtil.log(3, DEBUG, LOG_TAG, "COMMAND_END");
                if (data.length >= 16) {
                    int elapsed = BufferUtil.readInt(data, 11);
                    int commandStatus = BufferUtil.readInt(data, 15);
                    LogUtil.log(3, DEBUG, LOG_TAG, "ms=" + elapsed + ", status=" + commandStatus);
                }
                setResultString2("0");
                break;
            case 4081:
                LogUtil.log(3, DEBUG, LOG_TAG, "STOP_OPERATION");
                break;
            case 4080: {
                LogUtil.log(3, DEBUG, LOG_TAG, "INVENTORY_START");
                break;
            }
            case 14:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_COMMAND_ACTIVE");
                break;
            case 64703:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_ABORT_OPERATION");
                break;
            case 2305:
                LogUtil.log(3, DEBUG, LOG_TAG, "HST_INV_CFG");
                break;
            case 2:
                LogUtil.log(3, DEBUG, LOG_TAG, "RFID_PACKET_TYPE_ANTENNA_CYCLE_BEGIN");
                break;
            case 7:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_ANTENNA_CYCLE_END");
                break;
            case 10:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_INVENTORY_CYCLE_BEGIN");
                break;
            case 11:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_INVENTORY_CYCLE_END");
                break;
            case 3:
                LogUtil.log(3, DEBUG, LOG_TAG, "RFID_PACKET_TYPE_ANTENNA_BEGIN");
                break;
            case 8:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_ANTENNA_END");
                break;
            case 4:
                LogUtil.log(3, DEBUG, LOG_TAG, "RFID_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN");
                break;
            case 9:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_18K6C_INVENTORY_ROUND_END");
                break;
            case 12:
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_CARRIER_INFO");
                break;
            case 5: {
                LogUtil.log(3, DEBUG, LOG_TAG, "RFID_PACKET_TYPE_18K6C_INVENTORY");

                int len = 4 * (statusReport.secondValue - 3);

                if (len > 0 && fitsInventoryPayload(data, statusReport, len) && (statusReport.flagBits & 0x01) == 0 && (getStatus() & 0x71e) == 0) {
                    channelEntries.refresh();
                    if (!busy && channelEntries.getCount() > 1) {
                    } else {
                        int pad = (statusReport.flagBits >> 6) & 0x03;
                        int dataLength = len - pad - 2;
                        byte[] epcData = new byte[dataLength];

                        boolean hasFastId = (statusReport.flagBits & 0x04) != 0;
                        if (hasFastId) {
                            dataLength -= 12;
                        }
                        System.arraycopy(data, 20, epcData, 0, dataLength);

                        StringBuilder sb = new StringBuilder(formatHexPayload(epcData));

                        String epcStr = sb.toString();
                        boolean accept = true;
                        if (settings.getInventoryEpcFilterState2() != 0) {
                            accept = seenTags.contains(epcStr);
                        }

                        if (accept) {
                            seenTags.add(epcStr);

                            // Append RSSI
                            int rssi = 0;
                            if (settings.getInventoryRssiReportState() != 0) {
                                sb.append(";rssi:");
                                rssi = (((data[17] & 0xFF) << 8) | (data[16] & 0xFF));
                                rssi = (short) rssi;
                                sb.append(String.format(Locale.US, "%.1f", (float)(rssi) / 10.0f));
                            }

                            if (settings.getInventoryFastIdReportState2() != 0) {
                                if (hasFastId) {
                                    sb.append(";fastID:");

                                    StringBuilder temp = new StringBuilder();
                                    int offset = 20 + dataLength + 2;
                                    for (int i = 0; i < 12; i++) {
                                        temp.append(String.format(Locale.US, "%02X", data[offset + i]));
                                    }
                                    sb.append(temp.toString());
                                }
                            }

                            if (settings.getInventoryPhaseReportState2() != 0) {
                                sb.append(";phase:");

                                int phase = (data[18] & 0x000000ff & 0x7f) * 360 / 128;
                                sb.append(String.format(Locale.US, "%.1f", (float)(phase)));
                            }
                            if (settings.getInventoryChannelReportState2() != 0) {
                                ChannelInfo[] infos = settings.getChannelInfos();

                                if (infos != null) {
                                    int channel = data[19];
                                    for (ChannelInfo info : infos) {
                                        if (info.mEntryNumber == channel) {
                                            String freq = info.mFrequency;
                                            if (freq.length() >= 6) {
                                                String temp = freq.substring(0, 3) + "." + freq.substring(3, freq.length());
                                                sb.append(";channel: " + temp + " MHz");
                                            }
                                        }
                                    }
                                }
                            }
                            sendMessage(1, 0, (Object) sb.toString());
                        }
                    }

                    if (!busy && channelEntries.getCount() >= 1 && getStatus() == 1) {
                        stopOperation();
                        sendMessage(2, 0, (Object) null);
                    }
                }
                break;
            }
            case 6: {
                LogUtil.log(3, DEBUG, LOG_TAG, "RF_PACKET_TYPE_18K6C_TAG_ACCESS");
                //-- Retrieve Header field --//
                int pad = (statusReport.flagBits >> 6) & 0x03;
                int command = data[12] & 0x000000ff;
                int statusCode = data[13] & 0x000000ff;
                int value = BufferUtil.readValue(data, 15);

                channelEntries.setStatusCode(statusCode);
                channelEntries.setValue(value);

                if ((statusReport.flagBits & 0x02) > 0) {
                    if (channelEntries.getState() == 0) {
                        channelEntries.setState(1);
                    }
                    break;
                } else if ((statusReport.flagBits & 0x01) > 0) {
                    if (channelEntries.getState() == 0) {
                        int tmp = channelEntries.getValue();
                        channelEntries.setValue(tmp);
                    }
                    break;
                }

                channelEntries.reset();

                int dataLength = 4 * statusReport.secondValue - 6 * 2 - pad;
                if (dataLength > data.length - 20) {
                    LogUtil.log(3, DEBUG, LOG_TAG, "Invalid tag access length! => " + dataLength);
                    break;
                }
                LogUtil.log(3, DEBUG, LOG_TAG, "command=" + command + ", header.length=" + statusReport.secondValue + ", data_len=" + dataLength + ", pad=" + pad + ", data=" + ByteUtil.formatBytes(data, 20, dataLength));
                switch (command) {
                    case 201:
                        if (dataLength > 0 && channelEntries.getState() == 1) {
                            byte[] epcData = new byte[dataLength];
                            System.arraycopy(data, 20, epcData, 0, dataLength);
                            String s = toHexString(epcData);
                            if(s != null) {
                                sendMessage(8, 0, (Object) s);
                            }
                        }
                        break;
                    case 194: {
                        if (dataLength > 0 && channelEntries.getState() == 1) {
                            // Send data
                            byte[] tagData = new byte[dataLength];
                            System.arraycopy(data, 20, tagData, 0, dataLength);
                            String s = toHexString(tagData);
                            if(s != null) {
                                if(getStatus() == 524288) {
                                    sendMessage(102, 0, (Object) s);
                                }
                                else {
                                    sendMessage(3, 0, (Object) s);
                                }
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;
            }
            default:
                LogUtil.log(3, DEBUG, LOG_TAG, "Unknown packet type! => " + statusReport.firstValue);
                return -3;
        }
        return statusReport.firstValue;
    }

    private static boolean fitsInventoryPayload(byte[] data, StatusReport report, int len) {
        int pad = (report.flagBits >> 6) & 0x03;
        int dataLength = len - pad - 2;
        boolean hasFastId = (report.flagBits & 0x04) != 0;
        if (dataLength < (hasFastId ? 12 : 0)) {
            return false;
        }
        return data.length - 20 - (hasFastId ? 2 : 0) >= dataLength;
    }

    private String toHexString(byte[] bytes) {
        if(bytes == null || bytes.length == 0)
            return null;

        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }

        return sb.toString();
    }

    private boolean inventoryRepeatFlag = false;
    private HashSet<String> seenTags = new HashSet<String>();

    private String formatHexPayload(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // Extract the tag ID from the payload and convert it to a string
        int payloadOffset = 0;
        if(inventoryRepeatFlag) {
            payloadOffset += 2;
        }

        for (int i = payloadOffset; i < payload.length; i++) {
            sb.append(String.format("%02X", payload[i]));
        }

        return sb.toString();
    }
    
    private int analyzePacket2(byte[] dato) {
        LogUtil.log(3, DEBUG, LOG_TAG, "analyzePacket()");

        int result = 0;

        int status = getStatus();
        setResultString2("-1");

        switch (status) {
            case 0x100:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_READ_REGISTER");

                if (dato.length >= 8) {
                    if (dato[0] == 0x40) {  // Control Response Packet
                        LogUtil.log(3, DEBUG, LOG_TAG, "Control Response Packet");
                        if (dato[1] == 0x02 && dato[2] == (byte) 0xBF && dato[3] == (byte) 0xFD && dato[4] == (byte) 0xBF && dato[5] == (byte) 0xFD && dato[7] == (byte) 0xFD) {
                            LogUtil.log(3, DEBUG, LOG_TAG, "Soft Reset Response Packet");
                            commandBuilder.setAllValues(BufferUtil.readValue(dato, 3), BufferUtil.readInt(dato, 7), 0);
                            if (commandBuilder.getAddress() == 0xFDFF) {
                                commandBuilder.setValue(BufferUtil.readValue(dato, 7));
                                if (commandBuilder.getValue() == 0xFDFF) {
                                    setResultString2(Integer.toString(0));
                                } else if (commandBuilder.getValue() == 0xFDFE) {
                                    setResultString2(Integer.toString(-1));
                                }
                            }
                        } else {
                            LogUtil.log(3, DEBUG, LOG_TAG, "Other Response Packet");
                        }
                    } else if (dato[0] == 0x00 && dato[1] == 0x00) {
                        commandBuilder.setAllValues(BufferUtil.readValue(dato, 3), BufferUtil.readInt(dato, 7), 0);
                        if (commandBuilder.getAddress() == 0x00000706) {  // Power level
                            int power = BufferUtil.readInt(dato, 7);
                            if (power != -1) {
                                settings.setPowerLevel2(power);
                            }
                            setResultString2(Integer.toString(settings.getPowerLevel2() / 10));
                        } else if (commandBuilder.getAddress() == 0x00000905) {  // Toggle
                            int toggle = BufferUtil.readInt(dato, 7);
                            if (toggle != -1) {
                                settings.setToggle2(toggle);
                            }
                            setResultString2(Integer.toString(settings.getToggle2()));
                        } else if (commandBuilder.getAddress() == 0x00000903) {  // Q values
                            int qValue = BufferUtil.readInt(dato, 7);
                            if (qValue != -1) {
                                settings.setStartQValue2(qValue & 0x0F);
                                settings.setMaxQValue2((qValue >> 4) & 0x0F);
                                settings.setMinQValue2((qValue >> 8) & 0x0F);
                            }
                            if (commandBuilder.getRfCommand() == 0x0016) {  // Start
                                setResultString2(Integer.toString(settings.getStartQValue2()));
                            } else if (commandBuilder.getRfCommand() == 0x0017) {  // Min
                                setResultString2(Integer.toString(settings.getMinQValue2()));
                            } else if (commandBuilder.getRfCommand() == 0x0018) {  // Max
                                setResultString2(Integer.toString(settings.getMaxQValue2()));
                            }
                        } else if (commandBuilder.getAddress() == 0x00000705) {  // Dwell time
                            int dwellTime = BufferUtil.readInt(dato, 7);
                            if (dwellTime != -1) {
                                settings.setDwellTime2(dwellTime);
                            }
                            setResultString2(Integer.toString(settings.getDwellTime2()));
                        } else if (commandBuilder.getAddress() == 0x00000000) {
                            String s = Integer.toString(BufferUtil.readInt(dato, 7), 10);
                            if ("-1".equals(s)) {
                                setResultString2("FFFFFFFF");
                            } else if (dato[0] == 0x00 && dato[1] == 0x00 && dato[2] == 0x00 && dato[3] == 0x00) {
                                setResultString2(s);
                            } else {
                                setResultString2("-1");
                            }
                        } else if (commandBuilder.getAddress() == 0x00000B67 || commandBuilder.getAddress() == 0x00000B68 || commandBuilder.getAddress() == 0x00000B6F) {
                            int result1 = BufferUtil.readInt(dato, 7);
                            setResultString2(Integer.toString(result1));
                        } else if (commandBuilder.getAddress() == 0x0000FDFF) {  // Soft reset
                            commandBuilder.setValue(BufferUtil.readValue(dato, 7));
                            if (commandBuilder.getValue() == 0x0000FDFF) {
                                setResultString2(Integer.toString(0));
                            } else if (commandBuilder.getValue() == 0x0000FDFE) {
                                setResultString2(Integer.toString(-1));
                            }
                        } else if (commandBuilder.getAddress() == 0x00000801 || commandBuilder.getAddress() == 0x00000802 || commandBuilder.getAddress() == 0x00000803 || commandBuilder.getAddress() == 0x00000804) {
                            int wholeResult = BufferUtil.readInt(dato, 7);
                            setResultString2(Integer.toString(wholeResult));
                        } else if (commandBuilder.getAddress() == 0x00000805 || commandBuilder.getAddress() == 0x00000806 || commandBuilder.getAddress() == 0x00000807 || commandBuilder.getAddress() == 0x00000808 || commandBuilder.getAddress() == 0x00000809 || commandBuilder.getAddress() == 0x0000080A || commandBuilder.getAddress() == 0x0000080B || commandBuilder.getAddress() == 0x0000080C) {
                            // Hex string of the response from byte 4 on
                            StringBuilder labelBuilder = new StringBuilder();
                            for (int i = 4; i < dato.length; i++) {
                                labelBuilder.append(String.format("%02X", (dato[i] & 0xFF)));
                            }
                            String prefixPostfix = labelBuilder.toString();
                            setResultString2(prefixPostfix);
                        } else {
                            setResultString2(Integer.toString(commandBuilder.getValue()));
                        }
                    }
                }

                setState2(0, 0x100);
                break;
            }
            case 0x400:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_READ_OEMDATA");

                if (dato.length >= 48) {
                    commandBuilder.setAllValues(BufferUtil.readInt(dato, 27), BufferUtil.readInt(dato, 31), BufferUtil.readInt(dato, 47));
                    if (commandBuilder.getAddress() == 172) {
                        settings.setGlobalBand2(commandBuilder.getValue());
                        configureRegisterWrite(settings.getGlobalBand2());
                        setResultString2(Integer.toString(settings.getGlobalBand2()));
                    } else if (commandBuilder.getAddress() == 140) {
                        settings.setLinkProfile2(commandBuilder.getValue() >> 8);
                        setResultString2(Integer.toString(settings.getLinkProfile2()));
                    } else if (commandBuilder.getAddress() == 159) {
                        settings.setInventoryOptionEnabled(((commandBuilder.getValue() >> 8) & 0x01) == 0);
                        setResultString2(Integer.toString(commandBuilder.getValue()));
                    } else if (commandBuilder.getAddress() == 164) {
                        settings.setBaudrate2(commandBuilder.getValue());
                        setResultString2(Integer.toString(settings.getBaudrate2()));
                    } else if (commandBuilder.getAddress() == 157 || commandBuilder.getAddress() == 181 || commandBuilder.getAddress() == 139) {
                        setResultString2(Integer.toString(commandBuilder.getValue()));
                    }
                }

                setState2(0, 0x400);
                break;
            }
            case 0x800:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_WRITE_OEMDATA");

                if (dato.length >= 32) {
                    commandBuilder.setStatus(BufferUtil.readInt(dato, 31));
                    setResultString2(Integer.toString(0));
                }

                setState2(0, 0x800);
                break;
            }
            case 0x1000:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_UPDATE_FW_BEGIN");

                if (dato.length >= 64) {
                    commandBuilder.setStatus(dato[60]);
                    if (commandBuilder.getStatus() == 0x0E) {
                        setResultString2(Integer.toString(0));
                    }
                }

                setState2(0, 0x1000);
                break;
            }
            case 0x2000:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_UPDATE_FW");

                if (dato.length >= 16) {
                    commandBuilder.setStatus(dato[12]);
                    if (commandBuilder.getStatus() == 0x00) {
                        setResultString2(Integer.toString(0));
                    }
                }

                setState2(0, 0x2000);
                break;
            }
            case 0x4000:
            {
                LogUtil.log(3, DEBUG, LOG_TAG, "RS_UPDATE_FW_END");

                if (dato.length >= 16) {
                    commandBuilder.setStatus(dato[12]);
                    if (commandBuilder.getStatus() == 0x0A || commandBuilder.getStatus() == 0x09) {
                        setResultString2(Integer.toString(0));
                    }
                }

                setState2(0, 0x4000);
                break;
            }
        }

        return result;
    }

    private int readPacket(byte[] dato) {
        byte[] bytes = null;

        if (!isConnected())
            return -1;

        if (inputStream != null) {
            try {
                int bytesAvailable = inputStream.available();
                if (bytesAvailable > 0) {
                    bytes = new byte[bytesAvailable];
                    inputStream.read(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bytes != null && bytes.length > 0) {
                System.arraycopy(bytes, 0, dato, 0, bytes.length);
                return bytes.length;
            }
        }

        return 0;
    }

    private int writePacket4(byte[] data) {
        LogUtil.log(3, DEBUG, LOG_TAG, "writePacket()");
        int result = -1;

        if (!isConnected())
            return -1;

        if (data != null && data.length > 0) {
            synchronized (data) {
                // Retry the write up to 10 times
                for (int cnt = 0; cnt < 10; cnt++) {
                    if (outputStream != null) {
                        try {
                            outputStream.write(data);
                            result = data.length;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (result > 0)
                        break;
                }

                ByteUtil.wipe(data, data.length);
            }
        } else {
            result = -2;
        }

        return result;
    }
}
