package com.bravelin.client.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.util2.FormatUtils;

/**
 * Switches a content view between the empty, loading and error status views
 * and the content itself.
 */

public class StatusLayoutManager {

    /**
     * This is for handling the visibility of the views
     */
    private static final int STATE_LOADING = 1;
    /**
     * These codes are only compared with each other inside updateState, so any distinct values
     * work. Nothing is shown until one of the show methods runs.
     */
    private static final int STATE_EMPTY = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_CONTENT = 4;

    /** The context */
    private Context context;
    /** LayoutInflater to create the views */
    private LayoutInflater inflater;
    /** Our state - so we know it no matter what happens */
    private int state = STATE_EMPTY;
    /** Target content view whose visibility we will handle */
    private View contentView;
    /** Container for our views */
    private LinearLayout container;
    /** The duration of the animation */
    private int animDuration;
    /** Status Views*/
    private ViewGroup emptyView;
    private ViewGroup errorView;
    private ViewGroup loadingView;
    /** Status icons */
    private int emptyIconRes = -1;
    private int errorIconRes = -1;
    /** Status messages */
    private String errorMessage, emptyMessage;
    /** Button texts */
    private String errorButtonText = null, emptyButtonText = null;
    /** The attached state */
    private boolean attached;
    /** Button click listeners */
    private View.OnClickListener emptyClickListener, errorClickListener;
    /** Button visibility */
    private boolean emptyButtonShown = true, errorButtonShown = true;

    // /////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // /////////////////////////////////////////////////////////////////////

    public StatusLayoutManager(final Context context, final View contentView) {
        this.context = context;
        // get our LayoutInflater so we can quickly create the info views
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // we need a target view to tell us when we should show our custom views
        this.contentView = contentView;
        // get an integer to tell us the duration of the animations
        animDuration = this.context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // set default messages
        emptyMessage = this.context.getString(R.string.empty_msg);
        // Defaults are read once here. updateTexts falls back to the same strings if a setter
        // later stores null.
        errorMessage = this.context.getString(R.string.error_msg);
    }

    /**
     * Returns null until the first show call, because ensureViews inflates the status views only
     * then.
     */
    public ViewGroup getEmptyView() {
        return emptyView;
    }

    /* ***************************************************************************************
     * ********************************* SETTERS *************************************
     ****************************************************************************************/

    public void setErrorMessage(String errorMessage) {
        // Like the other setters, this only stores the value. The views change on the next show
        // call, which reruns updateTexts and bindButtonListeners.
        this.errorMessage = errorMessage;
    }

    // BUTTON TEXTS

