/*
 * Implemented by the host activity so that page fragments share one PdfFile.
 */
package com.soltetix.contour.reportview;

public interface PdfFileProvider {

    PdfFile getPdfFile();

}
