/*
 * Forwards this fragment's onActivityResult to a one-shot callback, which is cleared after every
 * result so it runs at most once.
 */
package m.mifan.album

import android.content.Intent

import androidx.fragment.app.Fragment

class ActivityResultFragment : Fragment() {

    //保存回调函数快捷方式
    var callback: ((Int, Int, Intent?) -> Unit)? = null

    companion object {
        const val NAME = "ActivityResultFragment_op"
        const val REQUEST_CODE = 18745
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callback?.let {
            it(requestCode, resultCode, data)
        }
        callback = null
    }
}
