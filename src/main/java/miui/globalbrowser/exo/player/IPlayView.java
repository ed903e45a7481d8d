/*
 * Contract for a playback view: attach or clear the video surface, and expose its state.
 */
package miui.globalbrowser.exo.player;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public interface IPlayView {

    void ensureVideoSurface(SurfaceTexture surface);

    void clearVideoSurface();

    TextureView getTextureView();

    boolean isViewPaused();

}
