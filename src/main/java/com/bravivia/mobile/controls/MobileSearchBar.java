/*
 * Search bar control that finds views whose text contains the entered term inside the current
 * page's scroll view, highlights one match at a time and steps through the matches with
 * wraparound, while its refresh button clears cached form tables and starts a partial crawl.
 * onSearchDirectionButtonClicked is the single entry for the keyboard search action and both
 * chevrons: it picks the search root, then either steps through the cached matches or runs a new
 * search. The cached match list, current index, last term and last ViewPager page persist between
 * calls and decide which of the two happens. Highlighting and scrolling share myHighlightedView
 * and its background flag, so the previous highlight can be undone before the next is applied.
 */
package com.bravivia.mobile.controls;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Crawler;

import java.util.ArrayList;

public class MobileSearchBar extends BaseControl {

    /**
     * Looked up again on every search call, so it stays null until the first search; performSearch
     * reads its id to exclude it from the matches.
     */
    private TextView myResultCountView;
    private EditText myEditText;
    /**
     * Only read while myHighlightedView is non-null, and every assignment of that view is paired
     * with a true or false here, so the initial null is never unboxed.
     */
    private Boolean myHighlightedViewHadBackground;
    /**
     * Index into mySearchResults of the highlighted match; -1 means none, and the count display
     * shows it as index + 1.
     */
    private int myLastHighlightedViewIndex = -1;
    /**
     * Last ViewPager page searched; -1 before any search, so the first search always counts as a
     * page change.
     */
    private int myLastSearchViewPagerIndex = -1;
    /**
     * Null whenever mySearchResults is set to null (both are cleared together on empty text), so
     * the equals check in onSearchDirectionButtonClicked fails before size() is called on a null
     * list.
     */
    private String myLastSearchTerm = null;
    private View myHighlightedView = null;
    private ArrayList<View> mySearchResults = new ArrayList<>();
    private TextView myUpChevron;
    private TextView myDownChevron;

    /**
     * Tag key under which a view may carry a ColorFilter to put back on its background once the
     * search highlight is removed.
     */
    private static final int COLOR_FILTER_TAG = -555;
    /**
     * Pixels subtracted from the scroll target so the match sits below the top of the scroll view.
     */
    private static final int SEARCH_SCROLL_EXTRA_DISTANCE = 200;
    private static final int SEARCH_DIRECTION_PREVIOUS = 0;
    private static final int SEARCH_DIRECTION_NEXT = 1;

