/*
 * Stand-in for the device's media library (MediaStore, authority "media"). It serves a folder of
 * the user's files: every image and video under it is a row, and the folder it lies in is its
 * album (bucket). The rows sit in an in-memory SQLite table that answers the modules' queries on
 * content://media/external/{images,video}/media[/ID]; it also answers getType, opens an item's
 * file, and gives thumbnails: an image itself, or a video's first frame decoded by jcodec.
 */
package host

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.scale.AWTUtil
import org.robolectric.Robolectric

class MediaLibraryProvider : ContentProvider() {
  private val db: SQLiteDatabase = SQLiteDatabase.create(null)

  override fun onCreate(): Boolean {
    db.execSQL(
      "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, kind TEXT, mime_type TEXT, " +
        "bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER, " +
        "duration INTEGER)"
    )
    return true
  }

  private fun load(root: File) {
    root.walkTopDown().filter { it.isFile && it.extension.lowercase() in types }.sorted().forEach { file ->
      val mime = types.getValue(file.extension.lowercase())
      val kind = if (mime.startsWith("video/")) "video" else "images"
      val folder = file.parentFile
      val seconds = file.lastModified() / 1000
      db.insert("files", null, ContentValues().apply {
        put("_data", file.absolutePath)
        put("kind", kind)
        put("mime_type", mime)
        put("bucket_id", folder.absolutePath.lowercase().hashCode())
        put("bucket_display_name", folder.name)
        put("date_added", seconds)
        put("date_modified", seconds)
        if (kind == "video") put("duration", durationMillis(file))
      })
    }
  }

  private fun durationMillis(file: File): Long? = try {
    NIOUtils.readableChannel(file).use { channel ->
      (MP4Demuxer.createMP4Demuxer(channel).videoTrack.meta.totalDuration * 1000).toLong()
    }
  } catch (_: Exception) {
    null
  }

  // Paths are external/<kind>/media or external/<kind>/media/<id>.
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
    val where = StringBuilder("kind=?")
    val args = mutableListOf(uri.pathSegments[1])
    if (uri.pathSegments.size > 3) {
      where.append(" AND _id=?")
      args.add(uri.lastPathSegment!!)
    }
    if (selection != null) {
      where.append(" AND (").append(selection).append(")")
      args.addAll(selectionArgs.orEmpty())
    }
    return db.query("files", projection, where.toString(), args.toTypedArray(), null, null, sortOrder)
  }

  private fun column(uri: Uri, name: String): String? =
    query(uri, arrayOf(name), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

  private fun file(uri: Uri): File = File(column(uri, "_data") ?: throw FileNotFoundException(uri.toString()))

  override fun getType(uri: Uri): String? = column(uri, "mime_type")

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  // ContentResolver.loadThumbnail asks with EXTRA_SIZE; a video answers with a decoded frame.
  override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?): AssetFileDescriptor? {
    if (opts?.containsKey(ContentResolver.EXTRA_SIZE) != true || uri.pathSegments[1] != "video") {
      return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)
    }
    val frame = File.createTempFile("frame", ".jpg", context!!.cacheDir)
    AWTUtil.savePicture(FrameGrab.getFrameFromFile(file(uri), 0), "jpg", frame)
    return AssetFileDescriptor(ParcelFileDescriptor.open(frame, ParcelFileDescriptor.MODE_READ_ONLY), 0, frame.length())
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
    throw UnsupportedOperationException()

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()

  companion object {
    private val types = mapOf(
      "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
      "gif" to "image/gif", "heic" to "image/heic", "heif" to "image/heif",
      "mp4" to "video/mp4", "mov" to "video/quicktime", "m4v" to "video/x-m4v", "3gp" to "video/3gpp"
    )

    /** Registers the library under MediaStore's authority, serving the files under root. */
    fun register(root: File): MediaLibraryProvider =
      Robolectric.buildContentProvider(MediaLibraryProvider::class.java)
        .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        .get()
        .also { it.load(root) }
  }
}
