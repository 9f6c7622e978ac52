/* Stand-in for the mobile ads SDK's client (not served here): initialising it does nothing. */
package com.google.android.gms.internal;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;

public final class axr {
    public static axr a(Context context, boolean remote, axx creator) {
        return new axr();
    }

    public void b() throws RemoteException {
    }

    public void a(String appId, ObjectWrapper callback) throws RemoteException {
    }
}