    public MobileSearchBar(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate(){
        myEditText = childContainingViewGroup.findViewById(R.id.searchBarEditText);
        // Enter (IME_NULL) or the keyboard search key moves to the next match; any other action
        // returns false and is left to default handling.
        myEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean actionHandled = false;
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearchDirectionButtonClicked(SEARCH_DIRECTION_NEXT);
                actionHandled = true;
            }
            return actionHandled;
        });
        final TextView searchBarRefresh = childContainingViewGroup
                .findViewById(R.id.searchBarRefresh);
        searchBarRefresh.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        searchBarRefresh.setText(IconDictionary.getApplicationIcon("fonticon-refresh"));
        searchBarRefresh.setOnClickListener(view -> {
            searchBarRefresh.setEnabled(false);
            // Drop the cached forms and data before crawling again, when a connection lets the
            // crawl reload them
            if (ConnectionUtils.isConnectionAvailable()) {
                SQLiteDatabase database = USQApplication.getOpenHelper().getWritableDatabase();
                database.delete("Form_Data", null, null);
                database.delete("Form_Definition", null, null);
            }
            // Logs a user-started crawl event to the analytics tracker before the crawl is started
            // for this control's form and data record.
            Tracker tracker = ((USQApplication)getActivity().getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getContext().getString(R.string.analytics_category_core))
                    .setAction(getContext().getString(R.string.analytics_action_crawl))
                    .setLabel(getContext().getString(R.string.analytics_label_user_crawl))
                    .build());
            getActivity().partialCrawl(getFormData().formID, getFormData().dataID);

            if(Crawler.inProgress())
                searchBarRefresh.setEnabled(false);
        });

        myUpChevron = childContainingViewGroup.findViewById(R.id.searchBarUp);
        myDownChevron = childContainingViewGroup.findViewById(R.id.searchBarDown);
    }

    @Override
    protected void onDataContextChanged(DataContext dataContext){
        // A null data context leaves the existing hint in place.
        if(null == dataContext)
            return;
        Bind("caption", new Binding.Subscription<String>() {
            @Override
            public void onDataChanged(String caption) {
                getActivity().runOnUiThread(() -> {
                    if(null != myEditText){
                        myEditText.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
                        // The hint is the search icon glyph, drawn by the icon font set above,
                        // followed by the caption, or by the word Search when the caption is null.
                        myEditText.setHint(getActivity().getResources().getString(
                                IconDictionary.getApplicationIcon("fonticon-search"))
                                + (caption != null ? " " + caption : " Search"));
                    }
                });
            }
        });
    }

    private void onSearchDirectionButtonClicked(int direction){
        boolean viewPagerChanged = false;
        View searchRoot;
        ViewPager viewPager =  getActivity().findViewById(R.id.pager);
        myResultCountView = childContainingViewGroup.findViewById(R.id.searchBarNoOfResults);

        int currentViewPagerPage;
        EditText editText =  childContainingViewGroup.findViewById(R.id.searchBarEditText);
        Editable textEntered = editText.getText();

        // Without a ViewPager the form's root scroll view is searched; with one, only the view
        // tagged with the current page index, and a page switch forces a fresh search even for the
        // same term.
        if(null == viewPager) {
            searchRoot = getActivity().findViewById(R.id.layoutRootScrollView);
        } else {
            currentViewPagerPage = viewPager.getCurrentItem();
            if(currentViewPagerPage != myLastSearchViewPagerIndex)
                viewPagerChanged = true;
            searchRoot = viewPager.findViewWithTag(currentViewPagerPage);
            myLastSearchViewPagerIndex = currentViewPagerPage;
        }

        String searchText = null != textEntered ? textEntered.toString() : null;
        // Empty or missing text resets all search state and turns the result count and chevrons
        // back into blank white cells.
        if(null == searchText || searchText.isEmpty()){
            removeCurrentSearchHighlight();
            myLastHighlightedViewIndex = -1;
            mySearchResults = null;
            myLastSearchTerm = null;
            myResultCountView.setText(null);
            myUpChevron.setText("");
            myUpChevron.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            myDownChevron.setText("");
            myDownChevron.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            myDownChevron.setBackground(getActivity().getResources().getDrawable(R.drawable.mobile_search_bar_right_round_corners));
            myResultCountView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            return;
        }

        // Stepping needs the same term, the same page and at least one cached match; otherwise the
        // search is rerun, which restarts at the first match.
        if(searchText.equals(myLastSearchTerm) && !viewPagerChanged && mySearchResults.size() > 0)
        {
            // Get the next search result
            getNextSearchResult(direction, searchRoot);
        }
        else
        {
            // New search for search text
            performSearch(searchText, searchRoot);
        }
        //Displaying the Result count
        myResultCountView.setText(String.format(getActivity().getResources().getString(R.string.searchBarResultCount), myLastHighlightedViewIndex + 1, (mySearchResults != null) ? mySearchResults.size() : 0));
        // The count set above is the 1-based position and the total, so index 2 of 5 matches shows
        // 3 and 5, and no matches shows 0 and 0.
        myResultCountView.setGravity(Gravity.CENTER);
        myResultCountView.setBackgroundColor(Color.parseColor("#E0E0E0"));

        myUpChevron.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        myUpChevron.setText(IconDictionary.getApplicationIcon("fonticon-chevron-up"));
        myUpChevron.setGravity(Gravity.CENTER);
        myUpChevron.setBackgroundColor(Color.parseColor("#E0E0E0"));
        // Listeners are reassigned on every search, each replacing the last, and call back into
        // this method with a fixed direction.
        myUpChevron.setOnClickListener(v -> onSearchDirectionButtonClicked(SEARCH_DIRECTION_PREVIOUS));

        myDownChevron.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        myDownChevron.setText(IconDictionary.getApplicationIcon("fonticon-chevron-down"));
        myDownChevron.setGravity(Gravity.CENTER);
        myDownChevron.setBackgroundColor(Color.parseColor("#E0E0E0"));
        myDownChevron.setBackground(getActivity().getResources().getDrawable(R.drawable.mobile_search_bar_right_round_corners_grey));
        myDownChevron.setOnClickListener(v -> onSearchDirectionButtonClicked(SEARCH_DIRECTION_NEXT));
    }

    /**
     * Moves to the adjacent cached match, wrapping at both ends: with 3 matches, next from index 2
     * gives 0 and previous from index 0 gives 2. The caller only reaches this with a non-empty
     * list.
     */
    private void getNextSearchResult(int searchDirection, View searchRoot)
    {
        int targetSearchResult;

        if(SEARCH_DIRECTION_NEXT == searchDirection) {
            targetSearchResult = (myLastHighlightedViewIndex + 1) == mySearchResults.size() ? 0 : (myLastHighlightedViewIndex + 1);
        } else {
            targetSearchResult = (0 == myLastHighlightedViewIndex ? mySearchResults.size() : myLastHighlightedViewIndex) - 1;
        }

        View nextSearchResultView = mySearchResults.get(targetSearchResult);
        scrollToView(nextSearchResultView, searchRoot);
        highlightView(nextSearchResultView);

        myLastHighlightedViewIndex = targetSearchResult;
    }

    /**
     * Rebuilds mySearchResults from scratch under searchRoot and highlights the first match. With
     * a null root the list stays empty and the last term is not updated, so the next call searches
     * again.
     */
    private void performSearch(String searchText, View searchRoot)
    {
        mySearchResults = new ArrayList<>();
        myLastHighlightedViewIndex = -1;

        activity.showControlContent("expander",true);
        if ( searchRoot != null )
        {
            // findViewsWithText collects views whose text contains searchText, ignoring case.
            searchRoot.findViewsWithText(mySearchResults, searchText, View.FIND_VIEWS_WITH_TEXT);
            myLastSearchTerm = searchText;

            // Exclude the search bar's own edit text and result count views
            for (int currentViewIndex = 0; currentViewIndex < mySearchResults.size(); currentViewIndex++)
            {
                // Decrementing after a removal stops the loop from skipping the element that
                // shifts into the removed slot. Matching is by id, so any view sharing either id
                // is dropped as well.
                if ((mySearchResults.get(currentViewIndex).getId() == myEditText.getId()) ||
                        (mySearchResults.get(currentViewIndex).getId() == myResultCountView.getId()))
                {
                    mySearchResults.remove(currentViewIndex);
                    currentViewIndex--;
                }
            }

            if (mySearchResults.size() > 0) {
                View firstSearchResultView = mySearchResults.get(0);
                scrollToView(firstSearchResultView, searchRoot);
                highlightView(firstSearchResultView);
                myLastHighlightedViewIndex = 0;
            } else {
                // No match clears the previous highlight, and the count then shows 0 of 0.
                removeCurrentSearchHighlight();
            }
        }
    }

    /**
     * Undoes highlightView: a view that had its own background gets its colour filter cleared and
     * any filter stored under COLOR_FILTER_TAG put back, while a view that had none loses the
     * background added for the highlight.
     */
    private void removeCurrentSearchHighlight( ) {
        if ( myHighlightedView != null )
        {
            // Remove the current highlight
            if (myHighlightedViewHadBackground)
            {
                // This view already has a background drawable to keep when we are finished
                myHighlightedView.getBackground().clearColorFilter();

                if(myHighlightedView.getTag(COLOR_FILTER_TAG)!=null){
                    ColorFilter colorFilter = (ColorFilter) (myHighlightedView.getTag(COLOR_FILTER_TAG));
                    myHighlightedView.getBackground().setColorFilter(colorFilter);
                }
            }
            else
            {
                // View had no background originally, remove it
                myHighlightedView.setBackground( null );
            }
            myHighlightedView.invalidate();
            myHighlightedView = null;
            myHighlightedViewHadBackground = false;
        }
    }

    /**
     * Scrolls the scroll view that is searchRoot itself or its scrollRegion descendant, and does
     * nothing when neither exists.
     */
    private void scrollToView(View nextSearchResultView, View searchRoot) {

        ScrollView scrollView = ( searchRoot instanceof ScrollView ) ? (ScrollView) searchRoot : (ScrollView) searchRoot.findViewById(R.id.scrollRegion);
        if ( scrollView != null )
        {
            ViewParent viewParent = nextSearchResultView.getParent();
            // The target offset is the match's top plus the top of each ancestor up to the scroll
            // view.
            int viewPositionFromRootView = nextSearchResultView.getTop();

            // If the scroll view is not an ancestor of the match, the loop stops at the root view
            // (its parent is no View), so the offset also includes views outside the scroll view.
            while (viewParent != scrollView && viewParent instanceof View)
            {
                // Collapsed FrameLayout ancestors are made visible so the match can be seen.
                if(viewParent instanceof FrameLayout){
                    FrameLayout frameLayout = (FrameLayout)viewParent;
                    if(frameLayout.getVisibility() == View.GONE){
                        frameLayout.setVisibility(View.VISIBLE);
                    }
                }
                View viewInHierarchy = (View) viewParent;
                viewPositionFromRootView += viewInHierarchy.getTop();
                viewParent = viewParent.getParent();
            }

            // Offset slightly so we don't butt against the top
            if (viewPositionFromRootView > 10) {
                viewPositionFromRootView -= 10;
            }

            // Move up a little more so the title is less likely to be behind the keyboard
            viewPositionFromRootView -= SEARCH_SCROLL_EXTRA_DISTANCE;

            // For a match 500 px down the target is 500 - 10 - 200 = 290; near the top the target
            // goes negative, which smoothScrollTo clamps to 0.
            scrollView.smoothScrollTo( 0, viewPositionFromRootView );
        }
    }

    /**
     * Highlights a match with the highlight colour and records whether it already had a background
     * so removeCurrentSearchHighlight can undo it; calling again for the view already highlighted
     * does nothing.
     */
    private void highlightView(View nextSearchResultView) {


        if ( nextSearchResultView != myHighlightedView )
        {
            removeCurrentSearchHighlight();

            // Put a highlight on next match
            if (nextSearchResultView.getBackground() == null)
            {
                // Control has no background so put on our own to display the highlight
                nextSearchResultView.setBackgroundColor(getActivity().getResources().getColor(R.color.highlight));
                myHighlightedViewHadBackground = false;
            }
            else
            {
                // Control has background, just highlight it
                nextSearchResultView.getBackground().setColorFilter(getActivity().getResources().getColor(R.color.highlight), PorterDuff.Mode.MULTIPLY);
                myHighlightedViewHadBackground = true;
            }
            myHighlightedView = nextSearchResultView;
            nextSearchResultView.invalidate();
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.mobile_search_bar_layout;
    }
}
