/*
 * Inflates a fixed toolbar layout into this FrameLayout and fills in its title, navigation icon
 * and single action icon from styled attributes. Setters then change the title text, click
 * listeners, action visibility and enabled state. Attributes missing from the layout fall back to
 * the Widget_SimpleToolbarStyle style.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import android.widget.ImageView
import android.widget.TextView

class SimpleToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * These are getters, not stored values, so findViewById walks the view tree on every access.
     * They resolve only after the inflation at the top of init.
     */
    private val viewTextTitle: TextView get() = findViewById(R.id.viewTextTitle)
    private val viewActionReturn: ImageView get() = findViewById(R.id.viewActionReturn)
    private val viewAction1: ImageView get() = findViewById(R.id.viewAction1)

    init {
        // Attaching to this FrameLayout must happen first. The view lookups below find their
        // views only after inflation.
        LayoutInflater.from(context).inflate(R.layout.view_simple_toolbar, this, true)

        // Values come from the XML attributes first, then from the style referenced by
        // defStyleAttr, and finally from Widget_SimpleToolbarStyle. The array is recycled at the
        // end of init.
        val array = context.obtainStyledAttributes(
            attrs, R.styleable.SimpleToolbar, defStyleAttr, R.style.Widget_SimpleToolbarStyle
        )

        viewTextTitle.text = array.getString(R.styleable.SimpleToolbar_title)
        // The title is white when no color resolves.
        viewTextTitle.setTextColor(array.getColor(R.styleable.SimpleToolbar_titleTextColor, Color.WHITE))
        if (array.hasValue(R.styleable.SimpleToolbar_navIcon)) {
            viewActionReturn.setImageDrawable(array.getDrawable(R.styleable.SimpleToolbar_navIcon))
        }
        if (array.hasValue(R.styleable.SimpleToolbar_actionIcon)) {
            // The action icon is made visible only when an icon is given. Otherwise it keeps the
            // visibility set in the layout.
            viewAction1.visibility = View.VISIBLE
            viewAction1.setImageDrawable(array.getDrawable(R.styleable.SimpleToolbar_actionIcon))
        }
        if (array.hasValue(R.styleable.SimpleToolbar_navIconPadding)) {
            val padding = array.getDimensionPixelSize(
                R.styleable.SimpleToolbar_navIconPadding,
                dp(5)
            )
            // The same padding is applied on all four sides. The action icon below follows the
            // same rule.
            viewActionReturn.setPadding(padding, padding, padding, padding)
        }
        if (array.hasValue(R.styleable.SimpleToolbar_actionIconPadding)) {
            val padding = array.getDimensionPixelSize(
                R.styleable.SimpleToolbar_actionIconPadding,
                dp(5)
            )
            viewAction1.setPadding(padding, padding, padding, padding)
        }
        array.recycle()
    }

    fun setNavigationOnClickListener(listener: OnClickListener) {
        viewActionReturn.setOnClickListener(listener)
    }

    /**
     * Takes a Kotlin lambda, like the lambda overload for navigation below.
     */
    fun setAction1OnClickListener(listener: (View) -> Unit) {
        viewAction1.setOnClickListener(listener)
    }

    fun setNavigationOnClickListener(listener: (View) -> Unit) {
        viewActionReturn.setOnClickListener(listener)
    }

    fun setTitle(title: String) {
        viewTextTitle.text = title
    }

    fun setTitle(@StringRes title: Int) {
        viewTextTitle.setText(title)
    }

    fun setActionViewVisible(visible: Boolean) {
        viewAction1.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setActionViewEnable(enable: Boolean) {
        viewAction1.isEnabled = enable
        // Half transparency shows the disabled state, and isEnabled false also stops the click
        // listener from firing.
        viewAction1.alpha = if (enable) 1f else 0.5f
    }
}
