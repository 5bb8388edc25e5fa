// Stand-in for BlurView's blur algorithm (class `i`): no blur is computed.
package eightbitlab.com.blurview;

import android.content.Context;

public class i {
    public i(Context context) {
    }
}
