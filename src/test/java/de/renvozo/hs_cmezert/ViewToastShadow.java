/*
 * Replaces Toast.makeText under Robolectric so that each toast gets a view holding its text, which
 * lets tests read the view, for example its background tint. The resource-id overload resolves its
 * text and ends in the CharSequence one.
 */
package de.renvozo.hs_cmezert;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Robolectric's ShadowToast.makeText never creates a view; this one gives the toast the platform's text view. */
@Implements(Toast.class)
public class ViewToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast t = new Toast(context);
        t.setDuration(duration);
        t.setText(text);
        // The platform's text toast view, so getView() returns a view.
        t.setView(ToastPresenter.getTextToastView(context, text));
        return t;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // Resolves the resource text and delegates, so toasts made from ids get a view too.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
