package org.alvenex.android.MemberAdapter.profail;

import com.daasuu.library.b.a_2;
import com.daasuu.library.e_2;

/**
 * When a() is called, passes its particle to owner.overlayParticles.b; owner and particle must be
 * set first.
 */
class OverlayParticleCallback implements a_2 {
    PageProfailShow owner;
    e_2 particle;

    @Override
    public void a() {
        owner.overlayParticles.b(particle);
    }
}
