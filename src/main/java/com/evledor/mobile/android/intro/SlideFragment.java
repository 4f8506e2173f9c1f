/*
 * Builds each intro slide as a bare ImageView created in code, not from a layout. Only the
 * drawable id travels in the fragment's arguments, and a click on the image is forwarded to the
 * hosting activity when it implements ImageClickListener.
 */
package com.evledor.mobile.android.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * One page of SlidesActivity: the slide's image, filling the page. A tap on the image is passed to
 * the hosting activity when it is an ImageClickListener.
 */
public class SlideFragment extends Fragment {

    /**
     * This argument key is shared by newInstance, which writes it, and onCreateView, which reads
     * it.
     */
    private static final String ARG_IMAGE = "slide_image";

    public interface ImageClickListener {
        void imageClick(View view);
    }

    /**
     * @param position       the slide's index (the pager places it)
     * @param lastSlideIndex index of the last slide
     * @param imageRes       drawable shown on the slide
     * @param isLast         true for the last slide
     */
    public static SlideFragment newInstance(int position, int lastSlideIndex, int imageRes, boolean isLast) {
        SlideFragment fragment = new SlideFragment();
        Bundle args = new Bundle();
        // The image is kept in the arguments so a fragment the system recreates, for example after
        // rotation, shows the same drawable.
        args.putInt(ARG_IMAGE, imageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(inflater.getContext());
        // FIT_CENTER scales the image to fit inside the page while keeping its aspect ratio, so
        // all of it stays visible.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(requireArguments().getInt(ARG_IMAGE));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check runs on every tap. A host without the interface ignores taps, and a
                // detached fragment (null activity) fails the instanceof check.
                if (getActivity() instanceof ImageClickListener) {
                    ((ImageClickListener) getActivity()).imageClick(view);
                }
            }
        });
        return image;
    }
}
