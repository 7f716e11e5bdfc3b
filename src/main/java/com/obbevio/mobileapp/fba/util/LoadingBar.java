/*
 * A RelativeLayout that inflates the loading_bar layout into itself and tints the progress bar's
 * indeterminate drawable with the brand's primary colour. The colour comes from the
 * FBA.Brand.Colour.Primary setting through ResourceManager, read as hex digits with "#" prepended,
 * and stays gray if the setting is absent or cannot be parsed.
 */
package com.obbevio.mobileapp.fba.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obbevio.mobileapp.feature.common.resource.ResourceManager;

import md.classic.at.blackville.R;

public class LoadingBar extends RelativeLayout{

    /**
     * Only this two-argument constructor exists, the one used when the view is built from an XML
     * layout.
     */
    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);

    }

    private void inflateView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated layout its child, so the progress bar is found
        // under the returned root.
        View view = inflater.inflate(R.layout.loading_bar, this, true);
        applyBrandColour(view);

    }
    public void applyBrandColour(View view){
        // Gray stays in place unless parsing the primary colour succeeds; an exception thrown
        // later, while parsing the secondary colour, does not undo an already assigned primary.
        int primaryColor = Color.GRAY;
        try {
            if ( ResourceManager.getInstance().getSetting("FBA.Brand.Colour.Primary") != null) {
                // A setting such as "FF8800" becomes "#FF8800"; an invalid value makes parseColor
                // throw, which the catch below logs.
                primaryColor = Color.parseColor( "#" + ResourceManager.getInstance().getSetting("FBA.Brand.Colour.Primary") );
            }
            // The secondary colour is only parsed; it is not applied to the progress bar.
            if ( ResourceManager.getInstance().getSetting("FBA.Brand.Colour.Secondary") != null) {
                Color.parseColor( "#" + ResourceManager.getInstance().getSetting("FBA.Brand.Colour.Secondary") );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        // MULTIPLY blends the drawable's own pixels with the chosen colour rather than painting
        // over them.
        progressBar.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
    }
}
