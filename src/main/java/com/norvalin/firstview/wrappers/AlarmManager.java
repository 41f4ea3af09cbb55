/*
 * Holds an alarm service binder interface without using it.
 */
package com.norvalin.firstview.wrappers;

import android.os.IInterface;

@SuppressWarnings("unused")
public class AlarmManager {

    private final IInterface manager;

    public AlarmManager(IInterface manager) {
        this.manager = manager;
    }
}
