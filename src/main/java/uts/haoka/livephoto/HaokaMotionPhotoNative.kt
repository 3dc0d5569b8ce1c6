/*
 * Copies a picked image into a fresh cache folder, checks that it is a large enough JPEG or HEIF
 * carrying motion-photo markers, then splits it into a JPEG cover and an MP4 video. The embedded
 * video's start is found from an offset in the metadata, counted back from the end of the file, or
 * else by scanning the file's tail for an MP4 "ftyp" box. Results travel as a triple of cover
 * path, video path and message, where an empty message means success.
 */
package uts.haoka.livephoto

import android.net.Uri
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.UUID

object HaokaMotionPhotoNative {
  /**
   * Any exception from extract becomes a triple holding only a message, and the callback is always
   * posted to the main looper.
   */
  fun extractAsync(uri: Uri, callback: (String, String, String) -> Unit) {
    Thread {
      val result = try {
        extract(uri)
      } catch (error: Exception) {
        arrayOf("", "", error.message ?: "动态照片读取失败")
      }
      Handler(Looper.getMainLooper()).post {
        callback(result[0], result[1], result[2])
      }
    }.start()
  }

  private fun extract(uri: Uri): Array<String> {
    val context = UTSAndroid.getAppContext()
      ?: return arrayOf("", "", "无法读取系统相册")
    // A random folder per call keeps concurrent extractions from writing to the same files.
    val tempDir = File(context.cacheDir, "haoka-motion-" + UUID.randomUUID())
    if (!tempDir.mkdirs()) {
      return arrayOf("", "", "无法保存动态照片临时文件")
    }
    // Set only on success; any other way out removes the folder and what was copied into it.
    var kept = false
    try {
      val source = File(tempDir, "original")
      context.contentResolver.openInputStream(uri).use { input ->
        if (input == null) {
          return arrayOf("", "", "无法读取所选照片")
        }
        FileOutputStream(source).use { output -> input.copyTo(output) }
      }

      // The whole file is loaded into memory below, so anything over 80 MiB is refused first.
      if (source.length() > 80L * 1024L * 1024L) {
        return arrayOf("", "", "动态照片文件过大")
      }
      val bytes = source.readBytes()
      val isJpeg = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
      // HEIF files begin with an ISO BMFF "ftyp" box, whose type sits at bytes 4 to 7.
      val isHeif = bytes.size > 12 && String(bytes, 4, 4, Charsets.ISO_8859_1) == "ftyp"
      if (bytes.size < 64 * 1024 || (!isJpeg && !isHeif)) {
        return arrayOf("", "", "请选择原始 JPG 或 HEIC 动态照片")
      }
      // ISO-8859-1 maps each byte to one character, so the regexes below can search the raw XMP in
      // the first 512 KiB.
      val header = String(bytes, 0, minOf(bytes.size, 512 * 1024), Charsets.ISO_8859_1)
      val isMotionPhoto =
        "GCamera:MicroVideo" in header ||
        "Camera:MotionPhoto" in header ||
        "MotionPhoto" in header ||
        "Container:Directory" in header
      if (!isMotionPhoto) {
        return arrayOf("", "", "所选图片不是动态照片，请选择原始文件")
      }
      // For example, a 3,000,000-byte file with offset 1,200,000 gives an expected start of
      // 1,800,000, and the search runs from 1,798,976 to 1,801,024.
      val offsetValue = Regex("(?:GCamera:MicroVideoOffset|Camera:MotionPhotoOffset)[=\\\"]+([0-9]+)")
        .find(header)?.groupValues?.getOrNull(1)?.toIntOrNull()
        ?: Regex("Item:Mime=\\\"video/mp4\\\"[^>]*Item:Length=\\\"([0-9]+)\\\"")
          .find(header)?.groupValues?.getOrNull(1)?.toIntOrNull()
      val start =
        if (offsetValue != null && offsetValue in 100_000 until bytes.size) {
          val expectedStart = bytes.size - offsetValue
          findMp4Start(bytes, maxOf(0, expectedStart - 1024), minOf(bytes.size, expectedStart + 1024))
        } else {
          // Starting at the smallest start accepted below keeps a HEIF file's own leading type box
          // from being taken for the video.
          findMp4Start(bytes, maxOf(65_536, bytes.size - 20 * 1024 * 1024), bytes.size)
        }
      // A failed search returns -1, which this check also rejects.
      if (start < 65_536 || bytes.size - start < 100 * 1024) {
        return arrayOf("", "", "无法从该动态照片提取配对视频")
      }

      val cover = File(tempDir, "cover.jpg")
      val motion = File(tempDir, "motion.mp4")
      if (isJpeg) {
        FileOutputStream(cover).use { output -> output.write(bytes, 0, start) }
      } else {
        // A HEIF cover is decoded from the bytes before the video and re-encoded as JPEG at quality
        // 88.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, start)
          ?: return arrayOf("", "", "该手机的 HEIC 动态照片封面无法解码")
        FileOutputStream(cover).use { output ->
          bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
        }
        bitmap.recycle()
      }
      FileOutputStream(motion).use { output -> output.write(bytes, start, bytes.size - start) }
      // The cover and video files stay in the temporary folder for the caller.
      source.delete()
      kept = true
      return arrayOf(cover.absolutePath, motion.absolutePath, "")
    } finally {
      if (!kept) tempDir.deleteRecursively()
    }
  }

  // Looks for an MP4 "ftyp" box with a plausible size and returns the offset of the box start, or -1.
  private fun findMp4Start(bytes: ByteArray, from: Int, until: Int): Int {
    // Starting at index 4 leaves room to read the size field before "ftyp". The size is read
    // big-endian, the ByteBuffer default, as MP4 box sizes are stored.
    for (index in maxOf(4, from) until minOf(until, bytes.size - 8)) {
      if (bytes[index] != 'f'.code.toByte() || bytes[index + 1] != 't'.code.toByte() ||
        bytes[index + 2] != 'y'.code.toByte() || bytes[index + 3] != 'p'.code.toByte()) {
        continue
      }
      val size = ByteBuffer.wrap(bytes, index - 4, 4).int
      if (size in 8..4096 && index - 4 + size <= bytes.size) return index - 4
    }
    return -1
  }
}
