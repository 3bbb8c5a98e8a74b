/*
 * Passes the XML constructor through to AppCompatRatingBar, so the class can be named in a layout;
 * it adds no behaviour.
 */
package church.mycalend.app.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;

/**
 * The rate dialog's stars.
 */
public class RatingView extends AppCompatRatingBar {

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
