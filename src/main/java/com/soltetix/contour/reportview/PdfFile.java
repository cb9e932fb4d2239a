/*
 * Gives page-by-page bitmap access to a PDF through the platform PdfRenderer. open must be called
 * first: if no file exists at the path, it copies an app asset of the same name there, then opens
 * the file read-only. renderPage keeps at most one page open. close releases the page, the
 * renderer and the descriptor, in that order. Only the path survives serialization; the context
 * and the rendering handles are transient.
 */
package com.soltetix.contour.reportview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import app.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class PdfFile implements Serializable {

    private String fileName;
    private transient Context context;

    private transient ParcelFileDescriptor fileDescriptor;
    private transient PdfRenderer renderer;
    private transient PdfRenderer.Page currentPage;

    public PdfFile(Context context, String fileName) {
        this.fileName = fileName;
        this.context = context;
    }

    public void open() throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in  = context.getAssets().open(fileName);
                out = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int read;
                while((read = in.read(buffer)) != -1){
                    out.write(buffer, 0, read);
                }
            } catch(IOException e) {
                AppLogger.debug("", "FileDownloadTask :: IOException" );
                // The exception is rethrown after logging, so the caller sees the copy failure.
                // The finally block still closes both streams.
                throw e;
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        AppLogger.warn("", "Output File Not Closed:" + e.getMessage());
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        AppLogger.warn("", "Asset File Not Closed:" + e.getMessage());
                    }
                }
            }
        }
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        if (fileDescriptor != null) {
            renderer = new PdfRenderer(fileDescriptor);
        }
    }

    public void close() throws IOException {
        // The open page is closed before the renderer, because the renderer refuses to close while
        // a page is open.
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        if (renderer != null) {
            renderer.close();
        }
        if (fileDescriptor != null) {
            fileDescriptor.close();
        }
    }

    public int getCurrentPageIndex() {
        if (currentPage != null) {
            return currentPage.getIndex();
        }
        // Returns 0 both before any page has been rendered and when page 0 is shown.
        return 0;
    }

    public Bitmap renderPage(int index) {
        if (renderer.getPageCount() <= index) {
            throw new IndexOutOfBoundsException("Wrong Index");
        }

        // PdfRenderer allows only one open page at a time, so the previous page is closed first.
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }

        // The page stays open after rendering until the next render or close. The bitmap below is
        // twice the page size in points: a 612 by 792 page gives 1224 by 1584 pixels, about 7.8 MB
        // at four bytes per pixel.
        currentPage = renderer.openPage(index);

        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth() * 2, currentPage.getHeight() * 2,
                Bitmap.Config.ARGB_8888);

        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return bitmap;
    }

    public int getPageCount() {
        try {
            if (renderer != null) {
                // Returns 0 before open succeeds, or when the renderer throws
                // IllegalStateException, as it does once closed.
                return renderer.getPageCount();
            }
        } catch (IllegalStateException ex) {
            if (AppLogger.logsEnabled) {
                ex.printStackTrace();
            }
        }
        return 0;
    }
}
