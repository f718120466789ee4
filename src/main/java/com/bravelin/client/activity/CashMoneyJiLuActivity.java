/*
 * Declares an activity that only runs the base onCreate and sets no content view, so it shows
 * nothing of its own.
 */
package com.bravelin.client.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class CashMoneyJiLuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
