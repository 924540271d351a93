/*
 * Turns both SurfaceView holder callbacks and TextureView texture callbacks into two hooks,
 * onUpdateSurface when a surface becomes usable and onSurfaceDestroyed when it goes away, so a
 * subclass can treat either view type the same way. currentSurface mirrors the last surface passed
 * to onUpdateSurface and is cleared on destruction. Size changes are ignored.
 */
package m.mifan.player

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView

/**
 * Listener to responsible what your surface is update
 */
internal abstract class SurfaceUpdateListener : SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
    var currentSurface: Surface? = null
        private set

    override fun surfaceCreated(holder: SurfaceHolder) {
        // In both creation paths the hook runs before currentSurface is set, so inside
        // onUpdateSurface currentSurface still holds the previous surface.
        onUpdateSurface(holder.surface)
        currentSurface = holder.surface
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        println("==========surfaceChanged")
        // ignore
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        onSurfaceDestroyed()
        println("==========surfaceDestroyed")
        currentSurface = null
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        println("============onSurfaceTextureAvailable")
        val surface = Surface(surfaceTexture)
        onUpdateSurface(surface)
        currentSurface = surface
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // ignore
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        onSurfaceDestroyed()
        currentSurface = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }

    abstract fun onUpdateSurface(surface: Surface)
    abstract fun onSurfaceDestroyed()
}
