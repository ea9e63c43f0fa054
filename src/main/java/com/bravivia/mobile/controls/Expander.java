/*
 * Builds a collapsible section. It finds the header, content and status-icon views in its
 * template, loads the header and content regions from its definition, and on each header tap shows
 * or hides the content. The StartCollapsed binding sets the start state. The status text shows a
 * right chevron when the section is closed and a down chevron when it is open.
 */
package com.bravivia.mobile.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.ColorManager;

import java.util.Map;

@BaseControlDefinition(controlName = "Expander")
public class Expander extends BaseControl {

    public Expander(BaseFormActivity activity) {
        super(activity);
    }

    private ViewGroup myContentRegion;
    private TextView myExpanderStatusView;

    @Override
    public void onApplyTemplate() {
        final ViewGroup headerRegion = (ViewGroup)childContainingViewGroup.findViewById(R.id.headerControl);
        myContentRegion = (ViewGroup)childContainingViewGroup.findViewById(R.id.contentControl);
        myExpanderStatusView = (TextView)childContainingViewGroup.findViewById(R.id.tvExpanderStatus);
        for (Map.Entry<String,String> binding:this.definition.getBindings().entrySet()) {
            if("StartCollapsed".equals(binding.getKey())) {
                // The first seven characters of the binding value are dropped before parsing.
                // parseBoolean yields true only when the remainder equals true in any case, so any
                // other remainder leaves the section open.
                boolean collapsed = Boolean.parseBoolean(binding.getValue().substring(7));
                if (collapsed) {
                    setExpanderClosed();
                }
                // Only the first StartCollapsed binding is read.
                break;
            }
        }

        myExpanderStatusView.setTypeface(USQApplication.getFont("fontawesome-webfont.ttf"));
        myExpanderStatusView.setTextColor(ColorManager.getColor(getActivity(), R.color.deltek_page_color));
        headerRegion.setBackgroundColor(ColorManager.getColor(getActivity(), R.color.deltek_header));
        // Alpha runs from 0 to 255, so 150 leaves the header background about 59 percent opaque.
        headerRegion.getBackground().setAlpha(150);
        LoadRegion("HeaderControl", headerRegion, this);
        LoadRegion("ContentControl", myContentRegion, this);

        headerRegion.setOnClickListener(t -> {
            // Visibility is the only open or closed state kept. A tap on a visible region closes
            // it, and a tap in any other state opens it.
            if (myContentRegion != null) {
                if (myContentRegion.getVisibility() == View.VISIBLE) {
                    setExpanderClosed();
                } else {
                    setExpanderOpen();
                }
            }
        });
    }

    private void setExpanderOpen() {
        if(myContentRegion != null) {
            myContentRegion.setVisibility(View.VISIBLE);
            myExpanderStatusView.setText(R.string.icon_chevron_down);
        }
    }

    private void setExpanderClosed() {
        if(myContentRegion != null){
            myContentRegion.setVisibility(View.GONE);
            myExpanderStatusView.setText(R.string.icon_chevron_right);
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.expander_template;
    }
}
