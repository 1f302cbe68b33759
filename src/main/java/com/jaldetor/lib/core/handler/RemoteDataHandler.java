/*
 * Routes decoded remote events to per-module Android Handlers. A packet's payload is decoded into
 * RemoteData, and only data with flag bit 1 becomes a RemoteEvent. That event is posted to the
 * handler registered for its module id, so the handler map filled by the constructor and
 * setHandler decides who receives it.
 */
package com.jaldetor.lib.core.handler;

import android.os.Handler;
import android.os.Message;

import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteData;
import com.jaldetor.lib.remote.type.RemoteEvent;
import com.jaldetor.lib.util.LogUtil;

import java.util.HashMap;

//
// Remote Data Handler
//

public class RemoteDataHandler {
    private static final String TAG = "RemoteDataHandler";
    private static final boolean DEBUG = false;

    private HashMap<Integer, Handler> handlers;

    public RemoteDataHandler(int id, Handler handler) {
        this.handlers = new HashMap<Integer, Handler>();

        // The constructor registers one module. setHandler adds or replaces others, and passing it
        // a null handler removes the entry.
        this.handlers.put(id, handler);
    }

    /** Sets event handler for specified module **/
    public void setHandler(int id, Handler handler) {
        if (handler != null) {
            this.handlers.put(id, handler);
        } else {
            this.handlers.remove(id);
        }
    }

    /** Handles remote data packet **/
    public boolean handleRemoteData(Packet packet) {
        if (packet == null) {
            LogUtil.log(0, DEBUG, TAG, "handleRemoteData() null packet!");
            return false;
        }

        LogUtil.log(3, DEBUG, TAG, "handleRemoteData() packet=" + packet.toString());

        RemoteData remoteData = RemoteData.fromBytes(packet.getData());
        if (remoteData != null) {
            // Handle Event Data.
            if (remoteData.getFlagBit() == 1) {
                RemoteEvent remoteEvent = new RemoteEvent(remoteData);
                handleRemoteEvent(remoteEvent);
            }
        } else {
            LogUtil.log(0, DEBUG, TAG, "Null remote data!");
            return false;
        }

        return false;
    }

    private boolean handleRemoteEvent(RemoteEvent event) {
        LogUtil.log(3, DEBUG, TAG, "handleRemoteEvent() event=" + event.toString());

        int moduleId = event.getModuleId();
        int eventType = event.getEventType();
        int eventId = event.getId();
        String key = event.getText();

        if ((moduleId != 0) && (moduleId != 1)) {
            LogUtil.log(0, DEBUG, TAG, "Invalid or unsupported module id!");
            return false;
        }

        Handler handler = this.handlers.get(moduleId);
        // A missing handler or event type 0 counts as handled, with nothing posted.
        if ((handler == null) || (eventType == 0)) {
            return true;
        }

        Message message;
        // Module 0 gets what 112, with the event id as arg1, 0 as arg2 and the event text as obj.
        // Module 1 gets what 122, with the event result as arg2.
        if (moduleId == 0) {
            message = handler.obtainMessage(112, eventId, 0, key);
        } else {
            message = handler.obtainMessage(122, eventId, event.getResult(), key);
        }
        message.sendToTarget();

        return true;
    }
}
