/*
 * Shows the privacy_policy string as padded plain text in a ScrollView built in code rather than
 * from a layout, so long text scrolls.
 */
package com.elrinix.krishnastatus.activity

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elrinix.krishnastatus.R

class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.setPadding(32, 32, 32, 32)
        text.setText(R.string.privacy_policy)
        val scroll = ScrollView(this)
        scroll.addView(text)
        setContentView(scroll)
    }
}
