/*
 * Tests the media-gallery functions against a small library built on disk. setUp writes three
 * images and two videos into Camera, Movies and Screenshots, then registers MediaLibraryProvider
 * on that folder. The provider indexes the files once, in sorted path order, so the ids run from 1
 * to 5. Each test goes through call, which waits for the single JSON string the callback receives
 * and parses it.
 */
package uts.sdk.modules.haokaMediaGallery

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import host.Answer
import host.MediaLibraryProvider
import host.startHost
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.awt.image.BufferedImage
import java.io.File
import org.jcodec.api.awt.AWTSequenceEncoder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The library: Camera/a.jpg (id 1), Camera/b.png (2), Movies/v.mp4 (3), Movies/w.mp4 (4),
// Screenshots/c.png (5). All are added in the same second, so newest first is by id.
@RunWith(RobolectricTestRunner::class)
class MediaGalleryTest {
  @get:Rule val folder = TemporaryFolder()

  @Before
  fun setUp() {
    startHost()
    image(File(folder.newFolder("Camera"), "a.jpg"), Bitmap.CompressFormat.JPEG)
    image(File(folder.root, "Camera/b.png"), Bitmap.CompressFormat.PNG)
    video(File(folder.newFolder("Movies"), "v.mp4"))
    video(File(folder.root, "Movies/w.mp4"))
    image(File(folder.newFolder("Screenshots"), "c.png"), Bitmap.CompressFormat.PNG)
    // This must come last: the provider walks the folder only once, here, so files written
    // afterwards would get no rows.
    MediaLibraryProvider.register(folder.root)
  }

  private fun image(file: File, format: Bitmap.CompressFormat) {
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
    file.outputStream().use { bitmap.compress(format, 90, it) }
  }

  // Five 32x32 frames at 10 fps: half a second.
  private fun video(file: File) {
    // 5 frames at 10 fps give 500 ms, the duration that listVideosAnswersDurationsAndThumbnails
    // expects.
    val encoder = AWTSequenceEncoder.createSequenceEncoder(file, 10)
    repeat(5) { encoder.encodeImage(BufferedImage(32, 32, BufferedImage.TYPE_3BYTE_BGR)) }
    encoder.finish()
  }

  /**
   * Every gallery function answers with exactly one JSON string; single fails the test if the
   * callback got any other number of arguments.
   */
  private fun call(function: (UTSCallback) -> Unit): JSONObject {
    val answer = Answer()
    function(answer.callback)
    return JSONObject(answer.await().single() as String)
  }

  private fun ids(page: JSONObject): List<String> {
    val items = page.getJSONArray("items")
    return (0 until items.length()).map { items.getJSONObject(it).getString("id") }
  }

  private fun decodesAsImage(dataUri: String) {
    assertTrue(dataUri.startsWith("data:image/jpeg;base64,"))
    val bytes = Base64.decode(dataUri.substringAfter(','), Base64.DEFAULT)
    assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
  }

  @Test
  fun manageLimitedAccessAnswersOk() {
    val answer = Answer()
    manageLimitedAccessByJs(answer.callback)
    assertEquals(listOf("{\"ok\":true}"), answer.await())
  }

  @Test
  fun listAlbumsPutsAllFirstThenEachImageFolder() {
    val albums = call { listAlbumsByJs(it) }.getJSONArray("items")
    // There are three entries: the all album plus Camera and Screenshots. Movies holds only videos
    // and gets no image album. The all count is 2 + 1 = 3.
    assertEquals(3, albums.length())
    assertEquals("all", albums.getJSONObject(0).getString("id"))
    assertEquals("最近项目", albums.getJSONObject(0).getString("name"))
    assertEquals(3, albums.getJSONObject(0).getInt("count"))
    // The order of the folder albums is not asserted, so they are compared as a name-to-count map.
    val counts = (1 until 3).associate { albums.getJSONObject(it).getString("name") to albums.getJSONObject(it).getInt("count") }
    assertEquals(mapOf("Camera" to 2, "Screenshots" to 1), counts)
    assertTrue(File(albums.getJSONObject(0).getString("cover")).isFile)
  }

  @Test
  fun listImagesAnswersNewestFirstWithThumbnails() {
    val page = call { listImagesByJs("all", 0, 20, it) }
    // Images come newest first by id: 5, 2, 1. Videos 3 and 4 are left out.
    assertEquals(listOf("5", "2", "1"), ids(page))
    assertTrue(File(page.getJSONArray("items").getJSONObject(0).getString("thumb")).isFile)
  }

