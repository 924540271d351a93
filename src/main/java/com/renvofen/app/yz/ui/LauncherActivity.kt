/*
 * Shows a splash layout for 800 milliseconds, then starts MainActivity and finishes itself so that
 * back does not return here.
 */
package com.renvofen.app.yz.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.app.yz.MainActivity
import com.renvofen.app.yz.R

class LauncherActivity : AppCompatActivity() {
    private val scheduler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        scheduler.postDelayed({
            //redirect
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 800)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending runnable means leaving the splash early does not open MainActivity
        // later.
        scheduler.removeCallbacksAndMessages(null)
    }
}
