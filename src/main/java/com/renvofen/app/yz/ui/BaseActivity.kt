/*
 * Common AppCompat base activity whose onPostCreate only calls the superclass.
 */
package com.renvofen.app.yz.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }
}
