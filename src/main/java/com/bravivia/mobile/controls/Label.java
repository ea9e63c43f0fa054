/*
 * Displays a bound text value in a TextView and restyles it according to the exact class of its
 * parent control. onApplyTemplate picks the colours, size and margins from the parent type, and
 * the "Text" binding later fills the view. Web, email, map and phone links are made clickable.
 * Inside a HeaderPanel the label itself is hidden and its bound text becomes the page title
 * instead.
 */
package com.bravivia.mobile.controls;

import android.app.Activity;
import android.graphics.Color;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.PhoneLinkify;
import com.bravivia.mobile.R;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ColorManager;

public class Label extends BaseControl {

    private TextView myTv;

    public Label(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {

        myTv = childContainingViewGroup.findViewById(R.id.myTextView);
        final Activity activity = getActivity();

        // Default colour; the parent-specific branches below may override it, so it must be set
        // first.
        myTv.setTextColor(activity.getResources().getColor(R.color.label));

        // Style the label for use in the Form Header.
        if (parent.getClass() == HeaderPanel.class)
            myTv.setVisibility(View.GONE);

            // Ensure the label is using the Deltek Settings Theme.
        else if ((parent.getClass() == GroupPanel.class || parent.getClass() == Expander.class) && parentRegion != null && parentRegion.equals("HeaderControl")) {

            // Applies only when the parent is a GroupPanel or Expander and this label sits in that
            // parent's "HeaderControl" region; the parent classes are compared exactly, so
            // subclasses fall through.
            myTv.setTextAppearance(myTv.getContext(), android.R.style.TextAppearance_Holo_Widget_ActionBar_Menu);
            myTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            myTv.setTextColor(ColorManager.getColor(activity, R.color.deltek_page_color));

            // The existing layout params are copied so width and height are kept while the left
            // margin is set to 10 pixels.
            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(myTv.getLayoutParams());
            marginParams.setMargins(10, 0, 0, 0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(marginParams);
            myTv.setLayoutParams(params);


        } else if (parent.getClass() == TabControl.class) {
            myTv.setTextColor(ColorManager.getColor(activity, R.color.deltek_page_color));

        } else if (parent.getClass() == MobileInfoBlockPanel.class) {
            //Change the label to dark grey, 18dp, and support up to 100 lines of text.
            myTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            myTv.setTextColor(Color.parseColor("#3C3C3C"));
            myTv.setMaxLines(100);

            // Margins are zeroed so the multi-line text fills the info block's width.
            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(myTv.getLayoutParams());
            marginParams.setMargins(0, 0, 0, 0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(marginParams);
            myTv.setLayoutParams(params);

        }
    }

    @Override
    public void onDataContextChanged(DataContext context) {

        if (context == null) return;

        Bind("Text", new Binding.Subscription<String>() {
            @Override
            public void onDataChanged(String newValue) {

                // The subscription may fire off the UI thread, so view changes are posted to it;
                // myTv is checked because the data can arrive before the template is applied.
                Label.this.getActivity().runOnUiThread(() -> {

                    if (myTv != null) {
                        myTv.setText(newValue);
                        Linkify.addLinks(myTv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                        // The second pass adds phone links with a "tel:" scheme using
                        // PhoneLinkify's own pattern and match filter, on top of the links from
                        // the first pass.
                        Linkify.addLinks(myTv, PhoneLinkify.PHONE_PATTERN, "tel:", PhoneLinkify.sPhoneNumberMatchFilter, null);
                    }

                    // If there's a reference to a header panel - set the title.
                    if (parent != null && parent.getClass() == HeaderPanel.class) {
                        ((HeaderPanel) parent).SetPageTitle(newValue);
                    }
                });
            }
        });

        // The base call runs after Bind so the subscription is registered before the base class
        // handles the new context.
        super.onDataContextChanged(context);
    }

    @Override
    public int getTemplateID() {
        return R.layout.label_template;
    }
}
