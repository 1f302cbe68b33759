package com.jaldetor.lib.event;

/**
 * Callback reporting whether the remote device is currently connected.
 */
public interface RemoteDeviceConnectionListener {
    /***
     * 장치 연결 상태 변화를 전달한다.
     * @param connected 연결 상태
     */
    void onConnectionStateChanged(boolean connected);
}
