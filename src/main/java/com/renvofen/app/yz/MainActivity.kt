/*
 * Hosts the app's three bottom-navigation tabs, mapping each menu id to a new fragment and
 * restoring the selected tab from saved state. Creation also sets up the album media storage and
 * calls bindToWifi. On every start it asks for storage write permission if it is missing, and any
 * denial sends the user to the app's system settings page; coming back runs onStart again, so the
 * check repeats until the permission is granted. Album fragments report selection mode through
 * AlbumActionCallback, which hides or shows the bottom bar.
 */
package com.renvofen.app.yz

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.app.yz.ui.BaseActivity
import com.renvofen.app.yz.ui.album.AlbumActionCallback
import com.renvofen.app.yz.ui.home.album.LocalAlumFragment2
import com.renvofen.app.yz.ui.home.device.DeviceFragment
import com.renvofen.app.yz.ui.home.preferences.AboutFragment
import m.mifan.acase.core.bindToWifi
import m.mifan.album.MediaStorage
import m.mifan.ui.widget.frgament.FragmentNavigation

class MainActivity : BaseActivity(), AlbumActionCallback {
    private lateinit var fragmentNavigation: FragmentNavigation

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The factory gets a menu id and must return a fresh fragment; an id other than the three
        // menu items throws, so a new menu item needs its own branch here.
        val navigation = FragmentNavigation(supportFragmentManager, R.id.viewAppFragmentContainer) { id: Int ->
            when (id) {
                R.id.menuDevice -> DeviceFragment()
                R.id.menuAlbum -> LocalAlumFragment2()
                R.id.menuProfile -> AboutFragment()
                else -> throw IllegalArgumentException("id=$id,未处理")
            }
        }
        val viewBottomNavView = findViewById<BottomNavigationView>(R.id.viewBottomNavView)
        // Passing savedInstanceState lets the navigator restore the previously selected tab;
        // menuDevice is the tab shown on a first launch.
        fragmentNavigation = navigation.attach(viewBottomNavView, savedInstanceState, R.id.menuDevice)
        // init receives the application before mount is called with the album name;
        // MediaItemConverter later checks this storage with contains.
        MediaStorage.init(application)
        MediaStorage.mount("yzAlbum")
        bindToWifi(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the navigator's state so that onCreate can restore the selected tab after the
        // activity is recreated.
        fragmentNavigation.save(outState)
    }

    override fun onSelectionView(on: Boolean) {
        // While selection mode is on, the bottom bar is GONE, so it takes up no space.
        findViewById<BottomNavigationView>(R.id.viewBottomNavView).visibility = if (on) View.GONE else View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One denied entry is enough: the loop breaks after opening settings once.
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                goToSystemPermissionUi()
                break
            }
        }
    }

    private fun goToSystemPermissionUi() {
        val settingIntent = Intent()
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        settingIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        settingIntent.data = Uri.fromParts("package", packageName, null)
        startActivity(settingIntent)
    }

    override fun onItemSelectedChange(selectedCount: Int) {
    }

    private fun checkPermissions() {
        val permArray = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val requestList = ArrayList<String>()
        for (perm in permArray) {
            if (
                PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)
            ) {
                requestList.add(perm)
            }
        }
        if (requestList.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, requestList.toTypedArray(), 6)
        }
    }

    override fun onStart() {
        super.onStart()
        checkPermissions()
    }
}
