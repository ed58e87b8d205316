/**
 * Scanline texture span renderers. Each routine walks a span of {@code length}
 * pixels in {@link Scene#dest}, stepping the destination offset by a stride and
 * sampling palette indices from {@link Scene#indices} through {@link Scene#currentLut}.
 */
public class Blitter {
   public static int counterA = 0;
   public static int polygonsRasterized = 0;
   /**
    * totalWork sums the span lengths passed to renderSpan and callCount counts its calls, so
    * totalWork / callCount gives the mean span length. fastPathCount, fixedUCount and zeroCount
    * tally which branches renderSpan takes.
    */
   public static int totalWork = 0;
   public static int callCount = 0;
   public static int fastPathCount = 0;
   public static int fixedUCount = 0;
   public static int zeroCount = 0;
   public static int cellsDrawn = 0;
   public static int cellsTotal = 0;
   public static int trisDrawn = 0;
   public static int trisTotal = 0;

   /**
    * Clears the counters from counterA through zeroCount; cellsDrawn, cellsTotal, trisDrawn and
    * trisTotal keep their values.
    */
   public static final void resetCounters() {
     counterA = 0;
     polygonsRasterized = 0;
     totalWork = 0;
     callCount = 0;
     fastPathCount = 0;
     fixedUCount = 0;
     zeroCount = 0;
   }

   // Picks a half-blended span routine, using the fixed-coordinate variants when one step is zero.
   public void renderSpan(int dst, int u, int v, int z, int stride, int du, int dv, int dz, int length) {
     totalWork += length;
     callCount++;
     // dz only feeds this tally; none of the routines called below receives a z value.
     if (dz == 0) zeroCount++;
     // The u test comes first, so a span with du and dv both 0 takes blendAverageFixedU and counts
     // in fixedUCount, not fastPathCount. Example: du = 0, dv = 256 goes to blendAverageFixedU; du
     // = 256, dv = 0 goes to blendAverageFixedV.
     if (du == 0) {
       fixedUCount++;
       Blitter.blendAverageFixedU(dst, u, v, stride, dv, length);
       return;
     }
     if (dv == 0) {
       fastPathCount++;
       Blitter.blendAverageFixedV(dst, u, v, stride, du, length);
       return;
     }
     Blitter.blendAverage(dst, u, v, stride, du, dv, length);
   }


