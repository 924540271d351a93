/*
 * Holds its checked state only in the visibility of the checkbox icon, with no separate field.
 * Because it implements Checkable, a ListView in choice mode can mark it checked.
 */
package com.renvofen.app.yz.ui.widget.preference

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.renvofen.app.yz.R

class ListItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), Checkable {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_preference_lis_item, this, true)
    }

    override fun isChecked(): Boolean {
        return findViewById<ImageView>(R.id.viewIconCheckbox).visibility == View.VISIBLE
    }

    override fun toggle() {
        // The state is read and then written through the same icon visibility, so it flips between
        // VISIBLE and GONE.
        isChecked = !isChecked
    }

    override fun setChecked(checked: Boolean) {
        findViewById<ImageView>(R.id.viewIconCheckbox).visibility = if (checked) View.VISIBLE else View.GONE
    }
}
