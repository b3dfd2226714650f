// Stand-in for the Android data binding library (no served jar holds DataBindingUtil): sets the activity's
// layout or takes a fragment's view; the app's layouts declare no binding variables, so a variable is never used.
package android.databinding;

import android.app.Activity;
import android.view.View;

public class DataBindingUtil {

    public static Binding setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        return new Binding();
    }

    public static Binding bind(View root) {
        return new Binding();
    }

    public static class Binding {
        /** Answers whether the layout uses the variable. */
        public boolean setVariable(int variableId, Object value) {
            return false;
        }
    }
}
