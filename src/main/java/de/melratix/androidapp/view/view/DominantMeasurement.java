package de.melratix.androidapp.view.view;

import android.util.SparseArray;

/**
 * {@link Enum} which defines the dominant measurement of a layout, i.e. whether the width or the
 * height of the view will be the base for the computation.
 */
public enum DominantMeasurement {

    /**
     * The width of the defining parent view will be the base for the computation.
     */
    Width(0),
    /**
     * The height of the defining parent view will be the base for the computation.
     */
    Height(1);

    /**
     * Declared before the static block that fills it. The enum constants are created first, so
     * values() is complete there.
     */
    private static final SparseArray<DominantMeasurement> NUMBER_TO_TYPE_MAP = new SparseArray<DominantMeasurement>();

    public final int id;

    private DominantMeasurement(final int _id) {
        this.id = _id;
    }

    static {
        final DominantMeasurement[] values = DominantMeasurement.values();
        for (final DominantMeasurement type : values) {
            // ids must be unique; a repeated id would overwrite, leaving the earlier constant
            // unreachable through fromId.
            NUMBER_TO_TYPE_MAP.put(type.id, type);
        }
    }

    /**
     * @param typeId an id which has been used in a xml resource.
     * @return the correct instance of this enumeration.
     * @throws IllegalArgumentException if there is no enum value for the given id.
     */
    public static DominantMeasurement fromId(final int typeId) {
        final DominantMeasurement ret = NUMBER_TO_TYPE_MAP.get(typeId);
        // Any id other than 0 or 1 ends here, e.g. 2.
        if (ret == null) {
            throw new IllegalArgumentException();
        }
        return ret;
    }

}
