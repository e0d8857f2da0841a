/*
 * Stand-in for the consent SDK's debug geography (not served here): where a request should be
 * taken to come from.
 */
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
