package de.melratix.androidapp.util.statemachine;

import android.os.Message;

/**
 * One state of a StateMachine. processMessage runs on the machine's worker thread and returns
 * whether it handled the message.
 */
public abstract class State implements IState {

    public abstract boolean processMessage(Message msg);
}
