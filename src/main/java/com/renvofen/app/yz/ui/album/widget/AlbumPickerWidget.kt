/*
 * A centered horizontal title bar that shows the selected name, given as a string resource id, and
 * opens a PickerPopupMenuDialog anchored below itself when tapped. The arrow flips while the
 * dialog is open and resets when it is dismissed. A pick goes to the caller's handler first, then
 * updates the title and the stored selection. setAlbumName must run before the first tap, because
 * the dialog reads three entries from albumNames.
 */
package com.renvofen.app.yz.ui.album.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.renvofen.app.yz.R
import m.mifan.ui.widget.setPressEffect

class AlbumPickerWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var clickHandler: ((Int) -> Unit)? = null
    private val viewExpandIcon: View
    private val viewTextTitle: TextView

    /**
     * Holds the three name resource ids, in the order the dialog shows them as items 1 to 3.
     */
    private var albumNames: Array<Int>
    private var selectedName: Int

    init {
        LayoutInflater.from(context).inflate(R.layout.view_picker_popupmenu, this, true)
        viewExpandIcon = findViewById(R.id.viewIconArrow)
        viewTextTitle = findViewById(R.id.viewTextTitle)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        setPressEffect()
        setOnClickListener { v ->
            viewExpandIcon.rotationX = 180f

            PickerPopupMenuDialog(v.context, this)
                .setAlbumNames(
                    albumNames,
                    selectedName
                ) { name ->
                    clickHandler?.invoke(name)
                    // The title changes only after the handler has run, and the stored selection
                    // is then used to highlight the item on the next tap.
                    viewTextTitle.setText(name)
                    selectedName = name
                }
                .apply {
                    setOnDismissListener { viewExpandIcon.rotationX = 0f }
                    show()
                }
        }
        // The click listener reads these fields only when a click happens, so assigning them after
        // it is registered still works.
        albumNames = arrayOf()
        selectedName = -1
    }

    fun setAlbumName(
        selectedName: Int, album1Name: Int, album2Name: Int, album3Name: Int,
        clickHandler: (Int) -> Unit
    ) {
        this.selectedName = selectedName
        viewTextTitle.setText(selectedName)
        albumNames = arrayOf(album1Name, album2Name, album3Name)
        this.clickHandler = clickHandler
    }
}
