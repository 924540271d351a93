/*
 * A Robolectric test that selects the album tab, recreates the activity and checks that the
 * selection and both tab fragments in the container come back. It then switches to the device tab
 * and checks that the existing fragment is reused.
 */
package m.mifan.ui.widget

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.home.album.LocalAlumFragment2
import com.renvofen.app.yz.ui.home.device.DeviceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.host.Phone

@RunWith(RobolectricTestRunner::class)
class FragmentNavigationTest {

    @Test
    fun recreationFindsTheTabsAgainAndRestoresTheSelectedOne() {
        val main = Phone.start(joinCamera = false)
        main.findViewById<BottomNavigationView>(R.id.viewBottomNavView).selectedItemId = R.id.menuAlbum
        Phone.idle(100)

        val recreated = Phone.controller(main).recreate().get()
        Phone.idle(100)
        val nav = recreated.findViewById<BottomNavigationView>(R.id.viewBottomNavView)
        // A lambda, so each call reads the fragment list as it is at that moment.
        val tabs = { recreated.supportFragmentManager.fragments.filter { it.id == R.id.viewAppFragmentContainer } }
        assertEquals(R.id.menuAlbum, nav.selectedItemId)
        assertEquals(listOf(DeviceFragment::class.java, LocalAlumFragment2::class.java), tabs().map { it.javaClass })
        // The unselected device tab is kept but hidden, not removed.
        assertEquals(listOf(false, true), tabs().map { it.isVisible })

        val device = tabs()[0]
        nav.selectedItemId = R.id.menuDevice
        Phone.idle(100)
        // Switching back shows the same DeviceFragment instance and adds no third fragment.
        assertSame(device, tabs().single { it.isVisible })
        assertEquals(2, tabs().size)
    }
}
