/*
 * Tile control that shows a header, subheader, count and icon pair from bindings, colours itself
 * from a colour entry in the form data, and opens a form when tapped. onApplyTemplate looks up the
 * views and sets the header text once; onDataContextChanged, run when a data context arrives, sets
 * the colour and subscribes to count and icon, updating views on the UI thread. Tapping the table
 * opens FormActivity with the Form binding's value and the data context id.
 */
package com.bravivia.mobile.controls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.FormActivity;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Binding;

public class MobileTile extends BaseControl {

    private TextView myTileCount;
    private TextView myTileIcon;
    private TextView myTileKnockoutIcon;
    private TableLayout myTileTable;
    private String myColourValue;
    private LinearLayout myTile;

    public MobileTile(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        final TextView tileHeader = childContainingViewGroup.findViewById(R.id.tileHeader);
        final TextView tileSubHeader = childContainingViewGroup.findViewById(R.id.tileSubHeader);
        myTileCount = childContainingViewGroup.findViewById(R.id.tileCount);
        myTileIcon = childContainingViewGroup.findViewById(R.id.tileIcon);
        myTileKnockoutIcon = childContainingViewGroup.findViewById(R.id.tileKnockoutIcon);
        myTileTable = childContainingViewGroup.findViewById(R.id.tileTable);
        myTile = childContainingViewGroup.findViewById(R.id.mobileTile);

        String headerText;
        Binding header = Bind("header");
        if( header != null ){
            // A header binding that exists but has a null value shows no header.
            headerText = header.getValue();
            // Headers of 30 or more characters are cut to their first 27 and passed to the
            // mobileTileHeader format; a 40-character header keeps characters 0 to 26.
            if ( headerText != null && headerText.length() >= 30){
                headerText = String.format(getActivity().getResources().getString(R.string.mobileTileHeader), headerText.substring(0, 27));
            }
            tileHeader.setText(headerText);
        } else {
            tileHeader.setText("");
        }
        Binding subHeader = Bind("subheader");
        if( subHeader != null ){
            tileSubHeader.setText(subHeader.getValue());
        } else {
            tileSubHeader.setText("");
        }

        myTileTable.setOnClickListener( v -> showForm());
    }

    /**
     * Does nothing unless the Form binding has a non-null value; the current data context id is
     * sent with it as data_id.
     */
    private void showForm(){
        Binding formProperty = Bind("Form");

        if(formProperty != null && formProperty.getValue()!=null) {
            String formID = formProperty.getValue();
            String dataID = getDataContext().getId();

            Activity activity = getActivity();
            Intent intent = new Intent(activity, FormActivity.class);
            intent.putExtra("form_id", formID);
            intent.putExtra("data_id", dataID);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onDataContextChanged(DataContext dataContext) {
        if (dataContext != null) {
            Binding binding = Bind("color");
            if (binding != null) {
                // The color binding's value names a context in the form data whose own color entry
                // is parsed; parsing runs on the calling thread, before the UI update is posted.
                myColourValue = getFormData().getContext(binding.getValue()).getValue("color");
                int colour = Color.parseColor(myColourValue);
                // Views are coloured on the UI thread, as the count and icon below are set: data
                // contexts are set on a background thread
                getActivity().runOnUiThread(() -> {
                    // mutate() gives the tile its own drawable state, so recolouring it does not
                    // change other views sharing that drawable.
                    myTileTable.setBackgroundColor(colour);
                    ((GradientDrawable)myTile.getBackground().mutate()).setColor(colour);
                });
            } else {
                // Without a color binding only the table gets the default tile colour; the tile
                // background is left unchanged.
                getActivity().runOnUiThread(() -> myTileTable.setBackgroundColor(getContext().getResources().getColor(R.color.deltek_primary_tile)));
            }

            // A null count is shown as empty text.
            Bind("count", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String count) {
                    getActivity().runOnUiThread(() -> {
                        if(null != myTileCount)
                            myTileCount.setText(null == count ? "" : count);
                    });
                }
            });

            Bind("icon", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String iconName) {
                    getActivity().runOnUiThread(() -> {
                        myTileIcon.setTypeface(USQApplication.getFont("activityIcon.ttf"));
                        myTileKnockoutIcon.setTypeface(USQApplication.getFont("activityKnockoutIcon.ttf"));

                        if(null != myTileIcon) {
                            try {
                                // The knockout key is the lowercased name with activityicon
                                // replaced by knockouticon. Any exception, such as a null name,
                                // sets the default icon text on the main icon only, leaving the
                                // knockout icon as it was.
                                String iconKey = iconName.toLowerCase();
                                myTileIcon.setText(IconDictionary.getActivityIcon(iconKey));
                                myTileIcon.setTextColor(Color.parseColor("#042E46"));

                                String knockoutIconKey = iconKey.replace("activityicon", "knockouticon");
                                myTileKnockoutIcon.setText(IconDictionary.getActivityKnockoutIcon(knockoutIconKey));
                                myTileKnockoutIcon.setTextColor(getContext().getResources().getColor(R.color.white));
                            } catch (Exception ex) {
                                myTileIcon.setText(R.string.activityIcon_default);
                            }
                        }
                    });
                }
            });
            // The base class handling runs only for a non-null context, after these bindings are
            // set up.
            super.onDataContextChanged(dataContext);
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.mobile_tile_layout;
    }
}