    public void setErrorButtonText(String errorButtonText) {
        this.errorButtonText = errorButtonText;
    }

    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }

    public void setEmptyButtonText(String emptyButtonText) {
        this.emptyButtonText = emptyButtonText;
    }

    public void setEmptyClickListener(View.OnClickListener emptyClickListener) {
        this.emptyClickListener = emptyClickListener;
    }

    public void setErrorClickListener(View.OnClickListener errorClickListener) {
        this.errorClickListener = errorClickListener;
    }

    public void setErrorButtonShown(boolean errorButtonShown) {
        this.errorButtonShown = errorButtonShown;
    }

    /* ***********************************************
     * ******************** STATE HANDLING ********************
     *************************************************/

    private void updateState() {
        // The views must exist before texts and listeners are applied, and before the first pass
        // adds them to the container.
        ensureViews();

        updateTexts();
        bindButtonListeners();

        // The container is built only once, and the attached flag stops later calls from adding a
        // second one. On this first call contentView must already have a ViewGroup parent. The
        // container is added to that parent as a sibling of the content.
        if (!attached) {
            container = new LinearLayout(context);
            ViewGroup.LayoutParams params =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            // Set gravity, layout params and orientation
            container.setGravity(Gravity.CENTER);
            // The container fills the parent and centres the status views in the space the hidden
            // content leaves.
            container.setLayoutParams(params);
            container.setOrientation(LinearLayout.VERTICAL);

            // Add the views to the container
            if (emptyView != null) container.addView(emptyView);
            if (loadingView != null) container.addView(loadingView);
            if (errorView != null) container.addView(errorView);

            attached = true;

            ((ViewGroup) contentView.getParent()).addView(container);
        }
        if (contentView != null) {
            // Every non-content case hides the content with GONE and also disables it, so it takes
            // no input while a status view covers its place.
            switch (state) {
                case STATE_LOADING:
                    container.setVisibility(View.VISIBLE);
                    if (emptyView != null) emptyView.setVisibility(View.GONE);
                    if (errorView != null) errorView.setVisibility(View.GONE);
                    if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                        contentView.setEnabled(false);
                    }
                    break;
                case STATE_EMPTY:
                    container.setVisibility(View.VISIBLE);
                    if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                    if (errorView != null) errorView.setVisibility(View.GONE);
                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                        contentView.setEnabled(false);
                    }
                    break;
                case STATE_ERROR:
                    container.setVisibility(View.VISIBLE);
                    // Show the error view
                    if (emptyView != null) emptyView.setVisibility(View.GONE);
                    if (errorView != null) errorView.setVisibility(View.VISIBLE);
                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                        contentView.setEnabled(false);
                    }
                    break;
                case STATE_CONTENT:
                    // Hide the status views
                    if (emptyView != null) emptyView.setVisibility(View.GONE);
                    if (errorView != null) errorView.setVisibility(View.GONE);
                    // Animation SDK Version Check
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        if (contentView != null) {
                            // Only fade in the main content if we come from a loading state
                            if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                                crossFadeToContent();
                            } else {
                                // Hide the container
                                container.setVisibility(View.GONE);
                                // Just show the main content - like we came from error / empty
                                contentView.setVisibility(View.VISIBLE);
                            }
                            // The content is re-enabled in both branches, undoing
                            // setEnabled(false) from the status states.
                            contentView.setEnabled(true);
                        }
                    } else {
                        // No animation needed below
                        if (loadingView != null) loadingView.setVisibility(View.GONE);

                        if (contentView != null) {
                            // Hide container
                            container.setVisibility(View.GONE);
                            contentView.setVisibility(View.VISIBLE);
                            contentView.setEnabled(true);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * These values are reapplied on every state change. emptyView and errorView must already be
     * inflated. An icon of -1 keeps the icon from the layout, and a null message or button text
     * shows the default string.
     */
    private void updateTexts() {

        if (emptyIconRes != -1) {
            ImageView imageView = (ImageView) emptyView.findViewById(R.id.img_icon);
            imageView.setImageResource(emptyIconRes);
        }
        if (errorIconRes != -1) {
            ImageView imageView = (ImageView) emptyView.findViewById(R.id.img_icon);
            imageView.setImageResource(errorIconRes);
        }
        if (emptyMessage != null) {
            ((TextView) emptyView.findViewById(R.id.lab_message)).setText(emptyMessage);
        } else {
            ((TextView) emptyView.findViewById(R.id.lab_message)).setText(context.getString(R.string.empty_msg));
        }

        if (errorMessage != null) {
            ((TextView) errorView.findViewById(R.id.lab_message)).setText(errorMessage);
        } else {
            ((TextView) errorView.findViewById(R.id.lab_message)).setText(context.getString(R.string.error_msg));
        }

        // Update button texts, falling back to the default text
        if (emptyButtonText != null) {
            ((Button) emptyView.findViewById(R.id.but_action)).setText(emptyButtonText);
        } else {
            ((Button) emptyView.findViewById(R.id.but_action)).setText(context.getString(R.string.but_try_again));
        }

        if (errorButtonText != null) {
            ((Button) errorView.findViewById(R.id.but_action)).setText(errorButtonText);
        } else {
            ((Button) errorView.findViewById(R.id.but_action)).setText(context.getString(R.string.but_try_again));
        }

    }

    /**
     * A button is revealed only when it is allowed to show and has a listener. Otherwise it keeps
     * the visibility ensureViews gave it. A listener set after the first show still reveals its
     * button on the next show call.
     */
    private void bindButtonListeners() {

        if (emptyButtonShown && emptyClickListener != null) {
            View btn = emptyView.findViewById(R.id.but_action);
            if (btn != null) {
                btn.setOnClickListener(emptyClickListener);
                btn.setVisibility(View.VISIBLE);
            }
        }
        if (errorButtonShown && errorClickListener != null) {
            View btn = errorView.findViewById(R.id.but_action);
            if (btn != null) {
                btn.setOnClickListener(errorClickListener);
                btn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each view is inflated only once. Inflating with a null root drops the layout root's own
     * layout_ attributes, so MATCH_PARENT params are set explicitly.
     */
    private void ensureViews() {

        // Set default layout params to all custom views
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        // Inflate each view from layout resources
        if (emptyView == null) {
            emptyView = (ViewGroup) inflater.inflate(R.layout.empty_view_layout, null);
            emptyView.setLayoutParams(params);
            // With no listener at inflation time the action button starts GONE.
            // bindButtonListeners can reveal it later.
            if (emptyButtonShown && emptyClickListener != null) {
                View btn = emptyView.findViewById(R.id.but_action);
                if (btn != null) {
                    btn.setOnClickListener(emptyClickListener);
                    btn.setVisibility(View.VISIBLE);
                }
            } else {
                emptyView.findViewById(R.id.but_action).setVisibility(View.GONE);
            }
        }
        if (loadingView == null) {
            loadingView = (ViewGroup) inflater.inflate(R.layout.loading_view_layout, null);
            loadingView.setLayoutParams(params);
            ProgressBar ivLoadProgressBar = (ProgressBar) loadingView.findViewById(R.id.iv_progressbar);//加载进度图片
            TextView tvLoadText = (TextView) loadingView.findViewById(R.id.tv_loading_text);//加载文字

        }
        // Same rule as the empty view: the button is visible only if a listener exists and the
        // button may be shown.
        if (errorView == null) {
            errorView = (ViewGroup) inflater.inflate(R.layout.error_view_layout, null);
            errorView.setLayoutParams(params);
            if (errorButtonShown && errorClickListener != null) {
                View btn = errorView.findViewById(R.id.but_action);
                if (btn != null) {
                    btn.setOnClickListener(errorClickListener);
                    btn.setVisibility(View.VISIBLE);
                }
            } else {
                errorView.findViewById(R.id.but_action).setVisibility(View.GONE);
            }
        }

    }

    /* ***************************************************************************************
     * ********************************** GETTERS *************************************
     ****************************************************************************************/

    private ImageView getEmptyIcon() {
        // Throws NullPointerException if no show call has run yet, since getEmptyView is still
        // null then.
        return (ImageView) getEmptyView().findViewById(R.id.img_icon);
    }

    /* *********************************************** CONTENT ALIGNMENT **********************************************/

    public void setIconAlignment(String alignment, float margin) {
        // The icon's parent in the empty layout must be a LinearLayout for this cast to hold. Call
        // this only after a show method.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getEmptyIcon().getLayoutParams();

        // Any string other than right, center or left leaves the gravity unchanged. The margin is
        // always applied as the right margin.
        if (alignment.equals("right")) {
            params.gravity = Gravity.RIGHT;
        } else if (alignment.equals("center")) {
            params.gravity = Gravity.CENTER;
        } else if (alignment.equals("left")) {
            params.gravity = Gravity.LEFT;
        }
        // convert the margin to pixels and use it as right margin
        params.rightMargin = FormatUtils.dipToPx(context, margin);
    }

    // /////////////////////////////////////////////////////////////////////
    // ANIMATIONS - The pure bling
    // /////////////////////////////////////////////////////////////////////

    /**
     * Cross fades the main content - which will be invisible before and are
     * getting visible now
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void crossFadeToContent() {

        // Set the content alpha to 0 and its visibility to VISIBLE - so we can
        // start to animate it
        contentView.setAlpha(0f);
        // Alpha is set to 0 before VISIBLE so the content never shows fully opaque for a frame.
        // View.animate() returns the same animator each time, so setListener(null) clears any
        // listener left from an earlier run.
        contentView.setVisibility(View.VISIBLE);

        // Animate the content to ALPHA 1 then set the listener to null
        contentView.animate().alpha(1f).setDuration(animDuration).setListener(null);

        // Animate the container out
        container.animate().alpha(0f).setDuration(animDuration);

        // Animate the loading view to 0% alpha, then hide it and the container
        loadingView.animate().alpha(0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs after animDuration. Alpha is reset to 1 because later visibility changes
                // alone would leave the loading view and container transparent.
                loadingView.setVisibility(View.GONE);
                // Reset the alpha to 1 for later animations and visibility changes
                loadingView.setAlpha(1f);
                container.setVisibility(View.GONE);
                container.setAlpha(1f);
            }

        });
    }

    // /////////////////////////////////////////////////////////////////////
    // STATE HANDLING - STATE_LOADING
    // /////////////////////////////////////////////////////////////////////

    /**
     * Sets the state to STATE_LOADING and updates the views.
     */
    public void showLoading() {
        // Each show method can be called repeatedly. Views and the container are created only on
        // the first call.
        state = STATE_LOADING;
        updateState();
    }

    // /////////////////////////////////////////////////////////////////////
    // STATE HANDLING - STATE_EMPTY
    // /////////////////////////////////////////////////////////////////////

    /**
     * Sets the state to STATE_EMPTY and updates the views
     */
    public void showEmpty() {
        state = STATE_EMPTY;
        updateState();
    }

    // /////////////////////////////////////////////////////////////////////
    // STATE HANDLING - STATE_ERROR
    // /////////////////////////////////////////////////////////////////////

    /**
     * Sets the state to error and updates the views
     */
    public void showError() {
        state = STATE_ERROR;
        updateState();
    }

    // /////////////////////////////////////////////////////////////////////
    // STATE HANDLING - STATE_CONTENT
    // /////////////////////////////////////////////////////////////////////

    /**
     * Sets the state to display the main content and updates the views
     */
    public void showContent() {
        state = STATE_CONTENT;
        updateState();
    }

    // /////////////////////////////////////////////////////////////////////
    // SETTERS
    // /////////////////////////////////////////////////////////////////////

    /**
     * Sets the empty view icon res id
     *
     * @param resId The res id of some Drawable
     */
    public void setEmptyIconRes(int resId) {
        // A value of -1 keeps the layout's icon. It takes effect on the next show call.
        emptyIconRes = resId;
    }

}
