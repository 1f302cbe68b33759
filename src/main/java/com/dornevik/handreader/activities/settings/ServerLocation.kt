/*
 * Maps server choices to stored integer codes and relay hosts. fromInt turns 2 or 1337 into Test
 * and any other value, including 1, into World. url returns the world host for World and the test
 * host otherwise.
 */
package com.dornevik.handreader.activities.settings

enum class ServerLocation(val value: Int) {
    World(0),
    Test(2);

    val CCNET_SERVER_WORLD = "relay-world.example"
    val CCNET_SERVER_TEST = "relay-test.example"


    fun toInt(): Int {
        return value
    }

    val url: String
        get() = when (this) {
            World -> CCNET_SERVER_WORLD
            else -> CCNET_SERVER_TEST
        }

    companion object {
        fun fromInt(i: Int): ServerLocation {
            return when (i) {
                0 -> World
                2, 1337 -> Test
                else -> World
            }
        }
    }
}
