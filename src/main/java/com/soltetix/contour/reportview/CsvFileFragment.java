package com.soltetix.contour.reportview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class CsvFileFragment extends Fragment {

    private String fileName;

    /**
     * The file name goes in the arguments bundle so it is kept when the fragment is recreated.
     */
    public static Fragment newInstance(String fileName) {
        Fragment fragment = new CsvFileFragment();
        Bundle bundle = new Bundle();

        bundle.putString("filename", fileName);
        fragment.B1(bundle);

        return fragment;
    }

    @Override
    public void t0(Bundle bundle) {
        super.t0(bundle);
        fileName = v().getString("filename");
    }

    @Override
    public View x0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Parsing runs each time the view is built, on the calling thread.
        CsvParser csvParser = new CsvParser(x());
        csvParser.parseFile(fileName);
        ArrayList<String> header = csvParser.getHeaders();
        CsvRows rows = csvParser.getRows();

        return new CsvTableView(x(), header, rows);
    }

}
