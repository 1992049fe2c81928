/*
 * Binds the invite sheet layout: the invite code text view and the copy and share buttons, all
 * held under a root LinearLayout. The inflate overloads build the tree and call bind. bind looks
 * up the three children in order and builds the binding only when all of them are found; otherwise
 * it throws, naming the first missing ID.
 */
package com.j4m.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.j4m.vpn.R;

/** Binding for {@code sheet_invite.xml}. */
public final class SheetInviteBinding implements ViewBinding {

    @NonNull private final LinearLayout rootView;
    @NonNull public final MaterialButton copyCodeButton;
    @NonNull public final TextView inviteCodeText;
    @NonNull public final MaterialButton shareCodeButton;

    private SheetInviteBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton copyCodeButton,
            @NonNull TextView inviteCodeText,
            @NonNull MaterialButton shareCodeButton) {
        this.rootView = rootView;
        this.copyCodeButton = copyCodeButton;
        this.inviteCodeText = inviteCodeText;
        this.shareCodeButton = shareCodeButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetInviteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetInviteBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // As in the other bindings, attaching is left to the addView below so the sheet's root
        // gets layout params from parent. Passing attachToParent as true with a null parent throws
        // at addView.
        View root = inflater.inflate(R.layout.sheet_invite, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetInviteBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in the order copy button, code text, share button. If the sheet lacks both
        // buttons, only copyCodeButton is reported.
        checkId: {
        id = R.id.copyCodeButton;
        MaterialButton copyCodeButton = ViewBindings.findChildViewById(rootView, id);
        if (copyCodeButton == null) break checkId;
        id = R.id.inviteCodeText;
        TextView inviteCodeText = ViewBindings.findChildViewById(rootView, id);
        if (inviteCodeText == null) break checkId;
        id = R.id.shareCodeButton;
        MaterialButton shareCodeButton = ViewBindings.findChildViewById(rootView, id);
        if (shareCodeButton == null) break checkId;

        return new SheetInviteBinding((LinearLayout) rootView, copyCodeButton, inviteCodeText,
                shareCodeButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
