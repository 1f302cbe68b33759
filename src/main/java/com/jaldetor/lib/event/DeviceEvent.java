package com.jaldetor.lib.event;

/**
 * 디바이스 이벤트 정의
 *
 */
public enum DeviceEvent {
    /**
     * 알려지지 않은 이벤트
     */
    UNKNOWN,
    /**
     * 디바이스 연결 상태 이벤트
     */
    CONNECTED,
    /**
     * 디바이스 연결 해제 상태 이벤트
     */
    DISCONNECTED;

    /**
     * 전달된 디바이스 이벤트 값에 해당하는 {@link DeviceEvent} 를 반환한다.
     * @param deviceEvent ordinal 값
     * @return 이벤트 값에 해당하는 {@link DeviceEvent}
     */
    public static DeviceEvent from(int deviceEvent) {
        // Any value outside 0..2, negative included, falls through the loop and yields UNKNOWN, so
        // callers never receive null.
        DeviceEvent r = UNKNOWN;

        for (DeviceEvent e : DeviceEvent.values()) {
            // Matching relies on declaration order, so reordering or inserting constants changes
            // which integer maps to which event.
            if (e.ordinal() == deviceEvent) {
                r = e;
                break;
            }
        }

        return r;
    }
}
