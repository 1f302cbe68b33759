/*
 * Holds compile-time constants that describe this library build: a release build type with DEBUG
 * off, the package identifier, an empty flavor, and version code 11603 shown as 1.16.03R.
 */
package com.jaldetor.lib;

//
// Library build information
//

public final class LibraryBuildInfo {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jaldetor.lib";
    @Deprecated
    public static final String LIBRARY_PACKAGE_NAME = "com.jaldetor.lib";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 11603;
    public static final String VERSION_NAME = "1.16.03R";
}
