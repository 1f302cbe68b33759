/*
 * Turns command response packets into sync callbacks, choosing how to read each reply by the code
 * of the command it answers. Callbacks are kept per module id, registered by the constructor and
 * setCallback and looked up by notifyCallback. Most replies go to module 1; only codes 2 and 3
 * take the module from the payload. Code 0 and 1 replies instead update a cached device detail,
 * and a code 1 reply fills in its barcode and RFID status only after a code 0 reply has stored
 * one.
 */
package com.jaldetor.lib.core.handler;

import com.jaldetor.lib.ble.client.RemoteController;
import com.jaldetor.lib.util2.ByteUtil;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteCommand;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.LogUtil;

import java.util.HashMap;

//
// Remote Response Handler
//

public class RemoteResponseHandler {
    private static final String TAG = "RemoteResponseHandler";
    private static final boolean DEBUG = false;

    private HashMap<Integer, RemoteController.Callback> callbacks;
    /**
     * Null until a code 0 reply is parsed, and replaced by each later code 0 reply.
     */
    private RemoteDevice.Detail detail;

    public RemoteResponseHandler(int id, RemoteController.Callback callback) {
        this.callbacks = new HashMap<Integer, RemoteController.Callback>();
        this.detail = null;

        this.callbacks.put(id, callback);
    }

    /**
     * A missing callback is only logged, so a reply for an unregistered module is dropped.
     */
    private void notifyCallback(int id, boolean ok, Object object) {
        RemoteController.Callback callback = this.callbacks.get(id);
        if (callback != null) {
            callback.onSyncEvent(ok, object);
        } else {
            LogUtil.log(0, DEBUG, TAG, "Null event sync callback!");
        }
    }

    /** Sets event sync callback for specified module **/
    public void setCallback(int id, RemoteController.Callback callback) {
        if (callback != null) {
            this.callbacks.put(id, callback);
        } else {
            this.callbacks.remove(id);
        }
    }

    /** Handles command response packet **/
    public void handleCmdResponse(Packet packet) {
        String errorMessage;
        boolean ok = false;

        LogUtil.log(3, DEBUG, TAG, "handleCmdResponse() packet=" + packet.toString());

        int prevCmdCode = packet.getPreviousCmd();
        // Command rejected with result code 30
        if ((RemoteCommand.isAnyValidType(prevCmdCode) == true) && (packet.getResult() == 30)
                && (RemoteCommand.isDataType(prevCmdCode) == true)) {
            // The failure object matches the success form of the same code: null where success
            // passes the payload bytes, 0 for codes 20 and 23, and -1 for other data-type
            // commands. Nothing further is parsed.
            switch (prevCmdCode) {
                case 48:
                case 52:
                case 69:
                case 77:
                case 79:
                case 81:
                case 96:
                case 100:
                    notifyCallback(1, false, null);
                    break;

                case 20:
                case 23:
                    notifyCallback(1, false, 0);
                    break;

                default:
                    notifyCallback(1, false, -1);
                    break;
            }

            return;
        }

        switch (prevCmdCode) {
            case 0:
                this.detail = RemoteDevice.parseFrom(packet.getData());
                return;

            case 1:
                // Requires result 0 and exactly two bytes, barcode status first and RFID status
                // second. Without a stored detail, the reply is ignored.
                if ((packet.getResult() == 0) && (packet.getData().length == 2)) {
                    if (this.detail != null) {
                        this.detail.mBarcodeStatus = packet.getData()[0];
                        this.detail.mRfidStatus = packet.getData()[1];
                    }
                }
                return;

            case 2:
            case 3:
                // The single payload byte names the module to notify, so these replies can reach
                // module 0 as well as module 1.
                if (packet.getData().length == 1) {
                    byte moduleId = packet.getData()[0];

                    switch (moduleId) {
                        case 0:
                        case 1:
                            if (packet.getResult() == 0) {
                                ok = true;
                            }
                            notifyCallback(moduleId, ok, null);
                            return;

                        default:
                            errorMessage = "Invalid or not supporeted module ID!";
                            break;
                    }
                } else {
                    errorMessage = "Data size mismatch!";
                }
                break;

            case 20:
            case 23:
            case 102: {
                int result = packet.getResult();
                if (packet.getData().length != 1) {
                    errorMessage = "Data size mismatch!";
                    break;
                }

                // The byte is sign-extended, so a payload of 0xC8 yields -56. On a failed result
                // the value is forced to 0, but the callback still fires.
                int value = (result == 0) ? packet.getData()[0] : 0;
                notifyCallback(1, (result == 0), value);
                return;
            }

            case 48:
            case 52:
            case 69:
            case 77:
            case 79:
            case 81:
            case 96:
            case 100:
                // Passes the payload array itself, with ok true only for result 0.
                notifyCallback(1, (packet.getResult() == 0), packet.getData());
                return;

            case 24:
            case 26:
            case 28:
            case 30:
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
            case 40:
            case 42:
            case 44:
            case 50:
            case 54:
            case 56:
            case 67:
            case 71:
            case 73:
            case 82:
            case 84:
            case 86:
            case 88:
            case 90:
            case 92:
            case 94:
            case 98:
            case 106:
            case 113:
            case 115:
            case 117:
            case 119:
            case 124: {
                // Exactly four bytes are required even on a failed result. They are read as a
                // little-endian int, so 01 00 00 00 gives 1, and a read failure leaves 0.
                if (packet.getData().length != 4) {
                    errorMessage = "Data size mismatch!";
                    break;
                }

                int data = 0;
                try {
                    data = ByteUtil.readIntLE(packet.getData(), 0);
                } catch (Exception e) {
                    // ignore
                }

                notifyCallback(1, (packet.getResult() == 0), data);
                return;
            }

            case 21:
            case 22:
            case 25:
            case 27:
            case 29:
            case 31:
            case 35:
            case 36:
            case 39:
            case 41:
            case 43:
            case 45:
            case 46:
            case 47:
            case 49:
            case 51:
            case 53:
            case 55:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 68:
            case 70:
            case 72:
            case 74:
            case 75:
            case 76:
            case 78:
            case 80:
            case 83:
            case 85:
            case 87:
            case 89:
            case 91:
            case 93:
            case 95:
            case 97:
            case 99:
            case 101:
            case 103:
            case 104:
            case 105:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 114:
            case 116:
            case 118:
            case 120:
            case 121:
            case 122:
            case 123:
            case 125: {
                int result = packet.getResult();
                byte[] data = packet.getData();
                int len = (data != null) ? data.length : 0;

                // A reply passes here if it succeeded or carries four bytes. Result 0 with no data
                // gives value 0 and ok true, while a failed result with four bytes still reports
                // their value with ok false. Any other combination is logged as a size mismatch.
                if ((result == 0) || (len == 4)) {
                    int value = 0;

                    if (len == 4) {
                        try {
                            value = ByteUtil.readIntLE(data, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            value = 0;
                        }
                    }

                    notifyCallback(1, (result == 0), value);
                    return;
                }

                errorMessage = "Data size mismatch!";
                break;
            }

            // Codes not listed above are ignored without logging.
            default:
                return;
        }

        // Reached only from the size and module-id checks that break out of the switch.
        LogUtil.log(0, DEBUG, TAG, errorMessage);
    }
}