   /**
    * Only u steps here. The texel index is u >> 12, the integer part of a coordinate with 12
    * fraction bits, taken with no mask, so indices must be long enough for every u the span
    * reaches. Both the destination and the texel colour are halved, giving an even mix.
    */
   public void averageRow(int dst, int u, int stride, int du, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int[] lut = Scene.currentLut;
     while (--length >= 0) {
       // Masking with 0x00FEFEFE before the shift clears each channel's low bit so it cannot slide
       // into the channel below, and drops the top byte. Example: 0x00FF0000 and 0x000000FF give
       // 0x7F0000 + 0x7F = 0x007F007F.
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1)
         + ((lut[(indices[u>>12])] & 0x00FEFEFE) >> 1);
       u += du;
       dst += stride;
     }
   }

   // Per-channel saturating subtract of the texel colour from the destination.
   public static final void blendMasked(int dst, int u, int v, int stride, int du, int dv, int length) {

     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     // MASK1 sets bit 0 of every byte of the destination as a guard before the texel colour is
     // subtracted; MASK2 picks out the guards at bits 8, 16 and 24 afterwards.
     final int MASK1 = 0x01010101;
     final int MASK2 = 0x01010100;
     final int mu = Scene.maskU, mv = Scene.maskV;
     final int su = Scene.shiftU;
     final int sv = Scene.shiftV;

     final int[] lut = Scene.currentLut;
     // Four texels are written per pass, with the remainder handled by the loop below. Each step
     // advances dst by the destination stride.
     while (length >= 4) {
       int result = dest[dst];
       int bufT = (result | MASK1) - lut[indices[(u >> su &  mu) | (v >> sv &  mv)]];
       int buf2T = bufT & MASK2;
       // A guard still set becomes 0x100 - 0x2 = 0xFE over the channel below it, keeping that
       // channel's upper seven bits; a guard cleared by a borrow yields 0 and zeroes that channel.
       // The XOR with buf2T removes the guard bits themselves from the stored value.
       dest[dst] = (bufT ^ buf2T) & (buf2T - (buf2T >> 7));
       u = u + du;
       v = v + dv;
       dst = dst + stride;
       result = dest[dst];
       bufT = (result | MASK1) - lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       buf2T = bufT & MASK2;
       dest[dst] = (bufT ^ buf2T) & (buf2T - (buf2T >> 7));
       u = u + du;
       v = v + dv;
       dst = dst + stride;
       result = dest[dst];
       bufT = (result | MASK1) - lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       buf2T = bufT & MASK2;
       dest[dst] = (bufT ^ buf2T) & (buf2T - (buf2T >> 7));
       u = u + du;
       v = v + dv;
       dst = dst + stride;
       result = dest[dst];
       bufT = (result | MASK1) - lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       buf2T = bufT & MASK2;
       dest[dst] = (bufT ^ buf2T) & (buf2T - (buf2T >> 7));
       u = u + du;
       v = v + dv;
       dst = dst + stride;
       // After the unrolled loop, length is 0 to 3. The tail loop writes those pixels, and a
       // starting length of 0 or below writes nothing.
       length= length -4;
     }
     while (--length >= 0) {
       int result = dest[dst];
       int bufT = (result | MASK1) - lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       int buf2T = bufT & MASK2;
       dest[dst] = (bufT ^ buf2T) & (buf2T - (buf2T >> 7));
       u+=du;
       v+=dv;
       dst+=stride;
     }
   }

   /**
    * Each output is half the destination plus a quarter of the texel colour. The texel mask
    * 0x00F8F8F8 clears three low bits per channel before the shift by two, so no bits cross
    * channels. Worst case per channel: 0xFF gives 0x7F plus 0xF8 >> 2 = 0x3E, a total of 0xBD, so
    * the sum never carries.
    */
   public static final void blendAverage(int dst, int u, int v, int stride, int du, int dv, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int mu = Scene.maskU, mv = Scene.maskV;
     final int su = Scene.shiftU;
     final int sv = Scene.shiftV;
     final int[] lut = Scene.currentLut;
     while (--length >= 0) {
       // mu and mv keep only the texel bits of the shifted u and v, which wraps each coordinate;
       // ORing the two parts forms one index into indices.
       int idx = (indices[(u >> su & mu) | (v >> sv & mv)]);
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1)
         + ((lut[idx] & 0x00F8F8F8) >> 2);
       u+=du;v+=dv;dst+=stride;
     }
   }

   /**
    * Same blend as blendAverage, for the spans where renderSpan finds du == 0.
    */
   public static final void blendAverageFixedU(int dst, int u, int v, int stride, int dv, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int mu = Scene.maskU, mv = Scene.maskV;
     final int su = Scene.shiftU;
     final int sv = Scene.shiftV;
     final int[] lut = Scene.currentLut;
     // The u part is computed once because u never changes in this routine. Adding it to the v
     // part matches the OR used elsewhere only while the two masks share no bits.
     final int fixedU = (u >> su & mu);
     while (--length >= 0) {
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1)
         + ((lut[indices[fixedU + (v >> sv & mv)]] & 0x00F8F8F8) >> 2);
       v+=dv;dst+=stride;
     }
   }

   /**
    * Same blend as blendAverage, for the spans where renderSpan finds dv == 0.
    */
   public static final void blendAverageFixedV(int dst, int u, int v, int stride, int du, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int mu = Scene.maskU, mv = Scene.maskV;
     final int su = Scene.shiftU;
     final int sv = Scene.shiftV;
     final int[] lut = Scene.currentLut;
     // The v part is computed once because v never changes here. Only u advances along the span.
     final int fixedV = (v >> sv & mv);
     while (--length >= 0) {
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1)
         + ((lut[indices[(u >> su & mu) + fixedV]] & 0x00F8F8F8) >> 2);
       u+=du;dst+=stride;
     }
   }

   /**
    * Writes the looked-up texel colour over the destination with no blending. The main loop
    * handles eight pixels per pass and the tail finishes the 0 to 7 left, so length 13 runs one
    * pass and five tail steps.
    */
   public static final void copyLookup(int dst, int u, int v, int stride, int du, int dv, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int mu = Scene.maskU, mv = Scene.maskV;
     final int su = Scene.shiftU;
     final int sv = Scene.shiftV;
     final int[] lut = Scene.currentLut;
     while (length >= 8) {
       dest[dst] = lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       u = u + du;v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       u = u + du;v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       u = u + du;v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       u = u + du;v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       u = u + du;v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       u = u + du;v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       u = u + du;v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       u = u + du;v = v + dv;dst = dst + stride;
       length= length -8;
     }
     while (--length >= 0) {
       dest[dst] = lut[(indices[(u >> su &  mu) | (v >> sv &  mv)])];
       u+=du;v+=dv;dst+=stride;
     }
   }

   public static final void copyLookupFixedU(int dst, int u, int v, int stride, int dv, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int mu = Scene.maskU, mv = Scene.maskV;
     final int su = Scene.shiftU;
     final int sv = Scene.shiftV;
     final int[] lut = Scene.currentLut;
     // Here u is fixed and dv steps v, so the step argument drives v, not u.
     final int fixedU = (u >> su &  mu);
     while (length >= 8) {
       // fixedU is ORed with the v part, the same index form that copyLookup builds on each step.
       dest[dst] = lut[(indices[fixedU | (v >> sv &  mv)])];
       v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[fixedU | (v >> sv &  mv)])];
       v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[fixedU | (v >> sv &  mv)])];
       v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[fixedU | (v >> sv &  mv)])];
       v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[fixedU | (v >> sv &  mv)])];
       v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[fixedU | (v >> sv &  mv)])];
       v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[fixedU | (v >> sv &  mv)])];
       v = v + dv;dst = dst + stride;
       dest[dst] = lut[(indices[fixedU | (v >> sv &  mv)])];
       v = v + dv;dst = dst + stride;
       length= length -8;
     }
     while (--length >= 0) {
       dest[dst] = lut[(indices[fixedU | (v >> sv &  mv)])];
       v+=dv;dst+=stride;
     }
   }

   public static final void copyLookupFixedV(int dst, int u, int v, int stride, int du, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int mu = Scene.maskU, mv = Scene.maskV;
     final int su = Scene.shiftU;
     final int sv = Scene.shiftV;
     final int[] lut = Scene.currentLut;
     // Here v is fixed and du steps u.
     final int fixedV = (v >> sv &  mv);
     while (length >= 8) {
       // fixedV is ORed with the u part, so the index matches the one copyLookup would build for
       // the same u and v.
       dest[dst] = lut[(indices[(u >> su &  mu) | fixedV])];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | fixedV])];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | fixedV])];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | fixedV])];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | fixedV])];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | fixedV])];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | fixedV])];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[(indices[(u >> su &  mu) | fixedV])];
       u = u + du;dst = dst + stride;
       length= length -8;
     }
     while (--length >= 0) {
       dest[dst] = lut[(indices[(u >> su &  mu) | fixedV])];
       u+=du;dst+=stride;
     }
   }


   // Index 0 is transparent and leaves the destination untouched.
   public static final void blendSkipZero(int dst, int startU, int startV, int stride, int du, int dv, int length) {
     // Shifts, masks and currentLut are read from Scene on every pixel rather than cached in
     // locals. The destination is halved and the stored texel colour is added without scaling,
     // unlike blendAverage, which quarters it.
     byte texel;
     final int[] dest = Scene.dest;
     byte[] indices = Scene.indices;
     int u = startU, v = startV;
     while (--length >= 0) {
       if ((texel=indices[(u >> Scene.shiftU &  Scene.maskU) | (v >> Scene.shiftV &  Scene.maskV)]) != 0)  {
         dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + Scene.currentLut[texel];
       }
       u += du; v += dv; dst += stride;
     }
   }

   // Per-channel saturating add; index 0 is transparent.
   public static final void blendAddSaturate(int dst, int startU, int startV, int stride, int du, int dv, int length) {
     byte texel;
     // The destination is not halved here: only its channel low bits and top byte are cleared
     // before the texel colour is added.
     final int BLEND_ADD_SATURATE_MASK = 0x01010100;
     final int[] dest = Scene.dest;
     byte[] indices = Scene.indices;
     int u = startU, v = startV;
     while (--length >= 0) {
       if ((texel=indices[(u >> Scene.shiftU &  Scene.maskU) | (v >> Scene.shiftV &  Scene.maskV)]) != 0)  {
            int bufT = (dest[dst] & 0x00FEFEFE) + Scene.currentLut[texel];
            // A channel that overflows sets bit 8, 16 or 24, which the mask catches; buf2T -
            // (buf2T >> 7) turns each caught bit into 0xFE over the channel below, and the OR
            // forces that channel's upper seven bits on. Example: 0xF0 + 0x20 = 0x110 in the
            // lowest channel gives buf2T 0x100, the XOR leaves 0x10, and OR with 0xFE gives 0xFE.
            int buf2T = bufT & BLEND_ADD_SATURATE_MASK;
            dest[dst] = (bufT ^ buf2T) | (buf2T - (buf2T >> 7));
        }
        u += du; v += dv; dst += stride;
     }
   }

   /**
    * Copies the texel colour only where the index is nonzero, leaving the other pixels as they
    * were; shifts, masks and the table are cached in locals for the loop.
    */
   public static final void copyNonZero(int dst, int u, int v, int stride, int du, int dv, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int[] lut = Scene.currentLut;
     final int mu = Scene.maskU, mv = Scene.maskV;
     final int su = Scene.shiftU;
     final int sv = Scene.shiftV;

     while (--length >= 0) {
       byte texel;
       if ((texel = indices[(u >> su & mu) | (v >> sv & mv)]) != 0) dest[dst] = lut[texel];
       u+=du;v+=dv;dst += stride;
     }
   }

   /**
    * Same arithmetic as blendSkipZero, but every index is drawn, including 0, and the index is u
    * >> 12 with no mask. Eight pixels go per unrolled pass and the tail loop takes the rest.
    */
   public static final void blendAverageRow(int dst, int u, int stride, int du, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int[] lut = Scene.currentLut;
     while (length >= 8) {
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       length= length -8;
     }
     while (--length >= 0) {
       dest[dst] = ((dest[dst] & 0x00FEFEFE) >> 1) + lut[indices[u >> 12]];
       u+=du;dst+=stride;
     }
   }

   /**
    * Here stride steps the destination and du steps the 12-bit fixed-point u.
    */
   public static final void blendAddRow(int dst, int u, int stride, int du,int length) {
     // Same saturating add as blendAddSaturate, indexed by an unmasked u >> 12 and with no skip
     // for index 0.
     final int MASK_FEFEFE = 0x00FEFEFE;
     final int MASK_01010100 = 0x01010100;
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int[] lut = Scene.currentLut;
     while (--length >= 0) {
       int bufT = (dest[dst] & MASK_FEFEFE) + lut[indices[u>>12]];
       int buf2T = bufT & MASK_01010100;
       dest[dst] = (bufT ^ buf2T) | (buf2T - (buf2T >> 7));
       u += du;
       dst += stride;
     }
   }


   /**
    * A straight lookup copy along u with 12 fraction bits, stepping dst by stride.
    */
   public static final void copyRow(int dst, int u, int stride, int du, int length) {
     final int[] dest = Scene.dest;
     final byte[] indices = Scene.indices;
     final int[] lut = Scene.currentLut;
     // Eight pixels per pass, then the tail loop takes the 0 to 7 left; a length of 0 or below
     // writes nothing.
     while (length >= 8) {
       dest[dst] = lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       dest[dst] = lut[indices[u >> 12]];
       u = u + du;dst = dst + stride;
       length= length -8;
     }
     while (--length >= 0) {
       dest[dst] = lut[(indices[(u >> 12)])];
       u+=du;dst+=stride;
     }
   }



}
