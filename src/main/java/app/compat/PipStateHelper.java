/*
 * Queries the picture-in-picture UI state, checking the transition flag only from API 35 on, and
 * returns a new DefaultParams in either case.
 */
package app.compat;

import android.app.PictureInPictureUiState;
import android.os.Build;

import params.DefaultParams;

public abstract class PipStateHelper {
    public static DefaultParams toPipState(PictureInPictureUiState state) {
        if (Build.VERSION.SDK_INT >= 35) {
            state.isStashed();
            state.isTransitioningToPip();
            return new DefaultParams();
        }
        state.isStashed();
        return new DefaultParams();
    }
}
