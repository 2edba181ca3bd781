// Stand-in for CircleMenu's button (not served): an ImageButton placed in a CircleMenu from XML.
package com.imangazaliev.circlemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CircleMenuButton extends ImageButton {

    public CircleMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
