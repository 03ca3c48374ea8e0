/*
 * Draws a one-page QR sticker PDF for Android printing. The framework calls onLayout first, which
 * stores the chosen PrintAttributes in printAttributes and reports one page named after the
 * vehicle id. Then onWrite opens a PrintedPdfDocument with those attributes, paints the page
 * through drawStickerPage and copies the PDF into the destination descriptor. If no attributes
 * were ever supplied, both methods fall back to a square, margin-free colour page built by
 * buildStickerPrintAttributes. All drawing sizes are fractions of the canvas's shorter side, so
 * the layout scales to whatever page the printer picks.
 */
package com.lorleren.app.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument

import com.lorleren.app.profile.CustomerProfile

import java.io.FileOutputStream

private const val QR_STICKER_MEDIA_SIZE_ID = "STREET_SENTINEL_QR_STICKER_50MM"
private const val QR_STICKER_MEDIA_SIZE_LABEL = "Street Sentinel QR Sticker 50mm"

// 50 mm expressed in thousandths of an inch
private const val QR_STICKER_SIZE_MILS = 1969

class QrStickerPrintAdapter(
    private val context: Context,
    private val profile: CustomerProfile,
    private val qrBitmap: Bitmap
) : PrintDocumentAdapter() {

    /**
     * Written by onLayout and read by onWrite; it stays null until a layout has completed.
     */
    private var printAttributes: PrintAttributes? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) {
        // A cancelled layout reports cancellation and leaves printAttributes as it was.
        if (cancellationSignal?.isCanceled == true) {
            callback?.onLayoutCancelled()
            return
        }

        printAttributes = newAttributes ?: buildStickerPrintAttributes()

        // The vehicle id passes through safeFileName first, so an id of "AB 12/c" gives
        // "street_sentinel_qr_sticker_AB_12_c.pdf".
        val info = PrintDocumentInfo.Builder(
            "street_sentinel_qr_sticker_${safeFileName(profile.vehicleId)}.pdf"
        )
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(1)
            .build()

        // Passes true for "content changed" on every layout, even when the attributes are the same
        // as before.
        callback?.onLayoutFinished(info, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback?.onWriteCancelled()
            return
        }

        // Fails before any PDF is created when no destination is given.
        if (destination == null) {
            callback?.onWriteFailed("No print destination available.")
            return
        }

        // Covers an onWrite that arrives without an earlier successful onLayout.
        val attributes = printAttributes ?: buildStickerPrintAttributes()
        val pdfDocument = PrintedPdfDocument(context, attributes)

        try {
            // Page index 0 is the single page declared in onLayout.
            val page = pdfDocument.startPage(0)
            // A page that has been started is finished before the cancel return, and the finally
            // block still closes the document.
            if (cancellationSignal?.isCanceled == true) {
                pdfDocument.finishPage(page)
                callback?.onWriteCancelled()
                return
            }

            val canvas = page.canvas
            drawStickerPage(canvas)

            pdfDocument.finishPage(page)

            // The use block closes the stream once the PDF bytes are written.
            FileOutputStream(destination.fileDescriptor).use { fileOutput ->
                pdfDocument.writeTo(fileOutput)
            }

            // Reports every page whatever range was requested, since the document has exactly one
            // page.
            callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (exception: Exception) {
            callback?.onWriteFailed(exception.message ?: "Failed to create QR sticker PDF.")
        } finally {
            pdfDocument.close()
        }
    }

    /**
     * Page units come from PrintedPdfDocument. For a 50 mm page of about 142 units, the title is
     * about 7.1 high, the QR square is about 112 with its top at 16.3, and the two text baselines
     * sit at about 132 and 138. Vertical positions also use shortSide, so on a taller page
     * everything stays in the top square.
     */
    private fun drawStickerPage(canvas: Canvas) {
        // Fills the page white first so the later drawing sits on a white background.
        canvas.drawColor(Color.WHITE)

        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        val shortSide = minOf(width, height)

        val navy = Color.rgb(43, 45, 66)
        val red = Color.rgb(217, 4, 41)
        val mutedBlue = Color.rgb(141, 153, 174)
        val black = Color.BLACK

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navy
            textSize = shortSide * 0.050f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navy
            textSize = shortSide * 0.030f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }

        val warningPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = red
            textSize = shortSide * 0.038f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = mutedBlue
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
        }

        val qrFrameBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = black
            style = Paint.Style.STROKE
            strokeWidth = 0.7f
        }

        val margin = shortSide * 0.028f
        // The border is inset by margin on every side, with corners rounded at 3.5% of shortSide.
        canvas.drawRoundRect(
            RectF(margin, margin, width - margin, height - margin),
            shortSide * 0.035f,
            shortSide * 0.035f,
            borderPaint
        )

        canvas.drawText(
            "STREET SENTINEL",
            width / 2f,
            shortSide * 0.080f,
            titlePaint
        )

        // The QR square runs from 0.115 to 0.905 of shortSide and is centred horizontally using
        // the full width.
        val qrSize = shortSide * 0.790f
        val qrLeft = (width - qrSize) / 2f
        val qrTop = shortSide * 0.115f

        // Filtering is off, so QR modules keep hard edges instead of blurring. toInt truncates, so
        // the bitmap can be up to one unit smaller than the frame drawn around it.
        val scaledQr = Bitmap.createScaledBitmap(qrBitmap, qrSize.toInt(), qrSize.toInt(), false)
        canvas.drawBitmap(scaledQr, qrLeft, qrTop, null)
        canvas.drawRect(RectF(qrLeft, qrTop, qrLeft + qrSize, qrTop + qrSize), qrFrameBorderPaint)

        // Both lines of text sit in the strip between the QR bottom (0.905) and the border inset
        // (0.972 on a square page).
        canvas.drawText(
            "SCAN IN EMERGENCY",
            width / 2f,
            shortSide * 0.930f,
            warningPaint
        )

        // A blank vehicle id prints as "Not set".
        canvas.drawText(
            "Vehicle ID: ${profile.vehicleId.ifBlank { "Not set" }}",
            width / 2f,
            shortSide * 0.970f,
            footerPaint
        )
    }

    /**
     * Width and height are both 1969 mils (50 / 25.4 × 1000 ≈ 1968.5, rounded up), which makes a
     * square page with zero margins in colour.
     */
    private fun buildStickerPrintAttributes(): PrintAttributes {
        val customStickerMedia = PrintAttributes.MediaSize(
            QR_STICKER_MEDIA_SIZE_ID,
            QR_STICKER_MEDIA_SIZE_LABEL,
            QR_STICKER_SIZE_MILS,
            QR_STICKER_SIZE_MILS
        )

        return PrintAttributes.Builder()
            .setMediaSize(customStickerMedia)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
    }

    /**
     * A blank value becomes "vehicle". Each character other than an ASCII letter, a digit,
     * underscore or hyphen is replaced one-for-one with an underscore.
     */
    private fun safeFileName(value: String): String {
        return value
            .ifBlank { "vehicle" }
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
    }
}
