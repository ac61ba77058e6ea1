// Stand-in for the host's shared library resources: its animations point at platform ones.
package com.tencent.tws.sharelib;

public final class R
{
    public static final class anim
    {
        public static final int push_up_in = android.R.anim.fade_in;
        public static final int push_up_out = android.R.anim.fade_out;
    }
}
