/*
 * Holds one static Context that the activities set in onCreate.
 */
package com.fenvivio.esaaf;

import android.content.Context;

public class App {
    public static Context ctx;
}
