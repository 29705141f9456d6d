package org.alvenex.android.MemberAdapter.profail;

import com.daasuu.library.DisplayObject;
import com.daasuu.library.callback.AnimCallBack;

/**
 * When call() is called, passes its particle to owner.overlayParticles.removeChild; owner and particle must be
 * set first.
 */
class OverlayParticleCallback implements AnimCallBack {
    PageProfailShow owner;
    DisplayObject particle;

    @Override
    public void call() {
        owner.overlayParticles.removeChild(particle);
    }
}
