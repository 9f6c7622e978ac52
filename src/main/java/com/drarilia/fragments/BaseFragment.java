package com.drarilia.fragments;

import android.os.Bundle;
import android.support.v4.a.j;
import android.view.View;

public class BaseFragment extends j {
    private View view;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        this.view = view;
    }

    /**
     * Searches the view stored by a(View, Bundle); before that call view is null and this throws.
     */
    public final <T extends View> T findView(int id) {
        return view.findViewById(id);
    }
}
