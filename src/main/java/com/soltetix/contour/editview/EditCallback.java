/*
 * Package-private single-method callback whose onAction takes no arguments and returns nothing.
 */
package com.soltetix.contour.editview;

interface EditCallback {
    void onAction();
};
