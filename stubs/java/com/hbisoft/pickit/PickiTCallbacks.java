// Stand-in for PickiT's callback interface (com.hbisoft.pickit), which no registry here serves.
package com.hbisoft.pickit;

public interface PickiTCallbacks {
    void PickiTonStartListener();

    void PickiTonProgressUpdate(int progress);

    void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider,
                                  boolean wasSuccessful, String reason);
}
