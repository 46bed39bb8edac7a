package domain.builders;

import domain.exceptions.BuilderException;

/**
 * Base class for model builders
 */
public abstract class AbstractBuilder<E> {

    /**
     * Each build() calls this first, so an invalid state throws BuilderException before any model
     * is constructed.
     */
    protected void performValidation() throws BuilderException {
        final String validationMessage = validate();
        if (validationMessage != null) {
            throw new BuilderException(validationMessage);
        }
    }

    /**
     * Make sure this builder is in a valid state
     *
     * @return <tt>NULL</tt> if the build operation should proceed, otherwise a string with the validation failure
     */
    protected abstract String validate();

}
