// Stand-in for material-intro's slide fragment, which no registry here serves: it shows the layout
// whose id the slide's arguments hold under ARGUMENT_LAYOUT_RES, themed by ARGUMENT_THEME_RES.
package com.heinrichreimersoftware.materialintro;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SimpleFragment extends Fragment {
    public static final String ARGUMENT_LAYOUT_RES = SimpleFragment.class.getName() + ".ARGUMENT_LAYOUT_RES";
    public static final String ARGUMENT_THEME_RES = SimpleFragment.class.getName() + ".ARGUMENT_THEME_RES";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int theme = args.getInt(ARGUMENT_THEME_RES, 0);
        if (theme != 0) {
            inflater = inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), theme));
        }
        return inflater.inflate(args.getInt(ARGUMENT_LAYOUT_RES), container, false);
    }
}
