/*
 * Stand-in for the uni-app runtime's UTSAndroid, which is not served by any registry. It holds
 * only what the modules call: the app context, the current activity, and the activity-result
 * listeners. The host (host.HostActivity, host.Start) sets the context and activity and hands
 * every activity result to dispatchActivityResult.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
  var context: Context? = null
  var activity: Activity? = null
  private val resultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

  fun getAppContext(): Context? = context

  fun getUniActivity(): Activity? = activity

  fun onAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
    resultListeners.add(listener)
  }

  fun offAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
    resultListeners.remove(listener)
  }

  // A copy is walked, as a listener may unregister itself while it runs.
  fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    resultListeners.toList().forEach { it(requestCode, resultCode, data) }
  }
}
