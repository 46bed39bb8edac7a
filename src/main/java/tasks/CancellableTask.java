package tasks;

import util.ObjectBase;

abstract class CancellableTask extends ObjectBase {

    private boolean activated;

    public void activate() {
        activated = true;
    }

    public boolean isActivated() {
        return activated;
    }

    protected abstract void execute();
}
