/*
 * Wraps the activity_main layout in typed view references. inflate builds the view tree and hands
 * it to bind, which looks up eight required views by id and stores them, with the root, in final
 * fields. A binding is returned only after every lookup succeeds, so a layout lacking any of those
 * ids fails at bind time rather than later.
 */
package jp.torberia.flip.image.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.torberia.flip.image.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Held privately and exposed only through getRoot, which returns it typed as ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    public final FrameLayout adViewContainer;

    public final LinearLayout footer;

    public final ImageButton gdprBtn;

    public final ImageView image;

    public final ImageButton jouge;

    public final ImageButton load;

    public final ImageButton save;

    public final ImageButton sayuu;

    /**
     * Private, so instances come only from bind, after every view has been checked non-null.
     */
    private ActivityMainBinding(ConstraintLayout rootView, FrameLayout adViewContainer,
            LinearLayout footer, ImageButton gdprBtn, ImageView image, ImageButton jouge,
            ImageButton load, ImageButton save, ImageButton sayuu) {
        this.rootView = rootView;
        this.adViewContainer = adViewContainer;
        this.footer = footer;
        this.gdprBtn = gdprBtn;
        this.image = image;
        this.jouge = jouge;
        this.load = load;
        this.save = save;
        this.sayuu = sayuu;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and false, so the returned root is not attached anywhere and the caller
     * must add getRoot to a window or container itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null,
                false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflates with attach false even when attachToParent is true, so the returned view is the
        // layout's own root rather than parent; attaching happens on the next line, which needs
        // parent to be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;
        // The labeled block lets any failed lookup jump straight to the error path with id still
        // holding the id being searched; for example, if footer is absent, id equals R.id.footer
        // when the break runs.
        missingId: {
            id = R.id.adViewContainer;
            FrameLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
            if (adViewContainer == null) {
                break missingId;
            }

            id = R.id.footer;
            LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
            if (footer == null) {
                break missingId;
            }

            id = R.id.gdprBtn;
            ImageButton gdprBtn = ViewBindings.findChildViewById(rootView, id);
            if (gdprBtn == null) {
                break missingId;
            }

            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.jouge;
            ImageButton jouge = ViewBindings.findChildViewById(rootView, id);
            if (jouge == null) {
                break missingId;
            }

            id = R.id.load;
            ImageButton load = ViewBindings.findChildViewById(rootView, id);
            if (load == null) {
                break missingId;
            }

            id = R.id.save;
            ImageButton save = ViewBindings.findChildViewById(rootView, id);
            if (save == null) {
                break missingId;
            }

            id = R.id.sayuu;
            ImageButton sayuu = ViewBindings.findChildViewById(rootView, id);
            if (sayuu == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a ConstraintLayout.
            return new ActivityMainBinding((ConstraintLayout) rootView, adViewContainer, footer, gdprBtn, image, jouge, load, save, sayuu);
        }
        // Turns the numeric id into its resource name so the exception message names the missing
        // view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
