/*
 * Shows a panel offering three sort orders, title, series and author, stored as a string under
 * Constants.SORT_ORDER_PREFERENCE_TAG in the default shared preferences. Each button writes its
 * value and then calls updateSort. updateSort reads the value back, shows only the matching
 * button's image and asks BookRepositoryActivity to update. updateSort also runs at view creation,
 * so the marker matches the saved order. A backdrop tap slides the panel out and pops the back
 * stack.
 */
package com.velmetix.activities.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velmetix.Constants;
import com.velmetix.R;
import com.velmetix.activities.BookRepositoryActivity;

public class SortListFragment extends PanelFragment {

    /** Lifecycle Methods **/
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        setRetainInstance(true);

        final FrameLayout fragmentView = (FrameLayout) inflater.inflate(R.layout.sort_list_fragment, container, false);

        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final FragmentManager fragmentManager = getFragmentManager();
                removeFragment(fragmentManager);
            }
        });

        // preferences
        final Context context = getActivity();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All three buttons share one editor; apply updates the in-memory preferences at once, so
        // updateSort's read straight afterwards sees the new value.
        final SharedPreferences.Editor edit = sharedPrefs.edit();

        final View titleSortButton = fragmentView.findViewById(R.id.sort_title);
        titleSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Stores "title", one of the three strings updateSort compares against.
                edit.putString(Constants.SORT_ORDER_PREFERENCE_TAG, "title");
                edit.apply();

                updateSort(fragmentView);
            }
        });

        final View seriesSortButton = fragmentView.findViewById(R.id.sort_series);
        seriesSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                edit.putString(Constants.SORT_ORDER_PREFERENCE_TAG, "series");
                edit.apply();

                updateSort(fragmentView);
            }
        });

        final View authorSortButton = fragmentView.findViewById(R.id.sort_author);
        authorSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                edit.putString(Constants.SORT_ORDER_PREFERENCE_TAG, "author");
                edit.apply();

                updateSort(fragmentView);
            }
        });

        // The first call shows the saved order and also triggers the activity's update when the
        // view is created.
        updateSort(fragmentView);

        return fragmentView;
    }

    /**
     * Resets the three images, shows the one matching the stored order and then calls the
     * activity's update.
     */
    private void updateSort(final FrameLayout fragmentView) {

        final ImageView titleButtonImage = (ImageView) fragmentView.findViewById(R.id.title_image_view);
        final ImageView seriesButtonImage = (ImageView) fragmentView.findViewById(R.id.series_image_view);
        final ImageView authorButtonImage = (ImageView) fragmentView.findViewById(R.id.author_image_view);

        // All images start from the same drawable and hidden, so a stored value other than the
        // three known strings leaves none visible.
        titleButtonImage.setBackgroundResource(R.drawable.sort_button_image);
        seriesButtonImage.setBackgroundResource(R.drawable.sort_button_image);
        authorButtonImage.setBackgroundResource(R.drawable.sort_button_image);
        titleButtonImage.setVisibility(View.INVISIBLE);
        seriesButtonImage.setVisibility(View.INVISIBLE);
        authorButtonImage.setVisibility(View.INVISIBLE);

        final Context context = getActivity();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // assume title sort.
        final String sortTag = sharedPrefs.getString(Constants.SORT_ORDER_PREFERENCE_TAG, "title");

        // For example, a stored "series" makes only the series image visible.
        if (sortTag.equals("title")) {
            titleButtonImage.setVisibility(View.VISIBLE);
        } else if (sortTag.equals("series")) {
            seriesButtonImage.setVisibility(View.VISIBLE);
        } else if (sortTag.equals("author")) {
            authorButtonImage.setVisibility(View.VISIBLE);
        }

        ((BookRepositoryActivity) getActivity()).update();
    }


    /** Private Methods **/
    private void removeFragment(final FragmentManager fragmentManager)
    {
        // Slides the sort content out, then pops the back stack up to and including
        // "rootBackStack" once the animation ends.
        animateOut(R.id.sort_content, new Runnable() {
            @Override
            public void run() {
                fragmentManager.popBackStack("rootBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }


    /** Lifecycle Methods **/
    @Override
    public void onStart() {
        super.onStart();

        // Plays the inherited slide-in on the sort content each time the fragment starts.
        animateIn(R.id.sort_content);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
