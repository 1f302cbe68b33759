/*
 * Adapts one serial-connected RFID module to ReaderBase by forwarding each call to a single
 * Ro900MiProtocol object. The caller sets a Handler, then calls start(), which creates or reuses
 * the protocol, powers the module and tries the configured baud rates until the module answers a
 * version query, then adjusts the channel table or the power ceiling for the region it reports.
 * Nearly every public call runs the same guard chain before it touches the module: -3 for invalid
 * arguments, -4 while the protocol is upgrading or already running a command, -7 when there is no
 * link, and -1 when a step fails; calls that return objects give null or RfidResult.ERROR_STR
 * instead. Tag access calls first configure an inventory with the caller's selection flag and an
 * operation code, and send the tag command only if that succeeds. Shared state is the protocol,
 * the handler, and the static RFID.Power.MAX_POWER, which start() writes and setRadioPower()
 * reads.
 */
package com.jaldetor.lib.rfid.reader;

import android.os.Handler;

import com.jaldetor.lib.control.HWControl;
import com.jaldetor.lib.rfid.bits.RfidUtil;
import com.jaldetor.lib.rfid.protocol.Ro900MiProtocol;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.NumberUtil;
import com.jaldetor.lib.util.SysUtil;

public class RO900MIReader extends ReaderBase {
    /**
     * Log tag passed to every LogUtil.log call in this class.
     */
    private static final String TAG = "ReaderIDRO900MI";

    /**
     * Passed as the debug flag to every log call here; as a compile-time constant it can only be
     * changed by rebuilding.
     */
    private static final boolean DEBUG = false;

    /**
     * The single link to the module. start() creates it only when a handler is set, and destroy()
     * drops it; every guard below keys off whether it is null and what its status reports.
     */
    private Ro900MiProtocol protocol;
    /**
     * Set only through setHandler() and cleared by stop(), close() and destroy(). start() hands it
     * to the protocol, and tryConnect() hands it back again after each failed attempt.
     */
    private Handler handler;

