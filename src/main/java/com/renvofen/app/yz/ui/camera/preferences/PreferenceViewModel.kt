/*
 * Loads the camera parameter list and applies single parameter changes through the shared `case`,
 * running each call in `scope`. Results go back through an `Event` listener. `init` must be called
 * before any other method, because `event` is lateinit. A change is checked first, then applied
 * inside a coroutine. Loading and message callbacks are sent around the change, and the
 * `ResultFeedback` receives the outcome.
 */
package com.renvofen.app.yz.ui.camera.preferences

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.renvofen.app.yz.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.ResultFeedback
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.viewmodel.CaseViewModel

/**
 * 参数设置的ViewModel，目前参数数据的获取和设置都直接在这里进行。
 */
class PreferenceViewModel(lifecycleOwner: LifecycleOwner, context: Context) : CaseViewModel(lifecycleOwner, context), Preference.PreferenceChangeEvent {

    interface Event : CaseViewModel.Event {
        fun onPreferenceLoad(preferences: List<Preference>)
    }

    /**
     * Set only by `init`. Calling `loadPreferences` or `onPreferenceChange` before `init` throws,
     * because the property is not yet initialised.
     */
    private lateinit var event: PreferenceViewModel.Event

    fun init(event: PreferenceViewModel.Event) {
        this.event = event
    }

    fun loadPreferences() {
        event.onShowLoading(true)
        scope.launch {
            // A null list from the case becomes an empty list, so `onPreferenceLoad` always
            // receives a non-null value.
            val preferences = case.getParameterList(0, context) ?: emptyList()
            event.onPreferenceLoad(preferences)
            event.onShowLoading(false)
        }
    }

    override fun onPreferenceChange(
        preference: Preference,
        restore: Boolean,
        resultFeedback: ResultFeedback?
    ) {
        // An SD card item with no card present finishes the feedback without calling `failed()`,
        // and shows the no-card message.
        if (preference is SDCardPreference) {
            if (case.checkSdcard().not()) {
                resultFeedback?.finish()
                event.onShowMessage(R.string.no_sdcard)
                return
            }
        }

        // An item with an empty key is rejected before any coroutine starts, so no loading
        // indicator is shown.
        if (preference.key.isEmpty()) {
            resultFeedback?.failed()
            resultFeedback?.finish()
            return
        }

        // Becomes true only when a reset or SD card format succeeds. A plain parameter write never
        // reloads the list.
        var refresh = false
        scope.launch {
            event.onShowLoading(true)

            val success: Boolean
            if (preference is ResetPreference) {
                refresh = case.reset().success
                success = refresh
            } else if (preference is SDCardPreference) {
                refresh = case.formatSDCard().success
                success = refresh
            } else {
                val result = case.setParameterValue(preference.key, preference.setValue)
                success = result.success
            }

            if (refresh) { // 刷新一下界面参数
                val preferences = case.getParameterList(0, context) ?: emptyList()
                event.onPreferenceLoad(preferences)
            }

            // The loading indicator stays on for at least 800 ms after the operation, whether it
            // succeeded or failed.
            delay(800)
            event.onShowLoading(false)

            // On failure, `failed()` and `restore()` run before the message. On success, only the
            // feedback is notified.
            if (success.not()) {
                resultFeedback?.failed()
                preference.restore()
                event.onShowMessage(R.string.tips_operation_failed)
            } else {
                resultFeedback?.success()
            }
        }
    }
}
