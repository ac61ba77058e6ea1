// Stand-in for the host UI framework's Fragment: the platform Fragment under the host's name.
package com.tencent.tws.assistant.support.v4.app;

public class Fragment extends android.app.Fragment
{
}
