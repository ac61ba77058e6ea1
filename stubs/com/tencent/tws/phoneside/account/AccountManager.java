// Stand-in for the host's sign-in service (not rebuilt): it answers from the host's preferences,
// "account" for the signed-in account and "bound_" + Bluetooth address for a watch's account.
package com.tencent.tws.phoneside.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.tws.framework.HostApplication;
import com.tencent.tws.framework.global.GlobalObj;

public class AccountManager
{
    private static final AccountManager INSTANCE = new AccountManager();

    public static AccountManager getInstance()
    {
        return INSTANCE;
    }

    private SharedPreferences preferences()
    {
        return GlobalObj.g_appContext.getSharedPreferences(HostApplication.PREFERENCES,
                Context.MODE_PRIVATE);
    }

    /** True when the watch is bound to no account or to the one signed in now. */
    public boolean isWatchOfCurrentAccount(String address)
    {
        String bound = preferences().getString("bound_" + address, null);
        return bound == null || bound.equals(preferences().getString("account", null));
    }

    public void logout()
    {
        preferences().edit().remove("account").apply();
    }
}
