/*
 * Exposes the media gallery calls to the UTS/JS layer as top-level functions. Each plain function
 * hands its arguments and a string callback to HaokaMediaGalleryNative, and each ByJs variant
 * turns a UTSCallback into that Kotlin function type before calling the plain one. The adapter is
 * kept in callback.fnJS, so repeated calls with the same UTSCallback reuse one function object.
 * manageLimitedAccess is the only call that never reaches the native class.
 */
package uts.sdk.modules.haokaMediaGallery

import io.dcloud.uts.UTSCallback
import uts.haoka.mediagallery.HaokaMediaGalleryNative

// *ByJs 包装：复用 UTSCallback 上缓存的 fnJS，没有时先创建一个转发到 callback 的函数并缓存，再交给对应的普通包装。
fun listAlbums(callback: (json: String) -> Unit) {
	// The callback is passed on unchanged, so it runs on whatever thread the native side uses to
	// answer.
	HaokaMediaGalleryNative.listAlbums(callback)
}
fun listAlbumsByJs(callback: UTSCallback) {
	// The if-expression yields either the cached adapter or the one just stored. The cast then
	// turns the untyped fnJS field back into the function type that listAlbums expects.
	listAlbums((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}

/**
 * offset and limit are passed through without any checks here.
 */
fun listImages(albumId: String, offset: Int, limit: Int, callback: (json: String) -> Unit) {
	HaokaMediaGalleryNative.listImages(albumId, offset, limit, callback)
}
fun listImagesByJs(albumId: String, offset: Int, limit: Int, callback: UTSCallback) {
	listImages(albumId, offset, limit, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		// The adapter invokes the UTSCallback with the result string as its only argument.
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}

fun exportImage(assetId: String, callback: (json: String) -> Unit) {
	HaokaMediaGalleryNative.exportImage(assetId, callback)
}
fun exportImageByJs(assetId: String, callback: UTSCallback) {
	exportImage(assetId, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}

fun loadThumbnail(assetId: String, callback: (json: String) -> Unit) {
	HaokaMediaGalleryNative.loadThumbnail(assetId, callback)
}
fun loadThumbnailByJs(assetId: String, callback: UTSCallback) {
	loadThumbnail(assetId, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}

fun loadVideoThumbnail(assetId: String, callback: (json: String) -> Unit) {
	HaokaMediaGalleryNative.loadVideoThumbnail(assetId, callback)
}
fun loadVideoThumbnailByJs(assetId: String, callback: UTSCallback) {
	loadVideoThumbnail(assetId, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}

/**
 * Takes a file path instead of an asset id, and the string goes to the native side as given.
 */
fun readExportImage(path: String, callback: (json: String) -> Unit) {
	HaokaMediaGalleryNative.readExportImage(path, callback)
}
fun readExportImageByJs(path: String, callback: UTSCallback) {
	readExportImage(path, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}

fun listVideoAlbums(callback: (json: String) -> Unit) {
	HaokaMediaGalleryNative.listVideoAlbums(callback)
}
fun listVideoAlbumsByJs(callback: UTSCallback) {
	listVideoAlbums((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}

/**
 * Mirrors listImages, passing the same album id, offset and limit through to the native video
 * listing.
 */
fun listVideos(albumId: String, offset: Int, limit: Int, callback: (json: String) -> Unit) {
	HaokaMediaGalleryNative.listVideos(albumId, offset, limit, callback)
}
fun listVideosByJs(albumId: String, offset: Int, limit: Int, callback: UTSCallback) {
	listVideos(albumId, offset, limit, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}

fun exportVideo(assetId: String, callback: (json: String) -> Unit) {
	HaokaMediaGalleryNative.exportVideo(assetId, callback)
}
fun exportVideoByJs(assetId: String, callback: UTSCallback) {
	exportVideo(assetId, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}

// Android 端直接回调 ok
fun manageLimitedAccess(callback: (json: String) -> Unit) { callback("{\"ok\":true}") }
/**
 * manageLimitedAccess answers synchronously, so the JS callback receives {"ok":true} before this
 * function returns.
 */
fun manageLimitedAccessByJs(callback: UTSCallback) {
	manageLimitedAccess((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun(result: String) { callback(result) }
		callback.fnJS
	}) as (result: String) -> Unit)
}
