/*
 * Lists the image aspect shapes, each with a numeric id and a width-to-height ratio. Landscape is
 * 2.2 and Teaser is 16/7, about 2.29.
 */
package images;

public enum Aspect {
    Square(0, 1.0f),
    Landscape(1, 2.2f),
    Teaser(2, 16f / 7f);

    private static final String TAG = Aspect.class.getSimpleName();
    public final int id;
    public final float ratio;

    Aspect(int id, float ratio) {
        this.id = id;
        this.ratio = ratio;
    }

    /**
     * Maps a stored id back to its aspect; any unknown id falls back to Square, so fromId(7)
     * returns Square just as fromId(0) does.
     */
    public static Aspect fromId(int typeId) {
        return Square.id == typeId ?
                Square : Landscape.id == typeId ?
                Landscape : Teaser.id == typeId ?
                Teaser : Square;
    }
}
