/*
 * Holds the data for one wizard slide. The final fields are copied once from a Builder, and two
 * flags stay writable for the wizard to change later. Builder is a plain holder whose public
 * fields are filled in before the constructor is called. b() and a() return the fragment and click
 * listener through the c_2 interface. SlideFragment records each view it creates in a shared
 * static map under its "name" argument. It then fires WIZARD_FRAGMENT_CREATED, which follows the
 * caching because onCreateView runs before onViewCreated.
 */
package app.epg.core.wizard.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.heinrichreimersoftware.materialintro.SimpleFragment;

import app.enigma2.AppSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * One slide of the setup wizard: the page fragment that shows a step's layout, the call-to-action
 * listener, and whether the wizard may leave the slide forwards (visible) or backwards (hidden).
 * A step's fragment holds its slide, and finds the slide's view under key when it has none.
 */
public class IntroSlide implements d.f.a.d.c_2 {

    public final Fragment fragment;
    public final String key;
    public final View.OnClickListener buttonListener;
    public final int titleRes;
    public final int backgroundRes;
    public final int backgroundDarkRes;
    // May go forward: set once the step's checks have passed
    public boolean visible;
    // May go back
    public boolean hidden;

    /**
     * Copies every Builder field once, so later changes to the Builder do not reach this slide.
     * key comes from fragmentName, visible starts as initiallyVisible and hidden starts as
     * hasPrevious.
     */
    public IntroSlide(Builder builder) {
        fragment = builder.fragment;
        key = builder.fragmentName;
        buttonListener = builder.buttonListener;
        titleRes = builder.titleRes;
        backgroundRes = builder.backgroundRes;
        backgroundDarkRes = builder.backgroundDarkRes;
        visible = builder.initiallyVisible;
        hidden = builder.hasPrevious;
    }

    @Override
    public Fragment b() {
        return fragment;
    }

    @Override
    public View.OnClickListener a() {
        return buttonListener;
    }

    /**
     * Unset fields keep Java defaults. A Builder left empty gives a slide with a null fragment,
     * null listener, zero resource ids and both flags false.
     */
    public static class Builder {
        public Fragment fragment;
        public String fragmentName;
        public View.OnClickListener buttonListener;
        public int titleRes;
        public int backgroundRes;
        public int backgroundDarkRes;
        public boolean initiallyVisible;
        public boolean hasPrevious;
    }

    /**
     * Shows the step's layout. Its view is kept under the "name" argument, and every new view is
     * announced as WIZARD_FRAGMENT_CREATED.
     */
    public static class SlideFragment extends SimpleFragment {
        /**
         * Static, so every SlideFragment shares one map. A second fragment with the same "name"
         * replaces the earlier view under that key.
         */
        public static final Map<String, View> fragmentCache = new HashMap<>();
        public final Fragment slide = this;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // With no arguments, or no "name" string, the view is still returned but not recorded
            // in the map.
            if (getArguments() != null && getArguments().getString("name") != null) {
                fragmentCache.put(getArguments().getString("name"), view);
            }
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The event carries the fragment itself, not the view, and fires for every view
            // creation, including recreated ones.
            AppSettings.getInstanceWithContext(getActivity()).firePropertyChange("WIZARD_FRAGMENT_CREATED", this);
        }
    }
}
