package com.velvitra.app.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: AppCompat, so appcompat dialogs and themes work in all of them.
 */
public class BaseActivity extends AppCompatActivity {
}
