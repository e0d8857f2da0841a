/*
 * Stand-in for the ad service's adapter class (not served here): it only names the network whose
 * extras an AdRequest carries.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
