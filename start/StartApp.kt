// The start: opens the app from LauncherActivity under Robolectric, with the camera stand-in running and the phone on
// the camera's Wi-Fi (standin.host.Phone), then writes a screenshot of each of MainActivity's three tabs to
// target/screens/. Run: mvn -B -Pstart test
import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.app.yz.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.host.Phone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val main = Phone.start()
        val dir = File("target/screens").apply { mkdirs() }
        for ((id, name) in listOf(R.id.menuDevice to "device", R.id.menuAlbum to "album", R.id.menuProfile to "about")) {
            main.findViewById<BottomNavigationView>(R.id.viewBottomNavView).selectedItemId = id
            Phone.idle(1000)
            val view = main.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(dir, "$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREEN ${file.absolutePath}")
        }
    }
}
