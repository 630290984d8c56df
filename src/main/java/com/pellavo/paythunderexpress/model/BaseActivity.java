package com.pellavo.paythunderexpress.model;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the NFC card-reading screen (NuevaTarjetaNFC). It is an AppCompatActivity, so the
 * support AlertDialogs that screen shows get their AppCompat theme; the screen itself does the
 * reading and the dialogs.
 */
public class BaseActivity extends AppCompatActivity {
}
