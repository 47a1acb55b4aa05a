/*
 * Shows the device's users in an expandable list laid over a background frame, and lets the user
 * be signed in or deleted from there. The list is rebuilt from AppState's user list through a new
 * UserListAdapter, on creation and after each deletion. Tapping a child row signs that user in. A
 * long press on a row in the first group offers Delete and Sign In. Tapping the background outside
 * the list dismisses the panel. Signing in and dismissing both go through removeFragment, which
 * animates the content out and only then pops the back stack.
 */
package com.velmetix.activities.fragments;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velmetix.MyONApplication;
import com.velmetix.R;
import com.velmetix.activities.BookRepositoryActivity;
import com.velmetix.activities.adapters.UserListAdapter;
import com.velmetix.model.AppState;
import com.velmetix.model.User;
import com.velmetix.util.AlertUtils;
import com.velmetix.util.NetworkUtils;

import java.util.List;

public class UserListFragment extends PanelFragment {
    private ExpandableListView userList;

    /**
     * Group id stamped on every context menu item added here; onContextItemSelected only acts on
     * items carrying it and returns false for any other group.
     */
    private final static int USER_LIST_CONTEXT_MENU = 0x01;

    public UserListFragment() { super(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance when the activity is re-created, such as on rotation,
        // instead of building a new one.
        setRetainInstance(true);

        final FrameLayout fragmentLayout = (FrameLayout) inflater.inflate(R.layout.user_list_fragment, container, false);

        // Only clicks that reach the frame itself dismiss the panel; the list container below
        // consumes its own touches so they never get here.
        fragmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFragment(getFragmentManager());
            }
        });

        LinearLayout listContainer = (LinearLayout) fragmentLayout.findViewById(R.id.ulf_list_container);
        listContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Eat the touch event so it doesn't trigger onclick for the background view of the fragment
                return true;
            }
        });

        userList = (ExpandableListView) fragmentLayout.findViewById(R.id.ulf_user_list);

        // Returning true consumes group header taps, so groups can't be collapsed or expanded by
        // the user; group 0 stays as refreshUserList expanded it.
        userList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });

        userList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The clicked child is read straight from the adapter and cast to User, so the
                // adapter's children must all be User objects.
                AppState appState = ((MyONApplication) getActivity().getApplication()).getAppState();
                User user = (User) userList.getExpandableListAdapter().getChild(groupPosition, childPosition);

                signInUser(user, appState);
                return true;
            }
        });

        // The adapter is set before the list is registered for context menus, so long presses
        // always find data to look up.
        refreshUserList();

        registerForContextMenu(userList);

        return fragmentLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the content animates in again each time the fragment becomes
        // visible.
        animateIn(R.id.ulf_content);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because userList is the only view registered for a context menu in this
        // fragment.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        // Group header rows get no menu at all; only child rows do.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);

            // Only users in the first group get a context menu
            if (groupPosition == 0) {
				int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
				User user = (User) userList.getExpandableListAdapter().getChild(groupPosition, childPosition);

				// Delete uses order Menu.NONE (0) and Sign In uses order 2, so Delete is listed
				// first.
				menu.add(USER_LIST_CONTEXT_MENU, R.id.user_menu_delete, Menu.NONE, getString(R.string.user_menu_delete));
                menu.add(USER_LIST_CONTEXT_MENU, R.id.user_menu_sign_in, 2, getString(R.string.user_menu_sign_in));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int groupId = item.getGroupId();

        if (groupId == USER_LIST_CONTEXT_MENU) {
            AppState appState = ((MyONApplication) getActivity().getApplication()).getAppState();

            // The user is found again from the packed position stored with the menu, because no
            // state is kept between opening the menu and choosing an item.
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            User user = (User) userList.getExpandableListAdapter().getChild(groupPosition, childPosition);

            switch (item.getItemId()) {
                case R.id.user_menu_delete:
                    deleteUser(user, appState);
                    handled = true;
                    break;
                case R.id.user_menu_sign_in:
                    signInUser(user, appState);
                    handled = true;
                    break;
                default:
                    // Ids this fragment doesn't know but that carry its group fall back to the
                    // default handling.
                    handled = super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Reads the current list from AppState each time and replaces the adapter rather than updating
     * it; group 0 is expanded because group clicks are blocked and could never open it.
     */
    private void refreshUserList() {
        AppState appState = ((MyONApplication) getActivity().getApplication()).getAppState();
        List<User> allUsers = appState.getUserList();

        UserListAdapter adapter = new UserListAdapter(getActivity(), allUsers);

        userList.setAdapter(adapter);
        userList.setGroupIndicator(null);
        userList.setChildIndicator(null);
        userList.expandGroup(0);
    }

    /**
     * Connectivity is checked when Delete is chosen, before the dialog; with no connection only an
     * alert is shown and nothing is deleted.
     */
    private void deleteUser(final User user, final AppState appState) {
        final BookRepositoryActivity activity = (BookRepositoryActivity) getActivity();

        if(NetworkUtils.haveNetworkConnection(activity)) {
            AlertUtils.createOKCancelDialog(
                    getActivity(),
                    "Delete",
                    "Are you sure you want to delete this user from the device?",
                    "Delete",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Runs only on the confirm button; null is passed for the cancel
                            // button's listener.
                            appState.deleteUser(user);

                            refreshUserList();

                            // Asks the activity to rebuild its options menu so it reflects the
                            // changed set of users.
                            activity.invalidateOptionsMenu();
                        }
                    },
                    null
            ).show();
        }else{
            // The user must be connected to the internet to delete users
            AlertUtils.createAlertDialog(activity, "No Internet Connection",
                    "You must be connected to the internet to delete users.", null).show();
        }
    }

    private void signInUser(User user, AppState appState) {
        user.isTeacher();

        final BookRepositoryActivity activity = (BookRepositoryActivity) getActivity();

        // The user is selected before the panel closes and before bookUpdated, so the activity
        // sees the new user when it refreshes.
        appState.selectUser(user);

        removeFragment(activity.getFragmentManager());

        activity.invalidateOptionsMenu();

        // Force update
        activity.bookUpdated();
    }

    /**
     * popBackStack runs in the completion callback of animateOut, so the content finishes
     * animating before the fragment is removed; POP_BACK_STACK_INCLUSIVE pops the "rootBackStack"
     * entry and every entry above it.
     */
    private void removeFragment(final FragmentManager fragmentManager) {
        animateOut(R.id.ulf_content, new Runnable() {
            @Override
            public void run() {
                fragmentManager.popBackStack("rootBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }
}
