/*
 * Opens the system document picker for images and waits for its result through a one-off
 * activity-result listener. A picked URI is passed to the motion-photo extractor, and cancelling
 * reports "cancel". The module-level selecting flag blocks overlapping picks until the listener
 * fires or the launch fails.
 */
package uts.sdk.modules.haokaLivePhoto

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import uts.haoka.livephoto.HaokaMotionPhotoNative

val requestCode = 28_431

var selecting = false

fun pickLivePhoto(callback: (String, String, String) -> Unit) {
  if (selecting) {
    callback("", "", "相册正在打开，请稍后再试")
    return
  }
  val activity = UTSAndroid.getUniActivity()
    ?: return callback("", "", "无法打开系统相册")
  selecting = true

  // Declared lateinit so the lambda can unregister itself.
  lateinit var listener: (Int, Int, Intent?) -> Unit
  listener = { code, resultCode, data ->
    if (code == requestCode) {
      UTSAndroid.offAppActivityResult(listener)
      selecting = false
      val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
      if (uri == null) {
        callback("", "", "cancel")
      } else {
        HaokaMotionPhotoNative.extractAsync(uri, callback)
      }
    }
  }
  UTSAndroid.onAppActivityResult(listener)

  try {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "image/*"
    }
    @Suppress("DEPRECATION")
    activity.startActivityForResult(intent, requestCode)
  } catch (_: Throwable) {
    // Unregistering and clearing the flag here keeps a failed launch from blocking every later
    // pick.
    UTSAndroid.offAppActivityResult(listener)
    selecting = false
    callback("", "", "无法打开系统相册")
  }
}

fun pickLivePhotoByJs(callback: UTSCallback) {
  // If fnJS is empty, a wrapper that forwards to invoke is created and stored there, so later
  // calls reuse it.
  val jsCallback = callback.fnJS ?: { path: String, motionVideoPath: String, message: String ->
    callback.invoke(path, motionVideoPath, message)
  }.also { callback.fnJS = it }

  @Suppress("UNCHECKED_CAST")
  pickLivePhoto(jsCallback as (String, String, String) -> Unit)
}
