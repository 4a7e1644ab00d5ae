/*
 * Turns a drawing into a one-page PDF for the Android print framework. onLayout builds a
 * PrintedPdfDocument for the chosen attributes and reports a single page. onWrite draws that page
 * and streams the document to the print destination. drawPage maps the drawing through the view's
 * zoom and offset onto the page. pdfDocument is shared by the two callbacks, so onWrite needs an
 * onLayout before it, and it closes and clears the document when done.
 */
package com.dortatix.sketchinglibrary.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.dortatix.sketchinglibrary.RenderUtils;
import com.dortatix.sketchinglibrary.data.VectorData;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints a drawing on one page: the area the view shows (screenRect, placed by the drawing's
 * layout like on screen), scaled to fit the printable area and centred on it. With fill the area
 * is painted in the drawing's background colour first.
 */
public class VDPrintDocumentAdapter extends PrintDocumentAdapter {
    private final Context context;
    private final String jobName;
    private final Rect screenRect;
    private final VectorData vd;
    private final boolean fill;
    private PrintedPdfDocument pdfDocument;

    public VDPrintDocumentAdapter(Context context, String jobName, Rect screenRect, VectorData vd, boolean fill) {
        this.context = context;
        this.jobName = jobName;
        this.screenRect = screenRect;
        this.vd = vd;
        this.fill = fill;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // A new document per layout, so a change of paper size or margins takes effect on the next
        // write.
        pdfDocument = new PrintedPdfDocument(context, newAttributes);
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
        // Reporting a change only when the attributes differ lets the framework skip writing again
        // for an identical layout.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // The requested page ranges are not looked at: the one page is always page 0, and
        // ALL_PAGES is reported at the end.
        PdfDocument.Page page = pdfDocument.startPage(0);
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            pdfDocument.close();
            pdfDocument = null;
            return;
        }
        Rect content = page.getInfo().getContentRect();
        drawPage(page.getCanvas(), content.width(), content.height());
        pdfDocument.finishPage(page);
        // The finally block runs on success and also after the return in the catch, so the
        // document is closed and cleared in both cases.
        try {
            pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            pdfDocument.close();
            pdfDocument = null;
        }
        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }

    private void drawPage(Canvas canvas, int pageWidth, int pageHeight) {
        float w = screenRect.width();
        float h = screenRect.height();
        // The smaller ratio makes both sides fit: a 1000×500 screen area on a 500×700 page gives
        // scale 0.5, a 500×250 picture, left 0 and top 225.
        float scale = Math.min(pageWidth / w, pageHeight / h);
        // screen -> page: fit and centre
        float left = (pageWidth - w * scale) / 2;
        float top = (pageHeight - h * scale) / 2;
        Matrix toPage = new Matrix();
        toPage.postScale(scale, scale);
        toPage.postTranslate(left, top);

        canvas.save();
        // only what the view shows
        canvas.clipRect(left, top, left + w * scale, top + h * scale);
        if (fill) canvas.drawColor(vd.layout.backgroundColor);
        // absolute -> screen, as the view renders it
        Matrix matrix = new Matrix();
        matrix.postScale(vd.layout.zoom, vd.layout.zoom);
        // Zoom first, then the layout offset measured from the centre of the screen area, then the
        // page mapping, so the page shows what the screen showed.
        matrix.postTranslate(vd.layout.x + w / 2f, vd.layout.y + h / 2f);
        matrix.postConcat(toPage);
        RenderUtils.renderVisibleLayers(canvas, vd.vectorData, matrix);
        canvas.restore();
    }
}
