/*
 * Integer codes that a Channel returns from getType to identify its kind.
 */
package com.jaldetor.lib.channel;

//
// Channel Type
//

public final class ChannelType {

    public static final int TYPE_FIRST = 0;
    public static final int TYPE_SECOND = 1;
}
