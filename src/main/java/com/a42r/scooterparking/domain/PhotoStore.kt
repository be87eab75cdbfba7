package com.a42r.scooterparking.domain

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** App-private storage for parking photos. One subfolder per report. */
class PhotoStore(private val context: Context) {

    /** Encodes a downscaled thumbnail of a photo as JPEG bytes (null if it can't be decoded). */
    val jpegEncoder: JpegEncoder = JpegEncoder { file, displayMaxDim, quality ->
        thumbnail(file, displayMaxDim)?.let { bmp ->
            ByteArrayOutputStream().use { baos ->
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                baos.toByteArray()
            }
        }
    }

    /**
     * Created on every access so callers can write without checking that the folder exists.
     */
    val photosRoot: File get() = File(context.filesDir, "photos").apply { mkdirs() }

    /** Allocate a fresh capture target for [reportDirId] (created if needed). */
    fun newCapture(reportDirId: String): File {
        val dir = File(photosRoot, reportDirId).apply { mkdirs() }
        // Millisecond time of day keeps names unique within a report on the same day; names repeat
        // across days, so a clash overwrites.
        val stamp = SimpleDateFormat("HHmmss_SSS", Locale.US).format(Date())
        return File(dir, "photo_$stamp.jpg")
    }

    fun delete(reportDirId: String) {
        // Removes the report's photos along with its send and blurred subfolders.
        File(photosRoot, reportDirId).deleteRecursively()
    }

    /**
     * Copy a picked image (SAF / gallery) into the app directory.
     *
     * When ACCESS_MEDIA_LOCATION is granted, the original bytes are requested
     * ([MediaStore.setRequireOriginal]) so the EXIF location is kept. Otherwise
     * the URI is read as provided.
     *
     * @throws IOException if the URI cannot be opened
     */
    fun copy(uri: Uri, dest: File) {
        val input = openOriginal(uri) ?: throw IOException("Cannot open $uri")
        input.use { inp -> dest.outputStream().use { out -> inp.copyTo(out) } }
    }

