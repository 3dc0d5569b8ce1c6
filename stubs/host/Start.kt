/*
 * The start: stands in for the uni-app host program that loads the two modules. Under Robolectric
 * (the Android host here) it creates the host activity, hands UTSAndroid the app context and that
 * activity, registers the media library stand-in on the folder given as the first argument, and
 * answers the document picker itself. It reads the script layer's calls one per line from standard
 * input, calls the matching ByJs function, runs the main looper until the UTSCallback is invoked,
 * and prints what it received, arguments separated by tabs.
 */
package host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.haokaLivePhoto.pickLivePhotoByJs
import uts.sdk.modules.haokaMediaGallery.*

private const val USAGE = "usage: listAlbums | listImages <albumId> <offset> <limit> | exportImage <id> | " +
  "loadThumbnail <id> | readExportImage <path> | listVideoAlbums | listVideos <albumId> <offset> <limit> | " +
  "loadVideoThumbnail <id> | exportVideo <id> | manageLimitedAccess | pickLivePhoto <file>|cancel"

fun main(args: Array<String>) {
  // The sandbox loads its own copy of every class, so the folder travels as a system property.
  System.setProperty("host.media", args.firstOrNull() ?: ".")
  exitProcess(if (JUnitCore.runClasses(Start::class.java).wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val activity = startHost()
    MediaLibraryProvider.register(File(System.getProperty("host.media")!!))
    val noArgument = mapOf("listAlbums" to ::listAlbumsByJs, "listVideoAlbums" to ::listVideoAlbumsByJs,
      "manageLimitedAccess" to ::manageLimitedAccessByJs)
    val oneArgument = mapOf("exportImage" to ::exportImageByJs, "loadThumbnail" to ::loadThumbnailByJs,
      "readExportImage" to ::readExportImageByJs, "loadVideoThumbnail" to ::loadVideoThumbnailByJs,
      "exportVideo" to ::exportVideoByJs)
    val paged = mapOf("listImages" to ::listImagesByJs, "listVideos" to ::listVideosByJs)
    for (line in System.`in`.bufferedReader().lineSequence()) {
      val name = line.trim().substringBefore(' ')
      val argument = line.trim().substringAfter(' ', "").trim()
      val words = argument.split(Regex("\\s+"))
      val answer = Answer()
      when {
        name.isEmpty() -> continue
        name in noArgument && argument.isEmpty() -> noArgument.getValue(name)(answer.callback)
        name in oneArgument && argument.isNotEmpty() -> oneArgument.getValue(name)(argument, answer.callback)
        name in paged && words.size == 3 && words[1].toIntOrNull() != null && words[2].toIntOrNull() != null ->
          paged.getValue(name)(words[0], words[1].toInt(), words[2].toInt(), answer.callback)
        name == "pickLivePhoto" && argument.isNotEmpty() -> {
          pickLivePhotoByJs(answer.callback)
          answerPicker(activity, if (argument == "cancel") null else File(argument))
        }
        else -> {
          println(USAGE)
          continue
        }
      }
      println(answer.await().joinToString("\t"))
    }
  }
}

/** Does the uni-app host's part: creates the host activity and hands UTSAndroid it and the app context. */
fun startHost(): HostActivity {
  val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  UTSAndroid.context = activity.applicationContext
  UTSAndroid.activity = activity
  return activity
}

/** The script side of one call: its UTSCallback keeps the arguments it receives. */
class Answer {
  private var received: List<Any?>? = null
  val callback = UTSCallback { received = it }

  /** Runs the main looper until the callback has been invoked, for at most a minute. */
  fun await(): List<Any?> {
    val deadline = System.currentTimeMillis() + 60_000
    while (received == null) {
      check(System.currentTimeMillis() < deadline) { "no answer" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return received!!
  }
}

/** Stands in for the system document picker: answers its open request with the file, or cancels it (null). */
fun answerPicker(activity: Activity, file: File?) {
  val request = shadowOf(activity).nextStartedActivityForResult ?: return
  if (file == null) {
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
  } else {
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
  }
}
