/*
 * Gives the advanced screen layout typed fields for its config input, save button, log area and
 * toolbar, so callers need no ID lookups of their own. Either inflate overload builds the view
 * tree and passes it to bind. bind finds all five required children before the private constructor
 * runs, so a missing child ends in an exception rather than a half-filled binding. getRoot returns
 * the LinearLayout that holds the rest.
 */
package com.j4m.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.j4m.vpn.R;

/**
 * Binding for {@code activity_advanced.xml}.
 */
public final class ActivityAdvancedBinding implements ViewBinding {

    /**
     * This is the top of the tree. bind casts the given root to LinearLayout, so a layout whose
     * root is another view type fails there with a ClassCastException.
     */
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextInputEditText configInput;
    @NonNull public final ScrollView logScroll;
    @NonNull public final TextView logText;
    @NonNull public final MaterialButton saveConfigButton;
    @NonNull public final MaterialToolbar toolbar;

    private ActivityAdvancedBinding(@NonNull LinearLayout rootView,
            @NonNull TextInputEditText configInput, @NonNull ScrollView logScroll,
            @NonNull TextView logText, @NonNull MaterialButton saveConfigButton,
            @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.configInput = configInput;
        this.logScroll = logScroll;
        this.logText = logText;
        this.saveConfigButton = saveConfigButton;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAdvancedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAdvancedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attach set to false so that it can supply layout params for
        // the root, and the attach is done by hand below. If attachToParent is true while parent
        // is null, addView throws.
        View root = inflater.inflate(R.layout.activity_advanced, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAdvancedBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup sets id before it searches. When a lookup returns null, the break leaves id
        // holding the first missing view, and the code after the block names that view in the
        // exception.
        checkId: {
        id = R.id.configInput;
        TextInputEditText configInput = ViewBindings.findChildViewById(rootView, id);
        if (configInput == null) break checkId;
        id = R.id.logScroll;
        ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
        if (logScroll == null) break checkId;
        id = R.id.logText;
        TextView logText = ViewBindings.findChildViewById(rootView, id);
        if (logText == null) break checkId;
        id = R.id.saveConfigButton;
        MaterialButton saveConfigButton = ViewBindings.findChildViewById(rootView, id);
        if (saveConfigButton == null) break checkId;
        id = R.id.toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) break checkId;

        return new ActivityAdvancedBinding((LinearLayout) rootView, configInput, logScroll,
                logText, saveConfigButton, toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
