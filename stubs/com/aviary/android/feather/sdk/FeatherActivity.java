// Stand-in for the Aviary photo editor SDK (newer package name): same editor screen.
package com.aviary.android.feather.sdk;

public class FeatherActivity extends com.aviary.android.feather.FeatherActivity {
}
