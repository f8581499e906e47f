/*
 * Holds the app's C2D_MESSAGE permission string as a constant.
 */
package com.syraria.Tung;

public final class Manifest
{
    public static final class permission {
        public static final String C2D_MESSAGE = "co.syraria.Tung.permission.C2D_MESSAGE";
    }
}
