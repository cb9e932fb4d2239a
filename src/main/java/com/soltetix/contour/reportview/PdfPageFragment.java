/*
 * Shows one page of the host activity's shared PdfFile in a ZoomableImageView. onCreate takes the
 * page index from the arguments, and onViewCreated replaces it with saved state when there is any.
 * onActivityCreated then fetches the file from the activity. onStart runs after all three and
 * renders the page. Because every fragment renders through the same PdfFile, each render closes
 * whichever page another fragment rendered last.
 */
package com.soltetix.contour.reportview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.soltetix.contour.R;

import app.util.AppLogger;

public class PdfPageFragment extends Fragment {

    private PdfFile pdfFile;

    private int pageIndex;
    private ZoomableImageView imageView;

    /**
     * The index is stored under the same key that onSaveInstanceState writes.
     */
    public static Fragment newInstance(int index) {
        Fragment fragment = new PdfPageFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("current_page_index", index);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void showPage(int index) {
        Bitmap bitmap = pdfFile.renderPage(index);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pdfFile != null) {
            // Saves this fragment's own page index, not the one last rendered by the shared PdfFile.
            outState.putInt("current_page_index", pageIndex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The page is rendered on every start, so returning to the fragment redraws it. An
            // index past the page count is reported in a toast instead of crashing.
            showPage(pageIndex);
        } catch (IndexOutOfBoundsException ex) {
            if (AppLogger.logsEnabled) {
                ex.printStackTrace();
            }
            Toast.makeText(getActivity(),
                            "Error! " + ex.getMessage(),
                            Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.image);

        if (savedInstanceState != null) {
            // This runs after onCreate, so a restored index overrides the argument. A missing key
            // gives page 0.
            pageIndex = savedInstanceState.getInt("current_page_index", 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement PdfFileProvider, or this cast throws
        // ClassCastException.
        pdfFile = ((PdfFileProvider) getActivity()).getPdfFile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("current_page_index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_file, container, false);
    }

}
