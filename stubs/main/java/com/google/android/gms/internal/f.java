// Stands in for com.google.android.gms.internal.f, an obfuscated internal class of an older Google Play services
// build (no served play-services jar holds it). Only what f$h and f$m use: plain fields, no behaviour.
package com.google.android.gms.internal;

/** The shared state that f$h and f$m rewrite in place: one long field per name they read or write, all zero at first. */
class f {
    long gG, gH, gI, gJ, gK, gL, gM, gN, gO, gP, gQ, gR;
    long gS, gT, gU, gV, gW, gX, gY, gZ, hA, hB, hC, hD;
    long hE, hF, hG, hH, hI, hJ, hK, hL, hM, hN, hO, hP;
    long hQ, hR, hS, hT, hU, hV, hW, hX, hY, hZ, ha, hb;
    long hc, hd, he, hf, hg, hh, hi, hj, hk, hl, hm, hn;
    long ho, hp, hq, hr, hs, ht, hu, hv, hw, hx, hy, hz;
    long iA, iB, iC, iD, iE, iF, iG, iH, iI, iJ, iK, iL;
    long iM, iN, iO, iP, iQ, iR, iS, iT, iU, iV, iW, iX;
    long iY, iZ, ia, ib, ic, ie, if__2, ig, ih, ii, ij, ik;
    long il, im, in, io, ip, iq, ir, is, it, iu, iv, iw;
    long ix, iy, iz, jA, jB, jC, jD, jE, jF, jG, jH, jI;
    long jJ, jK, jL, jM, jN, jO, jP, jQ, jR, jS, jT, jW;
    long jX, jY, jZ, ja, jb, jc, jd, je, jf, jg, jh, ji;
    long jj, jk, jl, jm, jn, jo, jp, jq, jr, js, jt, ju;
    long jv, jw, jx, jy, jz, ka, kb, kc, kd, ke, kf, kg;
    long kh, ki, kj, kk, kl, km;
}
