/*
 * GridView with only the layout-inflation constructor, so it can be created from XML layouts but
 * not from code.
 */
package brameza.cheesecupid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The list screen's grid.
 */
public class CustomGridView extends GridView {

  public CustomGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
