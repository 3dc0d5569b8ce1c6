/*
 * Exposes the device's MediaStore images and videos to a script layer as JSON strings: album lists
 * with counts and covers, newest-first pages of items, cached JPEG thumbnails, and copies of
 * originals in the app cache. Each public method hands its work to run, which executes it on a new
 * thread and passes the serialized JSONObject to the callback on the main looper, with ok false
 * and an error message when the work throws an Exception. Thumbnails are written once per item id
 * and modification time and reused afterward. Exported files land in one export directory, and
 * readExportImage reads only from there.
 */
package uts.haoka.mediagallery

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Size
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object HaokaMediaGalleryNative {
  /**
   * Callbacks are only ever posted through this handler, so they run on the main thread rather
   * than on the worker.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Image collection that all image queries, thumbnail lookups and exports resolve against; ids
   * are appended to it with ContentUris.
   */
  private val baseUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

  /**
   * Starts a fresh thread per call, with no pool or queue, so concurrent calls run in parallel.
   */
  private fun run(callback: (String) -> Unit, task: () -> JSONObject) {
    Thread {
      val result = try {
        task()
      } catch (e: Exception) {
        // A null exception message falls back to a fixed text, so the error field is always a
        // string.
        JSONObject()
          .put("ok", false)
          .put("error", e.message ?: "读取相册失败")
      }
      main.post { callback(result.toString()) }
    }.start()
  }

  /**
   * The lookups below use getColumnIndexOrThrow, so a column missing here fails the whole call
   * through run.
   */
  private fun imageColumns(): Array<String> = arrayOf(
    MediaStore.Images.Media._ID,
    MediaStore.Images.Media.BUCKET_ID,
    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    MediaStore.Images.Media.DATE_MODIFIED,
    MediaStore.Images.Media.MIME_TYPE
  )

  /**
   * Returns the absolute path of a cached JPEG, or an empty string when there is no app context or
   * the platform returns no bitmap or it cannot be written. The name includes DATE_MODIFIED, so an
   * item edited after caching maps to a new file; for example, id 42 modified at 1700 becomes
   * 42-1700.jpg.
   */
  private fun thumbnail(id: Long, modified: Long): String {
    val context = UTSAndroid.getAppContext() ?: return ""
    val dir = File(context.cacheDir, "haoka-gallery-thumbs")
    dir.mkdirs()
    val file = File(dir, "$id-$modified.jpg")
    // Only a non-empty existing file counts as a cache hit; a zero-length file is treated as
    // absent and rewritten.
    if (file.isFile && file.length() > 0) return file.absolutePath
    val uri = ContentUris.withAppendedId(baseUri, id)
    // API 29+ asks the resolver for a thumbnail bounded by 240x240, and older releases use the
    // MINI_KIND store. Either branch may throw, and callers turn that into an empty thumb.
    val bitmap = if (Build.VERSION.SDK_INT >= 29) {
      context.contentResolver.loadThumbnail(uri, Size(240, 240), null)
    } else {
      @Suppress("DEPRECATION")
      MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
    } ?: return ""
    return save(bitmap, file)
  }

  /**
   * Writes the bitmap as a JPEG under a name of its own and then renames it to file, so a
   * concurrent call never takes a partly written file for a cached one, and a failed write is not
   * kept. Returns file's absolute path, or an empty string when the write fails.
   */
  private fun save(bitmap: Bitmap, file: File): String {
    val part = File(file.parentFile, file.name + "." + UUID.randomUUID())
    val written = FileOutputStream(part).use { stream ->
      bitmap.compress(Bitmap.CompressFormat.JPEG, 78, stream)
    }
    bitmap.recycle()
    if (!written || !part.renameTo(file)) { part.delete(); return "" }
    return file.absolutePath
  }

  /**
   * Scans every image once, newest added first with ties broken by id. The result is a synthetic
   * "all" entry followed by one entry per BUCKET_ID, in the order the buckets are first met.
   */
  fun listAlbums(callback: (String) -> Unit) {
    run(callback) {
      val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("无法读取系统相册")
      val albums = JSONArray()
      val buckets = LinkedHashMap<String, JSONObject>()
      var all = 0
      var cover = ""
      context.contentResolver.query(
        baseUri,
        imageColumns(),
        null,
        null,
        MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC"
      )?.use { cursor ->
        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
        val bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
        val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
        while (cursor.moveToNext()) {
          all += 1
          // Images with a null bucket id are grouped together under the empty-string key.
          val bucketId = cursor.getString(bucketIndex) ?: ""
          val assetId = cursor.getLong(idIndex)
          val modified = cursor.getLong(dateIndex)
          // Retries on each row until one thumbnail succeeds; after that the check skips, so later
          // rows cost no extra work here.
          if (cover.isEmpty()) cover = try { thumbnail(assetId, modified) } catch (_: Exception) { "" }
          // A bucket's name and cover come from its first row, which is its newest image. For the
          // very first row this call hits the file just cached for the overall cover.
          val album = buckets.getOrPut(bucketId) {
            JSONObject()
              .put("id", bucketId)
              .put("name", cursor.getString(nameIndex) ?: "其他相册")
              .put("count", 0)
              .put("cover", try { thumbnail(assetId, modified) } catch (_: Exception) { "" })
          }
          album.put("count", album.getInt("count") + 1)
        }
        // Added inside the cursor block and before the buckets, so it comes first whenever the
        // query yields a cursor and is absent when it does not.
        albums.put(JSONObject().put("id", "all").put("name", "最近项目").put("count", all).put("cover", cover))
      }
      for (album in buckets.values) albums.put(album)
      JSONObject().put("ok", true).put("items", albums)
    }
  }

  /**
   * Walks the cursor from the start on every call rather than paging in SQL, using the same
   * ordering as listAlbums.
   */
  fun listImages(albumId: String, offset: Int, limit: Int, callback: (String) -> Unit) {
    run(callback) {
      val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("无法读取系统相册")
      // The "all" id means no filter; any other value is bound as a BUCKET_ID argument, so an
      // unknown id yields an empty page.
      val filter = if (albumId == "all") null else MediaStore.Images.Media.BUCKET_ID + "=?"
      val args = filter?.let { arrayOf(albumId) }
      // Limit is clamped to 1..80, so 0 still returns up to one item and 500 returns at most 80.
      val max = limit.coerceIn(1, 80)
      val images = JSONArray()
      var hasMore = false
      var nextIndex = 0
      context.contentResolver.query(
        baseUri,
        imageColumns(),
        filter,
        args,
        MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC"
      )?.use { cursor ->
        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
        val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
        var index = 0
        while (cursor.moveToNext()) {
          // nextOffset is one past the last row visited. With 10 rows, offset 2 and limit 3, rows
          // 0-1 are skipped, rows 2-4 are added, and row 5 finds the page full, so hasMore is true
          // and nextOffset is 5.
          nextIndex = index + 1
          // A negative offset acts as 0. An offset past the end skips every row, leaving an empty
          // page and nextOffset equal to the row count.
          if (index < offset.coerceAtLeast(0)) {
            index += 1
            continue
          }
          // Fullness is tested on the row after the last one added, so hasMore is true only if
          // another row exists. With 4 rows, offset 2 and limit 2, the loop ends naturally and
          // hasMore stays false.
          if (images.length() >= max) {
            hasMore = true
            // The next page starts at the row that did not fit
            nextIndex = index
            break
          }
          val assetId = cursor.getLong(idIndex)
          val modified = cursor.getLong(dateIndex)
          images.put(
            JSONObject()
              .put("id", assetId.toString())
              .put("thumb", try { thumbnail(assetId, modified) } catch (_: Exception) { "" })
          )
          index += 1
        }
      }
      // An empty library or a null cursor gives an empty page with hasMore false and nextOffset 0.
      JSONObject()
        .put("ok", true)
        .put("items", images)
        .put("hasMore", hasMore)
        .put("nextOffset", nextIndex)
    }
  }

  /**
   * Copies one image into the export directory under a random name and replies with its path and
   * byte size.
   */
  fun exportImage(assetId: String, callback: (String) -> Unit) {
    run(callback) {
      val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("无法读取系统相册")
      val id = assetId.toLongOrNull() ?: throw IllegalArgumentException("照片已失效")
      val uri = ContentUris.withAppendedId(baseUri, id)
      // An unknown type defaults to image/jpeg. Any type not in the list, HEIC/HEIF included, gets
      // jpg, which matches the JPEG written for those.
      val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
      val extension = when (mime) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        else -> "jpg"
      }
      val dir = File(context.cacheDir, "haoka-gallery-export")
      dir.mkdirs()
      val file = File(dir, UUID.randomUUID().toString() + "." + extension)
      // Opening the stream here makes an unreadable item fail before any decoding. The HEIC path
      // closes it and decodes from the uri instead.
      val input = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("照片无法读取")
      if (mime == "image/heic" || mime == "image/heif") {
        input.close()
        // HEIC/HEIF is decoded and re-encoded as JPEG at quality 96. API 28+ uses ImageDecoder;
        // older releases try BitmapFactory, and a null result becomes the unsupported-format
        // error.
        val bitmap = if (Build.VERSION.SDK_INT >= 28) {
          ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri))
        } else {
          context.contentResolver.openInputStream(uri)?.use { part -> BitmapFactory.decodeStream(part) }
        } ?: throw IllegalStateException("照片格式不受支持")
        FileOutputStream(file).use { output ->
          bitmap.compress(Bitmap.CompressFormat.JPEG, 96, output)
        }
        bitmap.recycle()
      } else {
        // Other formats are streamed byte for byte, so the export keeps the original encoding.
        input.use { source -> FileOutputStream(file).use { output -> source.copyTo(output) } }
      }
      JSONObject().put("ok", true).put("path", file.absolutePath).put("size", file.length())
    }
  }

  /**
   * Reads the item's current DATE_MODIFIED so the cache key matches the one used by listImages. It
   * then returns the thumbnail as a base64 JPEG data URI rather than a path; a missing row gives
   * the invalid-photo error.
   */
  fun loadThumbnail(assetId: String, callback: (String) -> Unit) {
    run(callback) {
      val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("无法读取系统相册")
      val id = assetId.toLongOrNull() ?: throw IllegalArgumentException("照片已失效")
      val uri = ContentUris.withAppendedId(baseUri, id)
      val modified = context.contentResolver.query(
        uri,
        arrayOf(MediaStore.Images.Media.DATE_MODIFIED),
        null,
        null,
        null
      )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
        ?: throw IllegalArgumentException("照片已失效")
      val path = thumbnail(id, modified)
      if (path.isEmpty()) throw IllegalStateException("缩略图读取失败")
      JSONObject().put("ok", true).put("path", "data:image/jpeg;base64," + Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP))
    }
  }

  /**
   * Returns base64 data only for a file whose canonical path sits directly in the canonical export
   * directory. Because both sides are canonicalized, ".." segments that resolve elsewhere fail the
   * parent check, as does a file in a subfolder.
   */
  fun readExportImage(path: String, callback: (String) -> Unit) {
    run(callback) {
      val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("无法读取照片文件")
      val root = File(context.cacheDir, "haoka-gallery-export").canonicalFile
      val file = File(path).canonicalFile
      if (file.parentFile != root || !file.isFile) throw IllegalArgumentException("照片文件无效")
      JSONObject().put("ok", true).put("data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
    }
  }

  /**
   * Video collection used by every video method, parallel to baseUri for images.
   */
  private val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

  private fun videoColumns(): Array<String> = arrayOf(
    MediaStore.Video.Media._ID,
    MediaStore.Video.Media.BUCKET_ID,
    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
    MediaStore.Video.Media.DATE_MODIFIED,
    MediaStore.Video.Media.DURATION
  )

  /**
   * Uses the same caching scheme as thumbnail, kept in its own directory and reading from the
   * video collection.
   */
  private fun videoThumbnail(id: Long, modified: Long): String {
    val context = UTSAndroid.getAppContext() ?: return ""
    val dir = File(context.cacheDir, "haoka-gallery-video-thumbs")
    dir.mkdirs()
    val file = File(dir, "$id-$modified.jpg")
    if (file.isFile && file.length() > 0) return file.absolutePath
    val bitmap = if (Build.VERSION.SDK_INT >= 29) {
      context.contentResolver.loadThumbnail(ContentUris.withAppendedId(videoUri, id), Size(240, 240), null)
    } else {
      @Suppress("DEPRECATION")
      MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
    } ?: return ""
    return save(bitmap, file)
  }

  /**
   * Video counterpart of loadThumbnail, with the same DATE_MODIFIED cache-key lookup and the same
   * data URI reply.
   */
  fun loadVideoThumbnail(assetId: String, callback: (String) -> Unit) {
    run(callback) {
      val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("无法读取系统视频")
      val id = assetId.toLongOrNull() ?: throw IllegalArgumentException("视频已失效")
      val uri = ContentUris.withAppendedId(videoUri, id)
      val modified = context.contentResolver.query(
        uri,
        arrayOf(MediaStore.Video.Media.DATE_MODIFIED),
        null,
        null,
        null
      )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null } ?: throw IllegalArgumentException("视频已失效")
      val path = videoThumbnail(id, modified)
      if (path.isEmpty()) throw IllegalStateException("视频封面读取失败")
      JSONObject().put("ok", true).put("path", "data:image/jpeg;base64," + Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP))
    }
  }

  /**
   * Builds video albums the same way as listAlbums, but the overall cover is taken from the bucket
   * covers instead of a separate thumbnail call.
   */
  fun listVideoAlbums(callback: (String) -> Unit) {
    run(callback) {
      val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("无法读取系统视频")
      val albums = JSONArray()
      val buckets = LinkedHashMap<String, JSONObject>()
      var all = 0
      var cover = ""
      context.contentResolver.query(videoUri, videoColumns(), null, null, MediaStore.Video.Media.DATE_ADDED + " DESC, " + MediaStore.Video.Media._ID + " DESC")?.use { cursor ->
        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
        val bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID)
        val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
        val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
        while (cursor.moveToNext()) {
          all += 1
          val assetId = cursor.getLong(idIndex)
          val bucketId = cursor.getString(bucketIndex) ?: ""
          val modified = cursor.getLong(dateIndex)
          val album = buckets.getOrPut(bucketId) {
            JSONObject().put("id", bucketId).put("name", cursor.getString(nameIndex) ?: "其他相册").put("count", 0).put("cover", try { videoThumbnail(assetId, modified) } catch (_: Exception) { "" })
          }
          album.put("count", album.getInt("count") + 1)
          // Takes the first non-empty bucket cover met while scanning. That is normally the bucket
          // of the newest video, whose cover is that video's own thumbnail.
          if (cover.isEmpty()) cover = album.getString("cover")
        }
      }
      // Added after the cursor block, so "all" leads the list even when the query returns null,
      // with count 0 and an empty cover.
      albums.put(JSONObject().put("id", "all").put("name", "最近视频").put("count", all).put("cover", cover))
      for (album in buckets.values) albums.put(album)
      JSONObject().put("ok", true).put("items", albums)
    }
  }

  /**
   * Follows the same paging rules as listImages and also returns each video's DURATION, which
   * MediaStore stores in milliseconds.
   */
  fun listVideos(albumId: String, offset: Int, limit: Int, callback: (String) -> Unit) {
    run(callback) {
      val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("无法读取系统视频")
      val filter = if (albumId == "all") null else MediaStore.Video.Media.BUCKET_ID + "=?"
      val args = filter?.let { arrayOf(albumId) }
      val max = limit.coerceIn(1, 80)
      val videos = JSONArray()
      var hasMore = false
      var nextIndex = 0
      context.contentResolver.query(videoUri, videoColumns(), filter, args, MediaStore.Video.Media.DATE_ADDED + " DESC, " + MediaStore.Video.Media._ID + " DESC")?.use { cursor ->
        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
        val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
        val durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
        var index = 0
        while (cursor.moveToNext()) {
          nextIndex = index + 1
          if (index < offset.coerceAtLeast(0)) {
            index += 1
            continue
          }
          if (videos.length() >= max) {
            hasMore = true
            // The next page starts at the row that did not fit
            nextIndex = index
            break
          }
          val assetId = cursor.getLong(idIndex)
          videos.put(JSONObject().put("id", assetId.toString()).put("thumb", try { videoThumbnail(assetId, cursor.getLong(dateIndex)) } catch (_: Exception) { "" }).put("duration", cursor.getLong(durationIndex)))
          index += 1
        }
      }
      JSONObject().put("ok", true).put("items", videos).put("hasMore", hasMore).put("nextOffset", nextIndex)
    }
  }

  /**
   * Copies the original video unchanged into the shared export directory, so readExportImage also
   * accepts the returned path.
   */
  fun exportVideo(assetId: String, callback: (String) -> Unit) {
    run(callback) {
      val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("无法读取系统视频")
      val id = assetId.toLongOrNull() ?: throw IllegalArgumentException("视频已失效")
      val uri = ContentUris.withAppendedId(videoUri, id)
      // Any unlisted type gets the mp4 extension, whatever its container.
      val mime = context.contentResolver.getType(uri) ?: "video/mp4"
      val extension = when (mime) {
        "video/quicktime" -> "mov"
        "video/x-m4v" -> "m4v"
        "video/3gpp" -> "3gp"
        else -> "mp4"
      }
      val dir = File(context.cacheDir, "haoka-gallery-export")
      dir.mkdirs()
      val file = File(dir, UUID.randomUUID().toString() + "." + extension)
      // use accepts the nullable stream, and the null check inside throws before any output file
      // is opened.
      context.contentResolver.openInputStream(uri).use { input ->
        if (input == null) throw IllegalStateException("视频无法读取")
        FileOutputStream(file).use { output -> input.copyTo(output) }
      }
      JSONObject().put("ok", true).put("path", file.absolutePath).put("size", file.length())
    }
  }
}
