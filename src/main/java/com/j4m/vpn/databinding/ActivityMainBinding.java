/*
 * Maps the main screen layout onto typed fields for its status texts, hero animation views,
 * connect card, onboarding and main groups, and its invite and sharing controls. Callers get an
 * instance from either inflate overload, or by passing an already inflated root to bind. bind
 * walks every required ID before the private constructor runs, so a layout that lacks one ends in
 * an exception. getRoot gives back the root LinearLayout that holds the whole tree.
 */
package com.j4m.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.j4m.vpn.R;

/**
 * Binding for {@code activity_main.xml}.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Sixteen child views are held, all required; bind throws before construction if any is
     * absent, so none of these fields is ever null.
     */
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView brandTitle;
    @NonNull public final TextView connInfo;
    /**
     * This field is typed as MaterialCardView, and bind assigns the lookup result to that type. If
     * the layout puts a different view class under connectButton, bind fails with a
     * ClassCastException instead of the missing-view exception.
     */
    @NonNull public final MaterialCardView connectButton;
    /**
     * heroGlow, heroPulse and heroRing are held as plain View, so bind accepts any view class for
     * those IDs, and only the View API is reachable through them.
     */
    @NonNull public final View heroGlow;
    @NonNull public final ImageView heroPowerIcon;
    @NonNull public final View heroPulse;
    @NonNull public final View heroRing;
    @NonNull public final MaterialButton inviteFriendButton;
    @NonNull public final TextInputEditText inviteInput;
    /**
     * mainGroup and onboardingGroup are separate containers in the same tree. bind requires both,
     * so a layout variant that holds only one of them cannot be bound.
     */
    @NonNull public final LinearLayout mainGroup;
    @NonNull public final ScrollView onboardingGroup;
    @NonNull public final MaterialButton redeemButton;
    @NonNull public final TextView redeemStatus;
    @NonNull public final MaterialButton settingsButton;
    @NonNull public final MaterialButton shareAppButton;
    @NonNull public final TextView statusText;

    private ActivityMainBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView brandTitle,
            @NonNull TextView connInfo,
            @NonNull MaterialCardView connectButton,
            @NonNull View heroGlow,
            @NonNull ImageView heroPowerIcon,
            @NonNull View heroPulse,
            @NonNull View heroRing,
            @NonNull MaterialButton inviteFriendButton,
            @NonNull TextInputEditText inviteInput,
            @NonNull LinearLayout mainGroup,
            @NonNull ScrollView onboardingGroup,
            @NonNull MaterialButton redeemButton,
            @NonNull TextView redeemStatus,
            @NonNull MaterialButton settingsButton,
            @NonNull MaterialButton shareAppButton,
            @NonNull TextView statusText) {
        this.rootView = rootView;
        this.brandTitle = brandTitle;
        this.connInfo = connInfo;
        this.connectButton = connectButton;
        this.heroGlow = heroGlow;
        this.heroPowerIcon = heroPowerIcon;
        this.heroPulse = heroPulse;
        this.heroRing = heroRing;
        this.inviteFriendButton = inviteFriendButton;
        this.inviteInput = inviteInput;
        this.mainGroup = mainGroup;
        this.onboardingGroup = onboardingGroup;
        this.redeemButton = redeemButton;
        this.redeemStatus = redeemStatus;
        this.settingsButton = settingsButton;
        this.shareAppButton = shareAppButton;
        this.statusText = statusText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent there are no parent layout params, so the layout_width and layout_height
        // set on the root element are ignored until the caller adds the root to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent with attach set to false lets the parent generate layout params
        // for the root without adding it. The addView below then attaches the root, and it throws
        // if attachToParent is true but parent is null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The lookups run in alphabetical ID order and stop at the first miss. For example, if
        // both heroGlow and statusText are absent, the exception names heroGlow and says nothing
        // of statusText.
        int id;
        checkId: {
        id = R.id.brandTitle;
        TextView brandTitle = ViewBindings.findChildViewById(rootView, id);
        if (brandTitle == null) break checkId;
        id = R.id.connInfo;
        TextView connInfo = ViewBindings.findChildViewById(rootView, id);
        if (connInfo == null) break checkId;
        id = R.id.connectButton;
        MaterialCardView connectButton = ViewBindings.findChildViewById(rootView, id);
        if (connectButton == null) break checkId;
        id = R.id.heroGlow;
        View heroGlow = ViewBindings.findChildViewById(rootView, id);
        if (heroGlow == null) break checkId;
        id = R.id.heroPowerIcon;
        ImageView heroPowerIcon = ViewBindings.findChildViewById(rootView, id);
        if (heroPowerIcon == null) break checkId;
        id = R.id.heroPulse;
        View heroPulse = ViewBindings.findChildViewById(rootView, id);
        if (heroPulse == null) break checkId;
        id = R.id.heroRing;
        View heroRing = ViewBindings.findChildViewById(rootView, id);
        if (heroRing == null) break checkId;
        id = R.id.inviteFriendButton;
        MaterialButton inviteFriendButton = ViewBindings.findChildViewById(rootView, id);
        if (inviteFriendButton == null) break checkId;
        id = R.id.inviteInput;
        TextInputEditText inviteInput = ViewBindings.findChildViewById(rootView, id);
        if (inviteInput == null) break checkId;
        id = R.id.mainGroup;
        LinearLayout mainGroup = ViewBindings.findChildViewById(rootView, id);
        if (mainGroup == null) break checkId;
        id = R.id.onboardingGroup;
        ScrollView onboardingGroup = ViewBindings.findChildViewById(rootView, id);
        if (onboardingGroup == null) break checkId;
        id = R.id.redeemButton;
        MaterialButton redeemButton = ViewBindings.findChildViewById(rootView, id);
        if (redeemButton == null) break checkId;
        id = R.id.redeemStatus;
        TextView redeemStatus = ViewBindings.findChildViewById(rootView, id);
        if (redeemStatus == null) break checkId;
        id = R.id.settingsButton;
        MaterialButton settingsButton = ViewBindings.findChildViewById(rootView, id);
        if (settingsButton == null) break checkId;
        id = R.id.shareAppButton;
        MaterialButton shareAppButton = ViewBindings.findChildViewById(rootView, id);
        if (shareAppButton == null) break checkId;
        id = R.id.statusText;
        TextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText == null) break checkId;

        // This line is reached only when all sixteen lookups have succeeded. The cast assumes that
        // the root element of activity_main is a LinearLayout.
        return new ActivityMainBinding((LinearLayout) rootView, brandTitle, connInfo, connectButton,
                heroGlow, heroPowerIcon, heroPulse, heroRing, inviteFriendButton, inviteInput,
                mainGroup, onboardingGroup, redeemButton, redeemStatus, settingsButton,
                shareAppButton, statusText);
        }
        // getResourceName turns the numeric ID into its package:type/entry name, such as one
        // ending in id/connInfo, so the message says which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
