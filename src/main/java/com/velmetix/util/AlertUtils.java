/*
 * Builds modal AlertDialogs for warnings, information, confirmations and text input, and uses the
 * input dialog to hold back an action until a user's username is typed. Every builder sets a
 * title, message and icon, then makes the dialog non-cancelable so only its buttons close it. The
 * two username dialogs differ only in title and button label: a case-insensitive match passes the
 * user to the result handler, a mismatch shows a warning instead, and Cancel closes without
 * calling the handler.
 */
package com.velmetix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.velmetix.dataservice.ResultHandler;
import com.velmetix.model.AppState;
import com.velmetix.model.User;

public class AlertUtils {

    private static final String REQUEST_TAG = "alertUtils";


    /**
     * Warning-icon dialog with one Dismiss button; a null listener still closes the dialog on tap,
     * which the username dialogs rely on.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton("Dismiss", onClick);
        // Non-cancelable: the back key and touches outside the dialog do nothing, so a button tap
        // is the only way to close it.
        builder.setCancelable(false);
        return builder.create();
    }

    public static AlertDialog createInfoDialog(Context context, String title, String msg, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setPositiveButton("Dismiss", onClick);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Unlike the other builders, the caller picks the positive label; the negative label is fixed
     * as Cancel.
     */
    public static AlertDialog createOKCancelDialog(Context context, String title, String msg, String okText, DialogInterface.OnClickListener onClickOK, DialogInterface.OnClickListener onClickCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(okText, onClickOK);
        builder.setNegativeButton("Cancel", onClickCancel);
        builder.setCancelable(false);
        return builder.create();
    }

    public static AlertDialog createInputDialog(Context context, String title, String msg, String posText, EditText input, DialogInterface.OnClickListener onClickPos, DialogInterface.OnClickListener onClickNeg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog hands no text to the listener, so the caller keeps the EditText reference and
        // reads it inside onClickPos.
        builder.setView(input);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(posText, onClickPos);
        builder.setNegativeButton("Cancel", onClickNeg);
        builder.setCancelable(false);
        return builder.create();
    }

    public static void showUsernameLoginDialog(final Context context, final User user, final AppState appState, final ResultHandler<User> resultHandler){
        final EditText inputView = new EditText(context);
        // The password variation masks the typed username on screen.
        inputView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        createInputDialog(context, "Sign In", "Enter " + user + "'s username.", "Sign In", inputView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Compared ignoring case, so "Admin" matches "admin"; if getUsername() returns
                // null, equalsIgnoreCase gives false and the warning shows.
                if (inputView.getText().toString().equalsIgnoreCase(user.getUsername())) {
                    resultHandler.success(user);
                } else {
                    // The input dialog has already closed on the button tap, so retrying means
                    // opening it again; the handler gets no failure callback.
                    createAlertDialog(context, "Incorrect Username", "The username you entered was incorrect.", null).show();
                }
            }
        }, null).show();
    }

    /**
     * Same check as showUsernameLoginDialog with Delete labels; the result handler decides what a
     * match leads to.
     */
    public static void showUsernameDeleteDialog(final Context context, final User user, final AppState appState, final ResultHandler<User> resultHandler){
        final EditText inputView = new EditText(context);
        inputView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        createInputDialog(context, "Delete", "Enter " + user + "'s username.", "Delete", inputView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (inputView.getText().toString().equalsIgnoreCase(user.getUsername())) {
                    resultHandler.success(user);
                } else {
                    createAlertDialog(context, "Incorrect Username", "The username you entered was incorrect.", null).show();
                }
            }
        }, null).show();
    }

}