  @Test
  fun imagePagesFollowOffsetLimitAndAlbum() {
    // A negative offset starts at 0 here. Two of the three images are answered, so hasMore is true
    // and nextOffset is 0 + 2 = 2.
    val first = call { listImagesByJs("all", -4, 2, it) }
    assertEquals(listOf("5", "2"), ids(first))
    assertTrue(first.getBoolean("hasMore"))
    assertEquals(2, first.getInt("nextOffset"))
    // From offset 2 only id 1 is left, so nextOffset is 2 + 1 = 3 and hasMore is false.
    val last = call { listImagesByJs("all", 2, 2, it) }
    assertEquals(listOf("1"), ids(last))
    assertFalse(last.getBoolean("hasMore"))
    assertEquals(3, last.getInt("nextOffset"))
    // A limit of 0 still answers one item, the newest.
    assertEquals(listOf("5"), ids(call { listImagesByJs("all", 0, 0, it) }))
    // The Camera album id is found by name, because the test does not fix album ids.
    val camera = call { listAlbumsByJs(it) }.getJSONArray("items").let { albums ->
      (1 until albums.length()).map { albums.getJSONObject(it) }.first { it.getString("name") == "Camera" }.getString("id")
    }
    assertEquals(listOf("2", "1"), ids(call { listImagesByJs(camera, 0, 20, it) }))
  }

  @Test
  fun videoPagesFollowOffsetAndLimit() {
    val first = call { listVideosByJs("all", 0, 1, it) }
    assertEquals(listOf("4"), ids(first))
    assertTrue(first.getBoolean("hasMore"))
    assertEquals(1, first.getInt("nextOffset"))
    // A limit of 500 answers only what remains, which is id 3.
    val last = call { listVideosByJs("all", 1, 500, it) }
    assertEquals(listOf("3"), ids(last))
    assertFalse(last.getBoolean("hasMore"))
  }

  @Test
  fun exportImageKeepsTheBytesOfAPng() {
    val export = call { exportImageByJs("2", it) }
    val file = File(export.getString("path"))
    // The PNG keeps its extension and its exact bytes, and size matches the exported file's
    // length.
    assertTrue(file.name.endsWith(".png"))
    assertArrayEquals(File(folder.root, "Camera/b.png").readBytes(), file.readBytes())
    assertEquals(file.length(), export.getLong("size"))
  }

  @Test
  fun loadThumbnailAnswersAJpegDataUri() {
    // The thumbnail arrives as a JPEG data URI in the path field.
    decodesAsImage(call { loadThumbnailByJs("1", it) }.getString("path"))
  }

  @Test
  fun readExportImageAnswersOnlyFilesDirectlyInTheExportFolder() {
    val path = call { exportImageByJs("1", it) }.getString("path")
    val data = call { readExportImageByJs(path, it) }.getString("data")
    assertArrayEquals(File(path).readBytes(), Base64.decode(data, Base64.DEFAULT))
    // Three paths are refused: a copy in the cache folder, a copy in a subfolder of the export
    // folder, and a path that climbs out of the export folder with "..".
    val outside = File(UTSAndroid.getAppContext()!!.cacheDir, "outside.jpg").apply { writeBytes(File(path).readBytes()) }
    val nested = File(File(path).parentFile, "sub/inner.jpg").apply { parentFile!!.mkdirs(); writeBytes(File(path).readBytes()) }
    for (refused in listOf(outside, nested, File(File(path).parentFile, "../outside.jpg"))) {
      assertEquals("照片文件无效", call { readExportImageByJs(refused.path, it) }.getString("error"))
    }
  }

  @Test
  fun listVideoAlbumsPutsAllFirstThenEachVideoFolder() {
    val albums = call { listVideoAlbumsByJs(it) }.getJSONArray("items")
    // The list holds the all album plus Movies, and each counts both videos.
    assertEquals(2, albums.length())
    assertEquals("最近视频", albums.getJSONObject(0).getString("name"))
    assertEquals(2, albums.getJSONObject(0).getInt("count"))
    assertEquals("Movies", albums.getJSONObject(1).getString("name"))
    assertEquals(2, albums.getJSONObject(1).getInt("count"))
  }

  @Test
  fun listVideosAnswersDurationsAndThumbnails() {
    val page = call { listVideosByJs("all", 0, 20, it) }
    assertEquals(listOf("4", "3"), ids(page))
    // Index 1 is id 3, v.mp4. Its 500 ms comes from the provider's duration column, which jcodec
    // reads from the MP4.
    val item = page.getJSONArray("items").getJSONObject(1)
    assertEquals(500, item.getLong("duration"))
    assertTrue(File(item.getString("thumb")).isFile)
  }

  @Test
  fun loadVideoThumbnailAnswersADecodedFrame() {
    // The provider answers a video thumbnail request with the first frame, decoded by jcodec and
    // saved as JPEG.
    decodesAsImage(call { loadVideoThumbnailByJs("3", it) }.getString("path"))
  }

  @Test
  fun exportVideoCopiesTheOriginal() {
    val export = call { exportVideoByJs("3", it) }
    assertArrayEquals(File(folder.root, "Movies/v.mp4").readBytes(), File(export.getString("path")).readBytes())
  }

  @Test
  fun badOrUnknownIdsAreRefused() {
    // A non-numeric id and an unknown numeric id get the same refusal; images and videos use
    // different messages.
    assertEquals("照片已失效", call { exportImageByJs("x", it) }.getString("error"))
    assertEquals("照片已失效", call { loadThumbnailByJs("99", it) }.getString("error"))
    assertEquals("视频已失效", call { loadVideoThumbnailByJs("99", it) }.getString("error"))
    assertEquals("视频已失效", call { exportVideoByJs("x", it) }.getString("error"))
  }
}
