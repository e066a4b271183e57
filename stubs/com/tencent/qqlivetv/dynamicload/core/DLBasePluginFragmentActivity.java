/*
 * Stand-in for the host app's plug-in framework: the base of a plug-in's fragment activities,
 * here the same real activity as DLBasePluginActivity.
 */
package com.tencent.qqlivetv.dynamicload.core;

public class DLBasePluginFragmentActivity extends DLBasePluginActivity {
}
