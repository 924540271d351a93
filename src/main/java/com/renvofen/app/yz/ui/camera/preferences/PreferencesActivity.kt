/*
 * Screen that shows the camera parameters in a RecyclerView and acts as the
 * `PreferenceViewModel.Event` listener. `onCreate` builds the view model, registers itself, and
 * wires the adapter. Only after that does it request the list, which later arrives in
 * `onPreferenceLoad`.
 */
package com.renvofen.app.yz.ui.camera.preferences

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.app.yz.R
import com.renvofen.app.yz.ui.camera.CameraActivity
import com.renvofen.app.yz.ui.widget.HeaderView
import com.renvofen.app.yz.ui.widget.NormalPreferenceView
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceAdapter
import m.mifan.acase.core.preferences.PreferenceView
import m.mifan.acase.core.preferences.PreferenceViewBuilder
import m.mifan.acase.core.preferences.setupPreferences
import m.mifan.ui.widget.SimpleToolbar

class PreferencesActivity : CameraActivity(), PreferenceViewModel.Event {
    private lateinit var viewModel: PreferenceViewModel
    private lateinit var adapter: PreferenceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)

        // Built by reflection through the constructor that takes `(LifecycleOwner, Context)`. The
        // activity is passed for both arguments.
        viewModel = PreferenceViewModel::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java).newInstance(this, this)
        // This must come before `loadPreferences`, because the view model calls back into `event`.
        viewModel.init(this)

        findViewById<SimpleToolbar>(R.id.viewToolbar).setNavigationOnClickListener { onBackPressed() }

        // Section headers use `HeaderView` and items use `NormalPreferenceView`. Each item view
        // also receives this activity.
        val viewBuilder = object : PreferenceViewBuilder {
            override fun getHeaderView(context: Context): PreferenceView {
                return HeaderView(context)
            }

            override fun getItemView(context: Context): PreferenceView {
                return NormalPreferenceView(context, this@PreferencesActivity)
            }
        }

        // The view model is passed to `setupPreferences` together with the builder. The adapter is
        // stored for later calls to `submitList`.
        adapter = findViewById<RecyclerView>(R.id.viewRecyclerView).setupPreferences(viewBuilder, viewModel)

        // Called last, because `onPreferenceLoad` uses `adapter`, which must already be assigned.
        viewModel.loadPreferences()
    }

    override fun onPreferenceLoad(preferences: List<Preference>) {
        adapter.submitList(preferences)
    }

    /**
     * `msg` is a string resource id. The dialog offers only a cancel button, which just dismisses
     * it.
     */
    override fun onShowMessage(msg: Int) {
        AlertDialog.Builder(this)
                .setMessage(msg)
                .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Forwards the flag to `loadingDialog`, which is inherited from `CameraActivity`.
     */
    override fun onShowLoading(work: Boolean) {
        loadingDialog.invoke(work)
    }
}
