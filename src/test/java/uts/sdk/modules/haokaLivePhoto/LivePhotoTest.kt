/*
 * Tests the live-photo picker end to end. Each case joins cover bytes and the MP4 in video into
 * one file, has pick hand that file to the module as the picker's result, and waits for the
 * callback. The answer is cover path, video path and error text, where an empty error means
 * success. assertSplit compares both written files byte for byte.
 */
package uts.sdk.modules.haokaLivePhoto

import android.graphics.Bitmap
import host.Answer
import host.HostActivity
import host.answerPicker
import host.startHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LivePhotoTest {
  @get:Rule val folder = TemporaryFolder()
  /**
   * Set by setUp; answerPicker delivers the picker result to this activity.
   */
  private lateinit var activity: HostActivity

  // An MP4 of more than 100 KiB: an ftyp box, then an mdat box.
  private val video = ByteBuffer.allocate(24 + 8 + 110_000).putInt(24).put("ftypisom".toByteArray())
    .putInt(0x200).put("isommp41".toByteArray()).putInt(8 + 110_000).put("mdat".toByteArray()).array()

  @Before
  fun setUp() {
    activity = startHost()
  }

  // A real JPEG carrying the given XMP in APP1, padded past 64 KiB with a comment segment.
  private fun jpeg(xmp: String): ByteArray {
    val encoded = ByteArrayOutputStream().also {
      Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    // A JPEG marker segment is 0xFF, the marker, then a two-byte length that counts itself and the
    // body but not the marker, so a 65,000-byte body is stored with length 65,002.
    fun segment(marker: Int, body: ByteArray) =
      ByteBuffer.allocate(4 + body.size).put(0xFF.toByte()).put(marker.toByte()).putShort((body.size + 2).toShort()).put(body).array()
    // Both segments go right after the two-byte start-of-image marker, ahead of the encoder's own
    // segments.
    return encoded.copyOfRange(0, 2) + segment(0xE1, xmp.toByteArray()) + segment(0xFE, ByteArray(65_000)) +
      encoded.copyOfRange(2, encoded.size)
  }

  /**
   * The stated offset is the video's full size, 110,032 bytes, because each test appends the video
   * at the very end of the file.
   */
  private fun motionXmp(offset: Boolean) = "<x:xmpmeta><rdf:Description GCamera:MicroVideo=\"1\"" +
    (if (offset) " GCamera:MicroVideoOffset=\"${video.size}\"" else "") + "/></x:xmpmeta>"

  /**
   * Null cancels the picker. The call must come before answerPicker, which returns without
   * answering if no picker request was started.
   */
  private fun pick(bytes: ByteArray?): List<Any?> {
    val answer = Answer()
    pickLivePhotoByJs(answer.callback)
    answerPicker(activity, bytes?.let { File(folder.root, "picked.jpg").apply { writeBytes(it) } })
    return answer.await()
  }

  private fun assertSplit(image: ByteArray, answer: List<Any?>) {
    assertEquals("", answer[2])
    assertArrayEquals(image, File(answer[0] as String).readBytes())
    assertArrayEquals(video, File(answer[1] as String).readBytes())
  }

  @Test
  fun pickLivePhotoSplitsCoverAndVideo() {
    val image = jpeg(motionXmp(offset = true))
    assertSplit(image, pick(image + video))
  }

  @Test
  fun videoWithoutStatedOffsetIsFoundByTheTailScan() {
    val image = jpeg(motionXmp(offset = false))
    assertSplit(image, pick(image + video))
  }

  // A HEIF file begins with its own ftyp box, which the tail scan must pass over. Robolectric cannot
  // decode a HEIF cover, so reaching that step shows that the video was found.
  @Test
  fun heifVideoWithoutStatedOffsetIsFoundPastTheFilesOwnTypeBox() {
    // A 24-byte ftyp box with brand heic, then the motion marker text and zero padding up to
    // 70,024 bytes.
    val heif = ByteBuffer.allocate(24 + 70_000).putInt(24).put("ftypheic".toByteArray()).putInt(0)
      .put("mif1heic".toByteArray()).put("Camera:MotionPhoto=\"1\"".toByteArray()).array()
    assertEquals("该手机的 HEIC 动态照片封面无法解码", pick(heif + video)[2])
  }

  @Test
  fun cancelAndASecondPickWhileOpen() {
    assertEquals(listOf("", "", "cancel"), pick(null))
    val first = Answer()
    pickLivePhotoByJs(first.callback)
    val second = Answer()
    // Asked while the first picker is still open, the second call is answered at once with a busy
    // message. The first call stays pending and gets the file delivered below.
    pickLivePhotoByJs(second.callback)
    assertEquals(listOf("", "", "相册正在打开，请稍后再试"), second.await())
    val image = jpeg(motionXmp(offset = true))
    answerPicker(activity, File(folder.root, "first.jpg").apply { writeBytes(image + video) })
    assertSplit(image, first.await())
  }

  @Test
  fun refusesFilesThatAreNotMotionPhotos() {
    assertEquals("所选图片不是动态照片，请选择原始文件", pick(jpeg("<x:xmpmeta/>") + video)[2])
    // A motion flag with a stated offset but no video appended is refused with a different
    // message.
    assertEquals("无法从该动态照片提取配对视频", pick(jpeg(motionXmp(offset = true)))[2])
  }
}
