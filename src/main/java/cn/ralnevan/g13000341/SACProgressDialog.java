/*
 * A progress overlay inflated from the progressview layout resource and added as a child of this
 * layout. show and dismiss switch both the inflated view and its progress bar, found by id bar,
 * between visible and invisible.
 */
package cn.ralnevan.g13000341;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

public class SACProgressDialog extends WGFAbsoluteLayout {

    private ProgressBar pb;

    private View layout;

    int screenWidth;

    int screenHeight;

    public SACProgressDialog(Context context, int w, int h) {
        super(context);
        // createView runs before the screen size is stored, so screenWidth and screenHeight are
        // still 0 inside it.
        createView(context);
        screenWidth = w;
        screenHeight = h;
    }

    protected void createView(Context context) {
        layout = LayoutInflater.from(context).inflate(
                R.layout.progressview, null
        );
        addView(layout);

        pb = layout.findViewById(R.id.bar);
    }

    public void dismiss() {
        // INVISIBLE hides the views but keeps their space in the layout, unlike GONE.
        pb.setVisibility(View.INVISIBLE);
        layout.setVisibility(View.INVISIBLE);
    }

    public void show() {

        pb.setVisibility(View.VISIBLE);
        layout.setVisibility(View.VISIBLE);

    }

}
