package com.renvofen.app.yz

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.app.yz.ui.home.album.LocalAlumFragment2
import java.io.File
import java.text.SimpleDateFormat
import m.mifan.album.MediaStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.host.Phone

@RunWith(RobolectricTestRunner::class)
class AlbumTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A file in the album folder, [day] days after 2024-01-01 noon. */
    private fun albumFile(name: String, day: Int, bytes: Int = 3 * 1024): File =
        File(MediaStorage.getFullPath(name)).apply {
            writeBytes(ByteArray(bytes))
            setLastModified(SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-01 12:00")!!.time + day * 86_400_000L)
        }

    private fun openLocalAlbum(main: MainActivity): LocalAlumFragment2 {
        main.findViewById<BottomNavigationView>(R.id.viewBottomNavView).selectedItemId = R.id.menuAlbum
        Phone.idle(300)
        return main.supportFragmentManager.fragments.single { it.isVisible } as LocalAlumFragment2
    }

    /** The grid of the page the pager shows. */
    private fun grid(root: View): RecyclerView {
        val pager = root.findViewById<ViewPager>(R.id.viewAlbumViewPager)
        val page = (0 until pager.childCount).map { pager.getChildAt(it) as ViewGroup }.first { it.left == pager.scrollX }
        return (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<RecyclerView>().single()
    }

    private fun cells(grid: RecyclerView) = (0 until grid.childCount).map { grid.getChildAt(it) }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun e1_localAlbumListsTheFolderNewestFirstByDate() {
        val main = Phone.start(joinCamera = false)
        albumFile("a.mp4", 0)
        albumFile("b.mp4", 1, 2 * 1024 * 1024 + 512 * 1024)
        albumFile("c.mp4", 1)
        val fragment = openLocalAlbum(main)
        val g = grid(fragment.requireView())
        println("DBG dir=${MediaStorage.getFullPath("")} files=${File(MediaStorage.getFullPath("")).list()?.toList()} ext=${android.os.Environment.getExternalStorageDirectory()}")
        val c = app.contentResolver.query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
        println("DBG rows=${c?.count} adapter=${g.adapter?.itemCount} children=${g.childCount} size=${g.width}x${g.height}")
        val cells = cells(g)
        assertEquals(listOf("2024/01/02", "", "", "2024/01/01", ""), cells.map { if (it.findViewById<View>(R.id.viewActionSelect) != null) text(it, R.id.viewTextTitle) else "" })
        assertEquals(listOf("3 KB", "2.50 MB", "3 KB"), cells.filter { it.findViewById<View>(R.id.viewTextDuration) != null }.map { text(it, R.id.viewTextDuration) }.let { it })
    }
}
