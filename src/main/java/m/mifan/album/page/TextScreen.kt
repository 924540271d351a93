/*
 * A centered text view in black that serves as a PageScreen. It shows its index together with the
 * test string resource. It also prints each lifecycle call (create, visibility change and destroy)
 * to standard output, tagged with that index.
 */
package m.mifan.album.page

import android.content.Context
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView

import m.mifan.album.R
import m.mifan.album.page.screen.PageScreen

class TextScreen(context: Context, private val screenIndex: Int) : AppCompatTextView(context),
    PageScreen {

    init {
        setTextColor(0xff000000.toInt())
        gravity = Gravity.CENTER
        val test = resources.getString(R.string.test)
        text = "onScreenCreate:$screenIndex ,$test"
    }

    override fun onScreenCreate() {
        println("TextScreen[$screenIndex]:onScreenCreate")
    }

    override fun onScreenVisible(visible: Boolean) {
        println("TextScreen[$screenIndex]:onScreenVisible=$visible")
    }

    override fun onScreenDestroy() {
        println("TextScreen[$screenIndex]:onScreenDestroy")
    }
}