    /**
     * Any nonzero protocol status counts as busy, not only the inventory bit that
     * isInventoryRunning() tests. A null protocol also counts as busy. Callers run the connection
     * check first, though, so a null protocol normally yields -7 before this method is reached.
     */
    private boolean isOtherCommandRunning() {
        if (protocol != null) {
            if (protocol.getStatus() != 0) {
                LogUtil.log(0, DEBUG, TAG,
                        "Can't process command. Other command is processing.");

                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Only the protocol's upgrading state blocks. A null protocol is not blocked, so the
     * connection check that callers run next is what turns a missing protocol into -7.
     */
    private boolean isBlocked() {
        if (protocol != null) {
            if (protocol.isUpgrading()) {
                LogUtil.log(0, DEBUG, TAG,
                        "Can't process command. blocked. Other command is processing.");

                return true;
            }
        }

        return false;
    }

    /**
     * Needs both a protocol object and the protocol's own connected state. stop() and every guard
     * depend on this combined test.
     */
    private boolean isConnected2() {
        return protocol != null && protocol.isConnected();
    }

    @Override
    public boolean isConnected() {
        return isConnected2();
    }

    /**
     * Power-cycles the module once per attempt: default baud rate first, then each other supported
     * rate. An attempt succeeds when a version query comes back as something other than "-1" or
     * "-32", or as "FFFFFFFF", which sends message 17 before reporting success. Returns false at
     * once when no protocol exists. Otherwise it returns false after the last rate fails, and the
     * module is left powered off.
     */
    private boolean tryConnect() {
        LogUtil.log(3, DEBUG, TAG, "tryConnect()");

        if (protocol != null) {
            int defaultBaudrate = ConfigUtil.getRfidSerialPortBaudrateDefualt();
            LogUtil.log(3, DEBUG, TAG,
                    "Try to connect with default baudrate[" + defaultBaudrate + "].");

            // The module must be powered before start2 opens the serial link. Every attempt below
            // repeats this, and it is paired with a power-off when the attempt fails.
            HWControl.enableRfidPower(true);

            // The default attempt passes true and 0; the retries below pass false and an explicit
            // rate instead.
            if (protocol.start2(true, 0)) {
                // Waits 500 ms between opening the link and the first version query.
                SysUtil.sleep(500);

                // Goes through getRfidVersion's guards. A blocked, busy or unconnected protocol
                // comes back as RfidResult.ERROR_STR, and the checks below then decide whether
                // that string counts as a failure.
                String version = getRfidVersion();
                if (!version.equals(String.valueOf(-1)) &&
                        !version.equals(String.valueOf(-32))) {
                    LogUtil.log(3, DEBUG, TAG, "Successfully connected!");
                    return true;
                } else if (version.equals("FFFFFFFF")) {
                    // The link is kept and start() goes on to read the region.
                    protocol.sendMessage(17, 0, null);
                    return true;
                }

                // Closes the failed link and re-attaches the current handler, so the next start2
                // runs with it set.
                protocol.stop2();
                protocol.setHandler(handler);
            } else {
                LogUtil.log(0, DEBUG, TAG, "Failed to connect module with " +
                        "default baudrate[" + defaultBaudrate + "]!");
            }

            // Each later attempt powers the module on again, so this leaves at least 100 ms
            // without power between attempts.
            HWControl.enableRfidPower(false);
            SysUtil.sleep(100);

            // Retry with every other supported baudrate.
            final int[] baudrateList = ConfigUtil.getRfidSerialPortSupportedBaudrateList();
            // With a null or empty list, only the default rate is ever tried.
            if (baudrateList != null && baudrateList.length != 0) {
                LogUtil.log(3, DEBUG, TAG, "Supported baudrate list is available.");

                for (int baudrate : baudrateList) {
                    // The default rate was already tried above, so it is not retried even if the
                    // list contains it.
                    if (baudrate == defaultBaudrate) {
                        continue;
                    }

                    LogUtil.log(3, DEBUG, TAG, "Try to connect with " + baudrate);

                    HWControl.enableRfidPower(true);

                    // Same sequence as the default attempt, but with an explicit rate and false as
                    // the first argument.
                    if (protocol.start2(false, baudrate)) {
                        SysUtil.sleep(500);

                        String version = this.getRfidVersion();
                        if (!version.equals(String.valueOf(-1)) &&
                                !version.equals(String.valueOf(-32))) {
                            LogUtil.log(3, DEBUG, TAG, "Successfully connected!");
                            return true;
                        } else if (version.equals("FFFFFFFF")) {
                            protocol.sendMessage(17, 0, null);
                            return true;
                        }

                        // Same cleanup as after a failed default attempt, so the next rate starts
                        // from a closed link with the handler in place.
                        protocol.stop2();
                        protocol.setHandler(handler);
                    } else {
                        LogUtil.log(0, DEBUG, TAG, "Failed to connect module " +
                                "with the baudrate[" + baudrate + "]!");
                    }

                    HWControl.enableRfidPower(false);
                    SysUtil.sleep(100);
                }
            }
        }

        // Reached when no protocol exists or when every rate failed.
        return false;
    }

    /**
     * A protocol is created only when a handler has been set. With no handler and no earlier
     * protocol, the connection attempt finds no protocol and start() returns false.
     */
    @Override
    public boolean start() {
        LogUtil.log(3, DEBUG, TAG, "connect()");

        // Reads the field once, so the null test and the use below see the same handler.
        Handler currentHandler = handler;
        if (currentHandler != null) {
            // Built only once. Later start() calls after stop() reuse the object and just swap in
            // the new handler. With a null handler, the protocol keeps whichever handler it had
            // before.
            if (protocol == null) {
                protocol = new Ro900MiProtocol(currentHandler);
            } else {
                protocol.setHandler(currentHandler);
            }
        }

        // A successful link is not enough. start() returns true only when the region read below is
        // also non-negative, and a negative value such as -4 or -7 makes it return false with the
        // link still up.
        if (tryConnect()) {
            int region = getRegion();
            if (region >= 0) {
                // In region 0 the channel table is read, its first entry is disabled, and the
                // whole table is written back.
                if (region == 0) {
                    ChannelInfo[] infos = getChannelInfo();
                    infos[0].mEnabled = false;
                    setChannelInfo(infos);
                }

                // Region 9 limits the maximum radio power.
                if (region == 9) {
                    // MAX_POWER is set through the class rather than this instance, so every
                    // reader of RFID.Power.MAX_POWER sees it. setRadioPower rejects anything above
                    // it. Example: if the stored power reads 30 in region 9, it is rewritten as
                    // 24.
                    RFID.Power.MAX_POWER = 24;
                    int power = getRadioPower();
                    int maxPower = RFID.Power.MAX_POWER;
                    if (power > maxPower) {
                        setRadioPower(maxPower);
                    }
                } else {
                    // Every region other than 9 restores the ceiling to 30, so a reconnect in
                    // another region undoes the region 9 limit.
                    RFID.Power.MAX_POWER = 30;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Unlike stop(), this always drops the protocol and powers the module off, whether or
     * not a link was up.
     */
    @Override
    public void destroy() {
        LogUtil.log(3, DEBUG, TAG, "destroy()");

        if (protocol != null) {
            LogUtil.log(3, DEBUG, TAG, "Protocol is still running! Stop protocol.");
            // Closes the link even if it never finished connecting.
            protocol.stop2();
        }

        if (handler != null) {
            LogUtil.log(3, DEBUG, TAG, "Handler is still valid! Delete handler.");
            handler = null;
        }

        // After this, start() builds a new protocol only if setHandler() is called first.
        protocol = null;
        HWControl.enableRfidPower(false);
    }

    /**
     * Only acts while connected and keeps the protocol object, so a later start() reuses it once
     * a new handler has been set.
     */
    @Override
    public boolean stop() {
        LogUtil.log(3, DEBUG, TAG, "disconnect()");

        // When not connected, nothing is changed: the handler, the protocol and the module power
        // all stay as they were, and the caller gets false.
        if (this.isConnected2()) {
            if (protocol != null) {
                protocol.stop2();
            }

            if (handler != null) {
                handler = null;
            }

            // Powers the module off after the link closes. The protocol object stays for reuse by
            // start().
            HWControl.enableRfidPower(false);
            return true;
        }

        return false;
    }

    @Override
    public int getLbtFallbackTime() {
        LogUtil.log(3, DEBUG, TAG, "getLbtFallbackTime()");

        // The guard order shared by most methods here: blocked (-4) is checked before the
        // connection (-7), then another running command (-4). So an upgrading protocol reports -4
        // even if its link is down.
        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The value is passed straight through from the protocol. A negative result from the
        // protocol cannot be told apart from the guard codes above.
        return protocol.getLbtFallbackTime();
    }

    @Override
    public int setTxOnOverheadTime(int time) {
        LogUtil.log(3, DEBUG, TAG, "setTxOnOverheadTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The time is not range-checked here; the protocol receives the caller's value unchanged.
        return protocol.setTxOnOverheadTime(time);
    }

    @Override
    public int getMaxSingulation() {
        LogUtil.log(3, DEBUG, TAG, "getSingulation");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // getSingulation, getMinSingulation and getMaxSingulation read register settings 22, 23
        // and 24. setSingulation writes its value, lower bound and upper bound together through
        // setting 22.
        return protocol.getRegSetting(24);
    }

    @Override
    public int setTxOnTime(int time) {
        LogUtil.log(3, DEBUG, TAG, "setTxOnTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setTxOnTime(time);
    }

    @Override
    public int getMinSingulation() {
        LogUtil.log(3, DEBUG, TAG, "getSingulation");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getRegSetting(23);
    }

    @Override
    public ProtocolScheduler getProtocolSchedulerConfiguration() {
        LogUtil.log(3, DEBUG, TAG, "getProtocolSchedulerConfiguration()");

        if (isBlocked()) {
            // Each guard failure gives the same null, so callers cannot tell blocked, disconnected
            // and busy apart here.
            return null;
        } else if (!this.isConnected2()) {
            return null;
        }

        if (isOtherCommandRunning()) {
            return null;
        }

        return protocol.getProtocolSchedulerInfo();
    }

    @Override
    public String getRfidVersion() {
        LogUtil.log(3, DEBUG, TAG, "getRFIDVersion()");

        if (isBlocked()) {
            return RfidResult.ERROR_STR;
        } else if (!this.isConnected2()) {
            return RfidResult.ERROR_STR;
        }

        if (isOtherCommandRunning()) {
            return RfidResult.ERROR_STR;
        }

        // The register value is formatted as a signed decimal string. tryConnect compares this
        // string, and the guard failures above return RfidResult.ERROR_STR instead.
        return Integer.toString(protocol.getRegSetting(21));
    }

    @Override
    public int getRadioPower() {
        LogUtil.log(3, DEBUG, TAG, "getRadioPower");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Returns the stored register value as is, with no division. setRadioPower, by contrast,
        // scales its argument by 10 before writing.
        return protocol.getRegSetting(15);
    }

    @Override
    public int getRegion() {
        LogUtil.log(3, DEBUG, TAG, "getRegion");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // OEM setting 41 is the value that start() branches on and that setRegion compares against
        // before writing.
        return protocol.getOemSetting(41);
    }

    @Override
    public int getRegulatoryRegion() {
        LogUtil.log(3, DEBUG, TAG, "getRegulatoryRegion");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Uses the same OEM setting as getRegion, passed through the protocol's toLbtMode
        // conversion.
        return protocol.toLbtMode(protocol.getOemSetting(41));
    }

    @Override
    public int getRfMode() {
        LogUtil.log(3, DEBUG, TAG, "getRfMode");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // OEM setting 40 is also what setRfMode compares against, so writing an unchanged mode is
        // skipped.
        return protocol.getOemSetting(40);
    }

    @Override
    public SelectionCriterias getSelectionMask() {
        LogUtil.log(3, DEBUG, TAG, "getSelectionMask");

        if (isBlocked()) {
            return null;
        } else if (!this.isConnected2()) {
            return null;
        }

        if (isOtherCommandRunning()) {
            return null;
        }

        // Read through setting 25, while setSelectionMask writes through setting 26.
        return protocol.getRegSelSetting(25);
    }

    @Override
    public int getSelectionMaskState() {
        LogUtil.log(3, DEBUG, TAG, "getSelectionMaskState()");

        // Checks only the connection: it queries the module even while upgrading or while another
        // command runs.
        if (!this.isConnected2()) {
            return -7;
        }
        String response = protocol.getSetting(53);
        // An empty reply maps to -1; any other reply is parsed by NumberUtil.toInt.
        if ("".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getSession() {
        LogUtil.log(3, DEBUG, TAG, "getSession");

        // Checks blocked and connected but not a running command, so the session can be read
        // during an inventory.
        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(50);
        if ("".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getSingulation() {
        LogUtil.log(3, DEBUG, TAG, "getSingulation");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getRegSetting(22);
    }

    @Override
    public int getToggle() {
        LogUtil.log(3, DEBUG, TAG, "getToggle");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getRegSetting(29);
    }

    @Override
    public int getTxOffOverheadTime() {
        LogUtil.log(3, DEBUG, TAG, "getTxOffOverheadTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getTxOffOverheadTime();
    }

    @Override
    public int getTxOffTime() {
        LogUtil.log(3, DEBUG, TAG, "getTxOffTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getTxOffTime();
    }

    @Override
    public int getTxOnOverheadTime() {
        LogUtil.log(3, DEBUG, TAG, "getTxOnOverheadTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getTxOnOverheadTime();
    }

    @Override
    public int getTxOnTime() {
        LogUtil.log(3, DEBUG, TAG, "getTxOnTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getTxOnTime();
    }

    /**
     * True while the protocol's state holds the inventory bit (RS_INVENTORY, 0x01).
     */
    public boolean isInventoryRunning() {
        // Unlike isOperationRunning, this also requires a live link.
        return (this.isConnected2() && (protocol.getStatus() & 0x01) != 0);
    }

    @Override
    public boolean isOperationRunning() {
        // Does not require a link, and a null protocol reports false here while
        // isOtherCommandRunning treats it as busy.
        if (protocol != null) {
            return protocol.getStatus() != 0;
        }

        return false;
    }

    @Override
    public int loadRemoteInventoryData() {
        LogUtil.log(3, DEBUG, TAG, "loadRemoteInventoryData()");

        // Always returns -101 without contacting the module.
        return -101;
    }

    @Override
    public int reboot() {
        LogUtil.log(3, DEBUG, TAG, "reboot()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The result is the value of register setting 28, read through the same guarded path as
        // the other getters.
        return protocol.getRegSetting(28);
    }

    @Override
    public int removeSelectionMask() {
        LogUtil.log(3, DEBUG, TAG, "removeSelectionMask");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Writes setting 27 with "0" in three places and null as the second argument.
        return protocol.setRegSetting(27, "0", null, "0", "0");
    }

    @Override
    public int resetSettings() {
        LogUtil.log(3, DEBUG, TAG, "resetSettings");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The protocol's boolean is mapped to 0 on success and -1 on failure.
        if (protocol.restoreDefaultSettings()) {
            return 0;
        }
        return -1;
    }

    @Override
    public int startCarrierWave() {
        LogUtil.log(3, DEBUG, TAG, "startCarrierWave()");

        // Skips the blocked check; only the link and a running command can stop it.
        if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The protocol's return value is ignored, so 0 is returned whenever the guards pass.
        protocol.configureChannelPlan();

        return 0;
    }

    @Override
    public int stopCarrierWave() {
        LogUtil.log(3, DEBUG, TAG, "stopCarrierWave()");

        if (!this.isConnected2()) {
            return -7;
        }

        // Returns -1 only when the status is exactly 32768. Any other status, including a busy
        // one, goes on to disable transmit.
        if (protocol.getStatus() == 32768) {
            return -1;
        }

        // Ignores the result and returns 0 once the link is up.
        protocol.disableTransmit();

        return 0;
    }

    @Override
    public int readRegister(int type, int address) {
        LogUtil.log(3, DEBUG, TAG,
                "readRegister() type=" + type + ", address=" + String.format("0x%08x", address));

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The type and address go to the protocol as given; no range is checked here.
        return protocol.readRegister(type, address);
    }

    @Override
    public int setSingulation(int singulation, int from, int to) {
        LogUtil.log(3, DEBUG, TAG, "setSingulation");

        // A to of 0 means "use the top bound", so the caller cannot ask for an upper bound of 0.
        if (to == 0) {
            to = 15;
        }

        // Together, the four checks accept only 0 <= from <= singulation <= to <= 15. Example: (4,
        // 2, 0) becomes to = 15 and passes. (1, 2, 8) fails here because 1 < 2. (16, 0, 0) fails
        // here because 16 > 15 after to becomes 15.
        if (singulation < from || singulation > to) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range: RFID.Singulation.MIN_SINGULATION ~ RFID.Singulation.MAX_SINGULATION");

            return -3;
        }

        if (singulation < 0 || singulation > 15) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range: RFID.Singulation.MIN_SINGULATION ~ RFID.Singulation.MAX_SINGULATION");

            return -3;
        }

        if (from < 0 || from > to || from > 15) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range: RFID.Singulation.MIN_SINGULATION ~ RFID.Singulation.MAX_SINGULATION");

            return -3;
        }

        if (to < 0 || to > 15) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range: RFID.Singulation.MIN_SINGULATION ~ RFID.Singulation.MAX_SINGULATION");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Sent as decimal strings in the order value, from, to, with "0" as the last argument.
        return protocol.setRegSetting(22,
                Integer.toString(singulation), Integer.toString(from), Integer.toString(to), "0");
    }

    @Override
    public int blockPermalock(int bank, int offset, int range, int mode, String mask,
                                   String password, boolean complete) {
        LogUtil.log(3, DEBUG, TAG, "blockPermalock()");
        // Arguments are checked before the guards, so bad input returns -3 even when no link
        // exists.
        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        } else if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Every tag access call here first configures an inventory from the caller's flag and its
        // own operation code; this call passes 9. If that returns false, no tag command is sent
        // and -1 comes back.
        boolean invRes = protocol.configureInventory2(complete, 9);
        if (!invRes) {
            return -1;
        }

        // The protocol takes the password before the mask, the reverse of this method's parameter
        // order.
        return protocol.blockPermaLock(bank, offset, range, mode, password, mask);
    }

    @Override
    public int blockErase(int bank, int offset, int range, String password,
                               boolean complete) {
        LogUtil.log(3, DEBUG, TAG, "blockErase()");
        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        } else if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Uses operation code 8 for the inventory setup, and the erase is issued only if that
        // setup succeeds.
        boolean invRes = protocol.configureInventory2(complete, 8);
        if (!invRes) {
            return -1;
        }

        return protocol.blockErase(bank, offset, range, password);
    }

    @Override
    public int fujitsuBurstErase(int bank, int wordPtr, int count, boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Fujitsu_burstErase() bank=" + bank + ", wordPtr=" + wordPtr +
                        ", count=" + count + ", enableSelection=" + enableSelection);

        // Unlike blockErase, the bank and other arguments are not validated here; the protocol
        // receives them unchanged.
        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 205 configures the inventory before the erase.
        boolean invRes = protocol.configureInventory2(enableSelection, 205);
        if (!invRes) {
            return -1;
        }

        return protocol.fujitsuBurstErase(bank, wordPtr, count);
    }

    @Override
    public int blockWrite(int bank, int offset, String data, String password,
                               boolean complete) {
        LogUtil.log(3, DEBUG, TAG, "blockWrite()");
        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        } else if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 7 configures the inventory; the data string goes to the protocol without
        // length or format checks here.
        boolean invRes = protocol.configureInventory2(complete, 7);
        if (!invRes) {
            return -1;
        }

        return protocol.blockWrite(bank, offset, data, password);
    }

    @Override
    public int fujitsuBurstWrite(int bank, int wordPtr, String data, boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Fujitsu_burstWrite() bank=" + bank + ", wordPtr=" + wordPtr +
                        ", data=" + data + ", enableSelection=" + enableSelection);

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 204 configures the inventory before the write.
        boolean invRes = protocol.configureInventory2(enableSelection, 204);
        if (!invRes) {
            return -1;
        }

        return protocol.fujitsuBurstWrite(bank, wordPtr, data);
    }

    @Override
    public int fujitsuChangeAreaOrBlockGroupPassword(int blockGroupPtr, String newPassword,
                                                   String password, boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=" + blockGroupPtr +
                        ", newPassword=" + newPassword + ", password=" + password +
                        ", enableSelection=" + enableSelection
        );

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 203, and neither the old nor the new password is checked with RfidUtil
        // here.
        boolean invRes = protocol.configureInventory2(enableSelection, 203);
        if (!invRes) {
            return -1;
        }

        return protocol.fujitsuChangeAreaGroupPassword(blockGroupPtr, newPassword, password);
    }

    @Override
    public int fujitsuChangeBlockLock(int blockGroupPtr, String mask, String action, String password,
                                    boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Fujitsu_changeBlockLock() blockGroupPtr=" + blockGroupPtr + ", mask=" + mask +
                        ", action=" + action + ", password=" + password +
                        ", enableSelection=" + enableSelection);

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 201. Unlike lock(), the mask and action lengths are not checked here.
        boolean invRes = protocol.configureInventory2(enableSelection, 201);
        if (!invRes) {
            return -1;
        }

        return protocol.fujitsuChangeBlockLock(blockGroupPtr, mask, action, password);
    }

    @Override
    public int fujitsuChangeWordLock(int wordPtr, String payload, String password,
                                   boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Fujitsu_changeWordLock() wordPtr=" + wordPtr + ", payload=" + payload +
                        ", password=" + password + ", enableSelection=" + enableSelection);

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 200 configures the inventory before the word lock change.
        boolean invRes = protocol.configureInventory2(enableSelection, 200);
        if (!invRes) {
            return -1;
        }

        return protocol.fujitsuChangeWordLock(wordPtr, payload, password);
    }

    @Override
    public int writeAccessPassword(String payload, String password, boolean complete) {
        LogUtil.log(3, DEBUG, TAG, "writeAccessPassword()");

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The same code 10 goes to both the inventory setup and the write call below.
        boolean invRes = protocol.configureInventory2(complete, 10);
        if (!invRes) {
            return -1;
        }

        // Bank 0, word offset 2, which is where EPC Gen2 places the access password in the
        // reserved bank. The general write() uses code 4 instead.
        return protocol.write(0, 2, payload, password, 10);
    }

    @Override
    public int writeKillPassword(String payload, String password, boolean complete) {
        LogUtil.log(3, DEBUG, TAG, "writeKillPassword()");

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        boolean invRes = protocol.configureInventory2(complete, 11);
        if (!invRes) {
            return -1;
        }

        // Bank 0, word offset 0, where EPC Gen2 places the kill password in the reserved bank,
        // with code 11 both here and in the inventory setup.
        return protocol.write(0, 0, payload, password, 11);
    }

    @Override
    public int fujitsuReadBlockLock(int blockGroupPtr, boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Fujitsu_readBlockLock() blockGroupPtr=" + blockGroupPtr +
                        ", enableSelection=" + enableSelection);

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 202; the result comes straight from the protocol's readBlockLock.
        boolean invRes = protocol.configureInventory2(enableSelection, 202);
        if (!invRes) {
            return -1;
        }

        return protocol.fujitsuReadBlockLock(blockGroupPtr);
    }

    @Override
    public int fujitsuAreaReadLock(int areaGroupPtr, String mask, String action, String password,
                                    boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Fujitsu_areaReadLock() areaGroupPtr=" + areaGroupPtr + ", mask=" + mask +
                        ", action=" + action + ", password=" + password +
                        ", enableSelection=" + enableSelection);

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 206 configures the inventory before the area read lock.
        boolean invRes = protocol.configureInventory2(enableSelection, 206);
        if (!invRes) {
            return -1;
        }

        return protocol.fujitsuAreaReadLock(areaGroupPtr, mask, action, password);
    }

    @Override
    public int fujitsuAreaWriteLock(int areaGroupPtr, String mask, String action,
                                         String password, boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Fujitsu_areaWriteLock() areaGroupPtr=" + areaGroupPtr + ", mask=" + mask +
                        ", action=" + action + ", password=" + password +
                        ", enableSelection=" + enableSelection);

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 207, the write-lock counterpart of fujitsuAreaReadLock.
        boolean invRes = protocol.configureInventory2(enableSelection, 207);
        if (!invRes) {
            return -1;
        }

        return protocol.fujitsuAreaWriteLock(areaGroupPtr, mask, action, password);
    }

    @Override
    public int fujitsuAreaWriteLockWithoutPassword(int areaGroupPtr, String action,
                                                        boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + areaGroupPtr +
                        ", action=" + action +
                        ", enableSelection=" + enableSelection);

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 208. No password is sent with this variant.
        boolean invRes = protocol.configureInventory2(enableSelection, 208);
        if (!invRes) {
            return -1;
        }

        return protocol.fujitsuAreaWriteLockWithoutPassword(areaGroupPtr, action);
    }

    @Override
    public int longjingLedTagSelect(int period, boolean enableSelection) {
        LogUtil.log(3, DEBUG, TAG,
                "Longjing_ledTagSelect() period=" + period +
                        ", enableSelection=" + enableSelection);

        // Only periods from 1 to 50 inclusive are accepted, and this is checked before any guard.
        if (period < 1 || period > 50) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range: RFID.LedTriggerPeriod.MIN_PERIOD(1) or RFID.LedTriggerPeriod.MAX_PERIOD(50)");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 300 configures the inventory before the LED select command.
        boolean invRes = protocol.configureInventory2(enableSelection, 300);
        if (!invRes) {
            return -1;
        }

        return protocol.ledTagSelect(period);
    }

    @Override
    public int lock(String mask, String action, String password, boolean complete) {
        LogUtil.log(3, DEBUG, TAG, "lock()");

        // Both mask and action must be exactly 4 characters; null fails the same way. The content
        // is not checked here.
        if (mask == null || mask.length() != 4) {
            LogUtil.log(0, DEBUG, TAG,
                    "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");

            return -3;
        }

        if (action == null || action.length() != 4) {
            LogUtil.log(0, DEBUG, TAG,
                    "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");

            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 6 configures the inventory before the lock.
        boolean invRes = protocol.configureInventory2(complete, 6);
        if (!invRes) {
            return -1;
        }

        return protocol.lock(mask, action, password);
    }

    @Override
    public int kill(String password, String accessPassword, boolean complete) {
        LogUtil.log(3, DEBUG, TAG, "kill()");
        // Both the kill password and the access password must pass isValidPassword before anything
        // else runs.
        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        } else if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 5. On failure a hint is logged before -1 is returned.
        boolean invRes = protocol.configureInventory2(complete, 5);
        if (!invRes) {
            LogUtil.log(0, DEBUG, TAG, "Please, Set selection");
            return -1;
        }

        return protocol.kill(password, accessPassword);
    }

    @Override
    public int rfmicronEnableContinuousCarrier(boolean enabled) {
        LogUtil.log(3, DEBUG, TAG,
                "Rfmicron_enableContinuousCarrier() enabled=" + enabled);

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Goes straight to the protocol without an inventory setup, unlike the tag access calls.
        return protocol.enableContinuousCarrier(enabled);
    }

    @Override
    public int startInventory(boolean continuousInventory, boolean enableSelection,
                              boolean ignoreFullBuffer) {
        LogUtil.log(3, DEBUG, TAG, "startInventory()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Code 1 configures the inventory; the continuous and full-buffer flags are used only by
        // the start call that follows.
        boolean invRes = protocol.configureInventory2(enableSelection, 1);
        if (!invRes) {
            return -1;
        }

        return protocol.startInventory(continuousInventory, ignoreFullBuffer);
    }

    @Override
    public int setChannelInfo(ChannelInfo channelInfo[]) {
        LogUtil.log(3, DEBUG, TAG, "setChannelInfo()");

        // A null table returns -1 rather than the -3 that other argument checks use.
        if (channelInfo == null) {
            return -1;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.writeChannelTable(channelInfo);
    }

    @Override
    public ChannelInfo[] getChannelInfo() {
        LogUtil.log(3, DEBUG, TAG, "getChanneInfo()");

        if (isBlocked()) {
            return null;
        } else if (!this.isConnected2()) {
            return null;
        }

        if (isOtherCommandRunning()) {
            return null;
        }

        // Any guard failure returns null, the same as a protocol that has no table.
        return protocol.getChannelInfo();
    }

    @Override
    public void setHandler(Handler handler) {
        // Only stores the handler; it reaches the protocol at the next start().
        this.handler = handler;
    }

    @Override
    public void close() {
        // Clears only the stored handler. The protocol, its handler and the module power are left
        // as they are.
        handler = null;
    }

    @Override
    public int stopOperation() {
        LogUtil.log(3, DEBUG, TAG, "stopOperation");

        // No blocked or busy check, since those checks would refuse to stop the very operation
        // that is running. Without a link this returns -1, not -7.
        int result = -1;
        if (this.isConnected2()) {
            result = protocol.stopOperation();
        }

        return result;
    }

    @Override
    public int setAccessRetryInterval(int interval) {
        LogUtil.log(3, DEBUG, TAG, "setAccessRetryInterval");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        // Skips the busy check; the interval is sent as a decimal string without a range check.
        return protocol.setSetting(52, Integer.toString(interval));
    }

    @Override
    public int getAccessRetryInterval() {
        LogUtil.log(3, DEBUG, TAG, "getAccessRetryInterval");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(52);
        if ("".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int writeRegister(int type, int address, int value) {
        LogUtil.log(3, DEBUG, TAG,
                "writeRegister() type=" + type +
                        ", address=" + String.format("0x%08x", address) +
                        ", value=" + String.format("0x%08x", value));

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Values are logged in hex, but they go to the protocol as plain ints.
        return protocol.writeRegisterByMode(type, address, value);
    }

    @Override
    public int read(int bank, int offset, int range, String password, boolean complete) {
        LogUtil.log(3, DEBUG, TAG, "read()");
        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        } else if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Operation code 3 configures the inventory before the read.
        boolean invRes = protocol.configureInventory2(complete, 3);
        if (!invRes) {
            return -1;
        }

        return protocol.read(bank, offset, range, password);
    }

    @Override
    public int write(int bank, int offset, String data, String password, boolean complete) {
        LogUtil.log(3, DEBUG, TAG, "write()");
        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        } else if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        boolean invRes = protocol.configureInventory2(complete, 4);
        if (!invRes) {
            return -1;
        }

        // Code 4 goes to both the inventory setup and the write. writeAccessPassword and
        // writeKillPassword reuse this write path with their own codes.
        return protocol.write(bank, offset, data, password, 4);
    }

    @Override
    public int setAccessTimeout(int bank) {
        LogUtil.log(3, DEBUG, TAG, "setAccessRetryInterval");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        // Despite its name, the parameter is the timeout value written to setting 51, which
        // getAccessTimeout reads back.
        return protocol.setSetting(51,
                Integer.toString(bank));
    }

    @Override
    public int getAccessTimeout() {
        LogUtil.log(3, DEBUG, TAG, "getAccessTimeoutl");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(51);
        if ("".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int updateRfidFirmware(String path) {
        LogUtil.log(3, DEBUG, TAG, "updateRFIDFirmware()");

        // Only null is rejected here; the path is not opened or checked before it reaches the
        // protocol.
        if (path == null) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // While the protocol reports it is upgrading, isBlocked makes most other calls return -4.
        return protocol.updateFirmware(path);
    }

    @Override
    public int setSelectionMask(SelectionCriterias selectionCriteria) {
        LogUtil.log(3, DEBUG, TAG, "setSelectionMask");

        // Between 1 and 8 criteria are accepted. A null object fails before size() is ever called.
        if (selectionCriteria == null || selectionCriteria.getCriteria().size() < 1 || selectionCriteria.getCriteria().size() > 8) {
            LogUtil.log(0, DEBUG, TAG,
                    "selectionCriteria is null or selectionCriteria's size < SelectionCriterias.CRITERIA_MIN_COUNT or" +
                            "size > SelectionCriterias.CRITERIA_MAX_COUNT");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setRegSelSetting(26, selectionCriteria);
    }

    @Override
    public int setSelectionMaskState(int state) {
        LogUtil.log(3, DEBUG, TAG, "setSelectionMaskState()");

        // Only 0 and 1 are valid.
        if (state > 1 || state < 0) {
            LogUtil.log(0, DEBUG, TAG, "selection range = ON or OFF");

            return -3;
        }

        // Skips the blocked check but still refuses while another command runs.
        if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setSetting(53, Integer.toString(state));
    }

    @Override
    public int setEpcMatch(EpcMatch epcMatch) {
        LogUtil.log(3, DEBUG, TAG, "setEpcMatch()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // A null match clears the EPC match on the module rather than being rejected.
        if (epcMatch != null) {
            return protocol.setEpcMatch(epcMatch);
        } else {
            return protocol.clearEpcMatch();
        }
    }

    @Override
    public int setAccessPassword(String accessPassword) {
        LogUtil.log(3, DEBUG, TAG, "setAccessPassword()");

        if (!this.isConnected2()) {
            return -7;
        }

        // Unlike the tag calls, the password is not validated, and neither blocked nor busy is
        // checked.
        return protocol.setSetting(45, accessPassword);
    }

    @Override
    public String getAccessPassword() {
        LogUtil.log(3, DEBUG, TAG, "getAccessPassword()");

        if (!this.isConnected2()) {
            return RfidResult.ERROR_STR;
        }

        String response = protocol.getSetting(45);
        // An empty reply maps to RfidResult.ERROR_STR, so the caller cannot tell an empty stored
        // value from a failure.
        if ("".equals(response)) {
            return RfidResult.ERROR_STR;
        }

        return response;
    }

    @Override
    public int setKillPassword(String killPassword) {
        LogUtil.log(3, DEBUG, TAG, "setKillPassword()");

        if (!this.isConnected2()) {
            return -7;
        }

        // Stored through setting 46, which getKillPassword reads back, with no validation or busy
        // check.
        return protocol.setSetting(46, killPassword);
    }

    /**
     * Has no guards and uses the protocol directly, so start() must have created one. It always
     * returns 0.
     */
    @Override
    public int enableCertificationMode(boolean enable) {
        LogUtil.log(3, DEBUG, TAG, "enableCertificationMode() enabled=" + enable);

        protocol.setSettingsEnabled(enable);

        return 0;
    }

    @Override
    public int setAdjustCarrierTime(int mACDly) {
        LogUtil.log(3, DEBUG, TAG, "setAdjustCarrierTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The value goes to the protocol as given, with no range check here.
        return protocol.setAdjustCarrierTime(mACDly);
    }

    @Override
    public int getAdjustCarrierTime() {
        LogUtil.log(3, DEBUG, TAG, "getAdjustCarrierTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getAdjustCarrierTime();
    }

    @Override
    public int setBaudrate(int baudrate) {
        LogUtil.log(3, DEBUG, TAG, "setBaudrate()");

        // The rate must be in the supported list before any guard runs, so a null list rejects
        // every rate with -3.
        boolean supported = false;
        int[] baudrateList = ConfigUtil.getRfidSerialPortSupportedBaudrateList();
        if (baudrateList != null) {
            for (int supportedBaudrate : baudrateList) {
                if (supportedBaudrate == baudrate) {
                    supported = true;
                    break;
                }
            }
        }

        if (!supported) {
            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Only writes the rate to OEM setting 42; the link is not reopened here. On a later
        // start(), tryConnect's loop over the supported list is what reaches the module at a
        // non-default rate.
        return protocol.setOemSetting(42, Integer.toString(baudrate));
    }

    @Override
    public int getBaudrate() {
        LogUtil.log(3, DEBUG, TAG, "getBaudrate()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getOemSetting(42);
    }

    @Override
    public int setDrmModeState(int drmMode) {
        LogUtil.log(3, DEBUG, TAG, "setDrmModeState() state=" + drmMode);

        // Only 0 and 1 are accepted before the value is written to OEM setting 44.
        if (drmMode < 0 || drmMode > 1) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setOemSetting(44, Integer.toString(drmMode));
    }

    @Override
    public int getDrmModeState() {
        LogUtil.log(3, DEBUG, TAG, "getDrmModeState()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getOemSetting(44);
    }

    @Override
    public int setDwellTime(int dwellTime) {
        LogUtil.log(3, DEBUG, TAG, "getDwellTime()");

        // Accepts 100 to 400 inclusive. The value goes in the first slot, with nulls in the middle
        // two.
        if (dwellTime > 400 || dwellTime < 100) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range = RFID.Dwell.MIN_DWELL ~ RFID.Dwell.MAX_DWELL");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setRegSetting(20,
                Integer.toString(dwellTime), null, null, "0");
    }

    @Override
    public int getDwellTime() {
        LogUtil.log(3, DEBUG, TAG, "getDwellTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.getRegSetting(20);
    }

    @Override
    public int setHoppingChannel(int channel) {
        LogUtil.log(3, DEBUG, TAG, "setHoppingChannel()");

        // Channels 0 to 49 are accepted. The blocked check is skipped, but a running command still
        // returns -4.
        if (channel > 49 || channel < 0) {
            LogUtil.log(0, DEBUG, TAG, "HoppingChannel range = 0 ~ 49");

            return -3;
        }

        if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setRegSetting(31,
                Integer.toString(channel), null, null, "0");
    }

    @Override
    public int setHoppingState(int state) {
        LogUtil.log(3, DEBUG, TAG, "setHoppingState()");

        // Only 0 and 1 are valid; the value is written through register setting 30.
        if (state > 1 || state < 0) {
            LogUtil.log(0, DEBUG, TAG, "toggle range = ON or OFF");

            return -3;
        }

        if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setRegSetting(30,
                Integer.toString(state), null, null, "0");
    }

    @Override
    public int setInventoryChannelReportState(int state) {
        LogUtil.log(3, DEBUG, TAG, "setInventoryChannelReportState() state=" + state);

        // 0 or 1 only. This and the other inventory report setters below skip the busy check.
        if (state < 0 || state > 1) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        return protocol.setSetting(56, Integer.toString(state));
    }

    @Override
    public int setInventoryCount(int tagCount) {
        LogUtil.log(3, DEBUG, TAG, "setInventoryCount()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The count is passed through unchecked; negative or zero values go to the protocol as
        // given.
        return protocol.setInventoryCount(tagCount);
    }

    @Override
    public int setInventoryEpcFilterState(int epcFilterState) {
        LogUtil.log(3, DEBUG, TAG, "setInventoryEpcFilterState() state=" + epcFilterState);

        if (epcFilterState < 0 || epcFilterState > 1) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        return protocol.setSetting(57, Integer.toString(epcFilterState));
    }

    @Override
    public int setInventoryFastIdReportState(int fastIdReportState) {
        LogUtil.log(3, DEBUG, TAG,
                "setInventoryFastIdReportState() state=" + fastIdReportState);

        if (fastIdReportState < 0 || fastIdReportState > 1) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        return protocol.setSetting(55, Integer.toString(fastIdReportState));
    }

    @Override
    public int setInventoryPhaseReportState(int inventoryPhaseReportState) {
        LogUtil.log(3, DEBUG, TAG,
                "setInventoryPhaseReportState() state=" + inventoryPhaseReportState);

        if (inventoryPhaseReportState < 0 || inventoryPhaseReportState > 1) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        return protocol.setSetting(54, Integer.toString(inventoryPhaseReportState));
    }

    @Override
    public int setInventoryRssiReportState(int rssiReportState) {
        LogUtil.log(3, DEBUG, TAG,
                "setInventoryRssiReportState() state=" + rssiReportState);

        if (rssiReportState < 0 || rssiReportState > 1) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        return protocol.setSetting(47, Integer.toString(rssiReportState));
    }

    @Override
    public int setInventorySelectionTarget(int inventorySelectionTarget) {
        LogUtil.log(3, DEBUG, TAG, "setInventorySelectionTarget()");

        // Accepts 0, 1 or 2, one more value than the session target setter below.
        if (inventorySelectionTarget < 0 ||
                inventorySelectionTarget > 2) {
            LogUtil.log(0, DEBUG, TAG, "Invalid inventory selection target value.");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        return protocol.setSetting(48,
                Integer.toString(inventorySelectionTarget));
    }

    @Override
    public int setInventorySessionTarget(int inventorySessionTarget) {
        LogUtil.log(3, DEBUG, TAG, "setInventorySessionTarget()");

        // Only 0 and 1 are valid here.
        if (inventorySessionTarget < 0 ||
                inventorySessionTarget > 1) {
            LogUtil.log(0, DEBUG, TAG, "Invalid inventory session target value.");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        return protocol.setSetting(49,
                Integer.toString(inventorySessionTarget));
    }

    @Override
    public int setLbtFallbackTime(int time) {
        LogUtil.log(3, DEBUG, TAG, "setLbtFallbackTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The time is not range-checked here; the protocol receives the caller's value.
        return protocol.setLbtFallbackTime(time);
    }

    @Override
    public int setLbtConfiguration(LbtConfiguration lbtConfiguration) {
        LogUtil.log(3, DEBUG, TAG, "setLbtConfiguration()");

        // A null configuration returns -1, like setChannelInfo, rather than -3.
        if (lbtConfiguration == null) {
            return -1;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setLbtConfiguration(lbtConfiguration);
    }

    @Override
    public int setRadioPower(int power) {
        LogUtil.log(3, DEBUG, TAG, "setRadioPower");

        // The upper bound is whatever start() last set: 24 in region 9, otherwise 30. For
        // example, power 24 is sent as "240".
        if (power > RFID.Power.MAX_POWER || power < 5) {
            LogUtil.log(0, DEBUG, TAG, "Invalid power value!");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The module takes the power in tenths of a unit.
        return protocol.setRegSetting(15,
                Integer.toString(power * 10), null, null, "0");
    }

    @Override
    public int setRegion(int region) {
        LogUtil.log(3, DEBUG, TAG, "setRegion");

        // Regions 0 to 30 are accepted. MAX_POWER is updated only in start(), so after switching
        // to or from region 9 here, setRadioPower keeps using the old ceiling until the next
        // start().
        if (region > 30 || region < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Region.KOREA ~ RFID.Region.ALGERIA");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // When the region already matches, nothing is written: messages 12 and 13 are sent and 0
        // is returned.
        if (protocol.getOemSetting(41) == region) {
            protocol.sendMessage(12, 0, null);
            protocol.sendMessage(13, 0, null);
            return 0;
        }

        return protocol.setOemSetting(41, Integer.toString(region));
    }

    @Override
    public int setRfMode(int mode) {
        LogUtil.log(3, DEBUG, TAG, "setRfMode");

        if (mode > 3 || mode < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Mode.DSB_ASK_1 ~ RFID.Mode.DSB_ASK_2");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // An unchanged mode returns 0 without writing OEM setting 40.
        if (protocol.getOemSetting(40) == mode) {
            return 0;
        }

        return protocol.setOemSetting(40, Integer.toString(mode));
    }

    @Override
    public int setSession(int session) {
        LogUtil.log(3, DEBUG, TAG, "setSession");

        // Sessions 0 to 3 are accepted; the setter skips the busy check, like getSession.
        if (session > 3 || session < 0) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Session.SESSION_S0 ~ RFID.Session.SESSION_S3");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        // Written through setting 50, which getSession reads back.
        return protocol.setSetting(50, Integer.toString(session));
    }

    @Override
    public int setTxOffOverheadTime(int time) {
        LogUtil.log(3, DEBUG, TAG, "setTxOffOverheadTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // The time is sent without a range check.
        return protocol.setTxOffOverheadTime(time);
    }

    @Override
    public int setTxOffTime(int time) {
        LogUtil.log(3, DEBUG, TAG, "setTxOffTime()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setTxOffTime(time);
    }

    @Override
    public EpcMatch getEpcMatch() {
        LogUtil.log(3, DEBUG, TAG, "getEpcMatch()");

        if (isBlocked()) {
            return null;
        } else if (!this.isConnected2()) {
            return null;
        }

        if (isOtherCommandRunning()) {
            return null;
        }

        // Any guard failure returns null, the same value a protocol with no match might return.
        return protocol.getEpcMatch();
    }

    @Override
    public int getHoppingChannel() {
        LogUtil.log(3, DEBUG, TAG, "getHoppingChannel()");

        if (!this.isConnected2()) {
            return -7;
        }

        // Reads setting 31 through getSetting, while setHoppingChannel writes it through
        // setRegSetting. Only the connection is checked first.
        String response = protocol.getSetting(31);
        if ("".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getHoppingState() {
        LogUtil.log(3, DEBUG, TAG, "getHoppingState()");

        if (!this.isConnected2()) {
            return -7;
        }

        // Setting 30 is read back the same way; an empty reply gives -1.
        String response = protocol.getSetting(30);
        if ("".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getInventoryChannelReportState() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryChannelReportState()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(56);
        // Unlike some getters above, this also treats a null reply as -1 before parsing.
        if (response == null || "".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getInventoryCount() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryCount()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        // Only this inventory getter also checks for a running command; the report-state getters
        // below do not.
        return protocol.getInventoryCount();
    }

    @Override
    public int getInventoryEpcFilterState() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryEpcFilterState()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(57);
        if (response == null || "".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getInventoryFastIdReportState() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryFastIdReportState()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(55);
        if (response == null || "".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getInventoryPhaseReportState() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryPhaseReportState()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(54);
        if (response == null || "".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getInventoryRssiReportState() {
        LogUtil.log(3, DEBUG, TAG, "getInventoryRssiReportState()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(47);
        if (response == null || "".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getInventorySelectionTarget() {
        LogUtil.log(3, DEBUG, TAG, "getInventorySelectionTarget()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(48);
        // Only the empty string maps to -1 here; null is not tested before parsing.
        if ("".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int getInventorySessionTarget() {
        LogUtil.log(3, DEBUG, TAG, "getInventorySessionTarget()");

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        String response = protocol.getSetting(49);
        if ("".equals(response)) {
            return -1;
        }

        return NumberUtil.toInt(response);
    }

    @Override
    public int setToggle(int extraFlags) {
        LogUtil.log(3, DEBUG, TAG, "setToggle");

        // Only 0 and 1 are accepted; the value goes to register setting 29, which getToggle reads.
        if (extraFlags < 0 || extraFlags > 1) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");

            return -3;
        }

        if (isBlocked()) {
            return -4;
        } else if (!this.isConnected2()) {
            return -7;
        }

        if (isOtherCommandRunning()) {
            return -4;
        }

        return protocol.setRegSetting(29,
                Integer.toString(extraFlags), null, null, "0");
    }

    @Override
    public LbtConfiguration getLbtConfiguration() {
        LogUtil.log(3, DEBUG, TAG, "getLbtConfiguration()");

        if (isBlocked()) {
            return null;
        } else if (!this.isConnected2()) {
            return null;
        }

        if (isOtherCommandRunning()) {
            return null;
        }

        // Any guard failure gives null.
        return protocol.getLbtInfo();
    }

    @Override
    public String getKillPassword() {
        LogUtil.log(3, DEBUG, TAG, "getKillPassword()");

        if (!this.isConnected2()) {
            return RfidResult.ERROR_STR;
        }

        String response = protocol.getSetting(46);
        // An empty reply maps to RfidResult.ERROR_STR, as in getAccessPassword.
        if ("".equals(response)) {
            return RfidResult.ERROR_STR;
        }

        return response;
    }
}
