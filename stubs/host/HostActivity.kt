/*
 * Stand-in for the uni-app host activity that the script layer runs in. It hands every activity
 * result to the listeners that the modules register through UTSAndroid.
 */
package host

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.UTSAndroid

class HostActivity : Activity() {
  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
  }
}
