package com.drarilia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
    }

    /**
     * Searches the view stored by onViewCreated; before that call view is null and this throws.
     */
    public final <T extends View> T findView(int id) {
        return view.findViewById(id);
    }
}
