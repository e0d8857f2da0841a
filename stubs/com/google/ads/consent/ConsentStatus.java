/*
 * Stand-in for the consent SDK's status (not served here). With no consent server it stays unknown.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    /**
     * The SDK also has PERSONALIZED and NON_PERSONALIZED.
     */
    UNKNOWN
}
