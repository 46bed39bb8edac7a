package de.melratix.androidapp.model;

import de.melratix.androidapp.model.exceptions.MyMusicException;
import de.melratix.androidapp.mymusicservice.MyMusicOperation;

/**
 * {@link MyMusicOperation} with a prepare-step which maybe needs to acquire
 * external state but _must not_ change the state of MyMusicManager ready for
 * execution
 */
public abstract class TwoStageOperation extends MyMusicOperation {

	protected void doPrepare() throws Exception {
	}

	/**
	 * Gather state for {@link #doExecute()}
	 *
	 * @throws MyMusicException
	 */
	public final void prepare() throws MyMusicException {
		// MyMusicException is rethrown as is and anything else is wrapped, so callers only ever
		// see MyMusicException.
		try {
			doPrepare();
		} catch (MyMusicException myMusicException) {
			throw myMusicException;
		} catch (Exception e) {
			throw new MyMusicException(e);
		}
	}

	protected void doExecute() throws Exception {
	}

	@Override
	public void run() {
		// onSuccess runs only if doExecute returns normally; an exception from onSuccess itself
		// also reaches onException.
		try {
			doExecute();
			callback.onSuccess();
		} catch (Exception e) {
			callback.onException(e);
		}
	}

	public int getSuccessMessageId() {
		return -1;
	}

	public int getFailureMessageId() {
		return -1;
	}
}
