/*
 * Inflates the about screen and, once its views exist, writes a fixed text into the model label.
 */
package com.renvofen.app.yz.ui.home.preferences

import android.widget.TextView
import com.renvofen.app.yz.R
import m.mifan.ui.widget.frgament.BaseFragment

class AboutFragment : BaseFragment() {
    override fun layout(): Int {
        return R.layout.frg_about
    }

    override fun onViewInit() {
        super.onViewInit()
        view?.findViewById<TextView>(R.id.modelLabelTextView)?.text = "1.6"
    }
}
