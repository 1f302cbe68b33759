package com.jaldetor.lib.event;

/**
 * Callback pair receiving raw reader events and connection state changes.
 */
public interface ReaderEventListener {
    /***
     * 리더 장치로 부터 발생된 이벤트를 전달한다.
     * @param event 이벤트 종류
     */
    void onReaderEvent(int event, int id, String message);

    /***
     * 지원하는 리더기로 부터 연결 상태 변화를 전달 받는다.
     */
    void onReaderDeviceStateChanged(DeviceEvent deviceEvent);
}
