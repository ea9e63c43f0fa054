package com.bravivia.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravivia.mobile.data.ColorManager;

import java.util.List;

/**
 * An adapter to allow any resources within the apps applicationIcon.ttf to be used within a list.
 */
class IconTextArrayAdapter extends ArrayAdapter<IconTextItem>
{
    /**
     *
     * @param context the context
     * @param layout_resource the view resource ID
     * @param objects the list of icontextItems to populate the view
     */
    public IconTextArrayAdapter(Context context, int layout_resource, List<IconTextItem> objects)
    {
        super(context, layout_resource, objects);
    }


    /**
     * @param position the position of the item in the list
     * @param convertView a previously created view to reuse, if any
     * @param parent the parent view group
     * @return the view requested with its details set to those required
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        ViewHolder viewHolder;

        IconTextItem item = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Reuses a recycled row only when it carries our ViewHolder tag, because other row types
        // may be passed in.
        if (convertView != null && (convertView.getTag() instanceof ViewHolder))
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        else
        {
            // Inflated with no parent, so the layout params of the root view are ignored.
            convertView = mInflater.inflate(R.layout.image_text_item, null);

            //Keep references to the various resources needed from the layout
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView)convertView.findViewById(R.id.menuText);
            viewHolder.icon = (TextView)convertView.findViewById(R.id.menuIcon);

            convertView.setTag(viewHolder);
        }

        //Set the icon to be the custom fonticon
        viewHolder.icon.setTextColor(ColorManager.getColor(getContext(), R.color.deltek_header));
        // The icon uses the icon font and the text the default one. The icon name is resolved
        // to a string resource holding its glyph.
        viewHolder.icon.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        viewHolder.icon.setText(getContext().getResources().getString(
                IconDictionary.getApplicationIcon(item.icon)));

        viewHolder.text.setTextColor(ColorManager.getColor(getContext(), R.color.deltek_header));

        viewHolder.text.setTypeface(Typeface.DEFAULT);
        viewHolder.text.setText(item.text);

        return convertView;
    }

    private class ViewHolder
    {
        private TextView icon;
        private TextView text;
    }
}
