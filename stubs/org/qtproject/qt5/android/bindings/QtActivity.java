package org.qtproject.qt5.android.bindings;

/**
 * Plain stand-in for Qt for Android's host activity, which loads and runs the native Qt
 * application. Qt for Android is served by no registry; here it is an empty Activity so that
 * SetUpActivity's own lifecycle code runs on Android (Robolectric).
 */
public class QtActivity extends android.app.Activity {
}
