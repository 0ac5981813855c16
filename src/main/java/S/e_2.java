package S;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * View lookup for the generated bindings.
 */
public final class e_2 {

    private e_2() {}

    /**
     * Finds the view with the given id among the descendants of root, not root itself; null when
     * root has no children or none of them holds the id.
     */
    @Nullable
    public static View k(View root, int id) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
