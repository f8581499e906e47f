/*
 * Stand-in for Facebook Audience Network's Ad: any ad that reports to a listener.
 */
package com.facebook.ads;

public interface Ad {
}
