/*
 * Declares MIN_POWER, a top-level constant of 5 for this settings package.
 */
package com.dornevik.handreader.activities.settings

const val MIN_POWER = 5
