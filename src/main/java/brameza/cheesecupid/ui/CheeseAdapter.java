/*
 * ArrayAdapter for item grids that reuses recycled cells. Each cell gets the item's label rendered
 * as HTML and its button image, which is loaded in the background from the saved file when present
 * and from the URL otherwise.
 */
package brameza.cheesecupid.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import brameza.cheesecupid.R;
import brameza.cheesecupid.image.Util;
import brameza.cheesecupid.model.Item;

/**
 * Grid cells of items: the item's button image and its label.
 */
public class CheeseAdapter extends ArrayAdapter<Item> {

  private final int resource;

  public CheeseAdapter(Context context, int resource) {
    super(context, resource);
    this.resource = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Inflates the constructor's layout without attaching it, because the grid attaches the
    // returned view itself.
    View view = convertView != null ? convertView
        : LayoutInflater.from(getContext()).inflate(resource, parent, false);
    Item item = getItem(position);
    ImageView imageItem = (ImageView) view.findViewById(R.id.image_item);
    // Clearing the image first keeps a recycled cell from showing the previous item's picture
    // while the new one loads.
    imageItem.setImageDrawable(null);
    Util.loadImage(getContext(), item.getButtonLocal(), item.getButton(), item.getName(), imageItem);
    ((TextView) view.findViewById(R.id.text_item)).setText(Html.fromHtml(item.getLabel()));
    return view;
  }
}
