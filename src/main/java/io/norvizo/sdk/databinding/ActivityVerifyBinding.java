/*
 * Wraps the verification layout. inflate loads the layout resource and passes its root view to
 * bind. bind looks up the web view child by id and returns a binding holding the root and the web
 * view. The root is treated as a LinearLayout. If the child is not found, bind throws with the
 * resource name of the missing id.
 */
package io.norvizo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.norvizo.sdk.R;
import io.norvizo.sdk.webview.VerifyWebView;

public final class ActivityVerifyBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final VerifyWebView webview;

    private ActivityVerifyBinding(@NonNull LinearLayout rootView, @NonNull VerifyWebView webview) {
        this.rootView = rootView;
        this.webview = webview;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityVerifyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityVerifyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false, so the view is added to parent only once, below. A
        // null parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.activity_verify, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityVerifyBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets a failed lookup break past the return to the error path, with id
        // still holding the id that was looked up.
        missingId:
        {
            id = R.id.webview;
            VerifyWebView webview = ViewBindings.findChildViewById(rootView, id);
            if (webview == null) {
                break missingId;
            }

            // Throws ClassCastException if the given root is not a LinearLayout.
            return new ActivityVerifyBinding((LinearLayout) rootView, webview);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