    private fun openOriginal(uri: Uri): InputStream? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_MEDIA_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // getMediaUri can throw for document URIs that MediaStore does not back; the failure
            // falls back to the plain URI read below.
            val mediaUri = runCatching {
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    MediaStore.getMediaUri(context, uri)
                } else {
                    uri
                }
            }.getOrNull()
            // setRequireOriginal only applies to MediaStore URIs, so other providers skip straight
            // to the plain read.
            if (mediaUri != null && mediaUri.authority == MediaStore.AUTHORITY) {
                val original = runCatching {
                    context.contentResolver.openInputStream(
                        MediaStore.setRequireOriginal(mediaUri)
                    )
                }.getOrNull()
                // If the original cannot be opened, the redacted stream provided by the URI is
                // used instead.
                if (original != null) return original
            }
        }
        return context.contentResolver.openInputStream(uri)
    }

    /**
     * Location + capture time embedded in a photo's EXIF (null where absent).
     *
     * @property takenAt capture time as epoch millis, or null if no EXIF date
     */
    data class PhotoMeta(val takenAt: Long?, val lat: Double?, val lng: Double?)

    /** Location + capture time embedded in a photo's EXIF. */
    fun photoMeta(file: File): PhotoMeta = try {
        val exif = ExifInterface(file.absolutePath)
        /**
         * A 0,0 fix is treated as no location, so a zeroed GPS block is not reported as a real
         * position.
         */
        val ll = exif.latLong.takeUnless { it == null || (it[0] == 0.0 && it[1] == 0.0) }
        PhotoMeta(exifTime(exif), ll?.get(0), ll?.get(1))
    } catch (_: Exception) {
        PhotoMeta(null, null, null)
    }

    private fun exifTime(exif: ExifInterface): Long? {
        val raw = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            ?: exif.getAttribute(ExifInterface.TAG_DATETIME) ?: return null
        // EXIF stores local time only; the OffsetTime* tags carry the zone.
        val offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL)
            ?: exif.getAttribute(ExifInterface.TAG_OFFSET_TIME)
        return runCatching {
            val f = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            // The offset is stored as "+HH:MM", so prefixing "GMT" forms a zone id; with no offset
            // the parse uses the device default zone.
            offset?.let { f.timeZone = TimeZone.getTimeZone("GMT$it") }
            f.parse(raw.trim())?.time
        }.getOrNull()?.takeIf { it > 0 }
    }

    /** A `content://` URI for a privately-stored photo (for intent sharing). */
    fun contentUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    /**
     * Prepare stripped copies for sending (see [JpegMeta]): longest side
     * capped at [maxDim], bitmap re-encoded so EXIF and GPS drop out. Best
     * effort: unreadable photos are skipped.
     */
    fun makeSendCopies(
        reportDirId: String,
        photos: List<File>,
        maxDim: Int = 1280,
        quality: Int = 80,
    ): List<File> {
        // Send copies live in their own "send" subfolder and overwrite earlier copies of the same
        // photo, since the name depends only on the source name.
        val dir = File(File(photosRoot, reportDirId), OriginalsPurge.SEND_DIR).apply { mkdirs() }
        val out = ArrayList<File>()
        // Non-files are skipped and undecodable photos are dropped, so the result can be shorter
        // than the input.
        for (src in photos.filter { it.isFile }) {
            val bmp = downsample(src, maxDim) ?: continue
            val dest = File(dir, OriginalsPurge.sendCopyName(src))
            writeJpeg(bmp, dest, quality)
            out += dest
        }
        return out
    }

    /**
     * Write a blurred copy (see [PhotoRedactor]) under `<dir>/blurred/`,
     * downsampled AND re-encoded so no EXIF — location or otherwise — survives
     * in the copy.
     */
    fun makeBlurredCopy(
        file: File,
        boxes: List<NormBox>,
        mode: RedactMode = RedactMode.BLUR,
        pad: Float = Privacy.PAD_FRACTION,
        maxDim: Int = 1280,
        quality: Int = 85,
    ): File? {
        val bmp = downsample(file, maxDim) ?: return null
        val redacted = PhotoRedactor.redact(bmp, boxes, mode, pad)
        // The blurred folder sits beside the source photo; reportDirOf relies on this one-level
        // depth.
        val outDir = File(file.parentFile, BLURRED_DIR).apply { mkdirs() }
        val out = File(outDir, "${file.nameWithoutExtension}_blurred.jpg")
        writeJpeg(redacted, out, quality)
        return out
    }

    /** Stripped, redacted copy with a privacy config applied. */
    fun makeRedactedCopy(file: File, p: PhotoPrivacy): File? =
        makeBlurredCopy(file, p.redactBoxes, p.redactMode, p.redactPad)

    /** Blurred preview bitmap, longest side capped at [maxDim]. */
    fun blurredPreview(file: File, boxes: List<NormBox>, maxDim: Int): Bitmap? =
        thumbnail(file, maxDim)?.let { PhotoRedactor.redact(it, boxes) }

    /** Redacted preview bitmap with a privacy config applied. */
    fun redactedPreview(file: File, p: PhotoPrivacy, maxDim: Int): Bitmap? =
        thumbnail(file, maxDim)?.let { PhotoRedactor.redact(it, p) }

    private fun writeJpeg(bmp: Bitmap, out: File, quality: Int) {
        val jpeg = ByteArrayOutputStream().use { baos ->
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            baos.toByteArray()
        }
        // Re-encoding already drops the source EXIF; JpegMeta.strip is applied on top so no
        // metadata segment the encoder writes reaches the file.
        out.writeBytes(JpegMeta.strip(jpeg))
    }

    /** Display size (post-EXIF) in px, or null if undecodable (header-only read). */
    fun displaySize(file: File): Pair<Int, Int>? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        // A failed header read leaves the sizes at zero or below, which signals an undecodable
        // file.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val o = orientationOf(file)
        // Orientation may swap width and height, so the reported size matches what is displayed.
        return o.displaySize(opts.outWidth, opts.outHeight)
    }

    /**
     * Crop a region in display space, decoding only that region with a
     * power-of-two inSampleSize chosen from [maxDim].
     */
    fun region(file: File, box: NormBox, maxDim: Int): Bitmap? = runCatching {
        val orientation = orientationOf(file)
        val full = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BitmapRegionDecoder.newInstance(file.absolutePath)
        } else {
            @Suppress("DEPRECATION")
            BitmapRegionDecoder.newInstance(file.absolutePath, false)
        }
        try {
            // The display-space box is mapped back into raw pixel space first, because the region
            // decoder reads the unrotated file; a box that maps to no pixels yields null.
            val raw = BoxGeometry.toPixels(orientation.displayToRaw(box), full.width, full.height)
                ?: return null
            // Pick a power-of-two inSampleSize that keeps the longest side >= maxDim.
            var sample = 1
            // Doubles the sample only while the halved longest side still reaches maxDim, so the
            // decoded region never falls below maxDim unless the crop was already smaller.
            // Example: a 5000 px side with maxDim 1280 gives sample 2 (2500), then 4 (1250 < 1280
            // stops), so sample stays 2.
            while (maxOf(raw.width, raw.height) / (sample * 2) >= maxDim) sample *= 2
            val rect = Rect(raw.left, raw.top, raw.right, raw.bottom)
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = full.decodeRegion(rect, opts) ?: return null
            // The decoded region is in raw orientation and is rotated here so the caller gets it
            // upright.
            orient(bmp, orientation)
        } finally {
            // The decoder holds native resources and is released on every path, including the
            // early null returns.
            full.recycle()
        }
    }.getOrNull()

    /**
     * OCR crops for the ID box: the padded region, upscaled when
     * [IdReader.scaleFor] asks for it, encoded as a base64 JPEG once per
     * rotation in [IdReader.ROTATIONS].
     */
    fun idCrops(file: File, box: NormBox): List<String>? {
        // A cap of 3200 keeps enough resolution for OCR while the sample keeps memory bounded.
        val base = region(file, IdReader.paddedBox(box), maxDim = 3200) ?: return null
        val scale = IdReader.scaleFor(base.width, base.height)
        val raw = if (scale > 1f) {
            Bitmap.createScaledBitmap(
                base,
                (base.width * scale).toInt().coerceAtLeast(1),
                (base.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            base
        }
        // One encoding per rotation, in ROTATIONS order, so the caller can try each orientation of
        // the ID.
        return IdReader.ROTATIONS.map { deg ->
            val rotated = if (deg == 0) {
                raw
            } else {
                val m = Matrix().apply { postRotate(deg.toFloat()) }
                Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
            }
            val jpeg = ByteArrayOutputStream().use { baos ->
                rotated.compress(Bitmap.CompressFormat.JPEG, IdReader.JPEG_QUALITY, baos)
                baos.toByteArray()
            }
            Base64.encodeToString(jpeg, Base64.NO_WRAP)
        }
    }

    private fun downsample(file: File, maxDim: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        if (opts.outWidth <= 0) return null
        var sample = 1
        // Either side counts, so the sampled decode keeps both sides at or above maxDim where the
        // source allows. Example: 4000x3000 with maxDim 1280 gives sample 2 (2000x1500); the exact
        // cap is applied after rotation below.
        while (opts.outWidth / (sample * 2) >= maxDim ||
            opts.outHeight / (sample * 2) >= maxDim
        ) {
            sample *= 2
        }
        val sampled = BitmapFactory.Options().apply { inSampleSize = sample }
        val raw = BitmapFactory.decodeFile(file.absolutePath, sampled) ?: return null
        val oriented = applyExifRotation(file, raw)
        // Runs after EXIF rotation so maxDim caps the displayed longest side, not the raw sensor
        // side.
        if (maxOf(oriented.width, oriented.height) <= maxDim) return oriented
        val scale = maxDim.toFloat() / maxOf(oriented.width, oriented.height)
        return Bitmap.createScaledBitmap(
            oriented,
            (oriented.width * scale).toInt().coerceAtLeast(1),
            (oriented.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    private fun applyExifRotation(file: File, bmp: Bitmap): Bitmap =
        orient(bmp, orientationOf(file))

    private fun orientationOf(file: File): ExifOrientation = try {
        ExifOrientation.of(
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        )
    } catch (_: Exception) {
        ExifOrientation.NORMAL
    }

    /** Apply an EXIF orientation (rotate + optional mirror) to a decoded bitmap. */
    private fun orient(bmp: Bitmap, o: ExifOrientation): Bitmap {
        if (o == ExifOrientation.NORMAL) return bmp
        val m = Matrix().apply {
            postRotate(o.degrees.toFloat())
            // The mirror is applied after the rotation, since Matrix post-operations run in call
            // order.
            if (o.mirror) postScale(-1f, 1f)
        }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    /** Downscaled thumbnail, or null if [file] is not a regular file. */
    fun thumbnail(file: File, maxDim: Int): Bitmap? =
        if (file.isFile) downsample(file, maxDim) else null

    /** Base64-encoded (no line wraps) downscaled JPEG. */
    fun base64Jpeg(file: File, maxDim: Int = 1024, quality: Int = 70): String? {
        val bmp = downsample(file, maxDim) ?: return null
        val out = ByteArrayOutputStream().use { baos ->
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            baos.toByteArray()
        }
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    companion object {
        /** Subdirectory holding the blurred copies generated from a report's photos. */
        const val BLURRED_DIR = "blurred"

        /**
         * The report directory a [photo][File] belongs to: photos live directly
         * in it, blurred copies one level deeper, in [BLURRED_DIR], and the
         * copies that go out in its [OriginalsPurge.SEND_DIR]. Null for an
         * unparented path.
         */
        fun reportDirOf(photo: File): File? =
            photo.parentFile?.let { parent ->
                if (parent.name == BLURRED_DIR) parent.parentFile else parent
            }?.let { dir -> if (dir.name == OriginalsPurge.SEND_DIR) dir.parentFile else dir }
    }
}
