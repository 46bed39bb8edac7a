/*
 * Names three display size classes with stable integer ids and converts them to target pixel
 * widths based on the screen width.
 */
package images;

import android.content.Context;

public enum SizeHint {
	LIST(0),
	GRID(1),
	FULL_WIDTH(2);

	public final int	id;

	private SizeHint(final int id) {
		this.id = id;
	}

	public static SizeHint fromId(final int typeId) {
		// Unknown ids fall back to LIST.
		return LIST.id == typeId ? LIST : GRID.id == typeId ? GRID : FULL_WIDTH.id == typeId ? FULL_WIDTH : LIST;
	}

	public int getSizeHintInPixels(final Context context) {
		final int min;
		// On a 1080-pixel-wide screen this gives 640 for FULL_WIDTH, 217 for GRID and 100 for
		// LIST, because each cap is lower than that share of the screen.
		switch (this) {
		case FULL_WIDTH:
			min = Math.min(getScreenWidth(context), 640);
			break;
		case GRID:
			min = Math.min(getScreenWidth(context) / 3, 217);
			break;
		default:
			min = Math.min(getScreenWidth(context) / 6, 100);
			break;
		}
		return min;
	}

	private static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static SizeHint fromActualSize(final Context context, final int actualWidth) {
		final int screenWidth = getScreenWidth(context);
		// With a 1080-pixel screen, widths under 270 map to LIST, widths under 810 map to GRID,
		// and anything wider maps to FULL_WIDTH.
		return actualWidth < screenWidth / 4 ? LIST : actualWidth < screenWidth * 3 / 4 ? GRID : FULL_WIDTH;
	}
}
