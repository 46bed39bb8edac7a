/*
 * Repeat modes, each carrying the drawable shown for it.
 */
package de.melratix.androidapp.playerservice;

import com.melratix.library.R;

public enum RepeatMode
{
	REPEAT_OFF(R.drawable.player_repeat_off),
	REPEAT_ALL(R.drawable.player_repeat_all),
	REPEAT_ONE(R.drawable.player_repeat_one)
	;

	public final int drawableResourceId;

	RepeatMode(int drawableResourceId)
	{
		this.drawableResourceId = drawableResourceId;
	}

	/**
	 * Advances in declaration order and wraps: REPEAT_ONE has ordinal 2, so (2+1) % 3 = 0 gives
	 * REPEAT_OFF.
	 */
	public RepeatMode next()
	{
		return values()[(ordinal()+1) % values().length];
	}
}
