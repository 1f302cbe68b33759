/*
 * Checks a module id against the inclusive range 0 to 2, e.g. 2 passes while 3 and -1 fail.
 */
package com.jaldetor.lib.remote.type;

/**
 * Module ids carried in bits 4-6 of a remote data header. The valid range is the one
 * RemoteData.getModuleId reports, 0 to 2; the handlers dispatch only 0 and 1.
 */
public class ModuleId {
    public static boolean isValid(int moduleId) {
        return moduleId >= 0 && moduleId <= 2;
    }
}
