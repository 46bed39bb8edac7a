package de.melratix.androidapp.util.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import util.LOG;

/**
 * Hands messages, one at a time and in the order they were sent, to the current state on a
 * worker thread of its own. Messages may be sent from any thread. Those sent before start() wait
 * and are handled, in order, once start() has run; start() may be called again and then changes
 * nothing.
 */
public class StateMachine {

    private final String name;
    private final Handler handler;
    private final List<State> states = new ArrayList<State>();
    private final List<Message> waitingForStart = new ArrayList<Message>();
    private State initialState;
    private State currentState;
    private boolean started;

    protected StateMachine(String name) {
        this.name = name;
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!currentState.processMessage(msg)) {
                    LOG.info("%s: unhandled message %d", name, msg.what);
                }
            }
        };
    }

    public final void addState(State state) {
        states.add(state);
    }

    /**
     * The state must have been added.
     */
    public final void setInitialState(State state) {
        if (!states.contains(state)) {
            throw new IllegalStateException(name + ": initial state was not added");
        }
        initialState = state;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            currentState = initialState;
            for (Message msg : waitingForStart) {
                handler.sendMessage(msg);
            }
            waitingForStart.clear();
        }
    }

    public final Message obtainMessage(int what) {
        return Message.obtain(handler, what);
    }

    public final void sendMessage(int what) {
        sendMessage(obtainMessage(what));
    }

    public final void sendMessage(Message msg) {
        synchronized (this) {
            if (!started) {
                waitingForStart.add(msg);
                return;
            }
        }
        handler.sendMessage(msg);
    }
}
