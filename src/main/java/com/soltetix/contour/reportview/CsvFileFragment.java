/*
 * Shows a CSV file as a table. newInstance stores the path in the fragment arguments, and onCreate
 * reads it back. onCreateView then parses the file on the calling thread and passes the headers
 * and rows to a CsvTableView.
 */
package com.soltetix.contour.reportview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class CsvFileFragment extends Fragment {

    private String fileName;

    public static Fragment newInstance(String fileName) {
        Fragment fragment = new CsvFileFragment();
        Bundle bundle = new Bundle();

        bundle.putString("filename", fileName);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        fileName = getArguments().getString("filename");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The file is parsed again, with a new parser, each time the view is recreated.
        CsvParser csvParser = new CsvParser(getContext());
        csvParser.parseFile(fileName);
        ArrayList<String> header = csvParser.getHeaders();
        CsvRows rows = csvParser.getRows();

        return new CsvTableView(getContext(), header, rows);
    }

}
