/*
 * A ViewPager subclass offering the (Context) and (Context, AttributeSet) constructors.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class ViewPagerX @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs)
