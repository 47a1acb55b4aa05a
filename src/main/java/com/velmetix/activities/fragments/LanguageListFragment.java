/*
 * Shows a slide-in panel that lists the active user's languages and makes a tapped child row the
 * user's default language. onCreateView wires the views and listeners, then calls updateLanguage,
 * which builds the adapter from the user's language JSON and flags the current default. A child
 * click saves the new default through the shared AppState, rebuilds the list and refreshes the
 * options menu. Tapping the backdrop runs the inherited slide-out animation and pops the back
 * stack when it ends, and onStart plays the slide-in.
 */
package com.velmetix.activities.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.activities.adapters.LanguageListAdapter;
import com.velmetix.model.AppState;
import com.velmetix.model.Language;
import com.velmetix.model.User;

import java.util.List;

public class LanguageListFragment extends PanelFragment {

    /**
     * Active user read once in onCreateView; when null the panel stays empty, and updateLanguage
     * returns early.
     */
    private User user;
    private ExpandableListView languageList;
    private AppState appState;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Keeps this fragment instance, and so these fields, across configuration changes while
        // the view itself is inflated again.
        setRetainInstance(true);

        FrameLayout fragmentView = (FrameLayout) inflater.inflate(R.layout.language_fragment, container, false);

        // A backdrop tap closes the panel; the touch listener on the list container stops taps
        // inside the list from reaching this handler.
        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final FragmentManager fragmentManager = getFragmentManager();
                removeFragment(fragmentManager);
            }
        });

        // Both fields must be set before updateLanguage runs, because it reads appState and user.
        appState = ((MyONApplication)getActivity().getApplication()).getAppState();
        user = appState.getActiveUser();

        // if there is no active user, leave the empty panel view
        if(user == null)
        {
            return fragmentView;
        }

        // stops click events from 'passing through' the panel
        LinearLayout list = (LinearLayout)fragmentView.findViewById(R.id.language_list_container);
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        languageList = (ExpandableListView)fragmentView.findViewById( R.id.language_list);

        // Returning true consumes group clicks, so the first group, expanded in updateLanguage,
        // cannot be collapsed by the user.
        languageList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        languageList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                AppState appState = ((MyONApplication) getActivity().getApplication()).getAppState();

                // The adapter's child is a Language; its code becomes the default on the shared
                // user object and is saved before the list is rebuilt.
                Language theLanguage = (Language) languageList.getExpandableListAdapter().getChild(groupPosition, childPosition);
                user.setDefaultLanguage(theLanguage.getCode());
                appState.saveUser(user);

                // Rebuilding moves the default flag to the row that was just chosen.
                updateLanguage();

                // Update the menu
                getActivity().invalidateOptionsMenu();

                return true;
            }
        });

        updateLanguage();

        return fragmentView;
    }

    /**
     * Rebuilds the adapter from the user's language JSON, flagging the entry whose code equals the
     * active user's default; does nothing without a user. Without a default language no entry is
     * flagged, and the user can pick one.
     */
    private void updateLanguage() {
        if(user == null)
            return;

        String languageJson = user.getLangJson();
        List<Language> langList = appState.getLanguageList(languageJson);

        for(int i=0; i < langList.size(); i++){
            Language language = langList.get(i);
            // Compares with the default of appState's active user, not the cached field; for codes
            // "en" and "fr" with default "fr", only the second entry is flagged.
            if(language.getCode().equals(appState.getActiveUser().getDefaultLanguage())){
                language.isUserDefault = true;
            }
            else{
                language.isUserDefault = false;
            }
        }

        // Each call installs a new adapter, hides the group and child indicators and opens group
        // 0.
        languageList.setAdapter(new LanguageListAdapter(getActivity(), langList));
        languageList.setGroupIndicator(null);
        languageList.setChildIndicator(null);
        languageList.expandGroup(0);

    }


    /** Private Methods **/
    private void removeFragment(final FragmentManager fragmentManager)
    {
        // The back stack is popped only when the slide-out animation ends, up to and including the
        // entry named "rootBackStack".
        animateOut(R.id.language_content, new Runnable() {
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

        // getView() is available here because onCreateView has already returned the inflated view.
        animateIn(R.id.language_content);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
