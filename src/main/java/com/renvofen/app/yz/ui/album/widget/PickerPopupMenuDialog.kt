/*
 * A themed dialog pinned to the top center that lists three text items and highlights the selected
 * one. setAlbumNames fills the items, marks the entry that matches the selection, and wires each
 * item to report its id and then dismiss. fullLayout pads the container down by the anchor's
 * height so the anchor stays visible above the menu. A tap on the container outside the items
 * closes the dialog.
 */
package com.renvofen.app.yz.ui.album.widget

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.renvofen.app.yz.R
import m.mifan.ui.widget.dialog.ThemeDialog

/**
 * anchorView is the anchor whose height pads the menu down; with null, no padding is added.
 */
class PickerPopupMenuDialog(context: Context, private val anchorView: View? = null) :
    ThemeDialog(context, R.style.PickerPopupMenuDialogStyle) {

    private val viewTextItem1: TextView
    private val viewTextItem2: TextView
    private val viewTextItem3: TextView
    private val viewContainer: View

    private var albumNames: Array<Int>

    init {
        setContentView(R.layout.dialog_picker_popupmenu)

        viewTextItem1 = findViewById(R.id.viewTextItem1)
        viewTextItem2 = findViewById(R.id.viewTextItem2)
        viewTextItem3 = findViewById(R.id.viewTextItem3)

        viewContainer = findViewById(R.id.viewContainer)
        viewContainer.setOnClickListener { dismiss() }

        // ColorStateList uses the first state set that matches, and an empty set matches
        // everything, so the selected entry must come before the default.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected), intArrayOf()
        )
        val fg = intArrayOf(
            context.resources.getColor(R.color.colorActivated),
            context.resources.getColor(R.color.colorText)
        )
        val colorStateList = ColorStateList(states, fg)
        viewTextItem1.setTextColor(colorStateList)
        viewTextItem2.setTextColor(colorStateList)
        viewTextItem3.setTextColor(colorStateList)
        albumNames = arrayOf()
    }

    /**
     * names needs at least three entries because indices 0 to 2 are read, and selectedItem needs
     * at most three because there are only three views. It returns the dialog so calls can be
     * chained.
     */
    fun setAlbumNames(names: Array<Int>, selectedName: Int, clickHandler: (Int) -> Unit) =
        apply {
            // This must be assigned before selectedItem runs, because selectedItem loops over
            // albumNames.
            albumNames = names
            viewTextItem1.setText(names[0])
            viewTextItem2.setText(names[1])
            viewTextItem3.setText(names[2])
            selectedItem(selectedName)
            viewTextItem1.setOnClickListener {
                clickHandler.invoke(names.first())
                dismiss()
            }
            viewTextItem2.setOnClickListener {
                clickHandler.invoke(names[1])
                dismiss()
            }
            viewTextItem3.setOnClickListener {
                clickHandler.invoke(names.last())
                dismiss()
            }
        }

    /**
     * Each view is marked selected only if its name equals the given one. For names [a, b, c] with
     * b selected, only item 2 is highlighted. If nothing matches, no item is selected, and
     * duplicate ids highlight every match.
     */
    private fun selectedItem(name: Int) {
        val views = arrayOf(viewTextItem1, viewTextItem2, viewTextItem3)
        albumNames.forEachIndexed { index, _name ->
            views[index].isSelected = _name == name
        }
    }

    override fun getDialogGravity(): Int {
        return Gravity.TOP or Gravity.CENTER_HORIZONTAL
    }

    override fun fullLayout() {
        super.fullLayout()
        // Keep the anchor view uncovered by padding the menu down by its height
        if (null != anchorView) {
            viewContainer.setPadding(
                viewContainer.paddingLeft,
                anchorView.height,
                viewContainer.paddingRight,
                viewContainer.paddingBottom
            )
        }
    }
}
