/*
 * Shows a single bitmap in a full-screen dialog and closes it when the image is tapped. The bitmap
 * is read back from the arguments in onViewCreated, so it is expected to come in through the
 * Bitmap constructor.
 */
package com.renrono.mihuaer.personal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.renrono.mihuaer.R;

public class FragmentImageDisplay extends DialogFragment {
    private static final String TAG = FragmentImageDisplay.class.getSimpleName();
    private Bitmap mImage;
    private AQuery aq;

    /**
     * The no-argument constructor sets neither the style nor any arguments.
     */
    public FragmentImageDisplay() {}

    /**
     * The bitmap is passed through the constructor and kept in the arguments Bundle, so the
     * framework can re-create the dialog with it.
     */
    public FragmentImageDisplay(Bitmap bmp) {
        // setStyle has to run before the dialog is created, so it is called here in the
        // constructor.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogFragment);
        Bundle args = new Bundle();
        args.putParcelable("image", bmp);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_display, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        aq = new AQuery(view);
        mImage = getArguments().getParcelable("image");
        // The image view is the only click target; a tap on it dismisses the dialog.
        aq.id(R.id.iv_image).image(mImage).clicked(ocl);
    }

    private View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
}
