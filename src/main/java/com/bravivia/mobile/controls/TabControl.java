/*
 * Builds a swipeable tab set from the definition's TabItem children: a ViewPager shows each tab's
 * content and a PagerSlidingTabStrip shows titles made from each tab header's Label text and Icon
 * glyphs. onDataContextChanged collects the tab definitions, attaches a TabPagerAdapter and styles
 * the strip on the UI thread. The adapter builds a tab's content control the first time its page
 * is instantiated and keeps it for reuse. getTabTitle records each tab's last label or icon name
 * in myTabIconNames and sets myTabsIncludeText, which the strip setup reads for the text size and
 * for the first tab's text.
 */
package com.bravivia.mobile.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.util.TimingLogger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.FormTabIndexDictionary;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.PagerSlidingTabStrip;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ColorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabControl extends BaseControl {


    private List<JsonControlDefinition> myTabItems;
    /**
     * Per-position name last recorded by getTabTitle, either Label text or an icon name; a
     * position that has neither has no entry.
     */
    private final SparseArray<String> myTabIconNames = new SparseArray<>();
    private TabPagerAdapter myPagerAdapter;
    /**
     * Set to true once any title gets Label text and never reset; it selects the smaller strip
     * text size.
     */
    private Boolean myTabsIncludeText = false;

    public TabControl(BaseFormActivity context) {
        super(context);
        // Prepares FormTabIndexDictionary for this form's ID before any tab is built.
        FormTabIndexDictionary.initialiseFormTabIndex(getActivity().getFormID());
    }

    @Override
    protected void onDataContextChanged(DataContext dataContext) {
        // Each data context gets a fresh list, which is filled in the UI-thread block below.
        myTabItems = new ArrayList<>();
        // Activity.runOnUiThread runs the block at once when called on the UI thread and otherwise
        // posts it, so from a background thread the super call below can run before the tabs
        // exist.
        getActivity().runOnUiThread(() -> {
            PopulateTabItems();
            myPagerAdapter = new TabPagerAdapter();
            ViewPager viewPager = childContainingViewGroup.findViewById(R.id.pager);
            viewPager.setAdapter(myPagerAdapter);
            PagerSlidingTabStrip pagerSlidingTabStrip = childContainingViewGroup.findViewById(R.id.pager_title_strip);
            pagerSlidingTabStrip.setTabBackgrounds(getBackgroundSelector(getActivity()));
            pagerSlidingTabStrip.setTypeface(USQApplication.getFont("applicationIcon.ttf"), Typeface.NORMAL);
            pagerSlidingTabStrip.setViewPager(viewPager);
            pagerSlidingTabStrip.setIndicatorHeight(pagerSlidingTabStrip.getIndicatorHeight() + 2);
            // The size is 22 when some title has Label text and 37 for icon-only tabs. The flag is
            // set only while titles are built, so this reflects only the titles requested by the
            // time this line runs.
            if (myTabsIncludeText) {
                pagerSlidingTabStrip.setTextSize(22);
            } else {
                pagerSlidingTabStrip.setTextSize(37);
            }

            pagerSlidingTabStrip.setUnderlineColor(ColorManager.getColor(getActivity(), R.color.deltek_sub_header));
            pagerSlidingTabStrip.setIndicatorColor(ColorManager.getColor(getActivity(), R.color.deltek_page_color));
            pagerSlidingTabStrip.setBackgroundColor(ColorManager.getColor(getActivity(), R.color.deltek_sub_header));
            pagerSlidingTabStrip.setTextColor(ColorManager.getColor(getActivity(), R.color.deltek_page_color));

            // Update default selected tab item immediately
            if (pagerSlidingTabStrip.getChildCount() > 0) {
                // The casts require the strip's first child to be the row of tabs and each tab to
                // be a TextView.
                LinearLayout pagerSlidingTabStripContainer = (LinearLayout) pagerSlidingTabStrip.getChildAt(0);
                if (pagerSlidingTabStripContainer.getChildCount() > 0) {
                    TextView pagerSlidingTabStripItem = (TextView) pagerSlidingTabStripContainer.getChildAt(0);
                    // Tab 0 may have recorded no name during title building (no Label or Icon
                    // found, or no Label text); then it shows no text.
                    if (myTabIconNames.get(0) != null && myTabIconNames.get(0).contains("fonticon-")) {
                        // A recorded name containing "fonticon-" is shown as its full icon glyph
                        // string; any other name is shown as plain text.
                        pagerSlidingTabStripItem.setText(getActivity().getResources().getString(IconDictionary.getFullApplicationIcon(myTabIconNames.get(0))));
                    } else {
                        pagerSlidingTabStripItem.setText(myTabIconNames.get(0));
                    }
                    pagerSlidingTabStripItem.setTextColor(ColorManager.getColor(getContext(), R.color.deltek_page_color));
                }
            }

            pagerSlidingTabStrip.setDividerColor(ColorManager.getColor(getActivity(), R.color.deltek_sub_header));
            pagerSlidingTabStrip.setShouldExpand(true);
        });
        super.onDataContextChanged(dataContext);
    }

    private void PopulateTabItems() {
        // Only direct children typed TabItem are kept, in definition order, which becomes page
        // order; with no definition the list stays empty and the pager has no pages.
        if (definition != null) {
            for (JsonControlDefinition tabControl : definition.getChildControls()) {
                if ("TabItem".equals(tabControl.getType())) {
                    myTabItems.add(tabControl);
                }
            }
        }
    }


    /**
     * The title comes from the header control's Label and Icon children, or from the control
     * itself when it has none, with parts joined by single spaces; other types add nothing. An
     * Icon child followed by a Label "Home" gives the glyph, a space and "Home", and the position
     * records "Home" because a later child overwrites the name.
     */
    private String getTabTitle(int position, JsonControlDefinition control) {
        StringBuilder returnValue = new StringBuilder();
        if (control.getChildControls().size() > 0) {
            for (JsonControlDefinition childControl : control.getChildControls()) {
                if ("Label".equals(childControl.getType())) {
                    // Bind with a child definition reads that child's Text property; a null
                    // binding skips the child and records no name.
                    Binding textBinding = Bind("Text", childControl);
                    if (textBinding != null) {
                        String text = textBinding.getValue();
                        myTabIconNames.put(position, text);
                        if (returnValue.length() > 0) {
                            returnValue.append(" ");
                        }
                        returnValue.append(text);
                        myTabsIncludeText = true;
                    }
                } else if ("Icon".equals(childControl.getType())) {
                    Binding textBinding = Bind("iconName", childControl);
                    if (textBinding != null) {
                        String iconName = textBinding.getValue();
                        myTabIconNames.put(position, iconName);
                        if (returnValue.length() > 0) {
                            returnValue.append(" ");
                        }
                        // getApplicationIcon yields a string resource ID, resolved here to the
                        // glyph text that the icon font draws.
                        returnValue.append(getActivity().getResources().getString(IconDictionary.getApplicationIcon(iconName)));
                    } else {
                        // An Icon with no iconName binding falls back to the magnify icon, in both
                        // the title and the recorded name.
                        myTabIconNames.put(position, "fonticon-magnify");

                        if (returnValue.length() > 0) {
                            returnValue.append(" ");
                        }
                        returnValue.append(getActivity().getResources().getString(IconDictionary.getApplicationIcon("fonticon-magnify")));
                    }
                }
            }
        } else {
            // A header control with no children is itself treated as the single Label or Icon,
            // under the same rules.
            if ("Label".equals(control.getType())) {
                Binding textBinding = Bind("Text", control);
                if (textBinding != null) {
                    String text = textBinding.getValue();
                    myTabIconNames.put(position, text);
                    if (returnValue.length() > 0) {
                        returnValue.append(" ");
                    }
                    returnValue.append(text);
                    myTabsIncludeText = true;
                }
            } else if ("Icon".equals(control.getType())) {
                Binding textBinding = Bind("iconName", control);
                if (textBinding != null) {
                    String iconName = textBinding.getValue();
                    myTabIconNames.put(position, iconName);
                    if (returnValue.length() > 0) {
                        returnValue.append(" ");
                    }
                    returnValue.append(getActivity().getResources().getString(IconDictionary.getApplicationIcon(iconName)));
                } else {
                    myTabIconNames.put(position, "fonticon-magnify");

                    if (returnValue.length() > 0) {
                        returnValue.append(" ");
                    }
                    returnValue.append(getActivity().getResources().getString(IconDictionary.getApplicationIcon("fonticon-magnify")));
                }
            }
        }
        return returnValue.toString();
    }

    /**
     * Only the pressed and focused states get the header colour; no other state matches an entry
     * in this selector.
     */
    private StateListDrawable getBackgroundSelector(Context context) {
        StateListDrawable selector = new StateListDrawable();
        // when the button is pressed, set the selected background
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ColorManager.getColor(context, R.color.deltek_header)));

        selector.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(ColorManager.getColor(context, R.color.deltek_header)));
        return selector;
    }

    /**
     * Serves one page per collected TabItem and caches each built page by its position.
     */
    public class TabPagerAdapter extends PagerAdapter {
        @SuppressLint("UseSparseArrays")
        final HashMap<Integer, ViewGroup> createdTabs = new HashMap<>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // TimingLogger records and dumps only when the LOG_UI tag is loggable at verbose
            // level.
            TimingLogger timings = new TimingLogger("LOG_UI", "UI timer");

            timings.addSplit("start");

            ViewGroup itemView = createdTabs.get(position);
            if (itemView == null) {
                timings.addSplit("inflate");
                itemView = new ScrollView(getContext());
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                JsonControlDefinition tabItemDefinition = myTabItems.get(position);

                timings.addSplit("before create controls");
                JsonControlDefinition contentControl = tabItemDefinition.getFirstChild("TabItem.ContentControl");
                // A TabItem with no content control, or one whose content control has no child,
                // yields an empty ScrollView that is not cached and so is rebuilt each time.
                if (contentControl != null) {
                    JsonControlDefinition childControl = contentControl.getFirstChild();
                    if (childControl != null) {
                        BaseControl createdControl = ControlFactory.createControl(childControl, childControl.getType(), getActivity());

                        timings.addSplit("after create controls");
                        // The control is initialised inside the ScrollView, with this TabControl
                        // as its parent.
                        createdControl.initialise(itemView, TabControl.this);
                        timings.addSplit("control init complete");
                        createdTabs.put(position, itemView);
                        // Pages built while there is no data context get none; pages built later
                        // take the current one.
                        if (getDataContext() != null) {
                            timings.addSplit("Before setdatacomntext");
                            createdControl.setDataContext(getDataContext());
                            timings.addSplit("after setdatacontext");
                        }
                    }

                }
            }
            itemView.setTag(position);
            // A cached page is added back here after destroyItem removed it from the container.
            container.addView(itemView);
            timings.addSplit("finish");
            timings.dumpToLog();
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return myTabItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is the match.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each TabItem needs a TabItem.HeaderControl with at least one child, since that first
            // child is what getTabTitle reads.
            return getTabTitle(position, myTabItems.get(position).getFirstChild("TabItem.HeaderControl").getFirstChild());
        }

        public String getTabIconName(int position) {
            // Returns null for a position whose title has not been built yet or recorded no name.
            return myTabIconNames.get(position);
        }

    }


    @Override
    public int getTemplateID() {
        return R.layout.tabcontrol_viewpager_template;
    }


}
