/*
 * Stand-in for the device's text recognition frame: holds the picture that the recognizer reads.
 * b_2.a is its builder.
 */
package c.a.a.a.j;

import android.graphics.Bitmap;

public class b_2 {
    private final Bitmap bitmap;

    b_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The frame's picture. */
    public Bitmap c() {
        return bitmap;
    }

    public static class a {
        private Bitmap bitmap;

        public a b(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public b_2 a() {
            return new b_2(bitmap);
        }
    }
}
